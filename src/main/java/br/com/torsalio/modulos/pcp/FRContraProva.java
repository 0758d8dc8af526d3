package br.com.torsalio.modulos.pcp;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.ERelatorio;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;

import org.freedom.componentes.ImprimeOS;
import org.freedom.componentes.JLabelPad;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;

/**
 * Contra-provas guardadas no período, com a OP e o produto de cada uma.
 */
public class FRContraProva extends ERelatorio {

	private static final long serialVersionUID = 1L;

	private JTextFieldPad txtDataini = new JTextFieldPad( 1, 10, 0 );

	private JTextFieldPad txtDatafim = new JTextFieldPad( 1, 10, 0 );

	public FRContraProva() {

		setTitulo( "Contra-Provas" );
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
		int iQtd = 0;

		try {
			imp.limpaPags();
			imp.montaCab();
			imp.setTitulo( "Relatório de Contra-Provas" );
			imp.addSubTitulo( "Período: " + txtDataini.getVlrString() + " a " + txtDatafim.getVlrString() );

			PreparedStatement ps = con.prepareStatement( "SELECT C.CODCP, C.DTCP, C.CODOP, P.DESCPROD, C.QTDCP, C.OBSCP FROM PPCONTRAPROVA C "
					+ "LEFT JOIN PPOP O ON O.CODEMP=C.CODEMPOP AND O.CODFILIAL=C.CODFILIALOP AND O.CODOP=C.CODOP "
					+ "LEFT JOIN EQPRODUTO P ON P.CODEMP=O.CODEMPPD AND P.CODFILIAL=O.CODFILIALPD AND P.CODPROD=O.CODPROD "
					+ "WHERE C.CODEMP=? AND C.CODFILIAL=? AND C.DTCP BETWEEN ? AND ? ORDER BY C.DTCP, C.CODCP" );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "PPCONTRAPROVA" ) );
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

				imp.say( imp.pRow() + 1, 0, "| " + Funcoes.alinhaDir( rs.getInt( "CODCP" ), 8 ) + " | " + Funcoes.sqlDateToStrDate( rs.getDate( "DTCP" ) )
						+ " | " + Funcoes.alinhaDir( rs.getInt( "CODOP" ), 8 ) + " | " + Funcoes.copy( rs.getString( "DESCPROD" ), 40 ) + " | "
						+ Funcoes.strDecimalToStrCurrency( 15, Aplicativo.casasDec, rs.getString( "QTDCP" ) ) + " | " + Funcoes.copy( rs.getString( "OBSCP" ), 36 ) );
				imp.say( imp.pRow(), 135, "|" );
				iQtd++;
			}
			rs.close();
			ps.close();

			if ( imp.pRow() == 0 )
				cabecalho( imp, sLinha );
			imp.say( imp.pRow() + 1, 0, "|" + sLinha + "|" );
			imp.say( imp.pRow() + 1, 0, "| Total de contra-provas: " + iQtd );
			imp.say( imp.pRow(), 135, "|" );
			imp.say( imp.pRow() + 1, 0, "+" + sLinha + "+" );
			imp.eject();
			imp.fechaGravacao();

			if ( !con.getAutoCommit() )
				con.commit();

		} catch ( SQLException err ) {
			Funcoes.mensagemErro( this, "Erro ao consultar as contra-provas!\n" + err.getMessage(), true, con, err );
		}

		if ( bVisualizar )
			imp.preview( this );
		else
			imp.print();

	}

	private void cabecalho( ImprimeOS imp, String sLinha ) {

		imp.impCab( 136, true );
		imp.say( imp.pRow() + 1, 0, "|" + sLinha + "|" );
		imp.say( imp.pRow() + 1, 0, "| " + Funcoes.copy( "Cód.c.p.", 8 ) + " | " + Funcoes.copy( "Data", 10 ) + " | " + Funcoes.copy( "Nº OP", 8 ) + " | "
				+ Funcoes.copy( "Descrição do produto", 40 ) + " | " + Funcoes.alinhaDir( "Quantidade", 15 ) + " | Observações" );
		imp.say( imp.pRow(), 135, "|" );
		imp.say( imp.pRow() + 1, 0, "|" + sLinha + "|" );

	}
}
