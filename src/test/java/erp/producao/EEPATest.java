/*
 * Drives the finished-product entry screen against the database. It clears and seeds a stockroom
 * and two products, points the production preferences at a movement type, enters three quantities
 * and then a zero one through the screen, and checks the stock movements and balances the entries
 * left. The Gui helper opens the screen, types into named fields, clicks buttons and answers the
 * message dialog each save raises.
 */
package erp.producao;

import static org.junit.jupiter.api.Assertions.assertEquals;

import erp.Gui;

import javax.swing.JButton;

import org.junit.jupiter.api.Test;

/** Produção > Entrada de Produto Acabado (EPA): the quantity made enters the stockroom and the product's balances. */
class EEPATest {

	@Test
	void daEntradaAoProdutoNoAlmoxarifadoERecusaQuantidadeZero() throws Exception {

		// Rows from earlier runs are removed, dependents before the products and stockroom they
		// name, so every balance asserted below comes only from this run.
		Gui.sql( "DELETE FROM EQMOVPROD WHERE CODEMPPD=1 AND CODFILIALPD=1 AND CODPROD BETWEEN 5951 AND 5952" );
		Gui.sql( "DELETE FROM EQSALDOPROD WHERE CODEMPPD=1 AND CODFILIALPD=1 AND CODPROD BETWEEN 5951 AND 5952" );
		Gui.sql( "DELETE FROM EQPRODUTO WHERE CODEMP=1 AND CODFILIAL=1 AND CODPROD BETWEEN 5951 AND 5952" );
		Gui.sql( "DELETE FROM EQALMOX WHERE CODEMP=1 AND CODFILIAL=1 AND CODALMOX=5951" );
		Gui.sql( "INSERT INTO EQALMOX (CODEMP, CODFILIAL, CODALMOX, DESCALMOX) VALUES (1, 1, 5951, 'Expedição 5951')" );
		for ( int p = 5951; p <= 5952; p++ ) {
			// Each product starts with unit cost 4 and zero balances; the movements and stockroom
			// balances below are expected to carry this cost of 4.
			Gui.sql( "INSERT INTO EQPRODUTO (CODEMP, CODFILIAL, CODPROD, DESCPROD, CUSTOMPMPROD, SLDPROD, SLDLIQPROD) VALUES (1, 1, ?, ?, 4, 0, 0)", p, "Acabado " + p );
		}
		// UPDATE OR INSERT ... MATCHING keeps one preferences row per company and branch and sets
		// its movement type to 5001, which the 5952 movement must then carry.
		Gui.sql( "UPDATE OR INSERT INTO PPPREFERE (CODEMP, CODFILIAL, CODEMPTM, CODFILIALTM, CODTIPOMOV) VALUES (1, 1, 1, 1, 5001) MATCHING (CODEMP, CODFILIAL)" );

		EEPA tela = Gui.abre( EEPA.class, "Produção", "Entrada de Produto Acabado (EPA)" );
		JButton btGravar = Gui.campo( tela, "btGravar" );
		Gui.digita( tela, "txtCodAlmox", "5951" );
		// Typed as dd/MM/yyyy, the date is stored as 5001-03-10, as the movement check shows.
		Gui.digita( tela, "txtData", "10/03/5001" );
		// 5951 enters twice, so its balance in the stockroom is made and then added to.
		String[][] entradas = { { "5951", "10" }, { "5952", "24" }, { "5951", "5" } };
		for ( String[] e : entradas ) {
			Gui.digita( tela, "txtCodProd", e[ 0 ] );
			Gui.digita( tela, "txtQtd", e[ 1 ] );
			Gui.clica( btGravar );
			assertEquals( "Entrada do produto acabado gravada!", Gui.responde( "OK" ) );
		}
		// The product field still holds 5951 from the last entry, so only the zero quantity can
		// cause the refusal.
		Gui.digita( tela, "txtQtd", "0" );
		Gui.clica( btGravar );
		assertEquals( "A quantidade deve ser maior que zero!", Gui.responde( "OK" ) );

		String mov = "SELECT LIST(TIPOMOVPROD || '/' || QTDMOVPROD || '/' || CUSTOMPMMOVPROD || '/' || CODALMOX || '/' || CODTIPOMOV || '/' || DTMOVPROD, ' ') "
				+ "FROM EQMOVPROD WHERE CODEMP=1 AND CODFILIAL=1 AND CODEMPPD=1 AND CODFILIALPD=1 AND CODPROD=? AND ESTOQMOVPROD='S'";
		// LIST joins all of 5952's stock-affecting movements with spaces, so one joined value
		// means exactly one row: type E, quantity 24, cost 4, stockroom 5951, movement type 5001
		// and the typed date.
		assertEquals( "E/24.00000/4.00000/5951/5001/5001-03-10", Gui.valor( mov, 5952 ) );
		assertEquals( 2L, Gui.valor( "SELECT COUNT(*) FROM EQMOVPROD WHERE CODEMPPD=1 AND CODFILIALPD=1 AND CODPROD=5951 AND TIPOMOVPROD='E' AND QTDMOVPROD IN (10, 5)" ) );
		String sld = "SELECT SLDPROD || '/' || SLDLIQPROD FROM EQPRODUTO WHERE CODEMP=1 AND CODFILIAL=1 AND CODPROD=?";
		// 10 + 5 = 15 in both the gross and net balance, so the second entry of 5951 added to the
		// first instead of replacing it.
		assertEquals( "15.00000/15.00000", Gui.valor( sld, 5951 ) );
		assertEquals( "24.00000/24.00000", Gui.valor( sld, 5952 ) );
		String almox = "SELECT SLDPROD || '/' || SLDLIQPROD || '/' || CUSTOMPMPROD FROM EQSALDOPROD WHERE CODEMP=1 AND CODFILIAL=1 AND CODEMPPD=1 AND CODFILIALPD=1 "
				+ "AND CODPROD=? AND CODEMPAX=1 AND CODFILIALAX=1 AND CODALMOX=5951";
		assertEquals( "15.00000/15.00000/4.00000", Gui.valor( almox, 5951 ) );
		assertEquals( "24.00000/24.00000/4.00000", Gui.valor( almox, 5952 ) );
		Gui.executa( tela::dispose );
	}
}
