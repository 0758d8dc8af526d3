/*
 * Swing child window that, on a button press, raises product reserve balances for quotation items
 * that were inserted in a fixed date and time window and have no linked sale. The constructor
 * builds the layout and routes both buttons to actionPerformed. Processar hands processarBalancos
 * to a ProcessoSec background run while a second Processo keeps the status label repainted. state
 * writes progress text into that label. processarBalancos reads the items through the connection
 * set in montaTela, adds each positive quantity to the matching EQSALDOPROD row, and commits once
 * at the end when auto-commit is off.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.EFilho;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.BorderFactory;
import javax.swing.JButton;

import org.freedom.acao.Processo;
import org.freedom.bmps.Icone;
import org.freedom.componentes.JLabelPad;
import org.freedom.componentes.JPanelPad;
import org.freedom.componentes.ProcessoSec;

public class EProcessaAjusteReserva extends EFilho implements ActionListener {
	private static final long serialVersionUID = 1L;

	@SuppressWarnings("unused")
	private static final int EXPORTAR = 0;

	@SuppressWarnings("unused")
	private static final int IMPORTAR = 1;

	private JPanelPad pinBalanco = new JPanelPad( 200, 200 ); // Painel de componentes

	private final JPanelPad panelRodape = new JPanelPad( JPanelPad.TP_JPANEL, new BorderLayout() );

	private final JPanelPad panelBotoes = new JPanelPad( JPanelPad.TP_JPANEL, new FlowLayout( FlowLayout.CENTER, 6, 4 ) );

	private final JPanelPad panelSair = new JPanelPad( JPanelPad.TP_JPANEL, new FlowLayout( FlowLayout.CENTER, 6, 4 ) );
	

	private final JButton btProcessar = new JButton( "Processar" ); 

	private final JButton btSair = new JButton( "Sair", Icone.novo( "btSair.gif" ) );

	private JLabelPad lbStatus = new JLabelPad();

	/**
	 * Incremented once per updated saldo row and read after processarBalancos returns to build the
	 * final status text.
	 */
	private int iQtdItens = 0;

    public EProcessaAjusteReserva() {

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

        // Must happen before any query, since processarBalancos works only through the con set
        // here.
        setConexao(Aplicativo.con);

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

        int iCodProd = 0;
        
		try {

			sSQL.append("SELECT IT.CODFILIAL, IT.CODPROD, IT.QTDITORC ");
			sSQL.append("FROM VDITORCAMENTO IT ");
			// Keeps only quotation items whose CODORC has no row in VDVENDAORC, limited to one
			// insertion date and an insertion time before the cutoff.
			sSQL.append("WHERE IT.DTINS='2019-03-18' AND IT.HINS<'16:31:00' AND IT.CODORC NOT IN ( ");
		    sSQL.append("SELECT V.CODORC FROM VDVENDAORC V )");
		    		    
			sSQL1.append("UPDATE EQSALDOPROD S SET S.SLDRESPROD=S.SLDRESPROD+? ");
			sSQL1.append("WHERE S.CODFILIAL=? AND S.CODEMP=? AND S.CODPROD=? AND S.CODFILIALPD=? AND S.CODEMPPD=? ");
			sSQL1.append("AND S.CODALMOX=? AND S.CODFILIALAX=? AND S.CODEMPAX=? ");
						
			ps = con.prepareStatement(sSQL.toString(), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			rs = ps.executeQuery();

			while (rs.next()) {

				// Only strictly positive quantities pass: 0 and -2 are skipped, while 3 is added
				// to SLDRESPROD.
				if (rs.getDouble( "QTDITORC" ) != 0 && !(rs.getDouble( "QTDITORC" ) < 0)) {

					iCodProd = rs.getInt( "CODPROD" );

					state( "Processando Produto - " + iCodProd );
					
					// A fresh statement is prepared and closed for each row, with the same SQL
					// text every time.
					PreparedStatement ps1 = con.prepareStatement(sSQL1.toString());
										
					ps1.setBigDecimal( 1, rs.getBigDecimal( "QTDITORC" ));
					// The item's filial is reused as the saldo, product and almoxarifado filial,
					// and Aplicativo.iCodEmp fills all three company keys; parameter 7 binds
					// almoxarifado code 1.
					ps1.setInt( 2, rs.getInt( "CODFILIAL" ) );
					ps1.setInt( 3, Aplicativo.iCodEmp );
					ps1.setInt( 4, iCodProd );
					ps1.setInt( 5, rs.getInt( "CODFILIAL" ) );
					ps1.setInt( 6, Aplicativo.iCodEmp );
					ps1.setInt( 7, 1 );
					ps1.setInt( 8, rs.getInt( "CODFILIAL" ) );
					ps1.setInt( 9, Aplicativo.iCodEmp );
					
					ps1.executeUpdate();
					ps1.close();

					iQtdItens++;
				}

			}

			rs.close();

			// One commit after the loop covers every update from this run; an exception jumps past
			// it to the error message.
			if ( !con.getAutoCommit() )
				con.commit();

		} catch ( SQLException e ) {
			e.printStackTrace();
			Funcoes.mensagemErro( this, "Erro ao buscar Produtos!\n" + e.getMessage(), true, con, e );
		} catch ( Exception e ) {
			e.printStackTrace();
			Funcoes.mensagemErro( this, "Erro ao buscar Produtos!\n" + e.getMessage(), true, con, e );
		}

	}

	public void actionPerformed( final ActionEvent e ) {

		ProcessoSec pSec;
		
		if ( e.getSource() == btSair ) { 
			
			dispose();

		} else if ( e.getSource() == btProcessar ) {

			// The second Processo does the work and then reports the count; the first only calls
			// updateUI on lbStatus so that text set by state is redrawn during the run.
			pSec = new ProcessoSec( 100, 
					new Processo() {

				public void run() {

					lbStatus.updateUI();

				}

			}, 

			new Processo() {

				public void run() {

					processarBalancos();

					state( "Ajustes processados com sucesso! - Qtd.Itens: " + iQtdItens );

				}

			} );

			// Disabled before the run starts so a second click cannot launch a parallel pass;
			// nothing here enables it again.
			btProcessar.setEnabled( false );

			pSec.iniciar();

		} 
	}
		
	public void setConexao( final Connection cn ) {
		super.setConexao( cn );
	}

	public void state( final String sStatus ) {
		lbStatus.setText( sStatus );
	}
}
