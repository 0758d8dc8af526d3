package erp.telas;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JPanel;

import org.freedom.bmps.Icone;

/** A dialog that prints what it shows: print and preview buttons at the left of the footer. */
public abstract class DLRelatorio extends EEDialogo {

	private static final long serialVersionUID = 1L;

	public JButton btImp = new JButton( Icone.novo( "btImprime.gif" ) );

	public JButton btPrevimp = new JButton( Icone.novo( "btPrevimp.gif" ) );

	public DLRelatorio() {

		btImp.setToolTipText( "Imprimir" );
		btPrevimp.setToolTipText( "Visualizar impressão" );
		btImp.addActionListener( repassa( this ) );
		btPrevimp.addActionListener( repassa( this ) );
		JPanel pnImp = new JPanel( new FlowLayout( FlowLayout.LEFT, 3, 3 ) );
		pnImp.add( btImp );
		pnImp.add( btPrevimp );
		pnRodape.add( pnImp, BorderLayout.WEST );
	}

	public void actionPerformed( ActionEvent evt ) {

		if ( evt.getSource() == btImp ) {
			imprimir( false );
		}
		else if ( evt.getSource() == btPrevimp ) {
			imprimir( true );
		}
		else {
			super.actionPerformed( evt );
		}
	}

	/** bVisualizar: preview on screen instead of printing. */
	public abstract void imprimir( boolean bVisualizar );
}
