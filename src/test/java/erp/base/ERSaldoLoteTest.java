/*
 * Seeds one product with three lot rows and checks the lot balance listing. An unknown product
 * code is rejected as it is typed, and the report lists the product's lots per warehouse.
 */
package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import erp.Gui;

import org.junit.jupiter.api.Test;

/** Estoque > Listagens > Saldos de lote: the product's lots with balance, per warehouse. */
class ERSaldoLoteTest {

	@Test
	void listaOsSaldosDosLotesDoProdutoEAvisaProdutoDesconhecido() throws Exception {

		DadosEstoque.base();
		DadosEstoque.produto( 4001, "M", 0, 1 );
		DadosEstoque.lote( 4001, 4001, "2044-05-10", 4001, 5 );
		// Lot 4001 is seeded twice, with balance 5 in warehouse 4001 and balance 2 in warehouse
		// 4002, which gives two report rows; lot 4002 has balance 0.
		DadosEstoque.lote( 4001, 4001, null, 4002, 2 );
		DadosEstoque.lote( 4002, 4001, "2044-06-20", 4001, 0 );
		ERSaldoLote tela = Gui.abre( ERSaldoLote.class, "Estoque", "Listagens", "Saldos de lote" );

		// Gui.digita with a reply button returns the message shown when the field is left, here
		// for code 4999, which was never seeded.
		assertEquals( "Código não encontrado em EQPRODUTO!", Gui.digita( tela, "txtCodProd", "4999", "OK" ) );

		Gui.digita( tela, "txtCodProd", "4001" );
		Gui.clica( tela.btPrevimp );
		String texto = Gui.previa();
		assertTrue( texto.matches( "(?s).*\\| 4001 +EST2 PRODUTO 4001 +4001 +4001 +10/05/2044 +4001 +5,00 +\\|.*\\| 4001 +EST2 PRODUTO 4001 +4001 +4001 +10/05/2044 +4002 +2,00 +\\|.*" ), texto );
		// Lot 4002 has zero balance, so neither it nor its expiry may appear.
		assertFalse( texto.contains( "20/06/2044" ), texto );
		Gui.executa( tela::dispose );
	}
}
