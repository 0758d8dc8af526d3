/*
 * Builds four products with movements and recorded balances, runs the stock check report and
 * checks the text preview. Only products whose recorded balance differs from what their movements
 * add up to must be listed, each with recorded balance, movement balance and difference.
 */
package erp.base;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import erp.Gui;

import org.junit.jupiter.api.Test;

/**
 * Estoque > Listagens > Conferência: the products and warehouses whose recorded balance differs from
 * their movements; the balances that production movements keep agree.
 */
class ERConfEstoqTest {

	@Test
	void listaSoOsSaldosQueNaoBatemComAsMovimentacoes() throws Exception {

		DadosEstoque.base();
		for ( int p = 4001; p <= 4004; p++ ) {
			DadosEstoque.produto( p, "M", 0, 1 );
		}
		DadosEstoque.movimento( 4001, 4001, 4001, "2026-03-01", "E", 10, 1 );
		DadosEstoque.movimento( 4002, 4001, 4001, "2026-03-02", "S", 3, 1 );
		// The recorded 9 disagrees with the 10 in and 3 out of product 4001.
		DadosEstoque.saldo( 4001, 4001, 9 );
		DadosEstoque.movimento( 4003, 4002, 4001, "2026-03-01", "E", 5, 1 );
		DadosEstoque.saldo( 4002, 4001, 5 );
		DadosEstoque.movimento( 4004, 4003, 4002, "2026-03-01", "E", 4, 1 );
		// Product 4004 gets only a production entry of 6, whose balance is expected to agree.
		DadosEstoque.producao( 4005, 4004, "E", 6 );
		ERConfEstoq tela = Gui.abre( ERConfEstoq.class, "Estoque", "Listagens", "Conferência" );

		Gui.clica( tela.btPrevimp );
		String texto = Gui.previa();
		// Product 4001: 10 in − 3 out = 7 against the recorded 9, a difference of 2,00.
		assertTrue( texto.matches( "(?s).*\\| 4001 +EST2 PRODUTO 4001 +4001 +9,00 +7,00 +2,00 +\\|.*" ), texto );
		// Product 4003 has 4 in warehouse 4002 and no recorded balance, so 0,00 − 4,00 = −4,00.
		assertTrue( texto.matches( "(?s).*\\| 4003 +EST2 PRODUTO 4003 +4002 +0,00 +4,00 +-4,00 +\\|.*" ), texto );
		// Product 4002's recorded 5 matches its single entry of 5, and 4004 has only its
		// production entry, so neither is listed.
		assertFalse( texto.contains( "EST2 PRODUTO 4002" ) || texto.contains( "EST2 PRODUTO 4004" ), texto );
		Gui.executa( tela::dispose );
	}
}
