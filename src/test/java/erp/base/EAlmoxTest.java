/*
 * Registers two warehouses through the menu screen and checks that saving without a description is
 * refused. Each one is entered with the navigator's new and save buttons.
 */
package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;

import erp.Gui;

import org.freedom.componentes.Navegador;
import org.junit.jupiter.api.Test;

/** Registers warehouses through Manutenção > Tabelas > Produtos > Almoxarifado. */
class EAlmoxTest {

	@Test
	void cadastraDoisAlmoxarifadosEPedeADescricao() throws Exception {

		DadosEstoque.base();
		EAlmox tela = Gui.abre( EAlmox.class, "Manutenção", "Tabelas", "Produtos", "Almoxarifado" );

		// Each pass starts a new record, fills code and description, and saves, so 4003 and 4004
		// are both stored.
		for ( int cod = 4003; cod <= 4004; cod++ ) {
			Gui.executa( Gui.nav( tela, Navegador.BT_NOVO )::doClick );
			Gui.digita( tela, "txtCodAlmox", String.valueOf( cod ) );
			Gui.digita( tela, "txtDescAlmox", "DEPOSITO " + cod );
			Gui.executa( Gui.nav( tela, Navegador.BT_SALVAR )::doClick );
		}
		assertEquals( "DEPOSITO 4004", Gui.valor( "SELECT DESCALMOX FROM EQALMOX WHERE CODEMP=1 AND CODFILIAL=1 AND CODALMOX=4004" ) );

		Gui.executa( Gui.nav( tela, Navegador.BT_NOVO )::doClick );
		Gui.digita( tela, "txtCodAlmox", "4005" );
		// Gui.clica is used here instead of Gui.executa so that the required-field message can be
		// answered.
		Gui.clica( Gui.nav( tela, Navegador.BT_SALVAR ) );
		assertEquals( "O campo \"Descrição do almoxarifado\" é requerido!", Gui.responde( "OK" ) );
		// Only 4003 and 4004 exist, because the refused 4005 never reached EQALMOX.
		assertEquals( 2L, ( (Number) Gui.valor( "SELECT COUNT(*) FROM EQALMOX WHERE CODEMP=1 AND CODALMOX BETWEEN 4003 AND 4005" ) ).longValue() );
		Gui.executa( tela::dispose );
	}
}
