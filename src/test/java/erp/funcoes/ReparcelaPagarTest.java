package erp.funcoes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import erp.Gui;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The parcels that closing a purchase writes (ECompraNFe) and DLReparcelaPag previews, on the edges
 * of the rounding: the last parcel takes the cents up or down so the parcels add up to the total; the
 * due dates count from the base date.
 */
class ReparcelaPagarTest {

	@Test
	void aUltimaParcelaFechaOTotal() throws Exception {

		Gui.sql( "DELETE FROM FNPARCPAG WHERE CODEMP=1 AND CODFILIAL=1 AND CODPLANOPAG BETWEEN 17001 AND 17003" );
		Gui.sql( "DELETE FROM FNPLANOPAG WHERE CODEMP=1 AND CODFILIAL=1 AND CODPLANOPAG BETWEEN 17001 AND 17003" );
		for ( int plano = 17001; plano <= 17003; plano++ ) {
			// 17004 - plano gives plans 17001, 17002 and 17003 three, two and one parcels. 17003
			// gets no FNPARCPAG rows.
			Gui.sql( "INSERT INTO FNPLANOPAG (CODEMP, CODFILIAL, CODPLANOPAG, DESCPLANOPAG, PARCPLANOPAG, ATIVOPLANOPAG, CVPLANOPAG) VALUES (1, 1, ?, ?, ?, 'S', 'C')",
					plano, "SINC2 " + plano, 17004 - plano );
		}
		// These add up to 100, so only rounding can make the parcels miss the total.
		String[] percs = { "33.33", "33.33", "33.34" };
		for ( int p = 1; p <= 3; p++ ) {
			Gui.sql( "INSERT INTO FNPARCPAG (CODEMP, CODFILIAL, CODPLANOPAG, NROPARCPAG, DIASPAG, PERCPAG) VALUES (1, 1, 17001, ?, ?, ?)", p, p * 30,
					new BigDecimal( percs[ p - 1 ] ) );
		}
		for ( int p = 1; p <= 2; p++ ) {
			Gui.sql( "INSERT INTO FNPARCPAG (CODEMP, CODFILIAL, CODPLANOPAG, NROPARCPAG, DIASPAG, PERCPAG) VALUES (1, 1, 17002, ?, 0, 50)", p );
		}
		Connection con = Gui.login();

		// 33.33% of 0.10 rounds to 0.03 twice, and the last takes 0.10 - 0.06 = 0.04. The due
		// dates are 31/01 plus 30, 60 and 90 days: 02/03, 01/04, 01/05.
		assertEquals( "[2026-03-02 0.03, 2026-04-01 0.03, 2026-05-01 0.04]", parcelas( con, "0.10", 17001 ) );
		// 0.025 rounds up on both: the last gives the extra cent back.
		assertEquals( "[2026-01-31 0.03, 2026-01-31 0.02]", parcelas( con, "0.05", 17002 ) );
		// The plan says one parcel but has no FNPARCPAG row, and that must throw.
		assertEquals( "O plano 17003 não tem parcelas cadastradas.", assertThrows( SQLException.class, () -> parcelas( con, "10.00", 17003 ) ).getMessage() );
	}

	/** The parcels of the total by the plan, from 31/01/2026, as "due value". */
	private static String parcelas( Connection con, String total, int plano ) throws SQLException {

		ReparcelaPagar.Titulo t = new ReparcelaPagar.Titulo();
		t.totLiquido = new BigDecimal( total );
		t.dataPag = Date.valueOf( "2026-01-31" );
		List< String > l = new ArrayList< String >();
		for ( ReparcelaPagar.Parcela p : ReparcelaPagar.simula( con, t, plano ) ) {
			l.add( p.venc + " " + p.valor );
		}
		return l.toString();
	}
}
