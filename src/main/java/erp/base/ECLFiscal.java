package erp.base;

import erp.telas.EDados;

import java.sql.Connection;
import java.util.Vector;

import org.freedom.componentes.GuardaCampo;
import org.freedom.componentes.JCheckBoxPad;
import org.freedom.componentes.JComboBoxPad;
import org.freedom.componentes.JTextFieldFK;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;

/**
 * Cadastro de classificações fiscais (LFCLFISCAL): NCM, origem, tratamento tributário e
 * alíquotas de ICMS e IPI.
 */
public class ECLFiscal extends EDados {

	private static final long serialVersionUID = 1L;

	private JTextFieldPad txtCodFisc = new JTextFieldPad( 0, 13, 0 );

	private JTextFieldPad txtDescFisc = new JTextFieldPad( 0, 120, 0 );

	private JTextFieldPad txtCodNCM = new JTextFieldPad( 0, 10, 0 );

	private JTextFieldFK txtDescNCM = new JTextFieldFK( 0, 60, 0 );

	private JTextFieldPad txtCodTratTrib = new JTextFieldPad( 0, 2, 0 );

	private JTextFieldFK txtDescTratTrib = new JTextFieldFK( 0, 60, 0 );

	private JComboBoxPad cbOrigFisc = null;

	private JTextFieldPad txtAliqFisc = new JTextFieldPad( 8, 6, 2 );

	private JTextFieldPad txtRedFisc = new JTextFieldPad( 8, 6, 2 );

	private JTextFieldPad txtAliqIPIFisc = new JTextFieldPad( 8, 6, 2 );

	private JCheckBoxPad cbAtivoFisc = new JCheckBoxPad( "Ativo", "S", "N" );

	private ListaCampos lcNCM = new ListaCampos( this, "LF" );

	private ListaCampos lcTratTrib = new ListaCampos( this );

	public ECLFiscal() {

		super();
		setTitulo( "Cadastro de Classificações Fiscais" );
		setAtribos( 50, 50, 560, 250 );

		lcNCM.setUsaME( false );
		lcNCM.add( new GuardaCampo( txtCodNCM, "CodNCM", "Cód.NCM", (byte) 1, false ) );
		lcNCM.add( new GuardaCampo( txtDescNCM, "DescNCM", "Descrição da NCM", (byte) -3, false ) );
		lcNCM.montaSql( false, "NCM", "LF" );
		lcNCM.setReadOnly( true );
		lcNCM.setQueryCommit( false );
		txtCodNCM.setTabelaExterna( lcNCM );
		txtCodNCM.setFK( true );
		txtCodNCM.setNomeCampo( "CodNCM" );

		lcTratTrib.add( new GuardaCampo( txtCodTratTrib, "CodTratTrib", "Cód.t.trib.", (byte) 1, false ) );
		lcTratTrib.add( new GuardaCampo( txtDescTratTrib, "DescTratTrib", "Descrição do tratamento tributário", (byte) -3, false ) );
		lcTratTrib.montaSql( false, "TRATTRIB", "LF" );
		lcTratTrib.setReadOnly( true );
		lcTratTrib.setQueryCommit( false );
		txtCodTratTrib.setTabelaExterna( lcTratTrib );
		txtCodTratTrib.setFK( true );
		txtCodTratTrib.setNomeCampo( "CodTratTrib" );

		// Origem da mercadoria, como na tabela A do CST.
		Vector<String> vLabs = new Vector<String>();
		Vector<String> vVals = new Vector<String>();
		vLabs.addElement( "0 - Nacional" );
		vLabs.addElement( "1 - Estrangeira (importação direta)" );
		vLabs.addElement( "2 - Estrangeira (mercado interno)" );
		vLabs.addElement( "3 - Nacional, importação > 40%" );
		vLabs.addElement( "4 - Nacional, processos básicos" );
		vLabs.addElement( "5 - Nacional, importação <= 40%" );
		vLabs.addElement( "6 - Estrangeira sem similar (import. direta)" );
		vLabs.addElement( "7 - Estrangeira sem similar (merc. interno)" );
		vLabs.addElement( "8 - Nacional, importação > 70%" );
		for ( int i = 0; i <= 8; i++ )
			vVals.addElement( String.valueOf( i ) );
		cbOrigFisc = new JComboBoxPad( vLabs, vVals, 0, 1, 0 );

		adicCampo( txtCodFisc, 7, 20, 110, 20, "CodFisc", "Cód.cl.fisc.", (byte) 1, true );
		adicCampo( txtDescFisc, 120, 20, 320, 20, "DescFisc", "Descrição da classificação fiscal", (byte) -3, true );
		adicDB( cbAtivoFisc, 443, 20, 80, 20, "AtivoFisc", "", true );
		adicCampo( txtCodNCM, 7, 60, 110, 20, "CodNCM", "Cód.NCM", (byte) 2, txtDescNCM, false );
		adicDescFK( txtDescNCM, 120, 60, 403, 20, "DescNCM", "Descrição da NCM" );
		adicDB( cbOrigFisc, 7, 100, 300, 20, "OrigFisc", "Origem", true );
		adicCampo( txtCodTratTrib, 310, 100, 50, 20, "CodTratTrib", "Trat.", (byte) 2, txtDescTratTrib, false );
		adicDescFK( txtDescTratTrib, 363, 100, 160, 20, "DescTratTrib", "Tratamento tributário" );
		adicCampo( txtAliqFisc, 7, 140, 100, 20, "AliqFisc", "% ICMS", (byte) -3, false );
		adicCampo( txtRedFisc, 110, 140, 100, 20, "RedFisc", "% Redução", (byte) -3, false );
		adicCampo( txtAliqIPIFisc, 213, 140, 100, 20, "AliqIPIFisc", "% IPI", (byte) -3, false );
		setListaCampos( false, "CLFISCAL", "LF" );

	}

	/**
	 * Abre a classificação do código dado; código vazio abre um registro novo.
	 */
	public void exec( String sCodFisc ) {

		if ( sCodFisc == null || sCodFisc.trim().length() == 0 ) {
			lcCampos.insert( true );
		}
		else {
			txtCodFisc.setVlrString( sCodFisc.trim() );
			lcCampos.carregaDados();
		}

	}

	public void setConexao( Connection cn ) {

		super.setConexao( cn );
		lcNCM.setConexao( cn );
		lcTratTrib.setConexao( cn );

	}
}
