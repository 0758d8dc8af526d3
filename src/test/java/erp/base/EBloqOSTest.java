package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;

import erp.Gui;
import erp.telas.Aplicativo;
import erp.telas.AplicativoPD;
import erp.telas.EPrincipalPD;
import erp.telas.LoginPD;

import java.sql.Date;

import javax.swing.JButton;
import javax.swing.JMenuItem;

import org.freedom.componentes.JTextFieldPad;
import org.junit.jupiter.api.Test;

/** Logs in, opens EBloqOS from a menu entry inside the main desktop and blocks a period's service orders. */
class EBloqOSTest {

	@Test
	void bloqueiaAsOSDoPeriodoEPedeOPeriodoVazio() throws Exception {

		Gui.login();
		for ( int os = 901; os <= 903; os++ ) {
			Gui.sql( "INSERT INTO VDORDSERVICO (CODEMP, CODFILIAL, CODOS, DTOS, BLOQOS) VALUES (1, 1, ?, ?, 'N')", os,
					Date.valueOf( os == 903 ? "2026-04-01" : "2026-03-0" + ( os - 900 ) ) );
		}
		AplicativoPD app = new AplicativoPD( "iconsis.png", "login1.jpg", 1, "Datasystem", 5, "Teste", null,
				new EPrincipalPD( null, "fundo03.jpg", "lgJava1.jpg", "login1.jpg" ), LoginPD.class );
		app.addOpcao( -1, 0, "Serviços", "", 'S', 1, 0, false, null );
		app.addOpcao( 1, 1, "Bloqueio de OS", "Bloqueio de OS", 'B', 2, 1, true, EBloqOS.class );
		app.ajustaMenu();
		JMenuItem item = Aplicativo.telaPrincipal.getJMenuBar().getMenu( 0 ).getItem( 0 );
		Gui.executa( item::doClick );
		EBloqOS tela = (EBloqOS) Aplicativo.telaPrincipal.getTela( EBloqOS.class.getName() );
		JButton btExec = Gui.campo( tela, "btExec" );

		Gui.clica( btExec );
		assertEquals( "Digite o período!", Gui.responde( "OK" ) );
		assertEquals( 0, bloqueadas() );

		Gui.executa( () -> {
			try {
				( (JTextFieldPad) Gui.campo( tela, "txtDataIni" ) ).setVlrString( "01/03/2026" );
				( (JTextFieldPad) Gui.campo( tela, "txtDataFin" ) ).setVlrString( "31/03/2026" );
			}
			catch ( ReflectiveOperationException e ) {
				throw new RuntimeException( e );
			}
		} );
		Gui.clica( btExec );
		Gui.responde( "Sim" );
		Gui.espera();
		assertEquals( 2, bloqueadas() );
		assertEquals( "N", Gui.valor( "SELECT BLOQOS FROM VDORDSERVICO WHERE CODOS=903" ) );
	}

	private static int bloqueadas() throws Exception {

		return ( (Number) Gui.valor( "SELECT COUNT(*) FROM VDORDSERVICO WHERE CODOS BETWEEN 901 AND 903 AND BLOQOS='S'" ) ).intValue();
	}
}
