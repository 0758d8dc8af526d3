package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;

import erp.Gui;

import java.math.BigDecimal;

import org.freedom.componentes.JComboBoxPad;
import org.freedom.componentes.Navegador;
import org.junit.jupiter.api.Test;

/** Registers fiscal classifications through Manutenção > Tabelas > Produtos > Classificação Fiscal. */
class ECLFiscalTest {

	@Test
	void cadastraDuasClassificacoesEPedeADescricao() throws Exception {

		DadosEstoque.base();
		ECLFiscal tela = Gui.abre( ECLFiscal.class, "Manutenção", "Tabelas", "Produtos", "Classificação Fiscal" );
		JComboBoxPad cbOrig = Gui.campo( tela, "cbOrigFisc" );

		for ( int cod = 4002; cod <= 4003; cod++ ) {
			String orig = cod == 4002 ? "0" : "1";
			Gui.executa( Gui.nav( tela, Navegador.BT_NOVO )::doClick );
			Gui.digita( tela, "txtCodFisc", String.valueOf( cod ) );
			Gui.digita( tela, "txtDescFisc", "CLASSIFICACAO " + cod );
			Gui.executa( () -> cbOrig.setVlrString( orig ) );
			Gui.digita( tela, "txtAliqFisc", cod == 4002 ? "18,00" : "12,00" );
			Gui.executa( Gui.nav( tela, Navegador.BT_SALVAR )::doClick );
		}
		assertEquals( "1", Gui.valor( "SELECT ORIGFISC FROM LFCLFISCAL WHERE CODEMP=1 AND CODFILIAL=1 AND CODFISC='4003'" ) );
		assertEquals( 0, new BigDecimal( "12" ).compareTo( (BigDecimal) Gui.valor( "SELECT ALIQFISC FROM LFCLFISCAL WHERE CODEMP=1 AND CODFISC='4003'" ) ) );
		assertEquals( "S", Gui.valor( "SELECT ATIVOFISC FROM LFCLFISCAL WHERE CODEMP=1 AND CODFISC='4002'" ) );

		Gui.executa( Gui.nav( tela, Navegador.BT_NOVO )::doClick );
		Gui.digita( tela, "txtCodFisc", "4004" );
		Gui.clica( Gui.nav( tela, Navegador.BT_SALVAR ) );
		assertEquals( "O campo \"Descrição da classificação fiscal\" é requerido!", Gui.responde( "OK" ) );
		assertEquals( null, Gui.valor( "SELECT DESCFISC FROM LFCLFISCAL WHERE CODEMP=1 AND CODFISC='4004'" ) );
		Gui.executa( tela::dispose );
	}
}
