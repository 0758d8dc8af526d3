/*
 * Tests the day's check of the milk collection and its comparison against the month, each listing
 * opened from its Produção entry. Before each test, two producers and their month rows for March
 * 5004 are written fresh. imprime first previews with an empty date to check the message, then
 * with the date, and returns the preview's text for regular-expression checks.
 */
package erp.producao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import erp.Gui;
import erp.telas.ERelatorio;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The collection listings of Produção: the day's check and the day against the month's average. */
class EConfColetaTest {

	@BeforeEach
	void dados() throws Exception {

		// Collections are deleted before their producers, so each test starts from the same two
		// rows.
		Gui.sql( "DELETE FROM CPCOLETAPROD WHERE CODEMP=1 AND CODFILIAL=1 AND CODFOR BETWEEN 5941 AND 5942" );
		Gui.sql( "DELETE FROM CPFORNECED WHERE CODEMP=1 AND CODFILIAL=1 AND CODFOR BETWEEN 5941 AND 5942" );
		// 5941: 100 l on 05/03 and 120 on 06/03; 5942: 80 l on 05/03 only.
		Object[][] coletas = { { 5941, 100, 120, 220 }, { 5942, 80, null, 80 } };
		for ( Object[] c : coletas ) {
			Gui.sql( "INSERT INTO CPFORNECED (CODEMP, CODFILIAL, CODFOR, RAZFOR, ATIVOFOR) VALUES (1, 1, ?, ?, 'S')", c[ 0 ], "Produtor " + c[ 0 ] );
			// Each row takes the highest CODCOLETA plus one, read inside the insert; the values
			// fill supplier, day 5, day 6 and the month's total, with null for 5942's missing day.
			Gui.sql( "INSERT INTO CPCOLETAPROD (CODEMP, CODFILIAL, CODCOLETA, ANO, MES, CODEMPFR, CODFILIALFR, CODFOR, DIA05, DIA06, TOTALLITROS) "
					+ "VALUES (1, 1, (SELECT COALESCE(MAX(CODCOLETA), 0) + 1 FROM CPCOLETAPROD WHERE CODEMP=1 AND CODFILIAL=1), 5004, 3, 1, 1, ?, ?, ?, ?)", c );
		}
	}

	@Test
	void conferenciaListaOsLitrosDoDiaEOTotal() throws Exception {

		String texto = imprime( EConfColeta.class, "Conferência da coleta diária", "Informe a data da coleta!" );
		// The patterns allow any padding between the listing's column separators and use the comma
		// as the decimal mark.
		assertTrue( texto.matches( "(?s).*\\|\\s+5941 \\| Produtor 5941\\s+\\|\\s+100,00.*" ), texto );
		assertTrue( texto.matches( "(?s).*\\|\\s+5942 \\| Produtor 5942\\s+\\|\\s+80,00.*" ), texto );
		// The footer counts both producers and adds 100 and 80 for the day.
		assertTrue( texto.matches( "(?s).*Produtores: 2\\s+Total do dia\\s+180,00.*" ), texto );
	}

	@Test
	void comparativoMostraODiaAMediaEADiferenca() throws Exception {

		// 5941: 220 l in 2 days, 110,00 a day, 100 is 9,09% under it; 5942: 80 in 1 day.
		String texto = imprime( ECompColeta.class, "Comparativo diário x mensal da coleta", "Informe o dia!" );
		assertTrue( texto.matches( "(?s).*Produtor 5941\\s+\\|\\s+100,00 \\|\\s+220,00 \\|\\s+2 \\|\\s+110,00 \\|\\s+-9,09.*" ), texto );
		// With only one day, 5942's average equals its day, so the difference is 0,00.
		assertTrue( texto.matches( "(?s).*Produtor 5942\\s+\\|\\s+80,00 \\|\\s+80,00 \\|\\s+1 \\|\\s+80,00 \\|\\s+0,00.*" ), texto );
	}

	/** Opens the listing from its entry, previews 05/03/5004 and gives the text; an empty date gives the message. */
	private static String imprime( Class< ? extends ERelatorio > cls, String entrada, String mensagem ) throws Exception {

		ERelatorio tela = Gui.abre( cls, "Produção", entrada );
		// An empty date must be refused with the listing's own message before any preview.
		Gui.digita( tela, "txtData", "" );
		Gui.clica( tela.btPrevimp );
		assertEquals( mensagem, Gui.responde( "OK" ) );
		Gui.digita( tela, "txtData", "05/03/5004" );
		Gui.clica( tela.btPrevimp );
		// Gui.previa returns the preview's text, read before the screen is closed.
		String texto = Gui.previa();
		Gui.executa( tela::dispose );
		return texto;
	}
}
