/*
 * Simple record form for analytical methods in PPMETODOANALISE: a numeric code as the key and a
 * description. The method lookup on FContraProva's analysis items reads this table.
 */
package br.com.torsalio.modulos.pcp;

import erp.telas.EDados;

import org.freedom.componentes.JTextFieldPad;

/**
 * Cadastro de métodos analíticos (PPMETODOANALISE), usados nas análises das contra-provas.
 */
public class FMetodoAnalitico extends EDados {

	private static final long serialVersionUID = 1L;

	private JTextFieldPad txtCodMtAnalise = new JTextFieldPad( 4, 8, 0 );

	private JTextFieldPad txtDescMtAnalise = new JTextFieldPad( 0, 50, 0 );

	public FMetodoAnalitico() {

		super();
		setTitulo( "Cadastro de Métodos Analíticos" );
		setAtribos( 50, 50, 400, 130 );

		adicCampo( txtCodMtAnalise, 7, 20, 80, 20, "CodMtAnalise", "Cód.método", (byte) 1, true );
		adicCampo( txtDescMtAnalise, 90, 20, 280, 20, "DescMtAnalise", "Descrição do método analítico", (byte) -3, true );
		setListaCampos( true, "METODOANALISE", "PP" );

	}
}
