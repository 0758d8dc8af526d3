/*
 * Lists the current company's and branch's sales for a date range and lets the user tick rows and
 * merge them into one new sale for a chosen client. The filter fields and `rgData` feed
 * `carregaGridManut`, which rebuilds `tabManut`. Row clicks and `selecionarTodos` set the Boolean
 * flag in column 0. `gerarNovaVenda` turns the ticked sale codes into an SQL `IN` fragment,
 * inserts a new `VDVENDA` header, copies the items through `FuncoesVendas`, and can then delete
 * the source sales and reload the grid. `setConexao` must run before any query, because the lookup
 * lists get their connection there. The `EColTabVenda` ordinals must stay in step with the column
 * order built in the constructor.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.funcoes.FuncoesVendas;
import erp.funcoes.MsgSimplesNacional;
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
import java.util.Date;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.freedom.acao.CarregaEvent;
import org.freedom.acao.CarregaListener;
import org.freedom.bmps.Icone;
import org.freedom.componentes.GuardaCampo;
import org.freedom.componentes.JLabelPad;
import org.freedom.componentes.JPanelPad;
import org.freedom.componentes.JRadioGroup;
import org.freedom.componentes.JTabbedPanePad;
import org.freedom.componentes.JTextFieldFK;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;
import org.freedom.componentes.Tabela;

/**
 * Reacts to the five buttons through `actionPerformed` and to client lookups through
 * `afterCarrega`; the change and key listener methods have empty bodies, so registering them
 * triggers nothing.
 */
public class EConvPedEmVenda extends EFilho implements ActionListener, CarregaListener, ChangeListener, KeyListener {
	
	private static final long serialVersionUID = 1L;

	/**
	 * Each constant's ordinal is the index of a `tabManut` column, so the 42 constants must match
	 * the 42 `adicColuna` calls one for one and in order. For example, `CODVENDA` has ordinal 3,
	 * the fourth column added ("Cod.Venda"). Inserting a constant without a matching column shifts
	 * every later index and makes the casts in `gerarNovaVenda` read the wrong cells.
	 */
	private enum EColTabVenda { IMGSTATUS, STATUS, CODFILIAL, CODVENDA, 
		CODTIPOMOV, DESCTIPOMOV, CODCLI, RAZCLI, CODSITDOC, DESCSITDOC, 
		SERIE, DOCVENDA, CHAVENFECTE, DTEMITVENDA, DTSAIDAVENDA, VLRPRODVENDA, 
		PERCDESCVENDA, VLRDESCVENDA, VLRDESCITVENDA, VLRVENDA, VLRBASEICMSVENDA, 
		VLRICMSVENDA, VLRISENTASVENDA, VLROUTRASVENDA, VLRLIQVENDA, VLRFRETEVENDA, 
		VLRADICVENDA, VLRBASEIPIVENDA, VLRIPIVENDA, VLRBASEICMSSTVENDA, VLRICMSSTVENDA, 
		VLRBASEISSVENDA, VLRISSVENDA, VLRAPROXIMPVENDA, VLRPISVENDA, VLRCOFINSVENDA, 
		VLRPISSTVENDA, VLRCOFINSSTVENDA, BLOQVENDA, 
		CNPJEMIT, CODDOCFISC, IDUSUINS };

	private JTabbedPanePad tpn = new JTabbedPanePad();

	/**
	 * Grid of loaded sales; column 0 holds the Boolean tick flag that `gerarNovaVenda` reads, and
	 * the other cells hold strings or integers from the query.
	 */
	private Tabela tabManut = new Tabela();
	
	private JScrollPane spnManut = new JScrollPane( tabManut );
	
	private JPanelPad pnTabManut = new JPanelPad( JPanelPad.TP_JPANEL, new BorderLayout() );

	private JPanelPad pnLegenda = new JPanelPad( JPanelPad.TP_JPANEL );
	/**
	 * Top strip of the maintenance tab that holds the period, client and movement type filters,
	 * the date radio group and the four action buttons.
	 */
	private JPanelPad pinManut = new JPanelPad( 500, 90 );
	private JPanelPad pnManut = new JPanelPad( JPanelPad.TP_JPANEL, new BorderLayout() );

	// Componentes de Filtro da tabela Manutenção.
	private JTextFieldPad txtCodVenda = new JTextFieldPad( 4, 8, 0 );
	private JTextFieldPad txtCodCli = new JTextFieldPad( 4, 8, 0 );
	private JTextFieldFK txtRazCli = new JTextFieldFK( 0, 40, 0 );
	private JTextFieldPad txtDatainiManut = new JTextFieldPad( 1, 10, 0 );
	private JTextFieldPad txtDatafimManut = new JTextFieldPad( 1, 10, 0 );
	private JTextFieldPad txtDocVenda = new JTextFieldPad( 4, 8, 0 );
	private JTextFieldPad txtSerie = new JTextFieldPad( 0, 4, 0 );
	private JTextFieldPad txtCodDocFisc = new JTextFieldPad( 0, 2, 0 ); 
	private JTextFieldPad txtCodTipoMov = new JTextFieldPad( 4, 8, 0 );
	private JTextFieldFK txtDescTipoMov = new JTextFieldFK( 0, 40, 0 );
	private JTextFieldPad txtCodSitDoc = new JTextFieldPad( 0, 2, 0 );
	private JTextFieldFK txtDescSitDoc = new JTextFieldFK( 0, 50, 0 );
	private JTextFieldPad txtIDUsu = new JTextFieldPad( 0, 8, 0 );
	private JTextFieldFK txtNomeUsu = new JTextFieldFK( 0, 50, 0 );

	//Painel 'Manutenção'
	private JButton btSelTodos = new JButton( Icone.novo( "btTudo.gif" ) );
	private JButton btGerarNF = new JButton( Icone.novo( "btGerar.gif" ) );
	private JButton btSair = new JButton( "Sair", Icone.novo( "btSair.gif" ) );
	private JButton btCarregaGridManut = new JButton( Icone.novo( "btExecuta.gif" ) );
	private JButton btExcel = new JButton( Icone.novo( "btExcel1.png" ) );

	/**
	 * Built in the constructor. Its value `"E"` selects `V.DTSAIDAVENDA` and any other value
	 * selects `V.DTEMITVENDA`, both for the `BETWEEN` filter and for the first `ORDER BY` key.
	 */
	private JRadioGroup<?, ?> rgData = null;

	/**
	 * Values of the date radio group, matched by position with `vLabsData`. Index 0 pairs `"E"`
	 * with "Dt.Entrada" and index 1 pairs `"M"` with "Dt.Emissão", so both vectors must keep the
	 * same length and order.
	 */
	private Vector<String> vValsData = new Vector<String>();

	private Vector<String> vLabsData = new Vector<String>();
	
	/**
	 * Start and end of the period. Only `validaPeriodo` assigns them, and only when the period is
	 * valid; `carregaGridManut` binds them as query parameters 3 and 4.
	 */
	private Date dIniManut = null;

	private Date dFimManut = null;

	// Listas de campos dos filtros
	private ListaCampos lcCli = new ListaCampos(this);

	private ListaCampos lcTipoMov = new ListaCampos( this );

	private ListaCampos lcSitDoc = new ListaCampos( this );
	
	private ListaCampos lcConta = new ListaCampos(this);
	
	private ListaCampos lcPlan = new ListaCampos(this);

	private ListaCampos lcCC = new ListaCampos(this);

	private ListaCampos lcSerie = new ListaCampos(this);

	private ListaCampos lcUsu = new ListaCampos(this);

	// Variaveis de controle
	private boolean bSelecionados = false;

	private Vector<Integer> vPagarFil = new Vector<Integer>();

	private Vector<Integer> vPagarCod = new Vector<Integer>();

	/**
	 * Reused across runs: `gerarNovaVenda` clears it first, then fills it with a fragment such as
	 * `" AND IT.CODVENDA IN ( 12, 15 ) "` that `FuncoesVendas.inserirItensVendas` receives as SQL
	 * text.
	 */
	private StringBuffer sVendasSelec = new StringBuffer();
	
	/**
	 * Builds the layout, the read-only lookups, the grid columns and the listeners. No connection
	 * exists yet; the lookups receive one later in `setConexao`.
	 */
	public EConvPedEmVenda() {

		super( false );

		setTitulo( "Converter Pedidos em Vendas" );
		setAtribos( 5, 5, 900, 795 );

		btSelTodos.setToolTipText( "Selecionar Todos" );
		btGerarNF.setToolTipText( "Gerar NF" );
		btExcel.setToolTipText( "Exporta para formato Excel" );
		btSair.setToolTipText( "Sair" );

		// Both period fields start at the current day, so a first load lists only that day's sales
		// unless the user changes them.
		txtDatainiManut.setVlrDate( new Date() );
		txtDatafimManut.setVlrDate( new Date() );
		
		Container c = getContentPane();
		c.setLayout( new BorderLayout() );
		c.add(pnRod, BorderLayout.SOUTH);
		c.add(tpn, BorderLayout.CENTER);
		
		btSair.setPreferredSize( new Dimension(90, 40) );
		pnLegenda.setPreferredSize( new Dimension( 700, 40 ) );
		pnLegenda.setLayout( null );
		pnRod.setBorder( BorderFactory.createEtchedBorder() );
		pnRod.setPreferredSize( new Dimension( 500, 42 ) );
		pnRod.add( btSair, BorderLayout.EAST );
		pnRod.add( pnLegenda, BorderLayout.WEST );
		
		// Lookup on the client table: `txtCodCli` is the key and `txtRazCli` shows the name.
		// Loading a client fires `afterCarrega`, which reloads the grid.
		lcCli.add( new GuardaCampo( txtCodCli, "CodCli", "Cód.Cliente", (byte) 1, false ) );
		lcCli.add( new GuardaCampo( txtRazCli, "RazCli", "Razão Social do Cliente", (byte) -3, false ) );
		lcCli.montaSql( false, "CLIENTE", "VD" );
		lcCli.setQueryCommit(false);
		lcCli.setReadOnly(true);
		txtCodCli.setTabelaExterna( lcCli );
		txtCodCli.setFK(true);
		txtCodCli.setNomeCampo( "CodCli" );

		lcSitDoc.add( new GuardaCampo( txtCodSitDoc, "CodSitDoc", "Cód.Sit.", (byte) 1, false ) );
		lcSitDoc.add( new GuardaCampo( txtDescSitDoc, "DescSitDoc", "Descrição da situação do documento", (byte) -3, false ) );
		lcSitDoc.montaSql( false, "TABSITDOC", "SG" );
		lcSitDoc.setQueryCommit( false );
		lcSitDoc.setReadOnly( true );
		txtCodSitDoc.setTabelaExterna( lcSitDoc );
		txtCodSitDoc.setFK( true );
		txtCodSitDoc.setNomeCampo("CodSitDoc");

		lcTipoMov.add( new GuardaCampo( txtCodTipoMov, "CodTipoMov", "Cód.tp.mov.", (byte) 1, false ) );
		lcTipoMov.add( new GuardaCampo( txtDescTipoMov, "DescTipoMov", "Descrição do tipo de movimento", (byte) -3, false ) );
		// Limits the movement type lookup to types with `ESTIPOMOV` 'S' or `TIPOMOV` 'PV'/'DV'.
		// The type must also be open to all users (`TUSUTIPOMOV` 'S') or listed for the logged-in
		// user in `EQTIPOMOVUSU`. Company, branch and user are concatenated once here, so they
		// stay fixed for the life of this screen.
		lcTipoMov.setWhereAdic(	"( (ESTIPOMOV = 'S' OR TIPOMOV IN ('PV','DV')) AND "
								+ " ( TUSUTIPOMOV='S' OR" + "\tEXISTS (SELECT * FROM EQTIPOMOVUSU TU WHERE "
								+ "TU.CODEMP=EQTIPOMOV.CODEMP AND TU.CODFILIAL=EQTIPOMOV.CODFILIAL AND "
								+ "TU.CODTIPOMOV=EQTIPOMOV.CODTIPOMOV AND TU.CODEMPUS=" + Aplicativo.iCodEmp + " AND "
								+ "TU.CODFILIALUS=" + ListaCampos.getMasterFilial( "SGUSUARIO" ) + " AND TU.IDUSU='"
								+ Aplicativo.strUsuario + "') ) )" );
		lcTipoMov.montaSql( false, "TIPOMOV", "EQ" );
		lcTipoMov.setQueryCommit( false );
		lcTipoMov.setReadOnly( true );
		txtCodTipoMov.setTabelaExterna( lcTipoMov );
		txtCodTipoMov.setFK( true );
		txtCodTipoMov.setNomeCampo( "CodTipoMov" );

		lcSerie.add( new GuardaCampo( txtSerie, "Serie", "Série", (byte) 1, false ) );
		lcSerie.add( new GuardaCampo( txtCodDocFisc, "CodDocFisc", "Cod.Doc.Fisc", (byte) -3, false ) );
		lcSerie.montaSql( false, "SERIE", "LF" );
		lcSerie.setQueryCommit( false );
		lcSerie.setReadOnly( true );
		txtSerie.setTabelaExterna( lcSerie );
		txtSerie.setFK( true );
		txtSerie.setNomeCampo( "Serie" );

		// Montagem da lista de campos da tabela filtro 'Usuario'
		lcUsu.add( new GuardaCampo( txtIDUsu, "IDUsu", "ID Usuário", (byte) 1, false ) );
		lcUsu.add( new GuardaCampo( txtNomeUsu, "NomeUsu", "Nome do Usuário", (byte) -3, false ) );
		lcUsu.montaSql( false, "USUARIO", "SG" );
		lcUsu.setQueryCommit( false );
		lcUsu.setReadOnly( true );
		txtIDUsu.setTabelaExterna( lcUsu );
		txtIDUsu.setFK( true );
		txtIDUsu.setNomeCampo( "IdUsu" );
		
		// Single tab; the filter strip sits on top and the scrolling grid fills the rest.
		tpn.addTab( "Manutenção", pnManut );
		pnManut.add( pinManut, BorderLayout.NORTH );
		
		pnTabManut.add( spnManut, BorderLayout.CENTER );
		pnManut.add( pnTabManut, BorderLayout.CENTER );
		
		// Column order here defines the indexes that `EColTabVenda` ordinals refer to. The blank
		// first header is the tick column.
		tabManut.adicColuna( "" );
		tabManut.adicColuna( "St." );
		tabManut.adicColuna( "Filial" );
		tabManut.adicColuna( "Cod.Venda" );
		tabManut.adicColuna( "Cód.tp.mov." );
		tabManut.adicColuna( "Desc.Tipo de Movimento" );
		tabManut.adicColuna( "Cód.Cliente" );
		tabManut.adicColuna( "Razão Social do Cliente" );
		tabManut.adicColuna( "Sit." );
		tabManut.adicColuna( "Descrição Sit.Documento" );
		tabManut.adicColuna( "Série" );
		tabManut.adicColuna( "Nº Docto" );
		tabManut.adicColuna( "Chave NFe" );
		tabManut.adicColuna( "Dt.Emissão" );
		tabManut.adicColuna( "Dt.Entrada" );
		tabManut.adicColuna( "Vlr.Produtos" );
		tabManut.adicColuna( "% Desc." );
		tabManut.adicColuna( "Vlr.Desc." );
		tabManut.adicColuna( "Vlr.Desc.It." );
		tabManut.adicColuna( "Vlr.Venda" );
		tabManut.adicColuna( "Vlr.Base ICMS" );
		tabManut.adicColuna( "Vlr.ICMS" );
		tabManut.adicColuna( "Vlr.Isentas" );
		tabManut.adicColuna( "Vlr.Outras" );
		tabManut.adicColuna( "Vlr.Líquido" );
		tabManut.adicColuna( "Vlr.Frete" );
		tabManut.adicColuna( "Vlr.Adic." );
		tabManut.adicColuna( "Vlr.Base IPI" );
		tabManut.adicColuna( "Vlr.IPI" );
		tabManut.adicColuna( "Vlr.Base ICMS ST" );
		tabManut.adicColuna( "Vlr.ICMS ST" );
		tabManut.adicColuna( "Vlr.Base ISS" );
		tabManut.adicColuna( "Vlr.ISS" );
		tabManut.adicColuna( "Vlr.Aprox.Impostos" );
		tabManut.adicColuna( "Vlr.PIS" );
		tabManut.adicColuna( "Vlr.COFINS" );
		tabManut.adicColuna( "Vlr.PIS ST" );
		tabManut.adicColuna( "Vlr.COFINS ST" );
		tabManut.adicColuna( "Bloqueada?" );
		tabManut.adicColuna( "CNPJ Filial" );
		tabManut.adicColuna( "Cód.Doc.Fisc." );
		tabManut.adicColuna( "ID Usu.Ins." );

		// Widths follow the same ordinals; changing a column's position needs only the enum and
		// `adicColuna` order kept in step.
		tabManut.setTamColuna( 15, EColTabVenda.IMGSTATUS.ordinal() );
		tabManut.setTamColuna( 30, EColTabVenda.STATUS.ordinal() );
		tabManut.setTamColuna( 40, EColTabVenda.CODFILIAL.ordinal() );
		tabManut.setTamColuna( 80, EColTabVenda.CODVENDA.ordinal() );
		tabManut.setTamColuna( 80, EColTabVenda.CODTIPOMOV.ordinal() );
		tabManut.setTamColuna( 180, EColTabVenda.DESCTIPOMOV.ordinal() );
		tabManut.setTamColuna( 75, EColTabVenda.CODCLI.ordinal() );
		tabManut.setTamColuna( 270, EColTabVenda.RAZCLI.ordinal() );
		tabManut.setTamColuna( 45, EColTabVenda.CODSITDOC.ordinal() );
		tabManut.setTamColuna( 150, EColTabVenda.DESCSITDOC.ordinal() );
		tabManut.setTamColuna( 45, EColTabVenda.SERIE.ordinal() );
		tabManut.setTamColuna( 80, EColTabVenda.DOCVENDA.ordinal() );
		tabManut.setTamColuna( 330, EColTabVenda.CHAVENFECTE.ordinal() );
		tabManut.setTamColuna( 85, EColTabVenda.DTEMITVENDA.ordinal() );
		tabManut.setTamColuna( 85, EColTabVenda.DTSAIDAVENDA.ordinal() );
		tabManut.setTamColuna( 80, EColTabVenda.VLRPRODVENDA.ordinal() );
		tabManut.setTamColuna( 60, EColTabVenda.PERCDESCVENDA.ordinal() );
		tabManut.setTamColuna( 70, EColTabVenda.VLRDESCVENDA.ordinal() );
		tabManut.setTamColuna( 70, EColTabVenda.VLRDESCITVENDA.ordinal() );
		tabManut.setTamColuna( 80, EColTabVenda.VLRVENDA.ordinal() );
		tabManut.setTamColuna( 80, EColTabVenda.VLRBASEICMSVENDA.ordinal() );
		tabManut.setTamColuna( 70, EColTabVenda.VLRICMSVENDA.ordinal() );
		tabManut.setTamColuna( 80, EColTabVenda.VLRISENTASVENDA.ordinal() );
		tabManut.setTamColuna( 80, EColTabVenda.VLROUTRASVENDA.ordinal() );
		tabManut.setTamColuna( 80, EColTabVenda.VLRLIQVENDA.ordinal() );
		tabManut.setTamColuna( 70, EColTabVenda.VLRFRETEVENDA.ordinal() );
		tabManut.setTamColuna( 70, EColTabVenda.VLRADICVENDA.ordinal() );
		tabManut.setTamColuna( 80, EColTabVenda.VLRBASEIPIVENDA.ordinal() );
		tabManut.setTamColuna( 70, EColTabVenda.VLRIPIVENDA.ordinal() );
		tabManut.setTamColuna( 80, EColTabVenda.VLRBASEICMSSTVENDA.ordinal() );
		tabManut.setTamColuna( 70, EColTabVenda.VLRICMSSTVENDA.ordinal() );
		tabManut.setTamColuna( 80, EColTabVenda.VLRBASEISSVENDA.ordinal() );
		tabManut.setTamColuna( 70, EColTabVenda.VLRISSVENDA.ordinal() );
		tabManut.setTamColuna( 80, EColTabVenda.VLRAPROXIMPVENDA.ordinal() );
		tabManut.setTamColuna( 70, EColTabVenda.VLRPISVENDA.ordinal() );
		tabManut.setTamColuna( 70, EColTabVenda.VLRCOFINSVENDA.ordinal() );
		tabManut.setTamColuna( 70, EColTabVenda.VLRPISSTVENDA.ordinal() );
		tabManut.setTamColuna( 70, EColTabVenda.VLRCOFINSSTVENDA.ordinal() );
		tabManut.setTamColuna( 80, EColTabVenda.BLOQVENDA.ordinal() );
		tabManut.setTamColuna( 110, EColTabVenda.CNPJEMIT.ordinal() );
		tabManut.setTamColuna( 85, EColTabVenda.CODDOCFISC.ordinal() );
		tabManut.setTamColuna( 90, EColTabVenda.IDUSUINS.ordinal() );

		// `gerarNovaVenda` reads only the tick flag and the sale code from each row. Edits typed
		// into the editable cells therefore do not reach the generated sale.
		tabManut.setColunaEditavel( EColTabVenda.STATUS.ordinal(), false );
		tabManut.setColunaEditavel( EColTabVenda.CODFILIAL.ordinal(), false );
		tabManut.setColunaEditavel( EColTabVenda.CODVENDA.ordinal(), false );
		tabManut.setColunaEditavel( EColTabVenda.CODTIPOMOV.ordinal(), true );
		tabManut.setColunaEditavel( EColTabVenda.DESCTIPOMOV.ordinal(), false );
		tabManut.setColunaEditavel( EColTabVenda.CODCLI.ordinal(), true );
		tabManut.setColunaEditavel( EColTabVenda.RAZCLI.ordinal(), false );
		tabManut.setColunaEditavel( EColTabVenda.CODSITDOC.ordinal(), true );
		tabManut.setColunaEditavel( EColTabVenda.DESCSITDOC.ordinal(), false );
		tabManut.setColunaEditavel( EColTabVenda.SERIE.ordinal(), true );
		tabManut.setColunaEditavel( EColTabVenda.DOCVENDA.ordinal(), true );
		tabManut.setColunaEditavel( EColTabVenda.CHAVENFECTE.ordinal(), true );
		tabManut.setColunaEditavel( EColTabVenda.DTEMITVENDA.ordinal(), true );
		tabManut.setColunaEditavel( EColTabVenda.DTSAIDAVENDA.ordinal(), true );
		tabManut.setColunaEditavel( EColTabVenda.VLRPRODVENDA.ordinal(), true );
		tabManut.setColunaEditavel( EColTabVenda.PERCDESCVENDA.ordinal(), true );
		tabManut.setColunaEditavel( EColTabVenda.VLRDESCVENDA.ordinal(), true );
		tabManut.setColunaEditavel( EColTabVenda.VLRDESCITVENDA.ordinal(), true );
		tabManut.setColunaEditavel( EColTabVenda.VLRVENDA.ordinal(), true );
		tabManut.setColunaEditavel( EColTabVenda.VLRBASEICMSVENDA.ordinal(), true );
		tabManut.setColunaEditavel( EColTabVenda.VLRICMSVENDA.ordinal(), true );
		tabManut.setColunaEditavel( EColTabVenda.VLRISENTASVENDA.ordinal(), true );
		tabManut.setColunaEditavel( EColTabVenda.VLROUTRASVENDA.ordinal(), true );
		tabManut.setColunaEditavel( EColTabVenda.VLRLIQVENDA.ordinal(), true );
		tabManut.setColunaEditavel( EColTabVenda.VLRFRETEVENDA.ordinal(), true );
		tabManut.setColunaEditavel( EColTabVenda.VLRADICVENDA.ordinal(), true );
		tabManut.setColunaEditavel( EColTabVenda.VLRBASEIPIVENDA.ordinal(), true );
		tabManut.setColunaEditavel( EColTabVenda.VLRIPIVENDA.ordinal(), true );
		tabManut.setColunaEditavel( EColTabVenda.VLRBASEICMSSTVENDA.ordinal(), true );
		tabManut.setColunaEditavel( EColTabVenda.VLRICMSSTVENDA.ordinal(), true );
		tabManut.setColunaEditavel( EColTabVenda.VLRBASEISSVENDA.ordinal(), true );
		tabManut.setColunaEditavel( EColTabVenda.VLRISSVENDA.ordinal(), true );
		tabManut.setColunaEditavel( EColTabVenda.VLRAPROXIMPVENDA.ordinal(), true );
		tabManut.setColunaEditavel( EColTabVenda.VLRPISVENDA.ordinal(), true );
		tabManut.setColunaEditavel( EColTabVenda.VLRCOFINSVENDA.ordinal(), true );
		tabManut.setColunaEditavel( EColTabVenda.VLRPISSTVENDA.ordinal(), true );
		tabManut.setColunaEditavel( EColTabVenda.VLRCOFINSSTVENDA.ordinal(), true );
		tabManut.setColunaEditavel( EColTabVenda.BLOQVENDA.ordinal(), true );
		tabManut.setColunaEditavel( EColTabVenda.CNPJEMIT.ordinal(), false );
		tabManut.setColunaEditavel( EColTabVenda.CODDOCFISC.ordinal(), false );
		tabManut.setColunaEditavel( EColTabVenda.IDUSUINS.ordinal(), false );
		
		pinManut.adic( new JLabelPad( "Período" ), 7, 0, 250, 20 );
		pinManut.adic( txtDatainiManut, 7, 20, 100, 20 );
		pinManut.adic( new JLabelPad( "até", SwingConstants.CENTER ), 107, 20, 30, 20 );
		pinManut.adic( txtDatafimManut, 137, 20, 100, 20 );
		// Both period fields are required, and `validaPeriodo` also rejects short or reversed
		// dates before any query runs.
		txtDatainiManut.setRequerido( true );
		txtDatafimManut.setRequerido( true );

		pinManut.adic( new JLabelPad( "Cód.Cliente" ),  240, 0, 80, 20 );
		pinManut.adic( txtCodCli, 240, 20, 80, 20 );
		// Marked required here, and `gerarNovaVenda` also refuses to run with an empty client
		// code, because the new header takes its client from this field.
		txtCodCli.setRequerido( true );
		pinManut.adic( new JLabelPad( "Razão Social do Cliente" ), 323, 0, 282, 20 );
		pinManut.adic( txtRazCli, 323, 20, 282, 20 );

		pinManut.adic( new JLabelPad( "Cód.Tp.mov." ),  7, 40, 80, 20 );
		pinManut.adic( txtCodTipoMov, 7, 60, 80, 20 );
		pinManut.adic( new JLabelPad( "Descrição do Tipo de movimento" ), 90, 40, 215, 20 );
		pinManut.adic( txtDescTipoMov, 90, 60, 215, 20 );

		vValsData.addElement( "E" );
		vValsData.addElement( "M" );

		vLabsData.addElement( "Dt.Entrada" );
		vLabsData.addElement( "Dt.Emissão" );

		// Default `"M"` makes the first load filter and sort by emission date.
		rgData = new JRadioGroup<String, String>( 2, 1, vLabsData, vValsData );
		rgData.setVlrString( "M" );

		pinManut.adic( new JLabelPad( "Filtrar por:" ), 620, 0, 110, 20 );
		pinManut.adic( rgData, 620, 20, 110, 65 );
	
		pinManut.adic( btCarregaGridManut, 740, 0, 40, 40 );
		pinManut.adic( btGerarNF, 740, 40, 40, 40 );
		pinManut.adic( btSelTodos, 790, 0, 40, 40 );
		pinManut.adic( btExcel, 790, 40, 40, 40 );
		
		btSair.addActionListener(this);
		lcCli.addCarregaListener(this);
		
		btCarregaGridManut.addActionListener(this);
		btSelTodos.addActionListener(this);
		btGerarNF.addActionListener(this);
		
		btExcel.addActionListener(this);
		tpn.addChangeListener(this);
		
		// A double click on any cell ticks the selected row. A single click ticks it unless the
		// selected column is 1, the `STATUS` ordinal. Neither branch ever sets the flag back to
		// false.
		tabManut.addMouseListener( new MouseAdapter() {
			
			public void mouseClicked( MouseEvent mevt ) {

				if ((mevt.getSource() == tabManut) && (mevt.getClickCount() == 2 )) {
					
					tabManut.setValor( new Boolean(true), tabManut.getLinhaSel(), EColTabVenda.IMGSTATUS.ordinal() );
					bSelecionados = true;
				}
				else if ((mevt.getSource() == tabManut) && (mevt.getClickCount()==1)) {
					
					if (tabManut.getSelectedColumn() != 1) { // Marca a check-box quando o click for em qualquer coluna menos a de status.
						tabManut.setValor( new Boolean(true), tabManut.getLinhaSel(), EColTabVenda.IMGSTATUS.ordinal() );
						bSelecionados = true;						
					}
				}
			}

			public void mousePressed( MouseEvent mevt ) {	}

			public void mouseReleased( MouseEvent mevt ) { }

			public void mouseEntered( MouseEvent mevt ) { }

			public void mouseExited( MouseEvent mevt ) { }
			
		});
	}

	/**
	 * Rebuilds the grid from `VDVENDA` joined to client and branch. It validates the period,
	 * assembles the optional filters, clears the grid, runs the query and adds one row per record
	 * with the tick off. SQL errors are reported through `Funcoes.mensagemErro`, and any rows
	 * added before the failure stay in the grid.
	 */
	private void carregaGridManut() {
		
		PreparedStatement ps = null;
		ResultSet rs = null;
		StringBuffer sSQL = new StringBuffer();
		StringBuffer sWhereManut = new StringBuffer();
		StringBuffer sWhereStatus = new StringBuffer();

		// An invalid period returns before `limpa`, so the rows from the previous load stay on
		// screen.
		if (!validaPeriodo())
			return;

		// This fragment is appended after the base `WHERE`, so its two date placeholders become
		// parameters 3 and 4, after branch (1) and company (2). A new placeholder placed earlier
		// would shift every binding below.
		sWhereManut.append( " AND " );
		sWhereManut.append( rgData.getVlrString().equals("E") ? "V.DTSAIDAVENDA" : "V.DTEMITVENDA" );
		sWhereManut.append( " BETWEEN ? AND ? " );
		// Keeps only sales with no receivable item in status 'RP'. When no such item exists, the
		// subquery yields `NULL`, `COALESCE` turns it into 'R1' and the comparison holds. When one
		// exists, it returns 'RP', which differs from 'R1', so the sale is dropped.
		sWhereManut.append( "AND COALESCE( ( SELECT FIRST 1 ITR.STATUSITREC FROM FNITRECEBER ITR, FNRECEBER R " );
		sWhereManut.append( "WHERE " );
		sWhereManut.append( "ITR.CODREC=R.CODREC " );
		sWhereManut.append( "AND ITR.CODFILIAL=R.CODFILIAL " );
		sWhereManut.append( "AND ITR.CODEMP=R.CODEMP " );
		sWhereManut.append( "AND R.CODVENDA=V.CODVENDA " );
		sWhereManut.append( "AND R.CODFILIALVA=V.CODFILIAL " );
		sWhereManut.append( "AND R.CODEMPVA=V.CODEMP " );
		sWhereManut.append( "AND ITR.STATUSITREC='RP' ), 'R1' ) = 'R1' " );

		// Compared case-insensitively, with single quotes doubled, so an id typed as `ab'c`
		// becomes `'AB''C'` in the SQL.
		if (!"".equals(txtIDUsu.getVlrString().trim())) {
			
			sWhereManut.append( " AND UPPER(V.IDUSUINS)='" );
			sWhereManut.append( txtIDUsu.getVlrString().trim().toUpperCase().replace( "'", "''" ) );
			sWhereManut.append( "'" );
		}
		// Client and movement type codes come from integer fields and are appended as bare
		// numbers.
		if (!"".equals(txtCodCli.getVlrString().trim())) {
			
			sWhereManut.append( " AND V.CODCLI=" );
			sWhereManut.append( txtCodCli.getVlrString() );
		}
		if (!"".equals(txtCodTipoMov.getVlrString().trim())) {
			
			sWhereManut.append( " AND V.CODTIPOMOV=" );
			sWhereManut.append( txtCodTipoMov.getVlrString() );
		}
		try {
			
			// Cleared inside the `try`, before the query, so a failing query leaves the grid empty
			// rather than showing stale rows.
			tabManut.limpa();

			sSQL.append( "SELECT V.STATUSVENDA, V.CODFILIAL, V.CODCLI, C.RAZCLI, F.CNPJFILIAL, V.SERIE, V.CODTIPOMOV, " );
			sSQL.append( "V.CODVENDA, (SELECT M.DESCTIPOMOV FROM EQTIPOMOV M WHERE " );
			sSQL.append( "M.CODTIPOMOV = V.CODTIPOMOV AND M.CODFILIAL = V.CODFILIALTM AND M.CODEMP = V.CODEMPTM) " );
			sSQL.append( "AS DESCTIPOMOV, V.CODSITDOC, (SELECT FIRST 1 S.DESCSITDOC FROM SGTABSITDOC S WHERE " );
			sSQL.append( "RTRIM(S.CODSITDOC) = RTRIM(V.CODSITDOC)) AS DESCSITDOC, " );
			sSQL.append( "V.DOCVENDA, V.CHAVENFECTE, V.DTEMITVENDA, V.DTSAIDAVENDA, " );
			sSQL.append( "V.VLRPRODVENDA, V.PERCDESCVENDA, V.VLRDESCVENDA, V.VLRDESCITVENDA, V.VLRVENDA, " );
			sSQL.append( "V.VLRBASEICMSVENDA, V.VLRICMSVENDA, V.VLRISENTASVENDA, V.VLROUTRASVENDA, V.VLRLIQVENDA, " );
			sSQL.append( "V.VLRFRETEVENDA, V.VLRADICVENDA, V.VLRBASEIPIVENDA, V.VLRIPIVENDA, " );
			sSQL.append( "V.BLOQVENDA, V.VLRBASEICMSSTVENDA, V.IDUSUINS, " );
			sSQL.append( "V.VLRICMSSTVENDA, V.VLRBASEISSVENDA, V.VLRISSVENDA, V.VLRAPROXIMPVENDA, V.VLRPISVENDA, " );
			sSQL.append( "V.VLRCOFINSVENDA, V.VLRPISSTVENDA, V.VLRCOFINSSTVENDA, V.CODDOCFISC " );
			sSQL.append( "FROM VDVENDA V, VDCLIENTE C, SGFILIAL F " );
			sSQL.append( "WHERE V.CODFILIAL = ? AND V.CODEMP = ? " );
			sSQL.append( "AND C.CODCLI = V.CODCLI AND C.CODFILIAL = V.CODFILIALCL AND C.CODEMP = V.CODEMPCL " );
			sSQL.append( "AND F.CODEMP = V.CODEMP AND F.CODFILIAL = V.CODFILIAL " );
			// Base filter: sales of type 'V' only. `STATUSNFE` must not be 'N', and a `NULL`
			// `STATUSNFE` passes because `COALESCE` makes it ''. Statuses whose first character is
			// 'C' are excluded.
			sSQL.append( "AND V.TIPOVENDA = 'V' AND COALESCE( V.STATUSNFE,'') <> 'N' AND SUBSTR(V.STATUSVENDA,1,1)<>'C' " );
			sSQL.append( sWhereManut );
			sSQL.append( "ORDER BY " );
			// Sort key follows the same radio choice as the date filter, then document number and
			// series.
			sSQL.append( rgData.getVlrString().equals("E") ? "V.DTSAIDAVENDA, " : "V.DTEMITVENDA, " );
			sSQL.append( "V.DOCVENDA, V.SERIE" );
			
			ps = con.prepareStatement( sSQL.toString() );
			ps.setInt( 1, Aplicativo.iCodFilial );
			ps.setInt( 2, Aplicativo.iCodEmp );
			ps.setDate( 3, Funcoes.dateToSQLDate( dIniManut ) );
			ps.setDate( 4, Funcoes.dateToSQLDate( dFimManut ) );

			rs = ps.executeQuery();

			// `i` counts the rows added so far, so it is always the index of the row `adicLinha`
			// just created.
			for (int i=0; rs.next(); i++) {

				tabManut.adicLinha();

				// Column 0 is `IMGSTATUS`; each reload starts every row unticked.
				tabManut.setValor( new Boolean(false), i, 0 );
				tabManut.setValor( rs.getString("STATUSVENDA"), i, EColTabVenda.STATUS.ordinal() );
				tabManut.setValor( rs.getInt("CODFILIAL"), i, EColTabVenda.CODFILIAL.ordinal() );
				tabManut.setValor( rs.getInt("CODVENDA"), i, EColTabVenda.CODVENDA.ordinal() );
				tabManut.setValor( rs.getInt("CODCLI"), i, EColTabVenda.CODCLI.ordinal() );
				// Null strings become "" so no text cell holds `null`. `getInt` returns 0 for SQL
				// `NULL` under JDBC, so numeric key columns show 0 in that case.
				tabManut.setValor( (rs.getString("RAZCLI") != null ? rs.getString("RAZCLI") : ""), i, EColTabVenda.RAZCLI.ordinal() );
				tabManut.setValor( (rs.getString("SERIE") != null ? rs.getString("SERIE") : ""), i, EColTabVenda.SERIE.ordinal() );
				tabManut.setValor( rs.getInt("CODTIPOMOV"), i, EColTabVenda.CODTIPOMOV.ordinal() );
				tabManut.setValor( (rs.getString("DESCTIPOMOV") != null ? rs.getString("DESCTIPOMOV") : ""), i, EColTabVenda.DESCTIPOMOV.ordinal() );
				tabManut.setValor( (rs.getString("CODSITDOC") != null ? rs.getString("CODSITDOC") : ""), i, EColTabVenda.CODSITDOC.ordinal() );
				tabManut.setValor( (rs.getString("DESCSITDOC") != null ? rs.getString("DESCSITDOC") : ""), i, EColTabVenda.DESCSITDOC.ordinal() );				
				tabManut.setValor( rs.getInt("DOCVENDA"), i, EColTabVenda.DOCVENDA.ordinal() );
				tabManut.setValor( (rs.getString("CHAVENFECTE") != null ? rs.getString("CHAVENFECTE") : ""), i, EColTabVenda.CHAVENFECTE.ordinal() );
				// Dates and decimals are stored as formatted strings, which is also what the Excel
				// export writes.
				tabManut.setValor( Funcoes.sqlDateToStrDate(rs.getDate("DTEMITVENDA")), i, EColTabVenda.DTEMITVENDA.ordinal() );
				tabManut.setValor( Funcoes.sqlDateToStrDate(rs.getDate("DTSAIDAVENDA")), i, EColTabVenda.DTSAIDAVENDA.ordinal() );
				tabManut.setValor( Funcoes.bdToStr(rs.getBigDecimal("VLRPRODVENDA")), i, EColTabVenda.VLRPRODVENDA.ordinal() );
				tabManut.setValor( Funcoes.bdToStr(rs.getBigDecimal("PERCDESCVENDA")), i, EColTabVenda.PERCDESCVENDA.ordinal() );
				tabManut.setValor( Funcoes.bdToStr(rs.getBigDecimal("VLRDESCVENDA")), i, EColTabVenda.VLRDESCVENDA.ordinal() );
				tabManut.setValor( Funcoes.bdToStr(rs.getBigDecimal("VLRDESCITVENDA")), i, EColTabVenda.VLRDESCITVENDA.ordinal() );
				tabManut.setValor( Funcoes.bdToStr(rs.getBigDecimal("VLRVENDA")), i, EColTabVenda.VLRVENDA.ordinal() );
				tabManut.setValor( Funcoes.bdToStr(rs.getBigDecimal("VLRBASEICMSVENDA")), i, EColTabVenda.VLRBASEICMSVENDA.ordinal() );
				tabManut.setValor( Funcoes.bdToStr(rs.getBigDecimal("VLRICMSVENDA")), i, EColTabVenda.VLRICMSVENDA.ordinal() );
				tabManut.setValor( Funcoes.bdToStr(rs.getBigDecimal("VLRISENTASVENDA")), i, EColTabVenda.VLRISENTASVENDA.ordinal() );
				tabManut.setValor( Funcoes.bdToStr(rs.getBigDecimal("VLROUTRASVENDA")), i, EColTabVenda.VLROUTRASVENDA.ordinal() );
				tabManut.setValor( Funcoes.bdToStr(rs.getBigDecimal("VLRLIQVENDA")), i, EColTabVenda.VLRLIQVENDA.ordinal() );
				tabManut.setValor( Funcoes.bdToStr(rs.getBigDecimal("VLRFRETEVENDA")), i, EColTabVenda.VLRFRETEVENDA.ordinal() );
				tabManut.setValor( Funcoes.bdToStr(rs.getBigDecimal("VLRADICVENDA")), i, EColTabVenda.VLRADICVENDA.ordinal() );
				tabManut.setValor( Funcoes.bdToStr(rs.getBigDecimal("VLRBASEIPIVENDA")), i, EColTabVenda.VLRBASEIPIVENDA.ordinal() );
				tabManut.setValor( Funcoes.bdToStr(rs.getBigDecimal("VLRIPIVENDA")), i, EColTabVenda.VLRIPIVENDA.ordinal() );
				tabManut.setValor( (rs.getString("BLOQVENDA") != null ? rs.getString("BLOQVENDA") : ""), i, EColTabVenda.BLOQVENDA.ordinal() );
				tabManut.setValor( Funcoes.bdToStr(rs.getBigDecimal("VLRBASEICMSSTVENDA")), i, EColTabVenda.VLRBASEICMSSTVENDA.ordinal() );
				tabManut.setValor( Funcoes.bdToStr(rs.getBigDecimal("VLRICMSSTVENDA")), i, EColTabVenda.VLRICMSSTVENDA.ordinal() );
				tabManut.setValor( Funcoes.bdToStr(rs.getBigDecimal("VLRBASEISSVENDA")), i, EColTabVenda.VLRBASEISSVENDA.ordinal() );
				tabManut.setValor( Funcoes.bdToStr(rs.getBigDecimal("VLRISSVENDA")), i, EColTabVenda.VLRISSVENDA.ordinal() );
				tabManut.setValor( Funcoes.bdToStr(rs.getBigDecimal("VLRAPROXIMPVENDA")), i, EColTabVenda.VLRAPROXIMPVENDA.ordinal() );
				tabManut.setValor( Funcoes.bdToStr(rs.getBigDecimal("VLRPISVENDA")), i, EColTabVenda.VLRPISVENDA.ordinal() );
				tabManut.setValor( Funcoes.bdToStr(rs.getBigDecimal("VLRCOFINSVENDA")), i, EColTabVenda.VLRCOFINSVENDA.ordinal() );
				tabManut.setValor( Funcoes.bdToStr(rs.getBigDecimal("VLRPISSTVENDA")), i, EColTabVenda.VLRPISSTVENDA.ordinal() );
				tabManut.setValor( Funcoes.bdToStr(rs.getBigDecimal("VLRCOFINSSTVENDA")), i, EColTabVenda.VLRCOFINSSTVENDA.ordinal() );
				tabManut.setValor( (rs.getString("CNPJFILIAL") != null ? rs.getString("CNPJFILIAL") : ""), i, EColTabVenda.CNPJEMIT.ordinal() );
				tabManut.setValor( (rs.getString("CODDOCFISC") != null ? rs.getString("CODDOCFISC") : ""), i, EColTabVenda.CODDOCFISC.ordinal() );
				tabManut.setValor( (rs.getString("IDUSUINS") != null ? rs.getString("IDUSUINS") : ""), i, EColTabVenda.IDUSUINS.ordinal() );
			}

			rs.close();
			ps.close();

			// With auto-commit off, the read transaction is committed to release it.
			if (!con.getAutoCommit())
				con.commit();
		
		} catch(SQLException err) {
			
			Funcoes.mensagemErro( this, "Erro ao montar a tabela de Vendas!\n"+err.getMessage(),true, con, err );
			err.printStackTrace();
		}
	
		ps = null;
		rs = null;
		sSQL = null;
		sWhereManut = null;
		sWhereStatus = null;
		
		return;
	}

	/**
	 * Sets the flag to true on every row and shows the confirmation even when the grid is empty
	 * and the loop runs zero times.
	 */
	private void selecionarTodos() {
		
		try {
			
			for (int i=0; i<tabManut.getNumLinhas(); i++ ) {
				
				tabManut.setValor( new Boolean(true), i, EColTabVenda.IMGSTATUS.ordinal() );
			}
				
			bSelecionados = true;
			Funcoes.mensagemInforma( this, "Todas as linhas selecionadas! ");
			
		} catch (Exception err) {
			
			Funcoes.mensagemErro( this, "Erro ao selecionar registros!\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
		}
	}

	/**
	 * Merges the ticked sales into one new sale for the client in `txtCodCli`. It builds the `IN`
	 * list, reserves a sale code and a document number, and inserts the header with fixed plan,
	 * vendor, movement type, document code and series. It commits, copies the items, applies the
	 * `MsgSimplesNacional` step, then optionally deletes the sources and opens the new sale. Any
	 * exception is shown as one error message; steps already committed before it stay in the
	 * database.
	 */
	private void gerarNovaVenda() {

		if (txtCodCli.getVlrString().equals("")) {
			Funcoes.mensagemErro( this, "Cliente precisa ser informado!");
			txtCodCli.requestFocus();
			return;
		}

		StringBuffer sSQL = new StringBuffer(); 
		String sEmManut = "S";
		String sTipoVenda = "V";
		int ind = 1;
		boolean bPrimVez = true; 

		try {
			
			// Emptied first because the buffer is a field that still holds the fragment from the
			// previous run.
			sVendasSelec.delete( 0, sVendasSelec.length() );
			sVendasSelec.append(" AND IT.CODVENDA IN ( ");
			
			// `bPrimVez` stays true until the first ticked row, which is written without a leading
			// comma. With rows 12 and 15 ticked, the buffer ends up as `" AND IT.CODVENDA IN ( 12,
			// 15 ) "`.
			for (int i=0; i<tabManut.getNumLinhas(); i++ ) {
				
				ind=1;

				// The cast needs a Boolean in column 0; `carregaGridManut` and the click and
				// select-all handlers only ever store Boolean values there.
				if ((Boolean) tabManut.getValor( i, EColTabVenda.IMGSTATUS.ordinal() )) {
					
					Integer iCodVendaSelec = (Integer) tabManut.getValor( i, EColTabVenda.CODVENDA.ordinal() );
					if (bPrimVez) {
						
						sVendasSelec.append( iCodVendaSelec + "" );
						bPrimVez = false;
					}
					else {
						
						sVendasSelec.append( ", " +iCodVendaSelec);
					}
				}
			}
	
			sVendasSelec.append(" ) ");

			// Still true means no row was ticked. It returns before any code, number or insert is
			// consumed.
			if (bPrimVez) {
				Funcoes.mensagemInforma( this, "Nenhuma venda selecionada!" );
				return;
			}
		
			//Pega o ultimo código de venda
			int iCodVenda =	FuncoesVendas.getUltimoCodVenda( con ) + 1;
			
			// Maneira manual.
			String sCodDocFisc = "55";
			String sSerie = "1";
			
			// Pega o último Nº do documento.
			int iDocSerie = Funcoes.getUltDoctoSerie( con, sCodDocFisc, sSerie );
			// The counter is read, incremented and saved before the insert runs, so a failure in
			// the insert leaves the counter already advanced.
			iDocSerie++;
			
			// Atualiza o último Nº de documento.
			Funcoes.gravaUltDoctoSerie( con, sCodDocFisc, sSerie, iDocSerie );
	
			// Movement type of the new sale is fixed and independent of the movement type chosen
			// in the filter.
			int iCodTipoMov = 601;
			
			
			sSQL.replace( 0, sSQL.length(), "" );
			sSQL.append( "INSERT INTO VDVENDA " );
			sSQL.append( "( CODEMP, CODFILIAL, TIPOVENDA, CODVENDA, " );
			sSQL.append( "CODEMPPG, CODFILIALPG, CODPLANOPAG, " );
			sSQL.append( "CODEMPCL, CODFILIALCL, CODCLI, " ); 
			sSQL.append( "CODEMPTM, CODFILIALTM, CODTIPOMOV, " );
			sSQL.append( "CODEMPSE, CODFILIALSE, CODDOCFISC, SERIE, " ); 
			sSQL.append( "CODEMPVD, CODFILIALVD, CODVEND, " );
			sSQL.append( "DOCVENDA, STATUSVENDA, IMPNOTAVENDA, BLOQVENDA, " );
			sSQL.append( "DTEMITVENDA, HREMITVENDA, DTSAIDAVENDA, HRSAIDAVENDA, " );
			sSQL.append( "CODSITDOC, STATUSNFE, EMMANUT ) " );
			sSQL.append( "VALUES " );
			// 31 placeholders in groups that mirror the column list above. Each `ps.set` call
			// below must follow the same order, since `ind` advances by one per call.
			sSQL.append( "(?,?,?,?," );
			sSQL.append( "?,?,?," );
			sSQL.append( "?,?,?," );
			sSQL.append( "?,?,?," );
			sSQL.append( "?,?,?,?," );
			sSQL.append( "?,?,?," );
			sSQL.append( "?,?,?,?," );
			sSQL.append( "?,?,?,?," );
			sSQL.append( "?,?,?)" );
			
			PreparedStatement ps = con.prepareStatement( sSQL.toString() );
			
			ind = 1;
			ps.setInt( ind++, Aplicativo.iCodEmp );
			// Each reference is written as company, the branch that `getMasterFilial` returns for
			// the referenced table, and the code itself.
			ps.setInt( ind++, ListaCampos.getMasterFilial( "VDVENDA" ) );
			ps.setString( ind++, sTipoVenda );	// Tipo de Venda
			ps.setInt( ind++, iCodVenda );
			
			ps.setInt( ind++, Aplicativo.iCodEmp );
			ps.setInt( ind++, ListaCampos.getMasterFilial( "FNPLANOPAG" ) ); // Filial do plano de pagamento
			// Payment plan 1 and, further down, vendor 1 are always used for the merged sale.
			ps.setInt( ind++, 1 );	// Plano de pagamento.
			
			ps.setInt( ind++, Aplicativo.iCodEmp );
			ps.setInt( ind++, ListaCampos.getMasterFilial( "VDCLIENTE" ) );
			ps.setInt( ind++, txtCodCli.getVlrInteger() );
			
			ps.setInt( ind++, Aplicativo.iCodEmp );
			ps.setInt( ind++, ListaCampos.getMasterFilial( "EQTIPOMOV" ) );
			ps.setInt( ind++, iCodTipoMov );
			
			ps.setInt( ind++, Aplicativo.iCodEmp );
			ps.setInt( ind++, ListaCampos.getMasterFilial( "LFSERIE" ) );
			ps.setString( ind++, sCodDocFisc );
			ps.setString( ind++, sSerie );
			
			ps.setInt( ind++, Aplicativo.iCodEmp );
			ps.setInt( ind++, ListaCampos.getMasterFilial( "VDVENDEDOR" ) );
			ps.setInt( ind++, 1 );	// Codvend
			
			ps.setInt( ind++, iDocSerie ); 	// Docvenda
			ps.setString( ind++, "*" );
			ps.setString( ind++, "N" );
			ps.setString( ind++, "N" );
			
			// Emission and exit date and time are both set to the current moment.
			ps.setDate( ind++, Funcoes.dateToSQLDate( new Date( System.currentTimeMillis() ) ) );
			ps.setTime( ind++, Funcoes.dateToSQLTime( new Date( System.currentTimeMillis() ) ) );
			ps.setDate( ind++, Funcoes.dateToSQLDate( new Date( System.currentTimeMillis() ) ) );
			ps.setTime( ind++, Funcoes.dateToSQLTime( new Date( System.currentTimeMillis() ) ) );
			
			ps.setString( ind++, "00" ); // CodSitDoc
			ps.setString( ind++, "" ); // StatusNfe
			ps.setString( ind++, "N" ); // EmManutencao
			
			ps.executeUpdate();
			ps.close();

			// The header is committed before the items are copied, so a failure in
			// `inserirItensVendas` or later leaves the new header in the database.
			if (!con.getAutoCommit()) {
				con.commit();
			}
			
			// Items are copied from every sale listed in the `IN` fragment, which targets the
			// alias `IT` inside the query `inserirItensVendas` builds.
			FuncoesVendas.inserirItensVendas( sTipoVenda, iCodVenda, sVendasSelec.toString() );
			MsgSimplesNacional.aplicaNaVenda( con, iCodVenda );
			
			// Deletion runs before the reload below because the reload resets every tick, which
			// would lose the selection. Only ticked rows are passed to `excluirVenda`.
			if ( Funcoes.mensagemConfirma( null, "Deseja apagar a(s) Venda(s) selecionada(s)?", "S" ) == JOptionPane.OK_OPTION ) {
				for (int i=0; i<tabManut.getNumLinhas(); i++ ) {
					
					ind=1;

					if ((Boolean) tabManut.getValor( i, EColTabVenda.IMGSTATUS.ordinal() )) {
						
						Integer iCodVendaSelec = (Integer) tabManut.getValor( i, EColTabVenda.CODVENDA.ordinal() );
						FuncoesVendas.excluirVenda( con, sTipoVenda, iCodVendaSelec, "S" );
					}
				}
			}
			// The refresh removes deleted sales from the grid and clears all ticks.
			carregaGridManut();
				
			// On confirmation, the sale editor is registered with the main window first and then
			// loaded with the new sale code.
			if ( Funcoes.mensagemConfirma( null, "Venda '" + iCodVenda + "' gerada com sucesso!!!\n\n" + "Deseja edita-la?" )==JOptionPane.OK_OPTION ) {
				
				EVendaNFeNFCe tela = new EVendaNFeNFCe(); 
				fPrim.criatela( "Venda", tela, con );
				tela.exec(iCodVenda);
			}
			
		} catch (Exception err) {
			
			Funcoes.mensagemErro( this, "Erro ao aglutinar Vendas!\n" + err.getMessage(),true, con, err );
			err.printStackTrace();			
		}
	}
	
	/**
	 * Returns true and stores both dates only when both fields hold at least ten characters and
	 * the end date is not before the start. Equal dates pass because only `before` is tested.
	 */
	private boolean validaPeriodo() {

		boolean bRetorno = false;

		if (txtDatainiManut.getText().trim().length() < 10) {
			
			Funcoes.mensagemInforma( this, "Data inicial inválida!" );
		}
		else if (txtDatafimManut.getText().trim().length() < 10) {
			
			Funcoes.mensagemInforma( this, "Data final inválida!" );		
		}
		else if (txtDatafimManut.getVlrDate().before( txtDatainiManut.getVlrDate() ) ) {
			
			Funcoes.mensagemInforma( this, "Data inicial maior que a data final!" );
		}
		else {
			
			dIniManut = txtDatainiManut.getVlrDate();
			dFimManut = txtDatafimManut.getVlrDate();
			bRetorno = true;
		}

		return bRetorno;
	}
	
	/**
	 * Dispatches on the event source. Export writes the grid's current rows, including ticks and
	 * any edited cells, to the fixed file name.
	 */
	@Override
	public void actionPerformed( ActionEvent evt ) {
		
		if (evt.getSource() == btSair) {
			
			dispose();
		}
		else if (evt.getSource() == btSelTodos) {
		
			selecionarTodos();
		}
		else if (evt.getSource() == btGerarNF) {
	
			gerarNovaVenda();
		}
		else if (evt.getSource() == btCarregaGridManut) {
		
			carregaGridManut();
		}
		else if (evt.getSource() == btExcel) {
			Funcoes.geraTabToExcel( "ConvPedEmVenda.xls", tabManut, "N" );
		}
	}

	@Override
	public void beforeCarrega(CarregaEvent cevt) {
		
	}

	/**
	 * Only the client lookup triggers a reload; loading other lookups does not refresh the grid.
	 */
	@Override
	public void afterCarrega(CarregaEvent cevt) {
		if (cevt.getListaCampos() == lcCli) {
			
			carregaGridManut();
		}
	}

	@Override
	public void stateChanged( ChangeEvent cevt ) {
		
	}

	/**
	 * Hands the connection to the base screen and the lookups, then preloads movement type 501
	 * into the filter. Until the user clears or changes it, each load therefore also filters
	 * `V.CODTIPOMOV=501`.
	 */
	@Override
	public void setConexao( Connection cn ) {
		
		super.setConexao( cn );
		lcCli.setConexao( cn );
		lcTipoMov.setConexao( cn );
		lcSitDoc.setConexao(cn);	
		lcSerie.setConexao( cn );		
		lcUsu.setConexao(cn);
		txtCodTipoMov.setVlrInteger( 501 );
		lcTipoMov.carregaDados();
	}

	@Override
	public void keyPressed( KeyEvent kevt ) { }

	@Override
	public void keyReleased( KeyEvent kevt ) { }

	@Override
	public void keyTyped( KeyEvent kevt ) { }

}
