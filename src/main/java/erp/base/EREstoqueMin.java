/*
 * Lists the active, non-service products whose balance is below their minimum stock, optionally
 * for one group, printing minimum, balance and shortfall. imprimir builds the query with or
 * without the group condition and binds the matching extra parameter. qtd formats the three
 * quantities identically, and setConexao gives the group lookup its connection.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.ERelatorioGrade;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.freedom.componentes.JLabelPad;
import org.freedom.componentes.JTextFieldFK;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;

/**
 * Produtos ativos com saldo abaixo do estoque mínimo (QTDMINPROD), com a quantidade que falta.
 */
public class EREstoqueMin extends ERelatorioGrade {

	private static final long serialVersionUID = 1L;

	private static final int[] COLUNAS = { 0, 12, 74, 82, 99, 116 };

	private JTextFieldPad txtCodGrup = new JTextFieldPad( 0, 14, 0 );

	private JTextFieldFK txtDescGrup = new JTextFieldFK( 0, 50, 0 );

	private ListaCampos lcGrup = new ListaCampos( this );

	public EREstoqueMin() {

		super( 136, "+", colunas( COLUNAS, "| Código", "Descrição do produto", "Unid.", "  Estoque mínimo", "           Saldo", "           Falta" ) );
		setTitulo( "Estoque Mínimo" );
		setAtribos( 50, 50, 350, 130 );

		montaFK( lcGrup, txtCodGrup, txtDescGrup, "CodGrup", "DescGrup", "Cód.grupo", "Descrição do grupo", "GRUPO", "EQ" );

		adic( new JLabelPad( "Cód.grupo" ), 7, 0, 100, 20 );
		adic( txtCodGrup, 7, 20, 100, 20 );
		adic( new JLabelPad( "Descrição do grupo" ), 110, 0, 200, 20 );
		adic( txtDescGrup, 110, 20, 200, 20 );

	}

	public void imprimir( boolean bVisualizar ) {

		// Read once before the report runs, so the condition added to the SQL and the binding of
		// placeholder 3 always agree.
		boolean bGrupo = txtCodGrup.getVlrString().trim().length() > 0;

		imprime( bVisualizar, "Estoque Mínimo", "Erro ao consultar os produtos!", imp -> {
			if ( bGrupo )
				imp.addSubTitulo( "GRUPO: " + txtCodGrup.getVlrString().trim() + " - " + txtDescGrup.getVlrString().trim() );

			// A missing balance or minimum counts as 0, so a product with no minimum appears only
			// when its balance is negative. TIPOPROD S is the service code in the product form's
			// type list. Placeholders 1 and 2 are left to consulta, which makes the optional group
			// code the third.
			PreparedStatement ps = consulta( "SELECT CODPROD, DESCPROD, CODUNID, COALESCE(QTDMINPROD,0) QTDMINPROD, "
					+ "COALESCE(SLDPROD,0) SLDPROD FROM EQPRODUTO WHERE CODEMP=? AND CODFILIAL=? AND ATIVOPROD='S' AND TIPOPROD<>'S' "
					+ "AND COALESCE(SLDPROD,0)<COALESCE(QTDMINPROD,0) " + ( bGrupo ? "AND CODGRUP=? " : "" ) + "ORDER BY DESCPROD", "EQPRODUTO" );
			if ( bGrupo )
				ps.setString( 3, txtCodGrup.getVlrString().trim() );
			ResultSet rs = ps.executeQuery();

			while ( proxima( imp, rs ) ) {
				BigDecimal bMin = rs.getBigDecimal( "QTDMINPROD" );
				BigDecimal bSaldo = rs.getBigDecimal( "SLDPROD" );
				// The shortfall is minimum minus balance, and the WHERE clause keeps it always
				// positive. For example, minimum 10 and balance 4 give 6, and no minimum with
				// balance -2 gives 2.
				linha( imp, colunas( COLUNAS, "| " + rs.getInt( "CODPROD" ), Funcoes.copy( rs.getString( "DESCPROD" ), 60 ), Funcoes.copy( rs.getString( "CODUNID" ), 6 ),
						qtd( bMin ), qtd( bSaldo ), qtd( bMin.subtract( bSaldo ) ) ) );
			}
		} );

	}

	private String qtd( BigDecimal bValor ) {

		return Funcoes.strDecimalToStrCurrency( 16, Aplicativo.casasDec, bValor.toPlainString() );

	}

	public void setConexao( Connection cn ) {

		super.setConexao( cn );
		lcGrup.setConexao( cn );

	}
}
