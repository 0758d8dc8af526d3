/*
 * Copies electronic invoice XML files whose emission time falls in a chosen date range into a
 * folder the user picks. The button handler checks both date fields and asks for the destination
 * folder. A background thread then walks the month folders from the start month to the end month,
 * under the NFe or NFCe base folder chosen in the radio group. For each XML file, AbrirXML reads
 * ide/dhEmi, optionally requires an infProt/nProt, and copies the file when its emission time lies
 * inside the range. Remarks pile up in sObsImp during the run and are written to export.txt and
 * shown at the end.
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
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.sql.Connection;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.freedom.bmps.Icone;
import org.freedom.componentes.JCheckBoxPad;
import org.freedom.componentes.JLabelPad;
import org.freedom.componentes.JPanelPad;
import org.freedom.componentes.JRadioGroup;
import org.freedom.componentes.JTextFieldPad;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class EExpXmlCont extends EDialogo implements ActionListener {

	private static final long serialVersionUID = 1L;

	private JPanelPad pinCaptura = new JPanelPad( 700, 490 ); 

	private JButton btGerar = new JButton( "Exportar XMLs", Icone.novo( "btGerar.gif" ) );

	private final JTextFieldPad txtDataInicio = new JTextFieldPad( 1, 10, 0 );

	private final JTextFieldPad txtDataFinal = new JTextFieldPad( 1, 10, 0 );

	private JRadioGroup<?, ?> rgNota = null;

	private JCheckBoxPad cbVerificaProt = new JCheckBoxPad( "Verificar Protocolo?", "S", "N" );

	private JLabelPad lbAnd = new JLabelPad();

	/**
	 * Line separator appended after every entry of the remarks report.
	 */
	private String CR = "\r\n";

	/**
	 * Starts with a heading and is only appended to by executaCaptura and AbrirXML, so the report
	 * is written at the end of every run.
	 */
	private String sObsImp = "Relatorio de Inconsistencias" + CR;

	/**
	 * Scratch state for the file being processed; nomexml is read by AbrirXML when it builds
	 * status and report messages.
	 */
	public Document doc = null;
	public String chavenfe = "";
	public String numprot = "";
	public String nomexml = "";

	private int iCodEmp = Aplicativo.iCodEmp;

	private int iCodFilial = Aplicativo.iCodFilial;

	/**
	 * Set by executaCaptura to the current month folder and its listing.
	 */
	public File dir = null;

	public String diretorio = null;

	public File[] file = null;

	public EExpXmlCont() {

		setTitulo( "Exportação dos XMLs por período" );
		setAtribos( 50, 50, 420, 290 );
		setResizable( false );

		btGerar.setToolTipText( "Exportar xmls por período" );

		Container c = getContentPane();
		c.setLayout( new BorderLayout() );

		adicBotaoSair();

		c.add( pinCaptura, BorderLayout.CENTER );

		pinCaptura.adic( new JLabelPad( "Data de Inicio" ), 7, 0, 100, 20 );
		pinCaptura.adic( txtDataInicio, 7, 20, 100, 20 );

		pinCaptura.adic( new JLabelPad( "Data Final" ), 110, 0, 100, 20 );
		pinCaptura.adic( txtDataFinal, 110, 20, 100, 20 );
		// Prefills both fields with the previous calendar month.
		colocaMes();

		Vector<String> vLabsNota = new Vector<String>();
		Vector<String> vValsNota = new Vector<String>();

		vLabsNota.addElement( "Nota Fiscal Eletrônica (NFe)            " );
		vLabsNota.addElement( "Nota Fiscal Consumidor Eletrônica (NFCe)" );
		// These values choose the base folder in iniciarCaptura: N uses pastaXmlProc, anything
		// else uses pastaXmlProcNFCe.
		vValsNota.addElement( "N" );
		vValsNota.addElement( "C" );

		rgNota = new JRadioGroup<String, String>( 2, 1, vLabsNota, vValsNota );

		pinCaptura.adic( new JLabelPad( "Tipo" ), 7, 40, 300, 20 );
		pinCaptura.adic( rgNota, 7, 60, 300, 60 );

		pinCaptura.adic( cbVerificaProt, 7, 120, 193, 20 );
		// Protocol checking is off by default; when on, AbrirXML deletes source files that have no
		// nProt.
		cbVerificaProt.setVlrString( "N" );

		pinCaptura.adic( btGerar, 7, 150, 300, 30 );
		pinCaptura.adic( lbAnd, 7, 190, 680, 20 );
		lbAnd.setForeground( Color.BLUE );
		lbAnd.setText( "Aguardando..." );

		btGerar.addActionListener( this );

		setPrimeiroFoco( txtDataInicio );

	}

	/**
	 * Both calendars move back one month, then take its first and last day. From mid-March this
	 * gives February 1 to February 28, or 29 in a leap year.
	 */
	private void colocaMes() {

		GregorianCalendar cDataAtual = new GregorianCalendar();
		GregorianCalendar cDataIni = new GregorianCalendar();
		GregorianCalendar cDataFim = new GregorianCalendar();

		cDataIni.add( Calendar.MONTH, - 1 );
		cDataIni.set( Calendar.DAY_OF_MONTH, cDataFim.getActualMinimum( Calendar.DAY_OF_MONTH ) );

		cDataFim.add( Calendar.MONTH, - 1 );
		cDataFim.set( Calendar.DAY_OF_MONTH, cDataFim.getActualMaximum( Calendar.DAY_OF_MONTH ) );

		txtDataInicio.setVlrDate( cDataIni.getTime() );
		txtDataFinal.setVlrDate( cDataFim.getTime() );

	}

	/**
	 * Does nothing if the folder chooser is cancelled. The first thread only refreshes the status
	 * label; the second does all the work.
	 */
	public void iniciarCaptura() {

		final String sDiretorioDestino = getDiretorioDestino();
		
		if(sDiretorioDestino == null) 
			return;

		Thread th1 = new Thread( new Runnable() {
			public void run() {

				lbAnd.updateUI();

			}
		} );

		Thread th2 = new Thread( new Runnable() {
			public void run() {

				// Locking on the dialog makes a second click wait for the running export, since
				// both would share sObsImp, nomexml, doc and the other fields.
				synchronized ( EExpXmlCont.this ) {
				GregorianCalendar cMes = new GregorianCalendar();
				cMes.setTime( txtDataInicio.getVlrDate() );
				// Both ends are moved to day 1, so the loop steps whole months. A range from the
				// 20th of January to the 5th of March visits the January, February and March
				// folders.
				cMes.set( Calendar.DAY_OF_MONTH, 1 );
				GregorianCalendar cMesFim = new GregorianCalendar();
				cMesFim.setTime( txtDataFinal.getVlrDate() );
				cMesFim.set( Calendar.DAY_OF_MONTH, 1 );

				while ( !cMes.after( cMesFim ) ) {

					// Each month folder is named by Funcoes.dataMMAAAA applied to that month.
					String sMesAno = Funcoes.dataMMAAAA( cMes.getTime() );

					if ( rgNota.getVlrString().equals( "N" ) ) {
						executaCaptura( Aplicativo.pastaXmlProc + "/" + sMesAno, sDiretorioDestino );
					}
					else {
						executaCaptura( Aplicativo.pastaXmlProcNFCe + "/" + sMesAno, sDiretorioDestino );
					}

					cMes.add( Calendar.MONTH, 1 );
				}

				if ( !sObsImp.equals( "" ) ) {
					Escreve( sObsImp );
				}

				Funcoes.mensagemInforma( null, "Processo de exportação concluído!!" );
				lbAnd.setText( "Concluído." );
				}
			}
		} );
		try {
			th1.start();
			th2.start();

		}
		catch ( Exception err ) {
			Funcoes.mensagemInforma( this, "Não foi possível criar processo!\n" + err.getMessage() );
		}

	}

	/**
	 * A missing month folder makes listFiles return null, so the loop throws; the catch shows an
	 * error dialog for that month and the outer loop goes on to the next.
	 */
	public void executaCaptura( final String diretorio, final String destino ) {

		try {

			sObsImp += "Lendo xmls na pasta: " + diretorio + CR;

			dir = new File( "" + diretorio );

			file = dir.listFiles();
			DocumentBuilderFactory.newInstance().newDocumentBuilder();

			for ( int f = 0; f < file.length; f++ ) {

				nomexml = file[ f ].getName();
				// Takes only files with a case-insensitive xml extension, skipping names that
				// contain procEvento or procCTe.
				if ( ( getFileExtension( nomexml ).equals( "xml" ) ) && nomexml.indexOf( "procEvento" ) <= - 1 && nomexml.indexOf( "procCTe" ) <= - 1 ) {

					lbAnd.setText( "XML: " + nomexml );

					// Only files that fail to parse, lack dhEmi or raise an error are reported as
					// ignored. Deleted and out-of-period files are reported inside AbrirXML
					// instead.
					if ( !AbrirXML( file[ f ], destino ) ) {

						sObsImp += "xml ignorado: " + nomexml + CR;

					}
				}
			}
		}
		catch ( Exception e ) {
			Funcoes.mensagemErro( this, "Erro na leitura : " + e.getMessage(), true, con, e );
			e.printStackTrace();
		}
	}

	/**
	 * Returns false when the file can't be parsed, has no dhEmi or throws. Returns true when it
	 * was copied, deleted for lacking a protocol, or left out as outside the period.
	 */
	private boolean AbrirXML( File f, String sDiretorioDestino ) throws IOException {

		boolean bRetorno = false;

		try {

			String temp = null;

			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();

			doc = null;

			// Parse errors are swallowed, so doc stays null and the file counts as ignored.
			try {
				doc = builder.parse( f );
			}
			catch ( Exception e ) {
			}
			
			if ( doc == null ) {
				return false;
			}
			
			NodeList nodes = doc.getElementsByTagName( "emit" );

			String sDataEmissao = "";

			nodes = doc.getElementsByTagName( "ide" );

			// If several ide elements exist, the dhEmi of the last one wins; an ide without dhEmi
			// resets the value to empty.
			for ( int i = 0; i < nodes.getLength(); i++ ) {

				Element elemento = (Element) nodes.item( i );
				NodeList node = elemento.getElementsByTagName( "dhEmi" );
				Element linha = (Element) node.item( 0 );

				sDataEmissao = ( linha !=null ? linha.getTextContent() : "" );

			}
			
			if ( sDataEmissao.equals( "" ) ) {
				return false;
			}
			

			// numprot keeps the nProt of the last infProt element. With no infProt at all it stays
			// empty, so the source file is deleted.
			if ( cbVerificaProt.getVlrString().equals( "S" ) ) {

				numprot = "";
				nodes = doc.getElementsByTagName( "infProt" );

				for ( int i = 0; i < nodes.getLength(); i++ ) {

					Element elemento = (Element) nodes.item( i );

					NodeList node = elemento.getElementsByTagName( "nProt" );
					Element linha = (Element) node.item( 0 );

					numprot = linha.getTextContent();
				}

				if ( numprot == null || numprot.trim().equals( "" ) ) {

					f.delete();
					lbAnd.setText( "XML " + nomexml + " não foi autorizada e foi apagado!" );
					sObsImp += "XML " + nomexml + " não foi autorizada e foi apagado!" + CR;

					return true;
				}

			}

			Date dataInicio = new Date();
			Calendar cal = new GregorianCalendar();
			cal.setTime( txtDataInicio.getVlrDate() );

			// The start bound is midnight of the start date and the end bound is 23:59:59 of the
			// end date.
			cal.set( Calendar.HOUR_OF_DAY, 0 );
			cal.set( Calendar.MINUTE, 0 );
			cal.set( Calendar.SECOND, 0 );

			dataInicio.setTime( cal.getTimeInMillis() );

			Date dataFinal = new Date();
			cal = new GregorianCalendar();
			cal.setTime( txtDataFinal.getVlrDate() );

			cal.set( Calendar.HOUR_OF_DAY, 23 );
			cal.set( Calendar.MINUTE, 59 );
			cal.set( Calendar.SECOND, 59 );

			dataFinal.setTime( cal.getTimeInMillis() );

			// dhEmi no formato AAAA-MM-DDTHH:MM:SS
			Date dataEmissao = new Date();
			// Reads year, month, day, hour, minute and second from fixed positions 0-4, 5-7, 8-10,
			// 11-13, 14-16 and 17-19. Any zone suffix after that is ignored, so the time is read
			// in the JVM default zone.
			cal = new GregorianCalendar();
			cal.set( Calendar.DAY_OF_MONTH, Integer.parseInt( sDataEmissao.substring( 8, 10 ) ) );
			cal.set( Calendar.MONTH, Integer.parseInt( sDataEmissao.substring( 5, 7 ) ) - 1 );
			cal.set( Calendar.YEAR, Integer.parseInt( sDataEmissao.substring( 0, 4 ) ) );

			cal.set( Calendar.HOUR_OF_DAY, Integer.parseInt( sDataEmissao.substring( 11, 13 ) ) );
			cal.set( Calendar.MINUTE, Integer.parseInt( sDataEmissao.substring( 14, 16 ) ) );
			cal.set( Calendar.SECOND, Integer.parseInt( sDataEmissao.substring( 17, 19 ) ) );

			dataEmissao.setTime( cal.getTimeInMillis() );

			// Both comparisons are strict, so a time exactly equal to either bound counts as
			// outside the period.
			if ( dataEmissao.after( dataInicio ) && dataEmissao.before( dataFinal ) ) {

				lbAnd.setText( "Exportando XML " + nomexml );
				// Files keep their name; an existing file with that name in the destination is
				// replaced.
				copiaArquivo( f, sDiretorioDestino + "/" + nomexml );
				bRetorno = true;
			}
			else {
				sObsImp += "XML " + nomexml + " não é do período informado!" + CR;
				return true;
			}

		}
		catch ( Exception e ) {
			Funcoes.mensagemErro( this, "Erro - Lendo o XML!\n" + e.toString(), true, con, e );

			sObsImp += "Erro - Lendo o xml: " + this.nomexml + CR;

			e.printStackTrace();
		}
		return bRetorno;
	}

	/**
	 * Tells the user where the report will go, writes it to export.txt in the system folder, then
	 * opens it for viewing. Errors are only printed.
	 */
	public static void Escreve( final String cont ) {

		try {
			String arquivo = Aplicativo.pastaSistema + "/export.txt";

			Funcoes.mensagemInforma( null, "A Exportação fez algumas observações importantes e gravou no arquivo:\n" + arquivo + " e será visualizado a seguir." );

			Funcoes.gravaArq( arquivo, cont );
			Funcoes.mostraArq( arquivo, "Visualização das observações" );

		}
		catch ( Exception e ) {
			e.printStackTrace();
		}
	}

	public void actionPerformed( ActionEvent evt ) {

		if ( evt.getSource() == btGerar ) {

			// Only emptiness is checked here; the thread later reads the dates with getVlrDate.
			if ( txtDataInicio.getVlrString().equals( "" ) ) {

				Funcoes.mensagemErro( this, "O Campo de data inicial precisa ser preenchido!" );

			}
			else if ( txtDataFinal.getVlrString().equals( "" ) ) {
				Funcoes.mensagemErro( this, "O Campo de data final precisa ser preenchido!" );

			}
			else {
				iniciarCaptura();
			}
		}
	}

	/**
	 * Returns the lower-cased text after the last dot, or empty when there is no dot, the dot is
	 * first or the dot is last. For example, "nota.XML" gives "xml", ".xml" gives "" and "nota."
	 * gives "".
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

	/**
	 * Focus is requested on every window activation, not just the first one.
	 */
	public void setPrimeiroFoco( final JComponent comp ) {

		this.addWindowListener( new WindowAdapter() {
			public void windowActivated( WindowEvent wevt ) {
				comp.requestFocusInWindow();
			}
		} );

	}

	/**
	 * Removes any existing destination first, then copies the whole source through a single
	 * channel transfer. Both channels are closed in the finally block even when the copy fails.
	 */
	public static void copiaArquivo( File source, String sDestino ) throws IOException {

		File destination = new File( sDestino );

		if ( destination.exists() ) {
			destination.delete();
		}

		FileChannel sourceChannel = null;
		FileChannel destinationChannel = null;

		try {
			sourceChannel = new FileInputStream( source ).getChannel();
			destinationChannel = new FileOutputStream( destination ).getChannel();
			sourceChannel.transferTo( 0, sourceChannel.size(), destinationChannel );
		}

		finally {
			if ( sourceChannel != null && sourceChannel.isOpen() )
				sourceChannel.close();
			if ( destinationChannel != null && destinationChannel.isOpen() )
				destinationChannel.close();
		}
	}
	
	/**
	 * Offers only directories, starting in the system folder, and returns null when the user
	 * cancels.
	 */
	private String getDiretorioDestino() {

		String sDiretorio = null;
		JFileChooser fileChooser = new JFileChooser();		
		
		fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		
		File path = new File(Aplicativo.pastaSistema);
		fileChooser.setCurrentDirectory(path);				
		
		if (fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			
			sDiretorio = fileChooser.getSelectedFile().getPath();				
		
		}
		
		return sDiretorio;

	}

}
