package erp.telas;

import erp.funcoes.Funcoes;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

/**
 * The program's side of the TEF (card payment) client: a request is a file the TEF client reads,
 * its answers are files it writes. Each line is "CCC-SSS = valor": 000-000 the operation (CRT sale,
 * CNF confirmation), 001-000 the request number, 002-000 the document, 003-000 the value in cents,
 * 009-000 the status (0 approved), 010-000 the network, 012-000 the NSU, 027-000 the finalization.
 */
public class TEFDial {

	public TEFDial() {
	}

	/** A yes/no question to the operator. */
	public static boolean perguntaOperador( String pergunta ) {

		return Funcoes.mensagemConfirma( null, pergunta ) == JOptionPane.YES_OPTION;
	}

	/** Asks the TEF client for a card sale of valor; iTef: which TEF (only one here). */
	public boolean vendaPadraoTEFCartao( int iTef, String arqReq, Integer numSolicitacao, int doc, BigDecimal valor, String data, String hora ) {

		// The value goes in cents, rounded half up: 12,345 becomes 1234,5 and then 1235. Date and
		// time keep only their digits, so 10:30:00 becomes 103000.
		return grava( arqReq, "CRT", numSolicitacao, doc, "003-000 = " + valor.movePointRight( 2 ).setScale( 0, RoundingMode.HALF_UP ),
				"022-000 = " + data.replaceAll( "\\D", "" ), "023-000 = " + hora.replaceAll( "\\D", "" ) );
	}

	/** Confirms to the TEF client the approved sale, so that it is not undone. */
	public void confirmacaoPadraoVendaTEFCartao( int iTef, String arqReq, Integer numSolicitacao, int doc, String rede, String nsu,
			String finalizacao ) {

		// A null field is left out of the file, not written empty.
		if ( !grava( arqReq, "CNF", numSolicitacao, doc, rede == null ? null : "010-000 = " + rede, nsu == null ? null : "012-000 = " + nsu,
				finalizacao == null ? null : "027-000 = " + finalizacao ) ) {
			Funcoes.mensagemErro( null, "Não foi possível confirmar a transação TEF.\nEla será desfeita pelo gerenciador TEF." );
		}
	}

	/** Writes the request under another name first, so that the TEF client never reads half of it. */
	private boolean grava( String arqReq, String operacao, Integer numSolicitacao, int doc, String... campos ) {

		List<String> linhas = new ArrayList<String>();
		linhas.add( "000-000 = " + operacao );
		linhas.add( "001-000 = " + numSolicitacao );
		linhas.add( "002-000 = " + doc );
		for ( String campo : campos ) {
			if ( campo != null ) {
				linhas.add( campo );
			}
		}
		// This is always the last line, after any optional fields.
		linhas.add( "999-999 = 0" );
		try {
			Path arq = Paths.get( arqReq );
			// toAbsolutePath gives a bare file name a parent directory; without it getParent would
			// be null.
			Files.createDirectories( arq.toAbsolutePath().getParent() );
			Path tmp = Paths.get( arqReq + ".tmp" );
			// Files.write fails on a character outside ISO-8859-1, and grava then returns false.
			Files.write( tmp, linhas, StandardCharsets.ISO_8859_1 );
			// The temporary file is in the same directory as arqReq. Where the file system cannot
			// move atomically, move fails and grava returns false.
			Files.move( tmp, arq, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE );
			return true;
		}
		catch ( IOException err ) {
			err.printStackTrace();
			return false;
		}
	}

	/** Waits up to iSegundos for the answer arq to request numSolicitacao. */
	public boolean confirmaSolicitacaoTEF( String arq, Integer numSolicitacao, int iSegundos ) {

		// The long multiplication keeps large iSegundos from overflowing. The loop runs at least
		// once, so 0 still checks the answer once.
		long limite = System.currentTimeMillis() + iSegundos * 1000L;
		do {
			// A missing file or field gives "", which never equals a request number.
			if ( getInfoCampo( arq, "001-000" ).equals( String.valueOf( numSolicitacao ) ) ) {
				return true;
			}
			try {
				Thread.sleep( 200 );
			}
			catch ( InterruptedException err ) {
				// The interrupt flag is restored so the caller still sees it.
				Thread.currentThread().interrupt();
				return false;
			}
		}
		while ( System.currentTimeMillis() < limite );
		return false;
	}

	/** The value of campo in the file arq; "" when the file or the field is missing. */
	public String getInfoCampo( String arq, String campo ) {

		try {
			for ( String linha : Files.readAllLines( Paths.get( arq ), StandardCharsets.ISO_8859_1 ) ) {
				int igual = linha.indexOf( '=' );
				// A line without '=' or starting with it is skipped. The first matching line wins,
				// and key and value are trimmed.
				if ( igual > 0 && linha.substring( 0, igual ).trim().equals( campo ) ) {
					return linha.substring( igual + 1 ).trim();
				}
			}
		}
		catch ( IOException err ) {
			// Not written yet (or being replaced): nothing to read.
		}
		return "";
	}

	public void excluiArquivo( String arq ) {

		try {
			Files.deleteIfExists( Paths.get( arq ) );
		}
		catch ( IOException err ) {
			err.printStackTrace();
		}
	}
}
