package erp.nfe;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import erp.telas.Aplicativo;

/**
 * What the NF-e, NFC-e and MDF-e classes share: the XML (DOM) read and written, the XML-DSig
 * signature with the A1 certificate and the post to the SEFAZ web service named in erp.ini.
 */
public final class ServicoSefaz {

	public static final String NS_NFE = "http://www.portalfiscal.inf.br/nfe";

	/** Ambiente 2 (homologação): nenhuma nota daqui tem valor fiscal. */
	public static final String TP_AMB = "2";

	/** Data e hora como a NF-e as escreve: 2024-05-31T14:20:00-03:00. */
	public static final DateTimeFormatter DATA_HORA = DateTimeFormatter.ofPattern( "yyyy-MM-dd'T'HH:mm:ssxxx" );

	static {
		// The SEFAZ refuses base64 values broken into lines (&#13;) inside the signature.
		System.setProperty( "com.sun.org.apache.xml.internal.security.ignoreLineBreaks", "true" );
	}

	private ServicoSefaz() {
	}

	public static Document lerXml( String xml ) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Without namespace awareness, getElementsByTagNameNS("*", ...) throughout these classes
		// would find nothing.
		dbf.setNamespaceAware( true );
		return dbf.newDocumentBuilder().parse( new ByteArrayInputStream( xml.getBytes( StandardCharsets.UTF_8 ) ) );
	}

	/** Documento novo com a raiz no namespace dado. */
	public static Element novaRaiz( String ns, String nome, String versao ) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware( true );
		Document doc = dbf.newDocumentBuilder().newDocument();
		Element raiz = doc.createElementNS( ns, nome );
		// Every root gets versao. novaRaiz is also used for the answer built by GerarXmlRetorno.
		raiz.setAttribute( "versao", versao );
		doc.appendChild( raiz );
		return raiz;
	}

	/** Acrescenta ao pai um filho do mesmo namespace; o texto nulo deixa o filho vazio. */
	public static Element add( Element pai, String nome, Object texto ) {
		// The child takes the parent's namespace, so the whole tree stays in the NF-e namespace
		// with no prefix.
		Element e = pai.getOwnerDocument().createElementNS( pai.getNamespaceURI(), nome );
		if ( texto != null ) {
			e.setTextContent( texto.toString() );
		}
		pai.appendChild( e );
		return e;
	}

	/** Texto do primeiro elemento com esse nome local, ou "" quando não há. */
	public static String texto( Node no, String nome ) {
		// "*" matches any namespace. The search covers the whole subtree, and the first element in
		// document order wins.
		NodeList nl = no instanceof Document ? ( (Document) no ).getElementsByTagNameNS( "*", nome ) : ( (Element) no ).getElementsByTagNameNS( "*", nome );
		return nl.getLength() == 0 ? "" : nl.item( 0 ).getTextContent().trim();
	}

	public static String paraTexto( Document doc ) throws Exception {
		// This keeps standalone="no" out of the XML declaration.
		doc.setXmlStandalone( true );
		StringWriter sw = new StringWriter();
		TransformerFactory.newInstance().newTransformer().transform( new DOMSource( doc ), new StreamResult( sw ) );
		return sw.toString();
	}

	/**
	 * Assina cada elemento com esse nome local (infNFe, infEvento, infInut): assinatura envelopada
	 * RSA-SHA1, posta logo depois dele no mesmo pai, como o leiaute da NF-e pede.
	 */
	public static void assinar( Document doc, String nome ) throws Exception {
		// The A1 file is opened again on every call.
		KeyStore.PrivateKeyEntry cert = certificado();
		XMLSignatureFactory fac = XMLSignatureFactory.getInstance( "DOM" );
		List<Transform> transf = List.of( fac.newTransform( Transform.ENVELOPED, (TransformParameterSpec) null ),
				fac.newTransform( CanonicalizationMethod.INCLUSIVE, (TransformParameterSpec) null ) );
		SignatureMethod sm = fac.newSignatureMethod( SignatureMethod.RSA_SHA1, null );
		CanonicalizationMethod cm = fac.newCanonicalizationMethod( CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null );
		KeyInfoFactory kif = fac.getKeyInfoFactory();
		KeyInfo ki = kif.newKeyInfo( List.of( kif.newX509Data( List.of( cert.getCertificate() ) ) ) );
		// The list is live, but the added Signature elements do not match nome, so the count stays
		// fixed.
		NodeList nl = doc.getElementsByTagNameNS( "*", nome );
		for ( int i = 0; i < nl.getLength(); i++ ) {
			Element el = (Element) nl.item( i );
			// Without declaring Id as an ID, "#Id" in the reference cannot be resolved. An element
			// lacking Id makes this throw.
			el.setIdAttribute( "Id", true );
			Reference ref = fac.newReference( "#" + el.getAttribute( "Id" ), fac.newDigestMethod( DigestMethod.SHA1, null ), transf, null, null );
			SignedInfo si = fac.newSignedInfo( cm, sm, List.of( ref ) );
			// The Signature goes in as the parent's last child, so it follows el directly only
			// when el was that last child.
			fac.newXMLSignature( si, ki ).sign( new DOMSignContext( cert.getPrivateKey(), el.getParentNode() ) );
		}
	}

	/** O certificado A1 (PKCS#12) de nfe.certificado, aberto com nfe.certificado.senha. */
	private static KeyStore.PrivateKeyEntry certificado() throws Exception {
		String arq = Aplicativo.getIni( "nfe.certificado" );
		char[] senha = Aplicativo.getIni( "nfe.certificado.senha" ).toCharArray();
		KeyStore ks = KeyStore.getInstance( "PKCS12" );
		try ( InputStream is = new FileInputStream( arq ) ) {
			ks.load( is, senha );
		}
		// The first alias holding a key is used, opened with the same password as the file.
		for ( String alias : Collections.list( ks.aliases() ) ) {
			if ( ks.isKeyEntry( alias ) ) {
				return (KeyStore.PrivateKeyEntry) ks.getEntry( alias, new KeyStore.PasswordProtection( senha ) );
			}
		}
		throw new IOException( "O certificado " + arq + " não tem chave privada." );
	}

	/** Posta o XML no serviço da SEFAZ (nfe.sefaz.url) e devolve a resposta. */
	public static String enviar( String xml ) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL( Aplicativo.getIni( "nfe.sefaz.url" ) ).openConnection();
		// 10 s to connect and 60 s to read. A timeout throws, and callers record it as no answer.
		c.setConnectTimeout( 10000 );
		c.setReadTimeout( 60000 );
		c.setDoOutput( true );
		c.setRequestProperty( "Content-Type", "application/xml; charset=UTF-8" );
		try ( OutputStream os = c.getOutputStream() ) {
			os.write( xml.getBytes( StandardCharsets.UTF_8 ) );
		}
		// An HTTP status of 400 or more makes getInputStream throw, so an error body is never
		// returned.
		try ( InputStream is = c.getInputStream() ) {
			return new String( is.readAllBytes(), StandardCharsets.UTF_8 );
		}
	}
}
