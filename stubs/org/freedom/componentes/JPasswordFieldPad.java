// Stands in for the outside org.freedom component library (org.freedom.componentes), written from its callers.
package org.freedom.componentes;

import javax.swing.JPasswordField;
import javax.swing.text.AbstractDocument;

public class JPasswordFieldPad extends JPasswordField {

	private static final long serialVersionUID = 1L;

	/** tamanho: the most characters the password may have. */
	public JPasswordFieldPad( int tamanho ) {

		super();
		( (AbstractDocument) getDocument() ).setDocumentFilter( new JTextAreaPad.Limite( tamanho ) );
	}
}
