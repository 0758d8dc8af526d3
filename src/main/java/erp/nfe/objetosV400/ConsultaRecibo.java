package erp.nfe.objetosV400;

/** Asks the SEFAZ for the notes of a receipt; the same query as ConsultarResEnvNFe. */
public class ConsultaRecibo {

	/**
	 * Gives "" when the query failed; FuncoesNFe400 then holds the missing answer.
	 */
	public String reciboNFe( String recibo, String codDocFisc ) {
		return new ConsultarResEnvNFe().consultaResEnvNFe( recibo, codDocFisc );
	}
}
