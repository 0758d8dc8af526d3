/*
 * Clears the vehicle range and the brand, registers brand 11001 through the DLMarca dialog opened
 * from the vehicle screen, then fills a vehicle and saves it once with a 7-digit RNTRC, expecting
 * a refusal, and again with 8 digits, checking the stored row.
 */
package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;

import erp.Gui;

import javax.swing.JButton;

import org.freedom.componentes.JComboBoxPad;
import org.freedom.componentes.Navegador;
import org.junit.jupiter.api.Test;

/**
 * Manutenção › Tabelas › Veículos: a brand registered in DLMarca (the button beside the brand list)
 * goes to the list, and a vehicle of that brand is saved; a 7-digit RNTRC is refused.
 */
class EVeiculoTest {

	@Test
	void cadastraAMarcaEOVeiculo() throws Exception {

		// Removes what an earlier run left in this range so the fixed code 11001 does not collide.
		Gui.sql( "DELETE FROM VDVEICULO WHERE CODVEIC BETWEEN 11000 AND 11999" );
		Gui.sql( "DELETE FROM EQMARCA WHERE CODMARCA='11001'" );
		EVeiculo tela = Gui.abre( EVeiculo.class, "Manutenção", "Tabelas", "Veículos" );
		JComboBoxPad cbMarca = Gui.campo( tela, "cbMarca" );

		Gui.clica( Gui.campo( tela, "btMarca" ) );
		DLMarca dl = Gui.janela( DLMarca.class );
		// The dialog's navigator keeps its buttons in an array field, indexed by the Navegador
		// button constants.
		JButton[] btMarca = Gui.campo( dl.nav, "botoes" );
		Gui.executa( btMarca[ Navegador.BT_NOVO ]::doClick );
		Gui.digita( dl, "txtCodMarca", "11001" );
		Gui.clica( btMarca[ Navegador.BT_SALVAR ] );
		// The first save lacks the description and is refused before the text is typed.
		assertEquals( "O campo \"Descrição da Marca\" é requerido!", Gui.responde( "OK" ) );
		Gui.digita( dl, "txtDescMarca", "Marca OS2" );
		Gui.executa( btMarca[ Navegador.BT_SALVAR ]::doClick );
		// Closing the dialog returns to the vehicle screen before the brand row is checked.
		Gui.executa( dl.btCancel::doClick );
		Gui.espera();
		assertEquals( "Marca OS2", Gui.valor( "SELECT DESCMARCA FROM EQMARCA WHERE CODMARCA='11001'" ) );

		JButton[] bt = Gui.campo( tela.nav, "botoes" );
		Gui.executa( bt[ Navegador.BT_NOVO ]::doClick );
		Gui.digita( tela, "txtCodVeic", "11001" );
		Gui.digita( tela, "txtDescVeic", "Caminhão OS" );
		Gui.digita( tela, "txtPlacaVeic", "ABC1D23" );
		Gui.digita( tela, "txtRNTRC", "1234567" );
		// Selects the new brand in the combo by its code.
		Gui.executa( () -> cbMarca.setVlrString( "11001" ) );
		Gui.clica( bt[ Navegador.BT_SALVAR ] );
		assertEquals( "RNTRC deve ter exatamente 8 digitos!", Gui.responde( "OK" ) );
		Gui.digita( tela, "txtRNTRC", "12345678" );
		Gui.executa( bt[ Navegador.BT_SALVAR ]::doClick );
		// VEICPROPRIO comes back as S although the test never sets it.
		assertEquals( "Caminhão OS ABC1D23 12345678 11001 S", Gui.valor( "SELECT DESCVEIC || ' ' || PLACAVEIC || ' ' || RNTRC || ' ' || CODMARCA || ' ' "
				+ "|| VEICPROPRIO FROM VDVEICULO WHERE CODVEIC=11001" ) );
		Gui.executa( tela::dispose );
	}
}
