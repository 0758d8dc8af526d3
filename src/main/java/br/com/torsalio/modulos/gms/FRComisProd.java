/*
 * Prints, for each product, the finished OPs whose fabrication date falls in the chosen period:
 * how many there were, the planned quantity summed, that quantity valued at the product's base
 * price, and the commission on that value at the product's commission percentage. The lines and
 * running totals are built inside the callback given to imprime. The totals line closes the
 * report.
 */
package br.com.torsalio.modulos.gms;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.ERelatorioGrade;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;

/**
 * Comissionamento/produtividade: por produto, as OPs finalizadas no período e a quantidade
 * produzida, o valor dela pelo preço base do produto e a comissão pelo % de comissão do produto.
 */
public class FRComisProd extends ERelatorioGrade {

	private static final long serialVersionUID = 1L;

	public FRComisProd() {

		// The header widths (9, 50, 5, 13, 13, 7 and 12) match the widths each detail line uses
		// below, so the columns line up.
		super( "| " + Funcoes.copy( "Cód.prod.", 9 ) + " | " + Funcoes.copy( "Descrição do produto", 50 ) + " | "
				+ Funcoes.alinhaDir( "OPs", 5 ) + " | " + Funcoes.alinhaDir( "Qtd.produzida", 13 ) + " | " + Funcoes.alinhaDir( "Valor", 13 ) + " | "
				+ Funcoes.alinhaDir( "% Com.", 7 ) + " | " + Funcoes.alinhaDir( "Comissão", 12 ) );
		setTitulo( "Comissionamento/Produtividade" );
		setAtribos( 80, 80, 320, 140 );
		adicPeriodo( "De" );

	}

	public void imprimir( boolean bVisualizar ) {

		// Nothing is printed until a period is given.
		if ( semPeriodo() )
			return;

		imprime( bVisualizar, "Comissionamento/Produtividade", "Erro ao consultar a produção!", imp -> {
			imp.addSubTitulo( periodo() );
			BigDecimal bTotQtd = BigDecimal.ZERO;
			BigDecimal bTotValor = BigDecimal.ZERO;
			BigDecimal bTotComis = BigDecimal.ZERO;

			// Only OPs with SITOP 'FN' and DTFABROP inside the period count, and COUNT(*) is their
			// number per product. A product with no base price or commission contributes 0 through
			// COALESCE. COMIS is in the GROUP BY, so each product gives one row.
			ResultSet rs = consulta( "SELECT O.CODPROD, P.DESCPROD, COUNT(*) OPS, SUM(O.QTDPREVOP) QTD, "
					+ "SUM(O.QTDPREVOP*COALESCE(P.PRECOBASEPROD,0)) VALOR, COALESCE(P.COMISPROD,0) COMIS FROM PPOP O "
					+ "JOIN EQPRODUTO P ON P.CODEMP=O.CODEMPPD AND P.CODFILIAL=O.CODFILIALPD AND P.CODPROD=O.CODPROD "
					+ "WHERE O.CODEMP=? AND O.CODFILIAL=? AND O.SITOP='FN' AND O.DTFABROP BETWEEN ? AND ? "
					+ "GROUP BY O.CODPROD, P.DESCPROD, P.COMISPROD ORDER BY P.DESCPROD", "PPOP" ).executeQuery();

			while ( proxima( imp, rs ) ) {
				BigDecimal bQtd = rs.getBigDecimal( "QTD" );
				// Value rounded to cents, then commission taken on the rounded value: VALOR
				// 1234.5678 becomes 1234.57, and at COMIS 5 gives 1234.57 × 5 / 100 = 61.7285,
				// rounded HALF_UP to 61.73.
				BigDecimal bValor = rs.getBigDecimal( "VALOR" ).setScale( 2, RoundingMode.HALF_UP );
				BigDecimal bComis = bValor.multiply( rs.getBigDecimal( "COMIS" ) ).divide( new BigDecimal( 100 ), 2, RoundingMode.HALF_UP );

				linha( imp, "| " + Funcoes.alinhaDir( rs.getInt( "CODPROD" ), 9 ) + " | " + Funcoes.copy( rs.getString( "DESCPROD" ), 50 )
						+ " | " + Funcoes.alinhaDir( rs.getInt( "OPS" ), 5 ) + " | " + Funcoes.strDecimalToStrCurrency( 13, Aplicativo.casasDec, bQtd.toString() )
						+ " | " + Funcoes.strDecimalToStrCurrency( 13, 2, bValor.toString() ) + " | " + Funcoes.strDecimalToStrCurrency( 7, 2, rs.getString( "COMIS" ) )
						+ " | " + Funcoes.strDecimalToStrCurrency( 12, 2, bComis.toString() ) );
				// Totals add the rounded values, so the total commission equals the sum of the
				// printed lines.
				bTotQtd = bTotQtd.add( bQtd );
				bTotValor = bTotValor.add( bValor );
				bTotComis = bTotComis.add( bComis );
			}

			// 75 is the header width up to the OPs column (2+9+3+50+3+5+3). The blank cell under %
			// Com. has 9 spaces, its 7 characters plus padding, because percentages are not
			// summed.
			total( imp, "| Totais", 75, Funcoes.strDecimalToStrCurrency( 13, Aplicativo.casasDec, bTotQtd.toString() ) + " | "
					+ Funcoes.strDecimalToStrCurrency( 13, 2, bTotValor.toString() ) + " |         | " + Funcoes.strDecimalToStrCurrency( 12, 2, bTotComis.toString() ) );
		} );

	}
}
