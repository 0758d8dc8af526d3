/*
 * Seeds three authorised NFC-e sales with their key, protocol and receipt, deletes their XML
 * files, then runs the recover-XMLs screen for their emission day and checks what it rebuilt.
 * Sales 7051 and 7052 must each get a processed XML that carries the key, the stored protocol, a
 * signature digest and the item, plus an identical copy in the repository folder. Sale 7053's
 * processed file is written beforehand, and the screen must report that sale as OK and leave its
 * file untouched. The arquivos helper gives the three file paths of a sale and is shared by the
 * delete loop, the file written beforehand and the checks.
 */
package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import erp.Gui;
import erp.funcoes.Funcoes;
import erp.nfe.NFeTeste;
import erp.telas.Aplicativo;

import java.io.File;

import javax.swing.JButton;
import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

/**
 * Rebuilds from Fiscal › XMLs › Recuperar XMLs autorizados the processed XML of authorised NFC-e
 * whose file is missing: signed anew with the test certificate and joined with the stored protocol.
 */
class ERecuperarXmlNFsAutTest {

	@Test
	void refazOXmlProcessadoQueFalta() throws Exception {

		NFeTeste.sefaz();
		Gui.sql( "DELETE FROM VDITVENDA WHERE CODEMP=1 AND CODFILIAL=1 AND TIPOVENDA='V' AND CODVENDA BETWEEN 7051 AND 7053" );
		Gui.sql( "DELETE FROM VDVENDA WHERE CODEMP=1 AND CODFILIAL=1 AND TIPOVENDA='V' AND CODVENDA BETWEEN 7051 AND 7053" );
		Gui.sql( "DELETE FROM EQPRODUTO WHERE CODEMP=1 AND CODFILIAL=1 AND CODPROD=7051" );
		Gui.sql( "INSERT INTO EQPRODUTO (CODEMP, CODFILIAL, CODPROD, DESCPROD, CODFISC, CODUNID) VALUES (1, 1, 7051, 'Queijo minas', '04069000', 'KG')" );
		// Each sale's protocol and receipt are a fixed prefix followed by the sale code, so each
		// rebuilt file can be checked for its exact protocol.
		for ( int v = 7051; v <= 7053; v++ ) {
			String chave = NFeTeste.chave( "65", 7, v, true );
			Gui.sql( "INSERT INTO VDVENDA (CODEMP, CODFILIAL, TIPOVENDA, CODVENDA, CODDOCFISC, SERIE, DOCVENDA, DTEMITVENDA, HREMITVENDA, STATUSVENDA, "
					+ "STATUSNFE, CHAVENFECTE, NPROTNFE, RECIBOENVNFE) VALUES (1, 1, 'V', ?, '65', '7', ?, '2016-07-16', '10:30:00', 'V3', 'N', ?, ?, ?)",
					v, v, chave, "13516000000" + v, "35100000000" + v );
			Gui.sql( "INSERT INTO VDITVENDA (CODEMP, CODFILIAL, TIPOVENDA, CODVENDA, CODITVENDA, CODEMPPD, CODFILIALPD, CODPROD, CODNAT, QTDITVENDA, "
					+ "PRECOITVENDA) VALUES (1, 1, 'V', ?, 1, 1, 1, 7051, '5102', 2, 25)", v );
			// All three files of every sale are removed, so the one written for 7053 just below is
			// the only file present when the screen runs.
			for ( String arq : arquivos( v, chave ) ) {
				new File( arq ).delete();
			}
		}
		// 7053's file is there already: it is reported and kept.
		Funcoes.gravaArq( arquivos( 7053, NFeTeste.chave( "65", 7, 7053, true ) )[ 0 ], "<nfeProc/>" );
		ERecuperarXmlNFsAut tela = Gui.abre( ERecuperarXmlNFsAut.class, "Fiscal", "XMLs", "Recuperar XMLs autorizados" );
		Gui.digita( tela, "txtDataInicio", "16/07/2016" );
		Gui.digita( tela, "txtDataFinal", "16/07/2016" );
		Gui.clica( Gui.< JButton >campo( tela, "btExec" ) );
		// The first reply confirms the run; the next message reports where the report was saved,
		// and Gui.previa returns its text.
		Gui.responde( "Sim" );
		assertTrue( Gui.responde( "OK" ).startsWith( "O Relatório foi gravado no arquivo:" ) );
		String relatorio = Gui.previa();
		assertEquals( "Processamento finalizado.", Gui.< JLabel >campo( tela, "lbStatus" ).getText() );

		for ( int v = 7051; v <= 7052; v++ ) {
			String chave = NFeTeste.chave( "65", 7, v, true );
			assertTrue( relatorio.contains( "Gerando XML da Venda " + v ), relatorio );
			String proc = Funcoes.getTextoArq( arquivos( v, chave )[ 0 ] );
			// The key must appear in the infNFe Id after "NFe", and the protocol must be the one
			// stored in NPROTNFE, so the file joins the rebuilt note with the authorisation kept
			// in the database.
			assertTrue( proc.contains( "<infNFe Id=\"NFe" + chave + "\"" ) && proc.contains( "<nProt>13516000000" + v + "</nProt>" ), proc );
			assertTrue( proc.contains( "<DigestValue>" ) && proc.contains( "<xProd>Queijo minas</xProd>" ), proc );
			// The copy in the NFC-e repository folder must have exactly the same text as the
			// processed file.
			assertEquals( proc, Funcoes.getTextoArq( Aplicativo.pastaXmlReposNFCe + "/072016/" + chave + "-nfce.xml" ) );
		}
		assertTrue( relatorio.contains( "Venda 7053 está OK" ), relatorio );
		// 7053's file still holds only the text written before the run, so an existing processed
		// file is not overwritten.
		assertEquals( "<nfeProc/>", Funcoes.getTextoArq( arquivos( 7053, NFeTeste.chave( "65", 7, 7053, true ) )[ 0 ] ) );
		Gui.executa( tela::dispose );
	}

	/** The processed XML, the signed one and the answer of the sale. */
	private static String[] arquivos( int venda, String chave ) {

		// The id is built from a fixed prefix plus the sale code and names the signed file and the
		// answer file. Index 0 is the processed file named by the key, which every caller reads.
		String id = "E001F001S007D00000" + venda;
		return new String[] { Aplicativo.pastaXmlProcNFCe + "/072016/" + chave + "-nfce.xml", Aplicativo.pastaXmlEnvNFCe + "/072016/xml_EnvNFe" + id + "_Ass.xml",
			Aplicativo.pastaXmlConsNFCe + "/072016/xml-ConsResEnvNFe" + id + "-nfce.xml" };
	}
}
