/*
 * Drives the order-reopening screen against three seeded orders, checking each refusal before the
 * one reopening it allows. The orders are rebuilt on every run, and the screen is opened through
 * its menu path. The reopen button is clicked once with no code and then once per order, and only
 * the confirmed reopening may change the table.
 */
package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;

import erp.Gui;

import javax.swing.JButton;

import org.junit.jupiter.api.Test;

/** Vendas › Pedidos › Reabrir pedido: reopens a closed order, refuses one closed financially or already open. */
class EAbrePedidoTest {

	@Test
	void reabreOPedidoFechadoSemFinanceiro() throws Exception {

		// Deleting first lets the inserts below run again without key clashes when the test is
		// repeated.
		Gui.sql( "DELETE FROM VDPEDIDO WHERE CODPED BETWEEN 10081 AND 10083" );
		String[][] status = { { "F", "A" }, { "F", "P" }, { "*", "A" } };
		for ( int p = 10081; p <= 10083; p++ ) {
			Gui.sql( "INSERT INTO VDPEDIDO (CODEMP, CODFILIAL, CODPED, CODCLI, STATUSPED, STATUSFIN, BLOQPED) VALUES (1, 1, ?, 10081, ?, ?, 'N')", p,
					status[ p - 10081 ][ 0 ], status[ p - 10081 ][ 1 ] );
		}
		EAbrePedido tela = Gui.abre( EAbrePedido.class, "Vendas", "Pedidos", "Reabrir pedido" );
		JButton btReabrir = Gui.campo( tela, "btReabrir" );

		// With no code typed, the screen refuses before looking anything up.
		Gui.clica( btReabrir );
		assertEquals( "Nenhum Pedido foi selecionado!", Gui.responde( "OK" ) );
		Gui.digita( tela, "txtCodPed", "10082" );
		Gui.clica( btReabrir );
		assertEquals( "Pedido já fechado financeiramente!\nÉ necessário abrir financeiramente primeiro!", Gui.responde( "OK" ) );
		Gui.digita( tela, "txtCodPed", "10083" );
		Gui.clica( btReabrir );
		assertEquals( "Pedido já está aberto!", Gui.responde( "OK" ) );

		Gui.digita( tela, "txtCodPed", "10081" );
		Gui.clica( btReabrir );
		assertEquals( "Confirma a reabertura do Pedido?", Gui.responde( "Sim" ) );
		Gui.espera();
		// Only 10081 moves to A, and the refused orders keep F and *, so the list in CODPED order
		// reads A F *.
		assertEquals( "A F *", Gui.valor( "SELECT LIST(STATUSPED, ' ') FROM (SELECT STATUSPED FROM VDPEDIDO WHERE CODPED BETWEEN 10081 AND 10083 ORDER BY CODPED)" ) );
		assertEquals( "A", Gui.< javax.swing.JTextField >campo( tela, "txtStatusPed" ).getText().trim() );
		Gui.executa( tela::dispose );
	}
}
