/*
 * Creates four products of different types and balances, sets a minimum of 5 on all test products
 * and checks that the minimum stock report rejects an unknown group. For group 4001 only the
 * listed products below the minimum must appear, each with minimum, balance and shortfall.
 */
package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import erp.Gui;

import org.junit.jupiter.api.Test;

/** Estoque > Listagens > Estoque mínimo: the group's products whose balance is below the minimum, with what is missing. */
class EREstoqueMinTest {

	@Test
	void listaOsProdutosAbaixoDoMinimoEAvisaGrupoDesconhecido() throws Exception {

		DadosEstoque.base();
		DadosEstoque.produto( 4001, "M", 2, 1 );
		DadosEstoque.produto( 4002, "M", 10, 1 );
		DadosEstoque.produto( 4003, "S", 0, 1 );
		DadosEstoque.produto( 4004, "F", 1, 1 );
		// DadosEstoque.MEUS supplies the condition on the test product codes.
		Gui.sql( "UPDATE EQPRODUTO SET QTDMINPROD=5 WHERE CODEMP=1 AND CODPROD" + DadosEstoque.MEUS );
		EREstoqueMin tela = Gui.abre( EREstoqueMin.class, "Estoque", "Listagens", "Estoque mínimo" );

		// This Gui.digita form answers the message with OK and returns its text; the unknown group
		// is rejected as it is typed.
		assertEquals( "Código não encontrado em EQGRUPO!", Gui.digita( tela, "txtCodGrup", "4999", "OK" ) );

		Gui.digita( tela, "txtCodGrup", "4001" );
		Gui.clica( tela.btPrevimp );
		String texto = Gui.previa();
		// Product 4001 holds 2, so 5 − 2 = 3,00 is missing.
		assertTrue( texto.matches( "(?s).*\\| 4001 +EST2 PRODUTO 4001 +4001 +5,00 +2,00 +3,00 +\\|.*" ), texto );
		// Product 4004 holds 1, so 5 − 1 = 4,00 is missing.
		assertTrue( texto.matches( "(?s).*\\| 4004 +EST2 PRODUTO 4004 +4001 +5,00 +1,00 +4,00 +\\|.*" ), texto );
		// Product 4002 holds 10, above the minimum; 4003, of type S, is not listed though its
		// balance of 0 is below 5.
		assertFalse( texto.contains( "PRODUTO 4002" ) || texto.contains( "PRODUTO 4003" ), texto );
		Gui.executa( tela::dispose );
	}
}
