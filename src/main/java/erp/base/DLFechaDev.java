/*
 * Dialog for closing a return (devolução). It shows the payment plan, discount, additional charge
 * and the cash (à vista) and credit (à prazo) split, and lets the user close, reopen or cancel the
 * return. The constructor only stores the caller's values. setConexao then hands the connection to
 * every lookup, builds the screen through montaTela and fills each lookup's description from the
 * codes already set. Losing focus on the discount or additional fields recalculates values through
 * calcValor, and the OK button checks the entries before the base dialog closes. The caller reads
 * the result through getValores, whose 17 slots come in a fixed order.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.funcoes.FuncoesDevolucoes;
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

import org.freedom.acao.CarregaEvent;
import org.freedom.acao.CarregaListener;
import org.freedom.componentes.GuardaCampo;
import org.freedom.componentes.JCheckBoxPad;
import org.freedom.componentes.JLabelPad;
import org.freedom.componentes.JTextFieldFK;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;

public class DLFechaDev extends EEDialogo implements FocusListener, CarregaListener {

	private static final long serialVersionUID = 1L;

	/**
	 * Key of the return. It is set once in the constructor, and montaTela uses it to ask whether
	 * the return is already closed or already has financial entries.
	 */
	private JTextFieldPad txtCodDev = new JTextFieldPad( 4, 8, 0 );

	private JTextFieldPad txtPercDescDev = new JTextFieldPad( 7, 6, 2 );

	private JTextFieldPad txtVlrDescDev = new JTextFieldPad( 7, 15, 2 );

	private JTextFieldPad txtPercAdicDev = new JTextFieldPad( 7, 6, 2 );

	private JTextFieldPad txtVlrAdicDev = new JTextFieldPad( 7, 15, 2 );

	private JTextFieldPad txtVlrProdDev = new JTextFieldPad( 7, 15, 2 );

	private JTextFieldPad txtVlrLiqDev = new JTextFieldPad( 7, 15, 2 );

	private JTextFieldPad txtVlrAVista = new JTextFieldPad( 7, 15, 2 );

	private JTextFieldPad txtVlrAPrazo = new JTextFieldPad( 7, 15, 2 );

	private JTextFieldPad txtCodPlanoPag = new JTextFieldPad( 4, 8, 0 );

	/**
	 * Filled by the payment plan lookup from ApOrcPlanoPag. It is never placed on the screen.
	 */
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

	/**
	 * Takes its value from the constructor and is never laid out, so the caller's choice passes
	 * unchanged into slot 11 of getValores.
	 */
	private JCheckBoxPad cbGeraReceber = new JCheckBoxPad( "Gerar recebimento?", "S", "N" );

	private JCheckBoxPad cbPagarDev = new JCheckBoxPad( "Devolução pago?", "S", "N" );

	private JCheckBoxPad cbFecharDev = new JCheckBoxPad( "Fechar Devolução?", "S", "N" );

	private JCheckBoxPad cbReabrirDev = new JCheckBoxPad( "Reabrir Devolução?", "S", "N" );

	private JCheckBoxPad cbCancelarDev = new JCheckBoxPad( "Cancelar Devolução?", "S", "N" );

	/**
	 * Read-only lookups. montaSql names the table and schema for each one, and setConexao gives
	 * them their connection and loads them.
	 */
	private ListaCampos lcPlanoPag = new ListaCampos( this, "PG" );

	private ListaCampos lcTipoCob = new ListaCampos( this, "TC" );

	private ListaCampos lcBanco = new ListaCampos( this, "BO" );

	private ListaCampos lcCartCob = new ListaCampos( this, "CB" );

	private ListaCampos lcAtend = new ListaCampos( this, "AE" );

	/**
	 * bVlrProd is the caller's product total and the base for both percentages. The *Ant fields
	 * hold the last values calcValor applied, so it can tell a new percentage or a typed amount
	 * from one it has already handled.
	 */
	private BigDecimal bVlrProd, bPercDescAnt, bVlrDescAnt, bVlrAdicAnt;

	/**
	 * Kept as fields rather than locals so that actionPerformed can show both totals in its
	 * mismatch message.
	 */
	private float fVlrLiqConf = 0f;

	private float fVlrSomaConf = 0f;

	private JLabelPad lbVlrAVista = new JLabelPad( "Vlr.A Vista" );

	private JLabelPad lbVlrAPrazo = new JLabelPad( "Vlr.A Prazo" );

	private JLabelPad lbPercDescDev = new JLabelPad( "% Desconto" );

	private JLabelPad lbVlrDescDev = new JLabelPad( "Vlr.Desconto" );

	private JLabelPad lbPercAdicDev = new JLabelPad( "% Adicional" );

	private JLabelPad lbVlrAdicDev = new JLabelPad( "Vlr Adicional" );

	/**
	 * Set only by setFKAtend. When true, OK refuses an empty attendant code.
	 */
	private boolean bTestaAtend = false;

	/**
	 * Result of getAprova. It decides whether the close checkbox can be ticked.
	 */
	private boolean fechaDev = false;

	/**
	 * Marks a consumer customer. For one, OK forbids any à prazo amount and skips the sum and
	 * attendant checks.
	 */
	private boolean bConsumidor = false;

	public DLFechaDev( Component cOrig, Integer iCodDev, boolean bDIt, BigDecimal bdVlrProd, BigDecimal bdPercDesc,
			BigDecimal bdVlrDesc, BigDecimal bdPercAdic, BigDecimal bdVlrAdic, Integer iCodPlanoPag,
			Integer iCodTipoCob, String sCodBanco, String sCodCartCob, String sGerarRec, BigDecimal bdVlrAVista,
			BigDecimal bdVlrAPrazo, BigDecimal bdVlrLiq, boolean bConsum ) {

		// No database access happens here, because the connection only arrives later through
		// setConexao.
		super( cOrig );

		bVlrProd = bdVlrProd;
		setTitulo( "Fechar Devolução" );
		setAtribos( 380, 440 );

		txtCodDev.setVlrInteger( iCodDev );

		txtCodPlanoPag.setVlrInteger( iCodPlanoPag );
		txtCodTipoCob.setVlrInteger( iCodTipoCob );
		txtCodBanco.setVlrString( sCodBanco );
		txtCodCartCob.setVlrString( sCodCartCob );
		cbGeraReceber.setVlrString( sGerarRec );

		txtPercDescDev.setVlrBigDecimal( bdPercDesc );
		txtVlrDescDev.setVlrBigDecimal( bdVlrDesc );
		bVlrDescAnt = bdVlrDesc;

		txtPercAdicDev.setVlrBigDecimal( bdPercAdic );
		txtVlrAdicDev.setVlrBigDecimal( bdVlrAdic );
		// Seeding the previous additional value with the incoming one keeps the first focus loss
		// from treating the existing amount as a user edit and clearing the percentage.
		bVlrAdicAnt = bdVlrAdic;
		txtVlrProdDev.setVlrBigDecimal( bdVlrProd );
		txtVlrLiqDev.setVlrBigDecimal( bdVlrLiq );

		txtVlrAVista.setVlrBigDecimal( bdVlrAVista );
		txtVlrAPrazo.setVlrBigDecimal( bdVlrAPrazo );

		bConsumidor = bConsum;

		// A null amount from the caller leaves the field empty, so both split fields start at zero
		// instead.
		if ( txtVlrAVista.getVlrString().equals( "" ) ) {
			txtVlrAVista.setVlrBigDecimal( new BigDecimal( 0 ) );
		}
		if ( txtVlrAPrazo.getVlrString().equals( "" ) ) {
			txtVlrAPrazo.setVlrBigDecimal( new BigDecimal( 0 ) );
		}
	}

	/**
	 * Must run after the connection is set, since getAprova and the FuncoesDevolucoes checks query
	 * through con. setConexao calls it at that point.
	 */
	public void montaTela() {

		lcPlanoPag.addCarregaListener( this );
		// The plan code is the lookup key, and txtDescPlanoPag is named as the field that shows
		// the matching description.
		lcPlanoPag.add( new GuardaCampo( txtCodPlanoPag, "CodPlanoPag", "Cód.P.pag.", ( byte ) 1, txtDescPlanoPag,
				true ) );
		lcPlanoPag.add( new GuardaCampo( txtDescPlanoPag, "DescPlanoPag", "Descrição do Plano de pagamento",
				( byte ) -3, false ) );
		lcPlanoPag.add( new GuardaCampo( txtApOSPlanoPag, "ApOrcPlanoPag", "Aprova OS", ( byte ) -3, false ) );
		lcPlanoPag.montaSql( false, "PLANOPAG", "FN" );
		lcPlanoPag.setReadOnly( true );
		txtCodPlanoPag.setTabelaExterna( lcPlanoPag );
		txtCodPlanoPag.setFK( true );
		txtCodPlanoPag.setNomeCampo( "CodPlanoPag" );

		txtCodTipoCob.setNomeCampo( "CodTipoCob" );
		lcTipoCob.add( new GuardaCampo( txtCodTipoCob, "CodTipoCob", "Cód.Tp.cob.", ( byte ) 1, false ) );
		lcTipoCob.add( new GuardaCampo( txtDescTipoCob, "DescTipoCob", "Descrição do Tipo de cobrança", ( byte ) -3, false ) );
		lcTipoCob.montaSql( false, "TIPOCOB", "FN" );
		lcTipoCob.setQueryCommit( false );
		lcTipoCob.setReadOnly( true );
		txtCodTipoCob.setTabelaExterna( lcTipoCob );
		txtCodTipoCob.setListaCampos( lcTipoCob );
		txtDescTipoCob.setListaCampos( lcTipoCob );
		txtCodTipoCob.setFK( true );

		txtCodBanco.setNomeCampo( "CodBanco" );
		lcBanco.add( new GuardaCampo( txtCodBanco, "CodBanco", "Cód.Banco", ( byte ) 1, false ) );
		lcBanco.add( new GuardaCampo( txtDescBanco, "NomeBanco", "Nome do Banco", ( byte ) -3, false ) );
		lcBanco.montaSql( false, "BANCO", "FN" );
		lcBanco.setQueryCommit( false );
		lcBanco.setReadOnly( true );
		txtCodBanco.setTabelaExterna( lcBanco );
		txtCodBanco.setListaCampos( lcBanco );
		txtDescBanco.setListaCampos( lcBanco );
		txtCodBanco.setFK( true );

		txtCodCartCob.setNomeCampo( "CodCartCob" );
		lcCartCob.add( new GuardaCampo( txtCodCartCob, "CodCartCob", "Cód.Cart.cob.", ( byte ) 1, false ) );
		lcCartCob.add( new GuardaCampo( txtDescCartCob, "DescCartCob", "Desc.Cart.cobrança", ( byte ) -3, false ) );
		// Limits the card (carteira) lookup to rows whose CODBANCO equals the current bank code,
		// so a card is only found under the chosen bank.
		lcCartCob.setDinWhereAdic( "CODBANCO = #S", txtCodBanco );
		lcCartCob.montaSql( false, "CARTCOB", "FN" );
		lcCartCob.setQueryCommit( false );
		lcCartCob.setReadOnly( true );
		txtCodCartCob.setTabelaExterna( lcCartCob );
		txtCodCartCob.setListaCampos( lcCartCob );
		txtDescCartCob.setListaCampos( lcCartCob );
		txtCodCartCob.setFK( true );

		// The attendant lookup is configured here but appears on screen only if setFKAtend adds
		// its fields.
		lcAtend.add( new GuardaCampo( txtCodAtend, "CodAtend", "Cód.Atend.", ( byte ) 1, false ) );
		lcAtend.add( new GuardaCampo( txtDescAtend, "NomeAtend", "Nome do Atendente", ( byte ) -3, false ) );
		txtCodAtend.setTabelaExterna( lcAtend );
		txtDescAtend.setListaCampos( lcAtend );
		lcAtend.montaSql( false, "ATENDENTE", "AT" );
		lcAtend.setQueryCommit( false );
		lcAtend.setReadOnly( true );

		adic( new JLabelPad( "Cód.P.pag." ), 7, 0, 80, 20 );
		adic( txtCodPlanoPag, 7, 20, 80, 20 );

		adic( new JLabelPad( "Descrição do Plano de pagamento" ), 90, 0, 260, 20 );
		adic( txtDescPlanoPag, 90, 20, 260, 20 );

		adic( lbPercDescDev, 7, 40, 80, 20 );
		adic( txtPercDescDev, 7, 60, 80, 20 );
		adic( lbVlrDescDev, 90, 40, 87, 20 );
		adic( txtVlrDescDev, 90, 60, 87, 20 );

		adic( lbPercAdicDev, 180, 40, 77, 20 );
		adic( txtPercAdicDev, 180, 60, 77, 20 );
		adic( lbVlrAdicDev, 260, 40, 90, 20 );
		adic( txtVlrAdicDev, 260, 60, 90, 20 );

		adic( lbVlrAVista, 7, 80, 80, 20 );
		adic( txtVlrAVista, 7, 100, 80, 20 );
		adic( lbVlrAPrazo, 90, 80, 87, 20 );
		adic( txtVlrAPrazo, 90, 100, 87, 20 );

		// Closing is offered checked by default.
		adic( cbFecharDev, 7, 240, 250, 20 );
		cbFecharDev.setVlrString( "S" );
		adic( cbReabrirDev, 7, 260, 250, 20 );
		adic( cbCancelarDev, 7, 280, 250, 20 );

		// The close checkbox can be used only when the company and branch preference APROVORC is
		// "S".
		fechaDev = getAprova();

		cbFecharDev.setEnabled( fechaDev );

		txtVlrAVista.setRequerido( true );
		txtVlrAPrazo.setRequerido( true );

		txtPercDescDev.addFocusListener( this );
		txtVlrDescDev.addFocusListener( this );
		txtPercAdicDev.addFocusListener( this );
		txtVlrAdicDev.addFocusListener( this );
		txtVlrAVista.addFocusListener( this );
		txtVlrAPrazo.addFocusListener( this );

		// A return that is already closed gets its value fields locked. The close checkbox stays
		// at "S" even while disabled, so slot 5 of getValores still reports "S".
		if ( FuncoesDevolucoes.getDevolucaoFechado( con, txtCodDev.getVlrInteger() ) ) {
			cbFecharDev.setEnabled( false );
			txtPercDescDev.setAtivo( false );
			txtVlrDescDev.setAtivo( false );
			txtPercAdicDev.setAtivo( false );
			txtVlrAdicDev.setAtivo( false );
			txtVlrAVista.setAtivo( false );
			txtVlrAPrazo.setAtivo( false );
		}
		
		if (FuncoesDevolucoes.getDevolucaoFechadoFin( con, txtCodDev.getVlrInteger() )) {
			cbReabrirDev.setEnabled( false );  // se gerou financeiro não permitir reabrir e cancelar.
			cbCancelarDev.setEnabled( false ); // se gerou financeiro não permitir reabrir e cancelar.
		}
	}

	/**
	 * Reads APROVORC for the current company and branch. It returns false when no row exists or
	 * the query throws, and in the error case it only prints the stack trace.
	 */
	private boolean getAprova() {

		PreparedStatement ps = null;
		ResultSet rs = null;
		String sSQL = null;
		boolean bRet = false;

		try {
			sSQL = "SELECT APROVORC FROM SGPREFERE4 WHERE CODEMP=? AND CODFILIAL=?";
			ps = con.prepareStatement( sSQL );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, Aplicativo.iCodFilial );
			rs = ps.executeQuery();
			if ( rs.next() )
				if ( rs.getString( "APROVORC" ).equals( "S" ) )
					bRet = true;
			rs.close();
			ps.close();
			rs = null;
			ps = null;
			sSQL = null;
		} catch ( SQLException err ) {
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
	 * The slot order is the contract with the caller. For example, slot 5 is the close flag, 13 is
	 * reopen, 14 is cancel, and 15 and 16 are the à vista and à prazo amounts. Slot 6 is the
	 * constant "N".
	 */
	public Object[] getValores() {

		Object[] bRetorno = new Object[ 17 ];

		bRetorno[ 0 ] = txtPercDescDev.getVlrBigDecimal();
		bRetorno[ 1 ] = txtVlrDescDev.getVlrBigDecimal();
		bRetorno[ 2 ] = txtPercAdicDev.getVlrBigDecimal();
		bRetorno[ 3 ] = txtVlrAdicDev.getVlrBigDecimal();
		bRetorno[ 4 ] = txtCodPlanoPag.getVlrInteger();
		bRetorno[ 5 ] = cbFecharDev.getVlrString();
		bRetorno[ 6 ] = "N";
		bRetorno[ 7 ] = txtCodAtend.getVlrInteger();
		bRetorno[ 8 ] = txtCodTipoCob.getVlrInteger();
		bRetorno[ 9 ] = txtCodBanco.getVlrString();
		bRetorno[ 10 ] = txtCodCartCob.getVlrString();
		bRetorno[ 11 ] = cbGeraReceber.getVlrString();
		bRetorno[ 12 ] = cbPagarDev.getVlrString();
		bRetorno[ 13 ] = cbReabrirDev.getVlrString();
		bRetorno[ 14 ] = cbCancelarDev.getVlrString();
		bRetorno[ 15 ] = txtVlrAVista.getVlrBigDecimal();
		bRetorno[ 16 ] = txtVlrAPrazo.getVlrBigDecimal();

		return bRetorno;
	}

	/**
	 * Runs on focus loss. For the discount, the value is recomputed only when the percent is
	 * positive and differs from the last one applied, so a value typed directly is not overwritten
	 * on later exits. Example: product 200.00 at 5% gives 10.00, and à vista becomes 190.00. Any
	 * positive discount overwrites the à vista amount and zeroes the à prazo amount.
	 */
	private void calcValor( String tipo ) {

		if ( tipo.equals( "desconto" ) ) {
			if ( bPercDescAnt == null ) {
				bPercDescAnt = new BigDecimal( 0 );
			}
			if ( bVlrDescAnt == null ) {
				bVlrDescAnt = new BigDecimal( 0 );
			}
			// The comparison is on float values, so re-entering the same percentage leaves a
			// discount amount that was typed by hand untouched.
			if ( ( txtPercDescDev.floatValue() > 0 ) && ( txtPercDescDev.floatValue() != bPercDescAnt.floatValue() ) ) {
				txtVlrDescDev.setVlrBigDecimal( new BigDecimal( Funcoes.arredFloat( ( ( bVlrProd.floatValue() * txtPercDescDev
						.floatValue() ) / 100 ), Aplicativo.casasDecFin ) ) );
				bPercDescAnt = txtPercDescDev.getVlrBigDecimal();
				bVlrDescAnt = txtVlrDescDev.getVlrBigDecimal();
			}
			// Runs whether or not the percentage changed, so typing a discount amount directly
			// also resets the split. For example, product 200.00 with discount 30.00 gives à vista
			// 170.00 and à prazo 0.
			if ( txtVlrDescDev.floatValue() > 0 ) {
				txtVlrAPrazo.setVlrBigDecimal( new BigDecimal( 0 ) );
				txtVlrAVista.setVlrBigDecimal( new BigDecimal( Funcoes.arredFloat( bVlrProd.floatValue()
						- txtVlrDescDev.floatValue(), Aplicativo.casasDecFin ) ) );
			}
		}
		else if ( tipo.equals( "adicional" ) ) {
			if ( bVlrAdicAnt == null ) {
				bVlrAdicAnt = new BigDecimal( 0 );
			}
			// An additional amount that differs from the last recorded one was typed by the user.
			// Clearing the percentage keeps the next block from overwriting that amount.
			if ( bVlrAdicAnt.compareTo( txtVlrAdicDev.getVlrBigDecimal() ) != 0 ) {
				txtPercAdicDev.setVlrString( "" );
				bVlrAdicAnt = txtVlrAdicDev.getVlrBigDecimal();
			}
			// With a percentage present, the amount is recalculated from the product total. For
			// example, 200.00 at 10% gives 20.00, which becomes the new reference. The additional
			// charge never changes the à vista or à prazo amounts.
			if ( txtPercAdicDev.floatValue() > 0 ) {
				txtVlrAdicDev.setVlrBigDecimal( new BigDecimal( Funcoes.arredFloat( ( ( bVlrProd.floatValue() * txtPercAdicDev
						.floatValue() ) / 100 ), Aplicativo.casasDecFin ) ) );
				bVlrAdicAnt = txtVlrAdicDev.getVlrBigDecimal();
			}
		}
	}

	/**
	 * The net value is the product total minus the discount, without the additional charge. It
	 * must equal à vista plus à prazo after both are rounded to casasDecFin, and the comparison is
	 * exact. For example, product 200.00 with discount 10.00 gives 190.00, so 150.00 plus 40.00
	 * passes.
	 */
	private boolean confVlrsAVistaAPrazo() {

		boolean bRetorno = true;
		fVlrLiqConf = Funcoes.arredFloat( txtVlrProdDev.getVlrDouble().floatValue()
				- txtVlrDescDev.getVlrDouble().floatValue(), Aplicativo.casasDecFin );
		fVlrSomaConf = Funcoes.arredFloat( txtVlrAVista.getVlrDouble().floatValue()
				+ txtVlrAPrazo.getVlrDouble().floatValue(), Aplicativo.casasDecFin );

		if ( fVlrLiqConf != fVlrSomaConf ) {
			bRetorno = false;
		}
		return bRetorno;
	}

	public void actionPerformed( ActionEvent evt ) {

		// Only the OK button is checked. Each failed check returns before super.actionPerformed,
		// so the dialog stays open with focus on the field at fault.
		if ( evt.getSource() == btOK ) {
			// The plan code is checked first, before the consumer and sum checks.
			if ( txtCodPlanoPag.getVlrInteger().intValue() == 0 ) {
				Funcoes.mensagemInforma( this, "O campo 'Código do Plano de pagamento' é requerido!" );
				txtCodPlanoPag.requestFocus();
				return;

			}
			else if ( bConsumidor ) {
				if ( txtVlrAPrazo.floatValue() > 0 ) {
					Funcoes
							.mensagemErro( this,
									"Cliente Consumidor não pode realizar compras a Prazo!!\nFavor informar um Cliente cadastrado no Devolução!" );
					// Clears the credit amount for the user, but the dialog still does not close
					// until OK is pressed again.
					txtVlrAPrazo.setVlrDouble( 0.00 );
					txtVlrAVista.requestFocus();
					return;
				}
			}
			else {
				// Reached only for non-consumer customers. The attendant is checked only after the
				// amounts add up.
				if ( !confVlrsAVistaAPrazo() ) {
					Funcoes.mensagemInforma( this, "A Somatória dos campos 'Valor A Vista' e 'Valor A Prazo' deve ser igual ao Valor Liquido!" + "\nValor Liquido: " + fVlrLiqConf
							+ "\nValor Somatória: " + fVlrSomaConf );
					txtVlrAVista.requestFocus();
					return;

				}
				else if ( bTestaAtend ) {
					if ( txtCodAtend.getVlrInteger().intValue() == 0 ) {
						Funcoes.mensagemInforma( this, "O campo 'Código do Atendente' é requerido!" );
						txtCodAtend.requestFocus();
						return;
					}
				}
			}
		}
		super.actionPerformed( evt );

	}

	public void focusGained( FocusEvent fevt ) {}

	/**
	 * Leaving either the percentage field or the value field of a pair runs the same recalculation
	 * for that pair.
	 */
	public void focusLost( FocusEvent fevt ) {

		if ( ( fevt.getSource() == txtPercDescDev ) || ( fevt.getSource() == txtVlrDescDev ) ) {
			calcValor( "desconto" );
		}
		else if ( ( fevt.getSource() == txtPercAdicDev ) || ( fevt.getSource() == txtVlrAdicDev ) ) {
			calcValor( "adicional" );
		}
	}

	/**
	 * Places the attendant row under the split amounts and makes OK require it. A code of 0 leaves
	 * the field empty for the user to fill.
	 */
	public void setFKAtend( int codatend ) {

		txtCodAtend.setRequerido( true );
		adic( new JLabelPad( "Cód.Atend." ), 7, 160, 80, 20 );
		adic( txtCodAtend, 7, 180, 80, 20 );
		adic( new JLabelPad( "Nome do Atendente" ), 90, 160, 260, 20 );
		adic( txtDescAtend, 90, 180, 260, 20 );
		if ( codatend != 0 )
			txtCodAtend.setVlrInteger( codatend );

		bTestaAtend = true;
	}

	/**
	 * The order matters. The lookups need the connection before montaTela and carregaDados run.
	 * Loading afterwards fills the descriptions from the codes set in the constructor, and the
	 * bank is loaded before the card so the card filter sees the bank code.
	 */
	public void setConexao( Connection cn ) {

		super.setConexao( cn );
		lcPlanoPag.setConexao( cn );
		lcTipoCob.setConexao( cn );
		lcBanco.setConexao( cn );
		lcCartCob.setConexao( cn );
		lcAtend.setConexao( cn );

		montaTela();

		lcPlanoPag.carregaDados();
		lcTipoCob.carregaDados();
		lcBanco.carregaDados();
		lcCartCob.carregaDados();
		lcAtend.carregaDados();
	}

	public void afterCarrega( CarregaEvent cevt ) {

		if ( cevt.getListaCampos() == lcPlanoPag ) {
		}
	}

	public void beforeCarrega( CarregaEvent cevt ) {}
}
