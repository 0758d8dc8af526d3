/*
 * Seeds a payable title with two parcels through DadosPagar, changes the second by SQL, lists it
 * on the batch payment screen and reads the audit label as each row is selected. With no row
 * chosen the label is blank; the first parcel shows only who entered it and when, and the changed
 * second parcel adds who changed it and when.
 */
package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import erp.Gui;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import javax.swing.JLabel;

import org.freedom.componentes.Tabela;
import org.junit.jupiter.api.Test;

/** Financeiro > Pagamentos em lote: who entered and who last changed the selected parcel, and when (AuditoriaParcela). */
class AuditoriaParcelaTest {

	@Test
	void mostraQuemIncluiuEQuemAlterouAParcelaSelecionada() throws Exception {

		DadosPagar.limpa();
		DadosPagar.titulo( 13050, 13001, "2030-03-05", "10.00", "2030-03-06", "20.00" );
		// This UPDATE is what gives parcel 2 the "Alterada por" part that the last assertion
		// expects.
		Gui.sql( "UPDATE FNITPAGAR SET OBSITPAG='CONFERIDA' WHERE CODEMP=1 AND CODPAG=13050 AND NPARCPAG=2" );
		EPagamentoLote tela = EPagamentoLoteTest.lista( 13001 );
		Tabela tab = Gui.campo( tela, "tab" );
		JLabel lbAuditoria = Gui.campo( tela, "lbAuditoria" );
		// The date is built in the label's dd/MM/yyyy format; the time is matched by a pattern
		// because it depends on when the rows were written.
		String hoje = LocalDate.now().format( DateTimeFormatter.ofPattern( "dd/MM/yyyy" ) );

		assertEquals( "", lbAuditoria.getText().trim() );
		// executa selects the row on the event thread and waits for that step to end, so the label
		// is read only after the selection has run.
		Gui.executa( () -> tab.setLinhaSel( 0 ) );
		assertTrue( lbAuditoria.getText().matches( "<html>Incluída por SYSDBA<br>em " + hoje + " \\d\\d:\\d\\d:\\d\\d</html>" ), lbAuditoria.getText() );
		Gui.executa( () -> tab.setLinhaSel( 1 ) );
		assertTrue( lbAuditoria.getText().matches( "<html>Incluída por SYSDBA<br>em " + hoje + " [0-9:]{8}<br><br>Alterada por SYSDBA<br>em " + hoje + " [0-9:]{8}</html>" ),
				lbAuditoria.getText() );
		Gui.executa( tela::dispose );
	}
}
