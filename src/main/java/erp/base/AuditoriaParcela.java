/*
 * Looks up who inserted and who last altered one installment of a payable or receivable title, and
 * when. The boolean picks the table, the title-code column and the installment column together.
 * The company code comes from Aplicativo and the branch from the table's master branch. The result
 * is six display-ready strings, which stay empty when no row matches or an SQL error is caught.
 */
package erp.base;

import erp.telas.Aplicativo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;

import org.freedom.componentes.ListaCampos;

/**
 * Consulta as datas/usu\u00E1rios da \u00FAltima inclus\u00E3o/altera\u00E7\u00E3o
 * de uma parcela (t\u00EDtulo) em contas a pagar/receber.
 */
public class AuditoriaParcela {

	/**
	 * Retorna [idusuins, dtins, hins, idusualt, dtalt, halt] como texto
	 * formatado (vazio quando a parcela n\u00E3o existe, a consulta falha
	 * ou a coluna est\u00E1 nula).
	 */
	public static String[] busca(Connection con, boolean bPagar, int iCod, int iParc) {

		// Every slot starts as "", so a missing row, a caught error or a null column yields an
		// empty string at that position instead of null.
		String[] sRet = new String[] {"", "", "", "", "", ""};
		// One flag drives all three names, so the table and its two key columns always belong to
		// the same table.
		String sTab = bPagar ? "FNITPAGAR" : "FNITRECEBER";
		String sCampoCod = bPagar ? "CODPAG" : "CODREC";
		String sCampoParc = bPagar ? "NPARCPAG" : "NPARCITREC";

		try {
			PreparedStatement ps = con.prepareStatement(
				"SELECT IDUSUINS, DTINS, HINS, IDUSUALT, DTALT, HALT FROM " + sTab +
				" WHERE CODEMP=? AND CODFILIAL=? AND " + sCampoCod + "=? AND " + sCampoParc + "=?" );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( sTab ) );
			ps.setInt( 3, iCod );
			ps.setInt( 4, iParc );
			ResultSet rs = ps.executeQuery();
			if(rs.next()) {
				SimpleDateFormat sdfData = new SimpleDateFormat( "dd/MM/yyyy" );
				SimpleDateFormat sdfHora = new SimpleDateFormat( "HH:mm:ss" );
				// Columns are read by their position in the SELECT. User ids are trimmed, dates
				// are shown as dd/MM/yyyy and times as HH:mm:ss, so a stored time of 14:05:09
				// becomes "14:05:09".
				sRet[0] = rs.getString( 1 ) != null ? rs.getString( 1 ).trim() : "";
				sRet[1] = rs.getDate( 2 ) != null ? sdfData.format( rs.getDate( 2 ) ) : "";
				sRet[2] = rs.getTime( 3 ) != null ? sdfHora.format( rs.getTime( 3 ) ) : "";
				sRet[3] = rs.getString( 4 ) != null ? rs.getString( 4 ).trim() : "";
				sRet[4] = rs.getDate( 5 ) != null ? sdfData.format( rs.getDate( 5 ) ) : "";
				sRet[5] = rs.getTime( 6 ) != null ? sdfHora.format( rs.getTime( 6 ) ) : "";
			}
			rs.close();
			ps.close();
			// When the connection is not auto-committing, this commit ends the transaction that
			// the read opened.
			if(!con.getAutoCommit()) {
				con.commit();
			}
		} catch(SQLException err) {
			// The error is only printed. Any slots already filled before the failure are still
			// returned.
			err.printStackTrace();
		}
		return sRet;
	}
}
