/*
 * Exercises the internal transfer guide screen. Two stockrooms and two products are seeded, with
 * 20 units of 5961 in stockroom 5961, and two guides are saved with their items: one from 5961 to
 * 5962 and one whose origin equals its destination. The same-stockroom guide is refused when made
 * effective and a zero-quantity item is refused. Guide 5961 is then made effective once and
 * refused a second time. The checks read the paired out and in movements, the four resulting
 * balances, each guide's status and the item count.
 */
package erp.producao;

import static org.junit.jupiter.api.Assertions.assertEquals;

import erp.Gui;

import javax.swing.JButton;

import org.freedom.componentes.Navegador;
import org.junit.jupiter.api.Test;

/** Produção > Guia de Transferência Interna (GTI): made effective, the guide's items pass from one stockroom to the other. */
class EGTITest {

	@Test
	void efetivaAGuiaPassandoOSaldoDosItensERecusaOrigemIgualAoDestino() throws Exception {

		Gui.sql( "DELETE FROM EQMOVPROD WHERE CODEMPPD=1 AND CODFILIALPD=1 AND CODPROD BETWEEN 5961 AND 5962" );
		Gui.sql( "DELETE FROM EQSALDOPROD WHERE CODEMPPD=1 AND CODFILIALPD=1 AND CODPROD BETWEEN 5961 AND 5962" );
		Gui.sql( "DELETE FROM PPITGTI WHERE CODEMP=1 AND CODFILIAL=1 AND CODGTI BETWEEN 5961 AND 5962" );
		Gui.sql( "DELETE FROM PPGTI WHERE CODEMP=1 AND CODFILIAL=1 AND CODGTI BETWEEN 5961 AND 5962" );
		Gui.sql( "DELETE FROM EQPRODUTO WHERE CODEMP=1 AND CODFILIAL=1 AND CODPROD BETWEEN 5961 AND 5962" );
		Gui.sql( "DELETE FROM EQALMOX WHERE CODEMP=1 AND CODFILIAL=1 AND CODALMOX BETWEEN 5961 AND 5962" );
		for ( int c = 5961; c <= 5962; c++ ) {
			Gui.sql( "INSERT INTO EQALMOX (CODEMP, CODFILIAL, CODALMOX, DESCALMOX) VALUES (1, 1, ?, ?)", c, "Almox " + c );
			Gui.sql( "INSERT INTO EQPRODUTO (CODEMP, CODFILIAL, CODPROD, DESCPROD, CUSTOMPMPROD) VALUES (1, 1, ?, ?, 3)", c, "Produto " + c );
		}
		Gui.sql( "INSERT INTO EQSALDOPROD (CODEMP, CODFILIAL, CODEMPPD, CODFILIALPD, CODPROD, CODEMPAX, CODFILIALAX, CODALMOX, SLDPROD, SLDLIQPROD, CUSTOMPMPROD) "
				+ "VALUES (1, 1, 1, 1, 5961, 1, 1, 5961, 20, 20, 3)" );
		// The transfer movement type comes from the general preferences: one is set while the test runs if there is none.
		boolean semTipoMov = Gui.valor( "SELECT CODTIPOMOV10 FROM SGPREFERE1 WHERE CODEMP=1 AND CODFILIAL=1" ) == null;
		// The IS NULL condition leaves an existing setting untouched, so 5002 is written only when
		// the column was empty.
		Gui.sql( "UPDATE SGPREFERE1 SET CODTIPOMOV10=5002 WHERE CODEMP=1 AND CODFILIAL=1 AND CODTIPOMOV10 IS NULL" );
		try {
			// The type is read back after the update, so the assertions use whichever type is in
			// effect, whether it was set before the test or is 5002.
			efetiva( Gui.valor( "SELECT CODTIPOMOV10 FROM SGPREFERE1 WHERE CODEMP=1 AND CODFILIAL=1" ) );
		}
		finally {
			// The null is restored only when this test set the value, so a preference configured
			// outside the test survives.
			if ( semTipoMov ) {
				Gui.sql( "UPDATE SGPREFERE1 SET CODTIPOMOV10=NULL WHERE CODEMP=1 AND CODFILIAL=1" );
			}
		}
	}

	/**
	 * Drives the screen and asserts its results; tipoMov is the movement type every transfer
	 * movement must carry.
	 */
	private void efetiva( Object tipoMov ) throws Exception {

		EGTI tela = Gui.abre( EGTI.class, "Produção", "Guia de Transferência Interna (GTI)" );
		JButton btEfetivar = Gui.campo( tela, "btEfetivar" );
		// Items are saved with the bottom navigator's save button, while each guide header is
		// saved through Gui.nav's save button.
		JButton btSalvarItem = (JButton) tela.navRod.getComponent( Navegador.BT_SALVAR );
		// guide, origin, destination, then the items (item, product, quantity)
		String[][][] guias = { { { "5961", "5961", "5962" }, { "1", "5961", "4" }, { "2", "5962", "10" } }, { { "5962", "5962", "5962" }, { "1", "5962", "1" } } };
		for ( String[][] g : guias ) {
			Gui.digita( tela, "txtCodGTI", g[ 0 ][ 0 ] );
			Gui.digita( tela, "txtCodAlmoxOrig", g[ 0 ][ 1 ] );
			Gui.digita( tela, "txtCodAlmoxDest", g[ 0 ][ 2 ] );
			Gui.digita( tela, "txtDtGTI", "15/03/5001" );
			// Each guide header is saved before its items are typed and saved under it.
			Gui.executa( Gui.nav( tela, Navegador.BT_SALVAR )::doClick );
			for ( int i = 1; i < g.length; i++ ) {
				Gui.digita( tela, "txtCodItGTI", g[ i ][ 0 ] );
				Gui.digita( tela, "txtCodProd", g[ i ][ 1 ] );
				Gui.digita( tela, "txtQtdItGTI", g[ i ][ 2 ] );
				Gui.executa( btSalvarItem::doClick );
			}
		}
		// The screen now holds guide 5962, the last one saved, whose origin and destination are
		// both 5962, so the effecting is refused.
		Gui.clica( btEfetivar );
		assertEquals( "O almoxarifado de destino deve ser diferente do de origem!", Gui.responde( "OK" ) );

		// Item 3 of guide 5961 with quantity 0 is refused; cancelling leaves the guide with two
		// items, as the count at the end checks.
		Gui.digita( tela, "txtCodGTI", "5961" );
		Gui.digita( tela, "txtCodItGTI", "3" );
		Gui.digita( tela, "txtCodProd", "5961" );
		Gui.digita( tela, "txtQtdItGTI", "0" );
		Gui.clica( btSalvarItem );
		assertEquals( "A quantidade deve ser maior que zero!", Gui.responde( "OK" ) );
		Gui.executa( ( (JButton) tela.navRod.getComponent( Navegador.BT_CANCELAR ) )::doClick );
		// Effecting first asks for confirmation, answered with Sim, and then reports success.
		Gui.clica( btEfetivar );
		Gui.responde( "Sim" );
		assertEquals( "Guia efetivada!", Gui.responde( "OK" ) );
		Gui.clica( btEfetivar );
		assertEquals( "Esta guia já foi efetivada!", Gui.responde( "OK" ) );

		String mov = "SELECT COUNT(*) FROM EQMOVPROD WHERE CODEMP=1 AND CODFILIAL=1 AND CODPROD=? AND CODALMOX=? AND TIPOMOVPROD=? AND QTDMOVPROD=? "
				+ "AND CUSTOMPMMOVPROD=3 AND CODTIPOMOV=? AND DTMOVPROD='5001-03-15'";
		// Each item gives one S movement out of the origin and one E movement into the
		// destination, at cost 3 and on the guide's date.
		assertEquals( 1L, Gui.valor( mov, 5961, 5961, "S", 4, tipoMov ) );
		assertEquals( 1L, Gui.valor( mov, 5961, 5962, "E", 4, tipoMov ) );
		assertEquals( 1L, Gui.valor( mov, 5962, 5961, "S", 10, tipoMov ) );
		assertEquals( 1L, Gui.valor( mov, 5962, 5962, "E", 10, tipoMov ) );
		String sld = "SELECT SLDPROD || '/' || SLDLIQPROD FROM EQSALDOPROD WHERE CODEMP=1 AND CODFILIAL=1 AND CODEMPPD=1 AND CODFILIALPD=1 AND CODPROD=? "
				+ "AND CODEMPAX=1 AND CODFILIALAX=1 AND CODALMOX=?";
		// 20 - 4 = 16 stays in 5961 and 4 arrives in 5962; product 5962 had no balance, so sending
		// 10 leaves -10 in the origin while 10 arrives in the destination.
		assertEquals( "16.00000/16.00000", Gui.valor( sld, 5961, 5961 ) );
		assertEquals( "4.00000/4.00000", Gui.valor( sld, 5961, 5962 ) );
		assertEquals( "-10.00000/-10.00000", Gui.valor( sld, 5962, 5961 ) );
		assertEquals( "10.00000/10.00000", Gui.valor( sld, 5962, 5962 ) );
		String sit = "SELECT SITGTI FROM PPGTI WHERE CODEMP=1 AND CODFILIAL=1 AND CODGTI=?";
		// The effective guide is EF; guide 5962, never made effective, stays PE.
		assertEquals( "EF", Gui.valor( sit, 5961 ) );
		assertEquals( "PE", Gui.valor( sit, 5962 ) );
		assertEquals( 2L, Gui.valor( "SELECT COUNT(*) FROM PPITGTI WHERE CODEMP=1 AND CODFILIAL=1 AND CODGTI=5961" ) );
		Gui.executa( tela::dispose );
	}
}
