package erp.base;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.ETabDados;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.DriverManager;

import javax.swing.JButton;

import org.freedom.acao.InsertEvent;
import org.freedom.acao.InsertListener;
import org.freedom.bmps.Icone;
import org.freedom.componentes.JCheckBoxPad;
import org.freedom.componentes.JPanelPad;
import org.freedom.componentes.JPasswordFieldPad;
import org.freedom.componentes.JTextFieldPad;

/**
 * Tela do cadastro de servidores remotos (DDNS).
 * Permite cadastrar as credenciais e endereços para conectar 
 * diretamente em bancos de dados via JDBC.
 */
public class ECadServidor extends ETabDados implements ActionListener, InsertListener { 

    private static final long serialVersionUID = 1L;

    private JPanelPad panelDados = new JPanelPad(470, 300);

    // --- Campos do Cabeçalho ---
    private JTextFieldPad txtCodServ = new JTextFieldPad(4, 8, 0);
    private JTextFieldPad txtDescServ = new JTextFieldPad(0, 60, 0);

    // --- Campos de Conexão JDBC ---
    private JTextFieldPad txtHostServ = new JTextFieldPad(0, 100, 0);
    private JTextFieldPad txtPortServ = new JTextFieldPad(4, 5, 0);
    private JTextFieldPad txtPathServ = new JTextFieldPad(0, 255, 0);
    private JTextFieldPad txtUserServ = new JTextFieldPad(0, 30, 0);
    private JPasswordFieldPad txtPassServ = new JPasswordFieldPad(60);  // Oculta a senha na tela

    private JCheckBoxPad cbAtivoServ = new JCheckBoxPad("Ativo", "S", "N");

    private JButton btTestar = new JButton("Testar Conexão", Icone.novo("btExecuta.gif"));

    public ECadServidor() {
        super();
        setTitulo("Cadastro de Servidores Remotos (DDNS)");
        setAtribos(50, 50, 560, 350);
    }

    /**
     * Monta a interface visual em abas.
     */
    private void montaTela() {

        lcCampos.addInsertListener(this);

        setPainel(panelDados);
        adicTab("Dados do Servidor", panelDados);

        adicCampo(txtCodServ, 7, 20, 70, 20, "CodServ", "Código", (byte) 1, true);
        adicCampo(txtDescServ, 80, 20, 350, 20, "DescServ", "Descrição da Filial/Servidor", (byte) -3, true);
        adicDB(cbAtivoServ, 440, 20, 80, 20, "AtivoServ", "Ativo", true);

        // Linha 2 - Rede / DDNS
        adicCampo(txtHostServ, 7, 60, 410, 20, "HostServ", "Host / Endereço DDNS / IP", (byte) -3, true);
        adicCampo(txtPortServ, 420, 60, 80, 20, "PortServ", "Porta", (byte) -3, true);

        // Linha 3 - Caminho no Servidor
        adicCampo(txtPathServ, 7, 100, 493, 20, "PathServ", "Caminho do Banco (FDB) ou Alias", (byte) -3, true);

        // Linha 4 - Credenciais
        adicCampo(txtUserServ, 7, 140, 150, 20, "UserServ", "Usuário do BD", (byte) -3, true);
        adicCampo(txtPassServ, 160, 140, 150, 20, "PassServ", "Senha do BD", (byte) -3, true);

        // Botão de Teste
        adic(btTestar, 330, 135, 150, 30);
        btTestar.addActionListener(this);
        btTestar.setToolTipText("Tenta realizar uma conexão com os dados informados acima.");

        // Binds the screen to table SERVIDOR with prefix SG.
        setListaCampos(true, "SERVIDOR", "SG");

        lcCampos.setQueryInsert(false);
    }

    /**
     * The layout is built here, not in the constructor, so the screen has no fields until a
     * connection is set.
     */
    @Override
    public void setConexao(Connection cn) {
        super.setConexao(cn);
        montaTela();
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        // The superclass handles its own buttons first. Only the test button is handled here.
        super.actionPerformed(evt);

        if (evt.getSource() == btTestar) {
            testarConexao();
        }
    }

    /**
     * Executa um teste real de conexão JDBC com o Firebird.
     */
    private void testarConexao() {
        // Validação antes de tentar conectar
        if (txtHostServ.getVlrString().trim().isEmpty() || txtPathServ.getVlrString().trim().isEmpty()) {
            Funcoes.mensagemInforma(this, "Preencha o Host e o Caminho do banco para testar.");
            return;
        }

        // Colher os dados preenchidos
        final String sHost = txtHostServ.getVlrString().trim();
        // Zero or negative (blank) port uses 3050, the Firebird default port.
        final int iPort = txtPortServ.getVlrInteger() > 0 ? txtPortServ.getVlrInteger() : 3050;
        final String sPath = txtPathServ.getVlrString().trim();
        final String sUser = txtUserServ.getVlrString().trim();
        final String sPass = new String(txtPassServ.getPassword()).trim();

        final String url = "jdbc:firebirdsql://" + sHost + ":" + iPort + "/" + sPath + "?encoding=ISO8859_1";

        // Feedback visual enquanto o teste é executado
        Funcoes.mensagemTemp("Testando conexão, aguarde...", "Teste de Conexão", 2);

        // Roda o teste em Thread própria para a tela não travar/congelar
        Thread th = new Thread(new Runnable() {
            public void run() {
                Connection conTeste = null;
                try {
                    // Carrega o driver JDBC do Firebird
                    Class.forName("org.firebirdsql.jdbc.FBDriver");
                    conTeste = DriverManager.getConnection(url, sUser, sPass);

                    if (conTeste != null && !conTeste.isClosed()) {
                        Funcoes.mensagemInforma(null, "Conexão estabelecida com SUCESSO!\n\n" + url);
                    }
                } catch (Exception e) {
                    Funcoes.mensagemErro(null, "Falha na conexão!\nVerifique o DDNS, porta, liberação no firewall e caminho do banco.\n\nDetalhes:\n" + e.getMessage());
                    e.printStackTrace();
                } finally {
                    // The test connection is always closed, whatever the outcome. Errors while
                    // closing are ignored so they cannot replace the real result.
                    try {
                        if (conTeste != null) {
                            conTeste.close();
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
        });
        th.start();
    }

    @Override
    public void beforeInsert(InsertEvent ievt) {}

    @Override
    public void afterInsert(InsertEvent ievt) {
        // Defaults for a new record, applied only for the main list. The user can overwrite any of
        // them before saving.
        if (ievt.getListaCampos() == lcCampos) {
            // 1. Garante que apareça marcado como Ativo
            cbAtivoServ.setVlrString("S");
            
            // 2. Auto-preenche os padrões
            txtPortServ.setVlrInteger(3050);
            txtUserServ.setVlrString("SYSDBA");
            txtPassServ.setText("masterkey");
            
            // 3. Auto-preenche Descrição baseada no próximo Código sugerido
            int proxCod = txtCodServ.getVlrInteger();
            txtDescServ.setVlrString("SERVIDOR " + Funcoes.strZero(String.valueOf(proxCod), 3));
            
            // 4. Deixa um host padrão sugerido (o usuário apaga se for IP direto)
            txtHostServ.setVlrString("www.servidor.ddns.com.br");
            
            // 5. Caminho do banco: pasta do sistema + '/firebird/dados/dados.fdb'
            String pastaBase = Aplicativo.pastaSistema;
            // Drops one trailing separator so the join below does not double it, e.g. "/opt/erp/"
            // gives "/opt/erp/firebird/dados/dados.fdb".
            if (pastaBase != null && (pastaBase.endsWith("/") || pastaBase.endsWith("\\"))) {
                pastaBase = pastaBase.substring(0, pastaBase.length() - 1);
            }
            
            String caminhoPadraoBD = pastaBase + "/firebird/dados/dados.fdb";
            txtPathServ.setVlrString(caminhoPadraoBD);

            // 6. Posiciona o foco na descrição para o usuário corrigir se precisar
            txtDescServ.requestFocus();
        }
    }
}
