// Stands in for the outside org.freedom component library (org.freedom.componentes), written from its callers.
package org.freedom.componentes;

import java.awt.Window;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * A typed text field: tipo (TP_*), tamanho (most characters) and decimais. Dates read dd/MM/yyyy,
 * times HH:mm:ss, numbers use a comma before the decimals. Empty numeric fields read as zero, empty
 * dates as null. Leaving the field (or pressing Enter) loads its external list (setTabelaExterna);
 * F2 opens a search over that list.
 */
public class JTextFieldPad extends JTextField {

	private static final long serialVersionUID = 1L;

	public static final int TP_STRING = 0;

	public static final int TP_DATE = 1;

	public static final int TP_TIME = 2;

	public static final int TP_INTEGER = 4;

	public static final int TP_DOUBLE = 7;

	public static final int TP_DECIMAL = 8;

	/** setMascara code: CNPJ, shown as ##.###.###/####-##, read back as its 14 digits. */
	private static final int MC_CNPJ = 112;

	final int tipo;

	final int tamanho;

	final int decimais;

	private int mascara = 0;

	private boolean requerido = false;

	private boolean pk = false;

	private boolean fk = false;

	private String nomeCampo = null;

	private ListaCampos lcExterna = null;

	private ListaCampos lcCampos = null;

	private Object buscaGenProd = null;

	public JTextFieldPad( int tipo, int tamanho, int decimais ) {

		super();
		this.tipo = tipo;
		this.tamanho = tamanho;
		this.decimais = decimais;
		if ( ehNumero() ) {
			setHorizontalAlignment( SwingConstants.RIGHT );
		}
		( (AbstractDocument) getDocument() ).setDocumentFilter( new Filtro() );
		addFocusListener( new FocusAdapter() {

			public void focusLost( FocusEvent fevt ) {

				// A field of a window that was closed (a dialog's OK) loads nothing.
				Window janela = SwingUtilities.getWindowAncestor( JTextFieldPad.this );
				if ( !fevt.isTemporary() && ( janela == null || janela.isShowing() ) ) {
					saida();
				}
			}
		} );
		addKeyListener( new KeyAdapter() {

			public void keyPressed( KeyEvent kevt ) {

				if ( kevt.getKeyCode() == KeyEvent.VK_F2 ) {
					ListaCampos lc = getListaBusca();
					if ( buscaGenProd instanceof Window ) {
						buscaProduto( lc );
					}
					else if ( lc != null ) {
						lc.pesquisa( JTextFieldPad.this );
					}
				}
			}
		} );
	}

	private boolean ehNumero() {

		return tipo == TP_INTEGER || tipo == TP_DOUBLE || tipo == TP_DECIMAL;
	}

	/** The list that leaving the field loads: the external list, else its own list when it is a key there. */
	ListaCampos getListaBusca() {

		if ( lcExterna != null ) {
			return lcExterna;
		}
		if ( lcCampos != null && lcCampos.ehChave( this ) && !lcCampos.isReadOnly() ) {
			return lcCampos;
		}
		return null;
	}

	/** Tidies what was typed and loads the linked list, unless it already shows the record of that key. */
	private void saida() {

		formata();
		ListaCampos lc = getListaBusca();
		if ( lc != null && lc.getStatus() != ListaCampos.LCS_INSERT && lc.getStatus() != ListaCampos.LCS_EDIT && !lc.carregado() ) {
			lc.carregaDados( true );
			if ( lc.naoAchou() && buscaGenProd instanceof Window && !isVazio() ) {
				buscaProduto( lc );
			}
		}
	}

	/** Shows the product search dialog, which writes the chosen code here; then loads lc for it. */
	private void buscaProduto( ListaCampos lc ) {

		( (Window) buscaGenProd ).setVisible( true );
		if ( lc != null && !isVazio() && lc.getStatus() != ListaCampos.LCS_INSERT && lc.getStatus() != ListaCampos.LCS_EDIT ) {
			lc.carregaDados( true );
		}
	}

	private void formata() {

		String s = getText().trim();
		if ( s.length() == 0 ) {
			return;
		}
		if ( tipo == TP_DOUBLE || tipo == TP_DECIMAL ) {
			BigDecimal bd = leDecimal( s );
			if ( bd != null ) {
				setVlrBigDecimal( bd );
			}
		}
		else if ( tipo == TP_DATE ) {
			String d = s.replaceAll( "[^0-9]", "" );
			if ( s.indexOf( '/' ) < 0 && d.length() == 8 ) {
				setText( d.substring( 0, 2 ) + "/" + d.substring( 2, 4 ) + "/" + d.substring( 4 ) );
			}
		}
		else if ( mascara == MC_CNPJ ) {
			setVlrString( getVlrString() );
		}
	}

	boolean isVazio() {

		return getText().trim().length() == 0;
	}

	boolean isRequerido() {

		return requerido;
	}

	String getNomeCampo() {

		return nomeCampo;
	}

	private static BigDecimal leDecimal( String s ) {

		s = s.trim();
		if ( s.indexOf( ',' ) >= 0 ) {
			s = s.replace( ".", "" ).replace( ',', '.' );
		}
		try {
			return new BigDecimal( s );
		}
		catch ( NumberFormatException e ) {
			return null;
		}
	}

	public String getVlrString() {

		if ( mascara == MC_CNPJ ) {
			return getText().replaceAll( "[^0-9]", "" );
		}
		return getText();
	}

	public void setVlrString( String valor ) {

		if ( valor == null ) {
			valor = "";
		}
		if ( mascara == MC_CNPJ ) {
			String d = valor.replaceAll( "[^0-9]", "" );
			if ( d.length() == 14 ) {
				valor = d.substring( 0, 2 ) + "." + d.substring( 2, 5 ) + "." + d.substring( 5, 8 ) + "/" + d.substring( 8, 12 ) + "-"
						+ d.substring( 12 );
			}
		}
		setText( valor );
	}

	public Integer getVlrInteger() {

		String s = getText().trim();
		if ( s.length() == 0 ) {
			return 0;
		}
		try {
			return Integer.valueOf( s );
		}
		catch ( NumberFormatException e ) {
			BigDecimal bd = leDecimal( s );
			return bd == null ? 0 : bd.intValue();
		}
	}

	public void setVlrInteger( Integer valor ) {

		setText( valor == null ? "" : valor.toString() );
	}

	public BigDecimal getVlrBigDecimal() {

		BigDecimal bd = leDecimal( getText() );
		if ( bd == null ) {
			bd = BigDecimal.ZERO;
		}
		return tipo == TP_DECIMAL || tipo == TP_DOUBLE ? bd.setScale( decimais, RoundingMode.HALF_UP ) : bd;
	}

	public void setVlrBigDecimal( BigDecimal valor ) {

		if ( valor == null ) {
			setText( "" );
		}
		else {
			if ( tipo == TP_DECIMAL || tipo == TP_DOUBLE ) {
				valor = valor.setScale( decimais, RoundingMode.HALF_UP );
			}
			setText( valor.toPlainString().replace( '.', ',' ) );
		}
	}

	public Double getVlrDouble() {

		return getVlrBigDecimal().doubleValue();
	}

	public void setVlrDouble( double valor ) {

		setVlrBigDecimal( BigDecimal.valueOf( valor ) );
	}

	public float floatValue() {

		return getVlrBigDecimal().floatValue();
	}

	/** Null when empty or not a valid dd/MM/yyyy date. */
	public Date getVlrDate() {

		return leData( getText(), "dd/MM/yyyy" );
	}

	public void setVlrDate( Date data ) {

		setText( data == null ? "" : new SimpleDateFormat( "dd/MM/yyyy" ).format( data ) );
	}

	/** TP_TIME: null when empty or not a valid HH:mm:ss time. */
	Date getVlrTime() {

		String s = getText().trim();
		return leData( s.length() == 5 ? s + ":00" : s, "HH:mm:ss" );
	}

	void setVlrTime( Date hora ) {

		setText( hora == null ? "" : new SimpleDateFormat( "HH:mm:ss" ).format( hora ) );
	}

	private static Date leData( String s, String formato ) {

		s = s.trim();
		if ( s.length() == 0 ) {
			return null;
		}
		SimpleDateFormat sdf = new SimpleDateFormat( formato );
		sdf.setLenient( false );
		try {
			return sdf.parse( s );
		}
		catch ( ParseException e ) {
			return null;
		}
	}

	public void setAtivo( boolean ativo ) {

		setEnabled( ativo );
	}

	public void setSoLeitura( boolean soLeitura ) {

		setEditable( !soLeitura );
		setFocusable( !soLeitura );
	}

	/** A required field must be filled before its list saves (ListaCampos.post). */
	public void setRequerido( boolean requerido ) {

		this.requerido = requerido;
	}

	public void setNomeCampo( String nomeCampo ) {

		this.nomeCampo = nomeCampo;
	}

	public void setPK( boolean pk ) {

		this.pk = pk;
	}

	public void setFK( boolean fk ) {

		this.fk = fk;
	}

	boolean isPK() {

		return pk;
	}

	boolean isFK() {

		return fk;
	}

	/** Leaving the field loads lc for the typed code, which fills lc's description fields. */
	public void setTabelaExterna( ListaCampos lc ) {

		lcExterna = lc;
	}

	/** The only caller gives no screen, so this is the same as setTabelaExterna( lc ). */
	public void setTabelaExterna( ListaCampos lc, Object tela ) {

		setTabelaExterna( lc );
	}

	ListaCampos getTabelaExterna() {

		return lcExterna;
	}

	public void setListaCampos( ListaCampos lc ) {

		lcCampos = lc;
	}

	ListaCampos getListaCampos() {

		return lcCampos;
	}

	public void setMascara( int mascara ) {

		this.mascara = mascara;
		setVlrString( getVlrString() );
	}

	/**
	 * Product search dialog (erp.base.DLCodProd, a modal window): F2 shows it, and so does a typed
	 * code that the external list does not find. The dialog writes the chosen code into the field
	 * it was built with, and the external list is loaded for it.
	 */
	public void setBuscaGenProd( Object dialogo ) {

		buscaGenProd = dialogo;
	}

	/** Lets through only what the type allows, up to tamanho characters. */
	private class Filtro extends DocumentFilter {

		public void insertString( FilterBypass fb, int pos, String s, AttributeSet a ) throws BadLocationException {

			replace( fb, pos, 0, s, a );
		}

		public void replace( FilterBypass fb, int pos, int len, String s, AttributeSet a ) throws BadLocationException {

			if ( s == null ) {
				s = "";
			}
			StringBuilder ok = new StringBuilder();
			for ( char c : s.toCharArray() ) {
				if ( aceita( c ) ) {
					ok.append( c );
				}
			}
			// Numbers get room for a sign and a decimal comma.
			int max = mascara == MC_CNPJ ? 18 : tipo == TP_DATE ? 10 : tipo == TP_TIME ? 8 : tipo == TP_STRING ? tamanho : tamanho + 2;
			if ( max > 0 ) {
				int livre = max - ( fb.getDocument().getLength() - len );
				if ( ok.length() > livre ) {
					ok.setLength( Math.max( 0, livre ) );
				}
			}
			super.replace( fb, pos, len, ok.toString(), a );
		}

		private boolean aceita( char c ) {

			switch ( tipo ) {
				case TP_INTEGER:
					return Character.isDigit( c ) || c == '-';
				case TP_DOUBLE:
				case TP_DECIMAL:
					return Character.isDigit( c ) || c == '-' || c == ',' || c == '.';
				case TP_DATE:
					return Character.isDigit( c ) || c == '/';
				case TP_TIME:
					return Character.isDigit( c ) || c == ':';
				default:
					return mascara != MC_CNPJ || Character.isDigit( c ) || c == '.' || c == '/' || c == '-';
			}
		}
	}
}
