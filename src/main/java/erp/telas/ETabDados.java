/*
 * Fills the centre of the screen's content pane with one tabbed pane, tpn, and adicTab adds each
 * given panel to it under its title.
 */
package erp.telas;

import java.awt.BorderLayout;

import org.freedom.componentes.JPanelPad;
import org.freedom.componentes.JTabbedPanePad;

/** A record screen whose fields are spread over tabs. */
public class ETabDados extends EDados {

	private static final long serialVersionUID = 1L;

	public JTabbedPanePad tpn = new JTabbedPanePad();

	public ETabDados() {

		getContentPane().add( tpn, BorderLayout.CENTER );
	}

	public void adicTab( String titulo, JPanelPad painel ) {

		tpn.addTab( titulo, painel );
	}
}
