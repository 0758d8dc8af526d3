package br.com.torsalio.modulos.pad;

import erp.telas.EDetalhe;

import java.sql.Connection;

import org.freedom.acao.CarregaEvent;
import org.freedom.acao.CarregaListener;
import org.freedom.acao.InsertEvent;
import org.freedom.acao.InsertListener;
import org.freedom.acao.PostListener;
import org.freedom.componentes.GuardaCampo;
import org.freedom.componentes.JPanelPad;
import org.freedom.componentes.JTextFieldFK;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;

/**
 * O que o orçamento (EOrcamento) e a OS (EOrdServico) têm em comum: as buscas de cliente, vendedor,
 * plano de pagamento e produto, e o painel dos itens, cujo preço recebe o preço base do produto.
 */
abstract class EDocVendaPad extends EDetalhe implements CarregaListener, InsertListener, PostListener {

	private static final long serialVersionUID = 1L;

	protected JTextFieldPad txtCodCli = new JTextFieldPad( 4, 8, 0 );

	protected JTextFieldFK txtRazCli = new JTextFieldFK( 0, 100, 0 );

	protected JTextFieldPad txtCodVend = new JTextFieldPad( 4, 8, 0 );

	protected JTextFieldFK txtNomeVend = new JTextFieldFK( 0, 50, 0 );

	protected JTextFieldPad txtCodPlanoPag = new JTextFieldPad( 4, 8, 0 );

	protected JTextFieldFK txtDescPlanoPag = new JTextFieldFK( 0, 50, 0 );

	protected JTextFieldPad txtCodProd = new JTextFieldPad( 4, 10, 0 );

	protected JTextFieldFK txtDescProd = new JTextFieldFK( 0, 120, 0 );

	protected JTextFieldFK txtPrecoBaseProd = new JTextFieldFK( 8, 15, 5 );

	protected ListaCampos lcCli = new ListaCampos( this, "CL" );

	protected ListaCampos lcVend = new ListaCampos( this, "VD" );

	protected ListaCampos lcPlanoPag = new ListaCampos( this, "PG" );

	protected ListaCampos lcProd = new ListaCampos( this, "PD" );

	/** O preço do item, que adicItem recebe. */
	private JTextFieldPad txtPrecoIt;

	/**
	 * Subclasses must call adicItem before any product load, because afterCarrega reads
	 * txtPrecoIt, which is null until then. They must also register themselves as lcProd's carrega
	 * listener.
	 */
	EDocVendaPad() {

		super();

		montaFK( lcCli, txtCodCli, txtRazCli, "CodCli", "RazCli", "Cód.Cli.", "Razão social do cliente", "CLIENTE", "VD" );
		montaFK( lcVend, txtCodVend, txtNomeVend, "CodVend", "NomeVend", "Cód.Vend.", "Nome do vendedor", "VENDEDOR", "VD" );
		montaFK( lcPlanoPag, txtCodPlanoPag, txtDescPlanoPag, "CodPlanoPag", "DescPlanoPag", "Cód.P.pag.", "Descrição do plano de pagamento", "PLANOPAG", "FN" );
		montaFK( lcProd, txtCodProd, txtDescProd, "CodProd", "DescProd", "Cód.Prod.", "Descrição do produto", "PRODUTO", "EQ" );
		// The base price comes on the product lookup as an extra field, so it is read in the same
		// load as the description.
		lcProd.add( new GuardaCampo( txtPrecoBaseProd, "PrecoBaseProd", "Preço base", (byte) -3, false ) );
	}

	/**
	 * O painel dos itens, de largura iLarg, com o código do item ("CodIt" + sIt) e o produto; o
	 * preço base do produto vai para txtPrecoIt do item novo.
	 */
	protected void adicItem( int iLarg, JTextFieldPad txtCodIt, String sIt, int iLargDesc, JTextFieldPad txtPrecoIt ) {

		// The item code goes at x 7, the product at 60 and its description at 143 with width
		// iLargDesc. The subclass's next field goes at 143 + iLargDesc + 3, for example 260 → 406
		// in EOrcamento.
		this.txtPrecoIt = txtPrecoIt;
		setPainel( new JPanelPad( iLarg, 55 ), pnDet );
		setListaCampos( lcDet );
		setNavegador( navRod );

		adicCampo( txtCodIt, 7, 20, 50, 20, "CodIt" + sIt, "Item", (byte) 1, true );
		adicCampo( txtCodProd, 60, 20, 80, 20, "CodProd", "Cód.Prod.", (byte) 2, txtDescProd, true );
		adicDescFK( txtDescProd, 143, 20, iLargDesc, 20, "DescProd", "Descrição do produto" );
	}

	public void beforeCarrega( CarregaEvent cevt ) {
	}

	/** Escolhido o produto, o item novo sem preço recebe o preço base dele. */
	public void afterCarrega( CarregaEvent cevt ) {

		// Only a new item, only after a product load, and only while its price is still zero. A
		// typed price, or the price of an item already saved, is never overwritten.
		if ( cevt.getListaCampos() == lcProd && lcDet.getStatus() == ListaCampos.LCS_INSERT && txtPrecoIt.getVlrBigDecimal().signum() == 0 ) {
			txtPrecoIt.setVlrBigDecimal( txtPrecoBaseProd.getVlrBigDecimal() );
		}
	}

	public void beforeInsert( InsertEvent ievt ) {
	}

	/** As buscas precisam da conexão antes de qualquer carga. */
	public void setConexao( Connection cn ) {

		super.setConexao( cn );
		lcCli.setConexao( cn );
		lcVend.setConexao( cn );
		lcPlanoPag.setConexao( cn );
		lcProd.setConexao( cn );
	}
}
