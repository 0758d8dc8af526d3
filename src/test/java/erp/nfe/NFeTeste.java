package erp.nfe;

import erp.Gui;
import erp.telas.Aplicativo;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import sefaz.ServidorSefaz;

/** What the NF-e tests share: the SEFAZ stand-in with the A1 test certificate, and access keys of the branch. */
public final class NFeTeste {

	private static boolean iniciada = false;

	private NFeTeste() {
	}

	/**
	 * Once a run: makes the test certificate with keytool in a temporary folder, starts the SEFAZ
	 * stand-in on a free loopback port and points erp.ini's nfe.* settings at them (a settings file
	 * read over the one loaded at login).
	 */
	public static synchronized void sefaz() throws Exception {

		Gui.programa();
		if ( iniciada ) {
			return;
		}
		File pasta = Files.createTempDirectory( "sefaz" ).toFile();
		File cert = new File( pasta, "certificado.p12" ), ini = new File( pasta, "erp.ini" );
		// The password given to the script has to match nfe.certificado.senha written into erp.ini
		// below.
		Process p = new ProcessBuilder( "bash", "stubs/sefaz/certificado-teste.sh", cert.getPath(), "teste123" ).inheritIO().start();
		if ( p.waitFor() != 0 ) {
			throw new AssertionError( "keytool não fez o certificado" );
		}
		int porta;
		// Port 0 lets the system pick a free loopback port; the socket is closed again so
		// ServidorSefaz can bind it.
		try ( ServerSocket s = new ServerSocket( 0, 1, InetAddress.getLoopbackAddress() ) ) {
			porta = s.getLocalPort();
		}
		ServidorSefaz.main( new String[] { String.valueOf( porta ) } );
		Files.write( ini.toPath(), ( "nfe.sefaz.url=http://localhost:" + porta + "/nfe\nnfe.certificado=" + cert.getPath()
				+ "\nnfe.certificado.senha=teste123\n" ).getBytes( StandardCharsets.ISO_8859_1 ) );
		Aplicativo.setLookAndFeel( ini.getPath() );
		// deleteOnExit removes in reverse order of registration, so the two files go before their
		// folder, which must be empty.
		for ( File f : new File[] { pasta, cert, ini } ) {
			f.deleteOnExit();
		}
		// Set only after every step worked; a failure leaves it false and the next call starts
		// over.
		iniciada = true;
	}

	/** Key of the branch (SP, CNPJ 11222333000181, July 2016); certa false spoils its check digit. */
	public static String chave( String mod, int serie, int numero, boolean certa ) {

		// Layout: cUF 35, 1607, CNPJ, mod, serie (3), nNF (9), tpEmis 1, cNF (8). With mod "55",
		// serie 1 and numero 42 this is 43 digits ending in 550010000000421 followed by 00000042.
		String c = "351607" + "11222333000181" + mod + FuncoesNFe400.lpadTo( "" + serie, 3, '0' ) + FuncoesNFe400.lpadTo( "" + numero, 9, '0' ) + "1"
				+ FuncoesNFe400.lpadTo( "" + numero, 8, '0' );
		int dv = FuncoesNFe400.dvChave( c );
		// (dv + 1) % 10 always differs from dv; 9 wraps to 0.
		return c + ( certa ? dv : ( dv + 1 ) % 10 );
	}

	/**
	 * A processed NF-e (nfeProc) as the XML tools read it: number and series from the key, the
	 * branch as issuer, a customer by CNPJ (14 digits) or CPF (11); an empty nProt leaves out the protocol.
	 */
	public static String nfeProc( String chave, String dhEmi, String doc, String nome, String nProt ) {

		// Any length other than 11 is taken as a CNPJ.
		String tipo = doc.length() == 11 ? "CPF" : "CNPJ";
		// Offsets follow the key: 6–20 CNPJ, 20–22 mod, 22–25 serie, 25–34 nNF. parseInt drops the
		// padding, so "001" becomes 1.
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><nfeProc versao=\"4.00\" xmlns=\"" + ServicoSefaz.NS_NFE + "\"><NFe><infNFe Id=\"NFe" + chave
				+ "\" versao=\"4.00\"><ide><cUF>35</cUF><mod>" + chave.substring( 20, 22 ) + "</mod><serie>" + Integer.parseInt( chave.substring( 22, 25 ) )
				+ "</serie><nNF>" + Integer.parseInt( chave.substring( 25, 34 ) ) + "</nNF><dhEmi>" + dhEmi + "</dhEmi><tpNF>1</tpNF></ide><emit><CNPJ>"
				+ chave.substring( 6, 20 ) + "</CNPJ><xNome>Exemplo Produção Ltda</xNome></emit><dest><" + tipo + ">" + doc + "</" + tipo + "><xNome>" + nome
				+ "</xNome></dest></infNFe></NFe>" + ( nProt.isEmpty() ? ""
						: "<protNFe versao=\"4.00\"><infProt><tpAmb>2</tpAmb><chNFe>" + chave + "</chNFe><nProt>" + nProt + "</nProt><cStat>100</cStat></infProt></protNFe>" )
				+ "</nfeProc>";
	}
}
