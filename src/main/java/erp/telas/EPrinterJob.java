package erp.telas;

import erp.funcoes.Funcoes;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.HashMap;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRResultSetDataSource;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.util.JRLoader;
import net.sf.jasperreports.swing.JRViewer;

import org.freedom.layout.componentes.LeiauteGR;

/**
 * A report filled from a compiled Jasper layout on the classpath, ready to print (getRelatorio)
 * or to preview (setVisible) in a window over the screen that asked for it. The text of the
 * filters goes to the layout as the parameter FILTROS, unless the caller has set that already.
 * A graphic layout (LeiauteGR) is only previewed here; it prints itself.
 */
public class EPrinterJob extends JDialog {

	private static final long serialVersionUID = 1L;

	private JasperPrint relatorio = null;

	/** Fills layout with the rows of rs. */
	public EPrinterJob( String layout, String titulo, String filtros, ResultSet rs, HashMap<String, Object> hParam, EFilho tela ) {

		this( titulo, tela );
		preenche( layout, filtros, hParam, rs, null, tela );
	}

	/** Fills layout with the query the layout itself runs on con. */
	public EPrinterJob( String layout, String titulo, String filtros, EDados tela, HashMap<String, Object> hParam, Connection con ) {

		this( titulo, tela );
		preenche( layout, filtros, hParam, null, con, tela );
	}

	/** Draws the pages of leiaute now, while the data it reads is open, to show them. */
	public EPrinterJob( LeiauteGR leiaute, ERelatorio tela ) {

		this( tela.getTitle(), tela );
		// The page size comes in points. For a Letter page, 612 x 792 points gives a 612 x 792
		// pixel image.
		PageFormat pf = PrinterJob.getPrinterJob().defaultPage();
		// One column with any number of rows: the pages are stacked 10 pixels apart.
		JPanel pnPaginas = new JPanel( new GridLayout( 0, 1, 0, 10 ) );
		try {
			// There is no fixed page count. Pages are drawn until print reports NO_SUCH_PAGE.
			for ( int i = 0;; i++ ) {
				BufferedImage pagina = new BufferedImage( (int) pf.getWidth(), (int) pf.getHeight(), BufferedImage.TYPE_INT_RGB );
				Graphics2D g = pagina.createGraphics();
				// A new TYPE_INT_RGB image is black, so it is filled white before the layout draws
				// in black.
				g.setColor( Color.WHITE );
				g.fillRect( 0, 0, pagina.getWidth(), pagina.getHeight() );
				g.setColor( Color.BLACK );
				int ret = leiaute.print( g, pf, i );
				g.dispose();
				// The image drawn for the page past the end is dropped.
				if ( ret == Printable.NO_SUCH_PAGE ) {
					break;
				}
				pnPaginas.add( new JLabel( new ImageIcon( pagina ) ) );
			}
		}
		catch ( PrinterException err ) {
			Funcoes.mensagemErro( tela, "Erro ao montar o relatório!\n" + err.getMessage(), true, null, err );
		}
		getContentPane().add( new JScrollPane( pnPaginas ), BorderLayout.CENTER );
	}

	private EPrinterJob( String titulo, Component tela ) {

		// The owner is the window that holds the screen, so the preview stays over it. A null tela
		// gives no owner.
		super( tela == null ? null : SwingUtilities.getWindowAncestor( tela ), titulo );
		setSize( 900, 650 );
		// Centres over the owner, or on the screen when there is none.
		setLocationRelativeTo( getOwner() );
	}

	private void preenche( String layout, String filtros, HashMap<String, Object> hParam, ResultSet rs, Connection con, Component tela ) {

		if ( filtros != null ) {
			// putIfAbsent keeps a FILTROS the caller already set. hParam must not be null when
			// filtros is given.
			hParam.putIfAbsent( "FILTROS", filtros );
		}
		// A name without a leading "/" is looked up relative to the package erp.telas.
		try ( InputStream in = EPrinterJob.class.getResourceAsStream( layout ) ) {
			if ( in == null ) {
				throw new JRException( "Leiaute " + layout + " não encontrado!" );
			}
			JasperReport leiaute = (JasperReport) JRLoader.loadObject( in );
			// Without rs, the layout runs its own query on con.
			relatorio = rs == null ? JasperFillManager.fillReport( leiaute, hParam, con )
					: JasperFillManager.fillReport( leiaute, hParam, new JRResultSetDataSource( rs ) );
			getContentPane().add( new JRViewer( relatorio ), BorderLayout.CENTER );
		}
		catch ( JRException | IOException err ) {
			// On failure relatorio stays null and no viewer is added.
			Funcoes.mensagemErro( tela, "Erro ao montar o relatório!\n" + err.getMessage(), true, con, err );
		}
	}

	/** The filled report; null when it could not be filled. */
	public JasperPrint getRelatorio() {

		return relatorio;
	}
}
