/*
 * Drives the inventory edit screen through the GUI helpers. It seeds two inventory rows dated
 * 2044-04-15, checks that loading needs a date, then edits the grid and checks in EQINVPROD that
 * Save writes only the marked row. It then moves the negative quantity onto the highlighted row
 * and saves both rows.
 */
package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;

import erp.Gui;

import java.math.BigDecimal;

import javax.swing.JButton;

import org.freedom.componentes.JTextFieldFK;
import org.freedom.componentes.Tabela;
import org.junit.jupiter.api.Test;

/** Estoque > Inventários > Inventários gerados > Edição de Inventários: the date's items in a grid, the selected ones saved. */
class EEdtInventarioTest {

	@Test
	void salvaAQuantidadeDoItemSelecionadoEPedeAData() throws Exception {

		DadosEstoque.base();
		DadosEstoque.produto( 4001, "P", 0, 2 );
		DadosEstoque.produto( 4002, "P", 0, 3 );
		DadosEstoque.inventario( 4001, 4001, "2044-04-15", 5, 2 );
		DadosEstoque.inventario( 4002, 4002, "2044-04-15", -2, 3 );
		EEdtInventario tela = Gui.abre( EEdtInventario.class, "Estoque", "Inventários", "Inventários gerados", "Edição de Inventários" );
		Tabela tab = Gui.campo( tela, "tabManut" );

		Gui.clica( Gui.campo( tela, "btCarregaGridManut" ) );
		assertEquals( "Não foi informado a data do inventário! ", Gui.responde( "OK" ) );

		Gui.digita( tela, "txtDatainv", "15/04/2044" );
		assertEquals( 2, tab.getNumLinhas() );
		assertEquals( "4002 | R4002 |  | 7894002 | EST2 PRODUTO 4002 | 4001 | 4001 | 4001 | 0 | -2.00000 | 3.00000 | 4002 | false", DadosEstoque.linha( tab, 1 ) );
		// The negative total is the quantity times the value in the next column. Row 4002 holds -2
		// and 3, so the screen shows -6,00.
		assertEquals( "-6,00", ( (JTextFieldFK) Gui.campo( tela, "txtVlrTotNegSel" ) ).getVlrString().trim() );
		Gui.executa( () -> {
			// Column 9 holds the quantity and column 12 the mark. Only row 0 is marked, so the 9
			// typed into row 1 never reaches the database, as the assertion on 4002 shows.
			tab.setValor( new BigDecimal( "8" ), 0, 9 );
			tab.setValor( Boolean.TRUE, 0, 12 );
			tab.setValor( new BigDecimal( "9" ), 1, 9 );
		} );
		Gui.executa( ( (JButton) Gui.campo( tela, "btSalvar" ) )::doClick );
		assertEquals( "8.00000 8.00000 0.00000 E", Gui.valor( "SELECT QTDINVP||' '||SLDDIGINVP||' '||SLDATUALINVP||' '||FLAG FROM EQINVPROD WHERE CODEMP=1 AND CODINVPROD=4001" ) );
		assertEquals( -2.0, DadosEstoque.num( "SELECT QTDINVP FROM EQINVPROD WHERE CODEMP=1 AND CODINVPROD=4002" ) );
		// Save clears the mark of the row it wrote.
		assertEquals( "false", String.valueOf( tab.getValor( 0, 12 ) ) );
		// The negative total moves onto the row highlighted without a click; Save keeps both rows.
		Gui.executa( () -> tab.setLinhaSel( 0 ) );
		Gui.clica( Gui.campo( tela, "btAjustQtdNeg" ) );
		Gui.responde( "Sim" );
		Gui.executa( ( (JButton) Gui.campo( tela, "btSalvar" ) )::doClick );
		// The 8 from the first save plus the -2 of item 4002 gives 6, and 4002 drops to 0.
		assertEquals( 6.0, DadosEstoque.num( "SELECT QTDINVP FROM EQINVPROD WHERE CODEMP=1 AND CODINVPROD=4001" ) );
		assertEquals( 0.0, DadosEstoque.num( "SELECT QTDINVP FROM EQINVPROD WHERE CODEMP=1 AND CODINVPROD=4002" ) );
		Gui.executa( tela::dispose );
	}
}
