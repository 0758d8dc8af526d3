package erp.telas;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.sql.Connection;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.freedom.bmps.Icone;
import org.freedom.componentes.GuardaCampo;
import org.freedom.componentes.JLabelPad;
import org.freedom.componentes.JPanelPad;
import org.freedom.componentes.JTextAreaPad;
import org.freedom.componentes.JTextFieldFK;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;
import org.freedom.componentes.Navegador;

/**
 * A record screen: the fields of lcCampos, each with its label above it, and a navigator in the
 * footer. The adic* methods place into the current panel and register in the current list, which
 * setPainel and setListaCampos change.
 */
public class EDados extends EFilho {

	private static final long serialVersionUID = 1L;

	public ListaCampos lcCampos = new ListaCampos( this );

	public Navegador nav = new Navegador( true );

	public JButton btImp = new JButton( Icone.novo( "btImprime.gif" ) );

	public JButton btPrevimp = new JButton( Icone.novo( "btPrevimp.gif" ) );

	private JPanelPad painel = new JPanelPad();

	private ListaCampos lcAtual = lcCampos;

	public EDados() {

		super( false );
		getContentPane().add( painel, BorderLayout.CENTER );
		nav.setListaCampos( lcCampos );
		btImp.setToolTipText( "Imprimir" );
		btPrevimp.setToolTipText( "Visualizar impressão" );
		JPanel pnImp = new JPanel( new FlowLayout( FlowLayout.LEFT, 3, 3 ) );
		pnImp.add( btImp );
		pnImp.add( btPrevimp );
		setImprimir( false );
		pnRod.add( nav, BorderLayout.WEST );
		pnRod.add( pnImp, BorderLayout.CENTER );
		adicBotaoSair();
	}

	/** From here on the adic* methods place into painel. */
	public void setPainel( JPanelPad painel ) {

		this.painel = painel;
	}

	/** painel becomes the current panel and fills the middle of cont. */
	public void setPainel( JPanelPad painel, Container cont ) {

		setPainel( painel );
		cont.add( painel, BorderLayout.CENTER );
	}

	/** From here on the adic* methods register their fields in lc. */
	public void setListaCampos( ListaCampos lc ) {

		lcAtual = lc;
	}

	/** Ties the current list to its table: PREFIXO + TABELA. */
	public void setListaCampos( boolean bAuto, String tabela, String prefixo ) {

		lcAtual.montaSql( bAuto, tabela, prefixo );
		lcAtual.setReadOnly( false );
	}

	/** The navigator moves through the current list. */
	public void setNavegador( Navegador nav ) {

		nav.setListaCampos( lcAtual );
	}

	/** Shows or hides the print and preview buttons. */
	public void setImprimir( boolean bImprimir ) {

		btImp.setVisible( bImprimir );
		btPrevimp.setVisible( bImprimir );
	}

	public void adic( Component comp, int x, int y, int w, int h ) {

		painel.adic( comp, x, y, w, h );
	}

	/** The label above the component, unless there is none. */
	void adicRotulo( Component comp, String rotulo, int x, int y, int w, int h ) {

		if ( rotulo != null && rotulo.length() > 0 ) {
			adic( new JLabelPad( rotulo ), x, y - 20, w, 20 );
		}
		adic( comp, x, y, w, h );
	}

	public void adicCampo( JTextField campo, int x, int y, int w, int h, String nome, String rotulo, byte tipo, boolean requerido ) {

		lcAtual.add( new GuardaCampo( campo, nome, rotulo, tipo, requerido ) );
		adicRotulo( campo, rotulo, x, y, w, h );
	}

	/** A code field whose description (txtDesc) its list fills. */
	public void adicCampo( JTextFieldPad campo, int x, int y, int w, int h, String nome, String rotulo, byte tipo, JTextFieldFK txtDesc,
			boolean requerido ) {

		lcAtual.add( new GuardaCampo( campo, nome, rotulo, tipo, txtDesc, requerido ) );
		adicRotulo( campo, rotulo, x, y, w, h );
	}

	/** A field of the record that is not shown. */
	public void adicCampoInvisivel( JTextFieldPad campo, String nome, String rotulo, byte tipo, boolean requerido ) {

		lcAtual.add( new GuardaCampo( campo, nome, rotulo, tipo, requerido ) );
	}

	/** Any other field of the record (check box, combo, radio group, text area, image). */
	public void adicDB( JComponent comp, int x, int y, int w, int h, String nome, String rotulo, boolean requerido ) {

		lcAtual.add( new GuardaCampo( comp, nome, rotulo, (byte) -3, requerido ) );
		adicRotulo( comp instanceof JTextArea ? new JScrollPane( comp ) : comp, rotulo, x, y, w, h );
	}

	/** A text field of the record that the screen places itself. */
	public void adicDBLiv( JTextAreaPad txa, String nome, String rotulo, boolean requerido ) {

		lcAtual.add( new GuardaCampo( txa, nome, rotulo, (byte) -3, requerido ) );
	}

	/** The description of a code field: only shown, as the code's own list fills it. */
	public void adicDescFK( JTextFieldFK txtDesc, int x, int y, int w, int h, String nome, String rotulo ) {

		adicRotulo( txtDesc, rotulo, x, y, w, h );
	}

	public void setConexao( Connection cn ) {

		super.setConexao( cn );
		lcCampos.setConexao( cn );
	}
}
