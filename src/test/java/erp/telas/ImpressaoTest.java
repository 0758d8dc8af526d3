package erp.telas;

import static org.junit.jupiter.api.Assertions.assertTrue;

import erp.Gui;
import erp.base.ERAdiantFor;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.swing.AbstractButton;

import org.freedom.componentes.JRadioGroup;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

/** A report screen's print button sends the report to the system's printer: the cups-pdf printer PDF writes it into ~/PDF. */
class ImpressaoTest {

	@Test
	void imprimeOGraficoEOTextoNaImpressoraPdf() throws Exception {

		PrintService impressora = PrintServiceLookup.lookupDefaultPrintService();
		Assumptions.assumeTrue( impressora != null && "PDF".equals( impressora.getName() ), "sem a impressora PDF (cups-pdf) como padrão" );
		Gui.sql( "DELETE FROM FNADIANTFOR WHERE CODEMP=1 AND CODADIANT BETWEEN 9000 AND 9999" );
		Gui.sql( "DELETE FROM CPFORNECED WHERE CODEMP=1 AND CODFOR BETWEEN 9000 AND 9999" );
		Gui.sql( "INSERT INTO CPFORNECED (CODEMP, CODFILIAL, CODFOR, RAZFOR, NOMEFOR, PESSOAFOR, ATIVOFOR) VALUES (1, 1, 9001, 'Fornecedor 9001', 'Forn. 9001', 'J', 'S')" );
		for ( int a = 9001; a <= 9002; a++ ) {
			Gui.sql( "INSERT INTO FNADIANTFOR (CODEMP, CODFILIAL, CODADIANT, CODEMPFR, CODFILIALFR, CODFOR, CODEMPPG, CODFILIALPG, CODPAG, DTADIANT, VLRADIANT) "
					+ "VALUES (1, 1, ?, 1, 1, 9001, 1, 1, ?, '2090-09-10', 100)", a, a );
		}
		ERAdiantFor tela = Gui.abre( ERAdiantFor.class, "Financeiro", "Adiantamentos a fornecedores" );
		Gui.digita( tela, "txtCodFor", "9001" );

		// Graphic: EPrinterJob fills the layout, JasperPrintManager asks with the print dialog.
		long inicio = System.currentTimeMillis();
		Gui.clica( tela.btImp );
		confirmaImpressao();
		assertTrue( impresso( "RAdiantFor", inicio ), "o relatório gráfico não chegou à impressora PDF" );

		// Text: ImprimeOS prints straight to the default printer, under the report's title.
		JRadioGroup< ?, ? > rgTipo = Gui.campo( tela, "rgTipo" );
		Gui.executa( () -> rgTipo.setVlrString( "T" ) );
		inicio = System.currentTimeMillis();
		Gui.clica( tela.btImp );
		Gui.espera();
		assertTrue( impresso( "Controle_de_Adiantamentos", inicio ), "o relatório texto não chegou à impressora PDF" );
		Gui.executa( tela::dispose );
	}

	/** Waits for the system's print dialog and confirms it: the job goes to the default printer. */
	private static void confirmaImpressao() throws Exception {

		long fim = System.currentTimeMillis() + 15000;
		while ( System.currentTimeMillis() < fim ) {
			for ( Window w : Window.getWindows() ) {
				AbstractButton bt = w.isShowing() && w.getClass().getName().equals( "sun.print.ServiceDialog" ) ? botao( w ) : null;
				if ( bt != null ) {
					Gui.clica( bt );
					while ( w.isShowing() ) {
						Thread.sleep( 20 );
					}
					Gui.espera();
					return;
				}
			}
			Thread.sleep( 50 );
		}
		throw new AssertionError( "o diálogo de impressão não abriu" );
	}

	private static AbstractButton botao( Container c ) {

		for ( Component f : c.getComponents() ) {
			if ( f instanceof AbstractButton && ( "Print".equals( ( (AbstractButton) f ).getText() ) || "Imprimir".equals( ( (AbstractButton) f ).getText() ) ) ) {
				return (AbstractButton) f;
			}
			AbstractButton bt = f instanceof Container ? botao( (Container) f ) : null;
			if ( bt != null ) {
				return bt;
			}
		}
		return null;
	}

	/** Whether cups-pdf wrote into ~/PDF, since inicio, a PDF named after the job's title (which holds that text). */
	private static boolean impresso( String nome, long inicio ) throws Exception {

		long fim = System.currentTimeMillis() + 20000;
		while ( System.currentTimeMillis() < fim ) {
			File[] arqs = new File( System.getProperty( "user.home" ), "PDF" ).listFiles();
			for ( File f : arqs == null ? new File[ 0 ] : arqs ) {
				if ( f.getName().contains( nome ) && f.getName().endsWith( ".pdf" ) && f.lastModified() >= inicio - 1000 && f.length() > 0 ) {
					return true;
				}
			}
			Thread.sleep( 200 );
		}
		return false;
	}
}
