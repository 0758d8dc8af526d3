/*
 * Renumbers the products of branch 2 from a typed code onto the lowest free codes and checks that
 * rows in other tables follow. Setup clears both the test's codes and codes 1 and 2, then seeds
 * two products plus a movement, a price and a balance that point at 14082. The test switches the
 * application's branch before opening the dialog and restores it afterwards. The first run is
 * cancelled at the confirmation, and the second runs to its report.
 */
package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import erp.Gui;
import erp.telas.Aplicativo;

import org.junit.jupiter.api.Test;

/**
 * Manutenção › Ferramentas › Ajustar codificação de produtos: gives the products from the typed
 * code on the lowest free codes, moving what refers to them. The job takes every product of the
 * branch from that code on, so the test runs it logged in branch 2, which only this test uses.
 */
class EAjustarCodProdutosTest {

	/**
	 * Prefix for every WHERE clause here, keeping each query to branch 2 of company 1.
	 */
	private static final String FILIAL2 = "CODEMP=1 AND CODFILIAL=2 AND ";

	@Test
	void passaOsProdutosAltosParaOsCodigosLivres() throws Exception {

		Gui.login();
		// The tables that refer to products come before EQPRODUTO, so referring rows are gone
		// before the products are deleted.
		for ( String t : new String[] { "EQMOVPROD", "VDPRECOPROD", "EQSALDOPROD", "EQPRODUTO" } ) {
			Gui.sql( "DELETE FROM " + t + " WHERE " + FILIAL2 + "(CODPROD" + DadosProdutos.MEUS + " OR CODPROD IN (1, 2))" );
		}
		for ( int p = 14081; p <= 14082; p++ ) {
			Gui.sql( "INSERT INTO EQPRODUTO (CODEMP, CODFILIAL, CODPROD, DESCPROD, REFPROD, CODBARPROD, CODFABPROD, ATIVOPROD, TIPOPROD, PRECOBASEPROD) "
					+ "VALUES (1, 2, ?, ?, ?, ?, ?, 'S', 'P', 10)", p, "Produto " + p, "R" + p, "789" + p, "F" + p );
		}
		Gui.sql( "INSERT INTO EQMOVPROD (CODEMP, CODFILIAL, CODMOVPROD, CODEMPPD, CODFILIALPD, CODPROD, QTDMOVPROD) VALUES (1, 2, 14081, 1, 2, 14082, 4)" );
		Gui.sql( "INSERT INTO VDPRECOPROD (CODEMP, CODFILIAL, CODPROD, CODPRECOPROD, PRECOPROD) VALUES (1, 2, 14082, 1, 9.9)" );
		Gui.sql( "INSERT INTO EQSALDOPROD (CODEMP, CODFILIAL, CODEMPPD, CODFILIALPD, CODPROD, CODEMPAX, CODFILIALAX, CODALMOX, SLDPROD) VALUES (1, 2, 1, 2, 14082, 1, 2, 1, 4)" );
		// The dialog reads the branch from Aplicativo.iCodFilial, so the old value is saved here
		// and put back in the finally block.
		int filial = Aplicativo.iCodFilial;
		Aplicativo.iCodFilial = 2;
		try {
			EAjustarCodProdutos dl = Gui.abre( EAjustarCodProdutos.class, "Manutenção", "Ferramentas", "Ajustar codificação de produtos" );
			Gui.digita( dl, "txtCodProdIni", "14081" );
			Gui.clica( Gui.campo( dl, "btProcessar" ) );
			// Answering Não at the confirmation does nothing: the status stays at waiting and both
			// codes are unchanged.
			Gui.responde( "Não" );
			Gui.espera();
			assertEquals( "Aguardando...", DadosProdutos.status( dl, "Aguardando" ) );
			assertEquals( "14081 14082", Gui.valor( "SELECT LIST(CODPROD, ' ') FROM (SELECT CODPROD FROM EQPRODUTO WHERE " + FILIAL2 + "CODPROD > 0 ORDER BY 1)" ) );

			Gui.clica( Gui.campo( dl, "btProcessar" ) );
			Gui.responde( "Sim" );
			assertTrue( Gui.responde( "OK" ).startsWith( "O Processo fez algumas observações importantes e gravou no arquivo:" ) );
			String relatorio = Gui.previa();
			assertTrue( relatorio.contains( "Produto selecionado: 14081" ) && relatorio.contains( "Produto selecionado: 14082" ), relatorio );
			assertEquals( "Processo concluido com sucesso!", DadosProdutos.status( dl, "Processo" ) );
			Gui.executa( dl::dispose );
		}
		finally {
			// Runs even when an assertion fails, so later tests keep the branch they expect.
			Aplicativo.iCodFilial = filial;
		}
		// Codes 1 and 2 were cleared at setup, so they are the lowest free codes. 14081 becomes 1
		// and 14082 becomes 2, and description, reference, barcode and maker code all move with
		// them.
		assertEquals( "1 Produto 14081 R14081 78914081 F14081|2 Produto 14082 R14082 78914082 F14082", Gui.valor( "SELECT LIST(L, '|') FROM (SELECT CODPROD||' '||"
				+ "DESCPROD||' '||REFPROD||' '||CODBARPROD||' '||CODFABPROD L FROM EQPRODUTO WHERE " + FILIAL2 + "CODPROD > 0 ORDER BY CODPROD)" ) );
		// The movement, price and balance seeded for 14082 now point at 2, and no price row is
		// left under the old code.
		assertEquals( 2, Gui.valor( "SELECT CODPROD FROM EQMOVPROD WHERE " + FILIAL2 + "CODMOVPROD=14081" ) );
		assertEquals( "9.90000", Gui.valor( "SELECT PRECOPROD FROM VDPRECOPROD WHERE " + FILIAL2 + "CODPROD=2" ).toString() );
		assertEquals( "4.00000", Gui.valor( "SELECT SLDPROD FROM EQSALDOPROD WHERE " + FILIAL2 + "CODPROD=2" ).toString() );
		assertEquals( 0, ( (Number) Gui.valor( "SELECT COUNT(*) FROM VDPRECOPROD WHERE " + FILIAL2 + "CODPROD=14082" ) ).intValue() );
	}
}
