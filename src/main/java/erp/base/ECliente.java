/*
 * Edits customer records in VDCLIENTE, one field per column, and hooks into saving to warn about
 * other customers with the same CNPJ or CPF. The person-type radio group offers J and F, and a new
 * record starts as J and active. Before each save of the main record, beforePost looks for
 * duplicates and shows them in DLChecaCliente only when there are any. The save is cancelled
 * unless the user confirms.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.EDados;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import org.freedom.acao.PostEvent;
import org.freedom.acao.PostListener;
import org.freedom.componentes.JCheckBoxPad;
import org.freedom.componentes.JRadioGroup;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;

/**
 * Cadastro de clientes (VDCLIENTE): identificação, endereço e contato.
 */
public class ECliente extends EDados implements PostListener {

	private static final long serialVersionUID = 1L;

	private JTextFieldPad txtCodCli = new JTextFieldPad( 4, 8, 0 );

	private JTextFieldPad txtRazCli = new JTextFieldPad( 0, 60, 0 );

	private JTextFieldPad txtNomeCli = new JTextFieldPad( 0, 50, 0 );

	private JRadioGroup<String, String> rgPessoaCli = null;

	private JTextFieldPad txtCnpjCli = new JTextFieldPad( 0, 14, 0 );

	private JTextFieldPad txtInscCli = new JTextFieldPad( 0, 20, 0 );

	private JTextFieldPad txtCpfCli = new JTextFieldPad( 0, 11, 0 );

	private JTextFieldPad txtRgCli = new JTextFieldPad( 0, 10, 0 );

	private JTextFieldPad txtEndCli = new JTextFieldPad( 0, 50, 0 );

	private JTextFieldPad txtNumCli = new JTextFieldPad( 4, 8, 0 );

	private JTextFieldPad txtComplCli = new JTextFieldPad( 0, 30, 0 );

	private JTextFieldPad txtBairCli = new JTextFieldPad( 0, 40, 0 );

	private JTextFieldPad txtCidCli = new JTextFieldPad( 0, 30, 0 );

	private JTextFieldPad txtUFCli = new JTextFieldPad( 0, 2, 0 );

	private JTextFieldPad txtCepCli = new JTextFieldPad( 0, 8, 0 );

	private JTextFieldPad txtDDDCli = new JTextFieldPad( 0, 4, 0 );

	private JTextFieldPad txtFoneCli = new JTextFieldPad( 0, 12, 0 );

	private JTextFieldPad txtDDDCelCli = new JTextFieldPad( 0, 4, 0 );

	private JTextFieldPad txtCelCli = new JTextFieldPad( 0, 8, 0 );

	private JTextFieldPad txtEmailCli = new JTextFieldPad( 0, 50, 0 );

	private JCheckBoxPad cbAtivoCli = new JCheckBoxPad( "Ativo", "S", "N" );

	public ECliente() {

		super();
		setTitulo( "Cadastro de Clientes" );
		setAtribos( 50, 50, 560, 380 );

		Vector<String> vLabs = new Vector<String>();
		Vector<String> vVals = new Vector<String>();
		vLabs.addElement( "Jurídica" );
		vLabs.addElement( "Física" );
		vVals.addElement( "J" );
		vVals.addElement( "F" );
		// Labels and values pair by index: Jurídica stores J and Física stores F.
		rgPessoaCli = new JRadioGroup<String, String>( 1, 2, vLabs, vVals );
		rgPessoaCli.setVlrString( "J" );
		cbAtivoCli.setVlrString( "S" );

		adicCampo( txtCodCli, 7, 20, 80, 20, "CodCli", "Cód.cli.", (byte) 1, true );
		adicCampo( txtRazCli, 90, 20, 340, 20, "RazCli", "Razão social do cliente", (byte) -3, true );
		adicDB( cbAtivoCli, 440, 20, 80, 20, "AtivoCli", "", true );
		adicCampo( txtNomeCli, 7, 60, 300, 20, "NomeCli", "Nome fantasia", (byte) -3, false );
		adicDB( rgPessoaCli, 310, 50, 213, 30, "PessoaCli", "", true );
		adicCampo( txtCnpjCli, 7, 100, 150, 20, "CnpjCli", "CNPJ", (byte) -3, false );
		adicCampo( txtInscCli, 160, 100, 130, 20, "InscCli", "Inscrição estadual", (byte) -3, false );
		adicCampo( txtCpfCli, 293, 100, 120, 20, "CpfCli", "CPF", (byte) -3, false );
		adicCampo( txtRgCli, 416, 100, 107, 20, "RgCli", "RG", (byte) -3, false );
		adicCampo( txtEndCli, 7, 140, 340, 20, "EndCli", "Logradouro", (byte) -3, false );
		adicCampo( txtNumCli, 350, 140, 60, 20, "NumCli", "Núm.", (byte) -3, false );
		adicCampo( txtComplCli, 413, 140, 110, 20, "ComplCli", "Complemento", (byte) -3, false );
		adicCampo( txtBairCli, 7, 180, 200, 20, "BairCli", "Bairro", (byte) -3, false );
		adicCampo( txtCidCli, 210, 180, 190, 20, "CidCli", "Cidade", (byte) -3, false );
		adicCampo( txtUFCli, 403, 180, 30, 20, "UFCli", "UF", (byte) -3, false );
		adicCampo( txtCepCli, 436, 180, 87, 20, "CepCli", "CEP", (byte) -3, false );
		adicCampo( txtDDDCli, 7, 220, 40, 20, "DDDCli", "DDD", (byte) -3, false );
		adicCampo( txtFoneCli, 50, 220, 100, 20, "FoneCli", "Fone", (byte) -3, false );
		adicCampo( txtDDDCelCli, 153, 220, 40, 20, "DDDCelCli", "DDD", (byte) -3, false );
		adicCampo( txtCelCli, 196, 220, 100, 20, "CelCli", "Celular", (byte) -3, false );
		adicCampo( txtEmailCli, 299, 220, 224, 20, "EmailCli", "E-mail", (byte) -3, false );
		setListaCampos( true, "CLIENTE", "VD" );
		// Registering the form as a post listener is what makes beforePost run before each save of
		// lcCampos.
		lcCampos.addPostListener( this );

	}

	/**
	 * Before saving, the other clients with this CNPJ or CPF are listed (DLChecaCliente): OK saves
	 * anyway, Cancel goes back to the record.
	 */
	public void beforePost( PostEvent pevt ) {

		DLChecaCliente dl = new DLChecaCliente( "Clientes com o mesmo CNPJ/CPF" );
		try {
			// The current record is excluded by its own code, so editing a customer never lists
			// that customer as its own duplicate.
			PreparedStatement ps = con.prepareStatement( "SELECT CODCLI, RAZCLI FROM VDCLIENTE WHERE CODEMP=? AND CODFILIAL=? AND CODCLI<>? "
					+ "AND ( CNPJCLI=? OR CPFCLI=? ) ORDER BY CODCLI" );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "VDCLIENTE" ) );
			ps.setInt( 3, txtCodCli.getVlrInteger() );
			// A blank CNPJ or CPF is bound as SQL NULL, and NULL equals nothing in SQL, so that
			// side of the OR matches no row. With both blank the query returns no rows and the
			// save goes ahead without the dialog. Example: with CNPJ blank and CPF 12345678901,
			// only customers with that CPF are listed.
			ps.setString( 4, txtCnpjCli.getVlrString().trim().length() == 0 ? null : txtCnpjCli.getVlrString().trim() );
			ps.setString( 5, txtCpfCli.getVlrString().trim().length() == 0 ? null : txtCpfCli.getVlrString().trim() );
			ResultSet rs = ps.executeQuery();
			while ( rs.next() ) {
				dl.tab.adicLinha( new Object[] { rs.getInt( "CODCLI" ), rs.getString( "RAZCLI" ) } );
			}
			rs.close();
			ps.close();
			// With auto-commit off, this commit ends the transaction that the read opened.
			if ( !con.getAutoCommit() ) {
				con.commit();
			}
		} catch ( SQLException err ) {
			// A query error is reported but does not block the save. The table keeps whatever rows
			// were added before the error, and the check below decides from those.
			Funcoes.mensagemErro( this, "Erro ao checar os clientes com o mesmo CNPJ/CPF!\n" + err.getMessage(), true, con, err );
		}
		// The dialog opens only when at least one other customer matched. If the user does not
		// confirm, the post is cancelled and the record stays open for editing.
		if ( dl.tab.getNumLinhas() > 0 ) {
			dl.setVisible( true );
			if ( !dl.OK ) {
				pevt.cancela();
			}
		}
		// The dialog is disposed on every path, whether or not it was shown.
		dl.dispose();

	}

	/**
	 * Abre o cliente do código dado.
	 */
	public void exec( int iCodCli ) {

		// The key is set before carregaDados, so the load reads that customer.
		txtCodCli.setVlrInteger( iCodCli );
		lcCampos.carregaDados();

	}
}
