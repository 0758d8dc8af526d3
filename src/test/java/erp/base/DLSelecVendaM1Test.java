package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import erp.Gui;

import org.freedom.componentes.JTextFieldPad;
import org.junit.jupiter.api.Test;

/**
 * Estoque › Reclassificação de produto, "NFe Entrada": DLSelecVendaM1 picks the stock-out sale whose item 1
 * gives the entry's quantities and whose document and key go into the entry's notes. The screen's settings
 * (SGPREFERE6/7) are set for the test and put back after it.
 */
class DLSelecVendaM1Test {

	private static final String PREFS6 = "CODFILIALFR, CODFOR, CODFILIALPG, CODPLANOPAG, CODFILIALTM1, CODTIPOMOV1, CODFILIALSE, CODDOCFISC, SERIE";

	private static final String PREFS7 = "CODFILIALCL, CODCLI, CODFILIALTM2, CODTIPOMOV2, CODFILIALTM3, CODTIPOMOV3, CODPROD";

	private static final String CHAVE = "35260112345678000195550010000055011000055010";

	@Test
	void geraAEntradaPelaVendaEscolhida() throws Exception {

		apagaEntradas();
		Gui.sql( "DELETE FROM EQITRECLASPROD WHERE CODPROD=10201" );
		Gui.sql( "DELETE FROM VDITVENDA WHERE CODVENDA=10201" );
		Gui.sql( "DELETE FROM VDVENDA WHERE CODVENDA=10201" );
		Gui.sql( "DELETE FROM EQPRODUTO WHERE CODPROD BETWEEN 10201 AND 10202" );
		Gui.sql( "DELETE FROM LFSERIE WHERE SERIE='V2R'" );
		Gui.sql( "INSERT INTO LFSERIE (CODEMP, CODFILIAL, SERIE, CODDOCFISC, DOCSERIE) VALUES (1, 1, 'V2R', '55', 100)" );
		Gui.sql( "INSERT INTO EQPRODUTO (CODEMP, CODFILIAL, CODPROD, DESCPROD, TIPOPROD, CVPROD, ATIVOPROD) VALUES (1, 1, 10201, 'Grão 10201', 'M', 'C', 'S')" );
		Gui.sql( "INSERT INTO EQPRODUTO (CODEMP, CODFILIAL, CODPROD, DESCPROD, TIPOPROD, CVPROD, ATIVOPROD) VALUES (1, 1, 10202, 'Grão tipo 1 10202', 'P', 'V', 'S')" );
		Gui.sql( "INSERT INTO EQITRECLASPROD (CODEMP, CODFILIAL, CODPROD, CODITRECLAS, CODEMPPD, CODFILIALPD, CODPRODRECLAS, FATORRECLAS) VALUES (1, 1, 10201, 1, 1, 1, 10202, 0.5)" );
		Gui.sql( "INSERT INTO VDVENDA (CODEMP, CODFILIAL, TIPOVENDA, CODVENDA, CODCLI, CODDOCFISC, SERIE, DOCVENDA, CHAVENFECTE, STATUSVENDA) "
				+ "VALUES (1, 1, 'V', 10201, 10201, '55', '1', 5501, ?, 'V3')", CHAVE );
		Gui.sql( "INSERT INTO VDITVENDA (CODEMP, CODFILIAL, TIPOVENDA, CODVENDA, CODITVENDA, CODEMPPD, CODFILIALPD, CODPROD, QTDITVENDA, PRECOITVENDA) "
				+ "VALUES (1, 1, 'V', 10201, 1, 1, 1, 10201, 40, 3)" );
		Object[] p6 = linha( "SGPREFERE6", PREFS6 );
		Object[] p7 = linha( "SGPREFERE7", PREFS7 );
		Gui.sql( "UPDATE SGPREFERE6 SET " + PREFS6.replace( ",", "=?," ) + "=? WHERE CODEMP=1 AND CODFILIAL=1", 1, 10201, 1, 10201, 1, 10201, 1, "55", "V2R" );
		Gui.sql( "UPDATE SGPREFERE7 SET " + PREFS7.replace( ",", "=?," ) + "=? WHERE CODEMP=1 AND CODFILIAL=1", 1, 10201, 1, 10202, 1, 10203, 10202 );
		try {
			EReclasProduto tela = Gui.abre( EReclasProduto.class, "Estoque", "Reclassificação de produto" );
			Gui.digita( tela, "txtCodProd", "10201" );
			Gui.executa( ( (JTextFieldPad) Gui.campo( tela, "txtCodProd" ) )::transferFocus );
			Gui.espera();

			// Cancelled: nothing is generated.
			Gui.clica( Gui.campo( tela, "btGerarNFeEntrada" ) );
			Gui.responde( "Sim" );
			Gui.clica( Gui.janela( DLSelecVendaM1.class ).btCancel );
			Gui.espera();
			assertEquals( 0, ( (Number) Gui.valor( "SELECT COUNT(*) FROM CPCOMPRA WHERE CODFOR=10201" ) ).intValue() );

			Gui.clica( Gui.campo( tela, "btGerarNFeEntrada" ) );
			Gui.responde( "Sim" );
			DLSelecVendaM1 dl = Gui.janela( DLSelecVendaM1.class );
			Gui.digita( dl, "txtCodVenda", "10201" );
			assertEquals( "5501 " + CHAVE, dl.getDocVenda() + " " + dl.getChaveNFe() );
			Gui.clica( dl.btOK );
			assertTrue( Gui.responde( "Não" ).startsWith( "Nova Entrada criada! Cód: " ) );
			assertTrue( ( (String) Gui.valor( "SELECT OBSCOMPRA FROM CPCOMPRA WHERE CODFOR=10201" ) ).endsWith( "SERIE V2R DOCTO 00005501 CHAVE DE ACESSO: " + CHAVE ) );
			assertEquals( "10202 20.00000 3.00000 1926", Gui.valor( "SELECT I.CODPROD||' '||I.QTDITCOMPRA||' '||I.PRECOITCOMPRA||' '||TRIM(I.CODNAT) FROM CPCOMPRA C "
					+ "JOIN CPITCOMPRA I ON I.CODEMP=C.CODEMP AND I.CODFILIAL=C.CODFILIAL AND I.CODCOMPRA=C.CODCOMPRA WHERE C.CODFOR=10201" ) );
			Gui.executa( tela::dispose );
		}
		finally {
			Gui.sql( "UPDATE SGPREFERE6 SET " + PREFS6.replace( ",", "=?," ) + "=? WHERE CODEMP=1 AND CODFILIAL=1", p6 );
			Gui.sql( "UPDATE SGPREFERE7 SET " + PREFS7.replace( ",", "=?," ) + "=? WHERE CODEMP=1 AND CODFILIAL=1", p7 );
			apagaEntradas();
		}
	}

	/** The entries the job numbered itself, found by the supplier 10201, with their stock movements. */
	private static void apagaEntradas() throws Exception {

		Gui.sql( "DELETE FROM EQMOVPROD WHERE CODPROD=10202" );
		Gui.sql( "DELETE FROM EQSALDOPROD WHERE CODPROD=10202" );
		Gui.sql( "DELETE FROM CPCOMPRAVENDAREF WHERE CODVENDAREF=10201" );
		Gui.sql( "DELETE FROM CPITCOMPRA I WHERE EXISTS (SELECT 1 FROM CPCOMPRA C WHERE C.CODEMP=I.CODEMP AND C.CODFILIAL=I.CODFILIAL AND C.CODCOMPRA=I.CODCOMPRA "
				+ "AND C.CODFOR=10201)" );
		Gui.sql( "DELETE FROM CPCOMPRA WHERE CODFOR=10201" );
	}

	/** The columns' values of the settings row. */
	private static Object[] linha( String tabela, String colunas ) throws Exception {

		String[] cols = colunas.split( ", " );
		Object[] valores = new Object[ cols.length ];
		for ( int i = 0; i < cols.length; i++ ) {
			valores[ i ] = Gui.valor( "SELECT " + cols[ i ] + " FROM " + tabela + " WHERE CODEMP=1 AND CODFILIAL=1" );
		}
		return valores;
	}
}
