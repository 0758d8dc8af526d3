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
		for ( int v = 7011; v <= 7013; v++ ) {
			Gui.sql( "INSERT INTO VDVENDA (CODEMP, CODFILIAL, TIPOVENDA, CODVENDA, CODDOCFISC, SERIE, DOCVENDA, DTEMITVENDA, STATUSVENDA, "
					+ "STATUSNFE, CHAVENFECTE) VALUES (1, 1, 'V', ?, '55', '7', ?, '2016-07-16', 'V3', 'N', ?)", v, v, NFeTeste.chave( "55", 7, v, v < 7013 ) );
		}
		ECartaCorrecaoVenda tela = Gui.abre( ECartaCorrecaoVenda.class, "Fiscal", "Carta de correção de venda" );
		JButton btGerar = Gui.campo( tela, "btGerar" );

		Gui.clica( btGerar );
		assertEquals( "Nenhuma Venda foi selecionada!", Gui.responde( "OK" ) );

		Gui.digita( tela, "txaTxtCarta", "Onde se le rua A, leia-se rua B" );
		for ( int v = 7011; v <= 7012; v++ ) {
			Gui.digita( tela, "txtCodVenda", "" + v );
			Gui.clica( btGerar );
			Gui.responde( "Sim" );
			List< String > msgs = Gui.respondeAte( "Carta de Correção registrada com sucesso!" );
			assertTrue( msgs.get( 0 ).startsWith( "Retorno SEFAZ:\nCódigo: 135" ), msgs.toString() );
			String chave = NFeTeste.chave( "55", 7, v, true );
			assertTrue( Funcoes.getTextoArq( Aplicativo.pastaXmlEnv + "/EnvEventoNFe/110110" + chave + "01_Ass.xml" ).contains( "<xCorrecao>Onde se le rua A, leia-se rua B</xCorrecao>" ) );
			assertTrue( Funcoes.getTextoArq( Aplicativo.pastaXmlEnv + "/RetEnvEventoNFe/110110" + chave + "01.xml" ).contains( "<cStat>135</cStat>" ) );
		}

		Gui.digita( tela, "txtCodVenda", "7013" );
		Gui.clica( btGerar );
		Gui.responde( "Sim" );
		DLOrientacaoRejeicao dl = Gui.janela( DLOrientacaoRejeicao.class );
		assertEquals( "Orientação - Rejeição da SEFAZ (código 236)", dl.getTitle() );
		Gui.clica( dl.btOK );
		Gui.espera();
		Gui.executa( tela::dispose );
	}
}
