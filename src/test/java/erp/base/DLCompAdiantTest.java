package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import erp.Gui;
import erp.telas.Aplicativo;

import java.awt.Component;
import java.awt.Container;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.Tabela;
import org.junit.jupiter.api.Test;

/**
 * The supplier has a paid advance: the batch write-off warns and stops, and "Compensar" on the parcel
 * (DLCompAdiant) takes the advance's balance off it, within the balance; then the batch pays the rest
 * without warning. The advance setting (FNPREFADIANT) is switched on for the test and put back after it.
 */
class DLCompAdiantTest {

	@Test
	void compensaOAdiantamentoNaParcelaAteOSaldoEAvisaNaBaixaEmLote() throws Exception {

		DadosPagar.limpa();
		// Supplier 13002 gets a paid advance with a 30.00 balance.
		DadosPagar.adiantamento( 13010, 13002, "30.00", true );
		DadosPagar.titulo( 13011, 13002, "2030-03-10", "100.00" );
		Object[] prefs = DadosPagar.prefs();
		// Switched on only after prefs() has saved the old setting, so restaura puts the old one
		// back.
		DadosPagar.ativa( true );
		try {
			EPagamentoLote tela = EPagamentoLoteTest.lista( 13002 );
			Gui.digita( tela, "txtCodContaBaixa", DadosPagar.CONTA );
			Gui.digita( tela, "txtCodPlanBaixa", DadosPagar.PLAN );
			JButton btBaixar = Gui.campo( tela, "btBaixar" );
			Gui.clica( btBaixar );
			// This warning is an internal frame message, which Gui.responde does not find. "Não"
			// stops the batch, so the parcel stays P1.
			assertTrue( respondeInterna( "Não" ).contains( "  - 13002 - FORNECEDOR 13002: R$ 30,00\n" ) );
			Gui.espera();
			assertEquals( "P1", Gui.valor( "SELECT STATUSITPAG FROM FNITPAGAR WHERE CODEMP=1 AND CODPAG=13011" ) );

			Tabela tab = Gui.campo( tela, "tab" );
			Gui.executa( () -> tab.setLinhaSel( 0 ) );
			Gui.clica( Gui.campo( tela, "btCompensar" ) );
			DLCompAdiant dl = Gui.janela( DLCompAdiant.class );
			assertEquals( "30.00", Gui.< JTextFieldPad > campo( dl, "txtValor" ).getVlrBigDecimal().toString() );
			// 40,00 is above the 30,00 balance, so the dialog must refuse it.
			Gui.digita( dl, "txtValor", "40,00" );
			Gui.clica( dl.btOK );
			// The money format may put a non-breaking space after R$. It is changed to a plain
			// space so the text compares.
			assertEquals( "O valor passa do saldo do adiantamento (R$ 30,00)!", Gui.responde( "OK" ).replace( '\u00a0', ' ' ) );
			Gui.digita( dl, "txtValor", "30,00" );
			Gui.clica( dl.btOK );
			assertEquals( "Compensação de R$ 30,00 realizada!", Gui.responde( "OK" ).replace( '\u00a0', ' ' ) );
			Gui.espera();
			// 100.00 − 30.00 leaves 70.00 on the parcel, and the advance moves to A3.
			assertEquals( "70.00 A3", DadosPagar.aPagar( 13011, 1 ) + " " + DadosPagar.status( 13010 ) );
			// Column 8 of the grid shows the parcel's amount still to pay.
			assertEquals( "70,00", tab.getValor( 0, 8 ) );

			// With the balance used up, the batch pays the rest without the warning.
			Gui.clica( btBaixar );
			assertEquals( "Dar baixa em 1 parcela(s), total de 70,00, com data de pagamento 15/03/2030?", Gui.responde( "Sim" ) );
			// The two messages that follow the write-off are answered without their text being
			// checked.
			Gui.responde( "OK" );
			Gui.responde( "OK" );
			assertEquals( "PP 70.00", Gui.valor( "SELECT STATUSITPAG||' '||VLRPAGOITPAG FROM FNITPAGAR WHERE CODEMP=1 AND CODPAG=13011" ) );
			Gui.executa( tela::dispose );
		}
		finally {
			DadosPagar.restaura( prefs );
		}
	}

	/** Waits for the message shown inside the desktop (an internal frame), clicks that button and gives the message. */
	static String respondeInterna( String botao ) throws Exception {

		// Waits up to 15 s, polling every 50 ms.
		long fim = System.currentTimeMillis() + 15000;
		while ( System.currentTimeMillis() < fim ) {
			JOptionPane[] op = new JOptionPane[ 1 ];
			// The components are read on the event thread. Only showing option panes count.
			SwingUtilities.invokeAndWait( () -> op[ 0 ] = opcoes( Aplicativo.telaPrincipal.getLayeredPane() ) );
			if ( op[ 0 ] != null ) {
				// The button must be present in the pane, otherwise the click below throws.
				AbstractButton bt = botao( op[ 0 ], botao );
				SwingUtilities.invokeLater( bt::doClick );
				while ( op[ 0 ].isShowing() ) {
					Thread.sleep( 20 );
				}
				// Read after the pane has closed. Non-breaking spaces are changed to plain ones.
				return String.valueOf( op[ 0 ].getMessage() ).replace( '\u00a0', ' ' );
			}
			Thread.sleep( 50 );
		}
		throw new AssertionError( "nenhuma mensagem apareceu na área de trabalho" );
	}

	private static JOptionPane opcoes( Container c ) {

		for ( Component f : c.getComponents() ) {
			// Unlike Gui's search, this one skips option panes that are not showing.
			JOptionPane op = f instanceof JOptionPane && f.isShowing() ? (JOptionPane) f : f instanceof Container ? opcoes( (Container) f ) : null;
			if ( op != null ) {
				return op;
			}
		}
		return null;
	}

	private static AbstractButton botao( Container c, String texto ) {

		for ( Component f : c.getComponents() ) {
			AbstractButton bt = f instanceof AbstractButton && texto.equals( ( (AbstractButton) f ).getText() ) ? (AbstractButton) f
					: f instanceof Container ? botao( (Container) f, texto ) : null;
			if ( bt != null ) {
				return bt;
			}
		}
		return null;
	}
}
