/*
 * Records supplier advances (FNADIANTFOR) and moves their balance in and out through JDBC. Reading
 * and writing the preferences, listing advances, listing their compensations and devolutions, and
 * reading payables parcels are plain queries; the Adiant objects they build feed getSaldo and
 * sugerir. Every movement method runs inside transacao and first calls trava on the advance row:
 * incluir, cancelar, compensar, aplicarSugestao, estornarCompensacao, devolver and
 * estornarDevolucao. The lock comes first, then the balance or status checks, then the writes, so
 * a failed check rolls back anything already written. Every query is scoped to Aplicativo.iCodEmp
 * and, where a branch is bound, to the master branch of the table as returned by
 * ListaCampos.getMasterFilial.
 */
package erp.funcoes;

import erp.telas.Aplicativo;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.freedom.componentes.ListaCampos;

/**
 * Adiantamento a fornecedor (FNADIANTFOR): lançado como título de uma parcela em contas a pagar, depois de pago
 * o saldo é compensado em parcelas a pagar do fornecedor (que passam a ter menos a pagar) ou devolvido por ele.
 * Situação, compensado e devolvido são colunas calculadas pelo banco: A1 aguardando pagamento do título, A2
 * pago com saldo, A3 compensado, A4 devolvido, AC cancelado.
 */
public class FuncoesAdiantFor {

	/**
	 * Preference row of the current company and branch; the field defaults stand when getPrefs
	 * finds no row or its query fails.
	 */
	public static class Prefs {

		/**
		 * Stored in the database as S or N.
		 */
		public boolean ativo;

		/** Plano de pagamento de uma parcela dos títulos de adiantamento; 0 = não definido. */
		public int codPlanoPag;

		/** Planejamento (conta do adiantamento); "" = não definido. */
		public String codPlan = "";

		/** Dias, a partir do lançamento, para o fornecedor entregar a nota. */
		public int diasLimite = 30;

		/** Acima deste valor só usuário gerente lança; null = sem limite. */
		public BigDecimal alcada;
	}

	/**
	 * One FNADIANTFOR row as read by consulta, joined to its supplier's name.
	 */
	public static class Adiant {

		/**
		 * With codAdiant, the key passed to trava, compensacoes and devolucoes.
		 */
		public int codFilial;

		public int codAdiant;

		public int codFor;

		public String razFor;

		/**
		 * Null when the advance is not tied to a purchase; sugerir uses it to pick and order
		 * advances.
		 */
		public Integer codCompra;

		/**
		 * The one-parcel title that incluir created for this advance.
		 */
		public int codPag;

		public Date dtAdiant;

		/**
		 * May be null, since incluir accepts a null limit.
		 */
		public Date dtLimite;

		public BigDecimal valor;

		/**
		 * Totals read from the database; getSaldo subtracts both from valor.
		 */
		public BigDecimal compensado;

		public BigDecimal devolvido;

		public String status;

		public String justif;

		/** Só o adiantamento pago (A2) tem saldo a compensar. */
		public BigDecimal getSaldo() {

			// Worked example: valor 1000, compensado 300, devolvido 200 and status A2 give 500;
			// the same numbers with A1 or A3 give zero.
			return "A2".equals( status ) ? valor.subtract( compensado ).subtract( devolvido ) : BigDecimal.ZERO;
		}

		public String getDescStatus() {

			return descStatus( status );
		}
	}

	/** Compensação proposta de parte do saldo de um adiantamento numa parcela do título. */
	public static class Sugestao {

		/**
		 * The advance whose balance is used; one Adiant can appear in several consecutive
		 * suggestions.
		 */
		public Adiant adiant;

		public int nParcPag;

		public Date vencimento;

		/**
		 * What the parcel still owed when suggested, repeated on each suggestion for that parcel;
		 * valor is this advance's share.
		 */
		public BigDecimal aPagar;

		public BigDecimal valor;
	}

	/**
	 * One FNADIANTFORCOMP row, as listed by compensacoes.
	 */
	public static class Compens {

		public int codComp;

		public Date data;

		public int codPag;

		public int nParcPag;

		/**
		 * Empty when the left join finds no title row.
		 */
		public String docPag;

		public BigDecimal valor;

		/** A ativa, E estornada. */
		public String status;
	}

	/**
	 * One FNADIANTFORDEVOL row, as listed by devolucoes.
	 */
	public static class Devol {

		public int codDev;

		public Date data;

		public String numConta;

		public String descConta;

		public String codPlan;

		public String doc;

		public BigDecimal valor;

		/**
		 * Read with getObject so a null column stays null instead of 0.
		 */
		public Integer codLanca;

		/** A ativa, E estornada. */
		public String status;
	}

	/** A parcela de contas a pagar que vai ser baixada. */
	public static class ParcelaBaixa {

		/**
		 * Supplier of the title; compensa requires it to equal the advance's supplier.
		 */
		public int codFor;

		public String razFor;

		public String doc;

		/**
		 * Zero when the parcel status is PP, otherwise VLRAPAGITPAG, which compensa checks is not
		 * negative after abating.
		 */
		public BigDecimal aPagar;

		/** A parcela é do título do próprio adiantamento. */
		public boolean titAdiant;
	}

	/**
	 * Unit of work run by transacao between disabling auto-commit and commit; a thrown
	 * SQLException or runtime exception rolls it back.
	 */
	private interface Trabalho<T> {

		T executa() throws SQLException;
	}

	// ===== preferências =====

	public static Prefs getPrefs( Connection con ) {

		// Starts from defaults so a missing row or a failed query still yields a usable object.
		Prefs p = new Prefs();
		try {
			PreparedStatement ps = con.prepareStatement( "SELECT ATIVOADIANT, CODPLANOPAG, CODPLAN, DIASLIMADIANT, ALCADAADIANT FROM FNPREFADIANT WHERE CODEMP=? AND CODFILIAL=?" );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "FNPREFADIANT" ) );
			ResultSet rs = ps.executeQuery();
			if ( rs.next() ) {
				p.ativo = "S".equals( rs.getString( 1 ) );
				p.codPlanoPag = rs.getInt( 2 );
				p.codPlan = rs.getString( 3 ) == null ? "" : rs.getString( 3 ).trim();
				// A null column comes back as 0 from getInt, replacing the default of 30.
				p.diasLimite = rs.getInt( 4 );
				p.alcada = rs.getBigDecimal( 5 );
			}
			rs.close();
			ps.close();
		}
		catch ( SQLException e ) {
			// Errors are only printed; callers get the defaults.
			e.printStackTrace();
		}
		return p;
	}

	public static void setPrefs( Connection con, Prefs p ) throws SQLException {

		transacao( con, () -> {
			// Upsert keyed on company and branch, so the first save creates the row.
			PreparedStatement ps = con.prepareStatement( "UPDATE OR INSERT INTO FNPREFADIANT (CODEMP, CODFILIAL, ATIVOADIANT, CODEMPPG, CODFILIALPG, CODPLANOPAG, "
					+ "CODEMPPN, CODFILIALPN, CODPLAN, DIASLIMADIANT, ALCADAADIANT) VALUES (?,?,?,?,?,?,?,?,?,?,?) MATCHING (CODEMP, CODFILIAL)" );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "FNPREFADIANT" ) );
			ps.setString( 3, p.ativo ? "S" : "N" );
			// chave fills three parameters each: 4 to 6 for the payment plan and 7 to 9 for the
			// planning account; 0 and "" become nulls.
			chave( ps, 4, "FNPLANOPAG", p.codPlanoPag > 0 ? p.codPlanoPag : null );
			chave( ps, 7, "FNPLANEJAMENTO", p.codPlan.length() > 0 ? p.codPlan : null );
			ps.setInt( 10, p.diasLimite );
			// May be null, meaning no limit.
			ps.setBigDecimal( 11, p.alcada );
			ps.executeUpdate();
			ps.close();
			return null;
		} );
	}

	public static boolean ativo( Connection con ) {

		// Reads the whole preference row just for this flag.
		return getPrefs( con ).ativo;
	}

	/** Compensar ao fechar a compra sem perguntar. */
	public static boolean getCompAuto( Connection con ) {

		// The default N covers no row, a null column and a failed query, such as when the column
		// is absent (see existeCompAuto); each of these yields false.
		return "S".equals( valor( con, "N", "SELECT COMPAUTOADIANT FROM FNPREFADIANT WHERE CODEMP=? AND CODFILIAL=?", Aplicativo.iCodEmp,
				ListaCampos.getMasterFilial( "FNPREFADIANT" ) ) );
	}

	public static void setCompAuto( Connection con, boolean auto ) throws SQLException {

		transacao( con, () -> {
			// Only COMPAUTOADIANT is written; on an existing row the other preferences keep their
			// values.
			PreparedStatement ps = con.prepareStatement( "UPDATE OR INSERT INTO FNPREFADIANT (CODEMP, CODFILIAL, COMPAUTOADIANT) VALUES (?,?,?) MATCHING (CODEMP, CODFILIAL)" );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "FNPREFADIANT" ) );
			ps.setString( 3, auto ? "S" : "N" );
			ps.executeUpdate();
			ps.close();
			return null;
		} );
	}

	// ===== estrutura do banco =====

	public static boolean existeEstrutura( Connection con ) {

		// Each of these probes the database catalog for one column, so callers can check that a
		// table or column exists before using it.
		return existe( con, "FNADIANTFOR", "CODADIANT" );
	}

	public static boolean existeDevolucao( Connection con ) {

		return existe( con, "FNADIANTFORDEVOL", "CODDEV" );
	}

	public static boolean existeCompAuto( Connection con ) {

		return existe( con, "FNPREFADIANT", "COMPAUTOADIANT" );
	}

	private static boolean existe( Connection con, String tabela, String coluna ) {

		// valor returns null both when the catalog has no such column and when the query fails, so
		// either case reads as absent.
		return valor( con, null, "SELECT 1 FROM RDB$RELATION_FIELDS WHERE RDB$RELATION_NAME=? AND RDB$FIELD_NAME=?", tabela, coluna ) != null;
	}

	// ===== consultas =====

	public static String descStatus( String status ) {

		// A null status is switched as an empty string, which falls to default and returns the
		// null itself; unknown codes are returned unchanged.
		switch ( status == null ? "" : status ) {
			case "A1" :
				return "Aguardando pagamento";
			case "A2" :
				return "Pago (com saldo)";
			case "A3" :
				return "Compensado";
			case "A4" :
				return "Devolvido";
			case "AC" :
				return "Cancelado";
			default :
				return status;
		}
	}

	/** Saldo dos adiantamentos pagos e ainda não compensados nem devolvidos. */
	public static BigDecimal saldoFornecedor( Connection con, int codFor ) {

		// SUM over no rows gives null, which valor turns into ZERO; there is no CODFILIAL filter,
		// so rows of every branch of the company count.
		return (BigDecimal) valor( con, BigDecimal.ZERO, "SELECT SUM(VLRADIANT-VLRCOMPADIANT-VLRDEVOLADIANT) FROM FNADIANTFOR WHERE CODEMP=? AND CODFOR=? AND STATUSADIANT='A2'",
				Aplicativo.iCodEmp, codFor );
	}

	/** Fornecedor da compra; 0 se ela não existe. */
	public static int getFornecedorCompra( Connection con, int codCompra ) {

		return (Integer) valor( con, 0, "SELECT CODFOR FROM CPCOMPRA WHERE CODEMP=? AND CODFILIAL=? AND CODCOMPRA=?", Aplicativo.iCodEmp,
				ListaCampos.getMasterFilial( "CPCOMPRA" ), codCompra );
	}

	/** Já existe adiantamento não cancelado do fornecedor, no valor, lançado na data. */
	public static boolean existeSemelhante( Connection con, Integer codFor, BigDecimal valor, Date data ) {

		// data must not be null. Cancelled advances (DTCANCADIANT set) are ignored, so a cancelled
		// twin does not count as a match.
		return valor( con, null, "SELECT FIRST 1 1 FROM FNADIANTFOR WHERE CODEMP=? AND CODFOR=? AND VLRADIANT=? AND DTADIANT=? AND DTCANCADIANT IS NULL",
				Aplicativo.iCodEmp, codFor, valor, new java.sql.Date( data.getTime() ) ) != null;
	}

	/**
	 * Adiantamentos por data de lançamento. codFor <= 0: todos os fornecedores; status vazio ou null: todas as
	 * situações; soComSaldo: só os pagos com saldo (A2).
	 */
	public static List<Adiant> lista( Connection con, int codFor, String status, boolean soComSaldo ) throws SQLException {

		StringBuilder filtro = new StringBuilder();
		List<Object> params = new ArrayList<>();
		// Filter fragments and params are appended in the same order, matching the placeholders
		// that consulta binds from index 2.
		if ( codFor > 0 ) {
			filtro.append( "AND A.CODFOR=? " );
			params.add( codFor );
		}
		// soComSaldo overrides any status given: lista(con, 0, "A1", true) returns the A2 advances
		// of all suppliers.
		if ( soComSaldo ) {
			status = "A2";
		}
		if ( status != null && status.length() > 0 ) {
			filtro.append( "AND A.STATUSADIANT=? " );
			params.add( status );
		}
		return consulta( con, filtro.toString(), params.toArray() );
	}

	/** Adiantamentos da empresa que passam no filtro ("AND ..." com os parâmetros), por data de lançamento. */
	private static List<Adiant> consulta( Connection con, String filtro, Object... params ) throws SQLException {

		// Inner join with the supplier, so an advance whose supplier row is missing is left out.
		// Ordering by date, then code, gives the oldest-first order sugerir relies on.
		PreparedStatement ps = con.prepareStatement( "SELECT A.CODFILIAL, A.CODADIANT, A.CODFOR, F.RAZFOR, A.CODCOMPRA, A.CODPAG, A.DTADIANT, A.DTLIMCOMPADIANT, "
				+ "A.VLRADIANT, A.VLRCOMPADIANT, A.VLRDEVOLADIANT, A.STATUSADIANT, A.JUSTIFADIANT FROM FNADIANTFOR A "
				+ "JOIN CPFORNECED F ON F.CODEMP=A.CODEMPFR AND F.CODFILIAL=A.CODFILIALFR AND F.CODFOR=A.CODFOR WHERE A.CODEMP=? " + filtro
				+ "ORDER BY A.DTADIANT, A.CODADIANT" );
		ps.setInt( 1, Aplicativo.iCodEmp );
		// Index 1 is the company, so the filter's placeholders start at 2.
		for ( int i = 0; i < params.length; i++ ) {
			ps.setObject( i + 2, params[ i ] );
		}
		ResultSet rs = ps.executeQuery();
		List<Adiant> l = new ArrayList<>();
		while ( rs.next() ) {
			Adiant a = new Adiant();
			a.codFilial = rs.getInt( 1 );
			a.codAdiant = rs.getInt( 2 );
			a.codFor = rs.getInt( 3 );
			a.razFor = rs.getString( 4 ).trim();
			// getObject keeps a null purchase as null instead of 0.
			a.codCompra = (Integer) rs.getObject( 5 );
			a.codPag = rs.getInt( 6 );
			a.dtAdiant = rs.getDate( 7 );
			a.dtLimite = rs.getDate( 8 );
			a.valor = rs.getBigDecimal( 9 );
			a.compensado = rs.getBigDecimal( 10 );
			a.devolvido = rs.getBigDecimal( 11 );
			a.status = rs.getString( 12 );
			a.justif = rs.getString( 13 ) == null ? "" : rs.getString( 13 );
			l.add( a );
		}
		rs.close();
		ps.close();
		return l;
	}

	public static List<Compens> compensacoes( Connection con, int codFilial, int codAdiant ) throws SQLException {

		// The left join keeps compensations whose title row is missing; both active (A) and
		// reversed (E) rows are returned, oldest code first.
		PreparedStatement ps = con.prepareStatement( "SELECT C.CODCOMP, C.DTCOMP, C.CODPAG, C.NPARCPAG, P.DOCPAG, C.VLRCOMP, C.STATUSCOMP FROM FNADIANTFORCOMP C "
				+ "LEFT JOIN FNPAGAR P ON P.CODEMP=C.CODEMPPG AND P.CODFILIAL=C.CODFILIALPG AND P.CODPAG=C.CODPAG "
				+ "WHERE C.CODEMP=? AND C.CODFILIAL=? AND C.CODADIANT=? ORDER BY C.CODCOMP" );
		ps.setInt( 1, Aplicativo.iCodEmp );
		ps.setInt( 2, codFilial );
		ps.setInt( 3, codAdiant );
		ResultSet rs = ps.executeQuery();
		List<Compens> l = new ArrayList<>();
		while ( rs.next() ) {
			Compens c = new Compens();
			c.codComp = rs.getInt( 1 );
			c.data = rs.getDate( 2 );
			c.codPag = rs.getInt( 3 );
			c.nParcPag = rs.getInt( 4 );
			c.docPag = rs.getString( 5 ) == null ? "" : rs.getString( 5 ).trim();
			c.valor = rs.getBigDecimal( 6 );
			c.status = rs.getString( 7 );
			l.add( c );
		}
		rs.close();
		ps.close();
		return l;
	}

	public static List<Devol> devolucoes( Connection con, int codFilial, int codAdiant ) throws SQLException {

		// Left join with the account, so descConta is "" when the account row is missing; reversed
		// devolutions are included.
		PreparedStatement ps = con.prepareStatement( "SELECT D.CODDEV, D.DTDEV, D.NUMCONTA, C.DESCCONTA, D.CODPLAN, D.DOCDEV, D.VLRDEV, D.CODLANCA, D.STATUSDEV "
				+ "FROM FNADIANTFORDEVOL D LEFT JOIN FNCONTA C ON C.CODEMP=D.CODEMPCA AND C.CODFILIAL=D.CODFILIALCA AND C.NUMCONTA=D.NUMCONTA "
				+ "WHERE D.CODEMP=? AND D.CODFILIAL=? AND D.CODADIANT=? ORDER BY D.CODDEV" );
		ps.setInt( 1, Aplicativo.iCodEmp );
		ps.setInt( 2, codFilial );
		ps.setInt( 3, codAdiant );
		ResultSet rs = ps.executeQuery();
		List<Devol> l = new ArrayList<>();
		while ( rs.next() ) {
			Devol d = new Devol();
			d.codDev = rs.getInt( 1 );
			d.data = rs.getDate( 2 );
			d.numConta = rs.getString( 3 ).trim();
			d.descConta = rs.getString( 4 ) == null ? "" : rs.getString( 4 ).trim();
			d.codPlan = rs.getString( 5 ) == null ? "" : rs.getString( 5 ).trim();
			d.doc = rs.getString( 6 ) == null ? "" : rs.getString( 6 ).trim();
			d.valor = rs.getBigDecimal( 7 );
			d.codLanca = (Integer) rs.getObject( 8 );
			d.status = rs.getString( 9 );
			l.add( d );
		}
		rs.close();
		ps.close();
		return l;
	}

	/** A parcela do título com o que falta pagar (zero se já paga); null se ela não existe. */
	public static ParcelaBaixa getParcelaBaixa( Connection con, int codPag, int nParcPag ) throws SQLException {

		// The CASE reports 0 for a paid (PP) parcel. The subquery counts advances pointing at this
		// title, and a count above zero marks the title as an advance's own.
		PreparedStatement ps = con.prepareStatement( "SELECT P.CODFOR, F.RAZFOR, P.DOCPAG, CASE WHEN I.STATUSITPAG='PP' THEN 0 ELSE I.VLRAPAGITPAG END, "
				+ "(SELECT COUNT(*) FROM FNADIANTFOR A WHERE A.CODEMPPG=P.CODEMP AND A.CODFILIALPG=P.CODFILIAL AND A.CODPAG=P.CODPAG) "
				+ "FROM FNITPAGAR I JOIN FNPAGAR P ON P.CODEMP=I.CODEMP AND P.CODFILIAL=I.CODFILIAL AND P.CODPAG=I.CODPAG "
				+ "LEFT JOIN CPFORNECED F ON F.CODEMP=P.CODEMPFR AND F.CODFILIAL=P.CODFILIALFR AND F.CODFOR=P.CODFOR "
				+ "WHERE I.CODEMP=? AND I.CODFILIAL=? AND I.CODPAG=? AND I.NPARCPAG=?" );
		ps.setInt( 1, Aplicativo.iCodEmp );
		// The title is read in the payables master branch, the same branch abate and sugerir use.
		ps.setInt( 2, ListaCampos.getMasterFilial( "FNPAGAR" ) );
		ps.setInt( 3, codPag );
		ps.setInt( 4, nParcPag );
		ResultSet rs = ps.executeQuery();
		ParcelaBaixa p = null;
		if ( rs.next() ) {
			p = new ParcelaBaixa();
			p.codFor = rs.getInt( 1 );
			p.razFor = rs.getString( 2 ) == null ? "" : rs.getString( 2 ).trim();
			p.doc = rs.getString( 3 ) == null ? "" : rs.getString( 3 ).trim();
			p.aPagar = rs.getBigDecimal( 4 );
			p.titAdiant = rs.getInt( 5 ) > 0;
		}
		rs.close();
		ps.close();
		return p;
	}

	/**
	 * Fornecedores dos títulos codPags (fora os títulos de adiantamento) com saldo de adiantamento pago: { código,
	 * razão social, saldo }.
	 */
	public static List<Object[]> fornecedoresComSaldo( Connection con, Collection<Integer> codPags ) throws SQLException {

		List<Object[]> l = new ArrayList<>();
		// An empty collection returns at once, since IN () would not be valid SQL.
		if ( codPags.isEmpty() ) {
			return l;
		}
		// One placeholder per code: three codes give "?,?,?".
		StringBuilder in = new StringBuilder( "?" );
		for ( int i = 1; i < codPags.size(); i++ ) {
			in.append( ",?" );
		}
		// Suppliers are taken from the given titles, skipping advance titles. Their balances are
		// summed over every A2 advance of the company, not only advances tied to these titles.
		PreparedStatement ps = con.prepareStatement( "SELECT A.CODFOR, F.RAZFOR, SUM(A.VLRADIANT-A.VLRCOMPADIANT-A.VLRDEVOLADIANT) FROM FNADIANTFOR A "
				+ "JOIN CPFORNECED F ON F.CODEMP=A.CODEMPFR AND F.CODFILIAL=A.CODFILIALFR AND F.CODFOR=A.CODFOR "
				+ "WHERE A.CODEMP=? AND A.STATUSADIANT='A2' AND A.CODFOR IN (SELECT P.CODFOR FROM FNPAGAR P WHERE P.CODEMP=? AND P.CODFILIAL=? AND P.CODPAG IN ("
				+ in + ") AND NOT EXISTS (SELECT 1 FROM FNADIANTFOR X WHERE X.CODEMPPG=P.CODEMP AND X.CODFILIALPG=P.CODFILIAL AND X.CODPAG=P.CODPAG)) "
				+ "GROUP BY A.CODFOR, F.RAZFOR ORDER BY F.RAZFOR" );
		// Parameter order: company for the advances, then company and branch for the titles, then
		// each code in the collection's iteration order.
		int i = 1;
		ps.setInt( i++, Aplicativo.iCodEmp );
		ps.setInt( i++, Aplicativo.iCodEmp );
		ps.setInt( i++, ListaCampos.getMasterFilial( "FNPAGAR" ) );
		for ( Integer codPag : codPags ) {
			ps.setInt( i++, codPag );
		}
		ResultSet rs = ps.executeQuery();
		while ( rs.next() ) {
			l.add( new Object[] { rs.getInt( 1 ), rs.getString( 2 ).trim(), rs.getBigDecimal( 3 ) } );
		}
		rs.close();
		ps.close();
		return l;
	}

	// ===== sugestão de compensação =====

	/** Saldo dos adiantamentos do fornecedor, mais antigos primeiro, nas parcelas em aberto do título, por vencimento. */
	public static List<Sugestao> sugerir( Connection con, int codFor, int codPag ) throws SQLException {

		// With no purchase, every advance of the supplier with a balance is used.
		return sugerir( con, codFor, codPag, null );
	}

	/** Como o anterior, só com adiantamentos sem compra ou da compra codCompra, os desta primeiro. */
	public static List<Sugestao> sugerir( Connection con, int codFor, int codPag, int codCompra ) throws SQLException {

		// Boxing selects the private overload with a purchase filter.
		return sugerir( con, codFor, codPag, Integer.valueOf( codCompra ) );
	}

	private static List<Sugestao> sugerir( Connection con, int codFor, int codPag, Integer codCompra ) throws SQLException {

		List<Adiant> adiants = new ArrayList<>();
		List<Adiant> daCompra = new ArrayList<>();
		// When a purchase is given, advances of another purchase are dropped, and advances with no
		// purchase are kept.
		for ( Adiant a : lista( con, codFor, null, true ) ) {
			if ( codCompra != null && codCompra.equals( a.codCompra ) ) {
				daCompra.add( a );
			}
			else if ( codCompra == null || a.codCompra == null ) {
				adiants.add( a );
			}
		}
		// Prepending keeps each group in consulta's date order: the purchase's advances first,
		// oldest first, then the unattached ones.
		adiants.addAll( 0, daCompra );
		List<Sugestao> l = new ArrayList<>();
		if ( adiants.isEmpty() ) {
			return l;
		}
		// Only open parcels (not PP, positive amount), earliest due date first.
		PreparedStatement ps = con.prepareStatement( "SELECT NPARCPAG, DTVENCITPAG, VLRAPAGITPAG FROM FNITPAGAR WHERE CODEMP=? AND CODFILIAL=? AND CODPAG=? "
				+ "AND STATUSITPAG<>'PP' AND VLRAPAGITPAG>0 ORDER BY DTVENCITPAG, NPARCPAG" );
		ps.setInt( 1, Aplicativo.iCodEmp );
		ps.setInt( 2, ListaCampos.getMasterFilial( "FNPAGAR" ) );
		ps.setInt( 3, codPag );
		ResultSet rs = ps.executeQuery();
		// Two cursors: ia walks the advances and saldo holds what is left of the current one,
		// while each result row is a parcel and falta is what it still needs.
		int ia = 0;
		BigDecimal saldo = adiants.get( 0 ).getSaldo();
		// ia is tested before rs.next, so no parcel row is read once the advances run out.
		while ( ia < adiants.size() && rs.next() ) {
			BigDecimal aPagar = rs.getBigDecimal( 3 );
			BigDecimal falta = aPagar;
			while ( ia < adiants.size() && falta.signum() > 0 ) {
				Sugestao s = new Sugestao();
				s.adiant = adiants.get( ia );
				s.nParcPag = rs.getInt( 1 );
				s.vencimento = rs.getDate( 2 );
				s.aPagar = aPagar;
				// Worked example: advances A 300 and B 500, parcels 1 owing 400 and 2 owing 600.
				// Parcel 1 gets A 300 and B 100, and parcel 2 gets B 400. B is then spent, ia
				// reaches 2 and both loops stop, leaving 200 of parcel 2 unsuggested.
				s.valor = saldo.min( falta );
				l.add( s );
				falta = falta.subtract( s.valor );
				saldo = saldo.subtract( s.valor );
				// Moves to the next advance only when the current one is spent; the bounds check
				// keeps get from running past the list.
				if ( saldo.signum() == 0 && ++ia < adiants.size() ) {
					saldo = adiants.get( ia ).getSaldo();
				}
			}
		}
		rs.close();
		ps.close();
		return l;
	}

	/**
	 * Sugestao does not carry the title, so codPag must be the one the suggestions were built for.
	 */
	public static void aplicarSugestao( Connection con, List<Sugestao> sug, int codPag, Date data ) throws SQLException {

		// All compensations share one transaction, so if any fails its check, every one already
		// written is rolled back. Each compensa re-reads the locked advance, so balances that
		// changed since sugerir are checked again.
		transacao( con, () -> {
			for ( Sugestao s : sug ) {
				compensa( con, s.adiant.codFilial, s.adiant.codAdiant, codPag, s.nParcPag, data, s.valor );
			}
			return null;
		} );
	}

	// ===== movimentos =====

	/**
	 * Lança o adiantamento e o título de uma parcela em contas a pagar, com vencimento em dtPrev e a observação obsPag
	 * como histórico; o adiantamento é lançado hoje. Devolve { código do adiantamento, código do título }.
	 */
	public static int[] incluir( Connection con, Integer codFor, Integer codPlanoPag, Date dtPrev, BigDecimal valor, Integer doc, String obsPag, Integer codCompra,
			String codPlan, Integer codTipoCob, Date dtLimite, String justif ) throws SQLException {

		// A blank planning code is stored as null in both the parcel and the advance.
		String plan = codPlan == null || codPlan.trim().length() == 0 ? null : codPlan.trim();
		return transacao( con, () -> {
			int filialPag = ListaCampos.getMasterFilial( "FNPAGAR" );
			// The title number comes from the PA sequence of the payables branch.
			int codPag = sequencia( con, filialPag, "PA" );
			PreparedStatement ps = con.prepareStatement( "INSERT INTO FNPAGAR (CODEMP, CODFILIAL, CODPAG, CODEMPFR, CODFILIALFR, CODFOR, CODEMPPG, CODFILIALPG, CODPLANOPAG, "
					+ "CODEMPCP, CODFILIALCP, CODCOMPRA, DOCPAG) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)" );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, filialPag );
			ps.setInt( 3, codPag );
			// chave fills 4 to 6, 7 to 9 and 10 to 12, and a null supplier, plan or purchase
			// writes nulls; doc goes to 13 and may be null.
			chave( ps, 4, "CPFORNECED", codFor );
			chave( ps, 7, "FNPLANOPAG", codPlanoPag );
			chave( ps, 10, "CPCOMPRA", codCompra );
			ps.setObject( 13, doc );
			ps.executeUpdate();
			ps.close();

			String obs = obsPag == null || obsPag.trim().length() == 0 ? "ADIANTAMENTO A FORNECEDOR" : obsPag.trim();
			// A single parcel, number 1, due on dtPrev (which must not be null), with nothing paid
			// and status P1; chave fills 6 to 8 and 9 to 11.
			ps = con.prepareStatement( "INSERT INTO FNITPAGAR (CODEMP, CODFILIAL, CODPAG, NPARCPAG, DTVENCITPAG, VLRAPAGITPAG, VLRPAGOITPAG, STATUSITPAG, "
					+ "CODEMPPN, CODFILIALPN, CODPLAN, CODEMPTC, CODFILIALTC, CODTIPOCOB, OBSITPAG) VALUES (?,?,?,1,?,?,0,'P1',?,?,?,?,?,?,?)" );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, filialPag );
			ps.setInt( 3, codPag );
			ps.setDate( 4, new java.sql.Date( dtPrev.getTime() ) );
			ps.setBigDecimal( 5, valor );
			chave( ps, 6, "FNPLANEJAMENTO", plan );
			chave( ps, 9, "FNTIPOCOB", codTipoCob );
			// Cut to 100 characters: a 130-character note keeps its first 100.
			ps.setString( 12, obs.length() > 100 ? obs.substring( 0, 100 ) : obs );
			ps.executeUpdate();
			ps.close();

			int filialAdiant = ListaCampos.getMasterFilial( "FNADIANTFOR" );
			// The advance is numbered from the AF sequence of its own branch, which may differ
			// from the title's branch.
			int codAdiant = sequencia( con, filialAdiant, "AF" );
			ps = con.prepareStatement( "INSERT INTO FNADIANTFOR (CODEMP, CODFILIAL, CODADIANT, DTADIANT, CODEMPFR, CODFILIALFR, CODFOR, CODEMPPG, CODFILIALPG, CODPAG, "
					+ "CODEMPCP, CODFILIALCP, CODCOMPRA, CODEMPPN, CODFILIALPN, CODPLAN, VLRADIANT, DTLIMCOMPADIANT, JUSTIFADIANT) "
					+ "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)" );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, filialAdiant );
			ps.setInt( 3, codAdiant );
			// The date comes from the client clock, not the database's.
			ps.setDate( 4, new java.sql.Date( System.currentTimeMillis() ) );
			chave( ps, 5, "CPFORNECED", codFor );
			// The title link (8 to 10) is bound by hand, since its branch and code are already
			// known here.
			ps.setInt( 8, Aplicativo.iCodEmp );
			ps.setInt( 9, filialPag );
			ps.setInt( 10, codPag );
			chave( ps, 11, "CPCOMPRA", codCompra );
			chave( ps, 14, "FNPLANEJAMENTO", plan );
			ps.setBigDecimal( 17, valor );
			// A null limit stays null in the database.
			ps.setDate( 18, dtLimite == null ? null : new java.sql.Date( dtLimite.getTime() ) );
			ps.setString( 19, justif );
			ps.executeUpdate();
			ps.close();
			// Returned only after all three inserts; a failure in any of them rolls back all
			// three.
			return new int[] { codAdiant, codPag };
		} );
	}

	/** Cancela o adiantamento ainda não pago, excluindo o título dele de contas a pagar. */
	public static void cancelar( Connection con, int codFilial, int codAdiant, String motivo ) throws SQLException {

		transacao( con, () -> {
			// Only an advance still waiting for its title to be paid (A1) can be cancelled; any
			// other status throws and rolls back.
			Adiant a = trava( con, codFilial, codAdiant );
			if ( !"A1".equals( a.status ) ) {
				throw new SQLException( "O adiantamento " + codAdiant + " não está aguardando pagamento (" + descStatus( a.status ) + ") e não pode ser cancelado." );
			}
			// The advance row is kept, with the cancellation date and reason; CURRENT_DATE is the
			// database's date.
			PreparedStatement ps = con.prepareStatement( "UPDATE FNADIANTFOR SET DTCANCADIANT=CURRENT_DATE, MOTCANCADIANT=? WHERE CODEMP=? AND CODFILIAL=? AND CODADIANT=?" );
			ps.setString( 1, motivo );
			ps.setInt( 2, Aplicativo.iCodEmp );
			ps.setInt( 3, codFilial );
			ps.setInt( 4, codAdiant );
			ps.executeUpdate();
			ps.close();
			// Parcels are deleted before the title header they belong to.
			for ( String tab : new String[] { "FNITPAGAR", "FNPAGAR" } ) {
				ps = con.prepareStatement( "DELETE FROM " + tab + " WHERE CODEMP=? AND CODFILIAL=? AND CODPAG=?" );
				ps.setInt( 1, Aplicativo.iCodEmp );
				ps.setInt( 2, ListaCampos.getMasterFilial( "FNPAGAR" ) );
				ps.setInt( 3, a.codPag );
				ps.executeUpdate();
				ps.close();
			}
			return null;
		} );
	}

	/** Abate valor do saldo do adiantamento na parcela, que passa a ter esse valor a menos a pagar. */
	public static void compensar( Connection con, int codFilial, int codAdiant, int codPag, int nParcPag, Date data, BigDecimal valor ) throws SQLException {

		// One compensation in its own transaction; aplicarSugestao calls compensa directly to
		// group several compensations in one transaction.
		transacao( con, () -> {
			compensa( con, codFilial, codAdiant, codPag, nParcPag, data, valor );
			return null;
		} );
	}

	/**
	 * Runs inside the caller's transaction and does not commit; when it throws, transacao undoes
	 * the abate already done.
	 */
	private static void compensa( Connection con, int codFilial, int codAdiant, int codPag, int nParcPag, Date data, BigDecimal valor ) throws SQLException {

		Adiant a = trava( con, codFilial, codAdiant );
		// getSaldo is zero for any status other than A2, so an advance that is not paid fails here
		// for any positive value.
		if ( valor.compareTo( a.getSaldo() ) > 0 ) {
			throw new SQLException( "O adiantamento " + codAdiant + " não tem saldo para compensar " + valor + " (saldo: " + a.getSaldo() + ")." );
		}
		// a atualização trava a parcela; o que falta pagar é conferido depois dela
		if ( abate( con, codPag, nParcPag, valor ) == 0 ) {
			throw new SQLException( "A parcela " + nParcPag + " do título " + codPag + " não existe ou já foi paga." );
		}
		// Read after the update, so aPagar already has valor subtracted; the row exists because
		// abate changed it.
		ParcelaBaixa p = getParcelaBaixa( con, codPag, nParcPag );
		// Refuses the advance's own title and titles of other suppliers.
		if ( p.titAdiant || p.codFor != a.codFor ) {
			throw new SQLException( "A parcela " + nParcPag + " do título " + codPag + " não é de uma conta do fornecedor do adiantamento." );
		}
		// Example: with 250 left and valor 300, the abate leaves -50, so this throws and the
		// rollback restores 250.
		if ( p.aPagar.signum() < 0 ) {
			throw new SQLException( "O valor passa do que falta pagar na parcela " + nParcPag + " do título " + codPag + "." );
		}
		PreparedStatement ps = con.prepareStatement( "INSERT INTO FNADIANTFORCOMP (CODEMP, CODFILIAL, CODADIANT, CODCOMP, DTCOMP, CODEMPPG, CODFILIALPG, CODPAG, NPARCPAG, VLRCOMP) "
				+ "SELECT ?, ?, ?, COALESCE(MAX(CODCOMP),0)+1, ?, ?, ?, ?, ?, ? FROM FNADIANTFORCOMP WHERE CODEMP=? AND CODFILIAL=? AND CODADIANT=?" );
		// The next CODCOMP is MAX+1 within this advance, so the first is 1. Other calls of this
		// class on the same advance wait at trava until this transaction ends.
		ps.setInt( 1, Aplicativo.iCodEmp );
		ps.setInt( 2, codFilial );
		ps.setInt( 3, codAdiant );
		ps.setDate( 4, new java.sql.Date( data.getTime() ) );
		ps.setInt( 5, Aplicativo.iCodEmp );
		ps.setInt( 6, ListaCampos.getMasterFilial( "FNPAGAR" ) );
		ps.setInt( 7, codPag );
		ps.setInt( 8, nParcPag );
		ps.setBigDecimal( 9, valor );
		ps.setInt( 10, Aplicativo.iCodEmp );
		ps.setInt( 11, codFilial );
		ps.setInt( 12, codAdiant );
		ps.executeUpdate();
		ps.close();
	}

	/** A parcela volta a ter o valor da compensação a pagar, e o adiantamento volta a ter esse saldo. */
	public static void estornarCompensacao( Connection con, int codFilial, int codAdiant, int codComp ) throws SQLException {

		transacao( con, () -> {
			// Locks the advance, so this reversal waits for any other movement of the same advance
			// and blocks later ones until it ends.
			trava( con, codFilial, codAdiant );
			PreparedStatement ps = con.prepareStatement( "SELECT CODPAG, NPARCPAG, VLRCOMP FROM FNADIANTFORCOMP WHERE CODEMP=? AND CODFILIAL=? AND CODADIANT=? AND CODCOMP=? AND STATUSCOMP='A'" );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, codFilial );
			ps.setInt( 3, codAdiant );
			ps.setInt( 4, codComp );
			ResultSet rs = ps.executeQuery();
			// Only active (A) compensations can be reversed; a reversed or unknown one throws.
			if ( !rs.next() ) {
				throw new SQLException( "A compensação " + codComp + " não existe ou já foi estornada." );
			}
			int codPag = rs.getInt( 1 );
			int nParcPag = rs.getInt( 2 );
			BigDecimal valor = rs.getBigDecimal( 3 );
			rs.close();
			ps.close();
			// The negated value adds back to what the parcel owes: 100 left plus a 300
			// compensation gives 400. A paid (PP) parcel matches no row.
			if ( abate( con, codPag, nParcPag, valor.negate() ) == 0 ) {
				throw new SQLException( "A parcela " + nParcPag + " do título " + codPag + " já foi paga: estorne o pagamento antes de estornar a compensação." );
			}
			// Marked E rather than deleted, so it still shows in compensacoes.
			ps = con.prepareStatement( "UPDATE FNADIANTFORCOMP SET STATUSCOMP='E' WHERE CODEMP=? AND CODFILIAL=? AND CODADIANT=? AND CODCOMP=?" );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, codFilial );
			ps.setInt( 3, codAdiant );
			ps.setInt( 4, codComp );
			ps.executeUpdate();
			ps.close();
			return null;
		} );
	}

	/** O fornecedor devolve valor do saldo do adiantamento, que entra na conta numConta. */
	public static void devolver( Connection con, int codFilial, int codAdiant, Date data, String numConta, String codPlan, String doc, BigDecimal valor )
			throws SQLException {

		transacao( con, () -> {
			// The same balance check as compensa: only an A2 advance with at least valor left
			// passes.
			Adiant a = trava( con, codFilial, codAdiant );
			if ( valor.compareTo( a.getSaldo() ) > 0 ) {
				throw new SQLException( "O adiantamento " + codAdiant + " não tem saldo para devolver " + valor + " (saldo: " + a.getSaldo() + ")." );
			}
			PreparedStatement ps = con.prepareStatement( "INSERT INTO FNADIANTFORDEVOL (CODEMP, CODFILIAL, CODADIANT, CODDEV, DTDEV, CODEMPCA, CODFILIALCA, NUMCONTA, "
					+ "CODEMPPN, CODFILIALPN, CODPLAN, DOCDEV, VLRDEV) SELECT ?, ?, ?, COALESCE(MAX(CODDEV),0)+1, ?, ?, ?, ?, ?, ?, ?, ?, ? FROM FNADIANTFORDEVOL "
					+ "WHERE CODEMP=? AND CODFILIAL=? AND CODADIANT=?" );
			// CODDEV is MAX+1 within the advance, computed while trava holds its row. chave fills
			// 5 to 7 for the account and 8 to 10 for planning (blank becomes null), then come doc,
			// valor and the filter values 13 to 15.
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, codFilial );
			ps.setInt( 3, codAdiant );
			ps.setDate( 4, new java.sql.Date( data.getTime() ) );
			chave( ps, 5, "FNCONTA", numConta );
			chave( ps, 8, "FNPLANEJAMENTO", codPlan == null || codPlan.trim().length() == 0 ? null : codPlan.trim() );
			ps.setString( 11, doc );
			ps.setBigDecimal( 12, valor );
			ps.setInt( 13, Aplicativo.iCodEmp );
			ps.setInt( 14, codFilial );
			ps.setInt( 15, codAdiant );
			ps.executeUpdate();
			ps.close();
			return null;
		} );
	}

	/** O valor devolvido volta ao saldo do adiantamento. */
	public static void estornarDevolucao( Connection con, int codFilial, int codAdiant, int codDev ) throws SQLException {

		transacao( con, () -> {
			trava( con, codFilial, codAdiant );
			// The STATUSDEV='A' condition lets the update count tell an active devolution apart
			// from a missing or already reversed one.
			PreparedStatement ps = con.prepareStatement( "UPDATE FNADIANTFORDEVOL SET STATUSDEV='E' WHERE CODEMP=? AND CODFILIAL=? AND CODADIANT=? AND CODDEV=? AND STATUSDEV='A'" );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, codFilial );
			ps.setInt( 3, codAdiant );
			ps.setInt( 4, codDev );
			int n = ps.executeUpdate();
			ps.close();
			if ( n == 0 ) {
				throw new SQLException( "A devolução " + codDev + " não existe ou já foi estornada." );
			}
			return null;
		} );
	}

	/** Texto para o usuário: a mensagem das regras daqui, ou a do banco explicada. */
	public static String mensagemErro( SQLException e ) {

		// The SQLExceptions thrown in this class are built from a message alone, so their SQLState
		// is null and their message is shown as is; driver errors carry a state.
		if ( e.getSQLState() == null ) {
			return e.getMessage();
		}
		// 335544336: deadlock / conflito de atualização; 335544345: lock conflict
		if ( e.getErrorCode() == 335544336 || e.getErrorCode() == 335544345 ) {
			return "O adiantamento ou a parcela está sendo alterado por outro usuário.\nTente de novo.";
		}
		// Any other database error gets a generic prefix plus the driver's text.
		return "Não foi possível gravar o adiantamento!\n" + e.getMessage();
	}

	// ===== auxiliares =====

	/** Primeira coluna da primeira linha da consulta; padrao quando não há linha, o valor é nulo ou a consulta falha. */
	private static Object valor( Connection con, Object padrao, String sql, Object... params ) {

		// Parameters are bound in order from index 1, and the statement and result set close on
		// every path.
		try ( PreparedStatement ps = con.prepareStatement( sql ) ) {
			for ( int i = 0; i < params.length; i++ ) {
				ps.setObject( i + 1, params[ i ] );
			}
			try ( ResultSet rs = ps.executeQuery() ) {
				// No row and a null first column both fall back to padrao.
				Object ret = rs.next() ? rs.getObject( 1 ) : null;
				return ret == null ? padrao : ret;
			}
		}
		catch ( SQLException e ) {
			e.printStackTrace();
			return padrao;
		}
	}

	/** Trava a linha do adiantamento até o fim da transação e devolve como ficou. */
	private static Adiant trava( Connection con, int codFilial, int codAdiant ) throws SQLException {

		// A no-op update takes the row lock, which holds until commit or rollback; zero rows
		// updated means there is no such advance.
		PreparedStatement ps = con.prepareStatement( "UPDATE FNADIANTFOR SET CODADIANT=CODADIANT WHERE CODEMP=? AND CODFILIAL=? AND CODADIANT=?" );
		ps.setInt( 1, Aplicativo.iCodEmp );
		ps.setInt( 2, codFilial );
		ps.setInt( 3, codAdiant );
		int n = ps.executeUpdate();
		ps.close();
		if ( n == 0 ) {
			throw new SQLException( "O adiantamento " + codAdiant + " não existe." );
		}
		// The row is read after the lock is taken, so later checks see the values as of the lock.
		return consulta( con, "AND A.CODFILIAL=? AND A.CODADIANT=? ", codFilial, codAdiant ).get( 0 );
	}

	/** Tira valor do que falta pagar na parcela ainda não paga; devolve 0 se ela não existe ou já foi paga. */
	private static int abate( Connection con, int codPag, int nParcPag, BigDecimal valor ) throws SQLException {

		// A negative valor adds back; the status guard makes a paid parcel update nothing.
		PreparedStatement ps = con.prepareStatement( "UPDATE FNITPAGAR SET VLRAPAGITPAG=VLRAPAGITPAG-? WHERE CODEMP=? AND CODFILIAL=? AND CODPAG=? AND NPARCPAG=? AND STATUSITPAG<>'PP'" );
		ps.setBigDecimal( 1, valor );
		ps.setInt( 2, Aplicativo.iCodEmp );
		ps.setInt( 3, ListaCampos.getMasterFilial( "FNPAGAR" ) );
		ps.setInt( 4, codPag );
		ps.setInt( 5, nParcPag );
		int n = ps.executeUpdate();
		ps.close();
		return n;
	}

	private static int sequencia( Connection con, int codFilial, String sigla ) throws SQLException {

		// SPGERANUM yields the next number for company, branch and code, taken from the first
		// column of its first row.
		PreparedStatement ps = con.prepareStatement( "SELECT ISEQ FROM SPGERANUM(?,?,?)" );
		ps.setInt( 1, Aplicativo.iCodEmp );
		ps.setInt( 2, codFilial );
		ps.setString( 3, sigla );
		ResultSet rs = ps.executeQuery();
		rs.next();
		int ret = rs.getInt( 1 );
		rs.close();
		ps.close();
		return ret;
	}

	/** Chave estrangeira de três colunas (empresa, filial da tabela, código) a partir de pos; código null grava nulas. */
	private static void chave( PreparedStatement ps, int pos, String tabela, Object codigo ) throws SQLException {

		// Types.NULL is bound at each of the three positions.
		if ( codigo == null ) {
			for ( int i = 0; i < 3; i++ ) {
				ps.setNull( pos + i, Types.NULL );
			}
		}
		else {
			ps.setInt( pos, Aplicativo.iCodEmp );
			// The branch is the master branch of the referenced table, which can differ from one
			// table to another.
			ps.setInt( pos + 1, ListaCampos.getMasterFilial( tabela ) );
			ps.setObject( pos + 2, codigo );
		}
	}

	private static <T> T transacao( Connection con, Trabalho<T> t ) throws SQLException {

		// The caller's auto-commit setting is saved here and restored in finally, whatever the
		// outcome.
		boolean auto = con.getAutoCommit();
		con.setAutoCommit( false );
		try {
			T ret = t.executa();
			con.commit();
			return ret;
		}
		catch ( SQLException | RuntimeException e ) {
			con.rollback();
			throw e;
		}
		finally {
			con.setAutoCommit( auto );
		}
	}
}
