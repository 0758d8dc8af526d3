/*
 * Walks through the clients × sales × service orders grid. Two clients are seeded and loaded by
 * name. One row is edited and saved, the other is deleted, and a new order is opened through
 * btNovoManut and DLSelDocNovo. The cell edits, the row selection and a one-click mouse event all
 * run in a single block on the event thread before btSalvar is pressed.
 */
package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import erp.Gui;
import erp.telas.Aplicativo;

import java.awt.event.MouseEvent;

import javax.swing.JButton;

import org.freedom.componentes.Tabela;
import org.junit.jupiter.api.Test;

/** Vendas › Clientes › Clientes x vendas x OS: clients found by name, edited in the grid, deleted, and a new order opened from it. */
class ECliVenOSTest {

	@Test
	void editaExcluiClientesEAbreUmNovoPedido() throws Exception {

		Gui.sql( "DELETE FROM VDCLIENTE WHERE CODCLI BETWEEN 10161 AND 10162" );
		for ( int c = 10161; c <= 10162; c++ ) {
			Gui.sql( "INSERT INTO VDCLIENTE (CODEMP, CODFILIAL, CODCLI, RAZCLI, ATIVOCLI, PESSOACLI, ENDCLI, NUMCLI) VALUES (1, 1, ?, ?, 'S', 'J', 'Rua Velha', 10)",
					c, "ZZ ECliVenOS " + c );
		}
		ECliVenOS tela = Gui.abre( ECliVenOS.class, "Vendas", "Clientes", "Clientes x vendas x OS" );
		Tabela tab = Gui.campo( tela, "tabManut" );
		Gui.digita( tela, "txtRazCli", "ZZ ECliVenOS" );
		// The click goes through Gui.executa, so the grid is filled before its row count is read.
		Gui.executa( ( (JButton) Gui.campo( tela, "btCarregaGridManut" ) )::doClick );
		assertEquals( 2, tab.getNumLinhas() );

		// No row is selected yet, so deleting is refused with a message.
		Gui.clica( Gui.campo( tela, "btExcluirManut" ) );
		assertEquals( "Nenhum item foi selecionado.", Gui.responde( "OK" ) );

		Gui.executa( () -> {
			// Columns 12 and 13 hold street and number, as the ENDCLI and NUMCLI assertion below
			// confirms.
			Gui.edita( tab, 0, 12, "Rua Nova" );
			Gui.edita( tab, 0, 13, "55" );
			tab.changeSelection( 0, 12, false, false );
			tab.dispatchEvent( new MouseEvent( tab, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 1, 1, 1, false ) );
		} );
		Gui.clica( Gui.campo( tela, "btSalvar" ) );
		Gui.espera();
		// NOMECLI, CODTIPOCLI and CODCLASCLI are coalesced to empty strings, so "Rua Nova 55|||"
		// means only the address and number changed.
		assertEquals( "Rua Nova 55|||", Gui.valor( "SELECT ENDCLI || ' ' || NUMCLI || '|' || COALESCE(NOMECLI, '') || '|' || COALESCE(CODTIPOCLI, '') || '|' "
				+ "|| COALESCE(CODCLASCLI, '') FROM VDCLIENTE WHERE CODCLI=10161" ) );
		// Client 10162 was not edited and keeps its seeded address.
		assertEquals( "Rua Velha 10", Gui.valor( "SELECT ENDCLI || ' ' || NUMCLI FROM VDCLIENTE WHERE CODCLI=10162" ) );

		Gui.executa( () -> tab.setLinhaSel( 1 ) );
		Gui.clica( Gui.campo( tela, "btExcluirManut" ) );
		// Gui.responde returns the confirmation text and answers Sim to it.
		assertEquals( "Deseja realmente excluir este registro?", Gui.responde( "Sim" ) );
		Gui.espera();
		assertEquals( 1, tab.getNumLinhas() );
		assertEquals( null, Gui.valor( "SELECT CODCLI FROM VDCLIENTE WHERE CODCLI=10162" ) );

		Gui.clica( Gui.campo( tela, "btNovoManut" ) );
		Gui.clica( Gui.campo( Gui.janela( DLSelDocNovo.class ), "btImportaPed" ) );
		Gui.espera();
		// The order screen opens inside the main window, so it is looked up there by class name.
		EPedidoSimpl pedido = (EPedidoSimpl) Aplicativo.telaPrincipal.getTela( EPedidoSimpl.class.getName() );
		assertTrue( pedido != null && pedido.isVisible() );
		Gui.executa( pedido::dispose );
		Gui.executa( tela::dispose );
	}
}
