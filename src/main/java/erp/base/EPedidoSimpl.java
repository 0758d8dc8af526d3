/*
 * Edits a sales order header with its item lines and drives what happens to the order after entry.
 * The header keeps stored totals: corrigeTotais rebuilds them from the items, and mostraTotais
 * reads them back and checks them. The close button reads the stored discount and payment split
 * and hands them to DLFechaPed. It then writes back the chosen discount, additional value, payment
 * plan, cash and credit amounts and the status pair from SITUACOES, and goes straight into
 * shipping after a plain close. Every read and write uses the same key, built by setChave.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.funcoes.ImportaPedidoJSON;
import erp.telas.Aplicativo;

import java.awt.event.ActionEvent;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Date;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.freedom.acao.InsertEvent;
import org.freedom.bmps.Icone;
import org.freedom.componentes.JTextAreaPad;
import org.freedom.componentes.JTextFieldFK;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;

/**
 * O pedido de venda (VDPEDIDO) com seus itens (VDITPEDIDO): o fechamento (DLFechaPed) e o envio
 * ou entrega (DLEnvioPed). O recebimento do pedido fechado não é gerado aqui.
 */
public class EPedidoSimpl extends EDocVenda {

	private static final long serialVersionUID = 1L;

	/**
	 * Situations of DLFechaPed ("0" Fechar ... "7" Faturada) as STATUSPED and STATUSFIN; null
	 * keeps the financial status. "3" (Reabrir) goes through EAbrePedido.reabrir.
	 */
	private static final String[][] SITUACOES = { { "F", null }, { "N", null }, { "F", "P" }, { "A", null }, { "C", "N" }, { "F", "G" },
			{ "F", "B" }, { "F", "F" } };

	/**
	 * Order code, the key together with company and branch; setChave reads it for every statement
	 * in this class.
	 */
	private JTextFieldPad txtCodPed = new JTextFieldPad( 4, 8, 0 );

	private JTextFieldPad txtDtEmitPed = new JTextFieldPad( 1, 10, 0 );

	private JTextFieldFK txtStatusPed = new JTextFieldFK( 0, 2, 0 );

	private JTextFieldFK txtStatusFin = new JTextFieldFK( 0, 2, 0 );

	private JTextFieldFK txtVlrProdPed = new JTextFieldFK( 8, 15, 2 );

	private JTextFieldFK txtVlrDescItensPed = new JTextFieldFK( 8, 15, 2 );

	private JTextFieldFK txtVlrDescPed = new JTextFieldFK( 8, 15, 2 );

	private JTextFieldFK txtVlrAdicPed = new JTextFieldFK( 8, 15, 2 );

	private JTextFieldFK txtVlrLiqPed = new JTextFieldFK( 8, 15, 2 );

	private JTextAreaPad txaObsPed = new JTextAreaPad( 1000 );

	private JTextFieldPad txtCodItPed = new JTextFieldPad( 4, 5, 0 );

	/**
	 * Quantity and unit price use the application's decimal settings, while money values use two
	 * decimals.
	 */
	private JTextFieldPad txtQtdItPed = new JTextFieldPad( 8, 15, Aplicativo.casasDec );

	private JTextFieldPad txtPrecoItPed = new JTextFieldPad( 8, 15, Aplicativo.casasDecFin );

	private JTextFieldPad txtVlrDescItPed = new JTextFieldPad( 8, 15, 2 );

	private JTextFieldPad txtVlrProdItPed = new JTextFieldPad( 8, 15, 2 );

	private JTextFieldFK txtVlrLiqItPed = new JTextFieldFK( 8, 15, 2 );

	private JButton btFechar = new JButton( "Fechar pedido", Icone.novo( "btOk.gif" ) );

	private JButton btEnvio = new JButton( "Envio/entrega", Icone.novo( "btVenda2.gif" ) );

	private JButton btImportar = new JButton( "Importar JSON", Icone.novo( "btGerar.gif" ) );

	public EPedidoSimpl() {

		super( "do pedido", "Nenhum pedido foi carregado!" );

		setTitulo( "Pedido" );
		setAtribos( 30, 30, 770, 560 );

		adicCab( 215 );

		adicCampo( txtCodPed, 7, 20, 80, 20, "CodPed", "Cód.ped.", (byte) 1, true );
		adicCampo( txtDtEmitPed, 90, 20, 90, 20, "DtEmitPed", "Emissão", (byte) -3, true );
		adicCampo( txtStatusPed, 183, 20, 50, 20, "StatusPed", "Status", (byte) -3, false );
		adicCampo( txtStatusFin, 236, 20, 80, 20, "StatusFin", "Financeiro", (byte) -3, false );
		adicCampo( txtCodCli, 7, 60, 80, 20, "CodCli", "Cód.cli.", (byte) 2, txtRazCli, true );
		adicDescFK( txtRazCli, 90, 60, 280, 20, "RazCli", "Razão social do cliente" );
		adicCampo( txtCodVend, 373, 60, 80, 20, "CodVend", "Cód.comis.", (byte) 2, txtNomeVend, false );
		adicDescFK( txtNomeVend, 456, 60, 280, 20, "NomeVend", "Nome do comissionado" );
		adicCampo( txtCodPlanoPag, 7, 100, 80, 20, "CodPlanoPag", "Cód.p.pag.", (byte) 2, txtDescPlanoPag, false );
		adicDescFK( txtDescPlanoPag, 90, 100, 280, 20, "DescPlanoPag", "Descrição do plano de pagamento" );
		adicDB( txaObsPed, 373, 100, 363, 60, "ObsPed", "Observações", false );
		adicCampo( txtVlrProdPed, 7, 140, 70, 20, "VlrProdPed", "Produtos", (byte) -3, false );
		adicCampo( txtVlrDescItensPed, 80, 140, 70, 20, "VlrDescItPed", "Desc.it.", (byte) -3, false );
		adicCampo( txtVlrDescPed, 153, 140, 70, 20, "VlrDescPed", "Desconto", (byte) -3, false );
		adicCampo( txtVlrAdicPed, 226, 140, 70, 20, "VlrAdicPed", "Adicional", (byte) -3, false );
		adicCampo( txtVlrLiqPed, 299, 140, 71, 20, "VlrLiqPed", "Líquido", (byte) -3, false );
		adic( btFechar, 7, 175, 180, 30 );
		adic( btEnvio, 190, 175, 180, 30 );
		adic( btImportar, 373, 175, 180, 30 );

		// The header fields added above are bound to VDPEDIDO here, before any item field is
		// added.
		setListaCampos( true, "PEDIDO", "VD" );
		lcCampos.setQueryInsert( false );
		// Orders are deleted with their items in EExcPedido.
		nav.setExcluir( false );

		adicItem( txtCodItPed, "Ped", 273 );
		adicValoresItem( "Ped", txtQtdItPed, txtPrecoItPed, txtVlrDescItPed, txtVlrLiqItPed, txtVlrProdItPed );

		// The item fields added after the header binding go to VDITPEDIDO.
		setListaCampos( true, "ITPEDIDO", "VD" );

		montaTab();
		// The last grid column is the hidden field.
		tab.tiraColuna( 6 );
		tab.setTamColuna( 40, 0 );
		tab.setTamColuna( 80, 1 );

		// This screen listens for header inserts (afterInsert), item posts, product loads and grid
		// changes.
		lcCampos.addInsertListener( this );
		lcDet.addPostListener( this );
		lcProd.addCarregaListener( this );
		tab.getModel().addTableModelListener( this );

		btFechar.addActionListener( this );
		btEnvio.addActionListener( this );
		btImportar.addActionListener( this );

		btFechar.setToolTipText( "Fechar o pedido" );
		btEnvio.setToolTipText( "Envio ou entrega do pedido" );
		btImportar.setToolTipText( "Importar pedidos de um arquivo JSON" );

	}

	/**
	 * Loads the order iCodPed.
	 */
	public void exec( int iCodPed ) {

		txtCodPed.setVlrInteger( iCodPed );
		lcCampos.carregaDados();

	}

	/** Sets the order's key after the values: CODEMP, CODFILIAL, CODPED. */
	private void setChave( PreparedStatement ps, int i ) throws SQLException {

		// Binds three consecutive positions starting at i. For example, setChave(ps, 13) fills
		// positions 13, 14 and 15 after twelve values.
		ps.setInt( i, Aplicativo.iCodEmp );
		ps.setInt( i + 1, ListaCampos.getMasterFilial( "VDPEDIDO" ) );
		ps.setInt( i + 2, txtCodPed.getVlrInteger() );

	}

	/**
	 * The items' sums as the header totals. The net value is products less item discounts less
	 * the order's discount plus its additional value.
	 */
	protected void corrigeTotais() throws SQLException {

		StringBuilder sSql = new StringBuilder();
		sSql.append( "UPDATE VDPEDIDO P SET " );
		sSql.append( "VLRPRODPED=(SELECT COALESCE(SUM(I.VLRPRODITPED),0) FROM VDITPEDIDO I " );
		sSql.append( "WHERE I.CODEMP=P.CODEMP AND I.CODFILIAL=P.CODFILIAL AND I.CODPED=P.CODPED), " );
		sSql.append( "VLRDESCITPED=(SELECT COALESCE(SUM(I.VLRDESCITPED),0) FROM VDITPEDIDO I " );
		sSql.append( "WHERE I.CODEMP=P.CODEMP AND I.CODFILIAL=P.CODFILIAL AND I.CODPED=P.CODPED) " );
		sSql.append( "WHERE CODEMP=? AND CODFILIAL=? AND CODPED=?" );
		// The two sums run first because the net value in the next statement is computed from
		// them.
		PreparedStatement ps = con.prepareStatement( sSql.toString() );
		setChave( ps, 1 );
		ps.executeUpdate();
		ps.close();

		// Example: products 100, item discounts 10, order discount 5 and additional 2 give a net
		// of 87. A missing order discount or additional value counts as zero. Nothing is committed
		// here.
		ps = con.prepareStatement( "UPDATE VDPEDIDO SET VLRLIQPED=VLRPRODPED-VLRDESCITPED-COALESCE(VLRDESCPED,0)+COALESCE(VLRADICPED,0) "
				+ "WHERE CODEMP=? AND CODFILIAL=? AND CODPED=?" );
		setChave( ps, 1 );
		ps.executeUpdate();
		ps.close();

	}

	/**
	 * Shows the stored totals; true when they match the items' sums.
	 */
	protected boolean mostraTotais() throws SQLException {

		// Stays true when the order row is not found, so a missing order is not reported as a
		// mismatch.
		boolean bConferem = true;
		StringBuilder sSql = new StringBuilder();
		sSql.append( "SELECT P.VLRPRODPED, P.VLRDESCITPED, P.VLRDESCPED, P.VLRADICPED, P.VLRLIQPED, " );
		sSql.append( "(SELECT COALESCE(SUM(I.VLRPRODITPED),0) FROM VDITPEDIDO I WHERE I.CODEMP=P.CODEMP AND I.CODFILIAL=P.CODFILIAL AND I.CODPED=P.CODPED), " );
		sSql.append( "(SELECT COALESCE(SUM(I.VLRDESCITPED),0) FROM VDITPEDIDO I WHERE I.CODEMP=P.CODEMP AND I.CODFILIAL=P.CODFILIAL AND I.CODPED=P.CODPED) " );
		sSql.append( "FROM VDPEDIDO P WHERE P.CODEMP=? AND P.CODFILIAL=? AND P.CODPED=?" );

		PreparedStatement ps = con.prepareStatement( sSql.toString() );
		setChave( ps, 1 );
		ResultSet rs = ps.executeQuery();

		if ( rs.next() ) {
			txtVlrProdPed.setVlrBigDecimal( rs.getBigDecimal( 1 ) );
			txtVlrDescItensPed.setVlrBigDecimal( rs.getBigDecimal( 2 ) );
			txtVlrDescPed.setVlrBigDecimal( rs.getBigDecimal( 3 ) );
			txtVlrAdicPed.setVlrBigDecimal( rs.getBigDecimal( 4 ) );
			txtVlrLiqPed.setVlrBigDecimal( rs.getBigDecimal( 5 ) );
			// Only the products total and the item-discount total are compared with the items'
			// sums (columns 6 and 7); the net value only has to be present. Any null among these
			// stored totals gives false.
			bConferem = rs.getBigDecimal( 1 ) != null && rs.getBigDecimal( 2 ) != null && rs.getBigDecimal( 5 ) != null
					&& rs.getBigDecimal( 1 ).compareTo( rs.getBigDecimal( 6 ) ) == 0 && rs.getBigDecimal( 2 ).compareTo( rs.getBigDecimal( 7 ) ) == 0;
		}

		rs.close();
		ps.close();
		// Commits to end the read transaction, as the other reads in this class do.
		commit();

		return bConferem;

	}

	/**
	 * Closes the order with DLFechaPed and stores what it gives back; after "Fechar" comes the
	 * delivery (DLEnvioPed).
	 */
	private void fechaPedido() {

		// An unsaved order stops here, before any dialog opens.
		if ( !gravado() ) {
			return;
		}
		atualizaTotais();

		BigDecimal bdVlrProd = txtVlrProdPed.getVlrBigDecimal();
		BigDecimal bdVlrDescItens = txtVlrDescItensPed.getVlrBigDecimal();
		BigDecimal bdVlrLiq = txtVlrLiqPed.getVlrBigDecimal();
		BigDecimal bdPercDesc = null;
		BigDecimal bdVlrAVista = null;
		BigDecimal bdVlrAPrazo = null;

		try {

			// The stored percent discount and cash/credit split are read fresh, so the dialog
			// starts from what was last closed.
			PreparedStatement ps = con.prepareStatement( "SELECT PERCDESCPED, VLRAVISTA, VLRAPRAZO FROM VDPEDIDO WHERE CODEMP=? AND CODFILIAL=? AND CODPED=?" );
			setChave( ps, 1 );
			ResultSet rs = ps.executeQuery();
			if ( rs.next() ) {
				bdPercDesc = rs.getBigDecimal( 1 );
				bdVlrAVista = rs.getBigDecimal( 2 );
				bdVlrAPrazo = rs.getBigDecimal( 3 );
			}
			rs.close();
			ps.close();
			commit();

		} catch ( SQLException err ) {
			Funcoes.mensagemErro( this, "Erro ao carregar os valores do pedido!\n" + err.getMessage(), true, con, err );
			return;
		}

		// Nothing split yet: the whole net value starts as cash.
		if ( ( bdVlrAVista == null ? BigDecimal.ZERO : bdVlrAVista ).add( bdVlrAPrazo == null ? BigDecimal.ZERO : bdVlrAPrazo ).signum() == 0 ) {
			// Example: a net of 87 with both amounts null, or summing to zero, gives cash 87 and
			// credit 0. A stored split such as 50 and 37 is kept as it is.
			bdVlrAVista = bdVlrLiq;
			bdVlrAPrazo = BigDecimal.ZERO;
		}

		// The third argument is true only when there are item discounts. The plan code is null
		// when the field is blank, and the last argument is true only for client code 1.
		DLFechaPed dl = new DLFechaPed( this, txtCodPed.getVlrInteger(), bdVlrDescItens.signum() > 0, bdVlrProd, bdVlrDescItens, bdPercDesc,
				txtVlrDescPed.getVlrBigDecimal(), null, txtVlrAdicPed.getVlrBigDecimal(),
				txtCodPlanoPag.getVlrString().trim().length() == 0 ? null : txtCodPlanoPag.getVlrInteger(), null, null, null, "N", bdVlrAVista,
				bdVlrAPrazo, bdVlrLiq, txtCodCli.getVlrInteger() == 1 );
		dl.setConexao( con );
		dl.setVisible( true );

		// A cancelled dialog writes nothing.
		if ( !dl.OK ) {
			dl.dispose();
			return;
		}
		Object[] oValores = dl.getValores();
		dl.dispose();

		// Indexes used below, as the UPDATE binds them: 0 percent discount, 1 discount value, 3
		// additional value, 4 plan code, 5 situation, 15 cash, 16 credit.
		String sSituacao = (String) oValores[ 5 ];
		// Reopening skips the update; the order is reloaded to show what reabrir changed.
		if ( "3".equals( sSituacao ) ) {
			EAbrePedido.reabrir( con, txtCodPed.getVlrInteger(), txtStatusPed.getVlrString().trim(), "", txtStatusFin.getVlrString().trim() );
			lcCampos.carregaDados();
			return;
		}

		// The situation is an index into SITUACOES. "2" gives STATUSPED F and STATUSFIN P, while
		// "1" gives N and a null that keeps the stored financial status.
		String[] sStatus = SITUACOES[ Integer.parseInt( sSituacao ) ];
		int iCodPlanoPag = (Integer) oValores[ 4 ];

		try {

			StringBuilder sSql = new StringBuilder();
			sSql.append( "UPDATE VDPEDIDO SET PERCDESCPED=?, VLRDESCPED=?, VLRADICPED=?, CODEMPPG=?, CODFILIALPG=?, CODPLANOPAG=?, " );
			sSql.append( "VLRAVISTA=?, VLRAPRAZO=?, STATUSPED=?, STATUSFIN=COALESCE(?,STATUSFIN), " );
			sSql.append( "DATAFECHAM=COALESCE(?,DATAFECHAM), VLRLIQPED=? " );
			sSql.append( "WHERE CODEMP=? AND CODFILIAL=? AND CODPED=?" );

			PreparedStatement ps = con.prepareStatement( sSql.toString() );
			ps.setBigDecimal( 1, (BigDecimal) oValores[ 0 ] );
			ps.setBigDecimal( 2, (BigDecimal) oValores[ 1 ] );
			ps.setBigDecimal( 3, (BigDecimal) oValores[ 3 ] );
			// The plan reference is written as a whole: company, branch and code together, or all
			// three null when no plan is chosen.
			if ( iCodPlanoPag > 0 ) {
				ps.setInt( 4, Aplicativo.iCodEmp );
				ps.setInt( 5, ListaCampos.getMasterFilial( "FNPLANOPAG" ) );
				ps.setInt( 6, iCodPlanoPag );
			}
			else {
				ps.setNull( 4, Types.INTEGER );
				ps.setNull( 5, Types.INTEGER );
				ps.setNull( 6, Types.INTEGER );
			}
			ps.setBigDecimal( 7, (BigDecimal) oValores[ 15 ] );
			ps.setBigDecimal( 8, (BigDecimal) oValores[ 16 ] );
			ps.setString( 9, sStatus[ 0 ] );
			ps.setString( 10, sStatus[ 1 ] );
			// Only a status of F stamps today as the closing date. Any other status passes null,
			// and the COALESCE keeps the earlier date.
			ps.setDate( 11, "F".equals( sStatus[ 0 ] ) ? Funcoes.dateToSQLDate( new Date() ) : null );
			// The net is rebuilt from the dialog's discount and additional values rather than the
			// header fields, for example 100 - 10 - 5 + 2 = 87.
			ps.setBigDecimal( 12, bdVlrProd.subtract( bdVlrDescItens ).subtract( (BigDecimal) oValores[ 1 ] ).add( (BigDecimal) oValores[ 3 ] ) );
			setChave( ps, 13 );
			ps.executeUpdate();
			ps.close();
			commit();

		} catch ( SQLException err ) {
			// A failed update is rolled back, so the header keeps its previous state.
			rollback();
			Funcoes.mensagemErro( this, "Erro ao fechar o pedido!\n" + err.getMessage(), true, con, err );
			return;
		}

		lcCampos.carregaDados();

		// Only a plain close ("0") goes on to shipping, and the dialog is told that it follows a
		// close.
		if ( "0".equals( sSituacao ) ) {
			envioPedido( true );
		}

	}

	/**
	 * Records with DLEnvioPed that the order was shipped ("V") or delivered ("E"), when, by whom
	 * and its tracking code.
	 */
	private void envioPedido( boolean bAoFechar ) {

		if ( !gravado() ) {
			return;
		}

		// These stay null when the order row is missing, so the dialog opens empty.
		String sSituacao = null;
		Date dtEnvio = null;
		String sEnviadoPor = null;
		String sRastreio = null;

		try {

			PreparedStatement ps = con.prepareStatement( "SELECT SITENVIOPED, DTENVIOPED, ENVIADOPORPED, RASTREIOPED FROM VDPEDIDO "
					+ "WHERE CODEMP=? AND CODFILIAL=? AND CODPED=?" );
			setChave( ps, 1 );
			ResultSet rs = ps.executeQuery();
			if ( rs.next() ) {
				sSituacao = rs.getString( 1 );
				dtEnvio = rs.getDate( 2 );
				sEnviadoPor = rs.getString( 3 );
				sRastreio = rs.getString( 4 );
			}
			rs.close();
			ps.close();
			commit();

		} catch ( SQLException err ) {
			Funcoes.mensagemErro( this, "Erro ao carregar o envio do pedido!\n" + err.getMessage(), true, con, err );
			return;
		}

		DLEnvioPed dl = new DLEnvioPed( this, bAoFechar );
		// The stored situation is trimmed before it is handed to the dialog.
		dl.setValores( sSituacao == null ? null : sSituacao.trim(), dtEnvio, sEnviadoPor, sRastreio );
		dl.setVisible( true );

		if ( dl.OK ) {

			// Delivered without a shipping date: it left on the day it was delivered.
			boolean bEntregue = "E".equals( dl.getSituacao() );
			// Example: an order shipped on the 5th and delivered on the 8th keeps the 5th as its
			// shipping date. For a shipment, the dialog date becomes the shipping date.
			Date dtSaida = bEntregue && dtEnvio != null ? dtEnvio : dl.getData();

			try {

				PreparedStatement ps = con.prepareStatement( "UPDATE VDPEDIDO SET SITENVIOPED=?, DTENVIOPED=?, DTENTREGAPED=?, ENVIADOPORPED=?, RASTREIOPED=? "
						+ "WHERE CODEMP=? AND CODFILIAL=? AND CODPED=?" );
				ps.setString( 1, dl.getSituacao() );
				ps.setDate( 2, Funcoes.dateToSQLDate( dtSaida ) );
				// The delivery date is written only for E. Any other situation stores null and
				// clears an earlier delivery date.
				ps.setDate( 3, bEntregue ? Funcoes.dateToSQLDate( dl.getData() ) : null );
				ps.setString( 4, dl.getEnviadoPor() );
				ps.setString( 5, dl.getRastreio() );
				setChave( ps, 6 );
				ps.executeUpdate();
				ps.close();
				commit();

			} catch ( SQLException err ) {
				rollback();
				Funcoes.mensagemErro( this, "Erro ao gravar o envio do pedido!\n" + err.getMessage(), true, con, err );
			}
		}

		// The dialog is disposed whether it was confirmed or cancelled, and whether or not the
		// save worked.
		dl.dispose();

	}

	/** Imports the orders of a JSON file (ImportaPedidoJSON) and loads the last one imported. */
	private void importaPedidos() {

		JFileChooser fc = new JFileChooser();
		fc.setFileFilter( new FileNameExtensionFilter( "Pedidos (JSON)", "json" ) );
		// Closing the chooser without picking a file imports nothing.
		if ( fc.showOpenDialog( this ) != JFileChooser.APPROVE_OPTION ) {
			return;
		}
		try {
			List<Integer> pedidos = ImportaPedidoJSON.importar( this, con, fc.getSelectedFile() );
			// The count is shown even when it is zero. Only a non-empty list loads an order, the
			// last one in the list.
			Funcoes.mensagemInforma( this, pedidos.size() + " pedido(s) importado(s)." );
			if ( !pedidos.isEmpty() ) {
				exec( pedidos.get( pedidos.size() - 1 ) );
			}
		} catch ( Exception err ) {
			// Any exception from the import, not only SQL errors, ends in this message.
			Funcoes.mensagemErro( this, "Erro ao importar os pedidos!\n" + err.getMessage(), true, con, err );
		}

	}

	public void actionPerformed( ActionEvent evt ) {

		if ( evt.getSource() == btFechar ) {
			fechaPedido();
		}
		else if ( evt.getSource() == btEnvio ) {
			envioPedido( false );
		}
		else if ( evt.getSource() == btImportar ) {
			importaPedidos();
		}

		// Runs after this screen's own buttons, so inherited controls keep their handling.
		super.actionPerformed( evt );

	}

	/** A new order is dated today, open and with nothing received. */
	public void afterInsert( InsertEvent ievt ) {

		txtDtEmitPed.setVlrDate( new Date() );
		// "*" is not among the STATUSPED values that fechaPedido writes from SITUACOES.
		txtStatusPed.setVlrString( "*" );
		txtStatusFin.setVlrString( "A" );

	}
}
