/*
 * Checks the manufactured-products balance screen. Products are seeded directly in the database, a
 * search is run, and the rows and the total field are read back. It checks which products are
 * listed, the value in each row, and that the total equals the sum of the value column.
 */
package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import erp.Gui;

import java.math.BigDecimal;

import javax.swing.JButton;

import org.freedom.componentes.JTextFieldFK;
import org.freedom.componentes.Tabela;
import org.junit.jupiter.api.Test;

/** Estoque > Saldos Fabricação: balance, average cost and value of the active manufactured products. */
class EConsSaldoFabricTest {

	@Test
	void listaOsProdutosDeFabricacaoAtivosComOCusto() throws Exception {

		DadosEstoque.base();
		// Only type "F" products are meant to be listed, so 4004, of type "P", must not appear.
		// 4003 is type "F" but is deactivated just below.
		DadosEstoque.produto( 4001, "F", 10, 2.5 );
		DadosEstoque.produto( 4002, "F", 4, 10 );
		DadosEstoque.produto( 4003, "F", 7, 1 );
		DadosEstoque.produto( 4004, "P", 7, 1 );
		Gui.sql( "UPDATE EQPRODUTO SET ATIVOPROD='N' WHERE CODEMP=1 AND CODPROD=4003" );
		EConsSaldoFabric tela = Gui.abre( EConsSaldoFabric.class, "Estoque", "Saldos Fabricação" );
		Tabela tab = Gui.campo( tela, "tab" );
		JTextFieldFK txtCustoTotal = Gui.campo( tela, "txtCustoTotal" );

		// The balance changes after the screen is already open. The 5,000 in the row therefore
		// shows that the search reads the database when btBuscar is clicked.
		Gui.sql( "UPDATE EQPRODUTO SET SLDPROD=5 WHERE CODEMP=1 AND CODPROD=4002" );
		Gui.executa( ( (JButton) Gui.campo( tela, "btBuscar" ) )::doClick );
		// Value is balance times cost: 10 × 2,50 = 25,00 here, and 5 × 10,00 = 50,00 for 4002.
		assertEquals( "4001 | R4001 | EST2 PRODUTO 4001 | 4001 | 10,000 | 2,50 | 25,00", DadosEstoque.linha( tab, "4001" ) );
		assertEquals( "4002 | R4002 | EST2 PRODUTO 4002 | 4001 | 5,000 | 10,00 | 50,00", DadosEstoque.linha( tab, "4002" ) );
		assertNull( DadosEstoque.linha( tab, "4003" ) );
		assertNull( DadosEstoque.linha( tab, "4004" ) );
		BigDecimal soma = BigDecimal.ZERO;
		for ( int l = 0; l < tab.getNumLinhas(); l++ ) {
			// Column 6 holds Brazilian-formatted text. Dropping the thousand dots and turning the
			// comma into a point makes it parsable: "1.250,00" becomes "1250.00".
			soma = soma.add( new BigDecimal( tab.getValor( l, 6 ).toString().trim().replace( ".", "" ).replace( ',', '.' ) ) );
		}
		// compareTo ignores scale, so 75.00 and 75 match. The sum covers every listed row, not
		// only the ones seeded here.
		assertEquals( 0, soma.compareTo( txtCustoTotal.getVlrBigDecimal() ) );
		Gui.executa( tela::dispose );
	}
}
