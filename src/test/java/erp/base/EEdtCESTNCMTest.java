/*
 * Checks the CEST × NCM maintenance screen. It links two NCMs to a new CEST through the screen's
 * Novo button and the screen it opens. It then loads the grid, changes one row's MVA and saves,
 * and finally deletes the selected row.
 */
package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;

import erp.Gui;
import erp.telas.Aplicativo;

import java.math.BigDecimal;

import javax.swing.JButton;

import org.freedom.componentes.JCheckBoxPad;
import org.freedom.componentes.Navegador;
import org.freedom.componentes.Tabela;
import org.junit.jupiter.api.Test;

/**
 * Manutenção › Tabelas › Produtos › Manutenção de CEST x NCM: links NCMs to a CEST in ECESTNCM
 * (its Novo button) and changes their MVA in the grid.
 */
class EEdtCESTNCMTest {

	@Test
	void vinculaNCMsAoCESTEAtualizaAMVANaGrade() throws Exception {

		DadosProdutos.cest();
		Gui.sql( "INSERT INTO LFCEST (CEST, DESCCEST, ATIVO) VALUES ('14001', 'Pneus 14001', 'S')" );
		EEdtCESTNCM tela = Gui.abre( EEdtCESTNCM.class, "Manutenção", "Tabelas", "Produtos", "Manutenção de CEST x NCM" );
		Gui.clica( Gui.campo( tela, "btEditManut" ) );
		assertEquals( "Nenhum item foi selecionado.", Gui.responde( "OK" ) );

		Gui.executa( ( (JButton) Gui.campo( tela, "btNovoManut" ) )::doClick );
		ECESTNCM cn = (ECESTNCM) Aplicativo.telaPrincipal.getTela( ECESTNCM.class.getName() );
		Gui.digita( cn, "txtCEST", "14001" );
		// Pass 1 saves 1400.10.01 with MVA 10 as default. Pass 2 saves 1400.20.02 with MVA 20, not
		// default.
		for ( int i = 1; i <= 2; i++ ) {
			Gui.executa( EEdtClassFiscalTest.botao( cn.navRod, Navegador.BT_NOVO )::doClick );
			Gui.digita( cn, "txtCodNCM", "1400." + i + "0.0" + i );
			Gui.digita( cn, "txtMargemVlAgr", i + "0" );
			JCheckBoxPad cbPadrao = Gui.campo( cn, "cbPadrao" );
			boolean padrao = i == 1;
			Gui.executa( () -> cbPadrao.setSelected( padrao ) );
			Gui.executa( EEdtClassFiscalTest.botao( cn.navRod, Navegador.BT_SALVAR )::doClick );
		}
		// Saving an empty new record raises the required-field message, and the record is then
		// cancelled.
		Gui.executa( EEdtClassFiscalTest.botao( cn.navRod, Navegador.BT_NOVO )::doClick );
		Gui.clica( EEdtClassFiscalTest.botao( cn.navRod, Navegador.BT_SALVAR ) );
		assertEquals( "O campo \"Cód.NCM\" é requerido!", Gui.responde( "OK" ) );
		Gui.executa( EEdtClassFiscalTest.botao( cn.navRod, Navegador.BT_CANCELAR )::doClick );
		assertEquals( "S", Gui.valor( "SELECT PADRAO FROM LFCESTNCM WHERE CEST='14001' AND CODNCM='1400.10.01'" ) );
		assertEquals( 0, new BigDecimal( 20 ).compareTo( (BigDecimal) Gui.valor( "SELECT MARGEMVLAGR FROM LFCESTNCM WHERE CEST='14001' AND CODNCM='1400.20.02'" ) ) );
		Gui.executa( cn::dispose );

		Tabela tab = Gui.campo( tela, "tabManut" );
		Gui.digita( tela, "txtCESTPesq", "14001" );
		Gui.executa( ( (JButton) Gui.campo( tela, "btCarregaGridManut" ) )::doClick );
		assertEquals( 2, tab.getNumLinhas() );
		// Row 1 is 1400.20.02, and column 2 holds the CEST description.
		assertEquals( "Pneus 14001", tab.getValor( 1, 2 ) );
		// Only row 1 is ticked, so only 1400.20.02 gets 45 while 1400.10.01 keeps 10. The update
		// changes the grid, and btSalvar writes it.
		Gui.executa( () -> tab.setValor( Boolean.TRUE, 1, 0 ) );
		Gui.digita( tela, "txtMargemVlAgr", "45" );
		Gui.clica( Gui.campo( tela, "btAtualizarDados" ) );
		assertEquals( "Todas os CESTxNCM selecionados atualizados! ", Gui.responde( "OK" ) );
		Gui.executa( ( (JButton) Gui.campo( tela, "btSalvar" ) )::doClick );
		assertEquals( 0, new BigDecimal( 45 ).compareTo( (BigDecimal) Gui.valor( "SELECT MARGEMVLAGR FROM LFCESTNCM WHERE CEST='14001' AND CODNCM='1400.20.02'" ) ) );
		assertEquals( 0, new BigDecimal( 10 ).compareTo( (BigDecimal) Gui.valor( "SELECT MARGEMVLAGR FROM LFCESTNCM WHERE CEST='14001' AND CODNCM='1400.10.01'" ) ) );

		// Deletion acts on the selected row 0, which is 1400.10.01, and the grid shrinks to one
		// row.
		Gui.executa( () -> tab.setLinhaSel( 0 ) );
		Gui.clica( Gui.campo( tela, "btExcluirManut" ) );
		assertEquals( "Deseja realmente excluir este registro?", Gui.responde( "Sim" ) );
		Gui.espera();
		assertEquals( null, Gui.valor( "SELECT CEST FROM LFCESTNCM WHERE CEST='14001' AND CODNCM='1400.10.01'" ) );
		assertEquals( 1, tab.getNumLinhas() );
		Gui.executa( tela::dispose );
	}
}
