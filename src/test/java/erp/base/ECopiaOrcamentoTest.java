package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.torsalio.modulos.pad.EOrcamento;

import erp.Gui;
import erp.telas.Aplicativo;

import java.sql.Date;
import java.time.LocalDate;

import javax.swing.JButton;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

/** Vendas › Orçamentos › Cópia de orçamento: copies a closed quote with its items into a new open one and loads it in the quote screen. */
class ECopiaOrcamentoTest {

	/**
	 * Checks the quote-copy screen. It seeds a closed, blocked quote with two items and rejects a
	 * copy with no quote chosen. It then copies the quote through two confirmations and checks the
	 * new quote's header, item quantities and the quote screen it opens. The new quote is deleted
	 * afterwards.
	 */
	@Test
	void copiaOOrcamentoComOsItensComoNovoEAberto() throws Exception {

		// The fixed code 10141 is cleared first, so a failed earlier run cannot break the inserts.
		Gui.sql( "DELETE FROM VDITORCAMENTO WHERE CODORC=10141" );
		Gui.sql( "DELETE FROM VDORCAMENTO WHERE CODORC=10141" );
		// The source is status OV, blocked, with NF-e requested, and dated 2026-01-05.
		Gui.sql( "INSERT INTO VDORCAMENTO (CODEMP, CODFILIAL, CODORC, CODEMPCL, CODFILIALCL, CODCLI, DTORC, STATUSORC, BLOQORC, SOLICITANFE, VLRLIQORC) "
				+ "VALUES (1, 1, 10141, 1, 1, 10141, '2026-01-05', 'OV', 'S', 'S', 24)" );
		// The items have quantities 2 and 4 at price 4, so the copy's quantities must sum to 6.
		for ( int it = 1; it <= 2; it++ ) {
			Gui.sql( "INSERT INTO VDITORCAMENTO (CODEMP, CODFILIAL, CODORC, CODITORC, CODEMPPD, CODFILIALPD, CODPROD, QTDITORC, PRECOITORC, VLRDESCITORC) "
					+ "VALUES (1, 1, 10141, ?, 1, 1, 10141, ?, 4, 0)", it, it * 2 );
		}
		ECopiaOrcamento tela = Gui.abre( ECopiaOrcamento.class, "Vendas", "Orçamentos", "Cópia de orçamento" );
		JButton btCopiar = Gui.campo( tela, "btCopiar" );
		Gui.clica( btCopiar );
		assertEquals( "Nenhum Orçamento foi selecionado!", Gui.responde( "OK" ) );

		Gui.digita( tela, "txtCodOrc", "10141" );
		Gui.clica( btCopiar );
		assertEquals( "Deseja realmente copiar este Orçamento?", Gui.responde( "Sim" ) );
		assertTrue( Gui.responde( "Sim" ).startsWith( "Novo Orçamento criado com sucesso! Cód: " ) );
		Gui.espera();
		int novo = Integer.parseInt( Gui.< JTextField >campo( tela, "txtCodOrcDest" ).getText().trim() );
		try {
			// The copy keeps the client but is status "*", unblocked, with SOLICITANFE "N", and
			// dated today.
			assertEquals( "10141|*|N|N|" + Date.valueOf( LocalDate.now() ), Gui.valor( "SELECT CODCLI || '|' || STATUSORC || '|' || BLOQORC || '|' || SOLICITANFE || '|' "
					+ "|| DTORC FROM VDORCAMENTO WHERE CODORC=?", novo ) );
			// The cast shows five decimals: 2 + 4 = "6.00000".
			assertEquals( "6.00000", Gui.valor( "SELECT CAST(SUM(QTDITORC) AS VARCHAR(20)) FROM VDITORCAMENTO WHERE CODORC=?", novo ) );
			EOrcamento orc = (EOrcamento) Aplicativo.telaPrincipal.getTela( EOrcamento.class.getName() );
			assertEquals( String.valueOf( novo ), Gui.< JTextField >campo( orc, "txtCodOrc" ).getText().trim() );
			Gui.executa( orc::dispose );
		}
		finally {
			// This runs even when an assertion fails, so copies do not pile up between runs.
			Gui.sql( "DELETE FROM VDITORCAMENTO WHERE CODORC=?", novo );
			Gui.sql( "DELETE FROM VDORCAMENTO WHERE CODORC=?", novo );
		}
		Gui.executa( tela::dispose );
	}
}
