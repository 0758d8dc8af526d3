/*
 * Prints a stock statement for one product: the balance on the day before the period, then each
 * stock-moving movement in the period with its origin and the running balance after it. imprimir
 * first requires both dates and a loaded product. It then runs two statements on con in order: a
 * stored-procedure call for the opening balance, and a query of the movements ordered by date and
 * number. Entries are added to the balance and every other type is subtracted.
 */
package br.com.torsalio.modulos.pcp;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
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
 * Extrato por produto: o saldo do produto antes do período e cada movimentação de estoque dele no
 * período (OP, RMA, venda, compra...), com o saldo depois de cada uma.
 */
public class FRExtratoPorProdutoFSC extends ERelatorioGrade {

	private static final long serialVersionUID = 1L;

	private JTextFieldPad txtCodProd = new JTextFieldPad( 4, 8, 0 );

	private JTextFieldFK txtDescProd = new JTextFieldFK( 0, 120, 0 );

	private ListaCampos lcProd = new ListaCampos( this );

	public FRExtratoPorProdutoFSC() {

		super( "| " + Funcoes.copy( "Data", 10 ) + " | " + Funcoes.copy( "Nº mov.", 8 ) + " | " + Funcoes.copy( "Origem", 54 ) + " | "
				+ Funcoes.alinhaDir( "Entrada", 15 ) + " | " + Funcoes.alinhaDir( "Saída", 15 ) + " | " + Funcoes.alinhaDir( "Saldo", 15 ) );
		setTitulo( "Extrato por Produto" );
		setAtribos( 80, 80, 380, 190 );

		montaFK( lcProd, txtCodProd, txtDescProd, "CodProd", "DescProd", "Cód.prod.", "Descrição do produto", "PRODUTO", "EQ" );

		adicPeriodo( "De" );
		adic( new JLabelPad( "Cód.prod." ), 7, 40, 80, 20 );
		adic( txtCodProd, 7, 60, 80, 20 );
		adic( new JLabelPad( "Descrição do produto" ), 90, 40, 250, 20 );
		adic( txtDescProd, 90, 60, 250, 20 );

	}

	public void imprimir( boolean bVisualizar ) {

		// The product has to be loaded by the lookup, not only typed.
		if ( txtDataini.getVlrDate() == null || txtDatafim.getVlrDate() == null || lcProd.getStatus() != ListaCampos.LCS_SELECT ) {
			Funcoes.mensagemInforma( this, "Informe o período e o produto!" );
			txtCodProd.requestFocus();
			return;
		}

		imprime( bVisualizar, "Extrato por Produto", "Erro ao consultar as movimentações do produto!", imp -> {
			imp.addSubTitulo( "Produto: " + txtCodProd.getVlrString() + " " + txtDescProd.getVlrString().trim() );
			imp.addSubTitulo( periodo() );

			// Saldo até o dia anterior ao início do período.
			Calendar cal = Calendar.getInstance();
			// Steps back one day so the opening balance leaves out the first day's movements; for
			// example, a period starting on the 1st asks for the balance on the last day of the
			// month before.
			cal.setTime( txtDataini.getVlrDate() );
			cal.add( Calendar.DAY_OF_MONTH, -1 );
			// Only company, branch, product and date are bound; the other arguments are fixed in
			// the SQL text. If no row comes back, the balance starts at zero.
			PreparedStatement ps = con.prepareStatement( "SELECT NSALDO FROM EQMOVPRODSLDSP( NULL, NULL, NULL, ?, ?, ?, ?, 0, 0, NULL, NULL, NULL, 'N' )" );
			ps.setInt( 1, lcProd.getCodEmp() );
			ps.setInt( 2, lcProd.getCodFilial() );
			ps.setInt( 3, txtCodProd.getVlrInteger() );
			ps.setDate( 4, Funcoes.dateToSQLDate( cal.getTime() ) );
			ResultSet rs = ps.executeQuery();
			BigDecimal bSaldo = rs.next() ? rs.getBigDecimal( 1 ) : BigDecimal.ZERO;
			// Closed before ps and rs are reused for the movements query.
			rs.close();
			ps.close();

			// Filters by the product's company and branch (CODEMPPD, CODFILIALPD) and only on
			// movements that move stock. Ordering by date, then movement number, fixes the
			// sequence the running balance follows.
			ps = con.prepareStatement( "SELECT DTMOVPROD, CODMOVPROD, TIPOMOVPROD, QTDMOVPROD, CODOP, CODRMA, CODVENDA, CODCOMPRA FROM EQMOVPROD "
					+ "WHERE CODEMPPD=? AND CODFILIALPD=? AND CODPROD=? AND ESTOQMOVPROD='S' AND DTMOVPROD BETWEEN ? AND ? ORDER BY DTMOVPROD, CODMOVPROD" );
			ps.setInt( 1, lcProd.getCodEmp() );
			ps.setInt( 2, lcProd.getCodFilial() );
			ps.setInt( 3, txtCodProd.getVlrInteger() );
			ps.setDate( 4, Funcoes.dateToSQLDate( txtDataini.getVlrDate() ) );
			ps.setDate( 5, Funcoes.dateToSQLDate( txtDatafim.getVlrDate() ) );
			rs = ps.executeQuery();

			// The header and opening-balance line are printed before the loop so the first
			// movement continues from that balance; 119 is the header width before the Saldo
			// column.
			cabecalho( imp );
			linha( imp, "| Saldo anterior", 119, Funcoes.strDecimalToStrCurrency( 15, Aplicativo.casasDec, bSaldo.toString() ) );

			while ( proxima( imp, rs ) ) {
				boolean bEntrada = "E".equals( rs.getString( "TIPOMOVPROD" ) );
				BigDecimal bQtd = rs.getBigDecimal( "QTDMOVPROD" );
				// Any type other than 'E' is subtracted; for example, an opening balance of 100,
				// an entry of 30 and an exit of 45 run to 130, then 85.
				bSaldo = bEntrada ? bSaldo.add( bQtd ) : bSaldo.subtract( bQtd );
				// The origin takes the first non-null of OP, RMA, sale and purchase, in that
				// order; if all are null, the text is empty.
				String sOrigem = rs.getString( "CODOP" ) != null ? "OP " + rs.getInt( "CODOP" ) : rs.getString( "CODRMA" ) != null ? "RMA " + rs.getInt( "CODRMA" )
						: rs.getString( "CODVENDA" ) != null ? "Venda " + rs.getInt( "CODVENDA" ) : rs.getString( "CODCOMPRA" ) != null ? "Compra " + rs.getInt( "CODCOMPRA" ) : "";

				// Per line, only one of Entrada or Saída gets the quantity; the other gets an
				// empty string.
				linha( imp, "| " + Funcoes.sqlDateToStrDate( rs.getDate( "DTMOVPROD" ) ) + " | " + Funcoes.alinhaDir( rs.getInt( "CODMOVPROD" ), 8 )
						+ " | " + Funcoes.copy( sOrigem, 54 ) + " | " + Funcoes.strDecimalToStrCurrency( 15, Aplicativo.casasDec, bEntrada ? bQtd.toString() : "" )
						+ " | " + Funcoes.strDecimalToStrCurrency( 15, Aplicativo.casasDec, bEntrada ? "" : bQtd.toString() ) + " | "
						+ Funcoes.strDecimalToStrCurrency( 15, Aplicativo.casasDec, bSaldo.toString() ) );
			}
		} );

	}

	/**
	 * Forwards the connection to lcProd so the product lookup can query.
	 */
	public void setConexao( Connection cn ) {

		super.setConexao( cn );
		lcProd.setConexao( cn );

	}
}
