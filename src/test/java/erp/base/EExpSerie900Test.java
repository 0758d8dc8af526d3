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
 * price changed in the period, then runs atug930.bat, a program this machine lacks; with no file
 * written, it is not run.
 */
class EExpSerie900Test {

	@Test
	void exportaOsPrecosAlteradosNoPeriodo() throws Exception {

		DadosProdutos.base();
		DadosProdutos.produto( 14071, "P", 10, 4 );
		DadosProdutos.produto( 14072, "P", 12.5, 5 );
		DadosProdutos.produto( 14073, "P", 9, 3 );
		Gui.sql( "UPDATE EQPRODUTO SET DTALTPRCPROD=? WHERE CODPROD BETWEEN 14071 AND 14073", java.sql.Date.valueOf( "2001-01-10" ) );
		Gui.sql( "UPDATE EQPRODUTO SET ATIVOPROD='N' WHERE CODPROD=14073" );
		Gui.sql( "UPDATE LFCLFISCAL SET CODTRATTRIB='14', ALIQFISC=18 WHERE CODEMP=1 AND CODFILIAL=1 AND CODFISC='14001'" );
		File saldo = new File( "saldo.txt" );
		saldo.delete();
		try {
			EExpSerie900 dl = processa( "01/02/2001", "28/02/2001" );
			assertEquals( "Não ha produtos a exportar!", Gui.responde( "OK" ) );
			// Nothing exported: no success and no update program.
			assertEquals( "Aguardando...", DadosProdutos.status( dl, "Aguardando" ) );
			assertTrue( !saldo.exists() );
			Gui.executa( dl::dispose );

			// A file that can't be written is an error, and the update program is not run either.
			saldo.mkdir();
			dl = processa( "01/01/2001", "31/01/2001" );
			assertTrue( Gui.responde( "OK" ).startsWith( "Erro ao exportar saldos dos produtos!" ) );
			assertEquals( "Aguardando...", DadosProdutos.status( dl, "Aguardando" ) );
			Gui.executa( dl::dispose );
			saldo.delete();

			dl = processa( "01/01/2001", "31/01/2001" );
			assertEquals( "Não possível executar o programa!\nContacte a assistencia!", Gui.responde( "OK" ) );
			assertEquals( "Atualização finalizada com sucesso!", DadosProdutos.status( dl, "Atualização" ) );
			List< String > linhas = Files.readAllLines( saldo.toPath() );
			assertEquals( 2, linhas.size() );
			assertEquals( "00014071;00010.00;" + String.format( "%-40s", "Produto 14071" ) + ";000000010.000;000004.00000;14001   ;"
					+ String.format( "%-16s;%-19s;%-19s;14;%40s;%-14s;;18.00;  ;", "R14071", "F14071", "78914071", "", "14001" ), linhas.get( 0 ) );
			assertTrue( linhas.get( 1 ).startsWith( "00014072;00012.50;Produto 14072" ), linhas.get( 1 ) );
			Gui.executa( dl::dispose );
		}
		finally {
			saldo.delete();
		}
	}

	/** Opens the screen, asks for the period's export and confirms it. */
	private static EExpSerie900 processa( String ini, String fim ) throws Exception {

		EExpSerie900 dl = Gui.abre( EExpSerie900.class, "Manutenção", "Ferramentas", "Exportar para o Série 900" );
		Gui.digita( dl, "txtDataini", ini );
		Gui.digita( dl, "txtDatafin", fim );
		Gui.clica( Gui.campo( dl, "btProcessar" ) );
		Gui.responde( "Sim" );
		return dl;
	}
}
