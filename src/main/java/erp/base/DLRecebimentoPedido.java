/*
 * Decides whether a sales order, or a service order when bOS is set, may get a receivable, lists
 * the receivable installments already linked to it, and on request inserts one FNRECEBER row plus
 * a link row in FNRECEBERPED or FNRECEBEROS. The constructor runs a fixed chain. carregaPedido or
 * carregaOS loads the document and sets bPodeGerar together with a red reason.
 * getDadosPadraoCobranca loads company defaults, and carregaParcelas reads linked installments and
 * clears bPodeGerar if any exist. preencheNovo then prefills the form, and atualizaBotao enables
 * or locks the inputs. geraRecebimento validates the inputs, asks for confirmation and writes both
 * rows in one manual-commit transaction. It then reruns carregaParcelas so the table shows the
 * result.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.EEDialogo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

import org.freedom.bmps.Icone;
import org.freedom.componentes.GuardaCampo;
import org.freedom.componentes.JLabelPad;
import org.freedom.componentes.JPanelPad;
import org.freedom.componentes.JTextFieldFK;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;

/**
 * Gera (ou reexibe) o recebimento de um pedido ou ordem de serviço: a receita que fica em Contas a
 * Receber (FNRECEBER/FNITRECEBER), vinculada ao pedido via FNRECEBERPED (ou a OS via FNRECEBEROS).
 */
public class DLRecebimentoPedido extends EEDialogo implements FocusListener {

	private static final long serialVersionUID = 1L;

	/**
	 * Every read in this class ends with fechaTransacao, so with auto-commit off each query is
	 * committed (or rolled back) as soon as it is done.
	 */
	private final Connection con;

	/**
	 * Holds the order code, or the OS code when bOS is set; it is stored as DOCREC and as the
	 * document key in the link row.
	 */
	private final int codPed;

	private final boolean bOS; // true = recebimento de uma ordem de servico (tabela FNRECEBEROS).

	private final String tipoOS; // tipo da ordem de servico (quando bOS).

	private final JTextFieldPad txtCodPlanoPag = new JTextFieldPad( 4, 8, 0 );

	private final JTextFieldFK txtDescPlanoPag = new JTextFieldFK( 0, 40, 0 );

	private final JTextFieldPad txtCodTipoCob = new JTextFieldPad( 4, 8, 0 );

	private final JTextFieldFK txtDescTipoCob = new JTextFieldFK( 0, 40, 0 );

	/**
	 * This field is never added to a panel; it only receives TipoFEBRABAN from lcTipoCob so
	 * preencheBancoCarteiraModelo can test it.
	 */
	private final JTextFieldFK txtTipoFEBRABAN = new JTextFieldFK( 0, 2, 0 );

	private final JTextFieldPad txtCodBanco = new JTextFieldPad( 0, 3, 0 );

	private final JTextFieldFK txtDescBanco = new JTextFieldFK( 0, 40, 0 );

	private final JTextFieldPad txtCodCartCob = new JTextFieldPad( 0, 2, 0 );

	private final JTextFieldFK txtDescCartCob = new JTextFieldFK( 0, 50, 0 );

	/**
	 * Written by two lookups: lcBanco carries CodModBol as its third field, and lcModBol loads the
	 * model's own description.
	 */
	private final JTextFieldPad txtCodModBol = new JTextFieldPad( 4, 8, 0 );

	private final JTextFieldFK txtDescModBol = new JTextFieldFK( 0, 50, 0 );

	/**
	 * Its date becomes DATAREC of the new receivable.
	 */
	private final JTextFieldPad txtDtBaseFatura = new JTextFieldPad( 1, 10, 0 );

	private final ListaCampos lcPlanoPag = new ListaCampos( this, "PG" );

	private final ListaCampos lcTipoCob = new ListaCampos( this, "TC" );

	private final ListaCampos lcBanco = new ListaCampos( this, "BO" );

	private final ListaCampos lcCartCob = new ListaCampos( this, "CB" );

	private final ListaCampos lcModBol = new ListaCampos( this );

	private final JButton btGerarRec = new JButton( "Gerar recebimento", Icone.novo( "btGerar.gif" ) );

	/**
	 * Opens DLVincDocRec for one receivable listed in the table; it does nothing while the table
	 * is empty.
	 */
	private final JButton btVincular = new JButton( "Vincular pedidos/OS", Icone.novo( "btGerar.gif" ) );

	private final JLabel lbCab = new JLabel( " " );

	private final JLabel lbSituacao = new JLabel( " " );

	private final JLabel lbTotal = new JLabel( " " );

	private final ModeloParcelas modelo = new ModeloParcelas();

	private final JTable tab = new JTable( modelo );

	private final NumberFormat moeda = NumberFormat.getCurrencyInstance( new Locale( "pt", "BR" ) );

	private final SimpleDateFormat sdf = new SimpleDateFormat( "dd/MM/yyyy" );

	private int codCli = 0;

	/**
	 * The filial read from the order/OS row itself, used for the document side of the link rows
	 * and for the carregaParcelas subquery.
	 */
	private int codFilialPed = 0;

	private int codEmpVend = 0;

	private int codFilialVend = 0;

	private int codVend = 0;

	/**
	 * Defaults to zero when the column is NULL; any value not above zero blocks generation,
	 * otherwise the whole amount is written to VLRREC, VLRPARCREC and VLRAPAGREC.
	 */
	private BigDecimal vlrLiqPed = BigDecimal.ZERO;

	/**
	 * For an OS this holds COALESCE(DATAFECHAM, DTOS), not an emission date.
	 */
	private Date dtEmitPed = null;

	/**
	 * Takes precedence over dtEmitPed as the prefilled base date.
	 */
	private Date dtPagtoFat = null;

	private String statusPed = "";

	/**
	 * Client-level collection data; for an OS the query prefers the OS's own values and uses the
	 * client's only where the OS column is NULL.
	 */
	private int iCodTipoCobCli = 0;

	private String sCodBancoCli = "";

	private String sCodCartCobCli = "";

	/**
	 * Company defaults from SGPREFERE1, used only where the client value is 0 or empty.
	 */
	private int iCodTipoCobPad = 0;

	private String sCodBancoPad = "";

	private String sCodCartCobPad = "";

	private int iCodModBolPad = 0;

	/**
	 * Becomes true only after a successful commit in geraRecebimento; exposed by getGerou.
	 */
	private boolean bGerou = false;

	/**
	 * Set by the loaders, forced to false by carregaParcelas when any installment exists and after
	 * a generation; it drives atualizaBotao, focusLost and the guard in geraRecebimento.
	 */
	private boolean bPodeGerar = false; // pedido/OS apto a gerar, sem recebimento ainda.

	/**
	 * Recebimento de um pedido de venda.
	 * 
	 * @param cOrig   componente de origem (pai da tela).
	 * @param con     conexao com o banco.
	 * @param codPed  codigo do pedido.
	 */
	public DLRecebimentoPedido( Component cOrig, Connection con, int codPed ) {

		// Order path: bOS is false, so carregaPedido runs and the "O" type is never read.
		this( cOrig, con, codPed, false, "O" );
	}

	/**
	 * Recebimento de um pedido ou de uma ordem de servico.
	 * 
	 * @param cOrig    componente de origem (pai da tela).
	 * @param con      conexao com o banco.
	 * @param codPed   codigo do pedido ou da ordem de servico.
	 * @param bOS      true = recebimento de uma OS.
	 * @param tipoOS   tipo da ordem de servico (nulo assume "O").
	 */
	protected DLRecebimentoPedido( Component cOrig, Connection con, int codPed, boolean bOS, String tipoOS ) {

		super( cOrig );
		this.con = con;
		this.codPed = codPed;
		this.bOS = bOS;
		// A null OS type falls back to "O", which is then used as the TIPOOS filter in carregaOS.
		this.tipoOS = tipoOS == null ? "O" : tipoOS;
		setTitulo( bOS ? "Recebimento da OS " + codPed : "Recebimento do pedido " + codPed );
		setAtribos( 770, 600 );
		setToFrameLayout();
		montaListas();
		JPanelPad pnTop = new JPanelPad( 750, 205 );
		pnTop.setPreferredSize( new Dimension( 750, 205 ) );
		lbCab.setFont( new Font( "Arial", Font.BOLD, 12 ) );
		pnTop.adic( lbCab, 7, 0, 735, 20 );
		pnTop.adic( new JLabelPad( "Cód.Pl.pag." ), 7, 25, 100, 20 );
		pnTop.adic( txtCodPlanoPag, 7, 45, 100, 20 );
		pnTop.adic( new JLabelPad( "Descrição do Plano de pagamento" ), 110, 25, 250, 20 );
		pnTop.adic( txtDescPlanoPag, 110, 45, 255, 20 );
		pnTop.adic( new JLabelPad( "Cód.Tp.cob." ), 380, 25, 100, 20 );
		pnTop.adic( txtCodTipoCob, 380, 45, 100, 20 );
		pnTop.adic( new JLabelPad( "Descrição do Tipo de cobrança" ), 483, 25, 250, 20 );
		pnTop.adic( txtDescTipoCob, 483, 45, 259, 20 );
		pnTop.adic( new JLabelPad( "Cód.Banco" ), 7, 70, 100, 20 );
		pnTop.adic( txtCodBanco, 7, 90, 100, 20 );
		pnTop.adic( new JLabelPad( "Descrição do Banco" ), 110, 70, 250, 20 );
		pnTop.adic( txtDescBanco, 110, 90, 255, 20 );
		pnTop.adic( new JLabelPad( "Cód.Cart.cob." ), 380, 70, 100, 20 );
		pnTop.adic( txtCodCartCob, 380, 90, 100, 20 );
		pnTop.adic( new JLabelPad( "Descrição da Carteira de cobrança" ), 483, 70, 250, 20 );
		pnTop.adic( txtDescCartCob, 483, 90, 259, 20 );
		pnTop.adic( new JLabelPad( "Cód.Modelo" ), 7, 115, 100, 20 );
		pnTop.adic( txtCodModBol, 7, 135, 100, 20 );
		pnTop.adic( new JLabelPad( "Descrição do Modelo de Boleto/DP/Recibo" ), 110, 115, 250, 20 );
		pnTop.adic( txtDescModBol, 110, 135, 255, 20 );
		pnTop.adic( new JLabelPad( "Dt.Base Fatura" ), 380, 115, 100, 20 );
		pnTop.adic( txtDtBaseFatura, 380, 135, 100, 20 );
		pnTop.adic( btGerarRec, 495, 125, 247, 32 );
		lbSituacao.setFont( new Font( "Arial", Font.BOLD, 12 ) );
		pnTop.adic( lbSituacao, 7, 165, 735, 20 );
		pnTop.adic( new JLabelPad( "Parcelas do recebimento" ), 7, 185, 300, 20 );
		tab.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
		tab.setRowHeight( 22 );
		// Eight widths for the eight columns of ModeloParcelas; a longer array would ask the
		// column model for a column that does not exist.
		int[] larg = { 60, 60, 100, 110, 100, 200, 60, 60 };
		for ( int i = 0; i < larg.length; i++ ) {
			tab.getColumnModel().getColumn( i ).setPreferredWidth( larg[ i ] );
		}
		JScrollPane spn = new JScrollPane( tab );
		JPanelPad pnRod = new JPanelPad( JPanelPad.TP_JPANEL, new BorderLayout() );
		lbTotal.setFont( new Font( "Arial", Font.BOLD, 13 ) );
		pnRod.add( lbTotal, BorderLayout.CENTER );
		pnRod.add( btVincular, BorderLayout.EAST );
		pnRod.setPreferredSize( new Dimension( 100, 26 ) );
		JPanelPad pnCentro = new JPanelPad( JPanelPad.TP_JPANEL, new BorderLayout() );
		pnCentro.add( spn, BorderLayout.CENTER );
		pnCentro.add( pnRod, BorderLayout.SOUTH );
		c.add( pnTop, BorderLayout.NORTH );
		c.add( pnCentro, BorderLayout.CENTER );
		// Leaving the collection-type field refills bank, carteira and model (see focusLost).
		txtCodTipoCob.addFocusListener( this );
		btGerarRec.addActionListener( this );
		btVincular.addActionListener( this );
		btGerarRec.setToolTipText( bOS ? "Gera o recebimento (contas a receber) desta OS com os dados acima" : "Gera o recebimento (contas a receber) deste pedido com os dados acima" );
		// The order matters: the loader sets client values and bPodeGerar, the defaults are
		// fallbacks for preencheNovo, and carregaParcelas may clear bPodeGerar, so prefilling only
		// happens for a document with nothing linked yet; atualizaBotao runs last to reflect the
		// final flag.
		carregaPedido();
		getDadosPadraoCobranca();
		carregaParcelas();
		if ( bPodeGerar ) {
			preencheNovo();
		}
		atualizaBotao();
	}

	/**
	 * Binds each code field to its own read-only lookup list on con; each code field is marked as
	 * a foreign key whose description fields are filled by the same list.
	 */
	private void montaListas() {

		txtCodPlanoPag.setNomeCampo( "CodPlanoPag" );
		lcPlanoPag.add( new GuardaCampo( txtCodPlanoPag, "CodPlanoPag", "Cód.Pl.pag.", (byte) 1, false ) );
		lcPlanoPag.add( new GuardaCampo( txtDescPlanoPag, "DescPlanoPag", "Descrição do Plano de pagamento", (byte) -3, false ) );
		lcPlanoPag.montaSql( false, "PLANOPAG", "FN" );
		lcPlanoPag.setQueryCommit( false );
		lcPlanoPag.setReadOnly( true );
		lcPlanoPag.setConexao( con );
		txtCodPlanoPag.setTabelaExterna( lcPlanoPag );
		txtCodPlanoPag.setListaCampos( lcPlanoPag );
		txtDescPlanoPag.setListaCampos( lcPlanoPag );
		txtCodPlanoPag.setFK( true );
		txtCodTipoCob.setNomeCampo( "CodTipoCob" );
		lcTipoCob.add( new GuardaCampo( txtCodTipoCob, "CodTipoCob", "Cód.Tp.cob.", (byte) 1, false ) );
		lcTipoCob.add( new GuardaCampo( txtDescTipoCob, "DescTipoCob", "Descrição do Tipo de cobrança", (byte) -3, false ) );
		lcTipoCob.add( new GuardaCampo( txtTipoFEBRABAN, "TipoFEBRABAN", "Tipo FEBRABAN", (byte) -3, false ) );
		lcTipoCob.montaSql( false, "TIPOCOB", "FN" );
		lcTipoCob.setQueryCommit( false );
		lcTipoCob.setReadOnly( true );
		lcTipoCob.setConexao( con );
		txtCodTipoCob.setTabelaExterna( lcTipoCob );
		txtCodTipoCob.setListaCampos( lcTipoCob );
		txtDescTipoCob.setListaCampos( lcTipoCob );
		txtCodTipoCob.setFK( true );
		txtCodBanco.setNomeCampo( "CodBanco" );
		lcBanco.add( new GuardaCampo( txtCodBanco, "CodBanco", "Cód.Banco", (byte) 1, false ) );
		lcBanco.add( new GuardaCampo( txtDescBanco, "NomeBanco", "Nome do Banco", (byte) -3, false ) );
		// Because the bank lookup also carries CodModBol, loading a bank can overwrite the model
		// field.
		lcBanco.add( new GuardaCampo( txtCodModBol, "CodModBol", "Cód.M.bol.", (byte) -3, false ) );
		lcBanco.montaSql( false, "BANCO", "FN" );
		lcBanco.setQueryCommit( false );
		lcBanco.setReadOnly( true );
		lcBanco.setConexao( con );
		txtCodBanco.setTabelaExterna( lcBanco );
		txtCodBanco.setListaCampos( lcBanco );
		txtDescBanco.setListaCampos( lcBanco );
		txtCodBanco.setFK( true );
		txtCodCartCob.setNomeCampo( "CodCartCob" );
		lcCartCob.add( new GuardaCampo( txtCodCartCob, "CodCartCob", "Cód.Cart.cob.", (byte) 1, false ) );
		lcCartCob.add( new GuardaCampo( txtDescCartCob, "DescCartCob", "Desc.Cart.cobrança", (byte) -3, false ) );
		// The carteira lookup is restricted to the bank currently in txtCodBanco, so the bank must
		// be set before the carteira is loaded; preencheBancoCarteiraModelo keeps that order.
		lcCartCob.setDinWhereAdic( "CODBANCO = #S", txtCodBanco );
		lcCartCob.montaSql( false, "CARTCOB", "FN" );
		lcCartCob.setQueryCommit( false );
		lcCartCob.setReadOnly( true );
		lcCartCob.setConexao( con );
		txtCodCartCob.setTabelaExterna( lcCartCob );
		txtCodCartCob.setListaCampos( lcCartCob );
		txtDescCartCob.setListaCampos( lcCartCob );
		txtCodCartCob.setFK( true );
		txtCodModBol.setNomeCampo( "CodModBol" );
		lcModBol.add( new GuardaCampo( txtCodModBol, "CodModBol", "Cód.Modelo", (byte) 1, false ) );
		lcModBol.add( new GuardaCampo( txtDescModBol, "DescModBol", "Descrição do Modelo de Boleto/DP/Recibo", (byte) -3, false ) );
		lcModBol.montaSql( false, "MODBOLETO", "FN" );
		lcModBol.setQueryCommit( false );
		lcModBol.setReadOnly( true );
		lcModBol.setConexao( con );
		txtCodModBol.setTabelaExterna( lcModBol );
		txtCodModBol.setListaCampos( lcModBol );
		txtDescModBol.setListaCampos( lcModBol );
		txtCodModBol.setFK( true );
	}

	/**
	 * Commits when ok and rolls back otherwise, but only when auto-commit is off; with auto-commit
	 * on it does nothing. A failure here is only printed.
	 */
	private void fechaTransacao( boolean ok ) {

		try {
			if ( !con.getAutoCommit() ) {
				if ( ok ) {
					con.commit();
				}
				else {
					con.rollback();
				}
			}
		} catch ( SQLException err ) {
			err.printStackTrace();
		}
	}

	private void carregaPedido() {

		// OS mode is fully handled by carregaOS, including bPodeGerar and the reason label.
		if ( bOS ) {
			carregaOS();
			return;
		}
		// Stays null while every rule passes; the first rule that fails sets it, and that text is
		// the only one shown.
		String sMotivo = null;
		try {
			// Columns 16 and 17 count the order's items in VDITPEDIDO and its links to sales in
			// VDVENDAPED; both gate generation below.
			PreparedStatement ps = con.prepareStatement( "SELECT P.CODFILIAL, P.CODCLI, C.RAZCLI, C.ATIVOCLI, P.CODPLANOPAG, P.DTEMITPED, " + "P.DATAPAGTOFAT, P.VLRLIQPED, P.STATUSPED, P.CODEMPVD, P.CODFILIALVD, P.CODVEND, " + "C.CODTIPOCOB, C.CODBANCO, C.CODCARTCOB, " + "(SELECT COUNT(*) FROM VDITPEDIDO IP WHERE IP.CODEMP=P.CODEMP AND IP.CODFILIAL=P.CODFILIAL AND IP.CODPED=P.CODPED), " + "(SELECT COUNT(*) FROM VDVENDAPED VP WHERE VP.CODEMPPE=P.CODEMP AND VP.CODFILIALPE=P.CODFILIAL AND VP.CODPED=P.CODPED) " + "FROM VDPEDIDO P INNER JOIN VDCLIENTE C ON C.CODEMP=P.CODEMPCL AND C.CODFILIAL=P.CODFILIALCL AND C.CODCLI=P.CODCLI " + "WHERE P.CODEMP=? AND P.CODFILIAL=? AND P.CODPED=?" );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "VDPEDIDO" ) );
			ps.setInt( 3, codPed );
			ResultSet rs = ps.executeQuery();
			if ( rs.next() ) {
				codFilialPed = rs.getInt( 1 );
				codCli = rs.getInt( 2 );
				String sRazCli = rs.getString( 3 ) == null ? "" : rs.getString( 3 ).trim();
				boolean bAtivoCli = "S".equals( rs.getString( 4 ) );
				int iPlano = rs.getInt( 5 );
				dtEmitPed = rs.getDate( 6 );
				dtPagtoFat = rs.getDate( 7 );
				vlrLiqPed = rs.getBigDecimal( 8 ) == null ? BigDecimal.ZERO : rs.getBigDecimal( 8 );
				statusPed = rs.getString( 9 ) == null ? "" : rs.getString( 9 ).trim();
				codEmpVend = rs.getInt( 10 );
				codFilialVend = rs.getInt( 11 );
				codVend = rs.getInt( 12 );
				// getInt returns 0 for SQL NULL, so the string check makes a NULL read as 0
				// explicitly; the same holds for the trimmed bank and carteira codes.
				iCodTipoCobCli = rs.getString( 13 ) != null ? rs.getInt( 13 ) : 0;
				sCodBancoCli = rs.getString( 14 ) != null ? rs.getString( 14 ).trim() : "";
				sCodCartCobCli = rs.getString( 15 ) != null ? rs.getString( 15 ).trim() : "";
				int iItens = rs.getInt( 16 );
				int iVendas = rs.getInt( 17 );
				lbCab.setText( "Pedido " + codPed + "  -  Cliente " + codCli + " - " + sRazCli + "  -  Valor líquido: " + moeda.format( vlrLiqPed ) );
				// The order's plan is preloaded only when positive; otherwise the user must choose
				// one before generating.
				if ( iPlano > 0 ) {
					txtCodPlanoPag.setVlrInteger( iPlano );
					lcPlanoPag.carregaDados( false );
				}
				// Checked in this order: cancelled/unauthorised, not closed, no items, value not
				// above zero, already in a sale, inactive client. Example: status "F", 3 items,
				// 1500.00, no sale and ATIVOCLI "N" stops at the last check with the
				// inactive-client text.
				if ( "C".equals( statusPed ) || "N".equals( statusPed ) ) {
					sMotivo = "Pedido cancelado ou não autorizado: não é possível gerar o recebimento.";
				}
				else if ( !"F".equals( statusPed ) ) {
					sMotivo = "O pedido ainda não foi fechado: feche o pedido para gerar o recebimento.";
				}
				else if ( iItens <= 0 ) {
					sMotivo = "O pedido não tem itens.";
				}
				else if ( vlrLiqPed.signum() <= 0 ) {
					sMotivo = "O valor líquido do pedido é zero: não há o que receber.";
				}
				else if ( iVendas > 0 ) {
					sMotivo = "Este pedido já foi faturado em venda: o recebimento está na venda.";
				}
				else if ( !bAtivoCli ) {
					sMotivo = "O cliente do pedido está inativo: não é possível gerar o recebimento.";
				}
			}
			else {
				sMotivo = "Pedido não encontrado.";
			}
			rs.close();
			ps.close();
			// The read is committed even when a rule failed; only an SQL failure rolls back.
			fechaTransacao( true );
		} catch ( SQLException err ) {
			fechaTransacao( false );
			err.printStackTrace();
			// A failed query also blocks generation, with the driver message as the reason.
			sMotivo = "Erro ao carregar o pedido: " + err.getMessage();
		}
		// Generation is allowed only when no reason was set; the green or grey status text comes
		// later from carregaParcelas.
		bPodeGerar = sMotivo == null;
		if ( !bPodeGerar ) {
			lbSituacao.setForeground( new Color( 170, 0, 0 ) );
			lbSituacao.setText( sMotivo );
		}
	}

	/**
	 * Carrega os dados de uma ordem de servico para gerar o recebimento.
	 */
	private void carregaOS() {

		// Same pattern as carregaPedido: the first failing rule sets the reason, and null means
		// the OS may be billed.
		String sMotivo = null;
		try {
			// The COALESCEs let the OS's own collection type, bank and carteira override the
			// client's, and prefer the closing date over the OS date as the base date.
			PreparedStatement ps = con.prepareStatement( "SELECT O.CODFILIAL, O.CODCLI, C.RAZCLI, C.ATIVOCLI, O.CODPLANOPAG, " + "COALESCE(O.DATAFECHAM,O.DTOS), O.DATAPAGTOFAT, O.VLRLIQOS, O.STATUSOS, O.CODEMPVD, O.CODFILIALVD, O.CODVEND, " + "COALESCE(O.CODTIPOCOB,C.CODTIPOCOB), COALESCE(O.CODBANCO,C.CODBANCO), COALESCE(O.CODCARTCOB,C.CODCARTCOB), O.STATUSFIN, " + "(SELECT COUNT(*) FROM VDVENDAOS VO WHERE VO.CODEMPOS=O.CODEMP AND VO.CODFILIALOS=O.CODFILIAL AND VO.CODOS=O.CODOS) " + "FROM VDORDSERVICO O INNER JOIN VDCLIENTE C ON C.CODEMP=O.CODEMPCL AND C.CODFILIAL=O.CODFILIALCL AND C.CODCLI=O.CODCLI " + "WHERE O.CODEMP=? AND O.CODFILIAL=? AND O.TIPOOS=? AND O.CODOS=?" );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "VDORDSERVICO" ) );
			// The OS type is part of the key, so the same code under another type is not found.
			ps.setString( 3, tipoOS );
			ps.setInt( 4, codPed );
			ResultSet rs = ps.executeQuery();
			if ( rs.next() ) {
				codFilialPed = rs.getInt( 1 );
				codCli = rs.getInt( 2 );
				String sRazCli = rs.getString( 3 ) == null ? "" : rs.getString( 3 ).trim();
				boolean bAtivoCli = "S".equals( rs.getString( 4 ) );
				int iPlano = rs.getInt( 5 );
				dtEmitPed = rs.getDate( 6 );
				dtPagtoFat = rs.getDate( 7 );
				vlrLiqPed = rs.getBigDecimal( 8 ) == null ? BigDecimal.ZERO : rs.getBigDecimal( 8 );
				statusPed = rs.getString( 9 ) == null ? "" : rs.getString( 9 ).trim();
				codEmpVend = rs.getInt( 10 );
				codFilialVend = rs.getInt( 11 );
				codVend = rs.getInt( 12 );
				iCodTipoCobCli = rs.getString( 13 ) != null ? rs.getInt( 13 ) : 0;
				sCodBancoCli = rs.getString( 14 ) != null ? rs.getString( 14 ).trim() : "";
				sCodCartCobCli = rs.getString( 15 ) != null ? rs.getString( 15 ).trim() : "";
				String sStatusFin = rs.getString( 16 ) == null ? "" : rs.getString( 16 ).trim();
				int iVendas = rs.getInt( 17 );
				lbCab.setText( "OS " + codPed + "  -  Cliente " + codCli + " - " + sRazCli + "  -  Valor líquido: " + moeda.format( vlrLiqPed ) );
				if ( iPlano > 0 ) {
					txtCodPlanoPag.setVlrInteger( iPlano );
					lcPlanoPag.carregaDados( false );
				}
				// Rules in order: cancelled ("CA"), warranty ("GA"), not closed (anything but
				// "OF"), value not above zero, already in a sale, inactive client, financial
				// status "P".
				if ( "CA".equals( statusPed ) ) {
					sMotivo = "OS cancelada: não é possível gerar o recebimento.";
				}
				else if ( "GA".equals( statusPed ) ) {
					sMotivo = "OS em garantia: não há cobrança para gerar o recebimento.";
				}
				else if ( !"OF".equals( statusPed ) ) {
					sMotivo = "A OS ainda não foi fechada: feche a OS para gerar o recebimento.";
				}
				else if ( vlrLiqPed.signum() <= 0 ) {
					sMotivo = "O valor líquido da OS é zero: não há o que receber.";
				}
				else if ( iVendas > 0 ) {
					sMotivo = "Esta OS já foi faturada em venda: o recebimento está na venda.";
				}
				else if ( !bAtivoCli ) {
					sMotivo = "O cliente da OS está inativo: não é possível gerar o recebimento.";
				}
				else if ( "P".equals( sStatusFin ) ) {
					sMotivo = "Esta OS já está paga (situação financeira Paga): não há recebimento a gerar.";
				}
			}
			else {
				sMotivo = "OS não encontrada.";
			}
			rs.close();
			ps.close();
			// verifica se a OS ja tem recebimento gerado, quando FNRECEBER tem a coluna CODOS.
			if ( sMotivo == null ) {
				// Reads Firebird's system table to see whether FNRECEBER has a CODOS column; when
				// it does not, the duplicate check below is skipped and only the link table guards
				// against a second receivable.
				PreparedStatement psC = con.prepareStatement( "SELECT COUNT(*) FROM RDB$RELATION_FIELDS WHERE RDB$RELATION_NAME='FNRECEBER' AND RDB$FIELD_NAME='CODOS'" );
				ResultSet rsC = psC.executeQuery();
				boolean bColuna = rsC.next() && rsC.getInt( 1 ) > 0;
				rsC.close();
				psC.close();
				if ( bColuna ) {
					// Counts receivables tied to this OS through their own
					// CODEMPOS/CODFILIALOS/CODOS columns; one or more blocks generation.
					PreparedStatement psL = con.prepareStatement( "SELECT COUNT(*) FROM FNRECEBER WHERE CODEMP=? AND CODEMPOS=? AND CODFILIALOS=? AND CODOS=?" );
					psL.setInt( 1, Aplicativo.iCodEmp );
					psL.setInt( 2, Aplicativo.iCodEmp );
					psL.setInt( 3, codFilialPed );
					psL.setInt( 4, codPed );
					ResultSet rsL = psL.executeQuery();
					if ( rsL.next() && rsL.getInt( 1 ) > 0 ) {
						sMotivo = "Esta OS já tem recebimento gerado (fechamento da OS): consulte no contas a receber.";
					}
					rsL.close();
					psL.close();
				}
			}
			fechaTransacao( true );
		} catch ( SQLException err ) {
			fechaTransacao( false );
			err.printStackTrace();
			sMotivo = "Erro ao carregar a OS: " + err.getMessage();
		}
		bPodeGerar = sMotivo == null;
		if ( !bPodeGerar ) {
			lbSituacao.setForeground( new Color( 170, 0, 0 ) );
			lbSituacao.setText( sMotivo );
		}
	}

	/**
	 * No SGPREFERE1 row leaves every default at 0 or empty; a failure is only printed, so the form
	 * is simply not prefilled from defaults.
	 */
	private void getDadosPadraoCobranca() {

		try {
			PreparedStatement ps = con.prepareStatement( "SELECT CODTIPOCOB, CODMODBOL, CODBANCO, CODCARTCOB " + "FROM SGPREFERE1 WHERE CODEMP=? AND CODFILIAL=?" );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "SGPREFERE1" ) );
			ResultSet rs = ps.executeQuery();
			if ( rs.next() ) {
				// Same NULL-to-0/empty handling as the document loaders, reading by column name.
				iCodTipoCobPad = rs.getString( "CODTIPOCOB" ) != null ? rs.getInt( "CODTIPOCOB" ) : 0;
				sCodBancoPad = rs.getString( "CODBANCO" ) != null ? rs.getString( "CODBANCO" ).trim() : "";
				sCodCartCobPad = rs.getString( "CODCARTCOB" ) != null ? rs.getString( "CODCARTCOB" ).trim() : "";
				iCodModBolPad = rs.getString( "CODMODBOL" ) != null ? rs.getInt( "CODMODBOL" ) : 0;
			}
			rs.close();
			ps.close();
			fechaTransacao( true );
		} catch ( SQLException err ) {
			fechaTransacao( false );
			err.printStackTrace();
		}
	}

	private void preencheNovo() {

		// Base date picks payment date, then emission (or OS closing) date, then today.
		Date dtBase = dtPagtoFat != null ? dtPagtoFat : dtEmitPed;
		if ( dtBase == null ) {
			dtBase = new Date();
		}
		txtDtBaseFatura.setVlrDate( dtBase );
		// Client value wins over the default. Example: client 0 and default 3 gives type 3; client
		// 0 and default 0 leaves the field empty and loads nothing.
		int iCodTipoCob = iCodTipoCobCli > 0 ? iCodTipoCobCli : iCodTipoCobPad;
		if ( iCodTipoCob > 0 ) {
			txtCodTipoCob.setVlrInteger( iCodTipoCob );
			lcTipoCob.carregaDados( false );
		}
		// true bypasses the FEBRABAN "00" test, so a new form is always offered bank, carteira and
		// model.
		preencheBancoCarteiraModelo( true );
	}

	/**
	 * Fills only fields that are still empty, so values already typed are kept. The bank is loaded
	 * before the carteira because the carteira lookup filters by bank.
	 */
	private void preencheBancoCarteiraModelo( boolean bSempre ) {

		// so preenche automatico quando o tipo de cobranca nao for FEBRABAN '00', salvo se bSempre.
		if ( !bSempre && "00".equals( txtTipoFEBRABAN.getVlrString().trim() ) ) {
			return;
		}
		if ( txtCodBanco.getVlrString().trim().equals( "" ) ) {
			// The client's bank wins over the company default; an empty result leaves the field
			// empty and skips the lookup.
			txtCodBanco.setVlrString( !sCodBancoCli.equals( "" ) ? sCodBancoCli : sCodBancoPad );
			if ( !txtCodBanco.getVlrString().trim().equals( "" ) ) {
				lcBanco.carregaDados( false );
			}
		}
		if ( txtCodCartCob.getVlrString().trim().equals( "" ) ) {
			txtCodCartCob.setVlrString( !sCodCartCobCli.equals( "" ) ? sCodCartCobCli : sCodCartCobPad );
			if ( !txtCodCartCob.getVlrString().trim().equals( "" ) ) {
				lcCartCob.carregaDados( false );
			}
		}
		// The default model is a last resort, since loading the bank may already have put its own
		// CodModBol there.
		if ( txtCodModBol.getVlrString().trim().equals( "" ) && iCodModBolPad > 0 ) {
			txtCodModBol.setVlrInteger( iCodModBolPad );
		}
		// Loads the description for whatever model ended up in the field, whether it came from the
		// bank or the default.
		if ( !txtCodModBol.getVlrString().trim().equals( "" ) ) {
			lcModBol.carregaDados( false );
		}
	}

	public void focusGained( FocusEvent fevt ) {
	}

	/**
	 * Acts only while generation is allowed and a type was entered; passing false lets a type
	 * whose FEBRABAN code is "00" skip the auto-fill.
	 */
	public void focusLost( FocusEvent fevt ) {

		if ( fevt.getSource() == txtCodTipoCob && bPodeGerar && !txtCodTipoCob.getVlrString().trim().equals( "" ) ) {
			preencheBancoCarteiraModelo( false );
		}
	}

	/**
	 * One FNITRECEBER installment as shown in the table; status already holds the readable text
	 * from descStatus.
	 */
	private static class Parc {

		int codRec;

		int nParc;

		Date vencto;

		BigDecimal valor = BigDecimal.ZERO;

		String status = "";

		String tipoCob = "";

		String banco = "";

		String cart = "";

	}

	/**
	 * Lists the installments of every receivable linked to this document and derives the status
	 * line from them; the ORDER BY on CODREC keeps the rows of each receivable together, which the
	 * distinct-receivable count relies on.
	 */
	private void carregaParcelas() {

		List<Parc> lista = new ArrayList<Parc>();
		BigDecimal total = BigDecimal.ZERO;
		int iRecs = 0;
		int iUltimoRec = 0;
		try {
			// Parameters 1 and 2 filter FNITRECEBER, and 3 to 7 fill the link subquery for
			// FNRECEBEROS or FNRECEBERPED, with the document filial taken from the loaded row.
			PreparedStatement ps = con.prepareStatement( "SELECT I.CODREC, I.NPARCITREC, I.DTVENCITREC, I.VLRPARCITREC, I.STATUSITREC, " + "(SELECT T.DESCTIPOCOB FROM FNTIPOCOB T WHERE T.CODEMP=I.CODEMPTC AND T.CODFILIAL=I.CODFILIALTC AND T.CODTIPOCOB=I.CODTIPOCOB), " + "I.CODBANCO, I.CODCARTCOB FROM FNITRECEBER I " + "WHERE I.CODEMP=? AND I.CODFILIAL=? AND I.CODREC IN " + ( bOS ? "(SELECT RP.CODREC FROM FNRECEBEROS RP WHERE RP.CODEMP=? AND RP.CODFILIAL=? AND RP.CODEMPOS=? AND RP.CODFILIALOS=? AND RP.CODOS=?) " : "(SELECT RP.CODREC FROM FNRECEBERPED RP WHERE RP.CODEMP=? AND RP.CODFILIAL=? AND RP.CODEMPPE=? AND RP.CODFILIALPE=? AND RP.CODPED=?) " ) + "ORDER BY I.CODREC, I.NPARCITREC" );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "FNITRECEBER" ) );
			ps.setInt( 3, Aplicativo.iCodEmp );
			ps.setInt( 4, ListaCampos.getMasterFilial( "FNRECEBER" ) );
			ps.setInt( 5, Aplicativo.iCodEmp );
			ps.setInt( 6, codFilialPed );
			ps.setInt( 7, codPed );
			ResultSet rs = ps.executeQuery();
			while ( rs.next() ) {
				Parc p = new Parc();
				p.codRec = rs.getInt( 1 );
				p.nParc = rs.getInt( 2 );
				p.vencto = rs.getDate( 3 );
				p.valor = rs.getBigDecimal( 4 ) == null ? BigDecimal.ZERO : rs.getBigDecimal( 4 );
				p.status = descStatus( rs.getString( 5 ) );
				p.tipoCob = rs.getString( 6 ) == null ? "" : rs.getString( 6 ).trim();
				p.banco = rs.getString( 7 ) == null ? "" : rs.getString( 7 ).trim();
				p.cart = rs.getString( 8 ) == null ? "" : rs.getString( 8 ).trim();
				// Counts receivables by watching CODREC change. Example: rows (10,1), (10,2),
				// (12,1) give iRecs 2 and iUltimoRec 12.
				if ( p.codRec != iUltimoRec ) {
					iRecs++;
					iUltimoRec = p.codRec;
				}
				total = total.add( p.valor );
				lista.add( p );
			}
			rs.close();
			ps.close();
			fechaTransacao( true );
		} catch ( SQLException err ) {
			// Rows read before a failure stay in the list and are still shown.
			fechaTransacao( false );
			err.printStackTrace();
		}
		modelo.setLista( lista );
		lbTotal.setText( lista.isEmpty() ? " " : "  " + lista.size() + " parcela(s)  -  Total: " + moeda.format( total ) );
		// Any linked installment locks generation and replaces a red reason with the green
		// "already generated" text.
		if ( !lista.isEmpty() ) {
			bPodeGerar = false;
			lbSituacao.setForeground( new Color( 0, 100, 0 ) );
			// With one receivable it names its number, as in "Recebimento nº 10 ..."; otherwise it
			// states the count.
			lbSituacao.setText( iRecs == 1 ? "Recebimento nº " + iUltimoRec + " já gerado para " + ( bOS ? "esta OS." : "este pedido." ) : ( bOS ? "Esta OS já tem " : "Este pedido já tem " ) + iRecs + " recebimentos gerados." );
		}
		else if ( bPodeGerar ) {
			lbSituacao.setForeground( Color.DARK_GRAY );
			lbSituacao.setText( "Recebimento ainda não gerado. Confira os dados e pressione \"Gerar recebimento\"." );
		}
	}

	/**
	 * Maps "R1" to "A receber" and "RP" to "Recebida"; other codes come back trimmed, and null
	 * becomes an empty string.
	 */
	private String descStatus( String s ) {

		s = s == null ? "" : s.trim();
		if ( "R1".equals( s ) ) {
			return "A receber";
		}
		if ( "RP".equals( s ) ) {
			return "Recebida";
		}
		return s;
	}

	/**
	 * Enables the button and the six inputs together from bPodeGerar.
	 */
	private void atualizaBotao() {

		btGerarRec.setEnabled( bPodeGerar );
		txtCodPlanoPag.setAtivo( bPodeGerar );
		txtCodTipoCob.setAtivo( bPodeGerar );
		txtCodBanco.setAtivo( bPodeGerar );
		txtCodCartCob.setAtivo( bPodeGerar );
		txtCodModBol.setAtivo( bPodeGerar );
		txtDtBaseFatura.setAtivo( bPodeGerar );
	}

	/**
	 * Indica se o recebimento foi gerado nesta abertura (para quem abriu a tela saber do resultado).
	 */
	public boolean getGerou() {

		return bGerou;
	}

	/**
	 * Takes the next receivable number from SPGERANUM for the company, the receivable filial and
	 * the 'RC' key; it runs on the caller's connection, inside geraRecebimento's transaction.
	 */
	private int proximoCodRec( int iFilialRec ) throws SQLException {

		PreparedStatement ps = con.prepareStatement( "SELECT ISEQ FROM SPGERANUM(?,?,'RC')" );
		ps.setInt( 1, Aplicativo.iCodEmp );
		ps.setInt( 2, iFilialRec );
		ResultSet rs = ps.executeQuery();
		rs.next();
		int iRet = rs.getInt( 1 );
		rs.close();
		ps.close();
		return iRet;
	}

	private void geraRecebimento() {

		// Guards against a click after a receivable already exists, since carregaParcelas clears
		// the flag.
		if ( !bPodeGerar ) {
			return;
		}
		// Checks run in this order: plan, base date, then bank when a carteira is given. Each
		// failure focuses the offending field and writes nothing.
		int iPlano = txtCodPlanoPag.getVlrInteger() == null ? 0 : txtCodPlanoPag.getVlrInteger().intValue();
		if ( iPlano <= 0 ) {
			Funcoes.mensagemInforma( this, "Informe o plano de pagamento!" );
			txtCodPlanoPag.requestFocus();
			return;
		}
		if ( txtDtBaseFatura.getVlrDate() == null ) {
			Funcoes.mensagemInforma( this, "Informe a data base do faturamento!" );
			txtDtBaseFatura.requestFocus();
			return;
		}
		String sBanco = txtCodBanco.getVlrString().trim();
		String sCart = txtCodCartCob.getVlrString().trim();
		// A carteira needs its bank, since the carteira lookup and the bank columns are tied
		// together.
		if ( !sCart.equals( "" ) && sBanco.equals( "" ) ) {
			Funcoes.mensagemInforma( this, "Informe o banco da carteira de cobrança!" );
			txtCodBanco.requestFocus();
			return;
		}
		int iTipoCob = txtCodTipoCob.getVlrInteger() == null ? 0 : txtCodTipoCob.getVlrInteger().intValue();
		java.sql.Date dtBase = new java.sql.Date( txtDtBaseFatura.getVlrDate().getTime() );
		// Saved so the finally block can restore the connection's mode on every exit path,
		// including the early returns below.
		boolean bAuto = true;
		try {
			bAuto = con.getAutoCommit();
			// verifica se o plano de pagamento tem parcelas.
			PreparedStatement psPl = con.prepareStatement( "SELECT PARCPLANOPAG FROM FNPLANOPAG WHERE CODEMP=? AND CODFILIAL=? AND CODPLANOPAG=?" );
			psPl.setInt( 1, Aplicativo.iCodEmp );
			psPl.setInt( 2, ListaCampos.getMasterFilial( "FNPLANOPAG" ) );
			psPl.setInt( 3, iPlano );
			ResultSet rsPl = psPl.executeQuery();
			int iParcPlano = rsPl.next() ? rsPl.getInt( 1 ) : 0;
			rsPl.close();
			psPl.close();
			// The plan read is committed before the confirmation dialog, so no transaction stays
			// open while the user decides.
			fechaTransacao( true );
			// A plan with zero (or missing) installments stops generation. The count otherwise
			// only appears in the confirmation text.
			if ( iParcPlano <= 0 ) {
				Funcoes.mensagemInforma( this, "O plano de pagamento não tem parcelas: escolha outro plano." );
				txtCodPlanoPag.requestFocus();
				return;
			}
			String[] opcoes = { "Sim", "Não" };
			// "Sim" is option index 0, which equals YES_OPTION; "Não" or closing the dialog
			// cancels.
			if ( JOptionPane.showOptionDialog( this, "Gerar o recebimento " + ( bOS ? "da OS " : "do pedido " ) + codPed + " no valor de " + moeda.format( vlrLiqPed ) + "\n" + "em " + iParcPlano + " parcela(s), com data base " + sdf.format( dtBase ) + "?", "Confirmação", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, opcoes, opcoes[ 0 ] ) != JOptionPane.YES_OPTION ) {
				return;
			}
			bAuto = con.getAutoCommit();
			// From here the filial lookup, the number, the FNRECEBER insert and the link insert
			// form one transaction, committed together or rolled back in the catch.
			con.setAutoCommit( false );
			// filial do recebimento, dada por SGRETFILIAL para FNRECEBER.
			PreparedStatement psF = con.prepareStatement( "SELECT ICODFILIAL FROM SGRETFILIAL(?, 'FNRECEBER')" );
			psF.setInt( 1, Aplicativo.iCodEmp );
			ResultSet rsF = psF.executeQuery();
			rsF.next();
			int iFilialRec = rsF.getInt( 1 );
			rsF.close();
			psF.close();
			int iCodRec = proximoCodRec( iFilialRec );
			StringBuilder sql = new StringBuilder();
			sql.append( "INSERT INTO FNRECEBER (CODEMP, CODFILIAL, CODREC, CODEMPTC, CODFILIALTC, CODTIPOCOB, " );
			sql.append( "CODEMPPG, CODFILIALPG, CODPLANOPAG, CODEMPCL, CODFILIALCL, CODCLI, CODEMPVD, CODFILIALVD, CODVEND, " );
			sql.append( "VLRREC, VLRDESCREC, VLRMULTAREC, VLRJUROSREC, VLRPARCREC, VLRPAGOREC, VLRAPAGREC, " );
			sql.append( "DATAREC, STATUSREC, VLRCOMIREC, DOCREC, OBSREC, CODEMPBO, CODFILIALBO, CODBANCO, CODEMPCB, CODFILIALCB, CODCARTCOB) " );
			// The literals fix discount, fine, interest, paid amount and commission at zero and
			// the status at 'R1', which descStatus shows as "A receber".
			sql.append( "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,0,0,0,?,0,?,?,'R1',0,?,?,?,?,?,?,?,?)" );
			PreparedStatement ps = con.prepareStatement( sql.toString() );
			int i = 1;
			ps.setInt( i++, Aplicativo.iCodEmp ); // CODEMP
			ps.setInt( i++, iFilialRec ); // CODFILIAL
			ps.setInt( i++, iCodRec ); // CODREC
			// Each optional foreign key (collection type, seller, bank, carteira) is written as
			// its company/filial/code triple, or as three NULLs, so the placeholder count stays
			// the same either way.
			if ( iTipoCob > 0 ) {
				ps.setInt( i++, Aplicativo.iCodEmp );
				ps.setInt( i++, ListaCampos.getMasterFilial( "FNTIPOCOB" ) );
				ps.setInt( i++, iTipoCob );
			}
			else {
				ps.setNull( i++, Types.INTEGER );
				ps.setNull( i++, Types.SMALLINT );
				ps.setNull( i++, Types.INTEGER );
			}
			ps.setInt( i++, Aplicativo.iCodEmp ); // CODEMPPG
			ps.setInt( i++, ListaCampos.getMasterFilial( "FNPLANOPAG" ) ); // CODFILIALPG
			ps.setInt( i++, iPlano ); // CODPLANOPAG
			ps.setInt( i++, Aplicativo.iCodEmp ); // CODEMPCL
			// The client filial comes from getMasterFilial, not from the order or OS row.
			ps.setInt( i++, ListaCampos.getMasterFilial( "VDCLIENTE" ) ); // CODFILIALCL (do cliente)
			ps.setInt( i++, codCli );
			if ( codVend > 0 ) {
				ps.setInt( i++, codEmpVend );
				ps.setInt( i++, codFilialVend );
				ps.setInt( i++, codVend );
			}
			else {
				ps.setNull( i++, Types.INTEGER );
				ps.setNull( i++, Types.SMALLINT );
				ps.setNull( i++, Types.INTEGER );
			}
			// The whole net value goes into three columns. Example: 1500.00 gives VLRREC,
			// VLRPARCREC and VLRAPAGREC all 1500.00.
			ps.setBigDecimal( i++, vlrLiqPed ); // VLRREC
			ps.setBigDecimal( i++, vlrLiqPed ); // VLRPARCREC
			ps.setBigDecimal( i++, vlrLiqPed ); // VLRAPAGREC
			ps.setDate( i++, dtBase ); // DATAREC
			ps.setInt( i++, codPed ); // DOCREC
			ps.setString( i++, bOS ? "REF. OS No. " + codPed : "REF. AO PEDIDO " + codPed ); // OBSREC
			if ( !sBanco.equals( "" ) ) {
				ps.setInt( i++, Aplicativo.iCodEmp ); // CODEMPBO
				ps.setInt( i++, ListaCampos.getMasterFilial( "FNBANCO" ) ); // CODFILIALBO
				ps.setString( i++, sBanco ); // CODBANCO
			}
			else {
				ps.setNull( i++, Types.INTEGER );
				ps.setNull( i++, Types.SMALLINT );
				ps.setNull( i++, Types.CHAR );
			}
			if ( !sCart.equals( "" ) ) {
				ps.setInt( i++, Aplicativo.iCodEmp ); // CODEMPCB
				ps.setInt( i++, ListaCampos.getMasterFilial( "FNCARTCOB" ) ); // CODFILIALCB
				ps.setString( i++, sCart ); // CODCARTCOB
			}
			else {
				ps.setNull( i++, Types.INTEGER );
				ps.setNull( i++, Types.SMALLINT );
				ps.setNull( i++, Types.CHAR );
			}
			ps.executeUpdate();
			ps.close();
			// vincula o recebimento ao pedido (FNRECEBERPED) ou a ordem de servico (FNRECEBEROS).
			PreparedStatement psV = con.prepareStatement( bOS ? "INSERT INTO FNRECEBEROS (CODEMP, CODFILIAL, CODREC, CODITREC, CODEMPOS, CODFILIALOS, CODOS) VALUES (?,?,?,?,?,?,?)" : "INSERT INTO FNRECEBERPED (CODEMP, CODFILIAL, CODREC, CODITREC, CODEMPPE, CODFILIALPE, CODPED) VALUES (?,?,?,?,?,?,?)" );
			psV.setInt( 1, Aplicativo.iCodEmp );
			psV.setInt( 2, iFilialRec );
			psV.setInt( 3, iCodRec );
			// The link row always uses CODITREC 1.
			psV.setInt( 4, 1 );
			psV.setInt( 5, Aplicativo.iCodEmp );
			psV.setInt( 6, codFilialPed );
			psV.setInt( 7, codPed );
			psV.executeUpdate();
			psV.close();
			// Only after this commit is the result marked as done. The table is reloaded, and the
			// message reports however many FNITRECEBER rows the reload found for the link.
			con.commit();
			bGerou = true;
			bPodeGerar = false;
			carregaParcelas();
			atualizaBotao();
			Funcoes.mensagemInforma( this, "Recebimento " + iCodRec + " gerado com " + modelo.getRowCount() + " parcela(s)." );
		} catch ( SQLException err ) {
			// Undoes any rows already inserted in this attempt before reporting the error.
			try {
				con.rollback();
			} catch ( SQLException err2 ) {
				err2.printStackTrace();
			}
			err.printStackTrace();
			Funcoes.mensagemErro( this, "Erro ao gerar o recebimento!\n" + err.getMessage(), true, con, err );
		} finally {
			try {
				// Restores the mode saved before the transaction, whether the attempt committed,
				// failed or returned early.
				con.setAutoCommit( bAuto );
			} catch ( SQLException err ) {
				err.printStackTrace();
			}
		}
	}

	public void actionPerformed( ActionEvent evt ) {

		if ( evt.getSource() == btGerarRec ) {
			geraRecebimento();
		}
		else if ( evt.getSource() == btVincular && modelo.getRowCount() > 0 ) {
			// o recebimento da parcela escolhida (ou da primeira) pode cobrir outros pedidos e OS do cliente
			DLVincDocRec dl = new DLVincDocRec( this, con, modelo.lista.get( Math.max( tab.getSelectedRow(), 0 ) ).codRec );
			dl.setVisible( true );
			dl.dispose();
		}
		else {
			// Any other action goes to the base dialog.
			super.actionPerformed( evt );
		}
	}

	/**
	 * Read-only table model over a list of Parc. It is an inner class so it can use the dialog's
	 * date and currency formats.
	 */
	private class ModeloParcelas extends AbstractTableModel {

		private static final long serialVersionUID = 1L;

		private final String[] cols = { "Rec.", "Parc.", "Vencimento", "Valor", "Situação", "Tipo de cobrança", "Banco", "Cart." };

		/**
		 * Also read directly by actionPerformed to find the receivable of the chosen row.
		 */
		private List<Parc> lista = new ArrayList<Parc>();

		void setLista( List<Parc> l ) {

			// Keeps the given list itself rather than a copy, then tells the table to redraw
			// everything.
			lista = l;
			fireTableDataChanged();
		}

		public int getRowCount() {

			return lista.size();
		}

		public int getColumnCount() {

			return cols.length;
		}

		public String getColumnName( int col ) {

			return cols[ col ];
		}

		/**
		 * Formats each cell for display: date as dd/MM/yyyy (empty when NULL) and value as
		 * Brazilian currency. The default branch covers column 7, the carteira.
		 */
		public Object getValueAt( int row, int col ) {

			Parc p = lista.get( row );
			switch ( col ) {
				case 0:
					return p.codRec;
				case 1:
					return p.nParc;
				case 2:
					return p.vencto == null ? "" : sdf.format( p.vencto );
				case 3:
					return moeda.format( p.valor );
				case 4:
					return p.status;
				case 5:
					return p.tipoCob;
				case 6:
					return p.banco;
				default:
					return p.cart;
			}
		}
	}
}
