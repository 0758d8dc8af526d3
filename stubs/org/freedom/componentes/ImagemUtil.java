// Stands in for the outside org.freedom component library (org.freedom.componentes), written from its callers.
package org.freedom.componentes;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/** Image helpers for the photo gallery: reading, fitting, JPEG encoding and the clipboard. */
public class ImagemUtil {

	/** The image in bytes, or null when they are not an image. */
	public static BufferedImage ler( byte[] bytes ) {

		if ( bytes == null || bytes.length == 0 ) {
			return null;
		}
		try {
			return ImageIO.read( new ByteArrayInputStream( bytes ) );
		}
		catch ( IOException e ) {
			return null;
		}
	}

	public static byte[] lerBytes( File arq ) throws IOException {

		return Files.readAllBytes( arq.toPath() );
	}

	/** The image scaled down (never up) to fit largura x altura, keeping its proportions. */
	public static BufferedImage encaixar( BufferedImage bi, int largura, int altura ) {

		double f = Math.min( 1.0, Math.min( (double) largura / bi.getWidth(), (double) altura / bi.getHeight() ) );
		int w = Math.max( 1, (int) Math.round( bi.getWidth() * f ) );
		int h = Math.max( 1, (int) Math.round( bi.getHeight() * f ) );
		BufferedImage r = new BufferedImage( w, h, BufferedImage.TYPE_INT_RGB );
		Graphics2D g = r.createGraphics();
		g.setRenderingHint( RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR );
		g.setColor( java.awt.Color.WHITE );
		g.fillRect( 0, 0, w, h );
		g.drawImage( bi, 0, 0, w, h, null );
		g.dispose();
		return r;
	}

	public static byte[] paraJpeg( BufferedImage bi, float qualidade ) throws IOException {

		BufferedImage rgb = bi;
		if ( bi.getType() != BufferedImage.TYPE_INT_RGB ) {
			rgb = encaixar( bi, bi.getWidth(), bi.getHeight() );
		}
		ImageWriter iw = ImageIO.getImageWritersByFormatName( "jpeg" ).next();
		ImageWriteParam p = iw.getDefaultWriteParam();
		p.setCompressionMode( ImageWriteParam.MODE_EXPLICIT );
		p.setCompressionQuality( qualidade );
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try ( ImageOutputStream ios = ImageIO.createImageOutputStream( out ) ) {
			iw.setOutput( ios );
			iw.write( null, new IIOImage( rgb, null, null ), p );
		}
		finally {
			iw.dispose();
		}
		return out.toByteArray();
	}

	/**
	 * The image ready to store: at most ladoMax pixels on its longer side and at most bytesMax
	 * bytes (JPEG, quality and then size lowered until it fits). An image already within both
	 * limits is kept as it is. Null when the bytes are not an image.
	 */
	public static byte[] preparar( byte[] bytes, int ladoMax, int bytesMax ) throws IOException {

		BufferedImage bi = ler( bytes );
		if ( bi == null ) {
			return null;
		}
		if ( bytes.length <= bytesMax && Math.max( bi.getWidth(), bi.getHeight() ) <= ladoMax ) {
			return bytes;
		}
		BufferedImage img = encaixar( bi, ladoMax, ladoMax );
		float q = 0.9f;
		byte[] r = paraJpeg( img, q );
		while ( r.length > bytesMax ) {
			if ( q > 0.5f ) {
				q -= 0.1f;
			}
			else {
				img = encaixar( img, img.getWidth() * 3 / 4, img.getHeight() * 3 / 4 );
			}
			r = paraJpeg( img, q );
		}
		return r;
	}

	/** Files copied to the clipboard (empty list when none). */
	@SuppressWarnings( "unchecked" )
	public static List<File> arquivosDaAreaTransferencia() {

		try {
			Transferable t = Toolkit.getDefaultToolkit().getSystemClipboard().getContents( null );
			if ( t != null && t.isDataFlavorSupported( DataFlavor.javaFileListFlavor ) ) {
				return new ArrayList<File>( (List<File>) t.getTransferData( DataFlavor.javaFileListFlavor ) );
			}
		}
		catch ( Exception e ) {
			// nothing usable on the clipboard
		}
		return new ArrayList<File>();
	}

	/** The image on the clipboard, or null. */
	public static BufferedImage imagemDaAreaTransferencia() {

		try {
			Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
			Transferable t = cb.getContents( null );
			if ( t != null && t.isDataFlavorSupported( DataFlavor.imageFlavor ) ) {
				Image im = (Image) t.getTransferData( DataFlavor.imageFlavor );
				if ( im instanceof BufferedImage ) {
					return (BufferedImage) im;
				}
				BufferedImage bi = new BufferedImage( im.getWidth( null ), im.getHeight( null ), BufferedImage.TYPE_INT_RGB );
				Graphics2D g = bi.createGraphics();
				g.drawImage( im, 0, 0, null );
				g.dispose();
				return bi;
			}
		}
		catch ( Exception e ) {
			// nothing usable on the clipboard
		}
		return null;
	}
}
