// Stands in for the outside org.freedom component library (org.freedom.acao), written from its callers.
package org.freedom.acao;

import java.util.EventObject;

import org.freedom.componentes.ListaCampos;

public class DeleteEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	public DeleteEvent( ListaCampos lc ) {

		super( lc );
	}
}
