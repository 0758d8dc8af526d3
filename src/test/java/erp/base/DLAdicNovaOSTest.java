/*
 * Seeds service-order data, inserts sale 11001 with one item by SQL, builds the sales screen on
 * the event thread and loads that sale. btNovaOS on the selected item opens DLAdicNovaOS; the
 * first pass empties the commissioned field to get its required message, then fills it and saves,
 * and the order and its item are read back. The second pass on the same item opens that order with
 * its stored quantity, changes it to 3, and checks that no second order exists and the value grew.
 */
package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;

import erp.Gui;
import erp.telas.Aplicativo;

import javax.swing.JTextField;

import org.freedom.componentes.Tabela;
import org.junit.jupiter.api.Test;

/**
 * "Nova OS" on the sales screen (opened as ECopiaVenda opens it): DLAdicNovaOS makes an order with
 * the service for the selected sale item and links them; the item's order opens again for editing.
 */
class DLAdicNovaOSTest {

	@Test
	void criaAOSDoItemDaVendaEAEdita() throws Exception {

		OSTeste.base();
		Gui.sql( "INSERT INTO VDVENDA (CODEMP, CODFILIAL, TIPOVENDA, CODVENDA, CODEMPCL, CODFILIALCL, CODCLI, CODEMPVD, CODFILIALVD, CODVEND, "
				+ "DTEMITVENDA, STATUSVENDA, BLOQVENDA, VLRPRODVENDA, VLRLIQVENDA) VALUES (1, 1, 'V', 11001, 1, 1, 11001, 1, 1, 11001, CURRENT_DATE, 'V1', 'N', 50, 50)" );
		Gui.sql( "INSERT INTO VDITVENDA (CODEMP, CODFILIAL, TIPOVENDA, CODVENDA, CODITVENDA, CODEMPPD, CODFILIALPD, CODPROD, QTDITVENDA, PRECOITVENDA, "
				+ "VLRPRODITVENDA, VLRDESCITVENDA, VLRLIQITVENDA) VALUES (1, 1, 'V', 11001, 1, 1, 1, 11001, 1, 50, 50, 0, 50)" );
		Gui.programa();
		// A one-slot array lets the lambda below hand out the screen it builds, since a lambda
		// cannot assign a local variable.
		EVendaNFeNFCe[] venda = new EVendaNFeNFCe[ 1 ];
		Gui.executa( () -> {
			venda[ 0 ] = new EVendaNFeNFCe();
			Aplicativo.telaPrincipal.criatela( "Vendas", venda[ 0 ], Aplicativo.con );
			// Loads the sale inserted above into the screen.
			venda[ 0 ].exec( 11001 );
		} );
		Tabela tab = Gui.campo( venda[ 0 ], "tab" );
		// Row 0 is the sale's only item, the one btNovaOS works on.
		Gui.executa( () -> tab.setLinhaSel( 0 ) );

		Gui.clica( Gui.campo( venda[ 0 ], "btNovaOS" ) );
		DLAdicNovaOS dl = Gui.janela( DLAdicNovaOS.class );
		assertEquals( "Vendedor OS", Gui.< JTextField >campo( dl, "txtNomeVend" ).getText().trim() );
		Gui.digita( dl, "txtCodPlanoPag", "11001" );
		Gui.digita( dl, "txtCodProd", "11002" );
		Gui.digita( dl, "txtQtdItOS", "2" );
		// An empty vendor code makes OK stop at the required-field message answered below.
		Gui.digita( dl, "txtCodVend", "" );
		Gui.clica( dl.btOK );
		assertEquals( "O campo de Comissionado não pode ficar em branco!", Gui.responde( "OK" ) );
		Gui.digita( dl, "txtCodVend", "11001" );
		// executa here waits for the save and fails the test if any message opens.
		Gui.executa( dl.btOK::doClick );
		Gui.espera();
		// VDVENDAOS links the sale item to its order; that order's code keys the later queries.
		Object codOS = Gui.valor( "SELECT CODOS FROM VDVENDAOS WHERE TIPOVENDA='V' AND CODVENDA=11001 AND CODITVENDA=1 AND CODITOS=1" );
		// Quantity 2 at a unit price of 30 gives the line value 60.00.
		assertEquals( "* 11001 11001 Mão de obra OS 2.00000 30.00000 60.00", Gui.valor( "SELECT O.STATUSOS || ' ' || O.CODCLI || ' ' || O.CODPLANOPAG || ' ' "
				+ "|| O.DESCSERVOS || ' ' || I.QTDITOS || ' ' || I.PRECOITOS || ' ' || I.VLRLIQITOS FROM VDORDSERVICO O JOIN VDITORDSERVICO I "
				+ "ON I.CODEMP=O.CODEMP AND I.CODFILIAL=O.CODFILIAL AND I.CODOS=O.CODOS WHERE O.CODOS=?", codOS ) );

		Gui.clica( Gui.campo( venda[ 0 ], "btNovaOS" ) );
		DLAdicNovaOS edita = Gui.janela( DLAdicNovaOS.class );
		// The dialog reopens with the quantity saved in the first pass, shown with a decimal
		// comma.
		assertEquals( "2,00", Gui.< JTextField >campo( edita, "txtQtdItOS" ).getText().trim() );
		Gui.digita( edita, "txtQtdItOS", "3" );
		Gui.executa( edita.btOK::doClick );
		Gui.espera();
		// A single order for client 11001 shows that the second pass edited the order instead of
		// creating another.
		assertEquals( 1, ( (Number) Gui.valor( "SELECT COUNT(*) FROM VDORDSERVICO WHERE CODCLI=11001" ) ).intValue() );
		// Quantity 3 at the same unit price of 30 gives 90.00.
		assertEquals( "90.00", Gui.valor( "SELECT VLRLIQITOS || '' FROM VDITORDSERVICO WHERE CODOS=?", codOS ) );
		Gui.executa( venda[ 0 ]::dispose );
	}
}
