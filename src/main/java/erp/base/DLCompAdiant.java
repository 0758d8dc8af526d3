/*
 * Offsets a supplier's paid advance against one accounts-payable installment. The constructor
 * lists the supplier's advances with a remaining balance and suggests an amount for the selected
 * row. ok validates the amount and records it through FuncoesAdiantFor.compensar. avisaNaBaixa and
 * avisaNoLote are static checks run before a payment: when the feature is on and the supplier has
 * a balance, they ask the user what to do. avisaNaBaixa opens this dialog and reads compensou() as
 * soon as setVisible returns. Both checks let the payment go on if any exception occurs.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.funcoes.FuncoesAdiantFor;
import erp.telas.EEDialogo;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

import org.freedom.componentes.JTextFieldPad;

/**
 * Compensação manual de um adiantamento a fornecedor numa parcela de
 * contas a pagar. Funciona como divisor de fluxo ao finalizar a baixa
 * (avisaNaBaixa) e como checagem em lote (avisaNoLote).
 */
public class DLCompAdiant extends EEDialogo {

    private static final long serialVersionUID = 1L;

    /** Resultado de avisaNaBaixa. */
    public static final int BAIXA_CONTINUA = 0;
    /**
     * The installment's amount has changed, so the caller should not pay it in the same step.
     */
    public static final int BAIXA_COMPENSOU = 1;
    /**
     * The user cancelled, or closed the dialog without offsetting.
     */
    public static final int BAIXA_CANCELADA = 2;

    private final Connection conn;
    private final int codPag;
    private final int nParcPag;
    private final BigDecimal aPagar;
    /**
     * Row i of the table is lista element i, because rows are added in list order and never
     * edited; sugereValor and ok rely on this.
     */
    private final List<FuncoesAdiantFor.Adiant> lista = new ArrayList<FuncoesAdiantFor.Adiant>();

    private final JTextFieldPad txtValor = new JTextFieldPad(8, 15, 2);
    private final JLabel lbInfo = new JLabel(" ");
    private final NumberFormat moeda = NumberFormat.getCurrencyInstance(new Locale("pt", "BR"));
    private final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
    private final DefaultTableModel modelo = new DefaultTableModel(new Object[] { "Adiant.", "Data", "Valor", "Compensado", "Saldo", "Compra", "Justificativa" }, 0) {
        private static final long serialVersionUID = 1L;

        @Override
        public boolean isCellEditable(int row, int col) {
            return false;
        }
    };
    private final JTable tab = new JTable(modelo);

    /**
     * Becomes true only after compensar returns without error; avisaNaBaixa reads it once the
     * dialog closes.
     */
    private boolean compensou = false;

    public DLCompAdiant(Component cOrig, Connection con, int codFor, String razFor, int codPag, int nParcPag, String doc, BigDecimal aPagar) {

        super(cOrig);
        this.conn = con;
        this.codPag = codPag;
        this.nParcPag = nParcPag;
        this.aPagar = aPagar;

        setTitulo("Compensar adiantamento");
        setAtribos(700, 440);

        JLabel lb1 = new JLabel("Parcela " + nParcPag + " do pagamento " + codPag + (doc != null && doc.trim().length() > 0 ? "  -  Doc/NF " + doc.trim() : ""));
        lb1.setFont(new Font("Arial", Font.BOLD, 13));
        JLabel lb2 = new JLabel("Fornecedor: " + codFor + " - " + razFor);
        JLabel lb3 = new JLabel("Valor a pagar da parcela: " + moeda.format(aPagar));

        JPanel pnTopo = new JPanel(new GridLayout(3, 1, 0, 2));
        pnTopo.add(lb1);
        pnTopo.add(lb2);
        pnTopo.add(lb3);

        tab.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        tab.setRowHeight(22);
        int[] larg = { 55, 80, 95, 95, 95, 60, 200 };
        for (int i = 0; i < larg.length; i++) {
            tab.getColumnModel().getColumn(i).setPreferredWidth(larg[i]);
        }

        txtValor.setPreferredSize(new Dimension(120, 22));
        JPanel pnValor = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 4));
        pnValor.add(new JLabel("Valor a compensar:"));
        pnValor.add(txtValor);
        pnValor.add(lbInfo);

        JPanel pnSul = new JPanel(new BorderLayout());
        pnSul.add(pnValor, BorderLayout.NORTH);
        pnSul.add(pnBordRodape, BorderLayout.SOUTH);

        c.add(pnTopo, BorderLayout.NORTH);
        c.add(new JScrollPane(tab), BorderLayout.CENTER);
        c.add(pnSul, BorderLayout.SOUTH);

        btOK.setText("Compensar");
        btOK.setPreferredSize(new Dimension(130, 30));

        try {
            // On failure the list stays empty, so the dialog shows the no-advance message with the
            // button disabled.
            lista.addAll(FuncoesAdiantFor.lista(con, codFor, null, true));
        } catch (SQLException e) {
            Funcoes.mensagemErro(this, "Não foi possível listar os adiantamentos!\n" + e.getMessage(), true, con, e);
        }
        for (FuncoesAdiantFor.Adiant a : lista) {
            // A missing date or purchase code shows as an empty cell.
            modelo.addRow(new Object[] { a.codAdiant, a.dtAdiant == null ? "" : sdf.format(a.dtAdiant), moeda.format(a.valor), moeda.format(a.compensado),
                    moeda.format(a.getSaldo()), a.codCompra == null ? "" : a.codCompra.toString(), a.justif });
        }

        if (lista.size() == 0) {
            lbInfo.setText("Este fornecedor não tem adiantamento pago com saldo.");
            btOK.setEnabled(false);
        } else {
            lbInfo.setText("Escolha o adiantamento e confirme o valor.");
            // Selecting another advance suggests a new amount; events still adjusting are ignored
            // so each selection is handled once.
            tab.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e) {
                    if (!e.getValueIsAdjusting()) sugereValor();
                }
            });
            // Row 0 is preselected so that ok always has a selection when there are rows.
            tab.setRowSelectionInterval(0, 0);
            sugereValor();
        }
    }

    private void sugereValor() {

        int sel = tab.getSelectedRow();
        if (sel < 0) return;
        // Suggests the smaller of the advance balance and the amount due; for example a balance of
        // 500,00 and a due of 300,00 gives 300,00.
        BigDecimal saldo = lista.get(sel).getSaldo();
        txtValor.setVlrBigDecimal(saldo.min(aPagar));
        lbInfo.setText("Saldo do adiantamento: " + moeda.format(saldo));
    }

    public boolean compensou() {
        return compensou;
    }

    public void ok() {

        // Checks run in order: a row is chosen, the amount is above zero, not above the advance
        // balance, and not above what is due. With a balance of 200,00 and a due of 300,00,
        // entering 250,00 is rejected by the balance check.
        int sel = tab.getSelectedRow();
        if (sel < 0) {
            Funcoes.mensagemInforma(this, "Escolha o adiantamento que será compensado!");
            return;
        }
        FuncoesAdiantFor.Adiant a = lista.get(sel);
        BigDecimal v = txtValor.getVlrBigDecimal();
        if (v == null || v.signum() <= 0) {
            Funcoes.mensagemInforma(this, "Informe o valor a compensar!");
            txtValor.requestFocus();
            return;
        }
        if (v.compareTo(a.getSaldo()) > 0) {
            Funcoes.mensagemInforma(this, "O valor passa do saldo do adiantamento (" + moeda.format(a.getSaldo()) + ")!");
            txtValor.requestFocus();
            return;
        }
        if (v.compareTo(aPagar) > 0) {
            Funcoes.mensagemInforma(this, "O valor passa do que falta pagar na parcela (" + moeda.format(aPagar) + ")!");
            txtValor.requestFocus();
            return;
        }
        try {
            // The offset is dated with the current date and time.
            FuncoesAdiantFor.compensar(conn, a.codFilial, a.codAdiant, codPag, nParcPag, new Date(), v);
            compensou = true;
            Funcoes.mensagemInforma(this, "Compensação de " + moeda.format(v) + " realizada!");
            super.ok();
        } catch (SQLException e) {
            // On error the dialog stays open and compensou stays false, so the user can change the
            // amount or cancel.
            Funcoes.mensagemErro(this, FuncoesAdiantFor.mensagemErro(e), false, conn, e);
        }
    }

    /**
     * Chamado ao finalizar a baixa de uma parcela.
     * Se o fornecedor tem adiantamento com saldo e a parcela ainda tem valor a pagar,
     * pergunta: Compensar agora / Pagar mesmo assim / Cancelar.
     */
    public static int avisaNaBaixa(Component cOrig, Connection con, int codPag, int nParcPag) {

        try {
            // Without a connection, or with the feature off, payment proceeds with no prompt.
            if (con == null || !FuncoesAdiantFor.ativo(con)) return BAIXA_CONTINUA;
            FuncoesAdiantFor.ParcelaBaixa p = FuncoesAdiantFor.getParcelaBaixa(con, codPag, nParcPag);
            // No prompt when the installment is not found, is itself an advance title, or has
            // nothing left to pay.
            if (p == null || p.titAdiant || p.aPagar.signum() <= 0) return BAIXA_CONTINUA;
            BigDecimal saldo = FuncoesAdiantFor.saldoFornecedor(con, p.codFor);
            if (saldo.signum() <= 0) return BAIXA_CONTINUA;

            NumberFormat moeda = NumberFormat.getCurrencyInstance(new Locale("pt", "BR"));
            Object[] op = new Object[] { "Compensar agora", "Pagar mesmo assim", "Cancelar" };
            // r is the index in op: 0 offsets, 1 pays anyway, and 2 or -1 from closing the dialog
            // cancels.
            int r = dialogo(cOrig,
                    "O fornecedor " + p.codFor + " - " + p.razFor + " tem " + moeda.format(saldo) + " de adiantamento já pago e ainda sem nota.\n"
                            + "Valor a pagar desta parcela: " + moeda.format(p.aPagar) + "\n\n" + "Deseja compensar o adiantamento antes de pagar?",
                    "Adiantamento do fornecedor", JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, op);
            if (r == 1) return BAIXA_CONTINUA;
            if (r != 0) return BAIXA_CANCELADA;

            DLCompAdiant dl = new DLCompAdiant(cOrig, con, p.codFor, p.razFor, codPag, nParcPag, p.doc, p.aPagar);
            dl.setVisible(true);
            boolean compensou = dl.compensou();
            dl.dispose();
            // Closing the offset dialog without confirming cancels the payment instead of letting
            // it continue.
            if (!compensou) return BAIXA_CANCELADA;
            Funcoes.mensagemInforma(cOrig, "Compensação realizada!\nEscolha a parcela de novo para pagar o que restou, se houver.");
            // The remaining amount is now lower, so the caller must reload the installment before
            // any payment.
            return BAIXA_COMPENSOU;
        } catch (Exception e) {
            e.printStackTrace();
            return BAIXA_CONTINUA;
        }
    }

    /**
     * Checagem em lote: avisa se algum dos fornecedores envolvidos tem adiantamento
     * com saldo. Retorna false se o usuário quiser cancelar e compensar antes.
     */
    public static boolean avisaNoLote(Component cOrig, Connection con, Collection<Integer> codPags) {

        try {
            if (con == null || !FuncoesAdiantFor.ativo(con)) return true;
            // Each entry holds supplier code, name and balance, with the balance at index 2 as a
            // BigDecimal.
            List<Object[]> forn = FuncoesAdiantFor.fornecedoresComSaldo(con, codPags);
            if (forn.size() == 0) return true;

            NumberFormat moeda = NumberFormat.getCurrencyInstance(new Locale("pt", "BR"));
            StringBuilder sb = new StringBuilder("Atenção: há fornecedores nesta baixa com adiantamento já pago e ainda sem nota:\n\n");
            // At most 12 suppliers are listed; with 15, twelve lines are shown followed by "... e
            // mais 3".
            for (int i = 0; i < forn.size() && i < 12; i++) {
                Object[] x = forn.get(i);
                sb.append("  - ").append(x[0]).append(" - ").append(x[1]).append(": ").append(moeda.format((BigDecimal) x[2])).append("\n");
            }
            if (forn.size() > 12) sb.append("  ... e mais ").append(forn.size() - 12).append("\n");
            sb.append("\nPara compensar, use o botão Compensar na Manutenção de contas a pagar antes de baixar.\n" + "Deseja continuar a baixa em lote mesmo assim?");
            // "Sim" is index 0, equal to YES_OPTION; choosing "Não" or closing the dialog (-1)
            // returns false.
            if (dialogo(cOrig, sb.toString(), "Adiantamento do fornecedor", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE,
                    new Object[] { "Sim", "Não" }) == JOptionPane.YES_OPTION) {
                return true;
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
    }

    private static int dialogo(Component cOrig, Object msg, String titulo, int tipoOpcao, int tipoMsg, Object[] op) {

        // A component inside a JDesktopPane gets an internal dialog, otherwise a normal one; op[0]
        // is the default choice in both.
        if (cOrig != null && JOptionPane.getDesktopPaneForComponent(cOrig) != null) {
            return JOptionPane.showInternalOptionDialog(cOrig, msg, titulo, tipoOpcao, tipoMsg, null, op, op[0]);
        }
        return JOptionPane.showOptionDialog(cOrig, msg, titulo, tipoOpcao, tipoMsg, null, op, op[0]);
    }
}
