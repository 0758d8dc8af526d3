/*
 * Searches the active products of the user's company and branch with a single text and shows code,
 * reference, barcode, description, unit, base price and net balance. One query matches the text as
 * a substring of the description and exactly against the code, reference and barcode. Nothing is
 * searched when the screen opens. Either the button or an action event on the text field, such as
 * Enter, calls buscar, which refills the grid.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.EFilho;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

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
 * Consulta de produtos ativos: preço base e saldo líquido. O texto digitado é procurado na
 * descrição, e também como código, referência ou código de barras exatos.
 */
public class EConsPreco extends EFilho {

	private static final long serialVersionUID = 1L;

	private JPanelPad pinCab = new JPanelPad( 600, 55 );

	private Tabela tab = new Tabela();

	private JTextFieldPad txtPesq = new JTextFieldPad( 0, 50, 0 );

	private JButton btBuscar = new JButton( Icone.novo( "btExecuta.gif" ) );

	public EConsPreco() {

		super( false );
		setTitulo( "Consulta Produto" );
		setAtribos( 20, 20, 820, 480 );

		tab.adicColuna( "Cód.prod." );
		tab.adicColuna( "Referência" );
		tab.adicColuna( "Cód.barras" );
		tab.adicColuna( "Descrição do produto" );
		tab.adicColuna( "Unid." );
		tab.adicColuna( "Preço" );
		tab.adicColuna( "Saldo" );
		tab.setTamColuna( 70, 0 );
		tab.setTamColuna( 90, 1 );
		tab.setTamColuna( 110, 2 );
		tab.setTamColuna( 300, 3 );
		tab.setTamColuna( 50, 4 );
		tab.setTamColuna( 80, 5 );
		tab.setTamColuna( 80, 6 );

		pinCab.adic( new JLabelPad( "Descrição, código, referência ou código de barras" ), 7, 0, 400, 20 );
		pinCab.adic( txtPesq, 7, 20, 400, 20 );
		pinCab.adic( btBuscar, 415, 10, 30, 30 );
		btBuscar.setToolTipText( "Consultar" );

		pnCliente.add( pinCab, BorderLayout.NORTH );
		pnCliente.add( new JScrollPane( tab ), BorderLayout.CENTER );
		adicBotaoSair();

		btBuscar.addActionListener( this );
		txtPesq.addActionListener( this );

	}

	private void buscar() {

		// The text is trimmed and uppercased so it compares with UPPER(DESCPROD) regardless of
		// case. The exact comparisons with reference and barcode also receive this uppercased
		// text.
		String sPesq = txtPesq.getVlrString().trim().toUpperCase();

		try {

			// VARCHAR(52) leaves room for the two percent signs around a text of up to 50
			// characters. For example, "12" finds descriptions containing 12, product 12, and a
			// reference or barcode equal to 12.
			PreparedStatement ps = con.prepareStatement( "SELECT CODPROD, REFPROD, CODBARPROD, DESCPROD, CODUNID, "
					+ "COALESCE(PRECOBASEPROD,0) PRECOBASEPROD, COALESCE(SLDLIQPROD,0) SLDLIQPROD FROM EQPRODUTO "
					+ "WHERE CODEMP=? AND CODFILIAL=? AND ATIVOPROD='S' AND ( UPPER(DESCPROD) LIKE CAST(? AS VARCHAR(52)) "
					+ "OR CAST(CODPROD AS VARCHAR(10))=CAST(? AS VARCHAR(50)) OR REFPROD=CAST(? AS VARCHAR(50)) "
					+ "OR CODBARPROD=CAST(? AS VARCHAR(50)) ) ORDER BY DESCPROD" );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "EQPRODUTO" ) );
			// An empty text becomes "%%", which matches every non-null description, so every
			// active product is listed.
			ps.setString( 3, "%" + sPesq + "%" );
			ps.setString( 4, sPesq );
			ps.setString( 5, sPesq );
			ps.setString( 6, sPesq );
			ResultSet rs = ps.executeQuery();

			// The grid is cleared only after the query has run, so a failure keeps the previous
			// results.
			tab.limpa();
			while ( rs.next() ) {
				Vector<Object> vLinha = new Vector<Object>();
				vLinha.addElement( new StringDireita( String.valueOf( rs.getInt( "CODPROD" ) ) ) );
				vLinha.addElement( rs.getString( "REFPROD" ) );
				vLinha.addElement( rs.getString( "CODBARPROD" ) );
				vLinha.addElement( rs.getString( "DESCPROD" ) );
				vLinha.addElement( rs.getString( "CODUNID" ) );
				// The price uses Aplicativo.casasDecFin decimal places, while the balance uses
				// casasDec.
				vLinha.addElement( new StringDireita( Funcoes.strDecimalToStrCurrency( 15, Aplicativo.casasDecFin, rs.getString( "PRECOBASEPROD" ) ) ) );
				vLinha.addElement( new StringDireita( Funcoes.strDecimalToStrCurrency( 15, Aplicativo.casasDec, rs.getString( "SLDLIQPROD" ) ) ) );
				tab.adicLinha( vLinha );
			}

			rs.close();
			ps.close();
			if ( !con.getAutoCommit() )
				con.commit();

		} catch ( SQLException err ) {
			Funcoes.mensagemErro( this, "Erro ao consultar os produtos!\n" + err.getMessage(), true, con, err );
		}

	}

	public void actionPerformed( ActionEvent evt ) {

		// The text field reaches this method only because the constructor registered this screen
		// as its listener.
		if ( evt.getSource() == btBuscar || evt.getSource() == txtPesq )
			buscar();

	}
}
