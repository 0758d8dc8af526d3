/*
 * Maintains tax classifications in LFCLFISCAL and produces a listing of them. The constructor
 * wires the NCM and tax-treatment lookups, builds the origin combo from nine fixed entries, lays
 * out the fields and places the Excel button next to the print buttons. Printing, preview and the
 * spreadsheet all rely on sqlListagem, which builds the query and also fills the parameter list
 * and the filter text. The report gets the SQL with the values already inlined, while the export
 * binds them into a PreparedStatement. actionPerformed routes the three buttons and passes every
 * other event to the base form.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.EDados;
import erp.telas.EPrinterJob;

import java.awt.event.ActionEvent;
import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.JButton;

import net.sf.jasperreports.engine.JasperPrintManager;

import org.freedom.bmps.Icone;
import org.freedom.componentes.JCheckBoxPad;
import org.freedom.componentes.JComboBoxPad;
import org.freedom.componentes.JTextFieldFK;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;

/**
 * Cadastro de classificações fiscais (LFCLFISCAL): NCM, origem, tratamento tributário e
 * alíquotas de ICMS e IPI. A listagem (impressão e planilha Excel) traz as classificações ativas,
 * filtradas pela NCM e pelo tratamento tributário quando estão preenchidos.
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

	private JButton btExcel = new JButton( Icone.novo( "btExcel1.png" ) );

	public ECLFiscal() {

		super();
		setTitulo( "Cadastro de Classificações Fiscais" );
		setAtribos( 50, 50, 560, 250 );

		lcNCM.setUsaME( false );
		montaFK( lcNCM, txtCodNCM, txtDescNCM, "CodNCM", "DescNCM", "Cód.NCM", "Descrição da NCM", "NCM", "LF" );
		lcNCM.setQueryCommit( false );

		montaFK( lcTratTrib, txtCodTratTrib, txtDescTratTrib, "CodTratTrib", "DescTratTrib", "Cód.t.trib.", "Descrição do tratamento tributário", "TRATTRIB", "LF" );
		lcTratTrib.setQueryCommit( false );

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
		// Values are the digits 0 to 8, in the same order as the labels, so the label at index i
		// stores the value i. A new origin needs both a new label and a higher loop bound.
		for ( int i = 0; i <= 8; i++ )
			vVals.addElement( String.valueOf( i ) );
		cbOrigFisc = new JComboBoxPad( vLabs, vVals, 0, 1, 0 );
		// A new record starts as active, with the box holding S.
		cbAtivoFisc.setVlrString( "S" );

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

		btExcel.setToolTipText( "Exporta a listagem para Excel" );
		adic( btExcel, 443, 135, 30, 30 );
		// Print and preview are enabled, and all three buttons report to this form's
		// actionPerformed, which tells them apart by event source.
		setImprimir( true );
		btImp.addActionListener( this );
		btPrevimp.addActionListener( this );
		btExcel.addActionListener( this );

	}

	/** A consulta da listagem, com as colunas que a planilha lê; os valores dos filtros vão para params. */
	private String sqlListagem( ParamsSql params, StringBuilder filtros ) {

		// The CAST(NULL ...) columns are typed and always empty. They keep the column set fixed
		// for the spreadsheet even where no source column feeds them.
		StringBuilder sql = new StringBuilder( "SELECT C.CODFISC, C.CODNCM NCM, N.DESCNCM DESCRICAONCM, CN.CEST, C.TIPOFISC, C.CODTRATTRIB SITTRIB, C.CSOSN, " );
		sql.append( "C.ALIQFISC ALIQICMS, C.TPREDICMSFISC TPREDICMS, C.REDFISC REDICMS, CN.MARGEMVLAGR MARGVLRAGREG, CAST( NULL AS CHAR(1) ) INCIDEFCP, " );
		sql.append( "C.ORIGFISC ORIGEM, C.CODREGRA, C.ALIQIPIFISC ALIQIPI, C.CSTPISENT, CAST( NULL AS NUMERIC(9,2) ) ALIQPISENT, C.CSTPISSAI, " );
		sql.append( "CAST( NULL AS NUMERIC(9,2) ) ALIQPISSAI, C.CSTCOFINSENT, CAST( NULL AS NUMERIC(9,2) ) ALIQCOFINSENT, C.CSTCOFINSSAI, " );
		sql.append( "CAST( NULL AS NUMERIC(9,2) ) ALIQCOFINSSAI, T.CODNATREC, T.DESCNATREC, C.CODMENS " );
		sql.append( "FROM LFCLFISCAL C LEFT JOIN LFNCM N ON N.CODNCM=C.CODNCM " );
		// Only the CEST row flagged PADRAO='S' is joined. If one NCM has several flagged rows, its
		// classification appears once per row. An NCM with no flagged row is still listed, with an
		// empty CEST.
		sql.append( "LEFT JOIN LFCESTNCM CN ON CN.CODNCM=C.CODNCM AND CN.PADRAO='S' " );
		sql.append( "LEFT JOIN SPTABNATREC T ON T.CODTABNATREC=C.CODTABNATREC " );
		// Only active classifications of the current company and branch are listed.
		sql.append( "WHERE C.CODEMP=? AND C.CODFILIAL=? AND C.ATIVOFISC='S' " );
		// Parameters must be added in the same order as the '?' marks, which is why each filter
		// appends its condition and its value together. Example: with NCM 12345678 and no
		// treatment, the parameters are company, branch, 12345678, and the filter text is 'NCM:
		// 12345678  '.
		params.add( Aplicativo.iCodEmp ).add( ListaCampos.getMasterFilial( "LFCLFISCAL" ) );
		// A blank field adds no condition, so with both fields blank every active classification
		// is listed.
		if ( txtCodNCM.getVlrString().trim().length() > 0 ) {
			sql.append( "AND C.CODNCM=? " );
			params.add( txtCodNCM.getVlrString().trim() );
			filtros.append( "NCM: " ).append( txtCodNCM.getVlrString().trim() ).append( "  " );
		}
		if ( txtCodTratTrib.getVlrString().trim().length() > 0 ) {
			sql.append( "AND C.CODTRATTRIB=? " );
			params.add( txtCodTratTrib.getVlrString().trim() );
			filtros.append( "TRAT.TRIB.: " ).append( txtCodTratTrib.getVlrString().trim() ).append( "  " );
		}
		sql.append( "ORDER BY C.CODNCM, C.CODFISC" );
		return sql.toString();

	}

	/** O relatório roda a consulta ele mesmo, por isso a recebe com os valores no lugar dos '?'. */
	private void imprimir( boolean bVisualizar ) {

		ParamsSql params = new ParamsSql();
		StringBuilder filtros = new StringBuilder();
		HashMap<String, Object> hParam = new HashMap<String, Object>();
		// sqlListagem runs first inside this line. That fills params and filtros before comValores
		// replaces the marks and before filtros is read on the next line.
		hParam.put( "SQL", params.comValores( sqlListagem( params, filtros ) ) );
		EPrinterJob dlGr = new EPrinterJob( "/erp/relatorios/fiscal/ClassFiscal.jasper", "Classificações Fiscais", filtros.toString(), this, hParam, con );
		// With no report object, the method returns without preview or print.
		if ( dlGr.getRelatorio() == null ) {
			return;
		}
		if ( bVisualizar ) {
			dlGr.setVisible( true );
		}
		else {
			try {
				// The report is printed through JasperPrintManager with the print dialog shown,
				// because the second argument is true.
				JasperPrintManager.printReport( dlGr.getRelatorio(), true );
			}
			catch ( Exception err ) {
				Funcoes.mensagemErro( this, "Erro ao imprimir as classificações fiscais!\n" + err.getMessage(), true, con, err );
			}
		}

	}

	private void exportaExcel() {

		ParamsSql params = new ParamsSql();
		StringBuilder filtros = new StringBuilder();
		// The statement is prepared from sqlListagem before liga binds params from index 1, so the
		// list is already filled. Try-with-resources closes the statement and the result set even
		// when the spreadsheet fails.
		try ( PreparedStatement ps = con.prepareStatement( sqlListagem( params, filtros ) ) ) {
			params.liga( ps, 1 );
			try ( ResultSet rs = ps.executeQuery() ) {
				// ExportaClassFiscalXlsx reads the rows and the filter text and returns the
				// written file, whose full path is then shown.
				File arquivo = ExportaClassFiscalXlsx.gera( con, rs, filtros.toString() );
				Funcoes.mensagemInforma( this, "Planilha gravada em:\n" + arquivo.getAbsolutePath() );
			}
		}
		catch ( Exception err ) {
			Funcoes.mensagemErro( this, "Erro ao gerar a planilha das classificações fiscais!\n" + err.getMessage(), true, con, err );
		}

	}

	public void actionPerformed( ActionEvent evt ) {

		// Preview and print share imprimir, and the flag says which button was pressed.
		if ( evt.getSource() == btImp || evt.getSource() == btPrevimp ) {
			imprimir( evt.getSource() == btPrevimp );
		}
		else if ( evt.getSource() == btExcel ) {
			exportaExcel();
		}
		else {
			super.actionPerformed( evt );
		}

	}

	/**
	 * Abre a classificação do código dado; código vazio abre um registro novo.
	 */
	public void exec( String sCodFisc ) {

		// A null or blank code puts the form into insert mode. Otherwise the trimmed code goes
		// into the key field and the record is loaded.
		if ( sCodFisc == null || sCodFisc.trim().length() == 0 ) {
			lcCampos.insert( true );
		}
		else {
			txtCodFisc.setVlrString( sCodFisc.trim() );
			lcCampos.carregaDados();
		}

	}

	/**
	 * Both lookups receive the form's connection, so the NCM and treatment descriptions can be
	 * loaded.
	 */
	public void setConexao( Connection cn ) {

		super.setConexao( cn );
		lcNCM.setConexao( cn );
		lcTratTrib.setConexao( cn );

	}
}
