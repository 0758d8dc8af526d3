/*
 * Seeds two budgets of 18/03/2019 holding items of products 14051 and 14052, and links one item to
 * a sale. It then runs the adjustment from its button and checks the reserved balance in
 * EQSALDOPROD.
 */
package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import erp.Gui;

import java.sql.Time;

import javax.swing.JButton;

import org.junit.jupiter.api.Test;

/** Estoque › Ajuste de reservas: adds the items of the budgets of 18/03/2019 that became no sale to the reserved balance. */
class EProcessaAjusteReservaTest {

	@Test
	void reservaOsItensDosOrcamentosSemVenda() throws Exception {

		DadosProdutos.base();
		DadosProdutos.produto( 14051, "P", 10, 4 );
		DadosProdutos.produto( 14052, "P", 10, 4 );
		// Starting reserve of 1 for product 14051 in warehouse 1, to which the adjustment adds.
		Gui.sql( "INSERT INTO EQSALDOPROD (CODEMP, CODFILIAL, CODEMPPD, CODFILIALPD, CODPROD, CODEMPAX, CODFILIALAX, CODALMOX, SLDPROD, SLDRESPROD) "
				+ "VALUES (1, 1, 1, 1, 14051, 1, 1, 1, 20, 1)" );
		// budget, item, product, quantity, hour
		Object[][] itens = { { 14051, 1, 14051, 2, "10:00:00" }, { 14051, 2, 14051, 3, "16:30:59" }, { 14051, 3, 14051, 0, "10:00:00" },
				{ 14051, 4, 14051, 5, "16:31:00" }, { 14051, 5, 14052, 4, "10:00:00" }, { 14052, 1, 14051, 7, "10:00:00" } };
		for ( int orc = 14051; orc <= 14052; orc++ ) {
			Gui.sql( "INSERT INTO VDORCAMENTO (CODEMP, CODFILIAL, CODORC, DTORC, STATUSORC) VALUES (1, 1, ?, '2019-03-18', 'OV')", orc );
		}
		for ( Object[] i : itens ) {
			Gui.sql( "INSERT INTO VDITORCAMENTO (CODEMP, CODFILIAL, CODORC, CODITORC, CODEMPPD, CODFILIALPD, CODPROD, QTDITORC, DTINS, HINS) "
					+ "VALUES (1, 1, ?, ?, 1, 1, ?, ?, '2019-03-18', ?)", i[ 0 ], i[ 1 ], i[ 2 ], i[ 3 ], Time.valueOf( (String) i[ 4 ] ) );
		}
		// Sale link for item 1 of budget 14052, which keeps its 7 units out of the reserve.
		Gui.sql( "INSERT INTO VDVENDAORC (CODEMP, CODFILIAL, TIPOVENDA, CODVENDA, CODITVENDA, CODEMPOR, CODFILIALOR, CODORC, CODITORC) VALUES (1, 1, 'V', 14052, 1, 1, 1, 14052, 1)" );
		EProcessaAjusteReserva tela = Gui.abre( EProcessaAjusteReserva.class, "Estoque", "Ajuste de reservas" );

		Gui.executa( ( (JButton) Gui.campo( tela, "btProcessar" ) )::doClick );
		// Only the success prefix is checked, not the count after Qtd.Itens.
		assertTrue( DadosProdutos.status( tela, "Ajustes processados" ).startsWith( "Ajustes processados com sucesso! - Qtd.Itens: " ) );
		// The expected 6 is 1 + 2 + 3. Items 1 (2 units, 10:00) and 2 (3 units, 16:30:59) count
		// and item 3 adds 0. Item 4, with 5 units at 16:31:00, does not count, and neither do the
		// sold 7 units.
		assertEquals( "6.00000", Gui.valor( "SELECT SLDRESPROD FROM EQSALDOPROD WHERE CODPROD=14051" ).toString() );
		// Product 14052 had no balance row and gets none, even with 4 units in a budget without a
		// sale.
		assertEquals( 0, ( (Number) Gui.valor( "SELECT COUNT(*) FROM EQSALDOPROD WHERE CODPROD=14052" ) ).intValue() );
		Gui.executa( tela::dispose );
	}
}
