/*
 * Swing child window that duplicates a service order. lcOS looks up the source order in ORDSERVICO
 * from the code in txtCodOS and shows its date, client, net value and status read-only. Executar
 * runs copiar, which confirms with the user and calls FuncoesOrdServicos.sincronizaOS. On a
 * positive result, copiar shows the new code in the disabled txtCodOSDest and offers to open it in
 * EOrdServico. setConexao passes the connection to both the parent and lcOS.
 */
package erp.base;

import br.com.torsalio.modulos.pad.EOrdServico;

import erp.funcoes.Funcoes;
import erp.funcoes.FuncoesOrdServicos;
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

public class ECopiaOS extends EFilho implements ActionListener, CarregaListener {
	private static final long serialVersionUID = 1L;

	private JPanelPad pinDocto = new JPanelPad(350, 100);
	private JPanelPad pnRod = new JPanelPad(JPanelPad.TP_JPANEL, new BorderLayout());

	private JTextFieldPad txtCodOS = new JTextFieldPad(4, 8, 0);
	/**
	 * Display-only output, disabled in the constructor and written only by copiar after a positive
	 * result.
	 */
	private JTextFieldPad txtCodOSDest = new JTextFieldPad(4, 8, 0);
	
	private JTextFieldFK txtCodCli = new JTextFieldFK(4, 8, 0);
	private JTextFieldFK txtVlrLiqOS = new JTextFieldFK(7, 15, 2);
	private JTextFieldFK txtStatusOS = new JTextFieldFK(0, 2, 0);
	private JTextFieldFK txtDtOS = new JTextFieldFK(1, 10, 0);

	private JButton btCopiar = new JButton("Executar", Icone.novo("btExecuta.gif"));
	private JButton btSair = new JButton("Sair", Icone.novo("btSair.gif"));

	private ListaCampos lcOS = new ListaCampos(this);

	public ECopiaOS() {
		super(false);
		setTitulo("Cópia de Ordem de Serviço");
		setAtribos(50, 50, 470, 210);

		Funcoes.setBordReq(txtCodOS);

		txtVlrLiqOS.setAtivo(false);
		txtStatusOS.setAtivo(false);
		txtDtOS.setAtivo(false);
		txtCodCli.setAtivo(false);

		// CodOS is the only entry registered with (byte) 1; the others use (byte) -3 and are
		// filled from the loaded row.
		lcOS.add(new GuardaCampo(txtCodOS, "CodOS", "Cód.OS", (byte) 1, false));
		lcOS.add(new GuardaCampo(txtDtOS, "DtOS", "Dt.Emissão", (byte) -3, false));
		lcOS.add(new GuardaCampo(txtCodCli, "CodCli", "Cód.Cli.", (byte) -3, false));
		lcOS.add(new GuardaCampo(txtVlrLiqOS, "VlrLiqOS", "Vlr.Liquido", (byte) -3, false));
		lcOS.add(new GuardaCampo(txtStatusOS, "StatusOS", "Status", (byte) -3, false));

		// Built after all fields are added, on ORDSERVICO with "VD", and set read-only because the
		// screen only reads the source order.
		lcOS.montaSql(false, "ORDSERVICO", "VD");
		lcOS.setReadOnly(true);

		lcOS.addCarregaListener(this);
		txtCodOS.setTabelaExterna(lcOS);
		txtCodOS.setFK(true);
		txtCodOS.setNomeCampo("CodOS");

		Container c = getContentPane();
		c.setLayout(new BorderLayout());

		btSair.setPreferredSize(new Dimension(100, 30));
		pnRod.setPreferredSize(new Dimension(350, 30));
		pnRod.add(btSair, BorderLayout.EAST);
		c.add(pnRod, BorderLayout.SOUTH);

		c.add(pinDocto, BorderLayout.CENTER);

		btCopiar.setToolTipText("Copiar OS");

		pinDocto.adic(new JLabelPad("Cód.OS"), 7, 0, 80, 20);
		pinDocto.adic(txtCodOS, 7, 20, 80, 20);
		pinDocto.adic(new JLabelPad("Dt.Emissão"), 90, 0, 80, 20);
		pinDocto.adic(txtDtOS, 90, 20, 80, 20);
		pinDocto.adic(new JLabelPad("Cód.Cli."), 173, 0, 80, 20);
		pinDocto.adic(txtCodCli, 173, 20, 90, 20);
		pinDocto.adic(new JLabelPad("Status"), 256, 0, 60, 20);
		pinDocto.adic(txtStatusOS, 256, 20, 60, 20);
		pinDocto.adic(new JLabelPad("Vlr. Líquido"), 319, 0, 100, 20);
		pinDocto.adic(txtVlrLiqOS, 319, 20, 100, 20);
		pinDocto.adic(new JLabelPad("Nova OS Destino"), 7, 45, 120, 20);
		pinDocto.adic(txtCodOSDest, 7, 65, 120, 20);
		txtCodOSDest.setAtivo(false);
		pinDocto.adic(btCopiar, 7, 100, 120, 30);

		btSair.addActionListener(this);
		btCopiar.addActionListener(this);
	}

	/**
	 * Empty handlers satisfy CarregaListener, which is registered on lcOS in the constructor;
	 * nothing runs around a load.
	 */
	public void beforeCarrega(CarregaEvent ce) {
	}

	public void afterCarrega(CarregaEvent ce) {
	}

	public void copiar() {
		// A code of 0 stops here with a message and with focus back on the field.
		int iCodOS = txtCodOS.getVlrInteger();

		if (iCodOS == 0) {
			Funcoes.mensagemInforma(this, "Nenhuma OS foi selecionada!");
			txtCodOS.requestFocus();
			return;
		}

		// Only NO_OPTION cancels; any other choice continues to the copy.
		if (Funcoes.mensagemConfirma(this, "Deseja realmente copiar esta Ordem de Serviço?") == JOptionPane.NO_OPTION) {
			return;
		}

		// The same connection is passed as both connection arguments of sincronizaOS.
		int novoCod = FuncoesOrdServicos.sincronizaOS(con, con, iCodOS);

		// A result of 0 or less counts as no copy: the destination field keeps its previous value
		// and no dialog appears. For example, a return of 57 puts 57 in the field and offers to
		// open OS 57.
		if (novoCod > 0) {
			txtCodOSDest.setVlrInteger(novoCod);
			
			if (Funcoes.mensagemConfirma(null, "Nova OS criada com sucesso! Cód: " + novoCod + "\nDeseja carregar a tela de Ordem de Serviço agora?") == JOptionPane.YES_OPTION) {
				// The screen is registered through fPrim.criatela with con before exec is asked
				// for the new code.
				EOrdServico tela = new EOrdServico();
				fPrim.criatela("Ordem de Serviço", tela, con);
				tela.exec(novoCod);
			}
		}
	}

	public void actionPerformed(ActionEvent evt) {
		if (evt.getSource() == btSair) {
			dispose();
		} else if (evt.getSource() == btCopiar) {
			copiar();
		}
	}

	/**
	 * lcOS needs the same connection to run its lookup query.
	 */
	public void setConexao(Connection cn) {
		super.setConexao(cn);
		lcOS.setConexao(cn);
	}
}
