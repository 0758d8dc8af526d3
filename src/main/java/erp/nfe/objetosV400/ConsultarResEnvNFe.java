package erp.nfe.objetosV400;

import org.w3c.dom.Element;

import erp.funcoes.Funcoes;
import erp.nfe.FuncoesNFe400;
import erp.nfe.ServicoSefaz;

/** Asks the SEFAZ for the result of a sent batch by its receipt number (consReciNFe). */
public class ConsultarResEnvNFe {

	/** The SEFAZ answer, or "" when it could not be asked. */
	public String consultaResEnvNFe( String recibo, String codDocFisc ) {
		try {
			Element cons = ServicoSefaz.novaRaiz( ServicoSefaz.NS_NFE, "consReciNFe", "4.00" );
			ServicoSefaz.add( cons, "tpAmb", ServicoSefaz.TP_AMB );
			// A null receipt goes out as an empty nRec.
			ServicoSefaz.add( cons, "nRec", recibo == null ? "" : recibo.trim() );
			return ServicoSefaz.enviar( ServicoSefaz.paraTexto( cons.getOwnerDocument() ) );
		}
		catch ( Exception e ) {
			// Recorded before the message, so screens asking for the guidance see the missing
			// answer and not the previous one.
			FuncoesNFe400.semResposta( e );
			Funcoes.mensagemErro( null, "Erro ao consultar o recibo " + recibo + " na SEFAZ!\n" + e, true, null, e );
			return "";
		}
	}
}
