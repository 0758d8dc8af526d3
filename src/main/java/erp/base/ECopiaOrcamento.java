/*
 * Swing child window that duplicates a quote (orçamento). lcOrc reads the source quote from
 * ORCAMENTO using the code in txtCodOrc and fills the read-only date, client, block, net value and
 * status fields. The Executar button calls copiar, which checks for a code, asks for confirmation
 * and calls FuncoesOrcamentos.sincronizaOrcamento. A positive result is shown in the disabled
 * txtCodOrcDest, and copiar offers to open it in EOrcamento. setConexao must supply the connection
 * to lcOrc as well as to the parent.
 */
package erp.base;

import br.com.torsalio.modulos.pad.EOrcamento;

import erp.funcoes.Funcoes;
import erp.funcoes.FuncoesOrcamentos;
import erp.telas.EFilho;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;

import javax.swing.JButton;
import javax.swing.JOptionPane;

import org.freedom.acao.CarregaEvent;
import org.freedom.acao.CarregaListener;
import org.freedom.bmps.Icone;
import org.freedom.componentes.GuardaCampo;
import org.freedom.componentes.JLabelPad;
import org.freedom.componentes.JPanelPad;
import org.freedom.componentes.JTextFieldFK;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;

public class ECopiaOrcamento extends EFilho implements ActionListener, CarregaListener {
	private static final long serialVersionUID = 1L;

	private JPanelPad pinDocto = new JPanelPad(350, 100);
	private JPanelPad pnRod = new JPanelPad(JPanelPad.TP_JPANEL, new BorderLayout());

	private JTextFieldPad txtCodOrc = new JTextFieldPad(4, 8, 0);
	/**
	 * Output only: disabled in the constructor and set solely by copiar when the copy returns a
	 * positive code.
	 */
	private JTextFieldPad txtCodOrcDest = new JTextFieldPad(4, 8, 0);

	private JTextFieldFK txtCodCli = new JTextFieldFK(4, 8, 0);
	private JTextFieldFK txtBloqOrc = new JTextFieldFK(0, 1, 0);
	private JTextFieldFK txtVlrLiqOrc = new JTextFieldFK(7, 15, 2);
	private JTextFieldFK txtStatusOrc = new JTextFieldFK(0, 2, 0);
	private JTextFieldFK txtDtOrc = new JTextFieldFK(1, 10, 0);

	private JButton btCopiar = new JButton("Executar", Icone.novo("btExecuta.gif"));
	private JButton btSair = new JButton("Sair", Icone.novo("btSair.gif"));

	private ListaCampos lcOrc = new ListaCampos(this);

	public ECopiaOrcamento() {
		super(false);
		setTitulo("Cópia de Orçamento");
		setAtribos(50, 50, 470, 210);

		Funcoes.setBordReq(txtCodOrc);

		txtVlrLiqOrc.setAtivo(false);
		txtStatusOrc.setAtivo(false);
		txtBloqOrc.setAtivo(false);
		txtDtOrc.setAtivo(false);
		txtCodCli.setAtivo(false);

		// CodOrc is registered with (byte) 1, while the five display fields use (byte) -3.
		lcOrc.add(new GuardaCampo(txtCodOrc, "CodOrc", "Cód.Orçamento", (byte) 1, false));
		lcOrc.add(new GuardaCampo(txtDtOrc, "DtOrc", "Dt.Orçamento", (byte) -3, false));
		lcOrc.add(new GuardaCampo(txtCodCli, "CodCli", "Cód.Cliente", (byte) -3, false));
		lcOrc.add(new GuardaCampo(txtBloqOrc, "BloqOrc", "Bloqueio", (byte) -3, false));
		lcOrc.add(new GuardaCampo(txtVlrLiqOrc, "VlrLiqOrc", "V. Liq.", (byte) -3, false));
		lcOrc.add(new GuardaCampo(txtStatusOrc, "StatusOrc", "Status", (byte) -3, false));

		// The lookup query is assembled only after every GuardaCampo has been added, over
		// ORCAMENTO with "VD", and is kept read-only.
		lcOrc.montaSql(false, "ORCAMENTO", "VD");
		lcOrc.setReadOnly(true);

		lcOrc.addCarregaListener(this);
		txtCodOrc.setTabelaExterna(lcOrc);
		txtCodOrc.setFK(true);
		txtCodOrc.setNomeCampo("CodOrc");

		Container c = getContentPane();
		c.setLayout(new BorderLayout());

		btSair.setPreferredSize(new Dimension(100, 30));
		pnRod.setPreferredSize(new Dimension(350, 30));
		pnRod.add(btSair, BorderLayout.EAST);
		c.add(pnRod, BorderLayout.SOUTH);

		c.add(pinDocto, BorderLayout.CENTER);

		btCopiar.setToolTipText("Copiar Orçamento");

		// Top row labels sit at y 0 with their fields at y 20; the last field ends at 359 + 100 =
		// 459, inside the 470-wide window. The destination sits at y 65 and the button at y 100.
		pinDocto.adic(new JLabelPad("Cód.Orçamento"), 7, 0, 100, 20);
		pinDocto.adic(txtCodOrc, 7, 20, 100, 20);
		pinDocto.adic(new JLabelPad("Dt.Abertura"), 110, 0, 80, 20);
		pinDocto.adic(txtDtOrc, 110, 20, 80, 20);
		pinDocto.adic(new JLabelPad("Cód.Cliente"), 193, 0, 80, 20);
		pinDocto.adic(txtCodCli, 193, 20, 80, 20);
		pinDocto.adic(new JLabelPad("Status"), 276, 0, 80, 20);
		pinDocto.adic(txtStatusOrc, 276, 20, 80, 20);
		pinDocto.adic(new JLabelPad("Vlr. Líquido"), 359, 0, 100, 20);
		pinDocto.adic(txtVlrLiqOrc, 359, 20, 100, 20);
		pinDocto.adic(new JLabelPad("Novo Orc. Destino"), 7, 45, 120, 20);
		pinDocto.adic(txtCodOrcDest, 7, 65, 120, 20);
		txtCodOrcDest.setAtivo(false);
		pinDocto.adic(btCopiar, 7, 100, 120, 30);

		btSair.addActionListener(this);
		btCopiar.addActionListener(this);
	}

	/**
	 * Required by CarregaListener; registered on lcOrc in the constructor, but no action is taken
	 * before or after a load.
	 */
	public void beforeCarrega(CarregaEvent ce) {
	}

	public void afterCarrega(CarregaEvent ce) {
	}

	public void copiar() {
		// A code of 0 is treated as no selection, ending with an informative message and with
		// focus on the code field.
		int iCodOrc = txtCodOrc.getVlrInteger();

		if (iCodOrc == 0) {
			Funcoes.mensagemInforma(this, "Nenhum Orçamento foi selecionado!");
			txtCodOrc.requestFocus();
			return;
		}

		// Only NO_OPTION returns early; any other answer proceeds.
		if (Funcoes.mensagemConfirma(this, "Deseja realmente copiar este Orçamento?") == JOptionPane.NO_OPTION) {
			return;
		}

		// One connection serves as both connection arguments of sincronizaOrcamento.
		int novoCod = FuncoesOrcamentos.sincronizaOrcamento(con, con, iCodOrc);

		// Zero or a negative value leaves the destination field as it was and shows nothing more.
		// A return of 12, for example, writes 12 and offers to open quote 12.
		if (novoCod > 0) {
			txtCodOrcDest.setVlrInteger(novoCod);
			
			if (Funcoes.mensagemConfirma(null, "Novo Orçamento criado com sucesso! Cód: " + novoCod + "\nDeseja carregar a tela de Orçamento agora?") == JOptionPane.YES_OPTION) {
				// fPrim.criatela gives the new screen the connection before exec opens the new
				// quote.
				EOrcamento tela = new EOrcamento();
				fPrim.criatela("Orçamento", tela, con);
				tela.exec(novoCod);
			}
		}
	}

	/**
	 * Sair disposes the window; Executar starts the copy.
	 */
	public void actionPerformed(ActionEvent evt) {
		if (evt.getSource() == btSair) {
			dispose();
		} else if (evt.getSource() == btCopiar) {
			copiar();
		}
	}

	/**
	 * Besides the parent, lcOrc receives the same connection so its lookup can run.
	 */
	public void setConexao(Connection cn) {
		super.setConexao(cn);
		lcOrc.setConexao(cn);
	}
}
