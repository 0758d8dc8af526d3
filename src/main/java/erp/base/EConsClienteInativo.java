/*
 * Lists active clients with no sale, order or service order in the last N days, in a grid that can
 * be searched and exported to a spreadsheet. setConexao must run first: it connects the seller
 * lookup, builds the form through montaTela and runs the first query. montaTabela rebuilds its SQL
 * from the current filters on each call, then refills tbCliente and the row count. Changing the
 * type radio, leaving the days or seller field, or pressing the search button reruns it. The code
 * and name fields only move the selection within rows already loaded.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.EFilho;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JScrollPane;

import org.freedom.acao.RadioGroupEvent;
import org.freedom.acao.RadioGroupListener;
import org.freedom.bmps.Icone;
import org.freedom.componentes.GuardaCampo;
import org.freedom.componentes.JLabelPad;
import org.freedom.componentes.JPanelPad;
import org.freedom.componentes.JRadioGroup;
import org.freedom.componentes.JTextFieldFK;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;
import org.freedom.componentes.StringDireita;
import org.freedom.componentes.Tabela;

public class EConsClienteInativo extends EFilho implements RadioGroupListener, KeyListener, FocusListener, ItemListener {
	
	private static final long serialVersionUID = 1L;

	private JPanelPad pinCab = new JPanelPad(850,52);
		
	private JPanelPad pnLegenda = new JPanelPad( JPanelPad.TP_JPANEL);
	
	private Tabela tbCliente = new Tabela();

	private JScrollPane spCliente = new JScrollPane(tbCliente);
	
	private JTextFieldPad txtCodCli = new JTextFieldPad(4, 8, 0);
	
	private JTextFieldPad txtRazCli = new JTextFieldPad(0, 50, 0);

	/**
	 * Days without movement. montaTela sets it to 30, and 0 or less drops the inactivity
	 * condition, so every active client that matches the other filters is listed.
	 */
	private JTextFieldPad txtDiasInativo = new JTextFieldPad(4, 3, 0);
	
	private JTextFieldPad txtCodVend = new JTextFieldPad(4, 8, 0);
	
	private JTextFieldFK txtNomeVend = new JTextFieldFK(0, 40, 0);

	/**
	 * Holds the number of rows loaded by the last query that succeeded.
	 */
	private JTextFieldFK txtQtdClientesInativos = new JTextFieldFK(4, 3, 0);
	
	private Vector<String> vTipoClienteLab = new Vector<String>();
	
	private Vector<String> vTipoClienteVal = new Vector<String>();
	
	/**
	 * Stays null until montaTela runs, so calling montaTabela before setConexao fails on
	 * getVlrString.
	 */
	private JRadioGroup<?, ?> rgTipoCliente = null;

	private JButton btExcel = new JButton(Icone.novo("btExcel1.png"));
	
	private JButton btPesquisar = new JButton(Icone.novo("btExecuta.gif"));

	private ListaCampos lcVend = new ListaCampos(this);

	/**
	 * Sets only the title and bounds; setConexao builds the form and runs the first query.
	 */
	public EConsClienteInativo() {

		super(false);
		setTitulo("Consulta de Clientes inativos");
		setAtribos(5, 5, 1230, 600);
		
	}

	private void montaTela() {

		// Registers the code and name fields on the read-only seller lookup; the code then filters
		// the query by C.CODVEND.
		lcVend.add(new GuardaCampo(txtCodVend, "CodVend", "Cód.Vend.", (byte) 1, false));
		lcVend.add(new GuardaCampo(txtNomeVend, "NomeVend", "Nome do Vendedor", (byte) -3, false));
		lcVend.montaSql(false, "VENDEDOR", "VD");
		lcVend.setReadOnly(true);
		txtCodVend.setTabelaExterna(lcVend);
		txtCodVend.setFK(true);
		txtCodVend.setNomeCampo("CodVend");
		
		vTipoClienteLab.addElement("Todos");
		vTipoClienteLab.addElement("Produtos");
		vTipoClienteLab.addElement("Serviços");
		
		vTipoClienteVal.addElement("T");
		vTipoClienteVal.addElement("P");
		vTipoClienteVal.addElement("S");
		
		rgTipoCliente = new JRadioGroup<String, String>( 1, 1, vTipoClienteLab, vTipoClienteVal );
		rgTipoCliente.addRadioGroupListener( this );
		
		// Column order is relied on elsewhere: montaTabela adds row values in this order,
		// pesqRazCli searches column 1 and pesqCodCli reads column 0.
		tbCliente.adicColuna("Código");
		tbCliente.adicColuna("Razão Social");
		tbCliente.adicColuna("Nome Fantasia");
		tbCliente.adicColuna("Dt.Ult.Compra");
		tbCliente.adicColuna("Qtd.Dias");		
		tbCliente.adicColuna("Vlr Ult.Mov.");
		tbCliente.adicColuna("Telefone");
		tbCliente.adicColuna("Celular");
		tbCliente.adicColuna("WhatsApp");

		tbCliente.setTamColuna(80, 0);
		tbCliente.setTamColuna(280, 1);
		tbCliente.setTamColuna(280, 2);
		tbCliente.setTamColuna(90, 3);
		tbCliente.setTamColuna(70, 4);
		tbCliente.setTamColuna(100, 5);
		tbCliente.setTamColuna(100, 6);
		tbCliente.setTamColuna(100, 7);
		tbCliente.setTamColuna(100, 8);
		
		tbCliente.setFont( new Font("Tahoma",Font.PLAIN,12) );
		
		pinCab.adic(new JLabelPad("Cód.Cli:"), 7, 2, 80, 20);
		pinCab.adic(txtCodCli, 7, 22, 80, 20);
		pinCab.adic(new JLabelPad("Razão Social do Cliente:"), 90, 2, 230, 20);
		pinCab.adic(txtRazCli, 90, 22, 230, 20);
		pinCab.adic(new JLabelPad("Tipo:"), 325, 2, 260, 20);
		pinCab.adic(rgTipoCliente, 325, 22, 260, 20);
		// T is the default, so the first query covers both goods and services.
		rgTipoCliente.setVlrString("T");
		pinCab.adic(new JLabelPad("Dias Inat.:"), 590, 2, 70, 20);
		pinCab.adic(txtDiasInativo, 590, 22, 70, 20);
		pinCab.adic(new JLabelPad("Cód.Vend.:"), 665, 2, 80, 20);
		pinCab.adic(txtCodVend, 665, 22, 80, 20);
		pinCab.adic(new JLabelPad("Nome do Vendedor:"), 750, 2, 180, 20);
		pinCab.adic(txtNomeVend, 750, 22, 180, 20);
		pinCab.adic(new JLabelPad("Qtd.Reg.:"), 935, 2, 80, 20);
		pinCab.adic(txtQtdClientesInativos, 935, 22, 80, 20);
		pinCab.adic(btPesquisar, 1020, 10, 30, 30);		
		pinCab.adic(btExcel, 1055, 10, 30, 30);
		
		pnCliente.add(pinCab, BorderLayout.NORTH);
		pnCliente.add(spCliente, BorderLayout.CENTER);
		
		btExcel.setToolTipText("Exporta para formato Excel");
		btExcel.addActionListener(this);

		btPesquisar.setToolTipText("Pesquisar Clientes inativos");
		btPesquisar.addActionListener(this);
		
		adicBotaoSair();

		// Table focus runs the code search, F2 in the table jumps to the name field, and leaving
		// the days or seller field reruns the query.
		tbCliente.addFocusListener(this);
		tbCliente.addKeyListener(this);
		txtRazCli.addKeyListener(this);
		txtCodCli.addKeyListener(this);
		
		txtCodCli.setPK(true);
		
		txtDiasInativo.addFocusListener(this);
		txtCodVend.addFocusListener(this);
		rgTipoCliente.addFocusListener(this);
		
		txtDiasInativo.setVlrInteger( 30 );
	}

	/**
	 * Selects the row pesqLinha returns for the text in column 1; -1 means no match, and the
	 * current selection stays.
	 */
	private void pesqRazCli(String sRazCli) {

		int iPesq = -1;
				
		try {
			iPesq = tbCliente.pesqLinha(1, sRazCli.trim() );
			if (iPesq != -1) {
				tbCliente.changeSelection(iPesq,0,true,true);
				tbCliente.setLinhaSel(iPesq);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
		
			iPesq = 0;
		
		}
	}

	/**
	 * Scans rows in order and stops at the first exact match of the trimmed code. Example: "15"
	 * matches a row holding "15" but not "150". The cast works because montaTabela stores the code
	 * as a StringDireita in column 0. An empty code matches no row, since every row holds a
	 * number.
	 */
	private void pesqCodCli(String sCodCli) {

		Vector<?> vtemp = null;
		int iPesq = -1;
		
		try {
			for (int i=0; i<tbCliente.getNumLinhas(); i++) {
				vtemp = tbCliente.getLinha(i);
				if (sCodCli.equals( ((StringDireita) vtemp.elementAt(0)).toString().trim() ))
					iPesq = i;
				if (iPesq != -1)
					break; 
			}
			if (iPesq != -1) {
				tbCliente.changeSelection(iPesq,0,true,true);
				tbCliente.setLinhaSel(iPesq);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
		
			vtemp = null;
			iPesq = 0;
		
		}
		
	}

	private void montaTabela() {
		
		ResultSet rs = null;
		PreparedStatement ps = null;
		StringBuffer sSQL = new StringBuffer();
		int iparam = 1;
		int iQtdCliInativos = 0;
		String sTipoFiltro =  rgTipoCliente.getVlrString(); 
		// T sets both flags; P keeps only sales and orders; S keeps only service orders.
		boolean bBuscaMercadoria = sTipoFiltro.equals("T") || sTipoFiltro.equals("P");
		boolean bBuscaServico = sTipoFiltro.equals("T") || sTipoFiltro.equals("S");
		
		// The subquery merges the UNION ALL rows of the source tables into one row per client,
		// so DISTINCT only guards against repeated rows.
		sSQL.append("SELECT DISTINCT C.CODCLI, C.RAZCLI, C.NOMECLI, ");
		// Clients with no movement show their registration date instead, and Qtd.Dias counts from
		// it, while the days filter below still tests the raw UV date.
		sSQL.append("COALESCE(UV.DTULTVENDA, C.DATACLI) AS DTULTVENDA, ");
		// The value is the one of the movement on the last date, not the largest one.
		sSQL.append("COALESCE(");
		// The lookups are tried in the order sales, orders, service orders, and the first non-null
		// wins. When a sale and an order share the last date, the sale's value is shown. Example:
		// two sales on the last date worth 100 and 250 give 250.
		if (bBuscaMercadoria) {
			sSQL.append("(SELECT MAX(V.VLRLIQVENDA) FROM VDVENDA V WHERE V.CODEMP=? AND V.CODFILIAL=? ");
			sSQL.append("AND V.CODEMPCL=C.CODEMP AND V.CODFILIALCL=C.CODFILIAL AND V.CODCLI=C.CODCLI AND V.DTEMITVENDA=UV.DTULTVENDA), ");
			sSQL.append("(SELECT MAX(P.VLRLIQPED) FROM VDPEDIDO P WHERE P.CODEMP=? AND P.CODFILIAL=? ");
			sSQL.append("AND P.CODEMPCL=C.CODEMP AND P.CODFILIALCL=C.CODFILIAL AND P.CODCLI=C.CODCLI AND P.DTEMITPED=UV.DTULTVENDA), ");
		}
		if (bBuscaServico) {
			sSQL.append("(SELECT MAX(O.VLRLIQOS) FROM VDORDSERVICO O WHERE O.CODEMP=? AND O.CODFILIAL=? ");
			sSQL.append("AND O.CODEMP=C.CODEMP AND O.CODFILIAL=C.CODFILIAL AND O.CODCLI=C.CODCLI AND O.DTOS=UV.DTULTVENDA), ");
		}
		sSQL.append("0) AS VLRULTVENDA, ");
		// In SQL, concatenating a NULL part yields NULL, so a missing area code or number shows an
		// empty string.
		sSQL.append("COALESCE(TRIM(C.DDDCLI)||'-'||TRIM(C.FONECLI), '') AS TELEFONE, ");
		sSQL.append("COALESCE(TRIM(C.DDDCELCLI)||'-'||TRIM(C.CELCLI), '') AS CELULAR, ");
		sSQL.append("COALESCE(TRIM(C.DDDFAXCLI)||'-'||TRIM(C.FAXCLI), '') AS WHATSAPP ");
		sSQL.append("FROM VDCLIENTE C ");
		// Each union branch reduces its table to one row per client with its latest date, and the
		// outer GROUP BY keeps the latest date across tables. Example: a sale 40 days ago and a
		// service order 10 days ago give the service-order date, so with 30 days that client is
		// not listed.
		sSQL.append("LEFT JOIN ( SELECT U.CODEMPCL, U.CODFILIALCL, U.CODCLI, ");
		sSQL.append("MAX(U.DTULTVENDA) AS DTULTVENDA FROM ( ");
		// Placeholder order must match the bind order below: first the optional value lookups and
		// then the optional subquery pairs (sales, then orders, then service orders), then the
		// client company and branch, then the optional code, name and seller filters. Adding or
		// reordering a filter in one place and not the other shifts every later parameter.
		boolean bUnion = false;

		if (bBuscaMercadoria) {
			sSQL.append("  SELECT V.CODEMPCL, V.CODFILIALCL, V.CODCLI, ");
			sSQL.append("  MAX(V.DTEMITVENDA) AS DTULTVENDA, ");
			sSQL.append("  MAX(V.VLRLIQVENDA) AS VLRULTVENDA ");
			sSQL.append("  FROM VDVENDA V ");
			sSQL.append("  WHERE V.CODEMP=? AND V.CODFILIAL=? ");
			sSQL.append("  GROUP BY V.CODEMPCL, V.CODFILIALCL, V.CODCLI ");
			sSQL.append("  UNION ALL ");
			sSQL.append("  SELECT P.CODEMPCL, P.CODFILIALCL, P.CODCLI, ");
			sSQL.append("  MAX(P.DTEMITPED) AS DTULTVENDA, ");
			sSQL.append("  MAX(P.VLRLIQPED) AS VLRULTVENDA ");
			sSQL.append("  FROM VDPEDIDO P ");
			sSQL.append("  WHERE P.CODEMP=? AND P.CODFILIAL=? ");
			sSQL.append("  GROUP BY P.CODEMPCL, P.CODFILIALCL, P.CODCLI ");
			bUnion = true;
		}

		if (bBuscaServico) {
			if (bUnion)
				sSQL.append("  UNION ALL ");
			// Service orders have no separate client company columns, so their own company and
			// branch are aliased as the client keys to line up with the other branches.
			sSQL.append("  SELECT O.CODEMP AS CODEMPCL, O.CODFILIAL AS CODFILIALCL, O.CODCLI, ");
			sSQL.append("  MAX(O.DTOS) AS DTULTVENDA, ");
			sSQL.append("  MAX(O.VLRLIQOS) AS VLRULTVENDA ");
			sSQL.append("  FROM VDORDSERVICO O ");
			sSQL.append("  WHERE O.CODEMP=? AND O.CODFILIAL=? ");
			sSQL.append("  GROUP BY O.CODEMP, O.CODFILIAL, O.CODCLI ");
		}
		
		sSQL.append(") U GROUP BY U.CODEMPCL, U.CODFILIALCL, U.CODCLI ");
		sSQL.append(") UV ON (UV.CODEMPCL=C.CODEMP AND UV.CODFILIALCL=C.CODFILIAL AND UV.CODCLI=C.CODCLI) ");
		sSQL.append("WHERE C.CODEMP=? AND C.CODFILIAL=? ");		
		sSQL.append("AND C.ATIVOCLI='S' ");
		
		// The day count is concatenated into the text, not bound, so it adds no placeholder to the
		// bind order. Example with 30: clients whose last movement was 30 or more days ago, or who
		// never had one.
		if (txtDiasInativo.getVlrInteger()>0)
			sSQL.append("AND (UV.DTULTVENDA IS NULL OR UV.DTULTVENDA <= CURRENT_DATE - " + txtDiasInativo.getVlrInteger() + ") ");
		if (txtCodCli.getVlrInteger() > 0) 
			sSQL.append("AND C.CODCLI = ? ");
		// The name is wrapped in % on both sides and compared in upper case, so "sil" matches any
		// name containing it in any letter case.
		if (! txtRazCli.getVlrString().trim().equals(""))
			sSQL.append("AND UPPER(C.RAZCLI) LIKE UPPER(?) ");
		if (txtCodVend.getVlrInteger()>0)
			sSQL.append("AND C.CODEMPVD=? AND C.CODFILIALVD=? AND C.CODVEND=? ");
		
		sSQL.append("ORDER BY C.RAZCLI ");
		Vector<Object> vLinha = null;
		
		try {

			ps = con.prepareStatement(sSQL.toString());
			
			if (bBuscaMercadoria) {
				ps.setInt(iparam++, Aplicativo.iCodEmp);
				ps.setInt(iparam++,ListaCampos.getMasterFilial("VDVENDA"));
				ps.setInt(iparam++, Aplicativo.iCodEmp);
				ps.setInt(iparam++,ListaCampos.getMasterFilial("VDPEDIDO"));
			}

			if (bBuscaServico) {
				ps.setInt(iparam++, Aplicativo.iCodEmp);
				ps.setInt(iparam++,ListaCampos.getMasterFilial("VDORDSERVICO"));
			}

			if (bBuscaMercadoria) {
				ps.setInt(iparam++, Aplicativo.iCodEmp);
				ps.setInt(iparam++,ListaCampos.getMasterFilial("VDVENDA"));
				ps.setInt(iparam++, Aplicativo.iCodEmp);
				ps.setInt(iparam++,ListaCampos.getMasterFilial("VDPEDIDO"));
			}

			if (bBuscaServico) {
				ps.setInt(iparam++, Aplicativo.iCodEmp);
				ps.setInt(iparam++,ListaCampos.getMasterFilial("VDORDSERVICO"));
			}

			ps.setInt(iparam++, Aplicativo.iCodEmp);
			ps.setInt(iparam++,ListaCampos.getMasterFilial("VDCLIENTE"));
			
			if (txtCodCli.getVlrInteger() > 0)
				ps.setInt(iparam++, txtCodCli.getVlrInteger());
			if (! txtRazCli.getVlrString().trim().equals(""))
				ps.setString(iparam++, "%" + txtRazCli.getVlrString().trim() + "%");
			if (txtCodVend.getVlrInteger()>0) {
				ps.setInt(iparam++, Aplicativo.iCodEmp);
				ps.setInt(iparam++,ListaCampos.getMasterFilial("VDVENDEDOR"));
				ps.setInt(iparam++, txtCodVend.getVlrInteger());
			}
			
			rs = ps.executeQuery();
			
			// The grid is cleared only after the query has executed, so a statement that fails to
			// prepare or execute leaves the previous rows in place.
			tbCliente.limpa();
			while (rs.next()) {
				
				vLinha = new Vector<Object>();
				vLinha.addElement(new StringDireita(String.valueOf(rs.getInt("CODCLI"))));
				vLinha.addElement(rs.getString("RAZCLI"));
				vLinha.addElement(rs.getString("NOMECLI"));
				vLinha.addElement(rs.getDate("DTULTVENDA")!=null ? Funcoes.dateToStrDate(rs.getDate("DTULTVENDA")) : "");
				// Days between the shown date and now.
				vLinha.addElement(new StringDireita(String.valueOf(Funcoes.getNumDias( Funcoes.sqlDateToDate( rs.getDate("DTULTVENDA")), new Date()))));
				vLinha.addElement(new StringDireita(Funcoes.strDecimalToStrCurrency(15, 2, "" + rs.getDouble("VLRULTVENDA"))));
				vLinha.addElement(rs.getString("TELEFONE"));
				vLinha.addElement(rs.getString("CELULAR"));
				vLinha.addElement(rs.getString("WHATSAPP"));
				tbCliente.adicLinha(vLinha);
				iQtdCliInativos++;
			}
			
			txtQtdClientesInativos.setVlrInteger(iQtdCliInativos);
			
			// Commits to end the read transaction when the connection is not in auto-commit mode.
			if (!con.getAutoCommit()) {
				con.commit();
			}
			
			rs.close();
			ps.close();
			
		} catch (SQLException err) {
			// Only reports the error; the grid keeps whatever it held before.
			Funcoes.mensagemErro(null, "Erro consultando Clientes inativos!\n" + err.getMessage(), true,con,err);
			err.printStackTrace();
		} finally {
			rs = null;
			ps = null;
			sSQL = null;
			vLinha = null;
		}
		
	}
	
	/**
	 * super comes first so con is set before montaTabela uses it. Each call runs montaTela again,
	 * which adds columns, components and listeners a second time, so call this once per screen.
	 */
	public void setConexao(Connection cn) {

		super.setConexao(cn);

		lcVend.setConexao(cn);
	
		montaTela();
		
		rgTipoCliente.setVlrString("T");
		
		montaTabela();
		
	}

	public void actionPerformed(ActionEvent evt) {

		if (evt.getSource() == btSair) {
			dispose();
		}
		else if (evt.getSource() == btExcel) {
			// Exports only the rows currently shown in the grid.
			Funcoes.geraTabToExcel("ClientesInativos.xls", tbCliente, "N");
		}
		else if (evt.getSource() == btPesquisar) {
			montaTabela();
		}
		
	}
	
	public void keyTyped(KeyEvent e) {} 

	/**
	 * Runs on key press, so the search uses the field's text as it stands when the key goes down.
	 */
	public void keyPressed(KeyEvent e) {

		if (e.getSource() == txtRazCli) {
			pesqRazCli(((JTextFieldPad) e.getSource()).getText().trim());
		}
			
	}
	

	public void keyReleased(KeyEvent e) {

		// F2 in the grid sends focus back to the name search field.
		if (e.getSource() == tbCliente) {
			if (e.getKeyCode() == KeyEvent.VK_F2)
				txtRazCli.requestFocus();
		}	
			
	}

	public void focusGained(FocusEvent e) {

		// A code typed in txtCodCli takes effect when focus moves into the grid.
		if (e.getSource() == tbCliente) {
			pesqCodCli(txtCodCli.getVlrString().trim());
		}
	}

	public void focusLost(FocusEvent e) {

		// Reruns the query whenever focus leaves either field, even if its value did not change.
		if (e.getSource() == txtDiasInativo || e.getSource() == txtCodVend) {
			montaTabela();
		}
	}
	
	public void itemStateChanged( ItemEvent e ) {
		
		// Only the SELECTED event reruns the query, so a single change does not query twice for
		// the deselect and the select.
		if ( e.getSource() == rgTipoCliente && e.getStateChange() == ItemEvent.SELECTED ) {
			montaTabela();
		}	
	}
	
	public void valorAlterado( RadioGroupEvent evt ) {
		
		// Reruns the query with the newly chosen type, which changes which tables the SQL
		// includes.
		montaTabela();
		
	}

}
