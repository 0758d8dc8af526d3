// Stands in for the outside org.freedom component library (org.freedom.componentes), written from its callers.
package org.freedom.componentes;

import javax.swing.JLabel;

public class JLabelPad extends JLabel {

	private static final long serialVersionUID = 1L;

	public JLabelPad() {

		super();
	}

	public JLabelPad( String texto ) {

		super( texto );
	}

	public JLabelPad( String texto, int alinhamento ) {

		super( texto, alinhamento );
	}
}
