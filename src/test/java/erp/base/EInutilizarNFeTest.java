/*
 * Seeds series 7001 with counter 7040 and one existing sale with document 7042. It voids the range
 * 7041–7043 after first checking that an empty fiscal-document field is refused. Numbers 7041 and
 * 7043 must become placeholder sales with the voided statuses, and the SEFAZ return file must
 * carry status 102. Voiding the same range again shows the rejection guidance for code 256 and
 * writes nothing more. aguarda polls the status label because the work finishes asynchronously.
 */
package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import erp.Gui;
import erp.funcoes.Funcoes;
import erp.nfe.NFeTeste;
import erp.telas.Aplicativo;

import java.util.Calendar;

import javax.swing.JButton;
import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

/**
 * Voids a range of NF-e numbers from Fiscal › Inutilização de NF-e at the SEFAZ stand-in: each
 * unused number becomes a blocked placeholder sale; the same range again is rejected.
 */
class EInutilizarNFeTest {

	@Test
	void inutilizaAFaixaEGravaOsNumerosNaoUsados() throws Exception {

		// Prepared first, so the screen's SEFAZ requests get answers.
		NFeTeste.sefaz();
		// The placeholders take the next free sale code, so they are found by this test's series.
		Gui.sql( "DELETE FROM VDVENDA WHERE CODEMP=1 AND CODFILIAL=1 AND TIPOVENDA='V' AND (CODVENDA=7042 OR SERIE='7001')" );
		Gui.sql( "DELETE FROM LFSERIE WHERE CODEMP=1 AND CODFILIAL=1 AND SERIE='7001'" );
		Gui.sql( "DELETE FROM SGTABDOCFISC WHERE CODEMP=1 AND CODFILIAL=7001" );
		Gui.sql( "INSERT INTO SGTABDOCFISC (CODEMP, CODFILIAL, CODDOCFISC, DESCDOCFISC, MODDOCFISC) VALUES (1, 7001, '55', 'NF-e', '55')" );
		Gui.sql( "INSERT INTO LFSERIE (CODEMP, CODFILIAL, CODDOCFISC, SERIE, DOCSERIE) VALUES (1, 1, '55', '7001', 7040)" );
		// Document 7042 is already used by this sale, so of the range 7041–7043 only 7041 and 7043
		// get placeholders.
		Gui.sql( "INSERT INTO VDVENDA (CODEMP, CODFILIAL, TIPOVENDA, CODVENDA, CODDOCFISC, SERIE, DOCVENDA, STATUSVENDA) VALUES (1, 1, 'V', 7042, '55', '7001', 7042, 'V3')" );
		EInutilizarNFe tela = Gui.abre( EInutilizarNFe.class, "Fiscal", "Inutilização de NF-e" );
		JButton btExec = Gui.campo( tela, "btExec" );
		JLabel lbStatus = Gui.campo( tela, "lbStatus" );

		// With no fields filled, the fiscal-document code is the first one checked.
		Gui.clica( btExec );
		assertEquals( "O Campo 'Cód.Doc.Fisc.' deve ser preenchido!'", Gui.responde( "OK" ) );

		Gui.digita( tela, "txtCodDocFisc", "55" );
		Gui.digita( tela, "txtCodSerie", "7001" );
		Gui.digita( tela, "txtDocIni", "7041" );
		Gui.digita( tela, "txtDocFim", "7043" );
		Gui.clica( btExec );
		Gui.responde( "Sim" );
		aguarda( lbStatus, "Inutilização realizada com sucesso!" );
		// Selects the placeholders by series, excluding the existing sale 7042. Each must have
		// STATUSVENDA 'V1', STATUSNFE 'L' and CODSITDOC '05', and sorting by document gives "7041
		// 7043 ".
		assertEquals( "7041 7043 ", Gui.valor( "SELECT LIST(DOCVENDA||' ', '') FROM (SELECT DOCVENDA FROM VDVENDA WHERE TIPOVENDA='V' AND SERIE='7001' "
				+ "AND CODVENDA<>7042 AND STATUSVENDA='V1' AND STATUSNFE='L' AND CODSITDOC='05' ORDER BY DOCVENDA)" ) );
		// The file name embeds the current year's last two digits, then the series and the range,
		// each end padded to nine digits, so the expected name follows the clock.
		String id = "ID35" + String.format( "%02d", Calendar.getInstance().get( Calendar.YEAR ) % 100 ) + "1122233300018155" + "7001" + "000007041000007043";
		assertTrue( Funcoes.getTextoArq( Aplicativo.pastaXmlEnv + "/Inutilizacao/" + id + "-ret-inu.xml" ).contains( "<cStat>102</cStat>" ) );

		// The same range again: the stand-in refuses it (256) and the guidance shows; nothing is written.
		Gui.clica( btExec );
		Gui.responde( "Sim" );
		DLOrientacaoRejeicao dl = Gui.janela( DLOrientacaoRejeicao.class );
		assertEquals( "Orientação - Rejeição da SEFAZ (código 256)", dl.getTitle() );
		Gui.clica( dl.btOK );
		aguarda( lbStatus, "Inutilização finalizada com erros!" );
		// 7042 plus the two placeholders: the rejected second run added none.
		assertEquals( 3, ( (Number) Gui.valor( "SELECT COUNT(*) FROM VDVENDA WHERE TIPOVENDA='V' AND SERIE='7001'" ) ).intValue() );
		Gui.executa( tela::dispose );
		// Removes the placeholders but keeps sale 7042, which the next run deletes and reinserts
		// itself.
		Gui.sql( "DELETE FROM VDVENDA WHERE CODEMP=1 AND CODFILIAL=1 AND TIPOVENDA='V' AND SERIE='7001' AND CODVENDA<>7042" );
	}

	/**
	 * Polls up to 300 times at 100 ms (about 30 s) until the label shows the text. The final
	 * assert then fails with both texts when it never does.
	 */
	private static void aguarda( JLabel lb, String texto ) throws Exception {

		for ( int i = 0; i < 300 && !texto.equals( lb.getText() ); i++ ) {
			Thread.sleep( 100 );
		}
		assertEquals( texto, lb.getText() );
	}
}
