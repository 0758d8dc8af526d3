// Stands in for the outside org.freedom component library (org.freedom.componentes), written from its callers.
package org.freedom.componentes;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Sends one e-mail with one file attached over SMTP (a plain client: SSL from the start or
 * STARTTLS when the server offers it, AUTH PLAIN when authentication is on).
 */
public class SendMail {

	private final String servidor;

	private final int porta;

	private final boolean autentica;

	private final boolean ssl;

	/** con: the callers' connection; sending needs none. */
	public SendMail( String servidor, int porta, boolean autentica, boolean ssl, Connection con ) {

		this.servidor = servidor;
		this.porta = porta;
		this.autentica = autentica;
		this.ssl = ssl;
	}

	/**
	 * Sends texto from usuario to para (several addresses separated by ; or ,) with the file
	 * arquivo of pasta attached (pasta null: the default folder /xmlenv). True when the server
	 * accepted the message.
	 */
	public boolean sendMail( String usuario, String para, String assunto, String texto, String arquivo, String senha, String pasta ) {

		File anexo = new File( pasta == null ? "/xmlenv" : pasta, arquivo );
		try {
			byte[] dados = Files.readAllBytes( anexo.toPath() );
			Socket s = ssl ? SSLSocketFactory.getDefault().createSocket( servidor, porta ) : new Socket( servidor, porta );
			try {
				s.setSoTimeout( 60000 );
				Conversa c = new Conversa( s );
				c.espera( 220 );
				String ehlo = c.comando( "EHLO localhost", 250 );
				if ( !ssl && ehlo.toUpperCase().contains( "STARTTLS" ) ) {
					c.comando( "STARTTLS", 220 );
					s = ( (SSLSocketFactory) SSLSocketFactory.getDefault() ).createSocket( s, servidor, porta, true );
					( (SSLSocket) s ).startHandshake();
					c = new Conversa( s );
					c.comando( "EHLO localhost", 250 );
				}
				if ( autentica ) {
					String plano = "\0" + usuario + "\0" + ( senha == null ? "" : senha );
					c.comando( "AUTH PLAIN " + Base64.getEncoder().encodeToString( plano.getBytes( StandardCharsets.UTF_8 ) ), 235 );
				}
				c.comando( "MAIL FROM:<" + usuario + ">", 250 );
				for ( String dest : para.split( "[;,]" ) ) {
					if ( dest.trim().length() > 0 ) {
						c.comando( "RCPT TO:<" + dest.trim() + ">", 250 );
					}
				}
				c.comando( "DATA", 354 );
				c.escreve( mensagem( usuario, para, assunto, texto, anexo.getName(), dados ) + "\r\n." );
				c.espera( 250 );
				c.comando( "QUIT", 221 );
			}
			finally {
				s.close();
			}
			return true;
		}
		catch ( IOException e ) {
			System.err.println( "SendMail: " + para + ": " + e.getMessage() );
			return false;
		}
	}

	private static String mensagem( String de, String para, String assunto, String texto, String nomeAnexo, byte[] anexo ) {

		String limite = "----=_Parte_" + System.currentTimeMillis();
		Base64.Encoder mime = Base64.getMimeEncoder( 76, "\r\n".getBytes( StandardCharsets.US_ASCII ) );
		StringBuilder sb = new StringBuilder();
		sb.append( "From: " ).append( de ).append( "\r\n" );
		sb.append( "To: " ).append( para.replace( ';', ',' ) ).append( "\r\n" );
		sb.append( "Subject: =?UTF-8?B?" ).append( Base64.getEncoder().encodeToString( assunto.getBytes( StandardCharsets.UTF_8 ) ) ).append( "?=\r\n" );
		sb.append( "Date: " ).append( new SimpleDateFormat( "EEE, dd MMM yyyy HH:mm:ss Z", Locale.US ).format( new Date() ) ).append( "\r\n" );
		sb.append( "MIME-Version: 1.0\r\n" );
		sb.append( "Content-Type: multipart/mixed; boundary=\"" ).append( limite ).append( "\"\r\n\r\n" );
		sb.append( "--" ).append( limite ).append( "\r\n" );
		sb.append( "Content-Type: text/plain; charset=UTF-8\r\nContent-Transfer-Encoding: base64\r\n\r\n" );
		sb.append( mime.encodeToString( texto.getBytes( StandardCharsets.UTF_8 ) ) ).append( "\r\n" );
		sb.append( "--" ).append( limite ).append( "\r\n" );
		sb.append( "Content-Type: application/octet-stream; name=\"" ).append( nomeAnexo ).append( "\"\r\n" );
		sb.append( "Content-Transfer-Encoding: base64\r\n" );
		sb.append( "Content-Disposition: attachment; filename=\"" ).append( nomeAnexo ).append( "\"\r\n\r\n" );
		sb.append( mime.encodeToString( anexo ) ).append( "\r\n" );
		sb.append( "--" ).append( limite ).append( "--" );
		return sb.toString();
	}

	/** Commands and replies over one connection. */
	private static class Conversa {

		private final BufferedReader in;

		private final OutputStream out;

		Conversa( Socket s ) throws IOException {

			in = new BufferedReader( new InputStreamReader( s.getInputStream(), StandardCharsets.US_ASCII ) );
			out = s.getOutputStream();
		}

		void escreve( String linha ) throws IOException {

			out.write( ( linha + "\r\n" ).getBytes( StandardCharsets.UTF_8 ) );
			out.flush();
		}

		String comando( String linha, int esperado ) throws IOException {

			escreve( linha );
			return espera( esperado );
		}

		/** Reads a reply (all its lines) and checks its code. */
		String espera( int esperado ) throws IOException {

			StringBuilder sb = new StringBuilder();
			String l;
			do {
				l = in.readLine();
				if ( l == null ) {
					throw new IOException( "conexão encerrada pelo servidor" );
				}
				sb.append( l ).append( '\n' );
			}
			while ( l.length() > 3 && l.charAt( 3 ) == '-' );
			int cod = l.matches( "^\\d{3}.*" ) ? Integer.parseInt( l.substring( 0, 3 ) ) : 0;
			if ( cod != esperado && !( esperado == 250 && cod == 251 ) ) {
				throw new IOException( sb.toString().trim() );
			}
			return sb.toString();
		}
	}
}
