/*
 * Shows, for one product, supplier and invoice XML purchase unit, how many system sale units equal
 * one purchased unit, and saves that factor in EQFATCONV. The constructor stores the keys and
 * builds the form. The form starts with the XML factor, or 1 when both unit codes match. The
 * constructor then replaces that value with a stored row for the same key, if one exists. Confirm
 * checks that the factor is positive, updates the row or inserts a new one, and closes the dialog;
 * Cancel closes without saving. After the dialog closes, callers read confirmou, getUnidade and
 * getFator.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.funcoes.FuncoesProdutos;
import erp.telas.Aplicativo;
import erp.telas.EEDialogo;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import org.freedom.bmps.Icone;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;

public class DLFatConvFornecedor extends EEDialogo implements ActionListener {
    
    private static final long serialVersionUID = 1L;

    // Labels para exibir Produto e Fornecedor
    private JLabel lblProduto = new JLabel("Produto:");
    private JLabel lblCodProd = new JLabel("");
    private JLabel lblDescProd = new JLabel("");
    
    private JLabel lblFornecedor = new JLabel("Fornecedor:");
    private JLabel lblCodFor = new JLabel("");
    private JLabel lblNomeFor = new JLabel("");
    
    // Componentes de Unidade
    private JLabel lblUnidCompra = new JLabel("Unid. Compra (XML):");
    private JTextFieldPad txtUnidCompra = new JTextFieldPad(0, 10, 0);
    
    private JLabel lblUnidSistema = new JLabel("Unid. Sistema:");
    private JTextFieldPad txtUnidSistema = new JTextFieldPad(0, 10, 0);
    
    private JLabel lblFator = new JLabel("Fator Conversão(menor unidade de venda):");
    private JTextFieldPad txtFatorConv = new JTextFieldPad(7, 10, 3);
    
    private JTextArea txtObs = new JTextArea();
    
    // Botões
    private JButton btConfirmar = new JButton("Confirmar", Icone.novo("btOk.gif"));
    private JButton btCancelar = new JButton("Cancelar", Icone.novo("btSair.gif"));
    
    /**
     * The caller supplies this connection; it serves the unit lookup and every EQFATCONV read and
     * write, and this class never closes it.
     */
    private Connection con = null;
    private int iCodProd;
    private int iCodFor;
    private String sCodUnidXML;
    /**
     * This barcode is written only when a new EQFATCONV row is inserted; the UPDATE branch never
     * changes it.
     */
    private String sCodBarProdXML; // Para salvar o EAN da nota se houver
    /**
     * This is the starting factor the form shows, before the equal-units rule or a stored row can
     * replace it.
     */
    private BigDecimal bdFatConvXML = new BigDecimal(0);
    
    /**
     * Set to true only when gravarFator finishes without an exception; Cancel sets it back to
     * false.
     */
    private boolean bConfirmou = false;


    /**
     * The fields must be assigned before inicializarTela, which reads con, iCodProd, sCodUnidXML
     * and bdFatConvXML. carregarFatorSeExistir must run after it, because its query takes the
     * purchase unit from txtUnidCompra, which inicializarTela fills.
     */
    public DLFatConvFornecedor(Component pai, Connection con, int iCodProd, int iCodFor, String sDescProd, String sNomeFor, String sCodUnidXML, String sCodBarProdXML, BigDecimal bdFatConvXML ) {
        setTitulo("Definição do Fator de conversão", this.getClass().getName());
        setAtribos(580, 340);
        
        this.con = con;
        this.iCodProd = iCodProd;
        this.iCodFor = iCodFor;
        this.sCodUnidXML = sCodUnidXML;
        this.sCodBarProdXML = sCodBarProdXML;
        this.bdFatConvXML = bdFatConvXML;
        
        inicializarTela(sDescProd, sNomeFor);
        carregarFatorSeExistir();
        
        setLocationRelativeTo(pai);
    }

    private void inicializarTela(String sDescProd, String sNomeFor) {
        Container c = getContentPane();
        c.setLayout(new BorderLayout());

        // --- Painel Superior (Dados da Associação) ---
        JPanel pnDados = new JPanel(null);
        pnDados.setBorder(BorderFactory.createTitledBorder("Dados da Associação"));
        pnDados.setPreferredSize(new Dimension(400, 140));
        
        // Produto
        lblProduto.setBounds(20, 25, 90, 20);
        lblCodProd.setBounds(110, 25, 60, 20);
        lblDescProd.setBounds(150, 25, 500, 20);
        lblDescProd.setFont(lblDescProd.getFont().deriveFont(Font.BOLD));
        
        // Fornecedor
        lblFornecedor.setBounds(20, 55, 90, 20);
        lblCodFor.setBounds(110, 55, 60, 20);
        lblNomeFor.setBounds(150, 55, 580, 20);
        
        // The code and name labels are filled from the constructor arguments, so they show
        // whatever the caller passed.
        lblCodProd.setText(String.valueOf(iCodProd));
        lblDescProd.setText(sDescProd);
        lblCodFor.setText(String.valueOf(iCodFor));
        lblNomeFor.setText(sNomeFor);

        // Unidades 
        lblUnidCompra.setBounds(20, 90, 130, 20);
        txtUnidCompra.setBounds(150, 88, 80, 25);
        // The purchase unit is read-only, because it is part of the EQFATCONV key used by the
        // load, update and insert.
        txtUnidCompra.setVlrString(sCodUnidXML); // Preenche com o que veio do XML
        txtUnidCompra.setEditable(false);

        lblUnidSistema.setBounds(260, 90, 130, 20);
        txtUnidSistema.setBounds(350, 88, 80, 25);
        // The system unit is looked up in the database for iCodProd; it is shown only for
        // comparison and is not saved.
        txtUnidSistema.setVlrString(FuncoesProdutos.getCodUnid(con, iCodProd)); // Busca a do banco
        txtUnidSistema.setEditable(false);

        
        // Fator
        lblFator.setBounds(20, 130, 320, 20);
        txtFatorConv.setBounds(285, 128, 100, 25);
        txtFatorConv.setVlrBigDecimal(bdFatConvXML);
        
        //Se as Unidades (texto) sao iguais o Fator se torna "1".
        boolean bMesmoSignificado = txtUnidCompra.getVlrString().trim().toUpperCase().equals(txtUnidSistema.getVlrString().trim().toUpperCase());
        if (bMesmoSignificado) txtFatorConv.setVlrBigDecimal(BigDecimal.ONE);

        
        
        txtObs.setBounds(20, 165, 520, 45);
        txtObs.setBorder(BorderFactory.createEtchedBorder());
        txtObs.setOpaque(false);
        txtObs.setLineWrap(true);
        txtObs.setWrapStyleWord(true);
        txtObs.setEditable(false);
        txtObs.setFont(new Font("Arial", Font.PLAIN, 11));
        txtObs.setText("Observação: O Fator de conversão define quantas unidades de venda do Produto no sistema equivalem a 1 unidade que veio na nota fiscal(XML). "
        		+ "Exemplo: se a nota vem em caixa com 15kg e você vende em kg, informe 15 no Fator de Conversão. Isso significa: 1 caixa = 15 quilos na sua venda.");
        
        pnDados.add(lblProduto); pnDados.add(lblCodProd); pnDados.add(lblDescProd);
        pnDados.add(lblFornecedor); pnDados.add(lblCodFor); pnDados.add(lblNomeFor);
        pnDados.add(lblUnidCompra); pnDados.add(txtUnidCompra);
        pnDados.add(lblUnidSistema); pnDados.add(txtUnidSistema);
        pnDados.add(lblFator); pnDados.add(txtFatorConv);
        pnDados.add(txtObs);

        // --- Rodapé (Botões) ---
        JPanel pnRod = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        btConfirmar.setPreferredSize(new Dimension(110, 30));
        btCancelar.setPreferredSize(new Dimension(110, 30));
        pnRod.add(btConfirmar);
        pnRod.add(btCancelar);

        btConfirmar.addActionListener(this);
        btCancelar.addActionListener(this);

        c.add(pnDados, BorderLayout.CENTER);
        c.add(pnRod, BorderLayout.SOUTH);
    }

    /**
     * Looks up a saved factor by company, branch, product, purchase unit and supplier, and uses
     * only the first row found. When no row exists, the field keeps its value. On error a message
     * is shown and the constructor goes on with the dialog.
     */
    private void carregarFatorSeExistir() {
        StringBuffer sSQL = new StringBuffer();
        sSQL.append("SELECT FATCONV FROM EQFATCONV ");
        sSQL.append("WHERE CODEMP=? AND CODFILIAL=? ");
        sSQL.append("  AND CODPROD=? AND CODUNID=? AND CODFOR=? ");

        try {
            PreparedStatement ps = con.prepareStatement(sSQL.toString());
            ps.setInt(1, Aplicativo.iCodEmp);
            // The branch is resolved for the EQFATCONV table the same way gravarFator does it, so
            // the read and the write use the same key.
            ps.setInt(2, ListaCampos.getMasterFilial("EQFATCONV"));
            ps.setInt(3, iCodProd);
            ps.setString(4, txtUnidCompra.getVlrString());
            ps.setInt(5, iCodFor);
            
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                txtFatorConv.setVlrBigDecimal(rs.getBigDecimal("FATCONV"));
            }
            rs.close();
            ps.close();
        } catch (Exception e) {
            Funcoes.mensagemErro(this, "Erro ao buscar fator:\n" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Works as an upsert: it runs the UPDATE first and inserts only when no row matched. The
     * factor is read from the field, which actionPerformed has already checked to be positive.
     */
    private void gravarFator() {
        StringBuffer sSQL = new StringBuffer();
        sSQL.append("UPDATE EQFATCONV SET FATCONV=? ");
        sSQL.append("WHERE CODEMP=? AND CODFILIAL=? ");
        sSQL.append("  AND CODPROD=? AND CODFOR=? AND CODUNID=? ");

        try {
            PreparedStatement ps = con.prepareStatement(sSQL.toString());
            // The key values are bound in a different order than in the read query, but they are
            // matched by name in the WHERE clause, so the key is the same.
            ps.setBigDecimal(1, txtFatorConv.getVlrBigDecimal());
            ps.setInt(2, Aplicativo.iCodEmp);
            ps.setInt(3, ListaCampos.getMasterFilial("EQFATCONV"));
            ps.setInt(4, iCodProd);
            ps.setInt(5, iCodFor);
            ps.setString(6, txtUnidCompra.getVlrString());
    
            // The number of rows changed tells apart a key already saved (one or more) from a new
            // key (zero).
            int iQtde = ps.executeUpdate();
            
            //nao existe um registro, insere
            if (iQtde == 0 ) {
	            sSQL = new StringBuffer();
	            sSQL.append("INSERT INTO EQFATCONV ");
	            sSQL.append("(CODEMP, CODFILIAL, CODPROD, CODFOR, CODUNID, FATCONV, CODBARPROD ) VALUES (?,?,?,?,?,?,?) ");
	            
	            ps = con.prepareStatement(sSQL.toString());
	            ps.setInt(1, Aplicativo.iCodEmp);
	            ps.setInt(2, ListaCampos.getMasterFilial("EQFATCONV"));
	            ps.setInt(3, iCodProd);
	            ps.setInt(4, iCodFor);
	            ps.setString(5, txtUnidCompra.getVlrString());
	            ps.setBigDecimal(6, txtFatorConv.getVlrBigDecimal());
	            // sCodBarProdXML may be null when the invoice had no barcode; it is passed to the
	            // driver as given.
	            ps.setString(7, sCodBarProdXML);
	            
	            ps.executeUpdate();	
            }
            
            ps.close();
            // This line is reached only when every statement ran without throwing.
            bConfirmou = true;

           
        } catch (Exception e) {
            Funcoes.mensagemErro(this, "Erro ao gravar fator:\n" + e.getMessage());
            e.printStackTrace();
            bConfirmou = false;
        }
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        if (evt.getSource() == btConfirmar) {
            // Rejects an empty, zero or negative factor. For example, 0.000 or -2 shows a message,
            // puts focus back on the field and leaves the dialog open.
            if (txtFatorConv.getVlrBigDecimal() == null || txtFatorConv.getVlrBigDecimal().doubleValue() <= 0) {
                Funcoes.mensagemInforma(this, "Informe o Fator de Conversão válido!");
                txtFatorConv.requestFocus();
                return;
            }
            gravarFator();
            if (bConfirmou) {
                Funcoes.mensagemInforma(this, "Fator de conversao gravado com sucesso!");
            }
            // The dialog closes even when saving failed; the caller tells the two cases apart
            // through confirmou().
            this.dispose();
        } else if (evt.getSource() == btCancelar) {
            bConfirmou = false;
            this.dispose();
        }
    }

    /**
     * True only after a successful save; it is false after Cancel, after a failed save, or if the
     * dialog is closed another way.
     */
    public boolean confirmou() {
        return bConfirmou;
    }
    
    /**
     * Returns the XML purchase unit as shown. The field is read-only, so this is the unit passed
     * to the constructor, in the field's formatting.
     */
    public String getUnidade() {
        return txtUnidCompra.getVlrString();
    }
    
    /**
     * Returns the factor field's current value, whether it was edited, loaded or the default.
     * After Cancel it still holds the last value shown, so check confirmou() first.
     */
    public BigDecimal getFator() {
        return txtFatorConv.getVlrBigDecimal();
    }
}
