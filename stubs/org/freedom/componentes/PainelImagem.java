// Stands in for the outside org.freedom component library (org.freedom.componentes), written from its callers.
package org.freedom.componentes;

import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Shows an image kept as bytes (a BLOB field of a ListaCampos). A right click picks an image file;
 * it is reduced to setReduzAuto pixels on its longer side and to setMaxSize bytes.
 */
public class PainelImagem extends JPanel {

	private static final long serialVersionUID = 1L;

	private int maxSize;

	private int reduzAuto = 0;

	private byte[] bytes = null;

	private BufferedImage imagem = null;

	/** maxSize: the most bytes an image may have. */
	public PainelImagem( int maxSize ) {

		this.maxSize = maxSize;
		setBorder( BorderFactory.createEtchedBorder() );
		addMouseListener( new MouseAdapter() {

			public void mouseReleased( MouseEvent mevt ) {

				if ( mevt.isPopupTrigger() || mevt.getButton() == MouseEvent.BUTTON3 ) {
					escolhe();
				}
			}
		} );
	}

	public void setMaxSize( int maxSize ) {

		this.maxSize = maxSize;
	}

	/** Images picked are reduced to this many pixels on their longer side (0: not reduced). */
	public void setReduzAuto( int pixels ) {

		reduzAuto = pixels;
	}

	private void escolhe() {

		if ( !isEnabled() ) {
			return;
		}
		JFileChooser fc = new JFileChooser();
		if ( fc.showOpenDialog( this ) != JFileChooser.APPROVE_OPTION ) {
			return;
		}
		File arq = fc.getSelectedFile();
		try {
			byte[] b = ImagemUtil.preparar( ImagemUtil.lerBytes( arq ), reduzAuto > 0 ? reduzAuto : Integer.MAX_VALUE, maxSize );
			if ( b == null ) {
				JOptionPane.showMessageDialog( this, "O arquivo " + arq.getName() + " não é uma imagem válida." );
				return;
			}
			setVlrBytes( b );
		}
		catch ( Exception e ) {
			JOptionPane.showMessageDialog( this, "Erro ao ler a imagem!\n" + e.getMessage() );
		}
	}

	/** The image bytes, null when there is none. */
	public byte[] getVlrBytes() {

		return bytes;
	}

	public void setVlrBytes( byte[] b ) {

		byte[] ant = bytes;
		bytes = b == null || b.length == 0 ? null : b;
		imagem = ImagemUtil.ler( bytes );
		repaint();
		firePropertyChange( "imagem", ant, bytes );
	}

	protected void paintComponent( Graphics g ) {

		super.paintComponent( g );
		if ( imagem != null ) {
			BufferedImage bi = ImagemUtil.encaixar( imagem, Math.max( 1, getWidth() - 4 ), Math.max( 1, getHeight() - 4 ) );
			g.drawImage( bi, ( getWidth() - bi.getWidth() ) / 2, ( getHeight() - bi.getHeight() ) / 2, null );
		}
	}
}
