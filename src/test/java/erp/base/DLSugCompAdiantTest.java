/*
 * Prepares supplier 12101 with a 30/60 plan at 50% per parcel, a purchase of 100.00 on that plan,
 * and a 30.00 advance whose own title is paid. The advance settings are saved, then switched on
 * with automatic compensation off. Closing the purchase confirms 100,00 in two parcels, and the
 * dialog's OK compensates the advance. The first parcel drops from 50.00 to 20.00, and the
 * compensation row records 30.00. A second close is refused, naming the title.
 */
package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;

import erp.Gui;

import java.sql.Date;

import javax.swing.JButton;

import org.junit.jupiter.api.Test;

/**
 * Closing a purchase in the purchase screen makes its payable and, the supplier having a paid advance
 * without note, DLSugCompAdiant offers to take it off the first parcels. The advance setting
 * (FNPREFADIANT) is switched on for the test and put back after it.
 */
class DLSugCompAdiantTest {

	@Test
	void compensaOAdiantamentoNasParcelasDaCompraFechada() throws Exception {

		DadosCompras.limpa();
		DadosCompras.fornecedor( 12101, "12101000000111" );
		DadosCompras.produto( 12101, 0, null );
		Gui.sql( "INSERT INTO FNPLANOPAG (CODEMP, CODFILIAL, CODPLANOPAG, DESCPLANOPAG, PARCPLANOPAG, ATIVOPLANOPAG, CVPLANOPAG) VALUES (1, 1, 12101, "
				+ "'C2 30/60', 2, 'S', 'C')" );
		for ( int p = 1; p <= 2; p++ ) {
			// Parcel p falls at p * 30 days for 50%, so parcel 1 is at 30 days and parcel 2 at 60.
			Gui.sql( "INSERT INTO FNPARCPAG (CODEMP, CODFILIAL, CODPLANOPAG, NROPARCPAG, DIASPAG, PERCPAG) VALUES (1, 1, 12101, ?, ?, 50)", p, p * 30 );
		}
		DadosCompras.compra( 12101, 12101, 1101, null, "100.00", Date.valueOf( "2026-02-01" ) );
		Gui.sql( "UPDATE CPCOMPRA SET CODEMPPG=1, CODFILIALPG=1, CODPLANOPAG=12101 WHERE CODEMP=1 AND CODFILIAL=1 AND CODCOMPRA=12101" );
		DadosCompras.item( 12101, 1, 12101, "10", "10", "1102" );
		// The advance of 30.00, its own title paid (so it has a balance).
		Gui.sql( "INSERT INTO FNPAGAR (CODEMP, CODFILIAL, CODPAG, CODEMPFR, CODFILIALFR, CODFOR) VALUES (1, 1, 12101, 1, 1, 12101)" );
		Gui.sql( "INSERT INTO FNITPAGAR (CODEMP, CODFILIAL, CODPAG, NPARCPAG, DTVENCITPAG, VLRAPAGITPAG, VLRPAGOITPAG, STATUSITPAG) VALUES (1, 1, 12101, 1, "
				+ "'2026-01-10', 0, 30, 'PP')" );
		Gui.sql( "INSERT INTO FNADIANTFOR (CODEMP, CODFILIAL, CODADIANT, CODEMPFR, CODFILIALFR, CODFOR, CODEMPPG, CODFILIALPG, CODPAG, DTADIANT, VLRADIANT) "
				+ "VALUES (1, 1, 12101, 1, 1, 12101, 1, 1, 12101, '2026-01-10', 30)" );
		// Both values are read before the change; the COALESCE in the finally block writes N
		// wherever a value is null.
		Object[] pref = { Gui.valor( "SELECT ATIVOADIANT FROM FNPREFADIANT WHERE CODEMP=1 AND CODFILIAL=1" ),
				Gui.valor( "SELECT COMPAUTOADIANT FROM FNPREFADIANT WHERE CODEMP=1 AND CODFILIAL=1" ) };
		// UPDATE OR INSERT creates the settings row when it is missing, matched on company and
		// branch.
		Gui.sql( "UPDATE OR INSERT INTO FNPREFADIANT (CODEMP, CODFILIAL, ATIVOADIANT, COMPAUTOADIANT) VALUES (1, 1, 'S', 'N') MATCHING (CODEMP, CODFILIAL)" );
		try {
			ECompraNFe tela = DadosCompras.telaCompra( 12101 );
			JButton btFechar = Gui.campo( tela, "btFechar" );
			// The copy made by telaCompra is the supplier's newest purchase, hence MAX.
			Object codCompra = Gui.valor( "SELECT MAX(CODCOMPRA) FROM CPCOMPRA WHERE CODEMP=1 AND CODFILIAL=1 AND CODFOR=12101" );

			Gui.clica( btFechar );
			assertEquals( "Fechar a compra " + codCompra + " gerando o contas a pagar de 100,00 em 2 parcela(s)?", Gui.responde( "Sim" ) );
			Gui.responde( "OK" );
			DLSugCompAdiant dl = Gui.janela( DLSugCompAdiant.class );
			Gui.clica( dl.btOK );
			assertEquals( "Compensação realizada!", Gui.responde( "OK" ) );
			Gui.espera();
			Object codPag = Gui.valor( "SELECT CODPAG FROM FNPAGAR WHERE CODEMP=1 AND CODFILIAL=1 AND CODCOMPRA=?", codCompra );
			// 50.00 - 30.00 leaves 20.00 on parcel 1; parcel 2 keeps its 50.00.
			assertEquals( "1 20.00|2 50.00", Gui.valor( "SELECT LIST(NPARCPAG||' '||VLRAPAGITPAG, '|') FROM (SELECT * FROM FNITPAGAR WHERE CODEMP=1 "
					+ "AND CODFILIAL=1 AND CODPAG=? ORDER BY NPARCPAG)", codPag ) );
			// The advance's status after compensation is A3, and the compensation sits on parcel 1
			// for the full 30.00.
			assertEquals( "1 30.00 A3", Gui.valor( "SELECT C.NPARCPAG||' '||C.VLRCOMP||' '||A.STATUSADIANT FROM FNADIANTFORCOMP C JOIN FNADIANTFOR A "
					+ "ON A.CODEMP=C.CODEMP AND A.CODFILIAL=C.CODFILIAL AND A.CODADIANT=C.CODADIANT WHERE C.CODEMP=1 AND C.CODADIANT=12101 AND C.CODPAG=?",
					codPag ) );

			Gui.clica( btFechar );
			assertEquals( "A compra " + codCompra + " já foi fechada: título " + codPag + " do contas a pagar.", Gui.responde( "OK" ) );
			Gui.executa( tela::dispose );
		}
		finally {
			Gui.sql( "UPDATE FNPREFADIANT SET ATIVOADIANT=COALESCE(?, 'N'), COMPAUTOADIANT=COALESCE(?, 'N') WHERE CODEMP=1 AND CODFILIAL=1", pref );
		}
	}
}
