/*
 * Production balance report. It groups the stock-affecting movements (ESTOQMOVPROD 'S') dated in
 * the period and linked to either an order or an RMA, printing one line per product. Movements of
 * type 'E' count as produced and all others as consumed; the difference is produced minus
 * consumed. Running sums feed a final totals row.
 */
package br.com.torsalio.modulos.pcp;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.ERelatorioGrade;

import java.math.BigDecimal;
import java.sql.ResultSet;

/**
 * Balanço de produção: por produto, o que entrou no estoque produzido pelas OPs no período e o que
 * saiu consumido pela produção (OPs e baixas de RMA), e a diferença.
 */
public class FRBalancoProdFSC extends ERelatorioGrade {

	private static final long serialVersionUID = 1L;

	public FRBalancoProdFSC() {

		super( "| " + Funcoes.copy( "Cód.prod.", 9 ) + " | " + Funcoes.copy( "Descrição do produto", 57 ) + " | " + Funcoes.copy( "Unid.", 6 )
				+ " | " + Funcoes.alinhaDir( "Produzido", 15 ) + " | " + Funcoes.alinhaDir( "Consumido", 15 ) + " | " + Funcoes.alinhaDir( "Diferença", 15 ) );
		setTitulo( "Balanço de Produção" );
		setAtribos( 80, 80, 250, 140 );
		adicPeriodo( "De" );

	}

	public void imprimir( boolean bVisualizar ) {

		if ( semPeriodo() )
			return;

		imprime( bVisualizar, "Relatório de Balanço de Produção", "Erro ao consultar o balanço de produção!", imp -> {
			imp.addSubTitulo( periodo() );
			BigDecimal bTotal = BigDecimal.ZERO;
			BigDecimal bTotCons = BigDecimal.ZERO;

			// IIF sends each movement to one of the two sums. Example: a product with an entry of
			// 100 and an exit of 30 prints 100 produced, 30 consumed and 70 difference.
			ResultSet rs = consulta( "SELECT M.CODPROD, P.DESCPROD, P.CODUNID, SUM(IIF(M.TIPOMOVPROD='E', M.QTDMOVPROD, 0)) AS QTDPROD, "
					+ "SUM(IIF(M.TIPOMOVPROD='E', 0, M.QTDMOVPROD)) AS QTDCONS FROM EQMOVPROD M "
					+ "LEFT JOIN EQPRODUTO P ON P.CODEMP=M.CODEMPPD AND P.CODFILIAL=M.CODFILIALPD AND P.CODPROD=M.CODPROD "
					+ "WHERE M.CODEMP=? AND M.CODFILIAL=? AND M.DTMOVPROD BETWEEN ? AND ? AND M.ESTOQMOVPROD='S' "
					+ "AND ( M.CODOP IS NOT NULL OR M.CODRMA IS NOT NULL ) GROUP BY M.CODPROD, P.DESCPROD, P.CODUNID ORDER BY P.DESCPROD", "EQMOVPROD" ).executeQuery();

			while ( proxima( imp, rs ) ) {
				linha( imp, "| " + Funcoes.alinhaDir( rs.getInt( "CODPROD" ), 9 ) + " | " + Funcoes.copy( rs.getString( "DESCPROD" ), 57 )
						+ " | " + Funcoes.copy( rs.getString( "CODUNID" ), 6 ) + " | " + Funcoes.strDecimalToStrCurrency( 15, Aplicativo.casasDec, rs.getString( "QTDPROD" ) )
						+ " | " + Funcoes.strDecimalToStrCurrency( 15, Aplicativo.casasDec, rs.getString( "QTDCONS" ) ) + " | "
						+ Funcoes.strDecimalToStrCurrency( 15, Aplicativo.casasDec, rs.getBigDecimal( "QTDPROD" ).subtract( rs.getBigDecimal( "QTDCONS" ) ).toString() ) );
				// The totals add up the same two values that were printed, so the totals row
				// equals the sum of the lines.
				bTotal = bTotal.add( rs.getBigDecimal( "QTDPROD" ) );
				bTotCons = bTotCons.add( rs.getBigDecimal( "QTDCONS" ) );
			}

			// 83 equals the width of the first three columns with their separators
			// (2+9+3+57+3+6+3). This places the totals under the quantity columns.
			total( imp, "| Totais", 83, Funcoes.strDecimalToStrCurrency( 15, Aplicativo.casasDec, bTotal.toString() ) + " | "
					+ Funcoes.strDecimalToStrCurrency( 15, Aplicativo.casasDec, bTotCons.toString() ) + " | "
					+ Funcoes.strDecimalToStrCurrency( 15, Aplicativo.casasDec, bTotal.subtract( bTotCons ).toString() ) );
		} );

	}
}
