package erp.telas;

import static org.junit.jupiter.api.Assertions.assertTrue;

import erp.Gui;
import erp.base.ERAdiantFor;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

import org.freedom.componentes.JRadioGroup;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

/** A report screen's print button sends the report to the system's printer: the cups-pdf printer PDF writes it into ~/PDF. */
class ImpressaoTest {

	@Test
	void imprimeOGraficoEOTextoNaImpressoraPdf() throws Exception {

		// Skipped rather than failed unless the default printer is the one named PDF.
		PrintService impressora = PrintServiceLookup.lookupDefaultPrintService();
		Assumptions.assumeTrue( impressora != null && "PDF".equals( impressora.getName() ), "sem a impressora PDF (cups-pdf) como padrão" );
		// Test rows use codes 9000 to 9999; the advances are deleted first because they name
		// supplier 9001.
		Gui.sql( "DELETE FROM FNADIANTFOR WHERE CODEMP=1 AND CODADIANT BETWEEN 9000 AND 9999" );
		Gui.sql( "DELETE FROM CPFORNECED WHERE CODEMP=1 AND CODFOR BETWEEN 9000 AND 9999" );
		Gui.sql( "INSERT INTO CPFORNECED (CODEMP, CODFILIAL, CODFOR, RAZFOR, NOMEFOR, PESSOAFOR, ATIVOFOR) VALUES (1, 1, 9001, 'Fornecedor 9001', 'Forn. 9001', 'J', 'S')" );
		for ( int a = 9001; a <= 9002; a++ ) {
			// Two advances, 9001 and 9002, each with CODPAG equal to its own code.
			Gui.sql( "INSERT INTO FNADIANTFOR (CODEMP, CODFILIAL, CODADIANT, CODEMPFR, CODFILIALFR, CODFOR, CODEMPPG, CODFILIALPG, CODPAG, DTADIANT, VLRADIANT) "
					+ "VALUES (1, 1, ?, 1, 1, 9001, 1, 1, ?, '2090-09-10', 100)", a, a );
		}
		ERAdiantFor tela = Gui.abre( ERAdiantFor.class, "Financeiro", "Adiantamentos a fornecedores" );
		Gui.digita( tela, "txtCodFor", "9001" );

		// Graphic: EPrinterJob fills the layout, JasperPrintManager asks with the print dialog.
		long inicio = System.currentTimeMillis();
		Gui.clica( tela.btImp );
		Gui.confirmaImpressao();
		assertTrue( Gui.impresso( "RAdiantFor", inicio ), "o relatório gráfico não chegou à impressora PDF" );

		// Text: ImprimeOS prints straight to the default printer, under the report's title.
		JRadioGroup< ?, ? > rgTipo = Gui.campo( tela, "rgTipo" );
		Gui.executa( () -> rgTipo.setVlrString( "T" ) );
		// A fresh start time, so the text check starts after the graphic print.
		inicio = System.currentTimeMillis();
		Gui.clica( tela.btImp );
		// The text report has no dialog to confirm, so the test only waits.
		Gui.espera();
		assertTrue( Gui.impresso( "Controle_de_Adiantamentos", inicio ), "o relatório texto não chegou à impressora PDF" );
		Gui.executa( tela::dispose );
	}
}
