/*
 * Maintenance screen for production resource types, built like the analysis type screen: a code
 * and a description on one EDados form.
 */
package br.com.torsalio.modulos.pcp;

import erp.telas.EDados;

import org.freedom.componentes.JTextFieldPad;

/**
 * Cadastro de tipos de recursos de produção (PPTIPOREC).
 */
public class FTipoRec extends EDados {

	private static final long serialVersionUID = 1L;

	private JTextFieldPad txtCodTpRec = new JTextFieldPad( 4, 8, 0 );

	private JTextFieldPad txtDescTpRec = new JTextFieldPad( 0, 50, 0 );

	public FTipoRec() {

		super();
		setTitulo( "Cadastro de Tipos de Recursos" );
		setAtribos( 50, 50, 400, 130 );

		adicCampo( txtCodTpRec, 7, 20, 80, 20, "CodTpRec", "Cód.tp.rec.", (byte) 1, true );
		adicCampo( txtDescTpRec, 90, 20, 280, 20, "DescTpRec", "Descrição do tipo de recurso", (byte) -3, true );
		// Binds the two fields to the TIPOREC table under the PP prefix.
		setListaCampos( true, "TIPOREC", "PP" );

	}
}
