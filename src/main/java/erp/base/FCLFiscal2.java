/*
 * Shows one fiscal classification in a read-only header and edits its per-state exceptions in a
 * detail grid below it. Each exception holds an item number, a UF, a tax treatment and the ICMS,
 * reduction and IPI rates. The header is bound to CLFISCAL and the grid to ITCLFISCAL. The UF and
 * treatment codes are looked up through two extra field lists, lcUF and lcTratTrib. A caller opens
 * a classification with exec, and setConexao gives the connection to both lookups as well as to
 * the screen.
 */
package erp.base;

import erp.telas.EDetalhe;

import java.sql.Connection;

import org.freedom.componentes.JPanelPad;
import org.freedom.componentes.JTextFieldFK;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;

/**
 * Exceções de uma classificação fiscal (LFITCLFISCAL): para a UF de destino, o tratamento
 * tributário e as alíquotas que valem no lugar das da classificação (LFCLFISCAL), que aqui só é
 * mostrada.
 */
public class FCLFiscal2 extends EDetalhe {

	private static final long serialVersionUID = 1L;

	private JTextFieldPad txtCodFisc = new JTextFieldPad( 0, 13, 0 );

	private JTextFieldPad txtDescFisc = new JTextFieldPad( 0, 120, 0 );

	private JTextFieldPad txtCodItFisc = new JTextFieldPad( 4, 5, 0 );

	private JTextFieldPad txtSiglaUF = new JTextFieldPad( 0, 2, 0 );

	private JTextFieldFK txtNomeUF = new JTextFieldFK( 0, 80, 0 );

	private JTextFieldPad txtCodTratTrib = new JTextFieldPad( 0, 2, 0 );

	private JTextFieldFK txtDescTratTrib = new JTextFieldFK( 0, 60, 0 );

	private JTextFieldPad txtAliqFisc = new JTextFieldPad( 8, 6, 2 );

	private JTextFieldPad txtRedFisc = new JTextFieldPad( 8, 6, 2 );

	private JTextFieldPad txtAliqIPIFisc = new JTextFieldPad( 8, 6, 2 );

	private ListaCampos lcUF = new ListaCampos( this );

	private ListaCampos lcTratTrib = new ListaCampos( this );

	public FCLFiscal2() {

		super();
		setTitulo( "Exceções da Classificação Fiscal" );
		setAtribos( 50, 50, 600, 420 );
		setAltCab( 70 );
		setAltDet( 110 );

		lcUF.setUsaME( false );
		montaFK( lcUF, txtSiglaUF, txtNomeUF, "SiglaUF", "NomeUF", "UF", "Nome do estado", "UF", "SG" );
		lcUF.setQueryCommit( false );

		montaFK( lcTratTrib, txtCodTratTrib, txtDescTratTrib, "CodTratTrib", "DescTratTrib", "Trat.", "Tratamento tributário", "TRATTRIB", "LF" );
		lcTratTrib.setQueryCommit( false );

		// Cabeçalho: a classificação, só para consulta.
		setPainel( new JPanelPad(), pnCliCab );
		adicCampo( txtCodFisc, 7, 20, 110, 20, "CodFisc", "Cód.cl.fisc.", (byte) 1, true );
		adicCampo( txtDescFisc, 120, 20, 440, 20, "DescFisc", "Descrição da classificação fiscal", (byte) -3, false );
		// The description is loaded with the classification and is only shown, not typed here.
		txtDescFisc.setAtivo( false );
		setListaCampos( false, "CLFISCAL", "LF" );
		// Inserts are turned off and the first three header navigator buttons are disabled, so the
		// classification is chosen through exec rather than created on this screen.
		lcCampos.setQueryInsert( false );
		nav.setAtivo( 0, false );
		nav.setAtivo( 1, false );
		nav.setAtivo( 2, false );

		setPainel( new JPanelPad(), pnDet );
		// From here on, adicCampo binds fields to lcDet and the footer navigator, so every field
		// below belongs to the exception rows.
		setListaCampos( lcDet );
		setNavegador( navRod );
		adicCampo( txtCodItFisc, 7, 20, 60, 20, "CodItFisc", "Item", (byte) 1, true );
		adicCampo( txtSiglaUF, 70, 20, 40, 20, "SiglaUF", "UF", (byte) 2, txtNomeUF, true );
		adicDescFK( txtNomeUF, 113, 20, 180, 20, "NomeUF", "Nome do estado" );
		adicCampo( txtCodTratTrib, 296, 20, 50, 20, "CodTratTrib", "Trat.", (byte) 2, txtDescTratTrib, false );
		adicDescFK( txtDescTratTrib, 349, 20, 211, 20, "DescTratTrib", "Tratamento tributário" );
		adicCampo( txtAliqFisc, 7, 60, 100, 20, "AliqFisc", "% ICMS", (byte) -3, false );
		adicCampo( txtRedFisc, 110, 60, 100, 20, "RedFisc", "% Redução", (byte) -3, false );
		adicCampo( txtAliqIPIFisc, 213, 60, 100, 20, "AliqIPIFisc", "% IPI", (byte) -3, false );
		setListaCampos( true, "ITCLFISCAL", "LF" );
		lcDet.setQueryInsert( false );
		montaTab();

	}

	/**
	 * Abre as exceções da classificação do código dado.
	 */
	public void exec( String sCodFisc ) {

		// A null code becomes empty, and the code is trimmed so that spaces passed by the caller
		// don't break the key match before loading.
		txtCodFisc.setVlrString( sCodFisc == null ? "" : sCodFisc.trim() );
		lcCampos.carregaDados();

	}

	public void setConexao( Connection cn ) {

		// lcUF and lcTratTrib are separate from the screen's own field lists, so each one is given
		// the same connection explicitly.
		super.setConexao( cn );
		lcUF.setConexao( cn );
		lcTratTrib.setConexao( cn );

	}
}
