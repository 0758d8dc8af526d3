/*
 * Seeds six counts in EQBALPROD for warehouse 14001 and processes March through EProcessaBalanco,
 * after a warehouse code is first rejected. It then checks which counts became EQINVPROD rows and
 * which were marked as processed.
 */
package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;

import erp.Gui;

import java.sql.Date;

import javax.swing.JButton;

import org.junit.jupiter.api.Test;

/** Estoque › Balanços › Processar Balanço: turns a warehouse's counts of the period into inventory rows. */
class EProcessaBalancoTest {

	@Test
	void levaAsContagensDoPeriodoAoInventario() throws Exception {

		DadosProdutos.base();
		DadosProdutos.produto( 14041, "P", 10, 4 );
		// A service ('S'); its count 14045 stays unprocessed.
		DadosProdutos.produto( 14042, "S", 10, 4 );
		// count, product, date, quantity, already processed
		Object[][] contagens = { { 14041, 14041, "2026-03-10", 5, null }, { 14042, 14041, "2026-03-11", 0, null }, { 14043, 14041, "2026-03-12", -1, null },
				{ 14044, 14041, "2026-03-12", 7, "I" }, { 14045, 14042, "2026-03-12", 3, null }, { 14046, 14041, "2026-04-01", 9, null } };
		// Only 14041 (quantity 5) and 14042 (quantity 0) get processed. Count 14043 is negative,
		// 14044 is already marked I, 14045 belongs to a service and 14046 is in April, which
		// leaves the 2 items reported below.
		for ( Object[] c : contagens ) {
			Gui.sql( "INSERT INTO EQBALPROD (CODEMP, CODFILIAL, CODBALPROD, CODEMPPD, CODFILIALPD, CODPROD, CODEMPAX, CODFILIALAX, CODALMOX, DATABALP, "
					+ "QTDBALP, REFPROD, PROC) VALUES (1, 1, ?, 1, 1, ?, 1, 1, 14001, ?, ?, 'R14041', ?)", c[ 0 ], c[ 1 ], Date.valueOf( (String) c[ 2 ] ), c[ 3 ],
					c[ 4 ] );
		}
		EProcessaBalanco tela = Gui.abre( EProcessaBalanco.class, "Estoque", "Balanços", "Processar Balanço" );

		// A code missing from EQALMOX is refused when leaving the field; Gui.digita with 'OK'
		// answers the message and gives its text.
		assertEquals( "Código não encontrado em EQALMOX!", Gui.digita( tela, "txtCodAlmox", "15999", "OK" ) );
		Gui.digita( tela, "txtCodAlmox", "14001" );
		Gui.digita( tela, "txtDataini", "01/03/2026" );
		Gui.digita( tela, "txtDatafim", "31/03/2026" );
		Gui.executa( ( (JButton) Gui.campo( tela, "btProcessar" ) )::doClick );
		// The 2 items are counts 14041 and 14042.
		assertEquals( "Balanço processado com sucesso! - Qtd.Itens: 2", DadosProdutos.status( tela, "Balanço processado" ) );

		// Row of count 14041: quantity and typed balance 5, current balance 0, price 4, movement
		// type 101, warehouse 14001, the reference, and EMMANUT N.
		assertEquals( "5.00000 5.00000 0.00000 4.00000 101 14001 R14041 N", Gui.valor( "SELECT QTDINVP||' '||SLDDIGINVP||' '||SLDATUALINVP||' '||PRECOINVP||' '||CODTIPOMOV"
				+ "||' '||CODALMOX||' '||REFPROD||' '||EMMANUT FROM EQINVPROD WHERE CODPROD=14041 AND DATAINVP='2026-03-10'" ) );
		assertEquals( 2, ( (Number) Gui.valor( "SELECT COUNT(*) FROM EQINVPROD WHERE CODPROD IN (14041, 14042)" ) ).intValue() );
		// Both processed counts are marked PROC = I.
		assertEquals( "I I", Gui.valor( "SELECT LIST(PROC, ' ') FROM EQBALPROD WHERE CODBALPROD IN (14041, 14042)" ) );
		// The negative, service and April counts keep a null PROC.
		assertEquals( 3, ( (Number) Gui.valor( "SELECT COUNT(*) FROM EQBALPROD WHERE CODBALPROD IN (14043, 14045, 14046) AND PROC IS NULL" ) ).intValue() );
		Gui.executa( tela::dispose );
	}
}
