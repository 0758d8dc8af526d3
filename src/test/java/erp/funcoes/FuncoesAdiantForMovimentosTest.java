/*
 * Calls FuncoesAdiantFor directly on a logged-in connection and reads statuses and balances back.
 * The first test works on advances 13070 (100.00, flag true) and 13071 (40.00, flag false) of
 * supplier 13003: it cancels, returns, and then reverses the return. The second test compensates
 * advance 13072 in both parcels of title 13073 and reverses only the unpaid one. Every refusal is
 * an SQLException whose message is asserted.
 */
package erp.funcoes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import erp.Gui;
import erp.base.DadosPagar;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.SQLException;

import org.junit.jupiter.api.Test;

/**
 * The rules under the advance dialogs: only an advance awaiting payment is cancelled (with its title),
 * the supplier gives back at most the balance, and a reversal gives the balance back once, a
 * compensation's only while its parcel is unpaid.
 */
class FuncoesAdiantForMovimentosTest {

	/**
	 * A single date used for every return and compensation.
	 */
	private static final Date DIA = Date.valueOf( "2030-02-01" );

	@Test
	void cancelaSoAguardandoPagamentoEDevolveAteOSaldo() throws Exception {

		DadosPagar.limpa();
		DadosPagar.adiantamento( 13070, 13003, "100.00", true );
		DadosPagar.adiantamento( 13071, 13003, "40.00", false );
		Connection con = Gui.login();

		// 13070 is not awaiting payment, so cancelling it throws, and its status still reads the
		// same afterwards.
		assertEquals( "O adiantamento 13070 não está aguardando pagamento (Pago (com saldo)) e não pode ser cancelado.",
				assertThrows( SQLException.class, () -> FuncoesAdiantFor.cancelar( con, 1, 13070, "engano" ) ).getMessage() );
		FuncoesAdiantFor.cancelar( con, 1, 13071, "engano" );
		// Cancelling 13071 leaves no parcel in FNITPAGAR for title 13071, so the count is 0.
		assertEquals( "A2 AC 0", DadosPagar.status( 13070 ) + " " + DadosPagar.status( 13071 ) + " "
				+ Gui.valor( "SELECT COUNT(*) FROM FNITPAGAR WHERE CODEMP=1 AND CODPAG=13071" ) );

		// 100.01 is one cent over the 100.00 balance, and the cancelled 13071 has a balance of 0.
		assertEquals( "O adiantamento 13070 não tem saldo para devolver 100.01 (saldo: 100.00).", devolve( con, 13070, "100.01" ) );
		assertEquals( "O adiantamento 13071 não tem saldo para devolver 1 (saldo: 0).", devolve( con, 13071, "1" ) );
		FuncoesAdiantFor.devolver( con, 1, 13070, DIA, DadosPagar.CONTA, "", null, new BigDecimal( "100.00" ) );
		// Returning the whole 100.00 brings the supplier's balance to 0.
		assertEquals( "A4 0", DadosPagar.status( 13070 ) + " " + FuncoesAdiantFor.saldoFornecedor( con, 13003 ) );

		FuncoesAdiantFor.estornarDevolucao( con, 1, 13070, 1 );
		// Reversing return 1 restores the 100.00 and the earlier status; reversing it a second
		// time throws.
		assertEquals( "A2 100.00", DadosPagar.status( 13070 ) + " " + FuncoesAdiantFor.saldoFornecedor( con, 13003 ) );
		assertEquals( "A devolução 1 não existe ou já foi estornada.",
				assertThrows( SQLException.class, () -> FuncoesAdiantFor.estornarDevolucao( con, 1, 13070, 1 ) ).getMessage() );
	}

	@Test
	void estornaACompensacaoSoComAParcelaEmAberto() throws Exception {

		DadosPagar.limpa();
		DadosPagar.adiantamento( 13072, 13003, "50.00", true );
		DadosPagar.titulo( 13073, 13003, "2030-03-10", "30.00", "2030-04-10", "40.00" );
		Connection con = Gui.login();
		// Paying 20 of parcel 1's 30 and 30 of parcel 2's 40 uses the whole 50, leaving 10.00 owed
		// on each parcel.
		FuncoesAdiantFor.compensar( con, 1, 13072, 13073, 1, DIA, new BigDecimal( "20.00" ) );
		FuncoesAdiantFor.compensar( con, 1, 13072, 13073, 2, DIA, new BigDecimal( "30.00" ) );
		assertEquals( "A3 10.00 10.00", DadosPagar.status( 13072 ) + " " + DadosPagar.aPagar( 13073, 1 ) + " " + DadosPagar.aPagar( 13073, 2 ) );
		// Parcel 1 is marked paid directly in the table so that reversing its compensation is
		// refused.
		Gui.sql( "UPDATE FNITPAGAR SET STATUSITPAG='PP', VLRPAGOITPAG=10 WHERE CODEMP=1 AND CODPAG=13073 AND NPARCPAG=1" );

		assertEquals( "A parcela 1 do título 13073 já foi paga: estorne o pagamento antes de estornar a compensação.",
				assertThrows( SQLException.class, () -> FuncoesAdiantFor.estornarCompensacao( con, 1, 13072, 1 ) ).getMessage() );
		// Reversing compensation 2 gives back 30: parcel 2 owes 40.00 again and the balance is
		// 30.00, while parcel 1 still owes 10.00.
		FuncoesAdiantFor.estornarCompensacao( con, 1, 13072, 2 );
		assertEquals( "A2 10.00 40.00 30.00", DadosPagar.status( 13072 ) + " " + DadosPagar.aPagar( 13073, 1 ) + " " + DadosPagar.aPagar( 13073, 2 ) + " "
				+ FuncoesAdiantFor.saldoFornecedor( con, 13003 ) );
		assertEquals( "A compensação 2 não existe ou já foi estornada.",
				assertThrows( SQLException.class, () -> FuncoesAdiantFor.estornarCompensacao( con, 1, 13072, 2 ) ).getMessage() );
	}

	/**
	 * Returns the message of a refused return of valor from the advance.
	 */
	private static String devolve( Connection con, int codAdiant, String valor ) {

		return assertThrows( SQLException.class, () -> FuncoesAdiantFor.devolver( con, 1, codAdiant, DIA, DadosPagar.CONTA, "", null, new BigDecimal( valor ) ) )
				.getMessage();
	}
}
