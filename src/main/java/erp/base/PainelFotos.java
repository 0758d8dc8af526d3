/*
 * Adds a photo tab to an EDados screen: a detail list of photos under a master list, form fields,
 * a grid, a gallery dialog and printing. The caller builds it, calls monta to place the fields and
 * build the grid, then calls setConexao so the list and the dialogs have a connection. Column
 * names are fixed prefixes plus sufixo, and the table is sigla plus tabelaSemSigla. configuracao
 * and preparaImpressao pass that table and the upper-cased suffix along with the key and title
 * from Fonte. Gallery and printing do nothing beyond a message while Fonte reports the document
 * unsaved.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.telas.EDados;
import erp.telas.EMostraFoto;
import erp.telas.EPrinterJob;
import erp.telas.FotosImpressao;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.Connection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import net.sf.jasperreports.engine.JasperPrintManager;

import org.freedom.bmps.Icone;
import org.freedom.componentes.JPanelPad;
import org.freedom.componentes.JRadioGroup;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;
import org.freedom.componentes.Navegador;
import org.freedom.componentes.PainelImagem;
import org.freedom.componentes.Tabela;

/**
 * Painel reutilizável de fotos de um documento, com lista de campos própria
 * (detalhe da lista de campos mestre), galeria e impressão das fotos.
 *
 * Campos usados: CodFoto[sufixo], DescFoto[sufixo], TipoFoto[sufixo] e Foto[sufixo].
 * A fonte implementa Fonte para expor a chave composta e a identificação do documento.
 */
public class PainelFotos implements ActionListener {

	/** Visão da fonte: chave composta do documento e identificação. */
	public interface Fonte {
		/**
		 * Column names and values of the current document's key; LinkedHashMap keeps them in
		 * insertion order.
		 */
		LinkedHashMap<String, Object> getChave();
		String getTituloDoc();
		/**
		 * Gate checked by the gallery, printing and preparaImpressao.
		 */
		boolean documentoSalvo();
	}

	private final EDados tela;
	private final JPanelPad painel;
	private final String sigla;
	private final String tabelaSemSigla;
	/**
	 * Appended to each column name; with sufixo "Orc", for example, the code column is CodFotoOrc.
	 * It is sent upper-cased to the gallery and the report.
	 */
	private final String sufixo;
	private final Fonte fonte;

	private final ListaCampos lcFoto;
	private final Tabela tab = new Tabela();
	private final Navegador nav = new Navegador( true );
	private final JTextFieldPad txtCod = new JTextFieldPad( 4, 8, 0 );
	private final JTextFieldPad txtDesc = new JTextFieldPad( 0, 40, 0 );
	private final PainelImagem imFoto = new PainelImagem( 500000 );
	private JRadioGroup<?,?> rgTipo = null;
	private final JButton btMostra = new JButton( Icone.novo( "btPrevimp.gif" ) );
	private final JButton btGaleria = new JButton( "Galeria de fotos..." );
	private final JButton btImprimir = new JButton( "Imprimir fotos" );

	/**
	 * Null until setConexao; while it is null, preparaImpressao returns without doing anything.
	 */
	private Connection con = null;

	public PainelFotos( EDados tela, ListaCampos lcMaster, JPanelPad painel, String sigla,
			String tabelaSemSigla, String sufixo, Fonte fonte ) {
		this.tela = tela;
		this.painel = painel;
		this.sigla = sigla;
		this.tabelaSemSigla = tabelaSemSigla;
		this.sufixo = sufixo;
		this.fonte = fonte;
		// Linked both ways: lcFoto names lcMaster as its master and lcMaster lists lcFoto as a
		// detail.
		lcFoto = new ListaCampos( tela );
		lcFoto.setMaster( lcMaster );
		lcMaster.adicDetalhe( lcFoto );
		lcFoto.setTabela( tab );
		btMostra.setToolTipText( "Mostrar foto selecionada" );
		btMostra.addActionListener( this );
		btGaleria.setToolTipText( "Abrir a galeria em tela ampla (várias fotos de uma vez, colar, arrastar arquivos, zoom)" );
		btGaleria.addActionListener( this );
		btImprimir.setToolTipText( "Visualizar/imprimir as fotos do documento" );
		btImprimir.addActionListener( this );
	}

	/** Lista de campos (detalhe) deste painel. */
	public ListaCampos getListaCampos() {
		return lcFoto;
	}

	/** Monta a aba de fotos na tela. */
	public void monta() {
		// Points the screen at this panel's list, panel and navigator before any field below is
		// added.
		tela.setListaCampos( lcFoto );
		tela.setPainel( painel );
		tela.setNavegador( nav );

		Vector<String> vLabs = new Vector<>();
		Vector<String> vVals = new Vector<>();
		// Values and labels pair by position, from P with Pequena to G with Grande; P is the
		// default.
		vVals.addElement( "P" ); vVals.addElement( "M" ); vVals.addElement( "N" ); vVals.addElement( "G" );
		vLabs.addElement( "Pequena" ); vLabs.addElement( "Média" ); vLabs.addElement( "Natural" ); vLabs.addElement( "Grande" );
		rgTipo = new JRadioGroup<>( 1, 4, vLabs, vVals );
		rgTipo.setVlrString( "P" );

		imFoto.setReduzAuto( 1600 );
		imFoto.setMaxSize( 480000 );

		tela.adicCampo( txtCod, 7, 15, 70, 20, "CodFoto" + sufixo, "Nº foto", (byte) 1, true );
		tela.adicCampo( txtDesc, 80, 15, 260, 20, "DescFoto" + sufixo, "Descrição da foto", (byte) -3, true );
		tela.adicDB( rgTipo, 7, 55, 333, 20, "TipoFoto" + sufixo, "Tamanho:", true );
		tela.adic( nav, 7, 80, 270, 25 );
		tela.adic( btMostra, 310, 82, 20, 20 );
		tela.adic( btGaleria, 7, 107, 160, 22 );
		tela.adic( btImprimir, 172, 107, 160, 22 );

		tela.adicDB( imFoto, 350, 0, 140, 130, "Foto" + sufixo, "Foto (botão direito para selecionar):", true );
		tela.adic( new JScrollPane( tab ), 495, 0, 400, 130 );

		tela.setListaCampos( true, tabelaSemSigla, sigla );
		lcFoto.setOrdem( "CodFoto" + sufixo );
		lcFoto.setQueryInsert( false );
		lcFoto.setQueryCommit( false );
		lcFoto.montaTab();
		// These widths apply to grid columns 0 to 2, and the column at index 3 is dropped from the
		// grid.
		tab.setTamColuna( 80, 0 );
		tab.setTamColuna( 250, 1 );
		tab.setTamColuna( 75, 2 );
		tab.tiraColuna( 3 );
		// Duplo-clique numa linha da tabela abre a galeria.
		tab.addMouseListener( new MouseAdapter() {
			public void mouseClicked( MouseEvent e ) {
				// A double click opens the gallery only when a row is selected.
				if ( e.getClickCount() == 2 && tab.getLinhaSel() >= 0 ) {
					abrirGaleria();
				}
			}
		} );
	}

	public void setConexao( Connection cn ) {
		con = cn;
		lcFoto.setConexao( cn );
	}

	/** Configuração montada a partir da fonte/documento atual (para a galeria). */
	private DLGaleriaFotos.Config configuracao() {
		DLGaleriaFotos.Config c = new DLGaleriaFotos.Config();
		// The table name is the two parts joined; the suffix is upper-cased here, as in
		// preparaImpressao.
		c.tabela = sigla + tabelaSemSigla;
		c.sufixo = sufixo.toUpperCase();
		c.chave = fonte.getChave();
		c.tituloDoc = fonte.getTituloDoc();
		c.tela = tela;
		return c;
	}

	/** True somente se há documento salvo e nenhuma edição de foto em curso. */
	private boolean podeUsar() {
		// Checked first, so an unsaved document gets its own message even while a photo is being
		// edited.
		if ( !fonte.documentoSalvo() ) {
			Funcoes.mensagemInforma( tela, "Selecione/salve o documento antes de usar a galeria de fotos." );
			return false;
		}
		// lcFoto statuses 1 and 2 are the cases this message reports as an unfinished photo edit.
		if ( lcFoto.getStatus() == 1 || lcFoto.getStatus() == 2 ) {
			Funcoes.mensagemInforma( tela, "Conclua ou cancele a edição da foto atual antes de abrir a galeria." );
			return false;
		}
		return true;
	}

	/** Abre a galeria do documento na foto atual; recarrega as fotos se houve alteração. */
	public void abrirGaleria() {
		if ( !podeUsar() ) {
			return;
		}
		// An empty code field opens the gallery with 0 as the photo code.
		int cod = txtCod.getVlrInteger() == null ? 0 : txtCod.getVlrInteger().intValue();
		DLGaleriaFotos dlg = new DLGaleriaFotos( SwingUtilities.getWindowAncestor( tela ), con, configuracao(), cod );
		dlg.setVisible( true );
		// The list is reloaded only when the dialog reports a change, so closing it untouched
		// leaves the grid as it was.
		if ( dlg.isAlterou() ) {
			lcFoto.carregaItens();
		}
		// The dialog may ask for printing on close. "V" opens the preview, any other non-null
		// value prints directly, and null does nothing.
		String acao = dlg.getAcaoImpressao();
		if ( acao != null ) {
			imprimir( "V".equals( acao ) );
		}
	}

	/** Monta o SQL das fotos do documento e abre o visualizador ou imprime. */
	public void imprimir( boolean visualizar ) {
		if ( !fonte.documentoSalvo() ) {
			Funcoes.mensagemInforma( tela, "Selecione/salve o documento antes de imprimir as fotos." );
			return;
		}
		DLGaleriaFotos.Config c = configuracao();
		try {
			HashMap<String, Object> hParam = new HashMap<>();
			// The report gets its photo query from the same Config the gallery uses.
			hParam.put( "SQLFOTOS", c.sqlRelatorio() );
			EPrinterJob dlGr = new EPrinterJob( c.relatorio, "Fotos - " + c.tituloDoc, c.tituloDoc,
					tela, hParam, con );
			if ( visualizar ) {
				dlGr.setVisible( true );
			} else {
				// Direct printing passes true, so the print dialog is shown before printing.
				JasperPrintManager.printReport( dlGr.getRelatorio(), true );
			}
		} catch ( Exception err ) {
			Funcoes.mensagemErro( tela, "Erro ao imprimir as fotos!\n" + err.getMessage(), true, con, err );
		}
	}

	/**
	 * Anexa ao <tt>hParam</tt> os parâmetros de impressão das fotos do documento,
	 * se há conexão e documento salvo.
	 */
	public void preparaImpressao( HashMap<String, Object> hParam, String prefTabela, String prefColuna ) {
		// Leaves hParam untouched when there is no connection or the document is unsaved.
		if ( con == null || !fonte.documentoSalvo() ) {
			return;
		}
		FotosImpressao.prepara( hParam, con, prefTabela, prefColuna, sigla + tabelaSemSigla,
				sufixo.toUpperCase(), fonte.getChave() );
	}

	private void mostraFoto() {
		PainelImagem imag = Funcoes.clonePainelImagem( imFoto );
		EMostraFoto foto = new EMostraFoto( txtDesc.getVlrString(), imag, 0, 600, 600, true );
		foto.setVisible( true );
		foto.dispose();
	}

	public void actionPerformed( ActionEvent evt ) {
		if ( evt.getSource() == btMostra ) {
			mostraFoto();
		}
		else if ( evt.getSource() == btGaleria ) {
			abrirGaleria();
		}
		else if ( evt.getSource() == btImprimir ) {
			// The print button opens the preview rather than printing directly.
			imprimir( true );
		}
	}
}
