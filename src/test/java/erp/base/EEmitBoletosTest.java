/*
 * Tests boleto printing through the GUI helpers. A receivable of 250.40, split by a two-parcel
 * plan, is printed for one client after a reversed period is rejected. The preview is split into
 * boletos whose due date, value and payer are checked. Reprinting after one parcel is marked
 * received leaves one boleto.
 */
package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import erp.Gui;

import org.junit.jupiter.api.Test;

/** Prints the boletos of a client's open receivable parcels from Financeiro > Emissão de boletos. */
class EEmitBoletosTest {

	@Test
	void imprimeUmBoletoPorParcelaEmAbertoDoCliente() throws Exception {

		DadosPagar.limpa();
		DadosPagar.plano( 13002, "DUAS VEZES 13002", 0, "50", 30, "50" );
		Gui.sql( "INSERT INTO VDCLIENTE (CODEMP, CODFILIAL, CODCLI, RAZCLI, NOMECLI, PESSOACLI, CPFCLI, RGCLI, ENDCLI, NUMCLI, CIDCLI, UFCLI, CEPCLI) "
				+ "VALUES (1, 1, 13001, 'CLIENTE 13001', 'CLI 13001', 'F', '12345678909', '1234567', 'RUA DAS FLORES', 10, 'SAO PAULO', 'SP', '01001000')" );
		// The receivable's trigger makes its two parcels, due 10/05/2030 and 09/06/2030.
		Gui.sql( "INSERT INTO FNRECEBER (CODEMP, CODFILIAL, CODREC, CODEMPCL, CODFILIALCL, CODCLI, CODEMPPG, CODFILIALPG, CODPLANOPAG, DATAREC, DOCREC, "
				+ "VLRREC, VLRAPAGREC) VALUES (1, 1, 13001, 1, 1, 13001, 1, 1, 13002, '2030-05-10', 5001, 250.40, 250.40)" );
		EEmitBoletos tela = Gui.abre( EEmitBoletos.class, "Financeiro", "Emissão de boletos" );
		Gui.digita( tela, "txtDataini", "01/07/2030" );
		Gui.digita( tela, "txtDatafim", "01/05/2030" );
		Gui.clica( tela.btPrevimp );
		assertEquals( "Data final maior que a data inicial!", Gui.responde( "OK" ) );

		Gui.digita( tela, "txtDataini", "01/05/2030" );
		Gui.digita( tela, "txtDatafim", "30/06/2030" );
		Gui.digita( tela, "txtCodCli", "13001" );
		Gui.clica( tela.btPrevimp );
		String texto = Gui.previa();
		// Splitting on the bank line leaves the text before the first boleto in piece 0, so two
		// boletos give three pieces. Each boleto's piece starts with its due date.
		String[] boletos = texto.split( "   EM QUALQUER BANCO ATE O VENCIMENTO {16}" );
		assertEquals( 3, boletos.length, texto );
		for ( int i = 1; i <= 2; i++ ) {
			assertTrue( boletos[ i ].startsWith( i == 1 ? "10/05/2030\n" : "09/06/2030\n" ), texto );
			// Each parcel is half of 250.40, shown as 125,20, and the payer line shows the CPF
			// 12345678909 formatted.
			assertTrue( boletos[ i ].matches( "(?s).*\n   Valor do Documento : +125,20\n.*\n 13001-CLIENTE 13001 +CPF: 123\\.456\\.789-09\n.*" ), texto );
		}

		// A parcel already received gets no boleto.
		Gui.sql( "UPDATE FNITRECEBER SET STATUSITREC='RP' WHERE CODEMP=1 AND CODREC=13001 AND NPARCITREC=1" );
		Gui.clica( tela.btPrevimp );
		boletos = Gui.previa().split( "   EM QUALQUER BANCO ATE O VENCIMENTO {16}" );
		// Only the parcel due 09/06/2030 remains.
		assertEquals( 2, boletos.length );
		assertTrue( boletos[ 1 ].startsWith( "09/06/2030\n" ) );
		Gui.executa( tela::dispose );
	}
}
