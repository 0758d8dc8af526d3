/*
 * Builds and prints a daily summary of sales orders (VDPEDIDO) and service orders (VDORDSERVICO)
 * over a date range. The constructor lays out the filter widgets and binds the customer and
 * commissioned-seller code fields to read-only lookups. imprimir turns the chosen filters into SQL
 * fragments and assembles two queries: a main query with per-document or per-day rows, and a query
 * of net totals per payment plan. It binds the company, branch and date parameters and hands the
 * result sets to one of three outputs: the text report in imprimirTexto, a Jasper report in
 * imprimirGrafico, or a LeiauteGR layout class loaded by name. setConexao passes the window's
 * connection on to the lookups.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.EPrinterJob;
import erp.telas.ERelatorio;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import net.sf.jasperreports.engine.JasperPrintManager;

import org.freedom.componentes.GuardaCampo;
import org.freedom.componentes.ImprimeOS;
import org.freedom.componentes.JCheckBoxPad;
import org.freedom.componentes.JLabelPad;
import org.freedom.componentes.JRadioGroup;
import org.freedom.componentes.JTextFieldFK;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;
import org.freedom.layout.componentes.LeiauteGR;

/**
 * Extends ERelatorio, from which it uses con, setTitulo, setAtribos and adic. Callers pick preview
 * or direct printing through the boolean passed to imprimir.
 */
public class ERResDiarioPedOS extends ERelatorio {

	private static final long serialVersionUID = 1L;

	private JTextFieldPad txtDataini = new JTextFieldPad( 1,10,0 );

	private JTextFieldPad txtDatafim = new JTextFieldPad( 1,10,0 );

	private JTextFieldPad txtCodCli = new JTextFieldPad(4,8,0);
		
	private JTextFieldFK txtRazCli = new JTextFieldFK(0,50,0);
	
	private JTextFieldFK txtNomeCli = new JTextFieldFK(0,50,0);

	private JTextFieldPad txtCodVend = new JTextFieldPad( 4,8,0 );

	private JTextFieldFK txtDescVend = new JTextFieldFK( 0,50,0 );

	/**
	 * With "N" (the default), imprimir adds NOT STATUSPED='C' and NOT STATUSOS='CA' to the
	 * queries. These conditions are applied on top of whatever the status checkboxes allow.
	 */
	private JCheckBoxPad cbLancCanc = new JCheckBoxPad("Mostrar canceladas", "S", "N");
	
	/**
	 * The four radio groups below are built in the constructor. imprimir compares their value
	 * strings, not their labels.
	 */
	private JRadioGroup<?,?> rgModo = null;
	
	private JRadioGroup<?,?> rgFormato = null;

	private JRadioGroup<?,?> rgTipo = null;

	private JRadioGroup<?,?> rgOrdem = null;

	/**
	 * Read-only lookup that fills txtRazCli and txtNomeCli from the code typed in txtCodCli.
	 */
	private ListaCampos lcCli = new ListaCampos( this, "CL" );

	private ListaCampos lcVend = new ListaCampos( this );

	private ListaCampos lcRota = new ListaCampos( this );

	/**
	 * Positional parameters for the layout class used in mode 2. It is cleared and refilled on
	 * each run in this order: start date, end date, main result set, totals result set, header
	 * text.
	 */
	private Vector<Object> vParamRel = new Vector<Object>();
	
	private Vector<String> vLabsIndFormaPag = new Vector<String>();

	private Vector<String> vValsIndFormaPag = new Vector<String>(); 
	
	/**
	 * The values are "0" (cash, labelled A vista), "1" (credit, labelled A prazo) and "2" (both).
	 * "2" adds no payment condition to the queries.
	 */
	private JRadioGroup<String,String> rgIndFormaPag = null;

	/**
	 * Each order-status box maps to a different code per table in imprimir. For example, Aberto
	 * adds 'OA' for OS but 'A' for pedidos, so both code lists must be kept in step when a box
	 * changes.
	 */
	private JCheckBoxPad cbStsAberto = new JCheckBoxPad( "Aberto", "S", "N" );

	private JCheckBoxPad cbStsFechado = new JCheckBoxPad( "Fechado", "S", "N" );

	private JCheckBoxPad cbStsCancelado = new JCheckBoxPad( "Cancelado", "S", "N" );
	
	private JCheckBoxPad cbStsemSolucao = new JCheckBoxPad( "Sem solu\u00E7\u00E3o", "S", "N" );
	   
	/**
	 * Each financial-status box adds one code to a single list. That list is applied to STATUSFIN
	 * on both tables.
	 */
	private JCheckBoxPad cbStsFinEmAberto = new JCheckBoxPad( "Em Aberto", "S", "N" );
	
	private JCheckBoxPad cbStsFinPago = new JCheckBoxPad( "Pago", "S", "N" );
	
	private JCheckBoxPad cbStsFinPagoParcial = new JCheckBoxPad( "Pago Parcial", "S", "N" );
	   
	private JCheckBoxPad cbStsFinFaturado = new JCheckBoxPad( "Faturado", "S", "N" );
	   
	private JCheckBoxPad cbStsFinFaturadoParcial = new JCheckBoxPad( "Faturado Parcial", "S", "N" );
	   
	private JCheckBoxPad cbStsFinAFaturar = new JCheckBoxPad( "A Faturar", "S", "N" );
	   
	private JCheckBoxPad cbStsFinCarteira = new JCheckBoxPad( "Em Carteira", "S", "N" );

	/**
	 * Holds the preview dialog opened for mode 2.
	 */
	private EPrinterJob dlRel = null;
	
	public ERResDiarioPedOS() {

		setTitulo( "Resumo Diario - Pedidos/OS" );
		setAtribos( 5, 5, 335, 540 );
		
		Vector<String> vLabs = new Vector<String>();
		Vector<String> vVals = new Vector<String>();
		
		vLabs.addElement( "Gráfico M1" );
		vLabs.addElement( "Gráfico M2" );
		vLabs.addElement( "Texto" );
		vVals.addElement( "1" );
		vVals.addElement( "2" );
		vVals.addElement( "T" );
		rgModo = new JRadioGroup<String, String>( 1, 3, vLabs, vVals );
		// 1 and 2 select the two graphic outputs and T selects the text report. The default is the
		// first graphic mode.
		rgModo.setVlrString( "1" );
		
		Vector<String> vLabs1 = new Vector<String>();
		Vector<String> vVals1 = new Vector<String>();

		vLabs1.addElement( "Detalhado" );
		vLabs1.addElement( "Resumido" );
		vVals1.addElement( "D" );
		vVals1.addElement( "R" );
		rgFormato = new JRadioGroup<String, String>( 1, 2, vLabs1, vVals1 );
		rgFormato.setVlrString( "D" );

		Vector<String> vLabs4 = new Vector<String>();
		Vector<String> vVals4 = new Vector<String>();

		vLabs4.addElement( "Pedido" );
		vLabs4.addElement( "OS" );
		vLabs4.addElement( "Ambos" );
		vVals4.addElement( "P" );
		vVals4.addElement( "S" );
		vVals4.addElement( "A" );
		rgTipo = new JRadioGroup<String, String>( 1, 3, vLabs4, vVals4 );
		rgTipo.setVlrString( "A" );

		Vector<String> vLabs6 = new Vector<String>();
		Vector<String> vVals6 = new Vector<String>();

		vLabs6.addElement( "Código Pedido/OS" );
		vLabs6.addElement( "Data Emissão" );
		vLabs6.addElement( "Código Cliente" );
		vLabs6.addElement( "Raz.Soc.Cliente" );
		vVals6.addElement( "P" );
		vVals6.addElement( "E" );
		vVals6.addElement( "C" );
		vVals6.addElement( "R" );
		// These values only become ORDER BY clauses in the Detalhado format. The Resumido queries
		// are always ordered by date.
		rgOrdem = new JRadioGroup<String, String>( 2, 2, vLabs6, vVals6 );
		rgOrdem.setVlrString( "P" );

		lcCli.add( new GuardaCampo( txtCodCli, "CodCli", "Cód.Cliente", (byte) 1, false ) );
		lcCli.add( new GuardaCampo( txtRazCli, "RazCli", "Razão Social do Cliente", (byte) -3, false ) );
		lcCli.add( new GuardaCampo( txtNomeCli, "NomeCli", "Nome do Cliente", (byte) -3, false ) );
		txtCodCli.setTabelaExterna( lcCli );
		txtCodCli.setNomeCampo( "CodCli" );
		txtCodCli.setFK( true );
		lcCli.setReadOnly( true );
		// setWhereAdic limits the customer lookup to rows with ATIVOCLI='S'. The seller lookup
		// below does the same with ATIVOCOMIS='S'.
		lcCli.montaSql( false, "CLIENTE", "VD" );
		lcCli.setWhereAdic( "ATIVOCLI='S'" );
		
		lcVend.add( new GuardaCampo( txtCodVend, "CodVend", "Cód.Comis.", (byte) 1, false ) );
		lcVend.add( new GuardaCampo( txtDescVend, "NomeVend", "Nome do Comissionado", (byte) -3, false ) );
		lcVend.montaSql( false, "VENDEDOR", "VD" );
		lcVend.setWhereAdic("ATIVOCOMIS='S'");
		lcVend.setQueryCommit(false);
		lcVend.setReadOnly( true );
		txtCodVend.setNomeCampo( "CodVend" );
		txtCodVend.setFK( true );
		txtCodVend.setTabelaExterna( lcVend );		
		
		// Both dates default to today, so the report covers only the current day unless the user
		// changes them.
		txtDataini.setVlrDate( new Date() );
		txtDatafim.setVlrDate( new Date() );

		// *********************
		// Adição dos Paineis
		// *********************

		JLabelPad lbLinha = new JLabelPad();
		lbLinha.setBorder( BorderFactory.createEtchedBorder() );
		adic( new JLabelPad( "Período:" ), 7, 0, 100, 20 );
		adic( lbLinha, 60, 10, 220, 2 );
		adic( new JLabelPad( "De:" ), 7, 20, 30, 20 );
		adic( txtDataini, 32, 20, 97, 20 );
		adic( new JLabelPad( "Até:" ), 140, 20, 30, 20 );
		adic( txtDatafim, 170, 20, 100, 20 );
		adic( new JLabelPad( "Cód.Cliente" ), 7, 40, 70, 20 );
		adic( txtCodCli, 7, 60, 70, 20 );
		adic( new JLabelPad( "Razão Social do Cliente" ), 80, 40, 200, 20 );
		adic( txtRazCli, 80, 60, 208, 20 );

		adic( new JLabelPad( "Cód.Comis." ), 7, 80, 70, 20 );
		adic( txtCodVend, 7, 100, 70, 20 );
		adic( new JLabelPad( "Nome do Comissionado" ), 80, 80, 200, 20 );
		adic( txtDescVend, 80, 100, 208, 20 );
		
		vValsIndFormaPag.addElement("0");
		vValsIndFormaPag.addElement("1");
		vValsIndFormaPag.addElement("2");
		vLabsIndFormaPag.addElement("A vista");
		vLabsIndFormaPag.addElement("A prazo");
		vLabsIndFormaPag.addElement("Ambos");
		
		rgIndFormaPag = new JRadioGroup<String, String>( 1, 3, vLabsIndFormaPag, vValsIndFormaPag );
		// "2" is the default, so no payment-type filter applies until the user picks one.
		rgIndFormaPag.setVlrString("2");
		
		// Status 

		JLabel status = new JLabel( "Status", SwingConstants.CENTER );
		status.setOpaque( true );
		JLabel borda2 = new JLabel();
		borda2.setBorder( BorderFactory.createEtchedBorder() );
		adic( status, 15, 120, 60, 18 );
		adic( borda2, 7, 130, 280, 45 );

		adic( cbStsAberto, 25, 135, 100, 20 );
		adic( cbStsFechado, 140, 135, 100, 20 );
		adic( cbStsCancelado, 25, 155, 100, 20 );
		
		// The defaults select only Fechado for order status and only Em Aberto for financial
		// status.
		cbStsAberto.setVlrString( "N" );
		cbStsCancelado.setVlrString( "N" );
		cbStsFechado.setVlrString( "S" );

		//Status financeiros
		
		JLabel statusFin = new JLabel( "Status Financeiro", SwingConstants.CENTER );
		statusFin.setOpaque( true );
		JLabel borda3 = new JLabel();
		borda3.setBorder( BorderFactory.createEtchedBorder() );
		adic( statusFin, 15, 170, 120, 18 );
		adic( borda3, 7, 180, 280, 60 );

		
		adic( cbStsFinEmAberto, 25, 185, 100, 20 );
		adic( cbStsFinPago, 140, 185, 100, 20 );
		adic( cbStsFinFaturado, 25, 200, 100, 20 );
		adic( cbStsFinCarteira, 140, 200, 100, 20 );
		adic( cbStsFinAFaturar, 25, 215, 100, 20 );
		
		cbStsFinEmAberto.setVlrString( "S" );
		cbStsFinPago.setVlrString( "N" );
		cbStsFinFaturado.setVlrString( "N" );
		cbStsFinCarteira.setVlrString( "N" );
		cbStsFinAFaturar.setVlrString( "N" );
		
		JLabel indFormaPag = new JLabel("Indicador da forma de pagamento", SwingConstants.CENTER );
		indFormaPag.setOpaque( true );
		JLabel borda4 = new JLabel();
		borda4.setBorder( BorderFactory.createEtchedBorder() );
		adic( indFormaPag, 15, 240, 200, 18 );
		adic( rgIndFormaPag, 7, 255, 280, 25 );
		adic( rgModo, 7, 285, 280, 25 );
		adic( rgFormato, 7, 315, 280, 25 );
		adic( rgTipo, 7, 345, 280, 25 );
		adic( new JLabelPad( "Ordenar por:" ), 7, 365, 80, 20 );
		adic( rgOrdem, 7, 385, 280, 40 );
		adic( cbLancCanc, 7, 425, 200, 20 );

		cbLancCanc.setVlrString( "N" );

	}

	public void imprimir( boolean bVisualizar ) {

		// Stops before any query runs when the end date is earlier than the start date. Equal
		// dates are accepted and give a single-day report.
		if ( txtDatafim.getVlrDate().before( txtDataini.getVlrDate() ) ) {
			Funcoes.mensagemInforma( this, "Data final maior que a data inicial!" );
			return;
		}

		PreparedStatement ps = null;
		ResultSet rs = null;
		PreparedStatement ps1 = null;
		ResultSet rs1 = null;
		StringBuffer sSQL = new StringBuffer();
		StringBuffer sSQL1 = new StringBuffer();
		StringBuffer sCab = new StringBuffer();
		// sWhere holds filters shared by all queries. sWherePed and sWhereOS hold filters for one
		// table each. sCab gathers the header text describing the active filters.
		StringBuffer sWhere = new StringBuffer();
		StringBuffer sWherePed = new StringBuffer();
		StringBuffer sWhereOS = new StringBuffer();
		StringBuffer sSQLPed = new StringBuffer();
		StringBuffer sSQLOs = new StringBuffer();
		StringBuffer sSQL1Ped = new StringBuffer();
		StringBuffer sSQL1Os = new StringBuffer();
		StringBuffer sWhereStatus = new StringBuffer();
		StringBuffer sWhereStatusFin = new StringBuffer();
		StringBuffer sCabStatus = new StringBuffer();
		StringBuffer sCabStatusFin = new StringBuffer();
		String sWhere1 = "";
		try {
			// The customer and seller codes are written into the SQL text with the alias O. Every
			// query aliases its document table as O, so one fragment serves pedido and OS queries
			// alike.
			if ( txtCodCli.getVlrString().trim().length() > 0 ) {
				sWhere.append( " AND O.CODCLI=" );
				sWhere.append( txtCodCli.getText().trim() );
				if ( sCab.length() > 0 )
					sCab.append( " - " );
				sCab.append( "CLIENTE: " + txtCodCli.getVlrString() + " - " + txtRazCli.getText().trim() );
			}

			if ( txtCodVend.getText().trim().length() > 0 ) {
				sWhere.append( " AND O.CODVEND = " );
				sWhere.append( txtCodVend.getText().trim() );

				// Besides the seller code, the filter pins the company and branch columns of the
				// seller key to the current company and the VDVENDEDOR master branch.
				sWhere.append( " AND O.CODEMPVD=" );
				sWhere.append( Aplicativo.iCodEmp );
				sWhere.append( " AND O.CODFILIALVD=" );
				sWhere.append( ListaCampos.getMasterFilial( "VDVENDEDOR" ) );

				sCab.append( "COMISSIONADO: " + txtCodVend.getVlrString() + " - " + txtDescVend.getText().trim() );
			}

			if ( rgTipo.getVlrString().equals( "P" ) ) {
				if ( sCab.length() > 0 )
					sCab.append( "   -   " );
				sCab.append( "SOMENTE PEDIDO" );
			}
			else if ( rgTipo.getVlrString().equals( "S" ) ) {
				if ( sCab.length() > 0 )
					sCab.append( "   -   " );
				sCab.append( "SOMENTE OS" );
			}

			// This first pass builds the OS status list. Aberto adds null, '*' and 'OA'. Each
			// later box is preceded by a comma only when the list is already non-empty, which
			// keeps the IN(...) list well formed.
			if ( "S".equals( cbStsAberto.getVlrString() ) ) {
				sWhereStatus.append( "null, '*', 'OA'" );		
				if(sCabStatus.length() == 0)
					sCabStatus.append("Status: ABERTOS");
				else  
					sCabStatus.append(", ABERTOS"); 
					
			}
			if ( "S".equals( cbStsCancelado.getVlrString() ) ) {
				if ( sWhereStatus.length() > 0 )
					sWhereStatus.append( "," );
				sWhereStatus.append( "'CA'" );
				
				if(sCabStatus.length() == 0)
					sCabStatus.append("Status: CANCELADOS");
				else  
					sCabStatus.append(", CANCELADOS");
			}
			if ( "S".equals( cbStsFechado.getVlrString() ) ) {
				if ( sWhereStatus.length() > 0 )
					sWhereStatus.append( "," );
				sWhereStatus.append( "'OF'" );
				
				if(sCabStatus.length() == 0)
					sCabStatus.append("Status: FECHADOS");
				else  
					sCabStatus.append(", FECHADOS");
			}
			
			// The financial list is built once and reused unchanged for both tables.
			if ( "S".equals( cbStsFinEmAberto.getVlrString() ) ) {
				sWhereStatusFin.append( "null, '', 'A'" );
				
				if(sCabStatusFin.length() == 0)
					sCabStatusFin.append("Status fin.: ABERTOS");
				else  
					sCabStatusFin.append(", ABERTOS");
			}
			
			if ( "S".equals( cbStsFinFaturado.getVlrString() ) ) {
				if ( sWhereStatusFin.length() > 0 )
					sWhereStatusFin.append( "," );
				sWhereStatusFin.append( "'F'" );
				
				if(sCabStatusFin.length() == 0)
					sCabStatusFin.append("Status fin.: FECHADOS");
				else  
					sCabStatusFin.append(", FECHADOS");
			}
			
			if ( "S".equals( cbStsFinCarteira.getVlrString() ) ) {
				if ( sWhereStatusFin.length() > 0 )
					sWhereStatusFin.append( "," );
				sWhereStatusFin.append( "'C'" );
				
				if(sCabStatusFin.length() == 0)
					sCabStatusFin.append("Status fin.: EM CARTEIRA");
				else  
					sCabStatusFin.append(", EM CARTEIRA");
			}
			
			if ( "S".equals( cbStsFinAFaturar.getVlrString() ) ) {
				if ( sWhereStatusFin.length() > 0 )
					sWhereStatusFin.append( "," );
				sWhereStatusFin.append( "'B'" );
				
				if(sCabStatusFin.length() == 0)
					sCabStatusFin.append("Status fin.: A FATURAR");
				else  
					sCabStatusFin.append(", A FATURAR");
			}
			
			if ( "S".equals( cbStsFinPago.getVlrString() ) ) {
				if ( sWhereStatusFin.length() > 0 )
					sWhereStatusFin.append( "," );
				sWhereStatusFin.append( "'P'" );
				
				if(sCabStatusFin.length() == 0)
					sCabStatusFin.append("Status fin.: PAGOS");
				else  
					sCabStatusFin.append(", PAGOS");
			}

			// The OS fragment is appended here, before sWhereStatus is cleared and rebuilt with
			// pedido codes. Moving this step later would put pedido codes into the OS filter.
			// COALESCE turns a NULL STATUSOS into 'OA', so documents with no status count as
			// Aberto.
			if ( sWhereStatus.length() > 0 ){
				sWhereOS.append( " AND COALESCE(O.STATUSOS,'OA') IN(" + sWhereStatus.toString() + ") " );				
			}
			
			if ( sWhereStatusFin.length() > 0 ){
				sWhereOS.append( " AND COALESCE(O.STATUSFIN,'A') IN(" + sWhereStatusFin.toString() + ") " );				
			}
			
			// This second pass rebuilds the list with the pedido codes. With the defaults (Fechado
			// only), OS gets IN('OF') and pedidos get IN('F').
			sWhereStatus.delete( 0, sWhereStatus.length() );
			
			if ( "S".equals( cbStsAberto.getVlrString() ) ) {
				sWhereStatus.append( "null, '*', 'A'" );		
			}
			if ( "S".equals( cbStsCancelado.getVlrString() ) ) {
				if ( sWhereStatus.length() > 0 )
					sWhereStatus.append( "," );
				sWhereStatus.append( "'C'" );
			}
			if ( "S".equals( cbStsFechado.getVlrString() ) ) {
				if ( sWhereStatus.length() > 0 )
					sWhereStatus.append( "," );
				sWhereStatus.append( "'F'" );
			}
			
			// The order-status text goes in first, then the financial-status text. They are
			// separated by " - " only when both parts are non-empty.
			sCab.append(sCabStatus.toString());
			if((sCabStatus.length()>0) && (sCabStatusFin.length()>0))
				sCab.append(" - ");			
			sCab.append(sCabStatusFin.toString());
			
			if ( sWhereStatus.length() > 0 ){
				sWherePed.append( " AND COALESCE(O.STATUSPED,'A') IN(" + sWhereStatus.toString() + ") " );
			}

			if ( sWhereStatusFin.length() > 0 ){
				sWherePed.append( " AND COALESCE(O.STATUSFIN,'A') IN(" + sWhereStatusFin.toString() + ") " );
			}
			
			// "0" requires a positive cash value and "1" a positive credit value. The column names
			// differ per table: VLRAVISTAPROD and VLRAPRAZOPROD for OS, VLRAVISTA and VLRAPRAZO
			// for pedidos.
			if(!"2".equals(rgIndFormaPag.getVlrString().trim())){
				if("0".equals(rgIndFormaPag.getVlrString().trim())){
					sWhereOS.append(" AND COALESCE(O.VLRAVISTAPROD,0)>0 ");
					sWherePed.append(" AND COALESCE(O.VLRAVISTA,0)>0 ");
					if ( sCab.length() > 0 )
						sCab.append( "   -   " );
					sCab.append("A VISTA");
				}
				else{
					sWhereOS.append(" AND COALESCE(O.VLRAPRAZOPROD,0)>0 ");
					sWherePed.append(" AND COALESCE(O.VLRAPRAZO,0)>0 ");
					if ( sCab.length() > 0 )
						sCab.append( "   -   " );
					sCab.append("A PRAZO");
				}	
			}
			
			if ( cbLancCanc.getVlrString().equals( "N" ) ){
				sWherePed.append( " AND NOT O.STATUSPED='C' " );
				sWhereOS.append( " AND NOT O.STATUSOS='CA' " );
				if ( sCab.length() > 0 )
					sCab.append( "   -   " );
				sCab.append( "NÃO CANCELADAS" );
			}
			else {
				if ( sCab.length() > 0 )
					sCab.append( "   -   " );
				sCab.append( "INCLUE CANCELADAS" );
			}

			if ( rgFormato.getVlrString().equals( "D" ) ) {
				
				// ****************************************************************
				// detalhado
				// ****************************************************************
				
				// Pedidos
				sSQLPed.delete( 0, sSQLPed.length() );
				// Both detailed selects give their columns the same aliases in the same order, so
				// UNION ALL lines them up. The constant TIPO column ('PD' or 'OS') marks each
				// row's source. By position, column 1 is DATALANC, 2 is RAZCLI, 3 is CODORIGEM and
				// 4 is CODCLI; the ORDER BY clauses below use these positions.
				sSQLPed.append( "SELECT O.DTEMITPED DATALANC, C.RAZCLI RAZCLI, O.CODPED CODORIGEM, O.CODCLI CODCLI, " );
				sSQLPed.append( "O.STATUSPED STATUS, O.VLRPRODPED VLRPROD, O.VLRLIQPED VLRLIQ, " );
				sSQLPed.append( "O.CODPLANOPAG CODPLANOPAG, P.DESCPLANOPAG DESCPLANOPAG, O.VLRDESCPED VLRDESC, " );
				// For pedidos, discount and additions combine item-level and header-level values.
				// The OS select takes VLRADICOS alone as VLRADICIT.
				sSQLPed.append( "( O.VLRDESCITPED + O.VLRDESCPED ) AS VLRDESCIT, ( O.VLRADICITPED + O.VLRADICPED ) AS VLRADICIT, 'PD' TIPO " );
				sSQLPed.append( "FROM VDPEDIDO O, VDCLIENTE C, FNPLANOPAG P " );
				sSQLPed.append( "WHERE O.CODEMP=? AND O.CODFILIAL=? " );
				sSQLPed.append( "AND O.DTEMITPED BETWEEN ? AND ? " );
				sSQLPed.append( "AND C.CODCLI = O.CODCLI AND C.CODFILIAL = O.CODFILIALCL AND C.CODEMP = O.CODEMPCL " );
				sSQLPed.append( "AND P.CODPLANOPAG = O.CODPLANOPAG AND P.CODFILIAL = O.CODFILIALPG AND P.CODEMP = O.CODEMPPG " );
				sSQLPed.append( sWhere );
				sSQLPed.append( sWhere1 );
				sSQLPed.append( sWherePed );

				// OS

				sSQLOs.delete( 0, sSQLOs.length() );
				sSQLOs.append( "SELECT O.DTOS DATALANC, C.RAZCLI RAZCLI, O.CODOS CODORIGEM, O.CODCLI CODCLI, " );
				sSQLOs.append( "O.STATUSOS STATUS, O.VLRPRODOS VLRPROD, O.VLRLIQOS VLRLIQ, " );
				sSQLOs.append( "O.CODPLANOPAG CODPLANOPAG, P.DESCPLANOPAG DESCPLANOPAG, O.VLRDESCOS VLRDESC, " );
				sSQLOs.append( "( O.VLRDESCITOS + O.VLRDESCOS ) AS VLRDESCIT, O.VLRADICOS VLRADICIT, 'OS' TIPO  " );
				sSQLOs.append( "FROM VDORDSERVICO O, VDCLIENTE C, FNPLANOPAG P " );
				sSQLOs.append( "WHERE O.CODEMP=? AND O.CODFILIAL=?" );
				sSQLOs.append( "AND O.DTOS BETWEEN ? AND ? " );
				sSQLOs.append( "AND C.CODCLI = O.CODCLI AND C.CODFILIAL = O.CODFILIALCL AND C.CODEMP = O.CODEMPCL " );
				sSQLOs.append( "AND P.CODPLANOPAG = O.CODPLANOPAG AND P.CODFILIAL = O.CODFILIALPG AND P.CODEMP = O.CODEMPPG "
				);
				sSQLOs.append( sWhere );
				sSQLOs.append( sWhere1 );
				sSQLOs.append( sWhereOS );

				sSQL1Ped.delete( 0, sSQL1Ped.length() );
				// Net value summed per payment-plan description for the same filtered documents.
				// This feeds the plan totals section of the text report.
				sSQL1Ped.append( "SELECT P.DESCPLANOPAG, SUM( O.VLRLIQPED ) TOTVLR, 'PD' TIPO " );
				sSQL1Ped.append( "FROM VDPEDIDO O, FNPLANOPAG P " );
				sSQL1Ped.append( "WHERE O.CODEMP=? AND O.CODFILIAL=? " );
				sSQL1Ped.append( "AND O.DTEMITPED BETWEEN ? AND ? " );
				sSQL1Ped.append( "AND P.CODPLANOPAG=O.CODPLANOPAG AND P.CODFILIAL=O.CODFILIALPG AND P.CODEMP=O.CODEMPPG " );
				sSQL1Ped.append( sWhere );
				sSQL1Ped.append( sWhere1 );
				sSQL1Ped.append( sWherePed );
				sSQL1Ped.append( "GROUP BY 1 " );

				sSQL1Os.delete( 0, sSQL1Os.length() );
				sSQL1Os.append( "SELECT P.DESCPLANOPAG, SUM( O.VLRLIQOS ) TOTVLR, 'OS' TIPO " );
				sSQL1Os.append( "FROM VDORDSERVICO O, FNPLANOPAG P " );
				sSQL1Os.append( "WHERE O.CODEMP = ? AND O.CODFILIAL = ? " );
				sSQL1Os.append( "AND O.DTOS BETWEEN ? AND ? " );
				sSQL1Os.append( "AND P.CODPLANOPAG = O.CODPLANOPAG AND P.CODFILIAL = O.CODFILIALPG AND P.CODEMP = O.CODEMPPG " 
				);
				sSQL1Os.append( sWhere );
				sSQL1Os.append( sWhere1 );
				sSQL1Os.append( sWhereOS );
				sSQL1Os.append( "GROUP BY 1 " );

				// P keeps only the pedido queries and S keeps only the OS queries. A (Ambos) joins
				// each pair with UNION ALL.
				if ( rgTipo.getVlrString().equals( "P" ) ) {
					sSQL.delete( 0, sSQL.length() );
					sSQL.append( sSQLPed.toString() );
					sSQL1.delete( 0, sSQL1.length() );
					sSQL1.append( sSQL1Ped.toString() );
				}
				else if ( rgTipo.getVlrString().equals( "S" ) ) {
					sSQL.delete( 0, sSQL.length() );
					sSQL.append( sSQLOs.toString() );
					sSQL1.delete( 0, sSQL1.length() );
					sSQL1.append( sSQL1Os.toString() );
				}
				else {
					sSQL.delete( 0, sSQL.length() );
					sSQL.append( sSQLPed.toString() );
					sSQL.append( " UNION ALL " );
					sSQL.append( sSQLOs.toString() );
					sSQL1.delete( 0, sSQL1.length() );
					sSQL1.append( sSQL1Ped.toString() );
					sSQL1.append( " UNION ALL " );
					sSQL1.append( sSQL1Os.toString() );
					// Sorting the combined totals by description puts pedido and OS rows of the
					// same plan next to each other. The plan loop in imprimirTexto relies on that
					// to merge them into one line.
					sSQL1.append( "ORDER BY 1" );
				}
				// Every option sorts by date first. For example, C gives ORDER BY 1, 4, 3: by
				// date, then customer code, then document number. R sorts by date, company name,
				// then number.
				if ( rgOrdem.getVlrString().equals( "P" ) )
					sSQL.append( "ORDER BY 1, 3 " );
				else if ( rgOrdem.getVlrString().equals( "E" ) )
					sSQL.append( "ORDER BY 1 " );
				else if ( rgOrdem.getVlrString().equals( "C" ) )
					sSQL.append( "ORDER BY 1, 4, 3 " );
				else
					sSQL.append( " ORDER BY 1, 2, 3 " );
			}
			else if ( rgFormato.getVlrString().equals( "R" ) ) {

				// ****************************************************************
				// resumido
				// ****************************************************************

				sSQLPed.delete( 0, sSQLPed.length() );
				// The summary queries return one row per emission date with the summed net value.
				sSQLPed.append( "SELECT O.DTEMITPED, SUM( O.VLRLIQPED ) AS VALOR " );
				sSQLPed.append( "FROM VDPEDIDO O " );
				sSQLPed.append( "WHERE O.CODEMP = ? AND O.CODFILIAL = ? " );
				sSQLPed.append( "AND O.DTEMITPED BETWEEN ? AND ? " );
				sSQLPed.append( sWhere );
				sSQLPed.append( sWhere1 );
				sSQLPed.append( sWherePed );
				sSQLPed.append( "GROUP BY 1 " );

				sSQLOs.delete( 0, sSQLOs.length() );
				sSQLOs.append( "SELECT O.DTOS, SUM( O.VLRLIQOS ) AS VALOR " );
				sSQLOs.append( "FROM VDORDSERVICO O " );
				sSQLOs.append( "WHERE O.CODEMP = ? AND O.CODFILIAL = ? " );
				sSQLOs.append( "AND O.DTOS BETWEEN ? AND ? " );
				sSQLOs.append( sWhere );
				sSQLOs.append( sWhere1 );
				sSQLOs.append( sWhereOS );
				sSQLOs.append( "GROUP BY 1 " );

				sSQL1Ped.delete( 0, sSQL1Ped.length() );
				sSQL1Ped.append( "SELECT P.DESCPLANOPAG, SUM( O.VLRLIQPED ) TOTVLR " );
				sSQL1Ped.append( "FROM VDPEDIDO O, FNPLANOPAG P " );
				sSQL1Ped.append( "WHERE O.CODEMP = ? AND O.CODFILIAL = ? " );
				sSQL1Ped.append( "AND O.DTEMITPED BETWEEN ? AND ? " );
				sSQL1Ped.append( "AND P.CODPLANOPAG = O.CODPLANOPAG AND P.CODFILIAL = O.CODFILIALPG AND P.CODEMP = O.CODEMPPG " 
				);
				sSQL1Ped.append( sWhere );
				sSQL1Ped.append( sWhere1 );
				sSQL1Ped.append( sWherePed );
				sSQL1Ped.append( "GROUP BY 1 " );

				sSQL1Os.delete( 0, sSQL1Os.length() );
				sSQL1Os.append( "SELECT P.DESCPLANOPAG, SUM( O.VLRLIQOS ) TOTVLR " );
				sSQL1Os.append( "FROM VDORDSERVICO O, FNPLANOPAG P " );
				sSQL1Os.append( "WHERE O.CODEMP = ? AND O.CODFILIAL = ? " );
				sSQL1Os.append( "AND O.DTOS BETWEEN ? AND ? " );
				sSQL1Os.append( "AND P.CODPLANOPAG = O.CODPLANOPAG AND P.CODFILIAL = O.CODFILIALPG AND P.CODEMP = O.CODEMPPG " 
				);
				sSQL1Os.append( sWhere );
				sSQL1Os.append( sWhere1 );
				sSQL1Os.append( sWhereOS );
				sSQL1Os.append( "GROUP BY 1 " );

				if ( rgTipo.getVlrString().equals( "P" ) ) {
					sSQL.delete( 0, sSQL.length() );
					sSQL.append( sSQLPed.toString() );
					sSQL.append( " ORDER BY 1" );
					sSQL1.delete( 0, sSQL1.length() );
					sSQL1.append( sSQL1Ped.toString() );
				}
				else if ( rgTipo.getVlrString().equals( "S" ) ) {
					sSQL.delete( 0, sSQL.length() );
					sSQL.append( sSQLOs.toString() );
					sSQL.append( " ORDER BY 1" );
					sSQL1.delete( 0, sSQL1.length() );
					sSQL1.append( sSQL1Os.toString() );
				}
				else {
					sSQL.delete( 0, sSQL.length() );
					sSQL.append( sSQLPed.toString() );
					sSQL.append( " UNION ALL " );
					sSQL.append( sSQLOs.toString() );
					// In Ambos mode the union is sorted by date. A day with both pedidos and OS
					// therefore yields two rows with the same date, one from each table.
					sSQL.append( " ORDER BY 1" );
					sSQL1.delete( 0, sSQL1.length() );
					sSQL1.append( sSQL1Ped.toString() );
					sSQL1.append( " UNION ALL " );
					sSQL1.append( sSQL1Os.toString() );
					sSQL1.append( "ORDER BY 1" );
				}
			}
			 
			// The placeholder count depends on rgTipo. Ambos has 8, four for the pedido part
			// followed by four for the OS part, matching the order of the UNION. A single type has
			// 4. The branch comes from getMasterFilial of the table actually queried.
			int ind = 1;
			ps = con.prepareStatement( sSQL.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY );
			if ( rgTipo.getVlrString().equals( "A" ) ) {
				ps.setInt(ind++, Aplicativo.iCodEmp );
				ps.setInt(ind++, ListaCampos.getMasterFilial( "VDPEDIDO" ) );
				ps.setDate(ind++, Funcoes.dateToSQLDate( txtDataini.getVlrDate() ) );
				ps.setDate(ind++, Funcoes.dateToSQLDate( txtDatafim.getVlrDate() ) );

				ps.setInt(ind++, Aplicativo.iCodEmp );
				ps.setInt(ind++, ListaCampos.getMasterFilial( "VDORDSERVICO" ) );
				ps.setDate(ind++, Funcoes.dateToSQLDate( txtDataini.getVlrDate() ) );
				ps.setDate(ind++, Funcoes.dateToSQLDate( txtDatafim.getVlrDate() ) );

			}
			else {
				ps.setInt(ind++, Aplicativo.iCodEmp );
				ps.setInt(ind++, ListaCampos.getMasterFilial( rgTipo.getVlrString().equals( "S" ) ? "VDORDSERVICO" : "VDPEDIDO" ) );
				ps.setDate(ind++, Funcoes.dateToSQLDate( txtDataini.getVlrDate() ) );
				ps.setDate(ind++, Funcoes.dateToSQLDate( txtDatafim.getVlrDate() ) );

			}
			rs = ps.executeQuery();

			ind = 1;
			
			// The totals query is bound the same way. ind is reset first because numbering starts
			// over for a new statement.
			ps1 = con.prepareStatement( sSQL1.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY );
			if ( rgTipo.getVlrString().equals( "A" ) ) {
				ps1.setInt(ind++, Aplicativo.iCodEmp );
				ps1.setInt(ind++, ListaCampos.getMasterFilial( "VDPEDIDO" ) );
				ps1.setDate(ind++, Funcoes.dateToSQLDate( txtDataini.getVlrDate() ) );
				ps1.setDate(ind++, Funcoes.dateToSQLDate( txtDatafim.getVlrDate() ) );

				ps1.setInt(ind++, Aplicativo.iCodEmp );
				ps1.setInt(ind++, ListaCampos.getMasterFilial( "VDORDSERVICO" ) );
				ps1.setDate(ind++, Funcoes.dateToSQLDate( txtDataini.getVlrDate() ) );
				ps1.setDate(ind++, Funcoes.dateToSQLDate( txtDatafim.getVlrDate() ) );
			}
			else {
				ps1.setInt(ind++, Aplicativo.iCodEmp );
				ps1.setInt(ind++, ListaCampos.getMasterFilial( rgTipo.getVlrString().equals( "S" ) ? "VDORDSERVICO" : "VDPEDIDO" ) );
				ps1.setDate(ind++, Funcoes.dateToSQLDate( txtDataini.getVlrDate() ) );
				ps1.setDate(ind++, Funcoes.dateToSQLDate( txtDatafim.getVlrDate() ) );
			}
			rs1 = ps1.executeQuery();
			
			// T goes to the text report and 1 to the Jasper report. 2 loads a LeiauteGR class by
			// its fully qualified name and receives both result sets through vParamRel.
			if ("T".equals(rgModo.getVlrString() )) {
				imprimirTexto(bVisualizar, rs, rs1 , sCab.toString());	
			}
			else if ("1".equals(rgModo.getVlrString() )) {
				imprimirGrafico(bVisualizar, rs, sCab.toString());
			} else if("2".equals(rgModo.getVlrString() )) { 
				String sClassRel = "ResDiarioPedDetalhado";
				LeiauteGR leiRel = null;

				leiRel = (LeiauteGR) Class.forName( "erp.relatorios.pedidos." + sClassRel ).newInstance();
				leiRel.setConexao( con );

				vParamRel.clear();
				vParamRel.addElement( txtDataini.getVlrString() );
				vParamRel.addElement( txtDatafim.getVlrString() );
				vParamRel.addElement( rs );
				vParamRel.addElement( rs1 );
				vParamRel.addElement( sCab.toString() );
				leiRel.setParam( vParamRel );
				if ( bVisualizar ) {
					dlRel = new EPrinterJob( leiRel, this );
					dlRel.setVisible( true );
				}
				else
					leiRel.imprimir( true );
			}

			// Closes the cursors once the chosen output has consumed them. It commits only when
			// auto-commit is off, ending the read transaction the queries opened.
			rs.close();
			rs1.close();
			ps.close();
			if ( !con.getAutoCommit() )
				con.commit();
		} catch (Exception err) {
			Funcoes.mensagemErro( this, "Erro consulta tabela!\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
			return;
		} finally {
			System.gc();
		}
	}

	/**
	 * Writes a fixed-width text report through ImprimeOS. It reads the rows of rs in the layout of
	 * the selected format, then appends a grand total and a section of totals per payment plan
	 * taken from rs1. Finally it shows a preview or prints, depending on bVisualizar.
	 */
	private void imprimirTexto(boolean bVisualizar, ResultSet rs, ResultSet rs1, String sCab){

		String sDataLanc = "";
		// Each rule is 133 characters. With the borders at columns 0 and 135 it fills the
		// 136-column width passed to impCab.
		String sLinhaFina = Funcoes.replicate( "-", 133 );
		String sLinhaDupla = Funcoes.replicate( "=", 133 );
		BigDecimal bTotalDiaVal = new BigDecimal( "0" );
		BigDecimal bTotalDiaDesc = new BigDecimal( "0" );
		BigDecimal bTotalDiaAdic = new BigDecimal( "0" );
		BigDecimal bTotalDiaLiq = new BigDecimal( "0" );
		BigDecimal bTotalVal = new BigDecimal( "0" );
		BigDecimal bTotalDesc = new BigDecimal( "0" );
		BigDecimal bTotalAdic = new BigDecimal( "0" );
		BigDecimal bTotalLiq = new BigDecimal( "0" );
		double deTotLiqPlPagto = 0; 
		
		ImprimeOS imp = new ImprimeOS( "", con );
		int linPag = imp.verifLinPag();
        int iLinha = 1;
        int iCol = 0;
		boolean bFimDia = false;
		
		try {
			
			if ( rgFormato.getVlrString().equals( "D" ) ) {
				
				imp.montaCab();
				imp.setTitulo( "Resumo Diário de Pedidos/OS" );
				imp.addSubTitulo( "RESUMO DIARIO DE PEDIDOS/OS" + "   -   " + "PERIODO DE :" + txtDataini.getVlrString() + " Até: " + txtDatafim.getVlrString() );
				if ( sCab.length() > 0 )
					imp.addSubTitulo( sCab );
		
				imp.limpaPags();
		
				while ( rs.next() ) {
		
					// A page is closed when fewer than three lines remain: a bottom border is
					// drawn, the page count goes up, and the page is ejected. The header block
					// below is printed whenever the current row is 0, as it is for the first
					// record.
					if ( ( imp.pRow() + 3 ) >= linPag ) {
						imp.pulaLinha( 1, imp.comprimido() );
						imp.say( 0, "+" + sLinhaFina + "+" );
						imp.incPags();
						imp.eject();
					}
		
					if ( imp.pRow() == 0 ) {
						imp.impCab( 136, true );
						imp.pulaLinha( 0, imp.comprimido() );
						imp.say( 0, "|" );
						imp.say( 135, "|" );
						imp.pulaLinha( 1, imp.comprimido() );
						imp.say( 0, "|" + sLinhaFina + "|" );
						imp.pulaLinha( 1, imp.comprimido() );
						imp.say( 0, "| Dt.Emissao" );
						imp.say( 14, "Ped./OS" );
						imp.say( 25, "Tipo" );
						imp.say( 30, "Cliente" );
						imp.say( 73, "|    Valor    Acrescimo  Desconto   Liquido  Plano pagto." );
						imp.say( 135, "|" );
						imp.pulaLinha( 1, imp.comprimido() );
						imp.say( 0, "|" + sLinhaFina + "|" );
		            
					}
		
					// Control break on the date. When the new row's date differs from the last one
					// and a day is in progress, the finished day's totals are printed and reset.
					// For example, two rows on 01/03 followed by one on 02/03 print the 01/03
					// totals just before the 02/03 row.
					if ( !Funcoes.sqlDateToStrDate( rs.getDate( "DATALANC" ) ).equals( sDataLanc ) & bFimDia ) {
						imp.pulaLinha( 1, imp.comprimido() );
						imp.say( 0, "|" + sLinhaFina + "|" );
						imp.pulaLinha( 1, imp.comprimido() );
						imp.say( 0, "|" );
						imp.say( 46,
								"Totais do Dia-> " + sDataLanc + " |" + Funcoes.strDecimalToStrCurrency( 10, 2, "" + bTotalDiaVal )
								+ Funcoes.strDecimalToStrCurrency( 10, 2, "" + bTotalDiaAdic )
								+ Funcoes.strDecimalToStrCurrency( 10, 2, "" + bTotalDiaDesc )
								+ Funcoes.strDecimalToStrCurrency( 12, 2, "" + bTotalDiaLiq ) );
						imp.say( 135, "|" );
						imp.pulaLinha( 1, imp.comprimido() );	            
						imp.say( imp.pRow(), 0, "|" + sLinhaFina + "|" );
						bTotalDiaVal = new BigDecimal( "0" );
						bTotalDiaDesc = new BigDecimal( "0" );
						bTotalDiaAdic = new BigDecimal( "0" );
						bTotalDiaLiq = new BigDecimal( "0" );
						bFimDia = false;
					}

					imp.pulaLinha( 1, imp.comprimido() );
					imp.say( 0, "|" );
		// Coluna 1
					if ( !Funcoes.sqlDateToStrDate( rs.getDate( "DATALANC" ) ).equals( sDataLanc ) )
						imp.say( 3, ( Funcoes.sqlDateToStrDate( rs.getDate( "DATALANC" ) ) ) );
					imp.say( 14, rs.getString( "CODORIGEM" ) );
		// Coluna 2
					imp.say( 25, rs.getString( "TIPO" ) );
		// Coluna 3
					imp.say( 30,
							Funcoes.copy( rs.getString( "CODCLI" ), 0, 8 ) + "-" + Funcoes.copy( rs.getString( "RAZCLI" ), 0, 34 )
							+ "|" + Funcoes.strDecimalToStrCurrency( 10, 2, rs.getString( "VlrProd" ) )
							+ Funcoes.strDecimalToStrCurrency( 10, 2, rs.getString( "VlrAdicit" ) )
							+ Funcoes.strDecimalToStrCurrency( 10, 2, rs.getString( "VlrDescit" ) )
							+ Funcoes.strDecimalToStrCurrency( 12, 2, rs.getString( "VlrLiq" ) ) + "  "
							+ Funcoes.copy( rs.getString( "DESCPLANOPAG" ), 0, 17 ) + "|" );
		
		
		
					// Each value is added to both the day total and the grand total. Null values
					// are skipped, so they count as zero without raising an error.
					if ( rs.getString( "VlrProd" ) != null ) {
						bTotalDiaVal = bTotalDiaVal.add( new BigDecimal( rs.getString( "VlrProd" ) ) );
						bTotalVal = bTotalVal.add( new BigDecimal( rs.getString( "VlrProd" ) ) );
					}
					if ( rs.getString( "VlrDescit" ) != null ) {
						bTotalDiaDesc = bTotalDiaDesc.add( new BigDecimal( rs.getString( "VlrDescit" ) ) );
						bTotalDesc = bTotalDesc.add( new BigDecimal( rs.getString( "VlrDescit" ) ) );
					}
					if ( rs.getString( "VlrAdicit" ) != null ) {
						bTotalDiaAdic = bTotalDiaAdic.add( new BigDecimal( rs.getString( "VlrAdicit" ) ) );
						bTotalAdic = bTotalAdic.add( new BigDecimal( rs.getString( "VlrAdicit" ) ) );
					}
					if ( rs.getString( "VlrLiq" ) != null ) {
						bTotalDiaLiq = bTotalDiaLiq.add( new BigDecimal( rs.getString( "VlrLiq" ) ) );
						bTotalLiq = bTotalLiq.add( new BigDecimal( rs.getString( "VlrLiq" ) ) );
					}
		
					bFimDia = true;
					sDataLanc = Funcoes.sqlDateToStrDate( rs.getDate( "DATALANC" ) );
				}

				// Totais do último dia e totais gerais
				if ( bFimDia ) {
					imp.pulaLinha( 1, imp.comprimido() );
					imp.say( 0, "|" + sLinhaFina + "|" );
					imp.pulaLinha( 1, imp.comprimido() );
					imp.say( 0, "|" );
					imp.say( 46,
							"Totais do Dia-> " + sDataLanc + " |" + Funcoes.strDecimalToStrCurrency( 10, 2, "" + bTotalDiaVal )
							+ Funcoes.strDecimalToStrCurrency( 10, 2, "" + bTotalDiaAdic )
							+ Funcoes.strDecimalToStrCurrency( 10, 2, "" + bTotalDiaDesc )
							+ Funcoes.strDecimalToStrCurrency( 12, 2, "" + bTotalDiaLiq ) );
					imp.say( 135, "|" );
				}
				imp.pulaLinha( 1, imp.comprimido() );
				imp.say( 0, "|" + sLinhaDupla + "|" );
				imp.pulaLinha( 1, imp.comprimido() );
				imp.say( 0, "|" );
				imp.say( 57,
						"Totais Geral    |" + Funcoes.strDecimalToStrCurrency( 10, 2, "" + bTotalVal )
						+ Funcoes.strDecimalToStrCurrency( 10, 2, "" + bTotalAdic )
						+ Funcoes.strDecimalToStrCurrency( 10, 2, "" + bTotalDesc )
						+ Funcoes.strDecimalToStrCurrency( 12, 2, "" + bTotalLiq ) );
				imp.say( 135, "|" );
				imp.pulaLinha( 1, imp.comprimido() );
				imp.say( 0, "|" + sLinhaDupla + "|" );
			}
			else if ( rgFormato.getVlrString().equals( "R" ) ) {
					
				imp.montaCab();
				imp.setTitulo( "Resumo Diário de Pedidos/OS" );
				imp.addSubTitulo( "RESUMO DE TOTAL DE PEDIDOS/OS" + " - " + "PERIODO DE :" + txtDataini.getVlrString() + " Até: " + txtDatafim.getVlrString() );
				if ( sCab.length() > 0 )
					imp.addSubTitulo( sCab );
				while ( rs.next() ) {

					if ( ( imp.pRow() + 3 ) >= linPag ) {
						imp.pulaLinha( 1, imp.comprimido() );
						imp.say( 0, "+" + sLinhaFina + "+" );
						imp.incPags();
						imp.eject();
					}

					// Titulo

					if ( imp.pRow() == 0 ) {
		            	
						imp.impCab( 136, true );
						imp.say( 0, "|" + sLinhaFina + "|" );
						imp.pulaLinha( 1, imp.comprimido() );
						imp.say( 0, "|  Data" );
						imp.say( 22, "Valor" );
						imp.say( 35, "|  Data" );
						imp.say( 57, "Valor" );
						imp.say( 70, "|  Data" );
						imp.say( 92, "Valor" );
						imp.say( 105, "|  Data" );
						imp.say( 126, "Valor" );
						imp.say( 135, "|" );
						imp.pulaLinha( 1, imp.comprimido() );
						imp.say( 0, "|" + sLinhaFina + "|" );
					}
	                          
					// The summary lays dates out four per line, at columns 0, 35, 70 and 105.
					// iLinha is 1 only for the first cell, which starts a new line; the other
					// cells are written on the same line. After the fourth cell the line is closed
					// with "|" and the cycle restarts at column 0.
					imp.pulaLinha( iLinha, imp.comprimido() );
					
					imp.say( iCol, "|  " + Funcoes.sqlDateToStrDate( rs.getDate( 1 ) ) );
					imp.say( iCol + 14, " " + Funcoes.strDecimalToStrCurrency( 15, 2, "" + rs.getString( 2 ) ) );
	                           
					if ( iCol == 0 ) {
						iLinha = 0;
						iCol = 35;
					} 
					else {
						if ( iCol == 35 ) {
							iCol = 70;
						} 
						else if ( iCol == 70 ) {
							iCol = 105;
						} 
						else {
							imp.say( 135, "|" );
							iCol = 0;
							iLinha = 1;
						}
					}
				
					if ( rs.getString( 2 ) != null ) {
						bTotalDiaLiq = bTotalDiaLiq.add( new BigDecimal( rs.getString( 2 ) ) );
						bTotalLiq = bTotalLiq.add( new BigDecimal( rs.getString( 2 ) ) );
					}
				}
				// Closes a partly filled last line. For example, six dates fill one line of four
				// and leave two on the next, ending with iCol at 70 and iLinha at 0, so the bar is
				// added here.
				if ( iCol < 105 && iLinha == 0 ) {
					imp.say( 135, "|" );
				}
			}
			
			// The grand total is printed in both formats. In the summary format bTotalLiq is the
			// sum of every daily value.
			imp.pulaLinha( 1, imp.comprimido() );
			imp.say( 0, "+" + sLinhaDupla + "+" );
			imp.pulaLinha( 1, imp.comprimido() );
			imp.say( 0, "|" );
			imp.say(
					85,
					"| Total Geral do Período   | "
					+ Funcoes.strDecimalToStrCurrency( 11, 2, "" + bTotalLiq ) );
			imp.say( 135, "|" );
			imp.pulaLinha( 1, imp.comprimido() );
			imp.say( 0, "+" + sLinhaDupla + "+" );
			imp.pulaLinha( 1, imp.comprimido() );
			imp.say( 0, "|" );
			imp.say( 5, "Totais por Plano de pagamento:" );
			imp.say( 135, "|" );
			imp.pulaLinha( 1, imp.comprimido() );
			imp.say( 0, "|" );
			imp.say( 5, "Plano de pagamento" );
			imp.say( 45, "   Tot.Vlr.Liquido" );
			imp.say( 135, "|" );
			
			String sDescPlanoPag = "";
			BigDecimal bdVlrAcumPlanoPag = new BigDecimal("0");
			int i=0;
			// Consecutive rows with the same trimmed description are merged into one line. A
			// plan's line is written only when the description changes, and the last one is
			// written after the loop. This relies on the totals query being sorted by description
			// when pedidos and OS are combined.
			while(rs1.next()){
				if(i==0){
					sDescPlanoPag = rs1.getString("DESCPLANOPAG").trim();
					bdVlrAcumPlanoPag = (rs1.getString("TOTVLR")!=null) ? rs1.getBigDecimal("TOTVLR"): new BigDecimal("0");
				}
				else{
					
					if(!sDescPlanoPag.equals(rs1.getString("DESCPLANOPAG").trim())){
						imp.pulaLinha( 1, imp.comprimido() );
						imp.say( 0, "|" );
						imp.say( 5, sDescPlanoPag );
						imp.say(45, Funcoes.strDecimalToStrCurrency(18, 2, bdVlrAcumPlanoPag.toString()));
						imp.say( 135, "|" );
						sDescPlanoPag = rs1.getString("DESCPLANOPAG").trim();
						bdVlrAcumPlanoPag = (rs1.getString("TOTVLR")!=null) ? rs1.getBigDecimal("TOTVLR"): new BigDecimal("0");
					}
					else{
						bdVlrAcumPlanoPag = bdVlrAcumPlanoPag.add((rs1.getString("TOTVLR")!=null) ? rs1.getBigDecimal("TOTVLR"): new BigDecimal("0"));
					}
				}
				
				if(rs1.getString("TOTVLR")!=null){
					// The overall plan total is kept separately as a double, adding every non-null
					// TOTVLR whether or not its row was merged.
					deTotLiqPlPagto += rs1.getDouble("TOTVLR");
				}
				
				i++;
			}
			
			// Writes the plan still held after the loop. If rs1 returned no rows, this prints an
			// empty description with zero.
			imp.pulaLinha( 1, imp.comprimido() );
			imp.say( 0, "|" );
			imp.say( 5, sDescPlanoPag );
			imp.say(45, Funcoes.strDecimalToStrCurrency(18, 2, bdVlrAcumPlanoPag.toString()));
			imp.say( 135, "|" );
			
			imp.pulaLinha( 1, imp.comprimido() );
			imp.say( 0, "|"+Funcoes.replicate( "=", 133 )+"|" );
			imp.pulaLinha( 1, imp.comprimido() );
			imp.say( 0, "|" );
			imp.say( 5, "Totais Geral-> " );
			imp.say(45, Funcoes.strDecimalToStrCurrency(18, 2, String.valueOf(deTotLiqPlPagto)));
			imp.say( 135, "|" );
			imp.pulaLinha( 1, imp.comprimido() );
			imp.say( 0, "+"+Funcoes.replicate( "=", 133 )+"+" );
						
			// The spool must be ejected and closed before it is previewed or printed.
			imp.eject();
			imp.fechaGravacao();		
			
			if ( bVisualizar )
				imp.preview(this);
			else
				imp.print();
			return;			
			
		} 
		catch ( Exception e ) {
			e.printStackTrace();
			Funcoes.mensagemErro( this, "Erro ao montar o relatório!\n" + e.getMessage(), true, con, e );
		}
	}
	
	/**
	 * Shows or prints the Jasper report for the selected format, reading the main result set
	 * directly. The filter text goes in both as the subtitle and as the FILTROS parameter.
	 * rgFormato offers only D and R, so one of the two branches assigns dlGr.
	 */
	private void imprimirGrafico( boolean bVisualizar, ResultSet rs, String sCab ) {

		EPrinterJob dlGr = null;
		HashMap<String, Object> hParam = new HashMap<String, Object>();
		
		hParam.put( "FILTROS", sCab );
		
		if ( "D".equals( rgFormato.getVlrString() ) ) {
			dlGr = new EPrinterJob( "/erp/relatorios/pedidos/ResDiarioPedDetalhado.jasper", "Resumo Diário de Pedidos/OS - Detalhado", sCab, rs, hParam, this );
		} 
		else if ( "R".equals( rgFormato.getVlrString() ) ) {
			dlGr = new EPrinterJob( "/erp/relatorios/pedidos/ResDiarioPedResumido.jasper", "Resumo Diário de Pedidos/OS - Resumido", sCab, rs, hParam, this );
		}

		if ( bVisualizar ) {
			dlGr.setVisible( true );
		} 
		else {
			try {
				// When not previewing, the filled report is sent straight to the printer. The true
				// argument asks Jasper to show its print dialog first. Errors are shown to the
				// user rather than passed to the caller.
				JasperPrintManager.printReport( dlGr.getRelatorio(), true );
			} 
			catch ( Exception err ) {
				Funcoes.mensagemErro( this, "Erro na impressão de relatório de Resumo de Pedidos Diário!" + err.getMessage(), true, con, err );
			}
		}

	}

	/**
	 * The inherited setter stores the connection in con. The lookups then receive it, so they can
	 * query customers and sellers when codes are typed.
	 */
	public void setConexao( Connection cn ) {

		super.setConexao( cn );
		lcCli.setConexao( con );
		lcVend.setConexao( con );
		lcRota.setConexao( con );
	}
}
