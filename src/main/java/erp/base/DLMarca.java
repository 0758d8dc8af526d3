/*
 * Edits brand records of the MARCA table through an editable ListaCampos whose navigator sits at
 * the left of the footer. The navigator and the list are linked in both directions, the three text
 * fields are bound to the table's columns, and the code field is tied to the list as its key.
 * setConexao must supply the connection the list queries with.
 */
package erp.base;

import erp.telas.EDialogo;

import java.sql.Connection;

import javax.swing.JLabel;

import org.freedom.componentes.GuardaCampo;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;
import org.freedom.componentes.Navegador;

public class DLMarca extends EDialogo {

	private static final long serialVersionUID = 1L;

	private JTextFieldPad txtCodMarca = new JTextFieldPad( 0, 6, 0 );
	private JTextFieldPad txtDescMarca = new JTextFieldPad( 0, 40, 0 );
	private JTextFieldPad txtSiglaMarca = new JTextFieldPad( 0, 20, 0 );

	/**
	 * Public so callers can reach the record list and navigator directly; the list is built with a
	 * null owner.
	 */
	public ListaCampos lcCampos = new ListaCampos( null );
	public Navegador nav = new Navegador( false );

	public DLMarca() {

		setTitulo( "Marcas", this.getClass().getName() );
		setAtribos( 350, 160 );
		setToFrameLayout();
		pnRodape.add( nav, "West" );
		// Both links are set so the navigator drives lcCampos and lcCampos can update the
		// navigator's state.
		nav.setListaCampos( lcCampos );
		lcCampos.setNavegador( nav );

		lcCampos.add( new GuardaCampo( txtCodMarca, "CodMarca", "C\u00f3d.Marca", (byte) 1, true ) );
		lcCampos.add( new GuardaCampo( txtDescMarca, "DescMarca", "Descri\u00e7\u00e3o da Marca", (byte) -3, true ) );
		lcCampos.add( new GuardaCampo( txtSiglaMarca, "SiglaMarca", "Sigla", (byte) -3, false ) );
		lcCampos.montaSql( true, "MARCA", "EQ" );
		lcCampos.setReadOnly( false );
		// The code field uses its own list as lookup, so typing a code loads that brand into the
		// other fields.
		txtCodMarca.setTabelaExterna( lcCampos );
		txtCodMarca.setFK( true );
		txtCodMarca.setNomeCampo( "CodMarca" );
		adic( new JLabel( "C\u00f3d.Marca" ), 7, 0, 70, 20 );
		adic( txtCodMarca, 7, 20, 70, 20 );
		adic( new JLabel( "Descri\u00e7\u00e3o da Marca" ), 80, 0, 240, 20 );
		adic( txtDescMarca, 80, 20, 240, 20 );
		adic( new JLabel( "Sigla" ), 7, 40, 70, 20 );
		adic( txtSiglaMarca, 7, 60, 70, 20 );
		lcCampos.setQueryInsert( false );
	}

	/**
	 * Only lcCampos receives the connection; the superclass is not given it here.
	 */
	public void setConexao( Connection con ) {

		lcCampos.setConexao( con );
	}
}
