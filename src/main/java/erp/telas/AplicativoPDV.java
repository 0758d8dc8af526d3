package erp.telas;

/**
 * The point of sale. Its card payments go through the TEF client, which talks through files in the
 * folder tef.pasta of erp.ini: requests in req/, answers in resp/.
 */
public class AplicativoPDV extends Aplicativo {

	public static String getEndArqReq001Tef() {

		return getIni( "tef.pasta" ) + "/req/IntPos.001";
	}

	public static String getEndArqRespStsTef() {

		return getIni( "tef.pasta" ) + "/resp/IntPos.Sts";
	}

	public static String getEndArqResp001Tef() {

		return getIni( "tef.pasta" ) + "/resp/IntPos.001";
	}
}
