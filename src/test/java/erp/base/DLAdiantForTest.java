/*
 * Opens Pagamentos em lote for supplier 13003 and its advances list, then launches two advances
 * through DLAdiantFor and checks them in the database and in the list. Only the first pass clicks
 * OK before a value is typed, to get the required-value message. Each pass answers the
 * confirmation, which names the advance and its payable title.
 */
package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import erp.Gui;

import org.junit.jupiter.api.Test;

/**
 * Launches two advances of a supplier from Pagamentos em lote > Adiantamentos > Novo adiantamento:
 * each makes its title of one parcel in the payables, awaiting payment.
 */
class DLAdiantForTest {

	@Test
	void lancaOAdiantamentoComSeuTituloEPedeOValor() throws Exception {

		DadosPagar.limpa();
		EPagamentoLote tela = Gui.abre( EPagamentoLote.class, "Financeiro", "Pagamentos em lote" );
		Gui.digita( tela, "txtCodFor", "13003" );
		DLConsAdiantFor cons = EPagamentoLoteTest.adiantamentos( tela );

		for ( String valor : new String[] { "250,00", "120,50" } ) {
			Gui.clica( Gui.campo( cons, "btNovo" ) );
			DLAdiantFor dl = Gui.janela( DLAdiantFor.class );
			if ( valor.startsWith( "250" ) ) {
				// clica does not wait for the click, so responde can catch and answer the message
				// it opens; executa would fail the test on it.
				Gui.clica( dl.btOK );
				assertEquals( "Informe o valor do adiantamento!", Gui.responde( "OK" ) );
			}
			Gui.digita( dl, "txtVlr", valor );
			Gui.digita( dl, "txtCodPlanoPag", "13001" );
			Gui.digita( dl, "txtCodPlan", DadosPagar.PLAN );
			Gui.clica( dl.btOK );
			// The codes shown in the message are read back from the dialog after OK, so the check
			// holds whatever codes the database assigns.
			assertTrue( Gui.responde( "OK" ).startsWith( "Adiantamento " + dl.getCodAdiant() + " lançado!\nTítulo " + dl.getCodPag() + " em contas a pagar." ) );
			// Lets the dialog close and the list catch up before the next Novo click.
			Gui.espera();
		}
		// The subquery orders the advances by value, and the expected text follows that order:
		// 120.50 first, then 250.00, each joined to its title's parcel by CODEMPPG, CODFILIALPG
		// and CODPAG.
		assertEquals( "120.50 A1 120.50 P1 13.001.00.001|250.00 A1 250.00 P1 13.001.00.001", Gui.valor( "SELECT LIST(A.VLRADIANT||' '||A.STATUSADIANT||' '"
				+ "||I.VLRAPAGITPAG||' '||I.STATUSITPAG||' '||I.CODPLAN, '|') FROM (SELECT * FROM FNADIANTFOR WHERE CODEMP=1 AND CODFOR=13003 ORDER BY VLRADIANT) A "
				+ "JOIN FNITPAGAR I ON I.CODEMP=A.CODEMPPG AND I.CODFILIAL=A.CODFILIALPG AND I.CODPAG=A.CODPAG" ) );
		// One list row per advance launched.
		assertEquals( 2, Gui.< javax.swing.JTable > campo( cons, "tabAdiant" ).getRowCount() );
		Gui.clica( cons.btOK );
		Gui.espera();
		Gui.executa( tela::dispose );
	}
}
