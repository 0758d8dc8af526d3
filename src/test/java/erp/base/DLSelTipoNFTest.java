/*
 * Opens the sales screen and starts a new sale three times. It answers the model dialog with the
 * NFC-e button, then the NF-e button, then by hiding it, and checks the fiscal document code each
 * time before cancelling.
 */
package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;

import erp.Gui;
import erp.telas.Aplicativo;

import javax.swing.JButton;
import javax.swing.JTextField;

import org.freedom.componentes.Navegador;
import org.junit.jupiter.api.Test;

/** A new sale in the sales screen asks its model in DLSelTipoNF: NFC-e gives 65, NF-e 55; closing it keeps the last choice. */
class DLSelTipoNFTest {

	@Test
	void aNovaVendaTemOModeloEscolhido() throws Exception {

		Gui.programa();
		EVendaNFeNFCe venda = new EVendaNFeNFCe();
		Gui.executa( () -> Aplicativo.telaPrincipal.criatela( "Vendas", venda, Aplicativo.con ) );
		JTextField txtCodDocFisc = Gui.campo( venda, "txtCodDocFisc" );
		// The null entry hides the dialog without a button, so its expected 55 is the choice of
		// the round before.
		String[] botoes = { "btImportaNFCe", "btImportaNFe", null };
		String[] modelos = { "65", "55", "55" };
		for ( int i = 0; i < botoes.length; i++ ) {
			Gui.clica( Gui.nav( venda, Navegador.BT_NOVO ) );
			DLSelTipoNF dl = Gui.janela( DLSelTipoNF.class );
			if ( botoes[ i ] == null ) {
				Gui.executa( () -> dl.setVisible( false ) );
			}
			else {
				Gui.clica( Gui.< JButton >campo( dl, botoes[ i ] ) );
			}
			Gui.espera();
			assertEquals( modelos[ i ], txtCodDocFisc.getText().trim() );
			// Cancelling drops the new record, so the next round's BT_NOVO starts a new sale and
			// opens the dialog again.
			Gui.executa( Gui.nav( venda, Navegador.BT_CANCELAR )::doClick );
		}
		Gui.executa( venda::dispose );
	}
}
