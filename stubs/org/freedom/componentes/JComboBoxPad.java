// Stands in for the outside org.freedom component library (org.freedom.componentes), written from its callers.
package org.freedom.componentes;

import java.util.Vector;

import javax.swing.JComboBox;

/** A combo that shows labels and stands for the value at the same position (a String or an Integer). */
public class JComboBoxPad extends JComboBox<Object> {

	private static final long serialVersionUID = 1L;

	/** Same type codes as JTextFieldPad. */
	public static final int TP_STRING = JTextFieldPad.TP_STRING;

	private final Vector<Object> valores = new Vector<Object>();

	/** tipo: JTextFieldPad type of the values; tamanho and decimais: their size, as in the database. */
	public JComboBoxPad( Vector<?> labels, Vector<?> valores, int tipo, int tamanho, int decimais ) {

		super();
		setItens( labels, valores );
	}

	public void setItens( Vector<?> labels, Vector<?> valores ) {

		removeAllItems();
		this.valores.clear();
		if ( labels != null ) {
			for ( int i = 0; i < labels.size(); i++ ) {
				addItem( labels.get( i ) );
				this.valores.add( valores != null && i < valores.size() ? valores.get( i ) : null );
			}
		}
		if ( getItemCount() > 0 ) {
			setSelectedIndex( 0 );
		}
	}

	/** The value of the chosen item (null when nothing is chosen). */
	Object getVlr() {

		int i = getSelectedIndex();
		return i < 0 || i >= valores.size() ? null : valores.get( i );
	}

	public String getVlrString() {

		Object v = getVlr();
		return v == null ? "" : v.toString();
	}

	public Integer getVlrInteger() {

		Object v = getVlr();
		if ( v instanceof Number ) {
			return ( (Number) v ).intValue();
		}
		try {
			return Integer.valueOf( getVlrString().trim() );
		}
		catch ( NumberFormatException e ) {
			return 0;
		}
	}

	/** Chooses the item whose value reads as valor; nothing matches: no item is chosen. */
	public void setVlrString( String valor ) {

		String v = valor == null ? "" : valor.trim();
		for ( int i = 0; i < valores.size(); i++ ) {
			if ( valores.get( i ) != null && valores.get( i ).toString().trim().equals( v ) ) {
				setSelectedIndex( i );
				return;
			}
		}
		setSelectedIndex( -1 );
	}

	public void setVlrInteger( Integer valor ) {

		setVlrString( valor == null ? null : valor.toString() );
	}

	public void setAtivo( boolean ativo ) {

		setEnabled( ativo );
	}
}
