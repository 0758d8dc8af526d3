/*
 * Verifies key capture from the processed NF-e XMLs in /xmlenv. Sales 7071–7073 are seeded in
 * series 7, and XMLs are written for notes 7071, 7072 and 7079, plus one for 7073 with an empty
 * protocol. One click on btProcessar works through the files, and the messages are gathered up to
 * the completion message. Only a file with both a matching sale and a protocol gives its key to
 * that sale. The written files are deleted in finally, even when an assertion fails.
 */
package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import erp.Gui;
import erp.funcoes.Funcoes;
import erp.nfe.NFeTeste;

import java.io.File;
import java.util.List;

import javax.swing.JButton;

import org.junit.jupiter.api.Test;

/** Fiscal › XMLs › Capturar chaves das NF-e: the keys of the processed XMLs in /xmlenv go to the sales of the same series and number. */
class ECapturaChaveNFeTest {

	@Test
	void gravaAChaveDoXmlNaVenda() throws Exception {

		Gui.sql( "DELETE FROM VDVENDA WHERE CODEMP=1 AND CODFILIAL=1 AND TIPOVENDA='V' AND CODVENDA BETWEEN 7071 AND 7073" );
		for ( int v = 7071; v <= 7073; v++ ) {
			// DOCVENDA equals CODVENDA, so a lookup by series 7 and note number reaches the sale
			// with the same code.
			Gui.sql( "INSERT INTO VDVENDA (CODEMP, CODFILIAL, TIPOVENDA, CODVENDA, CODDOCFISC, SERIE, DOCVENDA, STATUSVENDA) VALUES (1, 1, 'V', ?, '55', '7', ?, 'V3')", v, v );
		}
		// 7079 has no sale: that file is reported and skipped.
		int[] notas = { 7071, 7072, 7079 };
		for ( int n : notas ) {
			// The protocol is the fixed prefix followed by the note number, so every file in this
			// loop has a non-empty protocol.
			Funcoes.gravaArq( "/xmlenv/" + n + "-nfe.xml", NFeTeste.nfeProc( NFeTeste.chave( "55", 7, n, true ), "2016-07-16T10:00:00-03:00", "12345678000195", "Cliente", "1351600000" + n ) );
		}
		// 7073 was never authorised: without a protocol there is no key to store.
		Funcoes.gravaArq( "/xmlenv/7073-nfe.xml", NFeTeste.nfeProc( NFeTeste.chave( "55", 7, 7073, true ), "2016-07-16T10:00:00-03:00", "12345678000195", "Cliente", "" ) );
		try {
			ECapturaChaveNFe tela = Gui.abre( ECapturaChaveNFe.class, "Fiscal", "XMLs", "Capturar chaves das NF-e" );
			Gui.clica( Gui.< JButton >campo( tela, "btProcessar" ) );
			List< String > msgs = Gui.respondeAte( "Processo de Chaves das NFes concluido!!" );
			assertTrue( msgs.contains( "Não foi possivel obter o código da Venda da NFe do xml!\nSérie:7 Nº Docto: 7079\nArquivo será ignorado!!" ), msgs.toString() );
			for ( int v = 7071; v <= 7072; v++ ) {
				assertEquals( NFeTeste.chave( "55", 7, v, true ), Gui.valor( "SELECT CHAVENFECTE FROM VDVENDA WHERE TIPOVENDA='V' AND CODVENDA=?", v ) );
			}
			// Confirms that no sale 7079 exists, so the reported message comes from the missing
			// sale and not from a failed update.
			assertNull( Gui.valor( "SELECT CODVENDA FROM VDVENDA WHERE TIPOVENDA='V' AND SERIE='7' AND DOCVENDA=7079" ) );
			assertTrue( msgs.contains( "Não foi possivel obter a chave da NFe no xml!\nArquivo será ignorado!!" ), msgs.toString() );
			// Sale 7073 exists but keeps a null key, because its XML carried an empty protocol.
			assertNull( Gui.valor( "SELECT CHAVENFECTE FROM VDVENDA WHERE TIPOVENDA='V' AND CODVENDA=7073" ) );
			Gui.executa( tela::dispose );
		}
		finally {
			// Deletes the same paths written above; the 7073 file sits outside the array and is
			// deleted on its own.
			for ( int n : notas ) {
				new File( "/xmlenv/" + n + "-nfe.xml" ).delete();
			}
			new File( "/xmlenv/7073-nfe.xml" ).delete();
		}
	}
}
