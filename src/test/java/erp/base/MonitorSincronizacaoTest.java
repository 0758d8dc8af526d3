package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import erp.Gui;
import erp.telas.Aplicativo;

import javax.swing.JButton;
import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

/**
 * Manutenção › Ferramentas › Monitor de sincronização: once open, the service converts each pass the quotes
 * marked for an NF-e ('S' or 'C') into sales with their items, marks them 'I' and waits the timeloop; Sair
 * stops it; a conversion that fails is shown and turns the service off.
 */
class MonitorSincronizacaoTest {

	/**
	 * The test's own quotes. 20001 is both the client and the product.
	 */
	private static final String MEUS = "CODORC BETWEEN 20002 AND 20007";

	@Test
	void converteOsOrcamentosMarcadosAteSair() throws Exception {

		Gui.programa();
		Gui.sql( "DELETE FROM VDVENDAORC WHERE " + MEUS );
		// Links, sale items, sales, quote items and quotes go in that order, children first.
		Gui.sql( "DELETE FROM VDITVENDA WHERE CODEMP=1 AND CODPROD=20001" );
		Gui.sql( "DELETE FROM VDVENDA WHERE CODEMP=1 AND CODCLI=20001" );
		Gui.sql( "DELETE FROM VDITORCAMENTO WHERE " + MEUS );
		Gui.sql( "DELETE FROM VDORCAMENTO WHERE " + MEUS );
		for ( int orc = 20002; orc <= 20007; orc++ ) {
			Gui.sql( "INSERT INTO VDORCAMENTO (CODEMP, CODFILIAL, CODORC, DTORC, CODEMPCL, CODFILIALCL, CODCLI, STATUSORC, SOLICITANFE) "
					+ "VALUES (1, 1, ?, CURRENT_DATE, 1, 1, 20001, '*', ?)", orc, orc == 20002 ? "S" : orc == 20003 ? "C" : null );
			Gui.sql( "INSERT INTO VDITORCAMENTO (CODEMP, CODFILIAL, CODORC, CODITORC, CODEMPPD, CODFILIALPD, CODPROD, QTDITORC, PRECOITORC) "
					+ "VALUES (1, 1, ?, 1, 1, 1, 20001, ?, ?)", orc, orc == 20007 ? 9999999999L : 2, orc == 20007 ? 9999999999L : 5 );
		}
		MonitorSincronizacao tela = Gui.abre( MonitorSincronizacao.class, "Manutenção", "Ferramentas", "Monitor de sincronização" );
		// A 1 s timeloop keeps the passes close together.
		Gui.digita( tela, "txtTimeloop", "1" );
		// 20004 is unmarked and stays null, read as '-'.
		assertEquals( "I|I|-", situacoes( 20002, 20004, "I|I|-" ) );
		// Each converted quote's sale item is worth 2 x 5 = 10.00.
		assertEquals( "20002 10.00|20003 10.00", Gui.valor( "SELECT LIST(L, '|') FROM (SELECT O.CODORC || ' ' || I.VLRLIQITVENDA L FROM VDVENDAORC O "
				+ "JOIN VDITVENDA I ON I.CODEMP=O.CODEMP AND I.CODFILIAL=O.CODFILIAL AND I.TIPOVENDA=O.TIPOVENDA AND I.CODVENDA=O.CODVENDA "
				+ "AND I.CODITVENDA=O.CODITVENDA WHERE O.TIPOVENDA='V' AND O." + MEUS + " ORDER BY 1)" ) );

		// Marked after opening, so only a later pass can convert it.
		Gui.sql( "UPDATE VDORCAMENTO SET SOLICITANFE='S' WHERE CODORC=20005" );
		assertEquals( "I", situacoes( 20005, 20005, "I" ) );
		JLabel lbStatus = Gui.campo( tela, "lbStatus" );
		assertEquals( "LIGADO", status( lbStatus, "LIGADO" ) );

		Gui.executa( Gui.< JButton >campo( tela, "btSair" )::doClick );
		assertFalse( Aplicativo.telaPrincipal.temTela( MonitorSincronizacao.class.getName() ) );
		Gui.sql( "UPDATE VDORCAMENTO SET SOLICITANFE='S' WHERE CODORC=20006" );
		// Longer than two timeloops; had the service kept running, 20006 would read 'I'.
		Thread.sleep( 2500 );
		assertEquals( "S", Gui.valor( "SELECT SOLICITANFE FROM VDORCAMENTO WHERE CODORC=20006" ) );

		// 'N' is not a conversion mark, so 20007 is the only quote the next open meets.
		Gui.sql( "UPDATE VDORCAMENTO SET SOLICITANFE='N' WHERE CODORC=20006" );
		Gui.sql( "UPDATE VDORCAMENTO SET SOLICITANFE='S' WHERE CODORC=20007" );
		String erro;
		try {
			Gui.abre( MonitorSincronizacao.class, "Manutenção", "Ferramentas", "Monitor de sincronização" );
			erro = Gui.responde( "OK" );
		}
		catch ( AssertionError e ) {
			// the first pass may show it while the screen is still opening
			erro = e.getMessage();
		}
		assertTrue( erro.contains( "Erro ao verificar Orçamentos! " ), erro );
		// The screen stays open after the error, with the service off.
		tela = (MonitorSincronizacao) Aplicativo.telaPrincipal.getTela( MonitorSincronizacao.class.getName() );
		assertEquals( "DESLIGADO", status( Gui.campo( tela, "lbStatus" ), "DESLIGADO" ) );
		Gui.clica( Gui.campo( tela, "btSair" ) );
	}

	/** The quotes' SOLICITANFE ('-' when empty) joined by '|', once it reads as expected or after 40 s. */
	private static String situacoes( int de, int ate, String esperado ) throws Exception {

		String lido = null;
		// Polls every 200 ms for up to 40 s and returns the last read, so a timeout shows the
		// actual value.
		for ( long fim = System.currentTimeMillis() + 40000; System.currentTimeMillis() < fim && !esperado.equals( lido ); Thread.sleep( 200 ) ) {
			lido = (String) Gui.valor( "SELECT LIST(S, '|') FROM (SELECT COALESCE(SOLICITANFE, '-') S FROM VDORCAMENTO WHERE CODORC BETWEEN ? AND ? ORDER BY CODORC)",
					de, ate );
		}
		return lido;
	}

	/** The status label's text once it reads as expected or after 15 s. */
	private static String status( JLabel lb, String esperado ) throws Exception {

		// Polls every 200 ms for up to 15 s.
		for ( long fim = System.currentTimeMillis() + 15000; System.currentTimeMillis() < fim && !esperado.equals( lb.getText().trim() ); ) {
			Thread.sleep( 200 );
		}
		return lb.getText().trim();
	}
}
