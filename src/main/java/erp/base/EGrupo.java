/*
 * Registers product groups on the generic EDados form with two required fields, code and
 * description. setListaCampos binds them to the EQGRUPO table once both are placed.
 */
package erp.base;

import erp.telas.EDados;

import org.freedom.componentes.JTextFieldPad;

/**
 * Cadastro de grupos de produtos (EQGRUPO). O código é digitado pelo usuário.
 */
public class EGrupo extends EDados {

	private static final long serialVersionUID = 1L;

	private JTextFieldPad txtCodGrup = new JTextFieldPad( 0, 14, 0 );

	private JTextFieldPad txtDescGrup = new JTextFieldPad( 0, 50, 0 );

	public EGrupo() {

		super();
		setTitulo( "Cadastro de Grupos" );
		setAtribos( 50, 50, 470, 130 );

		adicCampo( txtCodGrup, 7, 20, 110, 20, "CodGrup", "Cód.grupo", (byte) 1, true );
		adicCampo( txtDescGrup, 120, 20, 320, 20, "DescGrup", "Descrição do grupo", (byte) -3, true );
		setListaCampos( false, "GRUPO", "EQ" );

	}
}
