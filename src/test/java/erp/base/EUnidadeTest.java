/*
 * Creates two units through the navigator and checks one in EQUNIDADE, then tries to save a third
 * without a description and expects the required-field message and no row.
 */
package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;

import erp.Gui;

import org.freedom.componentes.Navegador;
import org.junit.jupiter.api.Test;

/** Registers units through Manutenção > Tabelas > Produtos > Unidade. */
class EUnidadeTest {

	@Test
	void cadastraDuasUnidadesEPedeADescricao() throws Exception {

		DadosEstoque.base();
		EUnidade tela = Gui.abre( EUnidade.class, "Manutenção", "Tabelas", "Produtos", "Unidade" );

		for ( String cod : new String[] { "4002", "4003" } ) {
			Gui.executa( Gui.nav( tela, Navegador.BT_NOVO )::doClick );
			Gui.digita( tela, "txtCodUnid", cod );
			Gui.digita( tela, "txtDescUnid", "DESCRICAO " + cod );
			Gui.executa( Gui.nav( tela, Navegador.BT_SALVAR )::doClick );
		}
		assertEquals( "DESCRICAO 4003", Gui.valor( "SELECT DESCUNID FROM EQUNIDADE WHERE CODEMP=1 AND CODFILIAL=1 AND CODUNID=?", "4003" ) );

		Gui.executa( Gui.nav( tela, Navegador.BT_NOVO )::doClick );
		Gui.digita( tela, "txtCodUnid", "4004" );
		// This save is refused with a message box; Gui.responde presses OK on it and returns its
		// text.
		Gui.clica( Gui.nav( tela, Navegador.BT_SALVAR ) );
		assertEquals( "O campo \"Descrição da unidade\" é requerido!", Gui.responde( "OK" ) );
		// The refused unit never reaches the table, so the query returns null.
		assertEquals( null, Gui.valor( "SELECT DESCUNID FROM EQUNIDADE WHERE CODEMP=1 AND CODFILIAL=1 AND CODUNID=?", "4004" ) );
		Gui.executa( tela::dispose );
	}
}
