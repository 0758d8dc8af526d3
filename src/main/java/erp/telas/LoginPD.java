package erp.telas;

import erp.funcoes.Funcoes;

import java.awt.event.ActionEvent;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.freedom.componentes.JLabelPad;
import org.freedom.componentes.JPasswordFieldPad;
import org.freedom.componentes.JTextFieldPad;

/**
 * Asks for the database user and password and connects with them to the database of erp.ini
 * (banco.url). OK stays open on a failed login, so the user can try again.
 */
public class LoginPD extends EDialogo {

	private static final long serialVersionUID = 1L;

	private final JTextFieldPad txtUsuario = new JTextFieldPad( JTextFieldPad.TP_STRING, 31, 0 );

	private final JPasswordFieldPad txtSenha = new JPasswordFieldPad( 31 );

	public LoginPD() {

		setTitulo( "Login" );
		setAtribos( 320, 170 );
		adic( new JLabelPad( "Usuário" ), 7, 5, 200, 20 );
		adic( txtUsuario, 7, 25, 200, 20 );
		adic( new JLabelPad( "Senha" ), 7, 50, 200, 20 );
		adic( txtSenha, 7, 70, 200, 20 );
		// The user comes from banco.usuario in erp.ini, so the first focus goes to the password.
		txtUsuario.setVlrString( Aplicativo.getIni( "banco.usuario" ) );
		// Enter in the password is OK.
		txtSenha.addActionListener( evt -> btOK.doClick() );
		setFirstFocus( txtSenha );
		setInitFirstFocus( true );
	}

	public void actionPerformed( ActionEvent evt ) {

		// Only an OK whose login failed is kept here. Every other event, and an OK that connected,
		// goes on to EDialogo.
		if ( evt.getSource() == btOK && !conecta( txtUsuario.getVlrString(), new String( txtSenha.getPassword() ) ) ) {
			// Clearing the password means a retry starts from an empty field.
			txtSenha.setText( "" );
			txtSenha.requestFocus();
			return;
		}
		super.actionPerformed( evt );
	}

	/**
	 * Connects as usuario and, when that works, makes it the program's connection (Aplicativo.con)
	 * and reads the session's settings. A failure is shown and gives false.
	 */
	public boolean conecta( String usuario, String senha ) {

		Connection cn = null;
		try {
			cn = DriverManager.getConnection( Aplicativo.getIni( "banco.url" ), usuario.trim(), senha );
			Aplicativo.con = cn;
			// The connection was made with the user trimmed but in its typed case; the session
			// keeps it trimmed and in upper case.
			Aplicativo.strUsuario = usuario.trim().toUpperCase();
			Aplicativo.carregaSessao();
			return true;
		}
		catch ( SQLException err ) {
			// Aplicativo.con was set before carregaSessao, so a failure there would leave the
			// connection in place; resetting it means no failed login keeps one.
			Aplicativo.con = null;
			fecha( cn );
			Funcoes.mensagemErro( this, "Não foi possível entrar no sistema!\n" + err.getMessage(), true, cn, err );
			return false;
		}
	}

	private static void fecha( Connection cn ) {

		try {
			if ( cn != null ) {
				cn.close();
			}
		}
		catch ( SQLException err ) {
			// Closing a connection that failed to set up; nothing more to do with it.
		}
	}
}
