package erp.telas;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.sql.Connection;

import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

import org.freedom.bmps.Icone;
import org.freedom.componentes.GuardaCampo;
import org.freedom.componentes.JPanelPad;
import org.freedom.componentes.JTextFieldFK;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;

/**
 * A screen of the main window's desktop. getContentPane() gives the screen's own area
 * (pnCliente); the footer that adicBotaoSair places (pnRod with btSair) stays below it, whatever
 * layout the screen gives its area.
 */
public class EFilho extends JInternalFrame implements ActionListener, KeyListener {

	private static final long serialVersionUID = 1L;

	/** The program's connection, already set for screens that use it in their constructor. */
	protected Connection con = Aplicativo.con;

	protected EPrincipalPD fPrim = Aplicativo.telaPrincipal;

	protected JPanelPad pnCliente = new JPanelPad( JPanelPad.TP_JPANEL, new BorderLayout() );

	protected JPanelPad pnRod = new JPanelPad( JPanelPad.TP_JPANEL, new BorderLayout() );

	public JButton btSair = new JButton( "Sair", Icone.novo( "btSair.gif" ) );

	/** bRedimensiona: the user may resize and maximize the screen. */
	public EFilho( boolean bRedimensiona ) {

		// The title starts empty. Closable and iconifiable are always on, and only resizing and
		// maximizing depend on bRedimensiona.
		super( "", bRedimensiona, true, bRedimensiona, true );
		// Closing happens only through the listener below, so validaFechamento can keep the screen
		// open.
		setDefaultCloseOperation( DO_NOTHING_ON_CLOSE );
		addInternalFrameListener( new InternalFrameAdapter() {

			public void internalFrameClosing( InternalFrameEvent evt ) {

				if ( validaFechamento() ) {
					dispose();
				}
			}
		} );
		// super.getContentPane() is the real content pane. The overridden getContentPane() would
		// return pnCliente itself.
		super.getContentPane().add( pnCliente, BorderLayout.CENTER );
		btSair.setPreferredSize( new Dimension( 100, 30 ) );
		// doDefaultCloseAction fires internalFrameClosing, so Sair is also checked by
		// validaFechamento.
		btSair.addActionListener( evt -> doDefaultCloseAction() );
	}

	/** The screen's own area; null only while JInternalFrame itself is being built. */
	public Container getContentPane() {

		return pnCliente == null ? super.getContentPane() : pnCliente;
	}

	public Container getTela() {

		return pnCliente;
	}

	public void setTitulo( String titulo ) {

		setTitle( titulo );
	}

	public void setAtribos( int x, int y, int largura, int altura ) {

		setBounds( x, y, largura, altura );
	}

	/**
	 * A read-only lookup of sPrefixo + sTabela by its code field sCod: typing the code in txtCod
	 * loads sDesc into txtDesc.
	 */
	protected void montaFK( ListaCampos lc, JTextFieldPad txtCod, JTextFieldFK txtDesc, String sCod, String sDesc, String sRotCod, String sRotDesc,
			String sTabela, String sPrefixo ) {

		lc.add( new GuardaCampo( txtCod, sCod, sRotCod, (byte) 1, false ) );
		lc.add( new GuardaCampo( txtDesc, sDesc, sRotDesc, (byte) -3, false ) );
		lc.montaSql( false, sTabela, sPrefixo );
		// The lookup only reads. txtCod uses lc to fetch the description.
		lc.setReadOnly( true );
		txtCod.setTabelaExterna( lc );
		txtCod.setFK( true );
		txtCod.setNomeCampo( sCod );

	}

	public void setConexao( Connection cn ) {

		con = cn;
	}

	/** Puts the Sair button at the right of the footer. */
	public void adicBotaoSair() {

		pnRod.add( btSair, BorderLayout.EAST );
		// Goes into the real content pane, so the footer stays below pnCliente whatever layout the
		// screen gives pnCliente.
		super.getContentPane().add( pnRod, BorderLayout.SOUTH );
	}

	/** Asked before the screen closes; false keeps it open. */
	protected boolean validaFechamento() {

		// By default the screen always closes.
		return true;
	}

	public void actionPerformed( ActionEvent evt ) {
	}

	public void keyPressed( KeyEvent kevt ) {
	}

	public void keyReleased( KeyEvent kevt ) {
	}

	public void keyTyped( KeyEvent kevt ) {
	}
}
