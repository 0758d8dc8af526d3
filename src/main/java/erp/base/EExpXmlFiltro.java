package erp.base;

import erp.funcoes.Funcoes;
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
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.sql.Connection;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.freedom.bmps.Icone;
import org.freedom.componentes.JCheckBoxPad;
import org.freedom.componentes.JLabelPad;
import org.freedom.componentes.JPanelPad;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class EExpXmlFiltro extends EDialogo implements ActionListener {

  private static final long serialVersionUID = 1L;

  private JPanelPad pinCaptura = new JPanelPad( 700, 490 );

  private JButton btExportar = new JButton( "Exportar XMLs", Icone.novo( "btExportar.gif" ) );

  private JCheckBoxPad cbNaoTransf = new JCheckBoxPad( "Não copiar Transferências?", "S", "N" );
  
  private JLabelPad lbAnd = new JLabelPad();

  private String CR = "\r\n";

  private String sObsImp = "Relatorio de Inconsistencias" + CR;

  public Document doc = null;
  
  public String chavenfe = "";
  
  public String numprot = "";
  
  public String nomexml = "";

  private int iCodEmp = Aplicativo.iCodEmp;

  private int iCodFilial = Aplicativo.iCodFilial;

  public File dir = null;

  public File[] file = null;

  public EExpXmlFiltro() {

    setTitulo( "Exportação dos XMLs de Venda" );

    setAtribos( 50, 50, 520, 290 );

    setResizable( false );

    btExportar.setToolTipText( "Exportar xmls das Venda" );
    
    Container c = getContentPane();

    c.setLayout( new BorderLayout() );

    adicBotaoSair();

    c.add( pinCaptura, BorderLayout.CENTER );
    
    pinCaptura.adic( cbNaoTransf, 7, 20, 193, 20 );
    cbNaoTransf.setVlrString( "S" );

    pinCaptura.adic( btExportar, 7, 150, 300, 30 );
    pinCaptura.adic( lbAnd, 7, 190, 680, 20 );
    lbAnd.setForeground( Color.BLUE );
    lbAnd.setText( "Aguardando..." );
    
    btExportar.addActionListener( this );
  }

  public void iniciarCaptura(){
		
		final String sDiretorioOrigem = getDiretorio("Selecionar Pasta de Origem");
		final String sDiretorioDestino = getDiretorio("Selecionar Pasta de Destino");
		
		if (sDiretorioOrigem!=null && sDiretorioDestino!=null) {
			Thread th1 = new Thread( new Runnable() {
				@Override
				public void run() {
					
					lbAnd.updateUI(); 
				}
			});

			Thread th2 = new Thread( new Runnable() {
				@Override
				public void run() {
					
					executaCaptura(sDiretorioOrigem, sDiretorioDestino);
					
					Funcoes.mensagemInforma(null, "Processo de exportação concluído!!");
					lbAnd.setText("Concluído.");
				}
			});
			
			try {
				th1.start();
				th2.start();
			} catch(Exception err) {
				Funcoes.mensagemInforma(this, "Não foi possível criar processo!\n"+err.getMessage());
				err.printStackTrace();
			}
			
		}
	}
  
	public void executaCaptura(String origem, String destino) {
		try{
			
			sObsImp += "Lendo xmls na pasta: " + origem + CR;
			
			dir = new File ( origem + "" );
		    file = dir.listFiles();
		    
		    DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
	    	
		    for( int f = 0; f < file.length; f++ ) {
		    	nomexml =file[ f ].getName();
		    	if ( (getFileExtension( nomexml )).equals("xml")) {
		    		if ((nomexml.indexOf("procEvento")>-1) || (nomexml.indexOf("procCTe")>-1)) {
		    			continue;
		    		}		    			    		
		    		lbAnd.setText("XML: "+nomexml);
		    		if (!AbrirXML( file[ f ], destino)) {
		    			sObsImp += "xml ignorado: "+ nomexml + CR;
		    		}
		    	}
		    }
		    
		    if (!sObsImp.equals("")) {
				Escreve(sObsImp);
			}
						
		} catch (Exception e) {
			Funcoes.mensagemErro( this, "Erro na leitura : " + e.getMessage(),true,con,e);
			e.printStackTrace();
		}
	}
  
  private boolean AbrirXML( File f, String sDiretorioDestino) throws IOException {
  	
	  boolean bRetorno = false;
  	
  	try{	   
			
  		String temp = null;
			
  		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
  		// Não resolve entidades nem DTDs externos dos arquivos lidos
  		factory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
  		factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
  		factory.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
  		DocumentBuilder builder = factory.newDocumentBuilder();
			
  		doc = null; 
			
  		try {
  			doc = builder.parse( f );
  		}catch(Exception e) {}    		

  		if (doc==null) {
  			return false;
  		}
  		
  		String sCNPJFilial = Funcoes.getCNPJFilial(con); 
  		
  		sCNPJFilial = sCNPJFilial.replace("-", "");
  		sCNPJFilial = sCNPJFilial.replace("/", "");
  		sCNPJFilial = sCNPJFilial.replace(".", "");
  		
  		String sCNPJXMLEmit = "";
  		String sCNPJXMLDest = "";
  		
  		NodeList nodes = doc.getElementsByTagName( "dest" );
  		try {  			
  			for ( int i = 0; i < nodes.getLength(); i++ ) {
  				Element elemento = (Element) nodes.item(i);
  				NodeList cnpjdest = elemento.getElementsByTagName( "CNPJ" );
  				Element linha = (Element) cnpjdest.item(0);
  				sCNPJXMLDest = linha.getTextContent();
  			}
  		} catch (Exception e) {}

  		nodes = doc.getElementsByTagName( "emit" );
  		try {
  			for ( int i = 0; i < nodes.getLength(); i++ ) {
  				Element elemento = (Element) nodes.item(i);
  				NodeList cnpjemit = elemento.getElementsByTagName( "CNPJ" );
  				Element linha = (Element) cnpjemit.item(0);
  				sCNPJXMLEmit = linha.getTextContent();
  			}
  		} catch (Exception e) {}
  		
  		if ( (cbNaoTransf.getVlrString().equals( "S" )) 
  				&& (Funcoes.existeFilialNaEmpresa( con, sCNPJXMLEmit )) && (Funcoes.existeFilialNaEmpresa( con, sCNPJXMLDest )) ) {
  			lbAnd.setText("XML "+nomexml+" é de Transferência e não foi copiada!");
  			sObsImp += "XML "+nomexml+" é de Transferência e não foi copiada!" + CR;
  			return false;
  		}
  		
    	lbAnd.setText( "Exportando XML " + nomexml );
    	copiaArquivo(f, sDiretorioDestino+"/"+nomexml);
    	bRetorno = true;
    	
  	} catch (Exception e) {
  		Funcoes.mensagemErro(this,"Erro - Lendo o XML!\n"+e.toString(),true,con,e);
  		sObsImp += "Erro - Lendo o xml: "+nomexml + CR;
		e.printStackTrace(); 
	} 
	         
  	return bRetorno;
  }
  
	public static void Escreve(String cont) {
		String arquivo = "";
		try {
			arquivo = Aplicativo.pastaSistema + "/export.txt";
			Funcoes.mensagemInforma(null, "A Exportação fez algumas observações importantes e gravou no arquivo:\n"+arquivo+" e será visualizado a seguir.");
			Funcoes.gravaArq(arquivo, cont);
			Funcoes.mostraArq(arquivo,"Visualização das observações");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	  
  @Override
  public void actionPerformed( ActionEvent evt ) {

	if (evt.getSource() == btExportar) {
		iniciarCaptura();
	}
    
  }

  public static String getFileExtension( String file ) {
    String ext = "";
    int i = file.lastIndexOf( '.' );
    if ( i > 0 && i < file.length() - 1 ) {
      ext = file.substring( i + 1 ).toLowerCase();
    }
    return ext;
  }

  @Override
  public void setConexao( Connection cn ) {

    super.setConexao( cn );

  }

  @Override
  public void setPrimeiroFoco( final JComponent comp ) {

    addWindowListener( new WindowAdapter() {
      @Override
      public void windowActivated( WindowEvent wevt ) {
        comp.requestFocusInWindow();
      }
    } );

  }
  
  public static void copiaArquivo(File source, String sDestino) throws IOException {
	File destination = new File(sDestino);
	
	if (destination.exists()) {
		destination.delete();
	}
	
	FileChannel sourceChannel = null;
    FileChannel destinationChannel = null;
    try {
        sourceChannel = new FileInputStream(source).getChannel();
        destinationChannel = new FileOutputStream(destination).getChannel();
        sourceChannel.transferTo(0, sourceChannel.size(), destinationChannel);
    } finally {
        if (sourceChannel != null && sourceChannel.isOpen())
            sourceChannel.close();
        if (destinationChannel != null && destinationChannel.isOpen())
            destinationChannel.close();
    }
}
  
	private String getDiretorio(String sTitulo) {

		String sDiretorio = null;
		
		JFileChooser fileChooser = new JFileChooser();
		fileChooser.setFileSelectionMode( JFileChooser.DIRECTORIES_ONLY );
		fileChooser.setDialogTitle( sTitulo );

		File path = new File("/Import-XML");
		fileChooser.setCurrentDirectory(path);

		if (fileChooser.showOpenDialog( this ) == JFileChooser.APPROVE_OPTION) {
			sDiretorio = fileChooser.getSelectedFile().getPath();
		}

		return sDiretorio;
	}
}
