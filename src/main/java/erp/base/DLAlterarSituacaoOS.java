/*
 * Lets the user pick a new situation for the OS from eleven options and returns the chosen code.
 * The radio group is built in setConexao, not in the constructor, so setConexao must run before
 * the dialog is shown or getSituacaoEscolhida is called, since rgSituacao is null until then. OK
 * is refused while no situation is selected.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.telas.EEDialogo;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.sql.Connection;
import java.util.Vector;

import org.freedom.componentes.JLabelPad;
import org.freedom.componentes.JRadioGroup;

public class DLAlterarSituacaoOS extends EEDialogo {

    private static final long serialVersionUID = 1L;

    private Vector<String> vSituacaoLab = new Vector<String>();
    private Vector<String> vSituacaoVal = new Vector<String>();

    private JRadioGroup<?, ?> rgSituacao = null;

    public DLAlterarSituacaoOS(Component cOrig) {
        super(cOrig);

        setTitulo("Alterar Situação da OS");
        setAtribos(380, 290);
    }

    @Override
    public void setConexao(Connection cn) {
        super.setConexao(cn);

        montaTela();
    }

    public void montaTela() {
        vSituacaoLab.addElement("Fechar");
        vSituacaoLab.addElement("Não Autorizada");
        vSituacaoLab.addElement("Pagar");
        vSituacaoLab.addElement("Pagto Parcial");
        vSituacaoLab.addElement("Reabrir");
        vSituacaoLab.addElement("Cancelar");
        vSituacaoLab.addElement("Garantia");
        vSituacaoLab.addElement("A Faturar");
        vSituacaoLab.addElement("Faturada");
        vSituacaoLab.addElement("Prejuízo");
        vSituacaoLab.addElement("Arquivo");

        // Codes pair with labels by position and do not follow label order: "Pagto Parcial" gets
        // "A", and "Reabrir" through "Arquivo" take "3" to "9".
        vSituacaoVal.addElement("0");
        vSituacaoVal.addElement("1");
        vSituacaoVal.addElement("2");
        vSituacaoVal.addElement("A");
        vSituacaoVal.addElement("3");
        vSituacaoVal.addElement("4");
        vSituacaoVal.addElement("5");
        vSituacaoVal.addElement("6");
        vSituacaoVal.addElement("7");
        vSituacaoVal.addElement("8");
        vSituacaoVal.addElement("9");

        rgSituacao = new JRadioGroup<>(4, 3, vSituacaoLab, vSituacaoVal);

        adic(new JLabelPad("Selecione a nova situação da OS:"), 7, 5, 350, 20);
        adic(rgSituacao, 7, 30, 350, 120);
    }

    /**
     * Reads the group directly, so it reflects the current selection whether or not OK was
     * pressed.
     */
    public String getSituacaoEscolhida() {
        return rgSituacao.getVlrString();
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        if (evt.getSource() == btOK) {
            String sSituacao = rgSituacao.getVlrString();

            // Blocks confirmation when the group reports no value or only blanks. Returning skips
            // super.actionPerformed for this click.
            if (sSituacao == null || sSituacao.trim().length() == 0) {
                Funcoes.mensagemInforma(this, "Selecione uma situação antes de confirmar!");
                return;
            }
        }

        super.actionPerformed(evt);
    }
}
