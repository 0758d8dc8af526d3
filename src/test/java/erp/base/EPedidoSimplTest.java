/*
 * Reaches EPedidoSimpl as the order search opens it. Its abre selects order 10071 and
 * double-clicks that row, reusing EPesquisaPedTest's seeded orders and search. One test records
 * the delivery of a shipped order in DLEnvioPed, checking the missing-date and
 * before-shipping-date messages. The other closes the order through DLFechaPed without changing
 * the discount and checks that the stored values stay.
 */
package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;

import erp.Gui;
import erp.telas.Aplicativo;

import java.awt.event.MouseEvent;

import javax.swing.JTextField;

import org.freedom.componentes.Tabela;
import org.junit.jupiter.api.Test;

/** The order screen as EPesquisaPed opens it (double click on the row): records the delivery of a shipped order in DLEnvioPed. */
class EPedidoSimplTest {

	@Test
	void registraAEntregaDoPedidoEnviado() throws Exception {

		EPesquisaPedTest.pedidos();
		// Marks 10071 as shipped on 10/02, which is the date the delivery date is later checked
		// against.
		Gui.sql( "UPDATE VDPEDIDO SET SITENVIOPED='V', DTENVIOPED='2026-02-10', ENVIADOPORPED='Transportadora 10071' WHERE CODPED=10071" );
		EPesquisaPed pesquisa = EPesquisaPedTest.pesquisa();
		EPedidoSimpl tela = abre( pesquisa );
		assertEquals( "10071", Gui.< JTextField >campo( tela, "txtCodPed" ).getText().trim() );

		Gui.clica( Gui.campo( tela, "btEnvio" ) );
		DLEnvioPed dl = Gui.janela( DLEnvioPed.class );
		assertEquals( "E", dl.getSituacao() );
		Gui.digita( dl, "txtData", "" );
		Gui.clica( dl.btOK );
		assertEquals( "Informe a data!", Gui.responde( "OK" ) );
		Gui.digita( dl, "txtData", "05/02/2026" );
		Gui.clica( dl.btOK );
		// 05/02 is before the shipping date of 10/02 set above, hence the refusal.
		assertEquals( "A data da entrega não pode ser anterior à data do envio (10/02/2026)!", Gui.responde( "OK" ) );
		Gui.digita( dl, "txtData", "12/02/2026" );
		Gui.clica( dl.btOK );
		Gui.espera();
		// The situation becomes E and the delivery date 12/02, while the shipping date and carrier
		// keep the values stored above.
		assertEquals( "E|2026-02-10|2026-02-12|Transportadora 10071", Gui.valor( "SELECT SITENVIOPED || '|' || DTENVIOPED || '|' || DTENTREGAPED || '|' || "
				+ "ENVIADOPORPED FROM VDPEDIDO WHERE CODPED=10071" ) );
		Gui.executa( tela::dispose );
		Gui.executa( pesquisa::dispose );
	}

	@Test
	void fechaOPedidoMantendoODescontoGravado() throws Exception {

		EPesquisaPedTest.pedidos();
		// Stored discount values that closing the order must leave as they are: percent 10, value
		// 3, net 47.
		Gui.sql( "UPDATE VDPEDIDO SET PERCDESCPED=10, VLRDESCPED=3, VLRLIQPED=47 WHERE CODPED=10071" );
		EPesquisaPed pesquisa = EPesquisaPedTest.pesquisa();
		EPedidoSimpl tela = abre( pesquisa );

		Gui.clica( Gui.campo( tela, "btFechar" ) );
		DLFechaPed dl = Gui.janela( DLFechaPed.class );
		// The user passes through the percentage and leaves it as it is.
		Gui.digita( dl, "txtPercDescPed", Gui.< JTextField >campo( dl, "txtPercDescPed" ).getText() );
		Gui.clica( dl.btOK );
		// Closing the order is followed by DLEnvioPed, which is cancelled here so that only the
		// close is checked.
		Gui.executa( Gui.janela( DLEnvioPed.class ).btCancel::doClick );
		assertEquals( "10.00|3.00|47.00", Gui.valor( "SELECT PERCDESCPED || '|' || VLRDESCPED || '|' || VLRLIQPED FROM VDPEDIDO WHERE CODPED=10071" ) );
		Gui.executa( tela::dispose );
		Gui.executa( pesquisa::dispose );
	}

	/** Opens order 10071 from the order search with a double click on its row. */
	static EPedidoSimpl abre( EPesquisaPed pesquisa ) throws Exception {

		EPesquisaPedTest.seleciona( pesquisa, 10071 );
		Tabela tab = Gui.campo( pesquisa, "tab" );
		// A MOUSE_CLICKED event at (1,1) with a click count of 2 acts as the double click that
		// opens the order screen.
		Gui.executa( () -> tab.dispatchEvent( new MouseEvent( tab, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 1, 1, 2, false ) ) );
		// The opened screen is taken from the main window by its class name, because the click
		// itself returns nothing.
		return (EPedidoSimpl) Aplicativo.telaPrincipal.getTela( EPedidoSimpl.class.getName() );
	}
}
