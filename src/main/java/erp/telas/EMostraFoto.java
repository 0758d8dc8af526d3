package erp.telas;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;

import org.freedom.componentes.PainelImagem;

/** Shows an image (a PainelImagem, which fits it to the window); the footer only closes it. */
public class EMostraFoto extends EDialogo {

	private static final long serialVersionUID = 1L;

	/** iMargem: the space around the image, in pixels. */
	public EMostraFoto( String titulo, PainelImagem imagem, int iMargem, int largura, int altura, boolean bModal ) {

		setTitulo( titulo );
		setAtribos( largura, altura );
		// Replaces the modal default of EDialogo with the caller's choice.
		setModal( bModal );
		// The border is on the whole content pane, so the footer is inset by iMargem as well.
		c.setBorder( BorderFactory.createEmptyBorder( iMargem, iMargem, iMargem, iMargem ) );
		c.add( imagem, BorderLayout.CENTER );
		setToFrameLayout();
	}
}
