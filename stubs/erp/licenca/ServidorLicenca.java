// Stand-in for the maker's licence server, which Funcoes.getCred() asks whether this copy of the
// program is a licensed (legal) copy. The real server can't be had, so this one always refuses.
package erp.licenca;

public class ServidorLicenca {

	private ServidorLicenca() {
	}

	/** Esta cópia tem licença? Sempre não. */
	public static boolean copiaLicenciada() {
		return false;
	}
}
