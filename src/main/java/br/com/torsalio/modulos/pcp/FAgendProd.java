/*
 * Lists the pending production orders (SITOP 'PE') whose fabrication date falls in the typed
 * period and lets the user move the selected order to a new fabrication date. The search button
 * fills the table through buscar. The schedule button runs agendar, which reads the order number
 * back from column 0 of the selected row, updates PPOP and then repeats the search. Both methods
 * share the inherited connection and the table, so scheduling works only on rows a previous search
 * has loaded.
 */
package br.com.torsalio.modulos.pcp;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.EFilho;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JScrollPane;

import org.freedom.bmps.Icone;
import org.freedom.componentes.JLabelPad;
import org.freedom.componentes.JPanelPad;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;
import org.freedom.componentes.StringDireita;
import org.freedom.componentes.Tabela;

/**
 * Agendamento de produção: as OPs pendentes com fabricação prevista no período e a troca da data
 * de fabricação da OP escolhida.
 */
public class FAgendProd extends EFilho {

	private static final long serialVersionUID = 1L;

	private JPanelPad pinCab = new JPanelPad( 600, 50 );

	private JTextFieldPad txtDataini = new JTextFieldPad( 1, 10, 0 );

	private JTextFieldPad txtDatafim = new JTextFieldPad( 1, 10, 0 );

	private JTextFieldPad txtNovaData = new JTextFieldPad( 1, 10, 0 );

	private JButton btBusca = new JButton( "Buscar", Icone.novo( "btPesquisa.gif" ) );

	private JButton btAgenda = new JButton( "Agendar", Icone.novo( "btExecuta.gif" ) );

	private Tabela tab = new Tabela();

	/**
	 * Builds the header with the period fields, the new-date field and the two buttons. It sets up
	 * the five table columns and their widths by index, then makes the period default to today
	 * through thirty days ahead.
	 */
	public FAgendProd() {

		super( false );
		setTitulo( "Agendamento de Produção" );
		setAtribos( 50, 50, 620, 400 );

		Container c = getContentPane();
		c.add( pinCab, BorderLayout.NORTH );
		c.add( new JScrollPane( tab ), BorderLayout.CENTER );

		pinCab.adic( new JLabelPad( "De" ), 7, 0, 80, 20 );
		pinCab.adic( txtDataini, 7, 20, 80, 20 );
		pinCab.adic( new JLabelPad( "Até" ), 90, 0, 80, 20 );
		pinCab.adic( txtDatafim, 90, 20, 80, 20 );
		pinCab.adic( btBusca, 173, 15, 110, 30 );
		pinCab.adic( new JLabelPad( "Nova data" ), 360, 0, 80, 20 );
		pinCab.adic( txtNovaData, 360, 20, 80, 20 );
		pinCab.adic( btAgenda, 443, 15, 137, 30 );

		tab.adicColuna( "Nº OP" );
		tab.adicColuna( "Cód.prod." );
		tab.adicColuna( "Descrição do produto" );
		tab.adicColuna( "Quantidade" );
		tab.adicColuna( "Fabricação" );
		tab.setTamColuna( 60, 0 );
		tab.setTamColuna( 70, 1 );
		tab.setTamColuna( 250, 2 );
		tab.setTamColuna( 90, 3 );
		tab.setTamColuna( 90, 4 );

		Date hoje = new Date();
		txtDataini.setVlrDate( hoje );
		// The 30L makes the product a long. Thirty days in milliseconds is 2,592,000,000, which is
		// past the int maximum of 2,147,483,647 and would wrap to a negative offset in int
		// arithmetic.
		txtDatafim.setVlrDate( new Date( hoje.getTime() + 30L * 24 * 60 * 60 * 1000 ) );

		btBusca.addActionListener( this );
		btAgenda.addActionListener( this );
		adicBotaoSair();

	}

	private void buscar() {

		// A blank start or end date stops before the table is cleared, so the previous result
		// stays on screen.
		if ( txtDataini.getVlrDate() == null || txtDatafim.getVlrDate() == null ) {
			Funcoes.mensagemInforma( this, "Informe o período!" );
			txtDataini.requestFocus();
			return;
		}

		// Clears the table first so that a repeated search replaces the rows instead of appending
		// to them.
		tab.limpa();

		try {
			// Takes only pending orders of the current company and filial, with BETWEEN including
			// both end dates, sorted by date and then order number. The LEFT JOIN keeps an order
			// even when its product row is absent, in which case the description comes back null.
			PreparedStatement ps = con.prepareStatement( "SELECT O.CODOP, O.CODPROD, P.DESCPROD, O.QTDPREVOP, O.DTFABROP FROM PPOP O "
					+ "LEFT JOIN EQPRODUTO P ON P.CODEMP=O.CODEMPPD AND P.CODFILIAL=O.CODFILIALPD AND P.CODPROD=O.CODPROD "
					+ "WHERE O.CODEMP=? AND O.CODFILIAL=? AND O.SITOP='PE' AND O.DTFABROP BETWEEN ? AND ? ORDER BY O.DTFABROP, O.CODOP" );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "PPOP" ) );
			ps.setDate( 3, Funcoes.dateToSQLDate( txtDataini.getVlrDate() ) );
			ps.setDate( 4, Funcoes.dateToSQLDate( txtDatafim.getVlrDate() ) );
			ResultSet rs = ps.executeQuery();

			while ( rs.next() ) {
				// Column 0 holds the order number as text, and agendar parses it. The quantity is
				// formatted with Aplicativo.casasDec decimals.
				tab.adicLinha( new Object[] { new StringDireita( rs.getString( 1 ) ), new StringDireita( rs.getString( 2 ) ), rs.getString( 3 ),
						new StringDireita( Funcoes.strDecimalToStrCurrency( Aplicativo.casasDec, rs.getString( 4 ) ) ),
						Funcoes.sqlDateToStrDate( rs.getDate( 5 ) ) } );
			}
			rs.close();
			ps.close();

			// With auto-commit off, the commit ends the read transaction that the query opened.
			if ( !con.getAutoCommit() )
				con.commit();

		} catch ( SQLException err ) {
			Funcoes.mensagemErro( this, "Erro ao buscar as OPs!\n" + err.getMessage(), true, con, err );
		}

	}

	/**
	 * Needs a selected row and a new date. It writes the date for that one order, keyed by
	 * company, filial and order number, then refreshes the list.
	 */
	private void agendar() {

		if ( tab.getLinhaSel() < 0 ) {
			Funcoes.mensagemInforma( this, "Selecione uma OP!" );
			return;
		}
		if ( txtNovaData.getVlrDate() == null ) {
			Funcoes.mensagemInforma( this, "Informe a nova data de fabricação!" );
			txtNovaData.requestFocus();
			return;
		}

		try {
			PreparedStatement ps = con.prepareStatement( "UPDATE PPOP SET DTFABROP=? WHERE CODEMP=? AND CODFILIAL=? AND CODOP=?" );
			ps.setDate( 1, Funcoes.dateToSQLDate( txtNovaData.getVlrDate() ) );
			ps.setInt( 2, Aplicativo.iCodEmp );
			ps.setInt( 3, ListaCampos.getMasterFilial( "PPOP" ) );
			// Parses the order number shown in column 0 of the selected row, which buscar filled
			// from CODOP.
			ps.setInt( 4, Integer.parseInt( tab.getValor( tab.getLinhaSel(), 0 ).toString() ) );
			ps.executeUpdate();
			ps.close();

			if ( !con.getAutoCommit() )
				con.commit();

		} catch ( SQLException err ) {
			Funcoes.mensagemErro( this, "Erro ao agendar a OP!\n" + err.getMessage(), true, con, err );
		}

		// Runs even after a failed update so the table shows the current dates. An order moved
		// outside the period drops out of the list.
		buscar();

	}

	/**
	 * Routes each button to its method; any other event source is ignored.
	 */
	public void actionPerformed( ActionEvent evt ) {

		if ( evt.getSource() == btBusca )
			buscar();
		else if ( evt.getSource() == btAgenda )
			agendar();

	}
}
