/*
 * Swing child window that turns balance-count rows from EQBALPROD into inventory entries in
 * EQINVPROD, using a date range and optionally one almoxarifado, and marks each source row as
 * processed. montaTela builds the period and almoxarifado fields, binds the code field to a
 * read-only ListaCampos lookup and preloads code 1. setConexao passes the shared connection to
 * both the window and that lookup. Pressing Processar runs processarBalancos on a ProcessoSec
 * background task. For each row it takes a new inventory number from getCodInv, inserts the entry
 * and then calls setProcessado. Both helpers commit on their own, so work becomes durable row by
 * row.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.funcoes.FuncoesProdutos;
import erp.telas.Aplicativo;
import erp.telas.EFilho;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.BorderFactory;
import javax.swing.JButton;

import org.freedom.acao.Processo;
import org.freedom.bmps.Icone;
import org.freedom.componentes.GuardaCampo;
import org.freedom.componentes.JCheckBoxPad;
import org.freedom.componentes.JLabelPad;
import org.freedom.componentes.JPanelPad;
import org.freedom.componentes.JTextFieldFK;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;
import org.freedom.componentes.ProcessoSec;

public class EProcessaBalanco extends EFilho implements ActionListener {
	private static final long serialVersionUID = 1L;

	@SuppressWarnings("unused")
	private static final int EXPORTAR = 0;

	@SuppressWarnings("unused")
	private static final int IMPORTAR = 1;

	private JPanelPad pinBalanco = new JPanelPad( 200, 200 ); // Painel de componentes

	private final JPanelPad panelRodape = new JPanelPad( JPanelPad.TP_JPANEL, new BorderLayout() );

	private final JPanelPad panelBotoes = new JPanelPad( JPanelPad.TP_JPANEL, new FlowLayout( FlowLayout.CENTER, 6, 4 ) );

	private final JPanelPad panelSair = new JPanelPad( JPanelPad.TP_JPANEL, new FlowLayout( FlowLayout.CENTER, 6, 4 ) );
	
	private JTextFieldPad txtDataini = new JTextFieldPad( 1, 10, 0 );

	private JTextFieldPad txtDatafim = new JTextFieldPad( 1, 10, 0 );

	private JTextFieldPad txtCodAlmox = new JTextFieldPad( 4, 8, 0 );

	private JTextFieldFK txtDescAlmox = new JTextFieldFK( 0, 40, 0 );

	private JTextFieldPad txtSldAlmox = new JTextFieldPad( 8, 17, 5 );

	private ListaCampos lcAlmox = new ListaCampos( this );
	
	private JCheckBoxPad cbPermitirItensNeg = new JCheckBoxPad( "Permitir itens negativos", "S", "N" );

	private JCheckBoxPad cbPermitirItensZer = new JCheckBoxPad( "Permitir itens zerados", "S", "N" );
		
	private final JButton btProcessar = new JButton( "Processar" ); 

	private final JButton btSair = new JButton( "Sair", Icone.novo( "btSair.gif" ) );

	private JLabelPad lbStatus = new JLabelPad();

	/**
	 * Incremented once per inserted inventory entry and shown in the final status message.
	 */
	private int iQtdItens = 0;
	

    public EProcessaBalanco() {

        super(false);

        setAtribos( 50, 50, 320, 250 );

        montaTela();
        
        btProcessar.addActionListener( this );

        btSair.addActionListener( this );

        btProcessar.setEnabled( true );

        btProcessar.setVisible( true );
    }

	private void montaTela() {

		Container c = getContentPane();
		c.setLayout( new BorderLayout() );
		c.add( pinBalanco, BorderLayout.CENTER );

        // Must come before lcAlmox.carregaDados, which needs the connection that setConexao hands
        // to lcAlmox.
        setConexao(Aplicativo.con);

		// Lookup that pairs the code field with its description from the ALMOX table; setReadOnly
		// keeps it query-only.
		lcAlmox.add( new GuardaCampo( txtCodAlmox, "CodAlmox", "Cód.Almox.", (byte) 1, true ) );
		lcAlmox.add( new GuardaCampo( txtDescAlmox, "DescAlmox", "Descrição do Almoxarifado", (byte) -3, false ) );
		lcAlmox.montaSql( false, "ALMOX", "EQ" );
		lcAlmox.setReadOnly( true );

		txtCodAlmox.setTabelaExterna( lcAlmox );
		txtCodAlmox.setFK( true );
		txtCodAlmox.setNomeCampo( "CodAlmox" );

		pinBalanco.adic( new JLabelPad( "Período:" ), 7, 0, 100, 20 );
		pinBalanco.adic( new JLabelPad( "De:" ), 15, 20, 30, 20 );
		pinBalanco.adic( txtDataini, 45, 20, 95, 20 );
		pinBalanco.adic( new JLabelPad( "Até:" ), 145, 20, 30, 20 );
		pinBalanco.adic( txtDatafim, 175, 20, 95, 20 );

		pinBalanco.adic( new JLabelPad( "Cód.Almox." ), 7, 40, 280, 20 );
		pinBalanco.adic( txtCodAlmox, 7, 60, 80, 20 );
		pinBalanco.adic( new JLabelPad( "Descrição do Almoxarifado" ), 90, 40, 280, 20 );
		pinBalanco.adic( txtDescAlmox, 90, 60, 200, 20 );
		
		// Preloads almoxarifado 1 and fetches its description, so the query is filtered to that
		// almoxarifado unless the user clears the field.
		txtCodAlmox.setVlrInteger( 1 );
		lcAlmox.carregaDados();
		
		cbPermitirItensZer.setVlrString( "N" );
		cbPermitirItensNeg.setVlrString( "N" );

		lbStatus.setForeground( Color.BLUE );
		pinBalanco.adic( lbStatus, 7, 130, 300, 20 );

		btProcessar.setPreferredSize( new Dimension( 150, 30 ) );

		panelRodape.setPreferredSize( new Dimension( 100, 44 ) );
		panelRodape.setBorder( BorderFactory.createEtchedBorder() );

		panelBotoes.add( btProcessar );

		panelSair.add( btSair );

		panelRodape.add( panelBotoes, BorderLayout.WEST );
		panelRodape.add( panelSair, BorderLayout.EAST );

		getContentPane().add( panelRodape, BorderLayout.SOUTH );

		state( "Aguardando..." );

	}

	private void processarBalancos() {

		PreparedStatement ps = null;
		ResultSet rs = null;

		StringBuilder sSQL = new StringBuilder();
		StringBuilder sSQL1 = new StringBuilder();

		BigDecimal bZero = new BigDecimal( 0 );
		BigDecimal bZero2 = new BigDecimal( "0.00" );

        int iCodProd = 0;
        int iCodAlmox = 0;
        
		try {

			sSQL.append("SELECT B.CODEMP, B.CODFILIAL, B.CODBALPROD, B.CODEMPPD, B.CODFILIALPD, B.CODPROD, ");
			sSQL.append("B.CODEMPLE, B.CODFILIALLE, B.CODLOTE, B.DATABALP, B.QTDBALP, ");
			sSQL.append("B.CODEMPAX, B.CODFILIALAX, B.CODALMOX, B.REFPROD, B.CODBARPROD ");			
			sSQL.append("FROM EQBALPROD B, EQPRODUTO P ");
			sSQL.append("WHERE B.CODEMP=? AND B.CODFILIAL=? AND ");
			sSQL.append("B.DATABALP BETWEEN ? AND ? ");
			sSQL.append("AND P.CODEMP=B.CODEMPPD AND P.CODFILIAL=B.CODFILIALPD AND P.CODPROD=B.CODPROD ");
			// Skips products with TIPOPROD 'S' and any row whose PROC is set. setProcessado sets
			// PROC, so a rerun over the same period ignores rows already converted.
			sSQL.append("AND P.TIPOPROD<>'S' AND B.PROC IS NULL ");
			// The almoxarifado filter is added only when the code field has text. The same test at
			// binding time keeps placeholders and bound values aligned: 4 without the filter, 7
			// with it.
			if (txtCodAlmox.getText().trim().length() > 0) {
				sSQL.append("AND B.CODEMPAX=? AND B.CODFILIALAX=? AND B.CODALMOX=? ");
			}
			sSQL.append("ORDER BY B.CODPROD ");
			
			sSQL1.append("INSERT INTO EQINVPROD ( CODEMP, CODFILIAL, CODINVPROD, CODEMPPD, CODFILIALPD, CODPROD, ");
			sSQL1.append("CODEMPLE, CODFILIALLE, CODLOTE, CODEMPTM, CODFILIALTM, CODTIPOMOV, DATAINVP, QTDINVP, PRECOINVP, ");
			sSQL1.append("CODEMPAX, CODFILIALAX, CODALMOX, REFPROD, CODBARPROD, SLDATUALINVP, SLDDIGINVP, EMMANUT ) ");
			sSQL1.append("VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? ) ");
						
			ps = con.prepareStatement( sSQL.toString(), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY );

			// Running parameter index, because the number of bound values depends on the optional
			// filter.
			int ind = 1;
			
			ps.setInt( ind++, Aplicativo.iCodEmp );
			// The filial comes from ListaCampos.getMasterFilial for each table, while the company
			// comes from Aplicativo.iCodEmp.
			ps.setInt( ind++, ListaCampos.getMasterFilial( "EQBALPROD" ) );
			ps.setDate( ind++, Funcoes.dateToSQLDate( Funcoes.dateToSQLDate( txtDataini.getVlrDate() ) ) ); 
			ps.setDate( ind++, Funcoes.dateToSQLDate( Funcoes.dateToSQLDate( txtDatafim.getVlrDate() ) ) ); 
			if (txtCodAlmox.getText().trim().length() > 0) {
				ps.setInt( ind++, Aplicativo.iCodEmp );
				ps.setInt( ind++, ListaCampos.getMasterFilial( "EQALMOX" ) );
				ps.setInt( ind++, txtCodAlmox.getVlrInteger() );
			}
			rs = ps.executeQuery();

			while (rs.next()) {

				// Negative counts are skipped without an insert or a mark, so their PROC stays
				// null and they are selected again on later runs; a count of zero still passes.
				if (rs.getDouble( "QTDBALP" ) < 0)				
					continue;

				iCodProd = rs.getInt( "CODPROD" );
				iCodAlmox = rs.getInt( "CODALMOX" );
				
				state( "Processando Produto - " + iCodProd );

				PreparedStatement ps1 = con.prepareStatement(sSQL1.toString());
				
				ps1.setInt( 1, rs.getInt( "CODEMP" ) );
				ps1.setInt( 2, rs.getInt( "CODFILIAL" ) );
				// getCodInv commits on the same connection, so the new number is committed even if
				// this insert later fails.
				ps1.setInt( 3, getCodInv() );
				ps1.setInt( 4, rs.getInt( "CODEMPPD" ) );
				ps1.setInt( 5, rs.getInt( "CODFILIALPD" ) );
				ps1.setInt( 6, iCodProd );
				// The three lot columns are filled only when CODLOTE is non-null; otherwise they
				// go in as nulls.
				if (rs.getString( "CODLOTE" ) == null) {
					ps1.setNull( 7, rs.getInt( "CODEMPLE" ) );
					ps1.setNull( 8, rs.getInt( "CODFILIALLE" ) );
					ps1.setNull( 9, rs.getInt( "CODLOTE" ) );	
				}
				else {
					ps1.setInt( 7, rs.getInt( "CODEMPLE" ) );
					ps1.setInt( 8, rs.getInt( "CODFILIALLE" ) );
					ps1.setInt( 9, rs.getInt( "CODLOTE" ) );
				}
				ps1.setInt( 10, rs.getInt( "CODEMP" ) );
				ps1.setInt( 11, ListaCampos.getMasterFilial( "EQTIPOMOV" ) );
				// Uses a fixed movement type code, with the company taken from the row and the
				// filial from EQTIPOMOV.
				ps1.setInt( 12, 101 );
				ps1.setDate( 13, rs.getDate( "DATABALP" ) );
				ps1.setBigDecimal( 14, rs.getBigDecimal( "QTDBALP" ) );
				// The price is the product's cost from FuncoesProdutos.getCustoProdMPM for this
				// product and almoxarifado.
				ps1.setBigDecimal( 15, FuncoesProdutos.getCustoProdMPM( con, iCodProd, iCodAlmox ) );
				ps1.setInt( 16, rs.getInt( "CODEMPAX" ) );
				ps1.setInt( 17, rs.getInt( "CODFILIALAX" ) );
				ps1.setInt( 18, iCodAlmox );
				ps1.setString( 19, rs.getString( "REFPROD" ) );
				ps1.setString( 20, rs.getString( "CODBARPROD" ) );
				// The current-balance column gets zero, and the typed-balance column gets the
				// counted quantity again.
				ps1.setBigDecimal( 21, bZero );
				ps1.setBigDecimal( 22, rs.getBigDecimal( "QTDBALP" ) );
				ps1.setString( 23, "N" );
				
				ps1.executeUpdate();
				ps1.close();
				
				iQtdItens++;

				// Called only after the insert succeeds. With auto-commit off, its commit also
				// commits the insert just made, before the next row.
				setProcessado( rs.getInt( "CODBALPROD" ) );

			}

			rs.close();

			// Final commit for anything still open after the last row.
			if ( !con.getAutoCommit() )
				con.commit();

		} catch ( SQLException e ) {
			e.printStackTrace();
			Funcoes.mensagemErro( this, "Erro ao buscar Balanço!\n" + e.getMessage(), true, con, e );
		} catch ( Exception e ) {
			e.printStackTrace();
			Funcoes.mensagemErro( this, "Erro ao buscar Balanço!\n" + e.getMessage(), true, con, e );
		}

	}

	public Integer getCodInv() {
		
        PreparedStatement ps = null;
        ResultSet rs = null;
        // The SPGERANUM procedure, called with company, filial and the "IV" key, returns the next
        // sequence number in ISEQ.
        String sSQL = "SELECT ISEQ FROM SPGERANUM(?,?,?)";
        Integer retorno = new Integer( 0 );
        
        try {
            ps = con.prepareStatement( sSQL );
            ps.setInt( 1, Aplicativo.iCodEmp );
            ps.setInt( 2, ListaCampos.getMasterFilial( "EQBALPROD" ) );
            ps.setString( 3, "IV" );
            rs = ps.executeQuery();
            // Assumes exactly one result row; the value is read as a string and parsed into an
            // Integer.
            rs.next();
            retorno = new Integer( rs.getString( 1 ) );

            rs.close();
            ps.close();

            if (!con.getAutoCommit())
                con.commit();
        } catch (SQLException err) {
        	Funcoes.mensagemErro( this, "Erro ao confirmar o código do lançamento!\n" + err.getMessage(), true, con, err );
            err.printStackTrace();
            // On SQLException the error is shown and the method returns 0, the value set before
            // the try.
            ps = null;
            rs = null;
        }

    	return retorno;
		
	}

	public void setProcessado( int iCodBalProd ) {
		
		PreparedStatement ps = null;

		StringBuilder sSQL = new StringBuilder();

		Integer retorno = new Integer( 0 );

		try {
			
			// Marks the row with PROC 'I', keyed by CODBALPROD plus the current filial and
			// company. processarBalancos's PROC IS NULL filter then excludes it.
			sSQL.append("UPDATE EQBALPROD B SET B.PROC=? ");
			sSQL.append("WHERE B.CODBALPROD=? AND B.CODFILIAL=? AND B.CODEMP=? ");
			
			ps = con.prepareStatement( sSQL.toString() );
			ps.setString( 1, "I" );
			ps.setInt( 2, iCodBalProd );
			ps.setInt( 3, ListaCampos.getMasterFilial( "EQBALPROD" ) );
			ps.setInt( 4, Aplicativo.iCodEmp );
			ps.executeUpdate();
			ps.close();

			if ( !con.getAutoCommit() )
				con.commit();

		} catch ( SQLException err ) {
        	Funcoes.mensagemErro( this, "Erro ao atualizar ítem do Balanço!\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
			ps = null;
		}

	}

	public void actionPerformed( final ActionEvent e ) {

		ProcessoSec pSec;
		
		if ( e.getSource() == btSair ) { 
			
			dispose();

		} else if ( e.getSource() == btProcessar ) {

			// Same two-task setup as the reserve window: one Processo repaints lbStatus, the other
			// converts the rows and then reports the count.
			pSec = new ProcessoSec( 100, 
					new Processo() {

				public void run() {

					lbStatus.updateUI();

				}

			}, 

			new Processo() {

				public void run() {

					processarBalancos();

					state( "Balanço processado com sucesso! - Qtd.Itens: " + iQtdItens );

				}

			} );

			// Disabled before starting so the same window cannot launch two parallel runs.
			btProcessar.setEnabled( false );

			pSec.iniciar();

		} 
	}
		
	public void setConexao( final Connection cn ) {
		super.setConexao( cn );
        // The lookup needs its own connection for the carregaDados call in montaTela and for later
        // almoxarifado searches.
        lcAlmox.setConexao(cn);
	}

	public void state( final String sStatus ) {
		lbStatus.setText( sStatus );
	}
}
