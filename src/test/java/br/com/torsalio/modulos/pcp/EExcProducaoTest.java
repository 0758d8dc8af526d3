/*
 * Seeds two products with known balances and two OPs that make 10 of 5201 from 40 of 5202. It
 * finishes one OP through the stored procedure and checks the moved balances. It then deletes both
 * OPs on the screen and checks that the balances are back to their seeded values and that no
 * movements, OP items or OPs remain.
 */
package br.com.torsalio.modulos.pcp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import erp.Gui;

import javax.swing.JButton;

import org.junit.jupiter.api.Test;

/** Manutenção > Ferramentas > Excluir Produção: the OP goes with its materials and movements, and the balances go back. */
class EExcProducaoTest {

	@Test
	void excluiAsOPsEDesfazOEstoqueDaFinalizada() throws Exception {

		// Movements, OP items, OPs and products are deleted in that order, the rows that point at
		// others going first.
		Gui.sql( "DELETE FROM EQMOVPROD WHERE CODEMPPD=1 AND CODFILIALPD=1 AND CODPROD BETWEEN 5201 AND 5202" );
		Gui.sql( "DELETE FROM PPITOP WHERE CODEMP=1 AND CODFILIAL=1 AND CODOP BETWEEN 5201 AND 5202" );
		Gui.sql( "DELETE FROM PPOP WHERE CODEMP=1 AND CODFILIAL=1 AND CODOP BETWEEN 5201 AND 5202" );
		Gui.sql( "DELETE FROM EQPRODUTO WHERE CODEMP=1 AND CODFILIAL=1 AND CODPROD BETWEEN 5201 AND 5202" );
		for ( int p = 5201; p <= 5202; p++ ) {
			// Both products cost 3 and use almox 5201; 5201 starts with 7 and 5202 with 100.
			Gui.sql( "INSERT INTO EQPRODUTO (CODEMP, CODFILIAL, CODPROD, DESCPROD, CODEMPAX, CODFILIALAX, CODALMOX, CUSTOMPMPROD, SLDPROD, SLDLIQPROD) "
					+ "VALUES (1, 1, ?, ?, 1, 1, 5201, 3, ?, ?)", p, "Produto " + p, p == 5201 ? 7 : 100, p == 5201 ? 7 : 100 );
		}
		// OP 5201 makes 10 of 5201 from 40 of 5202 and is finished; OP 5202 is still pending.
		for ( int op = 5201; op <= 5202; op++ ) {
			Gui.sql( "INSERT INTO PPOP (CODEMP, CODFILIAL, CODOP, CODEMPPD, CODFILIALPD, CODPROD, DTFABROP, QTDPREVOP) VALUES (1, 1, ?, 1, 1, 5201, '5001-02-01', 10)", op );
			Gui.sql( "INSERT INTO PPITOP (CODEMP, CODFILIAL, CODOP, SEQITOP, CODEMPPD, CODFILIALPD, CODPROD, QTDITOP) VALUES (1, 1, ?, 1, 1, 1, 5202, 40)", op );
		}
		// Only OP 5201 is finished: 5201 gains 10 (7 + 10 = 17) and 5202 loses 40 (100 - 40 = 60).
		Gui.sql( "EXECUTE PROCEDURE PPFINALIZAOPSP( 1, 1, 5201 )" );
		String sld = "SELECT SLDPROD || '/' || SLDLIQPROD FROM EQPRODUTO WHERE CODEMP=1 AND CODFILIAL=1 AND CODPROD=?";
		assertEquals( "17.00000/17.00000", Gui.valor( sld, 5201 ) );
		assertEquals( "60.00000/60.00000", Gui.valor( sld, 5202 ) );

		EExcProducao tela = Gui.abre( EExcProducao.class, "Manutenção", "Ferramentas", "Excluir Produção" );
		JButton btExec = Gui.campo( tela, "btExec" );
		Gui.clica( btExec );
		// With no OP typed the deletion is refused.
		assertEquals( "Informe a OP!", Gui.responde( "OK" ) );
		// Each OP is typed, deleted, confirmed with Sim and then acknowledged with OK.
		for ( int op = 5201; op <= 5202; op++ ) {
			Gui.digita( tela, "txtCodOP", String.valueOf( op ) );
			Gui.clica( btExec );
			Gui.responde( "Sim" );
			assertEquals( "Produção excluída!", Gui.responde( "OK" ) );
		}

		// The finished OP's movements are undone (17 - 10 = 7, 60 + 40 = 100), and the pending OP
		// had moved nothing.
		assertEquals( "7.00000/7.00000", Gui.valor( sld, 5201 ) );
		assertEquals( "100.00000/100.00000", Gui.valor( sld, 5202 ) );
		// COUNT(*) comes back as a long, so it is compared with 0L.
		assertEquals( 0L, Gui.valor( "SELECT COUNT(*) FROM EQMOVPROD WHERE CODEMPPD=1 AND CODFILIALPD=1 AND CODPROD BETWEEN 5201 AND 5202" ) );
		assertEquals( 0L, Gui.valor( "SELECT COUNT(*) FROM PPITOP WHERE CODEMP=1 AND CODFILIAL=1 AND CODOP BETWEEN 5201 AND 5202" ) );
		assertEquals( 0L, Gui.valor( "SELECT COUNT(*) FROM PPOP WHERE CODEMP=1 AND CODFILIAL=1 AND CODOP BETWEEN 5201 AND 5202" ) );
		Gui.executa( tela::dispose );
	}
}
