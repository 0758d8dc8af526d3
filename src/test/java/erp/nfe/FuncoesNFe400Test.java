/*
 * Tests reading SEFAZ answers into FuncoesNFe400's static state, storing an authorised note on its
 * sale, and the signature digest that ties a note to its protocol. Each test first calls
 * NFeTeste.sefaz, which starts the local SEFAZ service and certificate once per run, and builds
 * access keys with NFeTeste.chave, where a false last argument spoils the check digit.
 * obtemRetorno and the event sending leave their results in static getters that the next call
 * replaces, so each assertion reads the state of the call just before it.
 */
package erp.nfe;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import erp.Gui;
import erp.funcoes.Funcoes;
import erp.nfe.objetosV400.ConsultarSitNFe;
import erp.nfe.objetosV400.GerarNFeProc;
import erp.telas.Aplicativo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** The rules that read the SEFAZ answers (cStat, protocol, key, guidance) and the signature's digest, on the stand-in's real XML. */
class FuncoesNFe400Test {

	@Test
	void leOsCodigosOProtocoloEAChaveDasRespostas() throws Exception {

		NFeTeste.sefaz();
		// One key with a valid check digit and one, for number 7182, with a spoiled one.
		String chave = NFeTeste.chave( "55", 7, 7181, true ), ruim = NFeTeste.chave( "55", 7, 7182, false );
		// A status query for the good key; obtemRetorno fills the getters from the answer text.
		FuncoesNFe400.obtemRetorno( new ConsultarSitNFe().consultaSitNFe( chave, "55", null ) );
		// cStat and cStat2 are both 100, the protocol is 13516 followed by the key's last ten
		// digits, and chNFe is the key itself.
		assertEquals( "100 100 13516" + chave.substring( 34 ) + " " + chave, FuncoesNFe400.getcStat() + " " + FuncoesNFe400.getcStat2() + " "
				+ FuncoesNFe400.getnProt() + " " + FuncoesNFe400.getchNFe() );
		// An accepted answer carries no rejection guidance.
		assertNull( FuncoesNFe400.getOrientacaoRejeicao() );

		FuncoesNFe400.obtemRetorno( new ConsultarSitNFe().consultaSitNFe( ruim, "55", null ) );
		// For the bad key cStat is 236 while cStat2 and the protocol are empty, hence the two
		// trailing spaces.
		assertEquals( "236  ", FuncoesNFe400.getcStat() + " " + FuncoesNFe400.getcStat2() + " " + FuncoesNFe400.getnProt() );
		assertEquals( "Chave de acesso inválida", FuncoesNFe400.getOrientacaoRejeicao().getTitulo() );

		// A batch of events: the batch's 128 first, each event's own code second; the guidance follows the event's.
		EmissorNFeNFCe400 emissor = new EmissorNFeNFCe400( Aplicativo.con );
		// Sends event 110110, sequence 1, for each key; the signed copy ends in _Ass.xml and the
		// answer is written under RetEnvEventoNFe.
		for ( String k : new String[] { chave, ruim } ) {
			String arq = emissor.gerarEvento( ServicoSefaz.NS_NFE, "1.00", "chNFe", k, "110110", "1", "1", "descEvento", "Carta de Correcao", "xCorrecao", "Teste" );
			assertTrue( emissor.assinarXMLEnvEvento( arq ) );
			assertTrue( emissor.enviarXMLEnvEvento( arq.replace( ".xml", "_Ass.xml" ), arq.replace( "/EnvEventoNFe", "/RetEnvEventoNFe" ), "110110", "" ) );
			// Whatever the event's result, the batch's own code is 128.
			assertEquals( "128", FuncoesNFe400.getcStat() );
		}
		// After the loop the state is that of the bad key: the event code and the guidance code
		// are 236, and the reason is the event's.
		assertEquals( "236 236 Rejeição: Chave de Acesso com dígito verificador inválido", FuncoesNFe400.getcStat2() + " "
				+ FuncoesNFe400.getOrientacaoRejeicao().getCodigo() + " " + FuncoesNFe400.getMotivo2() );
		// The good key's answer file is named by event type, key and 01; reading it again restores
		// that key's state.
		String ret = Funcoes.getTextoArq( Aplicativo.pastaXmlEnv + "/RetEnvEventoNFe/110110" + chave + "01.xml" );
		FuncoesNFe400.obtemRetorno( ret );
		// Read on its own, the event answer gives 135 as cStat2, along with its key.
		assertEquals( "135 " + chave, FuncoesNFe400.getcStat2() + " " + FuncoesNFe400.getchNFe() );
		// Its protocol is 135 followed by twelve digits.
		assertTrue( FuncoesNFe400.getnProt().matches( "135\\d{12}" ) );
		assertNull( FuncoesNFe400.getOrientacaoRejeicao() );

		assertTrue( OrientacaoRejeicao.ehRejeicao( "110" ) && OrientacaoRejeicao.ehRejeicao( "" ) && !OrientacaoRejeicao.ehRejeicao( "150" ) );
	}

	@Test
	void gravaNaVendaSoANotaAutorizada() throws Exception {

		NFeTeste.sefaz();
		// Three sales, 7183 to 7185, of series 7, each with its code as its number and STATUSNFE E
		// before the answers.
		Gui.sql( "DELETE FROM VDVENDA WHERE CODEMP=1 AND CODFILIAL=1 AND TIPOVENDA='V' AND CODVENDA BETWEEN 7183 AND 7185" );
		for ( int v = 7183; v <= 7185; v++ ) {
			Gui.sql( "INSERT INTO VDVENDA (CODEMP, CODFILIAL, TIPOVENDA, CODVENDA, CODDOCFISC, SERIE, DOCVENDA, STATUSVENDA, STATUSNFE) VALUES (1, 1, 'V', ?, '55', '7', ?, 'V3', 'E')", v, v );
		}
		// 7183 and 7185 get valid keys and 7184 a spoiled one.
		String c83 = NFeTeste.chave( "55", 7, 7183, true ), c84 = NFeTeste.chave( "55", 7, 7184, false ), c85 = NFeTeste.chave( "55", 7, 7185, true );
		// The five flags of an authorised answer differ from those of a rejected one only in the
		// first three places; the last two are the same.
		assertArrayEquals( new boolean[] { true, false, true, false, true },
				FuncoesNFe400.analisarRetornoNFe( new ConsultarSitNFe().consultaSitNFe( c83, "55", null ), "NFe", 7183, "1", "2", 0 ) );
		assertArrayEquals( new boolean[] { false, true, false, false, true },
				FuncoesNFe400.analisarRetornoNFe( new ConsultarSitNFe().consultaSitNFe( c84, "55", null ), "NFe", 7184, "1", "2", 0 ) );
		// The answer to a receipt (104, batch processed) carries the note's status in its protNFe.
		assertArrayEquals( new boolean[] { true, false, true, false, true },
				FuncoesNFe400.analisarRetornoNFe( FuncoesNFe400.GerarXmlRetorno( "351000000007185", "35", "2016-07-16T10:00:00-03:00", "135160000007185", c85, "abc=" ),
						"NFe", 7185, "1", "2", 0 ) );
		// Only the authorised sales get a key, a protocol and STATUSNFE N; 7184 has no key, so its
		// concatenation is null.
		assertEquals( c83 + " 13516" + c83.substring( 34 ) + " N", linha( 7183 ) );
		assertNull( linha( 7184 ) );
		// For the receipt answer, the protocol stored is the one given to GerarXmlRetorno.
		assertEquals( c85 + " 135160000007185 N", linha( 7185 ) );
	}

	@Test
	void oDigestValueEODaAssinaturaEOProtocoloSoSeJuntaASuaNota() throws Exception {

		NFeTeste.sefaz();
		String chave = NFeTeste.chave( "55", 7, 7186, true );
		// Builds a minimal enviNFe with one infNFe whose Id is NFe plus the key, then signs infNFe
		// and serialises the document.
		Element lote = ServicoSefaz.novaRaiz( ServicoSefaz.NS_NFE, "enviNFe", "4.00" );
		Element inf = ServicoSefaz.add( ServicoSefaz.add( lote, "NFe", null ), "infNFe", null );
		inf.setAttribute( "Id", "NFe" + chave );
		ServicoSefaz.add( ServicoSefaz.add( inf, "ide", null ), "nNF", 7186 );
		Document doc = lote.getOwnerDocument();
		ServicoSefaz.assinar( doc, "infNFe" );
		String xml = ServicoSefaz.paraTexto( doc );

		// After reparsing, Id is marked as an ID attribute so that the signature's reference can
		// find infNFe.
		Document lido = ServicoSefaz.lerXml( xml );
		( (Element) lido.getElementsByTagNameNS( "*", "infNFe" ).item( 0 ) ).setIdAttribute( "Id", true );
		Element sig = (Element) lido.getElementsByTagNameNS( XMLSignature.XMLNS, "Signature" ).item( 0 );
		// The public key comes from the certificate embedded in the signature.
		X509Certificate cert = (X509Certificate) CertificateFactory.getInstance( "X.509" ).generateCertificate(
				new ByteArrayInputStream( Base64.getMimeDecoder().decode( ServicoSefaz.texto( lido, "X509Certificate" ) ) ) );
		DOMValidateContext ctx = new DOMValidateContext( cert.getPublicKey(), sig );
		ctx.setProperty( "org.jcp.xml.dsig.secureValidation", Boolean.FALSE );
		XMLSignature assinatura = XMLSignatureFactory.getInstance( "DOM" ).unmarshalXMLSignature( ctx );
		// The signature must validate before its digest is compared.
		assertTrue( assinatura.validate( ctx ) );
		// The digest the validator computed over infNFe, in Base64, must equal what getDigestValue
		// reads from the XML.
		String digest = Base64.getEncoder().encodeToString( ( (Reference) assinatura.getSignedInfo().getReferences().get( 0 ) ).getCalculatedDigestValue() );
		assertEquals( digest, FuncoesNFe400.getDigestValue( xml ) );

		File nfe = File.createTempFile( "nfe7186", ".xml" ), ret = File.createTempFile( "ret7186", ".xml" );
		Funcoes.gravaArq( nfe.getPath(), xml );
		// For the note's own key and for another key, writes a protocol carrying the same digest
		// and joins it to the note.
		for ( String k : new String[] { chave, NFeTeste.chave( "55", 7, 7187, true ) } ) {
			Funcoes.gravaArq( ret.getPath(), FuncoesNFe400.GerarXmlRetorno( "1", "35", "2016-07-16T10:00:00-03:00", "135160000007186", k, digest ) );
			String proc = new GerarNFeProc().gerarXmlNFeProc( nfe.getPath(), ret.getPath(), "55" );
			// Only when the protocol's key matches the note does the nfeProc hold both the digest
			// and the signature value; for the other key at least one is missing.
			assertEquals( k.equals( chave ), proc.contains( "<digVal>" + digest + "</digVal>" ) && proc.contains( "<SignatureValue>" ), k );
		}
		nfe.delete();
		ret.delete();
	}

	private static Object linha( int venda ) throws Exception {

		// The sale's key, protocol and NF-e status joined by spaces; null when there is no row or
		// when the key or protocol is null.
		return Gui.valor( "SELECT CHAVENFECTE||' '||NPROTNFE||' '||STATUSNFE FROM VDVENDA WHERE TIPOVENDA='V' AND CODVENDA=?", venda );
	}
}
