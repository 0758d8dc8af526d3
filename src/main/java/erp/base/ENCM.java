package erp.base;

import erp.telas.EDados;

import org.freedom.componentes.JTextAreaPad;
import org.freedom.componentes.JTextFieldPad;

/**
 * Cadastro de NCM (LFNCM, tabela única para todas as empresas).
 */
public class ENCM extends EDados {

	private static final long serialVersionUID = 1L;

	private JTextFieldPad txtCodNCM = new JTextFieldPad( 0, 10, 0 );

	private JTextFieldPad txtDescNCM = new JTextFieldPad( 0, 60, 0 );

	private JTextAreaPad txaTextoNCM = new JTextAreaPad( 1000 );

	public ENCM() {

		super();
		setTitulo( "Cadastro de NCM" );
		setAtribos( 50, 50, 560, 250 );

		// LFNCM is shared by all companies, so the key does not carry company or branch.
		lcCampos.setUsaME( false );
		adicCampo( txtCodNCM, 7, 20, 110, 20, "CodNCM", "Cód.NCM", (byte) 1, true );
		adicCampo( txtDescNCM, 120, 20, 410, 20, "DescNCM", "Descrição da NCM", (byte) -3, true );
		adicDB( txaTextoNCM, 7, 60, 523, 80, "TextoNCM", "Texto da NCM", false );
		setListaCampos( false, "NCM", "LF" );

	}

	/**
	 * Abre a NCM do código dado; sem código, a tela abre vazia.
	 */
	public void exec( String sCodNCM ) {

		// A null or blank code leaves the screen empty. The code is trimmed before loading.
		if ( sCodNCM != null && sCodNCM.trim().length() > 0 ) {
			txtCodNCM.setVlrString( sCodNCM.trim() );
			lcCampos.carregaDados();
		}

	}
}
