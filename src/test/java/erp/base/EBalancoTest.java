/*
 * Checks the stock-count screens in two tests. The first saves two counts through the navigator
 * and checks that a count without a quantity is refused. The second seeds counts and an inventory
 * row directly, then runs Processar Balanço over one day and warehouse. It checks that the new
 * inventory items are numbered past the highest existing code and that the counts are marked
 * processed.
 */
package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;

import erp.Gui;

import java.sql.Date;

import javax.swing.JButton;

import org.freedom.componentes.JLabelPad;
import org.freedom.componentes.Navegador;
import org.junit.jupiter.api.Test;

/** Estoque > Balanços > Manutenção de Balanços: the counted quantities, later processed into inventory items. */
class EBalancoTest {

	@Test
	void lancaDuasContagensEPedeAQuantidade() throws Exception {

		DadosEstoque.base();
		DadosEstoque.produto( 4001, "P", 0, 2 );
		DadosEstoque.produto( 4002, "P", 0, 2 );
		EBalanco tela = Gui.abre( EBalanco.class, "Estoque", "Balanços", "Manutenção de Balanços" );

		// Product and count share the same code on each pass, and only the quantity differs, with
		// 3,5 typed using a comma.
		for ( int cod = 4001; cod <= 4002; cod++ ) {
			Gui.executa( Gui.nav( tela, Navegador.BT_NOVO )::doClick );
			Gui.digita( tela, "txtCodBalProd", String.valueOf( cod ) );
			Gui.digita( tela, "txtDataBalP", "18/04/2044" );
			Gui.digita( tela, "txtCodProd", String.valueOf( cod ) );
			Gui.digita( tela, "txtCodAlmox", "4001" );
			Gui.digita( tela, "txtQtdBalP", cod == 4001 ? "12" : "3,5" );
			Gui.executa( Gui.nav( tela, Navegador.BT_SALVAR )::doClick );
		}
		// Every key column is matched and PROC must still be null, so the saved count is stored
		// but not yet processed.
		assertEquals( "4002 4001 3.50000 2044-04-18", Gui.valor( "SELECT CODPROD||' '||CODALMOX||' '||QTDBALP||' '||DATABALP FROM EQBALPROD "
				+ "WHERE CODEMP=1 AND CODFILIAL=1 AND CODBALPROD=4002 AND CODEMPPD=1 AND CODFILIALPD=1 AND CODEMPAX=1 AND CODFILIALAX=1 AND PROC IS NULL" ) );

		Gui.executa( Gui.nav( tela, Navegador.BT_NOVO )::doClick );
		Gui.digita( tela, "txtCodBalProd", "4003" );
		Gui.digita( tela, "txtDataBalP", "18/04/2044" );
		Gui.digita( tela, "txtCodProd", "4001" );
		Gui.digita( tela, "txtCodAlmox", "4001" );
		Gui.clica( Gui.nav( tela, Navegador.BT_SALVAR ) );
		assertEquals( "O campo \"Qtd.contada\" é requerido!", Gui.responde( "OK" ) );
		// The refused 4003 left no row.
		assertEquals( null, Gui.valor( "SELECT QTDBALP FROM EQBALPROD WHERE CODEMP=1 AND CODBALPROD=4003" ) );
		Gui.executa( tela::dispose );
	}

	/** Processar Balanço numbers its items with SPGERANUM('IV'), after the codes the inventory screens gave by MAX+1. */
	@Test
	void oProcessamentoNumeraOsItensDepoisDoMaiorCodigo() throws Exception {

		DadosEstoque.base();
		DadosEstoque.produto( 4001, "P", 0, 2 );
		DadosEstoque.produto( 4002, "P", 0, 2 );
		// An inventory row with a high code is seeded so the processing has a maximum it must
		// number past.
		DadosEstoque.inventario( 4999, 4001, "2044-04-18", 1, 2 );
		// Counts of quantity 1 and 2, dated on the single day processed below.
		for ( int cod = 4001; cod <= 4002; cod++ ) {
			Gui.sql( "INSERT INTO EQBALPROD (CODEMP, CODFILIAL, CODBALPROD, CODEMPPD, CODFILIALPD, CODPROD, CODEMPAX, CODFILIALAX, CODALMOX, DATABALP, QTDBALP) "
					+ "VALUES (1, 1, ?, 1, 1, ?, 1, 1, 4001, ?, ?)", cod, cod, Date.valueOf( "2044-04-19" ), cod - 4000 );
		}
		// Read before processing, so the count below sees only items created by it.
		double maior = DadosEstoque.num( "SELECT MAX(CODINVPROD) FROM EQINVPROD WHERE CODEMP=1 AND CODFILIAL=1" );
		EProcessaBalanco tela = Gui.abre( EProcessaBalanco.class, "Estoque", "Balanços", "Processar Balanço" );
		JLabelPad lbStatus = Gui.campo( tela, "lbStatus" );

		Gui.digita( tela, "txtDataini", "19/04/2044" );
		Gui.digita( tela, "txtDatafim", "19/04/2044" );
		Gui.digita( tela, "txtCodAlmox", "4001" );
		Gui.executa( ( (JButton) Gui.campo( tela, "btProcessar" ) )::doClick );
		// The result is read from lbStatus, so the test waits on that label's text before
		// asserting.
		DadosEstoque.ate( () -> lbStatus.getText().startsWith( "Balanço processado" ) );
		assertEquals( "Balanço processado com sucesso! - Qtd.Itens: 2", lbStatus.getText() );
		assertEquals( 2L, Gui.valor( "SELECT COUNT(*) FROM EQINVPROD WHERE CODEMP=1 AND DATAINVP='2044-04-19' AND CODINVPROD>?", maior ) );
		assertEquals( 2L, Gui.valor( "SELECT COUNT(*) FROM EQBALPROD WHERE CODEMP=1 AND CODBALPROD" + DadosEstoque.MEUS + " AND PROC='I'" ) );
		Gui.executa( tela::dispose );
	}
}
