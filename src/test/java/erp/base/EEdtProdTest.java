/*
 * Tests the product maintenance grid through the GUI helpers. Editing needs a selected row, and
 * the grid loads by group. A wholesale price and a conversion factor are applied to the marked
 * products and saved, then the printed grid and the edit of one row are checked. A conversion unit
 * given without a supplier is rejected before anything is written.
 */
package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import erp.Gui;
import erp.telas.Aplicativo;

import javax.swing.JButton;

import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.Tabela;
import org.junit.jupiter.api.Test;

/** Manutenção › Tabelas › Produtos › Manutenção de produtos: the product grid, its bulk update and its print. */
class EEdtProdTest {

	@Test
	void atualizaOsSelecionadosComFatorDeConversaoEImprimeAGrade() throws Exception {

		DadosProdutos.base();
		DadosProdutos.produto( 14101, "P", 10, 4 );
		DadosProdutos.produto( 14102, "P", 20, 8 );
		EEdtProd tela = Gui.abre( EEdtProd.class, "Manutenção", "Tabelas", "Produtos", "Manutenção de produtos" );
		Tabela tab = Gui.campo( tela, "tabManut" );
		Gui.clica( Gui.campo( tela, "btEditManut" ) );
		assertEquals( "Nenhum item foi selecionado.", Gui.responde( "OK" ) );

		Gui.digita( tela, "txtCodGrupPesq", "14001" );
		Gui.executa( ( (JButton) Gui.campo( tela, "btCarregaGridManut" ) )::doClick );
		assertEquals( 2, tab.getNumLinhas() );
		Gui.executa( () -> {
			// Column 19 holds the row's mark, and both products are marked.
			tab.setValor( Boolean.TRUE, 0, 19 );
			tab.setValor( Boolean.TRUE, 1, 19 );
		} );
		Gui.digita( tela, "txtPrecoAtacProdAtual", "15" );
		Gui.clica( Gui.campo( tela, "btAtualizarDados" ) );
		assertEquals( "Todas os produtos selecionados atualizados!", Gui.responde( "OK" ) );
		Gui.digita( tela, "txtCodUnidFatConv", "14001" );
		Gui.clica( Gui.campo( tela, "btSalvar" ) );
		Gui.responde( "Sim" );
		assertTrue( Gui.responde( "OK" ).startsWith( "Ao preencher \"Unid.Fat.Conv.\", também é obrigatório informar o \"For.Fat.Conv.\"" ) );
		Gui.digita( tela, "txtCodForFatConv", "14001" );
		Gui.digita( tela, "txtFatConv", "12" );
		Gui.clica( Gui.campo( tela, "btSalvar" ) );
		Gui.responde( "Sim" );
		Gui.espera();

		// The wholesale price 15 reaches both products once saved, while the base price of 14101
		// stays at 10.
		assertEquals( "15.00000 C", Gui.valor( "SELECT PRECOATACADO||' '||INCIDEFCPPROD FROM EQPRODUTO WHERE CODPROD=14102" ) );
		assertEquals( "10.00000 15.00000", Gui.valor( "SELECT PRECOBASEPROD||' '||PRECOATACADO FROM EQPRODUTO WHERE CODPROD=14101" ) );
		// LIST joins one entry per product with '|': unit, supplier, factor 12 and CPFATCONV N,
		// the same for both products.
		assertEquals( "14001 14001 12.00000 N|14001 14001 12.00000 N", Gui.valor( "SELECT LIST(CODUNID||' '||CODFOR||' '||FATCONV||' '||CPFATCONV, '|') "
				+ "FROM EQFATCONV WHERE CODPROD BETWEEN 14101 AND 14102" ) );

		Gui.clica( Gui.campo( tela, "btImprimir" ) );
		String texto = Gui.relatorio();
		// Besides the fields on the line, the report must list 14101 before 14102.
		assertTrue( texto.contains( "14101|R14101|78914101|Produto 14101|14001|14001|14001|10.00000|15.00000|" )
				&& texto.indexOf( "Produto 14102" ) > texto.indexOf( "Produto 14101" ), texto );

		Gui.executa( () -> tab.setLinhaSel( 1 ) );
		Gui.executa( ( (JButton) Gui.campo( tela, "btEditManut" ) )::doClick );
		// Edit opens the product form for the highlighted row, 14102, and the form is fetched from
		// the main window by class name.
		EProduto prod = (EProduto) Aplicativo.telaPrincipal.getTela( EProduto.class.getName() );
		assertEquals( "Produto 14102", ( (JTextFieldPad) Gui.campo( prod, "txtDescProd" ) ).getVlrString() );
		Gui.executa( prod::dispose );
		Gui.executa( tela::dispose );
	}
}
