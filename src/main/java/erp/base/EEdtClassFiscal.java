/*
 * A Swing frame for bulk maintenance of the tax classification rows in LFCLFISCAL for the current
 * company and branch. The "Pesquisar por" fields build a parameterized SELECT that fills tabManut.
 * Rows are marked in column 0 through the check box, mouse clicks or select-all. The "Atualizar
 * com" values, the NCM correction and the description correction change only the grid in memory.
 * Save writes the marked rows back with one UPDATE each, the delete actions remove rows, and both
 * then reload the grid. The code and description lookups run through ListaCampos objects, which
 * receive the frame's connection in setConexao.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.funcoes.FuncoesProdutos;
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

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.freedom.acao.CarregaEvent;
import org.freedom.acao.CarregaListener;
import org.freedom.acao.CheckBoxEvent;
import org.freedom.acao.CheckBoxListener;
import org.freedom.bmps.Icone;
import org.freedom.componentes.GuardaCampo;
import org.freedom.componentes.JCheckBoxPad;
import org.freedom.componentes.JLabelPad;
import org.freedom.componentes.JPanelPad;
import org.freedom.componentes.JTabbedPanePad;
import org.freedom.componentes.JTextFieldFK;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;
import org.freedom.componentes.Tabela;

/**
 * Registers itself as the listener for its buttons, for focus on the search fields and for both
 * check boxes. The load (CarregaListener) and tab-change callbacks are empty, so only
 * actionPerformed, focusLost and valorAlterado do any work.
 */
public class EEdtClassFiscal extends EFilho implements ActionListener, CarregaListener, ChangeListener, FocusListener, CheckBoxListener {

	private static final long serialVersionUID = 1L;

	private JTabbedPanePad tpn = new JTabbedPanePad();

	/**
	 * Grid of loaded classifications with 28 columns fixed by the constructor. salvar,
	 * atualizarDados and the edit and delete methods read cells by position: 0 is the Boolean
	 * mark, 1 the CODFISC key, 3 the NCM code, 5 the rule code, 6 the Boolean active flag, 8 the
	 * tax treatment code, and 10 to 13 the BigDecimal rates.
	 */
	private Tabela tabManut = new Tabela();

	private JScrollPane spnManut = new JScrollPane( tabManut );

	private JPanelPad pnTabManut = new JPanelPad( JPanelPad.TP_JPANEL, new BorderLayout() );

	private JPanelPad pinBotoesManut = new JPanelPad( 40, 130 );

	private JPanelPad pinManut = new JPanelPad( 500, 155 );

	private JPanelPad pnManut = new JPanelPad( JPanelPad.TP_JPANEL, new BorderLayout() );

	/**
	 * Matched as a prefix against both DESCFISC and CODFISC. carregaGridManut writes the value
	 * back with a trailing "%", so the field shows the pattern that was actually searched.
	 */
	private JTextFieldPad txtCodDescFiscPesq = new JTextFieldPad( 0, 50, 0 );

	private JTextFieldPad txtCodFiscPesq = new JTextFieldPad( 0, 13, 0 );

	private JTextFieldFK txtDescFiscPesq = new JTextFieldFK( 0, 50, 0 );

	private JTextFieldPad txtDescNCMDig = new JTextFieldPad( 0, 60, 0 );

	private JTextFieldPad txtCodNCMPesq = new JTextFieldPad( 0, 10, 0 );

	private JTextFieldFK txtDescNCMPesq = new JTextFieldFK( 0, 60, 0 );

	private JTextFieldPad txtCodRegraPesq = new JTextFieldPad( 0, 4, 0 );

	private JTextFieldFK txtDescRegraPesq = new JTextFieldFK( 0, 40, 0 );

	private JTextFieldPad txtCSOSNPesq = new JTextFieldPad( 0, 4, 0 );

	private JTextFieldFK txtDescCSOSNPesq = new JTextFieldFK( 0, 200, 0 );

	private JTextFieldPad txtCodTratTribPesq = new JTextFieldPad( 0, 2, 0 );

	private JTextFieldFK txtDescTratTribPesq = new JTextFieldFK( 0, 60, 0 );

	/**
	 * Filters on exact equality with ALIQFISC. The percentage field below does the same with
	 * REDFISC, so a value with no exact match returns an empty grid.
	 */
	private JTextFieldPad txtAliqICMSPesq = new JTextFieldPad( 8, 5, 2 );

	private JTextFieldPad txtPercRedICMSPesq = new JTextFieldPad( 8, 10, 5 );

	private JTextFieldPad txtCodNCMAtual = new JTextFieldPad( 0, 10, 0 );

	private JTextFieldFK txtDescNCMAtual = new JTextFieldFK( 0, 60, 0 );

	/**
	 * The ...Atual code and rate fields form the "Atualizar com" panel. atualizarDados copies each
	 * of them that holds text into every marked row.
	 */
	private JTextFieldPad txtCodRegraAtual = new JTextFieldPad( 0, 4, 0 );

	private JTextFieldFK txtDescRegraAtual = new JTextFieldFK( 0, 40, 0 );

	/**
	 * Hidden field filled by the rule lookup with the rule's TipoFisc. It restricts the tax
	 * treatment lookup and is the value atualizarDados writes into column 15.
	 */
	private JTextFieldFK txtTipoFiscRegraAtual = new JTextFieldFK( 0, 2, 0 );

	private JTextFieldPad txtCodTratTribAtual = new JTextFieldPad( 0, 2, 0 );

	private JTextFieldFK txtDescTratTribAtual = new JTextFieldFK( 0, 60, 0 );

	private JTextFieldFK txtTipoFiscTratTribAtual = new JTextFieldFK( 0, 2, 0 );

	private JTextFieldPad txtCSOSNAtual = new JTextFieldPad( 0, 4, 0 );

	private JTextFieldFK txtDescCSOSNAtual = new JTextFieldFK( 0, 200, 0 );

	private JTextFieldPad txtAliqICMSAtual = new JTextFieldPad( 8, 5, 2 );

	private JTextFieldPad txtPercRedICMSAtual = new JTextFieldPad( 8, 10, 5 );

	private JTextFieldPad txtCodSeg = new JTextFieldPad( 4, 2, 0 );

	private JTextFieldFK txtDescSeg = new JTextFieldFK( 0, 100, 0 );

	/**
	 * Each ListaCampos here pairs one code field with its description field through GuardaCampo
	 * entries. The ...Pesq instances serve the search panel and the ...Atual instances serve the
	 * update panel.
	 */
	private ListaCampos lcNCMPesq = new ListaCampos( this, "LF" );

	private ListaCampos lcNCMAtual = new ListaCampos( this, "LF" );

	private ListaCampos lcSegMerc = new ListaCampos( this );

	private ListaCampos lcFiscPesq = new ListaCampos( this );

	private ListaCampos lcRegraFiscalPesq = new ListaCampos( this, "RA" );

	private ListaCampos lcRegraFiscalAtual = new ListaCampos( this, "RA" );

	private ListaCampos lcCSOSNAtual = new ListaCampos( this, "CN" );

	private ListaCampos lcCSTPISEnt = new ListaCampos( this, "CP" );

	private ListaCampos lcCSTCOFINSEnt = new ListaCampos( this, "CC" );

	private ListaCampos lcCSTPISSai = new ListaCampos( this, "CP" );

	private ListaCampos lcCSTCOFINSSai = new ListaCampos( this, "CC" );

	private ListaCampos lcTratTribPesq = new ListaCampos( this, "TT" );

	private ListaCampos lcTratTribAtual = new ListaCampos( this, "TT" );

	private ListaCampos lcTabNatRec = new ListaCampos( this );

	private JButton btEditManut = new JButton( Icone.novo( "btEditar.gif" ) );

	private JButton btEditExcecManut = new JButton( Icone.novo( "btEditar.gif" ) );

	private JButton btEditarNCM = new JButton( Icone.novo( "btEditar.gif" ) );

	private JButton btSalvar = new JButton( Icone.novo( "btSalvar.gif" ) );

	private JButton btNovoManut = new JButton( Icone.novo( "btNovo.gif" ) );

	private JButton btExcluirManut = new JButton( Icone.novo( "btExcluir.gif" ) );

	private JButton btImprimir = new JButton( Icone.novo( "btImprimeOrc.gif" ) );

	private JButton btSair = new JButton( "Sair", Icone.novo( "btSair.gif" ) );

	private JButton btCarregaGridManut = new JButton( Icone.novo( "btExecuta.gif" ) );

	private JButton btSelTodos = new JButton( Icone.novo( "btTudo.gif" ) );

	private JButton btAtualizarDados = new JButton( Icone.novo( "btCQ.gif" ) );

	private JButton btCorrigirNCM = new JButton( Icone.novo( "btFinalizaOP.gif" ) );

	private JButton btCorrigirDescFisc = new JButton( Icone.novo( "btFinalizaOP.gif" ) );

	private JButton btExcel = new JButton( Icone.novo( "btExcel1.png" ) );

	private JButton btExcluir = new JButton( Icone.novo( "btExcluir.gif" ) );

	private JCheckBoxPad cbSoItensSemNCM = new JCheckBoxPad( "Somente sem NCM", "S", "N" );

	private JCheckBoxPad cbSoItensAtivos = new JCheckBoxPad( "Somente ativas", "S", "N" );

	private JLabelPad lbPesquisar = new JLabelPad();

	private JLabelPad lbAtualizar = new JLabelPad();

	/**
	 * Passed to every reload of the grid, and set to true before the reloads started by the load
	 * button and by leaving a search field.
	 */
	private boolean bBuscaAtual = true;

	/**
	 * Set to true each time rows are marked or their values are changed in memory: by clicks,
	 * select-all, bulk update and NCM correction.
	 */
	private boolean bSelecionados = false;

	/**
	 * Builds the whole screen: lookups first, then the layout, the grid columns and the listeners.
	 * All filtering and loading happens later, on user action.
	 */
	public EEdtClassFiscal() {

		super( false );
		setTitulo( "Manutenção da Tabela das Classificações fiscais" );
		Dimension size = Aplicativo.telaPrincipal.getSize();
		size.height -= 9;
		size.width -= 9;
		// The frame is sized from the main window, 9 pixels less on each side and then a further
		// 11 in width and 125 in height. A 1280x800 main window gives 1271-11 = 1260 wide and
		// 791-125 = 666 high.
		setAtribos( 0, 0, size.width - 11, size.height - 125 );

		// Listenner NCM
		lcNCMPesq.setUsaME( false );
		// The NCM search code acts as a foreign key into lcNCMPesq. CodNCM and DescNCM are read
		// from the NCM table into the code field and txtDescNCMPesq.
		txtCodNCMPesq.setTabelaExterna( lcNCMPesq );
		txtCodNCMPesq.setFK( true );
		txtCodNCMPesq.setNomeCampo( "CodNCM" );
		lcNCMPesq.add( new GuardaCampo( txtCodNCMPesq, "CodNCM", "Cód.NCM", (byte) 1, false ) );
		lcNCMPesq.add( new GuardaCampo( txtDescNCMPesq, "DescNCM", "Descrição da NCM", (byte) -3, false ) );
		lcNCMPesq.montaSql( false, "NCM", "LF" );

		// Same NCM lookup wiring as above, for the update-side NCM code field.
		lcNCMAtual.setUsaME( false );
		txtCodNCMAtual.setTabelaExterna( lcNCMAtual );
		txtCodNCMAtual.setFK( true );
		txtCodNCMAtual.setNomeCampo( "CodNCM" );
		lcNCMAtual.add( new GuardaCampo( txtCodNCMAtual, "CodNCM", "Cód.NCM", (byte) 1, false ) );
		lcNCMAtual.add( new GuardaCampo( txtDescNCMAtual, "DescNCM", "Descrição da NCM", (byte) -3, false ) );
		lcNCMAtual.montaSql( false, "NCM", "LF" );
		// Fim listenner NCM

		// Listenner Classificaçao fiscal
		txtCodFiscPesq.setTabelaExterna( lcFiscPesq );
		txtCodFiscPesq.setFK( true );
		txtCodFiscPesq.setNomeCampo( "CodFisc" );
		lcFiscPesq.add( new GuardaCampo( txtCodFiscPesq, "CodFisc", "Cód.Cl.fisc.", (byte) 1, false ) );
		lcFiscPesq.add( new GuardaCampo( txtDescFiscPesq, "DescFisc", "Descrição da Classificação fiscal", (byte) -3, false ) );
		lcFiscPesq.montaSql( false, "CLFISCAL", "LF" );
		// Fim listenner Classificaçao fiscal

		// Listenner Segmento de Mercadorias
		lcSegMerc.setUsaME( false );
		// Goods segment lookup on CESTSEGMERC for txtCodSeg and its description.
		txtCodSeg.setTabelaExterna( lcSegMerc );
		txtCodSeg.setFK( true );
		txtCodSeg.setNomeCampo( "CodSeg" );
		lcSegMerc.add( new GuardaCampo( txtCodSeg, "CodSeg", "Cód.Seg.", (byte) 1, false ) );
		lcSegMerc.add( new GuardaCampo( txtDescSeg, "DescSeg", "Descrição do Segmento de Mercadorias", (byte) -3, false ) );
		lcSegMerc.montaSql( false, "CESTSEGMERC", "LF" );
		// Fim listenner Segmento de Mercadorias

		// Listener CSOSN
		lcCSOSNAtual.setUsaME( false );
		lcCSOSNAtual.add( new GuardaCampo( txtCSOSNAtual, "CSOSN", "CSOSN", (byte) 1, false ) );
		lcCSOSNAtual.add( new GuardaCampo( txtDescCSOSNAtual, "DescCSOSN", "Descrição da CSOSN", (byte) -3, false ) );
		lcCSOSNAtual.montaSql( false, "CSOSN", "LF" );
		// The CSOSN lookup is set read-only with query commit turned off, like the rule and
		// treatment lookups below. These only look values up and never write through their
		// ListaCampos.
		lcCSOSNAtual.setQueryCommit( false );
		lcCSOSNAtual.setReadOnly( true );
		txtCSOSNAtual.setTabelaExterna( lcCSOSNAtual );
		txtDescCSOSNAtual.setSize( 820, 20 );
		// FIm listener CSOSN

		// Listenner Regra Fiscal
		txtCodRegraPesq.setFK( true );
		txtCodRegraPesq.setNomeCampo( "CodRegra" );
		// Rule lookup for the search panel. It returns only code and description, unlike the
		// update-side rule lookup, which also returns TipoFisc.
		lcRegraFiscalPesq.add( new GuardaCampo( txtCodRegraPesq, "CodRegra", "Cód.Reg.fisc.", (byte) 1, null, false ) );
		lcRegraFiscalPesq.add( new GuardaCampo( txtDescRegraPesq, "DescRegra", "Descrição da Regra fiscal", (byte) -3, null, false ) );
		lcRegraFiscalPesq.montaSql( false, "REGRAFISCAL", "LF" );
		lcRegraFiscalPesq.setQueryCommit( false );
		lcRegraFiscalPesq.setReadOnly( true );
		txtCodRegraPesq.setTabelaExterna( lcRegraFiscalPesq );
		// Fim listenner Regra Fiscal

		// Listenner Regra Fiscal
		txtCodRegraAtual.setFK( true );
		txtCodRegraAtual.setNomeCampo( "CodRegra" );
		lcRegraFiscalAtual.add( new GuardaCampo( txtCodRegraAtual, "CodRegra", "Cód.Reg.fisc.", (byte) 1, null, false ) );
		lcRegraFiscalAtual.add( new GuardaCampo( txtDescRegraAtual, "DescRegra", "Descrição da Regra fiscal", (byte) -3, null, false ) );
		// The third GuardaCampo pulls the rule's TipoFisc into the hidden txtTipoFiscRegraAtual.
		// The tax treatment filter and atualizarDados both depend on that value.
		lcRegraFiscalAtual.add( new GuardaCampo( txtTipoFiscRegraAtual, "TipoFisc", "Sit.ICMS", (byte) -3, null, false ) );
		lcRegraFiscalAtual.montaSql( false, "REGRAFISCAL", "LF" );
		lcRegraFiscalAtual.setQueryCommit( false );
		lcRegraFiscalAtual.setReadOnly( true );
		txtCodRegraAtual.setTabelaExterna( lcRegraFiscalAtual );
		// Fim listenner Regra Fiscal

		// Listenner Tratamento tributário
		txtCodTratTribPesq.setFK( true );
		txtCodTratTribPesq.setNomeCampo( "CodTratTrib" );
		// Tax treatment lookup for the search panel, with no extra condition, so any treatment
		// code can be used as a filter.
		lcTratTribPesq.add( new GuardaCampo( txtCodTratTribPesq, "CodTratTrib", "Cód.T.trib.", (byte) 1, null, false ) );
		lcTratTribPesq.add( new GuardaCampo( txtDescTratTribPesq, "DescTratTrib", "Descrição do Tratamento tributário", (byte) -3, null, false ) );
		lcTratTribPesq.montaSql( false, "TRATTRIB", "LF" );
		lcTratTribPesq.setQueryCommit( false );
		lcTratTribPesq.setReadOnly( true );
		txtCodTratTribPesq.setTabelaExterna( lcTratTribPesq );
		// Fim listenner Tratamento tributário

		// Listenner Tratamento tributário
		txtCodTratTribAtual.setFK( true );
		txtCodTratTribAtual.setNomeCampo( "CodTratTrib" );
		lcTratTribAtual.add( new GuardaCampo( txtCodTratTribAtual, "CodTratTrib", "Cód.T.trib.", (byte) 1, null, false ) );
		lcTratTribAtual.add( new GuardaCampo( txtDescTratTribAtual, "DescTratTrib", "Descrição do Tratamento tributário", (byte) -3, null, false ) );
		lcTratTribAtual.add( new GuardaCampo( txtTipoFiscTratTribAtual, "TipoFisc", "Sit.ICMS", (byte) -3, null, false ) );
		// Adds a condition tying the treatment's TIPOFISC to the current value of
		// txtTipoFiscRegraAtual. The update-side treatment lookup therefore only accepts
		// treatments matching the ICMS situation of the rule chosen in the same panel, so the rule
		// should be entered first.
		lcTratTribAtual.setDinWhereAdic( "TIPOFISC = #S", txtTipoFiscRegraAtual );
		lcTratTribAtual.montaSql( false, "TRATTRIB", "LF" );
		lcTratTribAtual.setQueryCommit( false );
		lcTratTribAtual.setReadOnly( true );
		txtCodTratTribAtual.setTabelaExterna( lcTratTribAtual );
		// Fim listenner Tratamento tributário

		// ToolTips
		btCarregaGridManut.setToolTipText( "Carregar Classificações fiscais" );
		btSelTodos.setToolTipText( "Selecionar Todos" );
		btAtualizarDados.setToolTipText( "Atualizar itens selecionados com novos dados informados" );
		btSalvar.setToolTipText( "Salvar tabela" );
		btNovoManut.setToolTipText( "Novo" );
		btExcluirManut.setToolTipText( "Excluir" );
		btSair.setToolTipText( "Sair" );
		btExcel.setToolTipText( "Exporta para formato Excel" );
		btExcluir.setToolTipText( "Excluir Classificações fiscais selecionadas" );
		btCorrigirNCM.setToolTipText( "Corrigir Código do NCM" );
		btCorrigirDescFisc.setToolTipText( "Corrigir Descrição da Classificação fiscal" );
		btEditManut.setToolTipText( "Editar a Classificação fiscal" );
		btEditExcecManut.setToolTipText( "Editar exceções da Classificação fiscal" );
		btEditarNCM.setToolTipText( "Editar NCM" );

		// Containers
		Container c = getContentPane();
		c.setLayout( new BorderLayout() );

		// Abas
		c.add( pnRod, BorderLayout.SOUTH );
		c.add( tpn, BorderLayout.CENTER );
		btSair.setPreferredSize( new Dimension( 90, 40 ) );
		pnRod.setBorder( BorderFactory.createEtchedBorder() );
		pnRod.setPreferredSize( new Dimension( 500, 42 ) );
		pnRod.add( btSair, BorderLayout.EAST );
		btSair.addActionListener( this );
		tpn.addTab( "Manutenção da Tabela de Classificação fiscal", pnManut );

		// Manutenção
		pnManut.add( pinManut, BorderLayout.NORTH );
		pnTabManut.add( pinBotoesManut, BorderLayout.EAST );
		pnTabManut.add( spnManut, BorderLayout.CENTER );
		pnManut.add( pnTabManut, BorderLayout.CENTER );
		// Column order here is the index contract used by carregaGridManut, salvar and
		// atualizarDados. Inserting or moving a column means shifting every setValor/getValor
		// index that follows it.
		tabManut.adicColuna( "Sel." );
		tabManut.adicColuna( "Cód.Cl.fiscal" );
		tabManut.adicColuna( "Descrição da Classificacão fiscal" );
		tabManut.adicColuna( "Cód.NCM" );
		tabManut.adicColuna( "Descrição do NCM" );
		tabManut.adicColuna( "Cód.Regra" );
		tabManut.adicColuna( "Ativo" );
		tabManut.adicColuna( "Origem" );
		tabManut.adicColuna( "Tr.trib." );
		tabManut.adicColuna( "Descrição do Tratamento tributário" );
		tabManut.adicColuna( "% IPI" );
		tabManut.adicColuna( "% ICMS" );
		tabManut.adicColuna( "% Red.ICMS" );
		tabManut.adicColuna( "% Desc." );
		tabManut.adicColuna( "Tp.Red.ICMS" );
		tabManut.adicColuna( "Situação do ICMS" );
		tabManut.adicColuna( "Situação do PIS" );
		tabManut.adicColuna( "Situação COFINS" );
		tabManut.adicColuna( "Tp.Subs.Trib." );
		tabManut.adicColuna( "CSOSN" );
		tabManut.adicColuna( "Descrição da CSOSN" );
		tabManut.adicColuna( "C.Mens." );
		tabManut.adicColuna( "CST.PIS Ent." );
		tabManut.adicColuna( "CST.COFINS Ent." );
		tabManut.adicColuna( "CST.PIS Sai." );
		tabManut.adicColuna( "CST.COFINS Sai." );
		tabManut.adicColuna( "C.Tab.Nat.Rec." );
		tabManut.adicColuna( "C.Nat.Rec." );
		// Widths are given per column index, matching the 28 columns added above.
		tabManut.setTamColuna( 35, 0 );
		tabManut.setTamColuna( 80, 1 );
		tabManut.setTamColuna( 300, 2 );
		tabManut.setTamColuna( 80, 3 );
		tabManut.setTamColuna( 400, 4 );
		tabManut.setTamColuna( 75, 5 );
		tabManut.setTamColuna( 40, 6 );
		tabManut.setTamColuna( 55, 7 );
		tabManut.setTamColuna( 50, 8 );
		tabManut.setTamColuna( 210, 9 );
		tabManut.setTamColuna( 50, 10 );
		tabManut.setTamColuna( 70, 11 );
		tabManut.setTamColuna( 80, 12 );
		tabManut.setTamColuna( 70, 13 );
		tabManut.setTamColuna( 90, 14 );
		tabManut.setTamColuna( 110, 15 );
		tabManut.setTamColuna( 100, 16 );
		tabManut.setTamColuna( 110, 17 );
		tabManut.setTamColuna( 90, 18 );
		tabManut.setTamColuna( 55, 19 );
		tabManut.setTamColuna( 240, 20 );
		tabManut.setTamColuna( 60, 21 );
		tabManut.setTamColuna( 80, 22 );
		tabManut.setTamColuna( 110, 23 );
		tabManut.setTamColuna( 80, 24 );
		tabManut.setTamColuna( 110, 25 );
		tabManut.setTamColuna( 95, 26 );
		tabManut.setTamColuna( 70, 27 );
		// Only the mark (0), description (2), NCM code (3), rule (5), active (6), origin (7),
		// treatment code (8) and the four rates (10 to 13) can be edited, which are the values
		// salvar writes. The remaining columns are descriptive or display-only and are rebuilt by
		// each reload.
		tabManut.setColunaEditavel( 0, true );
		tabManut.setColunaEditavel( 1, false );
		tabManut.setColunaEditavel( 2, true );
		tabManut.setColunaEditavel( 3, true );
		tabManut.setColunaEditavel( 4, false );
		tabManut.setColunaEditavel( 5, true );
		tabManut.setColunaEditavel( 6, true );
		tabManut.setColunaEditavel( 7, true );
		tabManut.setColunaEditavel( 8, true );
		tabManut.setColunaEditavel( 9, false );
		tabManut.setColunaEditavel( 10, true );
		tabManut.setColunaEditavel( 11, true );
		tabManut.setColunaEditavel( 12, true );
		tabManut.setColunaEditavel( 13, true );
		tabManut.setColunaEditavel( 14, false );
		tabManut.setColunaEditavel( 15, false );
		tabManut.setColunaEditavel( 16, false );
		tabManut.setColunaEditavel( 17, false );
		tabManut.setColunaEditavel( 18, false );
		tabManut.setColunaEditavel( 19, false );
		tabManut.setColunaEditavel( 20, false );
		tabManut.setColunaEditavel( 21, false );
		tabManut.setColunaEditavel( 22, false );
		tabManut.setColunaEditavel( 23, false );
		tabManut.setColunaEditavel( 24, false );
		tabManut.setColunaEditavel( 25, false );
		tabManut.setColunaEditavel( 26, false );
		tabManut.setColunaEditavel( 27, false );

		lbPesquisar.setBorder( BorderFactory.createTitledBorder( "Pesquisar por:" ) );
		// The titled labels act as frames around the two side-by-side panels. The search group
		// starts at x=2 and the update group at x=540, and the field coordinates below fall inside
		// them.
		pinManut.adic( lbPesquisar, 2, 1, 540, 153 );

		pinManut.adic( new JLabelPad( "Código ou Descrição da Classificação fiscal" ), 12, 20, 320, 20 );
		pinManut.adic( txtCodDescFiscPesq, 12, 40, 320, 20 );

		pinManut.adic( new JLabelPad( "Aliq.ICMS" ), 335, 20, 90, 20 );
		pinManut.adic( txtAliqICMSPesq, 335, 40, 90, 20 );

		pinManut.adic( new JLabelPad( "Cód.Regra" ), 12, 60, 90, 20 );
		pinManut.adic( txtCodRegraPesq, 12, 80, 90, 20 );
		pinManut.adic( new JLabelPad( "Descrição da Regra CFOP" ), 105, 60, 227, 20 );
		pinManut.adic( txtDescRegraPesq, 105, 80, 227, 20 );
		txtCodRegraPesq.setRequerido( false );

		pinManut.adic( new JLabelPad( "% Red.ICMS" ), 335, 60, 90, 20 );
		pinManut.adic( txtPercRedICMSPesq, 335, 80, 90, 20 );

		pinManut.adic( new JLabelPad( "Cód.Trat.Trib." ), 12, 100, 90, 20 );
		pinManut.adic( txtCodTratTribPesq, 12, 120, 90, 20 );
		pinManut.adic( new JLabelPad( "Descrição do Tratamento tributário" ), 105, 100, 180, 20 );
		pinManut.adic( txtDescTratTribPesq, 105, 120, 227, 20 );
		txtCodTratTribPesq.setRequerido( false );

		pinManut.adic( cbSoItensSemNCM, 335, 100, 160, 20 );
		pinManut.adic( cbSoItensAtivos, 335, 120, 160, 20 );

		lbAtualizar.setBorder( BorderFactory.createTitledBorder( "Atualizar com:" ) );
		pinManut.adic( lbAtualizar, 540, 1, 495, 153 );

		pinManut.adic( new JLabelPad( "Cód.Regra" ), 550, 20, 90, 20 );
		pinManut.adic( txtCodRegraAtual, 550, 40, 90, 20 );
		pinManut.adic( new JLabelPad( "Descrição da Regra fiscal" ), 643, 20, 227, 20 );
		pinManut.adic( txtDescRegraAtual, 643, 40, 227, 20 );
		txtCodNCMAtual.setRequerido( false );

		pinManut.adic( new JLabelPad( "Aliq.ICMS" ), 873, 20, 90, 20 );
		pinManut.adic( txtAliqICMSAtual, 873, 40, 90, 20 );

		pinManut.adic( new JLabelPad( "Cód.Trat.Trib." ), 550, 60, 90, 20 );
		pinManut.adic( txtCodTratTribAtual, 550, 80, 90, 20 );
		pinManut.adic( new JLabelPad( "Descrição do Tratamento tributário" ), 643, 60, 227, 20 );
		pinManut.adic( txtDescTratTribAtual, 643, 80, 227, 20 );
		txtCodTratTribAtual.setRequerido( false );

		pinManut.adic( new JLabelPad( "% Red.ICMS" ), 873, 60, 90, 20 );
		pinManut.adic( txtPercRedICMSAtual, 873, 80, 90, 20 );

		// Grid-wide actions sit in two columns of buttons to the right of the update panel.
		// Row-level actions (edit, exceptions, NCM, new, delete, description fix) go in the strip
		// beside the grid.
		pinManut.adic( btCarregaGridManut, 1039, 0, 30, 30 );
		pinManut.adic( btSelTodos, 1039, 30, 30, 30 );
		pinManut.adic( btAtualizarDados, 1039, 60, 30, 30 );
		pinManut.adic( btExcluir, 1039, 90, 30, 30 );
		pinManut.adic( btSalvar, 1072, 0, 30, 30 );
		pinManut.adic( btExcel, 1072, 30, 30, 30 );
		pinManut.adic( btCorrigirNCM, 1072, 60, 30, 30 );

		pinBotoesManut.adic( btEditManut, 3, 3, 30, 30 );
		pinBotoesManut.adic( btEditExcecManut, 3, 33, 30, 30 );
		pinBotoesManut.adic( btEditarNCM, 3, 63, 30, 30 );
		pinBotoesManut.adic( btNovoManut, 3, 93, 30, 30 );
		pinBotoesManut.adic( btExcluirManut, 3, 123, 30, 30 );
		pinBotoesManut.adic( btCorrigirDescFisc, 3, 153, 30, 30 );

		// Leaving any of these five search fields with text reloads the grid (see focusLost). The
		// NCM and classification code fields are not registered.
		txtCodDescFiscPesq.addFocusListener( this );
		txtCodRegraPesq.addFocusListener( this );
		txtCodTratTribPesq.addFocusListener( this );
		txtAliqICMSPesq.addFocusListener( this );
		txtPercRedICMSPesq.addFocusListener( this );

		btCarregaGridManut.addActionListener( this );
		btSelTodos.addActionListener( this );
		btAtualizarDados.addActionListener( this );
		btSalvar.addActionListener( this );
		btEditManut.addActionListener( this );
		btEditExcecManut.addActionListener( this );
		btEditarNCM.addActionListener( this );
		btNovoManut.addActionListener( this );
		btExcluirManut.addActionListener( this );
		btImprimir.addActionListener( this );
		btExcel.addActionListener( this );
		btExcluir.addActionListener( this );
		btCorrigirNCM.addActionListener( this );
		btCorrigirDescFisc.addActionListener( this );
		// Toggling either check box reloads the grid immediately through valorAlterado.
		cbSoItensSemNCM.addCheckBoxListener( this );
		cbSoItensAtivos.addCheckBoxListener( this );

		// The tab pane reports changes to stateChanged, which does nothing.
		tpn.addChangeListener( this );

		// A double click on any column, or a single click on any column except the check box column 0 and the code column 1,
		// marks the row's "Sel." box. Clicking never clears it, so the check box cell is the only
		// way to unselect a row.
		tabManut.addMouseListener( new MouseAdapter() {

			public void mouseClicked( MouseEvent mevt ) {
				if ( ( mevt.getSource() == tabManut ) && ( mevt.getClickCount() == 2 ) ) {
					tabManut.setValor( new Boolean( true ), tabManut.getLinhaSel(), 0 );
					bSelecionados = true;
				}
				else if ( ( mevt.getSource() == tabManut ) && ( mevt.getClickCount() == 1 ) && ( tabManut.getSelectedColumn() != 0 ) && ( tabManut.getSelectedColumn() != 1 ) ) {
					tabManut.setValor( new Boolean( true ), tabManut.getLinhaSel(), 0 );
					bSelecionados = true;
				}

			}

			public void mousePressed( MouseEvent mevt ) {

			}

			public void mouseReleased( MouseEvent mevt ) {

			}

			public void mouseEntered( MouseEvent mevt ) {

			}

			public void mouseExited( MouseEvent mevt ) {

			}
		} );

	}

	/**
	 * Builds the WHERE clause from the search fields that hold text, in a fixed order, then binds
	 * parameters in the same order after company and branch. A new filter must be added to both
	 * sequences at the same relative position, or every later parameter shifts. Fills one grid row
	 * per result with the mark cleared. On SQLException an error message is shown and the grid
	 * stays cleared.
	 */
	private void carregaGridManut( boolean bAplicFiltros ) {

		PreparedStatement ps = null;
		ResultSet rs = null;
		StringBuffer sSQL = new StringBuffer();
		StringBuffer sWhereManut = new StringBuffer();
		StringBuffer sWhereStatus = new StringBuffer();
		int ind = 1;
		String sTpSubsTrib = "";

		if ( !txtCodDescFiscPesq.getVlrString().trim().equals( "" ) ) {
			sWhereManut.append( "AND ( F.DESCFISC LIKE ? OR F.CODFISC LIKE ? ) " );
			// Turns the entry into a prefix pattern and stores it back. The replace stops the "%"
			// from doubling on later searches: "0101" becomes "0101%", and a second search turns
			// "0101%" into "0101%%" and then back to "0101%".
			txtCodDescFiscPesq.setVlrString( ( txtCodDescFiscPesq.getVlrString().trim() + "%" ).replace( "%%", "%" ) );
		}
		if ( !txtDescNCMDig.getVlrString().trim().equals( "" ) ) {
			sWhereManut.append( "AND N.DESCNCM LIKE ? " );
		}
		if ( !txtCodFiscPesq.getVlrString().trim().equals( "" ) ) {
			sWhereManut.append( "AND F.CODFISC=? " );
		}
		if ( !txtCodNCMPesq.getVlrString().trim().equals( "" ) ) {
			sWhereManut.append( "AND F.CODNCM=? " );
		}
		if ( !txtCodRegraPesq.getVlrString().trim().equals( "" ) ) {
			sWhereManut.append( "AND F.CODREGRA=? " );
		}
		if ( !txtCodTratTribPesq.getVlrString().trim().equals( "" ) ) {
			sWhereManut.append( "AND F.CODTRATTRIB=? " );
		}
		if ( !txtAliqICMSPesq.getVlrString().trim().equals( "" ) ) {
			sWhereManut.append( "AND F.ALIQFISC=? " );
		}
		if ( !txtPercRedICMSPesq.getVlrString().trim().equals( "" ) ) {
			sWhereManut.append( "AND F.REDFISC=? " );
		}
		// "Sem NCM" matches both SQL NULL and an empty code.
		if ( "S".equals( cbSoItensSemNCM.getVlrString() ) ) {
			sWhereManut.append( "AND ( F.CODNCM IS NULL OR F.CODNCM='' ) " );
		}
		// With "Somente ativas" checked, only rows whose ATIVOFISC is exactly "S" are kept.
		if ( "S".equals( cbSoItensAtivos.getVlrString() ) ) {
			sWhereManut.append( "AND F.ATIVOFISC='S' " );
		}

		try {

			// The grid is cleared before the query runs, so a failing query leaves it empty rather
			// than showing stale rows.
			tabManut.limpa();

			sSQL.append( "SELECT F.CODFISC, F.DESCFISC, F.CODNCM, F.CODREGRA, F.ATIVOFISC, F.ORIGFISC, F.CODTRATTRIB, F.ALIQIPIFISC, F.ALIQFISC, F.REDFISC, " );
			sSQL.append( "F.PERCDESC, F.TPREDICMSFISC, F.TIPOFISC, F.SITPISFISC, F.SITCOFINSFISC, F.TIPOST, F.CSOSN, F.CODMENS, F.CSTPISENT, F.CSTCOFINSENT, " );
			sSQL.append( "F.CSTPISSAI, F.CSTCOFINSSAI, F.CODTABNATREC, " );
			// Correlated subqueries pick the revenue nature code and description from SPTABNATREC
			// for each row's CODTABNATREC. If there is no match, they come back null.
			sSQL.append( "(SELECT T.CODNATREC FROM SPTABNATREC T WHERE T.CODTABNATREC=F.CODTABNATREC ) AS CODNATREC, " );
			sSQL.append( "(SELECT T.DESCNATREC FROM SPTABNATREC T WHERE T.CODTABNATREC=F.CODTABNATREC ) AS DESCNATREC, " );
			sSQL.append( "N.DESCNCM, T.DESCTRATTRIB, C.DESCCSOSN " );

			sSQL.append( "FROM LFCLFISCAL F " );

			// LEFT JOINs keep classifications that have no NCM, treatment or CSOSN. The missing
			// descriptions arrive as null and are shown as empty text.
			sSQL.append( "LEFT JOIN LFNCM N ON (N.CODNCM=F.CODNCM) " );
			sSQL.append( "LEFT JOIN LFTRATTRIB T ON (T.CODTRATTRIB=F.CODTRATTRIB) " );
			sSQL.append( "LEFT JOIN LFCSOSN C ON (C.CSOSN=F.CSOSN) " );

			sSQL.append( "WHERE F.CODEMP=? AND F.CODFILIAL=? " );

			sSQL.append( sWhereManut.toString() );

			// A text search sorts by description, otherwise rows are sorted by code.
			if ( !txtCodDescFiscPesq.getVlrString().trim().equals( "" ) )
				sSQL.append( "ORDER BY F.DESCFISC " );
			else
				sSQL.append( "ORDER BY F.CODFISC " );

			ps = con.prepareStatement( sSQL.toString() );

			// ind tracks the next parameter position. With only the text search and Cód.Regra
			// filled, positions are 1 company, 2 branch, 3 DESCFISC LIKE, 4 CODFISC LIKE, 5
			// CODREGRA.
			ps.setInt( ind++, Aplicativo.iCodEmp );
			ps.setInt( ind++, ListaCampos.getMasterFilial( "LFCLFISCAL" ) );

			// The same text is bound twice, first for the description LIKE and then, below, for
			// the code LIKE.
			if ( ! txtCodDescFiscPesq.getVlrString().trim().equals( "" ) ) ps.setString( ind++, txtCodDescFiscPesq.getVlrString().trim() );
			// The CODFISC match gets the same prefix text cut to its first 12 characters when it
			// is longer than 13. A 14-character entry such as "0101.21.00.00%" is sent as
			// "0101.21.00.0%". A "%" is appended after the cut, so the comparison stays a
			// prefix search.
			if ( ! txtCodDescFiscPesq.getVlrString().trim().equals( "" ) ) ps.setString( ind++, (txtCodDescFiscPesq.getVlrString().trim().length()>13) ? txtCodDescFiscPesq.getVlrString().trim().substring( 0, 12 ) + "%" :txtCodDescFiscPesq.getVlrString().trim() );
			if ( !txtCodFiscPesq.getVlrString().trim().equals( "" ) ) ps.setString( ind++, txtCodFiscPesq.getVlrString().trim() );
			if ( !txtCodNCMPesq.getVlrString().trim().equals( "" ) ) ps.setString( ind++, txtCodNCMPesq.getVlrString().trim() );
			if ( !txtCodRegraPesq.getVlrString().trim().equals( "" ) ) ps.setString( ind++, txtCodRegraPesq.getVlrString().trim() );
			if ( !txtCodTratTribPesq.getVlrString().trim().equals( "" ) ) ps.setString( ind++, txtCodTratTribPesq.getVlrString().trim() );
			// Rates are bound as BigDecimal so the equality compares numeric values, not text.
			if ( !txtAliqICMSPesq.getVlrString().trim().equals( "" ) ) ps.setBigDecimal( ind++, txtAliqICMSPesq.getVlrBigDecimal() );
			if ( !txtPercRedICMSPesq.getVlrString().trim().equals( "" ) ) ps.setBigDecimal( ind++, txtPercRedICMSPesq.getVlrBigDecimal() );

			rs = ps.executeQuery();

			// i follows the row just added by adicLinha, so every setValor in the loop targets the
			// new row.
			for ( int i = 0; rs.next(); i++ ) {

				tabManut.adicLinha();
				tabManut.setValor( new Boolean( false ), i, 0 );
				// CODFISC is trimmed without a null check. It is the row key that salvar and the
				// delete methods later bind as the last parameter.
				tabManut.setValor( rs.getString( "CODFISC" ).trim(), i, 1 );
				tabManut.setValor( rs.getString( "DESCFISC" ) != null ? rs.getString( "DESCFISC" ).trim() : "", i, 2 );
				tabManut.setValor( rs.getString( "CODNCM" ) != null ? rs.getString( "CODNCM" ).trim() : "", i, 3 );
				tabManut.setValor( rs.getString( "DESCNCM" ) != null ? rs.getString( "DESCNCM" ).trim() : "", i, 4 );
				tabManut.setValor( rs.getString( "CODREGRA" ) != null ? rs.getString( "CODREGRA" ).trim() : "", i, 5 );
				// "S" becomes true. Any other value, or null, becomes false. salvar maps true back
				// to "S" and false to "N".
				tabManut.setValor( rs.getString( "ATIVOFISC" ) != null ? ( rs.getString( "ATIVOFISC" ).equals( "S" ) ? new Boolean( true ) : new Boolean( false ) ) : new Boolean( false ), i, 6 );
				tabManut.setValor( rs.getString( "ORIGFISC" ) != null ? rs.getString( "ORIGFISC" ).trim() : "", i, 7 );
				tabManut.setValor( rs.getString( "CODTRATTRIB" ) != null ? rs.getString( "CODTRATTRIB" ).trim() : "", i, 8 );
				tabManut.setValor( rs.getString( "DESCTRATTRIB" ) != null ? rs.getString( "DESCTRATTRIB" ).trim() : "", i, 9 );
				// Null rates are shown as zero, so saving an untouched row writes 0 into a rate
				// that was null.
				tabManut.setValor( rs.getString( "ALIQIPIFISC" ) != null ? rs.getBigDecimal( "ALIQIPIFISC" ) : new BigDecimal( "0" ), i, 10 );
				tabManut.setValor( rs.getString( "ALIQFISC" ) != null ? rs.getBigDecimal( "ALIQFISC" ) : new BigDecimal( "0" ), i, 11 );
				tabManut.setValor( rs.getString( "REDFISC" ) != null ? rs.getBigDecimal( "REDFISC" ) : new BigDecimal( "0" ), i, 12 );
				tabManut.setValor( rs.getString( "PERCDESC" ) != null ? rs.getBigDecimal( "PERCDESC" ) : new BigDecimal( "0" ), i, 13 );
				
				// Codes in columns 14 to 18 are turned into readable labels, and any unlisted code
				// shows as empty text. These columns are display-only and salvar never writes
				// them.
				String sTpRedICMS = "";
				if ( rs.getString( "TPREDICMSFISC" ).equals("B") ) {
					sTpRedICMS = "Base ICMS";
				} else if ( rs.getString( "TPREDICMSFISC" ).equals("V") ) {
					sTpRedICMS = "Valor ICMS";
				}
				tabManut.setValor( sTpRedICMS, i, 14 );
				
				String sSitICMS = "";
				// TIPOFISC codes map to labels such as "TT" to "TT-Trib.Integral". The bulk update
				// later writes the bare code into this column instead.
				if ( rs.getString( "TIPOFISC" ).equals("II") ) {
					sSitICMS = "II-Isento";
				} else if ( rs.getString( "TIPOFISC" ).equals("FF") ) {
					sSitICMS = "FF-Subst.Trib.";
				} else if ( rs.getString( "TIPOFISC" ).equals("NN") ) {
					sSitICMS = "NN-Não inside";
				} else if ( rs.getString( "TIPOFISC" ).equals("TT") ) {
					sSitICMS = "TT-Trib.Integral";
				}
				tabManut.setValor( sSitICMS, i, 15 );
				
				String sSitPIS = "";
				if ( rs.getString( "SITPISFISC" ).equals("T") ) {
					sSitPIS = "Tributado";
				} else if ( rs.getString( "SITPISFISC" ).equals("I") ) {
					sSitPIS = "Isento";
				} else if ( rs.getString( "SITPISFISC" ).equals("S") ) {
					sSitPIS = "Subst.Trib.";
				}
				tabManut.setValor( sSitPIS, i, 16 );
				
				String sSitCOFINS = "";
				if ( rs.getString( "SITCOFINSFISC" ).equals("T") ) {
					sSitCOFINS = "Tributado";
				} else if ( rs.getString( "SITCOFINSFISC" ).equals("I") ) {
					sSitCOFINS = "Isento";
				} else if ( rs.getString( "SITCOFINSFISC" ).equals("S") ) {
					sSitCOFINS = "Subst.Trib.";
				}
				tabManut.setValor( sSitCOFINS, i, 17 );
				
				if ( rs.getString( "TIPOST" ).equals("SU") ) {
					sTpSubsTrib = "Substituto";
				} else if ( rs.getString( "TIPOST" ).equals("SI") ) {
					sTpSubsTrib = "Substituído";
				}
				tabManut.setValor( sTpSubsTrib, i, 18 );
				tabManut.setValor( rs.getString( "CSOSN" )!=null ? rs.getString( "CSOSN" ).trim() : "", i, 19 );
				tabManut.setValor( rs.getString( "DESCCSOSN" ) != null ? rs.getString( "DESCCSOSN" ).trim() : "", i, 20 );
				// getInt returns 0 for a null CODMENS or CODTABNATREC, so these columns show 0
				// when there is no value.
				tabManut.setValor( rs.getInt( "CODMENS" ), i, 21 );
				// The CST columns are stored untrimmed and may hold null.
				tabManut.setValor( rs.getString( "CSTPISENT" ), i, 22 );
				tabManut.setValor( rs.getString( "CSTCOFINSENT" ), i, 23 );
				tabManut.setValor( rs.getString( "CSTPISSAI" ), i, 24 );
				tabManut.setValor( rs.getString( "CSTCOFINSSAI" ), i, 25 );
				tabManut.setValor( rs.getInt( "CODTABNATREC" ), i, 26 );
				tabManut.setValor( rs.getString( "CODNATREC" ), i, 27 );

			}
			// Committing when auto-commit is off ends the transaction left open on this
			// connection. That also commits any pending updates made on the same connection before
			// the reload.
			rs.close();
			ps.close();
			if ( !con.getAutoCommit() )
				con.commit();

		} catch ( SQLException err ) {
			Funcoes.mensagemErro( this, "Erro ao montar a tabela das Classificações fiscais!\n" + err.getMessage(), true, con, err );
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
	 * Writes ten columns of every marked row back to LFCLFISCAL, keyed by company, branch and the
	 * CODFISC in column 1. One prepared UPDATE is reused, with all thirteen parameters rebound for
	 * each row. Unmarked rows are skipped. After the loop the grid is reloaded, which clears every
	 * mark. Because carregaGridManut commits when auto-commit is off, the reload is also what
	 * commits these updates.
	 */
	private void salvar() {

		PreparedStatement ps = null;
		StringBuffer sSQL = new StringBuffer();
		String sDescFisc = "";
		String sCodRegra = "";
		String sCodNCM = "";
		String sAtivo = "";
		String sCodTratTrib = "";
		String sOrigFisc = "";
		try {

			sSQL.append( "UPDATE LFCLFISCAL SET " );
			sSQL.append( "DESCFISC=?, CODNCM=?, CODREGRA=?, ATIVOFISC=?, ORIGFISC=?, CODTRATTRIB=?, ALIQIPIFISC=?, ALIQFISC=?, REDFISC=?, PERCDESC=? " );
			sSQL.append( "WHERE CODEMP=? AND CODFILIAL=? AND CODFISC=? " );

			ps = con.prepareStatement( sSQL.toString() );

			for ( int i = 0; i < tabManut.getNumLinhas(); i++ ) {
				// Only rows whose column 0 holds true are written. The cast expects the Boolean
				// put there by the load, the click handler or select-all.
				if ( (Boolean) tabManut.getValor( i, 0 ) ) {
					// Empty text becomes SQL NULL. Otherwise the description is trimmed and cut to
					// 120 characters, so a 130-character entry keeps its first 120.
					if ( "".equals( tabManut.getValor( i, 2 ) ) ) {
						ps.setNull( 1, Types.CHAR );
					} else {
						sDescFisc = ( (String) tabManut.getValor( i, 2 ) ).trim();
						sDescFisc = ( sDescFisc.length() > 120 ) ? sDescFisc.substring( 0, 120 ) : sDescFisc;
						ps.setString( 1, sDescFisc );
					}
					if ( "".equals( tabManut.getValor( i, 3 ) ) ) {
						ps.setNull( 2, Types.CHAR );
					} else {
						sCodNCM = ( (String) tabManut.getValor( i, 3 ) ).trim();
						ps.setString( 2, sCodNCM );
					}
					if ( "".equals( tabManut.getValor( i, 5 ) ) ) {
						ps.setNull( 3, Types.CHAR );
					} else {
						sCodRegra = ( (String) tabManut.getValor( i, 5 ) ).trim();
						ps.setString( 3, sCodRegra );
					}
					// Column 6 is the Boolean active flag, stored as "S" or "N".
					if ( (Boolean) tabManut.getValor( i, 6 ) ) {
						sAtivo = "S";
					} else {
						sAtivo = "N";
					}
					ps.setString( 4, sAtivo );
					if ( "".equals( tabManut.getValor( i, 7 ) ) ) {
						ps.setNull( 5, Types.CHAR );
					} else {
						sOrigFisc = ( (String) tabManut.getValor( i, 7 ) ).trim();
						ps.setString( 5, sOrigFisc );
					}
					if ( "".equals( tabManut.getValor( i, 8 ) ) ) {
						ps.setNull( 6, Types.CHAR );
					} else {
						sCodTratTrib = ( (String) tabManut.getValor( i, 8 ) ).trim();
						ps.setString( 6, sCodTratTrib );
					}
					// Rate cells are bound with a BigDecimal cast, which fits the values put there
					// by the load and by atualizarDados. Any other type raises an exception that
					// ends in the general catch below and stops the remaining rows.
					if ( "".equals( tabManut.getValor( i, 10 ) ) ) {
						ps.setNull( 7, Types.NUMERIC );
					} else {
						ps.setBigDecimal( 7, (BigDecimal) tabManut.getValor( i, 10 ) );
					}					
					if ( "".equals( tabManut.getValor( i, 11 ) ) ) {
						ps.setNull( 8, Types.NUMERIC );
					} else {
						ps.setBigDecimal( 8, (BigDecimal) tabManut.getValor( i, 11 ) );
					}
					if ( "".equals( tabManut.getValor( i, 12 ) ) ) {
						ps.setNull( 9, Types.NUMERIC );
					} else {
						ps.setBigDecimal( 9, (BigDecimal) tabManut.getValor( i, 12 ) );
					}					
					if ( "".equals( tabManut.getValor( i, 13 ) ) ) {
						ps.setNull( 10, Types.NUMERIC );
					} else {
						ps.setBigDecimal( 10, (BigDecimal) tabManut.getValor( i, 13 ) );
					}					

					// Company and branch are bound the same way as in carregaGridManut, so only
					// rows visible in the grid can be matched.
					ps.setInt( 11, Aplicativo.iCodEmp );
					ps.setInt( 12, ListaCampos.getMasterFilial( "LFCLFISCAL" ) );
					ps.setString( 13, (String) tabManut.getValor( i, 1 ) );

					// A row whose CODFISC no longer exists updates nothing and raises no error.
					ps.executeUpdate();
				}
			}

			carregaGridManut( bBuscaAtual );

		} catch ( SQLException err ) {
			Funcoes.mensagemErro( this, "SQL Erro ao salvar registros na Tab. Classificações fiscais !\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
		} catch ( Exception err ) {
			Funcoes.mensagemErro( this, "Erro ao salvar registros na Tab. Classificações fiscais !\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
		} finally {
			ps = null;
			sSQL = null;
		}
	}

	/**
	 * Opens the classification form with an empty code through fPrim. The grid is not refreshed
	 * afterwards, so new rows appear only after a reload.
	 */
	private void novo() {

		ECLFiscal tela = new ECLFiscal();
		fPrim.criatela( "Classificações fiscais", tela, con );
		tela.exec( "" );

	}

	/**
	 * Works on the highlighted row (getLinhaSel), not on the check box marks. It opens the
	 * classification form on that row's CODFISC.
	 */
	private void editar() {

		if ( tabManut.getLinhaSel() == -1 ) {
			Funcoes.mensagemInforma( this, "Nenhum item foi selecionado." );
		} else {
			ECLFiscal tela = new ECLFiscal();
			fPrim.criatela( "Classificações fiscais", tela, con );
			tela.exec( (String) tabManut.getValor( tabManut.getLinhaSel(), 1 ) );
		}
	}

	/**
	 * Same as editar, but opens the exceptions form for the highlighted row's code.
	 */
	private void editarExcecoes() {

		if ( tabManut.getLinhaSel() == -1 ) {
			Funcoes.mensagemInforma( this, "Nenhum item foi selecionado." );
		} else {
			FCLFiscal2 tela = new FCLFiscal2();
			fPrim.criatela( "Classificações fiscais", tela, con );
			tela.exec( (String) tabManut.getValor( tabManut.getLinhaSel(), 1 ) );
		}
	}

	/**
	 * Passes the NCM code from column 3 of the highlighted row. That code is empty text when the
	 * classification has no NCM.
	 */
	private void editarNCM() {

		if ( tabManut.getLinhaSel() == -1 ) {
			Funcoes.mensagemInforma( this, "Nenhum item foi selecionado." );
		} else {
			ENCM tela = new ENCM();
			fPrim.criatela( "NCM", tela, con );
			tela.exec( (String) tabManut.getValor( tabManut.getLinhaSel(), 3 ) );
		}
	}

	/**
	 * Deletes only the highlighted row, after an OK confirmation, and then reloads the grid. SQL
	 * errors are reported by the inner catch. Anything else reaches the outer catch, which shows
	 * its message with no parent window.
	 */
	private void excluir() {

		PreparedStatement ps = null;

		try {

			if ( tabManut.getLinhaSel() > -1 ) {
				if ( Funcoes.mensagemConfirma( this, "Deseja realmente excluir este registro?" ) == JOptionPane.OK_OPTION ) {
					try {
						ps = con.prepareStatement( "DELETE FROM LFCLFISCAL WHERE CODEMP=? AND CODFILIAL=? AND CODFISC=? " );
						ps.setInt( 1, Aplicativo.iCodEmp );
						ps.setInt( 2, ListaCampos.getMasterFilial( "LFCLFISCAL" ) );
						ps.setString( 3, (String) tabManut.getValor( tabManut.getLinhaSel(), 1 ) );
						ps.executeUpdate();
						// The delete is committed here when auto-commit is off, before the grid is
						// reloaded.
						if ( !con.getAutoCommit() )
							con.commit();
						carregaGridManut( bBuscaAtual );
					} catch ( SQLException err ) {
						Funcoes.mensagemErro( this, "Erro ao excluir registro!\n" + err.getMessage(), true, con, err );
						err.printStackTrace();
					}
				}

			} else {
				Funcoes.mensagemInforma( this, "Nenhum item foi selecionado." );
			}
		} catch ( Exception e ) {
			Funcoes.mensagemErro( null, "Erro ao excluir registro.", true, con, e );
			e.printStackTrace();
		} finally {
			ps = null;
		}
	}

	/**
	 * Sets column 0 to true on every loaded row, so a following save or bulk delete covers the
	 * whole grid.
	 */
	private void selecionarTodos() {

		try {
			for ( int i = 0; i < tabManut.getNumLinhas(); i++ ) {
				tabManut.setValor( new Boolean( true ), i, 0 );
			}

			bSelecionados = true;

			Funcoes.mensagemInforma( this, "Todos as Classificações fiscais selecionadas! " );

		} catch ( Exception err ) {
			Funcoes.mensagemErro( this, "Erro ao selecionar as Classificações fiscais!\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
		}
	}

	/**
	 * Copies each update-panel value that holds text into every marked row, in memory only.
	 * Nothing reaches the database until salvar. With rule "0001" and ICMS rate 18.00 filled and
	 * the other fields blank, marked rows get "0001" in column 5 and 18.00 in column 11, and their
	 * other cells are left unchanged.
	 */
	private void atualizarDados() {

		try {
			for ( int i = 0; i < tabManut.getNumLinhas(); i++ ) {
				if ( (Boolean) tabManut.getValor( i, 0 ) ) {
					if ( txtCodRegraAtual.getVlrString().trim().length() > 0 )
						tabManut.setValor( txtCodRegraAtual.getVlrString().trim(), i, 5 );
					// Column 15 receives the rule's raw TipoFisc code, not the label the load
					// shows. salvar does not write this column, so the change is visual only.
					if ( txtTipoFiscRegraAtual.getVlrString().trim().length() > 0 )
						tabManut.setValor( txtTipoFiscRegraAtual.getVlrString().trim(), i, 15 );
					if ( txtCodTratTribAtual.getVlrString().trim().length() > 0 )
						tabManut.setValor( txtCodTratTribAtual.getVlrString().trim(), i, 8 );
					if ( txtAliqICMSAtual.getVlrString().trim().length() > 0 )
						tabManut.setValor( txtAliqICMSAtual.getVlrBigDecimal(), i, 11 );
					if ( txtPercRedICMSAtual.getVlrString().trim().length() > 0 )
						tabManut.setValor( txtPercRedICMSAtual.getVlrBigDecimal(), i, 12 );
				}
			}

			bSelecionados = true;

			Funcoes.mensagemInforma( this, "Todas as Classificações fiscais selecionadas atualizadas! " );

		} catch ( Exception err ) {
			Funcoes.mensagemErro( this, "Erro ao atualizar as Classificações fiscais selecionadas!\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
		}
	}

	/**
	 * Deletes every marked row with its own statement. A row whose DELETE raises SQLException is
	 * skipped without notice and the loop goes on. A single commit follows when auto-commit is
	 * off, and then the grid is reloaded.
	 */
	private void excluirSelecionadas() {

		try {
			PreparedStatement ps = null;

			for ( int i = 0; i < tabManut.getNumLinhas(); i++ ) {
				if ( (Boolean) tabManut.getValor( i, 0 ) ) {
					try {
						ps = con.prepareStatement( "DELETE FROM LFCLFISCAL WHERE CODEMP=? AND CODFILIAL=? AND CODFISC=? " );
						ps.setInt( 1, Aplicativo.iCodEmp );
						ps.setInt( 2, ListaCampos.getMasterFilial( "LFCLFISCAL" ) );
						ps.setString( 3, (String) tabManut.getValor( i, 1 ) );
						ps.executeUpdate();
					} catch ( SQLException e ) {

					}
				}
			}

			if ( !con.getAutoCommit() )
				con.commit();

			carregaGridManut( bBuscaAtual );

			Funcoes.mensagemInforma( this, "Todas as Classificações fiscais selecionadas excluidas! " );

		} catch ( Exception err ) {
			Funcoes.mensagemErro( this, "Erro ao excluir as Classificações fiscais selecionadas!\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
		}
	}

	/**
	 * For each marked row whose code is longer than 7 characters, column 3 is replaced with the
	 * value FuncoesProdutos.getCodNCM derives from that code. The change stays in memory until
	 * salvar.
	 */
	private void corrigirNCM() {

		try {

			for ( int i = 0; i < tabManut.getNumLinhas(); i++ ) {
				if ( (Boolean) tabManut.getValor( i, 0 ) ) {
					if ( ( (String) tabManut.getValor( i, 1 ) ).length() > 7 )
						tabManut.setValor( FuncoesProdutos.getCodNCM( (String) tabManut.getValor( i, 1 ) ), i, 3 );
				}
			}

			bSelecionados = true;

			Funcoes.mensagemInforma( this, "Todas as Classificações fiscais selecionadas corrigidas! " );

		} catch ( Exception err ) {
			Funcoes.mensagemErro( this, "Erro ao corrigir as Classificações fiscais selecionadas!\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
		}
	}

	/**
	 * Rebuilds the highlighted row's description (column 2) from NCM descriptions found for its
	 * CODFISC. The result stays in memory until the row is marked and saved.
	 */
	private void corrigirDescFisc() {

		try {

			if ( tabManut.getLinhaSel() > -1 )
				tabManut.setValor( buscaDescricaoNCM( (String) tabManut.getValor( tabManut.getLinhaSel(), 1 ) ), tabManut.getLinhaSel(), 2 );

		} catch ( Exception err ) {
			Funcoes.mensagemErro( this, "Erro ao corrigir a Descrição da Classificação fiscal selecionada!\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
		}
	}

	/**
	 * Reduces the code to its digits, for example "0101.21.00" to "01012100". It then looks up the
	 * LFNCM row whose code, with dots removed and trailing blanks trimmed, equals the first four
	 * digits "0101", and takes its description. A second lookup with the full "01012100" appends "
	 * - " plus that description, and the combined text is cut to 120 characters. If neither lookup
	 * matches, the result is empty text.
	 */
	private String buscaDescricaoNCM( String sCodFisc ) {

		PreparedStatement ps;
		ResultSet rs;
		StringBuilder sSQL = new StringBuilder();
		String sDescFisc = "";

		sCodFisc = sCodFisc.replace( ".", "" ).trim();
		sCodFisc = sCodFisc.replaceAll( "[^0-9]", "" );

		try {

			sSQL.delete( 0, sSQL.length() );
			sSQL.append( "SELECT CODNCM, DESCNCM FROM LFNCM WHERE RTRIM(REPLACE(CODNCM,'.',''))=? " );

			ps = con.prepareStatement( sSQL.toString() );
			// Fewer than four digits make substring throw StringIndexOutOfBoundsException. That is
			// not an SQLException, so it passes through to the catch in corrigirDescFisc.
			ps.setString( 1, sCodFisc.substring( 0, 4 ) );
			rs = ps.executeQuery();
			if ( rs.next() ) {
				// "-- " is removed before "- ", so a leading "-- " disappears entirely. Every
				// other "- " in the text is removed as well, so "a - b" becomes "a b".
				sDescFisc = rs.getString( 2 ).replace( "-- ", "" ).replace( "- ", "" ).trim();
			}

			ps = con.prepareStatement( sSQL.toString() );
			ps.setString( 1, sCodFisc );
			rs = ps.executeQuery();
			if ( rs.next() ) {
				// If only the full-code lookup matches, the result begins with " - ". The
				// 120-character cut applies only on this branch.
				sDescFisc += " - " + rs.getString( 2 ).replace( "-- ", "" ).replace( "- ", "" ).trim();
				sDescFisc = ( sDescFisc.length() > 120 ) ? sDescFisc.substring( 0, 120 ) : sDescFisc;
			}

			rs.close();
			ps.close();

		} catch ( SQLException err ) {
			Funcoes.mensagemErro( this, "Erro ao buscar NCM!\n" + err.toString(), true, con, err );
			err.printStackTrace();
		}
		return sDescFisc;
	}

	/**
	 * Dispatches on the button that fired. btCarregaGridManut sets bBuscaAtual before reloading,
	 * and btImprimir has no action.
	 */
	public void actionPerformed( ActionEvent evt ) {

		if ( evt.getSource() == btSair ) {
			dispose();
		} else if ( evt.getSource() == btEditManut ) {
			editar();
		} else if ( evt.getSource() == btEditExcecManut ) {
			editarExcecoes();
		} else if ( evt.getSource() == btEditarNCM ) {
			editarNCM();
		} else if ( evt.getSource() == btSalvar ) {
			salvar();
		} else if ( evt.getSource() == btNovoManut ) {
			novo();
		} else if ( evt.getSource() == btExcluirManut ) {
			excluir();
		} else if ( evt.getSource() == btImprimir ) {

		} else if ( evt.getSource() == btCarregaGridManut ) {
			bBuscaAtual = true;
			carregaGridManut( bBuscaAtual );
		} else if ( evt.getSource() == btSelTodos ) {
			selecionarTodos();
		} else if ( evt.getSource() == btAtualizarDados ) {
			atualizarDados();
		} else if ( evt.getSource() == btExcel ) {
			// Exports the grid as currently shown, including unsaved in-memory changes, to
			// ClassFiscais.xls.
			Funcoes.geraTabToExcel( "ClassFiscais.xls", tabManut, "N" );
		} else if ( evt.getSource() == btExcluir ) {
			excluirSelecionadas();
		} else if ( evt.getSource() == btCorrigirNCM ) {
			corrigirNCM();
		} else if ( evt.getSource() == btCorrigirDescFisc ) {
			corrigirDescFisc();
		}

	}

	public void beforeCarrega( CarregaEvent cevt ) {

	}

	public void afterCarrega( CarregaEvent cevt ) {

	}

	public void stateChanged( ChangeEvent cevt ) {

	}

	/**
	 * Passes the frame's connection to the parent class and to the nine lookups wired in the
	 * constructor. Their queries then run on the same connection the grid and save use.
	 */
	public void setConexao( Connection cn ) {

		super.setConexao( cn );
		lcNCMPesq.setConexao( cn );
		lcNCMAtual.setConexao( cn );
		lcSegMerc.setConexao( cn );
		lcFiscPesq.setConexao( cn );
		lcCSOSNAtual.setConexao( cn );
		lcRegraFiscalPesq.setConexao( cn );
		lcRegraFiscalAtual.setConexao( cn );
		lcTratTribPesq.setConexao( cn );
		lcTratTribAtual.setConexao( cn );

	}


	public void focusGained( FocusEvent fevt ) {

	}

	/**
	 * Reloads the grid when one of the five registered search fields loses focus while holding
	 * text. Leaving a field empty does not reload, so after clearing a filter another trigger is
	 * needed, such as the load button or a check box. The length test is on the untrimmed value,
	 * so a field holding only spaces also triggers a reload.
	 */
	public void focusLost( FocusEvent fevt ) {

		if ( ( ( fevt.getSource() == txtCodDescFiscPesq ) && ( txtCodDescFiscPesq.getVlrString().length() > 0 ) ) || 
			 ( ( fevt.getSource() == txtCodRegraPesq ) && ( txtCodRegraPesq.getVlrString().length() > 0 ) ) ||
			 ( ( fevt.getSource() == txtCodTratTribPesq) && ( txtCodTratTribPesq.getVlrString().length() > 0 ) ) || 
			 ( ( fevt.getSource() == txtAliqICMSPesq ) && ( txtAliqICMSPesq.getVlrString().length() > 0 ) ) || 
			 ( ( fevt.getSource() == txtPercRedICMSPesq ) && ( txtPercRedICMSPesq.getVlrString().length() > 0 ) )
		) {
			bBuscaAtual = true;
			carregaGridManut( bBuscaAtual );
		}

	}

	/**
	 * Any toggle of either check box reloads the grid with all current filters. This clears the
	 * marks and discards unsaved in-memory changes.
	 */
	public void valorAlterado( CheckBoxEvent evt ) {

		carregaGridManut( bBuscaAtual );
	}
}
