/*
 * Registers fiscal classifications through the navigator, then edits them in the maintenance
 * screen. One record keeps the defaults and the other sets origin and rate. A save without a
 * description must be refused. The second screen searches both by description, sets a new rate in
 * its table and saves them together.
 */
package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;

import erp.Gui;

import java.math.BigDecimal;

import javax.swing.JButton;

import org.freedom.componentes.JComboBoxPad;
import org.freedom.componentes.Navegador;
import org.freedom.componentes.Tabela;
import org.junit.jupiter.api.Test;

/** Registers fiscal classifications through Manutenção > Tabelas > Produtos > Classificação Fiscal; Manutenção de classificações fiscais lists and saves them. */
class ECLFiscalTest {

	@Test
	void cadastraDuasClassificacoesEPedeADescricao() throws Exception {

		DadosEstoque.base();
		ECLFiscal tela = Gui.abre( ECLFiscal.class, "Manutenção", "Tabelas", "Produtos", "Classificação Fiscal" );
		// The origin combo is set inside Gui.executa, like every other direct change to a
		// component here.
		JComboBoxPad cbOrig = Gui.campo( tela, "cbOrigFisc" );

		// 4002 is left with the defaults.
		for ( int cod = 4002; cod <= 4003; cod++ ) {
			Gui.executa( Gui.nav( tela, Navegador.BT_NOVO )::doClick );
			Gui.digita( tela, "txtCodFisc", String.valueOf( cod ) );
			Gui.digita( tela, "txtDescFisc", "CLASSIFICACAO " + cod );
			if ( cod == 4003 ) {
				Gui.executa( () -> cbOrig.setVlrString( "1" ) );
				Gui.digita( tela, "txtAliqFisc", "12,00" );
			}
			Gui.executa( Gui.nav( tela, Navegador.BT_SALVAR )::doClick );
		}
		assertEquals( "1", Gui.valor( "SELECT ORIGFISC FROM LFCLFISCAL WHERE CODEMP=1 AND CODFILIAL=1 AND CODFISC='4003'" ) );
		// compareTo is used because BigDecimal.equals also compares scale, so 12 and the stored
		// 12.00000 would differ.
		assertEquals( 0, new BigDecimal( "12" ).compareTo( (BigDecimal) Gui.valor( "SELECT ALIQFISC FROM LFCLFISCAL WHERE CODEMP=1 AND CODFISC='4003'" ) ) );
		// Left untouched, a classification is saved as active.
		assertEquals( "S", Gui.valor( "SELECT ATIVOFISC FROM LFCLFISCAL WHERE CODEMP=1 AND CODFISC='4002'" ) );

		Gui.executa( Gui.nav( tela, Navegador.BT_NOVO )::doClick );
		Gui.digita( tela, "txtCodFisc", "4004" );
		Gui.clica( Gui.nav( tela, Navegador.BT_SALVAR ) );
		assertEquals( "O campo \"Descrição da classificação fiscal\" é requerido!", Gui.responde( "OK" ) );
		// The refused 4004 left no row.
		assertEquals( null, Gui.valor( "SELECT DESCFISC FROM LFCLFISCAL WHERE CODEMP=1 AND CODFISC='4004'" ) );
		Gui.executa( tela::dispose );

		// Both list in Manutenção de classificações fiscais, and an edit of both saves.
		EEdtClassFiscal edt = Gui.abre( EEdtClassFiscal.class, "Manutenção", "Tabelas", "Produtos", "Manutenção de classificações fiscais" );
		Tabela tab = Gui.campo( edt, "tabManut" );
		// The search matches both descriptions, so the table shows two rows.
		Gui.digita( edt, "txtCodDescFiscPesq", "CLASSIFICACAO" );
		assertEquals( 2, tab.getNumLinhas() );
		Gui.executa( () -> {
			for ( int i = 0; i < 2; i++ ) {
				// Both rows get TRUE in column 0 and 7 in column 11. The count below shows that 7
				// reached ALIQFISC for both codes.
				tab.setValor( Boolean.TRUE, i, 0 );
				tab.setValor( new BigDecimal( "7" ), i, 11 );
			}
		} );
		Gui.executa( ( (JButton) Gui.campo( edt, "btSalvar" ) )::doClick );
		assertEquals( 2, ( (Number) Gui.valor( "SELECT COUNT(*) FROM LFCLFISCAL WHERE CODFISC IN ('4002', '4003') AND ALIQFISC=7" ) ).intValue() );
		// The table still lists both rows after the save.
		assertEquals( 2, tab.getNumLinhas() );
		Gui.executa( edt::dispose );
	}
}
