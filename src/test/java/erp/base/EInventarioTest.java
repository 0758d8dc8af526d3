/*
 * Types two inventory items for 12/04/2044 through the navigator and checks one row's stored
 * columns. It then prints the date's inventory and expects each line's value and the grand total.
 * Last, a third item without a product must be refused, leaving two rows for the date.
 */
package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import erp.Gui;

import org.freedom.componentes.Navegador;
import org.junit.jupiter.api.Test;

/** Estoque > Inventários > Inventários gerados > Manutenção/emissão: inventory items typed in and the date's inventory printed. */
class EInventarioTest {

	@Test
	void lancaDoisItensEmiteOInventarioEPedeOProduto() throws Exception {

		DadosEstoque.base();
		DadosEstoque.produto( 4001, "P", 0, 2 );
		DadosEstoque.produto( 4002, "M", 0, 3 );
		EInventario tela = Gui.abre( EInventario.class, "Estoque", "Inventários", "Inventários gerados", "Manutenção/emissão de Inventários" );

		// Product 4001 gets 10 units at 2,50 (comma decimal, as typed on screen); product 4002
		// gets 4 units at 3.
		for ( int cod = 4001; cod <= 4002; cod++ ) {
			Gui.executa( Gui.nav( tela, Navegador.BT_NOVO )::doClick );
			Gui.digita( tela, "txtCodInvProd", String.valueOf( cod ) );
			Gui.digita( tela, "txtDataInvP", "12/04/2044" );
			Gui.digita( tela, "txtCodProd", String.valueOf( cod ) );
			Gui.digita( tela, "txtCodAlmox", "4001" );
			Gui.digita( tela, "txtQtdInvP", cod == 4001 ? "10" : "4" );
			Gui.digita( tela, "txtPrecoInvP", cod == 4001 ? "2,50" : "3" );
			Gui.executa( Gui.nav( tela, Navegador.BT_SALVAR )::doClick );
		}
		// SLDDIGINVP equals the typed quantity of 4, so the typed balance is stored alongside it.
		assertEquals( "4002 4001 4.00000 4.00000 3.00000", Gui.valor( "SELECT CODPROD||' '||CODALMOX||' '||QTDINVP||' '||SLDDIGINVP||' '||PRECOINVP "
				+ "FROM EQINVPROD WHERE CODEMP=1 AND CODFILIAL=1 AND CODINVPROD=4002 AND DATAINVP='2044-04-12' AND CODEMPPD=1 AND CODFILIALAX=1" ) );

		Gui.clica( tela.btPrevimp );
		String texto = Gui.previa();
		assertTrue( texto.contains( "INVENTÁRIO EM 12/04/2044" ), texto );
		// The line's value is 10 × 2,50 = 25,00.
		assertTrue( texto.matches( "(?s).*4001 +EST2 PRODUTO 4001 +4001 +4001 +10,00 +2,50 +25,00.*" ), texto );
		// The total adds both items: 25,00 + 4 × 3 = 37,00.
		assertTrue( texto.matches( "(?s).*Total do inventário +37,00.*" ), texto );

		Gui.executa( Gui.nav( tela, Navegador.BT_NOVO )::doClick );
		Gui.digita( tela, "txtCodInvProd", "4003" );
		Gui.digita( tela, "txtDataInvP", "12/04/2044" );
		Gui.digita( tela, "txtQtdInvP", "1" );
		// No product code is typed, so saving stops at the required field and the date keeps its
		// two rows.
		Gui.clica( Gui.nav( tela, Navegador.BT_SALVAR ) );
		assertEquals( "O campo \"Cód.prod.\" é requerido!", Gui.responde( "OK" ) );
		assertEquals( 2L, Gui.valor( "SELECT COUNT(*) FROM EQINVPROD WHERE CODEMP=1 AND DATAINVP='2044-04-12'" ) );
		Gui.executa( tela::dispose );
	}
}
