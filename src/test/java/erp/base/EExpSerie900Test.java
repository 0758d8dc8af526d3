package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import erp.Gui;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Manutenção › Ferramentas › Exportar para o Série 900: writes saldo.txt with the products whose
 * price changed in the period, then runs atug930.bat, a program this machine lacks.
 */
class EExpSerie900Test {

	@Test
	void exportaOsPrecosAlteradosNoPeriodo() throws Exception {

		DadosProdutos.base();
		DadosProdutos.produto( 14071, "P", 10, 4 );
		DadosProdutos.produto( 14072, "P", 12.5, 5 );
		DadosProdutos.produto( 14073, "P", 9, 3 );
		// All three prices changed on 10 Jan 2001, so February finds nothing and January finds
		// them.
		Gui.sql( "UPDATE EQPRODUTO SET DTALTPRCPROD=? WHERE CODPROD BETWEEN 14071 AND 14073", java.sql.Date.valueOf( "2001-01-10" ) );
		// The inactive 14073 is left out of the file, hence 2 lines.
		Gui.sql( "UPDATE EQPRODUTO SET ATIVOPROD='N' WHERE CODPROD=14073" );
		// The tax code 14 and rate 18 of class 14001 show up in the line as ";14;" and "18.00".
		Gui.sql( "UPDATE LFCLFISCAL SET CODTRATTRIB='14', ALIQFISC=18 WHERE CODEMP=1 AND CODFILIAL=1 AND CODFISC='14001'" );
		File saldo = new File( "saldo.txt" );
		// Deleted first, so its absence below proves this run wrote nothing.
		saldo.delete();
		try {
			EExpSerie900 dl = Gui.abre( EExpSerie900.class, "Manutenção", "Ferramentas", "Exportar para o Série 900" );
			Gui.digita( dl, "txtDataini", "01/02/2001" );
			Gui.digita( dl, "txtDatafin", "28/02/2001" );
			Gui.clica( Gui.campo( dl, "btProcessar" ) );
			Gui.responde( "Sim" );
			assertEquals( "Não ha produtos a exportar!", Gui.responde( "OK" ) );
			// atug930.bat does not exist here, so this message follows every run.
			assertEquals( "Não possível executar o programa!\nContacte a assistencia!", Gui.responde( "OK" ) );
			assertTrue( !saldo.exists() );
			Gui.executa( dl::dispose );

			dl = Gui.abre( EExpSerie900.class, "Manutenção", "Ferramentas", "Exportar para o Série 900" );
			Gui.digita( dl, "txtDataini", "01/01/2001" );
			Gui.digita( dl, "txtDatafin", "31/01/2001" );
			Gui.clica( Gui.campo( dl, "btProcessar" ) );
			Gui.responde( "Sim" );
			assertEquals( "Não possível executar o programa!\nContacte a assistencia!", Gui.responde( "OK" ) );
			assertEquals( "Atualização finalizada com sucesso!", DadosProdutos.status( dl, "Atualização" ) );
			List< String > linhas = Files.readAllLines( saldo.toPath() );
			assertEquals( 2, linhas.size() );
			// Fixed-width fields: code 14071 becomes "00014071", price 10 becomes "00010.00", the
			// description is padded to 40.
			assertEquals( "00014071;00010.00;" + String.format( "%-40s", "Produto 14071" ) + ";000000010.000;000004.00000;14001   ;"
					+ String.format( "%-16s;%-19s;%-19s;14;%40s;%-14s;;18.00;  ;", "R14071", "F14071", "78914071", "", "14001" ), linhas.get( 0 ) );
			assertTrue( linhas.get( 1 ).startsWith( "00014072;00012.50;Produto 14072" ), linhas.get( 1 ) );
			Gui.executa( dl::dispose );
		}
		finally {
			// Removed even when an assertion fails.
			saldo.delete();
		}
	}
}
