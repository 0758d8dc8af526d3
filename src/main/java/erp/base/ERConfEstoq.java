/*
 * Runs one aggregate query that sets each stored stock balance beside the net of the stock
 * movements for the same product and warehouse. It keeps only the pairs that differ and prints
 * them through the inherited grid-report helpers. qtd formats the three quantity columns
 * identically.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.ERelatorioGrade;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.freedom.componentes.JLabelPad;
import org.freedom.componentes.ListaCampos;

/**
 * Conferência de estoque: os produtos e almoxarifados cujo saldo gravado (EQSALDOPROD) difere do
 * saldo que as movimentações de estoque (EQMOVPROD) dão. O Reprocessa Estoque corrige as
 * diferenças.
 */
public class ERConfEstoq extends ERelatorioGrade {

	private static final long serialVersionUID = 1L;

	/**
	 * These are the start offsets of the six printed columns. The description column is 62 wide
	 * and is cut to 60 characters.
	 */
	private static final int[] COLUNAS = { 0, 12, 74, 82, 99, 116 };

	public ERConfEstoq() {

		super( 136, "+", colunas( COLUNAS, "| Código", "Descrição do produto", "Almox.", "   Saldo gravado", "  Saldo p/movim.", "       Diferença" ) );
		setTitulo( "Conferência de Estoque" );
		setAtribos( 50, 50, 350, 110 );

		adic( new JLabelPad( "Lista os saldos que diferem das movimentações." ), 7, 10, 320, 20 );

	}

	public void imprimir( boolean bVisualizar ) {

		imprime( bVisualizar, "Conferência de Estoque", "Erro ao conferir o estoque!", imp -> {
			// UNION ALL is used rather than UNION, so two movement rows with identical values are
			// both summed instead of being merged into one. Entries count as positive and every
			// other movement type as negative. A product and warehouse with movements but no
			// stored balance gets 0 on the stored side. Example: stored 10, entry 15 and exit 3
			// give 10 against 12 and a difference of -2.
			PreparedStatement ps = consulta( "SELECT X.CODPROD, P.DESCPROD, X.CODALMOX, X.SLDGRAVADO, X.SLDMOV FROM ( "
					+ "SELECT CODEMPPD, CODFILIALPD, CODPROD, CODALMOX, SUM(SLDGRAVADO) SLDGRAVADO, SUM(SLDMOV) SLDMOV FROM ( "
					+ "SELECT S.CODEMPPD, S.CODFILIALPD, S.CODPROD, S.CODALMOX, COALESCE(S.SLDPROD,0) SLDGRAVADO, 0 SLDMOV "
					+ "FROM EQSALDOPROD S WHERE S.CODEMP=? AND S.CODFILIAL=? "
					+ "UNION ALL SELECT M.CODEMPPD, M.CODFILIALPD, M.CODPROD, M.CODALMOX, 0, "
					+ "CASE WHEN M.TIPOMOVPROD='E' THEN M.QTDMOVPROD ELSE -M.QTDMOVPROD END "
					+ "FROM EQMOVPROD M WHERE M.CODEMP=? AND M.CODFILIAL=? AND M.ESTOQMOVPROD='S' "
					+ ") GROUP BY CODEMPPD, CODFILIALPD, CODPROD, CODALMOX ) X "
					+ "INNER JOIN EQPRODUTO P ON P.CODEMP=X.CODEMPPD AND P.CODFILIAL=X.CODFILIALPD AND P.CODPROD=X.CODPROD "
					+ "WHERE X.SLDGRAVADO<>X.SLDMOV ORDER BY P.DESCPROD, X.CODALMOX", "EQSALDOPROD" );
			// Binding starts at 3 because the first two placeholders, on the EQSALDOPROD side, are
			// left to consulta. Placeholders 3 and 4 filter the movement side using the master
			// branch of EQMOVPROD.
			ps.setInt( 3, Aplicativo.iCodEmp );
			ps.setInt( 4, ListaCampos.getMasterFilial( "EQMOVPROD" ) );
			ResultSet rs = ps.executeQuery();

			while ( proxima( imp, rs ) ) {
				BigDecimal bGravado = rs.getBigDecimal( "SLDGRAVADO" );
				BigDecimal bMov = rs.getBigDecimal( "SLDMOV" );
				// The difference is stored minus movements, so a negative value means the
				// movements account for more stock than is recorded.
				linha( imp, colunas( COLUNAS, "| " + rs.getInt( "CODPROD" ), Funcoes.copy( rs.getString( "DESCPROD" ), 60 ), Funcoes.alinhaDir( rs.getInt( "CODALMOX" ), 6 ),
						qtd( bGravado ), qtd( bMov ), qtd( bGravado.subtract( bMov ) ) ) );
			}
		} );

	}

	private String qtd( BigDecimal bValor ) {

		return Funcoes.strDecimalToStrCurrency( 16, Aplicativo.casasDec, bValor.toPlainString() );

	}
}
