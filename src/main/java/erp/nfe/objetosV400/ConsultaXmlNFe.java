package erp.nfe.objetosV400;

/** Asks the SEFAZ about an NF-e by its key; the answer is that of the situation query. */
public class ConsultaXmlNFe {

	/**
	 * Gives "" on failure; no state is passed because the address comes from erp.ini.
	 */
	public String ConsultarXml( String chave, String codDocFisc ) {
		return new ConsultarSitNFe().consultaSitNFe( chave, codDocFisc, null );
	}
}
