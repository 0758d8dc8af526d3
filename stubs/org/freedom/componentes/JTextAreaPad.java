// Stands in for the outside org.freedom component library (org.freedom.componentes), written from its callers.
package org.freedom.componentes;

import javax.swing.JTextArea;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

public class JTextAreaPad extends JTextArea {

	private static final long serialVersionUID = 1L;

	public JTextAreaPad() {

		super();
		setLineWrap( true );
		setWrapStyleWord( true );
	}

	/** tamanho: the most characters the text may have. */
	public JTextAreaPad( int tamanho ) {

		this();
		( (AbstractDocument) getDocument() ).setDocumentFilter( new Limite( tamanho ) );
	}

	public String getVlrString() {

		return getText();
	}

	public void setVlrString( String texto ) {

		setText( texto == null ? "" : texto );
		setCaretPosition( 0 );
	}

	/** Cuts typed or pasted text at a maximum length. */
	static class Limite extends DocumentFilter {

		private final int max;

		Limite( int max ) {

			this.max = max;
		}

		public void insertString( FilterBypass fb, int pos, String s, AttributeSet a ) throws BadLocationException {

			replace( fb, pos, 0, s, a );
		}

		public void replace( FilterBypass fb, int pos, int len, String s, AttributeSet a ) throws BadLocationException {

			if ( s == null ) {
				s = "";
			}
			int livre = max - ( fb.getDocument().getLength() - len );
			if ( s.length() > livre ) {
				s = s.substring( 0, Math.max( 0, livre ) );
			}
			super.replace( fb, pos, len, s, a );
		}
	}
}
