package erp.base;

import erp.telas.EDados;

import org.freedom.componentes.JTextFieldPad;

/**
 * Cadastro de unidades de medida (EQUNIDADE). O código é a sigla da unidade, digitada pelo
 * usuário.
 */
public class EUnidade extends EDados {

	private static final long serialVersionUID = 1L;

	/**
	 * The code is text of up to 14 characters typed by the user, not a generated number.
	 */
	private JTextFieldPad txtCodUnid = new JTextFieldPad( 0, 14, 0 );

	private JTextFieldPad txtDescUnid = new JTextFieldPad( 0, 60, 0 );

	public EUnidade() {

		super();
		setTitulo( "Cadastro de Unidades" );
		setAtribos( 50, 50, 470, 130 );

		adicCampo( txtCodUnid, 7, 20, 110, 20, "CodUnid", "Cód.unid.", (byte) 1, true );
		adicCampo( txtDescUnid, 120, 20, 320, 20, "DescUnid", "Descrição da unidade", (byte) -3, true );
		// Unlike the other screens, this one uses setListaCampos( false, ... ).
		setListaCampos( false, "UNIDADE", "EQ" );

	}
}
