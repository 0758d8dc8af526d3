/*
 * Tests copying a sale and an order from the local database to a second Firebird database, built
 * from the schema before the tests, and copying a sale within the same database. The BeforeAll
 * step opens the local connection, recreates the remote database with isql-fb and keeps one JDBC
 * connection to it in a static field. Every test and the remoto helper share that connection, and
 * AfterAll closes it. Each test first calls venda to clear its sale code on both sides and write a
 * fresh local sale. It then runs the copy through Gui.executa or on another thread, and reads the
 * result back with SQL on either side.
 */
package erp.funcoes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import erp.Gui;

import java.io.File;
import java.lang.ProcessBuilder.Redirect;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The sincroniza* functions between this database and a remote one (a second database of this
 * machine's Firebird, made from the schema once per run, plays the registered server), and the copy
 * of a sale within this one, as ECopiaVenda makes it.
 */
class SincronizaTest {

	/**
	 * Path of the remote database; its existence decides whether an old one is dropped before the
	 * new one is created, so each run starts from an empty schema.
	 */
	private static final String REMOTO = "/var/lib/firebird/3.0/data/remoto_teste.fdb";

	/**
	 * Local connection from the application's login; it is the source of every copy.
	 */
	private static Connection con;

	/**
	 * Remote connection, opened once in criaORemoto and used both by the copy code and by the
	 * tests' own reads and writes, so a setting left on it by one test reaches the later ones.
	 */
	private static Connection rem;

	@BeforeAll
	static void criaORemoto() throws Exception {

		con = Gui.login();
		// A database left by an earlier run is dropped first, as CREATE DATABASE fails on an
		// existing file.
		if ( new File( REMOTO ).exists() ) {
			isql( "DROP DATABASE;", "localhost:" + REMOTO );
		}
		isql( "CREATE DATABASE 'localhost:" + REMOTO + "' USER 'SYSDBA' PASSWORD 'masterkey' PAGE_SIZE 8192 DEFAULT CHARACTER SET ISO8859_1;" );
		// Loads the schema script through -i with UTF8 as its input character set; nothing goes on
		// standard input, hence the null.
		isql( null, "-ch", "UTF8", "-i", "src/main/resources/erp/banco/datasystem.sql", "localhost:" + REMOTO );
		// The connection encoding matches the ISO8859_1 default character set the database was
		// created with.
		rem = DriverManager.getConnection( "jdbc:firebirdsql://localhost:3050/" + REMOTO + "?encoding=ISO8859_1", "SYSDBA", "masterkey" );
	}

	@AfterAll
	static void fecha() throws Exception {

		rem.close();
	}

	@Test
	void levaAVendaEOPedidoAoBancoRemoto() throws Exception {

		// Sale 17001 with items of 10.00 and 20.00, total 30.00.
		venda( 17001, 2 );
		Gui.sql( "DELETE FROM VDITPEDIDO WHERE CODEMP=1 AND CODFILIAL=1 AND CODPED=17001" );
		Gui.sql( "DELETE FROM VDPEDIDO WHERE CODEMP=1 AND CODFILIAL=1 AND CODPED=17001" );
		// Order 17001 of customer 17001, with its own status, financial status and block values,
		// which the remote copy does not keep.
		Gui.sql( "INSERT INTO VDPEDIDO (CODEMP, CODFILIAL, CODPED, CODEMPCL, CODFILIALCL, CODCLI, DTEMITPED, STATUSPED, STATUSFIN, BLOQPED, VLRLIQPED) "
				+ "VALUES (1, 1, 17001, 1, 1, 17001, '2026-02-10', 'F', 'P', 'S', 45)" );
		// Items 1 and 2: quantities 2 and 4 at 7.5 give 15 and 30, adding up to the order's 45.
		for ( int it = 1; it <= 2; it++ ) {
			Gui.sql( "INSERT INTO VDITPEDIDO (CODEMP, CODFILIAL, CODPED, CODITPED, CODEMPPD, CODFILIALPD, CODPROD, QTDITPED, PRECOITPED, VLRLIQITPED) "
					+ "VALUES (1, 1, 17001, ?, 1, 1, ?, ?, 7.5, ?)", it, 17000 + it, it * 2, it * 15 );
		}
		// Array cells let the lambdas run by Gui.executa hand back the codes the copies return.
		int[] cod = new int[ 2 ];

		Gui.executa( () -> cod[ 0 ] = FuncoesVendas.sincronizaVenda( con, rem, "V", 17001, true, false ) );
		Gui.executa( () -> cod[ 1 ] = FuncoesPedidos.sincronizaPedido( con, rem, 17001 ) );
		assertEquals( 17001, cod[ 0 ] );
		String venda = "SELECT DOCVENDA||' '||STATUSVENDA||' '||BLOQVENDA||' '||TRIM(CHAVENFECTE)||' '||VLRLIQVENDA FROM VDVENDA WHERE CODEMP=1 AND CODFILIAL=1 "
				+ "AND TIPOVENDA='V' AND CODVENDA=17001";
		// The remote sale keeps the number, status, block flag and access key of the source, and
		// its total of 30.00.
		assertEquals( "40 V3 S 35260217001 30.00", remoto( venda ) );
		// Each of those fields equals the local row's.
		assertEquals( Gui.valor( venda ), remoto( venda ) );
		assertEquals( "1 17001 10.00|2 17002 20.00", remoto( "SELECT LIST(CODITVENDA||' '||CODPROD||' '||VLRLIQITVENDA, '|') FROM (SELECT * FROM VDITVENDA "
				+ "WHERE CODEMP=1 AND CODFILIAL=1 AND TIPOVENDA='V' AND CODVENDA=17001 ORDER BY CODITVENDA)" ) );
		// The remote order is looked up by the code sincronizaPedido returned, with today's
		// emission date and status values other than the source's.
		assertEquals( "17001 * A N 45.00", remoto( "SELECT CODCLI||' '||STATUSPED||' '||STATUSFIN||' '||BLOQPED||' '||VLRLIQPED FROM VDPEDIDO WHERE CODEMP=1 "
				+ "AND CODFILIAL=1 AND CODPED=? AND DTEMITPED=CURRENT_DATE", cod[ 1 ] ) );
		// The derived table orders the items by CODITPED so that LIST joins them in item order.
		assertEquals( "1 17001 15.00|2 17002 30.00", remoto( "SELECT LIST(CODITPED||' '||CODPROD||' '||VLRLIQITPED, '|') FROM (SELECT * FROM VDITPEDIDO "
				+ "WHERE CODEMP=1 AND CODFILIAL=1 AND CODPED=? ORDER BY CODITPED)", cod[ 1 ] ) );
		// The source stays as it was.
		assertEquals( "F S", Gui.valor( "SELECT STATUSPED||' '||BLOQPED FROM VDPEDIDO WHERE CODEMP=1 AND CODFILIAL=1 AND CODPED=17001" ) );
	}

	@Test
	void aCopiaQueFalhaNaoDeixaNadaNoDestino() throws Exception {

		// venda also clears 17002 on the remote before the conflicting item is written there.
		venda( 17002, 2 );
		// The remote already has item 2 of that sale: the copy's second item can't be written.
		rem.createStatement().executeUpdate( "INSERT INTO VDITVENDA (CODEMP, CODFILIAL, TIPOVENDA, CODVENDA, CODITVENDA, CODPROD) VALUES (1, 1, 'V', 17002, 2, 1)" );

		// The copy runs on another thread so that the test thread can answer the error message it
		// shows; cod.get then waits for its return value.
		CompletableFuture< Integer > cod = CompletableFuture.supplyAsync( () -> FuncoesVendas.sincronizaVenda( con, rem, "V", 17002, true, false ) );
		assertTrue( Gui.responde( "OK" ).startsWith( "Erro ao copiar a venda 17002!" ) );
		// A failed copy returns 0 instead of a code.
		assertEquals( 0, cod.get() );
		// No remote header is left, and the only remote item is the one written beforehand, so the
		// copy's item 1 was undone along with the header.
		assertEquals( null, remoto( "SELECT CODVENDA FROM VDVENDA WHERE CODEMP=1 AND CODFILIAL=1 AND TIPOVENDA='V' AND CODVENDA=17002" ) );
		assertEquals( "2", remoto( "SELECT LIST(CODITVENDA) FROM VDITVENDA WHERE CODEMP=1 AND CODFILIAL=1 AND TIPOVENDA='V' AND CODVENDA=17002" ) );
		// After the failure rem is back in auto-commit, which the direct updates on rem in other
		// tests depend on.
		assertTrue( rem.getAutoCommit() );
	}

	@Test
	void aCopiaNaMesmaBaseTemONumeroSeguinteDaSerieESemNFe() throws Exception {

		venda( 17003, 2 );
		// Sets the series counter to 41 whether or not its row exists, so the copy's number is 42
		// on every run.
		Gui.sql( "UPDATE OR INSERT INTO LFSERIE (CODEMP, CODFILIAL, SERIE, CODDOCFISC, DOCSERIE) VALUES (1, 1, 'S17', '55', 41) MATCHING (CODEMP, CODFILIAL, SERIE)" );
		int[] cod = new int[ 1 ];

		// Copies within con, which is both source and target, with the two flags the other way
		// round.
		Gui.executa( () -> cod[ 0 ] = FuncoesVendas.sincronizaVenda( con, con, "V", 17003, false, true ) );
		try {
			// The copy gets number 42, status V1, block flag N, EMMANUT S, CODSITDOC 00, no access
			// key (shown as '-'), today's date and the same 30.00.
			assertEquals( "42 V1 N S 00 - 30.00", Gui.valor( "SELECT DOCVENDA||' '||STATUSVENDA||' '||BLOQVENDA||' '||EMMANUT||' '||CODSITDOC||' '"
					+ "||TRIM(COALESCE(CHAVENFECTE, '-'))||' '||VLRLIQVENDA FROM VDVENDA WHERE CODEMP=1 AND CODFILIAL=1 AND TIPOVENDA='V' AND CODVENDA=? "
					+ "AND DTEMITVENDA=CURRENT_DATE", cod[ 0 ] ) );
			// The counter has moved on to the number the copy took.
			assertEquals( 42, Gui.valor( "SELECT DOCSERIE FROM LFSERIE WHERE CODEMP=1 AND CODFILIAL=1 AND SERIE='S17'" ) );
			assertEquals( "1 17001 S|2 17002 S", Gui.valor( "SELECT LIST(CODITVENDA||' '||CODPROD||' '||EMMANUT, '|') FROM (SELECT * FROM VDITVENDA "
					+ "WHERE CODEMP=1 AND CODFILIAL=1 AND TIPOVENDA='V' AND CODVENDA=? ORDER BY CODITVENDA)", cod[ 0 ] ) );
		}
		finally {
			// The copy is removed even when an assertion fails, so copies with new codes don't
			// pile up from run to run.
			Gui.sql( "DELETE FROM VDITVENDA WHERE CODEMP=1 AND CODFILIAL=1 AND TIPOVENDA='V' AND CODVENDA=?", cod[ 0 ] );
			Gui.sql( "DELETE FROM VDVENDA WHERE CODEMP=1 AND CODFILIAL=1 AND TIPOVENDA='V' AND CODVENDA=?", cod[ 0 ] );
		}
	}

	/** Sale codVenda of series S17, number 40, authorised, with items 1..itens of 10.00 each, here; none of that code on the remote. */
	private static void venda( int codVenda, int itens ) throws Exception {

		// Clears the code on both databases, items before the header; the statement is built as
		// plain text because codVenda is an int.
		for ( String tab : new String[] { "VDITVENDA", "VDVENDA" } ) {
			String del = "DELETE FROM " + tab + " WHERE CODEMP=1 AND CODFILIAL=1 AND TIPOVENDA='V' AND CODVENDA=" + codVenda;
			Gui.sql( del );
			rem.createStatement().executeUpdate( del );
		}
		// The header total is itens*(itens+1)*5, the sum of items worth 10, 20 and so on: for 2
		// items, 2*3*5 = 30.
		Gui.sql( "INSERT INTO VDVENDA (CODEMP, CODFILIAL, TIPOVENDA, CODVENDA, CODEMPCL, CODFILIALCL, CODCLI, CODDOCFISC, SERIE, DOCVENDA, CHAVENFECTE, "
				+ "DTEMITVENDA, STATUSVENDA, BLOQVENDA, VLRPRODVENDA, VLRLIQVENDA) VALUES (1, 1, 'V', ?, 1, 1, 17001, '55', 'S17', 40, '35260217001', "
				+ "'2026-02-10', 'V3', 'S', ?, ?)", codVenda, itens * ( itens + 1 ) * 5, itens * ( itens + 1 ) * 5 );
		for ( int it = 1; it <= itens; it++ ) {
			// Item it has quantity it at 10.00, so its value is it*10.
			Gui.sql( "INSERT INTO VDITVENDA (CODEMP, CODFILIAL, TIPOVENDA, CODVENDA, CODITVENDA, CODEMPPD, CODFILIALPD, CODPROD, QTDITVENDA, PRECOITVENDA, "
					+ "VLRPRODITVENDA, VLRLIQITVENDA) VALUES (1, 1, 'V', ?, ?, 1, 1, ?, ?, 10, ?, ?)", codVenda, it, 17000 + it, it, it * 10, it * 10 );
		}
	}

	/**
	 * Runs a query on the remote with the parameters bound in order, and returns the first column
	 * of the first row as text, or null when no row comes back.
	 */
	private static String remoto( String sql, Object... params ) throws Exception {

		try ( PreparedStatement ps = rem.prepareStatement( sql ) ) {
			for ( int i = 0; i < params.length; i++ ) {
				ps.setObject( i + 1, params[ i ] );
			}
			try ( ResultSet rs = ps.executeQuery() ) {
				return rs.next() ? rs.getString( 1 ) : null;
			}
		}
	}

	/** Runs isql-fb as SYSDBA with those arguments, the statements (when given) on its input. */
	private static void isql( String comandos, String... args ) throws Exception {

		// -b stops isql at the first error and -q keeps it quiet; the credentials come before the
		// caller's arguments, the last of which is the database.
		ProcessBuilder pb = new ProcessBuilder( "isql-fb", "-b", "-q", "-user", "SYSDBA", "-password", "masterkey" );
		pb.command().addAll( java.util.List.of( args ) );
		// isql reads its statements from a temporary file given as standard input; with no
		// commands the file is empty.
		File entrada = File.createTempFile( "isql", ".sql" );
		Files.write( entrada.toPath(), ( comandos == null ? "" : comandos + "\n" ).getBytes( StandardCharsets.UTF_8 ) );
		// Error output is merged into standard output, and both go to the test's console.
		Process p = pb.redirectInput( entrada ).redirectErrorStream( true ).redirectOutput( Redirect.INHERIT ).start();
		// A non-zero exit fails the set-up, with a message naming the arguments.
		assertEquals( 0, p.waitFor(), "isql-fb " + String.join( " ", args ) );
		entrada.delete();
	}
}
