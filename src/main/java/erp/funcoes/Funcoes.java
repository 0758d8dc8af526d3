package erp.funcoes;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Font;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Types;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Normalizer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;
import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.Timer;

import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;
import org.freedom.componentes.PainelImagem;
import org.freedom.componentes.Tabela;

import erp.licenca.ServidorLicenca;
import erp.telas.Aplicativo;

/** Funções gerais: mensagens, conversões, arquivos e dados da filial. */
public class Funcoes {

	/**
	 * pt-BR gives the comma as the decimal separator and the dot as the grouping separator, as in
	 * "1.234,56".
	 */
	private static final Locale BR = new Locale( "pt", "BR" );

	/** Última planilha gerada por geraTabToExcel/geraRsToExcel. */
	private static File ultimaPlanilha = null;

	private Funcoes() {
	}

	// ---- mensagens ----

	public static void mensagemInforma( Component comp, String msg ) {
		JOptionPane.showMessageDialog( comp, msg, "Informação", JOptionPane.INFORMATION_MESSAGE );
	}

	public static void mensagemErro( Component comp, String msg ) {
		JOptionPane.showMessageDialog( comp, msg, "Erro", JOptionPane.ERROR_MESSAGE );
	}

	/** Mostra o erro; com bRegistra o erro vai também para a saída de erros com a pilha. */
	public static void mensagemErro( Component comp, String msg, boolean bRegistra, Connection con, Exception err ) {
		if ( bRegistra && err != null ) {
			err.printStackTrace();
		}
		mensagemErro( comp, msg );
	}

	/** Pergunta Sim/Não; devolve JOptionPane.YES_OPTION (= OK_OPTION) ou NO_OPTION. */
	public static int mensagemConfirma( Component comp, String msg ) {
		return mensagemConfirma( comp, msg, "S" );
	}

	/** sPadrao "S" deixa o botão Sim como padrão, "N" o botão Não. */
	public static int mensagemConfirma( Component comp, String msg, String sPadrao ) {
		Object[] opcoes = { "Sim", "Não" };
		// Any sPadrao other than "N", null included, makes Sim the default.
		int ret = JOptionPane.showOptionDialog( comp, msg, "Confirmação", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null,
				opcoes, "N".equals( sPadrao ) ? opcoes[ 1 ] : opcoes[ 0 ] );
		// Closing the window (-1) counts as No.
		return ret == JOptionPane.YES_OPTION ? JOptionPane.YES_OPTION : JOptionPane.NO_OPTION;
	}

	/** Mensagem que não prende a tela e se fecha sozinha depois de iSegundos. */
	public static void mensagemTemp( String msg, String titulo, int iSegundos ) {
		final JDialog dl = new JOptionPane( msg, JOptionPane.INFORMATION_MESSAGE ).createDialog( titulo );
		// Non-modal, so the caller carries on. Only the timer or the user closes it.
		dl.setModal( false );
		dl.setDefaultCloseOperation( JDialog.DISPOSE_ON_CLOSE );
		// iSegundos is turned into milliseconds.
		Timer tm = new Timer( iSegundos * 1000, evt -> dl.dispose() );
		tm.setRepeats( false );
		tm.start();
		dl.setVisible( true );
	}

	public static void criaTelaErro( String msg ) {
		JOptionPane.showMessageDialog( null, msg, "Erro", JOptionPane.ERROR_MESSAGE );
	}

	/** Marca um campo obrigatório com borda vermelha. */
	public static void setBordReq( JTextFieldPad txt ) {
		txt.setBorder( BorderFactory.createLineBorder( Color.RED ) );
	}

	public static void mostraTexto( String texto, String titulo ) {
		JTextArea ta = new JTextArea( texto );
		ta.setEditable( false );
		ta.setFont( new Font( Font.MONOSPACED, Font.PLAIN, 12 ) );
		JDialog dl = new JDialog( (java.awt.Frame) null, titulo, false );
		dl.setDefaultCloseOperation( JDialog.DISPOSE_ON_CLOSE );
		dl.getContentPane().add( new JScrollPane( ta ), BorderLayout.CENTER );
		dl.setSize( 700, 500 );
		dl.setLocationRelativeTo( null );
		dl.setVisible( true );
	}

	public static void mostraArq( String arquivo, String titulo ) {
		try {
			mostraTexto( getTextoArq( arquivo ), titulo );
		}
		catch ( IOException e ) {
			mensagemErro( null, "Erro ao ler o arquivo " + arquivo + "!\n" + e.getMessage() );
		}
	}

	// ---- licença ----

	/** Pergunta ao servidor de licenças se esta cópia é legal. */
	public static boolean getCred() {
		return ServidorLicenca.copiaLicenciada();
	}

	// ---- datas ----

	private static String formata( Date data, String mascara ) {
		// A new formatter on each call, because SimpleDateFormat is not thread-safe. A null date
		// gives "".
		return data == null ? "" : new SimpleDateFormat( mascara ).format( data );
	}

	private static Date parse( String data, String mascara ) {
		if ( data == null || data.trim().equals( "" ) ) {
			return null;
		}
		try {
			SimpleDateFormat sdf = new SimpleDateFormat( mascara );
			// Strict parsing rejects "31/02/2024" instead of rolling it into March. Blank text
			// gives null, and bad text gives IllegalArgumentException.
			sdf.setLenient( false );
			return sdf.parse( data.trim() );
		}
		catch ( ParseException e ) {
			throw new IllegalArgumentException( "Data inválida: " + data );
		}
	}

	public static String dateToStrDate( Date data ) {
		return formata( data, "dd/MM/yyyy" );
	}

	public static String sqlDateToStrDate( java.sql.Date data ) {
		return dateToStrDate( data );
	}

	public static String dateToStrDataHora( Date data ) {
		return formata( data, "dd/MM/yyyy HH:mm:ss" );
	}

	public static String sqlTimeToStrTime( Time hora ) {
		return formata( hora, "HH:mm:ss" );
	}

	public static String dataMMAAAA( Date data ) {
		return formata( data, "MMyyyy" );
	}

	public static String dataDDMMAAAA( Date data ) {
		return formata( data, "ddMMyyyy" );
	}

	public static Date strDateToDate( String data ) {
		return parse( data, "dd/MM/yyyy" );
	}

	public static java.sql.Date strDateToSqlDate( String data ) {
		return dateToSQLDate( strDateToDate( data ) );
	}

	public static java.sql.Date dateToSQLDate( Date data ) {
		return data == null ? null : new java.sql.Date( data.getTime() );
	}

	public static Time dateToSQLTime( Date data ) {
		return data == null ? null : new Time( data.getTime() );
	}

	public static Date sqlDateToDate( java.sql.Date data ) {
		return data == null ? null : new Date( data.getTime() );
	}

	/** Dias do calendário de dtIni até dtFim (negativo se dtFim for anterior). */
	public static int dataDiff( Date dtIni, Date dtFim ) {
		ZoneId zona = ZoneId.systemDefault();
		// Both dates become calendar dates in the system zone, so the time of day does not count:
		// 23:00 on one day to 01:00 the next is 1. A null date throws NullPointerException.
		return (int) ChronoUnit.DAYS.between( dtIni.toInstant().atZone( zona ).toLocalDate(), dtFim.toInstant().atZone( zona ).toLocalDate() );
	}

	/** Como dataDiff, mas uma data vazia conta 0 dias. */
	public static int getNumDias( Date dtIni, Date dtFim ) {
		return dtIni == null || dtFim == null ? 0 : dataDiff( dtIni, dtFim );
	}

	public static Integer getDiasNoMes( Integer mes, Integer ano ) {
		// February 2024 gives 29. A month outside 1 to 12 throws DateTimeException.
		return YearMonth.of( ano, mes ).lengthOfMonth();
	}

	// ---- números ----

	private static BigDecimal toBd( String valor ) {
		String s = valor == null ? "" : valor.trim();
		// The text "null" counts as empty, like a blank.
		if ( s.equals( "" ) || s.equals( "null" ) ) {
			return null;
		}
		// Com vírgula o valor está no formato brasileiro (1.234,56); sem ela, no do Java (1234.56).
		if ( s.indexOf( ',' ) >= 0 ) {
			s = s.replace( ".", "" ).replace( ',', '.' );
		}
		return new BigDecimal( s );
	}

	private static String formataNum( BigDecimal valor, int iDec, boolean bAgrupa ) {
		DecimalFormat df = new DecimalFormat( "0", new DecimalFormatSymbols( BR ) );
		df.setGroupingUsed( bAgrupa );
		df.setGroupingSize( 3 );
		df.setMinimumFractionDigits( iDec );
		df.setMaximumFractionDigits( iDec );
		// Rounds half up, so 2,345 with 2 places gives "2,35".
		df.setRoundingMode( RoundingMode.HALF_UP );
		return df.format( valor );
	}

	/** "1234.5" com 2 casas vira "1.234,50". */
	public static String strDecimalToStrCurrency( int iDec, String valor ) {
		BigDecimal bd = toBd( valor );
		// Empty or null gives "", not "0,00".
		return bd == null ? "" : formataNum( bd, iDec, true );
	}

	/** Como strDecimalToStrCurrency( iDec, valor ), alinhado à direita em iTam colunas. */
	public static String strDecimalToStrCurrency( int iTam, int iDec, String valor ) {
		return alinhaDir( strDecimalToStrCurrency( iDec, valor ), iTam );
	}

	public static double strCurrencyToDouble( String valor ) {
		BigDecimal bd = toBd( valor );
		// Empty gives 0.
		return bd == null ? 0 : bd.doubleValue();
	}

	public static BigDecimal strDecimalToBigDecimal( int iDec, String valor ) {
		BigDecimal bd = toBd( valor );
		// Empty gives zero with iDec places.
		return ( bd == null ? BigDecimal.ZERO : bd ).setScale( iDec, RoundingMode.HALF_UP );
	}

	/** Valor para a grade: "1234,56", vazio quando nulo. */
	public static String bdToStr( BigDecimal valor ) {
		// toPlainString avoids exponents: 1E+3 gives "1000", not "1E+3".
		return valor == null ? "" : valor.toPlainString().replace( '.', ',' );
	}

	/** Lê de volta o texto de bdToStr ou o digitado na grade; vazio dá nulo. */
	public static BigDecimal strToBd( Object valor ) {
		return valor == null ? null : toBd( valor.toString() );
	}

	/** Valor com iDec casas para mensagens ("1.234,56"); bSoDigitos tira os separadores ("123456"). */
	public static String transValor( String valor, int iDec, boolean bSoDigitos ) {
		String s = strDecimalToStrCurrency( iDec, valor );
		// "1.234,50" gives "123450".
		return bSoDigitos ? s.replace( ".", "" ).replace( ",", "" ) : s;
	}

	public static float arredFloat( float valor, int iDec ) {
		// Float.toString rounds the decimal that is printed, not the binary value: 2.675f gives
		// 2.68. new BigDecimal(2.675f) would give 2.67.
		return new BigDecimal( Float.toString( valor ) ).setScale( iDec, RoundingMode.HALF_UP ).floatValue();
	}

	// ---- textos ----

	public static String replicate( String texto, int iVezes ) {
		// Zero or a negative count gives "", since nCopies throws on a negative.
		return iVezes <= 0 ? "" : String.join( "", Collections.nCopies( iVezes, texto ) );
	}

	/** Texto com exatamente iTam colunas: cortado ou completado com espaços à direita. */
	public static String copy( String texto, int iTam ) {
		return copy( texto, 0, iTam );
	}

	/** iTam colunas a partir da posição iIni, completadas com espaços à direita. */
	public static String copy( String texto, int iIni, int iTam ) {
		String s = texto == null ? "" : texto;
		// A start past the end gives only spaces. copy("abc", 5) gives "abc  ".
		s = iIni >= s.length() ? "" : s.substring( iIni, Math.min( s.length(), iIni + iTam ) );
		return s + replicate( " ", iTam - s.length() );
	}

	/** Corta o texto em iTam colunas, sem completar. */
	public static String truncate( String texto, int iTam ) {
		String s = texto == null ? "" : texto;
		return s.length() > iTam ? s.substring( 0, iTam ) : s;
	}

	/** Texto com exatamente iTam colunas, alinhado à direita. */
	public static String alinhaDir( String texto, int iTam ) {
		// The text is trimmed and cut at the right, so alinhaDir("12345", 3) gives "123".
		String s = truncate( texto == null ? "" : texto.trim(), iTam );
		return replicate( " ", iTam - s.length() ) + s;
	}

	public static String alinhaDir( int valor, int iTam ) {
		return alinhaDir( String.valueOf( valor ), iTam );
	}

	public static String centralizarTexto( String texto, int iTam ) {
		String s = truncate( texto == null ? "" : texto.trim(), iTam );
		// An odd leftover space goes to the right: "ab" in 5 gives " ab  ".
		int iEsq = ( iTam - s.length() ) / 2;
		return replicate( " ", iEsq ) + s + replicate( " ", iTam - s.length() - iEsq );
	}

	/** Zeros à esquerda até iTam colunas. */
	public static String strZero( String texto, int iTam ) {
		String s = texto == null ? "" : texto.trim();
		// Longer text is not cut: strZero("1234", 3) gives "1234".
		return replicate( "0", iTam - s.length() ) + s;
	}

	/** Cada # da máscara recebe o próximo caractere do valor: ("12345678", "#####-###") dá "12345-678". */
	public static String setMascara( String valor, String mascara ) {
		String s = valor == null ? "" : valor.trim();
		StringBuilder sb = new StringBuilder();
		int i = 0;
		for ( char c : mascara.toCharArray() ) {
			// Stops when the value runs out, so no trailing mask character is left over: ("12",
			// "##-#") gives "12". Value characters beyond the mask are dropped.
			if ( i >= s.length() ) {
				break;
			}
			sb.append( c == '#' ? s.charAt( i++ ) : c );
		}
		return sb.toString();
	}

	public static String tiraAcentos( String texto ) {
		if ( texto == null ) {
			return "";
		}
		// NFD splits "ç" into "c" plus a combining mark, and removing the marks leaves "c".
		return Normalizer.normalize( texto, Normalizer.Form.NFD ).replaceAll( "\\p{M}", "" );
	}

	/** Quebra o texto em linhas de até iTam colunas, nas quebras de linha e entre palavras. */
	public static Vector<String> strToVectorSilabas( String texto, int iTam ) {
		Vector<String> linhas = new Vector<String>();
		// The -1 limit keeps trailing empty lines; an empty paragraph still gives one "" line.
		// iTam must be greater than zero.
		for ( String par : ( texto == null ? "" : texto ).split( "\n", -1 ) ) {
			String resto = par;
			while ( resto.length() > iTam ) {
				// Cuts at the last space at or before column iTam. With no usable space it cuts
				// hard at iTam.
				int iCorte = resto.lastIndexOf( ' ', iTam );
				if ( iCorte <= 0 ) {
					iCorte = iTam;
				}
				linhas.add( resto.substring( 0, iCorte ) );
				resto = resto.substring( iCorte ).trim();
			}
			linhas.add( resto );
		}
		return linhas;
	}

	// ---- documentos ----

	public static boolean ValidaCPF( String cpf ) {
		String s = cpf == null ? "" : cpf.replaceAll( "\\D", "" );
		// Numbers made of one repeated digit, such as 111.111.111-11, pass the digit check, so
		// they are refused first.
		if ( s.length() != 11 || s.chars().distinct().count() == 1 ) {
			return false;
		}
		// For the CPF the weights run from 2 up to 11 without wrapping. For the CNPJ they cycle
		// from 2 to 9.
		return digitoMod11( s.substring( 0, 9 ), 11 ) == s.charAt( 9 ) - '0' && digitoMod11( s.substring( 0, 10 ), 11 ) == s.charAt( 10 ) - '0';
	}

	public static boolean ValidaCNPJ( String cnpj ) {
		String s = cnpj == null ? "" : cnpj.replaceAll( "\\D", "" );
		if ( s.length() != 14 || s.chars().distinct().count() == 1 ) {
			return false;
		}
		return digitoMod11( s.substring( 0, 12 ), 9 ) == s.charAt( 12 ) - '0' && digitoMod11( s.substring( 0, 13 ), 9 ) == s.charAt( 13 ) - '0';
	}

	/** Dígito módulo 11 com pesos de 2 até iPesoMax, da direita para a esquerda (resto < 2 dá 0). */
	private static int digitoMod11( String digitos, int iPesoMax ) {
		int iSoma = 0;
		int iPeso = 2;
		for ( int i = digitos.length() - 1; i >= 0; i-- ) {
			iSoma += ( digitos.charAt( i ) - '0' ) * iPeso;
			iPeso = iPeso == iPesoMax ? 2 : iPeso + 1;
		}
		int iResto = iSoma % 11;
		// A remainder of 0 or 1 gives digit 0.
		return iResto < 2 ? 0 : 11 - iResto;
	}

	/**
	 * Confere se a chave de acesso (44 dígitos) é do emitente, série e número dados; o modelo (55, 65)
	 * só é conferido quando informado, e bDigito confere também o dígito verificador.
	 */
	public static boolean validaChaveNFe( String cnpj, String serie, Integer doc, String chave, Object modelo, boolean bDigito ) {
		String c = chave == null ? "" : chave.trim();
		if ( !c.matches( "\\d{44}" ) || doc == null ) {
			return false;
		}
		String sCnpj = cnpj == null ? "" : cnpj.replaceAll( "\\D", "" );
		// Key layout: CNPJ at 6-20, model at 20-22, série at 22-25 with zeros to 3 ("1" gives
		// "001"), number at 25-34 with zeros to 9, and the digit at 43.
		boolean bOk = c.substring( 6, 20 ).equals( sCnpj ) && c.substring( 22, 25 ).equals( strZero( serie, 3 ) )
				&& c.substring( 25, 34 ).equals( strZero( doc.toString(), 9 ) );
		if ( modelo != null ) {
			// Compared as text, so an Integer 55 and "55" both match.
			bOk = bOk && c.substring( 20, 22 ).equals( modelo.toString().trim() );
		}
		if ( bDigito ) {
			bOk = bOk && digitoMod11( c.substring( 0, 43 ), 9 ) == c.charAt( 43 ) - '0';
		}
		return bOk;
	}

	public static int getCodUFIBGE( String uf ) {
		// Each 4-character entry is the UF followed by its 2-digit code, and stepping by 4 keeps
		// matches on entry starts. "sp" gives 35. Anything else, or a length other than 2, gives
		// 0.
		String ufs = "RO11AC12AM13RR14PA15AP16TO17MA21PI22CE23RN24PB25PE26AL27SE28BA29MG31ES32RJ33SP35PR41SC42RS43MS50MT51GO52DF53";
		String s = uf == null ? "" : uf.trim().toUpperCase();
		for ( int i = 0; s.length() == 2 && i < ufs.length(); i += 4 ) {
			if ( ufs.startsWith( s, i ) ) {
				return Integer.parseInt( ufs.substring( i + 2, i + 4 ) );
			}
		}
		return 0;
	}

	/** Descrição do Código de Regime Tributário da NF-e. */
	public static String getDescricaoCRT( String crt ) {
		switch ( crt == null ? "" : crt.trim() ) {
			case "1":
				return "Simples Nacional";
			case "2":
				return "Simples Nacional - excesso de sublimite de receita bruta";
			case "3":
				return "Regime Normal";
			case "4":
				return "Simples Nacional - MEI";
			default:
				return "";
		}
	}

	/** Tipo de impressão que os relatórios marcam de início: gráfico. */
	public static String getTipoImpressao() {
		return "G";
	}

	// ---- filial (SGFILIAL da empresa e filial em uso) ----

	private static String getCampoFilial( Connection con, String campo ) {
		// O nome da coluna vem só das constantes desta classe.
		try ( PreparedStatement ps = con.prepareStatement( "SELECT " + campo + " FROM SGFILIAL WHERE CODEMP=? AND CODFILIAL=?" ) ) {
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, Aplicativo.iCodFilial );
			try ( ResultSet rs = ps.executeQuery() ) {
				// No row, or a null column, gives "".
				String s = rs.next() ? rs.getString( 1 ) : null;
				return s == null ? "" : s.trim();
			}
		}
		catch ( SQLException err ) {
			// Errors are shown and give "", the same as an empty field.
			mensagemErro( null, "Erro ao buscar dados da filial!\n" + err.getMessage(), true, con, err );
			return "";
		}
	}

	public static String getNomeFilial( Connection con ) {
		return getCampoFilial( con, "NOMEFILIAL" );
	}

	public static String getRazFilial( Connection con ) {
		return getCampoFilial( con, "RAZFILIAL" );
	}

	public static String getUFFilial( Connection con ) {
		return getCampoFilial( con, "UFFILIAL" );
	}

	public static String getInscEstFilial( Connection con ) {
		return getCampoFilial( con, "INSCFILIAL" );
	}

	/** CNPJ da filial formatado: 12.345.678/0001-90. */
	public static String getCNPJFilial( Connection con ) {
		// A CNPJ with fewer than 14 digits gets only part of the mask.
		return setMascara( getCNPJFilialSemForm( con ), "##.###.###/####-##" );
	}

	public static String getCNPJFilialSemForm( Connection con ) {
		return getCampoFilial( con, "CNPJFILIAL" ).replaceAll( "\\D", "" );
	}

	/** Se o CNPJ (só dígitos ou formatado) é de alguma filial da empresa. */
	public static boolean existeFilialNaEmpresa( Connection con, String cnpj ) {
		String s = cnpj == null ? "" : cnpj.replaceAll( "\\D", "" );
		// Only the digits are compared, so a CNPJFILIAL stored with punctuation does not match.
		try ( PreparedStatement ps = con.prepareStatement( "SELECT COUNT(*) FROM SGFILIAL WHERE CODEMP=? AND CNPJFILIAL=?" ) ) {
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setString( 2, s );
			try ( ResultSet rs = ps.executeQuery() ) {
				return rs.next() && rs.getInt( 1 ) > 0;
			}
		}
		catch ( SQLException err ) {
			mensagemErro( null, "Erro ao buscar filiais da empresa!\n" + err.getMessage(), true, con, err );
			return false;
		}
	}

	/**
	 * Último número de documento usado na série (LFSERIE.DOCSERIE); 0 se a série não existe. A série
	 * conta para todos os tipos de documento (a chave de LFSERIE não tem CODDOCFISC), então
	 * codDocFisc não entra na busca.
	 */
	public static int getUltDoctoSerie( Connection con, String codDocFisc, String serie ) {
		try ( PreparedStatement ps = con.prepareStatement( "SELECT DOCSERIE FROM LFSERIE WHERE CODEMP=? AND CODFILIAL=? AND SERIE=?" ) ) {
			ps.setInt( 1, Aplicativo.iCodEmp );
			// Uses the same filial as gravaUltDoctoSerie, so reading and writing hit the same row.
			ps.setInt( 2, ListaCampos.getMasterFilial( "LFSERIE" ) );
			ps.setString( 3, serie );
			try ( ResultSet rs = ps.executeQuery() ) {
				return rs.next() ? rs.getInt( 1 ) : 0;
			}
		}
		catch ( SQLException err ) {
			mensagemErro( null, "Erro ao buscar o último documento da série " + serie + "!\n" + err.getMessage(), true, con, err );
			return 0;
		}
	}

	/** Grava o último número usado na série (criando a série se falta), na transação de quem chama. */
	public static void gravaUltDoctoSerie( Connection con, String codDocFisc, String serie, int doc ) {
		// Firebird's UPDATE OR INSERT updates the row with the same key or inserts it. CODDOCFISC
		// is overwritten with the caller's.
		try ( PreparedStatement ps = con.prepareStatement( "UPDATE OR INSERT INTO LFSERIE ( CODEMP, CODFILIAL, SERIE, CODDOCFISC, DOCSERIE ) "
				+ "VALUES ( ?, ?, ?, ?, ? ) MATCHING ( CODEMP, CODFILIAL, SERIE )" ) ) {
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "LFSERIE" ) );
			ps.setString( 3, serie );
			ps.setString( 4, codDocFisc );
			ps.setInt( 5, doc );
			ps.executeUpdate();
		}
		catch ( SQLException err ) {
			mensagemErro( null, "Erro ao gravar o último documento da série " + serie + "!\n" + err.getMessage(), true, con, err );
			// Rethrown so the caller does not go on as if the number had been saved.
			throw new IllegalStateException( "Erro ao gravar o último documento da série " + serie, err );
		}
	}

	// ---- arquivos ----

	/** Caminho pasta/MMAAAA/arquivo, ou pasta/arquivo quando sMesAno é nulo. */
	public static String arquivoMes( String pasta, String sMesAno, String arquivo ) {
		// arquivoMes("nfe", "MMAAAA", "a.xml") gives "nfe/MMAAAA/a.xml".
		return pasta + "/" + ( sMesAno == null ? "" : sMesAno + "/" ) + arquivo;
	}

	/** Grava o texto (UTF-8) no arquivo, criando as pastas que faltam. */
	public static void gravaArq( String arquivo, String conteudo ) {
		try {
			File f = new File( arquivo );
			if ( f.getAbsoluteFile().getParentFile() != null ) {
				f.getAbsoluteFile().getParentFile().mkdirs();
			}
			// An existing file is replaced. Errors are only shown, not thrown.
			Files.write( f.toPath(), ( conteudo == null ? "" : conteudo ).getBytes( StandardCharsets.UTF_8 ) );
		}
		catch ( IOException e ) {
			mensagemErro( null, "Erro ao gravar o arquivo " + arquivo + "!\n" + e.getMessage(), true, null, e );
		}
	}

	public static String getTextoArq( String arquivo ) throws IOException {
		return new String( Files.readAllBytes( new File( arquivo ).toPath() ), StandardCharsets.UTF_8 );
	}

	/** Manda o texto cru para a porta da impressora (dispositivo ou arquivo). */
	public static void enviarArqImpr( String porta, String texto ) throws IOException {
		// Opened for appending, so anything already in a file is kept. In ISO-8859-1 each
		// character is one byte, and characters outside it become '?'.
		try ( OutputStream os = new FileOutputStream( porta, true ) ) {
			os.write( texto.getBytes( StandardCharsets.ISO_8859_1 ) );
		}
	}

	/** Envia o PDF para a impressora padrão do sistema. */
	public static void imprimePDF( String arquivo ) throws IOException, PrintException {
		PrintService ps = PrintServiceLookup.lookupDefaultPrintService();
		if ( ps == null ) {
			// With no default printer the job fails before the file is opened.
			throw new PrintException( "Nenhuma impressora padrão configurada." );
		}
		try ( InputStream is = new FileInputStream( arquivo ) ) {
			DocPrintJob job = ps.createPrintJob();
			job.print( new SimpleDoc( is, DocFlavor.INPUT_STREAM.PDF, null ), null );
		}
	}

	/** Cópia do painel com a mesma imagem e limites, para mostrar à parte. */
	public static PainelImagem clonePainelImagem( PainelImagem origem ) {
		// A cópia só mostra a imagem, então não limita o tamanho.
		PainelImagem copia = new PainelImagem( Integer.MAX_VALUE );
		copia.setVlrBytes( origem.getVlrBytes() );
		return copia;
	}

	/** Há alguma interface de rede ativa além da local. */
	public static boolean verificaInternet() {
		try {
			for ( NetworkInterface ni : Collections.list( NetworkInterface.getNetworkInterfaces() ) ) {
				// Any active interface other than loopback counts; no host is contacted.
				if ( ni.isUp() && !ni.isLoopback() ) {
					return true;
				}
			}
		}
		catch ( IOException e ) {
			e.printStackTrace();
		}
		return false;
	}

	// ---- planilhas ----

	private static String celula( Object valor ) {
		String s = valor == null ? "" : valor.toString();
		// Swing HTML labels lose their tags.
		if ( s.startsWith( "<html>" ) ) {
			s = s.replaceAll( "<[^>]*>", "" );
		}
		// & is escaped first so that the &lt; and &gt; added next are not escaped again.
		return "<td>" + s.trim().replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" ) + "</td>";
	}

	/**
	 * Grava uma planilha (tabela HTML que o Excel e o LibreOffice abrem) na pasta do sistema e
	 * avisa onde. sCab "S" põe o título e os filtros acima dos nomes das colunas.
	 */
	private static void gravaPlanilha( String arquivo, String sCab, String titulo, String filtros, StringBuilder linhas ) {
		StringBuilder html = new StringBuilder( "<html><head><meta charset=\"UTF-8\"></head><body><table border=\"1\">\n" );
		if ( "S".equals( sCab ) ) {
			html.append( "<tr>" ).append( celula( titulo ) ).append( "</tr>\n<tr>" ).append( celula( filtros ) ).append( "</tr>\n" );
		}
		html.append( linhas ).append( "</table></body></html>\n" );
		// A null or empty system folder means the current directory.
		String pasta = Aplicativo.pastaSistema == null || Aplicativo.pastaSistema.equals( "" ) ? "." : Aplicativo.pastaSistema;
		File f = new File( pasta, arquivo );
		gravaArq( f.getPath(), html.toString() );
		// Kept for abreUltimaPlanilhaExcel.
		ultimaPlanilha = f;
		mensagemInforma( null, "Planilha gravada em:\n" + f.getAbsolutePath() );
	}

	/** A grade como se vê: as colunas escondidas (largura 0) ficam de fora. */
	public static void geraTabToExcel( String arquivo, Tabela tab, String sCab ) {
		StringBuilder linhas = new StringBuilder( "<tr>" );
		for ( int c = 0; c < tab.getColumnCount(); c++ ) {
			// Hidden columns have a maximum width of 0. The same test on header and rows keeps the
			// cells aligned.
			if ( tab.getColumnModel().getColumn( c ).getMaxWidth() > 0 ) {
				linhas.append( celula( tab.getColumnName( c ) ) );
			}
		}
		linhas.append( "</tr>\n" );
		for ( int l = 0; l < tab.getRowCount(); l++ ) {
			linhas.append( "<tr>" );
			for ( int c = 0; c < tab.getColumnCount(); c++ ) {
				if ( tab.getColumnModel().getColumn( c ).getMaxWidth() > 0 ) {
					linhas.append( celula( tab.getValueAt( l, c ) ) );
				}
			}
			linhas.append( "</tr>\n" );
		}
		// The file name doubles as the title, and there are no filters.
		gravaPlanilha( arquivo, sCab, arquivo, "", linhas );
	}

	public static void geraRsToExcel( String arquivo, ResultSet rs, String sCab, String titulo, String filtros ) {
		geraRsToExcel( arquivo, rs, sCab, titulo, filtros, -1 );
	}

	/** iDec fixa as casas dos valores decimais; -1 os deixa como vêm do banco. */
	public static void geraRsToExcel( String arquivo, ResultSet rs, String sCab, String titulo, String filtros, int iDec ) {
		try {
			ResultSetMetaData md = rs.getMetaData();
			StringBuilder linhas = new StringBuilder( "<tr>" );
			for ( int c = 1; c <= md.getColumnCount(); c++ ) {
				linhas.append( celula( md.getColumnLabel( c ) ) );
			}
			linhas.append( "</tr>\n" );
			while ( rs.next() ) {
				linhas.append( "<tr>" );
				for ( int c = 1; c <= md.getColumnCount(); c++ ) {
					int tipo = md.getColumnType( c );
					Object valor;
					if ( tipo == Types.NUMERIC || tipo == Types.DECIMAL || tipo == Types.DOUBLE || tipo == Types.FLOAT ) {
						BigDecimal bd = rs.getBigDecimal( c );
						// iDec below 0 gives "1234,56" as stored; otherwise there are iDec places
						// with no thousands dots.
						valor = bd == null ? "" : iDec < 0 ? bdToStr( bd ) : formataNum( bd, iDec, false );
					}
					else if ( tipo == Types.DATE ) {
						valor = dateToStrDate( rs.getDate( c ) );
					}
					else {
						valor = rs.getString( c );
					}
					linhas.append( celula( valor ) );
				}
				linhas.append( "</tr>\n" );
			}
			// The result set is read to its end but not closed; it belongs to the caller.
			gravaPlanilha( arquivo, sCab, titulo, filtros, linhas );
		}
		catch ( SQLException err ) {
			mensagemErro( null, "Erro ao gerar a planilha!\n" + err.getMessage(), true, null, err );
		}
	}

	/** Abre a última planilha gerada no programa do sistema. */
	public static void abreUltimaPlanilhaExcel() throws IOException {
		if ( ultimaPlanilha == null ) {
			throw new IOException( "Nenhuma planilha gerada." );
		}
		if ( Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported( Desktop.Action.OPEN ) ) {
			Desktop.getDesktop().open( ultimaPlanilha );
		}
		else {
			// Used when Desktop cannot open files.
			new ProcessBuilder( "xdg-open", ultimaPlanilha.getAbsolutePath() ).start();
		}
	}
}
