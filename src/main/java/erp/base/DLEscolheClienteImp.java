/*
 * Asks the user what to do when an imported order's customer cannot be matched: use the consumer
 * customer, pick a registered customer, register the customer from the file, or skip the order.
 * The constructor builds a read-only customer lookup, shows the file's customer and the reason,
 * and fills a combo with suggested customers. Choosing a suggestion fills the customer code, loads
 * the name and switches the option to an existing customer. OK is checked in actionPerformed, and
 * the caller then reads getDecisao, which turns the option into a code from 0 to 3.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.funcoes.ImportaPedidoJSON;
import erp.telas.Aplicativo;
import erp.telas.EEDialogo;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.Vector;

import javax.swing.JComboBox;

import org.freedom.componentes.GuardaCampo;
import org.freedom.componentes.JLabelPad;
import org.freedom.componentes.JRadioGroup;
import org.freedom.componentes.JTextFieldFK;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;

/**
 * <p>Dialogo exibido quando o cliente do pedido importado não é identificado.</p>
 * <p>Oferece: usar o Cliente Consumidor; usar um cliente já cadastrado; cadastrar o cliente com os dados do arquivo (se não faltarem dados); ou não importar o pedido.</p>
 */
public class DLEscolheClienteImp extends EEDialogo {

	private static final long serialVersionUID = 1L;

	/**
	 * Radio values; getDecisao maps C to 0, E to 1 with the customer code, N to 2 and X to 3.
	 */
	private static final String OP_CONSUMIDOR = "C";
	private static final String OP_EXISTENTE = "E";
	private static final String OP_CADASTRAR = "N";
	private static final String OP_NAO_IMPORTAR = "X";

	private JTextFieldPad txtCodCli = new JTextFieldPad( 4, 8, 0 );
	private JTextFieldFK txtRazCli = new JTextFieldFK( 0, 100, 0 );
	private ListaCampos lcCli = new ListaCampos( this, "" );

	private JRadioGroup<String, String> rgOpcao = null;

	private JComboBox<String> cbSugestoes = new JComboBox<String>();

	/**
	 * Combo index i shows sugestoes.get(i - 1), because combo index 0 is the "Selecione..."
	 * placeholder.
	 */
	private List<ImportaPedidoJSON.ClienteSugerido> sugestoes;

	/**
	 * Names of the data the file lacks for a new registration; while it is non-empty, option N is
	 * refused on OK.
	 */
	private List<String> faltasCadastro;

	public DLEscolheClienteImp( final Component cOrig, final Connection cn, final String sIdExterno, final String sNome, final String sDoc, final String sMotivo,
			final List<String> faltasCadastro, final List<ImportaPedidoJSON.ClienteSugerido> sugestoes ) {
		super( cOrig );
		this.faltasCadastro = faltasCadastro;
		this.sugestoes = sugestoes;
		setTitulo( "Cliente não identificado" );
		setAtribos( 580, 400 );
		// Kept in con so clienteAtivo can query with it.
		con = cn;

		// The code field is a foreign key into the read-only customer lookup, so a code in
		// txtCodCli loads the name into txtRazCli.
		lcCli.add( new GuardaCampo( txtCodCli, "CodCli", "Cód.Cliente", (byte) 1, false ) );
		lcCli.add( new GuardaCampo( txtRazCli, "RazCli", "Razão Social do Cliente", (byte) -3, false ) );
		lcCli.montaSql( false, "CLIENTE", "VD" );
		lcCli.setReadOnly( true );
		txtCodCli.setTabelaExterna( lcCli );
		txtCodCli.setFK( true );
		txtCodCli.setNomeCampo( "CodCli" );
		lcCli.setConexao( cn );

		// A name N with document 123 becomes "N (documento 123)"; a null or empty document gives
		// "N (sem documento)".
		final String sQuem = sNome + ( sDoc != null && sDoc.length() > 0 ? " (documento " + sDoc + ")" : " (sem documento)" );
		// File values go through html so markup characters in them show as text in the label.
		adic( new JLabelPad( "<html><b>Pedido " + html( sIdExterno ) + "</b><br>Cliente do arquivo: <b>" + html( sQuem ) + "</b><br>" + html( sMotivo ) + "</html>" ), 7, 5, 555, 62 );

		final Vector<String> vLabs = new Vector<String>();
		final Vector<String> vVals = new Vector<String>();
		vLabs.addElement( "Usar o Cliente Consumidor (código 1) e corrigir depois no pedido" );
		vVals.addElement( OP_CONSUMIDOR );
		vLabs.addElement( "Usar um cliente já cadastrado (escolha abaixo)" );
		vVals.addElement( OP_EXISTENTE );
		vLabs.addElement( "Cadastrar o cliente do arquivo e usar esse cadastro no pedido" );
		vVals.addElement( OP_CADASTRAR );
		vLabs.addElement( "Não importar este pedido" );
		vVals.addElement( OP_NAO_IMPORTAR );
		rgOpcao = new JRadioGroup<String, String>( 4, 1, vLabs, vVals );
		rgOpcao.setVlrString( OP_CONSUMIDOR );

		adic( new JLabelPad( "O que fazer com este pedido?" ), 7, 72, 300, 20 );
		adic( rgOpcao, 7, 92, 555, 100 );

		adic( new JLabelPad( "Clientes parecidos (nome do arquivo):" ), 7, 197, 300, 20 );
		cbSugestoes.addItem( "Selecione..." );
		// sugestoes must not be null, since the loop reads it straight away.
		for ( ImportaPedidoJSON.ClienteSugerido cs : sugestoes ) {
			cbSugestoes.addItem( cs.descricao );
		}
		adic( cbSugestoes, 7, 217, 555, 22 );

		adic( new JLabelPad( "Cód.Cliente" ), 7, 245, 80, 20 );
		adic( txtCodCli, 7, 265, 80, 20 );
		adic( new JLabelPad( "Razão Social do Cliente (F2 para pesquisar)" ), 90, 245, 300, 20 );
		adic( txtRazCli, 90, 265, 472, 20 );
		adic( new JLabelPad( "A escolha vale para os outros pedidos deste arquivo do mesmo cliente." ), 7, 295, 555, 20 );

		cbSugestoes.addItemListener( new ItemListener() {
			public void itemStateChanged( final ItemEvent evt ) {
				if ( evt.getStateChange() == ItemEvent.SELECTED ) {
					selecionaSugestao();
				}
			}
		} );

		// The listener is already attached, so preselecting the first suggestion fills its code
		// and switches the default option from consumer to existing customer.
		if ( ! sugestoes.isEmpty() ) cbSugestoes.setSelectedIndex( 1 );
	}

	private void selecionaSugestao() {
		final int iPos = cbSugestoes.getSelectedIndex();
		// Index 0 is the placeholder and is ignored; index 2 loads sugestoes.get(1).
		if ( iPos > 0 && iPos <= sugestoes.size() ) {
			txtCodCli.setVlrInteger( sugestoes.get( iPos - 1 ).codCli );
			lcCli.carregaDados();
			rgOpcao.setVlrString( OP_EXISTENTE );
		}
	}

	/** Confere se o cliente está cadastrado, na filial, e não está inativo. */
	private boolean clienteAtivo( final int iCodCli ) {
		// A null ATIVOCLI counts as active through COALESCE; any error leaves false, so OK is
		// blocked rather than accepting an unverified customer.
		boolean bRet = false;
		try {
			final PreparedStatement ps = con.prepareStatement( "SELECT 1 FROM VDCLIENTE WHERE CODEMP=? AND CODFILIAL=? AND CODCLI=? AND COALESCE(ATIVOCLI,'S')<>'N'" );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "VDCLIENTE" ) );
			ps.setInt( 3, iCodCli );
			final ResultSet rs = ps.executeQuery();
			bRet = rs.next();
			rs.close();
			ps.close();
			if ( ! con.getAutoCommit() ) con.commit();
		} catch ( Exception err ) {
			err.printStackTrace();
		}
		return bRet;
	}

	public void actionPerformed( final ActionEvent evt ) {
		if ( evt.getSource() == btOK ) {
			final String sOp = rgOpcao.getVlrString();
			if ( OP_EXISTENTE.equals( sOp ) ) {
				// The blank code is checked first, so the user is asked to choose a customer
				// instead of being told it is inactive.
				if ( txtCodCli.getText().trim().length() == 0 ) {
					Funcoes.mensagemInforma( this, "Escolha o cliente cadastrado (lista de clientes parecidos ou F2)." );
					txtCodCli.requestFocus();
					return;
				}
				if ( ! clienteAtivo( txtCodCli.getVlrInteger() ) ) {
					Funcoes.mensagemInforma( this, "O cliente escolhido não existe ou está inativo." );
					txtCodCli.requestFocus();
					return;
				}
			}
			else if ( OP_CADASTRAR.equals( sOp ) && ! faltasCadastro.isEmpty() ) {
				// Missing items are joined with commas, so [a, b] is shown as "a, b".
				StringBuilder sFaltas = new StringBuilder();
				for ( String f : faltasCadastro ) {
					sFaltas.append( ( sFaltas.length() > 0 ? ", " : "" ) + f );
				}
				Funcoes.mensagemInforma( this, "Não é possível cadastrar este cliente com os dados do arquivo.\nFaltou: " + sFaltas );
				return;
			}
		}
		// The consumer and do-not-import options, and every other button, pass without checks.
		super.actionPerformed( evt );
	}

	/** Decisão escolhida pelo usuário. */
	public ImportaPedidoJSON.Decisao getDecisao() {
		// The consumer option and any unexpected value both give decision 0 with code 0.
		final String sOp = rgOpcao.getVlrString();
		if ( OP_EXISTENTE.equals( sOp ) ) return new ImportaPedidoJSON.Decisao( 1, txtCodCli.getVlrInteger() );
		if ( OP_CADASTRAR.equals( sOp ) ) return new ImportaPedidoJSON.Decisao( 2, 0 );
		if ( OP_NAO_IMPORTAR.equals( sOp ) ) return new ImportaPedidoJSON.Decisao( 3, 0 );
		return new ImportaPedidoJSON.Decisao( 0, 0 );
	}

	/**
	 * "&" is replaced first so the entities added for < and > are not escaped again, for example
	 * "a<b" becomes "a&lt;b". null gives "".
	 */
	private static String html( final String s ) {
		return s == null ? "" : s.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" );
	}
}
