/*
 * Runs the correction-letter flow for MDF-e model 58. MDF-e 7031–7033 are seeded with status V,
 * and an empty selection is refused first. 7031 and 7032 are registered with the shared helpers,
 * and their signed events must name their MDF-e key. 7033, whose key is built with false, ends in
 * the rejection dialog.
 */
package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import erp.Gui;
import erp.nfe.NFeTeste;

import javax.swing.JButton;

import org.junit.jupiter.api.Test;

/** Sends correction letters of MDF-e (model 58) from Fiscal › Carta de correção de MDF-e to the SEFAZ stand-in. */
class ECartaCorrecaoMDFeTest {

	@Test
	void registraACartaNaSefaz() throws Exception {

		NFeTeste.sefaz();
		Gui.sql( "DELETE FROM SPMDFE WHERE CODEMP=1 AND CODFILIAL=1 AND CODMDFE BETWEEN 7031 AND 7033" );
		for ( int m = 7031; m <= 7033; m++ ) {
			Gui.sql( "INSERT INTO SPMDFE (CODEMP, CODFILIAL, CODMDFE, CODDOCFISC, SERIE, NUMERO, CHAVEMDFE, STATUSMDFE) VALUES (1, 1, ?, '58', '7', ?, ?, 'V')",
					m, m, NFeTeste.chave( "58", 7, m, m < 7033 ) );
		}
		ECartaCorrecaoMDFe tela = Gui.abre( ECartaCorrecaoMDFe.class, "Fiscal", "Carta de correção de MDF-e" );
		JButton btGerar = Gui.campo( tela, "btGerar" );

		// No MDF-e code has been typed yet, so the screen answers with the nothing-selected
		// message.
		Gui.clica( btGerar );
		assertEquals( "Nenhum MDFe foi selecionado!", Gui.responde( "OK" ) );

		Gui.digita( tela, "txaTxtCarta", "Onde se le placa AAA1111, leia-se AAA2222" );
		for ( int m = 7031; m <= 7032; m++ ) {
			// Model 58 is passed so that the helper builds the same key used in the event file
			// names.
			String xml = ECartaCorrecaoVendaTest.registra( tela, "txtCodMDFe", m, "58" );
			assertTrue( xml.contains( "<chMDFe>" + NFeTeste.chave( "58", 7, m, true ) + "</chMDFe>" ), xml );
		}

		ECartaCorrecaoVendaTest.rejeita( tela, "txtCodMDFe", 7033 );
		Gui.executa( tela::dispose );
	}
}
