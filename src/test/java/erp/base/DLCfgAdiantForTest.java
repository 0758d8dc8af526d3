package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;

import erp.Gui;

import org.freedom.componentes.JCheckBoxPad;
import org.junit.jupiter.api.Test;

/**
 * Sets up the supplier advances from Pagamentos em lote > Configurar adiantamento: switched on, it
 * asks for a one-parcel plan. The setting (FNPREFADIANT, shared) is put back after the test.
 */
class DLCfgAdiantForTest {

	@Test
	void gravaAConfiguracaoEPedeOPlanoAVista() throws Exception {

		DadosPagar.limpa();
		DadosPagar.plano( 13002, "DUAS VEZES 13002", 30, "50", 60, "50" );
		// Saved before any change. The finally block restores it even when an assertion fails.
		Object[] prefs = DadosPagar.prefs();
		try {
			EPagamentoLote tela = Gui.abre( EPagamentoLote.class, "Financeiro", "Pagamentos em lote" );
			Gui.clica( Gui.campo( tela, "btCfgAdiant" ) );
			DLCfgAdiantFor dl = Gui.janela( DLCfgAdiantFor.class );
			// Set on the event thread. Runnable cannot throw the checked reflection exception, so
			// it is rethrown unchecked.
			Gui.executa( () -> {
				try {
					Gui.< JCheckBoxPad > campo( dl, "cbAtivo" ).setVlrString( "S" );
					Gui.< JCheckBoxPad > campo( dl, "cbAuto" ).setVlrString( "S" );
				}
				catch ( ReflectiveOperationException e ) {
					throw new IllegalStateException( e );
				}
			} );
			// A plan of two parcels isn't found by the one-parcel lookup.
			assertEquals( "Código não encontrado em FNPLANOPAG!", Gui.digita( dl, "txtCodPlanoPag", "13002", "OK" ) );
			// No plan has been accepted at this point, so the save is refused.
			Gui.clica( dl.btOK );
			assertEquals( "Informe o plano de pagamento à vista (uma parcela) usado nos adiantamentos!", Gui.responde( "OK" ) );

			Gui.digita( dl, "txtCodPlanoPag", "13001" );
			Gui.digita( dl, "txtCodPlan", DadosPagar.PLAN );
			Gui.digita( dl, "txtDias", "45" );
			// Typed in the screen's format. Stored as 1500.00.
			Gui.digita( dl, "txtAlcada", "1.500,00" );
			Gui.clica( dl.btOK );
			assertEquals( "Configuração gravada!", Gui.responde( "OK" ) );
			Gui.espera();
			assertEquals( "S 13001 13.001.00.001 45 1500.00 S", Gui.valor( "SELECT ATIVOADIANT||' '||CODPLANOPAG||' '||CODPLAN||' '||DIASLIMADIANT||' '"
					+ "||ALCADAADIANT||' '||COMPAUTOADIANT FROM FNPREFADIANT WHERE CODEMP=1 AND CODFILIAL=1" ) );
			Gui.executa( tela::dispose );
		}
		finally {
			DadosPagar.restaura( prefs );
		}
	}
}
