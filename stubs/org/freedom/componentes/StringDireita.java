// Stands in for the outside org.freedom component library (org.freedom.componentes), written from its callers.
package org.freedom.componentes;

/** A table cell text that Tabela shows aligned to the right. */
public class StringDireita {

	private final String texto;

	public StringDireita( String texto ) {

		this.texto = texto == null ? "" : texto;
	}

	public String toString() {

		return texto;
	}
}
