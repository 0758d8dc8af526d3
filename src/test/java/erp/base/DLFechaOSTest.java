/*
 * Closes service orders through DLFechaOS and reads the stored values in VDORDSERVICO. The first
 * order has a 10% product discount and a cash/credit split that must add up. The second has an
 * amount pre-set as credit plus an additional value.
 */
package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.torsalio.modulos.pad.EOrdServico;

import erp.Gui;

import org.junit.jupiter.api.Test;

/**
 * "Fechar OS" on the service-order screen: DLFechaOS completes the order (discount, cash and
 * credit split, plan) and the order is closed with those values; a split that does not add up is refused.
 */
class DLFechaOSTest {

	@Test
	void fechaAOSComDescontoEDivisao() throws Exception {

		OSTeste.base();
		OSTeste.os( 11001, "*", "A", 0 );
		Gui.sql( "UPDATE VDORDSERVICO SET CODEMPPG=1, CODFILIALPG=1, CODPLANOPAG=11001 WHERE CODOS=11001" );
		OSTeste.item( 11001, 1, 11001, 2, 50 );
		OSTeste.item( 11001, 2, 11002, 1, 30 );
		EOrdServico tela = OSTeste.abreOS( 11001 );

		Gui.clica( Gui.campo( tela, "btFechar" ) );
		DLFechaOS dl = Gui.janela( DLFechaOS.class );
		// Products 2 × 50 = 100 with 10% off leave 90, so 50 + 30 = 80 is refused and 50 + 40
		// passes.
		Gui.digita( dl, "txtPercDescProd", "10" );
		Gui.digita( dl, "txtVlrAVistaProd", "50" );
		Gui.digita( dl, "txtVlrAPrazoProd", "30" );
		Gui.clica( dl.btOK );
		assertTrue( Gui.responde( "OK" ).startsWith( "A Somatória dos campos 'Valor A Vista' e 'Valor A Prazo' dos Produtos deve ser igual" ) );
		Gui.digita( dl, "txtVlrAPrazoProd", "40" );
		Gui.executa( dl.btOK::doClick );
		Gui.espera();
		// Net 120 = 100 products + 30 labour − 10 discount; the 30 of labour is stored as cash,
		// and DATAFECHAM=CURRENT_DATE ties the row to today's close.
		assertEquals( "OF 11001 100.00 30.00 10.00 120.00 50.00 40.00 30.00", Gui.valor( "SELECT STATUSOS || ' ' || CODPLANOPAG || ' ' || VLRPRODOS || ' ' "
				+ "|| VLRTOTMAOOBROS || ' ' || VLRDESCOS || ' ' || VLRLIQOS || ' ' || VLRAVISTAPROD || ' ' || VLRAPRAZOPROD || ' ' || VLRAVISTASERV "
				+ "FROM VDORDSERVICO WHERE CODOS=11001 AND DATAFECHAM=CURRENT_DATE" ) );
		Gui.executa( tela::dispose );
	}

	@Test
	void descontoSobreAPrazoGravadoEAdicionalNoLiquido() throws Exception {

		OSTeste.base();
		OSTeste.os( 11002, "*", "A", 0 );
		// 100 is pre-set as credit and 5 as additional before the close.
		Gui.sql( "UPDATE VDORDSERVICO SET CODEMPPG=1, CODFILIALPG=1, CODPLANOPAG=11001, VLRAPRAZOPROD=100, VLRADICOS=5 WHERE CODOS=11002" );
		OSTeste.item( 11002, 1, 11001, 2, 50 );
		EOrdServico tela = OSTeste.abreOS( 11002 );

		Gui.clica( Gui.campo( tela, "btFechar" ) );
		DLFechaOS dl = Gui.janela( DLFechaOS.class );
		Gui.digita( dl, "txtPercDescProd", "10" );
		Gui.executa( dl.btOK::doClick );
		Gui.espera();
		// Net 95 = 100 − 10 + 5; the discounted 90 ends as cash and the credit amount as 0.
		assertEquals( "OF 95.00 90.00 0.00", Gui.valor( "SELECT STATUSOS || ' ' || VLRLIQOS || ' ' || VLRAVISTAPROD || ' ' || VLRAPRAZOPROD "
				+ "FROM VDORDSERVICO WHERE CODOS=11002" ) );
		Gui.executa( tela::dispose );
	}
}
