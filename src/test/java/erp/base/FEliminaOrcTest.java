/*
 * Sets up three quotes with one item and one sale link each, two of seller 10151 and one of seller
 * 10152, then runs the screen for May 2024 and seller 10151. A reversed period is refused first.
 * After confirming, only quote 10153 remains in the quote, item and link tables.
 */
package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;

import erp.Gui;

import javax.swing.JButton;

import org.junit.jupiter.api.Test;

/** Vendas › Orçamentos › Eliminar orçamentos: deletes one agent's quotes of the period with their items and sale links. */
class FEliminaOrcTest {

	@Test
	void eliminaOsOrcamentosDoComissionadoNoPeriodo() throws Exception {

		// Clears leftovers of an earlier run in the range, with links and items deleted before
		// their quotes.
		Gui.sql( "DELETE FROM VDVENDAORC WHERE CODORC BETWEEN 10151 AND 10153" );
		Gui.sql( "DELETE FROM VDITORCAMENTO WHERE CODORC BETWEEN 10151 AND 10153" );
		Gui.sql( "DELETE FROM VDORCAMENTO WHERE CODORC BETWEEN 10151 AND 10153" );
		Gui.sql( "DELETE FROM VDVENDEDOR WHERE CODVEND=10151" );
		Gui.sql( "INSERT INTO VDVENDEDOR (CODEMP, CODFILIAL, CODVEND, NOMEVEND) VALUES (1, 1, 10151, 'Comissionado 10151')" );
		for ( int o = 10151; o <= 10153; o++ ) {
			Gui.sql( "INSERT INTO VDORCAMENTO (CODEMP, CODFILIAL, CODORC, CODCLI, CODEMPVD, CODFILIALVD, CODVEND, DTORC) VALUES (1, 1, ?, 10151, 1, 1, ?, '2024-05-10')",
					o, o == 10153 ? 10152 : 10151 );
			Gui.sql( "INSERT INTO VDITORCAMENTO (CODEMP, CODFILIAL, CODORC, CODITORC, CODPROD, QTDITORC) VALUES (1, 1, ?, 1, 10151, 1)", o );
			Gui.sql( "INSERT INTO VDVENDAORC (CODEMP, CODFILIAL, TIPOVENDA, CODVENDA, CODITVENDA, CODEMPOR, CODFILIALOR, CODORC, CODITORC) VALUES (1, 1, 'V', 10151, ?, 1, 1, ?, 1)",
					o - 10150, o );
		}
		FEliminaOrc tela = Gui.abre( FEliminaOrc.class, "Vendas", "Orçamentos", "Eliminar orçamentos" );
		JButton btExecutar = Gui.campo( tela, "btExecutar" );
		Gui.digita( tela, "txtDtIni", "31/05/2024" );
		// An end date before the start date must be refused before anything is deleted.
		Gui.digita( tela, "txtDtFim", "01/05/2024" );
		Gui.clica( btExecutar );
		assertEquals( "Data final inferior a inicial!", Gui.responde( "OK" ) );

		Gui.digita( tela, "txtDtIni", "01/05/2024" );
		Gui.digita( tela, "txtDtFim", "31/05/2024" );
		Gui.digita( tela, "txtCodVend", "10151" );
		Gui.clica( btExecutar );
		assertEquals( "Confirma a exclusão do(s) Orçamento(s)?", Gui.responde( "Sim" ) );
		assertEquals( "Exclusão concluida!", Gui.responde( "OK" ) );
		for ( String tabela : new String[] { "VDORCAMENTO", "VDITORCAMENTO", "VDVENDAORC" } ) {
			// LIST of the codes left in each table gives only 10153; the table name labels a
			// failure.
			assertEquals( "10153", Gui.valor( "SELECT LIST(CODORC) FROM " + tabela + " WHERE CODORC BETWEEN 10151 AND 10153" ), tabela );
		}
		Gui.executa( tela::dispose );
	}
}
