/*
 * Tests order deletion through the GUI helpers. Four orders of client 10101 are inserted, each
 * with one item and one link to sale 10101. Deleting with no order typed is refused, as is
 * deleting the invoiced, cancelled and blocked orders, each with its own message. The open order
 * is deleted after confirmation, together with its item and link.
 */
package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;

import erp.Gui;

import javax.swing.JButton;

import org.junit.jupiter.api.Test;

/** Vendas › Pedidos › Exclusão de pedidos: deletes an open order with its items and sale links, refuses the invoiced, cancelled and blocked ones. */
class EExcPedidoTest {

	@Test
	void excluiOPedidoAbertoERecusaOsOutros() throws Exception {

		// Links and items are removed before their orders.
		Gui.sql( "DELETE FROM VDVENDAPED WHERE CODPED BETWEEN 10101 AND 10104" );
		Gui.sql( "DELETE FROM VDITPEDIDO WHERE CODPED BETWEEN 10101 AND 10104" );
		Gui.sql( "DELETE FROM VDPEDIDO WHERE CODPED BETWEEN 10101 AND 10104" );
		// Status and block flag by order: 10101 open, 10102 invoiced, 10103 cancelled, 10104
		// blocked.
		String[][] status = { { "A", "N" }, { "F", "N" }, { "C", "N" }, { "*", "S" } };
		for ( int p = 10101; p <= 10104; p++ ) {
			Gui.sql( "INSERT INTO VDPEDIDO (CODEMP, CODFILIAL, CODPED, CODCLI, STATUSPED, BLOQPED) VALUES (1, 1, ?, 10101, ?, ?)", p, status[ p - 10101 ][ 0 ],
					status[ p - 10101 ][ 1 ] );
			Gui.sql( "INSERT INTO VDITPEDIDO (CODEMP, CODFILIAL, CODPED, CODITPED, CODPROD, QTDITPED) VALUES (1, 1, ?, 1, 10101, 1)", p );
			// Each link uses item p − 10100 of sale 10101, so the four links differ.
			Gui.sql( "INSERT INTO VDVENDAPED (CODEMP, CODFILIAL, TIPOVENDA, CODVENDA, CODITVENDA, CODEMPPE, CODFILIALPE, CODPED, CODITPED) "
					+ "VALUES (1, 1, 'V', 10101, ?, 1, 1, ?, 1)", p - 10100, p );
		}
		EExcPedido tela = Gui.abre( EExcPedido.class, "Vendas", "Pedidos", "Exclusão de pedidos" );
		JButton btExcluir = Gui.campo( tela, "btExcluir" );

		Gui.clica( btExcluir );
		assertEquals( "Nenhum Pedido foi selecionado!", Gui.responde( "OK" ) );
		String[] recusas = { "Este Pedido já foi faturado (Nota Fiscal Emitida)!\nNão é possível excluir um pedido faturado.", "Este Pedido já está cancelado!",
				"Este Pedido encontra-se bloqueado!" };
		for ( int p = 10102; p <= 10104; p++ ) {
			Gui.digita( tela, "txtCodPed", String.valueOf( p ) );
			Gui.clica( btExcluir );
			// The refusal messages follow order codes 10102 to 10104, at index p − 10102.
			assertEquals( recusas[ p - 10102 ], Gui.responde( "OK" ) );
		}

		Gui.digita( tela, "txtCodPed", "10101" );
		Gui.clica( btExcluir );
		assertEquals( "Deseja realmente EXCLUIR DEFINITIVAMENTE o Pedido 10101?", Gui.responde( "Sim" ) );
		assertEquals( "Pedido 10101 excluído com sucesso!", Gui.responde( "OK" ) );
		assertEquals( "10102 10103 10104", Gui.valor( "SELECT LIST(CODPED, ' ') FROM (SELECT CODPED FROM VDPEDIDO WHERE CODPED BETWEEN 10101 AND 10104 ORDER BY CODPED)" ) );
		// Only the item and link of 10101 are gone; the refused orders keep theirs.
		assertEquals( 3, ( (Number) Gui.valor( "SELECT COUNT(*) FROM VDITPEDIDO WHERE CODPED BETWEEN 10101 AND 10104" ) ).intValue() );
		assertEquals( 3, ( (Number) Gui.valor( "SELECT COUNT(*) FROM VDVENDAPED WHERE CODPED BETWEEN 10101 AND 10104" ) ).intValue() );
		Gui.executa( tela::dispose );
	}
}
