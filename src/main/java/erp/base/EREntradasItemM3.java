/*
 * Builds a purchase report screen and runs it. The screen has a date range, read-only lookups for
 * supplier, payment plan, movement type, product and product line, and output options. imprimir
 * turns the choices into a grouped SQL query that sums quantity and net value per product. It runs
 * the query on a scrollable result set and totals the net values into txtVlrTotCompras. It then
 * rewinds the rows and hands them to either a Jasper report or an Excel export. setConexao passes
 * the connection to the superclass and to every lookup.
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

import org.freedom.componentes.GuardaCampo;
import org.freedom.componentes.JCheckBoxPad;
import org.freedom.componentes.JLabelPad;
import org.freedom.componentes.JRadioGroup;
import org.freedom.componentes.JTextFieldFK;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;

public class EREntradasItemM3 extends ERelatorio implements FocusListener {

	private static final long serialVersionUID = 1L;

	/**
	 * The period bounds are filled with last month's first and last day by montaTela, and
	 * focusLost on the start field keeps the end field in step.
	 */
	private JTextFieldPad txtDataini = new JTextFieldPad(1, 10, 0);
	private JTextFieldPad txtDatafim = new JTextFieldPad(1, 10, 0);
	private JTextFieldPad txtCodFor = new JTextFieldPad(4, 10, 0);
	private JTextFieldFK txtDescFor = new JTextFieldFK(0, 40, 0);
	private JTextFieldPad txtCodPlanoPag = new JTextFieldPad(4, 10, 0);
	private JTextFieldFK txtDescPlanoPag = new JTextFieldFK(0, 40, 0);
	private JTextFieldPad txtCodTipoMov = new JTextFieldPad(4, 10, 0);
	private JTextFieldFK txtDescTipoMov = new JTextFieldFK(0, 40, 0);
	private JTextFieldPad txtCodProd = new JTextFieldPad(0, 8, 0);
	private JTextFieldFK txtDescProd = new JTextFieldFK(0, 50, 0);
	private JTextFieldPad txtCodLinha = new JTextFieldPad(4, 5, 0);
	private JTextFieldFK txtDescLinha = new JTextFieldFK(0, 50, 0);
	/**
	 * Not placed on the screen; it only holds the total computed by getVlrTotCompras, which
	 * imprimirGrafico passes on as the VLRTOTCOMPRAS report parameter.
	 */
	private JTextFieldPad txtVlrTotCompras = new JTextFieldPad(7, 18, 5);

	private JCheckBoxPad cbSomenteCompras = new JCheckBoxPad("Somente Compras", "S", "N");
	
	/**
	 * Chooses the output: "G" sends the rows to the Jasper report, and any other value sends them
	 * to the Excel export.
	 */
	private JRadioGroup<?, ?> rgTipo = null;

	private Vector<String> vLabs1 = new Vector<String>();

	private Vector<String> vVals1 = new Vector<String>();

	private Vector<String> vLabsFiltro = new Vector<String>();

	private Vector<String> vValsFiltro = new Vector<String>();

	/**
	 * Picks which purchase date column the period filters on: "E" for DTEMITCOMPRA, "R" for
	 * DTENTCOMPRA (the default) and "D" for DTINS.
	 */
	private JRadioGroup<String, String> rgFiltro = null;

	private ListaCampos lcFor = new ListaCampos(this);

	private ListaCampos lcPlanoPag = new ListaCampos(this);

	private ListaCampos lcTipoMov = new ListaCampos(this);

	private ListaCampos lcProd = new ListaCampos(this);
	
	private ListaCampos lcLinhaProd = new ListaCampos(this, "LP");



	public EREntradasItemM3() {

		setTitulo("Compras por ítem M2");
		setAtribos(50, 50, 345, 440);

		montaListaCampos();
		montaTela();

	}

	/**
	 * Binds each code field to a read-only ListaCampos over its table, with the matching
	 * description field as the second column. The supplier and product lookups are also limited to
	 * rows whose active flag is 'S'.
	 */
	public void montaListaCampos() {

		lcFor.add(new GuardaCampo(txtCodFor, "CodFor", "Cód.Fornec.", (byte) 1, false));
		lcFor.add(new GuardaCampo(txtDescFor, "RazFor", "Razão Social do Fornecedor", (byte) -3, false));
		txtCodFor.setTabelaExterna(lcFor);
		txtCodFor.setNomeCampo("CodFor");
		txtCodFor.setFK(true);
		lcFor.setReadOnly(true);
		lcFor.montaSql(false, "FORNECED", "CP");
		lcFor.setWhereAdic("ATIVOFOR='S'");

		lcPlanoPag.add(new GuardaCampo(txtCodPlanoPag, "CodPlanoPag", "Cód.Pl.pag.", (byte) 1, false));
		lcPlanoPag.add(new GuardaCampo(txtDescPlanoPag, "DescPlanoPag", "Descrição do Plano de pagamento", (byte) -3, false));
		txtCodPlanoPag.setTabelaExterna(lcPlanoPag);
		txtCodPlanoPag.setNomeCampo("CodPlanoPag");
		txtCodPlanoPag.setFK(true);
		lcPlanoPag.setReadOnly(true);
		lcPlanoPag.montaSql(false, "PLANOPAG", "FN");

		lcTipoMov.add(new GuardaCampo(txtCodTipoMov, "CodTipoMov", "Cód.Tp.mov.", (byte) 1, false));
		lcTipoMov.add(new GuardaCampo(txtDescTipoMov, "DescTipoMov", "Descrição do Tipo de movimento", (byte) -3, false));
		txtCodTipoMov.setTabelaExterna(lcTipoMov);
		txtCodTipoMov.setNomeCampo("CodTipoMov");
		txtCodTipoMov.setFK(true);
		lcTipoMov.setReadOnly(true);
		lcTipoMov.montaSql(false, "TIPOMOV", "EQ");

		lcProd.add(new GuardaCampo(txtCodProd, "CodProd", "Cód.Prod.", (byte) 1, false));
		lcProd.add(new GuardaCampo(txtDescProd, "DescProd", "Descrição do Produto", (byte) -3, false));
		txtCodProd.setTabelaExterna(lcProd);
		txtCodProd.setNomeCampo("CodProd");
		txtCodProd.setFK(true);
		lcProd.setReadOnly(true);
		lcProd.montaSql(false, "PRODUTO", "EQ");
		lcProd.setWhereAdic("ATIVOPROD='S'");
		
		lcLinhaProd.add(new GuardaCampo(txtCodLinha, "CodLinha", "Cód.Linha", (byte) 1, false));
		lcLinhaProd.add(new GuardaCampo(txtDescLinha, "DescLinha", "Descrição da Linha", (byte) -3, false));
		lcLinhaProd.montaSql(false, "LINHAPROD", "EQ");
		lcLinhaProd.setReadOnly(true);
		lcLinhaProd.setQueryCommit(false);
		txtCodLinha.setTabelaExterna(lcLinhaProd);
		txtCodLinha.setFK(true);
		txtCodLinha.setNomeCampo("CodLinha");
		txtDescLinha.setSize(350, 20);


	}

	/**
	 * Lays out the fields with absolute positions and sets the default radio choices and default
	 * period.
	 */
	public void montaTela() {

		JLabelPad lbLinha = new JLabelPad();
		lbLinha.setBorder(BorderFactory.createEtchedBorder());
		JLabelPad lbPeriodo = new JLabelPad("   \tPeríodo:");
		lbPeriodo.setOpaque(true);

		vLabs1.addElement("Gráfico");
		vLabs1.addElement("Excel");
		vVals1.addElement("G");
		vVals1.addElement("E");
		rgTipo = new JRadioGroup<String, String>(1, 2, vLabs1, vVals1);
		rgTipo.setVlrString("G");

		vLabsFiltro.addElement("Emissão");
		vLabsFiltro.addElement("Entrada");
		vLabsFiltro.addElement("Digitação");
		vValsFiltro.addElement("E");
		vValsFiltro.addElement("R");
		vValsFiltro.addElement("D");
		rgFiltro = new JRadioGroup<String, String>(1, 3, vLabsFiltro, vValsFiltro);
		rgFiltro.setVlrString("R");
		
		adic(rgFiltro, 5, 1, 300, 30, "Filtrar por: ");
		adic(lbPeriodo, 7, 30, 80, 20);
		adic(lbLinha, 5, 40, 300, 45);

		adic(new JLabelPad("De:"), 10, 50, 30, 20);
		adic(txtDataini, 40, 50, 97, 20);
		adic(new JLabelPad("Até:"), 152, 50, 37, 20);
		adic(txtDatafim, 190, 50, 100, 20);

		adic(new JLabelPad("Cód.Fornec."), 7, 80, 80, 20);
		adic(txtCodFor, 7, 100, 80, 20);
		adic(new JLabelPad("Descrição do Fornecedor"), 90, 80, 210, 20);
		adic(txtDescFor, 90, 100, 215, 20);

		adic(new JLabelPad("Cód.Pl.pag."), 7, 120, 80, 20);
		adic(txtCodPlanoPag, 7, 140, 80, 20);
		adic(new JLabelPad("Descrição do Plano de pagamento"), 90, 120, 200, 20);
		adic(txtDescPlanoPag, 90, 140, 215, 20);

		adic(new JLabelPad("Cód.Tipo Mov."), 7, 160, 100, 20);
		adic(txtCodTipoMov, 7, 180, 80, 20);
		adic(new JLabelPad("Descrição do Tipo de movimento"), 90, 160, 200, 20);
		adic(txtDescTipoMov, 90, 180, 215, 20);

		adic(new JLabelPad("Cód.Prod."), 7, 200, 80, 20);
		adic(txtCodProd, 7, 220, 80, 20);
		adic(new JLabelPad("Descrição do Produto"), 90, 200, 200, 20);
		adic(txtDescProd, 90, 220, 215, 20);
		
		adic(new JLabelPad("Cód.Linha"), 7, 240, 80, 20);
		adic(txtCodLinha, 7, 260, 80, 20);
		adic(new JLabelPad("Descrição da Linha"), 90, 240, 200, 20);
		adic(txtDescLinha, 90, 260, 215, 20);
		
		adic(rgTipo, 7, 290, 300, 30);
		adic (cbSomenteCompras, 7, 320, 300, 30);

		GregorianCalendar cDataIni = new GregorianCalendar();
		GregorianCalendar cDataFim = new GregorianCalendar();

		// The start date goes back one month and then to day 1, since the actual minimum day of
		// any Gregorian month is 1.
		cDataIni.add(Calendar.MONTH, -1);
		cDataIni.set(Calendar.DAY_OF_MONTH, cDataFim.getActualMinimum(Calendar.DAY_OF_MONTH));

		// The end date goes back one month and then to that month's actual last day. Run in the
		// middle of a 31-day month that follows a 30-day one, the range covers the 1st to the 30th
		// of the previous month.
		cDataFim.add(Calendar.MONTH, -1);
		cDataFim.set(Calendar.DAY_OF_MONTH, cDataFim.getActualMaximum(Calendar.DAY_OF_MONTH));

		txtDataini.setVlrDate(cDataIni.getTime());
		txtDatafim.setVlrDate(cDataFim.getTime());

		// Only the start date is watched, so editing it resets the end date, but editing the end
		// date leaves the start alone.
		txtDataini.addFocusListener(this);

	}
	
	/**
	 * Each lookup gets the same connection as the report, so their searches run on the connection
	 * the report uses.
	 */
	public void setConexao(Connection cn) {

		super.setConexao(cn);
		lcFor.setConexao(cn);
		lcPlanoPag.setConexao(cn);
		lcTipoMov.setConexao(cn);
		lcProd.setConexao(cn);
		lcLinhaProd.setConexao(cn);

	}

	/**
	 * Runs only when the end date is not before the start date; otherwise it shows a message and
	 * queries nothing.
	 */
	public void imprimir(boolean bVisualizar) {

		if (txtDatafim.getVlrDate().before(txtDataini.getVlrDate())) {
			Funcoes.mensagemInforma(this, "Data final maior que a data inicial!");
			return;
		}

		PreparedStatement ps = null;
		ResultSet rs = null;
		StringBuilder sSQL = new StringBuilder();
		String sWhere = "";
		BigDecimal bTotal = null;
		StringBuilder sCab = new StringBuilder();
		
		try {

			bTotal = new BigDecimal("0");

			// sCab collects the header text, beginning with the period. Supplier, payment plan and
			// movement type are appended with no separator. sCab is never empty here, so product
			// and line always get " - " before them.
			sCab.append(new StringBuilder().append("Período: ").append(txtDataini.getVlrString()).append(" Até: ").append(txtDatafim.getVlrString()).append("  ").toString());

			// Each optional filter applies only when its code is above zero. The integer is
			// concatenated straight into the WHERE text, so an empty or zero code adds no
			// condition.
			if (txtCodFor.getVlrInteger().intValue() > 0) {
				sWhere = sWhere + " AND C.CODFOR = " + txtCodFor.getVlrInteger().intValue();
				sCab.append(new StringBuilder().append("FORNECEDOR: ").append(txtDescFor.getVlrString()).toString());
			}

			if (txtCodPlanoPag.getVlrInteger().intValue() > 0) {
				sWhere = sWhere + " AND C.CODPLANOPAG = " + txtCodPlanoPag.getVlrInteger().intValue();
				sCab.append(new StringBuilder().append("PLANO DE PAGAMENTO: ").append(txtDescPlanoPag.getVlrString()).toString());
			}

			if (txtCodTipoMov.getVlrInteger().intValue() > 0) {
				sWhere = sWhere + " AND C.CODTIPOMOV = " + txtCodTipoMov.getVlrInteger().intValue();
				sCab.append(new StringBuilder().append("TIPO DE MOVIMENTO: ").append(txtDescTipoMov.getVlrString()).toString());
			}

			if (txtCodProd.getVlrInteger().intValue() > 0) {

				sWhere += " AND PD.CODPROD=" + txtCodProd.getVlrInteger().intValue() + " ";
				if (sCab.length() > 0) {
					sCab.append(" - ");
				}
				sCab.append("PRODUTO: ");
				sCab.append(txtDescProd.getVlrString());
			}
			
			if (txtCodLinha.getVlrInteger().intValue() > 0) {
				
				sWhere = sWhere + " AND PD.CODLINHAPROD=" + txtCodLinha.getVlrInteger().intValue() + " ";
				if (sCab.length() > 0) {
					sCab.append(" - ");
				}				
				sCab.append("LINHA: ");
				sCab.append(txtDescLinha.getVlrString());				

			}

			// When the box holds "S", only movement types of kind 'CP' are kept.
			if(cbSomenteCompras.getVlrString().equals("S")) {
				sWhere = sWhere + " AND TM.TIPOMOV IN ('CP') ";
			}
			
			// The query joins the purchase header to its items, movement type, supplier, payment
			// plan and product on company, branch and code. Column 6 is the summed net value, and
			// the later code reads it by that position.
			sSQL.append("SELECT IT.CODPROD, PD.REFPROD, PD.DESCPROD, PD.CODUNID, ");
			sSQL.append("SUM(IT.QTDITCOMPRA) QTDITCOMPRA, ");
			sSQL.append("SUM(IT.VLRLIQITCOMPRA) VLRLIQITCOMPRA ");
			sSQL.append("FROM CPCOMPRA C, CPITCOMPRA IT, EQTIPOMOV TM, ");
			sSQL.append("CPFORNECED F, FNPLANOPAG PG, EQPRODUTO PD WHERE C.CODEMP=? AND ");
			sSQL.append("C.CODFILIAL=? AND C.CODEMPFR=F.CODEMP AND C.CODFILIALFR=F.CODFILIAL AND ");
			sSQL.append("C.CODFOR=F.CODFOR AND C.CODEMPPG=PG.CODEMP AND C.CODFILIALPG=PG.CODFILIAL AND ");
			sSQL.append("C.CODPLANOPAG=PG.CODPLANOPAG AND C.CODEMP=IT.CODEMP AND C.CODFILIAL=IT.CODFILIAL AND ");
			sSQL.append("C.CODCOMPRA=IT.CODCOMPRA AND IT.CODEMPPD=PD.CODEMP AND IT.CODFILIALPD=PD.CODFILIAL AND ");
			sSQL.append("IT.CODPROD=PD.CODPROD ");
			sSQL.append("AND TM.CODTIPOMOV=C.CODTIPOMOV AND TM.CODFILIAL=C.CODFILIALTM AND TM.CODEMP=C.CODEMPTM ");

			// Each branch adds the two date placeholders that become parameters 3 and 4.
			// Parameters 1 and 2 are the company and the CPCOMPRA master branch.
			if(rgFiltro.getVlrString().equals("E")) {
				sSQL.append("AND C.DTEMITCOMPRA BETWEEN ? AND ? ");
			} else if(rgFiltro.getVlrString().equals("R")) {
				sSQL.append("AND C.DTENTCOMPRA BETWEEN ? AND ? ");
			} else if(rgFiltro.getVlrString().equals("D")) {
				sSQL.append("AND C.DTINS BETWEEN ? AND ? ");
			}
			
			sSQL.append(sWhere);
			// Grouping by the four product columns gives one row per product. ORDER BY 6 DESC
			// lists the highest summed net value first.
			sSQL.append("GROUP BY 1,2,3,4 ");
			sSQL.append("ORDER BY 6 DESC ");

			// The result set must be scroll-insensitive because it is read twice: once to the end
			// for the total, then again from the start for the output.
			ps = con.prepareStatement(sSQL.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			ps.setInt(1, Aplicativo.iCodEmp);
			ps.setInt(2, ListaCampos.getMasterFilial("CPCOMPRA"));
			ps.setDate(3, Funcoes.strDateToSqlDate(txtDataini.getVlrString()));
			ps.setDate(4, Funcoes.strDateToSqlDate(txtDatafim.getVlrString()));
			rs = ps.executeQuery();

			getVlrTotCompras(rs);
			// Rewinds so the chosen output starts at the first row.
			rs.beforeFirst();
			
			if ("G".equals(rgTipo.getVlrString())) {
				imprimirGrafico(bVisualizar, rs, sCab.toString());
			} else {
				imprimirExcel(bVisualizar, rs, sCab.toString());
			}

			rs.close();
			ps.close();

			// When auto-commit is off, committing ends the transaction the read opened.
			if (!con.getAutoCommit())
				con.commit();

		} catch (SQLException err) {

			err.printStackTrace();

			// An SQL error shows the message and returns; the finally block still calls
			// System.gc().
			Funcoes.mensagemErro(this, new StringBuilder().append("Erro consulta tabela de Compras!\n").append(err.getMessage()).toString(), true, con, err);
			return;

		} finally {

			System.gc();
			
		}

	}
	
	/**
	 * Adds up column 6 of every row, then divides by 1 at scale 2 with HALF_UP, which rounds to
	 * two decimals: 10.125 plus 5.000 gives 15.125, stored as 15.13. An empty result gives 0.00.
	 * It leaves the cursor before the first row for the caller.
	 */
	public void getVlrTotCompras(ResultSet rs) {

		txtVlrTotCompras.setVlrBigDecimal(new BigDecimal(0));
		
		try {

			while (rs.next()) {
				
				txtVlrTotCompras.setVlrBigDecimal(txtVlrTotCompras.getVlrBigDecimal().add(rs.getBigDecimal(6)));
				
			}

			txtVlrTotCompras.setVlrBigDecimal(txtVlrTotCompras.getVlrBigDecimal().divide(new BigDecimal(1), 2, BigDecimal.ROUND_HALF_UP));

			rs.beforeFirst();

			// Commits when auto-commit is off, as imprimir does.
			if (!con.getAutoCommit())
				con.commit();

		} catch (SQLException err) {			
			Funcoes.mensagemErro(this, new StringBuilder().append("Erro calculando valor total das Compras!\n").append(err.getMessage()).toString(), true, con, err);
			err.printStackTrace();
		}
		
	}



	/**
	 * Passes the company, the CPCOMPRA master branch, the company name, the filter header and the
	 * computed total to the report as parameters. The result set supplies the rows.
	 */
	private void imprimirGrafico(boolean bVisualizar, ResultSet rs, String sCab) {

		EPrinterJob dlGr = null;

		HashMap<String, Object> hParam = new HashMap<String, Object>();
		hParam.put("CODEMP", Aplicativo.iCodEmp);
		hParam.put("CODFILIAL", ListaCampos.getMasterFilial("CPCOMPRA"));
		hParam.put("RAZAOEMP", Aplicativo.sEmpSis);
		hParam.put("FILTROS", sCab);
		hParam.put("VLRTOTCOMPRAS", txtVlrTotCompras.getVlrBigDecimal());

		dlGr = new EPrinterJob("/erp/relatorios/entradas/ComprasItemM2.jasper", "Relatório de Compras por ítem M2", sCab, rs, hParam, this);

		// Preview opens the report dialog. Otherwise printReport is called with true, so the print
		// dialog appears before printing, and any failure is reported in an error message.
		if (bVisualizar) {
			dlGr.setVisible(true);
		}
		else {

			try {

				JasperPrintManager.printReport(dlGr.getRelatorio(), true);

			}
			catch (Exception err) {

				Funcoes.mensagemErro(this, new StringBuilder().append("Erro na impressão de Relatório de Compras por ítem M2!").append(err.getMessage()).toString(), true, con, err);

			}
		}

	}

	/**
	 * Writes the rows to the fixed file name ComprasItemM2.xls, with the title and the filter
	 * header.
	 */
	private void imprimirExcel(boolean bVisualizar, ResultSet rs, String sFiltros) {

		String arquivo = "ComprasItemM2.xls";

		Funcoes.geraRsToExcel(arquivo, rs, "S", "Relatório de Compras por Ítem M2", sFiltros);

		// Only preview opens the last generated spreadsheet; when opening fails with an
		// IOException, the user sees an information message.
		if (bVisualizar) {
			try {
				Funcoes.abreUltimaPlanilhaExcel();
			} catch (IOException e) {
				Funcoes.mensagemInforma(null,"Não possível executar o programa!\nContacte a assistencia!");
			}
		}

	}

	/**
	 * Left empty; FocusListener requires it, and only losing focus matters here.
	 */
	public void focusGained(FocusEvent fevt) {

	}

	/**
	 * When the start date loses focus, the end date moves to the last day of the start date's
	 * month: a start on the 10th of a 30-day month sets the end to the 30th of that month.
	 */
	public void focusLost(FocusEvent fevt) {

		if (fevt.getSource() == txtDataini) {
			GregorianCalendar cDataFim = new GregorianCalendar();
			cDataFim.setTime(txtDataini.getVlrDate());
			cDataFim.set(Calendar.DAY_OF_MONTH, cDataFim.getActualMaximum(Calendar.DAY_OF_MONTH));
			txtDatafim.setVlrDate(cDataFim.getTime());
		}

	}

}
