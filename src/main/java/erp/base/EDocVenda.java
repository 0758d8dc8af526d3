package erp.base;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.EDetalhe;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.SQLException;

import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import org.freedom.acao.CarregaEvent;
import org.freedom.acao.CarregaListener;
import org.freedom.acao.InsertEvent;
import org.freedom.acao.InsertListener;
import org.freedom.acao.PostEvent;
import org.freedom.acao.PostListener;
import org.freedom.componentes.GuardaCampo;
import org.freedom.componentes.JPanelPad;
import org.freedom.componentes.JTextFieldFK;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;

/**
 * What the order (EPedidoSimpl) and the sale (EVendaNFeNFCe) share: the client, commission agent,
 * payment plan and product lookups, the item's values and the header totals that follow the items.
 */
abstract class EDocVenda extends EDetalhe implements CarregaListener, InsertListener, PostListener, TableModelListener {

	private static final long serialVersionUID = 1L;

	protected JTextFieldPad txtCodCli = new JTextFieldPad( 4, 8, 0 );

	protected JTextFieldFK txtRazCli = new JTextFieldFK( 0, 100, 0 );

	protected JTextFieldPad txtCodVend = new JTextFieldPad( 4, 8, 0 );

	protected JTextFieldFK txtNomeVend = new JTextFieldFK( 0, 50, 0 );

	protected JTextFieldPad txtCodPlanoPag = new JTextFieldPad( 4, 8, 0 );

	protected JTextFieldFK txtDescPlanoPag = new JTextFieldFK( 0, 50, 0 );

	protected JTextFieldPad txtCodProd = new JTextFieldPad( 4, 10, 0 );

	protected JTextFieldFK txtDescProd = new JTextFieldFK( 0, 120, 0 );

	protected JTextFieldFK txtPrecoBaseProd = new JTextFieldFK( 8, 15, Aplicativo.casasDecFin );

	protected ListaCampos lcCli = new ListaCampos( this, "CL" );

	protected ListaCampos lcVend = new ListaCampos( this, "VD" );

	protected ListaCampos lcPlanoPag = new ListaCampos( this, "PG" );

	protected ListaCampos lcProd = new ListaCampos( this, "PD" );

	/** The item's fields that adicValoresItem lays out. */
	private JTextFieldPad txtQtdIt, txtPrecoIt, txtVlrDescIt, txtVlrProdIt, txtVlrLiqIt;

	/**
	 * True while a totals check is queued, so a burst of grid changes runs atualizaTotais once.
	 */
	private boolean bTotaisPendentes = false;

	/** "do pedido" / "da venda" in the totals' error. */
	private final String sDoDoc;

	/** The message when no saved document is loaded. */
	private final String sNenhum;

	EDocVenda( String sDoDoc, String sNenhum ) {

		super();

		this.sDoDoc = sDoDoc;
		this.sNenhum = sNenhum;

		montaFK( lcCli, txtCodCli, txtRazCli, "CodCli", "RazCli", "Cód.cli.", "Razão social do cliente", "CLIENTE", "VD" );
		lcCli.setQueryCommit( false );
		montaFK( lcVend, txtCodVend, txtNomeVend, "CodVend", "NomeVend", "Cód.comis.", "Nome do comissionado", "VENDEDOR", "VD" );
		lcVend.setQueryCommit( false );
		montaFK( lcPlanoPag, txtCodPlanoPag, txtDescPlanoPag, "CodPlanoPag", "DescPlanoPag", "Cód.p.pag.", "Descrição do plano de pagamento", "PLANOPAG", "FN" );
		lcPlanoPag.setQueryCommit( false );
		montaFK( lcProd, txtCodProd, txtDescProd, "CodProd", "DescProd", "Cód.prod.", "Descrição do produto", "PRODUTO", "EQ" );
		lcProd.setQueryCommit( false );
		// The base price fills the price of a new item.
		lcProd.add( new GuardaCampo( txtPrecoBaseProd, "PrecoBaseProd", "Preço base", (byte) -3, false ) );

	}

	/** The header's panel, iAltura high, over lcCampos. */
	protected void adicCab( int iAltura ) {

		setAltCab( iAltura );
		setListaCampos( lcCampos );
		setPainel( new JPanelPad( 740, iAltura ), pnCliCab );

	}

	/** The items' panel with the item's code ("CodIt" + sIt) and product. */
	protected void adicItem( JTextFieldPad txtCodIt, String sIt, int iLargDesc ) {

		setAltDet( 65 );
		setPainel( new JPanelPad( 740, 65 ), pnDet );
		setListaCampos( lcDet );
		setNavegador( navRod );

		// The column name is "CodIt" followed by the subclass's suffix sIt; the value fields use
		// the same suffix.
		adicCampo( txtCodIt, 7, 20, 40, 20, "CodIt" + sIt, "Item", (byte) 1, true );
		adicCampo( txtCodProd, 50, 20, 70, 20, "CodProd", "Cód.prod.", (byte) 2, txtDescProd, true );
		adicDescFK( txtDescProd, 123, 20, iLargDesc, 20, "DescProd", "Descrição do produto" );

	}

	/** The item's quantity, price, discount, net value and, hidden, gross value, that beforePost computes. */
	protected void adicValoresItem( String sIt, JTextFieldPad txtQtd, JTextFieldPad txtPreco, JTextFieldPad txtVlrDesc, JTextFieldPad txtVlrLiq,
			JTextFieldPad txtVlrProd ) {

		adicCampo( txtQtd, 399, 20, 80, 20, "QtdIt" + sIt, "Qtd.", (byte) -3, true );
		adicCampo( txtPreco, 482, 20, 80, 20, "PrecoIt" + sIt, "Preço", (byte) -3, true );
		adicCampo( txtVlrDesc, 565, 20, 80, 20, "VlrDescIt" + sIt, "Vlr.desc.", (byte) -3, false );
		adicCampo( txtVlrLiq, 648, 20, 88, 20, "VlrLiqIt" + sIt, "Vlr.líquido", (byte) -3, false );
		adicCampoInvisivel( txtVlrProd, "VlrProdIt" + sIt, "Vlr.produto", (byte) -3, false );
		// Kept for beforePost and afterCarrega, so adicValoresItem must run before any item is
		// posted or a product loaded.
		txtQtdIt = txtQtd;
		txtPrecoIt = txtPreco;
		txtVlrDescIt = txtVlrDesc;
		txtVlrLiqIt = txtVlrLiq;
		txtVlrProdIt = txtVlrProd;

	}

	/**
	 * Saves what is being typed; true when a saved document is loaded.
	 */
	protected boolean gravado() {

		// An item being typed is saved first; only when there is none is the header saved. If
		// either post fails, nothing is reported here.
		if ( lcDet.getStatus() == ListaCampos.LCS_INSERT || lcDet.getStatus() == ListaCampos.LCS_EDIT ) {
			if ( !lcDet.post() ) {
				return false;
			}
		}
		else if ( lcCampos.getStatus() == ListaCampos.LCS_INSERT || lcCampos.getStatus() == ListaCampos.LCS_EDIT ) {
			if ( !lcCampos.post() ) {
				return false;
			}
		}
		// Even after a successful post, the header must be in select status, or the "none loaded"
		// message is shown.
		if ( lcCampos.getStatus() != ListaCampos.LCS_SELECT ) {
			Funcoes.mensagemInforma( this, sNenhum );
			return false;
		}
		return true;

	}

	protected void commit() throws SQLException {

		if ( !con.getAutoCommit() ) {
			con.commit();
		}

	}

	protected void rollback() {

		try {
			if ( !con.getAutoCommit() ) {
				con.rollback();
			}
		} catch ( SQLException err ) {
			// A failed rollback is only printed, so the caller's error message is still shown.
			err.printStackTrace();
		}

	}

	/**
	 * Any change of the item grid (a load, a saved or deleted item) checks the header totals
	 * once, after the change is over.
	 */
	public void tableChanged( TableModelEvent tevt ) {

		// A load fires many table events. Only the first one queues the check, and it runs after
		// the current event is over.
		if ( !bTotaisPendentes ) {
			bTotaisPendentes = true;
			SwingUtilities.invokeLater( () -> atualizaTotais() );
		}

	}

	/**
	 * Makes the header totals the items' sums (corrigeTotais) when they differ, and shows them.
	 */
	protected void atualizaTotais() {

		// Cleared first, so a grid change made while the totals are updated queues another check.
		bTotaisPendentes = false;
		// Only a saved, loaded document has totals to check. Skipped with no connection or while
		// inserting or editing.
		if ( con == null || lcCampos.getStatus() != ListaCampos.LCS_SELECT ) {
			return;
		}

		try {

			// Corrects and commits only when the stored totals differ, then shows them again. Any
			// SQL failure rolls back.
			if ( !mostraTotais() ) {
				corrigeTotais();
				commit();
				mostraTotais();
			}

		} catch ( SQLException err ) {
			rollback();
			Funcoes.mensagemErro( this, "Erro ao atualizar os totais " + sDoDoc + "!\n" + err.getMessage(), true, con, err );
		}

	}

	/** Shows the stored totals; true when they need no correction. */
	protected abstract boolean mostraTotais() throws SQLException;

	/** Stores the items' sums as the header totals. */
	protected abstract void corrigeTotais() throws SQLException;

	public void beforeInsert( InsertEvent ievt ) {

	}

	/** The item's values: quantity times price, less its discount. */
	public void beforePost( PostEvent pevt ) {

		if ( pevt.getSource() == lcDet ) {
			// Gross rounded half-up to 2 decimals, e.g. 3 × 1.335 = 4.005 gives 4.01. Net is gross
			// minus discount: 4.01 − 0.50 = 3.51.
			BigDecimal bdProd = txtQtdIt.getVlrBigDecimal().multiply( txtPrecoIt.getVlrBigDecimal() ).setScale( 2, RoundingMode.HALF_UP );
			txtVlrProdIt.setVlrBigDecimal( bdProd );
			txtVlrLiqIt.setVlrBigDecimal( bdProd.subtract( txtVlrDescIt.getVlrBigDecimal() ) );
		}

	}

	public void beforeCarrega( CarregaEvent cevt ) {

	}

	/** A product chosen for a new item brings its base price, unless a price was typed. */
	public void afterCarrega( CarregaEvent cevt ) {

		// Only for an item being inserted whose price is still zero. Editing an item never
		// overwrites its price.
		if ( cevt.getListaCampos() == lcProd && lcDet.getStatus() == ListaCampos.LCS_INSERT && txtPrecoIt.getVlrBigDecimal().signum() == 0 ) {
			txtPrecoIt.setVlrBigDecimal( txtPrecoBaseProd.getVlrBigDecimal() );
		}

	}

	/**
	 * All lookups share the form's connection.
	 */
	public void setConexao( Connection cn ) {

		super.setConexao( cn );
		lcCli.setConexao( cn );
		lcVend.setConexao( cn );
		lcPlanoPag.setConexao( cn );
		lcProd.setConexao( cn );

	}
}
