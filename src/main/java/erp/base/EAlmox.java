/*
 * Maintenance screen for storerooms: a code and a description bound on one EDados form to the
 * ALMOX table under the EQ prefix.
 */
package erp.base;

import erp.telas.EDados;

import org.freedom.componentes.JTextFieldPad;

/**
 * Cadastro de almoxarifados (EQALMOX).
 */
public class EAlmox extends EDados {

	private static final long serialVersionUID = 1L;

	private JTextFieldPad txtCodAlmox = new JTextFieldPad( 4, 8, 0 );

	private JTextFieldPad txtDescAlmox = new JTextFieldPad( 0, 40, 0 );

	public EAlmox() {

		super();
		setTitulo( "Cadastro de Almoxarifados" );
		setAtribos( 50, 50, 400, 130 );

		adicCampo( txtCodAlmox, 7, 20, 80, 20, "CodAlmox", "Cód.almox.", (byte) 1, true );
		adicCampo( txtDescAlmox, 90, 20, 280, 20, "DescAlmox", "Descrição do almoxarifado", (byte) -3, true );
		setListaCampos( true, "ALMOX", "EQ" );

	}
}
