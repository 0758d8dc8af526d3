/*
 * Uses the same finished-OP filter as the per-OP production report but groups by product. Each
 * line shows the number of OPs and the sum of their planned quantities, and a grand total follows.
 */
package br.com.torsalio.modulos.pcp;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.ERelatorioGrade;

import java.math.BigDecimal;
import java.sql.ResultSet;

/**
 * Produção M2: a produção do período somada por produto (as OPs finalizadas e a quantidade
 * produzida de cada um), com o total.
 */
public class FRProducao01 extends ERelatorioGrade {

	private static final long serialVersionUID = 1L;

	public FRProducao01() {

		super( "| " + Funcoes.copy( "Cód.prod.", 9 ) + " | " + Funcoes.copy( "Descrição do produto", 91 ) + " | "
				+ Funcoes.alinhaDir( "Nº OPs", 8 ) + " | " + Funcoes.alinhaDir( "Quantidade", 15 ) );
		setTitulo( "Produção M2" );
		setAtribos( 80, 80, 250, 140 );
		adicPeriodo( "De" );

	}

	public void imprimir( boolean bVisualizar ) {

		if ( semPeriodo() )
			return;

		imprime( bVisualizar, "Relatório de Produção", "Erro ao consultar a produção!", imp -> {
			imp.addSubTitulo( periodo() );
			BigDecimal bTotal = BigDecimal.ZERO;

			// COUNT(*) gives the OPs per product. The description has to be in GROUP BY because it
			// is selected, and rows are ordered by description, not code.
			ResultSet rs = consulta( "SELECT O.CODPROD, P.DESCPROD, COUNT(*) AS NUMOPS, SUM(O.QTDPREVOP) AS QTDPREVOP FROM PPOP O "
					+ "LEFT JOIN EQPRODUTO P ON P.CODEMP=O.CODEMPPD AND P.CODFILIAL=O.CODFILIALPD AND P.CODPROD=O.CODPROD "
					+ "WHERE O.CODEMP=? AND O.CODFILIAL=? AND O.SITOP='FN' AND O.DTFABROP BETWEEN ? AND ? "
					+ "GROUP BY O.CODPROD, P.DESCPROD ORDER BY P.DESCPROD", "PPOP" ).executeQuery();

			while ( proxima( imp, rs ) ) {
				linha( imp, "| " + Funcoes.alinhaDir( rs.getInt( "CODPROD" ), 9 ) + " | " + Funcoes.copy( rs.getString( "DESCPROD" ), 91 )
						+ " | " + Funcoes.alinhaDir( rs.getInt( "NUMOPS" ), 8 ) + " | " + Funcoes.strDecimalToStrCurrency( 15, Aplicativo.casasDec, rs.getString( "QTDPREVOP" ) ) );
				// Adds the per-product sums, so the total equals the sum over every finished OP in
				// the period.
				bTotal = bTotal.add( rs.getBigDecimal( "QTDPREVOP" ) );
			}

			// 119 is the header width before the Quantidade column (2+9+3+91+3+8+3).
			total( imp, "| Total produzido", 119, Funcoes.strDecimalToStrCurrency( 15, Aplicativo.casasDec, bTotal.toString() ) );
		} );

	}
}
