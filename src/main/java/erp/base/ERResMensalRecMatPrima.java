/*
 * Groups one year of collection records by month, optionally for one supplier. For each month it
 * prints the number of distinct producers, the litres and four money columns plus a computed net,
 * then a total line. imprimir keeps six running totals in step with the six monthly values.
 * valores lays out any such array in fixed-width columns, for the month lines and for the total.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.telas.ERelatorioGrade;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Calendar;

import org.freedom.componentes.JLabelPad;
import org.freedom.componentes.JTextFieldFK;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;

/**
 * Resumo mensal do recebimento de matéria-prima (CPCOLETAPROD) de um ano: para cada mês, os
 * produtores, os litros e os valores bruto, de adiantamentos, de compras, de Funrural e líquido.
 */
public class ERResMensalRecMatPrima extends ERelatorioGrade {

	private static final long serialVersionUID = 1L;

	/**
	 * Preset to the current year in the constructor. A value of zero or less stops the report with
	 * a message.
	 */
	private JTextFieldPad txtAno = new JTextFieldPad( 4, 4, 0 );

	private JTextFieldPad txtCodFor = new JTextFieldPad( 4, 10, 0 );

	private JTextFieldFK txtRazFor = new JTextFieldFK( 0, 60, 0 );

	private ListaCampos lcFor = new ListaCampos( this );

	public ERResMensalRecMatPrima() {

		super( 136, "+", colunas( new int[] { 0, 10, 19, 35, 51, 67, 83, 99 }, "| Mês", "Produt.", "     Qtd.litros", "      Vlr.bruto", "  Adiantamentos",
				"        Compras", "       Funrural", "    Vlr.líquido" ) );
		setTitulo( "Resumo Mensal de Recebimento de Matéria-Prima" );
		setAtribos( 50, 50, 460, 170 );

		montaFK( lcFor, txtCodFor, txtRazFor, "CodFor", "RazFor", "Cód.for.", "Razão social do fornecedor", "FORNECED", "CP" );

		adic( new JLabelPad( "Ano" ), 7, 0, 80, 20 );
		adic( txtAno, 7, 20, 80, 20 );
		adic( new JLabelPad( "Cód.for." ), 7, 40, 80, 20 );
		adic( txtCodFor, 7, 60, 80, 20 );
		adic( new JLabelPad( "Razão social do fornecedor" ), 90, 40, 300, 20 );
		adic( txtRazFor, 90, 60, 300, 20 );

		txtAno.setVlrInteger( Calendar.getInstance().get( Calendar.YEAR ) );

	}

	public void imprimir( boolean bVisualizar ) {

		if ( txtAno.getVlrInteger() <= 0 ) {
			Funcoes.mensagemInforma( this, "Informe o ano!" );
			txtAno.requestFocus();
			return;
		}

		// A supplier code above zero adds the supplier condition and its three parameters.
		boolean bFor = txtCodFor.getVlrInteger() > 0;

		imprime( bVisualizar, "Resumo Mensal de Recebimento de Matéria-Prima", "Erro ao consultar a coleta de matéria-prima!", imp -> {
			imp.addSubTitulo( "ANO: " + txtAno.getVlrString() + ( bFor ? "  FORNECEDOR: " + txtRazFor.getVlrString().trim() : "" ) );
			// The slots are in the order litres, gross, advances, purchases, Funrural, net, the
			// same as each month's array, so the loop can add them index by index.
			BigDecimal[] bTot = { BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO };

			// Placeholders 1 and 2 are left to consulta and 3 is the year. With a supplier, 4 to 6
			// are its company, branch and code; the first two are read from the supplier lookup.
			PreparedStatement ps = consulta( "SELECT MES, COUNT(DISTINCT CODFOR) PRODUTORES, SUM(COALESCE(TOTALLITROS,0)) LITROS, "
					+ "SUM(COALESCE(VLRTOTAL,0)) VLRTOTAL, SUM(COALESCE(VLRADIANTAMENTO,0)) VLRADIANTAMENTO, SUM(COALESCE(VLRCOMPRAS,0)) VLRCOMPRAS, "
					+ "SUM(COALESCE(VLRFUNRURAL,0)) VLRFUNRURAL FROM CPCOLETAPROD WHERE CODEMP=? AND CODFILIAL=? AND ANO=? "
					+ ( bFor ? "AND CODEMPFR=? AND CODFILIALFR=? AND CODFOR=? " : "" ) + "GROUP BY MES ORDER BY MES", "CPCOLETAPROD" );
			ps.setInt( 3, txtAno.getVlrInteger() );
			if ( bFor ) {
				ps.setInt( 4, lcFor.getCodEmp() );
				ps.setInt( 5, lcFor.getCodFilial() );
				ps.setInt( 6, txtCodFor.getVlrInteger() );
			}
			ResultSet rs = ps.executeQuery();

			// Sem quebra de página: são no máximo doze meses.
			cabecalho( imp );
			while ( rs.next() ) {
				BigDecimal[] bMes = { rs.getBigDecimal( "LITROS" ), rs.getBigDecimal( "VLRTOTAL" ), rs.getBigDecimal( "VLRADIANTAMENTO" ),
						rs.getBigDecimal( "VLRCOMPRAS" ), rs.getBigDecimal( "VLRFUNRURAL" ), null };
				// Líquido: bruto menos adiantamentos, compras e Funrural, como no recebimento M1.
				bMes[ 5 ] = bMes[ 1 ].subtract( bMes[ 2 ] ).subtract( bMes[ 3 ] ).subtract( bMes[ 4 ] );
				for ( int i = 0; i < bTot.length; i++ )
					bTot[ i ] = bTot[ i ].add( bMes[ i ] );
				// The month is zero-padded to two digits, so month 3 prints as 03/ followed by the
				// year entered. The producer count is right-aligned in 7 characters, and the
				// values start at offset 19, after the month and producer columns.
				linha( imp, colunas( new int[] { 0, 10 }, "| " + Funcoes.strZero( rs.getString( "MES" ), 2 ) + "/" + txtAno.getVlrString(),
						Funcoes.alinhaDir( rs.getInt( "PRODUTORES" ), 7 ) ), 19, valores( bMes ) );
			}
			// Both are closed once the last month is read, before the total line is printed.
			rs.close();
			ps.close();

			// Totals also start at offset 19, so the total line has no producer count.
			total( imp, "| Total", 19, valores( bTot ) );
		} );

	}

	/** Os litros com 3 casas e os valores com 2, em colunas de 15 a cada 16. */
	private String valores( BigDecimal[] bValores ) {

		String sValores = "";
		// With six values the result is 6 × 15 + 5 separators = 95 characters, running from offset
		// 19 to 113.
		for ( int i = 0; i < bValores.length; i++ )
			sValores += ( i > 0 ? " " : "" ) + Funcoes.strDecimalToStrCurrency( 15, i == 0 ? 3 : 2, bValores[ i ].toPlainString() );
		return sValores;

	}

	public void setConexao( Connection cn ) {

		super.setConexao( cn );
		lcFor.setConexao( cn );

	}
}
