/*
 * Lists, for one product and a date range, every requisition item that asks for it, with the
 * requested and already issued quantities and the item situation. The constructor builds the
 * product lookup, lays out product and period fields and a seven-column grid, and sets the period
 * to the current month so far. buscar runs from the search button; it requires a product actually
 * loaded by the lookup and both dates. It then joins the items to their requisition header to
 * filter and order by request date. setConexao must also give the connection to the product
 * lookup, or the product can never be found.
 */
package br.com.torsalio.modulos.gms;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.EFilho;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;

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
 * Pesquisa de RMA por item: as requisições do período que pedem o produto informado, com o
 * requisitado, o já baixado e a situação de cada item.
 */
public class FConsRmaItem extends EFilho {

	private static final long serialVersionUID = 1L;

	private JPanelPad pinCab = new JPanelPad( 600, 100 );

	private JTextFieldPad txtCodProd = new JTextFieldPad( 4, 10, 0 );

	private JTextFieldFK txtDescProd = new JTextFieldFK( 0, 50, 0 );

	private JTextFieldPad txtDataini = new JTextFieldPad( 1, 10, 0 );

	private JTextFieldPad txtDatafim = new JTextFieldPad( 1, 10, 0 );

	private JButton btBuscar = new JButton( "Buscar", Icone.novo( "btPesquisa.gif" ) );

	private Tabela tab = new Tabela();

	/**
	 * Product lookup; its status is what tells buscar whether a valid product was chosen.
	 */
	private ListaCampos lcProd = new ListaCampos( this );

	public FConsRmaItem() {

		super( false );
		setTitulo( "Pesquisa RMA por Item" );
		setAtribos( 50, 50, 640, 400 );

		montaFK( lcProd, txtCodProd, txtDescProd, "CodProd", "DescProd", "Cód.prod.", "Descrição do produto", "PRODUTO", "EQ" );

		pinCab.adic( new JLabelPad( "Cód.prod." ), 7, 0, 80, 20 );
		pinCab.adic( txtCodProd, 7, 20, 80, 20 );
		pinCab.adic( new JLabelPad( "Descrição do produto" ), 90, 0, 300, 20 );
		pinCab.adic( txtDescProd, 90, 20, 300, 20 );
		pinCab.adic( new JLabelPad( "De" ), 7, 40, 100, 20 );
		pinCab.adic( txtDataini, 7, 60, 100, 20 );
		pinCab.adic( new JLabelPad( "Até" ), 110, 40, 100, 20 );
		pinCab.adic( txtDatafim, 110, 60, 100, 20 );
		pinCab.adic( btBuscar, 280, 55, 110, 30 );

		getContentPane().add( pinCab, BorderLayout.NORTH );
		getContentPane().add( new JScrollPane( tab ), BorderLayout.CENTER );
		adicBotaoSair();

		tab.adicColuna( "Nº RMA" );
		tab.adicColuna( "Data" );
		tab.adicColuna( "Item" );
		tab.adicColuna( "Almox." );
		tab.adicColuna( "Requisitado" );
		tab.adicColuna( "Baixado" );
		tab.adicColuna( "Sit." );
		tab.setTamColuna( 60, 0 );
		tab.setTamColuna( 80, 1 );
		tab.setTamColuna( 40, 2 );
		tab.setTamColuna( 60, 3 );
		tab.setTamColuna( 100, 4 );
		tab.setTamColuna( 100, 5 );
		tab.setTamColuna( 40, 6 );

		// Same default as the requisition search: from the 1st of the current month up to today.
		Calendar cal = Calendar.getInstance();
		txtDatafim.setVlrDate( cal.getTime() );
		cal.set( Calendar.DAY_OF_MONTH, 1 );
		txtDataini.setVlrDate( cal.getTime() );

		btBuscar.addActionListener( this );

	}

	private void buscar() {

		// Only LCS_SELECT means a product row was loaded; an empty code, or a code with no
		// matching product, stops here.
		if ( lcProd.getStatus() != ListaCampos.LCS_SELECT ) {
			Funcoes.mensagemInforma( this, "Informe o produto!" );
			txtCodProd.requestFocus();
			return;
		}
		if ( txtDataini.getVlrDate() == null || txtDatafim.getVlrDate() == null ) {
			Funcoes.mensagemInforma( this, "Informe o período!" );
			txtDataini.requestFocus();
			return;
		}

		// Cleared before querying, so a failed search leaves an empty grid rather than the
		// previous product's rows.
		tab.limpa();

		try {
			// Items are joined to their header on company, branch and RMA number, so the header's
			// request date can filter and order them. QTDEXPITRMA is coalesced so an item with
			// nothing issued yet shows 0 rather than null. Rows come ordered by date, RMA and item
			// number.
			PreparedStatement ps = con.prepareStatement( "SELECT R.CODRMA, R.DTAREQRMA, I.CODITRMA, I.CODALMOX, I.QTDITRMA, COALESCE(I.QTDEXPITRMA,0), I.SITITRMA "
					+ "FROM EQITRMA I JOIN EQRMA R ON R.CODEMP=I.CODEMP AND R.CODFILIAL=I.CODFILIAL AND R.CODRMA=I.CODRMA "
					+ "WHERE I.CODEMP=? AND I.CODFILIAL=? AND I.CODEMPPD=? AND I.CODFILIALPD=? AND I.CODPROD=? AND R.DTAREQRMA BETWEEN ? AND ? "
					+ "ORDER BY R.DTAREQRMA, R.CODRMA, I.CODITRMA" );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "EQITRMA" ) );
			// The product's company and branch come from the lookup that loaded it, not from the
			// screen's own branch.
			ps.setInt( 3, lcProd.getCodEmp() );
			ps.setInt( 4, lcProd.getCodFilial() );
			ps.setInt( 5, txtCodProd.getVlrInteger() );
			ps.setDate( 6, Funcoes.dateToSQLDate( txtDataini.getVlrDate() ) );
			ps.setDate( 7, Funcoes.dateToSQLDate( txtDatafim.getVlrDate() ) );
			ResultSet rs = ps.executeQuery();
			while ( rs.next() ) {
				// Requested and issued quantities are formatted with the application's decimal
				// places.
				tab.adicLinha( new Object[] { new StringDireita( rs.getString( 1 ) ), Funcoes.sqlDateToStrDate( rs.getDate( 2 ) ), new StringDireita( rs.getString( 3 ) ),
						new StringDireita( rs.getString( 4 ) ), new StringDireita( Funcoes.strDecimalToStrCurrency( Aplicativo.casasDec, rs.getString( 5 ) ) ),
						new StringDireita( Funcoes.strDecimalToStrCurrency( Aplicativo.casasDec, rs.getString( 6 ) ) ), rs.getString( 7 ) } );
			}
			rs.close();
			ps.close();

			// Ends the read transaction when the connection does not auto-commit.
			if ( !con.getAutoCommit() )
				con.commit();

		} catch ( SQLException err ) {
			Funcoes.mensagemErro( this, "Erro ao pesquisar as requisições do item!\n" + err.getMessage(), true, con, err );
		}

	}

	public void actionPerformed( ActionEvent evt ) {

		if ( evt.getSource() == btBuscar )
			buscar();

	}

	public void setConexao( Connection cn ) {

		// The lookup needs its own connection to load the product description.
		super.setConexao( cn );
		lcProd.setConexao( cn );

	}
}
