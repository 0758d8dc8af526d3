package erp.funcoes;

import erp.telas.Aplicativo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.Locale;

import org.freedom.componentes.ListaCampos;

/**
 * Mensagem obrigatória na nota da empresa do Simples Nacional (CRT 1), com o crédito de ICMS que o comprador pode
 * aproveitar (art. 23 da LC 123/2006) quando a filial tem o percentual de crédito.
 */
public class MsgSimplesNacional {

	/**
	 * Grava na venda o percentual e o valor do crédito (sobre o valor líquido dos itens) e acrescenta a mensagem à
	 * observação; nada faz se a filial da venda não é do Simples Nacional.
	 */
	public static void aplicaNaVenda( Connection con, int codVenda ) throws SQLException {

		int filial = ListaCampos.getMasterFilial( "VDVENDA" );
		PreparedStatement ps = con.prepareStatement( "SELECT F.CRTFILIAL, F.PERCCREDSNFILIAL, (SELECT SUM(I.VLRLIQITVENDA) FROM VDITVENDA I "
				+ "WHERE I.CODEMP=V.CODEMP AND I.CODFILIAL=V.CODFILIAL AND I.TIPOVENDA=V.TIPOVENDA AND I.CODVENDA=V.CODVENDA) "
				+ "FROM VDVENDA V JOIN SGFILIAL F ON F.CODEMP=V.CODEMP AND F.CODFILIAL=V.CODFILIAL WHERE V.CODEMP=? AND V.CODFILIAL=? AND V.TIPOVENDA='V' AND V.CODVENDA=?" );
		ps.setInt( 1, Aplicativo.iCodEmp );
		ps.setInt( 2, filial );
		ps.setInt( 3, codVenda );
		ResultSet rs = ps.executeQuery();
		// Only a row whose CRTFILIAL, trimmed, equals "1" counts as Simples Nacional. A missing
		// sale gives false.
		boolean simples = rs.next() && "1".equals( rs.getString( 1 ) == null ? "" : rs.getString( 1 ).trim() );
		// A null percentage or a sale without items gives zero, which leaves only the fixed
		// sentence.
		BigDecimal perc = simples && rs.getBigDecimal( 2 ) != null ? rs.getBigDecimal( 2 ) : BigDecimal.ZERO;
		BigDecimal base = simples && rs.getBigDecimal( 3 ) != null ? rs.getBigDecimal( 3 ) : BigDecimal.ZERO;
		rs.close();
		ps.close();
		if ( !simples ) {
			return;
		}
		// Example: base 1000.00 at 1.25% gives 12.50.
		BigDecimal credito = base.multiply( perc ).divide( new BigDecimal( 100 ), 2, RoundingMode.HALF_UP );
		String msg = "DOCUMENTO EMITIDO POR ME OU EPP OPTANTE PELO SIMPLES NACIONAL. NÃO GERA DIREITO A CRÉDITO FISCAL DE IPI.";
		if ( credito.signum() > 0 ) {
			NumberFormat nf = NumberFormat.getNumberInstance( new Locale( "pt", "BR" ) );
			nf.setMinimumFractionDigits( 2 );
			nf.setMaximumFractionDigits( 2 );
			msg += " PERMITE O APROVEITAMENTO DO CRÉDITO DE ICMS NO VALOR DE R$ " + nf.format( credito ) + ", CORRESPONDENTE À ALÍQUOTA DE " + nf.format( perc )
					+ "%, NOS TERMOS DO ART. 23 DA LEI COMPLEMENTAR Nº 123, DE 2006.";
		}
		// The message is appended after a space, and TRIM drops that space when the note was
		// empty. Each call appends the message again.
		ps = con.prepareStatement( "UPDATE VDVENDA SET PERCICMSSIMPLES=?, VLRICMSSIMPLES=?, OBSVENDA=TRIM(COALESCE(OBSVENDA,'') || ' ' || ?) "
				+ "WHERE CODEMP=? AND CODFILIAL=? AND TIPOVENDA='V' AND CODVENDA=?" );
		ps.setBigDecimal( 1, perc );
		ps.setBigDecimal( 2, credito );
		ps.setString( 3, msg );
		ps.setInt( 4, Aplicativo.iCodEmp );
		ps.setInt( 5, filial );
		ps.setInt( 6, codVenda );
		ps.executeUpdate();
		ps.close();
		// Commits everything pending on the connection, not only this update.
		if ( !con.getAutoCommit() ) {
			con.commit();
		}
	}
}
