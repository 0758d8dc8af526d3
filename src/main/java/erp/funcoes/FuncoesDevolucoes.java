package erp.funcoes;

import erp.telas.Aplicativo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.freedom.componentes.ListaCampos;

/**
 * Funções sobre as devoluções (VDDEVOLUCAO).
 */
public class FuncoesDevolucoes {

	/**
	 * condicao goes into the SQL verbatim after the key, so it must be a fixed SQL fragment. True
	 * only when the devolução exists and matches it.
	 */
	private static boolean existe( Connection con, String condicao, Integer codDev ) {

		try ( PreparedStatement ps = con.prepareStatement( "SELECT 1 FROM VDDEVOLUCAO WHERE CODEMP=? AND CODFILIAL=? AND CODDEV=? AND " + condicao ) ) {
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "VDDEVOLUCAO" ) );
			ps.setInt( 3, codDev );
			try ( ResultSet rs = ps.executeQuery() ) {
				return rs.next();
			}
		} catch ( Exception e ) {
			// A query error is shown here and reported as false, so callers cannot tell it apart
			// from a devolução that does not match.
			Funcoes.mensagemErro( null, "Erro ao consultar a devolução " + codDev + "!\n" + e.getMessage(), true, con, e );
			return false;
		}
	}

	/** A devolução está fechada (STATUSDEV "F"). */
	public static boolean getDevolucaoFechado( Connection con, Integer codDev ) {

		return existe( con, "STATUSDEV='F'", codDev );
	}

	/**
	 * A devolução já gerou financeiro: status financeiro diferente de em aberto (vazio ou "A") e de
	 * a faturar ("B").
	 */
	public static boolean getDevolucaoFechadoFin( Connection con, Integer codDev ) {

		return existe( con, "COALESCE(TRIM(STATUSFIN),'') NOT IN ('','A','B')", codDev );
	}
}
