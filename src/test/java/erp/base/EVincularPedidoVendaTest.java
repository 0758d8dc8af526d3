/*
 * Builds order 10041 and sales 10041 and 10042 with fixed item products, then drives the link
 * screen: missing order, client mismatch, a successful link and a repeated link. Linked pairs are
 * read from VDVENDAPED and the unmatched items from the report file the screen writes.
 */
package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import erp.Gui;
import erp.telas.Aplicativo;

import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.swing.JButton;
import javax.swing.JDialog;

import org.junit.jupiter.api.Test;

/** Links an order's items to a sale's items of the same product from Vendas › Pedidos › Vincular pedido a venda. */
class EVincularPedidoVendaTest {

	@Test
	void vinculaOsItensDeMesmoProdutoUmaSoVez() throws Exception {

		Gui.sql( "DELETE FROM VDVENDAPED WHERE CODPED=10041" );
		Gui.sql( "DELETE FROM VDITPEDIDO WHERE CODPED=10041" );
		Gui.sql( "DELETE FROM VDPEDIDO WHERE CODPED=10041" );
		Gui.sql( "DELETE FROM VDITVENDA WHERE CODVENDA BETWEEN 10041 AND 10042" );
		Gui.sql( "DELETE FROM VDVENDA WHERE CODVENDA BETWEEN 10041 AND 10042" );
		Gui.sql( "INSERT INTO VDPEDIDO (CODEMP, CODFILIAL, CODPED, CODCLI) VALUES (1, 1, 10041, 10041)" );
		Gui.sql( "INSERT INTO VDVENDA (CODEMP, CODFILIAL, TIPOVENDA, CODVENDA, CODCLI) VALUES (1, 1, 'V', 10041, 10041)" );
		Gui.sql( "INSERT INTO VDVENDA (CODEMP, CODFILIAL, TIPOVENDA, CODVENDA, CODCLI) VALUES (1, 1, 'V', 10042, 10042)" );
		// Order items hold products 10041, 10042, 10041 and sale items 10041, 10041, 10043.
		// Pairing by product gives order item 1 to sale item 1 and order item 3 to sale item 2;
		// order item 2 and sale item 3 stay unmatched.
		int[] prodPed = { 10041, 10042, 10041 };
		int[] prodVenda = { 10041, 10041, 10043 };
		for ( int it = 1; it <= 3; it++ ) {
			Gui.sql( "INSERT INTO VDITPEDIDO (CODEMP, CODFILIAL, CODPED, CODITPED, CODPROD, QTDITPED) VALUES (1, 1, 10041, ?, ?, 1)", it, prodPed[ it - 1 ] );
			Gui.sql( "INSERT INTO VDITVENDA (CODEMP, CODFILIAL, TIPOVENDA, CODVENDA, CODITVENDA, CODPROD, QTDITVENDA) VALUES (1, 1, 'V', 10041, ?, ?, 1)", it,
					prodVenda[ it - 1 ] );
		}
		EVincularPedidoVenda tela = Gui.abre( EVincularPedidoVenda.class, "Vendas", "Pedidos", "Vincular pedido a venda" );
		JButton btVincular = Gui.campo( tela, "btVincular" );

		// With no order typed the click is refused first.
		Gui.clica( btVincular );
		assertEquals( "Informe o Nº do Pedido!", Gui.responde( "OK" ) );
		Gui.digita( tela, "txtCodPed", "10041" );
		Gui.digita( tela, "txtCodVenda", "10042" );
		Gui.clica( btVincular );
		// Sale 10042 belongs to client 10042, so linking it to order 10041 is refused.
		assertTrue( Gui.responde( "OK" ).startsWith( "O Pedido 10041 é do cliente 10041, mas a Venda 10042 é do cliente 10042!" ) );

		Gui.digita( tela, "txtCodVenda", "10041" );
		Gui.clica( btVincular );
		assertEquals( "2 item(ns) vinculado(s) entre o Pedido 10041 e a Venda 10041!", Gui.responde( "OK" ) );
		assertEquals( "1-1 3-2 ", Gui.valor( "SELECT LIST(CODITPED || '-' || CODITVENDA || ' ', '') FROM (SELECT CODITPED, CODITVENDA FROM VDVENDAPED "
				+ "WHERE CODPED=10041 AND CODVENDA=10041 ORDER BY CODITPED)" ) );
		// The report lists the items left without a pair.
		String relatorio = new String( Files.readAllBytes( Paths.get( Aplicativo.pastaSistema, "VinculoPedidoVenda.txt" ) ) );
		assertTrue( relatorio.contains( "- Item 2 do Pedido (Prod.10042" ) && relatorio.contains( "- Item 3 da Venda (Prod.10043" ) );

		// A second link finds every pair already linked and adds nothing, so the count stays at 2.
		Gui.clica( btVincular );
		assertEquals( "Nenhum item em comum encontrado entre o Pedido 10041 e a Venda 10041.", Gui.responde( "OK" ) );
		assertEquals( 2, ( (Number) Gui.valor( "SELECT COUNT(*) FROM VDVENDAPED WHERE CODPED=10041" ) ).intValue() );
		// The report dialog and the screen are closed together on the event thread.
		Gui.executa( () -> {
			for ( Window w : Window.getWindows() ) {
				if ( w instanceof JDialog && "Relatório de Vínculo Pedido/Venda".equals( ( (JDialog) w ).getTitle() ) ) {
					w.dispose();
				}
			}
			tela.dispose();
		} );
	}
}
