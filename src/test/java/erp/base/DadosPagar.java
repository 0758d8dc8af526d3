package erp.base;

import erp.Gui;

import java.sql.Date;

/**
 * Test data of the payables tests (codes 13000-13999): suppliers, titles and their parcels, advances,
 * payment plans, an account and a planning code. The titles the jobs make with codes of their own
 * (advances) are found by the supplier of the range.
 */
public final class DadosPagar {

	/**
	 * Leading space for appending after a column name; both ends included.
	 */
	public static final String MEUS = " BETWEEN 13000 AND 13999";

	public static final String CONTA = "13001";

	public static final String PLAN = "13.001.00.001";

	/**
	 * This order is the order of the array prefs gives and of the parameters restaura binds;
	 * element 0 is ATIVOADIANT.
	 */
	private static final String PREFS = "ATIVOADIANT, CODEMPPG, CODFILIALPG, CODPLANOPAG, CODEMPPN, CODFILIALPN, CODPLAN, DIASLIMADIANT, ALCADAADIANT, COMPAUTOADIANT";

	private DadosPagar() {
	}

	/** Deletes the range's rows, then makes suppliers 13001-13003, the account, the planning code and plan 13001 (one parcel). */
	public static void limpa() throws Exception {

		// Compensations and returns of the range suppliers' advances are deleted before the
		// advances themselves.
		String adiants = "(SELECT CODADIANT FROM FNADIANTFOR WHERE CODEMP=1 AND CODFOR" + MEUS + ")";
		Gui.sql( "DELETE FROM FNADIANTFORCOMP WHERE CODEMP=1 AND CODADIANT IN " + adiants );
		Gui.sql( "DELETE FROM FNADIANTFORDEVOL WHERE CODEMP=1 AND CODADIANT IN " + adiants );
		Gui.sql( "DELETE FROM FNADIANTFOR WHERE CODEMP=1 AND CODFOR" + MEUS );
		// Parcels go before their titles, including titles the jobs created with codes outside the
		// range for range suppliers.
		Gui.sql( "DELETE FROM FNITPAGAR WHERE CODEMP=1 AND CODPAG IN (SELECT CODPAG FROM FNPAGAR WHERE CODEMP=1 AND ( CODPAG" + MEUS + " OR CODFOR" + MEUS + " ))" );
		Gui.sql( "DELETE FROM FNPAGAR WHERE CODEMP=1 AND ( CODPAG" + MEUS + " OR CODFOR" + MEUS + " )" );
		Gui.sql( "DELETE FROM FNITRECEBER WHERE CODEMP=1 AND CODREC" + MEUS );
		Gui.sql( "DELETE FROM FNRECEBER WHERE CODEMP=1 AND CODREC" + MEUS );
		Gui.sql( "DELETE FROM VDCLIENTE WHERE CODEMP=1 AND CODCLI" + MEUS );
		Gui.sql( "DELETE FROM FNPARCPAG WHERE CODEMP=1 AND CODPLANOPAG" + MEUS );
		Gui.sql( "DELETE FROM FNPLANOPAG WHERE CODEMP=1 AND CODPLANOPAG" + MEUS );
		Gui.sql( "DELETE FROM CPFORNECED WHERE CODEMP=1 AND CODFOR" + MEUS );
		Gui.sql( "DELETE FROM FNCONTA WHERE CODEMP=1 AND NUMCONTA=?", CONTA );
		Gui.sql( "DELETE FROM FNPLANEJAMENTO WHERE CODEMP=1 AND CODPLAN=?", PLAN );
		for ( int f = 13001; f <= 13003; f++ ) {
			Gui.sql( "INSERT INTO CPFORNECED (CODEMP, CODFILIAL, CODFOR, RAZFOR, NOMEFOR, ATIVOFOR, PESSOAFOR) VALUES (1, 1, ?, ?, ?, 'S', 'J')", f,
					"FORNECEDOR " + f, "FORN " + f );
		}
		Gui.sql( "INSERT INTO FNCONTA (CODEMP, CODFILIAL, NUMCONTA, DESCCONTA) VALUES (1, 1, ?, 'CONTA 13001')", CONTA );
		Gui.sql( "INSERT INTO FNPLANEJAMENTO (CODEMP, CODFILIAL, CODPLAN, DESCPLAN, NIVELPLAN, TIPOPLAN) VALUES (1, 1, ?, 'DESPESAS 13001', 6, 'D')", PLAN );
		plano( 13001, "A VISTA 13001", 0, "100" );
	}

	/** Plan of the given parcels, each a pair of days and percentage. */
	public static void plano( int codPlano, String desc, Object... diasPerc ) throws Exception {

		// diasPerc needs an even length: an odd one throws ArrayIndexOutOfBoundsException after
		// the plan and its earlier parcels are written.
		Gui.sql( "INSERT INTO FNPLANOPAG (CODEMP, CODFILIAL, CODPLANOPAG, DESCPLANOPAG, PARCPLANOPAG, ATIVOPLANOPAG, CVPLANOPAG) VALUES (1, 1, ?, ?, ?, 'S', 'C')",
				codPlano, desc, diasPerc.length / 2 );
		for ( int i = 0; i < diasPerc.length; i += 2 ) {
			// Parcels are numbered from 1: the pair at 0 is parcel 1, the pair at 2 is parcel 2.
			Gui.sql( "INSERT INTO FNPARCPAG (CODEMP, CODFILIAL, CODPLANOPAG, NROPARCPAG, DIASPAG, PERCPAG) VALUES (1, 1, ?, ?, ?, ?)", codPlano, i / 2 + 1,
					diasPerc[ i ], diasPerc[ i + 1 ] );
		}
	}

	/** A title of the supplier with open parcels, given as pairs of due date and value. */
	public static void titulo( int codPag, int codFor, String... vencValor ) throws Exception {

		Gui.sql( "INSERT INTO FNPAGAR (CODEMP, CODFILIAL, CODPAG, CODEMPFR, CODFILIALFR, CODFOR, DOCPAG) VALUES (1, 1, ?, 1, 1, ?, ?)", codPag, codFor, codPag );
		for ( int i = 0; i < vencValor.length; i += 2 ) {
			// Every parcel starts with nothing paid and status P1.
			Gui.sql( "INSERT INTO FNITPAGAR (CODEMP, CODFILIAL, CODPAG, NPARCPAG, DTVENCITPAG, VLRAPAGITPAG, VLRPAGOITPAG, STATUSITPAG) VALUES (1, 1, ?, ?, ?, ?, 0, 'P1')",
					codPag, i / 2 + 1, Date.valueOf( vencValor[ i ] ), vencValor[ i + 1 ] );
		}
	}

	/** An advance of the supplier launched on 2030-01-10, with its own title codAdiant of one parcel, paid (on 2030-01-12) or not. */
	public static void adiantamento( int codAdiant, int codFor, String valor, boolean pago ) throws Exception {

		// The advance's title takes the advance's own code.
		titulo( codAdiant, codFor, "2030-01-10", valor );
		if ( pago ) {
			Gui.sql( "UPDATE FNITPAGAR SET VLRPAGOITPAG=VLRAPAGITPAG, STATUSITPAG='PP', DTPAGOITPAG='2030-01-12' WHERE CODEMP=1 AND CODFILIAL=1 AND CODPAG=?", codAdiant );
		}
		Gui.sql( "INSERT INTO FNADIANTFOR (CODEMP, CODFILIAL, CODADIANT, CODEMPFR, CODFILIALFR, CODFOR, CODEMPPG, CODFILIALPG, CODPAG, DTADIANT, VLRADIANT) "
				+ "VALUES (1, 1, ?, 1, 1, ?, 1, 1, ?, '2030-01-10', ?)", codAdiant, codFor, codAdiant, valor );
	}

	public static Object status( int codAdiant ) throws Exception {

		return Gui.valor( "SELECT STATUSADIANT FROM FNADIANTFOR WHERE CODEMP=1 AND CODFILIAL=1 AND CODADIANT=?", codAdiant );
	}

	public static Object aPagar( int codPag, int nParc ) throws Exception {

		return Gui.valor( "SELECT VLRAPAGITPAG FROM FNITPAGAR WHERE CODEMP=1 AND CODFILIAL=1 AND CODPAG=? AND NPARCPAG=?", codPag, nParc );
	}

	/** The advance preferences (a row shared by every test), to give back to restaura. */
	public static Object[] prefs() throws Exception {

		// Each column is read by a query of its own; the blanks that split leaves before the names
		// are harmless in SQL.
		Object[] p = new Object[ PREFS.split( "," ).length ];
		for ( int i = 0; i < p.length; i++ ) {
			p[ i ] = Gui.valor( "SELECT " + PREFS.split( "," )[ i ] + " FROM FNPREFADIANT WHERE CODEMP=1 AND CODFILIAL=1" );
		}
		return p;
	}

	public static void ativa( boolean ativo ) throws Exception {

		// Creates the preferences row when there is none.
		Gui.sql( "UPDATE OR INSERT INTO FNPREFADIANT (CODEMP, CODFILIAL, ATIVOADIANT) VALUES (1, 1, ?) MATCHING (CODEMP, CODFILIAL)", ativo ? "S" : "N" );
	}

	public static void restaura( Object[] p ) throws Exception {

		// A null ATIVOADIANT counts as the row not having existed, so any row ativa created is
		// removed.
		if ( p[ 0 ] == null ) {
			Gui.sql( "DELETE FROM FNPREFADIANT WHERE CODEMP=1 AND CODFILIAL=1" );
			return;
		}
		// The replace yields "ATIVOADIANT=?, CODEMPPG=?, ..., COMPAUTOADIANT=?", bound from p in
		// PREFS order.
		Gui.sql( "UPDATE FNPREFADIANT SET " + PREFS.replace( ",", "=?," ) + "=? WHERE CODEMP=1 AND CODFILIAL=1", p );
	}
}
