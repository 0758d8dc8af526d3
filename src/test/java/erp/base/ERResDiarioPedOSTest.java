/*
 * Seeds a client, a payment plan, three orders and one service order, then runs the daily summary
 * of closed orders and service orders through its date check, its report, a print dialog and a
 * text preview. The orders differ only in status, financial status and value, so the listing shows
 * which combinations are kept. Each click on btPrevimp reuses what is already on the screen, so
 * the steps depend on their order: the range and client typed once serve the three later runs.
 */
package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import erp.Gui;
import erp.telas.EPrinterJob;

import javax.swing.JButton;

import org.freedom.componentes.JRadioGroup;
import org.junit.jupiter.api.Test;

/** Vendas › Listagens › Resumo diário de pedidos/OS: a client's closed orders and service orders, day by day, with the totals per payment plan. */
class ERResDiarioPedOSTest {

	@Test
	void resumeOsPedidosEOSsFechadosPorDia() throws Exception {

		// Only head rows are removed, because these orders and this service order are inserted
		// without items.
		Gui.sql( "DELETE FROM VDPEDIDO WHERE CODPED BETWEEN 10131 AND 10133" );
		Gui.sql( "DELETE FROM VDORDSERVICO WHERE CODOS=10131" );
		Gui.sql( "DELETE FROM VDCLIENTE WHERE CODCLI=10131" );
		Gui.sql( "DELETE FROM FNPLANOPAG WHERE CODPLANOPAG=10131" );
		Gui.sql( "INSERT INTO VDCLIENTE (CODEMP, CODFILIAL, CODCLI, RAZCLI, ATIVOCLI) VALUES (1, 1, 10131, 'Cliente diário 10131', 'S')" );
		Gui.sql( "INSERT INTO FNPLANOPAG (CODEMP, CODFILIAL, CODPLANOPAG, DESCPLANOPAG) VALUES (1, 1, 10131, 'Boleto 10131')" );
		// 10131 closed and open financially; 10132 already paid and 10133 still open are left out.
		Object[][] pedidos = { { 10131, "2026-02-20", "F", "A", 100 }, { 10132, "2026-02-21", "F", "P", 50 }, { 10133, "2026-02-21", "*", "A", 70 } };
		// Each row holds the code, emission date, status, financial status and one value bound to
		// both VLRPRODPED and VLRLIQPED. The date string is turned into a java.sql.Date before
		// binding.
		for ( Object[] p : pedidos ) {
			Gui.sql( "INSERT INTO VDPEDIDO (CODEMP, CODFILIAL, CODPED, CODEMPCL, CODFILIALCL, CODCLI, CODEMPPG, CODFILIALPG, CODPLANOPAG, DTEMITPED, STATUSPED, "
					+ "STATUSFIN, VLRPRODPED, VLRLIQPED, VLRDESCPED, VLRDESCITPED, VLRADICPED, VLRADICITPED) VALUES (1, 1, ?, 1, 1, 10131, 1, 1, 10131, ?, ?, ?, ?, ?, 0, 0, 0, 0)",
					p[ 0 ], java.sql.Date.valueOf( (String) p[ 1 ] ), p[ 2 ], p[ 3 ], p[ 4 ], p[ 4 ] );
		}
		// The service order has product value 45, discount 5 and net value 40, and the summary
		// below shows 40, so the net value is the one summed.
		Gui.sql( "INSERT INTO VDORDSERVICO (CODEMP, CODFILIAL, CODOS, CODEMPCL, CODFILIALCL, CODCLI, CODEMPPG, CODFILIALPG, CODPLANOPAG, DTOS, STATUSOS, STATUSFIN, "
				+ "VLRPRODOS, VLRLIQOS, VLRDESCOS, VLRDESCITOS, VLRADICOS) VALUES (1, 1, 10131, 1, 1, 10131, 1, 1, 10131, '2026-02-20', 'OF', 'A', 45, 40, 5, 0, 0)" );
		ERResDiarioPedOS tela = Gui.abre( ERResDiarioPedOS.class, "Vendas", "Listagens", "Resumo diário de pedidos/OS" );
		JButton btPrevimp = Gui.campo( tela, "btPrevimp" );
		Gui.digita( tela, "txtDataini", "01/02/2026" );
		Gui.digita( tela, "txtDatafim", "31/01/2026" );
		Gui.clica( btPrevimp );
		assertEquals( "Data final maior que a data inicial!", Gui.responde( "OK" ) );

		Gui.digita( tela, "txtDataini", "01/02/2026" );
		Gui.digita( tela, "txtDatafim", "28/02/2026" );
		Gui.digita( tela, "txtCodCli", "10131" );
		Gui.clica( btPrevimp );
		String texto = Gui.relatorio();
		// Both heads come out marked PD or OS, with the client and the plan each shown as code and
		// name joined by " - ".
		assertTrue( texto.contains( "|PD|10131|20/02/2026|10131 - Cliente diário 10131|F|10131 - Boleto 10131|" ), texto );
		assertTrue( texto.contains( "|OS|10131|20/02/2026|10131 - Cliente diário 10131|OF|10131 - Boleto 10131|" ), texto );
		// Neither the paid order nor the open one may appear anywhere in the text.
		assertTrue( !texto.contains( "10132" ) && !texto.contains( "10133" ), texto );

		JRadioGroup< ?, ? > rgModo = Gui.campo( tela, "rgModo" );
		// With mode "2", the click opens an EPrinterJob window instead of a text report. The test
		// waits for it and then closes it.
		Gui.executa( () -> rgModo.setVlrString( "2" ) );
		Gui.clica( btPrevimp );
		EPrinterJob dl = Gui.janela( EPrinterJob.class );
		Gui.espera();
		Gui.executa( dl::dispose );

		JRadioGroup< ?, ? > rgFormato = Gui.campo( tela, "rgFormato" );
		Gui.executa( () -> {
			rgModo.setVlrString( "T" );
			rgFormato.setVlrString( "R" );
		} );
		Gui.clica( btPrevimp );
		texto = Gui.previa();
		// The day holds service order 10131's 40,00 and order 10131's 100,00, and the period total
		// is 40 + 100 = 140,00, which leaves out orders 10132 and 10133.
		assertTrue( texto.matches( "(?s).*\\|  20/02/2026 +40,00 +\\|  20/02/2026 +100,00 .*Total Geral do Período +\\| +140,00 .*" ), texto );
		// The per-plan line repeats 140,00 because both heads use plan 10131.
		assertTrue( texto.matches( "(?s).*Boleto 10131 +140,00.*" ), texto );
		Gui.executa( tela::dispose );
	}
}
