/*
 * Loads downloaded NF-e XML files into the fiscal screen and checks that each updates the sale of
 * matching series and number. Two sales and two XML files are written to a temporary folder first.
 * For each file the test picks it, confirms both mismatch prompts, and checks the sale columns and
 * the copies in the processed and repository folders. The temporary files are removed even when
 * the test fails.
 */
package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;

import erp.Gui;
import erp.funcoes.Funcoes;
import erp.nfe.NFeTeste;
import erp.telas.Aplicativo;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JButton;

import org.junit.jupiter.api.Test;

/**
 * Fiscal › Atualizar docto pelo XML: the key, protocol and emission of a downloaded NF-e XML go to
 * the sale of the same series and number, whose XML is kept in the processed and repository folders.
 */
class EAtDoctoXmlNFeTest {

	@Test
	void atualizaAVendaPeloXml() throws Exception {

		Gui.login();
		// Clears the two sale numbers so the inserts can run again.
		Gui.sql( "DELETE FROM VDVENDA WHERE CODEMP=1 AND CODFILIAL=1 AND TIPOVENDA='V' AND CODVENDA BETWEEN 7151 AND 7152" );
		File pasta = Files.createTempDirectory( "baixados7151" ).toFile();
		for ( int v = 7151; v <= 7152; v++ ) {
			Gui.sql( "INSERT INTO VDVENDA (CODEMP, CODFILIAL, TIPOVENDA, CODVENDA, CODDOCFISC, SERIE, DOCVENDA, DTEMITVENDA, STATUSVENDA, STATUSNFE, BLOQVENDA) "
					+ "VALUES (1, 1, 'V', ?, '55', '7', ?, '2016-07-01', 'V3', 'E', 'S')", v, v );
			// Each XML's key is built from the same '55', 7 and v that its sale row holds, and its
			// protocol ends in v, so each file matches one sale.
			Funcoes.gravaArq( pasta + "/" + v + ".xml", NFeTeste.nfeProc( NFeTeste.chave( "55", 7, v, true ), "2016-07-16T10:20:30-03:00", "12345678000195", "Cliente",
					"1351600000" + v ) );
		}
		EAtDoctoXmlNFe tela = Gui.abre( EAtDoctoXmlNFe.class, "Fiscal", "Atualizar docto pelo XML" );
		JButton btBuscarXML = Gui.campo( tela, "btBuscarXML" ), btAtualizar = Gui.campo( tela, "btAtualizar" );
		try {
			// Before any XML is loaded, the key is empty and the update is refused.
			Gui.clica( btAtualizar );
			assertEquals( "Chave de Acesso da NFe inválida!", Gui.responde( "OK" ) );

			for ( int v = 7151; v <= 7152; v++ ) {
				String chave = NFeTeste.chave( "55", 7, v, true );
				Gui.clica( btBuscarXML );
				Gui.escolhe( new File( pasta, v + ".xml" ) );
				Gui.espera();
				Gui.clica( btAtualizar );
				// The seeded rows carry no key or protocol, so both differ from the XML and both
				// prompts appear, in this order.
				assertEquals( "Chave de Acesso divergente, deseja corrigir com a chave da NFe baixada?", Gui.responde( "Sim" ) );
				assertEquals( "Nº do Protocolo divergente, deseja corrigir com o Nº do Protocolo da NFe baixada?", Gui.responde( "Sim" ) );
				Gui.espera();
				// The sale now holds the XML's key, protocol, emission date and time, STATUSNFE N,
				// and BLOQVENDA still S.
				assertEquals( chave + " 1351600000" + v + " 2016-07-16 10:20:30.0000 N S", Gui.valor( "SELECT CHAVENFECTE||' '||NPROTNFE||' '||DTEMITVENDA||' '||"
						+ "HREMITVENDA||' '||STATUSNFE||' '||BLOQVENDA FROM VDVENDA WHERE TIPOVENDA='V' AND CODVENDA=?", v ) );
				String xml = Funcoes.getTextoArq( pasta + "/" + v + ".xml" );
				// Both copies must equal the picked file byte for text, and they sit in a
				// subfolder named from the emission month and year.
				assertEquals( xml, Funcoes.getTextoArq( Aplicativo.pastaXmlProc + "/072016/" + chave + "-nfe.xml" ) );
				assertEquals( xml, Funcoes.getTextoArq( Aplicativo.pastaXmlRepos + "/072016/" + chave + "-nfe.xml" ) );
			}
			Gui.executa( tela::dispose );
		}
		finally {
			// File.delete only removes a directory when it is empty, so the files go first.
			for ( File f : pasta.listFiles() ) {
				f.delete();
			}
			pasta.delete();
			new File( "c:\\Download-XML" ).delete();
		}
	}
}
