package erp.nfe.objetosV400;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;

import erp.funcoes.Funcoes;
import erp.nfe.ServicoSefaz;

/** Joins a signed NF-e and the protocol that authorised it into the nfeProc the customer gets. */
public class GerarNFeProc {

	/**
	 * Greedy: the match runs from the first <NFe to the last </NFe>, so the element is taken whole
	 * even from inside an nfeProc.
	 */
	private static final Pattern NFE = Pattern.compile( "<NFe[ >].*</NFe>", Pattern.DOTALL );

	/**
	 * Lazy: only the first protNFe of the answer is taken.
	 */
	private static final Pattern PROT = Pattern.compile( "<protNFe[ >].*?</protNFe>", Pattern.DOTALL );

	/**
	 * The nfeProc, or "" when a file is missing, has no NF-e or protocol, or the protocol is of
	 * another key or does not authorise it. The NF-e is copied as it was signed.
	 */
	public String gerarXmlNFeProc( String arqNFeAssinada, String arqRetorno, String codDocFisc ) {
		try {
			String nfe = Funcoes.getTextoArq( arqNFeAssinada ), ret = Funcoes.getTextoArq( arqRetorno );
			Matcher mNFe = NFE.matcher( nfe ), mProt = PROT.matcher( ret );
			if ( !mNFe.find() || !mProt.find() ) {
				return "";
			}
			Document prot = ServicoSefaz.lerXml( mProt.group() );
			String cStat = ServicoSefaz.texto( prot, "cStat" );
			// The key is checked against the Id attribute exactly as signed, in double quotes.
			// Only 100 or 150 may be joined.
			if ( !mNFe.group().contains( "Id=\"NFe" + ServicoSefaz.texto( prot, "chNFe" ) + "\"" ) || !( "100".equals( cStat ) || "150".equals( cStat ) ) ) {
				return "";
			}
			return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><nfeProc versao=\"4.00\" xmlns=\"" + ServicoSefaz.NS_NFE + "\">" + mNFe.group() + mProt.group()
				+ "</nfeProc>";
		}
		catch ( Exception e ) {
			e.printStackTrace();
			return "";
		}
	}
}
