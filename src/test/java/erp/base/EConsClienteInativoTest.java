/*
 * Seeds four "ZZ Inativo" clients, of which 10174 is inactive. It adds a sale for 10172 dated
 * yesterday and an order for 10173 dated sixty days ago, then searches by name. With the default
 * type, 10172 is left out because of its recent sale, while 10173 shows 60 days and 35,00. Option
 * S lists 10172 as well, and searching the code of the inactive client yields no rows. codigos
 * joins the first column of every row for short comparisons.
 */
package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;

import erp.Gui;

import java.sql.Date;
import java.time.LocalDate;

import javax.swing.JButton;

import org.freedom.componentes.JRadioGroup;
import org.freedom.componentes.Tabela;
import org.junit.jupiter.api.Test;

/** Vendas › Clientes › Clientes inativos: the active clients with no sale, order or service order for the days given. */
class EConsClienteInativoTest {

	@Test
	void listaOsClientesSemMovimentoNosDias() throws Exception {

		// The sale and the order are removed before the clients they refer to.
		Gui.sql( "DELETE FROM VDVENDA WHERE CODVENDA=10172" );
		Gui.sql( "DELETE FROM VDPEDIDO WHERE CODPED=10173" );
		Gui.sql( "DELETE FROM VDCLIENTE WHERE CODCLI BETWEEN 10171 AND 10174" );
		for ( int c = 10171; c <= 10174; c++ ) {
			Gui.sql( "INSERT INTO VDCLIENTE (CODEMP, CODFILIAL, CODCLI, RAZCLI, ATIVOCLI, DATACLI) VALUES (1, 1, ?, ?, ?, '2025-01-01')", c, "ZZ Inativo " + c,
					c == 10174 ? "N" : "S" );
		}
		Gui.sql( "INSERT INTO VDVENDA (CODEMP, CODFILIAL, TIPOVENDA, CODVENDA, CODEMPCL, CODFILIALCL, CODCLI, DTEMITVENDA, VLRLIQVENDA) VALUES (1, 1, 'V', 10172, 1, 1, 10172, ?, 80)",
				Date.valueOf( LocalDate.now().minusDays( 1 ) ) );
		Gui.sql( "INSERT INTO VDPEDIDO (CODEMP, CODFILIAL, CODPED, CODEMPCL, CODFILIALCL, CODCLI, DTEMITPED, VLRLIQPED) VALUES (1, 1, 10173, 1, 1, 10173, ?, 35)",
				Date.valueOf( LocalDate.now().minusDays( 60 ) ) );
		EConsClienteInativo tela = Gui.abre( EConsClienteInativo.class, "Vendas", "Clientes", "Clientes inativos" );
		Tabela tab = Gui.campo( tela, "tbCliente" );
		JButton btPesquisar = Gui.campo( tela, "btPesquisar" );
		Gui.digita( tela, "txtRazCli", "ZZ Inativo" );
		Gui.executa( btPesquisar::doClick );
		assertEquals( "10171 10173", codigos( tab ) );
		// Row 1 is client 10173. Column 4 shows the days since its order, and column 5 the order
		// value in Brazilian number format.
		assertEquals( "60", tab.getValor( 1, 4 ).toString().trim() );
		assertEquals( "35,00", tab.getValor( 1, 5 ).toString().trim() );

		JRadioGroup< ?, ? > rgTipo = Gui.campo( tela, "rgTipoCliente" );
		Gui.executa( () -> rgTipo.setVlrString( "S" ) );
		Gui.executa( btPesquisar::doClick );
		// Option S adds 10172, which was left out before because of its sale one day ago.
		assertEquals( "10171 10172 10173", codigos( tab ) );

		Gui.digita( tela, "txtCodCli", "10174" );
		Gui.executa( btPesquisar::doClick );
		// Client 10174 has ATIVOCLI N, so searching its code lists nothing.
		assertEquals( "", codigos( tab ) );
		Gui.executa( tela::dispose );
	}

	/**
	 * Returns the trimmed codes from column 0, separated by single spaces. Gives an empty string
	 * for an empty grid.
	 */
	private static String codigos( Tabela tab ) {

		StringBuilder sb = new StringBuilder();
		for ( int i = 0; i < tab.getNumLinhas(); i++ ) {
			sb.append( i > 0 ? " " : "" ).append( tab.getValor( i, 0 ).toString().trim() );
		}
		return sb.toString();
	}
}
