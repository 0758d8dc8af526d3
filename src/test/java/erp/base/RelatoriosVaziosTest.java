/*
 * Opens each period report on a range with no data (January 2091, or January 2015 for the
 * production reports), previews it, and checks that it ends on one page and prints no "null". The
 * client labels instead yield a viewer with no pages. A transfer movement type is set in the
 * preferences only while the loop runs and is put back afterwards.
 */
package erp.base;

import static org.junit.jupiter.api.Assertions.assertTrue;

import erp.Gui;
import erp.telas.EPrinterJob;
import erp.telas.ERelatorio;

import org.freedom.componentes.JCheckBoxPad;
import org.junit.jupiter.api.Test;

/** The report screens given nothing to list: those of a period preview one empty page, the client labels none. */
class RelatoriosVaziosTest {

	@Test
	void mostraORelatorioVazio() throws Exception {

		// Each row holds the class name, the menu, the item under Listagens, and the start and end
		// fields; ERColetaProdM2 takes its month from a January check box.
		String[][] telas = { { "ERVendasDetM01", "Vendas", "Vendas detalhadas", "txtDataini", "txtDatafim" },
				{ "ERPedidosItemM2", "Vendas", "Pedidos por item M2", "txtDataini", "txtDatafim" },
				{ "ERPedidosOSsVendasItem", "Vendas", "Pedidos/OSs/Vendas por item", "txtDataini", "txtDatafim" },
				{ "ERResDiarioPedOS", "Vendas", "Resumo diário de pedidos/OS", "txtDataini", "txtDatafim" },
				{ "EREntradasCFOPM2", "Compras", "Compras por CFOP", "txtDataini", "txtDatafim" },
				{ "EREntradasItemM3", "Compras", "Compras por item", "txtDataini", "txtDatafim" },
				{ "ERTransfEstoque", "Estoque", "Transferências", "txtDataIni", "txtDataFim" },
				{ "ERColetaProdM1", "Produção", "Recebimento de Matéria-Prima M1", "txtMes", "txtAno" },
				{ "ERColetaProdM2", "Produção", "Recebimento de Matéria-Prima M2", "cbJaneiro", "txtAno" } };
		// ERTransfEstoque asks for the transfer movement type of the preferences first.
		Object tipoMov = Gui.valor( "SELECT CODTIPOMOV10 FROM SGPREFERE1 WHERE CODEMP=1 AND CODFILIAL=1" );
		// Type 9001 is recreated on every run so that the preference can point at it.
		Gui.sql( "DELETE FROM EQTIPOMOV WHERE CODEMP=1 AND CODTIPOMOV=9001" );
		Gui.sql( "INSERT INTO EQTIPOMOV (CODEMP, CODFILIAL, CODTIPOMOV, DESCTIPOMOV, ESTIPOMOV, TIPOMOV) VALUES (1, 1, 9001, 'Transferência 9001', 'S', 'TR')" );
		// The preference is set only when it is empty, so an existing type is kept.
		Gui.sql( "UPDATE SGPREFERE1 SET CODTIPOMOV10=9001 WHERE CODEMP=1 AND CODFILIAL=1 AND CODTIPOMOV10 IS NULL" );
		try {
			for ( String[] t : telas ) {
				// The class is looked up by name in erp.base.
				ERelatorio tela = (ERelatorio) Gui.abre( Class.forName( "erp.base." + t[ 0 ] ), t[ 1 ], "Listagens", t[ 2 ] );
				if ( t[ 3 ].equals( "cbJaneiro" ) ) {
					JCheckBoxPad cbJaneiro = Gui.campo( tela, "cbJaneiro" );
					Gui.executa( () -> cbJaneiro.setVlrString( "S" ) );
				}
				else {
					// txtMes takes a month number, and the other start fields take a date.
					Gui.digita( tela, t[ 3 ], t[ 3 ].equals( "txtMes" ) ? "1" : "01/01/2091" );
				}
				Gui.digita( tela, t[ 4 ], t[ 4 ].equals( "txtAno" ) ? "2015" : "31/01/2091" );
				Gui.clica( tela.btPrevimp );
				String texto = Gui.relatorio();
				// Checks for exactly one page and no "null" printed for empty fields; the class
				// name labels a failure.
				assertTrue( texto.endsWith( "|Página 1 de|1|" ) && !texto.contains( "null" ), t[ 0 ] + ": " + texto );
				Gui.executa( tela::dispose );
			}
		}
		finally {
			// Restores the value read before, but only where this test put 9001, so any other
			// setting is left alone.
			Gui.sql( "UPDATE SGPREFERE1 SET CODTIPOMOV10=? WHERE CODEMP=1 AND CODFILIAL=1 AND CODTIPOMOV10=9001", tipoMov );
		}
		// With an empty list the labels have no page at all: the viewer says so as it opens.
		EREtiquetaCliente etiquetas = Gui.abre( EREtiquetaCliente.class, "Vendas", "Clientes", "Etiquetas de clientes" );
		Gui.clica( etiquetas.btPrevimp );
		// Answers the message the viewer shows when it opens with no page.
		Gui.responde( "OK" );
		EPrinterJob dl = Gui.janela( EPrinterJob.class );
		assertTrue( dl.getRelatorio().getPages().isEmpty() );
		Gui.executa( dl::dispose );
		Gui.executa( etiquetas::dispose );
	}
}
