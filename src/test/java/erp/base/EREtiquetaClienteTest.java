package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;

import erp.Gui;

import javax.swing.JButton;

import org.freedom.componentes.JComboBoxPad;
import org.freedom.componentes.Tabela;
import org.junit.jupiter.api.Test;

/** Vendas › Clientes › Etiquetas de clientes: labels of the clients listed, as many as asked, one per label or per sheet row of three. */
class EREtiquetaClienteTest {

	@Test
	void imprimeAsEtiquetasNaQuantidadePedida() throws Exception {

		Gui.sql( "DELETE FROM VDCLIENTE WHERE CODCLI BETWEEN 10181 AND 10182" );
		for ( int c = 10181; c <= 10182; c++ ) {
			Gui.sql( "INSERT INTO VDCLIENTE (CODEMP, CODFILIAL, CODCLI, RAZCLI, NOMECLI, ATIVOCLI, ENDCLI, NUMCLI, BAIRCLI, CEPCLI, CIDCLI, UFCLI) "
					+ "VALUES (1, 1, ?, ?, ?, 'S', 'Rua das Etiquetas', ?, 'Centro', '01001000', 'São Paulo', 'SP')", c, "Etiqueta " + c, "Etiq " + c, c - 10100 );
		}
		EREtiquetaCliente tela = Gui.abre( EREtiquetaCliente.class, "Vendas", "Clientes", "Etiquetas de clientes" );
		Tabela tab = Gui.campo( tela, "tabGrid" );
		JButton btExecuta = Gui.campo( tela, "btExecuta" );
		// Excluir with no row selected only shows a message.
		Gui.clica( Gui.campo( tela, "btExcluir" ) );
		assertEquals( "Selecione uma linha na lista!", Gui.responde( "OK" ) );

		adiciona( tela, btExecuta, "10181", "1" );
		adiciona( tela, btExecuta, "10182", "1" );
		// Adding 10181 again adds to its row, giving 1 + 2 = 3, so the table keeps 2 rows.
		adiciona( tela, btExecuta, "10181", "2" );
		assertEquals( 2, tab.getNumLinhas() );
		assertEquals( "10181 Etiq 10181 3", tab.getValor( 0, 0 ) + " " + tab.getValor( 0, 1 ) + " " + tab.getValor( 0, 2 ) );

		Gui.clica( Gui.campo( tela, "btPrevimp" ) );
		String texto = Gui.relatorio();
		// split(...).length − 1 counts occurrences only while the text does not end with the
		// searched string, because trailing empty strings are dropped. Here 3 + 1 = 4 labels.
		assertEquals( 4, texto.split( "Rua das Etiquetas" ).length - 1, texto );
		assertEquals( 3, texto.split( "Etiqueta 10181" ).length - 1, texto );
		assertEquals( 1, texto.split( "Etiqueta 10182" ).length - 1, texto );
		assertEquals( true, texto.contains( "Rua das Etiquetas, 81|Centro|CEP 01001000  São Paulo - SP|" ), texto );

		// Model M2 prints rows of three alike: the 3 labels of 10181 make one row, the 1 of 10182 none.
		JComboBoxPad cbEtiquetas = Gui.campo( tela, "cbEtiquetas" );
		// In model 2 the single 10182 label cannot fill a row of three, so it prints none.
		Gui.executa( () -> cbEtiquetas.setVlrInteger( 2 ) );
		Gui.clica( Gui.campo( tela, "btPrevimp" ) );
		texto = Gui.relatorio();
		assertEquals( 3, texto.split( "Etiqueta 10181" ).length - 1, texto );
		assertEquals( 0, texto.split( "Etiqueta 10182" ).length - 1, texto );
		Gui.executa( tela::dispose );
	}

	/** Types the client (its quantity becomes 1), the quantity, and clicks Executar. */
	private static void adiciona( EREtiquetaCliente tela, JButton btExecuta, String codCli, String qtd ) throws Exception {

		Gui.digita( tela, "txtCodCli", codCli );
		Gui.digita( tela, "txtQtdPod", qtd );
		Gui.executa( btExecuta::doClick );
	}
}
