/*
 * Read-only dialog that shows one sale's header and its item lines. The constructor sets the
 * connection before building the fields and grid, then calls carregaVenda, so everything is loaded
 * once at creation. carregaVenda runs a header query and then an item query, both matched by
 * company, branch, sale type and sale code.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.EEDialogo;

import java.awt.Component;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.JScrollPane;

import org.freedom.componentes.JLabelPad;
import org.freedom.componentes.JTextFieldFK;
import org.freedom.componentes.ListaCampos;
import org.freedom.componentes.StringDireita;
import org.freedom.componentes.Tabela;

/**
 * Mostra uma venda (VDVENDA) e os seus itens, só para consulta.
 */
public class DLConsultaVenda extends EEDialogo {

	private static final long serialVersionUID = 1L;

	private JTextFieldFK txtCodVenda = new JTextFieldFK( 4, 8, 0 );

	private JTextFieldFK txtDocVenda = new JTextFieldFK( 4, 10, 0 );

	private JTextFieldFK txtSerie = new JTextFieldFK( 0, 8, 0 );

	private JTextFieldFK txtDtEmitVenda = new JTextFieldFK( 1, 10, 0 );

	private JTextFieldFK txtCodCli = new JTextFieldFK( 4, 8, 0 );

	private JTextFieldFK txtRazCli = new JTextFieldFK( 0, 60, 0 );

	private JTextFieldFK txtVlrLiqVenda = new JTextFieldFK( 8, 15, 2 );

	private Tabela tab = new Tabela();

	public DLConsultaVenda( Component cOrig, Connection cn, int iCodVenda, String sTipoVenda ) {

		super( cOrig );
		setTitulo( "Consulta de venda" );
		setAtribos( 640, 400 );
		setConexao( cn );
		// Hidden because the dialog changes nothing, leaving OK as the button to close it.
		btCancel.setVisible( false );

		adic( new JLabelPad( "Cód.venda" ), 7, 0, 80, 20 );
		adic( txtCodVenda, 7, 20, 80, 20 );
		adic( new JLabelPad( "Doc." ), 90, 0, 80, 20 );
		adic( txtDocVenda, 90, 20, 80, 20 );
		adic( new JLabelPad( "Série" ), 173, 0, 60, 20 );
		adic( txtSerie, 173, 20, 60, 20 );
		adic( new JLabelPad( "Emissão" ), 236, 0, 90, 20 );
		adic( txtDtEmitVenda, 236, 20, 90, 20 );
		adic( new JLabelPad( "Valor líquido" ), 329, 0, 110, 20 );
		adic( txtVlrLiqVenda, 329, 20, 110, 20 );
		adic( new JLabelPad( "Cód.cli." ), 7, 40, 80, 20 );
		adic( txtCodCli, 7, 60, 80, 20 );
		adic( new JLabelPad( "Razão social do cliente" ), 90, 40, 520, 20 );
		adic( txtRazCli, 90, 60, 520, 20 );
		adic( new JScrollPane( tab ), 7, 90, 603, 220 );

		tab.adicColuna( "Item" );
		tab.adicColuna( "Cód.prod." );
		tab.adicColuna( "Descrição do produto" );
		tab.adicColuna( "Qtd." );
		tab.adicColuna( "Preço" );
		tab.adicColuna( "Vlr.líquido" );
		tab.setTamColuna( 40, 0 );
		tab.setTamColuna( 70, 1 );
		tab.setTamColuna( 260, 2 );
		tab.setTamColuna( 70, 3 );
		tab.setTamColuna( 70, 4 );
		tab.setTamColuna( 80, 5 );

		// Runs last, after setConexao and after the grid columns exist, since it uses con and adds
		// rows to tab.
		carregaVenda( iCodVenda, sTipoVenda );

	}

	/**
	 * Any SQLException from either query is reported in one message; rows already added stay in
	 * the grid.
	 */
	private void carregaVenda( int iCodVenda, String sTipoVenda ) {

		try {

			// LEFT JOIN so a sale whose client row is missing still shows, with an empty client
			// name.
			PreparedStatement ps = con.prepareStatement( "SELECT V.CODVENDA, V.DOCVENDA, V.SERIE, V.DTEMITVENDA, V.CODCLI, C.RAZCLI, V.VLRLIQVENDA "
					+ "FROM VDVENDA V LEFT JOIN VDCLIENTE C ON C.CODEMP=V.CODEMPCL AND C.CODFILIAL=V.CODFILIALCL AND C.CODCLI=V.CODCLI "
					+ "WHERE V.CODEMP=? AND V.CODFILIAL=? AND V.TIPOVENDA=? AND V.CODVENDA=?" );
			ps.setInt( 1, Aplicativo.iCodEmp );
			// The branch comes from getMasterFilial for VDVENDA; the item query uses the same
			// branch, since items are matched by their sale.
			ps.setInt( 2, ListaCampos.getMasterFilial( "VDVENDA" ) );
			ps.setString( 3, sTipoVenda );
			ps.setInt( 4, iCodVenda );
			ResultSet rs = ps.executeQuery();

			if ( rs.next() ) {
				txtCodVenda.setVlrInteger( rs.getInt( "CODVENDA" ) );
				txtDocVenda.setVlrString( rs.getString( "DOCVENDA" ) );
				txtSerie.setVlrString( rs.getString( "SERIE" ) );
				txtDtEmitVenda.setVlrDate( rs.getDate( "DTEMITVENDA" ) );
				txtCodCli.setVlrString( rs.getString( "CODCLI" ) );
				txtRazCli.setVlrString( rs.getString( "RAZCLI" ) );
				txtVlrLiqVenda.setVlrBigDecimal( rs.getBigDecimal( "VLRLIQVENDA" ) );
			}
			else {
				// When no sale matches, the header stays empty and the item query still runs with
				// the same key.
				Funcoes.mensagemInforma( this, "Nenhuma venda encontrada para este pedido!" );
			}
			rs.close();
			ps.close();

			ps = con.prepareStatement( "SELECT I.CODITVENDA, I.CODPROD, P.DESCPROD, I.QTDITVENDA, I.PRECOITVENDA, I.VLRLIQITVENDA "
					+ "FROM VDITVENDA I LEFT JOIN EQPRODUTO P ON P.CODEMP=I.CODEMPPD AND P.CODFILIAL=I.CODFILIALPD AND P.CODPROD=I.CODPROD "
					+ "WHERE I.CODEMP=? AND I.CODFILIAL=? AND I.TIPOVENDA=? AND I.CODVENDA=? ORDER BY I.CODITVENDA" );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "VDVENDA" ) );
			ps.setString( 3, sTipoVenda );
			ps.setInt( 4, iCodVenda );
			rs = ps.executeQuery();

			while ( rs.next() ) {
				// Quantity is formatted with Aplicativo.casasDec decimal places, price with
				// Aplicativo.casasDecFin and line value with a fixed 2, each wrapped in
				// StringDireita.
				tab.adicLinha( new Object[] { rs.getInt( "CODITVENDA" ), rs.getInt( "CODPROD" ), rs.getString( "DESCPROD" ),
						new StringDireita( Funcoes.strDecimalToStrCurrency( 15, Aplicativo.casasDec, rs.getString( "QTDITVENDA" ) ) ),
						new StringDireita( Funcoes.strDecimalToStrCurrency( 15, Aplicativo.casasDecFin, rs.getString( "PRECOITVENDA" ) ) ),
						new StringDireita( Funcoes.strDecimalToStrCurrency( 15, 2, rs.getString( "VLRLIQITVENDA" ) ) ) } );
			}
			rs.close();
			ps.close();

			// One commit after both queries ends the read transaction when auto-commit is off.
			if ( !con.getAutoCommit() )
				con.commit();

		} catch ( SQLException err ) {
			Funcoes.mensagemErro( this, "Erro ao consultar a venda!\n" + err.getMessage(), true, con, err );
		}

	}
}
