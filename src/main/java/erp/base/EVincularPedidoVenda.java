/*
 * Screen that links the items of one order (PEDIDO) to the items of one sale of type 'V' (VENDA)
 * by writing rows to VDVENDAPED. The user picks both documents through two read-only record lists.
 * The link button checks the two codes and the clients, then loads both item lists and the items
 * already linked on each side. Each free order item is paired with the first free sale item that
 * has the same product code, and one row is inserted per pair. The inserts are committed, and a
 * text report is written to a file and shown. All database work goes through the connection handed
 * over in setConexao, so that call must come before any link run.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.EFilho;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.freedom.bmps.Icone;
import org.freedom.componentes.GuardaCampo;
import org.freedom.componentes.JButtonPad;
import org.freedom.componentes.JLabelPad;
import org.freedom.componentes.JPanelPad;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;

/**
 * Child window; one instance keeps its field values and report buffer between runs.
 */
public class EVincularPedidoVenda extends EFilho {

	private static final long serialVersionUID = 1L;

	private JPanelPad pinTela = new JPanelPad( 400, 170 );

	private JPanelPad pnRod = new JPanelPad( JPanelPad.TP_JPANEL, new BorderLayout() );

	private JTextFieldPad txtCodPed = new JTextFieldPad( 4, 8, 0 );

	private JTextFieldPad txtCodCliPed = new JTextFieldPad( 4, 8, 0 );

	private JTextFieldPad txtDtEmitPed = new JTextFieldPad( 1, 10, 0 );

	private JTextFieldPad txtVlrLiqPed = new JTextFieldPad( 7, 15, 2 );

	private JTextFieldPad txtCodVenda = new JTextFieldPad( 4, 8, 0 );

	private JTextFieldPad txtCodCliVenda = new JTextFieldPad( 4, 8, 0 );

	private JTextFieldPad txtDtEmitVenda = new JTextFieldPad( 1, 10, 0 );

	private JTextFieldPad txtVlrLiqVenda = new JTextFieldPad( 7, 15, 2 );

	private JButtonPad btVincular = new JButtonPad( "Vincular Pedido a Venda", Icone.novo( "btGerar.gif" ) );

	/**
	 * Record lists for the order and sale lookups; montaListaCampos marks both read-only, and
	 * their query commit is switched off.
	 */
	private ListaCampos lcPed = new ListaCampos( this );

	private ListaCampos lcVenda = new ListaCampos( this );

	/**
	 * Report buffer reused for every run; processarVinculo empties it first, so each report holds
	 * only the latest run.
	 */
	private StringBuilder sRelatorio = new StringBuilder();

	/** Item (linha) lida de um pedido ou de uma venda. */
	private static class ItemDoc {
		/**
		 * Item code within its document, used both as the VDVENDAPED key and in the report.
		 */
		int codIt;
		int codProd;
		BigDecimal qtd;

		/**
		 * Set only on sale items during one run, once an order item has claimed that item; it
		 * stops a sale item from being paired twice. Fresh objects are loaded on every run, so the
		 * flag never carries over.
		 */
		boolean usado = false;

		ItemDoc( int codIt, int codProd, BigDecimal qtd ) {
			this.codIt = codIt;
			this.codProd = codProd;
			this.qtd = qtd;
		}
	}

	/**
	 * The lookups are bound in montaListaCampos before montaTela lays the same text fields out.
	 */
	public EVincularPedidoVenda() {

		super( false );
		setTitulo( "Vincular Pedido a Venda" );
		setAtribos( 5, 5, 420, 300 );

		montaListaCampos();
		montaTela();
	}

	/**
	 * Only the two code fields are editable and required; client, date and net value are filled by
	 * the lists and are shown disabled.
	 */
	public void montaListaCampos() {

		lcPed.add( new GuardaCampo( txtCodPed, "CodPed", "Nº Pedido", (byte) 1, null, false ) );
		lcPed.add( new GuardaCampo( txtCodCliPed, "CodCli", "Cliente", (byte) -3, null, false ) );
		lcPed.add( new GuardaCampo( txtDtEmitPed, "DtEmitPed", "Dt.Emissão", (byte) -3, null, false ) );
		lcPed.add( new GuardaCampo( txtVlrLiqPed, "VlrLiqPed", "Vlr.Líquido", (byte) -3, null, false ) );
		lcPed.montaSql( false, "PEDIDO", "VD" );
		lcPed.setQueryCommit( false );
		lcPed.setReadOnly( true );
		txtCodPed.setTabelaExterna( lcPed );
		txtCodPed.setNomeCampo( "CodPed" );
		txtCodPed.setListaCampos( lcPed );
		txtCodPed.setRequerido( true );
		txtCodPed.setFK( true );
		txtCodPed.setAtivo( true );
		txtCodCliPed.setAtivo( false );
		txtDtEmitPed.setAtivo( false );
		txtVlrLiqPed.setAtivo( false );

		lcVenda.add( new GuardaCampo( txtCodVenda, "CodVenda", "Nº Venda", (byte) 1, null, false ) );
		lcVenda.add( new GuardaCampo( txtCodCliVenda, "CodCli", "Cliente", (byte) -3, null, false ) );
		lcVenda.add( new GuardaCampo( txtDtEmitVenda, "DtEmitVenda", "Data", (byte) -3, null, false ) );
		lcVenda.add( new GuardaCampo( txtVlrLiqVenda, "VlrLiqVenda", "Vlr.Líquido", (byte) -3, null, false ) );
		// Restricts the sale lookup to TIPOVENDA 'V', the same filter used by the item and link
		// queries and by the insert, so all four work on the same kind of sale.
		lcVenda.setWhereAdic( " TIPOVENDA='V' " );
		lcVenda.montaSql( false, "VENDA", "VD" );
		lcVenda.setQueryCommit( false );
		lcVenda.setReadOnly( true );
		txtCodVenda.setTabelaExterna( lcVenda );
		txtCodVenda.setNomeCampo( "CodVenda" );
		txtCodVenda.setListaCampos( lcVenda );
		txtCodVenda.setRequerido( true );
		txtCodVenda.setFK( true );
		txtCodVenda.setAtivo( true );
		txtCodCliVenda.setAtivo( false );
		txtDtEmitVenda.setAtivo( false );
		txtVlrLiqVenda.setAtivo( false );
	}

	/**
	 * Lays out two rows of four columns, one for the order and one for the sale. Each label sits
	 * at y and its field at y+20, followed by a help text and the link button.
	 */
	public void montaTela() {

		Container c = getContentPane();
		c.setLayout( new BorderLayout() );

		btSair.setPreferredSize( new Dimension( 100, 30 ) );
		pnRod.add( btSair, BorderLayout.EAST );

		c.add( pnRod, BorderLayout.SOUTH );
		c.add( pinTela, BorderLayout.CENTER );

		int x = 7;
		int y = 10;
		pinTela.adic( new JLabelPad( "Nº Pedido" ), x, y, 80, 20 );
		pinTela.adic( txtCodPed, x, y + 20, 80, 20 );
		pinTela.adic( new JLabelPad( "Cliente" ), x + 90, y, 80, 20 );
		pinTela.adic( txtCodCliPed, x + 90, y + 20, 80, 20 );
		pinTela.adic( new JLabelPad( "Dt.Emissão" ), x + 180, y, 90, 20 );
		pinTela.adic( txtDtEmitPed, x + 180, y + 20, 90, 20 );
		pinTela.adic( new JLabelPad( "Vlr.Líquido" ), x + 280, y, 100, 20 );
		pinTela.adic( txtVlrLiqPed, x + 280, y + 20, 100, 20 );

		y += 50;
		pinTela.adic( new JLabelPad( "Nº Venda" ), x, y, 80, 20 );
		pinTela.adic( txtCodVenda, x, y + 20, 80, 20 );
		pinTela.adic( new JLabelPad( "Cliente" ), x + 90, y, 80, 20 );
		pinTela.adic( txtCodCliVenda, x + 90, y + 20, 80, 20 );
		pinTela.adic( new JLabelPad( "Data" ), x + 180, y, 90, 20 );
		pinTela.adic( txtDtEmitVenda, x + 180, y + 20, 90, 20 );
		pinTela.adic( new JLabelPad( "Vlr.Líquido" ), x + 280, y, 100, 20 );
		pinTela.adic( txtVlrLiqVenda, x + 280, y + 20, 100, 20 );

		y += 60;
		pinTela.adic( new JLabelPad( "<HTML>Vincula os itens em comum (mesmo produto) entre o pedido e a<br>venda acima. Itens sem correspondência de um lado ou do outro<br>ficam de fora, sem problema.</HTML>" ), x, y, 380, 60 );

		y += 70;
		pinTela.adic( btVincular, x, y, 300, 30 );

		// Both buttons share one listener; actionPerformed tells them apart by event source.
		btVincular.addActionListener( this );
		btSair.addActionListener( this );
	}

	public void actionPerformed( ActionEvent e ) {

		if ( e.getSource() == btVincular ) {
			processarVinculo();
		}
		else if ( e.getSource() == btSair ) {
			dispose();
		}
	}

	/**
	 * Runs the whole link as one pass; any exception from loading or inserting ends up in the
	 * catch below, and the commit step is then skipped.
	 */
	private void processarVinculo() {

		try { 
			Integer iCodPed = txtCodPed.getVlrInteger();
			Integer iCodVenda = txtCodVenda.getVlrInteger();
			// Empty, zero or negative codes stop the run before any query is sent.
			if ( iCodPed == null || iCodPed <= 0 ) {
				Funcoes.mensagemErro( this, "Informe o Nº do Pedido!" );
				return;
			}
			if ( iCodVenda == null || iCodVenda <= 0 ) {
				Funcoes.mensagemErro( this, "Informe o Nº da Venda!" );
				return;
			} 

			Integer iCodCliPed = txtCodCliPed.getVlrInteger();
			Integer iCodCliVenda = txtCodCliVenda.getVlrInteger();
			// The run is only blocked when both client fields hold a value and they differ; if
			// either is empty, it goes on.
			if ( iCodCliPed != null && iCodCliVenda != null && ! iCodCliPed.equals( iCodCliVenda ) ) {
				Funcoes.mensagemErro( this, "O Pedido " + iCodPed + " é do cliente " + iCodCliPed + ", mas a Venda " + iCodVenda + " é do cliente " + iCodCliVenda + "!\n" + "Confira se são mesmo os documentos certos antes de vincular." );
				return;
			}
			List<ItemDoc> itensPed = carregaItensPedido( iCodPed );
			List<ItemDoc> itensVenda = carregaItensVenda( iCodVenda );
			// Item codes already present in VDVENDAPED on each side; these are skipped, so running
			// the same pair twice does not insert the same items again.
			Set<Integer> pedJaVinculado = carregaItensPedidoJaVinculados( iCodPed );
			Set<Integer> vendaJaVinculado = carregaItensVendaJaVinculados( iCodVenda );

			int codFilialVendaPed = ListaCampos.getMasterFilial( "VDVENDAPED" );
			int codFilialPed = ListaCampos.getMasterFilial( "VDPEDIDO" );
			int iVinculados = 0;
			sRelatorio.setLength( 0 );
			sRelatorio.append( "==================================================\n" );
			sRelatorio.append( "     VÍNCULO DE PEDIDO COM VENDA (VDVENDAPED)\n" );
			sRelatorio.append( "==================================================\n" );
			sRelatorio.append( "Pedido: " ).append( iCodPed ).append( "   Venda: " ).append( iCodVenda ).append( "\n\n" );
			// Greedy pass in order item order. Example: order items 1 (prod 10), 2 (prod 10), 3
			// (prod 20) and sale items 5 (prod 10), 6 (prod 20), 7 (prod 10) pair as 1-5, 2-7 (5
			// is taken) and 3-6. Quantities are only reported, never compared.
			for ( ItemDoc itPed : itensPed ) {
				if ( pedJaVinculado.contains( itPed.codIt ) ) {
					sRelatorio.append( String.format( "- Item %d do Pedido (Prod.%d): já estava vinculado a outra venda -- ignorado.\n", itPed.codIt, itPed.codProd ) );
					continue;
				}
				ItemDoc match = null;
				for ( ItemDoc itVenda : itensVenda ) {
					// Takes the first sale item, in CODITVENDA order, that is not claimed in this
					// run, not linked before, and has the same product.
					if ( ! itVenda.usado && ! vendaJaVinculado.contains( itVenda.codIt ) && itVenda.codProd == itPed.codProd ) {
						match = itVenda;
						break;
					}
				}
				if ( match == null ) {
					sRelatorio.append( String.format( "- Item %d do Pedido (Prod.%d, Qtd.%s): sem produto correspondente na Venda.\n", itPed.codIt, itPed.codProd, itPed.qtd.toPlainString() ) );
					continue;
				}
				// The item is marked before the insert, so later order items with the same product
				// move on to the next sale item.
				match.usado = true;
				gravaVinculo( iCodVenda, match.codIt, codFilialVendaPed, iCodPed, itPed.codIt, codFilialPed );
				iVinculados++;
				sRelatorio.append( String.format( "OK - Item %d do Pedido <-> Item %d da Venda (Prod.%d, Qtd.Ped.%s / Qtd.Venda.%s)\n", itPed.codIt, match.codIt, itPed.codProd, itPed.qtd.toPlainString(), match.qtd.toPlainString() ) );
			}

			// Lists the sale items that no order item claimed; items linked earlier are left out
			// of this part of the report.
			for ( ItemDoc itVenda : itensVenda ) {
				if ( ! itVenda.usado && ! vendaJaVinculado.contains( itVenda.codIt ) ) {
					sRelatorio.append( String.format( "- Item %d da Venda (Prod.%d, Qtd.%s): sem produto correspondente no Pedido.\n", itVenda.codIt, itVenda.codProd, itVenda.qtd.toPlainString() ) );
				}
			}
			// The inserts run one by one on con; they are committed here only when auto-commit is
			// off.
			if ( con.getAutoCommit() == false ) {
				con.commit();
			}
			sRelatorio.append( "\n--------------------------------------------------\n" );
			sRelatorio.append( "Itens vinculados: " ).append( iVinculados ).append( "\n" );
			sRelatorio.append( "==================================================\n" );

			// The report is written and shown even when nothing was linked, so the user can see
			// why.
			escreve( sRelatorio.toString() );
			if ( iVinculados > 0 ) {
				Funcoes.mensagemInforma( this, iVinculados + " item(ns) vinculado(s) entre o Pedido " + iCodPed + " e a Venda " + iCodVenda + "!" );
			}
			else {
				Funcoes.mensagemInforma( this, "Nenhum item em comum encontrado entre o Pedido " + iCodPed + " e a Venda " + iCodVenda + "." );
			}
		} catch ( Exception ex ) {
			Funcoes.mensagemErro( this, "Erro ao vincular Pedido/Venda: " + ex.getMessage(), true, con, ex );
			ex.printStackTrace();
		} 
	}

	/**
	 * Reads the order items sorted by CODITPED, which sets the pairing order; it returns an empty
	 * list when the order has no items.
	 */
	private List<ItemDoc> carregaItensPedido( int codPed ) throws Exception {

		List<ItemDoc> lista = new ArrayList<ItemDoc>();
		String sql = "SELECT CODITPED, CODPROD, QTDITPED FROM VDITPEDIDO " + "WHERE CODEMP=? AND CODFILIAL=? AND CODPED=? ORDER BY CODITPED";
		PreparedStatement ps = con.prepareStatement( sql );
		ps.setInt( 1, Aplicativo.iCodEmp );
		ps.setInt( 2, ListaCampos.getMasterFilial( "VDITPEDIDO" ) );
		ps.setInt( 3, codPed );
		ResultSet rs = ps.executeQuery();
		while ( rs.next() ) {
			lista.add( new ItemDoc( rs.getInt( "CODITPED" ), rs.getInt( "CODPROD" ), rs.getBigDecimal( "QTDITPED" ) ) );
		}
		rs.close();
		ps.close();
		return lista;
	}

	/**
	 * Same as carregaItensPedido for the sale items, limited to TIPOVENDA 'V' and sorted by
	 * CODITVENDA.
	 */
	private List<ItemDoc> carregaItensVenda( int codVenda ) throws Exception {

		List<ItemDoc> lista = new ArrayList<ItemDoc>();
		String sql = "SELECT CODITVENDA, CODPROD, QTDITVENDA FROM VDITVENDA " + "WHERE CODEMP=? AND CODFILIAL=? AND TIPOVENDA='V' AND CODVENDA=? " + "ORDER BY CODITVENDA";
		PreparedStatement ps = con.prepareStatement( sql );
		ps.setInt( 1, Aplicativo.iCodEmp );
		ps.setInt( 2, ListaCampos.getMasterFilial( "VDITVENDA" ) );
		ps.setInt( 3, codVenda );
		ResultSet rs = ps.executeQuery();
		while ( rs.next() ) {
			lista.add( new ItemDoc( rs.getInt( "CODITVENDA" ), rs.getInt( "CODPROD" ), rs.getBigDecimal( "QTDITVENDA" ) ) );
		}
		rs.close();
		ps.close();
		return lista;
	}

	/**
	 * Finds the order items already linked to any sale, matching on the order-side columns
	 * CODEMPPE, CODFILIALPE and CODPED.
	 */
	private Set<Integer> carregaItensPedidoJaVinculados( int codPed ) throws Exception {

		Set<Integer> set = new HashSet<Integer>();
		String sql = "SELECT CODITPED FROM VDVENDAPED " + "WHERE CODEMPPE=? AND CODFILIALPE=? AND CODPED=?";
		PreparedStatement ps = con.prepareStatement( sql );
		ps.setInt( 1, Aplicativo.iCodEmp );
		ps.setInt( 2, ListaCampos.getMasterFilial( "VDPEDIDO" ) );
		ps.setInt( 3, codPed );
		ResultSet rs = ps.executeQuery();
		while ( rs.next() ) {
			set.add( rs.getInt( "CODITPED" ) );
		}
		rs.close();
		ps.close();
		return set;
	}

	/**
	 * Finds the sale items already linked to any order, matching on the sale-side key columns.
	 */
	private Set<Integer> carregaItensVendaJaVinculados( int codVenda ) throws Exception {

		Set<Integer> set = new HashSet<Integer>();
		String sql = "SELECT CODITVENDA FROM VDVENDAPED " + "WHERE CODEMP=? AND CODFILIAL=? AND TIPOVENDA='V' AND CODVENDA=?";
		PreparedStatement ps = con.prepareStatement( sql );
		ps.setInt( 1, Aplicativo.iCodEmp );
		ps.setInt( 2, ListaCampos.getMasterFilial( "VDVENDAPED" ) );
		ps.setInt( 3, codVenda );
		ResultSet rs = ps.executeQuery();
		while ( rs.next() ) {
			set.add( rs.getInt( "CODITVENDA" ) );
		}
		rs.close();
		ps.close();
		return set;
	}

	/**
	 * Inserts one VDVENDAPED row for a sale item and order item pair. Both company columns take
	 * Aplicativo.iCodEmp, and TIPOVENDA is fixed to 'V'. The branch codes are passed in because
	 * processarVinculo reads them once per run.
	 */
	private void gravaVinculo( int codVenda, int codItVenda, int codFilialVendaPed, int codPed, int codItPed, int codFilialPed ) throws Exception {

		String sql = "INSERT INTO VDVENDAPED " + "(CODEMP, CODFILIAL, TIPOVENDA, CODVENDA, CODITVENDA, " + "CODEMPPE, CODFILIALPE, CODPED, CODITPED) " + 
		"VALUES (?, ?, 'V', ?, ?, ?, ?, ?, ?)";
		PreparedStatement ps = con.prepareStatement( sql );
		ps.setInt( 1, Aplicativo.iCodEmp );
		ps.setInt( 2, codFilialVendaPed );
		ps.setInt( 3, codVenda );
		ps.setInt( 4, codItVenda );
		ps.setInt( 5, Aplicativo.iCodEmp );
		ps.setInt( 6, codFilialPed );
		ps.setInt( 7, codPed );
		ps.setInt( 8, codItPed );
		ps.executeUpdate();
		ps.close();
	}

	/**
	 * Saves the report under Aplicativo.pastaSistema and opens it. Errors are only printed, so a
	 * failure here does not undo the link rows, which are already committed by then.
	 */
	public void escreve( String cont ) {

		try {
			String arquivo = Aplicativo.pastaSistema + "/VinculoPedidoVenda.txt";
			Funcoes.gravaArq( arquivo, cont );
			Funcoes.mostraArq( arquivo, "Relatório de Vínculo Pedido/Venda" );
		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}

	/**
	 * The same connection is handed to both record lists, so the lookups and the link queries use
	 * one session.
	 */
	public void setConexao( Connection cn ) {

		super.setConexao( cn );
		lcPed.setConexao( cn );
		lcVenda.setConexao( cn );
	}
}
