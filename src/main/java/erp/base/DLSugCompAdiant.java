/*
 * Offers to offset a supplier's paid advances against the instalments of a purchase's payable
 * title. `sugere` is the entry point and stops early when the feature is off or no supplier or
 * suggestion exists. When automatic compensation is configured, it applies the suggestions
 * directly. If that fails, or automatic mode is off, it opens this dialog listing the suggestions.
 * Confirming calls `aplicarSugestao` and sets the flag read by `compensou()`.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.funcoes.FuncoesAdiantFor;
import erp.funcoes.FuncoesAdiantFor.Sugestao;
import erp.telas.EEDialogo;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

/**
 * Lista as sugestoes de compensacao de adiantamento do fornecedor (de
 * {@link FuncoesAdiantFor#sugerir}) e solicita a confirmacao.
 */
public class DLSugCompAdiant extends EEDialogo {

	private static final long serialVersionUID = 1L;

	private final Connection conn;
	private final int codPag;
	/**
	 * Kept for `ok()`, which applies exactly the suggestions shown in the table.
	 */
	private final List<Sugestao> sug;
	private final NumberFormat moeda = NumberFormat.getCurrencyInstance( new Locale( "pt", "BR" ) );
	private final SimpleDateFormat sdf = new SimpleDateFormat( "dd/MM/yyyy" );

	/**
	 * True only after `ok()` applies the compensation without an SQL error.
	 */
	private boolean compensou = false;

	public DLSugCompAdiant( final Component cOrig, final Connection con, final int codFor, final String razFor,
			final BigDecimal saldoTotal, final int codPag, final List<Sugestao> sug ) {
		
		super( cOrig );
		
		this.conn = con;
		this.codPag = codPag;
		this.sug = sug;
		
		setTitulo( "Adiantamento do fornecedor" );
		setAtribos( 700, 400 );
		
		// Sum of `s.valor` over all suggestions. For example, suggestions of 100.00 and 50.00 give
		// R$ 150,00 in `lbTotal`.
		BigDecimal total = BigDecimal.ZERO;
		
		// Every cell is read-only, so the user accepts or declines the whole suggestion list and
		// cannot change amounts.
		DefaultTableModel modelo = new DefaultTableModel( new Object[] { "Parcela", "Vencimento", "A pagar", "Adiant.", "Data adiant.", "Saldo adiant.", "Compensar" }, 0 ) {

			private static final long serialVersionUID = 1L;

			@Override
			public boolean isCellEditable( final int row, final int col ) {
				
				return false;
			
			}
			
		};
		
		for ( Sugestao s : sug ) {
			
			modelo.addRow( new Object[] { s.nParcPag, s.vencimento == null ? "" : sdf.format( s.vencimento ),
					moeda.format( s.aPagar ), s.adiant.codAdiant, s.adiant.dtAdiant == null ? "" : sdf.format( s.adiant.dtAdiant ),
					moeda.format( s.adiant.getSaldo() ), moeda.format( s.valor ) } );
			total = total.add( s.valor );

		}

		JLabel lb1 = new JLabel( "Fornecedor " + codFor + " - " + razFor + " tem " + moeda.format( saldoTotal ) + " de adiantamento já pago e sem nota." );
		lb1.setFont( new Font( "Arial", Font.BOLD, 13 ) );
		
		JLabel lb2 = new JLabel( "Sugestão para abater do contas a pagar desta compra (título " + codPag + "):" );
		
		JPanel pnTopo = new JPanel( new GridLayout( 2, 1, 0, 2 ) );
		pnTopo.add( lb1 );
		pnTopo.add( lb2 );

		JTable tab = new JTable( modelo );
		tab.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
		tab.setRowHeight( 22 );
		
		// One width per column, in the same order as the seven headers above.
		int[] larg = { 60, 90, 100, 60, 90, 100, 100 };
		for ( int i = 0; i < larg.length; i++ ) {
			
			tab.getColumnModel().getColumn( i ).setPreferredWidth( larg[ i ] );
		
		}

		JLabel lbTotal = new JLabel( " Total a compensar: " + moeda.format( total ) + "   (não movimenta o banco; as parcelas passam a ter menos a pagar)" );
		
		JPanel pnSul = new JPanel( new BorderLayout() );
		pnSul.add( lbTotal, BorderLayout.NORTH );
		// Holds the OK and Cancel buttons, relabelled at the end of the constructor.
		pnSul.add( pnBordRodape, BorderLayout.SOUTH );

		c.add( pnTopo, BorderLayout.NORTH );
		c.add( new JScrollPane( tab ), BorderLayout.CENTER );
		c.add( pnSul, BorderLayout.SOUTH );

		btOK.setText( "Compensar" );
		btOK.setPreferredSize( new Dimension( 130, 30 ) );
		
		btCancel.setText( "Agora não" );
		btCancel.setPreferredSize( new Dimension( 130, 30 ) );

	}

	public boolean compensou() {
		
		return compensou;
	
	}

	@Override
	public void ok() {

		try {
			
			FuncoesAdiantFor.aplicarSugestao( conn, sug, codPag, new Date() );
			compensou = true;
			Funcoes.mensagemInforma( this, "Compensação realizada!" );
			
			super.ok();
		
		} catch ( SQLException e ) {
			
			Funcoes.mensagemErro( this, FuncoesAdiantFor.mensagemErro( e ), false, conn, e );
		
		}

	}

	/**
	 * Ponto de entrada: se o fornecedor da compra tem adiantamento a
	 * compensar no titulo, compensa automaticamente (quando configurado)
	 * ou abre a janela de sugestao.
	 */
	public static void sugere( final Component cOrig, final Connection con, final int codCompra, final int codPag ) {

		try {
			
			// A title code of zero or less, or the feature being inactive, means nothing to offer.
			if ( codPag <= 0 || ! FuncoesAdiantFor.ativo( con ) ) {
				
				return;
			
			}
			
			int codFor = FuncoesAdiantFor.getFornecedorCompra( con, codCompra );
			
			if ( codFor <= 0 ) {
				
				return;
			
			}
			
			if ( FuncoesAdiantFor.getCompAuto( con ) ) {
				
				// This overload also receives `codCompra`, unlike the manual call further down.
				List<Sugestao> auto = FuncoesAdiantFor.sugerir( con, codFor, codPag, codCompra );
				
				if ( auto.size() > 0 ) {
					
					// A failure here is caught locally so control falls through to the manual
					// dialog instead of the outer catch.
					try {
						
						FuncoesAdiantFor.aplicarSugestao( con, auto, codPag, new Date() );
						Funcoes.mensagemInforma( cOrig, resumoAutomatico( auto, codPag ) );
						return;
					
					} catch ( SQLException e ) {
						
						Funcoes.mensagemErro( cOrig, "Não foi possível compensar o adiantamento automaticamente (nada foi gravado):\n"
								+ FuncoesAdiantFor.mensagemErro( e )
								+ "\nEscolha a compensação na janela a seguir ou faça depois pela Manutenção de contas a pagar." );
					
					}
				
				}
			
			}
			
			// Recomputed without `codCompra` for the dialog. This runs after a failed automatic
			// attempt or when automatic mode is off.
			List<Sugestao> l = FuncoesAdiantFor.sugerir( con, codFor, codPag );
			
			if ( l.size() == 0 ) {
				
				return;
			
			}

			// Supplier name is taken from the first suggestion, which exists because the empty
			// case returned above.
			String razFor = l.get( 0 ).adiant.razFor;
			DLSugCompAdiant dl = new DLSugCompAdiant( cOrig, con, codFor, razFor, FuncoesAdiantFor.saldoFornecedor( con, codFor ), codPag, l );

			dl.setVisible( true );
			// Releases the window once `setVisible` returns.
			dl.dispose();
		
		} catch ( Exception e ) {
			
			// Erros na sugestao sao apenas registrados.
			e.printStackTrace();
		
		}

	}

	/**
	 * Monta a mensagem que descreve a compensacao automatica realizada.
	 */
	private static String resumoAutomatico( final List<Sugestao> l, final int codPag ) {

		NumberFormat moeda = NumberFormat.getCurrencyInstance( new Locale( "pt", "BR" ) );
		BigDecimal total = BigDecimal.ZERO;
		StringBuilder sb = new StringBuilder( "Compensação automática de adiantamento do fornecedor " );
		sb.append( l.get( 0 ).adiant.codFor ).append( " - " ).append( l.get( 0 ).adiant.razFor );
		sb.append( " (título " ).append( codPag ).append( "):\n\n" );
		
		for ( Sugestao s : l ) {
			
			sb.append( "  - Adiantamento " ).append( s.adiant.codAdiant ).append( " na parcela " ).append( s.nParcPag );
			sb.append( ": " ).append( moeda.format( s.valor ) ).append( "\n" );
			total = total.add( s.valor );
		
		}
		
		sb.append( "\nTotal compensado: " ).append( moeda.format( total ) );
		sb.append( ". O valor a pagar dessas parcelas diminuiu; nenhum dinheiro saiu do banco.\n" );
		sb.append( "Para desfazer, use Estornar compensação na consulta de adiantamentos (Manutenção de contas a pagar)." );
		return sb.toString();
	
	}

}
