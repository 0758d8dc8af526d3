package erp.funcoes;

import erp.telas.Aplicativo;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.freedom.componentes.ListaCampos;

/**
 * Plano de pagamento de uma compra importada do XML da NF-e, a partir das duplicatas da nota.
 */
public class PlanoPagXml {

	/** Duplicata do XML: vencimento, dias desde a data base, valor no XML e valor pelo plano novo. */
	public static class Dup {

		public Date venc;

		public int dias;

		public BigDecimal valor;

		public BigDecimal valorPlano;
	}

	/** O que o usuário decide quando nenhum plano de compra tem as parcelas das duplicatas. */
	public static class Decisao {

		public String nNF;

		public String fornecedor;

		/** true: vencimentos contados da emissão da nota; false: da entrada. */
		public boolean baseEmissao;

		public Date dtBase;

		public BigDecimal vlrCompra;

		/** Nome sugerido para o plano novo. */
		public String nome;

		public Vector<Dup> dups;
	}

	/** Planos ativos usados em compras: { código, descrição, número de parcelas }, por descrição. */
	public static List<String[]> planosCompra( Connection con ) throws SQLException {

		List<String[]> l = new ArrayList<>();
		PreparedStatement ps = con.prepareStatement( "SELECT CODPLANOPAG, DESCPLANOPAG, PARCPLANOPAG FROM FNPLANOPAG "
				+ "WHERE CODEMP=? AND CODFILIAL=? AND ATIVOPLANOPAG='S' AND CVPLANOPAG IN ('C','A') ORDER BY DESCPLANOPAG" );
		ps.setInt( 1, Aplicativo.iCodEmp );
		// The company comes from the application and the branch from the master branch of
		// FNPLANOPAG.
		ps.setInt( 2, ListaCampos.getMasterFilial( "FNPLANOPAG" ) );
		ResultSet rs = ps.executeQuery();
		while ( rs.next() ) {
			// The code and parcel count stay as the strings the driver returns; only the
			// description is trimmed. When no plan matches, the list is empty.
			l.add( new String[] { rs.getString( 1 ), rs.getString( 2 ).trim(), rs.getString( 3 ) } );
		}
		rs.close();
		ps.close();
		return l;
	}
}
