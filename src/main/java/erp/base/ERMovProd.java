/*
 * Prints each active product, optionally within one group, with the quantities that entered and
 * left stock during a period beside its current balance. The entry and exit sums are two
 * correlated subqueries built from the same SOMA fragment, so each needs its own pair of dates.
 * imprimir binds every parameter itself, in the order they appear in the text. setConexao gives
 * the group lookup its connection.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.ERelatorioGrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;

import org.freedom.componentes.JLabelPad;
import org.freedom.componentes.JTextFieldFK;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;

/**
 * Listagem dos produtos ativos com as entradas e saídas de estoque (EQMOVPROD) do período e o
 * saldo atual.
 */
public class ERMovProd extends ERelatorioGrade {

	private static final long serialVersionUID = 1L;

	private static final int[] COLUNAS = { 0, 12, 74, 82, 99, 116 };

	// Soma das quantidades de estoque do produto P no período, de entradas (=) ou de saídas (<>).
	private static final String SOMA = "( SELECT SUM(M.QTDMOVPROD) FROM EQMOVPROD M WHERE M.CODEMPPD=P.CODEMP AND M.CODFILIALPD=P.CODFILIAL "
			+ "AND M.CODPROD=P.CODPROD AND M.ESTOQMOVPROD='S' AND M.DTMOVPROD BETWEEN ? AND ? AND M.TIPOMOVPROD";

	private JTextFieldPad txtDataIni = new JTextFieldPad( 1, 10, 0 );

	private JTextFieldPad txtDataFim = new JTextFieldPad( 1, 10, 0 );

	private JTextFieldPad txtCodGrup = new JTextFieldPad( 0, 14, 0 );

	private JTextFieldFK txtDescGrup = new JTextFieldFK( 0, 50, 0 );

	private ListaCampos lcGrup = new ListaCampos( this );

	public ERMovProd() {

		super( 136, "+", colunas( COLUNAS, "| Código", "Descrição do produto", "Unid.", "        Entradas", "          Saídas", "     Saldo atual" ) );
		setTitulo( "Produtos/Movimentos" );
		setAtribos( 50, 50, 350, 170 );

		montaFK( lcGrup, txtCodGrup, txtDescGrup, "CodGrup", "DescGrup", "Cód.grupo", "Descrição do grupo", "GRUPO", "EQ" );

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

		// Read once, before the SQL is assembled, so the group condition and the binding of
		// placeholder 7 always go together.
		boolean bGrupo = txtCodGrup.getVlrString().trim().length() > 0;

		imprime( bVisualizar, "Produtos/Movimentos", "Erro ao consultar os produtos!", imp -> {
			imp.addSubTitulo( "PERÍODO: " + txtDataIni.getVlrString() + " A " + txtDataFim.getVlrString()
					+ ( bGrupo ? "  GRUPO: " + txtCodGrup.getVlrString().trim() + " - " + txtDescGrup.getVlrString().trim() : "" ) );

			// SOMA is left open after M.TIPOMOVPROD and is closed here by ='E' ) or <>'E' ), so
			// any type other than E counts as an exit. COALESCE shows 0 for a product with no
			// movement in the period instead of an empty value.
			PreparedStatement ps = con.prepareStatement( "SELECT P.CODPROD, P.DESCPROD, P.CODUNID, COALESCE(P.SLDPROD,0) SLDPROD, "
					+ "COALESCE( " + SOMA + "='E' ), 0 ) ENTRADAS, COALESCE( " + SOMA + "<>'E' ), 0 ) SAIDAS "
					+ "FROM EQPRODUTO P WHERE P.CODEMP=? AND P.CODFILIAL=? AND P.ATIVOPROD='S' " + ( bGrupo ? "AND P.CODGRUP=? " : "" )
					+ "ORDER BY P.DESCPROD" );
			// Placeholders 1–2 are the dates of the entries subquery and 3–4 those of the exits
			// subquery, since both come before the WHERE in the text. 5 and 6 are company and
			// branch, and 7 is the optional group.
			ps.setDate( 1, Funcoes.dateToSQLDate( txtDataIni.getVlrDate() ) );
			ps.setDate( 2, Funcoes.dateToSQLDate( txtDataFim.getVlrDate() ) );
			ps.setDate( 3, Funcoes.dateToSQLDate( txtDataIni.getVlrDate() ) );
			ps.setDate( 4, Funcoes.dateToSQLDate( txtDataFim.getVlrDate() ) );
			ps.setInt( 5, Aplicativo.iCodEmp );
			ps.setInt( 6, ListaCampos.getMasterFilial( "EQPRODUTO" ) );
			if ( bGrupo )
				ps.setString( 7, txtCodGrup.getVlrString().trim() );
			ResultSet rs = ps.executeQuery();

			while ( proxima( imp, rs ) ) {
				// The balance column is the product's stored current balance, not a figure for the
				// period, so it need not equal entries minus exits.
				linha( imp, colunas( COLUNAS, "| " + rs.getInt( "CODPROD" ), Funcoes.copy( rs.getString( "DESCPROD" ), 60 ), Funcoes.copy( rs.getString( "CODUNID" ), 6 ),
						Funcoes.strDecimalToStrCurrency( 16, Aplicativo.casasDec, rs.getString( "ENTRADAS" ) ),
						Funcoes.strDecimalToStrCurrency( 16, Aplicativo.casasDec, rs.getString( "SAIDAS" ) ),
						Funcoes.strDecimalToStrCurrency( 16, Aplicativo.casasDec, rs.getString( "SLDPROD" ) ) ) );
			}
		} );

	}

	public void setConexao( Connection cn ) {

		super.setConexao( cn );
		lcGrup.setConexao( cn );

	}
}
