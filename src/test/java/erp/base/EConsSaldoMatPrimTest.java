/*
 * Checks the raw-material balance screen for one base date. Materials and their purchase and
 * requisition movements are seeded directly. Typing the date refreshes the grid, and each row must
 * show the previous balance, the day's entries and exits, the balance, the cost and the value. Two
 * dates are checked in sequence.
 */
package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import erp.Gui;

import org.freedom.componentes.Tabela;
import org.junit.jupiter.api.Test;

/**
 * Estoque > Saldos Matéria Prima/Embalagens: for the base date, each raw material's balance the day
 * before, the day's purchase entries and requisition exits, the balance and its value.
 */
class EConsSaldoMatPrimTest {

	@Test
	void mostraOSaldoDoDiaComEntradasDeCompraESaidasDeRMA() throws Exception {

		DadosEstoque.base();
		// Types "M" and "E" are listed, while 4003 of type "P" must not be.
		DadosEstoque.produto( 4001, "M", 0, 1 );
		DadosEstoque.produto( 4002, "E", 0, 3 );
		DadosEstoque.produto( 4003, "P", 0, 1 );
		// All four movements are for product 4001: entries on 01/03 and 10/03, exits on 10/03 and
		// 11/03.
		DadosEstoque.movimento( 4001, 4001, 4001, "2026-03-01", "E", 10, 2 );
		DadosEstoque.movimento( 4002, 4001, 4001, "2026-03-10", "E", 5, 2 );
		DadosEstoque.movimento( 4003, 4001, 4001, "2026-03-10", "S", 3, 2 );
		DadosEstoque.movimento( 4004, 4001, 4001, "2026-03-11", "S", 1, 2 );
		// Setting CODCOMPRA marks the entries as purchases and CODRMA marks the exits as
		// requisitions. This is what places them in the entry and exit columns.
		Gui.sql( "UPDATE EQMOVPROD SET CODCOMPRA=CODMOVPROD WHERE CODEMP=1 AND CODMOVPROD IN (4001, 4002)" );
		Gui.sql( "UPDATE EQMOVPROD SET CODRMA=CODMOVPROD WHERE CODEMP=1 AND CODMOVPROD IN (4003, 4004)" );
		EConsSaldoMatPrim tela = Gui.abre( EConsSaldoMatPrim.class, "Estoque", "Saldos Matéria Prima/Embalagens" );
		Tabela tab = Gui.campo( tela, "tbPreco" );

		// For 10/03 the previous balance is 10, from the 01/03 entry. The day adds 5 in and takes
		// 3 out, giving 12 × 2,00 = 24,00.
		Gui.digita( tela, "txtDataBase", "10/03/2026" );
		assertEquals( "4001 | R4001 | EST2 PRODUTO 4001 | 10,000 | 5,000 | 3,000 | 12,000 | 2,00 | 24,00", DadosEstoque.linha( tab, "4001" ) );
		// A material with no movement is still listed, with zero quantities and its cost.
		assertEquals( "4002 | R4002 | EST2 PRODUTO 4002 | 0,000 | 0,000 | 0,000 | 0,000 | 3,00 | 0,00", DadosEstoque.linha( tab, "4002" ) );
		assertNull( DadosEstoque.linha( tab, "4003" ) );

		Gui.digita( tela, "txtDataBase", "11/03/2026" );
		// For 11/03 the previous balance is 12, with nothing in and 1 out, giving 11 × 2,00 =
		// 22,00.
		assertEquals( "4001 | R4001 | EST2 PRODUTO 4001 | 12,000 | 0,000 | 1,000 | 11,000 | 2,00 | 22,00", DadosEstoque.linha( tab, "4001" ) );
		Gui.executa( tela::dispose );
	}
}
