/*
 * Dialog for closing an order: it shows the order's gross product value and item discounts, lets
 * the user set a global discount and an addition (each as a percent or a value), choose a payment
 * plan, split the net amount into cash and term values, and pick a situation. The constructor
 * loads the payment plans into parallel vectors and builds the screen. setConexao must then bind
 * the lookups, and setVisible uses that connection to lock editing when the order is already
 * closed. Leaving a discount or addition field, or changing the plan, recomputes the net and puts
 * all of it in cash or term according to the plan's indicator. OK passes only if the consumer and
 * sum checks pass, and getValores hands the caller a fixed 17-slot array.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.funcoes.FuncoesPedidos;
import erp.telas.Aplicativo;
import erp.telas.EDialogo;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Vector;

import org.freedom.acao.CarregaEvent;
import org.freedom.acao.CarregaListener;
import org.freedom.acao.RadioGroupEvent;
import org.freedom.acao.RadioGroupListener;
import org.freedom.componentes.GuardaCampo;
import org.freedom.componentes.JCheckBoxPad;
import org.freedom.componentes.JComboBoxPad;
import org.freedom.componentes.JLabelPad;
import org.freedom.componentes.JRadioGroup;
import org.freedom.componentes.JTextFieldFK;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;

public class DLFechaPed extends EDialogo implements FocusListener, CarregaListener, RadioGroupListener {
	private static final long serialVersionUID = 1L;
	/**
	 * Read once when the class is initialized, so a later change to Aplicativo.casasDecFin does
	 * not change the scale used in the calculations below.
	 */
	private static final int SCALE_CALC = Aplicativo.casasDecFin;
	private static final RoundingMode ROUND_MODE = RoundingMode.HALF_UP;

	private JTextFieldPad txtCodPed = new JTextFieldPad( 4, 8, 0 );
	private JTextFieldPad txtVlrProdPed = new JTextFieldPad( 7, 15, 2 );

	private JTextFieldPad txtVlrTotDescItens = new JTextFieldPad( 7, 15, 2 );

	private JTextFieldPad txtPercDescPed = new JTextFieldPad( 7, 6, 2 );
	private JTextFieldPad txtVlrDescPed = new JTextFieldPad( 7, 15, 2 );
	private JTextFieldPad txtPercAdicPed = new JTextFieldPad( 7, 6, 2 );
	private JTextFieldPad txtVlrAdicPed = new JTextFieldPad( 7, 15, 2 );
	private JTextFieldPad txtVlrLiqPed = new JTextFieldPad( 7, 15, 2 );
	private JTextFieldPad txtVlrAVista = new JTextFieldPad( 7, 15, 2 );
	private JTextFieldPad txtVlrAPrazo = new JTextFieldPad( 7, 15, 2 );
	private JTextFieldPad txtCodPlanoPag = new JTextFieldPad( 4, 8, 0 );
	private JTextFieldPad txtApOSPlanoPag = new JTextFieldPad( 0, 1, 0 );
	private JTextFieldFK txtDescPlanoPag = new JTextFieldFK( 0, 40, 0 );
	private JTextFieldPad txtCodAtend = new JTextFieldPad( 4, 8, 0 );
	private JTextFieldFK txtDescAtend = new JTextFieldFK( 0, 40, 0 );
	private JTextFieldPad txtCodTipoCob = new JTextFieldPad( 4, 8, 0 );
	private JTextFieldFK txtDescTipoCob = new JTextFieldFK( 0, 40, 0 );
	private JTextFieldPad txtCodBanco = new JTextFieldPad( 0, 3, 0 );
	private JTextFieldFK txtDescBanco = new JTextFieldFK( 0, 40, 0 );
	private JTextFieldPad txtCodCartCob = new JTextFieldPad( 0, 2, 0 );
	private JTextFieldFK txtDescCartCob = new JTextFieldFK( 0, 50, 0 );
	private JCheckBoxPad cbGeraReceber = new JCheckBoxPad( "Gerar recebimento?", "S", "N" );

	private Vector<String> vSituacaoPedLab = new Vector<String>();
	private Vector<String> vSituacaoPedVal = new Vector<String>();
	private JRadioGroup<String, String> rgSituacaoPed = null;
	private Vector<Integer> vCodPlanoPag = new Vector<Integer>();
	private Vector<String> vDescPlanoPag = new Vector<String>();
	private Vector<String> vIndFormaPag = new Vector<String>();
	private Vector<String> vFormaPag = new Vector<String>();
	private JComboBoxPad cbPlanoPag = null;
	private ListaCampos lcPlanoPag = new ListaCampos( this, "PG" );
	private ListaCampos lcTipoCob = new ListaCampos( this, "TC" );
	private ListaCampos lcBanco = new ListaCampos( this, "BO" );
	private ListaCampos lcCartCob = new ListaCampos( this, "CB" );
	private ListaCampos lcAtend = new ListaCampos( this, "AE" );

	/**
	 * Base figures fixed at construction; every net-value formula starts from bVlrProd minus
	 * bVlrTotDescItens.
	 */
	private BigDecimal bVlrProd = BigDecimal.ZERO;
	private BigDecimal bVlrTotDescItens = BigDecimal.ZERO;
	/**
	 * Last-seen values of the discount percent, discount value and addition value; calcValor
	 * compares the fields against them to tell whether the user changed something.
	 */
	private BigDecimal bPercDescAnt = BigDecimal.ZERO;
	private BigDecimal bVlrDescAnt = BigDecimal.ZERO;
	private BigDecimal bVlrAdicAnt = BigDecimal.ZERO;
	private boolean bTestaAtend = false;
	/**
	 * When true, a positive term value is refused on OK unless the plan's payment form is released
	 * for consumers.
	 */
	private boolean bConsumidor = false;

	/**
	 * Null amounts from the caller are shown as zero. The cash, term and net values are displayed
	 * as passed in, not recomputed, until a discount or addition field loses focus or the plan
	 * changes.
	 */
	public DLFechaPed( Component cOrig, Integer iCodPed, boolean bDIt,
										 BigDecimal bdVlrProd, BigDecimal bdVlrTotDescItens,
										 BigDecimal bdPercDesc, BigDecimal bdVlrDesc,
										 BigDecimal bdPercAdic, BigDecimal bdVlrAdic,
										 Integer iCodPlanoPag, Integer iCodTipoCob,
										 String sCodBanco, String sCodCartCob, String sGerarRec,
										 BigDecimal bdVlrAVista, BigDecimal bdVlrAPrazo, BigDecimal bdVlrLiq,
										 boolean bConsum ) {

	bVlrProd = bdVlrProd != null ? bdVlrProd : BigDecimal.ZERO;
	bVlrTotDescItens = bdVlrTotDescItens != null ? bdVlrTotDescItens : BigDecimal.ZERO;

	setTitulo( "Fechar Pedido" );
	setAtribos( 430, 430 );
	txtCodPed.setVlrInteger( iCodPed );

	// Must run before montaTela, because it creates cbPlanoPag, which montaTela places on screen
	// and listens to.
	carregaPlanoPagto();
	txtCodPlanoPag.setVlrInteger( iCodPlanoPag );

	// Vector.indexOf matches by equals, so a plan code absent from the list (or null) gives -1 and
	// the first plan is selected instead. The combo has no listener yet, so this selection does
	// not overwrite the caller's cash and term values.
	int indiceNoCombo = vCodPlanoPag.indexOf( iCodPlanoPag );
	if (indiceNoCombo >= 0) {
		cbPlanoPag.setSelectedIndex( indiceNoCombo );
	} else if (cbPlanoPag.getItemCount() > 0) {
		cbPlanoPag.setSelectedIndex(0);
	}

	txtCodTipoCob.setVlrInteger( iCodTipoCob );
	txtCodBanco.setVlrString( sCodBanco );
	txtCodCartCob.setVlrString( sCodCartCob );
	cbGeraReceber.setVlrString( sGerarRec );

	txtVlrProdPed.setVlrBigDecimal( bVlrProd );
	txtVlrTotDescItens.setVlrBigDecimal( bVlrTotDescItens );

	txtPercDescPed.setVlrBigDecimal( bdPercDesc != null ? bdPercDesc : BigDecimal.ZERO );
	txtVlrDescPed.setVlrBigDecimal( bdVlrDesc != null ? bdVlrDesc : BigDecimal.ZERO );
	// Snapshots are read back from the fields, so the first focus-lost compares against exactly
	// what is displayed.
	bVlrDescAnt = txtVlrDescPed.getVlrBigDecimal();
	bPercDescAnt = txtPercDescPed.getVlrBigDecimal();
	txtPercAdicPed.setVlrBigDecimal( bdPercAdic != null ? bdPercAdic : BigDecimal.ZERO );
	txtVlrAdicPed.setVlrBigDecimal( bdVlrAdic != null ? bdVlrAdic : BigDecimal.ZERO );
	bVlrAdicAnt = txtVlrAdicPed.getVlrBigDecimal();

	txtVlrLiqPed.setVlrBigDecimal( bdVlrLiq != null ? bdVlrLiq : BigDecimal.ZERO );
	txtVlrAVista.setVlrBigDecimal( bdVlrAVista != null ? bdVlrAVista : BigDecimal.ZERO );
	txtVlrAPrazo.setVlrBigDecimal( bdVlrAPrazo != null ? bdVlrAPrazo : BigDecimal.ZERO );

	bConsumidor = bConsum;

	if (bPercDescAnt == null)
	bPercDescAnt = BigDecimal.ZERO;

	montaTela();
	setInitFirstFocus( true );
	// Focus starts on the cash value, the field most often adjusted when closing.
	setFirstFocus( txtVlrAVista );
	}

	/**
	 * Wires the lookups for plan, charge type and attendant, then lays out the controls top to
	 * bottom, advancing yLin by each row's height plus spacing.
	 */
	public void montaTela() {
	lcPlanoPag.addCarregaListener( this );
	lcPlanoPag.add( new GuardaCampo( txtCodPlanoPag, "CodPlanoPag", "Cód.P.pag.", (byte) 1, txtDescPlanoPag, true ) );
	lcPlanoPag.add( new GuardaCampo( txtDescPlanoPag, "DescPlanoPag", "Descrição do Plano de pagamento", (byte) -3, false ) );
	lcPlanoPag.add( new GuardaCampo( txtApOSPlanoPag, "ApOrcPlanoPag", "Aprova OS", (byte) -3, false ) );
	lcPlanoPag.montaSql( false, "PLANOPAG", "FN" );
	lcPlanoPag.setReadOnly( true );
	txtCodPlanoPag.setTabelaExterna( lcPlanoPag );
	txtCodPlanoPag.setFK( true );
	txtCodPlanoPag.setNomeCampo( "CodPlanoPag" );
	txtCodTipoCob.setNomeCampo( "CodTipoCob" );

	lcTipoCob.add( new GuardaCampo( txtCodTipoCob, "CodTipoCob", "Cód.Tp.cob.", (byte) 1, false ) );
	lcTipoCob.add( new GuardaCampo( txtDescTipoCob, "DescTipoCob", "Descrição", (byte) -3, false ) );
	lcTipoCob.montaSql( false, "TIPOCOB", "FN" );
	lcTipoCob.setQueryCommit( false );
	lcTipoCob.setReadOnly( true );
	txtCodTipoCob.setTabelaExterna( lcTipoCob );
	txtCodTipoCob.setListaCampos( lcTipoCob );
	txtDescTipoCob.setListaCampos( lcTipoCob );
	txtCodTipoCob.setFK( true );

	lcAtend.add( new GuardaCampo( txtCodAtend, "CodAtend", "Cód.Atend.", (byte) 1, false ) );
	lcAtend.add( new GuardaCampo( txtDescAtend, "NomeAtend", "Nome", (byte) -3, false ) );

	txtCodAtend.setTabelaExterna( lcAtend );
	txtDescAtend.setListaCampos( lcAtend );
	lcAtend.montaSql( false, "ATENDENTE", "AT" );
	lcAtend.setQueryCommit( false );
	lcAtend.setReadOnly( true );

	vSituacaoPedLab.addElement( "Fechar" );
	vSituacaoPedLab.addElement( "Não Autorizada" );
	vSituacaoPedLab.addElement( "Pagar" );
	vSituacaoPedLab.addElement( "Reabrir" );
	vSituacaoPedLab.addElement( "Cancelar" );
	vSituacaoPedLab.addElement( "Garantia" );
	vSituacaoPedLab.addElement( "A Faturar" );
	vSituacaoPedLab.addElement( "Faturada" );

	vSituacaoPedVal.addElement( "0" );
	vSituacaoPedVal.addElement( "1" );
	vSituacaoPedVal.addElement( "2" );
	vSituacaoPedVal.addElement( "3" );
	vSituacaoPedVal.addElement( "4" );
	vSituacaoPedVal.addElement( "5" );
	vSituacaoPedVal.addElement( "6" );
	vSituacaoPedVal.addElement( "7" );

	// Labels and values are paired by position, so the situation "3" tested on OK is the fourth
	// label; both vectors must keep the same length and order.
	rgSituacaoPed = new JRadioGroup<String, String>( 3, 3, vSituacaoPedLab, vSituacaoPedVal );
	rgSituacaoPed.addRadioGroupListener( this );

	int xCol = 10;
	int yLin = 10;

	adic( new JLabelPad( "Plano de Pagamento:" ), xCol, yLin, 350, 20 );
	adic( cbPlanoPag, xCol, yLin += 20, 390, 20 );

	yLin += 35;
	adic( new JLabelPad( "Vlr. Bruto Produtos" ), xCol, yLin, 130, 20 );
	adic( new JLabelPad( "Vlr. Desconto Itens" ), xCol + 140, yLin, 130, 20 );
	yLin += 20;
	adic( txtVlrProdPed, xCol, yLin, 130, 20 );
	adic( txtVlrTotDescItens, xCol + 140, yLin, 130, 20 );

	// Gross value and item discounts come from the items and are display-only here.
	txtVlrProdPed.setAtivo( false );
	txtVlrTotDescItens.setAtivo( false );

	yLin += 35;

	adic( new JLabelPad( "% Desc. Global" ), xCol, yLin, 90, 20 );
	adic( new JLabelPad( "Vlr. Desc. Global" ), xCol + 100, yLin, 100, 20 );
	adic( new JLabelPad( "% Adicional" ), xCol + 210, yLin, 80, 20 );
	adic( new JLabelPad( "Vlr Adicional" ), xCol + 300, yLin, 90, 20 );
	yLin += 20;
	adic( txtPercDescPed, xCol, yLin, 90, 20 );
	adic( txtVlrDescPed, xCol + 100, yLin, 100, 20 );
	adic( txtPercAdicPed, xCol + 210, yLin, 80, 20 );
	adic( txtVlrAdicPed, xCol + 300, yLin, 90, 20 );
	yLin += 35;
	adic( new JLabelPad( "Valor à Vista (R$)" ), xCol, yLin, 130, 20 );
	adic( new JLabelPad( "Valor a Prazo (R$)" ), xCol + 140, yLin, 130, 20 );
	yLin += 20;
	adic( txtVlrAVista, xCol, yLin, 130, 20 );
	adic( txtVlrAPrazo, xCol + 140, yLin, 130, 20 );
	yLin += 45;
	adic( rgSituacaoPed, xCol, yLin, 390, 80 );

	// New dialogs start on situation "0", the first label.
	rgSituacaoPed.setVlrString( "0" );
	txtVlrAVista.setRequerido( true );
	txtVlrAPrazo.setRequerido( true );

	txtPercDescPed.addFocusListener( this );
	txtVlrDescPed.addFocusListener( this );
	txtPercAdicPed.addFocusListener( this );
	txtVlrAdicPed.addFocusListener( this );
	txtVlrAVista.addFocusListener( this );
	txtVlrAPrazo.addFocusListener( this );

	// From here on, picking a plan goes through actionPerformed and rewrites the cash and term
	// values.
	cbPlanoPag.addActionListener( this );
	}

	/**
	 * On showing, all editable fields are enabled first and only then locked again if the order
	 * turns out closed, so a reused dialog reflects the order's current state. Without a
	 * connection the lock check is skipped.
	 */
	public void setVisible( boolean bVisivel ) {

	if (bVisivel) {
		txtCodPlanoPag.setAtivo( true );
		txtCodPlanoPag.setEditable( true );
		cbPlanoPag.setAtivo( true );
		cbPlanoPag.setEnabled( true );

		rgSituacaoPed.setAtivo( true );
		rgSituacaoPed.setEnabled( true );

		txtPercDescPed.setAtivo( true );
		txtPercDescPed.setEditable( true );

		txtVlrDescPed.setAtivo( true );
		txtVlrDescPed.setEditable( true );

		txtPercAdicPed.setAtivo( true );
		txtPercAdicPed.setEditable( true );

		txtVlrAdicPed.setAtivo( true );
		txtVlrAdicPed.setEditable( true );

		txtVlrAVista.setAtivo( true );
		txtVlrAVista.setEditable( true );

		txtVlrAPrazo.setAtivo( true );
		txtVlrAPrazo.setEditable( true );

		if (con != null) {
		verificaEstadoPedido();
		}
	}

	super.setVisible( bVisivel );
	}

	/**
	 * Gives the connection to the plan, charge type and attendant lookups and loads their data;
	 * verificaEstadoPedido needs this connection to do anything.
	 */
	public void setConexao( Connection cn ) {

	super.setConexao( cn );
	lcPlanoPag.setConexao( cn );
	lcTipoCob.setConexao( cn );
	lcAtend.setConexao( cn );

	lcPlanoPag.carregaDados();
	lcTipoCob.carregaDados();
	lcAtend.carregaDados();
	}

	/**
	 * Fills four parallel vectors where one index is one plan, matching the combo's item index.
	 * The query uses the application-wide Aplicativo.con, so it works in the constructor before
	 * setConexao. ORDER BY 2 sorts by description, so combo order follows descriptions.
	 */
	private void carregaPlanoPagto() {

	try {
		vCodPlanoPag.clear();
		vDescPlanoPag.clear();
		vIndFormaPag.clear();
		vFormaPag.clear();

		cbPlanoPag = new JComboBoxPad( vDescPlanoPag, vCodPlanoPag, 4, 5, 0 );

		// COALESCE turns a missing indicator into "0", so such plans count as cash, and a missing
		// payment form into an empty string, which trim accepts.
		String sSQL = "SELECT CODPLANOPAG, DESCPLANOPAG, "
		+ "COALESCE(INDFORMAPAG, '0') AS INDFORMAPAG, COALESCE(FORMAPAG, '') AS FORMAPAG "
		+ "FROM FNPLANOPAG "
		+ "WHERE CODEMP=? AND CODFILIAL=? "
		+ "ORDER BY 2";

		PreparedStatement ps = Aplicativo.con.prepareStatement(sSQL);
		ps.setInt(1, Aplicativo.iCodEmp);
		ps.setInt(2, ListaCampos.getMasterFilial("FNPLANOPAG"));

		ResultSet rs = ps.executeQuery();

		while (rs.next()) {
		vCodPlanoPag.addElement(rs.getInt("CODPLANOPAG"));
		vDescPlanoPag.addElement(rs.getString("DESCPLANOPAG").trim());

		vIndFormaPag.addElement(rs.getString("INDFORMAPAG").trim());
		vFormaPag.addElement(rs.getString("FORMAPAG").trim());
		}

		rs.close();
		ps.close();

		// The combo was built from the vectors before they were filled; setItens refreshes it with
		// the loaded rows.
		cbPlanoPag.setItens( vDescPlanoPag, vCodPlanoPag );
	}
	catch (Exception e) {
		// On failure the combo keeps whatever rows were read before the error.
		Funcoes.mensagemErro(this,"Erro ao buscar Planos de Pagamento!\n"+e.getMessage());
	}
	}

	/**
	 * With no valid selection nothing changes. Otherwise net is gross minus item discounts minus
	 * global discount plus addition, clamped at zero; e.g. 100 - 10 - 5 + 2 = 87 goes wholly to
	 * cash for indicator "0", else wholly to term. Any manual split is overwritten.
	 */
	private void atualizaValoresPorPlano() {
	int idx = cbPlanoPag.getSelectedIndex();
	if (idx < 0 || idx >= vIndFormaPag.size()) return;

	String indForma = vIndFormaPag.elementAt(idx);

	BigDecimal vlrLiqTotal = bVlrProd
	.subtract(bVlrTotDescItens)
	.subtract(txtVlrDescPed.getVlrBigDecimal())
	.add(txtVlrAdicPed.getVlrBigDecimal());

	if (vlrLiqTotal.compareTo(BigDecimal.ZERO) < 0) {
	vlrLiqTotal = BigDecimal.ZERO;
	}

	// indicador "0": plano à vista; demais: a prazo
	if ("0".equals(indForma)) {
	txtVlrAVista.setVlrBigDecimal(vlrLiqTotal);
	txtVlrAPrazo.setVlrBigDecimal(BigDecimal.ZERO);
	} else {
	txtVlrAVista.setVlrBigDecimal(BigDecimal.ZERO);
	txtVlrAPrazo.setVlrBigDecimal(vlrLiqTotal);
	}
	}

	/**
	 * Either closed flag locks plan, discount, addition, cash and term fields; the situation radio
	 * stays enabled. If the check throws, the trace is printed and the fields stay enabled.
	 */
	private void verificaEstadoPedido() {

	if (con == null)
	return;

	try {

		boolean fechado = FuncoesPedidos.getPedidoFechado( con, txtCodPed.getVlrInteger() );
		boolean fechadoFin = FuncoesPedidos.getPedidoFechadoFin( con, txtCodPed.getVlrInteger() );

		if (fechado || fechadoFin) {

		txtCodPlanoPag.setAtivo( false );
		txtCodPlanoPag.setEditable( false );
		cbPlanoPag.setAtivo( false );
		cbPlanoPag.setEnabled( false );

		txtPercDescPed.setAtivo( false );
		txtPercDescPed.setEditable( false );
		txtVlrDescPed.setAtivo( false );
		txtVlrDescPed.setEditable( false );
		txtPercAdicPed.setAtivo( false );
		txtPercAdicPed.setEditable( false );
		txtVlrAdicPed.setAtivo( false );
		txtVlrAdicPed.setEditable( false );
		txtVlrAVista.setAtivo( false );
		txtVlrAVista.setEditable( false );
		txtVlrAPrazo.setAtivo( false );
		txtVlrAPrazo.setEditable( false );
		}
	}
	catch (Exception e) {
		e.printStackTrace();
	}
	}

	/**
	 * Positions are fixed and read by the caller by index: 0-3 discount and addition, 4 plan code,
	 * 5 situation, 7-11 attendant, charge type, bank, portfolio and receivable flag, 15-16 cash
	 * and term.
	 */
	public Object[] getValores() {
  
    Object[] bRetorno = new Object[17];

	bRetorno[0] = txtPercDescPed.getVlrBigDecimal();
    bRetorno[1] = txtVlrDescPed.getVlrBigDecimal();
    bRetorno[2] = txtPercAdicPed.getVlrBigDecimal();
    bRetorno[3] = txtVlrAdicPed.getVlrBigDecimal();

	// The plan code comes from the combo selection, not from txtCodPlanoPag; with nothing selected
	// slot 4 is 0.
	int idx = cbPlanoPag.getSelectedIndex();
	if (idx >= 0 && idx < vCodPlanoPag.size()) {
	bRetorno[4] = vCodPlanoPag.elementAt(idx);
	} else {
	bRetorno[4] = 0;
	}

	bRetorno[5] = rgSituacaoPed.getVlrString();
    bRetorno[6] = "N";
    bRetorno[7] = txtCodAtend.getVlrInteger();
    bRetorno[8] = txtCodTipoCob.getVlrInteger();
    bRetorno[9] = txtCodBanco.getVlrString();
    bRetorno[10] = txtCodCartCob.getVlrString();
    bRetorno[11] = cbGeraReceber.getVlrString();
    bRetorno[12] = "";
    bRetorno[13] = "";
    bRetorno[14] = "";

	bRetorno[15] = txtVlrAVista.getVlrBigDecimal();
	bRetorno[16] = txtVlrAPrazo.getVlrBigDecimal();

	return bRetorno;
	}

	/**
	 * Null guards keep the subtractions below from failing. The discount base is gross minus item
	 * discounts, clamped at zero, and it is used for both discount and addition.
	 */
	private void calcValor(String sOrigem) {

	if (bVlrProd == null) bVlrProd = BigDecimal.ZERO;
	if (bVlrTotDescItens == null) bVlrTotDescItens = BigDecimal.ZERO;
	if (bPercDescAnt == null) bPercDescAnt = BigDecimal.ZERO;
	if (bVlrDescAnt == null) bVlrDescAnt = BigDecimal.ZERO;
	if (bVlrAdicAnt == null) bVlrAdicAnt = BigDecimal.ZERO;

	BigDecimal baseParaDesconto = bVlrProd.subtract(bVlrTotDescItens);
	if (baseParaDesconto.compareTo(BigDecimal.ZERO) < 0) baseParaDesconto = BigDecimal.ZERO;

	if (sOrigem.equals("desconto")) {
		BigDecimal percAtual = txtPercDescPed.getVlrBigDecimal();

		// Recomputes only when the percent is non-negative and differs from the last one; e.g.
		// base 90 and 10% gives 9.00 at scale 2. A value typed directly with an unchanged percent
		// is kept, and the percent is not derived from it.
		if (percAtual.compareTo(BigDecimal.ZERO) >= 0 && percAtual.compareTo(bPercDescAnt) != 0) {
			BigDecimal novoValorDesc = baseParaDesconto.multiply(percAtual)
			.divide(new BigDecimal(100), SCALE_CALC, ROUND_MODE);

			txtVlrDescPed.setVlrBigDecimal(novoValorDesc);
			bPercDescAnt = percAtual;
			bVlrDescAnt = novoValorDesc;
		}
		// Runs even with no change, so the cash and term split always matches the current net
		// after leaving either field.
		atualizaValoresPorPlano();

	} else if (sOrigem.equals("adicional")) {
		// valor adicional digitado manualmente descarta o percentual
		if (bVlrAdicAnt.compareTo(txtVlrAdicPed.getVlrBigDecimal()) != 0) {
			txtPercAdicPed.setVlrString("");
			bVlrAdicAnt = txtVlrAdicPed.getVlrBigDecimal();
		}

		// Runs after the manual-value check, so a percent that is still positive drives the value;
		// e.g. 5% of 90 gives 4.50, which becomes the new snapshot.
		if (txtPercAdicPed.getVlrBigDecimal().compareTo(BigDecimal.ZERO) > 0) {
			BigDecimal novoValorAdic = baseParaDesconto.multiply(txtPercAdicPed.getVlrBigDecimal())
			.divide(new BigDecimal(100), SCALE_CALC, ROUND_MODE);

			txtVlrAdicPed.setVlrBigDecimal(novoValorAdic);
			bVlrAdicAnt = txtVlrAdicPed.getVlrBigDecimal();
		}
		atualizaValoresPorPlano();
	}
	}

	/**
	 * Both sides are rounded to SCALE_CALC with HALF_UP, and compareTo ignores scale, so 87.004
	 * and 87.00 match at scale 2. Unlike atualizaValoresPorPlano, the net here is not clamped at
	 * zero.
	 */
	private boolean confVlrsAVistaAPrazo() {
	BigDecimal vlrDesc = txtVlrDescPed.getVlrBigDecimal();
	BigDecimal vlrAdic = txtVlrAdicPed.getVlrBigDecimal();

	BigDecimal vlrLiqCalc = bVlrProd.subtract(bVlrTotDescItens)
	.subtract(vlrDesc)
	.add(vlrAdic)
	.setScale(SCALE_CALC, ROUND_MODE);

	BigDecimal somaPagamento = txtVlrAVista.getVlrBigDecimal()
	.add(txtVlrAPrazo.getVlrBigDecimal())
	.setScale(SCALE_CALC, ROUND_MODE);

	if (vlrLiqCalc.compareTo(somaPagamento) == 0) {
	return true;
	}
	return false;
	}

	/**
	 * A plan change only refreshes the split and returns. For OK, the consumer check runs before
	 * the sum check, and only when both pass does the event reach super.actionPerformed; other
	 * sources go straight there.
	 */
	public void actionPerformed( ActionEvent evt ) {

	if( evt.getSource() == cbPlanoPag ) {
		atualizaValoresPorPlano();
		return;
	}
	else if( evt.getSource() == btOK ) {
		int iIdxPlano = cbPlanoPag.getSelectedIndex();
		// With no plan selected the form is empty, so it is not released for consumers.
		String sFormaPagPlano = (iIdxPlano >= 0 && iIdxPlano < vFormaPag.size()) ? vFormaPag.elementAt( iIdxPlano ) : "";
		
		// formas de pagamento "03" e "04" são aceitas mesmo para consumidor
		boolean bFormaPagLiberadaConsumidor = "03".equals( sFormaPagPlano ) || "04".equals( sFormaPagPlano );

		if (bConsumidor && ! bFormaPagLiberadaConsumidor && txtVlrAPrazo.getVlrBigDecimal().compareTo( BigDecimal.ZERO ) > 0) {
			Funcoes.mensagemErro( this,
				"Cliente Consumidor não pode realizar compras a Prazo!!\n"
				+ "Favor informar um Cliente cadastrado." );
			// The term amount is dropped, not moved to cash, so the next OK fails the sum check
			// until cash is corrected, unless situation "3" is chosen.
			txtVlrAPrazo.setVlrBigDecimal( BigDecimal.ZERO );
			txtVlrAVista.requestFocus();
			return;
		}

		// situação "3" (Reabrir) dispensa a conferência dos valores
		if (!confVlrsAVistaAPrazo() && !rgSituacaoPed.getVlrString().trim().equals("3")) {
		// The message shows the unrounded net and sum, formatted with SCALE_CALC decimals.
		BigDecimal vlrLiq = bVlrProd.subtract(bVlrTotDescItens)
		.subtract(txtVlrDescPed.getVlrBigDecimal())
		.add(txtVlrAdicPed.getVlrBigDecimal());

			BigDecimal vlrSoma = txtVlrAVista.getVlrBigDecimal().add(txtVlrAPrazo.getVlrBigDecimal());
			Funcoes.mensagemInforma(this,
				"A Somatória dos campos 'Valor A Vista' e 'Valor A Prazo' deve ser igual ao Valor Liquido!\n"
				+ "Valor Liquido: " + Funcoes.transValor(vlrLiq.toString(), SCALE_CALC, false) + "\n"
				+ "Valor Somatória: " + Funcoes.transValor(vlrSoma.toString(), SCALE_CALC, false) );
			txtVlrAVista.requestFocus();
			return;
		}
	}
	super.actionPerformed( evt );
	}

	/**
	 * Percent and value fields of each pair trigger the same recompute; other sources do nothing
	 * here.
	 */
	public void focusLost( FocusEvent fevt ) {

	if (fevt.getSource() == txtPercDescPed || fevt.getSource() == txtVlrDescPed) {
	calcValor( "desconto" );
	}
	else if (fevt.getSource() == txtPercAdicPed || fevt.getSource() == txtVlrAdicPed) {
	calcValor( "adicional" );
	}
	}

	/**
	 * These handlers are required by the implemented interfaces; loading a lookup or changing the
	 * situation triggers no recalculation.
	 */
	public void focusGained( FocusEvent fevt ) { }
	public void afterCarrega( CarregaEvent cevt ) { }
	public void beforeCarrega( CarregaEvent cevt ) { }
	@Override
	public void valorAlterado(RadioGroupEvent evt) { }
}
