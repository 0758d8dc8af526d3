/*
 * Drives the movement-type screen through its navigator: two records are created and saved, then
 * read back from EQTIPOMOV, and a third save without a description must be refused by a message
 * box and leave no row.
 */
package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;

import erp.Gui;

import org.freedom.componentes.JRadioGroup;
import org.freedom.componentes.Navegador;
import org.junit.jupiter.api.Test;

/** Registers movement types through Estoque > Tipos de movimentos. */
class ETipoMovTest {

	@Test
	void cadastraEntradaESaidaEPedeADescricao() throws Exception {

		DadosEstoque.base();
		ETipoMov tela = Gui.abre( ETipoMov.class, "Estoque", "Tipos de movimentos" );
		JRadioGroup< ?, ? > rgES = Gui.campo( tela, "rgESTipoMov" );

		// Code 4002 becomes an entry of type CP and 4003 an exit of type VD, so the checks below
		// can tell the two records apart.
		for ( int cod = 4002; cod <= 4003; cod++ ) {
			String es = cod == 4002 ? "E" : "S";
			Gui.executa( Gui.nav( tela, Navegador.BT_NOVO )::doClick );
			Gui.digita( tela, "txtCodTipoMov", String.valueOf( cod ) );
			Gui.digita( tela, "txtDescTipoMov", "MOVIMENTO " + cod );
			Gui.digita( tela, "txtTipoMov", es.equals( "E" ) ? "CP" : "VD" );
			Gui.executa( () -> rgES.setVlrString( es ) );
			Gui.executa( Gui.nav( tela, Navegador.BT_SALVAR )::doClick );
		}
		assertEquals( "E", Gui.valor( "SELECT ESTIPOMOV FROM EQTIPOMOV WHERE CODEMP=1 AND CODFILIAL=1 AND CODTIPOMOV=4002" ) );
		assertEquals( "S", Gui.valor( "SELECT ESTIPOMOV FROM EQTIPOMOV WHERE CODEMP=1 AND CODFILIAL=1 AND CODTIPOMOV=4003" ) );
		assertEquals( "VD", Gui.valor( "SELECT TIPOMOV FROM EQTIPOMOV WHERE CODEMP=1 AND CODFILIAL=1 AND CODTIPOMOV=4003" ) );

		Gui.executa( Gui.nav( tela, Navegador.BT_NOVO )::doClick );
		Gui.digita( tela, "txtCodTipoMov", "4004" );
		// Unlike the saves above, this click raises a message box; Gui.responde presses OK on it
		// and returns its text for the check.
		Gui.clica( Gui.nav( tela, Navegador.BT_SALVAR ) );
		assertEquals( "O campo \"Descrição do tipo de movimento\" é requerido!", Gui.responde( "OK" ) );
		// The refused record never reaches the table, so the description reads back as null.
		assertEquals( null, Gui.valor( "SELECT DESCTIPOMOV FROM EQTIPOMOV WHERE CODEMP=1 AND CODTIPOMOV=4004" ) );
		Gui.executa( tela::dispose );
	}
}
