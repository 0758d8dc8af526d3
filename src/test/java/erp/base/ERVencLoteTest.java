/*
 * Seeds two products with lots of different expiry and balance, then checks the lot expiry listing
 * for one month after first getting the missing-period warning.
 */
package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import erp.Gui;

import org.junit.jupiter.api.Test;

/** Estoque > Listagens > Vencimentos de lote: the lots that expire in the period, with their balance. */
class ERVencLoteTest {

	@Test
	void listaOsLotesQueVencemNoPeriodoEPedeOPeriodo() throws Exception {

		DadosEstoque.base();
		DadosEstoque.produto( 4001, "M", 0, 1 );
		DadosEstoque.produto( 4002, "M", 0, 1 );
		DadosEstoque.lote( 4001, 4001, "2044-05-10", 4001, 5 );
		DadosEstoque.lote( 4001, 4001, null, 4002, 2 );
		// Lot 4002 expires after the range typed below, while lot 4003 of product 4002 has zero
		// balance but expires inside it.
		DadosEstoque.lote( 4002, 4001, "2044-06-20", 4001, 9 );
		DadosEstoque.lote( 4003, 4002, "2044-05-15", 4001, 0 );
		ERVencLote tela = Gui.abre( ERVencLote.class, "Estoque", "Listagens", "Vencimentos de lote" );

		Gui.digita( tela, "txtDataFim", "" );
		Gui.clica( tela.btPrevimp );
		assertEquals( "Informe o período!", Gui.responde( "OK" ) );

		Gui.digita( tela, "txtDataIni", "01/05/2044" );
		Gui.digita( tela, "txtDataFim", "31/05/2044" );
		Gui.clica( tela.btPrevimp );
		String texto = Gui.previa();
		// Lot 4001's two warehouse rows come out as one line with 5 + 2 = 7,00, and lot 4003 is
		// listed with 0,00, so a zero balance does not drop a lot here. Rows follow expiry order.
		assertTrue( texto.matches( "(?s).*\\| 10/05/2044 +4001 +4001 +EST2 PRODUTO 4001 +4001 +7,00 +\\|.*\\| 15/05/2044 +4003 +4002 +EST2 PRODUTO 4002 +4001 +0,00 +\\|.*" ), texto );
		assertFalse( texto.contains( "20/06/2044" ), texto );
		Gui.executa( tela::dispose );
	}
}
