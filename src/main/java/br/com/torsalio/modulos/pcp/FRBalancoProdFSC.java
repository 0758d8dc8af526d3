package br.com.torsalio.modulos.pcp;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.ERelatorio;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;

import org.freedom.componentes.ImprimeOS;
import org.freedom.componentes.JLabelPad;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;

/**
 * Balanço de produção: por produto, o que entrou no estoque produzido pelas OPs no período e o que
 * saiu consumido pela produção (OPs e baixas de RMA), e a diferença.
 */
public class FRBalancoProdFSC extends ERelatorio {

	private static final long serialVersionUID = 1L;

	private JTextFieldPad txtDataini = new JTextFieldPad( 1, 10, 0 );

	private JTextFieldPad txtDatafim = new JTextFieldPad( 1, 10, 0 );

	public FRBalancoProdFSC() {

		setTitulo( "Balanço de Produção" );
		setAtribos( 80, 80, 250, 140 );

		adic( new JLabelPad( "De" ), 7, 0, 100, 20 );
		adic( txtDataini, 7, 20, 100, 20 );
		adic( new JLabelPad( "Até" ), 110, 0, 100, 20 );
		adic( txtDatafim, 110, 20, 100, 20 );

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
		BigDecimal bTotal = BigDecimal.ZERO;
		BigDecimal bTotCons = BigDecimal.ZERO;

		try {
			imp.limpaPags();
			imp.montaCab();
			imp.setTitulo( "Relatório de Balanço de Produção" );
			imp.addSubTitulo( "Período: " + txtDataini.getVlrString() + " a " + txtDatafim.getVlrString() );

			PreparedStatement ps = con.prepareStatement( "SELECT M.CODPROD, P.DESCPROD, P.CODUNID, SUM(IIF(M.TIPOMOVPROD='E', M.QTDMOVPROD, 0)) AS QTDPROD, "
					+ "SUM(IIF(M.TIPOMOVPROD='E', 0, M.QTDMOVPROD)) AS QTDCONS FROM EQMOVPROD M "
					+ "LEFT JOIN EQPRODUTO P ON P.CODEMP=M.CODEMPPD AND P.CODFILIAL=M.CODFILIALPD AND P.CODPROD=M.CODPROD "
					+ "WHERE M.CODEMP=? AND M.CODFILIAL=? AND M.DTMOVPROD BETWEEN ? AND ? AND M.ESTOQMOVPROD='S' "
					+ "AND ( M.CODOP IS NOT NULL OR M.CODRMA IS NOT NULL ) GROUP BY M.CODPROD, P.DESCPROD, P.CODUNID ORDER BY P.DESCPROD" );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "EQMOVPROD" ) );
			ps.setDate( 3, Funcoes.dateToSQLDate( txtDataini.getVlrDate() ) );
			ps.setDate( 4, Funcoes.dateToSQLDate( txtDatafim.getVlrDate() ) );
			ResultSet rs = ps.executeQuery();

			while ( rs.next() ) {
				if ( imp.pRow() >= linPag ) {
					imp.say( imp.pRow() + 1, 0, "+" + sLinha + "+" );
					imp.incPags();
					imp.eject();
				}
				if ( imp.pRow() == 0 )
					cabecalho( imp, sLinha );

				imp.say( imp.pRow() + 1, 0, "| " + Funcoes.alinhaDir( rs.getInt( "CODPROD" ), 9 ) + " | " + Funcoes.copy( rs.getString( "DESCPROD" ), 57 )
						+ " | " + Funcoes.copy( rs.getString( "CODUNID" ), 6 ) + " | " + Funcoes.strDecimalToStrCurrency( 15, Aplicativo.casasDec, rs.getString( "QTDPROD" ) )
						+ " | " + Funcoes.strDecimalToStrCurrency( 15, Aplicativo.casasDec, rs.getString( "QTDCONS" ) ) + " | "
						+ Funcoes.strDecimalToStrCurrency( 15, Aplicativo.casasDec, rs.getBigDecimal( "QTDPROD" ).subtract( rs.getBigDecimal( "QTDCONS" ) ).toString() ) );
				imp.say( imp.pRow(), 135, "|" );
				bTotal = bTotal.add( rs.getBigDecimal( "QTDPROD" ) );
				bTotCons = bTotCons.add( rs.getBigDecimal( "QTDCONS" ) );
			}
			rs.close();
			ps.close();

			if ( imp.pRow() == 0 )
				cabecalho( imp, sLinha );
			imp.say( imp.pRow() + 1, 0, "|" + sLinha + "|" );
			imp.say( imp.pRow() + 1, 0, "| Totais" );
			imp.say( imp.pRow(), 83, Funcoes.strDecimalToStrCurrency( 15, Aplicativo.casasDec, bTotal.toString() ) + " | "
					+ Funcoes.strDecimalToStrCurrency( 15, Aplicativo.casasDec, bTotCons.toString() ) + " | "
					+ Funcoes.strDecimalToStrCurrency( 15, Aplicativo.casasDec, bTotal.subtract( bTotCons ).toString() ) );
			imp.say( imp.pRow(), 135, "|" );
			imp.say( imp.pRow() + 1, 0, "+" + sLinha + "+" );
			imp.eject();
			imp.fechaGravacao();

			if ( !con.getAutoCommit() )
				con.commit();

		} catch ( SQLException err ) {
			Funcoes.mensagemErro( this, "Erro ao consultar o balanço de produção!\n" + err.getMessage(), true, con, err );
		}

		if ( bVisualizar )
			imp.preview( this );
		else
			imp.print();

	}

	private void cabecalho( ImprimeOS imp, String sLinha ) {

		imp.impCab( 136, true );
		imp.say( imp.pRow() + 1, 0, "|" + sLinha + "|" );
		imp.say( imp.pRow() + 1, 0, "| " + Funcoes.copy( "Cód.prod.", 9 ) + " | " + Funcoes.copy( "Descrição do produto", 57 ) + " | " + Funcoes.copy( "Unid.", 6 )
				+ " | " + Funcoes.alinhaDir( "Produzido", 15 ) + " | " + Funcoes.alinhaDir( "Consumido", 15 ) + " | " + Funcoes.alinhaDir( "Diferença", 15 ) );
		imp.say( imp.pRow(), 135, "|" );
		imp.say( imp.pRow() + 1, 0, "|" + sLinha + "|" );

	}
}
