package erp.funcoes;

import static org.junit.jupiter.api.Assertions.assertEquals;

import erp.Gui;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;

import org.junit.jupiter.api.Test;

/**
 * The costs the stock screens read of a product: the last purchase into a warehouse (the cost audit,
 * EAlteraCusto) and the average cost of a warehouse (the stock count, EProcessaBalanco).
 */
class FuncoesProdutosTest {

	@Test
	void ultimaCompraDoAlmoxarifadoECustoMedio() throws Exception {

		Gui.sql( "DELETE FROM CPITCOMPRA WHERE CODEMP=1 AND CODFILIAL=1 AND CODCOMPRA BETWEEN 17001 AND 17004" );
		Gui.sql( "DELETE FROM CPCOMPRA WHERE CODEMP=1 AND CODFILIAL=1 AND CODCOMPRA BETWEEN 17001 AND 17004" );
		Gui.sql( "DELETE FROM EQSALDOPROD WHERE CODEMP=1 AND CODPROD=17001" );
		Gui.sql( "DELETE FROM EQPRODUTO WHERE CODEMP=1 AND CODFILIAL=1 AND CODPROD BETWEEN 17001 AND 17002" );
		for ( int prod = 17001; prod <= 17002; prod++ ) {
			// The product's own average cost, 4.5, is what a warehouse with no balance row gets.
			Gui.sql( "INSERT INTO EQPRODUTO (CODEMP, CODFILIAL, CODPROD, DESCPROD, TIPOPROD, ATIVOPROD, CUSTOMPMPROD) VALUES (1, 1, ?, ?, 'P', 'S', 4.5)", prod,
					"PRODUTO SINC2 " + prod );
		}
		compra( 17001, "2026-03-01", "P1", 1, 2, 6, 12 );
		compra( 17002, "2026-03-05", "P1", 1, 4, 7, 30 );
		compra( 17003, "2026-03-09", "CV", 1, 1, 9, 9 );
		compra( 17004, "2026-03-10", "P1", 17001, 1, 8, 8 );
		Gui.sql( "INSERT INTO EQSALDOPROD (CODEMP, CODFILIAL, CODEMPPD, CODFILIALPD, CODPROD, CODEMPAX, CODFILIALAX, CODALMOX, SLDPROD, CUSTOMPMPROD) "
				+ "VALUES (1, 1, 1, 1, 17001, 1, 1, 1, 10, 5.25)" );
		Connection con = Gui.login();

		// The cancelled purchase of 09/03 and that of another warehouse on 10/03 don't count.
		assertEquals( "7.5", texto( FuncoesProdutos.getVlrUltimaCompra( con, 17001, 1, "S" ) ) );
		assertEquals( "7", texto( FuncoesProdutos.getVlrUltimaCompra( con, 17001, 1, "N" ) ) );
		// Warehouse 17001 has only purchase 17004, at 8.
		assertEquals( "8", texto( FuncoesProdutos.getVlrUltimaCompra( con, 17001, 17001, "S" ) ) );
		// A product with no purchase gives 0, not null.
		assertEquals( "0", texto( FuncoesProdutos.getVlrUltimaCompra( con, 17002, 1, "S" ) ) );

		// Warehouse 1 has a balance row with 5.25. Warehouse 17001 has none, so the product's 4.5
		// applies. Product 17003 doesn't exist, so 0.
		assertEquals( "5.25", texto( FuncoesProdutos.getCustoProdMPM( con, 17001, 1 ) ) );
		assertEquals( "4.5", texto( FuncoesProdutos.getCustoProdMPM( con, 17001, 17001 ) ) );
		assertEquals( "0", texto( FuncoesProdutos.getCustoProdMPM( con, 17003, 1 ) ) );
	}

	/** Purchase cod of product 17001 into the warehouse: quantity, unit price and net value of its one item. */
	private static void compra( int cod, String data, String status, int almox, double qtd, double preco, double vlrLiq ) throws Exception {

		Gui.sql( "INSERT INTO CPCOMPRA (CODEMP, CODFILIAL, CODCOMPRA, DTEMITCOMPRA, DTENTCOMPRA, STATUSCOMPRA, VLRLIQCOMPRA) VALUES (1, 1, ?, ?, ?, ?, ?)", cod,
				Date.valueOf( data ), Date.valueOf( data ), status, vlrLiq );
		Gui.sql( "INSERT INTO CPITCOMPRA (CODEMP, CODFILIAL, CODCOMPRA, CODITCOMPRA, CODEMPPD, CODFILIALPD, CODPROD, CODEMPAX, CODFILIALAX, CODALMOX, "
				+ "QTDITCOMPRA, PRECOITCOMPRA, VLRLIQITCOMPRA) VALUES (1, 1, ?, 1, 1, 1, 17001, 1, 1, ?, ?, ?, ?)", cod, almox, qtd, preco, vlrLiq );
	}

	private static String texto( BigDecimal valor ) {

		// This compares values regardless of scale: 7.50 and 7.5 both give "7.5", and
		// toPlainString keeps exponent forms such as 1E+1 out.
		return valor.stripTrailingZeros().toPlainString();
	}
}
