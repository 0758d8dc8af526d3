package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import erp.Gui;

import javax.swing.JButton;

import org.freedom.componentes.Navegador;
import org.junit.jupiter.api.Test;

/**
 * Manutenção › Preferências › Servidores remotos: registers two servers of this machine's Firebird and
 * tests the connection to each, the second with a wrong port; a server without host isn't tried.
 */
class ECadServidorTest {

	/**
	 * Must match the path of this machine's Firebird database, and the saved rows are selected by
	 * it.
	 */
	private static final String BANCO = "/var/lib/firebird/3.0/data/datasystem.fdb";

	@Test
	void cadastraOsServidoresETestaAConexao() throws Exception {

		Gui.sql( "DELETE FROM SGSERVIDOR WHERE CODSERV BETWEEN 17000 AND 17999" );
		ECadServidor tela = Gui.abre( ECadServidor.class, "Manutenção", "Preferências", "Servidores remotos" );
		// The navigator's buttons are indexed by the Navegador.BT_ constants.
		JButton[] bt = Gui.campo( tela.nav, "botoes" );
		JButton btTestar = Gui.campo( tela, "btTestar" );
		for ( int serv = 17001; serv <= 17002; serv++ ) {
			Gui.executa( bt[ Navegador.BT_NOVO ]::doClick );
			Gui.digita( tela, "txtCodServ", String.valueOf( serv ) );
			Gui.digita( tela, "txtDescServ", "FILIAL " + serv );
			Gui.digita( tela, "txtHostServ", "localhost" );
			// 3050 is Firebird's default port. The test expects the connection on 3059 to fail.
			Gui.digita( tela, "txtPortServ", serv == 17001 ? "3050" : "3059" );
			Gui.digita( tela, "txtPathServ", BANCO );
			Gui.executa( bt[ Navegador.BT_SALVAR ]::doClick );
		}
		// User, password and the active flag are not typed; the screen fills them in.
		assertEquals( "FILIAL 17001 localhost 3050 SYSDBA masterkey S|FILIAL 17002 localhost 3059 SYSDBA masterkey S", Gui.valor( "SELECT LIST(DESCSERV||' '"
				+ "||HOSTSERV||' '||PORTSERV||' '||USERSERV||' '||PASSSERV||' '||ATIVOSERV, '|') FROM (SELECT * FROM SGSERVIDOR WHERE CODEMP=1 AND CODFILIAL=1 "
				+ "AND CODSERV BETWEEN 17001 AND 17002 AND PATHSERV=? ORDER BY CODSERV)", BANCO ) );

		Gui.digita( tela, "txtCodServ", "17001" );
		Gui.clica( btTestar );
		// The URL is built from host, port and path with encoding ISO8859_1.
		assertEquals( "Conexão estabelecida com SUCESSO!\n\njdbc:firebirdsql://localhost:3050/" + BANCO + "?encoding=ISO8859_1", resultado() );

		Gui.digita( tela, "txtCodServ", "17002" );
		Gui.clica( btTestar );
		String msg = resultado();
		assertTrue( msg.startsWith( "Falha na conexão!\nVerifique o DDNS, porta" ), msg );

		// With the host empty the screen refuses before trying to connect.
		Gui.digita( tela, "txtHostServ", "" );
		Gui.clica( btTestar );
		assertEquals( "Preencha o Host e o Caminho do banco para testar.", Gui.responde( "OK" ) );
		Gui.executa( tela::dispose );
	}

	/** Answers the "Testando conexão" notice and gives the message of the test's outcome. */
	private static String resultado() throws Exception {

		String msg;
		// Skips "Testando conexão" notices until the message of the outcome comes.
		while ( ( msg = Gui.responde( "OK" ) ).startsWith( "Testando conexão" ) ) {
			// The notice closes itself after two seconds, or here.
		}
		return msg;
	}
}
