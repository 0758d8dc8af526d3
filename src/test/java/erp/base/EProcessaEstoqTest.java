/*
 * Seeds product 4001 in branch 4 with four movements and a stale warehouse balance, then switches
 * the logged branch to 4. The reprocess runs twice: declining the confirmation leaves the balances
 * as they are, and confirming rebuilds them per warehouse and on the product. The previous branch
 * is restored in finally, even when an assertion fails.
 */
package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;

import erp.Gui;
import erp.telas.Aplicativo;

import java.sql.Date;

import javax.swing.JButton;

import org.freedom.componentes.JLabelPad;

import org.junit.jupiter.api.Test;

/**
 * Estoque > Reprocessa Estoque: the balances per warehouse and per product rebuilt from the movements.
 * It rebuilds every product of the branch, so the test logs into a branch of its own (4).
 */
class EProcessaEstoqTest {

	@Test
	void refazOsSaldosPelasMovimentacoesSoQuandoConfirmado() throws Exception {

		DadosEstoque.base();
		// Product totals of 99 that the rebuild must replace.
		Gui.sql( "INSERT INTO EQPRODUTO (CODEMP, CODFILIAL, CODPROD, DESCPROD, TIPOPROD, ATIVOPROD, SLDPROD, SLDRESPROD, SLDLIQPROD) "
				+ "VALUES (1, 4, 4001, 'EST2 PRODUTO 4001', 'P', 'S', 99, 0, 99)" );
		// Warehouse 4001 gets +10 and -3 and warehouse 4002 gets +5. The last movement has no
		// warehouse and appears in no warehouse row, but it does count in the product total.
		Object[][] movs = { { 4001, 4001, "E", 10 }, { 4002, 4001, "S", 3 }, { 4003, 4002, "E", 5 }, { 4004, null, "E", 1 } };
		for ( Object[] m : movs ) {
			Gui.sql( "INSERT INTO EQMOVPROD (CODEMP, CODFILIAL, CODMOVPROD, CODEMPPD, CODFILIALPD, CODPROD, CODEMPAX, CODFILIALAX, CODALMOX, DTMOVPROD, "
					+ "TIPOMOVPROD, ESTOQMOVPROD, QTDMOVPROD) VALUES (1, 4, ?, 1, 4, 4001, 1, 1, ?, ?, ?, 'S', ?)", m[ 0 ], m[ 1 ], Date.valueOf( "2026-03-02" ), m[ 2 ], m[ 3 ] );
		}
		// Stale balance of 50, with 2 reserved, for warehouse 4001.
		Gui.sql( "INSERT INTO EQSALDOPROD (CODEMP, CODFILIAL, CODEMPPD, CODFILIALPD, CODPROD, CODEMPAX, CODFILIALAX, CODALMOX, SLDPROD, SLDRESPROD, SLDLIQPROD) "
				+ "VALUES (1, 4, 1, 4, 4001, 1, 1, 4001, 50, 2, 48)" );
		Gui.programa();
		// Saved so that the finally block can put back the branch the other tests log into.
		int filial = Aplicativo.iCodFilial;
		Aplicativo.iCodFilial = 4;
		try {
			EProcessaEstoq tela = Gui.abre( EProcessaEstoq.class, "Estoque", "Reprocessa Estoque" );
			JButton btProcessar = Gui.campo( tela, "btProcessar" );
			JLabelPad lbStatus = Gui.campo( tela, "lbStatus" );

			Gui.clica( btProcessar );
			Gui.responde( "Não" );
			Gui.espera();
			// After 'Não' the stale 50 is still there.
			assertEquals( 50.0, DadosEstoque.num( "SELECT SLDPROD FROM EQSALDOPROD WHERE CODEMP=1 AND CODFILIAL=4 AND CODPROD=4001 AND CODALMOX=4001" ) );

			Gui.clica( btProcessar );
			assertEquals( "Confirma o reprocessamento dos saldos de estoque?", Gui.responde( "Sim" ) );
			// The test polls the status label until it reports success, rather than assuming the
			// work is done when the click returns.
			DadosEstoque.ate( () -> "Estoque reprocessado com sucesso!".equals( lbStatus.getText() ) );
			// Warehouse 4001: 10 - 3 = 7, with a liquid balance of 7 - 2 = 5 because the seeded
			// reserve of 2 stays. Warehouse 4002: 5 and 5.
			assertEquals( "4001:7.00000/5.00000; 4002:5.00000/5.00000; ", Gui.valor( "SELECT LIST(CODALMOX||':'||SLDPROD||'/'||SLDLIQPROD, '; ')||'; ' FROM "
					+ "( SELECT * FROM EQSALDOPROD WHERE CODEMP=1 AND CODFILIAL=4 AND CODPROD=4001 ORDER BY CODALMOX )" ) );
			// Product totals: 10 - 3 + 5 + 1 = 13, reserve 2, liquid 13 - 2 = 11. The 1 from the
			// movement without a warehouse counts only here.
			assertEquals( "13.00000 2.00000 11.00000", Gui.valor( "SELECT SLDPROD||' '||SLDRESPROD||' '||SLDLIQPROD FROM EQPRODUTO WHERE CODEMP=1 AND CODFILIAL=4 AND CODPROD=4001" ) );
			Gui.executa( tela::dispose );
		}
		finally {
			Aplicativo.iCodFilial = filial;
		}
	}
}
