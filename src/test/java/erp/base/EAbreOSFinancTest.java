/*
 * Drives the screen through its three outcomes in order: a click with no order typed only warns,
 * order 11001 is reopened after "Sim" and its STATUSFIN is read back as "A", and order 11002,
 * already at "A", is refused with a warning.
 */
package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;

import erp.Gui;

import javax.swing.JButton;

import org.junit.jupiter.api.Test;

/** Serviços › Reabrir financeiro da OS: a paid order's financial status goes back to "A". */
class EAbreOSFinancTest {

	@Test
	void reabreOFinanceiroDaOSPaga() throws Exception {

		OSTeste.base();
		OSTeste.os( 11001, "OF", "P", 80 );
		OSTeste.os( 11002, "OF", "A", 80 );
		EAbreOSFinanc tela = Gui.abre( EAbreOSFinanc.class, "Serviços", "Reabrir financeiro da OS" );
		JButton btReabrir = Gui.campo( tela, "btReabrir" );

		Gui.clica( btReabrir );
		assertEquals( "Nenhum OS foi selecionada!", Gui.responde( "OK" ) );

		// Typing the code into txtCodOS is what selects the order; the same field is retyped for
		// the next case.
		Gui.digita( tela, "txtCodOS", "11001" );
		Gui.clica( btReabrir );
		assertEquals( "Confirma a reabertura financeira da OS?", Gui.responde( "Sim" ) );
		Gui.espera();
		assertEquals( "A", Gui.valor( "SELECT STATUSFIN FROM VDORDSERVICO WHERE CODOS=11001" ) );

		Gui.digita( tela, "txtCodOS", "11002" );
		Gui.clica( btReabrir );
		assertEquals( "OS já está aberto!", Gui.responde( "OK" ) );
		Gui.executa( tela::dispose );
	}
}
