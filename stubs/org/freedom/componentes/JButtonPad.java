// Stands in for the outside org.freedom component library (org.freedom.componentes), written from its callers.
package org.freedom.componentes;

import javax.swing.Icon;
import javax.swing.JButton;

public class JButtonPad extends JButton {

	private static final long serialVersionUID = 1L;

	public JButtonPad( String texto, Icon icone ) {

		super( texto, icone );
	}
}
