/*
 * Dialog that lets the user order the CEST report by code or by description, returning the chosen
 * column name.
 */
package erp.base;

import erp.telas.EEDialogo;

import java.util.Vector;

import org.freedom.componentes.JLabelPad;
import org.freedom.componentes.JRadioGroup;

/**
 * Ordem do relatório de CEST: getValor() é a coluna do ORDER BY.
 */
public class DLRCEST extends EEDialogo {

	private static final long serialVersionUID = 1L;

	private JRadioGroup<String, String> rgOrdem = null;

	public DLRCEST() {

		setTitulo( "Ordem do Relatório" );
		setAtribos( 300, 140 );

		Vector<String> vLabs = new Vector<String>();
		Vector<String> vVals = new Vector<String>();
		vLabs.addElement( "Código" );
		vLabs.addElement( "Descrição" );
		vVals.addElement( "CEST" );
		vVals.addElement( "DESCCEST" );
		// Labels and values are paired by position: "Código" gives CEST and "Descrição" gives
		// DESCCEST.
		rgOrdem = new JRadioGroup<String, String>( 1, 2, vLabs, vVals );

		adic( new JLabelPad( "Ordenar por:" ), 7, 0, 200, 20 );
		adic( rgOrdem, 7, 20, 270, 30 );

	}

	/**
	 * Returns the value of the selected option, one of the two column names above.
	 */
	public String getValor() {

		return rgOrdem.getVlrString();
	}
}
