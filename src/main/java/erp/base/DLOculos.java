/*
 * Builds a form for one glasses record, binding eight input widgets to columns through a
 * ListaCampos driven by the navigator in the footer. It also offers a static helper that loads the
 * EQOCULOS rows of the current company and branch into a selection combo. The form only reaches
 * the database once setConexao hands the connection to lcCampos. The helper works on its own: it
 * queries, fills parallel value and label vectors, commits when auto-commit is off, and then
 * adjusts the combo to the number of rows found.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.EDialogo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import javax.swing.JLabel;

import org.freedom.componentes.GuardaCampo;
import org.freedom.componentes.JComboBoxPad;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;
import org.freedom.componentes.Navegador;

public class DLOculos extends EDialogo {

	private static final long serialVersionUID = 1L;
	private JTextFieldPad txtCodOcul = new JTextFieldPad(4, 5, 0);
    private JTextFieldPad txtDescOcul = new JTextFieldPad(0, 50, 0);
    private JComboBoxPad cbTipoLente = null;
    private JTextFieldPad txtPonteArmacao = new JTextFieldPad(7, 5, 2);
    private JTextFieldPad txtAlturaMontagem = new JTextFieldPad(7, 5, 2);
    private JTextFieldPad txtAlturaVisao = new JTextFieldPad(7, 5, 2);
    private JTextFieldPad txtPupilaLente = new JTextFieldPad(7, 5, 2);
    private JTextFieldPad txtCurvaturaLente = new JTextFieldPad(7, 5, 2);
    public ListaCampos lcCampos = new ListaCampos(null);
    public Navegador nav = new Navegador(false);

    public DLOculos() {
        super();
        setTitulo("Óculos", this.getClass().getName());
        setAtribos(430, 240);
        setToFrameLayout();
        pnRodape.add(nav, "West");
        nav.setListaCampos(lcCampos);
        lcCampos.setNavegador(nav);
        // Labels and stored values are parallel, so the label at index i is stored as the value at
        // index i, and both lists must keep the same length (16) and order; choosing "Bifocal"
        // stores "2", "Antirreflexo" stores "C", and the "Selec." placeholder stores a single
        // space.
        Vector vLabsCtb1 = new Vector();
        Vector vValsCtb1 = new Vector();
        vLabsCtb1.addElement("Selec.");
        vLabsCtb1.addElement("Monofocal    ");
        vLabsCtb1.addElement("Bifocal      ");
        vLabsCtb1.addElement("Trifocal     ");
        vLabsCtb1.addElement("Progressiva  ");
        vLabsCtb1.addElement("Ocupacional  ");
        vLabsCtb1.addElement("Fotossensível");
        vLabsCtb1.addElement("Polarizada   ");
        vLabsCtb1.addElement("Alto Índice  ");
        vLabsCtb1.addElement("Asférica     ");
        vLabsCtb1.addElement("Prismática   ");
        vLabsCtb1.addElement("Degressiva   ");
        vLabsCtb1.addElement("Antirreflexo ");
        vLabsCtb1.addElement("Blue Light   ");
        vLabsCtb1.addElement("Lente de Contato");
        vLabsCtb1.addElement("Outro        ");
        vValsCtb1.addElement(" ");
        vValsCtb1.addElement("1");
        vValsCtb1.addElement("2");
        vValsCtb1.addElement("3");
        vValsCtb1.addElement("4");
        vValsCtb1.addElement("5");
        vValsCtb1.addElement("6");
        vValsCtb1.addElement("7");
        vValsCtb1.addElement("8");
        vValsCtb1.addElement("9");
        vValsCtb1.addElement("A");
        vValsCtb1.addElement("B");
        vValsCtb1.addElement("C");
        vValsCtb1.addElement("D");
        vValsCtb1.addElement("E");
        vValsCtb1.addElement("F");
        cbTipoLente = new JComboBoxPad(vLabsCtb1, vValsCtb1, 0, 1, 0);
        // Each GuardaCampo ties a widget to the column named in its second argument; code and
        // description are the only two registered with true as the last argument.
        lcCampos.add(new GuardaCampo(txtCodOcul, "CodOcul", "Cód.Ocul.", (byte) 1, true));
        lcCampos.add(new GuardaCampo(txtDescOcul, "DescOcul", "Descrição do Óculos", (byte) -3, true));
        lcCampos.add(new GuardaCampo(cbTipoLente, "TipoLente", "Tipo de Lente", (byte) -3, false));
        lcCampos.add(new GuardaCampo(txtPonteArmacao, "PonteArmacao", "Ponte da Armação", (byte) -3, false));
        lcCampos.add(new GuardaCampo(txtAlturaMontagem, "AlturaMontagem", "Altura da Montagem", (byte) -3, false));
        lcCampos.add(new GuardaCampo(txtAlturaVisao, "AlturaVisao", "Altura da Visão", (byte) -3, false));
        lcCampos.add(new GuardaCampo(txtPupilaLente, "PupilaLente", "Pupila ao Lente", (byte) -3, false));
        lcCampos.add(new GuardaCampo(txtCurvaturaLente, "CurvaturaLente", "Curvatura da Lente", (byte) -3, false));
        // Runs only after all eight fields are registered, so it sees the full field list.
        lcCampos.montaSql(true, "OCULOS", "EQ");
        lcCampos.setReadOnly(false);
        txtCodOcul.setTabelaExterna(lcCampos);
        txtCodOcul.setFK(true);
        txtCodOcul.setNomeCampo("CodOcul");
        // Labels sit 20 pixels above their fields, in three columns starting at x = 7, 130 and
        // 253, with the description spanning 300 pixels beside the code.
        adic(new JLabel("Cód.Ocul."), 7, 0, 70, 20);
        adic(txtCodOcul, 7, 20, 70, 20);
        adic(new JLabel("Descrição do Óculos"), 80, 0, 300, 20);
        adic(txtDescOcul, 80, 20, 300, 20);
        adic(new JLabel("Tipo de Lente"), 7, 40, 120, 20);
        adic(cbTipoLente, 7, 60, 120, 20);
        adic(new JLabel("Ponte da Armação"), 130, 40, 120, 20);
        adic(txtPonteArmacao, 130, 60, 120, 20);
        adic(new JLabel("Altura da Montagem"), 253, 40, 120, 20);
        adic(txtAlturaMontagem, 253, 60, 120, 20);
        adic(new JLabel("Altura da Visão"), 7, 80, 120, 20);
        adic(txtAlturaVisao, 7, 100, 120, 20);
        adic(new JLabel("Pupila ao Lente"), 130, 80, 120, 20);
        adic(txtPupilaLente, 130, 100, 120, 20);
        adic(new JLabel("Curvatura da Lente"), 253, 80, 120, 20);
        adic(txtCurvaturaLente, 253, 100, 120, 20);
        lcCampos.setQueryInsert(false);
    }

    /**
     * The first item is the "<Selecione>" sentinel with value -1, followed by one item per record
     * sorted by description (ORDER BY 2), each valued with its code as an Integer.
     */
    public static JComboBoxPad montaComboOculos(Connection con) {
    	Vector vValsOcul = new Vector();
        Vector vLabsOcul = new Vector();
        // The vectors start empty and are refilled below, then passed again through setItens so
        // the combo shows the loaded rows.
        JComboBoxPad cbOculos = new JComboBoxPad(vLabsOcul, vValsOcul, 4, 5, 0);
        PreparedStatement ps = null;
        ResultSet rs = null;
        String sSQL = "SELECT O.CODOCUL, O.DESCOCUL FROM EQOCULOS O WHERE O.CODEMP=? AND O.CODFILIAL=? ORDER BY 2";
        try {
            ps = con.prepareStatement(sSQL);
            ps.setInt(1, Aplicativo.iCodEmp);
            ps.setInt(2, ListaCampos.getMasterFilial("EQOCULOS"));
            rs = ps.executeQuery();
            vValsOcul.clear();
            vLabsOcul.clear();
            vValsOcul.addElement(new Integer(-1));
            vLabsOcul.addElement("<Selecione>");
            // The body adds the code and the update clause then adds the description, so each row
            // appends one value and one label and both vectors stay aligned.
            for(; rs.next(); vLabsOcul.addElement(rs.getString("DESCOCUL"))){
				vValsOcul.addElement(new Integer(rs.getInt("CODOCUL")));
			}
            cbOculos.setItens(vLabsOcul, vValsOcul);
            rs.close();
            ps.close();
            if(!con.getAutoCommit())
                con.commit();
            return cbOculos;
        }
        catch(SQLException err) {
            // The combo is still returned, holding whatever items were added before the failure.
            Funcoes.mensagemErro(null, "Erro ao carregar os Óculos!\n" + err.getMessage(), true, con, err);
            return cbOculos;
        }
        finally {
            // Runs on both paths after the return value is chosen, and it changes that same combo
            // object, so the caller sees the effect. Size 1 means only the sentinel, so no
            // records; size 2 means exactly one record, which gets preselected; three or more
            // enables the combo. A failure before the sentinel is added leaves size 0, which also
            // shows the message.
            if(vValsOcul.size() <= 1) // sempre terá o item <selec>
            	Funcoes.mensagemInforma(null, "Não existe Óculos cadastrados.");
            else if (vValsOcul.size() == 2)
                cbOculos.setSelectedIndex(1);
            else 
            	cbOculos.setEnabled(true);
            ps = null;
            rs = null;
        }
    }

    @Override
    public void setConexao(Connection cn) {
        // Only lcCampos receives the connection; the static helper takes its own.
        lcCampos.setConexao(cn);
    }
}
