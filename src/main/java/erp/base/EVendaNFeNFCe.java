/*
 * Edits a sale header and its items over two linked field lists, lcCampos for the header and lcDet
 * for the items, both restricted to type "V". Besides the inherited saving and navigation, the
 * buttons route through actionPerformed to four actions: importing items from an orçamento, pedido
 * or OS in one transaction, opening an OS for the selected item, releasing a blocked sale, and
 * printing. mostraTotais and corrigeTotais read and correct the header totals by sale code, and
 * afterInsert fills in defaults for new headers and items. All statements use the shared
 * connection, and setConexao must also pass it to the two extra lookups.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.funcoes.FuncoesVendas;
import erp.telas.Aplicativo;

import java.awt.event.ActionEvent;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JOptionPane;

import org.freedom.acao.InsertEvent;
import org.freedom.bmps.Icone;
import org.freedom.componentes.GuardaCampo;
import org.freedom.componentes.ImprimeOS;
import org.freedom.componentes.JCheckBoxPad;
import org.freedom.componentes.JTextAreaPad;
import org.freedom.componentes.JTextFieldFK;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;

/**
 * A venda (VDVENDA, tipo "V") com seus itens (VDITVENDA), de modelo NF-e ou NFC-e. Os totais do
 * cabeçalho seguem os itens.
 */
public class EVendaNFeNFCe extends EDocVenda {

	private static final long serialVersionUID = 1L;

	/**
	 * This type code is bound into every query and insert in this class; the where clauses on both
	 * lists repeat it literally, so the two must change together.
	 */
	private static final String TIPOVENDA = "V";

	private JTextFieldPad txtCodVenda = new JTextFieldPad( 4, 8, 0 );

	private JTextFieldPad txtTipoVenda = new JTextFieldPad( 0, 1, 0 );

	private JTextFieldPad txtCodDocFisc = new JTextFieldPad( 0, 2, 0 );

	private JTextFieldPad txtSerie = new JTextFieldPad( 0, 8, 0 );

	private JTextFieldPad txtDocVenda = new JTextFieldPad( 4, 9, 0 );

	private JTextFieldPad txtDtEmitVenda = new JTextFieldPad( 1, 10, 0 );

	private JTextFieldPad txtDtSaidaVenda = new JTextFieldPad( 1, 10, 0 );

	private JTextFieldFK txtStatusVenda = new JTextFieldFK( 0, 2, 0 );

	private JCheckBoxPad cbBloqVenda = new JCheckBoxPad( "Bloqueada", "S", "N" );

	private JTextFieldPad txtCodTipoMov = new JTextFieldPad( 4, 8, 0 );

	private JTextFieldFK txtDescTipoMov = new JTextFieldFK( 0, 50, 0 );

	private JTextFieldFK txtVlrProdVenda = new JTextFieldFK( 8, 15, 2 );

	private JTextFieldFK txtVlrDescItensVenda = new JTextFieldFK( 8, 15, 2 );

	private JTextFieldFK txtVlrLiqVenda = new JTextFieldFK( 8, 15, 2 );

	private JTextAreaPad txaObsVenda = new JTextAreaPad( 1000 );

	private JTextFieldPad txtCodItVenda = new JTextFieldPad( 4, 5, 0 );

	private JTextFieldPad txtTipoVendaIt = new JTextFieldPad( 0, 1, 0 );

	private JTextFieldPad txtCodNat = new JTextFieldPad( 0, 5, 0 );

	private JTextFieldPad txtQtdItVenda = new JTextFieldPad( 8, 15, Aplicativo.casasDec );

	private JTextFieldPad txtPrecoItVenda = new JTextFieldPad( 8, 15, Aplicativo.casasDecFin );

	private JTextFieldPad txtVlrDescItVenda = new JTextFieldPad( 8, 15, 2 );

	private JTextFieldPad txtVlrProdItVenda = new JTextFieldPad( 8, 15, 2 );

	private JTextFieldFK txtVlrLiqItVenda = new JTextFieldFK( 8, 15, 2 );

	private JButton btImportar = new JButton( "Importar", Icone.novo( "btVenda2.gif" ) );

	private JButton btNovaOS = new JButton( "Nova OS", Icone.novo( "btNovo.gif" ) );

	private JButton btLibVenda = new JButton( "Liberar venda", Icone.novo( "btOk.gif" ) );

	private ListaCampos lcTipoMov = new ListaCampos( this, "TM" );

	private ListaCampos lcSerie = new ListaCampos( this, "SE" );

	public EVendaNFeNFCe() {

		super( "da venda", "Nenhuma venda foi carregada!" );

		setTitulo( "Venda" );
		setAtribos( 20, 20, 770, 580 );

		montaListaCampos();

		adicCab( 235 );

		adicCampo( txtCodVenda, 7, 20, 80, 20, "CodVenda", "Cód.venda", (byte) 1, true );
		adicCampo( txtCodDocFisc, 90, 20, 60, 20, "CodDocFisc", "Modelo", (byte) -3, false );
		adicCampo( txtSerie, 153, 20, 55, 20, "Serie", "Série", (byte) 2, false );
		adicCampo( txtDocVenda, 211, 20, 75, 20, "DocVenda", "Doc.", (byte) -3, false );
		adicCampo( txtDtEmitVenda, 289, 20, 90, 20, "DtEmitVenda", "Emissão", (byte) -3, true );
		adicCampo( txtDtSaidaVenda, 382, 20, 90, 20, "DtSaidaVenda", "Saída", (byte) -3, true );
		adicCampo( txtStatusVenda, 475, 20, 50, 20, "StatusVenda", "Status", (byte) -3, false );
		adicDB( cbBloqVenda, 528, 20, 110, 20, "BloqVenda", "Bloqueio", false );
		adicCampo( txtCodCli, 7, 60, 80, 20, "CodCli", "Cód.cli.", (byte) 2, txtRazCli, true );
		adicDescFK( txtRazCli, 90, 60, 280, 20, "RazCli", "Razão social do cliente" );
		adicCampo( txtCodTipoMov, 373, 60, 90, 20, "CodTipoMov", "Cód.tp.mov.", (byte) 2, txtDescTipoMov, false );
		adicDescFK( txtDescTipoMov, 466, 60, 270, 20, "DescTipoMov", "Descrição do tipo de movimento" );
		adicCampo( txtCodVend, 7, 100, 80, 20, "CodVend", "Cód.comis.", (byte) 2, txtNomeVend, false );
		adicDescFK( txtNomeVend, 90, 100, 280, 20, "NomeVend", "Nome do comissionado" );
		adicCampo( txtCodPlanoPag, 373, 100, 90, 20, "CodPlanoPag", "Cód.p.pag.", (byte) 2, txtDescPlanoPag, false );
		adicDescFK( txtDescPlanoPag, 466, 100, 270, 20, "DescPlanoPag", "Descrição do plano de pagamento" );
		adicCampo( txtVlrProdVenda, 7, 140, 100, 20, "VlrProdVenda", "Vlr.produtos", (byte) -3, false );
		adicCampo( txtVlrDescItensVenda, 110, 140, 100, 20, "VlrDescItVenda", "Vlr.desc.itens", (byte) -3, false );
		adicCampo( txtVlrLiqVenda, 213, 140, 100, 20, "VlrLiqVenda", "Vlr.líquido", (byte) -3, false );
		adicDB( txaObsVenda, 316, 140, 420, 40, "ObsVenda", "Observações", false );
		// A hidden field carries the type into the header row; afterInsert fills it with "V".
		adicCampoInvisivel( txtTipoVenda, "TipoVenda", "Tipo da venda", (byte) -3, true );
		adic( btImportar, 7, 190, 180, 30 );
		adic( btNovaOS, 190, 190, 180, 30 );
		adic( btLibVenda, 373, 190, 180, 30 );

		// Only sales of type "V"; TIPOVENDA is filled on insert, so the sale code alone is the key.
		setListaCampos( true, "VENDA", "VD" );
		lcCampos.setWhereAdic( "TIPOVENDA='V'" );
		lcCampos.setQueryInsert( false );
		// Only the release (DLLibVenda) unblocks a sale here; sales are deleted with their items in EExcVenda.
		cbBloqVenda.setEnabled( false );
		nav.setExcluir( false );

		adicItem( txtCodItVenda, "Venda", 220 );
		adicCampo( txtCodNat, 346, 20, 50, 20, "CodNat", "CFOP", (byte) -3, false );
		adicValoresItem( "Venda", txtQtdItVenda, txtPrecoItVenda, txtVlrDescItVenda, txtVlrLiqItVenda, txtVlrProdItVenda );
		adicCampoInvisivel( txtTipoVendaIt, "TipoVenda", "Tipo da venda", (byte) -3, true );

		setListaCampos( true, "ITVENDA", "VD" );
		lcDet.setWhereAdic( "TIPOVENDA='V'" );

		montaTab();
		// The last two grid columns are the hidden fields.
		tab.tiraColuna( 8 );
		tab.tiraColuna( 7 );
		// Width 40 goes to the first column and 80 to the second.
		tab.setTamColuna( 40, 0 );
		tab.setTamColuna( 80, 1 );

		// afterInsert is reached through these insert listeners, for both the header and the item
		// list.
		lcCampos.addInsertListener( this );
		lcDet.addInsertListener( this );
		lcDet.addPostListener( this );
		lcProd.addCarregaListener( this );
		tab.getModel().addTableModelListener( this );

		setImprimir( true );
		btImp.addActionListener( this );
		btPrevimp.addActionListener( this );
		btImportar.addActionListener( this );
		btNovaOS.addActionListener( this );
		btLibVenda.addActionListener( this );

		btImportar.setToolTipText( "Importar orçamento, pedido ou OS" );
		btNovaOS.setToolTipText( "Nova OS para o item selecionado" );
		btLibVenda.setToolTipText( "Liberar a venda bloqueada" );

	}

	private void montaListaCampos() {

		montaFK( lcTipoMov, txtCodTipoMov, txtDescTipoMov, "CodTipoMov", "DescTipoMov", "Cód.tp.mov.", "Descrição do tipo de movimento", "TIPOMOV", "EQ" );

		// The series lookup is built by hand as a read-only list on the LF SERIE table, keyed on
		// Serie, and txtSerie is marked as its foreign key so a typed series is looked up there.
		lcSerie.add( new GuardaCampo( txtSerie, "Serie", "Série", (byte) 1, false ) );
		lcSerie.montaSql( false, "SERIE", "LF" );
		lcSerie.setReadOnly( true );
		lcSerie.setQueryCommit( false );
		txtSerie.setTabelaExterna( lcSerie );
		txtSerie.setFK( true );
		txtSerie.setNomeCampo( "Serie" );

	}

	/**
	 * Loads the sale iCodVenda (type "V").
	 */
	public void exec( int iCodVenda ) {

		// The key field must hold the code before carregaDados, which loads by it.
		txtCodVenda.setVlrInteger( iCodVenda );
		lcCampos.carregaDados();

	}

	/** A sale in maintenance (EMMANUT "S") keeps its values. */
	protected void corrigeTotais() throws SQLException {

		// The sale is identified to FuncoesVendas by its code only; the type is not passed.
		FuncoesVendas.corrigirVlrTotVenda( con, txtCodVenda.getVlrInteger() );

	}

	/**
	 * Shows the stored totals; true when they match the items' sums or the sale is in maintenance.
	 */
	protected boolean mostraTotais() throws SQLException {

		// The flag starts as true, so a sale that is not found reports its totals as matching and
		// leaves the fields unchanged.
		boolean bConferem = true;
		StringBuilder sSql = new StringBuilder();
		// Columns 5 and 6 are the sums of the items' product value and discount, each 0 when there
		// are no items; EMMANUT defaults to 'N'.
		sSql.append( "SELECT V.VLRPRODVENDA, V.VLRDESCITVENDA, V.VLRLIQVENDA, COALESCE(V.EMMANUT,'N'), " );
		sSql.append( "(SELECT COALESCE(SUM(I.VLRPRODITVENDA),0) FROM VDITVENDA I WHERE I.CODEMP=V.CODEMP AND I.CODFILIAL=V.CODFILIAL " );
		sSql.append( "AND I.TIPOVENDA=V.TIPOVENDA AND I.CODVENDA=V.CODVENDA), " );
		sSql.append( "(SELECT COALESCE(SUM(I.VLRDESCITVENDA),0) FROM VDITVENDA I WHERE I.CODEMP=V.CODEMP AND I.CODFILIAL=V.CODFILIAL " );
		sSql.append( "AND I.TIPOVENDA=V.TIPOVENDA AND I.CODVENDA=V.CODVENDA) " );
		sSql.append( "FROM VDVENDA V WHERE V.CODEMP=? AND V.CODFILIAL=? AND V.TIPOVENDA=? AND V.CODVENDA=?" );

		PreparedStatement ps = con.prepareStatement( sSql.toString() );
		ps.setInt( 1, Aplicativo.iCodEmp );
		ps.setInt( 2, ListaCampos.getMasterFilial( "VDVENDA" ) );
		ps.setString( 3, TIPOVENDA );
		ps.setInt( 4, txtCodVenda.getVlrInteger() );
		ResultSet rs = ps.executeQuery();

		if ( rs.next() ) {
			txtVlrProdVenda.setVlrBigDecimal( rs.getBigDecimal( 1 ) );
			txtVlrDescItensVenda.setVlrBigDecimal( rs.getBigDecimal( 2 ) );
			txtVlrLiqVenda.setVlrBigDecimal( rs.getBigDecimal( 3 ) );
			// compareTo ignores scale, so a stored 100.00 matches a sum of 100.0. The net value
			// only has to be non-null and is not compared. For example, a stored product value of
			// 150.00 with items summing to 140.00, not in maintenance, gives false.
			bConferem = "S".equals( rs.getString( 4 ) ) || ( rs.getBigDecimal( 1 ) != null && rs.getBigDecimal( 2 ) != null
					&& rs.getBigDecimal( 3 ) != null && rs.getBigDecimal( 1 ).compareTo( rs.getBigDecimal( 5 ) ) == 0
					&& rs.getBigDecimal( 2 ).compareTo( rs.getBigDecimal( 6 ) ) == 0 );
		}

		rs.close();
		ps.close();
		// The read is closed with the inherited commit.
		commit();

		return bConferem;

	}

	/**
	 * Imports the items of an orçamento (VDADICITVENDAORCSP), a pedido or an OS (their items are
	 * copied and linked in VDVENDAPED / VDVENDAOS) into the loaded sale.
	 */
	private void importar() {

		// An import needs a saved sale to attach the items to.
		if ( !gravado() ) {
			return;
		}

		DLSelDocImp dl = new DLSelDocImp( this );
		dl.setVisible( true );
		int iTipo = dl.getSelecao();
		dl.dispose();

		// Any other selection returns without changing anything.
		if ( iTipo < 1 || iTipo > 3 ) {
			return;
		}

		// The array is indexed by iTipo - 1: 1 is the orçamento, 2 the pedido and 3 the OS.
		String[] sDocs = { "do orçamento", "do pedido", "da OS" };
		String sCod = JOptionPane.showInputDialog( this, "Código " + sDocs[ iTipo - 1 ] + " a importar:" );
		if ( sCod == null || sCod.trim().length() == 0 ) {
			return;
		}

		int iCodDoc;
		try {
			// Non-numeric text such as "12a" stops here with a message.
			iCodDoc = Integer.parseInt( sCod.trim() );
		} catch ( NumberFormatException err ) {
			Funcoes.mensagemInforma( this, "Código inválido: " + sCod );
			return;
		}

		int iCodVenda = txtCodVenda.getVlrInteger();
		int iItens = 0;
		boolean bAutoCommit = true;

		// One transaction: all the document's items or none.
		try {

			// The current auto-commit setting is saved so that finally can restore it whatever
			// happens.
			bAutoCommit = con.getAutoCommit();
			con.setAutoCommit( false );
			if ( iTipo == 1 ) {
				iItens = importaOrcamento( iCodVenda, iCodDoc );
			}
			else if ( iTipo == 2 ) {
				// Each SELECT must return, in this order, the source item code, three product key
				// columns, quantity, price and discount, because importaItens reads them by
				// position. Each INSERT takes nine placeholders in the order importaItens binds
				// them.
				iItens = importaItens( iCodVenda, iCodDoc, "VDPEDIDO",
						"SELECT CODITPED, CODEMPPD, CODFILIALPD, CODPROD, QTDITPED, PRECOITPED, VLRDESCITPED FROM VDITPEDIDO "
								+ "WHERE CODEMP=? AND CODFILIAL=? AND CODPED=? ORDER BY CODITPED",
						"INSERT INTO VDVENDAPED ( CODEMP, CODFILIAL, TIPOVENDA, CODVENDA, CODITVENDA, CODEMPPE, CODFILIALPE, CODPED, CODITPED ) "
								+ "VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ? )" );
			}
			else {
				iItens = importaItens( iCodVenda, iCodDoc, "VDORDSERVICO",
						"SELECT CODITOS, CODEMPPD, CODFILIALPD, CODPROD, QTDITOS, PRECOITOS, VLRDESCITOS FROM VDITORDSERVICO "
								+ "WHERE CODEMP=? AND CODFILIAL=? AND CODOS=? ORDER BY CODITOS",
						"INSERT INTO VDVENDAOS ( CODEMP, CODFILIAL, TIPOVENDA, CODVENDA, CODITVENDA, CODEMPOS, CODFILIALOS, CODOS, CODITOS ) "
								+ "VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ? )" );
			}
			// Items and links are committed together, so a failure on any one item also undoes the
			// ones already inserted.
			con.commit();

		} catch ( SQLException err ) {
			// On failure the method returns before the count message and the reload.
			rollback();
			Funcoes.mensagemErro( this, "Erro ao importar itens " + sDocs[ iTipo - 1 ] + " " + iCodDoc + "!\n" + err.getMessage(), true, con, err );
			return;
		} finally {
			try {
				con.setAutoCommit( bAutoCommit );
			} catch ( SQLException err ) {
				err.printStackTrace();
			}
		}

		// Zero means no item rows were read for that code. The form is reloaded in both branches
		// so the new items and totals show.
		if ( iItens == 0 ) {
			Funcoes.mensagemInforma( this, "Nenhum item encontrado " + sDocs[ iTipo - 1 ] + " " + iCodDoc + "!" );
		}
		else {
			Funcoes.mensagemInforma( this, iItens + " item(ns) importado(s) " + sDocs[ iTipo - 1 ] + " " + iCodDoc + "." );
		}
		lcCampos.carregaDados();

	}

	/** Each item of the orçamento through VDADICITVENDAORCSP, which also links it (VDVENDAORC). */
	private int importaOrcamento( int iCodVenda, int iCodOrc ) throws SQLException {

		int iItens = 0;
		// The same filial is used to read the items and is passed to the procedure as placeholder
		// 5.
		int iCodFilialOrc = ListaCampos.getMasterFilial( "VDORCAMENTO" );

		PreparedStatement ps = con.prepareStatement( "SELECT CODITORC, QTDITORC, VLRDESCITORC FROM VDITORCAMENTO "
				+ "WHERE CODEMP=? AND CODFILIAL=? AND CODORC=? ORDER BY CODITORC" );
		ps.setInt( 1, Aplicativo.iCodEmp );
		ps.setInt( 2, iCodFilialOrc );
		ps.setInt( 3, iCodOrc );
		ResultSet rs = ps.executeQuery();

		PreparedStatement psIt = con.prepareStatement( "EXECUTE PROCEDURE VDADICITVENDAORCSP ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )" );

		// Parameters follow the procedure's order: sale filial, sale, orçamento, item, orçamento
		// filial, company, type, an empty string, quantity and discount. A null discount is sent
		// as 0.
		while ( rs.next() ) {
			psIt.setInt( 1, ListaCampos.getMasterFilial( "VDVENDA" ) );
			psIt.setInt( 2, iCodVenda );
			psIt.setInt( 3, iCodOrc );
			psIt.setInt( 4, rs.getInt( "CODITORC" ) );
			psIt.setInt( 5, iCodFilialOrc );
			psIt.setInt( 6, Aplicativo.iCodEmp );
			psIt.setString( 7, TIPOVENDA );
			psIt.setString( 8, "" );
			psIt.setBigDecimal( 9, rs.getBigDecimal( "QTDITORC" ) );
			psIt.setBigDecimal( 10, rs.getBigDecimal( "VLRDESCITORC" ) == null ? BigDecimal.ZERO : rs.getBigDecimal( "VLRDESCITORC" ) );
			psIt.execute();
			// One count per procedure call, so the result is the number of orçamento items read.
			iItens++;
		}

		psIt.close();
		rs.close();
		ps.close();

		return iItens;

	}

	/**
	 * Copies the items that sSqlItens selects (item code, product keys, quantity, price,
	 * discount) as new items of the sale, and links each one with sSqlVinc.
	 */
	private int importaItens( int iCodVenda, int iCodDoc, String sTabDoc, String sSqlItens, String sSqlVinc ) throws SQLException {

		int iItens = 0;
		int iCodFilialDoc = ListaCampos.getMasterFilial( sTabDoc );
		int iCodFilial = ListaCampos.getMasterFilial( "VDVENDA" );
		// This is the first item code to use, and it rises by one per copied row; for example, a
		// next code of 3 with two source items gives items 3 and 4.
		int iCodItVenda = FuncoesVendas.getProxCodItem( con, iCodVenda, TIPOVENDA );

		PreparedStatement ps = con.prepareStatement( sSqlItens );
		ps.setInt( 1, Aplicativo.iCodEmp );
		ps.setInt( 2, iCodFilialDoc );
		ps.setInt( 3, iCodDoc );
		ResultSet rs = ps.executeQuery();

		PreparedStatement psIt = con.prepareStatement( "INSERT INTO VDITVENDA ( CODEMP, CODFILIAL, TIPOVENDA, CODVENDA, CODITVENDA, "
				+ "CODEMPPD, CODFILIALPD, CODPROD, QTDITVENDA, PRECOITVENDA, VLRPRODITVENDA, VLRDESCITVENDA, VLRLIQITVENDA, EMMANUT ) "
				+ "VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )" );
		PreparedStatement psVinc = con.prepareStatement( sSqlVinc );

		while ( rs.next() ) {

			BigDecimal bdQtd = rs.getBigDecimal( 5 ) == null ? BigDecimal.ZERO : rs.getBigDecimal( 5 );
			BigDecimal bdPreco = rs.getBigDecimal( 6 ) == null ? BigDecimal.ZERO : rs.getBigDecimal( 6 );
			BigDecimal bdDesc = rs.getBigDecimal( 7 ) == null ? BigDecimal.ZERO : rs.getBigDecimal( 7 );
			// The product value is quantity times price, rounded half-up to 2 places: 3 × 1.335 =
			// 4.005 gives 4.01, and with a discount of 0.50 the net is 3.51. A null quantity,
			// price or discount counts as 0.
			BigDecimal bdProd = bdQtd.multiply( bdPreco ).setScale( 2, RoundingMode.HALF_UP );

			psIt.setInt( 1, Aplicativo.iCodEmp );
			psIt.setInt( 2, iCodFilial );
			psIt.setString( 3, TIPOVENDA );
			psIt.setInt( 4, iCodVenda );
			psIt.setInt( 5, iCodItVenda );
			// setObject with Types.INTEGER keeps a null product key as SQL null, where getInt
			// would have produced 0.
			psIt.setObject( 6, rs.getObject( 2 ), Types.INTEGER );
			psIt.setObject( 7, rs.getObject( 3 ), Types.INTEGER );
			psIt.setObject( 8, rs.getObject( 4 ), Types.INTEGER );
			psIt.setBigDecimal( 9, bdQtd );
			psIt.setBigDecimal( 10, bdPreco );
			psIt.setBigDecimal( 11, bdProd );
			psIt.setBigDecimal( 12, bdDesc );
			psIt.setBigDecimal( 13, bdProd.subtract( bdDesc ) );
			psIt.setString( 14, "N" );
			psIt.executeUpdate();

			// The link row pairs the new sale item (company, filial, type, sale, item) with the
			// source document's company, filial, code, and item code from column 1.
			psVinc.setInt( 1, Aplicativo.iCodEmp );
			psVinc.setInt( 2, iCodFilial );
			psVinc.setString( 3, TIPOVENDA );
			psVinc.setInt( 4, iCodVenda );
			psVinc.setInt( 5, iCodItVenda );
			psVinc.setInt( 6, Aplicativo.iCodEmp );
			psVinc.setInt( 7, iCodFilialDoc );
			psVinc.setInt( 8, iCodDoc );
			psVinc.setInt( 9, rs.getInt( 1 ) );
			psVinc.executeUpdate();

			iCodItVenda++;
			iItens++;
		}

		psVinc.close();
		psIt.close();
		rs.close();
		ps.close();

		return iItens;

	}

	/**
	 * Opens the OS of the selected item: the one already linked to it (VDVENDAOS), else a new one.
	 */
	private void novaOS() {

		// Any item list state other than LCS_SELECT is refused.
		if ( lcDet.getStatus() != ListaCampos.LCS_SELECT ) {
			Funcoes.mensagemInforma( this, "Selecione um item da venda!" );
			return;
		}

		Integer iCodOS = null;
		Integer iCodItOS = null;

		try {

			// FIRST 1 keeps a single link when several exist. Without a link, both codes stay null
			// and the dialog is given nulls, which here means a new OS.
			PreparedStatement ps = con.prepareStatement( "SELECT FIRST 1 CODOS, CODITOS FROM VDVENDAOS "
					+ "WHERE CODEMP=? AND CODFILIAL=? AND TIPOVENDA=? AND CODVENDA=? AND CODITVENDA=?" );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "VDVENDAOS" ) );
			ps.setString( 3, TIPOVENDA );
			ps.setInt( 4, txtCodVenda.getVlrInteger() );
			ps.setInt( 5, txtCodItVenda.getVlrInteger() );
			ResultSet rs = ps.executeQuery();
			if ( rs.next() ) {
				iCodOS = rs.getInt( 1 );
				iCodItOS = rs.getInt( 2 );
			}
			rs.close();
			ps.close();
			commit();

		} catch ( SQLException err ) {
			Funcoes.mensagemErro( this, "Erro ao buscar a OS do item!\n" + err.getMessage(), true, con, err );
			return;
		}

		// A blank commissioner code is passed as null rather than 0.
		DLAdicNovaOS dl = new DLAdicNovaOS( this, txtCodCli.getVlrInteger(), TIPOVENDA, txtCodVenda.getVlrInteger(), txtCodItVenda.getVlrInteger(),
				txtCodVend.getVlrString().trim().length() == 0 ? null : txtCodVend.getVlrInteger(), iCodOS, iCodItOS );
		dl.setConexao( con );
		dl.setVisible( true );
		dl.dispose();

	}

	/**
	 * Releases the blocked sale: it is unblocked, keeps the bank and notes the payment in its
	 * observations.
	 */
	private void liberaVenda() {

		if ( !gravado() ) {
			return;
		}

		// Only a sale whose block checkbox shows "S" can be released.
		if ( !"S".equals( cbBloqVenda.getVlrString() ) ) {
			Funcoes.mensagemInforma( this, "A venda não está bloqueada!" );
			return;
		}

		int iCodVenda = txtCodVenda.getVlrInteger();
		DLLibVenda dl = new DLLibVenda( this, iCodVenda, TIPOVENDA, con );
		dl.setVisible( true );

		if ( dl.getLiberado() ) {

			// Positions used below: 0 is the bank code, 1 the payment date, 2 the condition and 3
			// the value.
			Object[] oValores = dl.getValores();
			String sObs = "Liberada: pagto em " + Funcoes.dateToStrDate( (Date) oValores[ 1 ] ) + ", cond. " + oValores[ 2 ] + ", valor "
					+ Funcoes.strDecimalToStrCurrency( 2, ( (BigDecimal) oValores[ 3 ] ).toPlainString() ) + ", banco " + oValores[ 0 ] + ".";
			// Existing observations are kept, with the release note appended on a new line;
			// truncate then caps the text at 1000 characters, the size of the text area.
			if ( txaObsVenda.getVlrString().trim().length() > 0 ) {
				sObs = txaObsVenda.getVlrString().trim() + "\n" + sObs;
			}

			try {

				// The sale is unblocked first, then the bank and observation are saved. One commit
				// follows both, and a failure in either one triggers the rollback.
				FuncoesVendas.bloqueioVenda( con, "N", iCodVenda );

				PreparedStatement ps = con.prepareStatement( "UPDATE VDVENDA SET CODEMPBO=?, CODFILIALBO=?, CODBANCO=?, OBSVENDA=? "
						+ "WHERE CODEMP=? AND CODFILIAL=? AND TIPOVENDA=? AND CODVENDA=?" );
				ps.setInt( 1, Aplicativo.iCodEmp );
				// The bank's company and filial come from the current company and the master
				// filial of FNBANCO.
				ps.setInt( 2, ListaCampos.getMasterFilial( "FNBANCO" ) );
				ps.setString( 3, (String) oValores[ 0 ] );
				ps.setString( 4, Funcoes.truncate( sObs, 1000 ) );
				ps.setInt( 5, Aplicativo.iCodEmp );
				ps.setInt( 6, ListaCampos.getMasterFilial( "VDVENDA" ) );
				ps.setString( 7, TIPOVENDA );
				ps.setInt( 8, iCodVenda );
				ps.executeUpdate();
				ps.close();
				commit();

			} catch ( SQLException err ) {
				rollback();
				Funcoes.mensagemErro( this, "Erro ao liberar a venda!\n" + err.getMessage(), true, con, err );
			}

			// The form reloads whether or not the update succeeded, so it shows what the database
			// now holds.
			lcCampos.carregaDados();
		}

		dl.dispose();

	}

	/**
	 * Prints the loaded sale with the options of DLRVendaRest: model 1 the sale with its values
	 * (resumido: without price and discount), model 2 only what to deliver or produce.
	 */
	private void imprimir( boolean bVisualizar ) {

		if ( !gravado() ) {
			return;
		}

		DLRVendaRest dl = new DLRVendaRest( "I", false );
		dl.setConexao( con );
		dl.setVisible( true );
		if ( !dl.OK ) {
			dl.dispose();
			return;
		}
		// sOrdem goes into ORDER BY as given, ahead of CODITVENDA; CODITVENDA breaks ties, and is
		// the whole order when sOrdem is empty.
		String sOrdem = dl.getValor();
		// Model "1" prints values. Any other model prints only description and quantity, in a
		// wider layout.
		boolean bValores = "1".equals( dl.getModelos() );
		boolean bResumido = dl.ehResumido();
		dl.dispose();

		ImprimeOS imp = new ImprimeOS( "", con );
		// One line is held back for the closing border that ends each page.
		int linPag = imp.verifLinPag() - 1;
		String sLinha = Funcoes.replicate( "-", 98 );

		try {

			StringBuilder sSql = new StringBuilder();
			// The item select is wrapped as a derived table so that the outer ORDER BY can name
			// result columns such as REFPROD or DESCPROD by alias.
			sSql.append( "SELECT * FROM ( SELECT I.CODITVENDA, I.CODPROD, COALESCE(I.REFPROD,P.REFPROD) REFPROD, P.DESCPROD, P.CODMARCA, " );
			sSql.append( "I.QTDITVENDA, I.PRECOITVENDA, I.VLRDESCITVENDA, I.VLRLIQITVENDA FROM VDITVENDA I " );
			sSql.append( "LEFT JOIN EQPRODUTO P ON P.CODEMP=I.CODEMPPD AND P.CODFILIAL=I.CODFILIALPD AND P.CODPROD=I.CODPROD " );
			sSql.append( "WHERE I.CODEMP=? AND I.CODFILIAL=? AND I.TIPOVENDA=? AND I.CODVENDA=? ) IT " );
			sSql.append( "ORDER BY " + ( sOrdem.length() > 0 ? sOrdem + ", " : "" ) + "CODITVENDA" );

			imp.limpaPags();
			imp.montaCab();

			PreparedStatement ps = con.prepareStatement( sSql.toString() );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "VDITVENDA" ) );
			ps.setString( 3, TIPOVENDA );
			ps.setInt( 4, txtCodVenda.getVlrInteger() );
			ResultSet rs = ps.executeQuery();

			imp.setTitulo( bValores ? "Venda " + txtCodVenda.getVlrString() : "Pedido / Comanda / Ordem de Produção - Venda " + txtCodVenda.getVlrString() );
			imp.addSubTitulo( "Cliente: " + txtCodCli.getVlrString() + " - " + txtRazCli.getVlrString().trim() );
			imp.addSubTitulo( "Emissão: " + txtDtEmitVenda.getVlrString() + "   Doc.: " + txtDocVenda.getVlrString() + "   Série: " + txtSerie.getVlrString()
					+ "   Modelo: " + txtCodDocFisc.getVlrString() );
			cabecalho( imp, sLinha, bValores, bResumido );

			while ( rs.next() ) {

				// A page break happens once the current row reaches linPag: the box is closed, the
				// page counted and ejected, and the header repeated.
				if ( imp.pRow() >= linPag ) {
					imp.say( imp.pRow() + 1, 0, "+" + sLinha + "+" );
					imp.incPags();
					imp.eject();
					cabecalho( imp, sLinha, bValores, bResumido );
				}

				imp.say( imp.pRow() + 1, 0, "|" );
				imp.say( imp.pRow() + 0, 2, Funcoes.alinhaDir( rs.getInt( "CODITVENDA" ), 4 ) );
				imp.say( imp.pRow() + 0, 7, String.valueOf( rs.getInt( "CODPROD" ) ) );
				if ( bValores ) {
					imp.say( imp.pRow() + 0, 18, Funcoes.copy( rs.getString( "DESCPROD" ), 36 ) );
					imp.say( imp.pRow() + 0, 55, Funcoes.strDecimalToStrCurrency( 10, Aplicativo.casasDec, rs.getString( "QTDITVENDA" ) ) );
					if ( !bResumido ) {
						imp.say( imp.pRow() + 0, 66, Funcoes.strDecimalToStrCurrency( 11, Aplicativo.casasDecFin, rs.getString( "PRECOITVENDA" ) ) );
						imp.say( imp.pRow() + 0, 78, Funcoes.strDecimalToStrCurrency( 9, 2, rs.getString( "VLRDESCITVENDA" ) ) );
					}
					imp.say( imp.pRow() + 0, 88, Funcoes.strDecimalToStrCurrency( 10, 2, rs.getString( "VLRLIQITVENDA" ) ) );
				}
				else {
					imp.say( imp.pRow() + 0, 18, Funcoes.copy( rs.getString( "DESCPROD" ), 60 ) );
					imp.say( imp.pRow() + 0, 86, Funcoes.strDecimalToStrCurrency( 12, Aplicativo.casasDec, rs.getString( "QTDITVENDA" ) ) );
				}
				imp.say( imp.pRow() + 0, 99, "|" );

			}

			// The totals come from the header fields on screen and are not recomputed from the
			// printed rows.
			imp.say( imp.pRow() + 1, 0, "|" + sLinha + "|" );
			if ( bValores ) {
				imp.say( imp.pRow() + 1, 0, "| Vlr.produtos: " + Funcoes.strDecimalToStrCurrency( 2, txtVlrProdVenda.getVlrBigDecimal().toPlainString() ) );
				imp.say( imp.pRow() + 0, 35, "Desc.itens: " + Funcoes.strDecimalToStrCurrency( 2, txtVlrDescItensVenda.getVlrBigDecimal().toPlainString() ) );
				imp.say( imp.pRow() + 0, 66, "Vlr.líquido: " + Funcoes.strDecimalToStrCurrency( 2, txtVlrLiqVenda.getVlrBigDecimal().toPlainString() ) );
				imp.say( imp.pRow() + 0, 99, "|" );
			}
			imp.say( imp.pRow() + 1, 0, "+" + sLinha + "+" );
			imp.eject();
			imp.fechaGravacao();

			rs.close();
			ps.close();
			commit();

		} catch ( SQLException err ) {
			Funcoes.mensagemErro( this, "Erro ao consultar os itens da venda!\n" + err.getMessage(), true, con, err );
			return;
		}

		// Output happens only after a successful query, since the error path returns earlier.
		if ( bVisualizar ) {
			imp.preview( this );
		}
		else {
			imp.print();
		}

	}

	private void cabecalho( ImprimeOS imp, String sLinha, boolean bValores, boolean bResumido ) {

		// The box is 100 characters wide: a 98-dash line plus two border characters, with the
		// right border at column 99.
		imp.impCab( 100, false );
		imp.say( imp.pRow() + 1, 0, "+" + sLinha + "+" );
		imp.say( imp.pRow() + 1, 0, "| Item" );
		imp.say( imp.pRow() + 0, 7, "Código" );
		imp.say( imp.pRow() + 0, 18, "Descrição" );
		// These header columns mirror the positions used for the rows in imprimir, for both
		// models, so a change in one needs the same change in the other.
		if ( bValores ) {
			imp.say( imp.pRow() + 0, 55, "      Qtd." );
			if ( !bResumido ) {
				imp.say( imp.pRow() + 0, 66, "      Preço" );
				imp.say( imp.pRow() + 0, 78, "    Desc." );
			}
			imp.say( imp.pRow() + 0, 88, "     Total" );
		}
		else {
			imp.say( imp.pRow() + 0, 86, "        Qtd." );
		}
		imp.say( imp.pRow() + 0, 99, "|" );
		imp.say( imp.pRow() + 1, 0, "|" + sLinha + "|" );

	}

	public void actionPerformed( ActionEvent evt ) {

		if ( evt.getSource() == btPrevimp ) {
			imprimir( true );
		}
		else if ( evt.getSource() == btImp ) {
			imprimir( false );
		}
		else if ( evt.getSource() == btImportar ) {
			importar();
		}
		else if ( evt.getSource() == btNovaOS ) {
			novaOS();
		}
		else if ( evt.getSource() == btLibVenda ) {
			liberaVenda();
		}

		// The parent handler runs for every event, including these buttons, so its own buttons
		// keep working.
		super.actionPerformed( evt );

	}

	/**
	 * A new sale is of type "V", dated today, open and not blocked; its model (NF-e 55 or NFC-e 65)
	 * is asked. A new item is of type "V".
	 */
	public void afterInsert( InsertEvent ievt ) {

		// lcCampos is the header list and lcDet the item list.
		if ( ievt.getListaCampos() == lcCampos ) {
			txtTipoVenda.setVlrString( TIPOVENDA );
			txtStatusVenda.setVlrString( "*" );
			cbBloqVenda.setVlrString( "N" );
			txtDtEmitVenda.setVlrDate( new Date() );
			txtDtSaidaVenda.setVlrDate( new Date() );
			DLSelTipoNF dl = new DLSelTipoNF( this );
			dl.setVisible( true );
			int iTipoNF = dl.getSelecao();
			dl.dispose();
			// Selection 1 gives NF-e model 55 and 2 gives NFC-e model 65; any other result leaves
			// the model field as it was.
			if ( iTipoNF == 1 ) {
				txtCodDocFisc.setVlrString( "55" );
			}
			else if ( iTipoNF == 2 ) {
				txtCodDocFisc.setVlrString( "65" );
			}
		}
		else if ( ievt.getListaCampos() == lcDet ) {
			txtTipoVendaIt.setVlrString( TIPOVENDA );
		}

	}

	public void setConexao( Connection cn ) {

		super.setConexao( cn );
		// Both lookups get the form's connection so series and movement type codes can be
		// resolved.
		lcTipoMov.setConexao( cn );
		lcSerie.setConexao( cn );

	}
}
