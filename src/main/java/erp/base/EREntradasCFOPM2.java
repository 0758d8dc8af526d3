/*
 * Builds the screen and output for a purchases-by-CFOP summary report. The user picks which
 * purchase date the period filters on, the period itself, output as a Jasper report or a
 * spreadsheet, and whether to restrict to purchase movements and show cancelled ones. imprimir
 * checks the period, assembles and runs one grouped query, and hands the open ResultSet to
 * imprimirGrafico or imprimirExcel, closing it only after they return. The constructor calls
 * montaTela, which lays out the fields and defaults the period to the previous calendar month;
 * leaving the start date refills the end date with the last day of that month.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.EPrinterJob;
import erp.telas.ERelatorio;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.BorderFactory;

import net.sf.jasperreports.engine.JasperPrintManager;

import org.freedom.componentes.JCheckBoxPad;
import org.freedom.componentes.JLabelPad;
import org.freedom.componentes.JRadioGroup;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;

public class EREntradasCFOPM2 extends ERelatorio implements FocusListener {

	private static final long serialVersionUID = 1L;

	private JTextFieldPad txtDataini = new JTextFieldPad( 1, 10, 0 );

	private JTextFieldPad txtDatafim = new JTextFieldPad( 1, 10, 0 );

	private JRadioGroup<?, ?> rgTipo = null;

	private Vector<String> vLabs1 = new Vector<String>();

	private Vector<String> vVals1 = new Vector<String>();

	private Vector<String> vLabsFiltro = new Vector<String>();

	private Vector<String> vValsFiltro = new Vector<String>();

	private JCheckBoxPad cbCompraCanc = new JCheckBoxPad( "Mostrar Canceladas", "S", "N" );

	private JCheckBoxPad cbSomenteCompras = new JCheckBoxPad( "Somente Compras", "S", "N" );

	private JRadioGroup<String, String> rgFiltro = null;

	public EREntradasCFOPM2() {

		setTitulo( "Sintético Compras por CFOP" );
		setAtribos( 50, 50, 345, 260 );

		montaTela();
	}

	public void montaTela() {

		JLabelPad lbLinha = new JLabelPad();
		lbLinha.setBorder( BorderFactory.createEtchedBorder() );
		JLabelPad lbPeriodo = new JLabelPad( "   \tPeríodo:" );
		lbPeriodo.setOpaque( true );

		// Labels and values are matched by position, so "Gráfico" maps to "G" and "Excel" to "E";
		// imprimir treats any value other than "G" as spreadsheet output.
		vLabs1.addElement( "Gráfico" );
		vLabs1.addElement( "Excel" );
		vVals1.addElement( "G" );
		vVals1.addElement( "E" );
		rgTipo = new JRadioGroup<String, String>( 1, 2, vLabs1, vVals1 );
		rgTipo.setVlrString( "G" );

		vLabsFiltro.addElement( "Emissão" );
		vLabsFiltro.addElement( "Entrada" );
		vLabsFiltro.addElement( "Digitação" );
		vValsFiltro.addElement( "E" );
		vValsFiltro.addElement( "R" );
		vValsFiltro.addElement( "D" );
		// The chosen value picks which purchase date column imprimir filters on; "R" (entry date)
		// is the default.
		rgFiltro = new JRadioGroup<String, String>( 1, 3, vLabsFiltro, vValsFiltro );
		rgFiltro.setVlrString( "R" );
		adic( rgFiltro, 5, 1, 300, 30, "Filtrar por: " );

		adic( lbPeriodo, 7, 30, 80, 20 );
		adic( lbLinha, 5, 40, 300, 45 );
		adic( new JLabelPad( "De:" ), 10, 50, 30, 20 );
		adic( txtDataini, 40, 50, 97, 20 );
		adic( new JLabelPad( "Até:" ), 152, 50, 37, 20 );
		adic( txtDatafim, 190, 50, 100, 20 );
		adic( rgTipo, 7, 90, 300, 30 );
		adic( cbSomenteCompras, 7, 120, 200, 20 );
		adic( cbCompraCanc, 7, 140, 200, 20 );

		cbCompraCanc.setVlrString( "N" );
		cbSomenteCompras.setVlrString( "N" );

		// Default period is the whole previous month: on 15 March the start becomes 1 February and
		// the end 28 or 29 February, because the end is moved back one month and then set to that
		// month's last day.
		GregorianCalendar cDataIni = new GregorianCalendar();
		GregorianCalendar cDataFim = new GregorianCalendar();
		cDataIni.add( Calendar.MONTH, -1 );
		cDataIni.set( Calendar.DAY_OF_MONTH, cDataFim.getActualMinimum( Calendar.DAY_OF_MONTH ) );
		cDataFim.add( Calendar.MONTH, -1 );
		cDataFim.set( Calendar.DAY_OF_MONTH, cDataFim.getActualMaximum( Calendar.DAY_OF_MONTH ) );

		txtDataini.setVlrDate( cDataIni.getTime() );
		txtDatafim.setVlrDate( cDataFim.getTime() );

		// Only the start date is listened to, so focusLost reacts to no other field.
		txtDataini.addFocusListener( this );

	}

	public void setConexao( Connection cn ) {

		super.setConexao( cn );

	}

	public void imprimir( boolean bVisualiza ) {

		// Equal start and end dates pass; only an end date earlier than the start stops the
		// report.
		if ( txtDatafim.getVlrDate().before( txtDataini.getVlrDate() ) ) {
			Funcoes.mensagemInforma( this, "Data final maior que a data inicial!" );
			return;
		}

		PreparedStatement ps = null;
		ResultSet rs = null;
		StringBuilder sSQL = new StringBuilder();
		String sWhere = "";
		BigDecimal bTotal = null;

		StringBuilder sCab = new StringBuilder();
		sCab.append( "PERIODO DE: " + txtDataini.getVlrString() + " Até: " + txtDatafim.getVlrString() + "  " );

		// Both optional filters go into sWhere, which starts empty, so either one, both or neither
		// can be applied.
		if ( cbSomenteCompras.getVlrString().equals( "S" ) ) {
			sWhere = " AND TM.TIPOMOV IN ('CP') ";
		}

		// Opção para mostrar COMPRAS CANCELADAS
		if ( cbCompraCanc.getVlrString().equals( "N" ) ) {
			// Cancelled purchases are hidden unless the box is ticked: a purchase status starting
			// with C or an NF-e status of C excludes it.
			sWhere += " AND NOT SUBSTR(C.STATUSCOMPRA,1,1)='C' ";
			sWhere += " AND NOT C.STATUSNFE='C' ";
		}		

		try {
			bTotal = new BigDecimal( "0" );

			sSQL.append( "SELECT IT.ORIGFISC, IT.CODTRATTRIB, IT.CODNAT, COALESCE(IT.PERCICMSITCOMPRA,0) PERCICMSITCOMPRA, " );
			sSQL.append( "SUM(IT.VLRLIQITCOMPRA) VLRLIQITCOMPRA, " );
			sSQL.append( "SUM(IT.VLRBASEICMSITCOMPRA) VLRBASEICMSITCOMPRA, " );
			sSQL.append( "SUM(IT.VLRICMSITCOMPRA) VLRICMSITCOMPRA, " );
			sSQL.append( "SUM(IT.VLRBASEICMSSTITCOMPRA) VLRBASEICMSSTITCOMPRA, " );
			sSQL.append( "SUM(IT.VLRICMSSTITCOMPRA) VLRICMSSTITCOMPRA, " );
			sSQL.append( "SUM(COALESCE(IT.VLROUTRASITCOMPRA,0)) VLROUTRASITCOMPRA " );
			sSQL.append( "FROM CPCOMPRA C, CPITCOMPRA IT, EQTIPOMOV TM " );
			sSQL.append( "WHERE C.CODEMP=? AND C.CODFILIAL=? " );
			sSQL.append( "AND C.CODCOMPRA=IT.CODCOMPRA AND C.CODFILIAL=IT.CODFILIAL AND C.CODEMP=IT.CODEMP " );
			sSQL.append( "AND TM.CODTIPOMOV=C.CODTIPOMOV AND TM.CODEMP=C.CODEMPTM AND TM.CODFILIAL=C.CODFILIALTM " );

			// Each branch adds exactly two placeholders, so the dates bound as parameters 3 and 4
			// line up whichever date column is chosen.
			if ( rgFiltro.getVlrString().equals( "E" ) ) {
				sSQL.append( "AND C.DTEMITCOMPRA BETWEEN ? AND ? " );
			}
			else if ( rgFiltro.getVlrString().equals( "R" ) ) {
				sSQL.append( "AND C.DTENTCOMPRA BETWEEN ? AND ? " );
			}
			else if ( rgFiltro.getVlrString().equals( "D" ) ) {
				sSQL.append( "AND C.DTINS BETWEEN ? AND ? " );
			}

			sSQL.append( "AND C.SERIE<>'PL' " );
			sSQL.append( "AND ( C.CODSITDOC NOT IN ( '02', '03', '04', '05' ) OR C.CODSITDOC IS NULL ) " );
			sSQL.append( "AND SUBSTR(C.STATUSCOMPRA,1,1) NOT IN ('X', 'D') " );
			sSQL.append( sWhere );
			// Positional grouping on ORIGFISC, CODTRATTRIB, CODNAT and the ICMS rate, so each
			// output row sums the items sharing those four values; ordering puts CODNAT first.
			sSQL.append( "GROUP BY 1,2,3,4 " );
			sSQL.append( "ORDER BY 3,1,2,4 " );

			// A scrollable, read-only cursor is requested because the result is passed as-is to
			// the report engine or the spreadsheet export.
			ps = con.prepareStatement( sSQL.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "CPCOMPRA" ) );
			ps.setDate( 3, Funcoes.strDateToSqlDate( txtDataini.getVlrString() ) );
			ps.setDate( 4, Funcoes.strDateToSqlDate( txtDatafim.getVlrString() ) );
			rs = ps.executeQuery();

			if ( "G".equals( rgTipo.getVlrString() ) ) {
				imprimirGrafico( bVisualiza, rs, sCab.toString() );
			}
			else {
				imprimirExcel( bVisualiza, rs, sCab.toString() );
			}

			// The result set stays open until the chosen output has consumed it.
			rs.close();
			ps.close();

			// Commits only when the connection is not in auto-commit mode, ending the read
			// transaction the query opened.
			if ( !con.getAutoCommit() )
				con.commit();
		} catch ( SQLException err ) {
			err.printStackTrace();
			Funcoes.mensagemErro( this, "Erro consulta tabela de Compras!\n" + err.getMessage(), true, con, err );
			return;
		} finally {
			System.gc();
		}
	}

	private void imprimirGrafico( boolean bVisualiza, ResultSet rs, String sCab ) {

		EPrinterJob dl = null;
		HashMap<String, Object> hParam = new HashMap<String, Object>();

		// The header text goes to the compiled report as the FILTROS parameter, alongside the
		// company, branch and company name.
		sCab += "- Totais por Valor Liquido dos Ítens";
		hParam.put( "CODEMP", Aplicativo.iCodEmp );
		hParam.put( "CODFILIAL", ListaCampos.getMasterFilial( "CPCOMPRA" ) );
		hParam.put( "RAZAOEMP", Aplicativo.sEmpSis );
		hParam.put( "FILTROS", sCab );
		dl = new EPrinterJob( "/erp/relatorios/entradas/EntradasCFOPM2.jasper", "Relatório Sintético de Entradas por CFOP", sCab, rs, hParam, this );
		// Preview opens the report dialog; otherwise the report prints directly, with the print
		// dialog shown because the second argument is true.
		if ( bVisualiza ) {
			dl.setVisible( true );
		}
		else {
			try {
				JasperPrintManager.printReport( dl.getRelatorio(), true );
			} catch ( Exception err ) {
				Funcoes.mensagemErro( this, "Erro na impressão de relatório de Compras por CFOP M1!" + err.getMessage(), true, con, err );
			}
		}
	}

	private void imprimirExcel( boolean bVisualiza, ResultSet rs, String sFiltros ) {

		String arquivo = "SinteticoEntradasCFOP.xls";
		sFiltros += "- Totais por Valor Liquido dos Ítens";
		
		// The spreadsheet is always written; bVisualiza only decides whether the last generated
		// spreadsheet is then opened.
		Funcoes.geraRsToExcel( arquivo, rs, "S", "Relatório Sintético de Entradas por CFOP", sFiltros );
		if ( bVisualiza ) {
			try {
				Funcoes.abreUltimaPlanilhaExcel();
			} catch ( IOException e ) {
				Funcoes.mensagemInforma( null, "Não possível executar o programa!\nContacte a assistencia!" );
			}
		}
	}

	public void focusGained( FocusEvent fevt ) {

	}

	public void focusLost( FocusEvent fevt ) {

		// Moves the end date to the last day of the start date's month: a start of 10 April makes
		// the end 30 April, overwriting any end the user typed.
		if ( fevt.getSource() == txtDataini ) {
			GregorianCalendar cDataFim = new GregorianCalendar();
			cDataFim.setTime( txtDataini.getVlrDate() );
			cDataFim.set( Calendar.DAY_OF_MONTH, cDataFim.getActualMaximum( Calendar.DAY_OF_MONTH ) );
			txtDatafim.setVlrDate( cDataFim.getTime() );
		}
	}
}
