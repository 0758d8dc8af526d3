package br.com.torsalio.modulos.pcp;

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
 * Custo de produção: as OPs finalizadas no período com o custo dos materiais que saíram do estoque
 * para elas e o custo por unidade produzida.
 */
public class FRCustoProducao extends ERelatorio {

	private static final long serialVersionUID = 1L;

	private JTextFieldPad txtDataini = new JTextFieldPad( 1, 10, 0 );

	private JTextFieldPad txtDatafim = new JTextFieldPad( 1, 10, 0 );

	public FRCustoProducao() {

		setTitulo( "Custo de Produção" );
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
			imp.setTitulo( "Relatório de Custo de Produção" );
			imp.addSubTitulo( "Período: " + txtDataini.getVlrString() + " a " + txtDatafim.getVlrString() );

			PreparedStatement ps = con.prepareStatement( "SELECT O.CODOP, O.DTFABROP, P.DESCPROD, O.QTDPREVOP, "
					+ "COALESCE( ( SELECT SUM(M.QTDMOVPROD * M.CUSTOMPMMOVPROD) FROM EQMOVPROD M WHERE M.CODEMPOP=O.CODEMP AND M.CODFILIALOP=O.CODFILIAL "
					+ "AND M.CODOP=O.CODOP AND M.TIPOMOVPROD='S' ), 0 ) AS CUSTOOP FROM PPOP O "
					+ "LEFT JOIN EQPRODUTO P ON P.CODEMP=O.CODEMPPD AND P.CODFILIAL=O.CODFILIALPD AND P.CODPROD=O.CODPROD "
					+ "WHERE O.CODEMP=? AND O.CODFILIAL=? AND O.SITOP='FN' AND O.DTFABROP BETWEEN ? AND ? ORDER BY O.DTFABROP, O.CODOP" );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "PPOP" ) );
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

				BigDecimal bQtd = rs.getBigDecimal( "QTDPREVOP" );
				BigDecimal bCusto = rs.getBigDecimal( "CUSTOOP" );
				BigDecimal bUnit = bQtd != null && bQtd.signum() > 0 ? bCusto.divide( bQtd, 5, RoundingMode.HALF_UP ) : BigDecimal.ZERO;
				imp.say( imp.pRow() + 1, 0, "| " + Funcoes.alinhaDir( rs.getInt( "CODOP" ), 8 ) + " | " + Funcoes.sqlDateToStrDate( rs.getDate( "DTFABROP" ) )
						+ " | " + Funcoes.copy( rs.getString( "DESCPROD" ), 54 ) + " | " + Funcoes.strDecimalToStrCurrency( 15, Aplicativo.casasDec, String.valueOf( bQtd ) )
						+ " | " + Funcoes.strDecimalToStrCurrency( 15, 2, bCusto.toString() ) + " | " + Funcoes.strDecimalToStrCurrency( 15, 4, bUnit.toString() ) );
				imp.say( imp.pRow(), 135, "|" );
				bTotal = bTotal.add( bCusto );
			}
			rs.close();
			ps.close();

			if ( imp.pRow() == 0 )
				cabecalho( imp, sLinha );
			imp.say( imp.pRow() + 1, 0, "|" + sLinha + "|" );
			imp.say( imp.pRow() + 1, 0, "| Custo total" );
			imp.say( imp.pRow(), 101, Funcoes.strDecimalToStrCurrency( 15, 2, bTotal.toString() ) );
			imp.say( imp.pRow(), 135, "|" );
			imp.say( imp.pRow() + 1, 0, "+" + sLinha + "+" );
			imp.eject();
			imp.fechaGravacao();

			if ( !con.getAutoCommit() )
				con.commit();

		} catch ( SQLException err ) {
			Funcoes.mensagemErro( this, "Erro ao consultar o custo de produção!\n" + err.getMessage(), true, con, err );
		}

		if ( bVisualizar )
			imp.preview( this );
		else
			imp.print();

	}

	private void cabecalho( ImprimeOS imp, String sLinha ) {

		imp.impCab( 136, true );
		imp.say( imp.pRow() + 1, 0, "|" + sLinha + "|" );
		imp.say( imp.pRow() + 1, 0, "| " + Funcoes.copy( "Nº OP", 8 ) + " | " + Funcoes.copy( "Fabricação", 10 ) + " | " + Funcoes.copy( "Descrição do produto", 54 )
				+ " | " + Funcoes.alinhaDir( "Quantidade", 15 ) + " | " + Funcoes.alinhaDir( "Custo materiais", 15 ) + " | " + Funcoes.alinhaDir( "Custo unitário", 15 ) );
		imp.say( imp.pRow(), 135, "|" );
		imp.say( imp.pRow() + 1, 0, "|" + sLinha + "|" );

	}
}
