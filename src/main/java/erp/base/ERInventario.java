/*
 * Rebuilds each product's stock at a given date from its movements, optionally for one warehouse,
 * and values it at average or PEPS cost as chosen in the radio group. imprimir turns that choice
 * into a column-name fragment and builds one grouped query around it. It prints quantity, unit
 * cost and line value for each product, then a grand total. setConexao gives the warehouse lookup
 * its connection.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.ERelatorioGrade;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;
import java.util.Vector;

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
public class ERInventario extends ERelatorioGrade {

	private static final long serialVersionUID = 1L;

	private static final int[] COLUNAS = { 0, 12, 74, 82, 99, 116 };

	private JTextFieldPad txtData = new JTextFieldPad( 1, 10, 0 );

	private JTextFieldPad txtCodAlmox = new JTextFieldPad( 4, 8, 0 );

	private JTextFieldFK txtDescAlmox = new JTextFieldFK( 0, 40, 0 );

	/**
	 * Holds M or P. It is built in the constructor and preset to M.
	 */
	private JRadioGroup<String, String> rgCusto = null;

	private ListaCampos lcAlmox = new ListaCampos( this );

	public ERInventario() {

		super( 136, "+", colunas( COLUNAS, "| Código", "Descrição do produto", "Unid.", "      Quantidade", "     Custo unit.", "           Total" ) );
		setTitulo( "Registro de Inventário" );
		setAtribos( 50, 50, 350, 210 );

		montaFK( lcAlmox, txtCodAlmox, txtDescAlmox, "CodAlmox", "DescAlmox", "Cód.almox.", "Descrição do almoxarifado", "ALMOX", "EQ" );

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

		// An empty or zero warehouse code means all warehouses.
		boolean bAlmox = txtCodAlmox.getVlrInteger() > 0;
		// This fragment is spliced into column names. CUSTOPEPS yields CUSTOPEPSMOVPROD on
		// movements and CUSTOPEPSPROD on the product; CUSTOMPM yields CUSTOMPMMOVPROD and
		// CUSTOMPMPROD. Only these two constants can reach the SQL text.
		String sCusto = "P".equals( rgCusto.getVlrString() ) ? "CUSTOPEPS" : "CUSTOMPM";

		imprime( bVisualizar, "Registro de Inventário", "Erro ao consultar as movimentações!", imp -> {
			imp.addSubTitulo( "ESTOQUE EM " + txtData.getVlrString() + ( bAlmox ? "  ALMOXARIFADO: " + txtCodAlmox.getVlrString() + " - " + txtDescAlmox.getVlrString() : "" )
					+ ( "P".equals( rgCusto.getVlrString() ) ? "  CUSTO PEPS" : "  CUSTO MÉDIO" ) );
			// Running total of the line values, added to in the loop and printed after it.
			BigDecimal bTotal = BigDecimal.ZERO;

			// The unit cost comes from the latest movement on or before the date that has this
			// cost filled in, with ties on the same day going to the highest movement code.
			// Without such a movement the product's own cost is used, and failing that 0. This
			// subquery has no warehouse condition, so a warehouse filter changes quantities but
			// not costs. HAVING drops products whose net is zero; negative nets stay and lower the
			// total. The product cost column is grouped because it is used outside the aggregate.
			PreparedStatement ps = con.prepareStatement( "SELECT M.CODPROD, P.DESCPROD, P.CODUNID, "
					+ "SUM(CASE WHEN M.TIPOMOVPROD='E' THEN M.QTDMOVPROD ELSE -M.QTDMOVPROD END) QTD, "
					+ "COALESCE( ( SELECT FIRST 1 U." + sCusto + "MOVPROD FROM EQMOVPROD U WHERE U.CODEMP=M.CODEMP AND U.CODFILIAL=M.CODFILIAL "
					+ "AND U.CODPROD=M.CODPROD AND U.DTMOVPROD<=? AND U." + sCusto + "MOVPROD IS NOT NULL ORDER BY U.DTMOVPROD DESC, U.CODMOVPROD DESC ), "
					+ "P." + sCusto + "PROD, 0 ) CUSTO "
					+ "FROM EQMOVPROD M INNER JOIN EQPRODUTO P ON P.CODEMP=M.CODEMPPD AND P.CODFILIAL=M.CODFILIALPD AND P.CODPROD=M.CODPROD "
					+ "WHERE M.CODEMP=? AND M.CODFILIAL=? AND M.ESTOQMOVPROD='S' AND M.DTMOVPROD<=? " + ( bAlmox ? "AND M.CODALMOX=? " : "" )
					+ "GROUP BY M.CODEMP, M.CODFILIAL, M.CODPROD, P.DESCPROD, P.CODUNID, P." + sCusto + "PROD "
					+ "HAVING SUM(CASE WHEN M.TIPOMOVPROD='E' THEN M.QTDMOVPROD ELSE -M.QTDMOVPROD END)<>0 ORDER BY P.DESCPROD" );
			// The statement is prepared directly, so every placeholder is bound here. 1 is the
			// date for the cost subquery, which comes first in the text; 2 and 3 are company and
			// branch; 4 is the same date again; 5 is the optional warehouse.
			ps.setDate( 1, Funcoes.dateToSQLDate( txtData.getVlrDate() ) );
			ps.setInt( 2, Aplicativo.iCodEmp );
			ps.setInt( 3, ListaCampos.getMasterFilial( "EQMOVPROD" ) );
			ps.setDate( 4, Funcoes.dateToSQLDate( txtData.getVlrDate() ) );
			if ( bAlmox )
				ps.setInt( 5, txtCodAlmox.getVlrInteger() );
			ResultSet rs = ps.executeQuery();

			while ( proxima( imp, rs ) ) {
				BigDecimal bQtd = rs.getBigDecimal( "QTD" );
				BigDecimal bCusto = rs.getBigDecimal( "CUSTO" );
				// The line value is quantity times unit cost, so 6 units at 2.50 give 15.00. Unit
				// cost and value print with 2 decimals, and quantity with the configured quantity
				// precision.
				BigDecimal bItem = bQtd.multiply( bCusto );
				bTotal = bTotal.add( bItem );
				linha( imp, colunas( COLUNAS, "| " + rs.getInt( "CODPROD" ), Funcoes.copy( rs.getString( "DESCPROD" ), 60 ), Funcoes.copy( rs.getString( "CODUNID" ), 6 ),
						Funcoes.strDecimalToStrCurrency( 16, Aplicativo.casasDec, bQtd.toPlainString() ), Funcoes.strDecimalToStrCurrency( 16, 2, bCusto.toPlainString() ),
						Funcoes.strDecimalToStrCurrency( 16, 2, bItem.toPlainString() ) ) );
			}

			// Printed at offset 116, the start of the last column, below the line values.
			total( imp, "| Total", 116, Funcoes.strDecimalToStrCurrency( 16, 2, bTotal.toPlainString() ) );
		} );

	}

	public void setConexao( Connection cn ) {

		super.setConexao( cn );
		lcAlmox.setConexao( cn );

	}
}
