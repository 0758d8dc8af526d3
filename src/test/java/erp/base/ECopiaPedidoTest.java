/*
 * Checks the order-copy screen. It seeds a closed, blocked order with two items and rejects a copy
 * with no order chosen. It then copies the order through two confirmations and checks the new
 * order's header, items and the order screen it opens. The new order is deleted afterwards.
 */
package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import erp.Gui;
import erp.telas.Aplicativo;

import java.sql.Date;
import java.time.LocalDate;

import javax.swing.JButton;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

/** Vendas › Pedidos › Cópia de pedido: copies a closed order with its items into a new open one and loads it in the order screen. */
class ECopiaPedidoTest {

	@Test
	void copiaOPedidoComOsItensComoNovoEAberto() throws Exception {

		Gui.sql( "DELETE FROM VDITPEDIDO WHERE CODPED=10091" );
		Gui.sql( "DELETE FROM VDPEDIDO WHERE CODPED=10091" );
		// The source is closed (F), with STATUSFIN "P", blocked, and has a closing date.
		Gui.sql( "INSERT INTO VDPEDIDO (CODEMP, CODFILIAL, CODPED, CODEMPCL, CODFILIALCL, CODCLI, DTEMITPED, STATUSPED, STATUSFIN, BLOQPED, DATAFECHAM, "
				+ "VLRPRODPED, VLRDESCITPED, VLRLIQPED) VALUES (1, 1, 10091, 1, 1, 10091, '2026-01-15', 'F', 'P', 'S', '2026-01-16', 30, 0, 30)" );
		for ( int it = 1; it <= 2; it++ ) {
			Gui.sql( "INSERT INTO VDITPEDIDO (CODEMP, CODFILIAL, CODPED, CODITPED, CODPROD, QTDITPED, PRECOITPED, VLRPRODITPED, VLRDESCITPED, VLRLIQITPED) "
					+ "VALUES (1, 1, 10091, ?, 10091, 1, 15, 15, 0, 15)", it );
		}
		ECopiaPedido tela = Gui.abre( ECopiaPedido.class, "Vendas", "Pedidos", "Cópia de pedido" );
		JButton btCopiar = Gui.campo( tela, "btCopiar" );
		Gui.clica( btCopiar );
		assertEquals( "Nenhum Pedido foi selecionado!", Gui.responde( "OK" ) );

		Gui.digita( tela, "txtCodPed", "10091" );
		Gui.clica( btCopiar );
		assertEquals( "Deseja realmente copiar este Pedido?", Gui.responde( "Sim" ) );
		assertTrue( Gui.responde( "Sim" ).startsWith( "Novo Pedido criado com sucesso! Cód: " ) );
		Gui.espera();
		int novo = Integer.parseInt( Gui.< JTextField >campo( tela, "txtCodPedDest" ).getText().trim() );
		try {
			// The copy is status "*", STATUSFIN "A", unblocked and dated today. COALESCE turns its
			// empty closing date into nothing, hence the "||" in the expected text.
			assertEquals( "10091|*|A|N||" + Date.valueOf( LocalDate.now() ), Gui.valor( "SELECT CODCLI || '|' || STATUSPED || '|' || STATUSFIN || '|' || BLOQPED || '|' || "
					+ "COALESCE(DATAFECHAM, '') || '|' || DTEMITPED FROM VDPEDIDO WHERE CODPED=?", novo ) );
			// Both items must be copied with their product.
			assertEquals( 2, ( (Number) Gui.valor( "SELECT COUNT(*) FROM VDITPEDIDO WHERE CODPED=? AND CODPROD=10091", novo ) ).intValue() );
			EPedidoSimpl pedido = (EPedidoSimpl) Aplicativo.telaPrincipal.getTela( EPedidoSimpl.class.getName() );
			assertEquals( String.valueOf( novo ), Gui.< JTextField >campo( pedido, "txtCodPed" ).getText().trim() );
			Gui.executa( pedido::dispose );
		}
		finally {
			// This runs even when an assertion fails, so copies do not pile up between runs.
			Gui.sql( "DELETE FROM VDITPEDIDO WHERE CODPED=?", novo );
			Gui.sql( "DELETE FROM VDPEDIDO WHERE CODPED=?", novo );
		}
		Gui.executa( tela::dispose );
	}
}
