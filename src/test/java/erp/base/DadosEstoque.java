package erp.base;

import erp.Gui;
import erp.telas.EPrinterJob;

import java.sql.Date;
import java.util.function.BooleanSupplier;

import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JRPrintText;

import org.freedom.componentes.Tabela;

/**
 * Test data of the stock tests (codes 4000-4999; string codes '4001'...; inventory dates in 2044):
 * unit, group, warehouses, fiscal class, movement type, products, movements and balances. What the
 * jobs make with codes of their own (movements of the procedures, inventories) is found by the
 * product or warehouse of the range.
 */
final class DadosEstoque {

	/**
	 * The leading space lets this be appended straight after a column name; BETWEEN includes both
	 * ends, so 4000 and 4999 belong to the range.
	 */
	static final String MEUS = " BETWEEN 4000 AND 4999";

	private DadosEstoque() {
	}

	/** Deletes every row of the range, then makes unit, group, fiscal class '4001', warehouses 4001 and 4002, movement type 4001. */
	static void base() throws Exception {

		// Rows that name a product or warehouse are deleted before the product or warehouse
		// itself, and movement types go after the movements that use them.
		Gui.sql( "DELETE FROM EQMOVPROD WHERE CODEMP=1 AND CODPROD" + MEUS );
		Gui.sql( "DELETE FROM EQSALDOPROD WHERE CODEMP=1 AND ( CODPROD" + MEUS + " OR CODALMOX" + MEUS + " )" );
		// Inventories dated in 2044 go whatever their product, because the jobs write inventory
		// rows with codes of their own.
		Gui.sql( "DELETE FROM EQINVPROD WHERE CODEMP=1 AND ( CODPROD" + MEUS + " OR EXTRACT(YEAR FROM DATAINVP)=2044 )" );
		Gui.sql( "DELETE FROM EQBALPROD WHERE CODEMP=1 AND CODPROD" + MEUS );
		Gui.sql( "DELETE FROM EQLOTE WHERE CODEMP=1 AND CODPROD" + MEUS );
		Gui.sql( "DELETE FROM EQSALDOLOTE WHERE CODEMP=1 AND CODPROD" + MEUS );
		Gui.sql( "DELETE FROM EQPRODUTO WHERE CODEMP=1 AND CODPROD" + MEUS );
		Gui.sql( "DELETE FROM EQALMOX WHERE CODEMP=1 AND CODALMOX" + MEUS );
		Gui.sql( "DELETE FROM EQTIPOMOV WHERE CODEMP=1 AND CODTIPOMOV" + MEUS );
		for ( String t : new String[] { "EQUNIDADE CODUNID", "EQGRUPO CODGRUP", "EQMARCA CODMARCA", "LFCLFISCAL CODFISC" } ) {
			String c = t.substring( t.indexOf( ' ' ) + 1 );
			// Text codes compare as text, so '45' also lies between '4000' and '4999'; the length
			// check keeps the delete to four-character codes like '4001'.
			Gui.sql( "DELETE FROM " + t.substring( 0, t.indexOf( ' ' ) ) + " WHERE CODEMP=1 AND " + c + " BETWEEN '4000' AND '4999' AND CHAR_LENGTH(" + c + ")=4" );
		}
		// Collections are deleted before the suppliers they name.
		Gui.sql( "DELETE FROM CPCOLETAPROD WHERE CODEMP=1 AND CODFOR" + MEUS );
		Gui.sql( "DELETE FROM CPFORNECED WHERE CODEMP=1 AND CODFOR" + MEUS );
		Gui.sql( "DELETE FROM CPTIPOFOR WHERE CODEMP=1 AND CODTIPOFOR" + MEUS );

		Gui.sql( "INSERT INTO EQUNIDADE (CODEMP, CODFILIAL, CODUNID, DESCUNID) VALUES (1, 1, '4001', 'UNIDADE EST2')" );
		Gui.sql( "INSERT INTO EQGRUPO (CODEMP, CODFILIAL, CODGRUP, DESCGRUP) VALUES (1, 1, '4001', 'GRUPO EST2')" );
		Gui.sql( "INSERT INTO LFCLFISCAL (CODEMP, CODFILIAL, CODFISC, DESCFISC, ORIGFISC, ATIVOFISC) VALUES (1, 1, '4001', 'CLASSIF EST2', '0', 'S')" );
		almox( 4001 );
		almox( 4002 );
		Gui.sql( "INSERT INTO EQTIPOMOV (CODEMP, CODFILIAL, CODTIPOMOV, DESCTIPOMOV, ESTIPOMOV, TIPOMOV) VALUES (1, 1, 4001, 'TRANSF EST2', 'S', 'TR')" );
	}

	private static void almox( int cod ) throws Exception {

		Gui.sql( "INSERT INTO EQALMOX (CODEMP, CODFILIAL, CODALMOX, DESCALMOX) VALUES (1, 1, ?, ?)", cod, "ALMOX EST2 " + cod );
	}

	/** Active product of the type (F fabricação, M matéria-prima...) in warehouse 4001, with balance and average cost. */
	static void produto( int cod, String tipo, double sld, double custo ) throws Exception {

		// Both balances are sld and the base price is always 10; the barcode is "789" plus the
		// code, e.g. "7894001".
		Gui.sql( "INSERT INTO EQPRODUTO (CODEMP, CODFILIAL, CODPROD, DESCPROD, REFPROD, CODBARPROD, CODUNID, CODGRUP, CODFISC, TIPOPROD, "
				+ "ATIVOPROD, CVPROD, CODEMPAX, CODFILIALAX, CODALMOX, PRECOBASEPROD, CUSTOMPMPROD, SLDPROD, SLDLIQPROD, QTDMINPROD) "
				+ "VALUES (1, 1, ?, ?, ?, ?, '4001', '4001', '4001', ?, 'S', 'A', 1, 1, 4001, 10, ?, ?, ?, 0)",
				cod, "EST2 PRODUTO " + cod, "R" + cod, "789" + cod, tipo, custo, sld, sld );
	}

	/** Stock movement cod of the product: tipo 'E' entrada, 'S' saída. */
	static void movimento( int cod, int prod, int almox, String data, String tipo, double qtd, double custo ) throws Exception {

		// The movement's price and its average cost are both custo.
		Gui.sql( "INSERT INTO EQMOVPROD (CODEMP, CODFILIAL, CODMOVPROD, CODEMPPD, CODFILIALPD, CODPROD, CODEMPAX, CODFILIALAX, CODALMOX, "
				+ "CODEMPTM, CODFILIALTM, CODTIPOMOV, DTMOVPROD, TIPOMOVPROD, ESTOQMOVPROD, QTDMOVPROD, PRECOMOVPROD, CUSTOMPMMOVPROD) "
				+ "VALUES (1, 1, ?, 1, 1, ?, 1, 1, ?, 1, 1, 4001, ?, ?, 'S', ?, ?, ?)", cod, prod, almox, Date.valueOf( data ), tipo, qtd, custo, custo );
	}

	/**
	 * Movement of the production procedure (PPADICMOVPRODSP, as OPs and RMAs write them) in the
	 * product's warehouse, renumbered cod at once, as the procedure numbers it after the highest code.
	 */
	static void producao( int cod, int prod, String tipo, double qtd ) throws Exception {

		Gui.sql( "EXECUTE PROCEDURE PPADICMOVPRODSP( 1, 1, 1, ?, NULL, ?, ?, NULL, NULL, NULL )", prod, tipo, qtd );
		// base deletes every movement of a range product and earlier calls already moved theirs
		// into the range, so only the row just written matches here.
		Gui.sql( "UPDATE EQMOVPROD SET CODMOVPROD=? WHERE CODEMP=1 AND CODFILIAL=1 AND CODPROD=? AND CODMOVPROD NOT" + MEUS, cod, prod );
	}

	/** Waits (up to 30 s) until the background job of a screen has done what cond checks. */
	static void ate( BooleanSupplier cond ) throws Exception {

		// cond is tested before the deadline, so one that already holds returns without sleeping;
		// a job still running after 30 s fails the test.
		long fim = System.currentTimeMillis() + 30000;
		while ( !cond.getAsBoolean() ) {
			if ( System.currentTimeMillis() > fim ) {
				throw new AssertionError( "o processo não terminou" );
			}
			Thread.sleep( 50 );
		}
		Gui.espera();
	}

	/** Balance of the product in the warehouse (EQSALDOPROD). */
	static void saldo( int prod, int almox, double sld ) throws Exception {

		Gui.sql( "INSERT INTO EQSALDOPROD (CODEMP, CODFILIAL, CODEMPPD, CODFILIALPD, CODPROD, CODEMPAX, CODFILIALAX, CODALMOX, SLDPROD, SLDRESPROD, "
				+ "SLDCONSIGPROD, SLDLIQPROD) VALUES (1, 1, 1, 1, ?, 1, 1, ?, ?, 0, 0, ?)", prod, almox, sld, sld );
	}

	/** Lot cod of the product (its expiry given, or null for one already made) with its balance in the warehouse. */
	static void lote( int cod, int prod, String vencto, int almox, double sld ) throws Exception {

		// With null the lot row must already exist, e.g. to give the same lot a balance in a
		// second warehouse.
		if ( vencto != null ) {
			Gui.sql( "INSERT INTO EQLOTE (CODEMP, CODFILIAL, CODLOTE, CODPROD, VENCTOLOTE) VALUES (1, 1, ?, ?, ?)", cod, prod, Date.valueOf( vencto ) );
		}
		Gui.sql( "INSERT INTO EQSALDOLOTE (CODEMP, CODFILIAL, CODALMOX, CODLOTE, CODPROD, SLDLOTE) VALUES (1, 1, ?, ?, ?, ?)", almox, cod, prod, sld );
	}

	/** Active supplier (milk producer) cod. */
	static void fornecedor( int cod ) throws Exception {

		Gui.sql( "INSERT INTO CPFORNECED (CODEMP, CODFILIAL, CODFOR, RAZFOR, NOMEFOR, PESSOAFOR, CPFFOR, ATIVOFOR) VALUES (1, 1, ?, ?, ?, 'F', '12345678909', 'S')",
				cod, "PRODUTOR EST2 " + cod, "PROD " + cod );
	}

	/** Month's milk collection cod of the supplier: liters (a third of them on day 1), gross value, advances, purchases and Funrural. */
	static void coleta( int cod, int codFor, int ano, int mes, double litros, double bruto, double adiant, double compras, double funrural ) throws Exception {

		// For 300 liters and 450 gross: 150 in each half-month, 100 on day 1, 1.5 a liter. Zero
		// liters makes the prices Infinity or NaN.
		Gui.sql( "INSERT INTO CPCOLETAPROD (CODEMP, CODFILIAL, CODCOLETA, CODEMPFR, CODFILIALFR, CODFOR, ANO, MES, TOTALLITROS, TOTALPRIMQUIN, TOTALSEGUQUIN, "
				+ "DIA01, PRECOUNITARIO, PRECOPRIMQUIN, PRECOSEGUQUIN, VLRTOTAL, VLRADIANTAMENTO, VLRCOMPRAS, VLRFUNRURAL, INSFUNRURAL) "
				+ "VALUES (1, 1, ?, 1, 1, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 'S')", cod, codFor, ano, mes, litros, litros / 2, litros / 2, litros / 3,
				bruto / litros, bruto / litros, bruto / litros, bruto, adiant, compras, funrural );
	}

	/** Inventory item cod of the product in warehouse 4001 on the date. */
	static void inventario( int cod, int prod, String data, double qtd, double preco ) throws Exception {

		// Current, typed and counted quantities are all qtd, so the item shows no difference to
		// adjust.
		Gui.sql( "INSERT INTO EQINVPROD (CODEMP, CODFILIAL, CODINVPROD, CODEMPPD, CODFILIALPD, CODPROD, CODEMPAX, CODFILIALAX, CODALMOX, DATAINVP, "
				+ "SLDATUALINVP, SLDDIGINVP, QTDINVP, PRECOINVP, EMMANUT) VALUES (1, 1, ?, 1, 1, ?, 1, 1, 4001, ?, ?, ?, ?, ?, 'N')",
				cod, prod, Date.valueOf( data ), qtd, qtd, qtd, preco );
	}

	/** The grid row's cells, trimmed, joined by " | ". */
	static String linha( Tabela tab, int lin ) {

		StringBuilder sb = new StringBuilder();
		for ( int c = 0; c < tab.getColumnCount(); c++ ) {
			Object v = tab.getValor( lin, c );
			// A null cell is written as empty text; only cells after the first get the separator,
			// e.g. "4001 | EST2 PRODUTO 4001".
			sb.append( c > 0 ? " | " : "" ).append( v == null ? "" : v.toString().trim() );
		}
		return sb.toString();
	}

	/** The first grid row whose first cell is the code, or null. */
	static String linha( Tabela tab, String cod ) {

		for ( int l = 0; l < tab.getNumLinhas(); l++ ) {
			// A null first cell becomes "null" here, so it never matches a numeric code.
			if ( cod.equals( String.valueOf( tab.getValor( l, 0 ) ).trim() ) ) {
				return linha( tab, l );
			}
		}
		return null;
	}

	/** The texts of the report the screen previews in an EPrinterJob window (which it then closes), one a line. */
	static String relatorio() throws Exception {

		EPrinterJob dl = Gui.janela( EPrinterJob.class );
		StringBuilder sb = new StringBuilder();
		for ( JRPrintPage pg : dl.getRelatorio().getPages() ) {
			for ( JRPrintElement el : pg.getElements() ) {
				// Only text elements are collected, page by page in print order; lines, frames and
				// images leave no trace.
				if ( el instanceof JRPrintText ) {
					sb.append( ( (JRPrintText) el ).getFullText() ).append( '\n' );
				}
			}
		}
		Gui.executa( dl::dispose );
		return sb.toString();
	}

	/**
	 * Gives 0 when there is no row or the value is NULL; a result that is not a Number throws
	 * ClassCastException.
	 */
	static double num( String sql, Object... params ) throws Exception {

		Object v = Gui.valor( sql, params );
		return v == null ? 0 : ( (Number) v ).doubleValue();
	}
}
