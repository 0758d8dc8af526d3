/*
 * Builds a report of raw-material collection records for one month and year and, optionally, one
 * supplier, printed either as a text report or through a Jasper layout. The constructor lays out
 * the fields and fills month and year with today's values, and the focus handlers refill or check
 * them afterwards. imprimir validates the period, builds the query with optional filters and binds
 * the parameters in the same order. It then passes the open result set to imprimeTexto or
 * imprimeGrafico, depending on rgTipo. iQtdDias is set in imprimir and read by both the SQL and
 * the Jasper parameters, so it must be computed before either report runs.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.EPrinterJob;
import erp.telas.ERelatorio;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.SwingConstants;

import net.sf.jasperreports.engine.JasperPrintManager;

import org.freedom.componentes.GuardaCampo;
import org.freedom.componentes.ImprimeOS;
import org.freedom.componentes.JLabelPad;
import org.freedom.componentes.JRadioGroup;
import org.freedom.componentes.JTextFieldFK;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;

/**
 * Tela de relatório de coleta de matéria-prima.
 */

public class ERColetaProdM1 extends ERelatorio implements FocusListener {

	private static final long serialVersionUID = 1L;

	/**
	 * Month and year filter; both are prefilled in the constructor and refilled or range-checked
	 * by the focus handlers.
	 */
	private JTextFieldPad txtMes = new JTextFieldPad(4, 2, 0);
	private JTextFieldPad txtAno = new JTextFieldPad(0, 4, 0);

	/**
	 * Supplier code, a foreign key resolved through lcFor; when it holds text, imprimir adds a
	 * supplier filter to the query.
	 */
	private JTextFieldPad txtCodFor = new JTextFieldPad( 4, 10, 0 );
	/**
	 * Filled by the lcFor lookup; shown on screen and copied into the report header when a
	 * supplier is filtered.
	 */
	private JTextFieldFK txtRazFor = new JTextFieldFK( 0, 40, 0 );
	/**
	 * Registered with lcFor so the lookup loads them, but none of these fields is placed on the
	 * screen.
	 */
	private JTextFieldFK txtNomeFor = new JTextFieldFK( 0, 50, 0 );
	private JTextFieldPad txtPessoaFor = new JTextFieldPad( 0, 1, 0 );
	private JTextFieldFK txtCidFor = new JTextFieldFK( 0, 30, 0 );
	private JTextFieldFK txtEstFor = new JTextFieldFK( 0, 2, 0 );
	private JTextFieldFK txtEmailFor = new JTextFieldFK( 0, 80, 0 );
	private JTextFieldFK txtCnpjFor = new JTextFieldFK( 0, 14, 0 );
	private JTextFieldFK txtInscFor = new JTextFieldFK( 0, 20, 0 );
	private JTextFieldFK txtCpfFor = new JTextFieldFK( 0, 11, 0 );
	private JTextFieldFK txtRgFor = new JTextFieldFK( 0, 10, 0 );

	/**
	 * Lookup of the FORNECED table restricted to active suppliers; it gets its connection in
	 * setConexao.
	 */
	private ListaCampos lcFor = new ListaCampos( this );

	/**
	 * Labels and values are paired by index, so the first label maps to the first value.
	 */
	private Vector<String> vLabs1 = new Vector<>();
	private Vector<String> vVals1 = new Vector<>();

	private Vector<String> vLabs2 = new Vector<>();
	private Vector<String> vVals2 = new Vector<>();

	/**
	 * rgTipo chooses text ("T") or graphic ("G") output, and rgModelo chooses which Jasper layout
	 * the graphic output uses.
	 */
	private JRadioGroup<?, ?> rgTipo = null;
	private JRadioGroup<?, ?> rgModelo = null;

	private String sCodProd = "CODPROD";
	
	/**
	 * Number of days in the chosen month, used as the divisor for the daily litre average and
	 * passed to the Jasper report.
	 */
	private Integer iQtdDias = 0;

	public ERColetaProdM1() {

		setTitulo( "Relatório de Coleta de Matéria-Prima" );
		setAtribos( 50, 50, 350, 260 );

		lcFor.add( new GuardaCampo( txtCodFor, "CodFor", "Cód.Fornec.", (byte) 1, false ) );
		lcFor.add( new GuardaCampo( txtRazFor, "RazFor", "Razão Social do Fornecedor", (byte) -3, false ) );
		lcFor.add( new GuardaCampo( txtNomeFor, "NomeFor", "Nome do Fornecedor", (byte) -3, false ) );
		lcFor.add( new GuardaCampo( txtCidFor, "CidFor", "Cidade", (byte) -3, false ) );
		lcFor.add( new GuardaCampo( txtEstFor, "UFFor", "UF", (byte) -3, false ) );
		lcFor.add( new GuardaCampo( txtCnpjFor, "CnpjFor", "CNPJ", (byte) -3, false ) );
		lcFor.add( new GuardaCampo( txtInscFor, "InscFor", "IE", (byte) -3, false ) );
		lcFor.add( new GuardaCampo( txtCpfFor, "CpfFor", "CPF", (byte) -3, false ) );
		lcFor.add( new GuardaCampo( txtRgFor, "RgFor", "RG", (byte) -3, false ) );
		lcFor.add( new GuardaCampo( txtPessoaFor, "PessoaFor", "Pessoa", (byte) -3, false ) );
		lcFor.add( new GuardaCampo( txtEmailFor, "EmailFor", "Email", (byte) -3, false ) );
		// Ties the code field to lcFor, so typing a code loads the read-only supplier fields
		// registered above.
		txtCodFor.setTabelaExterna( lcFor );
		txtCodFor.setNomeCampo( "CodFor" );
		txtCodFor.setFK( true );
		lcFor.setReadOnly( true );

		lcFor.montaSql( false, "FORNECED", "CP" );
		lcFor.setWhereAdic( "ATIVOFOR='S'" );

		vLabs1.addElement( "Texto" );
		vLabs1.addElement( "Gráfico" );
		vVals1.addElement( "T" );
		vVals1.addElement( "G" );
		// Graphic output is the default.
		rgTipo = new JRadioGroup<String, String>( 1, 2, vLabs1, vVals1 );
		rgTipo.setVlrString( "G" );
		
		vLabs2.addElement( "Financeiro" );
		vLabs2.addElement( "Quantitativo" );
		vVals2.addElement( "1" );
		vVals2.addElement( "2" );
		// Financiero ("1") is the default, which selects the M3 layout in imprimeGrafico.
		rgModelo = new JRadioGroup<String, String>( 1, 2, vLabs2, vVals2 );
		rgModelo.setVlrString( "1" );
		
		JLabelPad lbLinha = new JLabelPad();
		lbLinha.setBorder( BorderFactory.createEtchedBorder() );
		JLabelPad lbPeriodo = new JLabelPad( "Período:", SwingConstants.CENTER );
		lbPeriodo.setOpaque( true );
		// The caption is added before the etched-border label so it sits over the top edge of the
		// frame drawn around month and year.
		adic( lbPeriodo, 7, 0, 80, 20 );
		adic( lbLinha, 5, 10, 300, 45 );

		adic( new JLabelPad( "Mês:" ), 10, 22, 30, 20 );
		adic( txtMes, 40, 22, 97, 20 );
		adic( new JLabelPad( "Ano:" ), 140, 22, 37, 20 );
		adic( txtAno, 180, 22, 100, 20 );

		adic( new JLabelPad( "Cód.Fornec." ), 7, 50, 280, 20 );
		adic( txtCodFor, 7, 70, 70, 20 );
		adic( new JLabelPad( "Razão Social do Fornecedor" ), 80, 50, 280, 20 );
		adic( txtRazFor, 80, 70, 225, 20 );

		adic( rgTipo, 7, 95, 300, 30 );
		adic( rgModelo, 7, 130, 300, 30 );

		txtMes.addFocusListener( this );
		txtAno.addFocusListener( this );

		// java.sql.Date.toString yields yyyy-mm-dd, so after splitting on "-", index 0 is the year
		// and index 1 is the two-digit month.
		String[] sDataAtual = new Date( System.currentTimeMillis() ).toString().split( "-" );
		txtMes.setVlrString( sDataAtual[ 1 ] );
		txtAno.setVlrString( sDataAtual[ 0 ] );
	}

	public void imprimir( boolean bVisualizar ) {

		// Month and year must be given together or left empty together; a half-filled period stops
		// here with a message and focus on the missing field.
		if ( ( txtMes.getVlrString().length() > 0 ) && ( txtAno.getVlrString().length() == 0 ) ) {
			Funcoes.mensagemInforma( this, "Informe o ano de referência." );
			txtAno.requestFocus();
			return;
		}
		else if ( ( txtMes.getVlrString().length() == 0 ) && ( txtAno.getVlrString().length() > 0 ) ) {
			Funcoes.mensagemInforma( this, "Informe o mês de referência." );
			txtMes.requestFocus();
			return;
		}

		StringBuilder sSQL = new StringBuilder();
		StringBuilder sWhere = new StringBuilder();
		StringBuilder sCab = new StringBuilder();

		ResultSet rs = null;
		PreparedStatement ps = null;
		int iparam = 1;
		
		iQtdDias = Funcoes.getDiasNoMes(txtMes.getVlrInteger(), txtAno.getVlrInteger());

		// Placeholder order matters: company and branch come first, then month and year, then the
		// three supplier keys, and the binding below follows the same order. strZero pads the
		// month, so "3" appears as "03" in the header.
		if ( txtMes.getVlrString().length() > 0 ) {
			sWhere.append( " AND CP.MES=? AND CP.ANO=? " );
			sCab.append( "Referência: " + Funcoes.strZero( txtMes.getVlrString(), 2 ) + "/" + txtAno.getVlrString() );
		}
		if ( txtCodFor.getText().trim().length() > 0 ) {
			sWhere.append( " AND CP.CODEMPFR=? AND CP.CODFILIALFR=? AND CP.CODFOR = ? " );
			// When both filters apply, they are joined with " / " in the header.
			sCab.append( ( sCab.length() > 0 ? " / " : "" ) + "Fornecedor: " + txtRazFor.getVlrString() );
		}

		sSQL.delete( 0, sSQL.length() );
		sSQL.append( "SELECT F.CODFOR, F.RAZFOR, F.OBSFOR, F.PESSOAFOR, F.CNPJFOR, F.CPFFOR, F.CODBANCO, F.AGENCIABANCO, F.CONTABANCO, " );
		sSQL.append( "CP.TOTALLITROS, CP.PRECOUNITARIO, PRECOPRIMQUIN, PRECOSEGUQUIN, COALESCE(CP.VLRTOTAL,0) AS VLRTOTAL, COALESCE(CP.VLRCOMPRAS,0) VLRCOMPRAS, " );
		sSQL.append( "COALESCE(CP.VLRADIANTAMENTO,0) VLRADIANTAMENTO, CP.TOTALPRIMQUIN, CP.TOTALSEGUQUIN, CP.INSFUNRURAL, CP.CODCOLETA, COALESCE(CP.VLRFUNRURAL,0) AS VLRFUNRURAL, " );
		// Each fortnight total is divided by 15.0 to give a daily average, and the decimal literal
		// keeps the division from being integer-only. A null or zero total yields NULL instead of
		// a zero average.
		sSQL.append( "CASE " );
		sSQL.append( "  WHEN COALESCE(CP.TOTALPRIMQUIN,0) > 0 THEN CP.TOTALPRIMQUIN / 15.0 " );
		sSQL.append( "  ELSE NULL " );
		sSQL.append( "END AS MEDIAPRIMQUIN, " );
		sSQL.append( "CASE " );
		sSQL.append( "  WHEN COALESCE(CP.TOTALSEGUQUIN,0) > 0 THEN CP.TOTALSEGUQUIN / 15.0 " );
		sSQL.append( "  ELSE NULL " );
		sSQL.append( "END AS MEDIASEGUQUIN, " );
		// Example: 3000 litres in a 30-day month gives 100 in MEDIALITROS, and rows with no litres
		// get NULL.
		sSQL.append( "CASE " );
		// Média diária de litros conforme a quantidade de dias do mês informado
		sSQL.append( "  WHEN CP.TOTALLITROS > 0 THEN (CP.TOTALLITROS / "+iQtdDias.toString()+" ) " );
		sSQL.append( "  ELSE NULL " );
		sSQL.append( "END AS MEDIALITROS " );
		sSQL.append( "FROM CPCOLETAPROD CP " );
		// Suppliers are matched on company, branch and code together.
		sSQL.append( "INNER JOIN CPFORNECED F ON CP.CODFOR=F.CODFOR AND CP.CODFILIALFR=F.CODFILIAL AND CP.CODEMPFR=F.CODEMP " );
		sSQL.append( "WHERE CP.CODEMP=? AND CP.CODFILIAL=? " );
		sSQL.append( sWhere.toString() );

		try {
			ps = con.prepareStatement( sSQL.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY );
			ps.setInt( iparam++, Aplicativo.iCodEmp );
			ps.setInt( iparam++, ListaCampos.getMasterFilial( "CPCOLETAPROD" ) );

			// These conditions must mirror the ones that appended the WHERE clauses, or the
			// parameter indexes shift and bind to the wrong placeholders.
			if ( txtMes.getVlrString().length() > 0 ) {
				ps.setInt( iparam++, txtMes.getVlrInteger() );
				ps.setInt( iparam++, txtAno.getVlrInteger() );
			}

			if ( txtCodFor.getText().trim().length() > 0 ) {
				ps.setInt( iparam++, lcFor.getCodEmp() );
				ps.setInt( iparam++, lcFor.getCodFilial() );
				ps.setInt( iparam++, txtCodFor.getVlrInteger() );
			}

			rs = ps.executeQuery();

			// Any other rgTipo value leaves the query executed but produces no report.
			if ( "T".equals( rgTipo.getVlrString() ) ) {
				imprimeTexto( rs, bVisualizar, sCab.toString() );
			}
			else if ( "G".equals( rgTipo.getVlrString() ) ) {
				imprimeGrafico( rs, bVisualizar, sCab.toString() );
			}
		} catch ( SQLException e ) {
			e.printStackTrace();
			Funcoes.mensagemErro( this, "Erro ao consultar a tabela de Coleta de Produtos!\n" + e.toString(), true, con, e );
		}
	}
	
	/**
	 * Prints one line per result row with a boxed column header on every page. It sums every money
	 * and litre column into grand totals, then previews or prints. Preview or print still runs
	 * after a caught error, showing whatever was written.
	 */
	public void imprimeTexto( ResultSet rs, boolean bVisualizar, String sCab ) {

		ImprimeOS imp = new ImprimeOS( "", con );

		// One line is kept free so the closing border can be printed before a page break.
		int linPag = imp.verifLinPag() - 1;
		// 135 dashes plus the two corner characters give the 137-column box used for every border
		// line.
		String sLinhaFina = Funcoes.replicate( "-", 135 );

		BigDecimal bTotLitros = BigDecimal.ZERO;
		BigDecimal bTotVlrBruto = BigDecimal.ZERO;
		BigDecimal bTotAdiant = BigDecimal.ZERO;
		BigDecimal bTotCompras = BigDecimal.ZERO;
		BigDecimal bTotFunrural = BigDecimal.ZERO;
		BigDecimal bTotVlrLiq = BigDecimal.ZERO;

		try {

			imp.montaCab();
			imp.setTitulo( "Relatório de Coleta de Matéria-Prima" );
			imp.addSubTitulo( sCab );
			imp.limpaPags();

			while ( rs.next() ) {

				// A header is needed on the very first line (row 0) and whenever the page is full.
				// A full page first has its box closed, is ejected and increments the page count.
				if ( ( imp.pRow() >= linPag ) || ( imp.pRow() == 0 ) ) {

					if ( imp.pRow() >= linPag ) {
						imp.pulaLinha( 1, imp.comprimido() );
						imp.say( 0, "+" + sLinhaFina + "+" );
						imp.eject();
						imp.incPags();
					}
					imp.impCab( 136, true );
					imp.say( 0, imp.comprimido() );

					imp.say( 0, "+" + sLinhaFina + "+" );
					imp.pulaLinha( 1, imp.comprimido() );
					imp.say( 0, "| Fornecedor" );
					imp.say( 42, "Pr.Unit" );
					imp.say( 50, "     Qtd.Litros" );
					imp.say( 66, "     Vlr.Bruto" );
					imp.say( 81, "     Adiantam." );
					imp.say( 96, "       Compras" );
					imp.say( 111, "      Funrural" );
					imp.say( 125, "      Vlr.Liq" );
					imp.say( 135, "|" );
					imp.pulaLinha( 1, imp.comprimido() );
					imp.say( 0, "|" + sLinhaFina + "|" );
				}
				
				// Null amounts become zero, so the subtraction and the running totals below never
				// see null. The query already applies COALESCE to the money columns but not to
				// TOTALLITROS.
				BigDecimal vlrBruto = rs.getBigDecimal( "VLRTOTAL" ) != null ? rs.getBigDecimal( "VLRTOTAL" ) : BigDecimal.ZERO;
				BigDecimal vlrAdiant = rs.getBigDecimal( "VLRADIANTAMENTO" ) != null ? rs.getBigDecimal( "VLRADIANTAMENTO" ) : BigDecimal.ZERO;
				BigDecimal vlrCompr = rs.getBigDecimal( "VLRCOMPRAS" ) != null ? rs.getBigDecimal( "VLRCOMPRAS" ) : BigDecimal.ZERO;
				BigDecimal vlrFunr = rs.getBigDecimal( "VLRFUNRURAL" ) != null ? rs.getBigDecimal( "VLRFUNRURAL" ) : BigDecimal.ZERO;
				BigDecimal qtdLitros = rs.getBigDecimal( "TOTALLITROS" ) != null ? rs.getBigDecimal( "TOTALLITROS" ) : BigDecimal.ZERO;
				// Net value is gross minus advance, purchases and Funrural, e.g. 1000 − 200 − 50 −
				// 15 = 735.
				BigDecimal vlrLiq = vlrBruto.subtract( vlrAdiant ).subtract( vlrCompr ).subtract( vlrFunr );

				imp.pulaLinha( 1, imp.comprimido() );
				// The supplier name is cut to 40 characters so it ends before the price column at
				// 42.
				imp.say( 0,  "| " + Funcoes.truncate( rs.getString( "RAZFOR" ).trim(), 40 ) );
				imp.say( 42, Funcoes.strDecimalToStrCurrency( 7, 2, rs.getString( "PRECOUNITARIO" ) ) );
				imp.say( 50, Funcoes.strDecimalToStrCurrency( 15, 3, qtdLitros.toString() ) );
				imp.say( 66, Funcoes.strDecimalToStrCurrency( 14, 2, vlrBruto.toString() ) );
				imp.say( 81, Funcoes.strDecimalToStrCurrency( 14, 2, vlrAdiant.toString() ) );
				imp.say( 96, Funcoes.strDecimalToStrCurrency( 14, 2, vlrCompr.toString() ) );
				imp.say( 111, Funcoes.strDecimalToStrCurrency( 13, 2, vlrFunr.toString() ) );
				imp.say( 125, Funcoes.strDecimalToStrCurrency( 12, 2, vlrLiq.toString() ) );
				imp.say( 135, "|" );
				
				// Totals add the same null-safe values printed on the line, so the totals row
				// matches the sum of the lines.
				bTotLitros = bTotLitros.add( qtdLitros );
				bTotVlrBruto = bTotVlrBruto.add( vlrBruto );
				bTotAdiant = bTotAdiant.add( vlrAdiant );
				bTotCompras = bTotCompras.add( vlrCompr );
				bTotFunrural = bTotFunrural.add( vlrFunr );
				bTotVlrLiq = bTotVlrLiq.add( vlrLiq );

			}
			// The totals row is written even when the query returned no rows, in which case it
			// shows all zeros.
			imp.pulaLinha( 1, imp.comprimido() );
			imp.say( 0, "|" + sLinhaFina + "|" );
			imp.pulaLinha( 1, imp.comprimido() );
			imp.say( 0, "| T O T A I S  G E R A I S" );
			imp.say( 50, Funcoes.strDecimalToStrCurrency( 15, 3, bTotLitros.toString() ) );
			imp.say( 66, Funcoes.strDecimalToStrCurrency( 14, 2, bTotVlrBruto.toString() ) );
			imp.say( 81, Funcoes.strDecimalToStrCurrency( 14, 2, bTotAdiant.toString() ) );
			imp.say( 96, Funcoes.strDecimalToStrCurrency( 14, 2, bTotCompras.toString() ) );
			imp.say( 111, Funcoes.strDecimalToStrCurrency( 13, 2, bTotFunrural.toString() ) );
			imp.say( 125, Funcoes.strDecimalToStrCurrency( 12, 2, bTotVlrLiq.toString() ) );
			imp.say( 135, "|" );

			imp.pulaLinha( 1, imp.comprimido() );
			imp.say( 0, "+" + sLinhaFina + "+" );
			imp.eject();
			imp.fechaGravacao();

			// The work is committed only when the connection is not in auto-commit mode.
			if ( !con.getAutoCommit() ) {
				con.commit();
			}
		} catch ( Exception err ) {
			Funcoes.mensagemErro( this, "Erro ao gerar relatório de texto!", true, con, err );
			err.printStackTrace();
		}
		if ( bVisualizar ) {
			imp.preview( this );
		}
		else {
			imp.print();
		}
	}
	

	/**
	 * Passes the open result set and a parameter map to a compiled Jasper report chosen by
	 * rgModelo, then shows it in a dialog or sends it to the printer.
	 */
	private void imprimeGrafico( ResultSet rs, boolean bVisualizar, String sCab ) {

		EPrinterJob dlGr = null;
		HashMap<String, Object> hParam = new HashMap<String, Object>();

		hParam.put( "CODEMP", Aplicativo.iCodEmp );
		hParam.put( "CODFILIAL", ListaCampos.getMasterFilial( "CPCOLETAPROD" ) );
		hParam.put( "RAZAOEMP", Aplicativo.sEmpSis );
		hParam.put( "FILTROS", sCab );
		// The same day count used in the SQL average is given to the layout.
		hParam.put( "QTDDIAS", iQtdDias );

		// "1" (Financeiro) selects the M3 layout and "2" (Quantitativo) selects the M2 layout.
		if ( "1".equals( rgModelo.getVlrString() ) ) {
			dlGr = new EPrinterJob( "/erp/relatorios/producao/RRecMatPrimaM3.jasper", "Recebimento de Matéria-Prima M3", sCab, rs, hParam, this );
		}
		else if ( "2".equals( rgModelo.getVlrString() ) ) {
			dlGr = new EPrinterJob( "/erp/relatorios/producao/RRecMatPrimaM2.jasper", "Recebimento de Matéria-Prima M2", sCab, rs, hParam, this );
		}
		
		if ( bVisualizar ) {
			dlGr.setVisible( true );
		}
		else {
			try {
				// The true flag makes JasperPrintManager show the system print dialog before
				// printing.
				JasperPrintManager.printReport( dlGr.getRelatorio(), true );
			} catch ( Exception err ) {
				Funcoes.mensagemErro( this, "Erro na impressão do relatório!" + err.getMessage(), true, con, err );
				err.printStackTrace();
			}
		}
	}		

	/**
	 * Forwards the connection to lcFor as well, so the supplier lookup can run against the same
	 * database.
	 */
	public void setConexao( Connection cn ) {

		super.setConexao( cn );
		lcFor.setConexao( cn );
	}

	/**
	 * An empty month or year field is refilled with the current value when it gets focus, using
	 * the same yyyy-mm-dd split as the constructor.
	 */
	public void focusGained( FocusEvent fevt ) {

		if ( ( fevt.getSource() == txtMes ) && ( txtMes.getVlrString().length() == 0 ) ) {
			String[] sDataAtual = new Date( System.currentTimeMillis() ).toString().split( "-" );
			txtMes.setVlrString( sDataAtual[ 1 ] );
		}
		else if ( ( fevt.getSource() == txtAno ) && ( txtAno.getVlrString().length() == 0 ) ) {
			String[] sDataAtual = new Date( System.currentTimeMillis() ).toString().split( "-" );
			txtAno.setVlrString( sDataAtual[ 0 ] );
		}
	}

	/**
	 * When focus leaves, a month above 12 or below 0, or a year outside 2015 to 2030, is cleared
	 * with an error message and focus is sent back to that field.
	 */
	public void focusLost( FocusEvent fevt ) {

		if ( ( fevt.getSource() == txtMes ) && ( txtMes.getVlrString().length() > 0 ) ) {
			if ( ( txtMes.getVlrInteger() < 0 ) || ( txtMes.getVlrInteger() > 12 ) ) {
				Funcoes.mensagemErro( this, "Informação do mês inválida! Digite o valor correspondente ao mês." );
				txtMes.setVlrString( "" );
				txtMes.requestFocus();
			}
		}
		else if ( ( fevt.getSource() == txtAno ) && ( txtAno.getVlrString().length() > 0 ) ) {
			if ( ( txtAno.getVlrInteger() < 2015 ) || ( txtAno.getVlrInteger() > 2030 ) ) {
				Funcoes.mensagemErro( this, "Informação do ano inválida! Digite o valor correspondente ao ano com quatro dígitos." );
				txtAno.setVlrString( "" );
				txtAno.requestFocus();
			}
		}
	}
}
