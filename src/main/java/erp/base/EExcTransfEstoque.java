/*
 * Swing child window for finding and deleting stock transfers between warehouses. The Buscar
 * button reads the transfer movement type from the preferences table, then queries exit rows of
 * that type within a date range. Each exit is paired with the entry row whose code is one higher,
 * and the table is filled with both codes in hidden columns. Excluir reads those hidden codes back
 * from the selected row, deletes both rows in one statement and commits only when exactly two rows
 * were removed. Every query runs on the inherited connection, which setConexao also hands to the
 * three lookup lists, so it must be set before either button is used.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.EFilho;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;

import org.freedom.bmps.Icone;
import org.freedom.componentes.GuardaCampo;
import org.freedom.componentes.JLabelPad;
import org.freedom.componentes.JPanelPad;
import org.freedom.componentes.JTextFieldFK;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;
import org.freedom.componentes.Tabela;

public class EExcTransfEstoque extends EFilho implements ActionListener {
	
	private static final long serialVersionUID = 1L;
	
	private JTextFieldPad txtDataIni = new JTextFieldPad(1, 10, 0);
	private JTextFieldPad txtDataFim = new JTextFieldPad(1, 10, 0);
	private JTextFieldPad txtCodProd = new JTextFieldPad(4, 10, 0);
	private JTextFieldFK txtDescProd = new JTextFieldFK(0, 40, 0);
	private JTextFieldPad txtCodAlmoxOrig = new JTextFieldPad(4, 8, 0);
	private JTextFieldFK txtDescAlmoxOrig = new JTextFieldFK(0, 40, 0);
	private JTextFieldPad txtCodAlmoxDest = new JTextFieldPad(4, 8, 0);
	private JTextFieldFK txtDescAlmoxDest = new JTextFieldFK(0, 40, 0);
	/**
	 * Each lookup list is bound to one code field and fills its description field. Origin and
	 * destination use separate instances over the same warehouse table, so the two codes resolve
	 * independently.
	 */
	private ListaCampos lcProduto = new ListaCampos(this);
	private ListaCampos lcAlmoxOrig = new ListaCampos(this);
	private ListaCampos lcAlmoxDest = new ListaCampos(this);
	private JButton btBuscar = new JButton("Buscar", Icone.novo("btPesquisa.gif"));
	private JButton btExcluir = new JButton("Excluir Selecionada", Icone.novo("btExcluir.gif"));
	
	private Tabela tabResultado = new Tabela();
	private JScrollPane spnResultado = new JScrollPane(tabResultado);
	private JPanelPad pinFiltros = new JPanelPad(620, 130);
	private JPanelPad pinResultado = new JPanelPad(JPanelPad.TP_JPANEL, new BorderLayout());
	
	/**
	 * These indexes are used both to build rows in buscar and to read them back in
	 * excluirSelecionada, so they must match the order of the adicColuna calls in montaTela.
	 * Indexes 5 and 6 are hidden but carry the keys needed for deletion.
	 */
	private static final int COL_DATA = 0;
	private static final int COL_PRODUTO = 1;
	private static final int COL_ALMOXORIG = 2;
	private static final int COL_ALMOXDEST = 3;
	private static final int COL_QTDE = 4;
	private static final int COL_CODMOVSAIDA = 5;
	private static final int COL_CODMOVENTRADA = 6;
	
	public EExcTransfEstoque() {
		
		super(true);
		setTitulo("Excluir Transferência de Produtos");
		setAtribos(10, 30, 665, 460);
		adicBotaoSair();
		
		montaListaCampos();
		montaTela();
	
	}
	
	/*********************************
	 * Monta as listas de campos FK
	 *********************************/
	private void montaListaCampos() {
		
		// Lista de produto
		lcProduto.add(new GuardaCampo(txtCodProd, "CodProd", "Cód.Produto", (byte) 1, false));
		lcProduto.add(new GuardaCampo(txtDescProd, "DescProd", "Descrição do Produto", (byte) -3, false));
		// Byte -3 marks the description as the field the lookup fills. The list is read-only, so
		// this screen never edits products through it.
		lcProduto.montaSql(false, "PRODUTO", "EQ");
		lcProduto.setReadOnly(true);
		lcProduto.setQueryCommit(false);
		// Linking the code field to the lookup makes a typed product code pull its description
		// into txtDescProd.
		txtCodProd.setTabelaExterna(lcProduto);
		txtCodProd.setFK(true);
		txtCodProd.setNomeCampo("CodProd");
		
		// Lista almoxarifado de origem
		lcAlmoxOrig.add(new GuardaCampo(txtCodAlmoxOrig, "CodAlmox", "Cód.Almox.", (byte) 1, false));
		lcAlmoxOrig.add(new GuardaCampo(txtDescAlmoxOrig, "DescAlmox", "Descrição do Almoxarifado", (byte) -3, false));
		lcAlmoxOrig.montaSql(false, "ALMOX", "EQ");
		lcAlmoxOrig.setReadOnly(true);
		lcAlmoxOrig.setQueryCommit(false);
		txtCodAlmoxOrig.setTabelaExterna(lcAlmoxOrig);
		txtCodAlmoxOrig.setFK(true);
		txtCodAlmoxOrig.setNomeCampo("CodAlmox");
		
		// Lista almoxarifado de destino
		lcAlmoxDest.add(new GuardaCampo(txtCodAlmoxDest, "CodAlmox", "Cód.Almox.", (byte) 1, false));
		lcAlmoxDest.add(new GuardaCampo(txtDescAlmoxDest, "DescAlmox", "Descrição do Almoxarifado", (byte) -3, false));
		lcAlmoxDest.montaSql(false, "ALMOX", "EQ");
		lcAlmoxDest.setReadOnly(true);
		lcAlmoxDest.setQueryCommit(false);
		txtCodAlmoxDest.setTabelaExterna(lcAlmoxDest);
		txtCodAlmoxDest.setFK(true);
		txtCodAlmoxDest.setNomeCampo("CodAlmox");
		
	}
	
	/*********************************
	 * Monta os componentes na tela
	 *********************************/
	private void montaTela() {
		
		Container c = getContentPane();
		c.setLayout(new BorderLayout());
		
		// =============== Painel de filtros ===============
		
		pinFiltros.adic(new JLabelPad("Data Inicial"), 7, 0, 90, 20);
		pinFiltros.adic(txtDataIni, 7, 20, 90, 20);
		pinFiltros.adic(new JLabelPad("Data Final"), 100, 0, 90, 20);
		pinFiltros.adic(txtDataFim, 100, 20, 90, 20);
		
		// Both dates default to today, so a search with no changes covers only the current day.
		txtDataIni.setVlrDate(new Date());
		txtDataFim.setVlrDate(new Date());
		
		pinFiltros.adic(new JLabelPad("Cód.Produto"), 7, 45, 80, 20);
		pinFiltros.adic(txtCodProd, 7, 65, 80, 20);
		pinFiltros.adic(new JLabelPad("Descrição do Produto"), 90, 45, 250, 20);
		pinFiltros.adic(txtDescProd, 90, 65, 250, 20);
		pinFiltros.adic(new JLabelPad("Alm.Origem"), 350, 45, 80, 20);
		pinFiltros.adic(txtCodAlmoxOrig, 350, 65, 80, 20);
		
		pinFiltros.adic(new JLabelPad("Alm.Destino"), 440, 45, 80, 20);
		pinFiltros.adic(txtCodAlmoxDest, 440, 65, 80, 20);
		
		pinFiltros.adic(btBuscar, 530, 55, 110, 30);
		
		// =============== Painel de resultado ===============
		
		tabResultado.adicColuna("Data");
		tabResultado.adicColuna("Produto");
		tabResultado.adicColuna("Almox.Origem");
		tabResultado.adicColuna("Almox.Destino");
		tabResultado.adicColuna("Qtde");
		tabResultado.adicColuna("CodMovSaida");
		tabResultado.adicColuna("CodMovEntrada");
		
		// Only the five visible columns get widths. The two movement-code columns are hidden but
		// still hold values that excluirSelecionada reads.
		tabResultado.setTamColuna(80, COL_DATA);
		tabResultado.setTamColuna(260, COL_PRODUTO);
		tabResultado.setTamColuna(120, COL_ALMOXORIG);
		tabResultado.setTamColuna(120, COL_ALMOXDEST);
		tabResultado.setTamColuna(70, COL_QTDE);
		tabResultado.setColunaInvisivel(COL_CODMOVSAIDA);
		tabResultado.setColunaInvisivel(COL_CODMOVENTRADA);
		
		pinResultado.add(spnResultado, BorderLayout.CENTER);
		pinResultado.add(btExcluir, BorderLayout.SOUTH);
		
		// =============== Monta tela ===============
		
		c.add(pinFiltros, BorderLayout.NORTH);
		c.add(pinResultado, BorderLayout.CENTER);
		
		btBuscar.addActionListener(this);
		btExcluir.addActionListener(this);
		
	}
	
	/***************************************************************
	 * Método para pegar o código do tipo de movimentação para 
	 * transferência entre almoxarifados (CODTIPOMOV10 do PREFERE1)
	 ***************************************************************/
	private int getTipoMov() {
		// Stays 0 when no preference row exists or the query fails, and buscar treats 0 as the
		// type not being configured.
		int iRetorno = 0;
		StringBuffer sSQL = new StringBuffer();
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try {
			sSQL.append("SELECT CODTIPOMOV10 ");
			sSQL.append("FROM SGPREFERE1 WHERE CODEMP=? AND CODFILIAL=?");
			ps = con.prepareStatement(sSQL.toString());
			ps.setInt(1, Aplicativo.iCodEmp);
			// The filial here comes from getMasterFilial for the preferences table, while the
			// searches and deletes use Aplicativo.iCodFilial.
			ps.setInt(2, ListaCampos.getMasterFilial("SGPREFERE1"));
			rs = ps.executeQuery();
			
			if (rs.next()) {
				iRetorno = rs.getInt("CODTIPOMOV10");
			}
			rs.close();
			ps.close();
			
			// When auto-commit is off, committing ends the read transaction opened by the query.
			if (!con.getAutoCommit()) {
				con.commit();
			}
		} catch (SQLException err) {
			err.printStackTrace();
			Funcoes.mensagemErro(this, "Erro ao carregar a tabela PREFERE1!\n" + err.getMessage(), true, con, err);
			rs = null;
			ps = null;
		} finally {
			rs = null;
			ps = null;
		}
		
		return iRetorno;
	}
	
	/***************************************************************
	 * Método para buscar as transferências entre almoxarifados no 
	 * período indicado. Os filtros de produto e almoxarifados são 
	 * opcionais -- caso não sejam informados, todos serão retornados.
	 ***************************************************************/
	private void buscar() {
		// Both dates must be filled; otherwise the else branch only shows a message and nothing is
		// queried.
		if (!"".equals(txtDataIni.getVlrString())
			&& !"".equals(txtDataFim.getVlrString())) {

			// The type is read again on every search, so a changed preference applies without
			// reopening the window.
			int iTipoMov = getTipoMov();
			if (iTipoMov == 0) {
				Funcoes.mensagemInforma(this,
					"Código do Tipo de movimento para transferência entre Almoxarifados é requerido!\n"
						+ " Informe em Preferências Gerais=>Estoque!");
				return;
			}

			// The table is cleared before the query runs, so a failed query leaves it empty rather
			// than showing stale rows.
			tabResultado.limpa();
			StringBuilder sql = new StringBuilder();
			sql.append("SELECT S.CODMOVPROD CODMOVSAIDA, E.CODMOVPROD CODMOVENTRADA, S.DTMOVPROD, ");
			sql.append("S.CODPROD, PR.DESCPROD, ");
			sql.append("S.CODALMOX CODALMOXORIG, AO.DESCALMOX DESCALMOXORIG, ");
			sql.append("E.CODALMOX CODALMOXDEST, AD.DESCALMOX DESCALMOXDEST, ");
			sql.append("S.QTDMOVPROD ");
			
			// Pega a movimentação de saída
			sql.append("FROM EQMOVPROD S ");
			
			// Pega a movimentação de entrada referente à saída
			sql.append("INNER JOIN EQMOVPROD E ON E.CODEMP=S.CODEMP AND E.CODFILIAL=S.CODFILIAL AND E.CODMOVPROD=S.CODMOVPROD+1 ");
			sql.append("AND E.TIPOMOVPROD='E' AND E.CODTIPOMOV=S.CODTIPOMOV AND E.CODPROD=S.CODPROD AND E.DTMOVPROD=S.DTMOVPROD AND E.QTDMOVPROD=S.QTDMOVPROD ");
			
			// Pega as informações de produto (descrição)
			sql.append("INNER JOIN EQPRODUTO PR ON PR.CODEMP=S.CODEMPPD AND PR.CODFILIAL=S.CODFILIALPD AND PR.CODPROD=S.CODPROD ");
			
			// Pega as informações de almoxarifado de origem (descrição)
			sql.append("INNER JOIN EQALMOX AO ON AO.CODEMP=S.CODEMPAX AND AO.CODFILIAL=S.CODFILIALAX AND AO.CODALMOX=S.CODALMOX ");
			
			// Pega as informações de almoxarifado de destino (descrição)
			sql.append("INNER JOIN EQALMOX AD ON AD.CODEMP=E.CODEMPAX AND AD.CODFILIAL=E.CODFILIALAX AND AD.CODALMOX=E.CODALMOX ");
			
			// Condições base
			sql.append("WHERE S.CODEMP=? AND S.CODFILIAL=? AND S.TIPOMOVPROD='S' AND S.CODTIPOMOV=? ");
			sql.append("AND S.DTMOVPROD BETWEEN ? AND ? ");
			
			// Condições opcionais (produto e almoxarifados)
			if (txtCodProd.getVlrInteger().intValue() > 0) {
				sql.append("AND S.CODPROD=? ");
			}
			if (txtCodAlmoxOrig.getVlrInteger().intValue() > 0) {
				sql.append("AND S.CODALMOX=? ");
			}
			if (txtCodAlmoxDest.getVlrInteger().intValue() > 0) {
				sql.append("AND E.CODALMOX=? ");
			}
			// Newest transfers come first, and transfers on the same day are ordered by descending
			// exit code.
			sql.append("ORDER BY S.DTMOVPROD DESC, S.CODMOVPROD DESC");

			try {
				PreparedStatement ps = con.prepareStatement(sql.toString());
				// Parameters are bound in the same order the placeholders were appended. The three
				// optional checks repeat the ones above exactly, so changing one of them means
				// changing its twin as well.
				int iparam = 1;
				ps.setInt(iparam++, Aplicativo.iCodEmp);
				ps.setInt(iparam++, Aplicativo.iCodFilial);
				ps.setInt(iparam++, iTipoMov);
				ps.setDate(iparam++, Funcoes.dateToSQLDate(txtDataIni.getVlrDate()));
				ps.setDate(iparam++, Funcoes.dateToSQLDate(txtDataFim.getVlrDate()));
				if (txtCodProd.getVlrInteger().intValue() > 0) {
					ps.setInt(iparam++, txtCodProd.getVlrInteger());
				}
				if (txtCodAlmoxOrig.getVlrInteger().intValue() > 0) {
					ps.setInt(iparam++, txtCodAlmoxOrig.getVlrInteger());
				}
				if (txtCodAlmoxDest.getVlrInteger().intValue() > 0) {
					ps.setInt(iparam++, txtCodAlmoxDest.getVlrInteger());
				}
				
				ResultSet rs = ps.executeQuery();
				
				// Preenche cada linha da tabela de resultado com os dados obtidos
				while (rs.next()) {
					// The length 7 covers indexes COL_DATA (0) through COL_CODMOVENTRADA (6).
					Object[] linha = new Object[7 /*sempre 7 colunas*/];					
					linha[COL_DATA] = Funcoes.dateToStrDate(rs.getDate("DTMOVPROD"));					
					// Cells show "code - description", for example 12 and "PARAFUSO " become "12 -
					// PARAFUSO". Trimming removes the padding the database returns.
					linha[COL_PRODUTO] = rs.getInt("CODPROD") + " - " + rs.getString("DESCPROD").trim();
					linha[COL_ALMOXORIG] = rs.getInt("CODALMOXORIG") + " - " + rs.getString("DESCALMOXORIG").trim();
					linha[COL_ALMOXDEST] = rs.getInt("CODALMOXDEST") + " - " + rs.getString("DESCALMOXDEST").trim();					
					// The quantity is kept as a BigDecimal, so the table shows the stored
					// precision.
					linha[COL_QTDE] = rs.getBigDecimal("QTDMOVPROD");
					linha[COL_CODMOVSAIDA] = rs.getInt("CODMOVSAIDA");
					linha[COL_CODMOVENTRADA] = rs.getInt("CODMOVENTRADA");
					
					tabResultado.adicLinha(linha);
				}
				rs.close();
				ps.close();

				if (!con.getAutoCommit()) {
					con.commit();
				}
				
			} catch (Exception err) {
				// Any error shows a message with the database detail. Rows added before the
				// failure stay in the table.
				Funcoes.mensagemErro(this, "Erro ao buscar transferências!\n" + err.getMessage(), true, con, err);
				err.printStackTrace();
			}
			
		} else {
			Funcoes.mensagemInforma(this, "Informe o período (Data Inicial e Data Final)!");
		}
	}
	
	/****************************************************************
	 * Método para excluir a transferência selecionada na lista,
	 * removendo as duas linhas (saída e entrada) da EQMOVPROD.
	 ****************************************************************/
	private void excluirSelecionada() {
		// A negative index means no row is selected.
		int iLin = tabResultado.getLinhaSel();
		if (iLin < 0) {
			Funcoes.mensagemInforma(this, "Selecione uma transferência na lista para excluir!");
			return;
		}

		// Carrega as informações da linha (para mostrar na confirmação)
		String sData = String.valueOf(tabResultado.getValor(iLin, COL_DATA));
		String sProduto = String.valueOf(tabResultado.getValor(iLin, COL_PRODUTO));
		String sOrig = String.valueOf(tabResultado.getValor(iLin, COL_ALMOXORIG));
		String sDest = String.valueOf(tabResultado.getValor(iLin, COL_ALMOXDEST));
		String sQtde = String.valueOf(tabResultado.getValor(iLin, COL_QTDE));
		// The codes were stored as Integer objects, so they are read back through String.valueOf
		// and parsed.
		int iCodMovSaida = Integer.parseInt(String.valueOf(tabResultado.getValor(iLin, COL_CODMOVSAIDA)));
		int iCodMovEntrada = Integer.parseInt(String.valueOf(tabResultado.getValor(iLin, COL_CODMOVENTRADA)));
		
		String sMsg = "Confirma exclusão desta transferência? Os saldos de estoque serão revertidos.\n\n"
			+ "Data: " + sData + "\n"
			+ "Produto: " + sProduto + "\n"
			+ "De: " + sOrig + "\n"
			+ "Para: " + sDest + "\n"
			+ "Quantidade: " + sQtde;
		
		// Any answer other than Yes, including closing the dialog, cancels without touching the
		// database.
		if (Funcoes.mensagemConfirma(this, sMsg) != JOptionPane.YES_OPTION) {
			return;
		}

		PreparedStatement ps = null;
		try {
			// A single DELETE removes the exit and entry rows together, filtered by company and
			// filial and by both codes.
			ps = con.prepareStatement(
				"DELETE FROM EQMOVPROD WHERE CODEMP=? AND CODFILIAL=? AND CODMOVPROD IN (?,?)");
			ps.setInt(1, Aplicativo.iCodEmp);
			ps.setInt(2, Aplicativo.iCodFilial);
			ps.setInt(3, iCodMovSaida);
			ps.setInt(4, iCodMovEntrada);
			
			int iAfetadas = ps.executeUpdate();
			ps.close();

			// Exactly two rows must be deleted. For example, if the entry row was already removed
			// elsewhere, this count is 1 and the deletion is rolled back, but only when
			// auto-commit is off.
			if (iAfetadas != 2) {
				if (!con.getAutoCommit()) {
					con.rollback();
				}
				Funcoes.mensagemErro(this,
					"Não foi possível localizar as duas linhas da transferência "
						+ "(esperado 2, encontrado " + iAfetadas + ") -- exclusão cancelada.");
				return;
			}

			if (!con.getAutoCommit()) {
				con.commit();
			}
			
			Funcoes.mensagemInforma(this, "Transferência excluída e saldos revertidos com sucesso!");
			// The row leaves the table only after the commit, so the list matches what was
			// actually removed.
			tabResultado.tiraLinha(iLin);
			
		} catch (SQLException err) {
			// The rollback has its own try block, so a failure to roll back does not hide the
			// original error message below.
			try {
				if (!con.getAutoCommit()) {
					con.rollback();
				}
			} catch (SQLException e2) {
				e2.printStackTrace();
			}
			
			Funcoes.mensagemErro(this, "Erro ao excluir a transferência!\n" + err.getMessage(), true, con, err);
			err.printStackTrace();
		}
	}
	
	@Override
	public void setConexao(Connection cn) {
		// Passing the connection to the three lookup lists lets typed codes resolve their
		// descriptions.
		super.setConexao(cn);
		lcProduto.setConexao(cn);
		lcAlmoxOrig.setConexao(cn);
		lcAlmoxDest.setConexao(cn);
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		// Both buttons register this window as their listener in montaTela, and the event source
		// decides which action runs.
		if (e.getSource() == btBuscar) {
			buscar();
		} else if (e.getSource() == btExcluir) {
			excluirSelecionada();
		}
	}
}
