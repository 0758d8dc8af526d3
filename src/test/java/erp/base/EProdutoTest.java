/*
 * Drives the product registration screen through the Gui helper to save two products, then reads
 * the stored rows back with SQL to check type, price, codes and the defaulted flags. It then tries
 * to save a third product without a reference and expects the required-field message and no stored
 * row. Last, it opens the product label screen, enters both codes and checks two label models for
 * the descriptions and the prices formatted with a decimal comma.
 */
package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;

import erp.Gui;

import java.math.BigDecimal;

import org.freedom.componentes.JComboBoxPad;
import org.freedom.componentes.Navegador;
import org.junit.jupiter.api.Test;

/** Registers products through Manutenção > Tabelas > Produtos > Produto, which then print on the label models. */
class EProdutoTest {

	@Test
	void cadastraDoisProdutosEPedeAUnidade() throws Exception {

		DadosEstoque.base();
		EProduto tela = Gui.abre( EProduto.class, "Manutenção", "Tabelas", "Produtos", "Produto" );
		// The type is set on the combo itself rather than typed, so the combo is fetched once and
		// reused in every pass of the loop.
		JComboBoxPad cbTipo = Gui.campo( tela, "cbTipoProd" );

		for ( int cod = 4001; cod <= 4002; cod++ ) {
			// Product 4001 gets type P and 4002 type F, so the later query on 4002 can tell the
			// two apart.
			String tipo = cod == 4001 ? "P" : "F";
			Gui.executa( Gui.nav( tela, Navegador.BT_NOVO )::doClick );
			Gui.digita( tela, "txtCodProd", String.valueOf( cod ) );
			Gui.digita( tela, "txtDescProd", "PRODUTO " + cod );
			Gui.digita( tela, "txtRefProd", "REF" + cod );
			Gui.executa( () -> cbTipo.setVlrString( tipo ) );
			Gui.digita( tela, "txtCodUnid", "4001" );
			Gui.digita( tela, "txtCodGrup", "4001" );
			Gui.digita( tela, "txtCodAlmox", "4001" );
			Gui.digita( tela, "txtCodFisc", "4001" );
			// Prices are typed with a decimal comma; "12,50" is read back below as the BigDecimal
			// 12.5.
			Gui.digita( tela, "txtPrecoBaseProd", cod == 4001 ? "12,50" : "30,00" );
			Gui.executa( Gui.nav( tela, Navegador.BT_SALVAR )::doClick );
		}
		assertEquals( "F", Gui.valor( "SELECT TIPOPROD FROM EQPRODUTO WHERE CODEMP=1 AND CODFILIAL=1 AND CODPROD=4002" ) );
		// compareTo is used because BigDecimal.equals also compares scale, so a stored 12.50 would
		// not equal 12.5.
		assertEquals( 0, new BigDecimal( "12.5" ).compareTo( (BigDecimal) Gui.valor( "SELECT PRECOBASEPROD FROM EQPRODUTO WHERE CODEMP=1 AND CODPROD=4001" ) ) );
		// Besides the four typed codes, the row must hold ATIVOPROD S and CVPROD A, which were
		// never typed; the extra key conditions require the linked company and branch columns to
		// be 1.
		assertEquals( "4001 4001 4001 4001 S A", Gui.valor( "SELECT TRIM(CODUNID)||' '||TRIM(CODGRUP)||' '||CODALMOX||' '||TRIM(CODFISC)||' '||ATIVOPROD||' '||CVPROD "
				+ "FROM EQPRODUTO WHERE CODEMP=1 AND CODPROD=4001 AND CODEMPUD=1 AND CODFILIALGP=1 AND CODFILIALAX=1 AND CODEMPFC=1" ) );

		Gui.executa( Gui.nav( tela, Navegador.BT_NOVO )::doClick );
		Gui.digita( tela, "txtCodProd", "4003" );
		Gui.digita( tela, "txtDescProd", "PRODUTO 4003" );
		Gui.clica( Gui.nav( tela, Navegador.BT_SALVAR ) );
		// Gui.responde answers the message box with OK and returns its text, here the
		// missing-reference message.
		assertEquals( "O campo \"Referência\" é requerido!", Gui.responde( "OK" ) );
		// A null result means no row with code 4003 was stored.
		assertEquals( null, Gui.valor( "SELECT DESCPROD FROM EQPRODUTO WHERE CODEMP=1 AND CODPROD=4003" ) );
		Gui.executa( tela::dispose );

		// Both print on the text models MT4 and MT7.
		EProdEtiquetas etiq = Gui.abre( EProdEtiquetas.class, "Estoque", "Listagens", "Etiquetas de produtos" );
		Gui.digita( etiq, "txtCodProd", "4001" );
		Gui.digita( etiq, "txtCodProd", "4002" );
		for ( int modelo : new int[] { 11, 14 } ) {
			// Each model index is checked for both descriptions and both prices, each in quotes
			// and with a decimal comma.
			EProdEtiquetasTest.etiquetas( etiq, "cbEtiquetas", modelo, "\"PRODUTO 4001\"", "\"PRODUTO 4002\"", "\"12,50\"", "\"30,00\"" );
		}
		Gui.executa( etiq::dispose );
	}
}
