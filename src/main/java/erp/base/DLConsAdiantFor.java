/*
 * Shows supplier advances in a dialog: a filter bar, a table of advances, and below it the offset
 * and refund movements of whichever advance is selected. listar fills the advances table from
 * FuncoesAdiantFor.lista. Every selection change then reloads the lower tables through
 * carregaCompensacoes, which also calls carregaDevolucoes. Each action (new, cancel, reverse
 * offset, refund, reverse refund) checks the selected rows first, calls FuncoesAdiantFor or a
 * child dialog, and on success runs listar again. The lists lista, compens and devols hold the row
 * objects whose indexes match the rows of the three tables.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.funcoes.FuncoesAdiantFor;
import erp.telas.EEDialogo;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

import org.freedom.componentes.JTextFieldPad;

public class DLConsAdiantFor extends EEDialogo {

    private static final long serialVersionUID = 1L;

    private final Connection conn;

    /**
     * Supplier code filter; it is prefilled by the constructor and read through getCodFor, where
     * an empty field counts as 0.
     */
    private final JTextFieldPad txtCodFor = new JTextFieldPad( 4, 8, 0 );

    /**
     * The labels run parallel to VAL_STATUS, so the selected index picks the status code sent to
     * the query; both arrays must keep the same order and length.
     */
    private final JComboBox<String> cbStatus = new JComboBox<>( new String[] { "Todos",
        "Aguardando pagamento", "Pago (com saldo)", "Compensado", "Devolvido", "Cancelado" } );

    /**
     * Status codes used across the dialog: A1 is the only status that can be cancelled, and A2 is
     * the only one counted in the total and eligible for a refund.
     */
    private static final String[] VAL_STATUS = { "", "A1", "A2", "A3", "A4", "AC" };

    private final JLabel lbTotal = new JLabel( " " );

    private final NumberFormat moeda = NumberFormat.getCurrencyInstance( new Locale( "pt", "BR" ) );

    private final SimpleDateFormat sdf = new SimpleDateFormat( "dd/MM/yyyy" );

    /**
     * Holds the advances in table row order, so row i of tabAdiant is lista.get(i); getSelecionado
     * depends on this.
     */
    private final List<FuncoesAdiantFor.Adiant> lista = new ArrayList<>();

    /**
     * Offsets of the selected advance, in the same order as the rows of modComp.
     */
    private final List<FuncoesAdiantFor.Compens> compens = new ArrayList<>();

    /**
     * Refunds of the selected advance, in the same order as the rows of modDev.
     */
    private final List<FuncoesAdiantFor.Devol> devols = new ArrayList<>();

    private final DefaultTableModel modAdiant = new DefaultTableModel( new Object[] { "Adiant.",
        "Fornecedor", "Data", "Valor", "Compensado", "Devolvido", "Saldo", "Situação", "Compra",
        "Limite p/ nota", "Título" }, 0 ) {

        private static final long serialVersionUID = 1L;


        // Every cell is read-only, so the table is only for viewing and selecting; all changes go
        // through the buttons.
        @Override
        public boolean isCellEditable( int row, int col ) {

            return false;
        }
    };

    private final DefaultTableModel modComp = new DefaultTableModel( new Object[] { "Comp.", "Data",
        "Título", "Parcela", "Doc/NF", "Valor", "Situação" }, 0 ) {

        private static final long serialVersionUID = 1L;


        @Override
        public boolean isCellEditable( int row, int col ) {

            return false;
        }
    };

    private final DefaultTableModel modDev = new DefaultTableModel( new Object[] { "Dev.", "Data",
        "Conta", "Planejamento", "Doc.", "Valor", "Lançamento", "Situação" }, 0 ) {

        private static final long serialVersionUID = 1L;


        @Override
        public boolean isCellEditable( int row, int col ) {

            return false;
        }
    };

    private final JTable tabAdiant = new JTable( modAdiant );

    private final JTable tabComp = new JTable( modComp );

    private final JTable tabDev = new JTable( modDev );

    private final JButton btNovo = new JButton( "Novo adiantamento" );

    private final JButton btCancAdiant = new JButton( "Cancelar adiantamento" );

    private final JButton btEstComp = new JButton( "Estornar compensação" );

    private final JButton btDevolver = new JButton( "Devolver saldo" );

    private final JButton btEstDev = new JButton( "Estornar devolução" );

    private final JButton btListar = new JButton( "Listar" );


    /**
     * Builds the layout, wires the buttons and the selection listener, and ends with listar, so
     * data appears as soon as the dialog opens.
     */
    public DLConsAdiantFor( final Component cOrig, final Connection con, final int codFor ) {

        super( cOrig );
        conn = con;
        setTitulo( "Adiantamentos a fornecedores" );
        setAtribos( 980, 600 );

        txtCodFor.setPreferredSize( new Dimension( 90, 22 ) );

        // Only a positive code prefills the filter, so passing 0 or a negative code leaves it
        // empty.
        if ( codFor > 0 ) {
            txtCodFor.setVlrInteger( codFor );
        }

        JPanel pnFiltro = new JPanel( new FlowLayout( FlowLayout.LEFT, 8, 6 ) );
        pnFiltro.add( new JLabel( "Cód.Fornec. (vazio = todos):" ) );
        pnFiltro.add( txtCodFor );
        pnFiltro.add( new JLabel( "Situação:" ) );
        pnFiltro.add( cbStatus );
        pnFiltro.add( btListar );
        pnFiltro.add( lbTotal );

        configuraTabela( tabAdiant, new int[] { 55, 230, 80, 95, 95, 85, 95, 130, 60, 90, 60 } );
        configuraTabela( tabComp, new int[] { 50, 85, 70, 60, 100, 100, 100 } );
        configuraTabela( tabDev, new int[] { 45, 85, 200, 110, 90, 100, 80, 90 } );

        JTabbedPane tpMov = new JTabbedPane();
        tpMov.addTab( "Compensações do adiantamento selecionado", new JScrollPane( tabComp ) );
        // The refunds tab is added only when existeDevolucao returns true; otherwise only the
        // offsets tab is shown.
        if ( FuncoesAdiantFor.existeDevolucao( conn ) ) {
            tpMov.addTab( "Devoluções do saldo", new JScrollPane( tabDev ) );
        }
        JSplitPane sp = new JSplitPane( JSplitPane.VERTICAL_SPLIT, new JScrollPane( tabAdiant ),
            tpMov );
        sp.setResizeWeight( 0.62 );

        JPanel pnBotoes = new JPanel( new FlowLayout( FlowLayout.LEFT, 8, 6 ) );
        pnBotoes.add( btNovo );
        pnBotoes.add( btCancAdiant );
        pnBotoes.add( btEstComp );
        // The refund and reverse-refund buttons use the same check as the refunds tab, so they are
        // hidden together with it.
        if ( FuncoesAdiantFor.existeDevolucao( conn ) ) {
            pnBotoes.add( btDevolver );
            pnBotoes.add( btEstDev );
        }

        JPanel pnSul = new JPanel( new BorderLayout() );
        pnSul.add( pnBotoes, BorderLayout.NORTH );
        pnSul.add( pnBordRodape, BorderLayout.SOUTH );

        c.add( pnFiltro, BorderLayout.NORTH );
        c.add( sp, BorderLayout.CENTER );
        c.add( pnSul, BorderLayout.SOUTH );

        // The dialog has a single Close button; with Cancel hidden, OK only closes it.
        btCancel.setVisible( false );
        btOK.setText( "Fechar" );

        btListar.addActionListener( new ActionListener() {

            @Override
            public void actionPerformed( ActionEvent e ) {

                listar();
            }
        } );

        btNovo.addActionListener( new ActionListener() {

            @Override
            public void actionPerformed( ActionEvent e ) {

                novo();
            }
        } );

        btCancAdiant.addActionListener( new ActionListener() {

            @Override
            public void actionPerformed( ActionEvent e ) {

                cancelaAdiantamento();
            }
        } );

        btEstComp.addActionListener( new ActionListener() {

            @Override
            public void actionPerformed( ActionEvent e ) {

                estornaCompensacao();
            }
        } );

        btDevolver.addActionListener( new ActionListener() {

            @Override
            public void actionPerformed( ActionEvent e ) {

                devolver();
            }
        } );

        btEstDev.addActionListener( new ActionListener() {

            @Override
            public void actionPerformed( ActionEvent e ) {

                estornaDevolucao();
            }
        } );

        tabAdiant.getSelectionModel().addListSelectionListener( new ListSelectionListener() {

            @Override
            public void valueChanged( ListSelectionEvent e ) {

                // Skips intermediate events while a selection is still being changed, so the lower
                // tables load once per final selection.
                if ( !e.getValueIsAdjusting() ) {
                    carregaCompensacoes();
                }
            }
        } );

        // Must run after the listeners are attached, because selecting the first row relies on
        // them to load the movements.
        listar();
    }


    private static JPanel comTitulo( final JScrollPane s, final String titulo ) {

        JPanel p = new JPanel( new BorderLayout() );
        p.add( new JLabel( " " + titulo ), BorderLayout.NORTH );
        p.add( s, BorderLayout.CENTER );
        return p;
    }


    private void configuraTabela( final JTable t, final int[] larg ) {

        t.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
        t.setRowHeight( 22 );

        // Widths are applied by position, so the array must not be longer than the table's column
        // count, or getColumn fails.
        for ( int i = 0; i < larg.length; i++ ) {
            t.getColumnModel().getColumn( i ).setPreferredWidth( larg[ i ] );
        }
    }


    /**
     * Reads the field value once, returning 0 when it is empty.
     */
    private int getCodFor() {

        return txtCodFor.getVlrInteger() == null ? 0 : txtCodFor.getVlrInteger();
    }


    private void listar() {

        modAdiant.setRowCount( 0 );
        modComp.setRowCount( 0 );
        // Tables and lists are cleared together so rows and objects never fall out of step.
        // Refunds are left to carregaCompensacoes, which clears them at the end.
        lista.clear();
        compens.clear();

        BigDecimal saldoTotal = BigDecimal.ZERO;

        try {
            // If the query fails, the error is shown and the method returns with empty tables and
            // the old total label unchanged.
            lista.addAll( FuncoesAdiantFor.lista( conn, getCodFor(),
                VAL_STATUS[ cbStatus.getSelectedIndex() ], false ) );
        }
        catch ( SQLException e ) {
            Funcoes.mensagemErro( this, "Não foi possível listar os adiantamentos!\n"
                + e.getMessage(), true, conn, e );
            return;
        }

        for ( FuncoesAdiantFor.Adiant a : lista ) {
            modAdiant.addRow( new Object[] { a.codAdiant, a.codFor + " - " + a.razFor,
                a.dtAdiant == null ? "" : sdf.format( a.dtAdiant ), moeda.format( a.valor ),
                moeda.format( a.compensado ), moeda.format( a.devolvido ),
                moeda.format( a.getSaldo() ), a.getDescStatus(),
                a.codCompra == null ? "" : a.codCompra.toString(),
                a.dtLimite == null ? "" : sdf.format( a.dtLimite ), a.codPag } );
            // Only paid advances with a balance (A2) add to the total. For example, A2 balances of
            // 100 and 50 plus an A1 of 200 give a total of 150.
            if ( "A2".equals( a.status ) ) {
                saldoTotal = saldoTotal.add( a.getSaldo() );
            }
        }

        lbTotal.setText( lista.size() + " adiantamento(s)   |   Saldo a compensar (pagos): "
            + moeda.format( saldoTotal ) );

        // Selects the first row by default; the selection listener then loads its offsets.
        if ( lista.size() > 0 ) {
            tabAdiant.setRowSelectionInterval( 0, 0 );
        }

        // Runs even when the list is empty and no row was selected, so the lower tables are
        // cleared in that case too.
        carregaCompensacoes();
    }


    /**
     * Returns null when no row is selected or the index is past the list, which callers treat as
     * "nothing chosen".
     */
    private FuncoesAdiantFor.Adiant getSelecionado() {

        int sel = tabAdiant.getSelectedRow();
        return sel >= 0 && sel < lista.size() ? lista.get( sel ) : null;
    }


    /**
     * Clears the offsets and, through carregaDevolucoes, the refunds before loading, so with no
     * selection both lower tables end up empty.
     */
    private void carregaCompensacoes() {

        modComp.setRowCount( 0 );
        compens.clear();
        // Refunds are refreshed here, so every path that reloads offsets also reloads refunds.
        carregaDevolucoes();

        FuncoesAdiantFor.Adiant a = getSelecionado();
        if ( a == null ) {
            return;
        }

        try {
            compens.addAll( FuncoesAdiantFor.compensacoes( conn, a.codFilial, a.codAdiant ) );
        }
        catch ( SQLException e ) {
            Funcoes.mensagemErro( this, "Não foi possível listar as compensações!\n"
                + e.getMessage(), true, conn, e );
            return;
        }

        for ( FuncoesAdiantFor.Compens m : compens ) {
            modComp.addRow( new Object[] { m.codComp,
                m.data == null ? "" : sdf.format( m.data ), m.codPag, m.nParcPag, m.docPag,
                moeda.format( m.valor ), "A".equals( m.status ) ? "Ativa" : "Estornada" } );
        }
    }


    /**
     * Opens the new-advance dialog with the current filter code. The list is reloaded only when
     * that dialog reports OK.
     */
    private void novo() {

        DLAdiantFor dl = new DLAdiantFor( this );
        dl.setConexao( conn );
        dl.setCodFor( getCodFor() );
        dl.setVisible( true );
        // The result is read once setVisible returns and before dispose releases the dialog.
        boolean ok = dl.OK;
        dl.dispose();
        if ( ok ) {
            listar();
        }
    }


    /**
     * Cancels an unpaid advance after asking for a reason, then reloads the list.
     */
    private void cancelaAdiantamento() {

        FuncoesAdiantFor.Adiant a = getSelecionado();

        if ( a == null ) {
            Funcoes.mensagemInforma( this, "Escolha o adiantamento que será cancelado!" );
            return;
        }

        // Advances that have been paid or settled cannot be cancelled; the message points the user
        // to an offset or a refund instead.
        if ( !"A1".equals( a.status ) ) {
            Funcoes.mensagemInforma( this, "Só é possível cancelar adiantamento que ainda não"
                + " foi pago.\nSe já foi pago, o saldo deve ser compensado ou devolvido pelo"
                + " fornecedor." );
            return;
        }

        String motivo = JOptionPane.showInputDialog( this, "Motivo do cancelamento do"
            + " adiantamento " + a.codAdiant + ":" );

        // A null reason means the input box was dismissed, so nothing happens and no message is
        // shown.
        if ( motivo == null ) {
            return;
        }

        // The reason is checked after trimming. For example, "  abc  " trims to 3 characters and
        // is rejected, while "atraso" (6) is accepted and saved trimmed.
        if ( motivo.trim().length() < 5 ) {
            Funcoes.mensagemInforma( this, "Informe o motivo do cancelamento (mínimo de 5"
                + " caracteres)!" );
            return;
        }

        try {
            FuncoesAdiantFor.cancelar( conn, a.codFilial, a.codAdiant, motivo.trim() );
            Funcoes.mensagemInforma( this, "Adiantamento " + a.codAdiant + " cancelado!" );
            listar();
        }
        catch ( SQLException e ) {
            Funcoes.mensagemErro( this, FuncoesAdiantFor.mensagemErro( e ), false, conn, e );
        }
    }


    /**
     * Reverses one active offset of the selected advance, giving the payable installment back its
     * value, then reloads while keeping the same advance selected.
     */
    private void estornaCompensacao() {

        FuncoesAdiantFor.Adiant a = getSelecionado();
        int sel = tabComp.getSelectedRow();

        // An offset row must be selected, and its index must still fall within compens.
        if ( a == null || sel < 0 || sel >= compens.size() ) {
            Funcoes.mensagemInforma( this, "Escolha a compensação que será estornada (lista de"
                + " baixo)!" );
            return;
        }

        FuncoesAdiantFor.Compens m = compens.get( sel );

        // Status A marks an active offset; any other status means it was already reversed.
        if ( !"A".equals( m.status ) ) {
            Funcoes.mensagemInforma( this, "Esta compensação já foi estornada." );
            return;
        }

        if ( Funcoes.mensagemConfirma( this, "Estornar a compensação " + m.codComp + " de "
            + moeda.format( m.valor ) + "?\nA parcela " + m.nParcPag + " do título "
            + m.codPag + " volta a ter esse valor a pagar." ) != JOptionPane.OK_OPTION ) {
            return;
        }

        try {
            FuncoesAdiantFor.estornarCompensacao( conn, a.codFilial, a.codAdiant, m.codComp );
            Funcoes.mensagemInforma( this, "Compensação estornada!" );
            // The selected row is saved before listar, which selects row 0. It is restored only if
            // that index still exists in the reloaded list, and restoring it fires the listener
            // that reloads this advance's offsets.
            int selAd = tabAdiant.getSelectedRow();
            listar();
            if ( selAd >= 0 && selAd < lista.size() ) {
                tabAdiant.setRowSelectionInterval( selAd, selAd );
            }
        }
        catch ( SQLException e ) {
            Funcoes.mensagemErro( this, FuncoesAdiantFor.mensagemErro( e ), false, conn, e );
        }
    }


    /**
     * Loads the refunds of the selected advance, but only when existeDevolucao allows it;
     * otherwise the table stays empty.
     */
    private void carregaDevolucoes() {

        modDev.setRowCount( 0 );
        devols.clear();

        FuncoesAdiantFor.Adiant a = getSelecionado();
        // existeDevolucao is checked on every reload, in the same way as when the tab was created.
        if ( a == null || !FuncoesAdiantFor.existeDevolucao( conn ) ) {
            return;
        }

        try {
            devols.addAll( FuncoesAdiantFor.devolucoes( conn, a.codFilial, a.codAdiant ) );
        }
        catch ( SQLException e ) {
            Funcoes.mensagemErro( this, "Não foi possível listar as devoluções!\n"
                + e.getMessage(), true, conn, e );
            return;
        }

        for ( FuncoesAdiantFor.Devol d : devols ) {
            // The account column appends " - description" only when descConta is not empty. For
            // example, account 1.01 with an empty description shows just "1.01".
            modDev.addRow( new Object[] { d.codDev, d.data == null ? "" : sdf.format( d.data ),
                d.numConta + ( d.descConta.length() > 0 ? " - " + d.descConta : "" ), d.codPlan,
                d.doc, moeda.format( d.valor ),
                d.codLanca == null ? "" : d.codLanca.toString(),
                "A".equals( d.status ) ? "Ativa" : "Estornada" } );
        }
    }


    /**
     * Opens the refund dialog for the selected advance and reloads after a successful refund,
     * keeping the same row selected.
     */
    private void devolver() {

        FuncoesAdiantFor.Adiant a = getSelecionado();

        if ( a == null ) {
            Funcoes.mensagemInforma( this, "Escolha o adiantamento que terá o saldo devolvido!" );
            return;
        }

        // Requires a paid advance (A2) with a balance above zero. A balance of exactly 0 or below
        // has signum <= 0 and is refused.
        if ( !"A2".equals( a.status ) || a.getSaldo().signum() <= 0 ) {
            Funcoes.mensagemInforma( this, "Só é possível registrar a devolução de adiantamento"
                + " já pago e que ainda tem saldo." );
            return;
        }

        DLDevolAdiant dl = new DLDevolAdiant( this, conn, a );
        dl.setVisible( true );
        boolean ok = dl.OK;
        dl.dispose();

        if ( ok ) {
            // The same reselection step as after reversing an offset: restore the old row index if
            // it still fits the reloaded list.
            int selAd = tabAdiant.getSelectedRow();
            listar();
            if ( selAd >= 0 && selAd < lista.size() ) {
                tabAdiant.setRowSelectionInterval( selAd, selAd );
            }
        }
    }


    /**
     * Reverses one active refund of the selected advance; the message tells the user that the
     * entry posted to the account is removed and the amount goes back to the advance balance.
     */
    private void estornaDevolucao() {

        FuncoesAdiantFor.Adiant a = getSelecionado();
        int sel = tabDev.getSelectedRow();

        // A refund row must be selected and must fall within devols. When the refunds tab is
        // hidden, the selected row is always -1.
        if ( a == null || sel < 0 || sel >= devols.size() ) {
            Funcoes.mensagemInforma( this, "Escolha a devolução que será estornada (aba"
                + " Devoluções do saldo)!" );
            return;
        }

        FuncoesAdiantFor.Devol d = devols.get( sel );

        // Only an active refund (status A) can be reversed.
        if ( !"A".equals( d.status ) ) {
            Funcoes.mensagemInforma( this, "Esta devolução já foi estornada." );
            return;
        }

        if ( Funcoes.mensagemConfirma( this, "Estornar a devolução " + d.codDev + " de "
            + moeda.format( d.valor ) + "?\nO lançamento de entrada na conta " + d.numConta
            + " é excluído e o valor volta ao saldo do adiantamento." ) != JOptionPane.OK_OPTION ) {
            return;
        }

        try {
            FuncoesAdiantFor.estornarDevolucao( conn, a.codFilial, a.codAdiant, d.codDev );
            Funcoes.mensagemInforma( this, "Devolução estornada!" );
            // Keeps the user on the same advance after the reload, when that row index still
            // exists.
            int selAd = tabAdiant.getSelectedRow();
            listar();
            if ( selAd >= 0 && selAd < lista.size() ) {
                tabAdiant.setRowSelectionInterval( selAd, selAd );
            }
        }
        catch ( SQLException e ) {
            Funcoes.mensagemErro( this, FuncoesAdiantFor.mensagemErro( e ), false, conn, e );
        }
    }
}
