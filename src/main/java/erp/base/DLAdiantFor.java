/*
 * Dialog that records an advance payment to a supplier. The constructor binds five lookup lists to
 * their code fields and lays out the form. setConexao must be called before use: it hands the
 * connection to every list, loads the preferences and fills the default dates, payment plan and
 * planning account. Each supplier load refreshes a label with the supplier's outstanding advance
 * balance. ok runs valida, then FuncoesAdiantFor.incluir, and keeps the returned advance and
 * payable codes for the caller to read after the dialog closes.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.funcoes.FuncoesAdiantFor;
import erp.telas.Aplicativo;
import erp.telas.EEDialogo;

import java.awt.Component;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import javax.swing.JOptionPane;

import org.freedom.acao.CarregaEvent;
import org.freedom.acao.CarregaListener;
import org.freedom.componentes.GuardaCampo;
import org.freedom.componentes.JLabelPad;
import org.freedom.componentes.JTextFieldFK;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;

/**
 * Di\u00E1logo de lan\u00E7amento de adiantamento a fornecedor.
 */
public class DLAdiantFor extends EEDialogo implements CarregaListener {

	private static final long serialVersionUID = 1L;

	private final JTextFieldPad txtCodFor = new JTextFieldPad( 4, 8, 0 );
	private final JTextFieldFK txtRazFor = new JTextFieldFK( 0, 60, 0 );
	private final JTextFieldPad txtCodPlanoPag = new JTextFieldPad( 4, 8, 0 );
	private final JTextFieldFK txtDescPlanoPag = new JTextFieldFK( 0, 40, 0 );
	private final JTextFieldPad txtCodPlan = new JTextFieldPad( 0, 13, 0 );
	private final JTextFieldFK txtDescPlan = new JTextFieldFK( 0, 50, 0 );
	private final JTextFieldPad txtCodTipoCob = new JTextFieldPad( 4, 8, 0 );
	private final JTextFieldFK txtDescTipoCob = new JTextFieldFK( 0, 40, 0 );
	private final JTextFieldPad txtCodCompra = new JTextFieldPad( 4, 8, 0 );
	private final JTextFieldFK txtDocCompra = new JTextFieldFK( 4, 10, 0 );
	private final JTextFieldFK txtVlrCompra = new JTextFieldFK( 8, 15, 2 );
	private final JTextFieldPad txtVlr = new JTextFieldPad( 8, 15, 2 );
	private final JTextFieldPad txtDtPrev = new JTextFieldPad( 1, 10, 0 );
	private final JTextFieldPad txtDtLim = new JTextFieldPad( 1, 10, 0 );
	private final JTextFieldPad txtDoc = new JTextFieldPad( 4, 10, 0 );
	private final JTextFieldPad txtObs = new JTextFieldPad( 0, 500, 0 );

	private final JLabelPad lbSaldo = new JLabelPad( " " );

	private final ListaCampos lcFor = new ListaCampos( this, "FR" );
	private final ListaCampos lcPlanoPag = new ListaCampos( this, "PG" );
	private final ListaCampos lcPlan = new ListaCampos( this );
	private final ListaCampos lcTipoCob = new ListaCampos( this, "TC" );
	private final ListaCampos lcCompra = new ListaCampos( this, "CP" );

	/**
	 * Brazilian currency format, used for the balance label and the approval-limit message.
	 */
	private final NumberFormat moeda = NumberFormat.getCurrencyInstance( new Locale("pt", "BR" ) );

	/**
	 * Holds defaults until setConexao replaces it with the values read from the database. valida
	 * reads the approval limit from it.
	 */
	private FuncoesAdiantFor.Prefs prefs = new FuncoesAdiantFor.Prefs();

	/**
	 * Both codes stay 0 until ok succeeds, so a caller can treat 0 as "nothing recorded".
	 */
	private int codAdiant = 0;
	private int codPag = 0;

	public DLAdiantFor( Component cOrig ) {

		super( cOrig );
		setTitulo( "Adiantamento a fornecedor" );
		setAtribos( 640, 440 );

		lcFor.add( new GuardaCampo( txtCodFor, "CodFor", "Cód.Fornec.", (byte) 1, false ) );
		lcFor.add( new GuardaCampo( txtRazFor, "RazFor", "Razão social do Fornecedor", (byte) -3, false ) );
		lcFor.montaSql( false, "FORNECED", "CP" );
		lcFor.setQueryCommit( false );
		lcFor.setReadOnly( true );
		txtCodFor.setTabelaExterna( lcFor );
		txtCodFor.setFK( true );
		txtCodFor.setNomeCampo( "CodFor" );
		// Registering the dialog makes afterCarrega run after each supplier lookup, which is what
		// keeps the balance label current.
		lcFor.addCarregaListener( this );

		lcPlanoPag.add( new GuardaCampo( txtCodPlanoPag, "CodPlanoPag", "Cód.Pl.pag.", (byte) 1, false ) );
		lcPlanoPag.add( new GuardaCampo( txtDescPlanoPag, "DescPlanoPag", "Descrição do Plano de pagamento", (byte) -3, false ) );
		// Only single-installment payment plans can be looked up, which matches the requirement
		// stated in valida's message.
		lcPlanoPag.setWhereAdic( "PARCPLANOPAG=1" );
		lcPlanoPag.montaSql( false, "PLANOPAG", "FN" );
		lcPlanoPag.setQueryCommit( false );
		lcPlanoPag.setReadOnly( true );
		txtCodPlanoPag.setTabelaExterna( lcPlanoPag );
		txtCodPlanoPag.setFK( true );
		txtCodPlanoPag.setNomeCampo( "CodPlanoPag" );

		lcPlan.add( new GuardaCampo( txtCodPlan, "CodPlan", "Cód.Planej.", (byte) 1, false ) );
		lcPlan.add( new GuardaCampo( txtDescPlan, "DescPlan", "Descrição do Planejamento", (byte) -3, false ) );
		// Only level 6 planning accounts are found. A code that fails this filter leaves the
		// description empty, and valida relies on that to reject it.
		lcPlan.setWhereAdic( "NIVELPLAN = 6" );
		lcPlan.montaSql( false, "PLANEJAMENTO", "FN" );
		lcPlan.setQueryCommit( false );
		lcPlan.setReadOnly( true );
		txtCodPlan.setTabelaExterna( lcPlan );
		txtCodPlan.setFK( true );
		txtCodPlan.setNomeCampo( "CodPlan" );

		lcTipoCob.add( new GuardaCampo( txtCodTipoCob, "CodTipoCob", "Cód.Tip.cob.", (byte) 1, false ) );
		lcTipoCob.add( new GuardaCampo( txtDescTipoCob, "DescTipoCob", "Descrição do Tipo de cobrança", (byte) -3, false ) );
		lcTipoCob.montaSql( false, "TIPOCOB", "FN" );
		lcTipoCob.setQueryCommit( false );
		lcTipoCob.setReadOnly( true );
		txtCodTipoCob.setTabelaExterna( lcTipoCob );
		txtCodTipoCob.setFK( true );
		txtCodTipoCob.setNomeCampo( "CodTipoCob" );

		lcCompra.add( new GuardaCampo( txtCodCompra, "CodCompra", "Cód.Compra", (byte) 1, false ) );
		lcCompra.add( new GuardaCampo( txtDocCompra, "DocCompra", "Doc.Compra", (byte) -3, false ) );
		// The purchase value is shown for reference only. valida checks the purchase's supplier,
		// not its value.
		lcCompra.add( new GuardaCampo( txtVlrCompra, "VlrLiqCompra", "Valor da compra", (byte) -3, false ) );
		lcCompra.montaSql( false, "COMPRA", "CP" );
		lcCompra.setQueryCommit( false );
		lcCompra.setReadOnly( true );
		txtCodCompra.setTabelaExterna( lcCompra );
		txtCodCompra.setFK( true );
		txtCodCompra.setNomeCampo( "CodCompra" );

		adic( new JLabelPad( "Cód.Fornec." ), 7, 0, 80, 20 );
		adic( txtCodFor, 7, 20, 80, 20 );
		adic( new JLabelPad( "Razão social do Fornecedor" ), 90, 0, 400, 20 );
		adic( txtRazFor, 90, 20, 400, 20 );
		adic( new JLabelPad( "Valor (R$)" ), 493, 0, 120, 20 );
		adic( txtVlr, 493, 20, 120, 20 );

		adic( lbSaldo, 7, 42, 606, 18 );

		adic( new JLabelPad( "Data prevista" ), 7, 65, 120, 20 );
		adic( txtDtPrev, 7, 85, 120, 20 );
		adic( new JLabelPad( "Prazo p/ nota fiscal" ), 130, 65, 120, 20 );
		adic( txtDtLim, 130, 85, 120, 20 );
		adic( new JLabelPad( "Nº documento" ), 253, 65, 120, 20 );
		adic( txtDoc, 253, 85, 120, 20 );

		adic( new JLabelPad( "Cód.Pl.pag." ), 7, 110, 80, 20 );
		adic( txtCodPlanoPag, 7, 130, 80, 20 );
		adic( new JLabelPad( "Plano de pagamento (1 parcela)" ), 90, 110, 250, 20 );
		adic( txtDescPlanoPag, 90, 130, 250, 20 );
		adic( new JLabelPad( "Tp.cob." ), 343, 110, 70, 20 );
		adic( txtCodTipoCob, 343, 130, 70, 20 );
		adic( new JLabelPad( "Tipo de cobrança (opcional)" ), 416, 110, 200, 20 );
		adic( txtDescTipoCob, 416, 130, 197, 20 );

		adic( new JLabelPad( "Cód.Planej." ), 7, 155, 120, 20 );
		adic( txtCodPlan, 7, 175, 120, 20 );
		adic( new JLabelPad( "Descrição do Planejamento (conta do adiantamento)" ), 130, 155, 350, 20 );
		adic( txtDescPlan, 130, 175, 483, 20 );

		adic( new JLabelPad( "Compra" ), 7, 200, 80, 20 );
		adic( txtCodCompra, 7, 220, 80, 20 );
		adic( new JLabelPad( "Doc.Compra (opcional)" ), 90, 200, 140, 20 );
		adic( txtDocCompra, 90, 220, 140, 20 );
		adic( new JLabelPad( "Valor da compra" ), 233, 200, 120, 20 );
		adic( txtVlrCompra, 233, 220, 120, 20 );

		adic( new JLabelPad( "Justificativa / observação" ), 7, 245, 300, 20 );
		adic( txtObs, 7, 265, 606, 20 );
	}

	public void setConexao( Connection cn ) {

		super.setConexao( cn );
		lcFor.setConexao( cn );
		lcPlanoPag.setConexao( cn );
		lcPlan.setConexao( cn );
		lcTipoCob.setConexao( cn );
		lcCompra.setConexao( cn );

		// The expected date is today and the deadline is today plus diasLimite days. With
		// diasLimite 30 and today being 10 March, the deadline becomes 9 April, because Calendar
		// rolls over the month.
		prefs = FuncoesAdiantFor.getPrefs( cn );
		Calendar cal = Calendar.getInstance();
		txtDtPrev.setVlrDate( cal.getTime() );
		cal.add( Calendar.DAY_OF_MONTH, prefs.diasLimite );
		txtDtLim.setVlrDate( cal.getTime() );

		// Defaults are applied only when they are configured. carregaDados fills the description
		// field, so valida's description check passes for a valid default.
		if(prefs.codPlanoPag > 0) {
			txtCodPlanoPag.setVlrInteger( prefs.codPlanoPag );
			lcPlanoPag.carregaDados();
		}
		if(prefs.codPlan.length() > 0) {
			txtCodPlan.setVlrString( prefs.codPlan );
			lcPlan.carregaDados();
		}
	}

	public void setCodFor( int codFor ) {

		// Zero or negative codes are ignored and leave the supplier field untouched.
		if(codFor > 0) {
			txtCodFor.setVlrInteger( codFor );
			lcFor.carregaDados();
		}
	}

	/**
	 * Returns 0 unless ok completed successfully.
	 */
	public int getCodAdiant() {

		return codAdiant;
	}

	public int getCodPag() {

		return codPag;
	}

	/**
	 * Nothing needs to happen before a load.
	 */
	public void beforeCarrega( CarregaEvent cevt ) {
	}

	public void afterCarrega( CarregaEvent cevt ) {

		// Only supplier loads change the label. A cleared or zero code resets it to a single
		// space.
		if(cevt.getListaCampos()==lcFor) {
			if(txtCodFor.getVlrInteger()!=null && txtCodFor.getVlrInteger().intValue()>0) {
				BigDecimal saldo = FuncoesAdiantFor.saldoFornecedor( con, txtCodFor.getVlrInteger() );
				// Only a positive balance is shown. For example, 1500 produces the message with
				// "R$ 1.500,00", while zero or a negative balance leaves the label blank.
				lbSaldo.setText( saldo.signum()>0 ? "Este fornecedor já tem " + moeda.format( saldo ) + " de adiantamentos pagos ainda não compensados.": " " );
			}
			else
				lbSaldo.setText( " " );
		}
	}

	/**
	 * Checks run in a fixed order. The first failure shows a message, focuses the offending field
	 * and returns false. The database checks at the end run only after every required field has
	 * passed.
	 */
	private boolean valida() {

		// An empty company name means the typed code matched no supplier.
		if(txtCodFor.getVlrInteger()==null || txtCodFor.getVlrInteger().intValue()<=0 || txtRazFor.getVlrString().trim().length()==0) {
			Funcoes.mensagemInforma( this, "Informe o fornecedor!" );
			txtCodFor.requestFocus();
			return false;
		}
		if(txtVlr.getVlrBigDecimal()==null || txtVlr.getVlrBigDecimal().signum()<=0) {
			Funcoes.mensagemInforma( this, "Informe o valor do adiantamento!" );
			txtVlr.requestFocus();
			return false;
		}
		if(txtDtPrev.getVlrDate()==null) {
			Funcoes.mensagemInforma( this, "Informe a data prevista de pagamento!" );
			txtDtPrev.requestFocus();
			return false;
		}
		// An empty description means the code did not match any plan allowed by the
		// single-installment filter.
		if(txtCodPlanoPag.getVlrInteger()==null || txtCodPlanoPag.getVlrInteger().intValue()<=0 || txtDescPlanoPag.getVlrString().trim().length()==0) {
			Funcoes.mensagemInforma( this, "Informe um plano de pagamento com uma única parcela (à vista)!\nO plano padrão pode ser definido em Preferências > Financeiro > Adiantamento a fornecedor." );
			txtCodPlanoPag.requestFocus();
			return false;
		}
		// The account is optional, but a typed code with an empty description did not match a level 6
		// planning account.
		if(txtCodPlan.getVlrString().trim().length()>0 && txtDescPlan.getVlrString().trim().length()==0) {
			Funcoes.mensagemInforma( this, "Informe uma conta de planejamento de nível 6 para o adiantamento!" );
			txtCodPlan.requestFocus();
			return false;
		}
		// alçada: acima do limite, só com permissão de gerência
		if(prefs.alcada!=null && prefs.alcada.signum()>0 && txtVlr.getVlrBigDecimal().compareTo( prefs.alcada )>0 && !Aplicativo.bPermicoesGeren) {
			Funcoes.mensagemInforma( this, "O valor passa da alçada (" + moeda.format( prefs.alcada ) + ").\nSolicite o lançamento a um usuário com perfil de gerência." );
			txtVlr.requestFocus();
			return false;
		}
		// The purchase is optional. When one is given, its supplier must equal the chosen
		// supplier.
		if(txtCodCompra.getVlrInteger()!=null && txtCodCompra.getVlrInteger().intValue()>0) {
			int forCompra = FuncoesAdiantFor.getFornecedorCompra( con, txtCodCompra.getVlrInteger() );
			if(forCompra!=txtCodFor.getVlrInteger().intValue()) {
				Funcoes.mensagemInforma( this, "A compra informada é de outro fornecedor!" );
				txtCodCompra.requestFocus();
				return false;
			}
		}
		// Looks for an advance with the same supplier and value on today's date. The user can
		// confirm and record it anyway.
		if(FuncoesAdiantFor.existeSemelhante( con, txtCodFor.getVlrInteger(), txtVlr.getVlrBigDecimal(), new Date() )) {
			if(Funcoes.mensagemConfirma( this, "Já foi lançado hoje um adiantamento do mesmo valor para este fornecedor.\nDeseja lançar outro mesmo assim?" )!=JOptionPane.YES_OPTION) {
				return false;
			}
		}
		return true;
	}

	public void ok() {

		if(!valida())
			return;
		try {
			// Optional codes that are zero or negative are sent as null instead of as a number.
			Integer doc = txtDoc.getVlrInteger()!=null && txtDoc.getVlrInteger().intValue()>0 ? txtDoc.getVlrInteger() : null;
			Integer compra = txtCodCompra.getVlrInteger()!=null && txtCodCompra.getVlrInteger().intValue()>0 ? txtCodCompra.getVlrInteger() : null;
			Integer tipoCob = txtCodTipoCob.getVlrInteger()!=null && txtCodTipoCob.getVlrInteger().intValue()>0 ? txtCodTipoCob.getVlrInteger() : null;
			String obs = txtObs.getVlrString();

			// The observation text is passed in two argument positions of incluir.
			int[] r = FuncoesAdiantFor.incluir( con, txtCodFor.getVlrInteger(), txtCodPlanoPag.getVlrInteger(), txtDtPrev.getVlrDate(), txtVlr.getVlrBigDecimal(), doc, obs, compra, txtCodPlan.getVlrString(), tipoCob, txtDtLim.getVlrDate(), obs );
			// The first element is the advance code and the second is the payable title code shown
			// to the user.
			codAdiant = r[0];
			codPag = r[1];
			Funcoes.mensagemInforma( this, "Adiantamento " + codAdiant + " lançado!\nTítulo " + codPag + " em contas a pagar. Faça a baixa (pagamento) pela manutenção de contas a pagar;\nso depois de pago o adiantamento poderá ser compensado." );
			// The dialog closes only after a successful insert. If an SQLException occurs, it
			// stays open and both codes keep their previous values.
			super.ok();
		} catch(SQLException e) {
			Funcoes.mensagemErro( this, FuncoesAdiantFor.mensagemErro( e ), false, con, e );
		}
	}
}
