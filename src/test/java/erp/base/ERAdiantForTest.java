/*
 * Seeds one supplier and three advances with SQL, runs the supplier advances report for September
 * 2090 and checks the preview text and the supplier total. It then asks for October, where no
 * advance falls, and expects the no-results message. The November advance must stay out of the
 * September report.
 */
package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import erp.Gui;

import org.junit.jupiter.api.Test;

/** Financeiro › Adiantamentos a fornecedores: the supplier's advances of the period in the graphic report. */
class ERAdiantForTest {

	@Test
	void mostraOsAdiantamentosDoPeriodo() throws Exception {

		// The 9000–9999 ranges are cleared first so a rerun starts from the same rows; advances
		// are deleted before the supplier they point to.
		Gui.sql( "DELETE FROM FNADIANTFOR WHERE CODEMP=1 AND CODADIANT BETWEEN 9000 AND 9999" );
		Gui.sql( "DELETE FROM CPFORNECED WHERE CODEMP=1 AND CODFOR BETWEEN 9000 AND 9999" );
		Gui.sql( "INSERT INTO CPFORNECED (CODEMP, CODFILIAL, CODFOR, RAZFOR, NOMEFOR, PESSOAFOR, ATIVOFOR) VALUES (1, 1, 9001, 'Fornecedor 9001', 'Forn. 9001', 'J', 'S')" );
		// Each row holds code, date and value; the code is bound twice, as CODADIANT and as
		// CODPAG.
		Object[][] adiant = { { 9001, "2090-09-10", 100 }, { 9002, "2090-09-20", 250 }, { 9003, "2090-11-05", 70 } };
		for ( Object[] a : adiant ) {
			Gui.sql( "INSERT INTO FNADIANTFOR (CODEMP, CODFILIAL, CODADIANT, CODEMPFR, CODFILIALFR, CODFOR, CODEMPPG, CODFILIALPG, CODPAG, DTADIANT, VLRADIANT) "
					+ "VALUES (1, 1, ?, 1, 1, 9001, 1, 1, ?, ?, ?)", a[ 0 ], a[ 0 ], a[ 1 ], a[ 2 ] );
		}
		ERAdiantFor tela = Gui.abre( ERAdiantFor.class, "Financeiro", "Adiantamentos a fornecedores" );
		Gui.digita( tela, "txtDataIni", "01/09/2090" );
		Gui.digita( tela, "txtDataFim", "30/09/2090" );
		Gui.digita( tela, "txtCodFor", "9001" );
		Gui.clica( tela.btPrevimp );
		String texto = Gui.relatorio();
		assertTrue( texto.contains( "|Fornecedor: 9001 - Fornecedor 9001|9001|10/09/2090||" ) && texto.contains( "|9002|20/09/2090||" ), texto );
		// The [.,] pattern accepts either decimal separator; 100 + 250 gives the supplier total
		// 350.
		assertTrue( texto.matches( "(?s).*\\|100[.,]00\\|.*\\|250[.,]00\\|.*\\|Total do fornecedor\\|350[.,]00\\|.*" ), texto );
		// Advance 9003 is dated 5 November, outside 1–30 September.
		assertTrue( !texto.contains( "9003" ), texto );

		Gui.digita( tela, "txtDataIni", "01/10/2090" );
		Gui.digita( tela, "txtDataFim", "31/10/2090" );
		Gui.clica( tela.btPrevimp );
		// No advance falls between 1 and 31 October, so the screen shows this message instead of a
		// report.
		assertEquals( "Nenhum adiantamento encontrado com os filtros informados!", Gui.responde( "OK" ) );
		Gui.executa( tela::dispose );
	}
}
