/*
 * Checks the sale-copy screen. It seeds a closed, blocked sale with two items and rejects a copy
 * with no sale chosen. It then copies the sale through two confirmations. The new sale is found as
 * the client's highest code, and its header, items and the sales screen it opens are checked
 * before the sale is deleted.
 */
package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import erp.Gui;
import erp.telas.Aplicativo;

import javax.swing.JButton;

import org.junit.jupiter.api.Test;

/** Copies a sale from Vendas › Vendas › Cópia de venda into a new one and loads it in the sales screen. */
class ECopiaVendaTest {

	@Test
	void copiaAVendaComOsItensEAbreANova() throws Exception {

		// Copies left by an interrupted run: their codes are the highest plus one, their client is ours.
		Gui.sql( "DELETE FROM VDITVENDA I WHERE EXISTS (SELECT 1 FROM VDVENDA V WHERE V.CODEMP=I.CODEMP AND V.CODFILIAL=I.CODFILIAL AND V.TIPOVENDA=I.TIPOVENDA "
				+ "AND V.CODVENDA=I.CODVENDA AND V.CODCLI=10001)" );
		Gui.sql( "DELETE FROM VDVENDA WHERE CODCLI=10001" );
		// The source is status V3 and blocked. Its items are 1 × 10 and 2 × 10, totalling 30.
		Gui.sql( "INSERT INTO VDVENDA (CODEMP, CODFILIAL, TIPOVENDA, CODVENDA, CODEMPCL, CODFILIALCL, CODCLI, DTEMITVENDA, STATUSVENDA, "
				+ "BLOQVENDA, VLRPRODVENDA, VLRDESCITVENDA, VLRLIQVENDA) VALUES (1, 1, 'V', 10001, 1, 1, 10001, '2026-03-02', 'V3', 'S', 30, 0, 30)" );
		for ( int it = 1; it <= 2; it++ ) {
			Gui.sql( "INSERT INTO VDITVENDA (CODEMP, CODFILIAL, TIPOVENDA, CODVENDA, CODITVENDA, CODPROD, QTDITVENDA, PRECOITVENDA, "
					+ "VLRPRODITVENDA, VLRDESCITVENDA, VLRLIQITVENDA) VALUES (1, 1, 'V', 10001, ?, 10001, ?, 10, ?, 0, ?)", it, it, it * 10, it * 10 );
		}
		ECopiaVenda tela = Gui.abre( ECopiaVenda.class, "Vendas", "Vendas", "Cópia de venda" );
		JButton btCopiar = Gui.campo( tela, "btCopiar" );

		Gui.clica( btCopiar );
		assertEquals( "Nenhuma Venda foi selecionada!", Gui.responde( "OK" ) );

		Gui.digita( tela, "txtCodVenda", "10001" );
		Gui.clica( btCopiar );
		Gui.responde( "Sim" );
		assertTrue( Gui.responde( "Sim" ).startsWith( "Venda copiada com sucesso!" ) );
		Gui.espera();
		// Only the source and the copy belong to this client, so the highest code is the copy's.
		int nova = ( (Number) Gui.valor( "SELECT MAX(CODVENDA) FROM VDVENDA WHERE TIPOVENDA='V' AND CODCLI=10001" ) ).intValue();
		try {
			assertEquals( 10001, Gui.valor( "SELECT CODCLI FROM VDVENDA WHERE TIPOVENDA='V' AND CODVENDA=?", nova ) );
			// The copy is status V1, not blocked and not in maintenance.
			assertEquals( "V1NN", Gui.valor( "SELECT STATUSVENDA || BLOQVENDA || EMMANUT FROM VDVENDA WHERE TIPOVENDA='V' AND CODVENDA=?", nova ) );
			// Both items are copied, and neither is flagged as in maintenance.
			assertEquals( 2, ( (Number) Gui.valor( "SELECT COUNT(*) FROM VDITVENDA WHERE TIPOVENDA='V' AND CODVENDA=? AND EMMANUT='N'", nova ) ).intValue() );
			EVendaNFeNFCe venda = (EVendaNFeNFCe) Aplicativo.telaPrincipal.getTela( EVendaNFeNFCe.class.getName() );
			assertEquals( String.valueOf( nova ), Gui.< javax.swing.JTextField >campo( venda, "txtCodVenda" ).getText().trim() );
			Gui.executa( venda::dispose );
		}
		finally {
			// This runs even when an assertion fails, so copies do not pile up between runs.
			Gui.sql( "DELETE FROM VDITVENDA WHERE TIPOVENDA='V' AND CODVENDA=?", nova );
			Gui.sql( "DELETE FROM VDVENDA WHERE TIPOVENDA='V' AND CODVENDA=?", nova );
		}
		Gui.executa( tela::dispose );
	}
}
