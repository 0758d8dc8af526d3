package erp.nfe.objetosV400;

import org.w3c.dom.Element;

import erp.funcoes.Funcoes;
import erp.nfe.FuncoesNFe400;
import erp.nfe.ServicoSefaz;

/** Asks the SEFAZ for the situation of an NF-e or NFC-e by its access key (consSitNFe). */
public class ConsultarSitNFe {

	/**
	 * The SEFAZ answer, or "" when it could not be asked. The service address comes from erp.ini,
	 * so neither the model nor the state picks one here.
	 */
	public String consultaSitNFe( String chave, String codDocFisc, Integer codEstado ) {
		try {
			Element cons = ServicoSefaz.novaRaiz( ServicoSefaz.NS_NFE, "consSitNFe", "4.00" );
			ServicoSefaz.add( cons, "tpAmb", ServicoSefaz.TP_AMB );
			// consSitNFe always carries xServ CONSULTAR, the same way inutNFe carries INUTILIZAR.
			ServicoSefaz.add( cons, "xServ", "CONSULTAR" );
			// A null key goes out as an empty chNFe.
			ServicoSefaz.add( cons, "chNFe", chave == null ? "" : chave.trim() );
			return ServicoSefaz.enviar( ServicoSefaz.paraTexto( cons.getOwnerDocument() ) );
		}
		catch ( Exception e ) {
			// Recorded first, so the guidance of an older answer is not shown for this failure.
			FuncoesNFe400.semResposta( e );
			Funcoes.mensagemErro( null, "Erro ao consultar a chave " + chave + " na SEFAZ!\n" + e, true, null, e );
			return "";
		}
	}
}
