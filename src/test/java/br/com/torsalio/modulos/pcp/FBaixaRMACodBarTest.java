/*
 * Before each test, rebuilds two products with bar codes, the production preference's movement
 * type and one RMA with two items, then opens the bar-code write-off screen. Each test sets a
 * quantity and feeds bar codes through the code field as a reader would. It then checks the grid,
 * the refusal messages, the EQMOVPROD output movements, the situation of the items and of the RMA,
 * and the product balances. Both le helpers use the tela field, so they only work after dados has
 * opened the screen.
 */
package br.com.torsalio.modulos.pcp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import erp.Gui;

import javax.swing.JButton;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.Tabela;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Produção > Baixa RMA via Cód.Barras: each product read takes the quantity of the RMA's pending item out of stock. */
class FBaixaRMACodBarTest {

	/**
	 * Set by dados before each test; both le helpers use it, and each test disposes it at its end.
	 */
	private FBaixaRMACodBar tela;

	@BeforeEach
	void dados() throws Exception {

		// Movements are deleted first, then items, the RMA and the products, so no row is removed
		// while another still refers to it.
		Gui.sql( "DELETE FROM EQMOVPROD WHERE CODEMPPD=1 AND CODFILIALPD=1 AND CODPROD BETWEEN 5601 AND 5602" );
		Gui.sql( "DELETE FROM EQITRMA WHERE CODEMP=1 AND CODFILIAL=1 AND CODRMA=5601" );
		Gui.sql( "DELETE FROM EQRMA WHERE CODEMP=1 AND CODFILIAL=1 AND CODRMA=5601" );
		Gui.sql( "DELETE FROM EQPRODUTO WHERE CODEMP=1 AND CODFILIAL=1 AND CODPROD BETWEEN 5601 AND 5602" );
		// UPDATE OR INSERT with MATCHING keeps one preference row for the company and branch; its
		// movement type 5001 is the one each movement must carry.
		Gui.sql( "UPDATE OR INSERT INTO PPPREFERE (CODEMP, CODFILIAL, CODEMPTM, CODFILIALTM, CODTIPOMOV) VALUES (1, 1, 1, 1, 5001) MATCHING (CODEMP, CODFILIAL)" );
		for ( int p = 5601; p <= 5602; p++ ) {
			// Each bar code is "789" followed by the product code, so 5601 and 5602 are read as
			// 7895601 and 7895602; both start with a balance of 100 in almox 5601.
			Gui.sql( "INSERT INTO EQPRODUTO (CODEMP, CODFILIAL, CODPROD, DESCPROD, CODBARPROD, CODEMPAX, CODFILIALAX, CODALMOX, CUSTOMPMPROD, SLDPROD, SLDLIQPROD) "
					+ "VALUES (1, 1, ?, ?, ?, 1, 1, 5601, 2, 100, 100)", p, "Material " + p, "789" + p );
		}
		Gui.sql( "INSERT INTO EQRMA (CODEMP, CODFILIAL, CODRMA, DTAREQRMA) VALUES (1, 1, 5601, '5001-01-10')" );
		// Item 1 is taken from almox 5602; item 2 from its product's own almox.
		Gui.sql( "INSERT INTO EQITRMA (CODEMP, CODFILIAL, CODRMA, CODITRMA, CODEMPPD, CODFILIALPD, CODPROD, CODEMPAX, CODFILIALAX, CODALMOX, QTDITRMA) "
				+ "VALUES (1, 1, 5601, 1, 1, 1, 5601, 1, 1, 5602, 10)" );
		// No almox is given for item 2, so its movement is expected in the product's almox 5601,
		// as the first test checks.
		Gui.sql( "INSERT INTO EQITRMA (CODEMP, CODFILIAL, CODRMA, CODITRMA, CODEMPPD, CODFILIALPD, CODPROD, QTDITRMA) VALUES (1, 1, 5601, 2, 1, 1, 5602, 1)" );
		tela = Gui.abre( FBaixaRMACodBar.class, "Produção", "Baixa RMA via Cód.Barras" );
	}

	@Test
	void baixaOItemLidoERecusaCodigoDesconhecido() throws Exception {

		// With no RMA typed, the write-off button only raises a message; txtCodRMA has to be
		// filled first.
		Gui.clica( (JButton) Gui.campo( tela, "btBaixa" ) );
		assertEquals( "Informe a RMA!", Gui.responde( "OK" ) );
		Gui.digita( tela, "txtCodRMA", "5601" );
		Tabela tab = Gui.campo( tela, "tab" );
		// Typing the RMA code loads both of its items into the grid.
		assertEquals( 2, tab.getNumLinhas() );
		Gui.digita( tela, "txtQtd", "4" );
		le( "7895601" );
		// Column 4 holds the quantity already written off; one reading of 7895601 with quantity 4
		// puts 4,00 on row 0.
		assertEquals( "4,00", tab.getValor( 0, 4 ).toString().trim() );
		Gui.digita( tela, "txtQtd", "1" );
		le( "7895602" );
		assertEquals( "1,00", tab.getValor( 1, 4 ).toString().trim() );
		// A code that matches no pending item of the RMA is refused with this message.
		le( "999", "Não há item pendente na RMA com o código de barras 999!" );

		String mov = "SELECT TIPOMOVPROD || '/' || QTDMOVPROD || '/' || CODALMOX || '/' || CODTIPOMOV FROM EQMOVPROD WHERE CODEMP=1 AND CODFILIAL=1 AND CODRMA=5601 AND CODPROD=?";
		// The concatenation is type/quantity/almox/movement type: an 'S' output of 4 from item 1's
		// almox 5602 under the preferred type 5001.
		assertEquals( "S/4.00000/5602/5001", Gui.valor( mov, 5601 ) );
		assertEquals( "S/1.00000/5601/5001", Gui.valor( mov, 5602 ) );
		Gui.executa( tela::dispose );
	}

	@Test
	void aBaixaParaNoPendenteEEfetivaOItemEARMA() throws Exception {

		Gui.digita( tela, "txtCodRMA", "5601" );
		Gui.digita( tela, "txtQtd", "4" );
		le( "7895601" );
		// Two readings of 4 make 8 of the item's 10, so 2 remain pending and a third reading of 4
		// is refused.
		le( "7895601" );
		le( "7895601", "A quantidade deve ser maior que zero e no máximo 2,00, a pendente do item!" );
		Gui.digita( tela, "txtQtd", "0" );
		// Zero gets the same refusal, because the quantity must be above zero.
		le( "7895601", "A quantidade deve ser maior que zero e no máximo 2,00, a pendente do item!" );
		String item = "SELECT QTDEXPITRMA || '/' || SITITRMA FROM EQITRMA WHERE CODEMP=1 AND CODFILIAL=1 AND CODRMA=5601 AND CODITRMA=?";
		// The refused readings left the item as it was: 8 written off and still PE.
		assertEquals( "8.00000/PE", Gui.valor( item, 1 ) );
		Gui.digita( tela, "txtQtd", "2" );
		le( "7895601" );
		// Adding 2 brings the item to 10, equal to QTDITRMA, so it turns EF; the RMA stays PE
		// while item 2 is still pending.
		assertEquals( "10.00000/EF", Gui.valor( item, 1 ) );
		assertEquals( "PE", Gui.valor( "SELECT SITRMA FROM EQRMA WHERE CODEMP=1 AND CODFILIAL=1 AND CODRMA=5601" ) );
		Gui.digita( tela, "txtQtd", "1" );
		le( "7895602" );
		assertEquals( "1.00000/EF", Gui.valor( item, 2 ) );
		// With both items EF, the RMA turns EF both in EQRMA and in the screen's txtSitRMA.
		assertEquals( "EF", Gui.valor( "SELECT SITRMA FROM EQRMA WHERE CODEMP=1 AND CODFILIAL=1 AND CODRMA=5601" ) );
		assertEquals( "EF", ( (JTextComponent) Gui.campo( tela, "txtSitRMA" ) ).getText().trim() );

		// The three accepted readings of 5601 (4, 4 and 2) give three output movements.
		assertEquals( 3L, Gui.valor( "SELECT COUNT(*) FROM EQMOVPROD WHERE CODEMP=1 AND CODFILIAL=1 AND CODRMA=5601 AND CODPROD=5601 AND TIPOMOVPROD='S'" ) );
		String sld = "SELECT SLDPROD || '/' || SLDLIQPROD FROM EQPRODUTO WHERE CODEMP=1 AND CODFILIAL=1 AND CODPROD=?";
		// Each balance drops by what was taken: 100 − 10 = 90 for 5601 and 100 − 1 = 99 for 5602,
		// in SLDPROD and in SLDLIQPROD.
		assertEquals( "90.00000/90.00000", Gui.valor( sld, 5601 ) );
		assertEquals( "99.00000/99.00000", Gui.valor( sld, 5602 ) );
		Gui.executa( tela::dispose );
	}

	/** The reader types the code and Enter. */
	private void le( String codBar ) throws Exception {

		JTextFieldPad txt = Gui.campo( tela, "txtCodBar" );
		Gui.executa( () -> {
			txt.setText( codBar );
			// postActionEvent fires the field's action listeners as Enter would, and only after
			// the text is set.
			txt.postActionEvent();
		} );
		// The focus the reading moves to the bar code may reload the items.
		Gui.espera();
	}

	/** As le, when the reading is refused with that message. */
	private void le( String codBar, String mensagem ) throws Exception {

		JTextFieldPad txt = Gui.campo( tela, "txtCodBar" );
		Gui.executa( () -> txt.setText( codBar ) );
		// invokeLater posts the event without waiting for it, so the modal message it raises does
		// not block this thread and Gui.responde can answer it.
		SwingUtilities.invokeLater( txt::postActionEvent );
		assertEquals( mensagem, Gui.responde( "OK" ) );
	}
}
