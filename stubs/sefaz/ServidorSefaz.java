// Stand-in for the SEFAZ web services of NF-e 4.00 / NFC-e and MDF-e (events: cancelamento and
// carta de correção; inutilização; consultation by key and by receipt), which can't be reached
// here. A loopback HTTP server: POST the request XML, get the answer XML, chosen from the
// request's content. It verifies the XML-DSig signatures for real and keeps in memory the events
// and voided ranges it registered. Start: java -cp <classes> sefaz.ServidorSefaz [port, 8089]
package sefaz;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Each request is parsed namespace-aware and sent by its root element's local name to the event,
 * voiding or situation handler, and any exception while parsing or handling becomes a 225 answer.
 * The event handler's registered cancellations are what the situation handler later reports as
 * 101. The voided ranges are checked and added under one lock, so two overlapping requests can't
 * both be accepted.
 */
public class ServidorSefaz {

	private static final String VER_APLIC = "SEFAZ-STANDIN";

	private static final DateTimeFormatter DATA_HORA = DateTimeFormatter.ofPattern( "yyyy-MM-dd'T'HH:mm:ssxxx" );

	/** Registered events: key + tpEvento + nSeqEvento. */
	private static final Set<String> eventos = ConcurrentHashMap.newKeySet();

	/** Keys with a registered cancellation. */
	private static final Set<String> canceladas = ConcurrentHashMap.newKeySet();

	/** Voided ranges: { "cnpj mod serie", first, last }. */
	private static final List<Object[]> inutilizadas = new CopyOnWriteArrayList<Object[]>();

	private static final AtomicLong protocolos = new AtomicLong();

	public static void main( String[] args ) throws IOException {
		int porta = args.length > 0 ? Integer.parseInt( args[ 0 ] ) : 8089;
		HttpServer servidor = HttpServer.create( new InetSocketAddress( InetAddress.getLoopbackAddress(), porta ), 0 );
		servidor.createContext( "/", ServidorSefaz::atender );
		servidor.start();
		System.out.println( "SEFAZ stand-in em http://localhost:" + porta + "/" );
	}

	private static void atender( HttpExchange ex ) throws IOException {
		String resposta;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware( true );
			// The body is read as bare XML with no SOAP envelope, unlike the real SEFAZ services,
			// which take and return SOAP 1.2 messages.
			Element raiz = dbf.newDocumentBuilder().parse( new ByteArrayInputStream( ex.getRequestBody().readAllBytes() ) ).getDocumentElement();
			switch ( raiz.getLocalName() ) {
				case "envEvento":
					resposta = evento( raiz );
					break;
				case "inutNFe":
					resposta = inutilizacao( raiz );
					break;
				case "consSitNFe":
					resposta = situacao( raiz );
					break;
				case "consReciNFe":
					// Every receipt query gets 106 here, even for a batch the caller sent, while
					// the real service gives the processing result of a batch it received.
					resposta = "<retConsReciNFe versao=\"4.00\" xmlns=\"" + raiz.getNamespaceURI() + "\"><tpAmb>2</tpAmb><verAplic>" + VER_APLIC
						+ "</verAplic><nRec>" + texto( raiz, "nRec" ) + "</nRec><cStat>106</cStat><xMotivo>Lote não localizado</xMotivo></retConsReciNFe>";
					break;
				default:
					resposta = rejeicao( raiz.getNamespaceURI(), "244", "Rejeição: Serviço não atendido: " + raiz.getLocalName() );
			}
		}
		catch ( Exception e ) {
			resposta = rejeicao( "http://www.portalfiscal.inf.br/nfe", "225", "Rejeição: Falha no Schema XML" );
		}
		byte[] b = resposta.getBytes( StandardCharsets.UTF_8 );
		ex.getResponseHeaders().set( "Content-Type", "application/xml; charset=UTF-8" );
		ex.sendResponseHeaders( 200, b.length );
		try ( OutputStream os = ex.getResponseBody() ) {
			os.write( b );
		}
	}

	private static String rejeicao( String ns, String cStat, String xMotivo ) {
		return "<retorno xmlns=\"" + ns + "\"><tpAmb>2</tpAmb><verAplic>" + VER_APLIC + "</verAplic><cStat>" + cStat + "</cStat><xMotivo>" + xMotivo
			+ "</xMotivo></retorno>";
	}

	/** Batch of events (NF-e chNFe or MDF-e chMDFe): 128 with each event's own answer. */
	private static String evento( Element lote ) {
		String ns = lote.getNamespaceURI();
		StringBuilder ret = new StringBuilder();
		NodeList lista = lote.getElementsByTagNameNS( ns, "evento" );
		for ( int i = 0; i < lista.getLength(); i++ ) {
			Element evento = (Element) lista.item( i );
			if ( evento.getElementsByTagNameNS( XMLSignature.XMLNS, "Signature" ).getLength() == 0 ) {
				return rejeicao( ns, "225", "Rejeição: Falha no Schema XML do lote de eventos: evento sem assinatura" );
			}
			Element inf = (Element) evento.getElementsByTagNameNS( ns, "infEvento" ).item( 0 );
			String tag = texto( inf, "chMDFe" ).isEmpty() ? "chNFe" : "chMDFe";
			String chave = texto( inf, tag ), tp = texto( inf, "tpEvento" ), seq = texto( inf, "nSeqEvento" );
			String cStat = "135", xMotivo = "Evento registrado e vinculado " + ( tag.equals( "chNFe" ) ? "a NF-e" : "ao MDF-e" ), nProt = "";
			if ( !assinaturaValida( evento, inf ) ) {
				cStat = "297";
				xMotivo = "Rejeição: Assinatura difere do calculado";
			}
			else if ( !chaveValida( chave ) ) {
				cStat = "236";
				xMotivo = "Rejeição: Chave de Acesso com dígito verificador inválido";
			}
			else if ( !eventos.add( chave + tp + seq ) ) {
				cStat = "573";
				xMotivo = "Rejeição: Duplicidade de evento";
			}
			else {
				nProt = protocolo( chave );
				if ( "110111".equals( tp ) ) {
					canceladas.add( chave );
				}
			}
			ret.append( "<retEvento versao=\"" ).append( evento.getAttribute( "versao" ) ).append( "\"><infEvento><tpAmb>2</tpAmb><verAplic>" ).append( VER_APLIC )
				.append( "</verAplic><cOrgao>" ).append( texto( inf, "cOrgao" ) ).append( "</cOrgao><cStat>" ).append( cStat ).append( "</cStat><xMotivo>" )
				.append( xMotivo ).append( "</xMotivo><" ).append( tag ).append( '>' ).append( chave ).append( "</" ).append( tag ).append( "><tpEvento>" ).append( tp )
				.append( "</tpEvento><nSeqEvento>" ).append( seq ).append( "</nSeqEvento><dhRegEvento>" ).append( agora() ).append( "</dhRegEvento>" )
				.append( nProt.isEmpty() ? "" : "<nProt>" + nProt + "</nProt>" ).append( "</infEvento></retEvento>" );
		}
		return "<retEnvEvento versao=\"" + lote.getAttribute( "versao" ) + "\" xmlns=\"" + ns + "\"><idLote>" + texto( lote, "idLote" )
			+ "</idLote><tpAmb>2</tpAmb><verAplic>" + VER_APLIC + "</verAplic><cStat>128</cStat><xMotivo>Lote de Evento Processado</xMotivo>" + ret
			+ "</retEnvEvento>";
	}

	/** Voiding of a range of numbers: 102, or 256 when part of it was voided before. */
	private static String inutilizacao( Element inut ) {
		String ns = inut.getNamespaceURI();
		if ( inut.getElementsByTagNameNS( XMLSignature.XMLNS, "Signature" ).getLength() == 0 ) {
			return rejeicao( ns, "225", "Rejeição: Falha no Schema XML: pedido sem assinatura" );
		}
		Element inf = (Element) inut.getElementsByTagNameNS( ns, "infInut" ).item( 0 );
		String serie = texto( inf, "CNPJ" ) + " " + texto( inf, "mod" ) + " " + texto( inf, "serie" );
		long ini = Long.parseLong( texto( inf, "nNFIni" ) ), fim = Long.parseLong( texto( inf, "nNFFin" ) );
		String cStat = "102", xMotivo = "Inutilização de número homologado", nProt = "";
		if ( !assinaturaValida( inut, inf ) ) {
			cStat = "297";
			xMotivo = "Rejeição: Assinatura difere do calculado";
		}
		else {
			synchronized ( inutilizadas ) {
				for ( Object[] f : inutilizadas ) {
					if ( f[ 0 ].equals( serie ) && ini <= (Long) f[ 2 ] && fim >= (Long) f[ 1 ] ) {
						cStat = "256";
						xMotivo = "Rejeição: Uma NF-e da faixa já está inutilizada na Base de dados da SEFAZ";
					}
				}
				if ( "102".equals( cStat ) ) {
					inutilizadas.add( new Object[] { serie, ini, fim } );
					nProt = protocolo( texto( inf, "cUF" ) );
				}
			}
		}
		return "<retInutNFe versao=\"4.00\" xmlns=\"" + ns + "\"><infInut><tpAmb>2</tpAmb><verAplic>" + VER_APLIC + "</verAplic><cStat>" + cStat
			+ "</cStat><xMotivo>" + xMotivo + "</xMotivo><cUF>" + texto( inf, "cUF" ) + "</cUF><ano>" + texto( inf, "ano" ) + "</ano><CNPJ>" + texto( inf, "CNPJ" )
			+ "</CNPJ><mod>" + texto( inf, "mod" ) + "</mod><serie>" + texto( inf, "serie" ) + "</serie><nNFIni>" + ini + "</nNFIni><nNFFin>" + fim
			+ "</nNFFin><dhRecbto>" + agora() + "</dhRecbto>" + ( nProt.isEmpty() ? "" : "<nProt>" + nProt + "</nProt>" ) + "</infInut></retInutNFe>";
	}

	/**
	 * Situation of a note by key: any key with a valid check digit counts as authorised (100), with
	 * a protocol made from the key; 101 once a cancellation was registered here.
	 */
	private static String situacao( Element cons ) {
		String ns = cons.getNamespaceURI(), chave = texto( cons, "chNFe" );
		if ( !chaveValida( chave ) ) {
			return rejeicao( ns, "236", "Rejeição: Chave de Acesso com dígito verificador inválido" );
		}
		// A key that passes the check digit is reported as authorised even if no note was ever
		// sent, whereas the real service answers 217 for a note it does not hold.
		boolean cancelada = canceladas.contains( chave );
		String dh = agora();
		return "<retConsSitNFe versao=\"4.00\" xmlns=\"" + ns + "\"><tpAmb>2</tpAmb><verAplic>" + VER_APLIC + "</verAplic><cStat>"
			+ ( cancelada ? "101</cStat><xMotivo>Cancelamento de NF-e homologado" : "100</cStat><xMotivo>Autorizado o uso da NF-e" ) + "</xMotivo><cUF>"
			+ chave.substring( 0, 2 ) + "</cUF><dhRecbto>" + dh + "</dhRecbto><chNFe>" + chave + "</chNFe><protNFe versao=\"4.00\"><infProt><tpAmb>2</tpAmb><verAplic>"
			+ VER_APLIC + "</verAplic><chNFe>" + chave + "</chNFe><dhRecbto>" + dh + "</dhRecbto><nProt>1" + chave.substring( 0, 4 ) + chave.substring( 34 )
			+ "</nProt><cStat>100</cStat><xMotivo>Autorizado o uso da NF-e</xMotivo></infProt></protNFe></retConsSitNFe>";
	}

	/** The signature beside inf is valid and signs inf itself. */
	private static boolean assinaturaValida( Element pai, Element inf ) {
		try {
			inf.setIdAttribute( "Id", true );
			Element sig = (Element) pai.getElementsByTagNameNS( XMLSignature.XMLNS, "Signature" ).item( 0 );
			DOMValidateContext ctx = new DOMValidateContext( new KeySelector() {

				// The public key is taken from the first X509 certificate in the signature, with
				// no check of its validity, issuer or holder, which the real service checks before
				// accepting a signature.
				public KeySelectorResult select( KeyInfo ki, Purpose p, AlgorithmMethod m, XMLCryptoContext c ) throws KeySelectorException {
					for ( Object o : ki.getContent() ) {
						for ( Object x : o instanceof X509Data ? ( (X509Data) o ).getContent() : List.of() ) {
							if ( x instanceof X509Certificate ) {
								PublicKey chave = ( (X509Certificate) x ).getPublicKey();
								return () -> chave;
							}
						}
					}
					throw new KeySelectorException( "Assinatura sem certificado" );
				}
			}, sig );
			// The NF-e layout signs with RSA-SHA1, which the JDK's secure validation refuses.
			ctx.setProperty( "org.jcp.xml.dsig.secureValidation", Boolean.FALSE );
			XMLSignature assinatura = XMLSignatureFactory.getInstance( "DOM" ).unmarshalXMLSignature( ctx );
			Reference ref = (Reference) assinatura.getSignedInfo().getReferences().get( 0 );
			return ref.getURI().equals( "#" + inf.getAttribute( "Id" ) ) && assinatura.validate( ctx );
		}
		catch ( Exception e ) {
			return false;
		}
	}

	/** 44 digits whose last is the módulo 11 check digit of the others. */
	private static boolean chaveValida( String chave ) {
		if ( !chave.matches( "\\d{44}" ) ) {
			return false;
		}
		int soma = 0, peso = 2;
		for ( int i = 42; i >= 0; i-- ) {
			soma += ( chave.charAt( i ) - '0' ) * peso;
			peso = peso == 9 ? 2 : peso + 1;
		}
		int dv = soma % 11 < 2 ? 0 : 11 - soma % 11;
		return chave.charAt( 43 ) - '0' == dv;
	}

	/** 15 digits: 1, the UF code, the year and a counter. */
	private static String protocolo( String chaveOuUF ) {
		return "1" + chaveOuUF.substring( 0, 2 ) + OffsetDateTime.now().format( DateTimeFormatter.ofPattern( "yy" ) )
			+ String.format( "%010d", protocolos.incrementAndGet() );
	}

	private static String agora() {
		return OffsetDateTime.now().format( DATA_HORA );
	}

	private static String texto( Element e, String nome ) {
		NodeList nl = e.getElementsByTagNameNS( "*", nome );
		return nl.getLength() == 0 ? "" : nl.item( 0 ).getTextContent().trim();
	}
}
