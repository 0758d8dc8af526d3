/*
 * Generates a devolution from the purchase set up by EGeraDevCompraTest.dados, closes it in
 * DLFechaDev, and checks the resulting sale joined to its VDDEVOLUCAO row. A client and a payment
 * plan, both with code 12011, are seeded for the sale.
 */
package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;

import erp.Gui;

import javax.swing.JButton;

import org.junit.jupiter.api.Test;

/**
 * Compras > Devolução a partir de compra: once the devolution sale is made, DLFechaDev closes it with its
 * plan and discount (on the sale) and its situation (VDDEVOLUCAO, with the sale's code).
 */
class DLFechaDevTest {

	@Test
	void fechaADevolucaoGeradaComPlanoEDesconto() throws Exception {

		EGeraDevCompraTest.dados();
		Gui.sql( "INSERT INTO VDCLIENTE (CODEMP, CODFILIAL, CODCLI, RAZCLI, NOMECLI, CNPJCLI, ATIVOCLI, PESSOACLI) VALUES (1, 1, 12011, 'CLIENTE 12011', "
				+ "'CLI 12011', '12011000000111', 'S', 'J')" );
		Gui.sql( "INSERT INTO FNPLANOPAG (CODEMP, CODFILIAL, CODPLANOPAG, DESCPLANOPAG, PARCPLANOPAG, ATIVOPLANOPAG, CVPLANOPAG) VALUES (1, 1, 12011, "
				+ "'C2 DEVOLUCAO', 1, 'S', 'V')" );
		EGeraDevCompra tela = Gui.abre( EGeraDevCompra.class, "Compras", "Devolução a partir de compra" );
		Gui.digita( tela, "txtCodCompra", "12011" );
		Gui.digita( tela, "txtCodTipoMovDev", "12011" );
		Gui.digita( tela, "txtCodSerie", "C2D" );
		Gui.clica( (JButton) Gui.campo( tela, "btGerar" ) );
		Gui.responde( "Sim" );
		DLFechaDev dl = Gui.janela( DLFechaDev.class );

		// Without a payment plan the close is refused.
		Gui.clica( dl.btOK );
		assertEquals( "O campo 'Código do Plano de pagamento' é requerido!", Gui.responde( "OK" ) );
		Gui.digita( dl, "txtCodPlanoPag", "12011" );
		Gui.digita( dl, "txtPercDescDev", "10" );
		Gui.digita( dl, "txtPercAdicDev", "5" );
		Gui.clica( dl.btOK );
		// The question asked after the close is declined.
		Gui.responde( "Não" );
		Gui.espera();

		// 10% discount and 5% additional on 70.00 give 7.00 and 3.50, and 70.00 − 7.00 + 3.50 =
		// 66.50; the devolution shares the sale's code.
		assertEquals( "12011 7.00 3.50 66.50 F", Gui.valor( "SELECT V.CODPLANOPAG||' '||V.VLRDESCVENDA||' '||V.VLRADICVENDA||' '||V.VLRLIQVENDA||' '||D.STATUSDEV FROM VDVENDA V "
				+ "JOIN VDDEVOLUCAO D ON D.CODEMP=V.CODEMP AND D.CODFILIAL=V.CODFILIAL AND D.CODDEV=V.CODVENDA WHERE V.CODEMP=1 AND V.CODFILIAL=1 "
				+ "AND V.TIPOVENDA='V' AND V.CODCLI=12011" ) );
		Gui.executa( tela::dispose );
	}
}
