/*
 * Collects the closing data for a service order: payment plan, collection type, bank, collection
 * portfolio, an optional attendant, and the discount, surcharge and cash/term split for products
 * and services. The constructor only seeds field values, and setConexao must run next, because it
 * wires the lookups to the connection, builds the screen through montaTela and loads the lookup
 * descriptions. Leaving a discount or surcharge field runs calcValor, and choosing a plan
 * re-splits the net values between cash and term. OK is validated in actionPerformed, and the
 * caller reads the results from the fixed 24-slot array of getValores.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.EEDialogo;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import javax.swing.BorderFactory;

import org.freedom.acao.CarregaEvent;
import org.freedom.acao.CarregaListener;
import org.freedom.componentes.GuardaCampo;
import org.freedom.componentes.JComboBoxPad;
import org.freedom.componentes.JLabelPad;
import org.freedom.componentes.JTextFieldFK;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;

/**
 * Listens to focus so that discount and surcharge edits are recalculated, and is registered as a
 * load listener on the payment plan lookup, whose hooks do nothing here.
 */
public class DLFechaOS extends EEDialogo implements FocusListener,
		CarregaListener {

	private static final long serialVersionUID = 1L;

	private JTextFieldPad txtCodOS = new JTextFieldPad(
			4, 8, 0);

	private JTextFieldPad txtPercDescOS = new JTextFieldPad(
			7, 7, 5);

	private JTextFieldPad txtVlrDescOS = new JTextFieldPad(
			7, 15, 2);

	private JTextFieldPad txtPercDescProd = new JTextFieldPad(
			7, 7, 5);

	private JTextFieldPad txtVlrDescProd = new JTextFieldPad(
			7, 15, 2);

	private JTextFieldPad txtPercDescServ = new JTextFieldPad(
			7, 7, 5);

	private JTextFieldPad txtVlrDescServ = new JTextFieldPad(
			7, 15, 2);
	
	private JTextFieldPad txtVlrTotMaoObrOS = new JTextFieldPad(
			7, 15, 2);

	private JTextFieldPad txtPercAdicOS = new JTextFieldPad(
			7, 6, 2);

	private JTextFieldPad txtVlrAdicOS = new JTextFieldPad(
			7, 15, 2);

	private JTextFieldPad txtVlrAVistaProd = new JTextFieldPad(
			7, 15, 2);

	private JTextFieldPad txtVlrAPrazoProd = new JTextFieldPad(
			7, 15, 2);

	private JTextFieldPad txtVlrAVistaServ = new JTextFieldPad(
			7, 15, 2);

	private JTextFieldPad txtVlrAPrazoServ = new JTextFieldPad(
			7, 15, 2);

	private JTextFieldPad txtCodPlanoPag = new JTextFieldPad(
			4, 8, 0);

	/**
	 * Filled by the payment plan lookup from column ApOrcPlanoPag; it is never placed on the
	 * screen.
	 */
	private JTextFieldPad txtApOSPlanoPag = new JTextFieldPad(
			0, 1, 0);

	private JTextFieldFK txtDescPlanoPag = new JTextFieldFK(
			0, 40, 0);

	/**
	 * The four vectors are parallel and indexed by the combo's selected index. carregaPlanoPagto
	 * clears and refills them together in query order, so an index into one is valid for all four.
	 */
	private Vector<Integer> vCodPlanoPag = new Vector<Integer>();

	private Vector<String> vDescPlanoPag = new Vector<String>();

	private Vector<String> vIndFormaPag = new Vector<String>();

	private Vector<String> vFormaPag = new Vector<String>();

	/**
	 * Stays null until montaTela calls carregaPlanoPagto, so getValores and the OK handling depend
	 * on setConexao having run first.
	 */
	private JComboBoxPad cbPlanoPag = null;

	private JTextFieldPad txtCodAtend = new JTextFieldPad(
			4, 8, 0);

	private JTextFieldFK txtDescAtend = new JTextFieldFK(
			0, 40, 0);

	private JTextFieldPad txtCodTipoCob = new JTextFieldPad(
			4, 8, 0);

	private JTextFieldFK txtDescTipoCob = new JTextFieldFK(
			0, 40, 0);

	private JTextFieldPad txtCodBanco = new JTextFieldPad(
			0, 3, 0);

	private JTextFieldFK txtDescBanco = new JTextFieldFK(
			0, 40, 0);

	private JTextFieldPad txtCodCartCob = new JTextFieldPad(
			0, 2, 0);

	private JTextFieldFK txtDescCartCob = new JTextFieldFK(
			0, 50, 0);

	/**
	 * Received from the caller and returned unchanged in slot 11 of getValores.
	 */
	private String sGerarRecInicial = "N";

	private ListaCampos lcPlanoPag = new ListaCampos(this, "PG");

	private ListaCampos lcTipoCob = new ListaCampos(this, "TC");

	private ListaCampos lcBanco = new ListaCampos(this, "BO");

	private ListaCampos lcCartCob = new ListaCampos(this, "CB");

	private ListaCampos lcAtend = new ListaCampos(this, "AE");

	/**
	 * Snapshots of the last known discount and surcharge values, which calcValor uses to tell
	 * whether the user changed the percent or the amount. bVlrDescAnt, bVlrDescProdAnt,
	 * bVlrDescServAnt and bVlrAdicAnt are seeded by the constructor, and the detailed discount
	 * path turns any remaining nulls into zero.
	 */
	private BigDecimal bPercDescAnt;
	private BigDecimal bVlrDescAnt;
	private BigDecimal bPercDescProdAnt;
	private BigDecimal bVlrDescProdAnt;
	private BigDecimal bPercDescServAnt;
	private BigDecimal bVlrDescServAnt;
	private BigDecimal bVlrAdicAnt;
	/**
	 * Written by the two conf methods and read back only to build the mismatch message on OK.
	 */
	private float fVlrLiqProdConf = 0;
	private float fVlrSomaProdConf = 0;
	private float fVlrLiqServConf = 0;
	private float fVlrSomaServConf = 0;

	private JLabelPad lbVlrAVistaProd = new JLabelPad("Vlr.A Vista");

	private JLabelPad lbVlrAPrazoProd = new JLabelPad("Vlr.A Prazo");

	private JLabelPad lbVlrAVistaServ = new JLabelPad("Vlr.A Vista");

	private JLabelPad lbVlrAPrazoServ = new JLabelPad("Vlr.A Prazo");

	private JLabelPad lbPercDescOS = new JLabelPad("% Desconto");

	private JLabelPad lbVlrDescOS = new JLabelPad("Vlr Desconto");

	private JLabelPad lbPercDescProd = new JLabelPad("% Desconto");

	private JLabelPad lbVlrDescProd = new JLabelPad("Vlr Desconto");

	private JLabelPad lbPercDescServ = new JLabelPad("% Desconto");

	private JLabelPad lbVlrDescServ = new JLabelPad("Vlr Desconto");

	private JLabelPad lbPercAdicOS = new JLabelPad("% Adicional");

	private JLabelPad lbVlrAdicOS = new JLabelPad("Vlr Adicional");
	
	/**
	 * Turned on by setFKAtend; while true, OK refuses an attendant code of zero.
	 */
	private boolean bTestaAtend = false;
	
	/** Valor dos Produtos na OS. */
	private BigDecimal bVlrProd;
	
	/** Valor dos Serviços na OS. */
	private BigDecimal bVlrServ;
	
	/**
	 * Nothing in this class changes it from true, so the products/services layout is the one built
	 * and calcValor takes its detailed branch.
	 */
	private boolean bDetalhado = true;
	
	/**
	 * Combined on OK with the BLOQAPRAZOCLIENCONS preference to forbid term amounts.
	 */
	private boolean bConsumidor = true;

	public DLFechaOS(Component cOrig, Integer iCodOS, boolean bTemDescOS,
			BigDecimal bdVlrProdOS, BigDecimal bdPercDescOS,
			BigDecimal bdVlrDescOS, BigDecimal bdPercAdicOS,
			BigDecimal bdVlrAdicOS, Integer iCodPlanoPag, Integer iCodTipoCob,
			String sCodBanco, String sCodCartCob, String sGerarRec,
			BigDecimal bdVlrAVistaProd, BigDecimal bdVlrAPrazoProd,
			BigDecimal bdVlrAVistaServ, BigDecimal bdVlrAPrazoServ,
			BigDecimal bdPercDescProd, BigDecimal bdVlrDescProd,
			BigDecimal bdPercDescServ, BigDecimal bdVlrDescServ, BigDecimal bdVlrTotMaoObrOS, boolean bConsum) {

		super(cOrig);

		// Product total and labour total are the gross bases for every percent, net and split
		// calculation that follows.
		bVlrProd = bdVlrProdOS;
		bVlrServ = bdVlrTotMaoObrOS;
		
		setTitulo("Completar OS");
		setAtribos(380, 400);
		txtCodOS.setVlrInteger(iCodOS);

		txtCodPlanoPag.setVlrInteger(iCodPlanoPag);

		txtCodTipoCob.setVlrInteger(iCodTipoCob);
		txtCodBanco.setVlrString(sCodBanco);
		txtCodCartCob.setVlrString(sCodCartCob);
		sGerarRecInicial = sGerarRec;
		txtPercDescOS.setVlrBigDecimal(bdPercDescOS);
		// The assignments inside the calls also record the starting amounts as snapshots, so
		// calcValor's first comparison is made against the values the dialog opened with.
		txtVlrDescOS.setVlrBigDecimal(bVlrDescAnt = bdVlrDescOS);
		txtPercAdicOS.setVlrBigDecimal(bdPercAdicOS);
		txtVlrAdicOS.setVlrBigDecimal(bVlrAdicAnt = bdVlrAdicOS);
		txtVlrAVistaProd.setVlrBigDecimal(bdVlrAVistaProd);
		txtVlrAPrazoProd.setVlrBigDecimal(bdVlrAPrazoProd);
		txtVlrAVistaServ.setVlrBigDecimal(bdVlrAVistaServ);
		txtVlrAPrazoServ.setVlrBigDecimal(bdVlrAPrazoServ);
		txtPercDescProd.setVlrBigDecimal(bdPercDescProd);
		txtVlrDescProd.setVlrBigDecimal(bVlrDescProdAnt = bdVlrDescProd);
		txtPercDescServ.setVlrBigDecimal(bdPercDescServ);
		txtVlrDescServ.setVlrBigDecimal(bVlrDescServAnt = bdVlrDescServ);
		txtVlrTotMaoObrOS.setVlrBigDecimal(bdVlrTotMaoObrOS);
		
		bConsumidor = bConsum;
	}

	public void montaTela() {

		// Each lookup pairs a code field with a read-only description field. Codes use the FN
		// schema tables, except the attendant, which uses AT.
		lcPlanoPag.addCarregaListener(this);

		lcPlanoPag.add(new GuardaCampo(txtCodPlanoPag, "CodPlanoPag",
				"Cód.P.pag.", (byte) 1, txtDescPlanoPag, true));
		lcPlanoPag.add(new GuardaCampo(txtDescPlanoPag, "DescPlanoPag",
				"Descrição do Plano de pagamento", (byte) -3, false));
		lcPlanoPag.add(new GuardaCampo(txtApOSPlanoPag, "ApOrcPlanoPag",
				"Aprova OS", (byte) -3, false));
		lcPlanoPag.montaSql(false, "PLANOPAG", "FN");
		lcPlanoPag.setReadOnly(true);
		txtCodPlanoPag.setTabelaExterna(lcPlanoPag);
		txtCodPlanoPag.setFK(true);
		txtCodPlanoPag.setNomeCampo("CodPlanoPag");

		txtCodTipoCob.setNomeCampo("CodTipoCob");
		lcTipoCob.add(new GuardaCampo(txtCodTipoCob, "CodTipoCob",
				"Cód.Tp.cob.", (byte) 1, false));
		lcTipoCob.add(new GuardaCampo(txtDescTipoCob, "DescTipoCob",
				"Descrição do Tipo de cobrança", (byte) -3, false));
		lcTipoCob.montaSql(false, "TIPOCOB", "FN");
		lcTipoCob.setQueryCommit(false);
		lcTipoCob.setReadOnly(true);
		txtCodTipoCob.setTabelaExterna(lcTipoCob);
		txtCodTipoCob.setListaCampos(lcTipoCob);
		txtDescTipoCob.setListaCampos(lcTipoCob);
		txtCodTipoCob.setFK(true);

		txtCodBanco.setNomeCampo("CodBanco");
		lcBanco.add(new GuardaCampo(txtCodBanco, "CodBanco", "Cód.Banco",
				(byte) 1, false));
		lcBanco.add(new GuardaCampo(txtDescBanco, "NomeBanco", "Nome do Banco",
				(byte) -3, false));
		lcBanco.montaSql(false, "BANCO", "FN");
		lcBanco.setQueryCommit(false);
		lcBanco.setReadOnly(true);
		txtCodBanco.setTabelaExterna(lcBanco);
		txtCodBanco.setListaCampos(lcBanco);
		txtDescBanco.setListaCampos(lcBanco);
		txtCodBanco.setFK(true);

		txtCodCartCob.setNomeCampo("CodCartCob");
		lcCartCob.add(new GuardaCampo(txtCodCartCob, "CodCartCob",
				"Cód.Cart.cob.", (byte) 1, false));
		lcCartCob.add(new GuardaCampo(txtDescCartCob, "DescCartCob",
				"Desc.Cart.cobrança", (byte) -3, false));
		// Limits the portfolio lookup to rows whose CODBANCO matches the current bank code field,
		// so a portfolio is resolved only within the selected bank.
		lcCartCob.setDinWhereAdic("CODBANCO = #S", txtCodBanco);
		lcCartCob.montaSql(false, "CARTCOB", "FN");
		lcCartCob.setQueryCommit(false);
		lcCartCob.setReadOnly(true);
		txtCodCartCob.setTabelaExterna(lcCartCob);
		txtCodCartCob.setListaCampos(lcCartCob);
		txtDescCartCob.setListaCampos(lcCartCob);
		txtCodCartCob.setFK(true);

		lcAtend.add(new GuardaCampo(txtCodAtend, "CodAtend", "Cód.Atend.",
				(byte) 1, false));
		lcAtend.add(new GuardaCampo(txtDescAtend, "NomeAtend",
				"Nome do Atendente", (byte) -3, false));
		txtCodAtend.setTabelaExterna(lcAtend);
		txtDescAtend.setListaCampos(lcAtend);
		lcAtend.montaSql(false, "ATENDENTE", "AT");
		lcAtend.setQueryCommit(false);
		lcAtend.setReadOnly(true);

		carregaPlanoPagto();
		// indexOf matches on Integer equality. When the stored plan code is not in the list the
		// result is -1, and the combo keeps its default selection.
		int iIdxPlanoIni = vCodPlanoPag.indexOf(txtCodPlanoPag.getVlrInteger());
		if (iIdxPlanoIni >= 0) {
			cbPlanoPag.setSelectedIndex(iIdxPlanoIni);
		}
		adic(new JLabelPad("Plano de Pagamento"), 7, 0, 340, 20);
		adic(cbPlanoPag, 7, 20, 340, 20);
		// The listener is added only after the initial selection is made, so restoring the stored
		// plan does not run atualizaValoresPorPlano and overwrite the cash/term values passed in.
		cbPlanoPag.addActionListener(this);

		adic(new JLabelPad("Cód.Tp.cob."), 7, 40, 80, 20);
		adic(txtCodTipoCob, 7, 60, 80, 20);
		adic(new JLabelPad("Descrição do Tipo de cobrança"), 90, 40, 260, 20);
		adic(txtDescTipoCob, 90, 60, 260, 20);

		adic(new JLabelPad("Cód.Banco"), 7, 80, 80, 20);
		adic(txtCodBanco, 7, 100, 80, 20);
		adic(new JLabelPad("Descrição do Banco"), 90, 80, 260, 20);
		adic(txtDescBanco, 90, 100, 260, 20);

		adic(new JLabelPad("Cód.Cart.cob."), 7, 120, 80, 20);
		adic(txtCodCartCob, 7, 140, 80, 20);
		adic(new JLabelPad("Descrição da Carteira de cobrança"), 90, 120, 260,
				20);
		adic(txtDescCartCob, 90, 140, 260, 20);
		
		if (bDetalhado) { // Se existir Produtos/Serviços detalhados, permite alterar-los. Se não, deixa visível só o OS geral.
			adic(new JLabelPad("Produtos:"), 7, 190, 170, 20);
			JLabelPad lbLinha1 = new JLabelPad();
			lbLinha1.setBorder(BorderFactory.createEtchedBorder());
			adic(lbLinha1, 7, 210, 170, 90);
			adic(lbPercDescProd, 10, 210, 80, 20);
			adic(txtPercDescProd, 10, 230, 80, 20);
			adic(lbVlrDescProd, 93, 210, 80, 20);
			adic(txtVlrDescProd, 93, 230, 80, 20);
			adic(lbVlrAVistaProd, 10, 250, 80, 20);
			adic(txtVlrAVistaProd, 10, 270, 80, 20);
			adic(lbVlrAPrazoProd, 93, 250, 80, 20);
			adic(txtVlrAPrazoProd, 93, 270, 80, 20);
			adic(new JLabelPad("Serviços:"), 177, 190, 170, 20);
			JLabelPad lbLinha2 = new JLabelPad();
			lbLinha2.setBorder(BorderFactory.createEtchedBorder());
			adic(lbLinha2, 177, 210, 170, 90);
			adic(lbPercDescServ, 180, 210, 80, 20);
			adic(txtPercDescServ, 180, 230, 80, 20);
			adic(lbVlrDescServ, 263, 210, 80, 20);
			adic(txtVlrDescServ, 263, 230, 80, 20);
			adic(lbVlrAVistaServ, 180, 250, 80, 20);
			adic(txtVlrAVistaServ, 180, 270, 80, 20);
			adic(lbVlrAPrazoServ, 263, 250, 80, 20);
			adic(txtVlrAPrazoServ, 263, 270, 80, 20);
		} else {
			adic(lbPercDescOS, 7, 200, 80, 20);
			adic(txtPercDescOS, 7, 220, 80, 20);
			adic(lbVlrDescOS, 90, 200, 87, 20);
			adic(txtVlrDescOS, 90, 220, 87, 20);
			adic(lbPercAdicOS, 180, 200, 77, 20);
			adic(txtPercAdicOS, 180, 220, 77, 20);
			adic(lbVlrAdicOS, 260, 200, 90, 20);
			adic(txtVlrAdicOS, 260, 220, 90, 20);
		}
		
		// Focus listeners are attached to both the general and the per-group fields, whatever
		// layout was built. A field that is not on screen simply never loses focus.
		txtPercDescOS.addFocusListener(this);
		txtVlrDescOS.addFocusListener(this);
		txtPercAdicOS.addFocusListener(this);
		txtVlrAdicOS.addFocusListener(this);
		txtPercDescProd.addFocusListener(this);
		txtVlrDescProd.addFocusListener(this);
		txtPercDescServ.addFocusListener(this);
		txtVlrDescServ.addFocusListener(this);
		// Marks every discount and split field as active, whatever their initial values.
		txtPercDescProd.setAtivo(true);
		txtVlrDescProd.setAtivo(true);
		txtPercDescServ.setAtivo(true);
		txtVlrDescServ.setAtivo(true);
		txtPercDescOS.setAtivo(true);
		txtVlrDescOS.setAtivo(true);
		txtVlrAVistaProd.setAtivo(true);
		txtVlrAPrazoProd.setAtivo(true);
		txtVlrAVistaServ.setAtivo(true); 
		txtVlrAPrazoServ.setAtivo(true);
	}

	/**
	 * Reads the preference for the current company and branch. Returns true only when the column,
	 * trimmed, equals "S". A missing row or an SQLException leaves the result false, and the
	 * exception's stack trace is printed.
	 */
	private boolean getBloqAPrazoClienCons() {

		boolean bRet = false;
		PreparedStatement ps = null;
		ResultSet rs = null;
		String sSQL = null;

		try {

			sSQL = "SELECT BLOQAPRAZOCLIENCONS FROM SGPREFERE4 WHERE CODEMP=? AND CODFILIAL=?";

			ps = con.prepareStatement(sSQL);

			ps.setInt(1, Aplicativo.iCodEmp);
			ps.setInt(2, Aplicativo.iCodFilial);

			rs = ps.executeQuery();

			if (rs.next()) {
				if (rs.getString("BLOQAPRAZOCLIENCONS").trim().equals("S")) {
					bRet = true;
				}
			}

			rs.close();
			ps.close();

			rs = null;
			ps = null;

			sSQL = null;

		} catch (SQLException err) {
			err.printStackTrace();

			rs = null;
			ps = null;

			sSQL = null;

		} finally {

			rs = null;
			ps = null;
			sSQL = null;

		}

		return bRet;
	}

	/**
	 * The slot positions are the contract with the caller. Slot 4 is the plan code at the selected
	 * combo index, or 0 when the index is out of range. Slots 5 and 6 are fixed at "0" and "N",
	 * and slots 12 to 14 are empty strings. The remaining slots are read straight from the fields.
	 */
	public Object[] getValores() {
		Object[] bRetorno = new Object[24];
		bRetorno[0] = txtPercDescOS.getVlrBigDecimal();
		bRetorno[1] = txtVlrDescOS.getVlrBigDecimal();
		bRetorno[2] = txtPercAdicOS.getVlrBigDecimal();
		bRetorno[3] = txtVlrAdicOS.getVlrBigDecimal();
		int iIdxPlanoSel = cbPlanoPag.getSelectedIndex();
		bRetorno[4] = (iIdxPlanoSel >= 0 && iIdxPlanoSel < vCodPlanoPag.size()) ? vCodPlanoPag
				.elementAt(iIdxPlanoSel) : new Integer(0);
		bRetorno[5] = "0";
		bRetorno[6] = "N";
		bRetorno[7] = txtCodAtend.getVlrInteger();
		bRetorno[8] = txtCodTipoCob.getVlrInteger();
		bRetorno[9] = txtCodBanco.getVlrString();
		bRetorno[10] = txtCodCartCob.getVlrString();
		bRetorno[11] = sGerarRecInicial;
		bRetorno[12] = "";
		bRetorno[13] = "";
		bRetorno[14] = "";
		bRetorno[15] = txtVlrAVistaProd.getVlrBigDecimal();
		bRetorno[16] = txtVlrAPrazoProd.getVlrBigDecimal();
		bRetorno[17] = txtVlrAVistaServ.getVlrBigDecimal();
		bRetorno[18] = txtVlrAPrazoServ.getVlrBigDecimal();
		bRetorno[19] = txtPercDescProd.getVlrBigDecimal();
		bRetorno[20] = txtVlrDescProd.getVlrBigDecimal();
		bRetorno[21] = txtPercDescServ.getVlrBigDecimal();
		bRetorno[22] = txtVlrDescServ.getVlrBigDecimal();
		bRetorno[23] = txtVlrTotMaoObrOS.getVlrBigDecimal();
		return bRetorno;
	}

	/**
	 * Builds a new combo on every call, after emptying the parallel vectors. Rows come ordered by
	 * description, ORDER BY 2. COALESCE keeps INDFORMAPAG and FORMAPAG non-null before trim. The
	 * branch comes from getMasterFilial for FNPLANOPAG. On any exception an error message is
	 * shown, and the combo keeps whatever was loaded before the failure.
	 */
	private void carregaPlanoPagto() {
		try {
			vCodPlanoPag.clear();
			vDescPlanoPag.clear();
			vIndFormaPag.clear();
			vFormaPag.clear();
			cbPlanoPag = new JComboBoxPad(vDescPlanoPag, vCodPlanoPag,
					4, 5, 0);
			String sSQL = "SELECT CODPLANOPAG, DESCPLANOPAG, COALESCE(INDFORMAPAG, '0') AS INDFORMAPAG, COALESCE(FORMAPAG, '') AS FORMAPAG "
					+ "FROM FNPLANOPAG WHERE CODEMP=? AND CODFILIAL=? ORDER BY 2";
			PreparedStatement ps = con.prepareStatement(sSQL);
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

			cbPlanoPag.setItens(vDescPlanoPag, vCodPlanoPag);
		} catch (Exception e) {
			Funcoes
					.mensagemErro(this, "Erro ao buscar Planos de Pagamento!\n"
							+ e.getMessage());
		}
	}

	/**
	 * Net amount is gross minus the discount in the field, floored at zero. With INDFORMAPAG "0"
	 * the whole net goes to cash, and with any other value it goes to term. Example: products 100
	 * with discount 10 under indicator "0" gives cash 90 and term 0; under "1" it gives cash 0 and
	 * term 90. Services follow the same rule using bVlrServ.
	 */
	private void atualizaValoresPorPlano() {
		int idx = cbPlanoPag.getSelectedIndex();
		if ((idx >= 0) && (idx < vIndFormaPag.size())) {

			String sIndForma = vIndFormaPag.elementAt(idx);

			BigDecimal bVlrLiqProd = bVlrProd.subtract(txtVlrDescProd
					.getVlrBigDecimal());
			if (bVlrLiqProd.compareTo(BigDecimal.ZERO) < 0) {
				bVlrLiqProd = BigDecimal.ZERO;
			}

			BigDecimal bVlrLiqServ = bVlrServ.subtract(txtVlrDescServ
					.getVlrBigDecimal());
			if (bVlrLiqServ.compareTo(BigDecimal.ZERO) < 0) {
				bVlrLiqServ = BigDecimal.ZERO;
			}

			if ("0".equals(sIndForma)) {
				txtVlrAVistaProd.setVlrBigDecimal(bVlrLiqProd);
				txtVlrAPrazoProd.setVlrBigDecimal(BigDecimal.ZERO);
				txtVlrAVistaServ.setVlrBigDecimal(bVlrLiqServ);
				txtVlrAPrazoServ.setVlrBigDecimal(BigDecimal.ZERO);
			} else {
				txtVlrAVistaProd.setVlrBigDecimal(BigDecimal.ZERO);
				txtVlrAPrazoProd.setVlrBigDecimal(bVlrLiqProd);
				txtVlrAVistaServ.setVlrBigDecimal(BigDecimal.ZERO);
				txtVlrAPrazoServ.setVlrBigDecimal(bVlrLiqServ);
			}
		}
	}

	/**
	 * Arithmetic runs in float and is rounded to Aplicativo.casasDecFin places. For "desconto" in
	 * detailed mode, a percent above zero that differs from its snapshot recomputes the amount as
	 * gross*percent/100 and updates both snapshots. Any discount amount above zero then sets term
	 * to zero and cash to gross minus discount. Example: products 200 at 5% gives discount 10,
	 * cash 190 and term 0. A zero discount leaves cash and term untouched.
	 */
	private void calcValor(String arg) {
		if (bDetalhado) {
			if (arg.equals("desconto")) {
				if (bPercDescAnt == null)
					bPercDescAnt = new BigDecimal(0);
				if (bVlrDescAnt == null)
					bVlrDescAnt = new BigDecimal(0);
				if (bPercDescProdAnt == null)
					bPercDescProdAnt = new BigDecimal(0);
				if (bVlrDescProdAnt == null)
					bVlrDescProdAnt = new BigDecimal(0);
				if (bPercDescServAnt == null)
					bPercDescServAnt = new BigDecimal(0);
				if (bVlrDescServAnt == null)
					bVlrDescServAnt = new BigDecimal(0);
				// Comparing against the snapshot keeps an amount the user typed: if only the
				// amount changed, the percent equals its snapshot and is not reapplied.
				if ((txtPercDescProd.floatValue() > 0)
						&& (txtPercDescProd.floatValue() != bPercDescProdAnt
								.floatValue())) {
					txtVlrDescProd.setVlrBigDecimal(new BigDecimal(Funcoes.arredFloat(
							(bVlrProd.floatValue()
									* txtPercDescProd.floatValue() / 100),
							Aplicativo.casasDecFin)));
					bPercDescProdAnt = txtPercDescProd.getVlrBigDecimal();
					bVlrDescProdAnt = txtVlrDescProd.getVlrBigDecimal();
					txtVlrAVistaProd.setVlrBigDecimal(new BigDecimal(Funcoes.arredFloat(bVlrProd
							.floatValue()
							- txtVlrDescProd.floatValue(),
							Aplicativo.casasDecFin)));
				}
				if ((txtVlrDescProd.floatValue() > 0)) {
					txtVlrAPrazoProd.setVlrBigDecimal(BigDecimal.ZERO);
					txtVlrAVistaProd.setVlrBigDecimal(new BigDecimal(Funcoes.arredFloat(bVlrProd
							.floatValue()
							- txtVlrDescProd.floatValue(),
							Aplicativo.casasDecFin)));
				}
				// The service percent path only recomputes the amount; the following block then
				// rewrites the service cash and term.
				if ((txtPercDescServ.floatValue() > 0)
						&& (txtPercDescServ.floatValue() != bPercDescServAnt
								.floatValue())) {
					txtVlrDescServ.setVlrBigDecimal(new BigDecimal(Funcoes.arredFloat(
							(bVlrServ.floatValue()
									* txtPercDescServ.floatValue() / 100),
							Aplicativo.casasDecFin)));
					bPercDescServAnt = txtPercDescServ.getVlrBigDecimal();
					bVlrDescServAnt = txtVlrDescServ.getVlrBigDecimal();
				}
				if ((txtVlrDescServ.floatValue() > 0)) {
					txtVlrAPrazoServ.setVlrBigDecimal(BigDecimal.ZERO);
					txtVlrAVistaServ.setVlrBigDecimal(new BigDecimal(Funcoes.arredFloat(bVlrServ
							.floatValue()
							- txtVlrDescServ.floatValue(),
							Aplicativo.casasDecFin)));
				}
			}
		} else {
			// In general mode, an amount that differs from its snapshot clears the percent, so a
			// typed amount wins. If the percent was edited instead, it survives and recomputes the
			// amount from the product total. Example: products 300 at 10% gives 30, which becomes
			// the new snapshot.
			if (arg.equals("desconto")) {
				if (bVlrDescAnt.compareTo(txtVlrDescOS.getVlrBigDecimal()) != 0) {
					txtPercDescOS.setVlrString("");
				}
				if (txtPercDescOS.floatValue() > 0) {
					txtVlrDescOS.setVlrBigDecimal(new BigDecimal(Funcoes.arredFloat(
							(bVlrProd.floatValue()
									* txtPercDescOS.floatValue() / 100),
							Aplicativo.casasDecFin)));
					bVlrDescAnt = txtVlrDescOS.getVlrBigDecimal();
				}
			}
		}
		// Runs in both modes and uses the same typed-amount-wins rule as the general discount. The
		// percent is always applied to the product total, bVlrProd, alone.
		if (arg.equals("adicional")) {
			if (bVlrAdicAnt.compareTo(txtVlrAdicOS.getVlrBigDecimal()) != 0) {
				txtPercAdicOS.setVlrString("");
			}
			if (txtPercAdicOS.floatValue() > 0) {
				txtVlrAdicOS.setVlrBigDecimal(new BigDecimal(Funcoes.arredFloat(
						(bVlrProd.floatValue() * txtPercAdicOS.floatValue() / 100),
						Aplicativo.casasDecFin)));
				bVlrAdicAnt = txtVlrAdicOS.getVlrBigDecimal();
			}
		}
	}

	/**
	 * Net is product gross minus discount, compared with cash plus term. Both sides are rounded to
	 * the same places before the exact float comparison. Example: gross 100 and discount 10 give
	 * net 90; cash 50 plus term 40 passes, while cash 50 plus term 30 fails and reports 90 against
	 * 80.
	 */
	private boolean confVlrsAVistaAPrazoProd() {
		boolean bRetorno = true;
		fVlrLiqProdConf = Funcoes.arredFloat(bVlrProd.floatValue()
				- txtVlrDescProd.getVlrDouble().floatValue(),
				Aplicativo.casasDecFin);
		fVlrSomaProdConf = Funcoes.arredFloat(txtVlrAVistaProd.getVlrDouble()
				.floatValue()
				+ txtVlrAPrazoProd.getVlrDouble().floatValue(),
				Aplicativo.casasDecFin);
		if (fVlrLiqProdConf != fVlrSomaProdConf) {
			bRetorno = false;
		}
		return bRetorno;
	}

	/**
	 * Same check for services, based on bVlrServ, the labour total.
	 */
	private boolean confVlrsAVistaAPrazoServ() {
		boolean bRetorno = true;
		fVlrLiqServConf = Funcoes.arredFloat(bVlrServ.floatValue()
				- txtVlrDescServ.getVlrDouble().floatValue(),
				Aplicativo.casasDecFin);
		fVlrSomaServConf = Funcoes.arredFloat(txtVlrAVistaServ.getVlrDouble()
				.floatValue()
				+ txtVlrAPrazoServ.getVlrDouble().floatValue(),
				Aplicativo.casasDecFin);
		if (fVlrLiqServConf != fVlrSomaServConf) {
			bRetorno = false;
		}
		return bRetorno;
	}

	/**
	 * A plan change only re-splits values and returns without reaching super. Any other source
	 * that is not OK goes straight to super.
	 */
	public void actionPerformed(ActionEvent evt) {
		
		if (evt.getSource() == cbPlanoPag) {
			atualizaValoresPorPlano();
			return;

		} 
		else if (evt.getSource() == btOK) {
			
			// The preference query runs first on every OK press, before bConsumidor is tested.
			// When credit is blocked and a term amount is present, both term fields are zeroed and
			// OK stops, so the next press will usually fail the sum check until cash is raised.
			if (getBloqAPrazoClienCons() && bConsumidor) {
				if (txtVlrAPrazoProd.floatValue() > 0 || txtVlrAPrazoServ.floatValue() > 0) {
					Funcoes
					.mensagemErro(this,
							"Cliente Consumidor não pode realizar compras a Prazo!!\nFavor informar um Cliente cadastrado na OS!");
					txtVlrAPrazoProd.setVlrDouble(0.0);
					txtVlrAPrazoServ.setVlrDouble(0.0); 
					txtVlrAVistaProd.requestFocus();
					return;
				}
			}
			
			// The checks run in a fixed order: credit block, product sum, service sum, plan
			// selected, attendant. Each failure shows a message, focuses the related field and
			// returns, so super.actionPerformed runs for OK only after all of them pass.
			if (!confVlrsAVistaAPrazoProd()) {
				Funcoes
						.mensagemInforma(
								this,
								"A Somatória dos campos 'Valor A Vista' e 'Valor A Prazo' dos Produtos deve ser igual ao Valor dos Produtos!"
										+ "\nValor Produtos: "
										+ fVlrLiqProdConf
										+ "\nValor Somatória: "
										+ fVlrSomaProdConf);
				txtVlrAVistaProd.requestFocus();
				return;
			}
			
			if (!confVlrsAVistaAPrazoServ()) { 
				Funcoes
						.mensagemInforma(
								this,
								"A Somatória dos campos 'Valor A Vista' e 'Valor A Prazo' dos Serviços deve ser igual ao Valor dos Serviços!"
										+ "\nValor Serviços: "
										+ fVlrLiqServConf
										+ "\nValor Somatória: "
										+ fVlrSomaServConf);
				txtVlrAVistaServ.requestFocus();
				return;
			}

			if (cbPlanoPag.getSelectedIndex() < 0) {
				Funcoes.mensagemInforma(this,
						"O campo 'Plano de pagamento' é requerido!");
				cbPlanoPag.requestFocus();
				return;
			}
		
			if (bTestaAtend){
				// getVlrInteger is unboxed here and compared with zero, which is the value an
				// empty attendant code is expected to yield.
				if (txtCodAtend.getVlrInteger()==0) {
					Funcoes.mensagemInforma(this,
							"O campo 'Código do Atendente' é requerido!");
					txtCodAtend.requestFocus();
					return;
				}
			}
		}
		super.actionPerformed(evt);
	}

	public void focusGained(FocusEvent fevt) {
	}

	/**
	 * Every discount field, general or per group, runs the same "desconto" recalculation. The
	 * surcharge fields run "adicional".
	 */
	public void focusLost(FocusEvent fevt) {
		if (fevt.getSource() == txtPercDescOS || fevt.getSource() == txtVlrDescOS
				|| fevt.getSource() == txtPercDescProd || fevt.getSource() == txtVlrDescProd
				|| fevt.getSource() == txtPercDescServ || fevt.getSource() == txtVlrDescServ) {
			calcValor("desconto");
		}
		else if (fevt.getSource() == txtPercAdicOS
				|| fevt.getSource() == txtVlrAdicOS) {
			calcValor("adicional");
		}
	}

	/**
	 * The lookups receive the connection before montaTela, because montaTela runs
	 * carregaPlanoPagto, which queries through con. Each carregaDados call after it fills the
	 * description of the code preset by the constructor.
	 */
	public void setConexao(Connection cn) {
		super.setConexao(cn);
		lcPlanoPag.setConexao(cn);
		lcTipoCob.setConexao(cn);
		lcBanco.setConexao(cn);
		lcCartCob.setConexao(cn);
		lcAtend.setConexao(cn);
		montaTela();
		lcPlanoPag.carregaDados();
		lcTipoCob.carregaDados();
		lcBanco.carregaDados();
		lcCartCob.carregaDados();
		lcAtend.carregaDados();
	}

	public void beforeCarrega(CarregaEvent cevt) {
	}

	public void afterCarrega(CarregaEvent cevt) {
	}
	
	/**
	 * Places the attendant fields in the free row between the portfolio and the value panels and
	 * marks the code as required. A code of 0 leaves the field as it is. The flag set at the end
	 * makes OK insist on a non-zero attendant.
	 */
	public void setFKAtend(int codatend) {

		txtCodAtend.setRequerido(true);
		adic(new JLabelPad("Cód.Atend."), 7, 160, 80, 20);
		adic(txtCodAtend, 7, 180, 80, 20);
		adic(new JLabelPad("Nome do Atendente"), 90, 160, 260, 20);
		adic(txtDescAtend, 90, 180, 260, 20);

		if (codatend != 0)
			txtCodAtend.setVlrInteger(codatend);
		bTestaAtend = true;
	}
	
	
}
