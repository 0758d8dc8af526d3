/*
 * Adds, edits and deletes status entries of a service order through DLEditStatusOS and its
 * DLAdicStatus dialog, then checks VDOSSTATUS. Both status codes are seeded first. adiciona fills
 * and confirms one DLAdicStatus and then waits.
 */
package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;

import br.com.torsalio.modulos.pad.EOrdServico;

import erp.Gui;

import javax.swing.JButton;

import org.freedom.componentes.JTextAreaPad;
import org.freedom.componentes.Tabela;
import org.junit.jupiter.api.Test;

/**
 * "Status" on the service-order screen: DLEditStatusOS lists the order's status entries and adds,
 * edits and deletes them through DLAdicStatus, which requires a status.
 */
class DLEditStatusOSTest {

	@Test
	void adicionaEditaEExcluiStatus() throws Exception {

		OSTeste.base();
		OSTeste.os( 11001, "*", "A", 0 );
		for ( int st = 11001; st <= 11002; st++ ) {
			// UPDATE OR INSERT keeps reruns from failing on status codes already present.
			Gui.sql( "UPDATE OR INSERT INTO VDSTATUSOS (CODEMP, CODFILIAL, CODSTATUS, DESCSTATUS) VALUES (1, 1, ?, ?) MATCHING (CODEMP, CODFILIAL, CODSTATUS)",
					st, st == 11001 ? "Aguardando peça" : "Em execução" );
		}
		EOrdServico tela = OSTeste.abreOS( 11001 );
		Gui.clica( Gui.campo( tela, "btStatus" ) );
		DLEditStatusOS dl = Gui.janela( DLEditStatusOS.class );
		Tabela tab = Gui.campo( dl, "tab" );

		Gui.clica( Gui.campo( dl, "btNovo" ) );
		DLAdicStatus novo = Gui.janela( DLAdicStatus.class );
		// Confirming with no status code is refused.
		Gui.clica( novo.btOK );
		assertEquals( "Informe o status!", Gui.responde( "OK" ) );
		adiciona( novo, "11001", "Peça pedida" );
		Gui.clica( Gui.campo( dl, "btNovo" ) );
		adiciona( Gui.janela( DLAdicStatus.class ), "11002", "" );
		assertEquals( 2, tab.getNumLinhas() );
		// Column 1 of row 0 shows the description of status 11001, not the typed observation.
		assertEquals( "Aguardando peça", tab.getValor( 0, 1 ) );

		Gui.executa( () -> tab.setLinhaSel( 0 ) );
		Gui.clica( Gui.campo( dl, "btEditar" ) );
		DLAdicStatus edita = Gui.janela( DLAdicStatus.class );
		assertEquals( "Peça pedida", Gui.< JTextAreaPad >campo( edita, "txaObsStatus" ).getText() );
		JTextAreaPad txaObs = Gui.campo( edita, "txaObsStatus" );
		Gui.executa( () -> txaObs.setText( "Peça chegou" ) );
		Gui.executa( edita.btOK::doClick );

		// Row 1 is the 11002 entry; after the confirmation only 11001 remains, with its edited
		// observation and SYSDBA as the user who changed it.
		Gui.executa( () -> tab.setLinhaSel( 1 ) );
		Gui.clica( Gui.campo( dl, "btExcluir" ) );
		Gui.responde( "Sim" );
		Gui.espera();
		assertEquals( 1, tab.getNumLinhas() );
		assertEquals( "11001 Peça chegou SYSDBA", Gui.valor( "SELECT LIST(CODSTATUS || ' ' || OBSSTATUS || ' ' || IDUSUALT) FROM VDOSSTATUS WHERE CODOS=11001" ) );
		Gui.executa( Gui.< JButton >campo( dl, "btSair" )::doClick );
		Gui.executa( tela::dispose );
	}

	private static void adiciona( DLAdicStatus dl, String codStatus, String obs ) throws Exception {

		Gui.digita( dl, "txtCodStatus", codStatus );
		JTextAreaPad txaObs = Gui.campo( dl, "txaObsStatus" );
		Gui.executa( () -> txaObs.setText( obs ) );
		// Clicked through Gui.executa since a valid entry raises no message; Gui.espera then waits
		// before the next step.
		Gui.executa( dl.btOK::doClick );
		Gui.espera();
	}
}
