/*
 * Provides an internal window for maintaining the items of one service order (OS) in a grid.
 * Typing an OS code makes lcOS load the read-only header, and afterCarrega then loads the client,
 * paints the two status labels, fills the grid and the footer totals through SQL, and locks
 * editing for closed, cancelled, paid, invoiced or in-portfolio orders. Edits to Qtde, Preço,
 * %Desc and Observação are tracked by row index in setLinhasAlteradas, while bCarregando keeps
 * programmatic fills out of that set. Save buttons send per-row UPDATEs through salvarLinhas and
 * then reload; other buttons delete items, restore rows from VDITORDSERVICOEXC, or rewrite the
 * header totals from the stored items. Closing asks about rows still in setLinhasAlteradas.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.EFilho;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import org.freedom.acao.CarregaEvent;
import org.freedom.acao.CarregaListener;
import org.freedom.acao.RadioGroupEvent;
import org.freedom.acao.RadioGroupListener;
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
 * Serves as its own listener for the buttons, the lcOS load event, the search field's focus and
 * the sort radio group, telling sources apart by identity in each handler.
 */
public class EEdtItensOS extends EFilho implements ActionListener, CarregaListener, KeyListener, FocusListener, RadioGroupListener {

	private static final long serialVersionUID = 1L;
	
	// Ordem das colunas do grid de itens (tabManut)
	public enum EOrdServicoItemCol {
		/**
		 * Each constant's ordinal is used directly as a tabManut column index, so the adicColuna
		 * calls in montaTela must follow this exact order; inserting or moving a constant shifts
		 * every later index used by the width, editability, load and save code.
		 */
		SEL,
		CODITOS,
		CODPROD,
		REFPROD,
		DESCPROD,
		QTDE,
		PRECO,
		PERCDESC,
		VLRDESC,
		VLRLIQ,
		CODREQ,
		NOMEREQ,
		CODEXEC,
		NOMEEXEC,
		OBS,
		DTINS,
		HINS,
		IDUSUINS,
		DTALT,
		HALT,
		IDUSUALT
	}
	
	private int casasDec = Aplicativo.casasDec;
	
	private int casasDecFin = Aplicativo.casasDecFin;
	
	/**
	 * Holds a single tab, "Ordem de Serviço", built in montaTela.
	 */
	private JTabbedPanePad tpn = new JTabbedPanePad();
	
	// ******************* MANUTENÇÃO
	private Tabela tabManut = new Tabela();

	/**
	 * The grid sits inside this scroll pane, which is placed in the centre of pnTabManut, so the
	 * 21 columns can scroll horizontally.
	 */
	private JScrollPane spnManut = new JScrollPane( tabManut );
	
	private JPanelPad pnTabManut = new JPanelPad( JPanelPad.TP_JPANEL, new BorderLayout() );

	private JPanelPad pinBotoesManut = new JPanelPad( 40, 80 );

	private JPanelPad pinManut = new JPanelPad( 1035, 140 );

	private JPanelPad pnManut = new JPanelPad( JPanelPad.TP_JPANEL, new BorderLayout() );

	/**
	 * Lookup key of lcOS; every grid query, UPDATE, DELETE and restore in this class reads the OS
	 * number from this field, and a value of zero makes those actions stop with a message.
	 */
	private JTextFieldPad txtCodOS = new JTextFieldPad( 4, 8, 0 );

	private JTextFieldFK txtDtOS = new JTextFieldFK( 1, 10, 0 );

	private JTextFieldFK txtDataFecham = new JTextFieldFK( 1, 10, 0 );

	private JTextFieldFK txtHoraFecham = new JTextFieldFK( 0, 10, 0 );

	/**
	 * Filled by lcOS from StatusOS; carregaStatusOS picks the status label text from it, and
	 * verificarOS locks editing when it is "OF" or "CA".
	 */
	private JTextFieldPad txtStatusOS = new JTextFieldPad( 0, 2, 0 );
	
	/**
	 * Filled by lcOS from StatusFin; carregastatusFin paints the financial label from it, and
	 * verificarOS locks editing for "P", "F", "R" or "C".
	 */
	private JTextFieldPad txtStatusFin = new JTextFieldPad( 0, 1, 0 );
	
	private JTextFieldFK txtIdUsuIns = new JTextFieldFK( 0, 10, 0 );

	private JTextFieldFK txtDtIns = new JTextFieldFK( 1, 10, 0 );

	private JTextFieldFK txtHIns = new JTextFieldFK( 0, 10, 0 );

	private JTextFieldFK txtIdUsuAlt = new JTextFieldFK( 0, 10, 0 );
	
	private JTextFieldFK txtDtAlt = new JTextFieldFK( 1, 10, 0 );

	private JTextFieldFK txtHAlt = new JTextFieldFK( 0, 10, 0 );
	
	private JLabelPad lbOrdenarPor = new JLabelPad( "Ordenar por:" );

	/**
	 * Created in montaTela with the values I, P, R and D, which carregaGrid maps to ORDER BY on
	 * item code, product code, reference or description.
	 */
	private JRadioGroup<String, String> rgOrdenar = null;
	
	private JLabelPad lbPesqDesc = new JLabelPad( "Pesquisar:" );
	
	/**
	 * Search text applied in carregaGrid as an upper-cased LIKE on the product description;
	 * leaving the field reloads the grid.
	 */
	private JTextFieldPad txtPesqDesc = new JTextFieldPad( 0, 80, 0 );
	
	/**
	 * Receives CodCli when lcOS loads and is the key that lcCli then uses to fetch the client
	 * names, so the two lists share this field.
	 */
	private JTextFieldPad txtCodCli = new JTextFieldPad( 4, 8, 0);

	private JTextFieldFK txtRazCli = new JTextFieldFK( 0, 50, 0);

	private JTextFieldFK txtNomeCli = new JTextFieldFK( 0, 50, 0);
	
	// Botões do grid
	private JButton btCarregar = new JButton( Icone.novo("btExecuta.gif") );
	
	/**
	 * Only ever marks rows; no action in this class clears the Sel. column except a reload.
	 */
	private JButton btSelTodos = new JButton( Icone.novo("btTudo.gif") );	

	private JButton btExcSelecionados = new JButton( Icone.novo("btExcluir.gif") );
	
	private JButton btExcluir = new JButton( Icone.novo("btExcluir.gif") );
	
	private JButton btSalvar = new JButton( Icone.novo( "btSalvar.gif" ) );
	
	private JButton btRecalcular = new JButton( Icone.novo("btCQ.gif") );
	
	private JButton btResgatar = new JButton( Icone.novo("btRetorno.gif") );
	
	private JButton btSalvarLinha = new JButton( Icone.novo( "btSalvar.gif" ) );

	private JButton btSair = new JButton("Sair", Icone.novo("btSair.gif") );
	
	// Rodapé com totais
	private JPanelPad pnTotais = new JPanelPad(1080, 40);
	
	private JLabelPad lbTotProdutos = new JLabelPad( "Tot.Produtos" );
	
	private JLabelPad lbTotServicos = new JLabelPad( "Tot.Serviços" );
	
	private JLabelPad lbDescProdutos = new JLabelPad( "Tot.desc.Prod." );
	
	private JLabelPad lbDescServicos = new JLabelPad( "Tot.desc.Serv." );
	
	private JLabelPad lbTotAdicional = new JLabelPad( "Total adicional" );
	
	private JLabelPad lbTotGeral = new JLabelPad( "Total geral" );
	
	/**
	 * The six footer fields show the totals stored in the VDORDSERVICO header as read by
	 * carregaGrid, not sums of the grid rows; recalcularOS also reads txtTotAdicional to build the
	 * net total.
	 */
	private JTextFieldPad txtTotProdutos = new JTextFieldPad( 8, 15, 2 );
	
	private JTextFieldPad txtTotServicos = new JTextFieldPad( 8, 15, 2 );
	
	private JTextFieldPad txtDescProdutos = new JTextFieldPad( 8, 15, 2 );
	
	private JTextFieldPad txtDescServicos = new JTextFieldPad( 8, 15, 2 );
	
	private JTextFieldPad txtTotAdicional = new JTextFieldPad( 8, 15, 2 );
	
	private JTextFieldPad txtTotGeral = new JTextFieldPad( 8, 15, 2 );
	
	private JLabelPad lbStatusOS = new JLabelPad();

	private JLabelPad lbStatusFin = new JLabelPad();
	
	private JLabelPad lbTitStatusFin = new JLabelPad("Status Financeiro" );
	
	/**
	 * Loads the OS header into the top fields; its load event triggers afterCarrega, which drives
	 * the rest of the screen.
	 */
	private ListaCampos lcOS = new ListaCampos( this );
	
	/**
	 * Loads the client names for the code in txtCodCli; it is only loaded explicitly from
	 * afterCarrega.
	 */
	private ListaCampos lcCli = new ListaCampos( this );
	
	/**
	 * Set to true while carregaGrid clears and fills the grid so the table-model listener ignores
	 * those setValor calls; reset in a finally block so later user edits are tracked even after a
	 * load error.
	 */
	private boolean bCarregando = false;
	
	/**
	 * Grid row indexes holding unsaved edits in the four editable columns. carregaGrid clears it,
	 * salvarLinhas removes each saved row, and validaFechamento prompts while it is non-empty;
	 * indexes are only meaningful for the current load because a reload rebuilds the rows.
	 */
	private Set<Integer> setLinhasAlteradas = new HashSet<>();
	
	/**
	 * Main window size taken once at construction; the constructor shrinks it before sizing this
	 * window.
	 */
	private Dimension size = Aplicativo.telaPrincipal.getSize();
	
	/**
	 * Sizes the window from the main window with fixed margins: a 1280 x 1024 main window gives
	 * size 1271 x 1015, so the window is 1260 wide and 890 high. The whole layout is built before
	 * focus goes to the OS code field.
	 */
	public EEdtItensOS() {

		super( false );
		setTitulo( "Itens da OS" );
		size.height -= 9;
		size.width -= 9;
		setAtribos( 0, 0, size.width-11, size.height-125 );
		
		montaTela();
		
		txtCodOS.requestFocus();

	}
	
	/**
	 * Must be called before any load or save, because it hands the connection to both ListaCampos
	 * and the inherited con field used by every SQL method here.
	 */
	public void setConexao( Connection con ) {
		
		super.setConexao( con );
		lcOS.setConexao( con );
		lcCli.setConexao( con );
		txtCodOS.requestFocus();
		
	}
	
	// *************************** MONTAGEM DE TELA ***********************************
	
	private void montaTela() {

		// Each GuardaCampo ties a text field to a column of the table that montaSql sets up; after
		// a load these fields hold the header values that the status methods, verificarOS and
		// lcCli read.
		lcOS.add( new GuardaCampo( txtCodOS, "CodOS", "Cód.OS", (byte) 1, true ) );
		lcOS.add( new GuardaCampo( txtCodCli, "CodCli", "Cliente", (byte) -3, false ) );
		lcOS.add( new GuardaCampo( txtDtOS, "DtOS", "Dt.Abertura", (byte) -3, false ) );
		lcOS.add( new GuardaCampo( txtDataFecham, "DataFecham", "Dt.Fecham.", (byte) -3, false ) );
		lcOS.add( new GuardaCampo( txtHoraFecham, "HoraFecham", "Hr.Fecham.", (byte) -3, false ) );
		lcOS.add( new GuardaCampo( txtStatusOS, "StatusOS", "Status OS.", (byte) -3, false ) );
		lcOS.add( new GuardaCampo( txtStatusFin, "StatusFin", "Status Fin.", (byte) -3, false ) );
		lcOS.add( new GuardaCampo( txtDtIns, "DtIns", "Dt.Inclusão", (byte) -3, false ) );
		lcOS.add( new GuardaCampo( txtHIns, "HIns", "Hr.Inclusão", (byte) -3, false ) );
		lcOS.add( new GuardaCampo( txtIdUsuIns, "IdUsuIns", "ID Usuário", (byte) -3, false ) );
		lcOS.add( new GuardaCampo( txtDtAlt, "DtAlt", "Dt.Alteração", (byte) -3, false ) );
		lcOS.add( new GuardaCampo( txtHAlt, "HAlt", "Hr.Alteração", (byte) -3, false ) );
		lcOS.add( new GuardaCampo( txtIdUsuAlt, "IdUsuAlt", "ID Usuário", (byte) -3, false ) );
		lcOS.montaSql( false, "ORDSERVICO", "VD" );
		// The list is read-only, so this screen never writes the header through lcOS; the only
		// header write is the UPDATE in recalcularOS.
		lcOS.setReadOnly( true );
		// Registering this window makes afterCarrega run on every lcOS load, which is what fills
		// the grid for the chosen OS.
		lcOS.addCarregaListener( this );
		lcOS.setOrdem( "CodOS " );
		txtCodOS.setTabelaExterna( lcOS );
		txtCodOS.setFK( true );
		txtCodOS.setNomeCampo( "CodOS" );

		// lcCli reuses txtCodCli as its key; montaTela does not register a load listener on it,
		// and afterCarrega calls carregaDados directly.
		lcCli.add( new GuardaCampo( txtCodCli, "CodCli", "Cód.Cliente", (byte) 1, false ) );
		lcCli.add( new GuardaCampo( txtRazCli, "RazCli", "Razão Social do Cliente", (byte) -3, false ) );
		lcCli.add( new GuardaCampo( txtNomeCli, "NomeCli", "Nome do Cliente", (byte) -3, false ) );
		txtCodCli.setSize( 60, 20 );
		txtRazCli.setSize( 280, 20 );
		txtNomeCli.setSize( 280, 20 );
		lcCli.montaSql( false, "CLIENTE", "VD" );
		lcCli.setQueryCommit( false );
		lcCli.setReadOnly( true );
		txtCodCli.setTabelaExterna( lcCli );
		
		btCarregar.setToolTipText( "Carregar Itens da Ordem de Serviço" );
		btSelTodos.setToolTipText( "Selecionar Todos" );
		btExcSelecionados.setToolTipText( "Excluir todos os itens selecionados" );
		btExcluir.setToolTipText( "Excluir item selecionado" );
		btSalvar.setToolTipText( "Salvar alterações dos itens selecionados (Qtde/Preço/%Desc/Observação)" );
		btRecalcular.setToolTipText( "Recalcular totais da OS a partir dos itens atuais" );
		btResgatar.setToolTipText( "Resgatar itens excluidos desta OS" );
		btSalvarLinha.setToolTipText( "Salvar apenas o item selecionado no grid" );
		
		// All item buttons go to actionPerformed, which dispatches on the event source.
		btCarregar.addActionListener( this );
		btSelTodos.addActionListener( this );
		btExcSelecionados.addActionListener( this );
		btExcluir.addActionListener( this );
		btSalvar.addActionListener( this );
		btRecalcular.addActionListener( this );
		btResgatar.addActionListener( this );
		btSalvarLinha.addActionListener( this );
		
		// The inherited footer panel pnRod goes at the bottom with the totals in its centre and
		// Sair on the right, while the tabbed pane fills the rest.
		Container c = getContentPane();
		c.setLayout( new BorderLayout() );
		c.add( pnRod, BorderLayout.SOUTH );
		c.add( tpn, BorderLayout.CENTER );
		
		btSair.setPreferredSize( new Dimension( 90, 40 ) );
		pnRod.setBorder( BorderFactory.createEtchedBorder() );
		pnRod.setPreferredSize( new Dimension( 500, 42 ) );
		pnRod.add( btSair, BorderLayout.EAST );
		
		pnTotais.adic( lbTotProdutos, 3, 11, 78, 18 );
		pnTotais.adic( txtTotProdutos, 81, 10, 82, 20 );
		pnTotais.adic( lbTotServicos, 168, 11, 78, 18 );
		pnTotais.adic( txtTotServicos, 246, 10, 82, 20 );
		pnTotais.adic( lbDescProdutos, 333, 11, 100, 18 );
		pnTotais.adic( txtDescProdutos, 433, 10, 82, 20 );
		pnTotais.adic( lbDescServicos, 520, 11, 95, 18 );
		pnTotais.adic( txtDescServicos, 615, 10, 82, 20 );
		pnTotais.adic( lbTotAdicional, 702, 11, 110, 18 );
		pnTotais.adic( txtTotAdicional, 812, 10, 82, 20 );
		pnTotais.adic( lbTotGeral, 899, 11, 68, 18 );
		pnTotais.adic( txtTotGeral, 967, 10, 100, 20 );
	
		// The totals are read-only because they only mirror stored header values and are replaced
		// on each carregaGrid.
		txtTotProdutos.setSoLeitura( true );
		txtTotServicos.setSoLeitura( true );
		txtDescProdutos.setSoLeitura( true );
		txtDescServicos.setSoLeitura( true );
		txtTotAdicional.setSoLeitura( true );
		txtTotGeral.setSoLeitura( true );
		
		pnRod.add( pnTotais, BorderLayout.CENTER );
		
		btSair.addActionListener( this );
		
		
		// ************************ MANUTENÇÃO ********************************
		
		tpn.addTab( "Ordem de Serviço", pnManut );
		
		// Header and filters go at the top; the grid fills the centre with the single-row buttons
		// in a narrow column on its right.
		pnManut.add( pinManut, BorderLayout.NORTH );
		
		pnTabManut.add( pinBotoesManut, BorderLayout.EAST );
		pnTabManut.add( spnManut, BorderLayout.CENTER );
		
		pnManut.add( pnTabManut, BorderLayout.CENTER );
		
		pinManut.adic( new JLabelPad( "Código OS" ), 7, 0, 100, 20 );
		pinManut.adic( txtCodOS, 7, 20, 100, 20 );
		pinManut.adic( new JLabelPad( "Cód.Cliente" ), 110, 0, 87, 20 );
		pinManut.adic( txtCodCli, 110, 20, 87, 20 );
		// The client code is disabled because it is only filled by lcOS, never typed.
		txtCodCli.setAtivo( false );
		pinManut.adic( new JLabelPad( "Razão Social do Cliente" ), 200, 0, 247, 20 );
		pinManut.adic( txtRazCli, 200, 20, 247, 20 );
		pinManut.adic( new JLabelPad( "Dt.Abertura" ), 450, 0, 87, 20 );
		pinManut.adic( txtDtOS, 450, 20, 87, 20 );
		pinManut.adic( new JLabelPad( "Dt.Fechamento" ), 540, 0, 87, 20 );
		pinManut.adic( txtDataFecham, 540, 20, 87, 20 );
		// Framed empty label drawn behind the four status labels so they appear grouped in one
		// box.
		JLabelPad lbStatus = new JLabelPad();
		lbStatus.setBorder( BorderFactory.createEtchedBorder() );
		pinManut.adic( lbStatus, 631, 0, 120, 80 );
		pinManut.adic( new JLabelPad( "Status OS" ), 641, 0, 100, 18 );
		pinManut.adic( lbStatusOS, 641, 18, 100, 18 );
		pinManut.adic( lbTitStatusFin, 641, 36, 100, 18);
		pinManut.adic( lbStatusFin, 641, 54, 100, 18 );
		// The status labels are opaque so the background colours set by carregaStatusOS and
		// carregastatusFin are painted behind the white bold text.
		lbStatusOS.setForeground( Color.WHITE );
		lbStatusOS.setFont( new Font( "Arial", Font.BOLD, 13 ) );
		lbStatusOS.setOpaque( true );
		lbStatusOS.setVisible( true );
		lbStatusFin.setForeground( Color.WHITE );
		lbStatusFin.setFont( new Font( "Arial", Font.BOLD, 13 ) );
		lbStatusFin.setOpaque( true );
		lbTitStatusFin.setVisible( true );
		lbStatusFin.setVisible( true );
		pinManut.adic( new JLabelPad( "Data inclusão" ), 7, 40, 100, 20 );
		pinManut.adic( txtDtIns, 7, 60, 100, 20 );
		pinManut.adic( new JLabelPad( "Hora inclusão" ), 110, 40, 100, 20 );
		pinManut.adic( txtHIns, 110, 60, 100, 20 );
		pinManut.adic( new JLabelPad( "ID Usuário" ), 213, 40, 100, 20 );
		pinManut.adic( txtIdUsuIns, 213, 60, 100, 20 );
		pinManut.adic( new JLabelPad( "Data alteração" ), 316, 40, 100, 20 );
		pinManut.adic( txtDtAlt, 316, 60, 100, 20 );
		pinManut.adic( new JLabelPad( "Hora alteração" ), 419, 40, 100, 20 );
		pinManut.adic( txtHAlt, 419, 60, 100, 20 );
		pinManut.adic( new JLabelPad( "ID Usuário" ), 522, 40, 100, 20 );
		pinManut.adic( txtIdUsuAlt, 522, 60, 100, 20 );
		
		// Labels and values are paired by position, so "Cód. Item" maps to I, "Cód. Produto" to P,
		// "Referência" to R and "Descrição" to D.
		Vector<String> vLabsOrdem = new Vector<>();
		Vector<String> vValsOrdem = new Vector<>();
		vLabsOrdem.addElement( "Cód. Item" );
		vValsOrdem.addElement( "I" );
		vLabsOrdem.addElement( "Cód. Produto" );
		vValsOrdem.addElement( "P" );
		vLabsOrdem.addElement( "Referência" );
		vValsOrdem.addElement( "R" );
		vLabsOrdem.addElement( "Descrição" );
		vValsOrdem.addElement( "D" );
		rgOrdenar = new JRadioGroup<String, String>( 4, 1, vLabsOrdem, vValsOrdem ); 
		// The default is chosen before the listener is added, so this initial value cannot call
		// carregaGrid before an OS is loaded.
		rgOrdenar.setVlrString("I");
		rgOrdenar.addRadioGroupListener(this);
		
		pinManut.adic( lbOrdenarPor, 756, 0, 170, 13);
		pinManut.adic( rgOrdenar, 756, 14, 170, 78);
		
		pinManut.adic( lbPesqDesc, 7, 80, 300, 13 );
		pinManut.adic( txtPesqDesc, 7, 100, 300, 20 );
		// Only focusLost is used: leaving the search field reloads the grid with the new filter.
		txtPesqDesc.addFocusListener( this );
		
		pinManut.adic( btCarregar, 946, 0, 40, 40 );
		pinManut.adic( btSalvar, 946, 45, 40, 40 );
		pinManut.adic( btRecalcular, 946, 90, 40, 40 );
		pinManut.adic( btSelTodos, 991, 0, 40, 40 );
		pinManut.adic( btExcSelecionados, 991, 45, 40, 40 );
		pinManut.adic( btResgatar, 991, 90, 40, 40 );
		
		// The single-row delete and save buttons sit beside the grid and act on the highlighted
		// row, while the buttons in the header act on the checked rows.
		pinBotoesManut.adic( btExcluir, 3, 3, 30, 30 );
		pinBotoesManut.adic( btSalvarLinha, 3, 40, 30, 30 );
		
		// ===================== CONFIGURAÇÃO DO GRID =====================
		// Colunas na ordem exata do enum EOrdServicoItemCol
		
		tabManut.adicColuna( "Sel." );
		tabManut.adicColuna( "Item" );
		tabManut.adicColuna( "Cód.Produto" );
		tabManut.adicColuna( "Referência" );
		tabManut.adicColuna( "Descrição do Produto" );
		tabManut.adicColuna( "Qtde" );
		tabManut.adicColuna( "Preço" );
		tabManut.adicColuna( "%Desc" );
		tabManut.adicColuna( "Vlr Desc" );
		tabManut.adicColuna( "Vlr Líquido" );
		tabManut.adicColuna( "Cód.Requerente" );
		tabManut.adicColuna( "Requerente" );
		tabManut.adicColuna( "Cód.Executor" );
		tabManut.adicColuna( "Executor" );
		tabManut.adicColuna( "Observação" );
		tabManut.adicColuna( "Data Inseção" );
		tabManut.adicColuna( "Hora Inseção" );
		tabManut.adicColuna( "ID Usuário" );
		tabManut.adicColuna( "Dt.Alteração" );
		tabManut.adicColuna( "Hr.Alteração" );
		tabManut.adicColuna( "ID Usuário" );
		
		// Widths are set by enum ordinal, so each call stays bound to its column even if the calls
		// are reordered.
		tabManut.setTamColuna( 40, EOrdServicoItemCol.SEL.ordinal() );
		tabManut.setTamColuna( 50, EOrdServicoItemCol.CODITOS.ordinal() );
		tabManut.setTamColuna( 100, EOrdServicoItemCol.CODPROD.ordinal() );
		tabManut.setTamColuna( 120, EOrdServicoItemCol.REFPROD.ordinal() );
		tabManut.setTamColuna( 350, EOrdServicoItemCol.DESCPROD.ordinal() );
		tabManut.setTamColuna( 65, EOrdServicoItemCol.CODREQ.ordinal() );
		tabManut.setTamColuna( 140, EOrdServicoItemCol.NOMEREQ.ordinal() );	
		tabManut.setTamColuna( 65, EOrdServicoItemCol.CODEXEC.ordinal() );
		tabManut.setTamColuna( 140, EOrdServicoItemCol.NOMEEXEC.ordinal() );
		tabManut.setTamColuna( 80, EOrdServicoItemCol.QTDE.ordinal() );
		tabManut.setTamColuna( 90, EOrdServicoItemCol.PRECO.ordinal() );
		tabManut.setTamColuna( 70, EOrdServicoItemCol.PERCDESC.ordinal() );
		tabManut.setTamColuna( 90, EOrdServicoItemCol.VLRDESC.ordinal() );
		tabManut.setTamColuna( 90, EOrdServicoItemCol.VLRLIQ.ordinal() );
		tabManut.setTamColuna( 260, EOrdServicoItemCol.OBS.ordinal() );
		tabManut.setTamColuna( 90, EOrdServicoItemCol.DTINS.ordinal() );
		tabManut.setTamColuna( 90, EOrdServicoItemCol.HINS.ordinal() );
		tabManut.setTamColuna( 90, EOrdServicoItemCol.IDUSUINS.ordinal() );
		tabManut.setTamColuna( 90, EOrdServicoItemCol.DTALT.ordinal() );
		tabManut.setTamColuna( 90, EOrdServicoItemCol.HALT.ordinal() );
		tabManut.setTamColuna( 90, EOrdServicoItemCol.IDUSUALT.ordinal() );
		
		// Sel. is not editable as a cell; rows are checked only through the mouse listener below
		// and selecionarTodos. The four editable columns here are the same four that the model
		// listener tracks and that verificarOS toggles.
		tabManut.setColunaEditavel( EOrdServicoItemCol.SEL.ordinal(), false );
		tabManut.setColunaEditavel( EOrdServicoItemCol.QTDE.ordinal(), true );
		tabManut.setColunaEditavel( EOrdServicoItemCol.PRECO.ordinal(), true );
		tabManut.setColunaEditavel( EOrdServicoItemCol.PERCDESC.ordinal(), true );
		tabManut.setColunaEditavel( EOrdServicoItemCol.OBS.ordinal(), true );
		tabManut.setColunaEditavel( EOrdServicoItemCol.CODITOS.ordinal(), false );
		tabManut.setColunaEditavel( EOrdServicoItemCol.CODPROD.ordinal(), false );
		tabManut.setColunaEditavel( EOrdServicoItemCol.REFPROD.ordinal(), false );
		tabManut.setColunaEditavel( EOrdServicoItemCol.DESCPROD.ordinal(), false );
		tabManut.setColunaEditavel( EOrdServicoItemCol.CODREQ.ordinal(), false );
		tabManut.setColunaEditavel( EOrdServicoItemCol.NOMEREQ.ordinal(), false );
		tabManut.setColunaEditavel( EOrdServicoItemCol.CODEXEC.ordinal(), false );
		tabManut.setColunaEditavel( EOrdServicoItemCol.NOMEEXEC.ordinal(), false );
		tabManut.setColunaEditavel( EOrdServicoItemCol.VLRDESC.ordinal(), false );
		tabManut.setColunaEditavel( EOrdServicoItemCol.VLRLIQ.ordinal(), false );
		tabManut.setColunaEditavel( EOrdServicoItemCol.DTINS.ordinal(), false );
		tabManut.setColunaEditavel( EOrdServicoItemCol.HINS.ordinal(), false );
		tabManut.setColunaEditavel( EOrdServicoItemCol.IDUSUINS.ordinal(), false );
		tabManut.setColunaEditavel( EOrdServicoItemCol.DTALT.ordinal(), false );
		tabManut.setColunaEditavel( EOrdServicoItemCol.HALT.ordinal(), false );
		tabManut.setColunaEditavel( EOrdServicoItemCol.IDUSUALT.ordinal(), false );
		
		// Registra as linhas editadas para avisar sobre alterações pendentes ao fechar
		tabManut.getModel().addTableModelListener( new TableModelListener() {
			
			// Records which rows the user changed so validaFechamento can offer to save them.
			public void tableChanged( TableModelEvent tevt ) {
				
				// Only UPDATE events outside a load count; inserts and deletes from clearing or
				// adding rows in carregaGrid are ignored, and setValor calls during the load are
				// skipped through bCarregando.
				if(!bCarregando && tevt.getType() == TableModelEvent.UPDATE) {
					
					// Whole-row or whole-table updates report TableModelEvent.ALL_COLUMNS, which
					// matches none of the four columns, so such events add nothing.
					int iCol = tevt.getColumn();
					int i;
					
					if(iCol == EOrdServicoItemCol.QTDE.ordinal() || 
						iCol == EOrdServicoItemCol.PRECO.ordinal() || 
						iCol == EOrdServicoItemCol.PERCDESC.ordinal() || 
						iCol == EOrdServicoItemCol.OBS.ordinal()) {
						
						// Adds every row from first to last, so an edit reported for rows 2 to 4
						// adds 2, 3 and 4; the i >= 0 test stops at once when the first row is
						// TableModelEvent.HEADER_ROW (-1).
						for(i = tevt.getFirstRow(); i <= tevt.getLastRow() && i >= 0; i++) {
							setLinhasAlteradas.add(i);
						}
						
					}
				
				}
				
			}
			
		} );
		
		// Both branches only ever mark a row, never unmark it. A single click on any column except
		// Item checks the row, and a double click checks it on any column; since Swing delivers
		// the first click of a double click with a count of 1, a double click elsewhere runs
		// marcarSelecionado twice.
		tabManut.addMouseListener(new MouseAdapter() {
			
			public void mouseClicked(MouseEvent mevt) {
				
				if(mevt.getSource() == tabManut && mevt.getClickCount() == 2) {
					marcarSelecionado(tabManut.getLinhaSel(), true);
				} else if(mevt.getSource() == tabManut && mevt.getClickCount() == 1 && tabManut.getSelectedColumn() != EOrdServicoItemCol.CODITOS.ordinal() ) {
					marcarSelecionado(tabManut.getLinhaSel(), true);
				}
				
			}
			
		});
		
	}
	
	
	// ********************* CARREGAMENTO/SALVAR GRID MANUTENÇÃO ********************************
	
	public void carregaGrid() {
		
		// Stops with a message when no OS code is set, leaving the grid and totals untouched.
		if (txtCodOS.getVlrInteger() == 0) {
			Funcoes.mensagemInforma( this, "Informe o Código da OS." );
			return;
		}
		
		// The flag goes up before the grid is cleared and filled. Clearing setLinhasAlteradas here
		// drops unsaved grid edits without a prompt, so every reload (filter, sort, save, delete)
		// discards edits still pending.
		bCarregando = true;
		tabManut.limpa();
		setLinhasAlteradas.clear();
		// Totals start at zero so an OS without a header row, or a failed header query, shows
		// zeros rather than the previous order's values.
		txtTotProdutos.setVlrBigDecimal( java.math.BigDecimal.ZERO );
		txtTotServicos.setVlrBigDecimal( java.math.BigDecimal.ZERO );
		txtDescProdutos.setVlrBigDecimal( java.math.BigDecimal.ZERO );
		txtDescServicos.setVlrBigDecimal( java.math.BigDecimal.ZERO );
		txtTotAdicional.setVlrBigDecimal( java.math.BigDecimal.ZERO );
		txtTotGeral.setVlrBigDecimal( java.math.BigDecimal.ZERO );
		// The trimmed filter decides below whether the LIKE clause and its parameter are added.
		String sFiltroDesc = ( txtPesqDesc.getText() != null ? txtPesqDesc.getText().trim() : "" );
				
		PreparedStatement ps = null;
		ResultSet rs = null;
		int i = 0;
		
		try {
			
			// Carrega os totais da OS gravados em VDORDSERVICO
			StringBuffer sSQLCab = new StringBuffer();
			sSQLCab.append("SELECT ");
			sSQLCab.append("VLRPRODOS, ");
			sSQLCab.append("VLRTOTMAOOBROS, ");
			sSQLCab.append("VLRDESCPROD, ");
			sSQLCab.append("VLRDESCSERV, ");
			sSQLCab.append("VLRADICOS, ");
			sSQLCab.append("VLRLIQOS ");
			sSQLCab.append("FROM VDORDSERVICO ");
			sSQLCab.append("WHERE CODEMP=? AND CODFILIAL=? AND CODOS=?" );
			
			// The filial comes from getMasterFilial("VDITORDSERVICO") for the header table as
			// well, the same value used by every other statement in this class.
			ps = con.prepareStatement( sSQLCab.toString() );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial("VDITORDSERVICO") );
			ps.setInt( 3, txtCodOS.getVlrInteger().intValue() );
			rs = ps.executeQuery();
			
			// Only the first row is read; with no matching header the zeros set above remain, and
			// each NULL column is shown as zero.
			if (rs.next()) {
				txtTotProdutos.setVlrBigDecimal( rs.getBigDecimal( "VLRPRODOS" ) != null ? rs.getBigDecimal( "VLRPRODOS" ) : java.math.BigDecimal.ZERO );
				txtTotServicos.setVlrBigDecimal( rs.getBigDecimal( "VLRTOTMAOOBROS" ) != null ? rs.getBigDecimal( "VLRTOTMAOOBROS" ) : java.math.BigDecimal.ZERO );
				txtDescProdutos.setVlrBigDecimal( rs.getBigDecimal( "VLRDESCPROD" ) != null ? rs.getBigDecimal( "VLRDESCPROD" ) : java.math.BigDecimal.ZERO );
				txtDescServicos.setVlrBigDecimal( rs.getBigDecimal( "VLRDESCSERV" ) != null ? rs.getBigDecimal( "VLRDESCSERV" ) : java.math.BigDecimal.ZERO );
				txtTotAdicional.setVlrBigDecimal( rs.getBigDecimal( "VLRADICOS" ) != null ? rs.getBigDecimal( "VLRADICOS" ) : java.math.BigDecimal.ZERO );
				txtTotGeral.setVlrBigDecimal( rs.getBigDecimal( "VLRLIQOS" ) != null ? rs.getBigDecimal( "VLRLIQOS" ) : java.math.BigDecimal.ZERO );
			}
			
			// These are closed here because the same variables are reused for the item query. An
			// error in this block is shown and the item query still runs.
			rs.close();
			ps.close();
			
		} catch (Exception err) {
			Funcoes.mensagemErro( this, "Erro ao carregar totais da OS!\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
		}
		
		try {
			
			// Carrega os itens da OS
			StringBuffer sSQL = new StringBuffer();
			// Selects more columns than the grid shows; only those copied in the loop below reach
			// the grid.
			sSQL.append("SELECT IT.CODOS, IT.CODITOS, ");
			sSQL.append("IT.CODPROD, IT.QTDITOS, IT.PRECOITOS, IT.PERCDESCITOS, IT.VLRDESCITOS, ");
			sSQL.append("IT.VLRLIQITOS, IT.VLRPRODITOS, IT.CODBARPROD, IT.REFPROD, IT.ACEITEITOS, ");
			sSQL.append("IT.APROVITOS, IT.EMITITOS, IT.STRDESCITOS, IT.OBSITOS, ");
			sSQL.append("IT.STATUSITOS, IT.CANCITOS, IT.FATITOS, ");
			sSQL.append("IT.VLRCUSTOITOS, IT.PERCLUCROITOS, IT.PERCCOMISITOS, IT.VLRCOMISITOS, IT.QTDHS, ");
			sSQL.append("IT.DTINS, IT.HINS, IT.IDUSUINS, IT.DTALT, IT.HALT, IT.IDUSUALT, ");
			sSQL.append("IT.CODREQ, AR.NOMEATEND NOMEREQ, IT.CODEXEC, AE.NOMEATEND NOMEEXEC, ");
			sSQL.append("P.DESCPROD ");
			sSQL.append("FROM VDITORDSERVICO IT ");
			// The INNER JOIN lists only items whose product exists in EQPRODUTO, and the two LEFT
			// JOINs on ATATENDENTE give a NULL name when an item has no requester or executor.
			sSQL.append("INNER JOIN EQPRODUTO P ON P.CODEMP=IT.CODEMPPD AND P.CODFILIAL=IT.CODFILIALPD AND P.CODPROD=IT.CODPROD ");
			sSQL.append("LEFT JOIN ATATENDENTE AR ON AR.CODATEND=IT.CODREQ ");
			sSQL.append("LEFT JOIN ATATENDENTE AE ON AE.CODATEND=IT.CODEXEC ");
			sSQL.append("WHERE IT.CODOS=? AND IT.CODFILIAL=? AND IT.CODEMP=? ");
			// The placeholder is only added with a non-empty filter, and the binding below adds
			// its value under the same test, so the parameter count always matches; % or _ typed
			// by the user act as LIKE wildcards.
			if (sFiltroDesc.length() > 0) {
				sSQL.append("AND UPPER(P.DESCPROD) LIKE ? ");
			}
			// A null group or any value other than P, R or D orders by item code.
			String sOrdem = (rgOrdenar!=null ? rgOrdenar.getVlrString() : "I");
			if ("P".equals( sOrdem )) {
				sSQL.append("ORDER BY IT.CODPROD ");
			} else if ("R".equals( sOrdem )) {
				sSQL.append("ORDER BY IT.REFPROD ");
			} else if ("D".equals( sOrdem )) {
				sSQL.append("ORDER BY P.DESCPROD ");
			} else { 
				sSQL.append("ORDER BY IT.CODITOS ");
			}
			
			ps = con.prepareStatement( sSQL.toString() );
			
			// Bindings follow the WHERE order here (CODOS, filial, company), unlike the header
			// query, which binds company first.
			int iParam = 1;
			ps.setInt( iParam++, txtCodOS.getVlrInteger() );
			ps.setInt( iParam++, ListaCampos.getMasterFilial("VDITORDSERVICO") );
			ps.setInt( iParam++, Aplicativo.iCodEmp );
			if (sFiltroDesc.length() > 0) {
				// The pattern wraps the upper-cased text, so typing "parafuso" sends "%PARAFUSO%"
				// and matches it anywhere in UPPER(DESCPROD).
				ps.setString( iParam++, "%" + sFiltroDesc.toUpperCase() + "%" );
			}
			rs = ps.executeQuery();
			
			// i is both the result-row counter and the grid row index, which relies on adicLinha
			// appending the new row at position i.
			i = 0;
			while (rs.next()) {
				
				tabManut.adicLinha();
				
				// Each reload unchecks every row, so checks made before a save or filter change
				// are lost.
				tabManut.setValor( Boolean.FALSE, i, EOrdServicoItemCol.SEL.ordinal() );	
				tabManut.setValor( rs.getInt( "CODITOS" ), i, EOrdServicoItemCol.CODITOS.ordinal() );
				tabManut.setValor( rs.getInt( "CODPROD" ), i, EOrdServicoItemCol.CODPROD.ordinal() );
				tabManut.setValor( rs.getString( "REFPROD" ), i, EOrdServicoItemCol.REFPROD.ordinal() );
				tabManut.setValor( rs.getString( "DESCPROD" ), i, EOrdServicoItemCol.DESCPROD.ordinal() );	
				tabManut.setValor( rs.getBigDecimal( "QTDITOS" ), i, EOrdServicoItemCol.QTDE.ordinal() );
				tabManut.setValor( rs.getBigDecimal( "PRECOITOS" ), i, EOrdServicoItemCol.PRECO.ordinal() );
				tabManut.setValor( rs.getBigDecimal( "PERCDESCITOS" ), i, EOrdServicoItemCol.PERCDESC.ordinal() );
				tabManut.setValor( rs.getBigDecimal( "VLRDESCITOS" ), i, EOrdServicoItemCol.VLRDESC.ordinal() );
				tabManut.setValor( rs.getBigDecimal( "VLRLIQITOS" ), i, EOrdServicoItemCol.VLRLIQ.ordinal() );
				
				// JDBC getInt returns 0 for SQL NULL, so wasNull turns it into null and the grid
				// shows an empty cell instead of attendant 0.
				Integer iCodReqItem = rs.getInt( "CODREQ" );
				if (rs.wasNull()) iCodReqItem = null;
				tabManut.setValor( iCodReqItem, i, EOrdServicoItemCol.CODREQ.ordinal() );
				tabManut.setValor( rs.getString( "NOMEREQ" ) != null ? rs.getString( "NOMEREQ" ).trim() : "", i, EOrdServicoItemCol.NOMEREQ.ordinal() );
				
				Integer iCodExecItem = rs.getInt( "CODEXEC" );
				if (rs.wasNull()) iCodExecItem = null;
				tabManut.setValor( iCodExecItem, i, EOrdServicoItemCol.CODEXEC.ordinal() );
				tabManut.setValor( rs.getString( "NOMEEXEC" ) != null ? rs.getString( "NOMEEXEC" ).trim() : "", i, EOrdServicoItemCol.NOMEEXEC.ordinal() );
				
				tabManut.setValor( rs.getString( "OBSITOS" ), i, EOrdServicoItemCol.OBS.ordinal() );
				// Null text columns become empty strings so the grid never shows "null"; trimming
				// removes any padding the driver returns.
				tabManut.setValor( Funcoes.sqlDateToStrDate( rs.getDate( "DTINS" ) ), i, EOrdServicoItemCol.DTINS.ordinal() );
				tabManut.setValor( rs.getString( "HINS" ) != null ? rs.getString( "HINS" ).trim() : "", i, EOrdServicoItemCol.HINS.ordinal() );
				tabManut.setValor( rs.getString( "IDUSUINS" ) != null ? rs.getString( "IDUSUINS" ).trim() : "", i, EOrdServicoItemCol.IDUSUINS.ordinal() );
				tabManut.setValor( Funcoes.sqlDateToStrDate( rs.getDate( "DTALT" ) ), i, EOrdServicoItemCol.DTALT.ordinal() );
				tabManut.setValor( rs.getString( "HALT" ) != null ? rs.getString( "HALT" ).trim() : "", i, EOrdServicoItemCol.HALT.ordinal() );
				tabManut.setValor( rs.getString( "IDUSUALT" ) != null ? rs.getString( "IDUSUALT" ).trim() : "", i, EOrdServicoItemCol.IDUSUALT.ordinal() );
				
				i++;
				
			}
			
			
		} catch (Exception err) {
			Funcoes.mensagemErro( this, "Erro ao carregar itens da OS!\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
		} finally {
			// Each close has its own catch so a failure closing the result set still lets the
			// statement close and the flag reset.
			try { if (rs != null) rs.close(); } catch (Exception e) { }
			try { if (ps != null) ps.close(); } catch (Exception e) { }
			bCarregando = false;
		}
		
	}
	
	/**
	 * Saves only rows whose Sel. box is checked and then reloads, which drops edits on unchecked
	 * rows. Clicking a cell to edit it usually checks the row too, through the mouse listener.
	 */
	private void salvar() {
		
		if (txtCodOS.getVlrInteger() == 0) {
			Funcoes.mensagemInforma( this, "Informe o Código da OS." );
			return;
		}
		
		// Salva TODOS os itens marcados com a checkbox da coluna Sel.
		Set<Integer> linhasSel = new HashSet<>();
		
		for (int i=0;i<tabManut.getNumLinhas();i++) {
			Boolean bSel = (Boolean) tabManut.getValor( i, EOrdServicoItemCol.SEL.ordinal() );
			if (bSel != null && bSel.booleanValue()) {
				linhasSel.add( i );
			}
		}
		
		if (linhasSel.isEmpty()) {
			Funcoes.mensagemInforma( this, "Nenhum item selecionado para salvar.\nMarque os itens desejados e tente novamente." );
			return;
		}
		
		try {
			// If salvarLinhas throws part way, this call commits none of the UPDATEs it already
			// ran, the error is shown and the grid is not reloaded, so edits stay on screen.
			int iQtdSalvos = salvarLinhas( linhasSel );
			Funcoes.mensagemInforma( this, iQtdSalvos + " item(ns) selecionado(s) salvo(s) com sucesso!" );
			carregaGrid();
		}
		catch (Exception err) {
			Funcoes.mensagemErro( this, "Erro ao salvar itens da OS!\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
		}
		
	}
	
	/** Salva SOMENTE a linha do grid que está selecionada. */
	private void salvarLinhaSelecionada() {
		
		if (txtCodOS.getVlrInteger() == 0) {
			Funcoes.mensagemInforma( this, "Informe o Código da OS." );
			return;
		}
	
		int iLinha = tabManut.getSelectedRow();
		
		if (iLinha < 0) {
			Funcoes.mensagemInforma( this, "Selecione uma linha do grid para salvar." );
			return;
		}
		
		Set<Integer> linhas = new HashSet<>();
		linhas.add( iLinha );
		
		try {
			// The returned count is ignored because exactly one row is passed.
			salvarLinhas( linhas );
			Funcoes.mensagemInforma( this, "Item salvo com sucesso!" );
			carregaGrid();
		}
		catch (Exception err) {
			Funcoes.mensagemErro( this, "Erro ao salvar o item selecionado!\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
		}
		
	}
	
	/** Converte objeto do grid (Double, BigDecimal ou String com vírgula) em BigDecimal. */
	private java.math.BigDecimal valorGridToBigDecimal( Object oVlr ) {
		
		if (oVlr == null)
			return java.math.BigDecimal.ZERO;
		
		// A BigDecimal is returned unchanged. Any other type goes through toString, with commas
		// turned into dots, so "1,5" becomes 1.5. Null or blank text yields zero. Unparseable text,
		// such as "1.234,56" (it becomes "1.234.56"), raises NumberFormatException.
		if (oVlr instanceof java.math.BigDecimal)
			return (java.math.BigDecimal) oVlr;
		
		String sVlr = oVlr.toString().trim().replace( ',', '.' );
		
		if (sVlr.length() == 0)
			return java.math.BigDecimal.ZERO;
		
		try {
			return new java.math.BigDecimal( sVlr );
		}
		catch (NumberFormatException e) {
			// Rethrown with the raw cell value in the message; salvarLinhas does not catch it, so
			// one bad cell stops the remaining rows of that call and the caller shows the error.
			throw new NumberFormatException( "Valor numérico inválido no grid: " + oVlr );
		}
		
	}
	
	/**
	 * Persiste no banco as linhas informadas do grid (via UPDATE em VDITORDSERVICO).
	 * Recalcula VLRPRODITOS e VLRLIQITOS a partir da Qtde x Preço x %Desc.
	 * Ao final faz commit e atualiza o conjunto de linhas alteradas.
	 * @return quantidade de linhas efetivamente salvas.
	 */
	private int salvarLinhas(Set<Integer> linhas) throws Exception {
		
		PreparedStatement ps = null;
		int iQtdSalvos = 0;
		
		try {
			
			// One statement is prepared and reused for every row. DTALT, HALT and IDUSUALT are
			// filled by the database from its current time and session user, not from values sent
			// by the client.
			ps = con.prepareStatement("UPDATE VDITORDSERVICO SET " +
					"QTDITOS=?, PRECOITOS=?, PERCDESCITOS=?, VLRDESCITOS=?, VLRPRODITOS=?, VLRLIQITOS=?, OBSITOS=?, " +
					"DTALT='now', HALT='now', IDUSUALT=USER " +
					"WHERE CODEMP=? AND CODFILIAL=? AND CODOS=? AND CODITOS=?");
				
			// HashSet iteration order is unspecified, so rows are updated in no set order; each
			// UPDATE touches only its own item key.
			for (Integer iLinha : linhas) {
			
				int i = iLinha.intValue();
				
				// Preço e Vlr Desc são numéricos - vem do grid editáveis, convertidos para BigDecimal
				java.math.BigDecimal bdQtd = valorGridToBigDecimal( tabManut.getValor( i, EOrdServicoItemCol.QTDE.ordinal() ) );
				java.math.BigDecimal bdPreco = valorGridToBigDecimal( tabManut.getValor( i, EOrdServicoItemCol.PRECO.ordinal() ) );
				java.math.BigDecimal bdPercDesc = valorGridToBigDecimal( tabManut.getValor( i, EOrdServicoItemCol.PERCDESC.ordinal() ) );
				java.math.BigDecimal bdDesc = valorGridToBigDecimal( tabManut.getValor( i, EOrdServicoItemCol.VLRDESC.ordinal() ) );
				// Observação is sent as text, and a null cell is stored as an empty string.
				Object oObs = tabManut.getValor( i, EOrdServicoItemCol.OBS.ordinal() );
				
				// Recalcula VLRPRODITOS = PRECO x QTDE (e demais campos como estão)
				java.math.BigDecimal bdVlrProd = bdPreco.multiply( bdQtd ).setScale( Aplicativo.casasDecFin, java.math.BigDecimal.ROUND_HALF_UP );
				
				// A positive %Desc always replaces the stored discount: Qtde 2 and Preço 50.00
				// with two decimal places give 100.00, %Desc 10 gives Vlr Desc 10.00 and Vlr
				// Líquido 90.00. With %Desc 0 or negative, the Vlr Desc cell, read-only and
				// holding the loaded value, is kept, so a loaded 5 gives 95.00.
				java.math.BigDecimal bdVlrDesc;
				if (bdPercDesc.compareTo( java.math.BigDecimal.ZERO ) > 0) {
					bdVlrDesc = bdVlrProd.multiply( bdPercDesc ).divide( new java.math.BigDecimal( 100 ), Aplicativo.casasDecFin, java.math.BigDecimal.ROUND_HALF_UP );
				} else {
					bdVlrDesc = bdDesc.setScale( Aplicativo.casasDecFin, java.math.BigDecimal.ROUND_HALF_UP );
				}
				
				// The net is not clamped, so a discount above the product value, such as %Desc 150
				// on 100.00, stores -50.00.
				java.math.BigDecimal bdVlrLiq = bdVlrProd.subtract( bdVlrDesc );
				
				// Indexes must follow the SET list and then the WHERE list; quantity, price and
				// %Desc are stored as typed, and only the three derived values are rounded.
				ps.setBigDecimal( 1, bdQtd );
				ps.setBigDecimal( 2, bdPreco );
				ps.setBigDecimal( 3, bdPercDesc );
				ps.setBigDecimal( 4, bdVlrDesc );
				ps.setBigDecimal( 5, bdVlrProd );
				ps.setBigDecimal( 6, bdVlrLiq );
				ps.setString( 7, oObs != null ? oObs.toString().trim() : "" );
				ps.setInt( 8, Aplicativo.iCodEmp );
				ps.setInt( 9, ListaCampos.getMasterFilial("VDITORDSERVICO") );
				ps.setInt( 10, txtCodOS.getVlrInteger() );
				// The cast holds because carregaGrid stores CODITOS as a boxed int from rs.getInt.
				ps.setInt( 11, (Integer) tabManut.getValor( i, EOrdServicoItemCol.CODITOS.ordinal() ) );
				
				ps.executeUpdate();
				// Removing the row as soon as its UPDATE succeeds means a failure later in the
				// loop leaves only the unsaved rows for the close prompt.
				setLinhasAlteradas.remove( iLinha );
				iQtdSalvos++;
				
			}
			
			ps.close();
			
			// With auto-commit off the whole batch is committed here at once; with auto-commit on
			// each UPDATE was already committed as it ran.
			if (!con.getAutoCommit())
				con.commit();
			
			return iQtdSalvos;
			
		} finally {
			try { if (ps != null) ps.close(); } catch (Exception e) { }
		}
		
	}
	
	/**
	 * Recalcula e persiste em VDORDSERVICO os totais da OS atual:
	 * VLRPRODOS, VLRTOTMAOOBROS, VLRDESCPROD, VLRDESCSERV, VLRDESCOS e VLRLIQOS.
	 * O valor líquido/total é calculado como: total de produtos - desc. produto + total de serviços - desc. serviço (= soma dos VLRLIQITOS).
	 */
	private void recalcularOS() {
		
		// Works only on stored item values, so grid edits must be saved first or they are left out
		// of the totals.
		if (txtCodOS.getVlrInteger() == 0) {
			Funcoes.mensagemInforma( this, "Informe o Código da OS." );
			return;
		}
		
		if (Funcoes.mensagemConfirma( this, "Deseja recalcular os totais desta Ordem de Serviço (Valor de Produtos, de Serviços,\nDescontos e Valor Líquido) com base nos itens atuais?\n\nOs valores gravados em VDORDSERVICO serão corrigidos conforme a soma dos itens." ) != JOptionPane.YES_OPTION) {
			return;
		}
		
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try {
			
			// Soma dos itens separando produtos de serviços pelo TIPOPROD do produto
			StringBuffer sSQL = new StringBuffer();
			// The CASE sends items whose product TIPOPROD is 'S' to services and every other item,
			// including a NULL TIPOPROD (the comparison is not true), to products.
			sSQL.append("SELECT ");
			sSQL.append("SUM(CASE WHEN P.TIPOPROD='S' THEN 0 ELSE IT.VLRPRODITOS END) VLRPRODOS, ");
			sSQL.append("SUM(CASE WHEN P.TIPOPROD='S' THEN IT.VLRPRODITOS ELSE 0 END) VLRTOTMAOOBROS, ");
			sSQL.append("SUM(CASE WHEN P.TIPOPROD='S' THEN 0 ELSE IT.VLRDESCITOS END) VLRDESCPROD, ");
			sSQL.append("SUM(CASE WHEN P.TIPOPROD='S' THEN IT.VLRDESCITOS ELSE 0 END) VLRDESCSERV ");
			sSQL.append("FROM VDITORDSERVICO IT ");
			sSQL.append("INNER JOIN EQPRODUTO P ON P.CODEMP=IT.CODEMPPD AND P.CODFILIAL=IT.CODFILIALPD AND P.CODPROD=IT.CODPROD ");
			sSQL.append("WHERE IT.CODOS=? AND IT.CODFILIAL=? AND IT.CODEMP=? ");
			
			ps = con.prepareStatement( sSQL.toString() );
			ps.setInt( 1, txtCodOS.getVlrInteger() );
			ps.setInt( 2, ListaCampos.getMasterFilial("VDITORDSERVICO") );
			ps.setInt( 3, Aplicativo.iCodEmp );
			rs = ps.executeQuery();
			
			java.math.BigDecimal bdVlrProdOS = java.math.BigDecimal.ZERO;
			java.math.BigDecimal bdVlrTotMaoObrOS = java.math.BigDecimal.ZERO;
			java.math.BigDecimal bdVlrDescProd = java.math.BigDecimal.ZERO;
			java.math.BigDecimal bdVlrDescServ = java.math.BigDecimal.ZERO;
			
			if (rs.next()) {
				// SUM over an OS without items returns NULL, which is read as zero, so an empty OS
				// gets every total set to 0.
				bdVlrProdOS = rs.getBigDecimal( "VLRPRODOS" ) != null ? rs.getBigDecimal( "VLRPRODOS" ) : java.math.BigDecimal.ZERO;
				bdVlrTotMaoObrOS = rs.getBigDecimal( "VLRTOTMAOOBROS" ) != null ? rs.getBigDecimal( "VLRTOTMAOOBROS" ) : java.math.BigDecimal.ZERO;
				bdVlrDescProd = rs.getBigDecimal( "VLRDESCPROD" ) != null ? rs.getBigDecimal( "VLRDESCPROD" ) : java.math.BigDecimal.ZERO;
				bdVlrDescServ = rs.getBigDecimal( "VLRDESCSERV" ) != null ? rs.getBigDecimal( "VLRDESCSERV" ) : java.math.BigDecimal.ZERO;
			}
			
			rs.close();
			ps.close();
			
			java.math.BigDecimal bdVlrDescOS = bdVlrDescProd.add( bdVlrDescServ );
			// Example: products 100.00 with discount 10.00, plus services 50.00 with discount
			// 5.00, gives 90.00 + 45.00 = 135.00, plus the additional amount, as in the OS screen.
			java.math.BigDecimal bdVlrLiqOS = ( bdVlrProdOS.subtract( bdVlrDescProd ) ).add( bdVlrTotMaoObrOS.subtract( bdVlrDescServ ) ).add( txtTotAdicional.getVlrBigDecimal() );
			
			// VLRADICOS itself is not written; the additional amount added to VLRLIQOS is the
			// value shown in the footer since the last carregaGrid. The footer is not refreshed
			// after this update, so it shows the old totals until the next load.
			ps = con.prepareStatement("UPDATE VDORDSERVICO SET " +
				"VLRPRODOS=?, VLRTOTMAOOBROS=?, VLRDESCPROD=?, VLRDESCSERV=?, VLRDESCOS=?, VLRLIQOS=? " +
				"WHERE CODEMP=? AND CODFILIAL=? AND CODOS=?");
			
			ps.setBigDecimal( 1, bdVlrProdOS );
			ps.setBigDecimal( 2, bdVlrTotMaoObrOS );
			ps.setBigDecimal( 3, bdVlrDescProd );
			ps.setBigDecimal( 4, bdVlrDescServ );
			ps.setBigDecimal( 5, bdVlrDescOS );
			ps.setBigDecimal( 6, bdVlrLiqOS );
			ps.setInt( 7, Aplicativo.iCodEmp );
			ps.setInt( 8, ListaCampos.getMasterFilial("VDITORDSERVICO") );
			ps.setInt( 9, txtCodOS.getVlrInteger() );
			ps.executeUpdate();
			ps.close();
			
			// Commits only when auto-commit is off; the confirmation message is shown only after
			// the update completed without an exception.
			if (!con.getAutoCommit())
				con.commit();
			
			Funcoes.mensagemInforma( this, "Totais da Ordem de Serviço recalculados com sucesso!" );
			
		}
		catch (Exception err) {
			Funcoes.mensagemErro( this, "Erro ao recalcular totais da OS!\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
		} finally {
			try { if (rs != null) rs.close(); } catch (Exception e) { }
			try { if (ps != null) ps.close(); } catch (Exception e) { }
		}
		
	}
	
	/**
	 * Restaura para VDITORDSERVICO os itens registrados na VDITORDSERVICOEXC
	 * para a OS informada no filtro.
	 * Itens cujo CODITOS colida com um item atual da OS são ignorados (com aviso ao usuário).
	 */
	private void resgatarItensExcluidos() {
		
		// Restores items by CODITOS from VDITORDSERVICOEXC for the current company, filial and OS,
		// asking for confirmation only after finding at least one.
		if (txtCodOS.getVlrInteger() == 0) {
			Funcoes.mensagemInforma( this, "Informe o Código da OS." );
			return;
		}
		
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try {
			
			// Lista os itens que estão em VDITORDSERVICOEXC para esta OS
			ps = con.prepareStatement("SELECT CODITOS FROM VDITORDSERVICOEXC " +
				"WHERE CODEMP=? AND CODFILIAL=? AND CODOS=?");
			// All excluded codes are read into a list and the cursor closed before the per-item
			// statements run.
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial("VDITORDSERVICO") );
			ps.setInt( 3, txtCodOS.getVlrInteger() );
			rs = ps.executeQuery();
			
			List<Integer> listaCodItos = new ArrayList<>();
			
			while (rs.next()) {
				listaCodItos.add( rs.getInt( "CODITOS" ) );
			}
			
			rs.close();
			ps.close();
			
			// Returning here still passes through finally, which closes rs and ps again inside
			// their own catches.
			if (listaCodItos.isEmpty()) {
				Funcoes.mensagemInforma( this, "Não há itens excluídos para resgatar nesta Ordem de Serviço." );
				return;
			}
			
			if (Funcoes.mensagemConfirma( this, "Foram encontrados " + listaCodItos.size() + " item(ns) excluído(s) desta Ordem de Serviço.\n\n" +
				"Deseja restaurar esses itens de volta para a Ordem de Serviço?") != JOptionPane.YES_OPTION) {
				return;
			}
			
			// Prepara o statement de verificação de existência, inserção e remoção
			PreparedStatement psExiste = con.prepareStatement("SELECT COUNT(*) QTD FROM VDITORDSERVICO " +
				"WHERE CODEMP=? AND CODFILIAL=? AND CODOS=? AND CODITOS=?");
			
			// Monta o INSERT INTO VDITORDSERVICO copiando das colunas correspondentes em VDITORDSERVICOEXC
			StringBuffer sSQLIns = new StringBuffer();
			// The INSERT copies the excluded row column by column, so both lists must stay aligned
			// by position; the copy keeps the excluded row's own values, including its original
			// insert and change stamps.
			sSQLIns.append("INSERT INTO VDITORDSERVICO ( ");
			sSQLIns.append("CODEMP, CODFILIAL, CODOS, CODITOS, CODEMPPD, CODFILIALPD, CODPROD, ");
			sSQLIns.append("CODEMPAX, CODFILIALAX, CODALMOX, QTDITOS, PRECOITOS, PERCDESCITOS, VLRDESCITOS, ");
			sSQLIns.append("VLRLIQITOS, VLRPRODITOS, CODBARPROD, REFPROD, ACEITEITOS, APROVITOS, EMITITOS, ");
			sSQLIns.append("VENCAUTORIZOS, STRDESCITOS, OBSITOS, STATUSITOS, CODEMPPE, CODFILIALPE, CODPE, ");
			sSQLIns.append("DIASPE, CODEMPLG, CODFILIALLG, CODLOG, CODEMPLE, CODFILIALLE, CODLOTE, ");
			sSQLIns.append("SITENTITOS, SITTERMRITOS, CANCITOS, FATITOS, VLRCUSTOITOS, PERCLUCROITOS, ");
			sSQLIns.append("PERCCOMISITOS, VLRCOMISITOS, QTDHS, QTDHSPINT, EAD, EMMANUT, DTINS, IDUSUINS, DTALT, IDUSUALT, HINS, HALT ) ");
			sSQLIns.append("SELECT ");
			sSQLIns.append("CODEMP, CODFILIAL, CODOS, CODITOS, CODEMPPD, CODFILIALPD, CODPROD, ");
			sSQLIns.append("CODEMPAX, CODFILIALAX, CODALMOX, QTDITOS, PRECOITOS, PERCDESCITOS, VLRDESCITOS, ");
			sSQLIns.append("VLRLIQITOS, VLRPRODITOS, CODBARPROD, REFPROD, ACEITEITOS, APROVITOS, EMITITOS, ");
			sSQLIns.append("VENCAUTORIZOS, STRDESCITOS, OBSITOS, STATUSITOS, CODEMPPE, CODFILIALPE, CODPE, ");
			sSQLIns.append("DIASPE, CODEMPLG, CODFILIALLG, CODLOG, CODEMPLE, CODFILIALLE, CODLOTE, ");
			sSQLIns.append("SITENTITOS, SITTERMRITOS, CANCITOS, FATITOS, VLRCUSTOITOS, PERCLUCROITOS, ");
			sSQLIns.append("PERCCOMISITOS, VLRCOMISITOS, QTDHS, QTDHSPINT, EAD, EMMANUT, DTINS, IDUSUINS, DTALT, IDUSUALT, HINS, HALT ");
			sSQLIns.append("FROM VDITORDSERVICOEXC ");
			sSQLIns.append("WHERE CODEMP=? AND CODFILIAL=? AND CODOS=? AND CODITOS=?");
			
			PreparedStatement psIns = con.prepareStatement( sSQLIns.toString() );
			PreparedStatement psDel = con.prepareStatement("DELETE FROM VDITORDSERVICOEXC " +
				"WHERE CODEMP=? AND CODFILIAL=? AND CODOS=? AND CODITOS=?");
			
			int iQtdRestaurados = 0;
			List<Integer> listaConflito = new ArrayList<>();
			
			// Each code is checked, copied and then removed from the excluded table. If that table
			// holds items 3 and 5 and the OS already has item 5, item 3 is restored, 5 is reported
			// as a conflict and stays excluded, and the count is 1.
			for (Integer iCodItos : listaCodItos) {
				
				// Verifica se já existe um item atual com esse CODITOS (evita conflito de PK)
				psExiste.setInt( 1, Aplicativo.iCodEmp );
				psExiste.setInt( 2, ListaCampos.getMasterFilial("VDITORDSERVICO") );
				psExiste.setInt( 3, txtCodOS.getVlrInteger() );
				psExiste.setInt( 4, iCodItos );
				ResultSet rsExiste = psExiste.executeQuery();
				// No row from COUNT means no existing item, and any count above zero counts as a
				// conflict.
				boolean bExiste = rsExiste.next() && rsExiste.getInt( "QTD" ) > 0;
				rsExiste.close();
				
				if (bExiste) {
					// Item já presente em VDITORDSERVICO - não restaura para evitar duplicidade/conflito de PK
					listaConflito.add( iCodItos );
					continue;
				}
				
				// Insere o item de volta em VDITORDSERVICO
				psIns.setInt( 1, Aplicativo.iCodEmp );
				psIns.setInt( 2, ListaCampos.getMasterFilial("VDITORDSERVICO") );
				psIns.setInt( 3, txtCodOS.getVlrInteger() );
				psIns.setInt( 4, iCodItos );
				// The insert runs before the delete, so an insert that throws skips the delete and
				// the row stays in the excluded table; with auto-commit on, items restored before
				// the failure remain restored.
				psIns.executeUpdate();
				
				// Remove o item da VDITORDSERVICOEXC
				psDel.setInt( 1, Aplicativo.iCodEmp );
				psDel.setInt( 2, ListaCampos.getMasterFilial("VDITORDSERVICO") );
				psDel.setInt( 3, txtCodOS.getVlrInteger() );
				psDel.setInt( 4, iCodItos );
				psDel.executeUpdate();
				
				iQtdRestaurados++;
			
			}
			
			// Libera recursos dos statements de trabalho
			psExiste.close();
			psIns.close();
			psDel.close();			
			
			// Confirma as alterações no banco
			if (!con.getAutoCommit())
				con.commit();
			
			String sMsg = iQtdRestaurados + " item(ns) restaurado(s) com sucesso!";
			
			if (!listaConflito.isEmpty()) {
				sMsg += "\n\n" + listaConflito.size() + " item(ns) NÃO restaurado(s) por conflito: o número do item já " +
					"está em uso por um item atual desta OS (Itens: " + listaConflito + ").\n" +
					"Esses itens permanecem na tabela de excluídos para conferência manual.";
			}
			
			Funcoes.mensagemInforma( this, sMsg );
			// The grid is reloaded so restored items appear, which also clears any pending unsaved
			// edits.
			carregaGrid();
			
		}
		catch (Exception err) {
			Funcoes.mensagemErro( this, "Erro ao resgatar itens excluídos da OS!\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
		} finally {
			try { if (rs != null) rs.close(); } catch (Exception e) { }
			try { if (ps != null) ps.close(); } catch (Exception e) { }
		}
		
	}
	
	private void excluir() {
		
		// Access is refused only when the user has neither the management flag nor the delete-OS
		// flag.
		if (!Aplicativo.bPermicoesGeren && !Aplicativo.bPermiteExcluirOS) {
			Funcoes.mensagemInforma( this, "Usuário não possue direitos para deletar a OS!\nFavor solicitar a deleção da OS para o usuário apropriado.");
			return;
		}
		PreparedStatement ps = null;
		ImageIcon imgStatusAt = null;
		
		try {
			
			if (tabManut.getLinhaSel() > -1) {
				
				// Acts on the highlighted row, not on the check boxes; the cast holds because
				// CODITOS is loaded as a boxed int.
				int iCodItos = (Integer)tabManut.getValor( tabManut.getLinhaSel(), EOrdServicoItemCol.CODITOS.ordinal() );
				Object oCodProd = tabManut.getValor( tabManut.getLinhaSel(), EOrdServicoItemCol.CODPROD.ordinal() );
				Object oDescProd = tabManut.getValor( tabManut.getLinhaSel(), EOrdServicoItemCol.DESCPROD.ordinal() );
				
				if (Funcoes.mensagemConfirma( this, "Confirma a exclusão do item selecionado?\n\n" +
					"Produto: " + oCodProd + " - " + oDescProd + "\n\n" +
					"O item será movido para a tabela de itens excluídos e poderá ser\n" +
					"restaurado posteriormente pelo botão 'Resgatar Itens Excluídos'.") == JOptionPane.YES_OPTION) {
					
					try {
					
						// Deletes exactly one item by its full key and reloads only if no
						// SQLException is thrown; other exceptions fall to the outer catch, which
						// shows the error without a parent window.
						ps = con.prepareStatement( "DELETE FROM VDITORDSERVICO " +
							"WHERE CODOS=? AND CODITOS=? AND CODFILIAL=? AND CODEMP=? ");
						ps.setInt( 1, txtCodOS.getVlrInteger() );
						ps.setInt( 2, iCodItos );
						ps.setInt( 3, ListaCampos.getMasterFilial("VDITORDSERVICO") );
						ps.setInt( 4, Aplicativo.iCodEmp );
						
						ps.executeUpdate();
						
						if (!con.getAutoCommit())
							con.commit();
						
						carregaGrid();
						
					}	
					catch(SQLException err) {
						Funcoes.mensagemErro( this, "Erro ao excluir registro!\n" + err.getMessage(), true, con, err );
						err.printStackTrace();
					}
						
				}
				
			} else {
				Funcoes.mensagemInforma( this, "Nenhum item foi selecionado." );
			}
				
		}
		catch(Exception e) {
			Funcoes.mensagemErro( null, "Erro ao excluir registro.", true, con, e );
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Runs after actionPerformed has counted the checked rows and the user confirmed, and the
	 * permission check happens only after that confirmation.
	 */
	private void excluirSelecionados() {
		
		if (!Aplicativo.bPermicoesGeren && !Aplicativo.bPermiteExcluirOS) {
			Funcoes.mensagemInforma( this, "Usuário não possue direitos para deletar a OS!\nFavor solicitar a deleção da OS para o usuário apropriado.");
			return;
		}
		
		int count = 0;
		PreparedStatement ps = null;
		
		try {
			
			// A fresh statement is prepared for each checked row and closed at the end of its
			// iteration; count adds the rows actually deleted, so an item already gone adds 0.
			for (int i=0;i<tabManut.getNumLinhas();i++) {
				
				Boolean sel = (Boolean)tabManut.getValor( i, EOrdServicoItemCol.SEL.ordinal() );
				
				if (sel != null && sel.booleanValue()) {
					
					int iCodItos = (Integer)tabManut.getValor( i, EOrdServicoItemCol.CODITOS.ordinal() );
					
					ps = con.prepareStatement( "DELETE FROM VDITORDSERVICO " +
						"WHERE CODOS=? AND CODITOS=? AND CODFILIAL=? AND CODEMP=? ");
					ps.setInt( 1, txtCodOS.getVlrInteger() );
					ps.setInt( 2, iCodItos );
					ps.setInt( 3, ListaCampos.getMasterFilial("VDITORDSERVICO") );
					ps.setInt( 4, Aplicativo.iCodEmp );
					
					count += ps.executeUpdate();
					
					try { if (ps != null) ps.close(); } catch (Exception e) { }
					
				}
				
			}
			
		}
		catch (Exception err) {
			// An error stops the loop, but deletes already run still count. With rows 1, 2 and 3
			// checked and the third failing, count is 2, so those two deletes are committed below
			// and reported as excluded.
			Funcoes.mensagemErro( this, "Erro ao excluir itens selecionados!\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
		} finally {
			try { if (ps != null) ps.close(); } catch (Exception e) { }
		}
		
		if (count > 0) {
			try {
				// A failure of this commit is ignored, and the success message is still shown.
				if (!con.getAutoCommit())
					con.commit();
			} catch (Exception e) { }
			
			Funcoes.mensagemInforma( this, count + " item(ns) excluído(s) e movido(s) para a tabela de itens excluídos.\n" +
				"Use o botão 'Resgatar Itens Excluídos' caso precise restaurá-los." );
			carregaGrid();
		} else {
			// Also shown when checked rows existed but none matched a database row, or the first
			// delete failed.
			Funcoes.mensagemInforma( this, "Nenhum item selecionado para exclusão." );
		}
		
	}
	
	/**
	 * Only ever called with true, checking every loaded row.
	 */
	private void selecionarTodos( boolean marcar ) {
		
		for (int i=0;i<tabManut.getNumLinhas();i++) {
			marcarSelecionado(i, marcar);
		}
		
	}
	
	private void marcarSelecionado(int linhaGrid, boolean bMarcar) {
		
		// Writes Sel. through the table model; this column is not one the model listener tracks,
		// so checking a row never marks it as unsaved.
		tabManut.setValor( bMarcar ? true : false, linhaGrid, EOrdServicoItemCol.SEL.ordinal() );
		
	}
	
	/**
	 * Each blocking status shows its own message, so an OS both closed and invoiced shows two
	 * dialogs. Blocking states are StatusOS "OF" or "CA" and StatusFin "P", "F", "R" or "C",
	 * compared without trimming; they disable the item action buttons and the four editable
	 * columns, while Carregar and Sair stay enabled.
	 */
	private void verificarOS() {
		boolean bBloquear = false;
		
		// ----- Status da OS -----
		if (txtStatusOS.getVlrString().equals("OF")) {
			Funcoes.mensagemErro(this, "Ordem de Serviço já foi fechada!!!");
			bBloquear = true;
		}
		if (txtStatusOS.getVlrString().equals("CA")) {
			Funcoes.mensagemInforma(this, "Ordem de Serviço já foi cancelada!!!");
			bBloquear = true;
		}
		
		// ----- Status financeiro -----
		if (txtStatusFin.getVlrString().equals("P")) {
			Funcoes.mensagemErro(this, "Ordem de Serviço já foi paga anteriormente!");
			bBloquear = true;
		}
		if (txtStatusFin.getVlrString().equals("F")) {
			Funcoes.mensagemErro(this, "Ordem de Serviço já foi faturada!!!");
			bBloquear = true;
		}
		if (txtStatusFin.getVlrString().equals("R")) {
			Funcoes.mensagemErro(this, "Ordem de Serviço já foi faturada parcialmente!!!");
			bBloquear = true;
		}
		if (txtStatusFin.getVlrString().equals("C")) {
			Funcoes.mensagemErro(this, "Ordem de Serviço já está em Carteira!!!");
			bBloquear = true;
		}
		
		// ----- Habilita/Desabilita botões -----
		if (bBloquear) {
			btExcluir.setEnabled( false );
			btExcSelecionados.setEnabled( false );
			btSelTodos.setEnabled( false );
			btSalvar.setEnabled( false );
			btRecalcular.setEnabled( false );
			btResgatar.setEnabled( false );
			btSalvarLinha.setEnabled( false );
		} else {
			btExcluir.setEnabled( true );
			btExcSelecionados.setEnabled( true );
			btSelTodos.setEnabled( true );
			btSalvar.setEnabled( true );
			btRecalcular.setEnabled( true );
			btResgatar.setEnabled( true );
			btSalvarLinha.setEnabled( true );
		}
		
		// The editable flags are set every time, so loading an open OS after a blocked one enables
		// editing again.
		tabManut.setColunaEditavel( EOrdServicoItemCol.QTDE.ordinal(), !bBloquear );
		tabManut.setColunaEditavel( EOrdServicoItemCol.PRECO.ordinal(), !bBloquear );
		tabManut.setColunaEditavel( EOrdServicoItemCol.PERCDESC.ordinal(), !bBloquear );
		tabManut.setColunaEditavel( EOrdServicoItemCol.OBS.ordinal(), !bBloquear );
	}
	
	
	// ************************************* STATUS DE LABELS *****************************************
	
	private void carregaStatusOS() {
		
		// "*" and "OA" show ABERTA, and so does any code not listed, including an empty one; GA
		// and NA share one custom colour.
		if (("*".equals( txtStatusOS.getVlrString() )) || ("OA".equals( txtStatusOS.getVlrString() ))) {
			lbStatusOS.setText( " ABERTA    " );
			lbStatusOS.setBackground( Color.ORANGE );
			lbStatusOS.setVisible( true );
		} else if ("OC".equals( txtStatusOS.getVlrString() )) {
			lbStatusOS.setText( " COMPLETA  " );
			lbStatusOS.setBackground( Color.BLUE );
			lbStatusOS.setVisible( true );
		} else if ("OF".equals( txtStatusOS.getVlrString() )) {
			lbStatusOS.setText( " FECHADA  " );
			lbStatusOS.setBackground( Color.GREEN );
			lbStatusOS.setVisible( true );
		} else if ("CA".equals( txtStatusOS.getVlrString() )) {
			lbStatusOS.setText( " CANCELADA " );
			lbStatusOS.setBackground( Color.RED );
			lbStatusOS.setVisible( true );
		} else if ("GA".equals( txtStatusOS.getVlrString() )) {
			lbStatusOS.setText( " GARANTIA" );
			lbStatusOS.setBackground( new Color( 139, 69, 19 ) );
			lbStatusOS.setVisible( true );
		} else if ("NA".equals( txtStatusOS.getVlrString() )) {
			lbStatusOS.setText( " NÃO AUTORIZ." );
			lbStatusOS.setBackground( new Color( 139, 69, 19 ) );
			lbStatusOS.setVisible( true );
		} else if ("SS".equals( txtStatusOS.getVlrString() )) {
			lbStatusOS.setText( "SEM SOLUÇÃO" );
			lbStatusOS.setBackground( Color.RED );
			lbStatusOS.setVisible( true );
		} else {
			lbStatusOS.setText( " ABERTA    " );
			lbStatusOS.setBackground( Color.ORANGE );
			lbStatusOS.setVisible( true );
		}
		
	}
	
	public void carregastatusFin() {
		
		// Codes are trimmed before comparison; an empty code, "A" and any code not listed all show
		// EM ABERTO in blue.
		if (txtStatusFin.getVlrString().trim().equals( "P" )) {
			lbStatusFin.setText( " PAGO" );
			lbStatusFin.setBackground( Color.GREEN );
			lbStatusFin.setVisible( true );
		} else if (txtStatusFin.getVlrString().trim().equals( "I" )) {
			lbStatusFin.setText( " PAGO PARCIAL" );
			lbStatusFin.setBackground( Color.BLUE );
			lbStatusFin.setVisible( true );
		} else if (txtStatusFin.getVlrString().trim().equals( "F" )) {
			lbStatusFin.setText( " FATURADO" );
			lbStatusFin.setBackground( Color.GREEN );
			lbStatusFin.setVisible( true );
		} else if (txtStatusFin.getVlrString().trim().equals( "R" )) {
			lbStatusFin.setText( " FAT.PARCIAL" );
			lbStatusFin.setBackground( Color.ORANGE );
			lbStatusFin.setVisible( true );
		} else if (txtStatusFin.getVlrString().trim().equals( "B" )) {
			lbStatusFin.setText( " A FATURAR" );
			lbStatusFin.setBackground( Color.BLUE );
			lbStatusFin.setVisible( true );
		} else if (txtStatusFin.getVlrString().trim().equals( "C" )) {
			lbStatusFin.setText( " EM CARTEIRA" );
			lbStatusFin.setBackground( Color.BLUE );
			lbStatusFin.setVisible( true );
		} else if (txtStatusFin.getVlrString().trim().equals( "N" )) {
			lbStatusFin.setText( " CANCELADA" );
			lbStatusFin.setBackground( Color.RED );
			lbStatusFin.setVisible( true );
		} else if (txtStatusFin.getVlrString().trim().equals( "G" )) {
			lbStatusFin.setText( " GARANTIA" );
			lbStatusFin.setBackground( new Color( 139, 69, 19 ) );
			lbStatusFin.setVisible( true );
		} else if (txtStatusFin.getVlrString().trim().equals( "E" )) {
			lbStatusFin.setText( " PREJUÍZO" );
			lbStatusFin.setBackground( Color.RED );
			lbStatusFin.setVisible( true );
		} else if (txtStatusFin.getVlrString().trim().equals( "D" )) {
			lbStatusFin.setText( " ARQUIVO" );
			lbStatusFin.setBackground( new Color( 139, 69, 19 ) );
			lbStatusFin.setVisible( true );
		} else if ((txtStatusFin.getVlrString() == null) || (txtStatusFin.getVlrString().trim().equals( "" ))
				|| (txtStatusFin.getVlrString().trim().equals( "A" ))) {
			lbStatusFin.setText( " EM ABERTO" );
			lbStatusFin.setBackground( Color.BLUE );
			lbStatusFin.setVisible( true );
		} else {
			lbStatusFin.setText( " EM ABERTO" );
			lbStatusFin.setBackground( Color.BLUE );
			lbStatusFin.setVisible( true );
		}
		
	}

	
	// *************************** EVENTOS **********************************************
	
	public void actionPerformed( ActionEvent e ) {
		
		// Dispatches on the button that fired the event; each handler runs on the Swing event
		// thread, so long SQL calls block the window until they finish.
		if (e.getSource() == btCarregar) {
			
			carregaGrid();
			
		} else if (e.getSource() == btSelTodos) {
			
			selecionarTodos( true );
			
		} else if (e.getSource() == btExcSelecionados) {
			
			// Confirma a exclusão antes de mover os itens selecionados para a tabela de excluídos
			int iQtdSel = 0;
			
			// Checked rows are counted first so the confirmation can state how many will be
			// deleted and nothing happens when none are checked.
			for (int i=0;i<tabManut.getNumLinhas();i++) {
				Boolean sel = (Boolean)tabManut.getValor( i, EOrdServicoItemCol.SEL.ordinal() );
				if (sel != null && sel.booleanValue()) iQtdSel++;
			}
			
			if (iQtdSel == 0) {
				Funcoes.mensagemInforma( this, "Nenhum item selecionado para exclusão." );
				return;
			}
			
			if (Funcoes.mensagemConfirma( this, "Confirma a exclusão dos " + iQtdSel + " item(ns) selecionado(s)?\n\n" +
				"Os itens serão movidos para a tabela de itens excluídos e poderão ser\n" +
				"restaurados posteriormente pelo botão 'Resgatar Itens Excluídos'.") == JOptionPane.YES_OPTION) {
				excluirSelecionados();
			}
			
		} else if (e.getSource() == btExcluir) {
			
			excluir();
			
		} else if (e.getSource() == btSalvar) {
			
			salvar();
			
		} else if (e.getSource() == btRecalcular) {
			
			recalcularOS();
			
		} else if (e.getSource() == btResgatar) {
			
			resgatarItensExcluidos();
			
		} else if (e.getSource() == btSalvarLinha) {
			
			salvarLinhaSelecionada();
			
		} else if (e.getSource() == btSair) {
			
			doDefaultCloseAction();
			
		}
	}
	
	/**
	 * Only asks when setLinhasAlteradas holds rows. The options map by index to YES_OPTION (0)
	 * Salvar e Sair, NO_OPTION (1) Sair sem Salvar, which closes without saving, and CANCEL_OPTION
	 * (2) Cancelar; closing the dialog gives CLOSED_OPTION (-1), which also keeps the window open.
	 */
	@Override
	protected boolean validaFechamento() {
		
		// Se houver itens com alterações não persistidas, alerta o usuário antes de fechar a janela
		if (!setLinhasAlteradas.isEmpty()) {
			
			Object[] opt = { "Salvar e Sair", "Sair sem Salvar", "Cancelar" };
			
			int iResp = JOptionPane.showInternalOptionDialog( this,
				"Existem alterações não salvas nos itens desta Ordem de Serviço.\n" +
				"Deseja salvar antes de sair?",
				"Alterações não salvas",
				JOptionPane.YES_NO_CANCEL_OPTION,
				JOptionPane.QUESTION_MESSAGE,
				null, opt, opt[0] );
			
			if (iResp == JOptionPane.CANCEL_OPTION || iResp == JOptionPane.CLOSED_OPTION) {
				return false;
			} else if (iResp == JOptionPane.YES_OPTION) {
				// Salva as linhas alteradas pendentes antes de fechar
				try {
					// Saves every row with pending edits whether or not it is checked. A copy of
					// the set is passed because salvarLinhas removes entries while iterating,
					// which would make HashSet's fail-fast iterator throw on the original set.
					salvarLinhas( new HashSet<Integer>( setLinhasAlteradas ) );
				}
				catch (Exception err) {
					Funcoes.mensagemErro( this, "Erro ao salvar alterações antes de sair!\n" + err.getMessage(), true, con, err );
					err.printStackTrace();
					// A save error keeps the window open, so the unsaved rows are not lost.
					return false;
				}
			}
			
		}
		
		return true;
		
	}
	
	public void beforeCarrega( CarregaEvent cevt ) {
	}

	/**
	 * Reacts only to lcOS loads: the client is loaded first, the status labels are painted, the
	 * grid is filled, and verificarOS then locks or unlocks editing for the loaded statuses.
	 */
	public void afterCarrega( CarregaEvent cevt ) {
		if(cevt.getListaCampos() == lcOS) {
			lcCli.carregaDados();
			carregaStatusOS();	
			carregastatusFin();
			carregaGrid();
			verificarOS();
		}
	}
	
	public void focusGained( FocusEvent e ) {
	}
	
	/**
	 * Reloads with the new filter only when an OS is loaded, so leaving the field before choosing
	 * an OS does not show the missing-code message.
	 */
	public void focusLost( FocusEvent e ) {
		if(e.getSource() == txtPesqDesc && txtCodOS.getVlrInteger() > 0) {
			carregaGrid();
		}
	}
	
	/**
	 * Changing the sort reloads only when an OS is loaded, which also clears any unsaved grid
	 * edits.
	 */
	public void valorAlterado( RadioGroupEvent evt ) {
		if(evt.getSource() == rgOrdenar && txtCodOS.getVlrInteger() > 0) {
			carregaGrid();
		}
	}

}
