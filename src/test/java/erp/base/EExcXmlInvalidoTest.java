/*
 * Writes three NFC-e processed XMLs, of which only the third carries a protocol number, plus one
 * truncated file, across the processed and repository folders. It then runs the invalid-XML
 * exclusion with option "C". It checks that the two unprotocolled files are gone, that the
 * protocolled and unreadable ones remain, and that the report names a deletion and an ignored
 * file. The finally block deletes all four paths whether or not the screen removed them.
 */
package erp.base;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import erp.Gui;
import erp.funcoes.Funcoes;
import erp.nfe.NFeTeste;
import erp.telas.Aplicativo;

import java.io.File;

import javax.swing.JButton;

import org.junit.jupiter.api.Test;
import org.freedom.componentes.JRadioGroup;

/**
 * Fiscal › XMLs › Exclusão de XMLs inválidos: in the NFC-e processed and repository folders, the
 * XMLs without an authorisation protocol are deleted; authorised ones and unreadable files stay.
 */
class EExcXmlInvalidoTest {

	@Test
	void apagaOsXmlsSemProtocolo() throws Exception {

		Gui.login();
		String[] arqs = { Aplicativo.pastaXmlProcNFCe + "/7121-nfce.xml", Aplicativo.pastaXmlReposNFCe + "/7122-nfce.xml",
			Aplicativo.pastaXmlProcNFCe + "/7123-nfce.xml", Aplicativo.pastaXmlReposNFCe + "/7124-nfce.xml" };
		// Index i maps to number 7121 + i and to arqs[i]; only i == 2 (7123) gets a protocol
		// value, the others an empty one.
		for ( int i = 0; i < 3; i++ ) {
			Funcoes.gravaArq( arqs[ i ], NFeTeste.nfeProc( NFeTeste.chave( "65", 7, 7121 + i, true ), "2016-07-16T10:00:00-03:00", "12345678909", "Consumidor",
					i == 2 ? "1351600007123" : "" ) );
		}
		// A cut-off document that can't be parsed; the report must list it as "xml ignorado".
		Funcoes.gravaArq( arqs[ 3 ], "<nfeProc><NFe>" );
		try {
			EExcXmlInvalido tela = Gui.abre( EExcXmlInvalido.class, "Fiscal", "XMLs", "Exclusão de XMLs inválidos" );
			JRadioGroup< ?, ? > rgNota = Gui.campo( tela, "rgNota" );
			Gui.executa( () -> rgNota.setVlrString( "C" ) );
			Gui.clica( Gui.< JButton >campo( tela, "btGerar" ) );
			Gui.respondeAte( "Processo de exclusão concluído!!" );
			// Two previews are read and joined, so each expected message can be found whichever
			// preview holds it.
			String relatorio = Gui.previa() + Gui.previa();
			assertFalse( new File( arqs[ 0 ] ).exists() || new File( arqs[ 1 ] ).exists() );
			assertTrue( new File( arqs[ 2 ] ).exists() && new File( arqs[ 3 ] ).exists() );
			assertTrue( relatorio.contains( "XML 7121-nfce.xml não foi autorizada e foi apagado!" ) && relatorio.contains( "xml ignorado: 7124-nfce.xml" ), relatorio );
			Gui.executa( tela::dispose );
		}
		finally {
			// File.delete just returns false for files the screen already removed, so this loop
			// may run over all four.
			for ( String a : arqs ) {
				new File( a ).delete();
			}
		}
	}
}
