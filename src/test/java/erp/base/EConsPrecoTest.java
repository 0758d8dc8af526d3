/*
 * Builds three products and makes 4003 inactive. It then searches the product query by a
 * lower-case partial description, and by the code, reference and bar code of 4002. The description
 * search must find 4001 and 4002 and leave the inactive product out.
 */
package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import erp.Gui;

import javax.swing.JButton;

import org.freedom.componentes.Tabela;
import org.junit.jupiter.api.Test;

/** Estoque > Consulta Produto: active products by description, or by exact code, reference or bar code. */
class EConsPrecoTest {

	@Test
	void procuraPelaDescricaoPeloCodigoEPelaReferencia() throws Exception {

		DadosEstoque.base();
		DadosEstoque.produto( 4001, "P", 6, 2 );
		DadosEstoque.produto( 4002, "P", 8, 2 );
		DadosEstoque.produto( 4003, "P", 1, 2 );
		// Deactivated after creation, so the description search must leave 4003 out.
		Gui.sql( "UPDATE EQPRODUTO SET ATIVOPROD='N' WHERE CODEMP=1 AND CODPROD=4003" );
		EConsPreco tela = Gui.abre( EConsPreco.class, "Estoque", "Consulta Produto" );
		Tabela tab = Gui.campo( tela, "tab" );
		JButton btBuscar = Gui.campo( tela, "btBuscar" );

		Gui.digita( tela, "txtPesq", "est2 produto" );
		Gui.executa( btBuscar::doClick );
		// The last column shows the number passed to DadosEstoque.produto: 6 for 4001 and 8 for
		// 4002.
		assertEquals( "4001 | R4001 | 7894001 | EST2 PRODUTO 4001 | 4001 | 10,00 | 6,00", DadosEstoque.linha( tab, "4001" ) );
		assertEquals( "4002 | R4002 | 7894002 | EST2 PRODUTO 4002 | 4001 | 10,00 | 8,00", DadosEstoque.linha( tab, "4002" ) );
		assertNull( DadosEstoque.linha( tab, "4003" ) );

		// Each search form must return exactly one row, product 4002; the search text is given as
		// the failure message.
		for ( String pesq : new String[] { "4002", "R4002", "7894002" } ) {
			Gui.digita( tela, "txtPesq", pesq );
			Gui.executa( btBuscar::doClick );
			assertEquals( 1, tab.getNumLinhas(), pesq );
			assertEquals( "4002", tab.getValor( 0, 0 ).toString().trim(), pesq );
		}
		Gui.executa( tela::dispose );
	}
}
