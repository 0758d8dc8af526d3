/*
 * Seeds supplier 12071, a product and purchase 12071 with one item, then writes an NF-e XML,
 * document 771, whose single item has reference N71, which matches no product of that supplier.
 * Importing it on the purchase screen opens DLCadasProdXML filled from the XML item. The test
 * checks the unit is required, confirms, and then reads back the new product, its supplier
 * reference, the purchase made for document 771 and its item.
 */
package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;

import erp.Gui;

import java.io.File;
import java.nio.file.Files;
import java.sql.Date;

import org.freedom.componentes.JTextFieldPad;
import org.junit.jupiter.api.Test;

/** The purchase screen's XML import registers, through DLCadasProdXML, a product the supplier's code does not find. */
class DLCadasProdXMLTest {

	@Test
	void cadastraOProdutoDoItemSemCadastro() throws Exception {

		DadosCompras.limpa();
		DadosCompras.fornecedor( 12071, "12071000000171" );
		DadosCompras.produto( 12071, 0, null );
		DadosCompras.compra( 12071, 12071, 770, null, "10.00", Date.valueOf( "2026-02-01" ) );
		DadosCompras.item( 12071, 1, 12071, "1", "10", "1102" );
		// The XML item carries quantity 3, unit price 4 and total 12.00, the values the last
		// assertion expects on the imported item.
		File xml = DadosCompras.xml( Files.createTempDirectory( "xml" ).toFile(), "771-procNFe.xml", "12071000000171", 771,
				new String[][] { { "N71", "PRODUTO NOVO DO XML", "UN", "3", "4", "12.00", "5102", "01012100" } }, null, "0.00" );
		ECompraNFe tela = DadosCompras.telaCompra( 12071 );

		DadosCompras.importa( tela, xml );
		DLCadasProdXML dl = Gui.janela( DLCadasProdXML.class );
		assertEquals( "PRODUTO NOVO DO XML", dl.getDescProd() );
		assertEquals( "N71", dl.getRefProd() );
		JTextFieldPad txtCodUnid = Gui.campo( dl, "txtCodUnid" );
		assertEquals( "UN", txtCodUnid.getVlrString() );
		// Blanking the unit makes OK stop at the required-unit message; clica lets responde answer
		// it.
		Gui.executa( () -> txtCodUnid.setVlrString( "" ) );
		Gui.clica( dl.btOK );
		assertEquals( "Unidade e obrigatoria!", Gui.responde( "OK" ) );
		Gui.executa( () -> txtCodUnid.setVlrString( "UN" ) );
		Gui.clica( dl.btOK );
		// The import's closing message, kept until the new purchase's code is known and can be
		// compared.
		String msg = Gui.responde( "OK" );

		// CPPRODFOR ties reference N71 of this supplier to the product code the dialog created.
		Object codProd = Gui.valor( "SELECT CODPROD FROM CPPRODFOR WHERE CODEMP=1 AND CODFILIAL=1 AND CODFOR=12071 AND REFPRODFOR='N71'" );
		assertEquals( "PRODUTO NOVO DO XML UN N71 S", Gui.valor( "SELECT DESCPROD||' '||CODUNID||' '||REFPROD||' '||ATIVOPROD FROM EQPRODUTO "
				+ "WHERE CODEMP=1 AND CODFILIAL=1 AND CODPROD=?", codProd ) );
		// The imported document gets its own purchase, found by document number 771.
		Object codCompra = Gui.valor( "SELECT CODCOMPRA FROM CPCOMPRA WHERE CODEMP=1 AND CODFILIAL=1 AND CODFOR=12071 AND DOCCOMPRA=771" );
		assertEquals( "NF-e 771 importada na compra " + codCompra + ": 1 item(ns).", msg );
		// 3 units at 4 each give the item value 12.00.
		assertEquals( codProd + " 3.00000 4.00000 12.00", Gui.valor( "SELECT CODPROD||' '||QTDITCOMPRA||' '||PRECOITCOMPRA||' '||VLRLIQITCOMPRA "
				+ "FROM CPITCOMPRA WHERE CODEMP=1 AND CODFILIAL=1 AND CODCOMPRA=?", codCompra ) );
		Gui.executa( tela::dispose );
	}
}
