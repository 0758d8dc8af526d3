package erp.base;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.ERelatorio;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;

import org.freedom.componentes.GuardaCampo;
import org.freedom.componentes.ImprimeOS;
import org.freedom.componentes.JLabelPad;
import org.freedom.componentes.JTextFieldFK;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;

/**
 * Lotes (EQLOTE) que vencem no período, com o saldo de cada um somado dos almoxarifados
 * (EQSALDOLOTE).
 */
public class ERVencLote extends ERelatorio {

	private static final long serialVersionUID = 1L;

	private JTextFieldPad txtDataIni = new JTextFieldPad( 1, 10, 0 );

	private JTextFieldPad txtDataFim = new JTextFieldPad( 1, 10, 0 );

	private JTextFieldPad txtCodProd = new JTextFieldPad( 4, 10, 0 );

	private JTextFieldFK txtDescProd = new JTextFieldFK( 0, 50, 0 );

	private ListaCampos lcProd = new ListaCampos( this );

	public ERVencLote() {

		setTitulo( "Vencimentos de Lote" );
		setAtribos( 50, 50, 350, 170 );

		lcProd.add( new GuardaCampo( txtCodProd, "CodProd", "Cód.prod.", (byte) 1, false ) );
		lcProd.add( new GuardaCampo( txtDescProd, "DescProd", "Descrição do produto", (byte) -3, false ) );
		lcProd.montaSql( false, "PRODUTO", "EQ" );
		lcProd.setReadOnly( true );
		txtCodProd.setTabelaExterna( lcProd );
		txtCodProd.setFK( true );
		txtCodProd.setNomeCampo( "CodProd" );

		adic( new JLabelPad( "Vencto. de" ), 7, 0, 100, 20 );
		adic( txtDataIni, 7, 20, 100, 20 );
		adic( new JLabelPad( "até" ), 110, 0, 100, 20 );
		adic( txtDataFim, 110, 20, 100, 20 );
		adic( new JLabelPad( "Cód.prod." ), 7, 40, 80, 20 );
		adic( txtCodProd, 7, 60, 80, 20 );
		adic( new JLabelPad( "Descrição do produto" ), 90, 40, 220, 20 );
		adic( txtDescProd, 90, 60, 220, 20 );

		Calendar cal = Calendar.getInstance();
		txtDataIni.setVlrDate( cal.getTime() );
		cal.add( Calendar.DATE, 30 );
		txtDataFim.setVlrDate( cal.getTime() );

	}

	public void imprimir( boolean bVisualizar ) {

		if ( txtDataIni.getVlrString().trim().length() == 0 || txtDataFim.getVlrString().trim().length() == 0 ) {
			Funcoes.mensagemInforma( this, "Informe o período!" );
			txtDataIni.requestFocus();
			return;
		}

		boolean bProd = txtCodProd.getVlrInteger() > 0;

		ImprimeOS imp = new ImprimeOS( "", con );
		int linPag = imp.verifLinPag() - 1;
		String sLinha = Funcoes.replicate( "-", 134 );

		try {

			PreparedStatement ps = con.prepareStatement( "SELECT L.VENCTOLOTE, L.CODLOTE, L.CODPROD, P.DESCPROD, P.CODUNID, "
					+ "COALESCE( ( SELECT SUM(S.SLDLOTE) FROM EQSALDOLOTE S WHERE S.CODEMP=L.CODEMP AND S.CODFILIAL=L.CODFILIAL "
					+ "AND S.CODLOTE=L.CODLOTE AND S.CODPROD=L.CODPROD ), 0 ) SLDLOTE "
					+ "FROM EQLOTE L INNER JOIN EQPRODUTO P ON P.CODEMP=L.CODEMP AND P.CODFILIAL=L.CODFILIAL AND P.CODPROD=L.CODPROD "
					+ "WHERE L.CODEMP=? AND L.CODFILIAL=? AND L.VENCTOLOTE BETWEEN ? AND ? " + ( bProd ? "AND L.CODPROD=? " : "" )
					+ "ORDER BY L.VENCTOLOTE, P.DESCPROD, L.CODLOTE" );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "EQLOTE" ) );
			ps.setDate( 3, Funcoes.dateToSQLDate( txtDataIni.getVlrDate() ) );
			ps.setDate( 4, Funcoes.dateToSQLDate( txtDataFim.getVlrDate() ) );
			if ( bProd )
				ps.setInt( 5, txtCodProd.getVlrInteger() );
			ResultSet rs = ps.executeQuery();

			imp.limpaPags();
			imp.montaCab();
			imp.setTitulo( "Vencimentos de Lote" );
			imp.addSubTitulo( "VENCIMENTO DE " + txtDataIni.getVlrString() + " A " + txtDataFim.getVlrString() );
			cabecalho( imp, sLinha );

			while ( rs.next() ) {

				if ( imp.pRow() >= linPag ) {
					imp.say( imp.pRow() + 1, 0, "+" + sLinha + "+" );
					imp.incPags();
					imp.eject();
					cabecalho( imp, sLinha );
				}

				imp.say( imp.pRow() + 1, 0, "| " + Funcoes.sqlDateToStrDate( rs.getDate( "VENCTOLOTE" ) ) );
				imp.say( imp.pRow() + 0, 14, Funcoes.copy( rs.getString( "CODLOTE" ), 20 ) );
				imp.say( imp.pRow() + 0, 36, Funcoes.alinhaDir( rs.getInt( "CODPROD" ), 8 ) );
				imp.say( imp.pRow() + 0, 46, Funcoes.copy( rs.getString( "DESCPROD" ), 60 ) );
				imp.say( imp.pRow() + 0, 108, Funcoes.copy( rs.getString( "CODUNID" ), 6 ) );
				imp.say( imp.pRow() + 0, 116, Funcoes.strDecimalToStrCurrency( 16, Aplicativo.casasDec, rs.getString( "SLDLOTE" ) ) );
				imp.say( imp.pRow() + 0, 135, "|" );

			}

			imp.say( imp.pRow() + 1, 0, "+" + sLinha + "+" );
			imp.eject();
			imp.fechaGravacao();

			rs.close();
			ps.close();
			if ( !con.getAutoCommit() )
				con.commit();

		} catch ( SQLException err ) {
			Funcoes.mensagemErro( this, "Erro ao consultar os lotes!\n" + err.getMessage(), true, con, err );
		}

		if ( bVisualizar )
			imp.preview( this );
		else
			imp.print();

	}

	private void cabecalho( ImprimeOS imp, String sLinha ) {

		imp.impCab( 136, true );
		imp.say( imp.pRow() + 1, 0, "+" + sLinha + "+" );
		imp.say( imp.pRow() + 1, 0, "| Vencimento" );
		imp.say( imp.pRow() + 0, 14, "Lote" );
		imp.say( imp.pRow() + 0, 36, "  Código" );
		imp.say( imp.pRow() + 0, 46, "Descrição do produto" );
		imp.say( imp.pRow() + 0, 108, "Unid." );
		imp.say( imp.pRow() + 0, 116, "           Saldo" );
		imp.say( imp.pRow() + 0, 135, "|" );
		imp.say( imp.pRow() + 1, 0, "|" + sLinha + "|" );

	}

	public void setConexao( Connection cn ) {

		super.setConexao( cn );
		lcProd.setConexao( cn );

	}
}
