/*
 * Seeds a client, a service product priced at 30 and a quote with one item of 2 at 20. It copies
 * the quote through the copy screen and picks up the quote screen that the copy leaves open. There
 * it adds an item of the same product and checks the copy's status, net value and item count.
 */
package br.com.torsalio.modulos.pad;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import erp.Gui;
import erp.base.ECopiaOrcamento;
import erp.telas.Aplicativo;

import javax.swing.JButton;
import javax.swing.JTextField;

import org.freedom.componentes.Navegador;
import org.junit.jupiter.api.Test;

/** The quote screen as Vendas › Orçamentos › Cópia de orçamento opens it: an item added to the copy goes into its total. */
class EOrcamentoTest {

	@Test
	void adicionaItemAoOrcamentoCopiado() throws Exception {

		// Items of every quote of the client, and of 11001, are deleted before the quotes, so
		// copies made by earlier runs are gone too.
		Gui.sql( "DELETE FROM VDITORCAMENTO WHERE CODORC IN (SELECT CODORC FROM VDORCAMENTO WHERE CODCLI=11001) OR CODORC=11001" );
		Gui.sql( "DELETE FROM VDORCAMENTO WHERE CODCLI=11001 OR CODORC=11001" );
		// UPDATE OR INSERT ... MATCHING keeps the client and the product whether or not they
		// already exist.
		Gui.sql( "UPDATE OR INSERT INTO VDCLIENTE (CODEMP, CODFILIAL, CODCLI, RAZCLI, ATIVOCLI) VALUES (1, 1, 11001, 'Cliente OS', 'S') MATCHING (CODEMP, CODFILIAL, CODCLI)" );
		Gui.sql( "UPDATE OR INSERT INTO EQPRODUTO (CODEMP, CODFILIAL, CODPROD, DESCPROD, TIPOPROD, PRECOBASEPROD) VALUES (1, 1, 11002, 'Mão de obra OS', 'S', 30) "
				+ "MATCHING (CODEMP, CODFILIAL, CODPROD)" );
		Gui.sql( "INSERT INTO VDORCAMENTO (CODEMP, CODFILIAL, CODORC, DTORC, CODEMPCL, CODFILIALCL, CODCLI, STATUSORC, VLRLIQORC) "
				+ "VALUES (1, 1, 11001, CURRENT_DATE, 1, 1, 11001, 'OV', 40)" );
		Gui.sql( "INSERT INTO VDITORCAMENTO (CODEMP, CODFILIAL, CODORC, CODITORC, CODEMPPD, CODFILIALPD, CODPROD, QTDITORC, PRECOITORC, VLRDESCITORC) "
				+ "VALUES (1, 1, 11001, 1, 1, 1, 11002, 2, 20, 0)" );
		ECopiaOrcamento copia = Gui.abre( ECopiaOrcamento.class, "Vendas", "Orçamentos", "Cópia de orçamento" );
		Gui.digita( copia, "txtCodOrc", "11001" );
		Gui.clica( Gui.campo( copia, "btCopiar" ) );
		// Two dialogs are answered Sim, and the second must report that the new quote was created.
		Gui.responde( "Sim" );
		assertTrue( Gui.responde( "Sim" ).startsWith( "Novo Orçamento criado com sucesso!" ) );
		Gui.espera();
		// The quote screen is fetched from the main window by class name, and the copy's new code
		// is read from its txtCodOrc.
		EOrcamento tela = (EOrcamento) Aplicativo.telaPrincipal.getTela( EOrcamento.class.getName() );
		int nova = Integer.parseInt( Gui.< JTextField >campo( tela, "txtCodOrc" ).getText().trim() );

		// The array of navigator buttons is read by field name, so each button is taken by its
		// index.
		JButton[] bt = Gui.campo( tela.navRod, "botoes" );
		Gui.executa( bt[ Navegador.BT_NOVO ]::doClick );
		Gui.digita( tela, "txtCodItOrc", "2" );
		Gui.digita( tela, "txtCodProd", "11002" );
		// The price is filled from the product's base price of 30 and shown with five decimals.
		assertEquals( "30,00000", Gui.< JTextField >campo( tela, "txtPrecoItOrc" ).getText().trim() );
		Gui.digita( tela, "txtQtdItOrc", "2" );
		Gui.executa( bt[ Navegador.BT_SALVAR ]::doClick );
		Gui.espera();
		// The copied item, 2 x 20 = 40, plus the new one, 2 x 30 = 60, gives 100.00 over 2 items.
		assertEquals( "* 100.00 2", Gui.valor( "SELECT O.STATUSORC || ' ' || O.VLRLIQORC || ' ' || (SELECT COUNT(*) FROM VDITORCAMENTO I WHERE I.CODEMP=O.CODEMP "
				+ "AND I.CODFILIAL=O.CODFILIAL AND I.CODORC=O.CODORC) FROM VDORCAMENTO O WHERE O.CODORC=?", nova ) );
		Gui.executa( tela::dispose );
		Gui.executa( copia::dispose );
	}
}
