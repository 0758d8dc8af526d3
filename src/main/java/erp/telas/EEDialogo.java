package erp.telas;

import java.awt.Component;
import java.awt.event.ActionEvent;

/**
 * A dialog opened from another screen (cOrig), over which it is centred. OK and Cancel go through
 * ok() and cancel(), which subclasses override to check or act before closing.
 */
public class EEDialogo extends EDialogo {

	private static final long serialVersionUID = 1L;

	private final Component cOrig;

	public EEDialogo() {

		this( null );
	}

	public EEDialogo( Component cOrig ) {

		this.cOrig = cOrig;
	}

	/** Size, centred over the screen that opened the dialog. */
	public void setAtribos( int largura, int altura ) {

		setSize( largura, altura );
		// A null cOrig centres the dialog on the screen, as EDialogo does.
		setLocationRelativeTo( cOrig );
	}

	public void actionPerformed( ActionEvent evt ) {

		// This replaces EDialogo's handler entirely. Subclasses override ok() and cancel() rather
		// than this method.
		if ( evt.getSource() == btOK ) {
			ok();
		}
		else if ( evt.getSource() == btCancel ) {
			cancel();
		}
	}

	public void ok() {

		OK = true;
		setVisible( false );
	}

	public void cancel() {

		OK = false;
		setVisible( false );
	}
}
