/*
 * Sets up two products with production movements and an extra balance, then queries the stock
 * screen. An unknown product code must raise the EQPRODUTO message. Product 4001 must show one row
 * per warehouse. A warehouse filter alone must show product 4002 in that warehouse.
 */
package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;

import erp.Gui;

import javax.swing.JButton;

import org.freedom.componentes.Tabela;
import org.junit.jupiter.api.Test;

/** Estoque > Consulta Estoque: the balances per product and warehouse, those that production movements leave too. */
class EConsEstoqueTest {

	@Test
	void mostraOsSaldosPorAlmoxarifadoEAvisaProdutoDesconhecido() throws Exception {

		DadosEstoque.base();
		DadosEstoque.produto( 4001, "M", 0, 2 );
		DadosEstoque.produto( 4002, "F", 0, 5 );
		DadosEstoque.producao( 4001, 4001, "E", 10 );
		DadosEstoque.producao( 4002, 4001, "S", 3 );
		DadosEstoque.producao( 4003, 4002, "E", 4 );
		DadosEstoque.saldo( 4001, 4002, 2 );
		EConsEstoque tela = Gui.abre( EConsEstoque.class, "Estoque", "Consulta Estoque" );
		JButton btBuscar = Gui.campo( tela, "btBuscar" );
		Tabela tab = Gui.campo( tela, "tab" );

		// Typing 4999 brings up the message, and Gui.digita returns its text after answering OK.
		assertEquals( "Código não encontrado em EQPRODUTO!", Gui.digita( tela, "txtCodProd", "4999", "OK" ) );

		Gui.digita( tela, "txtCodProd", "4001" );
		Gui.executa( btBuscar::doClick );
		assertEquals( 2, tab.getNumLinhas() );
		// In warehouse 4001, product 4001 has 10 in and 3 out, giving 7,00. Warehouse 4002 holds
		// the 2 set through DadosEstoque.saldo.
		assertEquals( "4001 | EST2 PRODUTO 4001 | 4001 | 4001 - ALMOX EST2 4001 | 7,00 | 0,00 | 7,00", DadosEstoque.linha( tab, 0 ) );
		assertEquals( "4001 | EST2 PRODUTO 4001 | 4001 | 4002 - ALMOX EST2 4002 | 2,00 | 0,00 | 2,00", DadosEstoque.linha( tab, 1 ) );

		// Clears the product code so the search runs by warehouse only. linha with a code finds
		// that product's row wherever it sits.
		Gui.digita( tela, "txtCodProd", "" );
		Gui.digita( tela, "txtCodAlmox", "4001" );
		Gui.executa( btBuscar::doClick );
		assertEquals( "4002 | EST2 PRODUTO 4002 | 4001 | 4001 - ALMOX EST2 4001 | 4,00 | 0,00 | 4,00", DadosEstoque.linha( tab, "4002" ) );
		Gui.executa( tela::dispose );
	}
}
