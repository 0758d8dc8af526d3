/*
 * Edits a sales quote on the header and item screens shared through EDocVendaPad, which supplies
 * the client, seller, payment plan and product lookups and the item panel. The constructor lays
 * out the header on ORCAMENTO, then calls adicItem and adds quantity, price and discount for
 * ORCAMENTO's items. Whenever an item is saved or deleted, atualizaTotal is queued on the Swing
 * event queue; it sums the stored items and posts that sum into the header's net value. exec loads
 * a quote by number from outside the screen.
 */
package br.com.torsalio.modulos.pad;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import javax.swing.SwingUtilities;

import org.freedom.acao.InsertEvent;
import org.freedom.acao.PostEvent;
import org.freedom.componentes.JPanelPad;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;

/**
 * Orçamento: o cabeçalho (VDORCAMENTO) e os itens (VDITORCAMENTO).
 */
public class EOrcamento extends EDocVendaPad {

	private static final long serialVersionUID = 1L;

	private JPanelPad pinCab = new JPanelPad();

	private JTextFieldPad txtCodOrc = new JTextFieldPad( 4, 8, 0 );

	private JTextFieldPad txtDtOrc = new JTextFieldPad( 1, 10, 0 );

	private JTextFieldPad txtDtVencOrc = new JTextFieldPad( 1, 10, 0 );

	private JTextFieldPad txtStatusOrc = new JTextFieldPad( 0, 2, 0 );

	private JTextFieldPad txtVlrLiqOrc = new JTextFieldPad( 8, 15, 2 );

	private JTextFieldPad txtCodItOrc = new JTextFieldPad( 4, 8, 0 );

	private JTextFieldPad txtQtdItOrc = new JTextFieldPad( 8, 15, 5 );

	private JTextFieldPad txtPrecoItOrc = new JTextFieldPad( 8, 15, 5 );

	private JTextFieldPad txtVlrDescItOrc = new JTextFieldPad( 8, 15, 2 );

	public EOrcamento() {

		super();

		setTitulo( "Orçamento" );
		setAtribos( 40, 40, 700, 480 );

		// The sized panel replaces the default one before setPainel places it in the header area.
		pinCab = new JPanelPad( 680, 90 );
		setListaCampos( lcCampos );
		setPainel( pinCab, pnCliCab );

		adicCampo( txtCodOrc, 7, 20, 80, 20, "CodOrc", "Nº Orç.", (byte) 1, true );
		adicCampo( txtDtOrc, 90, 20, 80, 20, "DtOrc", "Data", (byte) -3, true );
		adicCampo( txtDtVencOrc, 173, 20, 80, 20, "DtVencOrc", "Validade", (byte) -3, false );
		adicCampo( txtCodCli, 256, 20, 70, 20, "CodCli", "Cód.Cli.", (byte) 2, txtRazCli, true );
		adicDescFK( txtRazCli, 329, 20, 281, 20, "RazCli", "Razão social do cliente" );
		adicCampo( txtStatusOrc, 613, 20, 60, 20, "StatusOrc", "Status", (byte) -3, false );

		adicCampo( txtCodVend, 7, 60, 80, 20, "CodVend", "Cód.Vend.", (byte) 2, txtNomeVend, false );
		adicDescFK( txtNomeVend, 90, 60, 170, 20, "NomeVend", "Nome do vendedor" );
		adicCampo( txtCodPlanoPag, 263, 60, 80, 20, "CodPlanoPag", "Cód.P.pag.", (byte) 2, txtDescPlanoPag, false );
		adicDescFK( txtDescPlanoPag, 346, 60, 224, 20, "DescPlanoPag", "Plano de pagamento" );
		adicCampo( txtVlrLiqOrc, 573, 60, 100, 20, "VlrLiqOrc", "Vlr.líquido", (byte) -3, false );

		// Closes the header field set onto the ORCAMENTO table of the VD module.
		setListaCampos( true, "ORCAMENTO", "VD" );
		lcCampos.setQueryInsert( false );
		setAltCab( 90 );
		// Neither field is typed: the status comes from afterInsert and the net value from
		// atualizaTotal.
		txtStatusOrc.setAtivo( false );
		txtVlrLiqOrc.setAtivo( false );

		// adicItem switches the layout to the item panel and lcDet, so it must run before the item
		// fields; it also makes txtPrecoItOrc the field that receives the product's base price.
		adicItem( 680, txtCodItOrc, "Orc", 260, txtPrecoItOrc );
		adicCampo( txtQtdItOrc, 406, 20, 80, 20, "QtdItOrc", "Qtd.", (byte) -3, true );
		adicCampo( txtPrecoItOrc, 489, 20, 95, 20, "PrecoItOrc", "Preço", (byte) -3, true );
		adicCampo( txtVlrDescItOrc, 587, 20, 86, 20, "VlrDescItOrc", "Vlr.desc.", (byte) -3, false );

		setListaCampos( true, "ITORCAMENTO", "VD" );
		// Both field sets are now closed, so the grid can be built from the item fields.
		lcDet.setQueryInsert( false );
		setAltDet( 55 );

		montaTab();
		tab.setTamColuna( 50, 0 );

		lcCampos.addInsertListener( this );
		lcDet.addPostListener( this );
		// Deletes do not go through beforePost, so they queue the new sum themselves; invokeLater
		// lets the delete finish before the items are summed.
		lcDet.addDeleteListener( devt -> SwingUtilities.invokeLater( this::atualizaTotal ) );
		// Loading a product calls afterCarrega, which fills an empty price on a new item.
		lcProd.addCarregaListener( this );
	}

	/**
	 * A code of 0 or less leaves the quote field as it is and reloads with what it already
	 * contains.
	 */
	public void exec( int iCodOrc ) {

		// For example exec(42) puts 42 in the quote number and loads that quote.
		if ( iCodOrc > 0 ) {
			txtCodOrc.setVlrInteger( iCodOrc );
		}
		lcCampos.carregaDados();
	}

	/** Grava no cabeçalho a soma dos itens (quantidade x preço - desconto). */
	private void atualizaTotal() {

		// Runs only with a saved quote on screen; while one is being typed or edited the sum is
		// skipped.
		if ( lcCampos.getStatus() != ListaCampos.LCS_SELECT ) {
			return;
		}
		// Each item counts as quantity × price minus its discount, with a null discount as 0: 2 ×
		// 10.00 − 1.50 gives 18.50.
		String sSQL = "SELECT SUM(QTDITORC * PRECOITORC - COALESCE(VLRDESCITORC, 0)) FROM VDITORCAMENTO WHERE CODEMP=? AND CODFILIAL=? AND CODORC=?";
		try ( PreparedStatement ps = con.prepareStatement( sSQL ) ) {
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "VDITORCAMENTO" ) );
			ps.setInt( 3, txtCodOrc.getVlrInteger() );
			BigDecimal bdTotal = BigDecimal.ZERO;
			try ( ResultSet rs = ps.executeQuery() ) {
				// With no items SUM returns null, so the total stays zero.
				if ( rs.next() && rs.getBigDecimal( 1 ) != null ) {
					bdTotal = rs.getBigDecimal( 1 );
				}
			}
			// The header is put in edit mode so that post writes the new net value.
			lcCampos.edit();
			txtVlrLiqOrc.setVlrBigDecimal( bdTotal );
			lcCampos.post();
		}
		catch ( SQLException err ) {
			Funcoes.mensagemErro( this, "Erro ao somar os itens do orçamento!\n" + err.getMessage(), true, con, err );
		}
	}

	/** O orçamento novo é de hoje e aberto ("*", como a cópia de FuncoesOrcamentos). */
	public void afterInsert( InsertEvent ievt ) {

		txtDtOrc.setVlrDate( new Date() );
		txtStatusOrc.setVlrString( "*" );
	}

	/** Depois de gravado o item, o total do orçamento é somado de novo. */
	public void beforePost( PostEvent pevt ) {

		// Runs once ListaCampos has written the item (there is no afterPost).
		SwingUtilities.invokeLater( this::atualizaTotal );
	}
}
