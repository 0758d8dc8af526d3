/*
 * Builds two clients, three products, a movement type and four service orders, then calls
 * migrarOrdensServicoParaVendas with the NCM filter on and the closed and paid filters off. The
 * NFC-e movement-type preference is swapped in for the call and restored in a finally block.
 * Afterwards the test checks which order items became sale items, the single sale's series,
 * document number and value, and the advanced last document number of the series.
 */
package erp.funcoes;

import static org.junit.jupiter.api.Assertions.assertEquals;

import erp.Gui;

import java.sql.Date;
import java.time.LocalDate;

import org.junit.jupiter.api.Test;

/**
 * Migrating service orders to NFC-e sales with "only products with NCM" and open orders too: an order
 * of a company, one out of the period and one whose only product has no valid NCM stay; the sale of
 * the one migrated has just its product with NCM (not the service nor the product without NCM).
 */
class FuncoesOrdServicosTest {

	/**
	 * Matches the test clients' orders or any order in the 17001–17004 range, so leftovers from an
	 * earlier run are removed whichever way they were created.
	 */
	private static final String OS_DO_CLIENTE = "SELECT CODOS FROM VDORDSERVICO WHERE CODEMP=1 AND ( CODCLI BETWEEN 17001 AND 17002 OR CODOS BETWEEN 17001 AND 17004 )";

	private static final String VENDAS = "SELECT CODVENDA FROM VDVENDA WHERE CODEMP=1 AND CODCLI BETWEEN 17001 AND 17002";

	@Test
	void migraSoAsOSDePessoaFisicaComProdutosDeNCM() throws Exception {

		// Links, sale items and sales go first, then stock movements, order items and orders, so
		// rows are deleted before the rows they refer to.
		Gui.sql( "DELETE FROM VDVENDAOS WHERE CODEMP=1 AND CODOS IN (" + OS_DO_CLIENTE + ")" );
		Gui.sql( "DELETE FROM VDITVENDA WHERE CODEMP=1 AND CODVENDA IN (" + VENDAS + ")" );
		Gui.sql( "DELETE FROM VDVENDA WHERE CODEMP=1 AND CODCLI BETWEEN 17001 AND 17002" );
		Gui.sql( "DELETE FROM EQMOVPROD WHERE CODEMP=1 AND CODPROD BETWEEN 17001 AND 17003" );
		Gui.sql( "DELETE FROM VDITORDSERVICO WHERE CODEMP=1 AND CODOS IN (" + OS_DO_CLIENTE + ")" );
		Gui.sql( "DELETE FROM VDORDSERVICO WHERE CODEMP=1 AND CODOS IN (" + OS_DO_CLIENTE + ")" );
		for ( int cli = 17001; cli <= 17002; cli++ ) {
			// Client 17001 is an individual ('F') and 17002 a company ('J'). The migration takes
			// only 'F' clients.
			Gui.sql( "UPDATE OR INSERT INTO VDCLIENTE (CODEMP, CODFILIAL, CODCLI, RAZCLI, NOMECLI, ATIVOCLI, PESSOACLI) VALUES (1, 1, ?, ?, ?, 'S', ?) "
					+ "MATCHING (CODEMP, CODFILIAL, CODCLI)", cli, "CLIENTE SINC2 " + cli, "CLIENTE SINC2 " + cli, cli == 17001 ? "F" : "J" );
		}
		// NCM 84713012 has eight digits and passes the NCM filter, 8471 fails it, and 17003 is a
		// service ('S'), which never migrates.
		Object[][] prods = { { 17001, "P", "84713012" }, { 17002, "P", "8471" }, { 17003, "S", null } };
		for ( Object[] p : prods ) {
			Gui.sql( "UPDATE OR INSERT INTO EQPRODUTO (CODEMP, CODFILIAL, CODPROD, DESCPROD, TIPOPROD, CODFISC, PRECOBASEPROD, CVPROD, ATIVOPROD) "
					+ "VALUES (1, 1, ?, 'PRODUTO SINC2', ?, ?, 10, 'V', 'S') MATCHING (CODEMP, CODFILIAL, CODPROD)", p );
		}
		Gui.sql( "UPDATE OR INSERT INTO EQTIPOMOV (CODEMP, CODFILIAL, CODTIPOMOV, DESCTIPOMOV, CODEMPSE, CODFILIALSE, SERIE, CODDOCFISC, TIPOMOV) "
				+ "VALUES (1, 1, 17001, 'NFC-e SINC2', 1, 1, 'S17001', '65', 'VD') MATCHING (CODEMP, CODFILIAL, CODTIPOMOV)" );
		// The series starts at 70, so the migrated sale must take number 71.
		Gui.sql( "UPDATE OR INSERT INTO LFSERIE (CODEMP, CODFILIAL, SERIE, CODDOCFISC, DOCSERIE) VALUES (1, 1, 'S17001', '65', 70) MATCHING (CODEMP, CODFILIAL, SERIE)" );
		Date hoje = Date.valueOf( LocalDate.now() );
		// Only 17001 migrates, and only its first item. Order 17002 belongs to the company client,
		// 17003's only product has an invalid NCM, and 17004 falls outside the period.
		os( 17001, 17001, "OA", hoje, 17001, 17002, 17003 );
		os( 17002, 17002, "OF", hoje, 17001 );
		os( 17003, 17001, "OF", hoje, 17002 );
		os( 17004, 17001, "OF", Date.valueOf( "2025-01-10" ), 17001 );
		// The NFC-e movement type is a preference: set for the test, then put back.
		String[] prefs = { "CODEMPTM", "CODFILIALTM", "CODTIPOMOV" };
		Object[] ant = new Object[ 3 ];
		for ( int i = 0; i < 3; i++ ) {
			ant[ i ] = Gui.valor( "SELECT " + prefs[ i ] + " FROM SGPREFERE4 WHERE CODEMP=1 AND CODFILIAL=1" );
		}
		Gui.sql( "UPDATE SGPREFERE4 SET CODEMPTM=1, CODFILIALTM=1, CODTIPOMOV=17001 WHERE CODEMP=1 AND CODFILIAL=1" );
		try {
			// The period runs from yesterday to today and the codes from 17001 to 17004. "S" keeps
			// only products with a valid NCM, and the two "N" values let open and unpaid orders
			// in.
			FuncoesOrdServicos.migrarOrdensServicoParaVendas( Gui.login(), Date.valueOf( LocalDate.now().minusDays( 1 ) ), hoje, 17001, 17004, "S", "N", "N" );
		}
		finally {
			Gui.sql( "UPDATE SGPREFERE4 SET CODEMPTM=?, CODFILIALTM=?, CODTIPOMOV=? WHERE CODEMP=1 AND CODFILIAL=1", ant );
		}

		assertEquals( "17001:1:17001", Gui.valor( "SELECT LIST(VO.CODOS||':'||VO.CODITOS||':'||I.CODPROD, ' ') FROM VDVENDAOS VO JOIN VDITVENDA I "
				+ "ON I.CODEMP=VO.CODEMP AND I.CODFILIAL=VO.CODFILIAL AND I.TIPOVENDA=VO.TIPOVENDA AND I.CODVENDA=VO.CODVENDA AND I.CODITVENDA=VO.CODITVENDA "
				+ "WHERE VO.CODEMP=1 AND VO.CODOS BETWEEN 17001 AND 17004" ) );
		// One sale is expected, with series S17001, model 65, document 71 and a value of 10.00,
		// which is the one item of quantity 1 at 10.
		assertEquals( "1 S17001 65 71 10.00", Gui.valor( "SELECT COUNT(*)||' '||MAX(TRIM(SERIE))||' '||MAX(CODDOCFISC)||' '||MAX(DOCVENDA)||' '||MAX(VLRLIQVENDA) "
				+ "FROM VDVENDA WHERE CODEMP=1 AND CODCLI BETWEEN 17001 AND 17002" ) );
		// The migration must also write the used number, 71, back to the series.
		assertEquals( 71, Gui.valor( "SELECT DOCSERIE FROM LFSERIE WHERE CODEMP=1 AND CODFILIAL=1 AND SERIE='S17001'" ) );
	}

	/** Order codOS of the client, status and date, with one item of 10.00 of each product. */
	private static void os( int codOS, int codCli, String status, Date data, int... prods ) throws Exception {

		// The order's totals are 10 per product, so three products give 30. STATUSFIN is always
		// 'P'.
		Gui.sql( "INSERT INTO VDORDSERVICO (CODEMP, CODFILIAL, CODOS, TIPOOS, DTOS, CODEMPCL, CODFILIALCL, CODCLI, STATUSOS, STATUSFIN, BLOQOS, VLRPRODOS, "
				+ "VLRLIQOS) VALUES (1, 1, ?, 'O', ?, 1, 1, ?, ?, 'P', 'N', ?, ?)", codOS, data, codCli, status, prods.length * 10, prods.length * 10 );
		for ( int i = 0; i < prods.length; i++ ) {
			// Items are numbered from 1 in argument order, so product 17001 of order 17001 is item
			// 1.
			Gui.sql( "INSERT INTO VDITORDSERVICO (CODEMP, CODFILIAL, CODOS, CODITOS, TIPOOS, CODEMPPD, CODFILIALPD, CODPROD, QTDITOS, PRECOITOS, VLRDESCITOS, "
					+ "VLRPRODITOS, VLRLIQITOS) VALUES (1, 1, ?, ?, 'O', 1, 1, ?, 1, 10, 0, 10, 10)", codOS, i + 1, prods[ i ] );
		}
	}
}
