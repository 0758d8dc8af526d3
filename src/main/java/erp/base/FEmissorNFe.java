/*
 * Constructing the screen starts an external program from a fixed command line through
 * Runtime.exec; if that throws IOException, the user only gets an informational message.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.telas.EDetalhe;

import java.io.IOException;

public class FEmissorNFe extends EDetalhe {

	private static final long serialVersionUID = 1L;

	public FEmissorNFe() {
		String sPrograma = "/WINDOWS/system32/javaws.exe " + 
		"\"/Documents and Settings/Administrador/Dados de aplicativos/Sun/Java/Deployment/cache/6.0/61/3eaefe7d-7ee86325\"";
        try {
        	Runtime.getRuntime().exec( sPrograma );
        } catch(IOException e) {
            Funcoes.mensagemInforma(null,"Não possível executar o programa!\nContacte a assistencia!");
        }
		
	}
}
