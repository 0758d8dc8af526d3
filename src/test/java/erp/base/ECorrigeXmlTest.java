/*
 * Checks the XML-correction screen. Three NF-e XMLs are written to a temporary source folder, two
 * of them with double-encoded client names. The screen is pointed at that folder and a
 * destination, and only the mended copies must land in the destination, with the source files
 * unchanged. The printed report must name the corrected file and not the untouched one.
 */
package erp.base;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import erp.Gui;
import erp.funcoes.Funcoes;
import erp.nfe.NFeTeste;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JButton;

import org.junit.jupiter.api.Test;

/**
 * Fiscal › XMLs › Correção dos XMLs: copies of the chosen folder's XMLs with the double-encoded
 * accents mended go to the chosen destination; XMLs without them are not copied.
 */
class ECorrigeXmlTest {

	@Test
	void gravaNoDestinoOsXmlsCorrigidos() throws Exception {

		File origem = Files.createTempDirectory( "xmls7101" ).toFile(), destino = Files.createTempDirectory( "corrigidos7101" ).toFile();
		String[] nomes = { "7101-nfe.xml", "7102-nfe.xml", "7103-nfe.xml" };
		// The first two names carry double-encoded characters. The third is already correct.
		String[] nomesCli = { "CLIENTE NÃƒO CONTRIBUINTE", "ASSOCIAÃ‡ÃƒO NÂº 5", "CLIENTE CORRETO" };
		for ( int i = 0; i < 3; i++ ) {
			Funcoes.gravaArq( origem + "/" + nomes[ i ], NFeTeste.nfeProc( NFeTeste.chave( "55", 7, 7101 + i, true ), "2016-07-16T10:00:00-03:00", "12345678000195",
					nomesCli[ i ], "13516000007101" ) );
		}
		ECorrigeXml tela = Gui.abre( ECorrigeXml.class, "Fiscal", "XMLs", "Correção dos XMLs" );
		Gui.clica( Gui.< JButton >campo( tela, "btGerar" ) );
		// The first file chooser takes the source folder and the second the destination.
		Gui.escolhe( origem );
		Gui.escolhe( destino );
		Gui.respondeAte( "Processo de correção concluído!!" );
		// The report preview's text is captured for the check below.
		String relatorio = Gui.previa();

		// The mended names come out as plain letters without accents.
		assertTrue( Funcoes.getTextoArq( destino + "/" + nomes[ 0 ] ).contains( "<xNome>CLIENTE NAO CONTRIBUINTE</xNome>" ) );
		assertTrue( Funcoes.getTextoArq( destino + "/" + nomes[ 1 ] ).contains( "<xNome>ASSOCIACAO No. 5</xNome>" ) );
		// A file that needs no correction is not copied at all.
		assertFalse( new File( destino, nomes[ 2 ] ).exists() );
		assertTrue( Funcoes.getTextoArq( origem + "/" + nomes[ 0 ] ).contains( "NÃƒO" ) );
		assertTrue( relatorio.contains( "XML 7101-nfe.xml corrigido!" ) && !relatorio.contains( "7103" ), relatorio );
		Gui.executa( tela::dispose );
		// Files are deleted before their folder, because a folder with files in it cannot be
		// deleted.
		for ( File d : new File[] { origem, destino } ) {
			for ( File f : d.listFiles() ) {
				f.delete();
			}
			d.delete();
		}
	}
}
