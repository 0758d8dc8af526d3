package erp.funcoes;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IgnoredErrorType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.DefaultIndexedColorMap;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Planilha Excel (.xlsx) montada célula a célula: abas, estilos registrados por índice, mesclas, filtro e
 * configuração de impressão. Linhas e colunas começam em 0.
 */
public class PlanilhaXlsx {

	private final XSSFWorkbook wb = new XSSFWorkbook();

	// o mesmo estilo pedido de novo devolve o índice já criado (o Excel limita a quantidade de estilos)
	private final Map<String, Integer> estilos = new HashMap<>();

	public Aba novaAba( String nome ) {

		return new Aba( wb.createSheet( nome ) );
	}

	public int estilo( Estilo e ) {

		// The key lists every Estilo field, so equal settings in different Estilo objects share
		// one style and one font. A change in any field makes a new pair.
		return estilos.computeIfAbsent( e.chave(), k -> {
			XSSFCellStyle cs = wb.createCellStyle();
			XSSFFont f = wb.createFont();
			f.setBold( e.negrito );
			// tamanho 0, the default, keeps the workbook's default font height.
			if ( e.tamanho > 0 ) {
				f.setFontHeightInPoints( (short) e.tamanho );
			}
			if ( e.corFonte != null ) {
				f.setColor( cor( e.corFonte ) );
			}
			cs.setFont( f );
			if ( e.fundo != null ) {
				cs.setFillForegroundColor( cor( e.fundo ) );
				cs.setFillPattern( FillPatternType.SOLID_FOREGROUND );
			}
			if ( e.borda ) {
				cs.setBorderTop( BorderStyle.THIN );
				cs.setBorderBottom( BorderStyle.THIN );
				cs.setBorderLeft( BorderStyle.THIN );
				cs.setBorderRight( BorderStyle.THIN );
			}
			if ( e.alinha != null ) {
				// Upper-casing maps "center" to CENTER. A name outside HorizontalAlignment throws
				// IllegalArgumentException, and nothing is stored under the key.
				cs.setAlignment( HorizontalAlignment.valueOf( e.alinha.toUpperCase() ) );
			}
			cs.setWrapText( e.quebra );
			if ( e.formato != null ) {
				cs.setDataFormat( wb.createDataFormat().getFormat( e.formato ) );
			}
			return (int) cs.getIndex();
		} );
	}

	public void grava( File arquivo ) throws IOException {

		try ( OutputStream out = new FileOutputStream( arquivo ) ) {
			wb.write( out );
		}
		// The workbook is closed after a successful write, so nothing more can be added after
		// grava.
		wb.close();
	}

	/** Cor em hexadecimal RGB, como "1F4E78". */
	private static XSSFColor cor( String hex ) {

		// "1F4E78" gives the bytes 1F, 4E, 78; text that is not hex throws NumberFormatException.
		int rgb = Integer.parseInt( hex, 16 );
		return new XSSFColor( new byte[] { (byte) ( rgb >> 16 ), (byte) ( rgb >> 8 ), (byte) rgb }, new DefaultIndexedColorMap() );
	}

	public static class Aba {

		private final XSSFSheet sh;

		private Aba( XSSFSheet sh ) {

			this.sh = sh;
		}

		private Cell celula( int lin, int col, int estilo ) {

			// Existing rows and cells are reused, so writing a cell keeps the rest of its row. The
			// style is replaced every time.
			Row r = sh.getRow( lin ) == null ? sh.createRow( lin ) : sh.getRow( lin );
			Cell c = r.getCell( col ) == null ? r.createCell( col ) : r.getCell( col );
			// estilo must be an index returned by estilo() of the same PlanilhaXlsx.
			c.setCellStyle( sh.getWorkbook().getCellStyleAt( estilo ) );
			return c;
		}

		public void texto( int lin, int col, String s, int estilo ) {

			celula( lin, col, estilo ).setCellValue( s );
		}

		/** Valor nulo deixa a célula vazia, com o estilo. */
		public void numero( int lin, int col, BigDecimal v, int estilo ) {

			Cell c = celula( lin, col, estilo );
			if ( v != null ) {
				c.setCellValue( v.doubleValue() );
			}
		}

		public void vazio( int lin, int col, int estilo ) {

			celula( lin, col, estilo );
		}

		public void altura( int lin, int pontos ) {

			( sh.getRow( lin ) == null ? sh.createRow( lin ) : sh.getRow( lin ) ).setHeightInPoints( pontos );
		}

		/** Largura em caracteres. */
		public void largura( int col, double caracteres ) {

			// Column width is counted in 1/256 of a character, so 12.5 characters give 3200.
			sh.setColumnWidth( col, (int) Math.round( caracteres * 256 ) );
		}

		public void mescla( int linIni, int colIni, int linFim, int colFim ) {

			// CellRangeAddress takes both rows first, then both columns.
			sh.addMergedRegion( new CellRangeAddress( linIni, linFim, colIni, colFim ) );
		}

		/** Congela as linhas acima de lin e as colunas à esquerda de col. */
		public void congela( int lin, int col ) {

			// POI takes the column first, the reverse of this method's arguments.
			sh.createFreezePane( col, lin );
		}

		public void filtro( int lin, int colIni, int colFim, int linFim ) {

			// The arguments are reordered: the range runs from row lin to linFim over columns
			// colIni to colFim.
			sh.setAutoFilter( new CellRangeAddress( lin, linFim, colIni, colFim ) );
		}

		/** Não marca como erro o número gravado como texto (códigos como "00"). */
		public void ignoraNumeroComoTexto( int linIni, int colIni, int linFim, int colFim ) {

			sh.addIgnoredErrors( new CellRangeAddress( linIni, linFim, colIni, colFim ), IgnoredErrorType.NUMBER_STORED_AS_TEXT );
		}

		public void paisagem() {

			sh.getPrintSetup().setLandscape( true );
		}

		/** Linhas de linIni a linFim repetidas no alto de cada página impressa. */
		public void repeteNaImpressao( int linIni, int linFim ) {

			// Columns of -1 make the range whole rows.
			sh.setRepeatingRows( new CellRangeAddress( linIni, linFim, -1, -1 ) );
		}

		public void ocultaGrade() {

			sh.setDisplayGridlines( false );
		}
	}

	/** Formatação de célula, montada em cadeia: new Estilo().negrito().fundo( "D9E1F2" ).borda(). */
	public static class Estilo {

		private boolean negrito;
		private int tamanho;
		private String corFonte;
		private String fundo;
		private boolean borda;
		private String alinha;
		private boolean quebra;
		private String formato;

		public Estilo negrito() {

			negrito = true;
			return this;
		}

		public Estilo tamanho( int pontos ) {

			tamanho = pontos;
			return this;
		}

		public Estilo corFonte( String hex ) {

			corFonte = hex;
			return this;
		}

		public Estilo fundo( String hex ) {

			fundo = hex;
			return this;
		}

		public Estilo borda() {

			borda = true;
			return this;
		}

		/** "left", "center" ou "right". */
		public Estilo alinha( String alinhamento ) {

			alinha = alinhamento;
			return this;
		}

		public Estilo quebra() {

			quebra = true;
			return this;
		}

		/** Formato do Excel, como "0.00" ou "@" (texto). */
		public Estilo formato( String f ) {

			formato = f;
			return this;
		}

		private String chave() {

			return negrito + "|" + tamanho + "|" + corFonte + "|" + fundo + "|" + borda + "|" + alinha + "|" + quebra + "|" + formato;
		}
	}
}
