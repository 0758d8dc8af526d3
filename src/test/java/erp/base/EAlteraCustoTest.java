/*
 * Checks the cost-audit screen: it shows a product's last purchase and saves the edited costs and
 * base price. Two products and two purchases are seeded, along with a balance row for 14021. The
 * test then checks that the save reaches both EQPRODUTO and EQSALDOPROD and leaves the other
 * product alone.
 */
package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;

import erp.Gui;

import org.freedom.componentes.JTextFieldFK;
import org.junit.jupiter.api.Test;

/** Estoque › Auditoria de custos: shows the last purchase and saves the edited costs and prices of a product. */
class EAlteraCustoTest {

	@Test
	void mostraAUltimaCompraEGravaCustosEPrecos() throws Exception {

		DadosProdutos.base();
		DadosProdutos.produto( 14021, "P", 20, 0 );
		DadosProdutos.produto( 14022, "P", 30, 0 );
		// Two purchases are recorded, so the last-purchase field has to pick the later one.
		DadosProdutos.compra( 14021, 14021, "2026-03-01", 2, 6, 12 );
		DadosProdutos.compra( 14022, 14021, "2026-03-05", 4, 7, 30 );
		Gui.sql( "INSERT INTO EQSALDOPROD (CODEMP, CODFILIAL, CODEMPPD, CODFILIALPD, CODPROD, CODEMPAX, CODFILIALAX, CODALMOX, SLDPROD, CUSTOMPMPROD) "
				+ "VALUES (1, 1, 1, 1, 14021, 1, 1, 14001, 10, 0)" );
		EAlteraCusto tela = Gui.abre( EAlteraCusto.class, "Estoque", "Auditoria de custos" );

		// Clicking before any product is typed gives a prompt and saves nothing.
		Gui.clica( Gui.campo( tela, "btAltCusto" ) );
		assertEquals( "Selecione um Produto primeiro!", Gui.responde( "OK" ) );

		Gui.digita( tela, "txtCodProd", "14021" );
		assertEquals( "7,50", ( (JTextFieldFK) Gui.campo( tela, "txtUltimaCompra" ) ).getVlrString() );
		Gui.digita( tela, "txtCustoMPMProd", "7,5" );
		Gui.digita( tela, "txtCustoPEPSProd", "7" );
		Gui.digita( tela, "txtPrecoBaseProd", "11,9" );
		Gui.clica( Gui.campo( tela, "btAltCusto" ) );
		assertEquals( "Custos e Preços do Produto alterados com Sucesso!", Gui.responde( "OK" ) );

		// Decimals typed with a comma are stored with five places, so 7,5 becomes 7.50000.
		assertEquals( "7.50000 7.00000 11.90000", Gui.valor( "SELECT CUSTOMPMPROD||' '||CUSTOPEPSPROD||' '||PRECOBASEPROD FROM EQPRODUTO WHERE CODPROD=14021" ) );
		// The balance row seeded with cost 0 now carries the new average cost too.
		assertEquals( "7.50000", Gui.valor( "SELECT CUSTOMPMPROD FROM EQSALDOPROD WHERE CODPROD=14021" ).toString() );
		// 14022 keeps its seeded values, so the save touched only the selected product.
		assertEquals( "0.00000 30.00000", Gui.valor( "SELECT CUSTOMPMPROD||' '||PRECOBASEPROD FROM EQPRODUTO WHERE CODPROD=14022" ) );
		Gui.executa( tela::dispose );
	}
}
