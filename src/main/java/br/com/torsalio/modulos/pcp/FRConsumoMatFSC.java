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
 * Consumo de matéria-prima: o que saiu do estoque no período para a produção (OPs finalizadas e
 * baixas de RMA), somado por produto, com a quantidade e o custo.
 */
public class FRConsumoMatFSC extends ERelatorio {

	private static final long serialVersionUID = 1L;

	private JTextFieldPad txtDataini = new JTextFieldPad( 1, 10, 0 );

	private JTextFieldPad txtDatafim = new JTextFieldPad( 1, 10, 0 );

	public FRConsumoMatFSC() {

		setTitulo( "Consumo de Matéria-Prima" );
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

		try {
			imp.limpaPags();
			imp.montaCab();
			imp.setTitulo( "Relatório de Consumo de Matéria-Prima" );
			imp.addSubTitulo( "Período: " + txtDataini.getVlrString() + " a " + txtDatafim.getVlrString() );

			PreparedStatement ps = con.prepareStatement( "SELECT M.CODPROD, P.DESCPROD, P.CODUNID, SUM(M.QTDMOVPROD) AS QTD, "
					+ "SUM(M.QTDMOVPROD * COALESCE(M.CUSTOMPMMOVPROD,0)) AS CUSTO FROM EQMOVPROD M "
					+ "LEFT JOIN EQPRODUTO P ON P.CODEMP=M.CODEMPPD AND P.CODFILIAL=M.CODFILIALPD AND P.CODPROD=M.CODPROD "
					+ "WHERE M.CODEMP=? AND M.CODFILIAL=? AND M.DTMOVPROD BETWEEN ? AND ? AND M.TIPOMOVPROD='S' AND M.ESTOQMOVPROD='S' "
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

				imp.say( imp.pRow() + 1, 0, "| " + Funcoes.alinhaDir( rs.getInt( "CODPROD" ), 9 ) + " | " + Funcoes.copy( rs.getString( "DESCPROD" ), 75 )
						+ " | " + Funcoes.copy( rs.getString( "CODUNID" ), 6 ) + " | " + Funcoes.strDecimalToStrCurrency( 15, Aplicativo.casasDec, rs.getString( "QTD" ) )
						+ " | " + Funcoes.strDecimalToStrCurrency( 15, 2, rs.getString( "CUSTO" ) ) );
				imp.say( imp.pRow(), 135, "|" );
				bTotal = bTotal.add( rs.getBigDecimal( "CUSTO" ) );
			}
			rs.close();
			ps.close();

			if ( imp.pRow() == 0 )
				cabecalho( imp, sLinha );
			imp.say( imp.pRow() + 1, 0, "|" + sLinha + "|" );
			imp.say( imp.pRow() + 1, 0, "| Custo total" );
			imp.say( imp.pRow(), 119, Funcoes.strDecimalToStrCurrency( 15, 2, bTotal.toString() ) );
			imp.say( imp.pRow(), 135, "|" );
			imp.say( imp.pRow() + 1, 0, "+" + sLinha + "+" );
			imp.eject();
			imp.fechaGravacao();

			if ( !con.getAutoCommit() )
				con.commit();

		} catch ( SQLException err ) {
			Funcoes.mensagemErro( this, "Erro ao consultar o consumo de matéria-prima!\n" + err.getMessage(), true, con, err );
		}

		if ( bVisualizar )
			imp.preview( this );
		else
			imp.print();

	}

	private void cabecalho( ImprimeOS imp, String sLinha ) {

		imp.impCab( 136, true );
		imp.say( imp.pRow() + 1, 0, "|" + sLinha + "|" );
		imp.say( imp.pRow() + 1, 0, "| " + Funcoes.copy( "Cód.prod.", 9 ) + " | " + Funcoes.copy( "Descrição do produto", 75 ) + " | " + Funcoes.copy( "Unid.", 6 )
				+ " | " + Funcoes.alinhaDir( "Quantidade", 15 ) + " | " + Funcoes.alinhaDir( "Custo", 15 ) );
		imp.say( imp.pRow(), 135, "|" );
		imp.say( imp.pRow() + 1, 0, "|" + sLinha + "|" );

	}
}
