/*
 * Sets up a supplier, a client, product 12111 reclassified into 12112, three movement types of
 * series C2R, and a purchase of 100 units at 2.00. It saves both settings rows, points them at
 * these codes, and opens the reclassification screen. Generating the stock-out with no purchase
 * chosen creates no sale. Choosing purchase 12111 shows its document, series and value, and
 * creates a sale with movement type 12113, series C2R, document 11, and one item of 70 units at
 * 2.00. The finally block puts the settings back and removes the reclassification rows.
 */
package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;

import erp.Gui;

import java.sql.Date;

import javax.swing.JButton;

import org.freedom.componentes.JTextFieldPad;
import org.junit.jupiter.api.Test;

/**
 * Estoque > Reclassificação de produto, "NFe Baixa": DLSelecCompraM1 picks the purchase whose item 1 gives
 * the quantity (70%) of the stock-out note. The screen's settings (SGPREFERE6/7) are set for the test and
 * put back after it.
 */
class DLSelecCompraM1Test {

	/**
	 * The column order matches the values bound in the UPDATEs below and the array linha reads
	 * back for restoring.
	 */
	private static final String PREFS6 = "CODDOCFISC, CODFILIALFR, CODFOR, CODFILIALPG, CODPLANOPAG, CODFILIALTM1, CODTIPOMOV1, SERIE";

	private static final String PREFS7 = "CODFILIALCL, CODCLI, CODFILIALTM2, CODTIPOMOV2, CODFILIALTM3, CODTIPOMOV3, CODPROD";

	@Test
	void geraABaixaPelaCompraEscolhida() throws Exception {

		DadosCompras.limpa();
		Gui.sql( "DELETE FROM EQITRECLASPROD WHERE CODEMP=1 AND CODPROD" + DadosCompras.MEUS );
		DadosCompras.fornecedor( 12111, "12111000000111" );
		Gui.sql( "INSERT INTO VDCLIENTE (CODEMP, CODFILIAL, CODCLI, RAZCLI, NOMECLI, ATIVOCLI, PESSOACLI) VALUES (1, 1, 12111, 'CLIENTE 12111', 'CLI', 'S', 'J')" );
		DadosCompras.produto( 12111, 0, null );
		DadosCompras.produto( 12112, 0, null );
		Gui.sql( "UPDATE EQPRODUTO SET TIPOPROD='P' WHERE CODEMP=1 AND CODFILIAL=1 AND CODPROD=12112" );
		Gui.sql( "INSERT INTO EQITRECLASPROD (CODEMP, CODFILIAL, CODPROD, CODITRECLAS, CODEMPPD, CODFILIALPD, CODPRODRECLAS, FATORRECLAS) "
				+ "VALUES (1, 1, 12111, 1, 1, 1, 12112, 1)" );
		// Types 12111 to 12113 fill the three movement-type settings; the generated sale uses
		// 12113, the third.
		for ( int tm = 12111; tm <= 12113; tm++ ) {
			Gui.sql( "INSERT INTO EQTIPOMOV (CODEMP, CODFILIAL, CODTIPOMOV, DESCTIPOMOV, TIPOMOV, ESTIPOMOV, CODDOCFISC, SERIE) VALUES (1, 1, ?, 'RECLAS', 'VD', 'S', "
					+ "'55', 'C2R')", tm );
		}
		// Series C2R is inserted with 10, and the generated sale's document is checked as 11.
		Gui.sql( "INSERT INTO LFSERIE (CODEMP, CODFILIAL, SERIE, CODDOCFISC, DOCSERIE) VALUES (1, 1, 'C2R', '55', 10)" );
		DadosCompras.compra( 12111, 12111, 1111, null, "200.00", Date.valueOf( "2026-02-01" ) );
		DadosCompras.item( 12111, 1, 12111, "100", "2", "1102" );
		// Read before the UPDATEs so the finally block can write the same values back.
		Object[] p6 = linha( "SGPREFERE6", PREFS6 );
		Object[] p7 = linha( "SGPREFERE7", PREFS7 );
		// replace turns "A, B" into "A=?, B", and the trailing =? completes the last column, so
		// each value binds to its column in order.
		Gui.sql( "UPDATE SGPREFERE6 SET " + PREFS6.replace( ",", "=?," ) + "=? WHERE CODEMP=1 AND CODFILIAL=1", "55", 1, 12111, 1, 1, 1, 12111, "C2R" );
		Gui.sql( "UPDATE SGPREFERE7 SET " + PREFS7.replace( ",", "=?," ) + "=? WHERE CODEMP=1 AND CODFILIAL=1", 1, 12111, 1, 12112, 1, 12113, 12112 );
		try {
			EReclasProduto tela = Gui.abre( EReclasProduto.class, "Estoque", "Reclassificação de produto" );
			JButton btBaixa = Gui.campo( tela, "btGerarNFeBaixa" );
			try {
				Gui.digita( tela, "txtCodProd", "12111" );
			}
			catch ( ArrayIndexOutOfBoundsException e ) {
				// carregaTotal reads the factor in grid column 3, which is 2 while the framework's grid has no
				// column for the destination's description; the product and its rows are loaded before that.
			}

			// No purchase chosen: nothing is generated.
			Gui.clica( btBaixa );
			Gui.responde( "Sim" );
			DLSelecCompraM1 dl = Gui.janela( DLSelecCompraM1.class );
			Gui.clica( dl.btOK );
			Gui.espera();
			assertEquals( 0, ( (Number) Gui.valor( "SELECT COUNT(*) FROM VDVENDA WHERE CODEMP=1 AND CODCLI=12111" ) ).intValue() );

			Gui.clica( btBaixa );
			Gui.responde( "Sim" );
			DLSelecCompraM1 outro = Gui.janela( DLSelecCompraM1.class );
			Gui.digita( outro, "txtCodCompra", "12111" );
			// Purchase 12111 was inserted with document 1111, series C2 and net 200.00;
			// setScale(2) makes the value print as 200.00.
			assertEquals( "1111 C2 200.00", outro.getDocCompra() + " " + ( (JTextFieldPad) Gui.campo( outro, "txtSerie" ) ).getVlrString() + " "
					+ ( (JTextFieldPad) Gui.campo( outro, "txtVlrLiqCompra" ) ).getVlrBigDecimal().setScale( 2 ) );
			Gui.clica( outro.btOK );
			// Answering No leaves the sale out of the sales screen; responde returns the question
			// text, which is asserted below.
			String msg = Gui.responde( "Não" );
			Gui.espera();
			Object venda = Gui.valor( "SELECT MAX(CODVENDA) FROM VDVENDA WHERE CODEMP=1 AND CODFILIAL=1 AND TIPOVENDA='V' AND CODCLI=12111" );
			assertEquals( "Nova NF de Saída de Baixa criada! Cód: " + venda + "\nDeseja carregar na tela de Venda?", msg );
			assertEquals( "12113 C2R 11", Gui.valor( "SELECT CODTIPOMOV||' '||SERIE||' '||DOCVENDA FROM VDVENDA WHERE CODEMP=1 AND CODFILIAL=1 AND TIPOVENDA='V' "
					+ "AND CODVENDA=? AND OBSVENDA CONTAINING 'REFERENTE A NF SERIE C2R DOCTO 00001111'", venda ) );
			// 70% of the 100 purchased units gives 70, at the purchase price of 2.00.
			assertEquals( "12111 70.00000 2.00000 5926", Gui.valor( "SELECT CODPROD||' '||QTDITVENDA||' '||PRECOITVENDA||' '||CODNAT FROM VDITVENDA "
					+ "WHERE CODEMP=1 AND CODFILIAL=1 AND TIPOVENDA='V' AND CODVENDA=?", venda ) );
			Gui.executa( tela::dispose );
		}
		finally {
			Gui.sql( "UPDATE SGPREFERE6 SET " + PREFS6.replace( ",", "=?," ) + "=? WHERE CODEMP=1 AND CODFILIAL=1", p6 );
			Gui.sql( "UPDATE SGPREFERE7 SET " + PREFS7.replace( ",", "=?," ) + "=? WHERE CODEMP=1 AND CODFILIAL=1", p7 );
			Gui.sql( "DELETE FROM EQITRECLASPROD WHERE CODEMP=1 AND CODPROD" + DadosCompras.MEUS );
		}
	}

	/** The columns' values of the settings row. */
	private static Object[] linha( String tabela, String colunas ) throws Exception {

		// Splits on comma and space, the separator both constants use.
		String[] cols = colunas.split( ", " );
		Object[] valores = new Object[ cols.length ];
		for ( int i = 0; i < cols.length; i++ ) {
			valores[ i ] = Gui.valor( "SELECT " + cols[ i ] + " FROM " + tabela + " WHERE CODEMP=1 AND CODFILIAL=1" );
		}
		return valores;
	}
}
