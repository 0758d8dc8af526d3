/*
 * Lets the user choose NFe or NFCe, then a source and a destination folder, and rewrites sale XMLs
 * whose text contains certain fixed character sequences. The button handler calls iniciarCaptura,
 * which asks for both folders and starts a worker thread. That thread stores the destination in a
 * field and calls executaCaptura, which scans the source folder, replaces the sequences and writes
 * only the changed files, under the same name, to the destination. Progress shows in a blue label,
 * and a running log string is finally saved and shown by Escreve.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.nfe.FuncoesNFe400;
import erp.telas.Aplicativo;
import erp.telas.EDialogo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.sql.Connection;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.xml.parsers.DocumentBuilderFactory;

import org.freedom.bmps.Icone;
import org.freedom.componentes.JLabelPad;
import org.freedom.componentes.JPanelPad;
import org.freedom.componentes.JRadioGroup;
import org.w3c.dom.Document;

public class ECorrigeXml extends EDialogo implements ActionListener {

	private static final long serialVersionUID = 1L;

	private JPanelPad pinCaptura = new JPanelPad( 700, 490 );

	private JButton btGerar = new JButton( "Corrigir XMLs", Icone.novo( "btGerar.gif" ) );
	
	/**
	 * Its values are "N" for NFe and "C" for NFCe; iniciarCaptura uses them to pick the folder the
	 * chooser opens in.
	 */
	private JRadioGroup<?, ?> rgNota = null;
	
	private JLabelPad lbAnd = new JLabelPad(); // Apresenta o XML sendo processado em tempo real
	
	private String CR = "\r\n";
	
	/**
	 * Running log of the scan, starting with a header line; executaCaptura appends one line for
	 * the folder read and one for each corrected file before handing it to Escreve.
	 */
	private String sObsImp = new StringBuilder("Relatorio de Inconsistencias").append( CR ).toString();

	public Document doc = null;

	public String chavenfe = "";

	public String numprot = "";
	
	public String nomexml = "";	
	
	private int iCodEmp = Aplicativo.iCodEmp;
	private int iCodFilial = Aplicativo.iCodFilial;
	
	/**
	 * Set by executaCaptura to the source folder; file holds that folder's listing, which the loop
	 * walks.
	 */
	public File dir = null;
	
	/**
	 * Filled by the worker thread just before executaCaptura runs; corrected files are written
	 * here.
	 */
	private String sDiretorioDestino = "";
	
	public File[] file = null;

	public ECorrigeXml() {

		setTitulo( "Correção dos XMLs de Venda" );
		setAtribos( 50, 50, 420, 290 );
		setResizable( false );

		btGerar.setToolTipText( "Corrigir xmls das Venda" );

		Container c = getContentPane();
		c.setLayout( new BorderLayout() );

		adicBotaoSair();

		c.add( pinCaptura, BorderLayout.CENTER );

		Vector<String> vLabsNota = new Vector<String>();
		Vector<String> vValsNota = new Vector<String>();

		vLabsNota.addElement( "Nota Fiscal Eletrônica (NFe)            " );
		vLabsNota.addElement( "Nota Fiscal Consumidor Eletrônica (NFCe)");

		vValsNota.addElement( "N" );
		vValsNota.addElement( "C" );

		rgNota = new JRadioGroup<String, String>( 2, 1, vLabsNota, vValsNota );

		pinCaptura.adic( new JLabelPad( "Tipo" ), 7, 40, 300, 20 );
		pinCaptura.adic( rgNota, 7, 60, 300, 60 );
		pinCaptura.adic( btGerar, 7, 150, 300, 30 );
		pinCaptura.adic( lbAnd, 7, 190, 680, 20 );
		
		lbAnd.setForeground(Color.BLUE);

		lbAnd.setText( "Aguardando..." );
		btGerar.addActionListener( this );

	}
	
	public void iniciarCaptura() {
		
		String sPasta = "";
		
		// Any value other than "N" falls back to the NFCe folder.
		if (rgNota.getVlrString().equals("N")) 
			sPasta = Aplicativo.pastaXmlProc;
		else 
			sPasta = Aplicativo.pastaXmlProcNFCe;

    	final String sDiretorioOrigem = getDiretorio("Selecionar Pasta de Origem", sPasta);
    	final String sDestino = getDiretorio("Selecionar Pasta de Destino", "/Correcao");
    	// Either chooser gives null when the user does not approve, and then no thread is started.
    	if (sDiretorioOrigem == null || sDestino == null)
    		return;
    	
    	// th1 only refreshes the status label; the file work runs on th2, so the Swing event
    	// thread stays free while files are read and written.
    	Thread th1 = new Thread( new Runnable() {

			@Override
			public void run() {

				lbAnd.updateUI();

			}
		} );

    	Thread th2 = new Thread( new Runnable() {

    		@Override
    		public void run() {
    		
    			// One run at a time: the scan keeps its state in the dialog's fields.
    			synchronized ( ECorrigeXml.this ) {
				sDiretorioDestino = sDestino;
				executaCaptura(sDiretorioOrigem);

				Funcoes.mensagemInforma( null, "Processo de correção concluído!!");
				lbAnd.setText("Concluído.");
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
	 * Any exception ends the whole scan and is reported through Funcoes.mensagemErro together with
	 * the connection.
	 */
	public void executaCaptura(final String diretorio) {

		try {

			sObsImp += ("Lendo xmls na pasta: " + diretorio ) + CR;

			String sArqXml = "";
			String sArquivo = "";
			
			dir = new File( diretorio + "" );
			file = dir.listFiles();			
			
		    DocumentBuilderFactory.newInstance().newDocumentBuilder();
			
			for ( int f = 0; f < file.length; f++ ) {
				
				nomexml = ( file[ f ].getName() );
				
				// The extension is compared in lower case, so "NOTA.XML" is processed as well.
				if (getFileExtension(nomexml).equals("xml")) {

					// Names containing procEvento or procCTe are skipped even when they end in
					// .xml.
					if ((nomexml.indexOf("procEvento") > -1) || (nomexml.indexOf("procCTe") > -1)) { 
						continue;
					}
					
					lbAnd.setText("XML: "+nomexml);
					
					sArquivo = diretorio+"/"+nomexml;
					
					sArqXml = FuncoesNFe400.arqXmlToString(sArquivo);
					
					// Files with none of the five sequences are left alone and are not copied to
					// the destination.
					if ((sArqXml.indexOf("NÃƒO") > -1) || (sArqXml.indexOf("CRÃ‰") > -1) || 
						(sArqXml.indexOf("Ã‡ÃƒO") > -1) || (sArqXml.indexOf("ÃƒO") > -1) ||
						(sArqXml.indexOf("NÂº") > -1)) {
						
						// Longer patterns go first: the pattern replaced three steps later is
						// contained in this one and in the one two steps later, so running it
						// earlier would leave their leading parts unreplaced.
						sArqXml = sArqXml.replace("NÃƒO", "NAO");
						sArqXml = sArqXml.replace("CRÃ‰", "CRE");
						sArqXml = sArqXml.replace("Ã‡ÃƒO", "CAO");
						sArqXml = sArqXml.replace("ÃƒO", "AO");
						sArqXml = sArqXml.replace("NÂº", "No.");
						
						// The corrected file keeps its name but goes to the destination folder the
						// user chose.
						sArquivo = sDiretorioDestino+"/"+nomexml;
						Funcoes.gravaArq(sArquivo, sArqXml);
						
						sObsImp += ("XML "+nomexml+" corrigido!") + CR;
					}
				}
			}
	        
			if (sObsImp.equals("") == false)
				Escreve( sObsImp );

		}
		catch ( Exception e ) {
			
			Funcoes.mensagemErro( this, "Erro na leitura : " + e.getMessage(), true, con, e );
			e.printStackTrace();
		}
	}
	
	/**
	 * Saves the text to a fixed file in the system folder and then opens it in a viewer; any
	 * failure is only printed as a stack trace.
	 */
	public static void Escreve( String cont ) {
		
		try {
		    String arquivo = Aplicativo.pastaSistema + "/correçãoXml.txt" ;
			Funcoes.mensagemInforma( null, "O processo fez algumas observações importantes e gravou no arquivo:\n" + arquivo + " e será visualizado a seguir.");
		    Funcoes.gravaArq(arquivo, cont);
		    Funcoes.mostraArq(arquivo, "Visualização das observações");
		} catch ( Exception e ) {
		    e.printStackTrace();
		}
	}
	
    
	public void actionPerformed( ActionEvent evt ) {

		if( evt.getSource() == btGerar )
			iniciarCaptura();

	}

	/**
	 * Returns the lower-cased text after the last dot, or an empty string when there is no dot or
	 * the dot is first or last; e.g. "nota.XML" gives "xml", while ".xml" and "nota." give "".
	 */
	public static String getFileExtension(String f) {
	        String ext = "";
	        int i = f.lastIndexOf('.');

	        if (i > 0 && i < f.length() - 1) {
	            ext = f.substring(i+1).toLowerCase();
	        }
	        return ext;
	}
	
	/**
	 * Opens a folder-only chooser starting at sPasta and returns the chosen path, or null if the
	 * user does not approve.
	 */
	private String getDiretorio(final String sTitulo, final String sPasta) {

		String sDiretorio = null;
		// instantiate a file chooser
		JFileChooser fileChooser = new JFileChooser();
		fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		fileChooser.setDialogTitle(sTitulo);

	    File path = new File( sPasta );
		fileChooser.setCurrentDirectory(path);

		if (fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			sDiretorio = fileChooser.getSelectedFile().getPath();
		}

		return (sDiretorio);
	}    
	
	public void setConexao( Connection cn ) {
		super.setConexao( cn );
	}

	/**
	 * Focus moves to comp every time the window is activated, not only the first time.
	 */
	public void setPrimeiroFoco( final JComponent comp ) {

		addWindowListener( new WindowAdapter() {

			public void windowActivated( WindowEvent wevt ) {

				comp.requestFocusInWindow();
			}
		} );
	}
}
