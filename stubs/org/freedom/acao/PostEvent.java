// Stands in for the outside org.freedom component library (org.freedom.acao), written from its callers.
package org.freedom.acao;

import java.util.EventObject;

import org.freedom.componentes.ListaCampos;

public class PostEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	private boolean cancelado = false;

	public PostEvent( ListaCampos lc ) {

		super( lc );
	}

	/** Called from beforePost: the record is not written. */
	public void cancela() {

		cancelado = true;
	}

	public boolean isCancelado() {

		return cancelado;
	}
}
