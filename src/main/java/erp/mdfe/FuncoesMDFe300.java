package erp.mdfe;

import erp.nfe.FuncoesNFe400;
import erp.nfe.OrientacaoRejeicao;

/** The last SEFAZ answer to an MDF-e event; it is read like the NF-e ones. */
public class FuncoesMDFe300 {

	/**
	 * Each getter returns FuncoesNFe400's value, so these give the last answer read there, of any
	 * document.
	 */
	public static String getcStat() {
		return FuncoesNFe400.getcStat();
	}

	public static String getcStat2() {
		return FuncoesNFe400.getcStat2();
	}

	public static String getMotivo2() {
		return FuncoesNFe400.getMotivo2();
	}

	public static OrientacaoRejeicao getOrientacaoRejeicao() {
		return FuncoesNFe400.getOrientacaoRejeicao();
	}

	public static void limpaRejeicao() {
		FuncoesNFe400.limpaRejeicao();
	}
}
