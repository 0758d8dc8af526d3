/*
 * Lists the counter-samples dated in the period, one line each with its OP, the OP's product and
 * the counter-sample quantity, and ends with a count of the lines printed.
 */
package br.com.torsalio.modulos.pcp;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.ERelatorioGrade;

import java.sql.ResultSet;

/**
 * Contra-provas guardadas no período, com a OP e o produto de cada uma.
 */
public class FRContraProva extends ERelatorioGrade {

	private static final long serialVersionUID = 1L;

	public FRContraProva() {

		super( "| " + Funcoes.copy( "Cód.c.p.", 8 ) + " | " + Funcoes.copy( "Data", 10 ) + " | " + Funcoes.copy( "Nº OP", 8 ) + " | "
				+ Funcoes.copy( "Descrição do produto", 40 ) + " | " + Funcoes.alinhaDir( "Quantidade", 15 ) + " | Observações" );
		setTitulo( "Contra-Provas" );
		setAtribos( 80, 80, 250, 140 );
		adicPeriodo( "De" );

	}

	public void imprimir( boolean bVisualizar ) {

		if ( semPeriodo() )
			return;

		imprime( bVisualizar, "Relatório de Contra-Provas", "Erro ao consultar as contra-provas!", imp -> {
			imp.addSubTitulo( periodo() );
			int iQtd = 0;

			// The product is reached through the OP by two left joins, so a counter-sample whose
			// OP or product is missing still appears.
			ResultSet rs = consulta( "SELECT C.CODCP, C.DTCP, C.CODOP, P.DESCPROD, C.QTDCP, C.OBSCP FROM PPCONTRAPROVA C "
					+ "LEFT JOIN PPOP O ON O.CODEMP=C.CODEMPOP AND O.CODFILIAL=C.CODFILIALOP AND O.CODOP=C.CODOP "
					+ "LEFT JOIN EQPRODUTO P ON P.CODEMP=O.CODEMPPD AND P.CODFILIAL=O.CODFILIALPD AND P.CODPROD=O.CODPROD "
					+ "WHERE C.CODEMP=? AND C.CODFILIAL=? AND C.DTCP BETWEEN ? AND ? ORDER BY C.DTCP, C.CODCP", "PPCONTRAPROVA" ).executeQuery();

			while ( proxima( imp, rs ) ) {
				// Observations are cut to 36 characters to close the line.
				linha( imp, "| " + Funcoes.alinhaDir( rs.getInt( "CODCP" ), 8 ) + " | " + Funcoes.sqlDateToStrDate( rs.getDate( "DTCP" ) )
						+ " | " + Funcoes.alinhaDir( rs.getInt( "CODOP" ), 8 ) + " | " + Funcoes.copy( rs.getString( "DESCPROD" ), 40 ) + " | "
						+ Funcoes.strDecimalToStrCurrency( 15, Aplicativo.casasDec, rs.getString( "QTDCP" ) ) + " | " + Funcoes.copy( rs.getString( "OBSCP" ), 36 ) );
				// Counted once per printed row; this is the number the closing line reports.
				iQtd++;
			}

			// The count goes in the label itself, so total gets offset 0 and no value.
			total( imp, "| Total de contra-provas: " + iQtd, 0, null );
		} );

	}
}
