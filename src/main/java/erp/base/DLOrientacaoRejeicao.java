/*
 * Shows SEFAZ rejection guidance in a read-only dialog, with a one-line summary above a scrolling
 * text area. The constructors chain down to the four-argument one, which does all the layout. The
 * mostra methods pick the summary and build the dialog for one rejection, while mostraLote formats
 * many rejections into a single text. Each static method shows the dialog, disposes it afterwards
 * and returns true only when something was shown.
 */
package erp.base;

import erp.nfe.FuncoesNFe400;
import erp.nfe.OrientacaoRejeicao;
import erp.telas.Aplicativo;
import erp.telas.EEDialogo;

import java.awt.Component;
import java.sql.Connection;
import java.util.List;
import java.util.Map;

import javax.swing.JScrollPane;

import org.freedom.componentes.JLabelPad;
import org.freedom.componentes.JTextAreaPad;

public class DLOrientacaoRejeicao extends EEDialogo {

	private static final long serialVersionUID = 1L;

	private JLabelPad lbResumo = new JLabelPad( "" );
	private JTextAreaPad txaTexto = new JTextAreaPad( 30000 );
	
	public DLOrientacaoRejeicao( final Component cOrig, final OrientacaoRejeicao orientacao ) {
		this( cOrig, orientacao, "A nota não foi autorizada pela SEFAZ. Veja abaixo o que fazer:" );
	}
			
	public DLOrientacaoRejeicao( final Component cOrig, final OrientacaoRejeicao orientacao, final String sResumo ) {
		// The title carries the rejection code, and the body is the guidance text taken from the
		// same object.
		this( cOrig, "Orientação - Rejeição da SEFAZ (código " + orientacao.getCodigo() + ")", sResumo, orientacao.getTexto() );
	}

	public DLOrientacaoRejeicao( final Component cOrig, final String sTitulo, final String sResumo, final String sTexto ) {
		super( cOrig );
		setTitulo( sTitulo );		
		setAtribos( 640, 520 );		
		lbResumo.setText( sResumo );
		txaTexto.setText( sTexto );
		txaTexto.setEditable( false );
		txaTexto.setWrapStyleWord( true );
		// Moves the caret to the start so a long text opens at its first line.
		txaTexto.setCaretPosition( 0 );		
		adic( lbResumo, 7, 0, 600, 20 );
		adic( new JScrollPane( txaTexto ), 7, 25, 600, 400 );
		// Only one button remains, relabeled as an acknowledgement.
		btCancel.setVisible( false );
		btOK.setText( "Entendi" );
	}
	
	public static boolean mostra( final Component cOrig, final Connection con, final String evento ) {
		// Uses the guidance held by FuncoesNFe400; when that is null nothing is shown and false is
		// returned.
		return mostra( cOrig, con, evento, FuncoesNFe400.getOrientacaoRejeicao() );
	}

	public static boolean mostra( final Component cOrig, final Connection con, final String evento, final OrientacaoRejeicao orientacao ) {
		try {
			if ( orientacao == null ) {
				return false;
			}			
			Component c = cOrig == null ? Aplicativo.telaPrincipal : cOrig;
			String sResumo = "A nota não foi autorizada pela SEFAZ. Veja abaixo o que fazer:";
			// Summary priority: an event text overrides the MDF-e wording, which overrides the
			// NF-e default.
			if ( orientacao.isMdfe() ) {
				sResumo = "O MDF-e não foi autorizado pela SEFAZ. Veja abaixo o que fazer:";
			}			
			if ( evento != null ) {
				// paraEvento runs before the dialog is built, because the constructor reads the
				// code and text from this same object.
				orientacao.paraEvento( evento );
				sResumo = "A SEFAZ não registrou " + evento + ". Veja abaixo o que fazer:";
			}			
			DLOrientacaoRejeicao dl = new DLOrientacaoRejeicao( c, orientacao, sResumo );
			dl.setConexao( con );
			dl.setVisible( true );
			// Disposed as soon as setVisible returns; any exception along the way is printed and
			// reported as false.
			dl.dispose();			
			return true;
		}
		catch ( Exception e ) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Mostra várias rejeições de uma vez, com a lista das notas atingidas por
	 * cada uma (no máximo cinco listadas por rejeição).
	 * @param cOrig    componente de origem (pode ser null)
	 * @param con      conexão
	 * @param sTitulo  título da janela
	 * @param sResumo  resumo no topo da janela
	 * @param orientacoes  mapa chave → orientação
	 * @param referencias  mapa chave → notas atingidas (pode ser null)
	 * @return true se mostrou; false se não havia nada para exibir ou houve erro
	 */
	public static boolean mostraLote( final Component cOrig, final Connection con, final String sTitulo, 
			final String sResumo, final Map<String, OrientacaoRejeicao> orientacoes, 
			final Map<String, List<String>> referencias ) {
		try {
			if ( orientacoes == null || orientacoes.size() == 0 ) {
				return false;
			}
			Component c = cOrig == null ? Aplicativo.telaPrincipal : cOrig;
			StringBuilder sb = new StringBuilder();
			// Entries are numbered from 1 in the map's iteration order.
			int n = 0;
			for ( Map.Entry<String, OrientacaoRejeicao> e : orientacoes.entrySet() ) {
				OrientacaoRejeicao o = e.getValue();
				List<String> refs = referencias == null ? null : referencias.get( e.getKey() );
				n++;
				sb.append( n ).append( ") " ).append( o.getTitulo().toUpperCase() );
				// The code suffix is added only when the code is not empty.
				if ( o.getCodigo().length() > 0 ) {
					sb.append( " (código " ).append( o.getCodigo() ).append( ")" );
				}
				sb.append( "\n" );
				if ( refs != null && refs.size() > 0 ) {
					sb.append( "Notas atingidas: " ).append( refs.size() ).append( "\n" );
					// At most five notes are listed: with 8 notes the text shows the count 8, the
					// first five, then "... e mais 3".
					for ( int i = 0; i < refs.size() && i < 5; i++ ) {
						sb.append( "   " ).append( refs.get( i ) ).append( "\n" );
					}
					if ( refs.size() > 5 ) {
						sb.append( "   ... e mais " ).append( refs.size() - 5 ).append( "\n" );
					}
				}
				sb.append( "O que aconteceu: " ).append( o.getOQueAconteceu() ).append( "\n" );
				sb.append( "Como corrigir: " ).append( o.getComoCorrigir() ).append( "\n" );
				sb.append( "Quem resolve: " ).append( o.getQuemResolve() ).append( "\n" );
				// The double newline leaves a blank line between rejections.
				sb.append( "Texto da SEFAZ: " ).append( o.getMotivoSefaz() ).append( "\n\n" );
			}
			// The assembled text goes straight to the four-argument constructor with the caller's
			// title and summary.
			DLOrientacaoRejeicao dl = new DLOrientacaoRejeicao( c, sTitulo, sResumo, sb.toString() );
			dl.setConexao( con );
			dl.setVisible( true );
			dl.dispose();
			return true;
		}
		catch ( Exception e ) {
			e.printStackTrace();
			return false;
		}
	}
}
