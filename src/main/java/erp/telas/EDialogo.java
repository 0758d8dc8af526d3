package erp.telas;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.sql.Connection;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;

import org.freedom.bmps.Icone;
import org.freedom.componentes.JPanelPad;

/**
 * A modal dialog: the fields placed with adic() in the middle, OK and Cancel in the footer. OK
 * tells the caller, after setVisible(true) returns, which of the two closed it.
 */
public class EDialogo extends JDialog implements ActionListener, KeyListener, WindowListener {

	private static final long serialVersionUID = 1L;

	public boolean OK = false;

	protected Connection con = null;

	/** The content pane: fields in the centre, pnBordRodape at the bottom. */
	protected JPanel c = (JPanel) getContentPane();

	protected JPanelPad pnBordRodape = new JPanelPad( JPanelPad.TP_JPANEL, new BorderLayout() );

	/** The footer, inside pnBordRodape; the buttons are at its right. */
	protected JPanelPad pnRodape = new JPanelPad( JPanelPad.TP_JPANEL, new BorderLayout() );

	public JButton btOK = new JButton( "OK", Icone.novo( "btOk.gif" ) );

	public JButton btCancel = new JButton( "Cancelar", Icone.novo( "btCancelar.gif" ) );

	private final JPanelPad pinCampos = new JPanelPad();

	private Component primeiroFoco = null;

	private boolean bInitFirstFocus = false;

	public EDialogo() {

		// Modal, so setVisible(true) blocks until the dialog is hidden, and the caller then reads
		// OK.
		setModal( true );
		// The dialog is hidden, not disposed, so its fields can still be read and it can be shown
		// again.
		setDefaultCloseOperation( HIDE_ON_CLOSE );
		btOK.setPreferredSize( new Dimension( 120, 30 ) );
		btCancel.setPreferredSize( new Dimension( 120, 30 ) );
		JPanel pnBotoes = new JPanel( new FlowLayout( FlowLayout.RIGHT, 3, 3 ) );
		pnBotoes.add( btOK );
		pnBotoes.add( btCancel );
		pnRodape.add( pnBotoes, BorderLayout.EAST );
		pnBordRodape.setBorder( BorderFactory.createEtchedBorder() );
		pnBordRodape.add( pnRodape, BorderLayout.CENTER );
		c.add( pinCampos, BorderLayout.CENTER );
		c.add( pnBordRodape, BorderLayout.SOUTH );
		// Routed through repassa, so a subclass that also registers itself on the button gets one
		// call per click.
		btOK.addActionListener( repassa( this ) );
		btCancel.addActionListener( repassa( this ) );
		addWindowListener( this );
	}

	/**
	 * Passes a framework button's clicks to the screen's actionPerformed. A screen that also
	 * listens to the button itself hears each click once, not twice.
	 */
	static ActionListener repassa( ActionListener tela ) {

		return evt -> {
			// When tela is already a listener of the button, it has heard this click directly and
			// is skipped here.
			if ( !Arrays.asList( ( (AbstractButton) evt.getSource() ).getActionListeners() ).contains( tela ) ) {
				tela.actionPerformed( evt );
			}
		};
	}

	public void setTitulo( String titulo ) {

		setTitle( titulo );
	}

	/** nome: the name the dialog is known by (its class name). */
	public void setTitulo( String titulo, String nome ) {

		setTitle( titulo );
		setName( nome );
	}

	/** Size, centred on the screen. */
	public void setAtribos( int largura, int altura ) {

		setSize( largura, altura );
		setLocationRelativeTo( null );
	}

	public void setAtribos( int x, int y, int largura, int altura ) {

		setBounds( x, y, largura, altura );
	}

	public void setConexao( Connection cn ) {

		con = cn;
	}

	/** Places comp at x, y with width w and height h; its keys reach keyPressed. */
	public void adic( Component comp, int x, int y, int w, int h ) {

		pinCampos.adic( comp, x, y, w, h );
		// Only components placed with adic get this listener, so Esc cancels only from them.
		comp.addKeyListener( this );
	}

	/** A footer with only a Sair button, at the bottom of the content pane. */
	public void adicBotaoSair() {

		JButton btSair = new JButton( "Sair", Icone.novo( "btSair.gif" ) );
		btSair.setPreferredSize( new Dimension( 100, 30 ) );
		btSair.addActionListener( evt -> {
			// Sair counts as Cancel.
			OK = false;
			setVisible( false );
		} );
		JPanelPad pnSair = new JPanelPad( JPanelPad.TP_JPANEL, new BorderLayout() );
		pnSair.add( btSair, BorderLayout.EAST );
		// This takes the SOUTH place that pnBordRodape held in the layout, so OK and Cancel are no
		// longer laid out.
		getContentPane().add( pnSair, BorderLayout.SOUTH );
	}

	/** For a dialog that edits records with its own navigator: the footer only closes it. */
	public void setToFrameLayout() {

		// Only Cancel stays visible, relabelled Sair. It still closes with OK false.
		btOK.setVisible( false );
		btCancel.setText( "Sair" );
		btCancel.setIcon( Icone.novo( "btSair.gif" ) );
	}

	public void setBotaoOK( String texto, String icone ) {

		btOK.setText( texto );
		btOK.setIcon( Icone.novo( icone ) );
	}

	public void setFirstFocus( Component comp ) {

		primeiroFoco = comp;
	}

	/** With true, the component of setFirstFocus takes the focus when the dialog opens. */
	public void setInitFirstFocus( boolean bInit ) {

		bInitFirstFocus = bInit;
	}

	public void setPrimeiroFoco( JComponent comp ) {

		setFirstFocus( comp );
		// Sets the component and turns the first-focus flag on in one call.
		setInitFirstFocus( true );
	}

	/** OK hides the dialog with OK true, Cancel with OK false. */
	public void actionPerformed( ActionEvent evt ) {

		if ( evt.getSource() == btOK || evt.getSource() == btCancel ) {
			// OK is set before hiding, because hiding releases the caller's blocked
			// setVisible(true), and the caller reads OK next.
			OK = evt.getSource() == btOK;
			setVisible( false );
		}
	}

	/** Esc is Cancel. */
	public void keyPressed( KeyEvent kevt ) {

		if ( kevt.getKeyCode() == KeyEvent.VK_ESCAPE ) {
			// doClick goes through the button's listeners, so a subclass handler such as
			// EEDialogo.cancel() runs for Esc too.
			btCancel.doClick();
		}
	}

	public void keyReleased( KeyEvent kevt ) {
	}

	public void keyTyped( KeyEvent kevt ) {
	}

	public void windowOpened( WindowEvent wevt ) {

		// windowOpened fires only the first time the dialog is shown, so showing it again does not
		// move the focus back.
		if ( bInitFirstFocus && primeiroFoco != null ) {
			primeiroFoco.requestFocus();
		}
	}

	/** Closing the window is Cancel. */
	public void windowClosing( WindowEvent wevt ) {

		// Only OK is reset here. The close does not go through btCancel, so EEDialogo.cancel() is
		// not called.
		OK = false;
	}

	public void windowClosed( WindowEvent wevt ) {
	}

	public void windowActivated( WindowEvent wevt ) {
	}

	public void windowDeactivated( WindowEvent wevt ) {
	}

	public void windowIconified( WindowEvent wevt ) {
	}

	public void windowDeiconified( WindowEvent wevt ) {
	}
}
