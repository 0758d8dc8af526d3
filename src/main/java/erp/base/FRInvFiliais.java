/*
 * Prints a per-branch summary of the current company's EQINVPROD rows for one inventory date: the
 * row count, the total quantity and the total of quantity times cost price. imprimir checks the
 * date, then gives the inherited imprime a callback. The callback runs one grouped query, prints
 * one line per branch and adds those lines into a final total line. totais formats the three
 * numbers for both kinds of line.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.ERelatorioGrade;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;

import org.freedom.componentes.JLabelPad;
import org.freedom.componentes.JTextFieldPad;

/**
 * Totais por filial do inventário gerado numa data (EQINVPROD): número de itens, quantidade e
 * valor (quantidade x preço de custo) de cada filial da empresa.
 */
public class FRInvFiliais extends ERelatorioGrade {

	private static final long serialVersionUID = 1L;

	private JTextFieldPad txtDataInv = new JTextFieldPad( 1, 10, 0 );

	public FRInvFiliais() {

		// The column starts 0, 70, 82 and 116 match totais, whose own offsets 0, 12 and 46 are
		// counted from the start at 70.
		super( 136, "+", colunas( new int[] { 0, 70, 82, 116 }, "| Filial", "   Itens", "      Quantidade", "           Valor" ) );
		setTitulo( "Totais do Inventário por Filial" );
		setAtribos( 50, 50, 250, 130 );

		adic( new JLabelPad( "Data do inventário" ), 7, 0, 120, 20 );
		adic( txtDataInv, 7, 20, 120, 20 );

		// The date starts as today, so the report can be run without typing one.
		txtDataInv.setVlrDate( new Date() );

	}

	public void imprimir( boolean bVisualizar ) {

		// An empty date stops here, before any query is run.
		if ( txtDataInv.getVlrString().trim().length() == 0 ) {
			Funcoes.mensagemInforma( this, "Informe a data do inventário!" );
			txtDataInv.requestFocus();
			return;
		}

		imprime( bVisualizar, "Totais do Inventário por Filial", "Erro ao consultar o inventário!", imp -> {
			imp.addSubTitulo( "INVENTÁRIO EM " + txtDataInv.getVlrString() );
			int iItens = 0;
			BigDecimal bQtd = BigDecimal.ZERO;
			BigDecimal bValor = BigDecimal.ZERO;

			// COALESCE turns missing quantities and prices into zero, so SUM never yields null for
			// a branch and the BigDecimal additions below never receive null. The LEFT JOIN keeps
			// rows whose branch has no SGFILIAL entry, with an empty name.
			PreparedStatement ps = con.prepareStatement( "SELECT I.CODFILIAL, COALESCE(F.NOMEFILIAL,'') NOMEFILIAL, COUNT(*) ITENS, SUM(COALESCE(I.QTDINVP,0)) QTD, "
					+ "SUM(COALESCE(I.QTDINVP,0)*COALESCE(I.PRECOINVP,0)) VALOR FROM EQINVPROD I "
					+ "LEFT JOIN SGFILIAL F ON F.CODEMP=I.CODEMP AND F.CODFILIAL=I.CODFILIAL "
					+ "WHERE I.CODEMP=? AND I.DATAINVP=? GROUP BY I.CODFILIAL, F.NOMEFILIAL ORDER BY I.CODFILIAL" );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setDate( 2, Funcoes.dateToSQLDate( txtDataInv.getVlrDate() ) );
			ResultSet rs = ps.executeQuery();

			// Sem quebra de página: uma linha por filial.
			cabecalho( imp );
			// The grand totals are accumulated in the same pass that prints each branch line.
			while ( rs.next() ) {
				iItens += rs.getInt( "ITENS" );
				bQtd = bQtd.add( rs.getBigDecimal( "QTD" ) );
				bValor = bValor.add( rs.getBigDecimal( "VALOR" ) );
				// The code and name are cut or padded to 60 columns after the two-character
				// prefix, leaving blanks up to column 70 where the totals begin.
				linha( imp, "| " + Funcoes.copy( rs.getInt( "CODFILIAL" ) + " - " + rs.getString( "NOMEFILIAL" ), 60 ), 70,
						totais( rs.getInt( "ITENS" ), rs.getBigDecimal( "QTD" ), rs.getBigDecimal( "VALOR" ) ) );
			}
			rs.close();
			ps.close();

			total( imp, "| Total", 70, totais( iItens, bQtd, bValor ) );
		} );

	}

	/** Os itens, a quantidade e o valor, a partir da coluna 70. */
	private String totais( int iItens, BigDecimal bQtd, BigDecimal bValor ) {

		// Items take 8 columns, right-aligned. Quantity takes 16 columns with the system's decimal
		// places, and value takes 16 columns with 2 places.
		return colunas( new int[] { 0, 12, 46 }, Funcoes.alinhaDir( iItens, 8 ), Funcoes.strDecimalToStrCurrency( 16, Aplicativo.casasDec, bQtd.toPlainString() ),
				Funcoes.strDecimalToStrCurrency( 16, 2, bValor.toPlainString() ) );

	}
}
