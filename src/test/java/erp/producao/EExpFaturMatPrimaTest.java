/*
 * Checks the export of a closed month's milk collections to a semicolon-separated text file. It
 * seeds two producers, one with a CNPJ and one with a CPF, a closed March and an open April, and
 * one March collection row per producer. It then exports April, which is refused, and March, whose
 * written file is decoded as UTF-8 and compared whole.
 */
package erp.producao;

import static org.junit.jupiter.api.Assertions.assertEquals;

import erp.Gui;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JButton;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Produção > Exportação para Faturamento de Matéria-Prima: a line per producer of a closed month in a text file. */
class EExpFaturMatPrimaTest {

	@Test
	void exportaOsProdutoresDoMesFechadoERecusaOMesAberto( @TempDir Path pasta ) throws Exception {

		Gui.sql( "DELETE FROM CPCOLETAPROD WHERE CODEMP=1 AND CODFILIAL=1 AND CODFOR BETWEEN 5931 AND 5932" );
		Gui.sql( "DELETE FROM CPPARAMCOLETA WHERE CODEMP=1 AND CODFILIAL=1 AND ANO=5003" );
		Gui.sql( "DELETE FROM CPFORNECED WHERE CODEMP=1 AND CODFILIAL=1 AND CODFOR BETWEEN 5931 AND 5932" );
		Gui.sql( "INSERT INTO CPFORNECED (CODEMP, CODFILIAL, CODFOR, RAZFOR, CNPJFOR, ATIVOFOR) VALUES (1, 1, 5931, 'Fazenda 5931', '11222333000181', 'S')" );
		Gui.sql( "INSERT INTO CPFORNECED (CODEMP, CODFILIAL, CODFOR, RAZFOR, CPFFOR, ATIVOFOR) VALUES (1, 1, 5932, 'Sítio 5932', '12345678909', 'S')" );
		Gui.sql( "INSERT INTO CPPARAMCOLETA (CODEMP, CODFILIAL, ANO, MES, FECHADA) VALUES (1, 1, 5003, 3, 'S')" );
		Gui.sql( "INSERT INTO CPPARAMCOLETA (CODEMP, CODFILIAL, ANO, MES, FECHADA) VALUES (1, 1, 5003, 4, 'N')" );
		// Each row holds supplier, total litres, unit price, total value and Funrural: 160 x
		// 2,4375 = 390 and 40 x 2,4 = 96.
		Object[][] coletas = { { 5931, 160, 2.4375, 390, 5.85 }, { 5932, 40, 2.4, 96, 0 } };
		for ( Object[] c : coletas ) {
			// CODCOLETA is the branch's highest existing code plus one, worked out inside the
			// insert, so no fixed key is needed; the array c fills the five trailing parameters in
			// order.
			Gui.sql( "INSERT INTO CPCOLETAPROD (CODEMP, CODFILIAL, CODCOLETA, ANO, MES, CODEMPFR, CODFILIALFR, CODFOR, TOTALLITROS, PRECOUNITARIO, VLRTOTAL, VLRFUNRURAL) "
					+ "VALUES (1, 1, (SELECT COALESCE(MAX(CODCOLETA), 0) + 1 FROM CPCOLETAPROD WHERE CODEMP=1 AND CODFILIAL=1), 5003, 3, 1, 1, ?, ?, ?, ?, ?)", c );
		}
		// The file goes into a JUnit temporary folder, which is removed after the test.
		Path arq = pasta.resolve( "fatmatprima.txt" );

		EExpFaturMatPrima tela = Gui.abre( EExpFaturMatPrima.class, "Produção", "Exportação para Faturamento de Matéria-Prima" );
		JButton btExportar = Gui.campo( tela, "btExportar" );
		Gui.digita( tela, "txtArquivo", arq.toString() );
		Gui.digita( tela, "txtAno", "5003" );
		Gui.digita( tela, "txtMes", "4" );
		Gui.clica( btExportar );
		assertEquals( "Feche a coleta do mês antes de exportar!", Gui.responde( "OK" ) );
		Gui.digita( tela, "txtMes", "3" );
		Gui.clica( btExportar );
		assertEquals( "2 produtor(es) exportado(s) para " + arq + ".", Gui.responde( "OK" ) );

		// Each line ends in CR LF and holds code, CNPJ or CPF, name, litres and value with two
		// decimals, unit price with five, and Funrural with two, so the zero Funrural of 5932 is
		// written as 0.00.
		assertEquals( "5931;11222333000181;Fazenda 5931;160.00;2.43750;390.00;5.85\r\n5932;12345678909;Sítio 5932;40.00;2.40000;96.00;0.00\r\n",
				new String( Files.readAllBytes( arq ), StandardCharsets.UTF_8 ) );
		Gui.executa( tela::dispose );
	}
}
