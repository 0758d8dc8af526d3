/*
 * Prepares two producers and three collections, checks that the M1 collection report refuses to
 * run without a year, then runs it for November 2030. The report text is checked field by field
 * for producer 4001's line and for the grand totals, while the October collection of producer 4001
 * must add nothing to the November figures.
 */
package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import erp.Gui;

import org.junit.jupiter.api.Test;

/** Produção > Listagens > Recebimento de Matéria-Prima M1: the month's collection per producer, in the graphic (financial) layout. */
class ERColetaProdM1Test {

	@Test
	void imprimeAColetaDoMesPorProdutorEPedeOAno() throws Exception {

		DadosEstoque.base();
		DadosEstoque.fornecedor( 4001 );
		DadosEstoque.fornecedor( 4002 );
		DadosEstoque.coleta( 4001, 4001, 2030, 11, 100, 200, 20, 10, 3 );
		DadosEstoque.coleta( 4002, 4002, 2030, 11, 50, 100, 0, 0, 1.5 );
		DadosEstoque.coleta( 4003, 4001, 2030, 10, 80, 160, 0, 0, 0 );
		ERColetaProdM1 tela = Gui.abre( ERColetaProdM1.class, "Produção", "Listagens", "Recebimento de Matéria-Prima M1" );

		Gui.digita( tela, "txtMes", "11" );
		// The year is cleared so the missing-year check fires.
		Gui.digita( tela, "txtAno", "" );
		Gui.clica( tela.btPrevimp );
		assertEquals( "Informe o ano de referência.", Gui.responde( "OK" ) );

		Gui.digita( tela, "txtAno", "2030" );
		Gui.clica( tela.btPrevimp );
		String texto = DadosEstoque.relatorio();
		assertTrue( texto.contains( "Referência: 11/2030\n" ), texto );
		// Fields come one per line; the 167.00 at the end equals 200.00 − 20.00 − 10.00 − 3.00
		// from the same row.
		assertTrue( texto.contains( "4001 - PRODUTOR EST2 4001\n12345678909\n /  / \n100.00\n3.33\n2.00\n200.00\n20.00\n10.00\n3.00\n167.00\n" ), texto );
		assertTrue( texto.contains( "4002 - PRODUTOR EST2 4002\n" ), texto );
		// Grand totals add the two November rows: 100 + 50 = 150, 200 + 100 = 300, 3 + 1.5 = 4.50
		// and 167 + 98.50 = 265.50.
		assertTrue( texto.contains( "Totais gerais\n150.00\n300.00\n20.00\n10.00\n4.50\n265.50\n" ), texto );
		Gui.executa( tela::dispose );
	}
}
