/*
 * Reads NF-e purchase invoice XML files from a folder and rewrites the stored values of the
 * matching purchases with the invoice totals and per-item amounts. The dialog lets the user pick
 * one purchase through lcCompra or tick the option to update all of them, and its button starts a
 * background thread that runs executaCaptura. For each XML it parses the document and keeps the
 * key, number, series, supplier CNPJ and totals in static fields and text fields. It then finds
 * the purchase by document number and CNPJ and writes items, header totals and differences through
 * FuncoesCompras. The static fields are shared by every instance and call, so any value that is
 * not reassigned carries over from the previous file.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.funcoes.FuncoesCompras;
import erp.funcoes.FuncoesProdutos;
import erp.telas.Aplicativo;
import erp.telas.EDialogo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Vector;

import javax.swing.JButton;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.freedom.bmps.Icone;
import org.freedom.componentes.GuardaCampo;
import org.freedom.componentes.JCheckBoxPad;
import org.freedom.componentes.JLabelPad;
import org.freedom.componentes.JPanelPad;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Dialog that doubles as the capture engine, with the text fields below used as working storage
 * for the values read from each XML.
 */
public class ECaptVlrCompras extends EDialogo implements ActionListener {
	private static final long serialVersionUID = 1L;

	/**
	 * Absolute-layout panel; each adic call gives x, y, width and height.
	 */
	private JPanelPad pinCaptura = new JPanelPad(700, 490);

	/**
	 * Starts the capture; it is the only source actionPerformed reacts to.
	 */
	private JButton btGerar = new JButton("Capturar Valores!", Icone.novo("btGerar.gif"));

	private JButton btDesbloquear = new JButton("Desbloquear!", Icone.novo("btGerar.gif"));

	/**
	 * Holds the supplier code of the matched purchase, used later to map the supplier's product
	 * codes to internal products; it is not placed on the panel.
	 */
	private JTextFieldPad txtCodFor = new JTextFieldPad(4, 8, 0);
	/**
	 * Optional purchase filter: when filled, only the purchase with this code is updated and the
	 * others found are skipped.
	 */
	private JTextFieldPad txtCodCompraDef = new JTextFieldPad(4, 8, 0);
	private JTextFieldPad txtDocCompraDef = new JTextFieldPad(4, 8, 0);
	private JTextFieldPad txtSerieDef = new JTextFieldPad(0, 4, 0);
	private JTextFieldPad txtVlrLiqCompraDef = new JTextFieldPad(8, 15, 2);

	/**
	 * Header totals from the XML ICMSTot element; each file overwrites them, and setTotais and the
	 * difference checks read them back.
	 */
	private JTextFieldPad txtVlrProdCompra = new JTextFieldPad(8, 15, 2);
	private JTextFieldPad txtVlrDescCompra = new JTextFieldPad(8, 10, 2);
	private JTextFieldPad txtVlrLiqCompra = new JTextFieldPad(8, 15, 2);
	private JTextFieldPad txtVlrBaseICMSCompra = new JTextFieldPad(8, 15, 2);
	private JTextFieldPad txtVlrICMSCompra = new JTextFieldPad(8, 10, 2);
	private JTextFieldPad txtVlrICMSSTCompra = new JTextFieldPad(8, 10, 2);
	private JTextFieldPad txtVlrIPICompra = new JTextFieldPad(8, 10, 2);
	private JTextFieldPad txtVlrOutrasCompra = new JTextFieldPad(8, 10, 2);
	private JTextFieldPad txtVlrFreteCompra = new JTextFieldPad(8, 10, 2);
	private JTextFieldPad txtVlrAdicCompra = new JTextFieldPad(8, 10, 2);
	
	/**
	 * "S" rewrites every matched purchase; "N" (the default) skips those whose stored net value
	 * already equals the XML vNF.
	 */
	private JCheckBoxPad cbAtualTodas = new JCheckBoxPad("Atualizar todas as Compras", "S", "N");

	/**
	 * Status line that shows the XML file currently being processed.
	 */
	private JLabelPad lbAnd = new JLabelPad();

    /**
     * Last parsed document, also read after the totals block to collect per-item data.
     */
    public static Document doc = null;
    public static String nomecli = "";
    public static String chavenfe = "";
    public static String seriedoc = "";
    
	/**
	 * Invoice number used as DOCCOMPRA in the lookup; it is reset to 0 for each file.
	 */
	public static int numdoc = 0;

    public static String nomexml = "";

    public static String smtp = "";
    public static String porta = "";
    public static String to = "";
    public static String pass = "";
    public static String from = "";
    public static String assunto = "";
    public static String texto = "";

    public static String sCNPJ = "";
    public static String sCNPJFOR = "";
    public static String sCPFFOR = "";

    private static int iCodEmp = Aplicativo.iCodEmp;
    private static int iCodFilial = Aplicativo.iCodFilial;

    /**
     * Code of the purchase matched for the current file; every FuncoesCompras call for that file
     * uses it.
     */
    public static int codcompra = 0;

    public static File dir = null;
    public static String diretorio = null;
    public static File[] file = null;

    /**
     * Read-only lookup that fills the document, series and net value fields when a purchase code
     * is typed.
     */
    private ListaCampos lcCompra = new ListaCampos( this ); 
	
	/**
	 * Builds the dialog and links txtCodCompraDef to lcCompra so that typing a code loads the
	 * matching purchase's fields.
	 */
	public ECaptVlrCompras() {

	    setTitulo( "Capturar valores de Notas de Compra" );
	    setAtribos( 50, 50, 480, 250 );
	    
	    // The three loaded fields are display only; only the code is entered by the user.
	    txtDocCompraDef.setAtivo( false );
	    txtSerieDef.setAtivo( false );
	    txtVlrLiqCompraDef.setAtivo( false );

        lcCompra.add( new GuardaCampo( txtCodCompraDef, "CodCompra", "Cód.Compra", (byte) 1, false ));
        lcCompra.add( new GuardaCampo( txtDocCompraDef, "DocCompra", "Documento", (byte) -3, false ));
        lcCompra.add( new GuardaCampo( txtSerieDef, "Serie", "Série", (byte) -3, false ));
        lcCompra.add( new GuardaCampo( txtVlrLiqCompraDef, "VlrLiqCompra", "Vlr.Liquido", (byte) -3, false ));
        lcCompra.montaSql( false, "COMPRA", "CP" );
        lcCompra.setReadOnly( true );
        // Marking the code field as a foreign key to lcCompra makes it trigger the lookup; the
        // field name must match the CodCompra column added above.
        txtCodCompraDef.setTabelaExterna( lcCompra );
        txtCodCompraDef.setFK( true );
        txtCodCompraDef.setNomeCampo( "CodCompra" );
        
	    btGerar.setToolTipText( "Capturar valores das Notas de Compra" );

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
	    cbAtualTodas.setVlrString( "N" );

	    pinCaptura.adic( btGerar, 10, 90, 180, 30 );

	    pinCaptura.adic( lbAnd, 7, 130, 680, 20 );

	    lbAnd.setForeground( Color.BLUE );
	    lbAnd.setText( "Aguardando..." );
		    
	    btGerar.addActionListener(this);
	    btDesbloquear.addActionListener(this);
	}
	
	/**
	 * Only btGerar starts work; other sources are ignored.
	 */
	public void actionPerformed(final ActionEvent evt) {
		if (evt.getSource() == btGerar)
			iniciarCaptura();
	}

    /**
     * Runs the capture off the event thread so the dialog stays responsive. th1 refreshes the
     * status label, and th2 processes the fixed folder "/Compras-XML" with "1", so the supplier
     * comes from the emit element. The catch only covers failures to start the threads; errors
     * inside the capture are reported by executaCaptura itself.
     */
    public void iniciarCaptura() {

        final Thread th1 = new Thread( new Runnable() {
            public void run() {
                lbAnd.updateUI();
            }
        });

        final Thread th2 = new Thread( new Runnable() {
            public void run() {

            	executaCaptura("/Compras-XML", "1");
                
                // Shown after executaCaptura returns, even when it stopped early on an error.
                Funcoes.mensagemInforma(null,"Processo de valores das NFes concluido!!");

            }
        } );

        try {
            th1.start();
            th2.start();

        } catch (Exception err) {
            Funcoes.mensagemInforma( this, "Não foi possível criar processo!\n" + err.getMessage() );
        }
    }
    
	
    /**
     *
     * @param diretorio pasta com os XMLs das notas
     * @param sIndEmitente "0" identifica o fornecedor pelo destinatário, senão pelo emitente
     *
     */

    public void executaCaptura(final String diretorio, final String sIndEmitente) {
        // Any exception that reaches the outer catch, such as an unreadable folder, a parse
        // failure or a database error, ends the loop, so later files are not processed.
        try {

	    	dir = new File(diretorio);
			// listFiles returns null when the path is not a readable directory, and the loop then
			// throws a NullPointerException that the outer catch reports.
			file = dir.listFiles();

	    	DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	    	// With DOCTYPE declarations refused and entity references left unexpanded, a file that
	    	// contains a DOCTYPE makes parse throw, which stops the whole run through the outer
	    	// catch.
	    	factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
	    	factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			
			for( int f=0; f < file.length; f++ ) {
				    	
		    	numdoc = 0;
		    	
		    	nomexml = file[f].getName();
		    	// Only files with a case-insensitive ".xml" extension are read, and event and CT-e
		    	// files are excluded by name; for example, "123-procEvento.xml" is skipped.
		    	if (getFileExtension(nomexml).equals("xml") &&
                    	nomexml.indexOf("procEvento") <= -1 &&
                    	nomexml.indexOf("procCTe") <= -1   ) {
        	
		    		lbAnd.setText( "XML: " + nomexml);
				
		    		doc = builder.parse(file[f]);

					StringWriter stringWriter = new StringWriter();
		
					Transformer transformer = TransformerFactory.newInstance().newTransformer();
					transformer.transform(new DOMSource(doc), new StreamResult(stringWriter));
							
					stringWriter.toString();
		
					try {

						// Reads the access key from chNFe inside each infProt element; with
						// several, the last one wins.
						NodeList nodes = doc.getElementsByTagName("infProt");
						
						for (int i = 0; i < nodes.getLength(); i++) {

							Element element = (Element) nodes.item(i);

							NodeList uf = element.getElementsByTagName("chNFe");
							Element linha = (Element) uf.item(0);
							chavenfe = linha.getTextContent();
							
						}
						// Characters 28 to 33 of the key give a provisional number; a key shorter
						// than 34 characters throws here, and the inner catch reports it.
						numdoc = Integer.parseInt(chavenfe.substring(28,34));
				
						// nNF from ide replaces the number taken from the key, and the same ide
						// list is reused for the series loop below.
						nodes = doc.getElementsByTagName("ide");

						for (int i = 0; i < nodes.getLength(); i++) {

							Element element = (Element) nodes.item(i);

							NodeList node = element.getElementsByTagName("nNF");
							Element linha = (Element) node.item(0);
							numdoc = Integer.parseInt(linha.getTextContent());
							
						}

						for (int i = 0; i < nodes.getLength(); i++) {

							Element element = (Element) nodes.item(i);

							NodeList serie = element.getElementsByTagName("serie");
							Element linha = (Element) serie.item(0);
							seriedoc = linha.getTextContent();
							
						}

						// "0" takes the supplier document from dest; any other value takes it from
						// emit.
						if (sIndEmitente.equals("0")) {
							nodes = doc.getElementsByTagName("dest");
						}
						else {
							nodes = doc.getElementsByTagName("emit");							
						}

						for (int i = 0; i < nodes.getLength(); i++) {

							Element element = (Element) nodes.item(i);

							NodeList uf = element.getElementsByTagName("CNPJ");
							Element linha = (Element) uf.item(0);
							
							// The value is null when the party has no CNPJ element, which sends
							// control to the CPF fallback below.
							sCNPJFOR = linha != null ? linha.getTextContent() : null;

						}

						if (sCNPJFOR == null) {

							for (int i = 0; i < nodes.getLength(); i++) {

								Element element = (Element) nodes.item(i);

								NodeList uf = element.getElementsByTagName("CPF");
								Element linha = (Element) uf.item(0);
								
								sCPFFOR = linha != null ? linha.getTextContent() : null;

							}
							// With neither CNPJ nor CPF, the user is told and the file is skipped
							// before any database work.
							if (sCPFFOR == null) {
								Funcoes.mensagemInforma( this, "Documento: " + numdoc + " com CNPJ do destinatário nulo!");
								continue;
							}

						}
						
						nodes = doc.getElementsByTagName("total");
						// Only ICMSTot is kept; the total list assigned on the line above is
						// replaced. A missing total tag leaves a null element, and the resulting
						// exception goes to the inner catch.
						nodes = doc.getElementsByTagName("ICMSTot");
						
						for (int i = 0; i < nodes.getLength(); i++) {

							Element element = (Element) nodes.item(i);

							NodeList node = element.getElementsByTagName("vProd");
							Element linha = (Element) node.item(0);
							// Each loop keeps the value from the last ICMSTot element; normally
							// there is one.
							txtVlrProdCompra.setVlrBigDecimal(new BigDecimal(linha.getTextContent()));
						}
						for (int i = 0; i < nodes.getLength(); i++) {

							Element element = (Element) nodes.item(i);

							NodeList node = element.getElementsByTagName("vBC");
							Element linha = (Element) node.item(0);
							txtVlrBaseICMSCompra.setVlrBigDecimal(new BigDecimal(linha.getTextContent()));
						}
						for (int i = 0; i < nodes.getLength(); i++) {

							Element element = (Element) nodes.item(i);

							NodeList node = element.getElementsByTagName("vICMS");
							Element linha = (Element) node.item(0);
							txtVlrICMSCompra.setVlrBigDecimal(new BigDecimal(linha.getTextContent()));
						}
						for (int i = 0; i < nodes.getLength(); i++) {

							Element element = (Element) nodes.item(i);

							NodeList node = element.getElementsByTagName("vST");
							Element linha = (Element) node.item(0);
							txtVlrICMSSTCompra.setVlrBigDecimal(new BigDecimal(linha.getTextContent()));
						}
						for (int i = 0; i < nodes.getLength(); i++) {

							Element element = (Element) nodes.item(i);

							NodeList node = element.getElementsByTagName("vIPI");
							Element linha = (Element) node.item(0);
							txtVlrIPICompra.setVlrBigDecimal(new BigDecimal(linha.getTextContent()));
						}
						for (int i = 0; i < nodes.getLength(); i++) {

							Element element = (Element) nodes.item(i);

							NodeList node = element.getElementsByTagName("vFrete");
							Element linha = (Element) node.item(0);
							txtVlrFreteCompra.setVlrBigDecimal(new BigDecimal(linha.getTextContent()));
						}
						for (int i = 0; i < nodes.getLength(); i++) {

							Element element = (Element) nodes.item(i);

							NodeList node = element.getElementsByTagName("vSeg");
							Element linha = (Element) node.item(0);
							txtVlrAdicCompra.setVlrBigDecimal(new BigDecimal(linha.getTextContent()));
						}
						for (int i = 0; i < nodes.getLength(); i++) {

							Element element = (Element) nodes.item(i);

							NodeList node = element.getElementsByTagName("vDesc");
							Element linha = (Element) node.item(0);
							txtVlrDescCompra.setVlrBigDecimal(new BigDecimal(linha.getTextContent()));
						}
						for (int i = 0; i < nodes.getLength(); i++) {

							Element element = (Element) nodes.item(i);

							NodeList node = element.getElementsByTagName("vOutro");
							Element linha = (Element) node.item(0);
							txtVlrOutrasCompra.setVlrBigDecimal(new BigDecimal(linha.getTextContent()));
						}
						for (int i = 0; i < nodes.getLength(); i++) {

							Element element = (Element) nodes.item(i);

							NodeList node = element.getElementsByTagName("vNF");
							Element linha = (Element) node.item(0);
							txtVlrLiqCompra.setVlrBigDecimal(new BigDecimal(linha.getTextContent()));
						}
							
					}
					catch (Exception e) {
						// The error is shown and processing continues with the lookup below.
						Funcoes.mensagemErro(this,"Erro lendo XML:\n" + e.getMessage(), true, con, e);
						e.printStackTrace();
					}
					 
					PreparedStatement psCod = null;
			        ResultSet rsCod = null;
			        StringBuffer sSqlCod = new StringBuffer();
			        
			        // Finds the purchase for this invoice by company, branch, document number and
			        // supplier CNPJ; only the first row returned is used.
			        sSqlCod.append("SELECT C.CODCOMPRA, C.CODFOR, C.SERIE, C.DOCCOMPRA, C.CHAVENFECTE, C.VLRLIQCOMPRA ");
			        sSqlCod.append("FROM CPCOMPRA C, CPFORNECED F ");
			        sSqlCod.append("WHERE C.CODEMP=? AND C.CODFILIAL=? AND C.DOCCOMPRA=? AND F.CNPJFOR=? AND ");
			        sSqlCod.append("F.CODEMP=C.CODEMPFR AND F.CODFILIAL=C.CODFILIALFR AND F.CODFOR=C.CODFOR ");
		        
			        psCod = con.prepareStatement(sSqlCod.toString());					    	 

		            psCod.setInt(1, Aplicativo.iCodEmp); 
		            psCod.setInt(2, Aplicativo.iCodFilial); 
		            psCod.setInt(3, numdoc);
		            psCod.setString(4, sCNPJFOR);

		            rsCod = psCod.executeQuery();
		            if (rsCod.next()) {
				        
		            	codcompra = rsCod.getInt("CODCOMPRA");
		            	txtCodFor.setVlrInteger( rsCod.getInt("CODFOR") );
				        
				        // When a purchase was chosen in the dialog, any other match is skipped and
				        // the chosen one gets a side-by-side message of stored and XML values
				        // before it is updated.
				        if (txtCodCompraDef.getVlrString().length()>0) {
			            	if (txtCodCompraDef.getVlrInteger().intValue()!=codcompra)
			            		continue;
			            	else
			            		Funcoes.mensagemInforma(this,
			            				"Encontrei Compra: " + codcompra + "\n" +
							    		"Série/Número da Compra: " + rsCod.getString("SERIE") + "/" + rsCod.getString("DOCCOMPRA") + "\n" +
							    		"Série/Número do XML___: " + seriedoc + "/" + numdoc + "\n" +
							    		"Chave na Compra: " + rsCod.getString("CHAVENFECTE") + "\n" +
							    		"Chave do XML___: " + chavenfe + "\n" +
							    		"Vlr.Liq.da Compra: " + rsCod.getBigDecimal("VLRLIQCOMPRA") + "\n" +
							    		"Vlr.Liq.do XML___: " + txtVlrLiqCompra.getVlrString());
				        }
				        else {								            	
			            	// The net values are compared as doubles, so 1500.00 stored and
			            	// 1500.00 in the XML count as equal and the purchase is left
			            	// untouched.
			            	if (cbAtualTodas.getVlrString().equals("N") &&
			            			txtVlrLiqCompra.getVlrDouble().doubleValue() == rsCod.getDouble("VLRLIQCOMPRA"))
			            		continue;
			            }
				         
				        // Called with "N" before the rewrite and again with "S" at the end, so the
				        // two calls must stay paired around the updates.
				        FuncoesCompras.bloqueioCompra(con, "N", codcompra);
				    		            
		      			// Collects one entry per prod element into parallel vectors, so index i
		      			// refers to the same item in all five.
		      			NodeList nodes = doc.getElementsByTagName("prod");
		    				
		      			Vector<String> sCodProdFor = new Vector<String>();
		      			Vector<String> sVLRProd = new Vector<String>();
		      			Vector<String> sVLRDescProd = new Vector<String>();
		      			Vector<String> sVLRIPIProd = new Vector<String>();
		      			Vector<String> sVLRICMSSTProd = new Vector<String>();

		      			NodeList node1;
		      			NodeList node2;
		      			NodeList node3;
		      			NodeList node4;
		      			NodeList node5;
		      			Element element1;
		      			Element element2;
		      			Element element3;
		      			Element element4;
		      			Element element5;
		      			Element linha1;
		      			Element linha2;
		      			Element linha3;
		      			Element linha4;
		      			Element linha5;
		    					      			
						for (int i = 0; i < nodes.getLength(); i++) {

			      			element1 = (Element) nodes.item(i);
			      			node1 = element1.getElementsByTagName("cProd");
				        	linha1 = (Element) node1.item(0);
				        	// cProd and vProd are required: a missing one throws, the outer catch
				        	// stops the run and the purchase is left after the "N" call above.
				        	sCodProdFor.add( linha1.getTextContent() );

			      			element2 = (Element) nodes.item(i);
			      			node2 = element2.getElementsByTagName("vProd");
				        	linha2 = (Element) node2.item(0);
				        	sVLRProd.add( linha2.getTextContent() );
				        	
				        	try {
				      			element3 = (Element) nodes.item(i);
				      			node3 = element3.getElementsByTagName("vDesc");
					        	linha3 = (Element) node3.item(0);
					        	sVLRDescProd.add( linha3.getTextContent() );
				        	} catch (Exception e) {
				        		// A missing vDesc in the item records 0.00 instead of failing.
				        		sVLRDescProd.add("0.00");
				        	}
				        	
				        	// IPITrib and ICMS are looked up in the whole document by position i,
				        	// not inside the current prod; when there is no i-th element or it
				        	// lacks the tag, 0.00 is recorded.
				        	node1 = doc.getElementsByTagName("IPITrib");
				        	try {
				      			element4 = (Element) node1.item(i);
				      			node4 = element4.getElementsByTagName("vIPI");
					        	linha4 = (Element) node4.item(0);
					        	sVLRIPIProd.add( linha4.getTextContent() );
				        	} catch (Exception e) {
				        		sVLRIPIProd.add("0.00");
				        	}

				        	node2 = doc.getElementsByTagName("ICMS");
				        	try {
				      			element5 = (Element) node2.item(i);
				      			node5 = element5.getElementsByTagName("vICMSST");
					        	linha5 = (Element) node5.item(0);
					        	sVLRICMSSTProd.add( linha5.getTextContent() );
				        	} catch (Exception e) {
				        		sVLRICMSSTProd.add("0.00");
				        	}

						}
						
						double dPerc;
						
						BigDecimal bdVlrFrete;
						BigDecimal bdVlrAdic;
						BigDecimal bdVlrOutras;
						BigDecimal bdVlrDesc;
						
						for (int i=0; i < sCodProdFor.size(); i++) {
							
				            // Maps the supplier's product code to the internal product code for
				            // this supplier.
				            int iCodProd = FuncoesProdutos.getCodProdRefFor( con, txtCodFor.getVlrInteger(), sCodProdFor.get(i) );

							dPerc = 0f;

							// Item share of the product total as a percentage: an item vProd of
							// 250.00 with a total of 1000.00 gives 25.0. A zero total produces an
							// infinite or NaN value, and new BigDecimal then throws.
							dPerc = (new BigDecimal(sVLRProd.get(i)).doubleValue() / txtVlrProdCompra.getVlrBigDecimal().doubleValue() * new BigDecimal(100).doubleValue());

					    	bdVlrFrete = new BigDecimal(0);
					    	
				        	// Freight is apportioned only when positive: 40.00 at 25.0 percent
				        	// gives 40.00 x 25 / 100 = 10.00. Dividing by 100 always terminates,
				        	// so divide without a scale does not throw.
				        	if (txtVlrFreteCompra.getVlrBigDecimal().doubleValue()>0) {
				        		bdVlrFrete = txtVlrFreteCompra.getVlrBigDecimal().multiply(new BigDecimal(dPerc)).divide(new BigDecimal(100));
				        	}
				        	else 
				        		bdVlrFrete = new BigDecimal(0);

				        	bdVlrAdic = new BigDecimal(0);
				        	
				        	if (txtVlrAdicCompra.getVlrBigDecimal().doubleValue()>0) {
				        		bdVlrAdic = txtVlrAdicCompra.getVlrBigDecimal().multiply(new BigDecimal(dPerc)).divide(new BigDecimal(100));
				        	}
				        	else 
				        		bdVlrAdic = new BigDecimal(0);

				        	bdVlrOutras = new BigDecimal(0);
				        	
				        	if (txtVlrOutrasCompra.getVlrBigDecimal().doubleValue()>0) {
				        		bdVlrOutras = txtVlrOutrasCompra.getVlrBigDecimal().multiply(new BigDecimal(dPerc)).divide(new BigDecimal(100));
				        	}
				        	else 
				        		bdVlrOutras = new BigDecimal(0);

				        	bdVlrDesc = new BigDecimal(0);
				        	// The item discount comes straight from the item's vDesc and is not
				        	// apportioned from the header discount.
				        	bdVlrDesc = new BigDecimal(sVLRDescProd.get(i));

				        	// Writes each item's product, ICMS ST, IPI, apportioned freight,
				        	// insurance, other charges and discount to the purchase item for
				        	// iCodProd.
				        	FuncoesCompras.setTotaisItens(con, codcompra, iCodProd,
			        			new BigDecimal(sVLRProd.get(i)), new BigDecimal(sVLRICMSSTProd.get(i)), new BigDecimal(sVLRIPIProd.get(i)),
			        			bdVlrFrete, bdVlrAdic, bdVlrOutras, bdVlrDesc);

						}

						// Writes the XML header totals to the purchase after the items, so the
						// item sums read below already include the new values.
						FuncoesCompras.setTotais(con, codcompra,
			        			txtVlrProdCompra.getVlrBigDecimal(), 
			        			txtVlrDescCompra.getVlrBigDecimal(),
			        			txtVlrLiqCompra.getVlrBigDecimal(),
			        			txtVlrBaseICMSCompra.getVlrBigDecimal(),
			        			txtVlrICMSCompra.getVlrBigDecimal(),
			        			txtVlrICMSSTCompra.getVlrBigDecimal(),
			        			txtVlrOutrasCompra.getVlrBigDecimal(),
			        			txtVlrIPICompra.getVlrBigDecimal(),
			        			txtVlrFreteCompra.getVlrBigDecimal(),
			        			txtVlrAdicCompra.getVlrBigDecimal());

			      		// Items are flagged with "S" here and set back with "N" after the ICMS
			      		// adjustment.
			      		FuncoesCompras.alteraEmManutItens(con, codcompra, 1, "S");
			      		
				        // The other-charges total for comparison is vOutro plus the ICMS ST total;
				        // for example, 20.00 + 15.00 = 35.00.
				        BigDecimal bdVlrOutrasCompra = new BigDecimal(0); 
			    		bdVlrOutrasCompra = txtVlrOutrasCompra.getVlrBigDecimal();
			    		bdVlrOutrasCompra = bdVlrOutrasCompra.add(txtVlrICMSSTCompra.getVlrBigDecimal());

			      		// Reads the item sums in this order: product, other, net, freight,
			      		// insurance and discount.
			      		Object[] oValores = FuncoesCompras.getVlrsItens( con, codcompra); 
			      		
			      		BigDecimal bdVlrProdItens = (BigDecimal) oValores[0];
			      		BigDecimal bdVlrOutrasItens = (BigDecimal) oValores[1];
			      		BigDecimal bdVlrLiqItens = (BigDecimal) oValores[2];
			      		BigDecimal bdVlrFreteItens = (BigDecimal) oValores[3];
			      		BigDecimal bdVlrAdicItens = (BigDecimal) oValores[4];
			      		BigDecimal bdVlrDescItens = (BigDecimal) oValores[5];
			      		
			      		BigDecimal bdVlrDifCalc = new BigDecimal(0);

					    // The header minus the item sum is written as the product difference; for
					    // example, 1000.00 minus 999.99 gives 0.01.
					    bdVlrDifCalc = txtVlrProdCompra.getVlrBigDecimal().subtract(bdVlrProdItens);
				    	if (bdVlrDifCalc.doubleValue() < new BigDecimal(1.01).doubleValue() || bdVlrDifCalc.doubleValue() > new BigDecimal(-1.01).doubleValue())
			    			FuncoesCompras.setDifVlrProdItens(con, codcompra, bdVlrDifCalc);

			    		bdVlrDifCalc = bdVlrOutrasCompra.subtract(bdVlrOutrasItens);
				    	if (bdVlrDifCalc.doubleValue() < new BigDecimal(1.01).doubleValue() || bdVlrDifCalc.doubleValue() > new BigDecimal(-1.01).doubleValue())
			    			FuncoesCompras.setDifVlrOutrasItens(con, codcompra, bdVlrDifCalc);

			    		bdVlrDifCalc = txtVlrLiqCompra.getVlrBigDecimal().subtract(bdVlrLiqItens);
				    	if (bdVlrDifCalc.doubleValue() < new BigDecimal(1.01).doubleValue() || bdVlrDifCalc.doubleValue() > new BigDecimal(-1.01).doubleValue())
			    			FuncoesCompras.setDifVlrLiqItens(con, codcompra, bdVlrDifCalc);

			    		bdVlrDifCalc = txtVlrFreteCompra.getVlrBigDecimal().subtract(bdVlrFreteItens);
				    	if (bdVlrDifCalc.doubleValue() < new BigDecimal(1.01).doubleValue() || bdVlrDifCalc.doubleValue() > new BigDecimal(-1.01).doubleValue())
			    			FuncoesCompras.setDifVlrFreteItens(con, codcompra, bdVlrDifCalc);

			    		bdVlrDifCalc = txtVlrAdicCompra.getVlrBigDecimal().subtract(bdVlrAdicItens);
				    	if (bdVlrDifCalc.doubleValue() < new BigDecimal(1.01).doubleValue() || bdVlrDifCalc.doubleValue() > new BigDecimal(-1.01).doubleValue())
			    			FuncoesCompras.setDifVlrAdicItens(con, codcompra, bdVlrDifCalc);

			    		bdVlrDifCalc = txtVlrDescCompra.getVlrBigDecimal().subtract(bdVlrDescItens);

			    		// Atualizando ICMS dos itens da compra
				        FuncoesCompras.ajustarICMS( con, codcompra );

				      	// Clears the maintenance flags on the items and the purchase, then calls
				      	// bloqueioCompra with "S" to close the pair opened before the item
				      	// updates.
				      	FuncoesCompras.alteraEmManutItens(con, codcompra, "N");
				        FuncoesCompras.alteraEmManut( con, codcompra, "N" );
				        FuncoesCompras.bloqueioCompra(con, "S", codcompra);
		            }
		    	}
			}
		} 
    	catch (Exception e) {
			Funcoes.mensagemErro(this,"Erro na leitura : " + e.getMessage(), true, con, e);
			e.printStackTrace();
		}
		
	}
    
    // Metodos ----------------------------------------------------------------

    public static String getFileExtension(final String f) {
        // Returns the lowercased text after the last dot, or an empty string when the dot is first
        // or last or absent: "NF.XML" gives "xml", while ".xml" and "nota." give "".
        String ext = "";
        int i = f.lastIndexOf( '.' );

        if( i > 0 && i < f.length() - 1 )
            ext = f.substring( i+1 ).toLowerCase();

        return ext;
    };

    /**
     * Also gives the connection to lcCompra so the purchase lookup in the dialog can query the
     * database.
     */
    public void setConexao( Connection cn ) {
        super.setConexao( cn );
        lcCompra.setConexao( cn );
    }

	
}
