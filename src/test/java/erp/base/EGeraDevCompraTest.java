/*
 * dados() seeds a supplier, a two-item purchase, a devolution movement type, its series and an
 * operation-nature conversion. The first test fills the purchase, type and series, unchecks the
 * second item and generates the devolution sale. It then checks the sale, its item, the
 * purchase-to-sale link and the series counter. The second test removes the supplier's CNPJ, so no
 * client is filled automatically. The search button then finds the client by CPF, and a second
 * search is refused. venda() finds the generated sale by its client.
 */
package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;

import erp.Gui;

import java.sql.Date;

import javax.swing.JButton;

import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.Tabela;
import org.junit.jupiter.api.Test;

/** Compras > Devolução a partir de compra: a devolution sale to the supplier's client with the chosen items. */
class EGeraDevCompraTest {

	@Test
	void geraAVendaDeDevolucaoComOsItensMarcados() throws Exception {

		dados();
		Gui.sql( "INSERT INTO VDCLIENTE (CODEMP, CODFILIAL, CODCLI, RAZCLI, NOMECLI, CNPJCLI, ATIVOCLI, PESSOACLI) VALUES (1, 1, 12011, 'CLIENTE 12011', "
				+ "'CLI 12011', '12011000000111', 'S', 'J')" );
		EGeraDevCompra tela = Gui.abre( EGeraDevCompra.class, "Compras", "Devolução a partir de compra" );
		JButton btGerar = Gui.campo( tela, "btGerar" );

		Gui.clica( btGerar );
		assertEquals( "Selecione uma Compra!", Gui.responde( "OK" ) );

		Gui.digita( tela, "txtCodCompra", "12011" );
		assertEquals( 12011, ( (JTextFieldPad) Gui.campo( tela, "txtCodCli" ) ).getVlrInteger() );
		Gui.digita( tela, "txtCodTipoMovDev", "12011" );
		Gui.digita( tela, "txtCodSerie", "C2D" );
		assertEquals( 121, ( (JTextFieldPad) Gui.campo( tela, "txtDocVenda" ) ).getVlrInteger() );
		Tabela tab = Gui.campo( tela, "tab" );
		assertEquals( 2, tab.getNumLinhas() );
		// Unchecks row 1, column 0: the second item (product 12012, 5 units). Only item 1 is kept,
		// so the sale totals 2 × 10 = 20.00.
		Gui.executa( () -> tab.setValor( Boolean.FALSE, 1, 0 ) );
		Gui.clica( btGerar );
		Gui.responde( "Sim" );
		// The closing dialog is cancelled, yet the next prompt still reports the new devolution,
		// so the sale exists by then.
		Gui.clica( Gui.janela( DLFechaDev.class ).btCancel );
		assertEquals( "Nova devolução criada! Cód: " + venda() + "\nDeseja carregar na tela de Venda?", Gui.responde( "Não" ) );
		Gui.espera();

		assertEquals( "121 C2D 12011 20.00", Gui.valor( "SELECT DOCVENDA||' '||SERIE||' '||CODTIPOMOV||' '||VLRLIQVENDA FROM VDVENDA "
				+ "WHERE CODEMP=1 AND CODFILIAL=1 AND TIPOVENDA='V' AND CODCLI=12011" ) );
		// The item was bought with nature 12011; LFNATOPER maps it to 12012, which the devolution
		// item must carry.
		assertEquals( "12011 2.00000 12012", Gui.valor( "SELECT CODPROD||' '||QTDITVENDA||' '||CODNAT FROM VDITVENDA WHERE CODEMP=1 AND CODFILIAL=1 "
				+ "AND TIPOVENDA='V' AND CODVENDA=?", venda() ) );
		assertEquals( venda(), Gui.valor( "SELECT CODVENDAREF FROM CPCOMPRAVENDAREF WHERE CODEMP=1 AND CODFILIAL=1 AND CODCOMPRA=12011" ) );
		assertEquals( 121, Gui.valor( "SELECT DOCSERIE FROM LFSERIE WHERE CODEMP=1 AND CODFILIAL=1 AND SERIE='C2D'" ) );
		Gui.executa( tela::dispose );
	}

	/** A supplier known by CPF has no client by CNPJ: the search button finds the client with its CPF, once. */
	@Test
	void buscaOClientePeloCpfDoFornecedor() throws Exception {

		dados();
		// With CNPJ null and a CPF set, only client 12012, which has that CPF, can match.
		Gui.sql( "UPDATE CPFORNECED SET CNPJFOR=NULL, CPFFOR='12011000011' WHERE CODEMP=1 AND CODFILIAL=1 AND CODFOR=12011" );
		Gui.sql( "INSERT INTO VDCLIENTE (CODEMP, CODFILIAL, CODCLI, RAZCLI, NOMECLI, CPFCLI, ATIVOCLI, PESSOACLI) VALUES (1, 1, 12012, 'CLIENTE 12012', "
				+ "'CLI 12012', '12011000011', 'S', 'F')" );
		EGeraDevCompra tela = Gui.abre( EGeraDevCompra.class, "Compras", "Devolução a partir de compra" );
		JButton btBusca = Gui.campo( tela, "btBusca" );

		Gui.digita( tela, "txtCodCompra", "12011" );
		// No client shares a CNPJ with the supplier now, so nothing is filled when the purchase is
		// typed.
		assertEquals( "", ( (JTextFieldPad) Gui.campo( tela, "txtCodCli" ) ).getVlrString() );
		Gui.clica( btBusca );
		Gui.espera();
		assertEquals( "CLIENTE 12012", ( (JTextFieldPad) Gui.campo( tela, "txtRazCli" ) ).getVlrString() );
		// The client is already filled, so a second search is refused.
		Gui.clica( btBusca );
		assertEquals( "O Cliente já foi definido!!!", Gui.responde( "OK" ) );
		Gui.executa( tela::dispose );
	}

	/** Supplier 12011 and purchase 12011 (items 20.00 and 50.00), devolution type 12011 and its series C2D. */
	static void dados() throws Exception {

		// Clears earlier purchase data before reseeding, so both tests can call this in any order.
		DadosCompras.limpa();
		DadosCompras.fornecedor( 12011, "12011000000111" );
		DadosCompras.produto( 12011, 0, null );
		DadosCompras.produto( 12012, 0, null );
		// The purchase total of 70.00 is the sum of its items: 2 × 10 + 5 × 10.
		DadosCompras.compra( 12011, 12011, 611, null, "70.00", Date.valueOf( "2026-01-06" ) );
		DadosCompras.item( 12011, 1, 12011, "2", "10", "12011" );
		DadosCompras.item( 12011, 2, 12012, "5", "10", "1102" );
		Gui.sql( "INSERT INTO EQTIPOMOV (CODEMP, CODFILIAL, CODTIPOMOV, DESCTIPOMOV, TIPOMOV, ESTIPOMOV, CODDOCFISC, CODEMPSE, CODFILIALSE, SERIE) "
				+ "VALUES (1, 1, 12011, 'DEVOLUCAO DE COMPRA', 'DV', 'S', '55', 1, 1, 'C2D')" );
		Gui.sql( "INSERT INTO LFSERIE (CODEMP, CODFILIAL, SERIE, CODDOCFISC, DOCSERIE) VALUES (1, 1, 'C2D', '55', 120)" );
		// Maps nature 12011 to 12012 for the devolution; item 2's nature 1102 gets no mapping
		// here.
		Gui.sql( "INSERT INTO LFNATOPER (CODEMP, CODFILIAL, CODNAT, CODNATCONV) VALUES (1, 1, '12011', '12012')" );
	}

	/**
	 * Takes the highest sale code for client 12011, which is the sale just generated by the first
	 * test.
	 */
	private static Object venda() throws Exception {

		return Gui.valor( "SELECT MAX(CODVENDA) FROM VDVENDA WHERE CODEMP=1 AND CODFILIAL=1 AND TIPOVENDA='V' AND CODCLI=12011" );
	}
}
