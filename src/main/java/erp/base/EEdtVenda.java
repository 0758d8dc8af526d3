/*
 * Shows a sales-maintenance window in which the user filters sales by date, client, movement type,
 * series, document number, user, situation, value range and status. The matching VDVENDA rows,
 * joined with their client and branch, fill an editable grid. Rows flagged in column 0 are written
 * back with one UPDATE each. The selected row can be deleted together with its dependent rows, and
 * the grid can be exported to a spreadsheet or printed through a Jasper report. The grid, the
 * period dates saved by validaPeriodo and the connection passed to setConexao are shared by these
 * paths, so setConexao must run before any query.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.EPrinterJob;
import erp.telas.EFilho;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.sf.jasperreports.engine.JasperPrintManager;

import org.freedom.acao.CarregaEvent;
import org.freedom.acao.CarregaListener;
import org.freedom.acao.CheckBoxEvent;
import org.freedom.acao.CheckBoxListener;
import org.freedom.acao.RadioGroupEvent;
import org.freedom.acao.RadioGroupListener;
import org.freedom.bmps.Icone;
import org.freedom.componentes.GuardaCampo;
import org.freedom.componentes.JCheckBoxPad;
import org.freedom.componentes.JLabelPad;
import org.freedom.componentes.JPanelPad;
import org.freedom.componentes.JRadioGroup;
import org.freedom.componentes.JTabbedPanePad;
import org.freedom.componentes.JTextFieldFK;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;
import org.freedom.componentes.Tabela;

/**
 * The window registers itself as the listener for its buttons, lookups, tab pane and focus events,
 * so every event funnels into the handlers at the end of the class and is told apart by comparing
 * the event source.
 */
public class EEdtVenda extends EFilho implements ActionListener,CarregaListener, ChangeListener, KeyListener,FocusListener, RadioGroupListener, CheckBoxListener {

	private static final long serialVersionUID = 1L;

	/**
	 * Each constant's ordinal is the index of a grid column, so the order here must match the
	 * adicColuna calls in the constructor exactly; a column added in one place and not the other
	 * would shift every later read and write.
	 */
	private static enum EColTabVenda { 
		/**
		 * Column 0 holds a Boolean selection flag rather than an image: carregaGridManut sets it
		 * false for each loaded row, clicks and selecionarTodos set it true, and salvar casts it
		 * to Boolean to decide which rows to update.
		 */
		IMGSTATUS,
		STATUS,
		CODFILIAL, 
		CODVENDA, 
		CODTIPOMOV, 
		DESCTIPOMOV,
		CODCLI, 
		RAZCLI, 
		CODSITDOC, 
		DESCSITDOC, 
		SERIE, 
		DOCVENDA, 
		CHAVENFECTE, 
		DTEMITVENDA, 
		DTSAIDAVENDA, 
		VLRPRODVENDA, 
		PERCDESCVENDA, 
		VLRDESCVENDA, 
		VLRDESCITVENDA, 
		VLRVENDA, 
		VLRBASEICMSVENDA, 
		VLRICMSVENDA, 
		VLRISENTASVENDA, 
		VLROUTRASVENDA, 
		VLRLIQVENDA, 
		VLRFRETEVENDA, 
		VLRADICVENDA, 
		VLRBASEIPIVENDA, 
		VLRIPIVENDA, 
		VLRBASEICMSSTVENDA,
		VLRICMSSTVENDA, 
		VLRBASEISSVENDA,
		VLRISSVENDA,
		VLRAPROXIMPVENDA,
		VLRPISVENDA, 
		VLRCOFINSVENDA, 
		VLRPISSTVENDA, 
		VLRCOFINSSTVENDA, 
		BLOQVENDA, 
		CNPJEMIT,
		CODDOCFISC,
		IDUSUINS,
		DTINS
	};

	private JTabbedPanePad tpn = new JTabbedPanePad();

	private Tabela tabManut = new Tabela();

	private JScrollPane spnManut = new JScrollPane(tabManut);

	/**
	 * The grid sits in the centre of this panel with the narrow button column pinBotoesManut on
	 * its east side, and the whole panel fills the centre of pnManut below the filter panel
	 * pinManut.
	 */
	private JPanelPad pnTabManut = new JPanelPad(JPanelPad.TP_JPANEL, new BorderLayout());
	
	private JPanelPad pnLegenda = new JPanelPad(JPanelPad.TP_JPANEL);

	private JPanelPad pinBotoesManut = new JPanelPad(40,130);
	
	private JPanelPad pinManut = new JPanelPad(500,130);
	
	private JPanelPad pnManut = new JPanelPad(JPanelPad.TP_JPANEL, new BorderLayout());

	private JTextFieldPad txtCodVenda = new JTextFieldPad(4,8,0);
	
	private JTextFieldPad txtCodCli = new JTextFieldPad(4,8,0);
	
	private JTextFieldFK txtRazCli = new JTextFieldFK(0,40,0);
	
	private JTextFieldPad txtDatainiManut = new JTextFieldPad(1, 10, 0);
	
	private JTextFieldPad txtDatafimManut = new JTextFieldPad(1, 10, 0);
	
	private JTextFieldPad txtDocVenda = new JTextFieldPad(4,8,0);
	
	private JTextFieldPad txtSerie = new JTextFieldPad(0,4,0);
	
	private JTextFieldPad txtCodDocFisc = new JTextFieldPad(0,2,0);
	
	private JTextFieldPad txtCodTipoMov = new JTextFieldPad(4,8,0);
	
	private JTextFieldFK txtDescTipoMov = new JTextFieldFK(0,40,0);
	
	private JTextFieldPad txtCodSitDoc = new JTextFieldPad(0,2,0);
	
	private JTextFieldFK txtDescSitDoc = new JTextFieldFK(0,50,0);	

	private JTextFieldPad txtIDUsu = new JTextFieldPad(0,8,0);
	
	private JTextFieldFK txtNomeUsu = new JTextFieldFK(0,50,0);
	
	/**
	 * Lower and upper bounds for the net sale value; carregaGridManut applies the range only when
	 * both are filled.
	 */
	private JTextFieldPad txtValorMenor = new JTextFieldPad(7,12,2);
	
	private JTextFieldPad txtValorMaior = new JTextFieldPad(7,12,2);
		
	/**
	 * Holds the three status checkboxes, which together decide the STATUSVENDA clause of the grid
	 * query.
	 */
	private JPanelPad pinFiltroStatus = new JPanelPad(300,150); 

	// palimnePad lateral //
	private JButton btEditManut = new JButton(Icone.novo("btEditar.gif"));

	private JButton btSelTodos = new JButton(Icone.novo("btTudo.gif"));

	private JButton btSalvar = new JButton(Icone.novo("btSalvar.gif"));

	private JButton btBaixar = new JButton(Icone.novo("btOk.gif"));

	private JButton btNovoManut = new JButton(Icone.novo("btNovo.gif"));

	private JButton btBaixaManut = new JButton(Icone.novo("btOk.gif"));

	private JButton btExcluirManut = new JButton(Icone.novo("btExcluir.gif"));
	
	private JButton btEstornoManut = new JButton(Icone.novo("btCancelar.gif"));

	private JButton btImprimir = new JButton(Icone.novo("btImprimeOrc.gif"));

	private JButton btCadReceber = new JButton(Icone.novo("btOrcamento2.gif"));
	//	 palimnePad de rodape //
	private JButton btSair = new JButton("Sair",Icone.novo("btSair.gif"));

	private JButton btCarregaGridManut = new JButton(Icone.novo("btExecuta.gif"));

	private JButton btExcel = new JButton(Icone.novo("btExcel1.png"));

	/**
	 * A checked box reports "S" and an unchecked one "N"; the query code tests only for "S".
	 */
	private JCheckBoxPad cbTodas = new JCheckBoxPad("Todas", "S", "N");

	private JCheckBoxPad cbEmitidas = new JCheckBoxPad("Emitidas","S", "N");

	private JCheckBoxPad cbCanceladas = new JCheckBoxPad("Canceladas","S","N");
	
	/**
	 * Built in the constructor from vLabsData and vValsData; its value E, S or D selects which
	 * date column the period filter applies to.
	 */
	private JRadioGroup<?,?> rgData = null; 
	
	private Vector<String> vValsData = new Vector<String>();
	
	private Vector<String> vLabsData = new Vector<String>();
		
	/**
	 * Set only by validaPeriodo after both dates pass validation, then bound as the second and
	 * third parameters of the grid query.
	 */
	private Date dIniManut = null;
	
	private Date dFimManut = null;	
	
	/**
	 * Lookup lists that fill a description field from a typed code; each is wired to its code
	 * field in the constructor and gets the connection in setConexao.
	 */
	private ListaCampos lcCli = new ListaCampos(this);

	private ListaCampos lcTipoMov = new ListaCampos(this);

	private ListaCampos lcSitDoc = new ListaCampos(this);
	
	private ListaCampos lcConta = new ListaCampos(this);

	private ListaCampos lcPlan = new ListaCampos(this);
	
	private ListaCampos lcCC = new ListaCampos(this);
		
	private ListaCampos lcSerie = new ListaCampos(this);
	
	private ListaCampos lcUsu = new ListaCampos(this);

	/**
	 * Set to true whenever a row is flagged, by a click or by selecting all rows.
	 */
	private boolean bSelecionados = false;

	private Vector<Integer> vPagarFil = new Vector<Integer>();

	private Vector<Integer> vPagarCod = new Vector<Integer>();	
	
	public EEdtVenda() {

		super(false);
		
		setTitulo("Manutenção de Vendas");

		setAtribos(5, 5, 900, 795);

		btSelTodos.setToolTipText("Selecionar Todos");
		btSalvar.setToolTipText("Salvar Selecionados");
		btExcluirManut.setToolTipText("Excluir Venda Selecionada");
		btImprimir.setToolTipText("Impressão do Relatório");
		btCadReceber.setToolTipText("Lançamento Selecionado");
		btExcel.setToolTipText("Exporta para formato Excel");		
		btSair.setToolTipText("Sair");

		// Both period fields start at the current date, so a first load with the default settings
		// shows only sales dated today.
		txtDatainiManut.setVlrDate(new Date());
		txtDatafimManut.setVlrDate(new Date());

		Container c = getContentPane();
		c.setLayout(new BorderLayout());

		c.add(pnRod, BorderLayout.SOUTH);
		c.add(tpn, BorderLayout.CENTER);

		// palimnePad de rodape //

		btSair.setPreferredSize(new Dimension(90, 40));

		// A null layout means any component added to the legend panel must be given explicit
		// bounds.
		pnLegenda.setPreferredSize(new Dimension(700, 40));
		pnLegenda.setLayout(null);

		pnRod.setBorder(BorderFactory.createEtchedBorder());
		pnRod.setPreferredSize(new Dimension(500, 42));

		pnRod.add(btSair, BorderLayout.EAST);
		pnRod.add(pnLegenda, BorderLayout.WEST);

		// Campos

		// Cliente

		lcCli.add(new GuardaCampo( txtCodCli, "CodCli", "Cód.Cliente", (byte) 1, false ) );
		// The code field is the lookup key and the name field its description; with the list
		// read-only and the code field marked as a foreign key pointing to it, typing a client
		// code fills txtRazCli.
		lcCli.add(new GuardaCampo( txtRazCli, "RazCli", "Razão Social do Cliente", (byte) -3, false ) );
		lcCli.montaSql( false, "CLIENTE", "VD" );
		lcCli.setQueryCommit( false );
		lcCli.setReadOnly( true );
		txtCodCli.setTabelaExterna( lcCli );
		txtCodCli.setFK(true);
		txtCodCli.setNomeCampo( "CodCli" );
		
		// Situação do Documento

		lcSitDoc.add(new GuardaCampo( txtCodSitDoc, "CodSitDoc", "Cód.Sit.", (byte) 1, false ) );
		lcSitDoc.add(new GuardaCampo( txtDescSitDoc, "DescSitDoc", "Descrição da situação do documento", (byte) -3, false ) );
		lcSitDoc.montaSql( false, "TABSITDOC", "SG" );
		lcSitDoc.setQueryCommit( false );
		lcSitDoc.setReadOnly( true );
		txtCodSitDoc.setTabelaExterna( lcSitDoc );
		txtCodSitDoc.setFK(true);
		txtCodSitDoc.setNomeCampo( "CodSitDoc" );

		// Tipo de Movimento

		lcTipoMov.add(new GuardaCampo( txtCodTipoMov, "CodTipoMov", "Cód.tp.mov.", (byte) 1, false ) );
		lcTipoMov.add(new GuardaCampo( txtDescTipoMov, "DescTipoMov", "Descrição do tipo de movimento", (byte) -3, false ) );
		// Restricts the movement types offered to those that either have ESTIPOMOV = 'S' or are of
		// type PV or DV, and that are open to all users (TUSUTIPOMOV = 'S') or have a row in
		// EQTIPOMOVUSU for the logged-in user. The company code, branch and user name are
		// concatenated in once, when the window is built.
		lcTipoMov.setWhereAdic( "( (ESTIPOMOV = 'S' OR TIPOMOV IN ('PV','DV')) AND "
				            +	" ( TUSUTIPOMOV='S' OR"
				            +	"	EXISTS (SELECT * FROM EQTIPOMOVUSU TU WHERE TU.CODEMP=EQTIPOMOV.CODEMP AND TU.CODFILIAL=EQTIPOMOV.CODFILIAL AND TU.CODTIPOMOV=EQTIPOMOV.CODTIPOMOV AND TU.CODEMPUS="+Aplicativo.iCodEmp
							+	" AND "
							+	"TU.CODFILIALUS="+ListaCampos.getMasterFilial("SGUSUARIO")+" AND TU.IDUSU='"+Aplicativo.strUsuario+"') ) )");
		lcTipoMov.montaSql( false, "TIPOMOV", "EQ" );
		lcTipoMov.setQueryCommit( false );
		lcTipoMov.setReadOnly( true );
		txtCodTipoMov.setTabelaExterna( lcTipoMov );
		txtCodTipoMov.setFK(true);
		txtCodTipoMov.setNomeCampo( "CodTipoMov" );
		
		// Séries

		lcSerie.add(new GuardaCampo( txtSerie, "Serie", "Série", (byte) 1, false ) );
		// Picking a series also fills txtCodDocFisc with that series' fiscal document code.
		lcSerie.add(new GuardaCampo( txtCodDocFisc, "CodDocFisc", "Cod.Doc.Fisc", (byte) -3, false ) );
		lcSerie.montaSql( false, "SERIE", "LF" );
		lcSerie.setQueryCommit( false );
		lcSerie.setReadOnly( true );
		txtSerie.setTabelaExterna( lcSerie );
		txtSerie.setFK(true);
		txtSerie.setNomeCampo( "Serie" );
		
		// Usuário

		lcUsu.add(new GuardaCampo( txtIDUsu , "IDUsu", "ID Usuário", (byte) 1, false ) );
		// User lookup; the chosen ID becomes a filter on V.IDUSUINS in carregaGridManut.
		lcUsu.add(new GuardaCampo( txtNomeUsu, "NomeUsu", "Nome do Usuário", (byte) -3, false ) );
		lcUsu.montaSql( false, "USUARIO", "SG" );
		lcUsu.setQueryCommit( false );
		lcUsu.setReadOnly( true );
		txtIDUsu.setTabelaExterna( lcUsu );
		txtIDUsu.setFK(true);
		txtIDUsu.setNomeCampo( "IdUsu" );
		
		// Painel de manutenção

		tpn.addTab("Manutenção", pnManut );

		// The filter panel goes at the top of the single tab, and the grid with its side buttons
		// fills the rest.
		pnManut.add(pinManut, BorderLayout.NORTH);

		pnTabManut.add(pinBotoesManut,BorderLayout.EAST); 

		pnTabManut.add(spnManut, BorderLayout.CENTER);

		pnManut.add(pnTabManut, BorderLayout.CENTER);

		// Tabela de manutenção
		
		tabManut.adicColuna("");					//STATUS IMAGEM
		// Titles are added in the same order as the EColTabVenda constants; the comment on each
		// names the constant whose ordinal addresses it.
		tabManut.adicColuna("St.");					//STATUS
		tabManut.adicColuna("Filial");				//CODFILIAL
		tabManut.adicColuna("Cod.Venda");			//CODVENDA
		tabManut.adicColuna("Cód.tp.mov.");			//CODTIPOMOV
		tabManut.adicColuna("Desc.Tipo de Movimento");//DESCTIPOMOV
		tabManut.adicColuna("Cód.Cliente");			//CODCLI
		tabManut.adicColuna("Razão Social do Cliente");//RAZCLI
		tabManut.adicColuna("Sit.");				//CODSITDOC
		tabManut.adicColuna("Descrição Sit.Documento");	//DESCSITDOC
		tabManut.adicColuna("Série");				//SERIE
		tabManut.adicColuna("Nº Docto");				//DOCVENDA
		tabManut.adicColuna("Chave NFe");			//CHAVENFECTE
		tabManut.adicColuna("Dt.Emissão");			//DTEMITVENDA
		tabManut.adicColuna("Dt.Saída");			//DTSAIDAVENDA
		tabManut.adicColuna("Vlr.Produtos");		//VLRPRODVENDA
		tabManut.adicColuna("% Desc.");				//PERCDESCVENDA
		tabManut.adicColuna("Vlr.Desc.");			//VLRDESCVENDA
		tabManut.adicColuna("Vlr.Desc.It.");		//VLRDESCITVENDA
		tabManut.adicColuna("Vlr.Venda");			//VLRVENDA
		tabManut.adicColuna("Vlr.Base ICMS");		//VLRBASEICMSVENDA
		tabManut.adicColuna("Vlr.ICMS");			//VLRICMSVENDA
		tabManut.adicColuna("Vlr.Isentas");			//VLRISENTASVENDA
		tabManut.adicColuna("Vlr.Outras");			//VLROUTRASVENDA
		tabManut.adicColuna("Vlr.Líquido");			//VLRLIQVENDA
		tabManut.adicColuna("Vlr.Frete");			//VLRFRETEVENDA
		tabManut.adicColuna("Vlr.Adic.");			//VLRADICVENDA
		tabManut.adicColuna("Vlr.Base IPI"); 		//VLRBASEIPIVENDA
		tabManut.adicColuna("Vlr.IPI");				//VLRIPIVENDA
		tabManut.adicColuna("Vlr.Base ICMS ST");	//VLRBASEICMSSTVENDA
		tabManut.adicColuna("Vlr.ICMS ST");			//VLRICMSSTVENDA
		tabManut.adicColuna("Vlr.Base ISS");		//VLRBASEISSVENDA
		tabManut.adicColuna("Vlr.ISS");				//VLRISSVENDA
		tabManut.adicColuna("Vlr.Aprox.Impostos");	//VLRAPROXIMPVENDA
		tabManut.adicColuna("Vlr.PIS");				//VLRPISVENDA
		tabManut.adicColuna("Vlr.COFINS");			//VLRCOFINSVENDA
		tabManut.adicColuna("Vlr.PIS ST");			//VLRPISSTVENDA
		tabManut.adicColuna("Vlr.COFINS ST");		//VLRCOFINSSTVENDA
		tabManut.adicColuna("Bloqueada?");			//BLOQVENDA
		tabManut.adicColuna("CNPJ Filial");			//CNPJEMIT
		tabManut.adicColuna("Cód.Doc.Fisc.");		//CODDOCFISC
		tabManut.adicColuna("ID Usu.Ins.");			//IDUSUINS
		tabManut.adicColuna("Dt.Digitação");		//DTINS
	
		// Widths are set by enum ordinal, so they stay attached to the right column as long as the
		// enum and the adicColuna order agree.
		tabManut.setTamColuna(15, EColTabVenda.IMGSTATUS.ordinal());
		tabManut.setTamColuna(30, EColTabVenda.STATUS.ordinal());
		tabManut.setTamColuna(40, EColTabVenda.CODFILIAL.ordinal());
		tabManut.setTamColuna(80, EColTabVenda.CODVENDA.ordinal());
		tabManut.setTamColuna(80, EColTabVenda.CODTIPOMOV.ordinal());
		tabManut.setTamColuna(180, EColTabVenda.DESCTIPOMOV.ordinal());
		tabManut.setTamColuna(75, EColTabVenda.CODCLI.ordinal());
		tabManut.setTamColuna(270, EColTabVenda.RAZCLI.ordinal());
		tabManut.setTamColuna(45, EColTabVenda.CODSITDOC.ordinal());
		tabManut.setTamColuna(150, EColTabVenda.DESCSITDOC.ordinal());
		tabManut.setTamColuna(45, EColTabVenda.SERIE.ordinal());
		tabManut.setTamColuna(80, EColTabVenda.DOCVENDA.ordinal());
		tabManut.setTamColuna(330, EColTabVenda.CHAVENFECTE.ordinal());
		tabManut.setTamColuna(85, EColTabVenda.DTEMITVENDA.ordinal());
		tabManut.setTamColuna(85, EColTabVenda.DTSAIDAVENDA.ordinal());
		tabManut.setTamColuna(80, EColTabVenda.VLRPRODVENDA.ordinal());
		tabManut.setTamColuna(60, EColTabVenda.PERCDESCVENDA.ordinal());
		tabManut.setTamColuna(70, EColTabVenda.VLRDESCVENDA.ordinal());
		tabManut.setTamColuna(70, EColTabVenda.VLRDESCITVENDA.ordinal());
		tabManut.setTamColuna(80, EColTabVenda.VLRVENDA.ordinal());
		tabManut.setTamColuna(85, EColTabVenda.VLRBASEICMSVENDA.ordinal());
		tabManut.setTamColuna(70, EColTabVenda.VLRICMSVENDA.ordinal());
		tabManut.setTamColuna(80, EColTabVenda.VLRISENTASVENDA.ordinal());
		tabManut.setTamColuna(80, EColTabVenda.VLROUTRASVENDA.ordinal());
		tabManut.setTamColuna(80, EColTabVenda.VLRLIQVENDA.ordinal());
		tabManut.setTamColuna(70, EColTabVenda.VLRFRETEVENDA.ordinal());
		tabManut.setTamColuna(70, EColTabVenda.VLRADICVENDA.ordinal());
		tabManut.setTamColuna(80, EColTabVenda.VLRBASEIPIVENDA.ordinal());
		tabManut.setTamColuna(70, EColTabVenda.VLRIPIVENDA.ordinal());
		tabManut.setTamColuna(90, EColTabVenda.VLRBASEICMSSTVENDA.ordinal());
		tabManut.setTamColuna(80, EColTabVenda.VLRICMSSTVENDA.ordinal());
		tabManut.setTamColuna(80, EColTabVenda.VLRBASEISSVENDA.ordinal());
		tabManut.setTamColuna(70, EColTabVenda.VLRISSVENDA.ordinal());
		tabManut.setTamColuna(80, EColTabVenda.VLRAPROXIMPVENDA.ordinal());		
		tabManut.setTamColuna(70, EColTabVenda.VLRPISVENDA.ordinal());
		tabManut.setTamColuna(70, EColTabVenda.VLRCOFINSVENDA.ordinal());
		tabManut.setTamColuna(70, EColTabVenda.VLRPISSTVENDA.ordinal());
		tabManut.setTamColuna(70, EColTabVenda.VLRCOFINSSTVENDA.ordinal());
		tabManut.setTamColuna(80, EColTabVenda.BLOQVENDA.ordinal());
		tabManut.setTamColuna(110, EColTabVenda.CNPJEMIT.ordinal());
		tabManut.setTamColuna(80, EColTabVenda.CODDOCFISC.ordinal());
		tabManut.setTamColuna(80, EColTabVenda.IDUSUINS.ordinal());
		tabManut.setTamColuna(90, EColTabVenda.DTINS.ordinal());
		
		// Keys, lookup descriptions, branch CNPJ, fiscal document code and insertion audit columns
		// are read-only; the codes, dates, values and block flag stay editable because salvar
		// writes them back.
		tabManut.setColunaEditavel(EColTabVenda.STATUS.ordinal(), false);
		tabManut.setColunaEditavel(EColTabVenda.CODFILIAL.ordinal(), false);
		tabManut.setColunaEditavel(EColTabVenda.CODVENDA.ordinal(), false);		
		tabManut.setColunaEditavel(EColTabVenda.CODTIPOMOV.ordinal(), true);
		tabManut.setColunaEditavel(EColTabVenda.DESCTIPOMOV.ordinal(), false);
		tabManut.setColunaEditavel(EColTabVenda.CODCLI.ordinal(), true);
		tabManut.setColunaEditavel(EColTabVenda.RAZCLI.ordinal(), false);
		tabManut.setColunaEditavel(EColTabVenda.CODSITDOC.ordinal(), true);
		tabManut.setColunaEditavel(EColTabVenda.DESCSITDOC.ordinal(), false);
		tabManut.setColunaEditavel(EColTabVenda.SERIE.ordinal(), true);
		tabManut.setColunaEditavel(EColTabVenda.DOCVENDA.ordinal(), true);
		tabManut.setColunaEditavel(EColTabVenda.CHAVENFECTE.ordinal(), true);
		tabManut.setColunaEditavel(EColTabVenda.DTEMITVENDA.ordinal(), true);
		tabManut.setColunaEditavel(EColTabVenda.DTSAIDAVENDA.ordinal(), true);
		tabManut.setColunaEditavel(EColTabVenda.VLRPRODVENDA.ordinal(), true);
		tabManut.setColunaEditavel(EColTabVenda.PERCDESCVENDA.ordinal(), true);
		tabManut.setColunaEditavel(EColTabVenda.VLRDESCVENDA.ordinal(), true);
		tabManut.setColunaEditavel(EColTabVenda.VLRDESCITVENDA.ordinal(), true);
		tabManut.setColunaEditavel(EColTabVenda.VLRVENDA.ordinal(), true);
		tabManut.setColunaEditavel(EColTabVenda.VLRBASEICMSVENDA.ordinal(), true);
		tabManut.setColunaEditavel(EColTabVenda.VLRICMSVENDA.ordinal(), true);
		tabManut.setColunaEditavel(EColTabVenda.VLRISENTASVENDA.ordinal(), true);
		tabManut.setColunaEditavel(EColTabVenda.VLROUTRASVENDA.ordinal(), true);
		tabManut.setColunaEditavel(EColTabVenda.VLRLIQVENDA.ordinal(), true);
		tabManut.setColunaEditavel(EColTabVenda.VLRFRETEVENDA.ordinal(), true);
		tabManut.setColunaEditavel(EColTabVenda.VLRADICVENDA.ordinal(), true);
		tabManut.setColunaEditavel(EColTabVenda.VLRBASEIPIVENDA.ordinal(), true);
		tabManut.setColunaEditavel(EColTabVenda.VLRIPIVENDA.ordinal(), true);
		tabManut.setColunaEditavel(EColTabVenda.VLRBASEICMSSTVENDA.ordinal(), true);
		tabManut.setColunaEditavel(EColTabVenda.VLRICMSSTVENDA.ordinal(), true);
		tabManut.setColunaEditavel(EColTabVenda.VLRBASEISSVENDA.ordinal(), true);
		tabManut.setColunaEditavel(EColTabVenda.VLRISSVENDA.ordinal(), true);
		tabManut.setColunaEditavel(EColTabVenda.VLRAPROXIMPVENDA.ordinal(), true);
		tabManut.setColunaEditavel(EColTabVenda.VLRPISVENDA.ordinal(), true);
		tabManut.setColunaEditavel(EColTabVenda.VLRCOFINSVENDA.ordinal(), true);
		tabManut.setColunaEditavel(EColTabVenda.VLRPISSTVENDA.ordinal(), true);
		tabManut.setColunaEditavel(EColTabVenda.VLRCOFINSSTVENDA.ordinal(), true);
		tabManut.setColunaEditavel(EColTabVenda.BLOQVENDA.ordinal(), true);
		tabManut.setColunaEditavel(EColTabVenda.CNPJEMIT.ordinal(), false);
		tabManut.setColunaEditavel(EColTabVenda.CODDOCFISC.ordinal(), false);
		tabManut.setColunaEditavel(EColTabVenda.IDUSUINS.ordinal(), false);
		tabManut.setColunaEditavel(EColTabVenda.DTINS.ordinal(), false);		

		// The opaque "Período" label is added before the etched empty label, and in a null-layout
		// Swing panel earlier children paint on top. The title therefore covers the top edge of
		// the border drawn at y = 10 and looks like a titled box; the "Valores entre" box repeats
		// the trick.
		JLabel periodo = new JLabel("Período", SwingConstants.CENTER);
		periodo.setOpaque(true);
		JLabel borda = new JLabel();
		borda.setBorder(BorderFactory.createEtchedBorder());
		
		pinManut.adic(periodo, 20, 0, 60, 20);
		pinManut.adic(borda, 7, 10, 243, 37);
		pinManut.adic(txtDatainiManut, 20, 20, 90, 20);
		pinManut.adic(new JLabel("até", SwingConstants.CENTER), 103, 20, 40, 20);
		pinManut.adic(txtDatafimManut, 140, 20, 90, 20);
		JLabel valores = new JLabel("Valores entre", SwingConstants.CENTER);
		valores.setOpaque(true);
		JLabel borda1 = new JLabel();
		borda1.setBorder(BorderFactory.createEtchedBorder());
		pinManut.adic(valores, 20, 40, 100, 20);
		pinManut.adic(borda1, 7, 50, 243, 37);
		pinManut.adic(txtValorMenor, 10,  60, 100, 20);
		pinManut.adic(new JLabel("até", SwingConstants.CENTER), 103, 60, 40, 20);
		pinManut.adic(txtValorMaior, 140, 60, 100, 20);
		pinManut.adic(new JLabelPad("Cód.Cliente"), 257, 0, 80, 20);
		pinManut.adic(txtCodCli,257, 20, 80, 20);
		pinManut.adic(new JLabelPad("Razão Social do Cliente"), 340, 0, 265,20);
		pinManut.adic(txtRazCli, 340, 20, 265, 20);
		pinManut.adic(new JLabelPad("Cód.tp.mov."), 257, 40, 80, 20);
		pinManut.adic(txtCodTipoMov, 257, 60, 80, 20);
		pinManut.adic(new JLabelPad("Descrição do Tipo de Movimento"), 340, 40, 265, 20);
		pinManut.adic(txtDescTipoMov, 340, 60, 265, 20);
		pinManut.adic(new JLabelPad("Série"), 7, 80, 80, 20);
		pinManut.adic(txtSerie, 7, 100, 80, 20);
		pinManut.adic(new JLabelPad("Nº Docto"), 90, 80, 90, 20);
		pinManut.adic(txtDocVenda, 90, 100, 90, 20);
		pinManut.adic(new JLabelPad("ID Usuário"), 183, 80, 90, 20);
		pinManut.adic(txtIDUsu, 183, 100, 90, 20);
		pinManut.adic(new JLabelPad("Nome do Usuário"), 276, 80, 215, 20);
		pinManut.adic(txtNomeUsu, 276, 100, 215, 20);
		pinManut.adic(new JLabelPad("Cód.Sit."), 494, 80, 80, 20);
		pinManut.adic(txtCodSitDoc, 494, 100, 80, 20);
		pinManut.adic(new JLabelPad("Descrição da Situação do Documento"), 577, 80, 215, 20);
		pinManut.adic(txtDescSitDoc, 577, 100, 215, 20);
				
		// Values and labels are parallel vectors: E pairs with issue date, S with exit date and D
		// with entry date, matching the three branches in carregaGridManut.
		vValsData.addElement("E");
		vValsData.addElement("S");
		vValsData.addElement("D");
		vLabsData.addElement("Dt.Emissão");
		vLabsData.addElement("Dt.Saída");
		vLabsData.addElement("Dt.Digitação");
		
		rgData = new JRadioGroup<String, String>(3, 1, vLabsData, vValsData);
		// Entry date is the default, so the first period filter applies to V.DTINS.
		rgData.setVlrString("D"); 

		pinManut.adic(new JLabelPad("Filtrar por:"), 620, 0, 115, 20);
		pinManut.adic(rgData, 620, 20, 115, 60);
		
		// Three stacked checkboxes, 18 pixels apart, inside a 110 by 60 area of the filter panel.
		pinFiltroStatus.adic( cbTodas, 5, 0, 90, 20);
		pinFiltroStatus.adic( cbEmitidas, 5, 18, 90, 20);
		pinFiltroStatus.adic( cbCanceladas, 5, 36, 90, 20);
		
		pinManut.adic(new JLabelPad("Filtrar por:"), 740, 0, 110, 20);
		pinManut.adic(pinFiltroStatus, 740, 20, 110, 60);

		// Two columns of 40-pixel buttons on the right of the filter panel: load, select all,
		// save, the btBaixar button, export and print.
		pinManut.adic(btCarregaGridManut, 860, 0, 40, 40);
		pinManut.adic(btSelTodos, 910, 0, 40, 40);
		pinManut.adic(btSalvar, 860, 40, 40, 40);
		pinManut.adic(btBaixar, 910, 40, 40, 40);
		pinManut.adic(btExcel, 860, 80, 40, 40);
		pinManut.adic(btImprimir, 910, 80, 40, 40);

		// Vertical strip of 30-pixel buttons beside the grid, 30 pixels apart.
		pinBotoesManut.adic(btBaixaManut, 3, 3, 30, 30);
		pinBotoesManut.adic(btEditManut, 3, 33, 30, 30);
		pinBotoesManut.adic(btNovoManut, 3, 63, 30, 30);
		pinBotoesManut.adic(btExcluirManut, 3, 93, 30, 30);
		pinBotoesManut.adic(btEstornoManut, 3, 123, 30, 30);
		
		// Focus loss on these nine fields is routed to focusLost, which may reload the grid.
		txtCodCli.addFocusListener(this);
		txtDatafimManut.addFocusListener(this);
		txtCodDocFisc.addFocusListener(this);
		txtCodTipoMov.addFocusListener(this);
		txtCodVenda.addFocusListener(this);
		txtDocVenda.addFocusListener(this);
		txtIDUsu.addFocusListener(this);
		txtSerie.addFocusListener(this);
		txtValorMaior.addFocusListener(this);		
		  
		// These buttons start disabled, and nothing in this class enables them.
		btBaixaManut.setEnabled(false);
		btEditManut.setEnabled(false);
		btNovoManut.setEnabled(false);
		btEstornoManut.setEnabled(false);
		btSelTodos.setEnabled(false);
		btBaixar.setEnabled(false);
		
		// All button clicks go to actionPerformed; the client lookup's load events go to
		// beforeCarrega and afterCarrega.
		btSair.addActionListener(this);
		lcCli.addCarregaListener(this);
		btCarregaGridManut.addActionListener(this);
		btSelTodos.addActionListener(this);
		btSalvar.addActionListener(this);
		btBaixar.addActionListener(this);
		btEditManut.addActionListener(this);
		btNovoManut.addActionListener(this);
		btBaixaManut.addActionListener(this);
		btExcluirManut.addActionListener(this);
		btEstornoManut.addActionListener(this);
		btCadReceber.addActionListener(this);
		btImprimir.addActionListener(this);
		btExcel.addActionListener(this);
		
		tpn.addChangeListener(this);

		// With "Todas" checked, carregaGridManut adds no status clause, so a first load shows
		// sales of any status.
		cbTodas.setVlrString("S");
		
		// Clicking flags a row for salvar: a double click flags the selected row, and a single
		// click does so unless it lands in column 1, the status code. Clicks never clear a flag.
		tabManut.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent mevt) {
					
					if ( (mevt.getSource() == tabManut) && (mevt.getClickCount()==2) )	{
						tabManut.setValor( new Boolean( true ), tabManut.getLinhaSel(), 0 );
						bSelecionados = true;
					}	else if ( (mevt.getSource() == tabManut) && (mevt.getClickCount()==1) ) { 
						if (tabManut.getSelectedColumn()!=1) {
							tabManut.setValor( new Boolean( true ), tabManut.getLinhaSel(), 0 );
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
	 * Rebuilds the grid from the database. It validates the period, builds the extra WHERE text
	 * from the filter fields, runs the query and copies each row into the grid by enum ordinal.
	 * Some filters are bound as parameters and others are written into the SQL text, and the bind
	 * loop below depends on the order in which the placeholders were appended.
	 */
	private void carregaGridManut() {
		
		PreparedStatement ps = null;
		ResultSet rs = null;
		StringBuffer sSQL = new StringBuffer();
		StringBuffer sWhereManut = new StringBuffer();
		StringBuffer sWhereStatus = new StringBuffer();

		// An invalid period stops here, and the grid keeps whatever rows it already had.
		if ( !validaPeriodo() ) 
			return;

		// The date column is chosen from the radio group, so with the value "S" this fragment
		// becomes " AND V.DTSAIDAVENDA BETWEEN ? AND ? ", bound later to dIniManut and dFimManut.
		sWhereManut.append(" AND ");
		
		if (rgData.getVlrString().equals("E"))
			sWhereManut.append("V.DTEMITVENDA");
		else if (rgData.getVlrString().equals("S"))
			sWhereManut.append("V.DTSAIDAVENDA");
		else if (rgData.getVlrString().equals("D"))
			sWhereManut.append("V.DTINS");
		
		sWhereManut.append(" BETWEEN ? AND ? ");

		// The user ID is compared upper-cased on both sides, so "abc" matches a stored "ABC"; its
		// placeholder comes first among the optional text parameters.
		if (!"".equals(txtIDUsu.getVlrString().trim())) {
			sWhereManut.append(" AND UPPER(V.IDUSUINS)=? ");
		}

		// Client, movement type and document number are appended as literal values rather than
		// placeholders, so they do not change the parameter positions counted in the bind loop.
		if (!"".equals(txtCodCli.getVlrString().trim())) {
			sWhereManut.append(" AND V.CODCLI=")
					.append(txtCodCli.getVlrString());
		}

		if (!"".equals(txtCodTipoMov.getVlrString().trim())) {
			sWhereManut.append(" AND V.CODTIPOMOV=")
					.append(txtCodTipoMov.getVlrString());
		}

		// Series and situation code use placeholders, bound in this same order after the user ID.
		if (!"".equals(txtSerie.getVlrString().trim())) {
			sWhereManut.append(" AND V.SERIE=? ");
		}
		
		if (!"".equals(txtDocVenda.getVlrString().trim())) {
			sWhereManut.append(" AND V.DOCVENDA=")
					.append(txtDocVenda.getVlrString());
		}

		if (!"".equals(txtCodSitDoc.getVlrString().trim())) {
			sWhereManut.append(" AND V.CODSITDOC=? ");
		}

		// The value range applies only when both bounds have text; for example a minimum of 100,00
		// with an empty maximum adds no value filter at all.
		if ((!txtValorMenor.getVlrString().equals("")) && (!txtValorMaior.getVlrString().equals(""))) {
			sWhereManut.append(" AND V.VLRLIQVENDA >= ").append(txtValorMenor.getVlrBigDecimal()).toString();
			sWhereManut.append(" AND V.VLRLIQVENDA <= ").append(txtValorMaior.getVlrBigDecimal()).toString();
		}		

		// If no status box is checked the method stops with a message before the grid is cleared,
		// so the previous rows remain on screen.
		if ( (! "S".equals( cbTodas.getVlrString() )) 
				&& (! "S".equals( cbEmitidas.getVlrString() )) 
				&& (! "S".equals( cbCanceladas.getVlrString() )) ) {
			
			Funcoes.mensagemInforma(null, "Você deve selecionar ao menos um filtro de status!");
			return;
			
		}

		boolean bStatus = false;
		
		// With "Todas" unchecked, the checked boxes are combined with OR inside parentheses.
		// Emitidas alone gives " AND ( V.STATUSVENDA IN ('V2','V3') ) ", and Emitidas plus
		// Canceladas gives " AND ( V.STATUSVENDA IN ('V2','V3')  OR SUBSTR(V.STATUSVENDA,1,1)='C'
		// ) ".
		if (!"S".equals(cbTodas.getVlrString())) {
			
			if ("S".equals(cbEmitidas.getVlrString())) {
				
				sWhereStatus.append(bStatus?" OR V.STATUSVENDA IN ('V2',V3') ":" V.STATUSVENDA IN ('V2','V3') ");
				bStatus = true;
			}
			
			if ("S".equals(cbCanceladas.getVlrString())) {
				
				// Cancelled sales are recognised by a status whose first character is "C",
				// whatever follows it.
				sWhereStatus.append(bStatus?" OR SUBSTR(V.STATUSVENDA,1,1)='C' ":" SUBSTR(V.STATUSVENDA,1,1)='C' ");								
				bStatus = true;
			}
			
			sWhereManut.append(" AND (");
			sWhereManut.append(sWhereStatus);
			sWhereManut.append(") ");
		}

		try {
			// The grid is emptied only once all filter checks have passed, just before the query
			// runs.
			tabManut.limpa();
			// SQL

			sSQL.append("SELECT V.STATUSVENDA, V.CODFILIAL, V.CODCLI, C.RAZCLI, ");
			// Movement type and situation descriptions come from correlated subqueries. The
			// situation lookup compares codes after RTRIM and takes FIRST 1, so padded codes still
			// match and at most one description is returned.
			sSQL.append("F.CNPJFILIAL, V.SERIE, V.CODTIPOMOV, V.CODVENDA, ");
			sSQL.append("(SELECT M.DESCTIPOMOV FROM EQTIPOMOV M WHERE ");
			sSQL.append("M.CODTIPOMOV = V.CODTIPOMOV AND M.CODFILIAL = V.CODFILIALTM AND M.CODEMP = V.CODEMPTM) ");
			sSQL.append("AS DESCTIPOMOV, V.CODSITDOC, (SELECT FIRST 1 S.DESCSITDOC FROM SGTABSITDOC S WHERE ");
			sSQL.append("RTRIM(S.CODSITDOC) = RTRIM(V.CODSITDOC)) AS DESCSITDOC, ");
			sSQL.append("V.DOCVENDA, V.CHAVENFECTE, V.DTEMITVENDA, V.DTSAIDAVENDA, ");
			sSQL.append("V.VLRPRODVENDA, V.PERCDESCVENDA, V.VLRDESCVENDA, V.VLRDESCITVENDA, V.VLRVENDA, ");
			sSQL.append("V.VLRBASEICMSVENDA, V.VLRICMSVENDA, V.VLRISENTASVENDA, V.VLROUTRASVENDA, V.VLRLIQVENDA, ");
			sSQL.append("V.VLRFRETEVENDA, V.VLRADICVENDA, V.VLRBASEIPIVENDA, V.VLRIPIVENDA, ");
			sSQL.append("V.BLOQVENDA, V.VLRBASEICMSSTVENDA, V.IDUSUINS, V.DTINS, ");
			sSQL.append("V.VLRICMSSTVENDA, V.VLRBASEISSVENDA, V.VLRISSVENDA, V.VLRAPROXIMPVENDA, V.VLRPISVENDA, ");
			sSQL.append("V.VLRCOFINSVENDA, V.VLRPISSTVENDA, V.VLRCOFINSSTVENDA, V.CODDOCFISC ");
			// Client and branch are inner joins, so a sale whose client or branch row cannot be
			// matched on the company, branch and code columns does not appear in the grid.
			sSQL.append("FROM VDVENDA V, VDCLIENTE C, SGFILIAL F ");
			sSQL.append("WHERE C.CODCLI = V.CODCLI ");
			sSQL.append("AND C.CODFILIAL = V.CODFILIALCL ");
			sSQL.append("AND C.CODEMP = V.CODEMPCL ");
			sSQL.append("AND F.CODEMP = V.CODEMP ");
			sSQL.append("AND F.CODFILIAL = V.CODFILIAL ");
			// The company placeholder precedes the appended filter text, which fixes the bind
			// order: 1 company, 2 start date, 3 end date, then the optional text filters from 4
			// on.
			sSQL.append("AND V.CODEMP = ? ");
			// Only rows with TIPOVENDA 'V' are listed; salvar and excluir use the same type in
			// their key conditions.
			sSQL.append("AND V.TIPOVENDA = 'V' ");
			sSQL.append(sWhereManut);			
			// The ORDER BY sent to the database sorts by document number and then series.
			sSQL.append("ORDER BY ");
			sWhereManut.append(rgData.getVlrString().equals("E")?"C.DTSAIDAVENDA,":"C.DTEMITVENDA,");			
			sSQL.append("V.DOCVENDA, V.SERIE");
			
			ps = con.prepareStatement(sSQL.toString());
			// The dates are the ones validaPeriodo stored, not a fresh read of the fields.
			ps.setInt(1, Aplicativo.iCodEmp);
			ps.setDate(2, Funcoes.dateToSQLDate(dIniManut));
			ps.setDate(3, Funcoes.dateToSQLDate(dFimManut));

			// Filtros de texto na mesma ordem em que entraram no WHERE
			int iParam = 4;
			// With a user ID and a situation code filled but no series, the user ID is bound at 4
			// and the situation at 5, matching the placeholder order in the WHERE text.
			if (!"".equals(txtIDUsu.getVlrString().trim()))
				ps.setString(iParam++, txtIDUsu.getVlrString().trim().toUpperCase());
			if (!"".equals(txtSerie.getVlrString().trim()))
				ps.setString(iParam++, txtSerie.getVlrString().trim());
			if (!"".equals(txtCodSitDoc.getVlrString().trim()))
				ps.setString(iParam++, txtCodSitDoc.getVlrString().trim());

			rs = ps.executeQuery();
			
			int iLin = 0;
			
			// iLin counts the rows added so far, so it always equals the index of the line
			// adicLinha just created.
			for (iLin=0; rs.next(); iLin++) {
				
				tabManut.adicLinha();
				// Every loaded row starts unflagged, so salvar only updates rows the user flags
				// after this load.
				tabManut.setValor(new Boolean(false), iLin, 0);
				tabManut.setValor(rs.getString("STATUSVENDA"), iLin, EColTabVenda.STATUS.ordinal());
				// getInt returns 0 for an SQL NULL, so a missing integer shows as 0 rather than an
				// empty cell.
				tabManut.setValor(new Integer(rs.getInt("CODFILIAL")), iLin, EColTabVenda.CODFILIAL.ordinal());
				tabManut.setValor(new Integer(rs.getInt("CODVENDA")), iLin, EColTabVenda.CODVENDA.ordinal());
				tabManut.setValor(new Integer(rs.getInt("CODCLI")), iLin, EColTabVenda.CODCLI.ordinal());
				// Null text columns become empty strings, which salvar turns back into SQL NULL
				// when the row is saved.
				tabManut.setValor((rs.getString("RAZCLI") != null ? rs.getString("RAZCLI") : ""), iLin, EColTabVenda.RAZCLI.ordinal());				
				tabManut.setValor((rs.getString("SERIE") != null ? rs.getString("SERIE") : ""), iLin, EColTabVenda.SERIE.ordinal());
				tabManut.setValor(new Integer(rs.getInt("CODTIPOMOV")), iLin, EColTabVenda.CODTIPOMOV.ordinal());				
				tabManut.setValor((rs.getString("DESCTIPOMOV") != null ? rs.getString("DESCTIPOMOV") : ""), iLin, EColTabVenda.DESCTIPOMOV.ordinal());				
				tabManut.setValor((rs.getString("CODSITDOC") != null ? rs.getString("CODSITDOC") : ""), iLin, EColTabVenda.CODSITDOC.ordinal());				
				tabManut.setValor((rs.getString("DESCSITDOC") != null ? rs.getString("DESCSITDOC") : ""), iLin,EColTabVenda.DESCSITDOC.ordinal());				
				tabManut.setValor(new Integer(rs.getInt("DOCVENDA")), iLin,EColTabVenda.DOCVENDA.ordinal());				
				tabManut.setValor((rs.getString("CHAVENFECTE") != null ? rs.getString("CHAVENFECTE") : ""), iLin,EColTabVenda.CHAVENFECTE.ordinal());				
				// Dates are stored in the grid as text; salvar parses them back with strDateToDate
				// before binding.
				tabManut.setValor(Funcoes.sqlDateToStrDate(rs.getDate("DTEMITVENDA")), iLin,EColTabVenda.DTEMITVENDA.ordinal());
				tabManut.setValor(Funcoes.sqlDateToStrDate(rs.getDate("DTSAIDAVENDA")), iLin,EColTabVenda.DTSAIDAVENDA.ordinal());
				// Decimal values are held as formatted strings and converted back with strToBd in
				// salvar.
				tabManut.setValor(Funcoes.bdToStr(rs.getBigDecimal("VLRPRODVENDA")), iLin,EColTabVenda.VLRPRODVENDA.ordinal());				
				tabManut.setValor(Funcoes.bdToStr(rs.getBigDecimal("PERCDESCVENDA")), iLin,EColTabVenda.PERCDESCVENDA.ordinal());	
				tabManut.setValor(Funcoes.bdToStr(rs.getBigDecimal("VLRDESCVENDA")), iLin,EColTabVenda.VLRDESCVENDA.ordinal());			
				tabManut.setValor(Funcoes.bdToStr(rs.getBigDecimal("VLRDESCITVENDA")), iLin,EColTabVenda.VLRDESCITVENDA.ordinal());
				tabManut.setValor(Funcoes.bdToStr(rs.getBigDecimal("VLRVENDA")), iLin,EColTabVenda.VLRVENDA.ordinal());
				tabManut.setValor(Funcoes.bdToStr(rs.getBigDecimal("VLRBASEICMSVENDA")), iLin,EColTabVenda.VLRBASEICMSVENDA.ordinal());
				tabManut.setValor(Funcoes.bdToStr(rs.getBigDecimal("VLRICMSVENDA")), iLin,EColTabVenda.VLRICMSVENDA.ordinal());
				tabManut.setValor(Funcoes.bdToStr(rs.getBigDecimal("VLRISENTASVENDA")), iLin,EColTabVenda.VLRISENTASVENDA.ordinal());
				tabManut.setValor(Funcoes.bdToStr(rs.getBigDecimal("VLROUTRASVENDA")), iLin,EColTabVenda.VLROUTRASVENDA.ordinal());
				tabManut.setValor(Funcoes.bdToStr(rs.getBigDecimal("VLRLIQVENDA")), iLin,EColTabVenda.VLRLIQVENDA.ordinal());
				tabManut.setValor(Funcoes.bdToStr(rs.getBigDecimal("VLRFRETEVENDA")), iLin,EColTabVenda.VLRFRETEVENDA.ordinal());				
				tabManut.setValor(Funcoes.bdToStr(rs.getBigDecimal("VLRADICVENDA")), iLin,EColTabVenda.VLRADICVENDA.ordinal());				
				tabManut.setValor(Funcoes.bdToStr(rs.getBigDecimal("VLRBASEIPIVENDA")), iLin,EColTabVenda.VLRBASEIPIVENDA.ordinal());
				tabManut.setValor(Funcoes.bdToStr(rs.getBigDecimal("VLRIPIVENDA")), iLin,EColTabVenda.VLRIPIVENDA.ordinal());
				tabManut.setValor((rs.getString("BLOQVENDA") != null ? rs.getString("BLOQVENDA") : ""), iLin,EColTabVenda.BLOQVENDA.ordinal());				
				tabManut.setValor(Funcoes.bdToStr(rs.getBigDecimal("VLRBASEICMSSTVENDA")), iLin,EColTabVenda.VLRBASEICMSSTVENDA.ordinal());
				tabManut.setValor(Funcoes.bdToStr(rs.getBigDecimal("VLRICMSSTVENDA")), iLin,EColTabVenda.VLRICMSSTVENDA.ordinal());
				tabManut.setValor(Funcoes.bdToStr(rs.getBigDecimal("VLRBASEISSVENDA")), iLin,EColTabVenda.VLRBASEISSVENDA.ordinal());				
				tabManut.setValor(Funcoes.bdToStr(rs.getBigDecimal("VLRISSVENDA")), iLin,EColTabVenda.VLRISSVENDA.ordinal());
				tabManut.setValor(Funcoes.bdToStr(rs.getBigDecimal("VLRAPROXIMPVENDA")), iLin,EColTabVenda.VLRAPROXIMPVENDA.ordinal());
				tabManut.setValor(Funcoes.bdToStr(rs.getBigDecimal("VLRPISVENDA")), iLin,EColTabVenda.VLRPISVENDA.ordinal());			
				tabManut.setValor(Funcoes.bdToStr(rs.getBigDecimal("VLRCOFINSVENDA")), iLin,EColTabVenda.VLRCOFINSVENDA.ordinal());
				tabManut.setValor(Funcoes.bdToStr(rs.getBigDecimal("VLRPISSTVENDA")), iLin,EColTabVenda.VLRPISSTVENDA.ordinal());
				tabManut.setValor(Funcoes.bdToStr(rs.getBigDecimal("VLRCOFINSSTVENDA")), iLin,EColTabVenda.VLRCOFINSSTVENDA.ordinal());				
				// The branch CNPJ is kept in the CNPJEMIT column because salvar passes it to the
				// NFe key validation.
				tabManut.setValor((rs.getString("CNPJFILIAL") != null ? rs.getString("CNPJFILIAL") : ""), iLin,EColTabVenda.CNPJEMIT.ordinal());
				tabManut.setValor((rs.getString("CODDOCFISC") != null ? rs.getString("CODDOCFISC") : ""), iLin,EColTabVenda.CODDOCFISC.ordinal());				
				tabManut.setValor((rs.getString("IDUSUINS") != null ? rs.getString("IDUSUINS") : ""), iLin,EColTabVenda.IDUSUINS.ordinal());
				tabManut.setValor(Funcoes.sqlDateToStrDate(rs.getDate("DTINS")), iLin,EColTabVenda.DTINS.ordinal());
				
			}

			rs.close();
			ps.close();

			// Ends the transaction opened by the read when the connection is not in auto-commit
			// mode.
			if (!con.getAutoCommit())
				con.commit();


		} 
		catch (SQLException err) {
			Funcoes.mensagemErro(this,"Erro ao montar a tabela de Vendas!\n"+ err.getMessage(), true, con, err);
			err.printStackTrace();
		}
		finally {
			ps = null;
			rs = null;
			sSQL = null;
			sWhereManut = null;
			sWhereStatus = null;
		}
		
	}
	
	/**
	 * Flags every grid row in column 0, so a following salvar writes back all loaded sales.
	 */
	private void selecionarTodos() {
		
		try {
			
			for(int i=0;i<tabManut.getNumLinhas();i++)
				tabManut.setValor(new Boolean(true),i,0);

			bSelecionados = true;
			
			Funcoes.mensagemInforma(this,"Todas as linhas selecionadas! ");
		}
		catch(Exception err) {
			Funcoes.mensagemErro(this,"Erro ao selecionar registros!\n"+err.getMessage(),true,con,err);
			err.printStackTrace();
		}
		
	}

	/**
	 * Writes each flagged row back to VDVENDA with one UPDATE per row. The sale is identified by
	 * code, type 'V', branch and the current company, and the grid is reloaded when all rows are
	 * written. A failed check on any flagged row stops the loop with a message, without reloading;
	 * updates already executed for earlier rows are not undone here.
	 */
	private void salvar() {
		PreparedStatement ps = null;
		StringBuffer sSQL = new StringBuffer();
		
		try {
			
			// The statement has 36 placeholders: 32 SET columns in the order listed, then sale
			// code, type, branch and company in the WHERE clause. The binding blocks below must
			// follow this SET order, not the order of the grid columns.
			sSQL.append("UPDATE VDVENDA SET ");
			sSQL.append("CODCLI=?, SERIE=?, CODTIPOMOV=?, CODSITDOC=?, DOCVENDA=?, CHAVENFECTE=?, DTEMITVENDA=?,");
			sSQL.append("DTSAIDAVENDA=?, VLRPRODVENDA=?, PERCDESCVENDA=?, VLRDESCVENDA=?,");
			sSQL.append("VLRDESCITVENDA=?, VLRVENDA=?, VLRBASEICMSVENDA=?, VLRICMSVENDA=?, VLRISENTASVENDA=?,");
			sSQL.append("VLROUTRASVENDA=?, VLRLIQVENDA=?, VLRFRETEVENDA=?, VLRADICVENDA=?, VLRBASEIPIVENDA=?,");
			sSQL.append("VLRIPIVENDA=?, BLOQVENDA=?, VLRBASEICMSSTVENDA=?,");
			sSQL.append("VLRICMSSTVENDA=?, VLRBASEISSVENDA=?, VLRISSVENDA=?, VLRAPROXIMPVENDA=?,");
			sSQL.append("VLRPISVENDA=?, VLRCOFINSVENDA=?, VLRPISSTVENDA=?, VLRCOFINSSTVENDA=? ");
			sSQL.append("WHERE CODVENDA=? AND TIPOVENDA=? AND CODFILIAL=? AND CODEMP=?");
			
			for(int i=0;i<tabManut.getNumLinhas();i++) {
				
				// The cast assumes column 0 holds a Boolean, which carregaGridManut and the click
				// handlers ensure for every row.
				if((Boolean) tabManut.getValor(i, EColTabVenda.IMGSTATUS.ordinal())) {
					
					String sChaveNFe = (String) tabManut.getValor(i, EColTabVenda.CHAVENFECTE.ordinal());	
					String sCnpjEmit = (String) tabManut.getValor(i, EColTabVenda.CNPJEMIT.ordinal());
					String sSerie = (String) tabManut.getValor(i, EColTabVenda.SERIE.ordinal());
					Integer iDocVenda = (Integer) tabManut.getValor(i, EColTabVenda.DOCVENDA.ordinal());
					Integer iCodFilial = (Integer) tabManut.getValor(i, EColTabVenda.CODFILIAL.ordinal());
					Integer iCodVenda = (Integer) tabManut.getValor(i, EColTabVenda.CODVENDA.ordinal());
					String sCodDocFisc =(String) tabManut.getValor(i, EColTabVenda.CODDOCFISC.ordinal()); 
					
					// Only rows whose fiscal document code is "55" have their NFe key checked
					// against the branch CNPJ, series and document number. Any other code skips
					// the check.
					if ((sCodDocFisc.equals("55")) 										
							&& (Funcoes.validaChaveNFe(sCnpjEmit, sSerie, iDocVenda, sChaveNFe, null, true)==false)	) {					
							
						Funcoes.mensagemInforma(this,"Chave NFe inválida para:\nSérie: "+sSerie+"\nDoc: "+iDocVenda+"\nFilial: "+iCodFilial+"\nCod.Venda: "+iCodVenda);
						// Returning here also skips the reload, so the grid still shows the edited
						// values.
						return;
						
					}
					
					int ind = 1;
					
					// A new statement is prepared for each flagged row and bound from position 1
					// through ind.
					ps = con.prepareStatement(sSQL.toString());

					// An empty cell is bound as SQL NULL of the column's type; any other value is
					// cast to the type the grid load put there.
					if("".equals(tabManut.getValor(i, EColTabVenda.CODCLI.ordinal()))){
						ps.setNull(ind++, Types.INTEGER);
					} else {
						ps.setInt(ind++, (Integer) tabManut.getValor(i, EColTabVenda.CODCLI.ordinal()));
					}
					
					if("".equals(tabManut.getValor(i, EColTabVenda.SERIE.ordinal()))){
						ps.setNull(ind++, Types.CHAR);
					} else {
						ps.setString(ind++, (String) tabManut.getValor(i, EColTabVenda.SERIE.ordinal()));	
					}
					
					if("".equals(tabManut.getValor(i, EColTabVenda.CODTIPOMOV.ordinal()))){
						ps.setNull(ind++, Types.INTEGER);
					} else {
						ps.setInt(ind++, (Integer) tabManut.getValor(i, EColTabVenda.CODTIPOMOV.ordinal()));
					}
					
					if("".equals(tabManut.getValor(i, EColTabVenda.CODSITDOC.ordinal()))){
						ps.setNull(ind++, Types.CHAR);
					} else {
						ps.setString(ind++, (String) tabManut.getValor(i, EColTabVenda.CODSITDOC.ordinal()));
					}
					
					if("".equals(tabManut.getValor(i, EColTabVenda.DOCVENDA.ordinal()))){
						ps.setNull(ind++, Types.INTEGER);
					} else {
						ps.setInt(ind++, (Integer) tabManut.getValor(i, EColTabVenda.DOCVENDA.ordinal()));
					}
					
					if("".equals(tabManut.getValor(i, EColTabVenda.CHAVENFECTE.ordinal()))){
						ps.setNull(ind++, Types.CHAR);
					} else {
						ps.setString(ind++, (String) tabManut.getValor(i, EColTabVenda.CHAVENFECTE.ordinal()));
					}
					
					// Issue and exit dates are mandatory: an empty one aborts the save with an
					// error message before the UPDATE for that row runs.
					if("".equals(((String) tabManut.getValor(i, EColTabVenda.DTEMITVENDA.ordinal())).trim())){
						Funcoes.mensagemErro(this, "Necessário definir a data de emissão!");	
						return;
					} else {														
						ps.setDate(ind++, Funcoes.dateToSQLDate(
								Funcoes.strDateToDate((tabManut.getValor(i, EColTabVenda.DTEMITVENDA.ordinal())).toString())));
					}
					
					if("".equals(((String) tabManut.getValor(i, EColTabVenda.DTSAIDAVENDA.ordinal())).trim())){
						Funcoes.mensagemErro(this, "Necessário definir a data de saída!");
						return;
					} else {
						ps.setDate(ind++,Funcoes.dateToSQLDate(
								Funcoes.strDateToDate((tabManut.getValor(i, EColTabVenda.DTSAIDAVENDA.ordinal())).toString())));  
					}
					
					// Decimal cells follow one pattern: empty becomes a DECIMAL null, and anything
					// else is parsed from its formatted text with strToBd.
					if("".equals(tabManut.getValor(i, EColTabVenda.VLRPRODVENDA.ordinal()))){
						ps.setNull(ind++, Types.DECIMAL);
					} else {
						ps.setBigDecimal(ind++, Funcoes.strToBd(tabManut.getValor(i, EColTabVenda.VLRPRODVENDA.ordinal())));
					}
					
					if("".equals(tabManut.getValor(i, EColTabVenda.PERCDESCVENDA.ordinal()))){
						ps.setNull(ind++, Types.DECIMAL);
					} else {
						ps.setBigDecimal(ind++, Funcoes.strToBd(tabManut.getValor(i, EColTabVenda.PERCDESCVENDA.ordinal())));
					}
					
					if("".equals(tabManut.getValor(i, EColTabVenda.VLRDESCVENDA.ordinal()))){
						ps.setNull(ind++, Types.DECIMAL);
					} else {
						ps.setBigDecimal(ind++, Funcoes.strToBd(tabManut.getValor(i, EColTabVenda.VLRDESCVENDA.ordinal())));
					}				
					
					if("".equals(tabManut.getValor(i, EColTabVenda.VLRDESCITVENDA.ordinal()))){
						ps.setNull(ind++, Types.DECIMAL);
					} else {
						ps.setBigDecimal(ind++, Funcoes.strToBd(tabManut.getValor(i, EColTabVenda.VLRDESCITVENDA.ordinal())));
					}
					
					if("".equals(tabManut.getValor(i, EColTabVenda.VLRVENDA.ordinal()))){
						ps.setNull(ind++, Types.DECIMAL);
					} else {
						ps.setBigDecimal(ind++, Funcoes.strToBd(tabManut.getValor(i, EColTabVenda.VLRVENDA.ordinal())));
					}
					
					if("".equals(tabManut.getValor(i, EColTabVenda.VLRBASEICMSVENDA.ordinal()))){
						ps.setNull(ind++, Types.DECIMAL);
					} else {
						ps.setBigDecimal(ind++, Funcoes.strToBd(tabManut.getValor(i, EColTabVenda.VLRBASEICMSVENDA.ordinal())));
					}
					
					if("".equals(tabManut.getValor(i, EColTabVenda.VLRICMSVENDA.ordinal()))){
						ps.setNull(ind++, Types.DECIMAL);
					} else {
						ps.setBigDecimal(ind++, Funcoes.strToBd(tabManut.getValor(i, EColTabVenda.VLRICMSVENDA.ordinal())));
					}
					
					if("".equals(tabManut.getValor(i, EColTabVenda.VLRISENTASVENDA.ordinal()))){
						ps.setNull(ind++, Types.DECIMAL);
					} else {
						ps.setBigDecimal(ind++, Funcoes.strToBd(tabManut.getValor(i, EColTabVenda.VLRISENTASVENDA.ordinal())));
					}				
					
					if("".equals(tabManut.getValor(i, EColTabVenda.VLROUTRASVENDA.ordinal()))){
						ps.setNull(ind++, Types.DECIMAL);
					} else {
						ps.setBigDecimal(ind++, Funcoes.strToBd(tabManut.getValor(i, EColTabVenda.VLROUTRASVENDA.ordinal())));
					}
					
					if("".equals(tabManut.getValor(i, EColTabVenda.VLRLIQVENDA.ordinal()))){
						ps.setNull(ind++, Types.DECIMAL);
					} else {
						ps.setBigDecimal(ind++, Funcoes.strToBd(tabManut.getValor(i, EColTabVenda.VLRLIQVENDA.ordinal())));
					}
					
					if("".equals(tabManut.getValor(i, EColTabVenda.VLRFRETEVENDA.ordinal()))){
						ps.setNull(ind++, Types.DECIMAL);
					} else {
						ps.setBigDecimal(ind++, Funcoes.strToBd(tabManut.getValor(i, EColTabVenda.VLRFRETEVENDA.ordinal())));
					}
					
					if("".equals(tabManut.getValor(i, EColTabVenda.VLRADICVENDA.ordinal()))){
						ps.setNull(ind++, Types.DECIMAL);
					} else {
						ps.setBigDecimal(ind++, Funcoes.strToBd(tabManut.getValor(i, EColTabVenda.VLRADICVENDA.ordinal())));
					}
					
					if("".equals(tabManut.getValor(i, EColTabVenda.VLRBASEIPIVENDA.ordinal()))){
						ps.setNull(ind++, Types.DECIMAL);
					} else {
						ps.setBigDecimal(ind++, Funcoes.strToBd(tabManut.getValor(i, EColTabVenda.VLRBASEIPIVENDA.ordinal())));
					}
					
					if("".equals(tabManut.getValor(i, EColTabVenda.VLRIPIVENDA.ordinal()))){
						ps.setNull(ind++, Types.DECIMAL);
					} else {
						ps.setBigDecimal(ind++, Funcoes.strToBd(tabManut.getValor(i, EColTabVenda.VLRIPIVENDA.ordinal())));
					}				
					
					// BLOQVENDA is the 23rd placeholder, after VLRIPIVENDA, because that is its
					// place in the SET list even though its grid column comes later.
					if("".equals(tabManut.getValor(i, EColTabVenda.BLOQVENDA.ordinal()))){
						ps.setNull(ind++, Types.CHAR);
					} else {
						ps.setString(ind++, (String) tabManut.getValor(i, EColTabVenda.BLOQVENDA.ordinal()));
					}
					
					if("".equals(tabManut.getValor(i, EColTabVenda.VLRBASEICMSSTVENDA.ordinal()))){
						ps.setNull(ind++, Types.DECIMAL);
					} else {
						ps.setBigDecimal(ind++, Funcoes.strToBd(tabManut.getValor(i, EColTabVenda.VLRBASEICMSSTVENDA.ordinal())));
					}
					
					if("".equals(tabManut.getValor(i, EColTabVenda.VLRICMSSTVENDA.ordinal()))){
						ps.setNull(ind++, Types.DECIMAL);
					} else {
						ps.setBigDecimal(ind++, Funcoes.strToBd(tabManut.getValor(i, EColTabVenda.VLRICMSSTVENDA.ordinal())));
					}
					
					if("".equals(tabManut.getValor(i, EColTabVenda.VLRBASEISSVENDA.ordinal()))){
						ps.setNull(ind++, Types.DECIMAL);
					} else {
						ps.setBigDecimal(ind++, Funcoes.strToBd(tabManut.getValor(i, EColTabVenda.VLRBASEISSVENDA.ordinal())));
					}
					
					if("".equals(tabManut.getValor(i, EColTabVenda.VLRISSVENDA.ordinal()))){
						ps.setNull(ind++, Types.DECIMAL);
					} else {
						ps.setBigDecimal(ind++, Funcoes.strToBd(tabManut.getValor(i, EColTabVenda.VLRISSVENDA.ordinal())));
					}
					
					if("".equals(tabManut.getValor(i, EColTabVenda.VLRAPROXIMPVENDA.ordinal()))){
						ps.setNull(ind++, Types.DECIMAL);
					} else {
						ps.setBigDecimal(ind++, Funcoes.strToBd(tabManut.getValor(i, EColTabVenda.VLRAPROXIMPVENDA.ordinal())));
					}
					
					if("".equals(tabManut.getValor(i, EColTabVenda.VLRPISVENDA.ordinal()))){
						ps.setNull(ind++, Types.DECIMAL);
					} else {
						ps.setBigDecimal(ind++, Funcoes.strToBd(tabManut.getValor(i, EColTabVenda.VLRPISVENDA.ordinal())));
					}
					
					if("".equals(tabManut.getValor(i, EColTabVenda.VLRCOFINSVENDA.ordinal()))){
						ps.setNull(ind++, Types.DECIMAL);
					} else {
						ps.setBigDecimal(ind++, Funcoes.strToBd(tabManut.getValor(i, EColTabVenda.VLRCOFINSVENDA.ordinal())));
					}
					
					if("".equals(tabManut.getValor(i, EColTabVenda.VLRPISSTVENDA.ordinal()))){
						ps.setNull(ind++, Types.DECIMAL);
					} else {
						ps.setBigDecimal(ind++, Funcoes.strToBd(tabManut.getValor(i, EColTabVenda.VLRPISSTVENDA.ordinal())));
					}
					
					if("".equals(tabManut.getValor(i, EColTabVenda.VLRCOFINSSTVENDA.ordinal()))){
						ps.setNull(ind++, Types.DECIMAL);
					} else {
						ps.setBigDecimal(ind++, Funcoes.strToBd(tabManut.getValor(i, EColTabVenda.VLRCOFINSSTVENDA.ordinal())));
					}
					
					// Placeholders 33 to 36 identify the row: sale code and branch from the grid,
					// the fixed type "V" and the current company.
					ps.setInt(ind++, (Integer) tabManut.getValor(i, EColTabVenda.CODVENDA.ordinal()));
					ps.setString(ind++, "V");
					ps.setInt(ind++,(Integer) tabManut.getValor(i, EColTabVenda.CODFILIAL.ordinal()));
					ps.setInt(ind++,Aplicativo.iCodEmp);					
					
					ps.executeUpdate();
				}
			}
			
			// Reloading after all rows are written replaces the edited grid with the stored values
			// and clears every flag.
			carregaGridManut();	
		}
		catch (SQLException err) { 
			Funcoes.mensagemErro(this, "SQL Erro ao salvar registros na Tabela de Vendas!\n"+err.getMessage(), true, con, err);
			err.printStackTrace(); 
		}
		catch (Exception err) { 
			Funcoes.mensagemErro(this, "Erro ao salvar registros na Tabela de Vendas!\n"+err.getMessage(), true, con, err);
			err.printStackTrace(); 
		}
		finally {
			ps = null;
			sSQL = null;
		}
	}

	/**
	 * Returns true only when both date fields hold at least 10 characters of text and the end date
	 * is not before the start date. Equal dates pass, so a one-day period is allowed. On success
	 * it stores the two dates in dIniManut and dFimManut for the query.
	 */
	private boolean validaPeriodo() {

		boolean bRetorno = false;
		
		// A field with fewer than 10 characters of text is rejected before getVlrDate is ever
		// called on it.
		if (txtDatainiManut.getText().trim().length() < 10) {
			
			Funcoes.mensagemInforma(this, "Data inicial inválida!");
		}
		else if (txtDatafimManut.getText().trim().length() < 10) {
			
			Funcoes.mensagemInforma(this, "Data final inválida!");	
		}
		else if (txtDatafimManut.getVlrDate().before(txtDatainiManut.getVlrDate())) {
			
			Funcoes.mensagemInforma(this, "Data inicial maior que a data final!");
		}
		else {
			
			dIniManut = txtDatainiManut.getVlrDate();	
			dFimManut = txtDatafimManut.getVlrDate();
			bRetorno = true;
		}
		
		return bRetorno;
	}

	/**
	 * Dispatches clicks by comparing the event source with each button; several buttons have empty
	 * branches and do nothing.
	 */
	public void actionPerformed(ActionEvent evt) {
		
		if ( evt.getSource() == btSair ) {
			
			dispose();
		}
		else if (evt.getSource() == btEditManut) {
			
		}
		else if (evt.getSource() == btSelTodos) {
			
			selecionarTodos();
		}
		else if (evt.getSource() == btSalvar) {
			
			salvar();
			
		}
		else if ((evt.getSource() == btBaixar)||(evt.getSource() == btBaixaManut) || (evt.getSource() == btNovoManut)) {
			
		}
		else if (evt.getSource() == btExcluirManut) {
			
			excluir();
		}
		else if (evt.getSource() == btImprimir) {
			
			// Print always opens the report preview, because true is passed for bVisualizar.
			imprimir(true);
		}
		else if ((evt.getSource() == btEstornoManut) || (evt.getSource() == btImprimir)) {
			
		}
	
		else if (evt.getSource() == btCarregaGridManut) {
			
			carregaGridManut();
		}
		else if (evt.getSource() == btExcel) {
			
			// Exports the grid as it currently stands, unsaved edits included, to a file named
			// Vendas.xls.
			Funcoes.geraTabToExcel("Vendas.xls", tabManut, "N");
		}
	}
	
	/**
	 * The grid as it shows now (edits not saved included), one line per sale, through RsTabela.
	 */
	private void imprimir(boolean bVisualizar) {
		
		try {
			
			// The field names and column indexes are paired by position, so for example
			// "VLRLIQVENDA" reads the grid column at VLRLIQVENDA's ordinal; the two arrays must
			// keep the same length and order.
			ResultSet rs = RsTabela.de(tabManut, new String[] { "CODVENDA", "STATUSVENDA", "CODCLI", "RAZCLI", "SERIE", "DOCVENDA", 
					"DTEMITVENDA", "DTSAIDAVENDA", "VLRLIQVENDA", "BLOQVENDA" }, new int[] { EColTabVenda.CODVENDA.ordinal(), 
					EColTabVenda.STATUS.ordinal(), EColTabVenda.CODCLI.ordinal(), EColTabVenda.RAZCLI.ordinal(), EColTabVenda.SERIE.ordinal(), 
					EColTabVenda.DOCVENDA.ordinal(), EColTabVenda.DTEMITVENDA.ordinal(), EColTabVenda.DTSAIDAVENDA.ordinal(), 
					EColTabVenda.VLRLIQVENDA.ordinal(), EColTabVenda.BLOQVENDA.ordinal() });
			
			// The report subtitle repeats the period fields as currently typed, which may differ
			// from the period of the last successful load.
			EPrinterJob dlGr = new EPrinterJob("/erp/relatorios/saidas/ManutVendas.jasper", "Manutenção de Vendas", 
					"Período: " + txtDatainiManut.getVlrString() + " a " + txtDatafimManut.getVlrString(), rs, new HashMap<String, Object>(), this);
			
			// True opens the preview dialog; false sends the filled report straight to printing
			// through JasperPrintManager with the print dialog shown.
			if (bVisualizar)
				dlGr.setVisible(true);
			else
				JasperPrintManager.printReport(dlGr.getRelatorio(), true);
		}
		catch (Exception err) {
			Funcoes.mensagemErro(this, "Erro ao imprimir a manutenção de vendas!\n" + err.getMessage(), true, con, err);
			err.printStackTrace();
		}
	}


	public void beforeCarrega(CarregaEvent cevt) {
		
	}

	public void afterCarrega(CarregaEvent cevt) {
	
	}

	public void stateChanged(ChangeEvent cevt) {
		
	}

	/**
	 * Besides the window's own connection, the five lookups bound to filter fields need it before
	 * they can resolve a typed code into a description.
	 */
	public void setConexao(Connection cn) {
    	
		super.setConexao(cn);
    	lcCli.setConexao( cn );
    	lcTipoMov.setConexao( cn );
    	lcSitDoc.setConexao( cn );
    	lcSerie.setConexao( cn );
    	lcUsu.setConexao( cn );
    		
	}

	public void keyPressed(KeyEvent kevt) { }

	public void keyReleased(KeyEvent arg0) { }

	public void keyTyped(KeyEvent arg0) { }
	
	/**
	 * Deletes the sale on the selected grid row after checks and a confirmation. Freight rows,
	 * item rows and finally the sale row are deleted, and a cancelled sale first gets extra steps.
	 * It commits when auto-commit is off and then reloads the grid.
	 */
	public void excluir() {

		int iCodVenda = 0;
		int iCodFilial = 0;
		String sTipoVenda = null;
		String sStatus = null;
		String sBloqVenda = null;
		String sSQL = null;
		String sSQL2 = null;
		PreparedStatement ps = null;
		PreparedStatement ps2 = null;
		// getLinhaSel returns a negative value when no row is selected, which stops the method
		// before any cell is read.
		int iLin = tabManut.getLinhaSel();
		if (tabManut.getLinhaSel()<0) {
		    Funcoes.mensagemErro(this, "Selecione uma linha para excluir!");
			return;
		}
		
		try {

			sTipoVenda = "V";
			// The casts assume the row was filled by carregaGridManut, which stores these columns
			// as Integer and String.
			iCodVenda = (Integer) tabManut.getValor(iLin, EColTabVenda.CODVENDA.ordinal());
			iCodFilial = (Integer) tabManut.getValor(iLin, EColTabVenda.CODFILIAL.ordinal());
			sStatus = (String) tabManut.getValor(iLin, EColTabVenda.STATUS.ordinal());
			sBloqVenda = (String) tabManut.getValor(iLin, EColTabVenda.BLOQVENDA.ordinal());	
			
			//Verificação
			
			if (iCodVenda == 0) {
				Funcoes.mensagemInforma(this, "Nenhuma Venda foi selecionada!");
				txtCodVenda.requestFocus();
				return;
			}
			
			// This notice does not return, so a cancelled sale still goes on to the confirmation
			// and the extra steps below. The substring call needs a non-empty status; an empty one
			// throws and reaches the general catch.
			if (sStatus.substring(0, 1).equals("C")) {
				Funcoes.mensagemInforma(this, "Venda está cancelada!");
				txtCodVenda.requestFocus();
			}
			
			// A sale whose block flag is "S" is never deleted.
			if (sBloqVenda.equals("S")) {
				Funcoes.mensagemInforma(this, "Esta Venda encontra-se bloqueada!");
				txtCodVenda.requestFocus();
				return;
			}
			
			// Nothing is changed unless the user confirms with OK.
			if (Funcoes.mensagemConfirma(this,"Deseja realmente excluir esta Venda?") == JOptionPane.OK_OPTION) {
				
				// For a cancelled sale, its items and then the sale are marked EMMANUT = 'S', and
				// its product movement rows in EQMOVPROD are deleted, before the common deletes
				// below.
				if (sStatus.substring(0, 1).equals("C")) {
					//Colocando os itens em manutenção
					sSQL = "UPDATE VDITVENDA IT SET IT.EMMANUT='S' WHERE IT.CODEMP=? AND IT.CODFILIAL=? AND IT.CODVENDA=? AND IT.TIPOVENDA=? ";
					ps = con.prepareStatement(sSQL);
					ps.setInt(1,Aplicativo.iCodEmp);
					ps.setInt(2,iCodFilial);
					ps.setInt(3,iCodVenda);
					ps.setString(4,sTipoVenda);
					ps.executeUpdate();
					
					//Colocando a venda em manutenção
					sSQL = "UPDATE VDVENDA V SET V.EMMANUT='S' WHERE V.CODEMP=? AND V.CODFILIAL=? AND V.CODVENDA=? AND V.TIPOVENDA=? ";
					ps = con.prepareStatement(sSQL);
					ps.setInt(1,Aplicativo.iCodEmp);
					ps.setInt(2,iCodFilial);
					ps.setInt(3,iCodVenda);
					ps.setString(4,sTipoVenda);
					ps.executeUpdate();
					
					//Excluindo movimento de produtos
					sSQL = "DELETE FROM EQMOVPROD WHERE CODEMPVD=? AND CODFILIALVD=? AND CODVENDA=? AND TIPOVENDA=? ";
					ps = con.prepareStatement(sSQL);
					ps.setInt(1,Aplicativo.iCodEmp);
					ps.setInt(2,iCodFilial);
					ps.setInt(3,iCodVenda);
					ps.setString(4,sTipoVenda);
					ps.execute();
				}
				//Excluindo frete
				sSQL = "DELETE FROM VDFRETEVD WHERE CODEMP=? AND CODFILIAL=? AND CODVENDA=? AND TIPOVENDA=? ";
				// Dependent rows are removed before the sale: freight first, then items, and the
				// VDVENDA row last.
				ps = con.prepareStatement(sSQL);
				ps.setInt(1,Aplicativo.iCodEmp);
				ps.setInt(2,iCodFilial);
				ps.setInt(3,iCodVenda);
				ps.setString(4,sTipoVenda);
				ps.execute();
	
				//Excluindo itens
				sSQL = "DELETE FROM VDITVENDA WHERE CODEMP=? AND CODFILIAL=? AND CODVENDA=? AND TIPOVENDA=? ";
				ps = con.prepareStatement(sSQL);
				ps.setInt(1,Aplicativo.iCodEmp);
				ps.setInt(2,iCodFilial);
				ps.setInt(3,iCodVenda);
				ps.setString(4,sTipoVenda);
				ps.execute();

				
				//Excluindo Venda
				sSQL = "DELETE FROM VDVENDA WHERE CODEMP=? AND CODFILIAL=? AND CODVENDA=? AND TIPOVENDA=? ";				
				// Each step reassigns ps to a new statement, and only this last one is closed
				// here.
				ps = con.prepareStatement(sSQL);
				ps.setInt(1,Aplicativo.iCodEmp);
				ps.setInt(2,iCodFilial);
				ps.setInt(3,iCodVenda);
				ps.setString(4,sTipoVenda);
				ps.execute();
				
				ps.close();
				
				// Commits all the deletes together when auto-commit is off; in auto-commit mode
				// each statement has already taken effect on its own.
				if (!con.getAutoCommit())
					con.commit();

				carregaGridManut();				
				
			}
		}	
		catch (SQLException err) {
			// The message includes the text of the statement that was running when the error
			// occurred, because sSQL holds the last one assigned.
			Funcoes.mensagemErro(this,"Erro SQL excluindo Venda!\n"+sSQL+"\n"+err.getMessage(),true,con,err); 
			err.printStackTrace();
		}
		catch (Exception err) { 
			Funcoes.mensagemErro(this,"Erro excluindo Venda!\n"+err.getMessage(),true,con,err); 
			err.printStackTrace();
		}
		finally { 
			iCodVenda = 0; 
			sTipoVenda = null; 
			sStatus = null;
			sBloqVenda = null;
			sSQL = null;
			sSQL2 = null;
			ps = null; 
			
		}
	}

	/**
	 * Any status checkbox change reloads the grid with the current filters.
	 */
	public void valorAlterado(CheckBoxEvent evt) {
	
		carregaGridManut();
		
	}

	/**
	 * A change of date type reloads the grid so the period applies to the newly chosen date
	 * column.
	 */
	public void valorAlterado(RadioGroupEvent evt) {
	
		carregaGridManut();
		
	}

	public void focusGained(FocusEvent e) {
	
	}

	public void focusLost(FocusEvent fevt) {

		// Leaving one of the listed fields reloads the grid only while the client code is empty.
		if((txtCodCli.getVlrString().equals(""))&&((fevt.getSource()==txtDatafimManut)
    			||(fevt.getSource()==txtCodDocFisc)||(fevt.getSource()==txtCodTipoMov)
    			||(fevt.getSource()==txtCodCli)||(fevt.getSource()==txtDocVenda)
    			||(fevt.getSource()==txtIDUsu)||(fevt.getSource()==txtSerie)
    			||(fevt.getSource()==txtValorMenor)||(fevt.getSource()==txtValorMaior))) {
    		
    		carregaGridManut();	
    		// After the end date, focus moves on to the client code field.
    		if (fevt.getSource()==txtDatafimManut)
    			txtCodCli.requestFocus();
        }
    
		// Leaving the start date reloads the grid only if the end date already has text.
		if (fevt.getSource()==txtDatainiManut) {
			if (txtDatafimManut.getVlrString().length()>0)
				carregaGridManut();				
			}
	}
	
}
