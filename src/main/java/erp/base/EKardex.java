/*
 * Shows a product's stock movement history in a table. buscar first sums the movements before the
 * start date into an opening balance and writes it as the first row. It then lists each movement
 * of the period in date and code order while carrying a running balance. Both queries share one
 * WHERE clause, and setParams binds its parameters in the same order for each, returning the index
 * where the date parameters continue. saldo formats quantities right-aligned with the configured
 * decimals.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.EFilho;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JScrollPane;

import org.freedom.bmps.Icone;
import org.freedom.componentes.JLabelPad;
import org.freedom.componentes.JPanelPad;
import org.freedom.componentes.JTextFieldFK;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;
import org.freedom.componentes.StringDireita;
import org.freedom.componentes.Tabela;

/**
 * Kardex em tela: as movimentações de estoque (EQMOVPROD) de um produto no período, a partir do
 * saldo anterior ao período, com o saldo após cada movimento. Sem almoxarifado, soma todos.
 */
public class EKardex extends EFilho {

	private static final long serialVersionUID = 1L;

	private JPanelPad pinCab = new JPanelPad( 780, 95 );

	private Tabela tab = new Tabela();

	private JTextFieldPad txtCodProd = new JTextFieldPad( 4, 10, 0 );

	private JTextFieldFK txtDescProd = new JTextFieldFK( 0, 50, 0 );

	private JTextFieldPad txtCodAlmox = new JTextFieldPad( 4, 8, 0 );

	private JTextFieldFK txtDescAlmox = new JTextFieldFK( 0, 40, 0 );

	private JTextFieldPad txtDataIni = new JTextFieldPad( 1, 10, 0 );

	private JTextFieldPad txtDataFim = new JTextFieldPad( 1, 10, 0 );

	private JButton btBuscar = new JButton( Icone.novo( "btExecuta.gif" ) );

	private ListaCampos lcProd = new ListaCampos( this );

	private ListaCampos lcAlmox = new ListaCampos( this );

	public EKardex() {

		super( false );
		setTitulo( "Kardex" );
		setAtribos( 20, 20, 800, 500 );

		montaFK( lcProd, txtCodProd, txtDescProd, "CodProd", "DescProd", "Cód.prod.", "Descrição do produto", "PRODUTO", "EQ" );

		montaFK( lcAlmox, txtCodAlmox, txtDescAlmox, "CodAlmox", "DescAlmox", "Cód.almox.", "Descrição do almoxarifado", "ALMOX", "EQ" );

		tab.adicColuna( "Data" );
		tab.adicColuna( "Cód.mov." );
		tab.adicColuna( "Almox." );
		tab.adicColuna( "Tipo de movimento" );
		tab.adicColuna( "Entrada" );
		tab.adicColuna( "Saída" );
		tab.adicColuna( "Saldo" );
		tab.adicColuna( "Custo médio" );
		// Widths are set by column index, in the order the columns were added just above.
		tab.setTamColuna( 80, 0 );
		tab.setTamColuna( 70, 1 );
		tab.setTamColuna( 50, 2 );
		tab.setTamColuna( 230, 3 );
		tab.setTamColuna( 85, 4 );
		tab.setTamColuna( 85, 5 );
		tab.setTamColuna( 85, 6 );
		tab.setTamColuna( 85, 7 );

		pinCab.adic( new JLabelPad( "Cód.prod." ), 7, 0, 80, 20 );
		pinCab.adic( txtCodProd, 7, 20, 80, 20 );
		pinCab.adic( new JLabelPad( "Descrição do produto" ), 90, 0, 300, 20 );
		pinCab.adic( txtDescProd, 90, 20, 300, 20 );
		pinCab.adic( new JLabelPad( "Cód.almox." ), 393, 0, 80, 20 );
		pinCab.adic( txtCodAlmox, 393, 20, 80, 20 );
		pinCab.adic( new JLabelPad( "Descrição do almoxarifado" ), 476, 0, 200, 20 );
		pinCab.adic( txtDescAlmox, 476, 20, 200, 20 );
		pinCab.adic( new JLabelPad( "Data inicial" ), 7, 40, 100, 20 );
		pinCab.adic( txtDataIni, 7, 60, 100, 20 );
		pinCab.adic( new JLabelPad( "Data final" ), 110, 40, 100, 20 );
		pinCab.adic( txtDataFim, 110, 60, 100, 20 );
		pinCab.adic( btBuscar, 220, 50, 30, 30 );
		btBuscar.setToolTipText( "Consultar" );

		pnCliente.add( pinCab, BorderLayout.NORTH );
		pnCliente.add( new JScrollPane( tab ), BorderLayout.CENTER );
		adicBotaoSair();

		txtDataIni.setVlrDate( new Date() );
		txtDataFim.setVlrDate( new Date() );
		btBuscar.addActionListener( this );

	}

	private void buscar() {

		// A product code above zero and both dates are required; the warehouse is optional.
		if ( txtCodProd.getVlrInteger() <= 0 || txtDataIni.getVlrString().trim().length() == 0 || txtDataFim.getVlrString().trim().length() == 0 ) {
			Funcoes.mensagemInforma( this, "Informe o produto e o período!" );
			txtCodProd.requestFocus();
			return;
		}

		boolean bAlmox = txtCodAlmox.getVlrInteger() > 0;
		// Only movements marked ESTOQMOVPROD = 'S' count. The clause ends with a space so the date
		// conditions can be appended directly, and its placeholders must stay in the order
		// setParams binds them.
		String sWhere = "WHERE M.CODEMP=? AND M.CODFILIAL=? AND M.CODPROD=? AND M.ESTOQMOVPROD='S' " + ( bAlmox ? "AND M.CODALMOX=? " : "" );

		try {

			// Saldo anterior: o que entrou menos o que saiu antes da data inicial.
			PreparedStatement ps = con.prepareStatement( "SELECT SUM(CASE WHEN M.TIPOMOVPROD='E' THEN M.QTDMOVPROD ELSE -M.QTDMOVPROD END) "
					+ "FROM EQMOVPROD M " + sWhere + "AND M.DTMOVPROD<?" );
			// Without a warehouse the date lands at parameter 4; with one, at parameter 5.
			int iparam = setParams( ps, bAlmox );
			ps.setDate( iparam, Funcoes.dateToSQLDate( txtDataIni.getVlrDate() ) );
			ResultSet rs = ps.executeQuery();
			// SUM gives null when nothing moved before the start date, and that is read as an
			// opening balance of zero.
			BigDecimal bSaldo = rs.next() && rs.getBigDecimal( 1 ) != null ? rs.getBigDecimal( 1 ) : BigDecimal.ZERO;
			rs.close();
			ps.close();

			// The table is cleared only after the opening-balance query succeeds, so a failure
			// there leaves the previous results on screen.
			tab.limpa();
			tab.adicLinha( new Object[] { txtDataIni.getVlrString(), "", "", "SALDO ANTERIOR", "", "", saldo( bSaldo ), "" } );

			ps = con.prepareStatement( "SELECT M.DTMOVPROD, M.CODMOVPROD, M.CODALMOX, M.TIPOMOVPROD, M.CODTIPOMOV, COALESCE(T.DESCTIPOMOV,'') DESCTIPOMOV, "
					+ "COALESCE(M.QTDMOVPROD,0) QTDMOVPROD, COALESCE(M.CUSTOMPMMOVPROD,0) CUSTOMPMMOVPROD FROM EQMOVPROD M "
					+ "LEFT JOIN EQTIPOMOV T ON T.CODEMP=M.CODEMPTM AND T.CODFILIAL=M.CODFILIALTM AND T.CODTIPOMOV=M.CODTIPOMOV "
					+ sWhere + "AND M.DTMOVPROD BETWEEN ? AND ? ORDER BY M.DTMOVPROD, M.CODMOVPROD" );
			// BETWEEN includes both dates, so a movement on the start date shows here and is not
			// part of the opening balance, which used a strict less-than.
			iparam = setParams( ps, bAlmox );
			ps.setDate( iparam++, Funcoes.dateToSQLDate( txtDataIni.getVlrDate() ) );
			ps.setDate( iparam++, Funcoes.dateToSQLDate( txtDataFim.getVlrDate() ) );
			rs = ps.executeQuery();

			while ( rs.next() ) {
				// Any type other than 'E', null included, counts as an exit. For example, an
				// opening balance of 10, an entry of 5 and an exit of 3 show balances of 15 and
				// then 12.
				boolean bSaida = !"E".equals( rs.getString( "TIPOMOVPROD" ) );
				BigDecimal bQtd = rs.getBigDecimal( "QTDMOVPROD" );
				bSaldo = bSaida ? bSaldo.subtract( bQtd ) : bSaldo.add( bQtd );
				Vector<Object> vLinha = new Vector<Object>();
				vLinha.addElement( Funcoes.sqlDateToStrDate( rs.getDate( "DTMOVPROD" ) ) );
				vLinha.addElement( new StringDireita( String.valueOf( rs.getInt( "CODMOVPROD" ) ) ) );
				vLinha.addElement( new StringDireita( String.valueOf( rs.getInt( "CODALMOX" ) ) ) );
				vLinha.addElement( rs.getInt( "CODTIPOMOV" ) + " - " + rs.getString( "DESCTIPOMOV" ) );
				// Entry and exit columns exclude each other: the quantity fills one and the other
				// stays empty.
				vLinha.addElement( bSaida ? "" : saldo( bQtd ) );
				vLinha.addElement( bSaida ? saldo( bQtd ) : "" );
				vLinha.addElement( saldo( bSaldo ) );
				// Average cost is shown with 2 decimals regardless of the quantity precision.
				vLinha.addElement( new StringDireita( Funcoes.strDecimalToStrCurrency( 15, 2, rs.getString( "CUSTOMPMMOVPROD" ) ) ) );
				tab.adicLinha( vLinha );
			}

			rs.close();
			ps.close();
			// Here commit only ends the read transaction when auto-commit is off; nothing is
			// written.
			if ( !con.getAutoCommit() )
				con.commit();

		} catch ( SQLException err ) {
			Funcoes.mensagemErro( this, "Erro ao consultar as movimentações do produto!\n" + err.getMessage(), true, con, err );
		}

	}

	/** Liga empresa, filial, produto e, se houver, almoxarifado; devolve o próximo parâmetro. */
	private int setParams( PreparedStatement ps, boolean bAlmox ) throws SQLException {

		// Binds company, branch, product, then the warehouse when one is chosen, in the same order
		// as sWhere.
		int iparam = 1;
		ps.setInt( iparam++, Aplicativo.iCodEmp );
		ps.setInt( iparam++, ListaCampos.getMasterFilial( "EQMOVPROD" ) );
		ps.setInt( iparam++, txtCodProd.getVlrInteger() );
		if ( bAlmox )
			ps.setInt( iparam++, txtCodAlmox.getVlrInteger() );
		return iparam;

	}

	private StringDireita saldo( BigDecimal bValor ) {

		// Uses width 15 and Aplicativo.casasDec decimals; toPlainString keeps exponent notation
		// out of the string before formatting.
		return new StringDireita( Funcoes.strDecimalToStrCurrency( 15, Aplicativo.casasDec, bValor.toPlainString() ) );

	}

	public void actionPerformed( ActionEvent evt ) {

		// Only the search button starts a query.
		if ( evt.getSource() == btBuscar )
			buscar();

	}

	public void setConexao( Connection cn ) {

		// The lookups get the connection too, so the product and warehouse descriptions can be
		// found.
		super.setConexao( cn );
		lcProd.setConexao( cn );
		lcAlmox.setConexao( cn );

	}
}
