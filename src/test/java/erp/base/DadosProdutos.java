package erp.base;

import erp.Gui;

import java.sql.Date;

import javax.swing.JLabel;

/**
 * Test data of the products, prices, costs and fiscal classification tests (codes 14000-15999;
 * string codes that start with 1400: CEST '14001', NCM '1400.10.01', segment 14).
 */
final class DadosProdutos {

	/**
	 * The range runs to 15999, wider than the string codes, which all start with 1400 or 1401.
	 */
	static final String MEUS = " BETWEEN 14000 AND 15999";

	private DadosProdutos() {
	}

	/**
	 * Deletes every row of the range, then makes unit, group and brand '14001', currency '1401',
	 * fiscal class '14001', warehouses 14001 and 14002, supplier 14001 and movement type 14001
	 * (transfer).
	 */
	static void base() throws Exception {

		for ( String t : new String[] { "EQMOVPROD CODMOVPROD", "EQINVPROD CODINVPROD", "EQBALPROD CODBALPROD", "EQSALDOPROD CODALMOX" } ) {
			// Each table is also cleared by its own code column; for balances that column is the
			// warehouse, so a range warehouse's balance goes whatever its product.
			Gui.sql( "DELETE FROM " + t.substring( 0, t.indexOf( ' ' ) ) + " WHERE CODPROD" + MEUS + " OR " + t.substring( t.indexOf( ' ' ) + 1 ) + MEUS );
		}
		for ( String t : new String[] { "VDPRECOPROD", "EQITRECLASPROD", "VDFOTOPROD", "EQETIQPROD" } ) {
			Gui.sql( "DELETE FROM " + t + " WHERE CODPROD" + MEUS );
		}
		// Links of quotes to sales go first, then quote items, then the quotes.
		Gui.sql( "DELETE FROM VDVENDAORC WHERE CODORC" + MEUS + " OR CODVENDA" + MEUS );
		Gui.sql( "DELETE FROM VDITORCAMENTO WHERE CODORC" + MEUS + " OR CODPROD" + MEUS );
		Gui.sql( "DELETE FROM VDORCAMENTO WHERE CODORC" + MEUS );
		Gui.sql( "DELETE FROM CPITCOMPRA WHERE CODCOMPRA" + MEUS + " OR CODPROD" + MEUS );
		Gui.sql( "DELETE FROM CPCOMPRA WHERE CODCOMPRA" + MEUS );
		Gui.sql( "DELETE FROM EQFATCONV WHERE CODPROD" + MEUS );
		Gui.sql( "DELETE FROM EQPRODUTO WHERE CODPROD" + MEUS );
		Gui.sql( "DELETE FROM CPFORNECED WHERE CODFOR" + MEUS );
		Gui.sql( "DELETE FROM EQALMOX WHERE CODALMOX" + MEUS );
		Gui.sql( "DELETE FROM EQTIPOMOV WHERE CODTIPOMOV" + MEUS );
		for ( String t : new String[] { "EQUNIDADE CODUNID", "EQGRUPO CODGRUP", "EQMARCA CODMARCA", "LFCLFISCAL CODFISC", "FNMOEDA CODMOEDA" } ) {
			// String codes are matched exactly; the currency is '1401', the others '14001'.
			Gui.sql( "DELETE FROM " + t.substring( 0, t.indexOf( ' ' ) ) + " WHERE " + t.substring( t.indexOf( ' ' ) + 1 ) + " IN ('14001', '1401')" );
		}
		Gui.sql( "INSERT INTO EQUNIDADE (CODEMP, CODFILIAL, CODUNID, DESCUNID) VALUES (1, 1, '14001', 'Unidade 14001')" );
		Gui.sql( "INSERT INTO EQGRUPO (CODEMP, CODFILIAL, CODGRUP, DESCGRUP) VALUES (1, 1, '14001', 'Grupo 14001')" );
		Gui.sql( "INSERT INTO EQMARCA (CODEMP, CODFILIAL, CODMARCA, DESCMARCA) VALUES (1, 1, '14001', 'Marca 14001')" );
		Gui.sql( "INSERT INTO FNMOEDA (CODEMP, CODFILIAL, CODMOEDA, SINGMOEDA) VALUES (1, 1, '1401', 'Real 1401')" );
		Gui.sql( "INSERT INTO LFCLFISCAL (CODEMP, CODFILIAL, CODFISC, DESCFISC, ORIGFISC, ATIVOFISC) VALUES (1, 1, '14001', 'Classificação 14001', '0', 'S')" );
		for ( int a = 14001; a <= 14002; a++ ) {
			Gui.sql( "INSERT INTO EQALMOX (CODEMP, CODFILIAL, CODALMOX, DESCALMOX) VALUES (1, 1, ?, ?)", a, "Almoxarifado " + a );
		}
		Gui.sql( "INSERT INTO CPFORNECED (CODEMP, CODFILIAL, CODFOR, RAZFOR, NOMEFOR, PESSOAFOR, ATIVOFOR) VALUES (1, 1, 14001, 'Fornecedor 14001', 'Forn. 14001', 'J', 'S')" );
		Gui.sql( "INSERT INTO EQTIPOMOV (CODEMP, CODFILIAL, CODTIPOMOV, DESCTIPOMOV, ESTIPOMOV, TIPOMOV) VALUES (1, 1, 14001, 'Transferência 14001', 'S', 'TR')" );
	}

	/** Active product of the type (P comércio, M matéria-prima...) in warehouse 14001, with prices and costs. */
	static void produto( int cod, String tipo, double preco, double custo ) throws Exception {

		// Wholesale price is 90 % of the base, e.g. 10 gives 9.0; average and FIFO cost are both
		// custo, and stock is always 10.
		Gui.sql( "INSERT INTO EQPRODUTO (CODEMP, CODFILIAL, CODPROD, DESCPROD, REFPROD, CODBARPROD, CODFABPROD, CODEMPUD, CODFILIALUD, CODUNID, "
				+ "CODEMPGP, CODFILIALGP, CODGRUP, CODEMPFC, CODFILIALFC, CODFISC, TIPOPROD, ATIVOPROD, CVPROD, CODEMPAX, CODFILIALAX, CODALMOX, "
				+ "PRECOBASEPROD, PRECOATACADO, CUSTOMPMPROD, CUSTOPEPSPROD, SLDPROD, SLDLIQPROD) "
				+ "VALUES (1, 1, ?, ?, ?, ?, ?, 1, 1, '14001', 1, 1, '14001', 1, 1, '14001', ?, 'S', 'A', 1, 1, 14001, ?, ?, ?, ?, 10, 10)",
				cod, "Produto " + cod, "R" + cod, "789" + cod, "F" + cod, tipo, preco, preco * 0.9, custo, custo );
	}

	/** Purchase cod entered on the date with one item of the product into warehouse 1: quantity, unit price and net value. */
	static void compra( int cod, int prod, String data, double qtd, double preco, double vlrLiq ) throws Exception {

		// The document number is the code, and issue and entry share the date.
		Gui.sql( "INSERT INTO CPCOMPRA (CODEMP, CODFILIAL, CODCOMPRA, DOCCOMPRA, SERIE, CODDOCFISC, DTEMITCOMPRA, DTENTCOMPRA, STATUSCOMPRA, VLRLIQCOMPRA) "
				+ "VALUES (1, 1, ?, ?, '1', '55', ?, ?, 'P1', ?)", cod, cod, Date.valueOf( data ), Date.valueOf( data ), vlrLiq );
		// Only item 1 is written, and it enters warehouse 1, outside the range.
		Gui.sql( "INSERT INTO CPITCOMPRA (CODEMP, CODFILIAL, CODCOMPRA, CODITCOMPRA, CODEMPPD, CODFILIALPD, CODPROD, CODEMPAX, CODFILIALAX, CODALMOX, "
				+ "QTDITCOMPRA, PRECOITCOMPRA, VLRLIQITCOMPRA) VALUES (1, 1, ?, 1, 1, 1, ?, 1, 1, 1, ?, ?, ?)", cod, prod, qtd, preco, vlrLiq );
	}

	/** Stock movement cod of the product in the warehouse: tipo 'E' entrada, 'S' saída, of movement type 14001. */
	static void movimento( int cod, int prod, int almox, String data, String tipo, double qtd, double custo ) throws Exception {

		Gui.sql( "INSERT INTO EQMOVPROD (CODEMP, CODFILIAL, CODMOVPROD, CODEMPPD, CODFILIALPD, CODPROD, CODEMPAX, CODFILIALAX, CODALMOX, "
				+ "CODEMPTM, CODFILIALTM, CODTIPOMOV, DTMOVPROD, TIPOMOVPROD, ESTOQMOVPROD, QTDMOVPROD, PRECOMOVPROD, CUSTOMPMMOVPROD) "
				+ "VALUES (1, 1, ?, 1, 1, ?, 1, 1, ?, 1, 1, 14001, ?, ?, 'S', ?, ?, ?)", cod, prod, almox, Date.valueOf( data ), tipo, qtd, custo, custo );
	}

	/**
	 * Two transfers on 05/03/2026 with movement type 14001, from warehouse 14001 to 14002: 3 of
	 * product 14061 (movements 14061 and 14062) and 2 of product 14062 (14063 and 14064). Gives the
	 * transfer type of the preferences (SGPREFERE1.CODTIPOMOV10) as it was, to be put back.
	 */
	static Object transferencias() throws Exception {

		// base runs first, so any data set up before this call is deleted.
		base();
		produto( 14061, "P", 10, 4 );
		produto( 14062, "P", 12, 5 );
		// Each transfer is a pair: an exit from 14001 and an entry into 14002 of the same quantity
		// and cost.
		movimento( 14061, 14061, 14001, "2026-03-05", "S", 3, 4 );
		movimento( 14062, 14061, 14002, "2026-03-05", "E", 3, 4 );
		movimento( 14063, 14062, 14001, "2026-03-05", "S", 2, 5 );
		movimento( 14064, 14062, 14002, "2026-03-05", "E", 2, 5 );
		// Read after the data is made; the caller gives it back to tipoMovTransf. It is null if
		// the preferences row is missing.
		return Gui.valor( "SELECT CODTIPOMOV10 FROM SGPREFERE1 WHERE CODEMP=1 AND CODFILIAL=1" );
	}

	/** Sets the transfer type of the preferences. */
	static void tipoMovTransf( Object codTipoMov ) throws Exception {

		Gui.sql( "UPDATE SGPREFERE1 SET CODTIPOMOV10=? WHERE CODEMP=1 AND CODFILIAL=1", codTipoMov );
	}

	/** Waits for the background job of the screen to show a status (label lbStatus) that starts with the text; gives it. */
	static String status( Object tela, String inicio ) throws Exception {

		// Unlike ate, a timeout does not throw; the label text is returned as it stands for the
		// caller's assertion to report.
		JLabel lb = Gui.campo( tela, "lbStatus" );
		long fim = System.currentTimeMillis() + 30000;
		while ( !lb.getText().startsWith( inicio ) && System.currentTimeMillis() < fim ) {
			Thread.sleep( 50 );
		}
		Gui.espera();
		return lb.getText();
	}

	/** CEST segment 14, CESTs 14001 and 14002 and NCMs 1400.10.01 and 1400.20.02, none linked yet. */
	static void cest() throws Exception {

		// Links are deleted before the CESTs and NCMs they join; '1400%' also takes '14002' and
		// every other 1400 code.
		Gui.sql( "DELETE FROM LFCESTNCM WHERE CEST LIKE '1400%' OR CODNCM LIKE '1400%'" );
		Gui.sql( "DELETE FROM LFCEST WHERE CEST LIKE '1400%'" );
		Gui.sql( "DELETE FROM LFCESTSEGMERC WHERE CODSEG=14" );
		Gui.sql( "INSERT INTO LFCESTSEGMERC (CODSEG, DESCSEG) VALUES (14, 'Segmento 14')" );
		for ( int i = 1; i <= 2; i++ ) {
			// i=1 gives "1400.10.01" and "- Produtos 1400"; i=2 gives "1400.20.02" and "- Produtos
			// 1401".
			Gui.sql( "DELETE FROM LFNCM WHERE CODNCM=?", "1400." + i + "0.0" + i );
			Gui.sql( "INSERT INTO LFNCM (CODNCM, DESCNCM, TEXTONCM) VALUES (?, ?, ?)", "1400." + i + "0.0" + i, "- Produtos 140" + ( i - 1 ), "Texto da NCM " + i );
		}
	}
}
