/*
 * Drives the stock transfer listing over seeded transfers: the missing-period warning, the report
 * filtered by destination warehouse, and then the same report narrowed to one product. The
 * transfer movement type is switched to 14001 for the run. Whatever DadosProdutos.transferencias
 * returned beforehand is put back in the finally block, even when an assertion fails.
 */
package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import erp.Gui;

import org.junit.jupiter.api.Test;

/** Estoque › Listagens › Transferências: the report of the transfers between warehouses of a period. */
class ERTransfEstoqueTest {

	@Test
	void listaAsTransferenciasDoPeriodo() throws Exception {

		Object antes = DadosProdutos.transferencias();
		try {
			DadosProdutos.tipoMovTransf( 14001 );
			ERTransfEstoque tela = Gui.abre( ERTransfEstoque.class, "Estoque", "Listagens", "Transferências" );
			// Clearing only the end date is enough to raise the period warning.
			Gui.digita( tela, "txtDataFim", "" );
			Gui.clica( tela.btPrevimp );
			assertEquals( "Informe o período (Data Inicial e Data Final)!", Gui.responde( "OK" ) );

			Gui.digita( tela, "txtDataIni", "01/03/2026" );
			Gui.digita( tela, "txtDataFim", "31/03/2026" );
			Gui.digita( tela, "txtCodAlmoxDest", "14002" );
			Gui.clica( tela.btPrevimp );
			String texto = Gui.relatorio();
			assertTrue( texto.contains( "ALMOX.DESTINO: 14002 - Almoxarifado 14002" ), texto );
			// Product 14061 must be present and product 14062 must follow it, so this checks both
			// presence and order.
			assertTrue( texto.indexOf( "Produto 14061" ) > 0 && texto.indexOf( "Produto 14062" ) > texto.indexOf( "Produto 14061" ), texto );

			Gui.digita( tela, "txtCodProd", "14062" );
			Gui.clica( tela.btPrevimp );
			texto = Gui.relatorio();
			// The product filter adds to the destination filter, leaving only product 14062.
			assertTrue( texto.contains( "Produto 14062" ) && !texto.contains( "Produto 14061" ), texto );
			Gui.executa( tela::dispose );
		}
		finally {
			DadosProdutos.tipoMovTransf( antes );
		}
	}
}
