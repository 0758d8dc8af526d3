/*
 * Prints bank slips for open receivable installments. A Swing form collects a date range, a date
 * basis, several optional codes and a print model. imprimir turns these into one SQL query and
 * writes each resulting row through an ImprimeOS buffer at fixed columns chosen by the model, then
 * previews or prints the buffer. The constructor binds each code field to a read-only ListaCampos
 * lookup, and setConexao hands the form's connection to those lookups. Two helper queries read the
 * daily interest rate and the instruction lines from the preferences table before the main query
 * runs.
 */
package erp.base;

import erp.funcoes.Extenso;
import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.EPrinterJob;
import erp.telas.ERelatorio;

import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JLabel;

import org.freedom.componentes.GuardaCampo;
import org.freedom.componentes.ImprimeOS;
import org.freedom.componentes.JLabelPad;
import org.freedom.componentes.JRadioGroup;
import org.freedom.componentes.JTextFieldFK;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;

/**
 * Report frame laid out top to bottom, from the period box down to the model chooser. Each lookup
 * list pairs a code field with the descriptive fields it fills.
 */
public class EEmitBoletos extends ERelatorio implements ActionListener {
	private static final long serialVersionUID = 1L;
	private JTextFieldPad txtDataini = new JTextFieldPad(1, 10, 0);
	private JTextFieldPad txtDatafim = new JTextFieldPad(1, 10, 0);
	private JTextFieldPad txtCodBanco = new JTextFieldPad(0, 8, 0);
	private JTextFieldFK txtNomeBanco = new JTextFieldFK(0, 50, 0);
	private JTextFieldPad txtCodVenda = new JTextFieldPad(4, 8, 0);
	private JTextFieldPad txtCodCli = new JTextFieldPad(4, 8, 0);
	private JTextFieldFK txtDocVenda = new JTextFieldFK(0, 10, 0);
	private JTextFieldFK txtSerieVenda = new JTextFieldFK(0, 4, 0);
	private JTextFieldFK txtVlrLiqVenda = new JTextFieldFK(7, 15, 2);
	private JTextFieldFK txtRazCli = new JTextFieldFK(0, 40, 0);
	private JTextFieldPad txtCodSetor = new JTextFieldPad(4, 8, 0);
	private JTextFieldFK txtDescSetor = new JTextFieldFK(0, 40, 0);
	private JTextFieldPad txtCodVend = new JTextFieldPad(4, 8, 0);
	private JTextFieldFK txtNomeVend = new JTextFieldFK(0, 40, 0);
	private JTextFieldPad txtCodRota = new JTextFieldPad(4, 8, 0);
	private JTextFieldFK txtDescRota = new JTextFieldFK(0, 40, 0);
	/**
	 * Print model chooser. Its string value, one of the entries of vVals, selects the layout
	 * branch in imprimir.
	 */
	private JRadioGroup<?, ?> rgModelo = null;
	private JLabelPad lbModelo = new JLabelPad("Modelo para impressão:");
	/**
	 * Labels and values for rgModelo are matched by index: the first label pairs with "0", the
	 * fifth with "A" and the sixth with "B".
	 */
	private Vector<String> vLabs = new Vector<String>();
	private Vector<String> vVals = new Vector<String>();
	private JRadioGroup<?, ?> cbTipoRel = null;
	/**
	 * Date-basis chooser for the period filter, read when imprimir builds the query.
	 */
	private JRadioGroup<?, ?> cbData = null;
	/**
	 * Read-only lookups, each receiving the form's connection in setConexao.
	 */
	private ListaCampos lcBanco = new ListaCampos(this);
	private ListaCampos lcCli = new ListaCampos(this);
	private ListaCampos lcSetor = new ListaCampos(this);
	private ListaCampos lcVendedor = new ListaCampos(this);
	private ListaCampos lcVenda = new ListaCampos(this);
	private ListaCampos lcRota = new ListaCampos(this);
	private Vector<Object> vParamRec = new Vector<Object>();
	private EPrinterJob dlRec = null;
	private String sFavorecidoDep, sBancoDep, sAgenciaDep, sContaDep;

	/**
	 * Sets both dates to today, registers the columns of each lookup list, then places every
	 * component at absolute coordinates. Each label and value vector is filled before the radio
	 * group that receives it is built.
	 */
	public EEmitBoletos() {

		super();

		setTitulo("Emissão de Boletos");
		setAtribos(10, 5, 410, 540);

		// With both dates on today and the date basis defaulting to "V", an unchanged form selects
		// installments due today.
		txtDataini.setVlrDate(new Date());
		txtDatafim.setVlrDate(new Date());

		// Each lookup registers its key column with 1 and its description columns with -3, and
		// calls montaSql after its columns are registered. Every lookup below follows the same
		// pattern.
		lcCli.add(new GuardaCampo(txtCodCli, "CodCli", "Cód.cli.", (byte) 1, false));
		lcCli.add(new GuardaCampo(txtRazCli, "RazCli", "Razão social do cliente", (byte) -3, false));
		lcCli.montaSql(false, "CLIENTE", "VD");

		lcCli.setReadOnly(true);
		txtCodCli.setTabelaExterna(lcCli);
		txtCodCli.setFK(true);
		txtCodCli.setNomeCampo("CodCli");

		lcBanco.add(new GuardaCampo(txtCodBanco, "CodBanco", "Cód.banco", (byte) 1, false));
		lcBanco.add(new GuardaCampo(txtNomeBanco, "NomeBanco", "Nome do Banco", (byte) -3, false));

		lcBanco.setReadOnly(true);
		lcBanco.montaSql(false, "BANCO", "FN");
		txtCodBanco.setTabelaExterna(lcBanco);
		// Unlike the other code fields, the bank code is marked with setPK and also bound through
		// setListaCampos.
		txtCodBanco.setPK(true);
		txtCodBanco.setNomeCampo("CodBanco");
		txtCodBanco.setListaCampos(lcBanco);

		lcSetor.add(new GuardaCampo(txtCodSetor, "CodSetor", "Cód.setor", (byte) 1, false));
		lcSetor.add(new GuardaCampo(txtDescSetor, "DescSetor", "Descrição do setor", (byte) -3, false));
		lcSetor.montaSql(false, "SETOR", "VD");
		lcSetor.setReadOnly(true);
		txtCodSetor.setTabelaExterna(lcSetor);
		txtCodSetor.setFK(true);
		txtCodSetor.setNomeCampo("CodSetor");

		lcVendedor.add(new GuardaCampo(txtCodVend, "CodVend", "Cód.comiss.", (byte) 1, false));
		lcVendedor.add(new GuardaCampo(txtNomeVend, "NomeVend", "Nome do comissionado", (byte) -3, false));
		lcVendedor.montaSql(false, "VENDEDOR", "VD");
		lcVendedor.setReadOnly(true);
		txtCodVend.setTabelaExterna(lcVendedor);
		txtCodVend.setFK(true);
		txtCodVend.setNomeCampo("CodVend");

		// Besides document, series and net value, the sale lookup maps CodVend onto txtCodVend,
		// the same field lcVendedor uses as its key. A sale's salesperson code therefore lands in
		// the field that imprimir also uses as the salesperson filter.
		lcVenda.add(new GuardaCampo(txtCodVenda, "CodVenda", "Cód.Venda", (byte) 1, false));
		lcVenda.add(new GuardaCampo(txtDocVenda, "DocVenda", "Documento", (byte) -3, false));
		lcVenda.add(new GuardaCampo(txtSerieVenda, "Serie", "Série", (byte) -3, false));
		lcVenda.add(new GuardaCampo(txtVlrLiqVenda, "VlrLiqVenda", "V. Liq.", (byte) -3, false));
		lcVenda.add(new GuardaCampo(txtCodVend, "CodVend", "Cód.comis.", (byte) -3, false));

		lcVenda.montaSql(false, "VENDA", "VD");
		lcVenda.setReadOnly(true);
		txtCodVenda.setTabelaExterna(lcVenda);
		txtCodVenda.setFK(true);
		txtCodVenda.setNomeCampo("CodVenda");
		
		// The route code filters through the client's CODROTA column in imprimir, not through the
		// receivable.
		lcRota.add(new GuardaCampo( txtCodRota, "CodRota", "Cód.Rota", (byte) 1,  false));
		lcRota.add( new GuardaCampo(txtDescRota, "DescRota", "Desc. Rota", (byte) -3, false));
		txtCodRota.setTabelaExterna(lcRota);
		txtCodRota.setNomeCampo( "CodRota" );
		txtCodRota.setFK( true );
		lcRota.setReadOnly( true );
		lcRota.montaSql( false, "ROTA", "VD" );

		// The labels are padded with trailing spaces to 15 characters each. Only the values are
		// compared in imprimir.
		vLabs.addElement( "Boleto Bradesco" );
		vLabs.addElement( "Boleto B.Brasil" );
		vLabs.addElement( "Boleto BANCOOB " );
		vLabs.addElement( "Boleto B.Itaú  " );
		vLabs.addElement( "Boleto SICOOB  " );
		vLabs.addElement( "Boleto Caixa   " );
		// The values "0" to "3", "A" and "B" are the exact strings imprimir compares. A value
		// outside this set matches no branch and yields only the closing block.
		vVals.addElement( "0" );
		vVals.addElement( "1" );
		vVals.addElement( "2" );
		vVals.addElement( "3" );
		vVals.addElement( "A" );
		vVals.addElement( "B" );

		Vector<String> vVals1 = new Vector<String>(); 
		Vector<String> vLabs1 = new Vector<String>(); 
		vLabs1.addElement( "Emissão" );
		vLabs1.addElement( "Vencimento" );
		vVals1.addElement( "E" );
		vVals1.addElement( "V" );
		// Defaults to "V", so the period filter compares due dates unless "E" is picked.
		cbData = new JRadioGroup<String,String>( 1, 2, vLabs1, vVals1  );
		cbData.setVlrString( "V" );

		JLabelPad lbLinha = new JLabelPad();
		lbLinha.setBorder( BorderFactory.createEtchedBorder() );
		// Each box is an etched label with an opaque caption placed 10 pixels above the box's top
		// (caption at y 0 over the box at y 10, caption at 48 over the box at 58). The caption is
		// added just before its box.
		JLabelPad lbPeriodo = new JLabelPad( "   Periodo:" );
		lbPeriodo.setOpaque( true );
		adic( lbPeriodo, 17, 0, 80, 20 );
		adic( lbLinha, 7, 10, 353, 40 );
		adic( new JLabelPad("De:"), 17, 25, 30, 20 );
		adic( txtDataini, 50, 25, 97, 20 );
		adic( new JLabelPad("Até:"), 157, 25, 30, 20 );
		adic( txtDatafim, 190, 25, 100, 20 );
		JLabelPad lbLinha2 = new JLabelPad();
		lbLinha2.setBorder( BorderFactory.createEtchedBorder() );
		JLabel lbData = new JLabelPad( "   Data por:" );
		lbData.setOpaque( true );
		adic( lbData, 17, 48, 80, 20 );
		adic( lbLinha2, 7, 58, 353, 40 );
		// The chooser sits inside the second etched box, and its own border is replaced with an
		// empty one.
		adic(cbData, 7, 68, 350, 20);
		cbData.setBorder( BorderFactory.createEmptyBorder() );

		// Banco
		adic(new JLabelPad("Cód.banco"), 7, 120, 80, 20);
		adic(txtCodBanco, 7, 140, 80, 20 );
		adic(new JLabelPad("Nome do banco"), 90, 120, 200, 20);
		adic( txtNomeBanco, 90, 140, 270, 20 );
		// Cliente
		adic(new JLabelPad("Cód.cli."), 7, 160, 200, 20);
		adic(txtCodCli, 7, 180, 80, 20 );
		adic(new JLabelPad("Razão social do cliente"), 90, 160, 200, 20);
		adic( txtRazCli, 90, 180, 270, 20 );
		// Setor de venda
		adic( new JLabelPad( "Cód.setor" ), 7, 200, 250, 20 );
		adic( txtCodSetor, 7, 220, 80, 20 );
		adic( new JLabelPad( "Descrição do setor" ), 90, 200, 200, 20 );
		adic( txtDescSetor, 90, 220, 270, 20 );
		// Vendedor
		adic( new JLabelPad( "Cód.comis." ), 7, 240, 250, 20 );
		adic( txtCodVend, 7, 260, 80, 20 );
		adic( new JLabelPad( "Nome do comissionado" ), 90, 240, 200, 20 );
		adic( txtNomeVend, 90, 260, 270, 20 );
		// The sale fields share one row: code, document, series and net value. The last three are
		// filled only by lcVenda.
		adic( new JLabelPad("Cód.Venda"), 7, 280, 80, 20);
		adic( txtCodVenda, 7, 300, 80, 20 );
		adic( new JLabelPad("Documento"), 90, 280, 90, 20);
		adic( txtDocVenda, 90, 300, 90, 20 );
		adic( new JLabelPad("Série"), 183, 280, 60, 20);
		adic( txtSerieVenda, 183, 300, 60, 20 );
		adic( new JLabelPad("V. Liquido"), 246, 280, 110, 20);
		adic( txtVlrLiqVenda, 246, 300, 110, 20 );
		adic( new JLabelPad( "Cód.Rota" ), 7, 320, 80, 20 );
		adic( txtCodRota, 7, 340, 80, 20 );
		adic( new JLabelPad( "Nome da Rota" ), 90, 320, 200, 20 );
		adic( txtDescRota, 90, 340, 270, 20 );
		
		// The model chooser defaults to "0", the first layout branch in imprimir.
		rgModelo = new JRadioGroup<String,String>( 2, 3, vLabs, vVals );
		rgModelo.setVlrString( "0" );
		adic( lbModelo, 7, 370, 150, 15);
		adic( rgModelo, 7, 390, 350, 50);
	}

	/**
	 * Validates the period and reads the interest rate and instruction lines. It then builds the
	 * installment query with only the filters whose codes are above zero and binds parameters in
	 * the same order. Each row is written in the selected model's layout, followed by one fixed
	 * closing block. bVisualizar true sends the buffer to preview2; false sends it to print.
	 */
	@Override
	public void imprimir( boolean bVisualizar ) {

		// A range whose end precedes its start is refused before any database access. Equal dates
		// pass.
		if (txtDatafim.getVlrDate().before(txtDataini.getVlrDate())) {
			Funcoes.mensagemInforma(this, "Data final maior que a data inicial!");
			return;
		}

		PreparedStatement ps = null;
		ResultSet rs = null;
		StringBuffer sSQL = new StringBuffer();
		String sLocPagto = "";
		// The print buffer is built from an empty first argument and the form's connection, and is
		// filled row by row below.
		ImprimeOS imp = new ImprimeOS( "", con );
		int casaDecFin = Aplicativo.casasDecFin;
		String sExtenso = "";
		// sTipo is read once, so a single model governs every slip of the run.
		String sTipo = rgModelo.getVlrString();

		try {

			// The period filter is on whenever the start field has text, and the end date is then
			// bound without a separate check.
			boolean Periodo = txtDataini.getVlrString().trim().length() > 0;
			// Each code is read as an int. Only codes above zero add a filter, so zero leaves that
			// dimension unrestricted.
			int iCodCli = txtCodCli.getVlrInteger().intValue();
			int iCodSetor = txtCodSetor.getVlrInteger().intValue();
			int iCodBanco = txtCodBanco.getVlrInteger().intValue();
			int iCodVend = txtCodVend.getVlrInteger().intValue();
			int iCodVenda = txtCodVenda.getVlrInteger().intValue();
			int iCodRota = txtCodRota.getVlrInteger().intValue();
			GregorianCalendar hoje = new GregorianCalendar();
			// sData holds the current date and time as text. The models that print it use its
			// first ten characters.
			String sData = Funcoes.dateToStrDataHora(hoje.getTime());
			String sAno = "";
			int qtd = 0;
			// When no preference row exists or the read fails, the rate is 0, and the printed rate
			// and daily interest come out as zero.
			float taxadia = getTaxJurosBoleto();
			// The float rate goes through its text form into a BigDecimal held at four decimals
			// with half-up rounding. For example, a stored 0.033 becomes 0.0330.
			BigDecimal iTaxJuros = Funcoes.strDecimalToBigDecimal( 4, String.valueOf( taxadia ) );
			iTaxJuros = iTaxJuros.setScale( 4, BigDecimal.ROUND_HALF_UP );

			// Five preference lines are fetched, but every model prints only the first three. A
			// null entry prints as an empty string.
			String[] instruc = getInstrucBoleto();
			
			String[] sVenc = new String[20];
			String[] sValor = new String[20];
			String sUltVenc = "";
			
			// Selects installment rows joined to their receivable and its client. The WHERE clause
			// starts with the receivable's company and branch and is extended clause by clause
			// below.
			sSQL.append( "SELECT IR.CODREC,IR.DTVENCITREC,IR.DTITREC,IR.STATUSITREC,IR.VLRPARCITREC," );
			sSQL.append( "IR.DTPAGOITREC,IR.VLRPAGOITREC,IR.VLRAPAGITREC,IR.VLRDESCITREC,IR.OBSITREC," );
			sSQL.append( "IR.NPARCITREC,IR.VLRJUROSITREC,IR.DTITREC,R.VLRREC,IR.DOCLANCAITREC,R.CODVENDA, " );
			sSQL.append( "C.CODCLI, C.RAZCLI, C.PESSOACLI, C.CPFCLI, C.CNPJCLI, C.RGCLI, C.INSCCLI, " );
			sSQL.append( "C.ENDCLI, C.NUMCLI, C.CIDCLI, C.CEPCLI, C.UFCLI " );
			sSQL.append( "FROM FNITRECEBER IR, FNRECEBER R, VDCLIENTE C " );
			
			sSQL.append( "WHERE R.CODEMP=? AND R.CODFILIAL=? " );

			// "E" compares IR.DTITREC; any other value compares IR.DTVENCITREC. Both dates are
			// bound inclusively through BETWEEN.
			if (Periodo) {
				sSQL.append((new StringBuilder( " AND " ).append( "E".equals( cbData.getVlrString())?"IR.DTITREC ":"IR.DTVENCITREC ").append( "BETWEEN ? AND ?" )).toString());
			}
			// Each optional filter matches the referenced row's company, branch and code, so it
			// contributes exactly three parameters.
			if (iCodBanco > 0) {
				sSQL.append("AND R.CODEMPBO=? AND R.CODFILIALBO=? AND R.CODBANCO=? ");
			}
			if (iCodCli > 0) {
				sSQL.append("AND R.CODEMPCL=? AND R.CODFILIALCL=? AND R.CODCLI=? ");
			}
			if (iCodVenda > 0) {
				// The sale filter also restricts TIPOVENDA to the literal 'V', which takes no
				// parameter.
				sSQL.append("AND R.CODEMPVA=? AND R.CODFILIALVA=? AND R.TIPOVENDA='V' AND R.CODVENDA=? ");
			}
			if (iCodVend > 0) {
				sSQL.append("AND R.CODEMPVD=? AND R.CODFILIALVD=? AND R.CODVEND=? ");
			}
			// Applied to the client table, so it selects installments of every client assigned to
			// that route.
			if (iCodRota > 0) {
				sSQL.append("AND C.CODEMPRO=? AND C.CODFILIALRO=? AND C.CODROTA=? ");
			}

			// Only installments with status 'R1' are selected, whatever other filters are set.
			sSQL.append("AND IR.STATUSITREC='R1' ");
			// Ties each installment to its receivable within the same company and branch, and each
			// receivable to its client through the receivable's client company and branch columns.
			sSQL.append("AND IR.CODREC=R.CODREC AND IR.CODEMP=R.CODEMP AND IR.CODFILIAL=R.CODFILIAL ");
			sSQL.append("AND C.CODCLI=R.CODCLI AND C.CODEMP=R.CODEMPCL AND C.CODFILIAL=R.CODFILIALCL ");
			// Rows are ordered only by installment number, so installments of different
			// receivables interleave. Receivables 10 and 11 with two installments each come out as
			// 10/1, 11/1, 10/2, 11/2.
			sSQL.append("ORDER BY IR.NPARCITREC");

			ps = con.prepareStatement(sSQL.toString());
			// Parameters must be bound in exactly the order the clauses were appended. With a
			// period, bank 5 and client 12: positions 1-2 take the company and FNRECEBER branch;
			// 3-4 the dates; 5-7 the company, FNBANCO branch and 5; 8-10 the company, VDCLIENTE
			// branch and 12.
			int iParam = 1;
			ps.setInt(iParam++, Aplicativo.iCodEmp);
			
			// Each branch value comes from getMasterFilial for the table owning the matched row,
			// so the receivable, bank, client, sale, salesperson and route filters each pass their
			// own table name.
			ps.setInt(iParam++, ListaCampos.getMasterFilial("FNRECEBER"));
			
			if (Periodo) {
				ps.setDate(iParam++, Funcoes.dateToSQLDate(txtDataini.getVlrDate()));
				ps.setDate(iParam++, Funcoes.dateToSQLDate(txtDatafim.getVlrDate()));
			}
			if (iCodBanco > 0) {
				ps.setInt(iParam++, Aplicativo.iCodEmp);
				ps.setInt(iParam++, ListaCampos.getMasterFilial("FNBANCO"));
				ps.setInt(iParam++, txtCodBanco.getVlrInteger());
			}
			if (iCodCli > 0) {
				ps.setInt(iParam++, Aplicativo.iCodEmp);
				ps.setInt(iParam++, ListaCampos.getMasterFilial("VDCLIENTE"));
				ps.setInt(iParam++, txtCodCli.getVlrInteger());
			}
			if (iCodVenda > 0){
				ps.setInt(iParam++, Aplicativo.iCodEmp);
				ps.setInt(iParam++, ListaCampos.getMasterFilial("VDVENDA"));
				ps.setInt(iParam++, txtCodVenda.getVlrInteger());
			}
			if (iCodVend > 0) {
				ps.setInt(iParam++, Aplicativo.iCodEmp);
				ps.setInt(iParam++, ListaCampos.getMasterFilial("VDVENDEDOR"));
				ps.setInt(iParam++, txtCodVend.getVlrInteger());
			}
			if (iCodRota > 0) { 
				ps.setInt(iParam++,Aplicativo.iCodEmp);
				ps.setInt(iParam++,ListaCampos.getMasterFilial("VDROTA"));
				ps.setInt(iParam++,txtCodRota.getVlrInteger());
			}	
			// The query runs once, and the chosen model branch below consumes the whole result set
			// in its own loop.
			rs = ps.executeQuery();

			// The buffer is cleared and its header prepared before the first row is written.
			imp.limpaPags();
			imp.montaCab();
			imp.getValCab();

			// Model "0" prints a fixed location text and due date, then the installment date, the
			// receivable/installment pair, DOCLANCAITREC, the constants "DM" and "N", and today's
			// date. The amount, three instruction lines, the amount and interest figures and the
			// payer block follow.
			if (sTipo.equals("0")){
				while (rs.next()) {
					imp.pulaLinha(2, imp.normal());
					imp.say(3, "EM QUALQUER BANCO ATE O VENCIMENTO");
					imp.say(53, Funcoes.sqlDateToStrDate(rs.getDate("DTVENCITREC")));
					imp.pulaLinha(3, imp.normal());
					imp.say(0, Funcoes.sqlDateToStrDate(rs.getDate("DTITREC")));
					// Joins the receivable code and installment number with a slash plus a
					// trailing space. For example, CODREC 345 and NPARCITREC 2 give "345/2 ".
					imp.say(13, (new StringBuilder( String.valueOf( rs.getString("CODREC"))).append("/").append( rs.getString("NPARCITREC")).append( " ")).toString());
					imp.say(19, rs.getString("DOCLANCAITREC"));
					imp.say(26, "DM");
					imp.say(33, "N");
					imp.say(35, sData.substring(0, 10));
					imp.pulaLinha(2, imp.normal());
					// The amount still due is formatted as currency in a 13-wide field with 2
					// decimals.
					imp.say(47, Funcoes.strDecimalToStrCurrency(13, 2, rs.getString("VLRAPAGITREC")));
					imp.pulaLinha(2, imp.normal());
					// Instruction slots 0 to 2 go on three consecutive lines. A null slot prints
					// an empty string, so the lines after it keep their positions.
					imp.say(3, (instruc[0] != null ? instruc[0].trim(): ""));

					imp.pulaLinha(1, imp.normal());
					imp.say(3, (instruc[1] != null ? instruc[1].trim(): ""));

					imp.pulaLinha(1, imp.normal());
					imp.say(3, (instruc[2] != null ? instruc[2].trim(): ""));
					imp.pulaLinha(1, imp.normal());
					// The amount is printed a second time here, beside its caption at column 24.
					imp.say (3, "Valor do Documento :");
					imp.say(24, Funcoes.strDecimalToStrCurrency(13, 2, rs.getString("VLRAPAGITREC")));
					imp.pulaLinha(1, imp.normal());
					imp.say (3, "Perc. juros por dia:");
					imp.say(24,Funcoes.strDecimalToStrCurrency( 8, 5, iTaxJuros.toString()));
					imp.pulaLinha(1, imp.normal());
					// Daily interest is amount times rate over 100 in float arithmetic, then
					// rounded half-up to cents. For example, 150.00 at 0.0330 gives 0.0495,
					// printed as 0.05.
					float VlrJurosDia = (rs.getFloat("VLRAPAGITREC") * iTaxJuros.floatValue()/100);
					BigDecimal iVlrJurosDia = Funcoes.strDecimalToBigDecimal( 5, String.valueOf(VlrJurosDia));
					iVlrJurosDia = iVlrJurosDia.setScale( 2, BigDecimal.ROUND_HALF_UP );
					sExtenso = Extenso.extenso(rs.getDouble("VLRAPAGITREC"), "real", "reais", "centavo", "centavos");
					imp.say (3, "Valor juros por dia:");
					imp.say(24,Funcoes.strDecimalToStrCurrency( 8, 2, iVlrJurosDia.toString()));
					imp.pulaLinha(2, imp.normal());
					// The payer block has three lines: code-name with CPF or CNPJ, street with RG
					// or IE, then city, state and postal code.
					imp.say(1,rs.getInt("CODCLI")+"-"+rs.getString("RAZCLI").trim());
					// PESSOACLI "F" selects the CPF mask here and the RG below; any other value
					// selects the CNPJ mask and the IE. A null document prints an empty string.
					if ( rs.getString("PESSOACLI" ).equals( "F" ) )
						imp.say(45,(rs.getString( "CPFCLI" ) != null ? "CPF: " + Funcoes.setMascara( rs.getString( "CPFCLI" ), "###.###.###-##" ) : "") );
					else
						imp.say(45,(rs.getString( "CNPJCLI" ) != null ? "CNPJ: " + Funcoes.setMascara( rs.getString( "CNPJCLI" ), "##.###.###/####-##" ) : "") );
					imp.pulaLinha(1, imp.normal());
					// Street and number are joined with " , " only when both exist. A null street
					// drops the number as well.
					imp.say(1,( rs.getString( "ENDCLI" ) != null ? rs.getString( "ENDCLI" ).trim() + (rs.getString( "NUMCLI" ) != null ? " , " + rs.getString( "NUMCLI" ).trim(): ""): ""));
					if ( rs.getString( "PESSOACLI" ).equals( "F" ) )
						imp.say(50,(rs.getString( "RGCLI" ) != null ? "RG:" + rs.getString( "RGCLI" ): "") );
					else
						imp.say(50,(rs.getString( "INSCCLI" ) != null ? "IE:" + rs.getString( "INSCCLI" ): "") );
					imp.pulaLinha(1, imp.normal());
					// City, state and postal code are each optional and appended with their own
					// prefix in that order.
					imp.say(1,(rs.getString( "CIDCLI" ) != null ? " / " + rs.getString( "CIDCLI" ).trim(): "") + (rs.getString( "UFCLI" ) != null ? " - " + rs.getString( "UFCLI" ).trim(): "") + (rs.getString( "CEPCLI" ) != null ? "CEP: " + rs.getString( "CEPCLI" ).trim(): ""));
					
					// In this model the pulaLinha counts of one record add up to 26. Changing any
					// of them shifts every later field and every following record.
					imp.pulaLinha(8, imp.normal());
				}
			
			}else if (sTipo.equals("1")){
				// Model "1" carries the same content as model "0" without DOCLANCAITREC. It uses
				// other columns (installment date at 3, payer at 5 and 52) and larger gaps, and
				// its counts add up to 29.
				while (rs.next()) {
					
					imp.pulaLinha(2, imp.normal());
					// sLocPagto is set to an empty string at the top of imprimir and not
					// reassigned. This prints that empty string where model "0" prints its fixed
					// location text.
					imp.say(3, sLocPagto);
					imp.say(53, Funcoes.sqlDateToStrDate(rs.getDate("DTVENCITREC")));
					imp.pulaLinha(4, imp.normal());

					imp.say(3, Funcoes.sqlDateToStrDate(rs.getDate("DTITREC")));
					imp.say(11, (new StringBuilder( String.valueOf( rs.getString("CODREC"))).append("/").append( rs.getString("NPARCITREC")).append( " ")).toString());
					imp.say(30, "DM");
					imp.say(36, "N");
					imp.say(38, sData.substring(0, 10));	
					imp.pulaLinha(2, imp.normal());
					imp.say(47, Funcoes.strDecimalToStrCurrency(13, 2, rs.getString("VLRAPAGITREC")));
					imp.pulaLinha(4, imp.normal());
					imp.say(3, (instruc[0] != null ? instruc[0].trim(): ""));

					imp.pulaLinha(1, imp.normal());
					imp.say(3, (instruc[1] != null ? instruc[1].trim(): ""));

					imp.pulaLinha(1, imp.normal());
					imp.say(3, (instruc[2] != null ? instruc[2].trim(): ""));
					imp.pulaLinha(1, imp.normal());
					imp.say (3, "Valor do Documento :");
					imp.say(24, Funcoes.strDecimalToStrCurrency(13, 2, rs.getString("VLRAPAGITREC")));
					imp.pulaLinha(1, imp.normal());
					imp.say (3, "Perc. juros por dia:");
					imp.say(24,Funcoes.strDecimalToStrCurrency( 8, 5, iTaxJuros.toString()));
					imp.pulaLinha(1, imp.normal());
					float VlrJurosDia = (rs.getFloat("VLRAPAGITREC") * iTaxJuros.floatValue()/100);
					BigDecimal iVlrJurosDia = Funcoes.strDecimalToBigDecimal( 5, String.valueOf(VlrJurosDia));
					iVlrJurosDia = iVlrJurosDia.setScale( 2, BigDecimal.ROUND_HALF_UP );
					sExtenso = Extenso.extenso(rs.getDouble("VLRAPAGITREC"), "real", "reais", "centavo", "centavos");
					imp.say (3, "Valor juros por dia:");
					imp.say(24,Funcoes.strDecimalToStrCurrency( 8, 2, iVlrJurosDia.toString()));
					imp.pulaLinha(2, imp.normal());
					imp.say(5,rs.getInt("CODCLI")+"-"+rs.getString("RAZCLI").trim());
					if ( rs.getString("PESSOACLI" ).equals( "F" ) )
						imp.say(52,(rs.getString( "CPFCLI" ) != null ? "CPF: " + Funcoes.setMascara( rs.getString( "CPFCLI" ), "###.###.###-##" ) : "") );
					else
						imp.say(52,(rs.getString( "CNPJCLI" ) != null ? "CNPJ: " + Funcoes.setMascara( rs.getString( "CNPJCLI" ), "##.###.###/####-##" ) : "") );
					imp.pulaLinha(1, imp.normal());
					imp.say(3,( rs.getString( "ENDCLI" ) != null ? rs.getString( "ENDCLI" ).trim() + (rs.getString( "NUMCLI" ) != null ? " , " + rs.getString( "NUMCLI" ).trim(): ""): ""));
					if ( rs.getString( "PESSOACLI" ).equals( "F" ) )
						imp.say(52,(rs.getString( "RGCLI" ) != null ? "RG:" + rs.getString( "RGCLI" ): "") );
					else
						imp.say(52,(rs.getString( "INSCCLI" ) != null ? "IE:" + rs.getString( "INSCCLI" ): "") );
					imp.pulaLinha(1, imp.normal());
					imp.say(3,(rs.getString( "CIDCLI" ) != null ? " / " + rs.getString( "CIDCLI" ).trim(): "") + (rs.getString( "UFCLI" ) != null ? " - " + rs.getString( "UFCLI" ).trim(): "") + (rs.getString( "CEPCLI" ) != null ? "CEP: " + rs.getString( "CEPCLI" ).trim(): ""));
					
					imp.pulaLinha(8, imp.normal());
				}
				
			}else if (sTipo.equals("2")){
				// Model "2" is like model "0" but has no location line, puts the amount one line
				// closer to the header, and places the payer documents at column 43. Its counts
				// add up to 25.
				while (rs.next()) {
					imp.pulaLinha(2, imp.normal());
					imp.say(53, Funcoes.sqlDateToStrDate(rs.getDate("DTVENCITREC")));
					imp.pulaLinha(3, imp.normal());
					imp.say(0, Funcoes.sqlDateToStrDate(rs.getDate("DTITREC")));
					imp.say(13, (new StringBuilder( String.valueOf( rs.getString("CODREC"))).append("/").append( rs.getString("NPARCITREC")).append( " ")).toString());
					imp.say(19, rs.getString("DOCLANCAITREC"));
					imp.say(26, "DM");
					imp.say(33, "N");
					imp.say(35, sData.substring(0, 10));
					imp.pulaLinha(1, imp.normal());
					imp.say(47, Funcoes.strDecimalToStrCurrency(13, 2, rs.getString("VLRAPAGITREC")));
					imp.pulaLinha(2, imp.normal());
					imp.say(3, (instruc[0] != null ? instruc[0].trim(): ""));

					imp.pulaLinha(1, imp.normal());
					imp.say(3, (instruc[1] != null ? instruc[1].trim(): ""));

					imp.pulaLinha(1, imp.normal());
					imp.say(3, (instruc[2] != null ? instruc[2].trim(): ""));
					imp.pulaLinha(1, imp.normal());
					imp.say (3, "Valor do Documento :");
					imp.say(24, Funcoes.strDecimalToStrCurrency(13, 2, rs.getString("VLRAPAGITREC")));
					imp.pulaLinha(1, imp.normal());
					imp.say (3, "Perc. juros por dia:");
					imp.say(24,Funcoes.strDecimalToStrCurrency( 8, 5, iTaxJuros.toString()));
					imp.pulaLinha(1, imp.normal());
					float VlrJurosDia = (rs.getFloat("VLRAPAGITREC") * iTaxJuros.floatValue()/100);
					BigDecimal iVlrJurosDia = Funcoes.strDecimalToBigDecimal( 5, String.valueOf(VlrJurosDia));
					iVlrJurosDia = iVlrJurosDia.setScale( 2, BigDecimal.ROUND_HALF_UP );
					sExtenso = Extenso.extenso(rs.getDouble("VLRAPAGITREC"), "real", "reais", "centavo", "centavos");
					imp.say (3, "Valor juros por dia:");
					imp.say(24,Funcoes.strDecimalToStrCurrency( 8, 2, iVlrJurosDia.toString()));
					imp.pulaLinha(2, imp.normal());
					imp.say(1,rs.getInt("CODCLI")+"-"+rs.getString("RAZCLI").trim());
					if ( rs.getString("PESSOACLI" ).equals( "F" ) )
						imp.say(43,(rs.getString( "CPFCLI" ) != null ? "CPF: " + Funcoes.setMascara( rs.getString( "CPFCLI" ), "###.###.###-##" ) : "") );
					else
						imp.say(43,(rs.getString( "CNPJCLI" ) != null ? "CNPJ: " + Funcoes.setMascara( rs.getString( "CNPJCLI" ), "##.###.###/####-##" ) : "") );
					imp.pulaLinha(1, imp.normal());
					imp.say(1,( rs.getString( "ENDCLI" ) != null ? rs.getString( "ENDCLI" ).trim() + (rs.getString( "NUMCLI" ) != null ? " , " + rs.getString( "NUMCLI" ).trim(): ""): ""));
					if ( rs.getString( "PESSOACLI" ).equals( "F" ) )
						imp.say(43,(rs.getString( "RGCLI" ) != null ? "RG:" + rs.getString( "RGCLI" ): "") );
					else
						imp.say(43,(rs.getString( "INSCCLI" ) != null ? "IE:" + rs.getString( "INSCCLI" ): "") );
					imp.pulaLinha(1, imp.normal());
					imp.say(1,(rs.getString( "CIDCLI" ) != null ? " / " + rs.getString( "CIDCLI" ).trim(): "") + (rs.getString( "UFCLI" ) != null ? " - " + rs.getString( "UFCLI" ).trim(): "") + (rs.getString( "CEPCLI" ) != null ? "CEP: " + rs.getString( "CEPCLI" ).trim(): ""));
					
					imp.pulaLinha(8, imp.normal());
				}
			} else if (sTipo.equals("3")){
				// Model "3" matches model "2" except for two lines before the amount and one
				// before the instructions. Its counts again add up to 25.
				while (rs.next()) {
					imp.pulaLinha(2, imp.normal());
					imp.say(53, Funcoes.sqlDateToStrDate(rs.getDate("DTVENCITREC")));
					imp.pulaLinha(3, imp.normal());

					imp.say(0, Funcoes.sqlDateToStrDate(rs.getDate("DTITREC")));
					imp.say(13, (new StringBuilder( String.valueOf( rs.getString("CODREC"))).append("/").append( rs.getString("NPARCITREC")).append( " ")).toString());
					imp.say(19, rs.getString("DOCLANCAITREC"));	
					imp.say(26, "DM");
					imp.say(33, "N");
					imp.say(35, sData.substring(0, 10));
					imp.pulaLinha(2, imp.normal());
					imp.say(47, Funcoes.strDecimalToStrCurrency(13, 2, rs.getString("VLRAPAGITREC")));
					imp.pulaLinha(1, imp.normal());
					imp.say(3, (instruc[0] != null ? instruc[0].trim(): ""));

					imp.pulaLinha(1, imp.normal());
					imp.say(3, (instruc[1] != null ? instruc[1].trim(): ""));

					imp.pulaLinha(1, imp.normal());
					imp.say(3, (instruc[2] != null ? instruc[2].trim(): ""));
					imp.pulaLinha(1, imp.normal());
					imp.say (3, "Valor do Documento :");
					imp.say(24, Funcoes.strDecimalToStrCurrency(13, 2, rs.getString("VLRAPAGITREC")));
					imp.pulaLinha(1, imp.normal());
					imp.say (3, "Perc. juros por dia:");
					imp.say(24,Funcoes.strDecimalToStrCurrency( 8, 5, iTaxJuros.toString()));
					imp.pulaLinha(1, imp.normal());
					float VlrJurosDia = (rs.getFloat("VLRAPAGITREC") * iTaxJuros.floatValue()/100);
					BigDecimal iVlrJurosDia = Funcoes.strDecimalToBigDecimal( 5, String.valueOf(VlrJurosDia));
					iVlrJurosDia = iVlrJurosDia.setScale( 2, BigDecimal.ROUND_HALF_UP );
					sExtenso = Extenso.extenso(rs.getDouble("VLRAPAGITREC"), "real", "reais", "centavo", "centavos");
					imp.say (3, "Valor juros por dia:");
					imp.say(24,Funcoes.strDecimalToStrCurrency( 8, 2, iVlrJurosDia.toString()));
					imp.pulaLinha(2, imp.normal());
					imp.say(1,rs.getInt("CODCLI")+"-"+rs.getString("RAZCLI").trim());
					if ( rs.getString("PESSOACLI" ).equals( "F" ) )
						imp.say(43,(rs.getString( "CPFCLI" ) != null ? "CPF: " + Funcoes.setMascara( rs.getString( "CPFCLI" ), "###.###.###-##" ) : "") );
					else
						imp.say(43,(rs.getString( "CNPJCLI" ) != null ? "CNPJ: " + Funcoes.setMascara( rs.getString( "CNPJCLI" ), "##.###.###/####-##" ) : "") );
					imp.pulaLinha(1, imp.normal());
					imp.say(1,( rs.getString( "ENDCLI" ) != null ? rs.getString( "ENDCLI" ).trim() + (rs.getString( "NUMCLI" ) != null ? " , " + rs.getString( "NUMCLI" ).trim(): ""): ""));
					if ( rs.getString( "PESSOACLI" ).equals( "F" ) )
						imp.say(43,(rs.getString( "RGCLI" ) != null ? "RG:" + rs.getString( "RGCLI" ): "") );
					else
						imp.say(43,(rs.getString( "INSCCLI" ) != null ? "IE:" + rs.getString( "INSCCLI" ): "") );
					imp.pulaLinha(1, imp.normal());
					imp.say(1,(rs.getString( "CIDCLI" ) != null ? " / " + rs.getString( "CIDCLI" ).trim(): "") + (rs.getString( "UFCLI" ) != null ? " - " + rs.getString( "UFCLI" ).trim(): "") + (rs.getString( "CEPCLI" ) != null ? "CEP: " + rs.getString( "CEPCLI" ).trim(): ""));
					
					imp.pulaLinha(8, imp.normal());
				}
			} else if (sTipo.equals("A")){
				// Model "A" has the same fields as model "3" but opens with a single line, keeps
				// two-line gaps around the amount and ends with 7, for a total of 24.
				while (rs.next()) {
					imp.pulaLinha(1, imp.normal());
					imp.say(53, Funcoes.sqlDateToStrDate(rs.getDate("DTVENCITREC")));
					imp.pulaLinha(3, imp.normal());
					imp.say(0, Funcoes.sqlDateToStrDate(rs.getDate("DTITREC")));
					imp.say(13, (new StringBuilder( String.valueOf( rs.getString("CODREC"))).append("/").append( rs.getString("NPARCITREC")).append( " ")).toString());
					imp.say(19, rs.getString("DOCLANCAITREC"));
					imp.say(26, "DM");
					imp.say(33, "N");
					imp.say(35, sData.substring(0, 10));
					imp.pulaLinha(2, imp.normal());
					imp.say(47, Funcoes.strDecimalToStrCurrency(13, 2, rs.getString("VLRAPAGITREC")));
					imp.pulaLinha(2, imp.normal());
					imp.say(3, (instruc[0] != null ? instruc[0].trim(): ""));

					imp.pulaLinha(1, imp.normal());
					imp.say(3, (instruc[1] != null ? instruc[1].trim(): ""));

					imp.pulaLinha(1, imp.normal());
					imp.say(3, (instruc[2] != null ? instruc[2].trim(): ""));
					imp.pulaLinha(1, imp.normal());
					imp.say (3, "Valor do Documento :");
					imp.say(24, Funcoes.strDecimalToStrCurrency(13, 2, rs.getString("VLRAPAGITREC")));
					imp.pulaLinha(1, imp.normal());
					imp.say (3, "Perc. juros por dia:");
					imp.say(24,Funcoes.strDecimalToStrCurrency( 8, 5, iTaxJuros.toString()));
					imp.pulaLinha(1, imp.normal());
					float VlrJurosDia = (rs.getFloat("VLRAPAGITREC") * iTaxJuros.floatValue()/100);
					BigDecimal iVlrJurosDia = Funcoes.strDecimalToBigDecimal( 5, String.valueOf(VlrJurosDia));
					iVlrJurosDia = iVlrJurosDia.setScale( 2, BigDecimal.ROUND_HALF_UP );
					sExtenso = Extenso.extenso(rs.getDouble("VLRAPAGITREC"), "real", "reais", "centavo", "centavos");
					imp.say (3, "Valor juros por dia:");
					imp.say(24,Funcoes.strDecimalToStrCurrency( 8, 2, iVlrJurosDia.toString()));
					imp.pulaLinha(2, imp.normal());
					imp.say(1,rs.getInt("CODCLI")+"-"+rs.getString("RAZCLI").trim());
					if ( rs.getString("PESSOACLI" ).equals( "F" ) )
						imp.say(43,(rs.getString( "CPFCLI" ) != null ? "CPF: " + Funcoes.setMascara( rs.getString( "CPFCLI" ), "###.###.###-##" ) : "") );
					else
						imp.say(43,(rs.getString( "CNPJCLI" ) != null ? "CNPJ: " + Funcoes.setMascara( rs.getString( "CNPJCLI" ), "##.###.###/####-##" ) : "") );
					imp.pulaLinha(1, imp.normal());
					imp.say(1,( rs.getString( "ENDCLI" ) != null ? rs.getString( "ENDCLI" ).trim() + (rs.getString( "NUMCLI" ) != null ? " , " + rs.getString( "NUMCLI" ).trim(): ""): ""));
					if ( rs.getString( "PESSOACLI" ).equals( "F" ) )
						imp.say(43,(rs.getString( "RGCLI" ) != null ? "RG:" + rs.getString( "RGCLI" ): "") );
					else
						imp.say(43,(rs.getString( "INSCCLI" ) != null ? "IE:" + rs.getString( "INSCCLI" ): "") );
					imp.pulaLinha(1, imp.normal());
					imp.say(1,(rs.getString( "CIDCLI" ) != null ? " / " + rs.getString( "CIDCLI" ).trim(): "") + (rs.getString( "UFCLI" ) != null ? " - " + rs.getString( "UFCLI" ).trim(): "") + (rs.getString( "CEPCLI" ) != null ? "CEP: " + rs.getString( "CEPCLI" ).trim(): ""));
					
					imp.pulaLinha(7, imp.normal());
				}
			} else if (sTipo.equals("B")){
				// Cada campo deste modelo é impresso três vezes na mesma posição
				while (rs.next()) {
					// Model "B" starts like model "A" but puts the amount at column 49 and the
					// instruction, interest and payer lines at column 1. Today's date is not
					// printed in this model, and its counts add up to 25.
					imp.pulaLinha(1, imp.normal());
					imp.say(53, Funcoes.sqlDateToStrDate(rs.getDate("DTVENCITREC")));
					imp.say(53, Funcoes.sqlDateToStrDate(rs.getDate("DTVENCITREC")));
					imp.say(53, Funcoes.sqlDateToStrDate(rs.getDate("DTVENCITREC")));
					imp.pulaLinha(3, imp.normal());
					imp.say(0, Funcoes.sqlDateToStrDate(rs.getDate("DTITREC")));
					imp.say(13, (new StringBuilder( String.valueOf( rs.getString("CODREC"))).append("/").append( rs.getString("NPARCITREC")).append( " ")).toString());
					imp.say(19, rs.getString("DOCLANCAITREC"));
					imp.say(26, "DM");
					imp.say(33, "N");
					imp.say(0, Funcoes.sqlDateToStrDate(rs.getDate("DTITREC")));
					imp.say(13, (new StringBuilder( String.valueOf( rs.getString("CODREC"))).append("/").append( rs.getString("NPARCITREC")).append( " ")).toString());
					imp.say(19, rs.getString("DOCLANCAITREC"));
					imp.say(26, "DM");
					imp.say(33, "N");
					imp.say(0, Funcoes.sqlDateToStrDate(rs.getDate("DTITREC")));
					imp.say(13, (new StringBuilder( String.valueOf( rs.getString("CODREC"))).append("/").append( rs.getString("NPARCITREC")).append( " ")).toString());
					imp.say(19, rs.getString("DOCLANCAITREC"));
					imp.say(26, "DM");
					imp.say(33, "N");
					imp.pulaLinha(2, imp.normal());
					imp.say(49, Funcoes.strDecimalToStrCurrency(13, 2, rs.getString("VLRAPAGITREC")));
					imp.say(49, Funcoes.strDecimalToStrCurrency(13, 2, rs.getString("VLRAPAGITREC")));
					imp.say(49, Funcoes.strDecimalToStrCurrency(13, 2, rs.getString("VLRAPAGITREC")));
					imp.pulaLinha(2, imp.normal());
					imp.say(1, (instruc[0] != null ? instruc[0].trim(): ""));
					imp.say(1, (instruc[0] != null ? instruc[0].trim(): ""));
					imp.say(1, (instruc[0] != null ? instruc[0].trim(): ""));
					
					imp.pulaLinha(1, imp.normal());
					imp.say(1, (instruc[1] != null ? instruc[1].trim(): ""));
					imp.say(1, (instruc[1] != null ? instruc[1].trim(): ""));
					imp.say(1, (instruc[1] != null ? instruc[1].trim(): ""));

					imp.pulaLinha(1, imp.normal());
					imp.say(1, (instruc[2] != null ? instruc[2].trim(): ""));
					imp.say(1, (instruc[2] != null ? instruc[2].trim(): ""));
					imp.say(1, (instruc[2] != null ? instruc[2].trim(): ""));
					imp.pulaLinha(1, imp.normal());
					imp.say (1, "Valor do Documento :");
					imp.say(24, Funcoes.strDecimalToStrCurrency(13, 2, rs.getString("VLRAPAGITREC")));
					imp.say (1, "Valor do Documento :");
					imp.say(24, Funcoes.strDecimalToStrCurrency(13, 2, rs.getString("VLRAPAGITREC")));
					imp.say (1, "Valor do Documento :");
					imp.say(24, Funcoes.strDecimalToStrCurrency(13, 2, rs.getString("VLRAPAGITREC")));
					imp.pulaLinha(1, imp.normal());
					imp.say (1, "Perc. juros por dia:");
					imp.say(24,Funcoes.strDecimalToStrCurrency( 8, 5, iTaxJuros.toString()));
					imp.say (1, "Perc. juros por dia:");
					imp.say(24,Funcoes.strDecimalToStrCurrency( 8, 5, iTaxJuros.toString()));
					imp.say (1, "Perc. juros por dia:");
					imp.say(24,Funcoes.strDecimalToStrCurrency( 8, 5, iTaxJuros.toString()));
					imp.pulaLinha(1, imp.normal());
					// Same interest computation as the other models. This branch does not build
					// the amount in words.
					float VlrJurosDia = (rs.getFloat("VLRAPAGITREC") * iTaxJuros.floatValue()/100);
					BigDecimal iVlrJurosDia = Funcoes.strDecimalToBigDecimal( 5, String.valueOf(VlrJurosDia));
					iVlrJurosDia = iVlrJurosDia.setScale( 2, BigDecimal.ROUND_HALF_UP );
					imp.say (1, "Valor juros por dia:");
					imp.say(24,Funcoes.strDecimalToStrCurrency( 8, 2, iVlrJurosDia.toString()));
					imp.say (1, "Valor juros por dia:");
					imp.say(24,Funcoes.strDecimalToStrCurrency( 8, 2, iVlrJurosDia.toString()));
					imp.say (1, "Valor juros por dia:");
					imp.say(24,Funcoes.strDecimalToStrCurrency( 8, 2, iVlrJurosDia.toString()));
					imp.pulaLinha(2, imp.normal());
					imp.say(1,rs.getInt("CODCLI")+"-"+rs.getString("RAZCLI").trim());
					imp.say(1,rs.getInt("CODCLI")+"-"+rs.getString("RAZCLI").trim());
					imp.say(1,rs.getInt("CODCLI")+"-"+rs.getString("RAZCLI").trim());
					if ( rs.getString("PESSOACLI" ).equals( "F" ) ){
						imp.say(43,(rs.getString( "CPFCLI" ) != null ? "CPF: " + Funcoes.setMascara( rs.getString( "CPFCLI" ), "###.###.###-##" ) : "") );
						imp.say(43,(rs.getString( "CPFCLI" ) != null ? "CPF: " + Funcoes.setMascara( rs.getString( "CPFCLI" ), "###.###.###-##" ) : ""));
						imp.say(43,(rs.getString( "CPFCLI" ) != null ? "CPF: " + Funcoes.setMascara( rs.getString( "CPFCLI" ), "###.###.###-##" ) : ""));
					}else {
						imp.say(43,(rs.getString( "CNPJCLI" ) != null ? "CNPJ: " + Funcoes.setMascara( rs.getString( "CNPJCLI" ), "##.###.###/####-##" ) : "") );
						imp.say(43,(rs.getString( "CNPJCLI" ) != null ? "CNPJ: " + Funcoes.setMascara( rs.getString( "CNPJCLI" ), "##.###.###/####-##" ) : "") );
						imp.say(43,(rs.getString( "CNPJCLI" ) != null ? "CNPJ: " + Funcoes.setMascara( rs.getString( "CNPJCLI" ), "##.###.###/####-##" ) : "") );
					}
					imp.pulaLinha(1, imp.normal());
					imp.say(1,( rs.getString( "ENDCLI" ) != null ? rs.getString( "ENDCLI" ).trim() + (rs.getString( "NUMCLI" ) != null ? " , " + rs.getString( "NUMCLI" ).trim(): ""): ""));
					imp.say(1,( rs.getString( "ENDCLI" ) != null ? rs.getString( "ENDCLI" ).trim() + (rs.getString( "NUMCLI" ) != null ? " , " + rs.getString( "NUMCLI" ).trim(): ""): ""));
					imp.say(1,( rs.getString( "ENDCLI" ) != null ? rs.getString( "ENDCLI" ).trim() + (rs.getString( "NUMCLI" ) != null ? " , " + rs.getString( "NUMCLI" ).trim(): ""): ""));
					if ( rs.getString( "PESSOACLI" ).equals( "F" ) ){
						imp.say(43,(rs.getString( "RGCLI" ) != null ? "RG:" + rs.getString( "RGCLI" ): "") );
						imp.say(43,(rs.getString( "RGCLI" ) != null ? "RG:" + rs.getString( "RGCLI" ): ""));
						imp.say(43,(rs.getString( "RGCLI" ) != null ? "RG:" + rs.getString( "RGCLI" ): ""));
					}else {
						imp.say(43,(rs.getString( "INSCCLI" ) != null ? "IE:" + rs.getString( "INSCCLI" ): "") );
						imp.say(43,(rs.getString( "INSCCLI" ) != null ? "IE:" + rs.getString( "INSCCLI" ): "") );
						imp.say(43,(rs.getString( "INSCCLI" ) != null ? "IE:" + rs.getString( "INSCCLI" ): "") );
					}
					imp.pulaLinha(1, imp.normal());
					imp.say(1,(rs.getString( "CIDCLI" ) != null ? " / " + rs.getString( "CIDCLI" ).trim(): "") + (rs.getString( "UFCLI" ) != null ? " - " + rs.getString( "UFCLI" ).trim(): "") + (rs.getString( "CEPCLI" ) != null ? "CEP: " + rs.getString( "CEPCLI" ).trim(): ""));
					imp.say(1,(rs.getString( "CIDCLI" ) != null ? " / " + rs.getString( "CIDCLI" ).trim(): "") + (rs.getString( "UFCLI" ) != null ? " - " + rs.getString( "UFCLI" ).trim(): "") + (rs.getString( "CEPCLI" ) != null ? "CEP: " + rs.getString( "CEPCLI" ).trim(): ""));
					imp.say(1,(rs.getString( "CIDCLI" ) != null ? " / " + rs.getString( "CIDCLI" ).trim(): "") + (rs.getString( "UFCLI" ) != null ? " - " + rs.getString( "UFCLI" ).trim(): "") + (rs.getString( "CEPCLI" ) != null ? "CEP: " + rs.getString( "CEPCLI" ).trim(): ""));
					
					imp.pulaLinha(8, imp.normal());
				}
			}

			// Runs once after the loop, whichever model was chosen. It writes a dot, six lines of
			// spaces and a closing dot, each after a one-line pulaLinha in compressed mode.
			imp.pulaLinha(1, imp.comprimido());
			imp.say(0, ".");
			imp.pulaLinha(1, imp.comprimido());
			imp.say(0, "                                                                                                            ");
			imp.pulaLinha(1, imp.comprimido());
			imp.say(0, "                                                                                                            ");
			imp.pulaLinha(1, imp.comprimido());
			imp.say(0, "                                                                                                            ");
			imp.pulaLinha(1, imp.comprimido());
			imp.say(0, "                                                                                                            ");
			imp.pulaLinha(1, imp.comprimido());
			imp.say(0, "                                                                                                            ");
			imp.pulaLinha(1, imp.comprimido());
			imp.say(0, "                                                                                                            ");
			imp.pulaLinha(1, imp.comprimido());
			imp.say(0, ".");
			// setPrc, incPags and fechaGravacao complete the buffer. preview2 or print is reached
			// only after fechaGravacao.
			imp.setPrc(0,0);
			imp.incPags();
			imp.fechaGravacao();
             
			if (bVisualizar) {
				imp.preview2(this);
			} else
				imp.print();
		} catch (Exception err) {
			// Any exception from the try block is printed to the console and shown in an error
			// dialog. A failure before the last step means nothing is previewed or printed.
			err.printStackTrace();
			Funcoes.mensagemErro(this, "Erro ao imprimir boleto/DP/Carnê!\n" + err.getMessage());
		}
	}

	/**
	 * Reads the five instruction lines from SGPREFERE1 for the current company and the branch
	 * getMasterFilial gives for that table. Returns a five-slot array whose slots stay null when
	 * no row exists or the read fails.
	 */
	private String[] getInstrucBoleto() {

		PreparedStatement ps = null;
		ResultSet rs = null;
		String[] retorno = new String[5];

		try {

			ps = con.prepareStatement("SELECT INSTRUCBOLETOL01,INSTRUCBOLETOL02,INSTRUCBOLETOL03,INSTRUCBOLETOL04,INSTRUCBOLETOL05 FROM SGPREFERE1 WHERE CODEMP=? AND CODFILIAL=?");
			ps.setInt(1, Aplicativo.iCodEmp);
			ps.setInt(2, ListaCampos.getMasterFilial("SGPREFERE1"));
			rs = ps.executeQuery();

			// Only the first matching row is read, if any.
			if (rs.next()) {
				retorno[0] = rs.getString("INSTRUCBOLETOL01");
				retorno[1] = rs.getString("INSTRUCBOLETOL02");
				retorno[2] = rs.getString("INSTRUCBOLETOL03");
				retorno[3] = rs.getString("INSTRUCBOLETOL04");
				retorno[4] = rs.getString("INSTRUCBOLETOL05");
			}

			rs.close();
			ps.close();

			// With auto-commit off, the read is committed so that no transaction is left open on
			// the shared connection.
			if (!con.getAutoCommit())
				con.commit();

		} catch (SQLException err) {
			// The failure is reported through mensagemErro with the connection and exception. The
			// array is still returned, possibly all null.
			Funcoes.mensagemErro(this, "Erro ao buscar as instruções para o Boleto.\n" + err.getMessage(), true, con, err);
		} finally {
			ps = null;
			rs = null;
		}
		return retorno;
	}

	/**
	 * Reads TAXJUROSBOLETO from the same preference row as getInstrucBoleto, in a separate query.
	 * imprimir treats the value as a daily percentage.
	 */
	private float getTaxJurosBoleto() {

		PreparedStatement ps = null;
		ResultSet rs = null;
		float retorno = 0;
		try {

			ps = con.prepareStatement("SELECT TAXJUROSBOLETO FROM SGPREFERE1 WHERE CODEMP=? AND CODFILIAL=?");
			ps.setInt(1, Aplicativo.iCodEmp);
			ps.setInt(2, ListaCampos.getMasterFilial("SGPREFERE1"));
			rs = ps.executeQuery();

			// An SQL NULL rate reads as 0 through getFloat, as does a missing row, since retorno
			// starts at 0.
			if (rs.next()) {
				retorno = rs.getFloat("TAXJUROSBOLETO");
			}

			rs.close();
			ps.close();

			// Same commit rule as in getInstrucBoleto.
			if (!con.getAutoCommit())
				con.commit();

		} catch (SQLException err) {
			// On failure the dialog is shown and 0 is returned, so the slips still print with zero
			// interest.
			Funcoes.mensagemErro(this, "Erro ao buscar a taxa de juros por dia para o Boleto.\n" + err.getMessage(), true, con, err);
		} finally {
			ps = null;
			rs = null;
		}
		return retorno;
	}

	/**
	 * Hands the connection to the superclass first, then to each of the six lookup lists. A lookup
	 * added to the form needs its own call here to receive it.
	 */
	@Override
	public void setConexao(Connection cn) {
		super.setConexao(cn);
		lcCli.setConexao(cn);
		lcSetor.setConexao(cn);
		lcVendedor.setConexao(cn);
		lcBanco.setConexao(cn);
		lcVenda.setConexao(cn);
		lcRota.setConexao(cn);
	}
}
