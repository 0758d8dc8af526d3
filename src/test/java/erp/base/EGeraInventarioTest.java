/*
 * Seeds three products and production movements in warehouse 4001, then generates the inventory
 * for 10/04/2044. Generation runs while the button is disabled, so the test waits for it to come
 * back before reading the status and the rows. Product 4001 nets 10 - 3 = 7 and product 4002 has
 * 4, each priced from its seeded cost; product 4003 produces no item, so the status reads two
 * items. A second run on the same date is refused and the row count stays at 2.
 */
package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;

import erp.Gui;

import javax.swing.JButton;

import org.freedom.componentes.JLabelPad;
import org.junit.jupiter.api.Test;

/**
 * Estoque > Inventários > Inventários gerados > Geração de Inventários: an inventory item per balance
 * of the warehouse, the balances left by production movements; a second run on the date is refused.
 */
class EGeraInventarioTest {

	@Test
	void geraOsItensDosSaldosDoAlmoxarifadoEUmaVezSo() throws Exception {

		DadosEstoque.base();
		DadosEstoque.produto( 4001, "M", 0, 2 );
		DadosEstoque.produto( 4002, "F", 0, 5 );
		DadosEstoque.produto( 4003, "S", 0, 1 );
		DadosEstoque.producao( 4001, 4001, "E", 10 );
		DadosEstoque.producao( 4002, 4001, "S", 3 );
		DadosEstoque.producao( 4003, 4002, "E", 4 );
		DadosEstoque.producao( 4004, 4003, "E", 1 );
		EGeraInventario tela = Gui.abre( EGeraInventario.class, "Estoque", "Inventários", "Inventários gerados", "Geração de Inventários" );
		JButton btGerar = Gui.campo( tela, "btGerar" );
		JLabelPad lbStatus = Gui.campo( tela, "lbStatus" );

		Gui.digita( tela, "txtDataInv", "10/04/2044" );
		Gui.digita( tela, "txtCodAlmox", "4001" );
		Gui.executa( btGerar::doClick );
		// Generation finishes asynchronously; the re-enabled button marks the end, before which
		// the label and table could be incomplete.
		DadosEstoque.ate( () -> btGerar.isEnabled() );
		assertEquals( "2 itens gerados.", lbStatus.getText() );
		// LIST over a subquery sorted by product gives a fixed string. Each entry shows
		// quantity/current balance and then price, 2 and 5 coming from the products' seeded costs.
		assertEquals( "4001:7.00000/7.00000 2.00000; 4002:4.00000/4.00000 5.00000; ", Gui.valor( "SELECT LIST(CODPROD||':'||QTDINVP||'/'||SLDATUALINVP||' '||PRECOINVP, '; ')||'; ' "
				+ "FROM ( SELECT * FROM EQINVPROD WHERE CODEMP=1 AND CODFILIAL=1 AND DATAINVP='2044-04-10' AND CODALMOX=4001 ORDER BY CODPROD )" ) );

		Gui.clica( btGerar );
		assertEquals( "Já existe inventário nesta data!\nUse a Deleção de Inventários antes de gerar de novo.", Gui.responde( "OK" ) );
		DadosEstoque.ate( () -> btGerar.isEnabled() );
		// The refused second run must not add rows: still 2 for the date.
		assertEquals( 2L, Gui.valor( "SELECT COUNT(*) FROM EQINVPROD WHERE CODEMP=1 AND DATAINVP='2044-04-10'" ) );
		Gui.executa( tela::dispose );
	}
}
