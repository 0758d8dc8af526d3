package erp.telas;

import erp.funcoes.Funcoes;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;

import org.freedom.bmps.Icone;

/**
 * A module of the system: its main window (tela, which becomes Aplicativo.telaPrincipal) with the
 * menu and toolbar that the module registers, and the login that opens the connection.
 */
public class AplicativoPD extends Aplicativo implements ActionListener {

	protected String sNomeSis;

	protected String sNomeModulo = "";

	protected String sMailSuporte = "";

	protected Vector<String> vEquipeSis = new Vector<String>();

	private final Class<? extends LoginPD> classeLogin;

	private final JMenuBar barraMenu = new JMenuBar();

	private final JToolBar barraFerramentas = new JToolBar();

	/** The menus by their code, so that their entries can find them. */
	private final HashMap<Integer, JMenu> menus = new HashMap<Integer, JMenu>();

	/** The screen each menu entry and toolbar button opens. */
	private final HashMap<AbstractButton, Class<?>> telas = new HashMap<AbstractButton, Class<?>>();

	/** icone: the window's icon. This module shows no splash image (splash) and needs no obj. */
	public AplicativoPD( String icone, String splash, int codSis, String nomeSis, int codModu, String titulo, Object obj,
			EPrincipalPD tela, Class<? extends LoginPD> login ) {

		iCodSis = codSis;
		iCodModu = codModu;
		sNomeSis = nomeSis;
		classeLogin = login;
		telaPrincipal = tela;
		tela.setTitle( titulo );
		Icon img = Icone.novo( icone );
		if ( img instanceof ImageIcon ) {
			tela.setIconImage( ( (ImageIcon) img ).getImage() );
		}
	}

	/**
	 * Adds an entry under the menu of code pai (-1: the menu bar). tipo and nivel tell submenu from
	 * entry as bFolha does: a leaf opens the screen classe, any other entry is a menu of code cod.
	 */
	public void addOpcao( int pai, int tipo, String rotulo, String dica, char mnemonico, int cod, int nivel, boolean bFolha,
			Class<?> classe ) {

		JMenuItem item = bFolha ? new JMenuItem( rotulo ) : new JMenu( rotulo );
		item.setToolTipText( dica.length() > 0 ? dica : null );
		item.setMnemonic( mnemonico );
		if ( bFolha ) {
			telas.put( item, classe );
			item.addActionListener( this );
		}
		else {
			menus.put( cod, (JMenu) item );
		}
		if ( pai == -1 ) {
			barraMenu.add( item );
		}
		// An entry whose menu was never registered is left out.
		else if ( menus.containsKey( pai ) ) {
			menus.get( pai ).add( item );
		}
	}

	public void addSeparador( int pai ) {

		menus.get( pai ).addSeparator();
	}

	/** A toolbar button that opens the screen classe; cod is the code of its menu entry. */
	public void addBotao( String imagem, String rotulo, String dica, int cod, Class<?> classe ) {

		JButton bt = new JButton( rotulo, Icone.novo( imagem ) );
		bt.setVerticalTextPosition( SwingConstants.BOTTOM );
		bt.setHorizontalTextPosition( SwingConstants.CENTER );
		bt.setToolTipText( dica );
		bt.setFocusable( false );
		telas.put( bt, classe );
		bt.addActionListener( this );
		barraFerramentas.add( bt );
	}

	/** Puts the registered menu and toolbar on the main window. */
	public void ajustaMenu() {

		telaPrincipal.setJMenuBar( barraMenu );
		telaPrincipal.getContentPane().add( barraFerramentas, BorderLayout.NORTH );
		telaPrincipal.validate();
	}

	/** Shows the main window and asks for the login; giving it up ends the program. */
	public void show() throws ReflectiveOperationException {

		telaPrincipal.setVisible( true );
		LoginPD login = classeLogin.getDeclaredConstructor().newInstance();
		login.setVisible( true );
		login.dispose();
		if ( !login.OK ) {
			System.exit( 0 );
		}
	}

	/** Opens the screen of the chosen menu entry or toolbar button, with the connection. */
	public void actionPerformed( ActionEvent evt ) {

		AbstractButton origem = (AbstractButton) evt.getSource();
		try {
			Object tela = telas.get( origem ).getDeclaredConstructor().newInstance();
			if ( tela instanceof JDialog ) {
				JDialog dl = (JDialog) tela;
				if ( dl instanceof EDialogo ) {
					( (EDialogo) dl ).setConexao( con );
				}
				dl.setVisible( true );
				dl.dispose();
			}
			else {
				telaPrincipal.criatela( origem.getText(), tela, con );
			}
		}
		catch ( ReflectiveOperationException err ) {
			Funcoes.mensagemErro( telaPrincipal, "Erro ao abrir a tela " + telas.get( origem ).getName() + "!", true, con, err );
		}
	}
}
