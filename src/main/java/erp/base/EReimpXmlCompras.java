/*
 * Swing dialog that re-reads invoice XML files from a folder and rebuilds the items of the
 * purchases they belong to. Each XML is matched to a CPCOMPRA row by its access key. Pressing the
 * button starts executaCaptura on a background thread, which then handles each file in turn.
 * AbrirXML checks the destination CNPJ and loads header values into the text fields and per-item
 * data into the parallel vectors. classificaFiscal resolves products, unit conversion, CFOP and
 * fiscal data into those same vectors; the purchase is then unlocked, its items are deleted and
 * its totals zeroed, gerarCompra inserts fresh items and the purchase is locked again. The vectors
 * are shared state, so they must be cleared with inicializaVetores after every file. Notes
 * collected in sObsReimp are saved to a file and shown at the end.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.funcoes.FuncoesCompras;
import erp.telas.Aplicativo;
import erp.telas.EDialogo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Vector;

import javax.swing.JButton;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.freedom.bmps.Icone;
import org.freedom.componentes.GuardaCampo;
import org.freedom.componentes.JCheckBoxPad;
import org.freedom.componentes.JLabelPad;
import org.freedom.componentes.JPanelPad;
import org.freedom.componentes.JTextFieldFK;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class EReimpXmlCompras extends EDialogo implements ActionListener {

	private static final long serialVersionUID = 1L;

	private JPanelPad pinCaptura = new JPanelPad( 700, 490 );

	private JButton btGerar = new JButton( "Reimportar xmls!", Icone.novo( "btGerar.gif" ) );

	/**
	 * Supplier code of the purchase matched by access key; classificaFiscal uses it for the
	 * product-reference and fiscal lookups.
	 */
	private JTextFieldPad txtCodFor = new JTextFieldPad( 4, 8, 0 );

	/**
	 * Optional filter: when a code is typed here, only the purchase with that code is reprocessed
	 * and every other XML in the folder is skipped.
	 */
	private JTextFieldPad txtCodCompraDef = new JTextFieldPad( 4, 8, 0 );

	/**
	 * Display-only fields filled by the lcCompra lookup from the code typed in txtCodCompraDef.
	 */
	private JTextFieldPad txtDocCompraDef = new JTextFieldPad( 4, 8, 0 );

	private JTextFieldPad txtSerieDef = new JTextFieldPad( 0, 4, 0 );

	private JTextFieldPad txtVlrLiqCompraDef = new JTextFieldPad( 8, 15, 2 );

	/**
	 * Header values read from the current XML; they are used in messages and, for the emission
	 * date, parsed again in gerarCompra.
	 */
	private JTextFieldFK txtSerieCompra = new JTextFieldFK(0, 6, 0 );

	private JTextFieldFK txtDocCompra = new JTextFieldFK(0, 10, 0);

	private JTextFieldFK txtDtEmit = new JTextFieldFK( 1, 10, 0 );

	private JTextFieldFK txtDtEnt = new JTextFieldFK( 1, 10, 0 );

	/**
	 * Note totals from the ICMSTot group; txtVlrProdCompra and txtVlrFreteCompra/txtVlrAdicCompra
	 * drive the per-item freight and extra split in classificaFiscal.
	 */
	private JTextFieldPad txtVlrProdCompra = new JTextFieldPad( 8, 15, 2 );

	private JTextFieldPad txtVlrDescCompra = new JTextFieldPad( 8, 10, 2 );

	/**
	 * Holds vNF; when cbAtualTodas is "N" it is compared with the stored VLRLIQCOMPRA to decide
	 * whether a purchase needs rebuilding.
	 */
	private JTextFieldPad txtVlrLiqCompra = new JTextFieldPad( 8, 15, 2 );

	private JTextFieldPad txtVlrBaseICMSCompra = new JTextFieldPad( 8, 15, 2 );

	private JTextFieldPad txtVlrICMSCompra = new JTextFieldPad( 8, 10, 2 );

	private JTextFieldPad txtVlrICMSSTCompra = new JTextFieldPad( 8, 10, 2 );

	private JTextFieldPad txtVlrIPICompra = new JTextFieldPad( 8, 10, 2 );

	private JTextFieldPad txtVlrOutrasCompra = new JTextFieldPad( 8, 10, 2 );

	private JTextFieldPad txtVlrFreteCompra = new JTextFieldPad( 8, 10, 2 );

	private JTextFieldPad txtVlrAdicCompra = new JTextFieldPad( 8, 10, 2 );

	/**
	 * All the v* vectors are parallel lists: position i in each one describes the i-th prod
	 * element of the XML, and AbrirXML appends to them, so they have to be cleared before the next
	 * file is read.
	 */
	private Vector<String> vCodProd = new Vector<String>();     // codigo do produto no sistema

	private Vector<String> vCodProdFor = new Vector<String>();   // codigo do produto no fornecedor

	private Vector<String> vQtdeProd = new Vector<String>();     // quantidade do produto

	private Vector<String> vPrecoProd = new Vector<String>();    // preco de tabela do produto

	private Vector<String> vNCMProd = new Vector<String>();      // codigo de ncm

	private Vector<String> vCustoProd = new Vector<String>();    // valor de custo do produto

	private Vector<String> vCFOPConv = new Vector<String>();     // CFOP a ser utilizado na compra

	private Vector<String> vCFOPProd = new Vector<String>();     // CFOP do item no xml

	private Vector<String> vCSTIPIProd = new Vector<String>();   // CST do IPI

	private Vector<String> vBASEIPIProd = new Vector<String>();  // Base do IPI

	private Vector<String> vPERCIPIProd = new Vector<String>();  // Percentual do IPI

	private Vector<String> vVLRIPIProd = new Vector<String>();   // valor IPI

	private Vector<String> vBASEICMSProd = new Vector<String>(); // base de calculo do ICMS 

	private Vector<String> vBASEICMSSTProd = new Vector<String>(); // base de calculo do ICMS ST 

	private Vector<String> vVLRICMSSTProd = new Vector<String>();  // valor de icms st do item

	private Vector<String> vVLROUTRASProd = new Vector<String>();  // valor de outras despesas do item

	private Vector<String> vPERCICMSProd = new Vector<String>(); // percetual do ICMS

	private Vector<String> vVLRICMSProd = new Vector<String>();  // valor do ICMS

	private Vector<String> vVLRProd = new Vector<String>();      // valor de produtos do item

	private Vector<String> vVLRLiqProd = new Vector<String>();   // valor liquido do produto

	private Vector<String> vVLRFrete = new Vector<String>();     // valor de frete do item

	private Vector<String> vVLRAdic = new Vector<String>();      // valor de adicional do item

	private Vector<String> vVLRDescProd = new Vector<String>();  // valor de desconto do item

	private Vector<String> vUNProd = new Vector<String>();       // unidade do item

	/**
	 * Set to "S" when a conversion factor was applied, "F" when the XML unit differs but no factor
	 * exists, and left "" when the units match.
	 */
	private Vector<String> vFatorConv = new Vector<String>();     // flag que indica se houve fator de conversao

	/**
	 * vOrigFisc, vCodTrabTrib and vRedFisc start with the XML ICMS values and may be replaced by
	 * the fiscal lookup in classificaFiscal; vTipoFisc, vTipoST, vTpRedIcmsFisc and vAliqIPIFisc
	 * come only from that lookup.
	 */
	private Vector<String> vOrigFisc = new Vector<String>();

	private Vector<String> vCodTrabTrib = new Vector<String>();

	private Vector<String> vTipoFisc = new Vector<String>();

	private Vector<String> vTipoST = new Vector<String>();

	private Vector<String> vRedFisc = new Vector<String>();

	private Vector<String> vTpRedIcmsFisc = new Vector<String>();

	private Vector<String> vAliqIPIFisc = new Vector<String>();

	/**
	 * "S" rebuilds every matched purchase; "N" skips a purchase whose stored net value already
	 * equals the XML vNF.
	 */
	private JCheckBoxPad cbAtualTodas = new JCheckBoxPad("Atualizar todas as Compras", "S", "N");

	/**
	 * Status label that shows which XML file is being processed.
	 */
	private JLabelPad lbAnd = new JLabelPad();

	private String sVersaoXML = "";

	private String CR = "\r\n"; // {char(13)+char(10)}

	/**
	 * Report text: it starts with a heading line and is only appended to, so the check before
	 * Escreve in executaCaptura is passed on every run that reaches it.
	 */
	private String sObsReimp = new StringBuilder("Relatorio de Inconsistencias").append(CR).toString();

	public String sUFFOR = "";

	/**
	 * Parsed DOM of the XML currently being processed, replaced by each AbrirXML call.
	 */
	public Document doc = null;

	/**
	 * Access key read from infProt/chNFe; it is the only value used to find the matching purchase.
	 */
	public String chavenfe = "";

	public String nomexml = "";

	public String sCNPJFOR = "";

	public String sCPFFOR = "";

	private int iCodEmp = Aplicativo.iCodEmp;

	private int iCodFilial = Aplicativo.iCodFilial;

	public int codcompra = 0; // codigo da nota em compras

	public File dir = null;

	public String diretorio = null; // path do diretorio dos xmls

	public File[] file = null;

	/**
	 * Read-only lookup that fills the document, series and net value fields when a purchase code
	 * is typed.
	 */
	private ListaCampos lcCompra = new ListaCampos( this );

	public EReimpXmlCompras() {

		setTitulo( "Reimportação dos XMLs de Notas de Compra" );
		setAtribos( 50, 50, 480, 250 );

		txtDocCompraDef.setAtivo( false );
		txtSerieDef.setAtivo( false );
		txtVlrLiqCompraDef.setAtivo( false );

		// Binds the lookup columns to the display fields; txtCodCompraDef is the key and becomes a
		// foreign-key field on the lookup below.
		lcCompra.add( new GuardaCampo( txtCodCompraDef, "CodCompra", "Cód.Compra", (byte) 1, false ));
		lcCompra.add( new GuardaCampo( txtDocCompraDef, "DocCompra", "Documento", (byte) -3, false ));
		lcCompra.add( new GuardaCampo( txtSerieDef, "Serie", "Série", (byte) -3, false ));
		lcCompra.add( new GuardaCampo( txtVlrLiqCompraDef, "VlrLiqCompra", "Vlr.Liquido", (byte) -3, false ));
		lcCompra.montaSql( false, "COMPRA", "CP" );
		lcCompra.setReadOnly( true );
		txtCodCompraDef.setTabelaExterna( lcCompra );
		txtCodCompraDef.setFK( true );
		txtCodCompraDef.setNomeCampo( "CodCompra" );

		btGerar.setToolTipText( "Reimportar xmls das Notas de Compra" );

		Container c = getContentPane();
		c.setLayout( new BorderLayout() );
		adicBotaoSair();
		c.add( pinCaptura, BorderLayout.CENTER );
		pinCaptura.adic( new JLabelPad( "Cód.Compra" ), 7, 0, 80, 20 );
		pinCaptura.adic( txtCodCompraDef, 7, 20, 80, 20 );
		pinCaptura.adic( new JLabelPad( "Documento" ), 90, 0, 67, 20 );
		pinCaptura.adic( txtDocCompraDef, 90, 20, 67, 20 );
		pinCaptura.adic( new JLabelPad( "Série" ), 160, 0, 67, 20 );
		pinCaptura.adic( txtSerieDef, 160, 20, 67, 20 );
		pinCaptura.adic( new JLabelPad( "Vlr.Liquido" ), 230, 0, 100, 20 );
		pinCaptura.adic( txtVlrLiqCompraDef, 230, 20, 100, 20 );
		pinCaptura.adic( cbAtualTodas, 7, 50, 220, 30 );
		// Defaults to rebuilding every matched purchase.
		cbAtualTodas.setVlrString( "S" );
		pinCaptura.adic( btGerar, 10, 90, 180, 30 );
		pinCaptura.adic( lbAnd, 7, 130, 680, 20 );
		lbAnd.setForeground( Color.BLUE );
		lbAnd.setText( "Aguardando..." );

		// The dialog itself handles the button; actionPerformed forwards to iniciarCaptura.
		btGerar.addActionListener( this );
	}

	public void iniciarCaptura() {

		// The button is disabled so a second run cannot start while one is active; it is enabled
		// again in the worker's finally block or if starting the threads fails.
		btGerar.setEnabled( false );
		// This thread only refreshes the status label.
		Thread th1 = new Thread( new Runnable() {
			public void run() {

				lbAnd.updateUI();
			}
		} );

		// The capture runs off the event thread so the dialog keeps repainting while files are
		// processed.
		Thread th2 = new Thread( new Runnable() {
			public void run() {

				try {
					// Reads from the fixed folder "/Reimport-XML"; the completion message is shown
					// even when executaCaptura caught an error internally.
					executaCaptura( "/Reimport-XML", "1" );
					Funcoes.mensagemInforma(null, "Processo de Reimportação das NFes concluido!!");
				} finally {
					btGerar.setEnabled( true );
				}
			}
		});

		try {
			th1.start();
			th2.start();

		} catch ( Exception err ) {
			btGerar.setEnabled( true );
			Funcoes.mensagemInforma( this, "Não foi possível criar processo!\n" + err.getMessage() );
		}
	}

	/**
	 * Loops over the folder's files, handling each qualifying XML completely before the next:
	 * parse, find the purchase by key, apply the filters, classify and rebuild. If the folder
	 * cannot be listed, listFiles returns null, file.length throws and the catch below reports the
	 * error.
	 */
	public void executaCaptura( final String diretorio, final String sIndEmitente ) {

		try {

			sObsReimp += "Lendo xmls na pasta: " + diretorio + CR;

			dir = new File( "" + diretorio );
			file = dir.listFiles();
			DocumentBuilderFactory.newInstance().newDocumentBuilder();

			for ( int f = 0; f < file.length; f++ ) {

				nomexml = file[ f ].getName();
				// Only names with extension "xml" (case-insensitive) are processed; names
				// containing "procEvento" or "procCTe" are skipped.
				if (getFileExtension(nomexml).equals("xml") && nomexml.indexOf("procEvento")<=-1 && nomexml.indexOf("procCTe")<=-1)  {

				lbAnd.setText( "XML: " + nomexml );

				// A failed or rejected read can leave the vectors partly filled, so they are
				// cleared before moving on.
				if ( !AbrirXML( file[ f ]) ) {
					inicializaVetores();
					sObsReimp += "xml ignorado: " + nomexml + CR;
				}
				else {

					PreparedStatement psCod = null;
					ResultSet rsCod = null;
					StringBuffer sSqlCod = new StringBuffer();

					// Finds the purchase of this company and filial whose stored key equals the
					// XML key, joined to its supplier.
					sSqlCod.append( "SELECT C.CODCOMPRA, C.CODFOR, C.SERIE, C.DOCCOMPRA, C.CHAVENFECTE, C.VLRLIQCOMPRA " );
					sSqlCod.append( "FROM CPCOMPRA C, CPFORNECED F " );
					sSqlCod.append( "WHERE C.CODEMP=? AND C.CODFILIAL=? AND C.CHAVENFECTE=? AND " );
					sSqlCod.append( "F.CODEMP=C.CODEMPFR AND F.CODFILIAL=C.CODFILIALFR AND F.CODFOR=C.CODFOR " );
					psCod = con.prepareStatement( sSqlCod.toString() );
					psCod.setInt( 1, Aplicativo.iCodEmp );
					psCod.setInt( 2, Aplicativo.iCodFilial );
					psCod.setString( 3, chavenfe.trim() );

					rsCod = psCod.executeQuery();

					// Only the first matching row is used.
					if ( rsCod.next() ) {

						//Existem Compras com esta Chave!

						codcompra = rsCod.getInt( "CODCOMPRA" ); // codigo da compra em cpcompra
						txtCodFor.setVlrInteger( rsCod.getInt( "CODFOR" ) );

						// With a purchase code typed in, non-matching XMLs are skipped and the
						// matching one is shown in a comparison message before it is rebuilt.
						if (txtCodCompraDef.getVlrString().length()>0) {
							if ( txtCodCompraDef.getVlrInteger().intValue() != codcompra ) {
								//Esta NFe nao é a pedida!! Próxima!
								inicializaVetores();
								continue;
							}
							Funcoes.mensagemInforma(this, "Encontrei Compra: " + codcompra + "\n" +
															"Série/Número da Compra: " + rsCod.getString("SERIE") + "/" + rsCod.getString("DOCCOMPRA") + "\n" +
															"Série/Número do XML___: " + txtSerieCompra.getVlrString() + "/" + txtDocCompra.getVlrString() + "\n" +
															"Chave na Compra: " + rsCod.getString("CHAVENFECTE") + "\n" +
															"Chave do XML___: " + chavenfe + "\n" +
															"Vlr.Liq.da Compra: " + rsCod.getBigDecimal("VLRLIQCOMPRA") + "\n" +
															"Vlr.Liq.do XML___: " + txtVlrLiqCompra.getVlrString());

						} else {
							// Example: XML vNF 150.00 and stored 150.00 with the box unchecked
							// means the file is skipped; a stored 149.90 means it is rebuilt. The
							// comparison uses double equality.
							if (cbAtualTodas.getVlrString().equals("N") && txtVlrLiqCompra.getVlrDouble()==rsCod.getDouble( "VLRLIQCOMPRA" )) {
								//Esta nota nao precisa ser reimportada
								inicializaVetores();
								continue;
							}
						}

						if ( !classificaFiscal() ) { // Buscando a classificação fiscal correta e deletando os ítens com produtos não associados ao fornecedor da nota...
							inicializaVetores();
							sObsReimp += "NFe ignorada: Fornecedor: " + txtCodFor.getVlrString() + 
											" - Serie: " + txtSerieCompra.getVlrString() +
											" - Documento: " + txtDocCompra.getVlrString() +
											" - Arquivo xml " + nomexml + CR;
						}
						else {

							// The purchase is unlocked before its items are deleted and reinserted
							// and locked again afterward; gerarCompra catches its own errors, so
							// the relock at the end still runs when the insert fails.
							FuncoesCompras.bloqueioCompra( con, "N", codcompra ); //Desbloqueando a Compra
							FuncoesCompras.alteraEmManut( con, codcompra, "N" ); //Alterando a flag de Em Manutenção da Compra para 'N'
							FuncoesCompras.excluirItens( con, codcompra ); //Excluindo todos os itens com este código de compra.
							FuncoesCompras.setTotais( con, codcompra, new BigDecimal( 0 ), new BigDecimal( 0 ),
													  new BigDecimal( 0 ), new BigDecimal( 0 ), new BigDecimal( 0 ),
													  new BigDecimal( 0 ), new BigDecimal( 0 ),
													  new BigDecimal( 0 ), new BigDecimal( 0 ),
													  new BigDecimal( 0 ) ); //Atualizando o cabeçalho da compra(zerado para atualizar com os vetores novos)
							// Inserts the items from the vectors prepared by classificaFiscal into
							// the now-empty purchase.
							gerarCompra(); //tudo certo, vamos gerar a compra
							FuncoesCompras.bloqueioCompra( con, "S", codcompra ); //Bloqueando a Compra
							inicializaVetores(); // apagando os vetores para a próxima rodada
						}
					}
					else {
						// No purchase has this access key, so the file is only logged.
						inicializaVetores();
						sObsReimp += "Compra nao importada: CNPJ do Fornecedor:" + sCNPJFOR + " - Serie: " + txtSerieCompra.getVlrString() +
							" - No Docto: " + txtDocCompra.getVlrString() + " - Arquivo xml " + nomexml + " foi ignorado." + CR;
					}
				}
			}
			}

			// Saves and shows the report through Escreve.
			if (!sObsReimp.equals( "" )){
				Escreve(sObsReimp);
			}

		} catch ( Exception e ) {
			Funcoes.mensagemErro( this, "Erro na leitura : " + e.getMessage(), true, con, e );
			e.printStackTrace();
		}
	}

	/**
	 * Parses one file and fills the fields and vectors. It returns false when the destination CNPJ
	 * differs from the filial's or when any required tag is missing, since the resulting exception
	 * is caught below; true is returned only after every section was read.
	 */
	private boolean AbrirXML( File f ) {

		boolean bRetorno = false;
		try {
			String temp = null;
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// bloqueia DOCTYPE e entidades externas
			factory.setFeature( "http://apache.org/xml/features/disallow-doctype-decl", true );
			factory.setExpandEntityReferences( false );
			DocumentBuilder builder = factory.newDocumentBuilder();
			doc = builder.parse( f );

			// Punctuation is stripped so a formatted CNPJ compares equal to the digits-only CNPJ
			// in the XML.
			String sCNPJFilial = Funcoes.getCNPJFilial( con );
			sCNPJFilial = sCNPJFilial.replace( "-", "" );
			sCNPJFilial = sCNPJFilial.replace( "/", "" );
			sCNPJFilial = sCNPJFilial.replace( ".", "" );

			String sCNPJXML = "";

			NodeList nfeProc = doc.getElementsByTagName( "nfeProc" );
			// A file without an nfeProc element makes linhav null and throws, so the file is
			// rejected.
			Element linhav = ( Element ) nfeProc.item( 0 );
			sVersaoXML = linhav.getAttribute( "versao" );

			NodeList nodes = doc.getElementsByTagName( "dest" );

			sCNPJXML = "";
			// Errors here are swallowed; if dest has no CNPJ tag, sCNPJXML keeps its previous
			// value and the comparison below decides.
			try {
				for ( int i = 0; i < nodes.getLength(); i++ ) {
					Element elemento = ( Element ) nodes.item( i );
					NodeList cnpjemit = elemento.getElementsByTagName( "CNPJ" );
					Element linha = ( Element ) cnpjemit.item( 0 );
					sCNPJXML = linha.getTextContent();
				}
			} catch ( Exception e ) {
			}

			// Cleared first so a file without infProt leaves an empty key rather than the previous
			// file's key; the last infProt wins.
			chavenfe = "";
			nodes = doc.getElementsByTagName( "infProt" );
			for ( int i = 0; i < nodes.getLength(); i++ ) {
				Element elemento = ( Element ) nodes.item( i );
				NodeList node = elemento.getElementsByTagName( "chNFe" );
				Element linha = ( Element ) node.item( 0 );
				chavenfe = linha.getTextContent();
			}

			// Notes addressed to another CNPJ are rejected before any item data is read.
			if ( !sCNPJFilial.equals( sCNPJXML ) ) {
				return false;
			}

			// Each of these loops keeps the value from the last ide element.
			nodes = doc.getElementsByTagName( "ide" );

			for ( int i = 0; i < nodes.getLength(); i++ ) {
				Element elemento = ( Element ) nodes.item( i );
				NodeList node = elemento.getElementsByTagName( "nNF" );
				Element linha = ( Element ) node.item( 0 );
				txtDocCompra.setText( linha.getTextContent() );
			}

			for ( int i = 0; i < nodes.getLength(); i++ ) {
				Element elemento = ( Element ) nodes.item( i );
				NodeList serie = elemento.getElementsByTagName( "serie" );
				Element linha = ( Element ) serie.item( 0 );
				txtSerieCompra.setText( linha.getTextContent() );
			}

			for ( int i = 0; i < nodes.getLength(); i++ ) {
				Element elemento = ( Element ) nodes.item( i );
				NodeList dtemit = elemento.getElementsByTagName( "dhEmi" );
				Element linha = ( Element ) dtemit.item( 0 );
				temp = linha.getTextContent();
				// dhEmi starts with yyyy-MM-dd; characters 8-10, 5-7 and 0-4 are rearranged into
				// dd/MM/yyyy, the format gerarCompra parses back. A file without dhEmi throws and
				// is rejected.
				temp = temp.substring( 8, 10 ) + "/" + temp.substring( 5, 7 ) + "/" + temp.substring( 0, 4 );
				txtDtEmit.setVlrString( temp );
				txtDtEnt.setVlrString( temp );
			}

			sUFFOR = null;
			sCNPJFOR = null;
			nodes = doc.getElementsByTagName( "emit" );

			for ( int i = 0; i < nodes.getLength(); i++ ) {
				Element elemento = ( Element ) nodes.item( i );
				NodeList uf = elemento.getElementsByTagName( "CNPJ" );
				Element linha = ( Element ) uf.item( 0 );
				sCNPJFOR = linha.getTextContent();
			}

			for ( int i = 0; i < nodes.getLength(); i++ ) {
				Element elemento = ( Element ) nodes.item( i );
				NodeList node = elemento.getElementsByTagName( "UF" );
				Element linha = ( Element ) node.item( 0 );
				sUFFOR = linha.getTextContent();
			}

			nodes = doc.getElementsByTagName( "total" );
			// Totals come from ICMSTot; a missing vProd, vST, vIPI, vFrete, vSeg, vDesc, vOutro or
			// vNF tag throws and rejects the file.
			nodes = doc.getElementsByTagName( "ICMSTot" );


			for ( int i = 0; i < nodes.getLength(); i++ ) {
				Element elemento = ( Element ) nodes.item( i );
				NodeList node = elemento.getElementsByTagName( "vProd" );
				Element linha = ( Element ) node.item( 0 );
				txtVlrProdCompra.setVlrBigDecimal( new BigDecimal( linha.getTextContent() ));
			}

			for ( int i = 0; i < nodes.getLength(); i++ ) {
				Element elemento = ( Element ) nodes.item( i );
				NodeList node = elemento.getElementsByTagName( "vST" );
				Element linha = ( Element ) node.item( 0 );
				txtVlrICMSSTCompra.setVlrBigDecimal(new BigDecimal( linha.getTextContent() ));
			}

			for ( int i = 0; i < nodes.getLength(); i++ ) {
				Element elemento = ( Element ) nodes.item( i );
				NodeList node = elemento.getElementsByTagName( "vIPI" );
				Element linha = ( Element ) node.item( 0 );
				txtVlrIPICompra.setVlrBigDecimal(new BigDecimal( linha.getTextContent() ));
			}

			for ( int i = 0; i < nodes.getLength(); i++ ) {
				Element elemento = ( Element ) nodes.item( i );
				NodeList node = elemento.getElementsByTagName( "vFrete" );
				Element linha = ( Element ) node.item( 0 );
				txtVlrFreteCompra.setVlrBigDecimal(new BigDecimal( linha.getTextContent() ));
			}

			for ( int i = 0; i < nodes.getLength(); i++ ) {
				Element elemento = ( Element ) nodes.item( i );
				NodeList node = elemento.getElementsByTagName( "vSeg" );
				Element linha = ( Element ) node.item( 0 );
				// The insurance value vSeg is stored as the purchase's additional value.
				txtVlrAdicCompra.setVlrBigDecimal(new BigDecimal( linha.getTextContent() ));
			}

			for ( int i = 0; i < nodes.getLength(); i++ ) {
				Element elemento = ( Element ) nodes.item( i );
				NodeList node = elemento.getElementsByTagName( "vDesc" );
				Element linha = ( Element ) node.item( 0 );
				txtVlrDescCompra.setVlrBigDecimal(new BigDecimal( linha.getTextContent() ));
			}

			for ( int i = 0; i < nodes.getLength(); i++ ) {
				Element elemento = ( Element ) nodes.item( i );
				NodeList node = elemento.getElementsByTagName( "vOutro" );
				Element linha = ( Element ) node.item( 0 );
				txtVlrOutrasCompra.setVlrBigDecimal(new BigDecimal( linha.getTextContent() ));
			}

			for ( int i = 0; i < nodes.getLength(); i++ ) {
				Element elemento = ( Element ) nodes.item( i );
				NodeList node = elemento.getElementsByTagName( "vNF" );
				Element linha = ( Element ) node.item( 0 );
				txtVlrLiqCompra.setVlrBigDecimal(new BigDecimal( linha.getTextContent() ));
			}

			// This first prod loop creates one entry per item in every vector that is later
			// written by position, so the set(i) calls further down stay in range.
			nodes = doc.getElementsByTagName( "prod" );

			for ( int i = 0; i < nodes.getLength(); i++ ) {
				Element elemento = ( Element ) nodes.item( i );
				NodeList node = elemento.getElementsByTagName( "cProd" );
				Element linha = ( Element ) node.item( 0 );
				vCodProdFor.add( linha.getTextContent() );
				vCodProd.add( "" );
				vFatorConv.add( "" );
				vCFOPConv.add( "" );
				vPrecoProd.add( "" );
				vOrigFisc.add( "" );
				vCodTrabTrib.add( "" );
				vRedFisc.add( "" );
				vTipoFisc.add( "" );
				vTipoST.add( "" );
				vAliqIPIFisc.add( "" );
				vTpRedIcmsFisc.add( "" );
				vVLRFrete.add( "" );
				vVLRAdic.add( "" );
				vVLRLiqProd.add( "" );
				
				// IPI defaults for items whose det has no IPI group; they are replaced by the
				// loops over det below.
				vCSTIPIProd.add("03");
				vBASEIPIProd.add("0.00");
				vPERCIPIProd.add("0.00");
				vVLRIPIProd.add("0.00");
			}

			// qCom, uCom, vUnCom, NCM, CFOP and vProd are required per item; a missing one throws
			// and rejects the whole file.
			for ( int i = 0; i < nodes.getLength(); i++ ) {
				Element elemento = ( Element ) nodes.item( i );
				NodeList node = elemento.getElementsByTagName( "qCom" );
				Element linha = ( Element ) node.item( 0 );
				vQtdeProd.add( linha.getTextContent() );
			}

			for ( int i = 0; i < nodes.getLength(); i++ ) {
				Element elemento = ( Element ) nodes.item( i );
				NodeList node = elemento.getElementsByTagName( "uCom" );
				Element linha = ( Element ) node.item( 0 );
				vUNProd.add( linha.getTextContent() );
			}

			for ( int i = 0; i < nodes.getLength(); i++ ) {
				Element elemento = ( Element ) nodes.item( i );
				NodeList node = elemento.getElementsByTagName( "vUnCom" );
				Element linha = ( Element ) node.item( 0 );
				vCustoProd.add( linha.getTextContent() );
			}

			for ( int i = 0; i < nodes.getLength(); i++ ) {
				Element elemento = ( Element ) nodes.item( i );
				NodeList node = elemento.getElementsByTagName( "NCM" );
				Element linha = ( Element ) node.item( 0 );
				vNCMProd.add( linha.getTextContent() );
			}

			for ( int i = 0; i < nodes.getLength(); i++ ) {
				Element elemento = ( Element ) nodes.item( i );
				NodeList node = elemento.getElementsByTagName( "CFOP" );
				Element linha = ( Element ) node.item( 0 );
				vCFOPProd.add( linha.getTextContent() );
			}

			for ( int i = 0; i < nodes.getLength(); i++ ) {
				Element elemento = ( Element ) nodes.item( i );
				NodeList node = elemento.getElementsByTagName( "vProd" );
				Element linha = ( Element ) node.item( 0 );
				vVLRProd.add( linha.getTextContent() );
			}

			// vDesc and vOutro are optional per item; a missing tag throws inside the try and
			// "0.00" is stored instead.
			for ( int i = 0; i < nodes.getLength(); i++ ) {
				try {
					Element elemento = ( Element ) nodes.item( i );
					NodeList node = elemento.getElementsByTagName( "vDesc" );
					Element linha = ( Element ) node.item( 0 );
					vVLRDescProd.add( linha.getTextContent() );
				} catch ( Exception e ) {
					vVLRDescProd.add( "0.00" );
				}
			}

			for ( int i = 0; i < nodes.getLength(); i++ ) {
				try {
					Element elemento = ( Element ) nodes.item( i );
					NodeList node = elemento.getElementsByTagName( "vOutro" );
					Element linha = ( Element ) node.item( 0 );
					vVLROUTRASProd.add( linha.getTextContent() );
				} catch ( Exception e ) {
					vVLROUTRASProd.add( "0.00" );
				}
			}
			
			nodes = doc.getElementsByTagName( "det" );

			// The IPI group is read from the i-th det, so it belongs to the i-th prod. Items with
			// no IPI group keep the defaults.
			for ( int i = 0; i < nodes.getLength(); i++ ) { // CST IPI
				NodeList ipi = ( ( Element ) nodes.item( i ) ).getElementsByTagName( "IPI" );
				if ( ipi.getLength() == 0 ) continue;
				try {
					Element elemento = ( Element ) ipi.item( 0 );
					NodeList node = elemento.getElementsByTagName( "CST" );
					Element linha = ( Element ) node.item( 0 );
					vCSTIPIProd.set(i,linha.getTextContent());
				} catch ( Exception e ) {
					// An IPI group without a CST tag stores "49".
					vCSTIPIProd.set(i,"49");
				}
			}

			for ( int i = 0; i < nodes.getLength(); i++ ) { // BASE IPI
				NodeList ipi = ( ( Element ) nodes.item( i ) ).getElementsByTagName( "IPI" );
				if ( ipi.getLength() == 0 ) continue;
				try {
					Element elemento = ( Element ) ipi.item( 0 );
					NodeList VBC = elemento.getElementsByTagName( "vBC" );
					Element linha = ( Element ) VBC.item( 0 );
					vBASEIPIProd.set(i,linha.getTextContent());
				} catch ( Exception e ) {
					vBASEIPIProd.set(i,"0.00");
				}
			}
			
			for ( int i = 0; i < nodes.getLength(); i++ ) { // PERC IPI
				NodeList ipi = ( ( Element ) nodes.item( i ) ).getElementsByTagName( "IPI" );
				if ( ipi.getLength() == 0 ) continue;
				try {
					Element elemento = ( Element ) ipi.item( 0 );
					NodeList pipi = elemento.getElementsByTagName( "pIPI" );
					Element linha = ( Element ) pipi.item( 0 );
					vPERCIPIProd.set(i,linha.getTextContent());
				} catch ( Exception e ) {
					vPERCIPIProd.set(i,"0.00");
				}
			}
			
			for ( int i = 0; i < nodes.getLength(); i++ ) { // VLR IPI
				NodeList ipi = ( ( Element ) nodes.item( i ) ).getElementsByTagName( "IPI" );
				if ( ipi.getLength() == 0 ) continue;
				try {
					Element elemento = ( Element ) ipi.item( 0 );
					NodeList node = elemento.getElementsByTagName( "vIPI" );
					Element linha = ( Element ) node.item( 0 );
					vVLRIPIProd.set(i,linha.getTextContent());
				} catch ( Exception e ) {
					vVLRIPIProd.set(i,"0.00");
				}
			}

			// ICMS groups are taken in document order, so the i-th ICMS element is paired with the
			// i-th prod. If there are more ICMS elements than items, set(i) fails both in the try
			// and in the catch, and the file is rejected.
			nodes = doc.getElementsByTagName( "ICMS" );

			for ( int i = 0; i < nodes.getLength(); i++ ) { //ORIGEM
				try {
					Element elemento = ( Element ) nodes.item( i );
					NodeList node = elemento.getElementsByTagName( "orig" );
					Element linha = ( Element ) node.item( 0 );
					vOrigFisc.set( i, linha.getTextContent() );
				} catch ( Exception e ) {
					vOrigFisc.set( i, "" );
				}
			}

			for ( int i = 0; i < nodes.getLength(); i++ ) { //TRATAMENTO ICMS
				try {
					Element elemento = ( Element ) nodes.item( i );
					NodeList node = elemento.getElementsByTagName( "CST" );
					Element linha = ( Element ) node.item( 0 );
					// Read from a tag named CST inside the ICMS group; a group without one stores
					// "".
					vCodTrabTrib.set( i, linha.getTextContent() );
				} catch ( Exception e ) {
					vCodTrabTrib.set( i, "" );
				}
			}

			for ( int i = 0; i < nodes.getLength(); i++ ) { // REDUCAO
				try {
					Element elemento = ( Element ) nodes.item( i );
					NodeList node = elemento.getElementsByTagName( "pRedBC" );
					Element linha = ( Element ) node.item( 0 );
					vRedFisc.set( i, linha.getTextContent() );
				} catch ( Exception e ) {
					vRedFisc.set( i, "" );
				}
			}

			for ( int i = 0; i < nodes.getLength(); i++ ) { // BASE ICMS
				try {
					Element elemento = ( Element ) nodes.item( i );
					NodeList node = elemento.getElementsByTagName( "vBC" );
					Element linha = ( Element ) node.item( 0 );
					// Unlike the three loops above, these use add, so their size follows the
					// number of ICMS elements instead of the number of prod elements.
					vBASEICMSProd.add( linha.getTextContent() );
				} catch ( Exception e ) {
					vBASEICMSProd.add( "0.00" );
				}
			}

			for ( int i = 0; i < nodes.getLength(); i++ ) { // PERC ICMS
				try {
					Element elemento = ( Element ) nodes.item( i );
					NodeList node = elemento.getElementsByTagName( "pICMS" );
					Element linha = ( Element ) node.item( 0 );
					vPERCICMSProd.add( linha.getTextContent() );
				} catch ( Exception e ) {
					vPERCICMSProd.add( "0.00" );
				}
			}

			for ( int i = 0; i < nodes.getLength(); i++ ) { // VLR ICMS
				try {
					Element elemento = ( Element ) nodes.item( i );
					NodeList node = elemento.getElementsByTagName( "vICMS" );
					Element linha = ( Element ) node.item( 0 );
					vVLRICMSProd.add( linha.getTextContent() );
				} catch ( Exception e ) {
					vVLRICMSProd.add( "0.00" );
				}
			}

			for ( int i = 0; i < nodes.getLength(); i++ ) { // VLR ICMS ST
				try {
					Element elemento = ( Element ) nodes.item( i );
					NodeList node = elemento.getElementsByTagName( "vICMSST" );
					Element linha = ( Element ) node.item( 0 );
					vVLRICMSSTProd.add( linha.getTextContent() );
				} catch ( Exception e ) {
					vVLRICMSSTProd.add( "0.00" );
				}
			}

			for ( int i = 0; i < nodes.getLength(); i++ ) { // BASE ICMS ST
				try {
					Element elemento = ( Element ) nodes.item( i );
					NodeList node = elemento.getElementsByTagName( "vBCST" );
					Element linha = ( Element ) node.item( 0 );
					vBASEICMSSTProd.add( linha.getTextContent() );
				} catch ( Exception e ) {
					vBASEICMSSTProd.add( "0.00" );
				}
			}

			bRetorno = true;

		} catch ( Exception e ) {
			Funcoes.mensagemErro( this, "Erro - Lendo o XML!\n" + e.toString(), true, con, e );
			sObsReimp += "Erro - Lendo o xml: " + nomexml + CR;
			e.printStackTrace();
		}
		return bRetorno;
	}

	/**
	 * For each XML item, looks up the system product by the supplier's reference, then converts
	 * quantity and cost, sets price, CFOP and fiscal data and computes the item's freight, extra
	 * and net values. Items without a matching active product keep an empty vCodProd and are only
	 * logged, so gerarCompra skips them. Returns true once any item has been processed; it returns
	 * false when there are no items or when any step throws.
	 */
	private boolean classificaFiscal() {

		PreparedStatement ps = null;
		ResultSet rs = null;
		PreparedStatement ps1 = null;
		ResultSet rs1 = null;
		PreparedStatement ps2 = null;
		ResultSet rs2 = null;
		boolean bRetorno = false;
		StringBuffer sSQL = new StringBuffer();
		StringBuffer sSQL1 = new StringBuffer();
		StringBuffer sSQL2 = new StringBuffer();
		BigDecimal bdVlrProdItCompra = new BigDecimal( 0 );
		BigDecimal bdVlrIPIItCompra = new BigDecimal( 0 );
		BigDecimal bdVlrFreteItCompra = new BigDecimal( 0 );
		BigDecimal bdVlrAdicItCompra = new BigDecimal( 0 );
		BigDecimal bdVlrDescItCompra = new BigDecimal( 0 );
		BigDecimal bdVlrLiqItCompra = new BigDecimal( 0 );
		double dPerc = 0;

		try {

			int ind = 0;
			int ind1 = 0;
			for ( int i = 0; i < vCodProdFor.size(); i++ ) {

				boolean encontrou = false;
				boolean encontrou1 = false;

				if ( sSQL.toString().equals( "" ) == false )
					sSQL.replace( 0, sSQL.length(), "" );

				// Example of the normalization: "09" or "99" becomes "49", "53" becomes "03" and
				// "50" becomes "00". A CST shorter than two characters throws and fails the whole
				// note.
				if ((vCSTIPIProd.get( i ).equals( "09" ) ) || (vCSTIPIProd.get( i ).equals( "99" )) ){
					vCSTIPIProd.set(i,"49" );
				}else{
					String scst2 = vCSTIPIProd.get( i ).substring( 1, 2 );
					vCSTIPIProd.set(i,"0" + scst2 );
				}
				
				sSQL.append( "SELECT CP.CODPROD, P.PRECOBASEPROD, P.DESCPROD, P.CODUNID ");
				sSQL.append( "FROM CPPRODFOR CP, EQPRODUTO P ");
				sSQL.append( "WHERE CP.CODEMP=? " );
				sSQL.append( "AND CP.CODFILIAL=? " );
				sSQL.append( "AND CP.CODFOR=? " );
				// Matches the supplier's product code from cProd against CPPRODFOR.REFPRODFOR for
				// this supplier, accepting only active products.
				sSQL.append( "AND CP.REFPRODFOR=? " );
				sSQL.append( "AND CP.CODEMP=P.CODEMP " );
				sSQL.append( "AND CP.CODFILIAL=P.CODFILIAL " );
				sSQL.append( "AND CP.CODPROD=P.CODPROD " );
				sSQL.append( "AND P.ATIVOPROD='S' " );

				ps = con.prepareStatement( sSQL.toString() );
				ps.setInt( 1, Aplicativo.iCodEmp );
				ps.setInt( 2, ListaCampos.getMasterFilial( "CPPRODFOR" ) );
				ps.setInt( 3, txtCodFor.getVlrInteger() );
				ps.setString( 4, vCodProdFor.get( i ) );

				rs = ps.executeQuery();

				encontrou = rs.next();

				if ( encontrou == true ) {

					// processa a quantidade e o custo quando tem conversao

					if ( sSQL1.toString().equals( "" ) == false )
						sSQL1.replace( 0, sSQL1.length(), "" );

					// The product's unit and the XML unit are compared case-insensitively; a
					// factor is looked up only when they differ.
					if ( rs.getString( "CODUNID" ).toUpperCase().equals( vUNProd.get( i ).toUpperCase() ) == false ) {

						sSQL1.append( "SELECT FATCONV FROM EQFATCONV WHERE CODEMP=? AND CODFILIAL=? AND CODPROD=? AND CODUNID=?" );

						ps1 = con.prepareStatement( sSQL1.toString() );
						ps1.setInt( 1, Aplicativo.iCodEmp );
						ps1.setInt( 2, ListaCampos.getMasterFilial( "EQFATCONV" ) );
						ps1.setInt( 3, rs.getInt( "CODPROD" ) );
						ps1.setString( 4, vUNProd.get( i ) );
						rs1 = ps1.executeQuery();
						encontrou1 = rs1.next();

						if ( encontrou1 == true ) {

							BigDecimal bqtde = new BigDecimal( "0" );
							bqtde = new BigDecimal( vQtdeProd.get( i ) );
							BigDecimal bcusto = new BigDecimal( "0" );
							bcusto = new BigDecimal( vCustoProd.get( i ) );
							BigDecimal bfat = new BigDecimal( "0" );
							bfat = rs1.getBigDecimal( "FATCONV" );
							// Example: 2 units at 60.00 with FATCONV 12 give quantity 24.000 and
							// cost 5.000; both use scale 3 with HALF_EVEN rounding.
							bqtde = bqtde.multiply( bfat ).setScale( 3, RoundingMode.HALF_EVEN );
							bcusto = bcusto.divide( bfat, 3, RoundingMode.HALF_EVEN );
							vCustoProd.set( i, "" + bcusto ); // atualiza valor de custo
							vQtdeProd.set( i, "" + bqtde ); // atualiza a quantidade
							vFatorConv.set( i, "S" ); // indica que houve fator de conversao
						}
						else { // Nao existe esta unidade associada a este produto!
							// mensagens não bloqueia o módulo compras
							vFatorConv.set( i, "F" );
						}
					}

					// processa associacao do produto

					if ( sSQL1.toString().equals( "" ) == false )
						sSQL1.replace( 0, sSQL1.length(), "" );

					vCodProd.set( i, rs.getString( "CODPROD" ) );
					vPrecoProd.set( i, rs.getString( "PRECOBASEPROD" ) );
					// A null or empty base price is stored as "0.00".
					if ( vPrecoProd.get( i ) == null || vPrecoProd.get( i ).equals( "" ) )
						vPrecoProd.set( i, "0.00" );

					// buscaCFOPConv returns null when LFNATOPER has no conversion for the XML
					// CFOP; the fallback below then builds one.
					vCFOPConv.set( i, buscaCFOPConv( vCFOPProd.get( i ) ) ); // buscar o CFOP Conv. no cadastro LFNATOPER

					// Processamento dos dados fiscais

					if ( sSQL2.toString().equals( "" ) == false )
						sSQL2.replace( 0, sSQL2.length(), "" );

					sSQL2.append( "SELECT ORIGFISC,CODTRATTRIB,REDFISC,TIPOFISC," );
					sSQL2.append( "CODMENS,ALIQFISC,ALIQIPIFISC,TPREDICMSFISC,TIPOST,MARGEMVLAGR " );
					// The fiscal rule comes from the LFBUSCAFISCALSP procedure for this product,
					// supplier and movement type 301.
					sSQL2.append( "FROM LFBUSCAFISCALSP(?,?,?,?,?,?,?,?,?,?)" );

					ps2 = con.prepareStatement( sSQL2.toString() );
					ps2.setInt( 1, ListaCampos.getMasterFilial( "SGFILIAL" ) );
					ps2.setInt( 2, Aplicativo.iCodEmp );
					ps2.setInt( 3, ListaCampos.getMasterFilial( "EQPRODUTO" ) );
					ps2.setInt( 4, Integer.parseInt( vCodProd.get( i ) ) );
					ps2.setInt( 5, Aplicativo.iCodEmp );
					ps2.setInt( 6, ListaCampos.getMasterFilial( "CPFORNECED" ) );
					ps2.setInt( 7, txtCodFor.getVlrInteger() );
					ps2.setInt( 8, Aplicativo.iCodEmp );
					ps2.setInt( 9, ListaCampos.getMasterFilial( "EQTIPOMOV" ) );
					ps2.setInt( 10, 301 );

					rs2 = ps2.executeQuery();

					if ( rs2.next() ) {

						// The XML origin, CST and reduction are kept only when the XML CST is "20"
						// and the rule's CST is not "60"; in every other case the rule's values
						// replace them, and a null reduction becomes "0".
						if ( !vCodTrabTrib.get( i ).equals( "20" ) || rs2.getString( "CODTRATTRIB" ).equals( "60" ) ) {
							vOrigFisc.set( i, rs2.getString( "ORIGFISC" ) );
							vCodTrabTrib.set( i, rs2.getString( "CODTRATTRIB" ) );
							vRedFisc.set( i, rs2.getString( "REDFISC" ) != null ? rs2.getString( "REDFISC" ) : "0" );
						}
						vTipoFisc.set( i, rs2.getString( "TIPOFISC" ) );
						vTipoST.set( i, rs2.getString( "TIPOST" ) );
						vAliqIPIFisc.set( i, rs2.getString( "ALIQIPIFISC" ) != null ? rs2.getString( "ALIQIPIFISC" ) : "0" );
						vTpRedIcmsFisc.set( i, rs2.getString( "TPREDICMSFISC" ) );

					}

					boolean bComercio = true; // ver aqui onde o tipo de fiscal só é comércio

					// Fallback CFOP: the first digit of the XML CFOP is replaced by "1" when the
					// supplier's UF equals the filial's UF and by "2" otherwise, so "5102" becomes
					// "1102" or "2102".
					if ( vCFOPConv.get( i ) == null || vCFOPConv.get( i ).equals( "" ) ) {
						if ( sUFFOR.trim().equals( Funcoes.getUFFilial( con ) ) ) {
							vCFOPConv.set( i, "1" + vCFOPProd.get( i ).substring( 1 ) );
						}
						else {
							vCFOPConv.set( i, "2" + vCFOPProd.get( i ).substring( 1 ) );
						}
					}

					// Unless the XML CFOP is "5910" or "6910", CST "60" forces 1403/2403 and CST
					// "00" or "20" forces 1102/2102, overriding the conversion above; the choice
					// between the two again depends on whether the UFs match.
					if ( vCFOPProd.get( i ).equals( "5910" ) == false && vCFOPProd.get( i ).equals( "6910" ) == false) {

						if ( vCodTrabTrib.get( i ) != null && vCodTrabTrib.get( i ).equals( "60" ) && bComercio ) {
							if ( sUFFOR.trim().equals( Funcoes.getUFFilial( con ) ) ) {
								vCFOPConv.set( i, "1403" );
							}
							else {
								vCFOPConv.set( i, "2403" );
							}
						}

						if ( vCodTrabTrib.get( i ) != null && (vCodTrabTrib.get( i ).equals( "00" ) || vCodTrabTrib.get( i ).equals( "20" )) && bComercio ) {
							if ( sUFFOR.trim().equals( Funcoes.getUFFilial( con ) ) ) {
								vCFOPConv.set( i, "1102" );
							}
							else {
								vCFOPConv.set( i, "2102" );
							}
						}
					}

					// For CST "60" the ICMS fields are zeroed and the ST value moves into outras:
					// outras 5.00 with ST 12.50 becomes outras 17.50 with ST 0.00.
					if ( vCodTrabTrib.get( i ) != null && vCodTrabTrib.get( i ).equals( "60" ) ) {

						vBASEICMSProd.set(i,"0.00");
						vPERCICMSProd.set(i,"0.00");
						vVLRICMSProd.set(i,"0.00");
						vBASEICMSSTProd.set(i,"0.00");
						vVLROUTRASProd.set(i, ""+ new BigDecimal(vVLROUTRASProd.get(i)).add(new BigDecimal(vVLRICMSSTProd.get(i))));
						vVLRICMSSTProd.set(i,"0.00");
					}

					// Processa IPI FRETE, ADICIONAL, VLR PROD ... do item
					bdVlrProdItCompra = new BigDecimal( vVLRProd.get( i ) );
					// Item share of the note's product total, in percent: an item of 250.00 in a
					// note totalling 1000.00 gives 25.0.
					dPerc = ( bdVlrProdItCompra.doubleValue() / txtVlrProdCompra.getVlrBigDecimal().doubleValue()) * new BigDecimal( 100 ).doubleValue();

					bdVlrIPIItCompra = new BigDecimal( vVLRIPIProd.get( i ));

					// Frete
					if ( txtVlrFreteCompra.getVlrBigDecimal().doubleValue() > 0 ) {
						// Example: freight 40.00 at a 25.0 share gives 40.00 × 25 / 100 = 10.00.
						// BigDecimal(double) carries the exact binary value of dPerc, so the
						// result can have a long scale.
						bdVlrFreteItCompra = txtVlrFreteCompra.getVlrBigDecimal().multiply( new BigDecimal( dPerc ) ).divide( new BigDecimal( 100 )	);
						vVLRFrete.set( i, "" + bdVlrFreteItCompra );
					}
					else {
						vVLRFrete.set( i, "0.00" );
					}

					// Adicional
					if ( txtVlrAdicCompra.getVlrBigDecimal().doubleValue() > 0 ) {
						bdVlrAdicItCompra = txtVlrAdicCompra.getVlrBigDecimal().multiply( new BigDecimal( dPerc ) ).divide( new BigDecimal( 100 ));
						vVLRAdic.set( i, "" + bdVlrAdicItCompra );
					}
					else {
						vVLRAdic.set( i, "0.00" );
					}

					// Desconto
					bdVlrDescItCompra = new BigDecimal( vVLRDescProd.get( i ) );

					bdVlrLiqItCompra = new BigDecimal( 0 );

					// Net value = product + IPI + outras + freight + additional − discount; 250.00
					// + 10.00 + 0 + 10.00 + 0 − 5.00 = 265.00.
					bdVlrLiqItCompra = bdVlrProdItCompra.add( bdVlrIPIItCompra ).add( new BigDecimal( vVLROUTRASProd.get( i ) ) ).add( bdVlrFreteItCompra ).add( bdVlrAdicItCompra );
					bdVlrLiqItCompra = bdVlrLiqItCompra.subtract( bdVlrDescItCompra );

					vVLRLiqProd.set( i, "" + bdVlrLiqItCompra );

					ind++;
				}
				else {
					sObsReimp += "Produto nao associado: Fornecedor: " + txtCodFor.getVlrString() +
						" - Serie: " + txtSerieCompra.getVlrString() +
						" - Documento: " + txtDocCompra.getVlrString() +
						" Cod.prod.no Fornec.: " + vCodProdFor.get( i ) +
						" - Arquivo xml " + nomexml + CR;
				}

				// Statements are closed and work is committed after each item when auto-commit is
				// off.
				bRetorno = true;
				rs.close();
				ps.close();
				if ( !con.getAutoCommit() ) {
					con.commit();
				}

				if ( sSQL.toString().equals( "" ) == false ) {
					sSQL.replace( 0, sSQL.length(), "" );
				}
			}
		} catch ( Exception err ) {
			bRetorno = false;
			Funcoes.mensagemErro( this, "Erro ao realizar a classificação fiscal dos ítens!\n" + err.toString(), true, con, err );
			err.printStackTrace();
		}

		return bRetorno;
	}

	// Efetua a inclusao dos itens da compra com base nos vetores

	private void gerarCompra() {

		// Inserts one CPITCOMPRA row per item that has a resolved product, numbering the rows
		// after the purchase's current maximum item number. All rows are committed together at the
		// end; on failure they are rolled back and the error is shown but not rethrown.
		PreparedStatement ps = null;
		ResultSet rs = null;
		StringBuffer sSQL = new StringBuffer();
		PreparedStatement psSerie = null;
		ResultSet rsSerie = null;
		StringBuffer sSQLSerie = new StringBuffer();
		String sEmManut = "N";
		boolean bRetorno = false;
		int ind = 1;
		boolean fat = false;

		try {

			if ( vCodProdFor.size() > 0 ) {
				int icoditcompra = 1;

				SimpleDateFormat format = new SimpleDateFormat( "dd/MM/yyyy" );
				// txtDtEmit must hold dd/MM/yyyy as AbrirXML writes it; a parse failure aborts all
				// inserts through the catch.
				Date dtEmit = new Date( format.parse( txtDtEmit.getText() ).getTime() );

				boolean encontrou = false;

				if ( sSQLSerie.toString().equals( "" ) == false ) {
					sSQLSerie.replace( 0, sSQLSerie.length(), "" );
				}

				// Geracao dos itens da Compra

				if ( sSQL.toString().equals( "" ) == false )
					sSQL.replace( 0, sSQL.length(), "" );

				for ( int j = 0; j < vCodProdFor.size(); j++ ) {

					// Items whose product was not found in classificaFiscal have an empty code and
					// are skipped.
					if ( vCodProd.get( j ).equals( "" ) == false ) {

						PreparedStatement pst = null;
						ResultSet rst = null;

						StringBuffer sSQLFatCompra = new StringBuffer();

						if ( sSQL.toString().equals( "" ) == false )
							sSQL.replace( 0, sSQL.length(), "" );

						int ind1 = 1;

						// Item numbers are allocated one at a time from the highest one already
						// stored; on an empty purchase MAX is null, getInt returns 0, and
						// numbering starts at 1.
						sSQL.append( "SELECT MAX(CODITCOMPRA) FROM CPITCOMPRA WHERE CODEMP=? AND CODFILIAL=? AND CODCOMPRA=?" );

						ps = con.prepareStatement( sSQL.toString() );
						ps.setInt( 1, Aplicativo.iCodEmp );
						ps.setInt( 2, ListaCampos.getMasterFilial( "CPITCOMPRA" ) );
						ps.setInt( 3, codcompra );
						rs = ps.executeQuery();
						if ( rs.next() ) {
							icoditcompra = rs.getInt( "MAX" ) + 1;
						}
						else {
							icoditcompra = 1;
						}

						if ( sSQL.toString().equals( "" ) == false )
							sSQL.replace( 0, sSQL.length(), "" );

						// The statement has 38 placeholders, filled below strictly in column order
						// by ind1; adding or moving a column requires the same change to the
						// setters.
						sSQL.append( "INSERT INTO CPITCOMPRA " );
						sSQL.append( "(CODEMP, CODFILIAL, CODCOMPRA, CODITCOMPRA, " );
						sSQL.append( "CODEMPPD, CODFILIALPD, CODPROD, " );
						sSQL.append( "CODEMPNT, CODFILIALNT, CODNAT, " );
						sSQL.append( "CODEMPAX, CODFILIALAX, CODALMOX, " );
						sSQL.append( "CODEMPTT, CODFILIALTT, CODTRATTRIB, " );
						sSQL.append( "ORIGFISC, TIPOFISC, TIPOST, " );
						sSQL.append( "CSTIPI, VLRBASEIPIITCOMPRA, PERCIPIITCOMPRA, VLRIPIITCOMPRA, " );
						sSQL.append( "QTDITCOMPRA, PRECOITCOMPRA, VLRPRODITCOMPRA, VLRLIQITCOMPRA, VLRDESCITCOMPRA, " );
						sSQL.append( "VLRBASEICMSITCOMPRA, PERCICMSITCOMPRA, VLRICMSITCOMPRA, VLRICMSSTITCOMPRA, " );
						sSQL.append( "VLRBASEICMSSTITCOMPRA, VLROUTRASITCOMPRA, VLRFRETEITCOMPRA, VLRADICITCOMPRA, CFOPNF, EMMANUT ) " );
						sSQL.append( "VALUES " );
						sSQL.append( "(?,?,?,?," );
						sSQL.append( "?,?,?," );
						sSQL.append( "?,?,?," );
						sSQL.append( "?,?,?," );
						sSQL.append( "?,?,?," );
						sSQL.append( "?,?,?," );
						sSQL.append( "?,?,?,?," );
						sSQL.append( "?,?,?,?,?, " );
						sSQL.append( "?,?,?,?," );
						sSQL.append( "?,?,?,?,?,?)" );

						ps = con.prepareStatement( sSQL.toString() );

						ps.setInt( ind1++, Aplicativo.iCodEmp );
						ps.setInt( ind1++, ListaCampos.getMasterFilial( "CPITCOMPRA" ) );
						ps.setInt( ind1++, codcompra );
						ps.setInt( ind1++, icoditcompra );
						ps.setInt( ind1++, Aplicativo.iCodEmp );
						ps.setInt( ind1++, ListaCampos.getMasterFilial( "EQPRODUTO" ) );
						ps.setInt( ind1++, Integer.parseInt( vCodProd.get( j ).toString() ) );
						ps.setInt( ind1++, Aplicativo.iCodEmp );
						ps.setInt( ind1++, ListaCampos.getMasterFilial( "LFNATOPER" ) );
						// CODNAT receives the converted CFOP, while CFOPNF at the end stores the
						// CFOP as it appears in the XML.
						ps.setString( ind1++, vCFOPConv.get( j ).toString() );
						ps.setInt( ind1++, Aplicativo.iCodEmp );
						ps.setInt( ind1++, ListaCampos.getMasterFilial( "EQALMOX" ) );
						ps.setInt( ind1++, 1 );
						ps.setInt( ind1++, Aplicativo.iCodEmp );
						ps.setInt( ind1++, ListaCampos.getMasterFilial( "LFTRATTRIB" ) );

						ps.setString( ind1++, vCodTrabTrib.get( j ).toString() );
						ps.setString( ind1++, vOrigFisc.get( j ).toString() );
						ps.setString( ind1++, vTipoFisc.get( j ).toString() );
						ps.setString( ind1++, vTipoST.get( j ).toString() );
						
						ps.setString( ind1++, vCSTIPIProd.get( j ).toString() );
						// Commas are replaced by dots so a decimal comma still parses as a
						// BigDecimal.
						ps.setBigDecimal( ind1++, new BigDecimal(vBASEIPIProd.get( j ).toString().replace(",", ".") ) );
						ps.setBigDecimal( ind1++, new BigDecimal(vPERCIPIProd.get( j ).toString().replace(",", ".") ) );
						ps.setBigDecimal( ind1++, new BigDecimal(vVLRIPIProd.get( j ).toString().replace(",", ".") ) );
	
						ps.setBigDecimal( ind1++, new BigDecimal( vQtdeProd.get( j ).toString().replace(",", ".") ));
						ps.setBigDecimal( ind1++, new BigDecimal(vCustoProd.get( j ).toString().replace(",", ".") ));
						ps.setBigDecimal( ind1++, new BigDecimal(vVLRProd.get( j ).toString().replace(",", ".") ));
						ps.setBigDecimal( ind1++, new BigDecimal(vVLRLiqProd.get( j ).toString().replace(",", ".") ));
						ps.setBigDecimal( ind1++, new BigDecimal(vVLRDescProd.get( j ).toString().replace(",", ".") ));

						ps.setBigDecimal( ind1++, new BigDecimal(vBASEICMSProd.get( j ).toString().replace(",", ".")) );
						ps.setBigDecimal( ind1++, new BigDecimal(vPERCICMSProd.get( j ).toString().replace(",", ".") ));
						ps.setBigDecimal( ind1++, new BigDecimal(vVLRICMSProd.get( j ).toString().replace(",", ".") ));
						ps.setBigDecimal( ind1++, new BigDecimal(vVLRICMSSTProd.get( j ).toString().replace(",", ".") ));
						ps.setBigDecimal( ind1++, new BigDecimal(vBASEICMSSTProd.get( j ).toString().replace(",", ".") ));
						ps.setBigDecimal( ind1++, new BigDecimal(vVLROUTRASProd.get( j ).toString().replace(",", ".") ));
						ps.setBigDecimal( ind1++, new BigDecimal(vVLRFrete.get( j ).toString().replace(",", ".") ));
						ps.setBigDecimal( ind1++, new BigDecimal(vVLRAdic.get( j ).toString().replace(",", ".") ));
						ps.setString( ind1++, vCFOPProd.get( j ).toString() );
						ps.setString( ind1++, sEmManut );

						ps.executeUpdate();
					}
				}
			}

			// One commit covers every item inserted by this call.
			if ( !con.getAutoCommit() ) {
				con.commit();
			}
		} catch ( Exception err ) {
			try {
				con.rollback();
			} catch ( SQLException e ) {
			}
			Funcoes.mensagemErro( this, "Erro ao gerar a Compra!\n" + err.toString(), true, con, err );
			err.printStackTrace();
		}
	}
	
	/**
	 * Returns LFNATOPER.CODNATCONV for the given CFOP in this company and filial, or null when no
	 * row exists or the query fails; a failure is also shown to the user.
	 */
	private String buscaCFOPConv(String sCFOP){
		
		PreparedStatement ps = null;
		ResultSet rs = null;
		String sRetorno = null;
		StringBuffer sSQL = new StringBuffer();
		
		try {
			
			sSQL.append( "SELECT CODNATCONV FROM LFNATOPER WHERE CODNAT=? AND CODFILIAL=? AND CODEMP=? " );
			
			ps = con.prepareStatement( sSQL.toString() );
			ps.setString( 1, sCFOP );
			ps.setInt( 2, ListaCampos.getMasterFilial( "LFNATOPER" ) );
			ps.setInt( 3, Aplicativo.iCodEmp );
			
			rs = ps.executeQuery();
			
			if (rs.next()){
				sRetorno = rs.getString( "CODNATCONV" );
			}
			rs.close();
			ps.close();
			if ( !con.getAutoCommit() ) {
				con.commit();
			}
		} catch ( SQLException err ) {
			err.printStackTrace();
			Funcoes.mensagemErro( this, "Não foi possível verificar o CFOP Conv.!\n" + err.getMessage(), true, con, err );
		} catch ( Exception err ) {
			err.printStackTrace();
			Funcoes.mensagemErro( this, "Não foi possível verificar o CFOP Conv.!\n" + err.getMessage(), true, con, err );
		}
		return sRetorno;
	}

	/**
	 * AbrirXML appends to these vectors, so this must run after every file, whether it was
	 * processed, skipped or rejected, or the next file's items would be misaligned with leftovers.
	 */
	public void inicializaVetores() {

		vCodProd.clear();
		vCodProdFor.clear();
		vQtdeProd.clear();
		vPrecoProd.clear();
		vNCMProd.clear();
		vCustoProd.clear();
		vCFOPConv.clear();
		vCFOPProd.clear();
		vCSTIPIProd.clear();
		vBASEIPIProd.clear();
		vPERCIPIProd.clear();
		vVLRIPIProd.clear();
		vBASEICMSProd.clear();
		vBASEICMSSTProd.clear();
		vVLRICMSSTProd.clear();
		vVLROUTRASProd.clear();
		vPERCICMSProd.clear();
		vVLRICMSProd.clear();
		vVLRProd.clear();
		vVLRLiqProd.clear();
		vVLRFrete.clear();
		vVLRAdic.clear();
		vVLRDescProd.clear();
		vUNProd.clear();
		vFatorConv.clear();
		vOrigFisc.clear();
		vCodTrabTrib.clear();
		vTipoFisc.clear();
		vTipoST.clear();
		vRedFisc.clear();
		vTpRedIcmsFisc.clear();
		vAliqIPIFisc.clear();
	}

	/**
	 * Announces the report, writes it to reimport.txt in the system folder and opens a viewer on
	 * it; errors are only printed.
	 */
	public static void Escreve( String cont ) {
		try {
			String arquivo = Aplicativo.pastaSistema + "/reimport.txt";
			Funcoes.mensagemInforma( null, "A Reimportação fez algumas observações importantes e gravou no arquivo:\n" + arquivo + " e será visualizado a seguir." );
			Funcoes.gravaArq( arquivo, cont);
			Funcoes.mostraArq(arquivo,"Visualização das observações");
		}
		catch ( Exception e ) {
			e.printStackTrace();
		}
	}

	public void actionPerformed( ActionEvent evt ) {

		if ( evt.getSource() == btGerar ) {
			iniciarCaptura();
		}
	}

	/**
	 * Returns the lowercase text after the last dot: "nota.XML" gives "xml", while ".xml" (dot at
	 * index 0) and "nota." both give "".
	 */
	public static String getFileExtension( String f ) {

		String ext = "";
		int i = f.lastIndexOf( '.' );
		if ( i > 0 && i < f.length() - 1 ) {
			ext = f.substring( i + 1 ).toLowerCase();
		}
		return ext;
	}

	/**
	 * The lookup needs its own connection so that typing a purchase code can load the display
	 * fields.
	 */
	public void setConexao( Connection cn ) {

		super.setConexao( cn );
		lcCompra.setConexao( cn );
	}

}
