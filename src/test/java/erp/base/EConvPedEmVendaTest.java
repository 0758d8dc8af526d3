/*
 * Checks the screen that merges a client's sales of the day into one new sale. Two sales with two
 * items each are seeded for a dedicated client. The test then walks through the validation
 * messages, selects every sale, and confirms the merge and the edit prompt. Finally it checks that
 * the sources are gone, the new sale has all four items and their total, and the sales screen
 * opened on it.
 */
package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;

import erp.Gui;
import erp.telas.Aplicativo;

import java.math.BigDecimal;
import java.sql.Date;
import java.time.LocalDate;

import javax.swing.JButton;

import org.freedom.componentes.Tabela;
import org.junit.jupiter.api.Test;

/** Merges a client's sales of the day into one new sale from Vendas › Pedidos › Converter pedidos em vendas, deleting the sources. */
class EConvPedEmVendaTest {

	@Test
	void juntaAsVendasSelecionadasNumaNovaEApagaAsOrigens() throws Exception {

		// Copies left by an interrupted run: their codes are the highest plus one, their client is ours.
		Gui.sql( "DELETE FROM VDITVENDA I WHERE EXISTS (SELECT 1 FROM VDVENDA V WHERE V.CODEMP=I.CODEMP AND V.CODFILIAL=I.CODFILIAL AND V.TIPOVENDA=I.TIPOVENDA "
				+ "AND V.CODVENDA=I.CODVENDA AND V.CODCLI=10021)" );
		// Items are removed before their sales, and sales before the client they reference.
		Gui.sql( "DELETE FROM VDVENDA WHERE CODCLI=10021" );
		Gui.sql( "DELETE FROM VDCLIENTE WHERE CODCLI=10021" );
		Gui.sql( "INSERT INTO VDCLIENTE (CODEMP, CODFILIAL, CODCLI, RAZCLI) VALUES (1, 1, 10021, 'Cliente 10021')" );
		// Sales 10021 and 10022 are dated today, status P1. Each has two items of 1 × 5, so the
		// merge must hold 4 items totalling 20.
		for ( int v = 10021; v <= 10022; v++ ) {
			Gui.sql( "INSERT INTO VDVENDA (CODEMP, CODFILIAL, TIPOVENDA, CODVENDA, CODEMPCL, CODFILIALCL, CODCLI, CODTIPOMOV, DTEMITVENDA, STATUSVENDA) "
					+ "VALUES (1, 1, 'V', ?, 1, 1, 10021, 501, ?, 'P1')", v, Date.valueOf( LocalDate.now() ) );
			for ( int it = 1; it <= 2; it++ ) {
				Gui.sql( "INSERT INTO VDITVENDA (CODEMP, CODFILIAL, TIPOVENDA, CODVENDA, CODITVENDA, CODPROD, QTDITVENDA, PRECOITVENDA, VLRPRODITVENDA, "
						+ "VLRDESCITVENDA, VLRLIQITVENDA) VALUES (1, 1, 'V', ?, ?, 10021, 1, 5, 5, 0, 5)", v, it );
			}
		}
		EConvPedEmVenda tela = Gui.abre( EConvPedEmVenda.class, "Vendas", "Pedidos", "Converter pedidos em vendas" );
		JButton btGerarNF = Gui.campo( tela, "btGerarNF" );
		Tabela tab = Gui.campo( tela, "tabManut" );

		// With no client typed, the button only reports the missing client.
		Gui.clica( btGerarNF );
		assertEquals( "Cliente precisa ser informado!", Gui.responde( "OK" ) );

		Gui.digita( tela, "txtCodCli", "10021" );
		// Typing the client loads both of its sales into the grid.
		assertEquals( 2, tab.getNumLinhas() );
		Gui.clica( btGerarNF );
		assertEquals( "Nenhuma venda selecionada!", Gui.responde( "OK" ) );
		// The rejected attempt must have removed no sale.
		assertEquals( 2, ( (Number) Gui.valor( "SELECT COUNT(*) FROM VDVENDA WHERE CODCLI=10021" ) ).intValue() );
		Gui.clica( Gui.campo( tela, "btSelTodos" ) );
		// Selecting all raises a message that must be dismissed before the next click.
		Gui.responde( "OK" );
		Gui.clica( btGerarNF );
		assertEquals( "Deseja apagar a(s) Venda(s) selecionada(s)?", Gui.responde( "Sim" ) );
		// The merged sale already exists once deletion is confirmed, so the client's highest code
		// is its code. It is read before the next dialog so the expected message can be built.
		int nova = ( (Number) Gui.valor( "SELECT MAX(CODVENDA) FROM VDVENDA WHERE TIPOVENDA='V' AND CODCLI=10021" ) ).intValue();
		try {
			assertEquals( "Venda '" + nova + "' gerada com sucesso!!!\n\nDeseja edita-la?", Gui.responde( "Sim" ) );
			// Answering "Sim" opens the sales screen, and the test waits for it before querying.
			Gui.espera();
			assertEquals( 0, ( (Number) Gui.valor( "SELECT COUNT(*) FROM VDVENDA WHERE CODVENDA BETWEEN 10021 AND 10022" ) ).intValue() );
			assertEquals( 10021, Gui.valor( "SELECT CODCLI FROM VDVENDA WHERE TIPOVENDA='V' AND CODVENDA=?", nova ) );
			assertEquals( 4, ( (Number) Gui.valor( "SELECT COUNT(*) FROM VDITVENDA WHERE TIPOVENDA='V' AND CODVENDA=?", nova ) ).intValue() );
			// 2 sales × 2 items × 5 = 20.
			assertEquals( 0, new BigDecimal( "20" ).compareTo( (BigDecimal) Gui.valor( "SELECT VLRLIQVENDA FROM VDVENDA WHERE TIPOVENDA='V' AND CODVENDA=?", nova ) ) );
			EVendaNFeNFCe venda = (EVendaNFeNFCe) Aplicativo.telaPrincipal.getTela( EVendaNFeNFCe.class.getName() );
			assertEquals( String.valueOf( nova ), Gui.< javax.swing.JTextField >campo( venda, "txtCodVenda" ).getText().trim() );
			Gui.executa( venda::dispose );
		}
		finally {
			// This runs even when an assertion fails, so the merged sale does not survive into the
			// next run.
			Gui.sql( "DELETE FROM VDITVENDA WHERE TIPOVENDA='V' AND CODVENDA=?", nova );
			Gui.sql( "DELETE FROM VDVENDA WHERE TIPOVENDA='V' AND CODVENDA=?", nova );
		}
		Gui.executa( tela::dispose );
	}
}
