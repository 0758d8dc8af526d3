/*
 * Shows a dialog that creates or edits a single-item service order tied to one sale item, for a
 * client fixed by the caller. The constructor picks new or edit mode from whether an OS code was
 * passed, builds the form in montaTela and stores the caller's keys. setConexao must then run to
 * connect the four lookups, apply the default payment plan, load the stored order when editing and
 * refresh the client and salesperson names. OK checks the fields and calls executa, which writes
 * the order header, its item and the sale-to-order link in that order, and disposes the dialog
 * only if all three writes succeed.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.EEDialogo;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.JButton;
import javax.swing.JComponent;

import org.freedom.bmps.Icone;
import org.freedom.componentes.GuardaCampo;
import org.freedom.componentes.JLabelPad;
import org.freedom.componentes.JPanelPad;
import org.freedom.componentes.JTextAreaPad;
import org.freedom.componentes.JTextFieldFK;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;

public class DLAdicNovaOS extends EEDialogo implements ActionListener {
	
	private static final long serialVersionUID = 1L;
	private JPanelPad pinCli = new JPanelPad( 320, 200 );
	private JPanelPad pnRod = new JPanelPad( JPanelPad.TP_JPANEL, new BorderLayout() );

	private final JPanelPad pinCab = new JPanelPad( 0, 60 );

	/*	**************************************************************	*/
	/*						Campos da OS								*/
	/*	**************************************************************	*/
	private final JTextFieldPad txtCodCli = new JTextFieldPad( 4, 10, 0 );
	/**
	 * Order code: set by the constructor when editing; for a new order it stays unset until
	 * executa assigns MAX(CODOS)+1 just before the insert.
	 */
	private final JTextFieldPad txtCodOS = new JTextFieldPad( 4, 10, 0 );
	/**
	 * Item number within the order; a new order always gets 1, so each order saved here has
	 * exactly one item.
	 */
	private final JTextFieldPad txtCodItOS = new JTextFieldPad( 4, 10, 0 );
	/**
	 * The sale keys (code, type, item) are not shown on screen and are only written to the
	 * VDVENDAOS link row in executa.
	 */
	private final JTextFieldPad txtCodVenda = new JTextFieldPad( 4, 10, 0 );
	private final JTextFieldPad txtTipoVenda = new JTextFieldPad( 0, 1, 0 );
	private final JTextFieldPad txtCodItVenda = new JTextFieldPad( 4, 10, 0 );

	/**
	 * The client fields are filled by the read-only lcCli lookup; of these only txtNomeCli is
	 * placed on the form, the rest just hold looked-up data.
	 */
	private JTextFieldFK txtRazCli = new JTextFieldFK( 0, 50, 0 ); //NOSONAR
	private JTextFieldFK txtNomeCli = new JTextFieldFK( 0, 40, 0 ); //NOSONAR

	private JTextFieldPad txtCnpjCli = new JTextFieldPad( 0, 14, 0 ); //NOSONAR
	private JTextFieldPad txtInscCli = new JTextFieldPad( 0, 20, 0 ); //NOSONAR

	private JTextFieldPad txtCpfCli = new JTextFieldPad( 0, 11, 0 ); //NOSONAR
	private JTextFieldPad txtRgCli = new JTextFieldPad( 0, 10, 0 ); //NOSONAR
	private JTextFieldPad txtSSPCli = new JTextFieldPad( 0, 10, 0 ); //NOSONAR

	private JTextFieldPad txtEndCli = new JTextFieldPad( 0, 50, 0 ); //NOSONAR	
	private JTextFieldPad txtNumCli = new JTextFieldPad( 4, 8, 0 ); //NOSONAR	
	private JTextFieldPad txtComplCli = new JTextFieldPad( 0, 30, 0 ); //NOSONAR	

	private JTextFieldPad txtBairCli = new JTextFieldPad( 0, 40, 0 ); //NOSONAR	

	private JTextFieldPad txtCepCli = new JTextFieldPad( 0, 8, 0 ); //NOSONAR	

	private JTextFieldPad txtDDDCli = new JTextFieldPad( 0, 4, 0 ); //NOSONAR	
	private JTextFieldPad txtFoneCli = new JTextFieldPad( 0, 12, 0 ); //NOSONAR	
	private JTextFieldPad txtRamalCli = new JTextFieldPad( 0, 6, 0 ); //NOSONAR	

	private JTextFieldPad txtDDDFaxCli = new JTextFieldPad( 0, 4, 0 ); //NOSONAR	
	private JTextFieldPad txtFaxCli = new JTextFieldPad( 0, 12, 0 ); //NOSONAR	

	private JTextFieldPad txtEmailCli = new JTextFieldPad( 0, 50, 0 ); //NOSONAR	

	private JTextFieldPad txtDDDCelCli = new JTextFieldPad( 0, 4, 0 ); //NOSONAR	
	private JTextFieldPad txtCelCli = new JTextFieldPad( 0, 8, 0 ); //NOSONAR	

	private JTextFieldPad txtSiglaUF = new JTextFieldPad( 0, 2, 0 ); //NOSONAR	

	private JTextFieldPad txtCodMunic = new JTextFieldPad( 0, 8, 0 ); //NOSONAR

	/**
	 * Both dates are required and are defaulted in montaTela to today and six months ahead.
	 */
	private final JTextFieldPad txtDtOS = new JTextFieldPad( 1, 10, 0 );
	private final JTextFieldPad txtDtVencOS = new JTextFieldPad( 1, 10, 0 );
	private final JTextFieldPad txtCodVend = new JTextFieldPad( 4, 10, 0 );
	private JTextFieldFK txtNomeVend = new JTextFieldFK( 0, 50, 0 ); //NOSONAR

	private final JTextFieldPad txtCodPlanoPag = new JTextFieldPad( 4, 10, 0 );
	private JTextFieldFK txtDescPlanoPag = new JTextFieldFK( 0, 50, 0 ); //NOSONAR

	private JTextFieldPad txtDescServOS = new JTextFieldPad( 0, 500, 0 ); //NOSONAR

	private final JTextFieldPad txtCodProd = new JTextFieldPad( 4, 10, 0 );
	private JTextFieldFK txtDescProd = new JTextFieldFK( 0, 50, 0 ); //NOSONAR
	/**
	 * Stock location, barcode and reference are filled by the product lookup without being placed
	 * on the form, and are copied into the item row on save.
	 */
	private final JTextFieldPad txtCodAlmox = new JTextFieldPad( 4, 10, 0 );
	private JTextFieldPad txtCodBarProd = new JTextFieldPad( 0, 19, 0 ); //NOSONAR
	private JTextFieldPad txtRefProd = new JTextFieldPad( 0, 16, 0 ); //NOSONAR
	private JTextFieldPad txtQtdItOS = new JTextFieldPad( 8, 15, 2 );
	/**
	 * Filled from the product's PrecoBaseProd when a service is looked up, and still editable, so
	 * the user can override the base price.
	 */
	private JTextFieldPad txtPrecoItOS = new JTextFieldPad( 8, 15, 2 );

	private JTextAreaPad txaObsOS = new JTextAreaPad( 500 ); //NOSONAR

	private final JButton btExec = new JButton( Icone.novo( "btExecuta.gif" ) ); //NOSONAR

	/**
	 * One read-only lookup per foreign key: client, salesperson, payment plan and service; each is
	 * bound to its code field in montaTela.
	 */
	private ListaCampos lcCli = new ListaCampos( this ); //NOSONAR
	private ListaCampos lcVend = new ListaCampos( this ); //NOSONAR
	private ListaCampos lcPlanoPag = new ListaCampos( this ); //NOSONAR
	private ListaCampos lcProd = new ListaCampos( this ); //NOSONAR

	private int iRetorno;

	public static final int OPCAO_NOVO = 1;
	public static final int OPCAO_EDITAR = 2;
	/**
	 * Final and fixed in the constructor; it chooses between a plain INSERT and an UPDATE OR
	 * INSERT for the header, and whether carrega runs.
	 */
	private final int OPCAO;
	
	/**
	 * OPCAO and the edit keys are set before montaTela; the remaining keys are set after it, once
	 * the fields are bound to their lookups.
	 */
	public DLAdicNovaOS( Component cOrig, Integer iCodCli, String sTipoVenda, 
						 Integer iCodVenda, Integer iCodItVenda, Integer iCodVend, 
						 Integer iCodOS, Integer iCodItOS) {
		
		super( cOrig );
		setTitulo( "Nova OS" );
		setAtribos( 660, 320 );
		setLocation( 200, 300 );
		setResizable( false );
		
		if ( iCodOS == null ) {
			OPCAO = OPCAO_NOVO;
		} else {
			txtCodOS.setVlrInteger( iCodOS );
			txtCodItOS.setVlrInteger( iCodItOS );
			OPCAO = OPCAO_EDITAR;
		}
		
		montaTela();
		
		txtCodCli.setVlrInteger( iCodCli);
		txtTipoVenda.setVlrString( sTipoVenda );	
		txtCodVenda.setVlrInteger( iCodVenda );
		txtCodItVenda.setVlrInteger( iCodItVenda );
		txtCodVend.setVlrInteger( iCodVend );

		// The client is supplied by the caller and cannot be changed here; its name appears only
		// after setConexao runs lcCli.carregaDados.
		txtCodCli.setAtivo( false );

		setPrimeiroFoco( txtDtOS );
	}
	
	/**
	 * Binds each code field to a lookup over its table with an activity filter, lays out the
	 * fields in four rows on a fixed pixel grid, marks the required fields and sets defaults for
	 * the dates and the quantity.
	 */
	private void montaTela() {
		
		// Cliente		
		lcCli.add( new GuardaCampo( txtCodCli, "CodCli", "Cód.Cliente", (byte) 1, null, false ) );
		lcCli.add( new GuardaCampo( txtRazCli, "RazCli", "Razão Social do Cliente", (byte) -3, false ) );		
		lcCli.add( new GuardaCampo( txtNomeCli, "NomeCli", "Nome do Cliente", (byte) -3, false ) );
		txtNomeCli.setSize( 197, 20 );
		lcCli.add( new GuardaCampo( txtCnpjCli, "CnpjCli", "CNPJ", (byte) -3, false ) );
		lcCli.add( new GuardaCampo( txtInscCli, "InscCli", "Insc.Estadual", (byte) -3, false ) );		
		lcCli.add( new GuardaCampo( txtCpfCli, "CpfCli", "CPF", (byte) -3, false ) );
		lcCli.add( new GuardaCampo( txtRgCli, "RgCli", "RG", (byte) -3, false ) );		
		lcCli.add( new GuardaCampo( txtEndCli, "EndCli", "Logradouro", (byte) -3, false ) );
		lcCli.add( new GuardaCampo( txtNumCli, "NumCli", "Núm.", (byte) -3, false ) );		
		lcCli.add( new GuardaCampo( txtComplCli, "ComplCli", "Complemento", (byte) -3, false ) );
		lcCli.add( new GuardaCampo( txtBairCli, "BairCli", "Bairro", (byte) -3, false ) );
		lcCli.add( new GuardaCampo( txtCepCli, "CepCli", "CEP", (byte) -3, false ) );		
		lcCli.add( new GuardaCampo( txtDDDCli, "DDDCli", "DDD Fone", (byte) -3, false ) );
		lcCli.add( new GuardaCampo( txtFoneCli, "FoneCli", "Fone", (byte) -3, false ) );		
		lcCli.add( new GuardaCampo( txtRamalCli, "RamalCli", "Ramal", (byte) -3, false ) );
		lcCli.add( new GuardaCampo( txtDDDFaxCli, "DDDFaxCli", "DDD Fax", (byte) -3, false ) );		
		lcCli.add( new GuardaCampo( txtFaxCli, "FaxCli", "Fax", (byte) -3, false ) );
		lcCli.add( new GuardaCampo( txtDDDCelCli, "DDDCelCli", "DDD Celular", (byte) -3, false ) );		
		lcCli.add( new GuardaCampo( txtCelCli, "CelCli", "Celular", (byte) -3, false ) );		
		lcCli.add( new GuardaCampo( txtEmailCli, "EmailCli", "E-mail", (byte) -3, false ) );
		lcCli.add( new GuardaCampo( txtSiglaUF, "SiglaUF", "UF", (byte) -3, false ) );		
		lcCli.add( new GuardaCampo( txtCodMunic, "CodMunic", "Cód.munic", (byte) -3, false ) );
		// Only rows with ATIVOCLI='S' can be found, so an inactive client's name stays blank.
		lcCli.setWhereAdic( "ATIVOCLI='S' " );	
		lcCli.montaSql( false, "CLIENTE", "VD" );
		lcCli.setReadOnly( true );
		lcCli.setQueryCommit( false );
		txtCodCli.setTabelaExterna( lcCli );
		txtCodCli.setFK( true);
		txtCodCli.setNomeCampo( "CodCli" );
		
		// Comissionado
		lcVend.add( new GuardaCampo( txtCodVend, "CodVend", "Cód.Comis.", (byte) 1, false ) );		
		lcVend.add( new GuardaCampo( txtNomeVend, "NomeVend", "Nome do Comissionado", (byte) -3, false ) );		
		lcVend.setWhereAdic( "ATIVOCOMIS='S' " );		
		lcVend.montaSql( false, "VENDEDOR", "VD" );
		lcVend.setReadOnly( true );
		lcVend.setQueryCommit( false );
		txtCodVend.setTabelaExterna( lcVend);
		txtCodVend.setFK( true);
		txtCodVend.setNomeCampo( "CodVend" );		
		txtNomeVend.setSize( 350, 20 );
		
		// Plano de Pagamento
		lcPlanoPag.add( new GuardaCampo( txtCodPlanoPag, "CodPlanoPag", "Cód.P.pag.", (byte) 1, false ) );		
		lcPlanoPag.add( new GuardaCampo( txtDescPlanoPag, "DescPlanoPag", "Descrição do Plano de pagamento", (byte) -3, false ) );
		// Plan lookup is limited to active plans whose CVPLANOPAG is V or A.
		lcPlanoPag.setWhereAdic( "ATIVOPLANOPAG='S' AND CVPLANOPAG IN ('V', 'A') " );		
		lcPlanoPag.montaSql( false, "PLANOPAG", "FN" );
		lcPlanoPag.setReadOnly( true );
		lcPlanoPag.setQueryCommit( false );
		txtCodPlanoPag.setTabelaExterna( lcPlanoPag);
		txtCodPlanoPag.setFK( true);
		txtCodPlanoPag.setNomeCampo( "CodPlanoPag" );		
		txtDescPlanoPag.setSize( 350, 20 );		

		// Serviço
		lcProd.add( new GuardaCampo( txtCodProd, "CodProd", "Cód.Prod.", (byte) 1, false ) );		
		lcProd.add( new GuardaCampo( txtDescProd, "DescProd", "Descrição do Produto", (byte) -3, false ) );
		// Mapping PrecoBaseProd onto txtPrecoItOS means each product load replaces whatever price
		// is in the field.
		lcProd.add( new GuardaCampo( txtPrecoItOS, "PrecoBaseProd", "Preço base", (byte) -3, false ) );
		lcProd.add( new GuardaCampo( txtCodAlmox, "CodAlmox", "Cód.Almox.", (byte) -3, false ) );
		
		lcProd.add( new GuardaCampo( txtCodBarProd, "CodBarProd", "Cód.bar.prod.", (byte) -3, false ) );
		lcProd.add( new GuardaCampo( txtRefProd, "RefProd", "Ref.prod.", (byte) -3, false ) );
		
		// Lookup is restricted to products with TIPOPROD='S' and CVPROD V or A, matching the
		// "Serviço" labels on screen.
		lcProd.setWhereAdic( "CVPROD IN ('V', 'A') AND TIPOPROD='S' " );		
		lcProd.montaSql( false, "PRODUTO", "EQ" );
		lcProd.setReadOnly( true );
		lcProd.setQueryCommit( false );
		txtCodProd.setTabelaExterna( lcProd);
		txtCodProd.setFK( true);
		txtCodProd.setNomeCampo( "CodProd" );		
		txtDescProd.setSize( 350, 20 );		
		
		adic( new JLabelPad( "Cód.Cliente" ), 7, 0, 80, 20 );
		adic( txtCodCli, 7, 20, 80, 20 );

		adic( new JLabelPad("Nome do Cliente"), 90, 0, 337, 20 );
		adic( txtNomeCli, 90, 20, 337, 20 );
		
		adic( new JLabelPad("Data"), 430, 0, 97, 20 );
		adic( txtDtOS, 430, 20, 97, 20 );
		
		adic( new JLabelPad("Venc. OS"), 530, 0, 100, 20 );
		adic( txtDtVencOS, 530, 20, 100, 20 );
		
		adic( new JLabelPad( "Cód.Comis." ), 7, 40, 80, 20 );
		adic( txtCodVend, 7, 60, 80, 20 );

		adic( new JLabelPad("Nome do Comissionado"), 90, 40, 217, 20 );
		adic( txtNomeVend, 90, 60, 217, 20 );
		
		adic( new JLabelPad("Cód.P.pag."), 310, 40, 87, 20 );
		adic( txtCodPlanoPag, 310, 60, 87, 20 );

		adic( new JLabelPad("Descrição do Plano de pagamento"), 400, 40, 230, 20 );
		adic( txtDescPlanoPag, 400, 60, 230, 20 );
		
		adic( new JLabelPad("Cód.Serviço"), 7, 80, 80, 20 );
		adic( txtCodProd, 7, 100, 80, 20 );
		
		adic( new JLabelPad("Descrição do Serviço"), 90, 80, 337, 20 );
		adic( txtDescProd, 90, 100, 337, 20 );
		
		adic( new JLabelPad("Quantidade"), 430, 80, 97, 20 );
		adic( txtQtdItOS, 430, 100, 97, 20 );

		adic( new JLabelPad("Preço"), 530, 80, 100, 20 );
		adic( txtPrecoItOS, 530, 100, 100, 20 );
		
		adic( new JLabelPad("Observações"), 7, 120, 623, 20 );
		adic( txaObsOS, 7, 140, 623, 80 );	
		
		txtCodCli.setRequerido( true );
		txtCodVend.setRequerido( true );
		txtCodPlanoPag.setRequerido( true );
		txtCodProd.setRequerido( true );
		txtQtdItOS.setRequerido( true );
		txtPrecoItOS.setRequerido( true );
		txtDtOS.setRequerido( true );
		txtDtVencOS.setRequerido( true );
		
	    //Define a data corrente da máquina como data da OS.
		txtDtOS.setVlrDate( new Date() );		
		
		//Define data para vencimento da OS
		Calendar cal = new GregorianCalendar();
		// Due date is six months from now; Calendar.add clamps the day, so 31 August gives the
		// last day of February.
		cal.setTimeInMillis( System.currentTimeMillis() );
		cal.add( Calendar.MONTH, 6 );
		txtDtVencOS.setVlrDate( cal.getTime() );
		
		// Quantity starts at 1, so a price alone is enough for a one-unit item.
		txtQtdItOS.setVlrBigDecimal( new BigDecimal( 1 ) );
				
	}

	/**
	 * Only OK is intercepted: each failed check shows a message and returns before
	 * super.actionPerformed, keeping the dialog open; on success executa runs first and the event
	 * is then passed on.
	 */
	public void actionPerformed( ActionEvent evt ) { 
	
		if ( evt.getSource() == btOK ) {
		
			// In demo mode a save is refused when the OS code currently held exceeds 10.
			if ( ( txtCodOS.getVlrInteger().intValue() > 10 ) && ( Aplicativo.erpdemo ) ) {
				Funcoes.mensagemInforma( this, "Versão de demonstração, " +
										 "Cadastro de até 10 OSs!" );
				return;				
			}

			// The checks run in this order and stop at the first blank field, so only one message
			// appears per click; the client is not checked because the caller supplies it.
			if ( txtDtOS.getVlrString().trim().equals( "" ) || txtDtVencOS.getVlrString().trim().equals( "" ) ) {
				Funcoes.mensagemErro( this, "Os campos de data não podem ficar em branco!" );
				return;
			}
			else if ( txtCodVend.getVlrString().trim().equals( "" ) ) {
				Funcoes.mensagemErro( this, "O campo de Comissionado não pode ficar em branco!" );
				return;
			}
			else if ( txtCodPlanoPag.getVlrString().trim().equals( "" ) ) {
				Funcoes.mensagemErro( this, "O campo de Plano de pagamento não pode ficar em branco!" );
				return;
			}
			else if ( txtCodProd.getVlrString().trim().equals( "" ) ) {
				Funcoes.mensagemErro( this, "O campo de Serviço não pode ficar em branco!" );
				return;
			}			
			else if ( txtQtdItOS.getVlrString().trim().equals( "" ) ) {
				Funcoes.mensagemErro( this, "O campo de quantidade não pode ficar em branco!" );
				return;
			}
			else if ( txtPrecoItOS.getVlrString().trim().equals( "" ) ) {
				Funcoes.mensagemErro( this, "O campo de preço não pode ficar em branco!" );
				return;
			}
			else {				
				executa();
			}
		}

		super.actionPerformed( evt );
	}

	/**
	 * The focus request runs on every window activation, not only the first, so the given field
	 * regains focus each time the dialog is brought back to front.
	 */
	public void setPrimeiroFoco( final JComponent comp ) {

		addWindowListener( new WindowAdapter() { //NOSONAR

			public void windowActivated( WindowEvent wevt ) {
				comp.requestFocusInWindow();
			}
		} );
	}

	/**
	 * Loads the stored header and item for txtCodOS/txtCodItOS in one join and copies them into
	 * the form; if no row matches, the montaTela defaults remain.
	 */
	private void carrega() {

		StringBuilder sSql = new StringBuilder();
		
		try {

			sSql.append( "SELECT O.DTOS, O.DTVENCOS, O.CODVEND, O.CODPLANOPAG, I.CODPROD, I.QTDITOS, I.PRECOITOS, O.OBSOS " );
			sSql.append( "FROM VDITORDSERVICO I " );
			sSql.append( "INNER JOIN VDORDSERVICO O ON O.CODOS=I.CODOS AND O.CODFILIAL=I.CODFILIAL AND O.CODEMP=I.CODEMP " );
			sSql.append( "WHERE I.CODEMP=? AND I.CODFILIAL=? AND I.CODOS=? AND I.CODITOS=?" );

			PreparedStatement ps = con.prepareStatement( sSql.toString() );

			ps.setInt( 1, Aplicativo.iCodEmp );
			// The branch code comes from ListaCampos.getMasterFilial for the table being read; the
			// same pattern is used for every CODFILIAL parameter in this class.
			ps.setInt( 2, ListaCampos.getMasterFilial( "VDORDSERVICO" ) );
			ps.setInt( 3, txtCodOS.getVlrInteger() );
			ps.setInt( 4, txtCodItOS.getVlrInteger() );
			
			ResultSet rs = ps.executeQuery();

			if ( rs.next() ) {

				txtDtOS.setVlrDate( new Date( rs.getDate( "DTOS" ).getTime() ) ); 
				txtDtVencOS.setVlrDate( new Date( rs.getDate( "DTVENCOS" ).getTime() ) ); 
			    txtCodVend.setVlrInteger( rs.getInt( "CODVEND" ) ); 
			    txtCodPlanoPag.setVlrInteger( rs.getInt( "CODPLANOPAG" ) );   
				// The plan lookup is refreshed right after setting its code so the description
				// matches the stored plan.
				lcPlanoPag.carregaDados();
			    txtCodProd.setVlrInteger( rs.getInt( "CODPROD" ) );
			    // lcProd.carregaDados overwrites the price with the base price, so the stored
			    // PRECOITOS must be set after it, as the next lines do.
			    lcProd.carregaDados();
			    txtQtdItOS.setVlrBigDecimal( rs.getBigDecimal( "QTDITOS" ) );
			    txtPrecoItOS.setVlrBigDecimal( rs.getBigDecimal( "PRECOITOS" ) );
			    txaObsOS.setVlrString( rs.getString( "OBSOS" ) );
				
			}

			ps.close();

		}
		catch ( SQLException e ) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs three writes in sequence: the VDORDSERVICO header, the single VDITORDSERVICO item, and
	 * the VDVENDAOS row linking the sale item to the order; any exception stops the sequence,
	 * shows the error and leaves the dialog open.
	 */
	private void executa() {

		StringBuilder sSql = new StringBuilder();

		try {
			
			if ( OPCAO ==  OPCAO_NOVO ) {

				sSql.delete( 0, sSql.length() );
				// New OS number is the highest existing CODOS for this company and branch plus
				// one; an empty table gives 1 through COALESCE. Two dialogs saving at once can
				// read the same maximum; the plain insert below then fails for the second one,
				// which stays open and can be saved again.
				sSql.append( "SELECT COALESCE(MAX(CODOS) + 1, 1) " );
				sSql.append( "FROM VDORDSERVICO " );
				sSql.append( "WHERE CODEMP=? AND CODFILIAL=? " );

				PreparedStatement ps = con.prepareStatement( sSql.toString() );

				ps.setInt( 1, Aplicativo.iCodEmp );
				ps.setInt( 2, ListaCampos.getMasterFilial( "VDORDSERVICO" ) );

				ResultSet rs = ps.executeQuery();

				// An aggregate query always returns one row, so the else branch is only a
				// fallback.
				if ( rs.next() ) {
					txtCodOS.setVlrInteger( rs.getInt( 1 ) );
				} 
				else {
					txtCodOS.setVlrInteger( 1 );
				}
				
				txtCodItOS.setVlrInteger( 1 ); 
				
			}
			
			sSql.delete( 0, sSql.length() );
			// A new OS uses a plain insert. When editing, an upsert keyed on CODEMP, CODFILIAL and
			// CODOS overwrites the existing header instead of failing on a duplicate key. The column list and the placeholder
			// count (33) must stay in the same order as the setXxx calls below, since ind only
			// advances by position.
			sSql.append( ( OPCAO == OPCAO_NOVO ? "INSERT" : "UPDATE OR INSERT" ) + " INTO VDORDSERVICO (CODEMP, CODFILIAL, TIPOOS, CODOS, " );
			sSql.append( "CODEMPAE, CODFILIALAE, CODATEND, " );
			sSql.append( "CODEMPCV, CODFILIALCV, CODCONV, " );
			sSql.append( "DTOS, DTVENCOS, STATUSOS, OBSOS, " );
			sSql.append( "CODPLANOPAG, CODFILIALPG, CODEMPPG, " );
			sSql.append( "TXT01, CODEMPVD, CODFILIALVD, CODVEND, CODEMPCL, CODFILIALCL, CODCLI, CODTPCONV, " );
			sSql.append( "CODFILIALTC, CODEMPTC, PRAZOENTOS, EMMANUT, CODCLCOMIS, CODEMPCM, CODFILIALCM, DESCSERVOS ) " );
			sSql.append( "VALUES (?, ?, ?, ?, ?, ?, " );
			sSql.append( "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, " );
			sSql.append( "?, ?, ?, ?, ?, ?, ?, ?, ?, " );
			sSql.append( "?, ?, ?, ?, ?, ?, ?, ? ) " );
			sSql.append( OPCAO == OPCAO_NOVO ? "" : "MATCHING (CODEMP, CODFILIAL, CODOS)" );
			
			int ind = 1;

			PreparedStatement ps = con.prepareStatement( sSql.toString() );
			
			// Columns 1–4: company, branch, order type "O" and order code.
			ps.setInt( ind++, Aplicativo.iCodEmp );
			ps.setInt( ind++, ListaCampos.getMasterFilial( "VDORDSERVICO" ) );
			ps.setString( ind++, "O" );
			ps.setInt( ind++, txtCodOS.getVlrInteger() );
			
			// Columns 5–10: the CODEMPAE/CODFILIALAE/CODATEND and CODEMPCV/CODFILIALCV/CODCONV
			// triples are all NULL.
			ps.setNull( ind++, Types.INTEGER );
			ps.setNull( ind++, Types.INTEGER );
			ps.setNull( ind++, Types.INTEGER );
			
			ps.setNull( ind++, Types.INTEGER );
			ps.setNull( ind++, Types.INTEGER );
			ps.setNull( ind++, Types.INTEGER );

			// The form's java.util.Date values are converted to java.sql.Date for the DTOS and
			// DTVENCOS columns.
			ps.setDate( ind++, new java.sql.Date( txtDtOS.getVlrDate().getTime() ) );
			ps.setDate( ind++, new java.sql.Date( txtDtVencOS.getVlrDate().getTime() ) );
			
			// Status
			ps.setString( ind++, "*" );

			// An empty observation is stored as NULL rather than as an empty string.
			if ( txaObsOS.getVlrString().equals( "" ) ) {
				ps.setNull( ind++, Types.VARCHAR );
			} else {
				ps.setString( ind++, txaObsOS.getVlrString() );
			}
			
			// Columns 15–17 follow the column list order: plan code, plan branch, then company in
			// CODEMPPG.
			ps.setInt( ind++, txtCodPlanoPag.getVlrInteger() );
			ps.setInt( ind++, ListaCampos.getMasterFilial( "FNPLANOPAG" ) );
			
			ps.setInt( ind++, Aplicativo.iCodEmp );
			// NULL for TXT01, which sits between the plan and salesperson groups.
			ps.setNull( ind++, Types.CHAR );
			
			// Columns 19–24: company, branch and code for the salesperson, then the same for the
			// client.
			ps.setInt( ind++, Aplicativo.iCodEmp );
			ps.setInt( ind++, ListaCampos.getMasterFilial( "VDVENDEDOR" ) );
			ps.setInt( ind++, txtCodVend.getVlrInteger() );		
						
			ps.setInt( ind++, Aplicativo.iCodEmp );
			ps.setInt( ind++, ListaCampos.getMasterFilial( "VDCLIENTE" ) );
			ps.setInt( ind++, txtCodCli.getVlrInteger() );						

			// Columns 25–27 (CODTPCONV, CODFILIALTC, CODEMPTC) are NULL, column 28 PRAZOENTOS is 0
			// and column 29 EMMANUT is NULL.
			ps.setNull( ind++, Types.INTEGER );
			ps.setNull( ind++, Types.INTEGER );
			ps.setNull( ind++, Types.INTEGER );
						
			ps.setInt( ind++, 0 );
			
			ps.setNull( ind++, Types.CHAR );
						
			// Columns 30–32 (CODCLCOMIS, CODEMPCM, CODFILIALCM) are NULL.
			ps.setNull( ind++, Types.INTEGER );
			ps.setNull( ind++, Types.INTEGER );
			ps.setNull( ind++, Types.INTEGER );
						
			// Column 33, DESCSERVOS, takes the service description shown from the product lookup.
			ps.setString( ind++, txtDescProd.getVlrString() );
						
			ps.executeUpdate();
			
			sSql.delete( 0, sSql.length() );
			// The item always uses an upsert keyed on company, branch, order and item, so saving
			// an edit replaces the same item row; 27 columns match 27 placeholders, and parameters
			// are bound by position as in the header.
			sSql.append( "UPDATE OR INSERT INTO VDITORDSERVICO (CODEMP, CODFILIAL, TIPOOS, CODOS, CODITOS, " );			
			sSql.append( "CODEMPPD, CODFILIALPD, CODPROD, CODEMPAX, CODFILIALAX, CODALMOX, QTDITOS, PRECOITOS, " );
			sSql.append( "PERCDESCITOS, VLRDESCITOS, VLRLIQITOS, VLRPRODITOS, CODBARPROD, REFPROD, ACEITEITOS, " );
			sSql.append( "APROVITOS, EMITITOS, STATUSITOS, SITENTITOS, SITTERMRITOS, CANCITOS, FATITOS) " );
			sSql.append( "VALUES (?, ?, ?, ?, ?, " );
			sSql.append( "?, ?, ?, ?, ?, ?, ?, ?, " );
			sSql.append( "?, ?, ?, ?, ?, ?, ?, " );
			sSql.append( "?, ?, ?, ?, ?, ?, ?) " );
			sSql.append( "MATCHING (CODEMP, CODFILIAL, CODOS, CODITOS)" );
			
			ind = 1;

			ps = con.prepareStatement( sSql.toString() );
			
			// Columns 1–5 repeat the header key plus the item number.
			ps.setInt( ind++, Aplicativo.iCodEmp );
			ps.setInt( ind++, ListaCampos.getMasterFilial( "VDORDSERVICO" ) );
			ps.setString( ind++, "O" );
			ps.setInt( ind++, txtCodOS.getVlrInteger() );
			ps.setInt( ind++, txtCodItOS.getVlrInteger() );
			
			// Product key and stock-location key, each as company, branch and code; the location
			// comes from the product's CodAlmox.
			ps.setInt( ind++, Aplicativo.iCodEmp );
			ps.setInt( ind++, ListaCampos.getMasterFilial( "EQPRODUTO" ) );
			ps.setInt( ind++, txtCodProd.getVlrInteger() );
			
			ps.setInt( ind++, Aplicativo.iCodEmp );
			ps.setInt( ind++, ListaCampos.getMasterFilial( "EQALMOX" ) );
			ps.setInt( ind++, txtCodAlmox.getVlrInteger() );
					
			ps.setBigDecimal( ind++, txtQtdItOS.getVlrBigDecimal() );
			ps.setBigDecimal( ind++, txtPrecoItOS.getVlrBigDecimal() );
			
			// No discount is applied, so both the discount percentage and the discount amount are
			// zero.
			ps.setBigDecimal( ind++, new BigDecimal( 0 ) );
			ps.setBigDecimal( ind++, new BigDecimal( 0 ) );

			// Net and gross item values are both quantity × price, e.g. 2 × 150.00 = 300.00 for
			// each, since there is no discount.
			ps.setBigDecimal( ind++, txtQtdItOS.getVlrBigDecimal().multiply( txtPrecoItOS.getVlrBigDecimal() ) );
			ps.setBigDecimal( ind++, txtQtdItOS.getVlrBigDecimal().multiply( txtPrecoItOS.getVlrBigDecimal() ) );
						
			ps.setString( ind++, txtCodBarProd.getVlrString() );
			ps.setString( ind++, txtRefProd.getVlrString() );
						
			// Fixed status values for ACEITEITOS, APROVITOS, EMITITOS, STATUSITOS, SITENTITOS,
			// SITTERMRITOS, CANCITOS and FATITOS, in column-list order.
			ps.setString( ind++, "S" );
			ps.setString( ind++, "S" );
			ps.setString( ind++, "N" );
			ps.setString( ind++, "OI" );
			ps.setString( ind++, "N" );
			ps.setString( ind++, "E" );
			ps.setString( ind++, "N" );
			ps.setString( ind++, "N" );
			
			ps.executeUpdate();
			
			sSql.delete( 0, sSql.length() );
			// MATCHING covers all nine columns, so saving the same sale item and order again finds
			// the existing link instead of adding a duplicate; any differing key inserts a new
			// row.
			sSql.append( "UPDATE OR INSERT INTO VDVENDAOS (CODEMP, CODFILIAL, TIPOVENDA, CODVENDA, CODITVENDA, " );
			sSql.append( "CODEMPOS, CODFILIALOS, CODOS, CODITOS) VALUES " );
			sSql.append( "(?, ?, ?, ?, ?, " );
			sSql.append( "?, ?, ?, ?) " );
			sSql.append( "MATCHING (CODEMP, CODFILIAL, TIPOVENDA, CODVENDA, CODITVENDA, CODEMPOS, CODFILIALOS, CODOS, CODITOS)" );
			
			ind = 1;

			ps = con.prepareStatement( sSql.toString() );
			
			ps.setInt( ind++, Aplicativo.iCodEmp );
			// The sale side takes its branch from VDVENDA, while the order side uses the
			// VDORDSERVICO branch, matching the header.
			ps.setInt( ind++, ListaCampos.getMasterFilial( "VDVENDA" ) );
			ps.setString( ind++, txtTipoVenda.getVlrString() );
			ps.setInt( ind++, txtCodVenda.getVlrInteger() );
			ps.setInt( ind++, txtCodItVenda.getVlrInteger() );
			
			ps.setInt( ind++, Aplicativo.iCodEmp );
			ps.setInt( ind++, ListaCampos.getMasterFilial( "VDORDSERVICO" ) );
			ps.setInt( ind++, txtCodOS.getVlrInteger() );
			ps.setInt( ind++, txtCodItOS.getVlrInteger() );
						
			ps.executeUpdate();
						
			ps.close();
		
			// Reached only after all three writes succeed.
			dispose();
		}
		catch ( Exception err ) {
			Funcoes.mensagemErro( this, "Erro ao salvar observações do Cliente!\n" + err.toString(), true, con, err );
			err.printStackTrace();
		}
	}

	/**
	 * The order of calls matters: the lookups and the inherited connection must be set before any
	 * query, and getPrefere runs before carrega so that, when editing, the stored plan replaces
	 * the preferred one.
	 */
	public void setConexao( Connection cValor ) {

		lcCli.setConexao( cValor );
		lcVend.setConexao( cValor );
		lcProd.setConexao( cValor );
		lcPlanoPag.setConexao( cValor );

		super.setConexao( cValor );
		getPrefere();
		
		if ( OPCAO == OPCAO_EDITAR ) {
			carrega();
		}
		
		// The client and salesperson lookups load last, so the salesperson name matches a code set
		// by the constructor or by carrega.
		lcCli.carregaDados();
		lcVend.carregaDados();
		
		if( Aplicativo.erpdemo ) {
			Funcoes.mensagemInforma( this, "Versão de demonstração, " +
										   "Cadastro de até 10 OSs!" );
		}
	}
	
	/**
	 * Applies the preferred payment plan from SGPREFERE1 as the default for the plan field and
	 * loads its description.
	 */
	private void getPrefere() {
		
		try {

			StringBuilder sSql = new StringBuilder();
			sSql.append( "SELECT CODPLANOPAG " );
			sSql.append( "FROM SGPREFERE1 " );
			sSql.append( "WHERE CODEMP=? AND CODFILIAL=? " );
			
			PreparedStatement ps = con.prepareStatement( sSql.toString() ); 
			ps.setInt( 1, Aplicativo.iCodEmp);
			ps.setInt(  2, ListaCampos.getMasterFilial( "SGPREFERE1" ) );
						
			ResultSet rs = ps.executeQuery();
		
			if ( rs.next() ) {
				// getInt returns 0 for an SQL NULL, so the string check keeps a missing preference
				// from setting plan code 0.
				if ( rs.getString( 1 ) != null ) {
					txtCodPlanoPag.setVlrInteger( rs.getInt( 1 ) );
					lcPlanoPag.carregaDados();
				}		
			}		
			
			ps.close();

		} catch ( SQLException e ) { 
			e.printStackTrace();
		}				
	}
}
