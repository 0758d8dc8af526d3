package erp.nfe;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

import org.freedom.componentes.ListaCampos;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;

/**
 * Reads the SEFAZ answers and the NF-e XML, and marks the sale (tipo "1") or purchase (tipo "0")
 * that an answer refers to. The last answer read stays here for the screens to ask.
 */
public class FuncoesNFe400 {

	// Do último retorno lido: o primeiro cStat é o do lote ou da consulta, o segundo o do
	// documento ou evento (protNFe, retEvento).
	private static String cStat = "";

	private static String xMotivo = "";

	private static String cStat2 = "";

	private static String xMotivo2 = "";

	private static OrientacaoRejeicao orientacao = null;

	// Da última NF-e lida por obtemDadosNFe.
	private static String chNFe = "", nProt = "", mod = "", serie = "", nNF = "", tpNF = "", dEmi = "", hEmi = "", dSaiEnt = "", hSaiEnt = "";

	public static String getcStat() {
		return cStat;
	}

	public static String getcStat2() {
		return cStat2;
	}

	public static String getMotivo2() {
		return xMotivo2;
	}

	/** Guidance for the last rejection read, or null when the last answer was no rejection. */
	public static OrientacaoRejeicao getOrientacaoRejeicao() {
		return orientacao;
	}

	public static void limpaRejeicao() {
		cStat = "";
		xMotivo = "";
		cStat2 = "";
		xMotivo2 = "";
		orientacao = null;
	}

	/** Records that the SEFAZ could not be reached, so the guidance tells that. */
	public static void semResposta( Exception e ) {
		limpaRejeicao();
		orientacao = new OrientacaoRejeicao( "", e.toString(), false );
	}

	/** Reads a SEFAZ answer (retEnvEvento, retInutNFe, retConsSitNFe, retConsReciNFe, ...). */
	public static void obtemRetorno( String xml ) throws Exception {
		limpaRejeicao();
		Document doc = ServicoSefaz.lerXml( xml );
		NodeList stats = doc.getElementsByTagNameNS( "*", "cStat" );
		NodeList motivos = doc.getElementsByTagNameNS( "*", "xMotivo" );
		cStat = stats.getLength() > 0 ? stats.item( 0 ).getTextContent().trim() : "";
		xMotivo = motivos.getLength() > 0 ? motivos.item( 0 ).getTextContent().trim() : "";
		if ( stats.getLength() > 1 ) {
			cStat2 = stats.item( 1 ).getTextContent().trim();
			xMotivo2 = motivos.getLength() > 1 ? motivos.item( 1 ).getTextContent().trim() : "";
		}
		// MDF-e answers are told apart by the namespace of their root, so the guidance can speak
		// of an MDF-e instead of a note.
		boolean mdfe = doc.getDocumentElement().getNamespaceURI().endsWith( "/mdfe" );
		// The note's or event's status wins over the batch's, so a processed batch (104) with a
		// rejected note shows that note's rejection. The length test is needed because
		// ehRejeicao("") is true.
		if ( cStat2.length() > 0 && OrientacaoRejeicao.ehRejeicao( cStat2 ) ) {
			orientacao = new OrientacaoRejeicao( cStat2, xMotivo2, mdfe );
		}
		else if ( OrientacaoRejeicao.ehRejeicao( cStat ) ) {
			orientacao = new OrientacaoRejeicao( cStat, xMotivo, mdfe );
		}
		// These two are overwritten by every answer, with "" when it lacks them, so after an
		// answer the getters no longer show the NF-e last read by obtemDadosNFe.
		nProt = ServicoSefaz.texto( doc, "nProt" );
		chNFe = ServicoSefaz.texto( doc, "chNFe" );
	}

	/**
	 * Reads the answer to a consultation of a sale (tipo "1") or purchase (tipo "0") and, when it
	 * authorises the note, stores key, protocol and status "N" on the document. Returns
	 * { autorizada, não autorizada, autorizada nesta resposta, em processamento, houve retorno }.
	 */
	public static boolean[] analisarRetornoNFe( String xml, String espNF, Integer cod, String tipo, String tipoConsulta, int nivelMensagens ) throws Exception {
		obtemRetorno( xml );
		// A resposta a um recibo (104, lote processado) traz a situação da nota no protNFe.
		boolean lote = "104".equals( cStat );
		// Outside a 104 answer, such as consSitNFe, the first cStat already is the note's.
		String st = lote ? cStat2 : cStat;
		// 100 and 150 both count as authorised, the same pair GerarNFeProc accepts.
		boolean autorizada = "100".equals( st ) || "150".equals( st );
		if ( autorizada ) {
			// The values fill CHAVENFECTE, NPROTNFE and STATUSNFE in that order. chNFe or nProt is
			// stored as "" when this answer did not carry it.
			try ( PreparedStatement ps = prepDocto( Aplicativo.con, "UPDATE # SET CHAVENFECTE=?, NPROTNFE=?, STATUSNFE=?", tipo, cod, chNFe, nProt, "N" ) ) {
				ps.executeUpdate();
			}
		}
		if ( nivelMensagens > 0 ) {
			Funcoes.mensagemTemp( "Retorno SEFAZ:\nCódigo: " + st + "\nMotivo: " + ( lote ? xMotivo2 : xMotivo ), "Emissor " + espNF, 2 );
		}
		// [1] is also true when st is empty. [2] needs a protocol number in this answer. [3] looks
		// at the first cStat, the batch's. [4] is false when no cStat came back.
		return new boolean[] { autorizada, OrientacaoRejeicao.ehRejeicao( st ), autorizada && nProt.length() > 0, "105".equals( cStat ), cStat.length() > 0 };
	}

	/** Reads an NF-e, alone or in its nfeProc, for the get* below. */
	public static void obtemDadosNFe( String xml ) throws Exception {
		Document doc = ServicoSefaz.lerXml( xml );
		// Only the first infNFe is read.
		Element inf = (Element) doc.getElementsByTagNameNS( "*", "infNFe" ).item( 0 );
		// Id is "NFe" followed by the 44-digit key, which leaves just the key.
		chNFe = inf.getAttribute( "Id" ).replace( "NFe", "" );
		nProt = ServicoSefaz.texto( doc, "nProt" );
		mod = ServicoSefaz.texto( inf, "mod" );
		serie = ServicoSefaz.texto( inf, "serie" );
		nNF = ServicoSefaz.texto( inf, "nNF" );
		tpNF = ServicoSefaz.texto( inf, "tpNF" );
		String dh = ServicoSefaz.texto( inf, "dhEmi" );
		dEmi = dataBR( dh );
		// For "2024-05-31T14:20:00-03:00", characters 11 to 19 give "14:20:00". Anything shorter
		// gives "".
		hEmi = dh.length() >= 19 ? dh.substring( 11, 19 ) : "";
		// dhSaiEnt may be absent, and then its date and time are both "".
		dh = ServicoSefaz.texto( inf, "dhSaiEnt" );
		dSaiEnt = dataBR( dh );
		hSaiEnt = dh.length() >= 19 ? dh.substring( 11, 19 ) : "";
	}

	/** "2024-05-31T..." as "31/05/2024"; "" stays "". */
	private static String dataBR( String dh ) {
		return dh.length() < 10 ? "" : dh.substring( 8, 10 ) + "/" + dh.substring( 5, 7 ) + "/" + dh.substring( 0, 4 );
	}

	public static String getchNFe() {
		return chNFe;
	}

	public static String getnProt() {
		return nProt;
	}

	public static String getcoddocfisc() {
		return mod;
	}

	public static String getserie() {
		return serie;
	}

	public static String getnNF() {
		return nNF;
	}

	public static String gettpNF() {
		return tpNF;
	}

	public static String getdEmi() {
		return dEmi;
	}

	public static String gethEmi() {
		return hEmi;
	}

	public static String getdSaiEnt() {
		return dSaiEnt;
	}

	public static String gethSaiEnt() {
		return hSaiEnt;
	}

	/** The first DigestValue of the signed XML. */
	public static String getDigestValue( String xml ) throws Exception {
		return ServicoSefaz.texto( ServicoSefaz.lerXml( xml ), "DigestValue" );
	}

	/**
	 * The answer to a receipt consultation, built locally from what the sale has stored, for
	 * joining the signed NF-e into its nfeProc when the real answer was lost.
	 */
	public static String GerarXmlRetorno( String nRec, String cUF, String dhRecbto, String nProt, String chNFe, String digVal ) throws Exception {
		// Gives the batch cStat 104 and the note cStat 100, so analisarRetornoNFe and GerarNFeProc
		// take it as an authorised note. chNFe must be the signed note's key, or GerarNFeProc
		// returns "".
		Element raiz = ServicoSefaz.novaRaiz( ServicoSefaz.NS_NFE, "retConsReciNFe", "4.00" );
		ServicoSefaz.add( raiz, "tpAmb", ServicoSefaz.TP_AMB );
		ServicoSefaz.add( raiz, "verAplic", "Datasystem" );
		ServicoSefaz.add( raiz, "nRec", nRec );
		ServicoSefaz.add( raiz, "cStat", "104" );
		ServicoSefaz.add( raiz, "xMotivo", "Lote processado" );
		ServicoSefaz.add( raiz, "cUF", cUF );
		ServicoSefaz.add( raiz, "dhRecbto", dhRecbto );
		Element prot = ServicoSefaz.add( raiz, "protNFe", null );
		prot.setAttribute( "versao", "4.00" );
		Element inf = ServicoSefaz.add( prot, "infProt", null );
		ServicoSefaz.add( inf, "tpAmb", ServicoSefaz.TP_AMB );
		ServicoSefaz.add( inf, "verAplic", "Datasystem" );
		ServicoSefaz.add( inf, "chNFe", chNFe );
		ServicoSefaz.add( inf, "dhRecbto", dhRecbto );
		ServicoSefaz.add( inf, "nProt", nProt );
		ServicoSefaz.add( inf, "digVal", digVal );
		ServicoSefaz.add( inf, "cStat", "100" );
		ServicoSefaz.add( inf, "xMotivo", "Autorizado o uso da NF-e" );
		return ServicoSefaz.paraTexto( raiz.getOwnerDocument() );
	}

	/** Date and "HH:mm:ss" time as the NF-e writes them: 2024-05-31T14:20:00-03:00. */
	public static String formatarDataNFe310( Date data, String hora ) {
		// A null or blank time means midnight. "14:20" gets ":00" appended. Any other malformed
		// time makes LocalDateTime.parse throw.
		String h = hora == null || hora.trim().isEmpty() ? "00:00:00" : hora.trim();
		LocalDateTime ldt = LocalDateTime.parse( new SimpleDateFormat( "yyyy-MM-dd" ).format( data ) + "T" + ( h.length() == 5 ? h + ":00" : h ) );
		// The offset is that of the machine's default zone on that date.
		return ldt.atZone( ZoneId.systemDefault() ).format( ServicoSefaz.DATA_HORA );
	}

	/**
	 * Pads on the left up to tamanho and never cuts: lpadTo("42", 5, '0') is "00042". A null text
	 * gives tamanho copies of c.
	 */
	public static String lpadTo( String texto, int tamanho, char c ) {
		StringBuilder sb = new StringBuilder( texto == null ? "" : texto );
		while ( sb.length() < tamanho ) {
			sb.insert( 0, c );
		}
		return sb.toString();
	}

	public static String arqXmlToString( String arquivo ) throws IOException {
		return Funcoes.getTextoArq( arquivo );
	}

	public static void setStatusNFe( int cod, String status, String tipo ) throws SQLException {
		try ( PreparedStatement ps = prepDocto( Aplicativo.con, "UPDATE # SET STATUSNFE=?", tipo, cod, status ) ) {
			ps.executeUpdate();
		}
	}

	/** Marks whether the XML went to the customer (VDVENDA.ENVXMLNFE). */
	public static void setEnvXmlToDest( int cod, String enviado, String tipo ) throws SQLException {
		try ( PreparedStatement ps = prepDocto( Aplicativo.con, "UPDATE # SET ENVXMLNFE=?", tipo, cod, enviado ) ) {
			ps.executeUpdate();
		}
	}

	/**
	 * sql (with # for the table) followed by the key of the sale (tipo "1") or purchase (tipo
	 * "0"); the values fill sql's own parameters first.
	 */
	static PreparedStatement prepDocto( Connection con, String sql, String tipo, int cod, String... valores ) throws SQLException {
		// Any tipo other than "0", including null, means a sale.
		boolean compra = "0".equals( tipo );
		String tabela = compra ? "CPCOMPRA" : "VDVENDA";
		// On sales only rows with TIPOVENDA='V' are touched.
		PreparedStatement ps = con.prepareStatement( sql.replace( "#", tabela ) + " WHERE CODEMP=? AND CODFILIAL=? AND "
			+ ( compra ? "CODCOMPRA=?" : "TIPOVENDA='V' AND CODVENDA=?" ) );
		// The values come first, then CODEMP, CODFILIAL and the code. sql must therefore hold
		// exactly as many ? as there are values.
		int i = 1;
		for ( String v : valores ) {
			ps.setString( i++, v );
		}
		ps.setInt( i++, Aplicativo.iCodEmp );
		ps.setInt( i++, ListaCampos.getMasterFilial( tabela ) );
		ps.setInt( i, cod );
		return ps;
	}

	/** Check digit (módulo 11) of the first 43 digits of an access key. */
	static int dvChave( String c43 ) {
		// Weights run 2 to 9 from the rightmost digit and start again at 2. For example "12" gives
		// 2*2 + 1*3 = 7, and 11 - 7 = 4.
		int soma = 0, peso = 2;
		for ( int i = c43.length() - 1; i >= 0; i-- ) {
			soma += ( c43.charAt( i ) - '0' ) * peso;
			peso = peso == 9 ? 2 : peso + 1;
		}
		int resto = soma % 11;
		// A remainder of 0 or 1 gives check digit 0.
		return resto < 2 ? 0 : 11 - resto;
	}
}
