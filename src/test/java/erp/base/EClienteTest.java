/*
 * Covers two paths into ECliente from EPesquisaPed. The first uses the orders from
 * EPesquisaPedTest and adds a second client that already holds a CNPJ. That CNPJ is then typed
 * into client 10071: saving opens DLChecaCliente listing the other client, Cancel keeps the old
 * CNPJ and OK stores the new one. The second creates two clients with UF SP and MG and inserts an
 * order dated 07/07/2037 for each. The search must show both orders together, then one per UF.
 */
package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;

import erp.Gui;
import erp.telas.Aplicativo;

import javax.swing.JTextField;

import org.freedom.componentes.Navegador;
import org.freedom.componentes.Tabela;
import org.junit.jupiter.api.Test;

/** The client screen as EPesquisaPed opens it ("Cliente" on the selected order): a CNPJ already in use is listed by DLChecaCliente before saving; new clients' orders show in the first search, with country 1 preset, and by the UF typed in the register. */
class EClienteTest {

	@Test
	void listaOsClientesDoMesmoCNPJAntesDeGravar() throws Exception {

		EPesquisaPedTest.pedidos();
		Gui.sql( "INSERT INTO VDCLIENTE (CODEMP, CODFILIAL, CODCLI, RAZCLI, CNPJCLI, ATIVOCLI, PESSOACLI) "
				+ "VALUES (1, 1, 10072, 'Outro cliente 10072', '10072000000100', 'S', 'J')" );
		EPesquisaPed pesquisa = EPesquisaPedTest.pesquisa();
		EPesquisaPedTest.seleciona( pesquisa, 10072 );
		Gui.executa( Gui.< javax.swing.JButton >campo( pesquisa, "btCadCli" )::doClick );
		// btCadCli opens the client screen inside the main window, so it is fetched by class name.
		ECliente tela = (ECliente) Aplicativo.telaPrincipal.getTela( ECliente.class.getName() );
		assertEquals( "Cliente dos pedidos 10071", Gui.< JTextField >campo( tela, "txtRazCli" ).getText().trim() );

		Gui.executa( Gui.nav( tela, Navegador.BT_EDITAR )::doClick );
		Gui.digita( tela, "txtCnpjCli", "10072000000100" );
		Gui.clica( Gui.nav( tela, Navegador.BT_SALVAR ) );
		DLChecaCliente dl = Gui.janela( DLChecaCliente.class );
		// Exactly one client with that CNPJ is listed: 10072 and its name, in columns 0 and 1.
		assertEquals( 1, dl.tab.getNumLinhas() );
		assertEquals( "10072 Outro cliente 10072", dl.tab.getValor( 0, 0 ) + " " + dl.tab.getValor( 0, 1 ) );
		Gui.clica( dl.btCancel );
		Gui.espera();
		// Cancel leaves the stored CNPJ of client 10071 unchanged.
		assertEquals( "10071000000100", Gui.valor( "SELECT CNPJCLI FROM VDCLIENTE WHERE CODCLI=10071" ) );

		Gui.clica( Gui.nav( tela, Navegador.BT_SALVAR ) );
		// Saving again reopens the dialog, and OK lets the save go through.
		Gui.clica( Gui.janela( DLChecaCliente.class ).btOK );
		Gui.espera();
		assertEquals( "10072000000100", Gui.valor( "SELECT CNPJCLI FROM VDCLIENTE WHERE CODCLI=10071" ) );
		Gui.executa( tela::dispose );
		Gui.executa( pesquisa::dispose );
	}

	@Test
	void osPedidosDeClientesNovosSaemNaPrimeiraPesquisa() throws Exception {

		// Removes orders from an earlier run so the date search finds only the two inserted here.
		Gui.sql( "DELETE FROM VDPEDIDO WHERE CODPED BETWEEN 10081 AND 10082" );
		EPesquisaPed pesquisa = Gui.abre( EPesquisaPed.class, "Vendas", "Pedidos", "Pesquisa de pedidos" );
		Gui.executa( Gui.< javax.swing.JButton >campo( pesquisa, "btCadCli" )::doClick );
		ECliente tela = (ECliente) Aplicativo.telaPrincipal.getTela( ECliente.class.getName() );
		for ( int p = 10081; p <= 10082; p++ ) {
			Gui.executa( Gui.nav( tela, Navegador.BT_NOVO )::doClick );
			Gui.digita( tela, "txtRazCli", "Cliente novo " + p );
			Gui.digita( tela, "txtUFCli", p == 10081 ? "SP" : "MG" );
			Gui.executa( Gui.nav( tela, Navegador.BT_SALVAR )::doClick );
			// The new client's code is read from txtCodCli after saving and links the order to
			// that client.
			Gui.sql( "INSERT INTO VDPEDIDO (CODEMP, CODFILIAL, CODPED, CODEMPCL, CODFILIALCL, CODCLI, DTEMITPED, STATUSPED, VLRLIQPED) "
					+ "VALUES (1, 1, ?, 1, 1, ?, '2037-07-07', '*', 50)", p, Integer.valueOf( Gui.< JTextField >campo( tela, "txtCodCli" ).getText().trim() ) );
		}
		Gui.executa( tela::dispose );

		// Searching only 07/07/2037 limits the result to the orders inserted above, as long as no
		// other order has that date.
		Gui.digita( pesquisa, "txtDtIni", "07/07/2037" );
		Gui.digita( pesquisa, "txtDtFim", "07/07/2037" );
		Gui.executa( Gui.< javax.swing.JButton >campo( pesquisa, "btBusca" )::doClick );
		assertEquals( 2, Gui.< Tabela >campo( pesquisa, "tab" ).getNumLinhas() );
		// Country 1, Brasil, is already filled in without being typed.
		assertEquals( "1 Brasil", Gui.< JTextField >campo( pesquisa, "txtCodPais" ).getText().trim() + " " + Gui.< JTextField >campo( pesquisa, "txtDescPais" ).getText().trim() );
		for ( String uf : new String[] { "SP", "MG" } ) {
			Gui.digita( pesquisa, "txtSiglaUF", uf );
			Gui.executa( Gui.< javax.swing.JButton >campo( pesquisa, "btBusca" )::doClick );
			assertEquals( 1, Gui.< Tabela >campo( pesquisa, "tab" ).getNumLinhas() );
			assertEquals( uf.equals( "SP" ) ? "São Paulo" : "Minas Gerais", Gui.< JTextField >campo( pesquisa, "txtNomeUF" ).getText().trim() );
			// Column 1 of the grid holds the order code, 10081 for SP and 10082 for MG.
			assertEquals( uf.equals( "SP" ) ? 10081 : 10082, Gui.< Tabela >campo( pesquisa, "tab" ).getValor( 0, 1 ) );
		}
		Gui.executa( pesquisa::dispose );
	}
}
