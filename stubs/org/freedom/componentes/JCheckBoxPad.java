// Stands in for the outside org.freedom component library (org.freedom.componentes), written from its callers.
package org.freedom.componentes;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;

import org.freedom.acao.CheckBoxEvent;
import org.freedom.acao.CheckBoxListener;

/** A check box that stands for one of two values: vlrMarcado when checked, vlrDesmarcado when not. */
public class JCheckBoxPad extends JCheckBox {

	private static final long serialVersionUID = 1L;

	private final String vlrMarcado;

	private final String vlrDesmarcado;

	private final List<CheckBoxListener> ouvintes = new ArrayList<CheckBoxListener>();

	public JCheckBoxPad( String texto, String vlrMarcado, String vlrDesmarcado ) {

		super( texto );
		this.vlrMarcado = vlrMarcado;
		this.vlrDesmarcado = vlrDesmarcado;
		addItemListener( e -> {
			CheckBoxEvent evt = new CheckBoxEvent( this );
			for ( CheckBoxListener l : new ArrayList<CheckBoxListener>( ouvintes ) ) {
				l.valorAlterado( evt );
			}
		} );
	}

	public void addCheckBoxListener( CheckBoxListener l ) {

		ouvintes.add( l );
	}

	public boolean getStatus() {

		return isSelected();
	}

	public String getVlrString() {

		return isSelected() ? vlrMarcado : vlrDesmarcado;
	}

	/** Checks the box when valor is the checked value, unchecks it otherwise. */
	public void setVlrString( String valor ) {

		setSelected( vlrMarcado.equals( valor == null ? null : valor.trim() ) );
	}
}
