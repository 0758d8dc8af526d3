/*
 * Lets a user pick an NF-e XML file and uses it to correct the matching purchase and sale records.
 * abrirXmlNFe reads the file into sXmlNFeProc and has FuncoesNFe400 parse it. It copies the key,
 * protocol, fiscal document code, series, number, dates and times into the top fields. It then
 * finds a purchase and a sale by fiscal code, series and number, and loads both through their
 * ListaCampos. Each load fires afterCarrega, which loads the supplier or client and repaints the
 * status label. atualizar reuses the parsed fields and the stored XML text to fix each loaded
 * record and write XML copies, so a file must be loaded before it can do anything.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.funcoes.FuncoesCompras;
import erp.funcoes.FuncoesVendas;
import erp.nfe.FuncoesNFe400;
import erp.telas.Aplicativo;
import erp.telas.EFilho;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.sql.Connection;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.freedom.acao.CarregaEvent;
import org.freedom.acao.CarregaListener;
import org.freedom.bmps.Icone;
import org.freedom.componentes.GuardaCampo;
import org.freedom.componentes.JLabelPad;
import org.freedom.componentes.JPanelPad;
import org.freedom.componentes.JTextFieldFK;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;

public class EAtDoctoXmlNFe extends EFilho implements ActionListener, ChangeListener, CarregaListener {

	private static final long serialVersionUID = 1L;

	private JPanelPad pinTela = new JPanelPad( 350, 100 );
	private JPanelPad pnRod = new JPanelPad( JPanelPad.TP_JPANEL, new BorderLayout() );

	/**
	 * Fields from txtTpNF to txtArquivoXML hold the values read from the chosen XML file.
	 * txtDtEmit, txtDtSaida, txtHrEmit and txtHrSaida are never placed on the panel; they only
	 * carry the dates and times for the sale update.
	 */
	private JTextFieldPad txtTpNF = new JTextFieldPad( 0, 1, 0 );
	private JTextFieldPad txtCodDocFisc = new JTextFieldPad( 0, 2, 0 );
	private JTextFieldPad txtSerie = new JTextFieldPad( 0, 6, 0 );
	private JTextFieldPad txtDocto = new JTextFieldPad( 4, 8, 0 );
	private JTextFieldPad txtChaveNFe = new JTextFieldPad( 0, 44, 0 );	
	private JTextFieldPad txtReciboEnvNFe = new JTextFieldPad( 0, 30, 0 );
	private JTextFieldPad txtNProtNFe = new JTextFieldPad( 0, 30, 0 );
	private JTextFieldPad txtDtEmit = new JTextFieldPad( 1, 10, 0 );
	private JTextFieldPad txtDtSaida = new JTextFieldPad( 1, 10, 0 );
	private JTextFieldPad txtHrEmit = new JTextFieldPad( 2, 8, 0 );
	private JTextFieldPad txtHrSaida = new JTextFieldPad( 2, 8, 0 );
	private JTextFieldFK txtArquivoXML = new JTextFieldFK( 0, 100, 0 );
		
	/**
	 * Purchase fields, filled by lcCompra when txtCodCompra is set and carregaDados runs.
	 * txtCnpjFor is filled afterwards by lcFor.
	 */
	private JTextFieldPad txtCodCompra = new JTextFieldPad( 4, 8, 0 );
	private JTextFieldPad txtCodTipoMovCompra = new JTextFieldPad( 4, 8, 0 );
	private JTextFieldPad txtCodDocFiscCompra = new JTextFieldPad( 0, 2, 0);
	private JTextFieldPad txtSerieCompra = new JTextFieldPad( 0, 6, 0);
	private JTextFieldPad txtIndEmitCompra = new JTextFieldPad( 0, 1, 0);
	private JTextFieldPad txtDocCompra = new JTextFieldPad( 4, 8, 0 );
	private JTextFieldPad txtDtEmitCompra = new JTextFieldPad( 1, 10, 0 );
	private JTextFieldPad txtCodFor = new JTextFieldPad( 4, 8, 0 );
	private JTextFieldPad txtCnpjFor = new JTextFieldPad( 0, 14, 0 );
	private JTextFieldPad txtVlrLiqCompra = new JTextFieldPad( 8, 15, Aplicativo.casasDec );
	private JTextFieldPad txtBloqCompra = new JTextFieldPad( 0, 1, 0 );
	private JTextFieldPad txtStatusCompra = new JTextFieldPad( 0, 2, 0 );
	private JTextFieldPad txtStatusNFeCompra = new JTextFieldPad( 0, 1, 0 );
	private JTextFieldPad txtChaveNFeCompra = new JTextFieldPad( 0, 44, 0 );
	private JTextFieldPad txtNProtNFeCompra = new JTextFieldPad( 0, 30, 0 );
	private JTextFieldPad txtReciboEnvNFeCompra = new JTextFieldPad( 0, 30, 0 );
		
	/**
	 * Sale fields, filled by lcVenda in the same way as the purchase fields. txtCnpjCli is filled
	 * afterwards by lcCli.
	 */
	private JTextFieldPad txtCodVenda = new JTextFieldPad( 4, 8, 0 );
	private JTextFieldPad txtTipoVenda = new JTextFieldPad( 0, 1, 0 );
	private JTextFieldPad txtCodTipoMovVenda = new JTextFieldPad( 4, 8, 0 );
	private JTextFieldPad txtDocVenda = new JTextFieldPad( 4, 8, 0);
	private JTextFieldPad txtCodDocFiscVenda = new JTextFieldPad( 0, 2, 0);
	private JTextFieldPad txtSerieVenda = new JTextFieldPad( 0, 6, 0);
	private JTextFieldPad txtDtEmitVenda = new JTextFieldPad( 1, 10, 0 );
	private JTextFieldPad txtCodCli = new JTextFieldPad( 4, 8, 0 );
	private JTextFieldPad txtCnpjCli = new JTextFieldPad( 0, 14, 0 );
	private JTextFieldPad txtVlrLiqVenda = new JTextFieldPad( 7, 15, 2 );
	private JTextFieldPad txtStatusVenda = new JTextFieldPad( 0, 2, 0 );
	private JTextFieldPad txtStatusNFeVenda = new JTextFieldPad( 0, 1, 0 );
	private JTextFieldPad txtBloqVenda = new JTextFieldPad( 0, 1, 0 );
	private JTextFieldPad txtChaveNFeVenda = new JTextFieldPad( 0, 44, 0 );
	private JTextFieldPad txtNProtNFeVenda = new JTextFieldPad( 0, 30, 0 );
	private JTextFieldPad txtReciboEnvNFeVenda = new JTextFieldPad( 0, 30, 0 );

	/**
	 * Coloured status badges, one per record, set by statusNFeCompra and statusNFeVenda after each
	 * load.
	 */
	private JLabelPad lbStatusNFeCompra = new JLabelPad();
	private JLabelPad lbStatusNFeVenda = new JLabelPad();
	
	private JButton btBuscarXML = new JButton( "Buscar XML", Icone.novo( "btPesquisa.gif" ) );
	private JButton btAtualizar = new JButton( "Atualizar", Icone.novo( "btExecuta.gif" ) );
	private JButton btSair = new JButton( "Sair", Icone.novo( "btSair.gif" ) );
	
	/**
	 * Read-only lookups for the purchase and sale rows, keyed by txtCodCompra and txtCodVenda.
	 */
	private ListaCampos lcCompra = new ListaCampos( this );
	private ListaCampos lcVenda = new ListaCampos( this );
	
	/**
	 * Secondary lookups, run in afterCarrega once the purchase or sale has filled the supplier or
	 * client code they share.
	 */
	private ListaCampos lcFor = new ListaCampos( this, "FR" );
	private ListaCampos lcCli = new ListaCampos( this, "CL" );
	
	/**
	 * Full text of the last XML file loaded; atualizar writes it unchanged to the processed and
	 * repository folders.
	 */
	private String sXmlNFeProc = "";
	
	/**
	 * The chooser is rebuilt on each open. diretorio and fileSelected persist between opens so the
	 * next dialog starts at the last folder and file; both getSelectedFile calls here run on a
	 * fresh chooser and so start as null.
	 */
	JFileChooser fc = new JFileChooser(); 
	File diretorio = new File("c:\\Download-XML");
	File file = fc.getSelectedFile();
	File fileSelected = fc.getSelectedFile();
	
	
	public EAtDoctoXmlNFe() {
		
		// Window title and bounds; the form shows existing data and never edits a record directly.
		super( false );
		setTitulo( "Atualizar Docto a partir do xml da NF-e" );
		setAtribos( 50, 50, 590, 480 );		

		// Everything except the two record codes is display-only, so the user can change only
		// which purchase or sale is loaded.
		txtChaveNFe.setAtivo( false );
		txtNProtNFe.setAtivo( false );
		txtReciboEnvNFe.setAtivo( false );
		txtTpNF.setAtivo( false );
		txtCodDocFisc.setAtivo( false );
		txtSerie.setAtivo( false );
		txtDocto.setAtivo( false );
		
		txtCodDocFiscCompra.setAtivo( false );
		txtSerieCompra.setAtivo( false );
		txtDocCompra.setAtivo( false );
		txtDtEmitCompra.setAtivo( false );
		txtCodFor.setAtivo( false ); 
		txtCnpjFor.setAtivo( false );
		txtVlrLiqCompra.setAtivo( false );
		txtBloqCompra.setAtivo( false );
		txtStatusCompra.setAtivo( false );

		txtDocVenda.setAtivo( false );
		txtCodDocFiscVenda.setAtivo( false );
		txtSerieVenda.setAtivo( false );
		txtDtEmitVenda.setAtivo( false );
		txtCodCli.setAtivo( false ); 
		txtCnpjCli.setAtivo( false );
		txtVlrLiqVenda.setAtivo( false );
		txtBloqVenda.setAtivo( false );
		txtStatusVenda.setAtivo( false );
		
		// Purchase lookup columns; txtCodCompra is the key and every other field is filled from
		// the COMPRA row.
		lcCompra.add( new GuardaCampo( txtCodCompra, "CodCompra", "Cód.Compra", (byte) 1, null, false ) );
		lcCompra.add( new GuardaCampo( txtCodTipoMovCompra, "CodTipoMov", "Tp.Mov.", (byte) -3, null, false ) );
		lcCompra.add( new GuardaCampo( txtCodFor, "CodFor", "Cód.Fornec.", (byte) -3, null, false ) );
		lcCompra.add( new GuardaCampo( txtCodDocFiscCompra, "CodDocFisc", "Cód.Doc.fisc.", (byte) -3, null, false ) );
		lcCompra.add( new GuardaCampo( txtSerieCompra, "Serie", "Série", (byte) -3, null, false ) );
		lcCompra.add( new GuardaCampo( txtDocCompra, "DocCompra", "NºDocto", (byte) -3, null, false ) );
		lcCompra.add( new GuardaCampo( txtDtEmitCompra, "DtEmitCompra", "Dt.Emissão", (byte) -3, null, false ) );
		lcCompra.add( new GuardaCampo( txtVlrLiqCompra, "VlrLiqCompra", "Vlr.Liquido", (byte) -3, null, false ) );		
		lcCompra.add( new GuardaCampo( txtBloqCompra, "BloqCompra", "Bloq.", (byte) -3, false ) );		
		lcCompra.add( new GuardaCampo( txtStatusCompra, "StatusCompra", "Status", (byte) -3, false ) );
		lcCompra.add( new GuardaCampo( txtStatusNFeCompra, "StatusNFe", "Sts NFe", (byte) -3, false ) );		
		lcCompra.add( new GuardaCampo( txtChaveNFeCompra, "ChaveNFeCTe", "Chave de Acesso da NFe", (byte) -3, false ) );
		lcCompra.add( new GuardaCampo( txtNProtNFeCompra, "NProtNFe", "Nº Protocolo NFe", (byte) -3, false ) );
		lcCompra.add( new GuardaCampo( txtNProtNFeCompra, "NProtNFe", "Nº Protocolo NFe", (byte) -3, false ) );
		lcCompra.add( new GuardaCampo( txtIndEmitCompra, "IndEmitCompra", "Ind.Emitente NFe", (byte) -3, false ) );
		
		// Builds the lookup query for COMPRA from the fields added above; read-only, so the form
		// never writes through it.
		lcCompra.montaSql( false, "COMPRA", "CP" );
		lcCompra.setReadOnly( true );
		// Linking the code field to lcCompra lets setVlrInteger plus carregaDados load a purchase
		// by number.
		txtCodCompra.setTabelaExterna( lcCompra );
		txtCodCompra.setFK( true );
		txtCodCompra.setNomeCampo( "CodCompra" );

		txtCodTipoMovCompra.setSize( 55, 20 );
		txtBloqCompra.setSize( 45, 20 );		
		txtStatusNFeCompra.setSize( 60, 20 );
		txtChaveNFeCompra.setSize( 330, 20 );
		txtNProtNFeCompra.setSize( 130, 20 );
		
		// Sale lookup columns, mirroring the purchase lookup but read from VENDA.
		lcVenda.add( new GuardaCampo( txtCodVenda, "CodVenda", "Cód.Venda", (byte) 1, null, false ) );
		lcVenda.add( new GuardaCampo( txtCodTipoMovVenda, "CodTipoMov", "Tp.Mov.", (byte) -3, false ) );
		lcVenda.add( new GuardaCampo( txtCodDocFiscVenda, "CodDocFisc", "Cód.Doc.fisc.", (byte) -3, null, false ) );
		lcVenda.add( new GuardaCampo( txtSerieVenda, "Serie", "Série", (byte) -3, null, false) );
		lcVenda.add( new GuardaCampo( txtDocVenda, "DocVenda", "NºDocto", (byte) -3, null, false ) );
		lcVenda.add( new GuardaCampo( txtCodCli, "CodCli", "Cód.Cli.", (byte) -3, false) );
		lcVenda.add( new GuardaCampo( txtDtEmitVenda, "DtEmitVenda", "Dt.Emissão", (byte) -3, false ) );
		lcVenda.add( new GuardaCampo( txtBloqVenda, "BloqVenda", "Bloq.", (byte) -3, false ) );
		lcVenda.add( new GuardaCampo( txtVlrLiqVenda, "VlrLiqVenda", "Vlr.Liquido", (byte) -3, null, false ) );
		lcVenda.add( new GuardaCampo( txtStatusVenda, "StatusVenda", "Status", (byte) -3, null, false ) );
		lcVenda.add( new GuardaCampo( txtStatusNFeVenda, "StatusNFe", "Sts NFe", (byte) -3, null, false ) );
		lcVenda.add( new GuardaCampo( txtChaveNFeVenda, "ChaveNFeCTe", "Chave de Acesso da NFe", (byte) -3, null, false ) );
		lcVenda.add( new GuardaCampo( txtNProtNFeVenda, "NProtNFe", "Nº Protocolo NFe", (byte) -3, null, false ) );

		// Only VENDA rows with TIPOVENDA='V' are found, so a code matching another sale type loads
		// nothing.
		lcVenda.setWhereAdic( "TIPOVENDA='V' " );
		
		lcVenda.montaSql( false, "VENDA", "VD" );
		lcVenda.setReadOnly( true );
		txtCodVenda.setTabelaExterna( lcVenda );
		txtCodVenda.setFK( true );
		txtCodVenda.setNomeCampo( "CodVenda" );

		txtCodTipoMovVenda.setSize( 55, 20 );
		txtBloqVenda.setSize( 45, 20 );
		txtStatusNFeVenda.setSize( 60, 20 );
		txtChaveNFeVenda.setSize( 330, 20 );
		txtNProtNFeVenda.setSize( 130, 20 );
		
		// txtCodFor is also a column of lcCompra, so loading a purchase fills the code that lcFor
		// then uses to fetch the supplier CNPJ, which atualizar needs for key validation.
		lcFor.add( new GuardaCampo( txtCodFor, "CodFor", "Cód.Fornec.", (byte) 1, false ) );
		lcFor.add( new GuardaCampo( txtCnpjFor, "CnpjFor", "CNPJ", (byte) -3, false ) );
		
		lcFor.montaSql( false, "FORNECED", "CP" );
		lcFor.setQueryCommit( false );
		lcFor.setReadOnly( true );
		txtCodFor.setTabelaExterna( lcFor );

		// Same chain for clients: lcVenda fills txtCodCli and lcCli then loads the client CNPJ.
		lcCli.add( new GuardaCampo( txtCodCli, "CodCli", "Cód.Cliente", (byte) 1, false ) );
		lcCli.add( new GuardaCampo( txtCnpjCli, "CnpjCli", "CNPJ", (byte) -3, false ) );
		
		lcCli.montaSql( false, "CLIENTE", "VD" );
		lcCli.setQueryCommit( false );
		lcCli.setReadOnly( true );
		txtCodCli.setTabelaExterna( lcCli );		
		
		
		// Only the exit button sits in the bottom bar; every other control is placed absolutely
		// inside pinTela.
		Container c = getContentPane();
		c.setLayout( new BorderLayout() );

		btSair.setPreferredSize( new Dimension( 100, 30 ) );
		pnRod.setPreferredSize( new Dimension( 350, 30 ) );
		pnRod.add( btSair, BorderLayout.EAST );
		
		c.add( pnRod, BorderLayout.SOUTH );		
		c.add( pinTela, BorderLayout.CENTER );

		btBuscarXML.setToolTipText( "Buscar xml na pasta c:\\Download-XML, ou em outra a ser especificada." );
		btAtualizar.setToolTipText( "Atualizar Docto a partir do xml da NF-e" );
		
		/*****************************/
		/*** Montando painel NFe ***/
		/*****************************/
		
		JLabelPad lbLinha1 = new JLabelPad();
		lbLinha1.setBorder( BorderFactory.createEtchedBorder() );
		JLabelPad lbLinha2 = new JLabelPad();
		lbLinha2.setBorder( BorderFactory.createEtchedBorder() );

		
		// Top block: values read from the XML file.
		pinTela.adic( new JLabelPad( "Chave de Acesso da NFe" ), 7, 0, 300, 20 );
		pinTela.adic( txtChaveNFe, 7, 20, 363, 20 );

		pinTela.adic( new JLabelPad( "Tp.NF" ), 373, 0, 40, 20 );
		pinTela.adic( txtTpNF, 373, 20, 40, 20 );

		pinTela.adic( new JLabelPad( "Nº Protocolo NFe" ), 7, 40, 130, 20 );
		pinTela.adic( txtNProtNFe, 7, 60, 130, 20 );

		pinTela.adic( new JLabelPad( "Cód.Doc.Fisc." ), 140, 40, 80, 20 );
		pinTela.adic( txtCodDocFisc, 140, 60, 80, 20 );

		pinTela.adic( new JLabelPad( "Série" ), 223, 40, 57, 20 );
		pinTela.adic( txtSerie, 223, 60, 57, 20 );

		pinTela.adic( new JLabelPad( "Nº Docto" ), 283, 40, 67, 20 );
		pinTela.adic( txtDocto, 283, 60, 67, 20 );

		pinTela.adic( new JLabelPad( "Arquivo XML" ), 7, 80, 400, 20 );
		pinTela.adic( txtArquivoXML, 7, 100, 565, 20 );
				
		/********************************/
		/*** Montando painel Compra*** */
		/*******************************/
				
		pinTela.adic( lbLinha1, 5, 130, 580, 2 );
		
		// Middle block: the purchase found for the XML and its supplier.
		pinTela.adic( new JLabelPad( "Nº Compra" ), 7, 140, 80, 20 );
		pinTela.adic( txtCodCompra, 7, 160, 80, 20 );

		pinTela.adic( new JLabelPad( "Cód.Doc.Fisc." ), 90, 140, 80, 20 );
		pinTela.adic( txtCodDocFiscCompra, 90, 160, 80, 20 );

		pinTela.adic( new JLabelPad( "Série" ), 173, 140, 57, 20 );
		pinTela.adic( txtSerieCompra, 173, 160, 57, 20 );

		pinTela.adic( new JLabelPad( "Nº Docto" ), 233, 140, 67, 20 );
		pinTela.adic( txtDocCompra, 233, 160, 67, 20 );

		pinTela.adic( new JLabelPad( "Vlr.liq.Compra" ), 303, 140, 97, 20 );
		pinTela.adic( txtVlrLiqCompra, 303, 160, 97, 20 );

		pinTela.adic( new JLabelPad( "Dt.Emissão" ), 406, 140, 97, 20 );
		pinTela.adic( txtDtEmitCompra, 406, 160, 97, 20 );

		pinTela.adic( new JLabelPad( "Status" ), 509, 140, 50, 20 );
		pinTela.adic( txtStatusCompra, 509, 160, 50, 20 );

		pinTela.adic( new JLabelPad( "Cód.Fornec." ), 7, 180, 80, 20 );
		pinTela.adic( txtCodFor, 7, 200, 80, 20 );

		pinTela.adic( new JLabelPad( "CNPJ do Fornecedor" ), 90, 180, 170, 20 );
		pinTela.adic( txtCnpjFor, 90, 200, 170, 20 );

		pinTela.adic( new JLabelPad( "Status NFe" ), 263, 180, 110, 20 );
		pinTela.adic( lbStatusNFeCompra, 263, 200, 120, 20 );

		/*******************************/
		/*** Montando painel Venda ***/
		/*******************************/
		
		pinTela.adic( lbLinha2, 5, 230, 580, 2 );
		
		// Bottom block: the sale found for the XML and its client.
		pinTela.adic( new JLabelPad( "Nº Venda" ), 7, 240, 80, 20 );
		pinTela.adic( txtCodVenda, 7, 260, 80, 20 );

		pinTela.adic( new JLabelPad( "Cód.Doc.Fisc." ), 90, 240, 80, 20 );
		pinTela.adic( txtCodDocFiscVenda, 90, 260, 80, 20 );

		pinTela.adic( new JLabelPad( "Série" ), 173, 240, 57, 20 );
		pinTela.adic( txtSerieVenda, 173, 260, 57, 20 );

		pinTela.adic( new JLabelPad( "Nº Docto" ), 233, 240, 67, 20 );
		pinTela.adic( txtDocVenda, 233, 260, 67, 20 );

		pinTela.adic( new JLabelPad( "Vlr.liq.Venda" ), 303, 240, 97, 20 );
		pinTela.adic( txtVlrLiqVenda, 303, 260, 97, 20 );

		pinTela.adic( new JLabelPad( "Dt.Emissão" ), 406, 240, 97, 20 );
		pinTela.adic( txtDtEmitVenda, 406, 260, 97, 20 );

		pinTela.adic( new JLabelPad( "Status" ), 509, 240, 50, 20 );
		pinTela.adic( txtStatusVenda, 509, 260, 50, 20 );

		pinTela.adic( new JLabelPad( "Cód.Cliente" ), 7, 280, 80, 20 );
		pinTela.adic( txtCodCli, 7, 300, 80, 20 );

		pinTela.adic( new JLabelPad( "CNPJ do Cliente" ), 90, 280, 170, 20 );
		pinTela.adic( txtCnpjCli, 90, 300, 170, 20 );

		pinTela.adic( new JLabelPad( "Status NFe" ), 263, 280, 110, 20 );
		pinTela.adic( lbStatusNFeVenda, 263, 300, 120, 20 );

		// The two action buttons sit below the sale block.
		pinTela.adic( btBuscarXML, 7, 340, 130, 30 );
		pinTela.adic( btAtualizar, 140, 340, 130, 30 );		
		
		

		// Badges start hidden; statusNFeCompra and statusNFeVenda show them once a record is
		// loaded.
		lbStatusNFeCompra.setForeground( Color.WHITE );
		lbStatusNFeCompra.setFont( new Font( "Arial", Font.BOLD, 13 ) );
		lbStatusNFeCompra.setOpaque( true );
		lbStatusNFeCompra.setVisible( false );
		lbStatusNFeCompra.getBorder();
		
		lbStatusNFeVenda.setForeground( Color.WHITE );
		lbStatusNFeVenda.setFont( new Font( "Arial", Font.BOLD, 13 ) );
		lbStatusNFeVenda.setOpaque( true );
		lbStatusNFeVenda.setVisible( false );
		lbStatusNFeVenda.getBorder(); 
		
		
		// All three buttons share actionPerformed, which tells them apart by event source.
		btSair.addActionListener( this );
		btBuscarXML.addActionListener( this );
		btAtualizar.addActionListener( this );
		
		// Registering for load events is what makes afterCarrega load the supplier or client and
		// refresh the badges after every carregaDados.
		lcCompra.addCarregaListener( this );
		lcVenda.addCarregaListener( this );
	}
	
	
	
	/**
	 * Opens the chooser, reads and parses the chosen XML, fills the top fields, then looks up and
	 * loads the matching purchase and sale. If the dialog is cancelled, no field changes.
	 */
	public boolean abrirXmlNFe() {
		
		boolean bRet = false;
		try {

			// cria o diretorio caso nao exista
			boolean existe = diretorio.exists();
			// Creates the default folder on first use; a failure here is ignored and the dialog
			// still opens.
			if(!existe){
				try{
					diretorio.mkdirs();
				}catch(Exception e){}
			}

			// A fresh chooser on each call gets the enlarged font and starts at the remembered
			// folder and file.
			fc = new JFileChooser();
			fc.setPreferredSize(new Dimension(900, 650)); 
			setFileChooserFont(fc.getComponents());
			fc.setCurrentDirectory(diretorio);	
			fc.setSelectedFile(fileSelected);
			fc.setFocusable(true);
			int retorno = fc.showOpenDialog( null );
			if ( retorno == JFileChooser.APPROVE_OPTION ) {
				// Remember where the user went so the next open starts there.
				diretorio = fc.getCurrentDirectory();
				fileSelected = fc.getSelectedFile();
				file = fc.getSelectedFile();
				 
				txtArquivoXML.setVlrString( file.toString() );          
				// sXmlNFeProc must hold the file text before obtemDadosNFe runs, because the
				// getters below return what that call parsed.
				sXmlNFeProc = FuncoesNFe400.arqXmlToString( file.toString() );
												
				FuncoesNFe400.obtemDadosNFe( sXmlNFeProc );
				txtChaveNFe.setVlrString( FuncoesNFe400.getchNFe() );
				txtNProtNFe.setVlrString( FuncoesNFe400.getnProt() );
				txtCodDocFisc.setVlrString( FuncoesNFe400.getcoddocfisc() );
				txtSerie.setVlrString( FuncoesNFe400.getserie() );
				txtDocto.setVlrString( FuncoesNFe400.getnNF() );
				
				txtTpNF.setVlrString( FuncoesNFe400.gettpNF() );
				txtDtEmit.setVlrString( FuncoesNFe400.getdEmi() );
				txtDtSaida.setVlrString( FuncoesNFe400.getdSaiEnt() );
				txtHrEmit.setVlrString( FuncoesNFe400.gethEmi() );
				txtHrSaida.setVlrString( FuncoesNFe400.gethSaiEnt() );
			
				// NF-e files without a departure date or time fall back to the emission values. If
				// dSaiEnt is blank, txtDtSaida gets the same date as txtDtEmit, so setDataHora
				// later writes both pairs as emission.
				if ( ( txtDtSaida.getVlrString() == null ) || ( txtDtSaida.getVlrString().equals( "" ) ) ) {
					txtDtSaida.setVlrString( txtDtEmit.getVlrString() );
				}
			
				if ( ( txtHrSaida.getVlrString() == null ) || ( txtHrSaida.getVlrString().equals( "" ) ) ) {
					txtHrSaida.setVlrString( txtHrEmit.getVlrString() );
				}
				
				// The purchase is matched by fiscal document code, series and document number from
				// the XML. Setting the code and calling carregaDados fills all purchase fields and
				// fires afterCarrega.
				txtCodCompra.setVlrInteger( FuncoesCompras.getCodCompraEmissaoPropria( con, 
				                                                                                 txtCodDocFisc.getVlrString(),
				                                                                                 txtSerie.getVlrString(),
				                                                                                 txtDocto.getVlrInteger() ) );
				lcCompra.carregaDados();
								
				// The sale is matched by the same three values, independently of the purchase, so
				// both blocks can end up loaded.
				txtCodVenda.setVlrInteger( FuncoesVendas.getCodVenda( con, 
	                                                                              txtCodDocFisc.getVlrString(),
	                                                                              txtSerie.getVlrString(),
	                                                                              txtDocto.getVlrInteger() ) );

				lcVenda.carregaDados();
			}
		}
		catch ( Exception e ) {
			Funcoes.mensagemErro( null, "Erro - Abrindo o xml da NFe!\n" + e.toString(), true, Aplicativo.con, e );
			e.printStackTrace();
		}

		return bRet;
	}

	/**
	 * Walks the chooser's component tree depth first and sets a 23-point plain font on every
	 * component, containers included. Errors from a single component are swallowed so the walk
	 * continues.
	 */
	public void setFileChooserFont( Component[] comp ) {
		Font font = new Font( null, Font.PLAIN, 23 );
		for ( int x = 0; x < comp.length; x++ ) {
			if ( comp[x] instanceof Container )
				setFileChooserFont( ( ( Container ) comp[x] ).getComponents() );
			try {
				comp[x].setFont( font );
			} catch ( Exception e ) {}
		}
	}
	
	/**
	 * Applies the loaded XML to the sale and then to the purchase. Each block runs only when its
	 * code field is non-empty, so both may run in one click.
	 */
	public boolean atualizar() {
		
		boolean bRet = false;
		try {
			  // A key of any length other than 44 stops the whole update before either record is
			  // touched.
			  if ( ( txtChaveNFe.getVlrString() == null ) 
			       || ( txtChaveNFe.getVlrString().length() != 44 ) ) {
			  	
					Funcoes.mensagemInforma( null, "Chave de Acesso da NFe inválida!" );
					return false;
					
				}
				else if ( ( txtNProtNFe.getVlrString() == null )
									|| ( txtNProtNFe.getVlrString().equals( "" ) ) ) {
					
					Funcoes.mensagemInforma( null, "Nº Protocolo da NFe inválido!" );
					return false;
					
				}			  
			  
			  // An empty sale code means no sale was found or loaded, so the sale block is
			  // skipped.
			  if ( txtCodVenda.getVlrString().length() > 0 ) {
						
						// For a sale, the issuer CNPJ checked against the key is the company
						// branch's own; the purchase block instead checks against the supplier's
						// CNPJ.
						if ( Funcoes.validaChaveNFe( Funcoes.getCNPJFilialSemForm( con ),  
						                             txtSerieVenda.getVlrString().trim(),
						                             txtDocVenda.getVlrInteger(), 
						                             txtChaveNFe.getVlrString().trim(),
						                             null,
						                             true ) ) {

							// Desbloqueia a venda...            
							FuncoesVendas.bloqueioVenda( con, "N",  txtCodVenda.getVlrInteger() );
							
							// Se a chave de acesso estiver diferente...
							if ( txtChaveNFeVenda.getVlrString().equals( txtChaveNFe.getVlrString() ) ) {
								
								Funcoes.mensagemInforma( null, "Chave de Acesso já está correta!" );
								
							}
							else {
								
								if ( Funcoes.mensagemConfirma( this, "Chave de Acesso divergente, deseja corrigir com a chave da NFe baixada?", "N" ) == JOptionPane.YES_OPTION )  {
								  FuncoesVendas.setChaveNFe( con, txtCodVenda.getVlrInteger(), txtChaveNFe.getVlrString() );
								}
								
							}	
							
							// Se o número do protocolo estiver diferente...
							if ( txtNProtNFeVenda.getVlrString().equals( txtNProtNFe.getVlrString() ) ) {
								
								Funcoes.mensagemInforma( null, "Nº do Protocolo já está correta!" );
								
							}
							else {
								
								if ( Funcoes.mensagemConfirma( this, "Nº do Protocolo divergente, deseja corrigir com o Nº do Protocolo da NFe baixada?", "N" ) == JOptionPane.YES_OPTION )  {
								  FuncoesVendas.setNumProtNFe( con, txtCodVenda.getVlrInteger(), txtNProtNFe.getVlrString() );
								}
								
							}
							
							// Atualiza a data/hora de emissão e saída com as da NFe...
							FuncoesVendas.setDataHora( con, 
																					txtCodVenda.getVlrInteger(), 
																          		txtDtEmit.getVlrString(), 
																          		txtHrEmit.getVlrString(),
																	        	txtDtSaida.getVlrString(), 
																        		txtHrSaida.getVlrString() );
							
							// Se o status da NFe estiver diferente de 'C'ancelada...
							if ( !txtStatusNFeVenda.getVlrString().equals( "C" ) ) {
								
							  FuncoesNFe400.setStatusNFe( txtCodVenda.getVlrInteger(), "N", "1" );
								
							}	

							// Bloqueia a venda...            
							FuncoesVendas.bloqueioVenda( con, "S",  txtCodVenda.getVlrInteger() );		
							
							// Salva o xml no repositório...
							String sMesAno = Funcoes.dataMMAAAA( txtDtEmitVenda.getVlrDate() );							
							String arquivoXmlNFe = Aplicativo.pastaXmlProc + "/" + sMesAno + "/" + txtChaveNFe.getVlrString() + "-nfe.xml";
							String arquivoXmlRepNFe = Aplicativo.pastaXmlRepos + "/" + sMesAno + "/" + txtChaveNFe.getVlrString() + "-nfe.xml";
							
							Funcoes.gravaArq( arquivoXmlNFe, sXmlNFeProc );
							Funcoes.gravaArq( arquivoXmlRepNFe, sXmlNFeProc );
								
							// Reloading shows the corrected key and protocol and fires
							// afterCarrega, which repaints the sale badge.
							lcVenda.carregaDados();
							
						}
						else {
							
							// Key validation failed for the sale, so nothing in the sale is
							// changed.
							Funcoes.mensagemErro( this, "Chave da NF-e inválida para Venda!!" );
							
						}					
														
						
				}				
				
				// Purchase block, run after the sale block whatever its outcome.
				if ( txtCodCompra.getVlrString().length() > 0 ) {
					
					
					// Uses the supplier CNPJ loaded by lcFor; if lcFor loaded nothing, this field
					// is empty when validaChaveNFe runs.
					if ( Funcoes.validaChaveNFe( txtCnpjFor.getVlrString(), 
					                             txtSerieCompra.getVlrString().trim(),
									                     txtDocCompra.getVlrInteger(), 
									                     txtChaveNFe.getVlrString().trim(),
									                     null,
									                     true ) ) {

						// Desbloqueia a compra...            
						FuncoesCompras.bloqueioCompra( con, "N",  txtCodCompra.getVlrInteger() );					
	
						// Se a chave de acesso estiver diferente...
						if ( txtChaveNFeCompra.getVlrString().equals( txtChaveNFe.getVlrString() ) ) {
							
							Funcoes.mensagemInforma( null, "Chave de Acesso já está correta!" );
							
						}
						else {
							
							if ( Funcoes.mensagemConfirma( this, "Chave de Acesso divergente, deseja corrigir com a chave da NFe baixada?", "N" ) == JOptionPane.YES_OPTION )  {
							  FuncoesCompras.setChaveNFe( con, txtCodCompra.getVlrInteger(), txtChaveNFe.getVlrString() );
							}
							
						}	
						
				
						// Se o número do protocolo estiver diferente...
						if ( txtNProtNFeCompra.getVlrString().equals( txtNProtNFe.getVlrString() ) ) {
							
							Funcoes.mensagemInforma( null, "Nº do Protocolo já está correta!" );
							
						}
						else {
							
							if ( Funcoes.mensagemConfirma( this, "Nº do Protocolo divergente, deseja corrigir com o Nº do Protocolo da NFe baixada?", "N" ) == JOptionPane.YES_OPTION )  {
							  FuncoesCompras.setNumProtNFe( con, txtCodCompra.getVlrInteger(), txtNProtNFe.getVlrString() );
							}
							
						}					
														
								
						// Se o status da NFe estiver diferente de 'C'ancelada...
						if ( !txtStatusNFeCompra.getVlrString().equals( "C" ) ) {
							
							FuncoesNFe400.setStatusNFe( txtCodCompra.getVlrInteger(), "N", "0" );
								
						}										
	
						// Bloqueia a compra...            
						FuncoesCompras.bloqueioCompra( con, "S",  txtCodCompra.getVlrInteger() );		
							
						// Se compra por emissão própria, salva o xml no repositório...
					  String sMesAno = Funcoes.dataMMAAAA( txtDtEmitCompra.getVlrDate() );
					  
					 					  
					  // XML copies are written for a purchase only when IndEmitCompra, trimmed, is
					  // exactly "0". Any other value, blank included, skips the message and both
					  // file writes.
					  if ( txtIndEmitCompra.getVlrString().trim().equals( "0" ) ) {
					  	
					  	Funcoes.mensagemInforma( this, "NFe de emissão própria." );
						  String arquivoXmlNFe = Aplicativo.pastaXmlProc + "/" + sMesAno + "/" + txtChaveNFe.getVlrString() + "-nfe.xml";
						  String arquivoXmlRepNFe = Aplicativo.pastaXmlRepos + "/" + sMesAno + "/" + txtChaveNFe.getVlrString() + "-nfe.xml";
						  
							Funcoes.gravaArq( arquivoXmlNFe, sXmlNFeProc );
							Funcoes.gravaArq( arquivoXmlRepNFe, sXmlNFeProc );
							
					  }
					  			

						// Reload to refresh the purchase fields and badge through afterCarrega.
						lcCompra.carregaDados();
						
					}
					else {
						
						// Key validation failed for the purchase; no purchase data is changed.
						Funcoes.mensagemErro( this, "Chave da NF-e inválida para Compra!!" );
								
					}				
				
					
				}			  
			  
			 
		}
		catch ( Exception e ) {
			Funcoes.mensagemErro( null, "Erro - Atualizando o documento pelo xml da NFe!\n" + e.toString(), true, Aplicativo.con, e );
			e.printStackTrace();
		}

		return bRet;
		
	}		
	

	/**
	 * Maps the purchase's one-letter NF-e status to the badge text and colour. An empty purchase
	 * code hides the badge. A blank or unrecognised status shows EM DIGITAÇÃO. G, T and EM
	 * DIGITAÇÃO share blue, and V and C share orange, so only the text tells them apart.
	 */
	public void statusNFeCompra() {
		
		// Resets the badge style and hides it when no purchase is loaded, for example after a
		// lookup that found nothing.
		if ( txtCodCompra.getVlrString().length() == 0 ) {
		
			lbStatusNFeCompra.setForeground( Color.WHITE );
			lbStatusNFeCompra.setFont( new Font( "Arial", Font.BOLD, 13 ) );
			lbStatusNFeCompra.setOpaque( true );
			lbStatusNFeCompra.setVisible( false );	
				
		}
		else if ( ( txtStatusNFeCompra.getVlrString().trim().length() > 0 ) && ( txtStatusNFeCompra.getVlrString().trim().equals( "G" ) ) ) { // XML gerado...
			
			lbStatusNFeCompra.setText( " XML GERADO " );
			lbStatusNFeCompra.setBackground( Color.BLUE );
			lbStatusNFeCompra.setVisible( true );		
			
		}
		else if ( ( txtStatusNFeCompra.getVlrString().trim().length() > 0 ) && ( txtStatusNFeCompra.getVlrString().trim().equals( "A" ) ) ) { // XML assinado...

			lbStatusNFeCompra.setText( " XML ASSINADO " );
			lbStatusNFeCompra.setBackground( Color.YELLOW );
			lbStatusNFeCompra.setVisible( true );
			
		}
		else if ( ( txtStatusNFeCompra.getVlrString().trim().length() > 0 ) && ( txtStatusNFeCompra.getVlrString().trim().equals( "V" ) ) ) { // XML validado...
			
			lbStatusNFeCompra.setText( " XML VALIDADO " );
			lbStatusNFeCompra.setBackground( Color.ORANGE );
			lbStatusNFeCompra.setVisible( true );
			
		}		
		else if ( ( txtStatusNFeCompra.getVlrString().trim().length() > 0 ) && ( txtStatusNFeCompra.getVlrString().trim().equals( "E" ) ) ) { // Xml assinado e enviado...
			
			lbStatusNFeCompra.setText( " XML ENVIADO " );
			lbStatusNFeCompra.setBackground( Color.CYAN );
			lbStatusNFeCompra.setVisible( true );
			
		}	
		else if ( ( txtStatusNFeCompra.getVlrString().trim().length() > 0 ) && ( txtStatusNFeCompra.getVlrString().trim().equals( "N" ) ) ) { // NF-e autorizada...
			
			lbStatusNFeCompra.setText( " NFe AUTORIZADA " );
			lbStatusNFeCompra.setBackground( Color.GREEN );
			lbStatusNFeCompra.setVisible( true );
			
		}
		else if ( ( txtStatusNFeCompra.getVlrString().trim().length() > 0 ) && ( txtStatusNFeCompra.getVlrString().trim().equals( "U" ) ) ) { // NF-e não autorizada...
			
			lbStatusNFeCompra.setText( "NFe NÃO AUTORIZADA" );
			lbStatusNFeCompra.setBackground( Color.RED );
			lbStatusNFeCompra.setVisible( true );
			
		}	
		else if ( ( txtStatusNFeCompra.getVlrString().trim().length() > 0 ) && ( txtStatusNFeCompra.getVlrString().trim().equals( "T" ) ) ) { // Txt gerado...
			
			lbStatusNFeCompra.setText( " TXT GERADO " );
			lbStatusNFeCompra.setBackground( Color.BLUE );
			lbStatusNFeCompra.setVisible( true );
			
		}
		else if ( ( txtStatusNFeCompra.getVlrString().trim().length() > 0 ) && ( txtStatusNFeCompra.getVlrString().trim().equals( "C" ) ) ) { // NF-e cancelada...
			
			lbStatusNFeCompra.setText( " NFe CANCELADA " );
			lbStatusNFeCompra.setBackground( Color.ORANGE );
			lbStatusNFeCompra.setVisible( true );
			
		}		
		else {
			
			lbStatusNFeCompra.setText( "  EM DIGITAÇÃO " );
			lbStatusNFeCompra.setBackground( Color.BLUE );
			lbStatusNFeCompra.setVisible( true );
			
		}
		
	}
	
	/**
	 * Same mapping as statusNFeCompra, applied to the sale's status field and badge.
	 */
	public void statusNFeVenda() {
		
		if ( txtCodVenda.getVlrString().length() == 0 ) {
		
		lbStatusNFeVenda.setForeground( Color.WHITE );
			lbStatusNFeVenda.setFont( new Font( "Arial", Font.BOLD, 13 ) );
			lbStatusNFeVenda.setOpaque( true );
			lbStatusNFeVenda.setVisible( false );	
				
		}
		else if ( ( txtStatusNFeVenda.getVlrString().trim().length() > 0 ) && ( txtStatusNFeVenda.getVlrString().trim().equals( "G" ) ) ) { // XML gerado...
			
			lbStatusNFeVenda.setText( " XML GERADO " );
			lbStatusNFeVenda.setBackground( Color.BLUE );
			lbStatusNFeVenda.setVisible( true );		
			
		}
		else if ( ( txtStatusNFeVenda.getVlrString().trim().length() > 0 ) && ( txtStatusNFeVenda.getVlrString().trim().equals( "A" ) ) ) { // XML assinado...

			lbStatusNFeVenda.setText( " XML ASSINADO " );
			lbStatusNFeVenda.setBackground( Color.YELLOW );
			lbStatusNFeVenda.setVisible( true );
			
		}
		else if ( ( txtStatusNFeVenda.getVlrString().trim().length() > 0 ) && ( txtStatusNFeVenda.getVlrString().trim().equals( "V" ) ) ) { // XML validado...
			
			lbStatusNFeVenda.setText( " XML VALIDADO " );
			lbStatusNFeVenda.setBackground( Color.ORANGE );
			lbStatusNFeVenda.setVisible( true );
			
		}		
		else if ( ( txtStatusNFeVenda.getVlrString().trim().length() > 0 ) && ( txtStatusNFeVenda.getVlrString().trim().equals( "E" ) ) ) { // Xml assinado e enviado...
			
			lbStatusNFeVenda.setText( " XML ENVIADO " );
			lbStatusNFeVenda.setBackground( Color.CYAN );
			lbStatusNFeVenda.setVisible( true );
			
		}	
		else if ( ( txtStatusNFeVenda.getVlrString().trim().length() > 0 ) && ( txtStatusNFeVenda.getVlrString().trim().equals( "N" ) ) ) { // NF-e autorizada...
			
			lbStatusNFeVenda.setText( " NFe AUTORIZADA " );
			lbStatusNFeVenda.setBackground( Color.GREEN );
			lbStatusNFeVenda.setVisible( true );
			
		}
		else if ( ( txtStatusNFeVenda.getVlrString().trim().length() > 0 ) && ( txtStatusNFeVenda.getVlrString().trim().equals( "U" ) ) ) { // NF-e não autorizada...
			
			lbStatusNFeVenda.setText( "NFe NÃO AUTORIZADA" );
			lbStatusNFeVenda.setBackground( Color.RED );
			lbStatusNFeVenda.setVisible( true );
			
		}	
		else if ( ( txtStatusNFeVenda.getVlrString().trim().length() > 0 ) && ( txtStatusNFeVenda.getVlrString().trim().equals( "T" ) ) ) { // Txt gerado...
			
			lbStatusNFeVenda.setText( " TXT GERADO " );
			lbStatusNFeVenda.setBackground( Color.BLUE );
			lbStatusNFeVenda.setVisible( true );
			
		}
		else if ( ( txtStatusNFeVenda.getVlrString().trim().length() > 0 ) && ( txtStatusNFeVenda.getVlrString().trim().equals( "C" ) ) ) { // NF-e cancelada...
			
			lbStatusNFeVenda.setText( " NFe CANCELADA " );
			lbStatusNFeVenda.setBackground( Color.ORANGE );
			lbStatusNFeVenda.setVisible( true );
			
		}		
		else {
			
			lbStatusNFeVenda.setText( " EM DIGITAÇÃO " );
			lbStatusNFeVenda.setBackground( Color.BLUE );
			lbStatusNFeVenda.setVisible( true );
			
		}
		
	}	
	
	/**
	 * Lets another screen open this form on a known sale and key without choosing a file. No XML
	 * is read, so sXmlNFeProc and the protocol field keep their previous values. atualizar rejects
	 * an empty protocol, so a file must still be loaded before an update.
	 */
	public void execVenda( int iCodVenda, String sChave ) {
		
		txtCodVenda.setVlrInteger( iCodVenda );
		txtChaveNFeVenda.setVlrString( sChave );
		txtChaveNFe.setVlrString( sChave );
		// Shows a file name built from the key, such as the key followed by .xml, only as a
		// display hint; nothing is read from it.
		txtArquivoXML.setVlrString( sChave + ".xml" );
				
	  lcVenda.carregaDados();
		
	}
	
	/**
	 * Purchase counterpart of execVenda, with the same limits: no file is read and the protocol
	 * field is untouched.
	 */
	public void execCompra( int iCodCompra, String sChave ) {
		
		txtCodCompra.setVlrInteger( iCodCompra );
		txtChaveNFeCompra.setVlrString( sChave );		
		txtChaveNFe.setVlrString( sChave );
		txtArquivoXML.setVlrString( sChave + ".xml" );
		
	  lcCompra.carregaDados();
		
	}

	
	/**
	 * Dispatches the three buttons; the boolean results of abrirXmlNFe and atualizar are not used
	 * here.
	 */
	public void actionPerformed( ActionEvent evt ) {

		if ( evt.getSource() == btSair ) {
			dispose();
		}
		else if ( evt.getSource() == btBuscarXML  ) {
			
			abrirXmlNFe();
			
		}
		else if ( evt.getSource() == btAtualizar  ) {
			
			atualizar();	
			
		}
		
	}

	public void stateChanged( ChangeEvent cevt ) {}

	public void beforeCarrega( CarregaEvent cevt ) {
		
	}
	
	/**
	 * Runs after each lookup load: once the purchase or sale has filled its supplier or client
	 * code, the secondary lookup loads and the badge is repainted. lcFor and lcCli loads do not
	 * match either test, so nothing here repeats for them.
	 */
	public void afterCarrega( CarregaEvent cevt ) {
		
		if ( cevt.getListaCampos() == lcCompra ) {

			lcFor.carregaDados();
			statusNFeCompra();
			
		}

		if ( cevt.getListaCampos() == lcVenda ) {

			lcCli.carregaDados();
			statusNFeVenda();
			
		}			
		
	}	
	
	/**
	 * All four lookups must get the connection before any carregaDados, including the ones
	 * triggered by execVenda, execCompra and abrirXmlNFe.
	 */
	public void setConexao( Connection cn ) {
		
		super.setConexao( cn );

		lcCompra.setConexao( cn );
		lcVenda.setConexao( cn );
		lcFor.setConexao( cn );
		lcCli.setConexao( cn );
		
	}
}
