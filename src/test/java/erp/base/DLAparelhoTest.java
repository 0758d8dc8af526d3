/*
 * Clears equipment codes 11000 to 11999, creates and opens service order 11001, and registers
 * equipment 11001 through DLAparelho's own navigator. A first save without a description gets the
 * required-field message. After the dialog closes, the order's combo is set to the new equipment
 * and saved, and a join with EQAPARELHO checks the stored code and description.
 */
package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;

import br.com.torsalio.modulos.pad.EOrdServico;

import erp.Gui;

import javax.swing.JButton;

import org.freedom.componentes.JComboBoxPad;
import org.freedom.componentes.Navegador;
import org.junit.jupiter.api.Test;

/** The "..." beside the order's equipment: DLAparelho registers one, which the order can then take. */
class DLAparelhoTest {

	@Test
	void cadastraOAparelhoEOUsaNaOS() throws Exception {

		OSTeste.base();
		Gui.sql( "DELETE FROM EQAPARELHO WHERE CODAPAR BETWEEN 11000 AND 11999" );
		OSTeste.os( 11001, "*", "A", 0 );
		EOrdServico tela = OSTeste.abreOS( 11001 );

		Gui.clica( Gui.campo( tela, "btAparelho" ) );
		DLAparelho dl = Gui.janela( DLAparelho.class );
		// The dialog's navigator buttons are read by reflection and indexed with the Navegador
		// constants.
		JButton[] bt = Gui.campo( dl.nav, "botoes" );
		Gui.executa( bt[ Navegador.BT_NOVO ]::doClick );
		Gui.digita( dl, "txtCodApar", "11001" );
		// clica, not executa, so the required-field message can be answered instead of failing the
		// test.
		Gui.clica( bt[ Navegador.BT_SALVAR ] );
		assertEquals( "O campo \"Descrição do Aparelho\" é requerido!", Gui.responde( "OK" ) );
		Gui.digita( dl, "txtDescApar", "Notebook OS" );
		Gui.executa( bt[ Navegador.BT_SALVAR ]::doClick );
		// Closes the dialog once the record is saved, returning to the order screen.
		Gui.executa( dl.btCancel::doClick );
		Gui.espera();

		JComboBoxPad cbAparelho = Gui.campo( tela, "cbAparelho" );
		Gui.executa( () -> cbAparelho.setVlrInteger( 11001 ) );
		Gui.executa( Gui.nav( tela, Navegador.BT_SALVAR )::doClick );
		assertEquals( "11001 Notebook OS", Gui.valor( "SELECT O.CODAPAR || ' ' || A.DESCAPAR FROM VDORDSERVICO O JOIN EQAPARELHO A ON A.CODEMP=O.CODEMP "
				+ "AND A.CODFILIAL=O.CODFILIAL AND A.CODAPAR=O.CODAPAR WHERE O.CODOS=11001" ) );
		Gui.executa( tela::dispose );
	}
}
