/*
 * Shows, adds, edits and deletes the images stored for one parent document in a table whose name,
 * column suffix and key columns come from a Config. Every query builds its WHERE from the Config
 * keys and binds their values in that same map order. Rows are loaded into a list model of Foto
 * entries. Selecting one saves any pending edit of the previous photo, then shows the new one in
 * the zoomable viewer and the description and size fields. New images come from a file chooser,
 * drag-and-drop or the clipboard. The caller reads isAlterou and getAcaoImpressao after the dialog
 * is disposed.
 */
package erp.base;

import erp.funcoes.Funcoes;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.freedom.componentes.ImagemUtil;

/**
 * Galeria de fotos de um documento.
 *
 * Trabalha com a convencao das tabelas de fotos:
 *   colunas: colunas da chave, CODFOTO<sufixo>, DESCFOTO<sufixo>, TIPOFOTO<sufixo>,
 *            FOTO<sufixo>, DTALT, HALT, IDUSUALT
 */
public class DLGaleriaFotos extends JDialog {

    private static final long serialVersionUID = 1L;

    // Acao solicitada ao imprimir, lida por quem chama apos dispose()
    /** Visualizar o relatorio de fotos (jasper). */
    public static final String ACAO_VISUALIZAR = "V";
    /** Imprimir o relatorio de fotos direto (jasper). */
    public static final String ACAO_IMPRIMIR = "I";

    // -----------------------------------------------------------------------
    //  Configuracao de uma tabela de fotos
    // -----------------------------------------------------------------------
    public static class Config {
        /** Nome da tabela de fotos. */
        public String tabela;
        /** Sufixo das colunas: CODFOTO, DESCFOTO, TIPOFOTO e FOTO. */
        public String sufixo;
        /** Colunas da chave do documento (FK para o pai, vem antes do CODFOTO). */
        public LinkedHashMap<String, Object> chave = new LinkedHashMap<String, Object>();
        /** Titulo exibido na janela. */
        public String tituloDoc = "";
        /** Jasper de impressao. */
        public String relatorio = "/erp/relatorios/geral/RFotosDoc.jasper";
        /** Janela que abriu a galeria. */
        public JInternalFrame tela;

        /**
         * Each accessor joins a fixed prefix with sufixo. For example, a sufixo of "PD" gives
         * CODFOTOPD, DESCFOTOPD, TIPOFOTOPD and FOTOPD.
         */
        public String colCod() { return "CODFOTO" + sufixo; }
        public String colDesc() { return "DESCFOTO" + sufixo; }
        public String colTipo() { return "TIPOFOTO" + sufixo; }
        public String colFoto() { return "FOTO" + sufixo; }

        /** SQL que retorna exatamente os campos do relatorio padrao (CODFOTO, DESCFOTO, TIPOFOTO, FOTO). */
        public String sqlRelatorio() {
            // Builds a plain SQL string with the key values written inline instead of as
            // parameters. The columns are aliased to the fixed names CODFOTO, DESCFOTO, TIPOFOTO
            // and FOTO, so one report can serve any suffix.
            final StringBuilder sb = new StringBuilder();
            sb.append("SELECT F." + colCod() + " CODFOTO, F." + colDesc() + " DESCFOTO, F."
                    + colTipo() + " TIPOFOTO, F." + colFoto() + " FOTO ");
            sb.append("FROM " + tabela + " F WHERE ");
            // prim puts " AND " only between conditions, so two keys give "F.A=1 AND F.B='X'".
            boolean prim = true;
            for (Map.Entry<String, Object> e : chave.entrySet()) {
                if (!prim) { sb.append(" AND "); }
                prim = false;
                final Object v = e.getValue();
                if (v instanceof Number) {
                    // Number keys go through intValue, so a key held as a Long or decimal is
                    // written as its int value.
                    sb.append("F." + e.getKey() + "=" + ((Number) v).intValue());
                } else {
                    // Non-numeric keys are single-quoted with embedded quotes doubled; for
                    // example, O'BRIEN is written as 'O''BRIEN'.
                    sb.append("F." + e.getKey() + "='" + String.valueOf(v).replace("'", "''") + "'");
                }
            }
            sb.append(" ORDER BY F." + colCod());
            return sb.toString();
        }
    }

    // -----------------------------------------------------------------------
    //  Modelo
    // -----------------------------------------------------------------------
    private static class Foto {
        int cod;
        String desc;
        String tipo;   // codigo (P/M/N/G)
        byte[] bytes;
        BufferedImage thumb; // miniatura para a lista
        int larg;
        int alt;
    }

    /**
     * TIPOS_COD and TIPOS_DESC are parallel arrays: combo index i shows TIPOS_DESC[i] and is
     * stored as TIPOS_COD[i], so both arrays must keep the same order and length.
     */
    private static final String[] TIPOS_COD = { "P", "M", "N", "G" };
    private static final String[] TIPOS_DESC = { "Pequena", "M\u00e9dia", "Natural", "Grande" };
    /**
     * Static, so the folder chosen last is shared by every instance of this dialog in the JVM; it
     * is only updated when the chooser returns at least one file.
     */
    private static File ultimoDir = null; // lembra a pasta do JFileChooser entre abrir/fechar

    // -----------------------------------------------------------------------
    //  Estado
    // -----------------------------------------------------------------------
    private final Connection con;
    private final Config cfg;

    /**
     * The single owner of the Foto objects; the list, the renderer, selection and the save and
     * delete paths all work on these same instances.
     */
    private final DefaultListModel<Foto> modelo = new DefaultListModel<Foto>();
    private final JList<Foto> lista = new JList<Foto>(modelo);
    private final Visualizador viz = new Visualizador();

    private final JTextField txtDesc = new JTextField(36);
    private final JComboBox<String> cbTam = new JComboBox<String>(TIPOS_DESC);
    private final JLabel lbInfo = new JLabel(" ");
    private final JLabel lbContagem = new JLabel(" ");

    /**
     * fotoAtual is the photo whose values sit in txtDesc and cbTam; salvaPendente compares against
     * it and writes into it. imagemCache holds the full decoded image for code codImagemCache,
     * where -1 means nothing is cached.
     */
    private Foto fotoAtual = null;
    private int codImagemCache = -1;
    private BufferedImage imagemCache = null;
    /**
     * While true, the list selection listener does nothing; it is set while the model is rebuilt
     * in carrega and while an element is removed in excluirSelecionada.
     */
    private boolean carregando = false;

    private boolean alterou = false;
    private String acaoImpressao = null;

    /**
     * Order matters here. montaTela registers the selection listener, carrega fills the model with
     * the listener muted, and selecionaCodigo runs last, so its selection event reaches mostra. If
     * codSelecionar is not found, the first photo is selected.
     */
    public DLGaleriaFotos(Window owner, Connection con, Config cfg, int codSelecionar) {
        super(owner, "Galeria de fotos - " + cfg.tituloDoc, Dialog.ModalityType.APPLICATION_MODAL);
        this.con = con;
        this.cfg = cfg;

        // The window close button is routed through fechar, so a pending description or size
        // change is saved before dispose.
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                fechar();
            }
        });

        montaTela();
        carrega();

        final Dimension tela = Toolkit.getDefaultToolkit().getScreenSize();
        // The dialog takes 85% of each screen dimension; for example, a 1920x1080 screen gives
        // 1632x918.
        setSize((int) (tela.width * 0.85), (int) (tela.height * 0.85));
        setLocationRelativeTo(owner);

        selecionaCodigo(codSelecionar);
    }

    /** @return true se alguma foto foi adicionada, alterada ou excluida. */
    public boolean isAlterou() {
        return alterou;
    }

    /** @return ACAO_VISUALIZAR, ACAO_IMPRIMIR ou null (nada). */
    public String getAcaoImpressao() {
        return acaoImpressao;
    }

    // -----------------------------------------------------------------------
    //  Montagem da tela
    // -----------------------------------------------------------------------
    private JButton botao(String texto, String dica) {
        // Toolbar and navigation buttons are made non-focusable; btSalvar switches focus back on
        // right after it is created.
        final JButton bt = new JButton(texto);
        bt.setToolTipText(dica);
        bt.setFocusable(false);
        return bt;
    }

    private void montaTela() {
        final JPanel pnRaiz = new JPanel(new BorderLayout(0, 0));
        setContentPane(pnRaiz);

        // ---- Barra de acoes ----
        final JToolBar tb = new JToolBar();
        tb.setFloatable(false);
        tb.setBorder(BorderFactory.createEmptyBorder(6, 8, 6, 8));

        final JButton btAdd = botao("Adicionar fotos...", "Escolher uma ou v\u00e1rias imagens (tamb\u00e9m \u00e9 poss\u00edvel arrastar arquivos para esta janela)");
        final JButton btColar = botao("Colar", "Colar imagem ou arquivos da \u00e1rea de transfer\u00eancia (Ctrl+V)");
        final JButton btExcluir = botao("Excluir", "Excluir a foto selecionada (Delete)");
        final JButton btImp = botao("Imprimir fotos...", "Visualizar/imprimir as fotos deste documento");
        final JButton btFechar = botao("Fechar", "Fechar a galeria (Esc)");

        tb.add(btAdd);
        tb.addSeparator(new Dimension(6, 0));
        tb.add(btColar);
        tb.addSeparator(new Dimension(6, 0));
        tb.add(btExcluir);
        tb.addSeparator(new Dimension(18, 0));
        tb.add(btImp);
        tb.add(Box.createHorizontalGlue());

        lbContagem.setForeground(new Color(0x55, 0x55, 0x55));
        tb.add(lbContagem);
        tb.addSeparator(new Dimension(14, 0));
        tb.add(btFechar);
        pnRaiz.add(tb, BorderLayout.NORTH);

        // ---- Lista lateral (miniaturas) ----
        lista.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        lista.setCellRenderer(new RenderFoto());
        // Fixed cell sizes mean the list does not ask the renderer for each cell's preferred size.
        // The 224x176 cell holds a thumbnail made with bounds 200x140 plus the caption line and
        // padding.
        lista.setFixedCellWidth(224);
        lista.setFixedCellHeight(176);
        lista.setBackground(new Color(0xF2, 0xF2, 0xF2));
        final JScrollPane spLista = new JScrollPane(lista);
        spLista.setPreferredSize(new Dimension(244, 100));
        spLista.setBorder(BorderFactory.createMatteBorder(0, 0, 0, 1, new Color(0xCC, 0xCC, 0xCC)));
        pnRaiz.add(spLista, BorderLayout.WEST);

        // ---- Area do visualizador + painel de edicao ----
        final JPanel pnCentro = new JPanel(new BorderLayout());
        pnCentro.add(viz, BorderLayout.CENTER);

        final JPanel pnDados = new JPanel();
        pnDados.setLayout(new BorderLayout(0, 4));
        pnDados.setBorder(BorderFactory.createEmptyBorder(8, 10, 8, 10));

        // linha 1: descricao + tamanho + salvar
        final JPanel pnLin1 = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        pnLin1.add(new JLabel("Descri\u00e7\u00e3o:"));
        pnLin1.add(txtDesc);
        pnLin1.add(new JLabel("Tamanho na impress\u00e3o:"));
        pnLin1.add(cbTam);
        final JButton btSalvar = botao("Salvar altera\u00e7\u00f5es", "Grava a descri\u00e7\u00e3o e o tamanho (tamb\u00e9m grava ao trocar de foto)");
        btSalvar.setFocusable(true);
        pnLin1.add(btSalvar);

        // linha 2: navegacao + zoom
        final JPanel pnLin2 = new JPanel(new BorderLayout());
        lbInfo.setForeground(new Color(0x66, 0x66, 0x66));
        pnLin2.add(lbInfo, BorderLayout.WEST);

        final JPanel pnNav = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 0));
        final JButton btAnt = botao("< Anterior", "Foto anterior (seta esquerda)");
        final JButton btProx = botao("Pr\u00f3xima >", "Pr\u00f3xima foto (seta direita)");
        final JButton btAjustar = botao("Ajustar", "Ajustar \u00e0 janela");
        final JButton bt100 = botao("100%", "Tamanho real (duplo clique na imagem alterna)");
        final JButton btMenos = botao("-", "Diminuir zoom (ou roda do mouse)");
        final JButton btMais = botao("+", "Aumentar zoom (ou roda do mouse)");
        pnNav.add(btAnt);
        pnNav.add(btProx);
        pnNav.add(Box.createHorizontalStrut(14));
        pnNav.add(btAjustar);
        pnNav.add(bt100);
        pnNav.add(btMenos);
        pnNav.add(btMais);
        pnLin2.add(pnNav, BorderLayout.EAST);

        pnDados.add(pnLin1, BorderLayout.NORTH);
        pnDados.add(pnLin2, BorderLayout.SOUTH);
        pnCentro.add(pnDados, BorderLayout.SOUTH);
        pnRaiz.add(pnCentro, BorderLayout.CENTER);

        // ---- Acoes dos botoes ----
        btAdd.addActionListener(e -> escolherArquivos());
        btColar.addActionListener(e -> colar());
        btExcluir.addActionListener(e -> excluirSelecionada());
        btImp.addActionListener(e -> perguntaImpressao());
        btFechar.addActionListener(e -> fechar());

        // Pressing Enter in the description field and clicking the save button both write the
        // current values immediately.
        btSalvar.addActionListener(e -> salvaPendente(true));
        txtDesc.addActionListener(e -> salvaPendente(true));

        btAnt.addActionListener(e -> navega(-1));
        btProx.addActionListener(e -> navega(1));
        btAjustar.addActionListener(e -> viz.ajustar());
        bt100.addActionListener(e -> viz.tamanhoReal());
        // The zoom steps 0.8 and 1.25 are reciprocals, so "-" followed by "+" returns to the same
        // scale unless the 0.05–8.0 clamp in zoomEm cut in.
        btMenos.addActionListener(e -> viz.zoomPasso(0.8));
        btMais.addActionListener(e -> viz.zoomPasso(1.25));

        lista.addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                // Intermediate adjusting events and events fired while the model is being rebuilt
                // are ignored. salvaPendente must run before mostra, because mostra replaces
                // fotoAtual and reloads the fields from the new photo.
                if (e.getValueIsAdjusting() || carregando) {
                    return;
                }
                salvaPendente(false);
                mostra(lista.getSelectedValue());
            }
        });

        // ---- Atalhos de teclado ----
        final InputMap im = getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        final ActionMap am = getRootPane().getActionMap();
        atalho(im, am, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "fechar", () -> fechar());
        atalho(im, am, KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), "ant", () -> navega(-1));
        atalho(im, am, KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), "prox", () -> navega(1));
        atalho(im, am, KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0), "ant2", () -> navega(-1));
        atalho(im, am, KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0), "prox2", () -> navega(1));
        atalho(im, am, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "del", () -> excluirSelecionada());
        atalho(im, am, KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_DOWN_MASK), "colar", () -> colar());

        // ---- Arrastar arquivos para a janela ----
        final TransferHandler th = new TransferHandler() {
            private static final long serialVersionUID = 1L;

            @Override
            public boolean canImport(TransferSupport s) {
                return s.isDataFlavorSupported(DataFlavor.javaFileListFlavor);
            }

            @Override
            @SuppressWarnings("unchecked")
            public boolean importData(TransferSupport s) {
                try {
                    final Transferable t = s.getTransferable();
                    final List<File> arqs = (List<File>) t.getTransferData(DataFlavor.javaFileListFlavor);
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            adicionarArquivos(arqs);
                        }
                    });
                    return true;
                } catch (Exception err) {
                    err.printStackTrace();
                    return false;
                }
            }
        };
        // The same handler goes on the root panel, the list and the viewer, so a drop anywhere in
        // the dialog is accepted.
        pnRaiz.setTransferHandler(th);
        lista.setTransferHandler(th);
        viz.setTransferHandler(th);
    }

    /**
     * nome joins the InputMap entry to its ActionMap action; reusing a name would replace the
     * earlier action.
     */
    private void atalho(InputMap im, ActionMap am, KeyStroke ks, String nome, final Runnable acao) {
        im.put(ks, nome);
        am.put(nome, new AbstractAction() {
            private static final long serialVersionUID = 1L;
            @Override
            public void actionPerformed(ActionEvent e) {
                acao.run();
            }
        });
    }

    // -----------------------------------------------------------------------
    //  Banco de dados
    // -----------------------------------------------------------------------
    private String whereChave() {
        // Produces " WHERE A=? AND B=?" in chave key order. bindChave walks chave.values() in the
        // same LinkedHashMap order, so placeholders and values line up.
        final StringBuilder sb = new StringBuilder(" WHERE ");
        boolean prim = true;
        for (String col : cfg.chave.keySet()) {
            if (!prim) { sb.append(" AND "); }
            prim = false;
            sb.append(col + "=?");
        }
        return sb.toString();
    }

    /**
     * Binds the key values starting at idx and returns the next free index; for example, two keys
     * bound from 1 return 3, which is where the caller binds its own parameters.
     */
    private int bindChave(PreparedStatement ps, int idx) throws SQLException {
        for (Object v : cfg.chave.values()) {
            // Number values are bound with setInt after intValue; everything else goes through
            // String.valueOf and setString.
            if (v instanceof Number) {
                ps.setInt(idx++, ((Number) v).intValue());
            } else {
                ps.setString(idx++, String.valueOf(v));
            }
        }
        return idx;
    }

    /**
     * commit and rollback act only when auto-commit is off; with auto-commit on, each statement is
     * already final once it executes.
     */
    private void commit() throws SQLException {
        if (!con.getAutoCommit()) { con.commit(); }
    }

    private void rollback() {
        try {
            if (!con.getAutoCommit()) { con.rollback(); }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Prints the stack trace and shows the message plus the exception text in an error dialog
     * owned by this window.
     */
    private void erro(String msg, Exception err) {
        err.printStackTrace();
        JOptionPane.showMessageDialog(this, msg + "\n" + err.getMessage(), "Fotos", JOptionPane.ERROR_MESSAGE);
    }

    private BufferedImage miniatura(BufferedImage bi) {
        // Passes the bounds 200x140 to ImagemUtil.encaixar; a null image gives a null thumbnail.
        return bi == null ? null : ImagemUtil.encaixar(bi, 200, 140);
    }

    // -----------------------------------------------------------------------
    //  Carregamento / navegacao
    // -----------------------------------------------------------------------
    private void carrega() {
        // Clears and refills the model with all photos of the document, ordered by code. Each
        // row's bytes are decoded once here for size and thumbnail; the full image is decoded
        // again only when shown. If an SQLException occurs, the rows read before it stay in the
        // model.
        carregando = true;
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        try {
            modelo.clear();
            final String sql = "SELECT " + cfg.colCod() + ", " + cfg.colDesc() + ", " + cfg.colTipo()
                    + ", " + cfg.colFoto() + " FROM " + cfg.tabela + whereChave() + " ORDER BY " + cfg.colCod();
            final PreparedStatement ps = con.prepareStatement(sql);
            bindChave(ps, 1);
            final ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                final Foto f = new Foto();
                f.cod = rs.getInt(1);
                f.desc = Objects.toString(rs.getString(2), "");
                f.tipo = rs.getString(3);
                f.bytes = rs.getBytes(4);
                final BufferedImage bi = ImagemUtil.ler(f.bytes);
                if (bi != null) {
                    f.larg = bi.getWidth();
                    f.alt = bi.getHeight();
                    f.thumb = miniatura(bi);
                }
                modelo.addElement(f);
            }
            rs.close();
            ps.close();
            // Commits after the read so a manual-commit connection does not keep the read
            // transaction open.
            commit();
        } catch (SQLException err) {
            erro("Erro ao carregar as fotos!", err);
        } finally {
            // Reset in finally so the selection listener is re-enabled even when loading fails.
            carregando = false;
            setCursor(Cursor.getDefaultCursor());
        }
        atualizaContagem();
    }

    private void atualizaContagem() {
        final int n = modelo.getSize();
        // For example, 0 gives "Nenhuma foto", 1 gives "1 foto" and 3 gives "3 fotos".
        lbContagem.setText(n == 0 ? "Nenhuma foto" : (n + (n == 1 ? " foto" : " fotos")));
    }

    private void selecionaCodigo(int cod) {
        int idx = -1;
        for (int i = 0; i < modelo.getSize(); i++) {
            if (modelo.get(i).cod == cod) { idx = i; break; }
        }
        // Falls back to the first photo when the code is missing. With an empty model no selection
        // event will fire, so mostra(null) is called directly to set the empty state.
        if (idx < 0 && modelo.getSize() > 0) { idx = 0; }
        if (idx >= 0) {
            lista.setSelectedIndex(idx);
            lista.ensureIndexIsVisible(idx);
        } else {
            mostra(null);
        }
    }

    /**
     * Loads a photo into the fields and viewer; null disables the fields and shows the
     * instructions instead.
     */
    private void mostra(Foto f) {
        fotoAtual = f;
        if (f == null) {
            viz.setImagem(null);
            txtDesc.setText("");
            txtDesc.setEnabled(false);
            cbTam.setEnabled(false);
            lbInfo.setText("Adicione fotos pelo bot\u00e3o acima, arrastando arquivos para esta janela ou colando (Ctrl+V).");
            return;
        }
        txtDesc.setEnabled(true);
        cbTam.setEnabled(true);
        txtDesc.setText(f.desc);
        // Starts at 1 so a null or unknown tipo shows "Média" ("M"), the same code used for new
        // photos. The codes are distinct, so at most one index matches.
        int ix = 1;
        for (int i = 0; i < TIPOS_COD.length; i++) {
            if (TIPOS_COD[i].equals(f.tipo)) { ix = i; }
        }
        cbTam.setSelectedIndex(ix);

        // Decodes the full image only when the code differs from the cached one.
        // excluirSelecionada resets the cache because proximoCodigo can hand a deleted code to the
        // next insert.
        if (f.cod != codImagemCache) {
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            imagemCache = ImagemUtil.ler(f.bytes);
            codImagemCache = f.cod;
            setCursor(Cursor.getDefaultCursor());
        }
        viz.setImagem(imagemCache);

        // Size in whole KB; for example, 153600 bytes gives "150 KB". It is left empty when there
        // are no bytes.
        final String tam = f.bytes == null ? "" : String.format(" \u0095 %.0f KB", f.bytes.length / 1024.0);
        lbInfo.setText("Foto " + f.cod + "  \u0095  "
                + (f.larg > 0 ? (f.larg + " x " + f.alt + " px") : "formato n\u00e3o reconhecido")
                + tam);
    }

    /**
     * Moves the selection by delta without wrapping; it does nothing with no selection or at
     * either end of the list.
     */
    private void navega(int delta) {
        final int idx = lista.getSelectedIndex();
        if (idx < 0) { return; }
        final int novo = idx + delta;
        if (novo >= 0 && novo < modelo.getSize()) {
            lista.setSelectedIndex(novo);
            lista.ensureIndexIsVisible(novo);
        }
    }

    // -----------------------------------------------------------------------
    //  Edicao / salvamento
    // -----------------------------------------------------------------------
    private void salvaPendente(boolean aviso) {
        final Foto f = fotoAtual;
        if (f == null) { return; }
        String novaDesc = txtDesc.getText().trim();
        // A blank description reverts to the stored one, so a photo never gets an empty
        // description from here.
        if (novaDesc.length() == 0) {
            novaDesc = f.desc;
            txtDesc.setText(novaDesc);
        }
        // Descriptions are capped at 40 characters, the same cap nomeSemExtensao uses; for
        // example, a 45-character entry keeps its first 40 and the field is updated to show that.
        if (novaDesc.length() > 40) {
            novaDesc = novaDesc.substring(0, 40);
            txtDesc.setText(novaDesc);
        }
        // An index of -1 (no selection in the combo) is treated as 0, so the code is always one of
        // TIPOS_COD.
        final String novoTipo = TIPOS_COD[Math.max(0, cbTam.getSelectedIndex())];
        boolean descMudou = !novaDesc.equals(f.desc);
        // Nothing is sent to the database when neither value changed.
        if (!descMudou && novoTipo.equals(f.tipo)) { return; }
        try {
            // Also sets the audit columns DTALT and HALT from the literal 'now' and IDUSUALT from
            // the database USER. Parameters 1 and 2 are the new values, then the keys, then the
            // photo code.
            final PreparedStatement ps = con.prepareStatement(
                    "UPDATE " + cfg.tabela + " SET " + cfg.colDesc() + "=?, " + cfg.colTipo()
                    + "=?, DTALT='now', HALT='now', IDUSUALT=USER"
                    + whereChave() + " AND " + cfg.colCod() + "=?");
            ps.setString(1, novaDesc);
            ps.setString(2, novoTipo);
            final int idx = bindChave(ps, 3);
            ps.setInt(idx, f.cod);
            ps.executeUpdate();
            ps.close();
            commit();
            // The in-memory photo is updated only after commit; if the update fails, the old
            // values stay and the next call compares against them again.
            f.desc = novaDesc;
            f.tipo = novoTipo;
            alterou = true;
            lista.repaint();
        } catch (SQLException err) {
            rollback();
            erro("Erro ao salvar a foto!", err);
        }
    }

    /**
     * Returns the highest code for this document plus 1, or 1 when it has none; for example,
     * existing codes 1, 2 and 5 give 6.
     */
    private int proximoCodigo() throws SQLException {
        final PreparedStatement ps = con.prepareStatement(
                "SELECT COALESCE(MAX(" + cfg.colCod() + "),0)+1 FROM " + cfg.tabela + whereChave());
        bindChave(ps, 1);
        final ResultSet rs = ps.executeQuery();
        int cod = 1;
        if (rs.next()) { cod = rs.getInt(1); }
        rs.close();
        ps.close();
        return cod;
    }

    /**
     * Inserts one row and returns its Foto. The column list is the key columns followed by code,
     * description, size and image, with one placeholder each; for example, two keys give six
     * placeholders, where bindChave fills 1–2 and the rest take 3–6.
     */
    private Foto inserir(String desc, String tipo, byte[] bytes) throws SQLException {
        final int cod = proximoCodigo();
        final StringBuilder cols = new StringBuilder();
        final StringBuilder vals = new StringBuilder();
        for (String col : cfg.chave.keySet()) {
            cols.append(col + ", ");
            vals.append("?, ");
        }
        cols.append(cfg.colCod() + ", " + cfg.colDesc() + ", " + cfg.colTipo() + ", " + cfg.colFoto());
        vals.append("?, ?, ?, ?");
        final PreparedStatement ps = con.prepareStatement(
                "INSERT INTO " + cfg.tabela + " (" + cols + ") VALUES (" + vals + ")");
        int idx = bindChave(ps, 1);
        ps.setInt(idx++, cod);
        ps.setString(idx++, desc);
        ps.setString(idx++, tipo);
        ps.setBytes(idx, bytes);
        ps.executeUpdate();
        ps.close();
        // Each insert is committed on its own, so in a batch of files the earlier ones stay saved
        // when a later one fails.
        commit();

        // The Foto is built only after the insert succeeded, with dimensions and thumbnail taken
        // from the same bytes that were stored.
        final Foto f = new Foto();
        f.cod = cod;
        f.desc = desc;
        f.tipo = tipo;
        f.bytes = bytes;
        final BufferedImage bi = ImagemUtil.ler(bytes);
        if (bi != null) {
            f.larg = bi.getWidth();
            f.alt = bi.getHeight();
            f.thumb = miniatura(bi);
        }
        return f;
    }

    // -----------------------------------------------------------------------
    //  Adicionar (selecionar arquivos / colar / arrastar)
    // -----------------------------------------------------------------------
    private void escolherArquivos() {
        // A null ultimoDir makes the chooser open in its default directory; the filter offers only
        // the listed image extensions.
        final JFileChooser fc = new JFileChooser(ultimoDir);
        fc.setDialogTitle("Adicionar fotos");
        fc.setMultiSelectionEnabled(true);
        fc.setAcceptAllFileFilterUsed(false);
        fc.addChoosableFileFilter(new FileNameExtensionFilter("Imagens (jpg, jpeg, png, gif, bmp)", "jpg", "jpeg", "png", "gif", "bmp"));
        if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) { return; }
        final File[] sel = fc.getSelectedFiles();
        if (sel.length > 0) { ultimoDir = sel[0].getParentFile(); }
        final List<File> arqs = new ArrayList<File>();
        for (File f : sel) { arqs.add(f); }
        adicionarArquivos(arqs);
    }

    /**
     * Makes the default description from the file name. "ferias.jpg" becomes "ferias"; a name
     * starting with a dot keeps it because p must be above 0; a blank result becomes "Foto"; the
     * result is capped at 40 characters.
     */
    private String nomeSemExtensao(File f) {
        String n = f.getName();
        final int p = n.lastIndexOf('.');
        if (p > 0) { n = n.substring(0, p); }
        n = n.trim();
        if (n.length() == 0) { n = "Foto"; }
        return n.length() > 40 ? n.substring(0, 40) : n;
    }

    /**
     * Shared path for the chooser, drag-and-drop and pasted file lists. The pending edit is saved
     * first because the selection moves to the new photos.
     */
    private void adicionarArquivos(List<File> arqs) {
        if (arqs == null || arqs.isEmpty()) { return; }
        salvaPendente(false);
        final List<String> invalidos = new ArrayList<String>();
        Foto ultima = null;
        int ok = 0;
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        try {
            for (File f : arqs) {
                // Directories are skipped silently and are not reported as rejected.
                if (f.isDirectory()) { continue; }
                try {
                    // Reads the file, passes it through ImagemUtil.preparar with the limits 1600
                    // and 480000, and stores the returned bytes; a null result marks the file as
                    // rejected.
                    final byte[] prep = ImagemUtil.preparar(ImagemUtil.lerBytes(f), 1600, 480000);
                    if (prep == null) {
                        invalidos.add(f.getName());
                        continue;
                    }
                    ultima = inserir(nomeSemExtensao(f), "M", prep);
                    modelo.addElement(ultima);
                    ok++;
                } catch (Exception err) {
                    rollback();
                    invalidos.add(f.getName() + " (" + err.getMessage() + ")");
                }
            }
        } finally {
            setCursor(Cursor.getDefaultCursor());
        }
        // Shows the last photo inserted; ultima is non-null whenever ok is greater than 0.
        if (ok > 0) {
            alterou = true;
            atualizaContagem();
            final int idx = modelo.indexOf(ultima);
            lista.setSelectedIndex(idx);
            lista.ensureIndexIsVisible(idx);
        }
        // Lists every rejected file with its reason in one warning after the whole batch.
        if (!invalidos.isEmpty()) {
            final StringBuilder sb = new StringBuilder("Estes arquivos n\u00e3o foram adicionados (n\u00e3o s\u00e3o imagens v\u00e1lidas):\n");
            for (String s : invalidos) { sb.append(" - ").append(s).append("\n"); }
            JOptionPane.showMessageDialog(this, sb.toString(), "Fotos", JOptionPane.WARNING_MESSAGE);
        }
    }

    private void colar() {
        // Files on the clipboard take priority and go through the same path as a drop; only when
        // there are none is a bitmap looked for.
        final List<File> arqs = ImagemUtil.arquivosDaAreaTransferencia();
        if (arqs != null && !arqs.isEmpty()) {
            adicionarArquivos(arqs);
            return;
        }
        final BufferedImage bi = ImagemUtil.imagemDaAreaTransferencia();
        if (bi == null) {
            JOptionPane.showMessageDialog(this, "N\u00e3o h\u00e1 imagem nem arquivos de imagem na \u00e1rea de transfer\u00eancia.",
                    "Fotos", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        try {
            salvaPendente(false);
            // The pasted bitmap is encoded as JPEG at quality 0.92, then passed through the same
            // preparar step as files, and stored with a fixed description and size "M".
            final byte[] prep = ImagemUtil.preparar(ImagemUtil.paraJpeg(bi, 0.92f), 1600, 480000);
            final Foto f = inserir("Imagem colada", "M", prep);
            modelo.addElement(f);
            alterou = true;
            atualizaContagem();
            lista.setSelectedIndex(modelo.getSize() - 1);
            lista.ensureIndexIsVisible(modelo.getSize() - 1);
        } catch (Exception err) {
            rollback();
            erro("Erro ao colar a imagem!", err);
        }
    }

    /**
     * Deletes the selected photo after a confirmation. It then clears the current photo and image
     * cache before removing the entry, so nothing pending is saved against the deleted row.
     */
    private void excluirSelecionada() {
        final Foto f = lista.getSelectedValue();
        if (f == null) { return; }
        if (Funcoes.mensagemConfirma(this, "Excluir a foto " + f.cod + " - " + f.desc + "?") != JOptionPane.YES_OPTION) {
            return;
        }
        try {
            final PreparedStatement ps = con.prepareStatement(
                    "DELETE FROM " + cfg.tabela + whereChave() + " AND " + cfg.colCod() + "=?");
            final int idx = bindChave(ps, 1);
            ps.setInt(idx, f.cod);
            ps.executeUpdate();
            ps.close();
            commit();
            alterou = true;
            final int pos = modelo.indexOf(f);
            fotoAtual = null;
            codImagemCache = -1;
            // The listener is muted during the removal so it does not act on the intermediate
            // selection change.
            carregando = true;
            modelo.removeElement(f);
            carregando = false;
            atualizaContagem();
            if (modelo.getSize() > 0) {
                // Selects the photo now at the same position, or the new last one; for example,
                // removing index 4 of 5 selects index 3. That selection goes through the listener
                // to mostra.
                lista.setSelectedIndex(Math.min(pos, modelo.getSize() - 1));
            } else {
                mostra(null);
            }
        } catch (SQLException err) {
            rollback();
            // Reset here as well because the exception may come before carregando is turned off in
            // the try block.
            carregando = false;
            erro("Erro ao excluir a foto!", err);
        }
    }

    // -----------------------------------------------------------------------
    //  Impressao
    // -----------------------------------------------------------------------
    private void perguntaImpressao() {
        salvaPendente(false);
        if (modelo.getSize() == 0) {
            JOptionPane.showMessageDialog(this, "N\u00e3o h\u00e1 fotos para imprimir.", "Fotos", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        final Object[] op = { "Visualizar", "Imprimir direto", "Cancelar" };
        final int r = JOptionPane.showOptionDialog(this,
                "Como deseja gerar o relat\u00f3rio das " + modelo.getSize() + " foto(s)?"
                + "\n(O tamanho de cada foto na p\u00e1gina segue o campo \"Tamanho na impress\u00e3o\".)",
                "Imprimir fotos", JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, op, op[0]);
        if (r == 0) {
            acaoImpressao = ACAO_VISUALIZAR;
            dispose();
        } else if (r == 1) {
            acaoImpressao = ACAO_IMPRIMIR;
            dispose();
        }
    }

    /**
     * Every way of closing (button, Esc, window close) comes through here so the last edit is
     * saved.
     */
    private void fechar() {
        salvaPendente(false);
        dispose();
    }

    // -----------------------------------------------------------------------
    //  Renderizador da miniatura na lista
    // -----------------------------------------------------------------------
    private class RenderFoto extends JPanel implements ListCellRenderer<Foto> {

        private static final long serialVersionUID = 1L;

        private final JLabel lbImg = new JLabel();
        private final JLabel lbTxt = new JLabel();

        RenderFoto() {
            setLayout(new BorderLayout(0, 4));
            setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
            lbImg.setHorizontalAlignment(SwingConstants.CENTER);
            lbTxt.setHorizontalAlignment(SwingConstants.CENTER);
            lbTxt.setFont(lbTxt.getFont().deriveFont(Font.PLAIN, 11f));
            add(lbImg, BorderLayout.CENTER);
            add(lbTxt, BorderLayout.SOUTH);
        }

        @Override
        public Component getListCellRendererComponent(JList<? extends Foto> l, Foto f, int index, boolean sel, boolean foco) {
            lbImg.setIcon(f.thumb == null ? null : new ImageIcon(f.thumb));
            // Photos whose bytes could not be read have no thumbnail and show the text "sem
            // imagem" instead.
            lbImg.setText(f.thumb == null ? "sem imagem" : null);
            lbTxt.setText(f.cod + " - " + f.desc);
            setBackground(sel ? new Color(0x3D7CC9) : new Color(0xF2F2F2));
            lbTxt.setForeground(sel ? Color.WHITE : new Color(0x33, 0x33, 0x33));
            // This replaces the border set in the constructor on every call, adding a bottom
            // separator line between cells.
            setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createMatteBorder(0, 0, 1, 0, new Color(0xE0, 0xE0, 0xE0)),
                    BorderFactory.createEmptyBorder(5, 6, 5, 6)));
            return this;
        }
    }

    // -----------------------------------------------------------------------
    //  Visualizador de imagem com zoom/pan
    // -----------------------------------------------------------------------
    private class Visualizador extends JPanel {

        private static final long serialVersionUID = 1L;

        private BufferedImage img = null;
        private double zoom = 1.0;
        private boolean ajustar = true;
        private int offX = 0;
        private int offY = 0;
        private Point arrasto = null;

        Visualizador() {
            setBackground(new Color(0x2B, 0x2B, 0x2B));
            setPreferredSize(new Dimension(400, 300));

            final MouseAdapter ma = new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    arrasto = e.getPoint();
                    setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
                }

                @Override
                public void mouseReleased(MouseEvent e) {
                    arrasto = null;
                    setCursor(Cursor.getDefaultCursor());
                }

                @Override
                public void mouseDragged(MouseEvent e) {
                    if (arrasto == null || img == null) { return; }
                    // Panning adds the mouse movement since the last event to the offset and then
                    // moves the reference point, so a drag follows the pointer exactly.
                    offX += e.getX() - arrasto.x;
                    offY += e.getY() - arrasto.y;
                    arrasto = e.getPoint();
                    repaint();
                }

                @Override
                public void mouseClicked(MouseEvent e) {
                    if (e.getClickCount() == 2) {
                        // A double-click toggles between fit-to-window and 100%.
                        if (ajustar) { tamanhoReal(); } else { ajustar(); }
                    }
                }

                @Override
                public void mouseWheelMoved(MouseWheelEvent e) {
                    // Rolling the wheel up (negative rotation) zooms in by 1.15 and rolling down
                    // divides by 1.15, anchored at the cursor position.
                    zoomEm(e.getPoint(), e.getWheelRotation() < 0 ? 1.15 : 1.0 / 1.15);
                }
            };
            addMouseListener(ma);
            addMouseMotionListener(ma);
            addMouseWheelListener(ma);
        }

        /**
         * Each new image starts in fit mode, centred; the previous zoom and pan are dropped.
         */
        void setImagem(BufferedImage bi) {
            img = bi;
            ajustar = true;
            offX = 0;
            offY = 0;
            repaint();
        }

        /**
         * In fit mode, the image is shrunk to fit but never enlarged. For example, a 4000x3000
         * image in an 800x600 panel gives min(1, 0.2, 0.2) = 0.2, while a 200x100 image gives 1.0.
         */
        private double escala() {
            if (img == null) { return 1.0; }
            if (ajustar) {
                return Math.min(1.0, Math.min(getWidth() / (double) img.getWidth(), getHeight() / (double) img.getHeight()));
            }
            return zoom;
        }

        void ajustar() {
            ajustar = true;
            offX = 0;
            offY = 0;
            repaint();
        }

        void tamanhoReal() {
            zoom = 1.0;
            ajustar = false;
            offX = 0;
            offY = 0;
            repaint();
        }

        void zoomPasso(double fator) {
            zoomEm(new Point(getWidth() / 2, getHeight() / 2), fator);
        }

        /**
         * Zooms while keeping the image pixel under p fixed on screen. It finds the current
         * top-left corner (cx0, cy0), converts p to image coordinates, then picks the offset that
         * places that image point back at p at the new scale, which is clamped to 0.05–8.0. In fit
         * mode s0 is the fit scale, so zooming continues from what is on screen.
         */
        private void zoomEm(Point p, double fator) {
            if (img == null) { return; }
            final double s0 = escala();
            final double s1 = Math.max(0.05, Math.min(8.0, s0 * fator));
            final double cx0 = (getWidth() - img.getWidth() * s0) / 2.0 + offX;
            final double cy0 = (getHeight() - img.getHeight() * s0) / 2.0 + offY;
            final double ix = (p.x - cx0) / s0;
            final double iy = (p.y - cy0) / s0;
            zoom = s1;
            ajustar = false;
            // Example: an 800-wide panel, a 400-wide image, s0 = 1 and offX = 0 give cx0 = 200.
            // Clicking at p.x = 200 gives ix = 0. At s1 = 1.25, offX = 200 − 0 − 150 = 50, so the
            // image's left edge stays at x = 200.
            offX = (int) Math.round(p.x - ix * s1 - (getWidth() - img.getWidth() * s1) / 2.0);
            offY = (int) Math.round(p.y - iy * s1 - (getHeight() - img.getHeight() * s1) / 2.0);
            repaint();
        }

        /**
         * Paints a message when there is no image. Otherwise it draws the scaled image, centred
         * plus the pan offset, over a shadow shifted by 4 px, with a faint outline and a
         * percentage badge in the bottom-right corner.
         */
        @Override
        protected void paintComponent(Graphics g0) {
            super.paintComponent(g0);
            // Works on a copy of the Graphics so the rendering hints do not carry over to other
            // painting; the copy is disposed on both exit paths.
            final Graphics2D g = (Graphics2D) g0.create();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

            if (img == null) {
                g.setColor(new Color(0x8A, 0x8A, 0x8A));
                g.setFont(getFont().deriveFont(Font.PLAIN, 15f));
                final String m = "Nenhuma foto selecionada";
                final int w = g.getFontMetrics().stringWidth(m);
                g.drawString(m, (getWidth() - w) / 2, getHeight() / 2);
                g.dispose();
                return;
            }

            final double s = escala();
            final int w = (int) Math.round(img.getWidth() * s);
            final int h = (int) Math.round(img.getHeight() * s);
            final int x = (getWidth() - w) / 2 + offX;
            final int y = (getHeight() - h) / 2 + offY;

            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

            g.setColor(new Color(0, 0, 0, 90));
            g.fillRect(x + 4, y + 4, w, h);
            g.drawImage(img, x, y, w, h, null);
            g.setColor(new Color(255, 255, 255, 60));
            g.setStroke(new BasicStroke(1f));
            g.drawRect(x, y, w, h);

            // The badge shows the scale actually drawn; for example, s = 0.2 shows "20%".
            final String z = Math.round(s * 100) + "%";
            g.setFont(getFont().deriveFont(Font.BOLD, 12f));
            final int tw = g.getFontMetrics().stringWidth(z);
            g.setColor(new Color(0, 0, 0, 140));
            // The badge box is sized from the measured text width, with 8 px of padding on each
            // side, 8 px from the right edge and 8 px above the bottom.
            g.fillRoundRect(getWidth() - tw - 24, getHeight() - 28, tw + 16, 20, 10, 10);
            g.setColor(Color.WHITE);
            g.drawString(z, getWidth() - tw - 16, getHeight() - 13);
            g.dispose();
        }
    }
}
