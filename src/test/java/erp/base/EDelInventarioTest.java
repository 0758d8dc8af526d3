/*
 * Checks inventory deletion by date. Three inventories are seeded on two dates. The screen is
 * opened twice, first with an empty date and then with 13/04/2044. Each run waits for the success
 * label before counting the test's inventory rows.
 */
package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;

import erp.Gui;

import javax.swing.JButton;

import org.freedom.componentes.JLabelPad;
import org.junit.jupiter.api.Test;

/** Estoque > Inventários > Inventários gerados > Deleção de Inventários: deletes the date's inventory. */
class EDelInventarioTest {

	@Test
	void deletaOInventarioDaDataESemDataNada() throws Exception {

		DadosEstoque.base();
		DadosEstoque.produto( 4001, "P", 0, 2 );
		DadosEstoque.produto( 4002, "P", 0, 2 );
		// Two inventories fall on 13/04/2044 and one on 14/04/2044.
		DadosEstoque.inventario( 4001, 4001, "2044-04-13", 5, 2 );
		DadosEstoque.inventario( 4002, 4002, "2044-04-13", 6, 2 );
		DadosEstoque.inventario( 4003, 4001, "2044-04-14", 7, 2 );

		for ( String data : new String[] { "", "13/04/2044" } ) {
			EDelInventario tela = Gui.abre( EDelInventario.class, "Estoque", "Inventários", "Inventários gerados", "Deleção de Inventários" );
			JLabelPad lbStatus = Gui.campo( tela, "lbStatus" );
			Gui.digita( tela, "txtDataInv", data );
			Gui.executa( ( (JButton) Gui.campo( tela, "btProcessar" ) )::doClick );
			// The same success text appears even when the date is empty.
			DadosEstoque.ate( () -> lbStatus.getText().equals( "Inventário deletado com sucesso!" ) );
			// With no date, all 3 rows remain. With 13/04, both of that day go and 1 remains. The
			// count comes back as a Long, hence 3L and 1L.
			assertEquals( data.isEmpty() ? 3L : 1L, Gui.valor( "SELECT COUNT(*) FROM EQINVPROD WHERE CODEMP=1 AND CODINVPROD" + DadosEstoque.MEUS ) );
			Gui.executa( tela::dispose );
		}
		// The 14/04 inventory must be untouched.
		assertEquals( 7.0, DadosEstoque.num( "SELECT QTDINVP FROM EQINVPROD WHERE CODEMP=1 AND DATAINVP='2044-04-14'" ) );
	}
}
