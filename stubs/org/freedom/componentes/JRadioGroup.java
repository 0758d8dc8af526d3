// Stands in for the outside org.freedom component library (org.freedom.componentes), written from its callers.
package org.freedom.componentes;

import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import org.freedom.acao.RadioGroupEvent;
import org.freedom.acao.RadioGroupListener;

/** A grid of radio buttons (linhas x colunas), one per label, standing for the value at the same position. */
public class JRadioGroup<L, V> extends JPanel {

	private static final long serialVersionUID = 1L;

	private final List<JRadioButton> botoes = new ArrayList<JRadioButton>();

	private final Vector<V> valores;

	private final List<RadioGroupListener> ouvintes = new ArrayList<RadioGroupListener>();

	public JRadioGroup( int linhas, int colunas, Vector<L> labels, Vector<V> valores ) {

		super( new GridLayout( linhas, colunas ) );
		this.valores = valores;
		ButtonGroup grupo = new ButtonGroup();
		for ( int i = 0; i < labels.size(); i++ ) {
			JRadioButton rb = new JRadioButton( String.valueOf( labels.get( i ) ) );
			rb.addItemListener( e -> {
				if ( rb.isSelected() ) {
					RadioGroupEvent evt = new RadioGroupEvent( this );
					for ( RadioGroupListener l : new ArrayList<RadioGroupListener>( ouvintes ) ) {
						l.valorAlterado( evt );
					}
				}
			} );
			grupo.add( rb );
			botoes.add( rb );
			add( rb );
		}
		if ( !botoes.isEmpty() ) {
			botoes.get( 0 ).setSelected( true );
		}
	}

	public void addRadioGroupListener( RadioGroupListener l ) {

		ouvintes.add( l );
	}

	public String getVlrString() {

		for ( int i = 0; i < botoes.size(); i++ ) {
			if ( botoes.get( i ).isSelected() ) {
				return i < valores.size() && valores.get( i ) != null ? valores.get( i ).toString() : "";
			}
		}
		return "";
	}

	/** Selects the button whose value reads as valor; nothing matches: the choice stays. */
	public void setVlrString( String valor ) {

		String v = valor == null ? "" : valor.trim();
		for ( int i = 0; i < botoes.size() && i < valores.size(); i++ ) {
			if ( valores.get( i ) != null && valores.get( i ).toString().trim().equals( v ) ) {
				botoes.get( i ).setSelected( true );
				return;
			}
		}
	}

	public void setAtivo( boolean ativo ) {

		setEnabled( ativo );
	}

	public void setEnabled( boolean ativo ) {

		super.setEnabled( ativo );
		for ( JRadioButton rb : botoes ) {
			rb.setEnabled( ativo );
		}
	}

	/** Focus goes to the chosen button. */
	public void requestFocus() {

		for ( JRadioButton rb : botoes ) {
			if ( rb.isSelected() ) {
				rb.requestFocus();
				return;
			}
		}
		super.requestFocus();
	}

	public boolean hasFocus() {

		for ( JRadioButton rb : botoes ) {
			if ( rb.hasFocus() ) {
				return true;
			}
		}
		return super.hasFocus();
	}

	/** Focus listeners hear the buttons, which are what takes the focus. */
	public synchronized void addFocusListener( java.awt.event.FocusListener l ) {

		super.addFocusListener( l );
		if ( botoes != null ) {
			for ( JRadioButton rb : botoes ) {
				rb.addFocusListener( l );
			}
		}
	}
}
