/*
 * Seeds two products in the same group and four movements around March, checks that the report
 * asks for the period, then runs it for March 2026 and group 4001. Each product's line must show
 * March entries, exits and balance, including a product with no movements.
 */
package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import erp.Gui;

import org.junit.jupiter.api.Test;

/** Estoque > Listagens > Produtos/Movimentos: each product of the group with its entries and exits in the period and its balance. */
class ERMovProdTest {

	@Test
	void somaEntradasESaidasDoPeriodoEPedeOPeriodo() throws Exception {

		DadosEstoque.base();
		DadosEstoque.produto( 4001, "P", 9, 1 );
		DadosEstoque.produto( 4002, "P", 0, 1 );
		// This 28 February entry of 100 falls before the period.
		DadosEstoque.movimento( 4001, 4001, 4001, "2026-02-28", "E", 100, 1 );
		DadosEstoque.movimento( 4002, 4001, 4001, "2026-03-02", "E", 10, 1 );
		DadosEstoque.movimento( 4003, 4001, 4002, "2026-03-05", "E", 2, 1 );
		DadosEstoque.movimento( 4004, 4001, 4001, "2026-03-09", "S", 3, 1 );
		ERMovProd tela = Gui.abre( ERMovProd.class, "Estoque", "Listagens", "Produtos/Movimentos" );

		Gui.digita( tela, "txtDataIni", "" );
		Gui.clica( tela.btPrevimp );
		// An empty start date stops the report with this message.
		assertEquals( "Informe o período!", Gui.responde( "OK" ) );

		Gui.digita( tela, "txtDataIni", "01/03/2026" );
		Gui.digita( tela, "txtDataFim", "31/03/2026" );
		Gui.digita( tela, "txtCodGrup", "4001" );
		Gui.clica( tela.btPrevimp );
		String texto = Gui.previa();
		// Entries are 10 + 2 = 12 across warehouses 4001 and 4002 and the exit 3; the balance
		// reads 9,00.
		assertTrue( texto.matches( "(?s).*\\| 4001 +EST2 PRODUTO 4001 +4001 +12,00 +3,00 +9,00 +\\|.*" ), texto );
		// Product 4002 has no movements and is still listed with zeros.
		assertTrue( texto.matches( "(?s).*\\| 4002 +EST2 PRODUTO 4002 +4001 +0,00 +0,00 +0,00 +\\|.*" ), texto );
		Gui.executa( tela::dispose );
	}
}
