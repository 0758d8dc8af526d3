/*
 * Drives the collector screen and the collectors' request screen through their menu entries,
 * typing each record, saving it with the navigator and then checking the rows with SQL. On each
 * screen the first two records save, while the third leaves a required field empty. For that
 * record salva expects the required-field message, answers it and cancels. Before the screens
 * open, the test deletes its codes and writes producer 5901, which the first request links to.
 */
package erp.producao;

import static org.junit.jupiter.api.Assertions.assertEquals;

import erp.Gui;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.text.JTextComponent;

import org.freedom.componentes.Navegador;
import org.junit.jupiter.api.Test;

/** The milk-collection registers: the collectors (Manutenção > Tabelas) and their requests (Produção > Solicitações dos coletores). */
class ECadColetorTest {

	@Test
	void cadastraColetoresESuasSolicitacoesEPedeOsCamposRequeridos() throws Exception {

		// Requests are deleted before collectors and the producer, as requests hold both codes.
		Gui.sql( "DELETE FROM CPSOLICCOLETA WHERE CODEMP=1 AND CODFILIAL=1 AND CODSOLIC BETWEEN 5901 AND 5903" );
		Gui.sql( "DELETE FROM CPCOLETOR WHERE CODEMP=1 AND CODFILIAL=1 AND CODCOLETOR BETWEEN 5901 AND 5903" );
		Gui.sql( "DELETE FROM CPFORNECED WHERE CODEMP=1 AND CODFILIAL=1 AND CODFOR=5901" );
		Gui.sql( "INSERT INTO CPFORNECED (CODEMP, CODFILIAL, CODFOR, RAZFOR, ATIVOFOR) VALUES (1, 1, 5901, 'Produtor 5901', 'S')" );

		ECadColetor col = Gui.abre( ECadColetor.class, "Manutenção", "Tabelas", "Coletor (coleta de leite)" );
		for ( int c = 5901; c <= 5903; c++ ) {
			Gui.digita( col, "txtCodColetor", String.valueOf( c ) );
			// The third collector gets an empty name.
			Gui.digita( col, "txtNomeColetor", c < 5903 ? "Coletor " + c : "" );
			salva( col.nav, c < 5903 ? null : "O campo \"Nome do coletor\" é requerido!" );
		}
		Gui.executa( col::dispose );

		ESolicColeta sol = Gui.abre( ESolicColeta.class, "Produção", "Solicitações dos coletores" );
		// request, collector, producer, text, served
		String[][] solics = { { "5901", "5901", "5901", "Adiantamento ao produtor", "N" }, { "5902", "5902", "", "Trocar latão do tanque", "S" }, { "5903", "", "", "Sem coletor", "N" } };
		for ( String[] s : solics ) {
			Gui.digita( sol, "txtCodSolic", s[ 0 ] );
			Gui.digita( sol, "txtCodColetor", s[ 1 ] );
			Gui.digita( sol, "txtCodFor", s[ 2 ] );
			Gui.digita( sol, "txtDescSolic", s[ 3 ] );
			if ( s[ 4 ].equals( "S" ) ) {
				// Ticking the box stores the request as AT instead of PE.
				Gui.executa( ( (JCheckBox) Gui.campo( sol, "cbAtendida" ) )::doClick );
			}
			// Once a producer code is typed, the screen shows the collector's and the producer's
			// names; only the first request has a producer.
			if ( s[ 2 ].length() > 0 ) {
				assertEquals( "Coletor 5901 / Produtor 5901", texto( sol, "txtNomeColetor" ) + " / " + texto( sol, "txtRazFor" ) );
			}
			salva( sol.nav, s[ 1 ].length() > 0 ? null : "O campo \"Coletor\" é requerido!" );
		}
		Gui.executa( sol::dispose );

		String nome = "SELECT NOMECOLETOR FROM CPCOLETOR WHERE CODEMP=1 AND CODFILIAL=1 AND CODCOLETOR=?";
		assertEquals( "Coletor 5901", Gui.valor( nome, 5901 ) );
		assertEquals( "Coletor 5902", Gui.valor( nome, 5902 ) );
		// The collector with no name was not saved.
		assertEquals( null, Gui.valor( nome, 5903 ) );
		// Reads collector, producer (0 when none), status and text, and also requires today's date
		// and the collector's company and branch to be filled.
		String solic = "SELECT CODCOLETOR || '/' || COALESCE(CODFOR, 0) || '/' || SITSOLIC || '/' || DESCSOLIC FROM CPSOLICCOLETA "
				+ "WHERE CODEMP=1 AND CODFILIAL=1 AND CODSOLIC=? AND CODEMPCT=1 AND CODFILIALCT=1 AND DTSOLIC=CURRENT_DATE";
		assertEquals( "5901/5901/PE/Adiantamento ao produtor", Gui.valor( solic, 5901 ) );
		assertEquals( "5902/0/AT/Trocar latão do tanque", Gui.valor( solic, 5902 ) );
		// The request with no collector was not saved.
		assertEquals( null, Gui.valor( solic, 5903 ) );
	}

	/** Saves with the navigator; with a message expected, answers it and drops the record. */
	private static void salva( Navegador nav, String mensagem ) throws Exception {

		// With no message, a direct click saves; with one, the click goes through Gui.clica,
		// Gui.responde answers the dialog, and cancel drops the unsaved record so the next code
		// starts a new one.
		JButton bt = (JButton) nav.getComponent( Navegador.BT_SALVAR );
		if ( mensagem == null ) {
			Gui.executa( bt::doClick );
		}
		else {
			Gui.clica( bt );
			assertEquals( mensagem, Gui.responde( "OK" ) );
			Gui.executa( ( (JButton) nav.getComponent( Navegador.BT_CANCELAR ) )::doClick );
		}
	}

	private static String texto( Object tela, String campo ) throws ReflectiveOperationException {

		// Field text without surrounding spaces, for comparing the names the screen shows.
		return ( (JTextComponent) Gui.campo( tela, campo ) ).getText().trim();
	}
}
