package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import erp.Gui;

import javax.swing.JButton;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

/**
 * Serviços › Migrar OSs para vendas: each closed and paid order becomes an NFC-e sale with its
 * product items (services stay out), linked to the order; an open order stays.
 */
class EMigrarOSparaVendasTest {

	@Test
	void migraAsOSFechadasParaVendas() throws Exception {

		OSTeste.base();
		Gui.sql( "UPDATE OR INSERT INTO EQTIPOMOV (CODEMP, CODFILIAL, CODTIPOMOV, DESCTIPOMOV, CODEMPSE, CODFILIALSE, SERIE, CODDOCFISC, TIPOMOV) "
				+ "VALUES (1, 1, 11001, 'NFC-e OS', 1, 1, 'S11001', '65', 'VD') MATCHING (CODEMP, CODFILIAL, CODTIPOMOV)" );
		OSTeste.os( 11001, "OF", "P", 130 );
		OSTeste.item( 11001, 1, 11001, 2, 50 );
		OSTeste.item( 11001, 2, 11002, 1, 30 );
		OSTeste.os( 11002, "OF", "P", 50 );
		OSTeste.item( 11002, 1, 11001, 1, 50 );
		OSTeste.os( 11003, "OA", "P", 50 );
		OSTeste.item( 11003, 1, 11001, 1, 50 );
		// Closed but not paid: out of the preview and of the migration.
		OSTeste.os( 11004, "OF", "A", 50 );
		OSTeste.item( 11004, 1, 11001, 1, 50 );
		// The NFC-e movement type is a preference: set for the test, then put back.
		Object[] tmAnt = new Object[ 3 ];
		for ( int i = 0; i < 3; i++ ) {
			tmAnt[ i ] = Gui.valor( "SELECT " + new String[] { "CODEMPTM", "CODFILIALTM", "CODTIPOMOV" }[ i ] + " FROM SGPREFERE4 WHERE CODEMP=1 AND CODFILIAL=1" );
		}
		Gui.sql( "UPDATE SGPREFERE4 SET CODEMPTM=1, CODFILIALTM=1, CODTIPOMOV=11001 WHERE CODEMP=1 AND CODFILIAL=1" );
		try {
			EMigrarOSparaVendas tela = Gui.abre( EMigrarOSparaVendas.class, "Serviços", "Migrar OSs para vendas" );
			JButton btExecutar = Gui.campo( tela, "btExecutar" );

			Gui.digita( tela, "txtOsIni", "11001" );
			Gui.digita( tela, "txtOsFim", "11004" );
			assertEquals( "2", Gui.< JTextField >campo( tela, "txtQtdOS" ).getText().trim() );
			Gui.clica( btExecutar );
			assertTrue( Gui.responde( "Sim" ).startsWith( "Confirma a Migração de 2 Ordens de Serviço?" ) );
			assertEquals( "Migração concluida com sucesso!", Gui.responde( "OK" ) );
			Gui.espera();
			assertEquals( 2, ( (Number) Gui.valor( "SELECT COUNT(*) FROM VDVENDA WHERE CODCLI=11001 AND CODTIPOMOV=11001 AND SERIE='S11001'" ) ).intValue() );
			// OS:item:product of each sale item.
			assertEquals( "11001:1:11001 11002:1:11001", Gui.valor( "SELECT LIST(VO.CODOS || ':' || VO.CODITOS || ':' || I.CODPROD, ' ') FROM VDVENDAOS VO "
					+ "JOIN VDITVENDA I ON I.CODEMP=VO.CODEMP AND I.CODFILIAL=VO.CODFILIAL AND I.TIPOVENDA=VO.TIPOVENDA AND I.CODVENDA=VO.CODVENDA "
					+ "AND I.CODITVENDA=VO.CODITVENDA WHERE VO.CODOS BETWEEN 11001 AND 11004" ) );
			assertEquals( 150.0, ( (Number) Gui.valor( "SELECT SUM(VLRLIQVENDA) FROM VDVENDA WHERE CODCLI=11001" ) ).doubleValue() );

			// Nothing is left to migrate in the range.
			Gui.digita( tela, "txtOsIni", "11001" );
			Gui.digita( tela, "txtOsFim", "11003" );
			Gui.clica( btExecutar );
			assertEquals( "Não há NENHUMA Ordem de Serviço válida para ser migrada neste período/filtro.", Gui.responde( "OK" ) );
			Gui.executa( tela::dispose );
		}
		finally {
			Gui.sql( "UPDATE SGPREFERE4 SET CODEMPTM=?, CODFILIALTM=?, CODTIPOMOV=? WHERE CODEMP=1 AND CODFILIAL=1", tmAnt );
		}
	}
}
