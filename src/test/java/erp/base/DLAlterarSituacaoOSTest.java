package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;

import br.com.torsalio.modulos.pad.EOrdServico;

import erp.Gui;

import org.freedom.componentes.JRadioGroup;
import org.junit.jupiter.api.Test;

/**
 * "Alterar situação" on the service-order screen: the situation chosen in DLAlterarSituacaoOS goes
 * to the order's status or its financial status; "Reabrir" reopens through EAbreOS's checks.
 */
class DLAlterarSituacaoOSTest {

	@Test
	void mudaASituacaoEReabre() throws Exception {

		OSTeste.base();
		OSTeste.os( 11001, "*", "A", 80 );
		EOrdServico tela = OSTeste.abreOS( 11001 );

		// Each choice waits on the event thread before the next dialog opens.
		escolhe( tela, "1" );
		Gui.espera();
		escolhe( tela, "A" );
		Gui.espera();
		assertEquals( "NA I", Gui.valor( "SELECT STATUSOS || ' ' || STATUSFIN FROM VDORDSERVICO WHERE CODOS=11001" ) );

		escolhe( tela, "3" );
		assertEquals( "Confirma a reabertura da OS?", Gui.responde( "Sim" ) );
		Gui.espera();
		assertEquals( "OA", Gui.valor( "SELECT STATUSOS FROM VDORDSERVICO WHERE CODOS=11001" ) );
		// A second reopen of the order, which is now open, is refused with a message.
		escolhe( tela, "3" );
		assertEquals( "OS já está aberta!", Gui.responde( "OK" ) );
		Gui.executa( tela::dispose );
	}

	/** Chooses the situation of that code in the dialog and confirms it. */
	static void escolhe( EOrdServico tela, String situacao ) throws Exception {

		Gui.clica( Gui.campo( tela, "btSituacao" ) );
		DLAlterarSituacaoOS dl = Gui.janela( DLAlterarSituacaoOS.class );
		JRadioGroup< ?, ? > rg = Gui.campo( dl, "rgSituacao" );
		// Set on the event thread. OK is only queued, so the caller can answer what it opens.
		Gui.executa( () -> rg.setVlrString( situacao ) );
		Gui.clica( dl.btOK );
	}
}
