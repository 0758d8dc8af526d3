/*
 * Keeps the brand register, with a user-typed code, a description and an optional short name. It
 * also builds a combo box listing the brands of the current company and branch, sorted by
 * description, for other screens to use.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.EDados;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import org.freedom.componentes.JComboBoxPad;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;

/**
 * Cadastro de marcas (EQMARCA). O código é digitado pelo usuário.
 */
public class EMarca extends EDados {

	private static final long serialVersionUID = 1L;

	private JTextFieldPad txtCodMarca = new JTextFieldPad( 0, 8, 0 );

	private JTextFieldPad txtDescMarca = new JTextFieldPad( 0, 40, 0 );

	private JTextFieldPad txtSiglaMarca = new JTextFieldPad( 0, 20, 0 );

	public EMarca() {

		super();
		setTitulo( "Cadastro de Marcas" );
		setAtribos( 50, 50, 500, 130 );

		adicCampo( txtCodMarca, 7, 20, 80, 20, "CodMarca", "Cód.marca", (byte) 1, true );
		adicCampo( txtDescMarca, 90, 20, 250, 20, "DescMarca", "Descrição da marca", (byte) -3, true );
		adicCampo( txtSiglaMarca, 343, 20, 120, 20, "SiglaMarca", "Sigla", (byte) -3, false );
		setListaCampos( false, "MARCA", "EQ" );

	}

	/**
	 * Combo com as marcas cadastradas, para ser ligado a uma coluna CODMARCA. O primeiro item,
	 * "<Selecione>", vale "".
	 */
	public static JComboBoxPad montaComboMarca( Connection con ) {

		// The value and label vectors stay parallel. Index 0 is the empty choice, and each brand
		// adds its code and its description at the same index.
		Vector<String> vVals = new Vector<String>();
		Vector<String> vLabs = new Vector<String>();
		JComboBoxPad cbMarca = new JComboBoxPad( vLabs, vVals, 0, 8, 0 );

		vVals.addElement( "" );
		vLabs.addElement( "<Selecione>" );

		try {

			PreparedStatement ps = con.prepareStatement( "SELECT CODMARCA, DESCMARCA FROM EQMARCA WHERE CODEMP=? AND CODFILIAL=? ORDER BY DESCMARCA" );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "EQMARCA" ) );
			ResultSet rs = ps.executeQuery();

			while ( rs.next() ) {
				// Codes are trimmed so the stored values carry no padding spaces.
				vVals.addElement( rs.getString( "CODMARCA" ).trim() );
				vLabs.addElement( rs.getString( "DESCMARCA" ) );
			}

			rs.close();
			ps.close();

			// Commits only outside auto-commit, ending the read transaction opened by the query.
			if ( !con.getAutoCommit() )
				con.commit();

		} catch ( SQLException err ) {
			// On error the message is shown and the combo is still returned, holding whatever was
			// loaded, at least the empty choice.
			Funcoes.mensagemErro( null, "Erro ao carregar as marcas!\n" + err.getMessage(), true, con, err );
		}

		cbMarca.setItens( vLabs, vVals );

		return cbMarca;

	}
}
