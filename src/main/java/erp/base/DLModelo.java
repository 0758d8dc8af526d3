/*
 * Edits device models in the MODELO table, with each model's device and brand chosen from combo
 * boxes bound to the CodApar and CodMarca columns. Beside the main editable list, two read-only
 * lookup lists over APARELHO and MARCA are attached to separate device and brand code fields. The
 * combos are built in the constructor from the application-wide connection, while setConexao later
 * gives the connection only to the main list. Navigation and editing go through the navigator
 * linked to lcCampos.
 */
package erp.base;

import erp.telas.Aplicativo;
import erp.telas.EDialogo;

import java.sql.Connection;

import javax.swing.JLabel;

import org.freedom.componentes.GuardaCampo;
import org.freedom.componentes.JComboBoxPad;
import org.freedom.componentes.JTextFieldFK;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;
import org.freedom.componentes.Navegador;

public class DLModelo extends EDialogo {

	private static final long serialVersionUID = 1L;

	private JTextFieldPad txtCodMod = new JTextFieldPad( 4, 5, 0 );
	private JTextFieldPad txtDescMod = new JTextFieldPad( 0, 80, 0 );
	private JTextFieldPad txtCodApar = new JTextFieldPad( 4, 5, 0 );
	private JTextFieldFK txtDescApar = new JTextFieldFK( 0, 40, 0 );
	private JTextFieldPad txtCodMarca = new JTextFieldPad( 0, 6, 0 );
	private JTextFieldFK txtDescMarca = new JTextFieldFK( 0, 40, 0 );
	/**
	 * Null until the constructor builds it; it must be assigned before being wrapped in a
	 * GuardaCampo.
	 */
	private JComboBoxPad cbAparelho = null;
	private JComboBoxPad cbMarca = null;

	public ListaCampos lcCampos = new ListaCampos( null );
	/**
	 * Read-only lookups; setQueryCommit(false) is applied to each below.
	 */
	private ListaCampos lcApar = new ListaCampos( this, "AP" );
	private ListaCampos lcMarca = new ListaCampos( this, "MC" );

	public Navegador nav = new Navegador( false );

	public DLModelo() {

		setTitulo( "Modelos", this.getClass().getName() );
		setAtribos( 550, 180 );
		setToFrameLayout();
		pnRodape.add( nav, "West" );
		nav.setListaCampos( lcCampos );
		lcCampos.setNavegador( nav );

		// Device lookup: code and description columns of APARELHO, attached to txtCodApar as its
		// external table.
		lcApar.add( new GuardaCampo( txtCodApar, "CodApar", "C\u00f3d.Apar.", (byte) 1, true ) );
		lcApar.add( new GuardaCampo( txtDescApar, "DescApar", "Descri\u00e7\u00e3o da Aparelho", (byte) -3, false ) );
		lcApar.montaSql( false, "APARELHO", "EQ" );
		lcApar.setReadOnly( true );
		lcApar.setQueryCommit( false );
		txtCodApar.setTabelaExterna( lcApar );

		// Brand lookup built the same way over MARCA for txtCodMarca.
		lcMarca.add( new GuardaCampo( txtCodMarca, "CodMarca", "C\u00f3d.Marca", (byte) 1, true ) );
		lcMarca.add( new GuardaCampo( txtDescMarca, "DescMarca", "Descri\u00e7\u00e3o da Marca", (byte) -3, false ) );
		lcMarca.montaSql( false, "MARCA", "EQ" );
		lcMarca.setReadOnly( true );
		lcMarca.setQueryCommit( false );
		txtCodMarca.setTabelaExterna( lcMarca );

		// Os combos precisam existir antes de serem vinculados aos campos
		cbAparelho = EAparelho.montaComboAparelho( Aplicativo.con );
		cbMarca = EMarca.montaComboMarca( Aplicativo.con );

		lcCampos.add( new GuardaCampo( txtCodMod, "CodMod", "C\u00f3d.Mod.", (byte) 1, true ) );
		lcCampos.add( new GuardaCampo( txtDescMod, "DescMod", "Descri\u00e7\u00e3o do Modelo", (byte) -3, true ) );
		// The combos, not the code text fields, are what lcCampos reads and writes for the device
		// and brand columns.
		lcCampos.add( new GuardaCampo( cbAparelho, "CodApar", "C\u00f3d.Apar.", (byte) -3, true ) );
		lcCampos.add( new GuardaCampo( cbMarca, "CodMarca", "C\u00f3d.Marca", (byte) -3, true ) );
		lcCampos.montaSql( true, "MODELO", "EQ" );
		lcCampos.setReadOnly( false );
		// The model code field looks up its own list, so entering a code loads that model.
		txtCodMod.setTabelaExterna( lcCampos );
		txtCodMod.setFK( true );
		txtCodMod.setNomeCampo( "CodMod" );

		adic( new JLabel( "C\u00f3d.Mod." ), 7, 0, 70, 20 );
		adic( txtCodMod, 7, 20, 70, 20 );
		adic( new JLabel( "Descri\u00e7\u00e3o do Modelo" ), 80, 0, 240, 20 );
		adic( txtDescMod, 80, 20, 436, 20 );
		adic( new JLabel( "Aparelho" ), 7, 40, 120, 20 );
		adic( cbAparelho, 7, 60, 120, 20 );
		adic( new JLabel( "Marca" ), 130, 40, 120, 20 );
		adic( cbMarca, 130, 60, 120, 20 );

		lcCampos.setQueryInsert( false );
	}

	/**
	 * Only the main list gets this connection; the two lookup lists are not given one here.
	 */
	public void setConexao( Connection con ) {

		lcCampos.setConexao( con );
	}
}
