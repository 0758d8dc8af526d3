/*
 * Scans two fixed folders of NF-e XML files, reads each note's access key and the counterparty's
 * CNPJ (or CPF), and writes the key onto the matching purchase record. The Capturar button starts
 * a background thread that calls executaCaptura for /Compras-XML, taking the counterparty from
 * emit, and then for /xmlenv, taking it from dest. Per-file values live in public static fields
 * that each loop iteration overwrites, so both passes and every instance of the dialog share them.
 * For each match, FuncoesCompras.bloqueioCompra is called with "N", then setChaveNFe, then
 * bloqueioCompra with "S", in that order.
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
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.swing.JButton;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.freedom.bmps.Icone;
import org.freedom.componentes.JLabelPad;
import org.freedom.componentes.JPanelPad;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ECaptChaveCompras extends EDialogo implements ActionListener {

	private static final long serialVersionUID = 1L;

	private JPanelPad pinCaptura  = new JPanelPad(700, 490);

	private JButton btGerar = new JButton("Capturar as Chaves!", Icone.novo("btGerar.gif"));

	private JButton btDesbloquear = new JButton("Desbloquear!", Icone.novo("btGerar.gif"));

	private JLabelPad lbAnd = new JLabelPad();

	public static Document doc = null;

	public static String nomecli = "";

	public static String chavenfe = "";
	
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

	public static int codcompra = 0;

	public static File dir = null;

	public static String diretorio = null;

	public static File[] file = null;

	public ECaptChaveCompras() {
		super();

		setTitulo( "Capturar Chave de Notas de Compra" );
		setAtribos( 50, 20, 320, 200 );
		btGerar.setToolTipText( "Capturar Chave das Notas de Compra" );

		Container c = getContentPane();
		c.setLayout( new BorderLayout() );
		adicBotaoSair();
		c.add( pinCaptura, BorderLayout.CENTER );
		pinCaptura.adic( btGerar, 110, 50, 180, 30 );
		pinCaptura.adic( lbAnd, 7, 80, 680, 20 );
		lbAnd.setForeground( Color.BLUE );
		lbAnd.setText( "Aguardando..." );

		btGerar.addActionListener( this );
		btDesbloquear.addActionListener( this );
		
	}

	/**
	 * Events from any source other than btGerar fall through with no action.
	 */
	public void actionPerformed( ActionEvent evt ) {
		if ( evt.getSource() == btGerar ) {
			iniciarCaptura();
		}
	}

	/**
	 * th1 only refreshes the status label, while th2 does the work and reports when each pass
	 * ends; exceptions thrown while starting either thread are shown in a message.
	 */
	public void iniciarCaptura() {

		Thread th1 = new Thread( new Runnable() {
			public void run() {
				lbAnd.updateUI();
				
			}
		});

		Thread th2 = new Thread( new Runnable() {
			public void run() {
				// "1" makes executaCaptura read the counterparty from emit, and "0" from dest.
				// Running both passes one after another on this thread keeps them from overwriting
				// each other's static fields.
				executaCaptura( "/Compras-XML", "1" );
				Funcoes.mensagemInforma( null, "Chaves da Pasta /xmlcompra capturadas com sucesso!!" );
				executaCaptura( "/xmlenv", "0" );
				Funcoes.mensagemInforma( null, "Chaves da Pasta /xmlenv capturadas com sucesso!!" );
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
	 * If the folder does not exist, listFiles returns null and file.length throws, which the outer
	 * catch reports; any exception that reaches that catch ends the whole pass, not just the
	 * current file.
	 */
	public void executaCaptura( String diretorio, String sIndEmitente ) {
		
		try {
			
			// The parameter shadows the static field diretorio, so that field is left untouched.
			dir = new File( "" + diretorio + "" );
			file = dir.listFiles();

			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Bloqueia DTD e entidades externas nos XMLs lidos
			factory.setFeature( "http://apache.org/xml/features/disallow-doctype-decl", true );
			DocumentBuilder builder = factory.newDocumentBuilder();

			for ( int f = 0; f < file.length; f++ ) {
								
				numdoc = 0;

				nomexml = file[ f ].getName();

				// Only files whose extension is xml in any letter case and whose names contain
				// neither procEvento nor procCTe are parsed; the rest are skipped without a
				// message.
				if ( getFileExtension( nomexml ).equals( "xml" ) && nomexml.indexOf( "procEvento" ) <= -1 && nomexml.indexOf("procCTe") <= -1) {

					doc = builder.parse( file[ f ] );

					// A failure while serializing the document here escapes to the outer catch and
					// stops the pass.
					StringWriter stringWriter = new StringWriter();
					Transformer transformer = TransformerFactory.newInstance().newTransformer();
					transformer.transform( new DOMSource( doc ), new StreamResult( stringWriter ) );
					stringWriter.toString();
					
					try {

						// Resetting the key makes a file without infProt skip below, instead of
						// reusing the previous file's key; with several infProt elements the last
						// chNFe wins.
						chavenfe = "";
						NodeList nodes = doc.getElementsByTagName( "infProt" );
						for ( int i = 0; i < nodes.getLength(); i++ ) {
							Element elemento = (Element) nodes.item( i );
							NodeList uf = (NodeList) elemento.getElementsByTagName( "chNFe" );
							Element linha = (Element) uf.item( 0 );
							chavenfe = linha.getTextContent();
						}
						if ( chavenfe.equals( "" ) ) {
							Funcoes.mensagemInforma( this, "Não foi possivel obter a chave da NFe no xml!\nArquivo será ignorado!!" );
							continue;
						}
						
						// Any value other than "0" selects emit.
						if (sIndEmitente.equals( "0" )) {
							nodes = doc.getElementsByTagName( "dest" );
						} else {
							nodes = doc.getElementsByTagName( "emit" );
						}
						
						// The last matching node wins, and sCNPJFOR becomes null when that node
						// has no CNPJ descendant.
						for ( int i = 0; i < nodes.getLength(); i++ ) {
							Element elemento = (Element) nodes.item( i );
							NodeList uf = (NodeList) elemento.getElementsByTagName( "CNPJ" );
							Element linha = (Element) uf.item( 0 );
							sCNPJFOR = (linha != null) ? linha.getTextContent() : null;
						}
						
						// Falls back to the CPF; if that is missing too, the file is skipped, and
						// the message still shows numdoc as 0 because it is parsed only
						// afterwards.
						if (sCNPJFOR == null ) {
							for ( int i = 0; i < nodes.getLength(); i++ ) {
								Element elemento = (Element) nodes.item( i );
								NodeList uf = (NodeList) elemento.getElementsByTagName( "CPF" );
								Element linha = (Element) uf.item( 0 );
								sCPFFOR = (linha != null) ? linha.getTextContent() : null;
							}
							
							if (sCPFFOR == null) {
							 	Funcoes.mensagemInforma( this, "Documento: " + numdoc + " com CNPJ do destinatário nulo!" );
							 	continue;
							}
						}

						// Takes the six characters at indexes 28 to 33 of the key: if they are
						// 012345, numdoc becomes 12345. A shorter key throws and is reported by
						// the catch below.
						numdoc = Integer.parseInt( chavenfe.substring( 28, 34 ));

					} catch ( Exception e ) {
						Funcoes.mensagemErro( this, "Erro lendo XML:\n" + e.getMessage(), true, con, e );
						e.printStackTrace();
					}

					
					PreparedStatement psCod = null;
					ResultSet rsCod = null;
					StringBuffer sSqlCod = new StringBuffer();

					// Matches on company, branch, document number and supplier CNPJ, joining the
					// supplier through its company, branch and code keys. sCNPJFOR is compared
					// exactly as written in the XML, so it must be formatted like the stored
					// CNPJFOR.
					sSqlCod.append( "SELECT C.CODCOMPRA " );
					sSqlCod.append( "FROM CPCOMPRA C, CPFORNECED F " );
					sSqlCod.append( "WHERE C.CODEMP=? AND C.CODFILIAL=? AND C.DOCCOMPRA=? AND F.CNPJFOR=? AND " );
					sSqlCod.append( "F.CODEMP=C.CODEMPFR AND F.CODFILIAL=C.CODFILIALFR AND F.CODFOR=C.CODFOR " );
					psCod = con.prepareStatement( sSqlCod.toString() );
					psCod.setInt( 1, Aplicativo.iCodEmp );
					psCod.setInt( 2, Aplicativo.iCodFilial );
					psCod.setInt( 3, numdoc );
					psCod.setString( 4, sCNPJFOR );
					rsCod = psCod.executeQuery();
					// Only the first matching purchase is updated.
					if ( rsCod.next() ) {
						codcompra = rsCod.getInt( "CODCOMPRA" );

						Funcoes.mensagemInforma( this, "Encontrei Compra: " + codcompra + " NF-e Nº: " + numdoc);
						FuncoesCompras.bloqueioCompra( con, "N", codcompra );
						FuncoesCompras.setChaveNFe( con, codcompra, chavenfe );
						FuncoesCompras.bloqueioCompra( con, "S", codcompra );
					} 
					rsCod.close();
					psCod.close();

				}
			}

		} catch ( Exception e ) {
			Funcoes.mensagemErro( this, "Erro na leitura : " + e.getMessage(), true,con, e );
			e.printStackTrace();
		}
	}

	/**
	 * Returns the text after the last dot, lowercased, so "NFe1.XML" gives "xml". A name with no
	 * dot, a leading dot only (".xml") or a trailing dot ("a.") gives an empty string.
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
