/*
 * Copies tabular data into a detached in-memory ResultSet whose columns are all nullable VARCHAR
 * with the given names. Both overloads build the same metadata, then insert each source row,
 * walking from the last row to the first, and store trimmed text with null turned into an empty
 * string.
 */
package erp.base;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetMetaDataImpl;
import javax.sql.rowset.RowSetProvider;

import org.freedom.componentes.Tabela;

public class RsTabela {

	private RsTabela() {
	}

	/**
	 * Output column i reads table column colunas[i], so colunas needs at least nomes.length
	 * entries; for nomes {"A","B"} and colunas {3,0}, A takes table column 3.
	 */
	public static ResultSet de(final Tabela tab, final String[] nomes, final int[] colunas) throws SQLException {
	    RowSetMetaDataImpl md = new RowSetMetaDataImpl();
	    md.setColumnCount(nomes.length);
	    for (int i = 0; i < nomes.length; i++) {
	        md.setColumnName(i + 1, nomes[i]);
	        md.setColumnLabel(i + 1, nomes[i]);
	        md.setColumnType(i + 1, Types.VARCHAR);
	        md.setNullable(i + 1, ResultSetMetaData.columnNullable);
	    }
	    CachedRowSet crs = RowSetProvider.newFactory().createCachedRowSet();
	    crs.setMetaData(md);
	    for (int lin = tab.getNumLinhas() - 1; lin >= 0; lin--) {
	        crs.moveToInsertRow();
	        for (int i = 0; i < nomes.length; i++) {
	            Object v = tab.getValor(lin, colunas[i]);
	            crs.updateString(i + 1, v == null ? "" : v.toString().trim());
	        }
	        crs.insertRow();
	        crs.moveToCurrentRow();
	    }
	    // Rewinds so the caller's first next() lands on the first row.
	    crs.beforeFirst();
	    return crs;
	}

	public static ResultSet de(final List<String[]> linhas, final String[] nomes) throws SQLException {
	    RowSetMetaDataImpl md = new RowSetMetaDataImpl();
	    md.setColumnCount(nomes.length);
	    for (int i = 0; i < nomes.length; i++) {
	        md.setColumnName(i + 1, nomes[i]);
	        md.setColumnLabel(i + 1, nomes[i]);
	        md.setColumnType(i + 1, Types.VARCHAR);
	        md.setNullable(i + 1, ResultSetMetaData.columnNullable);
	    }
	    CachedRowSet crs = RowSetProvider.newFactory().createCachedRowSet();
	    crs.setMetaData(md);
	    for (int lin = linhas.size() - 1; lin >= 0; lin--) {
	        crs.moveToInsertRow();
	        for (int i = 0; i < nomes.length; i++) {
	            // Rows shorter than nomes are padded: a two-element row under three names gives ""
	            // in the third column.
	            String v = i < linhas.get(lin).length ? linhas.get(lin)[i] : null;
	            crs.updateString(i + 1, v == null ? "" : v.trim());
	        }
	        crs.insertRow();
	        crs.moveToCurrentRow();
	    }
	    crs.beforeFirst();
	    return crs;
	}
}
