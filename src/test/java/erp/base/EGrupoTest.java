/*
 * Saves two product groups through the navigator and reads one back. It then tries a third save
 * with only the code and expects the required-description message, with no row stored for 4004.
 */
package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;

import erp.Gui;

import org.freedom.componentes.Navegador;
import org.junit.jupiter.api.Test;

/** Registers product groups through Manutenção > Tabelas > Produtos > Grupo. */
class EGrupoTest {

	@Test
	void cadastraDoisGruposEPedeADescricao() throws Exception {

		DadosEstoque.base();
		EGrupo tela = Gui.abre( EGrupo.class, "Manutenção", "Tabelas", "Produtos", "Grupo" );

		// Each pass repeats New, typing the code and description, then Save.
		for ( String cod : new String[] { "4002", "4003" } ) {
			Gui.executa( Gui.nav( tela, Navegador.BT_NOVO )::doClick );
			Gui.digita( tela, "txtCodGrup", cod );
			Gui.digita( tela, "txtDescGrup", "DESCRICAO " + cod );
			Gui.executa( Gui.nav( tela, Navegador.BT_SALVAR )::doClick );
		}
		// CODGRUP is bound as a string ("4003"), the same way the codes are typed.
		assertEquals( "DESCRICAO 4003", Gui.valor( "SELECT DESCGRUP FROM EQGRUPO WHERE CODEMP=1 AND CODFILIAL=1 AND CODGRUP=?", "4003" ) );

		Gui.executa( Gui.nav( tela, Navegador.BT_NOVO )::doClick );
		Gui.digita( tela, "txtCodGrup", "4004" );
		Gui.clica( Gui.nav( tela, Navegador.BT_SALVAR ) );
		assertEquals( "O campo \"Descrição do grupo\" é requerido!", Gui.responde( "OK" ) );
		assertEquals( null, Gui.valor( "SELECT DESCGRUP FROM EQGRUPO WHERE CODEMP=1 AND CODFILIAL=1 AND CODGRUP=?", "4004" ) );
		Gui.executa( tela::dispose );
	}
}
