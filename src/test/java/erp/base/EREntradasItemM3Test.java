/*
 * Seeds a supplier, two products, a purchase movement type, a payment plan and two purchases with
 * three items. The per-item purchase report must reject an end date before the start, then list
 * per product the quantity and value with its share and running share of the total, largest value
 * first. Filtering by one product makes it the whole total. linhas previews the report and reduces
 * it to the total line and the product lines.
 */
package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;

import erp.Gui;
import erp.telas.EPrinterJob;

import java.sql.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Compras > Listagens > Compras por item: quantity and net value of the supplier's purchases summed by product, largest first. */
class EREntradasItemM3Test {

	@Test
	void somaAsComprasDoFornecedorPorProduto() throws Exception {

		DadosCompras.limpa();
		DadosCompras.fornecedor( 12061, "12061000000161" );
		DadosCompras.produto( 12061, 0, null );
		DadosCompras.produto( 12062, 0, null );
		Gui.sql( "INSERT INTO EQTIPOMOV (CODEMP, CODFILIAL, CODTIPOMOV, DESCTIPOMOV, TIPOMOV, ESTIPOMOV) VALUES (1, 1, 12061, 'COMPRA', 'CP', 'E')" );
		// The payment plan is linked to both purchases in the loop below.
		Gui.sql( "INSERT INTO FNPLANOPAG (CODEMP, CODFILIAL, CODPLANOPAG, DESCPLANOPAG, PARCPLANOPAG, ATIVOPLANOPAG, CVPLANOPAG) VALUES (1, 1, 12061, "
				+ "'C2 A VISTA', 1, 'S', 'C')" );
		for ( int c = 12061; c <= 12062; c++ ) {
			// Purchases 12061 and 12062 are dated 11 and 12 November 2012.
			DadosCompras.compra( c, 12061, c, null, "0", Date.valueOf( "2012-11-1" + ( c - 12060 ) ) );
			Gui.sql( "UPDATE CPCOMPRA SET CODEMPTM=1, CODFILIALTM=1, CODTIPOMOV=12061, CODEMPPG=1, CODFILIALPG=1, CODPLANOPAG=12061 "
					+ "WHERE CODEMP=1 AND CODFILIAL=1 AND CODCOMPRA=?", c );
		}
		// Arguments run purchase, item, product, quantity, price and CFOP: product 12061 gets 2 +
		// 3 units and 12062 gets 4, all at 10.
		DadosCompras.item( 12061, 1, 12061, "2", "10", "1102" );
		DadosCompras.item( 12061, 2, 12062, "4", "10", "1102" );
		DadosCompras.item( 12062, 1, 12061, "3", "10", "1102" );
		EREntradasItemM3 tela = Gui.abre( EREntradasItemM3.class, "Compras", "Listagens", "Compras por item" );

		Gui.digita( tela, "txtDataini", "01/11/2012" );
		Gui.digita( tela, "txtDatafim", "31/10/2012" );
		Gui.clica( tela.btPrevimp );
		// An end date of 31/10 before the start of 01/11 triggers this message.
		assertEquals( "Data final maior que a data inicial!", Gui.responde( "OK" ) );

		Gui.digita( tela, "txtDataini", "01/11/2012" );
		Gui.digita( tela, "txtCodFor", "12061" );
		// Product 12061 sums 5 units, 50.00, 55.56% of 90.00; product 12062 has 4 units, 40.00,
		// 44.44%; the running share reaches 100.00 on the second line.
		assertEquals( List.of( "Valor total das compras: 90.00", "12061 R12061 PRODUTO 12061 UN 5 50.00 55.56 55.56",
				"12062 R12062 PRODUTO 12062 UN 4 40.00 44.44 100.00" ),
				linhas( tela ) );
		Gui.digita( tela, "txtCodProd", "12062" );
		// With product 12062 alone, 40.00 is the whole total and both shares read 100.00.
		assertEquals( List.of( "Valor total das compras: 40.00", "12062 R12062 PRODUTO 12062 UN 4 40.00 100.00 100.00" ), linhas( tela ) );
		Gui.executa( tela::dispose );
	}

	/** Previews the report and gives its total and product lines (share and running share of the total last). */
	private static List<String> linhas( EREntradasItemM3 tela ) throws Exception {

		Gui.clica( tela.btPrevimp );
		// The preview opens an EPrinterJob window; its report is split into lines before the
		// window is closed.
		EPrinterJob dl = Gui.janela( EPrinterJob.class );
		List<String> linhas = DadosCompras.linhas( dl.getRelatorio() );
		Gui.executa( dl::dispose );
		// Keeps the product lines, whose codes start with 1206, and the total line.
		linhas.removeIf( l -> !l.startsWith( "1206" ) && !l.startsWith( "Valor total" ) );
		// Comma decimals become dots and whitespace runs a single space; every column is kept.
		linhas.replaceAll( l -> l.replace( ',', '.' ).replaceAll( "\\s+", " " ) );
		return linhas;
	}
}
