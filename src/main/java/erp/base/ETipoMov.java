/*
 * Maintenance form for movement types: each widget is bound to a column of the table, so loading
 * and saving are handled by the inherited data form.
 */
package erp.base;

import erp.telas.EDados;

import java.util.Vector;

import org.freedom.componentes.JCheckBoxPad;
import org.freedom.componentes.JRadioGroup;
import org.freedom.componentes.JTextFieldPad;

/**
 * Cadastro de tipos de movimento (EQTIPOMOV). ESTIPOMOV diz se o movimento é de entrada ou de
 * saída; TIPOMOV é a sigla do documento (VD, PV, DV, CP ...).
 */
public class ETipoMov extends EDados {

	private static final long serialVersionUID = 1L;

	private JTextFieldPad txtCodTipoMov = new JTextFieldPad( 4, 8, 0 );

	private JTextFieldPad txtDescTipoMov = new JTextFieldPad( 0, 40, 0 );

	private JTextFieldPad txtTipoMov = new JTextFieldPad( 0, 2, 0 );

	private JRadioGroup<String, String> rgESTipoMov = null;

	/**
	 * Both checkboxes store "S" when checked and "N" otherwise.
	 */
	private JCheckBoxPad cbTUsuTipoMov = new JCheckBoxPad( "Todos os usuários", "S", "N" );

	private JCheckBoxPad cbSomaVdTipoMov = new JCheckBoxPad( "Soma nas vendas", "S", "N" );

	public ETipoMov() {

		super();
		setTitulo( "Cadastro de Tipos de Movimento" );
		setAtribos( 50, 50, 470, 220 );

		// Labels and values are paired by position, so "Entrada" stores "E" and "Saída" stores
		// "S"; a new record starts as "E".
		Vector<String> vLabs = new Vector<String>();
		Vector<String> vVals = new Vector<String>();
		vLabs.addElement( "Entrada" );
		vLabs.addElement( "Saída" );
		vVals.addElement( "E" );
		vVals.addElement( "S" );
		rgESTipoMov = new JRadioGroup<String, String>( 1, 2, vLabs, vVals );
		rgESTipoMov.setVlrString( "E" );

		adicCampo( txtCodTipoMov, 7, 20, 90, 20, "CodTipoMov", "Cód.tp.mov.", (byte) 1, true );
		adicCampo( txtDescTipoMov, 100, 20, 270, 20, "DescTipoMov", "Descrição do tipo de movimento", (byte) -3, true );
		adicCampo( txtTipoMov, 373, 20, 60, 20, "TipoMov", "Sigla", (byte) -3, false );
		adicDB( rgESTipoMov, 7, 60, 426, 30, "ESTipoMov", "Natureza do movimento", true );
		adicDB( cbTUsuTipoMov, 7, 110, 200, 20, "TUsuTipoMov", "", true );
		adicDB( cbSomaVdTipoMov, 210, 110, 200, 20, "SomaVdTipoMov", "", true );
		setListaCampos( true, "TIPOMOV", "EQ" );

	}
}
