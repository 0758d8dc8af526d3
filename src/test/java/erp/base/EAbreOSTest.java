/*
 * Drives the reopen screen through four cases: a click with no order typed warns, a closed order
 * 11001 is reopened after "Sim", 11002 is refused until its financial side is reopened, and 11003
 * is refused as already open.
 */
package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;

import erp.Gui;

import javax.swing.JButton;

import org.junit.jupiter.api.Test;

/** Serviços › Reabrir OS: a closed order goes back to open; the checks stop the others. */
class EAbreOSTest {

	@Test
	void reabreAOSFechadaERecusaAsOutras() throws Exception {

		OSTeste.base();
		OSTeste.os( 11001, "OF", "A", 80 );
		OSTeste.os( 11002, "OF", "P", 80 );
		OSTeste.os( 11003, "OA", "A", 80 );
		EAbreOS tela = Gui.abre( EAbreOS.class, "Serviços", "Reabrir OS" );
		JButton btReabrir = Gui.campo( tela, "btReabrir" );

		Gui.clica( btReabrir );
		assertEquals( "Nenhum OS foi selecionada!", Gui.responde( "OK" ) );

		Gui.digita( tela, "txtCodOS", "11001" );
		Gui.clica( btReabrir );
		assertEquals( "Confirma a reabertura da OS?", Gui.responde( "Sim" ) );
		Gui.espera();
		assertEquals( "OA", Gui.valor( "SELECT STATUSOS FROM VDORDSERVICO WHERE CODOS=11001" ) );
		// The screen's status field must show the new status too, not only the table.
		assertEquals( "OA", Gui.< javax.swing.JTextField >campo( tela, "txtStatusOS" ).getText().trim() );

		Gui.digita( tela, "txtCodOS", "11002" );
		Gui.clica( btReabrir );
		assertEquals( "OS já fechada financeiramente!\nÉ necessário abrir financeiramente primeiro!", Gui.responde( "OK" ) );
		Gui.digita( tela, "txtCodOS", "11003" );
		Gui.clica( btReabrir );
		assertEquals( "OS já está aberta!", Gui.responde( "OK" ) );
		Gui.espera();
		// The refusal of 11002 must leave its status at "OF" in the table.
		assertEquals( "OF", Gui.valor( "SELECT STATUSOS FROM VDORDSERVICO WHERE CODOS=11002" ) );
		Gui.executa( tela::dispose );
	}
}
