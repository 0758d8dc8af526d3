/*
 * Checks the month's collection parameters and its closing. Two producers get March collections.
 * Closing is tried before any parameters are saved, then April and March are saved with the same
 * prices and Funrural percentage, and March, the last one typed, is closed. The checks cover the
 * refused second close, each producer's stored prices and values, and that April stays open.
 */
package erp.producao;

import static org.junit.jupiter.api.Assertions.assertEquals;

import erp.Gui;

import javax.swing.JButton;
import javax.swing.text.JTextComponent;

import org.freedom.componentes.Navegador;
import org.junit.jupiter.api.Test;

/** Produção > Parâmetros e fechamento da coleta de leite: the month's prices, and closing it values each producer's milk. */
class EParamColetaTest {

	@Test
	void fechaOMesValorizandoAsQuinzenasEOFunrural() throws Exception {

		Gui.sql( "DELETE FROM CPCOLETAPROD WHERE CODEMP=1 AND CODFILIAL=1 AND CODFOR BETWEEN 5921 AND 5922" );
		Gui.sql( "DELETE FROM CPPARAMCOLETA WHERE CODEMP=1 AND CODFILIAL=1 AND ANO=5002" );
		Gui.sql( "DELETE FROM CPFORNECED WHERE CODEMP=1 AND CODFILIAL=1 AND CODFOR BETWEEN 5921 AND 5922" );
		// 5921: 100 l in the first fortnight and 60 in the second; 5922: 40 l and no Funrural.
		Object[][] coletas = { { 5921, 5921, 100, 60, null }, { 5922, 5922, 40, 0, "N" } };
		for ( Object[] c : coletas ) {
			// Each row gives the supplier, the supplier again for the collection, the first and
			// second fortnight litres and the Funrural flag; 5921 gets no flag and is still
			// charged Funrural below, while N exempts 5922.
			Gui.sql( "INSERT INTO CPFORNECED (CODEMP, CODFILIAL, CODFOR, RAZFOR, ATIVOFOR) VALUES (1, 1, ?, 'Produtor', 'S')", c[ 0 ] );
			Gui.sql( "INSERT INTO CPCOLETAPROD (CODEMP, CODFILIAL, CODCOLETA, ANO, MES, CODEMPFR, CODFILIALFR, CODFOR, TOTALPRIMQUIN, TOTALSEGUQUIN, TOTALLITROS, INSFUNRURAL) "
					+ "VALUES (1, 1, (SELECT COALESCE(MAX(CODCOLETA), 0) + 1 FROM CPCOLETAPROD WHERE CODEMP=1 AND CODFILIAL=1), 5002, 3, 1, 1, ?, ?, ?, ?, ?)",
					c[ 1 ], c[ 2 ], c[ 3 ], (Integer) c[ 2 ] + (Integer) c[ 3 ], c[ 4 ] );
		}

		EParamColeta tela = Gui.abre( EParamColeta.class, "Produção", "Parâmetros e fechamento da coleta de leite" );
		JButton btFechar = Gui.campo( tela, "btFechar" );
		Gui.clica( btFechar );
		assertEquals( "Informe e salve os parâmetros do mês antes de fechar!", Gui.responde( "OK" ) );
		// The months run 4 then 3, so March is the record left on screen when closing.
		for ( int mes = 4; mes >= 3; mes-- ) {
			Gui.digita( tela, "txtAno", "5002" );
			Gui.digita( tela, "txtMes", String.valueOf( mes ) );
			// Decimals are typed with a comma and stored as 2.40000 and 2.50000.
			Gui.digita( tela, "txtPrecoPrimQuin", "2,40" );
			Gui.digita( tela, "txtPrecoSeguQuin", "2,50" );
			Gui.digita( tela, "txtPercFunRural", "1,5" );
			Gui.executa( Gui.nav( tela, Navegador.BT_SALVAR )::doClick );
		}
		Gui.clica( btFechar );
		Gui.responde( "Sim" );
		assertEquals( "Coleta do mês fechada!", Gui.responde( "OK" ) );
		// The screen's closed flag shows S right after closing.
		assertEquals( "S", ( (JTextComponent) Gui.campo( tela, "txtFechada" ) ).getText() );
		Gui.clica( btFechar );
		assertEquals( "A coleta de 3/5002 já está fechada!", Gui.responde( "OK" ) );

		// 100 x 2,40 + 60 x 2,50 = 390,00; 390,00 / 160 = 2,4375; 1,5% of 390,00 = 5,85.
		String val = "SELECT PRECOPRIMQUIN || '/' || PRECOSEGUQUIN || '/' || VLRTOTAL || '/' || PRECOUNITARIO || '/' || VLRFUNRURAL FROM CPCOLETAPROD "
				+ "WHERE CODEMP=1 AND CODFILIAL=1 AND ANO=5002 AND MES=3 AND CODFOR=?";
		assertEquals( "2.40000/2.50000/390.00/2.43750/5.85", Gui.valor( val, 5921 ) );
		// 5922 has litres only in the first fortnight: 40 x 2,40 = 96,00, unit price 96 / 40 =
		// 2,40, and no Funrural because of its N flag.
		assertEquals( "2.40000/2.50000/96.00/2.40000/0.00", Gui.valor( val, 5922 ) );
		String fechada = "SELECT FECHADA FROM CPPARAMCOLETA WHERE CODEMP=1 AND CODFILIAL=1 AND ANO=5002 AND MES=?";
		assertEquals( "S", Gui.valor( fechada, 3 ) );
		assertEquals( "N", Gui.valor( fechada, 4 ) );
		Gui.executa( tela::dispose );
	}
}
