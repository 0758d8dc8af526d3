/*
 * Builds inventory rows for two products on 16/04/2044, one more on the next day and one in branch
 * 2. It then checks that the report asks for the date and prints, per branch, the item count,
 * quantity and value, with a total.
 */
package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import erp.Gui;

import java.sql.Date;

import org.junit.jupiter.api.Test;

/** Estoque > Inventários > Inventários gerados > Relatório de totais por filial: items, quantity and value of the date's inventory per branch. */
class FRInvFiliaisTest {

	@Test
	void totalizaOInventarioPorFilialEPedeAData() throws Exception {

		DadosEstoque.base();
		DadosEstoque.produto( 4001, "P", 0, 2 );
		DadosEstoque.produto( 4002, "P", 0, 3 );
		DadosEstoque.inventario( 4001, 4001, "2044-04-16", 5, 2 );
		DadosEstoque.inventario( 4002, 4002, "2044-04-16", 6, 3 );
		// A row dated the next day, which must stay out of the totals.
		DadosEstoque.inventario( 4003, 4002, "2044-04-17", 100, 3 );
		// A branch 2 row of 4 units at 2.5, entered directly.
		Gui.sql( "INSERT INTO EQINVPROD (CODEMP, CODFILIAL, CODINVPROD, CODEMPPD, CODFILIALPD, CODPROD, DATAINVP, QTDINVP, PRECOINVP) "
				+ "VALUES (1, 2, 4004, 1, 1, 4001, ?, 4, 2.5)", Date.valueOf( "2044-04-16" ) );
		FRInvFiliais tela = Gui.abre( FRInvFiliais.class, "Estoque", "Inventários", "Inventários gerados", "Relatório de totais por filial" );

		// An empty date gets a message instead of a preview.
		Gui.digita( tela, "txtDataInv", "" );
		Gui.clica( tela.btPrevimp );
		assertEquals( "Informe a data do inventário!", Gui.responde( "OK" ) );

		Gui.digita( tela, "txtDataInv", "16/04/2044" );
		Gui.clica( tela.btPrevimp );
		String texto = Gui.previa();
		// Branch 1 on 16/04 has 2 items, 5 + 6 = 11 units and 5×2 + 6×3 = 28; branch 2 has 4×2.5 =
		// 10, for totals of 3, 15 and 38.
		assertTrue( texto.matches( "(?s).*\\| 1 - Filial Exemplo +2 +11,00 +28,00 +\\|.*" ), texto );
		assertTrue( texto.matches( "(?s).*\\| 2 -  +1 +4,00 +10,00 +\\|.*\\| Total +3 +15,00 +38,00 +\\|.*" ), texto );
		Gui.executa( tela::dispose );
	}
}
