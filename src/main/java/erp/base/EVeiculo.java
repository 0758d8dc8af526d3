/*
 * Edits one VEICULO row through the inherited lcCampos binding, split across tabs: vehicle
 * identity, MDF-e/ANTT data, owner, links to supplier, customer and carrier, two drivers, three
 * trailers and free-text notes. The constructor builds the brand combo first, then the read-only
 * lookup lists, then the screen, because the screen-building calls bind components that must
 * already exist and already be linked to their lookups. Seven of the nine lookups read the TRANSP
 * table, and the two driver lookups add the filter TIPOTRAN = 'N'. Four "own vehicle/trailer"
 * checkboxes switch their owner fields on or off and clear them when switched off. Before a save,
 * a filled RNTRC must be exactly 8 characters long, and setConexao hands the connection to every
 * lookup.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.ETabDados;

import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.sql.Connection;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JScrollPane;

import org.freedom.acao.CheckBoxEvent;
import org.freedom.acao.CheckBoxListener;
import org.freedom.acao.JComboBoxEvent;
import org.freedom.acao.JComboBoxListener;
import org.freedom.acao.PostEvent;
import org.freedom.acao.PostListener;
import org.freedom.componentes.GuardaCampo;
import org.freedom.componentes.JCheckBoxPad;
import org.freedom.componentes.JComboBoxPad;
import org.freedom.componentes.JPanelPad;
import org.freedom.componentes.JTextAreaPad;
import org.freedom.componentes.JTextFieldFK;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;

/**
 * Registered as post listener on lcCampos for the RNTRC check, as checkbox listener on the four
 * "own" checkboxes, and as action listener on btMarca; the combo-box callback does nothing.
 */
public class EVeiculo extends ETabDados implements PostListener, JComboBoxListener, CheckBoxListener {

	private static final long serialVersionUID = 1L;

	// Abas principais
	private JPanelPad pinVeiculo = new JPanelPad();
	private JPanelPad pinReb1 = new JPanelPad();
	private JPanelPad pinReb2 = new JPanelPad();
	private JPanelPad pinReb3 = new JPanelPad();
	/**
	 * The 1x1 GridLayout makes the single scroll pane added in montaAbaObs fill the whole
	 * Observacoes tab.
	 */
	private JPanelPad pinObs = new JPanelPad(JPanelPad.TP_JPANEL, new GridLayout (1, 1));
	
	// Aba Veiculo - campos
	private JTextFieldPad txtCodVeic = new JTextFieldPad(4, 10, 0);
	private JTextFieldPad txtDescVeic = new JTextFieldPad(0, 50, 0);
	private JTextFieldPad txtPlacaVeic = new JTextFieldPad(0, 9, 0);
	private JTextFieldPad txtUFVeic = new JTextFieldPad(0, 2, 0);
	private JTextFieldPad txtRenavamVeic = new JTextFieldPad(0, 11, 0);
	private JTextFieldPad txtRNTRC = new JTextFieldPad(0, 8, 0);
	private JTextFieldPad txtAnoModelo = new JTextFieldPad(0, 9, 0);
	private JTextFieldPad txtChassi = new JTextFieldPad(0, 20, 0);
	private JTextFieldPad txtMotor = new JTextFieldPad(0, 20, 0);
	private JTextFieldPad txtKm = new JTextFieldPad(0, 8, 0);
	private JTextFieldPad txtTara = new JTextFieldPad(4, 9, 0);
	private JTextFieldPad txtCapacidKG = new JTextFieldPad(4, 9, 0);
	private JTextFieldPad txtCapacidM3 = new JTextFieldPad(4, 9, 0);
	private JTextFieldPad txtNumNFCompra = new JTextFieldPad(4, 9, 0);
	/**
	 * Holds "S" or "N"; atualizaCampoProp treats only "S" as the issuer's own vehicle and then
	 * disables the owner fields.
	 */
	private JCheckBoxPad cbVeicProprio = new JCheckBoxPad("Veiculo Proprio (da empresa emitente)?", "S", "N");
	private JTextFieldPad txtCodProp = new JTextFieldPad(4, 8, 0);
	private JTextFieldFK txtRazProp = new JTextFieldFK(0, 60, 0);
	private JTextFieldPad txtCodCond1 = new JTextFieldPad(4, 8, 0);
	private JTextFieldFK txtRazCond1 = new JTextFieldFK(0, 60, 0);
	private JTextFieldPad txtCodCond2 = new JTextFieldPad(4, 8, 0);
	private JTextFieldFK txtRazCond2 = new JTextFieldFK(0, 60, 0);
	private JTextFieldPad txtCodFor = new JTextFieldPad(4, 8, 0);
	private JTextFieldFK txtRazFor = new JTextFieldFK(0, 60, 0);
	private JTextFieldPad txtCodCli = new JTextFieldPad(4, 8, 0);
	private JTextFieldFK txtRazCli = new JTextFieldFK(0, 60, 0);
	private JTextFieldPad txtCodTran = new JTextFieldPad(4, 8, 0);
	private JTextFieldFK txtRazTran = new JTextFieldFK(0, 60, 0);

	// Aba Reboques - campos Reboque 1
	private JTextFieldPad txtReb1Placa = new JTextFieldPad(0, 9, 0);
	private JTextFieldPad txtReb1UF = new JTextFieldPad(0, 2, 0);
	private JTextFieldPad txtReb1Renavam = new JTextFieldPad(0, 11, 0);
	private JTextFieldPad txtReb1Tara = new JTextFieldPad(4, 9, 0);
	private JTextFieldPad txtReb1CapKG = new JTextFieldPad(4, 9, 0);
	private JTextFieldPad txtReb1CapM3 = new JTextFieldPad(4, 9, 0);
	private JCheckBoxPad cbReb1Proprio = new JCheckBoxPad("Reboque Proprio?", "S", "N");
	private JTextFieldPad txtReb1CodProp = new JTextFieldPad(4, 8, 0);
	private JTextFieldFK txtReb1RazProp = new JTextFieldFK(0, 60, 0);

	// Aba Reboques - campos Reboque 2
	private JTextFieldPad txtReb2Placa = new JTextFieldPad(0, 9, 0);
	private JTextFieldPad txtReb2UF = new JTextFieldPad(0, 2, 0);
	private JTextFieldPad txtReb2Renavam = new JTextFieldPad(0, 11, 0);
	private JTextFieldPad txtReb2Tara = new JTextFieldPad(4, 9, 0);
	private JTextFieldPad txtReb2CapKG = new JTextFieldPad(4, 9, 0);
	private JTextFieldPad txtReb2CapM3 = new JTextFieldPad(4, 9, 0);
	private JCheckBoxPad cbReb2Proprio = new JCheckBoxPad("Reboque Proprio?", "S", "N");
	private JTextFieldPad txtReb2CodProp = new JTextFieldPad(4, 8, 0);
	private JTextFieldFK txtReb2RazProp = new JTextFieldFK(0, 60, 0);

	// Aba Reboques - campos Reboque 3
	private JTextFieldPad txtReb3Placa = new JTextFieldPad(0, 9, 0);
	private JTextFieldPad txtReb3UF = new JTextFieldPad(0, 2, 0);
	private JTextFieldPad txtReb3Renavam = new JTextFieldPad(0, 11, 0);
	private JTextFieldPad txtReb3Tara = new JTextFieldPad(4, 9, 0);
	private JTextFieldPad txtReb3CapKG = new JTextFieldPad(4, 9, 0);
	private JTextFieldPad txtReb3CapM3 = new JTextFieldPad(4, 9, 0);
	private JCheckBoxPad cbReb3Proprio = new JCheckBoxPad("Reboque Proprio?", "S", "N");
	private JTextFieldPad txtReb3CodProp = new JTextFieldPad(4, 8, 0);
	private JTextFieldFK txtReb3RazProp = new JTextFieldFK(0, 60, 0);

	// Combos (criados em montaCombos; a marca no construtor)
	private JComboBoxPad cbCorVeic = null;
	private JComboBoxPad cbTipoRodado = null;
	private JComboBoxPad cbTipoCarroc = null;
	private JComboBoxPad cbReb1TipoCarroc = null;
	private JComboBoxPad cbReb2TipoCarroc = null;
	private JComboBoxPad cbReb3TipoCarroc = null;
	private JComboBoxPad cbMarca = null;
	/**
	 * Opens the brand dialog through actionPerformed and then refreshes cbMarca in place.
	 */
	private JButton btMarca = new JButton("...");

	// Listas de campos (FK)
	private ListaCampos lcFor = new ListaCampos(this, "FR");
	private ListaCampos lcCli = new ListaCampos(this, "CL");
	private ListaCampos lcTran = new ListaCampos(this, "TN");
	private ListaCampos lcProp = new ListaCampos(this, "PR");
	private ListaCampos lcReb1Prop = new ListaCampos(this, "P1");
	private ListaCampos lcReb2Prop = new ListaCampos(this, "P2");
	private ListaCampos lcReb3Prop = new ListaCampos(this, "P3");
	private ListaCampos lcCond1 = new ListaCampos(this, "CO1");
	private ListaCampos lcCond2 = new ListaCampos(this, "CO2");

	// Observacoes
	private JTextAreaPad txaObs = new JTextAreaPad();
	/**
	 * montaAbaObs binds txaObs to the ObsVeic column but puts this scroll pane, not the bare text
	 * area, on the tab.
	 */
	private JScrollPane spnObs = new JScrollPane(txaObs);

	public EVeiculo () {

		setTitulo("Cadastro de Veiculos");
		setAtribos(5, 5, 680, 880);

		// Uses the application-wide Aplicativo.con because setConexao has not run yet;
		// recarregaMarcas later uses the con given through setConexao.
		cbMarca = EMarca.montaComboMarca(Aplicativo.con);
		montaListaCampos();
		montaTela();

	}

	/**
	 * For each lookup, the code field and its description field are registered, the SELECT is
	 * built for the table and module, and the list is made read-only with no commit on query. Then
	 * the code field is tied to the lookup, so typing a code fills the name.
	 */
	private void montaListaCampos() {

		// Fornecedor
		lcFor.add(new GuardaCampo(txtCodFor, "CodFor", "Cod.Fornec.", (byte) 1, false));
		lcFor.add(new GuardaCampo(txtRazFor, "RazFor", "Razao Social do Fornecedor", (byte) -3, false));
		lcFor.montaSql(false, "FORNECED", "CP");
		lcFor.setQueryCommit(false);
		lcFor.setReadOnly(true);
		txtCodFor.setTabelaExterna(lcFor);

		// Cliente
		lcCli.add(new GuardaCampo(txtCodCli, "CodCli", "Cod.Cliente", (byte) 1, false));
		lcCli.add(new GuardaCampo(txtRazCli, "RazCli", "Razao Social do Cliente", (byte) -3, false));
		lcCli.montaSql(false, "CLIENTE", "VD");
		lcCli.setQueryCommit(false);
		lcCli.setReadOnly(true);
		txtCodCli.setTabelaExterna(lcCli);

		// Transportadora
		lcTran.add(new GuardaCampo(txtCodTran, "CodTran", "Cod.Transp.", (byte) 1, false));
		lcTran.add(new GuardaCampo(txtRazTran, "RazTran", "Razao Social da Transportadora", (byte) -3, false));
		lcTran.montaSql(false, "TRANSP", "VD");
		lcTran.setQueryCommit(false);
		lcTran.setReadOnly(true);
		txtCodTran.setTabelaExterna(lcTran);

		// Proprietario do veiculo
		lcProp.add(new GuardaCampo(txtCodProp, "CodTran", "Cod.Prop.", (byte) 1, false));
		lcProp.add(new GuardaCampo(txtRazProp, "RazTran", "Nome do Proprietario", (byte) -3, false));
		lcProp.montaSql(false, "TRANSP", "VD");
		lcProp.setQueryCommit(false);
		lcProp.setReadOnly(true);
		txtCodProp.setTabelaExterna(lcProp);
		txtCodProp.setNomeCampo("CodProp");
		txtCodProp.setFK(true);

		// Proprietario reboque 1
		lcReb1Prop.add(new GuardaCampo(txtReb1CodProp, "CodTran", "Cod.Prop.R1", (byte) 1, false));
		lcReb1Prop.add(new GuardaCampo(txtReb1RazProp, "RazTran", "Nome do Proprietario R1", (byte) -3, false));
		lcReb1Prop.montaSql(false, "TRANSP", "VD");
		lcReb1Prop.setQueryCommit(false);
		lcReb1Prop.setReadOnly(true);
		txtReb1CodProp.setTabelaExterna(lcReb1Prop);
		txtReb1CodProp.setNomeCampo("Reb1CodProp");
		txtReb1CodProp.setFK(true);

		// Proprietario reboque 2
		lcReb2Prop.add(new GuardaCampo(txtReb2CodProp, "CodTran", "Cod.Prop.R2", (byte) 1, false));
		lcReb2Prop.add(new GuardaCampo(txtReb2RazProp, "RazTran", "Nome do Proprietario R2", (byte) -3, false));
		lcReb2Prop.montaSql(false, "TRANSP", "VD");
		lcReb2Prop.setQueryCommit(false);
		lcReb2Prop.setReadOnly(true);
		txtReb2CodProp.setTabelaExterna(lcReb2Prop);
		txtReb2CodProp.setNomeCampo("Reb2CodProp");
		txtReb2CodProp.setFK(true);

		// Proprietario reboque 3
		lcReb3Prop.add(new GuardaCampo(txtReb3CodProp, "CodTran", "Cod.Prop.R3", (byte) 1, false));
		lcReb3Prop.add(new GuardaCampo(txtReb3RazProp, "RazTran", "Nome do Proprietario R3", (byte) -3, false));
		lcReb3Prop.montaSql(false, "TRANSP", "VD");
		lcReb3Prop.setQueryCommit(false);
		lcReb3Prop.setReadOnly(true);
		txtReb3CodProp.setTabelaExterna(lcReb3Prop);
		txtReb3CodProp.setNomeCampo("Reb3CodProp");
		txtReb3CodProp.setFK(true);

		// Condutor 1
		lcCond1.add(new GuardaCampo(txtCodCond1, "CodTran", "Cod.Condutor 1", (byte) 1, false));
		lcCond1.add(new GuardaCampo(txtRazCond1, "RazTran", "Nome do Condutor 1", (byte) -3, false));
		lcCond1.montaSql(false, "TRANSP", "VD");
		lcCond1.setQueryCommit(false);
		lcCond1.setReadOnly(true);
		// Only TRANSP rows with TIPOTRAN = 'N' can be picked as driver; owners and the carrier
		// lookup have no such filter.
		lcCond1.setDinWhereAdic("TIPOTRAN = 'N'", null);
		txtCodCond1.setTabelaExterna(lcCond1);
		txtCodCond1.setNomeCampo("CodCond1");
		txtCodCond1.setFK(true);

		// Condutor 2
		lcCond2.add(new GuardaCampo(txtCodCond2, "CodTran", "Cod.Condutor 2", (byte) 1, false));
		lcCond2.add(new GuardaCampo(txtRazCond2, "RazTran", "Nome do Condutor 2", (byte) -3, false));
		lcCond2.montaSql(false, "TRANSP", "VD");
		lcCond2.setQueryCommit(false);
		lcCond2.setReadOnly(true);
		lcCond2.setDinWhereAdic("TIPOTRAN = 'N'", null);
		txtCodCond2.setTabelaExterna(lcCond2);
		txtCodCond2.setNomeCampo("CodCond2");
		txtCodCond2.setFK(true);

	}

	/**
	 * The order matters. The combos must exist before the tabs use them, and the post listener is
	 * added before setListaCampos, as noted below. The checkbox-driven enabling runs last, after
	 * the binding, so the initial "S" values disable the owner fields.
	 */
	private void montaTela() {

		// Combos de cor, tipo rodado e tipo carroceria
		montaCombos();

		// Aba Veiculo
		montaAbaVeiculo();

		// Aba Reboques
		montaAbaReboque(1, pinReb1, "Reboque 1", txtReb1Placa, txtReb1UF, txtReb1Renavam, txtReb1Tara, txtReb1CapKG, txtReb1CapM3, cbReb1TipoCarroc, cbReb1Proprio, txtReb1CodProp, txtReb1RazProp);
		montaAbaReboque(2, pinReb2, "Reboque 2", txtReb2Placa, txtReb2UF, txtReb2Renavam, txtReb2Tara, txtReb2CapKG, txtReb2CapM3, cbReb2TipoCarroc, cbReb2Proprio, txtReb2CodProp, txtReb2RazProp);
		montaAbaReboque(3, pinReb3, "Reboque 3", txtReb3Placa, txtReb3UF, txtReb3Renavam, txtReb3Tara, txtReb3CapKG, txtReb3CapM3, cbReb3TipoCarroc, cbReb3Proprio, txtReb3CodProp, txtReb3RazProp);

		// Aba Observacoes
		montaAbaObs();

		// Listener de validacao (antes de setListaCampos)
		lcCampos.addPostListener(this);
		lcCampos.setPodeExc(true);
		lcCampos.setQueryInsert(false);

		// Listeners dos checkboxes
		cbVeicProprio.addCheckBoxListener(this);
		cbReb1Proprio.addCheckBoxListener(this);
		cbReb2Proprio.addCheckBoxListener(this);
		cbReb3Proprio.addCheckBoxListener(this);

		// Binds every field added with adicCampo/adicDB to the VEICULO table of module VD;
		// lcCampos queries are not run right after an insert, as set on both sides of this call.
		setListaCampos(true, "VEICULO", "VD");
		lcCampos.setQueryInsert(false);

		// Estado inicial: proprio = S -> desabilita campos de proprietario
		atualizaCampoProp(cbVeicProprio, txtCodProp, txtRazProp);
		atualizaCampoProp(cbReb1Proprio, txtReb1CodProp, txtReb1RazProp);
		atualizaCampoProp(cbReb2Proprio, txtReb2CodProp, txtReb2RazProp);
		atualizaCampoProp(cbReb3Proprio, txtReb3CodProp, txtReb3RazProp);

	}

	/**
	 * Each combo pairs a visible label with a stored value by position: picking "Azul" stores "B",
	 * and "Outras" stores "O".
	 */
	private void montaCombos() {

		// Combo de cores
		Vector<String> vCorLab = new Vector<String>();
		Vector<String> vCorVal = new Vector<String>();
		// This placeholder stores a single space, while the rodado and carroceria placeholders
		// store an empty string.
		vCorLab.addElement("<Selecione>"); vCorVal.addElement(" ");
		vCorLab.addElement("Amarelo"); vCorVal.addElement("A");
		vCorLab.addElement("Azul"); vCorVal.addElement("B");
		vCorLab.addElement("Branco"); vCorVal.addElement("C");
		vCorLab.addElement("Cinza"); vCorVal.addElement("D");
		vCorLab.addElement("Marrom"); vCorVal.addElement("E");
		vCorLab.addElement("Preto"); vCorVal.addElement("F");
		vCorLab.addElement("Roxo"); vCorVal.addElement("G");
		vCorLab.addElement("Rosa"); vCorVal.addElement("H");
		vCorLab.addElement("Verde"); vCorVal.addElement("I");
		vCorLab.addElement("Vermelho"); vCorVal.addElement("J");
		vCorLab.addElement("Outras"); vCorVal.addElement("O");
		cbCorVeic = new JComboBoxPad(vCorLab, vCorVal, 0, 1, 0);

		// Combo de tipo rodado
		Vector<String> vRodLab = new Vector<String>();
		Vector<String> vRodVal = new Vector<String>();
		vRodLab.addElement("<Selecione>"); vRodVal.addElement("");
		vRodLab.addElement("01 - Truck"); vRodVal.addElement("01");
		vRodLab.addElement("02 - Toco"); vRodVal.addElement("02");
		vRodLab.addElement("03 - Cavalo Mecanico"); vRodVal.addElement("03");
		vRodLab.addElement("04 - VAN"); vRodVal.addElement("04");
		vRodLab.addElement("05 - Utilitario"); vRodVal.addElement("05");
		vRodLab.addElement("06 - Outros"); vRodVal.addElement("06");
		cbTipoRodado = new JComboBoxPad(vRodLab, vRodVal, 0, 2, 0);

		// Combo de tipo carroceria (veiculo)
		cbTipoCarroc = montaComboCarroceria();

		// Combos de tipo carroceria (reboques)
		cbReb1TipoCarroc = montaComboCarroceria();
		cbReb2TipoCarroc = montaComboCarroceria();
		cbReb3TipoCarroc = montaComboCarroceria();

		// Valores default dos checkboxes
		cbVeicProprio.setVlrString("S");
		cbReb1Proprio.setVlrString("S");
		cbReb2Proprio.setVlrString("S");
		cbReb3Proprio.setVlrString("S");

	}

	/**
	 * Returns a new combo on each call. "00" ("Nao aplicavel") is a real stored value, distinct
	 * from "" for nothing chosen.
	 */
	private JComboBoxPad montaComboCarroceria() {
		Vector<String> vLab = new Vector<String>();
		Vector<String> vVal = new Vector<String>();
		vLab.addElement("<Selecione>"); vVal.addElement("");
		vLab.addElement("00 - Nao aplicavel"); vVal.addElement("00");
		vLab.addElement("01 - Aberta"); vVal.addElement("01");
		vLab.addElement("02 - Fechada/Bau"); vVal.addElement("02");
		vLab.addElement("03 - Graneleira"); vVal.addElement("03");
		vLab.addElement("04 - Porta Container"); vVal.addElement("04");
		vLab.addElement("05 - Sider"); vVal.addElement("05");
		return new JComboBoxPad(vLab, vVal, 0, 2, 0);
	}

	/**
	 * Aba principal: dados do veiculo, MDF-e, proprietario, vinculos e condutores.
	 */
	private void montaAbaVeiculo() {

		// Replaces the panel built by the field initializer; setPainel makes the following
		// adic/adicCampo calls place components in this panel.
		pinVeiculo = new JPanelPad(680, 885);
		this.setPainel(pinVeiculo);
		adicTab("Veiculo", pinVeiculo);

		// -- Identificacao --
		JPanelPad pnIdent = new JPanelPad();
		pnIdent.setBorder(BorderFactory.createTitledBorder("Identificacao"));
		adic(pnIdent, 7, 0, 658, 175);

		// Each group box is first added to pinVeiculo and then made the current panel;
		// setPainel(pinVeiculo) must run before the next group, or that group would be nested
		// inside this one.
		setPainel(pnIdent);
		// Rows sit at y 15, 55 and 95 inside the 175-pixel-high box, stepping by 40 to leave room
		// for each field's label.
		int yLin = 15;
		adicCampo(txtCodVeic, 10, yLin, 80, 20, "CodVeic", "Codigo", (byte) 1, true);
		adicCampo(txtDescVeic, 93, yLin, 553, 20, "DescVeic", "Descricao", (byte) -3, false);
		yLin += 40;
		adicCampo(txtPlacaVeic, 10, yLin, 80, 20, "PlacaVeic", "Placa", (byte) -3, false);
		adicCampo(txtUFVeic, 93, yLin, 40, 20, "UFVeic", "UF", (byte) -3, false);
		adicCampo(txtRenavamVeic, 136, yLin, 110, 20, "RenavamVeic", "Renavam", (byte) -3, false);
		adicCampo(txtAnoModelo, 249, yLin, 80, 20, "AnoModeloVeic", "Ano/Modelo", (byte) -3, false);
		adicDB(cbCorVeic, 332, yLin, 130, 20, "CorVeic", "Cor", false);
		adicDB(cbMarca, 465, yLin, 170, 20, "CodMarca", "Marca", false);
		// The 18-pixel button sits just right of the brand combo; zero margins let the "..." text
		// fit in that width.
		adic(btMarca, 637, yLin, 18, 20);
		btMarca.setMargin(new Insets(0, 0, 0, 0));
		btMarca.setToolTipText("Cadastro de marcas");
		btMarca.addActionListener(this);
		yLin += 40;
		adicCampo(txtChassi, 10, yLin, 155, 20, "ChassiVeic", "Chassi", (byte) -3, false);
		adicCampo(txtMotor, 168, yLin, 155, 20, "MotorVeic", "Motor", (byte) -3, false);
		adicCampo(txtKm, 326, yLin, 80, 20, "KmVeic", "Km", (byte) -3, false);
		adicCampo(txtNumNFCompra, 409, yLin, 100, 20, "NumNFCompra", "Nr.NF Compra", (byte) -3, false);

		// -- Dados MDF-e --
		setPainel(pinVeiculo);
		JPanelPad pnMDFe = new JPanelPad();
		pnMDFe.setBorder(BorderFactory.createTitledBorder("Dados MDF-e / ANTT"));
		adic(pnMDFe, 7, 180, 658, 175);

		setPainel(pnMDFe);
		yLin = 15;
		adicCampo(txtRNTRC, 10, yLin, 100, 20, "RNTRC", "RNTRC (ANTT)", (byte) -3, false);
		adicDB(cbTipoRodado, 113, yLin, 200, 20, "TipoRodado", "Tp.Rodado", false);
		adicDB(cbTipoCarroc, 316, yLin, 200, 20, "TipoCarroc", "Tp.Carroceria", false);
		yLin += 40;
		adicCampo(txtTara, 10, yLin, 100, 20, "Tara", "Tara (kg)", (byte) -3, false);
		adicCampo(txtCapacidKG, 113, yLin, 120, 20, "CapacidKG", "Cap.(kg)", (byte) -3, false);
		adicCampo(txtCapacidM3, 236, yLin, 120, 20, "CapacidM3", "Cap.(m3)", (byte) -3, false);
		yLin += 40;
		// Empty label, since the checkbox carries its own text; bound to the VeicProprio column.
		adicDB(cbVeicProprio, 10, yLin, 400, 20, "VeicProprio", "", true);

		// -- Proprietario do veiculo --
		setPainel(pinVeiculo);
		JPanelPad pnProp = new JPanelPad();
		pnProp.setBorder(BorderFactory.createTitledBorder("Proprietario do Veiculo (quando nao for o emitente)"));
		adic(pnProp, 7, 360, 658, 95);

		setPainel(pnProp);
		yLin = 25;
		// Stored in VEICULO as CodProp, matching the name set with setNomeCampo in
		// montaListaCampos; txtRazProp is the description filled from the lookup.
		adicCampo(txtCodProp, 10, yLin, 80, 20, "CodProp", "Cod.Prop.", (byte) 2, txtRazProp, false);
		// "RazTran" is the TRANSP column read through lcProp, not a VEICULO column.
		adicDescFK(txtRazProp, 93, yLin, 553, 20, "RazTran", "Nome do Proprietario (Transportadora)");

		// -- Vinculos --
		setPainel(pinVeiculo);
		JPanelPad pnVinc = new JPanelPad();
		pnVinc.setBorder(BorderFactory.createTitledBorder("Vinculos"));
		adic(pnVinc, 7, 460, 658, 175);

		setPainel(pnVinc);
		yLin = 15;
		adicCampo(txtCodFor, 10, yLin, 80, 20, "CodFor", "Cod.Fornec.", (byte) 2, txtRazFor, false);
		adicDescFK(txtRazFor, 93, yLin, 553, 20, "RazFor", "Razao Social do Fornecedor");
		yLin += 40;
		adicCampo(txtCodCli, 10, yLin, 80, 20, "CodCli", "Cod.Cliente", (byte) 2, txtRazCli, false);
		adicDescFK(txtRazCli, 93, yLin, 553, 20, "RazCli", "Razao Social do Cliente");
		yLin += 40;
		adicCampo(txtCodTran, 10, yLin, 80, 20, "CodTran", "Cod.Transp.", (byte) 2, txtRazTran, false);
		adicDescFK(txtRazTran, 93, yLin, 553, 20, "RazTran", "Razao Social do Transportador");

		// -- Condutores --
		setPainel(pinVeiculo);
		JPanelPad pnCond = new JPanelPad();
		pnCond.setBorder(BorderFactory.createTitledBorder("Condutores (MDF-e)"));
		adic(pnCond, 7, 620, 658, 135);

		setPainel(pnCond);
		yLin = 15;
		adicCampo(txtCodCond1, 10, yLin, 80, 20, "CodCond1", "Condutor 1", (byte) 2, txtRazCond1, false);
		adicDescFK(txtRazCond1, 93, yLin, 553, 20, "RazTran", "Nome do Condutor 1");
		yLin += 40;
		adicCampo(txtCodCond2, 10, yLin, 80, 20, "CodCond2", "Condutor 2", (byte) 2, txtRazCond2, false);
		adicDescFK(txtRazCond2, 93, yLin, 553, 20, "RazTran", "Nome do Condutor 2");

		// Restores pinVeiculo as the current panel so later adic calls do not land inside the
		// drivers box.
		setPainel(pinVeiculo);

	}

	/**
	 * Monta uma aba para dados de reboque (1, 2 ou 3).
	 */
	private void montaAbaReboque(int num, JPanelPad pin, String titulo, JTextFieldPad txtPlaca, JTextFieldPad txtUF, JTextFieldPad txtRenavam, JTextFieldPad txtTara, JTextFieldPad txtCapKG, JTextFieldPad txtCapM3, JComboBoxPad cbTipoCar, JCheckBoxPad cbProprio, JTextFieldPad txtCodPropReb, JTextFieldFK txtRazPropReb) {

		// Column names are built from this prefix: for num = 2 they become Reb2Placa,
		// Reb2TipoCarroc, Reb2Proprio, Reb2CodProp and so on.
		String pref = "Reb" + num;

		// The new panel is sized 680x325 to hold the data box (y 0–175) and the owner box (y
		// 180–275).
		pin = new JPanelPad(680, 325);
		this.setPainel(pin);
		adicTab(titulo, pin);

		// -- Dados do reboque --
		JPanelPad pnDados = new JPanelPad();
		pnDados.setBorder(BorderFactory.createTitledBorder("Dados do " + titulo));
		adic(pnDados, 7, 0, 658, 175);

		setPainel(pnDados);
		int yLin = 15;
		adicCampo(txtPlaca, 10, yLin, 80, 20, pref + "Placa", "Placa", (byte) -3, false);
		adicCampo(txtUF, 93, yLin, 40, 20, pref + "UF", "UF", (byte) -3, false);
		adicCampo(txtRenavam, 136, yLin, 120, 20, pref + "Renavam", "Renavam", (byte) -3, false);
		adicDB(cbTipoCar, 259, yLin, 220, 20, pref + "TipoCarroc", "Tp.Carroceria", false);
		yLin += 40;
		adicCampo(txtTara, 10, yLin, 100, 20, pref + "Tara", "Tara (kg)", (byte) -3, false);
		adicCampo(txtCapKG, 113, yLin, 120, 20, pref + "CapKG", "Cap.(kg)", (byte) -3, false);
		adicCampo(txtCapM3, 236, yLin, 120, 20, pref + "CapM3", "Cap.(m3)", (byte) -3, false);
		yLin += 40;
		adicDB(cbProprio, 10, yLin, 350, 20, pref + "Proprio", "", true);

		// -- Proprietario do reboque --
		setPainel(pin);
		JPanelPad pnProp = new JPanelPad();
		pnProp.setBorder(BorderFactory.createTitledBorder("Proprietario do " + titulo + " (quando nao for o emitente)"));
		adic(pnProp, 7, 180, 658, 95);

		setPainel(pnProp);
		yLin = 15;
		// pref + "CodProp" must equal the name given with setNomeCampo to the same field in
		// montaListaCampos (Reb1CodProp, Reb2CodProp, Reb3CodProp).
		adicCampo(txtCodPropReb, 10, yLin, 80, 20, pref + "CodProp", "Cod.Prop.", (byte) 2, txtRazPropReb, false);
		adicDescFK(txtRazPropReb, 93, yLin, 553, 20, "RazTran", "Nome do Proprietario (Transportadora)");

		setPainel(pin);

	}

	/**
	 * adicDBLiv binds the text area to ObsVeic without placing it; the scroll pane holding it is
	 * added directly and fills pinObs through its GridLayout.
	 */
	private void montaAbaObs() {
		setPainel(pinObs);
		adicTab("Observacoes", pinObs);
		adicDBLiv(txaObs, "ObsVeic", "Observacoes", false);
		pinObs.add(spnObs);
		setPainel(pinObs);
	}

	/**
	 * Habilita/desabilita campos de proprietario conforme o checkbox "proprio".
	 */
	private void atualizaCampoProp(JCheckBoxPad cb, JTextFieldPad txtCod, JTextFieldFK txtRaz) {
		// Only an exact "S" counts as own; "N" or any other value enables the owner code and name.
		boolean proprio = "S".equals(cb.getVlrString());
		txtCod.setAtivo(!proprio);
		txtRaz.setAtivo(!proprio);
		// Clearing on "S" keeps a disabled field from still holding a previously chosen owner
		// code, for example 12 becomes 0.
		if (proprio) {
			txtCod.setVlrInteger(0);
			txtRaz.setVlrString("");
		}
	}

	// =========================================================================
	// Interfaces
	// =========================================================================

	@Override
	public void beforePost(PostEvent pevt) {
		// Valida RNTRC: 8 digitos (se preenchido)
		String rntrc = txtRNTRC.getVlrString().trim();
		// Only the trimmed length is checked. Empty passes, "1234567" (7) is rejected, and
		// "1234567A" passes because its characters are not checked. Canceling the event stops the
		// save and leaves focus on the field.
		if (rntrc.length() > 0 && rntrc.length() != 8) {
			Funcoes.mensagemErro(this, "RNTRC deve ter exatamente 8 digitos!");
			txtRNTRC.requestFocus();
			pevt.cancela();
		}
	}

	/**
	 * Finds the source checkbox by identity among the four "own" boxes and updates that box's
	 * owner pair; any other checkbox is ignored.
	 */
	@Override
	public void valorAlterado(CheckBoxEvent cevt) {
		JCheckBoxPad cb = (JCheckBoxPad) cevt.getCheckBox();
		if (cb == cbVeicProprio) {
			atualizaCampoProp(cb, txtCodProp, txtRazProp);
		} else if (cb == cbReb1Proprio) {
			atualizaCampoProp(cb, txtReb1CodProp, txtReb1RazProp);
		} else if (cb == cbReb2Proprio) {
			atualizaCampoProp(cb, txtReb2CodProp, txtReb2RazProp);
		} else if (cb == cbReb3Proprio) {
			atualizaCampoProp(cb, txtReb3CodProp, txtReb3RazProp);
		}
	}

	@Override
	public void valorAlterado(JComboBoxEvent evt) {
		// nao usado
	}

	// =========================================================================
	// API
	// =========================================================================

	public void exec(int iCodVeic) {
		// With a code of 0 or less, the field is left as is, and carregaDados loads whatever key
		// it already holds.
		if (iCodVeic > 0) {
			txtCodVeic.setVlrInteger(new Integer(iCodVeic));
		}
		lcCampos.carregaDados();
	}

	/**
	 * The lookups receive the connection only here, so every lookup list must be listed; a new
	 * lookup left out would have no connection from this class.
	 */
	@Override
	public void setConexao(Connection cn) {
		super.setConexao(cn);
		lcFor.setConexao(cn);
		lcCli.setConexao(cn);
		lcTran.setConexao(cn);
		lcProp.setConexao(cn);
		lcReb1Prop.setConexao(cn);
		lcReb2Prop.setConexao(cn);
		lcReb3Prop.setConexao(cn);
		lcCond1.setConexao(cn);
		lcCond2.setConexao(cn);
	}

	/**
	 * The brand list is reloaded after setVisible returns and the dialog is disposed.
	 * super.actionPerformed still receives every event, the button's included.
	 */
	@Override
	public void actionPerformed(ActionEvent evt) {
		if (evt.getSource() == btMarca) {
			DLMarca dl = new DLMarca();
			dl.setConexao(con);
			dl.setVisible(true);
			dl.dispose();
			recarregaMarcas();
		}
		super.actionPerformed(evt);
	}

	/** Rebuilds the brand list with the brands registered in DLMarca, keeping the chosen one. */
	private void recarregaMarcas() {
		// The record state and the chosen brand code are captured before the items change, so both
		// can be restored afterwards.
		boolean bCarregado = lcCampos.getStatus() == ListaCampos.LCS_SELECT;
		String sMarca = cbMarca.getVlrString();
		// Builds a throwaway combo from EMarca only to read its labels and values; cbMarca itself
		// is kept because it is the component bound to CodMarca and placed on the screen.
		JComboBoxPad cbNovo = EMarca.montaComboMarca(con);
		Vector<Object> vLabs = new Vector<Object>();
		Vector<Object> vVals = new Vector<Object>();
		for (int i = 0; i < cbNovo.getItemCount(); i++) {
			// Selecting each index in turn is how the value paired with each label is read from
			// the throwaway combo.
			cbNovo.setSelectedIndex(i);
			vLabs.addElement(cbNovo.getSelectedItem());
			vVals.addElement(cbNovo.getVlrString());
		}
		cbMarca.setItens(vLabs, vVals);
		// Restores the earlier choice by value, so a brand that still exists stays selected after
		// the list is rebuilt.
		cbMarca.setVlrString(sMarca);
		// Changing the items does not change the loaded vehicle.
		if (bCarregado) {
			lcCampos.cancel();
		}
	}

}
