package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;

import erp.Gui;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.sql.Date;

import javax.swing.JButton;

import org.junit.jupiter.api.Test;

/**
 * The purchase screen's XML import asks DLFatConvFornecedor for the factor of an XML unit other than the
 * product's, stores it for the supplier and converts the quantity; the next note of that unit uses it.
 */
class DLFatConvFornecedorTest {

	@Test
	void gravaOFatorDaUnidadeDoXmlEConverteAQuantidade() throws Exception {

		DadosCompras.limpa();
		DadosCompras.fornecedor( 12081, "12081000000181" );
		DadosCompras.produto( 12081, 12081, "F81" );
		DadosCompras.compra( 12081, 12081, 780, null, "10.00", Date.valueOf( "2026-02-01" ) );
		DadosCompras.item( 12081, 1, 12081, "1", "10", "1102" );
		File pasta = Files.createTempDirectory( "xml" ).toFile();
		// One XML item of 2 boxes (CX) at 60, 120.00 in all, a unit other than the product's.
		String[][] itens = { { "F81", "PRODUTO EM CAIXA", "CX", "2", "60", "120.00", "5102", "01012100" } };
		ECompraNFe tela = DadosCompras.telaCompra( 12081 );

		DadosCompras.importa( tela, DadosCompras.xml( pasta, "781-procNFe.xml", "12081000000181", 781, itens, null, "0.00" ) );
		DLFatConvFornecedor dl = Gui.janela( DLFatConvFornecedor.class );
		assertEquals( "CX", dl.getUnidade() );
		// The proposed factor is 1.
		assertEquals( 0, BigDecimal.ONE.compareTo( dl.getFator() ) );
		JButton btConfirmar = Gui.campo( dl, "btConfirmar" );
		// Zero is refused as a factor.
		Gui.digita( dl, "txtFatorConv", "0" );
		Gui.clica( btConfirmar );
		assertEquals( "Informe o Fator de Conversão válido!", Gui.responde( "OK" ) );
		Gui.digita( dl, "txtFatorConv", "12" );
		Gui.clica( btConfirmar );
		assertEquals( "Fator de conversao gravado com sucesso!", Gui.responde( "OK" ) );
		// After the confirmation of the stored factor, one more message is answered.
		Gui.responde( "OK" );
		assertEquals( "12.00000", Gui.valor( "SELECT FATCONV FROM EQFATCONV WHERE CODEMP=1 AND CODFILIAL=1 AND CODPROD=12081 AND CODFOR=12081 AND CODUNID='CX'" )
				.toString() );
		// 2 boxes × 12 = 24 units at 120 / 24 = 5.00, with the total still 120.00.
		assertEquals( "24.00000 5.00000 120.00", item( 781 ) );

		// The factor is stored for this supplier and unit, so the second note asks nothing and
		// only one message is answered.
		DadosCompras.importa( tela, DadosCompras.xml( pasta, "782-procNFe.xml", "12081000000181", 782, itens, null, "0.00" ) );
		Gui.responde( "OK" );
		assertEquals( "24.00000 5.00000 120.00", item( 782 ) );
		// The header shows the sums of the items, as before the database summed every total.
		assertEquals( "120,00 0,00 120,00", DadosCompras.totais( tela ) );
		Gui.executa( tela::dispose );
	}

	private static Object item( int nNF ) throws Exception {

		// The note is found by supplier and document number.
		return Gui.valor( "SELECT I.QTDITCOMPRA||' '||I.PRECOITCOMPRA||' '||I.VLRLIQITCOMPRA FROM CPITCOMPRA I JOIN CPCOMPRA C ON C.CODEMP=I.CODEMP "
				+ "AND C.CODFILIAL=I.CODFILIAL AND C.CODCOMPRA=I.CODCOMPRA WHERE C.CODEMP=1 AND C.CODFILIAL=1 AND C.CODFOR=12081 AND C.DOCCOMPRA=?", nNF );
	}
}
