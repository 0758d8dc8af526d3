/*
 * Checks blocking of service orders over a typed date range. Three unblocked orders are seeded,
 * and the screen is opened through its menu. A run with no range must be refused without changes,
 * and a confirmed run must block only the orders inside the range.
 */
package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;

import erp.Gui;

import java.sql.Date;

import javax.swing.JButton;

import org.junit.jupiter.api.Test;

/** Logs in, opens EBloqOS from its menu entry inside the main desktop and blocks a period's service orders. */
class EBloqOSTest {

	@Test
	void bloqueiaAsOSDoPeriodoEPedeOPeriodoVazio() throws Exception {

		Gui.sql( "DELETE FROM VDORDSERVICO WHERE CODEMP=1 AND CODFILIAL=1 AND CODOS BETWEEN 901 AND 903" );
		for ( int os = 901; os <= 903; os++ ) {
			// 901 and 902 fall inside the range typed below, and 903 falls after it.
			Gui.sql( "INSERT INTO VDORDSERVICO (CODEMP, CODFILIAL, CODOS, DTOS, BLOQOS) VALUES (1, 1, ?, ?, 'N')", os,
					Date.valueOf( os == 903 ? "2026-04-01" : "2026-03-0" + ( os - 900 ) ) );
		}
		EBloqOS tela = Gui.abre( EBloqOS.class, "Serviços", "Bloqueio de OS" );
		JButton btExec = Gui.campo( tela, "btExec" );

		Gui.clica( btExec );
		assertEquals( "Digite o período!", Gui.responde( "OK" ) );
		// The refusal blocked nothing.
		assertEquals( 0, bloqueadas() );

		Gui.digita( tela, "txtDataIni", "01/03/2026" );
		Gui.digita( tela, "txtDataFin", "31/03/2026" );
		Gui.clica( btExec );
		Gui.responde( "Sim" );
		Gui.espera();
		assertEquals( 2, bloqueadas() );
		// 903 lies outside the range, so it stays unblocked.
		assertEquals( "N", Gui.valor( "SELECT BLOQOS FROM VDORDSERVICO WHERE CODOS=903" ) );
	}

	/**
	 * Counts the blocked orders among the three seeded ones.
	 */
	private static int bloqueadas() throws Exception {

		return ( (Number) Gui.valor( "SELECT COUNT(*) FROM VDORDSERVICO WHERE CODOS BETWEEN 901 AND 903 AND BLOQOS='S'" ) ).intValue();
	}
}
