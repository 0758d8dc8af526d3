/*
 * Checks daily milk receiving. Three producers are seeded, the third inactive, and April is marked
 * closed. Four daily entries are recorded for March, one repeating a day, and then an empty
 * producer, the inactive one and a date in the closed month are refused. The checks read the day
 * list on screen and each producer's month row, which holds the day columns and the fortnight
 * totals.
 */
package erp.producao;

import static org.junit.jupiter.api.Assertions.assertEquals;

import erp.Gui;

import javax.swing.JButton;

import org.freedom.componentes.Tabela;
import org.junit.jupiter.api.Test;

/** Produção > Recebimento de Matéria-Prima: each day's litres go to the producer's month, whose fortnight totals follow. */
class ERecebMateriaPrimaTest {

	@Test
	void gravaOsLitrosDoDiaNoMesDoProdutorERecusaProdutorVazioEMesFechado() throws Exception {

		Gui.sql( "DELETE FROM CPCOLETAPROD WHERE CODEMP=1 AND CODFILIAL=1 AND CODFOR BETWEEN 5911 AND 5913" );
		Gui.sql( "DELETE FROM CPPARAMCOLETA WHERE CODEMP=1 AND CODFILIAL=1 AND ANO=5001" );
		Gui.sql( "DELETE FROM CPFORNECED WHERE CODEMP=1 AND CODFILIAL=1 AND CODFOR BETWEEN 5911 AND 5913" );
		for ( int f = 5911; f <= 5913; f++ ) {
			// Producer 5913 is seeded inactive (N) and is the code the lookup later fails to find.
			Gui.sql( "INSERT INTO CPFORNECED (CODEMP, CODFILIAL, CODFOR, RAZFOR, ATIVOFOR) VALUES (1, 1, ?, ?, ?)", f, "Produtor " + f, f < 5913 ? "S" : "N" );
		}
		Gui.sql( "INSERT INTO CPPARAMCOLETA (CODEMP, CODFILIAL, ANO, MES, FECHADA) VALUES (1, 1, 5001, 4, 'S')" );

		ERecebMateriaPrima tela = Gui.abre( ERecebMateriaPrima.class, "Produção", "Recebimento de Matéria-Prima" );
		JButton btGravar = Gui.campo( tela, "btGravar" );
		Tabela tab = Gui.campo( tela, "tab" );
		// The second entry of 05/03 for 5911 replaces the first.
		String[][] coletas = { { "05/03/5001", "5911", "100,5" }, { "05/03/5001", "5912", "80" }, { "20/03/5001", "5911", "50" }, { "05/03/5001", "5911", "110,5" } };
		for ( String[] c : coletas ) {
			Gui.digita( tela, "txtData", c[ 0 ] );
			Gui.digita( tela, "txtCodFor", c[ 1 ] );
			Gui.digita( tela, "txtLitros", c[ 2 ] );
			Gui.executa( btGravar::doClick );
		}
		// The focus each entry moves to the producer may reload the day's list.
		Gui.espera();
		// The list shows 05/03, the day left in the date field: 5911 and 5912 give two lines, and
		// 5911 shows 110,50 from the replacing entry.
		assertEquals( 2, tab.getNumLinhas() );
		assertEquals( "Produtor 5911", tab.getValor( 0, 1 ) );
		assertEquals( "110,50", tab.getValor( 0, 2 ).toString().trim() );

		Gui.digita( tela, "txtLitros", "10" );
		// The refusal asks for the producer, so the producer field is empty after the previous
		// saves.
		Gui.clica( btGravar );
		assertEquals( "Informe o produtor!", Gui.responde( "OK" ) );
		// This form of Gui.digita answers the lookup's dialog with OK and returns the dialog's
		// text.
		assertEquals( "Código não encontrado em CPFORNECED!", Gui.digita( tela, "txtCodFor", "5913", "OK" ) );
		Gui.digita( tela, "txtCodFor", "5912" );
		Gui.digita( tela, "txtData", "05/04/5001" );
		Gui.clica( btGravar );
		assertEquals( "A coleta de 04/5001 já foi fechada!", Gui.responde( "OK" ) );

		String mes = "SELECT COALESCE(DIA05, 0) || '/' || COALESCE(DIA20, 0) || '/' || TOTALPRIMQUIN || '/' || TOTALSEGUQUIN || '/' || TOTALLITROS "
				+ "FROM CPCOLETAPROD WHERE CODEMP=1 AND CODFILIAL=1 AND ANO=5001 AND MES=3 AND CODEMPFR=1 AND CODFILIALFR=1 AND CODFOR=?";
		// Day 5 holds 110,50 and day 20 holds 50, so the fortnights are 110,50 and 50 and the
		// month is 160,50; the second 05/03 entry replaced 100,50 instead of adding to it.
		assertEquals( "110.50/50.00/110.50/50.00/160.50", Gui.valor( mes, 5911 ) );
		assertEquals( "80.00/0.00/80.00/0.00/80.00", Gui.valor( mes, 5912 ) );
		// Only two month rows exist, because the refused entries wrote none.
		assertEquals( 2L, Gui.valor( "SELECT COUNT(*) FROM CPCOLETAPROD WHERE CODEMP=1 AND CODFILIAL=1 AND CODFOR BETWEEN 5911 AND 5913" ) );
		Gui.executa( tela::dispose );
	}
}
