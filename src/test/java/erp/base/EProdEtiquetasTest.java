package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import erp.Gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.freedom.componentes.JComboBoxPad;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.Tabela;
import org.junit.jupiter.api.Test;

/** Estoque › Listagens › Etiquetas de produtos: builds the list of products to label, by code or by a scanned barcode. */
class EProdEtiquetasTest {

	@Test
	void juntaOsProdutosPeloCodigoOuPeloCodigoDeBarras() throws Exception {

		DadosProdutos.base();
		DadosProdutos.produto( 14091, "P", 10, 4 );
		DadosProdutos.produto( 14092, "P", 12.5, 5 );
		Gui.sql( "UPDATE EQPRODUTO SET CODBARPROD='7891000140920' WHERE CODPROD=14092" );
		EProdEtiquetas tela = Gui.abre( EProdEtiquetas.class, "Estoque", "Listagens", "Etiquetas de produtos" );
		Tabela tab = Gui.campo( tela, "tabProdutos" );

		Gui.digita( tela, "txtCodProd", "14091" );
		assertEquals( 1, tab.getNumLinhas() );
		assertEquals( "78914091", tab.getValor( 0, 0 ) );

		digitaSemEsperar( tela, "7891000140920" );
		DLCodProd dl = Gui.janela( DLCodProd.class );
		assertEquals( "Produto 14092", ( (Tabela) Gui.campo( dl, "tab" ) ).getValor( 0, 3 ) );
		Gui.clica( dl.btOK );
		Gui.espera();
		assertEquals( 2, tab.getNumLinhas() );
		assertEquals( 14092, tab.getValor( 1, 4 ) );
		digitaSemEsperar( tela, "15999" );
		dl = Gui.janela( DLCodProd.class );
		Gui.clica( dl.btOK );
		assertEquals( "Escolha um produto!", Gui.responde( "OK" ) );
		Gui.clica( dl.btCancel );
		Gui.espera();
		assertEquals( 2, tab.getNumLinhas() );

		// Model MG1 prints 3 labels a row: 7 labels of each product are 2 rows of the report.
		JComboBoxPad cbEtiquetas = Gui.campo( tela, "cbEtiquetas" );
		Gui.executa( () -> cbEtiquetas.setVlrInteger( 1 ) );
		Gui.digita( tela, "txtQtdEtiqProd", "7" );
		long inicio = System.currentTimeMillis();
		Gui.clica( Gui.campo( tela, "btImprimir" ) );
		imprime();
		assertTrue( impresso( "EtiqMod1", inicio ), "a impressora PDF não gravou as etiquetas" );
		assertEquals( "14091 14091 14092 14092", Gui.valor( "SELECT LIST(CODPROD, ' ') FROM (SELECT CODPROD FROM EQETIQPROD "
				+ "WHERE NRCONEXAO=CURRENT_CONNECTION AND CODPROD BETWEEN 14091 AND 14092 ORDER BY 1)" ) );
		Gui.executa( tela::dispose );
	}

	/** Waits for the system's print dialog and confirms it: the job goes to the default printer. */
	private static void imprime() throws Exception {

		long fim = System.currentTimeMillis() + 15000;
		while ( System.currentTimeMillis() < fim ) {
			for ( Window w : Window.getWindows() ) {
				if ( w.isShowing() && w.getClass().getName().equals( "sun.print.ServiceDialog" ) ) {
					AbstractButton bt = botao( (Container) w );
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

	/** Whether the PDF printer (cups-pdf, into ~/PDF) wrote, after inicio, the job whose name has that text. */
	private static boolean impresso( String nome, long inicio ) throws Exception {

		long fim = System.currentTimeMillis() + 20000;
		while ( System.currentTimeMillis() < fim ) {
			File[] arqs = new File( System.getProperty( "user.home" ), "PDF" ).listFiles();
			for ( File f : arqs == null ? new File[ 0 ] : arqs ) {
				if ( f.getName().contains( nome ) && f.lastModified() >= inicio - 1000 && f.length() > 0 ) {
					return true;
				}
			}
			Thread.sleep( 200 );
		}
		return false;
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

	/** Types into the code field and leaves it without waiting: leaving it may open the product search. */
	private static void digitaSemEsperar( EProdEtiquetas tela, String texto ) throws Exception {

		JTextFieldPad txt = Gui.campo( tela, "txtCodProd" );
		SwingUtilities.invokeLater( () -> {
			txt.setText( texto );
			for ( FocusListener fl : txt.getFocusListeners() ) {
				fl.focusLost( new FocusEvent( txt, FocusEvent.FOCUS_LOST ) );
			}
		} );
	}
}
