/*
 * Reads every file in /xmlenv and, for each NF-e issued by the current branch, finds the sale with
 * the same series and number and stores the note's access key on it through
 * FuncoesVendas.setChaveNFe. The Processar button starts a background thread that runs
 * executaCaptura and reports when it ends. Per-file values live in public static fields
 * overwritten on each iteration. The checks run in order, and a failure at any step skips the
 * file: extension, then name filter, then issuer CNPJ against the branch CNPJ, then key present,
 * then number present, then sale found.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.funcoes.FuncoesVendas;
import erp.telas.Aplicativo;
import erp.telas.EDialogo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.swing.JButton;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.freedom.bmps.Icone;
import org.freedom.componentes.JComboBoxPad;
import org.freedom.componentes.JLabelPad;
import org.freedom.componentes.JPanelPad;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ECapturaChaveNFe extends EDialogo implements ActionListener {

	private static final long serialVersionUID = 1L;

	private JPanelPad pinCaptura  = new JPanelPad(700, 490);

	private JButton btProcessar  = new JButton("Processar", Icone.novo("btGerar.gif"));

	private JComboBoxPad cbTipoArq = null;

	private JLabelPad lbAnd = new JLabelPad();

	public static Document doc = null;

	public static String chavenfe = "";
	
	/**
	 * Held as text from nNF and parsed to an int only when bound to the query.
	 */
	public static String numdoc = "";

	public static String serie = "";
	
	public static String nomexml = "";

	public static String sCNPJ = "";
	
	public static String sCNPJCLI = "";
	
	public static String sCPFCLI = "";

	public static int codvenda = 0;

	public static File dir = null;

	public static String diretorio = null;

	public static File[] file = null;

	public ECapturaChaveNFe() {
		super();

		setTitulo( "Capturar Chaves das NFes pelos XMLs" );
		setAtribos( 50, 50, 480, 200 );
		btProcessar.setToolTipText( "Processar Captura das Chaves das NFes pelos XMLs" );

		Container c = getContentPane();
		c.setLayout( new BorderLayout() );
		adicBotaoSair();
		c.add( pinCaptura, BorderLayout.CENTER );
		
		pinCaptura.adic( btProcessar, 275, 20, 160, 30 );
		
		pinCaptura.adic( lbAnd, 7, 80, 680, 20 );
		lbAnd.setForeground( Color.BLUE );
		lbAnd.setText( "Aguardando..." );

		btProcessar.addActionListener( this );
	}

	/**
	 * Only btProcessar starts a capture; other sources are ignored.
	 */
	public void actionPerformed( ActionEvent evt ) {
		if ( evt.getSource() == btProcessar ) {
			iniciarCaptura();
		}
	}

	/**
	 * th1 only refreshes the label, while th2 runs the capture and then shows the completion
	 * message; exceptions raised while starting the threads are reported.
	 */
	public void iniciarCaptura() {

		Thread th1 = new Thread( new Runnable() {
			public void run() {
				lbAnd.updateUI();
				
			}
		});

		Thread th2 = new Thread( new Runnable() {
			public void run() {
				executaCaptura();
				Funcoes.mensagemInforma( null, "Processo de Chaves das NFes concluido!!" );
			}
		} );

		try {

			th1.start();
			th2.start();

		} catch ( Exception err ) {
			Funcoes.mensagemInforma( this, "Não foi possível criar processo!\n" + err.getMessage() );
		}

	}

	/**
	 * A missing /xmlenv folder makes listFiles return null, and the resulting exception is
	 * reported by the outer catch. Any exception, such as a parse error or a non-numeric number,
	 * ends the loop for all remaining files.
	 */
	public void executaCaptura() {
		
		try {
			
			dir = new File( "/xmlenv" );
			file = dir.listFiles();

			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Bloqueia DTD e entidades externas nos XMLs lidos
			factory.setFeature( "http://apache.org/xml/features/disallow-doctype-decl", true );
			DocumentBuilder builder = factory.newDocumentBuilder();

			for ( int f = 0; f < file.length; f++ ) {

				nomexml = file[ f ].getName();
				// Shows the name of the file being processed, so the label holds the last file
				// reached when the run ends.
				lbAnd.setText( "XML: " + nomexml );

				if ( !getFileExtension( nomexml ).equals( "xml" ) ) {
					Funcoes.mensagemInforma( this, "Extensão não suportada: ." + getFileExtension( nomexml ) + "\nArquivo será ignorado!!" );
					continue;
				}
					
				// Event and CT-e documents are skipped without a message.
				if ( nomexml.indexOf( "procEvento" ) > -1 || nomexml.indexOf("procCTe") > -1 ) {
					continue;
				}

				doc = builder.parse( file[ f ] );

				// The branch CNPJ is stripped of "-", "/" and ".", so "12.345.678/0001-90" becomes
				// "12345678000190" and can be compared with the bare digits in the XML.
				String sCNPJFilial = Funcoes.getCNPJFilial(con);

				sCNPJFilial = sCNPJFilial.replace("-", "");
				sCNPJFilial = sCNPJFilial.replace("/", "");
				sCNPJFilial = sCNPJFilial.replace(".", "");
							
				// Obtem o CNPJ do Emitente
				NodeList nodes = doc.getElementsByTagName( "emit" );
				// The last emit element's CNPJ wins; an issuer with only a CPF yields an empty CNPJ.
				for ( int i = 0; i < nodes.getLength(); i++ ) {
					Element elemento = (Element) nodes.item( i );
					NodeList cnpjemit = (NodeList) elemento.getElementsByTagName( "CNPJ" );
					Element linha = (Element) cnpjemit.item( 0 );
					sCNPJ = linha == null ? "" : linha.getTextContent();
				}
				
				// Obtem a chave da NFe
				chavenfe = "";
				nodes = doc.getElementsByTagName( "infProt" );
				for ( int i = 0; i < nodes.getLength(); i++ ) {
					Element elemento = (Element) nodes.item( i );
					NodeList node = (NodeList) elemento.getElementsByTagName( "chNFe" );
					Element linha = (Element) node.item( 0 );
					chavenfe = linha.getTextContent();
				}
				
				// Only notes whose issuer CNPJ equals the branch's, that is notes issued by this
				// branch, go on to the sale lookup.
				if ( !sCNPJFilial.equals(sCNPJ) ) {
					Funcoes.mensagemInforma( this,  "O XML Selecionado não pode ser importado pois não corresponde \n à uma Nota de Compra destinada a esta filial.  \n CNPJ do XML: " + sCNPJ + " CNPJ da Filial: " + sCNPJFilial);
					continue;
				}
				
				if ( chavenfe.equals("") ) {
					Funcoes.mensagemInforma( this, "Não foi possivel obter a chave da NFe no xml!\nArquivo será ignorado!!");
					continue;
				}
				
				// Obtem o número do documento da NFe
				nodes = doc.getElementsByTagName( "ide" );
				// The last ide element's nNF is used.
				for ( int i = 0; i < nodes.getLength(); i++ ) {
				 	Element elemento = (Element) nodes.item( i );
				 	NodeList nNF = (NodeList) elemento.getElementsByTagName( "nNF" );
				 	Element linha = (Element) nNF.item( 0 );
				 	numdoc = linha.getTextContent();
				}
								
				if ( numdoc.equals("") ) {
					Funcoes.mensagemInforma( this, "Não foi possivel obter o número do documento no xml!\nArquivo será ignorado!!");
					continue;
				}
				
				// Obtem a série da Nota
				for ( int i = 0; i < nodes.getLength(); i++ ) {
				 	Element elemento = (Element) nodes.item( i );
				 	NodeList nSerie = (NodeList) elemento.getElementsByTagName( "serie" );
				 	Element linha = (Element) nSerie.item( 0 );
				 	serie = linha.getTextContent();
				}


				// A series of 0 in the XML is looked up as series 1.
				if ( serie.equals("0") ) {
					serie = "1";
				}
				
				PreparedStatement psCod = null;
				ResultSet rsCod = null;
				StringBuffer sSqlCod = new StringBuffer();
				int ind = 1;

				// Restricts the lookup to sales of type 'V' with fiscal document 55. The ind
				// counter binds company, branch, series and number in the order of the
				// placeholders.
				sSqlCod.append( "SELECT V.CODVENDA " );
				sSqlCod.append( "FROM VDVENDA V " );
				sSqlCod.append( "WHERE V.CODEMP=? AND V.CODFILIAL=? AND V.TIPOVENDA='V' AND CODDOCFISC='55' AND V.SERIE=? AND V.DOCVENDA=? " );
				
				psCod = con.prepareStatement( sSqlCod.toString() );
				
				
				psCod.setInt(ind++, Aplicativo.iCodEmp);
				psCod.setInt(ind++, Aplicativo.iCodFilial);
				psCod.setString( ind++, serie );
				psCod.setInt( ind++, Integer.parseInt( numdoc  ) );
				
				rsCod = psCod.executeQuery();
		
				// Only the first matching sale is used. The statement is closed before setChaveNFe
				// runs on the same connection.
				if ( rsCod.next() ) {

					codvenda  = rsCod.getInt( "CODVENDA" );
					rsCod.close();
					psCod.close();
					FuncoesVendas.setChaveNFe( con, codvenda, chavenfe );
					
				} else {
					
					rsCod.close();
					psCod.close();
					Funcoes.mensagemInforma( this, "Não foi possivel obter o código da Venda da NFe do xml!\nSérie:" + serie + " Nº Docto: " + numdoc + "\nArquivo será ignorado!!");
					continue;
				
				}	
				
			}	

		} catch ( Exception e ) {
			Funcoes.mensagemErro( this, "Erro - Tentando ler arquivos XML - " + e.getMessage(), true,con, e );
			e.printStackTrace();
		}

	}

	/**
	 * Returns the lowercased text after the last dot: "a.XML" gives "xml", while ".xml", "a." or a
	 * name without a dot give an empty string, which fails the extension check.
	 */
	public static String getFileExtension( String f ) {
		
		String ext = "";
		int i = f.lastIndexOf( '.' );

		if ( i > 0 && i < f.length() - 1 ) {
			ext = f.substring( i + 1 ).toLowerCase();
		}
		
		return ext;
		
	}

	public void setConexao( Connection cn ) {
		super.setConexao( cn );

	}

}
