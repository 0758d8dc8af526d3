package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import erp.Gui;
import erp.funcoes.Funcoes;
import erp.nfe.NFeTeste;
import erp.telas.Aplicativo;

import javax.swing.JButton;

import org.junit.jupiter.api.Test;

/**
 * Fiscal › Recuperar chave de venda: the key, receipt and protocol of a sale are set from the
 * screen (the backup key) or from the SEFAZ stand-in's answer to a consultation by key.
 */
class ERecuperaChaveVendaTest {

	@Test
	void recuperaAChaveEOProtocolo() throws Exception {

		// Sales 7161 and 7162 are cleared first so the inserts below do not hit the same keys left
		// by an earlier run.
		NFeTeste.sefaz();
		Gui.sql( "DELETE FROM VDVENDA WHERE CODEMP=1 AND CODFILIAL=1 AND TIPOVENDA='V' AND CODVENDA BETWEEN 7161 AND 7162" );
		for ( int v = 7161; v <= 7162; v++ ) {
			// Sale 7161 keeps its key only in CHAVENFECTEBK and 7162 only in CHAVENFECTE, so the
			// first needs the backup-key button and the second is consulted by its stored key.
			String chave = NFeTeste.chave( "55", 7, v, true );
			Gui.sql( "INSERT INTO VDVENDA (CODEMP, CODFILIAL, TIPOVENDA, CODVENDA, CODDOCFISC, SERIE, DOCVENDA, DTEMITVENDA, HREMITVENDA, STATUSVENDA, "
					+ "STATUSNFE, BLOQVENDA, CHAVENFECTE, CHAVENFECTEBK) VALUES (1, 1, 'V', ?, '55', '7', ?, '2016-07-16', '10:00:00', 'V2', 'E', 'N', ?, ?)",
					v, v, v == 7161 ? null : chave, v == 7161 ? chave : null );
		}
		ERecuperaChaveVenda tela = Gui.abre( ERecuperaChaveVenda.class, "Fiscal", "Recuperar chave de venda" );
		JButton btRecuperar = Gui.campo( tela, "btRecuperar" );

		Gui.clica( btRecuperar );
		// With no sale typed, the button refuses before asking anything.
		assertEquals( "Nenhuma Venda foi selecionada!", Gui.responde( "OK" ) );

		// 7161: the backup key, with the receipt and protocol typed.
		Gui.digita( tela, "txtCodVenda", "7161" );
		Gui.clica( Gui.< JButton >campo( tela, "btUsarChaveBK" ) );
		Gui.digita( tela, "txtReciboEnvNFe", "351000000007161" );
		Gui.digita( tela, "txtNProtNFe", "135160000007161" );
		Gui.clica( btRecuperar );
		Gui.responde( "Sim" );
		Gui.espera();
		// The recovery moves the sale from STATUSNFE E, STATUSVENDA V2, BLOQVENDA N to N, V3, S.
		assertEquals( NFeTeste.chave( "55", 7, 7161, true ) + " 351000000007161 135160000007161 N V3 S", Gui.valor( "SELECT CHAVENFECTE||' '||RECIBOENVNFE||' '||"
				+ "NPROTNFE||' '||STATUSNFE||' '||STATUSVENDA||' '||BLOQVENDA FROM VDVENDA WHERE TIPOVENDA='V' AND CODVENDA=7161" ) );

		// 7162: the protocol from the SEFAZ stand-in, asked by the stored key.
		String chave = NFeTeste.chave( "55", 7, 7162, true );
		Gui.digita( tela, "txtCodVenda", "7162" );
		Gui.clica( Gui.< JButton >campo( tela, "btConsultarNFe" ) );
		Gui.respondeAte( "Retorno SEFAZ:\nCódigo: 100\nMotivo: Autorizado o uso da NF-e" );
		// The expected protocol is "13516" plus the key from index 34 on; an NF-e key has 44
		// characters, so that is its last ten, giving 15 digits.
		String nProt = "13516" + chave.substring( 34 );
		assertEquals( nProt + " N", Gui.valor( "SELECT NPROTNFE||' '||STATUSNFE FROM VDVENDA WHERE TIPOVENDA='V' AND CODVENDA=7162" ) );
		// The consultation's answer is also written to disk, under the 072016 folder of the
		// emission month.
		assertTrue( Funcoes.getTextoArq( Aplicativo.pastaXmlCons + "/072016/xml-ConsResEnvNFeE001F001S007D000007162-nfe.xml" ).contains( "<nProt>" + nProt + "</nProt>" ) );
		Gui.executa( tela::dispose );
	}
}
