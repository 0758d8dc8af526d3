package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import erp.Gui;
import erp.telas.Aplicativo;

import javax.swing.JInternalFrame;

import org.junit.jupiter.api.Test;

/** Fiscal › Emissor de NF-e launches the outside emitter, which this machine lacks: the screen says so and still opens. */
class FEmissorNFeTest {

	@Test
	void avisaQueOEmissorNaoPodeSerExecutado() throws Exception {

		// Gui.abre fails on the unexpected dialog, and the failure carries the dialog's text.
		AssertionError aviso = assertThrows( AssertionError.class, () -> Gui.abre( FEmissorNFe.class, "Fiscal", "Emissor de NF-e" ) );
		assertEquals( "mensagem inesperada: Não possível executar o programa!\nContacte a assistencia!", aviso.getMessage() );
		// The frame was still created, so it is taken from the main window to dispose it.
		JInternalFrame tela = Aplicativo.telaPrincipal.getTela( FEmissorNFe.class.getName() );
		Gui.executa( tela::dispose );
	}
}
