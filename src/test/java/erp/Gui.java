package erp;

import erp.telas.Aplicativo;
import erp.telas.LoginPD;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Drives the real screens in the tests: logs in as the login screen does, reads a screen's fields,
 * clicks its buttons on the event thread and answers the message dialogs they open.
 */
public final class Gui {

	private static Connection con;

	private Gui() {
	}

	/** The program's connection, made once by LoginPD with the settings of erp.ini. */
	public static synchronized Connection login() throws Exception {

		if ( con == null ) {
			Aplicativo.setLookAndFeel( "erp.ini" );
			SwingUtilities.invokeAndWait( () -> new LoginPD().conecta( "SYSDBA", "masterkey" ) );
			con = Aplicativo.con;
		}
		return con;
	}

	/** A field of the screen (private ones too), looked up from its class to its parents. */
	@SuppressWarnings( "unchecked" )
	public static < T > T campo( Object tela, String nome ) throws ReflectiveOperationException {

		for ( Class< ? > c = tela.getClass(); c != null; c = c.getSuperclass() ) {
			try {
				Field f = c.getDeclaredField( nome );
				f.setAccessible( true );
				return (T) f.get( tela );
			}
			catch ( NoSuchFieldException e ) {
				// Declared further up.
			}
		}
		throw new NoSuchFieldException( nome );
	}

	/** Clicks the button as the user would, without waiting for what it opens. */
	public static void clica( AbstractButton bt ) {

		SwingUtilities.invokeLater( bt::doClick );
	}

	/** Runs a step on the event thread and waits for it. */
	public static void executa( Runnable passo ) throws Exception {

		SwingUtilities.invokeAndWait( passo );
	}

	/** Waits until the event thread has handled what was queued and no message dialog is open. */
	public static void espera() throws Exception {

		SwingUtilities.invokeAndWait( () -> { } );
		SwingUtilities.invokeAndWait( () -> { } );
		if ( dialogo() != null ) {
			throw new AssertionError( "mensagem inesperada: " + mensagem( dialogo() ) );
		}
	}

	/** Waits for a message dialog, clicks its button of that text and gives the message. */
	public static String responde( String botao ) throws Exception {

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
		SwingUtilities.invokeLater( bt::doClick );
		while ( dl.isShowing() ) {
			Thread.sleep( 20 );
		}
		SwingUtilities.invokeAndWait( () -> { } );
		return msg;
	}

	/** The first value of the query's first row, or null. */
	public static Object valor( String sql, Object... params ) throws Exception {

		try ( PreparedStatement ps = login().prepareStatement( sql ) ) {
			for ( int i = 0; i < params.length; i++ ) {
				ps.setObject( i + 1, params[ i ] );
			}
			try ( ResultSet rs = ps.executeQuery() ) {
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
		if ( !con.getAutoCommit() ) {
			con.commit();
		}
	}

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

	private static String mensagem( JDialog dl ) {

		return String.valueOf( opcoes( dl ).getMessage() );
	}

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
