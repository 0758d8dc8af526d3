/*
 * Lists the production orders issued in the period, optionally filtered by status, and ends with
 * their count. The status radio group is read before imprime runs. That choice decides both the
 * extra SQL condition and whether a fifth parameter is bound.
 */
package br.com.torsalio.modulos.pcp;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.ERelatorioGrade;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Vector;

import org.freedom.componentes.JRadioGroup;

/**
 * Ordens de produção emitidas no período (todas, só as pendentes ou só as finalizadas), com o
 * produto, a quantidade e a situação de cada uma.
 */
public class FREncomendasProducaoFSC extends ERelatorioGrade {

	private static final long serialVersionUID = 1L;

	/**
	 * The options Todas, Pendentes and Finalizadas map to T, PE and FN; T means no status filter.
	 */
	private JRadioGroup<String, String> rgSit = null;

	public FREncomendasProducaoFSC() {

		super( "| " + Funcoes.copy( "Nº OP", 8 ) + " | " + Funcoes.copy( "Emissão", 10 ) + " | " + Funcoes.copy( "Fabricação", 10 )
				+ " | " + Funcoes.copy( "Cód.prod.", 9 ) + " | " + Funcoes.copy( "Descrição do produto", 58 ) + " | " + Funcoes.alinhaDir( "Quantidade", 15 )
				+ " | Sit." );
		setTitulo( "Ordens de Produção" );
		setAtribos( 80, 80, 380, 190 );

		Vector<String> vLabs = new Vector<String>();
		Vector<String> vVals = new Vector<String>();
		vLabs.addElement( "Todas" );
		vLabs.addElement( "Pendentes" );
		vLabs.addElement( "Finalizadas" );
		vVals.addElement( "T" );
		vVals.addElement( "PE" );
		vVals.addElement( "FN" );
		rgSit = new JRadioGroup<String, String>( 1, 3, vLabs, vVals );

		adicPeriodo( "Emissão de" );
		adic( rgSit, 7, 65, 350, 30, "Situação" );

	}

	public void imprimir( boolean bVisualizar ) {

		if ( semPeriodo() )
			return;
		// Read once outside the lambda, so the same choice drives both the SQL text and the bind.
		boolean bSit = !"T".equals( rgSit.getVlrString() );

		imprime( bVisualizar, "Relatório de Ordens de Produção", "Erro ao consultar as ordens de produção!", imp -> {
			// The subtitle reads the date fields directly and is labelled Emissão, because the
			// period filters on the issue date.
			imp.addSubTitulo( "Emissão: " + txtDataini.getVlrString() + " a " + txtDatafim.getVlrString() );
			int iQtdOPs = 0;

			// The status condition is appended only when filtering. It must stay after the four
			// period placeholders, because it is bound as parameter 5.
			PreparedStatement ps = consulta( "SELECT O.CODOP, O.DTEMITOP, O.DTFABROP, O.CODPROD, P.DESCPROD, O.QTDPREVOP, O.SITOP FROM PPOP O "
					+ "LEFT JOIN EQPRODUTO P ON P.CODEMP=O.CODEMPPD AND P.CODFILIAL=O.CODFILIALPD AND P.CODPROD=O.CODPROD "
					+ "WHERE O.CODEMP=? AND O.CODFILIAL=? AND O.DTEMITOP BETWEEN ? AND ? " + ( bSit ? "AND O.SITOP=? " : "" ) + "ORDER BY O.CODOP", "PPOP" );
			if ( bSit )
				ps.setString( 5, rgSit.getVlrString() );
			ResultSet rs = ps.executeQuery();

			while ( proxima( imp, rs ) ) {
				// The manufacturing date is padded to 10 characters to keep the column aligned.
				linha( imp, "| " + Funcoes.alinhaDir( rs.getInt( "CODOP" ), 8 ) + " | " + Funcoes.sqlDateToStrDate( rs.getDate( "DTEMITOP" ) )
						+ " | " + Funcoes.copy( Funcoes.sqlDateToStrDate( rs.getDate( "DTFABROP" ) ), 10 ) + " | " + Funcoes.alinhaDir( rs.getInt( "CODPROD" ), 9 )
						+ " | " + Funcoes.copy( rs.getString( "DESCPROD" ), 58 ) + " | " + Funcoes.strDecimalToStrCurrency( 15, Aplicativo.casasDec, rs.getString( "QTDPREVOP" ) )
						+ " | " + rs.getString( "SITOP" ) );
				iQtdOPs++;
			}

			// The label carries the count, so no value column is passed.
			total( imp, "| Total de OPs: " + iQtdOPs, 0, null );
		} );

	}
}
