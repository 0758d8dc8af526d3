/*
 * Deletes sale XML files (NFe or NFCe) that carry no authorization protocol number, working
 * through two folders configured in Aplicativo for the chosen type. The button starts
 * iniciarCaptura, whose worker thread calls executaCaptura once per folder. executaCaptura lists
 * the folder and hands each candidate file to AbrirXML, which parses it and deletes it when no
 * nProt text is found. Every step appends to the sObsImp report, which Escreve saves to export.txt
 * and opens after each folder. The fields doc, numprot and nomexml carry the current file between
 * these calls, so the scan runs under a lock on the dialog.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.EDialogo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.freedom.bmps.Icone;
import org.freedom.componentes.JLabelPad;
import org.freedom.componentes.JPanelPad;
import org.freedom.componentes.JRadioGroup;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class EExcXmlInvalido extends EDialogo implements ActionListener {

	private static final long serialVersionUID = 1L;

	private JPanelPad pinCaptura = new JPanelPad( 700, 490 );

	private JButton btGerar = new JButton( "Excluir XMLs", Icone.novo( "btGerar.gif" ) );

	private JRadioGroup<?, ?> rgNota = null;

	private JLabelPad lbAnd = new JLabelPad();

	private String CR = "\r\n";

	/**
	 * Report text starts with a header and is never cleared, so the report shown after the second
	 * folder repeats everything from the first folder and from earlier runs in the same dialog.
	 */
	private String sObsImp = "Relatorio de Inconsistencias" + CR;

	public Document doc = null;

	public String chavenfe = "";

	public String numprot = "";

	public String nomexml = "";

	private int iCodEmp = Aplicativo.iCodEmp;

	private int iCodFilial = Aplicativo.iCodFilial;

	public File dir = null;

	public String diretorio = null;

	public File file[] = null;

	public EExcXmlInvalido() {
		super();

		setTitulo( "Exclusão dos XMLs de Venda Inválidos" );
		setAtribos( 50, 50, 420, 290 );

		setResizable( false );
		btGerar.setToolTipText( "Excluir dos XMLs de Venda Inválidos" );
		Container c = getContentPane();
		c.setLayout( new BorderLayout() );

		adicBotaoSair();
		c.add( pinCaptura, BorderLayout.CENTER );

		Vector<String> vLabsNota = new Vector<String>();
		Vector<String> vValsNota = new Vector<String>();

		vLabsNota.addElement( "Nota Fiscal Eletrônica (NFe)            " );
		vLabsNota.addElement( "Nota Fiscal Consumidor Eletrônica (NFCe)" );
		vValsNota.addElement( "N" );
		vValsNota.addElement( "C" );

		rgNota = new JRadioGroup<String, String>( 2, 1, vLabsNota, vValsNota );

		pinCaptura.adic( new JLabelPad( "Tipo" ), 7, 10, 300, 20 );
		pinCaptura.adic( rgNota, 7, 30, 300, 60 );
		pinCaptura.adic( btGerar, 7, 150, 300, 30 );
		pinCaptura.adic( lbAnd, 7, 190, 680, 20 );
		lbAnd.setForeground( Color.BLUE );
		lbAnd.setText( "Aguardando..." );

		btGerar.addActionListener( this );

	}

	/**
	 * The first thread only refreshes the status label and the second does the work, so the Swing
	 * event thread is not blocked while folders are scanned.
	 */
	public void iniciarCaptura() {

		Thread th1 = new Thread( new Runnable() {
			@Override
			public void run() {

				lbAnd.updateUI();

			}
		} );

		Thread th2 = new Thread( new Runnable() {

			@Override
			public void run() {

				// Locking on the dialog keeps two clicks from interleaving scans that share the
				// nomexml, numprot, doc and sObsImp fields.
				synchronized ( EExcXmlInvalido.this ) {
				// "N" selects the NFe folders and any other value the NFCe ones; in both cases the
				// processing folder is scanned before the repository folder.
				if ( rgNota.getVlrString().equals( "N" ) ) {
					executaCaptura( Aplicativo.pastaXmlProc );
					executaCaptura( Aplicativo.pastaXmlRepos );
				}
				else {
					executaCaptura( Aplicativo.pastaXmlProcNFCe );
					executaCaptura( Aplicativo.pastaXmlReposNFCe );
				}
				Funcoes.mensagemInforma( null, "Processo de exclusão concluído!!" );
				lbAnd.setText( "Concluído." );
				}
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
	 * Each call replaces dir and file. A path that is not a readable directory makes listFiles
	 * return null, and the resulting exception is reported by the catch below instead of stopping
	 * the thread.
	 */
	public void executaCaptura( String diretorio ) {
		try {

			this.sObsImp += "Lendo xmls na pasta: " + diretorio + CR;

			dir = new File( new StringBuilder().append( diretorio ).toString() );

			file = dir.listFiles();

			DocumentBuilderFactory.newInstance().newDocumentBuilder();

			for ( int f = 0; f < file.length; f++ ) {

				this.nomexml = file[f].getName();

				// Only names ending in .xml, in any letter case, qualify, and names containing
				// procEvento or procCTe are skipped; for example nota.XML is read while
				// nota-procEvento.xml is not.
				if ( getFileExtension( nomexml ).equals( "xml" ) && ( nomexml.indexOf( "procEvento" ) ) <= -1 && ( nomexml.indexOf( "procCTe" ) ) <= -1 ) {
					lbAnd.setText( "XML: " + nomexml );
					// A false result, from an unparseable file or a read error, is logged as
					// ignored; deleted and authorized files both return true.
					if ( !this.AbrirXML( file[f] ) ) {
						this.sObsImp += "xml ignorado: " + this.nomexml + CR;
					}
				}
			}
			if ( !this.sObsImp.equals( "" ) ) {
				this.Escreve( sObsImp );
			}
		} catch ( Exception e ) {
			Funcoes.mensagemErro( this, "Erro na leitura : " + e.getMessage(), true, con, e );
			e.printStackTrace();
		}
	}

	//Abre o xml e apaga o arquivo quando não há protocolo de autorização (nProt)
	private boolean AbrirXML( File f ) throws IOException {
		// True when the file holds a protocol number or was deleted, false when it could not be
		// parsed or an error occurred.
		boolean bRetorno = false;

		try {
			String temp = null;
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Rejects any document with a DOCTYPE declaration, so such a file fails to parse and
			// is reported as ignored rather than deleted.
			factory.setFeature( "http://apache.org/xml/features/disallow-doctype-decl", true );
			DocumentBuilder builder = factory.newDocumentBuilder();
			// doc and numprot are reset for each file so values left from the previous file cannot
			// decide this one.
			doc = null;
			numprot = "";
			try {
				doc = builder.parse( f );
			} catch ( Exception e ) {
			}
			if ( doc == null ) {
				return false;
			}

			// When several infProt elements exist, the last one's nProt wins; an infProt without
			// nProt makes linha null, and the exception lands in the outer catch, which keeps the
			// file.
			NodeList nodes = doc.getElementsByTagName( "infProt" );

			for ( int i = 0; i < nodes.getLength(); i++ ) {
				Element elemento = (Element) nodes.item( i );
				NodeList node = elemento.getElementsByTagName( "nProt" );
				Element linha = (Element) node.item( 0 );
				this.numprot = linha.getTextContent();
			}
			// No infProt at all, or a blank nProt, leaves numprot empty and the file is deleted.
			if ( ( this.numprot != null ) && ( !( this.numprot.trim().equals( "" ) ) ) ) {
				bRetorno = true;
			}
			else {
				f.delete();
				lbAnd.setText( "XML " + this.nomexml + " não foi autorizada e foi apagado!" );
				this.sObsImp += "XML " + this.nomexml + " não foi autorizada e foi apagado!" + CR;
				return true;
			}
		} catch ( Exception e ) {
			Funcoes.mensagemErro( this, "Erro - Lendo o XML!" + "\n" + e.toString(), true, con, e );
			this.sObsImp += "Erro - Lendo o xml: " + this.nomexml + CR;
			e.printStackTrace();
		}

		return bRetorno;
	}

	/**
	 * Announces the path, writes the report there and opens it in a viewer; any exception is only
	 * printed.
	 */
	public static void Escreve( String cont ) {

		try {
			String arquivo = Aplicativo.pastaSistema + "/export.txt";

			Funcoes.mensagemInforma( null, "A Exclusão fez algumas observações importantes e gravou no arquivo:\n" + arquivo + " e será visualizado a seguir." );

			Funcoes.gravaArq( arquivo, cont );
			Funcoes.mostraArq( arquivo, "Visualização das observações" );
		} catch ( Exception e ) {
			e.printStackTrace();
		}

	}

	@Override
	public void actionPerformed( ActionEvent evt ) {
		if ( evt.getSource() == btGerar ) {
			iniciarCaptura();
		}
	}

	/**
	 * Returns the lowercased text after the last dot, or an empty string when there is no dot or
	 * the dot is the first or last character: "a.XML" gives "xml", while ".xml" and "a." give "".
	 */
	public static String getFileExtension( String f ) {
		String ext = "";
		int i = f.lastIndexOf( '.' );
		if ( i > 0 && i < f.length() - 1 ) {
			ext = f.substring( i + 1 ).toLowerCase();
		}
		return ext;
	}

	@Override
	public void setConexao( Connection cn ) {

		super.setConexao( cn );

	}

	/**
	 * Asks for a folder with the chooser starting at /usr_v5/, and returns its path, or null when
	 * the dialog is not approved.
	 */
	private String getDiretorioDestino() {
		String sDiretorio = null;
		JFileChooser fileChooser = new JFileChooser();
		fileChooser.setFileSelectionMode( JFileChooser.DIRECTORIES_ONLY );
		File path = new File( "/usr_v5/" );
		fileChooser.setCurrentDirectory( path );
		if ( fileChooser.showOpenDialog( this ) == JFileChooser.APPROVE_OPTION )
			sDiretorio = fileChooser.getSelectedFile().getPath();
		return sDiretorio;
	}

}
