package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import erp.Gui;

import java.time.LocalDate;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTable;

import org.freedom.componentes.Tabela;
import org.junit.jupiter.api.Test;

/**
 * Reinstalls a payable from Pagamentos em lote > Reparcelar (DLReparcelaPag): a plan whose parts don't
 * add up to the title can't be chosen; one of three times 33,33% gives parcels that add up to the title,
 * the last taking the cent short, with a due date changed by hand. A title with a paid parcel is refused.
 */
class DLReparcelaPagTest {

	@Test
	void trocaAsParcelasPelasDoPlanoSomandoOTitulo() throws Exception {

		DadosPagar.limpa();
		DadosPagar.plano( 13003, "TRES VEZES 13003", 30, "33.33", 60, "33.33", 90, "33.33" );
		// This plan sums 90%, so it can't reinstall the whole 100.00.
		DadosPagar.plano( 13004, "NOVENTA POR CENTO 13004", 30, "50", 60, "40" );
		DadosPagar.titulo( 13040, 13001, "2030-03-10", "100.00" );
		DadosPagar.titulo( 13041, 13001, "2030-02-25", "50.00", "2030-03-25", "50.00" );
		// Parcel 1 of title 13041 is marked paid (PP), which bars reinstalling that title.
		Gui.sql( "UPDATE FNITPAGAR SET STATUSITPAG='PP', VLRPAGOITPAG=50 WHERE CODEMP=1 AND CODPAG=13041 AND NPARCPAG=1" );
		EPagamentoLote tela = EPagamentoLoteTest.lista( 13001 );
		Tabela tab = Gui.campo( tela, "tab" );

		// Row 1 is title 13041, the one with the paid parcel; row 0 is 13040.
		Gui.executa( () -> tab.setLinhaSel( 1 ) );
		Gui.clica( Gui.campo( tela, "btReparcelar" ) );
		assertEquals( "O título 13041 tem parcela paga, compensação de adiantamento ou é de um adiantamento:\nnão pode ser reparcelado.", Gui.responde( "OK" ) );

		Gui.executa( () -> tab.setLinhaSel( 0 ) );
		Gui.clica( Gui.campo( tela, "btReparcelar" ) );
		DLReparcelaPag dl = Gui.janela( DLReparcelaPag.class );
		JComboBox< ? > cbPlanos = Gui.campo( dl, "cbPlanos" );
		JLabel lbTot = Gui.campo( dl, "lbTot" );
		escolhe( cbPlanos, "13004 - " );
		// The 90% plan shows the difference warning and keeps OK disabled.
		assertTrue( lbTot.getText().endsWith( "(ATENÇÃO: diferença)" ) );
		assertFalse( dl.btOK.isEnabled() );
		escolhe( cbPlanos, "13003 - " );
		// 99,99%: the cent short is taken as rounding, and the last parcel is written with it.
		assertEquals( "Total das parcelas: R$ 99,99     Valor do pagamento: R$ 100,00", lbTot.getText().replace( '\u00a0', ' ' ) );
		JTable tabPrevia = Gui.campo( dl, "tab" );
		// Column 3 of the preview is the due date. Parcel 1 is moved by hand to 10/04/2030.
		Gui.executa( () -> tabPrevia.getModel().setValueAt( "10/04/2030", 0, 3 ) );
		Gui.clica( dl.btOK );
		assertEquals( "Título 13040 reparcelado em 3 parcela(s)!", Gui.responde( "OK" ) );
		Gui.espera();

		LocalDate hoje = LocalDate.now();
		// Parcels 2 and 3 fall due 60 and 90 days from today; parcel 1 keeps the edited date.
		// 33.33 + 33.33 + 33.34 = 100.00.
		assertEquals( "1 2030-04-10 33.33 P1|2 " + hoje.plusDays( 60 ) + " 33.33 P1|3 " + hoje.plusDays( 90 ) + " 33.34 P1", Gui.valor( "SELECT LIST(NPARCPAG||' '"
				+ "||DTVENCITPAG||' '||VLRAPAGITPAG||' '||STATUSITPAG, '|') FROM (SELECT * FROM FNITPAGAR WHERE CODEMP=1 AND CODPAG=13040 ORDER BY NPARCPAG)" ) );
		// The title now points to the plan it was reinstalled with.
		assertEquals( 13003, Gui.valor( "SELECT CODPLANOPAG FROM FNPAGAR WHERE CODEMP=1 AND CODPAG=13040" ) );
		Gui.executa( tela::dispose );
	}

	private static void escolhe( JComboBox< ? > cb, String inicio ) throws Exception {

		Gui.executa( () -> {
			for ( int i = 0; i < cb.getItemCount(); i++ ) {
				if ( cb.getItemAt( i ).toString().startsWith( inicio ) ) {
					cb.setSelectedIndex( i );
				}
			}
		} );
	}
}
