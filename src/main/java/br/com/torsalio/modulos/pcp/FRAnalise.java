/*
 * Grid report of the analyses done on retained samples whose date falls in the period, optionally
 * limited to one analysis type. imprimir checks the period and builds the query, adding the type
 * filter only when a type code is typed. It prints one line per analysis through the base class
 * helpers consulta, proxima and linha.
 */
package br.com.torsalio.modulos.pcp;

import erp.funcoes.Funcoes;
import erp.telas.ERelatorioGrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.freedom.componentes.JLabelPad;
import org.freedom.componentes.JTextFieldFK;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;

/**
 * Análises feitas nas contra-provas do período (de um tipo de análise ou de todos), com a OP, o
 * produto, a especificação e o resultado de cada uma.
 */
public class FRAnalise extends ERelatorioGrade {

	private static final long serialVersionUID = 1L;

	private JTextFieldPad txtCodTpAnalise = new JTextFieldPad( 4, 8, 0 );

	private JTextFieldFK txtDescTpAnalise = new JTextFieldFK( 0, 50, 0 );

	private ListaCampos lcTipoAnalise = new ListaCampos( this );

	public FRAnalise() {

		// The header widths (10, 8, 8, 28, 20, 20, 20) match the widths used for each printed
		// line, so the columns line up.
		super( "| " + Funcoes.copy( "Data", 10 ) + " | " + Funcoes.copy( "Cód.c.p.", 8 ) + " | " + Funcoes.copy( "Nº OP", 8 ) + " | "
				+ Funcoes.copy( "Descrição do produto", 28 ) + " | " + Funcoes.copy( "Tipo de análise", 20 ) + " | " + Funcoes.copy( "Especificação", 20 )
				+ " | " + Funcoes.copy( "Resultado", 20 ) );
		setTitulo( "Análises" );
		setAtribos( 80, 80, 350, 190 );

		montaFK( lcTipoAnalise, txtCodTpAnalise, txtDescTpAnalise, "CodTpAnalise", "DescTpAnalise", "Cód.tp.an.", "Descrição do tipo de análise", "TIPOANALISE", "PP" );

		adicPeriodo( "De" );
		adic( new JLabelPad( "Cód.tp.an." ), 7, 40, 80, 20 );
		adic( txtCodTpAnalise, 7, 60, 80, 20 );
		adic( new JLabelPad( "Tipo de análise (vazio: todos)" ), 90, 40, 220, 20 );
		adic( txtDescTpAnalise, 90, 60, 220, 20 );

	}

	public void imprimir( boolean bVisualizar ) {

		if ( semPeriodo() )
			return;
		// A blank type code means all types. This one flag drives both the subtitle and the extra
		// SQL condition with its parameters.
		boolean bTipo = txtCodTpAnalise.getVlrString().trim().length() > 0;

		imprime( bVisualizar, "Relatório de Análises", "Erro ao consultar as análises!", imp -> {
			imp.addSubTitulo( periodo() + ( bTipo ? " / Tipo de análise: " + txtDescTpAnalise.getVlrString() : "" ) );

			// Parameters 1 to 4 are not set in this method, so the type filter's parameters are
			// numbered 5 to 7 after them. The LEFT JOINs keep an analysis whose order, product or
			// type row is absent.
			PreparedStatement ps = consulta( "SELECT C.DTCP, C.CODCP, C.CODOP, P.DESCPROD, T.DESCTPANALISE, A.ESPECANALISE, A.RESULTANALISE "
					+ "FROM PPANALISE A JOIN PPCONTRAPROVA C ON C.CODEMP=A.CODEMP AND C.CODFILIAL=A.CODFILIAL AND C.CODCP=A.CODCP "
					+ "LEFT JOIN PPOP O ON O.CODEMP=C.CODEMPOP AND O.CODFILIAL=C.CODFILIALOP AND O.CODOP=C.CODOP "
					+ "LEFT JOIN EQPRODUTO P ON P.CODEMP=O.CODEMPPD AND P.CODFILIAL=O.CODFILIALPD AND P.CODPROD=O.CODPROD "
					+ "LEFT JOIN PPTIPOANALISE T ON T.CODEMP=A.CODEMPTA AND T.CODFILIAL=A.CODFILIALTA AND T.CODTPANALISE=A.CODTPANALISE "
					+ "WHERE A.CODEMP=? AND A.CODFILIAL=? AND C.DTCP BETWEEN ? AND ? "
					+ ( bTipo ? "AND A.CODEMPTA=? AND A.CODFILIALTA=? AND A.CODTPANALISE=? " : "" ) + "ORDER BY C.DTCP, C.CODCP, A.SEQANALISE", "PPANALISE" );
			if ( bTipo ) {
				// The type's company and filial come from lcTipoAnalise, matching the CODEMPTA and
				// CODFILIALTA columns of the analysis.
				ps.setInt( 5, lcTipoAnalise.getCodEmp() );
				ps.setInt( 6, lcTipoAnalise.getCodFilial() );
				ps.setInt( 7, txtCodTpAnalise.getVlrInteger() );
			}
			ResultSet rs = ps.executeQuery();

			while ( proxima( imp, rs ) ) {
				// The two codes are right-aligned to 8 characters, and the text fields are cut or
				// padded by Funcoes.copy to their header widths.
				linha( imp, "| " + Funcoes.sqlDateToStrDate( rs.getDate( "DTCP" ) ) + " | " + Funcoes.alinhaDir( rs.getInt( "CODCP" ), 8 )
						+ " | " + Funcoes.alinhaDir( rs.getInt( "CODOP" ), 8 ) + " | " + Funcoes.copy( rs.getString( "DESCPROD" ), 28 ) + " | "
						+ Funcoes.copy( rs.getString( "DESCTPANALISE" ), 20 ) + " | " + Funcoes.copy( rs.getString( "ESPECANALISE" ), 20 ) + " | "
						+ Funcoes.copy( rs.getString( "RESULTANALISE" ), 20 ) );
			}
		} );

	}

	/**
	 * The type lookup queries on its own, so it needs the connection.
	 */
	public void setConexao( Connection cn ) {

		super.setConexao( cn );
		lcTipoAnalise.setConexao( cn );

	}
}
