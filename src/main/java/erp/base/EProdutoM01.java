/*
 * Builds and runs an advanced product registration form over the PRODUTO table, laid out on five
 * tabs: general data, values and stock, taxation, full description and photos. The constructor
 * sets up lookup lists for currency, unit, fiscal class, brand, group, warehouse, genre, line and
 * delivery time, and registers listeners. The form is only laid out once setConexao runs, because
 * montaTela needs the preferences array and creates the description and barcode fields itself. The
 * taxation tab offers browser searches and a background AI query; the NCM it suggests is matched
 * against active fiscal classes. The chosen class is written into the record by
 * receberClassificacaoFiscal, and loading it refreshes the genre code through afterCarrega.
 */
package erp.base;

import erp.fiscal.AssistenteTribMultiIA;
import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.ETabDados;
import erp.telas.TObservacao;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.net.URI;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.LinkedHashMap;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.freedom.acao.CarregaEvent;
import org.freedom.acao.CarregaListener;
import org.freedom.acao.CheckBoxEvent;
import org.freedom.acao.CheckBoxListener;
import org.freedom.acao.EditEvent;
import org.freedom.acao.EditListener;
import org.freedom.acao.InsertEvent;
import org.freedom.acao.InsertListener;
import org.freedom.acao.PostEvent;
import org.freedom.acao.PostListener;
import org.freedom.acao.Processo;
import org.freedom.acao.RadioGroupEvent;
import org.freedom.acao.RadioGroupListener;
import org.freedom.bmps.Icone;
import org.freedom.componentes.GuardaCampo;
import org.freedom.componentes.JCheckBoxPad;
import org.freedom.componentes.JComboBoxPad;
import org.freedom.componentes.JLabelPad;
import org.freedom.componentes.JPanelPad;
import org.freedom.componentes.JRadioGroup;
import org.freedom.componentes.JTextAreaPad;
import org.freedom.componentes.JTextFieldFK;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;
import org.freedom.componentes.ProcessoSec;

/**
 * The form extends the data-entry frame whose main list is lcCampos and listens to its own
 * controls and lists; several listener methods below are implemented with empty bodies.
 */
public class EProdutoM01 extends ETabDados implements CheckBoxListener, EditListener, InsertListener, ChangeListener, ActionListener, CarregaListener, RadioGroupListener, PostListener, FocusListener {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Each constant's ordinal indexes sPrefs, so the enum order and the array slots must stay
	 * aligned; montaTela reads only the TAMDESPROD and TIPOCODBAR slots.
	 */
	private static enum eprefs {
		CODMOEDA,
		PEPSPROD,
		TIPOCODBAR,
		CODEANEMP,
		CODPAISEMP,
		TAMDESPROD,
		METROLINEAR,
		BLOQEDITDESC,
		BLOQEDITPRC,
		USATELAMEDICAM,
		CODALMOX,
		CODUNID,
		CODFISC,
		CODMARCA,
		CODGRUP,
		CODLINHAPROD
	};
	
	private int casasDec = Aplicativo.casasDec;
	
	private int casasDecFin = Aplicativo.casasDecFin;
	
	/**
	 * Decimal places for the average and PEPS cost fields, fixed at 5 instead of being taken from
	 * the application settings as casasDec and casasDecFin are; for example, a cost shows as
	 * 12.34567.
	 */
	private int casasDecCusto = 5;

	private JPanelPad pinGeral = new JPanelPad( 730, 480 );	
	
	private JPanelPad pinValoresEstoque = new JPanelPad( 730, 480 );

	private JPanelPad pinTributacao = new JPanelPad( 730, 480 );

	private JPanelPad pnMedicamenros = new JPanelPad( JPanelPad.TP_JPANEL, new BorderLayout() );

	private JPanelPad pnDesc = new JPanelPad( JPanelPad.TP_JPANEL, new GridLayout( 1, 1 ) );

	private JPanelPad pinFotos = new JPanelPad( 730, 480 );

	private PainelFotos painelFotos = null;

	private JTextFieldPad txtCodProd = new JTextFieldPad( 4, 10, 0 );

	private JTextFieldPad txtRefProd = new JTextFieldPad( 0, 20, 0 );

	private JTextFieldPad txtCodMoeda = new JTextFieldPad( 0, 4, 0 );
	
	private JTextFieldPad txtCodUnid = new JTextFieldPad( 0, 14, 0 );
	
	private JTextFieldPad txtCodFisc = new JTextFieldPad( 0, 13, 0 );

	private JTextFieldPad txtCodMarca = new JTextFieldPad( 0, 8, 0);

	private JTextFieldPad txtCodGrup = new JTextFieldPad( 0, 14, 0);
		
	private JTextFieldPad txtCodAlmox = new JTextFieldPad( 4, 8, 0);

	/**
	 * Created in montaTela, with a width chosen by the TAMDESPROD preference; it is null before
	 * setConexao, so the photo title, the searches and the AI query all assume the screen has
	 * already been built.
	 */
	private JTextFieldPad txtDescProd = null;

	private JTextFieldPad txtDescAuxProd = new JTextFieldPad( 0, 40, 0 );
	
	/**
	 * Also created in montaTela, with a width chosen by the TIPOCODBAR preference.
	 */
	private JTextFieldPad txtCodBarProd = null;

	private JTextFieldPad txtCodFabProd = new JTextFieldPad( 0, 30, 0 );
	
	private JTextFieldPad txtCodLinhaProd = new JTextFieldPad( 4, 5, 0 );
	
	private JTextFieldPad txtLocalProd = new JTextFieldPad( 0, 15, 0 );

	private JTextFieldPad txtComisProd = new JTextFieldPad( 8, 6, casasDecFin );
	
	private JTextFieldPad txtPesoLiqProd = new JTextFieldPad( 8, 15, 3 );
	
	private JTextFieldPad txtPesoBrutProd = new JTextFieldPad( 8, 15, 3 );
	
	private JTextFieldPad txtQtdMinProd = new JTextFieldPad( 8, 15, casasDec );
	
	private JTextFieldPad txtQtdMaxProd = new JTextFieldPad( 8, 15, casasDec );
		
	private JTextFieldPad txtCustoMPMProd = new JTextFieldPad( 8, 15, casasDecCusto );

	private JTextFieldPad txtCustoPEPSProd = new JTextFieldPad( 8, 15, casasDecCusto );
		
	private JTextFieldPad txtDtUltCpProd = new JTextFieldPad( 1, 10, casasDec );
	
	private JTextFieldPad txtPrecoBaseProd = new JTextFieldPad( 8, 15, casasDecFin );

	private JTextFieldPad txtPrecoAtacProd = new JTextFieldPad( 8, 15, casasDecFin);

	private JTextFieldPad txtPrecoPromProd = new JTextFieldPad( 8, 15, casasDecFin);

	private JTextFieldPad txtPrecoAux01 = new JTextFieldPad( 8, 15, casasDecFin);
	
	private JTextFieldPad txtPrecoAux02 = new JTextFieldPad( 8, 15, casasDecFin);

	private JTextFieldPad txtPrecoAux03 = new JTextFieldPad( 8, 15, casasDecFin);
	
	private JTextFieldPad txtPrecoAux04 = new JTextFieldPad( 8, 15, casasDecFin);

	private JTextFieldPad txtCodLote = new JTextFieldPad( 0, 20, 0);
	
	private JTextFieldPad txtDiniLote = new JTextFieldPad( 1, 10, 0);

	private JTextFieldPad txtVenctoLote = new JTextFieldPad( 1, 10, 0);
	
	private JTextFieldPad txtCodGenProd = new JTextFieldPad( 4, 4, 0 );
	
	private JTextFieldPad txtCodProdImpSintegra = new JTextFieldPad( 0, 14, 0 );
	
	private JTextFieldPad txtPrazoEnt = new JTextFieldPad( 4, 8, 0 ); 
		
	private JTextFieldFK txtDescLinhaProd = new JTextFieldFK( 0, 50, 0 );
	
	private JTextFieldFK txtDescMoeda = new JTextFieldFK( 0, 20, 0 );

	private JTextFieldFK txtDescUnid = new JTextFieldFK( 0, 60, 0 );
	
	private JTextFieldFK txtDescFisc = new JTextFieldFK( 0, 50, 0 );
	
	private JTextFieldFK txtDescMarca = new JTextFieldFK( 0, 40, 0 );

	private JTextFieldFK txtDescGrup = new JTextFieldFK( 0, 50, 0 );

	private JTextFieldFK txtDescAlmox = new JTextFieldFK( 0, 40, 0 );
	
	private JTextFieldFK txtDescGenProd = new JTextFieldFK( 0, 120, 0 );
	
	private JTextFieldFK txtDescPrazoEnt = new JTextFieldFK( 0, 50, 0 );
	
	private JTextFieldFK txtDias = new JTextFieldFK( 4, 5, 0 );
		
	private JTextFieldFK txtIdUsuAlt = new JTextFieldFK( 0, 10, 0 );
	
	private JTextFieldFK txtDtAlt = new JTextFieldFK( 1, 10, 0 );
	
	/**
	 * vLabsTipo and vValsTipo are parallel: the label at index i is shown for the stored value at
	 * index i, so both vectors must gain entries in the same order.
	 */
	private Vector<String> vLabsTipo = new Vector<String>();
	
	private Vector<String> vValsTipo = new Vector<String>();
	
	/**
	 * Same parallel layout for the purchase/sale radio group; vLabsFCP and vValsFCP follow it for
	 * the FCP group.
	 */
	private Vector<String> vLabsCV = new Vector<String>();
	
	private Vector<String> vValsCV = new Vector<String>();

	private Vector<String> vLabsFCP = new Vector<String>();

	private Vector<String> vValsFCP = new Vector<String>();
	
	private JComboBoxPad cbTipoProd = null;

	private JRadioGroup<?, ?> rgCV = null;

	private JRadioGroup<?, ?> rgFCP = null;
	
	private JCheckBoxPad cbLote = null;

	private JCheckBoxPad cbAtivo = null;
	
	private JCheckBoxPad cbVerif = null;
	
	private JCheckBoxPad cbRMA = null;
	
	private JCheckBoxPad cbAdicPDV = null;
	
	private JCheckBoxPad cbEdtPrcVenda = null;
	
	private JCheckBoxPad cbBalanca = null;
	
	private JCheckBoxPad cbSomPedProd = null;
	
	/**
	 * Read-only lookup lists configured in the constructor; each fills the description field
	 * placed beside its code field.
	 */
	private ListaCampos lcMoeda = new ListaCampos( this, "MA" ); 

	private ListaCampos lcUnid = new ListaCampos( this, "UD" );
	
	private ListaCampos lcFisc = new ListaCampos( this, "FC" );
	
	private ListaCampos lcMarca = new ListaCampos( this, "MC" );

	private ListaCampos lcGrup = new ListaCampos( this, "GP" );
		
	private ListaCampos lcAlmox = new ListaCampos( this, "AX" );
	
	private ListaCampos lcTabGenProd = new ListaCampos( this, "TG" );
	
	private ListaCampos lcLinhaProd = new ListaCampos( this, "LP" );
		
	private ListaCampos lcPrazoEnt = new ListaCampos( this, "PE" );
	
	/**
	 * Lot list with no fields configured here; valorAlterado only toggles its read-only flag
	 * together with the Lote checkbox.
	 */
	private ListaCampos lcLote = new ListaCampos( this );
	
	private JTextAreaPad txaDescComp = new JTextAreaPad();
	
	private JScrollPane spnDesc = new JScrollPane( txaDescComp );
	
	private JButton btExp = new JButton( "Exportar", Icone.novo( "btExportar.gif" ) );

	private JButton btCodBar = new JButton( "", Icone.novo( "btCodBar.gif" ) );
	
	private JButton btCodBarBalanca = new JButton( "", Icone.novo( "btCodBar.gif" ) );
	
	private JButton btClassFiscal = new JButton( "Consultar C. Fiscal", Icone.novo( "btPesquisa.gif" ) );

	private JButton btPesqNCM = new JButton("Buscar Tabela NCM", Icone.novo("btConsultNCM.png"));
		
	private JButton btPesqCosmosNCM = new JButton("Pesquisar Web (Cosmos)", Icone.novo("btConsultNCM.png"));
		
	private JButton btAnaliseTrib = new JButton( "Análise Tributária Inteligente (IA)", Icone.novo("btAnaliseTribProd.png") );
	
	/**
	 * Preference values indexed by eprefs ordinal; assigned in setConexao before montaTela reads
	 * them.
	 */
	private String[] sPrefs = null;
	
	private String sTitPrecoAux01, sTitPrecoAux02, sTitPrecoAux03, sTitPrecoAux04 = "";

	/**
	 * Passed, together with sLEY_SELECIONADA, as the first two arguments of
	 * AssistenteTribMultiIA.consultarTributacao.
	 */
	private String provedorIA = "";
		
	private String sLEY_SELECIONADA = "";

	private int iQtdCarCodBar = 0;

	/**
	 * Sets up everything that does not need the database: tabs, lookup lists, option vectors,
	 * checkbox defaults and listeners. Field placement waits for montaTela, which setConexao
	 * calls.
	 */
	public EProdutoM01() {

		super();

		setTitulo( "Cadastro de Produtos - Avançado" );

		setAtribos( 1, 1, 780, 620 );

		// The order of these calls fixes the tab indexes that stateChanged tests: 0 Geral, 1
		// Valores e Estoque, 2 Tributação.
		adicTab( "Geral", pinGeral );
		adicTab( "Valores e Estoque", pinValoresEstoque );
		adicTab( "Tributação", pinTributacao );
		adicTab( "Descrição completa", pnDesc );
		adicTab( "Fotos", pinFotos );
		

		lcCampos.addInsertListener( this );
		lcCampos.addCarregaListener( this );
		// The form listens to lcFisc loads so that afterCarrega can derive the genre code from the
		// fiscal class code.
		lcFisc.addCarregaListener(this);
		
		/*****************
		 * MOEDA *
		 *****************/

		lcMoeda.add( new GuardaCampo( txtCodMoeda, "CodMoeda", "Cód.Moeda", (byte) 1, true ) );
		// Each lookup follows the same pattern: key field first and description second, then
		// montaSql builds the query for the named table and prefix, and the list is made read-only
		// without committing after queries. Finally, setTabelaExterna ties the code field to the
		// list.
		lcMoeda.add( new GuardaCampo( txtDescMoeda, "SingMoeda", "Descrição da Moeda", (byte) -3, false ) );
		lcMoeda.montaSql( false, "MOEDA", "FN" );
		lcMoeda.setReadOnly( true );
		lcMoeda.setQueryCommit( false );
		txtCodMoeda.setTabelaExterna( lcMoeda );
		
		/*****************
		 * UNIDADE *
		 *****************/

		lcUnid.add( new GuardaCampo( txtCodUnid, "CodUnid", "Cód.Unid.", (byte) 1, true ) );
		lcUnid.add( new GuardaCampo( txtDescUnid, "DescUnid", "Descrição da Unidade", (byte) -3, false ) );
		lcUnid.montaSql( false, "UNIDADE", "EQ" );
		lcUnid.setReadOnly( true );
		lcUnid.setQueryCommit( false );
		txtCodUnid.setTabelaExterna( lcUnid );
		
		/*****************
		 * MARCA *
		 *****************/

		lcMarca.add( new GuardaCampo( txtCodMarca, "CodMarca", "Cód.Marca", (byte) 1, true ) );
		lcMarca.add( new GuardaCampo( txtDescMarca, "DescMarca", "Descrição da Marca", (byte) -3, false ) );
		lcMarca.montaSql( false, "MARCA", "EQ" );
		lcMarca.setReadOnly( true );
		lcMarca.setQueryCommit( false );
		txtCodMarca.setTabelaExterna( lcMarca );
		
		/*****************
		 * FISCAIS *
		 *****************/
		
		lcFisc.add( new GuardaCampo( txtCodFisc, "CodFisc", "Cód.C.fisc.", (byte) 1, true ) );
		lcFisc.add( new GuardaCampo( txtDescFisc, "DescFisc", "Descrição da Classificação fiscal", (byte) -3, false ) );
		// Only active fiscal classes can be looked up, the same ATIVOFISC='S' filter that the AI
		// query in sugerirTributacaoIA applies.
		lcFisc.setWhereAdic("ATIVOFISC = 'S' ");
		lcFisc.montaSql( false, "CLFISCAL", "LF" );
		lcFisc.setReadOnly( true );
		lcFisc.setQueryCommit( false );
		txtCodFisc.setTabelaExterna( lcFisc );
		
		/*****************
		 * GRUPO *
		 *****************/

		lcGrup.add( new GuardaCampo( txtCodGrup, "CodGrup", "Cód.Grupo", (byte) 1, true ) );
		lcGrup.add( new GuardaCampo( txtDescGrup, "DescGrup", "Descrição do Grupo", (byte) -3, false ) );
		lcGrup.montaSql( false, "GRUPO", "EQ" );
		lcGrup.setReadOnly( true );
		lcGrup.setQueryCommit( false );
		txtCodGrup.setTabelaExterna( lcGrup );
		
		/*****************
		 * ALMOX *
		 *****************/

		lcAlmox.add( new GuardaCampo( txtCodAlmox, "CodAlmox", "Cód.Almox.", (byte) 1, true ) );
		lcAlmox.add( new GuardaCampo( txtDescAlmox, "DescAlmox", "Descrição do Almoxarifado", (byte) -3, false ) );
		lcAlmox.montaSql( false, "ALMOX", "EQ" );
		lcAlmox.setReadOnly( true );
		lcAlmox.setQueryCommit( false );
		txtCodAlmox.setTabelaExterna( lcAlmox );
		
		/*****************
		 * GENPROD *
		 *****************/

		lcTabGenProd.add( new GuardaCampo( txtCodGenProd, "CodGenProd", "Cód.Gên.", (byte) 1, true ) );
		lcTabGenProd.add( new GuardaCampo( txtDescGenProd, "DescGenProd", "Descrição do Gênero", (byte) -3, false ) );
		lcTabGenProd.montaSql( false, "TABGENPROD", "EQ" );
		lcTabGenProd.setReadOnly( true );
		lcTabGenProd.setQueryCommit( false );
		txtCodGenProd.setTabelaExterna( lcTabGenProd );

		/*****************
		 * LINHA *
		 *****************/

		lcLinhaProd.add( new GuardaCampo( txtCodLinhaProd, "CodLinha", "Cód.Linha", (byte) 1, true ) );
		lcLinhaProd.add( new GuardaCampo( txtDescLinhaProd, "DescLinha", "Descrição da Linha", (byte) -3, false ) );
		lcLinhaProd.montaSql( false, "LINHAPROD", "EQ" );
		lcLinhaProd.setReadOnly( true );
		lcLinhaProd.setQueryCommit( false );
		txtCodLinhaProd.setTabelaExterna( lcLinhaProd );
		// The line code is also marked as a foreign-key field with the column name CodLinha,
		// matching the key field declared in lcLinhaProd.
		txtCodLinhaProd.setFK( true );
		txtCodLinhaProd.setNomeCampo( "CodLinha" );
		
		/*****************
		 * PRAZOENT *
		 *****************/

		lcPrazoEnt.add( new GuardaCampo( txtPrazoEnt, "CodPE", "Prazo para entrega", (byte) 1, false ) );
		lcPrazoEnt.add( new GuardaCampo( txtDescPrazoEnt, "DescPE", "Descrição do prazo de entrega", (byte) -3, false ) );
		lcPrazoEnt.add( new GuardaCampo( txtDias, "DiasPE", "Nº de dias", (byte) -3, false ) );
		lcPrazoEnt.montaSql( false, "PRAZOENT", "VD" );
		lcPrazoEnt.setReadOnly( true );
		lcPrazoEnt.setQueryCommit( false );
		txtPrazoEnt.setTabelaExterna( lcPrazoEnt );

		// Sixteen stored codes with the default P; the combo stores the code and shows the label
		// at the same position, so index 4 stores M and shows Mat.prima.
		vValsTipo.addElement( "P" );
		vValsTipo.addElement( "S" );
		vValsTipo.addElement( "T" );
		vValsTipo.addElement( "F" );
		vValsTipo.addElement( "M" );
		vValsTipo.addElement( "N" );
		vValsTipo.addElement( "E" );
		vValsTipo.addElement( "O" );
		vValsTipo.addElement( "C" );
		vValsTipo.addElement( "V" );
		vValsTipo.addElement( "Q" );
		vValsTipo.addElement( "I" );
		vValsTipo.addElement( "L" );
		vValsTipo.addElement( "D" );
		vValsTipo.addElement( "B" );
		vValsTipo.addElement( "R" );

		vLabsTipo.addElement( "Comércio" );
		vLabsTipo.addElement( "Serviço" );
		vLabsTipo.addElement( "Terceiro" );
		vLabsTipo.addElement( "Fabricação" );
		vLabsTipo.addElement( "Mat.prima" );
		vLabsTipo.addElement( "Mat.prima/Com." );
		vLabsTipo.addElement( "Embalagem" );
		vLabsTipo.addElement( "Patrimônio" );
		vLabsTipo.addElement( "Consumo" );
		vLabsTipo.addElement( "Manut.Veículo" );
		vLabsTipo.addElement( "Manut.Equipamentos" );
		vLabsTipo.addElement( "Manut.Imóveis" );
		vLabsTipo.addElement( "Mat.Escritório" );
		vLabsTipo.addElement( "Desp.Diversas" );
		vLabsTipo.addElement( "Bonif./Brinde" );
		vLabsTipo.addElement( "Perda" );

		cbTipoProd = new JComboBoxPad( vLabsTipo, vValsTipo, 0, 1, 0 );
		cbTipoProd.setVlrString( "P" );
		cbTipoProd.setMaximumRowCount( 15 ); // Define a quantidade máxima de itens visíveis
		
		vValsCV.addElement( "A" );
		vValsCV.addElement( "C" );
		vValsCV.addElement( "V" );
		vValsCV.addElement( "N" );

		vLabsCV.addElement( "Ambos" );
		vLabsCV.addElement( "Compra" );
		vLabsCV.addElement( "Venda" );
		vLabsCV.addElement( "Nenhum" );

		// Two rows by two columns hold the four destination options; the default is V, shown as
		// Venda.
		rgCV = new JRadioGroup<String, String>( 2, 2, vLabsCV, vValsCV );
		rgCV.setVlrString("V");
		
		vValsFCP.addElement( "C" );
		vValsFCP.addElement( "S" );
		vValsFCP.addElement( "N" );

		vLabsFCP.addElement( "Classif." );
		vLabsFCP.addElement( "Incide" );
		vLabsFCP.addElement( "Não incide" );

		// One row of three FCP options; the default is C, shown as Classif.
		rgFCP = new JRadioGroup<String, String>( 1, 3, vLabsFCP, vValsFCP );
		rgFCP.setVlrString("C");

		// Lote is the only checkbox this form registers on, so valorAlterado(CheckBoxEvent) reacts
		// to it alone.
		cbLote = new JCheckBoxPad( "Lote", "S", "N" );
		cbLote.setVlrString( "N" );
		cbLote.addCheckBoxListener( this );

		cbAtivo = new JCheckBoxPad( "Ativo", "S", "N" );
		cbAtivo.setVlrString( "S" );
		
		cbVerif = new JCheckBoxPad( "Senha Aut.", "S", "N" );
		cbVerif.setVlrString( "S" );
		
		cbRMA = new JCheckBoxPad( "RMA", "S", "N" );
		cbRMA.setVlrString( "S" );

		cbAdicPDV = new JCheckBoxPad("Tela Adic. PDV", "S", "N");
		cbAdicPDV.setVlrString( "N" );
		
		cbEdtPrcVenda = new JCheckBoxPad("Edt. Prç Venda", "S", "N");
		cbEdtPrcVenda.setVlrString( "N" );	

		cbBalanca = new JCheckBoxPad("Pesável (Balança)", "S", "N");
		cbBalanca.setVlrString( "N" );

		cbSomPedProd = new JCheckBoxPad("Aparece Pedido", "S", "N");
		cbSomPedProd.setVlrString( "N" );
		
		/**********************************************************
		 * Adicionando os botões de Imprimir e Código de Barras
		 **********************************************************/
		btImp.addActionListener( this );
		// btImp and btPrevimp are inherited buttons; no branch in actionPerformed matches them, so
		// their events reach only super.actionPerformed.
		btPrevimp.addActionListener( this );
		btCodBar.addActionListener( this );
		btCodBarBalanca.addActionListener( this );
		
		/**********************************************************
		 * Adicionando listeneres para NCM e Inteligência Artificial
		 **********************************************************/
		btAnaliseTrib.addActionListener(this);
		btPesqCosmosNCM.addActionListener(this);
        btPesqNCM.addActionListener(this);
		btClassFiscal.addActionListener(this);
		btExp.addActionListener( this );

		// Switching tabs moves focus to the first field of the first three tabs through
		// stateChanged.
		tpn.addChangeListener( this );
		lcCampos.addPostListener( this );
		setImprimir( true );
	}

	/**
	 * Creates the fields whose size depends on preferences, places every bound control on its tab
	 * with the inherited adic helpers, binds the main list to PRODUTO and builds the photo panel.
	 * Each setPainel call redirects the adic and adicCampo calls that follow it to that panel, so
	 * each block must stay under its own setPainel.
	 */
	private void montaTela() {

		// A slot left null by getPrefs fails the equals test, so the 50-character description
		// applies unless the slot holds exactly 100.
		if ( sPrefs != null && "100".equals( sPrefs[ eprefs.TAMDESPROD.ordinal() ] ) ) {

			txtDescProd = new JTextFieldPad( 0, 120, 0 );
		}
		else {
			
			txtDescProd = new JTextFieldPad( 0, 50, 0 );
		}
		
		// A TIPOCODBAR value of 1 gives a 13-character barcode field and 2 gives 39; any other
		// value, including null, gives 19.
		if ( sPrefs != null && "1".equals( sPrefs[ eprefs.TIPOCODBAR.ordinal() ] ) ) {

			txtCodBarProd = new JTextFieldPad( 0, 13, 0 );
		}
		else if ( sPrefs != null && "2".equals( sPrefs[ eprefs.TIPOCODBAR.ordinal() ] ) ) {

			txtCodBarProd = new JTextFieldPad( 0, 39, 0 );
		}
		else {

			txtCodBarProd = new JTextFieldPad( 0, 19, 0 );
		}
		
		setPainel( pinGeral );
            
		// =========================================================================
        // TELA GERAL
        // =========================================================================
        int yLin2 = 35; 
        // Rows step 45 pixels within a block and 70 between blocks, and each titled border starts
        // 25 pixels above its first row. Block 1 has rows at 35 and 80 inside a border from 5 to
        // 120. Block 2 starts at 150 with its border at 125. Block 3 starts at 265 with its border
        // at 240 and has rows at 265, 310 and 370.
        int xCol2 = 15; 
        
        // -- BLOCO 1: IDENTIFICAÇÃO PRINCIPAL --
        
        JLabelPad lbIdent = new JLabelPad();
        lbIdent.setBorder( BorderFactory.createTitledBorder( "Identificação Principal" ) );
        adic(lbIdent, 5, 5, 730, 115);
        
        adicCampo( txtCodProd, xCol2, yLin2, 70, 20, "CodProd", "Código", (byte) 1, true );
        adicCampo( txtDescProd, xCol2 + 80, yLin2, 460, 20, "DescProd", "Descrição do Produto", (byte) -3, true );
        adicCampo( txtRefProd, xCol2 + 550, yLin2, 150, 20, "RefProd", "Referência", (byte) -3, true );
        
        yLin2 += 45;
        // The two small buttons sit to the right of the barcode; btCodBar hits an empty branch in
        // actionPerformed and btCodBarBalanca hits no branch, so both end in the superclass
        // handler.
        adicCampo( txtCodBarProd, xCol2, yLin2, 130, 20, "CodBarProd", "Código de Barras", (byte) -3, true );
        adic(btCodBar, xCol2 + 135, yLin2, 25, 20); 
        adic(btCodBarBalanca, xCol2 + 165, yLin2, 25, 20); 
        
        adicCampo( txtCodFabProd, xCol2 + 200, yLin2, 170, 20, "CodFabProd", "Cód. Fabricante", (byte) -3, true );
        adicCampo( txtDescAuxProd, xCol2 + 380, yLin2, 320, 20, "DescAuxProd", "Descrição Auxiliar / Específica", (byte) -3, false );

        // -- BLOCO 2: CLASSIFICAÇÃO E LOGÍSTICA --
        
        yLin2 += 70; 
        JLabelPad lbClass = new JLabelPad();
        lbClass.setBorder( BorderFactory.createTitledBorder( "Classificação e Logística" ) );
        adic(lbClass, 5, yLin2 - 25, 730, 115);
        
        // These adicCampo overloads receive the matching description field; adicDescFK then places
        // that description beside the code, bound to its own column name.
        adicCampo( txtCodGrup, xCol2, yLin2, 80, 20, "CodGrup", "Grupo", (byte) 2, txtDescGrup, true );
        adicDescFK( txtDescGrup, xCol2 + 85, yLin2, 255, 20, "DescGrup", "Descrição do Grupo" );
        
        adicCampo( txtCodMarca, xCol2 + 360, yLin2, 80, 20, "CodMarca", "Marca", (byte) 2, txtDescMarca, true );
        adicDescFK( txtDescMarca, xCol2 + 445, yLin2, 255, 20, "DescMarca", "Descrição da Marca" );
        
        yLin2 += 45;
        adicCampo( txtCodLinhaProd, xCol2, yLin2, 80, 20, "CodLinhaProd", "Linha", (byte) 2, txtDescLinhaProd, false );
        adicDescFK( txtDescLinhaProd, xCol2 + 85, yLin2, 255, 20, "DescLinha", "Descrição da Linha" );
        
        adicCampo( txtCodUnid, xCol2 + 360, yLin2, 80, 20, "CodUnid", "Unidade", (byte) 2, txtDescUnid, true );
        adicDescFK( txtDescUnid, xCol2 + 445, yLin2, 255, 20, "DescUnid", "Descrição da Unidade" );

        // -- BLOCO 3: FLUXO E COMPORTAMENTO --
        
        yLin2 += 70; 
        JLabelPad lbFluxo = new JLabelPad();
        lbFluxo.setBorder( BorderFactory.createTitledBorder( "Fluxo, Dimensões e Comportamento" ) );
        adic(lbFluxo, 5, yLin2 - 25, 730, 195); 
        
        adicCampo( txtCodMoeda, xCol2, yLin2, 60, 20, "CodMoeda", "Moeda", (byte) 2, true );
        adicDescFK( txtDescMoeda, xCol2 + 65, yLin2, 130, 20, "SingMoeda", "Descrição" );
        
        adicCampo( txtPesoBrutProd, xCol2 + 210, yLin2, 90, 20, "PesoBrutProd", "Peso Bruto", (byte) -3, false );
        adicCampo( txtPesoLiqProd, xCol2 + 315, yLin2, 90, 20, "PesoLiqProd", "Peso Líquido", (byte) -3, false );
        adicCampo( txtLocalProd, xCol2 + 420, yLin2, 280, 20, "LocalProd", "Localização / Prateleira", (byte) -3, false );
        
        yLin2 += 45;
        // The type combo and the destination group are bound to TipoProd and CVProd; their
        // defaults come from the constructor.
        adicDB( cbTipoProd, xCol2, yLin2, 400, 20, "TipoProd", "Tipo de Produto (Natureza):", true );
        adicDB( rgCV, xCol2 + 420, yLin2, 280, 50, "CVProd", "Destinação do Cadastro para:", true );

        yLin2 += 60; 
        // Each checkbox stores S or N in its column, using the values given when it was built.
        adicDB( cbAtivo, xCol2, yLin2, 60, 20, "AtivoProd", "", true );
        adicDB( cbLote, xCol2 + 70, yLin2, 60, 20, "CLoteProd", "", true );
        adicDB( cbBalanca, xCol2 + 140, yLin2, 130, 20, "BalancaProd", "", true );
        adicDB( cbAdicPDV, xCol2 + 280, yLin2, 100, 20, "UsaTelaAdicPDV", "", true );
        adicDB( cbRMA, xCol2 + 390, yLin2, 60, 20, "RMAProd", "", true );
        adicDB( cbEdtPrcVenda, xCol2 + 460, yLin2, 110, 20, "EdtPrcVenda", "", true );
        adicDB( cbSomPedProd, xCol2 + 580, yLin2, 110, 20, "SomPedProd", "", true );

        
        // Second tab: rows at 35 and 80 under a border from 5 to 120, then the costs block at 150
        // and 195 with its border at 125, then the auxiliary prices at 265 inside a 75-pixel
        // border starting at 240.
        setPainel( pinValoresEstoque );
            
        // =========================================================================
        // TELA ESTOQUE E VALORES
        // =========================================================================
        yLin2 = 35; 
        xCol2 = 15; 
        
        // -- BLOCO 1: GESTÃO DE ESTOQUE --
        JLabelPad lbEst = new JLabelPad();
        lbEst.setBorder( BorderFactory.createTitledBorder( "Gestão de Estoque e Compras" ) );
        adic(lbEst, 5, 5, 730, 115);
        
        adicCampo( txtCodAlmox, xCol2, yLin2, 80, 20, "CodAlmox", "Almox. Padrão", (byte) 2, true );
        adicDescFK( txtDescAlmox, xCol2 + 85, yLin2, 200, 20, "DescAlmox", "Descrição Almoxarifado" );
        
        adicCampo( txtQtdMinProd, xCol2 + 300, yLin2, 90, 20, "QtdMinProd", "Estoque Mín.", (byte) -3, false );
        adicCampo( txtQtdMaxProd, xCol2 + 400, yLin2, 90, 20, "QtdMaxProd", "Estoque Máx.", (byte) -3, false );
        adicCampo( txtDtUltCpProd, xCol2 + 505, yLin2, 95, 20, "DtUltCpProd", "Últ. Compra", (byte) -3, false );
        
        yLin2 += 45;
        adicCampo( txtPrazoEnt, xCol2, yLin2, 80, 20, "CodPE", "Prazo Entr.", (byte) 2, txtDescPrazoEnt, false );
        adicDescFK( txtDescPrazoEnt, xCol2 + 85, yLin2, 200, 20, "DescPE", "Desc. Prazo" );
        adicDescFK( txtDias, xCol2 + 290, yLin2, 50, 20, "DiasPE", "Dias" );
        
        // Auditoria (Ultimo usuário e Data de Alteração)
        adicCampo( txtDtAlt, xCol2 + 355, yLin2, 90, 20, "DtAlt", "Alterado em", (byte) -3, null, false );
        adicCampo( txtIdUsuAlt, xCol2 + 455, yLin2, 145, 20, "IdUsuAlt", "Por (Usuário)", (byte) -3, null, false );

        // -- BLOCO 2: CUSTOS E PREÇOS --
        
        yLin2 += 70; 
        JLabelPad lbCustos = new JLabelPad();
        lbCustos.setBorder( BorderFactory.createTitledBorder( "Custos e Preços de Venda" ) );
        adic(lbCustos, 5, yLin2 - 25, 730, 115);
        
        adicCampo( txtCustoMPMProd, xCol2, yLin2, 100, 20, "", "Custo Médio", (byte) -3, false );
        adicCampo( txtCustoPEPSProd, xCol2 + 110, yLin2, 100, 20, "", "Custo PEPS", (byte) -3, false );
        adicCampo( txtPrecoBaseProd, xCol2 + 230, yLin2, 120, 20, "PrecoBaseProd", "Preço Base (Venda)", (byte) -3, true );
        adicCampo( txtComisProd, xCol2 + 360, yLin2, 90, 20, "ComisProd", "% Comissão", (byte) -3, false );
        
        yLin2 += 45;
        adicCampo( txtPrecoAtacProd, xCol2, yLin2, 120, 20, "PrecoAtacado", "Preço Atacado", (byte) -3, false );
        adicCampo( txtPrecoPromProd, xCol2 + 130, yLin2, 120, 20, "PrecoPromoc", "Preço Promoção", (byte) -3, false );

        // -- BLOCO 3: TABELAS AUXILIARES --
        
        yLin2 += 70; 
        JLabelPad lbAux = new JLabelPad();
        lbAux.setBorder( BorderFactory.createTitledBorder( "Tabelas de Preços Auxiliares" ) );
        adic(lbAux, 5, yLin2 - 25, 730, 75);
        
        // The captions are read from sTitPrecoAux01 to 04 at layout time, so any value for them
        // must be set before setConexao runs.
        adicCampo( txtPrecoAux01, xCol2, yLin2, 120, 20, "PrecoAux01", sTitPrecoAux01, (byte) -3, false );
        adicCampo( txtPrecoAux02, xCol2 + 130, yLin2, 120, 20, "PrecoAux02", sTitPrecoAux02, (byte) -3, false );
        adicCampo( txtPrecoAux03, xCol2 + 260, yLin2, 120, 20, "PrecoAux03", sTitPrecoAux03, (byte) -3, false );
        adicCampo( txtPrecoAux04, xCol2 + 390, yLin2, 120, 20, "PrecoAux04", sTitPrecoAux04, (byte) -3, false );
        
        // Third tab: NCM at 35, genre at 80, Sintegra code and FCP at 125; the tools block then
        // starts at 205 with its border at 180, and the buttons sit 10 pixels lower, at 215.
        setPainel( pinTributacao );
        
        // =========================================================================
        // TELA TRIBUTAÇÃO
        // =========================================================================
        yLin2 = 35; 
        xCol2 = 15; 
        
        // -- BLOCO 1: INFORMAÇÕES FISCAIS --
        JLabelPad lbFisc = new JLabelPad();
        lbFisc.setBorder( BorderFactory.createTitledBorder( "Dados e Regras Fiscais" ) );
        adic(lbFisc, 5, 5, 730, 160); 
        
        adicCampo( txtCodFisc, xCol2, yLin2, 120, 20, "CodFisc", "Classificação Fiscal (NCM)", (byte) 2, txtDescFisc, true );
        adicDescFK( txtDescFisc, xCol2 + 125, yLin2, 575, 20, "DescFisc", "Descrição do NCM" );
        
        yLin2 += 45;
        adicCampo( txtCodGenProd, xCol2, yLin2, 60, 20, "CodGenProd", "Gênero", (byte) 2, txtDescGenProd, false );
        adicDescFK( txtDescGenProd, xCol2 + 65, yLin2, 635, 20, "DescGenProd", "Descrição do Gênero" );
        
        yLin2 += 45;
        adicCampo( txtCodProdImpSintegra, xCol2, yLin2, 150, 20, "CodProdImpSintegra", "Cód. Prod. Imp. Sintegra", (byte) -3, null, false );
        // The FCP choice is stored in IncideFCPProd as C, S or N.
        adicDB( rgFCP, xCol2 + 170, yLin2, 300, 35, "IncideFCPProd", "Fundo de Combate à Pobreza (FCP):", false );

        // -- BLOCO 2: ASSISTENTE INTELIGENTE E FERRAMENTAS --
        yLin2 += 80;
        JLabelPad lbIA = new JLabelPad(); 
        lbIA.setBorder(BorderFactory.createTitledBorder("Assistente Inteligente e Ferramentas de Consulta"));
        adic(lbIA, 5, yLin2 - 25, 730, 100); // Desenha a moldura
        
        yLin2 += 10; // Ajusta a altura relativa para alinhar dentro da moldura
        adic(btClassFiscal, xCol2 + 5, yLin2, 160, 45); 
        adic(btPesqNCM, xCol2 + 175, yLin2, 150, 45); 
		adic(btPesqCosmosNCM, xCol2 + 335, yLin2, 160, 45); 
		adic(btAnaliseTrib, xCol2 + 505, yLin2, 200, 45); 
      
        setPainel( pnDesc );
		// The text area is bound to DescCompProd, but spnDesc already wraps it, so the scroll pane
		// rather than the area is what gets added to pnDesc.
		adicDBLiv( txaDescComp, "DescCompProd", "Descrição completa do Produto", false );
		pnDesc.add( spnDesc );

		// Called after the fields of the first four tabs are placed, binding lcCampos to the
		// PRODUTO table with the EQ prefix.
		setListaCampos( true, "PRODUTO", "EQ" );

		// As fotos (VDFOTOPROD) são detalhe do produto; montadas por último, pois mudam a lista corrente da tela.
		painelFotos = new PainelFotos( this, lcCampos, pinFotos, "VD", "FOTOPROD", "Prod", new PainelFotos.Fonte() {

			// Key for the photo rows: company, the master branch of VDFOTOPROD and the current
			// product code, kept in that insertion order by the LinkedHashMap.
			public LinkedHashMap<String, Object> getChave() {

				LinkedHashMap<String, Object> chave = new LinkedHashMap<String, Object>();
				chave.put( "CODEMP", Aplicativo.iCodEmp );
				chave.put( "CODFILIAL", ListaCampos.getMasterFilial( "VDFOTOPROD" ) );
				chave.put( "CODPROD", txtCodProd.getVlrInteger() );
				return chave;
			}

			// The title joins the product code and description; code 15 with description Parafuso
			// gives "Produto 15 - Parafuso".
			public String getTituloDoc() {

				return "Produto " + txtCodProd.getVlrString() + " - " + txtDescProd.getVlrString();
			}

			// Photos count as belonging to a saved product only when the main list is in select or
			// edit status; any other status returns false.
			public boolean documentoSalvo() {

				return lcCampos.getStatus() == ListaCampos.LCS_SELECT || lcCampos.getStatus() == ListaCampos.LCS_EDIT;
			}
		} );
		// monta lays out the photo panel; its Fonte callbacks read txtCodProd and txtDescProd,
		// which exist by this point.
		painelFotos.monta();
		
		txtCodProd.requestFocus();
		
	}
	
	/**
	 * Opens a product search site in the default browser with the term NCM followed by the trimmed
	 * description; an empty description stops with a message and moves focus to that field. The
	 * term is URL-encoded as UTF-8, so the description Cabo USB becomes NCM+Cabo+USB in the query.
	 */
	private void pesquisarCosmosNCM() {
        
        // 1. Pega o nome atual do produto digitado na aba Geral 
		String descProd = txtDescProd.getVlrString(); 

        if (descProd == null || descProd.trim().isEmpty()) {
            Funcoes.mensagemInforma(this, "Preencha a Descrição do Produto antes de pesquisar no Cosmos!");
            txtDescProd.requestFocus();
            return;
        }

        try {
            // 2. Monta o termo e abre a pesquisa no Cosmos
            String termo = "NCM " + descProd.trim();
            String termoCodificado = URLEncoder.encode(termo, "UTF-8");
            String urlCosmos = "https://cosmos.bluesoft.com.br/pesquisar?q=" + termoCodificado;

            // Abre no navegador padrão do sistema
            Desktop.getDesktop().browse(new URI(urlCosmos));
            
        } catch (Exception e) {
            // Failures, such as a desktop without browse support or a malformed URI, are reported
            // in an error dialog.
            Funcoes.mensagemErro(this, "Erro ao abrir navegador: " + e.getMessage());
        }
    }

    /**
     * Método para abrir a pesquisa do Google no navegador padrão do sistema
     */
    private void abrirPesquisaGoogleNoNavegador(String sTexto) {
		
		// Same encode-then-browse sequence as pesquisarCosmosNCM, but with no empty-text check,
		// and errors are only printed to standard error, so no dialog appears when the browser
		// cannot open.
		try {
            
			// Passo 1: Codifica o texto para URL (Troca espaços por + e formata para trafegar na web)
			String textoCodificado = URLEncoder.encode(sTexto, "UTF-8");
            
			// Passo 2: Monta a URL de busca do Google
			String urlGoogle = "https://google.com/search?q=" + textoCodificado;
            
			// Passo 3: Abre a URL no navegador padrão
			Desktop.getDesktop().browse(new URI(urlGoogle));
            
		}
		catch (Exception e) {
            
			System.err.println("Erro ao abrir navegador: " + e.getMessage());
		}
	}
	
	/**
	 * Asks an AI service for a tax suggestion based on the product description, then offers the
	 * active fiscal classes registered for the suggested NCM. The steps run in a fixed order:
	 * check the description, show an optional hint dialog whose cancel aborts everything, run the
	 * query in the background, and finally show a dialog on the Swing thread that passes the
	 * chosen code to receberClassificacaoFiscal.
	 */
	private void sugerirTributacaoIA() {
		
		// The description is trimmed before the empty check, so a description of only spaces is
		// rejected.
		String descProd = txtDescProd.getVlrString().trim();

		if (descProd.isEmpty()) {
			Funcoes.mensagemInforma(this, "Por favor, preencha a Descrição do Produto primeiro.");
			txtDescProd.requestFocus();
			return;
		}

		// The company state and tax regime are read on the calling thread and passed to the query
		// together with the description and the hint.
		final String uf = Aplicativo.sEstadoEmp;
		String crtBruto = Aplicativo.CRT;
		
		// ===============================================================
		// CAPTURA A OBSERVAÇÃO (dica opcional para a IA)
		// ===============================================================
		final String tituloDica = "Dica para a IA (Opcional)";
		// getTexto is read only when OK is true, and the dialog is disposed on both the cancel
		// path and the OK path.
		TObservacao obsTela = new TObservacao(tituloDica, "", 0, 450, 250, true); 
		Funcoes.mensagemInforma(this, "Se desejar, digite uma observação ou dica sobre o Produto na próxima tela.\n Se não tiver, apenas clique em OK com a tela em branco.");
		obsTela.setVisible(true);

		if (!obsTela.OK) {
			obsTela.dispose();
			return; // Cancela a análise se não foi clicado OK na tela de observação
		}
		final String obsUsuario = obsTela.getTexto().trim();
		obsTela.dispose(); // Fecha a tela de observação

		// ===============================================================
		// ProcessoSec: executa a consulta à IA em segundo plano
		// ===============================================================
		ProcessoSec pSec = new ProcessoSec(100,
			// Processo 1: vazio
			new Processo() {
				// The first process does nothing; all the work happens in the second.
				@Override
				public void run() {}
			},
			// Processo 2: consulta a IA
			new Processo() {
				@Override
				public void run() {
					// This body runs off the Swing thread: the AI call and the database query
					// happen here, while the choice dialog is queued with invokeLater.
					try {
						String jsonResposta = AssistenteTribMultiIA.consultarTributacao(provedorIA, sLEY_SELECIONADA, descProd, uf, crtBruto, obsUsuario);

						// A null or blank reply ends the process with an error message and no
						// database lookup.
						if (jsonResposta == null || jsonResposta.trim().isEmpty()) {
							Funcoes.mensagemErro(EProdutoM01.this, "A Inteligência Artificial não retornou resposta.");
							return;
						}
						// A sugestão é mostrada na thread do Swing, com a escolha das Classificações Fiscais do NCM sugerido.
						JsonNode j = new ObjectMapper().readTree(jsonResposta);
						// path() returns a missing node instead of null for absent keys, so a
						// reply that lacks a field shows an empty text for it in the summary
						// rather than failing.
						String ncm = j.path("ncm").asText();
						String sugestao = "NCM: " + ncm + "\nCEST: " + j.path("cest").asText() + "\nCFOP: " + j.path("cfop").asText() + "\nCST/CSOSN: " + j.path("cst_csosn").asText()
							+ "\nAlíquota de ICMS: " + j.path("aliquota_icms").asText() + "%\nJustificativa: " + j.path("justificativa").asText() + "\n\n";
						Vector<String> vClass = new Vector<String>();
						// Lists only active classes of the current company and master branch whose
						// CODNCM equals the suggested NCM, ordered by code; each entry is
						// formatted as code, " - ", description so the code can be split back out.
						PreparedStatement ps = con.prepareStatement("SELECT CODFISC, DESCFISC FROM LFCLFISCAL WHERE CODEMP=? AND CODFILIAL=? AND CODNCM=? AND ATIVOFISC='S' ORDER BY CODFISC");
						// The three values are bound in the order they are added: company, branch,
						// NCM.
						new ParamsSql().add(Aplicativo.iCodEmp).add(ListaCampos.getMasterFilial("LFCLFISCAL")).add(ncm).liga(ps, 1);
						ResultSet rs = ps.executeQuery();
						while (rs.next()) {
							// CODFISC is trimmed so that trailing spaces never reach the code that
							// is later split out of the chosen entry.
							vClass.add(rs.getString("CODFISC").trim() + " - " + rs.getString("DESCFISC"));
						}
						// Under JDBC, closing the statement also closes its result set.
						ps.close();
						// vClass, sugestao and ncm are effectively final locals, so the lambda can
						// still read them on the Swing thread after this process ends.
						SwingUtilities.invokeLater(() -> {
							if (vClass.isEmpty()) {
								Funcoes.mensagemInforma(EProdutoM01.this, sugestao + "Nenhuma Classificação Fiscal cadastrada com o NCM " + ncm + ".");
								return;
							}
							Object escolha = JOptionPane.showInputDialog(EProdutoM01.this, sugestao + "Classificação Fiscal do produto:", "Sugestão de tributação",
								JOptionPane.QUESTION_MESSAGE, null, vClass.toArray(), vClass.get(0));
							if (escolha != null) {
								// Splitting on " - " keeps the code part: "0102 - Bovinos" yields
								// "0102".
								receberClassificacaoFiscal(escolha.toString().split(" - ")[0]);
							}
						});
					}
					catch (Exception e) {
						// Any failure in the AI call, the JSON parsing or the query is reported,
						// with the connection and the exception passed to mensagemErro.
						Funcoes.mensagemErro(EProdutoM01.this, "Erro interno ao processar IA:\n" + e.getMessage(), true, EProdutoM01.this.con, e);
					}
				}
			}
		);

		pSec.iniciar();
	}	
	
    // Recebe o NCM/Classificação Fiscal escolhido e grava no Cadastro de Produto
    public void receberClassificacaoFiscal(String codFisc) {
        
        // Unless the list status is 1 or 2, the record is put into edit first so the new code can
        // be posted; posting right after setting the field writes the fiscal class at once.
        if (lcCampos.getStatus() != 2 && lcCampos.getStatus() != 1) {
            lcCampos.edit();
        }

        txtCodFisc.setVlrString(codFisc);
        // After posting, lcFisc.carregaDados refreshes the description; because this form listens
        // to lcFisc, afterCarrega then sets the genre code from the first two characters of the
        // class code.
        lcCampos.post();        
        
        // Chamamos o lcFisc para ele carregar a descrição associada a esse código
        lcFisc.carregaDados();
        
        Funcoes.mensagemInforma(this, "Produto atualizado com a Classificação Fiscal (NCM): " + codFisc);
    }

	/**
	 * Adds nothing to the inherited key handling.
	 */
	public void keyPressed( KeyEvent kevt ) {

		super.keyPressed( kevt );
	}

	/**
	 * Dispatches the form's own buttons by event source; whichever branch runs, the event then
	 * reaches super.actionPerformed as well.
	 */
	public void actionPerformed( ActionEvent evt ) {

		
		if ( evt.getSource() == btExp ) {

		}
		else if (evt.getSource() == btClassFiscal ) {

			// Opens the fiscal class screen through the main window on the application connection
			// and passes it the current class code through exec.
			ECLFiscal tela = new ECLFiscal();
			fPrim.criatela( "CLFiscal", tela, Aplicativo.con );
			tela.exec( txtCodFisc.getVlrString() );
		}
		else if (evt.getSource() == btCodBar ) {

		}
		else if (evt.getSource() == btAnaliseTrib) {
			sugerirTributacaoIA();
        }
		else if (evt.getSource() == btPesqCosmosNCM) {
			pesquisarCosmosNCM();
        }
		else if (evt.getSource() == btPesqNCM) {
			// The search text joins the description, the branch's state read through the
			// connection and the description of the company's tax regime, then goes to the browser
			// helper.
			String tipoEmpresa = Funcoes.getDescricaoCRT(Aplicativo.CRT);

			String sTexto = "NCM, Tributação, ICMS, CFOP e CEST do Produto " + txtDescProd.getVlrString() + " UF " + Funcoes.getUFFilial( con ) + " " + tipoEmpresa;

			// Abre a pesquisa no navegador padrão do sistema
			abrirPesquisaGoogleNoNavegador(sTexto);
        }

		super.actionPerformed( evt );
	}

	/**
	 * Indexes follow the adicTab order in the constructor; selecting the description or photo tab
	 * leaves focus where it is.
	 */
	public void stateChanged( ChangeEvent cevt ) {

		if ( cevt.getSource() == tpn ) {

			if ( tpn.getSelectedIndex() == 0 ) {
				txtCodProd.requestFocus();
			}
			else if ( tpn.getSelectedIndex() == 1 ) {
				txtCodAlmox.requestFocus();
			}
			else if ( tpn.getSelectedIndex() == 2 ) {
				txtCodFisc.requestFocus();
			}
		}
	}

	/**
	 * Moves the lot fields and lcLote together with the Lote checkbox: checked makes the fields
	 * editable and the list writable, unchecked locks both.
	 */
	public void valorAlterado( CheckBoxEvent cbevt ) {

		if ( cbLote.getStatus() ) {
			txtCodLote.setEditable( true );
			txtDiniLote.setEditable( true );
			txtVenctoLote.setEditable( true );
			lcLote.setReadOnly( false );
		}
		else {
			txtCodLote.setEditable( false );
			txtDiniLote.setEditable( false );
			txtVenctoLote.setEditable( false );
			lcLote.setReadOnly( true );
		}
	}

	/**
	 * Radio-group changes need no handling on this form.
	 */
	public void valorAlterado(RadioGroupEvent rgevt) {
		
	}
	
	public void beforeCarrega( CarregaEvent cevt ) {
				
	}

	/**
	 * When lcFisc finishes loading, the genre code becomes the first two characters of the class
	 * code, so 84713012 gives 84. A code shorter than two characters throws inside the try; only
	 * the stack trace is printed and the genre code keeps its value.
	 */
	public void afterCarrega( CarregaEvent cevt ) {

		try {
			if ( cevt.getListaCampos() == lcFisc ) {
				txtCodGenProd.setVlrString( txtCodFisc.getVlrString().substring( 0, 2 ) );
			}

		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}

	public void beforeEdit( EditEvent eevt ) {
		
	}

	public void afterEdit( EditEvent eevt ) {
		
	}

	public void beforeInsert( InsertEvent eevt ) {
		
	}

	/**
	 * Each time the main list inserts, Ativo is reset to S; inserts from other lists are ignored.
	 */
	public void afterInsert( InsertEvent ievt ) {

		if ( ievt.getListaCampos() == lcCampos ) {

			cbAtivo.setVlrString( "S" );
		}
	}

	public void beforePost( PostEvent pevt ) {
		
	}

	public void focusGained( FocusEvent fevt ) {
		
	}

	/**
	 * Leaving the fiscal class field copies its first two characters into the genre code, so 2203
	 * gives 22, then reloads the genre lookup so its description matches.
	 */
	public void focusLost( FocusEvent fevt ) {

		if ( fevt.getSource() == txtCodFisc ) {
			txtCodGenProd.setVlrString( txtCodFisc.getVlrString().substring( 0, 2 ) );
			lcTabGenProd.carregaDados( false );
		}
	}

	/**
	 * Returns an array with one slot per eprefs constant; the slots are not filled here, so each
	 * one holds null and montaTela falls back to its default widths.
	 */
	private String[] getPrefs() {
		
		String sret[] = new String[ eprefs.values().length ];
		
		return sret;
	}

	/**
	 * The order of steps matters here. The parent gets the connection first, and the preferences
	 * are read before montaTela uses them. painelFotos only exists once montaTela has run, so its
	 * connection is set afterwards. The lookup lists receive the same connection last.
	 */
	public void setConexao( Connection cn ) {

		super.setConexao( cn );
		sPrefs = getPrefs();

		montaTela();
		painelFotos.setConexao( cn );

		lcLote.setConexao( cn );
		lcMoeda.setConexao( cn );
		lcUnid.setConexao( cn );
		lcFisc.setConexao( cn );
		lcMarca.setConexao( cn );
		lcGrup.setConexao( cn );
		lcAlmox.setConexao( cn );
		lcTabGenProd.setConexao( cn );
		lcLinhaProd.setConexao( cn );
		lcPrazoEnt.setConexao( cn );
	}

	public void edit( EditEvent eevt ) {
		
	}
	
}
