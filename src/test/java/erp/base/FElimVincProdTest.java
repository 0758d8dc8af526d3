/*
 * Sets product 14011's two costs through the screen and checks that the product row and all of its
 * movements take them, while product 14012 and its movement keep their cost; an unknown code is
 * refused first.
 */
package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;

import erp.Gui;

import org.junit.jupiter.api.Test;

/** Estoque › Alteração de custos: writes the typed costs on the product and on all its stock movements. */
class FElimVincProdTest {

	@Test
	void gravaOsCustosDigitadosNoProdutoENosMovimentos() throws Exception {

		DadosProdutos.base();
		DadosProdutos.produto( 14011, "P", 20, 12 );
		DadosProdutos.produto( 14012, "P", 20, 12 );
		// Two movements, an entry and an exit, belong to product 14011, so the update must reach
		// more than one row; movement 14013 belongs to product 14012 and must stay as it is.
		DadosProdutos.movimento( 14011, 14011, 14001, "2026-03-02", "E", 5, 12 );
		DadosProdutos.movimento( 14012, 14011, 14002, "2026-03-03", "S", 1, 11 );
		DadosProdutos.movimento( 14013, 14012, 14001, "2026-03-03", "E", 1, 12 );
		FElimVincProd tela = Gui.abre( FElimVincProd.class, "Estoque", "Alteração de custos" );

		// A code with no EQPRODUTO row is answered with a message box before any cost is typed.
		assertEquals( "Código não encontrado em EQPRODUTO!", Gui.digita( tela, "txtCodProd", "15999", "OK" ) );
		Gui.digita( tela, "txtCodProd", "14011" );
		Gui.digita( tela, "txtCustoMPMProd", "9,5" );
		Gui.digita( tela, "txtCustoPEPSProd", "9,75" );
		Gui.clica( Gui.campo( tela, "btAltCusto" ) );
		assertEquals( "Custos do Produto alterados com Sucesso!", Gui.responde( "OK" ) );

		assertEquals( "9.50000 9.75000", Gui.valor( "SELECT CUSTOMPMPROD||' '||CUSTOPEPSPROD FROM EQPRODUTO WHERE CODPROD=14011" ) );
		// Movements 14011 and 14012 both carry 9.5 in the average-cost column and its AX twin, so
		// the count is 2.
		assertEquals( 2, ( (Number) Gui.valor( "SELECT COUNT(*) FROM EQMOVPROD WHERE CODPROD=14011 AND CUSTOMPMMOVPROD=9.5 AND CUSTOMPMMOVPRODAX=9.5" ) ).intValue() );
		// Product 14012 and movement 14013 still read 12, the value they were created with, so the
		// change stays on the chosen product.
		assertEquals( "12.00000 12.00000", Gui.valor( "SELECT CUSTOMPMPROD||' '||CUSTOMPMMOVPROD FROM EQPRODUTO P, EQMOVPROD M WHERE P.CODPROD=14012 AND M.CODMOVPROD=14013" ) );
		Gui.executa( tela::dispose );
	}
}
