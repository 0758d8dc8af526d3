/*
 * Exercises the product reclassification screen end to end. It builds a raw material's destination
 * list, copies that list to another product, and generates the loss, stock-out and entry notes,
 * checking each one through the rows written to the database. The test points SGPREFERE6 and
 * SGPREFERE7 at its own supplier, client, plan, movement types, series and product; preferencias
 * saves their earlier values, and the finally block restores them. apagaNotasGeradas runs both
 * before and after, so notes from earlier or failed runs do not remain. The steps must keep their
 * order, because the entry dialog is expected to open on the sale that the stock-out step created.
 */
package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import erp.Gui;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.swing.JButton;

import org.freedom.componentes.JTextFieldFK;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.Navegador;
import org.junit.jupiter.api.Test;

/**
 * Estoque › Reclassificação de produto: the destination products of a raw material with their
 * factors, copying them to another product (DLProduto), and the loss and stock-out notes of a
 * purchase (DLSelecCompraM1) and the entry note of the stock-out (DLSelecVendaM1).
 */
class EReclasProdutoTest {

	/**
	 * The 16 columns come in a fixed order, nine from SGPREFERE6 and then seven from SGPREFERE7.
	 * The restoring updates in finally bind them by these positions, so this list and those
	 * statements must change together.
	 */
	private static final String PREFS = "SELECT P6.CODFILIALFR, P6.CODFOR, P6.CODFILIALPG, P6.CODPLANOPAG, P6.CODFILIALTM1, P6.CODTIPOMOV1, P6.CODFILIALSE, "
			+ "P6.CODDOCFISC, P6.SERIE, P7.CODFILIALCL, P7.CODCLI, P7.CODFILIALTM2, P7.CODTIPOMOV2, P7.CODFILIALTM3, P7.CODTIPOMOV3, P7.CODPROD "
			+ "FROM SGPREFERE6 P6, SGPREFERE7 P7 WHERE P6.CODEMP=1 AND P6.CODFILIAL=1 AND P7.CODEMP=1 AND P7.CODFILIAL=1";

	@Test
	void montaAReclassificacaoEGeraAsNotasDePerdaBaixaEEntrada() throws Exception {

		DadosProdutos.base();
		apagaNotasGeradas();
		// SGPREFERE6 is pointed at series '14' below, so the series is deleted first and the
		// insert cannot clash with a row left by an earlier run.
		Gui.sql( "DELETE FROM LFSERIE WHERE CODEMP=1 AND CODFILIAL=1 AND SERIE='14'" );
		Gui.sql( "INSERT INTO LFSERIE (CODEMP, CODFILIAL, SERIE, CODDOCFISC, DOCSERIE) VALUES (1, 1, '14', '55', 14100)" );
		Gui.sql( "DELETE FROM VDCLIENTE WHERE CODEMP=1 AND CODFILIAL=1 AND CODCLI=14001" );
		Gui.sql( "INSERT INTO VDCLIENTE (CODEMP, CODFILIAL, CODCLI, RAZCLI, ATIVOCLI) VALUES (1, 1, 14001, 'Cliente 14001', 'S')" );
		Gui.sql( "DELETE FROM FNPLANOPAG WHERE CODEMP=1 AND CODFILIAL=1 AND CODPLANOPAG=14001" );
		Gui.sql( "INSERT INTO FNPLANOPAG (CODEMP, CODFILIAL, CODPLANOPAG, DESCPLANOPAG, PARCPLANOPAG) VALUES (1, 1, 14001, 'A vista 14001', 1)" );
		// Type 14002 is an entry ('E') and becomes CODTIPOMOV1; types 14003 and 14004 are exits
		// for CODTIPOMOV2 and CODTIPOMOV3.
		for ( int t = 14002; t <= 14004; t++ ) {
			Gui.sql( "INSERT INTO EQTIPOMOV (CODEMP, CODFILIAL, CODTIPOMOV, DESCTIPOMOV, ESTIPOMOV) VALUES (1, 1, ?, ?, ?)", t, "Reclassificação " + t,
					t == 14002 ? "E" : "S" );
		}
		// Product 14111 is the raw material, 14112 becomes the preferences' CODPROD, and 14113 and
		// 14114 become destinations. Product 14115 is rejected as a destination and is also the
		// export target.
		DadosProdutos.produto( 14111, "M", 10, 4 );
		DadosProdutos.produto( 14112, "R", 1, 1 );
		DadosProdutos.produto( 14113, "P", 20, 8 );
		DadosProdutos.produto( 14114, "F", 30, 9 );
		DadosProdutos.produto( 14115, "M", 10, 4 );
		// Purchase 14111 holds 100 units of product 14111, and the stock-out and entry quantities
		// below derive from it.
		DadosProdutos.compra( 14111, 14111, "2026-03-01", 100, 4, 400 );
		// Setting supplier 14001 on the purchase also lets apagaNotasGeradas, which deletes by
		// that supplier, remove it.
		Gui.sql( "UPDATE CPCOMPRA SET CODEMPFR=1, CODFILIALFR=1, CODFOR=14001 WHERE CODEMP=1 AND CODCOMPRA=14111" );
		// The preferences are read before the two updates, so finally restores the values that
		// were there before this test.
		Object[] prefs = preferencias();
		Gui.sql( "UPDATE SGPREFERE6 SET CODFILIALFR=1, CODFOR=14001, CODFILIALPG=1, CODPLANOPAG=14001, CODFILIALTM1=1, CODTIPOMOV1=14002, "
				+ "CODFILIALSE=1, CODDOCFISC='55', SERIE='14' WHERE CODEMP=1 AND CODFILIAL=1" );
		Gui.sql( "UPDATE SGPREFERE7 SET CODFILIALCL=1, CODCLI=14001, CODFILIALTM2=1, CODTIPOMOV2=14003, CODFILIALTM3=1, CODTIPOMOV3=14004, CODPROD=14112 "
				+ "WHERE CODEMP=1 AND CODFILIAL=1" );
		try {
			EReclasProduto tela = Gui.abre( EReclasProduto.class, "Estoque", "Reclassificação de produto" );
			Gui.digita( tela, "txtCodProd", "14111" );
			// As the user leaves the code field with Tab, so that it doesn't load again once the items are being typed.
			Gui.executa( ( (JTextFieldPad) Gui.campo( tela, "txtCodProd" ) )::transferFocus );
			Gui.espera();
			// Each pass adds one destination row through the lower navigator (new, product,
			// factor, save), and 0,6 + 0,4 add up to one.
			for ( String[] d : new String[][] { { "14113", "0,6" }, { "14114", "0,4" } } ) {
				Gui.executa( EEdtClassFiscalTest.botao( tela.navRod, Navegador.BT_NOVO )::doClick );
				Gui.digita( tela, "txtCodProdReclas", d[ 0 ] );
				Gui.digita( tela, "txtFatorReclas", d[ 1 ] );
				Gui.executa( EEdtClassFiscalTest.botao( tela.navRod, Navegador.BT_SALVAR )::doClick );
			}
			Gui.executa( EEdtClassFiscalTest.botao( tela.navRod, Navegador.BT_NOVO )::doClick );
			// 14115 is refused as a destination, so the new row is cancelled and the list keeps
			// two rows.
			assertEquals( "Código não encontrado em EQPRODUTO!", Gui.digita( tela, "txtCodProdReclas", "14115", "OK" ) );
			Gui.executa( EEdtClassFiscalTest.botao( tela.navRod, Navegador.BT_CANCELAR )::doClick );
			Gui.executa( ( (JButton) Gui.campo( tela, "btCalc" ) )::doClick );
			// btCalc fills txtTotalFator with the sum of the factors: 0,6 + 0,4 = 1,00000.
			assertEquals( "1,00000", ( (JTextFieldFK) Gui.campo( tela, "txtTotalFator" ) ).getVlrString() );
			// The subquery orders by CODITRECLAS, so the joined text also checks that the rows
			// keep the order in which they were saved.
			assertEquals( "14113 0.60000|14114 0.40000", Gui.valor( "SELECT LIST(CODPRODRECLAS||' '||FATORRECLAS, '|') FROM (SELECT * FROM EQITRECLASPROD "
					+ "WHERE CODPROD=14111 ORDER BY CODITRECLAS)" ) );

			Gui.clica( Gui.campo( tela, "btExportar" ) );
			DLProduto dlp = Gui.janela( DLProduto.class );
			Gui.clica( dlp.btOK );
			// Confirming the copy without a target product must be refused.
			assertEquals( "Informe o produto!", Gui.responde( "OK" ) );
			Gui.digita( dlp, "txtCodProd", "14115" );
			Gui.clica( dlp.btOK );
			// The reply after copying is dismissed unread; the copy is checked through the rows
			// now under 14115.
			Gui.responde( "OK" );
			assertEquals( "14113 0.60000|14114 0.40000", Gui.valor( "SELECT LIST(CODPRODRECLAS||' '||FATORRECLAS, '|') FROM (SELECT * FROM EQITRECLASPROD "
					+ "WHERE CODPROD=14115 ORDER BY CODITRECLAS)" ) );

			// After the first confirmation, purchase 14111 is chosen. The next message reports the
			// loss quantity, and answering "Não" to the prompt after it yields the creation
			// message.
			Gui.clica( Gui.campo( tela, "btGerarNFePerda" ) );
			Gui.responde( "Sim" );
			DLSelecCompraM1 dlc = Gui.janela( DLSelecCompraM1.class );
			Gui.digita( dlc, "txtCodCompra", "14111" );
			Gui.clica( dlc.btOK );
			String msg = Gui.responde( "OK" );
			assertTrue( msg.startsWith( "Quantidade calculada para a perda do ítem 1 da Compra 14111\nQuantidade: 29.9999" ), msg );
			msg = Gui.responde( "Não" );
			assertTrue( msg.startsWith( "Nova NF de Saída de Perda criada! Cód: " ), msg );

			Gui.clica( Gui.campo( tela, "btGerarNFeBaixa" ) );
			Gui.responde( "Sim" );
			dlc = Gui.janela( DLSelecCompraM1.class );
			// No purchase code is typed here before confirming the stock-out dialog.
			Gui.clica( dlc.btOK );
			msg = Gui.responde( "Não" );
			assertTrue( msg.startsWith( "Nova NF de Saída de Baixa criada! Cód: " ), msg );
			// The code sits between "Cód: " (five characters) and the first line break, and it is
			// kept to check the entry dialog.
			int baixa = Integer.parseInt( msg.substring( msg.indexOf( "Cód: " ) + 5, msg.indexOf( '\n' ) ) );
			// The query covers every sale of client 14001, and exactly two items come back: 30 of
			// product 14112 and 70 of product 14111, which add up to the purchase's 100 units.
			assertEquals( "14112 30.00000 5927|14111 70.00000 5926", Gui.valor( "SELECT LIST(I.CODPROD||' '||I.QTDITVENDA||' '||TRIM(I.CODNAT), '|') FROM VDVENDA V "
					+ "JOIN VDITVENDA I ON I.CODEMP=V.CODEMP AND I.CODFILIAL=V.CODFILIAL AND I.TIPOVENDA=V.TIPOVENDA AND I.CODVENDA=V.CODVENDA "
					+ "WHERE V.CODEMP=1 AND V.CODCLI=14001" ) );

			Gui.clica( Gui.campo( tela, "btGerarNFeEntrada" ) );
			Gui.responde( "Sim" );
			DLSelecVendaM1 dlv = Gui.janela( DLSelecVendaM1.class );
			// The entry dialog must already hold the stock-out sale created above.
			assertEquals( baixa, dlv.getCodVenda() );
			Gui.clica( dlv.btOK );
			assertTrue( Gui.responde( "Não" ).startsWith( "Nova Entrada criada! Cód: " ) );
			// The entry spreads the 70 units by the factors: 70 × 0,6 = 42 for product 14113 and
			// 70 × 0,4 = 28 for product 14114. It is found by movement type 14002, the entry type
			// set in SGPREFERE6.
			assertEquals( "14113 42.00000 1926|14114 28.00000 1926", Gui.valor( "SELECT LIST(I.CODPROD||' '||I.QTDITCOMPRA||' '||TRIM(I.CODNAT), '|') FROM CPCOMPRA C "
					+ "JOIN CPITCOMPRA I ON I.CODEMP=C.CODEMP AND I.CODFILIAL=C.CODFILIAL AND I.CODCOMPRA=C.CODCOMPRA "
					+ "WHERE C.CODEMP=1 AND C.CODFOR=14001 AND C.CODTIPOMOV=14002" ) );
			Gui.executa( tela::dispose );
		}
		finally {
			// Restores the nine SGPREFERE6 values from indexes 0–8, then the seven SGPREFERE7
			// values from indexes 9–15.
			Gui.sql( "UPDATE SGPREFERE6 SET CODFILIALFR=?, CODFOR=?, CODFILIALPG=?, CODPLANOPAG=?, CODFILIALTM1=?, CODTIPOMOV1=?, CODFILIALSE=?, CODDOCFISC=?, "
					+ "SERIE=? WHERE CODEMP=1 AND CODFILIAL=1", prefs[ 0 ], prefs[ 1 ], prefs[ 2 ], prefs[ 3 ], prefs[ 4 ], prefs[ 5 ], prefs[ 6 ], prefs[ 7 ], prefs[ 8 ] );
			Gui.sql( "UPDATE SGPREFERE7 SET CODFILIALCL=?, CODCLI=?, CODFILIALTM2=?, CODTIPOMOV2=?, CODFILIALTM3=?, CODTIPOMOV3=?, CODPROD=? WHERE CODEMP=1 "
					+ "AND CODFILIAL=1", prefs[ 9 ], prefs[ 10 ], prefs[ 11 ], prefs[ 12 ], prefs[ 13 ], prefs[ 14 ], prefs[ 15 ] );
			apagaNotasGeradas();
		}
	}

	/** The notes the job numbered itself, found by the client and supplier 14001, with their stock movements. */
	private static void apagaNotasGeradas() throws Exception {

		// Children are deleted before their heads. First go the stock movements and sale items of
		// the products in DadosProdutos.MEUS, which is appended right after CODPROD as a condition
		// on it; then the client's sales; then the purchase references, items and heads of
		// supplier 14001.
		Gui.sql( "DELETE FROM EQMOVPROD WHERE CODEMP=1 AND CODPROD" + DadosProdutos.MEUS );
		Gui.sql( "DELETE FROM VDITVENDA WHERE CODEMP=1 AND CODPROD" + DadosProdutos.MEUS );
		Gui.sql( "DELETE FROM VDVENDA WHERE CODEMP=1 AND CODCLI=14001" );
		// References and items are tied to supplier 14001 through their purchase head in EXISTS,
		// so they must go before the CPCOMPRA delete.
		Gui.sql( "DELETE FROM CPCOMPRAVENDAREF R WHERE R.CODEMP=1 AND EXISTS (SELECT 1 FROM CPCOMPRA C WHERE C.CODEMP=R.CODEMP AND C.CODFILIAL=R.CODFILIAL "
				+ "AND C.CODCOMPRA=R.CODCOMPRA AND C.CODFOR=14001)" );
		Gui.sql( "DELETE FROM CPITCOMPRA I WHERE I.CODEMP=1 AND EXISTS (SELECT 1 FROM CPCOMPRA C WHERE C.CODEMP=I.CODEMP AND C.CODFILIAL=I.CODFILIAL "
				+ "AND C.CODCOMPRA=I.CODCOMPRA AND C.CODFOR=14001)" );
		Gui.sql( "DELETE FROM CPCOMPRA WHERE CODEMP=1 AND CODFOR=14001" );
	}

	/**
	 * Reads the single row of PREFS into an array indexed like its column list, with index i taken
	 * from column i + 1, for the restore in the caller's finally block. The statement and result
	 * set are closed by try-with-resources.
	 */
	private static Object[] preferencias() throws Exception {

		Connection con = Gui.login();
		try ( PreparedStatement ps = con.prepareStatement( PREFS ); ResultSet rs = ps.executeQuery() ) {
			rs.next();
			Object[] v = new Object[ 16 ];
			for ( int i = 0; i < v.length; i++ ) {
				v[ i ] = rs.getObject( i + 1 );
			}
			return v;
		}
	}
}
