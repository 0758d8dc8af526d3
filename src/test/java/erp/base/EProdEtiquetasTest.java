package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import erp.Gui;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.freedom.componentes.JComboBoxPad;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.Tabela;
import org.junit.jupiter.api.Test;

/**
 * Estoque › Listagens › Etiquetas de produtos: builds the list of products to label, by code or by a scanned barcode,
 * and prints it through a report or through the label printer's template of the system folder, sent to its port.
 */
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
		// The same code again, typed with the cursor in the field and left with a click on Qtd.Etiq.: each lookup adds its row.
		Gui.foca( tela, "txtCodProd", "14091" );
		Gui.executa( ( (JTextFieldPad) Gui.campo( tela, "txtQtdEtiqProd" ) )::requestFocusInWindow );
		for ( long fim = System.currentTimeMillis() + 15000; tab.getNumLinhas() < 2 && System.currentTimeMillis() < fim; ) {
			Thread.sleep( 20 );
		}
		assertEquals( 2, tab.getNumLinhas() );
		assertEquals( 14091, tab.getValor( 1, 4 ) );
		Gui.executa( () -> tab.setLinhaSel( 1 ) );
		// The duplicate row is removed, so the list holds each product once.
		Gui.executa( ( (AbstractButton) Gui.campo( tela, "btExcuir" ) )::doClick );

		// A barcode opens the modal product search; waiting here would block on it.
		digitaSemEsperar( tela, "7891000140920" );
		DLCodProd dl = Gui.janela( DLCodProd.class );
		assertEquals( "Produto 14092", ( (Tabela) Gui.campo( dl, "tab" ) ).getValor( 0, 3 ) );
		Gui.clica( dl.btOK );
		Gui.espera();
		assertEquals( 2, tab.getNumLinhas() );
		assertEquals( 14092, tab.getValor( 1, 4 ) );
		// No product carries code 15999. Confirming with nothing chosen is refused, and cancelling
		// adds no row.
		digitaSemEsperar( tela, "15999" );
		dl = Gui.janela( DLCodProd.class );
		Gui.clica( dl.btOK );
		assertEquals( "Escolha um produto!", Gui.responde( "OK" ) );
		Gui.clica( dl.btCancel );
		Gui.espera();
		assertEquals( 2, tab.getNumLinhas() );

		// The preselected text model MT7 (code of 8 digits), then MT2 (centred, with the currency symbol).
		etiquetas( tela, "cbEtiquetas", 14, "\"    00014091    \"", "\"Produto 14091\"", "\"10,00\"", "\"    00014092    \"", "\"Produto 14092\"", "\"12,50\"" );
		etiquetas( tela, "cbEtiquetas", 9, "\"     14091      \"", "\"Produto 14091\"", "\"    R$ 10,00     \"", "\"     14092      \"", "\"Produto 14092\"", "\"    R$ 12,50     \"" );

		// The text model MT1: for each product a line of its reference, one of its description (10 characters), one of its location, then a blank one.
		Gui.sql( "UPDATE EQPRODUTO SET LOCALPROD='A1' WHERE CODPROD=14091" );
		JComboBoxPad cbEtiquetas = Gui.campo( tela, "cbEtiquetas" );
		Gui.executa( () -> cbEtiquetas.setVlrInteger( 8 ) );
		Gui.clica( Gui.campo( tela, "btImprimir" ) );
		String mt1 = String.join( "\n", "R14091       R14091      R14091      R14091      R14091", "Produto 14   Produto 14  Produto 14  Produto 14  Produto 14",
				"A1           A1          A1          A1          A1", "", "R14092" );
		// Trailing spaces are stripped per line, and only the start of the preview is compared.
		assertEquals( mt1, Gui.previa().replaceAll( "(?m) +$", "" ).substring( 0, mt1.length() ) );

		// Model MG1 prints 3 labels a row: 7 labels of each product are 2 rows of the report.
		Gui.executa( () -> cbEtiquetas.setVlrInteger( 1 ) );
		Gui.digita( tela, "txtQtdEtiqProd", "7" );
		long inicio = System.currentTimeMillis();
		Gui.clica( Gui.campo( tela, "btImprimir" ) );
		Gui.confirmaImpressao();
		// The PDF printer must have written the model's file after the click.
		assertTrue( Gui.impresso( "EtiqMod1", inicio ), "a impressora PDF não gravou as etiquetas" );
		// Only this connection's rows are listed; 7 labels in rows of 3 give each product two
		// rows.
		assertEquals( "14091 14091 14092 14092", Gui.valor( "SELECT LIST(CODPROD, ' ') FROM (SELECT CODPROD FROM EQETIQPROD "
				+ "WHERE NRCONEXAO=CURRENT_CONNECTION AND CODPROD BETWEEN 14091 AND 14092 ORDER BY 1)" ) );

		// The generic model MG1: the typed lines, the third one as the barcode.
		JTabbedPane abas = Gui.campo( tela, "tpnCab" );
		Gui.executa( () -> abas.setSelectedIndex( 1 ) );
		Gui.digita( tela, "txtLinha01", "Camisa azul" );
		Gui.digita( tela, "txtLinha03", "7891000140920" );
		Gui.digita( tela, "txtLinha04", "R$ 39,90" );
		Gui.executa( ( (AbstractButton) Gui.campo( tela, "btInserir" ) )::doClick );
		// The third line reaches the port as a barcode command, not as a quoted text.
		etiquetas( tela, "cbEtiqGenerico", 1, "\"Camisa azul\"", "B8,56,0,1,2,4,70,B,\"7891000140920\"", "\"R$ 39,90\"" );
		Gui.executa( tela::dispose );
	}

	/** Prints with that model of the combo and checks that every label that reached the printer's port is filled with the texts. */
	static void etiquetas( EProdEtiquetas tela, String combo, int modelo, String... textos ) throws Exception {

		// The port is a file. It is deleted first, so only this print's output is read.
		File porta = new File( "\\\\etiquetas.example\\tlp2844" );
		porta.delete();
		JComboBoxPad cb = Gui.campo( tela, combo );
		Gui.executa( () -> cb.setVlrInteger( modelo ) );
		Gui.clica( Gui.campo( tela, "btImprimir" ) );
		assertEquals( "Impressão efetuada...", Gui.responde( "OK" ) );
		// ISO-8859-1 maps each byte to one character, so any output decodes.
		String impresso = Files.readString( porta.toPath(), StandardCharsets.ISO_8859_1 );
		porta.delete();
		// A leftover "[" in the output fails the check, as does any missing text.
		assertFalse( impresso.contains( "[" ), impresso );
		for ( String texto : textos ) {
			assertTrue( impresso.contains( texto ), texto + " não chegou à porta:\n" + impresso );
		}
	}

	/** Types into the code field and leaves it without waiting: leaving it may open the product search. */
	private static void digitaSemEsperar( EProdEtiquetas tela, String texto ) throws Exception {

		JTextFieldPad txt = Gui.campo( tela, "txtCodProd" );
		// invokeLater keeps the test thread free while a modal search may open.
		SwingUtilities.invokeLater( () -> {
			txt.setText( texto );
			// The listeners are called directly, so the lookup runs without the window holding
			// focus.
			for ( FocusListener fl : txt.getFocusListeners() ) {
				fl.focusLost( new FocusEvent( txt, FocusEvent.FOCUS_LOST ) );
			}
		} );
	}
}
