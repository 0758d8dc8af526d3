/*
 * Checks the fiscal-classification listing as a preview and as an .xlsx export. Setup reuses the
 * classifications seeded by EEdtClassFiscalTest and adds one CEST-NCM link with a margin of 35. It
 * also marks one classification inactive. The filters are set by typing into the screen, and each
 * export is read back through planilha.
 */
package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import erp.Gui;

import java.io.File;
import java.io.FileInputStream;

import javax.swing.JButton;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

/** The listing of Manutenção › Tabelas › Produtos › Classificação Fiscal: preview and the .xlsx spreadsheet. */
class ECLFiscalListagemTest {

	@Test
	void listaAsAtivasEExportaAsDaNCMParaExcel() throws Exception {

		EEdtClassFiscalTest.classificacoes();
		Gui.sql( "DELETE FROM LFCESTNCM WHERE CEST LIKE '1400%'" );
		Gui.sql( "INSERT INTO LFCESTNCM (CEST, CODNCM, MARGEMVLAGR, ATIVO, PADRAO) VALUES ('14001', '1400.10.01', 35, 'S', 'S')" );
		// Inactive classifications are left out of the preview.
		Gui.sql( "UPDATE LFCLFISCAL SET ATIVOFISC='N' WHERE CODFISC='14002002'" );
		ECLFiscal tela = Gui.abre( ECLFiscal.class, "Manutenção", "Tabelas", "Produtos", "Classificação Fiscal" );

		Gui.clica( Gui.campo( tela, "btPrevimp" ) );
		String texto = Gui.relatorio();
		// The preview lists the classification with its NCM, CEST and rate as pipe-separated
		// columns.
		assertTrue( texto.contains( "14001001|1400.10.01|- Produtos 1400|14001|TT|14||18.00|" ) && !texto.contains( "14002002" ), texto );

		Gui.digita( tela, "txtCodNCM", "1400.10.01" );
		Sheet aba = planilha( tela ).getSheet( "Classificação Fiscal" );
		// Row 2 holds the filter line and row 7 the first data row, and row 8 is absent because
		// one classification matches the NCM.
		assertEquals( "Filtros: NCM: 1400.10.01", aba.getRow( 2 ).getCell( 0 ).getStringCellValue() );
		assertEquals( "1400.10.01", aba.getRow( 7 ).getCell( 0 ).getStringCellValue() );
		assertEquals( "14001", aba.getRow( 7 ).getCell( 2 ).getStringCellValue() );
		assertEquals( "Trib. Integral", aba.getRow( 7 ).getCell( 3 ).getStringCellValue() );
		assertEquals( 18, aba.getRow( 7 ).getCell( 6 ).getNumericCellValue() );
		// Column 9 carries the margin of 35 from the seeded LFCESTNCM row.
		assertEquals( 35, aba.getRow( 7 ).getCell( 9 ).getNumericCellValue() );
		assertEquals( null, aba.getRow( 8 ) );

		Gui.digita( tela, "txtCodNCM", "" );
		Gui.digita( tela, "txtCodTratTrib", "15" );
		aba = planilha( tela ).getSheet( "Classificação Fiscal" );
		// Treatment 15 matches nothing, so a message row replaces the data.
		assertEquals( "Nenhuma classificação encontrada com os filtros informados.", aba.getRow( 7 ).getCell( 0 ).getStringCellValue() );

		// The report gets the filter as an SQL literal: a quote in it must not break the query.
		assertEquals( "Código não encontrado em LFTRATTRIB!", Gui.digita( tela, "txtCodTratTrib", "1'", "OK" ) );
		Gui.clica( Gui.campo( tela, "btPrevimp" ) );
		// The heading shows the quote as typed.
		assertTrue( Gui.relatorio().startsWith( "Classificações Fiscais|TRAT.TRIB.: 1'  |Cl.fiscal|" ) );
		Gui.executa( tela::dispose );
	}

	/** Clicks the Excel button and reads back the .xlsx whose path the message gives. */
	private static XSSFWorkbook planilha( ECLFiscal tela ) throws Exception {

		// Each call writes a new spreadsheet, so the filters typed just before it apply.
		Gui.clica( (JButton) Gui.campo( tela, "btExcel" ) );
		String msg = Gui.responde( "OK" );
		assertTrue( msg.startsWith( "Planilha gravada em:\n" ), msg );
		// The path is the text after the first newline of the message.
		File arq = new File( msg.substring( msg.indexOf( '\n' ) + 1 ) );
		try ( FileInputStream in = new FileInputStream( arq ) ) {
			// XSSFWorkbook reads the whole stream into memory, so the file can be deleted in the
			// finally block while the returned workbook is still used.
			XSSFWorkbook wb = new XSSFWorkbook( in );
			assertEquals( "Legenda", wb.getSheetName( 1 ) );
			return wb;
		}
		finally {
			arq.delete();
		}
	}
}
