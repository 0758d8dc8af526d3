/*
 * Checks the service-order copy screen. It seeds an order with two items and rejects a copy with
 * no order chosen. It then copies the order through two confirmations, checks the new order's
 * status and item total, and checks the order screen it opens.
 */
package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.torsalio.modulos.pad.EOrdServico;

import erp.Gui;
import erp.telas.Aplicativo;

import javax.swing.JButton;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

/** Serviços › Cópia de OS: the copy is a new open order with the items, loaded in the service-order screen. */
class ECopiaOSTest {

	@Test
	void copiaAOSComOsItensEAbreANova() throws Exception {

		OSTeste.base();
		// The order totals 130, matching its items: 2 × 50 + 1 × 30 = 130.
		OSTeste.os( 11001, "OF", "P", 130 );
		OSTeste.item( 11001, 1, 11001, 2, 50 );
		OSTeste.item( 11001, 2, 11002, 1, 30 );
		ECopiaOS tela = Gui.abre( ECopiaOS.class, "Serviços", "Cópia de OS" );
		JButton btCopiar = Gui.campo( tela, "btCopiar" );

		Gui.clica( btCopiar );
		assertEquals( "Nenhuma OS foi selecionada!", Gui.responde( "OK" ) );

		Gui.digita( tela, "txtCodOS", "11001" );
		// Typing the code loads the source's net value into the screen.
		assertEquals( "130,00", Gui.< JTextField >campo( tela, "txtVlrLiqOS" ).getText().trim() );
		Gui.clica( btCopiar );
		Gui.responde( "Sim" );
		assertTrue( Gui.responde( "Sim" ).startsWith( "Nova OS criada com sucesso!" ) );
		Gui.espera();
		int nova = Integer.parseInt( Gui.< JTextField >campo( tela, "txtCodOSDest" ).getText().trim() );
		// The concatenation reads STATUSOS "*", STATUSFIN "A", BLOQOS "N" and client 11001.
		assertEquals( "*AN11001", Gui.valor( "SELECT STATUSOS || STATUSFIN || BLOQOS || CODCLI FROM VDORDSERVICO WHERE CODOS=?", nova ) );
		// The copied items keep the source's 130 net.
		assertEquals( 130.0, ( (Number) Gui.valor( "SELECT SUM(VLRLIQITOS) FROM VDITORDSERVICO WHERE CODOS=?", nova ) ).doubleValue() );
		EOrdServico os = (EOrdServico) Aplicativo.telaPrincipal.getTela( EOrdServico.class.getName() );
		assertEquals( String.valueOf( nova ), Gui.< JTextField >campo( os, "txtCodOS" ).getText().trim() );
		Gui.executa( os::dispose );
		Gui.executa( tela::dispose );
	}
}
