/*
 * Opens the order-receipt dialog for a service order, passing the order code, its type and true as
 * the fourth argument.
 */
package erp.base;

import java.awt.Component;
import java.sql.Connection;

public class DLRecebimentoOS extends DLRecebimentoPedido {
	
	private static final long serialVersionUID = 1L;
	
	public DLRecebimentoOS( Component cOrig, Connection con, int codOS, String tipoOS ) {
	
		super(cOrig, con, codOS, true, tipoOS);
	}
	
}
