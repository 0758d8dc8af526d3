/*
 * Seeds two movement types, then opens Preferências de Produção twice. Each time it puts a loaded
 * row into editing, types a type, checks its description and saves, then reads PPPREFERE back.
 * Reopened, the screen must show the last saved type with Novo and Excluir disabled. An unknown
 * code must be refused and clear the description, and Cancelar must leave the stored value as it
 * was.
 */
package br.com.torsalio.modulos.pcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import erp.Gui;

import javax.swing.text.JTextComponent;

import org.freedom.componentes.ListaCampos;
import org.freedom.componentes.Navegador;
import org.junit.jupiter.api.Test;

/** Manutenção > Preferências > Preferências de Produção: the branch's one row with the production's movement type. */
class FPrefereProdTest {

	@Test
	void gravaOTipoDeMovimentoDaProducaoERecusaUmCodigoDesconhecido() throws Exception {

		// The whole 5000–5999 range is cleared, so 5999 is certain to be unknown later.
		Gui.sql( "DELETE FROM EQTIPOMOV WHERE CODEMP=1 AND CODFILIAL=1 AND CODTIPOMOV BETWEEN 5000 AND 5999" );
		for ( int tm = 5001; tm <= 5002; tm++ ) {
			Gui.sql( "INSERT INTO EQTIPOMOV (CODEMP, CODFILIAL, CODTIPOMOV, DESCTIPOMOV) VALUES (1, 1, ?, ?)", tm, "Produção " + tm );
		}

		// The first save may insert the row; every later one changes it.
		for ( int tm = 5002; tm >= 5001; tm-- ) {
			FPrefereProd tela = Gui.abre( FPrefereProd.class, "Manutenção", "Preferências", "Preferências de Produção" );
			// LCS_SELECT means an existing row was loaded, and that row must be put into editing
			// before its field can be changed.
			if ( tela.lcCampos.getStatus() == ListaCampos.LCS_SELECT ) {
				Gui.executa( Gui.nav( tela, Navegador.BT_EDITAR )::doClick );
			}
			Gui.digita( tela, "txtCodTipoMov", String.valueOf( tm ) );
			assertEquals( "Produção " + tm, texto( tela, "txtDescTipoMov" ) );
			Gui.executa( Gui.nav( tela, Navegador.BT_SALVAR )::doClick );
			// Gui.valor must return an Integer equal to tm for assertEquals to pass.
			assertEquals( tm, Gui.valor( "SELECT CODTIPOMOV FROM PPPREFERE WHERE CODEMP=1 AND CODFILIAL=1 AND CODEMPTM=1 AND CODFILIALTM=1" ) );
			Gui.executa( tela::dispose );
		}

		FPrefereProd tela = Gui.abre( FPrefereProd.class, "Manutenção", "Preferências", "Preferências de Produção" );
		assertEquals( "5001", texto( tela, "txtCodTipoMov" ) );
		// The branch keeps a single row, so Novo and Excluir stay disabled.
		assertFalse( Gui.nav( tela, Navegador.BT_NOVO ).isEnabled() );
		assertFalse( Gui.nav( tela, Navegador.BT_EXCLUIR ).isEnabled() );
		Gui.executa( Gui.nav( tela, Navegador.BT_EDITAR )::doClick );
		// Gui.digita with "OK" answers the message that leaving the field raises and returns its
		// text.
		assertEquals( "Código não encontrado em EQTIPOMOV!", Gui.digita( tela, "txtCodTipoMov", "5999", "OK" ) );
		assertEquals( "", texto( tela, "txtDescTipoMov" ) );
		Gui.executa( Gui.nav( tela, Navegador.BT_CANCELAR )::doClick );
		// Cancelar brings back 5001 on screen, and the table still holds 5001.
		assertEquals( "5001", texto( tela, "txtCodTipoMov" ) );
		assertEquals( 5001, Gui.valor( "SELECT CODTIPOMOV FROM PPPREFERE WHERE CODEMP=1 AND CODFILIAL=1" ) );
		Gui.executa( tela::dispose );
	}

	private static String texto( Object tela, String campo ) throws ReflectiveOperationException {

		return ( (JTextComponent) Gui.campo( tela, campo ) ).getText().trim();
	}
}
