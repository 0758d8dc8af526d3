/*
 * Seeds a product, a sales movement type and five movements, then marks the 12 March exit with the
 * transfer type taken from the preferences. The demand report must reject an end date before the
 * start and then, for 1–15 March, sum only the non-transfer exits and give their 30-day average.
 * The preference is restored in a finally block, so the shared row is left as found even when an
 * assertion fails.
 */
package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import erp.Gui;

import org.junit.jupiter.api.Test;

/** Estoque > Listagens > Demanda: each product's exits in the period, transfers left out, and the monthly (30-day) average. */
class ERDemandaTest {

	@Test
	void somaAsSaidasSemTransferenciasEPedeUmPeriodoValido() throws Exception {

		DadosEstoque.base();
		DadosEstoque.produto( 4001, "P", 20, 1 );
		Gui.sql( "INSERT INTO EQTIPOMOV (CODEMP, CODFILIAL, CODTIPOMOV, DESCTIPOMOV, ESTIPOMOV, TIPOMOV) VALUES (1, 1, 4002, 'VENDA EST2', 'S', 'VD')" );
		DadosEstoque.movimento( 4001, 4001, 4001, "2026-03-01", "S", 6, 1 );
		DadosEstoque.movimento( 4002, 4001, 4001, "2026-03-10", "S", 3, 1 );
		DadosEstoque.movimento( 4003, 4001, 4001, "2026-03-11", "E", 50, 1 );
		DadosEstoque.movimento( 4004, 4001, 4001, "2026-03-12", "S", 4, 1 );
		DadosEstoque.movimento( 4005, 4001, 4001, "2026-03-20", "S", 7, 1 );
		// Movements 4001, 4002 and 4005 get the sales type 4002; 4004 is retyped below and the
		// entry 4003 keeps its type.
		Gui.sql( "UPDATE EQMOVPROD SET CODTIPOMOV=4002 WHERE CODEMP=1 AND CODMOVPROD IN (4001, 4002, 4005)" );
		// Records whether the transfer preference was empty, so the finally block only resets a
		// value this test set.
		boolean semTipoMov = Gui.valor( "SELECT CODTIPOMOV10 FROM SGPREFERE1 WHERE CODEMP=1 AND CODFILIAL=1" ) == null;
		// The IS NULL condition leaves an existing transfer setting untouched.
		Gui.sql( "UPDATE SGPREFERE1 SET CODTIPOMOV10=4001 WHERE CODEMP=1 AND CODFILIAL=1 AND CODTIPOMOV10 IS NULL" );
		try {
			// The exit of 12/03 is a transfer.
			Gui.sql( "UPDATE EQMOVPROD SET CODTIPOMOV=(SELECT CODTIPOMOV10 FROM SGPREFERE1 WHERE CODEMP=1 AND CODFILIAL=1) WHERE CODEMP=1 AND CODMOVPROD=4004" );
			ERDemanda tela = Gui.abre( ERDemanda.class, "Estoque", "Listagens", "Demanda" );
			Gui.digita( tela, "txtDataIni", "15/03/2026" );
			// An end date before the start triggers the period check.
			Gui.digita( tela, "txtDataFim", "01/03/2026" );
			Gui.clica( tela.btPrevimp );
			assertEquals( "A data final deve ser igual ou posterior à inicial!", Gui.responde( "OK" ) );

			Gui.digita( tela, "txtDataIni", "01/03/2026" );
			Gui.digita( tela, "txtDataFim", "15/03/2026" );
			Gui.digita( tela, "txtCodGrup", "4001" );
			Gui.clica( tela.btPrevimp );
			String texto = Gui.previa();
			// Exits in 1–15 March are 6 + 3 = 9, leaving out the transferred 4, the 7 of 20 March
			// and the entry of 50; 9 over 15 days times 30 gives 18,00.
			assertTrue( texto.matches( "(?s).*\\| 4001 +EST2 PRODUTO 4001 +4001 +9,00 +18,00 +20,00 +\\|.*" ), texto );
			Gui.executa( tela::dispose );
		}
		finally {
			if ( semTipoMov ) {
				// The CODTIPOMOV10=4001 condition keeps this from clearing a value other than the
				// one set above.
				Gui.sql( "UPDATE SGPREFERE1 SET CODTIPOMOV10=NULL WHERE CODEMP=1 AND CODFILIAL=1 AND CODTIPOMOV10=4001" );
			}
		}
	}
}
