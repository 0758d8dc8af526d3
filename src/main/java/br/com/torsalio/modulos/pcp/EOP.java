/*
 * Maintains production orders: a header with the product, manufacture date and planned quantity,
 * and detail rows with the materials, quantities and phases. When a new order is posted,
 * beforePost checks that the product has a structure and cancels the post if it does not. After
 * the post, it queues geraItens, which copies the structure's items into PPITOP with quantities
 * scaled to the order and then reloads the form. Finalizar calls PPFINALIZAOPSP for a saved order
 * that is not yet in situation FN, then reloads the form to show the new situation. The con field
 * and the lookup lists depend on setConexao being called first.
 */
package br.com.torsalio.modulos.pcp;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.EDetalhe;

import java.awt.event.ActionEvent;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.freedom.acao.PostEvent;
import org.freedom.acao.PostListener;
import org.freedom.bmps.Icone;
import org.freedom.componentes.JPanelPad;
import org.freedom.componentes.JTextFieldFK;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;

/**
 * Ordens de produção (PPOP): o produto e a quantidade a produzir; os materiais (PPITOP) vêm da
 * estrutura do produto quando a OP é incluída. Finalizar dá saída dos materiais e entrada do
 * produto no estoque (PPFINALIZAOPSP).
 */
public class EOP extends EDetalhe implements PostListener {

	private static final long serialVersionUID = 1L;

	private JPanelPad pinCab = new JPanelPad();

	private JPanelPad pinDet = new JPanelPad();

	private JTextFieldPad txtCodOP = new JTextFieldPad( 4, 8, 0 );

	private JTextFieldPad txtCodProd = new JTextFieldPad( 4, 8, 0 );

	private JTextFieldFK txtDescProd = new JTextFieldFK( 0, 120, 0 );

	private JTextFieldPad txtDtEmitOP = new JTextFieldPad( 1, 10, 0 );

	private JTextFieldPad txtDtFabrOP = new JTextFieldPad( 1, 10, 0 );

	private JTextFieldPad txtQtdPrevOP = new JTextFieldPad( 8, 15, Aplicativo.casasDec );

	private JTextFieldPad txtSitOP = new JTextFieldPad( 0, 2, 0 );

	private JTextFieldPad txtSeqItOP = new JTextFieldPad( 4, 8, 0 );

	private JTextFieldPad txtCodProdIt = new JTextFieldPad( 4, 8, 0 );

	private JTextFieldFK txtDescProdIt = new JTextFieldFK( 0, 120, 0 );

	private JTextFieldPad txtQtdItOP = new JTextFieldPad( 8, 15, Aplicativo.casasDec );

	private JTextFieldPad txtCodFase = new JTextFieldPad( 4, 8, 0 );

	private JTextFieldFK txtDescFase = new JTextFieldFK( 0, 50, 0 );

	/**
	 * The button sits in the header panel, so it is added before the header list is closed by
	 * setListaCampos.
	 */
	private JButton btFinaliza = new JButton( "Finalizar", Icone.novo( "btExecuta.gif" ) );

	private ListaCampos lcProd = new ListaCampos( this, "PD" );

	private ListaCampos lcProdIt = new ListaCampos( this, "PD" );

	private ListaCampos lcFase = new ListaCampos( this, "FS" );

	public EOP() {

		super();
		setTitulo( "Ordens de Produção" );
		setAltCab( 90 );
		setAtribos( 50, 50, 620, 450 );

		montaFK( lcProd, txtCodProd, txtDescProd, "CodProd", "DescProd", "CodProd", "DescProd", "PRODUTO", "EQ" );
		montaFK( lcProdIt, txtCodProdIt, txtDescProdIt, "CodProd", "DescProd", "CodProd", "DescProd", "PRODUTO", "EQ" );
		montaFK( lcFase, txtCodFase, txtDescFase, "CodFase", "DescFase", "CodFase", "DescFase", "FASE", "PP" );

		// Data de emissão e situação vêm do banco (CURRENT_DATE e 'PE' na inclusão).
		txtDtEmitOP.setAtivo( false );
		txtSitOP.setAtivo( false );

		setPainel( pinCab, pnCliCab );
		adicCampo( txtCodOP, 7, 20, 80, 20, "CodOP", "Nº OP", (byte) 1, true );
		adicCampo( txtCodProd, 90, 20, 80, 20, "CodProd", "Cód.prod.", (byte) 2, txtDescProd, true );
		adicDescFK( txtDescProd, 173, 20, 407, 20, "DescProd", "Descrição do produto" );
		adicCampo( txtDtEmitOP, 7, 60, 80, 20, "DtEmitOP", "Emissão", (byte) -3, false );
		adicCampo( txtDtFabrOP, 90, 60, 80, 20, "DtFabrOP", "Fabricação", (byte) -3, true );
		adicCampo( txtQtdPrevOP, 173, 60, 110, 20, "QtdPrevOP", "Quantidade", (byte) -3, true );
		adicCampo( txtSitOP, 286, 60, 40, 20, "SitOP", "Sit.", (byte) -3, false );
		adic( btFinaliza, 440, 55, 140, 30 );
		setListaCampos( true, "OP", "PP" );

		setAltDet( 60 );
		setPainel( pinDet, pnDet );
		setListaCampos( lcDet );
		setNavegador( navRod );
		adicCampo( txtSeqItOP, 7, 20, 40, 20, "SeqItOP", "Item", (byte) 1, true );
		adicCampo( txtCodProdIt, 50, 20, 70, 20, "CodProd", "Cód.prod.", (byte) 2, txtDescProdIt, true );
		adicDescFK( txtDescProdIt, 123, 20, 170, 20, "DescProd", "Descrição do material" );
		adicCampo( txtQtdItOP, 296, 20, 90, 20, "QtdItOP", "Quantidade", (byte) -3, true );
		adicCampo( txtCodFase, 389, 20, 50, 20, "CodFase", "Fase", (byte) 2, txtDescFase, false );
		adicDescFK( txtDescFase, 442, 20, 138, 20, "DescFase", "Descrição da fase" );
		setListaCampos( true, "ITOP", "PP" );
		montaTab();

		tab.setTamColuna( 40, 0 );
		tab.setTamColuna( 80, 1 );
		tab.setTamColuna( 100, 2 );
		tab.setTamColuna( 60, 3 );

		// The form listens to posts on the header list only; detail rows edited by hand do not
		// pass through beforePost.
		lcCampos.addPostListener( this );
		btFinaliza.addActionListener( this );

	}

	/** Uma OP nova só se grava para produto com estrutura; gravada, recebe os materiais dela. */
	public void beforePost( PostEvent pevt ) {

		// Edits to an existing order are not checked or expanded; only inserts get the structure
		// check and the copied materials.
		if ( lcCampos.getStatus() != ListaCampos.LCS_INSERT )
			return;

		try {
			// This only tests whether a row exists, so a product with any structure passes,
			// whatever its items.
			PreparedStatement ps = con.prepareStatement( "SELECT 1 FROM PPESTRUTURA WHERE CODEMP=? AND CODFILIAL=? AND CODEMPPD=? AND CODFILIALPD=? AND CODPROD=?" );
			ps.setInt( 1, Aplicativo.iCodEmp );
			// The structure and the product each use their own branch key, taken from their own
			// tables, so the two may differ.
			ps.setInt( 2, ListaCampos.getMasterFilial( "PPESTRUTURA" ) );
			ps.setInt( 3, Aplicativo.iCodEmp );
			ps.setInt( 4, ListaCampos.getMasterFilial( "EQPRODUTO" ) );
			ps.setInt( 5, txtCodProd.getVlrInteger() );
			ResultSet rs = ps.executeQuery();
			boolean bTemEstrutura = rs.next();
			rs.close();
			ps.close();

			if ( !bTemEstrutura ) {
				Funcoes.mensagemInforma( this, "O produto não tem estrutura cadastrada!" );
				// Cancelling the post keeps an order without a structure from being saved, and
				// also keeps it from getting an empty materials list.
				pevt.cancela();
				return;
			}
		} catch ( SQLException err ) {
			Funcoes.mensagemErro( this, "Erro ao buscar a estrutura do produto!\n" + err.getMessage(), true, con, err );
			// A failed lookup also cancels the post, so the order is never saved without the check
			// having run.
			pevt.cancela();
			return;
		}

		// Roda depois que o post termina de gravar o cabeçalho.
		SwingUtilities.invokeLater( () -> geraItens() );

	}

	/**
	 * Copies the structure items into the order that was just saved. Each structure item keeps its
	 * sequence number, material and phase in the order's items.
	 */
	private void geraItens() {

		// If the post did not end with the order selected, for example because the save failed, no
		// items are generated.
		if ( lcCampos.getStatus() != ListaCampos.LCS_SELECT )
			return;

		try {
			// Quantidade de cada material proporcional à da OP sobre a que a estrutura produz.
			PreparedStatement ps = con.prepareStatement( "INSERT INTO PPITOP ( CODEMP, CODFILIAL, CODOP, SEQITOP, CODEMPPD, CODFILIALPD, CODPROD, QTDITOP, "
					+ "CODEMPFS, CODFILIALFS, CODFASE ) SELECT ?, ?, ?, I.SEQITEST, I.CODEMPPD, I.CODFILIALPD, I.CODPROD, "
					+ "CAST( I.QTDITEST AS DOUBLE PRECISION ) * ? / NULLIF( E.QTDEST, 0 ), I.CODEMPFS, I.CODFILIALFS, I.CODFASE "
					+ "FROM PPESTRUTURA E JOIN PPITESTRUTURA I ON I.CODEMP=E.CODEMP AND I.CODFILIAL=E.CODFILIAL AND I.CODEST=E.CODEST "
					+ "WHERE E.CODEMP=? AND E.CODFILIAL=? AND E.CODEMPPD=? AND E.CODFILIALPD=? AND E.CODPROD=?" );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "PPITOP" ) );
			ps.setInt( 3, txtCodOP.getVlrInteger() );
			// The order quantity is bound here. For example, with an order of 50, a structure
			// yield of 10 and an item using 2, QTDITOP is 2 × 50 / 10 = 10. When QTDEST is 0,
			// NULLIF makes the divisor NULL, so QTDITOP is stored as NULL.
			ps.setDouble( 4, txtQtdPrevOP.getVlrDouble() );
			ps.setInt( 5, Aplicativo.iCodEmp );
			ps.setInt( 6, ListaCampos.getMasterFilial( "PPESTRUTURA" ) );
			ps.setInt( 7, Aplicativo.iCodEmp );
			ps.setInt( 8, ListaCampos.getMasterFilial( "EQPRODUTO" ) );
			ps.setInt( 9, txtCodProd.getVlrInteger() );
			// The statement inserts one order row for each item of each matching structure; if the
			// product has no items, nothing is inserted.
			ps.executeUpdate();
			ps.close();

			if ( !con.getAutoCommit() )
				con.commit();

		} catch ( SQLException err ) {
			Funcoes.mensagemErro( this, "Erro ao gerar os materiais da OP!\n" + err.getMessage(), true, con, err );
		}

		// Reloading runs even after an error, so the detail table shows whatever rows were
		// actually saved.
		lcCampos.carregaDados();

	}

	/**
	 * Finalizes the selected order through the stored procedure. Before the procedure runs, the
	 * order must be saved, must not already be finalized and must be confirmed by the user.
	 */
	private void finalizar() {

		if ( lcCampos.getStatus() != ListaCampos.LCS_SELECT ) {
			Funcoes.mensagemInforma( this, "Selecione uma OP gravada!" );
			return;
		}
		// The situation is trimmed before it is compared, so a padded value still matches FN and
		// the order is not finalized twice.
		if ( "FN".equals( txtSitOP.getVlrString().trim() ) ) {
			Funcoes.mensagemInforma( this, "Esta OP já foi finalizada!" );
			return;
		}
		if ( Funcoes.mensagemConfirma( this, "Confirma a finalização da OP " + txtCodOP.getVlrString() + "?\n"
				+ "Os materiais saem do estoque e o produto entra." ) != JOptionPane.YES_OPTION )
			return;

		try {
			PreparedStatement ps = con.prepareStatement( "EXECUTE PROCEDURE PPFINALIZAOPSP( ?, ?, ? )" );
			ps.setInt( 1, Aplicativo.iCodEmp );
			// The branch comes from PPOP, as in the deletion screen, so both procedures address
			// the order with the same key.
			ps.setInt( 2, ListaCampos.getMasterFilial( "PPOP" ) );
			ps.setInt( 3, txtCodOP.getVlrInteger() );
			ps.execute();
			ps.close();

			if ( !con.getAutoCommit() )
				con.commit();

			// Reloading picks up the situation and any other columns that the procedure changed.
			lcCampos.carregaDados();
			Funcoes.mensagemInforma( this, "OP finalizada!" );

		} catch ( SQLException err ) {
			// When auto-commit is off, a failed procedure is rolled back so that partial stock
			// movements are not left pending on the shared connection. A failure of the rollback
			// itself is only printed.
			try {
				if ( !con.getAutoCommit() )
					con.rollback();
			} catch ( SQLException e ) {
				e.printStackTrace();
			}
			Funcoes.mensagemErro( this, "Erro ao finalizar a OP!\n" + err.getMessage(), true, con, err );
		}

	}

	public void actionPerformed( ActionEvent evt ) {

		if ( evt.getSource() == btFinaliza )
			finalizar();

		// Every event, including the Finalizar button, also goes to the base form so that its own
		// buttons keep working.
		super.actionPerformed( evt );

	}

	/**
	 * The lookup lists get the connection here, and the base class keeps the con field that
	 * beforePost, geraItens and finalizar use.
	 */
	public void setConexao( Connection cn ) {

		super.setConexao( cn );
		lcProd.setConexao( cn );
		lcProdIt.setConexao( cn );
		lcFase.setConexao( cn );

	}
}
