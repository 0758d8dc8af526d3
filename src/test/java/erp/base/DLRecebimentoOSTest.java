/*
 * Two tests drive the receivable dialog of the service-order screen. The first opens it on an open
 * order and sees the notice and the disabled button. It then opens it on a closed order and checks
 * the missing-plan message, the confirmation, and the two equal parcels of the receivable linked
 * to the order. The second builds plans 30/60 and 10/40/70, generates a receivable for one order
 * under each, and checks each parcel's days after the receivable date and its value.
 */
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
 * The parcels fall due the days of the plan's parcels (FNPARCPAG) after the receivable's date, for their percentages.
 */
class DLRecebimentoOSTest {

	@Test
	void geraORecebimentoDaOSFechada() throws Exception {

		OSTeste.base();
		OSTeste.os( 11001, "OF", "A", 130 );
		OSTeste.os( 11002, "OA", "A", 50 );
		// Both orders carry plan 11001, so the dialog starts with it; the test clears the field
		// first to reach the missing-plan message.
		Gui.sql( "UPDATE VDORDSERVICO SET CODEMPPG=1, CODFILIALPG=1, CODPLANOPAG=11001 WHERE CODOS IN (11001, 11002)" );
		EOrdServico tela = OSTeste.abreOS( 11002 );

		Gui.clica( Gui.campo( tela, "btRecebimento" ) );
		DLRecebimentoOS dl = Gui.janela( DLRecebimentoOS.class );
		assertEquals( "A OS ainda não foi fechada: feche a OS para gerar o recebimento.", Gui.< JLabel >campo( dl, "lbSituacao" ).getText() );
		assertFalse( Gui.< JButton >campo( dl, "btGerarRec" ).isEnabled() );
		Gui.executa( dl.btCancel::doClick );

		// exec loads order 11001 into the same screen, so the button then acts on the closed
		// order.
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
		// 130.00 split into two parcels gives 65.00+65.00, and DOCREC carries the order code
		// 11001.
		assertEquals( "130.00 11001 65.00+65.00", Gui.valor( "SELECT R.VLRREC || ' ' || R.DOCREC || ' ' || (SELECT LIST(I.VLRPARCITREC, '+') FROM FNITRECEBER I "
				+ "WHERE I.CODEMP=R.CODEMP AND I.CODFILIAL=R.CODFILIAL AND I.CODREC=R.CODREC) FROM FNRECEBER R JOIN FNRECEBEROS O ON O.CODEMP=R.CODEMP "
				+ "AND O.CODFILIAL=R.CODFILIAL AND O.CODREC=R.CODREC WHERE O.CODOS=11001" ) );
		Gui.executa( tela::dispose );
	}

	@Test
	void parcelaPelosDiasEPercentuaisDoPlano() throws Exception {

		OSTeste.base();
		Gui.sql( "DELETE FROM FNPARCPAG WHERE CODPLANOPAG BETWEEN 11002 AND 11003" );
		Gui.sql( "DELETE FROM FNPLANOPAG WHERE CODPLANOPAG BETWEEN 11002 AND 11003" );
		DadosPagar.plano( 11002, "30/60", 30, "50", 60, "50" );
		DadosPagar.plano( 11003, "10/40/70", 10, "20", 40, "30", 70, "50" );
		// Through os - 1, order 11003 takes plan 11002 and order 11004 takes plan 11003.
		for ( int os = 11003; os <= 11004; os++ ) {
			OSTeste.os( os, "OF", "A", 130 );
			Gui.sql( "UPDATE VDORDSERVICO SET CODEMPPG=1, CODFILIALPG=1, CODPLANOPAG=? WHERE CODOS=?", os - 1, os );
		}
		EOrdServico tela = OSTeste.abreOS( 11003 );
		for ( int os = 11003; os <= 11004; os++ ) {
			// A final copy of the loop variable is needed for the lambda.
			int codOS = os;
			Gui.executa( () -> tela.exec( codOS ) );
			Gui.clica( Gui.campo( tela, "btRecebimento" ) );
			DLRecebimentoOS dl = Gui.janela( DLRecebimentoOS.class );
			Gui.clica( Gui.campo( dl, "btGerarRec" ) );
			Gui.responde( "Sim" );
			Gui.responde( "OK" );
			Gui.executa( dl.btCancel::doClick );
		}
		// 130 at 20/30/50% gives 26.00, 39.00 and 65.00, and at 50/50 each parcel is 65.00.
		// DATEDIFF from DATAREC gives the plan's days, and the rows are ordered by order, then by
		// days.
		assertEquals( "11003 30 65.00|11003 60 65.00|11004 10 26.00|11004 40 39.00|11004 70 65.00", Gui.valor( "SELECT LIST(CODOS||' '||DIAS||' '||VLRPARCITREC, '|') "
				+ "FROM (SELECT O.CODOS, DATEDIFF(DAY, R.DATAREC, I.DTVENCITREC) DIAS, I.VLRPARCITREC FROM FNRECEBEROS O JOIN FNRECEBER R ON R.CODEMP=O.CODEMP "
				+ "AND R.CODFILIAL=O.CODFILIAL AND R.CODREC=O.CODREC JOIN FNITRECEBER I ON I.CODEMP=R.CODEMP AND I.CODFILIAL=R.CODFILIAL AND I.CODREC=R.CODREC "
				+ "WHERE O.CODOS BETWEEN 11003 AND 11004 ORDER BY 1, 2)" ) );
		Gui.executa( tela::dispose );
	}
}
