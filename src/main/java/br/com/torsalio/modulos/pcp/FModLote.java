package br.com.torsalio.modulos.pcp;

import erp.telas.EDados;

import org.freedom.componentes.JTextFieldPad;

/**
 * Cadastro de modelos de lote (PPMODLOTE): a descrição e o texto do modelo que compõe o código do
 * lote.
 */
public class FModLote extends EDados {

	private static final long serialVersionUID = 1L;

	private JTextFieldPad txtCodModLote = new JTextFieldPad( 4, 8, 0 );

	private JTextFieldPad txtDescModLote = new JTextFieldPad( 0, 50, 0 );

	private JTextFieldPad txtTxtModLote = new JTextFieldPad( 0, 30, 0 );

	public FModLote() {

		super();
		setTitulo( "Cadastro de Modelos de Lote" );
		setAtribos( 50, 50, 400, 170 );

		adicCampo( txtCodModLote, 7, 20, 80, 20, "CodModLote", "Cód.mod.", (byte) 1, true );
		adicCampo( txtDescModLote, 90, 20, 280, 20, "DescModLote", "Descrição do modelo de lote", (byte) -3, true );
		// The model text is required and holds at most 30 characters.
		adicCampo( txtTxtModLote, 7, 60, 363, 20, "TxtModLote", "Modelo", (byte) -3, true );
		setListaCampos( true, "MODLOTE", "PP" );

	}
}
