/*
 * Shows a dialog that closes a service order: it computes the net amount from the product and
 * service totals minus their discounts, lets the operator split that amount across payment
 * methods, and collects an optional CPF/CNPJ for the consumer invoice. Nothing is built or queried
 * until setConexao calls montaTela, which loads the payment plans, the payments already recorded
 * and the stored CPF/CNPJ. Each payment is written to the database as soon as it is confirmed.
 * This happens either directly or, for the codes in bEhTef when TEF is on, after an exchange with
 * TEF through request and response files. The handlers share bVlrTotalFechar and bVlrPago, and
 * atualizaSaldo enables OK only when the two match to the cent.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.funcoes.FuncoesOrdServicos;
import erp.telas.Aplicativo;
import erp.telas.AplicativoPDV;
import erp.telas.EEDialogo;
import erp.telas.TEFDial;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Time;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JScrollPane;

import org.freedom.acao.RadioGroupEvent;
import org.freedom.acao.RadioGroupListener;
import org.freedom.componentes.JComboBoxPad;
import org.freedom.componentes.JLabelPad;
import org.freedom.componentes.JRadioGroup;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;
import org.freedom.componentes.Tabela;

/**
 * The dialog also listens to its own discount and CPF/CNPJ fields for focus loss, and to the
 * closing-base radio group; actionPerformed and keyPressed override those of EEDialogo.
 */
public class DLFechaOSFormaPag extends EEDialogo implements FocusListener, RadioGroupListener {

	private static final long serialVersionUID = 1L;

	private int iCodOS;
	/**
	 * Net amount to be paid. It starts as the caller's total but is recomputed by
	 * atualizaValorLiquido from the OS values, the discounts and the closing base, and it is never
	 * below zero.
	 */
	private BigDecimal bVlrTotalFechar;
	private int iCodCli;
	private int iCodPlanoPag;
	/**
	 * When true, the codes in bEhTef go through TEF and the three file paths are read in
	 * montaTela; when false, those codes are recorded like any other method.
	 */
	private boolean bUsaTefCappta;

	/**
	 * Plan codes in combo order: index i of cbPlanoPag maps to element i here. It is filled
	 * together with vDescPlanoPag in carregaPlanoPagto.
	 */
	private Vector<Integer> vCodPlanoPag = new Vector<Integer>();
	// PIX e Hibrido vêm do cadastro de plano de pagamento. PIX casa por
	// FNPLANOPAG.FORMAPAG = '17'; Hibrido por FNPLANOPAG.INDFORMAPAG = '2'.
	// Quando o cadastro não tiver, o botão avisa ao clicar.
	private Integer iCodPlanoPagHibrido = null;
	private Integer iCodPlanoPagPix = null;
	private Vector<String> vDescPlanoPag = new Vector<String>();
	private JComboBoxPad cbPlanoPag = null;

	private JRadioGroup<String, String> rgFecharBase = null;

	private BigDecimal bVlrProdOS;
	private BigDecimal bVlrServOS;

	private JTextFieldPad txtVlrProdResumo = new JTextFieldPad(7, 15, 2);
	private JTextFieldPad txtVlrServResumo = new JTextFieldPad(7, 15, 2);
	private JTextFieldPad txtPercDescProdResumo = new JTextFieldPad(7, 7, 5);
	private JTextFieldPad txtVlrDescProdResumo = new JTextFieldPad(7, 15, 2);
	private JTextFieldPad txtPercDescServResumo = new JTextFieldPad(7, 7, 5);
	private JTextFieldPad txtVlrDescServResumo = new JTextFieldPad(7, 15, 2);
	private JTextFieldPad txtVlrLiquidoResumo = new JTextFieldPad(7, 15, 2);

	/**
	 * Running sum of the values in the payment table; each time a row is added or removed, this is
	 * adjusted by the same amount.
	 */
	private BigDecimal bVlrPago = BigDecimal.ZERO;
	/**
	 * Incremented on each TEF attempt, approved or not, and appended to the OS number to form the
	 * request number.
	 */
	private int iNumSeqSolicitacao = 0;
	private TEFDial cTef = null;
	private String sEndArqReq001Tef = null;
	private String sEndArqRespStsTef = null;
	private String sEndArqResp001Tef = null;

	/**
	 * A value of 0 means no method has been picked yet; confirmaMeioPagSelecionada refuses to
	 * record anything until a button sets it.
	 */
	private int iCodFormaPagSelecionada = 0;
	private String sDescFormaPagSelecionada = "";

	private JTextFieldPad txtVlrPago = new JTextFieldPad(7, 15, 2);
	private JTextFieldPad txtVlrSaldo = new JTextFieldPad(7, 15, 2);
	private JTextFieldPad txtVlrMeioPag = new JTextFieldPad(7, 15, 2);

	private JButton btDinheiro = new JButton("Dinheiro(F2)");
	private JButton btCheque = new JButton("Cheque(F3)");
	private JButton btCartaoCredito = new JButton("Crédito(F4)");
	private JButton btCartaoDebito = new JButton("Débito(F5)");
	private JButton btPix = new JButton("PIX(F6)");
	private JButton btCreditoLoja = new JButton("Créd.Loja(F7)");
	private JButton btOutros = new JButton("Outros(F8)");
	private JButton btPagtoHibrido = new JButton("Pagto.Híbrido(F9)");
	private JButton btExcluirMeioPag = new JButton("Excluir Selecionado");

	private JTextFieldPad txtCpfCnpj = new JTextFieldPad(0, 14, 0);
	private JLabelPad lbCpfCnpjTitulo = new JLabelPad("CPF/CNPJ na Nota (NFCe)");

	private final Tabela tabMeiosPag = new Tabela();

	public DLFechaOSFormaPag(Component cOrig, int iCodOS, BigDecimal bVlrTotalFechar, int iCodCli,
			boolean bUsaTefCappta, int iCodPlanoPag, BigDecimal bVlrProdOS, BigDecimal bVlrServOS,
			BigDecimal bPercDescProdOS, BigDecimal bVlrDescProdOS, BigDecimal bPercDescServOS, BigDecimal bVlrDescServOS) {

		// Only stores values here. Null amounts become zero and the four discount fields are
		// prefilled from the caller; the screen itself waits for setConexao.
		super(cOrig);

		this.iCodOS = iCodOS;
		this.bVlrTotalFechar = bVlrTotalFechar == null ? BigDecimal.ZERO : bVlrTotalFechar;
		this.iCodCli = iCodCli;
		this.bUsaTefCappta = bUsaTefCappta;
		this.iCodPlanoPag = iCodPlanoPag;
		this.bVlrProdOS = bVlrProdOS == null ? BigDecimal.ZERO : bVlrProdOS;
		this.bVlrServOS = bVlrServOS == null ? BigDecimal.ZERO : bVlrServOS;

		txtPercDescProdResumo.setVlrBigDecimal(bPercDescProdOS);
		txtVlrDescProdResumo.setVlrBigDecimal(bVlrDescProdOS);
		txtPercDescServResumo.setVlrBigDecimal(bPercDescServOS);
		txtVlrDescServResumo.setVlrBigDecimal(bVlrDescServOS);

		setTitulo("Fechamento e Pagamento da OS");
		setAtribos(560, 647);
	}

	public Integer getCodPlanoPagEscolhido() {
		// Maps the selected index through vCodPlanoPag and returns null when nothing is selected.
		// cbPlanoPag exists only after setConexao, so calling this earlier fails.
		int idx = cbPlanoPag.getSelectedIndex();
		return (idx >= 0 && idx < vCodPlanoPag.size()) ? vCodPlanoPag.elementAt(idx) : null;
	}

	public BigDecimal getPercDescProdEscolhido() {
		return txtPercDescProdResumo.getVlrBigDecimal();
	}

	public BigDecimal getVlrDescProdEscolhido() {
		return txtVlrDescProdResumo.getVlrBigDecimal();
	}

	public BigDecimal getPercDescServEscolhido() {
		return txtPercDescServResumo.getVlrBigDecimal();
	}

	public BigDecimal getVlrDescServEscolhido() {
		return txtVlrDescServResumo.getVlrBigDecimal();
	}

	public String getCpfCnpjEscolhido() {
		// Once OK has passed the amount checks, this returns digits only, because the OK check
		// writes the stripped value back into the field.
		return txtCpfCnpj.getVlrString();
	}

	// Indica se TODOS os meios já lançados foram confirmados pelo TEF.
	// Sem lançamentos, ou com qualquer lançamento sem TEF, retorna falso.
	public boolean isPagamentoSomenteTef() {
		if (tabMeiosPag.getNumLinhas() == 0)
			return false;
		for (int i = 0; i < tabMeiosPag.getNumLinhas(); i++) {
			// Column 4 holds the hidden S/N TEF flag written by both loaders and by both confirm
			// paths.
			if (!"S".equals(tabMeiosPag.getValor(i, 4))) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void setConexao(Connection cn) {

		// The screen is built here rather than in the constructor, because montaTela runs queries
		// on the connection that was just set.
		super.setConexao(cn);

		montaTela();
	}

	public void montaTela() {

		// File paths are read only when TEF is on. confirmaMeioPagTEF is reached only in that
		// case, so the paths are set whenever it runs.
		if (bUsaTefCappta) {
			sEndArqReq001Tef = AplicativoPDV.getEndArqReq001Tef();
			sEndArqRespStsTef = AplicativoPDV.getEndArqRespStsTef();
			sEndArqResp001Tef = AplicativoPDV.getEndArqResp001Tef();
		}

		txtVlrPago.setVlrBigDecimal(BigDecimal.ZERO);
		txtVlrPago.setAtivo(false);
		txtVlrSaldo.setVlrBigDecimal(bVlrTotalFechar);
		txtVlrSaldo.setAtivo(false);

		// Columns by index: 0 is the item code from the database, 1 the payment method code, 2 the
		// description, 3 the value as text with a comma decimal, and 4 the hidden S/N TEF flag.
		// excluiMeioPagSelecionado and isPagamentoSomenteTef read them by these indexes.
		tabMeiosPag.adicColuna("Item");
		tabMeiosPag.adicColuna("Cod.");
		tabMeiosPag.adicColuna("Descrição Forma de pagamento");
		tabMeiosPag.adicColuna("Valor");
		tabMeiosPag.adicColuna("Tef");
		tabMeiosPag.setTamColuna(45, 0);
		tabMeiosPag.setTamColuna(45, 1);
		tabMeiosPag.setTamColuna(320, 2);
		tabMeiosPag.setTamColuna(110, 3);
		tabMeiosPag.setColunaInvisivel(4);

		// This must run before the combo is selected or added to the screen, because
		// carregaPlanoPagto is what creates cbPlanoPag.
		carregaPlanoPagto();

		// Preselects the caller's plan; a code that is not in the list leaves the combo at its
		// default.
		int iIdxPlano = vCodPlanoPag.indexOf(iCodPlanoPag);
		if (iIdxPlano >= 0)
			cbPlanoPag.setSelectedIndex(iIdxPlano);

		txtVlrProdResumo.setVlrBigDecimal(bVlrProdOS);
		txtVlrProdResumo.setAtivo(false);
		txtVlrServResumo.setVlrBigDecimal(bVlrServOS);
		txtVlrServResumo.setAtivo(false);
		txtVlrLiquidoResumo.setVlrBigDecimal(bVlrTotalFechar);
		txtVlrLiquidoResumo.setAtivo(false);

		// área geral
		JLabelPad lbBoxGeral = new JLabelPad();
		lbBoxGeral.setBorder(BorderFactory.createEtchedBorder());
		adic(lbBoxGeral, 7, 5, 529, 339);

		adic(new JLabelPad("Plano de Pagamento"), 15, 8, 400, 16);
		adic(cbPlanoPag, 15, 26, 513, 22);

		// resumo produtos/serviços
		adic(new JLabelPad("Resumo da OS"), 15, 54, 370, 16);
		adic(new JLabelPad("Produtos:"), 15, 72, 170, 16);
		JLabelPad lbCaixaProd = new JLabelPad();
		lbCaixaProd.setBorder(BorderFactory.createEtchedBorder());
		adic(lbCaixaProd, 15, 88, 250, 85);
		adic(new JLabelPad("Valor Total dos Produtos"), 22, 92, 230, 14);
		adic(txtVlrProdResumo, 22, 108, 230, 22);

		adic(new JLabelPad("% Desconto"), 22, 134, 110, 14);
		adic(txtPercDescProdResumo, 22, 150, 110, 22);
		adic(new JLabelPad("Vlr Desconto"), 145, 134, 110, 14);
		adic(txtVlrDescProdResumo, 145, 150, 110, 22);

		adic(new JLabelPad("Serviços:"), 280, 72, 170, 16);
		JLabelPad lbCaixaServ = new JLabelPad();
		lbCaixaServ.setBorder(BorderFactory.createEtchedBorder());
		adic(lbCaixaServ, 280, 88, 250, 85);
		adic(new JLabelPad("Valor Total dos Serviços"), 287, 92, 230, 14);
		adic(txtVlrServResumo, 287, 108, 230, 22);

		adic(new JLabelPad("% Desconto"), 287, 134, 110, 14);
		adic(txtPercDescServResumo, 287, 150, 110, 22);
		adic(new JLabelPad("Vlr Desconto"), 410, 134, 110, 14);
		adic(txtVlrDescServResumo, 410, 150, 110, 22);

		adic(new JLabelPad("Valor Líquido:"), 15, 178, 130, 16);
		adic(txtVlrLiquidoResumo, 120, 178, 135, 24);

		// seletor da base de fechamento (padrão = Produtos)
		Vector<String> vLabsFecharBase = new Vector<String>();
		Vector<String> vValsFecharBase = new Vector<String>();
		vLabsFecharBase.addElement("Produtos");
		vLabsFecharBase.addElement("Geral");
		vValsFecharBase.addElement("P");
		vValsFecharBase.addElement("G");
		rgFecharBase = new JRadioGroup<String, String>(1, 2, vLabsFecharBase, vValsFecharBase);
		// The default closing base is Produtos, so the final atualizaValorLiquido replaces the
		// caller's total with the product value minus the product discount.
		rgFecharBase.setVlrString("P");
		rgFecharBase.addRadioGroupListener(this);
		adic(new JLabelPad("Fechar com base em:"), 265, 176, 200, 14);
		adic(rgFecharBase, 265, 191, 260, 22);

		// barra de pagamento (valor pago e saldo não editáveis)
		adic(new JLabelPad("Formas de Pagamento"), 15, 215, 400, 16);
		adic(new JLabelPad("Valor Pago"), 15, 231, 165, 14);
		adic(new JLabelPad("Saldo"), 190, 231, 165, 14);
		adic(new JLabelPad("Valor a Lançar"), 365, 231, 165, 14);

		adic(txtVlrPago, 15, 247, 165, 22);
		adic(txtVlrSaldo, 190, 247, 165, 22);
		adic(txtVlrMeioPag, 365, 247, 165, 22);

		adic(btDinheiro, 15, 275, 125, 30);
		adic(btCheque, 145, 275, 125, 30);
		adic(btCartaoCredito, 275, 275, 125, 30);
		adic(btCartaoDebito, 405, 275, 125, 30);
		adic(btPix, 15, 309, 125, 30);
		adic(btCreditoLoja, 145, 309, 125, 30);
		adic(btOutros, 275, 309, 125, 30);
		adic(btPagtoHibrido, 405, 309, 125, 30);

		btDinheiro.setFont(new Font(null, Font.BOLD, 13));
		btCheque.setFont(new Font(null, Font.BOLD, 13));
		btCartaoCredito.setFont(new Font(null, Font.BOLD, 13));
		btCartaoDebito.setFont(new Font(null, Font.BOLD, 13));
		btPix.setFont(new Font(null, Font.BOLD, 13));

		// tabela meios de pagamento lançados
		adic(new JScrollPane(tabMeiosPag), 7, 354, 529, 130);
		adic(btExcluirMeioPag, 7, 489, 170, 26);

		// quadro grande e fonte maior no CPF/CNPJ
		adic(lbCpfCnpjTitulo, 185, 484, 300, 16);
		adic(txtCpfCnpj, 185, 506, 340, 48);
		txtCpfCnpj.setFont(new Font(null, Font.BOLD, 28));
		txtCpfCnpj.setForeground(Color.BLUE);

		btDinheiro.addActionListener(this);
		btCheque.addActionListener(this);
		btCartaoDebito.addActionListener(this);
		btCartaoCredito.addActionListener(this);
		btPix.addActionListener(this);
		btCreditoLoja.addActionListener(this);
		btOutros.addActionListener(this);
		btPagtoHibrido.addActionListener(this);
		btExcluirMeioPag.addActionListener(this);

		// Pressing Enter in the value field fires its action event, which records the selected
		// method with the typed value.
		txtVlrMeioPag.addActionListener(this);

		// Discount fields recompute the net amount when they lose focus, not on each keystroke.
		txtPercDescProdResumo.addFocusListener(this);
		txtVlrDescProdResumo.addFocusListener(this);
		txtPercDescServResumo.addFocusListener(this);
		txtVlrDescServResumo.addFocusListener(this);
		txtCpfCnpj.addFocusListener(this);

		String sDicaTef = bUsaTefCappta ? "Será processado via TEF" : "Lançamento simples (sem TEF configurado)";
		btCartaoDebito.setToolTipText(sDicaTef);
		btCartaoCredito.setToolTipText(sDicaTef);
		btPix.setToolTipText(sDicaTef);

		// Order matters here: the existing payments fill bVlrPago before atualizaValorLiquido
		// runs, so its atualizaSaldo shows the real balance and the correct OK state.
		carregaMeiosPagExistentes();
		carregaCpfCnpjExistente();
		atualizaValorLiquido();
	}

	// Recarrega na grade os meios de pagamento já lançados para esta OS
	// (CODITFORMPAG como item, para permitir excluir). Soma o VLRACUM em
	// bVlrPago já na montagem da tela. A coluna Tef (escondida) indica,
	// pelo NUMSOLICTEF, se o lançamento foi via TEF.
	private void carregaMeiosPagExistentes() {
		try {
			// The LEFT JOIN keeps payments whose method has no description row; their description
			// becomes empty below.
			String sSQL = "SELECT F.CODITFORMPAG, F.CODFORMAPAG, P.DESCFORMAPAG, F.VLRACUM, F.NUMSOLICTEF"
					+ " FROM VDORDSERVFORMPAG F"
					+ " LEFT JOIN FNFORMAPAG P ON P.CODEMP=F.CODEMPFP AND P.CODFILIAL=F.CODFILIALFP AND P.CODFORMAPAG=F.CODFORMAPAG"
					+ " WHERE F.CODEMP=? AND F.CODFILIAL=? AND F.CODOS=?"
					+ " ORDER BY F.CODITFORMPAG";
			PreparedStatement ps = con.prepareStatement(sSQL);
			ps.setInt(1, Aplicativo.iCodEmp);
			ps.setInt(2, ListaCampos.getMasterFilial("VDORDSERVFORMPAG"));
			ps.setInt(3, iCodOS);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				int iCodItFormPag = rs.getInt("CODITFORMPAG");
				int iCodFormaPagExist = rs.getInt("CODFORMAPAG");
				String sDescFormaPagExist = rs.getString("DESCFORMAPAG");
				if (sDescFormaPagExist == null)
					sDescFormaPagExist = "";
				BigDecimal bVlrExist = rs.getBigDecimal("VLRACUM");
				if (bVlrExist == null)
					bVlrExist = BigDecimal.ZERO;
				String sTefExist = rs.getString("NUMSOLICTEF") != null ? "S" : "N";
				tabMeiosPag.adicLinha(new Object[] {
						iCodItFormPag,
						iCodFormaPagExist,
						sDescFormaPagExist.trim(),
						bVlrExist.setScale(2, RoundingMode.HALF_UP).toString().replace(".", ","),
						sTefExist });
				// bVlrPago is not reset in this method, so it must run only once per dialog, or
				// the existing payments would be counted twice and their rows duplicated.
				bVlrPago = bVlrPago.add(bVlrExist);
			}
			rs.close();
			ps.close();
		} catch (Exception e) {
			e.printStackTrace();
			Funcoes.mensagemErro(this, "Erro ao carregar Formas de pagamento ja lancadas!\n" + e.toString(), true, con, e);
		}
	}

	// CPF/CNPJ já gravado na OS volta pré-preenchido.
	private void carregaCpfCnpjExistente() {
		// Failures here are only printed to the console, and the field is simply left empty.
		try {
			String sSQL = "SELECT CPFCNPJNFCE FROM VDORDSERVICO WHERE CODEMP=? AND CODFILIAL=? AND CODOS=?";
			PreparedStatement ps = con.prepareStatement(sSQL);
			ps.setInt(1, Aplicativo.iCodEmp);
			ps.setInt(2, ListaCampos.getMasterFilial("VDORDSERVICO"));
			ps.setInt(3, iCodOS);
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				String sCpfCnpjExist = rs.getString("CPFCNPJNFCE");
				if (sCpfCnpjExist != null && sCpfCnpjExist.trim().length() > 0) {
					txtCpfCnpj.setVlrString(sCpfCnpjExist.trim());
					// Updates the title so that a stored valid number shows as accepted as soon as
					// the dialog opens.
					verificaCpfCnpjDigitado();
				}
			}
			rs.close();
			ps.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void actionPerformed(ActionEvent evt) {

		// Each method button only selects a method and suggests a value; nothing is recorded until
		// Enter is pressed in txtVlrMeioPag.
		if (evt.getSource() == btDinheiro) {
			selecionaFormaPag(1, "Dinheiro");
			return;
		}
		else if (evt.getSource() == btCheque) {
			selecionaFormaPag(2, "Cheque");
			return;
		}
		else if (evt.getSource() == btCartaoDebito) {
			selecionaFormaPag(4, "Cartão Débito");
			return;
		}
		else if (evt.getSource() == btCartaoCredito) {
			selecionaFormaPag(3, "Cartão Crédito");
			return;
		}
		else if (evt.getSource() == btPix) {
			// PIX and Híbrido also move the plan combo to the plan found in carregaPlanoPagto; if
			// no such plan exists, the click stops with a message and selects nothing.
			if (iCodPlanoPagPix == null) {
				Funcoes.mensagemErro(this, "Não foi cadastrado o Plano de Pagamento \"PIX\"!");
				return;
			}
			int iIdxPix = vCodPlanoPag.indexOf(iCodPlanoPagPix);
			if (iIdxPix >= 0)
				cbPlanoPag.setSelectedIndex(iIdxPix);
			selecionaFormaPag(13, "PIX");
			return;
		}
		else if (evt.getSource() == btCreditoLoja) {
			selecionaFormaPag(6, "Crédito Loja");
			return;
		}
		else if (evt.getSource() == btOutros) {
			selecionaFormaPag(12, "Outros");
			return;
		}
		else if (evt.getSource() == btPagtoHibrido) {
			if (iCodPlanoPagHibrido == null) {
				Funcoes.mensagemErro(this, "Não foi cadastrado o Plano de Pagamento \"Híbrido\"!");
				return;
			}
			int iIdxHibrido = vCodPlanoPag.indexOf(iCodPlanoPagHibrido);
			if (iIdxHibrido >= 0)
				cbPlanoPag.setSelectedIndex(iIdxHibrido);
			selecionaFormaPag(15, "Pagto Híbrido");
			return;
		}
		else if (evt.getSource() == txtVlrMeioPag) {
			confirmaMeioPagSelecionada();
			return;
		}
		else if (evt.getSource() == btExcluirMeioPag) {
			excluiMeioPagSelecionado();
			return;
		}
		else if (evt.getSource() == btOK) {
			// OK runs these checks in order and returns on the first one that fails, so
			// super.actionPerformed is reached only when every check passes.
			if (bVlrProdOS.compareTo(BigDecimal.ZERO) <= 0 && bVlrServOS.compareTo(BigDecimal.ZERO) <= 0) {
				Funcoes.mensagemInforma(this, "Náo foram inseridos produtos ou serviços na OS!");
				return;
			}
			if ("P".equals(rgFecharBase.getVlrString()) && bVlrProdOS.compareTo(BigDecimal.ZERO) <= 0) {
				Funcoes.mensagemInforma(this, "Náo foram inseridos produtos na OS!");
				return;
			}
			// Both sides are compared at two decimals with HALF_UP rounding, so 99.995 paid
			// against a total of 100.00 counts as equal.
			if (bVlrPago.setScale(2, RoundingMode.HALF_UP)
					.compareTo(bVlrTotalFechar.setScale(2, RoundingMode.HALF_UP)) != 0) {
				Funcoes.mensagemInforma(this, "A soma das Formas de pagamento precisa ser igual ao valor líquido da OS!");
				return;
			}
			// CPF/CNPJ opcional; obrigatório para cliente identificado em fechamento
			// acima de R$500. Quando preenchido, o dígito verificador precisa bater.
			String sCpfCnpj = txtCpfCnpj.getVlrString() == null ? "" : txtCpfCnpj.getVlrString().replaceAll("[^0-9]", "");
			// Dots, dashes and slashes are removed and the result is written back. Eleven digits
			// are checked as a CPF and fourteen as a CNPJ; any other non-zero length is invalid.
			txtCpfCnpj.setVlrString(sCpfCnpj);
			if (bVlrTotalFechar.doubleValue() > 500 && iCodCli > 1 && sCpfCnpj.length() == 0) {
				Funcoes.mensagemInforma(this, "CPF/CNPJ não informado para fechamento acima de R$ 500,00!");
				return;
			}
			if (sCpfCnpj.length() > 0) {
				boolean bCpfCnpjValido = (sCpfCnpj.length() == 11 && Funcoes.ValidaCPF(sCpfCnpj))
						|| (sCpfCnpj.length() == 14 && Funcoes.ValidaCNPJ(sCpfCnpj));
				if (!bCpfCnpjValido) {
					Funcoes.mensagemInforma(this, "CPF/CNPJ informado é inválido!");
					return;
				}
			}
		}
		else if (evt.getSource() == btCancel && tabMeiosPag.getNumLinhas() > 0) {
			// Ao cancelar o fechamento com formas já lançadas (TEF ou não),
			// estorna todas antes de sair.
			if (!TEFDial.perguntaOperador("Existem Formas de pagamento já lançadas.\n"
					+ "Ao cancelar, todas serão estornadas.\n"
					+ "Confirma o cancelamento?")) {
				return;
			}
			try {
				// Removes every payment of the OS from the database, and if that fails the dialog
				// stays open. Cancel with an empty table skips this block and goes straight to
				// super.
				FuncoesOrdServicos.excluiTodosMeiosPagOS(con, iCodOS);
			} catch (Exception e) {
				e.printStackTrace();
				Funcoes.mensagemErro(this, "Erro ao estornar Formas de pagamento!\n" + e.toString(), true, con, e);
				return;
			}
		}
		// Reached by OK after all its checks, by Cancel after the reversal, and by any other
		// source not handled above.
		super.actionPerformed(evt);
	}

	@Override
	public void keyPressed(KeyEvent kevt) {

		// F2 to F9 click the matching button, so the shortcuts follow the same path through
		// actionPerformed as mouse clicks; other keys go to the base dialog.
		if (kevt.getKeyCode() == KeyEvent.VK_F2) {
			btDinheiro.doClick();
			return;
		}
		else if (kevt.getKeyCode() == KeyEvent.VK_F3) {
			btCheque.doClick();
			return;
		}
		else if (kevt.getKeyCode() == KeyEvent.VK_F4) {
			btCartaoCredito.doClick();
			return;
		}
		else if (kevt.getKeyCode() == KeyEvent.VK_F5) {
			btCartaoDebito.doClick();
			return;
		}
		else if (kevt.getKeyCode() == KeyEvent.VK_F6) {
			btPix.doClick();
			return;
		}
		else if (kevt.getKeyCode() == KeyEvent.VK_F7) {
			btCreditoLoja.doClick();
			return;
		}
		else if (kevt.getKeyCode() == KeyEvent.VK_F8) {
			btOutros.doClick();
			return;
		}
		else if (kevt.getKeyCode() == KeyEvent.VK_F9) {
			btPagtoHibrido.doClick();
			return;
		}
		else {
			super.keyPressed(kevt);
		}
	}

	@Override
	public void focusGained(FocusEvent fevt) {
	}

	@Override
	public void focusLost(FocusEvent fevt) {

		if (fevt.getSource() == txtPercDescProdResumo) {
			if (txtPercDescProdResumo.floatValue() > 0) {
				// The percentage drives the value: 5% of products worth 200.00 gives 10.00,
				// computed in float and rounded to casasDecFin. A zero percentage leaves the typed
				// discount value as it is.
				txtVlrDescProdResumo.setVlrBigDecimal(new BigDecimal(Funcoes.arredFloat(
						bVlrProdOS.floatValue() * txtPercDescProdResumo.floatValue() / 100, Aplicativo.casasDecFin)));
			}
			atualizaValorLiquido();
		}
		else if (fevt.getSource() == txtVlrDescProdResumo) {
			// Editing the value directly does not update the percentage; only the net amount is
			// recomputed.
			atualizaValorLiquido();
		}
		else if (fevt.getSource() == txtPercDescServResumo) {
			if (txtPercDescServResumo.floatValue() > 0) {
				txtVlrDescServResumo.setVlrBigDecimal(new BigDecimal(Funcoes.arredFloat(
						bVlrServOS.floatValue() * txtPercDescServResumo.floatValue() / 100, Aplicativo.casasDecFin)));
			}
			atualizaValorLiquido();
		}
		else if (fevt.getSource() == txtVlrDescServResumo) {
			atualizaValorLiquido();
		}
		else if (fevt.getSource() == txtCpfCnpj) {
			verificaCpfCnpjDigitado();
		}
	}

	// Feedback visual do CPF/CNPJ digitado (válido → título em verde).
	private void verificaCpfCnpjDigitado() {
		String sCpfCnpj = txtCpfCnpj.getVlrString() == null ? "" : txtCpfCnpj.getVlrString().replaceAll("[^0-9]", "");
		boolean bValido = (sCpfCnpj.length() == 11 && Funcoes.ValidaCPF(sCpfCnpj))
				|| (sCpfCnpj.length() == 14 && Funcoes.ValidaCNPJ(sCpfCnpj));
		if (bValido) {
			lbCpfCnpjTitulo.setText("CPF/CNPJ na Nota (NFCe) -- Aceito!");
			lbCpfCnpjTitulo.setForeground(new Color(0, 140, 0));
		} else {
			lbCpfCnpjTitulo.setText("CPF/CNPJ na Nota (NFCe)");
			lbCpfCnpjTitulo.setForeground(Color.BLACK);
		}
	}

	@Override
	public void valorAlterado(RadioGroupEvent evt) {
		// Only warns and does not revert the choice; with no products, OK will still refuse base
		// P.
		if ("P".equals(rgFecharBase.getVlrString()) && bVlrProdOS.compareTo(BigDecimal.ZERO) <= 0) {
			Funcoes.mensagemInforma(this, "Náo foram inseridos produtos na OS!");
		}
		atualizaValorLiquido();
	}

	private void atualizaValorLiquido() {

		// Example: products 100, product discount 10, services 50 and service discount 5 give 90
		// with base P and 135 with base G. The service discount is ignored under P.
		BigDecimal bDescProd = txtVlrDescProdResumo.getVlrBigDecimal() != null ? txtVlrDescProdResumo.getVlrBigDecimal() : BigDecimal.ZERO;
		BigDecimal bDescServ = txtVlrDescServResumo.getVlrBigDecimal() != null ? txtVlrDescServResumo.getVlrBigDecimal() : BigDecimal.ZERO;

		// Before the radio group exists, the general formula is the one applied.
		if (rgFecharBase != null && "P".equals(rgFecharBase.getVlrString())) {
			bVlrTotalFechar = bVlrProdOS.subtract(bDescProd);
		} else {
			bVlrTotalFechar = bVlrProdOS.subtract(bDescProd).add(bVlrServOS.subtract(bDescServ));
		}

		if (bVlrTotalFechar.compareTo(BigDecimal.ZERO) < 0) {
			bVlrTotalFechar = BigDecimal.ZERO;
		}

		txtVlrLiquidoResumo.setVlrBigDecimal(bVlrTotalFechar);

		atualizaSaldo();
	}

	// Clica numa forma de pagamento: pré-sugere o Valor a Lançar
	// com o saldo a pagar e dá foco no campo de valor.
	private void selecionaFormaPag(int iCodFormaPag, String sDescFormaPag) {

		iCodFormaPagSelecionada = iCodFormaPag;
		sDescFormaPagSelecionada = sDescFormaPag;

		// Example: a total of 135.00 with 100.00 already paid suggests 35.00; when the paid amount
		// is over the total, the suggestion is zero.
		BigDecimal bSugerido = bVlrTotalFechar.subtract(bVlrPago);
		if (bSugerido.compareTo(BigDecimal.ZERO) < 0)
			bSugerido = BigDecimal.ZERO;

		txtVlrMeioPag.setVlrBigDecimal(bSugerido);
		txtVlrMeioPag.requestFocus();
		txtVlrMeioPag.selectAll();
	}

	private void confirmaMeioPagSelecionada() {

		if (iCodFormaPagSelecionada == 0) {
			Funcoes.mensagemInforma(this, "Escolha uma Forma de pagamento primeiro!");
			return;
		}

		BigDecimal bVlrMeioPag = txtVlrMeioPag.getVlrBigDecimal();
		// Empty, zero and negative values are all rejected before any write.
		if (bVlrMeioPag == null || bVlrMeioPag.doubleValue() <= 0) {
			Funcoes.mensagemInforma(this, "Informe o valor a lançar!");
			txtVlrMeioPag.requestFocus();
			return;
		}

		BigDecimal bSaldo = bVlrTotalFechar.subtract(bVlrPago);
		// A value above the remaining balance is refused, so lines added here never push the paid
		// amount past the current total.
		if (bVlrMeioPag.doubleValue() > bSaldo.doubleValue()) {
			Funcoes.mensagemInforma(this, "O valor informado é maior que o saldo a pagar!\nSaldo: "
					+ bSaldo.setScale(2, RoundingMode.HALF_UP).toString());
			txtVlrMeioPag.requestFocus();
			return;
		}

		// These codes take the TEF path only when TEF is on; otherwise they fall through and are
		// recorded directly, like cash.
		boolean bEhTef = iCodFormaPagSelecionada == 5 || iCodFormaPagSelecionada == 4 || iCodFormaPagSelecionada == 3 || iCodFormaPagSelecionada == 13;

		if (bEhTef && bUsaTefCappta) {
			confirmaMeioPagTEF(iCodFormaPagSelecionada, sDescFormaPagSelecionada, bVlrMeioPag);
			return;
		}

		try {
			// The new item code is taken from the database before the insert, and the table row
			// keeps it so the payment can be deleted later.
			int iCodItFormPag = FuncoesOrdServicos.novoCodItFormPagOS(con, iCodOS);
			FuncoesOrdServicos.lancaMeioPagOS(con, iCodOS, iCodFormaPagSelecionada, iCodItFormPag, bVlrMeioPag);

			tabMeiosPag.adicLinha(new Object[] { iCodItFormPag, iCodFormaPagSelecionada, sDescFormaPagSelecionada,
					bVlrMeioPag.setScale(2, RoundingMode.HALF_UP).toString().replace(".", ","), "N" });

			bVlrPago = bVlrPago.add(bVlrMeioPag);
			atualizaSaldo();

			// The field is cleared but the selected method stays, so typing another value and
			// pressing Enter records the same method again.
			txtVlrMeioPag.setVlrString("");
			txtVlrMeioPag.requestFocus();
		} catch (Exception e) {
			e.printStackTrace();
			Funcoes.mensagemErro(this, "Erro ao lançar Forma de pagamento!\n" + e.toString(), true, con, e);
		}
	}

	// Efetua a transação TEF e, se aprovada, grava o retorno no BD e
	// confirma a venda no TEF. Qualquer falha interrompe o lançamento.
	private void confirmaMeioPagTEF(int iCodFormaPag, String sDescFormaPag, BigDecimal bVlrMeioPag) {

		// A single TEFDial is created on first use and reused for every later attempt in this
		// dialog.
		if (cTef == null)
			cTef = new TEFDial();

		// Response files left from an earlier request are removed first, so the waits below can
		// only find answers to this request.
		cTef.excluiArquivo(sEndArqRespStsTef);
		cTef.excluiArquivo(sEndArqResp001Tef);

		iNumSeqSolicitacao++;

		// The request number is the OS number followed by the sequence, joined as text: OS 123 on
		// attempt 2 gives 1232.
		Integer iNumSolicitacao = Integer.parseInt(String.valueOf(iCodOS + "") + iNumSeqSolicitacao);

		Date dataAtual = new Date(System.currentTimeMillis());
		Time horaAtual = new Time(System.currentTimeMillis());

		if (!cTef.vendaPadraoTEFCartao(0, sEndArqReq001Tef, iNumSolicitacao, iCodOS,
				bVlrMeioPag, Funcoes.sqlDateToStrDate(dataAtual), Funcoes.sqlTimeToStrTime(horaAtual))) {
			Funcoes.mensagemErro(this, "Não foi possível enviar a solicitação ao TEF!");
			return;
		}

		// The first wait is on the status file. If it never matches, the request file is deleted
		// and nothing is recorded.
		if (!cTef.confirmaSolicitacaoTEF(sEndArqRespStsTef, iNumSolicitacao, 7)) {
			Funcoes.mensagemInforma(this, "TEF não está ativo!");
			cTef.excluiArquivo(sEndArqReq001Tef);
			return;
		}

		cTef.excluiArquivo(sEndArqRespStsTef);

		// The second wait is on the response file with a larger limit. On timeout the method
		// returns and records nothing.
		if (!cTef.confirmaSolicitacaoTEF(sEndArqResp001Tef, iNumSolicitacao, 500)) {
			Funcoes.mensagemErro(this, "Tempo esgotado aguardando resposta do TEF!");
			return;
		}

		String sStatus = cTef.getInfoCampo(sEndArqResp001Tef, "009-000");
		// Only a status field of "0" counts as approved; any other value stops before any database
		// write.
		if (!sStatus.trim().equals("0")) {
			Funcoes.mensagemErro(this, "Transação TEF não aprovada!");
			return;
		}

		try {
			int iCodItFormPag = FuncoesOrdServicos.novoCodItFormPagOS(con, iCodOS);

			// The database record comes before the TEF confirmation, so if this call throws, the
			// confirmation below is never sent.
			boolean bAprovado = FuncoesOrdServicos.lancaMeioPagTEFOS(0, iCodOS, iCodFormaPag, iCodItFormPag, sEndArqResp001Tef, con, cTef);

			if (bAprovado) {
				// Empty response fields are passed to the confirmation as null instead of as empty
				// strings.
				String sNomeRede = cTef.getInfoCampo(sEndArqResp001Tef, "010-000").equals("") ? null : cTef.getInfoCampo(sEndArqResp001Tef, "010-000");
				String sNumTransNSU = cTef.getInfoCampo(sEndArqResp001Tef, "012-000").equals("") ? null : cTef.getInfoCampo(sEndArqResp001Tef, "012-000");
				String sFinalizacao = cTef.getInfoCampo(sEndArqResp001Tef, "027-000").equals("") ? null : cTef.getInfoCampo(sEndArqResp001Tef, "027-000");

				cTef.confirmacaoPadraoVendaTEFCartao(0, sEndArqReq001Tef, iNumSolicitacao, iCodOS, sNomeRede, sNumTransNSU, sFinalizacao);

				tabMeiosPag.adicLinha(new Object[] { iCodItFormPag, iCodFormaPag, sDescFormaPag,
						bVlrMeioPag.setScale(2, RoundingMode.HALF_UP).toString().replace(".", ","), "S" });

				bVlrPago = bVlrPago.add(bVlrMeioPag);
				atualizaSaldo();

				txtVlrMeioPag.setVlrString("");
				txtVlrMeioPag.requestFocus();
			} else {
				Funcoes.mensagemErro(this, "Transação TEF não aprovada!");
			}
		} catch (Exception e) {
			e.printStackTrace();
			Funcoes.mensagemErro(this, "Erro ao gravar retorno do TEF!\n" + e.toString(), true, con, e);
		}
	}

	private void excluiMeioPagSelecionado() {

		if (tabMeiosPag.getLinhaSel() < 0) {
			Funcoes.mensagemErro(this, "Nenhuma linha foi selecionada!");
			return;
		}

		// Reads the item code, method code and value text of the selected row. The value is parsed
		// back by swapping the comma, so "12,50" becomes 12.50.
		int iCodFormaPag = (Integer) tabMeiosPag.getValor(tabMeiosPag.getLinhaSel(), 1);
		int iCodItFormPag = (Integer) tabMeiosPag.getValor(tabMeiosPag.getLinhaSel(), 0);
		BigDecimal bVlrLinha = new BigDecimal(((String) tabMeiosPag.getValor(tabMeiosPag.getLinhaSel(), 3)).replace(",", "."));

		try {
			// The database delete comes first; if it throws, the row and bVlrPago stay unchanged.
			FuncoesOrdServicos.excluiMeioPagOS(con, iCodOS, iCodFormaPag, iCodItFormPag);
			tabMeiosPag.delLinha(tabMeiosPag.getLinhaSel());
			bVlrPago = bVlrPago.subtract(bVlrLinha);
			atualizaSaldo();
		} catch (Exception e) {
			e.printStackTrace();
			Funcoes.mensagemErro(this, "Erro ao excluir Forma de pagamento!\n" + e.toString(), true, con, e);
		}
	}

	private void carregaPlanoPagto() {

		try {
			vCodPlanoPag.clear();
			vDescPlanoPag.clear();
			// The combo is created before the query, so it exists for montaTela even if the query
			// later fails.
			cbPlanoPag = new JComboBoxPad(vDescPlanoPag, vCodPlanoPag, 4, 5, 0);

			String sSQL = "SELECT CODPLANOPAG, DESCPLANOPAG, INDFORMAPAG, FORMAPAG FROM FNPLANOPAG WHERE CODEMP=? AND CODFILIAL=? ORDER BY 2";
			PreparedStatement ps = con.prepareStatement(sSQL);
			ps.setInt(1, Aplicativo.iCodEmp);
			ps.setInt(2, ListaCampos.getMasterFilial("FNPLANOPAG"));

			iCodPlanoPagHibrido = null;
			iCodPlanoPagPix = null;

			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				vCodPlanoPag.addElement(rs.getInt("CODPLANOPAG"));
				vDescPlanoPag.addElement(rs.getString("DESCPLANOPAG").trim());

				// Plans arrive ordered by description, so when several plans match, the first one
				// by description wins.
				if (iCodPlanoPagHibrido == null && "2".equals(rs.getString("INDFORMAPAG"))) {
					iCodPlanoPagHibrido = rs.getInt("CODPLANOPAG");
				}

				// FORMAPAG '17' = PIX
				if (iCodPlanoPagPix == null && "17".equals(rs.getString("FORMAPAG"))) {
					iCodPlanoPagPix = rs.getInt("CODPLANOPAG");
				}
			}
			rs.close();
			ps.close();

			cbPlanoPag.setItens(vDescPlanoPag, vCodPlanoPag);
		} catch (Exception e) {
			e.printStackTrace();
			Funcoes.mensagemErro(this, "Erro ao buscar Planos de Pagamento!\n" + e.toString(), true, con, e);
		}
	}

	private void atualizaSaldo() {

		// The balance shows a negative value if discounts are lowered or the base is changed after
		// payments are entered. OK then stays disabled until a row is removed or the total changes
		// to match.
		txtVlrPago.setVlrBigDecimal(bVlrPago);
		txtVlrSaldo.setVlrBigDecimal(bVlrTotalFechar.subtract(bVlrPago));

		// libera o botão OK apenas quando o total pago bate com o valor líquido
		boolean bTotalOk = bVlrPago.setScale(2, RoundingMode.HALF_UP)
				.compareTo(bVlrTotalFechar.setScale(2, RoundingMode.HALF_UP)) == 0;
		btOK.setEnabled(bTotalOk);
	}
}
