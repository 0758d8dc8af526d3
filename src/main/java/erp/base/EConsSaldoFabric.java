/*
 * Lists the active products of type 'F' for the user's company and branch with their balance and
 * average cost. It shows each row's balance times cost and puts the sum of those values in the
 * header field. buscar computes each row's value and adds it to the running total in the same
 * pass, then writes the total once the loop ends. setConexao runs a first search so the screen
 * opens already filled, and the button repeats it.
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
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JScrollPane;

import org.freedom.bmps.Icone;
import org.freedom.componentes.JLabelPad;
import org.freedom.componentes.JPanelPad;
import org.freedom.componentes.JTextFieldFK;
import org.freedom.componentes.ListaCampos;
import org.freedom.componentes.StringDireita;
import org.freedom.componentes.Tabela;

/**
 * Consulta dos saldos dos produtos ativos de fabricação (TIPOPROD 'F'): saldo, custo médio e
 * valor em estoque de cada um, com o total.
 */
public class EConsSaldoFabric extends EFilho {

	private static final long serialVersionUID = 1L;

	private JPanelPad pinCab = new JPanelPad( 600, 55 );

	private Tabela tab = new Tabela();

	/**
	 * A two-decimal total field that only buscar writes.
	 */
	private JTextFieldFK txtCustoTotal = new JTextFieldFK( 8, 15, 2 );

	private JButton btBuscar = new JButton( Icone.novo( "btExecuta.gif" ) );

	public EConsSaldoFabric() {

		super( false );
		setTitulo( "Consulta de Saldos da Fabricação" );
		setAtribos( 20, 20, 820, 480 );

		tab.adicColuna( "Cód.prod." );
		tab.adicColuna( "Referência" );
		tab.adicColuna( "Descrição do produto" );
		tab.adicColuna( "Unid." );
		tab.adicColuna( "Saldo" );
		tab.adicColuna( "Custo médio" );
		tab.adicColuna( "Custo total" );
		tab.setTamColuna( 70, 0 );
		tab.setTamColuna( 90, 1 );
		tab.setTamColuna( 300, 2 );
		tab.setTamColuna( 50, 3 );
		tab.setTamColuna( 90, 4 );
		tab.setTamColuna( 90, 5 );
		tab.setTamColuna( 100, 6 );

		pinCab.adic( new JLabelPad( "Custo total" ), 7, 0, 120, 20 );
		pinCab.adic( txtCustoTotal, 7, 20, 120, 20 );
		pinCab.adic( btBuscar, 135, 10, 30, 30 );
		btBuscar.setToolTipText( "Atualizar" );

		pnCliente.add( pinCab, BorderLayout.NORTH );
		pnCliente.add( new JScrollPane( tab ), BorderLayout.CENTER );
		adicBotaoSair();

		btBuscar.addActionListener( this );

	}

	private void buscar() {

		// The total restarts at zero on each search, so an empty result shows a total of 0.
		BigDecimal bCustoTotal = BigDecimal.ZERO;

		try {

			PreparedStatement ps = con.prepareStatement( "SELECT CODPROD, REFPROD, DESCPROD, CODUNID, COALESCE(SLDPROD,0) SLDPROD, "
					+ "COALESCE(CUSTOMPMPROD,0) CUSTOMPMPROD FROM EQPRODUTO "
					+ "WHERE CODEMP=? AND CODFILIAL=? AND TIPOPROD='F' AND ATIVOPROD='S' ORDER BY DESCPROD" );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "EQPRODUTO" ) );
			ResultSet rs = ps.executeQuery();

			tab.limpa();
			while ( rs.next() ) {
				// The COALESCE in the query keeps both values non-null, so the multiply always has
				// operands. For example, balance 2.5 times cost 4.00 gives 10.000, shown as 10.00.
				BigDecimal bCusto = rs.getBigDecimal( "SLDPROD" ).multiply( rs.getBigDecimal( "CUSTOMPMPROD" ) );
				bCustoTotal = bCustoTotal.add( bCusto );
				Vector<Object> vLinha = new Vector<Object>();
				vLinha.addElement( new StringDireita( String.valueOf( rs.getInt( "CODPROD" ) ) ) );
				vLinha.addElement( rs.getString( "REFPROD" ) );
				vLinha.addElement( rs.getString( "DESCPROD" ) );
				vLinha.addElement( rs.getString( "CODUNID" ) );
				// The balance is shown with a fixed three decimals and both costs with two, not
				// with the Aplicativo settings.
				vLinha.addElement( new StringDireita( Funcoes.strDecimalToStrCurrency( 15, 3, rs.getString( "SLDPROD" ) ) ) );
				vLinha.addElement( new StringDireita( Funcoes.strDecimalToStrCurrency( 15, 2, rs.getString( "CUSTOMPMPROD" ) ) ) );
				// toPlainString writes the value without an exponent, for example 1E+3 as 1000.
				vLinha.addElement( new StringDireita( Funcoes.strDecimalToStrCurrency( 15, 2, bCusto.toPlainString() ) ) );
				tab.adicLinha( vLinha );
			}
			// The total is written after the loop, so an error while reading leaves the previous
			// total displayed.
			txtCustoTotal.setVlrBigDecimal( bCustoTotal );

			rs.close();
			ps.close();
			if ( !con.getAutoCommit() )
				con.commit();

		} catch ( SQLException err ) {
			Funcoes.mensagemErro( this, "Erro ao consultar os saldos!\n" + err.getMessage(), true, con, err );
		}

	}

	public void actionPerformed( ActionEvent evt ) {

		if ( evt.getSource() == btBuscar )
			buscar();

	}

	/**
	 * The first search runs here because con is only available once the connection has been set.
	 */
	public void setConexao( Connection cn ) {

		super.setConexao( cn );
		buscar();

	}
}
