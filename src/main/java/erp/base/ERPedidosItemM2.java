/*
 * Builds a report of sales-order items over a date range, filtered by the form's criteria, and
 * outputs it as a text printout, a Jasper graphical report or an Excel spreadsheet. The
 * constructor links lookup lists to the code fields and lays out the filter form. setConexao must
 * run before imprimir, because it gives the lookups their connection and loads the comref
 * preference that picks the ordering column. imprimir builds one SQL statement from the active
 * filters and binds its parameters in the same order the placeholders were appended. It then hands
 * the open result set to imprimirTexto, imprimirGrafico or imprimirExcel. The query spreads each
 * order's header discount over its items, so every row carries a final discount and a net value.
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
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.BorderFactory;

import net.sf.jasperreports.engine.JasperPrintManager;

import org.freedom.componentes.GuardaCampo;
import org.freedom.componentes.ImprimeOS;
import org.freedom.componentes.JCheckBoxPad;
import org.freedom.componentes.JLabelPad;
import org.freedom.componentes.JRadioGroup;
import org.freedom.componentes.JTextFieldFK;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;

/**
 * Report form that also listens for focus on the start-date field, so the end date can follow it.
 */
public class ERPedidosItemM2 extends ERelatorio implements FocusListener {
	private static final long serialVersionUID = 1L;

	private JTextFieldPad txtDataini   = new JTextFieldPad( 1, 10, 0 );
	private JTextFieldPad txtDatafim   = new JTextFieldPad( 1, 10, 0 );
	private JTextFieldPad txtCodVend   = new JTextFieldPad( 4, 8, 0 );
	private JTextFieldFK txtDescVend   = new JTextFieldFK( 0, 40, 0 );
	private JTextFieldPad txtCodCli   = new JTextFieldPad( 4, 8, 0 );
	private JTextFieldFK txtRazCli   = new JTextFieldFK( 0, 80, 0 );
	private JTextFieldFK txtNomeCli   = new JTextFieldFK( 0, 40, 0 );
	private JTextFieldPad txtCodGrup   = new JTextFieldPad( 0, 14, 0 );
	private JTextFieldFK txtDescGrup   = new JTextFieldFK( 0, 40, 0 );
	private JTextFieldPad txtCodMarca  = new JTextFieldPad(0, 6, 0);
	private JTextFieldFK txtDescMarca  = new JTextFieldFK(0, 40, 0);
	private JTextFieldPad txtSiglaMarca   = new JTextFieldPad( 0, 20, 0 );
	private JTextFieldPad txtCodRota  = new JTextFieldPad(4, 8, 0);
	private JTextFieldFK txtDescRota  = new JTextFieldFK(0, 40, 0);
	private JTextFieldPad txtCodCarga	= new JTextFieldPad(0, 4, 0);
	private JTextFieldPad txtCodProd   = new JTextFieldPad( 4, 8, 0 );
	private JTextFieldFK txtDescProd   = new JTextFieldFK( 0, 50, 0 );
	private JTextFieldPad txtCodFor   = new JTextFieldPad( 4, 8, 0 );
	private JTextFieldFK txtRazFor   = new JTextFieldFK( 0, 80, 0 );
	private JTextFieldFK txtNomeFor   = new JTextFieldFK( 0, 40, 0 );
	/**
	 * Not placed on the form; imprimirTexto uses it as the running net-value accumulator for the
	 * current comissionado, resetting it to zero at the start and at each vendor change.
	 */
	private JTextFieldPad txtVlrVendRel  = new JTextFieldPad(7, 18,5);
	private JTextFieldPad txtVlrFornRel  = new JTextFieldPad(7, 18,5);
	
	/**
	 * When checked, the client filter also matches clients whose CODPESQ equals the entered code,
	 * not only the client itself.
	 */
	private JCheckBoxPad cbListaFilial = new JCheckBoxPad( "Listar Pedidos das Filiais ?", "S", "N" );
	/**
	 * When left unchecked, imprimir drops cancelled items and orders with status 'C' from the
	 * output.
	 */
	private JCheckBoxPad cbPedidoCanc = new JCheckBoxPad( "Mostrar Cancelados", "S", "N" );
	private JCheckBoxPad cbEmitirPrc = new JCheckBoxPad("Imprimir preços?", "S", "N");
	/**
	 * When checked, the query adds P.CODVEND to the select list and sorts by it first, and the
	 * text output prints a subtotal for each comissionado.
	 */
	private JCheckBoxPad cbTotVendedor  = new JCheckBoxPad("Totalizar por Vendedor?", "S", "N");
	
	private JRadioGroup <?, ?>rgTipo = null;
	private JRadioGroup <?, ?>rgOrdem = null;
	private JRadioGroup <String, String>rgProduto = null;
	
	private ListaCampos lcVend = new ListaCampos( this );
	private ListaCampos lcGrup   = new ListaCampos( this );
	private ListaCampos lcCliente   = new ListaCampos( this );
	private ListaCampos lcMarca  = new ListaCampos( this );
	private ListaCampos lcRota  = new ListaCampos( this );
	private ListaCampos lcProd   = new ListaCampos( this );
	private ListaCampos lcFornec   = new ListaCampos( this );
	
	/**
	 * Set from the USAREFPROD preference in setConexao. When true, "Código" ordering sorts by
	 * PD.REFPROD instead of PD.CODPROD, and the reports receive COMREF "S".
	 */
	private boolean comref = false;

	public ERPedidosItemM2() {
		setTitulo( "Pedidos por Item M2" );
		setAtribos( 5, 5, 620, 540 );

		txtDescVend.setAtivo( false );
		txtDescGrup.setAtivo( false );
		txtDescMarca.setAtivo( false );
		txtRazCli.setAtivo( false );		
	
		//Tipo de listagem
		
		Vector<String> vLabs = new Vector<String>();
		Vector<String> vVals = new Vector<String>();
		vLabs.addElement( "Gráfico" );
		vLabs.addElement( "Texto" );
		vLabs.addElement( "Excel" );
		vVals.addElement( "G" );
		vVals.addElement( "T" );
		vVals.addElement( "E" );
		// The letters set here are compared in imprimir to choose the output routine; any value
		// other than "T" or "G" falls through to Excel.
		rgTipo = new JRadioGroup<String, String>( 1, 3, vLabs, vVals );
		rgTipo.setVlrString( "G" );
		
		//Tipo de ordenação
		Vector<String> vLabs3 = new Vector<String>();
		Vector<String> vVals3 = new Vector<String>();
		vLabs3.addElement( "Código" );
		vLabs3.addElement( "Descrição" );
		vVals3.addElement( "C" );
		vVals3.addElement( "D" );
		// imprimir maps "C" to the code or reference column and "D" to PD.DESCPROD.
		rgOrdem = new JRadioGroup<String, String>( 1, 2, vLabs3, vVals3 );
		rgOrdem.setVlrString( "D" );
		
		//Tipo do Produto
		Vector<String> vLabs4 = new Vector<String>();
		Vector<String> vVals4 = new Vector<String>();
		vLabs4.addElement("Comércio");
		vLabs4.addElement("Serviço");
		vLabs4.addElement("Fabricação");
		vLabs4.addElement("Mat.Prima");
		vLabs4.addElement("Mat.Prima/Com.");
		vLabs4.addElement("Embalagem");
		vLabs4.addElement("Patrimônio");
		vLabs4.addElement("Consumo");
		vLabs4.addElement("Todos");
		vVals4.addElement("P");
		vVals4.addElement("S");
		vVals4.addElement("F");
		vVals4.addElement("M");
		vVals4.addElement("N");
		vVals4.addElement("E");
		vVals4.addElement("O");
		vVals4.addElement("C");
		vVals4.addElement("T");
		// Each letter except "T" is matched against PD.TIPOPROD and given a header label in
		// imprimir; "T" applies no product-type filter.
		rgProduto = new JRadioGroup<String, String>(4, 2, vLabs4, vVals4);
		rgProduto.setVlrString("T");
		
		//descGrupos
		lcGrup.add( new GuardaCampo( txtCodGrup, "CodGrup", "Cód.Grupo", (byte) 1, false ) );
		lcGrup.add( new GuardaCampo( txtDescGrup, "DescGrup", "Descrição do Grupo", (byte) -3, false ) );
		txtCodGrup.setTabelaExterna( lcGrup );
		txtCodGrup.setNomeCampo( "CodGrup" );
		txtCodGrup.setFK( true );		
		lcGrup.setReadOnly( true );
		lcGrup.montaSql( false, "GRUPO", "EQ" );
		
		//descMarcas
		lcMarca.add(new GuardaCampo(txtCodMarca, "CodMarca", "Cód.Marca", (byte) 1, false));
		lcMarca.add(new GuardaCampo(txtDescMarca, "DescMarca", "Descrição da Marca", (byte) -3, false));
		lcMarca.add(new GuardaCampo(txtSiglaMarca, "SiglaMarca", "Sigla", (byte) -3, false));
		
		txtCodMarca.setTabelaExterna(lcMarca);
		txtCodMarca.setNomeCampo("CodMarca");
		txtCodMarca.setFK(true);
		lcMarca.setReadOnly(true);
		lcMarca.montaSql(false, "MARCA", "EQ");
		
		//descVendedores
		lcVend.add( new GuardaCampo( txtCodVend, "CodVend", "Cód.Comiss.", (byte) 1, false ) );
		lcVend.add( new GuardaCampo( txtDescVend, "NomeVend", "Nome do Comissionado", (byte) -3, false ) );
		txtCodVend.setTabelaExterna( lcVend );
		txtCodVend.setNomeCampo( "CodVend" );
		txtCodVend.setFK( true );		
		lcVend.setReadOnly( true );
		lcVend.montaSql( false, "VENDEDOR", "VD" );	
		// The extra condition keeps inactive comissionados out of the lookup; products, clients
		// and suppliers get similar active-only conditions below.
		lcVend.setWhereAdic( "ATIVOCOMIS='S'" );
		
		//descProdutos
		lcProd.add( new GuardaCampo( txtCodProd, "CodProd", "Cód.Prod.", (byte) 1, false ) );
		lcProd.add( new GuardaCampo( txtDescProd, "DescProd", "Descrição do Produto", (byte) -3, false ) );
		txtCodProd.setTabelaExterna( lcProd );
		txtCodProd.setNomeCampo( "CodProd" );
		txtCodProd.setFK( true );		
		lcProd.setReadOnly( true );
		lcProd.montaSql( false, "PRODUTO", "EQ" );		
		lcProd.setWhereAdic( "ATIVOPROD='S'" );
		
		//descRota
		lcRota.add(new GuardaCampo(txtCodRota, "CodRota", "Cód.Rota", (byte) 1, false));
		lcRota.add(new GuardaCampo(txtDescRota, "DescRota", "Descrição da Rota", (byte) -3, false));
		
		txtCodRota.setNomeCampo("CodRota");
		txtCodRota.setFK(true);
		txtCodRota.setTabelaExterna(lcRota);
		lcRota.setReadOnly(true);
		lcRota.montaSql(false, "ROTA", "VD");
	
		JLabelPad lbLinha = new JLabelPad();
		lbLinha.setBorder( BorderFactory.createEtchedBorder() );		

		// These values are replaced a few lines below by the previous-month range.
		txtDataini.setVlrDate(new Date());
		txtDatafim.setVlrDate( new Date() );
 
		// descCliente
		lcCliente.add( new GuardaCampo( txtCodCli, "CodCli", "Cód.Cliente", (byte) 1, false ) );
		lcCliente.add( new GuardaCampo( txtRazCli, "RazCli", "Razão Social do Cliente", (byte) -3, false ) );
		lcCliente.add( new GuardaCampo( txtNomeCli, "NomeCli", "Nome do Cliente", (byte) -3, false ) );		
		txtCodCli.setTabelaExterna( lcCliente );
		txtCodCli.setNomeCampo( "CodCli" );
		txtCodCli.setFK( true );		
		lcCliente.setReadOnly( true );
		lcCliente.montaSql( false, "CLIENTE", "VD" );
		lcCliente.setWhereAdic( "ATIVOCLI='S'" );
		
		// descFornecedores
		lcFornec.add(new GuardaCampo(txtCodFor, "CodFor", "Cód.Fornec.", (byte) 1, false));
		lcFornec.add(new GuardaCampo(txtRazFor, "RazFor", "Razão Social do Fornecedor", (byte) -3, false));
		lcFornec.add(new GuardaCampo(txtNomeFor, "NomeFor", "Nome do Fornecedor", (byte) -3, false));
		txtCodFor.setTabelaExterna(lcFornec);
		txtCodFor.setNomeCampo("CodFor");
		txtCodFor.setFK(true);
		lcFornec.setReadOnly(true);
		lcFornec.montaSql(false, "FORNECED", "CP");
		lcFornec.setWhereAdic("ATIVOFOR='S'");
		
		adic( new JLabelPad( "Período:" ), 7, 5, 100, 20 );
		adic( lbLinha, 7, 25, 275, 35 );
		adic( new JLabelPad( "De:" ), 15, 30, 30, 20 );
		adic( txtDataini, 45, 30, 95, 20 );
		adic( new JLabelPad( "Até:" ), 145, 30, 30, 20 );
		adic( txtDatafim, 175, 30, 95, 20 );
		
		adic(new JLabelPad("Tipo de Produto:"), 7, 60, 200, 20);
		adic( rgProduto, 7, 80, 275, 80 );
		
		adic(new JLabelPad("Cód.Grupo"), 7, 160, 70, 20);
		adic(txtCodGrup, 7, 180, 70, 20);
		adic(new JLabelPad("Descrição do Grupo"), 80, 160, 200, 20);
		adic(txtDescGrup, 80, 180, 200, 20);
		
		adic( new JLabelPad( "Cód.Cliente" ), 7, 200, 70, 20 );
		adic( txtCodCli, 7, 220, 70, 20 );
		adic( new JLabelPad( "Razão Social do Cliente" ), 80, 200, 200, 20 );
		adic( txtRazCli, 80, 220, 200, 20 );
		
		adic( new JLabelPad("Cód.Prod."), 7, 240, 70, 20 );
		adic( txtCodProd, 7, 260, 70, 20 );
		adic( new JLabelPad( "Descrição do Produto" ), 80, 240, 200, 20 );
		adic( txtDescProd, 80, 260, 200, 20 );
		
		adic(new JLabelPad("Cód.Marca"), 7, 280, 70, 20);
		adic(txtCodMarca, 7, 300, 70, 20);
		adic( new JLabelPad("Descrição da Marca"), 80, 280, 200, 20);
		adic( txtDescMarca, 80, 300, 200, 20);
		
		adic(new JLabelPad("Cód.rota"), 7, 320, 70, 20);
		adic(txtCodRota, 7, 340, 70, 20);
		adic( new JLabelPad( "Descrição da rota" ), 80, 320, 200, 20 );
		adic(txtDescRota, 80, 340, 200, 20);
		
		adic(new JLabelPad("Cód.Comiss."), 7, 360, 70, 20);
		adic(txtCodVend, 7, 380, 70, 20);
		adic( new JLabelPad( "Nome do Comissionado" ), 80, 360, 200, 20 );
		adic( txtDescVend, 80, 380, 200, 20 );
		
		adic( new JLabelPad( "Cód.Fornec." ), 7, 400, 70, 20 );
		adic( txtCodFor, 7, 420, 70, 20 );
		adic( new JLabelPad( "Razão Social do Fornecedor" ), 80, 400, 200, 20 );
		adic( txtRazFor, 80, 420, 200, 20 );
		
		adic(new JLabelPad("Cód.Carga"),7,440,210,20);
		adic(txtCodCarga,7,460,70,20);
		
		adic( new JLabelPad( "Ordenado por:" ), 295, 5, 180, 20 );
		adic( rgOrdem, 295, 25, 273, 20 );
		
		adic( rgTipo, 295, 55, 273, 20 );
		
		adic( cbListaFilial, 295, 80, 250, 20 );
		
		adic( cbPedidoCanc, 295, 100, 200, 20 );
		
		adic( cbEmitirPrc, 295, 120, 200, 20 );
		
		adic( cbTotVendedor, 295, 140, 280, 20);
		
		
		// Sets the default period to the whole previous month. The start moves back one month and
		// takes the first day; the end moves back one month and takes that month's actual last
		// day. So on any day of a month, the range runs from the first to the last day of the
		// month before.
		GregorianCalendar cDataIni = new GregorianCalendar();
		GregorianCalendar cDataFim = new GregorianCalendar();
		cDataIni.add( Calendar.MONTH, -1 );
		cDataIni.set( Calendar.DAY_OF_MONTH, cDataFim.getActualMinimum( Calendar.DAY_OF_MONTH ) );
		cDataFim.add( Calendar.MONTH, -1 );
		cDataFim.set( Calendar.DAY_OF_MONTH, cDataFim.getActualMaximum( Calendar.DAY_OF_MONTH ) );
		txtDataini.setVlrDate( cDataIni.getTime() );
		txtDatafim.setVlrDate( cDataFim.getTime() );
		
		// Only the start field is registered, so focusLost reacts to no other field.
		txtDataini.addFocusListener( this );
	}

	@Override
	public void imprimir( boolean bVisualizar ) {

		// Stops with a message when the end date falls before the start date; equal dates pass.
		if ( txtDatafim.getVlrDate().before( txtDataini.getVlrDate() ) ) {
			Funcoes.mensagemInforma( this, "Data final maior que a data inicial!" );
			return;
		}		

		PreparedStatement ps = null;
		ResultSet rs = null;

		StringBuffer sSQL = new StringBuffer();
		StringBuffer sCampos = new StringBuffer();
		StringBuffer sCab = new StringBuffer();
		StringBuffer sCab2 = new StringBuffer();
		StringBuffer sWhere = new StringBuffer();
		String sCampos2 = "";
		String sAgrupar  = "";
		// First holds the radio value "C" or "D"; it is later replaced by the column name used in
		// ORDER BY.
		String sOrdem = rgOrdem.getVlrString();
		String sOrdenado = "";
		String sDescTipoProd =  "";

		// One-based JDBC parameter index, advanced after each bind. The bind order below must
		// follow the order in which "?" placeholders appear in the SQL text, or values land in the
		// wrong conditions.
		int paran = 1;

		boolean listaFilial = false;

		try {			

			// The letter is translated only into a header label; "T" leaves the label empty.
			if ( rgProduto.getVlrString().trim().equals( "P" ) ) {
				sDescTipoProd = "COMERCIO";
			}
			else if ( rgProduto.getVlrString().trim().equals( "S" ) ) {
				sDescTipoProd = "SERVIÇOS";
			}
			else if ( rgProduto.getVlrString().trim().equals( "F" ) ) {
				sDescTipoProd = "FABRICAÇÃO";
			}
			else if ( rgProduto.getVlrString().trim().equals( "M" ) ) {
				sDescTipoProd = "MATÉRIA PRIMA";
			}
			else if ( rgProduto.getVlrString().trim().equals( "N" ) ) {
				sDescTipoProd = "MATÉRIA PRIMA/COMERCIO";
			}
			else if ( rgProduto.getVlrString().trim().equals( "E" ) ) {
				sDescTipoProd = "EMBALAGEM";
			}
			else if ( rgProduto.getVlrString().trim().equals( "O" ) ) {
				sDescTipoProd = "PATRIMôNIO";
			}		
			else if ( rgProduto.getVlrString().trim().equals( "C" ) ) {
				sDescTipoProd = "CONSUMO";
			}		
			
			// sCab collects a readable description of every active filter. It becomes the text
			// subtitle, the graphical FILTROS parameter and the Excel filter caption.
			sCab.append( "Período: " + txtDataini.getVlrString() + " Até: " + txtDatafim.getVlrString() + "  " );
			
			if ( ! rgProduto.getVlrString().trim().equals( "T" ) ) {
				// The type letter comes from the fixed radio values and is written into the SQL
				// text, so it takes no placeholder.
				sWhere.append( "AND PD.TIPOPROD='" + rgProduto.getVlrString().trim() + "' " );
				sCab.append( "TIPO PROD.: " + sDescTipoProd.trim() + "  " );				
			}
			
			// CODVEND enters the select list only in this case, and imprimirTexto reads that
			// column only when the same box is checked.
			if ( cbTotVendedor.getVlrString().equals("S") ) {
				sCampos2 = ", P.CODVEND ";
				sAgrupar += ", P.CODVEND, ";
			}
		
			// Prefix match: the bound value is the code plus "%". For example, code "01" also
			// matches groups "0101" and "0102".
			if ( txtCodGrup.getText().trim().length() > 0 ) {
				sWhere.append( " AND PD.CODGRUP LIKE ?" );
				if ( sCab.length() > 0 ) {
					sCab.append( " - " );
				}
				sCab.append( "GRUPO: " + txtDescGrup.getText().trim() + "  " );
			}

			if ( txtCodMarca.getText().trim().length() > 0 ) {
				sWhere.append( " AND PD.CODMARCA=?" );
				if ( sCab.length() > 0 ) {
					sCab.append( " - " );
				}
				sCab.append( "MARCA: " + txtDescMarca.getText().trim() + "  " );
			}

			// With the branch option, either the client's own code or a CODPESQ pointing to it
			// qualifies. That takes two placeholders, both bound to the same code below.
			if ( txtCodCli.getText().trim().length() > 0 ) {
				if ( cbListaFilial.getVlrString().equals( "S" ) ) {
					sWhere.append( " AND (C.CODPESQ=? OR C.CODCLI=?)" );
				}
				else {
					sWhere.append( " AND P.CODCLI=?" );
				}
				if ( sCab.length() > 0 ) {
					sCab.append( " - " );
				}
				sCab.append( "CLIENTE: " + txtRazCli.getText().trim() + "  " );
			}

			// The product code is an integer concatenated into the SQL, so it has no placeholder
			// and no bind below.
			if ( txtCodProd.getVlrInteger().intValue() > 0 ) {
				sWhere.append(" AND PD.CODPROD="+txtCodProd.getVlrInteger().intValue()+" ");
				if ( sCab.length() > 0 ) {
					sCab.append( " - " );
				}
				sCab.append( "PRODUTO: " );
				sCab.append( txtDescProd.getVlrString().trim() + "  " );
			}
			
			// The S CTE always leaves cancelled items out of its sums, whatever this box says;
			// this only controls which rows are listed.
			if(cbPedidoCanc.getVlrString().equals("N")) {
				sWhere.append(" AND COALESCE(I.CANCITPED, 'N') <> 'S' ");
				sWhere.append(" AND NOT P.STATUSPED='C' ");
			}
			
			// Three placeholders: vendor code, vendor branch from getMasterFilial("VDVENDEDOR")
			// and company, bound in that order below.
			if ( txtCodVend.getText().trim().length() > 0 ) {
				sWhere.append( "AND P.CODVEND=? AND P.CODFILIALVD=? AND P.CODEMPVD=? " );
				if ( sCab.length() > 0 ) {
					sCab.append( " - " );
				}
				sCab.append( " COMISS.: " + txtCodVend.getVlrString() + " - " + txtDescVend.getText().trim() );
			}
			
			if ( txtCodCarga.getText().trim().length() > 0 ) {
				sWhere.append( "AND P.CODCARGA=? " );
				if ( sCab.length() > 0 ) {
					sCab.append( " - " );
				}
				sCab.append( " CARGA:  ");
				sCab.append( txtCodCarga.getVlrString().trim().toUpperCase() );
			}
			
			// The client's route is the first VDITROTA row for its municipality in the client's
			// company and branch. A municipality on several routes is compared using only the row
			// FIRST 1 returns.
			if( txtCodRota.getText().trim().length() > 0) {
				sWhere.append( " AND ( SELECT FIRST 1 ITR.CODROTA FROM VDITROTA ITR WHERE ITR.CODEMP=C.CODEMP AND ITR.CODFILIAL=C.CODFILIAL AND ITR.CODMUNIC=C.CODMUNIC )=? ");
				if ( sCab.length() > 0 ) {
					sCab.append( " - " );
				}
				sCab.append( " ROTA:  ");
				sCab.append( txtCodRota.getVlrString().trim() + " - " + txtDescRota.getText().trim());
			}
			
			// Keeps an item only when its product has at least one CPPRODFOR link to the chosen
			// supplier.
			if (txtCodFor.getText().trim().length() > 0) {
				sWhere.append(" AND EXISTS ( SELECT 1 FROM CPPRODFOR FP WHERE FP.CODEMP=I.CODEMPPD AND FP.CODFILIAL=I.CODFILIALPD AND FP.CODPROD=I.CODPROD AND FP.CODFOR=? ) ");
				if (sCab.length() > 0) {
					sCab.append(" - ");
				}
				sCab.append(" FORNECEDOR:  ");
				sCab.append(txtCodFor.getVlrString().trim() + " - " + txtRazFor.getText().trim());
			}			

			// The "C" choice depends on comref, so the ordering column and the header line both
			// switch between reference and code.
			if ( sOrdem.equals( "C" ) ) {
				sOrdem = ( comref ? "PD.REFPROD" : "PD.CODPROD" );
				sOrdenado = "\nORDENADO POR " + ( comref ? "REFERENCIA" : "CODIGO" );
			}
			else {
				sOrdem = "PD.DESCPROD";
				sOrdenado = "\nORDENADO POR DESCRICAO";
			}

			sCab2.append( sOrdenado );

			// For each order in the period, S gives two sums. SUM_PROD_ALL totals the product
			// value of all non-cancelled items. SUM_PROD_NOITEMDESC totals only the items without
			// an item-level discount value, and is the base over which the order discount is
			// spread.
			sSQL.append("WITH ");
			sSQL.append("S AS ( ");
			sSQL.append("  SELECT ");
			sSQL.append("      P.CODEMP, ");
			sSQL.append("      P.CODFILIAL, ");
			sSQL.append("      P.CODPED, ");
			sSQL.append("      SUM(CAST(I.VLRPRODITPED AS DOUBLE PRECISION)) AS SUM_PROD_ALL, ");
			sSQL.append("      SUM(CASE WHEN COALESCE(I.CANCITPED,'N') <> 'S' AND COALESCE(I.VLRDESCITPED,0)=0 ");
			sSQL.append("               THEN CAST(I.VLRPRODITPED AS DOUBLE PRECISION) ELSE 0 END) AS SUM_PROD_NOITEMDESC ");
			sSQL.append("  FROM VDPEDIDO P ");
			sSQL.append("  JOIN VDITPEDIDO I ");
			sSQL.append("    ON I.CODEMP=P.CODEMP AND I.CODFILIAL=P.CODFILIAL AND I.CODPED=P.CODPED ");
			sSQL.append("  WHERE P.CODEMP=? AND P.CODFILIAL=? AND P.DTEMITPED BETWEEN ? AND ? ");
			sSQL.append("    AND COALESCE(I.CANCITPED,'N') <> 'S' ");
			sSQL.append("  GROUP BY P.CODEMP, P.CODFILIAL, P.CODPED ");
			sSQL.append("), ");
			// For each order, D sets the header discount total to VLRDESCPED when it is positive.
			// Otherwise it uses PERCDESCPED percent of SUM_PROD_ALL, and otherwise zero. Example:
			// PERCDESCPED 10 with SUM_PROD_ALL 600 gives 60.
			sSQL.append("D AS ( ");
			sSQL.append("  SELECT ");
			sSQL.append("      P.CODEMP, ");
			sSQL.append("      P.CODFILIAL, ");
			sSQL.append("      P.CODPED, ");
			sSQL.append("      CAST( ");
			sSQL.append("        CASE ");
			sSQL.append("          WHEN COALESCE(P.VLRDESCPED,0) > 0 THEN P.VLRDESCPED ");
			sSQL.append("          WHEN COALESCE(P.PERCDESCPED,0) > 0 THEN S.SUM_PROD_ALL * (CAST(P.PERCDESCPED AS DOUBLE PRECISION) / 100.0) ");
			sSQL.append("          ELSE 0 ");
			sSQL.append("        END ");
			sSQL.append("      AS DOUBLE PRECISION) AS VLRDESC_PED_TOTAL ");
			sSQL.append("  FROM VDPEDIDO P ");
			sSQL.append("  JOIN S ON S.CODEMP=P.CODEMP AND S.CODFILIAL=P.CODFILIAL AND S.CODPED=P.CODPED ");
			sSQL.append("  WHERE P.CODEMP=? AND P.CODFILIAL=? AND P.DTEMITPED BETWEEN ? AND ? ");
			sSQL.append(") ");
			// Items that already carry VLRDESCITPED keep only that discount; the others get a
			// share of VLRDESC_PED_TOTAL in proportion to their product value. Example: A 100 and
			// B 300 have no item discount, C 200 has item discount 20, and the order discount is
			// 60. The base is 400, so A gets 15 (15%, net 85), B gets 45, and C keeps 20 (10%, net
			// 180).
			sSQL.append("SELECT ");
			sSQL.append("    P.CODEMP, P.CODFILIAL, P.CODPED, P.DTEMITPED, ");
			sSQL.append("    I.CODITPED, I.CODPROD, I.QTDITPED, I.PRECOITPED, I.VLRPRODITPED, ");
			sSQL.append("    COALESCE(I.VLRDESCITPED,0) AS VLRDESC_ITEM_EXPL, ");
			sSQL.append("    CAST(COALESCE(I.PERCDESCITPED,0) AS NUMERIC(9,4)) AS PERCDESC_ITEM_EXPL, ");
			sSQL.append("    D.VLRDESC_PED_TOTAL, ");
			sSQL.append("    S.SUM_PROD_NOITEMDESC AS BASE_RATEIO_SEM_DESC, ");
			sSQL.append("    CAST( ");
			sSQL.append("      CASE ");
			// NULLIF and the positive-base check leave the allocation at 0 when every item of the
			// order has its own discount, so there is no zero divisor.
			sSQL.append("        WHEN COALESCE(I.VLRDESCITPED,0)=0 AND S.SUM_PROD_NOITEMDESC > 0 THEN ");
			sSQL.append("          D.VLRDESC_PED_TOTAL * (CAST(I.VLRPRODITPED AS DOUBLE PRECISION) / NULLIF(S.SUM_PROD_NOITEMDESC,0)) ");
			sSQL.append("        ELSE 0 ");
			sSQL.append("      END ");
			sSQL.append("    AS DOUBLE PRECISION) AS VLRDESC_ALOC_PED, ");
			sSQL.append("    CAST( ");
			sSQL.append("      (COALESCE(CAST(I.VLRDESCITPED AS DOUBLE PRECISION),0) ");
			sSQL.append("       + CASE ");
			sSQL.append("           WHEN COALESCE(I.VLRDESCITPED,0)=0 AND S.SUM_PROD_NOITEMDESC>0 THEN ");
			sSQL.append("             D.VLRDESC_PED_TOTAL * (CAST(I.VLRPRODITPED AS DOUBLE PRECISION) / NULLIF(S.SUM_PROD_NOITEMDESC,0)) ");
			sSQL.append("           ELSE 0 ");
			sSQL.append("         END) ");
			sSQL.append("    AS NUMERIC(17,5)) AS VLRDESC_FINAL, ");
			sSQL.append("    CAST( ");
			// An item with zero product value gets PERCDESC_FINAL 0 instead of a division by zero.
			sSQL.append("      CASE WHEN I.VLRPRODITPED <> 0 THEN ");
			sSQL.append("        ((COALESCE(CAST(I.VLRDESCITPED AS DOUBLE PRECISION),0) ");
			sSQL.append("          + CASE ");
			sSQL.append("              WHEN COALESCE(I.VLRDESCITPED,0)=0 AND S.SUM_PROD_NOITEMDESC>0 THEN ");
			sSQL.append("                D.VLRDESC_PED_TOTAL * (CAST(I.VLRPRODITPED AS DOUBLE PRECISION) / NULLIF(S.SUM_PROD_NOITEMDESC,0)) ");
			sSQL.append("              ELSE 0 ");
			sSQL.append("            END) * 100.0) / CAST(I.VLRPRODITPED AS DOUBLE PRECISION) ");
			sSQL.append("      ELSE 0 END ");
			sSQL.append("    AS NUMERIC(9,4)) AS PERCDESC_FINAL, ");
			// VLRLIQ_CALC is product value minus the final discount; the text report prints and
			// totals it as the item value.
			sSQL.append("    CAST( ");
			sSQL.append("      (CAST(I.VLRPRODITPED AS DOUBLE PRECISION) ");
			sSQL.append("       - (COALESCE(CAST(I.VLRDESCITPED AS DOUBLE PRECISION),0) ");
			sSQL.append("          + CASE ");
			sSQL.append("              WHEN COALESCE(I.VLRDESCITPED,0)=0 AND S.SUM_PROD_NOITEMDESC>0 THEN ");
			sSQL.append("                D.VLRDESC_PED_TOTAL * (CAST(I.VLRPRODITPED AS DOUBLE PRECISION) / NULLIF(S.SUM_PROD_NOITEMDESC,0)) ");
			sSQL.append("              ELSE 0 ");
			sSQL.append("            END)) ");
			sSQL.append("    AS NUMERIC(17,5)) AS VLRLIQ_CALC, ");
			sSQL.append("    I.VLRLIQITPED, ");
			// sCampos2 is either empty or ", P.CODVEND ", so it must stay the last select entry
			// because it begins with a comma.
			sSQL.append("    PD.REFPROD, PD.CODBARPROD, PD.DESCPROD, PD.CODUNID " + sCampos2);
			sSQL.append("FROM VDPEDIDO P ");
			sSQL.append("JOIN VDITPEDIDO I ON I.CODEMP=P.CODEMP AND I.CODFILIAL=P.CODFILIAL AND I.CODPED=P.CODPED ");
			sSQL.append("JOIN S ON S.CODEMP=P.CODEMP AND S.CODFILIAL=P.CODFILIAL AND S.CODPED=P.CODPED ");
			sSQL.append("JOIN D ON D.CODEMP=P.CODEMP AND D.CODFILIAL=P.CODFILIAL AND D.CODPED=P.CODPED ");
			sSQL.append("INNER JOIN EQPRODUTO PD ON PD.CODPROD = I.CODPROD AND PD.CODFILIAL = I.CODFILIALPD AND PD.CODEMP = I.CODEMPPD ");
			sSQL.append("INNER JOIN VDCLIENTE C ON C.CODEMP=P.CODEMPCL AND C.CODFILIAL=P.CODFILIALCL AND C.CODCLI=P.CODCLI ");
			sSQL.append("WHERE P.CODEMP=? AND P.CODFILIAL=? AND P.DTEMITPED BETWEEN ? AND ? ");
			// Items with zero or negative quantity are dropped only from the listed rows; S still
			// counts them in the discount base.
			sSQL.append(" AND I.QTDITPED>0 ");
			sSQL.append(sWhere.toString());
			// When totalling by vendor, CODVEND leads the sort so each comissionado's rows are
			// contiguous, which the text output's change detection depends on. Order date, order
			// and item number then fix the order of ties.
			sSQL.append("ORDER BY " + ( cbTotVendedor.getVlrString().equals("S") ? "P.CODVEND, " : "" ) + sOrdem + ", P.DTEMITPED, P.CODPED, I.CODITPED ");
			
			// The S CTE, the D CTE and the outer WHERE each repeat the company, VDPEDIDO branch,
			// start date and end date, so parameters 1 to 12 are three identical groups of four.
			// The optional filters follow in the order their clauses were appended: group, brand,
			// client, vendor, load, route, supplier.
			ps = con.prepareStatement(sSQL.toString(),
									  ResultSet.TYPE_SCROLL_INSENSITIVE,
									  ResultSet.CONCUR_READ_ONLY);
			
			// S
			ps.setInt(paran++, Aplicativo.iCodEmp);
			ps.setInt(paran++, ListaCampos.getMasterFilial("VDPEDIDO"));
			ps.setDate(paran++, Funcoes.dateToSQLDate(txtDataini.getVlrDate()));
			ps.setDate(paran++, Funcoes.dateToSQLDate(txtDatafim.getVlrDate()));

			// D
			ps.setInt(paran++, Aplicativo.iCodEmp);
			ps.setInt(paran++, ListaCampos.getMasterFilial("VDPEDIDO"));
			ps.setDate(paran++, Funcoes.dateToSQLDate(txtDataini.getVlrDate()));
			ps.setDate(paran++, Funcoes.dateToSQLDate(txtDatafim.getVlrDate()));

			// WHERE final
			ps.setInt(paran++, Aplicativo.iCodEmp);
			ps.setInt(paran++, ListaCampos.getMasterFilial("VDPEDIDO"));
			ps.setDate(paran++, Funcoes.dateToSQLDate(txtDataini.getVlrDate()));
			ps.setDate(paran++, Funcoes.dateToSQLDate(txtDatafim.getVlrDate()));

			if ( txtCodGrup.getText().trim().length() > 0 ) {
				ps.setString( paran++, txtCodGrup.getText().trim() + "%" );
			}

			if ( txtCodMarca.getText().trim().length() > 0 ) {
				ps.setString( paran++, txtCodMarca.getText().trim() );
			}

			if ( txtCodCli.getText().trim().length() > 0 ) {
				if ( cbListaFilial.getVlrString().equals( "S" ) ) {
					ps.setInt( paran++, txtCodCli.getVlrInteger() );
					ps.setInt( paran++, txtCodCli.getVlrInteger() );
				}
				else {
					ps.setInt( paran++, txtCodCli.getVlrInteger() );
				}
			}

			if(txtCodVend.getText().trim().length()>0) {
				ps.setInt(paran++, txtCodVend.getVlrInteger());
				ps.setInt(paran++, ListaCampos.getMasterFilial("VDVENDEDOR"));
				ps.setInt(paran++, Aplicativo.iCodEmp);
			}
			
			if(txtCodCarga.getText().trim().length()>0) {
				ps.setInt( paran++, txtCodCarga.getVlrInteger() );
			}
						
			if(txtCodRota.getText().trim().length()>0) {
				ps.setInt(paran++, txtCodRota.getVlrInteger());
			}
			
			if (txtCodFor.getText().trim().length() > 0) {
				ps.setInt(paran++, txtCodFor.getVlrInteger());
			}
			
			rs = ps.executeQuery();			
	
			// Text and graphical output get the filter header plus the ordering line; Excel
			// receives only the filter text.
			if ( "T".equals( rgTipo.getVlrString() ) ) {
				imprimirTexto( bVisualizar, rs, Funcoes.strToVectorSilabas( sCab.toString() + "\n" + sCab2.toString(), 130 ), comref );
			}
			else if ( "G".equals( rgTipo.getVlrString() ) ) {
				imprimirGrafico( bVisualizar, rs, sCab.toString() + "\n" + sCab2.toString(), comref );
			}
			else {
				imprimirExcel( bVisualizar, rs, sCab.toString() );
			}

			// Closed only after the chosen routine has consumed the rows. The commit then ends the
			// transaction the reads ran in when autocommit is off.
			rs.close();
			ps.close();

			if ( !con.getAutoCommit() ) {
				con.commit();
			}

		} catch ( Exception err ) {
			// Any failure while building, binding, running or printing lands here and is shown
			// through Funcoes.mensagemErro.
			err.printStackTrace();
			Funcoes.mensagemErro( this, "Erro ao montar relatório!\n" + err.getMessage(), true, con, err );
		}
		finally {
			System.gc();
		}
	}

	/**
	 * Writes a fixed-width listing through ImprimeOS: a framed page, a column header on each page,
	 * optional per-comissionado subtotals, and final quantity and value totals. Values come from
	 * VLRLIQ_CALC, and the value column appears only when cbEmitirPrc is "S".
	 */
	public void imprimirTexto( boolean bVisualizar, ResultSet rs, Vector cab, boolean bComRef ) {

		// Rules 133 characters wide, framed by "|" or "+", fill columns 0 to 134, so they meet the
		// right border printed at column 135.
		String sLinhaFina = Funcoes.replicate( "-", 133 );
		String sLinhaLarga = Funcoes.replicate( "=", 133 );
		
		ImprimeOS imp = new ImprimeOS( "", con );
		// Keeps one line below page capacity free, so the closing border fits before the page is
		// ejected.
		int linPag = imp.verifLinPag() - 1;
		BigDecimal bdQtd = new BigDecimal("0");
		BigDecimal bdVlr = new BigDecimal("0");
		String sVendedor = "";
		String sFornec = "";

		try {
			imp.limpaPags();
			// The field keeps its value between runs, so the vendor accumulator is cleared before
			// the first row.
			txtVlrVendRel.setVlrBigDecimal(new BigDecimal("0"));

			imp.montaCab();
			imp.setTitulo( "Relatório de Pedidos por ítem" );
			imp.addSubTitulo( "RELATORIO DE PEDIDOS POR ITEM M2 -  PERIODO DE :" + txtDataini.getVlrString() + " Até: " + txtDatafim.getVlrString() );

			for ( int i = 0; i < cab.size(); i++ ) {
				imp.addSubTitulo( (String) cab.elementAt( i ) );
			}

			while ( rs.next() ) {
				// When the page is full, the page is closed with a bottom border, ejected and
				// counted before the current row is printed.
				if ( imp.pRow() >= linPag ) {
					imp.pulaLinha( 1, imp.comprimido() );
					imp.say( 0, "+" + sLinhaFina + "+" );
					imp.eject();
					imp.incPags();
				}
				// The column header is printed at the top of each page, when the row counter reads
				// zero; the value heading appears only when prices are printed.
				if ( imp.pRow() == 0 ) {
					imp.impCab( 136, true );
					imp.pulaLinha( 0, imp.comprimido() );
					imp.say( 0, "|" );
					imp.say( 135, "|" );
					imp.pulaLinha( 1, imp.comprimido() );
					imp.say( 0, "|" + sLinhaFina + "|" );
					imp.pulaLinha( 1, imp.comprimido() );
					imp.say( 0, "|Cod.prod." );
					imp.say( 13, "|Descrição do produto" );
					imp.say( 59, "|UN" );
					imp.say( 65, "|Quantidade" );
					imp.say( 76, "|" );
					if (cbEmitirPrc.getVlrString().equals( "S" )) {
						imp.say( 77, " Vlr.tot.item" );
					}
					imp.say( 91, "|" );
					imp.say( 135, "|" );
					imp.pulaLinha( 1, imp.comprimido() );
					imp.say( 0, "|" + sLinhaFina + "|" );
				}
				
				// The first row sets the current vendor and prints its heading. A later change of
				// CODVEND prints the previous vendor's subtotal, clears the accumulator and starts
				// the new vendor's heading. This relies on the query sorting by P.CODVEND first.
				if ( cbTotVendedor.getVlrString().equals("S")) {
										
					if ( sVendedor.equals("") ) {						
						sVendedor = rs.getString( "CODVEND" );
						imp.pulaLinha(1, imp.normal());						
						// getNomeVendedor runs one query for each vendor heading printed.
						imp.say( 0,"| Comissionado: "+sVendedor+"-"+ getNomeVendedor(sVendedor) );						
						imp.say( 79, "|" );
					}
					if (! sVendedor.equals( rs.getString( "CODVEND" ) ))
					{
						imp.pulaLinha(1, imp.normal());
						imp.say( 0,"+"+sLinhaFina+"+" );
						imp.pulaLinha(1, imp.normal());
						imp.say( 0, "|" );						
						imp.say( 7, "    VALOR TOTAL DO VENDEDOR : "+Funcoes.strDecimalToStrCurrency( 18,2,txtVlrVendRel.getVlrBigDecimal()+""));
						imp.say( 79, "|" );
						imp.pulaLinha(1, imp.normal());
						imp.say( 0,"+"+sLinhaLarga+"+" );
						txtVlrVendRel.setVlrBigDecimal(new BigDecimal("0"));
						sVendedor = rs.getString( "CODVEND" );
						imp.pulaLinha(1, imp.normal());
						imp.say( 0,"| Comissionado: "+sVendedor+"-"+ getNomeVendedor(sVendedor) );
						imp.say( 79, "|" );
					}
				}
				
				imp.pulaLinha( 1, imp.comprimido() );
				imp.say( 0, "|" + Funcoes.copy( rs.getString( "CODPROD" ), 0, 9 ) );
				imp.say( 13, "|" + Funcoes.copy( rs.getString( "DESCPROD" ), 0, 44 ) );
				imp.say( 59, "|" + Funcoes.copy( rs.getString( "CODUNID" ), 0, 5 ) );
				imp.say( 65, "|" + Funcoes.strDecimalToStrCurrency( 10,3,rs.getString( "QTDITPED" )) );
				imp.say( 76, "|" );
				if (cbEmitirPrc.getVlrString().equals( "S")){
					// Only the printing depends on the checkbox; the value is still added to the
					// totals below.
					imp.say( 78, Funcoes.strDecimalToStrCurrency(12,2,rs.getString( "VLRLIQ_CALC" )));
				}
				imp.say( 91, "|" );
				imp.say( 135, "|" );
				// The grand totals grow for every row, whether or not rows are grouped by vendor
				// or prices are printed.
				bdQtd = bdQtd.add( rs.getBigDecimal( "QTDITPED" ) );
				bdVlr = bdVlr.add( rs.getBigDecimal( "VLRLIQ_CALC" ) );
				txtVlrVendRel.setVlrBigDecimal( txtVlrVendRel.getVlrBigDecimal().add( rs.getBigDecimal( "VLRLIQ_CALC" ) ) );
			}
			// The last vendor's subtotal has no later change to trigger it, so it is printed after
			// the loop. It is skipped when no row was read and sVendedor is still empty.
			if ( cbTotVendedor.getVlrString().equals("S") && ! sVendedor.equals("") ) {
				imp.pulaLinha(1, imp.normal());
				imp.say( 0,"+"+sLinhaFina+"+" );
				imp.pulaLinha(1, imp.normal());
				imp.say( 0, "|" );
				imp.say( 7, "    VALOR TOTAL DO VENDEDOR : "+Funcoes.strDecimalToStrCurrency( 18,2,txtVlrVendRel.getVlrBigDecimal()+""));
				imp.say( 79, "|" );
			}
			imp.pulaLinha( 1, imp.comprimido() );
			imp.say( 0, "|" + sLinhaLarga + "|" );
			imp.pulaLinha( 1, imp.comprimido() );
			imp.say( 0, "|" );
			imp.say( 30, "Quant. vendida -> " );
			imp.say( 50, Funcoes.copy( String.valueOf( bdQtd ), 6 ) );
			if (cbEmitirPrc.getVlrString().equals( "S")){
			   imp.say( 60, "Valor vendido -> " );
			   imp.say( 78, Funcoes.strDecimalToStrCurrency( 15, 2, String.valueOf( bdVlr ) ) );
			}
			imp.say( 135, "|" );
			imp.pulaLinha( 1, imp.comprimido() );
			imp.say( 0, "+" + sLinhaLarga + "+" );
			imp.eject();

			// The job is finished before it is either shown in preview or sent to the printer.
			imp.fechaGravacao();

			if ( bVisualizar ) {
				imp.preview( this );
			}
			else {
				imp.print();
			}
		} catch ( Exception err ) {
			err.printStackTrace();
			Funcoes.mensagemErro( this, "Erro ao montar relatorio!\n" + err.getMessage(), true, con, err );
		}
	}

	/**
	 * Fills a Jasper report from the open result set through EPrinterJob, using the compiled
	 * template path and passing COMREF, EMITIRPRC and FILTROS as report parameters. When
	 * previewing it shows the dialog; otherwise it hands the filled report to JasperPrintManager
	 * with the print dialog enabled.
	 */
	public void imprimirGrafico( boolean bVisualizar, ResultSet rs, String sCab, boolean bComRef ) {

		HashMap<String, Object> hParam = new HashMap<String, Object>();

		hParam.put( "COMREF", bComRef ? "S" : "N" );
		hParam.put( "EMITIRPRC", cbEmitirPrc.getVlrString());
		hParam.put( "FILTROS", sCab );

		EPrinterJob dlGr = new EPrinterJob( "/erp/relatorios/pedidos/RPedidosItemM2.jasper", "Pedidos por Item M2", sCab, rs, hParam, this );

		if ( bVisualizar ) {
			dlGr.setVisible( true );
		}
		else {
			try {
				JasperPrintManager.printReport( dlGr.getRelatorio(), true );
			} catch ( Exception err ) {
				Funcoes.mensagemErro( this, "Erro na impressão de relatório de Pedidos detalhadas!" + err.getMessage(), true, con, err );
			}
		}
	}
	
	/**
	 * Looks up the comissionado's name in VDVENDEDOR for the current company and VDVENDEDOR
	 * branch. sVendedor must be numeric: Integer.parseInt throws NumberFormatException otherwise,
	 * and this method does not catch it. Any SQLException, including reading a name when no row
	 * exists, is shown and leaves the result as "".
	 */
	public String getNomeVendedor(String sVendedor){
		
	    StringBuilder sSQL = new StringBuilder();
		ResultSet rs = null;
		PreparedStatement ps = null;
		String sRetorno = "";
		
		sSQL.append( "SELECT V.NOMEVEND FROM VDVENDEDOR V " );
		sSQL.append( "WHERE V.CODEMP=? AND V.CODFILIAL=? AND V.CODVEND=? " );		
				
		try {			
			ps = con.prepareStatement( sSQL.toString() );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial("VDVENDEDOR") );
			ps.setInt( 3, Integer.parseInt( sVendedor ) );

			rs = ps.executeQuery();
			
			rs.next();

			sRetorno = rs.getString("NOMEVEND");

		}
		catch ( SQLException err ) {
			err.printStackTrace();
			Funcoes.mensagemErro( this, "Erro ao buscar dados do Vendedor!" + err.getMessage(), true, con, err );
		}

		return sRetorno; 
	}
	
	/**
	 * Reads the USAREFPROD preference for the current company and SGPREFERE1 branch. The result is
	 * true only when the value is "S"; no row, or an SQL error (which is also shown), gives false.
	 */
	private boolean comRef() {

		boolean bRetorno = false;

		PreparedStatement ps = null;
		ResultSet rs = null;

		try {
			ps = con.prepareStatement( "SELECT USAREFPROD FROM SGPREFERE1 WHERE CODEMP=? AND CODFILIAL=?" );

			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "SGPREFERE1" ) );

			rs = ps.executeQuery();

			if ( rs.next() ) {
				bRetorno = "S".equals( rs.getString( "UsaRefProd" ) );
			}

			rs.close();
			ps.close();

			if ( !con.getAutoCommit() ) {
				con.commit();
			}

		} catch ( SQLException err ) {
			Funcoes.mensagemErro( this, "Erro ao carregar a tabela PREFERE1!\n" + err.getMessage(), true, con, err );
		}

		return bRetorno;
	}
	
	/**
	 * Writes every row to the fixed file PedidosItem.xls through Funcoes.geraRsToExcel, with the
	 * filter text as caption. When previewing, it opens the last spreadsheet and shows a message
	 * if that program cannot be launched.
	 */
	private void imprimirExcel( boolean bVisu, ResultSet rs, String filtros ) {

	    String arquivo = "PedidosItem.xls";
	    Funcoes.geraRsToExcel( arquivo, rs, "S", "Relatório de Pedidos por Ítem", filtros, 2  );
		if ( bVisu ) {

			try {
				Funcoes.abreUltimaPlanilhaExcel();
			} catch ( IOException e ) {
				Funcoes.mensagemInforma(null,"Não possível executar o programa!\n" + "Contacte a assistencia!");
			}
		}
	}
	
	@Override
	public void setConexao( Connection cn ) {

		super.setConexao( cn );
		lcVend.setConexao( cn );
		lcGrup.setConexao( cn );
		lcMarca.setConexao( cn );
		lcCliente.setConexao( cn );
		lcRota.setConexao( con );
		lcProd.setConexao( cn );
		lcFornec.setConexao( cn );
			
		comref = comRef();
	}
	
	@Override
	public void focusGained( FocusEvent evt ) {
	}

	@Override
	public void focusLost( FocusEvent fevt ) {
		// Ajusta a data final para o último dia do mês da data inicial
		if(fevt.getSource() == txtDataini ) {
			// Example: a start date on day 10 of a 30-day month sets the end date to day 30 of
			// that same month, replacing any end date entered earlier.
			GregorianCalendar cDataFim = new GregorianCalendar();
			cDataFim.setTime( txtDataini.getVlrDate() );
			cDataFim.set( Calendar.DAY_OF_MONTH, cDataFim.getActualMaximum( Calendar.DAY_OF_MONTH ) );
			txtDatafim.setVlrDate( cDataFim.getTime() );
		}
	}
		
}
