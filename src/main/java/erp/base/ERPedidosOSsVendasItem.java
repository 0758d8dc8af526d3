/*
 * Builds a report screen that totals order, service-order and sale items per product over a date
 * range, with optional filters for product type, group, brand, client, product and commissioned
 * seller. The constructor lays out the filters, their lookups and a default period of the previous
 * calendar month. setConexao hands the connection to the lookups and reads the product-reference
 * preference into comref, so it must run before imprimir. imprimir appends the same filters to
 * three parallel SELECTs, then runs one of them or a UNION ALL of all three. It binds parameters
 * in the order the placeholders appear and passes the result set to a text, Jasper or Excel
 * writer. custoNaData supplies the cost-at-a-date subquery that the Excel output uses.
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
 * The base class supplies the connection field con and the imprimir hook. The FocusListener is
 * registered only on the start-date field, so that leaving it can move the end date.
 */
public class ERPedidosOSsVendasItem extends ERelatorio implements FocusListener {
	private static final long serialVersionUID = 1L;

	/**
	 * Start of the period. It is checked against txtDatafim in imprimir and bound to the first
	 * placeholder of every BETWEEN in the built SQL.
	 */
	private JTextFieldPad txtDataini = new JTextFieldPad(1, 10, 0);
	
	/**
	 * End of the period. It is bound to the second placeholder of every BETWEEN, and focusLost
	 * overwrites it whenever txtDataini loses focus.
	 */
	private JTextFieldPad txtDatafim = new JTextFieldPad(1, 10, 0);
	
	/**
	 * Seller filter. When non-empty, each built subquery gains three placeholders: seller code,
	 * seller branch and company.
	 */
	private JTextFieldPad txtCodVend = new JTextFieldPad(4, 10, 0);
	
	private JTextFieldFK txtDescVend = new JTextFieldFK(0, 40, 0);

	private JTextFieldPad txtCodCli = new JTextFieldPad(0, 14, 0);

	private JTextFieldFK txtRazCli = new JTextFieldFK(0, 40, 0);

	private JTextFieldPad txtCodGrup = new JTextFieldPad(0, 14, 0);

	private JTextFieldFK txtDescGrup = new JTextFieldFK(0, 40, 0);

	private JTextFieldPad txtCodMarca = new JTextFieldPad(0, 6, 0);

	private JTextFieldFK txtDescMarca = new JTextFieldFK(0, 40, 0);

	private JTextFieldPad txtSiglaMarca = new JTextFieldPad(0, 20, 0);

	private JTextFieldPad txtCodProd = new JTextFieldPad(0, 8, 0);

	private JTextFieldFK txtDescProd = new JTextFieldFK(0, 50, 0);
	
	private JTextFieldPad txtVlrVendRel = new JTextFieldPad(7, 18, 5);
	
	private JTextFieldPad txtVlrFornRel = new JTextFieldPad(7, 18, 5);

	/**
	 * Only has an effect together with a client code. Both together switch imprimir to the query
	 * variant that joins VDCLIENTE and matches the code against C.CODPESQ or C.CODCLI.
	 */
	private JCheckBoxPad cbListaFilial = new JCheckBoxPad("Listar Pedidos/OS das Filiais ?","S", "N");

	/**
	 * When left at "N", imprimir adds item-level and header-level cancellation exclusions to all
	 * three sources.
	 */
	private JCheckBoxPad cbVendaCanc = new JCheckBoxPad("Mostrar Canceladas","S","N");

	/**
	 * Controls the value column and the value total in the text output. It is also passed to the
	 * Jasper report as EMITIRPRC.
	 */
	private JCheckBoxPad cbEmitirPrc = new JCheckBoxPad("Imprimir preços?","S","N");
	
	/**
	 * When ticked, V.CODVEND is added to the select, group-by and order. imprimirTexto then prints
	 * a subtotal per seller.
	 */
	private JCheckBoxPad cbTotVend = new JCheckBoxPad("Totalizar por Vendedor?","S","N");
	
	/**
	 * Output format G, T or E. It also decides cost handling: only a value other than T and G (in
	 * practice E) turns on cost at the document date.
	 */
	private JRadioGroup<?, ?> rgTipo = null;
	
	/**
	 * Source selector: P, O and S pick one subquery; A unions all three.
	 */
	private JRadioGroup<?, ?> rgTipoRel = null;

	private JRadioGroup<?, ?> rgOrdem = null;

	/**
	 * Product-type filter. "T" adds no condition; any other value is compared with P.TIPOPROD.
	 */
	private JRadioGroup<String, String> rgProduto = null;
	
	private ListaCampos lcVend = new ListaCampos(this);

	private ListaCampos lcGrup = new ListaCampos(this);

	private ListaCampos lcCliente = new ListaCampos(this);

	private ListaCampos lcMarca = new ListaCampos(this);

	private ListaCampos lcRota = new ListaCampos(this);

	private ListaCampos lcProd = new ListaCampos(this);

	/**
	 * Loaded from SGPREFERE1 in setConexao. When true, "Código" ordering uses P.REFPROD instead of
	 * P.CODPROD and the group-by lists REFPROD first.
	 */
	private boolean comref = false;

	public ERPedidosOSsVendasItem() {

		setTitulo("Pedidos/OSs/Vendas por Item");
		setAtribos( 5, 5, 620, 470);

		// The description fields are filled by their lookups, not typed, so they start disabled.
		txtDescVend.setAtivo(false);
		txtDescGrup.setAtivo(false);
		txtDescMarca.setAtivo(false);
		txtRazCli.setAtivo(false);

		Vector<String> vLabs = new Vector<String>();
		Vector<String> vVals = new Vector<String>();

		vLabs.addElement("Gráfico");
		vLabs.addElement("Texto");
		vLabs.addElement("Excel");

		vVals.addElement("G");
		vVals.addElement("T");
		vVals.addElement("E");
		
		// One row of three options, defaulting to the Jasper output.
		rgTipo = new JRadioGroup<String, String>(1,3,vLabs, vVals);
		rgTipo.setVlrString("G");

		
		vLabs = new Vector<String>();
		vVals = new Vector<String>();

		vLabs.addElement("Pedidos");
		vLabs.addElement("OSs");
		vLabs.addElement("Vendas");
		vLabs.addElement("Ambos");

		vVals.addElement("P");
		vVals.addElement("O");
		vVals.addElement("S");
		vVals.addElement("A");
		
		rgTipoRel = new JRadioGroup<String, String>(1,4,vLabs, vVals);
		// Defaults to "A", so unless changed the report unions orders, service orders and sales.
		rgTipoRel.setVlrString("A");

		
		vLabs = new Vector<String>();
		vVals = new Vector<String>();

		vLabs.addElement("Código");
		vLabs.addElement("Descrição");

		vVals.addElement("C");
		vVals.addElement("D");

		rgOrdem = new JRadioGroup<String, String>(1,2,vLabs, vVals);
		rgOrdem.setVlrString("D");

		
		vLabs = new Vector<String>();
		vVals = new Vector<String>();

		vLabs.addElement("Comércio");
		vLabs.addElement("Serviço");
		vLabs.addElement("Fabricação");
		vLabs.addElement("Mat.Prima");
		vLabs.addElement("Mat.Prima/Com.");
		vLabs.addElement("Embalagem");
		vLabs.addElement("Patrimônio");
		vLabs.addElement("Consumo");
		vLabs.addElement("Todos");

		vVals.addElement("P");
		vVals.addElement("S");
		vVals.addElement("F");
		vVals.addElement("M");
		vVals.addElement("N");
		vVals.addElement("E");
		vVals.addElement("O");
		vVals.addElement("C");
		vVals.addElement("T");

		// Five rows by two columns hold the nine product-type options, and "T" is the default.
		rgProduto = new JRadioGroup<String, String>( 5, 2, vLabs, vVals );
		rgProduto.setVlrString("T");

		/**************
		 * GRUPOS *
		 **************/
		lcGrup.add(new GuardaCampo(txtCodGrup, "CodGrup", "Cód.Grupo", (byte) 1, false));
		// Each lookup pairs a code field with its description field. setTabelaExterna and setFK
		// bind the code field to the lookup, and montaSql builds its query on the named table.
		lcGrup.add(new GuardaCampo(txtDescGrup, "DescGrup", "Descrição do Grupo", (byte) -3, false));
		txtCodGrup.setTabelaExterna(lcGrup);
		txtCodGrup.setNomeCampo("CodGrup");
		txtCodGrup.setFK(true);
		lcGrup.setReadOnly(true);
		lcGrup.montaSql(false, "GRUPO", "EQ");

		/**************
		 * MARCAS *
		 **************/
		lcMarca.add(new GuardaCampo(txtCodMarca, "CodMarca", "Cód.Marca", (byte) 1, false));
		lcMarca.add(new GuardaCampo(txtDescMarca, "DescMarca", "Descrição da Marca", (byte) -3, false));
		lcMarca.add(new GuardaCampo(txtSiglaMarca, "SiglaMarca", "Sigla", (byte) -3, false));
		txtCodMarca.setTabelaExterna(lcMarca);
		txtCodMarca.setNomeCampo("CodMarca");
		txtCodMarca.setFK(true);
		lcMarca.setReadOnly(true);
		lcMarca.montaSql(false, "MARCA", "EQ");

		/****************
		 * VENDEDORES *
		 ***************/

		lcVend.add(new GuardaCampo(txtCodVend, "CodVend", "Cód.Comiss.", (byte) 1, false));
		lcVend.add(new GuardaCampo(txtDescVend, "NomeVend", "Nome do Comissionado", (byte) -3, false));
		txtCodVend.setTabelaExterna(lcVend);
		txtCodVend.setNomeCampo("CodVend");
		txtCodVend.setFK(true);
		lcVend.setReadOnly(true);
		lcVend.montaSql(false, "VENDEDOR", "VD");
		// The seller lookup only finds rows with ATIVOCOMIS='S'. The client and product lookups
		// below restrict to active rows the same way.
		lcVend.setWhereAdic("ATIVOCOMIS='S'");
	
		/**************
		 * PRODUTOS
		 * ************/
		lcProd.add(new GuardaCampo( txtCodProd, "CodProd", "Cód.Prod.", (byte) 1, false));
		lcProd.add(new GuardaCampo( txtDescProd, "DescProd", "Descrição do Produto", (byte) -3, false));
		txtCodProd.setTabelaExterna( lcProd );
		txtCodProd.setNomeCampo( "CodProd" );
		txtCodProd.setFK( true );
		lcProd.setReadOnly( true );
		lcProd.montaSql( false, "PRODUTO", "EQ" );
		lcProd.setWhereAdic("ATIVOPROD='S'");
		
		JLabelPad lbLinha = new JLabelPad();
		lbLinha.setBorder(BorderFactory.createEtchedBorder());

		// These are provisional values. The calendar code at the end of the constructor replaces
		// both with the previous month.
		txtDataini.setVlrDate(new Date());
		txtDatafim.setVlrDate(new Date());

		/***************
		 * CLIENTES *
		 **************/
		lcCliente.add(new GuardaCampo(txtCodCli, "CodCli", "Cód.Cliente", (byte) 1, false));
		lcCliente.add(new GuardaCampo(txtRazCli, "RazCli", "Razão Social do Cliente", (byte) -3, false));
		txtCodCli.setTabelaExterna(lcCliente);
		txtCodCli.setNomeCampo("CodCli");
		txtCodCli.setFK(true);
		lcCliente.setReadOnly(true);
		lcCliente.montaSql(false, "CLIENTE", "VD");
		lcCliente.setWhereAdic("ATIVOCLI='S'");

		// *****************************
		// LAYOUT DA TELA *
		// *****************************

		adic(new JLabelPad("Período:"), 7, 5, 100, 20);
		adic(lbLinha, 7, 25, 275, 35);
		adic(new JLabelPad("De:"), 15, 30, 30, 20);
		adic(txtDataini, 45, 30, 95, 20);
		adic(new JLabelPad("Até:"), 145, 30, 30, 20);
		adic(txtDatafim, 175, 30, 95, 20);
		adic(new JLabelPad("Tipo de Produto:"), 7, 60, 200, 20);
		adic(rgProduto, 7, 80, 275, 120);
		adic(rgTipoRel, 7, 210, 275, 25);
		adic(new JLabelPad("Cód.Grupo"), 7, 240, 70, 20);
		adic(txtCodGrup, 7, 260, 70, 20);
		adic(new JLabelPad("Descrição do Grupo"), 80, 240, 200, 20);
		adic(txtDescGrup, 80, 260, 200, 20);
		adic(new JLabelPad("Cód.Cliente"), 7, 280, 70, 20);
		adic(txtCodCli, 7, 300, 70, 20);
		adic(new JLabelPad("Razão Social do Cliente"), 80, 280, 200, 20);
		adic(txtRazCli, 80, 300, 200, 20);
		adic(new JLabelPad("Cód.Prod."), 7, 320, 70, 20);
		adic(txtCodProd, 7, 340, 70, 20);
		adic(new JLabelPad("Descrição do Produto"), 80, 320, 200, 20);
		adic(txtDescProd, 80, 340, 200, 20);

		adic(new JLabelPad("Ordenado por:"), 295, 5, 180, 20);
		adic(rgOrdem, 295, 25, 273, 20);
		adic(rgTipo, 295, 55, 273, 20);
		adic(new JLabelPad("Cód.Marca"), 295, 80, 70, 20);
		adic(txtCodMarca, 295, 100, 70, 20);
		adic(new JLabelPad("Descrição da Marca"), 368, 80, 200, 20);
		adic(txtDescMarca, 368, 100, 200, 20);
		adic(new JLabelPad("Cód.comiss."), 295, 120, 70, 20);
		adic(txtCodVend, 295, 140, 70, 20);
		adic(new JLabelPad("Nome do comissionado"), 368, 120, 200, 20);
		adic(txtDescVend, 368, 140, 200, 20);
		adic(cbListaFilial, 295, 170, 250, 20);
		adic(cbVendaCanc, 295, 190, 200, 20);
		adic(cbEmitirPrc, 295, 210, 200, 20);
		adic(cbTotVend, 295, 230, 280, 20);
	
		// Works out the previous calendar month. On the 31st of March, adding -1 month gives the
		// last day of February; setting the day to 1 gives 1 Feb, and setting it to the actual
		// maximum gives 28 or 29 Feb.
		GregorianCalendar cDataIni = new GregorianCalendar();
		GregorianCalendar cDataFim = new GregorianCalendar();

		cDataIni.add(Calendar.MONTH, -1);
		cDataIni.set(Calendar.DATE, cDataFim.getActualMinimum(Calendar.DATE));

		cDataFim.add(Calendar.MONTH, -1);
		cDataFim.set(Calendar.DATE, cDataFim.getActualMaximum(Calendar.DATE));

		txtDataini.setVlrDate(cDataIni.getTime());
		txtDatafim.setVlrDate(cDataFim.getTime());

		
		
		// Only the start date is listened to, so editing the end date by hand never changes the
		// start.
		txtDataini.addFocusListener(this);
	}

	/**
	 * Builds and runs the report query, then dispatches it to the chosen output. The three WHERE
	 * fragments and the parameter binding further down must stay in step, because every
	 * placeholder added to a fragment needs a matching set call in the same position.
	 */
	@Override
	public void imprimir(boolean bVisualizar) {

		
		// Stops before any SQL is built when the end date is earlier than the start. Equal dates
		// are allowed, giving a one-day report.
		if (txtDatafim.getVlrDate().before(txtDataini.getVlrDate())) {
			Funcoes.mensagemInforma(this, "Data final maior que a data inicial!");
			return;
		}

		PreparedStatement ps = null;
		ResultSet rs = null;
		// sSQL holds the final statement, sSQLPed, sSQLOS and sSQLSai hold one subquery per
		// source, and sCab and sCab2 hold the filter description and the ordering line for the
		// outputs.
		StringBuffer sSQL = new StringBuffer();
		StringBuffer sSQLPed = new StringBuffer();
		StringBuffer sSQLOS = new StringBuffer();
		StringBuffer sSQLSai = new StringBuffer();
		StringBuffer sTab = new StringBuffer();
		StringBuffer sCab = new StringBuffer();
		StringBuffer sCab2 = new StringBuffer();
		// Every filter below is appended to all three fragments alike, so each subquery filters
		// the same way whichever source is chosen.
		StringBuffer sWherePed = new StringBuffer();
		StringBuffer sWhereOS = new StringBuffer();
		StringBuffer sWhereSai = new StringBuffer();
		// Extra select column and group-by column for seller totals. Both start with a comma so
		// they follow the last fixed column.
		String sCampos = "";
		String sAgrupar = "";
		String sOrdem = rgOrdem.getVlrString();
		String sOrdenado = "";
		String sDescTipoProd = "";

		// JDBC parameter index, starting at 1. It is advanced once per bound value so that the
		// three subqueries can share one counter in a union.
		int paran = 1;
		// Records which query variant was built. The client-join variant has no
		// P.CODEMP/P.CODFILIAL placeholders, so binding must skip them.
		boolean listaFilial = false;

		try {

			// Maps the product-type code to the label shown in the header. "T" leaves the label
			// empty because no type line is printed for it.
			if (rgProduto.getVlrString().trim().equals("P")) {
				sDescTipoProd = "COMERCIO";
			} else if (rgProduto.getVlrString().trim().equals("S")) {
				sDescTipoProd = "SERVIÇOS";
			} else if (rgProduto.getVlrString().trim().equals("F")) {
				sDescTipoProd = "FABRICAÇÃO";
			} else if (rgProduto.getVlrString().trim().equals("M")) {
				sDescTipoProd = "MATÉRIA PRIMA";
			} else if (rgProduto.getVlrString().trim().equals("N")) {
				sDescTipoProd = "MATÉRIA PRIMA/COMERCIO";
			} else if (rgProduto.getVlrString().trim().equals("E")) {
				sDescTipoProd = "EMBALAGEM";
			} else if (rgProduto.getVlrString().trim().equals("O")) {
				sDescTipoProd = "PATRIMôNIO";
			} else if (rgProduto.getVlrString().trim().equals("C")) {
				sDescTipoProd = "CONSUMO";
			}

			// sCab always starts with the period text, so the length checks below always succeed
			// and each later part is preceded by a separator.
			sCab.append("Período: ").append(txtDataini.getVlrString()).append(" Até: ").append(txtDatafim.getVlrString()).append("  ");

			
			// The type code comes from the radio group's fixed values and is written into the SQL
			// as a literal.
			if(!rgProduto.getVlrString().trim().equals("T")) {
				sWherePed.append("AND P.TIPOPROD='").append(rgProduto.getVlrString().trim()).append("' ");
				sWhereOS.append("AND P.TIPOPROD='").append(rgProduto.getVlrString().trim()).append("' ");
				sWhereSai.append("AND P.TIPOPROD='").append(rgProduto.getVlrString().trim()).append("' ");
				sCab.append("TIPO PROD.: ").append(sDescTipoProd.trim()).append("  ");
			}
			
			if(rgTipoRel.getVlrString().equals("P")) {
				if (sCab.length() > 0) {
					sCab.append("   -   ");
				}
				
				sCab.append("SOMENTE PEDIDO");
			} else if(rgTipoRel.getVlrString().equals("O")) {
				if (sCab.length() > 0) {
					sCab.append("   -   ");
				}
				
				sCab.append("SOMENTE OS");
			} else if(rgTipoRel.getVlrString().equals("S")) {
				if (sCab.length() > 0) {
					sCab.append("   -   ");
				}
				
				sCab.append("SOMENTE SAÍDA");
			}
			
			// With seller totals on, V.CODVEND becomes a selected and grouped column, giving one
			// row per product and seller instead of per product.
			if (cbTotVend.getVlrString().equals("S")) {
				sCampos = ", V.CODVEND ";
				sAgrupar = sAgrupar + ", V.CODVEND ";
			}
			
			// The group filter is a prefix match: code "01" also matches "0101" and "0102". Single
			// quotes are doubled so the typed text stays inside the literal.
			if (txtCodGrup.getText().trim().length() > 0) {
				sWherePed.append(" AND P.CODGRUP LIKE '").append(txtCodGrup.getText().trim().replace("'", "''")).append("%'");
				sWhereOS.append(" AND P.CODGRUP LIKE '").append(txtCodGrup.getText().trim().replace("'", "''")).append("%'");
				sWhereSai.append(" AND P.CODGRUP LIKE '").append(txtCodGrup.getText().trim().replace("'", "''")).append("%'");
				if (sCab.length() > 0) {
					sCab.append(" - ");
				}
				sCab.append("GRUPO: ").append(txtDescGrup.getText().trim()).append("  ");
			}

			// The brand filter is an exact match on P.CODMARCA.
			if (txtCodMarca.getText().trim().length() > 0) {
				sWherePed.append(" AND P.CODMARCA='").append(txtCodMarca.getText().trim().replace("'", "''")).append("'");
				sWhereOS.append(" AND P.CODMARCA='").append(txtCodMarca.getText().trim().replace("'", "''")).append("'");
				sWhereSai.append(" AND P.CODMARCA='").append(txtCodMarca.getText().trim().replace("'", "''")).append("'");
				if (sCab.length() > 0) {
					sCab.append(" - ");
				}
				sCab.append("MARCA: ").append(txtDescMarca.getText().trim()).append("  ");
			}

			// With the branch option, the C alias exists only in the client-join variant. The
			// check at the start of that branch requires the same client code, so the alias is
			// always present when used.
			if (txtCodCli.getText().trim().length() > 0) {

				if (cbListaFilial.getVlrString().equals("S")) {
					sWherePed.append(" AND (C.CODPESQ='").append(txtCodCli.getText().trim().replace("'", "''")).append("' OR C.CODCLI='").append(txtCodCli.getText().trim().replace("'", "''")).append("')");
					sWhereOS.append(" AND (C.CODPESQ='").append(txtCodCli.getText().trim().replace("'", "''")).append("' OR C.CODCLI='").append(txtCodCli.getText().trim().replace("'", "''")).append("')");
					sWhereSai.append(" AND (C.CODPESQ='").append(txtCodCli.getText().trim().replace("'", "''")).append("' OR C.CODCLI='").append(txtCodCli.getText().trim().replace("'", "''")).append("')");
				} else {
					sWherePed.append(" AND V.CODCLI='").append(txtCodCli.getText().trim().replace("'", "''")).append("'");
					sWhereOS.append(" AND V.CODCLI='").append(txtCodCli.getText().trim().replace("'", "''")).append("'");
					sWhereSai.append(" AND V.CODCLI='").append(txtCodCli.getText().trim().replace("'", "''")).append("'");
				}

				if (sCab.length() > 0) {
					sCab.append(" - ");
				}
				sCab.append("CLIENTE: ").append(txtRazCli.getText().trim()).append("  ");
			}

			// Only a positive product code filters. The number is inlined rather than bound, so it
			// adds no placeholder.
			if (txtCodProd.getVlrInteger().intValue() > 0) {
				sWherePed.append(" AND P.CODPROD=").append(txtCodProd.getVlrInteger().intValue()).append(" ");
				sWhereOS.append(" AND P.CODPROD=").append(txtCodProd.getVlrInteger().intValue()).append(" ");
				sWhereSai.append(" AND P.CODPROD=").append(txtCodProd.getVlrInteger().intValue()).append(" ");
				if (sCab.length() > 0) {
					sCab.append(" - ");
				}
				sCab.append("PRODUTO: ");
				sCab.append(txtDescProd.getVlrString().trim()).append("  ");
			}

			// Each source marks cancellation differently: orders use status 'C', service orders
			// use 'CA', and sales use any status beginning with 'C'. Item flags that are NULL
			// count as not cancelled.
			if (cbVendaCanc.getVlrString().equals("N")) {
				sWherePed.append(" AND ( IT.CANCITPED<>'S' OR IT.CANCITPED IS NULL ) ");
				sWherePed.append(" AND V.STATUSPED NOT IN ( 'C' ) "); 
				sWhereOS.append(" AND ( IT.CANCITOS<>'S' OR IT.CANCITOS IS NULL ) ");
				sWhereOS.append(" AND V.STATUSOS NOT IN ( 'CA' ) ");
				sWhereSai.append(" AND ( IT.CANCITVENDA<>'S' OR IT.CANCITVENDA IS NULL ) ");
				sWhereSai.append(" AND NOT SUBSTR(V.STATUSVENDA,1,1)='C' ");
			}

			// Adds three placeholders per fragment, in the order CODVEND, CODFILIALVD, CODEMPVD.
			// The binding code sets them in that same order.
			if (txtCodVend.getText().trim().length() > 0) {

				sWherePed.append("AND V.CODVEND=? AND V.CODFILIALVD=? AND V.CODEMPVD=? ");
				sWhereOS.append("AND V.CODVEND=? AND V.CODFILIALVD=? AND V.CODEMPVD=? ");
				sWhereSai.append("AND V.CODVEND=? AND V.CODFILIALVD=? AND V.CODEMPVD=? ");

				if (sCab.length() > 0) {
					sCab.append(" - ");
				}

				sCab.append(" COMISS.: ").append(txtCodVend.getVlrString()).append(" - ").append(txtDescVend.getText().trim());
			}

			// Turns the radio value into the SQL sort column and the header line. With comref, "C"
			// sorts by reference instead of code.
			if (sOrdem.equals("C")) {
				sOrdem = (comref ? "P.REFPROD" : "P.CODPROD");
				sOrdenado = "\nORDENADO POR " + (comref ? "REFERENCIA" : "CODIGO");
			} else {
				sOrdem = "P.DESCPROD";
				sOrdenado = "\nORDENADO POR DESCRICAO";
			}

			sCab2.append(sOrdenado);

			// Putting the seller first keeps each seller's rows together. imprimirTexto relies on
			// that to close one subtotal before starting the next.
			if (cbTotVend.getVlrString().equals("S")) {
				sOrdem = "V.CODVEND, " + sOrdem;
			}

			// True only for the Excel choice. Text and Jasper outputs take the product's current
			// average cost instead.
			boolean bCustoNaData = !"T".equals(rgTipo.getVlrString()) && !"G".equals(rgTipo.getVlrString());
			// Per-item cost as of the document date. Service orders use the closing date and fall
			// back to the opening date when it is NULL.
			String sCustoPed = custoNaData("IT", "V.DTEMITPED");
			String sCustoOS = custoNaData("IT", "COALESCE(V.DATAFECHAM,V.DTOS)");
			// A sale item's stored cost is taken as its total cost when it is positive. Otherwise
			// it is quantity times the cost at the sale date, then the product's average cost,
			// then 0. For example, quantity 3 with no stored cost and a movement cost of 10 gives
			// 30.
			String sCustoSai = "CASE WHEN COALESCE(IT.VLRCUSTOITVENDA,0)>0 THEN IT.VLRCUSTOITVENDA ELSE IT.QTDITVENDA*COALESCE(" + custoNaData("IT", "V.DTEMITVENDA") + ",P.CUSTOMPMPROD,0) END";

			// The client-join variant adds VDCLIENTE and matches the sub-branch code. It has no
			// company/branch placeholders and selects no cost columns.
			if ((cbListaFilial.getVlrString().equals("S")) && (txtCodCli.getText().trim().length() > 0)) {
				sSQLPed.append("SELECT P.CODPROD, P.REFPROD, P.DESCPROD, P.CODUNID, P.PESOLIQPROD, P.PESOBRUTPROD, P.CUSTOMPMPROD, ");
				sSQLPed.append("SUM(IT.QTDITPED) AS QTDITPED, ");
				sSQLPed.append("SUM(IT.VLRLIQITPED)/SUM(IT.QTDITPED) VLRUNIT, ");
				sSQLPed.append("SUM(IT.VLRLIQITPED) AS VLRLIQITPED ");
				sSQLPed.append(sCampos);
				sSQLPed.append("FROM VDPEDIDO V, VDCLIENTE C, VDITPEDIDO IT, EQPRODUTO P ");
				sSQLPed.append(sTab.toString());
				sSQLPed.append("WHERE P.CODPROD=IT.CODPROD AND IT.CODPED=V.CODPED ");
				sSQLPed.append("AND V.DTEMITPED BETWEEN ? AND ? ");
				sSQLPed.append(sWherePed.toString());
				// Joins each document to its client on code, company and branch.
				sSQLPed.append("AND V.CODCLI=C.CODCLI AND V.CODEMPCL=C.CODEMP AND V.CODFILIALCL=C.CODFILIAL ");
				sSQLPed.append(" GROUP BY ");
				// The group-by must list every non-aggregated selected column. comref only changes
				// which of REFPROD and CODPROD comes first.
				sSQLPed.append(comref ? "P.REFPROD, P.CODPROD, " : "P.CODPROD, P.REFPROD, ");
				sSQLPed.append("P.DESCPROD, P.CODUNID, P.PESOLIQPROD, P.PESOBRUTPROD, P.CUSTOMPMPROD " + sAgrupar);
				
				sSQLOS.append("SELECT P.CODPROD, P.REFPROD, P.DESCPROD, P.CODUNID, P.PESOLIQPROD, P.PESOBRUTPROD, P.CUSTOMPMPROD, ");
				sSQLOS.append("SUM(IT.QTDITOS) AS QTDITPED, ");
				sSQLOS.append("SUM(IT.VLRLIQITOS)/SUM(IT.QTDITOS) VLRUNIT, ");
				sSQLOS.append("SUM(IT.VLRLIQITOS) AS VLRLIQITPED ");
				sSQLOS.append(sCampos);
				sSQLOS.append("FROM VDORDSERVICO V, VDCLIENTE C, VDITORDSERVICO IT, EQPRODUTO P ");
				sSQLOS.append(sTab.toString());
				sSQLOS.append("WHERE P.CODPROD=IT.CODPROD AND IT.CODOS=V.CODOS ");
				sSQLOS.append("AND V.DTOS BETWEEN ? AND ? ");
				sSQLOS.append(sWhereOS.toString());
				sSQLOS.append("AND V.CODCLI=C.CODCLI AND V.CODEMPCL=C.CODEMP AND V.CODFILIALCL=C.CODFILIAL ");
				sSQLOS.append(" GROUP BY ");
				sSQLOS.append(comref ? "P.REFPROD, P.CODPROD, " : "P.CODPROD, P.REFPROD, ");
				sSQLOS.append("P.DESCPROD, P.CODUNID, P.PESOLIQPROD, P.PESOBRUTPROD, P.CUSTOMPMPROD " + sAgrupar);

				sSQLSai.append("SELECT P.CODPROD, P.REFPROD, P.DESCPROD, P.CODUNID, P.PESOLIQPROD, P.PESOBRUTPROD, P.CUSTOMPMPROD, ");
				sSQLSai.append("SUM(IT.QTDITVENDA) AS QTDITPED, ");
				sSQLSai.append("SUM(IT.VLRLIQITVENDA)/SUM(IT.QTDITVENDA) VLRUNIT, ");
				sSQLSai.append("SUM(IT.VLRLIQITVENDA) AS VLRLIQITPED ");
				sSQLSai.append(sCampos);
				sSQLSai.append("FROM VDVENDA V, VDCLIENTE C, VDITVENDA IT, EQPRODUTO P ");
				sSQLSai.append(sTab.toString());
				sSQLSai.append("WHERE P.CODPROD=IT.CODPROD AND IT.CODVENDA=V.CODVENDA ");
				sSQLSai.append("AND V.DTEMITVENDA BETWEEN ? AND ? ");
				sSQLSai.append(sWhereSai.toString());
				sSQLSai.append("AND V.CODCLI=C.CODCLI AND V.CODEMPCL=C.CODEMP AND V.CODFILIALCL=C.CODFILIAL ");
				sSQLSai.append(" GROUP BY ");
				sSQLSai.append(comref ? "P.REFPROD, P.CODPROD, " : "P.CODPROD, P.REFPROD, ");
				sSQLSai.append("P.DESCPROD, P.CODUNID, P.PESOLIQPROD, P.PESOBRUTPROD, P.CUSTOMPMPROD " + sAgrupar);
				
				listaFilial = true;
			} else {
				// The default variant is limited to products of the current company and product
				// branch through two placeholders. It skips items with zero or negative quantity
				// and adds cost columns.
				sSQLPed.append("SELECT P.CODPROD, P.REFPROD, P.DESCPROD, P.CODUNID, P.PESOLIQPROD, P.PESOBRUTPROD, P.CUSTOMPMPROD, ");
				sSQLPed.append("SUM(IT.QTDITPED) AS QTDITPED, ");
				// Average net price per unit, rounded to two places. For example, a total of 100
				// over 3 units gives 33.33. COALESCE only replaces a NULL sum, not a zero.
				sSQLPed.append("CAST(SUM(IT.VLRLIQITPED)/COALESCE(SUM(IT.QTDITPED),1) AS NUMERIC(15,2)) AS VLRUNIT, ");
				sSQLPed.append("SUM(IT.VLRLIQITPED) AS VLRLIQITPED, ");
				// With cost at date, CUSTOUNIT is the quantity-weighted average: 2 units at 10
				// plus 1 at 13 gives 33/3 = 11. Otherwise it is the product's current average
				// cost.
				sSQLPed.append(bCustoNaData ? "CAST(SUM(IT.QTDITPED*COALESCE("+sCustoPed+",P.CUSTOMPMPROD,0))/COALESCE(SUM(IT.QTDITPED),1) AS NUMERIC(15,5)) AS CUSTOUNIT, " : "COALESCE(P.CUSTOMPMPROD,0) AS CUSTOUNIT, ");
				// Total cost is either the sum of quantity times cost at date, or the summed
				// quantity times the current average cost.
				sSQLPed.append(bCustoNaData ? "CAST(SUM(IT.QTDITPED*COALESCE("+sCustoPed+",P.CUSTOMPMPROD,0)) AS NUMERIC(15,2)) AS CUSTOTOTAL " : "CAST((SUM(IT.QTDITPED)*COALESCE(P.CUSTOMPMPROD,0)) AS NUMERIC(15,2)) AS CUSTOTOTAL ");
				sSQLPed.append(sCampos);
				sSQLPed.append("FROM VDPEDIDO V, VDITPEDIDO IT, EQPRODUTO P ");
				sSQLPed.append(sTab.toString());
				sSQLPed.append("WHERE P.CODEMP=? AND P.CODFILIAL=? ");
				sSQLPed.append("AND IT.CODEMPPD=P.CODEMP AND IT.CODFILIALPD=P.CODFILIAL AND IT.CODPROD=P.CODPROD ");
				sSQLPed.append("AND V.CODEMP=IT.CODEMP AND V.CODFILIAL=IT.CODFILIAL AND V.CODPED=IT.CODPED ");
				sSQLPed.append("AND V.DTEMITPED BETWEEN ? AND ? ");
				sSQLPed.append("AND IT.QTDITPED>0 ");
				sSQLPed.append(sWherePed.toString());
				sSQLPed.append("GROUP BY ");
				sSQLPed.append(comref ? "P.REFPROD, P.CODPROD, " : "P.CODPROD, P.REFPROD, ");
				sSQLPed.append("P.DESCPROD, P.CODUNID, P.PESOLIQPROD, P.PESOBRUTPROD, P.CUSTOMPMPROD " + sAgrupar);

				// Service-order items are selected under the same column aliases as order items,
				// QTDITPED and VLRLIQITPED. The union then lines up, and the outputs read one set
				// of names.
				sSQLOS.append("SELECT P.CODPROD, P.REFPROD, P.DESCPROD, P.CODUNID, P.PESOLIQPROD, P.PESOBRUTPROD, P.CUSTOMPMPROD, ");
				sSQLOS.append("SUM(IT.QTDITOS) AS QTDITPED, ");
				sSQLOS.append("CAST(SUM(IT.VLRLIQITOS)/COALESCE(SUM(IT.QTDITOS),1) AS NUMERIC(15,2)) AS VLRUNIT, ");
				sSQLOS.append("SUM(IT.VLRLIQITOS) AS VLRLIQITPED, ");
				sSQLOS.append(bCustoNaData ? "CAST(SUM(IT.QTDITOS*COALESCE("+sCustoOS+",P.CUSTOMPMPROD,0))/COALESCE(SUM(IT.QTDITOS),1) AS NUMERIC(15,5)) AS CUSTOUNIT, " : "COALESCE(P.CUSTOMPMPROD,0) AS CUSTOUNIT, ");
				sSQLOS.append(bCustoNaData ? "CAST(SUM(IT.QTDITOS*COALESCE("+sCustoOS+",P.CUSTOMPMPROD,0)) AS NUMERIC(15,2)) AS CUSTOTOTAL " : "CAST((SUM(IT.QTDITOS)*COALESCE(P.CUSTOMPMPROD,0)) AS NUMERIC(15,2)) AS CUSTOTOTAL ");
				sSQLOS.append(sCampos);
				sSQLOS.append("FROM VDORDSERVICO V, VDITORDSERVICO IT, EQPRODUTO P ");
				sSQLOS.append(sTab.toString());
				sSQLOS.append("WHERE P.CODEMP=? AND P.CODFILIAL=? ");
				sSQLOS.append("AND IT.CODEMPPD=P.CODEMP AND IT.CODFILIALPD=P.CODFILIAL AND IT.CODPROD=P.CODPROD ");
				sSQLOS.append("AND V.CODEMP=IT.CODEMP AND V.CODFILIAL=IT.CODFILIAL AND V.CODOS=IT.CODOS ");
				sSQLOS.append("AND V.DTOS BETWEEN ? AND ? ");
				sSQLOS.append("AND IT.QTDITOS>0 ");
				sSQLOS.append(sWhereOS.toString());
				sSQLOS.append("GROUP BY ");
				sSQLOS.append(comref ? "P.REFPROD, P.CODPROD, " : "P.CODPROD, P.REFPROD, ");
				sSQLOS.append("P.DESCPROD, P.CODUNID, P.PESOLIQPROD, P.PESOBRUTPROD, P.CUSTOMPMPROD " + sAgrupar);
	
				sSQLSai.append("SELECT P.CODPROD, P.REFPROD, P.DESCPROD, P.CODUNID, P.PESOLIQPROD, P.PESOBRUTPROD, P.CUSTOMPMPROD, ");
				sSQLSai.append("SUM(IT.QTDITVENDA) AS QTDITPED, ");
				sSQLSai.append("CAST(SUM(IT.VLRLIQITVENDA)/COALESCE(SUM(IT.QTDITVENDA),1) AS NUMERIC(15,2)) AS VLRUNIT, ");
				sSQLSai.append("SUM(IT.VLRLIQITVENDA) AS VLRLIQITPED, ");
				// sCustoSai already holds a total per item, so it is summed directly instead of
				// being multiplied by quantity here.
				sSQLSai.append(bCustoNaData ? "CAST(SUM("+sCustoSai+")/COALESCE(SUM(IT.QTDITVENDA),1) AS NUMERIC(15,5)) AS CUSTOUNIT, " : "COALESCE(P.CUSTOMPMPROD,0) AS CUSTOUNIT, ");
				sSQLSai.append(bCustoNaData ? "CAST(SUM("+sCustoSai+") AS NUMERIC(15,2)) AS CUSTOTOTAL " : "CAST((SUM(IT.QTDITVENDA)*COALESCE(P.CUSTOMPMPROD,0)) AS NUMERIC(15,2)) AS CUSTOTOTAL ");
				sSQLSai.append(sCampos);
				sSQLSai.append("FROM VDVENDA V, VDITVENDA IT, EQPRODUTO P ");
				sSQLSai.append(sTab.toString());
				sSQLSai.append("WHERE P.CODEMP=? AND P.CODFILIAL=? ");
				sSQLSai.append("AND IT.CODEMPPD=P.CODEMP AND IT.CODFILIALPD=P.CODFILIAL AND IT.CODPROD=P.CODPROD ");
				sSQLSai.append("AND V.CODEMP=IT.CODEMP AND V.CODFILIAL=IT.CODFILIAL AND V.CODVENDA=IT.CODVENDA ");
				sSQLSai.append("AND V.DTEMITVENDA BETWEEN ? AND ? ");
				sSQLSai.append("AND IT.QTDITVENDA>0 ");
				sSQLSai.append(sWhereSai.toString());
				sSQLSai.append("GROUP BY ");
				sSQLSai.append(comref ? "P.REFPROD, P.CODPROD, " : "P.CODPROD, P.REFPROD, ");
				sSQLSai.append("P.DESCPROD, P.CODUNID, P.PESOLIQPROD, P.PESOBRUTPROD, P.CUSTOMPMPROD " + sAgrupar);
			}
			// A single source keeps its own P. and V. aliases in the ORDER BY.
			if (rgTipoRel.getVlrString().equals("P")) {
				sSQL.delete(0, sSQL.length());
				sSQL.append(sSQLPed.toString());
				sSQL.append("ORDER BY " + sOrdem);
			} else if (rgTipoRel.getVlrString().equals("O")) {
				sSQL.delete(0, sSQL.length());
				sSQL.append(sSQLOS.toString());
				sSQL.append("ORDER BY " + sOrdem);
			} else if (rgTipoRel.getVlrString().equals("S")) {
				sSQL.delete(0, sSQL.length());
				sSQL.append(sSQLSai.toString());
				sSQL.append("ORDER BY " + sOrdem);
			} else {
				// The union is wrapped as derived table T, so the ORDER BY can only see T's
				// columns. The aliases are rewritten, for example "V.CODVEND, P.DESCPROD" becomes
				// "T.CODVEND, T.DESCPROD".
				sSQL.delete(0, sSQL.length());
				sSQL.append("SELECT * ");
				sSQL.append("FROM ( ");
				sSQL.append(sSQLPed.toString());
				sSQL.append(" UNION ALL ");
				sSQL.append(sSQLOS.toString());
				sSQL.append(" UNION ALL ");
				sSQL.append(sSQLSai.toString());
				sSQL.append(" ) AS T ");
				sSQL.append("ORDER BY " + sOrdem.replace("P.", "T.").replace("V.", "T."));
			}

			ps = con.prepareStatement(sSQL.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

			// Binding follows the text order of each subquery: company/branch in the default
			// variant only, then the two dates, then the seller triple when set. For "Ambos" this
			// repeats for orders, service orders and sales, so the default variant with a seller
			// binds 3 × 7 = 21 values.
			if (rgTipoRel.getVlrString().equals("A")) { // Ambos
				if (!listaFilial) {
					ps.setInt(paran++, Aplicativo.iCodEmp);
					ps.setInt(paran++, ListaCampos.getMasterFilial("EQPRODUTO"));
				}
				ps.setDate(paran++, Funcoes.dateToSQLDate(txtDataini.getVlrDate()));
				ps.setDate(paran++, Funcoes.dateToSQLDate(txtDatafim.getVlrDate()));
				if (txtCodVend.getText().trim().length() > 0) {
					ps.setInt(paran++, txtCodVend.getVlrInteger());
					ps.setInt(paran++, ListaCampos.getMasterFilial("VDVENDEDOR"));
					ps.setInt(paran++, Aplicativo.iCodEmp);
				}
				if (!listaFilial) {
					ps.setInt(paran++, Aplicativo.iCodEmp);
					ps.setInt(paran++, ListaCampos.getMasterFilial("EQPRODUTO"));
				}
				ps.setDate(paran++, Funcoes.dateToSQLDate(txtDataini.getVlrDate()));
				ps.setDate(paran++, Funcoes.dateToSQLDate(txtDatafim.getVlrDate()));
				if (txtCodVend.getText().trim().length() > 0) {
					ps.setInt(paran++, txtCodVend.getVlrInteger());
					ps.setInt(paran++, ListaCampos.getMasterFilial("VDVENDEDOR"));
					ps.setInt(paran++, Aplicativo.iCodEmp);
				}
				if (!listaFilial) {
					ps.setInt(paran++, Aplicativo.iCodEmp);
					ps.setInt(paran++, ListaCampos.getMasterFilial("EQPRODUTO"));
				}
				ps.setDate(paran++, Funcoes.dateToSQLDate(txtDataini.getVlrDate()));
				ps.setDate(paran++, Funcoes.dateToSQLDate(txtDatafim.getVlrDate()));
				if (txtCodVend.getText().trim().length() > 0) {
					ps.setInt(paran++, txtCodVend.getVlrInteger());
					ps.setInt(paran++, ListaCampos.getMasterFilial("VDVENDEDOR"));
					ps.setInt(paran++, Aplicativo.iCodEmp);
				}
			} else {
				// A single source binds one subquery's worth of values in the same order.
				if (!listaFilial) {
					ps.setInt(paran++, Aplicativo.iCodEmp);
					ps.setInt(paran++, ListaCampos.getMasterFilial("EQPRODUTO"));
				}
				ps.setDate(paran++, Funcoes.dateToSQLDate(txtDataini.getVlrDate()));
				ps.setDate(paran++, Funcoes.dateToSQLDate(txtDatafim.getVlrDate()));
				if (txtCodVend.getText().trim().length() > 0) {
					ps.setInt(paran++, txtCodVend.getVlrInteger());
					ps.setInt(paran++, ListaCampos.getMasterFilial("VDVENDEDOR"));
					ps.setInt(paran++, Aplicativo.iCodEmp);
				}
			}

			rs = ps.executeQuery();

			// The text output wraps the header at 130 characters into lines. Excel receives only
			// the filter text, without the ordering line.
			if ("T".equals(rgTipo.getVlrString())) {
				imprimirTexto(bVisualizar, rs, Funcoes.strToVectorSilabas(sCab.toString() + "\n" + sCab2.toString(), 130), comref);
			} else if ("G".equals(rgTipo.getVlrString())) {
				imprimirGrafico(bVisualizar, rs, sCab.toString() + "\n" + sCab2.toString(), comref);
			} else {
				imprimirExcel(bVisualizar, rs, sCab.toString());
			}

			// When auto-commit is off, the commit ends the transaction opened by the query.
			rs.close();
			ps.close();

			if (!con.getAutoCommit()) {
				con.commit();
			}

		} catch (Exception err) {
			err.printStackTrace();
			Funcoes.mensagemErro(this, "Erro ao montar relatório!\n" + err.getMessage(), true, con, err);
			return;
		} finally {
			System.gc();
		}
	}

	/**
	 * Writes a character-mode report through ImprimeOS. The header is repeated at the top of each
	 * page, with one line per product row, optional seller subtotals and a grand total, and the
	 * result is then previewed or printed.
	 */
	public void imprimirTexto(boolean bVisualizar, ResultSet rs, Vector cab, boolean bComRef) {

		String sLinhaFina = Funcoes.replicate("-", 133);
		String sLinhaLarga = Funcoes.replicate("=", 133);
		ImprimeOS imp = new ImprimeOS("", con);
		// One line short of the page length, which leaves room for the closing border printed
		// before each page eject.
		int linPag = imp.verifLinPag() - 1;
		BigDecimal bdQtd = new BigDecimal("0");
		BigDecimal bdVlr = new BigDecimal("0");
		BigDecimal bdVlrVend = new BigDecimal("0");
		// An empty string means no seller has been printed yet. It switches to the current row's
		// CODVEND on the first row.
		String sVendedor = "";// variavel auxiliar para o totalizador por
		// vendedor
		try {

			// Clears earlier pages and builds the standard header before the subtitles are added.
			imp.limpaPags();
			imp.montaCab();
			imp.setTitulo("Relatório de Pedidos/OS por ítem");
			imp.addSubTitulo("RELATORIO DE PEDIDOS/OS/SAIDA POR ITEM  -  PERIODO DE :" + txtDataini.getVlrString() + " Até: " + txtDatafim.getVlrString());
			for (int i = 0; i < cab.size(); i++) {
				imp.addSubTitulo((String) cab.elementAt(i));
			}

			while (rs.next()) {

				// Before writing a row on a full page, closes the box, ejects and counts the new
				// page. The row-zero check below then prints the column header.
				if (imp.pRow() >= linPag) {
					imp.pulaLinha(1, imp.comprimido());
					imp.say(0, "+" + sLinhaFina + "+");
					imp.eject();
					imp.incPags();
				}

				// Column borders sit at positions 0, 13, 59, 65, 76, 91 and 135, and each data row
				// uses the same positions.
				if (imp.pRow() == 0) {
					imp.impCab(136, true);
					imp.pulaLinha(0, imp.comprimido());
					imp.say(0, "|");
					imp.say(135, "|");
					imp.pulaLinha(1, imp.comprimido());
					imp.say(0, "|" + sLinhaFina + "|");
					imp.pulaLinha(1, imp.comprimido());
					imp.say(0, "|Cod.prod.");
					imp.say(13, "|Descrição do produto");
					imp.say(59, "|UN");
					imp.say(65, "|Quantidade");
					imp.say(76, "|");
					if (cbEmitirPrc.getVlrString().equals("S")) {
						imp.say(77, " Vlr.tot.item");
					}
					imp.say(91, "|");
					imp.say(135, "|");
					imp.pulaLinha(1, imp.comprimido());
					imp.say(0, "|" + sLinhaFina + "|");
				}

				// The seller block depends on rows sorted by seller. When CODVEND changes, it
				// prints the previous seller's subtotal, resets it and prints the new seller's
				// heading, looking up each name with getNomeVendedor.
				if (cbTotVend.getVlrString().equals("S")) {
					if (sVendedor.equals("")) {
						sVendedor = rs.getString("CODVEND");
						imp.pulaLinha(1, imp.normal());
						imp.say(0, "| Comissionado: " + sVendedor + "-" + getNomeVendedor(sVendedor));
						imp.say(79, "|");
					}
					if (!sVendedor.equals(rs.getString("CODVEND"))) {

						imp.pulaLinha(1, imp.normal());
						imp.say(0, "+" + sLinhaFina + "+");
						imp.pulaLinha(1, imp.normal());
						imp.say(0, "|");
						imp.say(7, "    VALOR TOTAL DO VENDEDOR : " + Funcoes.strDecimalToStrCurrency(18, 2, "" + bdVlrVend));
						imp.say(79, "|");
						imp.pulaLinha(1, imp.normal());
						imp.say(0, "+" + sLinhaLarga + "+");
						bdVlrVend = new BigDecimal("0");
						sVendedor = rs.getString("CODVEND");
						imp.pulaLinha(1, imp.normal());
						imp.say(0, "| Comissionado: " + sVendedor + "-" + getNomeVendedor(sVendedor));
						imp.say(79, "|");
					}
				}

				imp.pulaLinha(1, imp.comprimido());

				// Columns 1, 3 and 4 are CODPROD, DESCPROD and CODUNID. Each is cut to fit its
				// column width.
				imp.say(0, "|" + Funcoes.copy(rs.getString(1), 0, 9));
				imp.say(13, "|" + Funcoes.copy(rs.getString(3), 0, 44));
				imp.say(59, "|" + Funcoes.copy(rs.getString(4), 0, 5));
				imp.say(65, "|" + Funcoes.strDecimalToStrCurrency(10, 3, rs.getString("QTDITPED")));
				imp.say(76, "|");
				if (cbEmitirPrc.getVlrString().equals("S")) {
					imp.say(78, Funcoes.strDecimalToStrCurrency(12, 2, rs.getString("VLRLIQITPED")));
				}
				imp.say(91, "|");
				imp.say(135, "|");

				// Grand totals add every row. The seller total only adds rows while seller totals
				// are on.
				bdQtd = bdQtd.add(rs.getBigDecimal("QTDITPED"));
				bdVlr = bdVlr.add(rs.getBigDecimal("VLRLIQITPED"));
				if (cbTotVend.getVlrString().equals("S")) {
					bdVlrVend = bdVlrVend.add(rs.getBigDecimal("VLRLIQITPED"));
				}

			}

			// The last seller's subtotal is printed after the loop, because a subtotal is
			// otherwise only printed when the next seller appears.
			if (cbTotVend.getVlrString().equals("S") && !sVendedor.equals("")) {
				imp.pulaLinha(1, imp.normal());
				imp.say(0, "+" + sLinhaFina + "+");
				imp.pulaLinha(1, imp.normal());
				imp.say(0, "|");
				imp.say(7, "    VALOR TOTAL DO VENDEDOR : " + Funcoes.strDecimalToStrCurrency(18, 2, "" + bdVlrVend));
				imp.say(79, "|");
			}

			// The grand total shows the quantity always and the value only when prices are
			// printed.
			imp.pulaLinha(1, imp.comprimido());
			imp.say(0, "|" + sLinhaLarga + "|");
			imp.pulaLinha(1, imp.comprimido());
			imp.say(0, "|");
			imp.say(30, "Quant. vendida -> ");
			imp.say(50, Funcoes.copy(String.valueOf(bdQtd), 6));
			if (cbEmitirPrc.getVlrString().equals("S")) {
				imp.say(60, "Valor vendido -> ");
				imp.say(78, Funcoes.strDecimalToStrCurrency(15, 2, String.valueOf(bdVlr)));
			}
			imp.say(135, "|");
			imp.pulaLinha(1, imp.comprimido());
			imp.say(0, "+" + sLinhaLarga + "+");
			imp.eject();
			
			// The recording is closed before preview or print so that both work on the finished
			// pages.
			imp.fechaGravacao();

			if (bVisualizar) {
				imp.preview(this);
			} else {
				imp.print();				
			}

		} catch (Exception err) {
			err.printStackTrace();
			Funcoes.mensagemErro(this, "Erro ao montar relatorio!\n" + err.getMessage(), true, con, err);
		}
	}

	/**
	 * Returns the distinct order codes that contain the product within the period and match
	 * sWhere, each followed by a comma, for example "12,15,". It returns an empty string when none
	 * match or the query fails.
	 */
	public String getVendas(int iCodProd, StringBuffer sWhere) {

		PreparedStatement ps = null;
		ResultSet rs = null;
		StringBuffer sVendas = new StringBuffer();
		StringBuffer sSQL = new StringBuffer();
		int paran = 1;

		sSQL.append("SELECT DISTINCT IT.CODPED ");
		sSQL.append("FROM VDITPEDIDO IT, VDPEDIDO V, EQPRODUTO P  ");
		sSQL.append("WHERE IT.CODPROD=? ");

		// The company/branch condition is added only with the branch option, and the binding below
		// applies the same check so the indexes stay aligned.
		if (cbListaFilial.getVlrString().equals("S")) {
			sSQL.append("AND IT.CODEMP=? AND IT.CODFILIAL=? ");
		}

		sSQL.append("AND V.DTEMITPED BETWEEN ? AND ? ");
		sSQL.append("AND V.CODEMP=IT.CODEMP AND V.CODFILIAL=IT.CODFILIAL AND V.CODPED=IT.CODPED ");
		sSQL.append("AND P.CODEMP=IT.CODEMPPD AND P.CODFILIAL=IT.CODFILIALPD AND P.CODPROD=IT.CODPROD ");
		// sWhere is appended as raw SQL, so it must start with AND and reference only the IT, V
		// and P aliases.
		sSQL.append(sWhere.toString());
		sSQL.append("ORDER BY IT.CODPED");

		try {

			ps = con.prepareStatement(sSQL.toString());
			ps.setInt(paran++, iCodProd);
			if (cbListaFilial.getVlrString().equals("S")) {
				ps.setInt(paran++, Aplicativo.iCodEmp);
				ps.setInt(paran++, ListaCampos.getMasterFilial("VDPEDIDO"));
			}
			ps.setDate(paran++, Funcoes.dateToSQLDate(txtDataini.getVlrDate()));
			ps.setDate(paran++, Funcoes.dateToSQLDate(txtDatafim.getVlrDate()));
			rs = ps.executeQuery();

			while (rs.next()) {
				sVendas.append(rs.getString(1)).append(",");
			}

			rs.close();
			ps.close();

			if (!con.getAutoCommit()) {
				con.commit();
			}

		} catch (Exception err) {
			err.printStackTrace();
			Funcoes.mensagemErro(this, "Erro ao consultas as Pedidos/OS do Produto!\n" + err.getMessage(), true, con, err);
		} finally {
			System.gc();
		}

		return sVendas.toString();
	}

	/**
	 * Sends the open result set to the compiled Jasper report, passing the reference flag, the
	 * price flag and the filter text as parameters. Preview opens the dialog; otherwise
	 * printReport shows the print dialog.
	 */
	public void imprimirGrafico(boolean bVisualizar, ResultSet rs, String sCab, boolean bComRef) {
		HashMap<String, Object> hParam = new HashMap<String, Object>();
		hParam.put("COMREF", bComRef ? "S" : "N");
		hParam.put("EMITIRPRC", cbEmitirPrc.getVlrString());
		hParam.put("FILTROS", sCab);
		EPrinterJob dlGr = new EPrinterJob("/erp/relatorios/pedidos/RPedidosOSsVendasItem.jasper", "Pedidos/OSs/Vendas por Item", sCab, rs, hParam, this);
		if (bVisualizar) {
			dlGr.setVisible(true);
		} else {
			try {
				JasperPrintManager.printReport(dlGr.getRelatorio(), true);
			} catch (Exception err) {
				Funcoes.mensagemErro(this, "Erro na impressão de relatório de Pedidos/OSs/Vendas por Item!" + err.getMessage(), true, con, err);
			}			
		}
	}

	// retorna o Nome do Vendedor
	public String getNomeVendedor(String sVendedor) {
		// Looks up the seller's name by company, seller branch and the code parsed as an integer.
		// It returns an empty string when a SQL error occurs.
		StringBuilder sSQL = new StringBuilder();
		ResultSet rs = null;
		PreparedStatement ps = null;
		String sRetorno = "";

		sSQL.append("SELECT V.NOMEVEND FROM VDVENDEDOR V ");
		sSQL.append("WHERE V.CODEMP=? AND V.CODFILIAL=? AND V.CODVEND=? ");

		try {
			ps = con.prepareStatement(sSQL.toString());

			ps.setInt(1, Aplicativo.iCodEmp);
			ps.setInt(2, ListaCampos.getMasterFilial("VDVENDEDOR"));
			ps.setInt(3, Integer.parseInt(sVendedor));

			rs = ps.executeQuery();

			rs.next();
			sRetorno = rs.getString("NOMEVEND");

		} catch (SQLException err) {
			err.printStackTrace();
			Funcoes.mensagemErro(this, "Erro ao buscar dados do Vendedor!" + err.getMessage(), true, con, err);
		}

		return sRetorno;
	}

	/**
	 * Reads USAREFPROD for the current company and branch. It returns true only for "S", and false
	 * when there is no row or the query fails.
	 */
	private boolean comRef() {

		boolean bRetorno = false;
		PreparedStatement ps = null;
		ResultSet rs = null;

		try {
			ps = con.prepareStatement("SELECT USAREFPROD FROM SGPREFERE1 WHERE CODEMP=? AND CODFILIAL=?");
			ps.setInt(1, Aplicativo.iCodEmp);
			ps.setInt(2, ListaCampos.getMasterFilial("SGPREFERE1"));
			rs = ps.executeQuery();
			if (rs.next()) {
				bRetorno = "S".equals(rs.getString("UsaRefProd"));
			}
			rs.close();
			ps.close();
			if (!con.getAutoCommit()) {
				con.commit();
			}
		} catch (SQLException err) {
			Funcoes.mensagemErro(this, "Erro ao carregar a tabela PREFERE1!\n" + err.getMessage(), true, con, err);
		}

		return bRetorno;
	}

	/**
	 * Writes the result set to a spreadsheet with a fixed file name, so each run replaces the last
	 * file. It is opened only when previewing.
	 */
	private void imprimirExcel(boolean bVisualizar, ResultSet rs, String sFiltros) {
		String arquivo = "PedidosOSsVendasItem.xls";

		Funcoes.geraRsToExcel(arquivo, rs, "S", "Relatório de Pedidos/OSs/Vendas por Ítem", sFiltros, 2);

		if (bVisualizar) {

			try {
				Funcoes.abreUltimaPlanilhaExcel();
			} catch (IOException e) {
				Funcoes.mensagemInforma(null, "Não possível executar o programa!\nContacte a assistencia!");
			}
		}
	}

	/**
	 * The base connection is set first because comRef queries through the inherited con. comref is
	 * refreshed on every new connection.
	 */
	@Override
	public void setConexao(Connection cn) {

		super.setConexao(cn);
		lcVend.setConexao(cn);
		lcGrup.setConexao(cn);
		lcMarca.setConexao(cn);
		lcCliente.setConexao(cn);
		lcRota.setConexao(con);
		lcProd.setConexao(cn);
		comref = comRef();
	}

	@Override
	public void focusGained(FocusEvent fevt) {
	}

	/**
	 * Moves the end date to the last day of the start date's month, replacing any end date already
	 * entered. For example, a start of 10 Feb gives an end of 28 or 29 Feb.
	 */
	@Override
	public void focusLost(FocusEvent fevt) {
		if (fevt.getSource() == txtDataini) {
			GregorianCalendar cDataFim = new GregorianCalendar();
			cDataFim.setTime(txtDataini.getVlrDate());
			cDataFim.set(Calendar.DATE, cDataFim.getActualMaximum(Calendar.DATE));
			txtDatafim.setVlrDate(cDataFim.getTime());
		}
	}
	
	/**
	 * Returns a correlated subquery giving the product's cost from its latest stock movement on or
	 * before dataExpr, with ties broken by the highest movement code. itemAlias must name a table
	 * with CODEMPPD, CODFILIALPD and CODPROD columns. The subquery yields NULL when there is no
	 * such movement, which is why callers wrap it in COALESCE with P.CUSTOMPMPROD and 0.
	 */
	private static String custoNaData(final String itemAlias,final String dataExpr) {
		return "( SELECT FIRST 1 MP.CUSTOMPMMOVPROD FROM EQMOVPROD MP WHERE MP.CODEMPPD="+itemAlias+".CODEMPPD AND MP.CODFILIALPD="+itemAlias+".CODFILIALPD AND MP.CODPROD="+itemAlias+".CODPROD AND MP.DTMOVPROD<="+dataExpr+" ORDER BY MP.CODEMPPD DESC, MP.CODFILIALPD DESC, MP.CODPROD DESC, MP.DTMOVPROD DESC, MP.CODMOVPROD DESC )";
	}
}
