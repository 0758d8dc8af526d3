/*
 * Tests deleting a stock transfer through the GUI helpers. The search needs a period and the
 * transfer movement type preference. With both, two transfers out of warehouse 14001 are listed,
 * and deleting the highlighted one removes its pair of movements and puts its quantity back into
 * both balances. The preference is restored in finally, even when an assertion fails.
 */
package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;

import erp.Gui;

import javax.swing.JButton;

import org.freedom.componentes.Tabela;
import org.junit.jupiter.api.Test;

/** Estoque › Excluir transferência: finds the transfers of a period and deletes one as the pair of movements, whose balances go back. */
class EExcTransfEstoqueTest {

	@Test
	void excluiAsDuasPernasDaTransferenciaEscolhida() throws Exception {

		// Kept so that finally can hand it back to tipoMovTransf.
		Object antes = DadosProdutos.transferencias();
		// The warehouses' balances after the two transfers (10 of each product were in 14001).
		DadosEstoque.saldo( 14061, 14001, 7 );
		DadosEstoque.saldo( 14061, 14002, 3 );
		DadosEstoque.saldo( 14062, 14001, 8 );
		DadosEstoque.saldo( 14062, 14002, 2 );
		try {
			EExcTransfEstoque tela = Gui.abre( EExcTransfEstoque.class, "Estoque", "Excluir transferência" );
			Tabela tab = Gui.campo( tela, "tabResultado" );
			// Clearing the start date triggers the period message.
			Gui.digita( tela, "txtDataIni", "" );
			Gui.clica( Gui.campo( tela, "btBuscar" ) );
			assertEquals( "Informe o período (Data Inicial e Data Final)!", Gui.responde( "OK" ) );
			Gui.digita( tela, "txtDataIni", "01/03/2026" );
			Gui.digita( tela, "txtDataFim", "31/03/2026" );
			Gui.digita( tela, "txtCodAlmoxOrig", "14001" );
			// Without the movement type, the search stops with the preference message.
			DadosProdutos.tipoMovTransf( null );
			Gui.clica( Gui.campo( tela, "btBuscar" ) );
			assertEquals( "Código do Tipo de movimento para transferência entre Almoxarifados é requerido!\n Informe em Preferências Gerais=>Estoque!",
					Gui.responde( "OK" ) );

			DadosProdutos.tipoMovTransf( 14001 );
			Gui.executa( ( (JButton) Gui.campo( tela, "btBuscar" ) )::doClick );
			assertEquals( 2, tab.getNumLinhas() );
			assertEquals( "14062 - Produto 14062", tab.getValor( 0, 1 ) );
			assertEquals( "14002 - Almoxarifado 14002", tab.getValor( 1, 3 ) );
			Gui.clica( Gui.campo( tela, "btExcluir" ) );
			assertEquals( "Selecione uma transferência na lista para excluir!", Gui.responde( "OK" ) );

			// Row 1 is the transfer of 3 units of product 14061 from 14001 to 14002, made of
			// movements 14061 and 14062.
			Gui.executa( () -> tab.setLinhaSel( 1 ) );
			Gui.clica( Gui.campo( tela, "btExcluir" ) );
			Gui.responde( "Sim" );
			assertEquals( "Transferência excluída e saldos revertidos com sucesso!", Gui.responde( "OK" ) );
			assertEquals( "14063 14064", Gui.valor( "SELECT LIST(CODMOVPROD, ' ') FROM (SELECT CODMOVPROD FROM EQMOVPROD WHERE CODMOVPROD BETWEEN 14061 AND 14064 ORDER BY 1)" ) );
			assertEquals( 1, tab.getNumLinhas() );
			// Product 14061 returns to 7 + 3 = 10 and 3 − 3 = 0, while product 14062 keeps 8 and
			// 2.
			assertEquals( "14061 14001 10.00000|14061 14002 0.00000|14062 14001 8.00000|14062 14002 2.00000", Gui.valor( "SELECT LIST(CODPROD||' '||CODALMOX||' '||SLDPROD, '|') "
					+ "FROM (SELECT * FROM EQSALDOPROD WHERE CODPROD BETWEEN 14061 AND 14062 ORDER BY CODPROD, CODALMOX)" ) );
			Gui.executa( tela::dispose );
		}
		finally {
			DadosProdutos.tipoMovTransf( antes );
		}
	}
}
