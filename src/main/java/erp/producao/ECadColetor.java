/*
 * Builds the collector data-entry screen: it sets the title and bounds, adds a code field and a
 * name field each tied to a column, then ties the screen to its table.
 */
package erp.producao;

import erp.telas.EDados;

import org.freedom.componentes.JTextFieldPad;

/**
 * Cadastro dos coletores do aplicativo de coleta de leite (CPCOLETOR).
 */
public class ECadColetor extends EDados {

	private static final long serialVersionUID = 1L;

	private JTextFieldPad txtCodColetor = new JTextFieldPad( 4, 8, 0 );

	private JTextFieldPad txtNomeColetor = new JTextFieldPad( 0, 50, 0 );

	public ECadColetor() {

		super();
		setTitulo( "Cadastro de Coletores" );
		setAtribos( 50, 50, 420, 130 );

		adicCampo( txtCodColetor, 7, 20, 80, 20, "CodColetor", "Cód.coletor", (byte) 1, true );
		adicCampo( txtNomeColetor, 90, 20, 300, 20, "NomeColetor", "Nome do coletor", (byte) -3, true );
		// Runs after both adicCampo calls, so both fields are already on the screen when it is
		// tied to COLETOR with CP.
		setListaCampos( true, "COLETOR", "CP" );

	}
}
