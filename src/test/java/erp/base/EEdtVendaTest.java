/*
 * Tests the sales maintenance grid through the GUI helpers. Before each test, three sales of
 * client 10051 are inserted and loaded into the shared grid. The tests save typed edits of the
 * marked rows, delete sales and check that the quantities of their stock movements return to the
 * balances, and print the grid. Rows are found by sale code and marked by a click.
 */
package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import erp.Gui;

import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.sql.Date;
import java.time.LocalDate;

import javax.swing.JButton;

import org.freedom.componentes.Tabela;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Vendas › Vendas › Manutenção de vendas: the day's sales of a client in a grid, saved, deleted (their stock comes back) and printed from it. */
class EEdtVendaTest {

	/**
	 * Grid column indexes for the document number, the freight and the sale code.
	 */
	private static final int DOCVENDA = 11, FRETE = 25, CODVENDA = 3;

	private EEdtVenda tela;

	private Tabela tab;

	@BeforeEach
	void vendas() throws Exception {

		// Items are removed before their sales, then the client is replaced, so each run starts
		// from the same rows.
		Gui.sql( "DELETE FROM VDITVENDA WHERE CODVENDA BETWEEN 10051 AND 10053" );
		Gui.sql( "DELETE FROM VDVENDA WHERE CODVENDA BETWEEN 10051 AND 10053" );
		Gui.sql( "DELETE FROM VDCLIENTE WHERE CODCLI=10051" );
		Gui.sql( "INSERT INTO VDCLIENTE (CODEMP, CODFILIAL, CODCLI, RAZCLI) VALUES (1, 1, 10051, 'Cliente da manutenção 10051')" );
		for ( int v = 10051; v <= 10053; v++ ) {
			// For each sale: only 10052 gets fiscal document 55 and NFe key 123, and only 10053 is
			// blocked. DOCVENDA is v − 10050 (1, 2, 3), and all three share emission 02/03/2026,
			// exit 03/03/2026 and net 40.
			Gui.sql( "INSERT INTO VDVENDA (CODEMP, CODFILIAL, TIPOVENDA, CODVENDA, CODEMPCL, CODFILIALCL, CODCLI, CODDOCFISC, SERIE, DOCVENDA, "
					+ "CHAVENFECTE, STATUSVENDA, BLOQVENDA, DTINS, DTEMITVENDA, DTSAIDAVENDA, VLRLIQVENDA) VALUES (1, 1, 'V', ?, 1, 1, 10051, ?, '1', ?, ?, 'V2', ?, ?, ?, ?, 40)",
					v, v == 10052 ? "55" : "65", v - 10050, v == 10052 ? "123" : null, v == 10053 ? "S" : "N", Date.valueOf( LocalDate.now() ),
					Date.valueOf( "2026-03-02" ), Date.valueOf( "2026-03-03" ) );
			// Each sale gets one item of product 10051, quantity 1.
			Gui.sql( "INSERT INTO VDITVENDA (CODEMP, CODFILIAL, TIPOVENDA, CODVENDA, CODITVENDA, CODPROD, QTDITVENDA) VALUES (1, 1, 'V', ?, 1, 10051, 1)", v );
		}
		tela = Gui.abre( EEdtVenda.class, "Vendas", "Vendas", "Manutenção de vendas" );
		tab = Gui.campo( tela, "tabManut" );
		Gui.digita( tela, "txtCodCli", "10051" );
		Gui.executa( ( (JButton) Gui.campo( tela, "btCarregaGridManut" ) )::doClick );
		assertEquals( 3, tab.getNumLinhas() );
	}

	@Test
	void gravaAsEdicoesDasVendasMarcadasEConfereAChaveDaNFe() throws Exception {

		edita( linha( 10051 ), DOCVENDA, "777" );
		// The freight is typed with a decimal comma and stored as 12.50.
		edita( linha( 10051 ), FRETE, "12,50" );
		clicaLinha( linha( 10051 ) );
		Gui.clica( Gui.campo( tela, "btSalvar" ) );
		Gui.espera();
		assertEquals( 777, Gui.valor( "SELECT DOCVENDA FROM VDVENDA WHERE CODVENDA=10051" ) );
		assertEquals( 0, new BigDecimal( "12.50" ).compareTo( (BigDecimal) Gui.valor( "SELECT VLRFRETEVENDA FROM VDVENDA WHERE CODVENDA=10051" ) ) );

		edita( linha( 10052 ), FRETE, "9" );
		clicaLinha( linha( 10052 ) );
		Gui.clica( Gui.campo( tela, "btSalvar" ) );
		// Sale 10052 carries document 55 with key 123, so Save refuses it, naming series 1 and doc
		// 2, and its freight stays null.
		assertTrue( Gui.responde( "OK" ).startsWith( "Chave NFe inválida para:\nSérie: 1\nDoc: 2" ) );
		assertEquals( null, Gui.valor( "SELECT VLRFRETEVENDA FROM VDVENDA WHERE CODVENDA=10052" ) );
		Gui.executa( tela::dispose );
	}

	@Test
	void excluiAVendaDaLinhaSelecionadaMenosABloqueadaEDevolveOEstoque() throws Exception {

		// The sales took from 10 in stock: 10051 2 and the cancelled 10053 4 units of product 10051, 10052 3 of product 10052.
		Gui.sql( "DELETE FROM EQMOVPROD WHERE CODMOVPROD BETWEEN 10051 AND 10053 OR CODPROD BETWEEN 10051 AND 10052" );
		for ( int p = 10051; p <= 10052; p++ ) {
			Gui.sql( "DELETE FROM EQSALDOPROD WHERE CODPROD=?", p );
			Gui.sql( "DELETE FROM EQPRODUTO WHERE CODPROD=?", p );
			// Product 10051 starts at 4 and product 10052 at 7, both in the product and in
			// warehouse 10051.
			Gui.sql( "INSERT INTO EQPRODUTO (CODEMP, CODFILIAL, CODPROD, DESCPROD, SLDPROD, SLDLIQPROD) VALUES (1, 1, ?, ?, ?, ?)", p, "Produto " + p, p == 10051 ? 4 : 7,
					p == 10051 ? 4 : 7 );
			DadosEstoque.saldo( p, 10051, p == 10051 ? 4 : 7 );
		}
		for ( int v = 10051; v <= 10053; v++ ) {
			// Movement v holds sale v with quantity v − 10049, giving 2, 3 and 4. Only the
			// movement of 10052 is for product 10052.
			Gui.sql( "INSERT INTO EQMOVPROD (CODEMP, CODFILIAL, CODMOVPROD, CODEMPVD, CODFILIALVD, TIPOVENDA, CODVENDA, CODITVENDA, CODEMPPD, CODFILIALPD, CODPROD, "
					+ "CODEMPAX, CODFILIALAX, CODALMOX, TIPOMOVPROD, ESTOQMOVPROD, QTDMOVPROD) VALUES (1, 1, ?, 1, 1, 'V', ?, 1, 1, 1, ?, 1, 1, 10051, 'S', 'S', ?)", v, v,
					v == 10052 ? 10052 : 10051, v - 10049 );
		}
		JButton btExcluir = Gui.campo( tela, "btExcluirManut" );
		Gui.clica( btExcluir );
		assertEquals( "Selecione uma linha para excluir!", Gui.responde( "OK" ) );
		clicaLinha( linha( 10053 ) );
		Gui.clica( btExcluir );
		// The blocked sale is refused before any confirmation is asked.
		assertEquals( "Esta Venda encontra-se bloqueada!", Gui.responde( "OK" ) );

		for ( int v = 10051; v <= 10052; v++ ) {
			clicaLinha( linha( v ) );
			Gui.clica( btExcluir );
			assertEquals( "Deseja realmente excluir esta Venda?", Gui.responde( "Sim" ) );
			Gui.espera();
		}
		assertEquals( 1, tab.getNumLinhas() );
		assertEquals( "10053 ", Gui.valor( "SELECT LIST(CODVENDA || ' ', '') FROM (SELECT DISTINCT CODVENDA FROM VDITVENDA WHERE CODVENDA BETWEEN 10051 AND 10053)" ) );
		assertEquals( 1, ( (Number) Gui.valor( "SELECT COUNT(*) FROM VDVENDA WHERE CODVENDA BETWEEN 10051 AND 10053" ) ).intValue() );
		// Deleting 10051 and 10052 gives back 4 + 2 = 6 and 7 + 3 = 10, the same in both balances.
		assertEquals( "6.00000 6.00000|10.00000 10.00000", saldos() );

		Gui.sql( "UPDATE VDVENDA SET STATUSVENDA='CV', BLOQVENDA='N' WHERE CODVENDA=10053" );
		Gui.executa( ( (JButton) Gui.campo( tela, "btCarregaGridManut" ) )::doClick );
		clicaLinha( linha( 10053 ) );
		Gui.clica( btExcluir );
		// Once cancelled and unblocked, 10053 first warns and then still asks to confirm. Its 4
		// units bring product 10051 to 10.
		assertEquals( "Venda está cancelada!", Gui.responde( "OK" ) );
		assertEquals( "Deseja realmente excluir esta Venda?", Gui.responde( "Sim" ) );
		Gui.espera();
		assertEquals( "10.00000 10.00000|10.00000 10.00000", saldos() );
		Gui.executa( tela::dispose );
	}

	/** The balances of products 10051 and 10052, the product's and the warehouse's. */
	private static Object saldos() throws Exception {

		// Returns one 'product balance warehouse balance' pair per product, ordered by code and
		// joined with '|'.
		return Gui.valor( "SELECT LIST(SLD, '|') FROM (SELECT P.SLDPROD||' '||S.SLDPROD SLD FROM EQPRODUTO P JOIN EQSALDOPROD S ON S.CODPROD=P.CODPROD "
				+ "WHERE P.CODPROD BETWEEN 10051 AND 10052 ORDER BY P.CODPROD)" );
	}

	@Test
	void imprimeAGradeComoEla() throws Exception {

		// The 888 is typed but not saved, and the report below shows it.
		edita( linha( 10052 ), DOCVENDA, "888" );
		Gui.clica( Gui.campo( tela, "btImprimir" ) );
		String texto = Gui.relatorio();
		assertTrue( texto.contains( "10051|V2|10051|Cliente da manutenção 10051|1|1|02/03/2026|03/03/2026|40,00|N|" ), texto );
		assertTrue( texto.contains( "10052|V2|10051|Cliente da manutenção 10051|1|888|" ), texto );
		// Rows must print in sale code order.
		assertTrue( texto.indexOf( "10051|V2" ) < texto.indexOf( "10052|V2" ) && texto.indexOf( "10052|V2" ) < texto.indexOf( "10053|V2" ), texto );
		Gui.executa( tela::dispose );
	}

	private int linha( int codVenda ) {

		for ( int i = 0; i < tab.getNumLinhas(); i++ ) {
			// Matches only when the cell holds an Integer equal to the code; a sale that is
			// missing fails the test.
			if ( Integer.valueOf( codVenda ).equals( tab.getValor( i, CODVENDA ) ) ) {
				return i;
			}
		}
		throw new AssertionError( "a venda " + codVenda + " não está na grade" );
	}

	/** A click on the row's client column, which marks the row. */
	private void clicaLinha( int lin ) throws Exception {

		Gui.executa( () -> {
			// Selects the row on column 7 and then sends one mouse click to the grid, all on the
			// event thread.
			tab.changeSelection( lin, 7, false, false );
			tab.dispatchEvent( new MouseEvent( tab, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 1, 1, 1, false ) );
		} );
	}

	/** Types texto into the grid's cell as the user does. */
	private void edita( int lin, int col, String texto ) throws Exception {

		Gui.executa( () -> Gui.edita( tab, lin, col, texto ) );
	}
}
