// Stands in for the outside org.freedom component library (org.freedom.acao), written from its callers.
package org.freedom.acao;

import java.util.EventObject;

public class RadioGroupEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	public RadioGroupEvent( Object fonte ) {

		super( fonte );
	}
}
