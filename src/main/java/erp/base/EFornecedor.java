/*
 * Builds the supplier registration screen on the generic EDados form. The constructor wires a
 * lookup list for the supplier type, creates the person-type radio group, places each field bound
 * to its column, and then ties the form to the FORNECED table. setConexao has to pass the
 * connection on to the lookup list as well, because the type code is resolved through that list
 * rather than through the main form.
 */
package erp.base;

import erp.telas.EDados;

import java.sql.Connection;
import java.util.Vector;

import org.freedom.componentes.JCheckBoxPad;
import org.freedom.componentes.JRadioGroup;
import org.freedom.componentes.JTextFieldFK;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;

/**
 * Cadastro de fornecedores (CPFORNECED), com o tipo de fornecedor (CPTIPOFOR).
 */
public class EFornecedor extends EDados {

	private static final long serialVersionUID = 1L;

	private JTextFieldPad txtCodFor = new JTextFieldPad( 4, 8, 0 );

	private JTextFieldPad txtRazFor = new JTextFieldPad( 0, 60, 0 );

	private JTextFieldPad txtNomeFor = new JTextFieldPad( 0, 50, 0 );

	private JTextFieldPad txtCodTipoFor = new JTextFieldPad( 4, 8, 0 );

	private JTextFieldFK txtDescTipoFor = new JTextFieldFK( 0, 40, 0 );

	private JRadioGroup<String, String> rgPessoaFor = null;

	private JTextFieldPad txtCnpjFor = new JTextFieldPad( 0, 14, 0 );

	private JTextFieldPad txtInscFor = new JTextFieldPad( 0, 20, 0 );

	private JTextFieldPad txtCpfFor = new JTextFieldPad( 0, 11, 0 );

	private JTextFieldPad txtRgFor = new JTextFieldPad( 0, 10, 0 );

	private JTextFieldPad txtCidFor = new JTextFieldPad( 0, 30, 0 );

	private JTextFieldPad txtUFFor = new JTextFieldPad( 0, 2, 0 );

	private JTextFieldPad txtEmailFor = new JTextFieldPad( 0, 80, 0 );

	private JTextFieldPad txtCodBanco = new JTextFieldPad( 0, 3, 0 );

	private JTextFieldPad txtAgenciaBanco = new JTextFieldPad( 0, 10, 0 );

	private JTextFieldPad txtContaBanco = new JTextFieldPad( 0, 15, 0 );

	private JTextFieldPad txtObsFor = new JTextFieldPad( 0, 200, 0 );

	private JCheckBoxPad cbAtivoFor = new JCheckBoxPad( "Ativo", "S", "N" );

	/**
	 * Lookup list behind txtCodTipoFor; montaFK wires it to the code and description fields and to
	 * the TIPOFOR table.
	 */
	private ListaCampos lcTipoFor = new ListaCampos( this );

	public EFornecedor() {

		super();
		setTitulo( "Cadastro de Fornecedores" );
		setAtribos( 50, 50, 560, 380 );

		montaFK( lcTipoFor, txtCodTipoFor, txtDescTipoFor, "CodTipoFor", "DescTipoFor", "Cód.tp.for.", "Descrição do tipo de fornecedor", "TIPOFOR", "CP" );
		lcTipoFor.setQueryCommit( false );

		// Labels and values are parallel vectors: the first label stands for J and the second for
		// F, so both vectors must keep the same order.
		Vector<String> vLabs = new Vector<String>();
		Vector<String> vVals = new Vector<String>();
		vLabs.addElement( "Jurídica" );
		vLabs.addElement( "Física" );
		vVals.addElement( "J" );
		vVals.addElement( "F" );
		rgPessoaFor = new JRadioGroup<String, String>( 1, 2, vLabs, vVals );
		// Defaults for a new record are legal person and active; the check box stores S when
		// checked and N otherwise, per its constructor.
		rgPessoaFor.setVlrString( "J" );
		cbAtivoFor.setVlrString( "S" );

		adicCampo( txtCodFor, 7, 20, 80, 20, "CodFor", "Cód.for.", (byte) 1, true );
		adicCampo( txtRazFor, 90, 20, 340, 20, "RazFor", "Razão social do fornecedor", (byte) -3, true );
		adicDB( cbAtivoFor, 440, 20, 80, 20, "AtivoFor", "", true );
		adicCampo( txtNomeFor, 7, 60, 200, 20, "NomeFor", "Nome fantasia", (byte) -3, false );
		// Passing txtDescTipoFor links the typed code to the description field that lcTipoFor
		// fills.
		adicCampo( txtCodTipoFor, 210, 60, 80, 20, "CodTipoFor", "Cód.tp.for.", (byte) 2, txtDescTipoFor, false );
		adicDescFK( txtDescTipoFor, 293, 60, 230, 20, "DescTipoFor", "Descrição do tipo de fornecedor" );
		adicDB( rgPessoaFor, 7, 90, 200, 30, "PessoaFor", "", true );
		adicCampo( txtCnpjFor, 210, 100, 150, 20, "CnpjFor", "CNPJ", (byte) -3, false );
		adicCampo( txtInscFor, 363, 100, 160, 20, "InscFor", "Inscrição estadual", (byte) -3, false );
		adicCampo( txtCpfFor, 210, 140, 150, 20, "CpfFor", "CPF", (byte) -3, false );
		adicCampo( txtRgFor, 363, 140, 160, 20, "RgFor", "RG", (byte) -3, false );
		adicCampo( txtCidFor, 7, 180, 250, 20, "CidFor", "Cidade", (byte) -3, false );
		adicCampo( txtUFFor, 260, 180, 40, 20, "UFFor", "UF", (byte) -3, false );
		adicCampo( txtEmailFor, 303, 180, 220, 20, "EmailFor", "E-mail", (byte) -3, false );
		adicCampo( txtCodBanco, 7, 220, 60, 20, "CodBanco", "Banco", (byte) -3, false );
		adicCampo( txtAgenciaBanco, 70, 220, 100, 20, "AgenciaBanco", "Agência", (byte) -3, false );
		adicCampo( txtContaBanco, 173, 220, 150, 20, "ContaBanco", "Conta", (byte) -3, false );
		adicCampo( txtObsFor, 7, 260, 516, 20, "ObsFor", "Observações", (byte) -3, false );
		// Comes last, after all fields are placed, and ties the form to FORNECED with the CP
		// prefix, giving CPFORNECED.
		setListaCampos( true, "FORNECED", "CP" );

	}

	/**
	 * Hands the connection to the form and also to lcTipoFor; without the second call the
	 * supplier-type lookup would have no connection to query.
	 */
	public void setConexao( Connection cn ) {

		super.setConexao( cn );
		lcTipoFor.setConexao( cn );

	}
}
