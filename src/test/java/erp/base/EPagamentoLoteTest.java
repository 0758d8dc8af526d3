package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;

import erp.Gui;

import javax.swing.JButton;

import org.junit.jupiter.api.Test;

/** Pays a supplier's open parcels in one batch from Financeiro > Pagamentos em lote. */
class EPagamentoLoteTest {

	@Test
	void baixaAsParcelasMarcadasComContaEPlanejamento() throws Exception {

		DadosPagar.limpa();
		// The second parcel falls due in April, outside the March filter, so it stays unpaid ("P1
		// 0.00").
		DadosPagar.titulo( 13001, 13001, "2030-03-10", "100.00", "2030-04-10", "80.00" );
		DadosPagar.titulo( 13002, 13001, "2030-03-20", "50.00" );
		// 13002/1 was partly paid before: 30.00 paid, 50.00 still to pay.
		Gui.sql( "UPDATE FNITPAGAR SET STATUSITPAG='PL', VLRPAGOITPAG=30 WHERE CODEMP=1 AND CODPAG=13002" );
		EPagamentoLote tela = lista( 13001 );
		JButton btBaixar = Gui.campo( tela, "btBaixar" );

		// Neither the parcels nor the footer carry an account or a plan, so every listed parcel is
		// named.
		Gui.clica( btBaixar );
		assertEquals( "Há parcelas sem conta e/ou planejamento. Informe a Conta e o Planejamento no rodapé da tela e tente de novo:\n"
				+ "  - pagamento 13001 parcela 1 (sem conta) (sem planejamento)\n  - pagamento 13002 parcela 1 (sem conta) (sem planejamento)\n", Gui.responde( "OK" ) );

		Gui.digita( tela, "txtCodContaBaixa", DadosPagar.CONTA );
		Gui.digita( tela, "txtCodPlanBaixa", DadosPagar.PLAN );
		Gui.clica( btBaixar );
		// 150 = 100 of 13001/1 plus the 50 still owed on 13002/1.
		assertEquals( "Dar baixa em 2 parcela(s), total de 150,00, com data de pagamento 15/03/2030?", Gui.responde( "Sim" ) );
		assertEquals( "2 parcela(s) baixada(s) com sucesso!", Gui.responde( "OK" ) );
		// A further dialog follows the success message; it is answered without checking its text.
		Gui.responde( "OK" );
		// 13002/1 ends with 30 + 50 = 80 paid. Each paid parcel gets the footer account, the plan
		// and the 15/03 payment date.
		assertEquals( "13001/1 PP 100.00 13001 13.001.00.001 2030-03-15|13001/2 P1 0.00 - - -|13002/1 PP 80.00 13001 13.001.00.001 2030-03-15",
				Gui.valor( "SELECT LIST(CODPAG||'/'||NPARCPAG||' '||STATUSITPAG||' '||VLRPAGOITPAG||' '||COALESCE(NUMCONTA,'-')||' '||COALESCE(CODPLAN,'-')||' '"
						+ "||COALESCE(DTPAGOITPAG,'-'), '|') FROM (SELECT * FROM FNITPAGAR WHERE CODEMP=1 AND CODPAG IN (13001, 13002) ORDER BY CODPAG, NPARCPAG)" ) );
		Gui.executa( tela::dispose );
	}

	/** Clicks "Adiantamentos" (for the selected parcel's supplier, or the one typed in the filter) and gives the dialog. */
	static DLConsAdiantFor adiantamentos( EPagamentoLote tela ) throws Exception {

		Gui.clica( Gui.campo( tela, "btAdiant" ) );
		return Gui.janela( DLConsAdiantFor.class );
	}

	/** Opens the screen and lists the supplier's parcels due in March 2030, paid on 15/03/2030. */
	static EPagamentoLote lista( int codFor ) throws Exception {

		EPagamentoLote tela = Gui.abre( EPagamentoLote.class, "Financeiro", "Pagamentos em lote" );
		Gui.digita( tela, "txtDataIni", "01/03/2030" );
		Gui.digita( tela, "txtDataFim", "31/03/2030" );
		// This date appears in the confirmation and becomes DTPAGOITPAG.
		Gui.digita( tela, "txtDtPagto", "15/03/2030" );
		Gui.digita( tela, "txtCodFor", String.valueOf( codFor ) );
		Gui.executa( ( (JButton) Gui.campo( tela, "btListar" ) )::doClick );
		return tela;
	}
}
