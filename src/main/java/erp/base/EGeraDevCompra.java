/*
 * Builds a screen that turns an existing purchase into a return sale, carrying over the purchase
 * items the user keeps checked. Choosing a purchase code loads the purchase header through
 * lcCompra, and afterCarrega then loads the supplier, movement type, matching client and default
 * commissioned seller, and fills the item grid. gerarDevolucao creates the sale header and one
 * sale item per checked row through stored procedures, then runs the sales tax and total
 * recalculations in order. fechaDevolucao then opens the closing dialog. setConexao must run
 * before the screen is used: it hands the connection to every lookup and then loads the default
 * return movement type and series from preferences.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.funcoes.FuncoesClientes;
import erp.funcoes.FuncoesCompras;
import erp.funcoes.FuncoesVendas;
import erp.telas.Aplicativo;
import erp.telas.EFilho;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;

import org.freedom.acao.CarregaEvent;
import org.freedom.acao.CarregaListener;
import org.freedom.bmps.Icone;
import org.freedom.componentes.GuardaCampo;
import org.freedom.componentes.JLabelPad;
import org.freedom.componentes.JPanelPad;
import org.freedom.componentes.JTextFieldFK;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;
import org.freedom.componentes.Tabela;

/**
 * Serves as the ActionListener for all five buttons and as the CarregaListener for lcCompra and
 * lcSerie, so both callbacks branch on the event source.
 */
public class EGeraDevCompra extends EFilho implements ActionListener, CarregaListener {

	private static final long serialVersionUID = 1L;

	/**
	 * The only purchase field the user types. The other top-row purchase fields are filled when
	 * lcCompra loads and are disabled in montaSql's caller.
	 */
	private JTextFieldPad txtCodCompra = new JTextFieldPad( 4, 8, 0 );

	private JTextFieldPad txtCodTipoMov = new JTextFieldPad( 4, 8, 0 );

	private JTextFieldFK txtDescTipoMov = new JTextFieldFK( 0, 50, 0 );

	private JTextFieldPad txtSerieCompra = new JTextFieldPad( 0, 4, 0 );

	private JTextFieldPad txtDocCompra = new JTextFieldPad( 4, 8, 0 );

	private JTextFieldPad txtCodFor = new JTextFieldPad( 4, 8, 0 );

	private JTextFieldFK txtRazFor = new JTextFieldFK( 0, 50, 0 );
	
	private JTextFieldFK txtCnpjFor = new JTextFieldFK( 0, 14, 0 );

	private JTextFieldPad txtDtEntCompra = new JTextFieldPad( 1, 10, 0 );

	private JTextFieldPad txtDtEmitCompra = new JTextFieldPad( 1, 10, 0 );

	private JTextFieldPad txtVlrLiqCompra = new JTextFieldPad( 8, 15, Aplicativo.casasDecFin );

	private JTextFieldPad txtVlrProdCompra = new JTextFieldPad( 8, 15, Aplicativo.casasDecFin );

	/**
	 * Return movement type. Loading it through lcTipoMovDev also fills txtCodDocFisc and
	 * txtCodSerie, which the series lookup then depends on.
	 */
	private JTextFieldPad txtCodTipoMovDev = new JTextFieldPad( 4, 8, 0 );
	
	private JTextFieldFK txtDescTipoMovDev = new JTextFieldFK( 0, 50, 0 );
	
	private JTextFieldPad txtCodCli = new JTextFieldPad( 4, 8, 0 );
	
	private JTextFieldFK txtRazCli = new JTextFieldFK( 0, 50, 0 );
	
	/**
	 * Fiscal document code taken from the return movement type. It filters lcSerie and is sent as
	 * the last header procedure argument.
	 */
	private JTextFieldFK txtCodDocFisc = new JTextFieldFK( 0, 2, 0 );
	
	private JTextFieldPad txtCodSerie = new JTextFieldPad( 0, 4, 0 );
	
	/**
	 * Holds the series' current document number plus one after lcSerie loads, and is sent to the
	 * header procedure as the document number of the return.
	 */
	private JTextFieldPad txtDocVenda = new JTextFieldPad( 4, 8, 0 );
	
	private JTextFieldPad txtCodVend = new JTextFieldPad( 4, 8, 0 );
	
	private JTextFieldFK txtNomeVend = new JTextFieldFK( 0, 40, 0 );

	private JButton btBusca = new JButton( Icone.novo( "btPesquisa.gif" ) );
	
	private JButton btGerar = new JButton( "Gerar", Icone.novo( "btProcessos.gif" ) );
	
	private Tabela tab = new Tabela();

	private JScrollPane spnTab = new JScrollPane( tab );

	private JButton btSelecNada = new JButton( Icone.novo( "btCancelar.gif" ) );

	private JButton btSair = new JButton( "Sair", Icone.novo( "btSair.gif" ) );

	private JButton btSelecTudo = new JButton( Icone.novo( "btOk.gif" ) );

	private ListaCampos lcCompra = new ListaCampos( this );
	
	private ListaCampos lcFor = new ListaCampos( this );
	
	private ListaCampos lcCli = new ListaCampos( this );
	
	private ListaCampos lcTipoMov = new ListaCampos( this );
	
	private ListaCampos lcTipoMovDev = new ListaCampos( this );
	
	private ListaCampos lcVend = new ListaCampos( this );
	
	private ListaCampos lcSerie = new ListaCampos( this );

	/**
	 * Only builds the layout and wiring here. No database access is possible yet, because the
	 * connection arrives later in setConexao.
	 */
	public EGeraDevCompra() {

		super( false );

		montaTela();

	}

	private void montaTela() {

		setTitulo( "Devolução/Estorno a partir de Compra" );
		
		setAtribos( 50, 25, 710, 550 );

		btSelecTudo.setToolTipText( "Selecionar todos" );
		btSelecNada.setToolTipText( "Desmarcar todos" );
		btGerar.setToolTipText( "Gerar" );
		btBusca.setToolTipText( "Busca Cliente a partir do Fornecedor" );

		lcCompra.add( new GuardaCampo( txtCodCompra, "CodCompra", "Cód.Compra", (byte) 1, null, false ) );
		lcCompra.add( new GuardaCampo( txtCodTipoMov, "CodTipoMov", "Cód.Tp.mov.", (byte) -3, null, false ) );
		lcCompra.add( new GuardaCampo( txtCodFor, "CodFor", "Cód.Fornec.", (byte) -3, null, false ) );
		lcCompra.add( new GuardaCampo( txtDtEmitCompra, "DtEmitCompra", "Data emissão", (byte) -3, null, false ) );
		lcCompra.add( new GuardaCampo( txtDtEntCompra, "DtEntCompra", "Data entrada", (byte) -3, null, false ) );
		lcCompra.add( new GuardaCampo( txtSerieCompra, "Serie", "Série", (byte) -3, null, false ) );
		lcCompra.add( new GuardaCampo( txtDocCompra, "DocCompra", "Documento", (byte) -3, null, false ) );
		lcCompra.add( new GuardaCampo( txtVlrProdCompra, "VlrProdCompra", "Vlr.Prod.Compra", (byte) -3, null, false ) );
		lcCompra.add( new GuardaCampo( txtVlrLiqCompra, "VlrLiqCompra", "Vlr.Liq.Compra", (byte) -3, null, false ) );
		// The purchase lookup is read-only, so this screen never writes the purchase header back.
		lcCompra.montaSql( false, "COMPRA", "CP" );
		lcCompra.setReadOnly( true );
		// Makes the purchase code a foreign-key field backed by lcCompra, so a chosen code loads
		// the whole header and fires afterCarrega.
		txtCodCompra.setTabelaExterna( lcCompra );
		txtCodCompra.setFK( true );
		txtCodCompra.setNomeCampo( "CodCompra" );
		
		// txtCodFor is shared with lcCompra: the purchase load fills the code, and afterCarrega
		// then loads lcFor from it to get the name and the CNPJ used for the client match.
		lcFor.add( new GuardaCampo( txtCodFor, "CodFor", "Cód.Fornec.", (byte) 1, txtRazFor, false) );
		lcFor.add( new GuardaCampo( txtRazFor, "RazFor", "Descrição do Fornecedor", (byte) -3, false) );
		lcFor.add( new GuardaCampo( txtCnpjFor, "CnpjFor", "CNPJ", (byte) -3, false) );
		lcFor.montaSql( false, "FORNECED", "CP" );
		lcFor.setReadOnly( true );
		txtCodFor.setPK( true);
		txtCodFor.setTabelaExterna(lcFor);
		txtCodFor.setListaCampos(lcFor);
		txtCodFor.setNomeCampo("CodFor");
		
		lcTipoMov.add( new GuardaCampo( txtCodTipoMov, "CodTipoMov", "Cód.Tp.mov.", (byte) 1, txtDescTipoMov, false ) );
		lcTipoMov.add( new GuardaCampo( txtDescTipoMov, "DescTipoMov", "Descrição do Tipo movimento", (byte) -3, false) );
		lcTipoMov.montaSql( false, "TIPOMOV", "EQ" );
		lcTipoMov.setReadOnly( true );
		txtCodTipoMov.setPK( true);
		txtCodTipoMov.setTabelaExterna(lcTipoMov);
		txtCodTipoMov.setListaCampos(lcTipoMov);
		txtCodTipoMov.setNomeCampo("CodTipoMov");
		
		// Besides the description, this lookup copies the movement type's fiscal document code and
		// series into the fields used by lcSerie.
		lcTipoMovDev.add( new GuardaCampo( txtCodTipoMovDev, "CodTipoMov", "Cód.Tp.mov.", (byte) 1, txtDescTipoMovDev, false ) );
		lcTipoMovDev.add( new GuardaCampo( txtDescTipoMovDev, "DescTipoMov", "Descrição do Tipo movimento", (byte) -3, false) );
		lcTipoMovDev.add( new GuardaCampo( txtCodDocFisc, "CodDocFisc", "Cód.Doc.Fisc.", (byte) -3, false) );
		lcTipoMovDev.add( new GuardaCampo( txtCodSerie, "Serie", "Série", (byte) -3, false) );
		lcTipoMovDev.montaSql( false, "TIPOMOV", "EQ" );
		// Limits the return movement types to rows whose ESTIPOMOV is 'S' and TIPOMOV is 'DV'.
		lcTipoMovDev.setWhereAdic( " ESTIPOMOV='S' AND TIPOMOV='DV' " );
		lcTipoMovDev.setReadOnly( true );
		txtCodTipoMovDev.setPK( true);
		txtCodTipoMovDev.setTabelaExterna(lcTipoMovDev);
		txtCodTipoMovDev.setListaCampos(lcTipoMovDev);
		txtCodTipoMovDev.setNomeCampo("CodTipoMov");
		
		lcCli.add( new GuardaCampo( txtCodCli, "CodCli", "Cód.Cliente", (byte) 1, txtRazCli, false) );
		lcCli.add( new GuardaCampo( txtRazCli, "RazCli", "Razão Social do Cliente", (byte) -3, false) );
		// Only clients with ATIVOCLI 'S' and NEGATCLI null or 'N' can be loaded.
		lcCli.setWhereAdic( "ATIVOCLI='S' AND ( NEGATCLI IS NULL OR NEGATCLI = 'N' ) " );
		lcCli.montaSql( false, "CLIENTE", "VD" );
		lcCli.setReadOnly( true );
		txtCodCli.setPK( true);
		txtCodCli.setTabelaExterna(lcCli);
		txtCodCli.setListaCampos(lcCli);
		txtCodCli.setNomeCampo("CodCli");
		
		lcVend.add( new GuardaCampo( txtCodVend, "CodVend", "Cód.Comiss.", (byte) 1, txtNomeVend, false) );
		lcVend.add( new GuardaCampo( txtNomeVend, "NomeVend", "Nome do Comissionado", (byte) -3, false) );
		lcVend.setWhereAdic( "ATIVOCOMIS='S'" );
		lcVend.montaSql( false, "VENDEDOR", "VD" );
		lcVend.setReadOnly( true );
		txtCodVend.setPK( true);
		txtCodVend.setTabelaExterna(lcVend);
		txtCodVend.setListaCampos(lcVend);
		txtCodVend.setNomeCampo("CodVend");
		
		lcSerie.add( new GuardaCampo( txtCodSerie, "Serie", "Série", (byte) 1, false) );
		lcSerie.add( new GuardaCampo( txtDocVenda, "DocSerie", "Nº Docto atual", (byte) -3, false) );
		// Ties the series filter to the current value of txtCodDocFisc, so the return movement
		// type has to be loaded before the series lookup gives the right rows.
		lcSerie.setDinWhereAdic( "CODDOCFISC = #S", txtCodDocFisc );
		lcSerie.montaSql( false, "SERIE", "LF" );
		lcSerie.setQueryCommit( false );
		lcSerie.setReadOnly( true );
		txtCodSerie.setTabelaExterna(lcSerie);
		

		Container c = getContentPane();
		c.setLayout( new BorderLayout() );

		JPanelPad pinTop = new JPanelPad( 600, 182 );
		JPanelPad pinRod = new JPanelPad( 600, 50 );

		pinTop.adic( new JLabelPad( "Cód.Compra" ), 7, 0, 90, 20 );
		pinTop.adic( txtCodCompra, 7, 20, 90, 20 );

		pinTop.adic( new JLabelPad( "Cód.Tp.mov." ), 100, 0, 87, 20 );
		pinTop.adic( txtCodTipoMov, 100, 20, 87, 20 );

		pinTop.adic( new JLabelPad( "Descrição do Tipo de movimento da Compra" ), 190, 0, 247, 20 );
		pinTop.adic( txtDescTipoMov, 190, 20, 247, 20 );

		pinTop.adic( new JLabelPad( "Série" ), 440, 0, 77, 20 );
		pinTop.adic( txtSerieCompra, 440, 20, 77, 20 );

		pinTop.adic( new JLabelPad( "Nº Docto" ), 520, 0, 77, 20 );
		pinTop.adic( txtDocCompra, 520, 20, 77, 20 );
		
		pinTop.adic( new JLabelPad( "Data Emissão" ), 600, 0, 90, 20 );
		pinTop.adic( txtDtEmitCompra, 600, 20, 90, 20 );

		pinTop.adic( new JLabelPad( "Data Entrada" ), 7, 40, 90, 20 );
		pinTop.adic( txtDtEntCompra, 7, 60, 90, 20 );

		pinTop.adic( new JLabelPad( "Cod.Fornec." ), 100, 40, 87, 20 );
		pinTop.adic( txtCodFor, 100, 60, 87, 20 );

		pinTop.adic( new JLabelPad( "Razão Social do Fornecedor" ), 190, 40, 294, 20 );
		pinTop.adic( txtRazFor, 190, 60, 294, 20 );

		pinTop.adic( new JLabelPad( "Vlr.Prod.Compra" ), 487, 40, 100, 20 );
		pinTop.adic( txtVlrProdCompra, 487, 60, 100, 20 );
		
		pinTop.adic( new JLabelPad( "Vlr.Liq.Compra" ), 590, 40, 100, 20 );
		pinTop.adic( txtVlrLiqCompra, 590, 60, 100, 20 );
		
		JLabelPad separacao = new JLabelPad();
		separacao.setBorder( BorderFactory.createEtchedBorder() );
		
		pinTop.adic( separacao, 7, 87, 683, 2 );
		
		pinTop.adic( new JLabelPad("Cód.Cliente"), 7, 90, 80, 20 );
		pinTop.adic( txtCodCli, 7, 110, 80, 20 );
		
		pinTop.adic( new JLabelPad("Razão Social do Cliente"), 90, 90, 267, 20 );
		pinTop.adic( txtRazCli, 90, 110, 267, 20 );
		
		pinTop.adic( btBusca, 360, 105, 30, 30 );
		
		pinTop.adic( new JLabelPad("Cód.Comis."), 393, 90, 77, 20 );
		pinTop.adic( txtCodVend, 393, 110, 77, 20 );
		
		pinTop.adic( new JLabelPad("Nome do Comissionado"), 473, 90, 217, 20 );
		pinTop.adic( txtNomeVend, 473, 110, 217, 20 );
		
		pinTop.adic( new JLabelPad("Tipo mov.dev."), 7, 130, 80, 20 );
		pinTop.adic( txtCodTipoMovDev, 7, 150, 80, 20 );
		
		pinTop.adic( new JLabelPad("Desc. Tipo de movimento para devolução"), 90, 130, 247, 20 );
		pinTop.adic( txtDescTipoMovDev, 90, 150, 247, 20 );
		
		pinTop.adic( new JLabelPad("Série dev."), 340, 130, 77, 20 );
		pinTop.adic( txtCodSerie, 340, 150, 77, 20 );
		
		pinTop.adic( new JLabelPad("Nº Docto dev."), 420, 130, 92, 20 );
		pinTop.adic( txtDocVenda, 420, 150, 92, 20 );
		
		pinTop.adic( btSelecTudo, 520,145,37,30 );
		pinTop.adic( btSelecNada, 560,145,37,30 );
		pinTop.adic( btGerar, 600, 145, 90, 30 );

		pinRod.adic( btSair, 600, 10, 90, 30 );

		c.add( pinTop, BorderLayout.NORTH );
		c.add( pinRod, BorderLayout.SOUTH );
		c.add( spnTab, BorderLayout.CENTER );

		// Column order is relied on elsewhere: gerarDevolucao reads the selection Boolean from
		// index 0 and the purchase item code as an Integer from index 1.
		tab.adicColuna( "" );
		tab.adicColuna( "Item" );
		tab.adicColuna( "Cod.Prod." );
		tab.adicColuna( "Descrição do Produto" );
		tab.adicColuna( "CFOP" );
		tab.adicColuna( "Quantidade" );
		tab.adicColuna( "Preço Unitário" );
		tab.adicColuna( "Vlr.Produtos" );
		tab.adicColuna( "Vlr.Desconto" );
		tab.adicColuna( "Aliquota ICMS" );
		tab.adicColuna( "Vlr.Base ICMS" );
		tab.adicColuna( "Valor ICMS" );
		tab.adicColuna( "Valor Líquido" );

		tab.setTamColuna( 30, 0 );
		tab.setTamColuna( 40, 1 );
		tab.setTamColuna( 80, 2 );
		tab.setTamColuna( 250, 3 );
		tab.setTamColuna( 50, 4 );
		tab.setTamColuna( 90, 5 );
		tab.setTamColuna( 90, 6 );
		tab.setTamColuna( 90, 7 );
		tab.setTamColuna( 90, 8 );
		tab.setTamColuna( 90, 9 );
		tab.setTamColuna( 90, 10 );
		tab.setTamColuna( 90, 11 );
		tab.setTamColuna( 90, 12 );

		// Column 0 is marked editable so each item's checkbox can be toggled.
		tab.setColunaEditavel( 0, true );
		
		btBusca.addActionListener( this );
		btSelecTudo.addActionListener( this );
		btSelecNada.addActionListener( this );
		btSair.addActionListener( this );
		btGerar.addActionListener( this );
		// lcCompra's load is what drives the rest of the screen through afterCarrega.
		lcCompra.addCarregaListener( this );

		// These fields only display values copied from the loaded purchase.
		txtCodTipoMov.setAtivo( false );
		txtSerieCompra.setAtivo( false );
		txtDocCompra.setAtivo( false );
		txtVlrProdCompra.setAtivo( false );
		txtVlrLiqCompra.setAtivo( false );
		txtCodFor.setAtivo( false );
		txtDtEntCompra.setAtivo( false );
		txtDtEmitCompra.setAtivo( false );
		txtCodCompra.setRequerido( true );
		txtCodTipoMovDev.setRequerido( true );
		txtCodCli.setRequerido( true );
		txtCodSerie.setRequerido( true );
		// Listening to lcSerie lets afterCarrega advance the document number each time a series
		// loads.
		lcSerie.addCarregaListener( this );
	}

	private void buscaItens() {

		StringBuilder sSql = new StringBuilder();
		
		// A blank purchase code just empties the grid, so stale items from a previous purchase
		// never remain.
		if ( txtCodCompra.getVlrString().trim().equals("") ) {
			tab.limpa();
			return;
		}
		try {
			tab.limpa();

			sSql.delete( 0, sSql.length() );
			sSql.append( "SELECT IT.CODITCOMPRA,IT.CODPROD,P.DESCPROD,IT.CODNAT,IT.QTDITCOMPRA," );
			sSql.append( "IT.PRECOITCOMPRA,IT.VLRPRODITCOMPRA,IT.VLRDESCITCOMPRA,IT.PERCICMSITCOMPRA," );
			sSql.append( "IT.VLRBASEICMSITCOMPRA,IT.VLRICMSITCOMPRA,IT.VLRLIQITCOMPRA " );
			sSql.append( "FROM CPITCOMPRA IT, EQPRODUTO P " );
			sSql.append( "WHERE IT.CODCOMPRA = ? AND IT.CODFILIAL = ? AND IT.CODEMP = ? " );
			sSql.append( "AND IT.CODPROD = P.CODPROD AND IT.CODFILIALPD = P.CODFILIAL AND IT.CODEMPPD = P.CODEMP " );
			
			PreparedStatement ps = con.prepareStatement( sSql.toString() );

			// Binds the purchase code, the purchase branch and the company, matching the three
			// filters in the WHERE clause.
			ps.setInt( 1, txtCodCompra.getVlrInteger() );
			ps.setInt( 2, ListaCampos.getMasterFilial( "CPCOMPRA" ) );
			ps.setInt( 3, Aplicativo.iCodEmp );
			ResultSet rs = ps.executeQuery();
			
			Vector<Object> vLinha;

			for ( int i=0; rs.next(); i++ ) {
				vLinha = new Vector<Object>();
				// Every item starts checked, so by default the whole purchase is returned.
				vLinha.add( new Boolean(true) );
				vLinha.add( rs.getInt( "CODITCOMPRA" ) );
				vLinha.add( rs.getInt( "CODPROD" ) );
				vLinha.add( rs.getString( "DESCPROD" ).trim() );
				vLinha.add( rs.getString( "CODNAT" ) );
				// Quantity is rounded half-up to 3 decimals and the money and percentage columns
				// to 2. For example, 2.3455 becomes 2.346 and 10.005 becomes 10.01. A NULL numeric
				// column gives a null BigDecimal, and the setScale call then throws, which lands
				// in the generic catch below.
				vLinha.add( Funcoes.strDecimalToStrCurrency( 10, 3, "" + rs.getBigDecimal( "QTDITCOMPRA" ).setScale( 3, BigDecimal.ROUND_HALF_UP ) ) );
				vLinha.add( Funcoes.strDecimalToStrCurrency( 10, 2, "" + rs.getBigDecimal( "PRECOITCOMPRA" ).setScale( 2, BigDecimal.ROUND_HALF_UP ) ) );
				vLinha.add( Funcoes.strDecimalToStrCurrency( 10, 2, "" + rs.getBigDecimal( "VLRPRODITCOMPRA" ).setScale( 2, BigDecimal.ROUND_HALF_UP ) ) );
				vLinha.add( Funcoes.strDecimalToStrCurrency( 10, 2, "" + rs.getBigDecimal( "VLRDESCITCOMPRA" ).setScale( 2, BigDecimal.ROUND_HALF_UP ) ) );
				vLinha.add( Funcoes.strDecimalToStrCurrency( 10, 2, "" + rs.getBigDecimal( "PERCICMSITCOMPRA" ).setScale( 2, BigDecimal.ROUND_HALF_UP ) ) );
				vLinha.add( Funcoes.strDecimalToStrCurrency( 10, 2, "" + rs.getBigDecimal( "VLRBASEICMSITCOMPRA" ).setScale( 2, BigDecimal.ROUND_HALF_UP ) ) );
				vLinha.add( Funcoes.strDecimalToStrCurrency( 10, 2, "" + rs.getBigDecimal( "VLRICMSITCOMPRA" ).setScale( 2, BigDecimal.ROUND_HALF_UP ) ) );
				vLinha.add( Funcoes.strDecimalToStrCurrency( 10, 2, "" + rs.getBigDecimal( "VLRLIQITCOMPRA" ).setScale( 2, BigDecimal.ROUND_HALF_UP ) ) );
				tab.adicLinha(vLinha);
				
			}
	
			ps.close();
		} catch ( SQLException err ) {
			// On any failure the error is shown, and the grid keeps whatever rows were added
			// before the failure.
			Funcoes.mensagemErro( this, "Erro na consulta!" + err.getMessage(), true, con, err );
		} catch ( Exception err ) {
			Funcoes.mensagemErro( this, "Erro na consulta!" + err.getMessage(), true, con, err );
		}
	}

	public void actionPerformed( ActionEvent evt ) {

		if ( evt.getSource() == btSair ) {
			dispose();
		}
		else if ( evt.getSource() == btBusca ) {
			if ( txtCodCli.getVlrString().equals( "" ) ) {
				buscaCliFor();
			}
			else {
				Funcoes.mensagemInforma( this, "O Cliente já foi definido!!!" );
			}
		}
		else if ( evt.getSource() == btSelecTudo ) {
			selecionaTudo();
		}
		else if ( evt.getSource() == btSelecNada ) {
			desmarcaTudo();
		}
		else if ( evt.getSource() == btGerar ) {
			// Scans the checkbox column and stops at the first checked row. The result is only
			// used after the field checks below pass.
			boolean contemItensSelec = false;
			for ( int iLin=0; iLin<tab.getRowCount(); iLin++ ) {
				if ( tab.getValor( iLin, 0 ).equals( new Boolean( true ) )  ) {
					contemItensSelec = true;
					break;
				}
			}
			// Each required value is checked in turn, and the first one missing shows its own
			// message and aborts. The item selection is checked last.
			if ( txtCodCompra.getVlrString().trim().equals( "" ) ) {
				Funcoes.mensagemErro( this, "Selecione uma Compra!" );
				return;
			}
			if ( txtCodCli.getVlrString().trim().equals( "" ) ) {
				Funcoes.mensagemErro( this, "Selecione um Cliente ou busque a partir do Fornecedor!" );
				return;
			}
			if ( txtCodTipoMovDev.getVlrString().trim().equals( "" ) ) {
				Funcoes.mensagemErro( this, "Selecione um Tipo de movimento para devolução!" );
				return;
			}
			if ( txtCodSerie.getVlrString().trim().equals( "" ) ) {
				Funcoes.mensagemErro( this, "Selecione uma Série para devolução!" );
				return;
			}
			if ( !contemItensSelec ) {
				Funcoes.mensagemErro( this, "Selecione pelo menos um ítem da nota!" );
				return;
			}
			else {	
				// Nothing is written unless the user confirms.
				if ( Funcoes.mensagemConfirma( null, "Tem certeza que deseja gerar uma nova devolução?" ) == JOptionPane.OK_OPTION ) {
					gerarDevolucao();
				}
			}
			
		}
	}

	public void afterCarrega( CarregaEvent cevt ) {

		// Order matters here: lcFor must load before the client lookup, because the lookup uses
		// the CNPJ that lcFor places in txtCnpjFor.
		if ( cevt.getListaCampos() == lcCompra ) {
			lcTipoMov.carregaDados();
			lcFor.carregaDados();
			
			txtCodCli.setVlrInteger( FuncoesClientes.getCodCliCNPJ( con, txtCnpjFor.getVlrString() ) );
			lcCli.carregaDados(false);
			
			txtCodVend.setVlrInteger( 1 ); // Carregando o vendedor com 1 automático
			lcVend.carregaDados(false);
			
			// The items are fetched last, after the header-derived fields are filled.
			buscaItens();
		} else if ( cevt.getListaCampos() == lcSerie ) {
			// Turns the series' current document number into the next one. For example, a loaded
			// value of 120 becomes 121, and that number is sent as the return's document number.
			txtDocVenda.setVlrInteger( txtDocVenda.getVlrInteger() + 1 ); 
		}
	}

	public void beforeCarrega( CarregaEvent cevt ) {

	}
	
	/**
	 * Returns without doing anything when no supplier is loaded, because the procedure needs the
	 * supplier code.
	 */
	private void buscaCliFor() {
		
		if ( txtCodFor.getVlrString().trim().equals( "" ) ) {
			return;
		}
		
		StringBuilder sSql = new StringBuilder();
		try {
			
			sSql.delete( 0, sSql.length() );
			sSql.append( "SELECT CODCLI " );
			sSql.append( "FROM VDBUSCACLIFOR (?, ?, ?, ?) " );
			
			PreparedStatement ps = con.prepareStatement( sSql.toString() );
			
			// Arguments are the company, the supplier branch, the client branch and the supplier
			// code, in the order VDBUSCACLIFOR expects.
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "CPFORNECED" ) );
			ps.setInt( 3, ListaCampos.getMasterFilial( "VDCLIENTE" ) );
			ps.setInt( 4, txtCodFor.getVlrInteger() );
			
			ResultSet rs = ps.executeQuery();
			
			// Only the first returned client is used. If the procedure returns no row, the client
			// field stays empty.
			if ( rs.next() ) {
				txtCodCli.setVlrString( rs.getString( "CODCLI" ) );
				lcCli.carregaDados();
			}
		} catch ( Exception err ) {
			Funcoes.mensagemErro( this, "Erro ao buscar Cliente!\n" + err.toString(), true, con, err );
			err.printStackTrace();
		}
	}
	
	/**
	 * Sets every row's checkbox in column 0 to true.
	 */
	private void selecionaTudo() {
		for ( int iLin=0; iLin<tab.getRowCount(); iLin++ ) {
			tab.setValor( new Boolean( true ), iLin, 0 );
		}
	}
	
	/**
	 * Sets every row's checkbox in column 0 to false. Generating with no row checked is then
	 * refused by actionPerformed.
	 */
	private void desmarcaTudo() {
		for ( int iLin=0; iLin<tab.getRowCount(); iLin++ ) {
			tab.setValor( new Boolean( false ), iLin, 0 );
		}
	}

	/**
	 * The flow is: create the sale header, add the checked items, clear the maintenance flags,
	 * recalculate taxes and totals, run the closing dialog, commit, and then record the purchase
	 * link. iCodVenda stays 0 if the header procedure returns no row.
	 */
	private void gerarDevolucao() {

		// Sale type used for items, maintenance flags and the purchase link. The header call
		// passes the same literal "V".
		String sTipoVenda = "V";
		int iCodVenda = 0;
		StringBuilder sSql = new StringBuilder();
		
		try {
			
			sSql.delete( 0, sSql.length() );
			sSql.append( "SELECT IRET FROM VDADICDEVCOMPRASP ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )" );
			
			PreparedStatement ps = con.prepareStatement( sSql.toString() );
			
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "VDVENDA" ) );
			ps.setString( 3, "V" );
			ps.setInt( 4, ListaCampos.getMasterFilial( "VDCLIENTE" ) );
			ps.setInt( 5, txtCodCli.getVlrInteger() );
			ps.setInt( 6, ListaCampos.getMasterFilial( "EQTIPOMOV" ) );
			ps.setInt( 7, txtCodTipoMovDev.getVlrInteger() );
			ps.setInt( 8, ListaCampos.getMasterFilial( "LFSERIE" ) );
			ps.setString( 9, txtCodSerie.getVlrString() );
			// With no commissioned seller, both the seller branch and code go as SQL NULL rather
			// than a branch paired with an empty code.
			if ( txtCodVend.getVlrString().trim().equals( "" ) ) {
				ps.setNull( 10, Types.INTEGER );
				ps.setNull( 11, Types.INTEGER );
			}
			else {
				ps.setInt( 10, ListaCampos.getMasterFilial( "VDVENDEDOR" ) );
				ps.setInt( 11, txtCodVend.getVlrInteger() );
			}
			// For example, purchase series 1 and document 345 give "DEVOLUCAO REFERENTE A NF SERIE
			// 1 DOCTO 345".
			ps.setString( 12, "DEVOLUCAO REFERENTE A NF SERIE " + txtSerieCompra.getVlrString().trim() + " DOCTO " + txtDocCompra.getVlrString() );
			ps.setInt( 13, ListaCampos.getMasterFilial( "CPCOMPRA" ) );
			ps.setInt( 14, txtCodCompra.getVlrInteger() );
			ps.setInt( 15, txtDocVenda.getVlrInteger() );
			ps.setString( 16, txtCodDocFisc.getVlrString() );
			
			ResultSet rs = ps.executeQuery();
	
			// The header procedure returns the new sale code in its first column. Every following
			// step depends on it, so none of them runs when no row comes back.
			if ( rs.next() ) {
				iCodVenda = rs.getInt( 1 );
				ps.close();
				sSql.delete( 0, sSql.length() );
				
				sSql.append( "SELECT CODITVENDA FROM VDADICITDEVCOMPRASP ( ?, ?, ?, ?, ?, ?, ?, ? )" );
				
				// Only checked rows become sale items. Each call links one purchase item code from
				// column 1 to the new sale.
				for ( int iLin=0; iLin<tab.getRowCount(); iLin++ ) {
					
					if ( tab.getValor( iLin, 0 ).equals( new Boolean( true ) )  ) {

						int iCodItCompra = (Integer) tab.getValor( iLin, 1 );
						
						ps = con.prepareStatement( sSql.toString() );

						ps.setInt( 1, Aplicativo.iCodEmp );
						ps.setInt( 2, ListaCampos.getMasterFilial( "CPCOMPRA" ) );
						ps.setInt( 3, txtCodCompra.getVlrInteger() );
						ps.setInt( 4, iCodItCompra );
						ps.setInt( 5, Aplicativo.iCodEmp );
						ps.setInt( 6, ListaCampos.getMasterFilial( "VDVENDA" ) );
						ps.setString( 7, sTipoVenda );
						ps.setInt( 8, iCodVenda );

						rs = ps.executeQuery();
						// The returned CODITVENDA is read and discarded. The call is made for its
						// effect of inserting the item.
						rs.next();
						rs.close();
					}
				}
				ps.close();
				
				// Retira a venda gerada da manutenção
				
				FuncoesVendas.alteraEmManut( con, sTipoVenda, iCodVenda, "N" );
				
				// Retira os itens da venda gerada da manutenção
				
				FuncoesVendas.alteraEmManutItens( con, sTipoVenda, iCodVenda, "N" );
	
				// Recalcula dados da reforma tributária
	
				FuncoesVendas.recalcularReformaTributaria( con, iCodVenda );
	
				// Corrigindo os totais de ICMS da venda
	
				FuncoesVendas.corrigirVlrTotICMSVenda( con, iCodVenda );
				
				// Recalcula dados do PIS e COFINS
				
				FuncoesVendas.corrigirVlrTotPISCOFINSVenda( con, iCodVenda );
				
				// Recalcula dados do IBS, CBS e IS
				
				FuncoesVendas.corrigirVlrTotIBSCBSIS( con, iCodVenda );
						
				// Recalculando os totais da venda
				
				FuncoesVendas.corrigirVlrTotVenda( con, iCodVenda );
				
				// Runs after the totals are corrected, because the dialog reads product, discount,
				// addition and net values back from VDVENDA.
				fechaDevolucao( iCodVenda );
				
				// Loading the new sale into the sales screen is optional and happens after the
				// closing dialog.
				if ( Funcoes.mensagemConfirma( null, "Nova devolução criada! Cód: " + iCodVenda + "\nDeseja carregar na tela de Venda?" ) == JOptionPane.OK_OPTION ) {
					EVendaNFeNFCe tela = new EVendaNFeNFCe();
					fPrim.criatela( "Venda", tela, con );
					tela.exec( iCodVenda );	
				}
			}
			
			// Commits only when auto-commit is off. In auto-commit mode each statement above was
			// already committed.
			if ( ! con.getAutoCommit() ) {
				con.commit();
			}
			
			// Records the link between the generated sale and the source purchase code.
			FuncoesCompras.registrarVinculoCompraDevolucao(con, "V", iCodVenda, txtCodCompra.getVlrInteger());
			
		} catch ( SQLException err ) {
			Funcoes.mensagemErro( this, "Erro SQL ao gerar devolução de Compra!\n" + err.toString(), true, con, err );
			err.printStackTrace();
		} catch ( Exception err ) {
			Funcoes.mensagemErro( this, "Erro ao gerar devolução de Compra!\n" + err.toString(), true, con, err );
			err.printStackTrace();
		}
	}
	
	/**
	 * Fecha a devolução gerada (DLFechaDev): plano, desconto e adicional vão para a venda da
	 * devolução; a situação (F fechada, C cancelada, A aberta), para VDDEVOLUCAO com o mesmo código.
	 */
	private void fechaDevolucao( int iCodVenda ) throws SQLException {

		// Reads back the freshly recalculated totals and payment plan of the new sale, so the
		// dialog starts from current values.
		PreparedStatement ps = con.prepareStatement( "SELECT VLRPRODVENDA, VLRDESCVENDA, VLRADICVENDA, CODPLANOPAG, VLRLIQVENDA FROM VDVENDA "
				+ "WHERE CODEMP=? AND CODFILIAL=? AND TIPOVENDA='V' AND CODVENDA=?" );
		ps.setInt( 1, Aplicativo.iCodEmp );
		ps.setInt( 2, ListaCampos.getMasterFilial( "VDVENDA" ) );
		ps.setInt( 3, iCodVenda );
		ResultSet rs = ps.executeQuery();
		rs.next();
		// The net value is passed twice, with zero between the two. The plan code is read with
		// getObject so a NULL plan reaches the dialog as null instead of 0.
		DLFechaDev dl = new DLFechaDev( this, iCodVenda, false, rs.getBigDecimal( 1 ), null, rs.getBigDecimal( 2 ), null, rs.getBigDecimal( 3 ),
				(Integer) rs.getObject( 4 ), null, null, null, "N", rs.getBigDecimal( 5 ), BigDecimal.ZERO, rs.getBigDecimal( 5 ), false );
		ps.close();
		dl.setConexao( con );
		dl.setVisible( true );
		// Nothing is written if the dialog is not confirmed, and the sale keeps its generated
		// values.
		if ( dl.OK ) {
			Object[] oValores = dl.getValores();
			ps = con.prepareStatement( "UPDATE VDVENDA SET CODEMPPG=?, CODFILIALPG=?, CODPLANOPAG=?, VLRDESCVENDA=?, VLRADICVENDA=? "
					+ "WHERE CODEMP=? AND CODFILIAL=? AND TIPOVENDA='V' AND CODVENDA=?" );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "FNPLANOPAG" ) );
			ps.setObject( 3, oValores[ 4 ] );
			ps.setBigDecimal( 4, (BigDecimal) oValores[ 1 ] );
			ps.setBigDecimal( 5, (BigDecimal) oValores[ 3 ] );
			ps.setInt( 6, Aplicativo.iCodEmp );
			ps.setInt( 7, ListaCampos.getMasterFilial( "VDVENDA" ) );
			ps.setInt( 8, iCodVenda );
			ps.executeUpdate();
			ps.close();
			// The Firebird UPDATE OR INSERT keyed on company, branch and code makes a repeated
			// close replace the existing status row instead of adding a second one. The return
			// code is the sale code.
			ps = con.prepareStatement( "UPDATE OR INSERT INTO VDDEVOLUCAO (CODEMP, CODFILIAL, CODDEV, STATUSDEV) VALUES (?,?,?,?) MATCHING (CODEMP, CODFILIAL, CODDEV)" );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "VDDEVOLUCAO" ) );
			ps.setInt( 3, iCodVenda );
			// Cancellation wins over closing. For example, index 14 "N" with index 5 "S" stores F,
			// and both not "S" store A.
			ps.setString( 4, "S".equals( oValores[ 14 ] ) ? "C" : "S".equals( oValores[ 5 ] ) ? "F" : "A" );
			ps.executeUpdate();
			ps.close();
			// Totals are recomputed again because the discount and addition just changed.
			FuncoesVendas.corrigirVlrTotVenda( con, iCodVenda );
		}
		// The dialog is disposed whether or not it was confirmed.
		dl.dispose();
	}

	/**
	 * Fills the default return movement type and its series from the preference row for this
	 * company and branch. If no row exists, the fields are left empty.
	 */
	private void getPrefere() {

		StringBuilder sSql = new StringBuilder();
		
		try {
    		
    		sSql.delete( 0, sSql.length() );
    		sSql.append( "SELECT P12.CODTIPOMOV1, TM.SERIE " );
    		sSql.append( "FROM SGPREFERE12 P12 ");
    		// LEFT JOIN keeps the preference row even when its movement type has no match, in
    		// which case SERIE comes back null.
    		sSql.append( "LEFT JOIN EQTIPOMOV TM ON TM.CODEMP = P12.CODEMPTM1 " );
    		sSql.append( "AND TM.CODFILIAL = P12.CODFILIALTM1 " );
    		sSql.append( "AND TM.CODTIPOMOV = P12.CODTIPOMOV1 " );
    		sSql.append( "WHERE P12.CODEMP = ? AND P12.CODFILIAL = ? " );
		    	
	    	PreparedStatement ps = con.prepareStatement( sSql.toString() );
	    	
    		ps.setInt( 1, Aplicativo.iCodEmp );
    		ps.setInt( 2, ListaCampos.getMasterFilial( "SGPREFERE12" ) );

	    	ResultSet rs = ps.executeQuery();
	    	
	    	if ( rs.next() ) {
	    		
	    		txtCodTipoMovDev.setVlrString( rs.getString( "CODTIPOMOV1" ) );
	    		txtCodSerie.setVlrString( rs.getString( "SERIE" ) );
	    		
	    		// The movement type is loaded first so txtCodDocFisc is set before the series
	    		// lookup filters on it. The series load also fires afterCarrega, which advances
	    		// txtDocVenda.
	    		lcTipoMovDev.carregaDados();
	    		lcSerie.carregaDados();
	    	}	
	    } catch ( Exception err ) {
			Funcoes.mensagemErro( this, "Erro ao buscar Preferências!\n" + err.toString(), true, con, err );
			err.printStackTrace();
		}
	}

	/**
	 * Every lookup receives the connection before getPrefere runs, because getPrefere loads
	 * lcTipoMovDev and lcSerie through them.
	 */
	public void setConexao( Connection cn ) {

		super.setConexao( cn );
		lcFor.setConexao( cn );
		lcCompra.setConexao( cn );
		lcTipoMov.setConexao( cn );
		lcTipoMovDev.setConexao( cn );
		lcCli.setConexao( cn );
		lcVend.setConexao( cn );
		lcSerie.setConexao( cn );
		getPrefere();
	}
}
