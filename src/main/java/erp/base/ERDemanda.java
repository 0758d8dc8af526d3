/*
 * Sums each product's stock exits over a chosen period, optionally for one group, and prints the
 * sum with a 30-day average and the product's current balance. imprimir first checks the dates and
 * counts the days in the period. It then builds and binds the query, adding the group condition
 * and its parameter only when a group code is typed. setConexao gives the group lookup its
 * connection.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.ERelatorioGrade;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;

import org.freedom.componentes.JLabelPad;
import org.freedom.componentes.JTextFieldFK;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;

/**
 * Demanda dos produtos: as saídas de estoque do período (sem as transferências entre
 * almoxarifados), a média de 30 dias e o saldo atual.
 */
public class ERDemanda extends ERelatorioGrade {

	private static final long serialVersionUID = 1L;

	private static final int[] COLUNAS = { 0, 12, 74, 82, 99, 116 };

	private JTextFieldPad txtDataIni = new JTextFieldPad( 1, 10, 0 );

	private JTextFieldPad txtDataFim = new JTextFieldPad( 1, 10, 0 );

	private JTextFieldPad txtCodGrup = new JTextFieldPad( 0, 14, 0 );

	private JTextFieldFK txtDescGrup = new JTextFieldFK( 0, 50, 0 );

	/**
	 * Group lookup behind the optional filter. Its description is also printed in the subtitle.
	 */
	private ListaCampos lcGrup = new ListaCampos( this );

	public ERDemanda() {

		super( 136, "+", colunas( COLUNAS, "| Código", "Descrição do produto", "Unid.", "  Saídas período", " Média (30 dias)", "     Saldo atual" ) );
		setTitulo( "Demanda" );
		setAtribos( 50, 50, 350, 170 );

		montaFK( lcGrup, txtCodGrup, txtDescGrup, "CodGrup", "DescGrup", "Cód.grupo", "Descrição do grupo", "GRUPO", "EQ" );

		adic( new JLabelPad( "Data inicial" ), 7, 0, 100, 20 );
		adic( txtDataIni, 7, 20, 100, 20 );
		adic( new JLabelPad( "Data final" ), 110, 0, 100, 20 );
		adic( txtDataFim, 110, 20, 100, 20 );
		adic( new JLabelPad( "Cód.grupo" ), 7, 40, 100, 20 );
		adic( txtCodGrup, 7, 60, 100, 20 );
		adic( new JLabelPad( "Descrição do grupo" ), 110, 40, 200, 20 );
		adic( txtDescGrup, 110, 60, 200, 20 );

		// Both dates start as today, so the default report covers a single day.
		txtDataIni.setVlrDate( new Date() );
		txtDataFim.setVlrDate( new Date() );

	}

	public void imprimir( boolean bVisualizar ) {

		if ( txtDataIni.getVlrString().trim().length() == 0 || txtDataFim.getVlrString().trim().length() == 0 ) {
			Funcoes.mensagemInforma( this, "Informe o período!" );
			txtDataIni.requestFocus();
			return;
		}

		// Read once before the report runs. The same flag adds the SQL condition and decides
		// whether placeholder 7 is bound; if these disagreed, the statement would have an unbound
		// or surplus parameter.
		boolean bGrupo = txtCodGrup.getVlrString().trim().length() > 0;
		// The +1 counts both ends of the period, matching the inclusive BETWEEN in the query. A
		// period that comes out at zero days or fewer is rejected before any query runs.
		int iDias = Funcoes.dataDiff( txtDataIni.getVlrDate(), txtDataFim.getVlrDate() ) + 1;
		if ( iDias <= 0 ) {
			Funcoes.mensagemInforma( this, "A data final deve ser igual ou posterior à inicial!" );
			return;
		}

		imprime( bVisualizar, "Demanda", "Erro ao consultar as movimentações!", imp -> {
			imp.addSubTitulo( "PERÍODO: " + txtDataIni.getVlrString() + " A " + txtDataFim.getVlrString()
					+ ( bGrupo ? "  GRUPO: " + txtCodGrup.getVlrString().trim() + " - " + txtDescGrup.getVlrString().trim() : "" ) );

			// Only movements flagged as stock and of exit type are counted. IS DISTINCT FROM also
			// keeps movements with no type, and works when the preference has no type set; in both
			// cases a plain <> would drop the rows, because a comparison with NULL is never true.
			// Placeholders 1 and 2 are left to consulta.
			PreparedStatement ps = consulta( "SELECT P.CODPROD, P.DESCPROD, P.CODUNID, COALESCE(P.SLDPROD,0) SLDPROD, SUM(M.QTDMOVPROD) QTD "
					+ "FROM EQMOVPROD M INNER JOIN EQPRODUTO P ON P.CODEMP=M.CODEMPPD AND P.CODFILIAL=M.CODFILIALPD AND P.CODPROD=M.CODPROD "
					+ "WHERE M.CODEMP=? AND M.CODFILIAL=? AND M.ESTOQMOVPROD='S' AND M.TIPOMOVPROD='S' AND M.DTMOVPROD BETWEEN ? AND ? "
					+ "AND M.CODTIPOMOV IS DISTINCT FROM ( SELECT CODTIPOMOV10 FROM SGPREFERE1 WHERE CODEMP=? AND CODFILIAL=? ) "
					+ ( bGrupo ? "AND P.CODGRUP=? " : "" ) + "GROUP BY P.CODPROD, P.DESCPROD, P.CODUNID, P.SLDPROD ORDER BY P.DESCPROD", "EQMOVPROD" );
			ps.setDate( 3, Funcoes.dateToSQLDate( txtDataIni.getVlrDate() ) );
			ps.setDate( 4, Funcoes.dateToSQLDate( txtDataFim.getVlrDate() ) );
			// Placeholders 5 and 6 point the subquery at the preference row of the current
			// company, using the master branch of SGPREFERE1.
			ps.setInt( 5, Aplicativo.iCodEmp );
			ps.setInt( 6, ListaCampos.getMasterFilial( "SGPREFERE1" ) );
			if ( bGrupo )
				ps.setString( 7, txtCodGrup.getVlrString().trim() );
			ResultSet rs = ps.executeQuery();

			while ( proxima( imp, rs ) ) {
				BigDecimal bQtd = rs.getBigDecimal( "QTD" );
				// Scales the period total to 30 days with five decimals, rounding half up. For
				// example, 45 units over 15 days give 45 × 30 / 15 = 90, and over 7 days they give
				// 192.85714.
				BigDecimal bMedia = bQtd.multiply( new BigDecimal( 30 ) ).divide( new BigDecimal( iDias ), 5, RoundingMode.HALF_UP );
				linha( imp, colunas( COLUNAS, "| " + rs.getInt( "CODPROD" ), Funcoes.copy( rs.getString( "DESCPROD" ), 60 ), Funcoes.copy( rs.getString( "CODUNID" ), 6 ),
						Funcoes.strDecimalToStrCurrency( 16, Aplicativo.casasDec, bQtd.toPlainString() ),
						Funcoes.strDecimalToStrCurrency( 16, Aplicativo.casasDec, bMedia.toPlainString() ),
						Funcoes.strDecimalToStrCurrency( 16, Aplicativo.casasDec, rs.getString( "SLDPROD" ) ) ) );
			}
		} );

	}

	public void setConexao( Connection cn ) {

		super.setConexao( cn );
		lcGrup.setConexao( cn );

	}
}
