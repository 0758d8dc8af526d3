// Stands in for the outside org.freedom component library (org.freedom.componentes), written from its callers.
package org.freedom.componentes;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.LayoutManager;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/**
 * A panel. Built with a size (or with no arguments) it places its components where adic() says, in
 * pixels, inside an etched border; built with TP_JPANEL it is a plain JPanel with the given layout.
 */
public class JPanelPad extends JPanel {

	private static final long serialVersionUID = 1L;

	public static final int TP_JPANEL = 0;

	private final int largura;

	private final int altura;

	public JPanelPad() {

		this( 0, 0 );
	}

	public JPanelPad( int largura, int altura ) {

		super( null );
		this.largura = largura;
		this.altura = altura;
		setBorder( BorderFactory.createEtchedBorder() );
	}

	public JPanelPad( int tipo ) {

		super();
		largura = -1;
		altura = -1;
	}

	public JPanelPad( int tipo, LayoutManager layout ) {

		super( layout );
		largura = -1;
		altura = -1;
	}

	/** Places comp at x, y with width w and height h. */
	public void adic( Component comp, int x, int y, int w, int h ) {

		comp.setBounds( x, y, w, h );
		add( comp );
	}

	public void tiraBorda() {

		setBorder( null );
	}

	/** With absolute placing: at least the size given, and large enough for every component. */
	public Dimension getPreferredSize() {

		if ( getLayout() != null || isPreferredSizeSet() ) {
			return super.getPreferredSize();
		}
		int w = largura;
		int h = altura;
		for ( Component c : getComponents() ) {
			w = Math.max( w, c.getX() + c.getWidth() + 7 );
			h = Math.max( h, c.getY() + c.getHeight() + 7 );
		}
		return new Dimension( w, h );
	}
}
