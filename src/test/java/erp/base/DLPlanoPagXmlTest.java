/*
 * Sets up a supplier, product, purchase and a one-parcel plan in the 12091 range, opens the
 * purchase screen and imports three generated notes. The first, with duplicatas of 60.00 and
 * 40.00, opens the plan dialog; its empty-name refusal is checked before a new plan is saved. The
 * second, with the same duplicatas, reuses that plan without the dialog. The third, with a single
 * duplicata, gets the existing plan 12091 picked from the dialog's list. The helper reads back the
 * plan each imported purchase got, by document number.
 */
package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;

import erp.Gui;

import java.io.File;
import java.nio.file.Files;
import java.sql.Date;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

/**
 * The purchase screen's XML import, when no purchase plan has the duplicatas' days and shares, asks
 * DLPlanoPagXml: a new plan with those parcels, or an existing one. The next note of the same parcels
 * finds the new plan by itself.
 */
class DLPlanoPagXmlTest {

	/**
	 * One item, P91, quantity 10 at 10 for 100.00, so with zero freight each note totals 100.00
	 * and the duplicatas split it 60/40.
	 */
	private static final String[][] ITENS = { { "P91", "ITEM", "UN", "10", "10", "100.00", "5102", "01012100" } };

	@Test
	void criaOPlanoDasDuplicatasOuUsaUmExistente() throws Exception {

		DadosCompras.limpa();
		DadosCompras.fornecedor( 12091, "12091000000191" );
		DadosCompras.produto( 12091, 12091, "P91" );
		DadosCompras.compra( 12091, 12091, 790, null, "10.00", Date.valueOf( "2026-02-01" ) );
		DadosCompras.item( 12091, 1, 12091, "1", "10", "1102" );
		Gui.sql( "INSERT INTO FNPLANOPAG (CODEMP, CODFILIAL, CODPLANOPAG, DESCPLANOPAG, PARCPLANOPAG, ATIVOPLANOPAG, CVPLANOPAG) VALUES (1, 1, 12091, "
				+ "'C2 A VISTA', 1, 'S', 'C')" );
		File pasta = Files.createTempDirectory( "xml" ).toFile();
		// Due dates 2026-03-12 and 2026-04-11 are 30 and 60 days after the note's emission on
		// 2026-02-10. This is why the suggested name reads 30/60 and the parcels are 60% and 40%.
		String[][] dups = { { "2026-03-12", "60.00" }, { "2026-04-11", "40.00" } };
		ECompraNFe tela = DadosCompras.telaCompra( 12091 );

		DadosCompras.importa( tela, DadosCompras.xml( pasta, "791-procNFe.xml", "12091000000191", 791, ITENS, dups, "0.00" ) );
		DLPlanoPagXml dl = Gui.janela( DLPlanoPagXml.class );
		assertEquals( "XML 30/60 DIAS", dl.getNome() );
		JTextField txtNome = Gui.campo( dl, "txtNome" );
		Gui.executa( () -> txtNome.setText( "" ) );
		Gui.clica( dl.btOK );
		assertEquals( "Informe o nome do novo plano de pagamento!", Gui.responde( "OK" ) );
		Gui.executa( () -> txtNome.setText( "C2 XML 30/60" ) );
		Gui.clica( dl.btOK );
		Gui.responde( "OK" );
		Object plano = plano( 791 );
		assertEquals( "C2 XML 30/60 2 C", Gui.valor( "SELECT DESCPLANOPAG||' '||PARCPLANOPAG||' '||CVPLANOPAG FROM FNPLANOPAG WHERE CODEMP=1 AND CODFILIAL=1 "
				+ "AND CODPLANOPAG=?", plano ) );
		assertEquals( "1 30 60.00000|2 60 40.00000", Gui.valor( "SELECT LIST(NROPARCPAG||' '||DIASPAG||' '||PERCPAG, '|') FROM (SELECT * FROM FNPARCPAG "
				+ "WHERE CODEMP=1 AND CODFILIAL=1 AND CODPLANOPAG=? ORDER BY NROPARCPAG)", plano ) );

		DadosCompras.importa( tela, DadosCompras.xml( pasta, "792-procNFe.xml", "12091000000191", 792, ITENS, dups, "0.00" ) );
		Gui.responde( "OK" );
		assertEquals( plano, plano( 792 ) );

		// A single duplicata of 100.00 due 2026-02-25 is 15 days after emission; the dialog opens
		// again, and this time an existing plan is chosen.
		DadosCompras.importa( tela, DadosCompras.xml( pasta, "793-procNFe.xml", "12091000000191", 793, ITENS, new String[][] { { "2026-02-25", "100.00" } },
				"0.00" ) );
		DLPlanoPagXml outro = Gui.janela( DLPlanoPagXml.class );
		JComboBox< ? > cbPlanos = Gui.campo( outro, "cbPlanos" );
		Gui.executa( () -> {
			for ( int i = 0; i < cbPlanos.getItemCount(); i++ ) {
				// The loop keeps the last item whose text starts with the code prefix; the items
				// read as code, then " - ".
				if ( cbPlanos.getItemAt( i ).toString().startsWith( "12091 - " ) ) {
					cbPlanos.setSelectedIndex( i );
				}
			}
		} );
		Gui.clica( (JButton) Gui.campo( outro, "btUsar" ) );
		Gui.responde( "OK" );
		assertEquals( 12091, plano( 793 ) );
		Gui.executa( tela::dispose );
	}

	private static Object plano( int nNF ) throws Exception {

		return Gui.valor( "SELECT CODPLANOPAG FROM CPCOMPRA WHERE CODEMP=1 AND CODFILIAL=1 AND CODFOR=12091 AND DOCCOMPRA=?", nNF );
	}
}
