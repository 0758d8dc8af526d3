/*
 * Lists stock balances per product and warehouse from EQSALDOPROD for the user's company and
 * branch, joining product and warehouse to get their descriptions. The header holds optional
 * product and warehouse codes, each tied to its lookup. buscar builds the query from whichever
 * codes are filled, binds the parameters in the same order and refills the grid. setConexao gives
 * the connection to both lookups and runs a first search, so the screen opens listing every
 * balance. The button repeats the search with the current filters.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.EFilho;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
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
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;
import org.freedom.componentes.StringDireita;
import org.freedom.componentes.Tabela;

/**
 * Consulta dos saldos de estoque (EQSALDOPROD) por produto e almoxarifado. Sem filtro, lista
 * todos os produtos com saldo registrado.
 */
public class EConsEstoque extends EFilho {

	private static final long serialVersionUID = 1L;

	private JPanelPad pinCab = new JPanelPad( 700, 55 );

	private Tabela tab = new Tabela();

	private JTextFieldPad txtCodProd = new JTextFieldPad( 4, 10, 0 );

	private JTextFieldFK txtDescProd = new JTextFieldFK( 0, 50, 0 );

	private JTextFieldPad txtCodAlmox = new JTextFieldPad( 4, 8, 0 );

	private JTextFieldFK txtDescAlmox = new JTextFieldFK( 0, 40, 0 );

	private JButton btBuscar = new JButton( Icone.novo( "btExecuta.gif" ) );

	/**
	 * Lookup behind the product code field; it gets its connection only in setConexao, along with
	 * the screen's.
	 */
	private ListaCampos lcProd = new ListaCampos( this );

	private ListaCampos lcAlmox = new ListaCampos( this );

	public EConsEstoque() {

		super( false );
		setTitulo( "Consulta Estoque" );
		setAtribos( 20, 20, 820, 480 );

		montaFK( lcProd, txtCodProd, txtDescProd, "CodProd", "DescProd", "Cód.prod.", "Descrição do produto", "PRODUTO", "EQ" );

		montaFK( lcAlmox, txtCodAlmox, txtDescAlmox, "CodAlmox", "DescAlmox", "Cód.almox.", "Descrição do almoxarifado", "ALMOX", "EQ" );

		// Seven columns, in the order buscar adds each row's values; a column added or moved here
		// needs the matching addElement changed there.
		tab.adicColuna( "Cód.prod." );
		tab.adicColuna( "Descrição do produto" );
		tab.adicColuna( "Unid." );
		tab.adicColuna( "Almoxarifado" );
		tab.adicColuna( "Saldo" );
		tab.adicColuna( "Reservado" );
		tab.adicColuna( "Saldo líquido" );
		tab.setTamColuna( 70, 0 );
		tab.setTamColuna( 300, 1 );
		tab.setTamColuna( 50, 2 );
		tab.setTamColuna( 150, 3 );
		tab.setTamColuna( 90, 4 );
		tab.setTamColuna( 90, 5 );
		tab.setTamColuna( 90, 6 );

		pinCab.adic( new JLabelPad( "Cód.prod." ), 7, 0, 80, 20 );
		pinCab.adic( txtCodProd, 7, 20, 80, 20 );
		pinCab.adic( new JLabelPad( "Descrição do produto" ), 90, 0, 300, 20 );
		pinCab.adic( txtDescProd, 90, 20, 300, 20 );
		pinCab.adic( new JLabelPad( "Cód.almox." ), 393, 0, 80, 20 );
		pinCab.adic( txtCodAlmox, 393, 20, 80, 20 );
		pinCab.adic( new JLabelPad( "Descrição do almoxarifado" ), 476, 0, 200, 20 );
		pinCab.adic( txtDescAlmox, 476, 20, 200, 20 );
		pinCab.adic( btBuscar, 690, 10, 30, 30 );
		btBuscar.setToolTipText( "Consultar" );

		pnCliente.add( pinCab, BorderLayout.NORTH );
		pnCliente.add( new JScrollPane( tab ), BorderLayout.CENTER );
		adicBotaoSair();

		btBuscar.addActionListener( this );

	}

	/**
	 * Each filter adds its clause only when its code is above zero, so an empty or zero code
	 * leaves that column unfiltered.
	 */
	private void buscar() {

		StringBuilder sql = new StringBuilder();
		sql.append( "SELECT S.CODPROD, P.DESCPROD, P.CODUNID, S.CODALMOX, A.DESCALMOX, " );
		// Null balances come back as zero, so the currency formatting below always receives a
		// number.
		sql.append( "COALESCE(S.SLDPROD,0) SLDPROD, COALESCE(S.SLDRESPROD,0) SLDRESPROD, COALESCE(S.SLDLIQPROD,0) SLDLIQPROD " );
		sql.append( "FROM EQSALDOPROD S " );
		sql.append( "INNER JOIN EQPRODUTO P ON P.CODEMP=S.CODEMPPD AND P.CODFILIAL=S.CODFILIALPD AND P.CODPROD=S.CODPROD " );
		sql.append( "INNER JOIN EQALMOX A ON A.CODEMP=S.CODEMPAX AND A.CODFILIAL=S.CODFILIALAX AND A.CODALMOX=S.CODALMOX " );
		sql.append( "WHERE S.CODEMP=? AND S.CODFILIAL=? " );
		// Clauses are appended product first, then warehouse, and the binding below must follow
		// that same order.
		if ( txtCodProd.getVlrInteger() > 0 )
			sql.append( "AND S.CODPROD=? " );
		if ( txtCodAlmox.getVlrInteger() > 0 )
			sql.append( "AND S.CODALMOX=? " );
		sql.append( "ORDER BY P.DESCPROD, S.CODALMOX" );

		try {

			PreparedStatement ps = con.prepareStatement( sql.toString() );
			// iparam advances only for the clauses that were appended, which keeps each value on
			// its own placeholder. For example, with only warehouse 3 filled, 1 is the company, 2
			// the branch and 3 the warehouse.
			int iparam = 1;
			ps.setInt( iparam++, Aplicativo.iCodEmp );
			ps.setInt( iparam++, ListaCampos.getMasterFilial( "EQSALDOPROD" ) );
			if ( txtCodProd.getVlrInteger() > 0 )
				ps.setInt( iparam++, txtCodProd.getVlrInteger() );
			if ( txtCodAlmox.getVlrInteger() > 0 )
				ps.setInt( iparam++, txtCodAlmox.getVlrInteger() );
			ResultSet rs = ps.executeQuery();

			// The grid is cleared only after the query has run, so a failing query leaves the
			// previous rows on screen.
			tab.limpa();
			while ( rs.next() ) {
				Vector<Object> vLinha = new Vector<Object>();
				vLinha.addElement( new StringDireita( String.valueOf( rs.getInt( "CODPROD" ) ) ) );
				vLinha.addElement( rs.getString( "DESCPROD" ) );
				vLinha.addElement( rs.getString( "CODUNID" ) );
				// Code and description share one cell, for example "2 - " followed by the
				// warehouse description.
				vLinha.addElement( rs.getInt( "CODALMOX" ) + " - " + rs.getString( "DESCALMOX" ) );
				// All three balances use Aplicativo.casasDec decimal places in a 15-character
				// field.
				vLinha.addElement( new StringDireita( Funcoes.strDecimalToStrCurrency( 15, Aplicativo.casasDec, rs.getString( "SLDPROD" ) ) ) );
				vLinha.addElement( new StringDireita( Funcoes.strDecimalToStrCurrency( 15, Aplicativo.casasDec, rs.getString( "SLDRESPROD" ) ) ) );
				vLinha.addElement( new StringDireita( Funcoes.strDecimalToStrCurrency( 15, Aplicativo.casasDec, rs.getString( "SLDLIQPROD" ) ) ) );
				tab.adicLinha( vLinha );
			}

			rs.close();
			ps.close();
			// Ends the read transaction when the connection does not commit on its own.
			if ( !con.getAutoCommit() )
				con.commit();

		} catch ( SQLException err ) {
			Funcoes.mensagemErro( this, "Erro ao consultar o estoque!\n" + err.getMessage(), true, con, err );
		}

	}

	public void actionPerformed( ActionEvent evt ) {

		if ( evt.getSource() == btBuscar )
			buscar();

	}

	/**
	 * The lookups need the connection before buscar runs, and the first search happens here rather
	 * than in the constructor because con is only available from this point.
	 */
	public void setConexao( Connection cn ) {

		super.setConexao( cn );
		lcProd.setConexao( cn );
		lcAlmox.setConexao( cn );
		buscar();

	}
}
