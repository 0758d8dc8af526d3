/*
 * Offers three buttons for choosing which kind of document to import: budget, order or service
 * order. A click stores 1, 2 or 3 and closes the dialog, and the caller reads that code through
 * getSelecao once the dialog is gone.
 */
package erp.base;

import erp.telas.EEDialogo;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

import org.freedom.bmps.Icone;

public class DLSelDocImp extends EEDialogo implements ActionListener{

	private static final long serialVersionUID = 1L;

	private JButton btImportaOrc = new JButton("Orçamento",Icone.novo("btVenda2.gif"));

	private JButton btImportaPed = new JButton("Pedido",Icone.novo("btVenda2.gif"));
	
	private JButton btImportaOS = new JButton("OS",Icone.novo("btVenda2.gif"));
	
	/**
	 * Static, so the code is shared by every instance and still holds the last choice made through
	 * any of them.
	 */
	private static int iRetorno = 0;

	public DLSelDocImp(Component cOrig) {

		super( cOrig );
		setTitulo( "Selecionar para importação" );
		setAtribos( 266, 205 );
		
		int iLin = 5;
		adic(btImportaOrc,7,iLin,230,30);
		adic(btImportaPed,7,iLin+=35,230,30);
		adic(btImportaOS,7,iLin+=35,230,30);
		
		btImportaOrc.setToolTipText("Importar Orçamento");
		btImportaPed.setToolTipText("Importar Pedido");
		btImportaOS.setToolTipText("Importar Ordem de Serviço(OS)");
		
		btImportaOrc.addActionListener(this);
		btImportaPed.addActionListener(this);
		btImportaOS.addActionListener(this);

	}

	public void actionPerformed(ActionEvent evt) {

		if(evt.getSource()==btImportaOrc) {
			iRetorno = 1;
			dispose();
		} else if (evt.getSource()==btImportaPed) {
			iRetorno = 2;
			dispose();
		} else if (evt.getSource()==btImportaOS) {
			iRetorno = 3;
			dispose();
		}
		
		// Every event, clicks on the three buttons included, is also passed to EEDialogo's own
		// handler.
		super.actionPerformed(evt);

	}
	
	public int getSelecao() {

		return(iRetorno);
	
	}

}
