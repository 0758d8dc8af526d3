/*
 * Registers a model through the DLModelo dialog opened from the service-order screen, then puts it
 * on the order. The first save, made without an equipment, is refused. Equipment 11002 and brand
 * '11002' are seeded so the combos can take them.
 */
package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;

import br.com.torsalio.modulos.pad.EOrdServico;

import erp.Gui;

import javax.swing.JButton;
import javax.swing.JTextField;

import org.freedom.componentes.JComboBoxPad;
import org.freedom.componentes.Navegador;
import org.junit.jupiter.api.Test;

/** The "..." beside the order's model: DLModelo registers a model of an equipment and a brand, which the order takes. */
class DLModeloTest {

	@Test
	void cadastraOModeloEOUsaNaOS() throws Exception {

		OSTeste.base();
		// Removes earlier models in the test range so code 11001 can be inserted again.
		Gui.sql( "DELETE FROM EQMODELO WHERE CODMOD BETWEEN 11000 AND 11999" );
		Gui.sql( "UPDATE OR INSERT INTO EQAPARELHO (CODEMP, CODFILIAL, CODAPAR, DESCAPAR) VALUES (1, 1, 11002, 'Impressora OS') MATCHING (CODEMP, CODFILIAL, CODAPAR)" );
		Gui.sql( "UPDATE OR INSERT INTO EQMARCA (CODEMP, CODFILIAL, CODMARCA, DESCMARCA) VALUES (1, 1, '11002', 'Marca modelo OS') MATCHING (CODEMP, CODFILIAL, CODMARCA)" );
		OSTeste.os( 11001, "*", "A", 0 );
		EOrdServico tela = OSTeste.abreOS( 11001 );

		Gui.clica( Gui.campo( tela, "btModelo" ) );
		DLModelo dl = Gui.janela( DLModelo.class );
		// The navigator's button array, indexed by the Navegador constants.
		JButton[] bt = Gui.campo( dl.nav, "botoes" );
		Gui.executa( bt[ Navegador.BT_NOVO ]::doClick );
		Gui.digita( dl, "txtCodMod", "11001" );
		Gui.digita( dl, "txtDescMod", "Laser OS 100" );
		Gui.clica( bt[ Navegador.BT_SALVAR ] );
		assertEquals( "O campo \"Cód.Apar.\" é requerido!", Gui.responde( "OK" ) );
		JComboBoxPad cbAparelho = Gui.campo( dl, "cbAparelho" );
		JComboBoxPad cbMarca = Gui.campo( dl, "cbMarca" );
		Gui.executa( () -> {
			cbAparelho.setVlrInteger( 11002 );
			cbMarca.setVlrString( "11002" );
		} );
		Gui.executa( bt[ Navegador.BT_SALVAR ]::doClick );
		// The dialog is closed after saving, and the model row is then checked in EQMODELO.
		Gui.executa( dl.btCancel::doClick );
		assertEquals( "Laser OS 100 11002 11002", Gui.valor( "SELECT DESCMOD || ' ' || CODAPAR || ' ' || CODMARCA FROM EQMODELO WHERE CODMOD=11001" ) );

		Gui.executa( Gui.nav( tela, Navegador.BT_EDITAR )::doClick );
		// Typing the code on the order fills the description from the model just saved.
		Gui.digita( tela, "txtCodMod", "11001" );
		assertEquals( "Laser OS 100", Gui.< JTextField >campo( tela, "txtDescMod" ).getText().trim() );
		Gui.executa( Gui.nav( tela, Navegador.BT_SALVAR )::doClick );
		// Saving the order stores the model code.
		assertEquals( 11001, Gui.valor( "SELECT CODMOD FROM VDORDSERVICO WHERE CODOS=11001" ) );
		Gui.executa( tela::dispose );
	}
}
