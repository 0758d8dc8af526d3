package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;

import erp.Gui;
import erp.telas.Aplicativo;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.freedom.componentes.JRadioGroup;
import org.junit.jupiter.api.Test;

/**
 * The order screen's "Importar JSON" imports orders of a file through ImportaPedidoJSON: a known CNPJ
 * goes straight in, an unknown client asks DLEscolheClienteImp once for all its orders, a client without
 * a document can't be registered, and a CPF client is registered.
 */
class DLEscolheClienteImpTest {

	/**
	 * Besides the two fixed codes, this covers the client W5 registers by CPF, whose code is only
	 * known after the import.
	 */
	private static final String CLIENTES = "SELECT CODCLI FROM VDCLIENTE WHERE CODCLI BETWEEN 10301 AND 10302 OR CPFCLI='12345678909'";

	@Test
	void importaOsPedidosDecidindoUmaVezPorCliente() throws Exception {

		limpa();
		// 10301 has W1's CNPJ, which the file writes with punctuation. 10302 has no CNPJ, so W2
		// can only be matched by its name.
		Gui.sql( "INSERT INTO VDCLIENTE (CODEMP, CODFILIAL, CODCLI, RAZCLI, NOMECLI, PESSOACLI, CNPJCLI, ATIVOCLI) VALUES (1, 1, 10301, 'ALFA 10301 LTDA', "
				+ "'ALFA', 'J', '11222333000181', 'S')" );
		Gui.sql( "INSERT INTO VDCLIENTE (CODEMP, CODFILIAL, CODCLI, RAZCLI, NOMECLI, PESSOACLI, ATIVOCLI) VALUES (1, 1, 10302, 'BETA10302 MERCADO', "
				+ "'BETA10302', 'J', 'S')" );
		File json = File.createTempFile( "pedidos", ".json" );
		// W1 is a known client, W2 and W3 share an unknown client, W4 has no document and W5 has a
		// CPF.
		Files.writeString( json.toPath(), "[ { \"id\": \"W1\", \"data\": \"2026-03-05\", \"cliente\": { \"nome\": \"Alfa\", \"documento\": \"11.222.333/0001-81\" }, "
				+ "\"itens\": [ { \"codprod\": 10301, \"quantidade\": 2, \"preco\": 10.5 }, { \"codprod\": 10302, \"quantidade\": 1, \"preco\": 4 } ] }, "
				+ "{ \"id\": \"W2\", \"cliente\": { \"nome\": \"Beta10302 Mercado ME\", \"documento\": \"99888777000166\" }, \"itens\": [ { \"codprod\": 10301, "
				+ "\"quantidade\": 1, \"preco\": 3 } ] }, { \"id\": \"W3\", \"cliente\": { \"nome\": \"Beta10302 Mercado ME\", \"documento\": \"99888777000166\" }, "
				+ "\"itens\": [] }, { \"id\": \"W4\", \"cliente\": { \"nome\": \"Gama\" }, \"itens\": [] }, "
				+ "{ \"id\": \"W5\", \"cliente\": { \"nome\": \"Delta10303\", \"documento\": \"123.456.789-09\" }, \"itens\": [] } ]" );

		Gui.programa();
		EPedidoSimpl tela = new EPedidoSimpl();
		Gui.executa( () -> Aplicativo.telaPrincipal.criatela( "Pedido", tela, Aplicativo.con ) );
		Gui.clica( Gui.campo( tela, "btImportar" ) );
		Gui.escolhe( json );

		// W2: the client with that name is suggested and chosen; W3, same client, asks nothing.
		DLEscolheClienteImp dl = Gui.janela( DLEscolheClienteImp.class );
		// The second entry of the suggestions is the client found by name, and its code is already
		// in the field.
		assertEquals( "10302 - BETA10302 MERCADO|10302", Gui.< JComboBox< ? > >campo( dl, "cbSugestoes" ).getItemAt( 1 ) + "|"
				+ Gui.< JTextField >campo( dl, "txtCodCli" ).getText().trim() );
		Gui.executa( dl.btOK::doClick );
		// W4: no document to register the client with; then not imported.
		DLEscolheClienteImp dl4 = Gui.janela( DLEscolheClienteImp.class );
		JRadioGroup< ?, ? > op4 = Gui.campo( dl4, "rgOpcao" );
		// "N" registers the client from the file, which W4 cannot do without a document.
		Gui.executa( () -> op4.setVlrString( "N" ) );
		Gui.clica( dl4.btOK );
		assertEquals( "Não é possível cadastrar este cliente com os dados do arquivo.\nFaltou: CNPJ ou CPF", Gui.responde( "OK" ) );
		Gui.executa( () -> op4.setVlrString( "X" ) );
		Gui.executa( dl4.btOK::doClick );
		// W5: registered from the file.
		DLEscolheClienteImp dl5 = Gui.janela( DLEscolheClienteImp.class );
		JRadioGroup< ?, ? > op5 = Gui.campo( dl5, "rgOpcao" );
		Gui.executa( () -> op5.setVlrString( "N" ) );
		Gui.clica( dl5.btOK );
		// W1, W2, W3 and W5 are imported, including W3 with no items; W4 is not.
		assertEquals( "4 pedido(s) importado(s).", Gui.responde( "OK" ) );
		Gui.espera();

		// W1 is 2 × 10.50 + 1 × 4 = 25.00 in two items, dated from the file.
		assertEquals( "2026-03-05|*|25.00|2", Gui.valor( "SELECT DTEMITPED || '|' || STATUSPED || '|' || VLRLIQPED || '|' || (SELECT COUNT(*) FROM VDITPEDIDO I "
				+ "WHERE I.CODEMP=P.CODEMP AND I.CODFILIAL=P.CODFILIAL AND I.CODPED=P.CODPED) FROM VDPEDIDO P WHERE CODCLI=10301" ) );
		assertEquals( "2", "" + Gui.valor( "SELECT COUNT(*) FROM VDPEDIDO WHERE CODCLI=10302" ) );
		// A CPF makes the client a person (F), named from the file.
		assertEquals( "Delta10303|F|1", Gui.valor( "SELECT RAZCLI || '|' || PESSOACLI || '|' || (SELECT COUNT(*) FROM VDPEDIDO P WHERE P.CODCLI=C.CODCLI) "
				+ "FROM VDCLIENTE C WHERE CPFCLI='12345678909'" ) );
		Gui.executa( tela::dispose );
		// Cleaned at both ends so a failed run leaves nothing behind.
		limpa();
	}

	/** The clients of the test and the orders imported for them (their codes follow the largest ones). */
	private static void limpa() throws Exception {

		// Items, then orders, then clients, so no row is deleted before those that refer to it.
		Gui.sql( "DELETE FROM VDITPEDIDO WHERE CODPED IN (SELECT CODPED FROM VDPEDIDO WHERE CODCLI IN (" + CLIENTES + "))" );
		Gui.sql( "DELETE FROM VDPEDIDO WHERE CODCLI IN (" + CLIENTES + ")" );
		Gui.sql( "DELETE FROM VDCLIENTE WHERE CODCLI IN (" + CLIENTES + ")" );
	}
}
