/*
 * Checks the Kardex M1 grid for one product with five movements over two warehouses. The search is
 * first refused without a product and period. March is then listed and each row's running balance
 * is checked. Finally the search is narrowed to warehouse 4001.
 */
package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;

import erp.Gui;

import javax.swing.JButton;

import org.freedom.componentes.Tabela;
import org.junit.jupiter.api.Test;

/** Estoque > Kardex M1: a product's movements in the period, from the balance before it. */
class EKardexTest {

	@Test
	void mostraOsMovimentosComOSaldoEPedeOProduto() throws Exception {

		DadosEstoque.base();
		DadosEstoque.produto( 4001, "P", 0, 2 );
		DadosEstoque.movimento( 4001, 4001, 4001, "2026-03-01", "E", 10, 2 );
		DadosEstoque.movimento( 4002, 4001, 4001, "2026-03-05", "E", 5, 2 );
		// Warehouse 4002: it is listed while no warehouse is typed and left out once txtCodAlmox
		// is 4001.
		DadosEstoque.movimento( 4003, 4001, 4002, "2026-03-06", "E", 2, 2 );
		DadosEstoque.movimento( 4004, 4001, 4001, "2026-03-10", "S", 3, 2 );
		// Dated April, after the period, so it is neither a grid row nor part of the opening
		// balance of 10.
		DadosEstoque.movimento( 4005, 4001, 4001, "2026-04-01", "S", 1, 2 );
		EKardex tela = Gui.abre( EKardex.class, "Estoque", "Kardex M1" );
		JButton btBuscar = Gui.campo( tela, "btBuscar" );
		Tabela tab = Gui.campo( tela, "tab" );

		Gui.clica( btBuscar );
		assertEquals( "Informe o produto e o período!", Gui.responde( "OK" ) );

		Gui.digita( tela, "txtCodProd", "4001" );
		Gui.digita( tela, "txtDataIni", "02/03/2026" );
		Gui.digita( tela, "txtDataFim", "31/03/2026" );
		Gui.executa( btBuscar::doClick );
		// Four rows: the opening balance from the 01/03 entry, then the movements of 05/03, 06/03
		// and 10/03.
		assertEquals( 4, tab.getNumLinhas() );
		assertEquals( "02/03/2026 |  |  | SALDO ANTERIOR |  |  | 10,00 | ", DadosEstoque.linha( tab, 0 ) );
		assertEquals( "05/03/2026 | 4002 | 4001 | 4001 - TRANSF EST2 | 5,00 |  | 15,00 | 2,00", DadosEstoque.linha( tab, 1 ) );
		// With both warehouses the running balance reaches 10 + 5 + 2 - 3 = 14.
		assertEquals( "10/03/2026 | 4004 | 4001 | 4001 - TRANSF EST2 |  | 3,00 | 14,00 | 2,00", DadosEstoque.linha( tab, 3 ) );

		Gui.digita( tela, "txtCodAlmox", "4001" );
		Gui.executa( btBuscar::doClick );
		assertEquals( 3, tab.getNumLinhas() );
		// Without the 4002 movement, the balance column (index 6 of the ' | '-joined row) of the
		// third row is 10 + 5 - 3 = 12.
		assertEquals( "12,00", DadosEstoque.linha( tab, 2 ).split( " \\| " )[ 6 ] );
		Gui.executa( tela::dispose );
	}
}
