/*
 * Collects the parameters for a bulk price adjustment: a percentage increase, a rule from 1 to 3
 * that picks which products it applies to, and a from/to margin range that only rule 3 uses. The
 * constructor fills the rule options and builds the screen. valorAlterado turns the range fields
 * on only while rule 3 is chosen, and clears and turns them off otherwise. On OK, actionPerformed
 * checks the inputs and only then copies them into the fields that the getters return.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.telas.EDialogo;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.math.BigDecimal;
import java.util.Vector;

import javax.swing.BorderFactory;

import org.freedom.acao.RadioGroupEvent;
import org.freedom.acao.RadioGroupListener;
import org.freedom.componentes.JLabelPad;
import org.freedom.componentes.JRadioGroup;
import org.freedom.componentes.JTextFieldPad;

public class DLAjustePrecoLote extends EDialogo implements RadioGroupListener {

    private static final long serialVersionUID = 1L;

    private JTextFieldPad txtPercAcrescimo = new JTextFieldPad(7, 7, 2);
    private JTextFieldPad txtMargemDe = new JTextFieldPad(7, 7, 2);
    private JTextFieldPad txtMargemAte = new JTextFieldPad(7, 7, 2);

    /**
     * Labels and values are parallel lists: the label at index i is shown for the value at index
     * i, so the third label pairs with "3", the value that valorAlterado and actionPerformed test
     * for.
     */
    private Vector<String> vRegraLab = new Vector<String>();
    private Vector<String> vRegraVal = new Vector<String>();
    private JRadioGroup<String, String> rgRegra = null;


    /**
     * These result fields keep their initial values (zero, and rule 0, which matches no option)
     * until an OK click passes validation, so a caller that reads the getters without a confirmed
     * OK gets these defaults.
     */
    private BigDecimal bdPercAcrescimo = BigDecimal.ZERO;
    private int iRegraSelecionada = 0;
    private BigDecimal bdMargemDe = BigDecimal.ZERO;
    private BigDecimal bdMargemAte = BigDecimal.ZERO;

    public DLAjustePrecoLote(Component cOrig) {
        setTitulo("Ajuste Inteligente de Preços em Lote");
        setAtribos(450, 330);

       // Opções de Regra com os casos mais importantes
        vRegraLab.addElement("1. Sem Lucro ou Prejuízo (Margem <= 0%)");
        vRegraLab.addElement("2. Margem Crítica (Margem < 30%)");
        vRegraLab.addElement("3. Faixa Customizada (Definir abaixo)");

        vRegraVal.addElement("1");
        vRegraVal.addElement("2");
        vRegraVal.addElement("3");

        // Built here, before montaTela, because montaTela adds rgRegra to the screen and sets its
        // starting value.
        rgRegra = new JRadioGroup<String, String>(3, 1, vRegraLab, vRegraVal);
        rgRegra.addRadioGroupListener(this);


        montaTela();

        setInitFirstFocus(true);
        setFirstFocus(txtPercAcrescimo);
    }

    private void montaTela() {
        int xCol = 15;
        int yLin = 15;

        // PARÂMETRO 1: ACRÉSCIMO
        JLabelPad lbAcrescimo = new JLabelPad();
        lbAcrescimo.setBorder(BorderFactory.createTitledBorder("Qual o % de Acréscimo Desejado sobre o Custo?"));
        adic(lbAcrescimo, xCol, yLin, 405, 60);

        yLin += 25;
        adic(new JLabelPad("% Acréscimo:"), xCol + 15, yLin, 100, 20);
        adic(txtPercAcrescimo, xCol + 115, yLin, 100, 20);
        txtPercAcrescimo.setVlrBigDecimal(new BigDecimal("30.00")); // Valor sugerido
        txtPercAcrescimo.setRequerido(true);

        yLin += 40;

        // PARÂMETRO 2: REGRAS DE MARGEM
        JLabelPad lbRegra = new JLabelPad();
        lbRegra.setBorder(BorderFactory.createTitledBorder("Quais produtos receberão o reajuste?"));
        adic(lbRegra, xCol, yLin, 405, 150);

        yLin += 25;
        adic(rgRegra, xCol + 15, yLin, 370, 75);
        rgRegra.setVlrString("1"); // Deixa a primeira marcada (Prejuízo/Negativo) por padrão!

        yLin += 85;
        adic(new JLabelPad("Margem De %:"), xCol + 15, yLin, 90, 20);
        adic(txtMargemDe, xCol + 105, yLin, 70, 20);

        adic(new JLabelPad("Até %:"), xCol + 185, yLin, 50, 20);
        adic(txtMargemAte, xCol + 235, yLin, 70, 20);

        // Deixa os campos de margem travados até ele selecionar a regra 3
        txtMargemDe.setAtivo(false);
        txtMargemAte.setAtivo(false);
    }

    @Override
    public void valorAlterado(RadioGroupEvent evt) {
        if (evt.getSource() == rgRegra) {
            // Only rule 3 uses the range, so focus moves to the lower bound for the user to fill
            // in.
            if (rgRegra.getVlrString().equals("3")) {
                txtMargemDe.setAtivo(true);
                txtMargemAte.setAtivo(true);
                txtMargemDe.requestFocus();
            }
            else {
                // Clearing the range matters because OK reads both range fields whatever rule is
                // chosen, so a range typed under rule 3 would otherwise be returned with rule 1 or
                // 2.
                txtMargemDe.setVlrString("0,00");
                txtMargemAte.setVlrString("0,00");
                txtMargemDe.setAtivo(false);
                txtMargemAte.setAtivo(false);
            }
        }
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        if (evt.getSource() == btOK) {
            // Zero and negative values are rejected. Returning here skips super.actionPerformed,
            // so nothing is stored for this click.
            if (txtPercAcrescimo.getVlrDouble() <= 0) {
                Funcoes.mensagemInforma(this, "O Percentual de acréscimo deve ser maior que zero!");
                txtPercAcrescimo.requestFocus();
                return;
            }

            // This check runs only for rule 3, and the comparison is strict: De 25 with Até 25
            // passes, while De 40 with Até 20 is rejected.
            if (rgRegra.getVlrString().equals("3") && (txtMargemDe.getVlrDouble() > txtMargemAte.getVlrDouble())) {
                Funcoes.mensagemInforma(this, "A Margem Inicial não pode ser maior que a Final!");
                txtMargemDe.requestFocus();
                return;
            }

            bdPercAcrescimo = txtPercAcrescimo.getVlrBigDecimal();
            // The group's values are only "1", "2" or "3", so parseInt yields 1 to 3.
            iRegraSelecionada = Integer.parseInt(rgRegra.getVlrString());
            bdMargemDe = txtMargemDe.getVlrBigDecimal();
            bdMargemAte = txtMargemAte.getVlrBigDecimal();
        }

        // Reached for OK after both checks pass, and for every other action source.
        super.actionPerformed(evt);
    }

    // Regras escolhidas no diálogo
    public BigDecimal getPercAcrescimo() { return bdPercAcrescimo; }
    public int getRegraSelecionada() { return iRegraSelecionada; }
    public BigDecimal getMargemDe() { return bdMargemDe; }
    public BigDecimal getMargemAte() { return bdMargemAte; }
}
