package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import erp.Gui;
import erp.telas.Aplicativo;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

/**
 * Manutenção › Ferramentas › Monitor de sincronização: the monitor opens with its service off and a
 * 30-second loop, and leaves by its Sair button (it can't be closed otherwise).
 */
class MonitorSincronizacaoTest {

	@Test
	void abreDesligadoESaiPeloBotao() throws Exception {

		MonitorSincronizacao tela = Gui.abre( MonitorSincronizacao.class, "Manutenção", "Ferramentas", "Monitor de sincronização" );

		assertEquals( "DESLIGADO", Gui.< JLabel >campo( tela, "lbStatus" ).getText().trim() );
		assertEquals( "30", Gui.< JTextField >campo( tela, "txtTimeloop" ).getText().trim() );
		assertFalse( tela.isClosable() );
		Gui.executa( Gui.< JButton >campo( tela, "btSair" )::doClick );
		assertFalse( Aplicativo.telaPrincipal.temTela( MonitorSincronizacao.class.getName() ) );
	}
}
