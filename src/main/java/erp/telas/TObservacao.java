package erp.telas;

import java.awt.BorderLayout;

import javax.swing.JScrollPane;

import org.freedom.componentes.JTextAreaPad;

/** A dialog where the user types a text; OK tells whether it was confirmed. */
public class TObservacao extends EDialogo {

	private static final long serialVersionUID = 1L;

	private final JTextAreaPad txaTexto;

	/** iTamanho: the most characters the text may have, 0 for no limit. */
	public TObservacao( String titulo, String texto, int iTamanho, int largura, int altura, boolean bModal ) {

		// Any iTamanho of 0 or less means no limit.
		txaTexto = iTamanho > 0 ? new JTextAreaPad( iTamanho ) : new JTextAreaPad();
		txaTexto.setVlrString( texto );
		setTitulo( titulo );
		setAtribos( largura, altura );
		setModal( bModal );
		// The scroll pane lets a text longer than the dialog scroll.
		c.add( new JScrollPane( txaTexto ), BorderLayout.CENTER );
		setFirstFocus( txaTexto );
		setInitFirstFocus( true );
	}

	public String getTexto() {

		return txaTexto.getVlrString();
	}
}
