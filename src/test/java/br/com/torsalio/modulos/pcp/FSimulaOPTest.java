/*
 * Seeds a finished product whose structure takes two materials, and counts the rows of PPOP and
 * EQMOVPROD. It then simulates an order for 10 of the product and checks the need and the balances
 * listed for each material. It also checks the messages for a missing quantity and for a product
 * without a structure. The row counts and a material's balance must be unchanged at the end.
 */
package br.com.torsalio.modulos.pcp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import erp.Gui;

import javax.swing.JButton;

import org.freedom.componentes.Tabela;
import org.junit.jupiter.api.Test;

/** Produção > Simulação de OP: the materials and balances an order would need, with nothing written. */
class FSimulaOPTest {

	@Test
	void simulaOsMateriaisEOsSaldosSemGravarNada() throws Exception {

		Gui.sql( "DELETE FROM PPITESTRUTURA WHERE CODEMP=1 AND CODFILIAL=1 AND CODEST=5301" );
		Gui.sql( "DELETE FROM PPESTRUTURA WHERE CODEMP=1 AND CODFILIAL=1 AND CODEST=5301" );
		Gui.sql( "DELETE FROM EQPRODUTO WHERE CODEMP=1 AND CODFILIAL=1 AND CODPROD BETWEEN 5301 AND 5303" );
		// Each row is code, description and SLDPROD, the balance the simulation lists.
		Object[][] prods = { { 5301, "Acabado 5301", 0 }, { 5302, "Material 5302", 10 }, { 5303, "Material 5303", 1 } };
		for ( Object[] p : prods ) {
			Gui.sql( "INSERT INTO EQPRODUTO (CODEMP, CODFILIAL, CODPROD, DESCPROD, SLDPROD) VALUES (1, 1, ?, ?, ?)", p );
		}
		// 4 of the product take 1 of 5302 and 0,5 of 5303.
		Gui.sql( "INSERT INTO PPESTRUTURA (CODEMP, CODFILIAL, CODEST, DESCEST, CODEMPPD, CODFILIALPD, CODPROD, QTDEST) VALUES (1, 1, 5301, 'Estrutura 5301', 1, 1, 5301, 4)" );
		Gui.sql( "INSERT INTO PPITESTRUTURA (CODEMP, CODFILIAL, CODEST, SEQITEST, CODEMPPD, CODFILIALPD, CODPROD, QTDITEST) VALUES (1, 1, 5301, 1, 1, 1, 5302, 1)" );
		Gui.sql( "INSERT INTO PPITESTRUTURA (CODEMP, CODFILIAL, CODEST, SEQITEST, CODEMPPD, CODFILIALPD, CODPROD, QTDITEST) VALUES (1, 1, 5301, 2, 1, 1, 5303, 0.5)" );
		// The counts cover the whole tables, so any row the simulation wrote would show as a
		// difference.
		Object ops = Gui.valor( "SELECT COUNT(*) FROM PPOP" );
		Object movs = Gui.valor( "SELECT COUNT(*) FROM EQMOVPROD" );

		FSimulaOP tela = Gui.abre( FSimulaOP.class, "Produção", "Simulação de OP" );
		JButton btSimula = Gui.campo( tela, "btSimula" );
		Tabela tab = Gui.campo( tela, "tab" );
		Gui.digita( tela, "txtCodProd", "5301" );
		// Only the product has been typed, so the simulation refuses to run.
		Gui.clica( btSimula );
		assertEquals( "Informe o produto e a quantidade!", Gui.responde( "OK" ) );
		Gui.digita( tela, "txtQtd", "10" );
		Gui.executa( btSimula::doClick );

		assertEquals( 2, tab.getNumLinhas() );
		// Columns are sequence, product, description, need, balance and balance after. The need is
		// QTDITEST × 10 / QTDEST: 1 × 10 / 4 = 2,50 and 0,5 × 10 / 4 = 1,25. Balance after is
		// balance minus need: 10 − 2,50 = 7,50 and 1 − 1,25 = −0,25.
		String[][] esperado = { { "1", "5302", "Material 5302", "2,50", "10,00", "7,50" }, { "2", "5303", "Material 5303", "1,25", "1,00", "-0,25" } };
		for ( int l = 0; l < 2; l++ ) {
			for ( int c = 0; c < 6; c++ ) {
				// String.valueOf turns a null cell into "null" instead of throwing, and trim drops
				// padding.
				assertEquals( esperado[ l ][ c ], String.valueOf( tab.getValor( l, c ) ).trim() );
			}
		}
		// 5302 is a material and has no structure of its own.
		Gui.digita( tela, "txtCodProd", "5302" );
		Gui.clica( btSimula );
		assertEquals( "O produto não tem estrutura cadastrada!", Gui.responde( "OK" ) );

		assertEquals( ops, Gui.valor( "SELECT COUNT(*) FROM PPOP" ) );
		assertEquals( movs, Gui.valor( "SELECT COUNT(*) FROM EQMOVPROD" ) );
		// The material's balance is still 10, so the simulation moved no stock.
		assertEquals( "10.00000", Gui.valor( "SELECT SLDPROD FROM EQPRODUTO WHERE CODEMP=1 AND CODFILIAL=1 AND CODPROD=5302" ).toString() );
		Gui.executa( tela::dispose );
	}
}
