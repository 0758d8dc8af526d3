package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;

import erp.Gui;
import erp.telas.Aplicativo;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** The sales screen as ECopiaVenda opens it: imports an order's items into the copied sale through DLSelDocImp. */
class EVendaNFeNFCeTest {

	@Test
	void importaOsItensDoPedidoNaVenda() throws Exception {

		Gui.sql( "DELETE FROM VDVENDAPED WHERE CODPED=10031" );
		Gui.sql( "DELETE FROM VDITPEDIDO WHERE CODPED=10031" );
		Gui.sql( "DELETE FROM VDPEDIDO WHERE CODPED=10031" );
		Gui.sql( "DELETE FROM VDVENDA WHERE CODVENDA=10031" );
		Gui.sql( "INSERT INTO VDVENDA (CODEMP, CODFILIAL, TIPOVENDA, CODVENDA, CODCLI, STATUSVENDA) VALUES (1, 1, 'V', 10031, 10031, 'V1')" );
		Gui.sql( "INSERT INTO VDPEDIDO (CODEMP, CODFILIAL, CODPED, CODCLI) VALUES (1, 1, 10031, 10031)" );
		for ( int it = 1; it <= 2; it++ ) {
			Gui.sql( "INSERT INTO VDITPEDIDO (CODEMP, CODFILIAL, CODPED, CODITPED, CODEMPPD, CODFILIALPD, CODPROD, QTDITPED, PRECOITPED, VLRDESCITPED) "
					+ "VALUES (1, 1, 10031, ?, 1, 1, 10031, 2, 7.5, ?)", it, it - 1 );
		}
		ECopiaVenda copia = Gui.abre( ECopiaVenda.class, "Vendas", "Vendas", "Cópia de venda" );
		Gui.digita( copia, "txtCodVenda", "10031" );
		Gui.clica( Gui.campo( copia, "btCopiar" ) );
		Gui.responde( "Sim" );
		Gui.responde( "Sim" );
		Gui.espera();
		int nova = ( (Number) Gui.valor( "SELECT MAX(CODVENDA) FROM VDVENDA WHERE TIPOVENDA='V'" ) ).intValue();
		EVendaNFeNFCe tela = (EVendaNFeNFCe) Aplicativo.telaPrincipal.getTela( EVendaNFeNFCe.class.getName() );
		try {
			JButton btImportar = Gui.campo( tela, "btImportar" );
			importa( btImportar, "10099" );
			assertEquals( "Nenhum item encontrado do pedido 10099!", Gui.responde( "OK" ) );

			importa( btImportar, "10031" );
			assertEquals( "2 item(ns) importado(s) do pedido 10031.", Gui.responde( "OK" ) );
			Gui.espera();
			assertEquals( 2, ( (Number) Gui.valor( "SELECT COUNT(*) FROM VDVENDAPED WHERE CODPED=10031 AND CODVENDA=?", nova ) ).intValue() );
			assertEquals( "29.00", Gui.valor( "SELECT CAST(SUM(VLRLIQITVENDA) AS VARCHAR(20)) FROM VDITVENDA WHERE TIPOVENDA='V' AND CODVENDA=?", nova ) );
		}
		finally {
			Gui.sql( "DELETE FROM VDVENDAPED WHERE CODVENDA=?", nova );
			Gui.sql( "DELETE FROM VDITVENDA WHERE TIPOVENDA='V' AND CODVENDA=?", nova );
			Gui.sql( "DELETE FROM VDVENDA WHERE TIPOVENDA='V' AND CODVENDA=?", nova );
		}
		Gui.executa( tela::dispose );
		Gui.executa( copia::dispose );
	}

	/** Importar: chooses "Pedido" in DLSelDocImp and types the order code in the question that follows. */
	private static void importa( JButton btImportar, String codPed ) throws Exception {

		Gui.clica( btImportar );
		DLSelDocImp dl = Gui.janela( DLSelDocImp.class );
		Gui.clica( Gui.campo( dl, "btImportaPed" ) );
		JTextField txt = null;
		for ( long fim = System.currentTimeMillis() + 15000; txt == null && System.currentTimeMillis() < fim; Thread.sleep( 50 ) ) {
			for ( Window w : Window.getWindows() ) {
				if ( w instanceof JDialog && w.isShowing() ) {
					txt = texto( w );
				}
			}
		}
		JTextField resposta = txt;
		SwingUtilities.invokeAndWait( () -> resposta.setText( codPed ) );
		Gui.responde( "OK" );
	}

	private static JTextField texto( Container c ) {

		for ( Component f : c.getComponents() ) {
			if ( f instanceof JTextField ) {
				return (JTextField) f;
			}
			if ( f instanceof Container && texto( (Container) f ) != null ) {
				return texto( (Container) f );
			}
		}
		return null;
	}
}
