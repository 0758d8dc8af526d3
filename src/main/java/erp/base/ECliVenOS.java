/*
 * Lets the user filter customer rows from VDCLIENTE, load them into an editable grid, edit them in
 * place and write the marked rows back. It can also delete one row, export the grid to a
 * spreadsheet file and open a screen for a new document. The filter fields on the top panel feed
 * carregaGridManut, which builds the WHERE clause and binds its parameters in the same order.
 * salvar and excluir act on grid rows and then reload the grid through that same routine. Column
 * 27 of the grid holds a Boolean mark, set by mouse clicks or select-all, that salvar reads to
 * choose which rows to update; setConexao gives one connection to the base screen and all four
 * lookups.
 */
package erp.base;

import br.com.torsalio.modulos.pad.EOrcamento;
import br.com.torsalio.modulos.pad.EOrdServico;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.EFilho;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.freedom.acao.CarregaEvent;
import org.freedom.acao.CarregaListener;
import org.freedom.bmps.Icone;
import org.freedom.componentes.GuardaCampo;
import org.freedom.componentes.JComboBoxPad;
import org.freedom.componentes.JLabelPad;
import org.freedom.componentes.JPanelPad;
import org.freedom.componentes.JTabbedPanePad;
import org.freedom.componentes.JTextFieldFK;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;
import org.freedom.componentes.Tabela;

public class ECliVenOS extends EFilho implements ActionListener, CarregaListener, ChangeListener, KeyListener {
  private static final long serialVersionUID = 1L;

  private int casasDec = Aplicativo.casasDec;

  private int casasDecFin = Aplicativo.casasDecFin;

  /**
   * Tabbed pane holding the single "Manutenção" tab; this screen is registered as its change
   * listener.
   */
  private JTabbedPanePad tpn = new JTabbedPanePad();
  
  /**
   * Grid of 28 columns whose indexes are fixed in the constructor; carregaGridManut fills them by
   * index, salvar reads them back by the same index, and the mouse handler writes the mark into
   * column 27, so any column added or moved must be changed in all three places.
   */
  private Tabela tabManut = new Tabela();
  
  private JScrollPane spnManut = new JScrollPane(tabManut);

  private JPanelPad pnTabManut = new JPanelPad(JPanelPad.TP_JPANEL, new BorderLayout());

  /**
   * Narrow side panel to the right of the grid with the new, delete and show buttons.
   */
  private JPanelPad pinBotoesManut = new JPanelPad(40, 130);

  /**
   * Filter panel at the top of the tab, holding the search fields and the load, select-all, save
   * and export buttons.
   */
  private JPanelPad pinManut = new JPanelPad(500, 195);

  private JPanelPad pnManut = new JPanelPad(JPanelPad.TP_JPANEL, new BorderLayout());

  private JTextFieldPad txtRazCli = new JTextFieldPad(0, 100, 0);

  private JTextFieldPad txtCodTipoCli = new JTextFieldPad(4, 8, 0);

  private JTextFieldFK txtDescTipoCli = new JTextFieldFK(0, 50, 0);

  private JTextFieldPad txtCodClasCli = new JTextFieldPad(4, 8, 0);

  private JTextFieldFK txtDescClasCli = new JTextFieldFK(0, 50, 0);

  private JTextFieldPad txtSiglaUF = new JTextFieldPad(0, 2, 0);

  private JTextFieldFK txtNomeUF = new JTextFieldFK(0, 50, 0);

  private JTextFieldPad txtCodMunic = new JTextFieldPad(0, 5, 0);

  private JTextFieldFK txtNomeMunic = new JTextFieldFK(0, 80, 0);

  private JTextFieldPad txtEndCli = new JTextFieldPad(0, 50, 0);

  private JTextFieldPad txtBairCli = new JTextFieldPad(0, 50, 0);

  private JButton btEditManut = new JButton(Icone.novo("btEditar.gif"));

  private JButton btSalvar = new JButton(Icone.novo("btSalvar.gif"));

  private JButton btNovoManut = new JButton(Icone.novo("btNovo.gif"));

  private JButton btExcluirManut = new JButton(Icone.novo("btExcluir.gif"));

  private JButton btExibir = new JButton(Icone.novo("barraAtendentes.gif"));

  private JButton btSair = new JButton("Sair", Icone.novo("btSair.gif"));

  private JButton btCarregaGridManut = new JButton(Icone.novo("btExecuta.gif"));

  private JButton btSelTodos = new JButton(Icone.novo("btTudo.gif"));
  
  private JButton btExcel = new JButton(Icone.novo("btExcel1.png"));

  private JLabelPad lbPesquisar = new JLabelPad();

  /**
   * Built in the constructor, because its labels and values are assembled there.
   */
  private JComboBoxPad cbPessoaCli = null;

  /**
   * Passed to carregaGridManut on every reload; the load button sets it to true before loading.
   */
  private boolean bBuscaAtual = true;
  
  /**
   * Set to true whenever any row gets its mark in column 27, by a click or by select-all.
   */
  private boolean bSelecionados = false;

  /**
   * Lookup for customer types, bound to txtCodTipoCli so the code typed there fills
   * txtDescTipoCli.
   */
  private ListaCampos lcTipoCli = new ListaCampos(this, "TI"); // Tipo cliente
  
  /**
   * Lookup for customer classifications, bound to txtCodClasCli so the code typed there fills
   * txtDescClasCli.
   */
  private ListaCampos lcClasCli = new ListaCampos(this, "CC"); // Classificação cliente
  
  /**
   * Lookup for states, bound to txtSiglaUF, whose value also narrows the municipality lookup.
   */
  private ListaCampos lcUF = new ListaCampos(this);
  
  /**
   * Lookup for municipalities, bound to txtCodMunic and narrowed by the state code in txtSiglaUF.
   */
  private ListaCampos lcMunic = new ListaCampos(this);
  
  /**
   * Builds the lookups, the window layout, the grid columns and the filter panel, and then
   * registers the listeners. The grid stays empty until the load button is pressed.
   */
  public ECliVenOS() {

    super(false);
    setTitulo("Clientes X Vendas X Ordens de Serviço");

    setAtribos(5, 5, 1080, 695);
    
    // Code field and description field of the type lookup; the lookup is read-only, so this screen
    // only reads types through it and never writes them.
    lcTipoCli.add(new GuardaCampo(txtCodTipoCli, "CodTipoCli", "Cód.tp.cli.", (byte) 1, true));
    lcTipoCli.add(new GuardaCampo(txtDescTipoCli, "DescTipoCli", "Descrição do tipo de cliente", (byte) -3, false));
    lcTipoCli.montaSql(false, "TIPOCLI", "VD");
    lcTipoCli.setReadOnly(true);
    lcTipoCli.setQueryCommit(false);
    // Marking the code field as a foreign key tied to lcTipoCli is what lets the description field
    // beside it be filled from the lookup.
    txtCodTipoCli.setTabelaExterna(lcTipoCli);
    txtCodTipoCli.setFK(true);
    txtCodTipoCli.setNomeCampo("CodTipoCli");
    txtDescTipoCli.setSize(350, 20);

    // The classification lookup is set up the same way as the type lookup, over CLASCLI.
    lcClasCli.add(new GuardaCampo(txtCodClasCli, "CodClasCli", "Cód.cl.cli.", (byte) 1, false));
    lcClasCli.add(new GuardaCampo(txtDescClasCli, "DescClasCli", "Descrição da classificação do cliente", (byte) -3, false));
    lcClasCli.montaSql(false, "CLASCLI", "VD");
    lcClasCli.setReadOnly(true);
    lcClasCli.setQueryCommit(false);
    txtCodClasCli.setTabelaExterna(lcClasCli);
    txtCodClasCli.setFK(true);
    txtCodClasCli.setNomeCampo("CodClasCli");
    txtDescClasCli.setSize(350, 20);
    
    lcMunic.setUsaME(false);
    lcMunic.add(new GuardaCampo(txtCodMunic, "CodMunic", "Cód.Munic.", (byte) 1, false));
    lcMunic.add(new GuardaCampo(txtNomeMunic, "NomeMunic", "Nome Município", (byte) -3, false));
    // This extra WHERE condition takes the state code from txtSiglaUF, so municipality searches
    // are limited to the state typed there.
    lcMunic.setDinWhereAdic("SIGLAUF = #S", txtSiglaUF);
    lcMunic.montaSql(false, "MUNICIPIO", "SG");
    lcMunic.setQueryCommit(false);
    lcMunic.setReadOnly(true);
    txtCodMunic.setTabelaExterna(lcMunic);
    
    // The state lookup pairs the two-letter code with the state name over UF.
    lcUF.setUsaME(false);
    lcUF.add(new GuardaCampo(txtSiglaUF, "SiglaUf", "Sigla", (byte) 1, false));
    lcUF.add(new GuardaCampo(txtNomeUF, "NomeUf", "Nome", (byte) -3, false));
    lcUF.montaSql(false, "UF", "SG");
    lcUF.setQueryCommit(false);
    lcUF.setReadOnly(true);
    txtSiglaUF.setTabelaExterna(lcUF);
    
    btCarregaGridManut.setToolTipText("Carregar clientes");
    btSelTodos.setToolTipText("Selecionar Todos");
    btSalvar.setToolTipText("Salvar tabela");
    btNovoManut.setToolTipText("Novo");
    btExcluirManut.setToolTipText("Excluir");
    btSair.setToolTipText("Sair");
    btExcel.setToolTipText("Exporta para formato Excel");
   
    // Footer with the exit button goes south and the tabbed pane fills the rest of the window.
    Container c = getContentPane();

    c.setLayout(new BorderLayout());
    c.add(pnRod, BorderLayout.SOUTH);
    c.add(tpn, BorderLayout.CENTER);

    btSair.setPreferredSize(new Dimension(90, 40));
    pnRod.setBorder(BorderFactory.createEtchedBorder());
    pnRod.setPreferredSize(new Dimension(500, 42));
    pnRod.add(btSair, BorderLayout.EAST);
    btSair.addActionListener(this);

    tpn.addTab("Manutenção", pnManut);

    pnManut.add(pinManut, BorderLayout.NORTH);
    pnTabManut.add(pinBotoesManut, BorderLayout.EAST);
    pnTabManut.add(spnManut, BorderLayout.CENTER);
    pnManut.add(pnTabManut, BorderLayout.CENTER);

    // The trailing comment on each column is its index; these indexes are the positions used by
    // setValor and getValor throughout the class.
    tabManut.adicColuna("Código"); // 0
    tabManut.adicColuna("Razão Social do Cliente");  // 1
    tabManut.adicColuna("Nome do Cliente"); // 2
    tabManut.adicColuna("Ativo"); // 3
    tabManut.adicColuna("Cód.tp.cli."); // 4
    tabManut.adicColuna("Cód.c.cli."); // 5
    tabManut.adicColuna("Pessoa"); // 6
    tabManut.adicColuna("CNPJ"); // 7
    tabManut.adicColuna("Insc.Estadual"); // 8
    tabManut.adicColuna("CPF"); // 9
    tabManut.adicColuna("RG"); // 10
    tabManut.adicColuna("Org.exp."); // 11
    tabManut.adicColuna("Endereço"); // 12
    tabManut.adicColuna("Num."); // 13
    tabManut.adicColuna("CEP"); // 14
    tabManut.adicColuna("Bairro"); // 15
    tabManut.adicColuna("Complemento"); // 16
    tabManut.adicColuna("DDD"); // 17
    tabManut.adicColuna("Telefone"); // 18
    tabManut.adicColuna("Ramal"); // 19
    tabManut.adicColuna("DDD"); // 20
    tabManut.adicColuna("Fax"); // 21
    tabManut.adicColuna("DDD"); // 22
    tabManut.adicColuna("Celular"); // 23
    tabManut.adicColuna("Cód.País"); // 24
    tabManut.adicColuna("Sigla UF"); // 25
    tabManut.adicColuna("Cód.Munic"); // 26
    tabManut.adicColuna("Sel."); // 27
    tabManut.setTamColuna(60, 0);
    tabManut.setTamColuna(300, 1);
    tabManut.setTamColuna(300, 2);
    tabManut.setTamColuna(60, 3);
    tabManut.setTamColuna(80, 4);
    tabManut.setTamColuna(80, 5);
    tabManut.setTamColuna(60, 6);
    tabManut.setTamColuna(130, 7);
    tabManut.setTamColuna(130, 8);
    tabManut.setTamColuna(120, 9);
    tabManut.setTamColuna(100, 10);
    tabManut.setTamColuna(80, 11);
    tabManut.setTamColuna(300, 12);
    tabManut.setTamColuna(60, 13);
    tabManut.setTamColuna(80, 14);
    tabManut.setTamColuna(150, 15);
    tabManut.setTamColuna(200, 16);
    tabManut.setTamColuna(60, 17);
    tabManut.setTamColuna(100, 18);
    tabManut.setTamColuna(80, 19);
    tabManut.setTamColuna(60, 20);
    tabManut.setTamColuna(100, 21);
    tabManut.setTamColuna(60, 22);
    tabManut.setTamColuna(100, 23);
    tabManut.setTamColuna(80, 24);
    tabManut.setTamColuna(80, 25);
    tabManut.setTamColuna(80, 26);
    tabManut.setTamColuna(35, 27);
    // Column 0 holds CODCLI, the key that salvar and excluir put in their WHERE clauses, so it is
    // the only column the user cannot edit.
    tabManut.setColunaEditavel(0, false);
    tabManut.setColunaEditavel(1, true);
    tabManut.setColunaEditavel(2, true);
    tabManut.setColunaEditavel(3, true);
    tabManut.setColunaEditavel(4, true);
    tabManut.setColunaEditavel(5, true);
    tabManut.setColunaEditavel(6, true);
    tabManut.setColunaEditavel(7, true);
    tabManut.setColunaEditavel(8, true);
    tabManut.setColunaEditavel(9, true);
    tabManut.setColunaEditavel(10, true);
    tabManut.setColunaEditavel(11, true);
    tabManut.setColunaEditavel(12, true);
    tabManut.setColunaEditavel(13, true);
    tabManut.setColunaEditavel(14, true);
    tabManut.setColunaEditavel(15, true);
    tabManut.setColunaEditavel(16, true);
    tabManut.setColunaEditavel(17, true);
    tabManut.setColunaEditavel(18, true);
    tabManut.setColunaEditavel(19, true);
    tabManut.setColunaEditavel(20, true);
    tabManut.setColunaEditavel(21, true);
    tabManut.setColunaEditavel(22, true);
    tabManut.setColunaEditavel(23, true);
    tabManut.setColunaEditavel(24, true);
    tabManut.setColunaEditavel(25, true);
    tabManut.setColunaEditavel(26, true);
    // The mark column is editable, so a row can also be marked or unmarked by editing its checkbox
    // cell directly.
    tabManut.setColunaEditavel(27, true);

    lbPesquisar.setBorder(BorderFactory.createTitledBorder("Pesquisar por:"));
    pinManut.adic(lbPesquisar, 2, 1, 640, 190);

    // Labels and values are parallel vectors: "<--Selecione-->" maps to the empty value, which
    // carregaGridManut treats as no PESSOACLI filter, while "Física" maps to F and "Jurídica" to
    // J.
    Vector<String> vLabs = new Vector<String>();
    vLabs.addElement("<--Selecione-->");
    vLabs.addElement("Física");
    vLabs.addElement("Jurídica");
    Vector<String> vVals = new Vector<String>();
    vVals.addElement("");
    vVals.addElement("F");
    vVals.addElement("J");
    cbPessoaCli = new JComboBoxPad(vLabs, vVals, 0, 10, 0);

    pinManut.adic(new JLabelPad("Razão Social do Cliente"), 12, 20, 320, 20);
    pinManut.adic(txtRazCli, 12, 40, 320, 20);
    pinManut.adic(new JLabelPad("Cód.tipo cli."), 12, 60, 70, 20);
    pinManut.adic(txtCodTipoCli, 12, 80, 70, 20);
    pinManut.adic(new JLabelPad("Descrição do Tipo de Cliente"), 85, 60, 247, 20);
    pinManut.adic(txtDescTipoCli, 85, 80, 247, 20);
    txtCodTipoCli.setRequerido(false);
    pinManut.adic(new JLabelPad("Cód.clas.cli."), 12, 100, 70, 20);
    pinManut.adic(txtCodClasCli, 12, 120, 70, 20);
    pinManut.adic(new JLabelPad("Descrição da Classificação do cliente"), 85, 100, 247, 20);
    pinManut.adic(txtDescClasCli, 85, 120, 247, 20);
    pinManut.adic(new JLabelPad("Pessoa"), 12, 140, 320, 20);
    pinManut.adic(cbPessoaCli, 12, 160, 320, 20);
    
    pinManut.adic(new JLabelPad("Sigla UF"), 337, 20, 90, 20);
    pinManut.adic(txtSiglaUF, 337, 40, 90, 20);
    pinManut.adic(new JLabelPad("Nome UF"), 430, 20, 200, 20);
    pinManut.adic(txtNomeUF, 430, 40, 200, 20);
    pinManut.adic(new JLabelPad("Cód.Munic."), 337, 60, 90, 20);
    pinManut.adic(txtCodMunic, 337, 80, 90, 20);
    pinManut.adic(new JLabelPad("Nome Munic."), 430, 60, 200, 20);
    pinManut.adic(txtNomeMunic, 430, 80, 200, 20);
    pinManut.adic(new JLabelPad("Endereço"), 337, 100, 293, 20);
    pinManut.adic(txtEndCli, 337, 120, 293, 20);
    pinManut.adic(new JLabelPad("Bairro"), 337, 140, 293, 20);
    pinManut.adic(txtBairCli, 337, 160, 293, 20);
    
    // The action buttons are stacked 40 pixels apart in a column to the right of the filter
    // fields.
    pinManut.adic(btCarregaGridManut, 650, 12, 40, 40);
    pinManut.adic(btSelTodos, 650, 52, 40, 40);
    pinManut.adic(btSalvar, 650, 92, 40, 40);
    pinManut.adic(btExcel, 650, 132, 40, 40);

    pinBotoesManut.adic(btNovoManut, 3, 3, 30, 30);
    pinBotoesManut.adic(btExcluirManut, 3, 33, 30, 30);
    pinBotoesManut.adic(btExibir, 3, 63, 30, 30);

    /*************
     * LISTENERS *
     *************/

    btCarregaGridManut.addActionListener(this);
    // One actionPerformed serves all the buttons and tells them apart by event source.
    btSelTodos.addActionListener(this);
    btSalvar.addActionListener(this);
    btEditManut.addActionListener(this);
    btNovoManut.addActionListener(this);
    btExcluirManut.addActionListener(this);
    btExibir.addActionListener(this);
    btExcel.addActionListener(this);
    tpn.addChangeListener(this);
    // Enter in these three fields moves focus along the filter fields, as handled in keyPressed.
    txtRazCli.addKeyListener(this);
    txtCodTipoCli.addKeyListener(this);
    txtCodClasCli.addKeyListener(this);
    
    // Clicking a grid row marks it for saving by setting column 27 to true. For example, a single
    // click on row 3 in the address column marks row 3. A click never clears a mark; only a reload
    // resets every mark to false.
    tabManut.addMouseListener(new MouseAdapter() {
        public void mouseClicked(MouseEvent mevt) {
          // A double click marks the row whichever column was clicked.
          if ((mevt.getSource() == tabManut) && (mevt.getClickCount() == 2)) {
            tabManut.setValor(new Boolean(true), tabManut.getLinhaSel(), 27);
            bSelecionados = true;
          } else if ((mevt.getSource() == tabManut) && (mevt.getClickCount() == 1)) {
            // A single click in column 1, the company name, does not mark the row; a click in any
            // other column does.
            if( tabManut.getSelectedColumn() != 1 ) { 
              tabManut.setValor(new Boolean(true), tabManut.getLinhaSel(), 27);
              bSelecionados = true;
            }
          }
        }
        public void mousePressed(MouseEvent mevt) {
        }
        public void mouseReleased(MouseEvent mevt) {
        }
        public void mouseEntered(MouseEvent mevt) {
        }
        public void mouseExited(MouseEvent mevt) {
        }
      });
  }

  /**
   * Queries the current company and branch, adds one AND clause for each non-blank filter field,
   * orders by company name and rewrites the grid. Clauses and bindings are positional, so the bind
   * section must test the same fields in the same order as the clause section. For example, with
   * company name "ABC", state "SP" and the other filters blank, the SQL ends with "AND RAZCLI LIKE
   * ? AND SIGLAUF=?" and the values bound are company, branch, "ABC%" and "SP".
   */
  private void carregaGridManut( boolean bAplicFiltros ) {

    PreparedStatement ps = null;
    ResultSet rs = null;
    StringBuilder sSQL = new StringBuilder();
    StringBuilder sWhereManut = new StringBuilder();
    StringBuilder sWhereStatus = new StringBuilder();

    int ind = 1;
    
    // A field counts as set only when its trimmed text is non-empty, so a value of spaces alone
    // adds no clause.
    if (!txtRazCli.getVlrString().trim().equals( "" )) {
      sWhereManut.append( "AND RAZCLI LIKE ? " );
    }
    if (!txtSiglaUF.getVlrString().trim().equals( "" )) {
      sWhereManut.append( "AND SIGLAUF=? " );
    }
    if (!txtCodMunic.getVlrString().trim().equals( "" )) {
      sWhereManut.append( "AND CODMUNIC=? " );
    }
    if (!txtEndCli.getVlrString().trim().equals( "" )) {
      sWhereManut.append( "AND ENDCLI LIKE ? " );
    }
    if (!txtCodTipoCli.getVlrString().trim().equals( "" )) {
      sWhereManut.append( "AND CODTIPOCLI=? " );
    }
    if (!txtCodClasCli.getVlrString().trim().equals( "" )) {
      sWhereManut.append( "AND CODCLASCLI=? " );
    }
    if (!cbPessoaCli.getVlrString().trim().equals( "" )) {
      sWhereManut.append( "AND PESSOACLI=? " );
    }
    try {
      
        // The grid is cleared before the query runs, so after an SQL error it is empty or holds
        // only the rows read before the failure.
        tabManut.limpa();
        
        sSQL.append( "SELECT CODCLI, RAZCLI, NOMECLI, CODTIPOCLI, CODCLASCLI, PESSOACLI, ATIVOCLI, " );
        sSQL.append( "CNPJCLI, INSCCLI, CPFCLI, RGCLI, SSPCLI, ENDCLI, NUMCLI, BAIRCLI, CEPCLI, " );
        sSQL.append( "COMPLCLI, DDDCLI, FONECLI, RAMALCLI, DDDFAXCLI, FAXCLI, DDDCELCLI, CELCLI, " );
        sSQL.append( "CODPAIS, SIGLAUF, CODMUNIC " );
        sSQL.append( "FROM VDCLIENTE " );
        sSQL.append( "WHERE CODEMP=? AND CODFILIAL=? " );
        sSQL.append( sWhereManut.toString() );
        sSQL.append( "ORDER BY RAZCLI " );
        
        ps = con.prepareStatement( sSQL.toString() );
   
        // Parameters 1 and 2 are always the company code and the master branch for VDCLIENTE,
        // matching the fixed part of the WHERE clause.
        ps.setInt( ind++, Aplicativo.iCodEmp );
        ps.setInt( ind++, ListaCampos.getMasterFilial( "VDCLIENTE" ) );

        if (!txtRazCli.getVlrString().trim().equals( "" )) {
          // The company name filter is a prefix match: "ABC" becomes "ABC%".
          ps.setString( ind++, txtRazCli.getVlrString().trim() + "%" );
        }
        if (!txtSiglaUF.getVlrString().trim().equals( "" )) {
          ps.setString( ind++, txtSiglaUF.getVlrString().trim() );
        }
        if (!txtCodMunic.getVlrString().trim().equals( "" )) {
          ps.setString( ind++, txtCodMunic.getVlrString().trim() );
        }
        if (!txtEndCli.getVlrString().trim().equals( "" )) {
          // The address filter matches anywhere in the text: "Rua" becomes "%Rua%".
          ps.setString( ind++, "%" + txtEndCli.getVlrString().trim() + "%" );
        }
        if (!txtCodTipoCli.getVlrString().trim().equals( "" )) {
          // The type and classification codes are bound as strings, even though the grid stores
          // these columns as integers.
          ps.setString( ind++, txtCodTipoCli.getVlrString().trim() );
        }
        if (!txtCodClasCli.getVlrString().trim().equals( "" )) {
          ps.setString( ind++, txtCodClasCli.getVlrString().trim() );
        }
        if (!cbPessoaCli.getVlrString().trim().equals( "" )) {
          ps.setString( ind++, cbPessoaCli.getVlrString().trim() );
        }
        rs = ps.executeQuery();

        // i counts the rows read, so each new row added by adicLinha is filled at index i.
        for(int i=0; rs.next(); i++) {
          
          tabManut.adicLinha();
          
          tabManut.setValor( rs.getInt("CODCLI"), i, 0);
          tabManut.setValor( rs.getString("RAZCLI"), i, 1);
          // A null text column becomes an empty string in the grid; salvar turns an empty string
          // back into SQL NULL, so a row saved unchanged keeps its nulls.
          tabManut.setValor( rs.getString("NOMECLI")==null ? "" : rs.getString("NOMECLI").trim(), i, 2);
          tabManut.setValor( rs.getString("ATIVOCLI"), i, 3);
          // Integer columns 4, 5 and 13 hold either an Integer or the empty string, because salvar
          // casts any non-empty value in them to Integer.
          tabManut.setValor( rs.getString("CODTIPOCLI")==null ? "" : rs.getInt("CODTIPOCLI"), i, 4);
          tabManut.setValor( rs.getString("CODCLASCLI")==null ? "" : rs.getInt("CODCLASCLI"), i, 5);
          tabManut.setValor( rs.getString("PESSOACLI"), i, 6);
          tabManut.setValor( rs.getString("CNPJCLI")==null ? "" : rs.getString("CNPJCLI").trim(), i, 7);
          tabManut.setValor( rs.getString("INSCCLI")==null ? "" : rs.getString("INSCCLI").trim(), i, 8);
          tabManut.setValor( rs.getString("CPFCLI")==null ? "" : rs.getString("CPFCLI").trim(), i, 9);
          tabManut.setValor( rs.getString("RGCLI")==null ? "" : rs.getString("RGCLI").trim(), i, 10);
          tabManut.setValor( rs.getString("SSPCLI")==null ? "" : rs.getString("SSPCLI").trim(), i, 11);
          tabManut.setValor( rs.getString("ENDCLI")==null ? "" : rs.getString("ENDCLI").trim(), i, 12);
          tabManut.setValor( rs.getString("NUMCLI")==null ? "" : rs.getInt("NUMCLI"), i, 13);
          tabManut.setValor( rs.getString("CEPCLI")==null ? "" : rs.getString("CEPCLI").trim(), i, 14);
          tabManut.setValor( rs.getString("BAIRCLI")==null ? "" : rs.getString("BAIRCLI").trim(), i, 15);
          tabManut.setValor( rs.getString("COMPLCLI")==null ? "" : rs.getString("COMPLCLI").trim(), i, 16);
          tabManut.setValor( rs.getString("DDDCLI")==null ? "" : rs.getString("DDDCLI").trim(), i, 17);
          tabManut.setValor( rs.getString("FONECLI")==null ? "" : rs.getString("FONECLI").trim(), i, 18);
          tabManut.setValor( rs.getString("RAMALCLI")==null ? "" : rs.getString("RAMALCLI").trim(), i, 19);
          tabManut.setValor( rs.getString("DDDFAXCLI")==null ? "" : rs.getString("DDDFAXCLI").trim(), i, 20);
          tabManut.setValor( rs.getString("FAXCLI")==null ? "" : rs.getString("FAXCLI").trim(), i, 21);
          tabManut.setValor( rs.getString("DDDCELCLI")==null ? "" : rs.getString("DDDCELCLI").trim(), i, 22);
          tabManut.setValor( rs.getString("CELCLI")==null ? "" : rs.getString("CELCLI").trim(), i, 23);
          tabManut.setValor( rs.getString("CODPAIS")==null ? "" : rs.getString("CODPAIS").trim(), i, 24);
          tabManut.setValor( rs.getString("SIGLAUF")==null ? "" : rs.getString("SIGLAUF").trim(), i, 25);
          tabManut.setValor( rs.getString("CODMUNIC")==null ? "" : rs.getString("CODMUNIC").trim(), i, 26);
          // Every loaded row starts unmarked, so no mark survives a reload.
          tabManut.setValor( new Boolean(false), i, 27);
        }

        rs.close();
        ps.close();

        // When auto-commit is off, the commit ends the transaction this read opened.
        if (!con.getAutoCommit()) {
          con.commit();
        }
      
    } catch (SQLException err) {
      Funcoes.mensagemErro(this, "Erro ao montar a tabela dos Clientes!\n" + err.getMessage(), true, con, err);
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
   * Reuses one prepared UPDATE for each row marked in column 27. It binds 26 SET values and then
   * the 3 key values (company, branch, CODCLI), and the index counter restarts at 1 for every row.
   * After the loop it reloads the grid, which clears all marks.
   */
  private void salvar() {
    PreparedStatement ps = null;
    StringBuilder sSQL = new StringBuilder();
    try {
      sSQL.append("UPDATE VDCLIENTE SET ");
      sSQL.append("RAZCLI=?, NOMECLI=?, ATIVOCLI=?, CODTIPOCLI=?, CODCLASCLI=?, PESSOACLI=?, ");
      sSQL.append("CNPJCLI=?, INSCCLI=?, CPFCLI=?, RGCLI=?, SSPCLI=?, ENDCLI=?, NUMCLI=?, CEPCLI=?, ");
      sSQL.append("BAIRCLI=?, COMPLCLI=?, DDDCLI=?, FONECLI=?, RAMALCLI=?, DDDFAXCLI=?, FAXCLI=?, ");
      sSQL.append("DDDCELCLI=?, CELCLI=?, CODPAIS=?, SIGLAUF=?, CODMUNIC=? ");
      sSQL.append("WHERE CODEMP=? AND CODFILIAL=? AND CODCLI=? ");
      ps = con.prepareStatement( sSQL.toString() );
      for (int i=0; i < tabManut.getNumLinhas(); i++) {
        int ind = 1;
        // Unmarked rows are skipped, so edits in rows never clicked or selected are lost on the
        // reload that follows.
        if ((Boolean)tabManut.getValor( i, 27 )) {
          // An empty cell is written as SQL NULL; any other text is trimmed before binding.
          if ("".equals( tabManut.getValor( i, 1 ))) {
            ps.setNull( ind++, Types.CHAR ); 
          }
          else {
            ps.setString( ind++, ((String) tabManut.getValor( i, 1 )).trim() );
          }
          if ("".equals( tabManut.getValor( i, 2 ))) {
            ps.setNull( ind++, Types.CHAR ); 
          }
          else {
            ps.setString( ind++, ((String) tabManut.getValor( i, 2 )).trim() );
          }
          // The active flag is written as "N" only when the trimmed cell is exactly "N"; an empty
          // cell or any other value, such as lowercase "n", is saved as "S".
          if ("".equals( tabManut.getValor( i, 3 ))) {
            ps.setString( ind++, "S" );
          }
          else if (((String) tabManut.getValor( i, 3 )).trim().equals( "N" )) {
            ps.setString( ind++, "N" );
          }
          else {
            ps.setString( ind++, "S" );
          }
          // Integer columns become NULL when empty; otherwise the cell value is cast to Integer.
          if ("".equals( tabManut.getValor( i, 4 ))) {
            ps.setNull( ind++, Types.INTEGER );
          }
          else {
            ps.setInt( ind++, (Integer) tabManut.getValor( i, 4 ) );
          }
          if ("".equals( tabManut.getValor( i, 5 ))) {
            ps.setNull( ind++, Types.INTEGER );
          }
          else {
            ps.setInt( ind++, (Integer) tabManut.getValor( i, 5 ) );
          }
          if ("".equals( tabManut.getValor( i, 6 ))) {
            ps.setNull( ind++, Types.CHAR ); 
          }
          else {
            ps.setString( ind++, ((String) tabManut.getValor( i, 6 )).trim() );
          }
          if ("".equals( tabManut.getValor( i, 7 ))) {
            ps.setNull( ind++, Types.CHAR ); 
          }
          else {
            ps.setString( ind++, ((String) tabManut.getValor( i, 7 )).trim() );
          }
          if ("".equals( tabManut.getValor( i, 8 ))) {
            ps.setNull( ind++, Types.CHAR ); 
          }
          else {
            ps.setString( ind++, ((String) tabManut.getValor( i, 8 )).trim() );
          }
          if ("".equals( tabManut.getValor( i, 9 ))) {
            ps.setNull( ind++, Types.CHAR ); 
          }
          else {
            ps.setString( ind++, ((String) tabManut.getValor( i, 9 )).trim() );
          }
          if ("".equals( tabManut.getValor( i, 10 ))) {
            ps.setNull( ind++, Types.CHAR ); 
          }
          else {
            ps.setString( ind++, ((String) tabManut.getValor( i, 10 )).trim() );
          }
          if ("".equals( tabManut.getValor( i, 11 ))) {
            ps.setNull( ind++, Types.CHAR ); 
          }
          else {
            ps.setString( ind++, ((String) tabManut.getValor( i, 11 )).trim() );
          }
          if ("".equals( tabManut.getValor( i, 12 ))) {
            ps.setNull( ind++, Types.CHAR ); 
          }
          else {
            ps.setString( ind++, ((String) tabManut.getValor( i, 12 )).trim() );
          }
          
          if ("".equals( tabManut.getValor( i, 13 ))) {
            ps.setNull( ind++, Types.INTEGER );
          }
          else {
            ps.setInt( ind++, (Integer) tabManut.getValor( i, 13 ) );
          }
          if ("".equals( tabManut.getValor( i, 14 ))) {
            ps.setNull( ind++, Types.CHAR ); 
          }
          else {
            ps.setString( ind++, ((String) tabManut.getValor( i, 14 )).trim() );
          }
          if ("".equals( tabManut.getValor( i, 15 ))) {
            ps.setNull( ind++, Types.CHAR ); 
          }
          else {
            ps.setString( ind++, ((String) tabManut.getValor( i, 15 )).trim() );
          }
          if ("".equals( tabManut.getValor( i, 16 ))) {
            ps.setNull( ind++, Types.CHAR ); 
          }
          else {
            ps.setString( ind++, ((String) tabManut.getValor( i, 16 )).trim() );
          }
          if ("".equals( tabManut.getValor( i, 17 ))) {
            ps.setNull( ind++, Types.CHAR ); 
          }
          else {
            ps.setString( ind++, ((String) tabManut.getValor( i, 17 )).trim() );
          }
          if ("".equals( tabManut.getValor( i, 18 ))) {
            ps.setNull( ind++, Types.CHAR ); 
          }
          else {
            ps.setString( ind++, ((String) tabManut.getValor( i, 18 )).trim() );
          }
          if ("".equals( tabManut.getValor( i, 19 ))) {
            ps.setNull( ind++, Types.CHAR ); 
          }
          else {
            ps.setString( ind++, ((String) tabManut.getValor( i, 19 )).trim() );
          }
          if ("".equals( tabManut.getValor( i, 20 ))) {
            ps.setNull( ind++, Types.CHAR ); 
          }
          else {
            ps.setString( ind++, ((String) tabManut.getValor( i, 20 )).trim() );
          }
          if ("".equals( tabManut.getValor( i, 21 ))) {
            ps.setNull( ind++, Types.CHAR ); 
          }
          else {
            ps.setString( ind++, ((String) tabManut.getValor( i, 21 )).trim() );
          }
          if ("".equals( tabManut.getValor( i, 22 ))) {
            ps.setNull( ind++, Types.CHAR ); 
          }
          else {
            ps.setString( ind++, ((String) tabManut.getValor( i, 22 )).trim() );
          }
          if ("".equals( tabManut.getValor( i, 23 ))) {
            ps.setNull( ind++, Types.CHAR ); 
          }
          else {
            ps.setString( ind++, ((String) tabManut.getValor( i, 23 )).trim() );
          }
          if ("".equals( tabManut.getValor( i, 24 ))) {
            ps.setNull( ind++, Types.CHAR ); 
          }
          else {
            ps.setString( ind++, ((String) tabManut.getValor( i, 24 )).trim() );
          }
          if ("".equals( tabManut.getValor( i, 25 ))) {
            ps.setNull( ind++, Types.CHAR ); 
          }
          else {
            ps.setString( ind++, ((String) tabManut.getValor( i, 25 )).trim() );
          }
          if ("".equals( tabManut.getValor( i, 26 ))) {
            ps.setNull( ind++, Types.CHAR ); 
          }
          else {
            ps.setString( ind++, ((String) tabManut.getValor( i, 26 )).trim() );
          }
          // These key values must follow the 26 SET parameters in this order to match the WHERE
          // clause.
          ps.setInt( ind++, Aplicativo.iCodEmp );
          ps.setInt( ind++, ListaCampos.getMasterFilial( "VDCLIENTE" ) );
          ps.setInt( ind++, (Integer) tabManut.getValor( i, 0 ) );
          ps.executeUpdate();
        }
      }
      // Reloading runs the same filters again, so the saved rows show as the database now holds
      // them.
      carregaGridManut( bBuscaAtual );
    } catch (SQLException err) {
      Funcoes.mensagemErro( this, "SQL Erro ao salvar registros na Tab. Clientes !\n" + err.getMessage(), true, con, err );
      err.printStackTrace();
    } catch (Exception err) {
      Funcoes.mensagemErro( this, "Erro ao salvar registros na Tab. Clientes !\n" + err.getMessage(), true, con, err );
      err.printStackTrace();
    } finally {
      ps = null;
      sSQL = null;
    }
  }
  
  /**
   * Asks which document to open (DLSelDocNovo) and opens its screen for a new one.
   */
  private void novo() {
    DLSelDocNovo dl = new DLSelDocNovo( this );
    dl.setVisible( true );
    // The choice is read after the dialog is shown and before it is disposed. Values 1, 2 and 3
    // open a quotation, an order or a service order, and any other value opens nothing.
    int iSelecao = dl.getSelecao();
    dl.dispose();
    if (iSelecao == 1) {
      fPrim.criatela( "Orçamento", new EOrcamento(), con );
    } else if (iSelecao == 2) {
      fPrim.criatela( "Pedido", new EPedidoSimpl(), con );
    } else if (iSelecao == 3) {
      fPrim.criatela( "Ordem de Serviço", new EOrdServico(), con );
    }
  }
  
  /**
   * Deletes the single highlighted row, not the marked rows, after the user confirms. It commits
   * when auto-commit is off and then reloads the grid.
   */
  private void excluir() {
    
    PreparedStatement ps = null;
    ImageIcon imgStatusAt = null;
    try {
      // getLinhaSel gives -1 when no row is highlighted, which shows an information message
      // instead of deleting anything.
      if (tabManut.getLinhaSel() > -1) {
        if (Funcoes.mensagemConfirma( this, "Deseja realmente excluir este registro?" ) == JOptionPane.YES_OPTION) {
          try {
            ps = con.prepareStatement("DELETE FROM VDCLIENTE WHERE CODEMP=? AND CODFILIAL=? AND CODCLI=? ");
            ps.setInt(1, Aplicativo.iCodEmp);
            ps.setInt(2, ListaCampos.getMasterFilial( "VDCLIENTE" ));
            // The key comes from column 0 of the highlighted row, together with the same company
            // and branch codes used by the query.
            ps.setInt(3, (Integer)tabManut.getValor( tabManut.getLinhaSel(), 0 ));
            ps.executeUpdate();
            if (!con.getAutoCommit()) {
              con.commit();
            }
            carregaGridManut( bBuscaAtual );
          } catch(SQLException err) {
            Funcoes.mensagemErro( this, "Erro ao excluir registro!\n" + err.getMessage(), true, con, err );
            err.printStackTrace();
          }
        }
      } else {
        Funcoes.mensagemInforma( this, "Nenhum item foi selecionado." );
      }
    } catch (Exception exEx) {
      Funcoes.mensagemErro( null, "Erro ao excluir registro.", true, con, exEx );
      exEx.printStackTrace();
    } finally {
      ps = null;
    }
  }
  
  /**
   * Marks every loaded row in column 27 so that the next salvar updates them all. On an empty grid
   * the loop does nothing, but the confirmation message is still shown.
   */
  private void selecionarTodos() {
    try {
      for (int i = 0; i < tabManut.getNumLinhas(); i++) {
        tabManut.setValor( new Boolean( true ), i, 27 );
      }
      bSelecionados = true;
      Funcoes.mensagemInforma( this, "Todos os clientes selecionados! " );
    } catch (Exception err) {
      Funcoes.mensagemErro( this, "Erro ao selecionar clientes!\n" + err.getMessage(), true, con, err );
      err.printStackTrace();
    }
  }

  /**
   * Dispatches each button by comparing the event source with the button fields.
   */
  public void actionPerformed( ActionEvent evt ) {
    if (evt.getSource() == btSair)
      dispose();
    else if (evt.getSource() == btEditManut) {

    } else if (evt.getSource() == btSalvar) {
      salvar();
    } else if (evt.getSource() == btNovoManut) {
      novo();
    } else if (evt.getSource() == btExcluirManut) {
      excluir();
    }  else if (evt.getSource() == btExibir) {
      // Reads the customer code from column 0 of the highlighted row; with no row highlighted an
      // error asks the user to pick a customer.
      int iLinhaSel = tabManut.getLinhaSel();
      int iCodCli = 0;
      if (iLinhaSel >= 0) {
        iCodCli = ((Integer) tabManut.getValor( iLinhaSel, 0 )).intValue();
      }
      else {
        Funcoes.mensagemErro( this, "Selecione um cliente!" );
      }
    } else if ((evt.getSource() == btCarregaGridManut)) {
      // The load button sets the flag before loading, so later reloads from salvar and excluir
      // pass the same value.
      bBuscaAtual = true;
      carregaGridManut( bBuscaAtual );
    } else if ((evt.getSource() == btSelTodos)) {
      selecionarTodos();
    } else if ((evt.getSource() == btExcel)) {
      // Exports the grid as currently shown, including the mark column, to a file named
      // RClientesVendasOS.xls.
      Funcoes.geraTabToExcel( "RClientesVendasOS.xls", tabManut, "N");
    }
  }

  /**
   * Declared by CarregaListener; its body is empty.
   */
  public void afterCarrega( CarregaEvent cevt ) {
    
  }

  public void beforeCarrega( CarregaEvent cevt ) {
    
  }

  /**
   * Called when the tab changes; its body is empty.
   */
  public void stateChanged( ChangeEvent cevt ) {
    
  }

  /**
   * Enter pressed in Razão Social moves focus to Cód.tipo cli., and Enter in that field moves
   * it to Cód.clas.cli.; other keys are left to the field.
   */
  public void keyPressed(KeyEvent kevt) {
    // Only Enter moves focus; Enter in Cód.clas.cli. reaches the last branch, which does nothing.
    if (kevt.getKeyCode() != KeyEvent.VK_ENTER)
      return;
    if (kevt.getSource() == txtRazCli) 
      txtCodTipoCli.requestFocus();
    else if (kevt.getSource() == txtCodTipoCli)
      txtCodClasCli.requestFocus();
    else if (kevt.getSource() == txtCodClasCli) {
      
    }  
  }

  public void keyReleased(KeyEvent kevt) {
    
  }

  public void keyTyped(KeyEvent kevt) {
    
  }
  
  /**
   * The connection goes first to the base screen and then to each of the four lookups; any lookup
   * added to this class must also be given the connection here.
   */
  public void setConexao(Connection cn) {

    super.setConexao(cn);
    lcClasCli.setConexao(cn);
    lcTipoCli.setConexao(cn);
    lcUF.setConexao(cn);
    lcMunic.setConexao(cn);
  }
  
}
