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
import java.util.Vector;

import org.freedom.componentes.GuardaCampo;
import org.freedom.componentes.ImprimeOS;
import org.freedom.componentes.JLabelPad;
import org.freedom.componentes.JRadioGroup;
import org.freedom.componentes.JTextFieldFK;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;

/**
 * Registro de inventário pelo movimento: o estoque de cada produto numa data, somado das
 * movimentações de estoque (EQMOVPROD) até ela, valorizado pelo custo médio ou PEPS da última
 * movimentação do produto até a data que o tem (sem nenhuma, o do cadastro do produto).
 */
public class ERInventario extends ERelatorio {

	private static final long serialVersionUID = 1L;

	private JTextFieldPad txtData = new JTextFieldPad( 1, 10, 0 );

	private JTextFieldPad txtCodAlmox = new JTextFieldPad( 4, 8, 0 );

	private JTextFieldFK txtDescAlmox = new JTextFieldFK( 0, 40, 0 );

	private JRadioGroup<String, String> rgCusto = null;

	private ListaCampos lcAlmox = new ListaCampos( this );

	public ERInventario() {

		setTitulo( "Registro de Inventário" );
		setAtribos( 50, 50, 350, 210 );

		lcAlmox.add( new GuardaCampo( txtCodAlmox, "CodAlmox", "Cód.almox.", (byte) 1, false ) );
		lcAlmox.add( new GuardaCampo( txtDescAlmox, "DescAlmox", "Descrição do almoxarifado", (byte) -3, false ) );
		lcAlmox.montaSql( false, "ALMOX", "EQ" );
		lcAlmox.setReadOnly( true );
		txtCodAlmox.setTabelaExterna( lcAlmox );
		txtCodAlmox.setFK( true );
		txtCodAlmox.setNomeCampo( "CodAlmox" );

		Vector<String> vLabs = new Vector<String>();
		Vector<String> vVals = new Vector<String>();
		vLabs.addElement( "Custo médio" );
		vLabs.addElement( "Custo PEPS" );
		vVals.addElement( "M" );
		vVals.addElement( "P" );
		rgCusto = new JRadioGroup<String, String>( 1, 2, vLabs, vVals );
		rgCusto.setVlrString( "M" );

		adic( new JLabelPad( "Data" ), 7, 0, 100, 20 );
		adic( txtData, 7, 20, 100, 20 );
		adic( new JLabelPad( "Cód.almox." ), 7, 40, 80, 20 );
		adic( txtCodAlmox, 7, 60, 80, 20 );
		adic( new JLabelPad( "Descrição do almoxarifado" ), 90, 40, 220, 20 );
		adic( txtDescAlmox, 90, 60, 220, 20 );
		adic( rgCusto, 7, 90, 303, 30 );

		txtData.setVlrDate( new Date() );

	}

	public void imprimir( boolean bVisualizar ) {

		if ( txtData.getVlrString().trim().length() == 0 ) {
			Funcoes.mensagemInforma( this, "Informe a data!" );
			txtData.requestFocus();
			return;
		}

		boolean bAlmox = txtCodAlmox.getVlrInteger() > 0;
		String sCusto = "P".equals( rgCusto.getVlrString() ) ? "CUSTOPEPS" : "CUSTOMPM";

		ImprimeOS imp = new ImprimeOS( "", con );
		int linPag = imp.verifLinPag() - 1;
		String sLinha = Funcoes.replicate( "-", 134 );
		BigDecimal bTotal = BigDecimal.ZERO;

		try {

			PreparedStatement ps = con.prepareStatement( "SELECT M.CODPROD, P.DESCPROD, P.CODUNID, "
					+ "SUM(CASE WHEN M.TIPOMOVPROD='E' THEN M.QTDMOVPROD ELSE -M.QTDMOVPROD END) QTD, "
					+ "COALESCE( ( SELECT FIRST 1 U." + sCusto + "MOVPROD FROM EQMOVPROD U WHERE U.CODEMP=M.CODEMP AND U.CODFILIAL=M.CODFILIAL "
					+ "AND U.CODPROD=M.CODPROD AND U.DTMOVPROD<=? AND U." + sCusto + "MOVPROD IS NOT NULL ORDER BY U.DTMOVPROD DESC, U.CODMOVPROD DESC ), "
					+ "P." + sCusto + "PROD, 0 ) CUSTO "
					+ "FROM EQMOVPROD M INNER JOIN EQPRODUTO P ON P.CODEMP=M.CODEMPPD AND P.CODFILIAL=M.CODFILIALPD AND P.CODPROD=M.CODPROD "
					+ "WHERE M.CODEMP=? AND M.CODFILIAL=? AND M.ESTOQMOVPROD='S' AND M.DTMOVPROD<=? " + ( bAlmox ? "AND M.CODALMOX=? " : "" )
					+ "GROUP BY M.CODEMP, M.CODFILIAL, M.CODPROD, P.DESCPROD, P.CODUNID, P." + sCusto + "PROD "
					+ "HAVING SUM(CASE WHEN M.TIPOMOVPROD='E' THEN M.QTDMOVPROD ELSE -M.QTDMOVPROD END)<>0 ORDER BY P.DESCPROD" );
			ps.setDate( 1, Funcoes.dateToSQLDate( txtData.getVlrDate() ) );
			ps.setInt( 2, Aplicativo.iCodEmp );
			ps.setInt( 3, ListaCampos.getMasterFilial( "EQMOVPROD" ) );
			ps.setDate( 4, Funcoes.dateToSQLDate( txtData.getVlrDate() ) );
			if ( bAlmox )
				ps.setInt( 5, txtCodAlmox.getVlrInteger() );
			ResultSet rs = ps.executeQuery();

			imp.limpaPags();
			imp.montaCab();
			imp.setTitulo( "Registro de Inventário" );
			imp.addSubTitulo( "ESTOQUE EM " + txtData.getVlrString() + ( bAlmox ? "  ALMOXARIFADO: " + txtCodAlmox.getVlrString() + " - " + txtDescAlmox.getVlrString() : "" )
					+ ( "P".equals( rgCusto.getVlrString() ) ? "  CUSTO PEPS" : "  CUSTO MÉDIO" ) );
			cabecalho( imp, sLinha );

			while ( rs.next() ) {

				if ( imp.pRow() >= linPag ) {
					imp.say( imp.pRow() + 1, 0, "+" + sLinha + "+" );
					imp.incPags();
					imp.eject();
					cabecalho( imp, sLinha );
				}

				BigDecimal bQtd = rs.getBigDecimal( "QTD" );
				BigDecimal bCusto = rs.getBigDecimal( "CUSTO" );
				BigDecimal bItem = bQtd.multiply( bCusto );
				bTotal = bTotal.add( bItem );

				imp.say( imp.pRow() + 1, 0, "| " + rs.getInt( "CODPROD" ) );
				imp.say( imp.pRow() + 0, 12, Funcoes.copy( rs.getString( "DESCPROD" ), 60 ) );
				imp.say( imp.pRow() + 0, 74, Funcoes.copy( rs.getString( "CODUNID" ), 6 ) );
				imp.say( imp.pRow() + 0, 82, Funcoes.strDecimalToStrCurrency( 16, Aplicativo.casasDec, bQtd.toPlainString() ) );
				imp.say( imp.pRow() + 0, 99, Funcoes.strDecimalToStrCurrency( 16, 2, bCusto.toPlainString() ) );
				imp.say( imp.pRow() + 0, 116, Funcoes.strDecimalToStrCurrency( 16, 2, bItem.toPlainString() ) );
				imp.say( imp.pRow() + 0, 135, "|" );

			}

			imp.say( imp.pRow() + 1, 0, "|" + sLinha + "|" );
			imp.say( imp.pRow() + 1, 0, "| Total" );
			imp.say( imp.pRow() + 0, 116, Funcoes.strDecimalToStrCurrency( 16, 2, bTotal.toPlainString() ) );
			imp.say( imp.pRow() + 0, 135, "|" );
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
		imp.say( imp.pRow() + 0, 82, "      Quantidade" );
		imp.say( imp.pRow() + 0, 99, "     Custo unit." );
		imp.say( imp.pRow() + 0, 116, "           Total" );
		imp.say( imp.pRow() + 0, 135, "|" );
		imp.say( imp.pRow() + 1, 0, "|" + sLinha + "|" );

	}

	public void setConexao( Connection cn ) {

		super.setConexao( cn );
		lcAlmox.setConexao( cn );

	}
}
