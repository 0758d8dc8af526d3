/*
 * Drives the sale-cancellation screen from start to finish. It seeds sales 7001–7003 as authorised
 * and blocked NF-e sales, then checks that a short justification is refused. It cancels 7001 and
 * 7002 with SEFAZ answer code 135, and 7003 ends in a code 236 rejection. Each cancellation is
 * checked three ways: the message sequence, the status columns of the sale row, and the event XMLs
 * written under Aplicativo.pastaXmlEnv. The justification is typed once and stays in the screen
 * for every later cancellation, so it must be typed before the loop.
 */
package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import erp.Gui;
import erp.funcoes.Funcoes;
import erp.nfe.NFeTeste;
import erp.telas.Aplicativo;

import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextArea;

import org.junit.jupiter.api.Test;

/** Cancels authorised NF-e sales from Fiscal › Cancelamento de venda: the event goes to the SEFAZ stand-in. */
class ECancVendaTest {

	@Test
	void cancelaANFeNaSefazEAVendaNoSistema() throws Exception {

		NFeTeste.sefaz();
		// Deleting first keeps the inserts from clashing with rows left by an earlier run; the
		// range matches the loop below.
		Gui.sql( "DELETE FROM VDVENDA WHERE CODEMP=1 AND CODFILIAL=1 AND TIPOVENDA='V' AND CODVENDA BETWEEN 7001 AND 7003" );
		for ( int v = 7001; v <= 7003; v++ ) {
			// Only 7001 and 7002 pass true as the last argument of NFeTeste.chave; the key built
			// for 7003 is the one the rejection at the end expects to fail.
			Gui.sql( "INSERT INTO VDVENDA (CODEMP, CODFILIAL, TIPOVENDA, CODVENDA, CODDOCFISC, SERIE, DOCVENDA, DTEMITVENDA, STATUSVENDA, "
					+ "STATUSNFE, BLOQVENDA, CHAVENFECTE, NPROTNFE, VLRLIQVENDA) VALUES (1, 1, 'V', ?, '55', '7', ?, '2016-07-16', 'V3', 'N', 'S', ?, ?, 100)",
					v, v, NFeTeste.chave( "55", 7, v, v < 7003 ), "13516000000" + v );
		}
		ECancVenda tela = Gui.abre( ECancVenda.class, "Fiscal", "Cancelamento de venda" );
		JButton btCancelar = Gui.campo( tela, "btCancelar" );

		Gui.digita( tela, "txtCodVenda", "7001" );
		Gui.clica( btCancelar );
		// The justification field is still empty here, so the screen stops with this message
		// before asking for any confirmation.
		assertEquals( "Justificativa precisa ter pelo menos 15 caracteres!", Gui.responde( "OK" ) );

		Gui.digita( tela, "txaTxtJustifica", "Desistencia do cliente" );
		for ( int v = 7001; v <= 7002; v++ ) {
			Gui.digita( tela, "txtCodVenda", "" + v );
			Gui.clica( btCancelar );
			// Answers the confirmation. respondeAte then collects every dialog up to the success
			// message, and the first of them must carry the SEFAZ return with code 135.
			Gui.responde( "Sim" );
			List< String > msgs = Gui.respondeAte( "Venda cancelada com sucesso!" );
			assertTrue( msgs.get( 0 ).startsWith( "Retorno SEFAZ:\nCódigo: 135" ), msgs.toString() );
			// After cancelling, the sale must read status CV, NF-e status C, document situation 02
			// and block flag S, joined by single spaces.
			assertEquals( "CV C 02 S", Gui.valor( "SELECT TRIM(STATUSVENDA)||' '||STATUSNFE||' '||CODSITDOC||' '||BLOQVENDA FROM VDVENDA "
					+ "WHERE TIPOVENDA='V' AND CODVENDA=?", v ) );
			String chave = NFeTeste.chave( "55", 7, v, true );
			// Event files are named by event type 110111, the access key and sequence 01. The
			// answer must hold cStat 135, and the signed request must hold the typed
			// justification.
			assertTrue( Funcoes.getTextoArq( Aplicativo.pastaXmlEnv + "/RetEnvEventoNFe/110111" + chave + "01.xml" ).contains( "<cStat>135</cStat>" ) );
			assertTrue( Funcoes.getTextoArq( Aplicativo.pastaXmlEnv + "/EnvEventoNFe/110111" + chave + "01_Ass.xml" ).contains( "<xJust>Desistencia do cliente</xJust>" ) );
		}

		// A key whose check digit is wrong: the stand-in rejects the event and the guidance shows.
		Gui.digita( tela, "txtCodVenda", "7003" );
		Gui.clica( btCancelar );
		Gui.responde( "Sim" );
		// The rejection raises no success message; DLOrientacaoRejeicao opens instead, with the
		// code in its title.
		DLOrientacaoRejeicao dl = Gui.janela( DLOrientacaoRejeicao.class );
		assertEquals( "Orientação - Rejeição da SEFAZ (código 236)", dl.getTitle() );
		assertEquals( "A SEFAZ não registrou o cancelamento. Veja abaixo o que fazer:", Gui.< JLabel >campo( dl, "lbResumo" ).getText() );
		String texto = Gui.< JTextArea >campo( dl, "txaTexto" ).getText();
		assertTrue( texto.startsWith( "CHAVE DE ACESSO INVÁLIDA\n\nPedido: o cancelamento" ) && texto.endsWith( "236 - Rejeição: Chave de Acesso com dígito verificador inválido" ), texto );
		Gui.clica( dl.btOK );
		// Waits for the screen to finish after the dialog closes. Only then can the query show
		// that 7003 kept status V3 and NF-e status N.
		Gui.espera();
		assertEquals( "V3 N", Gui.valor( "SELECT TRIM(STATUSVENDA)||' '||STATUSNFE FROM VDVENDA WHERE TIPOVENDA='V' AND CODVENDA=7003" ) );
		Gui.executa( tela::dispose );
	}
}
