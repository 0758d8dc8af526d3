/*
 * Seeds three products and one phase, types a structure header for the finished product and then
 * its items. Items 1 and 2 are saved, with and without a phase, while item 3 has no quantity and
 * its save must be refused. The saved header and items are then read back with SQL, and the grid
 * must list only the two items that were saved.
 */
package br.com.torsalio.modulos.pcp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import erp.Gui;

import javax.swing.JButton;
import javax.swing.text.JTextComponent;

import org.freedom.componentes.Navegador;
import org.junit.jupiter.api.Test;

/** Manutenção > Tabelas > PCP > Estrutura: a product's structure with its materials, quantities and phases. */
class EEstruturaTest {

	@Test
	void cadastraAEstruturaComDoisMateriaisEPedeAQuantidade() throws Exception {

		// Items go before their structures, and the whole 5000 to 5999 range of structures is
		// cleared before the products and the phase they use.
		Gui.sql( "DELETE FROM PPITESTRUTURA WHERE CODEMP=1 AND CODFILIAL=1 AND CODEST BETWEEN 5000 AND 5999" );
		Gui.sql( "DELETE FROM PPESTRUTURA WHERE CODEMP=1 AND CODFILIAL=1 AND CODEST BETWEEN 5000 AND 5999" );
		Gui.sql( "DELETE FROM EQPRODUTO WHERE CODEMP=1 AND CODFILIAL=1 AND CODPROD BETWEEN 5011 AND 5013" );
		Gui.sql( "DELETE FROM PPFASE WHERE CODEMP=1 AND CODFILIAL=1 AND CODFASE=5011" );
		for ( int p = 5011; p <= 5013; p++ ) {
			// 5011 is the finished product and 5012 and 5013 are its materials.
			Gui.sql( "INSERT INTO EQPRODUTO (CODEMP, CODFILIAL, CODPROD, DESCPROD) VALUES (1, 1, ?, ?)", p, ( p == 5011 ? "Acabado " : "Material " ) + p );
		}
		Gui.sql( "INSERT INTO PPFASE (CODEMP, CODFILIAL, CODFASE, DESCFASE) VALUES (1, 1, 5011, 'Mistura 5011')" );

		EEstrutura tela = Gui.abre( EEstrutura.class, "Manutenção", "Tabelas", "PCP", "Estrutura" );
		Gui.digita( tela, "txtCodEst", "5011" );
		Gui.digita( tela, "txtDescEst", "Estrutura do acabado" );
		Gui.digita( tela, "txtCodProd", "5011" );
		// Typing the product code fills its description from EQPRODUTO.
		assertEquals( "Acabado 5011", texto( tela, "txtDescProd" ) );
		Gui.digita( tela, "txtQtdEst", "10" );
		Gui.executa( Gui.nav( tela, Navegador.BT_SALVAR )::doClick );

		// Each row: sequence, material, quantity, phase; item 2 has no phase and item 3 has no
		// quantity.
		String[][] itens = { { "1", "5012", "20", "5011" }, { "2", "5013", "2,5", "" }, { "3", "5012", "", "" } };
		JButton btSalvar = (JButton) tela.navRod.getComponent( Navegador.BT_SALVAR );
		for ( String[] it : itens ) {
			Gui.digita( tela, "txtSeqItEst", it[ 0 ] );
			Gui.digita( tela, "txtCodProdIt", it[ 1 ] );
			Gui.digita( tela, "txtQtdItEst", it[ 2 ] );
			Gui.digita( tela, "txtCodFase", it[ 3 ] );
			// The phase's description is checked only when a phase code was typed.
			if ( it[ 3 ].length() > 0 ) {
				assertEquals( "Mistura 5011", texto( tela, "txtDescFase" ) );
			}
			// An item without a quantity is not saved in the loop, so its fields stay on screen
			// for the refused save below.
			if ( it[ 2 ].length() > 0 ) {
				Gui.executa( btSalvar::doClick );
			}
		}
		Gui.clica( btSalvar );
		assertEquals( "O campo \"Quantidade\" é requerido!", Gui.responde( "OK" ) );
		Gui.executa( ( (JButton) tela.navRod.getComponent( Navegador.BT_CANCELAR ) )::doClick );

		// The header must hold product 5011 and the quantity 10 typed above.
		assertEquals( 5011, Gui.valor( "SELECT CODPROD FROM PPESTRUTURA WHERE CODEMP=1 AND CODFILIAL=1 AND CODEST=5011 AND CODEMPPD=1 AND CODFILIALPD=1 AND QTDEST=10" ) );
		String item = "SELECT CODPROD || '/' || QTDITEST || '/' || COALESCE(CODFASE, 0) FROM PPITESTRUTURA WHERE CODEMP=1 AND CODFILIAL=1 AND CODEST=5011 AND SEQITEST=?";
		assertEquals( "5012/20.00000/5011", Gui.valor( item, 1 ) );
		// No phase is stored as null and read as 0 through the COALESCE.
		assertEquals( "5013/2.50000/0", Gui.valor( item, 2 ) );
		// null: item 3 was never saved.
		assertEquals( null, Gui.valor( item, 3 ) );
		// The focus coming back after the message may reload the grid.
		Gui.espera();
		assertEquals( 2, tela.tab.getNumLinhas() );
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
