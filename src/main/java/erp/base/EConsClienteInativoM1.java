/*
 * A Swing window that lists active clients who have not bought for a chosen number of days, with
 * optional filters by client code, name fragment and seller. The constructor only sets title and
 * bounds. setConexao hands the connection to the window and the seller lookup, then calls
 * montaTela to build the table and header, and then montaTabela to run the first query.
 * montaTabela rebuilds the SQL from the current field values, binds its parameters, and refills
 * the table and the count field. It runs again on the search button and when the days or seller
 * field loses focus; typing a name or focusing the table only moves the selection among rows
 * already loaded.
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

import org.freedom.bmps.Icone;
import org.freedom.componentes.GuardaCampo;
import org.freedom.componentes.JLabelPad;
import org.freedom.componentes.JPanelPad;
import org.freedom.componentes.JTextFieldFK;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;
import org.freedom.componentes.StringDireita;
import org.freedom.componentes.Tabela;

public class EConsClienteInativoM1 extends EFilho implements KeyListener,FocusListener {

	private static final long serialVersionUID = 1L;

	private JPanelPad pinCab = new JPanelPad(800, 52);
	private JPanelPad pnLegenda = new JPanelPad(JPanelPad.TP_JPANEL);
	private Tabela tbCliente = new Tabela();
	private JScrollPane spCliente = new JScrollPane(tbCliente);
	
	private JTextFieldPad txtCodCli = new JTextFieldPad(4, 8,0);
	private JTextFieldPad txtRazCli = new JTextFieldPad(0,50,0);
	private JTextFieldPad txtDiasInativo = new JTextFieldPad(4,3,0);
	
	private JTextFieldPad txtCodVend = new JTextFieldPad(4,8,0);
	private JTextFieldFK txtNomeVend = new JTextFieldFK(0,40,0);
	/**
	 * Read-only display of how many rows the last successful query added to the table.
	 */
	private JTextFieldFK txtQtdClientesInativos = new JTextFieldFK(4,3,0);

	private JButton btExcel = new JButton( Icone.novo( "btExcel1.png" ) );
	private JButton btPesquisar = new JButton( Icone.novo( "btExecuta.gif" ) );

	/**
	 * Seller lookup tied to txtCodVend; it fills the seller name from the code and gets its
	 * connection in setConexao before montaTela configures it.
	 */
	private ListaCampos lcVend = new ListaCampos(this);

	public EConsClienteInativoM1() {
		
		super( false );
		setTitulo("Consulta de Clientes inativos");
		setAtribos(5, 5, 1230, 600);
		
	}
	
	
	private void montaTela() {
		
		lcVend.add(new GuardaCampo(txtCodVend, "CodVend","Cód.Vend.", (byte) 1,false));
		lcVend.add(new GuardaCampo(txtNomeVend, "NomeVend","Nome do Vendedor", (byte) -3, false));
		lcVend.montaSql(false, "VENDEDOR", "VD");
		lcVend.setReadOnly(true);
		txtCodVend.setTabelaExterna(lcVend);
		txtCodVend.setFK(true);
		txtCodVend.setNomeCampo("CodVend");

		// Column order here must match the order of elements added per row in montaTabela, and the
		// indices searched in pesqRazCli (1) and pesqCodCli (0).
		tbCliente.adicColuna("Código");
		tbCliente.adicColuna("Razão Social");
		tbCliente.adicColuna("Nome Fantasia");
		tbCliente.adicColuna("Dt.Ult.Venda");
		tbCliente.adicColuna("Qtd.Dias");
		tbCliente.adicColuna("Vlr Ult.Venda");
		tbCliente.adicColuna("Telefone");
		tbCliente.adicColuna("Celular");
		tbCliente.adicColuna("WhatsApp");

		tbCliente.setTamColuna( 80,0);
		tbCliente.setTamColuna(280,1);
		tbCliente.setTamColuna(280,2);
		tbCliente.setTamColuna( 90,3);
		tbCliente.setTamColuna( 70,4);
		tbCliente.setTamColuna(100,5);
		tbCliente.setTamColuna(100,6);
		tbCliente.setTamColuna(100,7);
		tbCliente.setTamColuna(100,8);
		tbCliente.setFont(new Font("Tahoma", Font.PLAIN, 12));

		pinCab.adic(new JLabelPad("Cód.Cliente:"), 7, 2, 100, 20);
		pinCab.adic(txtCodCli, 7, 22, 100, 20);
		pinCab.adic(new JLabelPad("Razão Social do Cliente:"), 110, 2, 250, 20);
		pinCab.adic(txtRazCli, 110, 22, 250, 20);
		pinCab.adic(new JLabelPad("Dias sem comprar:"), 363, 2, 120, 20);
		pinCab.adic(txtDiasInativo, 363, 22, 120, 20);
		pinCab.adic(new JLabelPad("Cód.Comiss.:"), 486, 2, 100, 20);
		pinCab.adic(txtCodVend, 486, 22, 100, 20);
		pinCab.adic(new JLabelPad("Nome do Comissionado:"), 589, 2, 200, 20);
		pinCab.adic(txtNomeVend, 589, 22, 200, 20);
		pinCab.adic(new JLabelPad("Qtd.Clientes:"), 792, 2, 100, 20);
		pinCab.adic(txtQtdClientesInativos, 792, 22, 100, 20);
		pinCab.adic(btPesquisar, 898, 10, 30, 30);
		pinCab.adic(btExcel, 931, 10, 30, 30);

		pnCliente.add(pinCab, BorderLayout.NORTH);
		pnCliente.add(spCliente, BorderLayout.CENTER);

		btExcel.setToolTipText( "Exporta para formato Excel" );
		btExcel.addActionListener( this );

		btPesquisar.setToolTipText("Pesquisar Clientes inativos");
		btPesquisar.addActionListener(this);

		adicBotaoSair();

		tbCliente.addFocusListener(this);
		tbCliente.addKeyListener(this);

		txtRazCli.addKeyListener(this);
		txtCodCli.addKeyListener(this);
		// With this default, the first query on opening lists clients with no sale or order in the
		// last 30 days; zero or less drops the date filter entirely.
		txtCodCli.setPK(true);

		txtDiasInativo.addFocusListener(this);
		txtCodVend.addFocusListener(this);
		txtDiasInativo.setVlrInteger(30);

	}
	
	
	/**
	 * Looks for a row by the Razão Social column through Tabela.pesqLinha and selects it; with no
	 * match nothing changes, and errors are only printed.
	 */
	private void pesqRazCli(String sRazCli) {

		int iPesq = -1;

		try {
			
			iPesq = tbCliente.pesqLinha(1, sRazCli.trim());
			
			if (iPesq != -1) {
				
				tbCliente.changeSelection(iPesq, 0, true, true);
				tbCliente.setLinhaSel(iPesq);
			
			}

		} catch (Exception e) {
			
			e.printStackTrace();
			
		} finally {

			iPesq = 0;

		}

	}
	

	/**
	 * Scans the rows in order and selects the first one whose code text equals the given text
	 * exactly; an empty code never matches, because every code cell comes from an int.
	 */
	private void pesqCodCli(String sCodCli) {

		Vector<?> vtemp = null;
		int iPesq = -1;

		try {

			for (int i = 0; i < tbCliente.getNumLinhas(); i++) {

				vtemp = tbCliente.getLinha(i);

				// The cast relies on montaTabela storing column 0 as a StringDireita; any other
				// type throws here, and the catch only prints it.
				if (sCodCli.equals(((StringDireita) vtemp.elementAt(0)).toString().trim())) {
					iPesq = i;
					break;
				}

			}

			if (iPesq != -1) {
		
				tbCliente.changeSelection(iPesq, 0, true, true);
				tbCliente.setLinhaSel(iPesq);
			
			}

		} catch (Exception e) {
			
			e.printStackTrace();
			
		} finally {
			
			vtemp = null;
			iPesq = 0;

		}

	}
	

	/**
	 * Runs the inactive-client query with the current filters and replaces the table contents; the
	 * client code and name conditions and the seller triple are appended and bound only when those
	 * fields are filled.
	 */
	private void montaTabela() {
		
		ResultSet rs = null;
		PreparedStatement ps = null;
		StringBuffer sSQL = new StringBuffer();
		int iparam = 1;
		int iQtdCliInativos = 0;
		
		/*** Montagem da Query ***/
		
		sSQL.append("SELECT DISTINCT C.CODCLI, C.RAZCLI, C.NOMECLI, ");
		// Clients with no sale or order fall back to their registration date, so they still get a
		// date and a day count.
		sSQL.append("COALESCE(UV.DTULTVENDA, C.DATACLI) AS DTULTVENDA, ");
		// The last-purchase value is the largest sale value on the last date, else the largest
		// order value on that date, else 0.
		sSQL.append("COALESCE((SELECT MAX(V.VLRLIQVENDA) FROM VDVENDA V WHERE V.CODEMP=? AND V.CODFILIAL=? ");
		sSQL.append("AND V.CODEMPCL=C.CODEMP AND V.CODFILIALCL=C.CODFILIAL AND V.CODCLI=C.CODCLI AND V.DTEMITVENDA=UV.DTULTVENDA), ");
		sSQL.append("(SELECT MAX(P.VLRLIQPED) FROM VDPEDIDO P WHERE P.CODEMP=? AND P.CODFILIAL=? ");
		sSQL.append("AND P.CODEMPCL=C.CODEMP AND P.CODFILIALCL=C.CODFILIAL AND P.CODCLI=C.CODCLI AND P.DTEMITPED=UV.DTULTVENDA), 0) AS VLRULTVENDA, ");
		// In SQL, concatenating a NULL part gives NULL, so a missing DDD or number makes the whole
		// column an empty string.
		sSQL.append("COALESCE(TRIM(C.DDDCLI)||'-'||TRIM(C.FONECLI), '') AS TELEFONE, ");
		sSQL.append("COALESCE(TRIM(C.DDDCELCLI)||'-'||TRIM(C.CELCLI), '') AS CELULAR, ");
		sSQL.append("COALESCE(TRIM(C.DDDFAXCLI)||'-'||TRIM(C.FAXCLI), '') AS WHATSAPP ");
		sSQL.append("FROM VDCLIENTE C ");
		// The union gives up to two rows per client, one from sales and one from orders; the outer
		// grouping keeps one row per client with the later of the two dates.
		sSQL.append("LEFT JOIN ( ");
		sSQL.append("  SELECT U.CODEMPCL, U.CODFILIALCL, U.CODCLI, MAX(U.DTULTVENDA) AS DTULTVENDA FROM ( ");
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
		sSQL.append("  ) U GROUP BY U.CODEMPCL, U.CODFILIALCL, U.CODCLI ");
		sSQL.append(") UV ON (UV.CODEMPCL=C.CODEMP AND UV.CODFILIALCL=C.CODFILIAL AND UV.CODCLI=C.CODCLI) ");
		sSQL.append("WHERE C.CODEMP=? AND C.CODFILIAL=? ");
		// Only active clients of the current company and branch are listed.
		sSQL.append("AND C.ATIVOCLI='S' ");
		
		// The test uses the joined date, not the fallback, so clients who never bought always
		// pass. With 30 days, a last purchase exactly 30 days before today is included. The day
		// count is concatenated as an integer, not bound, so it adds no placeholder.
		if (txtDiasInativo.getVlrInteger() > 0) 
			sSQL.append("AND (UV.DTULTVENDA IS NULL OR UV.DTULTVENDA <= CURRENT_DATE - " + txtDiasInativo.getVlrInteger() + ") ");

		if (txtCodCli.getVlrInteger() > 0) 
			sSQL.append("AND C.CODCLI = ? ");
		
		// The name is wrapped in % on both sides and both sides are uppercased, so it is a
		// case-insensitive contains match.
		if (!txtRazCli.getVlrString().trim().equals("")) 
			sSQL.append("AND UPPER(C.RAZCLI) LIKE UPPER(?) ");

		// Matches the seller assigned to the client record, not the seller on the sales.
		if (txtCodVend.getVlrInteger() > 0) 
			sSQL.append("AND C.CODEMPVD=? AND C.CODFILIALVD=? AND C.CODVEND=? ");
		
		sSQL.append("ORDER BY C.RAZCLI ");

		Vector<Object> vLinha = null;

		try {
			
			ps = con.prepareStatement(sSQL.toString());
			
			// Bind order must follow the placeholder order in the text: last-value sale and order
			// lookups (company, branch each), sale subquery (company, branch), order subquery
			// (company, branch), client filter (company, branch), then the optional client code,
			// name pattern and seller triple. Adding a condition means adding its bind at the
			// matching point.
			ps.setInt(iparam++, Aplicativo.iCodEmp);
			ps.setInt(iparam++, ListaCampos.getMasterFilial("VDVENDA"));
			ps.setInt(iparam++, Aplicativo.iCodEmp);
			ps.setInt(iparam++, ListaCampos.getMasterFilial("VDPEDIDO"));
			ps.setInt(iparam++, Aplicativo.iCodEmp);
			ps.setInt(iparam++, ListaCampos.getMasterFilial("VDVENDA"));
			ps.setInt(iparam++, Aplicativo.iCodEmp);
			ps.setInt(iparam++, ListaCampos.getMasterFilial("VDPEDIDO"));
			ps.setInt(iparam++, Aplicativo.iCodEmp);
			ps.setInt(iparam++, ListaCampos.getMasterFilial("VDCLIENTE")); 
			
			if (txtCodCli.getVlrInteger() > 0) 
				ps.setInt(iparam++, txtCodCli.getVlrInteger());
			
			if (!txtRazCli.getVlrString().trim().equals("")) 
				ps.setString(iparam++, "%" + txtRazCli.getVlrString().trim() + "%");
			
			if (txtCodVend.getVlrInteger() > 0) {
				ps.setInt(iparam++, Aplicativo.iCodEmp);
				ps.setInt(iparam++, ListaCampos.getMasterFilial("VDVENDEDOR"));
				ps.setInt(iparam++, txtCodVend.getVlrInteger());
			}
			
			rs = ps.executeQuery();
			
			// The table is cleared only after the query succeeds; on an SQLException the previous
			// rows and count stay on screen.
			tbCliente.limpa();
			
			while (rs.next()) {
				
				vLinha = new Vector<Object>();
				vLinha.addElement(new StringDireita(String.valueOf(rs.getInt("CODCLI"))));
				vLinha.addElement(rs.getString("RAZCLI"));
				vLinha.addElement(rs.getString("NOMECLI"));
				// A date that is still NULL, with no purchase and no registration date, shows as
				// blank.
				vLinha.addElement(rs.getDate("DTULTVENDA")!=null?Funcoes.dateToStrDate(rs.getDate("DTULTVENDA")):"");
				// Qtd.Dias is computed in Java from the last date to the current moment, not taken
				// from the query.
				vLinha.addElement(new StringDireita(String.valueOf(Funcoes.getNumDias(Funcoes.sqlDateToDate(rs.getDate("DTULTVENDA")), (new Date()) ))));
				// getDouble reads SQL NULL as 0.0; the result is shown with 15 digits and 2
				// decimals.
				vLinha.addElement(new StringDireita(Funcoes.strDecimalToStrCurrency(15, 2, String.valueOf(rs.getDouble("VLRULTVENDA")))));
				vLinha.addElement(rs.getString("TELEFONE"));
				vLinha.addElement(rs.getString("CELULAR"));
				vLinha.addElement(rs.getString("WHATSAPP"));
				tbCliente.adicLinha(vLinha);
				iQtdCliInativos++;
			}
			
			txtQtdClientesInativos.setVlrInteger( iQtdCliInativos );
			
			// Ends the read transaction when the connection is not in auto-commit mode.
			if (!con.getAutoCommit())
				con.commit();
			
			rs.close();
			ps.close();
			
		} catch (SQLException err) {
			
			Funcoes.mensagemErro(null ,"Erro consultando Clientes inativos!\n" + err.getMessage(), true, con, err);
			err.printStackTrace();
			
		} finally {
			
			rs = null;
			ps = null;
			sSQL = null;
			vLinha = null;

		}

	}

	
	/**
	 * Order matters: the lookup needs the connection before montaTela wires it, and montaTabela
	 * needs the columns montaTela creates.
	 */
	public void setConexao(Connection cn) {

		super.setConexao(cn);
		lcVend.setConexao(cn);
		montaTela();
		montaTabela();

	}

	// *************************************************************************
	// Eventos
	// *************************************************************************

	public void actionPerformed(ActionEvent evt) {

		// btSair comes from adicBotaoSair in montaTela; closing disposes the window.
		if (evt.getSource() == btSair) {
		
			this.dispose();

		} else if (evt.getSource() == btExcel) {

			// Exports the rows currently in the table, so it reflects the last query and its
			// filters.
			Funcoes.geraTabToExcel("ClientesInativos.xls", tbCliente, "N");

		} else if (evt.getSource() == btPesquisar) {

			montaTabela();

		}

	}


	public void keyTyped(KeyEvent kevt) {
		
	}


	/**
	 * Each key pressed in the name field reruns the row search over the loaded rows; it does not
	 * query the database.
	 */
	public void keyPressed(KeyEvent kevt) {

		if (kevt.getSource() == txtRazCli) {
			
			pesqRazCli(((JTextFieldPad) kevt.getSource()).getText().trim());
		
		}

	}


	/**
	 * F2 in the table sends focus back to the name field for another search.
	 */
	public void keyReleased(KeyEvent kevt) {

		if (kevt.getSource() == tbCliente) {
			
			if (kevt.getKeyCode() == KeyEvent.VK_F2) {
				
				txtRazCli.requestFocus();
			
			}

		}

	}


	/**
	 * Entering the table selects the row whose code matches the code field, so a code typed before
	 * tabbing into the table is located.
	 */
	public void focusGained(FocusEvent fevt) {

		if (fevt.getSource() == tbCliente) {
			
			pesqCodCli(txtCodCli.getVlrString().trim());

		} 

	}


	/**
	 * Leaving the days or seller field applies those filters at once; code and name filters reach
	 * the database only through the search button or one of these refreshes.
	 */
	public void focusLost(FocusEvent fevt) {

		if ((fevt.getSource() == txtDiasInativo) || (fevt.getSource() == txtCodVend)) {
			
			montaTabela();
			
		} 

	}

}
