package erp.telas;

import java.awt.BorderLayout;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.beans.PropertyVetoException;
import java.sql.Connection;

import javax.swing.Icon;
import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;

import org.freedom.bmps.Icone;

/**
 * The main window: a desktop where the screens open as internal frames, with the background image
 * and the logo drawn on it and a status line below.
 */
public class EPrincipalPD extends JFrame {

	private static final long serialVersionUID = 1L;

	private final JLabel lbStatus = new JLabel( " " );

	private final JDesktopPane dpArea;

	/** Only the background and logo images are used here; the login screen draws no image. */
	public EPrincipalPD( Object obj, String fundo, String logo, String login ) {

		final Icon imgFundo = Icone.novo( fundo );
		final Icon imgLogo = Icone.novo( logo );
		dpArea = new JDesktopPane() {

			private static final long serialVersionUID = 1L;

			protected void paintComponent( Graphics g ) {

				super.paintComponent( g );
				// Painted after super, so the images cover the desktop background and lie under
				// the internal frames.
				imgFundo.paintIcon( this, g, 0, 0 );
				// Places the logo 10 pixels in from the bottom-right corner. It is recomputed on
				// every paint, so it follows resizes.
				imgLogo.paintIcon( this, g, getWidth() - imgLogo.getIconWidth() - 10, getHeight() - imgLogo.getIconHeight() - 10 );
			}
		};
		setDefaultCloseOperation( EXIT_ON_CLOSE );
		// The window opens at the size of the whole screen.
		setSize( Toolkit.getDefaultToolkit().getScreenSize() );
		getContentPane().add( dpArea, BorderLayout.CENTER );
		getContentPane().add( lbStatus, BorderLayout.SOUTH );
	}

	/** Opens the screen (an internal frame) on the desktop with the connection. */
	public void criatela( String titulo, Object tela, Connection con ) {

		JInternalFrame frame = (JInternalFrame) tela;
		// The caller's titulo is used only when the screen has no title of its own.
		if ( frame.getTitle() == null || frame.getTitle().length() == 0 ) {
			frame.setTitle( titulo );
		}
		if ( tela instanceof EFilho ) {
			( (EFilho) tela ).fPrim = this;
			( (EFilho) tela ).setConexao( con );
		}
		dpArea.add( frame );
		// Internal frames start invisible, so they must be shown after being added.
		frame.setVisible( true );
		try {
			frame.setSelected( true );
		}
		catch ( PropertyVetoException e ) {
			// The frame refused the focus; it stays open behind the selected one.
		}
	}

	/** Whether a screen of that class name (or title) is open. */
	public boolean temTela( String nome ) {

		return getTela( nome ) != null;
	}

	/** The open screen of that class name (or title), or null. */
	public JInternalFrame getTela( String nome ) {

		for ( JInternalFrame frame : dpArea.getAllFrames() ) {
			// nome must not be null. The first frame whose class name or title matches is
			// returned.
			if ( nome.equals( frame.getClass().getName() ) || nome.equals( frame.getTitle() ) ) {
				return frame;
			}
		}
		return null;
	}

	void setStatus( String texto ) {

		lbStatus.setText( texto );
	}
}
