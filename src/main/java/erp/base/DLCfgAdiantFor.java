/*
 * Edits the supplier-advance settings: whether the feature is on, a single-installment payment
 * plan, a default planning code, days to prove the advance, the amount limit and automatic
 * offsetting when a purchase is closed. setConexao must run before the dialog is shown, because it
 * is where the stored values are read through FuncoesAdiantFor.getPrefs and getCompAuto. The two
 * ListaCampos lookups fill each description field from its code. ok validates the fields, builds a
 * new Prefs and writes it with setPrefs and setCompAuto through the inherited con.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.funcoes.FuncoesAdiantFor;
import erp.telas.EEDialogo;

import java.awt.Component;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;

import org.freedom.componentes.GuardaCampo;
import org.freedom.componentes.JCheckBoxPad;
import org.freedom.componentes.JLabelPad;
import org.freedom.componentes.JTextFieldFK;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;

/**
 * Configuração do adiantamento a fornecedor: liga/desliga o módulo e define o
 * plano de pagamento à vista (uma parcela)+Cod.Planej. padrão, dias p/ comprovar
 * e alçada.
 */
public class DLCfgAdiantFor extends EEDialogo {

    private static final long serialVersionUID = 1L;

    /**
     * Stores "S" or "N", which the ternaries in setConexao and ok translate to and from the
     * boolean in Prefs.
     */
    private final JCheckBoxPad cbAtivo = new JCheckBoxPad("Usar adiantamento a fornecedor no contas a pagar", "S", "N");
    private final JTextFieldPad txtCodPlanoPag = new JTextFieldPad(4, 8, 0);
    private final JTextFieldFK txtDescPlanoPag = new JTextFieldFK(0, 40, 0);
    private final JTextFieldPad txtCodPlan = new JTextFieldPad(0, 13, 0);
    private final JTextFieldFK txtDescPlan = new JTextFieldFK(0, 50, 0);
    private final JTextFieldPad txtDias = new JTextFieldPad(4, 3, 0);
    private final JTextFieldPad txtAlcada = new JTextFieldPad(8, 15, 2);
    private final JCheckBoxPad cbAuto = new JCheckBoxPad("Compensar automaticamente ao fechar a compra (sem perguntar)", "S", "N");

    private final ListaCampos lcPlanoPag = new ListaCampos(this, "PG");
    private final ListaCampos lcPlan = new ListaCampos(this);

    public DLCfgAdiantFor(Component cOrig) {

        super(cOrig);
        setTitulo("Adiantamento a fornecedor - configuração");
        setAtribos(560, 345);

        lcPlanoPag.add(new GuardaCampo(txtCodPlanoPag, "CodPlanoPag", "Cód.Pl.pag.", (byte) 1, false));
        lcPlanoPag.add(new GuardaCampo(txtDescPlanoPag, "DescPlanoPag", "Descrição do Plano de pagamento", (byte) -3, false));
        // Only plans with exactly one installment are found, so a code for a multi-installment
        // plan leaves the description empty.
        lcPlanoPag.setWhereAdic("PARCPLANOPAG=1");
        lcPlanoPag.montaSql(false, "PLANOPAG", "FN");
        // The lookup is read-only and never commits; it only fills the description next to the
        // code.
        lcPlanoPag.setQueryCommit(false);
        lcPlanoPag.setReadOnly(true);
        txtCodPlanoPag.setTabelaExterna(lcPlanoPag);
        // Marking the code as a foreign key tied to lcPlanoPag makes a typed code load its
        // description, which ok checks to confirm the plan exists.
        txtCodPlanoPag.setFK(true);
        txtCodPlanoPag.setNomeCampo("CodPlanoPag");

        lcPlan.add(new GuardaCampo(txtCodPlan, "CodPlan", "Cód.Planej.", (byte) 1, false));
        lcPlan.add(new GuardaCampo(txtDescPlan, "DescPlan", "Descrição do Planejamento", (byte) -3, false));
        // Only planning entries at level 6 can be picked.
        lcPlan.setWhereAdic("NIVELPLAN = 6");
        lcPlan.montaSql(false, "PLANEJAMENTO", "FN");
        lcPlan.setQueryCommit(false);
        lcPlan.setReadOnly(true);
        txtCodPlan.setTabelaExterna(lcPlan);
        txtCodPlan.setFK(true);
        txtCodPlan.setNomeCampo("CodPlan");

        adic(cbAtivo, 7, 5, 500, 20);
        adic(new JLabelPad("Cód.Pl.pag."), 7, 35, 80, 20);
        adic(txtCodPlanoPag, 7, 55, 80, 20);
        adic(new JLabelPad("Plano de pagamento à vista (uma parcela)"), 90, 35, 350, 20);
        adic(txtDescPlanoPag, 90, 55, 440, 20);
        adic(new JLabelPad("Cod.Planej. padrão"), 7, 80, 150, 20);
        adic(txtCodPlan, 7, 100, 130, 20);
        adic(new JLabelPad("Descrição do Planejamento (ex.: Adiantamentos a fornecedores)"), 140, 80, 390, 20);
        adic(txtDescPlan, 140, 100, 390, 20);
        adic(new JLabelPad("Dias p/ comprovar"), 7, 125, 130, 20);
        adic(txtDias, 7, 145, 80, 20);
        adic(new JLabelPad("Alçada (R$) - acima, só usuário gerente lança"), 140, 125, 390, 20);
        adic(txtAlcada, 140, 145, 120, 20);
        adic(cbAuto, 7, 175, 520, 20);
        adic(new JLabelPad("Usa só adiantamento sem vínculo ou da própria compra e mostra um resumo."), 7, 197, 540, 20);
    }

    @Override
    public void setConexao(Connection cn) {

        super.setConexao(cn);
        lcPlanoPag.setConexao(cn);
        lcPlan.setConexao(cn);

        FuncoesAdiantFor.Prefs p = FuncoesAdiantFor.getPrefs(cn);
        cbAtivo.setVlrString(p.ativo ? "S" : "N");
        // A stored code of zero or less means none is set, so the field and lookup stay empty.
        if (p.codPlanoPag > 0) {
            txtCodPlanoPag.setVlrInteger(p.codPlanoPag);
            lcPlanoPag.carregaDados();
        }
        // An empty stored code means none is set, so the lookup is not run.
        if (p.codPlan.length() > 0) {
            txtCodPlan.setVlrString(p.codPlan);
            lcPlan.carregaDados();
        }
        txtDias.setVlrInteger(p.diasLimite);
        // A null limit leaves the field blank; ok turns a blank or non-positive entry back into
        // null.
        if (p.alcada != null) {
            txtAlcada.setVlrBigDecimal(p.alcada);
        }
        cbAuto.setVlrString(FuncoesAdiantFor.getCompAuto(cn) ? "S" : "N");
        // The checkbox still shows the stored value when disabled, and ok writes it back
        // unchanged.
        if (!FuncoesAdiantFor.existeCompAuto(cn)) {
            cbAuto.setEnabled(false);
            cbAuto.setToolTipText("Disponível depois de aplicar o script 04_script_compensacao_automatica.sql");
        }
    }

    @Override
    public void ok() {

        boolean ativo = "S".equals(cbAtivo.getVlrString());
        // The plan is only required when the feature is on; an empty description means the lookup
        // found no matching single-installment plan.
        if (ativo
                && (txtCodPlanoPag.getVlrInteger() == null || txtCodPlanoPag.getVlrInteger().intValue() <= 0 || txtDescPlanoPag.getVlrString().trim().length() == 0)) {
            Funcoes.mensagemInforma(this, "Informe o plano de pagamento à vista (uma parcela) usado nos adiantamentos!");
            txtCodPlanoPag.requestFocus();
            return;
        }

        FuncoesAdiantFor.Prefs p = new FuncoesAdiantFor.Prefs();
        p.ativo = ativo;
        // A blank code becomes 0, which setConexao reads back as not set.
        p.codPlanoPag = txtCodPlanoPag.getVlrInteger() == null ? 0 : txtCodPlanoPag.getVlrInteger().intValue();
        p.codPlan = txtCodPlan.getVlrString() == null ? "" : txtCodPlan.getVlrString().trim();
        // A blank field falls back to 30 days.
        p.diasLimite = txtDias.getVlrString().trim().length() == 0 ? 30 : txtDias.getVlrInteger().intValue();
        {
            BigDecimal alc = txtAlcada.getVlrBigDecimal();
            // A limit such as 0,00 or -5 is stored as null, the same as leaving it blank.
            p.alcada = alc == null || alc.signum() <= 0 ? null : alc;
        }

        // The dialog closes only after both writes succeed; on SQLException it stays open with the
        // error shown.
        try {
            FuncoesAdiantFor.setPrefs(con, p);
            FuncoesAdiantFor.setCompAuto(con, "S".equals(cbAuto.getVlrString()));
            Funcoes.mensagemInforma(this, "Configuração gravada!");
            super.ok();
        } catch (SQLException e) {
            Funcoes.mensagemErro(this, "Não foi possível gravar a configuração!\nConfira se o script de banco do adiantamento foi aplicado.\n" + e.getMessage(), true, con, e);
        }
    }
}
