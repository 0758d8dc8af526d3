/*
 * Lists each OP finished ('FN') with a manufacturing date in the period, with its product and
 * planned quantity, and the total of those quantities.
 */
package br.com.torsalio.modulos.pcp;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.ERelatorioGrade;

import java.math.BigDecimal;
import java.sql.ResultSet;

/**
 * Produção M1: as OPs finalizadas no período, uma por linha, com a quantidade produzida e o total.
 */
public class FRProducao extends ERelatorioGrade {

	private static final long serialVersionUID = 1L;

	public FRProducao() {

		super( "| " + Funcoes.copy( "Nº OP", 8 ) + " | " + Funcoes.copy( "Fabricação", 10 ) + " | " + Funcoes.copy( "Cód.prod.", 9 )
				+ " | " + Funcoes.copy( "Descrição do produto", 78 ) + " | " + Funcoes.alinhaDir( "Quantidade", 15 ) );
		setTitulo( "Produção M1" );
		setAtribos( 80, 80, 250, 140 );
		adicPeriodo( "De" );

	}

	public void imprimir( boolean bVisualizar ) {

		if ( semPeriodo() )
			return;

		imprime( bVisualizar, "Relatório de Produção", "Erro ao consultar a produção!", imp -> {
			imp.addSubTitulo( periodo() );
			BigDecimal bTotal = BigDecimal.ZERO;

			// The quantity shown is the OP's planned quantity QTDPREVOP; the left join keeps OPs
			// whose product row is missing.
			ResultSet rs = consulta( "SELECT O.CODOP, O.DTFABROP, O.CODPROD, P.DESCPROD, O.QTDPREVOP FROM PPOP O "
					+ "LEFT JOIN EQPRODUTO P ON P.CODEMP=O.CODEMPPD AND P.CODFILIAL=O.CODFILIALPD AND P.CODPROD=O.CODPROD "
					+ "WHERE O.CODEMP=? AND O.CODFILIAL=? AND O.SITOP='FN' AND O.DTFABROP BETWEEN ? AND ? ORDER BY O.DTFABROP, O.CODOP", "PPOP" ).executeQuery();

			while ( proxima( imp, rs ) ) {
				linha( imp, "| " + Funcoes.alinhaDir( rs.getInt( "CODOP" ), 8 ) + " | " + Funcoes.sqlDateToStrDate( rs.getDate( "DTFABROP" ) )
						+ " | " + Funcoes.alinhaDir( rs.getInt( "CODPROD" ), 9 ) + " | " + Funcoes.copy( rs.getString( "DESCPROD" ), 78 ) + " | "
						+ Funcoes.strDecimalToStrCurrency( 15, Aplicativo.casasDec, rs.getString( "QTDPREVOP" ) ) );
				// Sums the same values printed in the last column.
				bTotal = bTotal.add( rs.getBigDecimal( "QTDPREVOP" ) );
			}

			// 119 is the header width before the Quantidade column (2+8+3+10+3+9+3+78+3).
			total( imp, "| Total produzido", 119, Funcoes.strDecimalToStrCurrency( 15, Aplicativo.casasDec, bTotal.toString() ) );
		} );

	}
}
