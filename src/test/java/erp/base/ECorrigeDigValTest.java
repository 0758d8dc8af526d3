/*
 * Checks the digval-correction screen. It writes two XMLs and one .txt with the stray character
 * around the digest value, then runs the processing, answering each dialog up to the completion
 * message. The XMLs must come out cleaned, and the .txt must be reported and left unchanged.
 */
package erp.base;

import static org.junit.jupiter.api.Assertions.assertTrue;

import erp.Gui;
import erp.funcoes.Funcoes;
import erp.nfe.NFeTeste;

import java.io.File;
import java.util.List;

import javax.swing.JButton;

import org.junit.jupiter.api.Test;

/** Fiscal › XMLs › Corrigir digval: the stray "Â" is taken out of every XML in /xmlsgerados; other files are reported and left. */
class ECorrigeDigValTest {

	@Test
	void tiraOCaracterIndevidoDosXmls() throws Exception {

		// The paths are absolute. Only the extension separates the third file from the others.
		String[] arqs = { "/xmlsgerados/7111-nfe.xml", "/xmlsgerados/7112-nfe.xml", "/xmlsgerados/7113-nfe.txt" };
		for ( int i = 0; i < 3; i++ ) {
			// Each file is a processed NF-e whose digVal gets the stray character before and after
			// "abc=".
			Funcoes.gravaArq( arqs[ i ], NFeTeste.nfeProc( NFeTeste.chave( "55", 7, 7111 + i, true ), "2016-07-16T10:00:00-03:00", "12345678000195", "Cliente",
					"1351600000711" + i ).replace( "<nProt>", "<digVal>Â abc=Â</digVal><nProt>" ) );
		}
		try {
			ECorrigeDigVal tela = Gui.abre( ECorrigeDigVal.class, "Fiscal", "XMLs", "Corrigir digval" );
			Gui.clica( Gui.< JButton >campo( tela, "btProcessar" ) );
			// Every dialog is answered until the completion message, and the texts seen are
			// returned for the check below.
			List< String > msgs = Gui.respondeAte( "Processo das NFes concluido!!" );
			assertTrue( msgs.contains( "Extensão não suportada: .txt\nArquivo será ignorado!!" ), msgs.toString() );
			for ( int i = 0; i < 2; i++ ) {
				assertTrue( Funcoes.getTextoArq( arqs[ i ] ).contains( "<digVal>abc=</digVal>" ) );
			}
			assertTrue( Funcoes.getTextoArq( arqs[ 2 ] ).contains( "<digVal>Â abc=Â</digVal>" ) );
			Gui.executa( tela::dispose );
		}
		finally {
			// The files are removed even when an assertion fails.
			for ( String a : arqs ) {
				new File( a ).delete();
			}
		}
	}
}
