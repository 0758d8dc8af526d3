/*
 * Writes six NF-e processed XMLs into the June 2016 month folder, three with protocols and three
 * without. It exports the period 01–15/06/2016 with the protocol check on. It first checks that an
 * empty start date is refused. Afterwards only the in-period, protocolled files may be in the
 * chosen destination, the out-of-period one is reported, and the unprotocolled ones are deleted
 * from the source folder. The finally block removes the source files and the temporary
 * destination.
 */
package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import erp.Gui;
import erp.funcoes.Funcoes;
import erp.nfe.NFeTeste;
import erp.telas.Aplicativo;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.JButton;

import org.freedom.componentes.JCheckBoxPad;
import org.junit.jupiter.api.Test;

/**
 * Fiscal › XMLs › Exportação por período: the NF-e processed XMLs of the month issued in the
 * period are copied to the chosen folder; with the protocol check, the unauthorised ones are deleted.
 */
class EExpXmlContTest {

	@Test
	void copiaOsXmlsDoPeriodo() throws Exception {

		Gui.login();
		// The month folder name is month plus year ("062016"), matching the issue dates below.
		String pasta = Aplicativo.pastaXmlProc + "/062016/";
		// 7131 and 7132 are in the period, 7133 is not; 7134 to 7136 have no protocol.
		String[] dias = { "05", "10", "20", "08", "09", "11" };
		// Number 7131 + i is issued on day dias[i]. 7131 (05) and 7132 (10) fall in 01–15 and are
		// protocolled; 7133 (20) is protocolled but outside; 7134–7136 (08, 09, 11) fall inside
		// but have an empty protocol.
		for ( int i = 0; i < dias.length; i++ ) {
			Funcoes.gravaArq( pasta + ( 7131 + i ) + "-nfe.xml", NFeTeste.nfeProc( NFeTeste.chave( "55", 7, 7131 + i, true ), "2016-06-" + dias[ i ] + "T10:00:00-03:00",
					"12345678000195", "Cliente", i < 3 ? "135160000713" + i : "" ) );
		}
		File destino = Files.createTempDirectory( "exportados7131" ).toFile();
		try {
			EExpXmlCont tela = Gui.abre( EExpXmlCont.class, "Fiscal", "XMLs", "Exportação por período" );
			JButton btGerar = Gui.campo( tela, "btGerar" );
			// Clearing the start date triggers the required-field message before any folder is
			// asked for.
			Gui.digita( tela, "txtDataInicio", "" );
			Gui.clica( btGerar );
			assertEquals( "O Campo de data inicial precisa ser preenchido!", Gui.responde( "OK" ) );

			Gui.digita( tela, "txtDataInicio", "01/06/2016" );
			Gui.digita( tela, "txtDataFinal", "15/06/2016" );
			JCheckBoxPad cbVerificaProt = Gui.campo( tela, "cbVerificaProt" );
			// Turns on the protocol check; without it the unprotocolled files would not be
			// deleted.
			Gui.executa( () -> cbVerificaProt.setVlrString( "S" ) );
			Gui.clica( btGerar );
			Gui.escolhe( destino );
			Gui.respondeAte( "Processo de exportação concluído!!" );
			String relatorio = Gui.previa();
			String[] exportados = destino.list();
			// File.list has no fixed order, so the names are sorted before being compared as text.
			Arrays.sort( exportados );
			assertEquals( "[7131-nfe.xml, 7132-nfe.xml]", Arrays.toString( exportados ) );
			assertTrue( relatorio.contains( "XML 7133-nfe.xml não é do período informado!" ), relatorio );
			// The unprotocolled files must vanish from the source folder even though they are
			// inside the period.
			for ( int n = 7134; n <= 7136; n++ ) {
				assertFalse( new File( pasta + n + "-nfe.xml" ).exists(), n + " sem protocolo" );
			}
			Gui.executa( tela::dispose );
		}
		finally {
			for ( int i = 0; i < dias.length; i++ ) {
				new File( pasta + ( 7131 + i ) + "-nfe.xml" ).delete();
			}
			// The destination must be emptied first, because File.delete does not remove a
			// directory that still holds files.
			for ( File f : destino.listFiles() ) {
				f.delete();
			}
			destino.delete();
		}
	}
}
