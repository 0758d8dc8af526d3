package erp.base;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.ERelatorio;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import org.freedom.componentes.GuardaCampo;
import org.freedom.componentes.ImprimeOS;
import org.freedom.componentes.JLabelPad;
import org.freedom.componentes.JTextFieldFK;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;

/**
 * Demanda dos produtos: as saídas de estoque do período (sem as transferências entre
 * almoxarifados), a média de 30 dias e o saldo atual.
 */
public class ERDemanda extends ERelatorio {

	private static final long serialVersionUID = 1L;

	private JTextFieldPad txtDataIni = new JTextFieldPad( 1, 10, 0 );

	private JTextFieldPad txtDataFim = new JTextFieldPad( 1, 10, 0 );

	private JTextFieldPad txtCodGrup = new JTextFieldPad( 0, 14, 0 );

	private JTextFieldFK txtDescGrup = new JTextFieldFK( 0, 50, 0 );

	private ListaCampos lcGrup = new ListaCampos( this );

	public ERDemanda() {

		setTitulo( "Demanda" );
		setAtribos( 50, 50, 350, 170 );

		lcGrup.add( new GuardaCampo( txtCodGrup, "CodGrup", "Cód.grupo", (byte) 1, false ) );
		lcGrup.add( new GuardaCampo( txtDescGrup, "DescGrup", "Descrição do grupo", (byte) -3, false ) );
		lcGrup.montaSql( false, "GRUPO", "EQ" );
		lcGrup.setReadOnly( true );
		txtCodGrup.setTabelaExterna( lcGrup );
		txtCodGrup.setFK( true );
		txtCodGrup.setNomeCampo( "CodGrup" );

		adic( new JLabelPad( "Data inicial" ), 7, 0, 100, 20 );
		adic( txtDataIni, 7, 20, 100, 20 );
		adic( new JLabelPad( "Data final" ), 110, 0, 100, 20 );
		adic( txtDataFim, 110, 20, 100, 20 );
		adic( new JLabelPad( "Cód.grupo" ), 7, 40, 100, 20 );
		adic( txtCodGrup, 7, 60, 100, 20 );
		adic( new JLabelPad( "Descrição do grupo" ), 110, 40, 200, 20 );
		adic( txtDescGrup, 110, 60, 200, 20 );

		txtDataIni.setVlrDate( new Date() );
		txtDataFim.setVlrDate( new Date() );

	}

	public void imprimir( boolean bVisualizar ) {

		if ( txtDataIni.getVlrString().trim().length() == 0 || txtDataFim.getVlrString().trim().length() == 0 ) {
			Funcoes.mensagemInforma( this, "Informe o período!" );
			txtDataIni.requestFocus();
			return;
		}

		boolean bGrupo = txtCodGrup.getVlrString().trim().length() > 0;
		int iDias = Funcoes.dataDiff( txtDataIni.getVlrDate(), txtDataFim.getVlrDate() ) + 1;
		if ( iDias <= 0 ) {
			Funcoes.mensagemInforma( this, "A data final deve ser igual ou posterior à inicial!" );
			return;
		}

		ImprimeOS imp = new ImprimeOS( "", con );
		int linPag = imp.verifLinPag() - 1;
		String sLinha = Funcoes.replicate( "-", 134 );

		try {

			PreparedStatement ps = con.prepareStatement( "SELECT P.CODPROD, P.DESCPROD, P.CODUNID, COALESCE(P.SLDPROD,0) SLDPROD, SUM(M.QTDMOVPROD) QTD "
					+ "FROM EQMOVPROD M INNER JOIN EQPRODUTO P ON P.CODEMP=M.CODEMPPD AND P.CODFILIAL=M.CODFILIALPD AND P.CODPROD=M.CODPROD "
					+ "WHERE M.CODEMP=? AND M.CODFILIAL=? AND M.ESTOQMOVPROD='S' AND M.TIPOMOVPROD='S' AND M.DTMOVPROD BETWEEN ? AND ? "
					+ "AND M.CODTIPOMOV IS DISTINCT FROM ( SELECT CODTIPOMOV10 FROM SGPREFERE1 WHERE CODEMP=? AND CODFILIAL=? ) "
					+ ( bGrupo ? "AND P.CODGRUP=? " : "" ) + "GROUP BY P.CODPROD, P.DESCPROD, P.CODUNID, P.SLDPROD ORDER BY P.DESCPROD" );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "EQMOVPROD" ) );
			ps.setDate( 3, Funcoes.dateToSQLDate( txtDataIni.getVlrDate() ) );
			ps.setDate( 4, Funcoes.dateToSQLDate( txtDataFim.getVlrDate() ) );
			ps.setInt( 5, Aplicativo.iCodEmp );
			ps.setInt( 6, ListaCampos.getMasterFilial( "SGPREFERE1" ) );
			if ( bGrupo )
				ps.setString( 7, txtCodGrup.getVlrString().trim() );
			ResultSet rs = ps.executeQuery();

			imp.limpaPags();
			imp.montaCab();
			imp.setTitulo( "Demanda" );
			imp.addSubTitulo( "PERÍODO: " + txtDataIni.getVlrString() + " A " + txtDataFim.getVlrString()
					+ ( bGrupo ? "  GRUPO: " + txtCodGrup.getVlrString().trim() + " - " + txtDescGrup.getVlrString().trim() : "" ) );
			cabecalho( imp, sLinha );

			while ( rs.next() ) {

				if ( imp.pRow() >= linPag ) {
					imp.say( imp.pRow() + 1, 0, "+" + sLinha + "+" );
					imp.incPags();
					imp.eject();
					cabecalho( imp, sLinha );
				}

				BigDecimal bQtd = rs.getBigDecimal( "QTD" );
				BigDecimal bMedia = bQtd.multiply( new BigDecimal( 30 ) ).divide( new BigDecimal( iDias ), 5, RoundingMode.HALF_UP );
				imp.say( imp.pRow() + 1, 0, "| " + rs.getInt( "CODPROD" ) );
				imp.say( imp.pRow() + 0, 12, Funcoes.copy( rs.getString( "DESCPROD" ), 60 ) );
				imp.say( imp.pRow() + 0, 74, Funcoes.copy( rs.getString( "CODUNID" ), 6 ) );
				imp.say( imp.pRow() + 0, 82, Funcoes.strDecimalToStrCurrency( 16, Aplicativo.casasDec, bQtd.toPlainString() ) );
				imp.say( imp.pRow() + 0, 99, Funcoes.strDecimalToStrCurrency( 16, Aplicativo.casasDec, bMedia.toPlainString() ) );
				imp.say( imp.pRow() + 0, 116, Funcoes.strDecimalToStrCurrency( 16, Aplicativo.casasDec, rs.getString( "SLDPROD" ) ) );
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
			Funcoes.mensagemErro( this, "Erro ao consultar as movimentações!\n" + err.getMessage(), true, con, err );
		}

		if ( bVisualizar )
			imp.preview( this );
		else
			imp.print();

	}

	private void cabecalho( ImprimeOS imp, String sLinha ) {

		imp.impCab( 136, true );
		imp.say( imp.pRow() + 1, 0, "+" + sLinha + "+" );
		imp.say( imp.pRow() + 1, 0, "| Código" );
		imp.say( imp.pRow() + 0, 12, "Descrição do produto" );
		imp.say( imp.pRow() + 0, 74, "Unid." );
		imp.say( imp.pRow() + 0, 82, "  Saídas período" );
		imp.say( imp.pRow() + 0, 99, " Média (30 dias)" );
		imp.say( imp.pRow() + 0, 116, "     Saldo atual" );
		imp.say( imp.pRow() + 0, 135, "|" );
		imp.say( imp.pRow() + 1, 0, "|" + sLinha + "|" );

	}

	public void setConexao( Connection cn ) {

		super.setConexao( cn );
		lcGrup.setConexao( cn );

	}
}
