/*
 * Seeds three OPs of one product, two pending and one in another situation, and opens the
 * scheduling screen. It searches a period and checks that only the pending OPs are listed. It then
 * gives each pending OP a new manufacturing date and reads the dates back from PPOP. The OP moved
 * out of the searched period leaves the grid, and the non-pending OP keeps its date.
 */
package br.com.torsalio.modulos.pcp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import erp.Gui;

import javax.swing.JButton;

import org.freedom.componentes.Tabela;
import org.junit.jupiter.api.Test;

/** Produção > Agendamento de produção: the pending OPs of the period and a new manufacturing date for the one chosen. */
class FAgendProdTest {

	@Test
	void listaAsOPsPendentesDoPeriodoEReagendaAEscolhida() throws Exception {

		// OPs are deleted before the product they refer to, so every run starts from the same
		// rows.
		Gui.sql( "DELETE FROM PPOP WHERE CODEMP=1 AND CODFILIAL=1 AND CODOP BETWEEN 5401 AND 5403" );
		Gui.sql( "DELETE FROM EQPRODUTO WHERE CODEMP=1 AND CODFILIAL=1 AND CODPROD=5401" );
		Gui.sql( "INSERT INTO EQPRODUTO (CODEMP, CODFILIAL, CODPROD, DESCPROD) VALUES (1, 1, 5401, 'Acabado 5401')" );
		// Each row holds the OP code, its manufacturing date and its situation; 5403 is "FN", so
		// the search must leave it out.
		Object[][] ops = { { 5401, "5005-01-10", "PE" }, { 5402, "5005-01-20", "PE" }, { 5403, "5005-01-15", "FN" } };
		for ( Object[] op : ops ) {
			Gui.sql( "INSERT INTO PPOP (CODEMP, CODFILIAL, CODOP, CODEMPPD, CODFILIALPD, CODPROD, DTFABROP, QTDPREVOP, SITOP) VALUES (1, 1, ?, 1, 1, 5401, ?, 30, ?)", op );
		}

		FAgendProd tela = Gui.abre( FAgendProd.class, "Produção", "Agendamento de produção" );
		JButton btBusca = Gui.campo( tela, "btBusca" );
		JButton btAgenda = Gui.campo( tela, "btAgenda" );
		Tabela tab = Gui.campo( tela, "tab" );
		Gui.digita( tela, "txtDataini", "01/01/5005" );
		Gui.digita( tela, "txtDatafim", "31/01/5005" );
		Gui.executa( btBusca::doClick );
		// The column indices read here are 0 for the OP code, 2 for the product description and 4
		// for the date; OP 5402 is on row 1.
		assertEquals( 2, tab.getNumLinhas() );
		assertEquals( "5402", tab.getValor( 1, 0 ).toString().trim() );
		assertEquals( "Acabado 5401", tab.getValor( 1, 2 ) );
		assertEquals( "20/01/5005", tab.getValor( 1, 4 ) );
		// Gui.clica is used with no row selected, so that Gui.responde can answer the message the
		// click raises.
		Gui.clica( btAgenda );
		assertEquals( "Selecione uma OP!", Gui.responde( "OK" ) );

		Gui.executa( () -> tab.setLinhaSel( 1 ) );
		Gui.digita( tela, "txtNovaData", "05/02/5005" );
		// The new date lies after the end of the searched period, so after the reload only OP 5401
		// remains in the grid.
		Gui.executa( btAgenda::doClick );
		assertEquals( 1, tab.getNumLinhas() );
		Gui.executa( () -> tab.setLinhaSel( 0 ) );
		Gui.digita( tela, "txtNovaData", "25/01/5005" );
		Gui.executa( btAgenda::doClick );
		// The new date of 5401 is still inside the period, so the row stays and column 4 shows the
		// changed date.
		assertEquals( "25/01/5005", tab.getValor( 0, 4 ) );

		String dt = "SELECT CAST(DTFABROP AS VARCHAR(10)) FROM PPOP WHERE CODEMP=1 AND CODFILIAL=1 AND CODOP=?";
		// DTFABROP is cast to VARCHAR, so the expected values are the database's text form of the
		// date and not a Java date object.
		assertEquals( "5005-01-25", Gui.valor( dt, 5401 ) );
		assertEquals( "5005-02-05", Gui.valor( dt, 5402 ) );
		assertEquals( "5005-01-15", Gui.valor( dt, 5403 ) );
		Gui.executa( tela::dispose );
	}
}
