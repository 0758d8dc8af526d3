/*
 * Seeds two products, each with two price-table rows whose prices and costs are all 1 and an entry
 * movement of its own. Only product 14001 is processed, after an unknown code has been rejected.
 * Its table rows must take its base price, wholesale price and costs, and its movement must take
 * its cost. Product 14002's rows and movement must keep the seeded 1, showing the update is
 * limited to the chosen product.
 */
package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;

import erp.Gui;

import java.math.BigDecimal;

import javax.swing.JButton;

import org.junit.jupiter.api.Test;

/**
 * Manutenção › Tabelas › Produtos › Alteração de preços: copies the product's prices and costs to
 * its price-table rows (VDPRECOPROD) and its costs to its stock movements.
 */
class EFAlteraPrecosTabelaTest {

	@Test
	void levaPrecosECustosDoProdutoATabelaEAosMovimentos() throws Exception {

		DadosProdutos.base();
		DadosProdutos.produto( 14001, "P", 20, 12.5 );
		DadosProdutos.produto( 14002, "P", 8, 3 );
		for ( int p = 14001; p <= 14002; p++ ) {
			for ( int t = 1; t <= 2; t++ ) {
				// Seeding every value at 1 makes any copied value visible and any unwanted change
				// to 14002 detectable.
				Gui.sql( "INSERT INTO VDPRECOPROD (CODEMP, CODFILIAL, CODPROD, CODPRECOPROD, PRECOPROD, PRECOBASEPROD, CUSTOMPMPROD) VALUES (1, 1, ?, ?, 1, 1, 1)", p,
						t );
			}
			DadosProdutos.movimento( p, p, 14001, "2026-03-02", "E", 5, 1 );
		}
		EFAlteraPrecosTabela tela = Gui.abre( EFAlteraPrecosTabela.class, "Manutenção", "Tabelas", "Produtos", "Alteração de preços" );

		// Code 15999 was never seeded, so typing it brings up the not-found message, answered with
		// "OK".
		assertEquals( "Código não encontrado em EQPRODUTO!", Gui.digita( tela, "txtCodProd", "15999", "OK" ) );
		Gui.digita( tela, "txtCodProd", "14001" );
		Gui.clica( Gui.campo( tela, "btAltPrecos" ) );
		assertEquals( "Preços do Produto alterados com Sucesso!", Gui.responde( "OK" ) );

		// Both table rows (1 and 2) of product 14001 must carry the same values, so the update
		// covers every row of the product.
		for ( int t = 1; t <= 2; t++ ) {
			assertEquals( "20.00000 18.00000 12.50000 12.50000", Gui.valor( "SELECT PRECOBASEPROD||' '||PRECOATACADO||' '||CUSTOMPMPROD||' '||CUSTOPEPSPROD "
					+ "FROM VDPRECOPROD WHERE CODPROD=14001 AND CODPRECOPROD=?", t ) );
		}
		assertEquals( "12.50000 12.50000 12.50000", Gui.valor( "SELECT CUSTOMPMMOVPROD||' '||CUSTOMPMMOVPRODAX||' '||CUSTOPEPSMOVPROD FROM EQMOVPROD WHERE CODMOVPROD=14001" ) );
		// BigDecimal.compareTo ignores scale, so 1 matches a stored 1.00000, which equals() would
		// not.
		assertEquals( 0, BigDecimal.ONE.compareTo( (BigDecimal) Gui.valor( "SELECT PRECOBASEPROD FROM VDPRECOPROD WHERE CODPROD=14002 AND CODPRECOPROD=1" ) ) );
		assertEquals( 0, BigDecimal.ONE.compareTo( (BigDecimal) Gui.valor( "SELECT CUSTOMPMMOVPROD FROM EQMOVPROD WHERE CODMOVPROD=14002" ) ) );
		Gui.executa( tela::dispose );
	}
}
