/*
 * Builds a Swing screen that migrates service orders to sales. The user picks a required date
 * window, an optional order-number range and three checkbox filters. calcularPrevia turns these
 * inputs into one aggregate query that fills the read-only count and total fields. It runs when a
 * date or order field loses focus, when a checkbox changes, when setConexao is called, and before
 * and after each migration. executar checks the inputs again, refreshes the preview and asks for
 * confirmation. It then passes the same inputs to
 * FuncoesOrdServicos.migrarOrdensServicoParaVendas, using the inherited connection field con.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.funcoes.FuncoesOrdServicos;
import erp.telas.Aplicativo;
import erp.telas.EFilho;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Calendar;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

import org.freedom.acao.CarregaEvent;
import org.freedom.acao.CarregaListener;
import org.freedom.acao.CheckBoxEvent;
import org.freedom.acao.CheckBoxListener;
import org.freedom.bmps.Icone;
import org.freedom.componentes.JCheckBoxPad;
import org.freedom.componentes.JLabelPad;
import org.freedom.componentes.JPanelPad;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;

/**
 * Both CarregaListener callbacks are empty, so only the action, focus and checkbox callbacks drive
 * the screen.
 */
public class EMigrarOSparaVendas extends EFilho implements ActionListener, CarregaListener, FocusListener, CheckBoxListener {
	private static final long serialVersionUID = 1L;
	
	private JPanelPad pinCli = new JPanelPad(350, 200);
	private JPanelPad pnRod = new JPanelPad(JPanelPad.TP_JPANEL, new BorderLayout());
	
	private JTextFieldPad txtDtIni = new JTextFieldPad(JTextFieldPad.TP_DATE, 10, 0);
	private JTextFieldPad txtDtFim = new JTextFieldPad(JTextFieldPad.TP_DATE, 10, 0);
	
	private JTextFieldPad txtOsIni = new JTextFieldPad(JTextFieldPad.TP_INTEGER, 8, 0);
	private JTextFieldPad txtOsFim = new JTextFieldPad(JTextFieldPad.TP_INTEGER, 8, 0);
	
	private JTextFieldPad txtCodCli = new JTextFieldPad(JTextFieldPad.TP_INTEGER, 8, 0);
	
	private JCheckBoxPad cbSomenteProdComNCM = new JCheckBoxPad("Somente Produtos com NCM", "S", "N");
	private JCheckBoxPad cbSomenteOSFechada = new JCheckBoxPad("Somente OSs Fechadas", "S", "N");
    private JCheckBoxPad cbSomenteOSFechadaFin = new JCheckBoxPad("Somente OSs Fechadas Financeiramente", "S", "N");
	
	private JTextFieldPad txtQtdOS = new JTextFieldPad(JTextFieldPad.TP_INTEGER, 5, 0);
	private JTextFieldPad txtVlrTotalOS = new JTextFieldPad(JTextFieldPad.TP_DECIMAL, 15, 2);
	
	private JButton btExecutar = new JButton("Executar", Icone.novo("btExecuta.gif"));
	private JButton btSair = new JButton("Sair", Icone.novo("btSair.gif"));
	
	/**
	 * This list only receives the connection in setConexao; nothing else on this screen reads from
	 * it.
	 */
	private ListaCampos lcVend = new ListaCampos(this);

	public EMigrarOSparaVendas () {

		super(false);
		setTitulo( "Migrar OSs para Vendas" );

		setAtribos(50, 50, 320, 370);

		Calendar cal = Calendar.getInstance();
		txtDtFim.setVlrDate( cal.getTime() );
		// Calendar is lenient by default, so the month can become -1 in January and roll back to
		// December of the previous year. For example, 15 Jan becomes 15 Dec. A day the previous
		// month lacks also rolls over: 31 Mar becomes 31 Feb, which lands in early March.
		cal.set( Calendar.MONTH, cal.get( Calendar.MONTH ) - 1 );
		txtDtIni.setVlrDate( cal.getTime() );

		// Os campos de data são obrigatórios
		txtDtIni.setRequerido( true );
		txtDtFim.setRequerido( true );
		
		txtOsIni.setRequerido( false );
		txtOsFim.setRequerido( false );
		
		// These two fields are outputs only; calcularPrevia is the sole method here that writes
		// them.
		txtQtdOS.setAtivo(false);
		txtVlrTotalOS.setAtivo(false);
		
		// Aumentando a fonte destes campos para destaque
		txtQtdOS.setFont(new Font("Arial", Font.BOLD, 14));
		txtVlrTotalOS.setFont(new Font("Arial", Font.BOLD, 14));
		txtQtdOS.setForeground(Color.BLUE);
		txtVlrTotalOS.setForeground(Color.BLUE);
		
		Container c = getContentPane();
		c.setLayout(new BorderLayout());
		
		btSair.setPreferredSize( new Dimension( 100, 30 ) );

		pnRod.setPreferredSize( new Dimension( 350, 30 ) );
		pnRod.add( btSair, BorderLayout.EAST );

		c.add( pnRod, BorderLayout.SOUTH );
		c.add( pinCli, BorderLayout.CENTER );

		btExecutar.setToolTipText("Executar a migração das OSs.");
		
		// Painel de datas
		JLabel periodo = new JLabel("Período", JLabel.CENTER);
		periodo.setOpaque(true);
		pinCli.adic( periodo, 25, 5, 60, 20 ); 
		
		JLabel borda = new JLabel();
		borda.setBorder(BorderFactory.createEtchedBorder());
		pinCli.adic(borda, 10, 15, 290, 45); 
		
		// Alinhamento dos Campos de Data e Labels (Início do Período)
		int yBase = 30;
		int xIni = 25;
		int xLblAte = 135;
		int xFim = 175;
		
		pinCli.adic( txtDtIni, xIni, yBase, 110, 20 ); 
		pinCli.adic( new JLabel("até", JLabel.CENTER), xLblAte, yBase, 40, 20 ); 
		pinCli.adic( txtDtFim, xFim, yBase, 110, 20 ); 
		
		// Painel de OSs
		JLabel lblOS = new JLabel("Número da OS", JLabel.CENTER);
		lblOS.setOpaque(true);
		pinCli.adic( lblOS, xIni, 65, 100, 20 ); 
		
		JLabel bordaOs = new JLabel();
		bordaOs.setBorder(BorderFactory.createEtchedBorder());
		pinCli.adic(bordaOs, 10, 75, 290, 45); 
		
		// Alinhamento dos Campos de OS e Labels
		int yInOS = 90;
		pinCli.adic( txtOsIni, xIni, yInOS, 110, 20 ); 
		pinCli.adic( new JLabel("até", JLabel.CENTER), xLblAte, yInOS, 40, 20 ); 
		pinCli.adic( txtOsFim, xFim, yInOS, 110, 20 ); 
		
		// CheckBox
		pinCli.adic( cbSomenteProdComNCM, 10, 125, 300, 20 ); 
		// All three filters start as "S", so the first preview and a run with no changes both
		// apply every restriction.
		cbSomenteProdComNCM.setVlrString( "S" ); 
		
        pinCli.adic( cbSomenteOSFechada, 10, 145, 300, 20 ); 
        cbSomenteOSFechada.setVlrString( "S" ); 
        
        pinCli.adic( cbSomenteOSFechadaFin, 10, 165, 300, 20 ); 
        cbSomenteOSFechadaFin.setVlrString( "S" ); 
		
        // Prévia
		JLabelPad lbPrevia = new JLabelPad("Prévia da Migração", JLabelPad.CENTER);
		lbPrevia.setOpaque(true);
		pinCli.adic( lbPrevia, 25, 185, 120, 20 ); 
		
		JLabel bordaPrevia = new JLabel();
		bordaPrevia.setBorder(BorderFactory.createEtchedBorder());
		pinCli.adic(bordaPrevia, 10, 195, 290, 55); 
		
		pinCli.adic( new JLabelPad("Qtd.OSs:"), 15, 215, 60, 20 ); 
		pinCli.adic( txtQtdOS, 75, 215, 60, 20 ); 
		pinCli.adic( new JLabelPad("Vlr Total:"), 140, 215, 70, 20 );
		pinCli.adic( txtVlrTotalOS, 190, 215, 100, 20 );
		
		// Botão Executar
		pinCli.adic( btExecutar, 7, 260, 120, 30 ); 

		btSair.addActionListener( this );		
		btExecutar.addActionListener(this);		
		
		txtDtIni.addFocusListener(this);
		txtDtFim.addFocusListener(this);

		txtOsIni.addFocusListener(this);
		txtOsFim.addFocusListener(this);
		
		// Adicionando listener para o CheckBox de NCM
		cbSomenteProdComNCM.addCheckBoxListener(this);
		// Adicionando listener para o CheckBox de OSs fechadas
		cbSomenteOSFechada.addCheckBoxListener(this);
		// Adicionando listener para o CheckBox de OSs fechadas financeiramente
		cbSomenteOSFechadaFin.addCheckBoxListener(this);
	}

	public void beforeCarrega( CarregaEvent cevt ) {
	}

	public void afterCarrega( CarregaEvent cevt ) {
	}
	

	/**
	 * Returns without touching the preview when either date is empty. It clears the preview when
	 * the end date is before the start. On a database error it only prints to the console, so the
	 * fields keep their previous values.
	 */
	private void calcularPrevia() {
		
		if ( txtDtIni.getVlrDate() == null || txtDtFim.getVlrDate() == null ) {
			return;
		}
		
		if ( txtDtFim.getVlrDate().before( txtDtIni.getVlrDate() ) ) {
			txtQtdOS.setVlrString( "" );
			txtVlrTotalOS.setVlrString( "" );
			return;
		}
		
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try {
			
			// Storing the fallback in the inherited field means later previews and the Executar
			// button reuse the same connection.
			if ( con == null) {
				con = Aplicativo.con;
			}
			
			StringBuilder sSQL = new StringBuilder();
			
			// The join repeats each order once per qualifying item, so the count uses DISTINCT.
			// The total sums every item row that survives the product filters. An order with no
			// qualifying items drops out of both numbers because all joins are inner joins.
			sSQL.append("SELECT COUNT(DISTINCT OS.CODOS) AS QTD, ");
			sSQL.append("COALESCE(SUM(IT.VLRLIQITOS), 0) AS TOTAL ");
			sSQL.append("FROM VDORDSERVICO OS ");
			sSQL.append("INNER JOIN VDCLIENTE CLI ON CLI.CODEMP = OS.CODEMPCL ");
			sSQL.append("AND CLI.CODFILIAL = OS.CODFILIALCL AND CLI.CODCLI = OS.CODCLI ");
			sSQL.append("INNER JOIN VDITORDSERVICO IT ON IT.CODEMP = OS.CODEMP ");
			sSQL.append("AND IT.CODFILIAL = OS.CODFILIAL AND IT.CODOS = OS.CODOS ");
			sSQL.append("INNER JOIN EQPRODUTO P ON P.CODEMP = IT.CODEMPPD ");
			sSQL.append("AND P.CODFILIAL = IT.CODFILIALPD AND P.CODPROD = IT.CODPROD ");
			sSQL.append("WHERE OS.CODEMP = ? AND OS.CODFILIAL = ? ");
			sSQL.append("AND OS.DTOS BETWEEN ? AND ? ");
			// Only orders whose client has PESSOACLI = 'F' are considered.
			sSQL.append("AND CLI.PESSOACLI = 'F' ");
			
            // Filtro: somente OSs fechadas (STATUSOS = 'OF')
            String sSomenteOSFechada = cbSomenteOSFechada.getVlrString() != null ? cbSomenteOSFechada.getVlrString().trim() : "";
            if ( "S".equals( sSomenteOSFechada ) ) {
                sSQL.append("AND OS.STATUSOS = 'OF' ");
            }
            
            // Filtro: somente OSs fechadas financeiramente (STATUSFIN = 'P')
            String sSomenteOSFechadaFin = cbSomenteOSFechadaFin.getVlrString() != null ? cbSomenteOSFechadaFin.getVlrString().trim() : "";
            if ( "S".equals( sSomenteOSFechadaFin ) ) {
                sSQL.append("AND OS.STATUSFIN = 'P' ");
            }
			
			Integer osIni = txtOsIni.getVlrInteger();
			Integer osFim = txtOsFim.getVlrInteger();
			
			// A bound that is not positive counts as absent. These branches must match the
			// bindings below, one for one, so the placeholder count agrees. Example: start 100 and
			// end 0 append "CODOS >= ?", and 100 is bound at position 5.
			if (osIni > 0 && osFim > 0) {
				sSQL.append("AND OS.CODOS BETWEEN ? AND ? ");
			} else if (osIni > 0) {
				sSQL.append("AND OS.CODOS >= ? ");
			} else if (osFim > 0) {
				sSQL.append("AND OS.CODOS <= ? ");
			}
			
			// NOT EXISTS: OS não pode estar na VDVENDAOS
			sSQL.append("AND NOT EXISTS (");
			sSQL.append("SELECT 1 FROM VDVENDAOS VDOS ");
			sSQL.append("WHERE VDOS.CODEMPOS = OS.CODEMP ");
			sSQL.append("AND VDOS.CODFILIALOS = OS.CODFILIAL ");
			sSQL.append("AND VDOS.CODOS = OS.CODOS) ");
			
			// Filtro por TIPOPROD do produto
			sSQL.append("AND P.TIPOPROD != 'S' ");
			
			// Filtro opcional por CODFISC (NCM)
			String sSomenteNCM = cbSomenteProdComNCM.getVlrString() != null ? cbSomenteProdComNCM.getVlrString().trim() : "";
			
			// The product code must be present and exactly 8 characters after trimming, and must
			// not equal either of the two listed values.
			if ( "S".equals( sSomenteNCM ) ) {
				sSQL.append("AND P.CODFISC IS NOT NULL ");
				sSQL.append("AND CHAR_LENGTH(TRIM(P.CODFISC)) = 8 ");
				sSQL.append("AND TRIM(P.CODFISC) NOT IN ('00000000', '99999999') ");
			}
			
			ps = con.prepareStatement( sSQL.toString() );
			
			// The placeholders are bound in the same order they were appended: company, branch,
			// start date, end date, then zero to two order numbers.
			int p = 1;
			ps.setInt(p++, Aplicativo.iCodEmp);
			ps.setInt(p++, ListaCampos.getMasterFilial("VDORDSERVICO"));
			ps.setDate(p++, Funcoes.dateToSQLDate( txtDtIni.getVlrDate() ));
			ps.setDate(p++, Funcoes.dateToSQLDate( txtDtFim.getVlrDate() ));
			
			if (osIni > 0 && osFim > 0) {
				ps.setInt(p++, osIni);
				ps.setInt(p++, osFim);
			} else if (osIni > 0) {
				ps.setInt(p++, osIni);
			} else if (osFim > 0) {
				ps.setInt(p++, osFim);
			}
			
			rs = ps.executeQuery();
			
			// An aggregate query without GROUP BY returns one row even when nothing matches.
			// COALESCE then yields a total of 0 instead of null.
			if ( rs.next() ) {
				txtQtdOS.setVlrInteger( rs.getInt("QTD") );
				txtVlrTotalOS.setVlrBigDecimal( rs.getBigDecimal("TOTAL") );
			} else {
				txtQtdOS.setVlrInteger( 0 );
				txtVlrTotalOS.setVlrBigDecimal( BigDecimal.ZERO );
			}
						
		} catch ( final Exception e ) {		
			System.out.println( "Erro ao calcular a prévia de migração de OS." );
			e.printStackTrace();
		} finally {
			// The result set and the statement are closed in separate try blocks, so a failure
			// closing one still lets the other close.
			try {
				if ( rs != null ) {
					rs.close();
				}
			} catch ( Exception e ) {}
			try {
				if ( ps != null ) {
					ps.close();
				}
			} catch ( Exception e ) {}
		}
	}
	
	
	/**
	 * The con parameter hides the inherited field, so the fallback below only changes the local
	 * value. The date checks repeat those in calcularPrevia but show a message here instead of
	 * failing silently.
	 */
	public void executar(Connection con) {
		
		if ( txtDtIni.getVlrDate() == null || txtDtFim.getVlrDate() == null ) {
			Funcoes.mensagemInforma( null, "Informe o período!" );
			return;
		}
		
		if ( txtDtFim.getVlrDate().before( txtDtIni.getVlrDate() ) ) {
			Funcoes.mensagemInforma( null, "Data final inferior a inicial!" );
			return;
		}
		
		// Recalcular antes de executar para confirmar valores
		calcularPrevia();
		
		// A zero count stops the run before any confirmation or database change.
		if ( txtQtdOS.getVlrInteger() == 0 ) {
			Funcoes.mensagemInforma( this, "Não há NENHUMA Ordem de Serviço válida para ser migrada neste período/filtro." );
			return;
		}
		
		String msgConfirma = "Confirma a Migração de " + txtQtdOS.getVlrString() + 
		                     " Ordens de Serviço?" +
		                     "\n\nValor Total Estimado: R$ " + txtVlrTotalOS.getVlrString();
		
		// Any answer other than OK, including closing the dialog, cancels the migration.
		if ( Funcoes.mensagemConfirma( null, msgConfirma) != JOptionPane.OK_OPTION ) {
			return;
		}
		
		try {
			
			if ( con == null) {
				con = Aplicativo.con;
			}

			// The inputs go to the migration as read from the fields. The checkbox values are not
			// trimmed here, unlike in the preview.
			FuncoesOrdServicos.migrarOrdensServicoParaVendas(
				con, 
				txtDtIni.getVlrDate(), 
				txtDtFim.getVlrDate(), 
				txtOsIni.getVlrInteger(), 
				txtOsFim.getVlrInteger(),
				cbSomenteProdComNCM.getVlrString(),
                cbSomenteOSFechada.getVlrString(),
                cbSomenteOSFechadaFin.getVlrString()
			);
			
			Funcoes.mensagemInforma( null, "Migração concluida com sucesso!" );
			// Clearing the order range means the next preview covers the whole period. Orders just
			// migrated now fail the VDVENDAOS check and are left out of it.
			txtOsIni.setVlrString("");
			txtOsFim.setVlrString("");
			calcularPrevia();
			
		} catch(Exception err) {
			// The error dialog receives the connection and the exception along with the message.
			Funcoes.mensagemErro(null, "Erro na Migração da OSs!\n" + err.getMessage(), true, con, err);
			err.printStackTrace();
		}
	}
	
	public void actionPerformed( ActionEvent evt ) {

		if ( evt.getSource() == btSair ) {
			dispose();
		} else if ( evt.getSource() == btExecutar ) {
			// Passes the inherited connection, which may still be null if setConexao has not run;
			// executar then falls back to Aplicativo.con.
			executar(con);
		}
		
	}

	public void focusGained(FocusEvent e) {
		// Nao faz nada
	}
	
	/**
	 * Checkbox changes reach calcularPrevia through valorAlterado, so only the date and order
	 * fields are handled here.
	 */
	public void focusLost(FocusEvent e) {
		// Se o foco sair dos campos de data ou OS, recalcula
		if (e.getSource() == txtDtIni || e.getSource() == txtDtFim || 
			e.getSource() == txtOsIni || e.getSource() == txtOsFim) {
			calcularPrevia();
		}
	}

	/**
	 * The connection is set on the superclass and on lcVend before the first preview runs. The
	 * preview fields therefore fill as soon as a connection is supplied.
	 */
	public void setConexao( Connection cn ) {
	
		super.setConexao( cn );
		
		lcVend.setConexao( cn );
		calcularPrevia();
	
	}

    /**
     * Chamado quando o estado (checked/unchecked) de um JCheckBox muda.
     */
    @Override
    public void valorAlterado ( CheckBoxEvent evt ) {
        // Recalcula a prévia para refletir o novo estado do CheckBox
        calcularPrevia();
    }
}
