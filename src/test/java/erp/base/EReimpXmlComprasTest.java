package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import erp.Gui;
import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.sql.Date;

import javax.swing.JDialog;

import org.junit.jupiter.api.Test;

/**
 * Compras > Reimportar XMLs de compras: the items of the purchases with the NF-e's key are rebuilt from
 * its XML (the supplier's products, the unit factor, the entry CFOP) and what is left out goes to the
 * report. The button reads the fixed folder /Reimport-XML; the test hands its own folder to the same run.
 */
class EReimpXmlComprasTest {

	private static final String CNPJ = "12041000000141";

	@Test
	void refazOsItensDasComprasPelosXmls() throws Exception {

		DadosCompras.limpa();
		DadosCompras.fornecedor( 12041, CNPJ );
		DadosCompras.produto( 12041, 12041, "A41" );
		DadosCompras.produto( 12042, 12041, "B42" );
		// Factor 12 for B42's box: 1 CX at 60.00 becomes 12 units at 5.00 (see the 12042 item
		// asserted below).
		Gui.sql( "INSERT INTO EQFATCONV (CODEMP, CODFILIAL, CODPROD, CODFOR, CODUNID, FATCONV) VALUES (1, 1, 12042, 12041, 'CX', 12)" );
		for ( int nNF = 741; nNF <= 742; nNF++ ) {
			// Purchase code is 12000 + nNF - 700: note 741 is purchase 12041, note 742 is 12042.
			DadosCompras.compra( 12000 + nNF - 700, 12041, nNF, DadosCompras.chave( CNPJ, nNF ), "1.00", Date.valueOf( "2026-02-10" ) );
			DadosCompras.item( 12000 + nNF - 700, 1, 12041, "1", "1", "1102" );
		}
		File pasta = Files.createTempDirectory( "reimport" ).toFile();
		// Both notes with freight and ICMS (the freight of 741 is shared by its three items, C43 included).
		for ( File xml : new File[] {
				DadosCompras.xml( pasta, "741-procNFe.xml", CNPJ, 741, new String[][] { { "A41", "ITEM A", "UN", "2", "10", "20.00", "5102", "01012100" },
						{ "B42", "ITEM B", "CX", "1", "60", "60.00", "5102", "01012100" }, { "C43", "ITEM C", "UN", "1", "5", "5.00", "5102", "01012100" } }, null, "12.00" ),
				DadosCompras.xml( pasta, "742-procNFe.xml", CNPJ, 742, new String[][] { { "A41", "ITEM A", "UN", "3", "10", "30.00", "6102", "01012100" } }, null,
						"3.00" ) } ) {
			// Every item's ICMS00 group gets vICMS 1.80; C43 is left out, so 741 totals 2 × 1.80 =
			// 3.60 and 742 totals 1.80.
			Files.writeString( xml.toPath(), Files.readString( xml.toPath() ).replace( "<vICMS>0.00</vICMS></ICMS00>", "<vICMS>1.80</vICMS></ICMS00>" ) );
		}
		// Only item B42 of 741 has an IPI group.
		File nota741 = new File( pasta, "741-procNFe.xml" );
		// B42's ICMS group is the only one with vBC 60.00, so the IPI group goes after that item
		// alone; 10% of 60.00 is 6.00.
		Files.writeString( nota741.toPath(), Files.readString( nota741.toPath() ).replace( "<vBC>60.00</vBC><pICMS>18.00</pICMS><vICMS>1.80</vICMS></ICMS00></ICMS>",
				"<vBC>60.00</vBC><pICMS>18.00</pICMS><vICMS>1.80</vICMS></ICMS00></ICMS><IPI><cEnq>999</cEnq><IPITrib><CST>50</CST><vBC>60.00</vBC>"
						+ "<pIPI>10.00</pIPI><vIPI>6.00</vIPI></IPITrib></IPI>" ) );
		// Not addressed to this branch, and a note of no purchase.
		File outra = DadosCompras.xml( pasta, "743-procNFe.xml", CNPJ, 743, new String[][] { { "A41", "ITEM A", "UN", "1", "10", "10.00", "5102", "01012100" } },
				null, "0.00" );
		// A recipient CNPJ other than the branch's makes this file "xml ignorado".
		Files.writeString( outra.toPath(), Files.readString( outra.toPath() ).replace( "<dest><CNPJ>" + DadosCompras.CNPJ_FILIAL, "<dest><CNPJ>99888777000166" ) );
		// No purchase exists for note 744, so it is reported as not imported.
		DadosCompras.xml( pasta, "744-procNFe.xml", CNPJ, 744, new String[][] { { "A41", "ITEM A", "UN", "1", "10", "10.00", "5102", "01012100" } }, null,
				"0.00" );
		EReimpXmlCompras tela = Gui.abre( EReimpXmlCompras.class, "Compras", "Reimportar XMLs de compras" );

		// The run is started on its own thread because it stops at its message, which this thread
		// answers.
		Thread reimporta = new Thread( () -> tela.executaCaptura( pasta.getPath(), "1" ) );
		reimporta.start();
		assertTrue( Gui.responde( "OK" ).startsWith( "A Reimportação fez algumas observações importantes" ) );
		// The wait is bounded to 15 s; if it runs out, the assertions read whatever was written so
		// far.
		reimporta.join( 15000 );

		assertEquals( "1 12041 2.00000 10.00000 20.00 1102 5102|2 12042 12.00000 5.00000 60.00 1102 5102", itens( 12041 ) );
		assertEquals( "1 12041 3.00000 10.00000 30.00 1102 6102", itens( 12042 ) );
		// A41 has no IPI group (0.00); B42 has 6.00.
		assertEquals( "0.00 6.00", Gui.valor( "SELECT LIST(VLRIPIITCOMPRA, ' ') FROM (SELECT VLRIPIITCOMPRA FROM CPITCOMPRA "
				+ "WHERE CODEMP=1 AND CODFILIAL=1 AND CODCOMPRA=12041 ORDER BY CODITCOMPRA)" ) );
		// Freight 12.00 is shared over 85.00 of products; without C43's 5.00 the header keeps 12 ×
		// 80 / 85 = 11.29.
		assertEquals( "80.00 11.29 3.60|30.00 3.00 1.80", Gui.valor( "SELECT LIST(VLRPRODCOMPRA||' '||VLRFRETECOMPRA||' '||VLRICMSCOMPRA, '|') FROM (SELECT * FROM CPCOMPRA "
				+ "WHERE CODEMP=1 AND CODFILIAL=1 AND CODCOMPRA IN (12041, 12042) ORDER BY CODCOMPRA)" ) );
		// Every header total is the sum of its column in the items.
		String cab = "", soma = "";
		// For each of these columns, the VLR…COMPRA header value must equal the sum of
		// VLR…ITCOMPRA over its items.
		for ( String col : "PROD DESC LIQ BASEICMS ICMS ICMSST OUTRAS IPI FRETE ADIC".split( " " ) ) {
			cab += "||' '||VLR" + col + "COMPRA";
			soma += "||' '||(SELECT COALESCE(SUM(VLR" + col + "ITCOMPRA), 0) FROM CPITCOMPRA I WHERE I.CODEMP=C.CODEMP AND I.CODFILIAL=C.CODFILIAL AND I.CODCOMPRA=C.CODCOMPRA)";
		}
		for ( int cod = 12041; cod <= 12042; cod++ ) {
			assertEquals( Gui.valor( "SELECT ''" + soma + " FROM CPCOMPRA C WHERE CODEMP=1 AND CODFILIAL=1 AND CODCOMPRA=?", cod ),
					Gui.valor( "SELECT ''" + cab + " FROM CPCOMPRA C WHERE CODEMP=1 AND CODFILIAL=1 AND CODCOMPRA=?", cod ) );
		}
		// Only purchase 12041, the one with an item left out, is checked for the block.
		assertEquals( "S", Gui.valor( "SELECT BLOQCOMPRA FROM CPCOMPRA WHERE CODEMP=1 AND CODFILIAL=1 AND CODCOMPRA=12041" ) );
		String relatorio = Funcoes.getTextoArq( Aplicativo.pastaSistema + "/reimport.txt" );
		assertTrue( relatorio.contains( "Cod.prod.no Fornec.: C43 - Arquivo xml 741-procNFe.xml" ), relatorio );
		assertTrue( relatorio.contains( "xml ignorado: 743-procNFe.xml" ), relatorio );
		assertTrue( relatorio.contains( "Compra nao importada: CNPJ do Fornecedor:" + CNPJ + " - Serie: 1 - No Docto: 744" ), relatorio );
		// The run leaves its observations window open; it is closed here so later tests do not
		// find it.
		for ( Window w : Window.getWindows() ) {
			if ( w instanceof JDialog && "Visualização das observações".equals( ( (JDialog) w ).getTitle() ) ) {
				Gui.executa( w::dispose );
			}
		}
		Gui.executa( tela::dispose );
	}

	/** Item, product, quantity, price, product value and the entry and note CFOPs, item after item. */
	private static Object itens( int codCompra ) throws Exception {

		// LIST follows the ORDER BY of the subquery, so items come in CODITCOMPRA order.
		return Gui.valor( "SELECT LIST(CODITCOMPRA||' '||CODPROD||' '||QTDITCOMPRA||' '||PRECOITCOMPRA||' '||VLRPRODITCOMPRA||' '||CODNAT||' '||CFOPNF, '|') "
				+ "FROM (SELECT * FROM CPITCOMPRA WHERE CODEMP=1 AND CODFILIAL=1 AND CODCOMPRA=? ORDER BY CODITCOMPRA)", codCompra );
	}
}
