package erp.nfe.objetosV400;

import java.util.Calendar;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import erp.funcoes.Funcoes;
import erp.nfe.FuncoesNFe400;
import erp.nfe.ServicoSefaz;
import erp.telas.Aplicativo;

/** Voids at the SEFAZ a range of NF-e/NFC-e numbers that were never used (inutNFe). */
public class Inutilizar {

	/**
	 * Signs and sends the request for this year's numbers of the branch; true when the SEFAZ
	 * voided them (cStat 102). The request and the answer are kept in .../Inutilizacao/.
	 * bMensagem shows an error when the request could not be made or sent.
	 */
	public boolean inutiliza( String codDocFisc, String serie, String docIni, String docFim, String xJust, boolean bMensagem ) {
		try {
			String cUF = Funcoes.strZero( "" + Funcoes.getCodUFIBGE( Funcoes.getUFFilial( Aplicativo.con ) ), 2 );
			// Two-digit year, so 2024 gives "24".
			String ano = Funcoes.strZero( "" + Calendar.getInstance().get( Calendar.YEAR ) % 100, 2 );
			String cnpj = Funcoes.getCNPJFilialSemForm( Aplicativo.con );
			String mod = codDocFisc.trim(), ser = serie.trim(), ini = docIni.trim(), fim = docFim.trim();
			Element inut = ServicoSefaz.novaRaiz( ServicoSefaz.NS_NFE, "inutNFe", "4.00" );
			Element inf = ServicoSefaz.add( inut, "infInut", null );
			// "ID" followed by UF (2), year (2), CNPJ, model, series (3), and first and last
			// numbers (9 each), all zero-padded.
			String id = "ID" + cUF + ano + cnpj + mod + Funcoes.strZero( ser, 3 ) + Funcoes.strZero( ini, 9 ) + Funcoes.strZero( fim, 9 );
			inf.setAttribute( "Id", id );
			ServicoSefaz.add( inf, "tpAmb", ServicoSefaz.TP_AMB );
			ServicoSefaz.add( inf, "xServ", "INUTILIZAR" );
			ServicoSefaz.add( inf, "cUF", cUF );
			ServicoSefaz.add( inf, "ano", ano );
			ServicoSefaz.add( inf, "CNPJ", cnpj );
			ServicoSefaz.add( inf, "mod", mod );
			// Series and numbers go out without leading zeros. A non-numeric value throws and the
			// method returns false.
			ServicoSefaz.add( inf, "serie", Integer.parseInt( ser ) );
			ServicoSefaz.add( inf, "nNFIni", Integer.parseInt( ini ) );
			ServicoSefaz.add( inf, "nNFFin", Integer.parseInt( fim ) );
			ServicoSefaz.add( inf, "xJust", xJust );
			Document doc = inut.getOwnerDocument();
			ServicoSefaz.assinar( doc, "infInut" );
			// Model 65 (NFC-e) keeps its files in the NFC-e folder.
			String pasta = ( "65".equals( mod ) ? Aplicativo.pastaXmlEnvNFCe : Aplicativo.pastaXmlEnv ) + "/Inutilizacao/" + id;
			String xml = ServicoSefaz.paraTexto( doc );
			// The request is written before sending, so it remains even when the post fails.
			Funcoes.gravaArq( pasta + "-inu.xml", xml );
			String retorno = ServicoSefaz.enviar( xml );
			Funcoes.gravaArq( pasta + "-ret-inu.xml", retorno );
			FuncoesNFe400.obtemRetorno( retorno );
			// Only 102 counts as success, so a range already voided (256) returns false.
			return "102".equals( FuncoesNFe400.getcStat() );
		}
		catch ( Exception e ) {
			FuncoesNFe400.semResposta( e );
			if ( bMensagem ) {
				Funcoes.mensagemErro( null, "Erro ao inutilizar os números " + docIni + " a " + docFim + "!\n" + e, true, Aplicativo.con, e );
			}
			return false;
		}
	}
}
