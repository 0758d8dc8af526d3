/*
 * Drives the service-order screen to turn order 11002 into a warranty of closed order 11001
 * through the link dialog. It checks the refusal with no origin, the origin's net value shown, and
 * the status and origin code stored.
 */
package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;

import br.com.torsalio.modulos.pad.EOrdServico;

import erp.Gui;

import org.junit.jupiter.api.Test;

/** "Garantia" in Alterar situação: DLOSVinc links the closed order it came from, which is required. */
class DLOSVincTest {

	@Test
	void vinculaAOSDeOrigemDaGarantia() throws Exception {

		OSTeste.base();
		// Order 11001's 80 shows up in the dialog as the origin's net value 80,00.
		OSTeste.os( 11001, "OF", "P", 80 );
		OSTeste.os( 11002, "*", "A", 0 );
		EOrdServico tela = OSTeste.abreOS( 11002 );

		// Option 5 of the situation dialog opens the link dialog, which is fetched next by its
		// class.
		DLAlterarSituacaoOSTest.escolhe( tela, "5" );
		DLOSVinc dl = Gui.janela( DLOSVinc.class );
		Gui.clica( dl.btOK );
		assertEquals( "Você precisa selecionar uma OS de Origem válida!", Gui.responde( "OK" ) );
		Gui.digita( dl, "txtCodOSOrigem", "11001" );
		assertEquals( "80,00", Gui.< javax.swing.JTextField >campo( dl, "txtVlrLiqOS" ).getText().trim() );
		Gui.clica( dl.btOK );
		Gui.espera();
		// The status is GA, and CODOSORIG holds 11001, joined by one space.
		assertEquals( "GA 11001", Gui.valor( "SELECT STATUSOS || ' ' || CODOSORIG FROM VDORDSERVICO WHERE CODOS=11002" ) );
		Gui.executa( tela::dispose );
	}
}
