/*
 * Lists each lot whose expiry date falls in the chosen range, optionally for one product, as a
 * fixed-width report with the lot's summed stock balance. The constructor lays out the filters and
 * presets the range. imprimir checks the range, builds the query with an optional product clause
 * and hands imprime a callback that binds the dates and writes one line per row.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.ERelatorioGrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Calendar;
import java.util.Date;

import org.freedom.componentes.JLabelPad;
import org.freedom.componentes.JTextFieldFK;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;

/**
 * Lotes (EQLOTE) que vencem no período, com o saldo de cada um somado dos almoxarifados
 * (EQSALDOLOTE).
 */
public class ERVencLote extends ERelatorioGrade {

	private static final long serialVersionUID = 1L;

	/**
	 * Starting print position of each of the six columns in the 136-character line; the last one,
	 * at 116, leaves 20 characters for the 16-wide balance.
	 */
	private static final int[] COLUNAS = { 0, 14, 36, 46, 108, 116 };

	private JTextFieldPad txtDataIni = new JTextFieldPad( 1, 10, 0 );

	private JTextFieldPad txtDataFim = new JTextFieldPad( 1, 10, 0 );

	private JTextFieldPad txtCodProd = new JTextFieldPad( 4, 10, 0 );

	private JTextFieldFK txtDescProd = new JTextFieldFK( 0, 50, 0 );

	private ListaCampos lcProd = new ListaCampos( this );

	public ERVencLote() {

		super( 136, "+", colunas( COLUNAS, "| Vencimento", "Lote", "  Código", "Descrição do produto", "Unid.", "           Saldo" ) );
		setTitulo( "Vencimentos de Lote" );
		setAtribos( 50, 50, 350, 170 );

		montaFK( lcProd, txtCodProd, txtDescProd, "CodProd", "DescProd", "Cód.prod.", "Descrição do produto", "PRODUTO", "EQ" );

		adic( new JLabelPad( "Vencto. de" ), 7, 0, 100, 20 );
		adic( txtDataIni, 7, 20, 100, 20 );
		adic( new JLabelPad( "até" ), 110, 0, 100, 20 );
		adic( txtDataFim, 110, 20, 100, 20 );
		adic( new JLabelPad( "Cód.prod." ), 7, 40, 80, 20 );
		adic( txtCodProd, 7, 60, 80, 20 );
		adic( new JLabelPad( "Descrição do produto" ), 90, 40, 220, 20 );
		adic( txtDescProd, 90, 60, 220, 20 );

		// The default period runs from today to 30 days later; for example, a form opened on the
		// 1st of a 31-day month ends on the 31st.
		Calendar cal = Calendar.getInstance();
		txtDataIni.setVlrDate( cal.getTime() );
		cal.add( Calendar.DATE, 30 );
		txtDataFim.setVlrDate( cal.getTime() );

	}

	public void imprimir( boolean bVisualizar ) {

		if ( txtDataIni.getVlrString().trim().length() == 0 || txtDataFim.getVlrString().trim().length() == 0 ) {
			Funcoes.mensagemInforma( this, "Informe o período!" );
			txtDataIni.requestFocus();
			return;
		}

		// A blank or zero product code means all products. This flag decides both whether the
		// extra SQL clause is added and whether placeholder 5 is bound, so the two must change
		// together.
		boolean bProd = txtCodProd.getVlrInteger() > 0;

		imprime( bVisualizar, "Vencimentos de Lote", "Erro ao consultar os lotes!", imp -> {
			imp.addSubTitulo( "VENCIMENTO DE " + txtDataIni.getVlrString() + " A " + txtDataFim.getVlrString() );

			PreparedStatement ps = consulta( "SELECT L.VENCTOLOTE, L.CODLOTE, L.CODPROD, P.DESCPROD, P.CODUNID, "
					+ "COALESCE( ( SELECT SUM(S.SLDLOTE) FROM EQSALDOLOTE S WHERE S.CODEMP=L.CODEMP AND S.CODFILIAL=L.CODFILIAL "
					+ "AND S.CODLOTE=L.CODLOTE AND S.CODPROD=L.CODPROD ), 0 ) SLDLOTE "
					+ "FROM EQLOTE L INNER JOIN EQPRODUTO P ON P.CODEMP=L.CODEMP AND P.CODFILIAL=L.CODFILIAL AND P.CODPROD=L.CODPROD "
					+ "WHERE L.CODEMP=? AND L.CODFILIAL=? AND L.VENCTOLOTE BETWEEN ? AND ? " + ( bProd ? "AND L.CODPROD=? " : "" )
					+ "ORDER BY L.VENCTOLOTE, P.DESCPROD, L.CODLOTE", "EQLOTE" );
			// Only placeholders 3 onward are bound here; the company and branch placeholders 1 and
			// 2 are not set in this method.
			ps.setDate( 3, Funcoes.dateToSQLDate( txtDataIni.getVlrDate() ) );
			ps.setDate( 4, Funcoes.dateToSQLDate( txtDataFim.getVlrDate() ) );
			if ( bProd )
				ps.setInt( 5, txtCodProd.getVlrInteger() );
			ResultSet rs = ps.executeQuery();

			// A lot with no EQSALDOLOTE rows still appears, with a balance of 0 from the COALESCE
			// around the subquery; lot code, description and unit are cut to their column widths.
			while ( proxima( imp, rs ) ) {
				linha( imp, colunas( COLUNAS, "| " + Funcoes.sqlDateToStrDate( rs.getDate( "VENCTOLOTE" ) ), Funcoes.copy( rs.getString( "CODLOTE" ), 20 ),
						Funcoes.alinhaDir( rs.getInt( "CODPROD" ), 8 ), Funcoes.copy( rs.getString( "DESCPROD" ), 60 ), Funcoes.copy( rs.getString( "CODUNID" ), 6 ),
						Funcoes.strDecimalToStrCurrency( 16, Aplicativo.casasDec, rs.getString( "SLDLOTE" ) ) ) );
			}
		} );

	}

	public void setConexao( Connection cn ) {

		super.setConexao( cn );
		// The product lookup gets the same connection so it can load the description for a typed
		// code.
		lcProd.setConexao( cn );

	}
}
