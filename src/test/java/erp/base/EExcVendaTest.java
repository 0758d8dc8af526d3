/*
 * Seeds a product with stock 8, an inactive client and three sales of two one-unit items each,
 * plus a receivable and a stock movement tied only to sale 10011. The test then drives the
 * sale-deletion screen through its refusals in order: no sale chosen, a cancelled sale, and a sale
 * whose NF-e status blocks editing. After those, all three sales must still exist. Last, it
 * unblocks and deletes 10011 and checks that its dependants are gone and its two units are back in
 * stock. vendas() counts the three seeded sales between steps.
 */
package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;

import erp.Gui;

import javax.swing.JButton;

import org.junit.jupiter.api.Test;

/** Deletes a blocked sale with its items, receivable and stock movement (its items go back in stock) from Vendas › Vendas › Exclusão de vendas. */
class EExcVendaTest {

	/**
	 * The cleanup deletes receivable items before receivables, and sale items before sales, so
	 * that rows referring to others go first. Every run then starts from the same seeded rows,
	 * whatever an earlier run left behind.
	 */
	@Test
	void excluiAVendaEOQueDelaDependeERecusaAsProtegidas() throws Exception {

		Gui.sql( "DELETE FROM FNITRECEBER WHERE CODREC=10011" );
		Gui.sql( "DELETE FROM FNRECEBER WHERE CODREC=10011" );
		Gui.sql( "DELETE FROM EQMOVPROD WHERE CODMOVPROD=10011" );
		Gui.sql( "DELETE FROM EQSALDOPROD WHERE CODPROD=10011" );
		Gui.sql( "DELETE FROM EQPRODUTO WHERE CODPROD=10011" );
		Gui.sql( "INSERT INTO EQPRODUTO (CODEMP, CODFILIAL, CODPROD, DESCPROD, SLDPROD, SLDLIQPROD) VALUES (1, 1, 10011, 'Produto 10011', 8, 8)" );
		DadosEstoque.saldo( 10011, 10011, 8 );
		Gui.sql( "DELETE FROM VDITVENDA WHERE CODVENDA BETWEEN 10011 AND 10013" );
		Gui.sql( "DELETE FROM VDVENDA WHERE CODVENDA BETWEEN 10011 AND 10013" );
		Gui.sql( "DELETE FROM VDCLIENTE WHERE CODCLI=10011" );
		Gui.sql( "INSERT INTO VDCLIENTE (CODEMP, CODFILIAL, CODCLI, RAZCLI, ATIVOCLI) VALUES (1, 1, 10011, 'Cliente inativo 10011', 'N')" );
		// Both arrays are indexed by v - 10011. Sale 10011 gets V3 with no NF-e status and is the
		// only blocked one (BLOQVENDA 'S'). Sale 10012 gets V3 with STATUSNFE 'N'. Sale 10013 gets
		// CV, the cancelled status.
		String[] status = { "V3", "V3", "CV" };
		String[] nfe = { null, "N", null };
		for ( int v = 10011; v <= 10013; v++ ) {
			Gui.sql( "INSERT INTO VDVENDA (CODEMP, CODFILIAL, TIPOVENDA, CODVENDA, CODCLI, STATUSVENDA, STATUSNFE, BLOQVENDA) "
					+ "VALUES (1, 1, 'V', ?, 10011, ?, ?, ?)", v, status[ v - 10011 ], nfe[ v - 10011 ], v == 10011 ? "S" : "N" );
			for ( int it = 1; it <= 2; it++ ) {
				Gui.sql( "INSERT INTO VDITVENDA (CODEMP, CODFILIAL, TIPOVENDA, CODVENDA, CODITVENDA, CODPROD, QTDITVENDA) VALUES (1, 1, 'V', ?, ?, 10011, 1)",
						v, it );
			}
		}
		// The receivable of 50 points only at sale 10011, so its removal can only come from that
		// deletion.
		Gui.sql( "INSERT INTO FNRECEBER (CODEMP, CODFILIAL, CODREC, CODEMPVA, CODFILIALVA, TIPOVENDA, CODVENDA, VLRREC, DATAREC, STATUSREC) "
				+ "VALUES (1, 1, 10011, 1, 1, 'V', 10011, 50, '2026-03-02', 'RP')" );
		// An outgoing movement of 2 for sale 10011, matching its two one-unit items.
		Gui.sql( "INSERT INTO EQMOVPROD (CODEMP, CODFILIAL, CODMOVPROD, CODEMPVD, CODFILIALVD, TIPOVENDA, CODVENDA, CODEMPPD, CODFILIALPD, CODPROD, CODEMPAX, "
				+ "CODFILIALAX, CODALMOX, TIPOMOVPROD, ESTOQMOVPROD, QTDMOVPROD) VALUES (1, 1, 10011, 1, 1, 'V', 10011, 1, 1, 10011, 1, 1, 10011, 'S', 'S', 2)" );
		EExcVenda tela = Gui.abre( EExcVenda.class, "Vendas", "Vendas", "Exclusão de vendas" );
		JButton btExcluir = Gui.campo( tela, "btExcluir" );

		// With no sale code typed, the first check hit is the no-selection message.
		Gui.clica( btExcluir );
		assertEquals( "Nenhuma Venda foi selecionada!", Gui.responde( "OK" ) );
		Gui.digita( tela, "txtCodVenda", "10013" );
		Gui.clica( btExcluir );
		assertEquals( "Venda está cancelada!", Gui.responde( "OK" ) );
		Gui.digita( tela, "txtCodVenda", "10012" );
		Gui.clica( btExcluir );
		assertEquals( "Documento não pode ser editado, pois já foi Emitido e Autorizado pela SEFAZ!", Gui.responde( "OK" ) );
		// Waits for pending work, so that the count sees every refusal's effect; none of the three
		// sales may be gone.
		Gui.espera();
		assertEquals( 3, vendas() );

		Gui.digita( tela, "txtCodVenda", "10011" );
		Gui.clica( btExcluir );
		// The blocked sale first shows a notice, then asks to unblock ("Sim"), confirms the
		// unblocking, and only then asks for deletion.
		assertEquals( "Esta Venda encontra-se bloqueada!", Gui.responde( "OK" ) );
		Gui.responde( "Sim" );
		assertEquals( "Venda desbloqueada!", Gui.responde( "OK" ) );
		assertEquals( "Deseja realmente excluir esta Venda?", Gui.responde( "Sim" ) );
		Gui.espera();
		assertEquals( 2, vendas() );
		// Six seeded items minus sale 10011's two.
		assertEquals( 4, ( (Number) Gui.valor( "SELECT COUNT(*) FROM VDITVENDA WHERE CODVENDA BETWEEN 10011 AND 10013" ) ).intValue() );
		assertEquals( null, Gui.valor( "SELECT CODREC FROM FNRECEBER WHERE CODREC=10011" ) );
		assertEquals( null, Gui.valor( "SELECT CODREC FROM FNITRECEBER WHERE CODREC=10011" ) );
		assertEquals( null, Gui.valor( "SELECT CODMOVPROD FROM EQMOVPROD WHERE CODMOVPROD=10011" ) );
		// Both the product's balance and the balance row are joined into one string, and both must
		// read 10 (8 seeded + 2 returned).
		assertEquals( "10.00000 10.00000", Gui.valor( "SELECT P.SLDPROD||' '||S.SLDPROD FROM EQPRODUTO P JOIN EQSALDOPROD S ON S.CODPROD=P.CODPROD WHERE P.CODPROD=10011" ) );
		assertEquals( "N", Gui.valor( "SELECT ATIVOCLI FROM VDCLIENTE WHERE CODCLI=10011" ) );
		Gui.executa( tela::dispose );
	}

	/**
	 * Counts the seeded sale range 10011–10013 only, so rows outside the range don't affect the
	 * asserts.
	 */
	private static int vendas() throws Exception {

		return ( (Number) Gui.valor( "SELECT COUNT(*) FROM VDVENDA WHERE CODVENDA BETWEEN 10011 AND 10013" ) ).intValue();
	}
}
