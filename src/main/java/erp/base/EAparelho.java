/*
 * Maintenance screen for devices, with a code and a description on an EDados form. It also has a
 * static helper that builds a combo box of the registered devices.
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
 * Cadastro de aparelhos (EQAPARELHO).
 */
public class EAparelho extends EDados {

	private static final long serialVersionUID = 1L;

	private JTextFieldPad txtCodApar = new JTextFieldPad( 4, 5, 0 );

	private JTextFieldPad txtDescApar = new JTextFieldPad( 0, 40, 0 );

	public EAparelho() {

		super();
		setTitulo( "Cadastro de Aparelhos" );
		setAtribos( 50, 50, 400, 130 );

		adicCampo( txtCodApar, 7, 20, 80, 20, "CodApar", "Cód.apar.", (byte) 1, true );
		adicCampo( txtDescApar, 90, 20, 280, 20, "DescApar", "Descrição do aparelho", (byte) -3, true );
		setListaCampos( true, "APARELHO", "EQ" );

	}

	/**
	 * Combo com os aparelhos cadastrados, para ser ligado a uma coluna CODAPAR. O primeiro item,
	 * "<Selecione>", não tem valor.
	 */
	public static JComboBoxPad montaComboAparelho( Connection con ) {

		// Values and labels are parallel vectors: index 0 is the placeholder with a null value,
		// and each device adds its code and description at the same index.
		Vector<Integer> vVals = new Vector<Integer>();
		Vector<String> vLabs = new Vector<String>();

		vVals.addElement( null );
		vLabs.addElement( "<Selecione>" );

		try {

			PreparedStatement ps = con.prepareStatement( "SELECT CODAPAR, DESCAPAR FROM EQAPARELHO WHERE CODEMP=? AND CODFILIAL=? ORDER BY DESCAPAR" );
			ps.setInt( 1, Aplicativo.iCodEmp );
			// Filtered by company and by the branch getMasterFilial gives for EQAPARELHO, and
			// ordered by description.
			ps.setInt( 2, ListaCampos.getMasterFilial( "EQAPARELHO" ) );
			ResultSet rs = ps.executeQuery();

			while ( rs.next() ) {
				vVals.addElement( rs.getInt( "CODAPAR" ) );
				vLabs.addElement( rs.getString( "DESCAPAR" ) );
			}

			rs.close();
			ps.close();

			if ( !con.getAutoCommit() )
				con.commit();

		} catch ( SQLException err ) {
			// The error is shown with no parent window, and the combo is still built from whatever
			// was read, at least the placeholder.
			Funcoes.mensagemErro( null, "Erro ao carregar os aparelhos!\n" + err.getMessage(), true, con, err );
		}

		return new JComboBoxPad( vLabs, vVals, 4, 5, 0 );

	}
}
