/*
 * Checks the purchase-copy screen end to end. A supplier, two products and a two-item purchase are
 * seeded. The test copies the purchase through two confirmations and checks the new header and
 * items in the database. It then types two more items in the purchase screen the copy opens,
 * checking the header totals and the grid after each save.
 */
package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;

import erp.Gui;
import erp.telas.Aplicativo;

import java.sql.Date;

import javax.swing.JButton;

import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.Navegador;
import org.freedom.componentes.Tabela;
import org.junit.jupiter.api.Test;

/** Compras > Cópia de compra: copies a purchase and its items into a new one and opens it in the purchase screen. */
class ECopiaCompraTest {

	@Test
	void copiaACompraEAbreNaTelaDeCompra() throws Exception {

		DadosCompras.limpa();
		DadosCompras.fornecedor( 12001, "12001000000101" );
		DadosCompras.produto( 12001, 0, null );
		DadosCompras.produto( 12002, 0, null );
		// The purchase total is 70.00, matching the items below: 2 × 10 + 5 × 10 = 70.
		DadosCompras.compra( 12001, 12001, 501, DadosCompras.chave( "12001000000101", 501 ), "70.00", Date.valueOf( "2026-01-05" ) );
		DadosCompras.item( 12001, 1, 12001, "2", "10", "1102" );
		DadosCompras.item( 12001, 2, 12002, "5", "10", "1102" );
		ECopiaCompra tela = Gui.abre( ECopiaCompra.class, "Compras", "Cópia de compra" );
		JButton btCopiar = Gui.campo( tela, "btCopiar" );

		Gui.clica( btCopiar );
		assertEquals( "Nenhuma Compra foi selecionada!", Gui.responde( "OK" ) );

		Gui.digita( tela, "txtCodCompra", "12001" );
		Gui.clica( btCopiar );
		// The first "Sim" confirms the copy. The second dialog carries the new code and offers to
		// load it.
		Gui.responde( "Sim" );
		String msg = Gui.responde( "Sim" );
		Gui.espera();
		// The new code is read from the destination field once the copy has finished.
		int nova = ( (JTextFieldPad) Gui.campo( tela, "txtCodCompraDest" ) ).getVlrInteger();
		assertEquals( "Nova Compra criada! Cód: " + nova + "\nDeseja carregar na tela de Compra?", msg );
		// The copy must be open (P1), unblocked, not in maintenance, and emitted today. It keeps
		// the supplier and has no NF-e key.
		assertEquals( "P1 N N", Gui.valor( "SELECT STATUSCOMPRA||' '||BLOQCOMPRA||' '||EMMANUT FROM CPCOMPRA WHERE CODEMP=1 AND CODFILIAL=1 "
				+ "AND CODCOMPRA=? AND CODFOR=12001 AND CHAVENFECTE IS NULL AND DTEMITCOMPRA=CURRENT_DATE", nova ) );
		assertEquals( "2 70.00", Gui.valor( "SELECT COUNT(*)||' '||SUM(VLRLIQITCOMPRA) FROM CPITCOMPRA WHERE CODEMP=1 AND CODFILIAL=1 AND CODCOMPRA=? "
				+ "AND EMMANUT='N'", nova ) );
		ECompraNFe compra = (ECompraNFe) Aplicativo.telaPrincipal.getTela( ECompraNFe.class.getName() );
		assertEquals( nova, ( (JTextFieldPad) Gui.campo( compra, "txtCodCompra" ) ).getVlrInteger() );
		assertEquals( "FORNECEDOR 12001", ( (JTextFieldPad) Gui.campo( compra, "txtRazFor" ) ).getVlrString() );

		// Items typed in the purchase screen: the header shows the totals once each is saved, one without discount too, and the grid its net value.
		JButton[] bt = Gui.campo( compra.navRod, "botoes" );
		// Each row gives product, quantity, price and discount. An empty discount leaves the field
		// blank.
		for ( String[] item : new String[][] { { "12001", "25", "2,35", "" }, { "12002", "10", "18,90", "5" } } ) {
			Gui.executa( bt[ Navegador.BT_NOVO ]::doClick );
			Gui.digita( compra, "txtCodProd", item[ 0 ] );
			Gui.digita( compra, "txtQtdItCompra", item[ 1 ] );
			Gui.digita( compra, "txtPrecoItCompra", item[ 2 ] );
			Gui.digita( compra, "txtVlrDescItCompra", item[ 3 ] );
			Gui.executa( bt[ Navegador.BT_SALVAR ]::doClick );
			Gui.espera();
			if ( item[ 3 ].isEmpty() ) {
				// After the first typed item, 25 × 2,35 = 58,75 is added to the copied 70,00,
				// giving 128,75 gross and net.
				assertEquals( "128,75 0,00 128,75", DadosCompras.totais( compra ) );
			}
		}
		// The second item is 10 × 18,90 = 189,00 with a discount of 5. Gross is 128,75 + 189,00 =
		// 317,75, and net is 317,75 − 5,00 = 312,75.
		assertEquals( "317,75 5,00 312,75", DadosCompras.totais( compra ) );
		Tabela tab = Gui.campo( compra, "tab" );
		String visiveis = "";
		for ( int c = 0; c < tab.getColumnCount(); c++ ) {
			// Hidden columns have a maximum width of 0, so only visible column names are
			// collected.
			visiveis += tab.getColumnModel().getColumn( c ).getMaxWidth() > 0 ? tab.getColumnName( c ) + "|" : "";
		}
		assertEquals( "Item|Cód.Prod.|Descrição do produto|CFOP|Qtd.|Preço|Vlr.desc.|Vlr.líq.|", visiveis );
		// Rows 0 and 1 are the copied items. Rows 2 and 3 are the typed ones, with net values
		// 58,75 and 189,00 − 5 = 184,00.
		assertEquals( "58,75 184,00", tab.getValor( 2, 7 ) + " " + tab.getValor( 3, 7 ) );
		Gui.executa( compra::dispose );
		Gui.executa( tela::dispose );
	}
}
