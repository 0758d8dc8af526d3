/*
 * Prints a stock ledger for a date range, optionally narrowed to one product and one warehouse.
 * imprimir runs one query over the stock-affecting movements, ordered by product and date, and
 * walks it once. At each change of product it closes the previous group with its final balance,
 * asks saldoAnterior for the balance before the start date and prints it, then prints each
 * movement with the running balance. Both queries share the same warehouse filter, so the opening
 * balance and the listed rows cover the same stock. linhaSaldo and qtd keep balance lines and
 * quantities in the same columns and format.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.ERelatorioGrade;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import org.freedom.componentes.ImprimeOS;
import org.freedom.componentes.JLabelPad;
import org.freedom.componentes.JTextFieldFK;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;

/**
 * Kardex impresso: para cada produto com movimento de estoque no período (ou só o produto
 * informado), o saldo anterior, as movimentações com o saldo após cada uma e o saldo final.
 */
public class EKardex2 extends ERelatorioGrade {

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

		// Offsets are the start columns of the eight headings in a 136-column line. Movement rows
		// and balance lines reuse these offsets, so changing one here means changing the matching
		// offset in imprimir and linhaSaldo.
		super( 136, "+", colunas( new int[] { 0, 13, 23, 31, 68, 85, 102, 119 }, "| Data", "Cód.mov.", "Almox.", "Tipo de movimento", "         Entrada", "           Saída",
				"           Saldo", "    Custo médio" ) );
		setTitulo( "Kardex" );
		setAtribos( 50, 50, 350, 230 );

		montaFK( lcProd, txtCodProd, txtDescProd, "CodProd", "DescProd", "Cód.prod.", "Descrição do produto", "PRODUTO", "EQ" );

		montaFK( lcAlmox, txtCodAlmox, txtDescAlmox, "CodAlmox", "DescAlmox", "Cód.almox.", "Descrição do almoxarifado", "ALMOX", "EQ" );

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

		// Both dates start as today, so printing right away covers only today's movements.
		txtDataIni.setVlrDate( new Date() );
		txtDataFim.setVlrDate( new Date() );

	}

	public void imprimir( boolean bVisualizar ) {

		// A blank date stops printing before any query runs, and focus goes back to the start
		// date.
		if ( txtDataIni.getVlrString().trim().length() == 0 || txtDataFim.getVlrString().trim().length() == 0 ) {
			Funcoes.mensagemInforma( this, "Informe o período!" );
			txtDataIni.requestFocus();
			return;
		}

		// A code of zero or less counts as not given, so that filter is left out of the SQL and
		// its placeholder is not bound.
		boolean bProd = txtCodProd.getVlrInteger() > 0;
		boolean bAlmox = txtCodAlmox.getVlrInteger() > 0;
		// The same fragment goes into both queries, so the opening balance and the listed
		// movements are limited to the same warehouse. It binds at position 5 in the
		// opening-balance query and last in the movement query.
		String sFiltro = ( bAlmox ? "AND M.CODALMOX=? " : "" );

		imprime( bVisualizar, "Kardex", "Erro ao consultar as movimentações!", imp -> {
			imp.addSubTitulo( "PERÍODO: " + txtDataIni.getVlrString() + " A " + txtDataFim.getVlrString()
					+ ( bAlmox ? "  ALMOXARIFADO: " + txtCodAlmox.getVlrString() + " - " + txtDescAlmox.getVlrString() : "" ) );

			// Prepared once and rebound for each product by saldoAnterior. Any type other than 'E'
			// counts as an exit, as in the running balance below.
			PreparedStatement psAnt = con.prepareStatement( "SELECT SUM(CASE WHEN M.TIPOMOVPROD='E' THEN M.QTDMOVPROD ELSE -M.QTDMOVPROD END) "
					+ "FROM EQMOVPROD M WHERE M.CODEMP=? AND M.CODFILIAL=? AND M.CODPROD=? AND M.ESTOQMOVPROD='S' AND M.DTMOVPROD<? " + sFiltro );

			PreparedStatement ps = consulta( "SELECT M.CODPROD, P.DESCPROD, P.CODUNID, M.DTMOVPROD, M.CODMOVPROD, M.CODALMOX, "
					+ "M.TIPOMOVPROD, M.CODTIPOMOV, COALESCE(T.DESCTIPOMOV,'') DESCTIPOMOV, COALESCE(M.QTDMOVPROD,0) QTDMOVPROD, COALESCE(M.CUSTOMPMMOVPROD,0) CUSTOMPMMOVPROD "
					+ "FROM EQMOVPROD M "
					+ "INNER JOIN EQPRODUTO P ON P.CODEMP=M.CODEMPPD AND P.CODFILIAL=M.CODFILIALPD AND P.CODPROD=M.CODPROD "
					+ "LEFT JOIN EQTIPOMOV T ON T.CODEMP=M.CODEMPTM AND T.CODFILIAL=M.CODFILIALTM AND T.CODTIPOMOV=M.CODTIPOMOV "
					+ "WHERE M.CODEMP=? AND M.CODFILIAL=? AND M.ESTOQMOVPROD='S' AND M.DTMOVPROD BETWEEN ? AND ? "
					+ ( bProd ? "AND M.CODPROD=? " : "" ) + sFiltro + "ORDER BY P.DESCPROD, M.CODPROD, M.DTMOVPROD, M.CODMOVPROD", "EQMOVPROD" );
			// Placeholders 1 and 2 (company and branch) are not bound here, so binding starts at
			// 3. It then follows the SQL order: start date, end date, product when given,
			// warehouse when given.
			int iparam = 3;
			ps.setDate( iparam++, Funcoes.dateToSQLDate( txtDataIni.getVlrDate() ) );
			ps.setDate( iparam++, Funcoes.dateToSQLDate( txtDataFim.getVlrDate() ) );
			if ( bProd )
				ps.setInt( iparam++, txtCodProd.getVlrInteger() );
			if ( bAlmox )
				ps.setInt( iparam++, txtCodAlmox.getVlrInteger() );
			ResultSet rs = ps.executeQuery();

			// Zero means no product group has been opened yet, so the first row prints no final
			// balance for a previous product.
			int iCodProd = 0;
			BigDecimal bSaldo = BigDecimal.ZERO;

			while ( proxima( imp, rs ) ) {

				// Rows come ordered by description and then code, so each product's movements
				// arrive together even when two products share a description. A change of code
				// closes one group and opens the next.
				if ( rs.getInt( "CODPROD" ) != iCodProd ) {
					if ( iCodProd != 0 )
						linhaSaldo( imp, "Saldo final", bSaldo );
					iCodProd = rs.getInt( "CODPROD" );
					bSaldo = saldoAnterior( psAnt, iCodProd, bAlmox );
					linha( imp, "| PRODUTO: " + iCodProd + " - " + rs.getString( "DESCPROD" ).trim() + " (" + rs.getString( "CODUNID" ).trim() + ")" );
					linhaSaldo( imp, "Saldo anterior", bSaldo );
				}

				boolean bSaida = !"E".equals( rs.getString( "TIPOMOVPROD" ) );
				BigDecimal bQtd = rs.getBigDecimal( "QTDMOVPROD" );
				// Example: an opening balance of 10 and an entry of 5 give 15; a following exit of
				// 3 gives 12.
				bSaldo = bSaida ? bSaldo.subtract( bQtd ) : bSaldo.add( bQtd );

				// The quantity goes to the exit column (85) or the entry column (68), never both,
				// so this row has seven offsets against the eight headings.
				linha( imp, colunas( new int[] { 0, 13, 23, 31, bSaida ? 85 : 68, 102, 119 }, "| " + Funcoes.sqlDateToStrDate( rs.getDate( "DTMOVPROD" ) ),
						Funcoes.alinhaDir( rs.getInt( "CODMOVPROD" ), 8 ), Funcoes.alinhaDir( rs.getInt( "CODALMOX" ), 6 ),
						Funcoes.copy( rs.getInt( "CODTIPOMOV" ) + " " + rs.getString( "DESCTIPOMOV" ), 36 ), qtd( bQtd ), qtd( bSaldo ),
						Funcoes.strDecimalToStrCurrency( 15, 2, rs.getString( "CUSTOMPMMOVPROD" ) ) ) );

			}

			// After the loop, the last group still needs its final balance; with no rows, nothing
			// is printed.
			if ( iCodProd != 0 )
				linhaSaldo( imp, "Saldo final", bSaldo );
			psAnt.close();
		} );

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
		// SUM gives null when the product has no movement before the start date, and that becomes
		// zero.
		BigDecimal bSaldo = rs.next() && rs.getBigDecimal( 1 ) != null ? rs.getBigDecimal( 1 ) : BigDecimal.ZERO;
		rs.close();
		return bSaldo;

	}

	private void linhaSaldo( ImprimeOS imp, String sRotulo, BigDecimal bSaldo ) {

		// The label sits in the movement-type column and the value in the balance column, aligned
		// with the running balances.
		linha( imp, colunas( new int[] { 0, 31, 102 }, "| ", sRotulo, qtd( bSaldo ) ) );

	}

	private String qtd( BigDecimal bValor ) {

		// toPlainString keeps the text free of exponent notation (1E+3 becomes 1000) before it is
		// formatted to 16 characters with the configured number of decimals.
		return Funcoes.strDecimalToStrCurrency( 16, Aplicativo.casasDec, bValor.toPlainString() );

	}

	public void setConexao( Connection cn ) {

		// The product and warehouse lookups set up by montaFK get the same connection as the
		// report.
		super.setConexao( cn );
		lcProd.setConexao( cn );
		lcAlmox.setConexao( cn );

	}
}
