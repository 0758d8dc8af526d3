/*
 * Asks whether a fiscal note is handled as NFe or NFCe: a click stores 1 for NFe or 2 for NFCe and
 * closes the dialog, and the caller reads that code through getSelecao.
 */
package erp.base;

import erp.telas.EEDialogo;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

import org.freedom.bmps.Icone;

public class DLSelTipoNF extends EEDialogo implements ActionListener{

	private static final long serialVersionUID = 1L;

	private JButton btImportaNFe = new JButton("NFe",Icone.novo("btNFe.gif"));

	private JButton btImportaNFCe = new JButton("NFCe",Icone.novo("btNFe.gif"));
	
	/**
	 * Static, so the stored code is shared by all instances and keeps the last choice.
	 */
	private static int iRetorno = 0;

	public DLSelTipoNF(Component cOrig) {

		super( cOrig );
		setTitulo( "Selecionar Tipo de NF" );
		setAtribos( 266, 205 );
		
		int iLin = 5;
		adic(btImportaNFe,7,iLin,230,30);
		adic(btImportaNFCe,7,iLin+=35,230,30);
		
		btImportaNFe.setToolTipText("Selecionar como NFe");
		btImportaNFCe.setToolTipText("Selecionar como NFCe");
		
		btImportaNFe.addActionListener(this);
		btImportaNFCe.addActionListener(this);

	}

	public void actionPerformed(ActionEvent evt) {

		if(evt.getSource()==btImportaNFe) {
			iRetorno = 1;
			dispose();
		} else if (evt.getSource()==btImportaNFCe) {
			iRetorno = 2;
			dispose();
		}
		// All events also reach EEDialogo's own handler.
		super.actionPerformed(evt);

	}
	
	public int getSelecao() {

		return(iRetorno);
	
	}

}
