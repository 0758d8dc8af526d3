package erp.telas;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.sql.Connection;

import javax.swing.JScrollPane;

import org.freedom.componentes.JPanelPad;
import org.freedom.componentes.JTextAreaPad;
import org.freedom.componentes.ListaCampos;
import org.freedom.componentes.Navegador;
import org.freedom.componentes.Tabela;

/**
 * A master/detail screen: the header (lcCampos, panel pnCliCab, navigator nav) on top, the detail
 * rows of lcDet in the grid tab, the detail fields (panel pnDet) below it and the detail navigator
 * navRod in the footer.
 */
public class EDetalhe extends EDados {

	private static final long serialVersionUID = 1L;

	public ListaCampos lcDet = new ListaCampos( this );

	public Navegador navRod = new Navegador( false );

	public Tabela tab = new Tabela();

	protected JPanelPad pnCliCab = new JPanelPad( JPanelPad.TP_JPANEL, new BorderLayout() );

	protected JPanelPad pnDet = new JPanelPad( JPanelPad.TP_JPANEL, new BorderLayout() );

	public EDetalhe() {

		// Links the detail to the header both ways: lcDet knows its master and lcCampos lists it
		// among its details.
		lcDet.setMaster( lcCampos );
		lcCampos.adicDetalhe( lcDet );
		// The grid shows lcDet's rows. montaTab builds its columns from the detail fields.
		lcDet.setTabela( tab );
		JPanelPad pnCab = new JPanelPad( JPanelPad.TP_JPANEL, new BorderLayout() );
		pnCab.add( pnCliCab, BorderLayout.CENTER );
		pnCab.add( nav, BorderLayout.SOUTH );
		Container tela = getContentPane();
		tela.add( pnCab, BorderLayout.NORTH );
		tela.add( new JScrollPane( tab ), BorderLayout.CENTER );
		tela.add( pnDet, BorderLayout.SOUTH );
		pnRod.add( navRod, BorderLayout.WEST );
	}

	/** Height of the header panel. */
	public void setAltCab( int altura ) {

		// The width of 0 is ignored. The header sits in the NORTH of the content pane, which
		// stretches it to full width and uses only the preferred height.
		pnCliCab.setPreferredSize( new Dimension( 0, altura ) );
		pnCliCab.revalidate();
	}

	/** Height of the detail fields panel. */
	public void setAltDet( int altura ) {

		// Same as setAltCab. The SOUTH place keeps only the preferred height.
		pnDet.setPreferredSize( new Dimension( 0, altura ) );
		pnDet.revalidate();
	}

	/** Builds the grid's columns from the detail fields. */
	public void montaTab() {

		lcDet.montaTab();
	}

	/** A text area with its label above it. */
	public void adic( JTextAreaPad txa, int x, int y, int w, int h, String rotulo ) {

		adicRotulo( new JScrollPane( txa ), rotulo, x, y, w, h );
	}

	public void setConexao( Connection cn ) {

		super.setConexao( cn );
		// The detail reads through the same connection as the header.
		lcDet.setConexao( cn );
	}
}
