/*
 * Lists material requisitions for a date range in a read-only grid, optionally filtered by
 * situation. The constructor lays out the period fields, a three-way radio group and the search
 * button, defines six grid columns and sets the period to the current month so far. The Buscar
 * button reaches buscar through actionPerformed; buscar checks the period, clears the grid,
 * queries EQRMA for the current company and branch, and adds one row per requisition ordered by
 * date and number.
 */
package br.com.torsalio.modulos.gms;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.EFilho;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JScrollPane;

import org.freedom.bmps.Icone;
import org.freedom.componentes.JLabelPad;
import org.freedom.componentes.JPanelPad;
import org.freedom.componentes.JRadioGroup;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;
import org.freedom.componentes.StringDireita;
import org.freedom.componentes.Tabela;

/**
 * Pesquisa de requisições de material: as RMAs do período na situação escolhida.
 */
public class FConsRMA extends EFilho {

	private static final long serialVersionUID = 1L;

	private JPanelPad pinCab = new JPanelPad( 660, 60 );

	private JTextFieldPad txtDataini = new JTextFieldPad( 1, 10, 0 );

	private JTextFieldPad txtDatafim = new JTextFieldPad( 1, 10, 0 );

	/**
	 * Situation filter; created in the constructor, since it needs the label and value vectors
	 * built there.
	 */
	private JRadioGroup<String, String> rgSit = null;

	private JButton btBuscar = new JButton( "Buscar", Icone.novo( "btPesquisa.gif" ) );

	private Tabela tab = new Tabela();

	public FConsRMA() {

		super( false );
		setTitulo( "Pesquisa de Requisições de Material" );
		setAtribos( 50, 50, 680, 400 );

		// Labels and values pair by position: Pendentes with PE, Efetivadas with EF, Todas with
		// TD. TD is not a stored situation; buscar drops the situation condition when it is
		// chosen.
		Vector<String> vLabs = new Vector<String>();
		Vector<String> vVals = new Vector<String>();
		vLabs.addElement( "Pendentes" );
		vLabs.addElement( "Efetivadas" );
		vLabs.addElement( "Todas" );
		vVals.addElement( "PE" );
		vVals.addElement( "EF" );
		vVals.addElement( "TD" );
		rgSit = new JRadioGroup<String, String>( 1, 3, vLabs, vVals );

		pinCab.adic( new JLabelPad( "De" ), 7, 0, 100, 20 );
		pinCab.adic( txtDataini, 7, 20, 100, 20 );
		pinCab.adic( new JLabelPad( "Até" ), 110, 0, 100, 20 );
		pinCab.adic( txtDatafim, 110, 20, 100, 20 );
		pinCab.adic( rgSit, 215, 15, 330, 30 );
		pinCab.adic( btBuscar, 550, 15, 110, 30 );

		getContentPane().add( pinCab, BorderLayout.NORTH );
		getContentPane().add( new JScrollPane( tab ), BorderLayout.CENTER );
		adicBotaoSair();

		tab.adicColuna( "Nº RMA" );
		tab.adicColuna( "Data" );
		tab.adicColuna( "Requisitante" );
		tab.adicColuna( "Nº OP" );
		tab.adicColuna( "Motivo" );
		tab.adicColuna( "Sit." );
		tab.setTamColuna( 60, 0 );
		tab.setTamColuna( 80, 1 );
		tab.setTamColuna( 110, 2 );
		tab.setTamColuna( 60, 3 );
		tab.setTamColuna( 250, 4 );
		tab.setTamColuna( 40, 5 );

		// Default period: if today is the 17th, Datafim gets the 17th, then the same calendar
		// moved to day 1 gives Dataini the 1st of the same month and year.
		Calendar cal = Calendar.getInstance();
		txtDatafim.setVlrDate( cal.getTime() );
		cal.set( Calendar.DAY_OF_MONTH, 1 );
		txtDataini.setVlrDate( cal.getTime() );

		btBuscar.addActionListener( this );

	}

	private void buscar() {

		// Both dates are required. A start date after the end date passes this check, but BETWEEN
		// then matches no row and the grid stays empty.
		if ( txtDataini.getVlrDate() == null || txtDatafim.getVlrDate() == null ) {
			Funcoes.mensagemInforma( this, "Informe o período!" );
			txtDataini.requestFocus();
			return;
		}

		// The grid is cleared before the query, so a failed search leaves it empty instead of
		// showing the previous rows.
		tab.limpa();
		boolean bTodas = "TD".equals( rgSit.getVlrString() );

		try {
			// For TD the SITRMA condition is left out and only four placeholders remain, which is
			// why parameter 5 is bound only when bTodas is false.
			PreparedStatement ps = con.prepareStatement( "SELECT CODRMA, DTAREQRMA, IDUSUREQ, CODOP, MOTIVORMA, SITRMA FROM EQRMA "
					+ "WHERE CODEMP=? AND CODFILIAL=? AND DTAREQRMA BETWEEN ? AND ? " + ( bTodas ? "" : "AND SITRMA=? " ) + "ORDER BY DTAREQRMA, CODRMA" );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "EQRMA" ) );
			ps.setDate( 3, Funcoes.dateToSQLDate( txtDataini.getVlrDate() ) );
			ps.setDate( 4, Funcoes.dateToSQLDate( txtDatafim.getVlrDate() ) );
			if ( !bTodas )
				ps.setString( 5, rgSit.getVlrString() );
			ResultSet rs = ps.executeQuery();
			while ( rs.next() ) {
				tab.adicLinha( new Object[] { new StringDireita( rs.getString( 1 ) ), Funcoes.sqlDateToStrDate( rs.getDate( 2 ) ), rs.getString( 3 ),
						new StringDireita( rs.getString( 4 ) ), rs.getString( 5 ), rs.getString( 6 ) } );
			}
			rs.close();
			ps.close();

			// Ends the transaction opened by the SELECT when the connection does not auto-commit.
			if ( !con.getAutoCommit() )
				con.commit();

		} catch ( SQLException err ) {
			Funcoes.mensagemErro( this, "Erro ao pesquisar as requisições!\n" + err.getMessage(), true, con, err );
		}

	}

	/**
	 * Only the search button is handled here.
	 */
	public void actionPerformed( ActionEvent evt ) {

		if ( evt.getSource() == btBuscar )
			buscar();

	}
}
