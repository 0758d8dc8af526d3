/*
 * Closes service orders through DLFechaOSFormaPag in two cases: a cash and credit-card split
 * routed through the TEF manager, and a cash payment cancelled once and then needing a valid CPF
 * because the order passes R$ 500. Each case checks VDORDSERVFORMPAG and the order's status and
 * net value. pagaEmDinheiro pays the whole balance in cash.
 */
package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;

import br.com.torsalio.modulos.pad.EOrdServico;

import erp.Gui;
import erp.tef.GerenciadorTEF;
import erp.telas.Aplicativo;

import javax.swing.JButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * "Pagamento" on the service-order screen: DLFechaOSFormaPag takes cash and a credit card through
 * the TEF (its terminal stand-in answers) and the order closes paid for the products' value; more
 * than the balance is refused.
 */
class DLFechaOSFormaPagTest {

	@Test
	void pagaEmDinheiroECartaoPeloTEF() throws Exception {

		OSTeste.base();
		OSTeste.os( 11001, "*", "A", 0 );
		OSTeste.item( 11001, 1, 11001, 2, 50 );
		OSTeste.item( 11001, 2, 11002, 1, 30 );
		// The TEF manager runs in its own thread with the folder read from the ini, and the
		// finally block interrupts it whatever the outcome.
		Thread tef = GerenciadorTEF.inicia( Aplicativo.getIni( "tef.pasta" ) );
		try {
			EOrdServico tela = OSTeste.abreOS( 11001 );
			Gui.clica( Gui.campo( tela, "btFecharPag" ) );
			DLFechaOSFormaPag dl = Gui.janela( DLFechaOSFormaPag.class );
			JTextField txtVlrMeioPag = Gui.campo( dl, "txtVlrMeioPag" );

			// The base is the products: 100 to pay.
			Gui.executa( Gui.< JButton >campo( dl, "btDinheiro" )::doClick );
			Gui.digita( dl, "txtVlrMeioPag", "150" );
			// invokeLater leaves the test thread free to answer the refusal message that the
			// action raises.
			SwingUtilities.invokeLater( txtVlrMeioPag::postActionEvent );
			assertEquals( "O valor informado é maior que o saldo a pagar!\nSaldo: 100.00", Gui.responde( "OK" ) );
			Gui.digita( dl, "txtVlrMeioPag", "40" );
			Gui.executa( txtVlrMeioPag::postActionEvent );
			Gui.executa( Gui.< JButton >campo( dl, "btCartaoCredito" )::doClick );
			// The card value is pre-filled with what remains: 100 − 40 = 60.
			assertEquals( "60,00", txtVlrMeioPag.getText().trim() );
			Gui.executa( txtVlrMeioPag::postActionEvent );
			Gui.executa( dl.btOK::doClick );
			Gui.espera();
			// Cash (form 1) has no TEF request number; the card (form 3) carries the one returned
			// through the TEF.
			assertEquals( "1:40.00: 3:60.00:110011", Gui.valor( "SELECT LIST(CODFORMAPAG || ':' || VLRACUM || ':' || COALESCE(NUMSOLICTEF, ''), ' ') "
					+ "FROM VDORDSERVFORMPAG WHERE CODOS=11001" ) );
			assertEquals( "OF P 100.00", Gui.valor( "SELECT STATUSOS || ' ' || STATUSFIN || ' ' || VLRLIQOS FROM VDORDSERVICO WHERE CODOS=11001" ) );
			Gui.executa( tela::dispose );
		}
		finally {
			tef.interrupt();
		}
	}

	@Test
	void estornaAoCancelarEPedeOCPFAcimaDe500() throws Exception {

		OSTeste.base();
		OSTeste.os( 11002, "*", "A", 0 );
		// 12 × 50 = 600, above the 500 that requires a CPF or CNPJ.
		OSTeste.item( 11002, 1, 11001, 12, 50 );
		EOrdServico tela = OSTeste.abreOS( 11002 );

		Gui.clica( Gui.campo( tela, "btFecharPag" ) );
		DLFechaOSFormaPag dl = Gui.janela( DLFechaOSFormaPag.class );
		pagaEmDinheiro( dl );
		Gui.clica( dl.btCancel );
		Gui.responde( "Sim" );
		Gui.espera();
		// Cancelling after a payment, once confirmed, removes every payment row of the order.
		assertEquals( 0, ( (Number) Gui.valor( "SELECT COUNT(*) FROM VDORDSERVFORMPAG WHERE CODOS=11002" ) ).intValue() );

		Gui.clica( Gui.campo( tela, "btFecharPag" ) );
		DLFechaOSFormaPag dl2 = Gui.janela( DLFechaOSFormaPag.class );
		pagaEmDinheiro( dl2 );
		Gui.clica( dl2.btOK );
		assertEquals( "CPF/CNPJ não informado para fechamento acima de R$ 500,00!", Gui.responde( "OK" ) );
		Gui.digita( dl2, "txtCpfCnpj", "111.111.111-11" );
		Gui.clica( dl2.btOK );
		assertEquals( "CPF/CNPJ informado é inválido!", Gui.responde( "OK" ) );
		Gui.digita( dl2, "txtCpfCnpj", "529.982.247-25" );
		Gui.executa( dl2.btOK::doClick );
		Gui.espera();
		// The accepted CPF is stored as digits only.
		assertEquals( "OF P 600.00 52998224725", Gui.valor( "SELECT STATUSOS || ' ' || STATUSFIN || ' ' || VLRLIQOS || ' ' || CPFCNPJNFCE FROM VDORDSERVICO WHERE CODOS=11002" ) );
		Gui.executa( tela::dispose );
	}

	/** The whole balance in cash. */
	private static void pagaEmDinheiro( DLFechaOSFormaPag dl ) throws Exception {

		Gui.executa( Gui.< JButton >campo( dl, "btDinheiro" )::doClick );
		Gui.executa( Gui.< JTextField >campo( dl, "txtVlrMeioPag" )::postActionEvent );
	}
}
