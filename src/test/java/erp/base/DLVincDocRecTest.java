/*
 * Inserts client 12121 with closed service order 12121, two orders of 50 and 30, and a 150.00
 * receivable linked to the service order. It opens the service-order screen on that order, then
 * its receivable dialog, then the link dialog. Unchecking the linked row and confirming asks
 * whether to save with nothing linked, and the answer is No. Checking the service order and the
 * first order then saves both links, which are read back from the two link tables.
 */
package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;

import br.com.torsalio.modulos.pad.EOrdServico;

import erp.Gui;
import erp.telas.Aplicativo;

import javax.swing.JButton;
import javax.swing.JTable;

import org.junit.jupiter.api.Test;

/**
 * "Recebimento" of the service-order screen shows the order's receivable; "Vincular pedidos/OS" opens
 * DLVincDocRec on it, which links (and unlinks) the client's other orders to that receivable.
 */
class DLVincDocRecTest {

	@Test
	void ligaOPedidoDoClienteAoRecebimentoDaOS() throws Exception {

		DadosCompras.limpa();
		Gui.sql( "INSERT INTO VDCLIENTE (CODEMP, CODFILIAL, CODCLI, RAZCLI, NOMECLI, ATIVOCLI, PESSOACLI) VALUES (1, 1, 12121, 'CLIENTE 12121', 'CLI', 'S', 'F')" );
		Gui.sql( "INSERT INTO VDORDSERVICO (CODEMP, CODFILIAL, CODOS, TIPOOS, DTOS, CODEMPCL, CODFILIALCL, CODCLI, STATUSOS, STATUSFIN, BLOQOS, VLRPRODOS, "
				+ "VLRLIQOS) VALUES (1, 1, 12121, 'O', '2026-02-01', 1, 1, 12121, 'OF', 'F', 'N', 100, 100)" );
		for ( int p = 12121; p <= 12122; p++ ) {
			// p - 12119 gives the dates 2026-02-02 and 2026-02-03; the first order is 50, the
			// second 30.
			Gui.sql( "INSERT INTO VDPEDIDO (CODEMP, CODFILIAL, CODPED, CODEMPCL, CODFILIALCL, CODCLI, DTEMITPED, STATUSPED, VLRLIQPED) VALUES (1, 1, ?, 1, 1, "
					+ "12121, ?, 'F', ?)", p, java.sql.Date.valueOf( "2026-02-0" + ( p - 12119 ) ), p == 12121 ? 50 : 30 );
		}
		Gui.sql( "INSERT INTO FNRECEBER (CODEMP, CODFILIAL, CODREC, CODEMPCL, CODFILIALCL, CODCLI, VLRREC, DOCREC, DATAREC, STATUSREC) VALUES (1, 1, 12121, 1, 1, "
				+ "12121, 150, 12121, '2026-02-05', 'R1')" );
		Gui.sql( "INSERT INTO FNRECEBEROS (CODEMP, CODFILIAL, CODREC, CODITREC, CODEMPOS, CODFILIALOS, CODOS) VALUES (1, 1, 12121, 1, 1, 1, 12121)" );
		Gui.programa();
		// A one-element array lets the lambda, run on the Swing thread, hand the created screen
		// back to the test.
		EOrdServico[] os = new EOrdServico[ 1 ];
		Gui.executa( () -> {
			os[ 0 ] = new EOrdServico();
			Aplicativo.telaPrincipal.criatela( "Ordem de Serviço", os[ 0 ], Aplicativo.con );
			os[ 0 ].exec( 12121 );
		} );
		Gui.clica( (JButton) Gui.campo( os[ 0 ], "btRecebimento" ) );
		DLRecebimentoOS rec = Gui.janela( DLRecebimentoOS.class );

		Gui.clica( (JButton) Gui.campo( rec, "btVincular" ) );
		DLVincDocRec dl = Gui.janela( DLVincDocRec.class );
		JTable tab = Gui.campo( dl, "tab" );
		// The order already linked, then the order whose code is the receivable's document, then by date.
		assertEquals( "true O.S. 12121|false Pedido 12121|false Pedido 12122", linhas( tab ) );
		// Column 0 is the check box; unchecking the only linked row leaves nothing linked.
		Gui.executa( () -> tab.setValueAt( Boolean.FALSE, 0, 0 ) );
		Gui.clica( dl.btOK );
		assertEquals( "Nenhum documento ficará vinculado a este recebimento. Salvar assim mesmo?", Gui.responde( "Não" ) );
		Gui.executa( () -> {
			tab.setValueAt( Boolean.TRUE, 0, 0 );
			tab.setValueAt( Boolean.TRUE, 1, 0 );
		} );
		Gui.clica( dl.btOK );
		Gui.espera();

		// Order 12122 stays out, and the service order stays linked.
		assertEquals( "12121", Gui.valor( "SELECT LIST(CODPED) FROM FNRECEBERPED WHERE CODEMP=1 AND CODFILIAL=1 AND CODREC=12121" ) );
		assertEquals( "12121", Gui.valor( "SELECT LIST(CODOS) FROM FNRECEBEROS WHERE CODEMP=1 AND CODFILIAL=1 AND CODREC=12121" ) );
		Gui.executa( rec.btCancel::doClick );
		Gui.executa( os[ 0 ]::dispose );
	}

	/**
	 * Joins columns 0 to 2 of each row by spaces, and rows by |, in the form the assertion
	 * expects.
	 */
	private static String linhas( JTable tab ) {

		StringBuilder s = new StringBuilder();
		for ( int l = 0; l < tab.getRowCount(); l++ ) {
			s.append( l == 0 ? "" : "|" ).append( tab.getValueAt( l, 0 ) ).append( ' ' ).append( tab.getValueAt( l, 1 ) ).append( ' ' )
					.append( tab.getValueAt( l, 2 ) );
		}
		return s.toString();
	}
}
