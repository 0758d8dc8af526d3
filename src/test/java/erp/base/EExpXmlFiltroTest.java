package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import erp.Gui;
import erp.funcoes.Funcoes;
import erp.nfe.NFeTeste;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.JButton;

import org.junit.jupiter.api.Test;

/**
 * Fiscal › XMLs › Exportação de XMLs de venda: the sales XMLs of the chosen folder are copied to
 * the chosen destination, except transfers between the company's own branches.
 */
class EExpXmlFiltroTest {

	@Test
	void copiaOsXmlsMenosAsTransferencias() throws Exception {

		Gui.login();
		File origem = Files.createTempDirectory( "xmls7141" ).toFile(), destino = Files.createTempDirectory( "exportados7141" ).toFile();
		// 7143 goes to the branch itself: a transfer.
		String[] dest = { "12345678000195", "12345678909", "11222333000181" };
		// All three carry a protocol, so only the recipient decides what is copied.
		for ( int i = 0; i < 3; i++ ) {
			Funcoes.gravaArq( origem + "/" + ( 7141 + i ) + "-nfe.xml", NFeTeste.nfeProc( NFeTeste.chave( "55", 7, 7141 + i, true ), "2016-07-16T10:00:00-03:00",
					dest[ i ], "Cliente", "135160000714" + i ) );
		}
		try {
			EExpXmlFiltro tela = Gui.abre( EExpXmlFiltro.class, "Fiscal", "XMLs", "Exportação de XMLs de venda" );
			JButton btExportar = Gui.campo( tela, "btExportar" );
			// Giving up the choice of folder exports nothing.
			Gui.clica( btExportar );
			Gui.escolhe( null );
			// The destination is still asked for after the source is given up; with no source
			// nothing is copied.
			Gui.escolhe( destino );
			Gui.espera();
			// Relies on the destination being empty before the second run.
			assertEquals( 0, destino.list().length );

			Gui.clica( btExportar );
			Gui.escolhe( origem );
			Gui.escolhe( destino );
			Gui.respondeAte( "Processo de exportação concluído!!" );
			String relatorio = Gui.previa();
			String[] exportados = destino.list();
			Arrays.sort( exportados );
			assertEquals( "[7141-nfe.xml, 7142-nfe.xml]", Arrays.toString( exportados ) );
			assertTrue( relatorio.contains( "XML 7143-nfe.xml é de Transferência e não foi copiada!" ), relatorio );
			Gui.executa( tela::dispose );
		}
		finally {
			// Files go first, since a folder is only deleted once empty.
			for ( File d : new File[] { origem, destino } ) {
				for ( File f : d.listFiles() ) {
					f.delete();
				}
				d.delete();
			}
		}
	}
}
