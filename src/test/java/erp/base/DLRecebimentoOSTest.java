package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.torsalio.modulos.pad.EOrdServico;

import erp.Gui;

import javax.swing.JButton;
import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

/**
 * "Recebimento" on the service-order screen: DLRecebimentoOS (DLRecebimentoPedido for an order)
 * makes the closed order's receivable in the plan's parcels, linked to the order; an open order has none.
 */
class DLRecebimentoOSTest {

	@Test
	void geraORecebimentoDaOSFechada() throws Exception {

		OSTeste.base();
		OSTeste.os( 11001, "OF", "A", 130 );
		OSTeste.os( 11002, "OA", "A", 50 );
		Gui.sql( "UPDATE VDORDSERVICO SET CODEMPPG=1, CODFILIALPG=1, CODPLANOPAG=11001 WHERE CODOS IN (11001, 11002)" );
		EOrdServico tela = OSTeste.abreOS( 11002 );

		Gui.clica( Gui.campo( tela, "btRecebimento" ) );
		DLRecebimentoOS dl = Gui.janela( DLRecebimentoOS.class );
		assertEquals( "A OS ainda não foi fechada: feche a OS para gerar o recebimento.", Gui.< JLabel >campo( dl, "lbSituacao" ).getText() );
		assertFalse( Gui.< JButton >campo( dl, "btGerarRec" ).isEnabled() );
		Gui.executa( dl.btCancel::doClick );

		Gui.executa( () -> tela.exec( 11001 ) );
		Gui.clica( Gui.campo( tela, "btRecebimento" ) );
		DLRecebimentoOS dl2 = Gui.janela( DLRecebimentoOS.class );
		Gui.digita( dl2, "txtCodPlanoPag", "" );
		Gui.clica( Gui.campo( dl2, "btGerarRec" ) );
		assertEquals( "Informe o plano de pagamento!", Gui.responde( "OK" ) );
		Gui.digita( dl2, "txtCodPlanoPag", "11001" );
		Gui.clica( Gui.campo( dl2, "btGerarRec" ) );
		assertTrue( Gui.responde( "Sim" ).startsWith( "Gerar o recebimento da OS 11001 no valor de R$" ) );
		assertTrue( Gui.responde( "OK" ).endsWith( " gerado com 2 parcela(s)." ) );
		Gui.executa( dl2.btCancel::doClick );
		assertEquals( "130.00 11001 65.00+65.00", Gui.valor( "SELECT R.VLRREC || ' ' || R.DOCREC || ' ' || (SELECT LIST(I.VLRPARCITREC, '+') FROM FNITRECEBER I "
				+ "WHERE I.CODEMP=R.CODEMP AND I.CODFILIAL=R.CODFILIAL AND I.CODREC=R.CODREC) FROM FNRECEBER R JOIN FNRECEBEROS O ON O.CODEMP=R.CODEMP "
				+ "AND O.CODFILIAL=R.CODFILIAL AND O.CODREC=R.CODREC WHERE O.CODOS=11001" ) );
		Gui.executa( tela::dispose );
	}
}
