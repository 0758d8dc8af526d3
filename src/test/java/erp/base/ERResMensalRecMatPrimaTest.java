/*
 * Seeds three raw-material collections from two suppliers in one year and checks the monthly
 * summary report. It covers the missing-year warning, the per-month and total lines, and the
 * supplier filter.
 */
package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import erp.Gui;

import org.junit.jupiter.api.Test;

/** Produção > Listagens > Resumo Mansal Recebimento de Matéria-Prima: the year's collection per month, with the net value. */
class ERResMensalRecMatPrimaTest {

	@Test
	void resumeAColetaPorMesEPorProdutorEPedeOAno() throws Exception {

		DadosEstoque.base();
		DadosEstoque.fornecedor( 4001 );
		DadosEstoque.fornecedor( 4002 );
		// Two collections fall in month 3 and one in month 4. The rows asserted below add the
		// March ones up as 100 + 50 = 150 in quantity, 200 + 100 = 300 in value and 3 + 1.5 = 4,50
		// in the last deduction.
		DadosEstoque.coleta( 4001, 4001, 2044, 3, 100, 200, 20, 10, 3 );
		DadosEstoque.coleta( 4002, 4002, 2044, 3, 50, 100, 0, 0, 1.5 );
		DadosEstoque.coleta( 4003, 4001, 2044, 4, 80, 160, 0, 0, 0 );
		ERResMensalRecMatPrima tela = Gui.abre( ERResMensalRecMatPrima.class, "Produção", "Listagens", "Resumo Mansal Recebimento de Matéria-Prima" );

		Gui.digita( tela, "txtAno", "" );
		Gui.clica( tela.btPrevimp );
		assertEquals( "Informe o ano!", Gui.responde( "OK" ) );

		Gui.digita( tela, "txtAno", "2044" );
		Gui.clica( tela.btPrevimp );
		String texto = Gui.previa();
		// Each net value is the value less the three deductions: 300 − 20 − 10 − 4,50 = 265,50 for
		// March, 160 for April, and 265,50 + 160 = 425,50 on the total line.
		assertTrue( texto.matches( "(?s).*\\| 03/2044 +2 +150,000 +300,00 +20,00 +10,00 +4,50 +265,50 +\\|.*"
				+ "\\| 04/2044 +1 +80,000 +160,00 +0,00 +0,00 +0,00 +160,00 +\\|.*\\| Total +230,000 +460,00 +20,00 +10,00 +4,50 +425,50 +\\|.*" ), texto );

		// With supplier 4002 only its March collection remains, netting 100 − 1,50 = 98,50, and no
		// April line is printed.
		Gui.digita( tela, "txtCodFor", "4002" );
		Gui.clica( tela.btPrevimp );
		texto = Gui.previa();
		assertTrue( texto.matches( "(?s).*\\| 03/2044 +1 +50,000 +100,00 +0,00 +0,00 +1,50 +98,50 +\\|.*" ), texto );
		assertFalse( texto.contains( "04/2044" ), texto );
		Gui.executa( tela::dispose );
	}
}
