package erp.telas;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JPanel;

import org.freedom.bmps.Icone;
import org.freedom.componentes.JLabelPad;
import org.freedom.componentes.JPanelPad;
import org.freedom.componentes.JRadioGroup;

/** A report screen: its filters placed with adic(), print and preview buttons in the footer. */
public abstract class ERelatorio extends EFilho {

	private static final long serialVersionUID = 1L;

	public JButton btImp = new JButton( Icone.novo( "btImprime.gif" ) );

	public JButton btPrevimp = new JButton( Icone.novo( "btPrevimp.gif" ) );

	private final JPanelPad pinCli = new JPanelPad();

	public ERelatorio() {

		this( false );
	}

	/** bRedimensiona: the user may resize and maximize the screen. */
	public ERelatorio( boolean bRedimensiona ) {

		super( bRedimensiona );
		// getContentPane() is pnCliente here, so the filters fill the screen's area and the footer
		// stays below it.
		getContentPane().add( pinCli, BorderLayout.CENTER );
		btImp.setToolTipText( "Imprimir" );
		btPrevimp.setToolTipText( "Visualizar impressão" );
		// Through repassa, a subclass that also listens to the button does not print twice.
		btImp.addActionListener( EDialogo.repassa( this ) );
		btPrevimp.addActionListener( EDialogo.repassa( this ) );
		JPanel pnImp = new JPanel( new FlowLayout( FlowLayout.LEFT, 3, 3 ) );
		pnImp.add( btImp );
		pnImp.add( btPrevimp );
		pnRod.add( pnImp, BorderLayout.WEST );
		// Adds pnRod with Sair on the right. The print buttons sit on its left.
		adicBotaoSair();
	}

	public void adic( Component comp, int x, int y, int w, int h ) {

		pinCli.adic( comp, x, y, w, h );
	}

	/** A radio group with its label above it. */
	public void adic( JRadioGroup<?, ?> rg, int x, int y, int w, int h, String rotulo ) {

		// The label takes the 20 pixels above y, so y must be at least 20 for the label to stay
		// inside the panel.
		adic( new JLabelPad( rotulo ), x, y - 20, w, 20 );
		adic( rg, x, y, w, h );
	}

	public void actionPerformed( ActionEvent evt ) {

		if ( evt.getSource() == btImp ) {
			imprimir( false );
		}
		else if ( evt.getSource() == btPrevimp ) {
			imprimir( true );
		}
	}

	/** bVisualizar: preview on screen instead of printing. */
	public abstract void imprimir( boolean bVisualizar );
}
