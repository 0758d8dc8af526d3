package br.com.torsalio.modulos.pcp;

import org.freedom.componentes.JTextFieldPad;

/**
 * Cadastro de fases de produção (PPFASE), cada uma feita num tipo de recurso (PPTIPOREC).
 */
public class FFase extends FComTipoRec {

	private static final long serialVersionUID = 1L;

	private JTextFieldPad txtCodFase = new JTextFieldPad( 4, 8, 0 );

	private JTextFieldPad txtDescFase = new JTextFieldPad( 0, 50, 0 );

	public FFase() {

		super();
		setTitulo( "Cadastro de Fases de Produção" );
		setAtribos( 50, 50, 400, 170 );

		adicCampo( txtCodFase, 7, 20, 80, 20, "CodFase", "Cód.fase", (byte) 1, true );
		adicCampo( txtDescFase, 90, 20, 280, 20, "DescFase", "Descrição da fase", (byte) -3, true );
		// Called after the phase fields and before setListaCampos, so the required resource type
		// is saved in PPFASE.
		adicTipoRec();
		setListaCampos( true, "FASE", "PP" );

	}
}
