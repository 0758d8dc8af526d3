/*
 * Maintenance screen for analysis types: a code and a description column bound on one EDados form,
 * which handles navigation and saving of the records.
 */
package br.com.torsalio.modulos.pcp;

import erp.telas.EDados;

import org.freedom.componentes.JTextFieldPad;

/**
 * Cadastro de tipos de análise (PPTIPOANALISE), usados nas análises das contra-provas.
 */
public class FTipoAnalise extends EDados {

	private static final long serialVersionUID = 1L;

	private JTextFieldPad txtCodTpAnalise = new JTextFieldPad( 4, 8, 0 );

	private JTextFieldPad txtDescTpAnalise = new JTextFieldPad( 0, 50, 0 );

	public FTipoAnalise() {

		super();
		setTitulo( "Cadastro de Tipos de Análise" );
		setAtribos( 50, 50, 400, 130 );

		adicCampo( txtCodTpAnalise, 7, 20, 80, 20, "CodTpAnalise", "Cód.tp.an.", (byte) 1, true );
		adicCampo( txtDescTpAnalise, 90, 20, 280, 20, "DescTpAnalise", "Descrição do tipo de análise", (byte) -3, true );
		// Called after both adicCampo calls, so it binds the full field list to the TIPOANALISE
		// table under the PP prefix.
		setListaCampos( true, "TIPOANALISE", "PP" );

	}
}
