/*
 * Registers CEST codes, checks the required description and prints the listing ordered by
 * description. Records are saved through the navigator. A refused record is cancelled, and an
 * existing code is reloaded. The DLRCEST dialog then picks the order used for the preview text.
 */
package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import erp.Gui;

import org.freedom.componentes.JRadioGroup;
import org.freedom.componentes.JTextFieldFK;
import org.freedom.componentes.Navegador;
import org.junit.jupiter.api.Test;

/** Manutenção › Tabelas › Produtos › CEST: registers CESTs and lists them in the order chosen in DLRCEST. */
class ECESTTest {

	@Test
	void cadastraDoisCESTEListaPelaDescricao() throws Exception {

		// DadosProdutos.cest prepares the data the CEST records need before the screen opens.
		DadosProdutos.cest();
		ECEST tela = Gui.abre( ECEST.class, "Manutenção", "Tabelas", "Produtos", "CEST" );
		String[][] cests = { { "14001", "Pneus 14001" }, { "14002", "Autopeças 14002" } };
		for ( String[] c : cests ) {
			Gui.executa( Gui.nav( tela, Navegador.BT_NOVO )::doClick );
			Gui.digita( tela, "txtCEST", c[ 0 ] );
			Gui.digita( tela, "txtDescCEST", c[ 1 ] );
			// Both CESTs link to the same NCM.
			Gui.digita( tela, "txtNCMsVinc", "1400.10.01" );
			Gui.executa( Gui.nav( tela, Navegador.BT_SALVAR )::doClick );
		}
		assertEquals( "Autopeças 14002", Gui.valor( "SELECT DESCCEST FROM LFCEST WHERE CEST='14002'" ) );
		Gui.executa( Gui.nav( tela, Navegador.BT_NOVO )::doClick );
		Gui.digita( tela, "txtCEST", "14003" );
		Gui.clica( Gui.nav( tela, Navegador.BT_SALVAR ) );
		assertEquals( "O campo \"Descricao do CEST\" é requerido!", Gui.responde( "OK" ) );
		// Cancelling drops the refused record, so 14003 never reaches LFCEST.
		Gui.executa( Gui.nav( tela, Navegador.BT_CANCELAR )::doClick );
		assertEquals( null, Gui.valor( "SELECT DESCCEST FROM LFCEST WHERE CEST='14003'" ) );

		// Typing an existing code reloads the record and fills its linked segment description.
		Gui.digita( tela, "txtCEST", "14001" );
		assertEquals( "Segmento 14", ( (JTextFieldFK) Gui.campo( tela, "txtDescSeg" ) ).getVlrString() );

		Gui.clica( Gui.campo( tela, "btPrevimp" ) );
		DLRCEST dl = Gui.janela( DLRCEST.class );
		// Ordering by DESCCEST puts Autopeças before Pneus, the reverse of code order.
		Gui.executa( () -> ( (JRadioGroup< ?, ? >) campo( dl, "rgOrdem" ) ).setVlrString( "DESCCEST" ) );
		Gui.clica( dl.btOK );
		String texto = Gui.previa();
		// The preview shows the code formatted as 14.001.
		assertTrue( texto.contains( "14.001" ) && texto.indexOf( "Autopeças 14002" ) < texto.indexOf( "Pneus 14001" ), texto );
		Gui.executa( tela::dispose );
	}

	/**
	 * Rethrows the checked ReflectiveOperationException as an AssertionError, so the lookup can
	 * run inside the lambda above.
	 */
	private static Object campo( Object tela, String nome ) {

		try {
			return Gui.campo( tela, nome );
		}
		catch ( ReflectiveOperationException e ) {
			throw new AssertionError( e );
		}
	}
}
