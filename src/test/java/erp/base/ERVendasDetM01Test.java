/*
 * Seeds a client, two products, a payment plan, a movement type and three sales, then runs the
 * detailed sales listing through its date check, its first layout and its second layout filtered
 * by a product list. Sale 10063 has status CV instead of V2, and both layouts must leave it out.
 */
package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import erp.Gui;

import javax.swing.JButton;

import org.freedom.componentes.JRadioGroup;
import org.junit.jupiter.api.Test;

/** Vendas › Listagens › Vendas detalhadas: a client's sales of the period, item by item, in both layouts. */
class ERVendasDetM01Test {

	@Test
	void listaAsVendasDoClienteComOsItens() throws Exception {

		// Items are removed before their sales, and the sales before the client, products, plan
		// and movement type they refer to.
		Gui.sql( "DELETE FROM VDITVENDA WHERE CODVENDA BETWEEN 10061 AND 10063" );
		Gui.sql( "DELETE FROM VDVENDA WHERE CODVENDA BETWEEN 10061 AND 10063" );
		Gui.sql( "DELETE FROM VDCLIENTE WHERE CODCLI=10061" );
		Gui.sql( "DELETE FROM EQPRODUTO WHERE CODPROD BETWEEN 10061 AND 10062" );
		Gui.sql( "DELETE FROM FNPLANOPAG WHERE CODPLANOPAG=10061" );
		Gui.sql( "DELETE FROM EQTIPOMOV WHERE CODTIPOMOV=10061" );
		Gui.sql( "INSERT INTO VDCLIENTE (CODEMP, CODFILIAL, CODCLI, RAZCLI, ATIVOCLI) VALUES (1, 1, 10061, 'Cliente detalhado 10061', 'S')" );
		Gui.sql( "INSERT INTO EQPRODUTO (CODEMP, CODFILIAL, CODPROD, DESCPROD, ATIVOPROD) VALUES (1, 1, 10061, 'Parafuso 10061', 'S')" );
		Gui.sql( "INSERT INTO EQPRODUTO (CODEMP, CODFILIAL, CODPROD, DESCPROD, ATIVOPROD) VALUES (1, 1, 10062, 'Porca 10062', 'S')" );
		Gui.sql( "INSERT INTO FNPLANOPAG (CODEMP, CODFILIAL, CODPLANOPAG, DESCPLANOPAG) VALUES (1, 1, 10061, 'A vista 10061')" );
		Gui.sql( "INSERT INTO EQTIPOMOV (CODEMP, CODFILIAL, CODTIPOMOV, DESCTIPOMOV, TIPOMOV, SOMAVDTIPOMOV) VALUES (1, 1, 10061, 'Venda 10061', 'VD', 'S')" );
		// Each sale has one item of 3 units at 10, which is 30, the same as its net value. Only
		// sale 10062 carries product 10062, and only sale 10063 has status CV.
		for ( int v = 10061; v <= 10063; v++ ) {
			Gui.sql( "INSERT INTO VDVENDA (CODEMP, CODFILIAL, TIPOVENDA, CODVENDA, CODEMPCL, CODFILIALCL, CODCLI, CODEMPPG, CODFILIALPG, CODPLANOPAG, "
					+ "CODEMPTM, CODFILIALTM, CODTIPOMOV, SERIE, DOCVENDA, DTEMITVENDA, STATUSVENDA, VLRLIQVENDA) "
					+ "VALUES (1, 1, 'V', ?, 1, 1, 10061, 1, 1, 10061, 1, 1, 10061, '1', ?, '2026-02-10', ?, 30)", v, v, v == 10063 ? "CV" : "V2" );
			Gui.sql( "INSERT INTO VDITVENDA (CODEMP, CODFILIAL, TIPOVENDA, CODVENDA, CODITVENDA, CODEMPPD, CODFILIALPD, CODPROD, QTDITVENDA, PRECOITVENDA, "
					+ "VLRLIQITVENDA) VALUES (1, 1, 'V', ?, 1, 1, 1, ?, 3, 10, 30)", v, v == 10062 ? 10062 : 10061 );
		}
		ERVendasDetM01 tela = Gui.abre( ERVendasDetM01.class, "Vendas", "Listagens", "Vendas detalhadas" );
		JButton btPrevimp = Gui.campo( tela, "btPrevimp" );
		Gui.digita( tela, "txtDataini", "10/03/2026" );
		Gui.digita( tela, "txtDatafim", "01/03/2026" );
		Gui.clica( btPrevimp );
		// The start date is after the end date, and this screen words its warning as "menor".
		assertEquals( "Data final menor que a data inicial!", Gui.responde( "OK" ) );

		Gui.digita( tela, "txtDataini", "01/02/2026" );
		Gui.digita( tela, "txtCodCli", "10061" );
		Gui.clica( btPrevimp );
		String texto = Gui.relatorio();
		assertTrue( texto.contains( "Venda: 10061   Série: 1   Doc.: 10061   Emissão: 10/02/2026" ), texto );
		assertTrue( texto.contains( "Cliente: 10061 - Cliente detalhado 10061" ) && texto.contains( "Porca 10062" ), texto );
		// 10063 must not appear anywhere, whether as a sale number, a document or an item.
		assertTrue( !texto.contains( "10063" ), texto );

		// The product list, together with rgTipo "T", produces the second layout.
		Gui.digita( tela, "txtCodProdLista", "10062" );
		JRadioGroup< ?, ? > rgTipo = Gui.campo( tela, "rgTipo" );
		Gui.executa( () -> rgTipo.setVlrString( "T" ) );
		Gui.clica( btPrevimp );
		texto = Gui.previa();
		// This layout pads the sale number with zeros to eight digits, so "00010062" is sale
		// 10062. The absence of "00010061" and "Parafuso" shows that only sales containing product
		// 10062 are kept.
		assertTrue( texto.contains( "Venda:  00010062" ) && texto.contains( "Porca 10062" ), texto );
		assertTrue( texto.contains( "CLIENTE: Cliente detalhado 10061 - LISTA DE PRODUTOS SELECIONADOS" ), texto );
		assertTrue( !texto.contains( "00010061" ) && !texto.contains( "Parafuso" ), texto );
		Gui.executa( tela::dispose );
	}
}
