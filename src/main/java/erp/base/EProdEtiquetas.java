/*
 * Builds a two-tab screen that collects items and prints labels for them. On the product tab,
 * loading a product through lcProd appends it to tabProdutos. On the generic tab, the Inserir
 * button appends six free-text lines to tabGenerico. Printing first deletes this session's rows
 * from a work table keyed by the database connection number, reads the chosen model (which sets
 * qtdEtiq), and inserts one row per label copy. Those rows are then read back into either a Jasper
 * report (preview, print or PDF) or a text template whose bracketed placeholders are replaced and
 * sent to a printer port.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.EFilho;
import erp.telas.EPrinterJob;

import java.awt.AWTKeyStroke;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;

import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperPrintManager;

import org.freedom.acao.CarregaEvent;
import org.freedom.acao.CarregaListener;
import org.freedom.acao.Processo;
import org.freedom.acao.RadioGroupEvent;
import org.freedom.acao.RadioGroupListener;
import org.freedom.bmps.Icone;
import org.freedom.componentes.GuardaCampo;
import org.freedom.componentes.ImprimeOS;
import org.freedom.componentes.JCheckBoxPad;
import org.freedom.componentes.JComboBoxPad;
import org.freedom.componentes.JPanelPad;
import org.freedom.componentes.JTabbedPanePad;
import org.freedom.componentes.JTextFieldFK;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;
import org.freedom.componentes.ProcessoSec;
import org.freedom.componentes.Tabela;

public class EProdEtiquetas extends EFilho implements ActionListener, RadioGroupListener, CarregaListener, FocusListener {

private static final long serialVersionUID = 1L;
	
	/**
	 * Models offered on the generic tab. tipo compares against JASPER or ETIQGENER, and local is
	 * the template file under Aplicativo.pastaSistema that imprimirTextoGener reads.
	 */
	private enum EEtiqGenerico{
		/**
		 * Ordinal 0 is the "Selecione" entry of cbEtiqGenerico, so the combo values and these
		 * ordinals must stay in the same order.
		 */
		NONE(0,""),
		ETIQGENER_MG1(1, Aplicativo.pastaSistema+"/etiqueta/etiqueta_mg1.prn"),
		ETIQGENER_MG2(1, Aplicativo.pastaSistema+"/etiqueta/etiqueta_mg2.prn"),
		;
		static final int JASPER=0; 
		static final int ETIQGENER=1;
		int tipo;
		String local;
		
		EEtiqGenerico(int tipo, String local){
			this.tipo=tipo;
			this.local=local;
		}
	}
	
	/**
	 * Models offered on the product tab. tipo JASPER (0) means local is a compiled report resource
	 * handed to EPrinterJob. tipo ETIQUETA (1) means local is a text template file read by
	 * imprimirTexto02.
	 */
	private enum EEtiqueta {
		NONE(0,""),
		ETIQUETA_MG1(0, "/erp/relatorios/etiquetas/produtos/EtiqMod1.jasper"),
		ETIQUETA_MG2(0, "/erp/relatorios/etiquetas/produtos/EtiqMod2.jasper"),
		ETIQUETA_MG3(0, "/erp/relatorios/etiquetas/produtos/EtiqMod3.jasper"),
		ETIQUETA_MG4(0, "/erp/relatorios/etiquetas/produtos/EtiqCodBarr01.jasper"),
		ETIQUETA_MG5(0, "/erp/relatorios/etiquetas/produtos/EtiqCodBarr02.jasper"),
		ETIQUETA_MG6(0, "/erp/relatorios/etiquetas/produtos/EtiqMod6.jasper"),
		PIMANCO_6280(0, "/erp/relatorios/etiquetas/produtos/Pimaco6280.jasper"),
		/**
		 * MT1 has an empty path because imprimirTexto01 lays out the text itself and never reads a
		 * template.
		 */
		ETIQUETA_MT1(1, ""),
		ETIQUETA_MT2(1, Aplicativo.pastaSistema+"/etiqueta/etiqueta_mt2.prn"),
		ETIQUETA_MT3(1, Aplicativo.pastaSistema+"/etiqueta/etiqueta_mt3.prn"),
		ETIQUETA_MT4(1, Aplicativo.pastaSistema+"/etiqueta/etiqueta_mt4.prn"),
		ETIQUETA_MT5(1, Aplicativo.pastaSistema+"/etiqueta/etiqueta_mt5.prn"),
		ETIQUETA_MT6(1, Aplicativo.pastaSistema+"/etiqueta/etiqueta_mt6.prn"),
		ETIQUETA_MT7(1, Aplicativo.pastaSistema+"/etiqueta/etiqueta_mt7.prn"),
		ETIQUETA_MT8(1, Aplicativo.pastaSistema+"/etiqueta/etiqueta_mt8.prn"),
		;
		
		static final int JASPER=0; 
		static final int ETIQUETA=1;
		int tipo;
		String local;
		
		EEtiqueta(int tipo, String local){
			this.tipo=tipo;
			this.local=local;
		}
	}
	
	/**
	 * Ordinals match the column order of tabGenerico, so persistEtiqGenerico can read cells by
	 * name.
	 */
	private enum EGenerico{
		LINHA01,LINHA02,LINHA03,LINHA04,LINHA05,LINHA06};
	/**
	 * Ordinals match the column order that inserirLinhaTabProdutos writes into tabProdutos: 0
	 * code, 1 description, 2 unit, 3 price, 4 the hidden product code.
	 */
	private enum EProduto{CODBARPROD, DESCPROD, CODUNID, PRECOBASEPROD, CODPROD};

	/**
	 * Index names for the array getPrefs returns; only these eight of its eleven slots are filled.
	 */
	private enum eprefs{TIPOCODBAR, CODEANEMP, CODPAISEMP, TAMDESPROD, METROLINEAR, BLOQEDITPRC, USAREFPROD, USABARRPROD};
	
	private JTabbedPanePad tpnCab = new JTabbedPanePad();
	
	private final JPanelPad panelProdutos = new JPanelPad(); 
	
	private final JPanelPad panelGenerico = new JPanelPad(); 
	
	private final JPanelPad panelRodape = new JPanelPad(JPanelPad.TP_JPANEL, new BorderLayout());
	
	private final JPanelPad panelBotoes = new JPanelPad(JPanelPad.TP_JPANEL, new FlowLayout(FlowLayout.CENTER, 6, 4));
	
	private final JPanelPad panelSair = new JPanelPad(JPanelPad.TP_JPANEL, new FlowLayout(FlowLayout.CENTER, 6, 4));
	
	/**
	 * Tab indexes as returned by getPainel; they follow the order of the addTab calls in
	 * montaTela.
	 */
	private final int ABA_PRODUTOS = 0, ABA_GENERICO=1;

	private final JTextFieldPad txtDiretorio = new JTextFieldPad(0, 100, 0);
		
	private JTextFieldPad txtCodProd = new JTextFieldPad(0, 13, 0);	

	private JTextFieldFK txtRefProd = new JTextFieldFK(0, 13, 0);
	
	private JTextFieldFK txtCodUnid = new JTextFieldFK(0, 14, 0);
	
	private JTextFieldFK txtDescProd = new JTextFieldFK(0, 100, 0);
	
	private JTextFieldFK txtDescAuxProd = new JTextFieldFK(0, 40, 0);
	
	/**
	 * Created in the constructor before lcProd binds it to CodBarProd.
	 */
	private JTextFieldPad txtCodBarProd = null;
	
	private JTextFieldPad txtCodFabProd = new JTextFieldPad(0, 16, 0);
	
	private JTextFieldPad txtPrecoBaseProd = new JTextFieldPad(8, 15, Aplicativo.casasDecFin);
	
	private JTextFieldPad txtPrecoAtacado = new JTextFieldPad(8, 15, Aplicativo.casasDecFin );
	
	private JTextFieldPad txtPrecoPromoc = new JTextFieldPad(8, 10, Aplicativo.casasDecFin );
	
	private JTextFieldPad txtPrecoAux01 = new JTextFieldPad(8, 15, Aplicativo.casasDecFin );
	
	private JTextFieldPad txtPrecoAux02 = new JTextFieldPad(8, 15, Aplicativo.casasDecFin );
	
	private JTextFieldPad txtPrecoAux03 = new JTextFieldPad(8, 15, Aplicativo.casasDecFin );
	
	private JTextFieldPad txtPrecoAux04 = new JTextFieldPad(8, 15, Aplicativo.casasDecFin );
	
	private JTextFieldFK txtSldProd = new JTextFieldFK(8, 15, Aplicativo.casasDec );
	
	private JTextFieldFK txtSldResProd = new JTextFieldFK(8, 15, Aplicativo.casasDec );
	
	private JTextFieldFK txtSldLiqProd = new JTextFieldFK(8, 15, Aplicativo.casasDec );
	
	private JTextFieldPad txtData = new JTextFieldPad(1, 10, 0);
	
	private JTextFieldPad txtSldAlmox = new JTextFieldPad(8, 17, 5);
	
	private JTextFieldPad txtLinha01 = new JTextFieldPad(0, 150, 0);
	
	private JTextFieldPad txtLinha02 = new JTextFieldPad(0, 150, 0);
	
	private JTextFieldPad txtLinha03 = new JTextFieldPad(0, 150, 0);
	
	private JTextFieldPad txtLinha04 = new JTextFieldPad(0, 150, 0);
	
	private JTextFieldPad txtLinha05 = new JTextFieldPad(0, 150, 0);
	
	private JTextFieldPad txtLinha06 = new JTextFieldPad(0, 150, 0);
		
	/**
	 * Number of labels requested per product; persistEtiqProdutos divides it by qtdEtiq to get
	 * rows per product.
	 */
	private JTextFieldPad txtQtdEtiqProd = new JTextFieldPad(4, 4, 0);
	
	/**
	 * Number of labels requested per generic entry, divided by qtdEtiq in persistEtiqGenerico.
	 */
	private JTextFieldPad txtQtdEtiqGener = new JTextFieldPad(4, 4, 0);
	
	private JComboBox cbSel = null;
	
	private JComboBoxPad cbEtiquetas = null;
	
	private JComboBoxPad cbEtiqGenerico = null;
	
	private final Tabela tabProdutos = new Tabela();
	
	private final Tabela tabGenerico = new Tabela();

	private final JCheckBoxPad cbPreco = new JCheckBoxPad("Mostra preço?", "S", "N");
	
	private JCheckBoxPad cbGerarPDF = new JCheckBoxPad("Gerar PDF", "S", "N");
	
	private final JButton btExeportar = new JButton("Exportar");
	
	private final JButton btExcuir = new JButton("Excuir");
	
	private final JButton btReiniciar = new JButton("Reiniciar");
	
	private final JButton btImprimir = new JButton("Imprimir");
	
	private final JButton btInserir = new JButton("Inserir");
	
	private final JButton btDirtorio = new JButton("...");
	
	private final JButton btSair = new JButton("Sair",Icone.novo("btSair.gif"));
	
	private final JProgressBar status = new JProgressBar();
	
	/**
	 * Only sTitPrecoAux04 gets an initializer here; the other three stay null until getPrefs reads
	 * SGPREFERE1.
	 */
	private List<String> produtos = new ArrayList<String>();
	
	private ListaCampos lcProd = new ListaCampos(this, "PD");
	
	/**
	 * Column titles for the four auxiliary prices. They are filled by getPrefs during setConexao,
	 * which the constructor calls before the GuardaCampo entries that use them.
	 */
	private String sTitPrecoAux01, sTitPrecoAux02,  sTitPrecoAux03, sTitPrecoAux04 = "";
	
	/**
	 * Holds the getPrefs result, indexed by eprefs ordinals; slots stay null when SGPREFERE1 has
	 * no row for this company and branch.
	 */
	private String[] sPrefs = null;
	
	/**
	 * Per-model divisor shared between the model lookup methods and the persist methods.
	 * getTpEtiquetas or getTpEtiqGenerico must run first, for example 2 for MT7, so that a request
	 * of 6 labels becomes 3 rows.
	 */
	public int qtdEtiq = 1;
	
	public EProdEtiquetas() {
		super(false);		
		setAtribos( 50, 50, 590, 490 );
		// Runs setConexao before the lcProd fields are added, so getPrefs has already loaded the
		// auxiliary price titles used below.
		setConexao( con );
		txtCodBarProd = new JTextFieldPad(0, 13, 0);
		lcProd.add(new GuardaCampo( txtCodProd, "CodProd", "Código", (byte) 1, false ));
		lcProd.add(new GuardaCampo( txtCodBarProd, "CodBarProd", "Código de barras", (byte) -3, false ));
		lcProd.add(new GuardaCampo( txtDescProd, "DescProd", "Descrição do Produtos", (byte) -3, false ));
		lcProd.add(new GuardaCampo( txtRefProd, "RefProd", "Referência", (byte) -3, false ));
		lcProd.add(new GuardaCampo( txtCodUnid, "CodUnid", "Unid.", (byte) -3, false ));
		lcProd.add(new GuardaCampo( txtPrecoBaseProd, "PrecoBaseProd", "Preço Base", (byte) -3, false ));
		// The three balance fields are bound only when getMasterFilial returns 1 for EQSALDOPROD.
		if(ListaCampos.getMasterFilial("EQSALDOPROD") == 1) {
			lcProd.add(new GuardaCampo( txtSldProd, "SldProd", "Saldo atual", (byte) -3, false ));
			lcProd.add(new GuardaCampo( txtSldResProd, "SldResProd", "Qtd.Reserva", (byte) -3, false ));
			lcProd.add(new GuardaCampo( txtSldLiqProd, "SldLiqProd", "Saldo liquido", (byte) -3, false ));
		}
		lcProd.add(new GuardaCampo( txtPrecoAtacado, "PrecoAtacado", "Preço Atacado", (byte) -3, false ));
		lcProd.add(new GuardaCampo( txtPrecoPromoc, "PrecoPromoc", "Prc.Promocional", (byte) -3, false ));
		lcProd.add(new GuardaCampo( txtPrecoAux01, "PrecoAux01", sTitPrecoAux01, (byte) -3, false ));
		lcProd.add(new GuardaCampo( txtPrecoAux02, "PrecoAux02", sTitPrecoAux02, (byte) -3, false ));
		lcProd.add(new GuardaCampo( txtPrecoAux03, "PrecoAux03", sTitPrecoAux03, (byte) -3, false ));
		lcProd.add(new GuardaCampo( txtPrecoAux04, "PrecoAux04", sTitPrecoAux04, (byte) -3, false ));
		
		// Restricts the product lookup to rows with ATIVOPROD='S', so a code for any other product
		// loads nothing and adds no row.
		String sWhereAdicProd = "ATIVOPROD='S' ";
		lcProd.setWhereAdic( sWhereAdicProd );
		lcProd.montaSql( false, "PRODUTO", "EQ" );
		lcProd.setQueryCommit( false );
		lcProd.setReadOnly( true );
		// Makes txtCodProd the key field of lcProd; after a load, afterCarrega appends the product
		// to tabProdutos.
		txtCodProd.setTabelaExterna( lcProd );
		txtCodProd.setFK( true );
		txtCodProd.setNomeCampo( "CodProd" );
		lcProd.setBounds( 15, 15, 900, 600 );
		lcProd.setLocation( 15, 15 );
		txtDescProd.setSize(360, 20);
		txtCodBarProd.setSize(200, 20);
		txtRefProd.setSize(100, 20);	

		montaTela();
		
		btExeportar.addActionListener( this );
		btExcuir.addActionListener( this );
		btReiniciar.addActionListener( this );
		btImprimir.addActionListener( this );
		btDirtorio.addActionListener( this );
		btSair.addActionListener( this );
		btInserir.addActionListener( this );
		
		status.setStringPainted( true );
		status.setString( "Selecione o local do arquivo de exportação ..." );
		
		// Export stays disabled until inserirLinhaTabProdutos adds the first product row.
		btExeportar.setEnabled( false );
		btExcuir.setEnabled( true );
		btReiniciar.setEnabled( true );
		btImprimir.setEnabled( true );
		btInserir.setEnabled( true );
		
		btExeportar.setVisible( true );
		btExcuir.setVisible( true );
		btReiniciar.setVisible( true );
		btImprimir.setVisible( true );
		btInserir.setVisible( true );
		
		// Registers afterCarrega, which turns each successful product load into a table row.
		lcProd.addCarregaListener( this );
		
		
				
	}
	
	/**
	 * Lays out both tabs and the shared footer. It also fills the model combos with ordinal values
	 * and sets the focus behaviour of the code field.
	 */
	private void montaTela() {
		
		getContentPane().setLayout( new BorderLayout() );

		JLabel linha = new JLabel(); 
		linha.setBorder( BorderFactory.createEtchedBorder() );
		
		tabProdutos.adicColuna( "CODIGO" );
		tabProdutos.adicColuna( "DESCRICAO" );
		tabProdutos.adicColuna( "UNID" );
		tabProdutos.adicColuna( "PRECO" );
		tabProdutos.adicColuna( "COD.INT." );
		
		// Column 4 keeps the product code out of sight; persistEtiqProdutos reads it through
		// EProduto.CODPROD.
		tabProdutos.setColunaInvisivel( 4 );

		tabProdutos.setTamColuna( 125, 0 );
		tabProdutos.setTamColuna( 290, 1 );
		tabProdutos.setTamColuna( 70, 2 );
		tabProdutos.setTamColuna( 70, 3 );
		// Description and price cells can be edited in place, and persistEtiqProdutos stores the
		// edited description. Code and unit cells are read-only.
		tabProdutos.setColunaEditavel( 0, false );
		tabProdutos.setColunaEditavel( 1, true );
		tabProdutos.setColunaEditavel( 2, false );
		tabProdutos.setColunaEditavel( 3, true );
		
		btExeportar.setPreferredSize( new Dimension(100, 30) );
		btExcuir.setPreferredSize( new Dimension(100, 30) );
		btReiniciar.setPreferredSize( new Dimension(100, 30) );
		btImprimir.setPreferredSize( new Dimension(100, 30) );
		panelRodape.setPreferredSize( new Dimension(100, 44) );

		panelRodape.setBorder( BorderFactory.createEtchedBorder() );
			
		panelProdutos.adic( new JLabel("Cód.Barras"),7, 0, 140, 20 );
		panelProdutos.adic( txtCodProd, 7, 20, 140, 20 );
		panelProdutos.adic( new JLabel("Descrição do Produto"), 150, 0, 415, 20 );
		panelProdutos.adic( txtDescProd, 150, 20, 415, 20 );
		
		panelProdutos.adic( new JLabel("Unid."), 7, 40, 50, 20 );
		panelProdutos.adic( txtCodUnid, 7, 60, 50, 20);
		panelProdutos.adic( new JLabel("Preço Base"), 60, 40, 80, 20);
		panelProdutos.adic( txtPrecoBaseProd, 60, 60, 80, 20);
		panelProdutos.adic( new JLabel("Qtd.Etiq."), 143, 40, 60, 20);
		panelProdutos.adic( txtQtdEtiqProd, 143, 60, 60, 20);

		// Turns the price field on even though lcProd is read-only. focusGained still sends focus
		// straight back to the code field.
		txtPrecoBaseProd.setAtivo( true );
		// An empty forward-traversal set means Tab no longer moves focus out of txtCodProd.
		Set<AWTKeyStroke> empyt_set = new HashSet<AWTKeyStroke>();
		txtCodProd.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, empyt_set);
		txtCodProd.setBuscaGenProd(new DLCodProd(con, txtCodProd , true));
				
		lcProd.setMensagemCarrega(false);
				
		// Each label at position n is paired with the value at position n. These values are enum
		// ordinals, which getTpEtiquetas compares against.
		Vector<String> vLabsCtb = new Vector<String>();
		Vector<Integer> vValsCtb = new Vector<Integer>();
		vLabsCtb.addElement( "<--Selecione-->" );
		vLabsCtb.addElement( "Etiqueta MG1 3 colunas(gráfico)" );
		vLabsCtb.addElement( "Etiqueta MG2 3 colunas(gráfico)" );
		vLabsCtb.addElement( "Etiqueta MG3 5 colunas(gráfico)" );
		vLabsCtb.addElement( "Etiqueta MG4 C.Barras 1 col." );
		vLabsCtb.addElement( "Etiqueta MG5 C.Barras 1 col." );
		vLabsCtb.addElement( "Etiqueta MG6 3 col. 3,3x2,2cm" );
		vLabsCtb.addElement( "PIMANCO_6280(gráfico)" );
		vLabsCtb.addElement( "Etiqueta MT1 5 colunas(texto)" );
		vLabsCtb.addElement( "Etiqueta MT2 3 col. 3,3x2,2cm" );
		vLabsCtb.addElement( "Etiqueta MT3 3 col. 3,3x2,2cm" );
		vLabsCtb.addElement( "Etiqueta MT4 1 col.10,5x3,0cm" );
		vLabsCtb.addElement( "Etiqueta MT5 1 col.10,5x3,0cm" );
		vLabsCtb.addElement( "Etiqueta MT6 1 col.10,5x3,0cm" );
		vLabsCtb.addElement( "Etiqueta MT7 2 col.5,0x3,0cm" );
		vLabsCtb.addElement( "Etiqueta MT8 2 col.5,0x3,0cm" );
		vValsCtb.addElement( EEtiqueta.NONE.ordinal() );
		vValsCtb.addElement( EEtiqueta.ETIQUETA_MG1.ordinal() );
		vValsCtb.addElement( EEtiqueta.ETIQUETA_MG2.ordinal() );
		vValsCtb.addElement( EEtiqueta.ETIQUETA_MG3.ordinal() );
		vValsCtb.addElement( EEtiqueta.ETIQUETA_MG4.ordinal() );
		vValsCtb.addElement( EEtiqueta.ETIQUETA_MG5.ordinal() );
		vValsCtb.addElement( EEtiqueta.ETIQUETA_MG6.ordinal() );
		vValsCtb.addElement( EEtiqueta.PIMANCO_6280.ordinal() );
		vValsCtb.addElement( EEtiqueta.ETIQUETA_MT1.ordinal() );
		vValsCtb.addElement( EEtiqueta.ETIQUETA_MT2.ordinal() );
		vValsCtb.addElement( EEtiqueta.ETIQUETA_MT3.ordinal() );
		vValsCtb.addElement( EEtiqueta.ETIQUETA_MT4.ordinal() );
		vValsCtb.addElement( EEtiqueta.ETIQUETA_MT5.ordinal() );
		vValsCtb.addElement( EEtiqueta.ETIQUETA_MT6.ordinal() );
		vValsCtb.addElement( EEtiqueta.ETIQUETA_MT7.ordinal() );
		vValsCtb.addElement( EEtiqueta.ETIQUETA_MT8.ordinal() );
		
		cbEtiquetas = new JComboBoxPad( vLabsCtb, vValsCtb, 0, 3, 0 );
		// The screen opens with MT7 preselected.
		cbEtiquetas.setVlrInteger( EEtiqueta.ETIQUETA_MT7.ordinal() );
		
		panelProdutos.adic( new JLabel("Selecione o Modelo da Etiqueta"), 206, 40, 200, 20);
		panelProdutos.adic( cbEtiquetas, 206, 60, 200, 20);
		
		txtQtdEtiqProd.setVlrString( "1" );
		
		cbPreco.setVlrString("S");
		cbGerarPDF.setVlrString("N");
		panelProdutos.adic( new JScrollPane( tabProdutos ), 7, 90, 560, 280 );
				
		// Labels 01 to 06 are free text that imprimirTextoGener places into the template's
		// [LINHA01] to [LINHA06] markers.
		panelGenerico.adic( new JLabel("Linha 01"), 7, 0, 80, 20);
		panelGenerico.adic( txtLinha01, 90, 0, 200, 20);
		panelGenerico.adic( new JLabel("Linha 02"), 7, 20, 80, 20);
		panelGenerico.adic( txtLinha02, 90, 20, 200, 20);
		panelGenerico.adic( new JLabel("Linha 03 (CB)"), 7, 40, 80, 20);
		panelGenerico.adic( txtLinha03, 90, 40, 200, 20);
		panelGenerico.adic( new JLabel("Linha 04"), 7, 60, 80, 20);
		panelGenerico.adic( txtLinha04, 90, 60, 200, 20);
		panelGenerico.adic( new JLabel("Linha 05"), 7, 80, 80, 20);
		panelGenerico.adic( txtLinha05, 90, 80, 200, 20);
		panelGenerico.adic( new JLabel("Linha 06"), 7, 100, 80, 20);
		panelGenerico.adic( txtLinha06, 90, 100, 200, 20);	
		panelGenerico.adic( new JLabel("Qtd.Etiq."), 300, 40, 60, 20);
		panelGenerico.adic( txtQtdEtiqGener, 300, 60, 60, 20);
		
		Vector<String> vLabsCtb1 = new Vector<String>();
		Vector<Integer> vValsCtb1 = new Vector<Integer>();
		vLabsCtb1.addElement( "<--Selecione-->" );
		vLabsCtb1.addElement( "Etiqueta MG1 2 col.5,0x3,0cm" );
		vLabsCtb1.addElement( "Etiqueta MG2 2 col.5,0x3,0cm" );
		vValsCtb1.addElement( EEtiqGenerico.NONE.ordinal() );
		vValsCtb1.addElement( EEtiqGenerico.ETIQGENER_MG1.ordinal() );
		vValsCtb1.addElement( EEtiqGenerico.ETIQGENER_MG2.ordinal() );
		
		cbEtiqGenerico = new JComboBoxPad( vLabsCtb1, vValsCtb1, 0, 3, 0 );
		// The generic tab opens with MG2 preselected.
		cbEtiqGenerico.setVlrInteger( EEtiqGenerico.ETIQGENER_MG2.ordinal() );
		
		panelGenerico.adic( new JLabel("Selecione o Modelo da Etiqueta"), 363, 40, 200, 20);
		panelGenerico.adic( cbEtiqGenerico, 363, 60, 200, 20);
		
		txtQtdEtiqGener.setVlrString( "1" );
		
		btInserir.setPreferredSize( new Dimension(100, 30) );
		panelGenerico.adic( btInserir, 465, 90, 100, 30);
		
		tabGenerico.adicColuna( "LINHA 01" );
		tabGenerico.adicColuna( "LINHA 02" );
		tabGenerico.adicColuna( "LINHA 03" );
		tabGenerico.adicColuna( "LINHA 04" );
		tabGenerico.adicColuna( "LINHA 05" );
		tabGenerico.adicColuna( "LINHA 06" );
		
		tabGenerico.setTamColuna( 150, 0 );
		tabGenerico.setTamColuna( 150, 1 );
		tabGenerico.setTamColuna( 150, 2 );
		tabGenerico.setTamColuna( 150, 3 );
		tabGenerico.setTamColuna( 150, 4 );
		tabGenerico.setTamColuna( 150, 5 );
		
		tabGenerico.setColunaEditavel( 0, true );
		tabGenerico.setColunaEditavel( 1, true );
		tabGenerico.setColunaEditavel( 2, true );
		tabGenerico.setColunaEditavel( 3, true );
		tabGenerico.setColunaEditavel( 4, true );
		tabGenerico.setColunaEditavel( 5, true );		
		panelGenerico.adic( new JScrollPane( tabGenerico ), 7, 130, 560, 240 );		
		
		panelBotoes.add( btExeportar );
		panelBotoes.add( btExcuir );
		panelBotoes.add( btReiniciar );
		panelBotoes.add( btImprimir );
		
		panelSair.add( btSair );
		
		panelRodape.add( panelBotoes, BorderLayout.WEST );
		panelRodape.add( panelSair, BorderLayout.EAST );
		
		tpnCab.addTab( "Produtos", panelProdutos );
		tpnCab.addTab( "Generico", panelGenerico );
		
		getContentPane().add( tpnCab, BorderLayout.CENTER );
		getContentPane().add( panelRodape, BorderLayout.SOUTH );
		
		// Only focusGained reacts to these listeners, and only for the price field.
		txtCodBarProd.addFocusListener( this );
		txtPrecoBaseProd.addFocusListener( this );		
	}
	
	/**
	 * Opens a file dialog; AWT file dialogs are modal, so the code after setVisible runs once it
	 * closes. When it is cancelled, getDirectory is null, the directory field is cleared and focus
	 * returns to the button.
	 */
	private void getDiretorio() {
				
		try {
			FileDialog fileDialog = new FileDialog( Aplicativo.telaPrincipal, "Selecionar diretorio.");			
			fileDialog.setFile("*.txt");
			fileDialog.setVisible(true);					
			if (fileDialog.getDirectory()==null) {
				txtDiretorio.setVlrString( "" );
				btDirtorio.requestFocus();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * Writes the current product list to ProdutosEtiqueta.xls through Funcoes.geraTabToExcel. An
	 * empty list only shows a message. Errors are shown to the user and not rethrown.
	 */
	private void exportar() {
		
		if(tabProdutos.getNumLinhas() == 0) {
			Funcoes.mensagemInforma( this, "lista não contem ítens!");
			return;
		}
		
		try {
			Funcoes.geraTabToExcel("ProdutosEtiqueta.xls", tabProdutos, "N");
		} catch (Exception e) {
			e.printStackTrace();
			Funcoes.mensagemErro( this, "Erro ao exportar Produtos!\n" + e.getMessage(), true, con, e );
		}
	}
	
	/**
	 * Returns the database's CURRENT_CONNECTION value for the logged company; all work-table rows
	 * are stored and looked up by this value. Returns -1 when no SGEMPRESA row matches or the
	 * query fails.
	 */
	private int getNrConexao() {
		
		int conexao = -1;
		StringBuilder sSQL = new StringBuilder();
		try {
			sSQL.append( "SELECT CURRENT_CONNECTION FROM SGEMPRESA E WHERE E.CODEMP=?" );
			PreparedStatement ps = con.prepareStatement( sSQL.toString() );
			ps.setInt(1, Aplicativo.iCodEmp );
			
			ResultSet rs = ps.executeQuery();
			if ( rs.next() ) {
				conexao = rs.getInt( "CURRENT_CONNECTION" );
			}
			rs.close();
			ps.close();
			// Commits when auto-commit is off.
			if ( !con.getAutoCommit() )
				con.commit();
		} catch ( SQLException e ) {
			Funcoes.mensagemErro( this, "Erro ao buscar número da conexão!\n" + e.getMessage(), true, con, e );
			e.printStackTrace();
		}
		
		return conexao;
	}
	
	/**
	 * Clears this connection's rows from EQETIQPROD before a new batch. executeUpdate returns the
	 * deleted row count, so an empty table (0) still yields true; only an SQLException yields
	 * false.
	 */
	private boolean removeEtiqProdutos() {
		
		boolean retorno = false;
		StringBuilder sSQL = new StringBuilder();
		try {
			sSQL.append( "DELETE FROM EQETIQPROD E WHERE E.NRCONEXAO=?" );
			PreparedStatement ps = con.prepareStatement( sSQL.toString() );
			ps.setInt( 1, getNrConexao() );
			int exec = ps.executeUpdate();
			ps.close();
			if ( !con.getAutoCommit() )
				con.commit();
			if ( exec > -1 )
				retorno = true;
		} catch ( SQLException e ) {
			Funcoes.mensagemErro( this, "Erro ao limpar tabela temporaria de etiquetas!\n" + e.getMessage(), true, con, e );
			e.printStackTrace();
		}
		
		return retorno;
	}
	
	/**
	 * Same as removeEtiqProdutos for EQETIQGENERICO. It returns true even when nothing was
	 * deleted, so printing can go on.
	 */
	private boolean removeEtiqGenerico() {
		
		boolean retorno = false;
		StringBuilder sSQL = new StringBuilder();
		try {
			sSQL.append( "DELETE FROM EQETIQGENERICO E WHERE E.NRCONEXAO=?" );
			PreparedStatement ps = con.prepareStatement( sSQL.toString() );
			ps.setInt( 1, getNrConexao() );
			int exec = ps.executeUpdate();
			ps.close();
			if ( !con.getAutoCommit() )
				con.commit();
			if ( exec > -1 )
				retorno = true;
		} catch ( SQLException e ) {
			Funcoes.mensagemErro( this, "Erro ao limpar tabela temporaria de etiquetas!\n" + e.getMessage(), true, con, e );
			e.printStackTrace();
		}
		
		return retorno;
	}
  	
	/**
	 * Inserts one EQETIQPROD row per label copy for every row of tabProdutos. It returns false as
	 * soon as an insert fails, leaving rows already inserted in place.
	 */
	private boolean persistEtiqProdutos() {
		
		boolean retorno = false;
		try {
			int conexao = getNrConexao();
			StringBuilder sSQL = new StringBuilder();
			sSQL.append( "INSERT INTO EQETIQPROD " );
			sSQL.append( "( NRCONEXAO, CODEMP, CODFILIAL, CODPROD, DESCPROD ) " );
			sSQL.append( "VALUES " );
			sSQL.append( "( ?, ?, ?, ?, ? )" );
			String sql = sSQL.toString();
			
			int codprod = 0;	
			int quantidade = 0;
			String descprod = "";
			
			// Guards the division below. A model lookup that found nothing leaves qtdEtiq at its
			// earlier value, which starts at 1.
			if (qtdEtiq < 1) {
				qtdEtiq = 1;
			}

			for ( int i = 0; i < tabProdutos.getNumLinhas(); i++ ) {
				codprod = ((Integer)tabProdutos.getValor( i, EProduto.CODPROD.ordinal() )).intValue();
				descprod = (String)tabProdutos.getValor( i, EProduto.DESCPROD.ordinal() );
				// Rows per product = requested count / qtdEtiq, at least 1. For example, 7
				// requested with MT7 (qtdEtiq 2) gives 7/2 = 3 rows, and 1 requested with MG3
				// (qtdEtiq 5) takes the else branch and gives 1.
				if(txtQtdEtiqProd.getVlrInteger() > 1) {
					quantidade = Math.max( 1, txtQtdEtiqProd.getVlrInteger() / qtdEtiq );
				} else {
					quantidade = 1;
				}
				for (int j = 0; j < quantidade; j++) {
					if ( !insertEtiqProdutos( conexao, codprod, descprod, sql ) ) {
						return retorno;
					}
				}
			}
			retorno = true;
		} catch ( Exception e ) {
			Funcoes.mensagemErro( this, "Erro ao persistir etiquetas!\n" + e.getMessage(), true, con, e );
			retorno = false;
			e.printStackTrace();
		}
		
		return retorno;
	}

	/**
	 * Inserts one EQETIQGENERICO row per copy for each tabGenerico row, numbering rows by table
	 * position. Returns false as soon as an insert fails.
	 */
	private boolean persistEtiqGenerico() {
		
		boolean retorno = false;
		try {
			int conexao = getNrConexao();
			StringBuilder sSQL = new StringBuilder();
			sSQL.append( "INSERT INTO EQETIQGENERICO " );
			sSQL.append( "( NRCONEXAO, CODEMP, CODFILIAL, CODETIQ, LINHA01, LINHA02, LINHA03, LINHA04, LINHA05, LINHA06 ) " );
			sSQL.append( "VALUES " );
			sSQL.append( "( ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )" );
			String sql = sSQL.toString();
			
			int iCodEtiq = 0;
			String sLinha06 = "";
			String sLinha01, sLinha02, sLinha03, sLinha04, sLinha05 = "";
			int quantidade = 0;
			
			if (qtdEtiq < 1) {
				qtdEtiq = 1;
			}

			for ( int i = 0; i < tabGenerico.getNumLinhas(); i++ ) {
				// CODETIQ is the 1-based table position, so every copy of the same entry shares
				// one code. The third table row gets CODETIQ 3.
				iCodEtiq = i + 1;
				sLinha01 = (String)tabGenerico.getValor( i, EGenerico.LINHA01.ordinal() );
				sLinha02 = (String)tabGenerico.getValor( i, EGenerico.LINHA02.ordinal() );
				sLinha03 = (String)tabGenerico.getValor( i, EGenerico.LINHA03.ordinal() );
				sLinha04 = (String)tabGenerico.getValor( i, EGenerico.LINHA04.ordinal() );
				sLinha05 = (String)tabGenerico.getValor( i, EGenerico.LINHA05.ordinal() );
				sLinha06 = (String)tabGenerico.getValor( i, EGenerico.LINHA06.ordinal() );
				// Unlike the product path there is no floor of 1 here. A request of 5 with qtdEtiq
				// 2 gives 5/2 = 2 rows, and a request of 1 takes the else branch and gives 1 row.
				if(txtQtdEtiqGener.getVlrInteger() > 1) {
					quantidade = (txtQtdEtiqGener.getVlrInteger() / qtdEtiq);
				} else {
					quantidade = 1;
				}
				for (int j = 0; j < quantidade; j++) {
					if ( !insertEtiqGenerico( conexao, iCodEtiq, sLinha01, 
							sLinha02, 
							sLinha03, 
							sLinha04, 
							sLinha05, 
							sLinha06, sql ) ) {
						return retorno;
					}
				}
			}
			retorno = true;
		} catch ( Exception e ) {
			Funcoes.mensagemErro( this, "Erro ao persistir etiquetas generico!\n" + e.getMessage(), true, con, e );
			retorno = false;
			e.printStackTrace();
		}
		
		return retorno;
	}
	
	/**
	 * Runs the prepared INSERT for one label copy, filling company and branch from the session.
	 * Commits after each row when auto-commit is off. An SQLException is shown to the user and
	 * turned into false.
	 */
	private boolean insertEtiqProdutos( int conexao, int codprod, String descprod, String sql ) {

		boolean retorno = true;
		try {
			
			PreparedStatement ps = con.prepareStatement( sql.toString() );
			ps.setInt( 1, conexao );
			ps.setInt( 2, Aplicativo.iCodEmp );
			ps.setInt( 3, ListaCampos.getMasterFilial("EQETIQPROD") );
			ps.setInt( 4, codprod );
			ps.setString( 5, descprod );
			
			ps.execute();
			
			if ( !con.getAutoCommit() )
				con.commit();
			
		} catch ( SQLException e ) {
			
			retorno = false;
			e.printStackTrace();
			Funcoes.mensagemErro( this, "Erro ao relacionar etiquetas!\n" + e.getMessage(), true, con, e );
		}
		
		return retorno;		
	}

	/**
	 * Generic counterpart of insertEtiqProdutos, with the six text lines bound to parameters 5 to
	 * 10 in order.
	 */
	private boolean insertEtiqGenerico( int conexao, int iCodEtiq, 
			String sLinha01, 
			String sLinha02, 
			String sLinha03, 
			String sLinha04, 
			String sLinha05, 
			String sLinha06, String sSQL ) {

		boolean retorno = true;
		try {
			
			PreparedStatement ps = con.prepareStatement( sSQL.toString() );
			ps.setInt( 1, conexao );
			ps.setInt( 2, Aplicativo.iCodEmp );
			ps.setInt( 3, ListaCampos.getMasterFilial("EQETIQGENERICO") );
			ps.setInt( 4, iCodEtiq );
			ps.setString( 5, sLinha01 );
			ps.setString( 6, sLinha02 );
			ps.setString( 7, sLinha03 );
			ps.setString( 8, sLinha04 );
			ps.setString( 9, sLinha05 );
			ps.setString( 10, sLinha06 );
			ps.execute();
			
			if ( !con.getAutoCommit() )
				con.commit();
			
		} catch ( SQLException e ) {
			
			retorno = false;
			e.printStackTrace();
			Funcoes.mensagemErro( this, "Erro ao relacionar etiquetas Generico!\n" + e.getMessage(), true, con, e );
		}
		
		return retorno;		
	}
	
	/**
	 * Joins this connection's EQETIQPROD rows to EQPRODUTO on company, branch and code, so each
	 * inserted copy comes back as one row with the current product data. Returns null when the
	 * query fails.
	 */
	private ResultSet getEtiqProdutos() {
		
		ResultSet rs = null;
		try {
			StringBuffer sSQL = new StringBuffer();
			sSQL.append( "SELECT E.CODPROD, E.DESCPROD, P.CODBARPROD, P.CODFABPROD, P.PRECOBASEPROD, " ); 
			// COALESCE turns a missing LOCALPROD into a single space, which imprimirTexto01 trims
			// to an empty string.
			sSQL.append( "P.REFPROD, P.CODUNID, COALESCE(P.LOCALPROD, ' ') LOCALPROD " );
			sSQL.append( "FROM EQETIQPROD E, EQPRODUTO P " );
			sSQL.append( "WHERE E.NRCONEXAO=? AND " );
			sSQL.append( "P.CODEMP=E.CODEMP AND P.CODFILIAL=E.CODFILIAL AND P.CODPROD=E.CODPROD " );
			PreparedStatement ps = con.prepareStatement( sSQL.toString() );
			ps.setInt( 1, getNrConexao() );
			rs = ps.executeQuery();
			
		} catch ( SQLException e ) {
			e.printStackTrace();
		}
		
		return rs;
	}
	
	/**
	 * Reads this connection's generic rows back in the shape imprimirTextoGener expects. Returns
	 * null when the query fails.
	 */
	private ResultSet getEtiqGenerico() {
		
		ResultSet rs = null;
		try {
			StringBuffer sSQL = new StringBuffer();
			sSQL.append( "SELECT E.CODETIQ, E.LINHA01, E.LINHA02, E.LINHA03, E.LINHA04, " ); 
			sSQL.append( "E.LINHA05, E.LINHA06 " );
			sSQL.append( "FROM EQETIQGENERICO E " );
			sSQL.append( "WHERE E.NRCONEXAO=? " );
			PreparedStatement ps = con.prepareStatement( sSQL.toString() );
			ps.setInt( 1, getNrConexao() );
			rs = ps.executeQuery();
			
		} catch ( SQLException e ) {
			e.printStackTrace();
		}
		
		return rs;
	}
	
	/**
	 * Maps the combo value to an EEtiqueta and sets qtdEtiq for that model: 3 for MG1, MG2, MG6,
	 * MT2 and MT3; 5 for MG3 and MT1; 2 for MT7 and MT8; 1 for the rest. For the "Selecione" entry
	 * it shows a message, returns NONE and leaves qtdEtiq unchanged.
	 */
	private EEtiqueta getTpEtiquetas() {
		
		EEtiqueta etiqueta = EEtiqueta.NONE;
		if ( EEtiqueta.NONE.ordinal() == cbEtiquetas.getVlrInteger() ) {
			Funcoes.mensagemInforma( this, "Selecione um modelo de etiqueta!" );
		} else if ( EEtiqueta.ETIQUETA_MG1.ordinal() == cbEtiquetas.getVlrInteger() ) {
			etiqueta = EEtiqueta.ETIQUETA_MG1;
			qtdEtiq = 3;
		} else if ( EEtiqueta.ETIQUETA_MG2.ordinal() == cbEtiquetas.getVlrInteger() ) {
			etiqueta = EEtiqueta.ETIQUETA_MG2;
			qtdEtiq = 3;
		} else if ( EEtiqueta.ETIQUETA_MG3.ordinal() == cbEtiquetas.getVlrInteger() ) {
			etiqueta = EEtiqueta.ETIQUETA_MG3;
			qtdEtiq = 5;
		} else if ( EEtiqueta.ETIQUETA_MG4.ordinal() == cbEtiquetas.getVlrInteger() ) {
			etiqueta = EEtiqueta.ETIQUETA_MG4;
			qtdEtiq = 1;
		} else if ( EEtiqueta.ETIQUETA_MG5.ordinal() == cbEtiquetas.getVlrInteger() ) {
			etiqueta = EEtiqueta.ETIQUETA_MG5;
			qtdEtiq = 1;
		} else if ( EEtiqueta.ETIQUETA_MG6.ordinal() == cbEtiquetas.getVlrInteger() ) {
			etiqueta = EEtiqueta.ETIQUETA_MG6;
			qtdEtiq = 3;
		} else if ( EEtiqueta.PIMANCO_6280.ordinal() == cbEtiquetas.getVlrInteger() ) {
			etiqueta = EEtiqueta.PIMANCO_6280;
			qtdEtiq = 1;
		} else if ( EEtiqueta.ETIQUETA_MT1.ordinal() == cbEtiquetas.getVlrInteger() ) {
			etiqueta = EEtiqueta.ETIQUETA_MT1;
			qtdEtiq = 5;
		} else if ( EEtiqueta.ETIQUETA_MT2.ordinal() == cbEtiquetas.getVlrInteger() ) {
			etiqueta = EEtiqueta.ETIQUETA_MT2;
			qtdEtiq = 3;
		} else if ( EEtiqueta.ETIQUETA_MT3.ordinal() == cbEtiquetas.getVlrInteger() ) {
			etiqueta = EEtiqueta.ETIQUETA_MT3;
			qtdEtiq = 3;
		} else if ( EEtiqueta.ETIQUETA_MT4.ordinal() == cbEtiquetas.getVlrInteger() ) {
			etiqueta = EEtiqueta.ETIQUETA_MT4;
			qtdEtiq = 1;
		} else if ( EEtiqueta.ETIQUETA_MT5.ordinal() == cbEtiquetas.getVlrInteger() ) {
			etiqueta = EEtiqueta.ETIQUETA_MT5;
			qtdEtiq = 1;
		} else if ( EEtiqueta.ETIQUETA_MT6.ordinal() == cbEtiquetas.getVlrInteger() ) {
			etiqueta = EEtiqueta.ETIQUETA_MT6;
			qtdEtiq = 1;
		} else if ( EEtiqueta.ETIQUETA_MT7.ordinal() == cbEtiquetas.getVlrInteger() ) {
			etiqueta = EEtiqueta.ETIQUETA_MT7;
			qtdEtiq = 2;
		} else if ( EEtiqueta.ETIQUETA_MT8.ordinal() == cbEtiquetas.getVlrInteger() ) {
			etiqueta = EEtiqueta.ETIQUETA_MT8;
			qtdEtiq = 2;
		}
		return etiqueta;
	}
	
	/**
	 * Generic counterpart of getTpEtiquetas. Both models set qtdEtiq to 2; the "Selecione" entry
	 * returns NONE after a message.
	 */
	private EEtiqGenerico getTpEtiqGenerico() {
		
		EEtiqGenerico etiqueta = EEtiqGenerico.NONE;
		if ( EEtiqGenerico.NONE.ordinal() == cbEtiqGenerico.getVlrInteger() ) {
			Funcoes.mensagemInforma( this, "Selecione um modelo de etiqueta!" );
		} else if ( EEtiqGenerico.ETIQGENER_MG1.ordinal() == cbEtiqGenerico.getVlrInteger() ) {
			etiqueta = EEtiqGenerico.ETIQGENER_MG1;
			qtdEtiq = 2;
		} else if ( EEtiqGenerico.ETIQGENER_MG2.ordinal() == cbEtiqGenerico.getVlrInteger() ) {
			etiqueta = EEtiqGenerico.ETIQGENER_MG2;
			qtdEtiq = 2;
		}
		return etiqueta;
	}
	
	/**
	 * Print flow for the product tab: clear the work table, read the model (setting qtdEtiq),
	 * insert the copies, then route by model. Jasper models go to EPrinterJob; MT1 goes to
	 * imprimirTexto01 and MT2 to MT8 go to imprimirTexto02. Each step runs only if the previous
	 * one succeeded.
	 */
	public void imprimirProdutos( boolean bVisualizar ) {
		
		HashMap<String, Object> hParam = new HashMap<String, Object>();
		if ( removeEtiqProdutos() ) {
			
			// Must come before persistEtiqProdutos, because persisting divides by the qtdEtiq this
			// call sets.
			EEtiqueta etiqueta = getTpEtiquetas();
			
			if ( persistEtiqProdutos() ) {
				
				if ( bVisualizar ) {
					
					if ( etiqueta.tipo == EEtiqueta.JASPER ) {
						EPrinterJob dlGr = null;
						
						if ( !"".equals( getTpEtiquetas() ) ) {
							try {
								hParam.put("MOSTRAPRECO", cbPreco.getVlrString());
								dlGr = new EPrinterJob( etiqueta.local, "Etiquetas", null, getEtiqProdutos(), hParam, this );
								// With "Gerar PDF" off, the report window is shown. With it on,
								// the report is exported to pastaSistema/pdf/etiqueta.pdf,
								// overwriting any earlier file, and then passed to
								// Funcoes.imprimePDF.
								if (cbGerarPDF.getVlrString().equals("N")) {
									dlGr.setVisible( true );
								} else {
									String ArqPDF = Aplicativo.pastaSistema+"/pdf/etiqueta"+".pdf";
									byte[] pdf = JasperExportManager.exportReportToPdf(dlGr.getRelatorio());
									FileOutputStream fos = new FileOutputStream(ArqPDF);
									fos.write(pdf);	
									fos.close();
									fos = null;
									Funcoes.imprimePDF(ArqPDF);
									Funcoes.mensagemInforma(this,"Arquivo " + ArqPDF + " gerado com sucesso!");
								}	
							} catch ( Exception err ) {
								Funcoes.mensagemErro( this, "Erro na impressão de Etiquetas!"+err.getMessage(), true, con, err );
								err.printStackTrace();
							}
						}
						
					} else if ( EEtiqueta.ETIQUETA_MT1.ordinal() == cbEtiquetas.getVlrInteger() ) {
						imprimirTexto01( true );
					} else if ( EEtiqueta.ETIQUETA_MT2.ordinal() == cbEtiquetas.getVlrInteger() ) {
						imprimirTexto02( true );
					} else if ( EEtiqueta.ETIQUETA_MT3.ordinal() == cbEtiquetas.getVlrInteger() ) {
						imprimirTexto02( true );
					} else if ( EEtiqueta.ETIQUETA_MT4.ordinal() == cbEtiquetas.getVlrInteger() ) {
						imprimirTexto02( true );
					} else if ( EEtiqueta.ETIQUETA_MT5.ordinal() == cbEtiquetas.getVlrInteger() ) {
						imprimirTexto02( true );
					} else if ( EEtiqueta.ETIQUETA_MT6.ordinal() == cbEtiquetas.getVlrInteger() ) {
						imprimirTexto02( true );
					} else if ( EEtiqueta.ETIQUETA_MT7.ordinal() == cbEtiquetas.getVlrInteger() ) {
						imprimirTexto02( true );
					} else if ( EEtiqueta.ETIQUETA_MT8.ordinal() == cbEtiquetas.getVlrInteger() ) {
						imprimirTexto02( true );
					}
					
				} else {
					
					// Direct-print branch. JasperPrintManager.printReport with true shows the
					// print dialog before printing.
					if ( etiqueta.tipo == EEtiqueta.JASPER ) {
						try {
							EPrinterJob dlGr = null;
							hParam.put("MOSTRAPRECO", cbPreco.getVlrString());
							dlGr = new EPrinterJob( etiqueta.local, "Etiquetas", null, getEtiqProdutos(), hParam, this );
							if (cbGerarPDF.getVlrString().equals("N")) {
								JasperPrintManager.printReport( dlGr.getRelatorio(), true );
							} else {
								String ArqPDF = Aplicativo.pastaSistema+"/pdf/etiqueta"+".pdf";
								byte[] pdf = JasperExportManager.exportReportToPdf(dlGr.getRelatorio());
								FileOutputStream fos = new FileOutputStream(ArqPDF);
								fos.write(pdf);	
								fos.close();
								fos = null;
								Funcoes.imprimePDF(ArqPDF);
								Funcoes.mensagemInforma(this,"Arquivo " + ArqPDF + " gerado com sucesso!");
							}	
						} catch ( Exception err ) {
							Funcoes.mensagemErro( this, "Erro na impressão de Etiquetas!"+err.getMessage(), true, con, err );
							err.printStackTrace();
						}
						
					} else if ( EEtiqueta.ETIQUETA_MT1.ordinal() == cbEtiquetas.getVlrInteger() ) {
						imprimirTexto01( true );
					} else if ( EEtiqueta.ETIQUETA_MT2.ordinal() == cbEtiquetas.getVlrInteger() ) {
						imprimirTexto02( true );
					} else if ( EEtiqueta.ETIQUETA_MT3.ordinal() == cbEtiquetas.getVlrInteger() ) {
						imprimirTexto02( true );
					} else if ( EEtiqueta.ETIQUETA_MT4.ordinal() == cbEtiquetas.getVlrInteger() ) {
						imprimirTexto02( true );
					} else if ( EEtiqueta.ETIQUETA_MT5.ordinal() == cbEtiquetas.getVlrInteger() ) {
						imprimirTexto02( true );
					} else if ( EEtiqueta.ETIQUETA_MT6.ordinal() == cbEtiquetas.getVlrInteger() ) {
						imprimirTexto02( true );
					} else if ( EEtiqueta.ETIQUETA_MT7.ordinal() == cbEtiquetas.getVlrInteger() ) {
						imprimirTexto02( true );
					} else if ( EEtiqueta.ETIQUETA_MT8.ordinal() == cbEtiquetas.getVlrInteger() ) {
						imprimirTexto02( true );
					}	
				}
			}
		}
	}
	
	/**
	 * Text layout for MT1 built with ImprimeOS. Each product row becomes five identical columns at
	 * offsets 0, 13, 25, 37 and 49, over three lines: reference, description and location, then a
	 * spacer line. The page is then previewed or printed according to bVisualizar.
	 */
	private void imprimirTexto01( boolean bVisualizar ) {

		ImprimeOS imp = new ImprimeOS( "", con );
		int iLinha = 1;
		int iCol = 0;

		try {
			ResultSet rs = getEtiqProdutos();

			imp.limpaPags();
			while ( rs.next() ) {
				imp.pulaLinha( 0, imp.normal() );
				imp.say( 0, rs.getString( "REFPROD" ).trim() );
				imp.say( 13, rs.getString( "REFPROD" ).trim() );
				imp.say( 25, rs.getString( "REFPROD" ).trim() );
				imp.say( 37, rs.getString( "REFPROD" ).trim() );
				imp.say( 49, rs.getString( "REFPROD" ).trim() );			
				imp.pulaLinha( 0, imp.normal() );
				// Descriptions are cut to 10 characters; "PARAFUSO SEXTAVADO" prints as "PARAFUSO
				// S".
				imp.say( 0, rs.getString( "DESCPROD" ).length() > 10 ? rs.getString( "DESCPROD" ).substring( 0, 10 ) : rs.getString( "DESCPROD" ) );
				imp.say( 13, rs.getString( "DESCPROD" ).length() > 10 ? rs.getString( "DESCPROD" ).substring( 0, 10 ) : rs.getString( "DESCPROD" ) );
				imp.say( 25, rs.getString( "DESCPROD" ).length() > 10 ? rs.getString( "DESCPROD" ).substring( 0, 10 ) : rs.getString( "DESCPROD" ) );
				imp.say( 37, rs.getString( "DESCPROD" ).length() > 10 ? rs.getString( "DESCPROD" ).substring( 0, 10 ) : rs.getString( "DESCPROD" ) );
				imp.say( 49, rs.getString( "DESCPROD" ).length() > 10 ? rs.getString( "DESCPROD" ).substring( 0, 10 ) : rs.getString( "DESCPROD" ) );
				imp.pulaLinha( 0, imp.normal() );
				imp.say( 0, rs.getString("LOCALPROD")!=null?rs.getString("LOCALPROD").trim():"" );
				imp.say( 13, rs.getString("LOCALPROD")!=null?rs.getString("LOCALPROD").trim():"" );
				imp.say( 25, rs.getString("LOCALPROD")!=null?rs.getString("LOCALPROD").trim():"" );
				imp.say( 37, rs.getString("LOCALPROD")!=null?rs.getString("LOCALPROD").trim():"" );
				imp.say( 49, rs.getString("LOCALPROD")!=null?rs.getString("LOCALPROD").trim():"" );			
				imp.pulaLinha( 1, imp.normal() );
				imp.say( 1, " " );
			}
			// Recording is closed before preview or print so the collected pages are complete.
			imp.fechaGravacao();

			if ( bVisualizar ) {
				imp.preview( this );
			} else {
				imp.print();
			}

		} catch ( Exception e ) {
			Funcoes.mensagemErro( this, "Erro ao montar a impressão!\n" + e.getMessage(), true, con, e );
			e.printStackTrace();
		}
	}

	/**
	 * Fills the selected model's text template once per work-table row and sends each result to
	 * sPorta. Line width and the centering and currency-symbol flags depend on the model chosen in
	 * cbEtiquetas.
	 */
	private void imprimirTexto02( boolean bVisualizar ) {

		int iLinha = 1;
		int iCol = 0;
		int iTamlinha = 17;
		int iTamcodigo = 16;
		int iCompl = 0;
		
		String sPorta = "USB001:";
		// Replaces the value just above, so this second string is the destination passed to
		// Funcoes.enviarArqImpr.
		sPorta = "\\\\etiquetas.example\\tlp2844";
		
		String sMacro = "", sTexto = "", sArquivo = "", sCodProd = "", sNomeFilial = "", 
		sRefProd ="", sCodFabProd = "", sCodBarProd = "", sDescProd = "", sCodUnid = "", 
		sPrecoBase = "", sPrecoCartCre = "", sPrecoCartDeb = "";
		boolean bInsSimbMonet = false;
		boolean bCentralizar =  false;
		BigDecimal bdPrecoCartDeb = new BigDecimal(0), bdPrecoCartCre = new BigDecimal(0);

		try {

			sNomeFilial =  Funcoes.tiraAcentos(Funcoes.getNomeFilial( con ));
			EEtiqueta etiqueta = getTpEtiquetas();

			// Widths per model: 17 with "R$ " and centering for MT2 and MT3; 22 for MT4 and MT8;
			// 28 for MT7. Any other model keeps the defaults of 17 without centering or symbol.
			if ( EEtiqueta.ETIQUETA_MT2.ordinal() == cbEtiquetas.getVlrInteger() ) {
				iTamlinha = 17;
				bInsSimbMonet = true;
				bCentralizar =  true;
			} else if ( EEtiqueta.ETIQUETA_MT3.ordinal() == cbEtiquetas.getVlrInteger() ) {
				iTamlinha = 17;
				bInsSimbMonet = true;
				bCentralizar =  true;
			} else if ( EEtiqueta.ETIQUETA_MT4.ordinal() == cbEtiquetas.getVlrInteger() ) {
				iTamlinha = 22;
			} else if ( EEtiqueta.ETIQUETA_MT7.ordinal() == cbEtiquetas.getVlrInteger() ) {
				iTamlinha = 28;
				bCentralizar =  false;
			} else if ( EEtiqueta.ETIQUETA_MT8.ordinal() == cbEtiquetas.getVlrInteger() ) {
				iTamlinha = 22;
				bCentralizar =  false;
			}
			
			sArquivo = etiqueta.local;

			// The template is read once. Each row starts again from this copy, so placeholders
			// replaced for one product never leak into the next.
			sMacro = Funcoes.getTextoArq( sArquivo );
			ResultSet rs = getEtiqProdutos();
			while ( rs.next() ) {

				sTexto = sMacro;

				sTexto = sTexto.replace("[NOMEFILIAL]", sNomeFilial);

				sCodProd = rs.getString("CODPROD") ;
				// Codes shorter than 4 characters are passed to Funcoes.strZero with width 4. MT7
				// and MT8 then apply width 8 to codes still shorter than 8. The result is centered
				// in 16 characters (iTamcodigo).
				if(sCodProd.length() < 4) {
					sCodProd = Funcoes.strZero( rs.getString("CODPROD") ,4);
				}
				if ( EEtiqueta.ETIQUETA_MT7.ordinal() == cbEtiquetas.getVlrInteger() && sCodProd.length() < 8) {
					sCodProd = Funcoes.strZero( rs.getString("CODPROD") ,8);
				}
				if ( EEtiqueta.ETIQUETA_MT8.ordinal() == cbEtiquetas.getVlrInteger() && sCodProd.length() < 8 ) {
					sCodProd = Funcoes.strZero( rs.getString("CODPROD") ,8);
				}
				sTexto = sTexto.replace("[CODPROD]", Funcoes.centralizarTexto( sCodProd, iTamcodigo ));
				
				sDescProd = Funcoes.tiraAcentos( rs.getString("DESCPROD"));				
				sTexto = sTexto.replace("[DESCPROD]", sDescProd);
				if ( rs.getString("DESCPROD").length() > iTamlinha ) {
					sTexto = sTexto.replace("[DESCPROD1]", sDescProd.substring( 0, iTamlinha ));
					if ( rs.getString("DESCPROD").length() > ( iTamlinha * 2 ) ) {
						sTexto = sTexto.replace("[DESCPROD2]", sDescProd.substring( iTamlinha, ( iTamlinha * 2 ) ) );
					} else {
						sTexto = sTexto.replace("[DESCPROD2]", sDescProd.substring( iTamlinha ));
					}
				}
				else {
					 sTexto = sTexto.replace("[DESCPROD1]", sDescProd);
					 sTexto = sTexto.replace("[DESCPROD2]", "");
				}
				
				// A null manufacturer code becomes an empty string before optional centering.
				sCodFabProd = rs.getString("CODFABPROD") != null ? rs.getString("CODFABPROD").trim() : "" ;
				if(bCentralizar) {					
					sCodFabProd =	Funcoes.centralizarTexto( sCodFabProd, iTamlinha );
				}
				sTexto = sTexto.replace("[CODFABPROD]", sCodFabProd);
				
				sCodBarProd = rs.getString("CODBARPROD") != null ? rs.getString("CODBARPROD").trim() : "" ;
				sTexto = sTexto.replace("[CODBARPROD]", sCodBarProd);
				
				sRefProd = rs.getString("REFPROD") ;
				if(bCentralizar) {					
					sRefProd =	Funcoes.centralizarTexto( sRefProd, iTamlinha );
				}
				sTexto = sTexto.replace("[REFPROD]",  sRefProd);
				
				sCodUnid =  rs.getString("CODUNID") != null ? rs.getString("CODUNID").trim() : "" ;
				sTexto = sTexto.replace("[CODUNID]", sCodUnid);

				
				// Reset on every row because the += below would otherwise keep adding to the
				// previous product's prices.
				sPrecoBase = "";
				sPrecoCartDeb = "";
				sPrecoCartCre = "";
				
				if(bInsSimbMonet) {
					sPrecoBase = "R$ "; 
					sPrecoCartDeb = "R$ ";
					sPrecoCartCre = "R$ ";
				}
				bdPrecoCartDeb = new BigDecimal( 0 );
				bdPrecoCartCre = new BigDecimal( 0 );
				
				// Debit and credit prices are the base price plus 1 and plus 2. A base of 10.00
				// gives 11.00 and 12.00, each formatted with 2 decimals after the optional "R$ "
				// prefix.
				bdPrecoCartDeb =  rs.getBigDecimal("PRECOBASEPROD").add(new BigDecimal( 1 ));
				bdPrecoCartCre =  rs.getBigDecimal("PRECOBASEPROD").add(new BigDecimal( 2 ));
				
				sPrecoBase += Funcoes.strDecimalToStrCurrency(2, rs.getString("PRECOBASEPROD"));
				sPrecoCartDeb += Funcoes.strDecimalToStrCurrency(2, bdPrecoCartDeb+"" );
				sPrecoCartCre += Funcoes.strDecimalToStrCurrency(2, bdPrecoCartCre+"" );
								
				if( bCentralizar ) {
					sPrecoBase =	Funcoes.centralizarTexto( sPrecoBase, iTamlinha );
				}
				
				// [PRECOBASEPROD] and [PRECO] both receive the same, possibly centered, base
				// price.
				sTexto = sTexto.replace("[PRECOBASEPROD]", sPrecoBase);
				sTexto = sTexto.replace("[PRECO]", sPrecoBase);
				sTexto = sTexto.replace("[PRECOCARTCRE]", sPrecoCartCre);
				sTexto = sTexto.replace("[PRECOCARTDEB]", sPrecoCartDeb);
				
				Funcoes.enviarArqImpr( sPorta, sTexto );
			}

			Funcoes.mensagemTemp( "Impressão efetuada...", "Etiquetas", 5 );

		} catch ( Exception e ) {
			Funcoes.mensagemErro( this, "Erro ao montar a impressão!\n" + e.getMessage(), true, con, e );
			e.printStackTrace();
		}
	}
	
	/**
	 * Print flow for the generic tab: clear this connection's rows, read the model (setting
	 * qtdEtiq to 2), insert the copies, then hand both models to imprimirTextoGener.
	 */
	public void imprimirGenerico( boolean bVisualizar ) {
		
		HashMap<String, Object> hParam = new HashMap<String, Object>();
		if ( removeEtiqGenerico() ) {
			
			// Must precede persistEtiqGenerico, which divides the requested count by the qtdEtiq
			// set here.
			EEtiqGenerico etiqueta = getTpEtiqGenerico();
			
			if ( persistEtiqGenerico() ) {
				
				if ( EEtiqGenerico.ETIQGENER_MG1.ordinal() == cbEtiqGenerico.getVlrInteger() ) {
					imprimirTextoGener( true );
				} else if ( EEtiqGenerico.ETIQGENER_MG2.ordinal() == cbEtiqGenerico.getVlrInteger() ) {
					imprimirTextoGener( true );
				}					
			}
		}
	}
	
	/**
	 * Fills the generic model's template once per EQETIQGENERICO row of this connection. Each
	 * [LINHA01] to [LINHA06] marker is replaced by its column with accents removed, and the text
	 * is sent to the same port used by imprimirTexto02.
	 */
	private void imprimirTextoGener( boolean bVisualizar ) {
		
		int iLinha = 1;
		int iCol = 0;
		int iTamlinha = 16;
		int iTamcodigo = 16;
		int iCompl = 0;
		
		String sPorta = "USB001:";
		// The second assignment is the port actually used, matching imprimirTexto02.
		sPorta = "\\\\etiquetas.example\\tlp2844";
		
		String sMacro = "", sTexto = "", sArquivo = ""; 
		String sLinha01 = "", sLinha02 = "", sLinha03 = "", sLinha04 = "",sLinha05 = "",  sLinha06 = "";
		String sPreco = "";
		String sCodBarras = "";
		
		boolean bInsSimbMonet = false;
		boolean bCentralizar =  false;

		try {

			EEtiqGenerico etiqueta = getTpEtiqGenerico();

			if ( EEtiqGenerico.ETIQGENER_MG1.ordinal() == cbEtiqGenerico.getVlrInteger() ) {
				iTamlinha = 16;
				bCentralizar =  false;
			} else if ( EEtiqGenerico.ETIQGENER_MG2.ordinal() == cbEtiqGenerico.getVlrInteger() ) {
				iTamlinha = 16;
				bCentralizar =  false;
			}
			
			sArquivo = etiqueta.local;

			// The template is read once and copied per row, so each entry starts from unreplaced
			// markers.
			sMacro = Funcoes.getTextoArq( sArquivo );
			ResultSet rs = getEtiqGenerico();
			while ( rs.next() ) {

				sTexto = sMacro;

				sLinha01 = Funcoes.tiraAcentos( rs.getString("LINHA01"));
				sTexto = sTexto.replace("[LINHA01]", sLinha01);
				
				sLinha02 = Funcoes.tiraAcentos( rs.getString("LINHA02"));
				sTexto = sTexto.replace("[LINHA02]", sLinha02);
				
				sLinha03 = Funcoes.tiraAcentos( rs.getString("LINHA03"));
				sTexto = sTexto.replace("[LINHA03]", sLinha03);
				
				sLinha04 = Funcoes.tiraAcentos( rs.getString("LINHA04"));
				sTexto = sTexto.replace("[LINHA04]", sLinha04);
				
				sLinha05 = Funcoes.tiraAcentos( rs.getString("LINHA05"));
				sTexto = sTexto.replace("[LINHA05]", sLinha05);
				
				sLinha06 = Funcoes.tiraAcentos( rs.getString("LINHA06"));
				sTexto = sTexto.replace("[LINHA06]", sLinha06);
				
				Funcoes.enviarArqImpr( sPorta, sTexto );
			}

			Funcoes.mensagemTemp( "Impressão efetuada...", "Etiquetas", 5 );

		} catch ( Exception e ) {
			Funcoes.mensagemErro( this, "Erro ao montar a impressão!\n" + e.getMessage(), true, con, e );
			e.printStackTrace();
		}
	}
	
	/**
	 * Appends the loaded product in EProduto column order, with the price rounded to 2 places
	 * HALF_UP (10.345 becomes 10.35). It then clears the code fields for the next scan, enables
	 * export and returns focus to the code field.
	 */
	public void inserirLinhaTabProdutos(){
		
		tabProdutos.adicLinha(new Object[] { txtCodBarProd.getVlrString().trim() , txtDescProd.getVlrString().trim(), txtCodUnid.getVlrString().trim(), txtPrecoBaseProd.getVlrBigDecimal().setScale( 2, BigDecimal.ROUND_HALF_UP ), txtCodProd.getVlrInteger()   });
		txtCodProd.setVlrString("");
		txtCodBarProd.setVlrString("");
		btExeportar.setEnabled( true );
		txtCodProd.requestFocus();
	}
	
	/**
	 * Appends the six typed lines as one row without clearing the fields, so the next entry can
	 * reuse or edit them.
	 */
	public void inserirLinhaTabGenerico(){
		
		tabGenerico.adicLinha(new Object[] {
				txtLinha01.getVlrString().trim(), 
				txtLinha02.getVlrString().trim(), 
				txtLinha03.getVlrString().trim(), 
				txtLinha04.getVlrString().trim(), 
				txtLinha05.getVlrString().trim(), 
				txtLinha06.getVlrString().trim()
			});
		
		txtLinha01.requestFocus();
	}
	
	/**
	 * Removes the selected product row. With no selection (-1) it only shows a message.
	 */
	public void deletarLinhaTabProdutos() {
		
		if(tabProdutos.getLinhaSel() == -1){
			Funcoes.mensagemInforma( this, "Selecione um item na lista!" );
			return;
		}
		
		try {
			if (tabProdutos.getLinhaSel() >= 0 ){
				tabProdutos.delLinha(tabProdutos.getLinhaSel());
				tabProdutos.repaint();
			}else{
				Funcoes.mensagemErro( this, "Favor selecionar um Produto!\n" );
			}
		} catch ( Exception err ) {
			Funcoes.mensagemErro( this, "Erro ao deletar o Produto!\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
		}
	}

	/**
	 * Removes the selected generic row. With no selection (-1) it only shows a message.
	 */
	public void deletarLinhaTabGenerico() {
		
		if(tabGenerico.getLinhaSel() == -1){
			Funcoes.mensagemInforma( this, "Selecione um item na lista!" );
			return;
		}
		
		try {
			if (tabGenerico.getLinhaSel() >= 0 ){
				tabGenerico.delLinha(tabGenerico.getLinhaSel());
				tabGenerico.repaint();
			}else{
				Funcoes.mensagemErro( this, "Favor selecionar uma Etiqueta!\n" );
			}
		} catch ( Exception err ) {
			Funcoes.mensagemErro( this, "Erro ao deletar a Etiqueta!\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
		}
	}
	
	/**
	 * Empties the product list by always deleting row 0 until none is left, then clears the input
	 * fields.
	 */
	public void deletarTabProdutos() {
		
		try {
			
			while(tabProdutos.getNumLinhas() > 0){				
				tabProdutos.delLinha(0);
			}
			
			tabProdutos.repaint();
			txtCodProd.setVlrString("");
			txtCodBarProd.setVlrString("");
			txtDescProd.setVlrString("");
			txtPrecoBaseProd.setVlrString("");
			txtCodBarProd.requestFocus();
			
		} catch ( Exception err ) {
			Funcoes.mensagemErro( this, "Erro ao deletar a lista!\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
		}
	}
	
	/**
	 * Empties the generic list the same way and clears all six line fields.
	 */
	public void deletarTabGenerico() {
		
		try {
			
			while(tabGenerico.getNumLinhas() > 0){				
				tabGenerico.delLinha(0);
			}
			
			tabGenerico.repaint();
			txtLinha01.setVlrString("");
			txtLinha02.setVlrString("");
			txtLinha03.setVlrString("");
			txtLinha04.setVlrString("");
			txtLinha05.setVlrString("");
			txtLinha06.setVlrString("");
			txtLinha01.requestFocus();
			
		} catch ( Exception err ) {
			Funcoes.mensagemErro( this, "Erro ao deletar a lista!\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
		}
	}
	
	/**
	 * Index of the visible tab, compared with ABA_PRODUTOS and ABA_GENERICO to decide which list
	 * the footer buttons act on.
	 */
	private int getPainel() {
		int iPainel = tpnCab.getSelectedIndex();
		return iPainel;
	}
	
	/**
	 * Reads SGPREFERE1 joined with SGEMPRESA for the current company and branch. Null flag columns
	 * become "N" and null price titles get default names. With no matching row, the array stays
	 * all null and the titles keep their earlier values.
	 */
	private String[] getPrefs(){
		
		String[] sRetorno = new String[ 11 ];
		StringBuffer sSQL = new StringBuffer();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			sSQL.append("SELECT P.TIPOCODBAR, E.CODEANEMP, ");
			sSQL.append("E.CODPAISEMP, P.TAMDESCPROD, P.METROLINEARVEN, P.BLOQEDITPRCPROD,");
			sSQL.append("P.TITPRECOAUX01, P.TITPRECOAUX02, P.TITPRECOAUX03, P.TITPRECOAUX04, ");
			sSQL.append("P.USAREFPROD, P.USABARRPROD ");
			sSQL.append("FROM SGPREFERE1 P, SGEMPRESA E ");
			sSQL.append("WHERE P.CODEMP=? AND P.CODFILIAL=? AND E.CODEMP=P.CODEMP ");
			ps = con.prepareStatement(sSQL.toString());
			ps.setInt(1, Aplicativo.iCodEmp );
			ps.setInt(2, ListaCampos.getMasterFilial("SGPREFERE1"));
			rs = ps.executeQuery();
			if (rs.next()) {
				sRetorno[ eprefs.TIPOCODBAR.ordinal() ] = rs.getString("TIPOCODBAR");
				sRetorno[ eprefs.CODEANEMP.ordinal() ] = rs.getString("CODEANEMP");
				sRetorno[ eprefs.CODPAISEMP.ordinal() ] = rs.getString("CODPAISEMP");
				sRetorno[ eprefs.TAMDESPROD.ordinal() ] = rs.getString("TAMDESCPROD") != null ? rs.getString("TAMDESCPROD") : "N";
				sRetorno[ eprefs.METROLINEAR.ordinal() ] = rs.getString("METROLINEARVEN") != null ? rs.getString("METROLINEARVEN") : "N";
				sRetorno[ eprefs.BLOQEDITPRC.ordinal() ] = rs.getString("BLOQEDITPRCPROD") != null ? rs.getString("BLOQEDITPRCPROD") : "N";		
				sRetorno[ eprefs.USAREFPROD.ordinal() ] = rs.getString("USAREFPROD") != null ? rs.getString("USAREFPROD") : "N";		
				sRetorno[ eprefs.USABARRPROD.ordinal() ] = rs.getString("USABARRPROD") != null ? rs.getString("USABARRPROD") : "N";		
				sTitPrecoAux01 = rs.getString("TITPRECOAUX01") != null ? rs.getString("TITPRECOAUX01") : "Preço Auxiliar 01";
				sTitPrecoAux02 = rs.getString("TITPRECOAUX02") != null ? rs.getString("TITPRECOAUX02") : "Preço Auxiliar 02";
				sTitPrecoAux03 = rs.getString("TITPRECOAUX03") != null ? rs.getString("TITPRECOAUX03") : "Preço Auxiliar 03";
				sTitPrecoAux04 = rs.getString("TITPRECOAUX04") != null ? rs.getString("TITPRECOAUX04") : "Preço Auxiliar 04";
			}
			rs.close();
			ps.close();

			if( !con.getAutoCommit() )
				con.commit();
		} catch (SQLException err) {
			Funcoes.mensagemErro(this, "Erro ao carregar a tabela PREFERE1!\n"
					+ err.getMessage(),true,con,err);
			err.printStackTrace();
		} finally {
			ps = null;
			rs = null;
			sSQL = null;
		}
		
		return sRetorno;
	}
	
	/**
	 * Dispatches footer and tab buttons. Delete, reset and print act on whichever tab is visible;
	 * Exportar runs exportar through ProcessoSec together with a progress-bar refresh; Inserir
	 * adds to the generic list only.
	 */
	public void actionPerformed( ActionEvent e ) {
		
		if ( e.getSource() == btSair ) {
			dispose();
		} else if ( e.getSource() == btDirtorio ) {
			getDiretorio();
			
		} else if ( e.getSource() == btExcuir ) {
			if(getPainel() == ABA_PRODUTOS){
				deletarLinhaTabProdutos();
			}else if(getPainel() == ABA_GENERICO){
				deletarLinhaTabGenerico();
			}
			txtCodProd.requestFocus();
		} else if ( e.getSource() == btReiniciar ) {
			if(getPainel() == ABA_PRODUTOS){
				deletarTabProdutos();
			}else if(getPainel() == ABA_GENERICO){
				deletarTabGenerico();
			}
			txtCodProd.requestFocus();
		} else if ( e.getSource() == btExeportar ) {
			
			ProcessoSec pSec = new ProcessoSec( 500, new Processo() {
				public void run() {
					status.updateUI();
				}
			}, new Processo() {
				public void run() {
					exportar();
				}
			} );
			pSec.iniciar();
			
		} else if ( e.getSource() == btImprimir ) {
			if(getPainel() == ABA_PRODUTOS){
				// The footer button always passes false, so Jasper models go to the printer or PDF
				// rather than the preview window.
				imprimirProdutos( false );
			}else if(getPainel() == ABA_GENERICO){
				imprimirGenerico( false );
			}
			txtCodProd.requestFocus();
		} else if ( e.getSource() == btInserir ) {
			inserirLinhaTabGenerico();
		}
	}

	@Override
	public void valorAlterado( RadioGroupEvent rgevt ) {}

	/**
	 * Overridden so lcProd shares the screen's connection and preferences load as soon as one is
	 * set. The constructor relies on this to get the price titles before building lcProd.
	 */
	public void setConexao( Connection cn ) {
			
		super.setConexao( cn );
		lcProd.setConexao( cn );	
		sPrefs = getPrefs();
	}
	
	@Override
	public void beforeCarrega( CarregaEvent cevt ) {}

	/**
	 * A load of lcProd with a code above 0 adds the product to the list at once, so each code
	 * entered becomes one table row.
	 */
	@Override
	public void afterCarrega( CarregaEvent cevt ) {
		
		if(cevt.getListaCampos() == lcProd && txtCodProd.getVlrInteger() > 0){
			inserirLinhaTabProdutos();
		}
		txtCodProd.requestFocus();
	}

	/**
	 * Focus landing on the price field is sent back to the code field, keeping the cursor ready
	 * for the next code.
	 */
	@Override
	public void focusGained( FocusEvent fevt ) {
		
		if(fevt.getSource() == txtPrecoBaseProd ){
			txtCodProd.requestFocus();
		}
	}

	@Override
	public void focusLost( FocusEvent fevt ) {}
	
}
