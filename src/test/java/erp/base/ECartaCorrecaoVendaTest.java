package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import erp.Gui;
import erp.funcoes.Funcoes;
import erp.nfe.NFeTeste;
import erp.telas.Aplicativo;

import java.util.List;

import javax.swing.JButton;

import org.junit.jupiter.api.Test;

/** Sends correction letters of authorised sales from Fiscal › Carta de correção de venda to the SEFAZ stand-in. */
class ECartaCorrecaoVendaTest {

	@Test
	void registraACartaNaSefaz() throws Exception {

		NFeTeste.sefaz();
		Gui.sql( "DELETE FROM VDVENDA WHERE CODEMP=1 AND CODFILIAL=1 AND TIPOVENDA='V' AND CODVENDA BETWEEN 7011 AND 7013" );
		// The last argument false gives only 7013 a key with the wrong check digit, for the
		// rejection case.
		for ( int v = 7011; v <= 7013; v++ ) {
			Gui.sql( "INSERT INTO VDVENDA (CODEMP, CODFILIAL, TIPOVENDA, CODVENDA, CODDOCFISC, SERIE, DOCVENDA, DTEMITVENDA, STATUSVENDA, "
					+ "STATUSNFE, CHAVENFECTE) VALUES (1, 1, 'V', ?, '55', '7', ?, '2016-07-16', 'V3', 'N', ?)", v, v, NFeTeste.chave( "55", 7, v, v < 7013 ) );
		}
		ECartaCorrecaoVenda tela = Gui.abre( ECartaCorrecaoVenda.class, "Fiscal", "Carta de correção de venda" );
		JButton btGerar = Gui.campo( tela, "btGerar" );

		// With no sale typed, the screen stops before asking for confirmation.
		Gui.clica( btGerar );
		assertEquals( "Nenhuma Venda foi selecionada!", Gui.responde( "OK" ) );

		Gui.digita( tela, "txaTxtCarta", "Onde se le rua A, leia-se rua B" );
		for ( int v = 7011; v <= 7012; v++ ) {
			String xml = registra( tela, "txtCodVenda", v, "55" );
			assertTrue( xml.contains( "<xCorrecao>Onde se le rua A, leia-se rua B</xCorrecao>" ), xml );
		}

		rejeita( tela, "txtCodVenda", 7013 );
		Gui.executa( tela::dispose );
	}

	/**
	 * Generates the letter of the document typed in campo, model mod and series 7: the SEFAZ stand-in registers it (135),
	 * and its answer is saved. Gives the signed event sent.
	 */
	static String registra( Object tela, String campo, int cod, String mod ) throws Exception {

		Gui.digita( tela, campo, "" + cod );
		Gui.clica( Gui.< JButton >campo( tela, "btGerar" ) );
		Gui.responde( "Sim" );
		// Collects every message up to the success one. The first must carry SEFAZ code 135.
		List< String > msgs = Gui.respondeAte( "Carta de Correção registrada com sucesso!" );
		assertTrue( msgs.get( 0 ).startsWith( "Retorno SEFAZ:\nCódigo: 135" ), msgs.toString() );
		// Series 7 and a correct check digit, matching how the registered documents were inserted.
		String chave = NFeTeste.chave( mod, 7, cod, true );
		// File names are event type 110110, the key and sequence 01. The signed request adds the
		// suffix _Ass.
		assertTrue( Funcoes.getTextoArq( Aplicativo.pastaXmlEnv + "/RetEnvEventoNFe/110110" + chave + "01.xml" ).contains( "<cStat>135</cStat>" ) );
		return Funcoes.getTextoArq( Aplicativo.pastaXmlEnv + "/EnvEventoNFe/110110" + chave + "01_Ass.xml" );
	}

	/** The letter of a document whose key is wrong: the SEFAZ stand-in rejects it (236) and the guidance dialog opens. */
	static void rejeita( Object tela, String campo, int cod ) throws Exception {

		Gui.digita( tela, campo, "" + cod );
		Gui.clica( Gui.< JButton >campo( tela, "btGerar" ) );
		Gui.responde( "Sim" );
		DLOrientacaoRejeicao dl = Gui.janela( DLOrientacaoRejeicao.class );
		assertEquals( "Orientação - Rejeição da SEFAZ (código 236)", dl.getTitle() );
		Gui.clica( dl.btOK );
		// Waits for the screen after the dialog closes, so the caller continues from an idle
		// screen.
		Gui.espera();
	}
}
