package erp.telas;

import erp.funcoes.Funcoes;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import javax.swing.UIManager;

import org.freedom.componentes.ListaCampos;

/**
 * What every screen reads: the connection, the company and branch in use, the folders and mail
 * settings from erp.ini, the logged user and the main window.
 */
public class Aplicativo {

	/** The settings read from erp.ini. */
	static final Properties ini = new Properties();

	public static Connection con = null;

	public static EPrincipalPD telaPrincipal = null;

	public static String strUsuario = "";

	public static int iCodEmp = 1;

	public static int iCodFilial = 1;

	public static int iCodSis = 0;

	public static int iCodModu = 0;

	public static int casasDec = 2;

	public static Integer casasDecFin = 2;

	public static String sEmpSis = "";

	public static String sEstadoEmp = "";

	/** Código de Regime Tributário da filial. */
	public static String CRT = "";

	public static String pastaSistema = "";

	public static String pastaXmlProc = "";

	public static String pastaXmlProcNFCe = "";

	public static String pastaXmlEnv = "";

	public static String pastaXmlEnvNFCe = "";

	public static String pastaXmlCons = "";

	public static String pastaXmlConsNFCe = "";

	public static String pastaXmlRepos = "";

	public static String pastaXmlReposNFCe = "";

	/** True when erp.ini names a mail server. */
	public static boolean configEmail = false;

	public static String smtpEMail = "";

	public static int portaEmail = 25;

	public static boolean smtpAutMail = false;

	public static boolean smtpSSLMail = false;

	public static String usuarioEMail = "";

	public static String senhaEmail = "";

	/** "0": the NF-e is sent to SEFAZ by this program. */
	public static String ProcEmiNFE = "0";

	/** ID of the NF-e XML being processed. */
	public static String IDarqXml = "";

	public static int NivelMensagens = 1;

	public static boolean conexaointernet = false;

	public static boolean bPermicoesGeren = false;

	public static boolean bPermiteExcluirOS = false;

	public static boolean bPermiteReabrirOS = false;

	public static boolean bPermiteReabrirFinOS = false;

	public static boolean bPermiteReabrirPed = false;

	public static boolean erpdemo = false;

	/** Days left until this copy expires. */
	public static int iQtdDiasExp = 0;

	public static String MenValida = "";

	public static String MenExpirando = "";

	public static String MenCreden = "";

	public static UIManager.LookAndFeelInfo[] looks = UIManager.getInstalledLookAndFeels();

	public static int iIndLooks = 0;

	/**
	 * Reads the settings file, from the working folder when there is one of that name, else from
	 * the classpath, and sets the statics from it.
	 */
	public static void setLookAndFeel( String arquivo ) throws IOException {

		File f = new File( arquivo );
		try ( InputStream in = f.isFile() ? new FileInputStream( f ) : Aplicativo.class.getResourceAsStream( "/" + arquivo ) ) {
			if ( in == null ) {
				throw new IOException( "Arquivo de configuração " + arquivo + " não encontrado!" );
			}
			ini.load( in );
		}
		iCodEmp = Integer.parseInt( getIni( "codemp" ) );
		iCodFilial = Integer.parseInt( getIni( "codfilial" ) );
		iIndLooks = Integer.parseInt( getIni( "look" ) );
		pastaSistema = getIni( "pasta.sistema" );
		pastaXmlProc = getIni( "pasta.xml.proc" );
		pastaXmlProcNFCe = getIni( "pasta.xml.proc.nfce" );
		pastaXmlEnv = getIni( "pasta.xml.env" );
		pastaXmlEnvNFCe = getIni( "pasta.xml.env.nfce" );
		pastaXmlCons = getIni( "pasta.xml.cons" );
		pastaXmlConsNFCe = getIni( "pasta.xml.cons.nfce" );
		pastaXmlRepos = getIni( "pasta.xml.repos" );
		pastaXmlReposNFCe = getIni( "pasta.xml.repos.nfce" );
		smtpEMail = getIni( "email.smtp" );
		configEmail = smtpEMail.length() > 0;
		portaEmail = getIni( "email.porta" ).length() > 0 ? Integer.parseInt( getIni( "email.porta" ) ) : portaEmail;
		smtpAutMail = "S".equals( getIni( "email.autenticar" ) );
		smtpSSLMail = "S".equals( getIni( "email.ssl" ) );
		usuarioEMail = getIni( "email.usuario" );
		senhaEmail = getIni( "email.senha" );
		// The label printer templates that EProdEtiquetas reads: copied to the system folder when missing there.
		for ( String modelo : new String[] { "mt2", "mt3", "mt4", "mt5", "mt6", "mt7", "mt8", "mg1", "mg2" } ) {
			File prn = new File( pastaSistema + "/etiqueta/etiqueta_" + modelo + ".prn" );
			if ( !prn.isFile() ) {
				prn.getParentFile().mkdirs();
				try ( InputStream in = Aplicativo.class.getResourceAsStream( "/erp/etiqueta/" + prn.getName() ) ) {
					Files.copy( in, prn.toPath() );
				}
			}
		}
	}

	/** A setting, with ${user.home} replaced; "" when the file does not have it. */
	public static String getIni( String chave ) {

		return ini.getProperty( chave, "" ).trim().replace( "${user.home}", System.getProperty( "user.home" ) );
	}

	/** Reads, for the logged user, what the screens take from the database. */
	static void carregaSessao() throws SQLException {

		String sql = "SELECT P.CASASDEC, P.CASASDECFIN, F.UFFILIAL, F.CRTFILIAL FROM SGPREFERE1 P, SGFILIAL F "
				+ "WHERE P.CODEMP=? AND P.CODFILIAL=? AND F.CODEMP=P.CODEMP AND F.CODFILIAL=?";
		try ( PreparedStatement ps = con.prepareStatement( sql ) ) {
			ps.setInt( 1, iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "SGPREFERE1" ) );
			ps.setInt( 3, iCodFilial );
			try ( ResultSet rs = ps.executeQuery() ) {
				if ( rs.next() ) {
					casasDec = rs.getInt( "CASASDEC" );
					casasDecFin = rs.getInt( "CASASDECFIN" );
					sEstadoEmp = trim( rs.getString( "UFFILIAL" ) );
					CRT = trim( rs.getString( "CRTFILIAL" ) );
				}
			}
		}
		sql = "SELECT GERENCIAUSU, EXCLUIOSUSU, REABREOSUSU, REABREFINOSUSU, REABREPEDUSU FROM SGUSUARIO "
				+ "WHERE CODEMP=? AND CODFILIAL=? AND IDUSU=?";
		try ( PreparedStatement ps = con.prepareStatement( sql ) ) {
			ps.setInt( 1, iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "SGUSUARIO" ) );
			ps.setString( 3, strUsuario );
			try ( ResultSet rs = ps.executeQuery() ) {
				boolean achou = rs.next();
				bPermicoesGeren = achou && "S".equals( rs.getString( "GERENCIAUSU" ) );
				bPermiteExcluirOS = achou && "S".equals( rs.getString( "EXCLUIOSUSU" ) );
				bPermiteReabrirOS = achou && "S".equals( rs.getString( "REABREOSUSU" ) );
				bPermiteReabrirFinOS = achou && "S".equals( rs.getString( "REABREFINOSUSU" ) );
				bPermiteReabrirPed = achou && "S".equals( rs.getString( "REABREPEDUSU" ) );
			}
		}
	}

	private static String trim( String s ) {

		return s == null ? "" : s.trim();
	}

	/** Builds the copy-control messages from iQtdDiasExp. */
	public static void geraMenExpirado() {

		MenValida = "Esta cópia do sistema expirou há " + Math.abs( iQtdDiasExp ) + " dia(s).\n"
				+ "Entre em contato com o suporte para renovar a licença.";
		MenExpirando = "Esta cópia do sistema expira em " + iQtdDiasExp + " dia(s).\n"
				+ "Entre em contato com o suporte para renovar a licença.";
		MenCreden = "Não foi possível confirmar que esta cópia do sistema é licenciada.\n"
				+ "Entre em contato com o suporte.";
	}

	/** Shows the notice that erp.ini leaves for the users, if any. */
	public static void existeMensagem() {

		String msg = getIni( "mensagem" );
		if ( msg.length() > 0 ) {
			Funcoes.mensagemInforma( telaPrincipal, msg );
		}
	}

	public static void setNivelMensagens( int nivel ) {

		NivelMensagens = nivel;
	}

	/** Shows what is going on in the main window's status line. */
	public static void setOcorr( String ocorrencia ) {

		if ( telaPrincipal != null ) {
			telaPrincipal.setStatus( ocorrencia );
		}
	}
}
