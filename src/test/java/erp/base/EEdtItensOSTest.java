/*
 * Runs the service order items screen through the GUI helpers against seeded orders. The first
 * test loads order 11001 by typing its code, edits and saves both items, and recalculates the
 * order's totals. It then deletes one item into VDITORDSERVICOEXC and restores it. The second test
 * checks that a closed order still loads but cannot be saved.
 */
package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import erp.Gui;

import javax.swing.JButton;

import org.freedom.componentes.Tabela;
import org.junit.jupiter.api.Test;

/** Serviços › Itens da OS: edits items, recalculates the totals, deletes and restores an item. */
class EEdtItensOSTest {

	@Test
	void editaOsItensRecalculaEResgataOExcluido() throws Exception {

		OSTeste.base();
		OSTeste.os( 11001, "*", "A", 0 );
		OSTeste.item( 11001, 1, 11001, 2, 50 );
		OSTeste.item( 11001, 2, 11002, 1, 30 );
		EEdtItensOS tela = Gui.abre( EEdtItensOS.class, "Serviços", "Itens da OS" );
		Tabela tab = Gui.campo( tela, "tabManut" );

		Gui.digita( tela, "txtCodOS", "11001" );
		assertEquals( 2, tab.getNumLinhas() );
		// The user types quantity 3 and 10% off on the product, then marks every row and saves.
		Gui.executa( () -> {
			// Columns are addressed by the enum's ordinal and filled with text, as a user's typing
			// would fill them.
			tab.setValueAt( "3", 0, EEdtItensOS.EOrdServicoItemCol.QTDE.ordinal() );
			tab.setValueAt( "10", 0, EEdtItensOS.EOrdServicoItemCol.PERCDESC.ordinal() );
		} );
		Gui.clica( Gui.campo( tela, "btSelTodos" ) );
		Gui.clica( Gui.campo( tela, "btSalvar" ) );
		assertEquals( "2 item(ns) selecionado(s) salvo(s) com sucesso!", Gui.responde( "OK" ) );
		// Item 1 had product 11001, quantity 2 and 50. With quantity 3 it is 3 × 50 = 150; 10% off
		// is 15, leaving a net of 135.
		assertEquals( "150.00 15.00 135.00", Gui.valor( "SELECT VLRPRODITOS || ' ' || VLRDESCITOS || ' ' || VLRLIQITOS FROM VDITORDSERVICO WHERE CODOS=11001 AND CODITOS=1" ) );

		Gui.clica( Gui.campo( tela, "btRecalcular" ) );
		Gui.responde( "Sim" );
		assertEquals( "Totais da Ordem de Serviço recalculados com sucesso!", Gui.responde( "OK" ) );
		// The order adds products of 150 and the 30 of item 2, then subtracts the 15 discount: 150
		// + 30 − 15 = 165.
		assertEquals( "150.00 30.00 15.00 165.00", Gui.valor( "SELECT VLRPRODOS || ' ' || VLRTOTMAOOBROS || ' ' || VLRDESCOS || ' ' || VLRLIQOS FROM VDORDSERVICO WHERE CODOS=11001" ) );

		Gui.executa( () -> tab.setLinhaSel( 1 ) );
		Gui.clica( Gui.campo( tela, "btExcluir" ) );
		Gui.responde( "Sim" );
		Gui.espera();
		assertEquals( 1, tab.getNumLinhas() );
		// The deleted item is kept in VDITORDSERVICOEXC with its product, and that row is what
		// Resgatar brings back before the table is emptied for the order.
		assertEquals( 11002, Gui.valor( "SELECT CODPROD FROM VDITORDSERVICOEXC WHERE CODOS=11001 AND CODITOS=2" ) );
		Gui.clica( Gui.campo( tela, "btResgatar" ) );
		Gui.responde( "Sim" );
		assertEquals( "1 item(ns) restaurado(s) com sucesso!", Gui.responde( "OK" ) );
		assertEquals( 2, tab.getNumLinhas() );
		assertEquals( 0, ( (Number) Gui.valor( "SELECT COUNT(*) FROM VDITORDSERVICOEXC WHERE CODOS=11001" ) ).intValue() );
		Gui.executa( tela::dispose );
	}

	@Test
	void aOSFechadaBloqueiaOsItens() throws Exception {

		OSTeste.base();
		OSTeste.os( 11002, "OF", "A", 100 );
		OSTeste.item( 11002, 1, 11001, 2, 50 );
		EEdtItensOS tela = Gui.abre( EEdtItensOS.class, "Serviços", "Itens da OS" );

		Gui.clica( Gui.campo( tela, "btCarregar" ) );
		assertEquals( "Informe o Código da OS.", Gui.responde( "OK" ) );
		// Typing the code of a closed order raises this message, which is answered with OK. The
		// item still loads and Save stays disabled.
		assertEquals( "Ordem de Serviço já foi fechada!!!", Gui.digita( tela, "txtCodOS", "11002", "OK" ) );
		Gui.espera();
		assertEquals( 1, Gui.< Tabela >campo( tela, "tabManut" ).getNumLinhas() );
		assertFalse( Gui.< JButton >campo( tela, "btSalvar" ).isEnabled() );
		Gui.executa( tela::dispose );
	}
}
