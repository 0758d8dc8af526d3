/*
 * Rewrites XML files in /xmlsgerados, removing every "Â" character from their contents. Processar
 * starts two threads. One refreshes the status label, and the other runs executaCorrecao and then
 * reports that it has finished. executaCorrecao keeps its loop state in the static fields: the
 * directory, the file list and the current file name. getFileExtension decides which files are
 * processed, lerXML reads each one and Funcoes.gravaArq writes it back.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.telas.EDialogo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;

import javax.swing.JButton;

import org.freedom.bmps.Icone;
import org.freedom.componentes.JComboBoxPad;
import org.freedom.componentes.JLabelPad;
import org.freedom.componentes.JPanelPad;
import org.w3c.dom.Document;

public class ECorrigeDigVal extends EDialogo implements ActionListener {
	
	private static final long serialVersionUID = 1L;
	
	private JPanelPad pinCorrige = new JPanelPad( 700, 490 );
	private JButton btProcessar = new JButton( "Processar", Icone.novo( "btGerar.gif" ) );	
	private JComboBoxPad cbTipoArq = null;
	private JLabelPad lbAnd = new JLabelPad();
	
	public static Document doc = null;
	public static String nomexml = "";
	public static int codvenda = 0;
	public static File dir = null;
	public static String diretorio = null;
	public static File[] file = null;
	
	public ECorrigeDigVal() {		
		
		setTitulo( "Corrigir digval dos XMLs" );
		setAtribos( 50, 50, 480, 200 );

		btProcessar.setToolTipText("Processar Correção dos XMLs");
		
		Container c = getContentPane();
		c.setLayout( new BorderLayout() );

		adicBotaoSair();
		
		c.add( pinCorrige, BorderLayout.CENTER );

		pinCorrige.adic( btProcessar, 275, 20, 160, 30 );
		pinCorrige.adic( lbAnd, 7, 80, 680, 20 );
				
		lbAnd.setForeground( Color.BLUE );
		lbAnd.setText( "Aguardando..." );
		
		btProcessar.addActionListener( this );
		
	}

	public void actionPerformed( ActionEvent evt ) {

		if( evt.getSource() == btProcessar ) {
			iniciarCorrecao();
		}

	}
	
	/**
	 * Both threads are started without waiting on them, and the catch only covers failures to
	 * start them. Errors during processing are handled inside executaCorrecao.
	 */
	public void iniciarCorrecao() {
		
		Thread th1 = new Thread( new Runnable() {

		public void run() {
					
				lbAnd.updateUI();

			}

		} );

		Thread th2 = new Thread( new Runnable() {

			public void run() {
											
				executaCorrecao();				
				// Runs after executaCorrecao returns, even when it stopped on a caught error.
				Funcoes.mensagemInforma(null,"Processo das NFes concluido!!");

			}

		} );
	
		try {
		
			th1.start();
			th2.start();
			
		} catch( Exception err ) {
			Funcoes.mensagemInforma(this,"Não foi possível criar processo!\n"+err.getMessage());
		}

	}
	
	public void executaCorrecao() {
				
		try {				
			
			dir = new File("/xmlsgerados");
			// Lists every entry in the folder, in whatever order the file system returns.
			file = dir.listFiles();
						
			for(int f=0;f<file.length;f++){

				nomexml = file[f].getName();

				lbAnd.setText("XML: "+nomexml);
				// The extension is lowercased, so "NOTA.XML" passes. A file with a different
				// extension gets its own message and is skipped.
				if(!getFileExtension(nomexml).equals("xml")){
					Funcoes.mensagemInforma(this,"Extensão não suportada: ."+getFileExtension(nomexml)+"\n" +
												 "Arquivo será ignorado!!");
					continue;
				}
				
				// Files whose names contain procEvento or procCTe are skipped without a message.
				if((nomexml.indexOf("procEvento")>-1)||(nomexml.indexOf("procCTe")>-1)){					
					continue;
				}				

				// The content is rebuilt by lerXML without line terminators, so the file written
				// back below has all its lines joined.
				String xml = lerXML( "/xmlsgerados/" + nomexml );
				
				// Remove o caractere "Â" indevido do conteúdo e regrava o arquivo
				xml = xml.replace("Â ","");
				// The form followed by a space is removed first, so "R$Â 10" becomes "R$10"; then
				// any remaining lone "Â" is removed.
				xml = xml.replace("Â","");
				
				Funcoes.gravaArq("/xmlsgerados/" + nomexml, xml);
			}				
	
		}	
		catch ( Exception e ) {	
			// Any exception stops the loop, so the files after the failing one are left untouched.
			Funcoes.mensagemErro( this, "Erro - Tentando ler arquivos XML - " + e.getMessage(), true, con, e );
			e.printStackTrace();
		}
		
	}
	
	// Método para recuperar a extensão de um arquivo qualquer
	public static String getFileExtension(String f) {
		// Takes the text after the last dot, lowercased. "a.XML" gives "xml", while ".cfg" (dot at
		// index 0) and "arq." (dot at the end) both give "".
		String ext = "";
		int i = f.lastIndexOf('.');

		if (i > 0 &&  i < f.length() - 1) {
			ext = f.substring(i+1).toLowerCase();
		}
		
		return ext;
	
	}
	
	public static String lerXML( String fileXML ) throws IOException {
		String linha = "";
		StringBuilder xml = new StringBuilder();
		
		BufferedReader in = new BufferedReader( new InputStreamReader( new FileInputStream( fileXML ) ) );
		
		// readLine drops each line terminator, so the lines are appended back to back; the bytes
		// are decoded with the platform default charset.
		while ( ( linha = in.readLine() ) != null ) {
			xml.append( linha );
		}
		
		in.close();
		
		return xml.toString();
		
	}
	
	public void setConexao( Connection cn ) {

		super.setConexao( cn );
		
	}
	
}
