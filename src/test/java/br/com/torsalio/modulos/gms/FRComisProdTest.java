/*
 * Seeds two products with a base price and a commission percent, plus four OPs fabricated in the
 * same month, one of them pending. It checks that the report asks for the period, then reads the
 * preview text. The line of each product and the totals line are then matched against patterns of
 * OP count, quantity, value, percent and commission.
 */
package br.com.torsalio.modulos.gms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import erp.Gui;

import org.junit.jupiter.api.Test;

/** Produção > Listagens > Comissionamento/produtividade: per product, the finished OPs, their value and the commission on it. */
class FRComisProdTest {

	@Test
	void somaAProducaoFinalizadaDoPeriodoEACOmissaoDeCadaProduto() throws Exception {

		Gui.sql( "DELETE FROM PPOP WHERE CODEMP=1 AND CODFILIAL=1 AND CODOP BETWEEN 5851 AND 5854" );
		Gui.sql( "DELETE FROM EQPRODUTO WHERE CODEMP=1 AND CODFILIAL=1 AND CODPROD BETWEEN 5851 AND 5852" );
		Gui.sql( "INSERT INTO EQPRODUTO (CODEMP, CODFILIAL, CODPROD, DESCPROD, PRECOBASEPROD, COMISPROD) VALUES (1, 1, 5851, 'Acabado 5851', 10, 5)" );
		Gui.sql( "INSERT INTO EQPRODUTO (CODEMP, CODFILIAL, CODPROD, DESCPROD, PRECOBASEPROD, COMISPROD) VALUES (1, 1, 5852, 'Acabado 5852', 4, 2.5)" );
		// Only the finished OPs of the period count: not 5854, still pending.
		Object[][] ops = { { 5851, 5851, 100, "FN" }, { 5852, 5851, 50, "FN" }, { 5853, 5852, 30, "FN" }, { 5854, 5852, 1000, "PE" } };
		for ( Object[] op : ops ) {
			// Passing op as the varargs array fills the four parameters in order: CODOP, CODPROD,
			// QTDPREVOP and SITOP.
			Gui.sql( "INSERT INTO PPOP (CODEMP, CODFILIAL, CODOP, CODEMPPD, CODFILIALPD, CODPROD, DTFABROP, QTDPREVOP, SITOP) VALUES (1, 1, ?, 1, 1, ?, '5003-03-15', ?, ?)", op );
		}

		FRComisProd tela = Gui.abre( FRComisProd.class, "Produção", "Listagens", "Comissionamento/produtividade" );
		// Clearing the start date must make the preview stop at the period message.
		Gui.digita( tela, "txtDataini", "" );
		Gui.clica( tela.btPrevimp );
		assertEquals( "Informe o período!", Gui.responde( "OK" ) );
		Gui.digita( tela, "txtDataini", "01/03/5003" );
		Gui.digita( tela, "txtDatafim", "31/03/5003" );
		Gui.clica( tela.btPrevimp );
		String texto = Gui.previa();

		// 150 x 10,00 = 1.500,00 at 5% = 75,00; 30 x 4,00 = 120,00 at 2,5% = 3,00.
		String[] linhas = texto.split( "\n" );
		// Columns after the product: OP count, quantity, value, commission percent and commission,
		// each preceded by a "|" and padding.
		assertTrue( linha( linhas, "Acabado 5851" ).matches( ".*\\|\\s+2 \\|\\s+150,00 \\|\\s+1\\.500,00 \\|\\s+5,00 \\|\\s+75,00.*" ), texto );
		assertTrue( linha( linhas, "Acabado 5852" ).matches( ".*\\|\\s+1 \\|\\s+30,00 \\|\\s+120,00 \\|\\s+2,50 \\|\\s+3,00.*" ), texto );
		// The totals add the products, 150 + 30 = 180,00 and 1.500,00 + 120,00 = 1.620,00 and
		// 75,00 + 3,00 = 78,00, and leave the percent column empty.
		assertTrue( linha( linhas, "Totais" ).matches( ".*180,00 \\|\\s+1\\.620,00 \\|\\s+\\|\\s+78,00.*" ), texto );
		Gui.executa( tela::dispose );
	}

	/**
	 * Gives the first line that contains texto, or "" when there is none, so a missing line fails
	 * the match with the whole preview as the message.
	 */
	private static String linha( String[] linhas, String texto ) {

		for ( String l : linhas ) {
			if ( l.contains( texto ) ) {
				return l;
			}
		}
		return "";
	}
}
