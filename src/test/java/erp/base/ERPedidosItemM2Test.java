/*
 * Seeds a client, a seller, two products and two orders with a 10% order discount, one order per
 * status F and C, and their items. The per-item order report must reject an end date before the
 * start, then for the client show each item of the status F order with its own discount, its share
 * of the order discount and the net value. In text mode with seller totals it checks the seller
 * header, one product line and the sold quantity and value.
 */
package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import erp.Gui;

import javax.swing.JButton;

import org.freedom.componentes.JCheckBoxPad;
import org.freedom.componentes.JRadioGroup;
import org.junit.jupiter.api.Test;

/** Vendas › Listagens › Pedidos por item M2: a client's order items with the order's discount shared among the items without their own. */
class ERPedidosItemM2Test {

	@Test
	void listaOsItensComODescontoDoPedidoRateado() throws Exception {

		// Items are deleted before orders, orders before products, client and seller, so a rerun
		// starts from empty rows.
		Gui.sql( "DELETE FROM VDITPEDIDO WHERE CODPED BETWEEN 10111 AND 10112" );
		Gui.sql( "DELETE FROM VDPEDIDO WHERE CODPED BETWEEN 10111 AND 10112" );
		Gui.sql( "DELETE FROM EQPRODUTO WHERE CODPROD BETWEEN 10111 AND 10112" );
		Gui.sql( "DELETE FROM VDCLIENTE WHERE CODCLI=10111" );
		Gui.sql( "DELETE FROM VDVENDEDOR WHERE CODVEND=10111" );
		Gui.sql( "INSERT INTO VDCLIENTE (CODEMP, CODFILIAL, CODCLI, RAZCLI, ATIVOCLI) VALUES (1, 1, 10111, 'Cliente por item 10111', 'S')" );
		Gui.sql( "INSERT INTO VDVENDEDOR (CODEMP, CODFILIAL, CODVEND, NOMEVEND, ATIVOCOMIS) VALUES (1, 1, 10111, 'Vendedor 10111', 'S')" );
		Gui.sql( "INSERT INTO EQPRODUTO (CODEMP, CODFILIAL, CODPROD, DESCPROD, CODUNID, ATIVOPROD) VALUES (1, 1, 10111, 'Tinta 10111', 'LT', 'S')" );
		Gui.sql( "INSERT INTO EQPRODUTO (CODEMP, CODFILIAL, CODPROD, DESCPROD, CODUNID, ATIVOPROD) VALUES (1, 1, 10112, 'Pincel 10112', 'UN', 'S')" );
		for ( int p = 10111; p <= 10112; p++ ) {
			// Order 10111 gets status F and order 10112 status C, both with PERCDESCPED 10.
			Gui.sql( "INSERT INTO VDPEDIDO (CODEMP, CODFILIAL, CODPED, CODEMPCL, CODFILIALCL, CODCLI, CODEMPVD, CODFILIALVD, CODVEND, DTEMITPED, STATUSPED, "
					+ "PERCDESCPED) VALUES (1, 1, ?, 1, 1, 10111, 1, 1, 10111, '2026-01-10', ?, 10)", p, p == 10111 ? "F" : "C" );
		}
		// Items of 100 and 300 share the order's 10% (60 on 600); the one of 200 has its own discount of 20.
		Object[][] itens = { { 10111, 1, 10111, 2, 50, 100, 0 }, { 10111, 2, 10112, 1, 300, 300, 0 }, { 10111, 3, 10112, 1, 200, 200, 20 },
				{ 10112, 1, 10111, 5, 50, 250, 0 } };
		for ( Object[] it : itens ) {
			// Each row binds order, item, product, quantity, price, gross value and own discount;
			// the net value is stored as 0.
			Gui.sql( "INSERT INTO VDITPEDIDO (CODEMP, CODFILIAL, CODPED, CODITPED, CODEMPPD, CODFILIALPD, CODPROD, QTDITPED, PRECOITPED, VLRPRODITPED, "
					+ "VLRDESCITPED, VLRLIQITPED) VALUES (1, 1, ?, ?, 1, 1, ?, ?, ?, ?, ?, 0)", it );
		}
		ERPedidosItemM2 tela = Gui.abre( ERPedidosItemM2.class, "Vendas", "Listagens", "Pedidos por item M2" );
		JButton btPrevimp = Gui.campo( tela, "btPrevimp" );
		Gui.digita( tela, "txtDataini", "01/01/2026" );
		Gui.digita( tela, "txtDatafim", "31/12/2025" );
		Gui.clica( btPrevimp );
		// An end date of 31/12/2025 before the start triggers this message.
		assertEquals( "Data final maior que a data inicial!", Gui.responde( "OK" ) );

		Gui.digita( tela, "txtDataini", "01/01/2026" );
		Gui.digita( tela, "txtCodCli", "10111" );
		JCheckBoxPad cbEmitirPrc = Gui.campo( tela, "cbEmitirPrc" );
		Gui.executa( () -> cbEmitirPrc.setVlrString( "S" ) );
		Gui.clica( btPrevimp );
		String texto = Gui.relatorio();
		// The order's 60 is split over the items without own discount in proportion to 100 and
		// 300: 60 × 100 / 400 = 15, so 100 − 15 = 85; 15,00 is also 15% of 100.
		assertTrue( texto.matches( "(?s).*\\|1\\| 10111\\|Tinta 10111\\|LT\\|2\\|50[.,]00\\|100[.,]00\\|0[.,]00\\|15[.,]00\\|15[.,]00\\|15[.,]00\\|85[.,]00\\|.*" ), texto );
		// The 300 item gets 60 × 300 / 400 = 45, 15% of its value, leaving 255.
		assertTrue( texto.matches( "(?s).*\\|2\\| 10112\\|Pincel 10112\\|UN\\|1\\|300[.,]00\\|300[.,]00\\|0[.,]00\\|45[.,]00\\|15[.,]00\\|45[.,]00\\|255[.,]00\\|.*" ), texto );
		// The 200 item keeps its own 20, 10% of its value, gets nothing of the order's discount
		// and nets 180.
		assertTrue( texto.matches( "(?s).*\\|3\\| 10112\\|Pincel 10112\\|UN\\|1\\|200[.,]00\\|200[.,]00\\|20[.,]00\\|0[.,]00\\|10[.,]00\\|20[.,]00\\|180[.,]00\\|.*" ), texto );
		// Tinta 10111 appears once, so the 250 item of order 10112 is left out.
		assertTrue( !texto.contains( "10112|" + "01/" ) && texto.split( "Tinta 10111" ).length == 2, texto );

		JRadioGroup< ?, ? > rgTipo = Gui.campo( tela, "rgTipo" );
		JCheckBoxPad cbTotVendedor = Gui.campo( tela, "cbTotVendedor" );
		Gui.executa( () -> {
			// T switches to the text preview and cbTotVendedor adds the seller block named in the
			// next check.
			rgTipo.setVlrString( "T" );
			cbTotVendedor.setVlrString( "S" );
		} );
		Gui.clica( btPrevimp );
		texto = Gui.previa();
		assertTrue( texto.contains( "| Comissionado: 10111-Vendedor 10111" ), texto );
		// The Tinta line shows quantity 2,000 and net 85,00 after the shared discount.
		assertTrue( texto.matches( "(?s).*\\|10111 +\\|Tinta 10111 +\\|LT +\\| +2,000\\| +85,00 +\\|.*" ), texto );
		// Totals are 2 + 1 + 1 = 4 units and 85 + 255 + 180 = 520,00.
		assertTrue( texto.matches( "(?s).*Quant\\. vendida -> +4\\.0+ +Valor vendido -> +520,00.*" ), texto );
		Gui.executa( tela::dispose );
	}
}
