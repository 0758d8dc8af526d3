/*
 * Both tests build a sale and a source document with fixed codes, copy the sale with ECopiaVenda,
 * take the EVendaNFeNFCe screen the copy leaves open, and press Importar through importa: first
 * with a code that has no items, which is refused, then with the real one. The first test checks
 * the order links in VDVENDAPED and the net total; the second checks the quote links in
 * VDVENDAORC, item values, sale totals and stock movements. The copy is found as the client's
 * highest sale code, so every sale of that client is deleted beforehand.
 */
package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;

import erp.Gui;
import erp.telas.Aplicativo;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** The sales screen as ECopiaVenda opens it: imports an order's items into the copied sale through DLSelDocImp. */
class EVendaNFeNFCeTest {

	@Test
	void importaOsItensDoPedidoNaVenda() throws Exception {

		// Links go first, then order items, then the order: child rows before their parents.
		Gui.sql( "DELETE FROM VDVENDAPED WHERE CODPED=10031" );
		Gui.sql( "DELETE FROM VDITPEDIDO WHERE CODPED=10031" );
		Gui.sql( "DELETE FROM VDPEDIDO WHERE CODPED=10031" );
		Gui.sql( "DELETE FROM VDVENDAPED WHERE CODVENDA IN (SELECT CODVENDA FROM VDVENDA WHERE CODCLI=10031)" );
		// Copies left by an interrupted run: their codes are the highest plus one, their client is ours.
		Gui.sql( "DELETE FROM VDITVENDA I WHERE EXISTS (SELECT 1 FROM VDVENDA V WHERE V.CODEMP=I.CODEMP AND V.CODFILIAL=I.CODFILIAL AND V.TIPOVENDA=I.TIPOVENDA "
				+ "AND V.CODVENDA=I.CODVENDA AND V.CODCLI=10031)" );
		Gui.sql( "DELETE FROM VDVENDA WHERE CODCLI=10031" );
		// Sale 10031 of client 10031 is the one copied; the order below has the same client.
		Gui.sql( "INSERT INTO VDVENDA (CODEMP, CODFILIAL, TIPOVENDA, CODVENDA, CODCLI, STATUSVENDA) VALUES (1, 1, 'V', 10031, 10031, 'V1')" );
		Gui.sql( "INSERT INTO VDPEDIDO (CODEMP, CODFILIAL, CODPED, CODCLI) VALUES (1, 1, 10031, 10031)" );
		// Two items of 2 units at 7.50 with discounts 0 and 1: nets 15.00 and 14.00, whose sum
		// 29.00 is checked after the import.
		for ( int it = 1; it <= 2; it++ ) {
			Gui.sql( "INSERT INTO VDITPEDIDO (CODEMP, CODFILIAL, CODPED, CODITPED, CODEMPPD, CODFILIALPD, CODPROD, QTDITPED, PRECOITPED, VLRDESCITPED) "
					+ "VALUES (1, 1, 10031, ?, 1, 1, 10031, 2, 7.5, ?)", it, it - 1 );
		}
		ECopiaVenda copia = Gui.abre( ECopiaVenda.class, "Vendas", "Vendas", "Cópia de venda" );
		Gui.digita( copia, "txtCodVenda", "10031" );
		Gui.clica( Gui.campo( copia, "btCopiar" ) );
		// The copy asks for two confirmations, both answered with Sim.
		Gui.responde( "Sim" );
		Gui.responde( "Sim" );
		Gui.espera();
		// The copy is the client's highest sale code, since the cleanup above leaves only sale
		// 10031 and the copy for this client.
		int nova = ( (Number) Gui.valor( "SELECT MAX(CODVENDA) FROM VDVENDA WHERE TIPOVENDA='V' AND CODCLI=10031" ) ).intValue();
		// The copy opens the sales screen, fetched here from the main window by class name.
		EVendaNFeNFCe tela = (EVendaNFeNFCe) Aplicativo.telaPrincipal.getTela( EVendaNFeNFCe.class.getName() );
		try {
			JButton btImportar = Gui.campo( tela, "btImportar" );
			// Order 10099 has no items, so nothing is imported.
			importa( btImportar, "btImportaPed", "10099" );
			assertEquals( "Nenhum item encontrado do pedido 10099!", Gui.responde( "OK" ) );

			importa( btImportar, "btImportaPed", "10031" );
			assertEquals( "2 item(ns) importado(s) do pedido 10031.", Gui.responde( "OK" ) );
			Gui.espera();
			// One link row per imported item ties the copy to the order.
			assertEquals( 2, ( (Number) Gui.valor( "SELECT COUNT(*) FROM VDVENDAPED WHERE CODPED=10031 AND CODVENDA=?", nova ) ).intValue() );
			assertEquals( "29.00", Gui.valor( "SELECT CAST(SUM(VLRLIQITVENDA) AS VARCHAR(20)) FROM VDITVENDA WHERE TIPOVENDA='V' AND CODVENDA=?", nova ) );
		}
		finally {
			// The copy is removed even when an assertion fails: links, then items, then the sale.
			Gui.sql( "DELETE FROM VDVENDAPED WHERE CODVENDA=?", nova );
			Gui.sql( "DELETE FROM VDITVENDA WHERE TIPOVENDA='V' AND CODVENDA=?", nova );
			Gui.sql( "DELETE FROM VDVENDA WHERE TIPOVENDA='V' AND CODVENDA=?", nova );
		}
		Gui.executa( tela::dispose );
		Gui.executa( copia::dispose );
	}

	/**
	 * Importar from an orçamento (VDADICITVENDAORCSP): each item enters the sale at the quote's price with
	 * its discount, linked in VDVENDAORC, leaves the stock (product and warehouse balance) and goes into
	 * the sale's totals.
	 */
	@Test
	void importaOsItensDoOrcamentoComASaidaDeEstoque() throws Exception {

		// Cleanup runs child tables before parents: quote links, movements, sale items and sales,
		// then quote items, quote, balances and products.
		Gui.sql( "DELETE FROM VDVENDAORC WHERE CODEMP=1 AND CODORC=3001" );
		Gui.sql( "DELETE FROM EQMOVPROD WHERE CODEMP=1 AND CODPROD BETWEEN 3001 AND 3002" );
		Gui.sql( "DELETE FROM VDITVENDA WHERE CODEMP=1 AND CODPROD BETWEEN 3001 AND 3002" );
		Gui.sql( "DELETE FROM VDVENDA WHERE CODEMP=1 AND CODFILIAL=1 AND CODCLI=3001" );
		Gui.sql( "DELETE FROM VDITORCAMENTO WHERE CODEMP=1 AND CODORC=3001" );
		Gui.sql( "DELETE FROM VDORCAMENTO WHERE CODEMP=1 AND CODORC=3001" );
		Gui.sql( "DELETE FROM EQSALDOPROD WHERE CODEMP=1 AND CODPROD BETWEEN 3001 AND 3002" );
		Gui.sql( "DELETE FROM EQPRODUTO WHERE CODEMP=1 AND CODPROD BETWEEN 3001 AND 3002" );
		Gui.sql( "INSERT INTO VDVENDA (CODEMP, CODFILIAL, TIPOVENDA, CODVENDA, CODEMPCL, CODFILIALCL, CODCLI, STATUSVENDA) VALUES (1, 1, 'V', 3001, 1, 1, 3001, 'V1')" );
		Gui.sql( "INSERT INTO VDORCAMENTO (CODEMP, CODFILIAL, CODORC, DTORC, CODEMPCL, CODFILIALCL, CODCLI, STATUSORC) VALUES (1, 1, 3001, CURRENT_DATE, 1, 1, 3001, '*')" );
		// Each product starts with 10 in stock in warehouse 3001. For p=3001 the quote item is 2
		// units at 10 with discount 1 (net 19); for p=3002 it is 1 unit at 5 with no discount (net
		// 5).
		for ( int p = 3001; p <= 3002; p++ ) {
			Gui.sql( "INSERT INTO EQPRODUTO (CODEMP, CODFILIAL, CODPROD, DESCPROD, REFPROD, TIPOPROD, ATIVOPROD, CODEMPAX, CODFILIALAX, CODALMOX, SLDPROD, SLDLIQPROD) "
					+ "VALUES (1, 1, ?, ?, ?, 'P', 'S', 1, 1, 3001, 10, 10)", p, "Produto " + p, "R" + p );
			Gui.sql( "INSERT INTO EQSALDOPROD (CODEMP, CODFILIAL, CODEMPPD, CODFILIALPD, CODPROD, CODEMPAX, CODFILIALAX, CODALMOX, SLDPROD, SLDLIQPROD) "
					+ "VALUES (1, 1, 1, 1, ?, 1, 1, 3001, 10, 10)", p );
			Gui.sql( "INSERT INTO VDITORCAMENTO (CODEMP, CODFILIAL, CODORC, CODITORC, CODEMPPD, CODFILIALPD, CODPROD, QTDITORC, PRECOITORC, VLRDESCITORC) "
					+ "VALUES (1, 1, 3001, ?, 1, 1, ?, ?, ?, ?)", p - 3000, p, 3003 - p, p == 3001 ? 10 : 5, 3002 - p );
		}
		ECopiaVenda copia = Gui.abre( ECopiaVenda.class, "Vendas", "Vendas", "Cópia de venda" );
		Gui.digita( copia, "txtCodVenda", "3001" );
		Gui.clica( Gui.campo( copia, "btCopiar" ) );
		Gui.responde( "Sim" );
		Gui.responde( "Sim" );
		Gui.espera();
		// As in the other test, the copy is the client's highest sale code.
		Object nova = Gui.valor( "SELECT MAX(CODVENDA) FROM VDVENDA WHERE CODEMP=1 AND CODFILIAL=1 AND CODCLI=3001" );
		EVendaNFeNFCe tela = (EVendaNFeNFCe) Aplicativo.telaPrincipal.getTela( EVendaNFeNFCe.class.getName() );
		JButton btImportar = Gui.campo( tela, "btImportar" );

		// Quote 3999 has no items, so nothing is imported.
		importa( btImportar, "btImportaOrc", "3999" );
		assertEquals( "Nenhum item encontrado do orçamento 3999!", Gui.responde( "OK" ) );
		importa( btImportar, "btImportaOrc", "3001" );
		assertEquals( "2 item(ns) importado(s) do orçamento 3001.", Gui.responde( "OK" ) );
		Gui.espera();
		// Each quote item is traced through VDVENDAORC to its sale item: quantity, price, discount
		// and net, 20-1=19 and 5.
		assertEquals( "1 3001 2.00000 10.00000 1.00 19.00|2 3002 1.00000 5.00000 0.00 5.00", Gui.valor( "SELECT LIST(L, '|') FROM (SELECT O.CODITORC||' '"
				+ "||I.CODPROD||' '||I.QTDITVENDA||' '||I.PRECOITVENDA||' '||I.VLRDESCITVENDA||' '||I.VLRLIQITVENDA L FROM VDVENDAORC O JOIN VDITVENDA I "
				+ "ON I.CODEMP=O.CODEMP AND I.CODFILIAL=O.CODFILIAL AND I.TIPOVENDA=O.TIPOVENDA AND I.CODVENDA=O.CODVENDA AND I.CODITVENDA=O.CODITVENDA "
				+ "WHERE O.CODEMP=1 AND O.CODORC=3001 AND O.TIPOVENDA='V' AND O.CODVENDA=? ORDER BY O.CODITORC)", nova ) );
		// Sale totals: products 20+5=25, discount 1, net 24.
		assertEquals( "25.00 1.00 24.00", Gui.valor( "SELECT VLRPRODVENDA||' '||VLRDESCITVENDA||' '||VLRLIQVENDA FROM VDVENDA WHERE CODEMP=1 AND "
				+ "TIPOVENDA='V' AND CODVENDA=?", nova ) );
		// Each item leaves one exit movement (S), and both the product balance and the warehouse
		// balance fall from 10 by the quantity: 10-2=8 and 10-1=9.
		assertEquals( "3001 S 2.00000 8.00000 8.00000|3002 S 1.00000 9.00000 9.00000", Gui.valor( "SELECT LIST(L, '|') FROM (SELECT M.CODPROD||' '"
				+ "||M.TIPOMOVPROD||' '||M.QTDMOVPROD||' '||P.SLDPROD||' '||S.SLDPROD L FROM EQMOVPROD M JOIN EQPRODUTO P ON P.CODEMP=M.CODEMPPD "
				+ "AND P.CODFILIAL=M.CODFILIALPD AND P.CODPROD=M.CODPROD JOIN EQSALDOPROD S ON S.CODEMPPD=M.CODEMPPD AND S.CODFILIALPD=M.CODFILIALPD "
				+ "AND S.CODPROD=M.CODPROD AND S.CODALMOX=M.CODALMOX WHERE M.CODEMP=1 AND M.CODPROD BETWEEN 3001 AND 3002 AND M.TIPOVENDA='V' "
				+ "AND M.CODVENDA=? ORDER BY M.CODPROD)", nova ) );
		Gui.executa( tela::dispose );
		Gui.executa( copia::dispose );
		// The copy and what the import numbered take the highest code plus one, in other tests' ranges: they go at once.
		Gui.sql( "DELETE FROM VDVENDAORC WHERE CODEMP=1 AND CODORC=3001" );
		Gui.sql( "DELETE FROM EQMOVPROD WHERE CODEMP=1 AND CODPROD BETWEEN 3001 AND 3002" );
		Gui.sql( "DELETE FROM VDITVENDA WHERE CODEMP=1 AND CODPROD BETWEEN 3001 AND 3002" );
		// Sale 3001 stays; only the copy of that client is deleted here.
		Gui.sql( "DELETE FROM VDVENDA WHERE CODEMP=1 AND CODFILIAL=1 AND CODCLI=3001 AND CODVENDA<>3001" );
	}

	/** Importar: chooses that document button in DLSelDocImp and types the code in the question that follows. */
	private static void importa( JButton btImportar, String bt, String cod ) throws Exception {

		Gui.clica( btImportar );
		// The Importar click opens the document-selection dialog, taken here by class.
		DLSelDocImp dl = Gui.janela( DLSelDocImp.class );
		Gui.clica( Gui.campo( dl, bt ) );
		// The code prompt appears only after the document button, so this polls every 50 ms for up
		// to 15 s for a showing dialog with a text field; txt stays null if none shows.
		JTextField txt = null;
		for ( long fim = System.currentTimeMillis() + 15000; txt == null && System.currentTimeMillis() < fim; Thread.sleep( 50 ) ) {
			for ( Window w : Window.getWindows() ) {
				if ( w instanceof JDialog && w.isShowing() ) {
					txt = texto( w );
				}
			}
		}
		// Copied to an effectively final variable for the lambda, which sets the text on the event
		// thread.
		JTextField resposta = txt;
		SwingUtilities.invokeAndWait( () -> resposta.setText( cod ) );
		// OK confirms the typed code; the import's own message follows and is answered by the
		// caller.
		Gui.responde( "OK" );
	}

	/**
	 * Depth-first search for the first JTextField in a container tree, or null when there is none;
	 * a subtree holding one is searched twice, once to test and once to return.
	 */
	private static JTextField texto( Container c ) {

		for ( Component f : c.getComponents() ) {
			if ( f instanceof JTextField ) {
				return (JTextField) f;
			}
			if ( f instanceof Container && texto( (Container) f ) != null ) {
				return texto( (Container) f );
			}
		}
		return null;
	}
}
