/*
 * Creates three clients and sales with fixed codes, writes each sale's NF-e XML to /xmlenv, and
 * points the application's mail port at a loopback server whose thread records each SMTP
 * conversation. The processing run must store every key and mark and mail only the two clients
 * with an e-mail, and a second run must send nothing more. The port is put back and the XMLs and
 * report files deleted in finally.
 */
package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import erp.Gui;
import erp.funcoes.Funcoes;
import erp.nfe.NFeTeste;
import erp.telas.Aplicativo;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JButton;

import org.junit.jupiter.api.Test;

/**
 * Fiscal › XMLs › Enviar XMLs aos clientes: the keys of the XMLs in /xmlenv go to the sales of the
 * same number and customer, and each XML is mailed (to a loopback SMTP receiver run here) to a
 * customer with an e-mail, once.
 */
class FEMailXMLTest {

	/**
	 * Report files the processing writes; the first lists the sales found with their keys.
	 */
	private static final String[] RELATORIOS = { "c:\\Vendas encontradas.txt", "c:\\Vendas não encontradas.txt", "c:\\Chaves não encontradas.txt" };

	@Test
	void gravaAChaveEEnviaOXmlAoCliente() throws Exception {

		Gui.login();
		Gui.sql( "DELETE FROM VDVENDA WHERE CODEMP=1 AND CODFILIAL=1 AND TIPOVENDA='V' AND CODVENDA BETWEEN 7081 AND 7083" );
		Gui.sql( "DELETE FROM VDCLIENTE WHERE CODEMP=1 AND CODFILIAL=1 AND CODCLI BETWEEN 7081 AND 7083" );
		// An 11-digit document is stored as CPF, the others as CNPJ; client 7083 gets no e-mail.
		String[] docs = { "70810000000181", "70820000002", "70830000000183" };
		for ( int v = 7081; v <= 7083; v++ ) {
			String doc = docs[ v - 7081 ];
			Gui.sql( "INSERT INTO VDCLIENTE (CODEMP, CODFILIAL, CODCLI, RAZCLI, " + ( doc.length() == 11 ? "CPFCLI" : "CNPJCLI" ) + ", EMAILCLI) VALUES (1, 1, ?, ?, ?, ?)",
					v, "Cliente " + v, doc, v == 7083 ? null : "cliente" + v + "@localhost" );
			Gui.sql( "INSERT INTO VDVENDA (CODEMP, CODFILIAL, TIPOVENDA, CODVENDA, CODEMPCL, CODFILIALCL, CODCLI, CODDOCFISC, SERIE, DOCVENDA, STATUSVENDA) "
					+ "VALUES (1, 1, 'V', ?, 1, 1, ?, '55', '7', ?, 'V3')", v, v, v );
			Funcoes.gravaArq( "/xmlenv/" + v + "-nfe.xml", NFeTeste.nfeProc( NFeTeste.chave( "55", 7, v, true ), "2016-07-16T10:00:00-03:00", doc, "Cliente " + v, "1351600000" + v ) );
		}
		List< String > recebidas = new CopyOnWriteArrayList< String >();
		// The original port is kept so finally can restore it.
		int porta = Aplicativo.portaEmail;
		// Port 0 takes any free port, with a backlog of 5, bound to loopback only; closing it at
		// the end of the try ends the receiver thread's loop.
		try ( ServerSocket smtp = new ServerSocket( 0, 5, InetAddress.getLoopbackAddress() ) ) {
			new Thread( () -> recebe( smtp, recebidas ) ).start();
			Aplicativo.portaEmail = smtp.getLocalPort();
			FEMailXML tela = Gui.abre( FEMailXML.class, "Fiscal", "XMLs", "Enviar XMLs aos clientes" );

			Gui.clica( Gui.< JButton >campo( tela, "btDesbloquear" ) );
			// Unblocking with empty fields fails to parse an empty string as a number, and the
			// error text is shown.
			assertEquals( "Erro ao atualizar!\nFor input string: \"\"", Gui.responde( "OK" ) );

			Gui.clica( Gui.< JButton >campo( tela, "btProcessar" ) );
			Gui.respondeAte( "Processo de envio de e-mail concluido!!" );
			for ( int v = 7081; v <= 7083; v++ ) {
				assertEquals( NFeTeste.chave( "55", 7, v, true ), Gui.valor( "SELECT CHAVENFECTE FROM VDVENDA WHERE TIPOVENDA='V' AND CODVENDA=?", v ) );
			}
			// Only the two clients with an e-mail are marked as sent; 7083 stays null.
			assertEquals( "S S", Gui.valor( "SELECT LIST(ENVXMLNFE, ' ') FROM VDVENDA WHERE TIPOVENDA='V' AND CODVENDA BETWEEN 7081 AND 7082" ) );
			assertNull( Gui.valor( "SELECT ENVXMLNFE FROM VDVENDA WHERE TIPOVENDA='V' AND CODVENDA=7083" ) );
			assertEquals( 2, recebidas.size() );
			for ( int v = 7081; v <= 7082; v++ ) {
				// Each message must go to its client's address and carry that sale's XML as an
				// attachment.
				String para = "RCPT TO:<cliente" + v + "@localhost>", anexo = "filename=\"" + v + "-nfe.xml\"";
				assertTrue( recebidas.stream().anyMatch( m -> m.contains( para ) && m.contains( anexo ) ), para );
			}
			assertTrue( Funcoes.getTextoArq( RELATORIOS[ 0 ] ).contains( "7082   /   " + NFeTeste.chave( "55", 7, 7082, true ) ) );

			// Sent XMLs are not sent again.
			Gui.clica( Gui.< JButton >campo( tela, "btProcessar" ) );
			Gui.respondeAte( "Processo de envio de e-mail concluido!!" );
			assertEquals( 2, recebidas.size() );
			// After the second run each sale's EMMANUT is N.
			assertEquals( "N N N", Gui.valor( "SELECT LIST(COALESCE(EMMANUT, '-'), ' ') FROM VDVENDA WHERE TIPOVENDA='V' AND CODVENDA BETWEEN 7081 AND 7083" ) );
			Gui.executa( tela::dispose );
		}
		finally {
			// Restores the port even when an assertion fails.
			Aplicativo.portaEmail = porta;
			for ( int v = 7081; v <= 7083; v++ ) {
				new File( "/xmlenv/" + v + "-nfe.xml" ).delete();
			}
			for ( String r : RELATORIOS ) {
				new File( r ).delete();
			}
		}
	}

	/** A loopback SMTP receiver: accepts every message and keeps each conversation. */
	private static void recebe( ServerSocket smtp, List< String > recebidas ) {

		// Serves one connection at a time until the socket closes; accept then throws, the catch
		// swallows it and the loop sees isClosed.
		while ( !smtp.isClosed() ) {
			try ( Socket s = smtp.accept();
					BufferedReader in = new BufferedReader( new InputStreamReader( s.getInputStream(), "UTF-8" ) );
					PrintWriter out = new PrintWriter( s.getOutputStream(), true ) ) {
				StringBuilder conversa = new StringBuilder();
				out.print( "220 localhost\r\n" );
				out.flush();
				boolean dados = false;
				for ( String l; ( l = in.readLine() ) != null; ) {
					conversa.append( l ).append( '\n' );
					// Inside DATA only the lone dot line gets a reply (250); outside it, DATA gets
					// 354, QUIT 221 and any other command 250.
					String resp = dados ? ( l.equals( "." ) ? "250 OK" : null ) : l.startsWith( "DATA" ) ? "354 Envie" : l.startsWith( "QUIT" ) ? "221 Tchau" : "250 OK";
					// DATA enters message mode and the lone dot leaves it.
					dados = dados ? !l.equals( "." ) : l.startsWith( "DATA" );
					if ( resp != null ) {
						out.print( resp + "\r\n" );
						out.flush();
					}
					if ( l.startsWith( "QUIT" ) ) {
						break;
					}
				}
				// The whole conversation, commands and message, is kept for the checks; the
				// copy-on-write list lets this thread add while the test reads.
				recebidas.add( conversa.toString() );
			}
			catch ( Exception e ) {
				// The socket closed at the end of the test.
			}
		}
	}
}
