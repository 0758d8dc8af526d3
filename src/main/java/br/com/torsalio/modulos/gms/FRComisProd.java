package br.com.torsalio.modulos.gms;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.ERelatorio;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;

import org.freedom.componentes.ImprimeOS;
import org.freedom.componentes.JLabelPad;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;

/**
 * Comissionamento/produtividade: por produto, as OPs finalizadas no período e a quantidade
 * produzida, o valor dela pelo preço base do produto e a comissão pelo % de comissão do produto.
 */
public class FRComisProd extends ERelatorio {

	private static final long serialVersionUID = 1L;

	private JTextFieldPad txtDataini = new JTextFieldPad( 1, 10, 0 );

	private JTextFieldPad txtDatafim = new JTextFieldPad( 1, 10, 0 );

	public FRComisProd() {

		setTitulo( "Comissionamento/Produtividade" );
		setAtribos( 80, 80, 320, 140 );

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
		BigDecimal bTotQtd = BigDecimal.ZERO;
		BigDecimal bTotValor = BigDecimal.ZERO;
		BigDecimal bTotComis = BigDecimal.ZERO;

		try {
			PreparedStatement ps = con.prepareStatement( "SELECT O.CODPROD, P.DESCPROD, COUNT(*) OPS, SUM(O.QTDPREVOP) QTD, "
					+ "SUM(O.QTDPREVOP*COALESCE(P.PRECOBASEPROD,0)) VALOR, COALESCE(P.COMISPROD,0) COMIS FROM PPOP O "
					+ "JOIN EQPRODUTO P ON P.CODEMP=O.CODEMPPD AND P.CODFILIAL=O.CODFILIALPD AND P.CODPROD=O.CODPROD "
					+ "WHERE O.CODEMP=? AND O.CODFILIAL=? AND O.SITOP='FN' AND O.DTFABROP BETWEEN ? AND ? "
					+ "GROUP BY O.CODPROD, P.DESCPROD, P.COMISPROD ORDER BY P.DESCPROD" );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "PPOP" ) );
			ps.setDate( 3, Funcoes.dateToSQLDate( txtDataini.getVlrDate() ) );
			ps.setDate( 4, Funcoes.dateToSQLDate( txtDatafim.getVlrDate() ) );
			ResultSet rs = ps.executeQuery();

			imp.limpaPags();
			imp.montaCab();
			imp.setTitulo( "Comissionamento/Produtividade" );
			imp.addSubTitulo( "Período: " + txtDataini.getVlrString() + " a " + txtDatafim.getVlrString() );

			while ( rs.next() ) {
				if ( imp.pRow() >= linPag ) {
					imp.say( imp.pRow() + 1, 0, "+" + sLinha + "+" );
					imp.incPags();
					imp.eject();
				}
				if ( imp.pRow() == 0 )
					cabecalho( imp, sLinha );

				BigDecimal bQtd = rs.getBigDecimal( "QTD" );
				BigDecimal bValor = rs.getBigDecimal( "VALOR" ).setScale( 2, RoundingMode.HALF_UP );
				BigDecimal bComis = bValor.multiply( rs.getBigDecimal( "COMIS" ) ).divide( new BigDecimal( 100 ), 2, RoundingMode.HALF_UP );

				imp.say( imp.pRow() + 1, 0, "| " + Funcoes.alinhaDir( rs.getInt( "CODPROD" ), 9 ) + " | " + Funcoes.copy( rs.getString( "DESCPROD" ), 50 )
						+ " | " + Funcoes.alinhaDir( rs.getInt( "OPS" ), 5 ) + " | " + Funcoes.strDecimalToStrCurrency( 13, Aplicativo.casasDec, bQtd.toString() )
						+ " | " + Funcoes.strDecimalToStrCurrency( 13, 2, bValor.toString() ) + " | " + Funcoes.strDecimalToStrCurrency( 7, 2, rs.getString( "COMIS" ) )
						+ " | " + Funcoes.strDecimalToStrCurrency( 12, 2, bComis.toString() ) );
				imp.say( imp.pRow(), 135, "|" );
				bTotQtd = bTotQtd.add( bQtd );
				bTotValor = bTotValor.add( bValor );
				bTotComis = bTotComis.add( bComis );
			}
			rs.close();
			ps.close();

			if ( imp.pRow() == 0 )
				cabecalho( imp, sLinha );
			imp.say( imp.pRow() + 1, 0, "|" + sLinha + "|" );
			imp.say( imp.pRow() + 1, 0, "| Totais" );
			imp.say( imp.pRow(), 75, Funcoes.strDecimalToStrCurrency( 13, Aplicativo.casasDec, bTotQtd.toString() ) + " | "
					+ Funcoes.strDecimalToStrCurrency( 13, 2, bTotValor.toString() ) + " |         | " + Funcoes.strDecimalToStrCurrency( 12, 2, bTotComis.toString() ) );
			imp.say( imp.pRow(), 135, "|" );
			imp.say( imp.pRow() + 1, 0, "+" + sLinha + "+" );
			imp.eject();
			imp.fechaGravacao();

			if ( !con.getAutoCommit() )
				con.commit();

		} catch ( SQLException err ) {
			Funcoes.mensagemErro( this, "Erro ao consultar a produção!\n" + err.getMessage(), true, con, err );
		}

		if ( bVisualizar )
			imp.preview( this );
		else
			imp.print();

	}

	private void cabecalho( ImprimeOS imp, String sLinha ) {

		imp.impCab( 136, true );
		imp.say( imp.pRow() + 1, 0, "|" + sLinha + "|" );
		imp.say( imp.pRow() + 1, 0, "| " + Funcoes.copy( "Cód.prod.", 9 ) + " | " + Funcoes.copy( "Descrição do produto", 50 ) + " | "
				+ Funcoes.alinhaDir( "OPs", 5 ) + " | " + Funcoes.alinhaDir( "Qtd.produzida", 13 ) + " | " + Funcoes.alinhaDir( "Valor", 13 ) + " | "
				+ Funcoes.alinhaDir( "% Com.", 7 ) + " | " + Funcoes.alinhaDir( "Comissão", 12 ) );
		imp.say( imp.pRow(), 135, "|" );
		imp.say( imp.pRow() + 1, 0, "|" + sLinha + "|" );

	}
}
