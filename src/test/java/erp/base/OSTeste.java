package erp.base;

import br.com.torsalio.modulos.pad.EOrdServico;

import erp.Gui;
import erp.telas.Aplicativo;

/**
 * Rows of the service-order tests, codes 11000-11999: client 11001 (person, active), product 11001
 * (with NCM) and service 11002, plan 11001 (2 parcels), seller 11001, glasses 11001; and the orders.
 * Rows numbered by the program itself (copies, sales, receivables) are found by the client 11001.
 */
final class OSTeste {

	private OSTeste() {
	}

	/** Deletes the orders of the range and what the program made from them, then makes the base rows. */
	static void base() throws Exception {

		// Orders are found by client as well, because copies get numbers from the program.
		String osDoCliente = "SELECT CODOS FROM VDORDSERVICO WHERE CODCLI BETWEEN 11000 AND 11999";
		String vendas = "SELECT CODVENDA FROM VDVENDA WHERE CODCLI BETWEEN 11000 AND 11999";
		// VDVENDAOS goes first because it links orders to sales.
		Gui.sql( "DELETE FROM VDVENDAOS WHERE CODOS IN (" + osDoCliente + ") OR CODVENDA IN (" + vendas + ")" );
		Gui.sql( "DELETE FROM VDITVENDA WHERE CODVENDA IN (" + vendas + ")" );
		Gui.sql( "DELETE FROM VDVENDA WHERE CODCLI BETWEEN 11000 AND 11999" );
		Gui.sql( "DELETE FROM EQMOVPROD WHERE CODPROD BETWEEN 11000 AND 11999" );
		// Receivable items go before their receivables.
		Gui.sql( "DELETE FROM FNITRECEBER WHERE CODREC IN (SELECT CODREC FROM FNRECEBER WHERE CODCLI BETWEEN 11000 AND 11999)" );
		Gui.sql( "DELETE FROM FNRECEBEROS WHERE CODOS IN (" + osDoCliente + ")" );
		Gui.sql( "DELETE FROM FNRECEBER WHERE CODCLI BETWEEN 11000 AND 11999" );
		// These tables are matched both by the client's orders and by the code range.
		for ( String t : new String[] { "VDITORDSERVICO", "VDITORDSERVICOEXC", "VDORDSERVFORMPAG", "VDOSSTATUS" } ) {
			Gui.sql( "DELETE FROM " + t + " WHERE CODOS IN (" + osDoCliente + ") OR CODOS BETWEEN 11000 AND 11999" );
		}
		// The orders go last, once nothing refers to them.
		Gui.sql( "DELETE FROM VDORDSERVICO WHERE CODCLI BETWEEN 11000 AND 11999 OR CODOS BETWEEN 11000 AND 11999" );
		// UPDATE OR INSERT ... MATCHING makes reruns update the row instead of failing on the key.
		Gui.sql( "UPDATE OR INSERT INTO VDCLIENTE (CODEMP, CODFILIAL, CODCLI, RAZCLI, NOMECLI, ATIVOCLI, PESSOACLI) "
				+ "VALUES (1, 1, 11001, 'Cliente OS', 'Cliente OS', 'S', 'F') MATCHING (CODEMP, CODFILIAL, CODCLI)" );
		// Only the part 11001 carries an NCM; the service 11002 has none.
		Gui.sql( "UPDATE OR INSERT INTO EQPRODUTO (CODEMP, CODFILIAL, CODPROD, DESCPROD, TIPOPROD, CODFISC, PRECOBASEPROD, CVPROD, ATIVOPROD) "
				+ "VALUES (1, 1, 11001, 'Peça OS', 'P', '84713012', 50, 'V', 'S') MATCHING (CODEMP, CODFILIAL, CODPROD)" );
		Gui.sql( "UPDATE OR INSERT INTO EQPRODUTO (CODEMP, CODFILIAL, CODPROD, DESCPROD, TIPOPROD, PRECOBASEPROD, CVPROD, ATIVOPROD) "
				+ "VALUES (1, 1, 11002, 'Mão de obra OS', 'S', 30, 'V', 'S') MATCHING (CODEMP, CODFILIAL, CODPROD)" );
		// A two-parcel plan, so receivables come out as two items.
		Gui.sql( "UPDATE OR INSERT INTO FNPLANOPAG (CODEMP, CODFILIAL, CODPLANOPAG, DESCPLANOPAG, PARCPLANOPAG, ATIVOPLANOPAG, CVPLANOPAG, INDFORMAPAG) "
				+ "VALUES (1, 1, 11001, 'Plano OS 2x', 2, 'S', 'V', '1') MATCHING (CODEMP, CODFILIAL, CODPLANOPAG)" );
		Gui.sql( "UPDATE OR INSERT INTO VDVENDEDOR (CODEMP, CODFILIAL, CODVEND, NOMEVEND, ATIVOCOMIS) "
				+ "VALUES (1, 1, 11001, 'Vendedor OS', 'S') MATCHING (CODEMP, CODFILIAL, CODVEND)" );
		Gui.sql( "UPDATE OR INSERT INTO EQOCULOS (CODEMP, CODFILIAL, CODOCUL, DESCOCUL) VALUES (1, 1, 11001, 'Óculos OS') "
				+ "MATCHING (CODEMP, CODFILIAL, CODOCUL)" );
	}

	/** An order of client 11001 with that status, financial status and net value. */
	static void os( int codOS, String status, String statusFin, double vlrLiq ) throws Exception {

		// Gross and net value are both vlrLiq, since there is no discount.
		Gui.sql( "INSERT INTO VDORDSERVICO (CODEMP, CODFILIAL, CODOS, TIPOOS, DTOS, CODEMPCL, CODFILIALCL, CODCLI, CODEMPVD, CODFILIALVD, CODVEND, "
				+ "STATUSOS, STATUSFIN, BLOQOS, VLRPRODOS, VLRLIQOS) VALUES (1, 1, ?, 'O', CURRENT_DATE, 1, 1, 11001, 1, 1, 11001, ?, ?, 'N', ?, ?)",
				codOS, status, statusFin, vlrLiq, vlrLiq );
	}

	/** An item of the order: quantity x price, no discount. */
	static void item( int codOS, int codItOS, int codProd, double qtd, double preco ) throws Exception {

		// Gross and net are both qtd x preco, e.g. 2 x 30 = 60.
		Gui.sql( "INSERT INTO VDITORDSERVICO (CODEMP, CODFILIAL, CODOS, CODITOS, TIPOOS, CODEMPPD, CODFILIALPD, CODPROD, QTDITOS, PRECOITOS, "
				+ "PERCDESCITOS, VLRDESCITOS, VLRPRODITOS, VLRLIQITOS) VALUES (1, 1, ?, ?, 'O', 1, 1, ?, ?, ?, 0, 0, ?, ?)", codOS, codItOS, codProd,
				qtd, preco, qtd * preco, qtd * preco );
	}

	/** The service-order screen with the order loaded, opened as ECopiaOS opens it. */
	static EOrdServico abreOS( int codOS ) throws Exception {

		Gui.programa();
		// A one-element array lets the lambda hand the screen back.
		EOrdServico[] tela = new EOrdServico[ 1 ];
		// The screen is built and loaded inside Gui.executa.
		Gui.executa( () -> {
			tela[ 0 ] = new EOrdServico();
			Aplicativo.telaPrincipal.criatela( "Ordem de Serviço", tela[ 0 ], Aplicativo.con );
			tela[ 0 ].exec( codOS );
		} );
		return tela[ 0 ];
	}
}
