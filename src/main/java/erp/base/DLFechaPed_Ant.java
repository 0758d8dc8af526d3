/*
 * Shows a dialog for closing an order: a payment plan combo, discount and additional fields, a
 * split between cash and term amounts, and a radio group for the order's situation. The
 * constructor loads the plans through Aplicativo.con, fills the fields from the caller's values
 * and then builds the layout. When the dialog is shown, a deferred step re-enables the fields,
 * reads the approval preference and, if the order is closed, locks the editable fields again;
 * these database steps are skipped while con is null. Losing focus on a discount or additional
 * field recalculates the amounts and splits the net value by the selected plan's INDFORMAPAG. OK
 * checks the split, and getValores hands the result back as a 17-slot array.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.funcoes.FuncoesPedidos;
import erp.telas.Aplicativo;
import erp.telas.EEDialogo;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import javax.swing.SwingUtilities;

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

public class DLFechaPed_Ant extends EEDialogo implements FocusListener, CarregaListener, RadioGroupListener {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Every division and rescale in the calculations uses the application's financial decimal
	 * count with HALF_UP, so at scale 2 the value 2.345 becomes 2.35.
	 */
	private static final int SCALE_CALC = Aplicativo.casasDecFin;
	private static final RoundingMode ROUND_MODE = RoundingMode.HALF_UP;
	
	private JTextFieldPad txtCodPed = new JTextFieldPad( 4, 8, 0 );
	
	private JTextFieldPad txtPercDescPed = new JTextFieldPad( 7, 6, 2 );
	
	private JTextFieldPad txtVlrDescPed = new JTextFieldPad( 7, 15, 2 );
	
	private JTextFieldPad txtPercAdicPed = new JTextFieldPad( 7, 6, 2 );
	
	private JTextFieldPad txtVlrAdicPed = new JTextFieldPad( 7, 15, 2 );
	
	private JTextFieldPad txtVlrProdPed = new JTextFieldPad( 7, 15, 2 );
	
	private JTextFieldPad txtVlrLiqPed = new JTextFieldPad( 7, 15, 2 );
	
	private JTextFieldPad txtVlrAVista = new JTextFieldPad( 7, 15, 2 );
	
	private JTextFieldPad txtVlrAPrazo = new JTextFieldPad( 7, 15, 2 );
	
	private JTextFieldPad txtCodPlanoPag = new JTextFieldPad( 4, 8, 0 );
	
	/**
	 * Filled by lcPlanoPag from ApOrcPlanoPag, but no adic call places it on screen.
	 */
	private JTextFieldPad txtApOSPlanoPag = new JTextFieldPad( 0, 1, 0 );
	
	private JTextFieldFK txtDescPlanoPag = new JTextFieldFK( 0, 40, 0 );
	
	private JTextFieldPad txtCodAtend = new JTextFieldPad( 4, 8, 0 );
	
	private JTextFieldFK txtDescAtend = new JTextFieldFK( 0, 40, 0 );
	
	private JTextFieldPad txtCodTipoCob = new JTextFieldPad( 4, 8, 0 );
	
	private JTextFieldFK txtDescTipoCob = new JTextFieldFK( 0, 40, 0 );
	
	private JTextFieldPad txtCodBanco = new JTextFieldPad( 0, 3, 0 );
	
	private JTextFieldFK txtDescBanco = new JTextFieldFK( 0, 40, 0 );
	
	/**
	 * Its lookup is filtered by the bank code in txtCodBanco, as set in montaTela.
	 */
	private JTextFieldPad txtCodCartCob = new JTextFieldPad( 0, 2, 0 );
	
	private JTextFieldFK txtDescCartCob = new JTextFieldFK( 0, 50, 0 );
	
	/**
	 * Returns "S" or "N", which getValores passes back in slot 11.
	 */
	private JCheckBoxPad cbGeraReceber = new JCheckBoxPad( "Gerar recebimento?", "S", "N" );
	
	/**
	 * Labels and values are parallel: label i maps to value i, so "3" is "Reabrir", the one
	 * situation that skips the cash/term sum check on OK.
	 */
	private Vector<String> vSituacaoPedLab = new Vector<String>();
	
	private Vector<String> vSituacaoPedVal = new Vector<String>();

	private JRadioGroup<String, String> rgSituacaoPed = null;

	/**
	 * These three vectors are filled in the same loop, so one index matches the combo index in all
	 * of them; vIndFormaPag picks a cash or term split for that plan.
	 */
	private Vector<Integer> vCodPlanoPag = new Vector<Integer>();

	private Vector<String> vDescPlanoPag = new Vector<String>();
	
	private Vector<String> vIndFormaPag = new Vector<String>();

	private JComboBoxPad cbPlanoPag = null;
	
	private ListaCampos lcPlanoPag = new ListaCampos( this, "PG" );
	
	private ListaCampos lcTipoCob = new ListaCampos( this, "TC" );
	
	private ListaCampos lcBanco = new ListaCampos( this, "BO" );
	
	private ListaCampos lcCartCob = new ListaCampos( this, "CB" );
	
	private ListaCampos lcAtend = new ListaCampos( this, "AE" );
	
	/**
	 * Gross product value: the base for every percentage and for the net value (product minus
	 * discount plus additional).
	 */
	private BigDecimal bVlrProd = BigDecimal.ZERO;
	
	/**
	 * The last applied percent and values let calcValor tell an edit apart from a focus change
	 * with no edit.
	 */
	private BigDecimal bPercDescAnt = BigDecimal.ZERO;
	
	private BigDecimal bVlrDescAnt = BigDecimal.ZERO;
	
	private BigDecimal bVlrAdicAnt = BigDecimal.ZERO;
	
	/**
	 * Set only by setFKAtend; when true, OK requires a nonzero attendant code.
	 */
	private boolean bTestaAtend = false;
	
	private boolean fechaPed = false;
	
	/**
	 * When true, OK rejects any term amount above zero.
	 */
	private boolean bConsumidor = false;
	
	public DLFechaPed_Ant( Component cOrig, Integer iCodPed, boolean bDIt, BigDecimal bdVlrProd, BigDecimal bdPercDesc,
			BigDecimal bdVlrDesc, BigDecimal bdPercAdic, BigDecimal bdVlrAdic, Integer iCodPlanoPag,
			Integer iCodTipoCob, String sCodBanco, String sCodCartCob, String sGerarRec, BigDecimal bdVlrAVista,
			BigDecimal bdVlrAPrazo, BigDecimal bdVlrLiq, boolean bConsum ) {
		super( cOrig );
		
		bVlrProd = ( bdVlrProd != null ? bdVlrProd : BigDecimal.ZERO );
		
		setTitulo( "Fechar Pedido" );
		setAtribos( 380, 440 );
		txtCodPed.setVlrInteger( iCodPed );
		// cbPlanoPag is created inside carregaPlanoPagto, so this call must come before the combo
		// is selected below and before montaTela lays it out.
		carregaPlanoPagto();
		txtCodPlanoPag.setVlrInteger( iCodPlanoPag );
		
		// indexOf compares by Integer equality: with codes [5, 2, 9] and plan 9 the combo selects
		// index 2; an unknown or null plan falls back to the first entry, and an empty list leaves
		// nothing selected.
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
		txtPercDescPed.setVlrBigDecimal( bdPercDesc != null ? bdPercDesc : BigDecimal.ZERO );
		// Storing the starting percent as the baseline stops the first focus loss without an edit
		// from recalculating the discount value.
		bPercDescAnt = txtPercDescPed.getVlrBigDecimal();
		txtVlrDescPed.setVlrBigDecimal( bdVlrDesc != null ? bdVlrDesc : BigDecimal.ZERO );
		bVlrDescAnt = txtVlrDescPed.getVlrBigDecimal();
		txtPercAdicPed.setVlrBigDecimal( bdPercAdic != null ? bdPercAdic : BigDecimal.ZERO );
		txtVlrAdicPed.setVlrBigDecimal( bdVlrAdic != null ? bdVlrAdic : BigDecimal.ZERO );
		bVlrAdicAnt = txtVlrAdicPed.getVlrBigDecimal();
		txtVlrProdPed.setVlrBigDecimal( bVlrProd );
		txtVlrLiqPed.setVlrBigDecimal( bdVlrLiq != null ? bdVlrLiq : BigDecimal.ZERO );
		txtVlrAVista.setVlrBigDecimal( bdVlrAVista != null ? bdVlrAVista : BigDecimal.ZERO );
		txtVlrAPrazo.setVlrBigDecimal( bdVlrAPrazo != null ? bdVlrAPrazo : BigDecimal.ZERO );
		bConsumidor = bConsum;
		
		if (bPercDescAnt == null) {
			bPercDescAnt = BigDecimal.ZERO;
		}
		
		montaTela();
	}
	
	/**
	 * Row positions advance in 20-pixel steps: plan label at y 0, combo 20, discount/additional
	 * labels 40, their fields 60, cash/term labels 80, fields 100, then the radio group at 140
	 * with height 70, ending at 210 just above the attendant row that setFKAtend adds at 220.
	 */
	public void montaTela() {

		lcPlanoPag.addCarregaListener( this );
		lcPlanoPag.add( new GuardaCampo( txtCodPlanoPag, "CodPlanoPag", "C\u00f3d.P.pag.", (byte) 1, txtDescPlanoPag, true ) );
		lcPlanoPag.add( new GuardaCampo( txtDescPlanoPag, "DescPlanoPag", "Descri\u00e7\u00e3o do Plano de pagamento", (byte) -3, false ) );
		lcPlanoPag.add( new GuardaCampo( txtApOSPlanoPag, "ApOrcPlanoPag", "Aprova OS", (byte) -3, false ) );
		lcPlanoPag.montaSql( false, "PLANOPAG", "FN" );
		lcPlanoPag.setReadOnly( true );
		txtCodPlanoPag.setTabelaExterna( lcPlanoPag );
		txtCodPlanoPag.setFK( true );
		txtCodPlanoPag.setNomeCampo( "CodPlanoPag" );

		txtCodTipoCob.setNomeCampo( "CodTipoCob" );
		lcTipoCob.add( new GuardaCampo( txtCodTipoCob, "CodTipoCob", "C\u00f3d.Tp.cob.", (byte) 1, false ) );
		lcTipoCob.add( new GuardaCampo( txtDescTipoCob, "DescTipoCob", "Descri\u00e7\u00e3o do Tipo de cobran\u00e7a", (byte) -3, false ) );
		lcTipoCob.montaSql( false, "TIPOCOB", "FN" );
		lcTipoCob.setQueryCommit( false );
		lcTipoCob.setReadOnly( true );
		txtCodTipoCob.setTabelaExterna( lcTipoCob );
		txtCodTipoCob.setListaCampos( lcTipoCob );
		txtDescTipoCob.setListaCampos( lcTipoCob );
		txtCodTipoCob.setFK( true );

		txtCodBanco.setNomeCampo( "CodBanco" );
		lcBanco.add( new GuardaCampo( txtCodBanco, "CodBanco", "C\u00f3d.Banco", (byte) 1, false ) );
		lcBanco.add( new GuardaCampo( txtDescBanco, "NomeBanco", "Nome do Banco", (byte) -3, false ) );
		lcBanco.montaSql( false, "BANCO", "FN" );
		lcBanco.setQueryCommit( false );
		lcBanco.setReadOnly( true );
		txtCodBanco.setTabelaExterna( lcBanco );
		txtCodBanco.setListaCampos( lcBanco );
		txtDescBanco.setListaCampos( lcBanco );
		txtCodBanco.setFK( true );

		txtCodCartCob.setNomeCampo( "CodCartCob" );
		lcCartCob.add( new GuardaCampo( txtCodCartCob, "CodCartCob", "C\u00f3d.Cart.cob.", (byte) 1, false ) );
		lcCartCob.add( new GuardaCampo( txtDescCartCob, "DescCartCob", "Desc.Cart.cobran\u00e7a", (byte) -3, false ) );
		// The #S placeholder takes txtCodBanco's string value, so only collection wallets of the
		// current bank are found.
		lcCartCob.setDinWhereAdic( "CODBANCO = #S", txtCodBanco );
		lcCartCob.montaSql( false, "CARTCOB", "FN" );
		lcCartCob.setQueryCommit( false );
		lcCartCob.setReadOnly( true );
		txtCodCartCob.setTabelaExterna( lcCartCob );
		txtCodCartCob.setListaCampos( lcCartCob );
		txtDescCartCob.setListaCampos( lcCartCob );
		txtCodCartCob.setFK( true );

		lcAtend.add( new GuardaCampo( txtCodAtend, "CodAtend", "C\u00f3d.Atend.", (byte) 1, false ) );
		lcAtend.add( new GuardaCampo( txtDescAtend, "NomeAtend", "Nome do Atendente", (byte) -3, false ) );
		txtCodAtend.setTabelaExterna( lcAtend );
		txtDescAtend.setListaCampos( lcAtend );
		lcAtend.montaSql( false, "ATENDENTE", "AT" );
		lcAtend.setQueryCommit( false );
		lcAtend.setReadOnly( true );

		vSituacaoPedLab.addElement( "Fechar" );
		vSituacaoPedLab.addElement( "N\u00e3o Autorizada" );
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

		// A 3 by 3 grid holds the eight situations, leaving one cell empty.
		rgSituacaoPed = new JRadioGroup<String, String>( 3, 3, vSituacaoPedLab, vSituacaoPedVal );
		rgSituacaoPed.addRadioGroupListener( this );

		int x = 7;
		int y = 0;
		
		adic( new JLabelPad( "Plano de pagamento" ), x, y, 343, 20 );
		adic( cbPlanoPag, x, y += 20, 343, 20 );

		adic( new JLabelPad( "% Desconto" ), x, y += 20, 80, 20 );
		adic( new JLabelPad( "Vlr.Desconto" ), x + 83, y, 87, 20 );
		adic( new JLabelPad( "% Adicional" ), x + 173, y, 77, 20 );
		adic( new JLabelPad( "Vlr Adicional" ), x + 253, y, 90, 20 );
		adic( txtPercDescPed, x, y += 20, 80, 20 );
		adic( txtVlrDescPed, x + 83, y, 87, 20 );
		adic( txtPercAdicPed, x + 173, y, 77, 20 );
		adic( txtVlrAdicPed, x + 253, y, 90, 20 );

		adic( new JLabelPad( "Vlr.A Vista" ), x, y += 20, 80, 20 );
		adic( new JLabelPad( "Vlr.A Prazo" ), x + 83, y, 87, 20 );
		adic( txtVlrAVista, x, y += 20, 80, 20 );
		adic( txtVlrAPrazo, x + 83, y, 87, 20 );

		adic( rgSituacaoPed, x, y += 40, 340, 70 );
		// Starts at "0" ("Fechar") whatever the order's state.
		rgSituacaoPed.setVlrString( "0" );
		txtVlrAVista.setRequerido(true);
		txtVlrAPrazo.setRequerido(true);
		
		txtPercDescPed.addFocusListener( this );
		txtVlrDescPed.addFocusListener( this );
		txtPercAdicPed.addFocusListener( this );
		txtVlrAdicPed.addFocusListener( this );
		txtVlrAVista.addFocusListener( this );
		txtVlrAPrazo.addFocusListener( this );
		// Combo changes go to actionPerformed, which only recalculates the cash/term split.
		cbPlanoPag.addActionListener( this );
	}
	
	/**
	 * Re-enables every editable field; resetEInicializaDados then calls verificaEstadoPedido,
	 * which disables them again for a closed order, so this order of calls matters.
	 */
	private void resetCampos() {

		txtCodPlanoPag.setAtivo( true );
		cbPlanoPag.setAtivo( true );
		
		rgSituacaoPed.setAtivo( true );
		
		txtPercDescPed.setAtivo( true );
		txtVlrDescPed.setAtivo( true );
		txtPercAdicPed.setAtivo( true );
		txtVlrAdicPed.setAtivo( true );
		txtVlrAVista.setAtivo( true );
		txtVlrAPrazo.setAtivo( true );
	}
	
	private void resetEInicializaDados() {

		resetCampos();

		if ( con == null ) {
			return;
		}

		// The approval flag is read on every show, but nothing else in this class reads fechaPed.
		fechaPed = getAprova();
		verificaEstadoPedido();
	}
	
	/**
	 * Uses Aplicativo.con rather than the dialog's con because it runs in the constructor, before
	 * setConexao. Plans are sorted by description (ORDER BY 2), and a null INDFORMAPAG becomes
	 * '0', which atualizaValoresPorPlano treats as all cash.
	 */
	private void carregaPlanoPagto() {

		try {
			vCodPlanoPag.clear();
			vDescPlanoPag.clear();
			vIndFormaPag.clear();

			// The combo is created before the query, so it exists even if the query throws and
			// only the error message appears.
			cbPlanoPag = new JComboBoxPad( vDescPlanoPag, vCodPlanoPag, 4, 5, 0 );

			final String sSQL = "SELECT CODPLANOPAG, DESCPLANOPAG, COALESCE(INDFORMAPAG, '0') AS INDFORMAPAG FROM FNPLANOPAG WHERE CODEMP=? AND CODFILIAL=? ORDER BY 2";
			PreparedStatement ps = Aplicativo.con.prepareStatement( sSQL );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "FNPLANOPAG" ) );
			ResultSet rs = ps.executeQuery();

			while( rs.next() ) {
				vCodPlanoPag.addElement( rs.getInt( "CODPLANOPAG" ) );
				vDescPlanoPag.addElement( rs.getString( "DESCPLANOPAG" ).trim() );
				vIndFormaPag.addElement( rs.getString( "INDFORMAPAG" ).trim() );
			}
			
			rs.close();
			ps.close();

			// With no plans the user is told, but the dialog carries on with an empty combo;
			// getValores then returns plan 0.
			if ( vDescPlanoPag.size() <= 0 ) {
				Funcoes.mensagemInforma( this, "Nenhum Plano de Pagamento foi encontrado!" );
			}
			cbPlanoPag.setItens( vDescPlanoPag, vCodPlanoPag );
		} catch ( Exception e ) {
			Funcoes.mensagemErro( this, "Erro ao buscar Planos de Pagamento!\n" + e.getMessage() );
		}
	}
	
	/**
	 * Net value is product minus discount plus additional, raised to zero if negative: product
	 * 100, discount 10, additional 5 gives 95. Plan form "0" puts 95 in cash and 0 in term; any
	 * other form puts 0 in cash and 95 in term. Any amount typed by hand in those fields is
	 * overwritten.
	 */
	private void atualizaValoresPorPlano() {
		int index = cbPlanoPag.getSelectedIndex();

		// Index -1 means nothing is selected; then no field is changed.
		if ( index >= 0 && index < vIndFormaPag.size() ) {
			String indForma = vIndFormaPag.elementAt( index );

			BigDecimal vlrLiqTotal = bVlrProd.subtract( txtVlrDescPed.getVlrBigDecimal() ).add( txtVlrAdicPed.getVlrBigDecimal() );
			if (vlrLiqTotal.compareTo( BigDecimal.ZERO ) < 0) {
				vlrLiqTotal = BigDecimal.ZERO;
			}

			if ( "0".equals( indForma ) ) {
			    // Forma de pagamento 0: tudo a vista
			    txtVlrAVista.setVlrBigDecimal( vlrLiqTotal );
			    txtVlrAPrazo.setVlrBigDecimal( BigDecimal.ZERO );
			} 
			else {
			    // Demais formas: tudo a prazo
			    txtVlrAVista.setVlrBigDecimal( BigDecimal.ZERO );
			    txtVlrAPrazo.setVlrBigDecimal( vlrLiqTotal );
			}
			// Re-enables every editable field even when verificaEstadoPedido had locked a closed
			// order.
			txtCodPlanoPag.setAtivo( true );
			cbPlanoPag.setAtivo( true );
			rgSituacaoPed.setAtivo( true );
			txtPercDescPed.setAtivo( true );
			txtVlrDescPed.setAtivo( true );
			txtPercAdicPed.setAtivo( true );
			txtVlrAdicPed.setAtivo( true );
			txtVlrAVista.setAtivo( true );
			txtVlrAPrazo.setAtivo( true );
		}
	}
	
	/**
	 * A closed order has its plan, discount, additional and payment fields disabled; being closed
	 * financially only shows a message. Lookup failures are printed, and the fields stay enabled.
	 */
	private void verificaEstadoPedido() {
		
		if ( con == null ) {
			return;
		}
		
		try {

			boolean fechado = FuncoesPedidos.getPedidoFechado( con, txtCodPed.getVlrInteger() );
			boolean fechadoFin = FuncoesPedidos.getPedidoFechadoFin( con, txtCodPed.getVlrInteger() );

			if ( fechado ) {
				txtCodPlanoPag.setAtivo( false );
				cbPlanoPag.setAtivo( false );
				txtPercDescPed.setAtivo( false );
				txtVlrDescPed.setAtivo( false );
				txtPercAdicPed.setAtivo( false );
				txtVlrAdicPed.setAtivo( false );
				txtVlrAVista.setAtivo( false );
				txtVlrAPrazo.setAtivo( false );
				Funcoes.mensagemInforma( this, "O Pedido j\u00e1 est\u00e1 fechado!!!" );
			}
			
			if ( fechadoFin ) {
				Funcoes.mensagemInforma( this, "O Pedido j\u00e1 est\u00e1 fechado financeiramente!!!" );
			}
		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}
	
	/**
	 * True only when the preference row exists and APROVORC, trimmed, equals "S"; no row, a null
	 * value or an SQL error gives false. It uses Aplicativo.iCodFilial directly, not the master
	 * branch used for the plan query.
	 */
	private boolean getAprova() {

		boolean bRet = false;

		if ( con == null ) {
			return bRet;
		}
		final String sSQL = "SELECT APROVORC FROM SGPREFERE4 WHERE CODEMP=? AND CODFILIAL=?";

		try ( PreparedStatement ps = con.prepareStatement( sSQL ) ) {

			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, Aplicativo.iCodFilial );

			ResultSet rs = ps.executeQuery();
			if ( rs.next() ) {
				String aprova = rs.getString( "APROVORC" );
				if ( aprova != null && aprova.trim().equals( "S" ) ) {
					bRet = true;
				}
			}
			rs.close();
		} catch ( SQLException err ) {
			err.printStackTrace();
		}

		return bRet;
	}
	
	/**
	 * Each lookup gets the connection before carregaDados runs, so the codes set in the
	 * constructor can load their descriptions.
	 */
	public void setConexao( Connection cn ) {

		super.setConexao( cn );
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

	/**
	 * Changes of situation need no reaction here; the value is read only on OK and in getValores.
	 */
	public void valorAlterado( RadioGroupEvent evt ) {

	}
	
	/**
	 * Slots 0–3 hold the discount and additional percent and value, 4 the plan, 5 the situation,
	 * 7–11 the attendant, collection type, bank, wallet and receivable flag, and 15–16 the cash
	 * and term values; slot 6 is always "N", and 12–14 are empty strings.
	 */
	public Object[] getValores() {

		Object[] bRetorno = new Object[ 17 ];

		bRetorno[ 0 ] = txtPercDescPed.getVlrBigDecimal();
		bRetorno[ 1 ] = txtVlrDescPed.getVlrBigDecimal();
		bRetorno[ 2 ] = txtPercAdicPed.getVlrBigDecimal();
		bRetorno[ 3 ] = txtVlrAdicPed.getVlrBigDecimal();

		// The plan code comes from the combo's index in vCodPlanoPag, not from txtCodPlanoPag.
		int index = cbPlanoPag.getSelectedIndex();
		if ( index >= 0 && index < vCodPlanoPag.size() ) {
			bRetorno[ 4 ] = vCodPlanoPag.elementAt( index );
		} else {
			bRetorno[ 4 ] = 0; // Nenhum plano selecionado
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
	
	/**
	 * For "desconto", a new percent of zero or more that differs from the last one rewrites the
	 * discount value: product 200 at 7.5% gives 200 × 7.5 / 100 = 15 at SCALE_CALC. A discount
	 * value typed by hand is kept and the percent is not changed. Both branches end by redoing the
	 * cash/term split.
	 */
	private void calcValor( String tipo ) {
		
		if (bVlrProd == null) bVlrProd = BigDecimal.ZERO;
		if (bPercDescAnt == null) bPercDescAnt = BigDecimal.ZERO;
		if (bVlrDescAnt == null) bVlrDescAnt = BigDecimal.ZERO;
		if (bVlrAdicAnt == null) bVlrAdicAnt = BigDecimal.ZERO;

		if ( tipo.equals( "desconto" ) ) {
			BigDecimal percAtual = txtPercDescPed.getVlrBigDecimal();

			if ( percAtual.compareTo( BigDecimal.ZERO ) >= 0 ) {
				if ( percAtual.compareTo( bPercDescAnt ) != 0 ) {
					BigDecimal novoValorDesc = bVlrProd.multiply( percAtual )
							.divide( new BigDecimal( 100 ), SCALE_CALC, ROUND_MODE );
					txtVlrDescPed.setVlrBigDecimal( novoValorDesc );

					bPercDescAnt = percAtual;
					bVlrDescAnt = novoValorDesc;
				}
			}
			atualizaValoresPorPlano();
		} else if (tipo.equals("adicional")) {
			// A new additional value typed by hand clears the percent, so the percent rule below
			// cannot override that value.
			if ( bVlrAdicAnt.compareTo( txtVlrAdicPed.getVlrBigDecimal() ) != 0 ) {
				txtPercAdicPed.setVlrString( "" );
				bVlrAdicAnt = txtVlrAdicPed.getVlrBigDecimal();
			}
			
			// A positive percent always recalculates the additional value from the product value,
			// in the same way as the discount.
			if ( txtPercAdicPed.getVlrBigDecimal().compareTo( BigDecimal.ZERO ) > 0 ) {
				BigDecimal novoValorAdic = bVlrProd.multiply( txtPercAdicPed.getVlrBigDecimal() )
						.divide( new BigDecimal( 100 ), SCALE_CALC, ROUND_MODE );
				txtVlrAdicPed.setVlrBigDecimal( novoValorAdic );
				bVlrAdicAnt = txtVlrAdicPed.getVlrBigDecimal();
			}
			atualizaValoresPorPlano();
		}
	}
	
	/**
	 * Both sides are rescaled to SCALE_CALC before comparing; unlike atualizaValoresPorPlano, the
	 * net value here is not raised to zero, so a discount above product plus additional can never
	 * match a nonnegative sum.
	 */
	private boolean confVlrsAVistaAPrazo() {
	    BigDecimal vlrDesc = txtVlrDescPed.getVlrBigDecimal();
	    BigDecimal vlrAdic = txtVlrAdicPed.getVlrBigDecimal();

	    // Calcula o valor líquido (ProdBruto - Desconto + Adicional)
	    BigDecimal vlrLiqCalc = bVlrProd.subtract(vlrDesc).add(vlrAdic)
	            .setScale( SCALE_CALC, ROUND_MODE );
	    
	    // Soma os campos à vista e a prazo
	    BigDecimal somaPagamento = txtVlrAVista.getVlrBigDecimal().add( txtVlrAPrazo.getVlrBigDecimal() )
	            .setScale( SCALE_CALC, ROUND_MODE );

	    // Compara: 0 significa que são iguais
	    if ( vlrLiqCalc.compareTo(somaPagamento) == 0 ) {
	        return true;
	    }
	    
	    return false;
	}
	
    /**
     * The reset and focus request are queued on the Swing event thread instead of running inline
     * before the dialog is displayed. Focus goes to the cash field if it can be edited, else to
     * the combo.
     */
    public void setVisible( boolean visivel ) {

        if ( visivel ) {
			SwingUtilities.invokeLater( new Runnable() {
				public void run() {
					resetEInicializaDados();

					if ( txtVlrAVista.isEnabled() && txtVlrAVista.isEditable() ) {
						txtVlrAVista.requestFocus();
					} else if ( cbPlanoPag.isEnabled() ) {
						cbPlanoPag.requestFocus();
					}
				}
			} );
        }

        super.setVisible( visivel );
    }
	
	/**
	 * The combo only triggers a recalculation and returns without reaching the superclass. For OK,
	 * three checks run in order, and any failure returns early, so the superclass never handles
	 * that click. Other sources go straight to the superclass.
	 */
	public void actionPerformed( ActionEvent evt ) {

		if ( evt.getSource() == cbPlanoPag ) {
			atualizaValoresPorPlano();
			return;
			
		} else if ( evt.getSource() == btOK ) {
			
			// The term value is zeroed but not moved to cash, so the sum check fails on the next
			// OK until the cash value is corrected.
			if ( bConsumidor && txtVlrAPrazo.getVlrBigDecimal().compareTo( BigDecimal.ZERO ) > 0 ) {
				Funcoes.mensagemErro( this, "Cliente Consumidor n\u00e3o pode realizar compras a Prazo!!\nFavor informar um Cliente cadastrado." );
				txtVlrAPrazo.setVlrBigDecimal( BigDecimal.ZERO );
				txtVlrAVista.requestFocus();
				return;
			}
			
			// A mismatch between the sum and the net value is accepted only when the situation is
			// "3" ("Reabrir").
			if ( !confVlrsAVistaAPrazo() && !rgSituacaoPed.getVlrString().trim().equals( "3" ) ) {
				BigDecimal vlrLiq = bVlrProd.subtract( txtVlrDescPed.getVlrBigDecimal() )
						.add( txtVlrAdicPed.getVlrBigDecimal() );
				BigDecimal vlrSoma = txtVlrAVista.getVlrBigDecimal().add( txtVlrAPrazo.getVlrBigDecimal() );
				Funcoes.mensagemInforma( this, "A Somat\u00f3ria dos campos 'Valor A Vista' e 'Valor A Prazo' deve ser igual ao Valor Liquido!" + "\n"
						+ "Valor Liquido: " + Funcoes.transValor( "" + vlrLiq, SCALE_CALC, false ) + "\n"
						+ "Valor Somat\u00f3ria: " + Funcoes.transValor( "" + vlrSoma, SCALE_CALC, false ) );

				txtVlrAVista.requestFocus();
				return;
			}
			// bTestaAtend is set only through setFKAtend, so without that call the attendant is
			// never required.
			if ( bTestaAtend && txtCodAtend.getVlrInteger().intValue() == 0 ) {
				Funcoes.mensagemInforma( this, "O campo 'C\u00f3digo do Atendente' \u00e9 requerido!" );
				txtCodAtend.requestFocus();
				return;
			}
		}
		super.actionPerformed( evt );
	}
	
	/**
	 * The cash and term fields also send focus events here, but they start no recalculation, so
	 * values typed there are kept until the next split.
	 */
	public void focusLost( FocusEvent fevt ) {

		if ( fevt.getSource() == txtPercDescPed || fevt.getSource() == txtVlrDescPed ) {
			calcValor( "desconto" );
		}
		else if ( fevt.getSource() == txtPercAdicPed || fevt.getSource() == txtVlrAdicPed ) {
			calcValor( "adicional" );
		}
	}
	
	/**
	 * Adds the attendant row under the radio group and makes OK require a code; 0 leaves the field
	 * empty, so the user must fill it in.
	 */
	public void setFKAtend( int codatend ) {

		txtCodAtend.setRequerido( true );
		adic( new JLabelPad( "C\u00f3d.Atend." ), 7, 220, 80, 20 );
		adic( txtCodAtend, 7, 240, 80, 20 );
		adic( new JLabelPad( "Nome do Atendente" ), 90, 220, 260, 20 );
		adic( txtDescAtend, 90, 240, 260, 20 );
		if ( codatend != 0 ) {
			txtCodAtend.setVlrInteger( codatend );
		}
		bTestaAtend = true;
	}
	
	/**
	 * Empty bodies that the implemented listener interfaces require; focus gain and lookup load
	 * events need no handling here.
	 */
	public void focusGained( FocusEvent fevt ) {
	}
	
	public void afterCarrega( CarregaEvent cevt ) {
	}
	
	public void beforeCarrega( CarregaEvent cevt ) {
	}


}
