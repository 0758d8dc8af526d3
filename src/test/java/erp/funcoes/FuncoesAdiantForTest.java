package erp.funcoes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import erp.Gui;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.SQLException;

import org.junit.jupiter.api.Test;

/**
 * Compensating a supplier's paid advance in a parcel of his bills lowers his balance and what the
 * parcel still owes; a compensation the rules refuse (past the balance, past what the parcel owes,
 * another supplier's bill, the advance's own paid title) leaves both as they were.
 */
class FuncoesAdiantForTest {

	private static final Date HOJE = Date.valueOf( "2026-03-10" );

	@Test
	void compensaSoNoSaldoENasParcelasDoFornecedor() throws Exception {

		// Children go before their parents: compensations before their advance, parcels before
		// their titles, titles before their suppliers. That way no row is removed while another
		// still points at it.
		Gui.sql( "DELETE FROM FNADIANTFORCOMP WHERE CODEMP=1 AND CODFILIAL=1 AND CODADIANT=17001" );
		Gui.sql( "DELETE FROM FNADIANTFOR WHERE CODEMP=1 AND CODFILIAL=1 AND CODADIANT=17001" );
		Gui.sql( "DELETE FROM FNITPAGAR WHERE CODEMP=1 AND CODFILIAL=1 AND CODPAG BETWEEN 17001 AND 17003" );
		Gui.sql( "DELETE FROM FNPAGAR WHERE CODEMP=1 AND CODFILIAL=1 AND CODPAG BETWEEN 17001 AND 17003" );
		Gui.sql( "DELETE FROM CPFORNECED WHERE CODEMP=1 AND CODFILIAL=1 AND CODFOR BETWEEN 17001 AND 17002" );
		for ( int codFor = 17001; codFor <= 17002; codFor++ ) {
			Gui.sql( "INSERT INTO CPFORNECED (CODEMP, CODFILIAL, CODFOR, RAZFOR, ATIVOFOR) VALUES (1, 1, ?, ?, 'S')", codFor, "FORNECEDOR SINC2 " + codFor );
		}
		// Title 17001 is the advance's own, paid; 17002 a bill of supplier 17001 (30 + 40); 17003 one of supplier 17002.
		for ( int pag = 17001; pag <= 17003; pag++ ) {
			Gui.sql( "INSERT INTO FNPAGAR (CODEMP, CODFILIAL, CODPAG, CODEMPFR, CODFILIALFR, CODFOR) VALUES (1, 1, ?, 1, 1, ?)", pag, pag == 17003 ? 17002 : 17001 );
		}
		// The advance's own title: nothing left to pay, 50 paid, status PP, the same 50 as
		// VLRADIANT below.
		parcela( 17001, 1, "0", "50", "PP" );
		parcela( 17002, 1, "30", "0", "P1" );
		parcela( 17002, 2, "40", "0", "P1" );
		parcela( 17003, 1, "100", "0", "P1" );
		Gui.sql( "INSERT INTO FNADIANTFOR (CODEMP, CODFILIAL, CODADIANT, CODEMPFR, CODFILIALFR, CODFOR, CODEMPPG, CODFILIALPG, CODPAG, DTADIANT, VLRADIANT) "
				+ "VALUES (1, 1, 17001, 1, 1, 17001, 1, 1, 17001, '2026-03-01', 50)" );
		Connection con = Gui.login();
		// With no compensation yet the balance is the whole advance, 50.
		assertEquals( "50.00", FuncoesAdiantFor.saldoFornecedor( con, 17001 ).toString() );

		// 20 in parcel 1 (30): the balance goes 50 - 20 = 30 and the parcel 30 - 20 = 10. The
		// other parcels stay as they were.
		FuncoesAdiantFor.compensar( con, 1, 17001, 17002, 1, HOJE, new BigDecimal( "20" ) );
		assertEquals( "30.00", FuncoesAdiantFor.saldoFornecedor( con, 17001 ).toString() );
		assertEquals( "10.00 40.00 100.00", aPagar() );

		// Parcel 2 owes 40, but the balance is only 30.
		assertEquals( "O adiantamento 17001 não tem saldo para compensar 40 (saldo: 30.00).", recusa( con, 17002, 2, "40" ) );
		// 15 is within the balance of 30, but parcel 1 now owes only 10.
		assertEquals( "O valor passa do que falta pagar na parcela 1 do título 17002.", recusa( con, 17002, 1, "15" ) );
		assertEquals( "A parcela 1 do título 17003 não é de uma conta do fornecedor do adiantamento.", recusa( con, 17003, 1, "5" ) );
		assertEquals( "A parcela 1 do título 17001 não existe ou já foi paga.", recusa( con, 17001, 1, "5" ) );
		// None of the four refusals changed anything: the values are still those after the 20.
		assertEquals( "30.00", FuncoesAdiantFor.saldoFornecedor( con, 17001 ).toString() );
		assertEquals( "10.00 40.00 100.00", aPagar() );
	}

	private static void parcela( int codPag, int nParc, String aPagar, String pago, String status ) throws Exception {

		Gui.sql( "INSERT INTO FNITPAGAR (CODEMP, CODFILIAL, CODPAG, NPARCPAG, DTVENCITPAG, VLRAPAGITPAG, VLRPAGOITPAG, STATUSITPAG) VALUES (1, 1, ?, ?, "
				+ "'2026-04-01', ?, ?, ?)", codPag, nParc, new BigDecimal( aPagar ), new BigDecimal( pago ), status );
	}

	/** The compensation of valor in the parcel, refused: its message. */
	private static String recusa( Connection con, int codPag, int nParc, String valor ) {

		return assertThrows( SQLException.class, () -> FuncoesAdiantFor.compensar( con, 1, 17001, codPag, nParc, HOJE, new BigDecimal( valor ) ) ).getMessage();
	}

	/** What parcels 1 and 2 of title 17002 and parcel 1 of 17003 still owe. */
	private static String aPagar() throws Exception {

		// The ordered derived table gives LIST its order: 17002/1, 17002/2, 17003/1.
		return (String) Gui.valor( "SELECT LIST(VLRAPAGITPAG, ' ') FROM (SELECT VLRAPAGITPAG FROM FNITPAGAR WHERE CODEMP=1 AND CODFILIAL=1 "
				+ "AND CODPAG IN (17002, 17003) ORDER BY CODPAG, NPARCPAG)" );
	}
}
