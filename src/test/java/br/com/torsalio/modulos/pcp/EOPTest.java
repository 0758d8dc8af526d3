/*
 * Seeds a finished product with a structure of two materials, whose costs and balances are known.
 * The first test creates OPs on the screen: it checks that a product without a structure is
 * refused, and that the materials are the structure's quantities scaled to the OP. The second test
 * inserts an OP directly and finishes it on the screen. It then checks the stock movements, the
 * product's cost, the balances and the situation, and that a second finish is refused.
 */
package br.com.torsalio.modulos.pcp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import erp.Gui;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.text.JTextComponent;

import org.freedom.componentes.Navegador;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Produção > Ordens de produção: an order takes its materials from the product's structure; finishing it moves the stock. */
class EOPTest {

	/**
	 * Runs before each test, so both start from the same products and structure.
	 */
	@BeforeEach
	void dados() throws Exception {

		// Movements, OP items and OPs go before the structure and the products they point at.
		Gui.sql( "DELETE FROM EQMOVPROD WHERE CODEMPPD=1 AND CODFILIALPD=1 AND CODPROD BETWEEN 5101 AND 5103" );
		Gui.sql( "DELETE FROM PPITOP WHERE CODEMP=1 AND CODFILIAL=1 AND CODOP BETWEEN 5101 AND 5103" );
		Gui.sql( "DELETE FROM PPOP WHERE CODEMP=1 AND CODFILIAL=1 AND CODOP BETWEEN 5101 AND 5103" );
		Gui.sql( "DELETE FROM PPITESTRUTURA WHERE CODEMP=1 AND CODFILIAL=1 AND CODEST=5101" );
		Gui.sql( "DELETE FROM PPESTRUTURA WHERE CODEMP=1 AND CODFILIAL=1 AND CODEST=5101" );
		Gui.sql( "DELETE FROM EQPRODUTO WHERE CODEMP=1 AND CODFILIAL=1 AND CODPROD BETWEEN 5101 AND 5103" );
		// The finished product and two materials, with their average costs and balances.
		Object[][] prods = { { 5101, "Acabado 5101", 0, 0 }, { 5102, "Material 5102", 2.5, 1000 }, { 5103, "Material 5103", 8, 50 } };
		// p[3] fills both SLDPROD and SLDLIQPROD, so the two balances start equal.
		for ( Object[] p : prods ) {
			Gui.sql( "INSERT INTO EQPRODUTO (CODEMP, CODFILIAL, CODPROD, DESCPROD, CODEMPAX, CODFILIALAX, CODALMOX, CUSTOMPMPROD, SLDPROD, SLDLIQPROD) "
					+ "VALUES (1, 1, ?, ?, 1, 1, 5101, ?, ?, ?)", p[ 0 ], p[ 1 ], p[ 2 ], p[ 3 ], p[ 3 ] );
		}
		// 10 of the product take 20 of 5102 and 2 of 5103.
		Gui.sql( "INSERT INTO PPESTRUTURA (CODEMP, CODFILIAL, CODEST, DESCEST, CODEMPPD, CODFILIALPD, CODPROD, QTDEST) VALUES (1, 1, 5101, 'Estrutura 5101', 1, 1, 5101, 10)" );
		Gui.sql( "INSERT INTO PPITESTRUTURA (CODEMP, CODFILIAL, CODEST, SEQITEST, CODEMPPD, CODFILIALPD, CODPROD, QTDITEST) VALUES (1, 1, 5101, 1, 1, 1, 5102, 20)" );
		Gui.sql( "INSERT INTO PPITESTRUTURA (CODEMP, CODFILIAL, CODEST, SEQITEST, CODEMPPD, CODFILIALPD, CODPROD, QTDITEST) VALUES (1, 1, 5101, 2, 1, 1, 5103, 2)" );
	}

	@Test
	void incluiAsOPsComOsMateriaisDaEstruturaERecusaProdutoSemEstrutura() throws Exception {

		EOP tela = Gui.abre( EOP.class, "Produção", "Ordens de produção" );
		AbstractButton btSalvar = Gui.nav( tela, Navegador.BT_SALVAR );
		Gui.digita( tela, "txtCodOP", "5101" );
		// 5102 is a material with no structure of its own, so the save must be refused and leave
		// no OP row.
		Gui.digita( tela, "txtCodProd", "5102" );
		Gui.digita( tela, "txtDtFabrOP", "15/01/5001" );
		Gui.digita( tela, "txtQtdPrevOP", "100" );
		Gui.clica( btSalvar );
		assertEquals( "O produto não tem estrutura cadastrada!", Gui.responde( "OK" ) );
		assertEquals( 0L, Gui.valor( "SELECT COUNT(*) FROM PPOP WHERE CODEMP=1 AND CODFILIAL=1 AND CODOP=5101" ) );

		// The same OP, date and quantity are saved again with the product that has the structure.
		Gui.digita( tela, "txtCodProd", "5101" );
		Gui.executa( btSalvar::doClick );
		Gui.espera();
		Gui.digita( tela, "txtCodOP", "5102" );
		Gui.digita( tela, "txtCodProd", "5101" );
		Gui.digita( tela, "txtDtFabrOP", "16/01/5001" );
		Gui.digita( tela, "txtQtdPrevOP", "25" );
		Gui.executa( btSalvar::doClick );
		Gui.espera();

		// A new OP starts pending.
		assertEquals( "PE", texto( tela, "txtSitOP" ) );
		// The grid shows the materials of the OP on screen, one per structure item.
		assertEquals( 2, tela.tab.getNumLinhas() );
		// The date condition requires that the emission date be today.
		String op = "SELECT SITOP || '/' || QTDPREVOP || '/' || DTFABROP FROM PPOP WHERE CODEMP=1 AND CODFILIAL=1 AND CODOP=? AND DTEMITOP=CURRENT_DATE";
		assertEquals( "PE/100.00000/5001-01-15", Gui.valor( op, 5101 ) );
		assertEquals( "PE/25.00000/5001-01-16", Gui.valor( op, 5102 ) );
		String item = "SELECT CODPROD || '/' || QTDITOP FROM PPITOP WHERE CODEMP=1 AND CODFILIAL=1 AND CODOP=? AND SEQITOP=? AND CODEMPPD=1 AND CODFILIALPD=1";
		// Materials scale by OP quantity over structure quantity: 100 / 10 = 10, so 20 x 10 = 200
		// and 2 x 10 = 20; for OP 5102, 25 / 10 = 2.5 gives 50 and 5.
		assertEquals( "5102/200.00000", Gui.valor( item, 5101, 1 ) );
		assertEquals( "5103/20.00000", Gui.valor( item, 5101, 2 ) );
		assertEquals( "5102/50.00000", Gui.valor( item, 5102, 1 ) );
		assertEquals( "5103/5.00000", Gui.valor( item, 5102, 2 ) );
		Gui.executa( tela::dispose );
	}

	@Test
	void finalizarDaSaidaAosMateriaisEEntradaAoProdutoPeloCustoDeles() throws Exception {

		// The production preference names the movement type 5001 that every movement of the finish
		// must carry.
		Gui.sql( "UPDATE OR INSERT INTO PPPREFERE (CODEMP, CODFILIAL, CODEMPTM, CODFILIALTM, CODTIPOMOV) VALUES (1, 1, 1, 1, 5001) MATCHING (CODEMP, CODFILIAL)" );
		// OP 5103 is inserted with the materials that the structure gives for 100: 200 of 5102 and
		// 20 of 5103.
		Gui.sql( "INSERT INTO PPOP (CODEMP, CODFILIAL, CODOP, CODEMPPD, CODFILIALPD, CODPROD, DTFABROP, QTDPREVOP) VALUES (1, 1, 5103, 1, 1, 5101, '5001-01-20', 100)" );
		Gui.sql( "INSERT INTO PPITOP (CODEMP, CODFILIAL, CODOP, SEQITOP, CODEMPPD, CODFILIALPD, CODPROD, QTDITOP) VALUES (1, 1, 5103, 1, 1, 1, 5102, 200)" );
		Gui.sql( "INSERT INTO PPITOP (CODEMP, CODFILIAL, CODOP, SEQITOP, CODEMPPD, CODFILIALPD, CODPROD, QTDITOP) VALUES (1, 1, 5103, 2, 1, 1, 5103, 20)" );

		EOP tela = Gui.abre( EOP.class, "Produção", "Ordens de produção" );
		JButton btFinaliza = Gui.campo( tela, "btFinaliza" );
		// With no OP loaded, finishing is refused.
		Gui.clica( btFinaliza );
		assertEquals( "Selecione uma OP gravada!", Gui.responde( "OK" ) );
		Gui.digita( tela, "txtCodOP", "5103" );
		Gui.clica( btFinaliza );
		Gui.responde( "Sim" );
		assertEquals( "OP finalizada!", Gui.responde( "OK" ) );

		// Materials leave at their cost; the product enters at (200 x 2,50 + 20 x 8,00) / 100.
		String mov = "SELECT TIPOMOVPROD || '/' || QTDMOVPROD || '/' || CUSTOMPMMOVPROD || '/' || CODALMOX || '/' || CODTIPOMOV FROM EQMOVPROD "
				+ "WHERE CODEMPOP=1 AND CODFILIALOP=1 AND CODOP=5103 AND CODPROD=? AND ESTOQMOVPROD='S'";
		// Materials leave (S) at their own average cost from the product's almox.
		assertEquals( "S/200.00000/2.50000/5101/5001", Gui.valor( mov, 5102 ) );
		assertEquals( "S/20.00000/8.00000/5101/5001", Gui.valor( mov, 5103 ) );
		// (200 x 2,50 + 20 x 8,00) / 100 = (500 + 160) / 100 = 6.60.
		assertEquals( "E/100.00000/6.60000/5101/5001", Gui.valor( mov, 5101 ) );
		String sld = "SELECT SLDPROD || '/' || SLDLIQPROD FROM EQPRODUTO WHERE CODEMP=1 AND CODFILIAL=1 AND CODPROD=?";
		// 0 + 100 = 100, 1000 - 200 = 800 and 50 - 20 = 30.
		assertEquals( "100.00000/100.00000", Gui.valor( sld, 5101 ) );
		assertEquals( "800.00000/800.00000", Gui.valor( sld, 5102 ) );
		assertEquals( "30.00000/30.00000", Gui.valor( sld, 5103 ) );
		assertEquals( "FN", texto( tela, "txtSitOP" ) );
		// The row is found only if finishing also set the fabrication date to today, since the
		// insert used another date.
		assertEquals( "FN", Gui.valor( "SELECT SITOP FROM PPOP WHERE CODEMP=1 AND CODFILIAL=1 AND CODOP=5103 AND DTFABROP=CURRENT_DATE" ) );

		// A second finish is refused, and the count of 3 shows that no movement was added twice.
		Gui.clica( btFinaliza );
		assertEquals( "Esta OP já foi finalizada!", Gui.responde( "OK" ) );
		assertEquals( 3L, Gui.valor( "SELECT COUNT(*) FROM EQMOVPROD WHERE CODEMPOP=1 AND CODFILIALOP=1 AND CODOP=5103" ) );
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
