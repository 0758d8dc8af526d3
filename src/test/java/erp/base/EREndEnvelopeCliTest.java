/*
 * Inserts a client with a residential and a billing address, checks that the envelope report asks
 * for the client code, then prints the residential address as a graphic report with the branch
 * name as sender. Switching the address kind to billing and the output to text, it checks the
 * billing address with the CNPJ and CEP formatted.
 */
package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import erp.Gui;

import javax.swing.JButton;

import org.freedom.componentes.JRadioGroup;
import org.junit.jupiter.api.Test;

/** Vendas › Clientes › Envelopes e pacotes: the client's address of the chosen kind with the sender, as a package label or an envelope in text. */
class EREndEnvelopeCliTest {

	@Test
	void imprimeOEnderecoEscolhidoDoCliente() throws Exception {

		// The client row is deleted first so the insert below works on a rerun.
		Gui.sql( "DELETE FROM VDCLIENTE WHERE CODCLI=10191" );
		Gui.sql( "INSERT INTO VDCLIENTE (CODEMP, CODFILIAL, CODCLI, RAZCLI, NOMECLI, ATIVOCLI, CNPJCLI, ENDCLI, NUMCLI, BAIRCLI, CEPCLI, CIDCLI, UFCLI, "
				+ "ENDCOB, NUMCOB, BAIRCOB, CEPCOB, CIDCOB, UFCOB) VALUES (1, 1, 10191, 'Envelope 10191 Ltda', 'Envelope 10191', 'S', '10191000000191', "
				+ "'Rua Residencial', 1, 'Jardim', '13000000', 'Campinas', 'SP', 'Av. Cobrança', 2, 'Centro', '20000000', 'Rio de Janeiro', 'RJ')" );
		EREndEnvelopeCli tela = Gui.abre( EREndEnvelopeCli.class, "Vendas", "Clientes", "Envelopes e pacotes" );
		JButton btPrevimp = Gui.campo( tela, "btPrevimp" );
		Gui.clica( btPrevimp );
		// Previewing with no client code shows this message.
		assertEquals( "Código do Cliente não informado!", Gui.responde( "OK" ) );

		Gui.digita( tela, "txtCodCli", "10191" );
		Gui.clica( btPrevimp );
		String texto = Gui.relatorio();
		// The graphic report prints the residential address fields in order, CNPJ and CEP
		// unformatted.
		assertTrue( texto.contains( "Envelope 10191 Ltda|CNPJ: 10191000000191|Rua Residencial, 1|Jardim|CEP 13000000  Campinas - SP|" ), texto );
		// The sender is the branch name read from SGFILIAL, so the check follows whatever that row
		// holds.
		assertTrue( texto.contains( "|" + Gui.valor( "SELECT RAZFILIAL FROM SGFILIAL WHERE CODEMP=1 AND CODFILIAL=1" ) + "|" ), texto );

		JRadioGroup< ?, ? > rgTipoEnd = Gui.campo( tela, "rgTipoEnd" );
		JRadioGroup< ?, ? > rgTipoImp = Gui.campo( tela, "rgTipoImp" );
		// Both radio groups change in one Gui.executa call; with C and T the billing address comes
		// out in the text preview, as the next check shows.
		Gui.executa( () -> {
			rgTipoEnd.setVlrString( "C" );
			rgTipoImp.setVlrString( "T" );
		} );
		Gui.clica( btPrevimp );
		texto = Gui.previa();
		// In text mode the CNPJ 10191000000191 prints as 10.191.000/0001-91 and the CEP 20000000
		// as 20000-000.
		assertTrue( texto.contains( " 10191-Envelope 10191\n Envelope 10191 Ltda\n CNPJ: 10.191.000/0001-91\n Av. Cobrança , 2\n BAIRRO: Centro\n CEP: 20000-000\n Rio de Janeiro - RJ" ),
				texto );
		Gui.executa( tela::dispose );
	}
}
