/*
 * Swing window for bulk maintenance of product records in EQPRODUTO. The user fills search
 * filters, loads the matching products into an editable grid, marks rows, optionally copies new
 * classification, unit, group, line, FCP and price values onto the marked rows, and writes them
 * back. Each lookup field is backed by a read-only ListaCampos, with separate instances for the
 * search side and the update side. Grid column indexes 0 to 19 are shared by the loader,
 * atualizarDados, salvar, the delete methods and imprimir, and column 19 holds the selection flag.
 * Changes stay in memory until salvar runs, which can also write a conversion factor to EQFATCONV
 * for each saved row.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.funcoes.FuncoesProdutos;
import erp.telas.Aplicativo;
import erp.telas.EFilho;
import erp.telas.EPrinterJob;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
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
import org.freedom.componentes.JCheckBoxPad;
import org.freedom.componentes.JComboBoxPad;
import org.freedom.componentes.JLabelPad;
import org.freedom.componentes.JPanelPad;
import org.freedom.componentes.JRadioGroup;
import org.freedom.componentes.JTabbedPanePad;
import org.freedom.componentes.JTextFieldFK;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;
import org.freedom.componentes.Tabela;

public class EEdtProd extends EFilho implements ActionListener, CarregaListener, ChangeListener, KeyListener {

	private static final long serialVersionUID = 1L;

	/**
	 * Decimal places copied from Aplicativo when the window is built; only txtFatConv uses this
	 * count.
	 */
	private int casasDec = Aplicativo.casasDec;

	/**
	 * Decimal places for every price field, on both the search side and the update side.
	 */
	private int casasDecFin = Aplicativo.casasDecFin;

	/**
	 * Holds a single tab, pnManut, which carries the filter form on top and the grid below.
	 */
	private JTabbedPanePad tpn = new JTabbedPanePad();

	/**
	 * Product grid with 20 columns; the loader, salvar, atualizarDados, the delete methods and
	 * imprimir all address cells by the fixed indexes set in the constructor.
	 */
	private Tabela tabManut = new Tabela();

	private JScrollPane spnManut = new JScrollPane( tabManut );

	private JPanelPad pnTabManut = new JPanelPad( JPanelPad.TP_JPANEL, new BorderLayout() );

	private JPanelPad pinBotoesManut = new JPanelPad( 40, 130 );

	private JPanelPad pinManut = new JPanelPad( 500, 275 );

	private JPanelPad pnManut = new JPanelPad( JPanelPad.TP_JPANEL, new BorderLayout() );

	/**
	 * Matched against both DESCPROD and CODBARPROD with LIKE; the loader rewrites its text with a
	 * trailing % before binding.
	 */
	private JTextFieldPad txtCodBarDescprodPesq = new JTextFieldPad( JTextFieldPad.TP_STRING, 100, 0 );

	/**
	 * Search price fields: each non-empty one adds an exact equality condition on its price
	 * column.
	 */
	private JTextFieldPad txtPrecoBaseProdPesq = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 15, casasDecFin );

	private JTextFieldPad txtPrecoAtacProdPesq = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 15, casasDecFin );

	private JTextFieldPad txtPrecoPromProdPesq = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 15, casasDecFin );

	private JTextFieldPad txtPrecoAux01Pesq = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 15, casasDecFin );
	
	private JTextFieldPad txtPrecoAux02Pesq = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 15, casasDecFin );

	private JTextFieldPad txtPrecoAux03Pesq = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 15, casasDecFin );

	private JTextFieldPad txtPrecoAux04Pesq = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 15, casasDecFin );

	/**
	 * Update price fields: atualizarDados copies each non-empty one into the matching price column
	 * of every marked row.
	 */
	private JTextFieldPad txtPrecoBaseProdAtual = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 15, casasDecFin );

	private JTextFieldPad txtPrecoAtacProdAtual = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 15, casasDecFin );

	private JTextFieldPad txtPrecoPromProdAtual = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 15, casasDecFin );

	private JTextFieldPad txtPrecoAux01Atual = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 15, casasDecFin );
	
	private JTextFieldPad txtPrecoAux02Atual = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 15, casasDecFin );

	private JTextFieldPad txtPrecoAux03Atual = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 15, casasDecFin );

	private JTextFieldPad txtPrecoAux04Atual = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 15, casasDecFin );

	/**
	 * Prefix-matched with LIKE; lcFiscPesq fills txtDescFiscPesq from CLFISCAL.
	 */
	private JTextFieldPad txtCodFiscPesq = new JTextFieldPad( JTextFieldPad.TP_STRING, 13, 0 );

	private JTextFieldFK txtDescFiscPesq = new JTextFieldFK( JTextFieldPad.TP_STRING, 50, 0 );

	/**
	 * Update-side classification code, looked up through its own ListaCampos so it does not
	 * disturb the search-side description.
	 */
	private JTextFieldPad txtCodFiscAtual = new JTextFieldPad( JTextFieldPad.TP_STRING, 13, 0 );

	private JTextFieldFK txtDescFiscAtual = new JTextFieldFK( JTextFieldPad.TP_STRING, 50, 0 );

	private JTextFieldPad txtCodUnidPesq = new JTextFieldPad( JTextFieldPad.TP_STRING, 14, 0 );

	private JTextFieldFK txtDescUnidPesq = new JTextFieldFK( JTextFieldPad.TP_STRING, 60, 0 );

	private JTextFieldPad txtCodUnidAtual = new JTextFieldPad( JTextFieldPad.TP_STRING, 14, 0 );

	private JTextFieldFK txtDescUnidAtual = new JTextFieldFK( JTextFieldPad.TP_STRING, 60, 0 );

	private JTextFieldPad txtCodGrupAtual = new JTextFieldPad( JTextFieldPad.TP_STRING, 14, 0 );

	private JTextFieldFK txtDescGrupAtual = new JTextFieldFK( JTextFieldPad.TP_STRING, 50, 0 );

	private JTextFieldPad txtCodGrupPesq = new JTextFieldPad( JTextFieldPad.TP_STRING, 14, 0 );

	private JTextFieldFK txtDescGrupPesq = new JTextFieldFK( JTextFieldPad.TP_STRING, 50, 0 );

	/**
	 * Integer field, but atualizarDados copies its text into grid column 8, and salvar parses that
	 * text back with Integer.parseInt.
	 */
	private JTextFieldPad txtCodLinhaAtual = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 5, 0 );

	private JTextFieldFK txtDescLinhaAtual = new JTextFieldFK( JTextFieldPad.TP_STRING, 50, 0 );

	private JTextFieldPad txtCodLinhaPesq = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 5, 0 );

	private JTextFieldFK txtDescLinhaPesq = new JTextFieldFK( 0, 50, 0 );

	/**
	 * Adds an exact DTINS match when filled.
	 */
	private JTextFieldPad txtDtInsPesq = new JTextFieldPad( JTextFieldPad.TP_DATE, 10, 0 );

	/**
	 * Supplier filter, applied through a subquery on CPPRODFOR; the name, city, state and tax-id
	 * fields beside it are filled by the lcFor lookup.
	 */
	private JTextFieldPad txtCodFor = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );

	private JTextFieldPad txtPessoaFor = new JTextFieldPad( JTextFieldPad.TP_STRING, 1, 0 );

	private JTextFieldFK txtRazFor = new JTextFieldFK( JTextFieldPad.TP_STRING, 50, 0 );

	private JTextFieldFK txtNomeFor = new JTextFieldFK( JTextFieldPad.TP_STRING, 50, 0 );

	private JTextFieldFK txtCidFor = new JTextFieldFK( JTextFieldPad.TP_STRING, 30, 0 );

	private JTextFieldFK txtEstFor = new JTextFieldFK( JTextFieldPad.TP_STRING, 2, 0 );

	private JTextFieldFK txtCnpjFor = new JTextFieldFK( JTextFieldPad.TP_STRING, 14, 0 );

	private JTextFieldFK txtCpfFor = new JTextFieldFK( JTextFieldPad.TP_STRING, 11, 0 );

	/**
	 * Conversion-factor unit; when filled, salvar requires txtCodForFatConv and a positive
	 * txtFatConv before it writes anything.
	 */
	private JTextFieldPad txtCodUnidFatConv = new JTextFieldPad( JTextFieldPad.TP_STRING, 14, 0 );

	private JTextFieldPad txtCodForFatConv = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );

	private JTextFieldFK txtRazForFatConv = new JTextFieldFK( JTextFieldPad.TP_STRING, 50, 0 );

	/**
	 * Conversion factor written to EQFATCONV for each saved row when unit, supplier and factor are
	 * all filled.
	 */
	private JTextFieldPad txtFatConv = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 15, casasDec );

	private JButton btEditManut = new JButton( Icone.novo( "btEditar.gif" ) );

	private JButton btSalvar = new JButton( Icone.novo( "btSalvar.gif" ) );

	private JButton btNovoManut = new JButton( Icone.novo( "btNovo.gif" ) );

	private JButton btExcluirManut = new JButton( Icone.novo( "btExcluir.gif" ) );

	private JButton btImprimir = new JButton( Icone.novo( "btImprimeOrc.gif" ) );

	private JButton btSair = new JButton( "Sair", Icone.novo( "btSair.gif" ) );

	private JButton btCarregaGridManut = new JButton( Icone.novo( "btExecuta.gif" ) );

	private JButton btSelTodos = new JButton( Icone.novo( "btTudo.gif" ) );

	private JButton btAtualizarDados = new JButton( Icone.novo( "btCQ.gif" ) );

	private JButton btExcel = new JButton( Icone.novo( "btExcel1.png" ) );

	/**
	 * When checked, the loader keeps only rows whose CODFISC is one of the single-digit codes '1'
	 * to '9'.
	 */
	private JCheckBoxPad cbSoItensSemClF = new JCheckBoxPad( "Somente sem Cl.fiscal", "S", "N" );

	/**
	 * Filters on BALANCAPROD='S' only when checked; unchecked adds no condition, so it does not
	 * restrict the list to 'N'.
	 */
	private JCheckBoxPad cbBalancaPesq = new JCheckBoxPad( "Balança", "S", "N" );

	private JCheckBoxPad cbBalancaAtual = new JCheckBoxPad( "Balança", "S", "N" );

	/**
	 * Labels and values for rgFCP, kept as parallel vectors in the same order.
	 */
	private Vector<String> vLabsFCP = new Vector<String>();

	private Vector<String> vValsFCP = new Vector<String>();

	private JRadioGroup<?, ?> rgFCP = null;

	/**
	 * Built in the constructor; its value is always bound to TIPOPROD, so the grid shows one
	 * product type at a time.
	 */
	private JComboBoxPad cbTipoProd = null;

	private JLabelPad lbPesquisar = new JLabelPad();

	private JLabelPad lbAtualizar = new JLabelPad();

	/**
	 * Set to true before every reload and passed to carregaGridManut.
	 */
	private boolean bBuscaAtual = true;

	/**
	 * Set whenever rows are marked by click, by selecionarTodos or by atualizarDados.
	 */
	private boolean bSelecionados = false;

	/**
	 * Set when Shift is pressed.
	 */
	boolean Shift = false;

	/**
	 * Set on a Ctrl key press and cleared after any of the handled letter keys, so a shortcut
	 * needs Ctrl pressed before the letter.
	 */
	boolean Ctrl = false;

	/**
	 * Lookups come in search/update pairs over the same table, so filling one side never
	 * overwrites the description shown on the other.
	 */
	private ListaCampos lcFiscPesq = new ListaCampos( this, "FC" );

	private ListaCampos lcFiscAtual = new ListaCampos( this, "FC" );

	private ListaCampos lcUnidPesq = new ListaCampos( this, "UD" );

	private ListaCampos lcUnidAtual = new ListaCampos( this, "UD" );

	private ListaCampos lcGrupPesq = new ListaCampos( this, "GP" );

	private ListaCampos lcGrupAtual = new ListaCampos( this, "GP" );

	private ListaCampos lcLinhaProdPesq = new ListaCampos( this, "LP" );

	private ListaCampos lcLinhaProdAtual = new ListaCampos( this, "LP" );

	private ListaCampos lcFor = new ListaCampos( this, "FR" );

	/**
	 * Second supplier lookup, used only for the conversion-factor supplier, kept apart from the
	 * search filter lcFor.
	 */
	private ListaCampos lcForFatConv = new ListaCampos( this, "FF" );

	/**
	 * Auxiliary price titles, read from SGPREFERE1 by getPrefs during setConexao and used for grid
	 * headers and form labels.
	 */
	private String sTitPrecoAux01;
	
	private String sTitPrecoAux02;
	
	private String sTitPrecoAux03;
	
	private String sTitPrecoAux04 = "";

	/**
	 * Builds the lookups, the FCP and product-type choices, the form and the grid, then wires the
	 * buttons and the grid click handler.
	 */
	public EEdtProd() {

		super( false );

		setTitulo( "Manutenção da Tabela dos Produtos" );
		// Sizes the window from the main window, e.g. a 1024×768 main window gives 1015×759 after
		// the 9-pixel trim and a 1004×634 frame.
		Dimension dim = Aplicativo.telaPrincipal.getSize();
		dim.height -= 9;
		dim.width -= 9;
		setAtribos( 0, 0, dim.width - 11, dim.height - 125 );
		// Must run before the grid headers and price labels are built, because getPrefs, called
		// from setConexao, fills the sTitPrecoAux titles that those steps read.
		setConexao( con );
		// Code field as primary key and description as display field; montaSql then builds the
		// CLFISCAL query with the "LF" prefix.
		lcFiscPesq.add( new GuardaCampo( txtCodFiscPesq, "CodFisc", "Cód.C.fisc.", ListaCampos.DB_PK, false ) );
		lcFiscPesq.add( new GuardaCampo( txtDescFiscPesq, "DescFisc", "Descrição da Classificação fiscal", ListaCampos.DB_SI, false ) );
		lcFiscPesq.montaSql( false, "CLFISCAL", "LF" );
		lcFiscPesq.setReadOnly( true );
		// Read-only lookup without commit on query, matching the other nine lookups.
		lcFiscPesq.setQueryCommit( false );
		txtCodFiscPesq.setTabelaExterna( lcFiscPesq );
		txtCodFiscPesq.setFK( true );
		txtCodFiscPesq.setNomeCampo( "CodFisc" );
		txtDescFiscPesq.setSize( 380, 20 );

		// Same CLFISCAL lookup, separately bound to the update-side fields.
		lcFiscAtual.add( new GuardaCampo( txtCodFiscAtual, "CodFisc", "Cód.C.fisc.", ListaCampos.DB_PK, false ) );
		lcFiscAtual.add( new GuardaCampo( txtDescFiscAtual, "DescFisc", "Descrição da Classificação fiscal", ListaCampos.DB_SI, false ) );
		lcFiscAtual.montaSql( false, "CLFISCAL", "LF" );
		lcFiscAtual.setReadOnly( true );
		lcFiscAtual.setQueryCommit( false );
		txtCodFiscAtual.setTabelaExterna( lcFiscAtual );
		txtCodFiscAtual.setFK( true );
		txtCodFiscAtual.setNomeCampo( "CodFisc" );
		txtDescFiscAtual.setSize( 380, 20 );

		lcUnidPesq.add( new GuardaCampo( txtCodUnidPesq, "CodUnid", "Cód.Unid.", ListaCampos.DB_PK, false ) );
		lcUnidPesq.add( new GuardaCampo( txtDescUnidPesq, "DescUnid", "Descrição da Unidade", ListaCampos.DB_SI, false ) );
		lcUnidPesq.montaSql( false, "UNIDADE", "EQ" );
		lcUnidPesq.setReadOnly( true );
		lcUnidPesq.setQueryCommit( false );
		txtCodUnidPesq.setTabelaExterna( lcUnidPesq );
		txtCodUnidPesq.setFK( true );
		txtCodUnidPesq.setNomeCampo( "CodUnid" );

		lcUnidAtual.add( new GuardaCampo( txtCodUnidAtual, "CodUnid", "Cód.Unid.", ListaCampos.DB_PK, false ) );
		lcUnidAtual.add( new GuardaCampo( txtDescUnidAtual, "DescUnid", "Descrição da Unidade", ListaCampos.DB_SI, false ) );
		lcUnidAtual.montaSql( false, "UNIDADE", "EQ" );
		lcUnidAtual.setReadOnly( true );
		lcUnidAtual.setQueryCommit( false );
		txtCodUnidAtual.setTabelaExterna( lcUnidAtual );
		txtCodUnidAtual.setFK( true );
		txtCodUnidAtual.setNomeCampo( "CodUnid" );

		// Group lookups pass true for the code field's last GuardaCampo argument, unlike the
		// others; the form later clears the required flag on both group code fields.
		lcGrupPesq.add( new GuardaCampo( txtCodGrupPesq, "CodGrup", "Cód.Grupo", ListaCampos.DB_PK, true ) );
		lcGrupPesq.add( new GuardaCampo( txtDescGrupPesq, "DescGrup", "Descrição do Grupo", ListaCampos.DB_SI, false ) );
		lcGrupPesq.montaSql( false, "GRUPO", "EQ" );
		lcGrupPesq.setReadOnly( true );
		lcGrupPesq.setQueryCommit( false );
		txtCodGrupPesq.setTabelaExterna( lcGrupPesq );
		txtCodGrupPesq.setFK( true );
		txtCodGrupPesq.setNomeCampo( "CodGrup" );
		txtDescGrupPesq.setSize( 350, 20 );

		lcGrupAtual.add( new GuardaCampo( txtCodGrupAtual, "CodGrup", "Cód.Grupo", ListaCampos.DB_PK, true ) );
		lcGrupAtual.add( new GuardaCampo( txtDescGrupAtual, "DescGrup", "Descrição do Grupo", ListaCampos.DB_SI, false ) );
		lcGrupAtual.montaSql( false, "GRUPO", "EQ" );
		lcGrupAtual.setReadOnly( true );
		lcGrupAtual.setQueryCommit( false );
		txtCodGrupAtual.setTabelaExterna( lcGrupAtual );
		txtCodGrupAtual.setFK( true );
		txtCodGrupAtual.setNomeCampo( "CodGrup" );
		txtDescGrupAtual.setSize( 350, 20 );

		lcLinhaProdPesq.add( new GuardaCampo( txtCodLinhaPesq, "CodLinha", "Cód.Linha", ListaCampos.DB_PK, false ) );
		lcLinhaProdPesq.add( new GuardaCampo( txtDescLinhaPesq, "DescLinha", "Descrição da Linha", ListaCampos.DB_SI, false ) );
		lcLinhaProdPesq.montaSql( false, "LINHAPROD", "EQ" );
		lcLinhaProdPesq.setReadOnly( true );
		lcLinhaProdPesq.setQueryCommit( false );
		txtCodLinhaPesq.setTabelaExterna( lcLinhaProdPesq );
		txtCodLinhaPesq.setFK( true );
		txtCodLinhaPesq.setNomeCampo( "CodLinha" );
		txtDescLinhaPesq.setSize( 350, 20 );

		lcLinhaProdAtual.add( new GuardaCampo( txtCodLinhaAtual, "CodLinha", "Cód.Linha", ListaCampos.DB_PK, false ) );
		lcLinhaProdAtual.add( new GuardaCampo( txtDescLinhaAtual, "DescLinha", "Descrição da Linha", ListaCampos.DB_SI, false ) );
		lcLinhaProdAtual.montaSql( false, "LINHAPROD", "EQ" );
		lcLinhaProdAtual.setReadOnly( true );
		lcLinhaProdAtual.setQueryCommit( false );
		txtCodLinhaAtual.setTabelaExterna( lcLinhaProdAtual );
		txtCodLinhaAtual.setFK( true );
		txtCodLinhaAtual.setNomeCampo( "CodLinha" );
		txtDescLinhaAtual.setSize( 350, 20 );

		// Supplier lookup also loads name, city, state, CNPJ, CPF and person type, although the
		// form shows only the code and legal name.
		lcFor.add( new GuardaCampo( txtCodFor, "CodFor", "Cód.Fornec.", ListaCampos.DB_PK, false ) );
		lcFor.add( new GuardaCampo( txtRazFor, "RazFor", "Razão Social do Fornecedor", ListaCampos.DB_SI, false ) );
		lcFor.add( new GuardaCampo( txtNomeFor, "NomeFor", "Nome do Fornecedor", ListaCampos.DB_SI, false ) );
		lcFor.add( new GuardaCampo( txtCidFor, "CidFor", "Cidade", ListaCampos.DB_SI, false ) );
		lcFor.add( new GuardaCampo( txtEstFor, "UFFor", "UF", ListaCampos.DB_SI, false ) );
		lcFor.add( new GuardaCampo( txtCnpjFor, "CnpjFor", "CNPJ", ListaCampos.DB_SI, false ) );
		lcFor.add( new GuardaCampo( txtCpfFor, "CpfFor", "CPF", ListaCampos.DB_SI, false ) );
		lcFor.add( new GuardaCampo( txtPessoaFor, "PessoaFor", "Pessoa", ListaCampos.DB_SI, false ) );
		lcFor.montaSql( false, "FORNECED", "CP" );
		lcFor.setQueryCommit( false );
		lcFor.setReadOnly( true );
		txtCodFor.setTabelaExterna( lcFor );
		txtCodFor.setFK( true );
		txtCodFor.setNomeCampo( "CodFor" );

		// Conversion-factor supplier lookup loads only the legal name.
		lcForFatConv.add( new GuardaCampo( txtCodForFatConv, "CodFor", "Cód.Fornec.", ListaCampos.DB_PK, false ) );
		lcForFatConv.add( new GuardaCampo( txtRazForFatConv, "RazFor", "Razão Social do Fornecedor", ListaCampos.DB_SI, false ) );
		lcForFatConv.montaSql( false, "FORNECED", "CP" );
		lcForFatConv.setQueryCommit( false );
		lcForFatConv.setReadOnly( true );
		txtCodForFatConv.setTabelaExterna( lcForFatConv );
		txtCodForFatConv.setFK( true );
		txtCodForFatConv.setNomeCampo( "CodFor" );

		btCarregaGridManut.setToolTipText( "Carregar Produtos" );
		btSelTodos.setToolTipText( "Selecionar Todos" );
		btAtualizarDados.setToolTipText( "Atualizar itens selecionados com novos dados informados" );
		btSalvar.setToolTipText( "Salvar tabela" );
		btNovoManut.setToolTipText( "Novo" );
		btExcluirManut.setToolTipText( "Excluir" );
		btSair.setToolTipText( "Sair" );
		btExcel.setToolTipText( "Exporta para formato Excel" );
		btImprimir.setToolTipText( "Imprimir a tabela" );

		// Values C, S and N line up by position with the labels Classif., Incide and Não incide;
		// rgFCP starts on C.
		vValsFCP.addElement( "C" );
		vValsFCP.addElement( "S" );
		vValsFCP.addElement( "N" );
		vLabsFCP.addElement( "Classif." );
		vLabsFCP.addElement( "Incide" );
		vLabsFCP.addElement( "Não incide" );
		// One row by three columns.
		rgFCP = new JRadioGroup<String, String>( 1, 3, vLabsFCP, vValsFCP );
		rgFCP.setVlrString( "C" );

		Vector<String> vTipoLab = new Vector<String>();
		Vector<String> vTipoVal = new Vector<String>();
		vTipoVal.addElement( "P" );
		vTipoLab.addElement( "Comercio" );
		vTipoVal.addElement( "S" );
		vTipoLab.addElement( "Servico" );
		vTipoVal.addElement( "T" );
		vTipoLab.addElement( "Terceiro" );
		vTipoVal.addElement( "F" );
		vTipoLab.addElement( "Fabricacao" );
		vTipoVal.addElement( "M" );
		vTipoLab.addElement( "Mat.prima" );
		vTipoVal.addElement( "N" );
		vTipoLab.addElement( "Mat.prima/Com." );
		vTipoVal.addElement( "E" );
		vTipoLab.addElement( "Embalagem" );
		vTipoVal.addElement( "O" );
		vTipoLab.addElement( "Patrimonio" );
		vTipoVal.addElement( "C" );
		vTipoLab.addElement( "Consumo" );
		vTipoVal.addElement( "V" );
		vTipoLab.addElement( "Manut.Veículo" );
		vTipoVal.addElement( "Q" );
		vTipoLab.addElement( "Manut.Equipamentos" );
		vTipoVal.addElement( "I" );
		vTipoLab.addElement( "Manut.Imóveis" );
		vTipoVal.addElement( "L" );
		vTipoLab.addElement( "Mat.Escritório" );
		vTipoVal.addElement( "D" );
		vTipoLab.addElement( "Desp.Diversas" );
		vTipoVal.addElement( "B" );
		vTipoLab.addElement( "Bonif./Brinde" );
		vTipoVal.addElement( "R" );
		vTipoLab.addElement( "Perda" );

		// Single-letter product-type codes, paired by position with their labels; the default P is
		// the first entry.
		cbTipoProd = new JComboBoxPad( vTipoLab, vTipoVal, JComboBoxPad.TP_STRING, 1, 0 );
		cbTipoProd.setVlrString( "P" );

		// Frame layout: footer with the exit button at the bottom, tab pane in the center.
		Container c = getContentPane();
		c.setLayout( new BorderLayout() );
		c.add( pnRod, BorderLayout.SOUTH );
		c.add( tpn, BorderLayout.CENTER );
		btSair.setPreferredSize( new Dimension( 90, 40 ) );
		pnRod.setBorder( BorderFactory.createEtchedBorder() );
		pnRod.setPreferredSize( new Dimension( 500, 42 ) );
		pnRod.add( btSair, BorderLayout.EAST );

		btSair.addActionListener( this );

		tpn.addTab( "Manutenção na Tabela de Produtos", pnManut );

		pnManut.add( pinManut, BorderLayout.NORTH );
		pnTabManut.add( pinBotoesManut, BorderLayout.EAST );
		pnTabManut.add( spnManut, BorderLayout.CENTER );

		pnManut.add( pnTabManut, BorderLayout.CENTER );
		// Column order here fixes the indexes used everywhere else: 0 code, 1 reference, 2 factory
		// code, 3 bar code, 4 description, 5 unit, 6 classification, 7 group, 8 line, 9 suppliers,
		// 10 to 16 prices, 17 scale, 18 FCP, 19 selection.
		tabManut.adicColuna( "Código" );
		tabManut.adicColuna( "Referência" );
		tabManut.adicColuna( "Cód.fábrica" );
		tabManut.adicColuna( "Cód.barras" );
		tabManut.adicColuna( "Descrição do Produto" );
		tabManut.adicColuna( "Unidade" );
		tabManut.adicColuna( "Cl.fiscal" );
		tabManut.adicColuna( "Grupo" );
		tabManut.adicColuna( "Linha" );
		tabManut.adicColuna( "Fornecedores" );
		tabManut.adicColuna( "Preço base" );
		tabManut.adicColuna( "Preço Atacado" );
		tabManut.adicColuna( "Preço Promoc." );
		// Titles come from getPrefs; later reassignment of the fields does not change headers
		// already built with the earlier strings.
		tabManut.adicColuna( sTitPrecoAux01 );
		tabManut.adicColuna( sTitPrecoAux02 );
		tabManut.adicColuna( sTitPrecoAux03 );
		tabManut.adicColuna( sTitPrecoAux04 );
		tabManut.adicColuna( "Balança" );
		tabManut.adicColuna( "Inc.FCP" );
		tabManut.adicColuna( "Sel." );

		// Widths by column index, 0 to 19.
		tabManut.setTamColuna( 60, 0 );
		tabManut.setTamColuna( 80, 1 );
		tabManut.setTamColuna( 105, 2 );
		tabManut.setTamColuna( 113, 3 );
		tabManut.setTamColuna( 350, 4 );
		tabManut.setTamColuna( 60, 5 );
		tabManut.setTamColuna( 85, 6 );
		tabManut.setTamColuna( 70, 7 );
		tabManut.setTamColuna( 50, 8 );
		tabManut.setTamColuna( 100, 9 );
		tabManut.setTamColuna( 85, 10 );
		tabManut.setTamColuna( 90, 11 );
		tabManut.setTamColuna( 90, 12 );
		tabManut.setTamColuna( 90, 13 );
		tabManut.setTamColuna( 90, 14 );
		tabManut.setTamColuna( 90, 15 );
		tabManut.setTamColuna( 90, 16 );
		tabManut.setTamColuna( 55, 17 );
		tabManut.setTamColuna( 55, 18 );
		tabManut.setTamColuna( 35, 19 );

		// Code, reference and suppliers (0, 1 and 9) are read-only; every other column, including
		// the selection flag 19, can be edited in place.
		tabManut.setColunaEditavel( 0, false );
		tabManut.setColunaEditavel( 1, false );
		tabManut.setColunaEditavel( 2, true );
		tabManut.setColunaEditavel( 3, true );
		tabManut.setColunaEditavel( 4, true );
		tabManut.setColunaEditavel( 5, true );
		tabManut.setColunaEditavel( 6, true );
		tabManut.setColunaEditavel( 7, true );
		tabManut.setColunaEditavel( 8, true );
		tabManut.setColunaEditavel( 9, false );
		tabManut.setColunaEditavel( 10, true );
		tabManut.setColunaEditavel( 11, true );
		tabManut.setColunaEditavel( 12, true );
		tabManut.setColunaEditavel( 13, true );
		tabManut.setColunaEditavel( 14, true );
		tabManut.setColunaEditavel( 15, true );
		tabManut.setColunaEditavel( 16, true );
		tabManut.setColunaEditavel( 17, true );
		tabManut.setColunaEditavel( 18, true );
		tabManut.setColunaEditavel( 19, true );

		lbPesquisar.setBorder( BorderFactory.createTitledBorder( "Pesquisar por:" ) );

		// Left block, titled "Pesquisar por:", holds the search filters; its border label spans
		// the filter fields at the given coordinates.
		pinManut.adic( lbPesquisar, 2, 1, 540, 273 );

		// Filtros de pesquisa

		pinManut.adic( new JLabelPad( "Código de barras ou Descrição do Produto" ), 12, 20, 340, 20 );
		pinManut.adic( txtCodBarDescprodPesq, 12, 40, 340, 20 );
		pinManut.adic( new JLabelPad( "Cl.fiscal" ), 12, 60, 110, 20 );
		pinManut.adic( txtCodFiscPesq, 12, 80, 110, 20 );
		pinManut.adic( new JLabelPad( "Descrição da Cl.fiscal" ), 125, 60, 227, 20 );
		pinManut.adic( txtDescFiscPesq, 125, 80, 227, 20 );
		pinManut.adic( new JLabelPad( "Cód.Unidade" ), 12, 100, 110, 20 );
		pinManut.adic( txtCodUnidPesq, 12, 120, 110, 20 );
		pinManut.adic( new JLabelPad( "Descrição Unidade" ), 125, 100, 227, 20 );
		pinManut.adic( txtDescUnidPesq, 125, 120, 227, 20 );
		pinManut.adic( new JLabelPad( "Grupo" ), 12, 140, 110, 20 );
		pinManut.adic( txtCodGrupPesq, 12, 160, 110, 20 );
		pinManut.adic( new JLabelPad( "Descrição do Grupo" ), 125, 140, 180, 20 );
		pinManut.adic( txtDescGrupPesq, 125, 160, 227, 20 );
		// Clears the required flag on the search group field so the filter may be left blank.
		txtCodGrupPesq.setRequerido( false );
		pinManut.adic( new JLabelPad( "Linha" ), 12, 180, 110, 20 );
		pinManut.adic( txtCodLinhaPesq, 12, 200, 110, 20 );
		pinManut.adic( new JLabelPad( "Descrição da Linha" ), 125, 180, 180, 20 );
		pinManut.adic( txtDescLinhaPesq, 125, 200, 227, 20 );
		pinManut.adic( new JLabelPad( "Cód.Fornec." ), 12, 220, 110, 20 );
		pinManut.adic( txtCodFor, 12, 240, 110, 20 );
		pinManut.adic( new JLabelPad( "Razão Social do Fornecedor" ), 125, 220, 180, 20 );
		pinManut.adic( txtRazFor, 125, 240, 227, 20 );

		// Outros filtros de pesquisa

		pinManut.adic( new JLabelPad( "Preço base" ), 354, 20, 90, 20 );
		pinManut.adic( txtPrecoBaseProdPesq, 354, 40, 90, 20 );
		pinManut.adic( new JLabelPad( "Preço Atacado" ), 354, 60, 90, 20 );
		pinManut.adic( txtPrecoAtacProdPesq, 354, 80, 90, 20 );
		pinManut.adic( new JLabelPad( "Prç.Promocional" ), 354, 100, 90, 20 );
		pinManut.adic( txtPrecoPromProdPesq, 354, 120, 90, 20 );
		// Auxiliary price labels reuse the titles from getPrefs.
		pinManut.adic( new JLabelPad( sTitPrecoAux01 ), 354, 140, 90, 20 );
		pinManut.adic( txtPrecoAux01Pesq, 354, 160, 90, 20 );
		pinManut.adic( new JLabelPad( sTitPrecoAux02 ), 446, 20, 90, 20 );
		pinManut.adic( txtPrecoAux02Pesq, 446, 40, 90, 20 );
		pinManut.adic( new JLabelPad( sTitPrecoAux03 ), 446, 60, 90, 20 );
		pinManut.adic( txtPrecoAux03Pesq, 446, 80, 90, 20 );
		pinManut.adic( new JLabelPad( sTitPrecoAux04 ), 446, 100, 90, 20 );
		pinManut.adic( txtPrecoAux04Pesq, 446, 120, 90, 20 );
		pinManut.adic( cbBalancaPesq, 446, 140, 90, 20 );
		pinManut.adic( new JLabelPad( "Dt.Inserção" ), 354, 180, 90, 20 );
		pinManut.adic( txtDtInsPesq, 354, 200, 90, 20 );
		pinManut.adic( new JLabelPad( "Tipo de Produto:" ), 354, 220, 130, 20 );
		pinManut.adic( cbTipoProd, 354, 240, 150, 20 );

		lbAtualizar.setBorder( BorderFactory.createTitledBorder( "Atualizar com:" ) );

		// Middle block, titled "Atualizar com:", holds the values that atualizarDados copies onto
		// marked rows.
		pinManut.adic( lbAtualizar, 540, 1, 495, 233 );

		// Filtros de atualização

		pinManut.adic( new JLabelPad( "Nova Cl.fiscal" ), 550, 20, 110, 20 );
		pinManut.adic( txtCodFiscAtual, 550, 40, 110, 20 );
		pinManut.adic( new JLabelPad( "Descrição da Cl.fiscal" ), 663, 20, 180, 20 );
		pinManut.adic( txtDescFiscAtual, 663, 40, 180, 20 );
		txtCodFiscAtual.setRequerido( false );
		pinManut.adic( new JLabelPad( "Novo Cód.Unidade" ), 550, 60, 110, 20 );
		pinManut.adic( txtCodUnidAtual, 550, 80, 110, 20 );
		pinManut.adic( new JLabelPad( "Descrição Unidade" ), 663, 60, 180, 20 );
		pinManut.adic( txtDescUnidAtual, 663, 80, 180, 20 );
		pinManut.adic( new JLabelPad( "Novo Grupo" ), 550, 100, 110, 20 );
		pinManut.adic( txtCodGrupAtual, 550, 120, 110, 20 );
		pinManut.adic( new JLabelPad( "Descrição do Grupo" ), 663, 100, 180, 20 );
		pinManut.adic( txtDescGrupAtual, 663, 120, 180, 20 );
		pinManut.adic( new JLabelPad( "Nova Linha" ), 550, 140, 110, 20 );
		pinManut.adic( txtCodLinhaAtual, 550, 160, 110, 20 );
		pinManut.adic( new JLabelPad( "Descrição da Linha" ), 663, 140, 180, 20 );
		pinManut.adic( txtDescLinhaAtual, 663, 160, 180, 20 );
		// FCP incidence choice, copied into column 18 by atualizarDados.
		pinManut.adic( new JLabelPad( "Incidência do FCP" ), 550, 180, 220, 20 );
		pinManut.adic( rgFCP, 550, 200, 290, 25 );

		// Atualizações de Precos

		pinManut.adic( new JLabelPad( "Preço base" ), 845, 20, 90, 20 );
		pinManut.adic( txtPrecoBaseProdAtual, 845, 40, 90, 20 );
		pinManut.adic( new JLabelPad( "Preço Atacado" ), 845, 60, 90, 20 );
		pinManut.adic( txtPrecoAtacProdAtual, 845, 80, 90, 20 );
		pinManut.adic( new JLabelPad( "Prç.Promocional" ), 845, 100, 90, 20 );
		pinManut.adic( txtPrecoPromProdAtual, 845, 120, 90, 20 );
		pinManut.adic( new JLabelPad( sTitPrecoAux01 ), 845, 140, 90, 20 );
		pinManut.adic( txtPrecoAux01Atual, 845, 160, 90, 20 );
		pinManut.adic( new JLabelPad( sTitPrecoAux02 ), 937, 20, 90, 20 );
		pinManut.adic( txtPrecoAux02Atual, 937, 40, 90, 20 );
		pinManut.adic( new JLabelPad( sTitPrecoAux03 ), 937, 60, 90, 20 );
		pinManut.adic( txtPrecoAux03Atual, 937, 80, 90, 20 );
		pinManut.adic( new JLabelPad( sTitPrecoAux04 ), 937, 100, 90, 20 );
		pinManut.adic( txtPrecoAux04Atual, 937, 120, 90, 20 );
		pinManut.adic( cbBalancaAtual, 937, 140, 90, 20 );
		// Clears the required flag on the update group field so group stays optional when applying
		// changes.
		txtCodGrupAtual.setRequerido( false );

		// Right block: the no-classification filter and the conversion-factor inputs that salvar
		// uses.
		pinManut.adic( cbSoItensSemClF, 1039, 10, 160, 20 );

		// Fator de conversão

		pinManut.adic( new JLabelPad( "Unid.Fat.Conv." ), 1039, 30, 80, 20 );
		pinManut.adic( txtCodUnidFatConv, 1039, 50, 80, 20 );
		pinManut.adic( new JLabelPad( "For.Fat.Conv." ), 1121, 30, 80, 20 );
		pinManut.adic( txtCodForFatConv, 1121, 50, 80, 20 );
		pinManut.adic( new JLabelPad( "Razão Social Fornecedor" ), 1039, 70, 161, 20 );
		pinManut.adic( txtRazForFatConv, 1039, 90, 161, 20 );
		pinManut.adic( new JLabelPad( "Fat.Conv." ), 1039, 110, 80, 20 );
		pinManut.adic( txtFatConv, 1039, 130, 80, 20 );

		// Toolbar column: load, select all, apply, save, export and print, all dispatched by
		// actionPerformed.
		pinManut.adic( btCarregaGridManut, 1200, 0, 30, 30 );
		pinManut.adic( btSelTodos, 1200, 30, 30, 30 );
		pinManut.adic( btAtualizarDados, 1200, 60, 30, 30 );
		pinManut.adic( btSalvar, 1200, 90, 30, 30 );
		pinManut.adic( btExcel, 1200, 120, 30, 30 );
		pinManut.adic( btImprimir, 1200, 150, 30, 30 );

		// Side buttons beside the grid for opening, creating and deleting a product.
		pinBotoesManut.adic( btEditManut, 3, 3, 30, 30 );
		pinBotoesManut.adic( btNovoManut, 3, 33, 30, 30 );
		pinBotoesManut.adic( btExcluirManut, 3, 63, 30, 30 );

		// Ação dos botoes

		btCarregaGridManut.addActionListener( this );
		btSelTodos.addActionListener( this );
		btAtualizarDados.addActionListener( this );
		btSalvar.addActionListener( this );
		btEditManut.addActionListener( this );
		btNovoManut.addActionListener( this );
		btExcluirManut.addActionListener( this );
		btImprimir.addActionListener( this );
		btExcel.addActionListener( this );

		// Registered, but stateChanged has an empty body.
		tpn.addChangeListener( this );

		// Clicks only mark rows; unmarking is done by editing the Sel. checkbox in column 19.
		tabManut.addMouseListener( new MouseAdapter() {

			@Override
			public void mouseClicked( MouseEvent mevt ) {

				// A double click anywhere marks the highlighted row; a single click marks it
				// unless it lands on the reference column (1).
				if ( mevt.getSource() == tabManut && mevt.getClickCount() == 2 ) {
					tabManut.setValor( new Boolean( true ), tabManut.getLinhaSel(), 19 );
					bSelecionados = true;
				} else if ( mevt.getSource() == tabManut && mevt.getClickCount() == 1 && tabManut.getSelectedColumn() != 1 ) {
					tabManut.setValor( new Boolean( true ), tabManut.getLinhaSel(), 19 );
					bSelecionados = true;
				}
			}

			@Override
			public void mousePressed( MouseEvent mevt ) {}

			@Override
			public void mouseReleased( MouseEvent mevt ) {}

			@Override
			public void mouseEntered( MouseEvent mevt ) {}

			@Override
			public void mouseExited( MouseEvent mevt ) {}
		} );

	}

	/**
	 * Builds the product query from the filled filters, binds the parameters in the same order the
	 * conditions were appended, and refills the grid from scratch.
	 */
	private void carregaGridManut( boolean bAplicFiltros ) {

		PreparedStatement ps = null;
		ResultSet rs = null;
		StringBuffer sSQL = new StringBuffer();
		StringBuffer sWhereManut = new StringBuffer();
		StringBuffer sWhereStatus = new StringBuffer();

		// Códigos, descrição e referência

		int ind = 1;

		// Adds two placeholders, one for DESCPROD and one for CODBARPROD, so the binding step sets
		// this text twice.
		if ( !txtCodBarDescprodPesq.getVlrString().trim().equals( "" ) ) {
			sWhereManut.append( "AND ( DESCPROD LIKE ? OR CODBARPROD LIKE ? ) " ); // DESCPROD ou CODBARPROD
			// Appends % for prefix matching and collapses a doubled one: "arroz" becomes "arroz%",
			// and an earlier "arroz%" stays "arroz%" instead of "arroz%%". The field keeps the
			// rewritten text.
			txtCodBarDescprodPesq.setVlrString( ( txtCodBarDescprodPesq.getVlrString().trim() + "%" ).replace( "%%", "%" ).trim() );
		}

		// Classification and unit filters get the same trailing-% rewrite, so they match codes
		// that start with the typed text.
		if ( !txtCodFiscPesq.getVlrString().trim().equals( "" ) ) {
			sWhereManut.append( "AND CODFISC LIKE ? " ); // Código da classificação fiscal
			txtCodFiscPesq.setVlrString( ( txtCodFiscPesq.getVlrString().trim() + "%" ).replace( "%%", "%" ).trim() );
		}

		if ( !txtCodUnidPesq.getVlrString().trim().equals( "" ) ) {
			sWhereManut.append( "AND CODUNID LIKE ? " ); // Código da Unidade
			txtCodUnidPesq.setVlrString( ( txtCodUnidPesq.getVlrString().trim() + "%" ).replace( "%%", "%" ).trim() );
		}

		// Group and line are exact matches; both are bound with setString.
		if ( !txtCodGrupPesq.getVlrString().trim().equals( "" ) ) {
			sWhereManut.append( "AND CODGRUP=? " ); // Código do grupo
		}

		if ( !txtCodLinhaPesq.getVlrString().trim().equals( "" ) ) {
			sWhereManut.append( "AND CODLINHAPROD=? " ); // Código da linha do produto
		}

		// Fornecedor

		if ( !txtCodFor.getVlrString().trim().equals( "" ) ) {
			// Keeps products linked to the supplier in CPPRODFOR, scoped to the current company
			// and that table's master branch; needs three bound values.
			sWhereManut.append( "AND CODPROD IN ( SELECT PF.CODPROD FROM CPPRODFOR PF WHERE PF.CODEMP=? AND PF.CODFILIAL=? AND PF.CODFOR=? ) " );
		}

		// Preço base, atacado, promocional e auxiliares

		if ( !txtPrecoBaseProdPesq.getVlrString().trim().equals( "" ) ) {
			sWhereManut.append( "AND PRECOBASEPROD=? " );
		}

		if ( !txtPrecoAtacProdPesq.getVlrString().trim().equals( "" ) ) {
			sWhereManut.append( "AND PRECOATACADO=? " );
		}

		if ( !txtPrecoPromProdPesq.getVlrString().trim().equals( "" ) ) {
			sWhereManut.append( "AND PRECOPROMOC=? " );
		}

		if ( !txtPrecoAux01Pesq.getVlrString().trim().equals( "" ) ) {
			sWhereManut.append( "AND PRECOAUX01=? " );
		}

		if ( !txtPrecoAux02Pesq.getVlrString().trim().equals( "" ) ) {
			sWhereManut.append( "AND PRECOAUX02=? " );
		}

		if ( !txtPrecoAux03Pesq.getVlrString().trim().equals( "" ) ) {
			sWhereManut.append( "AND PRECOAUX03=? " );
		}

		if ( !txtPrecoAux04Pesq.getVlrString().trim().equals( "" ) ) {
			sWhereManut.append( "AND PRECOAUX04=? " );
		}

		// Scale and no-classification filters carry literal values, so they add no placeholders
		// and need no binding.
		if ( "S".equals( cbBalancaPesq.getVlrString() ) ) {
			sWhereManut.append( "AND BALANCAPROD='S' " );
		}

		if ( !txtDtInsPesq.getVlrString().trim().equals( "" ) ) {
			sWhereManut.append( "AND DTINS=? " );
		}

		if ( "S".equals( cbSoItensSemClF.getVlrString() ) ) {
			sWhereManut.append( "AND CODFISC IN('1','2','3','4','5','6','7','8','9') " );
		}

		try {
			// Clears the grid before querying, so a failed query leaves it empty.
			tabManut.limpa();

			sSQL.append( "SELECT CODPROD, REFPROD, CODFABPROD, CODBARPROD, DESCPROD, CODUNID, CODFISC, " );
			sSQL.append( "CODGRUP, CODLINHAPROD, PRECOBASEPROD, PRECOATACADO, PRECOPROMOC, PRECOAUX01, " );
			sSQL.append( "BALANCAPROD, PRECOAUX02, PRECOAUX03, PRECOAUX04, INCIDEFCPPROD " );
			sSQL.append( "FROM EQPRODUTO " );
			// Company, branch and product type are always the first three parameters; every
			// optional condition follows in append order.
			sSQL.append( "WHERE CODEMP=? AND CODFILIAL=? AND TIPOPROD=? " );
			sSQL.append( sWhereManut.toString() );
			sSQL.append( "ORDER BY DESCPROD " );

			ps = con.prepareStatement( sSQL.toString() );

			// Every if-block below must mirror an append above in the same order; adding a filter
			// in one place without the other shifts every later parameter index.
			ps.setInt( ind++, Aplicativo.iCodEmp );
			ps.setInt( ind++, ListaCampos.getMasterFilial( "EQPRODUTO" ) );
			ps.setString( ind++, cbTipoProd.getVlrString().trim() );

			// First text placeholder (DESCPROD) receives the full prefixed text.
			if ( !txtCodBarDescprodPesq.getVlrString().trim().equals( "" ) ) {
				ps.setString( ind++, txtCodBarDescprodPesq.getVlrString().trim() );
			}

			if ( !txtCodBarDescprodPesq.getVlrString().trim().equals( "" ) ) {
				// Second placeholder (CODBARPROD): text longer than 19 characters is cut to its
				// first 18. For example, 20 typed characters plus % (21) become the first 18
				// characters with no %, while 18 characters plus % (19) stay whole.
				ps.setString( ind++, txtCodBarDescprodPesq.getVlrString().trim().length() > 19 ? txtCodBarDescprodPesq.getVlrString().trim().substring( 0, 18 ) : txtCodBarDescprodPesq.getVlrString().trim() );
			}

			if ( !txtCodFiscPesq.getVlrString().trim().equals( "" ) ) {
				ps.setString( ind++, txtCodFiscPesq.getVlrString().trim() );
			}

			if ( !txtCodUnidPesq.getVlrString().trim().equals( "" ) ) {
				ps.setString( ind++, txtCodUnidPesq.getVlrString().trim() );
			}

			if ( !txtCodGrupPesq.getVlrString().trim().equals( "" ) ) {
				ps.setString( ind++, txtCodGrupPesq.getVlrString().trim() );
			}

			if ( !txtCodLinhaPesq.getVlrString().trim().equals( "" ) ) {
				ps.setString( ind++, txtCodLinhaPesq.getVlrString().trim() );
			}

			if ( !txtCodFor.getVlrString().trim().equals( "" ) ) {
				ps.setInt( ind++, Aplicativo.iCodEmp );
				ps.setInt( ind++, ListaCampos.getMasterFilial( "CPPRODFOR" ) );
				ps.setInt( ind++, txtCodFor.getVlrInteger() );
			}

			if ( !txtPrecoBaseProdPesq.getVlrString().trim().equals( "" ) ) {
				ps.setBigDecimal( ind++, txtPrecoBaseProdPesq.getVlrBigDecimal() );
			}

			if ( !txtPrecoAtacProdPesq.getVlrString().trim().equals( "" ) ) {
				ps.setBigDecimal( ind++, txtPrecoAtacProdPesq.getVlrBigDecimal() );
			}

			if ( !txtPrecoPromProdPesq.getVlrString().trim().equals( "" ) ) {
				ps.setBigDecimal( ind++, txtPrecoPromProdPesq.getVlrBigDecimal() );
			}

			if ( !txtPrecoAux01Pesq.getVlrString().trim().equals( "" ) ) {
				ps.setBigDecimal( ind++, txtPrecoAux01Pesq.getVlrBigDecimal() );
			}

			if ( !txtPrecoAux02Pesq.getVlrString().trim().equals( "" ) ) {
				ps.setBigDecimal( ind++, txtPrecoAux02Pesq.getVlrBigDecimal() );
			}

			if ( !txtPrecoAux03Pesq.getVlrString().trim().equals( "" ) ) {
				ps.setBigDecimal( ind++, txtPrecoAux03Pesq.getVlrBigDecimal() );
			}

			if ( !txtPrecoAux04Pesq.getVlrString().trim().equals( "" ) ) {
				ps.setBigDecimal( ind++, txtPrecoAux04Pesq.getVlrBigDecimal() );
			}

			if ( !txtDtInsPesq.getVlrString().trim().equals( "" ) ) {
				ps.setDate( ind++, Funcoes.dateToSQLDate( txtDtInsPesq.getVlrDate() ) );
			}

			// Rows come ordered by description; the loop counter i is also the grid row index.
			rs = ps.executeQuery();

			for ( int i = 0; rs.next(); i++ ) {

				tabManut.adicLinha();
				tabManut.setValor( rs.getInt( "CODPROD" ), i, 0 ); // Codigo
				tabManut.setValor( rs.getString( "REFPROD" ).trim(), i, 1 ); // Referência
				tabManut.setValor( rs.getString( "CODFABPROD" ) != null ? rs.getString( "CODFABPROD" ).trim() : "", i, 2 ); // Cod.Fabr
				tabManut.setValor( rs.getString( "CODBARPROD" ) != null ? rs.getString( "CODBARPROD" ).trim() : "", i, 3 ); // Cod.Barra
				tabManut.setValor( rs.getString( "DESCPROD" ).trim(), i, 4 ); // Descrição
				tabManut.setValor( rs.getString( "CODUNID" ) != null ? rs.getString( "CODUNID" ) : "", i, 5 ); // Unid.
				tabManut.setValor( rs.getString( "CODFISC" ) != null ? rs.getString( "CODFISC" ) : "", i, 6 ); // Cl.Fiscal
				tabManut.setValor( rs.getString( "CODGRUP" ).trim(), i, 7 ); // Grupo
				tabManut.setValor( rs.getString( "CODLINHAPROD" ) != null ? rs.getString( "CODLINHAPROD" ) : "", i, 8 ); // Linha
				// Suppliers column is filled by FuncoesProdutos.getCodsForProd, called once for
				// every loaded product.
				tabManut.setValor( FuncoesProdutos.getCodsForProd( con, rs.getInt( "CODPROD" ) ), i, 9 );  // Fornecedores
				// Price columns hold BigDecimal, with a SQL NULL shown as 0, so salvar writes 0
				// for a price that was NULL when loaded.
				tabManut.setValor( rs.getString( "PRECOBASEPROD" ) != null ? rs.getBigDecimal( "PRECOBASEPROD" ) : new BigDecimal( "0" ), i, 10 ); // Preço
				// base
				tabManut.setValor( rs.getString( "PRECOATACADO" ) != null ? rs.getBigDecimal( "PRECOATACADO" ) : new BigDecimal( "0" ), i, 11 ); // Preço
				// atac.
				tabManut.setValor( rs.getString( "PRECOPROMOC" ) != null ? rs.getBigDecimal( "PRECOPROMOC" ) : new BigDecimal( "0" ), i, 12 ); // P.Promoc
				tabManut.setValor( rs.getString( "PRECOAUX01" ) != null ? rs.getBigDecimal( "PRECOAUX01" ) : new BigDecimal( "0" ), i, 13 ); // P.Aux
				tabManut.setValor( rs.getString( "PRECOAUX02" ) != null ? rs.getBigDecimal( "PRECOAUX02" ) : new BigDecimal( "0" ), i, 14 ); // P.Aux
				tabManut.setValor( rs.getString( "PRECOAUX03" ) != null ? rs.getBigDecimal( "PRECOAUX03" ) : new BigDecimal( "0" ), i, 15 ); // P.Aux
				tabManut.setValor( rs.getString( "PRECOAUX04" ) != null ? rs.getBigDecimal( "PRECOAUX04" ) : new BigDecimal( "0" ), i, 16 ); // P.Aux
				// Scale column becomes a Boolean: true only for 'S'; both NULL and any other value
				// become false.
				tabManut.setValor( rs.getString( "BALANCAPROD" ) != null ? ( rs.getString( "BALANCAPROD" ).equals( "S" ) ? new Boolean( true ) : new Boolean( false ) ) : new Boolean( false ), i, 17 ); // Balança
				tabManut.setValor( rs.getString( "INCIDEFCPPROD" ) != null ? rs.getString( "INCIDEFCPPROD" ).trim() : "", i, 18 ); // Incid.FCP
				// Every loaded row starts unmarked; salvar and bulk delete act only on rows whose
				// flag is true.
				tabManut.setValor( new Boolean( false ), i, 19 ); // Marcado
			}
			rs.close();
			ps.close();

			// Ends the read transaction when auto-commit is off; this also commits any pending
			// writes made before a reload.
			if ( !con.getAutoCommit() )
				con.commit();
		} catch ( SQLException err ) {
			// Errors are reported and printed, and the grid stays as cleared above.
			Funcoes.mensagemErro( this, "Erro ao montar a tabela dos Produtos!\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
		} finally {
			rs = null;
			ps = null;
			sSQL = null;
			sWhereManut = null;
			sWhereStatus = null;
		}
	}

	/**
	 * Writes each marked row back to EQPRODUTO with one reused UPDATE, then optionally the
	 * conversion factor, then reloads the grid.
	 */
	private void salvar() {

		// The conversion-factor fields are checked only when a unit is given; with no unit, no
		// factor is written.
		if ( txtCodUnidFatConv.getVlrString().trim().length() > 0 ) {

			if ( txtCodForFatConv.getVlrInteger() <= 0 ) {
				Funcoes.mensagemInforma( this, "Ao preencher \"Unid.Fat.Conv.\", também é obrigatório informar o \"For.Fat.Conv.\" (Código do Fornecedor)!" );
				return;
			}
			// A null or non-positive factor, e.g. 0 or -1, stops the save before any row is
			// written.
			if ( txtFatConv.getVlrBigDecimal() == null || txtFatConv.getVlrBigDecimal().compareTo( BigDecimal.ZERO ) <= 0 ) {
				Funcoes.mensagemInforma( this, "Ao preencher \"Unid.Fat.Conv.\", também é obrigatório informar o \"Fat.Conv.\" (Fator de Conversão)!" );
				return;
			}
		}

		PreparedStatement ps = null;
		StringBuffer sSQL = new StringBuffer();
		try {
			sSQL.append( "UPDATE EQPRODUTO SET " );
			sSQL.append( "CODFABPROD=?, CODBARPROD=?, DESCPROD=?, CODUNID=?, " );
			sSQL.append( "CODFISC=?, CODGRUP=?, CODEMPLP=?, CODFILIALLP=?, CODLINHAPROD=?, " );
			sSQL.append( "PRECOBASEPROD=?, PRECOATACADO=?, PRECOPROMOC=?, PRECOAUX01=?, PRECOAUX02=?, " );
			sSQL.append( "PRECOAUX03=?, PRECOAUX04=?, BALANCAPROD=?, INCIDEFCPPROD=? " );
			sSQL.append( "WHERE CODEMP=? AND CODFILIAL=? AND CODPROD=? " );

			// One statement reused for every marked row; all 21 parameters are rebound for each
			// row.
			ps = con.prepareStatement( sSQL.toString() );

			for ( int i = 0; i < tabManut.getNumLinhas(); i++ ) {

				// Column 19 must hold a Boolean; unmarked rows are skipped.
				if ( (Boolean) tabManut.getValor( i, 19 ) ) {

					// Text columns: an empty cell becomes NULL; otherwise the trimmed text is
					// written.
					if ( "".equals( tabManut.getValor( i, 2 ) ) )
						ps.setNull( 1, Types.CHAR );
					else
						ps.setString( 1, ( (String) tabManut.getValor( i, 2 ) ).trim() ); // cod.fabr
					if ( "".equals( tabManut.getValor( i, 3 ) ) )
						ps.setNull( 2, Types.CHAR );
					else
						ps.setString( 2, ( (String) tabManut.getValor( i, 3 ) ).trim() ); // cod.barr
					if ( "".equals( tabManut.getValor( i, 4 ) ) )
						ps.setNull( 3, Types.CHAR );
					else
						ps.setString( 3, ( (String) tabManut.getValor( i, 4 ) ).trim() ); // Descrição
					if ( "".equals( tabManut.getValor( i, 5 ) ) )
						ps.setNull( 4, Types.CHAR );
					else
						ps.setString( 4, ( (String) tabManut.getValor( i, 5 ) ).trim() ); // Unidade
					if ( "".equals( tabManut.getValor( i, 6 ) ) )
						ps.setNull( 5, Types.CHAR );
					else
						ps.setString( 5, ( (String) tabManut.getValor( i, 6 ) ).trim() ); // cl.fiscal
					if ( "".equals( tabManut.getValor( i, 7 ) ) )
						ps.setNull( 6, Types.CHAR );
					else
						ps.setString( 6, ( (String) tabManut.getValor( i, 7 ) ).trim() ); // grupo
					// Line is stored as company, line-table master branch and code; an empty cell
					// nulls all three, while non-numeric text throws NumberFormatException,
					// handled by the generic catch below.
					if ( "".equals( tabManut.getValor( i, 8 ) ) ) {
						ps.setNull( 7, Types.INTEGER );
						ps.setNull( 8, Types.INTEGER );
						ps.setNull( 9, Types.INTEGER );
					} else {
						ps.setInt( 7, Aplicativo.iCodEmp );
						ps.setInt( 8, ListaCampos.getMasterFilial( "EQLINHAPROD" ) );
						ps.setInt( 9, Integer.parseInt( (String) tabManut.getValor( i, 8 ) ) ); // Linha
						// produto
					}
					// Price columns: an empty-string cell becomes NULL; otherwise the cell must
					// hold a BigDecimal for the cast.
					if ( "".equals( tabManut.getValor( i, 10 ) ) )
						ps.setNull( 10, Types.NUMERIC );
					else
						ps.setBigDecimal( 10, (BigDecimal) tabManut.getValor( i, 10 ) ); // Preço
					// base
					if ( "".equals( tabManut.getValor( i, 11 ) ) )
						ps.setNull( 11, Types.NUMERIC );
					else
						ps.setBigDecimal( 11, (BigDecimal) tabManut.getValor( i, 11 ) ); // Preço
					// atacado
					if ( "".equals( tabManut.getValor( i, 12 ) ) )
						ps.setNull( 12, Types.NUMERIC );
					else
						ps.setBigDecimal( 12, (BigDecimal) tabManut.getValor( i, 12 ) ); // Preço
					// promocional
					if ( "".equals( tabManut.getValor( i, 13 ) ) )
						ps.setNull( 13, Types.NUMERIC );
					else
						ps.setBigDecimal( 13, (BigDecimal) tabManut.getValor( i, 13 ) ); // Preço
					// auxiliar
					if ( "".equals( tabManut.getValor( i, 14 ) ) )
						ps.setNull( 14, Types.NUMERIC );
					else
						ps.setBigDecimal( 14, (BigDecimal) tabManut.getValor( i, 14 ) ); // Preço
					// auxiliar
					if ( "".equals( tabManut.getValor( i, 15 ) ) )
						ps.setNull( 15, Types.NUMERIC );
					else
						ps.setBigDecimal( 15, (BigDecimal) tabManut.getValor( i, 15 ) ); // Preço
					// auxiliar
					if ( "".equals( tabManut.getValor( i, 16 ) ) )
						ps.setNull( 16, Types.NUMERIC );
					else
						ps.setBigDecimal( 16, (BigDecimal) tabManut.getValor( i, 16 ) ); // Preço
					// auxiliar
					if ( (Boolean) tabManut.getValor( i, 17 ) )
						ps.setString( 17, "S" );
					else
						ps.setString( 17, "N" );
					// FCP column: empty becomes NULL; otherwise the trimmed code, e.g. "C" from
					// rgFCP.
					if ( "".equals( tabManut.getValor( i, 18 ) ) )
						ps.setNull( 18, Types.CHAR );
					else
						ps.setString( 18, ( (String) tabManut.getValor( i, 18 ) ).trim() ); // incid.fcp

					// Row key: company, EQPRODUTO master branch and the product code from column
					// 0.
					ps.setInt( 19, Aplicativo.iCodEmp );
					ps.setInt( 20, ListaCampos.getMasterFilial( "EQPRODUTO" ) );
					ps.setInt( 21, (Integer) tabManut.getValor( i, 0 ) ); // produto

					ps.executeUpdate();

					// Runs after each row's UPDATE, only when unit, supplier and factor fields all
					// have text.
					if ( ( txtCodUnidFatConv.getVlrString().trim().length() > 0 ) && ( txtCodForFatConv.getVlrString().trim().length() > 0 ) && ( txtFatConv.getVlrString().trim().length() > 0 ) ) {
						atualizaFatorConv( (Integer) tabManut.getValor( i, 0 ) );
					}
				}

			}
			// With auto-commit off, the updates are committed by atualizaFatorConv's commit or by
			// the commit at the end of this reload.
			carregaGridManut( bBuscaAtual );
		} catch ( SQLException err ) {
			Funcoes.mensagemErro( this, "SQL Erro ao salvar registros na Tab. Produtos !\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
		} catch ( Exception err ) {
			Funcoes.mensagemErro( this, "Erro ao salvar registros na Tab. Produtos !\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
		} finally {
			ps = null;
			sSQL = null;
		}

	}

	/**
	 * Opens the product form through fPrim, passing 0 where editar passes a product code.
	 */
	private void novo() {

		EProduto tela = new EProduto();
		fPrim.criatela( "Produto", tela, con );
		tela.exec( 0 );
	}

	/**
	 * Opens the product form for the highlighted row's code from column 0.
	 */
	private void editar() {

		// getLinhaSel returns -1 when no row is highlighted.
		if ( tabManut.getLinhaSel() == -1 ) {
			Funcoes.mensagemInforma( this, "Nenhum item foi selecionado." );
			return;
		}

		EProduto tela = new EProduto();
		fPrim.criatela( "Produto", tela, con );
		tela.exec( (Integer) tabManut.getValor( tabManut.getLinhaSel(), 0 ) );
	}

	/**
	 * OK on the first question deletes all marked rows, after a second confirmation; any other
	 * answer falls through to deleting only the highlighted row, which asks again.
	 */
	private void excluir() {

		if ( Funcoes.mensagemConfirma( this, "Deseja excluir todos os Produtos selecionados?" ) == JOptionPane.OK_OPTION ) {
			excluirSelecionados();
		} else {
			excluirProduto();
		}
	}

	/**
	 * Deletes the highlighted row's product after confirmation, commits when auto-commit is off,
	 * and reloads the grid.
	 */
	private void excluirProduto() {

		PreparedStatement ps = null;
		try {
			// -1 means no highlighted row; only an informative message is shown then.
			if ( tabManut.getLinhaSel() > -1 ) {
				if ( Funcoes.mensagemConfirma( this, "Deseja realmente excluir o Produto?" ) == JOptionPane.OK_OPTION ) {
					try {
						ps = con.prepareStatement( "DELETE FROM EQPRODUTO WHERE CODEMP=? AND CODFILIAL=? AND CODPROD=? " );
						ps.setInt( 1, Aplicativo.iCodEmp );
						ps.setInt( 2, ListaCampos.getMasterFilial( "EQPRODUTO" ) );
						ps.setInt( 3, (Integer) tabManut.getValor( tabManut.getLinhaSel(), 0 ) );
						ps.executeUpdate();
						if ( !con.getAutoCommit() )
							con.commit();
						carregaGridManut( bBuscaAtual );
					} catch ( SQLException err ) {
						Funcoes.mensagemErro( this, "Erro ao excluir o Produto!\n" + err.getMessage(), true, con, err );
						err.printStackTrace();
					}
				}
			} else {
				Funcoes.mensagemInforma( this, "Nenhum Produto foi selecionado." );
			}
		} catch ( Exception e ) {
			Funcoes.mensagemErro( null, "Erro ao excluir Produto.", true, con, e );
			e.printStackTrace();
		} finally {
			ps = null;
		}
	}

	/**
	 * Deletes every marked product after confirmation, then commits once and reloads.
	 */
	private void excluirSelecionados() {

		PreparedStatement ps = null;
		try {
			if ( Funcoes.mensagemConfirma( this, "Deseja realmente excluir todos os Produtos selecionados?" ) == JOptionPane.OK_OPTION ) {

				try {

					// A SQLException stops the loop before the commit, so with auto-commit off the
					// deletes already run stay uncommitted here.
					for ( int i = 0; i < tabManut.getNumLinhas(); i++ ) {
						if ( (Boolean) tabManut.getValor( i, 19 ) ) {
							// A new statement is prepared for each marked row.
							ps = con.prepareStatement( "DELETE FROM EQPRODUTO WHERE CODEMP=? AND CODFILIAL=? AND CODPROD=? " );
							ps.setInt( 1, Aplicativo.iCodEmp );
							ps.setInt( 2, ListaCampos.getMasterFilial( "EQPRODUTO" ) );
							ps.setInt( 3, (Integer) tabManut.getValor( i, 0 ) );
							ps.executeUpdate();
						}
					}

					if ( !con.getAutoCommit() )
						con.commit();
					carregaGridManut( bBuscaAtual );
				} catch ( SQLException err ) {
					Funcoes.mensagemErro( this, "Erro ao excluir Produtos selecionados!\n" + err.getMessage(), true, con, err );
					err.printStackTrace();
				}
			}
		} catch ( Exception e ) {
			Funcoes.mensagemErro( null, "Erro ao excluir registro.", true, con, e );
			e.printStackTrace();
		} finally {
			ps = null;
		}
	}

	/**
	 * Inserts or updates the EQFATCONV row for one product, keyed by product, unit and supplier,
	 * using the values in the conversion-factor fields.
	 */
	private void atualizaFatorConv( int iCodProd ) {

		// Both checks run for every saved row, so a missing unit or supplier shows its message
		// once per marked row and skips the write.
		if ( !FuncoesProdutos.existeCodUnid( con, txtCodUnidFatConv.getVlrString() ) ) {
			Funcoes.mensagemErro( this, "Unidade inexistente!!" );
			return;
		}
		if ( !FuncoesProdutos.existeCodFor( con, txtCodForFatConv.getVlrInteger() ) ) {
			Funcoes.mensagemErro( this, "Fornecedor inexistente!!" );
			return;
		}

		PreparedStatement ps = null;
		ImageIcon imgStatusAt = null;
		StringBuffer sSQL = new StringBuffer();

		try {
			// consultaFatConvProd decides the branch: an existing product, unit and supplier row
			// gets its factor replaced; otherwise a new row is inserted.
			if ( FuncoesProdutos.consultaFatConvProd( con, iCodProd, txtCodUnidFatConv.getVlrString(), txtCodForFatConv.getVlrInteger() ) ) {
				sSQL.append( "UPDATE EQFATCONV SET FATCONV=? WHERE CODEMP=? AND CODFILIAL=? AND CODPROD=? AND CODUNID=? AND CODFOR=? " );
				ps = con.prepareStatement( sSQL.toString() );

				ps.setBigDecimal( 1, txtFatConv.getVlrBigDecimal() );
				ps.setInt( 2, Aplicativo.iCodEmp );
				ps.setInt( 3, ListaCampos.getMasterFilial( "EQFATCONV" ) );
				ps.setInt( 4, iCodProd );
				ps.setString( 5, txtCodUnidFatConv.getVlrString() );
				ps.setInt( 6, txtCodForFatConv.getVlrInteger() );

				ps.executeUpdate();
			} else {
				// New rows also get CPFATCONV set to "N".
				sSQL.append( "INSERT INTO EQFATCONV (CODEMP, CODFILIAL, CODPROD, CODUNID, CODFOR, FATCONV, CPFATCONV ) " );
				sSQL.append( " VALUES (?, ?, ?, ?, ?, ?, ? ) " );

				ps = con.prepareStatement( sSQL.toString() );

				ps.setInt( 1, Aplicativo.iCodEmp );
				ps.setInt( 2, ListaCampos.getMasterFilial( "EQFATCONV" ) );
				ps.setInt( 3, iCodProd );
				ps.setString( 4, txtCodUnidFatConv.getVlrString() );
				ps.setInt( 5, txtCodForFatConv.getVlrInteger() );
				ps.setBigDecimal( 6, txtFatConv.getVlrBigDecimal() );
				ps.setString( 7, "N" );

				ps.execute();
			}
			// Committing here also commits the product UPDATE that salvar ran just before this
			// call.
			if ( !con.getAutoCommit() )
				con.commit();
		} catch ( Exception e ) {
			Funcoes.mensagemErro( null, "Erro ao atualizar Fator de conversão.", true, con, e );
			e.printStackTrace();
		} finally {
			ps = null;
		}
	}

	/**
	 * Marks every grid row in column 19 and shows a short temporary notice.
	 */
	private void selecionarTodos() {

		try {
			for ( int i = 0; i < tabManut.getNumLinhas(); i++ ) {
				tabManut.setValor( new Boolean( true ), i, 19 );
			}
			bSelecionados = true;
			Funcoes.mensagemTemp( "Todos os Produtos selecionados!", "Edição de Produtos", 2 );
		} catch ( Exception err ) {
			Funcoes.mensagemErro( this, "Erro ao selecionar Produtos!\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
		}
	}

	/**
	 * Copies each non-empty update field into every marked row in memory only; nothing reaches the
	 * database until salvar.
	 */
	private void atualizarDados() {
		try {
			for ( int i = 0; i < tabManut.getNumLinhas(); i++ ) {
				// Only marked rows change; blank update fields leave their columns as they are.
				if ( (Boolean) tabManut.getValor( i, 19 ) ) {

					if ( txtCodUnidAtual.getVlrString().trim().length() > 0 )
						tabManut.setValor( txtCodUnidAtual.getVlrString().trim(), i, 5 );
					if ( txtCodFiscAtual.getVlrString().trim().length() > 0 )
						tabManut.setValor( txtCodFiscAtual.getVlrString().trim(), i, 6 );
					if ( txtCodGrupAtual.getVlrString().trim().length() > 0 )
						tabManut.setValor( txtCodGrupAtual.getVlrString().trim(), i, 7 );
					if ( txtCodLinhaAtual.getVlrString().trim().length() > 0 )
						tabManut.setValor( txtCodLinhaAtual.getVlrString(), i, 8 );
					if ( txtPrecoBaseProdAtual.getVlrString().trim().length() > 0 )
						tabManut.setValor( txtPrecoBaseProdAtual.getVlrBigDecimal(), i, 10 );
					if ( txtPrecoAtacProdAtual.getVlrString().trim().length() > 0 )
						tabManut.setValor( txtPrecoAtacProdAtual.getVlrBigDecimal(), i, 11 );
					if ( txtPrecoPromProdAtual.getVlrString().trim().length() > 0 )
						tabManut.setValor( txtPrecoPromProdAtual.getVlrBigDecimal(), i, 12 );
					if ( txtPrecoAux01Atual.getVlrString().trim().length() > 0 )
						tabManut.setValor( txtPrecoAux01Atual.getVlrBigDecimal(), i, 13 );
					if ( txtPrecoAux02Atual.getVlrString().trim().length() > 0 )
						tabManut.setValor( txtPrecoAux02Atual.getVlrBigDecimal(), i, 14 );
					if ( txtPrecoAux03Atual.getVlrString().trim().length() > 0 )
						tabManut.setValor( txtPrecoAux03Atual.getVlrBigDecimal(), i, 15 );
					if ( txtPrecoAux04Atual.getVlrString().trim().length() > 0 )
						tabManut.setValor( txtPrecoAux04Atual.getVlrBigDecimal(), i, 16 );
					// rgFCP starts on "C", so as long as it reports a non-empty value, column 18
					// of every marked row is replaced even if the user never touched the choice.
					if ( rgFCP.getVlrString().trim().length() > 0 )
						tabManut.setValor( rgFCP.getVlrString(), i, 18 );
				}
			}

			bSelecionados = true;
			Funcoes.mensagemTemp( "Todas os produtos selecionados atualizados!", "Edição de Produtos", 2 );
		} catch ( Exception err ) {
			Funcoes.mensagemErro( this, "Erro ao atualizar os produtos selecionados!\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
		}
	}

	/**
	 * Reads the four auxiliary price titles from the preferences of the current company and
	 * branch.
	 */
	private String[] getPrefs() {

		String[] sRetorno = new String[ 10 ];

		StringBuffer sSQL = new StringBuffer();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			// Joins SGPREFERE1 with SGEMPRESA on company code and reads only the first row
			// returned.
			sSQL.append( "SELECT P.TITPRECOAUX01, P.TITPRECOAUX02, P.TITPRECOAUX03, P.TITPRECOAUX04 " );
			sSQL.append( "FROM SGPREFERE1 P, SGEMPRESA E " );
			sSQL.append( "WHERE P.CODEMP=? AND P.CODFILIAL=? AND E.CODEMP=P.CODEMP " );

			ps = con.prepareStatement( sSQL.toString() );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "SGPREFERE1" ) );
			rs = ps.executeQuery();

			// A NULL title falls back to "Prç.Auxiliar 0n"; with no row, the fields keep their
			// initial values.
			if ( rs.next() ) {
				sTitPrecoAux01 = ( rs.getString( "TITPRECOAUX01" ) != null ? rs.getString( "TITPRECOAUX01" ) : "Prç.Auxiliar 01" );
				sTitPrecoAux02 = ( rs.getString( "TITPRECOAUX02" ) != null ? rs.getString( "TITPRECOAUX02" ) : "Prç.Auxiliar 02" );
				sTitPrecoAux03 = ( rs.getString( "TITPRECOAUX03" ) != null ? rs.getString( "TITPRECOAUX03" ) : "Prç.Auxiliar 03" );
				sTitPrecoAux04 = ( rs.getString( "TITPRECOAUX04" ) != null ? rs.getString( "TITPRECOAUX04" ) : "Prç.Auxiliar 04" );
			}
			rs.close();
			ps.close();

			if ( !con.getAutoCommit() )
				con.commit();

		} catch ( SQLException err ) {
			Funcoes.mensagemErro( this, "Erro ao carregar a tabela PREFERE1!\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
		} finally {
			rs = null;
			ps = null;
			sSQL = null;
		}
		// The titles reach callers through the sTitPrecoAux fields rather than this array.
		return sRetorno;
	}

	

	/**
	 * Keyboard shortcuts: Esc hides the window, F2 reloads, and Ctrl plus S, F, A, T, E or D save,
	 * reload, apply, select all, edit or delete.
	 */
	public void keyPressed( KeyEvent kevt ) {

		switch ( kevt.getKeyCode() ) {
		case KeyEvent.VK_ESCAPE:
			setVisible( false );
			break;

		case KeyEvent.VK_F2:
			bBuscaAtual = true;
			carregaGridManut( bBuscaAtual );
			break;

		// Ctrl+S asks the same confirmation as the save button before calling salvar.
		case KeyEvent.VK_S:
			if ( Ctrl ) {
				if ( Funcoes.mensagemConfirma( null, "Esta opção fará atualizações no Bando de Dados.\nTem certeza de deseja salvar as alterações?" ) == JOptionPane.OK_OPTION ) {
					salvar();
				}
			}
			// Each letter case clears Ctrl, so a second shortcut needs Ctrl pressed again.
			Ctrl = false;
			break;

		case KeyEvent.VK_F:
			if ( Ctrl ) {
				bBuscaAtual = true;
				carregaGridManut( bBuscaAtual );
			}
			Ctrl = false;
			break;

		case KeyEvent.VK_A:
			if ( Ctrl ) {
				atualizarDados();
			}
			Ctrl = false;
			break;

		case KeyEvent.VK_T:
			if ( Ctrl ) {
				selecionarTodos();
			}
			Ctrl = false;
			break;

		case KeyEvent.VK_E:
			if ( Ctrl ) {
				editar();
			}
			Ctrl = false;
			break;

		case KeyEvent.VK_D:
			if ( Ctrl ) {
				excluir();
			}
			Ctrl = false;
			break;

		// Ctrl and Shift only set flags here; no case in this method clears Shift.
		case KeyEvent.VK_CONTROL:
			Ctrl = true;
			break;

		case KeyEvent.VK_SHIFT:
			Shift = true;
			break;
		}

		kevt.getKeyCode();
	}

	/**
	 * Dispatches each toolbar and side button by event source; save asks for confirmation first.
	 */
	public void actionPerformed( ActionEvent evt ) {

		if ( evt.getSource() == btSair ) {
			dispose();
		} else if ( evt.getSource() == btEditManut ) { // Editar produto
			editar();
		} else if ( evt.getSource() == btSalvar ) { // Salvar tabManut
			if ( Funcoes.mensagemConfirma( null, "Esta opção fará atualizações no Bando de Dados.\nTem certeza de deseja salvar as alterações?" ) == JOptionPane.OK_OPTION ) {
				salvar();
			}
		} else if ( evt.getSource() == btNovoManut ) { // Novo produto
			novo();
		} else if ( evt.getSource() == btExcluirManut ) { // Excluir produto
			excluir();
		} else if ( evt.getSource() == btImprimir ) {
			imprimir();
		} else if ( evt.getSource() == btCarregaGridManut ) { // Carregar produtos
			bBuscaAtual = true;
			carregaGridManut( bBuscaAtual );
		} else if ( evt.getSource() == btSelTodos ) {
			selecionarTodos();
		} else if ( evt.getSource() == btAtualizarDados ) {
			atualizarDados();
		} else if ( evt.getSource() == btExcel ) {
			// Exports the grid as shown, unsaved edits included, to Produtos.xls.
			Funcoes.geraTabToExcel( "Produtos.xls", tabManut, "N" );
		}
	}
	
	/** Previews the grid as it is on screen, unsaved changes included. */
	private void imprimir() {

		try {
			// Builds a ResultSet from grid columns, pairing each name with the column at the same
			// position, e.g. PRECOBASEPROD from column 10 and PRECOATACADO from column 11.
			ResultSet rs = RsTabela.de( tabManut, new String[] { "CODPROD", "REFPROD", "CODBARPROD", "DESCPROD", "CODUNID", "CODFISC", "CODGRUP",
					"PRECOBASEPROD", "PRECOATACADO" }, new int[] { 0, 1, 3, 4, 5, 6, 7, 10, 11 } );
			// Opens the print preview for the Produtos.jasper report with an empty parameter map,
			// this window as owner and the grid-based ResultSet as data.
			new EPrinterJob( "/erp/relatorios/cadastros/Produtos.jasper", "Manutenção da Tabela dos Produtos", "", rs, new HashMap<String, Object>(), this )
					.setVisible( true );
		} catch ( SQLException err ) {
			Funcoes.mensagemErro( this, "Erro ao imprimir os Produtos!\n" + err.getMessage(), true, con, err );
		}
	}

	public void beforeCarrega( CarregaEvent cevt ) {}

	public void afterCarrega( CarregaEvent cevt ) {}

	public void stateChanged( ChangeEvent cevt ) {}

	/**
	 * Passes the connection to the base class and to all ten lookups, then rereads the price
	 * titles.
	 */
	public void setConexao( Connection cn ) {

		super.setConexao( cn );

		lcFiscPesq.setConexao( cn );

		lcFiscAtual.setConexao( cn );

		lcUnidPesq.setConexao( cn );

		lcUnidAtual.setConexao( cn );

		lcGrupPesq.setConexao( cn );

		lcGrupAtual.setConexao( cn );

		lcLinhaProdPesq.setConexao( cn );

		lcLinhaProdAtual.setConexao( cn );

		lcFor.setConexao( cn );
		lcForFatConv.setConexao( cn );

		// Reassigns the title fields only; headers and labels already built keep the strings they
		// were given.
		getPrefs();

	}
}
