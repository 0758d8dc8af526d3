/*
 * Drives the supplier-advance dialog from the batch payment screen against seeded data. The data
 * is an unpaid advance of 80, a paid one of 100, a parcel of 60, and a 40 compensation of the paid
 * advance on that parcel. The test checks the summary label, the refusal to cancel the paid
 * advance, the reversal of the compensation, and the cancellation of the unpaid advance with a
 * reason. digitaNaMensagem and procura fill the text field of the input message that asks for the
 * reason.
 */
package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import erp.Gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The supplier's advances from Pagamentos em lote > Adiantamentos: a paid one can't be cancelled, its
 * compensation is reversed (the parcel owes it again), and the unpaid one is cancelled with a reason.
 */
class DLConsAdiantForTest {

	@Test
	void estornaACompensacaoECancelaSoOAdiantamentoNaoPago() throws Exception {

		DadosPagar.limpa();
		DadosPagar.adiantamento( 13020, 13003, "80.00", false );
		DadosPagar.adiantamento( 13021, 13003, "100.00", true );
		DadosPagar.titulo( 13022, 13003, "2030-03-10", "60.00" );
		// A compensation of 40 from paid advance 13021 on parcel 1 of title 13022; reversing it
		// below adds these 40 to the 60 the parcel owes, giving the 100.00 checked after it.
		Gui.sql( "INSERT INTO FNADIANTFORCOMP (CODEMP, CODFILIAL, CODADIANT, CODCOMP, DTCOMP, CODEMPPG, CODFILIALPG, CODPAG, NPARCPAG, VLRCOMP) "
				+ "VALUES (1, 1, 13021, 1, '2030-02-01', 1, 1, 13022, 1, 40)" );
		EPagamentoLote tela = Gui.abre( EPagamentoLote.class, "Financeiro", "Pagamentos em lote" );
		Gui.digita( tela, "txtCodFor", "13003" );
		DLConsAdiantFor dl = EPagamentoLoteTest.adiantamentos( tela );
		JTable tabAdiant = Gui.campo( dl, "tabAdiant" );
		JTable tabComp = Gui.campo( dl, "tabComp" );
		// Only paid advances count: 100 of 13021 minus its 40 compensation gives 60,00, and the 80
		// of unpaid 13020 is left out; non-breaking spaces from the currency format are replaced
		// so the text compares with plain spaces.
		assertEquals( "2 adiantamento(s)   |   Saldo a compensar (pagos): R$ 60,00", Gui.< JLabel > campo( dl, "lbTotal" ).getText().replace( '\u00a0', ' ' ) );

		// Row 1 is the paid advance 13021, so cancelling it is refused.
		Gui.executa( () -> tabAdiant.setRowSelectionInterval( 1, 1 ) );
		Gui.clica( Gui.campo( dl, "btCancAdiant" ) );
		assertEquals( "Só é possível cancelar adiantamento que ainda não foi pago.\nSe já foi pago, o saldo deve ser compensado ou devolvido pelo fornecedor.",
				Gui.responde( "OK" ) );
		Gui.executa( () -> tabComp.setRowSelectionInterval( 0, 0 ) );
		Gui.clica( Gui.campo( dl, "btEstComp" ) );
		assertEquals( "Estornar a compensação 1 de R$ 40,00?\nA parcela 1 do título 13022 volta a ter esse valor a pagar.", Gui.responde( "Sim" ).replace( '\u00a0', ' ' ) );
		assertEquals( "Compensação estornada!", Gui.responde( "OK" ) );
		Gui.espera();
		assertEquals( "100.00 A2 E", DadosPagar.aPagar( 13022, 1 ) + " " + DadosPagar.status( 13021 ) + " "
				+ Gui.valor( "SELECT STATUSCOMP FROM FNADIANTFORCOMP WHERE CODEMP=1 AND CODADIANT=13021" ) );
		assertEquals( "Estornada", tabComp.getValueAt( 0, 6 ) );

		Gui.executa( () -> tabAdiant.setRowSelectionInterval( 0, 0 ) );
		// Each pair is a typed reason and the message expected after it: " abc " is refused
		// against the 5-character minimum although it is 5 characters long, so the reason is
		// measured trimmed; the second reason cancels advance 13020.
		String[][] motivos = { { " abc ", "Informe o motivo do cancelamento (mínimo de 5 caracteres)!" }, { "fornecedor desistiu", "Adiantamento 13020 cancelado!" } };
		for ( String[] m : motivos ) {
			Gui.clica( Gui.campo( dl, "btCancAdiant" ) );
			// The reason is typed before the prompt's OK is answered, so the prompt closes with
			// the text in place.
			digitaNaMensagem( m[ 0 ] );
			assertEquals( "Motivo do cancelamento do adiantamento 13020:", Gui.responde( "OK" ) );
			assertEquals( m[ 1 ], Gui.responde( "OK" ) );
		}
		Gui.espera();
		assertEquals( "AC fornecedor desistiu", DadosPagar.status( 13020 ) + " " + Gui.valor( "SELECT MOTCANCADIANT FROM FNADIANTFOR WHERE CODEMP=1 AND CODADIANT=13020" ) );
		// The query must find no FNPAGAR row under the cancelled advance's code.
		assertNull( Gui.valor( "SELECT CODPAG FROM FNPAGAR WHERE CODEMP=1 AND CODPAG=13020" ) );
		Gui.clica( dl.btOK );
		Gui.espera();
		Gui.executa( tela::dispose );
	}

	/** Types the text into the field of the message that asks for it (an input dialog). */
	private static void digitaNaMensagem( String texto ) throws Exception {

		// Polls every 50 ms for up to 15 seconds through all windows for a showing dialog whose
		// option pane holds a text field, sets the text on the event thread and returns; otherwise
		// an AssertionError ends the wait.
		for ( long fim = System.currentTimeMillis() + 15000; System.currentTimeMillis() < fim; Thread.sleep( 50 ) ) {
			for ( Window w : Window.getWindows() ) {
				JOptionPane op = w instanceof JDialog && w.isShowing() ? procura( (Container) w, JOptionPane.class ) : null;
				JTextField txt = op == null ? null : procura( op, JTextField.class );
				if ( txt != null ) {
					SwingUtilities.invokeAndWait( () -> txt.setText( texto ) );
					return;
				}
			}
		}
		throw new AssertionError( "a mensagem não pediu o texto" );
	}

	/**
	 * Depth-first search of c's descendants that returns the first instance of tipo, or null; c
	 * itself is not tested.
	 */
	private static < T > T procura( Container c, Class< T > tipo ) {

		for ( Component f : c.getComponents() ) {
			T achado = tipo.isInstance( f ) ? tipo.cast( f ) : f instanceof Container ? procura( (Container) f, tipo ) : null;
			if ( achado != null ) {
				return achado;
			}
		}
		return null;
	}
}
