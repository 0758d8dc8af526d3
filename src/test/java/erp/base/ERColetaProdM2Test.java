/*
 * Prepares two producers and three collections, checks that the M2 report refuses to run without a
 * year, then ticks November and runs it for 2030. The text is checked for producer 4001's November
 * line, for the absence of an October section and for the grand totals. The month checkboxes pick
 * which months get a section.
 */
package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import erp.Gui;

import org.freedom.componentes.JCheckBoxPad;
import org.junit.jupiter.api.Test;

/** Produção > Listagens > Recebimento de Matéria-Prima M2: the collection of the months ticked in the year, per producer. */
class ERColetaProdM2Test {

	@Test
	void imprimeAColetaDosMesesMarcadosEPedeOAno() throws Exception {

		DadosEstoque.base();
		DadosEstoque.fornecedor( 4001 );
		DadosEstoque.fornecedor( 4002 );
		DadosEstoque.coleta( 4001, 4001, 2030, 11, 100, 200, 20, 10, 3 );
		DadosEstoque.coleta( 4002, 4002, 2030, 11, 50, 100, 0, 0, 1.5 );
		DadosEstoque.coleta( 4003, 4001, 2030, 10, 80, 160, 0, 0, 0 );
		ERColetaProdM2 tela = Gui.abre( ERColetaProdM2.class, "Produção", "Listagens", "Recebimento de Matéria-Prima M2" );

		Gui.digita( tela, "txtAno", "" );
		Gui.clica( tela.btPrevimp );
		// With the year cleared the report stops at the missing-year message.
		assertEquals( "Informe o ano de referência.", Gui.responde( "OK" ) );

		Gui.digita( tela, "txtAno", "2030" );
		JCheckBoxPad cbNovembro = Gui.campo( tela, "cbNovembro" );
		// Only November is ticked here, so the October collection has no section.
		Gui.executa( () -> cbNovembro.setVlrString( "S" ) );
		Gui.clica( tela.btPrevimp );
		String texto = DadosEstoque.relatorio();
		// Fields come one per line; the two 50.00 values add to the 100.00 after them, and 167.00
		// equals 200 − 20 − 10 − 3.
		assertTrue( texto.contains( "Mês: 11/2030\n4001 - PRODUTOR EST2 4001\n /  / \n50.00\n50.00\n100.00\n2.00\n200.00\n20.00\n10.00\n3.00\n167.00\n4001\n01\n33.33\n" ), texto );
		assertTrue( texto.contains( "4002 - PRODUTOR EST2 4002\n" ) && !texto.contains( "Mês: 10/2030" ), texto );
		// Totals add both producers: 50 + 25 = 75 in each of the first two columns, 100 + 50 =
		// 150, 200 + 100 = 300, 3 + 1.5 = 4.50 and 167 + 98.50 = 265.50.
		assertTrue( texto.contains( "Totais gerais\n75.00\n75.00\n150.00\n300.00\n20.00\n10.00\n4.50\n265.50\n" ), texto );
		Gui.executa( tela::dispose );
	}
}
