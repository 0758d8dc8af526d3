/*
 * Collects the closing data for a sales order: discount and surcharge given as a percentage or a
 * value, a payment plan, cash and credit amounts, a situation code and an optional attendant. The
 * constructor loads the plan combo from the database before montaTela wires the lookups, layout
 * and listeners. setConexao then connects and loads the five lookup lists. When the dialog is
 * shown, a one-shot timer re-enables the fields and locks them again if the order is already
 * closed. Losing focus on a discount or surcharge field recomputes the amounts through calcValor.
 * OK is blocked until the payment checks pass, and the results come back from getValores as a
 * fixed 17-position array.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.funcoes.FuncoesPedidos;
import erp.telas.Aplicativo;
import erp.telas.EEDialogo;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import javax.swing.Timer;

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

/**
 * Classe de dialogo para o fechamento de pedidos de venda.<br>
 *         Calcula o valor do desconto e do adicional a partir dos percentuais informados. <br>
 */
public class DLFechaPed_Alt1 extends EEDialogo implements 
	  FocusListener, 
	CarregaListener,
	RadioGroupListener {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Number of decimal places used for the percentage divisions and for the cash/credit sum
	 * comparison, taken from the application's financial decimal setting.
	 */
	private static final int    SCALE_CALC = Aplicativo.casasDecFin;
	private static final RoundingMode ROUND_MODE = RoundingMode.HALF_UP;
	
	private JTextFieldPad txtCodPed = new JTextFieldPad( 4, 8, 0 );

	private JTextFieldPad txtPercDescPed = new JTextFieldPad( 7, 6, 2 );

	private JTextFieldPad txtVlrDescPed = new JTextFieldPad( 7, 15, 2 );

	private JTextFieldPad txtPercAdicPed = new JTextFieldPad( 7, 6, 2 );

	private JTextFieldPad txtVlrAdicPed = new JTextFieldPad( 7, 15, 2 );

	private JTextFieldPad txtVlrProdPed = new JTextFieldPad( 7, 15, 2 );

	private JTextFieldPad txtVlrLiqPed = new JTextFieldPad( 7, 15, 2 );

	private JTextFieldPad txtVlrAVista = new JTextFieldPad( 7, 15, 2);
	
	private JTextFieldPad txtVlrAPrazo = new JTextFieldPad( 7, 15, 2 );

	private JTextFieldPad txtCodPlanoPag = new JTextFieldPad( 4, 8, 0);

	/**
	 * Filled by the plan lookup from the ApOrcPlanoPag column; it is never placed on the screen.
	 */
	private JTextFieldPad txtApOSPlanoPag = new JTextFieldPad( 0, 1, 0);

	private JTextFieldFK txtDescPlanoPag = new JTextFieldFK( 0, 40, 0 );

	private JTextFieldPad txtCodAtend = new JTextFieldPad( 4, 8, 0);

	private JTextFieldFK txtDescAtend = new JTextFieldFK( 0, 40, 0 );

	private JTextFieldPad txtCodTipoCob = new JTextFieldPad( 4, 8, 0);

	private JTextFieldFK txtDescTipoCob = new JTextFieldFK( 0, 40, 0 );

    // Banco
    
	private JTextFieldPad txtCodBanco = new JTextFieldPad( 0, 3, 0);

	private JTextFieldFK txtDescBanco = new JTextFieldFK( 0, 40, 0 );

	// Carteira de cobranca.

	private JTextFieldPad txtCodCartCob = new JTextFieldPad( 0, 2, 0);

	private JTextFieldFK txtDescCartCob = new JTextFieldFK( 0, 50, 0 );
	
	/**
	 * Holds "S" or "N". It is not laid out, so the value given to the constructor goes unchanged
	 * to getValores.
	 */
	private JCheckBoxPad cbGeraReceber = new JCheckBoxPad("Gerar recebimento?", "S", "N");

	/**
	 * Labels and values are parallel lists, so label i is paired with value i; the two lists must
	 * keep the same length and order.
	 */
	private Vector<String> vSituacaoPedLab = new Vector<String>();

	private Vector<String> vSituacaoPedVal = new Vector<String>();

	private JRadioGroup<String, String> rgSituacaoPed = null;
	
	/**
	 * These three vectors are filled row by row from one query, so one combo index gives a plan's
	 * code, description and payment-form indicator.
	 */
	private Vector<Integer> vCodPlanoPag = new Vector<Integer>();
	
	private Vector<String> vDescPlanoPag = new Vector<String>();
	
	/**
	 * Payment-form indicator per plan; "0" sends the net total to the cash field, and any other
	 * value sends it to the credit field.
	 */
	private Vector<String> vIndFormaPag = new Vector<String>();
	
	/**
	 * Created inside carregaPlanoPagto, so that method must run before anything touches the combo.
	 */
	private JComboBoxPad cbPlanoPag = null;

	private ListaCampos lcPlanoPag = new ListaCampos( this, "PG" );

	private ListaCampos lcTipoCob = new ListaCampos( this, "TC" );

	private ListaCampos lcBanco = new ListaCampos( this, "BO" );

	private ListaCampos lcCartCob = new ListaCampos( this, "CB" );

	private ListaCampos lcAtend = new ListaCampos( this, "AE" );

	/**
	 * Product total that every percentage is applied to; the constructor turns a null argument
	 * into zero.
	 */
	private BigDecimal bVlrProd = BigDecimal.ZERO;

	/**
	 * The last percentage and values seen by calcValor. A focus loss with no change since then
	 * does not recompute anything.
	 */
	private BigDecimal bPercDescAnt = BigDecimal.ZERO;

	private BigDecimal bVlrDescAnt = BigDecimal.ZERO;

	private BigDecimal bVlrAdicAnt = BigDecimal.ZERO;

	/**
	 * Set by setFKAtend; when true, OK requires a non-zero attendant code.
	 */
	private boolean bTestaAtend = false;

	/**
	 * Receives the APROVORC preference each time the dialog is shown.
	 */
	private boolean fechaPed = false;

    /**
     * When true, OK refuses any credit amount above zero.
     */
    private boolean bConsumidor = false;
    
    /**
     * Stays true until setVisible(true), so plan combo events before that do not overwrite the
     * cash and credit amounts passed to the constructor.
     */
    private boolean bIniciando = true;

	public DLFechaPed_Alt1( Component cOrig, 
			                Integer iCodPed, 
			                boolean bDIt, 
			                BigDecimal bdVlrProd, 
			                BigDecimal bdPercDesc, 
			                BigDecimal bdVlrDesc, 
			                BigDecimal bdPercAdic, 
			                BigDecimal bdVlrAdic, 
			                Integer iCodPlanoPag, 
			                Integer iCodTipoCob, 
			                String sCodBanco, 
			                String sCodCartCob,
			                String sGerarRec,
			                BigDecimal bdVlrAVista, 
			                BigDecimal bdVlrAPrazo,
			                BigDecimal bdVlrLiq,
			                boolean bConsum
		       ) {

		super( cOrig );
		bVlrProd = ( ( bdVlrProd != null ) ? bdVlrProd : BigDecimal.ZERO );
		setTitulo( "Fechar Pedido" );
		setAtribos( 380, 440 );

		txtCodPed.setVlrInteger( iCodPed );
		// Must run before the index lookup below because it creates cbPlanoPag and fills
		// vCodPlanoPag.
		carregaPlanoPagto();
        txtCodPlanoPag.setVlrInteger( iCodPlanoPag );
		// indexOf matches by Integer equality. With codes [3, 7, 9] and plan 7 this gives index 1.
		// A missing or null plan gives -1, and the first plan in description order is selected
		// instead. An empty combo is left with nothing selected.
		int indiceNoCombo = vCodPlanoPag.indexOf( iCodPlanoPag );
		if ( indiceNoCombo >= 0 ) {
		    cbPlanoPag.setSelectedIndex( indiceNoCombo );
		} else if ( cbPlanoPag.getItemCount() > 0 ) {
 		    cbPlanoPag.setSelectedIndex( 0 );
		}
		txtCodTipoCob.setVlrInteger( iCodTipoCob );
		txtCodBanco.setVlrString( sCodBanco );
		txtCodCartCob.setVlrString( sCodCartCob );
		cbGeraReceber.setVlrString( sGerarRec );

		txtPercDescPed.setVlrBigDecimal( ( bdPercDesc != null ? bdPercDesc : BigDecimal.ZERO ) );
		// Stores the starting percentage as the baseline, so leaving the field without editing it
		// keeps the discount value passed in.
		bPercDescAnt = txtPercDescPed.getVlrBigDecimal();
		txtVlrDescPed.setVlrBigDecimal( ( bdVlrDesc != null ? bdVlrDesc : BigDecimal.ZERO ) );
		bVlrDescAnt = txtVlrDescPed.getVlrBigDecimal();

		txtPercAdicPed.setVlrBigDecimal( ( bdPercAdic != null ? bdPercAdic : BigDecimal.ZERO ) );
		txtVlrAdicPed.setVlrBigDecimal( ( bdVlrAdic != null ? bdVlrAdic : BigDecimal.ZERO ) );
		bVlrAdicAnt = txtVlrAdicPed.getVlrBigDecimal();

		txtVlrProdPed.setVlrBigDecimal( bVlrProd );
		txtVlrLiqPed.setVlrBigDecimal( ( bdVlrLiq != null ? bdVlrLiq : BigDecimal.ZERO ) );
        
		txtVlrAVista.setVlrBigDecimal( ( bdVlrAVista != null ? bdVlrAVista : BigDecimal.ZERO ) );
		txtVlrAPrazo.setVlrBigDecimal( ( bdVlrAPrazo != null ? bdVlrAPrazo : BigDecimal.ZERO ) );
	    
		bConsumidor = bConsum;
		if ( bPercDescAnt == null ) {
			bPercDescAnt = BigDecimal.ZERO;
		}
		// Runs last, so the listeners are attached only after the initial values are set. The
		// combo selection made above therefore reaches no listener in this dialog.
		montaTela();
	}

	public void montaTela() {
        // Plano de pagamento
        
		lcPlanoPag.addCarregaListener( this );
		// The code field carries the description field as its foreign-key partner, so a code
		// lookup fills the description.
		lcPlanoPag.add( new GuardaCampo( txtCodPlanoPag, "CodPlanoPag", "Cód.P.pag.", (byte) 1, txtDescPlanoPag, true ) );
		lcPlanoPag.add( new GuardaCampo( txtDescPlanoPag, "DescPlanoPag", "Descrição do Plano de pagamento", (byte) -3, false ) );
		lcPlanoPag.add( new GuardaCampo( txtApOSPlanoPag, "ApOrcPlanoPag", "Aprova OS", (byte) -3, false ) );
		lcPlanoPag.montaSql( false, "PLANOPAG", "FN" );
		lcPlanoPag.setReadOnly( true );
		txtCodPlanoPag.setTabelaExterna( lcPlanoPag );
		txtCodPlanoPag.setFK( true );
		txtCodPlanoPag.setNomeCampo( "CodPlanoPag" );
        
        // Tipo de cobranca
        
		txtCodTipoCob.setNomeCampo( "CodTipoCob" );
		lcTipoCob.add( new GuardaCampo( txtCodTipoCob, "CodTipoCob", "Cód.Tp.cob.", (byte) 1, false ) );
		lcTipoCob.add( new GuardaCampo( txtDescTipoCob, "DescTipoCob", "Descrição do Tipo de cobrança", (byte) -3, false ) );
		lcTipoCob.montaSql( false, "TIPOCOB", "FN" );
		lcTipoCob.setQueryCommit( false );
		lcTipoCob.setReadOnly( true );
		txtCodTipoCob.setTabelaExterna( lcTipoCob );
		txtCodTipoCob.setListaCampos( lcTipoCob );
		txtDescTipoCob.setListaCampos( lcTipoCob );
		txtCodTipoCob.setFK( true );
        
        // Código do banco
        txtCodBanco.setNomeCampo( "CodBanco" );
		lcBanco.add( new GuardaCampo( txtCodBanco, "CodBanco", "Cód.Banco", (byte) 1, false ) );
		lcBanco.add( new GuardaCampo( txtDescBanco, "NomeBanco", "Nome do Banco", (byte) -3, false ) );
		lcBanco.montaSql( false, "BANCO", "FN" );
		lcBanco.setQueryCommit( false );
		lcBanco.setReadOnly( true );
		txtCodBanco.setTabelaExterna( lcBanco );
		txtCodBanco.setListaCampos( lcBanco );
		txtDescBanco.setListaCampos( lcBanco );
		txtCodBanco.setFK( true );

		txtCodCartCob.setNomeCampo( "CodCartCob" );
		lcCartCob.add( new GuardaCampo( txtCodCartCob, "CodCartCob", "Cód.Cart.cob.", (byte) 1, false ) );
		lcCartCob.add( new GuardaCampo( txtDescCartCob, "DescCartCob", "Desc.Cart.cobrança", (byte) -3, false ) );
		// The billing-wallet lookup is filtered by the current bank code, so a wallet only
		// resolves once txtCodBanco holds the matching bank.
		lcCartCob.setDinWhereAdic( "CODBANCO = #S", txtCodBanco );
		lcCartCob.montaSql( false, "CARTCOB", "FN" );
		lcCartCob.setQueryCommit( false );
		lcCartCob.setReadOnly( true );
		txtCodCartCob.setTabelaExterna( lcCartCob );
		txtCodCartCob.setListaCampos( lcCartCob );
		txtDescCartCob.setListaCampos( lcCartCob );
		txtCodCartCob.setFK( true );

		// The attendant fields are configured here but only placed on the screen by setFKAtend.
		lcAtend.add( new GuardaCampo( txtCodAtend, "CodAtend", "Cód.Atend.", (byte) 1, false ) );
		lcAtend.add( new GuardaCampo( txtDescAtend, "NomeAtend", "Nome do Atendente", (byte) -3, false ) );
		txtCodAtend.setTabelaExterna( lcAtend );
		txtDescAtend.setListaCampos( lcAtend );
		
		lcAtend.montaSql( false, "ATENDENTE", "AT" );
		lcAtend.setQueryCommit( false );
		lcAtend.setReadOnly( true );

		// The position in this list decides the stored value: "Reabrir" is "3", the one situation
		// that OK exempts from the cash plus credit check.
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

		rgSituacaoPed = new JRadioGroup<String, String>( 3, 3, vSituacaoPedLab, vSituacaoPedVal );
		rgSituacaoPed.addRadioGroupListener( this );

        adic( new JLabelPad( "Plano de pagamento" ), 7, 0, 343, 20 );
        adic( cbPlanoPag, 7, 20, 343, 20 );
		adic( new JLabelPad( "% Desconto" ), 7, 40, 80, 20 );
		adic( txtPercDescPed, 7, 60, 80, 20 );
		adic( new JLabelPad( "Vlr.Desconto" ), 90, 40, 87, 20 );
		adic( txtVlrDescPed, 90, 60, 87, 20 );
		adic( new JLabelPad( "% Adicional" ), 180, 40, 77, 20 );
		adic( txtPercAdicPed, 180, 60, 77, 20 );
		adic( new JLabelPad( "Vlr Adicional" ), 260, 40, 90, 20 );
		adic( txtVlrAdicPed, 260, 60, 90, 20 );
		adic( new JLabelPad( "Vlr.A Vista" ), 7, 80, 80, 20 );
		adic( txtVlrAVista, 7, 100, 80, 20 );
		adic( new JLabelPad( "Vlr.A Prazo" ), 90, 80, 87, 20 );
		adic( txtVlrAPrazo, 90, 100, 87, 20 );
		adic( rgSituacaoPed, 7, 140, 340, 70 );

		// Starts on "0", the "Fechar" situation.
		rgSituacaoPed.setVlrString( "0" );

		txtVlrAVista.setRequerido( true );
		txtVlrAPrazo.setRequerido( true );

		// Each discount or surcharge field, whether percentage or value, runs the same calcValor
		// branch as its pair when it loses focus (see focusLost).
		txtPercDescPed.addFocusListener( this );
		txtVlrDescPed.addFocusListener( this );
		
		txtPercAdicPed.addFocusListener( this );
		txtVlrAdicPed.addFocusListener( this );
		
		txtVlrAVista.addFocusListener( this );
		txtVlrAPrazo.addFocusListener( this );
		
		// Plan changes arrive in actionPerformed, which handles them before checking for the OK
		// button.
		cbPlanoPag.addActionListener( this );
	}

	public void setVisible( boolean b ) {
		if ( b ) {
		    // Cleared before the dialog appears, so from here on a plan change refills the cash
		    // and credit fields.
		    bIniciando = false;
            // A Swing timer fires on the event thread after 200 ms. Because it is started before
            // super.setVisible, it still fires if that call blocks while the dialog is open.
            Timer timer = new Timer( 200, new ActionListener() {
                public void actionPerformed( ActionEvent e ) {
                    txtCodPlanoPag.setAtivo( true );
                    txtCodPlanoPag.setEditable( true );
                    cbPlanoPag.setAtivo( true );
                    cbPlanoPag.setEnabled( true );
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
                    // Reads the preference only now, because getAprova needs the connection set by
                    // setConexao and returns false without it.
                    fechaPed = getAprova();
                    // Runs after the fields were re-enabled above, so for a closed order the lock
                    // is what remains.
                    verificaEstadoPedido();
                    toFront();
                    requestFocus();
					// Puts focus on the cash amount, or on the plan combo when the cash field is
					// disabled.
					if (txtVlrAVista.isEnabled()) {
						txtVlrAVista.requestFocusInWindow();
					} else {
						cbPlanoPag.requestFocusInWindow();
					}
                    final Timer timerTemp = (Timer) e.getSource();
                    timerTemp.stop();
                }
            } );
            timer.setRepeats( false );
            timer.start();
		}
		
		super.setVisible( b );
	}

	public void setConexao( Connection cn ) {

		super.setConexao( cn );
		// Each lookup list gets the connection before carregaDados, which needs it. The plan combo
		// was already filled through the application-wide connection.
		lcPlanoPag.setConexao( cn );
		lcTipoCob.setConexao( cn );
		lcBanco.setConexao( cn );
		lcCartCob.setConexao( cn );
		lcAtend.setConexao( cn );

		lcPlanoPag.carregaDados();
		lcTipoCob.carregaDados();
		lcBanco.carregaDados();
		lcCartCob.carregaDados();
		lcAtend.carregaDados();
	}
	
	private void carregaPlanoPagto() {
		try {
		    // Clearing first lets a second call rebuild the three parallel vectors without
		    // leftover rows.
		    vCodPlanoPag.clear();
		    vDescPlanoPag.clear();
		    vIndFormaPag.clear();
            cbPlanoPag = new JComboBoxPad( vDescPlanoPag, vCodPlanoPag, 4, 5, 0 );
			// COALESCE turns a null indicator into '0', so plans without one are treated as cash.
			// Sorting by description (column 2) means combo order does not follow plan code order.
			String sSQL = "SELECT CODPLANOPAG, DESCPLANOPAG, COALESCE(INDFORMAPAG, '0') AS INDFORMAPAG" +
					" FROM FNPLANOPAG WHERE CODEMP=? AND CODFILIAL=? ORDER BY 2";
			PreparedStatement ps = Aplicativo.con.prepareStatement( sSQL );
			ps.setInt( 1, Aplicativo.iCodEmp );
			// The branch is taken from getMasterFilial for FNPLANOPAG, not from the logged-in
			// branch.
			ps.setInt( 2, ListaCampos.getMasterFilial( "FNPLANOPAG" ) );
			ResultSet rs = ps.executeQuery();
			while ( rs.next() ) {
				vCodPlanoPag.addElement( rs.getInt( "CODPLANOPAG" ) );
				vDescPlanoPag.addElement( rs.getString( "DESCPLANOPAG" ).trim() );
				vIndFormaPag.addElement( rs.getString( "INDFORMAPAG" ).trim() );
			}
			rs.close();
			ps.close();
			// On any exception this line is skipped, and only an error message is shown.
			cbPlanoPag.setItens( vDescPlanoPag, vCodPlanoPag );
			
		} catch ( Exception e ) {
			Funcoes.mensagemErro( this, "Erro ao buscar Planos de Pagamento!\n" + e.getMessage() );
		}
	}
	
	private void atualizaValoresPorPlano() {
        // Atualiza valor a vista e valor a prazo para preencher automaticamente
		int idx = cbPlanoPag.getSelectedIndex();
		// Returns without changes when nothing is selected or the index is past the loaded
		// indicators.
		if (idx < 0 || idx >= vIndFormaPag.size()) return;
		String indForma = vIndFormaPag.elementAt( idx );
		// Net total = products − discount + surcharge, floored at zero. For example, 100 − 10 + 5
		// gives 95. With indicator "0", cash becomes 95 and credit 0; otherwise cash is 0 and
		// credit 95.
		BigDecimal vlrLiqTotal = bVlrProd.subtract(txtVlrDescPed.getVlrBigDecimal()).add(txtVlrAdicPed.getVlrBigDecimal());
		if (vlrLiqTotal.compareTo(BigDecimal.ZERO) < 0) vlrLiqTotal = BigDecimal.ZERO;
		if ("0".equals( indForma )) {
			txtVlrAVista.setVlrBigDecimal( vlrLiqTotal );
			txtVlrAPrazo.setVlrBigDecimal( BigDecimal.ZERO );
		} else {
			txtVlrAVista.setVlrBigDecimal( BigDecimal.ZERO );
			txtVlrAPrazo.setVlrBigDecimal( vlrLiqTotal );
		}
        // Whatever the plan, the cash, credit and discount fields are editable again after being
        // refilled.
        txtVlrAVista.setAtivo( true );
        txtVlrAVista.setEditable( true );
        txtVlrAPrazo.setAtivo( true );
        txtVlrAPrazo.setEditable( true );
        txtPercDescPed.setAtivo( true );
        txtPercDescPed.setEditable( true );
        txtVlrDescPed.setAtivo( true );
        txtVlrDescPed.setEditable( true );
	}

	private void verificaEstadoPedido() {

		try {
			// Without a connection the order state cannot be read, so the fields stay as they are.
			if ( con == null ) {
				return;
			}
			boolean fechado = FuncoesPedidos.getPedidoFechado( con, txtCodPed.getVlrInteger() );
			boolean fechadoFin = FuncoesPedidos.getPedidoFechadoFin( con, txtCodPed.getVlrInteger() );
			// The order counts as closed if either check says so. Every editable field is then
			// locked and the user is told once.
			if ( fechado || fechadoFin ) {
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
				Funcoes.mensagemInforma( this, "O Pedido selecionado j\u00E1 foi fechado!" );
			}		
		} catch ( Exception e ) {
			// Errors are only printed, leaving the fields editable.
			e.printStackTrace();
		}
	}
	
	private boolean getAprova() {
		if ( con == null ) {
			return false;
		}
		// Stays false when there is no row, a null column, any value other than "S" after
		// trimming, or an SQL error.
		boolean bRet = false;
		String sSQL = "SELECT APROVORC FROM SGPREFERE4 WHERE CODEMP=? AND CODFILIAL=?";
		try ( PreparedStatement ps = con.prepareStatement( sSQL ) ) {
			ps.setInt( 1, Aplicativo.iCodEmp );
			// Unlike the plan query, this uses the logged-in branch code directly.
			ps.setInt( 2, Aplicativo.iCodFilial );
			ResultSet rs = ps.executeQuery();
			if ( rs.next() ) {
			    String aprova = rs.getString( "APROVORC" );
			    if ( aprova != null ) {
				    if ( aprova.trim().equals( "S" ) ) {
                        bRet = true;
				    }
			    }
			}
			rs.close();
		} catch ( SQLException err ) {
			err.printStackTrace();
		}
		return bRet;
	}

	public Object[] getValores() {
	    // Callers read the result by position: 0–3 discount %, discount value, surcharge % and
	    // surcharge value; 4 plan code; 5 situation; 6 fixed "N"; 7 attendant; 8 charge type; 9
	    // bank; 10 wallet; 11 generate-receivable flag; 12–14 empty strings; 15 cash; 16 credit.
	    Object[] bRetorno = new Object[ 17 ];
		
	    bRetorno[ 0 ] = txtPercDescPed.getVlrBigDecimal();
		bRetorno[ 1 ] = txtVlrDescPed.getVlrBigDecimal();
		bRetorno[ 2 ] = txtPercAdicPed.getVlrBigDecimal();
		bRetorno[ 3 ] = txtVlrAdicPed.getVlrBigDecimal();

		// The plan code comes from the combo index, not from txtCodPlanoPag; with no valid
		// selection it is 0.
		int idx = cbPlanoPag.getSelectedIndex();
		if (idx >= 0 && idx < vCodPlanoPag.size()) {
			bRetorno[ 4 ] = vCodPlanoPag.elementAt( idx );
		} else {
			bRetorno[ 4 ] = 0;
		}

		bRetorno[ 5 ] = rgSituacaoPed.getVlrString();
		bRetorno[ 6 ] = "N";
		bRetorno[ 7 ] = txtCodAtend.getVlrInteger();
		bRetorno[ 8 ] = txtCodTipoCob.getVlrInteger();
		bRetorno[ 9 ] = txtCodBanco.getVlrString();
		bRetorno[ 10 ] = txtCodCartCob.getVlrString();
		bRetorno[ 11 ] = cbGeraReceber.getVlrString();
		bRetorno[ 12 ] = "";
		bRetorno[ 13 ] = "";
		bRetorno[ 14 ] = "";
		bRetorno[ 15 ] = txtVlrAVista.getVlrBigDecimal();
		bRetorno[ 16 ] = txtVlrAPrazo.getVlrBigDecimal();
		
		return bRetorno;	    
	}

	private void calcValor(String arg) {
		// Treats any missing baseline as zero before the comparisons below.
		if ( bVlrProd == null ) {
			bVlrProd = BigDecimal.ZERO;
		}
		if ( bPercDescAnt == null ) {
			bPercDescAnt = BigDecimal.ZERO;
		}
		if ( bVlrDescAnt == null ) {
			bVlrDescAnt = BigDecimal.ZERO;
		}
		if ( bVlrAdicAnt == null ) {
			bVlrAdicAnt = BigDecimal.ZERO;
		}

        if ( arg.equals( "desconto" ) ) {
            // Cálculo do desconto em percentual
            BigDecimal percAtual = txtPercDescPed.getVlrBigDecimal();
            // Recomputes the value only when the percentage is non-negative and differs from the
            // last one used. For example, products 200 at 5% gives 200 × 5 / 100 = 10.00, rounded
            // half-up to SCALE_CALC places. A value typed directly, with the percentage unchanged,
            // is kept, and no percentage is derived from it.
            if (percAtual.compareTo( BigDecimal.ZERO ) >= 0 && percAtual.compareTo( bPercDescAnt ) != 0) {
                BigDecimal novoValorDesc = bVlrProd.multiply( percAtual ).divide( new BigDecimal( 100 ), SCALE_CALC, ROUND_MODE );
                txtVlrDescPed.setVlrBigDecimal( novoValorDesc );
                bPercDescAnt = percAtual;
                bVlrDescAnt = novoValorDesc;
            }
            // Both branches finish by refilling cash and credit from the new net total, replacing
            // any split the user typed.
            atualizaValoresPorPlano();
        } else if ( arg.equals( "adicional" ) ) {
            // Cálculo do valor adicional em percentual
            if (bVlrAdicAnt.compareTo( txtVlrAdicPed.getVlrBigDecimal() ) != 0) {
                // Limpa percentual se o valor foi alterado manualmente
                txtPercAdicPed.setVlrString( "" );
                // Clearing the percentage before the check below stops the old percentage from
                // recomputing over a value typed by hand.
                bVlrAdicAnt = txtVlrAdicPed.getVlrBigDecimal();
            }
            // A positive percentage always wins: the value is rebuilt from it. For example,
            // products 200 at 2.5% gives 5.00.
            if (txtPercAdicPed.getVlrBigDecimal().compareTo( BigDecimal.ZERO ) > 0) {
                BigDecimal novoValorAdic = bVlrProd.multiply( txtPercAdicPed.getVlrBigDecimal() ).divide( new BigDecimal( 100 ), SCALE_CALC, ROUND_MODE );
                txtVlrAdicPed.setVlrBigDecimal( novoValorAdic );
                bVlrAdicAnt = txtVlrAdicPed.getVlrBigDecimal();
            }
            atualizaValoresPorPlano();
		}
	}

	private boolean confVlrsAVistaAPrazo() {
		BigDecimal vlrDesc = txtVlrDescPed.getVlrBigDecimal();
		BigDecimal vlrAdic = txtVlrAdicPed.getVlrBigDecimal();
		// Both sides are brought to SCALE_CALC with half-up rounding before comparing, so 95.004
		// and 95.00 match at two places. Unlike the plan refill, the net total here is not floored
		// at zero.
		BigDecimal vlrLiqCalc = bVlrProd.subtract( vlrDesc ).add( vlrAdic ).setScale( SCALE_CALC, ROUND_MODE );
		BigDecimal somaPagamento = txtVlrAVista.getVlrBigDecimal().add( txtVlrAPrazo.getVlrBigDecimal() ).setScale( SCALE_CALC, ROUND_MODE );
		if ( vlrLiqCalc.compareTo( somaPagamento ) == 0 ) {
			return true;
		} else {
			return false;
		}
	}

	public void actionPerformed( ActionEvent evt ) {
		
		// Plan changes return here and never reach super.actionPerformed.
		if ( evt.getSource() == cbPlanoPag ) {
			// Quando o plano de pagamento for alterado, atualizar campos
			if ( ! bIniciando ) {
				atualizaValoresPorPlano();
			}
			return;
		}
		
		if ( evt.getSource() == btOK ) {
            // The first check clears the credit amount and moves focus to cash. The user must then
            // confirm again, and the sum check can still fail.
            if ( bConsumidor && txtVlrAPrazo.getVlrBigDecimal().compareTo( BigDecimal.ZERO ) > 0 ) {
                Funcoes.mensagemErro( this, "Cliente Consumidor n\u00E3o pode realizar compras a Prazo!!\n" +
                                        "Favor informar um Cliente cadastrado." );
                txtVlrAPrazo.setVlrBigDecimal( BigDecimal.ZERO );
                txtVlrAVista.requestFocus();
                return;
            }
            // The sum check is skipped only when the situation is "3" ("Reabrir"). The message
            // shows both totals unscaled, formatted to SCALE_CALC places.
            if ( ! confVlrsAVistaAPrazo() &&
                 ! rgSituacaoPed.getVlrString().trim().equals( "3" ) ) {
				BigDecimal vlrLiq = bVlrProd.subtract( txtVlrDescPed.getVlrBigDecimal() ).add( txtVlrAdicPed.getVlrBigDecimal() );
				BigDecimal vlrSoma = txtVlrAVista.getVlrBigDecimal().add( txtVlrAPrazo.getVlrBigDecimal() );
				Funcoes.mensagemInforma( this, 
					"A Somatória dos campos 'Valor A Vista' e 'Valor A Prazo' deve ser igual ao Valor Liquido!\n" + 
					"Valor Liquido: " + Funcoes.transValor( "" + vlrLiq, SCALE_CALC, false ) + "\n" + 
					"Valor Somatória: " + Funcoes.transValor( "" + vlrSoma, SCALE_CALC, false ) );
				txtVlrAVista.requestFocus();
				return;
			}
			// Applies only after setFKAtend; an attendant code of 0 blocks OK.
			if ( bTestaAtend && txtCodAtend.getVlrInteger().intValue() == 0 ) {
				Funcoes.mensagemInforma( this, "O campo 'C\u00F3digo do Atendente' \u00E9 requerido!" );
				txtCodAtend.requestFocus();
				return;
			}
		}
		// Reached by any source other than the plan combo, and by OK only after all three checks
		// pass.
		super.actionPerformed( evt );
	}

	public void focusGained( FocusEvent fevt ) {
	}

	public void focusLost( FocusEvent fevt ) {
		// Either field of a pair triggers its calculation, so editing the value alone still passes
		// through calcValor's change detection.
		if ( ( fevt.getSource() == txtPercDescPed ) || ( fevt.getSource() == txtVlrDescPed ) ) {
			calcValor( "desconto" );
		} else if ( ( fevt.getSource() == txtPercAdicPed ) || ( fevt.getSource() == txtVlrAdicPed ) ) {
			calcValor( "adicional" );
		}
	}

	public void afterCarrega( CarregaEvent cevt ) {
	}

	public void beforeCarrega( CarregaEvent cevt ) {
	}

	/**
	 * Places the attendant fields below the situation group, pre-fills the code when it is
	 * non-zero, and makes the code required for OK.
	 */
	public void setFKAtend( int codatend ) {
		txtCodAtend.setRequerido( true );
		adic( new JLabelPad( "Cód.Atend." ), 7, 220, 80, 20 );
		adic( txtCodAtend, 7, 240, 80, 20 );
		adic( new JLabelPad( "Nome do Atendente" ), 90, 220, 260, 20 );
		adic( txtDescAtend, 90, 240, 260, 20 );
		if ( codatend != 0 ) {
			txtCodAtend.setVlrInteger( codatend );
		}
		bTestaAtend = true;
	}

	/**
	 * Changing the situation triggers no recalculation; its value is only read on OK and in
	 * getValores.
	 */
	public void valorAlterado( RadioGroupEvent evt ) {
	}
}
