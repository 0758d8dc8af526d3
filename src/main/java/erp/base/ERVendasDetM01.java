/*
 * A Swing report screen that lists sales item by item for a date range, narrowed by many optional
 * filters, and prints it either as fixed-width text or through a compiled Jasper report. The
 * constructor links each code field to a read-only ListaCampos lookup and lays out the form, and
 * setConexao must pass the connection to those lookups before they can load descriptions. Print
 * and preview both call imprimir, which builds the SQL and the header text from the filled fields
 * and binds parameters in the same order the placeholders were appended. It then passes the open
 * ResultSet to imprimirTexto or imprimirGrafico. A product list table, filled by inserirProduto
 * from lookup loads or a button, becomes an IN filter on the item product code.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.EPrinterJob;
import erp.telas.ERelatorio;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

import net.sf.jasperreports.engine.JasperPrintManager;

import org.freedom.acao.CarregaEvent;
import org.freedom.acao.CarregaListener;
import org.freedom.bmps.Icone;
import org.freedom.componentes.GuardaCampo;
import org.freedom.componentes.ImprimeOS;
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
 * Listens to its own widgets: leaving the start date moves the end date, button clicks go to list
 * editing or printing, and each load of the product-list lookup adds that product to the table.
 */
public class ERVendasDetM01 extends ERelatorio implements FocusListener, ActionListener, CarregaListener {
	private static final long serialVersionUID = 1L;
	private JTabbedPanePad tabPnl = new JTabbedPanePad();
	private JPanelPad pnGeral = new JPanelPad();
	private JPanelPad pnListaProd = new JPanelPad();
	//Campos de filtro

	private JTextFieldPad txtDataini = new JTextFieldPad( 1, 10, 0 );
	private JTextFieldPad txtDatafim = new JTextFieldPad( 1, 10, 0 );
	private JTextFieldPad txtCodTipoMov = new JTextFieldPad( 4, 8, 0 );
	private JTextFieldFK txtDescTipoMov = new JTextFieldFK( 0, 50, 0 );
	private JTextFieldPad txtCodCli = new JTextFieldPad( 0, 8, 0 );
	private JTextFieldFK txtRazCli = new JTextFieldFK( 0, 50, 0 );
	private JTextFieldPad txtCidCli = new JTextFieldPad( 0, 30, 0 );
	private JTextFieldPad txtIdUsu = new JTextFieldPad( 0, 8, 0 );
	private JTextFieldPad txtCodProd = new JTextFieldPad( 0, 8, 0 );
	private JTextFieldFK txtDescProd = new JTextFieldFK( 0, 100, 0 );
	private JTextFieldPad txtCodProdUnit = new JTextFieldPad( 0, 8, 0 );
	private JTextFieldFK txtDescProdUnit = new JTextFieldFK( 0, 50, 0 );
// adicionando para comissionado
	private JTextFieldPad txtCodVend = new JTextFieldPad( 0, 8, 0 );
	private JTextFieldFK txtNomeVend = new JTextFieldFK( 0, 50, 0 );
	private JTextFieldPad txtCodCarga = new JTextFieldPad( 0, 4, 0 );
	private JTextFieldPad txtSerie = new JTextFieldPad( 0, 4, 0 );
	private JTextFieldPad txtCodRota = new JTextFieldPad( 4, 8, 0 );
	private JTextFieldFK txtDescRota = new JTextFieldFK( 0, 40, 0 );
	private JTextFieldPad txtCodDocFisc = new JTextFieldPad( 0, 2, 0 );
	private JTextFieldFK txtDescDocFisc = new JTextFieldFK( 0, 50, 0 );
	private JTextFieldPad txtModDocFisc = new JTextFieldPad( 0, 6, 0 );
	private JTextFieldPad txtCodPais = new JTextFieldPad( 4, 8, 0 ); //Sistema multi pais
	private JTextFieldPad txtSiglaUF = new JTextFieldPad( 0, 2, 0 );
	private JTextFieldFK txtNomeUF = new JTextFieldFK( 0, 80, 0 );
	private JTextFieldPad txtCodMun = new JTextFieldPad( 0, 8, 0 );
	private JTextFieldFK txtDescMun = new JTextFieldFK( 0, 50, 0 );
	private JTextFieldFK txtDDDMun = new JTextFieldFK( 0, 4, 0 );
	/**
	 * Each check box holds "S" when checked and "N" otherwise, and imprimir compares exactly those
	 * strings.
	 */
	private JCheckBoxPad cbVendaCanc = new JCheckBoxPad( "Mostrar Canceladas", "S", "N" );
	private JCheckBoxPad cbVendaDevol = new JCheckBoxPad( "Mostrar Devolvidas", "S", "N" );
	private JCheckBoxPad cbSomenteVendas = new JCheckBoxPad( "Somente Vendas", "S", "N" );
	private JCheckBoxPad cbVendaSubcli = new JCheckBoxPad( "Listar Vendas dos sub-clientes", "S", "N" );
	/**
	 * Chooses the output: "G" sends rows to the Jasper report and "T" to the text printer;
	 * imprimir produces output for these two values only.
	 */
	private JRadioGroup<String, String> rgTipo = null;
	private JRadioGroup<String, String> rgFaturados = null;
	/**
	 * Filter on TM.SOMAVDTIPOMOV: "S" and "N" select one value each, and "A" accepts both.
	 */
	private JRadioGroup<String, String> rgFinanceiro = null;
	/**
	 * Filter on the payment plan's INDFORMAPAG: "0" and "1" add a condition, while "2" adds none,
	 * so every plan passes.
	 */
	private JRadioGroup<String, String> rgIndFormaPag = null;
	
	// Campos para o filtro por lista de produtos
	private JTextFieldPad txtCodProdLista = new JTextFieldPad( 0, 13, 0 );
	private JTextFieldFK txtDescProdLista = new JTextFieldFK( 0, 100, 0 );
	private JTextFieldFK txtRefProdLista = new JTextFieldFK( 0, 20, 0 );
	/**
	 * Holds the products chosen for the IN filter. Column 0 carries the code as a string, which
	 * imprimir binds as one parameter per row and inserirProduto checks for duplicates.
	 */
	private Tabela tabProdutos = new Tabela();
	private JScrollPane scrollProd = new JScrollPane( tabProdutos );
	private JButton btInserirProd = new JButton("Inserir", Icone.novo( "btAdic.gif" ) );
	private JButton btRemoverProd = new JButton("Remover", Icone.novo( "btExcluir.gif" ) );
	private JButton btLimparLista = new JButton("Limpar Lista", Icone.novo( "btNada.gif" ) );

	/**
	 * Each ListaCampos is a read-only lookup that fills the description fields from the code typed
	 * in its key field.
	 */
	private ListaCampos lcCliente = new ListaCampos( this );
	private ListaCampos lcProdUnit = new ListaCampos( this );
	private ListaCampos lcProdLista = new ListaCampos( this );
	private ListaCampos lcVend = new ListaCampos( this );
	private ListaCampos lcMov = new ListaCampos( this, "TM" );
	private ListaCampos lcRota = new ListaCampos( this );
	private ListaCampos lcDocFisc = new ListaCampos( this, "TD" );
	private ListaCampos lcSerie = new ListaCampos( this, "SE" );
	private ListaCampos lcUF = new ListaCampos( this );
	private ListaCampos lcMunic = new ListaCampos( this );

	public ERVendasDetM01() {
		setTitulo("Relatório de Vendas Detalhadas");
		setAtribos( 5, 5, 1050, 520 );
		
		//Elementos de filtro
		Vector<String> vLabs = new Vector<String>();
		// Labels and values are paired by index when a radio group is built, so each label must
		// sit at the same position as its value.
		Vector<String> vVals = new Vector<String>();

		vLabs.addElement( "Gráfico" );
		vLabs.addElement( "Texto" );
		vVals.addElement( "G" );
		vVals.addElement( "T" );
		rgTipo = new JRadioGroup<String, String>( 1, 2, vLabs, vVals );
		rgTipo.setVlrString("G");

		vLabs = new Vector<String>();
		vVals = new Vector<String>();
		vLabs.addElement( "Financeiro" );
		vLabs.addElement( "Não Finaceiro" );
		vLabs.addElement( "Ambos" );
		vVals.addElement( "S" );
		vVals.addElement( "N" );
		vVals.addElement( "A" );
		rgFinanceiro = new JRadioGroup<String, String>( 3, 1, vLabs, vVals );
		// Default "A" keeps both financial and non-financial movement types.
		rgFinanceiro.setVlrString("A");

		vLabs = new Vector<String>();
		vVals = new Vector<String>();
		vLabs.addElement( "A Vista" );
		vLabs.addElement( "A Prazo" );
		vLabs.addElement( "Ambos  " );
		vVals.addElement( "0" );
		vVals.addElement( "1" );
		vVals.addElement( "2" );
		rgIndFormaPag = new JRadioGroup<String, String>( 1, 3, vLabs, vVals );
		// Default "2" applies no payment-plan filter.
		rgIndFormaPag.setVlrString("2");
		

		//ListaCampos
		lcMov.add( new GuardaCampo( txtCodTipoMov, "CodTipoMov", "Cód.Tp.mov.", (byte) 1, false ) );
		lcMov.add( new GuardaCampo( txtDescTipoMov, "DescTipoMov", "Descrição do Tipo de movimento", (byte) -3, false ) );
		lcMov.montaSql( false, "TIPOMOV", "EQ" );
		lcMov.setQueryCommit( false );
		lcMov.setReadOnly( true );
		txtCodTipoMov.setNomeCampo( "CodTipoMov" );
		txtCodTipoMov.setFK( true );
		txtCodTipoMov.setTabelaExterna( lcMov );

		lcCliente.add( new GuardaCampo( txtCodCli, "CodCli", "Cód.Cliente", (byte) 1, false ) );
		lcCliente.add( new GuardaCampo( txtRazCli, "RazCli", "Razão Social do Cliente", (byte) -3, false ) );
		txtCodCli.setTabelaExterna( lcCliente );
		txtCodCli.setNomeCampo( "CodCli" );
		txtCodCli.setFK( true );
		lcCliente.setReadOnly( true );
		lcCliente.montaSql( false, "CLIENTE", "VD" );
		// Only active customers can be found by this lookup, and the product and seller lookups
		// below add the same kind of restriction.
		lcCliente.setWhereAdic( "ATIVOCLI='S'" );

		lcProdUnit.add( new GuardaCampo( txtCodProdUnit, "CodProd", "Cód.Prod.", (byte) 1, false ) );
		lcProdUnit.add( new GuardaCampo( txtDescProdUnit, "DescProd", "Descrição do Produto", (byte) -3, false ) );
		txtCodProdUnit.setTabelaExterna( lcProdUnit );
		txtCodProdUnit.setNomeCampo( "CodProd" );
		txtCodProdUnit.setFK( true );
		lcProdUnit.setReadOnly( true );
		lcProdUnit.montaSql( false, "PRODUTO", "EQ" );
		lcProdUnit.setWhereAdic( "ATIVOPROD='S'" );
		
		lcProdLista.add( new GuardaCampo( txtCodProdLista, "CodProd", "Cód.Prod.", (byte) 1, false ) );
		lcProdLista.add( new GuardaCampo( txtDescProdLista, "DescProd", "Descrição do Produto", (byte) -3, false ) );
		lcProdLista.add( new GuardaCampo( txtRefProdLista, "RefProd", "Referência", (byte) -3, false ) );
		txtCodProdLista.setTabelaExterna( lcProdLista );
		txtCodProdLista.setNomeCampo( "CodProd" );
		txtCodProdLista.setName( "CodProd" );
		txtCodProdLista.setFK( true );
		lcProdLista.setReadOnly( true );
		lcProdLista.montaSql( false, "PRODUTO", "EQ" );
		lcProdLista.setWhereAdic( "ATIVOPROD='S'" );
		// Registering this screen as CarregaListener makes afterCarrega add each product as soon
		// as its lookup loads, without pressing the insert button.
		lcProdLista.addCarregaListener( this );

		lcVend.add( new GuardaCampo( txtCodVend, "CodVend", "Cód.Comiss.", (byte) 1, false ) );
		lcVend.add( new GuardaCampo( txtNomeVend, "NomeVend", "Nome do Comissionado", (byte) -3, false ) );
		txtCodVend.setTabelaExterna( lcVend );
		txtCodVend.setNomeCampo( "CodVend" );
		txtCodVend.setFK( true );
		lcVend.setReadOnly( true );
		lcVend.montaSql( false, "VENDEDOR", "VD" );
		lcVend.setWhereAdic( "ATIVOCOMIS='S'" );


		lcRota.add( new GuardaCampo( txtCodRota, "CodRota", "Cód.Rota", (byte) 1, false ) );
		lcRota.add( new GuardaCampo( txtDescRota, "DescRota", "Descrição da Rota", (byte) -3, false ) );
		lcRota.montaSql( false, "ROTA", "VD" );
		lcRota.setQueryCommit( false );
		lcRota.setReadOnly( true );
		txtCodRota.setTabelaExterna( lcRota );

		lcDocFisc.add( new GuardaCampo( txtCodDocFisc, "CodDocFisc", "Cód.Doc.", (byte) 1, false ) );
		lcDocFisc.add( new GuardaCampo( txtDescDocFisc, "DescDocFisc", "Descrição do Documento fiscal", (byte) -3, false ) );
		lcDocFisc.add( new GuardaCampo( txtModDocFisc, "ModDocFisc", "Modelo", (byte) -3, false ) );
		lcDocFisc.montaSql( false, "TABDOCFISC", "SG" );
		lcDocFisc.setQueryCommit( false );
		lcDocFisc.setReadOnly( true );
		txtCodDocFisc.setNomeCampo( "CodDocFisc" );
		txtCodDocFisc.setFK( true );
		txtCodDocFisc.setTabelaExterna( lcDocFisc );
		txtDescDocFisc.setListaCampos( lcDocFisc );

		lcSerie.add( new GuardaCampo( txtSerie, "Serie", "Série", (byte) 1, false ) );
		lcSerie.montaSql( false, "SERIE", "LF" );
		lcSerie.setQueryCommit( false );
		lcSerie.setReadOnly( true );
		txtSerie.setTabelaExterna( lcSerie );
		txtSerie.setFK( true );

		lcUF.setUsaME( false );
		lcUF.add( new GuardaCampo( txtSiglaUF, "SiglaUF", "Sigla", (byte) 1, false ) );
		lcUF.add( new GuardaCampo( txtNomeUF, "NomeUf", "Nome do Estado", (byte) -3, false ) );
		lcMunic.setDinWhereAdic( "CODPAIS = #S", txtCodPais ); 
		lcUF.montaSql( false, "UF", "SG" );
		lcUF.setQueryCommit( false );
		lcUF.setReadOnly( true );
		txtSiglaUF.setTabelaExterna( lcUF );
		txtSiglaUF.setNomeCampo( "SiglaUF" );
		txtSiglaUF.setFK( true );
		
		txtCodPais.setVlrInteger(1); // Código de país padrão

		lcMunic.setUsaME( false );
		lcMunic.add( new GuardaCampo( txtCodMun, "CodMunic", "Município", (byte) 1, false ) );
		lcMunic.add( new GuardaCampo( txtDescMun, "NomeMunic", "Nome Município", (byte) -3, false ) );
		lcMunic.add( new GuardaCampo( txtDDDMun, "DDDMunic", "DDD Munic.", (byte) -3, false ) );
		// The municipality lookup is narrowed by the current UF sigla, so a municipality code is
		// only found within the state typed in txtSiglaUF.
		lcMunic.setDinWhereAdic( "SIGLAUF = #S", txtSiglaUF ); 
		lcMunic.montaSql( false, "MUNICIPIO", "SG" );
		lcMunic.setQueryCommit( false );
		lcMunic.setReadOnly( true );
		txtCodMun.setTabelaExterna( lcMunic );
		txtCodMun.setNomeCampo( "CodMunic" );
		txtCodMun.setFK( true );

		// Both dates are required, and imprimir also rejects an end date earlier than the start
		// date.
		txtDataini.setRequerido( true );
		txtDatafim.setRequerido( true );

		//Datas
		GregorianCalendar cal = new GregorianCalendar();
		txtDatafim.setVlrDate( cal.getTime() );

		// The default period ends today and starts one month earlier, counted by add on the month
		// field.
		cal.add( GregorianCalendar.MONTH, -1 );
		txtDataini.setVlrDate( cal.getTime() );
		
		// Layout runs after every lookup is configured and before any listener is attached.
		montaTela();
		
		// Tooltips
		btInserirProd.setToolTipText("Inserir Produto da Lista");
		btRemoverProd.setToolTipText("Remover Produto da Lista");
		btLimparLista.setToolTipText("Limpar Lista de Produtos");

		// Only the start date has a focus listener; leaving it moves the end date to the last day
		// of the start date's month.
		txtDataini.addFocusListener( this );
		btImp.addActionListener( this );
		btPrevimp.addActionListener( this );
		btSair.addActionListener( this );
		btInserirProd.addActionListener( this );
		btRemoverProd.addActionListener( this );
		btLimparLista.addActionListener( this );
	}

	/**
	 * Places components at absolute pixel positions in three areas: general filters on the left,
	 * options and check boxes in the middle column, and the product list on the right past a
	 * vertical separator.
	 */
	private void montaTela() {
		// Filtros gerais
		JLabelPad lbLinha = new JLabelPad();
		lbLinha.setBorder( BorderFactory.createEtchedBorder() );
		adic( new JLabelPad( "Período:" ), 7, 5, 100, 20 );
		adic( lbLinha, 60, 15, 210, 2 );
		adic( new JLabelPad( "De:" ), 7, 30, 30, 20 );
		adic( txtDataini, 32, 30, 97, 20 );
		adic( new JLabelPad( "até:" ), 140, 30, 30, 20 );
		adic( txtDatafim, 170, 30, 100, 20 );
		adic( new JLabelPad( "Cód.Tp.mov." ), 7, 60, 80, 20 );
		adic( txtCodTipoMov, 7, 80, 80, 20 );
		adic( new JLabelPad( "Descrição do Tipo de movimento" ), 90, 60, 183, 20 );
		adic( txtDescTipoMov, 90, 80, 183, 20 );
		adic( new JLabelPad( "C.Doc.Fisc." ), 7, 100, 80, 20 );
		adic( txtCodDocFisc, 7, 120, 80, 20 );
		adic( new JLabelPad( "Descrição do Documento fiscal" ), 90, 100, 183, 20 );
		adic( txtDescDocFisc, 90, 120, 183, 20 );
		adic( new JLabelPad( "Cód.Cliente" ), 7, 140, 80, 20 );
		adic( txtCodCli, 7, 160, 80, 20 );
		adic( new JLabelPad( "Razão Social do Cliente" ), 90, 140, 183, 20 );
		adic( txtRazCli, 90, 160, 183, 20 );
		adic( new JLabelPad( "Cód.Prod.(Único)" ), 7, 180, 80, 20 );
		adic( txtCodProdUnit, 7, 200, 80, 20 );
		adic( new JLabelPad( "Descrição do Produto" ), 90, 180, 183, 20 );
		adic( txtDescProdUnit, 90, 200, 183, 20 );
// adicionando dados do comissionado
		adic( new JLabelPad( "Cód.Comiss." ), 7, 220, 80, 20 );
		adic( txtCodVend, 7, 240, 80, 20 );
		adic( new JLabelPad( "Nome do Comissionado" ), 90, 220, 183, 20 );
		adic( txtNomeVend, 90, 240, 183, 20 );
		adic( new JLabelPad( "Cód.Rota" ), 7, 260, 80, 20 );
		adic( txtCodRota, 7, 280, 80, 20 );
		adic( new JLabelPad( "Descrição da Rota" ), 90, 260, 183, 20 );
		adic( txtDescRota, 90, 280, 183, 20 );
		adic( new JLabelPad( "Sigla UF" ), 7, 300, 80, 20 );
		adic( txtSiglaUF, 7, 320, 80, 20 );
		adic( new JLabelPad( "Nome da UF" ), 90, 300, 183, 20 );
		adic( txtNomeUF, 90, 320, 183, 20 );
		adic( new JLabelPad( "Município" ), 7, 340, 80, 20 );
		adic( txtCodMun, 7, 360, 80, 20 );
		adic( new JLabelPad( "Nome do Município" ), 90, 340, 183, 20 );
		adic( txtDescMun, 90, 360, 183, 20 );

		// Coluna 2 dos filtros gerais
		adic( new JLabelPad( "Cidade do Cliente" ), 295, 5, 130, 20 );
		adic( txtCidCli, 295, 25, 130, 20 );
		adic( new JLabelPad( "Usuário" ), 428, 5, 132, 20 );
		adic( txtIdUsu, 428, 25, 132, 20 );

		adic( new JLabelPad( "Série" ), 295, 45, 70, 20 );
		adic( txtSerie, 295, 65, 70, 20 );
	
		adic( new JLabelPad( "Cód.Carga" ), 368, 45, 210, 20 );
		adic( txtCodCarga, 368, 65, 70, 20 );

		adic( rgTipo, 295, 95, 265, 30 );
		adic( rgFinanceiro, 295, 135, 265, 60 );
		adic( rgIndFormaPag, 295, 200, 265, 30 );
		adic( cbVendaSubcli, 295, 235, 200, 20 );
		adic( cbVendaCanc, 295, 255, 230, 20 );
		adic( cbVendaDevol, 295, 275, 200, 20 );
		// By default returned sales are hidden and only sale movement types are listed; cancelled
		// sales follow cbVendaCanc, which is not set here.
		cbVendaDevol.setVlrString( "N" );
		adic( cbSomenteVendas, 295, 295, 200, 20 );
		cbSomenteVendas.setVlrString( "S" );

		// Filtro por lista de produtos
		JLabelPad lbSepV = new JLabelPad();
        lbSepV.setBorder( BorderFactory.createEtchedBorder() );
        adic( lbSepV, 570, 5, 2, 400 );
		
		JLabelPad lbTituloLista = new JLabelPad("Filtro por Lista de Produtos", SwingConstants.CENTER);
		lbTituloLista.setOpaque(true);
		lbTituloLista.setBorder(BorderFactory.createEtchedBorder());
		adic(lbTituloLista, 580, 5, 400, 20);
		
		adic(new JLabelPad("Cód.Prod."), 580, 30, 80, 20);
		adic(txtCodProdLista, 580, 50, 80, 20);
		adic(new JLabelPad("Descrição"), 665, 30, 220, 20);
		adic(txtDescProdLista, 665, 50, 220, 20);
		adic(new JLabelPad("Referência"), 890, 30, 80, 20);
		adic(txtRefProdLista, 890, 50, 80, 20);
		
		adic(btInserirProd, 975, 48, 25, 24);
		
		// Columns are indexed 0 code, 1 description and 2 reference, and imprimir reads index 0.
		// Cells cannot be edited in place, so rows change only through insert, remove and clear.
		tabProdutos.adicColuna("CODIGO");
		tabProdutos.adicColuna("DESCRICAO");
		tabProdutos.adicColuna("REFERÊNCIA");
		tabProdutos.setTamColuna(100, 0);
		tabProdutos.setTamColuna(220, 1);
		tabProdutos.setTamColuna(70, 2);
		tabProdutos.setColunaEditavel(0, false);
		tabProdutos.setColunaEditavel(1, false);
		tabProdutos.setColunaEditavel(2, false);
		adic(scrollProd, 580, 80, 400, 300);
		
		adic(btRemoverProd, 580, 385, 140, 25);
		adic(btLimparLista, 725, 385, 140, 25);
	}

	@ Override
	public void imprimir( boolean bVisualizar ) {
		// The check stops before any query runs; equal dates pass, because before() is false for
		// the same instant.
		if ( txtDatafim.getVlrDate().before( txtDataini.getVlrDate() ) ) {
			Funcoes.mensagemInforma( this, "Data final menor que a data inicial!" );
			return;
		}

		PreparedStatement ps = null;
		ResultSet rs = null;
		StringBuffer sSQL = new StringBuffer();
		StringBuffer sCab = new StringBuffer();
		StringBuffer sTab = new StringBuffer();
		StringBuffer sWhere = new StringBuffer();
		StringBuffer sWhereVendaDev = new StringBuffer();

		// Read once per print from the preferences table; it decides whether each item shows its
		// reference or its code.
		boolean bComRef = comRef();

		try {
			// The graphic header starts with the period, while the text layout prints the period
			// in its own subtitle instead.
			if ( "G".equals( rgTipo.getVlrString() ) ) {
				sCab.append( "PERÍODO: " + txtDataini.getVlrString() + " ATÉ: " + txtDatafim.getVlrString() + "  " );
			}
			
			if (txtCodTipoMov.getVlrInteger() > 0) {
				sWhere.append(" AND V.CODTIPOMOV=" + txtCodTipoMov.getVlrInteger() + " ");
				sCab.append("TIPO MOVTO: " + txtCodTipoMov.getVlrString().trim() + "-" + txtDescTipoMov.getVlrString());
			}

			// The first '?' after the four fixed parameters, bound later as a string.
			if (txtCodDocFisc.getText().trim().length() > 0) {
				sWhere.append("AND V.CODDOCFISC=? ");
				if (sCab.length() > 0)
					sCab.append(" - ");
				sCab.append(" DOC.FISC.: " + txtCodDocFisc.getVlrString() + " - " + txtDescDocFisc.getText().trim());
			}

			// Exclui vendas referenciadas por compras de devolução
			sWhereVendaDev.append("AND V.CODVENDA NOT IN ( SELECT CV.CODVENDAREF FROM CPCOMPRAVENDAREF CV ");
			sWhereVendaDev.append("INNER JOIN CPCOMPRA C ON C.CODEMP=CV.CODEMP AND C.CODFILIAL=CV.CODFILIAL AND C.CODCOMPRA=CV.CODCOMPRA ");
			sWhereVendaDev.append("INNER JOIN EQTIPOMOV TMC ON TMC.CODEMP=C.CODEMPTM AND TMC.CODFILIAL=C.CODFILIALTM AND TMC.CODTIPOMOV=C.CODTIPOMOV ");
			sWhereVendaDev.append("WHERE TMC.TIPOMOV = 'DV' ) ");
			
			// The devolution subquery is added only when returned sales are to be hidden. It
			// excludes any sale referenced by a purchase whose movement type is 'DV'.
			if( cbVendaDevol.getVlrString().equals("N") )	{
				sWhere.append( sWhereVendaDev.toString() );
			}

			// Restricts the rows to movement types VD, VE and VT.
			if( cbSomenteVendas.getVlrString().equals("S") ) {
			  sWhere.append( "AND TM.TIPOMOV IN ('VD','VE','VT') "); 
			}
		
			// Each choice except "A" also adds its name to the header. With "A", rows still need
			// SOMAVDTIPOMOV to be 'S' or 'N', so a movement type with any other value, or with
			// none, is left out.
			if ( rgFinanceiro.getVlrString().equals("S") ) {
				sWhere.append( " AND TM.SOMAVDTIPOMOV='S' " );
				if ( sCab.length() > 0 ) {
					sCab.append( " - " );
				}
				sCab.append( "FINANCEIRO" );
			} 
			else if ( rgFinanceiro.getVlrString().equals("N") ) {
				sWhere.append( " AND TM.SOMAVDTIPOMOV='N' " );
				if ( sCab.length() > 0 ) {
					sCab.append( " - " );
				}
				sCab.append( "NAO FINANCEIRO" );
			}
			else if ( rgFinanceiro.getVlrString().equals("A")) {
				sWhere.append( " AND TM.SOMAVDTIPOMOV IN ('S','N') " );
			}


			// Value "2" falls through both branches and adds neither a condition nor header text.
			if( rgIndFormaPag.getVlrString().equals("0") ) {
				sWhere.append( "AND PP.INDFORMAPAG='0' ");
				sCab.append( " - PLANOS PAGTO: A VISTA  ");
			}
			else if( rgIndFormaPag.getVlrString().equals("1") ) {
				sWhere.append( "AND PP.INDFORMAPAG='1' ");
				sCab.append( " - PLANOS PAGTO: A PRAZO  ");
			}

			if ( cbVendaCanc.getVlrString().equals("N") ) {
				sWhere.append( " AND NOT SUBSTR(V.STATUSVENDA,1,1)='C' " );
			}
			
			// Only a code above 0 adds the customer filter.
			if (txtCodCli.getVlrInteger() > 0) {

				if (sCab.length() > 0) {
					sCab.append(" - ");
				}
				// With sub-customers listed, the match is on C.CODPESQ instead of C.CODCLI, so
				// sales of every customer whose CODPESQ equals the chosen code are included.
				if (cbVendaSubcli.getVlrString().equals("S")) {
					sWhere.append(" AND C.CODPESQ="+txtCodCli.getVlrInteger()+" ");
					sCab.append("CLIENTE PRINC.: ");
				} else {
					sWhere.append(" AND C.CODCLI="+txtCodCli.getVlrInteger()+" ");
					sCab.append("CLIENTE: ");
				}
				sCab.append(txtRazCli.getVlrString());
			}

			
			if ( txtCodProdUnit.getVlrInteger() > 0 ) {
				sWhere.append(" AND IT.CODPROD="+txtCodProdUnit.getVlrInteger()+" ");
				if (sCab.length() > 0) {
					sCab.append(" - ");
				}
				sCab.append("PRODUTO: ");
				sCab.append(txtDescProdUnit.getVlrString());
			}
			
			// Example: three rows in the list produce " AND IT.CODPROD IN (?,?,?) ", one '?' per
			// row with a comma after each one except the last (i < 2). An empty list adds nothing,
			// so no empty IN clause is built.
			if ( tabProdutos.getNumLinhas() > 0 ) {
				// Um parâmetro por produto da lista na cláusula IN
				StringBuilder sbProd = new StringBuilder();
				sbProd.append(" AND IT.CODPROD IN (");
				
				for (int i=0; i<tabProdutos.getNumLinhas(); i++ ) {
					sbProd.append("?");
					if (i < tabProdutos.getNumLinhas() - 1) {
						sbProd.append(",");
					}
				}
				
				sbProd.append(") ");
				sWhere.append(sbProd.toString());
				
				if (sCab.length() > 0) {
					sCab.append(" - ");
				}
				sCab.append("LISTA DE PRODUTOS SELECIONADOS");
			}
			
			if (txtCodVend.getText().trim().length() > 0) {
				// Three placeholders, bound later as seller code, seller filial and company, in
				// that order.
				sWhere.append("AND V.CODVEND=? AND V.CODFILIALVD=? AND V.CODEMPVD=? ");
				if (sCab.length() > 0)
					sCab.append(" - ");
				sCab.append(" COMISS.: " + txtCodVend.getVlrString() + " - " + txtNomeVend.getText().trim());
			}

			// UF and municipality codes are bound as strings.
			if (txtSiglaUF.getVlrString().length() > 0) {// Estado
				sWhere.append(" AND C.SIGLAUF=? ");
				if (sCab.toString().length() > 0) {
					sCab.append(" - ");
				}
				sCab.append("UF: "
						+ txtSiglaUF.getVlrString().trim() + "-" + txtNomeUF.getVlrString());
			}
			
			if (txtCodMun.getVlrString().length() > 0) {// Municipio
				sWhere.append(" AND C.CODMUNIC=? ");
				if (sCab.toString().length() > 0) {
					sCab.append(" - ");
				}
				sCab.append("Município: "
						+ txtCodMun.getVlrString().trim() + "-" + txtDescMun.getVlrString());
			}

			// The city text is matched exactly as trimmed, and its header part always starts with
			// a separator.
			if (txtCidCli.getText().trim().length() > 0) {
				sWhere.append(" AND C.CIDCLI=? ");
				sCab.append(" - CID.: ");
				sCab.append(txtCidCli.getVlrString());
			}

			if (txtIdUsu.getText().trim().length() > 0) {
				sWhere.append(" AND V.IDUSUINS=? ");

				if (sCab.length() > 0)
					sCab.append(" - ");
				
				sCab.append(" USU.: ");
				sCab.append(txtIdUsu.getVlrString().trim().toUpperCase());
			}

			if (txtCodCarga.getText().trim().length() > 0) {
				sWhere.append("AND V.CODCARGA=? ");
				if (sCab.length() > 0)
					sCab.append(" - ");
				sCab.append(" CARGA: ");
				sCab.append(txtCodCarga.getVlrString().trim().toUpperCase());
			}
			
			if (txtSerie.getText().trim().length() > 0) {
				sWhere.append( "AND V.SERIE=? ");
				if (sCab.length() > 0) sCab.append( " - ");
				sCab.append( " SERIE:  ");
				sCab.append( txtSerie.getVlrString().trim().toUpperCase() );
			}
			
			
			// The route filter adds VDROTA and VDITROTA to the FROM list and links the route's
			// items to the customer's municipality. Its three placeholders are the last ones
			// bound.
			if (txtCodRota.getText().trim().length() > 0) {
				sTab.append(", VDROTA R, VDITROTA ITR ");

				sWhere.append("AND R.CODEMP=? AND R.CODFILIAL=? AND R.CODROTA=? ");
				sWhere.append("AND ITR.CODEMP=C.CODEMP AND ITR.CODFILIAL=C.CODFILIAL AND ITR.CODMUNIC=C.CODMUNIC ");
				sWhere.append("AND R.CODEMP=ITR.CODEMP AND R.CODFILIAL=ITR.CODFILIAL AND R.CODROTA=ITR.CODROTA ");
				if (sCab.length() > 0)
					sCab.append(" - ");
				sCab.append(" ROTA: ");
				sCab.append(txtCodRota.getVlrString().trim() + " - " + txtDescRota.getText().trim());
			}

			// Each row is one sale item joined to its sale, payment plan, customer, product and
			// movement type. Budget and municipality are LEFT JOINs, so items without them still
			// appear, with null CODORC and NOMEMUNIC.
			sSQL.append( "SELECT V.CODVENDA, VO.CODORC, V.SERIE, V.DOCVENDA, V.DTEMITVENDA, V.DTSAIDAVENDA, PP.DESCPLANOPAG, V.CODCLI, " );
			sSQL.append( "C.RAZCLI, V.VLRDESCVENDA, V.VLRLIQVENDA, IT.CODPROD, IT.REFPROD, P.DESCPROD, IT.CODLOTE, " );
			sSQL.append( "IT.QTDITVENDA, IT.PRECOITVENDA, IT.VLRDESCITVENDA, IT.VLRLIQITVENDA, IT.FLAGENTREGA, P.PESOBRUTPROD, P.PESOLIQPROD, " );
			sSQL.append( "M.NOMEMUNIC " );
			sSQL.append( "FROM VDVENDA V " );
			sSQL.append( sTab.toString() );
			sSQL.append( "INNER JOIN FNPLANOPAG PP ON PP.CODEMP=V.CODEMPPG AND PP.CODFILIAL=V.CODFILIAL AND PP.CODPLANOPAG=V.CODPLANOPAG " );
			sSQL.append( "INNER JOIN VDCLIENTE C ON C.CODEMP=V.CODEMPCL AND C.CODFILIAL=V.CODFILIALCL AND C.CODCLI=V.CODCLI " );
			sSQL.append( "INNER JOIN VDITVENDA IT ON IT.CODEMP=V.CODEMP AND IT.CODFILIAL=V.CODFILIAL AND IT.CODVENDA=V.CODVENDA AND IT.TIPOVENDA=V.TIPOVENDA " );
			sSQL.append( "INNER JOIN EQPRODUTO P ON P.CODEMP=IT.CODEMPPD AND P.CODFILIAL=IT.CODFILIALPD AND P.CODPROD=IT.CODPROD " );
			sSQL.append( "INNER JOIN EQTIPOMOV TM ON TM.CODEMP=V.CODEMPTM AND TM.CODFILIAL=V.CODFILIALTM AND TM.CODTIPOMOV=V.CODTIPOMOV " );
			sSQL.append( "LEFT JOIN VDVENDAORC VO ON VO.CODEMP=IT.CODEMP AND VO.CODFILIAL=IT.CODFILIAL AND VO.CODVENDA=IT.CODVENDA AND VO.CODITVENDA=IT.CODITVENDA AND VO.TIPOVENDA=IT.TIPOVENDA " );
			sSQL.append( "LEFT JOIN SGMUNICIPIO M ON ( M.CODMUNIC=C.CODMUNIC AND M.CODPAIS=C.CODPAIS AND M.SIGLAUF=C.SIGLAUF ) ");
			// Rows whose status starts with 'C' are excluded here unless cancelled sales are to be
			// shown.
			sSQL.append( "WHERE V.DTEMITVENDA BETWEEN ? AND ? AND V.CODEMP=? AND V.CODFILIAL=? " );
			if ( cbVendaCanc.getVlrString().equals("N") ) {
				sSQL.append( "AND SUBSTRING(V.STATUSVENDA FROM 1 FOR 1) <> 'C' " );
			}
			sSQL.append( sWhere.toString() );

			// Ordering by CODVENDA first keeps all items of a sale together, which imprimirTexto
			// needs to detect where one sale ends and print its totals.
			sSQL.append( "ORDER BY V.CODVENDA, IT.CODITVENDA, V.DTEMITVENDA " );
			// ind holds the next parameter index. The bind blocks below follow the append order of
			// sWhere: fiscal document, product list, seller, UF, municipality, city, user, load,
			// series, route.
			int ind = 1;
			ps = con.prepareStatement( sSQL.toString() );
			ps.setDate( ind++, Funcoes.dateToSQLDate( txtDataini.getVlrDate() ) );
			ps.setDate( ind++, Funcoes.dateToSQLDate( txtDatafim.getVlrDate() ) );
			ps.setInt( ind++, Aplicativo.iCodEmp );
			// The filial for VDVENDA comes from ListaCampos, not from a screen field.
			ps.setInt( ind++, ListaCampos.getMasterFilial( "VDVENDA" ) );
			if (txtCodDocFisc.getText().trim().length() > 0) {
				ps.setString(ind++, txtCodDocFisc.getVlrString());// Documeto Fiscal
			}
			// One string per product-list row, matching the number of '?' built for the IN clause.
			for (int i = 0; i < tabProdutos.getNumLinhas(); i++) {
				ps.setString(ind++, (String) tabProdutos.getValor(i, 0));
			}
			if (txtCodVend.getText().trim().length() > 0) {
				ps.setInt(ind++, txtCodVend.getVlrInteger());
				ps.setInt(ind++, ListaCampos.getMasterFilial("VDVENDEDOR"));
				ps.setInt(ind++, Aplicativo.iCodEmp);
			}

			if (txtSiglaUF.getVlrString().length() > 0) {
				ps.setString(ind++, txtSiglaUF.getVlrString());
			}

			if (txtCodMun.getVlrString().length() > 0) {
				ps.setString(ind++, txtCodMun.getVlrString());
			}

			if (txtCidCli.getText().trim().length() > 0) {
				ps.setString(ind++, txtCidCli.getVlrString().trim());
			}

			if (txtIdUsu.getText().trim().length() > 0) {
				ps.setString(ind++, txtIdUsu.getVlrString().trim().toUpperCase());
			}

			// The load code is bound as an integer, although the field is tested as text.
			if (txtCodCarga.getText().trim().length() > 0) {
				ps.setInt(ind++, txtCodCarga.getVlrInteger());
			}
			
			
			if (txtSerie.getText().trim().length() > 0) {
				ps.setString(ind++, txtSerie.getVlrString());
			}
			
			if (txtCodRota.getText().trim().length() > 0) {
				// Rota
				ps.setInt(ind++, Aplicativo.iCodEmp);
				ps.setInt(ind++, ListaCampos.getMasterFilial("VDROTA"));
				ps.setInt(ind++, txtCodRota.getVlrInteger());
			}

			rs = ps.executeQuery();

			// The chosen method consumes the open ResultSet, which is closed here only after that
			// method returns.
			if ( "T".equals( rgTipo.getVlrString() ) ) {
				imprimirTexto( bVisualizar, rs, sCab.toString(), bComRef );
			}
			else if ( "G".equals( rgTipo.getVlrString() ) ) {
				imprimirGrafico( bVisualizar, rs, sCab.toString(), bComRef );
			}

			rs.close();
			ps.close();
			// Commits when autocommit is off, ending the read transaction opened by the query.
			if ( !con.getAutoCommit() ) {
				con.commit();
			}
		} catch ( Exception err ) {
			Funcoes.mensagemErro( this, "Erro ao montar relatório!" + err.getMessage(), true, con, err );
			err.printStackTrace();
		}
	}

	/**
	 * Prints a boxed listing 136 columns wide. Each sale gets a header, a column title row and one
	 * line per item, a totals line when the next sale starts, and a grand total at the end.
	 * Per-sale sums (bQtd, bVlrDesc, bVlrLiq, bPesoVenda) reset at each sale header, while the
	 * *Tot sums run across the whole result.
	 */
	private void imprimirTexto(boolean bVisualizar, ResultSet rs, String sCab, boolean bComRef) {
		// Rules are 133 characters, so '|' plus a rule plus '|' spans columns 0 to 134, and a
		// closing '|' is printed at column 135.
		String sLinFina = Funcoes.replicate("-", 133);
		String sLinDupla = Funcoes.replicate("=", 133);
		BigDecimal bVlrDesc = new BigDecimal(0);
		BigDecimal bVlrLiq = new BigDecimal(0);
		BigDecimal bVlrLiqItens = new BigDecimal(0);
		BigDecimal bPesoItem = new BigDecimal(0);
		BigDecimal bPesoVenda = new BigDecimal(0);
		BigDecimal bVlrDescTot = new BigDecimal(0);
		BigDecimal bVlrLiqTot = new BigDecimal(0);
		BigDecimal bVlrLiqTotItens = new BigDecimal(0);
		BigDecimal bPesoTot = new BigDecimal(0);
		BigDecimal bQtd = new BigDecimal(0);
		BigDecimal bQtdTot = new BigDecimal(0);
		ImprimeOS imp = null;
		int linPag = 0;
		// 0 means no sale has been seen yet, so the first row prints a sale header without closing
		// any totals.
		int iCodVendaAnt = 0;
		boolean montou = false;

		try {
			imp = new ImprimeOS("", con);
			// One line is held back from the printer's page length, and the break test below
			// compares against linPag-1.
			linPag = imp.verifLinPag() - 1;
			imp.montaCab();
			imp.setTitulo("Relatório de Vendas Detalhadas");
			imp.addSubTitulo("RELATORIO DE VENDAS DETALHADAS   -   PERIODO DE :"+ txtDataini.getVlrString() + " Até: "+ txtDatafim.getVlrString() );
			imp.addSubTitulo( sCab );
			imp.limpaPags();

			while (rs.next()) {
				montou = true;

				// Near the page end a bottom border is printed, the page count raised and the page
				// ejected. The header block below runs whenever pRow() is 0.
				if (imp.pRow() >= linPag-1) {
					imp.pulaLinha(1, imp.comprimido());
					imp.say(0, "+" + sLinFina + "+");
					imp.incPags();
					imp.eject();
				}

				if (imp.pRow() == 0) {
					imp.impCab(136, true);
					imp.pulaLinha(0, imp.comprimido());
					imp.say(0, "|" + sLinFina + "|");

				}

				// A change of CodVenda marks a new sale, which works because the query orders rows
				// by sale.
				if (iCodVendaAnt != rs.getInt("CodVenda")) {
					if (iCodVendaAnt != 0) {
						imp.pulaLinha(1, imp.comprimido());
						imp.say(0, "|" + sLinDupla + "|");
						// imprime totais da venda anterior
						imp.pulaLinha(1, imp.comprimido());
						imp.say(0,"|");
						imp.say(2,"Peso Liquido: ");
						imp.say(16, Funcoes.strDecimalToStrCurrency(10, Aplicativo.casasDec, String.valueOf(bPesoVenda.setScale(Aplicativo.casasDec, BigDecimal.ROUND_HALF_UP))));
						imp.say(44," Totais da venda: ");
						imp.say(66, "|" + Funcoes.strDecimalToStrCurrency(12, Aplicativo.casasDec, String.valueOf(bQtd.setScale(Aplicativo.casasDec, BigDecimal.ROUND_HALF_UP))));
						imp.say(79, "|");
						imp.say(94,"|" + Funcoes.strDecimalToStrCurrency(10, Aplicativo.casasDecFin, String.valueOf(bVlrDesc.setScale(Aplicativo.casasDecFin,BigDecimal.ROUND_HALF_UP))));
						imp.say(106,"| " + Funcoes.strDecimalToStrCurrency(12, Aplicativo.casasDecFin, String.valueOf(bVlrLiq.setScale(Aplicativo.casasDecFin,BigDecimal.ROUND_HALF_UP))));
						imp.say(121,"|");
						imp.say(135, "|");

						imp.pulaLinha(1, imp.comprimido());
						imp.say(0, "|" + sLinDupla + "|");
						// bVlrLiq holds the sale's own VLRLIQVENDA, so the grand total adds it
						// once per sale, not once per item.
						bVlrLiqTot = bVlrLiqTot.add(bVlrLiq.setScale(Aplicativo.casasDecFin, BigDecimal.ROUND_HALF_UP));
					}

					imp.pulaLinha(1, imp.comprimido());
					imp.say(0, "| Venda: ");
					imp.say(10, Funcoes.strZero(rs.getString("CodVenda"), 8));
					imp.say(21, "Ser: ");
					imp.say(26, rs.getString("Serie"));
					imp.say(33, "Doc: ");
					imp.say(38, Funcoes.strZero(rs.getString("DocVenda"), 8));
					imp.say(48, "Emissão: ");
					imp.say(57, Funcoes.sqlDateToStrDate(rs.getDate("DtEmitVenda")));
					imp.say(70, "Saida: ");
					imp.say(77, Funcoes.sqlDateToStrDate(rs.getDate("DtSaidaVenda")));
					imp.say(90, "Plano Pagto.: ");
					imp.say(104, Funcoes.copy(rs.getString("DescPlanoPag"), 30));
					imp.say(135, "|");

					imp.pulaLinha(1, imp.comprimido());
					imp.say(0, "| Cliente: ");
					imp.say(11, rs.getInt("CodCli") + " - " + rs.getString("RazCli"));
					imp.say(135, "|");
					
					imp.pulaLinha(1, imp.comprimido());
					imp.say(0, "|" + sLinFina + "|");
					imp.pulaLinha(1, imp.comprimido());
					imp.say(0, "| Cod/Ref");
					imp.say(16, "| Descrição");
					imp.say(54, "| Lote");
					imp.say(69, "| Quant.");
					imp.say(79,"| Preco");
					imp.say(94,"| Vlr.Desc.");
					imp.say(106,"|  Vlr.Liquido");
					imp.say(121, "| Orcam.");
					imp.say(130, "|Ent.");
					imp.say(135, "|");
					imp.pulaLinha(1, imp.comprimido());
					imp.say(imp.pRow(), 0, "|" + sLinFina + "|");
					// Reset after the header, so the new sale's first item starts its sums from
					// zero.
					bVlrDesc = new BigDecimal(0);
					bVlrLiq = new BigDecimal(0);
					bQtd = new BigDecimal(0);
					bPesoVenda = new BigDecimal(0);
				}

				imp.pulaLinha(1, imp.comprimido());
				// bComRef chooses between product reference and product code for the first column.
				imp.say(0, "| " + (bComRef ? rs.getString("RefProd") : rs.getString("CodProd")));
				imp.say(16, "| " + Funcoes.copy(rs.getString("DescProd"), 34));
				imp.say(54, "| " + Funcoes.copy(rs.getString("CodLote"), 13));
				imp.say(69, "|" + Funcoes.strDecimalToStrCurrency(9, Aplicativo.casasDec, String.valueOf(rs.getBigDecimal("QtdItVenda").setScale(Aplicativo.casasDec, BigDecimal.ROUND_HALF_UP))));
				imp.say(79, "| " + Funcoes.strDecimalToStrCurrency(12, Aplicativo.casasDecFin,String.valueOf(rs.getBigDecimal("PrecoItVenda"))));
				imp.say(94, "|" + Funcoes.strDecimalToStrCurrency(10, Aplicativo.casasDecFin,String.valueOf(rs.getBigDecimal("VlrDescItVenda"))));
				imp.say(106, "| " + Funcoes.strDecimalToStrCurrency(12, Aplicativo.casasDecFin, String.valueOf(rs.getBigDecimal("VlrLiqItVenda"))));
				imp.say(121, "| " + (rs.getString("CodOrc") != null ? rs.getString("CodOrc") : ""));
				imp.say(130, "| " + (rs.getString("FLAGENTREGA") != null ? rs.getString("FLAGENTREGA") : ""));
				imp.say(135, "|");

				if (rs.getBigDecimal("QtdItVenda") != null ) {
					bQtd = bQtd.add(rs.getBigDecimal("QtdItVenda").setScale(Aplicativo.casasDec, BigDecimal.ROUND_HALF_UP));
					bQtdTot = bQtdTot.add(rs.getBigDecimal("QtdItVenda").setScale(Aplicativo.casasDec, BigDecimal.ROUND_HALF_UP));
				}
				if (rs.getBigDecimal("VlrLiqItVenda") != null ) {
				   bVlrLiqItens = bVlrLiqItens.add(rs.getBigDecimal("VlrLiqItVenda").setScale(Aplicativo.casasDecFin, BigDecimal.ROUND_HALF_UP)); 
				   bVlrLiqTotItens = bVlrLiqTotItens.add(rs.getBigDecimal("VlrLiqItVenda").setScale(Aplicativo.casasDecFin, BigDecimal.ROUND_HALF_UP));
				}
				// bVlrLiq is replaced, not summed, since every item row of a sale carries the same
				// sale-level net value. Example: a sale with net 100 and two items leaves bVlrLiq
				// at 100.
				if (rs.getBigDecimal("VlrLiqVenda") != null ) {
				   bVlrLiq = rs.getBigDecimal("VlrLiqVenda");
				}
				if (rs.getBigDecimal("VlrDescItVenda") != null ) {
				   bVlrDesc = bVlrDesc.add(rs.getBigDecimal("VlrDescItVenda").setScale(Aplicativo.casasDecFin, BigDecimal.ROUND_HALF_UP));
				   bVlrDescTot = bVlrDescTot.add(rs.getBigDecimal("VlrDescItVenda").setScale(Aplicativo.casasDecFin, BigDecimal.ROUND_HALF_UP));
				}
				// Item weight is the quantity rounded to casasDec times the product's net weight,
				// then rounded to casasDecFin for the sale and overall sums. Example with both
				// scales at 2: quantity 2.5 and weight 1.2 give 3.00.
				if ( rs.getBigDecimal("PesoLiqProd") != null ) {				
				  bPesoItem = rs.getBigDecimal("QtdItVenda").setScale(Aplicativo.casasDec,BigDecimal.ROUND_HALF_UP).multiply(rs.getBigDecimal("PesoLiqProd"));
				  bPesoVenda = bPesoVenda.add(bPesoItem.setScale(Aplicativo.casasDecFin, BigDecimal.ROUND_HALF_UP) );
				  bPesoTot = bPesoTot.add(bPesoItem.setScale(Aplicativo.casasDecFin, BigDecimal.ROUND_HALF_UP));
				}
				 
				// Stored after the item is handled, so the next row can detect a change of sale.
				iCodVendaAnt=rs.getInt("CodVenda");
			}

			  
			// montou is true only when at least one row was read; with an empty result only the
			// eject and the preview or print run.
			if (montou) {
				imp.pulaLinha(1, imp.comprimido());
				imp.say(0, "|" + sLinDupla + "|");
				// imprime totais da última venda
				imp.pulaLinha(1, imp.comprimido());
				imp.say(0,"|");
				imp.say(2,"Peso Liquido: ");
				imp.say(16, Funcoes.strDecimalToStrCurrency(10, Aplicativo.casasDec, String.valueOf(bPesoVenda.setScale(Aplicativo.casasDec, BigDecimal.ROUND_HALF_UP))));
				imp.say(44," Totais da venda: ");
				imp.say(66, "|" + Funcoes.strDecimalToStrCurrency(12, Aplicativo.casasDec, String.valueOf(bQtd.setScale(Aplicativo.casasDec, BigDecimal.ROUND_HALF_UP))));
				imp.say(79, "|");
				imp.say(94,"|" + Funcoes.strDecimalToStrCurrency(10, Aplicativo.casasDecFin, String.valueOf(bVlrDesc.setScale(Aplicativo.casasDecFin,BigDecimal.ROUND_HALF_UP))));
				imp.say(106,"| " + Funcoes.strDecimalToStrCurrency(12, Aplicativo.casasDecFin, String.valueOf(bVlrLiq.setScale(Aplicativo.casasDecFin,BigDecimal.ROUND_HALF_UP))));
				imp.say(121,"|");
				imp.say(135, "|");

				imp.pulaLinha(1, imp.comprimido());
				imp.say(0, "|" + sLinDupla + "|");
				
				imp.pulaLinha(1, imp.comprimido());
				imp.say(0, "|" + sLinDupla + "|");
				// The last sale's net value is added here, because no later sale started its
				// totals block.
				bVlrLiqTot = bVlrLiqTot.add(bVlrLiq.setScale(Aplicativo.casasDecFin, BigDecimal.ROUND_HALF_UP));
				
				// imprime totais gerais
				imp.pulaLinha(1, imp.comprimido());
				imp.say(0,"|");
				imp.say(2,"Peso Liquido Total: ");
				imp.say(22, Funcoes.strDecimalToStrCurrency(10, Aplicativo.casasDec, String.valueOf(bPesoTot.setScale(Aplicativo.casasDec, BigDecimal.ROUND_HALF_UP))));
				imp.say(44," TOTAL GERAL : ");
				imp.say(66, "|" + Funcoes.strDecimalToStrCurrency(12, Aplicativo.casasDec, String.valueOf(bQtdTot.setScale(Aplicativo.casasDec, BigDecimal.ROUND_HALF_UP))));
				imp.say(79, "|");
				imp.say(94,"|" + Funcoes.strDecimalToStrCurrency(11, Aplicativo.casasDecFin, String.valueOf(bVlrDescTot.setScale(Aplicativo.casasDecFin,BigDecimal.ROUND_HALF_UP))));
				imp.say(106,"|" + Funcoes.strDecimalToStrCurrency(14, Aplicativo.casasDecFin, String.valueOf(bVlrLiqTot.setScale(Aplicativo.casasDecFin,BigDecimal.ROUND_HALF_UP))));
				imp.say(121,"|");
				imp.say(135, "|");

				imp.pulaLinha(1, imp.comprimido());
				imp.say(0, "+" + sLinDupla + "+");
			}

			imp.eject();
			imp.fechaGravacao();

			if (bVisualizar) {
				imp.preview(this);
			} else {
				imp.print();
			}
		} catch (Exception err) {
			Funcoes.mensagemErro(this, "Erro ao montar relatório!" + err.getMessage(), true, con, err);
			err.printStackTrace();
		}
	}

	/**
	 * Passes the open ResultSet and header text to EPrinterJob with the compiled
	 * RVendasDetalhadas.jasper; the only extra report parameter is COMREF, "S" or "N". Preview
	 * shows the dialog, and otherwise JasperPrintManager prints the filled report with its print
	 * dialog shown.
	 */
	public void imprimirGrafico( boolean bVisualizar, ResultSet rs, String sCab, boolean bComRef ) {
		HashMap<String, Object> hParam = new HashMap<String, Object>();
		
		hParam.put( "COMREF", bComRef ? "S" : "N" );

		EPrinterJob dlGr = new EPrinterJob( "/erp/relatorios/saidas/RVendasDetalhadas.jasper", "Vendas Detalhadas", sCab, rs, hParam, this );

		if ( bVisualizar ) {
			dlGr.setVisible( true );
		}
		else {
			try {
				JasperPrintManager.printReport( dlGr.getRelatorio(), true );
			} catch ( Exception err ) {
				Funcoes.mensagemErro( this, "Erro na impressão de relatório de Vendas detalhadas!" + err.getMessage(), true, con, err );
			}
		}
	}

	/**
	 * Returns true only when SGPREFERE1 has a row for the company and its filial and USAREFPROD,
	 * trimmed, equals "S". No row gives false, and an SQL error gives false after it is reported
	 * to the user.
	 */
	private boolean comRef() {
		boolean bRetorno = false;
		String sSQL = "SELECT USAREFPROD FROM SGPREFERE1 WHERE CODEMP=? AND CODFILIAL=?";
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = con.prepareStatement( sSQL );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "SGPREFERE1" ) );
			rs = ps.executeQuery();
			if ( rs.next() ) {
				if ( rs.getString( "UsaRefProd" ).trim().equals( "S" ) ) {
					bRetorno = true;
				}
			}
			// Commits when autocommit is off, ending the read transaction.
			if ( !con.getAutoCommit() ) {
				con.commit();
			}
		} catch ( SQLException err ) {
			Funcoes.mensagemErro( this, "Erro ao carregar a tabela PREFERE1!\n" + err.getMessage(), true, con, err );
		} finally {
			ps = null;
			rs = null;
			sSQL = null;
		}
		
		return bRetorno;
	}
	
	/******************************
	 * Métodos de eventos padrão  *
	 ******************************/
	
	public void setConexao( Connection cn ) {
		// Every lookup gets a connection here, so it can load descriptions when a code is typed.
		super.setConexao( cn );
		lcProdUnit.setConexao( cn );
		lcProdLista.setConexao( cn );
		lcCliente.setConexao( cn );
		lcVend.setConexao( cn );
		lcMov.setConexao( cn );
		lcRota.setConexao( cn );
		lcDocFisc.setConexao( cn );
		lcSerie.setConexao( con );
		lcUF.setConexao( con );
		lcMunic.setConexao( con );
	}
	
	public void focusGained( FocusEvent evt ) { }
	
	/**
	 * Leaving the start date sets the end date to the last day of the start date's month. Example:
	 * a start on day 10 of a 30-day month gives an end on day 30 of that month, and
	 * getActualMaximum also follows February's length in leap years.
	 */
	public void focusLost( FocusEvent fevt ) {
		if ( fevt.getSource() == txtDataini ) {
			GregorianCalendar cDataFim = new GregorianCalendar();
			cDataFim.setTime( txtDataini.getVlrDate() );
			cDataFim.set( GregorianCalendar.DAY_OF_MONTH, cDataFim.getActualMaximum( GregorianCalendar.DAY_OF_MONTH ) );
			txtDatafim.setVlrDate( cDataFim.getTime() );
		}
	}
	
	/**
	 * Dispatches by event source; preview passes true to imprimir and print passes false.
	 */
	public void actionPerformed( ActionEvent evt ) {
		if ( evt.getSource() == btInserirProd ) {
			inserirProduto();
		}
		else if ( evt.getSource() == btRemoverProd ) {
			removerProduto();
		}
		else if ( evt.getSource() == btLimparLista ) {
			limparListaProdutos();
		}
		else if ( evt.getSource() == btImp ) {
			imprimir( false );
		}
		else if ( evt.getSource() == btPrevimp ) {
			imprimir( true );
		}
	}

	/**
	 * Any load of the product-list lookup inserts the product at once, the same as pressing the
	 * insert button.
	 */
	public void afterCarrega( CarregaEvent cevt ) {
		if ( cevt.getListaCampos() == lcProdLista ) {
			inserirProduto();
		}
	}

	public void beforeCarrega( CarregaEvent cevt ) {
	}

/**
 * Método para adicionar um novo produto à lista de produtos do relatório.
 */
private void inserirProduto() {
    // Verifica se o campo de código do produto na lista não está vazio
    if (txtCodProdLista.getVlrString().isEmpty()) {
        return;
    }
    
    // Pega os valores dos campos
    String cod = txtCodProdLista.getVlrString();
    String desc = txtDescProdLista.getVlrString();
    String ref = txtRefProdLista.getVlrString();
    
    // Verifica se o produto já está na lista para evitar duplicidade
    for (int i = 0; i < tabProdutos.getNumLinhas(); i++) {
        // When the code matches a listed row, the entry fields are cleared and focus returns
        // without adding a row.
        if (tabProdutos.getValor(i, 0).equals(cod)) {
            Funcoes.mensagemInforma(this, "Produto já está na lista!");
            txtCodProdLista.setVlrString("");
            txtDescProdLista.setVlrString("");
            txtRefProdLista.setVlrString("");
            txtCodProdLista.requestFocus();
            return;
        }
    }
    
    // Adiciona o produto à tabela
    tabProdutos.adicLinha(new Object[]{
        txtCodProdLista.getVlrString().trim(),
        txtDescProdLista.getVlrString().trim(),
        txtRefProdLista.getVlrString().trim()
    });
    
    // Atualiza a tabela
    tabProdutos.repaint();
    scrollProd.repaint();
    
    // Limpa os campos para o próximo produto
    txtCodProdLista.setVlrString("");
    txtDescProdLista.setVlrString("");
    txtRefProdLista.setVlrString("");
    txtCodProdLista.requestFocus();
}

   /**
    * Método para remover o produto selecionado da lista.
    */
   private void removerProduto() {
       // Only a non-negative index is deleted, so a negative value from getLinhaSel leaves the
       // list unchanged.
       int linha = tabProdutos.getLinhaSel();
       if (linha >= 0) {
           tabProdutos.delLinha(linha);
       }
   }

   /**
    * Método para limpar toda a lista de produtos.
    */
   private void limparListaProdutos() {
       // Emptying the table also removes the IN filter, since imprimir adds it only when rows
       // exist.
       tabProdutos.limpa();
   }
}
