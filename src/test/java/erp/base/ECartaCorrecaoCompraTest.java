/*
 * Checks correction letters for purchases. Purchases 7021–7024 are seeded; 7024 is marked with
 * INDEMITCOMPRA 1, and 7023 gets a key built with false. The screen refuses 7024 before anything
 * is sent. 7021 and 7022 are registered through the helpers of ECartaCorrecaoVendaTest, and their
 * signed events must carry the typed text. 7023 ends in the 236 rejection dialog.
 */
package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import erp.Gui;
import erp.nfe.NFeTeste;

import javax.swing.JButton;

import org.junit.jupiter.api.Test;

/** Sends correction letters of purchases of own issue from Fiscal › Carta de correção de compra to the SEFAZ stand-in. */
class ECartaCorrecaoCompraTest {

	@Test
	void registraACartaNaSefaz() throws Exception {

		NFeTeste.sefaz();
		Gui.sql( "DELETE FROM CPCOMPRA WHERE CODEMP=1 AND CODFILIAL=1 AND CODCOMPRA BETWEEN 7021 AND 7024" );
		for ( int c = 7021; c <= 7024; c++ ) {
			// INDEMITCOMPRA is 0 for every purchase except 7024, whose 1 triggers the
			// not-own-issue message.
			Gui.sql( "INSERT INTO CPCOMPRA (CODEMP, CODFILIAL, CODCOMPRA, CODDOCFISC, SERIE, DOCCOMPRA, DTEMITCOMPRA, INDEMITCOMPRA, STATUSNFE, "
					+ "CHAVENFECTE) VALUES (1, 1, ?, '55', '7', ?, '2016-07-16', ?, 'N', ?)", c, c, c == 7024 ? "1" : "0", NFeTeste.chave( "55", 7, c, c != 7023 ) );
		}
		ECartaCorrecaoCompra tela = Gui.abre( ECartaCorrecaoCompra.class, "Fiscal", "Carta de correção de compra" );
		JButton btGerar = Gui.campo( tela, "btGerar" );

		Gui.digita( tela, "txtCodCompra", "7024" );
		Gui.clica( btGerar );
		assertEquals( "Compra não é emissão própria!", Gui.responde( "OK" ) );

		// The letter text is typed once and reused for every purchase in the loop.
		Gui.digita( tela, "txaTxtCarta", "Onde se le caixa, leia-se fardo" );
		for ( int c = 7021; c <= 7022; c++ ) {
			String xml = ECartaCorrecaoVendaTest.registra( tela, "txtCodCompra", c, "55" );
			assertTrue( xml.contains( "<xCorrecao>Onde se le caixa, leia-se fardo</xCorrecao>" ), xml );
		}

		ECartaCorrecaoVendaTest.rejeita( tela, "txtCodCompra", 7023 );
		Gui.executa( tela::dispose );
	}
}
