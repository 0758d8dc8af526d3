// Stands in for the outside org.freedom component library (org.freedom.componentes), written from its callers.
package org.freedom.componentes;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JComponent;
import javax.swing.text.JTextComponent;

/**
 * One field of a ListaCampos: the component, its column (nome), its label (rotulo) and its role:
 * ListaCampos.DB_PK (1) key, DB_SI (-3) plain field, DB_FK (2) foreign key, DB_PF (3) key and
 * foreign key. requerido: must be filled to save. txtDesc: the description shown for this code.
 */
public class GuardaCampo {

	final JComponent comp;

	final String nome;

	final String rotulo;

	final byte tipo;

	final JTextFieldFK txtDesc;

	final boolean requerido;

	public GuardaCampo( JComponent comp, String nome, String rotulo, byte tipo, boolean requerido ) {

		this( comp, nome, rotulo, tipo, null, requerido );
	}

	public GuardaCampo( JComponent comp, String nome, String rotulo, byte tipo, JTextFieldFK txtDesc, boolean requerido ) {

		this.comp = comp;
		this.nome = nome == null ? "" : nome.trim().toUpperCase();
		this.rotulo = rotulo;
		this.tipo = tipo;
		this.txtDesc = txtDesc;
		this.requerido = requerido;
	}

	boolean ehChave() {

		return tipo == ListaCampos.DB_PK || tipo == ListaCampos.DB_PF;
	}

	boolean ehEstrangeira() {

		return tipo == ListaCampos.DB_FK || tipo == ListaCampos.DB_PF;
	}

	/** Fields with no column name only show; blobs are left out of grids. */
	boolean temColuna() {

		return nome.length() > 0;
	}

	boolean ehImagem() {

		return comp instanceof PainelImagem;
	}

	boolean isVazio() {

		if ( comp instanceof JTextFieldPad ) {
			return ( (JTextFieldPad) comp ).isVazio();
		}
		if ( comp instanceof JTextComponent ) {
			return ( (JTextComponent) comp ).getText().trim().length() == 0;
		}
		if ( comp instanceof JComboBoxPad ) {
			return ( (JComboBoxPad) comp ).getVlr() == null;
		}
		if ( comp instanceof PainelImagem ) {
			return ( (PainelImagem) comp ).getVlrBytes() == null;
		}
		return false;
	}

	/** The typed value, null when empty. */
	Object getValor() {

		if ( isVazio() ) {
			return null;
		}
		if ( comp instanceof JTextFieldPad ) {
			JTextFieldPad txt = (JTextFieldPad) comp;
			switch ( txt.tipo ) {
				case JTextFieldPad.TP_INTEGER:
					return txt.getVlrInteger();
				case JTextFieldPad.TP_DOUBLE:
					return txt.getVlrDouble();
				case JTextFieldPad.TP_DECIMAL:
					return txt.getVlrBigDecimal();
				case JTextFieldPad.TP_DATE:
					Date d = txt.getVlrDate();
					return d == null ? null : new java.sql.Date( d.getTime() );
				case JTextFieldPad.TP_TIME:
					Date h = txt.getVlrTime();
					return h == null ? null : new java.sql.Time( h.getTime() );
				default:
					return txt.getVlrString();
			}
		}
		if ( comp instanceof JTextComponent ) {
			return ( (JTextComponent) comp ).getText();
		}
		if ( comp instanceof JCheckBoxPad ) {
			return ( (JCheckBoxPad) comp ).getVlrString();
		}
		if ( comp instanceof JComboBoxPad ) {
			return ( (JComboBoxPad) comp ).getVlr();
		}
		if ( comp instanceof JRadioGroup ) {
			return ( (JRadioGroup<?, ?>) comp ).getVlrString();
		}
		if ( comp instanceof PainelImagem ) {
			return ( (PainelImagem) comp ).getVlrBytes();
		}
		return null;
	}

	void setParametro( PreparedStatement ps, int i ) throws SQLException {

		Object v = getValor();
		if ( v == null ) {
			int t = Types.VARCHAR;
			if ( comp instanceof JTextFieldPad ) {
				switch ( ( (JTextFieldPad) comp ).tipo ) {
					case JTextFieldPad.TP_INTEGER: t = Types.INTEGER; break;
					case JTextFieldPad.TP_DOUBLE: t = Types.DOUBLE; break;
					case JTextFieldPad.TP_DECIMAL: t = Types.DECIMAL; break;
					case JTextFieldPad.TP_DATE: t = Types.DATE; break;
					case JTextFieldPad.TP_TIME: t = Types.TIME; break;
					default: break;
				}
			}
			else if ( comp instanceof PainelImagem ) {
				t = Types.BLOB;
			}
			ps.setNull( i, t );
		}
		else if ( v instanceof byte[] ) {
			ps.setBytes( i, (byte[]) v );
		}
		else {
			ps.setObject( i, v );
		}
	}

	/** Fills the component from column col of rs. */
	void setValor( ResultSet rs, int col ) throws SQLException {

		if ( comp instanceof PainelImagem ) {
			( (PainelImagem) comp ).setVlrBytes( rs.getBytes( col ) );
			return;
		}
		if ( comp instanceof JTextFieldPad ) {
			JTextFieldPad txt = (JTextFieldPad) comp;
			switch ( txt.tipo ) {
				case JTextFieldPad.TP_INTEGER:
					int n = rs.getInt( col );
					txt.setVlrInteger( rs.wasNull() ? null : n );
					return;
				case JTextFieldPad.TP_DOUBLE:
				case JTextFieldPad.TP_DECIMAL:
					txt.setVlrBigDecimal( rs.getBigDecimal( col ) );
					return;
				case JTextFieldPad.TP_DATE:
					txt.setVlrDate( rs.getDate( col ) );
					return;
				case JTextFieldPad.TP_TIME:
					txt.setVlrTime( rs.getTime( col ) );
					return;
				default:
					break;
			}
		}
		setTexto( semBrancosFinais( rs.getString( col ) ) );
	}

	/** Fills the component from text, as the grids and setVlrString write it. */
	void setTexto( String s ) {

		if ( comp instanceof JTextFieldPad ) {
			( (JTextFieldPad) comp ).setVlrString( s );
		}
		else if ( comp instanceof JTextAreaPad ) {
			( (JTextAreaPad) comp ).setVlrString( s );
		}
		else if ( comp instanceof JTextComponent ) {
			( (JTextComponent) comp ).setText( s == null ? "" : s );
		}
		else if ( comp instanceof JCheckBoxPad ) {
			( (JCheckBoxPad) comp ).setVlrString( s );
		}
		else if ( comp instanceof JComboBoxPad ) {
			( (JComboBoxPad) comp ).setVlrString( s );
		}
		else if ( comp instanceof JRadioGroup ) {
			( (JRadioGroup<?, ?>) comp ).setVlrString( s );
		}
	}

	private static String semBrancosFinais( String s ) {

		if ( s == null ) {
			return null;
		}
		int f = s.length();
		while ( f > 0 && s.charAt( f - 1 ) == ' ' ) {
			f--;
		}
		return s.substring( 0, f );
	}

	void limpa() {

		if ( comp instanceof PainelImagem ) {
			( (PainelImagem) comp ).setVlrBytes( null );
		}
		else if ( comp instanceof JTextComponent ) {
			setTexto( null );
		}
		// Check boxes, combos and radio groups keep their choice, as a new record starts from it.
	}

	/** The value as a grid shows it: dates dd/MM/yyyy, numbers with a comma. */
	static Object paraGrade( ResultSet rs, int col, GuardaCampo gc ) throws SQLException {

		Object v = rs.getObject( col );
		if ( v == null ) {
			return "";
		}
		if ( v instanceof java.sql.Time ) {
			return new SimpleDateFormat( "HH:mm:ss" ).format( (Date) v );
		}
		if ( v instanceof Date ) {
			return new SimpleDateFormat( "dd/MM/yyyy" ).format( (Date) v );
		}
		if ( v instanceof BigDecimal || v instanceof Double || v instanceof Float ) {
			BigDecimal bd = rs.getBigDecimal( col );
			if ( gc.comp instanceof JTextFieldPad ) {
				bd = bd.setScale( ( (JTextFieldPad) gc.comp ).decimais, java.math.RoundingMode.HALF_UP );
			}
			return new StringDireita( bd.toPlainString().replace( '.', ',' ) );
		}
		if ( v instanceof Number ) {
			return ( (Number) v ).intValue();
		}
		return semBrancosFinais( v.toString() );
	}
}
