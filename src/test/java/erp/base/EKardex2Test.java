/*
 * Drives the Kardex M2 screen end to end. It seeds one product with two entries and one exit
 * through DadosEstoque and checks that a preview with a blank start date is refused. It then
 * previews 02/03 to 31/03 and matches the printed text. The entry of 01/03 lies before the period,
 * so it appears only as the opening balance of 10,00.
 */
package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import erp.Gui;

import org.junit.jupiter.api.Test;

/** Estoque > Kardex M2: the printed kardex of the period, per product, previewed. */
class EKardex2Test {

	@Test
	void imprimeOKardexDoProdutoEPedeOPeriodo() throws Exception {

		DadosEstoque.base();
		DadosEstoque.produto( 4001, "P", 0, 2 );
		// Dated 01/03, before the period typed below, so its 10 units show up only in the opening
		// balance.
		DadosEstoque.movimento( 4001, 4001, 4001, "2026-03-01", "E", 10, 2 );
		DadosEstoque.movimento( 4002, 4001, 4001, "2026-03-05", "E", 5, 2 );
		// An exit of 3. The running balance goes 10 + 5 = 15 after 05/03, then 15 - 3 = 12, which
		// is also the final balance the preview must show.
		DadosEstoque.movimento( 4003, 4001, 4001, "2026-03-10", "S", 3, 2 );
		EKardex2 tela = Gui.abre( EKardex2.class, "Estoque", "Kardex M2" );

		// Clearing the start date makes the screen answer with a message instead of a preview;
		// Gui.responde presses OK and gives the message text.
		Gui.digita( tela, "txtDataIni", "" );
		Gui.clica( tela.btPrevimp );
		assertEquals( "Informe o período!", Gui.responde( "OK" ) );

		Gui.digita( tela, "txtDataIni", "02/03/2026" );
		Gui.digita( tela, "txtDataFim", "31/03/2026" );
		Gui.digita( tela, "txtCodProd", "4001" );
		Gui.clica( tela.btPrevimp );
		String texto = Gui.previa();
		assertTrue( texto.contains( "PRODUTO: 4001 - EST2 PRODUTO 4001 (4001)" ), texto );
		// (?s) lets .* cross the report's line breaks, and ' +' accepts any column padding between
		// the fields.
		assertTrue( texto.matches( "(?s).*Saldo anterior +10,00.*05/03/2026 +4002 +4001 +4001 TRANSF EST2 +5,00 +15,00 +2,00.*" ), texto );
		assertTrue( texto.matches( "(?s).*10/03/2026 +4003 +4001 +4001 TRANSF EST2 +3,00 +12,00.*Saldo final +12,00.*" ), texto );
		Gui.executa( tela::dispose );
	}
}
