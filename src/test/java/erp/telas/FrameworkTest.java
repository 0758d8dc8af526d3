/*
 * Tests the framework layer under the screens. A brand dialog's field list inserts and posts a
 * record, and a second dialog loads it back by its key. Typed text fields parse decimals, dates
 * and empty input, and Funcoes formats currency, counts days between dates and checks CNPJ check
 * digits.
 */
package erp.telas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import erp.Gui;
import erp.base.DLMarca;
import erp.funcoes.Funcoes;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;

import org.freedom.componentes.JTextFieldPad;
import org.junit.jupiter.api.Test;

/** The framework parts that every job rests on. */
class FrameworkTest {

	@Test
	void listaCamposGravaECarregaORegistroPelaChave() throws Exception {

		Gui.sql( "DELETE FROM EQMARCA WHERE CODEMP=1 AND CODFILIAL=1 AND CODMARCA='TST'" );
		// A ReflectiveOperationException raised inside the block is rethrown wrapped in a
		// RuntimeException.
		Gui.executa( () -> {
			try {
				DLMarca dl = new DLMarca();
				dl.setConexao( Aplicativo.con );
				( (JTextFieldPad) Gui.campo( dl, "txtCodMarca" ) ).setVlrString( "TST" );
				( (JTextFieldPad) Gui.campo( dl, "txtDescMarca" ) ).setVlrString( "Marca de teste" );
				// insert(false) followed by post writes the typed code and description as a new
				// row.
				dl.lcCampos.insert( false );
				dl.lcCampos.post();
				dl.dispose();

				DLMarca outro = new DLMarca();
				outro.setConexao( Aplicativo.con );
				( (JTextFieldPad) Gui.campo( outro, "txtCodMarca" ) ).setVlrString( "TST" );
				// Only the key is typed here; carregaDados fills the description from the stored
				// row.
				outro.lcCampos.carregaDados();
				assertEquals( "Marca de teste", ( (JTextFieldPad) Gui.campo( outro, "txtDescMarca" ) ).getVlrString() );
				outro.dispose();
			}
			catch ( ReflectiveOperationException e ) {
				throw new RuntimeException( e );
			}
		} );
		// A plain query after the block also sees the row, outside both dialogs.
		assertEquals( "Marca de teste", Gui.valor( "SELECT DESCMARCA FROM EQMARCA WHERE CODEMP=1 AND CODFILIAL=1 AND CODMARCA='TST'" ) );
	}

	@Test
	void camposTipadosLeemOTextoDigitado() throws Exception {

		JTextFieldPad dec = new JTextFieldPad( JTextFieldPad.TP_DECIMAL, 15, 2 );
		// The dot is the thousands separator and the comma the decimal one, so 1.234,5 reads as
		// 1234.50 at scale 2.
		dec.setText( "1.234,5" );
		assertEquals( new BigDecimal( "1234.50" ), dec.getVlrBigDecimal() );
		JTextFieldPad data = new JTextFieldPad( JTextFieldPad.TP_DATE, 10, 0 );
		data.setText( "05/03/2026" );
		assertEquals( "2026-03-05", new SimpleDateFormat( "yyyy-MM-dd" ).format( data.getVlrDate() ) );
		// Empty text gives a null date, but the integer field gives 0 for empty text.
		data.setText( "" );
		assertNull( data.getVlrDate() );
		JTextFieldPad inteiro = new JTextFieldPad( JTextFieldPad.TP_INTEGER, 8, 0 );
		inteiro.setText( "" );
		assertEquals( 0, inteiro.getVlrInteger().intValue() );
	}

	@Test
	void funcoesConverteValoresEDatas() throws Exception {

		assertEquals( "1.234,50", Funcoes.strDecimalToStrCurrency( 2, "1234.5" ) );
		SimpleDateFormat df = new SimpleDateFormat( "dd/MM/yyyy" );
		// From 31/05 to 30/06 is 30 days.
		assertEquals( 30, Funcoes.dataDiff( df.parse( "31/05/2027" ), df.parse( "30/06/2027" ) ) );
		assertTrue( Funcoes.ValidaCNPJ( "11222333000181" ) );
		// Changing only the last check digit makes the CNPJ invalid.
		assertFalse( Funcoes.ValidaCNPJ( "11222333000182" ) );
	}
}
