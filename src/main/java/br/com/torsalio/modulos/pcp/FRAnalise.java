package br.com.torsalio.modulos.pcp;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.ERelatorio;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;

import org.freedom.componentes.GuardaCampo;
import org.freedom.componentes.ImprimeOS;
import org.freedom.componentes.JLabelPad;
import org.freedom.componentes.JTextFieldFK;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;

/**
 * Análises feitas nas contra-provas do período (de um tipo de análise ou de todos), com a OP, o
 * produto, a especificação e o resultado de cada uma.
 */
public class FRAnalise extends ERelatorio {

	private static final long serialVersionUID = 1L;

	private JTextFieldPad txtDataini = new JTextFieldPad( 1, 10, 0 );

	private JTextFieldPad txtDatafim = new JTextFieldPad( 1, 10, 0 );

	private JTextFieldPad txtCodTpAnalise = new JTextFieldPad( 4, 8, 0 );

	private JTextFieldFK txtDescTpAnalise = new JTextFieldFK( 0, 50, 0 );

	private ListaCampos lcTipoAnalise = new ListaCampos( this );

	public FRAnalise() {

		setTitulo( "Análises" );
		setAtribos( 80, 80, 350, 190 );

		lcTipoAnalise.add( new GuardaCampo( txtCodTpAnalise, "CodTpAnalise", "Cód.tp.an.", (byte) 1, false ) );
		lcTipoAnalise.add( new GuardaCampo( txtDescTpAnalise, "DescTpAnalise", "Descrição do tipo de análise", (byte) -3, false ) );
		lcTipoAnalise.montaSql( false, "TIPOANALISE", "PP" );
		lcTipoAnalise.setReadOnly( true );
		txtCodTpAnalise.setTabelaExterna( lcTipoAnalise );
		txtCodTpAnalise.setFK( true );
		txtCodTpAnalise.setNomeCampo( "CodTpAnalise" );

		adic( new JLabelPad( "De" ), 7, 0, 100, 20 );
		adic( txtDataini, 7, 20, 100, 20 );
		adic( new JLabelPad( "Até" ), 110, 0, 100, 20 );
		adic( txtDatafim, 110, 20, 100, 20 );
		adic( new JLabelPad( "Cód.tp.an." ), 7, 40, 80, 20 );
		adic( txtCodTpAnalise, 7, 60, 80, 20 );
		adic( new JLabelPad( "Tipo de análise (vazio: todos)" ), 90, 40, 220, 20 );
		adic( txtDescTpAnalise, 90, 60, 220, 20 );

		Calendar cal = Calendar.getInstance();
		txtDatafim.setVlrDate( cal.getTime() );
		cal.set( Calendar.DAY_OF_MONTH, 1 );
		txtDataini.setVlrDate( cal.getTime() );

	}

	public void imprimir( boolean bVisualizar ) {

		if ( txtDataini.getVlrDate() == null || txtDatafim.getVlrDate() == null ) {
			Funcoes.mensagemInforma( this, "Informe o período!" );
			txtDataini.requestFocus();
			return;
		}

		ImprimeOS imp = new ImprimeOS( "", con );
		int linPag = imp.verifLinPag() - 1;
		String sLinha = Funcoes.replicate( "-", 134 );
		boolean bTipo = txtCodTpAnalise.getVlrString().trim().length() > 0;

		try {
			imp.limpaPags();
			imp.montaCab();
			imp.setTitulo( "Relatório de Análises" );
			imp.addSubTitulo( "Período: " + txtDataini.getVlrString() + " a " + txtDatafim.getVlrString()
					+ ( bTipo ? " / Tipo de análise: " + txtDescTpAnalise.getVlrString() : "" ) );

			PreparedStatement ps = con.prepareStatement( "SELECT C.DTCP, C.CODCP, C.CODOP, P.DESCPROD, T.DESCTPANALISE, A.ESPECANALISE, A.RESULTANALISE "
					+ "FROM PPANALISE A JOIN PPCONTRAPROVA C ON C.CODEMP=A.CODEMP AND C.CODFILIAL=A.CODFILIAL AND C.CODCP=A.CODCP "
					+ "LEFT JOIN PPOP O ON O.CODEMP=C.CODEMPOP AND O.CODFILIAL=C.CODFILIALOP AND O.CODOP=C.CODOP "
					+ "LEFT JOIN EQPRODUTO P ON P.CODEMP=O.CODEMPPD AND P.CODFILIAL=O.CODFILIALPD AND P.CODPROD=O.CODPROD "
					+ "LEFT JOIN PPTIPOANALISE T ON T.CODEMP=A.CODEMPTA AND T.CODFILIAL=A.CODFILIALTA AND T.CODTPANALISE=A.CODTPANALISE "
					+ "WHERE A.CODEMP=? AND A.CODFILIAL=? AND C.DTCP BETWEEN ? AND ? "
					+ ( bTipo ? "AND A.CODEMPTA=? AND A.CODFILIALTA=? AND A.CODTPANALISE=? " : "" ) + "ORDER BY C.DTCP, C.CODCP, A.SEQANALISE" );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "PPANALISE" ) );
			ps.setDate( 3, Funcoes.dateToSQLDate( txtDataini.getVlrDate() ) );
			ps.setDate( 4, Funcoes.dateToSQLDate( txtDatafim.getVlrDate() ) );
			if ( bTipo ) {
				ps.setInt( 5, lcTipoAnalise.getCodEmp() );
				ps.setInt( 6, lcTipoAnalise.getCodFilial() );
				ps.setInt( 7, txtCodTpAnalise.getVlrInteger() );
			}
			ResultSet rs = ps.executeQuery();

			while ( rs.next() ) {
				if ( imp.pRow() >= linPag ) {
					imp.say( imp.pRow() + 1, 0, "+" + sLinha + "+" );
					imp.incPags();
					imp.eject();
				}
				if ( imp.pRow() == 0 )
					cabecalho( imp, sLinha );

				imp.say( imp.pRow() + 1, 0, "| " + Funcoes.sqlDateToStrDate( rs.getDate( "DTCP" ) ) + " | " + Funcoes.alinhaDir( rs.getInt( "CODCP" ), 8 )
						+ " | " + Funcoes.alinhaDir( rs.getInt( "CODOP" ), 8 ) + " | " + Funcoes.copy( rs.getString( "DESCPROD" ), 28 ) + " | "
						+ Funcoes.copy( rs.getString( "DESCTPANALISE" ), 20 ) + " | " + Funcoes.copy( rs.getString( "ESPECANALISE" ), 20 ) + " | "
						+ Funcoes.copy( rs.getString( "RESULTANALISE" ), 20 ) );
				imp.say( imp.pRow(), 135, "|" );
			}
			rs.close();
			ps.close();

			if ( imp.pRow() == 0 )
				cabecalho( imp, sLinha );
			imp.say( imp.pRow() + 1, 0, "+" + sLinha + "+" );
			imp.eject();
			imp.fechaGravacao();

			if ( !con.getAutoCommit() )
				con.commit();

		} catch ( SQLException err ) {
			Funcoes.mensagemErro( this, "Erro ao consultar as análises!\n" + err.getMessage(), true, con, err );
		}

		if ( bVisualizar )
			imp.preview( this );
		else
			imp.print();

	}

	private void cabecalho( ImprimeOS imp, String sLinha ) {

		imp.impCab( 136, true );
		imp.say( imp.pRow() + 1, 0, "|" + sLinha + "|" );
		imp.say( imp.pRow() + 1, 0, "| " + Funcoes.copy( "Data", 10 ) + " | " + Funcoes.copy( "Cód.c.p.", 8 ) + " | " + Funcoes.copy( "Nº OP", 8 ) + " | "
				+ Funcoes.copy( "Descrição do produto", 28 ) + " | " + Funcoes.copy( "Tipo de análise", 20 ) + " | " + Funcoes.copy( "Especificação", 20 )
				+ " | " + Funcoes.copy( "Resultado", 20 ) );
		imp.say( imp.pRow(), 135, "|" );
		imp.say( imp.pRow() + 1, 0, "|" + sLinha + "|" );

	}

	public void setConexao( Connection cn ) {

		super.setConexao( cn );
		lcTipoAnalise.setConexao( cn );

	}
}
