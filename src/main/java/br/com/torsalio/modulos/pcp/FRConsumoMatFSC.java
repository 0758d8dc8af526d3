/*
 * Sums, per product, the stock exits in the period that are tied to an OP or an RMA, both quantity
 * and cost. It prints one line per product and the overall cost total. The flow is the same
 * check-period, query, line-per-row, total sequence as the other period reports.
 */
package br.com.torsalio.modulos.pcp;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.ERelatorioGrade;

import java.math.BigDecimal;
import java.sql.ResultSet;

/**
 * Consumo de matéria-prima: o que saiu do estoque no período para a produção (OPs finalizadas e
 * baixas de RMA), somado por produto, com a quantidade e o custo.
 */
public class FRConsumoMatFSC extends ERelatorioGrade {

	private static final long serialVersionUID = 1L;

	public FRConsumoMatFSC() {

		super( "| " + Funcoes.copy( "Cód.prod.", 9 ) + " | " + Funcoes.copy( "Descrição do produto", 75 ) + " | " + Funcoes.copy( "Unid.", 6 )
				+ " | " + Funcoes.alinhaDir( "Quantidade", 15 ) + " | " + Funcoes.alinhaDir( "Custo", 15 ) );
		setTitulo( "Consumo de Matéria-Prima" );
		setAtribos( 80, 80, 250, 140 );
		adicPeriodo( "De" );

	}

	public void imprimir( boolean bVisualizar ) {

		if ( semPeriodo() )
			return;

		imprime( bVisualizar, "Relatório de Consumo de Matéria-Prima", "Erro ao consultar o consumo de matéria-prima!", imp -> {
			imp.addSubTitulo( periodo() );
			BigDecimal bTotal = BigDecimal.ZERO;

			// Each movement's cost is its quantity times CUSTOMPMMOVPROD, with a missing cost
			// taken as zero; for example, 10 units at 2.50 plus 4 units with no cost give 25.00.
			// Only exits ('S') that move stock count.
			ResultSet rs = consulta( "SELECT M.CODPROD, P.DESCPROD, P.CODUNID, SUM(M.QTDMOVPROD) AS QTD, "
					+ "SUM(M.QTDMOVPROD * COALESCE(M.CUSTOMPMMOVPROD,0)) AS CUSTO FROM EQMOVPROD M "
					+ "LEFT JOIN EQPRODUTO P ON P.CODEMP=M.CODEMPPD AND P.CODFILIAL=M.CODFILIALPD AND P.CODPROD=M.CODPROD "
					+ "WHERE M.CODEMP=? AND M.CODFILIAL=? AND M.DTMOVPROD BETWEEN ? AND ? AND M.TIPOMOVPROD='S' AND M.ESTOQMOVPROD='S' "
					+ "AND ( M.CODOP IS NOT NULL OR M.CODRMA IS NOT NULL ) GROUP BY M.CODPROD, P.DESCPROD, P.CODUNID ORDER BY P.DESCPROD", "EQMOVPROD" ).executeQuery();

			while ( proxima( imp, rs ) ) {
				// Cost is printed with 2 decimals, while quantity uses the application's decimal
				// places.
				linha( imp, "| " + Funcoes.alinhaDir( rs.getInt( "CODPROD" ), 9 ) + " | " + Funcoes.copy( rs.getString( "DESCPROD" ), 75 )
						+ " | " + Funcoes.copy( rs.getString( "CODUNID" ), 6 ) + " | " + Funcoes.strDecimalToStrCurrency( 15, Aplicativo.casasDec, rs.getString( "QTD" ) )
						+ " | " + Funcoes.strDecimalToStrCurrency( 15, 2, rs.getString( "CUSTO" ) ) );
				bTotal = bTotal.add( rs.getBigDecimal( "CUSTO" ) );
			}

			// 119 is the header width before the Custo column (2+9+3+75+3+6+3+15+3).
			total( imp, "| Custo total", 119, Funcoes.strDecimalToStrCurrency( 15, 2, bTotal.toString() ) );
		} );

	}
}
