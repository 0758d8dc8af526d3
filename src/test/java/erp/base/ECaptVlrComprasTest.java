package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;

import erp.Gui;

import java.io.File;
import java.nio.file.Files;
import java.sql.Date;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * Compras > Capturar valores das compras: the NF-e totals go to the purchase of that supplier and number,
 * the items' values to its items and the freight is shared among them. The button reads the fixed folder
 * /Compras-XML; the test hands its own folder to the same capture.
 */
class ECaptVlrComprasTest {

	@Test
	void gravaOsValoresDoXmlNaCompraENosItens() throws Exception {

		File pasta = dados();
		ECaptVlrCompras tela = Gui.abre( ECaptVlrCompras.class, "Compras", "Capturar valores das compras" );

		Gui.executa( () -> tela.executaCaptura( pasta.getPath(), "1" ) );

		// Products 25 + 50 = 75, plus freight 10, gives 85. The purchase ends blocked and not in
		// maintenance.
		assertEquals( "75.00 10.00 85.00 S N", Gui.valor( "SELECT VLRPRODCOMPRA||' '||VLRFRETECOMPRA||' '||VLRLIQCOMPRA||' '||BLOQCOMPRA||' '||EMMANUT "
				+ "FROM CPCOMPRA WHERE CODEMP=1 AND CODFILIAL=1 AND CODCOMPRA=12031" ) );
		// Freight is shared in proportion to product value: 10 × 25/75 = 3.33 and 10 × 50/75 =
		// 6.67, which add back to 10.00.
		assertEquals( "25.00 3.33 28.33", item( 12031, 1 ) );
		assertEquals( "50.00 6.67 56.67", item( 12031, 2 ) );
		// Without a purchase code, 732 is left unblocked because its 70.00 already matches its
		// XML.
		assertEquals( "N 70.00", Gui.valor( "SELECT BLOQCOMPRA||' '||VLRLIQCOMPRA FROM CPCOMPRA WHERE CODEMP=1 AND CODFILIAL=1 AND CODCOMPRA=12032" ) );
		Gui.executa( tela::dispose );
	}

	/** With a purchase code only that purchase is taken, even at the XML's value; a note without the emitter's CNPJ is reported. */
	@Test
	void comOCodigoDaCompraSoElaEAtualizada() throws Exception {

		File pasta = dados();
		File semCnpj = DadosCompras.xml( pasta, "733-procNFe.xml", "12031000000131", 733, new String[][] { { "A31", "ITEM A", "UN", "1", "10", "10.00",
				"5102", "01012100" } }, null, "0.00" );
		Files.writeString( semCnpj.toPath(), Files.readString( semCnpj.toPath() ).replace( "<CNPJ>12031000000131</CNPJ>", "" ) );
		ECaptVlrCompras tela = Gui.abre( ECaptVlrCompras.class, "Compras", "Capturar valores das compras" );
		// With this code only purchase 12032 is processed, although its value already matches its
		// XML.
		Gui.digita( tela, "txtCodCompraDef", "12032" );

		Thread captura = new Thread( () -> tela.executaCaptura( pasta.getPath(), "1" ) );
		captura.start();
		Set<String> msgs = new HashSet<String>();
		// Only the first line of each message is compared.
		msgs.add( Gui.responde( "OK" ).split( "\n" )[ 0 ] );
		msgs.add( Gui.responde( "OK" ).split( "\n" )[ 0 ] );
		captura.join( 15000 );
		assertEquals( Set.of( "Documento: 733 com CNPJ do destinatário nulo!", "Encontrei Compra: 12032" ), msgs );
		assertEquals( "S 70.00", Gui.valor( "SELECT BLOQCOMPRA||' '||VLRLIQCOMPRA FROM CPCOMPRA WHERE CODEMP=1 AND CODFILIAL=1 AND CODCOMPRA=12032" ) );
		// The single item takes the whole 70.00 and no freight, since its XML has freight 0.00.
		assertEquals( "70.00 0.00 70.00", item( 12032, 1 ) );
		// 12031's XML is in the same folder, but with the code set it stays untouched and
		// unblocked.
		assertEquals( "N", Gui.valor( "SELECT BLOQCOMPRA FROM CPCOMPRA WHERE CODEMP=1 AND CODFILIAL=1 AND CODCOMPRA=12031" ) );
		Gui.executa( tela::dispose );
	}

	/** Purchase 731 (items 20 + 50) and 732 already at its XML's 70.00; their XMLs in a new folder. */
	private static File dados() throws Exception {

		DadosCompras.limpa();
		DadosCompras.fornecedor( 12031, "12031000000131" );
		DadosCompras.produto( 12031, 12031, "A31" );
		DadosCompras.produto( 12032, 12031, "B32" );
		DadosCompras.compra( 12031, 12031, 731, null, "70.00", Date.valueOf( "2026-02-10" ) );
		// The item here is 2 × 10 = 20, while the XML has 2 × 12.50 = 25.00. The first test
		// therefore sees the capture overwrite item values.
		DadosCompras.item( 12031, 1, 12031, "2", "10", "1102" );
		DadosCompras.item( 12031, 2, 12032, "5", "10", "1102" );
		DadosCompras.compra( 12032, 12031, 732, null, "70.00", Date.valueOf( "2026-02-10" ) );
		DadosCompras.item( 12032, 1, 12031, "7", "10", "1102" );
		Gui.sql( "UPDATE CPCOMPRA SET BLOQCOMPRA='N' WHERE CODEMP=1 AND CODFILIAL=1 AND CODFOR=12031" );
		File pasta = Files.createTempDirectory( "xmlcompra" ).toFile();
		DadosCompras.xml( pasta, "731-procNFe.xml", "12031000000131", 731, new String[][] { { "A31", "ITEM A", "UN", "2", "12.50", "25.00", "5102", "01012100" },
				{ "B32", "ITEM B", "UN", "5", "10", "50.00", "5102", "01012100" } }, null, "10.00" );
		DadosCompras.xml( pasta, "732-procNFe.xml", "12031000000131", 732, new String[][] { { "A31", "ITEM A", "UN", "7", "10", "70.00", "5102", "01012100" } },
				null, "0.00" );
		return pasta;
	}

	private static Object item( int codCompra, int codIt ) throws Exception {

		return Gui.valor( "SELECT VLRPRODITCOMPRA||' '||VLRFRETEITCOMPRA||' '||VLRLIQITCOMPRA FROM CPITCOMPRA WHERE CODEMP=1 AND CODFILIAL=1 "
				+ "AND CODCOMPRA=? AND CODITCOMPRA=?", codCompra, codIt );
	}
}
