package erp.telas;

import erp.funcoes.Funcoes;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Calendar;

import org.freedom.componentes.ImprimeOS;
import org.freedom.componentes.JLabelPad;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;

/**
 * Relatório em texto numa grade de 136 colunas (ou de outra largura) com o cabeçalho das colunas, a
 * quebra de página e o fecho, e o período De/Até quando a tela o tem.
 */
public abstract class ERelatorioGrade extends ERelatorio {

	private static final long serialVersionUID = 1L;

	/** O período, nulo quando a tela não o tem (adicPeriodo). */
	protected JTextFieldPad txtDataini;

	protected JTextFieldPad txtDatafim;

	private final int iLargura;

	private final String sCanto;

	private final String sLinha;

	private final String sColunas;

	private int linPag;

	/** O que cada listagem imprime entre o cabeçalho do relatório e o fecho da grade. */
	protected interface Corpo {

		void imprime( ImprimeOS imp ) throws SQLException;
	}

	/** sColunas: a linha dos títulos das colunas. */
	protected ERelatorioGrade( String sColunas ) {

		// A 136-column grid whose top border has "|" corners.
		this( 136, "|", sColunas );
	}

	/** iLargura: as colunas da grade, comprimidas quando passam de 80; sCanto: o da borda de cima da grade ("|" ou "+"). */
	protected ERelatorioGrade( int iLargura, String sCanto, String sColunas ) {

		this.iLargura = iLargura;
		this.sCanto = sCanto;
		this.sColunas = sColunas;
		// Two columns less than iLargura, so "+" + sLinha + "+" fills exactly iLargura. For 136
		// that is 134 dashes.
		sLinha = Funcoes.replicate( "-", iLargura - 2 );
	}

	/** Os textos, cada um a partir da sua coluna, numa linha como a que o ImprimeOS faz com say. */
	protected static String colunas( int[] iCols, String... sTextos ) {

		StringBuilder sb = new StringBuilder();
		for ( int i = 0; i < sTextos.length; i++ ) {
			// Pads with spaces up to the column. Text already there is overwritten: columns {0, 5}
			// with "Código" and "X" give "CódigX".
			while ( sb.length() < iCols[ i ] )
				sb.append( ' ' );
			sb.replace( iCols[ i ], iCols[ i ] + sTextos[ i ].length(), sTextos[ i ] );
		}
		return sb.toString();
	}

	/** Põe o período no alto da tela, do primeiro dia do mês até hoje. */
	protected void adicPeriodo( String sRotulo ) {

		txtDataini = new JTextFieldPad( 1, 10, 0 );
		txtDatafim = new JTextFieldPad( 1, 10, 0 );
		adic( new JLabelPad( sRotulo ), 7, 0, 100, 20 );
		adic( txtDataini, 7, 20, 100, 20 );
		adic( new JLabelPad( "Até" ), 110, 0, 100, 20 );
		adic( txtDatafim, 110, 20, 100, 20 );

		Calendar cal = Calendar.getInstance();
		txtDatafim.setVlrDate( cal.getTime() );
		// On the first day of the month, both dates are the same day.
		cal.set( Calendar.DAY_OF_MONTH, 1 );
		txtDataini.setVlrDate( cal.getTime() );
	}

	/** Avisa quando falta uma das datas. */
	protected boolean semPeriodo() {

		if ( txtDataini.getVlrDate() != null && txtDatafim.getVlrDate() != null )
			return false;
		Funcoes.mensagemInforma( this, "Informe o período!" );
		txtDataini.requestFocus();
		return true;
	}

	protected String periodo() {

		return "Período: " + txtDataini.getVlrString() + " a " + txtDatafim.getVlrString();
	}

	/** A consulta com a empresa e a filial de sTabela nos parâmetros 1 e 2 e, quando a tela o tem, o período nos 3 e 4. */
	protected PreparedStatement consulta( String sSql, String sTabela ) throws SQLException {

		PreparedStatement ps = con.prepareStatement( sSql );
		ps.setInt( 1, Aplicativo.iCodEmp );
		ps.setInt( 2, ListaCampos.getMasterFilial( sTabela ) );
		// sSql must have date placeholders 3 and 4 exactly when adicPeriodo was called, and only 1
		// and 2 otherwise.
		if ( txtDataini != null ) {
			ps.setDate( 3, Funcoes.dateToSQLDate( txtDataini.getVlrDate() ) );
			ps.setDate( 4, Funcoes.dateToSQLDate( txtDatafim.getVlrDate() ) );
		}
		return ps;
	}

	/** Imprime o relatório sTitulo, fecha a grade, grava e mostra ou imprime; sErro é o aviso de erro na consulta. */
	protected void imprime( boolean bVisualizar, String sTitulo, String sErro, Corpo corpo ) {

		ImprimeOS imp = new ImprimeOS( "", con );
		// One line short of the page, leaving room for the border that closes the grid at each
		// page break.
		linPag = imp.verifLinPag() - 1;

		try {
			imp.limpaPags();
			imp.montaCab();
			imp.setTitulo( sTitulo );
			corpo.imprime( imp );
			// Closes the grid under the last row.
			imp.say( imp.pRow() + 1, 0, "+" + sLinha + "+" );
			imp.eject();
			imp.fechaGravacao();

			// JDBC's commit fails in auto-commit mode, so it is called only when auto-commit is
			// off.
			if ( !con.getAutoCommit() )
				con.commit();

		} catch ( SQLException err ) {
			Funcoes.mensagemErro( this, sErro + "\n" + err.getMessage(), true, con, err );
		}

		// Runs even after a query error, showing or printing what was written up to then.
		if ( bVisualizar )
			imp.preview( this );
		else
			imp.print();
	}

	/** Avança rs, quebrando a página cheia e pondo o cabeçalho no alto dela; no fim fecha a consulta. */
	protected boolean proxima( ImprimeOS imp, ResultSet rs ) throws SQLException {

		// At the end it closes rs and its statement, so a Corpo must not close them. An empty
		// result still gets the grid header.
		if ( !rs.next() ) {
			Statement ps = rs.getStatement();
			rs.close();
			ps.close();
			if ( imp.pRow() == 0 )
				cabecalho( imp );
			return false;
		}
		// When the page is full: close the grid, count a new page, eject. The header is then put
		// at the top of the new page.
		if ( imp.pRow() >= linPag ) {
			imp.say( imp.pRow() + 1, 0, "+" + sLinha + "+" );
			imp.incPags();
			imp.eject();
		}
		if ( imp.pRow() == 0 )
			cabecalho( imp );
		return true;
	}

	protected void cabecalho( ImprimeOS imp ) {

		// Compressed print when the grid is wider than 80 columns.
		imp.impCab( iLargura, iLargura > 80 );
		imp.say( imp.pRow() + 1, 0, sCanto + sLinha + sCanto );
		linha( imp, sColunas );
		imp.say( imp.pRow() + 1, 0, "|" + sLinha + "|" );
	}

	protected void linha( ImprimeOS imp, String sTexto ) {

		linha( imp, sTexto, 0, null );
	}

	/** Uma linha da grade: o texto e, quando há, o valor na coluna iCol. */
	protected void linha( ImprimeOS imp, String sTexto, int iCol, String sValor ) {

		imp.say( imp.pRow() + 1, 0, sTexto );
		// The value goes on the same row as the text.
		if ( sValor != null )
			imp.say( imp.pRow(), iCol, sValor );
		// The right border is at the last column, 135 for a 136-column grid.
		imp.say( imp.pRow(), iLargura - 1, "|" );
	}

	/** A linha de totais, separada da grade. */
	protected void total( ImprimeOS imp, String sTexto, int iCol, String sValor ) {

		imp.say( imp.pRow() + 1, 0, "|" + sLinha + "|" );
		linha( imp, sTexto, iCol, sValor );
	}
}
