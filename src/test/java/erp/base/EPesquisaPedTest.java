/*
 * Seeds three February orders of client 10071 with pedidos, opens the order search filtered on
 * them with pesquisa, and picks a row with seleciona. These helpers are static because
 * EPedidoSimplTest reuses them. The @BeforeEach step runs pedidos and pesquisa, so each test
 * starts with the three orders listed. One test filters by closed status, previews the grid and
 * checks that the start date is required; the other links a sale to order 10071 and opens it from
 * the selected row.
 */
package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import erp.Gui;

import javax.swing.JButton;
import javax.swing.JTextField;

import org.freedom.componentes.JCheckBoxPad;
import org.freedom.componentes.Tabela;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Vendas › Pedidos › Pesquisa de pedidos: a client's orders of the period, by status, printed, and the sale of one. */
class EPesquisaPedTest {

	/**
	 * Search screen, opened anew before each test by abre.
	 */
	private EPesquisaPed tela;

	/**
	 * Result grid of the search: column 1 holds the order code and column 7 the status text.
	 */
	private Tabela tab;

	/** Orders 10071 open, 10072 closed and 10073 cancelled of client 10071, in February. */
	static void pedidos() throws Exception {

		// Linked rows go first, then orders, then clients, so the same codes can be inserted again
		// on every run.
		Gui.sql( "DELETE FROM VDVENDAPED WHERE CODPED BETWEEN 10071 AND 10073" );
		Gui.sql( "DELETE FROM VDITPEDIDO WHERE CODPED BETWEEN 10071 AND 10073" );
		Gui.sql( "DELETE FROM VDPEDIDO WHERE CODPED BETWEEN 10071 AND 10073" );
		Gui.sql( "DELETE FROM VDCLIENTE WHERE CODCLI BETWEEN 10071 AND 10072" );
		Gui.sql( "INSERT INTO VDCLIENTE (CODEMP, CODFILIAL, CODCLI, RAZCLI, NOMECLI, CODPAIS, CNPJCLI, ATIVOCLI, PESSOACLI) "
				+ "VALUES (1, 1, 10071, 'Cliente dos pedidos 10071', 'Pedidos 10071', 1, '10071000000100', 'S', 'J')" );
		// Status by order code: 10071 '*' (open), 10072 'F' (closed), 10073 'C' (cancelled).
		String[] status = { "*", "F", "C" };
		for ( int p = 10071; p <= 10073; p++ ) {
			// The date is 2026-02-0 followed by p - 10066, so 10071 falls on 05/02, 10072 on 06/02
			// and 10073 on 07/02; each order totals 50.
			Gui.sql( "INSERT INTO VDPEDIDO (CODEMP, CODFILIAL, CODPED, CODEMPCL, CODFILIALCL, CODCLI, DTEMITPED, STATUSPED, STATUSFIN, VLRPRODPED, "
					+ "VLRDESCITPED, VLRLIQPED) VALUES (1, 1, ?, 1, 1, 10071, ?, ?, 'A', 50, 0, 50)", p, java.sql.Date.valueOf( "2026-02-0" + ( p - 10066 ) ),
					status[ p - 10071 ] );
			// One item per order: 5 units at 10, matching the order's total of 50.
			Gui.sql( "INSERT INTO VDITPEDIDO (CODEMP, CODFILIAL, CODPED, CODITPED, CODPROD, QTDITPED, PRECOITPED, VLRPRODITPED, VLRDESCITPED, VLRLIQITPED) "
					+ "VALUES (1, 1, ?, 1, 10071, 5, 10, 50, 0, 50)", p );
		}
	}

	/** The screen from its menu entry, searching February's orders of client 10071. */
	static EPesquisaPed pesquisa() throws Exception {

		EPesquisaPed tela = Gui.abre( EPesquisaPed.class, "Vendas", "Pedidos", "Pesquisa de pedidos" );
		Gui.digita( tela, "txtDtIni", "01/02/2026" );
		Gui.digita( tela, "txtDtFim", "28/02/2026" );
		Gui.digita( tela, "txtCodCli", "10071" );
		Gui.executa( ( (JButton) Gui.campo( tela, "btBusca" ) )::doClick );
		return tela;
	}

	/** Selects the grid's row of that order. */
	static void seleciona( EPesquisaPed tela, int codPed ) throws Exception {

		Tabela tab = Gui.campo( tela, "tab" );
		Gui.executa( () -> {
			for ( int i = 0; i < tab.getNumLinhas(); i++ ) {
				// Column 1 holds the code as an Integer, so it is compared with equals against the
				// boxed codPed; when no row matches, the selection is left as it was.
				if ( Integer.valueOf( codPed ).equals( tab.getValor( i, 1 ) ) ) {
					tab.setLinhaSel( i );
				}
			}
		} );
	}

	@BeforeEach
	void abre() throws Exception {

		pedidos();
		tela = pesquisa();
		tab = Gui.campo( tela, "tab" );
	}

	@Test
	void buscaOsPedidosPorStatusEImprimeAGrade() throws Exception {

		// All three orders are listed; the cancelled one is in row 2 and its status text starts
		// with a space.
		assertEquals( 3, tab.getNumLinhas() );
		assertEquals( " CANCELADO", tab.getValor( 2, 7 ) );
		JCheckBoxPad cbFechado = Gui.campo( tela, "cbStsPedFechado" );
		// Ticking only the closed status narrows the next search to 10072.
		Gui.executa( () -> cbFechado.setVlrString( "S" ) );
		Gui.executa( ( (JButton) Gui.campo( tela, "btBusca" ) )::doClick );
		assertEquals( 1, tab.getNumLinhas() );
		assertEquals( 10072, tab.getValor( 0, 1 ) );

		Gui.clica( Gui.campo( tela, "btPrevimp" ) );
		String texto = Gui.previa();
		// The preview carries 10072 with its date 06/02 and the client's name, and the items total
		// of 50,00 is checked on the next line.
		assertTrue( texto.contains( "|   10072 | 06/02/2026 |" ) && texto.contains( "Pedidos 10071" ), texto );
		assertTrue( texto.contains( "Valor total de itens:" ) && texto.contains( "50,00" ), texto );

		// With the start date cleared, the search stops on a message instead of listing.
		Gui.digita( tela, "txtDtIni", "" );
		Gui.clica( Gui.campo( tela, "btBusca" ) );
		assertEquals( "Digite a data inicial!", Gui.responde( "OK" ) );
		Gui.executa( tela::dispose );
	}

	@Test
	void mostraAVendaDoPedidoSelecionado() throws Exception {

		// Deleted first so that the insert below also works on a repeated run.
		Gui.sql( "DELETE FROM VDVENDA WHERE CODVENDA=10071" );
		Gui.sql( "INSERT INTO VDVENDA (CODEMP, CODFILIAL, TIPOVENDA, CODVENDA, CODCLI, DOCVENDA, VLRLIQVENDA) VALUES (1, 1, 'V', 10071, 10071, 7071, 50)" );
		// Links item 1 of sale 10071 to item 1 of order 10071, which lets btConsVenda find the
		// sale from the selected order.
		Gui.sql( "INSERT INTO VDVENDAPED (CODEMP, CODFILIAL, TIPOVENDA, CODVENDA, CODITVENDA, CODEMPPE, CODFILIALPE, CODPED, CODITPED) "
				+ "VALUES (1, 1, 'V', 10071, 1, 1, 1, 10071, 1)" );
		seleciona( tela, 10071 );
		Gui.clica( Gui.campo( tela, "btConsVenda" ) );
		DLConsultaVenda dl = Gui.janela( DLConsultaVenda.class );
		assertEquals( "10071", ( (JTextField) Gui.campo( dl, "txtCodVenda" ) ).getText().trim() );
		// DOCVENDA 7071 from the insert above shows that the dialog loaded that sale.
		assertEquals( "7071", ( (JTextField) Gui.campo( dl, "txtDocVenda" ) ).getText().trim() );
		Gui.executa( dl::dispose );
		Gui.executa( tela::dispose );
	}
}
