/*
 * Lists the OPs finished ('FN') with a manufacturing date in the period. Each line shows the cost
 * of the stock exits linked to the OP and that cost divided by the planned quantity, and the
 * report ends with the total cost. A correlated subquery computes each OP's cost, so the result
 * has one row per OP.
 */
package br.com.torsalio.modulos.pcp;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.ERelatorioGrade;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;

/**
 * Custo de produção: as OPs finalizadas no período com o custo dos materiais que saíram do estoque
 * para elas e o custo por unidade produzida.
 */
public class FRCustoProducao extends ERelatorioGrade {

	private static final long serialVersionUID = 1L;

	public FRCustoProducao() {

		super( "| " + Funcoes.copy( "Nº OP", 8 ) + " | " + Funcoes.copy( "Fabricação", 10 ) + " | " + Funcoes.copy( "Descrição do produto", 54 )
				+ " | " + Funcoes.alinhaDir( "Quantidade", 15 ) + " | " + Funcoes.alinhaDir( "Custo materiais", 15 ) + " | " + Funcoes.alinhaDir( "Custo unitário", 15 ) );
		setTitulo( "Custo de Produção" );
		setAtribos( 80, 80, 250, 140 );
		adicPeriodo( "De" );

	}

	public void imprimir( boolean bVisualizar ) {

		if ( semPeriodo() )
			return;

		imprime( bVisualizar, "Relatório de Custo de Produção", "Erro ao consultar o custo de produção!", imp -> {
			imp.addSubTitulo( periodo() );
			BigDecimal bTotal = BigDecimal.ZERO;

			// The cost sums quantity times CUSTOMPMMOVPROD over the OP's exits ('S'); COALESCE
			// turns an OP with no exits into 0.
			ResultSet rs = consulta( "SELECT O.CODOP, O.DTFABROP, P.DESCPROD, O.QTDPREVOP, "
					+ "COALESCE( ( SELECT SUM(M.QTDMOVPROD * M.CUSTOMPMMOVPROD) FROM EQMOVPROD M WHERE M.CODEMPOP=O.CODEMP AND M.CODFILIALOP=O.CODFILIAL "
					+ "AND M.CODOP=O.CODOP AND M.TIPOMOVPROD='S' ), 0 ) AS CUSTOOP FROM PPOP O "
					+ "LEFT JOIN EQPRODUTO P ON P.CODEMP=O.CODEMPPD AND P.CODFILIAL=O.CODFILIALPD AND P.CODPROD=O.CODPROD "
					+ "WHERE O.CODEMP=? AND O.CODFILIAL=? AND O.SITOP='FN' AND O.DTFABROP BETWEEN ? AND ? ORDER BY O.DTFABROP, O.CODOP", "PPOP" ).executeQuery();

			while ( proxima( imp, rs ) ) {
				BigDecimal bQtd = rs.getBigDecimal( "QTDPREVOP" );
				BigDecimal bCusto = rs.getBigDecimal( "CUSTOOP" );
				// Unit cost is cost divided by planned quantity, at 5 decimals rounded half up;
				// for example, 1000.00 over 3 gives 333.33333. A null or zero quantity yields 0
				// instead of a division.
				BigDecimal bUnit = bQtd != null && bQtd.signum() > 0 ? bCusto.divide( bQtd, 5, RoundingMode.HALF_UP ) : BigDecimal.ZERO;
				// Cost prints with 2 decimals and unit cost with 4.
				linha( imp, "| " + Funcoes.alinhaDir( rs.getInt( "CODOP" ), 8 ) + " | " + Funcoes.sqlDateToStrDate( rs.getDate( "DTFABROP" ) )
						+ " | " + Funcoes.copy( rs.getString( "DESCPROD" ), 54 ) + " | " + Funcoes.strDecimalToStrCurrency( 15, Aplicativo.casasDec, String.valueOf( bQtd ) )
						+ " | " + Funcoes.strDecimalToStrCurrency( 15, 2, bCusto.toString() ) + " | " + Funcoes.strDecimalToStrCurrency( 15, 4, bUnit.toString() ) );
				bTotal = bTotal.add( bCusto );
			}

			// 101 is the header width before the Custo materiais column (2+8+3+10+3+54+3+15+3).
			total( imp, "| Custo total", 101, Funcoes.strDecimalToStrCurrency( 15, 2, bTotal.toString() ) );
		} );

	}
}
