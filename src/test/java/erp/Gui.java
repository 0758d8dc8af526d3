package erp;

import br.com.torsalio.modulos.pcp.ERP_PCP;

import erp.telas.Aplicativo;
import erp.telas.EPrinterJob;
import erp.telas.LoginPD;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.swing.AbstractButton;
import javax.swing.JDesktopPane;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTextArea;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JRPrintText;

/**
 * Drives the real screens in the tests: logs in as the login screen does, reads a screen's fields,
 * clicks its buttons on the event thread and answers the message dialogs they open.
 */
public final class Gui {

	/**
	 * Set once by login() and kept for the whole run. Every test and every later query shares this
	 * connection.
	 */
	private static Connection con;

	/**
	 * Built once by programa() and kept. Its screens are closed between tests, but the program
	 * itself is not rebuilt.
	 */
	private static ERP_PCP programa;

	private Gui() {
	}

	/** The program's connection, made once by LoginPD with the settings of erp.ini. */
	public static synchronized Connection login() throws Exception {

		// Only the first call logs in. Later calls return the same connection, so the login screen
		// runs once per JVM.
		if ( con == null ) {
			Aplicativo.setLookAndFeel( "erp.ini" );
			// Runs on the event thread through executa, so a message the login opens fails at once
			// and does not hang.
			executa( () -> new LoginPD().conecta( "SYSDBA", "masterkey" ) );
			// Read after conecta has returned, from the field it leaves the connection in.
			con = Aplicativo.con;
		}
		return con;
	}

	/**
	 * The program as main builds it behind the credential check: settings, ERP_PCP's menu, the login;
	 * at each test's start, with nothing left open by earlier tests.
	 */
	public static synchronized void programa() throws Exception {

		login();
		if ( programa == null ) {
			executa( () -> {
				// Built inside executa so the menu and the main window are made on the event
				// thread.
				programa = new ERP_PCP();
				Aplicativo.telaPrincipal.setVisible( true );
			} );
		}
		// Runs on every call, not only the first, so each test starts with no dialogs and no
		// internal frames left open.
		limpa();
	}

	/**
	 * Chooses the menu entry of that path (menu, submenus, entry) as the user does and gives the
	 * screen it opens: the internal frame, or the dialog, which is then showing and waiting.
	 */
	public static < T > T abre( Class< T > tela, String... caminho ) throws Exception {

		programa();
		MenuElement menu = Aplicativo.telaPrincipal.getJMenuBar();
		for ( String rotulo : caminho ) {
			MenuElement achado = null;
			// The bar's sub-elements are its menus. A JMenu keeps its entries under its popup
			// menu, so the popup is walked instead.
			for ( MenuElement m : ( menu instanceof JMenu ? ( (JMenu) menu ).getPopupMenu() : menu ).getSubElements() ) {
				// There is no break: if two entries share a label, the last one is taken.
				if ( rotulo.equals( ( (JMenuItem) m ).getText() ) ) {
					achado = m;
				}
			}
			if ( achado == null ) {
				throw new AssertionError( "sem a entrada de menu " + rotulo );
			}
			menu = achado;
		}
		JMenuItem item = (JMenuItem) menu;
		if ( JInternalFrame.class.isAssignableFrom( tela ) ) {
			// Clicked through executa because an internal frame opens without blocking. A message
			// during the opening fails the test.
			executa( item::doClick );
			// The frame is looked up by the class's full name, so the screen must be registered
			// under that name.
			return tela.cast( Aplicativo.telaPrincipal.getTela( tela.getName() ) );
		}
		// A dialog is modal and would block a waited click until it closed. So the click is only
		// queued, and janela waits for the dialog to show.
		clica( item );
		return janela( tela );
	}

	/** Closes what earlier tests left open: the desktop's screens and every dialog. */
	private static void limpa() throws Exception {

		// Dialogs are closed first, in their own pass, so a modal one is gone before the frames
		// beneath it are disposed.
		SwingUtilities.invokeAndWait( () -> {
			for ( Window w : Window.getWindows() ) {
				if ( w instanceof JDialog && w.isShowing() ) {
					w.dispose();
				}
			}
		} );
		SwingUtilities.invokeAndWait( () -> {
			for ( Component c : Aplicativo.telaPrincipal.getContentPane().getComponents() ) {
				if ( c instanceof JDesktopPane ) {
					// getAllFrames also returns iconified frames, so those are closed too.
					for ( JInternalFrame f : ( (JDesktopPane) c ).getAllFrames() ) {
						f.dispose();
					}
				}
			}
		} );
	}

	/** Waits for a window of that class to show (a dialog the screen opens) and gives it. */
	public static < T > T janela( Class< T > tipo ) throws Exception {

		// Polls every 50 ms for up to 15 s, then fails.
		long fim = System.currentTimeMillis() + 15000;
		while ( System.currentTimeMillis() < fim ) {
			for ( Window w : Window.getWindows() ) {
				if ( tipo.isInstance( w ) && w.isShowing() ) {
					// An empty wait lets whatever is already queued on the event thread run, so
					// the caller sees the window after its setup.
					SwingUtilities.invokeAndWait( () -> { } );
					return tipo.cast( w );
				}
			}
			Thread.sleep( 50 );
		}
		throw new AssertionError( "a janela " + tipo.getSimpleName() + " não abriu" );
	}

	/** A field of the screen (private ones too), looked up from its class to its parents. */
	@SuppressWarnings( "unchecked" )
	public static < T > T campo( Object tela, String nome ) throws ReflectiveOperationException {

		// The first class up the chain that declares the name wins. A field of the same name in a
		// subclass hides the parent's.
		for ( Class< ? > c = tela.getClass(); c != null; c = c.getSuperclass() ) {
			try {
				Field f = c.getDeclaredField( nome );
				f.setAccessible( true );
				// The cast is unchecked. A wrong type shows up as a ClassCastException where the
				// caller assigns the result.
				return (T) f.get( tela );
			}
			catch ( NoSuchFieldException e ) {
				// Declared further up.
			}
		}
		throw new NoSuchFieldException( nome );
	}

	/** The record screen's navigator button bt (Navegador.BT_NOVO, BT_SALVAR...). */
	public static AbstractButton nav( Object tela, int bt ) throws ReflectiveOperationException {

		// The index is one of the Navegador constants. An index outside the array throws.
		AbstractButton[] botoes = campo( campo( tela, "nav" ), "botoes" );
		return botoes[ bt ];
	}

	/** Types the text into the screen's field and leaves it, as the user does (leaving a key field loads its record). */
	public static void digita( Object tela, String campo, String texto ) throws Exception {

		// Runs through executa, so a message raised by leaving the field fails the test. Use the
		// four-argument digita when a message is expected.
		executa( digitacao( campo( tela, campo ), texto ) );
	}

	/** Clicks into the screen's field (the field the cursor leaves loses the focus for real, as the user's click does) and types the text there, if any. */
	public static void foca( Object tela, String campo, String texto ) throws Exception {

		JTextComponent txt = campo( tela, campo );
		executa( txt::requestFocusInWindow );
		// Focus is granted asynchronously, so this polls every 20 ms for up to 15 s.
		for ( long fim = System.currentTimeMillis() + 15000; !txt.isFocusOwner(); Thread.sleep( 20 ) ) {
			if ( System.currentTimeMillis() > fim ) {
				throw new AssertionError( campo + " não recebeu o foco" );
			}
		}
		// Lets the focus-lost handling of the field just left run first. A message it raises fails
		// the test here.
		espera();
		if ( texto != null ) {
			// Only the text is set. The field keeps the focus, so its focus-lost handling has not
			// run yet.
			executa( () -> txt.setText( texto ) );
		}
	}

	/** Types as digita does when leaving the field opens a message: answers it with that button and gives it. */
	public static String digita( Object tela, String campo, String texto, String botao ) throws Exception {

		// Queued instead of run through executa, which would close the expected message and fail.
		// responde answers it instead.
		SwingUtilities.invokeLater( digitacao( campo( tela, campo ), texto ) );
		return responde( botao );
	}

	private static Runnable digitacao( JTextComponent txt, String texto ) {

		return () -> {
			txt.setText( texto );
			// Each listener is called directly with a synthetic FOCUS_LOST. The real focus owner
			// never changes.
			for ( FocusListener fl : txt.getFocusListeners() ) {
				fl.focusLost( new FocusEvent( txt, FocusEvent.FOCUS_LOST ) );
			}
		};
	}

	/** Clicks the button as the user would, without waiting for what it opens. */
	public static void clica( AbstractButton bt ) {

		// Only queued, so a modal dialog opened by the click does not block the test thread.
		SwingUtilities.invokeLater( bt::doClick );
	}

	/**
	 * Runs a step on the event thread and waits for it. A message that the step opens fails the test
	 * with its text (and is closed, so the step can end).
	 */
	public static void executa( Runnable passo ) throws Exception {

		// Wrapping the step in a FutureTask brings its exception back as an ExecutionException.
		FutureTask< Void > tarefa = new FutureTask< Void >( passo, null );
		SwingUtilities.invokeLater( tarefa );
		String msg = null;
		long fim = System.currentTimeMillis() + 60000;
		while ( true ) {
			try {
				// Polls every 50 ms so that a message blocking the step on its modal loop can be
				// seen and closed.
				tarefa.get( 50, TimeUnit.MILLISECONDS );
				break;
			}
			catch ( TimeoutException e ) {
				JDialog dl = dialogo();
				// Only the first message is read and closed. A later one stays open, and if the
				// step waits on it the step fails at the 60 s limit.
				if ( dl != null && msg == null ) {
					msg = mensagem( dl );
					// Disposing the message lets its modal call return, so the step can finish
					// before the failure is raised.
					SwingUtilities.invokeLater( dl::dispose );
				}
				if ( System.currentTimeMillis() > fim ) {
					throw new AssertionError( "o passo não terminou" );
				}
			}
			catch ( ExecutionException e ) {
				// Exceptions are rethrown as they are. Errors, including AssertionError, are
				// wrapped in an Exception.
				throw e.getCause() instanceof Exception ? (Exception) e.getCause() : new Exception( e.getCause() );
			}
		}
		// Raised only after the step has ended, so the event thread is not left blocked.
		if ( msg != null ) {
			throw new AssertionError( "mensagem inesperada: " + msg );
		}
	}

	/** Waits until the event thread has handled what was queued and no message dialog is open. */
	public static void espera() throws Exception {

		// Two passes. The first drains what was already queued, and the second drains what those
		// handlers queued in turn. Either pass fails on a message.
		executa( () -> { } );
		executa( () -> { } );
	}

	/** Waits for a message dialog, clicks its button of that text and gives the message. */
	public static String responde( String botao ) throws Exception {

		// Waits up to 15 s, polling every 50 ms.
		long fim = System.currentTimeMillis() + 15000;
		JDialog dl;
		while ( ( dl = dialogo() ) == null ) {
			if ( System.currentTimeMillis() > fim ) {
				throw new AssertionError( "nenhuma mensagem apareceu" );
			}
			Thread.sleep( 50 );
		}
		String msg = mensagem( dl );
		AbstractButton bt = botao( dl, botao );
		if ( bt == null ) {
			throw new AssertionError( "sem o botão " + botao + " na mensagem: " + msg );
		}
		// Queued rather than waited for, because the answer may open another modal dialog.
		SwingUtilities.invokeLater( bt::doClick );
		while ( dl.isShowing() ) {
			Thread.sleep( 20 );
		}
		// Lets the code that runs after the dialog closes finish before the message is returned.
		SwingUtilities.invokeAndWait( () -> { } );
		return msg;
	}

	/** Types texto into the grid's cell as the user does, on the event thread; whether the cell took it. */
	public static boolean edita( JTable tab, int lin, int col, String texto ) {

		// Call this on the event thread. The cell must be editable with a JTextField editor,
		// otherwise the cast on the next line fails.
		tab.editCellAt( lin, col );
		( (JTextField) tab.getEditorComponent() ).setText( texto );
		// Returns false when the editor rejects the text, and the cell then stays in edit mode.
		return tab.getCellEditor().stopCellEditing();
	}

	/** Waits for the system's print dialog and confirms it: the job goes to the default printer. */
	public static void confirmaImpressao() throws Exception {

		long fim = System.currentTimeMillis() + 15000;
		while ( System.currentTimeMillis() < fim ) {
			for ( Window w : Window.getWindows() ) {
				// Matches only the JDK's print dialog, by class name. Its button reads "Print" or
				// "Imprimir" depending on the locale.
				AbstractButton bt = !w.isShowing() || !w.getClass().getName().equals( "sun.print.ServiceDialog" ) ? null
						: botao( w, "Print" ) != null ? botao( w, "Print" ) : botao( w, "Imprimir" );
				if ( bt != null ) {
					clica( bt );
					while ( w.isShowing() ) {
						Thread.sleep( 20 );
					}
					espera();
					return;
				}
			}
			Thread.sleep( 50 );
		}
		throw new AssertionError( "o diálogo de impressão não abriu" );
	}

	/** Whether cups-pdf wrote into ~/PDF, since inicio, a PDF named after the job's title (which holds that text). */
	public static boolean impresso( String nome, long inicio ) throws Exception {

		// Waits up to 20 s, scanning every 200 ms.
		long fim = System.currentTimeMillis() + 20000;
		while ( System.currentTimeMillis() < fim ) {
			// listFiles gives null when the folder does not exist yet; that is treated as no
			// files.
			File[] arqs = new File( System.getProperty( "user.home" ), "PDF" ).listFiles();
			for ( File f : arqs == null ? new File[ 0 ] : arqs ) {
				// One second of slack allows for coarse file times. For example, with inicio
				// 10000, a file stamped 9000 or later counts. An empty file does not count.
				if ( f.getName().contains( nome ) && f.getName().endsWith( ".pdf" ) && f.lastModified() >= inicio - 1000 && f.length() > 0 ) {
					return true;
				}
			}
			Thread.sleep( 200 );
		}
		return false;
	}

	/** Waits for the text preview that a listing opens, closes it and gives its text; a message instead fails. */
	public static String previa() throws Exception {

		long fim = System.currentTimeMillis() + 15000;
		while ( System.currentTimeMillis() < fim ) {
			// Checked before the preview, so an error message that appears instead fails at once.
			JDialog dl = dialogo();
			if ( dl != null ) {
				String msg = mensagem( dl );
				SwingUtilities.invokeAndWait( dl::dispose );
				throw new AssertionError( "mensagem inesperada: " + msg );
			}
			for ( Window w : Window.getWindows() ) {
				// Any showing dialog that holds a JTextArea counts. Message dialogs were already
				// handled just above.
				JTextArea txa = w instanceof JDialog && w.isShowing() ? area( (JDialog) w ) : null;
				if ( txa != null ) {
					String texto = txa.getText();
					SwingUtilities.invokeAndWait( w::dispose );
					return texto;
				}
			}
			Thread.sleep( 50 );
		}
		throw new AssertionError( "a visualização não abriu" );
	}

	/** Waits for the report that a screen previews (EPrinterJob), closes it and gives its texts joined by "|". */
	public static String relatorio() throws Exception {

		EPrinterJob dl = janela( EPrinterJob.class );
		StringBuilder texto = new StringBuilder();
		for ( JRPrintPage pg : dl.getRelatorio().getPages() ) {
			for ( JRPrintElement el : pg.getElements() ) {
				// Only text elements are taken, each one followed by "|", the last included. For
				// example, texts A and B give "A|B|".
				texto.append( el instanceof JRPrintText ? ( (JRPrintText) el ).getFullText() + "|" : "" );
			}
		}
		SwingUtilities.invokeAndWait( dl::dispose );
		return texto.toString();
	}

	/**
	 * Answers OK to the messages as they show (self-closing notices too) until that one, then
	 * closes any still open; gives them in the order answered.
	 */
	public static List< String > respondeAte( String ultima ) throws Exception {

		List< String > msgs = new ArrayList< String >();
		// Stops at the first message exactly equal to ultima. If it never shows, responde fails
		// after 15 s.
		while ( !msgs.contains( ultima ) ) {
			msgs.add( responde( "OK" ) );
		}
		// Messages still open after it are read and closed, not answered.
		for ( JDialog dl; ( dl = dialogo() ) != null; ) {
			msgs.add( mensagem( dl ) );
			SwingUtilities.invokeAndWait( dl::dispose );
		}
		return msgs;
	}

	/** Waits for a file chooser to show, picks that file or folder in it and approves (null: cancels it). */
	public static void escolhe( File arquivo ) throws Exception {

		long fim = System.currentTimeMillis() + 15000;
		while ( System.currentTimeMillis() < fim ) {
			for ( Window w : Window.getWindows() ) {
				JFileChooser fc = w instanceof JDialog && w.isShowing() ? seletor( (JDialog) w ) : null;
				if ( fc != null ) {
					SwingUtilities.invokeAndWait( () -> {
						if ( arquivo == null ) {
							fc.cancelSelection();
						}
						else {
							fc.setSelectedFile( arquivo );
							if ( fc.isMultiSelectionEnabled() ) {
								// With multi-selection, the list of selected files is set too, so
								// approval returns the chosen file.
								fc.setSelectedFiles( new File[] { arquivo } );
							}
							fc.approveSelection();
						}
					} );
					// Returns only once the chooser has closed.
					while ( w.isShowing() ) {
						Thread.sleep( 20 );
					}
					return;
				}
			}
			Thread.sleep( 50 );
		}
		throw new AssertionError( "a escolha de arquivo não abriu" );
	}

	/** The first value of the query's first row, or null. */
	public static Object valor( String sql, Object... params ) throws Exception {

		try ( PreparedStatement ps = login().prepareStatement( sql ) ) {
			for ( int i = 0; i < params.length; i++ ) {
				// JDBC parameters are 1-based, so params[0] binds the first "?".
				ps.setObject( i + 1, params[ i ] );
			}
			try ( ResultSet rs = ps.executeQuery() ) {
				// null both when there are no rows and when the value is SQL NULL.
				return rs.next() ? rs.getObject( 1 ) : null;
			}
		}
	}

	/** Runs an INSERT, UPDATE or DELETE of the test's own data. */
	public static void sql( String sql, Object... params ) throws SQLException, Exception {

		try ( PreparedStatement ps = login().prepareStatement( sql ) ) {
			for ( int i = 0; i < params.length; i++ ) {
				ps.setObject( i + 1, params[ i ] );
			}
			ps.executeUpdate();
		}
		// Committed when auto-commit is off, so the data is stored either way.
		if ( !con.getAutoCommit() ) {
			con.commit();
		}
	}

	/**
	 * Only a showing dialog that contains a JOptionPane counts. File choosers and previews do not.
	 * The first one in Window.getWindows order is returned.
	 */
	private static JDialog dialogo() {

		for ( Window w : Window.getWindows() ) {
			if ( w instanceof JDialog && w.isShowing() && opcoes( w ) != null ) {
				return (JDialog) w;
			}
		}
		return null;
	}

	private static JOptionPane opcoes( Component c ) {

		if ( c instanceof JOptionPane ) {
			return (JOptionPane) c;
		}
		if ( c instanceof Container ) {
			for ( Component f : ( (Container) c ).getComponents() ) {
				JOptionPane op = opcoes( f );
				if ( op != null ) {
					return op;
				}
			}
		}
		return null;
	}

	private static JFileChooser seletor( Container c ) {

		for ( Component f : c.getComponents() ) {
			JFileChooser fc = f instanceof JFileChooser ? (JFileChooser) f : f instanceof Container ? seletor( (Container) f ) : null;
			if ( fc != null ) {
				return fc;
			}
		}
		return null;
	}

	private static JTextArea area( Container c ) {

		for ( Component f : c.getComponents() ) {
			JTextArea txa = f instanceof JTextArea ? (JTextArea) f : f instanceof Container ? area( (Container) f ) : null;
			if ( txa != null ) {
				return txa;
			}
		}
		return null;
	}

	private static String mensagem( JDialog dl ) {

		// String.valueOf turns a non-string message into its text, and null into "null".
		return String.valueOf( opcoes( dl ).getMessage() );
	}

	/**
	 * Depth-first search; the first button with exactly that text is returned.
	 */
	private static AbstractButton botao( Container c, String texto ) {

		for ( Component f : c.getComponents() ) {
			if ( f instanceof AbstractButton && texto.equals( ( (AbstractButton) f ).getText() ) ) {
				return (AbstractButton) f;
			}
			if ( f instanceof Container ) {
				AbstractButton bt = botao( (Container) f, texto );
				if ( bt != null ) {
					return bt;
				}
			}
		}
		return null;
	}
}
