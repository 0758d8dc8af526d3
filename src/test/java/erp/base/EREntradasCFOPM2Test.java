/*
 * Seeds a supplier, a product, a purchase movement type and three purchases, the last one
 * cancelled, with items on two CFOPs. The CFOP purchase report must reject an end date before the
 * start, then give per CFOP and ICMS rate the summed values, with the cancelled purchase counted
 * once its checkbox is ticked. meus previews the report and reduces it to the normalized lines of
 * the test CFOPs for comparison.
 */
package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import erp.Gui;
import erp.telas.EPrinterJob;

import java.sql.Date;
import java.util.List;

import javax.swing.JButton;

import org.freedom.componentes.JCheckBoxPad;
import org.junit.jupiter.api.Test;

/** Compras > Listagens > Compras por CFOP: the items of the period's purchases summed by CFOP and ICMS rate, cancelled ones apart. */
class EREntradasCFOPM2Test {

	@Test
	void somaOsItensDoPeriodoPorCfop() throws Exception {

		DadosCompras.limpa();
		DadosCompras.fornecedor( 12051, "12051000000151" );
		DadosCompras.produto( 12051, 0, null );
		Gui.sql( "INSERT INTO EQTIPOMOV (CODEMP, CODFILIAL, CODTIPOMOV, DESCTIPOMOV, TIPOMOV, ESTIPOMOV) VALUES (1, 1, 12051, 'COMPRA', 'CP', 'E')" );
		for ( int c = 12051; c <= 12053; c++ ) {
			// The date string "2012-12-1" + 1, 2 or 3 gives 11, 12 and 13 December 2012.
			DadosCompras.compra( c, 12051, c, null, "0", Date.valueOf( "2012-12-1" + ( c - 12050 ) ) );
			Gui.sql( "UPDATE CPCOMPRA SET CODEMPTM=1, CODFILIALTM=1, CODTIPOMOV=12051 WHERE CODEMP=1 AND CODFILIAL=1 AND CODCOMPRA=?", c );
		}
		// Status CV marks purchase 12053 as the cancelled one.
		Gui.sql( "UPDATE CPCOMPRA SET STATUSCOMPRA='CV' WHERE CODEMP=1 AND CODFILIAL=1 AND CODCOMPRA=12053" );
		// Arguments run purchase, item, product, quantity, price and CFOP: here 2 × 10 on CFOP
		// 12051.
		DadosCompras.item( 12051, 1, 12051, "2", "10", "12051" );
		DadosCompras.item( 12051, 2, 12051, "1", "5", "12052" );
		DadosCompras.item( 12052, 1, 12051, "3", "10", "12051" );
		DadosCompras.item( 12053, 1, 12051, "4", "10", "12051" );
		EREntradasCFOPM2 tela = Gui.abre( EREntradasCFOPM2.class, "Compras", "Listagens", "Compras por CFOP" );

		Gui.digita( tela, "txtDataini", "01/12/2012" );
		Gui.digita( tela, "txtDatafim", "30/11/2012" );
		Gui.clica( tela.btPrevimp );
		// An end date of 30/11 before the start of 01/12 triggers this message.
		assertEquals( "Data final maior que a data inicial!", Gui.responde( "OK" ) );

		Gui.digita( tela, "txtDataini", "01/12/2012" );
		// Without cancelled purchases CFOP 12051 sums 2 × 10 + 3 × 10 = 50.00 with 18% ICMS of
		// 9.00, and CFOP 12052 has 1 × 5 = 5.00 with 0.90.
		assertEquals( List.of( "12051 18.00 50.00 50.00 9.00", "12052 18.00 5.00 5.00 0.90" ), meus( tela ) );
		( (JCheckBoxPad) Gui.campo( tela, "cbCompraCanc" ) ).setVlrString( "S" );
		// With cbCompraCanc ticked, the cancelled purchase adds 4 × 10, giving 90.00 and ICMS
		// 16.20; CFOP 12052 is unchanged.
		assertEquals( List.of( "12051 18.00 90.00 90.00 16.20", "12052 18.00 5.00 5.00 0.90" ), meus( tela ) );
		Gui.executa( tela::dispose );
	}

	/** Previews the report and gives its lines of the range's CFOPs (up to the ICMS value; empty origin and treatment). */
	private static List<String> meus( EREntradasCFOPM2 tela ) throws Exception {

		Gui.clica( (JButton) tela.btPrevimp );
		// The preview opens an EPrinterJob window; its report text is split into lines before the
		// window is closed.
		EPrinterJob dl = Gui.janela( EPrinterJob.class );
		List<String> linhas = DadosCompras.linhas( dl.getRelatorio() );
		Gui.executa( dl::dispose );
		// Keeps lines starting with 1205, the prefix of the test CFOPs 12051 and 12052.
		linhas.removeIf( l -> !l.startsWith( "1205" ) );
		// Comma decimals become dots, whitespace runs a single space and trailing " 0.00" columns
		// are dropped, so "12052  18,00  5,00  5,00  0,90  0,00" ends as "12052 18.00 5.00 5.00
		// 0.90".
		linhas.replaceAll( l -> l.replace( ',', '.' ).replaceAll( "\\s+", " " ).replaceAll( "( 0.00)+$", "" ) );
		// Fails with a readable message when no line matched, instead of comparing an empty list.
		assertTrue( linhas.size() > 0, "sem as linhas dos CFOPs de teste" );
		return linhas;
	}
}
