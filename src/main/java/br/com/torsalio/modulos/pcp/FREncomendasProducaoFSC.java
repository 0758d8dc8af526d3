package br.com.torsalio.modulos.pcp;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.ERelatorio;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Vector;

import org.freedom.componentes.ImprimeOS;
import org.freedom.componentes.JLabelPad;
import org.freedom.componentes.JRadioGroup;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;

/**
 * Ordens de produção emitidas no período (todas, só as pendentes ou só as finalizadas), com o
 * produto, a quantidade e a situação de cada uma.
 */
public class FREncomendasProducaoFSC extends ERelatorio {

	private static final long serialVersionUID = 1L;

	private JTextFieldPad txtDataini = new JTextFieldPad( 1, 10, 0 );

	private JTextFieldPad txtDatafim = new JTextFieldPad( 1, 10, 0 );

	private JRadioGroup<String, String> rgSit = null;

	public FREncomendasProducaoFSC() {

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

		adic( new JLabelPad( "Emissão de" ), 7, 0, 100, 20 );
		adic( txtDataini, 7, 20, 100, 20 );
		adic( new JLabelPad( "Até" ), 110, 0, 100, 20 );
		adic( txtDatafim, 110, 20, 100, 20 );
		adic( rgSit, 7, 65, 350, 30, "Situação" );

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
		boolean bSit = !"T".equals( rgSit.getVlrString() );
		int iQtdOPs = 0;

		try {
			imp.limpaPags();
			imp.montaCab();
			imp.setTitulo( "Relatório de Ordens de Produção" );
			imp.addSubTitulo( "Emissão: " + txtDataini.getVlrString() + " a " + txtDatafim.getVlrString() );

			PreparedStatement ps = con.prepareStatement( "SELECT O.CODOP, O.DTEMITOP, O.DTFABROP, O.CODPROD, P.DESCPROD, O.QTDPREVOP, O.SITOP FROM PPOP O "
					+ "LEFT JOIN EQPRODUTO P ON P.CODEMP=O.CODEMPPD AND P.CODFILIAL=O.CODFILIALPD AND P.CODPROD=O.CODPROD "
					+ "WHERE O.CODEMP=? AND O.CODFILIAL=? AND O.DTEMITOP BETWEEN ? AND ? " + ( bSit ? "AND O.SITOP=? " : "" ) + "ORDER BY O.CODOP" );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "PPOP" ) );
			ps.setDate( 3, Funcoes.dateToSQLDate( txtDataini.getVlrDate() ) );
			ps.setDate( 4, Funcoes.dateToSQLDate( txtDatafim.getVlrDate() ) );
			if ( bSit )
				ps.setString( 5, rgSit.getVlrString() );
			ResultSet rs = ps.executeQuery();

			while ( rs.next() ) {
				if ( imp.pRow() >= linPag ) {
					imp.say( imp.pRow() + 1, 0, "+" + sLinha + "+" );
					imp.incPags();
					imp.eject();
				}
				if ( imp.pRow() == 0 )
					cabecalho( imp, sLinha );

				imp.say( imp.pRow() + 1, 0, "| " + Funcoes.alinhaDir( rs.getInt( "CODOP" ), 8 ) + " | " + Funcoes.sqlDateToStrDate( rs.getDate( "DTEMITOP" ) )
						+ " | " + Funcoes.copy( Funcoes.sqlDateToStrDate( rs.getDate( "DTFABROP" ) ), 10 ) + " | " + Funcoes.alinhaDir( rs.getInt( "CODPROD" ), 9 )
						+ " | " + Funcoes.copy( rs.getString( "DESCPROD" ), 58 ) + " | " + Funcoes.strDecimalToStrCurrency( 15, Aplicativo.casasDec, rs.getString( "QTDPREVOP" ) )
						+ " | " + rs.getString( "SITOP" ) );
				imp.say( imp.pRow(), 135, "|" );
				iQtdOPs++;
			}
			rs.close();
			ps.close();

			if ( imp.pRow() == 0 )
				cabecalho( imp, sLinha );
			imp.say( imp.pRow() + 1, 0, "|" + sLinha + "|" );
			imp.say( imp.pRow() + 1, 0, "| Total de OPs: " + iQtdOPs );
			imp.say( imp.pRow(), 135, "|" );
			imp.say( imp.pRow() + 1, 0, "+" + sLinha + "+" );
			imp.eject();
			imp.fechaGravacao();

			if ( !con.getAutoCommit() )
				con.commit();

		} catch ( SQLException err ) {
			Funcoes.mensagemErro( this, "Erro ao consultar as ordens de produção!\n" + err.getMessage(), true, con, err );
		}

		if ( bVisualizar )
			imp.preview( this );
		else
			imp.print();

	}

	private void cabecalho( ImprimeOS imp, String sLinha ) {

		imp.impCab( 136, true );
		imp.say( imp.pRow() + 1, 0, "|" + sLinha + "|" );
		imp.say( imp.pRow() + 1, 0, "| " + Funcoes.copy( "Nº OP", 8 ) + " | " + Funcoes.copy( "Emissão", 10 ) + " | " + Funcoes.copy( "Fabricação", 10 )
				+ " | " + Funcoes.copy( "Cód.prod.", 9 ) + " | " + Funcoes.copy( "Descrição do produto", 58 ) + " | " + Funcoes.alinhaDir( "Quantidade", 15 )
				+ " | Sit." );
		imp.say( imp.pRow(), 135, "|" );
		imp.say( imp.pRow() + 1, 0, "|" + sLinha + "|" );

	}
}
