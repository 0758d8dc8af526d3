package br.com.torsalio.modulos.pcp;

import org.freedom.componentes.JTextFieldPad;

/**
 * Cadastro de recursos de produção (PPRECURSO), cada um de um tipo de recurso (PPTIPOREC).
 */
public class FRecursos extends FComTipoRec {

	private static final long serialVersionUID = 1L;

	private JTextFieldPad txtCodRec = new JTextFieldPad( 4, 8, 0 );

	private JTextFieldPad txtDescRec = new JTextFieldPad( 0, 50, 0 );

	public FRecursos() {

		super();
		setTitulo( "Cadastro de Recursos de Produção" );
		setAtribos( 50, 50, 400, 170 );

		adicCampo( txtCodRec, 7, 20, 80, 20, "CodRec", "Cód.rec.", (byte) 1, true );
		adicCampo( txtDescRec, 90, 20, 280, 20, "DescRec", "Descrição do recurso", (byte) -3, true );
		// The resource type field comes from FComTipoRec. It is added before setListaCampos, like
		// the two fields above.
		adicTipoRec();
		setListaCampos( true, "RECURSO", "PP" );

	}
}
