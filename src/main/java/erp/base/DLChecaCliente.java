/*
 * Dialog holding a two-column table of client code and company name, widths 70 and 290, inside a
 * scroll pane; the table is public so that callers fill its rows.
 */
package erp.base;

import erp.telas.DLRelatorio;

import java.awt.BorderLayout;

import javax.swing.JScrollPane;

import org.freedom.componentes.JPanelPad;
import org.freedom.componentes.Tabela;

public class DLChecaCliente extends DLRelatorio {

	private static final long serialVersionUID = 1L;
	
	public Tabela tab = new Tabela();
	private JScrollPane spnTab = new JScrollPane(tab);
	private JPanelPad pnCliente = new JPanelPad(JPanelPad.TP_JPANEL, new BorderLayout());
	
	public DLChecaCliente(String sTitulo) {
		super();
		setTitulo(sTitulo);
		setAtribos(400,420);
		c.add(pnCliente,BorderLayout.CENTER);
		pnCliente.add(spnTab, BorderLayout.CENTER);
		
		tab.adicColuna("Código");
		tab.adicColuna("Razão Social do Cliente");
		tab.setTamColuna(70,0);
		tab.setTamColuna(290, 1);		
	}
	
	public void imprimir(boolean bVisualizar) {
		if (bVisualizar) {
			System.out.println("imprimiu");
		}
		
	}
	

}
