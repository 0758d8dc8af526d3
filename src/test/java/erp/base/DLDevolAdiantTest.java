/*
 * Registers two devolutions of a paid advance of 100 from the advance dialog of the batch payment
 * screen, then reverses one. After each step it checks the advance's status and balance in
 * FNADIANTFOR, and the stored rows in FNADIANTFORDEVOL. saldo() reads the advance's remaining
 * balance straight from the table.
 */
package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;

import erp.Gui;

import javax.swing.JTable;

import org.junit.jupiter.api.Test;

/**
 * The supplier gives back a paid advance's balance in two devolutions (DLDevolAdiant, from Pagamentos
 * em lote > Adiantamentos > Devolver saldo), never more than the balance; reversing one gives the
 * balance back.
 */
class DLDevolAdiantTest {

	@Test
	void devolveOSaldoEmContaAteOSaldoEEstornaADevolucao() throws Exception {

		DadosPagar.limpa();
		DadosPagar.adiantamento( 13030, 13003, "100.00", true );
		EPagamentoLote tela = Gui.abre( EPagamentoLote.class, "Financeiro", "Pagamentos em lote" );
		Gui.digita( tela, "txtCodFor", "13003" );
		DLConsAdiantFor cons = EPagamentoLoteTest.adiantamentos( tela );

		Gui.clica( Gui.campo( cons, "btDevolver" ) );
		DLDevolAdiant dl = Gui.janela( DLDevolAdiant.class );
		Gui.digita( dl, "txtVlrDev", "150,00" );
		Gui.clica( dl.btOK );
		// 150 is over the 100 balance, so it is refused before any account is asked for.
		assertEquals( "O valor deve ser maior que zero e no máximo o saldo (R$ 100,00)!", Gui.responde( "OK" ).replace( '\u00a0', ' ' ) );
		Gui.digita( dl, "txtVlrDev", "60,00" );
		Gui.clica( dl.btOK );
		assertEquals( "Informe a conta em que entra o valor devolvido!", Gui.responde( "OK" ) );
		Gui.digita( dl, "txtNumConta", DadosPagar.CONTA );
		Gui.digita( dl, "txtDocDev", "777" );
		Gui.clica( dl.btOK );
		assertEquals( "Devolução registrada!", Gui.responde( "OK" ) );
		Gui.espera();
		// Balance after the first devolution: 100 − 0 compensated − 60 returned = 40.
		assertEquals( "A2 40.00", DadosPagar.status( 13030 ) + " " + saldo() );

		// The second devolution types only the account and keeps the value the dialog offers; the
		// result shows it took the remaining 40.
		Gui.clica( Gui.campo( cons, "btDevolver" ) );
		dl = Gui.janela( DLDevolAdiant.class );
		Gui.digita( dl, "txtNumConta", DadosPagar.CONTA );
		Gui.clica( dl.btOK );
		assertEquals( "Devolução registrada!", Gui.responde( "OK" ) );
		Gui.espera();
		assertEquals( "A4 0.00", DadosPagar.status( 13030 ) + " " + saldo() );
		// One row per devolution in CODDEV order; the second has no document, so COALESCE shows
		// '-'.
		assertEquals( "1 60.00 13001 777|2 40.00 13001 -", Gui.valor( "SELECT LIST(CODDEV||' '||VLRDEV||' '||NUMCONTA||' '||COALESCE(DOCDEV,'-'), '|') "
				+ "FROM (SELECT * FROM FNADIANTFORDEVOL WHERE CODEMP=1 AND CODADIANT=13030 ORDER BY CODDEV)" ) );

		JTable tabDev = Gui.campo( cons, "tabDev" );
		// Row 0 is the 60 devolution: reversing it brings the balance from 0 back to 60.
		Gui.executa( () -> tabDev.setRowSelectionInterval( 0, 0 ) );
		Gui.clica( Gui.campo( cons, "btEstDev" ) );
		Gui.responde( "Sim" );
		assertEquals( "Devolução estornada!", Gui.responde( "OK" ) );
		Gui.espera();
		assertEquals( "A2 60.00", DadosPagar.status( 13030 ) + " " + saldo() );
		Gui.clica( cons.btOK );
		Gui.espera();
		Gui.executa( tela::dispose );
	}

	private static Object saldo() throws Exception {

		return Gui.valor( "SELECT VLRADIANT-VLRCOMPADIANT-VLRDEVOLADIANT FROM FNADIANTFOR WHERE CODEMP=1 AND CODADIANT=13030" );
	}
}
