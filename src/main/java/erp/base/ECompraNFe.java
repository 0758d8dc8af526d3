/*
 * Edits purchases, with the header in CPCOMPRA and the items in CPITCOMPRA. It also imports a
 * supplier's NF-e XML into a new purchase and closes a purchase into payables. importaXml reads
 * the issuer, date, number and key, then picks or creates a payment plan from the duplicates. It
 * posts the header and inserts one item per det element, registering missing products and
 * converting units along the way. beforePost computes each item's values and then reloads the
 * header so it shows the totals summed by the database. fechaCompra posts pending edits, refreshes
 * the totals, simulates the parcels from the plan and writes the title and its parcels in one
 * transaction. It then suggests offsetting supplier advances. The helpers share the connection con
 * and take company and branch from Aplicativo and ListaCampos.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.funcoes.FuncoesProdutos;
import erp.funcoes.PlanoPagXml;
import erp.funcoes.ReparcelaPagar;
import erp.telas.Aplicativo;
import erp.telas.EDetalhe;

import java.awt.event.ActionEvent;
import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.xml.parsers.DocumentBuilderFactory;

import org.freedom.acao.InsertEvent;
import org.freedom.acao.InsertListener;
import org.freedom.acao.PostEvent;
import org.freedom.acao.PostListener;
import org.freedom.bmps.Icone;
import org.freedom.componentes.JPanelPad;
import org.freedom.componentes.JTextFieldFK;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Compra (CPCOMPRA) e seus itens (CPITCOMPRA). Importa o XML da NF-e do fornecedor e, ao fechar,
 * gera o contas a pagar (FNPAGAR/FNITPAGAR) pelo plano de pagamento.
 */
public class ECompraNFe extends EDetalhe implements InsertListener, PostListener {

	private static final long serialVersionUID = 1L;

	private JPanelPad pinCab = new JPanelPad();

	private JPanelPad pinDet = new JPanelPad();

	private JTextFieldPad txtCodCompra = new JTextFieldPad( 4, 8, 0 );

	private JTextFieldPad txtCodFor = new JTextFieldPad( 4, 8, 0 );

	private JTextFieldFK txtRazFor = new JTextFieldFK( 0, 80, 0 );

	private JTextFieldPad txtCodPlanoPag = new JTextFieldPad( 4, 8, 0 );

	private JTextFieldFK txtDescPlanoPag = new JTextFieldFK( 0, 50, 0 );

	private JTextFieldPad txtSerie = new JTextFieldPad( 0, 8, 0 );

	private JTextFieldPad txtDocCompra = new JTextFieldPad( 4, 9, 0 );

	private JTextFieldPad txtDtEmitCompra = new JTextFieldPad( 1, 10, 0 );

	private JTextFieldPad txtDtEntCompra = new JTextFieldPad( 1, 10, 0 );

	private JTextFieldPad txtChaveNFe = new JTextFieldPad( 0, 44, 0 );

	private JTextFieldPad txtStatusCompra = new JTextFieldPad( 0, 2, 0 );

	private JTextFieldPad txtVlrProdCompra = new JTextFieldPad( 8, 15, Aplicativo.casasDecFin );

	private JTextFieldPad txtVlrDescCompra = new JTextFieldPad( 8, 15, Aplicativo.casasDecFin );

	private JTextFieldPad txtVlrLiqCompra = new JTextFieldPad( 8, 15, Aplicativo.casasDecFin );

	private JTextFieldPad txtCodItCompra = new JTextFieldPad( 4, 5, 0 );

	private JTextFieldPad txtCodProd = new JTextFieldPad( 4, 8, 0 );

	private JTextFieldFK txtDescProd = new JTextFieldFK( 0, 120, 0 );

	private JTextFieldPad txtCodNat = new JTextFieldPad( 0, 5, 0 );

	private JTextFieldPad txtQtdItCompra = new JTextFieldPad( 8, 15, Aplicativo.casasDec );

	private JTextFieldPad txtPrecoItCompra = new JTextFieldPad( 8, 15, 5 );

	private JTextFieldPad txtVlrDescItCompra = new JTextFieldPad( 8, 15, Aplicativo.casasDecFin );

	private JTextFieldPad txtVlrLiqItCompra = new JTextFieldPad( 8, 15, Aplicativo.casasDecFin );

	private JTextFieldPad txtVlrProdItCompra = new JTextFieldPad( 8, 15, Aplicativo.casasDecFin );

	// IPI, frete, seguro e outras (com o ICMS ST) do item: vêm do XML e entram no valor líquido.
	private JTextFieldPad txtVlrIPIItCompra = new JTextFieldPad( 8, 15, Aplicativo.casasDecFin );

	private JTextFieldPad txtVlrFreteItCompra = new JTextFieldPad( 8, 15, Aplicativo.casasDecFin );

	private JTextFieldPad txtVlrAdicItCompra = new JTextFieldPad( 8, 15, Aplicativo.casasDecFin );

	private JTextFieldPad txtVlrOutrasItCompra = new JTextFieldPad( 8, 15, Aplicativo.casasDecFin );

	private JButton btImpXml = new JButton( "Importar XML", Icone.novo( "btGerar.gif" ) );

	private JButton btFechar = new JButton( "Fechar compra", Icone.novo( "btOk.gif" ) );

	private ListaCampos lcFor = new ListaCampos( this, "FR" );

	private ListaCampos lcPlanoPag = new ListaCampos( this, "PG" );

	private ListaCampos lcProd = new ListaCampos( this, "PD" );

	public ECompraNFe() {

		super();
		setTitulo( "Compras" );
		setAtribos( 50, 50, 760, 520 );

		montaFK( lcFor, txtCodFor, txtRazFor, "CodFor", "RazFor", "Cód.for.", "Razão social do fornecedor", "FORNECED", "CP" );

		montaFK( lcPlanoPag, txtCodPlanoPag, txtDescPlanoPag, "CodPlanoPag", "DescPlanoPag", "Cód.plano", "Plano de pagamento", "PLANOPAG", "FN" );

		montaFK( lcProd, txtCodProd, txtDescProd, "CodProd", "DescProd", "Cód.Prod.", "Descrição do produto", "PRODUTO", "EQ" );

		/*** Cabeçalho ***/

		pinCab = new JPanelPad( 740, 150 );
		// Fields added from here go to the header panel and lcCampos until setListaCampos(true,
		// "COMPRA", "CP"). The same pattern then repeats for the items, with pinDet and lcDet.
		setListaCampos( lcCampos );
		setPainel( pinCab, pnCliCab );
		adicCampo( txtCodCompra, 7, 20, 90, 20, "CodCompra", "Cód.compra", (byte) 1, true );
		adicCampo( txtCodFor, 100, 20, 70, 20, "CodFor", "Cód.for.", (byte) 2, txtRazFor, true );
		adicDescFK( txtRazFor, 173, 20, 230, 20, "RazFor", "Razão social do fornecedor" );
		adicCampo( txtCodPlanoPag, 406, 20, 80, 20, "CodPlanoPag", "Cód.plano", (byte) 2, txtDescPlanoPag, false );
		adicDescFK( txtDescPlanoPag, 489, 20, 243, 20, "DescPlanoPag", "Plano de pagamento" );
		adicCampo( txtSerie, 7, 60, 60, 20, "Serie", "Série", (byte) -3, false );
		adicCampo( txtDocCompra, 70, 60, 80, 20, "DocCompra", "Doc.", (byte) -3, false );
		adicCampo( txtDtEmitCompra, 153, 60, 85, 20, "DtEmitCompra", "Emissão", (byte) -3, true );
		adicCampo( txtDtEntCompra, 241, 60, 85, 20, "DtEntCompra", "Entrada", (byte) -3, true );
		adicCampo( txtChaveNFe, 329, 60, 400, 20, "ChaveNFeCTE", "Chave da NF-e", (byte) -3, false );
		adicCampo( txtVlrProdCompra, 7, 100, 100, 20, "VlrProdCompra", "Vlr.produtos", (byte) -3, false );
		adicCampo( txtVlrDescCompra, 110, 100, 100, 20, "VlrDescCompra", "Vlr.desconto", (byte) -3, false );
		adicCampo( txtVlrLiqCompra, 213, 100, 100, 20, "VlrLiqCompra", "Vlr.líquido", (byte) -3, false );
		adicCampoInvisivel( txtStatusCompra, "StatusCompra", "Status", (byte) -3, false );
		adic( btImpXml, 406, 92, 160, 30 );
		adic( btFechar, 572, 92, 160, 30 );
		setListaCampos( true, "COMPRA", "CP" );
		lcCampos.setQueryInsert( true );
		setAltCab( 150 );

		// Os totais vêm da soma dos itens: o banco a refaz a cada item incluído (CPITCOMPRATGAI), e atualizaTotais ao fechar.
		txtVlrProdCompra.setAtivo( false );
		txtVlrDescCompra.setAtivo( false );
		txtVlrLiqCompra.setAtivo( false );

		/*** Itens ***/

		pinDet = new JPanelPad( 740, 60 );
		setPainel( pinDet, pnDet );
		setListaCampos( lcDet );
		setNavegador( navRod );
		adicCampo( txtCodItCompra, 7, 20, 40, 20, "CodItCompra", "Item", (byte) 1, true );
		adicCampo( txtCodProd, 50, 20, 70, 20, "CodProd", "Cód.Prod.", (byte) 2, txtDescProd, true );
		adicDescFK( txtDescProd, 123, 20, 230, 20, "DescProd", "Descrição do produto" );
		adicCampo( txtCodNat, 356, 20, 50, 20, "CodNat", "CFOP", (byte) -3, false );
		adicCampo( txtQtdItCompra, 409, 20, 80, 20, "QtdItCompra", "Qtd.", (byte) -3, true );
		adicCampo( txtPrecoItCompra, 492, 20, 80, 20, "PrecoItCompra", "Preço", (byte) -3, true );
		adicCampo( txtVlrDescItCompra, 575, 20, 70, 20, "VlrDescItCompra", "Vlr.desc.", (byte) -3, false );
		adicCampo( txtVlrLiqItCompra, 648, 20, 80, 20, "VlrLiqItCompra", "Vlr.líq.", (byte) -3, false );
		adicCampoInvisivel( txtVlrProdItCompra, "VlrProdItCompra", "Vlr.prod.", (byte) -3, false );
		adicCampoInvisivel( txtVlrIPIItCompra, "VlrIPIItCompra", "Vlr.IPI", (byte) -3, false );
		adicCampoInvisivel( txtVlrFreteItCompra, "VlrFreteItCompra", "Vlr.frete", (byte) -3, false );
		adicCampoInvisivel( txtVlrAdicItCompra, "VlrAdicItCompra", "Vlr.seguro", (byte) -3, false );
		adicCampoInvisivel( txtVlrOutrasItCompra, "VlrOutrasItCompra", "Vlr.outras", (byte) -3, false );
		setListaCampos( true, "ITCOMPRA", "CP" );
		// Items are listed in CODITCOMPRA order.
		lcDet.setOrdem( "CODITCOMPRA" );
		lcDet.setQueryInsert( false );
		setAltDet( 60 );

		txtVlrLiqItCompra.setAtivo( false );

		montaTab();
		tab.setTamColuna( 40, 0 );
		// Colunas dos campos invisíveis: produtos, IPI, frete, seguro e outras.
		for ( int i = 8; i <= 12; i++ ) {
			tab.setColunaInvisivel( i );
		}

		// The insert listener sits on the header only and the post listener on the items only. So
		// afterInsert fills header defaults, and beforePost computes item values.
		lcCampos.addInsertListener( this );
		lcDet.addPostListener( this );
		btImpXml.addActionListener( this );
		btFechar.addActionListener( this );
	}

	public void exec( int iCodCompra ) {

		txtCodCompra.setVlrInteger( iCodCompra );
		lcCampos.carregaDados();
	}

	/** Soma dos itens no cabeçalho da compra. */
	private void atualizaTotais( int codCompra ) throws SQLException {

		String soma = "(SELECT COALESCE(SUM(I.%s),0) FROM CPITCOMPRA I WHERE I.CODEMP=C.CODEMP AND I.CODFILIAL=C.CODFILIAL AND I.CODCOMPRA=C.CODCOMPRA)";
		PreparedStatement ps = con.prepareStatement( "UPDATE CPCOMPRA C SET VLRPRODCOMPRA=" + String.format( soma, "VLRPRODITCOMPRA" ) + ", VLRDESCCOMPRA="
				+ String.format( soma, "VLRDESCITCOMPRA" ) + ", VLRLIQCOMPRA=" + String.format( soma, "VLRLIQITCOMPRA" )
				+ " WHERE CODEMP=? AND CODFILIAL=? AND CODCOMPRA=?" );
		ps.setInt( 1, Aplicativo.iCodEmp );
		ps.setInt( 2, ListaCampos.getMasterFilial( "CPCOMPRA" ) );
		ps.setInt( 3, codCompra );
		ps.executeUpdate();
		ps.close();
		// When called from fechaCompra, auto-commit has not yet been switched off, so this update
		// is saved before the title's own transaction starts.
		if ( !con.getAutoCommit() ) {
			con.commit();
		}
	}

	/**
	 * Importa a NF-e do fornecedor numa compra nova: cabeçalho, plano pelas duplicatas e itens.
	 * Produto sem cadastro abre o cadastro via XML; unidade diferente da do produto, o fator de
	 * conversão do fornecedor.
	 */
	private void importaXml() {

		JFileChooser fc = new JFileChooser();
		fc.setFileFilter( new FileNameExtensionFilter( "XML da NF-e", "xml" ) );
		// Cancelling the file chooser ends the import without writing anything.
		if ( fc.showOpenDialog( this ) != JFileChooser.APPROVE_OPTION ) {
			return;
		}
		File arq = fc.getSelectedFile();
		int iImportados = 0;
		String sIgnorados = "";
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// The parser rejects any document with a DOCTYPE declaration. Such a file throws here
			// and ends in the catch below.
			factory.setFeature( "http://apache.org/xml/features/disallow-doctype-decl", true );
			Document doc = factory.newDocumentBuilder().parse( arq );

			// elemento takes the first match anywhere in the document. A missing element gives
			// null, and tag then returns an empty string instead of failing.
			Element emit = elemento( doc, "emit" );
			Element ide = elemento( doc, "ide" );
			String sRazFor = tag( emit, "xNome" );
			int iCodFor = getCodFor( tag( emit, "CNPJ" ) );
			// An unknown supplier stops the import before anything is inserted.
			if ( iCodFor == 0 ) {
				Funcoes.mensagemErro( this, "Fornecedor " + sRazFor + " (CNPJ " + tag( emit, "CNPJ" ) + ") não cadastrado!" );
				return;
			}
			// dhEmi (versão 3/4) ou dEmi (versão 2): a data é o começo, aaaa-mm-dd.
			String sEmi = tag( ide, "dhEmi" ).length() > 0 ? tag( ide, "dhEmi" ) : tag( ide, "dEmi" );
			// The substrings rearrange positions 0-4, 5-7 and 8-10 into dd/mm/aaaa for
			// strDateToDate. A date shorter than ten characters throws and ends in the catch with
			// nothing inserted.
			Date dtEmit = Funcoes.strDateToDate( sEmi.substring( 8, 10 ) + "/" + sEmi.substring( 5, 7 ) + "/" + sEmi.substring( 0, 4 ) );
			String sNNF = tag( ide, "nNF" );

			// insert triggers afterInsert, which sets both dates to today. The emission date is
			// then replaced by the one in the XML, while the entry date stays as today.
			lcCampos.insert( true );
			txtCodFor.setVlrInteger( iCodFor );
			// Loading the supplier lookup fills the name beside the code.
			lcFor.carregaDados();
			txtSerie.setVlrString( tag( ide, "serie" ) );
			txtDocCompra.setVlrString( sNNF );
			txtDtEmitCompra.setVlrDate( dtEmit );
			// The key comes from the Id attribute of infNFe, with the NFe text removed.
			txtChaveNFe.setVlrString( elemento( doc, "infNFe" ).getAttribute( "Id" ).replace( "NFe", "" ) );
			// The plan is chosen before the header post so that it is saved with the header. vNF
			// comes from the ICMSTot totals.
			int iCodPlano = escolhePlano( doc, dtEmit, valor( elemento( doc, "ICMSTot" ), "vNF" ), sNNF, sRazFor );
			if ( iCodPlano > 0 ) {
				txtCodPlanoPag.setVlrInteger( iCodPlano );
				lcPlanoPag.carregaDados();
			}
			// If the header post fails, no item is inserted.
			if ( !lcCampos.post() ) {
				return;
			}

			// Each det element becomes one purchase item, in document order.
			NodeList dets = doc.getElementsByTagName( "det" );
			for ( int i = 0; i < dets.getLength(); i++ ) {
				Element det = (Element) dets.item( i );
				String sCodProdFor = tag( det, "cProd" );
				String sUnid = tag( det, "uCom" );
				BigDecimal bdQtd = valor( det, "qCom" );
				// The product is looked up by supplier and the supplier's own product code. If
				// none is found, the registration dialog opens. A cancel there leaves 0, so the
				// item is skipped and listed at the end.
				int iCodProd = FuncoesProdutos.getCodProdRefFor( con, iCodFor, sCodProdFor );
				if ( iCodProd == 0 ) {
					iCodProd = cadastraProduto( iCodFor, det );
				}
				if ( iCodProd == 0 ) {
					sIgnorados += "\n" + sCodProdFor + " - " + tag( det, "xProd" );
					continue;
				}
				// Units are compared ignoring case, and only a different unit brings in the
				// conversion factor. Example: 2 units in the XML with factor 12 become 24 in the
				// product's unit.
				if ( !FuncoesProdutos.getCodUnid( con, iCodProd ).equalsIgnoreCase( sUnid ) ) {
					bdQtd = bdQtd.multiply( getFatConv( iCodProd, iCodFor, sUnid, det, sRazFor ) );
				}

				lcDet.insert( true );
				txtCodProd.setVlrInteger( iCodProd );
				txtCodNat.setVlrString( tag( det, "CFOP" ) );
				txtQtdItCompra.setVlrBigDecimal( bdQtd );
				// O preço sai do valor dos produtos, para que quantidade x preço dê o valor da nota.
				txtPrecoItCompra.setVlrBigDecimal( valor( det, "vProd" ).divide( bdQtd, 5, RoundingMode.HALF_UP ) );
				txtVlrDescItCompra.setVlrBigDecimal( valor( det, "vDesc" ) );
				txtVlrIPIItCompra.setVlrBigDecimal( valor( det, "vIPI" ) );
				txtVlrFreteItCompra.setVlrBigDecimal( valor( det, "vFrete" ) );
				txtVlrAdicItCompra.setVlrBigDecimal( valor( det, "vSeg" ) );
				// ICMS ST is folded into the other-charges field, so it is included in the net
				// value computed in beforePost.
				txtVlrOutrasItCompra.setVlrBigDecimal( valor( det, "vOutro" ).add( valor( det, "vICMSST" ) ) );
				// A failed item post stops the loop. The header is still reloaded, and the message
				// below counts only the items posted so far.
				if ( !lcDet.post() ) {
					break;
				}
				iImportados++;
			}

			// Reloading the header shows the totals the database summed for the inserted items.
			lcCampos.carregaDados();
			Funcoes.mensagemInforma( this, "NF-e " + sNNF + " importada na compra " + txtCodCompra.getVlrInteger() + ": " + iImportados + " item(ns)."
					+ ( sIgnorados.length() > 0 ? "\nItens sem produto, não importados:" + sIgnorados : "" ) );
		}
		catch ( Exception err ) {
			Funcoes.mensagemErro( this, "Erro ao importar o XML!\n" + err.getMessage(), true, con, err );
		}
	}

	/** O fornecedor do CNPJ, ou 0. */
	private int getCodFor( String sCNPJ ) throws SQLException {

		// The CNPJ is matched exactly as the XML gives it. With no row the result is 0, and if
		// several suppliers share it, the first row returned is used.
		PreparedStatement ps = con.prepareStatement( "SELECT CODFOR FROM CPFORNECED WHERE CODEMP=? AND CODFILIAL=? AND CNPJFOR=?" );
		ps.setInt( 1, Aplicativo.iCodEmp );
		ps.setInt( 2, ListaCampos.getMasterFilial( "CPFORNECED" ) );
		ps.setString( 3, sCNPJ );
		ResultSet rs = ps.executeQuery();
		int iCodFor = rs.next() ? rs.getInt( 1 ) : 0;
		rs.close();
		ps.close();
		return iCodFor;
	}

	/**
	 * Cadastra o produto do item pelo DLCadasProdXML e o liga ao código do fornecedor (CPPRODFOR).
	 * Devolve o código novo, ou 0 se o usuário cancelar.
	 */
	private int cadastraProduto( int iCodFor, Element det ) throws SQLException {

		String sCodProdFor = tag( det, "cProd" );
		// Only an all-digit EAN is kept. Any other text becomes empty, and the product is saved
		// without a barcode.
		String sEAN = tag( det, "cEAN" ).matches( "[0-9]+" ) ? tag( det, "cEAN" ) : "";
		DLCadasProdXML dl = new DLCadasProdXML();
		dl.setConexao( con );
		dl.setDescProd( tag( det, "xProd" ) );
		// The auxiliary description is the product name cut to 40 characters.
		dl.setDescAuxProd( Funcoes.copy( tag( det, "xProd" ), 40 ).trim() );
		dl.setRefProd( sCodProdFor );
		dl.setCodFabProd( sCodProdFor );
		dl.setCodBarProd( sEAN );
		dl.setPrecoCompra( valor( det, "vUnCom" ) );
		dl.setCodFisc( tag( det, "NCM" ) );
		dl.setCodUnid( tag( det, "uCom" ) );
		dl.setVisible( true );
		// Cancel returns 0 without writing anything, which makes importaXml skip the item.
		if ( !dl.OK ) {
			dl.dispose();
			return 0;
		}
		// The new code is MAX+1 within the company and branch, read just before the insert.
		int iCodProd = proximoCodigo( "EQPRODUTO", "CODPROD" );
		PreparedStatement ps = con.prepareStatement( "INSERT INTO EQPRODUTO (CODEMP, CODFILIAL, CODPROD, DESCPROD, DESCAUXPROD, REFPROD, CODBARPROD, "
				+ "CODFABPROD, TIPOPROD, PRECOBASEPROD, CODEMPFC, CODFILIALFC, CODFISC, CODEMPUD, CODFILIALUD, CODUNID, CODEMPGP, CODFILIALGP, CODGRUP, "
				+ "CODEMPMC, CODFILIALMC, CODMARCA, CODEMPAX, CODFILIALAX, CODALMOX, ATIVOPROD, CVPROD, DTINS) "
				+ "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,'S','A',CURRENT_DATE)" );
		// Positions 11 to 25 hold five foreign keys of three columns each, filled by chave.
		// ATIVOPROD, CVPROD and DTINS are fixed in the SQL.
		ps.setInt( 1, Aplicativo.iCodEmp );
		ps.setInt( 2, ListaCampos.getMasterFilial( "EQPRODUTO" ) );
		ps.setInt( 3, iCodProd );
		ps.setString( 4, dl.getDescProd() );
		ps.setString( 5, dl.getDescAuxProd() );
		ps.setString( 6, dl.getRefProd() );
		// An empty barcode is stored as NULL rather than as an empty string.
		ps.setString( 7, dl.getCodBarProd().length() == 0 ? null : dl.getCodBarProd() );
		ps.setString( 8, dl.getCodFabProd() );
		ps.setString( 9, dl.getTipoProd() );
		ps.setBigDecimal( 10, dl.getPrecoProd() );
		chave( ps, 11, "LFCLFISCAL", dl.getCodFisc() );
		chave( ps, 14, "EQUNIDADE", dl.getCodUnid() );
		chave( ps, 17, "EQGRUPO", dl.getCodGrup() );
		chave( ps, 20, "EQMARCA", dl.getCodMarca() );
		// A storage-location code of 0 is passed as empty text, so chave writes three NULLs.
		chave( ps, 23, "EQALMOX", dl.getCodAlmox() == 0 ? "" : dl.getCodAlmox() );
		ps.executeUpdate();
		ps.close();

		// The supplier's code is stored against the new product. This is the same
		// supplier-and-code pair that importaXml passes to getCodProdRefFor for later items.
		ps = con.prepareStatement( "INSERT INTO CPPRODFOR (CODEMP, CODFILIAL, CODFOR, CODPROD, REFPRODFOR, DTINS) VALUES (?,?,?,?,?,CURRENT_DATE)" );
		ps.setInt( 1, Aplicativo.iCodEmp );
		ps.setInt( 2, ListaCampos.getMasterFilial( "CPPRODFOR" ) );
		ps.setInt( 3, iCodFor );
		ps.setInt( 4, iCodProd );
		ps.setString( 5, sCodProdFor );
		ps.executeUpdate();
		ps.close();

		// O fator informado no cadastro vale para a unidade do XML deste fornecedor.
		if ( dl.getUnidFat().length() > 0 && dl.getFatConv().signum() > 0 ) {
			ps = con.prepareStatement( "INSERT INTO EQFATCONV (CODEMP, CODFILIAL, CODPROD, CODFOR, CODUNID, FATCONV, CODBARPROD) VALUES (?,?,?,?,?,?,?)" );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "EQFATCONV" ) );
			ps.setInt( 3, iCodProd );
			ps.setInt( 4, iCodFor );
			ps.setString( 5, dl.getUnidFat() );
			ps.setBigDecimal( 6, dl.getFatConv() );
			ps.setString( 7, sEAN );
			ps.executeUpdate();
			ps.close();
		}
		// When auto-commit is off, the product, the supplier link and the factor are committed
		// together.
		if ( !con.getAutoCommit() ) {
			con.commit();
		}
		dl.dispose();
		return iCodProd;
	}

	/**
	 * Fator que leva a quantidade da unidade do XML à do produto: o gravado para o fornecedor
	 * (EQFATCONV) ou, sem ele, o que o usuário confirmar no DLFatConvFornecedor; cancelado, 1.
	 */
	private BigDecimal getFatConv( int iCodProd, int iCodFor, String sUnid, Element det, String sRazFor ) throws SQLException {

		// The factor is looked up per product, unit and supplier. A missing or non-positive value
		// falls through to the dialog.
		PreparedStatement ps = con.prepareStatement( "SELECT FATCONV FROM EQFATCONV WHERE CODEMP=? AND CODFILIAL=? AND CODPROD=? AND CODUNID=? AND CODFOR=?" );
		ps.setInt( 1, Aplicativo.iCodEmp );
		ps.setInt( 2, ListaCampos.getMasterFilial( "EQFATCONV" ) );
		ps.setInt( 3, iCodProd );
		ps.setString( 4, sUnid );
		ps.setInt( 5, iCodFor );
		ResultSet rs = ps.executeQuery();
		BigDecimal bdFator = rs.next() ? rs.getBigDecimal( 1 ) : null;
		rs.close();
		ps.close();
		if ( bdFator != null && bdFator.signum() > 0 ) {
			return bdFator;
		}
		// Sugestão do próprio XML: a quantidade tributável por unidade comercial.
		BigDecimal bdFatXml = BigDecimal.ONE;
		// Example: qCom 2 and qTrib 24 suggest a factor of 12.00000. If either is missing or zero,
		// the suggestion stays at 1.
		if ( valor( det, "qTrib" ).signum() > 0 && valor( det, "qCom" ).signum() > 0 ) {
			bdFatXml = valor( det, "qTrib" ).divide( valor( det, "qCom" ), 5, RoundingMode.HALF_UP );
		}
		DLFatConvFornecedor dl = new DLFatConvFornecedor( this, con, iCodProd, iCodFor, tag( det, "xProd" ), sRazFor, sUnid,
				tag( det, "cEAN" ).matches( "[0-9]+" ) ? tag( det, "cEAN" ) : "", bdFatXml );
		dl.setVisible( true );
		// A cancelled dialog gives 1, so the quantity stays as the XML states it.
		bdFator = dl.confirmou() ? dl.getFator() : BigDecimal.ONE;
		dl.dispose();
		return bdFator;
	}

	/**
	 * O plano de compra cujas parcelas (dias e percentuais) são as das duplicatas do XML; sem ele,
	 * o DLPlanoPagXml decide: manter o padrão (0), usar um plano existente ou cadastrar um novo.
	 * Os dias contam da emissão, a data base dos vencimentos ao fechar a compra.
	 */
	private int escolhePlano( Document doc, Date dtEmit, BigDecimal bdVlrNF, String sNNF, String sRazFor ) throws SQLException {

		NodeList dups = doc.getElementsByTagName( "dup" );
		// No duplicates means no plan: 0 leaves the header's plan field empty.
		if ( dups.getLength() == 0 ) {
			return 0;
		}
		PlanoPagXml.Decisao d = new PlanoPagXml.Decisao();
		d.nNF = sNNF;
		d.fornecedor = sRazFor;
		d.baseEmissao = true;
		d.dtBase = dtEmit;
		d.vlrCompra = bdVlrNF;
		d.dups = new Vector<PlanoPagXml.Dup>();
		BigDecimal bdSoma = BigDecimal.ZERO;
		String sDias = "";
		for ( int i = 0; i < dups.getLength(); i++ ) {
			Element dup = (Element) dups.item( i );
			String sVenc = tag( dup, "dVenc" );
			PlanoPagXml.Dup p = new PlanoPagXml.Dup();
			p.venc = Funcoes.strDateToDate( sVenc.substring( 8, 10 ) + "/" + sVenc.substring( 5, 7 ) + "/" + sVenc.substring( 0, 4 ) );
			// Days count from the emission date to each due date, using dataDiff.
			p.dias = Funcoes.dataDiff( dtEmit, p.venc );
			p.valor = valor( dup, "vDup" );
			bdSoma = bdSoma.add( p.valor );
			sDias += ( i == 0 ? "" : "/" ) + p.dias;
			d.dups.add( p );
		}
		// The plan name lists the days, as in XML 30/60/90 DIAS, cut to 50 characters.
		d.nome = Funcoes.copy( "XML " + sDias + " DIAS", 50 ).trim();

		// Percentuais das parcelas, o último fechando 100; o valor pelo plano segue ReparcelaPagar.simula.
		BigDecimal[] percs = new BigDecimal[ d.dups.size() ];
		BigDecimal bdPercTot = BigDecimal.ZERO;
		BigDecimal bdDistrib = BigDecimal.ZERO;
		for ( int i = 0; i < percs.length; i++ ) {
			PlanoPagXml.Dup p = d.dups.get( i );
			// Example: three duplicates of 100.00 with vNF 300.00 give 33.33, 33.33 and 100 -
			// 66.66 = 33.34 percent. The plan values are 99.99, 99.99 and 300.00 - 199.98 =
			// 100.02, so the last parcel absorbs the rounding. If the duplicates add up to zero
			// while there is more than one, the division throws.
			percs[ i ] = i < percs.length - 1 ? p.valor.multiply( new BigDecimal( 100 ) ).divide( bdSoma, 2, RoundingMode.HALF_UP )
					: new BigDecimal( 100 ).subtract( bdPercTot );
			bdPercTot = bdPercTot.add( percs[ i ] );
			p.valorPlano = bdVlrNF.multiply( percs[ i ] ).divide( new BigDecimal( 100 ), 2, RoundingMode.HALF_UP );
			if ( i == percs.length - 1 ) {
				p.valorPlano = bdVlrNF.subtract( bdDistrib );
			}
			bdDistrib = bdDistrib.add( p.valorPlano );
		}

		// The first purchase plan whose third column matches the parcel count as text, and whose
		// parcels match, is reused. plano[0] holds its code.
		for ( String[] plano : PlanoPagXml.planosCompra( con ) ) {
			if ( String.valueOf( percs.length ).equals( plano[ 2 ] ) && mesmasParcelas( Integer.parseInt( plano[ 0 ] ), d.dups, percs ) ) {
				return Integer.parseInt( plano[ 0 ] );
			}
		}

		DLPlanoPagXml dl = new DLPlanoPagXml( this, con, d );
		dl.setVisible( true );
		// Action 1 uses the plan picked in the dialog, and action 2 creates a new plan with the
		// name typed there. Any other value returns 0.
		int iAcao = dl.getAcao();
		dl.dispose();
		if ( iAcao == 1 ) {
			return dl.getCodPlano();
		}
		if ( iAcao == 2 ) {
			return criaPlano( dl.getNome(), d.dups, percs );
		}
		return 0;
	}

	private boolean mesmasParcelas( int iCodPlano, Vector<PlanoPagXml.Dup> dups, BigDecimal[] percs ) throws SQLException {

		// Rows are compared in parcel-number order against the duplicates, by position.
		PreparedStatement ps = con.prepareStatement( "SELECT DIASPAG, PERCPAG FROM FNPARCPAG WHERE CODEMP=? AND CODFILIAL=? AND CODPLANOPAG=? ORDER BY NROPARCPAG" );
		ps.setInt( 1, Aplicativo.iCodEmp );
		ps.setInt( 2, ListaCampos.getMasterFilial( "FNPARCPAG" ) );
		ps.setInt( 3, iCodPlano );
		ResultSet rs = ps.executeQuery();
		int i = 0;
		boolean bIgual = true;
		while ( rs.next() ) {
			// compareTo ignores scale, so 50.0 and 50.00 match. Extra plan rows fail on i <
			// percs.length, and too few rows fail the final count check. Example: rows of 30
			// days/50 and 60 days/50 match duplicates at 30 and 60 days with 50.00 each.
			bIgual = bIgual && i < percs.length && rs.getInt( 1 ) == dups.get( i ).dias && rs.getBigDecimal( 2 ).compareTo( percs[ i ] ) == 0;
			i++;
		}
		rs.close();
		ps.close();
		return bIgual && i == percs.length;
	}

	/** Plano de pagamento de compra novo, com as parcelas das duplicatas. */
	private int criaPlano( String sNome, Vector<PlanoPagXml.Dup> dups, BigDecimal[] percs ) throws SQLException {

		// The new plan code is MAX+1, and parcels are numbered from 1 in duplicate order.
		int iCodPlano = proximoCodigo( "FNPLANOPAG", "CODPLANOPAG" );
		PreparedStatement ps = con.prepareStatement( "INSERT INTO FNPLANOPAG (CODEMP, CODFILIAL, CODPLANOPAG, DESCPLANOPAG, PARCPLANOPAG, ATIVOPLANOPAG, "
				+ "CVPLANOPAG) VALUES (?,?,?,?,?,'S','C')" );
		ps.setInt( 1, Aplicativo.iCodEmp );
		ps.setInt( 2, ListaCampos.getMasterFilial( "FNPLANOPAG" ) );
		ps.setInt( 3, iCodPlano );
		ps.setString( 4, Funcoes.copy( sNome, 50 ).trim() );
		ps.setInt( 5, percs.length );
		ps.executeUpdate();
		ps.close();
		for ( int i = 0; i < percs.length; i++ ) {
			ps = con.prepareStatement( "INSERT INTO FNPARCPAG (CODEMP, CODFILIAL, CODPLANOPAG, NROPARCPAG, DIASPAG, PERCPAG) VALUES (?,?,?,?,?,?)" );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "FNPARCPAG" ) );
			ps.setInt( 3, iCodPlano );
			ps.setInt( 4, i + 1 );
			ps.setInt( 5, dups.get( i ).dias );
			ps.setBigDecimal( 6, percs[ i ] );
			ps.executeUpdate();
			ps.close();
		}
		if ( !con.getAutoCommit() ) {
			con.commit();
		}
		return iCodPlano;
	}

	/**
	 * Fecha a compra: grava o título (FNPAGAR) e as parcelas (FNITPAGAR) pelo plano de pagamento,
	 * com vencimentos a partir da emissão, e oferece a compensação de adiantamentos do fornecedor.
	 */
	private void fechaCompra() {

		// Pending edits are posted first, item then header. A failed post stops the closing.
		if ( ( lcDet.getStatus() == ListaCampos.LCS_INSERT || lcDet.getStatus() == ListaCampos.LCS_EDIT ) && !lcDet.post() ) {
			return;
		}
		if ( ( lcCampos.getStatus() == ListaCampos.LCS_INSERT || lcCampos.getStatus() == ListaCampos.LCS_EDIT ) && !lcCampos.post() ) {
			return;
		}
		// After those posts the header must be in LCS_SELECT; otherwise the user is asked to
		// select a purchase.
		if ( lcCampos.getStatus() != ListaCampos.LCS_SELECT ) {
			Funcoes.mensagemInforma( this, "Selecione a compra a fechar!" );
			return;
		}
		if ( tab.getNumLinhas() == 0 ) {
			Funcoes.mensagemInforma( this, "A compra não tem itens!" );
			return;
		}
		if ( txtCodPlanoPag.getVlrInteger() == 0 ) {
			Funcoes.mensagemInforma( this, "Informe o plano de pagamento!" );
			txtCodPlanoPag.requestFocus();
			return;
		}
		int iCodCompra = txtCodCompra.getVlrInteger();
		int iCodPag = 0;
		boolean bAuto = true;
		try {
			bAuto = con.getAutoCommit();
			// A title already linked to this purchase means it was closed before. FIRST 1 is
			// enough to find out.
			PreparedStatement ps = con.prepareStatement( "SELECT FIRST 1 CODPAG FROM FNPAGAR WHERE CODEMPCP=? AND CODFILIALCP=? AND CODCOMPRA=?" );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "CPCOMPRA" ) );
			ps.setInt( 3, iCodCompra );
			ResultSet rs = ps.executeQuery();
			iCodPag = rs.next() ? rs.getInt( 1 ) : 0;
			rs.close();
			ps.close();
			if ( iCodPag > 0 ) {
				Funcoes.mensagemInforma( this, "A compra " + iCodCompra + " já foi fechada: título " + iCodPag + " do contas a pagar." );
				return;
			}

			// Totals are summed and the header reloaded before txtVlrLiqCompra is read, so the
			// title uses the current sum of the items.
			atualizaTotais( iCodCompra );
			lcCampos.carregaDados();
			ReparcelaPagar.Titulo t = new ReparcelaPagar.Titulo();
			t.totLiquido = txtVlrLiqCompra.getVlrBigDecimal();
			t.dataPag = txtDtEmitCompra.getVlrDate();
			// simula builds the parcels from the plan and the emission date, and their count is
			// shown in the confirmation.
			List<ReparcelaPagar.Parcela> parcelas = ReparcelaPagar.simula( con, t, txtCodPlanoPag.getVlrInteger() );
			if ( Funcoes.mensagemConfirma( this, "Fechar a compra " + iCodCompra + " gerando o contas a pagar de " + Funcoes.bdToStr( t.totLiquido ) + " em "
					+ parcelas.size() + " parcela(s)?" ) != JOptionPane.YES_OPTION ) {
				return;
			}

			// From here on, the number, the title and the parcels commit together or roll back
			// together in the catch.
			con.setAutoCommit( false );
			int iFilialPag = ListaCampos.getMasterFilial( "FNPAGAR" );
			// SPGERANUM returns the next title number for the company, the branch and the PA code.
			ps = con.prepareStatement( "SELECT ISEQ FROM SPGERANUM(?,?,?)" );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, iFilialPag );
			ps.setString( 3, "PA" );
			rs = ps.executeQuery();
			rs.next();
			iCodPag = rs.getInt( 1 );
			rs.close();
			ps.close();

			ps = con.prepareStatement( "INSERT INTO FNPAGAR (CODEMP, CODFILIAL, CODPAG, CODEMPFR, CODFILIALFR, CODFOR, CODEMPPG, CODFILIALPG, CODPLANOPAG, "
					+ "CODEMPCP, CODFILIALCP, CODCOMPRA, DOCPAG) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)" );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, iFilialPag );
			ps.setInt( 3, iCodPag );
			// chave fills the three-column keys for supplier, plan and purchase at positions 4, 7
			// and 10.
			chave( ps, 4, "CPFORNECED", txtCodFor.getVlrInteger() );
			chave( ps, 7, "FNPLANOPAG", txtCodPlanoPag.getVlrInteger() );
			chave( ps, 10, "CPCOMPRA", iCodCompra );
			// An empty document number is sent as NULL; otherwise the field's integer value is
			// used.
			ps.setObject( 13, txtDocCompra.getVlrString().trim().length() == 0 ? null : txtDocCompra.getVlrInteger() );
			ps.executeUpdate();
			ps.close();

			for ( ReparcelaPagar.Parcela p : parcelas ) {
				ps = con.prepareStatement( "INSERT INTO FNITPAGAR (CODEMP, CODFILIAL, CODPAG, NPARCPAG, DTVENCITPAG, VLRAPAGITPAG, VLRPAGOITPAG, STATUSITPAG, "
						+ "DTINS, HINS, IDUSUINS) VALUES (?,?,?,?,?,?,0,'P1',CURRENT_DATE,CURRENT_TIME,USER)" );
				ps.setInt( 1, Aplicativo.iCodEmp );
				ps.setInt( 2, iFilialPag );
				ps.setInt( 3, iCodPag );
				ps.setInt( 4, p.nparc );
				ps.setDate( 5, p.venc );
				ps.setBigDecimal( 6, p.valor );
				ps.executeUpdate();
				ps.close();
			}
			con.commit();
		}
		catch ( SQLException err ) {
			try {
				// The rollback runs only when auto-commit is off. The return that follows skips
				// the success message and the advance suggestion.
				if ( !con.getAutoCommit() ) {
					con.rollback();
				}
			}
			catch ( SQLException e ) {
				// vale o erro já mostrado
			}
			Funcoes.mensagemErro( this, "Erro ao fechar a compra!\n" + err.getMessage(), true, con, err );
			return;
		}
		finally {
			try {
				// The original auto-commit mode is restored on every exit from the try, including
				// the early returns for an already closed purchase and for a declined
				// confirmation.
				con.setAutoCommit( bAuto );
			}
			catch ( SQLException e ) {
				e.printStackTrace();
			}
		}
		// iCodPag is positive here only after the commit, because every other path has already
		// returned inside the try.
		if ( iCodPag > 0 ) {
			Funcoes.mensagemInforma( this, "Compra " + iCodCompra + " fechada: título " + iCodPag + " gerado no contas a pagar." );
			DLSugCompAdiant.sugere( this, con, iCodCompra, iCodPag );
		}
	}

	/** O próximo código da tabela na empresa e filial. */
	private int proximoCodigo( String sTabela, String sColuna ) throws SQLException {

		// The table and column names are concatenated into the SQL. The result is the highest code
		// plus one, or 1 when the company and branch have no rows.
		PreparedStatement ps = con.prepareStatement( "SELECT COALESCE(MAX(" + sColuna + "),0)+1 FROM " + sTabela + " WHERE CODEMP=? AND CODFILIAL=?" );
		ps.setInt( 1, Aplicativo.iCodEmp );
		ps.setInt( 2, ListaCampos.getMasterFilial( sTabela ) );
		ResultSet rs = ps.executeQuery();
		rs.next();
		int iCod = rs.getInt( 1 );
		rs.close();
		ps.close();
		return iCod;
	}

	/** Chave estrangeira (empresa, filial da tabela, código) a partir de pos; código vazio grava nulas. */
	private static void chave( PreparedStatement ps, int pos, String sTabela, Object codigo ) throws SQLException {

		// Null or blank text counts as empty. Example: chave(ps, 11, "LFCLFISCAL", "") writes NULL
		// at positions 11, 12 and 13. A non-empty code writes the company, the table's master
		// branch and the code.
		boolean bNulo = codigo == null || codigo.toString().trim().length() == 0;
		ps.setObject( pos, bNulo ? null : Aplicativo.iCodEmp, java.sql.Types.INTEGER );
		ps.setObject( pos + 1, bNulo ? null : ListaCampos.getMasterFilial( sTabela ), java.sql.Types.INTEGER );
		ps.setObject( pos + 2, bNulo ? null : codigo );
	}

	private static Element elemento( Document doc, String sNome ) {

		// Returns the first element with that name anywhere in the document, or null if there is
		// none.
		return (Element) doc.getElementsByTagName( sNome ).item( 0 );
	}

	/** O texto do primeiro elemento sNome dentro de el, ou "". */
	private static String tag( Element el, String sNome ) {

		NodeList nl = el == null ? null : el.getElementsByTagName( sNome );
		return nl == null || nl.getLength() == 0 ? "" : nl.item( 0 ).getTextContent().trim();
	}

	private static BigDecimal valor( Element el, String sNome ) {

		// An absent or empty tag counts as zero. Text that is not a number throws
		// NumberFormatException, which importaXml reports in its catch.
		return tag( el, sNome ).length() == 0 ? BigDecimal.ZERO : new BigDecimal( tag( el, sNome ) );
	}

	/** Compra nova: entrada e emissão hoje, pendente (P1). */
	public void afterInsert( InsertEvent ievt ) {

		// Only a new header gets these defaults; new items are left untouched.
		if ( ievt.getListaCampos() == lcCampos ) {
			txtDtEntCompra.setVlrDate( new Date() );
			txtDtEmitCompra.setVlrDate( new Date() );
			txtStatusCompra.setVlrString( "P1" );
		}
	}

	/**
	 * There is nothing to do before an insert; the method is required by InsertListener.
	 */
	public void beforeInsert( InsertEvent ievt ) {

	}

	/** Valores do item: produtos = qtd x preço; líquido = produtos - desconto + IPI + frete + seguro + outras. */
	public void beforePost( PostEvent pevt ) {

		// Example: 3 x 10.50000 gives 31.50. With a discount of 1.50, IPI of 3.00 and freight of
		// 2.00, the net value is 35.00.
		BigDecimal bdVlrProd = txtQtdItCompra.getVlrBigDecimal().multiply( txtPrecoItCompra.getVlrBigDecimal() ).setScale( 2, RoundingMode.HALF_UP );
		txtVlrProdItCompra.setVlrBigDecimal( bdVlrProd );
		txtVlrLiqItCompra.setVlrBigDecimal( bdVlrProd.subtract( txtVlrDescItCompra.getVlrBigDecimal() ).add( txtVlrIPIItCompra.getVlrBigDecimal() )
				.add( txtVlrFreteItCompra.getVlrBigDecimal() ).add( txtVlrAdicItCompra.getVlrBigDecimal() ).add( txtVlrOutrasItCompra.getVlrBigDecimal() ) );
		// Depois de gravado o item (não há afterPost), o cabeçalho mostra os totais que o banco somou.
		SwingUtilities.invokeLater( () -> {
			if ( lcDet.getStatus() == ListaCampos.LCS_SELECT ) {
				lcCampos.carregaDados();
			}
		} );
	}

	public void actionPerformed( ActionEvent evt ) {

		if ( evt.getSource() == btImpXml ) {
			importaXml();
		}
		else if ( evt.getSource() == btFechar ) {
			fechaCompra();
		}
		else {
			// Every other event goes to the base form.
			super.actionPerformed( evt );
		}
	}

	public void setConexao( Connection cn ) {

		// The three lookups get the form's connection, so supplier, plan and product descriptions
		// can be read.
		super.setConexao( cn );
		lcFor.setConexao( cn );
		lcPlanoPag.setConexao( cn );
		lcProd.setConexao( cn );
	}
}
