/*
 * Lets the user replace the installments of one payable title with those of another purchase
 * payment plan. The header shows the title's data. Choosing a plan runs ReparcelaPagar.simula and
 * fills a preview table whose due dates can be edited in place. Confirmation is allowed only when
 * the simulated installments add up to the title's net total within one cent; the caller then
 * reads getCodPlano and getVencimentos. The combo box, the preview list and codPlano are shared
 * state that atualizaPrevia rebuilds on every selection.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.funcoes.PlanoPagXml;
import erp.funcoes.ReparcelaPagar;
import erp.telas.EEDialogo;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

public class DLReparcelaPag extends EEDialogo {

    private static final long serialVersionUID = 1L;

    private final Connection con;
    private final ReparcelaPagar.Titulo t;
    private final JComboBox<String> cbPlanos = new JComboBox<>();
    private final List<String[]> planos = new ArrayList<>(); // {codplan, descrplan, nparc}
    /**
     * Rows of the preview. The table model and getVencimentos read this list directly, and
     * atualizaPrevia empties and refills it.
     */
    private final List<ReparcelaPagar.Parcela> previa = new ArrayList<>();
    private final JLabel lbTot = new JLabel(" ");
    private final JTable tab;
    private final ModeloPrevia modelo = new ModeloPrevia();
    private final NumberFormat moeda = NumberFormat.getCurrencyInstance(new Locale("pt","BR"));
    private final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

    /**
     * Zero means no plan has passed the total check. It is set only together with enabling OK.
     */
    private int codPlano = 0;

    public DLReparcelaPag(Component cOrig, Connection con, ReparcelaPagar.Titulo t) {

        super(cOrig);
        this.con = con;
        this.t = t;

        setTitulo("Reparcelar o pagamento " + t.codPag);
        setAtribos(640, 470);

        // ===== Cabecalho: dados do titulo alvo =====
        JLabel lb1 = new JLabel("Pagamento " + t.codPag
                + (t.docPag.length() > 0 ? "  -  Doc/NF " + t.docPag : "")
                + (t.codCompra != null ? "  -  Compra " + t.codCompra : ""));
        lb1.setFont(new Font("Arial", Font.BOLD, 13));
        JLabel lb2 = new JLabel("Fornecedor: " + t.codFor + " - " + t.razFor);
        // dataPag may be null, and then the base date is left blank.
        JLabel lb3 = new JLabel("Valor total: " + moeda.format(t.totLiquido)
                + "     Parcelas atuais: " + t.atuais.size()
                + "     Plano atual: " + t.descPlano
                + "     Data base: " + (t.dataPag == null ? "" : sdf.format(t.dataPag)));
        JPanel pnTopo = new JPanel(new GridLayout(3, 1, 0, 2));
        pnTopo.add(lb1); pnTopo.add(lb2); pnTopo.add(lb3);

        // ===== Escolha do plano =====
        JPanel pnPlano = new JPanel(new BorderLayout(6, 0));
        pnPlano.add(new JLabel("Novo plano de pagamento:"), BorderLayout.WEST);
        cbPlanos.setPreferredSize(new Dimension(380, 24));
        pnPlano.add(cbPlanos, BorderLayout.CENTER);

        JPanel pnNorte = new JPanel(new BorderLayout(0, 6));
        pnNorte.add(pnTopo, BorderLayout.NORTH);
        pnNorte.add(pnPlano, BorderLayout.SOUTH);

        // ===== Tabela de previa =====
        tab = new JTable(modelo);
        tab.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        tab.setRowHeight(22);
        // Widths in the model's column order. There is one entry for each of the five columns.
        int[] larg = {60, 70, 80, 130, 150};
        for (int i = 0; i < larg.length; i++) {
            tab.getColumnModel().getColumn(i).setPreferredWidth(larg[i]);
        }
        lbTot.setFont(new Font("Arial", Font.BOLD, 12));
        JLabel lbAviso = new JLabel(
                "As parcelas atuais serão substituídas por estas. Para mudar um vencimento, "
                + "dê duplo clique na data (dd/mm/aaaa).");

        JPanel pnBaixo = new JPanel(new GridLayout(2, 1, 0, 2));
        pnBaixo.add(lbTot);
        pnBaixo.add(lbAviso);

        JPanel pnCentro = new JPanel(new BorderLayout());
        pnCentro.add(new JScrollPane(tab), BorderLayout.CENTER);
        pnCentro.add(pnBaixo, BorderLayout.SOUTH);

        // c and pnBordRodape come from EEDialogo; the footer keeps its OK button.
        c.add(pnNorte, BorderLayout.NORTH);
        c.add(pnCentro, BorderLayout.CENTER);
        c.add(pnBordRodape, BorderLayout.SOUTH);

        btOK.setText("Reparcelar");
        btOK.setPreferredSize(new Dimension(130, 30));

        // carrega planos
        try {
            // If the query fails, the list stays empty and the combo box shows only the
            // placeholder.
            planos.addAll(PlanoPagXml.planosCompra(con));
        } catch (SQLException err) {
            err.printStackTrace();
        }
        // The placeholder takes index 0, so combo index n maps to planos entry n-1.
        cbPlanos.addItem("(escolha o plano)");
        for (String[] p : planos) {
            cbPlanos.addItem(p[0] + " - " + p[1] + " (" + p[2] + " parc.)");
        }
        // The listener is registered after the items are added, so filling the combo box does not
        // trigger a simulation.
        cbPlanos.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                atualizaPrevia();
            }
        });

        btOK.setEnabled(false);
    }

    public int getCodPlano() {
        return codPlano;
    }

    /** Vencimentos (possivelmente editados) para gravar as novas parcelas. */
    public List<Date> getVencimentos() {
        List<Date> l = new ArrayList<>();
        for (ReparcelaPagar.Parcela p : previa) {
            l.add(p.venc);
        }
        return l;
    }

    /**
     * State is reset first, so the placeholder or a failed simulation leaves OK disabled, codPlano
     * at 0 and the table empty.
     */
    private void atualizaPrevia() {
        previa.clear();
        codPlano = 0;
        btOK.setEnabled(false);
        lbTot.setText(" ");

        int i = cbPlanos.getSelectedIndex() - 1;
        if (i >= 0) {
            try {
                int plano = Integer.parseInt(planos.get(i)[0]);
                previa.addAll(ReparcelaPagar.simula(con, t, plano));
                BigDecimal soma = BigDecimal.ZERO;
                for (ReparcelaPagar.Parcela p : previa) {
                    soma = soma.add(p.valor);
                }
                String s = "Total das parcelas: " + moeda.format(soma)
                        + "     Valor do pagamento: " + moeda.format(t.totLiquido);
                // Tolerance of one cent. For a total of 100.00, installments summing to 99.99
                // differ by exactly 0.01 and are accepted. At 99.98 the warning is shown and OK
                // stays disabled.
                if (soma.subtract(t.totLiquido).abs().compareTo(new BigDecimal("0.01")) > 0) {
                    s += "   (ATENÇÃO: diferença)";
                } else {
                    codPlano = plano;
                    btOK.setEnabled(true);
                }
                lbTot.setText(s);
            } catch (SQLException err) {
                err.printStackTrace();
                Funcoes.mensagemInforma(this,
                    "Não foi possível montar as parcelas deste plano:\n" + err.getMessage());
            }
        }
        // Fired on every path, so a cleared preview also empties the table.
        modelo.fireTableDataChanged();
    }

    @Override
    public void ok() {
        if (codPlano == 0) {
            Funcoes.mensagemInforma(this, "Escolha o novo plano de pagamento!");
            return;
        }
        super.ok();
    }

    /**
     * Exposes previa as five columns. Only the due date, column 3, can be edited.
     */
    private class ModeloPrevia extends AbstractTableModel {

        private static final long serialVersionUID = 1L;

        private final String[] cols = {"Parc.", "Dias", "Percentual", "Vencimento", "Valor da parcela"};

        @Override
        public int getRowCount() {
            return previa.size();
        }

        @Override
        public int getColumnCount() {
            return cols.length;
        }

        @Override
        public String getColumnName(int col) {
            return cols[col];
        }

        @Override
        public boolean isCellEditable(int row, int col) {
            return col == 3;
        }

        @Override
        public void setValueAt(Object valor, int row, int col) {
            if (col != 3 || valor == null) {
                return;
            }
            String txt = valor.toString().trim();
            try {
                // A fresh non-lenient formatter rejects 31/02 instead of rolling it into March.
                // The year range rejects "01/01/24", which yyyy reads as year 24.
                SimpleDateFormat f = new SimpleDateFormat("dd/MM/yyyy");
                f.setLenient(false);
                java.util.Date d = f.parse(txt);
                java.util.Calendar cal = java.util.Calendar.getInstance();
                cal.setTime(d);
                if (cal.get(java.util.Calendar.YEAR) < 2000 || cal.get(java.util.Calendar.YEAR) > 2100) {
                    throw new ParseException(txt, 0);
                }
                // On a parse error the old date is kept, and the row refresh below shows it again.
                previa.get(row).venc = new java.sql.Date(d.getTime());
            } catch (ParseException err) {
                Funcoes.mensagemInforma(DLReparcelaPag.this,
                    "Data inválida: '" + txt + "'. Use o formato dd/mm/aaaa.");
            }
            fireTableRowsUpdated(row, row);
        }

        @Override
        public Object getValueAt(int row, int col) {
            ReparcelaPagar.Parcela p = previa.get(row);
            switch (col) {
                case 0: return p.nparc;
                case 1: return p.dias;
                // Percentage rounded half up to two places, so 33.3333 shows as "33.33 %".
                case 2: return p.perc.setScale(2, java.math.RoundingMode.HALF_UP) + " %";
                case 3: return sdf.format(p.venc);
                // Column 4, the installment value as currency.
                default: return moeda.format(p.valor);
            }
        }
    }
}
