/*
 * Checks the purchase key capture. Purchases 721–723 of supplier 12021 are created unblocked, and
 * matching supplier XMLs are written into a temporary folder, the third with the emitter CNPJ cut
 * out. The capture runs on its own thread because it shows modal messages that the test thread
 * must answer; after three OK answers that thread is joined. Each matched purchase must then hold
 * its XML's key and be blocked (S), while the purchase whose XML lost the CNPJ keeps no key.
 */
package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import erp.Gui;

import java.io.File;
import java.nio.file.Files;
import java.sql.Date;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * Compras > Capturar chaves das compras: each supplier's NF-e XML gives its access key to the purchase of
 * that supplier and number. The button reads the fixed folder /Compras-XML; the test hands its own folder
 * to the same capture.
 */
class ECaptChaveComprasTest {

	@Test
	void gravaAChaveDoXmlNaCompraDoMesmoFornecedorENumero() throws Exception {

		DadosCompras.limpa();
		DadosCompras.fornecedor( 12021, "12021000000121" );
		DadosCompras.compra( 12021, 12021, 721, null, "10.00", Date.valueOf( "2026-02-10" ) );
		DadosCompras.compra( 12022, 12021, 722, null, "10.00", Date.valueOf( "2026-02-10" ) );
		DadosCompras.compra( 12023, 12021, 723, null, "10.00", Date.valueOf( "2026-02-10" ) );
		// Setting BLOQCOMPRA to N lets the later S prove that the capture itself blocked the
		// purchases.
		Gui.sql( "UPDATE CPCOMPRA SET BLOQCOMPRA='N' WHERE CODEMP=1 AND CODFILIAL=1 AND CODFOR=12021" );
		File pasta = Files.createTempDirectory( "xmlcompra" ).toFile();
		String[][] itens = { { "A1", "ITEM", "UN", "1", "10", "10.00", "5102", "01012100" } };
		DadosCompras.xml( pasta, "721-procNFe.xml", "12021000000121", 721, itens, null, "0.00" );
		DadosCompras.xml( pasta, "722-procNFe.xml", "12021000000121", 722, itens, null, "0.00" );
		// Without the emitter's CNPJ (and CPF) the file is only reported.
		File semCnpj = DadosCompras.xml( pasta, "723-procNFe.xml", "12021000000121", 723, itens, null, "0.00" );
		// Only the CNPJ element right before the supplier name is removed, because the replace
		// target includes the xNome that follows it.
		Files.writeString( semCnpj.toPath(), Files.readString( semCnpj.toPath() ).replace( "<CNPJ>12021000000121</CNPJ><xNome>FORNECEDOR XML", "<xNome>FORNECEDOR XML" ) );
		ECaptChaveCompras tela = Gui.abre( ECaptChaveCompras.class, "Compras", "Capturar chaves das compras" );

		// executaCaptura waits on its own message dialogs, so it cannot run on the thread that has
		// to answer them.
		Thread captura = new Thread( () -> tela.executaCaptura( pasta.getPath(), "1" ) );
		captura.start();
		Set<String> msgs = new HashSet<String>();
		// One message is expected per XML, three in all. They are kept in a set because the order
		// in which files are read is not asserted.
		for ( int i = 0; i < 3; i++ ) {
			msgs.add( Gui.responde( "OK" ) );
		}
		// Waits up to 15 seconds so the capture has finished writing before the database is
		// queried.
		captura.join( 15000 );
		assertTrue( msgs.contains( "Encontrei Compra: 12021 NF-e Nº: 721" ), msgs.toString() );
		assertTrue( msgs.contains( "Encontrei Compra: 12022 NF-e Nº: 722" ), msgs.toString() );
		assertTrue( msgs.contains( "Documento: 0 com CNPJ do destinatário nulo!" ), msgs.toString() );
		assertEquals( DadosCompras.chave( "12021000000121", 721 ) + " S", chaveEBloqueio( 12021 ) );
		assertEquals( DadosCompras.chave( "12021000000121", 722 ) + " S", chaveEBloqueio( 12022 ) );
		// Null because SQL || yields null when CHAVENFECTE is null, so purchase 12023 received no
		// key.
		assertEquals( null, chaveEBloqueio( 12023 ) );
		Gui.executa( tela::dispose );
	}

	/**
	 * Returns the key, a space and the block flag of one purchase of company 1, branch 1. Gives
	 * null when the key is null.
	 */
	private static Object chaveEBloqueio( int codCompra ) throws Exception {

		return Gui.valor( "SELECT CHAVENFECTE||' '||BLOQCOMPRA FROM CPCOMPRA WHERE CODEMP=1 AND CODFILIAL=1 AND CODCOMPRA=?", codCompra );
	}
}
