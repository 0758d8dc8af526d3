package erp.funcoes;

import erp.telas.Aplicativo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.freedom.componentes.ListaCampos;

/**
 * Reparcelamento de um título de contas a pagar por outro plano de pagamento.
 */
public class ReparcelaPagar {

	/** O título a reparcelar, como a manutenção de contas a pagar o mostra. */
	public static class Titulo {

		public int codPag;

		public String docPag;

		/** null quando o título não veio de uma compra. */
		public Integer codCompra;

		public int codFor;

		public String razFor;

		public BigDecimal totLiquido;

		public String descPlano;

		/** Data base dos vencimentos. */
		public Date dataPag;

		public Vector<Parcela> atuais;
	}

	public static class Parcela {

		public int nparc;

		public int dias;

		public BigDecimal perc;

		public java.sql.Date venc;

		public BigDecimal valor;
	}

	/**
	 * Parcelas do título pelo plano codPlano: vencimento na data base mais os dias da parcela e valor pelo percentual. A
	 * última parcela leva o arredondamento, de modo que a soma bate com o total quando os percentuais somam 100.
	 */
	public static List<Parcela> simula( Connection con, Titulo t, int codPlano ) throws SQLException {

		List<Parcela> l = new ArrayList<>();
		PreparedStatement ps = con.prepareStatement( "SELECT NROPARCPAG, DIASPAG, PERCPAG FROM FNPARCPAG WHERE CODEMP=? AND CODFILIAL=? AND CODPLANOPAG=? ORDER BY NROPARCPAG" );
		ps.setInt( 1, Aplicativo.iCodEmp );
		ps.setInt( 2, ListaCampos.getMasterFilial( "FNPARCPAG" ) );
		ps.setInt( 3, codPlano );
		ResultSet rs = ps.executeQuery();
		BigDecimal percTotal = BigDecimal.ZERO;
		BigDecimal distribuido = BigDecimal.ZERO;
		while ( rs.next() ) {
			Parcela p = new Parcela();
			p.nparc = rs.getInt( 1 );
			p.dias = rs.getInt( 2 );
			p.perc = rs.getBigDecimal( 3 );
			Calendar cal = Calendar.getInstance();
			// Without a base date the days count from now, time of day included. Adding to
			// DAY_OF_MONTH rolls into later months and years.
			cal.setTime( t.dataPag == null ? new Date() : t.dataPag );
			cal.add( Calendar.DAY_OF_MONTH, p.dias );
			p.venc = new java.sql.Date( cal.getTimeInMillis() );
			// Each part is rounded to cents on its own.
			p.valor = parte( t.totLiquido, p.perc );
			percTotal = percTotal.add( p.perc );
			distribuido = distribuido.add( p.valor );
			l.add( p );
		}
		rs.close();
		ps.close();
		// This is checked after closing, so an empty plan still releases the statement.
		if ( l.isEmpty() ) {
			throw new SQLException( "O plano " + codPlano + " não tem parcelas cadastradas." );
		}
		Parcela ult = l.get( l.size() - 1 );
		// The last parcel takes the gap between the rounded total of all percentages and the sum
		// of the rounded parts. For 10.00 at 33.33, 33.33 and 33.34, each part is 3.33, 9.99 in
		// all, so the last becomes 3.34.
		ult.valor = ult.valor.add( parte( t.totLiquido, percTotal ).subtract( distribuido ) );
		return l;
	}

	private static BigDecimal parte( BigDecimal total, BigDecimal perc ) {

		// 1234.56 at 12.5 gives 154.32, half up to two places.
		return total.multiply( perc ).divide( new BigDecimal( 100 ), 2, RoundingMode.HALF_UP );
	}
}
