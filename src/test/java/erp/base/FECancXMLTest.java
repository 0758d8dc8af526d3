/*
 * Writes one event XML per sale into /xmlenv, two cancellations (type 110111) and one correction
 * letter (type 110110), runs the capture, checks that only the cancelled sales got their key, and
 * deletes the files in finally.
 */
package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import erp.Gui;
import erp.funcoes.Funcoes;
import erp.nfe.NFeTeste;

import java.io.File;

import javax.swing.JButton;

import org.junit.jupiter.api.Test;

/**
 * Fiscal › XMLs › Chaves de notas canceladas: each registered cancellation (procEvento in /xmlenv)
 * gives its key to the sale; a correction letter's event does not.
 */
class FECancXMLTest {

	@Test
	void gravaAChaveDasNotasCanceladas() throws Exception {

		Gui.sql( "DELETE FROM VDVENDA WHERE CODEMP=1 AND CODFILIAL=1 AND TIPOVENDA='V' AND CODVENDA BETWEEN 7091 AND 7093" );
		for ( int v = 7091; v <= 7093; v++ ) {
			// Sales of model 55, series 7, with the document number equal to the sale code, in
			// status CV.
			Gui.sql( "INSERT INTO VDVENDA (CODEMP, CODFILIAL, TIPOVENDA, CODVENDA, CODDOCFISC, SERIE, DOCVENDA, STATUSVENDA) VALUES (1, 1, 'V', ?, '55', '7', ?, 'CV')", v, v );
			// The key is built from model, series and number; sale 7093 gets the correction-letter
			// type, the others the cancellation type.
			String chave = NFeTeste.chave( "55", 7, v, true ), tp = v == 7093 ? "110110" : "110111";
			Funcoes.gravaArq( "/xmlenv/" + tp + chave + "-procEventoNFe.xml", "<procEventoNFe versao=\"1.00\" xmlns=\"http://www.portalfiscal.inf.br/nfe\"><evento "
					+ "versao=\"1.00\"><infEvento><chNFe>" + chave + "</chNFe><tpEvento>" + tp + "</tpEvento><nSeqEvento>1</nSeqEvento></infEvento></evento>"
					+ "<retEvento versao=\"1.00\"><infEvento><cStat>135</cStat><chNFe>" + chave + "</chNFe><tpEvento>" + tp + "</tpEvento><nProt>1351600000" + v
					+ "</nProt></infEvento></retEvento></procEventoNFe>" );
		}
		try {
			FECancXML tela = Gui.abre( FECancXML.class, "Fiscal", "XMLs", "Chaves de notas canceladas" );
			Gui.clica( Gui.< JButton >campo( tela, "btGerar" ) );
			assertEquals( "Chaves capturadas com sucesso!!", Gui.responde( "OK" ) );
			for ( int v = 7091; v <= 7092; v++ ) {
				assertEquals( NFeTeste.chave( "55", 7, v, true ), Gui.valor( "SELECT CHAVENFECTE FROM VDVENDA WHERE TIPOVENDA='V' AND CODVENDA=?", v ) );
			}
			// The correction-letter event of 7093 leaves its key empty.
			assertNull( Gui.valor( "SELECT CHAVENFECTE FROM VDVENDA WHERE TIPOVENDA='V' AND CODVENDA=7093" ) );
			Gui.executa( tela::dispose );
		}
		finally {
			// The file names are rebuilt the same way they were written, so each file is removed
			// even after a failure.
			for ( int v = 7091; v <= 7093; v++ ) {
				new File( "/xmlenv/" + ( v == 7093 ? "110110" : "110111" ) + NFeTeste.chave( "55", 7, v, true ) + "-procEventoNFe.xml" ).delete();
			}
		}
	}
}
