/*
 * Sets up a product with production stock, points preference CODTIPOMOV10 at type 4001 when none
 * is set, and drives the warehouse transfer screen. It checks a same-warehouse refusal, then a
 * partial and a full transfer, each as an exit/entry pair in EQMOVPROD, and finally the balance
 * per warehouse.
 */
package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;

import erp.Gui;

import javax.swing.JButton;

import org.junit.jupiter.api.Test;

/**
 * Estoque > Troca de Almoxarifado: a quantity (or, left empty, the whole balance that production left)
 * passes from one warehouse to the other, as an exit followed by an entry of the transfer type.
 */
class ETrocaAlmoxTest {

	@Test
	void transfereParteEDepoisTudoEPedeAlmoxarifadosDiferentes() throws Exception {

		DadosEstoque.base();
		DadosEstoque.produto( 4001, "M", 0, 2 );
		DadosEstoque.producao( 4001, 4001, "E", 10 );
		// Remembers whether the preference was empty, so finally undoes only the change made here.
		boolean semTipoMov = Gui.valor( "SELECT CODTIPOMOV10 FROM SGPREFERE1 WHERE CODEMP=1 AND CODFILIAL=1" ) == null;
		Gui.sql( "UPDATE SGPREFERE1 SET CODTIPOMOV10=4001 WHERE CODEMP=1 AND CODFILIAL=1 AND CODTIPOMOV10 IS NULL" );
		try {
			ETrocaAlmox tela = Gui.abre( ETrocaAlmox.class, "Estoque", "Troca de Almoxarifado" );
			JButton btExec = Gui.campo( tela, "btExec" );
			Gui.digita( tela, "txtCodProd", "4001" );
			Gui.digita( tela, "txtCodAlmoxOrig", "4001" );
			Gui.digita( tela, "txtCodAlmoxDest", "4001" );
			Gui.clica( btExec );
			assertEquals( "O almoxarifado de destino deve ser diferente do de origem!", Gui.responde( "OK" ) );

			Gui.digita( tela, "txtCodAlmoxDest", "4002" );
			Gui.digita( tela, "txtData", "20/03/2026" );
			// The first pass moves 4 of the 10 units; the empty quantity then moves the remaining
			// 6, as the confirmation text shows.
			for ( String qtd : new String[] { "4", "" } ) {
				Object tipoMov = Gui.valor( "SELECT CODTIPOMOV10 FROM SGPREFERE1 WHERE CODEMP=1 AND CODFILIAL=1" );
				Gui.digita( tela, "txtQtd", qtd );
				Gui.clica( btExec );
				assertEquals( "Confirma a transferência de " + ( qtd.isEmpty() ? "6,00" : "4,00" ) + " do almoxarifado 4001 para o 4002?", Gui.responde( "Sim" ) );
				assertEquals( "Transferência realizada com sucesso!", Gui.responde( "OK" ) );
				// Selects only this pass's movements on that date by leaving out 4900 and 4901,
				// the codes the first pass was renumbered to.
				String novos = " WHERE CODEMP=1 AND CODPROD=4001 AND DTMOVPROD='2026-03-20' AND CODMOVPROD NOT IN (4900, 4901)";
				// The two new rows must be an exit from 4001 followed by an entry into 4002, both
				// of the preference's type, with consecutive codes (difference 1).
				assertEquals( "S 4001 " + tipoMov + "; E 4002 " + tipoMov + "; 1", Gui.valor( "SELECT LIST(TIPOMOVPROD||' '||CODALMOX||' '||CODTIPOMOV, '; ')||'; '"
						+ "||(MAX(CODMOVPROD)-MIN(CODMOVPROD)) FROM ( SELECT * FROM EQMOVPROD" + novos + " ORDER BY CODMOVPROD )" ) );
				// Moved into the range at once, as other tests number their movements in theirs.
				Gui.sql( "UPDATE EQMOVPROD SET CODMOVPROD=CODMOVPROD-(SELECT MIN(CODMOVPROD) FROM EQMOVPROD" + novos + ")+?" + novos, qtd.isEmpty() ? 4902 : 4900 );
			}
			// After moving 4 and then 6, the origin is empty and the destination holds all 10.
			assertEquals( "4001:0.00000; 4002:10.00000; ", Gui.valor( "SELECT LIST(CODALMOX||':'||SLDPROD, '; ')||'; ' FROM "
					+ "( SELECT * FROM EQSALDOPROD WHERE CODEMP=1 AND CODFILIAL=1 AND CODPROD=4001 ORDER BY CODALMOX )" ) );
			Gui.executa( tela::dispose );
		}
		finally {
			// Only a preference this test filled is cleared, and only while it still points at
			// 4001.
			if ( semTipoMov ) {
				Gui.sql( "UPDATE SGPREFERE1 SET CODTIPOMOV10=NULL WHERE CODEMP=1 AND CODFILIAL=1 AND CODTIPOMOV10=4001" );
			}
		}
	}
}
