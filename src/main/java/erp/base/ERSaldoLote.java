/*
 * Lists the non-zero lot balances with each lot's expiry date, optionally limited to one product,
 * one warehouse, or both. imprimir appends each active filter's SQL condition and binds its
 * parameter in the same order through a running index. The two lookups supply the descriptions,
 * and setConexao gives them the connection.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.ERelatorioGrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.freedom.componentes.JLabelPad;
import org.freedom.componentes.JTextFieldFK;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;

/**
 * Saldos de lote (EQSALDOLOTE) por produto, lote e almoxarifado, com o vencimento do lote
 * (EQLOTE). Só os saldos diferentes de zero.
 */
public class ERSaldoLote extends ERelatorioGrade {

	private static final long serialVersionUID = 1L;

	/**
	 * Seven column offsets. The description column is 52 wide and is cut to 50; the lot column is
	 * 22 wide and is cut to 20.
	 */
	private static final int[] COLUNAS = { 0, 12, 64, 72, 94, 106, 116 };

	private JTextFieldPad txtCodProd = new JTextFieldPad( 4, 10, 0 );

	private JTextFieldFK txtDescProd = new JTextFieldFK( 0, 50, 0 );

	private JTextFieldPad txtCodAlmox = new JTextFieldPad( 4, 8, 0 );

	private JTextFieldFK txtDescAlmox = new JTextFieldFK( 0, 40, 0 );

	private ListaCampos lcProd = new ListaCampos( this );

	private ListaCampos lcAlmox = new ListaCampos( this );

	public ERSaldoLote() {

		super( 136, "+", colunas( COLUNAS, "| Código", "Descrição do produto", "Unid.", "Lote", "Vencimento", "Almox.", "           Saldo" ) );
		setTitulo( "Saldos de Lote" );
		setAtribos( 50, 50, 350, 170 );

		montaFK( lcProd, txtCodProd, txtDescProd, "CodProd", "DescProd", "Cód.prod.", "Descrição do produto", "PRODUTO", "EQ" );

		montaFK( lcAlmox, txtCodAlmox, txtDescAlmox, "CodAlmox", "DescAlmox", "Cód.almox.", "Descrição do almoxarifado", "ALMOX", "EQ" );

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

		imprime( bVisualizar, "Saldos de Lote", "Erro ao consultar os saldos de lote!", imp -> {
			// Only the warehouse filter is shown in the subtitle; a product filter is visible only
			// through the rows themselves.
			if ( bAlmox )
				imp.addSubTitulo( "ALMOXARIFADO: " + txtCodAlmox.getVlrString() + " - " + txtDescAlmox.getVlrString() );

			// A null balance counts as zero and is left out. The LEFT JOIN keeps balances whose
			// lot has no EQLOTE row, leaving their expiry empty. Within a product, rows run by
			// expiry, then lot, then warehouse. Placeholders 1 and 2 are left to consulta.
			PreparedStatement ps = consulta( "SELECT S.CODPROD, P.DESCPROD, P.CODUNID, S.CODLOTE, L.VENCTOLOTE, S.CODALMOX, S.SLDLOTE "
					+ "FROM EQSALDOLOTE S INNER JOIN EQPRODUTO P ON P.CODEMP=S.CODEMP AND P.CODFILIAL=S.CODFILIAL AND P.CODPROD=S.CODPROD "
					+ "LEFT JOIN EQLOTE L ON L.CODEMP=S.CODEMP AND L.CODFILIAL=S.CODFILIAL AND L.CODLOTE=S.CODLOTE AND L.CODPROD=S.CODPROD "
					+ "WHERE S.CODEMP=? AND S.CODFILIAL=? AND COALESCE(S.SLDLOTE,0)<>0 " + ( bProd ? "AND S.CODPROD=? " : "" )
					+ ( bAlmox ? "AND S.CODALMOX=? " : "" ) + "ORDER BY P.DESCPROD, S.CODPROD, L.VENCTOLOTE, S.CODLOTE, S.CODALMOX", "EQSALDOLOTE" );
			// The index advances only for filters in use, so each value lands on the next free
			// placeholder. With only a warehouse, its code is 3; with both filters, the product is
			// 3 and the warehouse 4.
			int iparam = 3;
			if ( bProd )
				ps.setInt( iparam++, txtCodProd.getVlrInteger() );
			if ( bAlmox )
				ps.setInt( iparam++, txtCodAlmox.getVlrInteger() );
			ResultSet rs = ps.executeQuery();

			while ( proxima( imp, rs ) ) {
				linha( imp, colunas( COLUNAS, "| " + rs.getInt( "CODPROD" ), Funcoes.copy( rs.getString( "DESCPROD" ), 50 ), Funcoes.copy( rs.getString( "CODUNID" ), 6 ),
						Funcoes.copy( rs.getString( "CODLOTE" ), 20 ), Funcoes.sqlDateToStrDate( rs.getDate( "VENCTOLOTE" ) ), Funcoes.alinhaDir( rs.getInt( "CODALMOX" ), 6 ),
						Funcoes.strDecimalToStrCurrency( 16, Aplicativo.casasDec, rs.getString( "SLDLOTE" ) ) ) );
			}
		} );

	}

	public void setConexao( Connection cn ) {

		super.setConexao( cn );
		lcProd.setConexao( cn );
		lcAlmox.setConexao( cn );

	}
}
