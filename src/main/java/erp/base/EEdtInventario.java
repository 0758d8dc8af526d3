/*
 * Screen for reviewing and correcting the stock counts of one inventory date, keyed by the date
 * typed in txtDatainv. carregaGridManut joins EQPRODUTO with EQINVPROD for that date and fills
 * tabManut, narrowed by the filter fields and check boxes. The user edits quantity and cost in the
 * grid, marks rows in the "Sel." column, and then saves, deletes, zeroes or evens out negative
 * quantities. The grid is the shared state: column 11 holds the EQINVPROD code and column 12 the
 * mark, and these key every UPDATE and DELETE together with company, branch and date. Every write
 * path reloads the grid afterwards, which clears all marks.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.EFilho;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JScrollPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.freedom.acao.CarregaEvent;
import org.freedom.acao.CarregaListener;
import org.freedom.bmps.Icone;
import org.freedom.componentes.GuardaCampo;
import org.freedom.componentes.JCheckBoxPad;
import org.freedom.componentes.JComboBoxPad;
import org.freedom.componentes.JLabelPad;
import org.freedom.componentes.JPanelPad;
import org.freedom.componentes.JTabbedPanePad;
import org.freedom.componentes.JTextFieldFK;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;
import org.freedom.componentes.Tabela;

/**
 * Of the listener methods, only actionPerformed and focusLost do any work; the CarregaListener and
 * ChangeListener methods are empty.
 */
public class EEdtInventario extends EFilho implements ActionListener, CarregaListener, ChangeListener, FocusListener {
	
	private static final long serialVersionUID = 1L;
	
	private int casasDec = Aplicativo.casasDec;

	/**
	 * Field initializers run in textual order, so casasDecFin is already set when the three total
	 * fields below read it for their decimal places.
	 */
	private int casasDecFin = Aplicativo.casasDecFin;
	
	private JTabbedPanePad tpn = new JTabbedPanePad();

	private Tabela tabManut = new Tabela();
	
	private JScrollPane spnManut = new JScrollPane(tabManut);
	
	private JPanelPad pnTabManut = new JPanelPad(JPanelPad.TP_JPANEL, new BorderLayout());
	
	private JPanelPad pinBotoesManut = new JPanelPad(40, 130);
	
	private JPanelPad pinManut = new JPanelPad(500, 155);
	
	private JPanelPad pnManut = new JPanelPad(JPanelPad.TP_JPANEL, new BorderLayout());
	
	private JTextFieldPad txtDescProd = new JTextFieldPad(0, 100, 0);
	
	/**
	 * Sum of quantity times cost over every row of the last load, whether or not the row is
	 * marked.
	 */
	private JTextFieldFK txtVlrTotSel = new JTextFieldFK(8, 15, casasDecFin);
	
	private JTextFieldFK txtVlrTotNegSel = new JTextFieldFK(8, 15, casasDecFin);
	
	/**
	 * Sum of the negative quantities from the last load; ajustarQtdNeg reads this value, and edits
	 * made after loading do not change it.
	 */
	private JTextFieldFK txtQtdTotNegSel = new JTextFieldFK(8, 15, casasDecFin);
	
	private JTextFieldPad txtCodFiscPesq = new JTextFieldPad(0, 13, 0);

	private JTextFieldFK txtDescFiscPesq = new JTextFieldFK(0, 50, 0);
	
	private JTextFieldPad txtCodGrupPesq = new JTextFieldPad(0, 14, 0);

	private JTextFieldFK txtDescGrupPesq = new JTextFieldFK(0, 50, 0);
	
	private JTextFieldPad txtCodLinhaPesq = new JTextFieldPad(4, 5, 0);

	private JTextFieldFK txtDescLinhaPesq = new JTextFieldFK(0, 50, 0);
	
	/**
	 * Supplies DATAINVP to the query and to every UPDATE and DELETE, so it must hold a date before
	 * any load or write.
	 */
	private JTextFieldPad txtDatainv = new JTextFieldPad(1, 10, 0);  

	private JComboBoxPad rgTipoProd = null;
	
	private JButton btEditManut = new JButton(Icone.novo("btEditar.gif"));
	
	private JButton btAjustQtdNeg = new JButton(Icone.novo("btAtendimentos.gif"));

	private JButton btSalvar = new JButton(Icone.novo("btSalvar.gif"));
	
	private JButton btNovoManut = new JButton(Icone.novo("btNovo.gif"));
	
	private JButton btExcluirManut = new JButton(Icone.novo("btExcluir.gif"));
	
	private JButton btExcZerados = new JButton(Icone.novo("btExcluir.gif"));
	
	private JButton btExcSelecionados = new JButton(Icone.novo("btExcluir.gif"));
	
	private JButton btImprimir = new JButton(Icone.novo("btImprimeOrc.gif"));
	
	private JButton btSair = new JButton("Sair", Icone.novo("btSair.gif"));
	
	private JButton btCarregaGridManut = new JButton(Icone.novo("btExecuta.gif"));
	
	private JButton btSelTodos = new JButton(Icone.novo("btTudo.gif"));
	
	private JButton btZeraQtdProd = new JButton(Icone.novo("btCQ.gif"));
	
	private JButton btExcel = new JButton(Icone.novo("btExcel1.png"));
	
	private JCheckBoxPad cbSoItensSemCusto = new JCheckBoxPad("Somente itens sem Custo", "S", "N" );
	
	private JCheckBoxPad cbSoItensSemClF = new JCheckBoxPad("Somente itens sem Cl.Fiscal", "S", "N" );

	private JCheckBoxPad cbSoItensNeg = new JCheckBoxPad("Somente itens negativos", "S", "N" );
	
	private JLabelPad lbPesquisar = new JLabelPad();
	
	private boolean bBuscaAtual = true;
	
	private boolean bSelecionados = false;
	
	/**
	 * Read-only lookups behind the code fields of the search panel; setConexao gives them the
	 * connection they query with.
	 */
	private ListaCampos lcFiscPesq = new ListaCampos(this, "FC");
		
	private ListaCampos lcGrupPesq  = new ListaCampos(this, "GP"); 
	
	private ListaCampos lcLinhaProd= new ListaCampos(this,"LP");
	
	private ListaCampos lcLinhaProdPesq= new ListaCampos(this,"LP");
	
	public EEdtInventario() {
		
		super(false);
		setTitulo("Manutenção de Inventários");
		setAtribos(5, 5, 1080, 695);
		
		// Configurando atributos do lcFiscPesq, txtCodFiscPesq e txtDescFiscPesq.

		lcFiscPesq.add(new GuardaCampo(txtCodFiscPesq, "CodFisc", "Cód.c.fisc.", (byte) 1, true));
		lcFiscPesq.add(new GuardaCampo(txtDescFiscPesq, "DescFisc", "Descrição da classificação fiscal", (byte) -3, false));
		lcFiscPesq.montaSql(false, "CLFISCAL", "LF");
		lcFiscPesq.setReadOnly(true);
		lcFiscPesq.setQueryCommit(false);
		txtCodFiscPesq.setTabelaExterna(lcFiscPesq);
		txtCodFiscPesq.setFK(true);
		txtCodFiscPesq.setNomeCampo("CodFisc");
		txtDescFiscPesq.setSize(380, 20);
		
		// Configurando atributos do lcGrupPesq, txtCodGrupPesq e txtDescGrupPesq.

		lcGrupPesq.add(new GuardaCampo(txtCodGrupPesq, "CodGrup", "Cód.grupo", (byte) 1, true));
		lcGrupPesq.add(new GuardaCampo(txtDescGrupPesq, "DescGrup", "Descrição do grupo", (byte) -3, false));
		lcGrupPesq.montaSql(false, "GRUPO", "EQ");
		lcGrupPesq.setReadOnly(true);
		lcGrupPesq.setQueryCommit(false);
		txtCodGrupPesq.setTabelaExterna(lcGrupPesq);
		txtCodGrupPesq.setFK(true);
		txtCodGrupPesq.setNomeCampo("CodGrup");
		txtDescGrupPesq.setSize(350, 20);
		
		
		// Configurando atributos do lcLinhaProdPesq, txtCodLinhaPesq e txtDescLinhaPesq.
		
		lcLinhaProdPesq.add(new GuardaCampo(txtCodLinhaPesq,"CodLinha","Cód.Linha",(byte) 1,false));
		lcLinhaProdPesq.add(new GuardaCampo(txtDescLinhaPesq, "DescLinha", "Descrição da Linha", (byte) -3, false));
		lcLinhaProdPesq.montaSql(false,"LINHAPROD", "EQ");
		lcLinhaProdPesq.setReadOnly(true);
		lcLinhaProdPesq.setQueryCommit(false);
		txtCodLinhaPesq.setTabelaExterna(lcLinhaProdPesq);		
		txtCodLinhaPesq.setFK(true);
		txtCodLinhaPesq.setNomeCampo("CodLinha");
		txtDescLinhaPesq.setSize(350,20);
		
		btCarregaGridManut.setToolTipText("Carregar produtos");
		btSelTodos.setToolTipText("Selecionar Todos");
		btZeraQtdProd.setToolTipText("Zerar quantidade dos itens selecionados");
		btSalvar.setToolTipText("Salvar tabela");	
		btNovoManut.setToolTipText("Novo");
		btExcluirManut.setToolTipText("Excluir item selecionado");
		btExcZerados.setToolTipText("Excluir itens zerados");
		btExcSelecionados.setToolTipText("Excluir itens selecionados");
		btSair.setToolTipText("Sair");
		btExcel.setToolTipText( "Exporta para formato Excel" );
		btAjustQtdNeg.setToolTipText("Ajustar quantidades negativas");

		Container c = getContentPane();
		c.setLayout(new BorderLayout());
		
		c.add(pnRod, BorderLayout.SOUTH);
		c.add(tpn, BorderLayout.CENTER);
		
		btSair.setPreferredSize(new Dimension(90,40));
		
		pnRod.setBorder(BorderFactory.createEtchedBorder());
		pnRod.setPreferredSize(new Dimension(500,42));
		pnRod.add(btSair, BorderLayout.EAST);
		btSair.addActionListener(this);

		tpn.addTab("Manutenção", pnManut);
		
		pnManut.add(pinManut, BorderLayout.NORTH);
		
		pnTabManut.add(pinBotoesManut, BorderLayout.EAST);
		pnTabManut.add(spnManut, BorderLayout.CENTER);
		
		pnManut.add(pnTabManut, BorderLayout.CENTER);
		
		// The column order is fixed by the literal indexes used throughout: 9 quantity, 10 cost,
		// 11 EQINVPROD code, 12 mark. Inserting or moving a column breaks every getValor and
		// setValor call.
		tabManut.adicColuna("Código");
		tabManut.adicColuna("Referência");
		tabManut.adicColuna("Cód.Fábrica");
		tabManut.adicColuna("Cód.Barras");
		tabManut.adicColuna("Descrição do Produto");
		tabManut.adicColuna("Unidade");
		tabManut.adicColuna("Cl.Fiscal");
		tabManut.adicColuna("Grupo");
		tabManut.adicColuna("Linha");
		tabManut.adicColuna("Quantidade");
		tabManut.adicColuna("Preço Custo");
		tabManut.adicColuna("Cód.Inv.");
		tabManut.adicColuna("Sel.");
		
		tabManut.setTamColuna(60, 0);
		tabManut.setTamColuna(80, 1);
		tabManut.setTamColuna(100, 2);
		tabManut.setTamColuna(110,3);
		tabManut.setTamColuna(350, 4);
		tabManut.setTamColuna(60, 5);
		tabManut.setTamColuna(100, 6);
		tabManut.setTamColuna(70, 7);
		tabManut.setTamColuna(60, 8);
		tabManut.setTamColuna(85, 9);
		tabManut.setTamColuna(85, 10);
		tabManut.setTamColuna(80, 11);
		tabManut.setTamColuna(35, 12);
		// Only quantity (9), cost (10) and the mark (12) can be edited; the key in column 11 stays
		// read-only because salvar and the deletes rely on it.
		tabManut.setColunaEditavel(0, false);
		tabManut.setColunaEditavel(1, false);
		tabManut.setColunaEditavel(2, false);
		tabManut.setColunaEditavel(3, false);
		tabManut.setColunaEditavel(4, false);
		tabManut.setColunaEditavel(5, false);
		tabManut.setColunaEditavel(6, false);
		tabManut.setColunaEditavel(7, false);
		tabManut.setColunaEditavel(8, false);		
		tabManut.setColunaEditavel(9, true);
		tabManut.setColunaEditavel(10, true);
		tabManut.setColunaEditavel(11, false);
		tabManut.setColunaEditavel(12, true);
		
		Vector<String> vLabs2 = new Vector<String>();
		Vector<String> vVals2 = new Vector<String>();
		
		vLabs2.addElement("Comércio");
		vLabs2.addElement("Serviço");
		vLabs2.addElement("Fabricação");
		vLabs2.addElement("Mat.Prima");
		vLabs2.addElement("Mat.prima/Com.");
		vLabs2.addElement("Embalagem");
		vLabs2.addElement("Patrimônio");
		vLabs2.addElement("Consumo");
		vLabs2.addElement("Manut.Veículo");
		vLabs2.addElement("Manut.Equipamentos");
		vLabs2.addElement("Manut.Imóveis");
		vLabs2.addElement("Mat.Escritório");
		vLabs2.addElement("Desp.Diversas");
		vLabs2.addElement("Bonif./Brinde");
		vLabs2.addElement("Perda");
		vLabs2.addElement("Todos");

		vVals2.addElement("P");
		vVals2.addElement("S");
		vVals2.addElement("F");
		vVals2.addElement("M");
		vVals2.addElement("N");
		vVals2.addElement("E");
		vVals2.addElement("O");
		vVals2.addElement("C");
		vVals2.addElement("V");
		vVals2.addElement("Q");
		vVals2.addElement("I");
		vVals2.addElement("L");
		vVals2.addElement("D");
		vVals2.addElement("B");
		vVals2.addElement("R");
		vVals2.addElement("T");
		
		rgTipoProd = new JComboBoxPad(vLabs2, vVals2, 0, 1, 0);
		rgTipoProd.setVlrString("P");
		
		//Montando painel de pesquisa do produto
		lbPesquisar.setBorder(BorderFactory.createTitledBorder("Pesquisar por:"));
		pinManut.adic(lbPesquisar, 2, 1,740, 150);
		pinManut.adic(new JLabelPad("Descrição do Produto"), 12, 20, 420, 20);
		pinManut.adic(txtDescProd, 12, 40, 420, 20);
		pinManut.adic(new JLabelPad("Grupo"), 12, 60, 110, 20);
		pinManut.adic(txtCodGrupPesq, 12, 80, 110, 20);
		pinManut.adic(new JLabelPad("Descrição do Grupo"), 125, 60, 180, 20);
		pinManut.adic(txtDescGrupPesq, 125, 80, 180, 20);
		txtCodGrupPesq.setRequerido(false);
		pinManut.adic(new JLabelPad("Linha"), 12, 100, 110, 20);
		pinManut.adic(txtCodLinhaPesq, 12, 120, 110, 20);
		pinManut.adic(new JLabelPad("Descrição da Linha"), 125, 100, 180, 20);
		pinManut.adic(txtDescLinhaPesq, 125, 120, 180, 20);
		pinManut.adic(new JLabelPad("Cl.Fiscal"), 440, 20, 110, 20);
		pinManut.adic(txtCodFiscPesq, 440, 40, 110, 20);
		pinManut.adic(new JLabelPad("Descrição da Cl.Fiscal"), 553, 20, 180, 20);
		pinManut.adic(txtDescFiscPesq, 553, 40, 180, 20);
		txtCodFiscPesq.setRequerido(false);
		pinManut.adic(new JLabelPad("Inventário"), 440, 60, 110, 20);
		pinManut.adic(txtDatainv, 440, 80, 110, 20);
		pinManut.adic(new JLabelPad("Valor Itens selecionados"), 553, 60, 180, 20);
		pinManut.adic(txtVlrTotSel, 553, 80, 180, 20);
		txtDatainv.setRequerido(true);
		pinManut.adic(new JLabelPad("Qtd.negativos"), 440, 100, 110, 20);
		pinManut.adic(txtQtdTotNegSel, 440, 120, 110, 20);
		pinManut.adic(new JLabelPad("Vlr It.negativos"), 553, 100, 180, 20);
		pinManut.adic(txtVlrTotNegSel,553,120,180,20);
		pinManut.adic(cbSoItensSemCusto, 779, 60, 200, 20);
		pinManut.adic(cbSoItensSemClF, 779, 80, 200, 20);
		pinManut.adic(cbSoItensNeg,779,100,200,20);
		// Starting every box at "N" means a first load adds none of their extra conditions.
		cbSoItensSemCusto.setVlrString( "N" );
		cbSoItensSemClF.setVlrString( "N" );
		cbSoItensNeg.setVlrString("N");
		pinManut.adic(btCarregaGridManut, 779, 7, 40, 40);
		pinManut.adic(btSelTodos, 824, 7, 40, 40);
		pinManut.adic(btZeraQtdProd, 869, 7, 40, 40);
		pinManut.adic(btSalvar,914, 7, 40, 40);
		pinManut.adic(btExcel, 959, 7, 40, 40);
		pinManut.adic(btAjustQtdNeg,1004,7,40,40);
		pinManut.adic(btExcZerados, 1049, 7, 40, 40);		
		pinManut.adic(btExcSelecionados, 1094, 7, 40, 40);
		
		pinBotoesManut.adic(btNovoManut, 3, 3, 30, 30);
		pinBotoesManut.adic(btExcluirManut, 3, 33, 30, 30);
		
		btCarregaGridManut.addActionListener(this);
		btSelTodos.addActionListener(this);
		btZeraQtdProd.addActionListener(this);
		btSalvar.addActionListener(this);
		btEditManut.addActionListener(this);
		btNovoManut.addActionListener(this);
		btExcluirManut.addActionListener(this);
		btImprimir.addActionListener(this);
		btExcel.addActionListener( this );
		btAjustQtdNeg.addActionListener(this);
		btExcZerados.addActionListener(this);
		btExcSelecionados.addActionListener(this);
		
		tpn.addChangeListener(this);

		// focusLost reloads the grid when one of these fields loses focus with text in it.
		txtDescProd.addFocusListener(this);
		txtCodFiscPesq.addFocusListener(this);
		txtCodGrupPesq.addFocusListener(this);
		txtCodLinhaPesq.addFocusListener(this);
		txtDatainv.addFocusListener(this);
		
		// A double click selects in any column, and a single click selects unless the click lands
		// in column 1 or in the "Sel." check box (column 12), which toggles it.
		tabManut.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent mevt) { 
					// Clicks here only ever set the mark to true. A marked row stays marked until
					// its box is unticked or the grid is reloaded.
					if ((mevt.getSource()==tabManut) && (mevt.getClickCount()==2)) {
						
						tabManut.setValor(new Boolean(true), tabManut.getLinhaSel(),12);
						bSelecionados = true;
					}
					else if ((mevt.getSource()==tabManut) && (mevt.getClickCount()==1)) {
						if ((tabManut.getSelectedColumn() != 1) && (tabManut.getSelectedColumn() != 12)) {
							tabManut.setValor(new Boolean(true), tabManut.getLinhaSel(),12);
							bSelecionados = true;
						}
					}
			}
			public void mousePressed(MouseEvent mevt) { }
			public void mouseReleased(MouseEvent mevt) { }
			public void mouseEntered(MouseEvent mevt) { }
			public void mouseExited(MouseEvent mevt) { }
		});

	}
		
	/**
	 * Loads the grid from the current field values alone; the argument plays no part in the query.
	 */
	private void carregaGridManut(boolean bAplicFiltros) {
				
		// With no date, the method returns before anything is cleared, so the grid and totals keep
		// their earlier contents.
		if ((txtDatainv.getVlrString()).length() == 0) {
			Funcoes.mensagemInforma(this, "Não foi informado a data do inventário! ");  
			return;
		}
		
		PreparedStatement ps = null;
		ResultSet rs = null;
		StringBuffer sSQL = new StringBuffer();
		StringBuffer sWhereManut = new StringBuffer();
		StringBuffer sWhereStatus = new StringBuffer();
		// Totals are reset before the query so they describe only the rows about to be loaded.
		txtVlrTotSel.setVlrBigDecimal(new BigDecimal("0"));
		txtVlrTotNegSel.setVlrBigDecimal(new BigDecimal("0"));
		txtQtdTotNegSel.setVlrBigDecimal(new BigDecimal("0"));
		
		// Bind index: slots 1 to 3 are always company, branch and date. Optional filters take the
		// next slots in the same order they are appended below. For example, with only a
		// description and a group filled, the description binds to 4 and the group to 5.
		int ind = 1;
		
		// The value is bound with a trailing "%", so this is a prefix match: "PAR" matches
		// "PARAFUSO".
		if (!txtDescProd.getVlrString().trim().equals(""))
			sWhereManut.append("AND P.DESCPROD LIKE ? ");
		
		if (!txtCodGrupPesq.getVlrString().trim().equals(""))
			sWhereManut.append("AND P.CODGRUP=? ");
		
		if (!txtCodLinhaPesq.getVlrString().trim().equals(""))
			sWhereManut.append("AND P.CODLINHAPROD=? ");
			
		if (!txtCodFiscPesq.getVlrString().trim().equals(""))
			sWhereManut.append("AND P.CODFISC=? ");
		
		// Keeps only products whose CODFISC is one of the nine literal codes listed. This
		// condition is ANDed with any fiscal code typed in the search field.
		if ( "S".equals( cbSoItensSemClF.getVlrString() ) ) {
			sWhereManut.append( "AND P.CODFISC IN('1','2','3','4','5','6','7','8','9') " );
		}
		
		// Cost counts as missing when it is NULL or exactly 0.
		if ( "S".equals( cbSoItensSemCusto.getVlrString() ) ) {
			sWhereManut.append( "AND ( I.PRECOINVP IS NULL OR I.PRECOINVP=0 ) " );
		}
		
		if ( "S".equals( cbSoItensNeg.getVlrString() ) ) {
			// Strictly below zero; a quantity of 0 is excluded.
			sWhereManut.append( "AND I.QTDINVP<0 " );
		}
		
		try {

			// Cleared inside the try, so a query failure leaves the grid empty rather than stale.
			tabManut.limpa();
			
			sSQL.append("SELECT P.CODPROD, P.REFPROD, P.CODFABPROD, P.CODBARPROD, P.DESCPROD, P.CODUNID, P.CODFISC, I.CODINVPROD, ");
			sSQL.append("P.CODGRUP, P.CODLINHAPROD, COALESCE(I.QTDINVP,0) AS QTDINVP, COALESCE(I.PRECOINVP,0) AS PRECOINVP ");
			
			// An inner join: products with no EQINVPROD row for the chosen date do not appear at
			// all.
			sSQL.append("FROM EQPRODUTO P, EQINVPROD I ");
			sSQL.append("WHERE P.CODEMP=? AND P.CODFILIAL=? AND ");
			sSQL.append("I.CODEMPPD=P.CODEMP AND I.CODFILIALPD=P.CODFILIAL AND I.CODPROD=P.CODPROD AND I.DATAINVP=? ");

			sSQL.append(sWhereManut.toString());
			
			sSQL.append("ORDER BY P.DESCPROD ");
			
			ps = con.prepareStatement(sSQL.toString());
			
			ps.setInt(ind++, Aplicativo.iCodEmp);
			// The same branch value is used as CODFILIALPD in every UPDATE and DELETE, so loaded
			// rows and written rows refer to the same branch.
			ps.setInt(ind++, ListaCampos.getMasterFilial("EQPRODUTO"));
			ps.setDate(ind++, Funcoes.dateToSQLDate(txtDatainv.getVlrDate()));
			if (!txtDescProd.getVlrString().trim().equals(""))
				ps.setString(ind++, txtDescProd.getVlrString().trim() + "%");
			if (!txtCodGrupPesq.getVlrString().trim().equals(""))
				ps.setString(ind++, txtCodGrupPesq.getVlrString().trim());		
			if (!txtCodLinhaPesq.getVlrString().trim().equals(""))
				ps.setString(ind++, txtCodLinhaPesq.getVlrString().trim());		
			if (!txtCodFiscPesq.getVlrString().trim().equals(""))
				ps.setString(ind++, txtCodFiscPesq.getVlrString().trim());
			
			rs = ps.executeQuery();
			
			// i tracks the row just added by adicLinha, so each value lands on its own row.
			for (int i=0;rs.next(); i++) { 
				
				tabManut.adicLinha();
				tabManut.setValor(new Integer(rs.getInt("CODPROD")), i,0);
				tabManut.setValor(rs.getString("REFPROD"), i,1);
				tabManut.setValor(rs.getString("CODFABPROD"), i, 2);
				tabManut.setValor(rs.getString("CODBARPROD"), i, 3);
				tabManut.setValor(rs.getString("DESCPROD"), i, 4);
				tabManut.setValor(rs.getString("CODUNID"), i, 5);
				tabManut.setValor(rs.getString("CODFISC"),i,6);
				tabManut.setValor(rs.getString("CODGRUP"),i,7); 
				// JDBC getInt returns 0 for SQL NULL, so a product without a line shows 0.
				tabManut.setValor(rs.getInt("CODLINHAPROD"),i,8);				
				// COALESCE in the SELECT already turns NULL into 0, so the value read here is
				// never null.
				tabManut.setValor( rs.getString( "QTDINVP" ) != null ?
						( (BigDecimal) rs.getBigDecimal( "QTDINVP" ) ) :
						( new BigDecimal( "0" ) ), i, 9 );				
				tabManut.setValor( rs.getString( "PRECOINVP" ) != null ?
						( (BigDecimal) rs.getBigDecimal( "PRECOINVP" ) ) :
						( new BigDecimal( "0" ) ), i, 10 );
				// Later saves and deletes find this row by this code. A NULL code would read as 0.
				tabManut.setValor(new Integer(rs.getInt("CODINVPROD")),i,11);
				// Every row starts unmarked, so only marks made after this load affect salvar and
				// excSelecionados.
				tabManut.setValor(new Boolean(false), i , 12);
				
				// Worked example: rows (10, 2.50) and (-3, 4.00) give a selected-value total of
				// 25.00 - 12.00 = 13.00. The second row also makes the negative value -12.00 and
				// the negative quantity -3.
				txtVlrTotSel.setVlrBigDecimal(txtVlrTotSel.getVlrBigDecimal().add(rs.getBigDecimal("QTDINVP").multiply(rs.getBigDecimal("PRECOINVP"))));
				
				if(rs.getDouble("QTDINVP")<0) {
					
					txtVlrTotNegSel.setVlrBigDecimal(txtVlrTotNegSel.getVlrBigDecimal().add(rs.getBigDecimal("QTDINVP").multiply(rs.getBigDecimal("PRECOINVP"))));
					txtQtdTotNegSel.setVlrBigDecimal(txtQtdTotNegSel.getVlrBigDecimal().add(rs.getBigDecimal("QTDINVP")));
					
				}
				
			}		
			
			rs.close();
			ps.close();
			// When auto-commit is off, this commit also makes permanent any writes made earlier on
			// the same connection, including those from salvar.
			if (!con.getAutoCommit())
				con.commit();
		}
		catch (Exception err) {
			Funcoes.mensagemErro(this,"Erro ao montar a tabela dos Produtos!\n"+err.getMessage(),true,con,err);
			err.printStackTrace();
		} finally {
			ps = null;
			rs = null;
			sSQL = null;
			sWhereManut = null;
			sWhereStatus = null;

		}
	}

	/**
	 * Writes every marked row back to EQINVPROD. Column 9 goes to both SLDDIGINVP and QTDINVP,
	 * column 10 goes to PRECOINVP, SLDATUALINVP is set to 0 and FLAG to 'E'. One statement is
	 * prepared once and re-bound for each marked row.
	 */
	private void salvar() {

		PreparedStatement ps = null;
		StringBuffer sSQL = new StringBuffer();
		
		try {
			sSQL.append("UPDATE EQINVPROD SET ");
			sSQL.append("SLDATUALINVP=?, SLDDIGINVP=?, QTDINVP=?, PRECOINVP=?, FLAG='E' "); 
			sSQL.append("WHERE CODEMPPD=? AND CODFILIALPD=? AND CODINVPROD=? AND DATAINVP=? ");
			
			ps = con.prepareStatement(sSQL.toString());
						
			for (int i=0;i<tabManut.getNumLinhas();i++) {
				
				// Unmarked rows are skipped, even if their quantity or cost was edited.
				if ((Boolean)tabManut.getValor(i, 12)) {

					ps.setBigDecimal(1, new BigDecimal(0)); //SLDATUALINVP
					// A cell the user cleared can hold an empty string instead of a BigDecimal;
					// that case is written as SQL NULL.
					if("".equals(tabManut.getValor(i, 9))) {
						ps.setNull(2, Types.NUMERIC);
					} else {
						ps.setBigDecimal(2, (BigDecimal) tabManut.getValor(i, 9)); //SLDDIGINVP
					}
					if("".equals(tabManut.getValor(i, 9))) {
						ps.setNull(3, Types.NUMERIC);
					} else {
						ps.setBigDecimal(3, (BigDecimal) tabManut.getValor(i, 9)); //QTDINVP
					}
					if("".equals(tabManut.getValor(i, 10))) {
						ps.setNull(4, Types.NUMERIC);
					} else {
						ps.setBigDecimal(4, (BigDecimal) tabManut.getValor(i, 10)); //PRECOINVP
					}
					ps.setInt(5, Aplicativo.iCodEmp);
					ps.setInt(6, ListaCampos.getMasterFilial("EQPRODUTO"));
					ps.setInt(7, (Integer) tabManut.getValor(i, 11)); //CODINVPROD
					ps.setDate(8, Funcoes.dateToSQLDate(txtDatainv.getVlrDate())); 
					
					ps.executeUpdate();
				}
			}
			
			// No commit is issued in this method. With auto-commit off, the updates become
			// permanent through the commit at the end of this reload, which also clears every
			// mark.
			carregaGridManut(bBuscaAtual);
			
			} catch (SQLException err) {
				Funcoes.mensagemErro(this,"SQL Erro ao salvar registros na Tab. Inventários !\n"+err.getMessage(),true,con,err);
				err.printStackTrace();
				ps = null;
				sSQL = null;
			} catch (Exception err) {
				Funcoes.mensagemErro(this,"Erro ao salvar registros na Tab. Inventários !\n"+err.getMessage(),true,con,err);
				err.printStackTrace();
				ps = null;
				sSQL = null;
			} finally {
				ps = null;
				sSQL = null;

			}
	}
	
	/**
	 * Opens the separate inventory screen on the same connection. The grid is not reloaded, so new
	 * records show up only on the next load.
	 */
	private void novo() {

		try {
			EInventario tela = new EInventario();
			fPrim.criatela("Inventário", tela, con);
			tela.exec();
		} catch (Exception e) {
			Funcoes.mensagemErro(null, "Erro ao inserir registro.", true, con, e);
			e.printStackTrace();
		}
	}
	
	/**
	 * Deletes the highlighted row (getLinhaSel), not the rows marked in column 12. It asks first
	 * and proceeds only when the confirmation returns 0.
	 */
	private void excluir() {
		
		PreparedStatement ps = null;

		ImageIcon imgStatusAt = null;
		try {
			if (tabManut.getLinhaSel()>-1) {
				if (Funcoes.mensagemConfirma(this,"Deseja realmente excluir este registro?")==0) {
					try {
						
						ps = con.prepareStatement("DELETE FROM EQINVPROD WHERE CODEMPPD=? AND CODFILIALPD=? AND CODINVPROD=? AND DATAINVP=? ");
						
						ps.setInt(1, Aplicativo.iCodEmp);
						ps.setInt(2, ListaCampos.getMasterFilial("EQPRODUTO"));
						ps.setInt(3, (Integer) tabManut.getValor(tabManut.getLinhaSel(), 11));
						ps.setDate(4, Funcoes.dateToSQLDate(txtDatainv.getVlrDate())); 

						ps.executeUpdate();
						
						// Commits at once when auto-commit is off, then reloads the grid so the
						// deleted row disappears.
						if (!con.getAutoCommit())
							con.commit();
						carregaGridManut(bBuscaAtual);
					}
					catch (SQLException err) {
						Funcoes.mensagemErro(this,"Erro ao excluir registro!\n"+err.getMessage(),true,con,err);
						err.printStackTrace();
					}
				}
			}
			else 
				Funcoes.mensagemInforma(this,"Nenhum item foi selecionado.");
		} catch (Exception e) {
			Funcoes.mensagemErro(null, "Erro ao excluir registro.", true, con, e);
			e.printStackTrace();
		} finally {
			ps = null;

		}
	}
	
	/**
	 * Marks only the rows currently in the grid, so a later reload unmarks them all again.
	 */
	private void selecionarTodos() {
		try {
			for (int i=0;i<tabManut.getNumLinhas();i++) {
				tabManut.setValor(new Boolean(true), i, 12);
			}
			bSelecionados = true;
			Funcoes.mensagemInforma(this, "Todos os produtos selecionados! ");
		} catch (Exception err) {
			Funcoes.mensagemErro(this,"Erro ao selecionar produtos!\n"+err.getMessage(),true,con,err);
			err.printStackTrace();
		}
	}
	
	/**
	 * Changes only the grid: marked rows get quantity 0 and cost is left alone. Nothing reaches
	 * the database until salvar runs.
	 */
	private void zerarQtdItens() {
		try {
			for (int i=0;i<tabManut.getNumLinhas();i++) {
				if ((Boolean) tabManut.getValor(i, 12)) {
					tabManut.setValor(new BigDecimal("0"),i,9);
				}
				
			}
			Funcoes.mensagemInforma(this, "Todas os produtos selecionados atualizados! ");
		} catch (Exception err) {
			Funcoes.mensagemErro(this,"Erro ao atualizar os produtos selecionados!\n"+err.getMessage(),true,con,err);
			err.printStackTrace();
		}
	}
	
	/**
	 * Adds the negative total from the last load to the highlighted row, then sets every negative
	 * quantity in the grid to 0. All changed rows are marked so that salvar will write them; until
	 * then only the grid changes.
	 */
	private void ajustarQtdNeg() {
		
		PreparedStatement ps = null;
		ImageIcon imgStatusAt = null;
		try {
			if (tabManut.getLinhaSel()>-1) {
				if (Funcoes.mensagemConfirma(this,"Deseja realmente ajustar quantidades negativas?")==0) {
					// Example: highlighted quantity 50 with negatives -3 and -2 (total -5) becomes
					// 45, and those two rows become 0. If the highlighted row is itself -3, it
					// becomes -8, and the loop below then sets it to 0.
					BigDecimal bdValor = (BigDecimal) tabManut.getValor(tabManut.getLinhaSel(), 9);
					BigDecimal bdValorNeg = txtQtdTotNegSel.getVlrBigDecimal();						
					bdValor = bdValor.add(bdValorNeg);
					tabManut.setValor(bdValor, tabManut.getLinhaSel(), 9);
					tabManut.setValor(new Boolean(true), tabManut.getLinhaSel(), 12);
					for(int i=0;i<tabManut.getNumLinhas();i++) {
						// Assumes every column 9 cell holds a BigDecimal; an emptied cell makes
						// the cast fail and is reported by the catch below.
						if(((BigDecimal) tabManut.getValor(i, 9)).compareTo(new BigDecimal(0))<0) {
							tabManut.setValor(new BigDecimal("0"), i, 9);
							tabManut.setValor(new Boolean(true), i, 12);
						}
					}
				}
			}
			else 
				Funcoes.mensagemInforma(this,"Nenhum item foi selecionado.");
		} catch (Exception e) {
			Funcoes.mensagemErro(this,"Erro ao atualizar os produtos negativos!\n"+e.getMessage(),true,con,e);
			e.printStackTrace();
		} finally {
			ps = null;

		}
		
	}
	
	/**
	 * Deletes every row whose quantity in the grid is zero, including rows zeroed by zerarQtdItens
	 * but not yet saved. Nothing is deleted unless the confirmation returns 0.
	 */
	private void excZerados() {
		
		if (Funcoes.mensagemConfirma(this, "Deseja realmente excluir os itens zerados?")!=0) {
			Funcoes.mensagemInforma(this, "Nenhum item foi excluido.");
			return;
		}
		PreparedStatement ps = null;
		try {
			for (int i=0;i<tabManut.getNumLinhas();i++) {
				// compareTo ignores scale, so 0, 0.00 and 0.000 all count as zero.
				if(((BigDecimal) tabManut.getValor(i, 9)).compareTo(new BigDecimal(0))==0) {
					try {
					
						ps = con.prepareStatement("DELETE FROM EQINVPROD WHERE CODEMPPD=? AND CODFILIALPD=? AND CODINVPROD=? AND DATAINVP=? ");
						
						ps.setInt(1, Aplicativo.iCodEmp);
						ps.setInt(2, ListaCampos.getMasterFilial("EQPRODUTO"));
						ps.setInt(3, (Integer) tabManut.getValor(i, 11));
						ps.setDate(4, Funcoes.dateToSQLDate(txtDatainv.getVlrDate())); 
	
						ps.executeUpdate();
						
						// Each delete is committed on its own. A failing row shows an error and
						// the loop moves on, so rows already removed stay removed.
						if (!con.getAutoCommit())
							con.commit();
						
					}
					catch (SQLException err) {
						Funcoes.mensagemErro(this,"Erro ao excluir registro!\n"+err.getMessage(),true,con,err);
						err.printStackTrace();
					}
				}
			}
			carregaGridManut(bBuscaAtual);
			Funcoes.mensagemInforma(this, "Todos os produtos zerados excluidos! ");
		} catch (Exception err) {
			Funcoes.mensagemErro(this,"Erro ao excluir produtos zerados!\n"+err.getMessage(),true,con,err);
			err.printStackTrace();
		}
		
	}
	
	/**
	 * Same flow as excZerados, but the rows are chosen by the mark in column 12 instead of by
	 * quantity.
	 */
	private void excSelecionados() {
		
		if (Funcoes.mensagemConfirma(this, "Deseja realmente excluir os itens selecionados?")!=0) {
			Funcoes.mensagemInforma(this, "Nenhum item foi excluido.");
			return;
		}
		PreparedStatement ps = null;
		try {
			for (int i=0;i<tabManut.getNumLinhas();i++) {
				
				if ((Boolean) tabManut.getValor(i, 12)) {
					try {
					
						ps = con.prepareStatement("DELETE FROM EQINVPROD WHERE CODEMPPD=? AND CODFILIALPD=? AND CODINVPROD=? AND DATAINVP=? ");
						
						ps.setInt(1, Aplicativo.iCodEmp);
						ps.setInt(2, ListaCampos.getMasterFilial("EQPRODUTO"));
						ps.setInt(3, (Integer) tabManut.getValor(i, 11));
						ps.setDate(4, Funcoes.dateToSQLDate(txtDatainv.getVlrDate())); 
	
						ps.executeUpdate();
						
						if (!con.getAutoCommit())
							con.commit();
						
					}
					catch (SQLException err) {
						Funcoes.mensagemErro(this,"Erro ao excluir registro selecionado!\n"+err.getMessage(),true,con,err);
						err.printStackTrace();
					}					
				}
			}
			carregaGridManut(bBuscaAtual);
			Funcoes.mensagemInforma(this, "Todos os itens selecionados excluidos! ");
		} catch (Exception err) {
			Funcoes.mensagemErro(this,"Erro ao excluir itens selecionados!\n"+err.getMessage(),true,con,err);
			err.printStackTrace();
		}
		
	}
	
	/**
	 * Routes each button to its handler by comparing the event source. The edit and print branches
	 * do nothing.
	 */
	public void actionPerformed(ActionEvent evt) {
		if (evt.getSource()==btSair)
			dispose();
		else if (evt.getSource()==btEditManut) {
		}
		else if (evt.getSource()==btSalvar) {
			salvar();	
		}
		else if (evt.getSource()==btNovoManut) {
			novo();
		}
		else if (evt.getSource()==btExcluirManut) {
			excluir();
		}
		else if (evt.getSource()==btImprimir) {
		} 
		else if ( evt.getSource() == btCarregaGridManut ) { 
			bBuscaAtual = true;
			carregaGridManut(bBuscaAtual);
		}
		else if (evt.getSource()==btSelTodos) {
			selecionarTodos();
		}
		else if(evt.getSource()==btZeraQtdProd) {
			zerarQtdItens();
		}	
		else if (evt.getSource() == btExcel ) {
			
			// Exports the grid as it currently stands, including unsaved edits.
			Funcoes.geraTabToExcel( "Inventário.xls",tabManut, "N");
		}
		else if (evt.getSource() == btAjustQtdNeg) {
			ajustarQtdNeg();
		}
		else if (evt.getSource()==btExcZerados) {
			excZerados();
		}
		else if (evt.getSource()==btExcSelecionados) {
			excSelecionados();
		}
	}

	public void afterCarrega(CarregaEvent cevt) { }

	public void beforeCarrega(CarregaEvent cevt)  { }

	public void stateChanged(ChangeEvent cevt)  { }

	/**
	 * Must run before any load or write, since every statement uses con. Focus moves to the date
	 * so that it is filled before the filters trigger a load.
	 */
	public void setConexao(Connection cn) {
		super.setConexao(cn);
		lcFiscPesq.setConexao(cn);
		lcGrupPesq.setConexao(cn);
		lcLinhaProdPesq.setConexao(cn);
		txtDatainv.requestFocus();
		
	}

	public void focusGained(FocusEvent e) { }

	/**
	 * Losing focus on a non-empty filter or on the date reloads at once; a date that is still
	 * empty just shows the missing-date message. Leaving a filter empty does not reload, so
	 * removing a filter takes effect only on the next load.
	 */
	public void focusLost(FocusEvent fevt) {
		if (((fevt.getSource() == txtDescProd) && (txtDescProd.getVlrString().length() > 0)) ||
			((fevt.getSource() == txtCodFiscPesq) && (txtCodFiscPesq.getVlrString().length() > 0)) ||
			((fevt.getSource() == txtCodGrupPesq) && (txtCodGrupPesq.getVlrString().length() > 0)) || 
			((fevt.getSource() == txtCodLinhaPesq) && (txtCodLinhaPesq.getVlrString().length() > 0)) || 
			((fevt.getSource() == txtDatainv) && (txtDatainv.getVlrString().length() > 0))) {
			bBuscaAtual = true;
			carregaGridManut(bBuscaAtual);
		}
	}

}
