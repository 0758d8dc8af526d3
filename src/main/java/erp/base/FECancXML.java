/*
 * A small dialog with one button that starts capturing keys of cancelled invoices: pressing it
 * builds an XMLCanceladas with the dialog's database connection, then shows an information
 * message.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.EDialogo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;

import javax.swing.JButton;

import org.freedom.bmps.Icone;
import org.freedom.componentes.JComboBoxPad;
import org.freedom.componentes.JLabelPad;
import org.freedom.componentes.JPanelPad;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.XMLCanceladas;

public class FECancXML extends EDialogo implements ActionListener {
	
	private static final long serialVersionUID = 1L;

	private JPanelPad pinMail = new JPanelPad(700, 490);

	private JTextFieldPad txtNumDoc = new JTextFieldPad(4, 10, 0);

	private JButton btGerar = new JButton("Capturar as Chaves!", Icone.novo("btGerar.gif"));

	private JButton btDesbloquear = new JButton("Desbloquear!", Icone.novo("btGerar.gif"));

	private JComboBoxPad cbTipoArq = null;

	private JLabelPad lbAnd = new JLabelPad();

	private JLabelPad lbDocVenda = new JLabelPad();

	/**
	 * Primitive values copied from Aplicativo when the dialog is created, so later changes there
	 * are not seen here.
	 */
	private int iCodEmp = Aplicativo.iCodEmp;

	private int iCodFilial = Aplicativo.iCodFilial;

	private int iTotErros = 0;
	
	public FECancXML() {

		super();
		setTitulo("Capturar Chave de Notas canceladas");
		setAtribos(50, 20, 320, 200);
		
		btGerar.setToolTipText("Capturar Chave de Notas canceladas");	
		
		Container c = getContentPane();
		c.setLayout(new BorderLayout());
		adicBotaoSair();
		c.add(pinMail, BorderLayout.CENTER);
		
		pinMail.adic(btGerar, 110, 50, 180, 30);
		
		pinMail.adic(lbAnd, 7, 80, 680, 20);
		
		lbAnd.setForeground(Color.BLUE);
		lbAnd.setText("Aguardando...");

		btGerar.addActionListener(this);
		btDesbloquear.addActionListener(this);
		
	}
	
	@Override
	public void actionPerformed(ActionEvent evt) {
		// Only clicks on btGerar are handled; events from any other source do nothing.
		if (evt.getSource() == btGerar) {
			// con is the connection field inherited from EDialogo; the work is started by the
			// constructor call itself.
			new XMLCanceladas(con);
			// Reached only if the constructor returns; if it throws, the exception leaves the
			// listener and no message appears.
			Funcoes.mensagemInforma(this, "Chaves capturadas com sucesso!!");
		}
	}
	
	@Override
	public void setConexao(Connection cn) {
		super.setConexao(cn);
	}
}
