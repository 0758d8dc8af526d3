/*
 * Seeds three requisitions, each with one item of product 5811, then checks the two search
 * screens. Two of the requisitions fall in the searched month and one in the following month, so
 * the period filter drops the third in every search. The first test also filters by the situation
 * chosen in rgSit. The second filters by product and expects each row's item quantities and
 * situation.
 */
package br.com.torsalio.modulos.gms;

import static org.junit.jupiter.api.Assertions.assertEquals;

import erp.Gui;

import javax.swing.JButton;

import org.freedom.componentes.JRadioGroup;
import org.freedom.componentes.Tabela;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Produção > Pesquisa requisição de material and Pesquisa RMA por item: the requisitions of March 5002. */
class FConsRMATest {

	/**
	 * Runs before each test, so both searches see the same three requisitions; items are deleted
	 * before their headers.
	 */
	@BeforeEach
	void dados() throws Exception {

		Gui.sql( "DELETE FROM EQITRMA WHERE CODEMP=1 AND CODFILIAL=1 AND CODRMA BETWEEN 5811 AND 5813" );
		Gui.sql( "DELETE FROM EQRMA WHERE CODEMP=1 AND CODFILIAL=1 AND CODRMA BETWEEN 5811 AND 5813" );
		Gui.sql( "DELETE FROM EQPRODUTO WHERE CODEMP=1 AND CODFILIAL=1 AND CODPROD=5811" );
		Gui.sql( "INSERT INTO EQPRODUTO (CODEMP, CODFILIAL, CODPROD, DESCPROD) VALUES (1, 1, 5811, 'Material 5811')" );
		// Each row: RMA code, request date, situation, item quantity and expedited quantity; the
		// item's SITITRMA repeats the header's situation.
		Object[][] rmas = { { 5811, "5002-03-10", "PE", 4, 0 }, { 5812, "5002-03-11", "EF", 6, 6 }, { 5813, "5002-04-01", "PE", 1, 0 } };
		for ( Object[] r : rmas ) {
			Gui.sql( "INSERT INTO EQRMA (CODEMP, CODFILIAL, CODRMA, DTAREQRMA, IDUSUREQ, MOTIVORMA, SITRMA) VALUES (1, 1, ?, ?, 'SYSDBA', 'Motivo " + r[ 0 ] + "', ?)", r[ 0 ], r[ 1 ], r[ 2 ] );
			Gui.sql( "INSERT INTO EQITRMA (CODEMP, CODFILIAL, CODRMA, CODITRMA, CODEMPPD, CODFILIALPD, CODPROD, CODEMPAX, CODFILIALAX, CODALMOX, QTDITRMA, QTDEXPITRMA, SITITRMA) "
					+ "VALUES (1, 1, ?, 1, 1, 1, 5811, 1, 1, 5811, ?, ?, ?)",
					r[ 0 ], r[ 3 ], r[ 4 ], r[ 2 ] );
		}
	}

	@Test
	void listaAsRMAsDoPeriodoNaSituacaoEscolhida() throws Exception {

		FConsRMA tela = Gui.abre( FConsRMA.class, "Produção", "Pesquisa requisição de material" );
		JButton btBuscar = Gui.campo( tela, "btBuscar" );
		JRadioGroup< ?, ? > rgSit = Gui.campo( tela, "rgSit" );
		Tabela tab = Gui.campo( tela, "tab" );
		// With no start date the search must stop at a message before it reads anything.
		Gui.digita( tela, "txtDataini", "" );
		Gui.clica( btBuscar );
		assertEquals( "Informe o período!", Gui.responde( "OK" ) );
		Gui.digita( tela, "txtDataini", "01/03/5002" );
		Gui.digita( tela, "txtDatafim", "31/03/5002" );

		// Each row gives the situation to pick and then the codes expected in the table, in order;
		// TD lists both requisitions of the period, and 5813 is never listed because it lies
		// outside it.
		String[][] esperado = { { "PE", "5811" }, { "EF", "5812" }, { "TD", "5811", "5812" } };
		for ( String[] e : esperado ) {
			Gui.executa( () -> rgSit.setVlrString( e[ 0 ] ) );
			Gui.executa( btBuscar::doClick );
			// The expected row count is the number of codes, that is, the row length minus the
			// situation.
			assertEquals( e.length - 1, tab.getNumLinhas() );
			for ( int l = 1; l < e.length; l++ ) {
				// Column 0 holds the code; it is trimmed because the cell may be padded.
				assertEquals( e[ l ], tab.getValor( l - 1, 0 ).toString().trim() );
			}
		}
		// After the TD search the table holds both requisitions, so row 1 is 5812: column 1 is its
		// date and column 4 its motive.
		assertEquals( "11/03/5002", tab.getValor( 1, 1 ) );
		assertEquals( "Motivo 5812", tab.getValor( 1, 4 ) );
		Gui.executa( tela::dispose );
	}

	@Test
	void listaAsRMAsDoProdutoNoPeriodoEPedeOProduto() throws Exception {

		FConsRmaItem tela = Gui.abre( FConsRmaItem.class, "Produção", "Pesquisa RMA por item" );
		JButton btBuscar = Gui.campo( tela, "btBuscar" );
		Tabela tab = Gui.campo( tela, "tab" );
		// Without a product the search is refused before the dates are used.
		Gui.clica( btBuscar );
		assertEquals( "Informe o produto!", Gui.responde( "OK" ) );
		Gui.digita( tela, "txtCodProd", "5811" );
		Gui.digita( tela, "txtDataini", "01/03/5002" );
		Gui.digita( tela, "txtDatafim", "31/03/5002" );
		Gui.executa( btBuscar::doClick );

		assertEquals( 2, tab.getNumLinhas() );
		// Columns: RMA, date, item, product, quantity, expedited quantity and situation, with
		// quantities shown with a decimal comma and two places.
		String[][] esperado = { { "5811", "10/03/5002", "1", "5811", "4,00", "0,00", "PE" }, { "5812", "11/03/5002", "1", "5811", "6,00", "6,00", "EF" } };
		for ( int l = 0; l < 2; l++ ) {
			for ( int c = 0; c < 7; c++ ) {
				assertEquals( esperado[ l ][ c ], tab.getValor( l, c ).toString().trim() );
			}
		}
		Gui.executa( tela::dispose );
	}
}
