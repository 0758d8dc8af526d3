/*
 * Exercises the price-analysis screen from search to adjustment, undo and cost repair. Products of
 * one group are seeded and searched into the tbPreco table. DLAjustePrecoLote then raises prices
 * after rejecting bad input, and DLRollbackPrecos restores one product's price from its backup
 * column. Each dialog is reached only through the main screen's buttons, and the last step opens
 * the product screen from the table.
 */
package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import erp.Gui;
import erp.telas.Aplicativo;

import java.awt.event.MouseEvent;

import javax.swing.JButton;

import org.freedom.componentes.JRadioGroup;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.Tabela;
import org.junit.jupiter.api.Test;

/**
 * Manutenção › Ferramentas › Análise de preços: the margins of a group's products, the batch price
 * adjustment (DLAjustePrecoLote), its undoing (DLRollbackPrecos) and the cost correction.
 */
class EAnalisePrecoTest {

	@Test
	void reajustaAsDeMargemBaixaDesfazUmaECorrigeOCustoZerado() throws Exception {

		// Four products in one group, one of them with cost 0 for the later cost correction.
		DadosProdutos.base();
		DadosProdutos.produto( 14031, "P", 10, 9 );
		DadosProdutos.produto( 14032, "P", 20, 10 );
		DadosProdutos.produto( 14033, "P", 5, 6 );
		DadosProdutos.produto( 14034, "P", 12, 0 );
		DadosProdutos.compra( 14031, 14034, "2026-03-01", 1, 8, 8 );
		EAnalisePreco tela = Gui.abre( EAnalisePreco.class, "Manutenção", "Ferramentas", "Análise de preços" );
		Tabela tb = Gui.campo( tela, "tbPreco" );

		// Adjusting is refused until a search has filled the table.
		Gui.clica( Gui.campo( tela, "btAjustarPreco" ) );
		assertEquals( "Realize uma pesquisa primeiro antes de ajustar preços!", Gui.responde( "OK" ) );
		Gui.digita( tela, "txtCodGrup", "14001" );
		Gui.executa( ( (JButton) Gui.campo( tela, "btPesquisar" ) )::doClick );
		assertEquals( 4, tb.getNumLinhas() );
		// The margin of the first row as the screen computes it.
		assertEquals( "11.11111111111111", tb.getValor( 0, 8 ) );

		Gui.clica( Gui.campo( tela, "btAjustarPreco" ) );
		DLAjustePrecoLote dl = Gui.janela( DLAjustePrecoLote.class );
		Gui.digita( dl, "txtPercAcrescimo", "0" );
		Gui.clica( dl.btOK );
		assertEquals( "O Percentual de acréscimo deve ser maior que zero!", Gui.responde( "OK" ) );
		Gui.digita( dl, "txtPercAcrescimo", "30" );
		Gui.executa( () -> ( (JRadioGroup< ?, ? >) campo( dl, "rgRegra" ) ).setVlrString( "3" ) );
		Gui.digita( dl, "txtMargemDe", "50" );
		// Rule 3 checks the margin range, so a start above the end is refused.
		Gui.digita( dl, "txtMargemAte", "10" );
		Gui.clica( dl.btOK );
		assertEquals( "A Margem Inicial não pode ser maior que a Final!", Gui.responde( "OK" ) );
		// With rule 2 the inverted range left in the fields no longer stops the run.
		Gui.executa( () -> ( (JRadioGroup< ?, ? >) campo( dl, "rgRegra" ) ).setVlrString( "2" ) );
		Gui.clica( dl.btOK );
		assertTrue( Gui.responde( "OK" ).startsWith( "2 Produto(s) tiveram seus Preços de Venda reajustados com sucesso!" ) );
		Gui.espera();
		// Only 14031 and 14033 were adjusted. Their old prices, 10 and 5, went to PRECOBASEPRODBK,
		// and 14032 keeps 20.
		assertEquals( "11.70000 10.00000", Gui.valor( "SELECT PRECOBASEPROD||' '||PRECOBASEPRODBK FROM EQPRODUTO WHERE CODPROD=14031" ) );
		assertEquals( "7.80000 5.00000", Gui.valor( "SELECT PRECOBASEPROD||' '||PRECOBASEPRODBK FROM EQPRODUTO WHERE CODPROD=14033" ) );
		assertEquals( "20.00000", Gui.valor( "SELECT PRECOBASEPROD FROM EQPRODUTO WHERE CODPROD=14032" ).toString() );

		Gui.clica( Gui.campo( tela, "btRollback" ) );
		DLRollbackPrecos rb = Gui.janela( DLRollbackPrecos.class );
		// Filter P needs a product code, so OK with the field empty is refused.
		Gui.executa( () -> ( (JRadioGroup< ?, ? >) campo( rb, "rgFiltro" ) ).setVlrString( "P" ) );
		Gui.clica( rb.btOK );
		assertEquals( "Informe o código do produto!", Gui.responde( "OK" ) );
		Gui.digita( rb, "txtCodProd", "14031" );
		Gui.clica( rb.btOK );
		Gui.responde( "Sim" );
		assertEquals( "Sucesso! 1 produto(s) tiveram seus Preços de Venda restaurados.", Gui.responde( "OK" ) );
		Gui.espera();
		// The rollback puts back 10 and zeroes the backup, while 14033 keeps 7.80 because the
		// filter named only 14031.
		assertEquals( "10.00000 0.00000", Gui.valor( "SELECT PRECOBASEPROD||' '||PRECOBASEPRODBK FROM EQPRODUTO WHERE CODPROD=14031" ) );
		assertEquals( "7.80000", Gui.valor( "SELECT PRECOBASEPROD FROM EQPRODUTO WHERE CODPROD=14033" ).toString() );

		Gui.clica( Gui.campo( tela, "btCorrigirCustos" ) );
		Gui.responde( "Sim" );
		// Only 14034 had a zero cost, and it takes 8 from the last purchase for both cost columns.
		assertTrue( Gui.responde( "OK" ).startsWith( "1 Produto(s) tiveram o custo zerado ou nulo corrigido pela última compra!\n0 já tinham custo" ) );
		Gui.espera();
		assertEquals( "8.00000 8.00000", Gui.valor( "SELECT CUSTOMPMPROD||' '||CUSTOPEPSPROD FROM EQPRODUTO WHERE CODPROD=14034" ) );

		// Selecting row 1 and sending a click event with a click count of 2 opens EProduto on that
		// row's product.
		Gui.executa( () -> {
			tb.setLinhaSel( 1 );
			tela.mouseClicked( new MouseEvent( tb, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 2, false ) );
		} );
		EProduto prod = (EProduto) Aplicativo.telaPrincipal.getTela( EProduto.class.getName() );
		assertEquals( "Produto 14032", ( (JTextFieldPad) Gui.campo( prod, "txtDescProd" ) ).getVlrString() );
		Gui.executa( prod::dispose );
		Gui.executa( tela::dispose );
	}

	/**
	 * Rethrows the checked ReflectiveOperationException as an AssertionError, so lookups can be
	 * made inside the lambdas above.
	 */
	private static Object campo( Object tela, String nome ) {

		try {
			return Gui.campo( tela, nome );
		}
		catch ( ReflectiveOperationException e ) {
			throw new AssertionError( e );
		}
	}
}
