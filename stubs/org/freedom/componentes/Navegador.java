// Stands in for the outside org.freedom component library (org.freedom.componentes), written from its callers.
package org.freedom.componentes;

import java.awt.GridLayout;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Buttons over a ListaCampos: new, delete, edit, save, cancel and, when built with bNavega, first,
 * previous, next and last. Buttons follow the list's status; setInserir/setExcluir/setEditar/
 * setSalvar turn an action off for good, setAtivo turns a button off until the status changes.
 */
public class Navegador extends JPanel {

	private static final long serialVersionUID = 1L;

	public static final int BT_NOVO = 0;

	public static final int BT_EXCLUIR = 1;

	public static final int BT_EDITAR = 2;

	public static final int BT_SALVAR = 3;

	public static final int BT_CANCELAR = 4;

	public static final int BT_PRIMEIRO = 5;

	public static final int BT_ANTERIOR = 6;

	public static final int BT_PROXIMO = 7;

	public static final int BT_ULTIMO = 8;

	private static final String[] TEXTOS = { "+", "-", "E", "S", "X", "|<", "<", ">", ">|" };

	private static final String[] DICAS = { "Novo", "Excluir", "Editar", "Salvar", "Cancelar", "Primeiro", "Anterior", "Próximo", "Último" };

	private final JButton[] botoes;

	private ListaCampos lc = null;

	private boolean inserir = true;

	private boolean excluir = true;

	private boolean editar = true;

	private boolean salvar = true;

	public Navegador( boolean bNavega ) {

		botoes = new JButton[ bNavega ? 9 : 5 ];
		setLayout( new GridLayout( 1, botoes.length ) );
		for ( int i = 0; i < botoes.length; i++ ) {
			final int bt = i;
			botoes[ i ] = new JButton( TEXTOS[ i ] );
			botoes[ i ].setToolTipText( DICAS[ i ] );
			botoes[ i ].setMargin( new Insets( 0, 0, 0, 0 ) );
			botoes[ i ].setFocusable( false );
			botoes[ i ].addActionListener( e -> acao( bt ) );
			add( botoes[ i ] );
		}
		atualiza();
	}

	public void setListaCampos( ListaCampos lc ) {

		if ( this.lc != lc ) {
			this.lc = lc;
			lc.setNavegador( this );
			atualiza();
		}
	}

	private void acao( int bt ) {

		if ( lc == null ) {
			return;
		}
		switch ( bt ) {
			case BT_NOVO:
				lc.insert( true );
				break;
			case BT_EXCLUIR:
				if ( JOptionPane.showConfirmDialog( this, "Deseja realmente excluir o registro?", "Excluir", JOptionPane.YES_NO_OPTION ) == JOptionPane.YES_OPTION ) {
					lc.delete();
				}
				break;
			case BT_EDITAR:
				lc.edit();
				break;
			case BT_SALVAR:
				lc.post();
				break;
			case BT_CANCELAR:
				lc.cancel();
				break;
			case BT_PRIMEIRO:
				lc.navega( ListaCampos.PRIMEIRO );
				break;
			case BT_ANTERIOR:
				lc.navega( ListaCampos.ANTERIOR );
				break;
			case BT_PROXIMO:
				lc.navega( ListaCampos.PROXIMO );
				break;
			default:
				lc.navega( ListaCampos.ULTIMO );
				break;
		}
	}

	/** Enables the buttons that the list's status allows. */
	void atualiza() {

		int st = lc == null ? ListaCampos.LCS_NONE : lc.getStatus();
		boolean grava = lc != null && !lc.isReadOnly();
		boolean digitando = st == ListaCampos.LCS_INSERT || st == ListaCampos.LCS_EDIT;
		boolean[] ativo = new boolean[ botoes.length ];
		ativo[ BT_NOVO ] = grava && inserir && !digitando;
		ativo[ BT_EXCLUIR ] = grava && excluir && st == ListaCampos.LCS_SELECT;
		ativo[ BT_EDITAR ] = grava && editar && st == ListaCampos.LCS_SELECT;
		ativo[ BT_SALVAR ] = grava && salvar && digitando;
		ativo[ BT_CANCELAR ] = digitando;
		for ( int i = BT_PRIMEIRO; i < botoes.length; i++ ) {
			ativo[ i ] = lc != null && !digitando;
		}
		for ( int i = 0; i < botoes.length; i++ ) {
			botoes[ i ].setEnabled( ativo[ i ] );
		}
	}

	/** Turns button bt (BT_*) on or off until the list's status next changes. */
	public void setAtivo( int bt, boolean ativo ) {

		if ( bt >= 0 && bt < botoes.length ) {
			botoes[ bt ].setEnabled( ativo );
		}
	}

	public void setInserir( boolean inserir ) {

		this.inserir = inserir;
		atualiza();
	}

	public void setExcluir( boolean excluir ) {

		this.excluir = excluir;
		atualiza();
	}

	public void setEditar( boolean editar ) {

		this.editar = editar;
		atualiza();
	}

	public void setSalvar( boolean salvar ) {

		this.salvar = salvar;
		atualiza();
	}
}
