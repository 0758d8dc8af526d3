/*
 * Creates glasses through the dialog's navigator, first saving with no description to get the
 * required-field message. It then fills the description, bridge width and lens type, saves, and
 * cancels the dialog. Finally it selects the new glasses on service order 11001 and saves the
 * order. A join checks that the order points at the glasses with that lens type and bridge stored.
 */
package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;

import br.com.torsalio.modulos.pad.EOrdServico;

import erp.Gui;

import javax.swing.JButton;

import org.freedom.componentes.JComboBoxPad;
import org.freedom.componentes.Navegador;
import org.junit.jupiter.api.Test;

/** The "..." beside the order's glasses: DLOculos registers glasses with their lens, which the order then takes. */
class DLOculosTest {

	@Test
	void cadastraOsOculosEOsUsaNaOS() throws Exception {

		OSTeste.base();
		// Clears glasses codes left by earlier runs so the insert with code 11002 cannot collide.
		Gui.sql( "DELETE FROM EQOCULOS WHERE CODOCUL BETWEEN 11002 AND 11999" );
		OSTeste.os( 11001, "*", "A", 0 );
		EOrdServico tela = OSTeste.abreOS( 11001 );

		Gui.clica( Gui.campo( tela, "btOculos" ) );
		DLOculos dl = Gui.janela( DLOculos.class );
		JButton[] bt = Gui.campo( dl.nav, "botoes" );
		Gui.executa( bt[ Navegador.BT_NOVO ]::doClick );
		Gui.digita( dl, "txtCodOcul", "11002" );
		Gui.clica( bt[ Navegador.BT_SALVAR ] );
		assertEquals( "O campo \"Descrição do Óculos\" é requerido!", Gui.responde( "OK" ) );
		Gui.digita( dl, "txtDescOcul", "Óculos multifocal OS" );
		Gui.digita( dl, "txtPonteArmacao", "18,5" );
		JComboBoxPad cbTipoLente = Gui.campo( dl, "cbTipoLente" );
		// The combo's value is set on the Swing thread through Gui.executa, not typed.
		Gui.executa( () -> cbTipoLente.setVlrString( "4" ) );
		Gui.executa( bt[ Navegador.BT_SALVAR ]::doClick );
		Gui.executa( dl.btCancel::doClick );
		Gui.espera();

		JComboBoxPad cbOculos = Gui.campo( tela, "cbOculos" );
		// Selects by the glasses code, the same 11002 saved above.
		Gui.executa( () -> cbOculos.setVlrInteger( 11002 ) );
		Gui.executa( Gui.nav( tela, Navegador.BT_SALVAR )::doClick );
		// The 18,5 typed with a comma is stored as 18.50000.
		assertEquals( "11002 4 18.50000", Gui.valor( "SELECT O.CODOCUL || ' ' || C.TIPOLENTE || ' ' || C.PONTEARMACAO FROM VDORDSERVICO O JOIN EQOCULOS C "
				+ "ON C.CODEMP=O.CODEMP AND C.CODFILIAL=O.CODFILIAL AND C.CODOCUL=O.CODOCUL WHERE O.CODOS=11001" ) );
		Gui.executa( tela::dispose );
	}
}
