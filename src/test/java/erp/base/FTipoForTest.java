/*
 * Registers two supplier types with the navigator's new and save buttons and reads one back. It
 * then checks that saving without a description is refused and writes no row.
 */
package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;

import erp.Gui;

import org.freedom.componentes.Navegador;
import org.junit.jupiter.api.Test;

/** Registers supplier types through Manutenção > Tabelas > Tipo de fornecedor. */
class FTipoForTest {

	@Test
	void cadastraDoisTiposEPedeADescricao() throws Exception {

		DadosEstoque.base();
		FTipoFor tela = Gui.abre( FTipoFor.class, "Manutenção", "Tabelas", "Tipo de fornecedor" );

		for ( String cod : new String[] { "4001", "4002" } ) {
			Gui.executa( Gui.nav( tela, Navegador.BT_NOVO )::doClick );
			Gui.digita( tela, "txtCodTipoFor", cod );
			Gui.digita( tela, "txtDescTipoFor", "DESCRICAO " + cod );
			Gui.executa( Gui.nav( tela, Navegador.BT_SALVAR )::doClick );
		}
		assertEquals( "DESCRICAO 4002", Gui.valor( "SELECT DESCTIPOFOR FROM CPTIPOFOR WHERE CODEMP=1 AND CODFILIAL=1 AND CODTIPOFOR=?", "4002" ) );

		Gui.executa( Gui.nav( tela, Navegador.BT_NOVO )::doClick );
		Gui.digita( tela, "txtCodTipoFor", "4003" );
		// Gui.clica is used here so that the refusal's message box can then be answered with
		// Gui.responde.
		Gui.clica( Gui.nav( tela, Navegador.BT_SALVAR ) );
		assertEquals( "O campo \"Descrição do tipo de fornecedor\" é requerido!", Gui.responde( "OK" ) );
		// There is no row for 4003, so the refused save left the table as it was.
		assertEquals( null, Gui.valor( "SELECT DESCTIPOFOR FROM CPTIPOFOR WHERE CODEMP=1 AND CODFILIAL=1 AND CODTIPOFOR=?", "4003" ) );
		Gui.executa( tela::dispose );
	}
}
