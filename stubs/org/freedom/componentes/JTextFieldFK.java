// Stands in for the outside org.freedom component library (org.freedom.componentes), written from its callers.
package org.freedom.componentes;

/** A description shown for a code: filled by its ListaCampos, not typed, skipped by Tab. */
public class JTextFieldFK extends JTextFieldPad {

	private static final long serialVersionUID = 1L;

	public JTextFieldFK( int tipo, int tamanho, int decimais ) {

		super( tipo, tamanho, decimais );
		setEditable( false );
		setFocusable( false );
	}
}
