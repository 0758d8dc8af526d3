/*
 * Seeds a client, a product, two orders, a service order and a sale of that product, then drives
 * the per-item sales listing through its date check, the combined report and an orders-only
 * preview. Every seeded row uses codes 10121–10122, and the deletes clear child tables before
 * their heads, so each run starts from the same rows. The screen is opened through its menu path,
 * and each check reads the text of the report or the preview that Gui returns.
 */
package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import erp.Gui;

import javax.swing.JButton;

import org.freedom.componentes.JCheckBoxPad;
import org.freedom.componentes.JRadioGroup;
import org.junit.jupiter.api.Test;

/** Vendas › Listagens › Pedidos/OSs/Vendas por item: a client's product in orders, service orders and sales of the period, together or one kind. */
class ERPedidosOSsVendasItemTest {

	@Test
	void somaOProdutoNosPedidosOSsEVendas() throws Exception {

		// Items are deleted before their orders, and likewise for service orders and sales, so no
		// item row is left pointing at a missing head.
		Gui.sql( "DELETE FROM VDITPEDIDO WHERE CODPED BETWEEN 10121 AND 10122" );
		Gui.sql( "DELETE FROM VDPEDIDO WHERE CODPED BETWEEN 10121 AND 10122" );
		Gui.sql( "DELETE FROM VDITORDSERVICO WHERE CODOS=10121" );
		Gui.sql( "DELETE FROM VDORDSERVICO WHERE CODOS=10121" );
		Gui.sql( "DELETE FROM VDITVENDA WHERE CODVENDA=10121" );
		Gui.sql( "DELETE FROM VDVENDA WHERE CODVENDA=10121" );
		Gui.sql( "DELETE FROM EQPRODUTO WHERE CODPROD=10121" );
		Gui.sql( "DELETE FROM VDCLIENTE WHERE CODCLI=10121" );
		Gui.sql( "INSERT INTO VDCLIENTE (CODEMP, CODFILIAL, CODCLI, RAZCLI, ATIVOCLI) VALUES (1, 1, 10121, 'Cliente 10121', 'S')" );
		Gui.sql( "INSERT INTO EQPRODUTO (CODEMP, CODFILIAL, CODPROD, DESCPROD, CODUNID, ATIVOPROD) VALUES (1, 1, 10121, 'Cimento 10121', 'SC', 'S')" );
		// Order 10121 has status F with 2 units worth 20, and order 10122 has status C with 9
		// units worth 90, so its large quantity shows whether it was counted.
		for ( int p = 10121; p <= 10122; p++ ) {
			Gui.sql( "INSERT INTO VDPEDIDO (CODEMP, CODFILIAL, CODPED, CODCLI, DTEMITPED, STATUSPED) VALUES (1, 1, ?, 10121, '2026-02-11', ?)", p, p == 10121 ? "F" : "C" );
			Gui.sql( "INSERT INTO VDITPEDIDO (CODEMP, CODFILIAL, CODPED, CODITPED, CODEMPPD, CODFILIALPD, CODPROD, QTDITPED, VLRLIQITPED) "
					+ "VALUES (1, 1, ?, 1, 1, 1, 10121, ?, ?)", p, p == 10121 ? 2 : 9, p == 10121 ? 20 : 90 );
		}
		Gui.sql( "INSERT INTO VDORDSERVICO (CODEMP, CODFILIAL, CODOS, CODCLI, DTOS, STATUSOS) VALUES (1, 1, 10121, 10121, '2026-02-12', 'FN')" );
		Gui.sql( "INSERT INTO VDITORDSERVICO (CODEMP, CODFILIAL, CODOS, CODITOS, CODEMPPD, CODFILIALPD, CODPROD, QTDITOS, VLRLIQITOS) "
				+ "VALUES (1, 1, 10121, 1, 1, 1, 10121, 1, 15)" );
		Gui.sql( "INSERT INTO VDVENDA (CODEMP, CODFILIAL, TIPOVENDA, CODVENDA, CODCLI, DTEMITVENDA, STATUSVENDA) VALUES (1, 1, 'V', 10121, 10121, '2026-02-13', 'V2')" );
		Gui.sql( "INSERT INTO VDITVENDA (CODEMP, CODFILIAL, TIPOVENDA, CODVENDA, CODITVENDA, CODEMPPD, CODFILIALPD, CODPROD, QTDITVENDA, VLRLIQITVENDA) "
				+ "VALUES (1, 1, 'V', 10121, 1, 1, 1, 10121, 3, 30)" );
		ERPedidosOSsVendasItem tela = Gui.abre( ERPedidosOSsVendasItem.class, "Vendas", "Listagens", "Pedidos/OSs/Vendas por item" );
		JButton btPrevimp = Gui.campo( tela, "btPrevimp" );
		Gui.digita( tela, "txtDataini", "01/02/2026" );
		Gui.digita( tela, "txtDatafim", "31/01/2026" );
		Gui.clica( btPrevimp );
		assertEquals( "Data final maior que a data inicial!", Gui.responde( "OK" ) );

		Gui.digita( tela, "txtDataini", "01/02/2026" );
		Gui.digita( tela, "txtCodCli", "10121" );
		Gui.clica( btPrevimp );
		String texto = Gui.relatorio();
		// Splitting on the product name yields one piece more than its occurrences, so 4 means
		// three rows: order 10121, the service order and the sale. The total 2 + 1 + 3 = 6
		// confirms that order 10122, with its 9 units, is left out.
		assertEquals( 4, texto.split( "Cimento 10121" ).length, texto );
		assertTrue( texto.contains( "|Total geral|6|" ), texto );

		JRadioGroup< ?, ? > rgTipo = Gui.campo( tela, "rgTipo" );
		JRadioGroup< ?, ? > rgTipoRel = Gui.campo( tela, "rgTipoRel" );
		JCheckBoxPad cbEmitirPrc = Gui.campo( tela, "cbEmitirPrc" );
		// All three choices are set in one Gui.executa call before the next click, so the preview
		// is built with them together.
		Gui.executa( () -> {
			rgTipo.setVlrString( "T" );
			rgTipoRel.setVlrString( "P" );
			cbEmitirPrc.setVlrString( "S" );
		} );
		Gui.clica( btPrevimp );
		texto = Gui.previa();
		// With only orders, the name appears once (split length 2). That row must carry order
		// 10121's 2,000 units and 20,00 value, so order 10122 stays out here too.
		assertTrue( texto.contains( "SOMENTE PEDIDO" ) && texto.split( "Cimento 10121" ).length == 2, texto );
		assertTrue( texto.matches( "(?s).*\\|10121 +\\|Cimento 10121 +\\|SC +\\| +2,000\\| +20,00 +\\|.*" ), texto );
		Gui.executa( tela::dispose );
	}
}
