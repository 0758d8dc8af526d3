/*
 * Product search dialog that lists EQPRODUTO rows matching one typed term and hands the chosen
 * code back either to a text field or to a grid. setVisible copies the field's current text into
 * the search box and runs busca before showing, and Enter in the box searches again. OK, a double
 * click or Enter on the result grid reads column 0 of the selected row.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.EDialogo;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.JScrollPane;

import org.freedom.componentes.JLabelPad;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;
import org.freedom.componentes.StringDireita;
import org.freedom.componentes.Tabela;

/**
 * Busca de produto pelo código, referência, código de barras, código do fabricante ou parte da
 * descrição. É a busca que JTextFieldPad.setBuscaGenProd recebe: ela abre com o que foi digitado
 * no campo e, no OK, grava o código escolhido no campo, ou seleciona a linha do produto na grade
 * (coluna 0 = código).
 */
public class DLCodProd extends EDialogo {

	private static final long serialVersionUID = 1L;

	private JTextFieldPad txtPesq = new JTextFieldPad( 0, 50, 0 );

	private Tabela tab = new Tabela();

	/**
	 * Set when built for a field; OK then writes the code here and tabProd stays null.
	 */
	private JTextFieldPad txtCodProd = null;

	/**
	 * Set when built for a grid; OK then selects the first row of this grid whose column 0 equals
	 * the chosen code.
	 */
	private Tabela tabProd = null;

	private boolean bAtivos = false;

	public DLCodProd( Connection cn, Tabela tabProd ) {

		this( cn );
		this.tabProd = tabProd;

	}

	/**
	 * bAtivos: só produtos ativos (ATIVOPROD='S').
	 */
	public DLCodProd( Connection cn, JTextFieldPad txtCodProd, boolean bAtivos ) {

		this( cn );
		this.txtCodProd = txtCodProd;
		this.bAtivos = bAtivos;

	}

	private DLCodProd( Connection cn ) {

		setTitulo( "Pesquisa de produtos", getClass().getName() );
		setAtribos( 620, 400 );
		// Quem cria a busca antes de receber a conexão passa null: vale a da aplicação.
		setConexao( cn != null ? cn : Aplicativo.con );

		tab.adicColuna( "Cód.prod." );
		tab.adicColuna( "Referência" );
		tab.adicColuna( "Cód.barras" );
		tab.adicColuna( "Descrição do produto" );
		tab.setTamColuna( 70, 0 );
		tab.setTamColuna( 100, 1 );
		tab.setTamColuna( 110, 2 );
		tab.setTamColuna( 300, 3 );

		adic( new JLabelPad( "Código, referência, código de barras ou descrição" ), 7, 0, 400, 20 );
		adic( txtPesq, 7, 20, 590, 20 );
		adic( new JScrollPane( tab ), 7, 45, 590, 260 );

		tab.addKeyListener( this );
		tab.addMouseListener( new MouseAdapter() {

			public void mouseClicked( MouseEvent mevt ) {

				if ( mevt.getClickCount() == 2 )
					btOK.doClick();
			}
		} );

		setPrimeiroFoco( txtPesq );

	}

	/** Abre já buscando o que está digitado no campo. */
	public void setVisible( boolean b ) {

		if ( b ) {
			txtPesq.setVlrString( txtCodProd == null ? "" : txtCodProd.getVlrString().trim() );
			busca();
		}
		super.setVisible( b );

	}

	private void busca() {

		// Upper-cased to match UPPER(DESCPROD) in the LIKE; the exact-match columns receive the
		// same upper-cased text.
		String sPesq = txtPesq.getVlrString().trim().toUpperCase();

		tab.limpa();

		try {

			// One term is tried as the code, reference, barcode, manufacturer code or part of the
			// description. The LIKE pattern is cast to 52 characters: the 50 of the term plus the
			// two % signs. An empty term gives the pattern %%, which matches every description, so
			// opening with an empty field lists all products, or all active ones when bAtivos is
			// set.
			PreparedStatement ps = con.prepareStatement( "SELECT CODPROD, REFPROD, CODBARPROD, DESCPROD FROM EQPRODUTO WHERE CODEMP=? AND CODFILIAL=? "
					+ ( bAtivos ? "AND ATIVOPROD='S' " : "" )
					+ "AND ( CAST(CODPROD AS VARCHAR(10))=CAST(? AS VARCHAR(50)) OR REFPROD=CAST(? AS VARCHAR(50)) OR CODBARPROD=CAST(? AS VARCHAR(50)) "
					+ "OR CODFABPROD=CAST(? AS VARCHAR(50)) OR UPPER(DESCPROD) LIKE CAST(? AS VARCHAR(52)) ) ORDER BY DESCPROD" );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "EQPRODUTO" ) );
			ps.setString( 3, sPesq );
			ps.setString( 4, sPesq );
			ps.setString( 5, sPesq );
			ps.setString( 6, sPesq );
			ps.setString( 7, "%" + sPesq + "%" );
			ResultSet rs = ps.executeQuery();

			while ( rs.next() ) {
				tab.adicLinha( new Object[] { new StringDireita( String.valueOf( rs.getInt( "CODPROD" ) ) ), rs.getString( "REFPROD" ),
						rs.getString( "CODBARPROD" ), rs.getString( "DESCPROD" ) } );
			}

			rs.close();
			ps.close();
			if ( !con.getAutoCommit() )
				con.commit();

		} catch ( SQLException err ) {
			Funcoes.mensagemErro( this, "Erro ao pesquisar produtos!\n" + err.getMessage(), true, con, err );
		}

		// Preselects the first result so Enter or OK picks it at once; -1 when nothing was found,
		// which OK rejects.
		tab.setLinhaSel( tab.getNumLinhas() > 0 ? 0 : -1 );

	}

	public void actionPerformed( ActionEvent evt ) {

		if ( evt.getSource() == btOK ) {
			// Returning before super.actionPerformed keeps the dialog open until a row is chosen.
			if ( tab.getLinhaSel() < 0 ) {
				Funcoes.mensagemInforma( this, "Escolha um produto!" );
				return;
			}
			String sCodProd = tab.getValor( tab.getLinhaSel(), 0 ).toString().trim();
			if ( txtCodProd != null ) {
				txtCodProd.setVlrString( sCodProd );
			}
			else {
				// Codes are compared as trimmed strings; when no row matches, the grid's selection
				// is left unchanged.
				for ( int i = 0; i < tabProd.getNumLinhas(); i++ ) {
					if ( sCodProd.equals( String.valueOf( tabProd.getValor( i, 0 ) ).trim() ) ) {
						tabProd.setLinhaSel( i );
						break;
					}
				}
			}
		}
		super.actionPerformed( evt );

	}

	/** Enter na pesquisa busca; Enter na grade escolhe. */
	public void keyPressed( KeyEvent kevt ) {

		if ( kevt.getKeyCode() == KeyEvent.VK_ENTER ) {
			if ( kevt.getSource() == txtPesq ) {
				busca();
				tab.requestFocus();
			}
			else if ( kevt.getSource() == tab ) {
				// Consumed so no other listener acts on this Enter.
				kevt.consume();
				btOK.doClick();
			}
		}
		else {
			super.keyPressed( kevt );
		}

	}
}
