package erp.base;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.ERelatorio;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.freedom.componentes.GuardaCampo;
import org.freedom.componentes.ImprimeOS;
import org.freedom.componentes.JLabelPad;
import org.freedom.componentes.JTextFieldFK;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;

/**
 * Saldos de lote (EQSALDOLOTE) por produto, lote e almoxarifado, com o vencimento do lote
 * (EQLOTE). Só os saldos diferentes de zero.
 */
public class ERSaldoLote extends ERelatorio {

	private static final long serialVersionUID = 1L;

	private JTextFieldPad txtCodProd = new JTextFieldPad( 4, 10, 0 );

	private JTextFieldFK txtDescProd = new JTextFieldFK( 0, 50, 0 );

	private JTextFieldPad txtCodAlmox = new JTextFieldPad( 4, 8, 0 );

	private JTextFieldFK txtDescAlmox = new JTextFieldFK( 0, 40, 0 );

	private ListaCampos lcProd = new ListaCampos( this );

	private ListaCampos lcAlmox = new ListaCampos( this );

	public ERSaldoLote() {

		setTitulo( "Saldos de Lote" );
		setAtribos( 50, 50, 350, 170 );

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

		adic( new JLabelPad( "Cód.prod." ), 7, 0, 80, 20 );
		adic( txtCodProd, 7, 20, 80, 20 );
		adic( new JLabelPad( "Descrição do produto" ), 90, 0, 220, 20 );
		adic( txtDescProd, 90, 20, 220, 20 );
		adic( new JLabelPad( "Cód.almox." ), 7, 40, 80, 20 );
		adic( txtCodAlmox, 7, 60, 80, 20 );
		adic( new JLabelPad( "Descrição do almoxarifado" ), 90, 40, 220, 20 );
		adic( txtDescAlmox, 90, 60, 220, 20 );

	}

	public void imprimir( boolean bVisualizar ) {

		boolean bProd = txtCodProd.getVlrInteger() > 0;
		boolean bAlmox = txtCodAlmox.getVlrInteger() > 0;

		ImprimeOS imp = new ImprimeOS( "", con );
		int linPag = imp.verifLinPag() - 1;
		String sLinha = Funcoes.replicate( "-", 134 );

		try {

			PreparedStatement ps = con.prepareStatement( "SELECT S.CODPROD, P.DESCPROD, P.CODUNID, S.CODLOTE, L.VENCTOLOTE, S.CODALMOX, S.SLDLOTE "
					+ "FROM EQSALDOLOTE S INNER JOIN EQPRODUTO P ON P.CODEMP=S.CODEMP AND P.CODFILIAL=S.CODFILIAL AND P.CODPROD=S.CODPROD "
					+ "LEFT JOIN EQLOTE L ON L.CODEMP=S.CODEMP AND L.CODFILIAL=S.CODFILIAL AND L.CODLOTE=S.CODLOTE AND L.CODPROD=S.CODPROD "
					+ "WHERE S.CODEMP=? AND S.CODFILIAL=? AND COALESCE(S.SLDLOTE,0)<>0 " + ( bProd ? "AND S.CODPROD=? " : "" )
					+ ( bAlmox ? "AND S.CODALMOX=? " : "" ) + "ORDER BY P.DESCPROD, S.CODPROD, L.VENCTOLOTE, S.CODLOTE, S.CODALMOX" );
			int iparam = 1;
			ps.setInt( iparam++, Aplicativo.iCodEmp );
			ps.setInt( iparam++, ListaCampos.getMasterFilial( "EQSALDOLOTE" ) );
			if ( bProd )
				ps.setInt( iparam++, txtCodProd.getVlrInteger() );
			if ( bAlmox )
				ps.setInt( iparam++, txtCodAlmox.getVlrInteger() );
			ResultSet rs = ps.executeQuery();

			imp.limpaPags();
			imp.montaCab();
			imp.setTitulo( "Saldos de Lote" );
			if ( bAlmox )
				imp.addSubTitulo( "ALMOXARIFADO: " + txtCodAlmox.getVlrString() + " - " + txtDescAlmox.getVlrString() );
			cabecalho( imp, sLinha );

			while ( rs.next() ) {

				if ( imp.pRow() >= linPag ) {
					imp.say( imp.pRow() + 1, 0, "+" + sLinha + "+" );
					imp.incPags();
					imp.eject();
					cabecalho( imp, sLinha );
				}

				imp.say( imp.pRow() + 1, 0, "| " + rs.getInt( "CODPROD" ) );
				imp.say( imp.pRow() + 0, 12, Funcoes.copy( rs.getString( "DESCPROD" ), 50 ) );
				imp.say( imp.pRow() + 0, 64, Funcoes.copy( rs.getString( "CODUNID" ), 6 ) );
				imp.say( imp.pRow() + 0, 72, Funcoes.copy( rs.getString( "CODLOTE" ), 20 ) );
				imp.say( imp.pRow() + 0, 94, rs.getDate( "VENCTOLOTE" ) == null ? "" : Funcoes.sqlDateToStrDate( rs.getDate( "VENCTOLOTE" ) ) );
				imp.say( imp.pRow() + 0, 106, Funcoes.alinhaDir( rs.getInt( "CODALMOX" ), 6 ) );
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
			Funcoes.mensagemErro( this, "Erro ao consultar os saldos de lote!\n" + err.getMessage(), true, con, err );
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
		imp.say( imp.pRow() + 0, 64, "Unid." );
		imp.say( imp.pRow() + 0, 72, "Lote" );
		imp.say( imp.pRow() + 0, 94, "Vencimento" );
		imp.say( imp.pRow() + 0, 106, "Almox." );
		imp.say( imp.pRow() + 0, 116, "           Saldo" );
		imp.say( imp.pRow() + 0, 135, "|" );
		imp.say( imp.pRow() + 1, 0, "|" + sLinha + "|" );

	}

	public void setConexao( Connection cn ) {

		super.setConexao( cn );
		lcProd.setConexao( cn );
		lcAlmox.setConexao( cn );

	}
}
