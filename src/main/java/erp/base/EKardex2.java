package erp.base;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.ERelatorio;

import java.math.BigDecimal;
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
 * Kardex impresso: para cada produto com movimento de estoque no período (ou só o produto
 * informado), o saldo anterior, as movimentações com o saldo após cada uma e o saldo final.
 */
public class EKardex2 extends ERelatorio {

	private static final long serialVersionUID = 1L;

	private JTextFieldPad txtCodProd = new JTextFieldPad( 4, 10, 0 );

	private JTextFieldFK txtDescProd = new JTextFieldFK( 0, 50, 0 );

	private JTextFieldPad txtCodAlmox = new JTextFieldPad( 4, 8, 0 );

	private JTextFieldFK txtDescAlmox = new JTextFieldFK( 0, 40, 0 );

	private JTextFieldPad txtDataIni = new JTextFieldPad( 1, 10, 0 );

	private JTextFieldPad txtDataFim = new JTextFieldPad( 1, 10, 0 );

	private ListaCampos lcProd = new ListaCampos( this );

	private ListaCampos lcAlmox = new ListaCampos( this );

	public EKardex2() {

		setTitulo( "Kardex" );
		setAtribos( 50, 50, 350, 230 );

		lcProd.add( new GuardaCampo( txtCodProd, "CodProd", "Cód.prod.", (byte) 1, false ) );
		lcProd.add( new GuardaCampo( txtDescProd, "DescProd", "Descrição do produto", (byte) -3, false ) );
		lcProd.montaSql( false, "PRODUTO", "EQ" );
		lcProd.setReadOnly( true );
		txtCodProd.setTabelaExterna( lcProd );
		txtCodProd.setFK( true );
		txtCodProd.setNomeCampo( "CodProd" );

		lcAlmox.add( new GuardaCampo( txtCodAlmox, "CodAlmox", "Cód.almox.", (byte) 1, false ) );
		lcAlmox.add( new GuardaCampo( txtDescAlmox, "DescAlmox", "Descrição do almoxarifado", (byte) -3, false ) );
		lcAlmox.montaSql( false, "ALMOX", "EQ" );
		lcAlmox.setReadOnly( true );
		txtCodAlmox.setTabelaExterna( lcAlmox );
		txtCodAlmox.setFK( true );
		txtCodAlmox.setNomeCampo( "CodAlmox" );

		adic( new JLabelPad( "Data inicial" ), 7, 0, 100, 20 );
		adic( txtDataIni, 7, 20, 100, 20 );
		adic( new JLabelPad( "Data final" ), 110, 0, 100, 20 );
		adic( txtDataFim, 110, 20, 100, 20 );
		adic( new JLabelPad( "Cód.prod." ), 7, 40, 80, 20 );
		adic( txtCodProd, 7, 60, 80, 20 );
		adic( new JLabelPad( "Descrição do produto" ), 90, 40, 220, 20 );
		adic( txtDescProd, 90, 60, 220, 20 );
		adic( new JLabelPad( "Cód.almox." ), 7, 80, 80, 20 );
		adic( txtCodAlmox, 7, 100, 80, 20 );
		adic( new JLabelPad( "Descrição do almoxarifado" ), 90, 80, 220, 20 );
		adic( txtDescAlmox, 90, 100, 220, 20 );

		txtDataIni.setVlrDate( new Date() );
		txtDataFim.setVlrDate( new Date() );

	}

	public void imprimir( boolean bVisualizar ) {

		if ( txtDataIni.getVlrString().trim().length() == 0 || txtDataFim.getVlrString().trim().length() == 0 ) {
			Funcoes.mensagemInforma( this, "Informe o período!" );
			txtDataIni.requestFocus();
			return;
		}

		boolean bProd = txtCodProd.getVlrInteger() > 0;
		boolean bAlmox = txtCodAlmox.getVlrInteger() > 0;
		String sFiltro = ( bAlmox ? "AND M.CODALMOX=? " : "" );

		ImprimeOS imp = new ImprimeOS( "", con );
		int linPag = imp.verifLinPag() - 1;
		String sLinha = Funcoes.replicate( "-", 134 );

		try {

			PreparedStatement psAnt = con.prepareStatement( "SELECT SUM(CASE WHEN M.TIPOMOVPROD='E' THEN M.QTDMOVPROD ELSE -M.QTDMOVPROD END) "
					+ "FROM EQMOVPROD M WHERE M.CODEMP=? AND M.CODFILIAL=? AND M.CODPROD=? AND M.ESTOQMOVPROD='S' AND M.DTMOVPROD<? " + sFiltro );

			PreparedStatement ps = con.prepareStatement( "SELECT M.CODPROD, P.DESCPROD, P.CODUNID, M.DTMOVPROD, M.CODMOVPROD, M.CODALMOX, "
					+ "M.TIPOMOVPROD, M.CODTIPOMOV, COALESCE(T.DESCTIPOMOV,'') DESCTIPOMOV, COALESCE(M.QTDMOVPROD,0) QTDMOVPROD, COALESCE(M.CUSTOMPMMOVPROD,0) CUSTOMPMMOVPROD "
					+ "FROM EQMOVPROD M "
					+ "INNER JOIN EQPRODUTO P ON P.CODEMP=M.CODEMPPD AND P.CODFILIAL=M.CODFILIALPD AND P.CODPROD=M.CODPROD "
					+ "LEFT JOIN EQTIPOMOV T ON T.CODEMP=M.CODEMPTM AND T.CODFILIAL=M.CODFILIALTM AND T.CODTIPOMOV=M.CODTIPOMOV "
					+ "WHERE M.CODEMP=? AND M.CODFILIAL=? AND M.ESTOQMOVPROD='S' AND M.DTMOVPROD BETWEEN ? AND ? "
					+ ( bProd ? "AND M.CODPROD=? " : "" ) + sFiltro + "ORDER BY P.DESCPROD, M.CODPROD, M.DTMOVPROD, M.CODMOVPROD" );
			int iparam = 1;
			ps.setInt( iparam++, Aplicativo.iCodEmp );
			ps.setInt( iparam++, ListaCampos.getMasterFilial( "EQMOVPROD" ) );
			ps.setDate( iparam++, Funcoes.dateToSQLDate( txtDataIni.getVlrDate() ) );
			ps.setDate( iparam++, Funcoes.dateToSQLDate( txtDataFim.getVlrDate() ) );
			if ( bProd )
				ps.setInt( iparam++, txtCodProd.getVlrInteger() );
			if ( bAlmox )
				ps.setInt( iparam++, txtCodAlmox.getVlrInteger() );
			ResultSet rs = ps.executeQuery();

			imp.limpaPags();
			imp.montaCab();
			imp.setTitulo( "Kardex" );
			imp.addSubTitulo( "PERÍODO: " + txtDataIni.getVlrString() + " A " + txtDataFim.getVlrString()
					+ ( bAlmox ? "  ALMOXARIFADO: " + txtCodAlmox.getVlrString() + " - " + txtDescAlmox.getVlrString() : "" ) );

			cabecalho( imp, sLinha );
			int iCodProd = 0;
			BigDecimal bSaldo = BigDecimal.ZERO;

			while ( rs.next() ) {

				if ( imp.pRow() >= linPag ) {
					imp.say( imp.pRow() + 1, 0, "+" + sLinha + "+" );
					imp.incPags();
					imp.eject();
					cabecalho( imp, sLinha );
				}

				if ( rs.getInt( "CODPROD" ) != iCodProd ) {
					if ( iCodProd != 0 )
						linhaSaldo( imp, "Saldo final", bSaldo );
					iCodProd = rs.getInt( "CODPROD" );
					bSaldo = saldoAnterior( psAnt, iCodProd, bAlmox );
					imp.say( imp.pRow() + 1, 0, "| PRODUTO: " + iCodProd + " - " + rs.getString( "DESCPROD" ).trim() + " (" + rs.getString( "CODUNID" ).trim() + ")" );
					imp.say( imp.pRow() + 0, 135, "|" );
					linhaSaldo( imp, "Saldo anterior", bSaldo );
				}

				boolean bSaida = !"E".equals( rs.getString( "TIPOMOVPROD" ) );
				BigDecimal bQtd = rs.getBigDecimal( "QTDMOVPROD" );
				bSaldo = bSaida ? bSaldo.subtract( bQtd ) : bSaldo.add( bQtd );

				imp.say( imp.pRow() + 1, 0, "| " + Funcoes.sqlDateToStrDate( rs.getDate( "DTMOVPROD" ) ) );
				imp.say( imp.pRow() + 0, 13, Funcoes.alinhaDir( rs.getInt( "CODMOVPROD" ), 8 ) );
				imp.say( imp.pRow() + 0, 23, Funcoes.alinhaDir( rs.getInt( "CODALMOX" ), 6 ) );
				imp.say( imp.pRow() + 0, 31, Funcoes.copy( rs.getInt( "CODTIPOMOV" ) + " " + rs.getString( "DESCTIPOMOV" ), 36 ) );
				imp.say( imp.pRow() + 0, bSaida ? 85 : 68, qtd( bQtd ) );
				imp.say( imp.pRow() + 0, 102, qtd( bSaldo ) );
				imp.say( imp.pRow() + 0, 119, Funcoes.strDecimalToStrCurrency( 15, 2, rs.getString( "CUSTOMPMMOVPROD" ) ) );
				imp.say( imp.pRow() + 0, 135, "|" );

			}

			if ( iCodProd != 0 )
				linhaSaldo( imp, "Saldo final", bSaldo );
			imp.say( imp.pRow() + 1, 0, "+" + sLinha + "+" );
			imp.eject();
			imp.fechaGravacao();

			rs.close();
			ps.close();
			psAnt.close();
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

	/** O que entrou menos o que saiu antes da data inicial. */
	private BigDecimal saldoAnterior( PreparedStatement psAnt, int iCodProd, boolean bAlmox ) throws SQLException {

		psAnt.setInt( 1, Aplicativo.iCodEmp );
		psAnt.setInt( 2, ListaCampos.getMasterFilial( "EQMOVPROD" ) );
		psAnt.setInt( 3, iCodProd );
		psAnt.setDate( 4, Funcoes.dateToSQLDate( txtDataIni.getVlrDate() ) );
		if ( bAlmox )
			psAnt.setInt( 5, txtCodAlmox.getVlrInteger() );
		ResultSet rs = psAnt.executeQuery();
		BigDecimal bSaldo = rs.next() && rs.getBigDecimal( 1 ) != null ? rs.getBigDecimal( 1 ) : BigDecimal.ZERO;
		rs.close();
		return bSaldo;

	}

	private void cabecalho( ImprimeOS imp, String sLinha ) {

		imp.impCab( 136, true );
		imp.say( imp.pRow() + 1, 0, "+" + sLinha + "+" );
		imp.say( imp.pRow() + 1, 0, "| Data" );
		imp.say( imp.pRow() + 0, 13, "Cód.mov." );
		imp.say( imp.pRow() + 0, 23, "Almox." );
		imp.say( imp.pRow() + 0, 31, "Tipo de movimento" );
		imp.say( imp.pRow() + 0, 68, "         Entrada" );
		imp.say( imp.pRow() + 0, 85, "           Saída" );
		imp.say( imp.pRow() + 0, 102, "           Saldo" );
		imp.say( imp.pRow() + 0, 119, "    Custo médio" );
		imp.say( imp.pRow() + 0, 135, "|" );
		imp.say( imp.pRow() + 1, 0, "|" + sLinha + "|" );

	}

	private void linhaSaldo( ImprimeOS imp, String sRotulo, BigDecimal bSaldo ) {

		imp.say( imp.pRow() + 1, 0, "| " );
		imp.say( imp.pRow() + 0, 31, sRotulo );
		imp.say( imp.pRow() + 0, 102, qtd( bSaldo ) );
		imp.say( imp.pRow() + 0, 135, "|" );

	}

	private String qtd( BigDecimal bValor ) {

		return Funcoes.strDecimalToStrCurrency( 16, Aplicativo.casasDec, bValor.toPlainString() );

	}

	public void setConexao( Connection cn ) {

		super.setConexao( cn );
		lcProd.setConexao( cn );
		lcAlmox.setConexao( cn );

	}
}
