// Stands in for the outside org.freedom component library (org.freedom.componentes), written from its callers.
package org.freedom.componentes;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import erp.telas.Aplicativo;

/**
 * A text report written line by line and column by column (say), in pages: preview shows it in
 * a window, print sends it to the system's default printer. The printer modes (comprimido,
 * normal) are empty strings: the printed page scales the text to the widest line instead.
 */
public class ImprimeOS {

	private static final int LINHAS_PAG = 66;

	private final Connection con;

	private final List<List<StringBuilder>> paginas = new ArrayList<List<StringBuilder>>();

	private List<StringBuilder> pagina = new ArrayList<StringBuilder>();

	private int lin = 0;

	private int numPag = 0;

	/** After pulaLinha( 0 ): text left of what the line already holds goes on the next line, as a printer's head that can't go back. */
	private boolean mesmaLinha = false;

	private String titulo = "";

	private final List<String> subTitulos = new ArrayList<String>();

	private String empresa = "";

	private Date emissao = new Date();

	/** arquivo: every caller gives "", the text is kept in memory. */
	public ImprimeOS( String arquivo, Connection con ) {

		this.con = con;
	}

	/** Starts a new report: no pages yet, page count back to zero. */
	public void limpaPags() {

		paginas.clear();
		pagina = new ArrayList<StringBuilder>();
		lin = 0;
		numPag = 0;
	}

	/** Starts a new header: no title or subtitles, and the company's name and the time read again. */
	public void montaCab() {

		titulo = "";
		subTitulos.clear();
		getValCab();
	}

	/** Reads the header's values: the branch's name and the time of printing. */
	public void getValCab() {

		emissao = new Date();
		if ( con == null ) {
			return;
		}
		try ( PreparedStatement ps = con.prepareStatement( "SELECT RAZFILIAL FROM SGFILIAL WHERE CODEMP=? AND CODFILIAL=?" ) ) {
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "SGFILIAL" ) );
			try ( ResultSet rs = ps.executeQuery() ) {
				if ( rs.next() && rs.getString( 1 ) != null ) {
					empresa = rs.getString( 1 ).trim();
				}
			}
		}
		catch ( SQLException e ) {
			empresa = "";
		}
	}

	public void setTitulo( String titulo ) {

		this.titulo = titulo == null ? "" : titulo;
	}

	public void addSubTitulo( String subTitulo ) {

		subTitulos.add( subTitulo == null ? "" : subTitulo );
	}

	/** Writes the header box, largura columns wide, from the current line; the callers go on at the line after it (pRow()). */
	public void impCab( int largura, boolean comprimido ) {

		String emis = new SimpleDateFormat( "dd/MM/yyyy HH:mm" ).format( emissao );
		String pag = "Pág.: " + ( numPag + 1 );
		say( lin, 0, "+" + repete( '-', largura - 2 ) + "+" );
		say( lin + 1, 0, "|" );
		say( lin, 2, empresa );
		say( lin, Math.max( 2, largura - 2 - pag.length() ), pag );
		say( lin, largura - 1, "|" );
		say( lin + 1, 0, "|" );
		say( lin, Math.max( 2, ( largura - titulo.length() ) / 2 ), titulo );
		say( lin, Math.max( 2, largura - 2 - emis.length() ), emis );
		say( lin, largura - 1, "|" );
		for ( String s : subTitulos ) {
			if ( !s.equals( titulo ) ) {
				say( lin + 1, 0, "|" );
				say( lin, Math.max( 2, ( largura - s.length() ) / 2 ), s );
				say( lin, largura - 1, "|" );
			}
		}
		lin++;
	}

	private static String repete( char c, int n ) {

		StringBuilder sb = new StringBuilder();
		for ( int i = 0; i < n; i++ ) {
			sb.append( c );
		}
		return sb.toString();
	}

	/** Printer mode for condensed text: nothing in this text report. */
	public String comprimido() {

		return "";
	}

	/** Printer mode for normal text: nothing in this text report. */
	public String normal() {

		return "";
	}

	/** Lines a page holds. */
	public int verifLinPag() {

		return LINHAS_PAG;
	}

	/** The current line of the page. */
	public int pRow() {

		return lin;
	}

	/** Moves to line linha (the text is always written at a given column). */
	public void setPrc( int linha, int coluna ) {

		lin = linha;
	}

	/** Writes texto at line linha, column coluna of the current page. */
	public void say( int linha, int coluna, String texto ) {

		lin = Math.max( 0, linha );
		mesmaLinha = false;
		say( coluna, texto );
	}

	/** Writes texto at column coluna of the current line. */
	public void say( int coluna, String texto ) {

		if ( texto == null ) {
			texto = "";
		}
		if ( mesmaLinha && lin < pagina.size() && coluna < pagina.get( lin ).length() ) {
			lin++;
		}
		mesmaLinha = false;
		while ( pagina.size() <= lin ) {
			pagina.add( new StringBuilder() );
		}
		StringBuilder sb = pagina.get( lin );
		coluna = Math.max( 0, coluna );
		while ( sb.length() < coluna ) {
			sb.append( ' ' );
		}
		int fim = Math.min( sb.length(), coluna + texto.length() );
		sb.replace( coluna, fim, texto );
	}

	/** Goes down linhas lines, to column 0, in printer mode modo (zero lines: see mesmaLinha). */
	public void pulaLinha( int linhas, String modo ) {

		lin += linhas;
		say( 0, modo );
		mesmaLinha = linhas == 0;
	}

	public void incPags() {

		numPag++;
	}

	/** Ends the current page; what follows starts a new one. */
	public void eject() {

		if ( !pagina.isEmpty() ) {
			paginas.add( pagina );
		}
		pagina = new ArrayList<StringBuilder>();
		lin = 0;
	}

	/** Ends the report. */
	public void fechaGravacao() {

		eject();
	}

	private String texto() {

		StringBuilder sb = new StringBuilder();
		for ( int p = 0; p < paginas.size(); p++ ) {
			if ( p > 0 ) {
				sb.append( "\n" ).append( repete( '=', 20 ) ).append( " página " ).append( p + 1 ).append( " " ).append( repete( '=', 20 ) ).append( "\n\n" );
			}
			for ( StringBuilder l : paginas.get( p ) ) {
				sb.append( l ).append( '\n' );
			}
		}
		return sb.toString();
	}

	/** Shows the report in a window over tela. */
	public void preview( Component tela ) {

		Window dono = tela == null ? null : tela instanceof Window ? (Window) tela : SwingUtilities.getWindowAncestor( tela );
		JDialog dl = new JDialog( dono, titulo.length() > 0 ? titulo : "Visualizar impressão", java.awt.Dialog.ModalityType.APPLICATION_MODAL );
		JTextArea txa = new JTextArea( texto() );
		txa.setEditable( false );
		txa.setFont( new Font( Font.MONOSPACED, Font.PLAIN, 12 ) );
		txa.setCaretPosition( 0 );
		dl.getContentPane().add( new JScrollPane( txa ), BorderLayout.CENTER );
		dl.setSize( 900, 600 );
		dl.setLocationRelativeTo( dono );
		dl.setVisible( true );
	}

	/** Same as preview: shows the report in a window over tela. */
	public void preview2( Component tela ) {

		preview( tela );
	}

	/** Prints the pages on the system's default printer. */
	public void print() {

		PrintService ps = PrintServiceLookup.lookupDefaultPrintService();
		if ( ps == null ) {
			JOptionPane.showMessageDialog( null, "Não há impressora padrão no sistema." );
			return;
		}
		PrinterJob job = PrinterJob.getPrinterJob();
		try {
			job.setPrintService( ps );
			job.setJobName( titulo.length() > 0 ? titulo : "Relatório" );
			job.setPrintable( new Paginas() );
			job.print();
		}
		catch ( PrinterException e ) {
			JOptionPane.showMessageDialog( null, "Erro ao imprimir!\n" + e.getMessage() );
		}
	}

	/** Draws each page in a monospaced font small enough for its widest line and its line count. */
	private class Paginas implements Printable {

		public int print( Graphics g, PageFormat pf, int indice ) {

			if ( indice >= paginas.size() ) {
				return NO_SUCH_PAGE;
			}
			List<StringBuilder> linhas = paginas.get( indice );
			int colunas = 80;
			for ( StringBuilder l : linhas ) {
				colunas = Math.max( colunas, l.length() );
			}
			int nLinhas = Math.max( LINHAS_PAG, linhas.size() );
			// A monospaced character is about 0.6 of the font size wide.
			float tam = (float) Math.min( pf.getImageableWidth() / ( colunas * 0.6 ), pf.getImageableHeight() / nLinhas );
			Graphics2D g2 = (Graphics2D) g;
			g2.translate( pf.getImageableX(), pf.getImageableY() );
			g2.setFont( new Font( Font.MONOSPACED, Font.PLAIN, 12 ).deriveFont( tam ) );
			float y = tam;
			for ( StringBuilder l : linhas ) {
				g2.drawString( l.toString(), 0f, y );
				y += tam;
			}
			return PAGE_EXISTS;
		}
	}
}
