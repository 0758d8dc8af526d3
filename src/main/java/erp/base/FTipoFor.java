/*
 * Record screen for supplier types with a numeric code and a description. Each field is placed
 * with adicCampo and bound by setListaCampos to table TIPOFOR with prefix CP, while the inherited
 * EDados supplies the rest of the form.
 */
package erp.base;

import erp.telas.EDados;

import org.freedom.componentes.JTextFieldPad;

/**
 * Cadastro de tipos de fornecedor (CPTIPOFOR), usados para classificar os fornecedores.
 */
public class FTipoFor extends EDados {

	private static final long serialVersionUID = 1L;

	private JTextFieldPad txtCodTipoFor = new JTextFieldPad( 4, 8, 0 );

	private JTextFieldPad txtDescTipoFor = new JTextFieldPad( 0, 40, 0 );

	public FTipoFor() {

		super();
		setTitulo( "Cadastro de Tipos de Fornecedor" );
		setAtribos( 50, 50, 400, 130 );

		adicCampo( txtCodTipoFor, 7, 20, 80, 20, "CodTipoFor", "Cód.tp.for.", (byte) 1, true );
		adicCampo( txtDescTipoFor, 90, 20, 280, 20, "DescTipoFor", "Descrição do tipo de fornecedor", (byte) -3, true );
		setListaCampos( true, "TIPOFOR", "CP" );

	}
}
