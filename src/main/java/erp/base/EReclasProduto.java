/*
 * Screen for product reclassification: a read-only master record picks a source product and its
 * ITRECLASPROD detail rows list destination products, each with a factor. The buttons generate
 * three fiscal documents through stored procedures: a 5927 loss exit and a 5926 write-off exit,
 * both drawn from item 1 of a chosen purchase, and a 1926 entry built from the write-off sale.
 * setConexao must run first, because getPrefere loads from the preference tables the customer,
 * supplier, payment plan, movement types, loss product, series and fiscal document code that these
 * methods use. The write-off sale code is kept in a field so the entry can preselect it, so the
 * write-off is expected before the entry.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.funcoes.FuncoesCompras;
import erp.funcoes.FuncoesProdutos;
import erp.funcoes.FuncoesVendas;
import erp.telas.Aplicativo;
import erp.telas.EDetalhe;

import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.JButton;
import javax.swing.JOptionPane;

import org.freedom.acao.CarregaEvent;
import org.freedom.acao.CarregaListener;
import org.freedom.acao.InsertEvent;
import org.freedom.acao.InsertListener;
import org.freedom.bmps.Icone;
import org.freedom.componentes.GuardaCampo;
import org.freedom.componentes.JCheckBoxPad;
import org.freedom.componentes.JLabelPad;
import org.freedom.componentes.JPanelPad;
import org.freedom.componentes.JTextFieldFK;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;

/**
 * Listens to its own ListaCampos for loads and inserts and to the product code fields for focus,
 * so totals and product checks follow what the user loads.
 */
public class EReclasProduto extends EDetalhe implements InsertListener, CarregaListener, FocusListener {
	
	private static final long serialVersionUID = 1L;

	private JPanelPad pinCab = new JPanelPad();

	private JPanelPad pinDet = new JPanelPad();

	private JTextFieldPad txtCodProd = new JTextFieldPad( 4, 10, 0 );
	
	private JTextFieldFK txtDescProd = new JTextFieldFK( 0, 120, 0 );

	private JTextFieldFK txtTipoProd = new JTextFieldFK( 0, 1, 0 );
	
	private JTextFieldPad txtCodItReclas = new JTextFieldPad( 4, 5, 0 );
	
	private JTextFieldPad txtCodProdReclas = new JTextFieldPad( 4, 10, 0 );
	
	private JTextFieldFK txtDescProdReclas = new JTextFieldFK( 0, 60, 0 );

	private JTextFieldPad txtFatorReclas = new JTextFieldPad( 8, 7, 5 );
	
	private JTextFieldFK txtTotalFator = new JTextFieldFK( 8, 10, 5 );
	
	private JTextFieldFK txtQtdQuilos = new JTextFieldFK( 8, 10, 5 );
	
	private JCheckBoxPad cbAtivo = new JCheckBoxPad("Ativo", "S", "N");

	private JButton btCalc = new JButton( Icone.novo("btRecalcTrib.png") );
	
	private JButton btExportar = new JButton( Icone.novo("btExpReclassif.png") );
	
	private JButton btGerarNFePerda = new JButton("NFe Perda - CFOP 5927", Icone.novo( "btNFe.gif") );
	
	private JButton btGerarNFeBaixa = new JButton("NFe Baixa - CFOP 5926", Icone.novo( "btNFe.gif") );
	
	private JButton btGerarNFeEntrada = new JButton("NFe Entrada - CFOP 1926", Icone.novo( "btNFe.gif") );
	
	/**
	 * Lookup for the source product, limited to active products of type M or N; it also fills the
	 * hidden product type checked in afterCarrega.
	 */
	private ListaCampos lcProdOrig = new ListaCampos( this, "PD" );
	
	/**
	 * Lookup for the destination product of a detail row, limited to active products with CVPROD V
	 * or A and type P or F.
	 */
	private ListaCampos lcProdDest = new ListaCampos( this, "PD" );

	/**
	 * Settings filled by getPrefere from SGPREFERE6 and SGPREFERE7; a value of 0 means the
	 * preference was empty and an error message was already shown.
	 */
	int iCodCli = 0;
	int iCodFor = 0;
	/**
	 * Remembered between runs: the last chosen purchase is passed back to the selection dialog as
	 * its default, and item 1 is the only purchase item used.
	 */
	int iCodCompra = 0;
	int iCodItCompra = 0;
	int iCodTipoMovPerda = 0;
	int iCodTipoMovBaixa = 0;
	int iCodTipoMovEntra = 0;
	int iCodProdPerda = 0;
	int iCodPlanoPag = 0;
	/**
	 * Written by gerarSaidaBaixa and by the sale dialog in gerarEntradaReclas, so the entry dialog
	 * opens on the most recent write-off sale.
	 */
	int iCodVendaBaixaReclas = 0;
	/**
	 * Series and fiscal document code for the write-off exit and the entry; left null until
	 * getPrefere finds a preference row.
	 */
	String sCodDocFisc;
	String sSerie;
	String sCodDocFiscPerda;
	String sSeriePerda = "";

	public EReclasProduto() {

		super();
        setTitulo( "Reclassificação de Produto" );
		setAtribos( 50, 50, 700, 500 );

		/*** Produto Original ***/

		lcProdOrig.add( new GuardaCampo( txtCodProd, "codprod", "Cód.Prod.", (byte) 1, false ) );
		lcProdOrig.add( new GuardaCampo( txtDescProd, "DescProd", "Descrição do Produtos", (byte) -3, false ) );
		lcProdOrig.add( new GuardaCampo( txtTipoProd, "TipoProd", "Tipo do Produtos", (byte) -3, false ) );
		// Only active raw-material (M) or N products can be chosen as the source of a
		// reclassification.
		String sWhereProdOrig = "ATIVOPROD='S' AND TIPOPROD IN ('M', 'N' )";
		lcProdOrig.setWhereAdic( sWhereProdOrig );
		// The lookup is read-only and never commits, since it only fills description and type
		// fields.
		lcProdOrig.montaSql( false, "PRODUTO", "EQ" );
		lcProdOrig.setQueryCommit( false );
		lcProdOrig.setReadOnly( true );
		txtCodProd.setTabelaExterna( lcProdOrig );
		
		
		/*** Produto Destino Reclassificação ***/

		lcProdDest.add( new GuardaCampo( txtCodProdReclas, "CodProd", "Cód.Prod.", (byte) 1, false ) );
		lcProdDest.add( new GuardaCampo( txtDescProdReclas, "DescProd", "Descrição do Produtos", (byte) -3, false ) );
		// Destination products must be active, of type P or F, and have CVPROD V or A.
		String sWhereProdDest = "ATIVOPROD='S' AND CVPROD IN ('V', 'A' ) AND TIPOPROD IN ('P', 'F' )";
		lcProdDest.setWhereAdic( sWhereProdDest );
		lcProdDest.montaSql( false, "PRODUTO", "EQ" );
		lcProdDest.setQueryCommit( false );
		lcProdDest.setReadOnly( true );
		txtCodProdReclas.setTabelaExterna( lcProdDest );
		// Maps the detail field CodProdReclas onto the PRODUTO key column CodProd so the lookup
		// can resolve it.
		txtCodProdReclas.setNomeCampo( "CodProd" );
		
		
		pinCab = new JPanelPad( 640, 130 );
        setListaCampos( lcCampos );
        setPainel( pinCab, pnCliCab );
        adicCampo( txtCodProd, 7, 20, 90, 20, "CodProd", "Código", (byte) 1, true );
        adicCampo( txtDescProd, 100, 20, 380, 20, "DescProd", "Descrição do Produto", (byte) -3, false );
        adic( btCalc, 483, 13, 35, 35 );
        adic( new JLabelPad( "Total Fator" ), 523, 0, 85, 20 );
        adic( txtTotalFator, 523, 20, 85, 20 );
        adic( btExportar, 611, 13, 35, 35 );
        adic( btGerarNFePerda, 7, 50, 210, 30 );
        adic( btGerarNFeBaixa, 222, 50, 210, 30 );
        adic( btGerarNFeEntrada, 437, 50, 210, 30 );
        // The master record is the PRODUTO row itself, keyed by product code, so picking a product
        // loads its reclassification list.
        setListaCampos( true, "PRODUTO", "EQ" );
        lcCampos.setQueryInsert( true );
        setAltCab( 130 );
        setAltDet( 75 );
		// The master cannot be inserted, saved, edited or deleted from this screen; only the
		// detail rows are maintained through the bottom navigator.
		nav.setInserir( false );
		nav.setSalvar( false );
		nav.setEditar( false );
		nav.setExcluir( false );
		btCalc.setToolTipText("Calcular total dos Fatores.");
		btExportar.setToolTipText("Exportar Itens de Reclassificação para outro Produto.");
		btGerarNFePerda.setToolTipText("Gerar a NFe de Perda - CFOP 5927.");
		btGerarNFeBaixa.setToolTipText("Gerar a NFe de Saída - CFOP 5926.");
		btGerarNFeEntrada.setToolTipText("Gerar a NFe de Entrada - CFOP 1926.");

		pinDet = new JPanelPad( 720, 75 );
		setPainel( pinDet, pnDet );
		// Fields added after this point belong to the detail list and are saved through navRod.
		setListaCampos( lcDet );
		setNavegador( navRod );

		adicCampo( txtCodItReclas, 7, 25, 30, 20, "CodItReclas", "Item", (byte) 1, true );
		adicCampo( txtCodProdReclas, 40, 25, 90, 20, "CodProdReclas", "Cód.Prod.", (byte) 2, txtDescProdReclas, true );
		adicDescFK( txtDescProdReclas, 133, 25, 410, 20, "DescProdReclas", "Descrição do Produto" );
		adicCampo( txtFatorReclas, 546, 25, 100, 20, "FatorReclas", "Fator", (byte) -3, true );

		// Detail rows are stored in ITRECLASPROD, ordered by item number; table column 1 holds the
		// destination product code and column 3 the factor, which carregaTotal and
		// gerarEntradaReclas read by index.
		setListaCampos( true, "ITRECLASPROD", "EQ" );
		lcDet.setOrdem( "CODITRECLAS" );
		lcDet.setQueryInsert( true );

		montaTab();
		// Widens column 2, the destination description.
		tab.setTamColuna( 420, 2 );

		/*****************
		 * Listeners *
		 *****************/

		txtCodProd.addFocusListener( this );
		txtCodProdReclas.addFocusListener( this );

		// Loading the master, either lookup or a detail row triggers afterCarrega, and inserting a
		// detail row triggers afterInsert.
		lcCampos.addCarregaListener( this );
		lcProdOrig.addCarregaListener( this );
		lcProdDest.addCarregaListener( this );
		lcDet.addInsertListener( this );
		lcDet.addCarregaListener( this );

		btImp.addActionListener( this );
		btPrevimp.addActionListener( this );
		btCalc.addActionListener( this );
		btExportar.addActionListener( this );
		btGerarNFePerda.addActionListener( this );
		btGerarNFeBaixa.addActionListener( this );
		btGerarNFeEntrada.addActionListener( this );

	}

	/**
	 * Sums the factor column of every detail row into the Total Fator field, for example rows with
	 * 0.6 and 0.4 show 1.0; an empty table shows 0.
	 */
	public void carregaTotal() {
		Double dTotalFator = 0.0;
		for (int i = 0; i < tab.getNumLinhas(); i++) {
			// Column 3 comes back formatted as currency text, so it is converted back to a number
			// before adding.
			dTotalFator = dTotalFator + Funcoes.strCurrencyToDouble( tab.getValor( i, 3 ) + "" );
		}
		txtTotalFator.setVlrBigDecimal( new BigDecimal( dTotalFator ) );
	}
	
	/**
	 * Creates the loss exit (CFOP 5927) for 30% of item 1 of a purchase chosen in a dialog,
	 * invoicing the preference loss product rather than the source product.
	 */
	private void gerarSaidaPerda() {
		
		// Needs a source product and at least one destination row; otherwise it stops with a
		// message before any dialog opens.
		if ( txtCodProd.getVlrString().length() == 0 ) {
			Funcoes.mensagemErro( this, "Não foi selecionado Produto a ser Reclassificado!!!" );
			return;
		}
		
		if ( tab.getRowCount() == 0 ) {
			Funcoes.mensagemErro( this, "Não encontramos Produtos de destino para Reclassificação!!!" );
			return;			
		}
		
		String sTipoVenda = "V";
		StringBuilder sSql = new StringBuilder();
		// The next document number is the last one used for the loss fiscal code and series plus
		// one, so a last document of 120 yields 121; sCodDocFiscPerda must already be set by
		// getPrefere.
		int iDocVenda = Funcoes.getUltDoctoSerie( con, sCodDocFiscPerda.trim(), sSeriePerda.trim() ) + 1;
		int iDocCompra = 0;
		BigDecimal bdQtdItVenda = new BigDecimal( 0 );

		// The dialog opens on the last purchase used; cancelling or leaving no purchase selected
		// ends the method with nothing written.
		DLSelecCompraM1 dl = new DLSelecCompraM1( this, iCodCompra );
		dl.setConexao(con);
		dl.setVisible(true);
		
		iCodCompra = dl.getCodCompra();
		iDocCompra = dl.getDocCompra();
		iCodItCompra = 1;
		
		if ( (!dl.OK) || (iCodCompra <= 0) ) {
			return;
		} else  {
			
			// Loss quantity is item 1 of the purchase times 0.30, so a purchase item of 100 units
			// gives roughly 30; the write-off takes the other 70%.
			bdQtdItVenda = FuncoesCompras.getQtdItCompra( con, iCodCompra, iCodItCompra ).multiply( new BigDecimal( 0.30 ) );
			Funcoes.mensagemInforma( this, "Quantidade calculada para a perda do ítem " + iCodItCompra + " da Compra " + iCodCompra + "\n" 
																		 + "Quantidade: " + bdQtdItVenda ); 
		}
		
		try {
			
			/* Geração da Saída referente a Perda do Reclassificação de Mercadoria  
			 * Obs.: Foi passado o Tipo de Movimento 2 em prefere7
			 */
			sSql.delete( 0, sSql.length() );
			// VDADICSAIDASP creates the sale header from the preference customer, loss movement
			// type and series, and returns its code in IRET.
			sSql.append( "SELECT IRET FROM VDADICSAIDASP( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )" );
			
			PreparedStatement ps = con.prepareStatement( sSql.toString() );
			
			ps.setInt( 1, Aplicativo.iCodEmp );					// codemp
			ps.setInt( 2, ListaCampos.getMasterFilial( "VDVENDA" ) ); // codfilial
			ps.setString( 3, "V" );								// tipovenda
			ps.setInt( 4, ListaCampos.getMasterFilial( "VDCLIENTE" ) ); // codfiliAL (VD)
			ps.setInt( 5, iCodCli );                                    // codcli
			ps.setInt( 6, ListaCampos.getMasterFilial( "EQTIPOMOV" ) ); // codfilial (EQ)
			ps.setInt( 7, iCodTipoMovPerda );                                   // codtipomov
			ps.setInt( 8, ListaCampos.getMasterFilial( "LFSERIE" ) );  // codfilial (LFSERIE)		
			ps.setString( 9, sSeriePerda.trim() );              // serie
			ps.setInt( 10, ListaCampos.getMasterFilial( "VDVENDEDOR" ) ); // codfilial (VDVENDEDOR)
			// Seller code is fixed at 1.
			ps.setInt( 11, 1 );                                 // codvend
			// The observation cites the loss series and the purchase document number padded by
			// strZero to width 8.
			ps.setString( 12, "LANCAMENTO EFETUADO A TITULO DE BAIXA DE ESTOQUE DECORRENTE DE PERDA REFERENTE A NF SERIE " + sSeriePerda.trim() + " DOCTO " + 
					          Funcoes.strZero( iDocCompra + "", 8 ) ); // obs (Observações)
			ps.setInt( 13, ListaCampos.getMasterFilial( "CPCOMPRA" ) ); // codfilial (CPCOMPRA)
			ps.setInt( 14, iCodCompra );						// codcompra
			ps.setInt( 15, iDocVenda );                         // docvenda
			ps.setString( 16, sCodDocFiscPerda.trim() );        // coddocfisc

			ResultSet rs = ps.executeQuery();
			
			// Items are added only when the header procedure returned a row; without one the
			// method goes straight to the commit.
			if ( rs.next() ) {
				
				int iCodVenda = rs.getInt( 1 );
				ps.close();
				
				sSql.delete( 0, sSql.length() );
				// Adds a single item: the loss product, the computed quantity, CFOP 5927, and a
				// link to the purchase and its item 1.
				sSql.append( "SELECT CODITVENDA FROM VDADICITSAIDASP( ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )" );
				
				ps = con.prepareStatement( sSql.toString() );
				ps.setInt( 1, Aplicativo.iCodEmp ); 	// codemp
				ps.setInt( 2, ListaCampos.getMasterFilial( "VDVENDA" ) ); // codfilial
				ps.setString( 3, "V" );					// tipovenda
				ps.setInt( 4, iCodVenda );          // codvenda
				ps.setInt( 5, ListaCampos.getMasterFilial( "EQPRODUTO" ) ); // codfilialpd
				ps.setInt( 6, iCodProdPerda );					// codprod
				ps.setBigDecimal( 7, bdQtdItVenda );			// qtd
				ps.setInt( 8, iCodCompra );       // codcompra (CPCOMPRA)
				ps.setInt( 9, iCodItCompra );       // coditcompra(CPITCOMPRA)
				ps.setString( 10, "5927" ); // codcfop
				rs = ps.executeQuery();
				
				if ( rs.next() ) {
					rs.getInt( 1 );
				}
				
				rs.close();
				ps.close();
				
				// Taxes are recalculated after the item exists so the new sale carries tax values
				// for it.
				FuncoesVendas.recalcularTributos( con, iCodVenda );	
				
				// On confirmation the new sale is opened in the sale screen through the main
				// frame.
				if ( Funcoes.mensagemConfirma( null, "Nova NF de Saída de Perda criada! Cód: " + iCodVenda + "\nDeseja carregar na tela de Venda?" ) == JOptionPane.OK_OPTION ) {
					EVendaNFeNFCe tela = new EVendaNFeNFCe();
					fPrim.criatela( "Venda", tela, con );
					tela.exec( iCodVenda );
				}
			}
			// Commits only when the connection is not in auto-commit mode, covering both procedure
			// calls at once.
			if ( !con.getAutoCommit() )
				con.commit();
			
		} catch (SQLException err) {
			// SQL errors are reported with the connection and exception passed to the shared error
			// routine.
			Funcoes.mensagemErro( this, "Erro SQL ao gerar NF de Saída de Perda!\n" + err.toString(), true, con, err );
			err.printStackTrace();
		} catch ( Exception err ) {
			Funcoes.mensagemErro( this, "Erro ao gerar NF de Saída de Perda!\n" + err.toString(), true, con, err );
			err.printStackTrace();
		}
	}
	
	/**
	 * Creates the write-off exit (CFOP 5926) for 70% of item 1 of a chosen purchase, invoicing the
	 * source product itself; same checks, dialog and commit rules as the loss exit.
	 */
	private void gerarSaidaBaixa() {
		
		if ( txtCodProd.getVlrString().length() == 0 ) {
			Funcoes.mensagemErro( this, "Não foi selecionado Produto a ser Reclassificado!!!" );
			return;
		}
		
		if ( tab.getRowCount() == 0 ) {
			Funcoes.mensagemErro( this, "Não encontramos Produtos de destino para Reclassificação!!!" );
			return;			
		}
		
		String sTipoVenda = "V";
		StringBuilder sSql = new StringBuilder();
		// Uses the general fiscal code and series from preferences, which must already be loaded
		// by getPrefere.
		int iDocVenda = Funcoes.getUltDoctoSerie( con, sCodDocFisc.trim(), sSerie.trim() ) + 1;
		int iDocCompra = 0;
		BigDecimal bdQtdItVenda = new BigDecimal( 0 );

		DLSelecCompraM1 dl = new DLSelecCompraM1( this, iCodCompra );
		dl.setConexao(con);
		dl.setVisible(true);
		
		iCodCompra = dl.getCodCompra();
		iDocCompra = dl.getDocCompra();
		iCodItCompra = 1;
		
		// Cancelling the dialog or leaving no purchase selected ends here; otherwise the quantity
		// is item 1 of the purchase times 0.70.
		if ( (!dl.OK) || (iCodCompra <= 0) ) {
			return;
		} else  {
			
			// Obter a quantidade que será baixada do Estoque (70% do total da Compra selecionada)
						
			bdQtdItVenda = FuncoesCompras.getQtdItCompra( con, iCodCompra, iCodItCompra ).multiply( new BigDecimal( 0.70 ) );
		}
		
		try {
			
			/* Geração da Saída referente a Reclassificação de Mercadoria  
			 * Obs.: Foi passado o Tipo de Movimento 3 em prefere7
			 */
			sSql.delete( 0, sSql.length() );
			sSql.append( "SELECT IRET FROM VDADICSAIDASP( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )" );
			
			PreparedStatement ps = con.prepareStatement( sSql.toString() );
			
			ps.setInt( 1, Aplicativo.iCodEmp );					// codemp
			ps.setInt( 2, ListaCampos.getMasterFilial( "VDVENDA" ) ); // codfilial
			ps.setString( 3, "V" );								// tipovenda
			ps.setInt( 4, ListaCampos.getMasterFilial( "VDCLIENTE" ) ); // codfiliAL (VD)
			ps.setInt( 5, iCodCli );                                    // codcli
			ps.setInt( 6, ListaCampos.getMasterFilial( "EQTIPOMOV" ) ); // codfilial (EQ)
			ps.setInt( 7, iCodTipoMovBaixa );                                   // codtipomov
			ps.setInt( 8, ListaCampos.getMasterFilial( "LFSERIE" ) );  // codfilial (LFSERIE)		
			ps.setString( 9, sSerie.trim() );              // serie
			ps.setInt( 10, ListaCampos.getMasterFilial( "VDVENDEDOR" ) ); // codfilial (VDVENDEDOR)
			ps.setInt( 11, 1 );                                 // codvend
			// The observation cites the series and the purchase document number padded by strZero
			// to width 8.
			ps.setString( 12, "LANCAMENTO EFETUADO A TITULO DE RECLASSIFICACAO DE MERCADORIA REFERENTE A NF SERIE " + sSerie.trim() + " DOCTO " + 
					          Funcoes.strZero( iDocCompra + "", 8 ) ); // obs (Observações)
			ps.setInt( 13, ListaCampos.getMasterFilial( "CPCOMPRA" ) ); // codfilial (CPCOMPRA)
			ps.setInt( 14, iCodCompra );						// codcompra
			ps.setInt( 15, iDocVenda );                         // docvenda
			ps.setString( 16, sCodDocFisc.trim() );        // coddocfisc

			ResultSet rs = ps.executeQuery();
			
			if ( rs.next() ) {
				
				// Stored in the field so a later gerarEntradaReclas opens its dialog on this sale.
				iCodVendaBaixaReclas = rs.getInt( 1 );
				ps.close();
				
				sSql.delete( 0, sSql.length() );
				sSql.append("SELECT CODITVENDA FROM VDADICITSAIDASP ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )");
				
				ps = con.prepareStatement( sSql.toString() );
				ps.setInt( 1, Aplicativo.iCodEmp ); 	// codemp
				ps.setInt( 2, ListaCampos.getMasterFilial( "VDVENDA" ) ); // codfilial
				ps.setString( 3, "V" );				// tipovenda
				ps.setInt( 4, iCodVendaBaixaReclas ); // codvenda
				ps.setInt( 5, ListaCampos.getMasterFilial( "EQPRODUTO" ) ); // codfilialpd
				// Unlike the loss exit, the item is the product loaded in the master.
				ps.setInt( 6, txtCodProd.getVlrInteger() ); // codprod
				ps.setBigDecimal( 7, bdQtdItVenda );		// qtd
				ps.setInt( 8, iCodCompra );       // codcompra (CPCOMPRA)
				ps.setInt( 9, iCodItCompra );     // coditcompra(CPITCOMPRA)
				ps.setString( 10, "5926" );				// codcfop
				
				rs = ps.executeQuery();
				
				if ( rs.next() ) {
					rs.getInt( 1 );
				}
				
				rs.close();
				ps.close();
				
				FuncoesVendas.recalcularTributos( con, iCodVendaBaixaReclas );	
				
				if ( Funcoes.mensagemConfirma( null, "Nova NF de Saída de Baixa criada! Cód: " + iCodVendaBaixaReclas + "\nDeseja carregar na tela de Venda?" ) == JOptionPane.OK_OPTION ) {
					EVendaNFeNFCe tela = new EVendaNFeNFCe();
					fPrim.criatela( "Venda", tela, con );
					tela.exec( iCodVendaBaixaReclas );
				}
			}
			// Commits only when auto-commit is off.
			if ( !con.getAutoCommit() )
				con.commit();
			
		} catch (SQLException err) {
			Funcoes.mensagemErro( this, "Erro SQL ao gerar NF de Saída de Baixa!\n" + err.toString(), true, con, err );
			err.printStackTrace();
		} catch ( Exception err ) {
			Funcoes.mensagemErro( this, "Erro ao gerar NF de Saída de Baixa!\n" + err.toString(), true, con, err );
			err.printStackTrace();
		}
	}

	
	/**
	 * Creates the entry (CFOP 1926) from a chosen write-off sale: each detail row becomes one
	 * purchase item whose quantity is item 1 of that sale times the row factor.
	 */
	private void gerarEntradaReclas() {
		
		if ( txtCodProd.getVlrString().length() == 0 ) {
			Funcoes.mensagemErro( this, "Não foi selecionado Produto a ser Reclassificado!!!" );
			return;
		}
		
		if ( tab.getRowCount() == 0 ) {
			Funcoes.mensagemErro( this, "Não encontramos Produtos de destino para Reclassificação!!!" );
			return;			
		}
		
		// This local shadows the field iCodCompra, so generating an entry does not change the
		// purchase remembered for the exit dialogs.
		int iCodCompra = 0;
		StringBuilder sSql = new StringBuilder();
		BigDecimal bdQtdItCompra = new BigDecimal( 0 );
		BigDecimal bdQtdItVenda = new BigDecimal( 0 );

		// The dialog opens on the last write-off sale, and its choice replaces
		// iCodVendaBaixaReclas even when the method later stops.
		DLSelecVendaM1 dl = new DLSelecVendaM1( this, iCodVendaBaixaReclas );
		dl.setConexao(con);
		dl.setVisible( true );
		
		iCodVendaBaixaReclas = dl.getCodVenda();
		int iDocVendaBaixaReclas = dl.getDocVenda();
		String sChaveNFe = dl.getChaveNFe();
		
		// Cancelling or leaving no sale selected ends the method with nothing written.
		if ( (!dl.OK) || (iCodVendaBaixaReclas <= 0) ) {
			return;
		}
		
		try {

			// Obter a quantidade a ser utilizada para calcular a entrada dos Itens de destino para a Reclassificação
						
			bdQtdItVenda = FuncoesVendas.getQtdItVenda( con, iCodVendaBaixaReclas, "V", 1 );
			
			/* Geração da Entrada referente a Reclassificação de Mercadoria com CFOP 1926
			 * Obs.: Foi passado o Tipo de Movimento 1 em prefere6
			 */
			sSql.delete( 0, sSql.length() );
			// CPGERAENTRADASP02 creates the purchase header from the preference supplier, payment
			// plan, entry movement type and series, linked to the chosen sale, and returns the new
			// purchase code.
			sSql.append( "SELECT CODCOMPRA FROM CPGERAENTRADASP02( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )" );
			
			PreparedStatement ps = con.prepareStatement( sSql.toString() );
			
			ps.setInt( 1, Aplicativo.iCodEmp );					// codemp
			ps.setInt( 2, ListaCampos.getMasterFilial( "CPCOMPRA" ) ); // codfilial
			ps.setInt( 3, ListaCampos.getMasterFilial( "CPFORNECED" ) ); // codfiliAL (CPFORNECED)
			ps.setInt( 4, iCodFor );                                    // codfor
			ps.setInt( 5, ListaCampos.getMasterFilial( "FNPLANOPAG" ) ); // codfilialpg (FNPLANOPAG)
			ps.setInt( 6, iCodPlanoPag );                                   // codplanopag
			ps.setInt( 7, ListaCampos.getMasterFilial( "EQTIPOMOV" ) );  // codfilial (EQ)		
			ps.setInt( 8, iCodTipoMovEntra );              // codtipomov
			ps.setInt( 9, ListaCampos.getMasterFilial( "LFSERIE" ) ); // codfilial (LFSERIE)
			ps.setString( 10, sSerie.trim() );                                 // serie
			// The observation adds the sale document number and the NFe access key returned by the
			// dialog.
			ps.setString( 11, "LANCAMENTO EFETUADO A TITULO DE RECLASSIFICACAO DE MERCADORIA REFERENTE A NF SERIE " + sSerie.trim() + " DOCTO " + 
			          Funcoes.strZero( iDocVendaBaixaReclas + "", 8 ) + " CHAVE DE ACESSO: " + sChaveNFe); // obs (Observações)
			ps.setInt( 12, ListaCampos.getMasterFilial( "VDVENDA" ) ); // codfilial (VDVENDA)
			ps.setString( 13, "V" );								// tipovenda
			ps.setInt( 14, iCodVendaBaixaReclas );						// codvenda
			ps.setString( 15, sCodDocFisc.trim() );						// coddocfisc
			
			ResultSet rs = ps.executeQuery();
			
			if ( rs.next() ) {
				
				iCodCompra = rs.getInt( 1 );
				ps.close();
				
				sSql.delete( 0, sSql.length() );
				sSql.append( "EXECUTE PROCEDURE CPGERAITENTRADASP01( ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )" );
				
				// Rows are taken in table order, one item per destination product.
				for ( int iLin=0; iLin<tab.getRowCount(); iLin++ ) {
					
					// Purchase item numbers are assigned 1, 2, 3 in row order, not taken from
					// CodItReclas.
					int iCodItCompra = iLin+1;
					int iCodProd = (Integer)tab.getValor( iLin, 1 );
					Double dFator = Funcoes.strCurrencyToDouble( tab.getValor( iLin, 3 ) + "" );
					
					// Example: a sale item of 70 units and a factor of 0.5 give 35 units of that
					// destination product; the product goes through double, so the BigDecimal
					// carries double precision.
					bdQtdItCompra = new BigDecimal( bdQtdItVenda.doubleValue() * dFator );
					
					ps = con.prepareStatement( sSql.toString() );
					ps.setInt( 1, Aplicativo.iCodEmp ); 	// codemp
					ps.setInt( 2, ListaCampos.getMasterFilial( "CPCOMPRA" ) ); // codfilial
					ps.setInt( 3, iCodCompra ); 			// codcompra
					ps.setInt( 4, ListaCampos.getMasterFilial( "EQPRODUTO" ) ); // codfilialpd
					ps.setInt( 5, iCodProd );				// codprod
					ps.setBigDecimal( 6, bdQtdItCompra );	// qtd
					ps.setInt( 7, iCodVendaBaixaReclas );	// codvenda (VDITVENDA)
					ps.setString( 8, "V" ); 				// tipovenda
					// Every item is tied to item 1 of the sale, the only item the write-off
					// creates.
					ps.setInt( 9, 1 ); 						// coditvenda(VDITVENDA)
					ps.setString( 10, "1926" );				// codcfop
					ps.execute();
					ps.close();
				}
				
				rs.close();
				ps.close();
				
				// Taxes are recalculated once, after all items are inserted.
				FuncoesCompras.recalcularTributos( con, iCodCompra );					
				
				if ( Funcoes.mensagemConfirma( null, "Nova Entrada criada! Cód: " + iCodCompra + "\nDeseja carregar na tela de Entrada?" ) == JOptionPane.OK_OPTION ) {
					ECompraNFe tela = new ECompraNFe();
					fPrim.criatela( "Compras/Entradas", tela, con );
					tela.exec( iCodCompra );
				}
			}
			// Commits the header and all items together when auto-commit is off.
			if ( !con.getAutoCommit() )
				con.commit();
			
		} catch (SQLException err) {
			Funcoes.mensagemErro( this, "Erro SQL ao gerar Entrada!\n" + err.toString(), true, con, err  );
			err.printStackTrace();
		} catch ( Exception err ) {
			Funcoes.mensagemErro( this, "Erro ao gerar Entrada!\n" + err.toString(), true, con, err  );
			err.printStackTrace();
		}		
	}
	
	
	/**
	 * Asks for a destination product and copies the source product's reclassification list to it
	 * when both codes are positive, then shows a timed message; errors are shown in an error
	 * dialog.
	 */
	public void teste() {
		try {
			int iCodProdOrig = txtCodProd.getVlrInteger();
			int iCodProdDest = 0;
			DLProduto dl = new DLProduto();
	        dl.setConexao( con );
	        dl.setVisible( true );
	        if (!dl.OK) {
	            dl.dispose();
	            return;
	        }
	        dl.dispose();
	        iCodProdDest = dl.getCodProd();
	        
			if ( (iCodProdOrig > 0 ) && ( iCodProdDest > 0 ) ) {
				FuncoesProdutos.clonarRelacaoReclassificacao( con, iCodProdOrig, iCodProdDest );
			}
			Funcoes.mensagemTemp( "Conagem da Relação de ítens para Reclassificação do Código " + iCodProdOrig +
								  " para o Código " + iCodProdDest + ".", "Sistema" , 5 );			
			
		} catch (Exception err) {
			Funcoes.mensagemErro( this, "Erro ao clonar a Relação de Reclassificação!\n" + err.toString(), true, con, err  );
		}
	}

	/**
	 * Triggered by the export button: copies the reclassification rows of the loaded product to
	 * another product chosen in DLProduto.
	 */
	private void clonarRelacaoReclassificacao() {
		
		int iCodProdOrig = txtCodProd.getVlrInteger();
		int iCodProdDest = 0;
		 
		DLProduto dlp = new DLProduto();
		dlp.setConexao( con );
        dlp.setVisible( true );
        
		// Cancelling the product dialog does nothing.
		if ( dlp.OK ) {
			try {
				iCodProdDest = dlp.getCodProd();
				// Copying needs both a loaded source and a chosen destination; the confirmation
				// message is shown even when one of them is zero and nothing was copied.
				if ( (iCodProdOrig > 0 ) && ( iCodProdDest > 0 ) ) {
					FuncoesProdutos.clonarRelacaoReclassificacao( con, iCodProdOrig, iCodProdDest );
				}
				Funcoes.mensagemTemp( "Clonagem da Relação de ítens para Reclassificação do Código " + iCodProdOrig + " para o Código " + iCodProdDest + ".", "Sistema" , 5 );
			} catch ( Exception e ) {
				Funcoes.mensagemErro( null, "Erro ao informar o Produto!\n" + e.getMessage(), true, con, e );
				e.printStackTrace();
			}
		}		
	}

	/**
	 * Loads the preferences used by all three generators; each missing value shows its own error
	 * message, but the read carries on so the others are still set.
	 */
	private void getPrefere() {
		
		StringBuilder sSql = new StringBuilder();
		
		try {
		
		sSql.delete( 0, sSql.length() );
		sSql.append( "SELECT P6.CODFILIALFR, P6.CODFOR, P6.CODFILIALPG, P6.CODPLANOPAG, " );
		sSql.append( "P6.CODFILIALTM1, P6.CODTIPOMOV1, P6.CODFILIALSE, P6.CODDOCFISC, P6.SERIE, " );
		sSql.append( "P7.CODFILIALTM2, P7.CODTIPOMOV2, P7.CODFILIALTM3, P7.CODTIPOMOV3, " );
		sSql.append( "P7.CODFILIALCL, P7.CODCLI, P7.CODPROD " );
		// Joins both preference tables on company and branch, so a row comes back only when both
		// exist for the branch.
		sSql.append( "FROM SGPREFERE6 P6, SGPREFERE7 P7 " );
		sSql.append( "WHERE P6.CODEMP=? AND P6.CODFILIAL=? " );
		sSql.append( "AND P7.CODEMP=P6.CODEMP AND P7.CODFILIAL=P6.CODFILIAL " );
	
		PreparedStatement ps = con.prepareStatement( sSql.toString() );
		ps.setInt( 1, Aplicativo.iCodEmp ); // codemp
		// The branch is the master branch registered for SGPREFERE1.
		ps.setInt( 2, ListaCampos.getMasterFilial( "SGPREFERE1" ) ); // codfilial
	
		ResultSet rs = ps.executeQuery();
		
		// With no matching row every field keeps its earlier value: the int codes stay 0 and the
		// series and fiscal codes stay null.
		if ( rs.next() ) {

			// getString is used only to test for SQL NULL, since getInt would turn NULL into 0
			// without telling.
			iCodCli = rs.getString( "CODCLI" ) != null ? rs.getInt( "CODCLI" ) : 0;
			if ( iCodCli == 0) {
				Funcoes.mensagemErro( this, "Cliente para as NFes de Saída não configurado!!" );
			}
			iCodTipoMovEntra = rs.getString( "CODTIPOMOV1" ) != null ? rs.getInt( "CODTIPOMOV1")  : 0;
			if ( iCodTipoMovEntra == 0) {
				Funcoes.mensagemErro( this, "Tipo de movimento para as NFes de Entrada não configurado!!" );
			}
			iCodTipoMovPerda = rs.getString( "CODTIPOMOV2" ) != null ? rs.getInt( "CODTIPOMOV2")  : 0;
			if ( iCodTipoMovPerda == 0) {
				Funcoes.mensagemErro( this, "Tipo de movimento para as NFes de Saída de Perda não configurado!!" );
			}
			iCodTipoMovBaixa = rs.getString( "CODTIPOMOV3" ) != null ? rs.getInt( "CODTIPOMOV3")  : 0;
			if ( iCodTipoMovBaixa == 0) {
				Funcoes.mensagemErro( this, "Tipo de movimento para as NFes de Saída de Baixa não configurado!!" );
			}
			iCodProdPerda = rs.getString( "CODPROD" ) != null ? rs.getInt( "CODPROD") : 0;
			if ( iCodProdPerda == 0) {
				Funcoes.mensagemErro( this, "Produto para as NFes de Saída de Perda não configurado!!" );
			}			
			// A NULL fiscal code falls back to "55" and a NULL series to "1"; only a configured
			// but blank value triggers the message.
			sCodDocFisc = rs.getString( "CODDOCFISC" ) != null ? rs.getString( "CODDOCFISC").trim() : "55"; 
			if ( sCodDocFisc.equals( "" ) ) {				 
				Funcoes.mensagemErro( this, "Cód.Docto Fiscal para as NFes de Entrada não configurado!!" );
			}			
			sSerie = rs.getString( "SERIE" ) != null ? rs.getString( "SERIE").trim() : "1";
			if ( sSerie.equals( "" ) ) {
				Funcoes.mensagemErro( this, "Série para as NFes de Entrada não configurado!!" );
			}			
			// The loss exit reuses the same CODDOCFISC and SERIE columns as the entry and
			// write-off.
			sCodDocFiscPerda = rs.getString( "CODDOCFISC" ) != null ? rs.getString( "CODDOCFISC").trim() : "55"; 
			if ( sCodDocFisc.equals( "" ) ) {				 
				Funcoes.mensagemErro( this, "Cód.Docto Fiscal para as NFes de Saída de Perda não configurado!!" );
			}			
			sSeriePerda = rs.getString( "SERIE" ) != null ? rs.getString( "SERIE").trim() : "1";
			if ( sSeriePerda.equals( "" ) ) {
				Funcoes.mensagemErro( this, "Série para as NFes de Saída de Perda não configurado!!" );
			}			
			iCodFor = rs.getString( "CODFOR" ) != null ? rs.getInt( "CODFOR" ) : 0;
			if ( iCodFor == 0) {
				Funcoes.mensagemErro( this, "Fornecedor para as NFes de Entrada não configurado!!" );
			}
			iCodPlanoPag = rs.getString( "CODPLANOPAG" ) != null ? rs.getInt( "CODPLANOPAG") : 0;
			if ( iCodPlanoPag == 0) {
				Funcoes.mensagemErro( this, "Plano de pagamento para as NFes de Entrada não configurado!!" );
			}			
		}
		
		} catch ( Exception err ) {
			Funcoes.mensagemErro( this, "Erro ao buscar Preferências!\n" + err.toString(), true, con, err );
		}
		
	}
	
	/**
	 * Opens the screen on a product: a positive code is placed in the field first, then the master
	 * list is loaded either way.
	 */
	public void exec( int iCodProduto ) {

        if ( iCodProduto > 0 ) {
        	txtCodProd.setVlrInteger( new Integer( iCodProduto ) );
        }
        
        lcCampos.carregaDados();
    }

	@ Override
	public void actionPerformed( ActionEvent evt ) {

		// Print and preview are only forwarded to the base class below.
		if ( evt.getSource() == btPrevimp || evt.getSource() == btImp ) {
			// impressão tratada pela classe base
		} else if ( evt.getSource() == btCalc ) {
			carregaTotal();
		} else if ( evt.getSource() == btExportar ) {
			clonarRelacaoReclassificacao();
		} else if ( evt.getSource() == btGerarNFePerda ) {
			// Each fiscal button asks for confirmation with "N" as the default answer before
			// generating anything.
			if ( Funcoes.mensagemConfirma( this, "Tem certeza que deseja gerar a NFe de Saída de Perda - CFOP 5927?", "N" ) == JOptionPane.OK_OPTION ) {
				gerarSaidaPerda();
			}
		} else if ( evt.getSource() == btGerarNFeBaixa ) {
			if ( Funcoes.mensagemConfirma( this, "Tem certeza que deseja gerar a NFe de Saída de Baixa - CFOP 5926?", "N" ) == JOptionPane.OK_OPTION ) {
				gerarSaidaBaixa();
			}
		} else if ( evt.getSource() == btGerarNFeEntrada ) {
			if ( Funcoes.mensagemConfirma( this, "Tem certeza que deseja gerar a NFe de Entrada - CFOP 1926?", "N" ) == JOptionPane.OK_OPTION ) {
				gerarEntradaReclas();
			}
		} 
		// Every event, including the ones handled above, is also passed to the base class.
		super.actionPerformed( evt );
	}

	@ Override
	public void afterInsert( InsertEvent ievt ) {

		// A new master record immediately opens a detail insert; a new detail row refreshes the
		// factor total.
		if ( ievt.getListaCampos() == lcCampos ) {
			lcDet.insert( true );
			txtCodProdReclas.requestFocus();
		} else if ( ievt.getListaCampos() == lcDet ) {
			carregaTotal();
			txtCodProdReclas.requestFocus();
		}
	}

	@Override
	public void setConexao( Connection cn ) {

		// The lookups need the same connection as the form, and getPrefere runs here so
		// preferences exist before any button is used.
		super.setConexao( cn );
		lcProdOrig.setConexao( cn );
		lcProdDest.setConexao( cn );
		getPrefere();
	}

	@Override
	public void afterCarrega( CarregaEvent cevt ) {
		// Loading the master refreshes the factor total.
		if (cevt.getListaCampos() == lcCampos) {
			carregaTotal();
		} else if (cevt.getListaCampos() == lcProdOrig) {
			// When the source lookup resolves a product, the master (and with it the detail list)
			// is reloaded for that product.
			lcCampos.carregaDados( false );
			// Only a warning: non-M products such as type N are still allowed to continue.
			if ( !txtTipoProd.getVlrString().equals( "M" ) ) {
				Funcoes.mensagemErro( this, "O Tipo do Produto ideal para a operação de Reclassificação é Matéria-prima!!!" );
			}		
		} else if (cevt.getListaCampos() == lcProdDest) {
			
		}
	}
	
	@Override
	public void beforeInsert( InsertEvent ievt ) {
	}

	@Override
	public void beforeCarrega( CarregaEvent cevt ) {
	}

	@Override
	public void focusGained( FocusEvent fevt ) {
	}

	@Override
	public void focusLost( FocusEvent fevt ) {
		// Leaving the source code field reloads the master so the detail list matches what was
		// typed.
		if (fevt.getSource() == txtCodProd ) {
			lcCampos.carregaDados( false );
		}
	}
}
