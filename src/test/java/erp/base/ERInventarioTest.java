/*
 * Seeds two products with dated entries and exits and sets a FIFO cost on one entry, then checks
 * that the inventory register asks for a date. For 10 March it checks the quantity summed from the
 * movements up to that date, the unit cost and the value, first with the default cost and then
 * with the FIFO option.
 */
package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import erp.Gui;

import org.freedom.componentes.JRadioGroup;
import org.junit.jupiter.api.Test;

/**
 * Estoque > Inventários > Inventários pelo movimento > Registro de Inventário: each product's stock on
 * the date summed from the movements, valued at the last average (or FIFO) cost up to the date.
 */
class ERInventarioTest {

	@Test
	void listaOEstoqueDaDataComOCustoEPedeAData() throws Exception {

		DadosEstoque.base();
		DadosEstoque.produto( 4001, "P", 0, 1 );
		DadosEstoque.produto( 4002, "P", 0, 1 );
		DadosEstoque.movimento( 4001, 4001, 4001, "2026-03-01", "E", 10, 2 );
		// The 5 March exit carries the cost 2.2, the last one up to 10 March.
		DadosEstoque.movimento( 4002, 4001, 4001, "2026-03-05", "S", 3, 2.2 );
		DadosEstoque.movimento( 4003, 4001, 4001, "2026-03-20", "E", 5, 3 );
		DadosEstoque.movimento( 4004, 4002, 4001, "2026-03-02", "E", 4, 1 );
		DadosEstoque.movimento( 4005, 4002, 4001, "2026-03-03", "S", 4, 1 );
		// Movement 4001 gets a FIFO cost of 1.5, used once the cost option is P.
		Gui.sql( "UPDATE EQMOVPROD SET CUSTOPEPSMOVPROD=1.5 WHERE CODEMP=1 AND CODMOVPROD=4001" );
		ERInventario tela = Gui.abre( ERInventario.class, "Estoque", "Inventários", "Inventários pelo movimento", "Registro de Inventário" );

		Gui.digita( tela, "txtData", "" );
		Gui.clica( tela.btPrevimp );
		// An empty date stops the report with this message.
		assertEquals( "Informe a data!", Gui.responde( "OK" ) );

		Gui.digita( tela, "txtData", "10/03/2026" );
		Gui.digita( tela, "txtCodAlmox", "4001" );
		Gui.clica( tela.btPrevimp );
		String texto = Gui.previa();
		// Up to 10 March product 4001 has 10 in − 3 out = 7, valued at 2,20 as 15,40; the 20 March
		// entry is left out.
		assertTrue( texto.matches( "(?s).*\\| 4001 +EST2 PRODUTO 4001 +4001 +7,00 +2,20 +15,40 +\\|.*\\| Total +15,40 +\\|.*" ), texto );
		// Product 4002 entered 4 and left 4 before the date, so its zero balance is not listed.
		assertFalse( texto.contains( "EST2 PRODUTO 4002" ), texto );

		JRadioGroup< ?, ? > rgCusto = Gui.campo( tela, "rgCusto" );
		Gui.executa( () -> rgCusto.setVlrString( "P" ) );
		Gui.clica( tela.btPrevimp );
		texto = Gui.previa();
		// With P the report is headed CUSTO PEPS and values the 7 units at 1,50, giving 10,50.
		assertTrue( texto.matches( "(?s).*CUSTO PEPS.*\\| 4001 +EST2 PRODUTO 4001 +4001 +7,00 +1,50 +10,50 +\\|.*" ), texto );
		Gui.executa( tela::dispose );
	}
}
