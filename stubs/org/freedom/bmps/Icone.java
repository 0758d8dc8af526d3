// Stands in for the outside org.freedom component library (org.freedom.bmps.Icone), written from its callers.
package org.freedom.bmps;

import java.awt.image.BufferedImage;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class Icone {

	/** The image /org/freedom/bmps/<nome> from the classpath, or a blank 16x16 placeholder. */
	public static Icon novo( String nome ) {

		URL url = Icone.class.getResource( "/org/freedom/bmps/" + nome );
		if ( url != null ) {
			return new ImageIcon( url );
		}
		return new ImageIcon( new BufferedImage( 16, 16, BufferedImage.TYPE_INT_ARGB ) );
	}
}
