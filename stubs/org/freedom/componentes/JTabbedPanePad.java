// Stands in for the outside org.freedom component library (org.freedom.componentes), written from its callers.
package org.freedom.componentes;

import javax.swing.JTabbedPane;

public class JTabbedPanePad extends JTabbedPane {

	private static final long serialVersionUID = 1L;

	public JTabbedPanePad() {

		super();
	}
}
