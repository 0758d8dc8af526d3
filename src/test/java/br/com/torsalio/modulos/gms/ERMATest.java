/*
 * Drives the requisition screen end to end. It first deletes the fixed code ranges, so that a
 * rerun starts from the same rows, and seeds one almox, two products and one OP. It then types two
 * requisitions with their items, checks that a zero quantity and an edit of an EF requisition are
 * both refused, and reads the saved rows back with SQL. Each header is saved through Gui.nav
 * before its items are typed, because the items are saved with the lower navigator's button.
 */
package br.com.torsalio.modulos.gms;

import static org.junit.jupiter.api.Assertions.assertEquals;

import erp.Gui;

import javax.swing.JButton;
import javax.swing.text.JTextComponent;

import org.freedom.componentes.Navegador;
import org.junit.jupiter.api.Test;

/** Produção > Requisição de material: the requisition's header and the materials it asks of the stockroom. */
class ERMATest {

	@Test
	void cadastraDuasRMAsComSeusItensERecusaQuantidadeZero() throws Exception {

		// Rows go before the rows they point at: items before their requisitions, then the OP,
		// then the products and the almox that the items name.
		Gui.sql( "DELETE FROM EQITRMA WHERE CODEMP=1 AND CODFILIAL=1 AND CODRMA BETWEEN 5801 AND 5802" );
		Gui.sql( "DELETE FROM EQRMA WHERE CODEMP=1 AND CODFILIAL=1 AND CODRMA BETWEEN 5801 AND 5802" );
		Gui.sql( "DELETE FROM PPOP WHERE CODEMP=1 AND CODFILIAL=1 AND CODOP=5801" );
		Gui.sql( "DELETE FROM EQPRODUTO WHERE CODEMP=1 AND CODFILIAL=1 AND CODPROD BETWEEN 5801 AND 5802" );
		Gui.sql( "DELETE FROM EQALMOX WHERE CODEMP=1 AND CODFILIAL=1 AND CODALMOX=5801" );
		Gui.sql( "INSERT INTO EQALMOX (CODEMP, CODFILIAL, CODALMOX, DESCALMOX) VALUES (1, 1, 5801, 'Almox 5801')" );
		for ( int p = 5801; p <= 5802; p++ ) {
			Gui.sql( "INSERT INTO EQPRODUTO (CODEMP, CODFILIAL, CODPROD, DESCPROD) VALUES (1, 1, ?, ?)", p, "Material " + p );
		}
		// The OP's emission date is what txtDtEmitOP must show once OP 5801 is typed on the first
		// requisition.
		Gui.sql( "INSERT INTO PPOP (CODEMP, CODFILIAL, CODOP, CODEMPPD, CODFILIALPD, CODPROD, DTEMITOP, QTDPREVOP) VALUES (1, 1, 5801, 1, 1, 5801, '5001-03-01', 10)" );

		ERMA tela = Gui.abre( ERMA.class, "Produção", "Requisição de material" );
		// This button comes from navRod and saves the items; the header saves use the button that
		// Gui.nav returns.
		JButton btSalvar = (JButton) tela.navRod.getComponent( Navegador.BT_SALVAR );
		// RMA, OP, motivo, then the items (item, product, almox, quantity)
		String[][][] rmas = { { { "5801", "5801", "Material da OP" }, { "1", "5801", "5801", "3" }, { "2", "5802", "", "2,5" } },
				{ { "5802", "", "Reposição da linha" }, { "1", "5802", "5801", "6" } } };
		// r[0] is the header (RMA, OP, motive) and each further row is an item; the second
		// requisition has no OP.
		for ( String[][] r : rmas ) {
			Gui.digita( tela, "txtCodRMA", r[ 0 ][ 0 ] );
			Gui.digita( tela, "txtCodOP", r[ 0 ][ 1 ] );
			Gui.digita( tela, "txtMotivoRMA", r[ 0 ][ 2 ] );
			// The OP's date is expected only when an OP code was typed: "5801" gives that date and
			// "" gives an empty field.
			assertEquals( r[ 0 ][ 1 ].length() > 0 ? "01/03/5001" : "", texto( tela, "txtDtEmitOP" ) );
			Gui.executa( Gui.nav( tela, Navegador.BT_SALVAR )::doClick );
			for ( int i = 1; i < r.length; i++ ) {
				Gui.digita( tela, "txtCodItRMA", r[ i ][ 0 ] );
				Gui.digita( tela, "txtCodProd", r[ i ][ 1 ] );
				Gui.digita( tela, "txtCodAlmox", r[ i ][ 2 ] );
				Gui.digita( tela, "txtQtdItRMA", r[ i ][ 3 ] );
				Gui.executa( btSalvar::doClick );
			}
		}
		Gui.digita( tela, "txtCodItRMA", "2" );
		Gui.digita( tela, "txtCodProd", "5801" );
		Gui.digita( tela, "txtQtdItRMA", "0" );
		Gui.clica( btSalvar );
		// Gui.responde answers the message with OK, and its return is compared with the text the
		// screen must show.
		assertEquals( "A quantidade deve ser maior que zero!", Gui.responde( "OK" ) );
		Gui.executa( ( (JButton) tela.navRod.getComponent( Navegador.BT_CANCELAR ) )::doClick );

		// A requisition already taken out of stock does not change.
		Gui.sql( "UPDATE EQRMA SET SITRMA='EF' WHERE CODEMP=1 AND CODFILIAL=1 AND CODRMA=5802" );
		Gui.digita( tela, "txtCodRMA", "5802" );
		Gui.executa( Gui.nav( tela, Navegador.BT_EDITAR )::doClick );
		Gui.digita( tela, "txtMotivoRMA", "Outro motivo" );
		Gui.clica( Gui.nav( tela, Navegador.BT_SALVAR ) );
		assertEquals( "RMA efetivada não pode ser alterada!", Gui.responde( "OK" ) );
		Gui.executa( Gui.nav( tela, Navegador.BT_CANCELAR )::doClick );

		// One string checks the OP (0 when there is none), situation, requester and motive; the
		// date condition also requires that the request date be today.
		String rma = "SELECT COALESCE(CODOP, 0) || '/' || SITRMA || '/' || TRIM(IDUSUREQ) || '/' || MOTIVORMA FROM EQRMA "
				+ "WHERE CODEMP=1 AND CODFILIAL=1 AND CODRMA=? AND DTAREQRMA=CURRENT_DATE";
		assertEquals( "5801/PE/SYSDBA/Material da OP", Gui.valor( rma, 5801 ) );
		assertEquals( "0/EF/SYSDBA/Reposição da linha", Gui.valor( rma, 5802 ) );
		String item = "SELECT CODPROD || '/' || COALESCE(CODALMOX, 0) || '/' || QTDITRMA || '/' || SITITRMA FROM EQITRMA "
				+ "WHERE CODEMP=1 AND CODFILIAL=1 AND CODRMA=? AND CODITRMA=? AND CODEMPPD=1";
		// Quantities come back with five decimals, so the typed "2,5" is expected as 2.50000.
		assertEquals( "5801/5801/3.00000/PE", Gui.valor( item, 5801, 1 ) );
		assertEquals( "5802/0/2.50000/PE", Gui.valor( item, 5801, 2 ) );
		assertEquals( "5802/5801/6.00000/PE", Gui.valor( item, 5802, 1 ) );
		assertEquals( null, Gui.valor( item, 5802, 2 ) );
		Gui.executa( tela::dispose );
	}

	/**
	 * Fetches the field named campo from the screen as a text component and gives its trimmed
	 * text.
	 */
	private static String texto( Object tela, String campo ) throws ReflectiveOperationException {

		return ( (JTextComponent) Gui.campo( tela, campo ) ).getText().trim();
	}
}
