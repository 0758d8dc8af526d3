/*
 * Creates brands 4001 and 4002 with the navigator's new and save buttons and checks one of them in
 * EQMARCA. It then tries a brand without a description and checks both the required-field message
 * and that no row was written.
 */
package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;

import erp.Gui;

import org.freedom.componentes.Navegador;
import org.junit.jupiter.api.Test;

/** Registers brands through Manutenção > Tabelas > Produtos > Marca. */
class EMarcaTest {

	@Test
	void cadastraDuasMarcasEPedeADescricao() throws Exception {

		DadosEstoque.base();
		EMarca tela = Gui.abre( EMarca.class, "Manutenção", "Tabelas", "Produtos", "Marca" );

		for ( String cod : new String[] { "4001", "4002" } ) {
			// Each brand needs its own new-then-save cycle on the navigator.
			Gui.executa( Gui.nav( tela, Navegador.BT_NOVO )::doClick );
			Gui.digita( tela, "txtCodMarca", cod );
			Gui.digita( tela, "txtDescMarca", "DESCRICAO " + cod );
			Gui.executa( Gui.nav( tela, Navegador.BT_SALVAR )::doClick );
		}
		assertEquals( "DESCRICAO 4002", Gui.valor( "SELECT DESCMARCA FROM EQMARCA WHERE CODEMP=1 AND CODFILIAL=1 AND CODMARCA=?", "4002" ) );

		Gui.executa( Gui.nav( tela, Navegador.BT_NOVO )::doClick );
		Gui.digita( tela, "txtCodMarca", "4003" );
		// Clicked with Gui.clica, as elsewhere when a message box follows, so that Gui.responde
		// can answer it with OK.
		Gui.clica( Gui.nav( tela, Navegador.BT_SALVAR ) );
		assertEquals( "O campo \"Descrição da marca\" é requerido!", Gui.responde( "OK" ) );
		// Null from Gui.valor shows that the refused save wrote no row for 4003.
		assertEquals( null, Gui.valor( "SELECT DESCMARCA FROM EQMARCA WHERE CODEMP=1 AND CODFILIAL=1 AND CODMARCA=?", "4003" ) );
		Gui.executa( tela::dispose );
	}
}
