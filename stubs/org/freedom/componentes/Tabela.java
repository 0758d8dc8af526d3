// Stands in for the outside org.freedom component library (org.freedom.componentes), written from its callers.
package org.freedom.componentes;

import java.awt.Component;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * A grid filled by code: columns by adicColuna, rows by adicLinha/setValor. Columns are read-only
 * unless setColunaEditavel; Boolean cells show as check boxes, StringDireita cells to the right.
 * Column numbers are always the columns as added, whatever tiraColuna hid.
 */
public class Tabela extends JTable {

	private static final long serialVersionUID = 1L;

	private final Set<Integer> editaveis = new HashSet<Integer>();

	private final DefaultTableCellRenderer direita = new DefaultTableCellRenderer();

	/**
	 * An Integer or BigDecimal cell keeps its type when typed in (the decimal separator is a comma; emptied: ""); text
	 * that is no number is refused.
	 */
	private final DefaultCellEditor editorNumero = new DefaultCellEditor( new JTextField() ) {

		private static final long serialVersionUID = 1L;

		private boolean decimal;

		public Component getTableCellEditorComponent( JTable tab, Object valor, boolean sel, int lin, int col ) {

			decimal = valor instanceof BigDecimal;
			JTextField txt = (JTextField) super.getTableCellEditorComponent( tab, valor, sel, lin, col );
			txt.setText( String.valueOf( valor ).replace( '.', ',' ) );
			return txt;
		}

		public boolean stopCellEditing() {

			return ( (JTextField) getComponent() ).getText().trim().matches( decimal ? "(-?\\d+(,\\d+)?)?" : "(-?\\d{1,9})?" ) && super.stopCellEditing();
		}

		public Object getCellEditorValue() {

			String s = ( (JTextField) getComponent() ).getText().trim();
			return s.length() == 0 ? "" : decimal ? new BigDecimal( s.replace( ',', '.' ) ) : Integer.valueOf( s );
		}
	};

	private final DefaultTableModel modelo = new DefaultTableModel() {

		private static final long serialVersionUID = 1L;

		public boolean isCellEditable( int lin, int col ) {

			return editaveis.contains( col );
		}
	};

	public Tabela() {

		super();
		setModel( modelo );
		setAutoResizeMode( JTable.AUTO_RESIZE_OFF );
		setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
		getTableHeader().setReorderingAllowed( false );
		direita.setHorizontalAlignment( SwingConstants.RIGHT );
	}

	public TableCellRenderer getCellRenderer( int lin, int col ) {

		Object v = getValueAt( lin, col );
		if ( v instanceof Boolean ) {
			return getDefaultRenderer( Boolean.class );
		}
		if ( v instanceof StringDireita || v instanceof Number ) {
			return direita;
		}
		return super.getCellRenderer( lin, col );
	}

	public TableCellEditor getCellEditor( int lin, int col ) {

		if ( getValueAt( lin, col ) instanceof Boolean ) {
			return getDefaultEditor( Boolean.class );
		}
		if ( getValueAt( lin, col ) instanceof Integer || getValueAt( lin, col ) instanceof BigDecimal ) {
			return editorNumero;
		}
		return super.getCellEditor( lin, col );
	}

	/** The view column showing model column col (null when it was taken out). */
	private TableColumn coluna( int col ) {

		for ( int i = 0; i < getColumnModel().getColumnCount(); i++ ) {
			TableColumn tc = getColumnModel().getColumn( i );
			if ( tc.getModelIndex() == col ) {
				return tc;
			}
		}
		return null;
	}

	public void adicColuna( String titulo ) {

		modelo.addColumn( titulo );
	}

	public void setTamColuna( int tamanho, int col ) {

		TableColumn tc = coluna( col );
		if ( tc != null ) {
			tc.setPreferredWidth( tamanho );
		}
	}

	/** The column keeps its data but is not shown. */
	public void setColunaInvisivel( int col ) {

		TableColumn tc = coluna( col );
		if ( tc != null ) {
			tc.setMinWidth( 0 );
			tc.setMaxWidth( 0 );
			tc.setPreferredWidth( 0 );
		}
	}

	/** Takes the column out of the grid; its data stays readable by getValor. */
	public void tiraColuna( int col ) {

		TableColumn tc = coluna( col );
		if ( tc != null ) {
			removeColumn( tc );
		}
	}

	public void setColunaEditavel( int col, boolean editavel ) {

		if ( editavel ) {
			editaveis.add( col );
		}
		else {
			editaveis.remove( col );
		}
	}

	/** Adds an empty row at the end. */
	public void adicLinha() {

		modelo.addRow( new Object[ modelo.getColumnCount() ] );
	}

	public void adicLinha( Object[] linha ) {

		modelo.addRow( linha );
	}

	public void adicLinha( Vector<?> linha ) {

		modelo.addRow( new Vector<Object>( linha ) );
	}

	public void delLinha( int lin ) {

		modelo.removeRow( lin );
	}

	public void tiraLinha( int lin ) {

		modelo.removeRow( lin );
	}

	public Vector<?> getLinha( int lin ) {

		return (Vector<?>) modelo.getDataVector().get( lin );
	}

	public int getNumLinhas() {

		return modelo.getRowCount();
	}

	public int getLinhaSel() {

		return getSelectedRow();
	}

	public void setLinhaSel( int lin ) {

		if ( lin >= 0 && lin < getRowCount() ) {
			setRowSelectionInterval( lin, lin );
			scrollRectToVisible( getCellRect( lin, 0, true ) );
		}
		else {
			clearSelection();
		}
	}

	public Object getValor( int lin, int col ) {

		return modelo.getValueAt( lin, col );
	}

	public void setValor( Object valor, int lin, int col ) {

		modelo.setValueAt( valor, lin, col );
	}

	public void limpa() {

		if ( isEditing() ) {
			getCellEditor().cancelCellEditing();
		}
		modelo.setRowCount( 0 );
	}

	/** First row whose column col starts with texto (case ignored), or -1. */
	public int pesqLinha( int col, String texto ) {

		String t = texto == null ? "" : texto.trim().toUpperCase();
		for ( int i = 0; i < modelo.getRowCount(); i++ ) {
			Object v = modelo.getValueAt( i, col );
			if ( v != null && v.toString().trim().toUpperCase().startsWith( t ) ) {
				return i;
			}
		}
		return -1;
	}

	/** Sets all the columns at once. */
	void setColunas( String[] titulos ) {

		editaveis.clear();
		modelo.setRowCount( 0 );
		modelo.setColumnIdentifiers( new Vector<String>( Arrays.asList( titulos ) ) );
	}
}
