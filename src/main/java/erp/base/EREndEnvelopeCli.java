/*
 * Prints the address of one customer as a mailing label, either as plain text through ImprimeOS or
 * as a Jasper report. The constructor sets the customer wording, then builds the customer lookup,
 * then the screen. The user picks the address set (residential, billing or delivery), the print
 * mode and the graphic format. imprimir checks that a code was entered and sends the request to
 * the text or the graphic path; each path reads the customer row itself over the connection that
 * setConexao also hands to the lookup.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.EPrinterJob;
import erp.telas.ERelatorio;

import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Vector;

import net.sf.jasperreports.engine.JasperPrintManager;

import org.freedom.acao.RadioGroupEvent;
import org.freedom.acao.RadioGroupListener;
import org.freedom.componentes.GuardaCampo;
import org.freedom.componentes.ImprimeOS;
import org.freedom.componentes.JCheckBoxPad;
import org.freedom.componentes.JLabelPad;
import org.freedom.componentes.JRadioGroup;
import org.freedom.componentes.JTextFieldFK;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;

/**
 * Registers itself as listener on the print-mode radio group so valorAlterado can switch the
 * graphic-only controls on and off.
 */
public class EREndEnvelopeCli extends ERelatorio implements RadioGroupListener, ActionListener {

	private static final long serialVersionUID = 1L;

	/**
	 * Customer code, the lookup key; the lookup fills the razão social, nome and CNPJ fields from
	 * it.
	 */
	private JTextFieldPad txtCodCli = new JTextFieldPad(4, 8, 0);
	private JTextFieldPad txtCnpjCli = new JTextFieldPad(0, 14, 0);
	private JTextFieldFK txtRazCli = new JTextFieldFK(0, 40, 0);
	private JTextFieldFK txtNomeCli = new JTextFieldFK(0, 40, 0);

	// Tipo de endereço: R-Residencial (ou padrão), C-Cobrança, E-Entrega
	private JRadioGroup<String, String> rgTipoEnd = null;
	// Tipo de impressão: T-Texto (Matricial), G-Gráfico (Laser/Jato)
	private JRadioGroup<String, String> rgTipoImp = null;
	// Formato Gráfico: E-Envelope, P-Pacote
	private JRadioGroup<String, String> rgFormatoGraf = null;

	/**
	 * Both checkboxes store "S" when checked and "N" otherwise, and the print paths only test for
	 * "S".
	 */
	private JCheckBoxPad cbCnpjDest = new JCheckBoxPad("Incluir CNPJ/CPF do Destinatário", "S", "N");
	private JCheckBoxPad cbCnpjRemet = new JCheckBoxPad("Incluir CNPJ do Remetente (Apenas Gráfico)", "S", "N");

	private ListaCampos lcCli = new ListaCampos(this);

	/**
	 * Both legends default to "Cliente"; the constructor swaps in "Associado"/"Assoc." for system
	 * 2, module 25.
	 */
	private String sLegendaCliente = "Cliente";
	private String sLegRedCliente = "Cliente";

	public EREndEnvelopeCli() {

		super(false);
		setTitulo("Impressão de Envelopes e Pacotes de Envio");
		setAtribos(40, 50, 420, 340);

		// This must run before montaListaCampos and montaTela, because those concatenate the
		// legends into labels once, at build time.
		if (Aplicativo.iCodSis == 2 && Aplicativo.iCodModu == 25) {
			sLegendaCliente = "Associado";
			sLegRedCliente = "Assoc.";
		}

		montaListaCampos();
		montaTela();
	}
    
	/**
	 * Binds the four customer columns to their fields, with code as key, and builds the lookup
	 * query that is limited to rows with ATIVOCLI='S'.
	 */
	private void montaListaCampos() {

		lcCli.add(new GuardaCampo(txtCodCli, "CodCli", "Cód."+sLegRedCliente, (byte) 1, false));
		lcCli.add(new GuardaCampo(txtRazCli, "RazCli", "Razão social do "+sLegendaCliente, (byte) -3, false));
		lcCli.add(new GuardaCampo(txtNomeCli, "NomeCli", "Nome do "+sLegendaCliente, (byte) -3, false));
		lcCli.add(new GuardaCampo(txtCnpjCli, "CnpjCli", "CNPJ", (byte) -3, false));

		txtNomeCli.setSize(280, 20);
		txtCnpjCli.setSize(130, 20);
		txtCnpjCli.setMascara(112);

		lcCli.montaSql(false, "CLIENTE", "VD");
		lcCli.setWhereAdic("ATIVOCLI='S'");
		lcCli.setReadOnly(true);
		// Ties the code field to lcCli, so a typed code loads the matching description fields.
		txtCodCli.setTabelaExterna(lcCli, null);
		txtCodCli.setFK(true);
		txtCodCli.setNomeCampo("CodCli");
		txtCnpjCli.setSize(180, 20);
	}

	private void montaTela() {

		// Cliente
		adic(new JLabelPad("Cód."+sLegRedCliente), 7, 0, 80, 20);
		adic(txtCodCli, 7, 20, 80, 20);
		adic(new JLabelPad("Razão social do "+sLegendaCliente), 90, 0, 290, 20);
		adic(txtRazCli, 90, 20, 290, 20);

		// Tipo de Endereço
		Vector<String> vVals = new Vector<String>();
		Vector<String> vLabs = new Vector<String>();
		vVals.addElement("R"); vVals.addElement("C"); vVals.addElement("E");
		vLabs.addElement("Residencial"); vLabs.addElement("Cobrança"); vLabs.addElement("Entrega");
		rgTipoEnd = new JRadioGroup<String, String>(1, 3, vLabs, vVals);
		rgTipoEnd.setVlrString("R");

		adic(new JLabelPad("Endereço a imprimir:"), 7, 45, 200, 20);
		adic(rgTipoEnd, 7, 65, 380, 30);

		// Tipo de Impressão
		Vector<String> vValsImp = new Vector<String>();
		Vector<String> vLabsImp = new Vector<String>();
		vValsImp.addElement("T"); vValsImp.addElement("G");
		vLabsImp.addElement("Texto (Matricial/Daruma)"); vLabsImp.addElement("Gráfico (A4 / Laser / Inkjet)");
		rgTipoImp = new JRadioGroup<String, String>(1, 2, vLabsImp, vValsImp);
		// Starts on "G". That keeps the format group and the sender CNPJ box enabled, which
		// matches valorAlterado's state for graphic mode.
		rgTipoImp.setVlrString("G");
		rgTipoImp.addRadioGroupListener(this);

		adic(new JLabelPad("Tipo de Impressão:"), 7, 100, 200, 20);
		adic(rgTipoImp, 7, 120, 380, 30);

		// Formato Gráfico (Só habilita se G for selecionado)
		Vector<String> vValsFmt = new Vector<String>();
		Vector<String> vLabsFmt = new Vector<String>();
		vValsFmt.addElement("E"); vValsFmt.addElement("P");
		vLabsFmt.addElement("Envelope"); vLabsFmt.addElement("Pacote A4 (Meia página)");
		rgFormatoGraf = new JRadioGroup<String, String>(1, 2, vLabsFmt, vValsFmt);
		// Starts on "P", the half-page A4 package layout.
		rgFormatoGraf.setVlrString("P");

		adic(new JLabelPad("Formato (Se Gráfico):"), 7, 155, 200, 20);
		adic(rgFormatoGraf, 7, 175, 380, 30);
		
		// Opções extras
		cbCnpjDest.setVlrString("S");
		cbCnpjRemet.setVlrString("S");
		
		adic(cbCnpjDest, 7, 215, 300, 20);
		adic(cbCnpjRemet, 7, 235, 300, 20);
	}

	/**
	 * Reacts only to the print-mode group. Text mode disables the format and the sender CNPJ
	 * option, since imprimeTexto reads neither of them; any other value enables both again.
	 */
	public void valorAlterado(RadioGroupEvent evt) {
		if (evt.getSource() == rgTipoImp) {
			if ("T".equals(rgTipoImp.getVlrString())) {
				rgFormatoGraf.setEnabled(false);
				cbCnpjRemet.setEnabled(false);
			} else {
				rgFormatoGraf.setEnabled(true);
				cbCnpjRemet.setEnabled(true);
			}
		}
	}

	/**
	 * An empty code stops with an error before any query runs. Only "T" goes to the text path;
	 * every other value goes to the graphic path.
	 */
	public void imprimir(boolean bVisualizar) {
		
		if (txtCodCli.getVlrString().length() < 1) {
			Funcoes.mensagemErro(this, "Código do " + sLegendaCliente + " não informado!");
			return;
		}

		if ("T".equals(rgTipoImp.getVlrString())) {
			imprimeTexto(bVisualizar);
		} else {
			imprimeGrafico(bVisualizar);
		}
	}

	/**
	 * Impressão em formato Texto (Matricial Antiga)
	 */
	private void imprimeTexto(boolean bVisualizar) {
		
		ImprimeOS imp = new ImprimeOS("", con);
		PreparedStatement ps = null;
		ResultSet rs = null;
		StringBuffer sSQL = new StringBuffer();

		try {

			// Fixed customer and phone columns come first. After them comes one of three address
			// column sets picked by rgTipoEnd, with any value other than "R" or "C" falling to the
			// delivery (ENT) columns. The printing branches below repeat the same choice, because
			// they read those columns by name.
			sSQL.append("SELECT CL.CODCLI, CL.RAZCLI, CL.NOMECLI, CL.CNPJCLI, CL.CPFCLI, ");
			sSQL.append("CL.DDDCLI, CL.FONECLI, CL.RAMALCLI, CL.DDDFAXCLI, CL.FAXCLI, CL.DDDCELCLI, CL.CELCLI, ");

			if (rgTipoEnd.getVlrString().equals("R")) {
				sSQL.append("CL.ENDCLI, CL.NUMCLI, CL.BAIRCLI, CL.COMPLCLI, CL.UFCLI, CL.CIDCLI, CL.CEPCLI ");
			} else if (rgTipoEnd.getVlrString().equals("C")) {
				sSQL.append("CL.ENDCOB, CL.NUMCOB, CL.BAIRCOB, CL.COMPLCOB, CL.UFCOB, CL.CIDCOB, CL.CEPCOB ");
			} else {
				sSQL.append("CL.ENDENT, CL.NUMENT, CL.BAIRENT, CL.COMPLENT, CL.UFENT, CL.CIDENT, CL.CEPENT ");
			}

			sSQL.append("FROM VDCLIENTE CL ");
			sSQL.append("WHERE CL.CODEMP=? AND CL.CODFILIAL=? AND CL.CODCLI=? ");

			ps = con.prepareStatement(sSQL.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			ps.setInt(1, Aplicativo.iCodEmp);
			// The customer's branch comes from getMasterFilial for VDCLIENTE, not from the user's
			// branch.
			ps.setInt(2, ListaCampos.getMasterFilial("VDCLIENTE"));
			ps.setInt(3, txtCodCli.getVlrInteger());

			rs = ps.executeQuery();

			// The key is company, branch and code, so at most one row is expected. With no row the
			// user only gets an informative message and nothing is printed.
			if (rs.next()) {

				imp.limpaPags();
				imp.montaCab();

				// Six blank lines come before the first text line. Then it prints "code-nome",
				// e.g. 15 and "Maria" give "15-Maria", and the razão social goes on the next line.
				imp.pulaLinha(6, imp.normal());
				imp.say(1, rs.getInt("CODCLI") + "-" + rs.getString("NOMECLI").trim());
				imp.pulaLinha(1, imp.normal());
				imp.say(1, rs.getString("RAZCLI").trim());
				imp.pulaLinha(1, imp.normal());

				// CPF takes precedence; a null or blank CPF falls back to CNPJ. When both are
				// missing the text is empty, and neither the line nor its line feed is printed.
				if ("S".equals(cbCnpjDest.getVlrString())) {
					String cpfCnpj = rs.getString("CPFCLI");
					if (cpfCnpj == null || cpfCnpj.trim().isEmpty()) {
						cpfCnpj = rs.getString("CNPJCLI");
						cpfCnpj = cpfCnpj != null ? "CNPJ: " + Funcoes.setMascara(cpfCnpj, "##.###.###/####-##") : "";
					} else {
						cpfCnpj = "CPF: " + Funcoes.setMascara(cpfCnpj, "###.###.###-##");
					}
					if (!cpfCnpj.isEmpty()) {
						imp.say(1, cpfCnpj);
						imp.pulaLinha(1, imp.normal());
					}
				}

				// The street line is "END , NUM - COMPL". Number is added only when a street
				// exists, and each null part drops out. Example: END "Rua A", NUM null, COMPL
				// "Sala 2" gives "Rua A - Sala 2". Null bairro or CEP still print an empty line,
				// and the city line is "CID - UF".
				if (rgTipoEnd.getVlrString().equals("R")) {
					imp.say(1, (rs.getString("ENDCLI") != null ? rs.getString("ENDCLI").trim() + (rs.getString("NUMCLI") != null ? " , " + rs.getString("NUMCLI").trim() : "") : "")
							+ (rs.getString("COMPLCLI") != null ? " - " + rs.getString("COMPLCLI").trim() : ""));
					imp.pulaLinha(1, imp.normal());
					imp.say(1, rs.getString("BAIRCLI") != null ? "BAIRRO: " + rs.getString("BAIRCLI").trim() : "");
					imp.pulaLinha(1, imp.normal());
					imp.say(1, rs.getString("CEPCLI") != null ? "CEP: " + Funcoes.setMascara(rs.getString("CEPCLI").trim(), "#####-###") : "");
					imp.pulaLinha(1, imp.normal());
					imp.say(1, (rs.getString("CIDCLI") != null ? rs.getString("CIDCLI").trim() : "") + (rs.getString("UFCLI") != null ? " - " + rs.getString("UFCLI").trim() : ""));
					imp.pulaLinha(1, imp.normal());
				} else if (rgTipoEnd.getVlrString().equals("C")) {
					imp.say(1, (rs.getString("ENDCOB") != null ? rs.getString("ENDCOB").trim() + (rs.getString("NUMCOB") != null ? " , " + rs.getString("NUMCOB").trim() : "") : "")
							+ (rs.getString("COMPLCOB") != null ? " - " + rs.getString("COMPLCOB").trim() : ""));
					imp.pulaLinha(1, imp.normal());
					imp.say(1, rs.getString("BAIRCOB") != null ? "BAIRRO: " + rs.getString("BAIRCOB").trim() : "");
					imp.pulaLinha(1, imp.normal());
					imp.say(1, rs.getString("CEPCOB") != null ? "CEP: " + Funcoes.setMascara(rs.getString("CEPCOB").trim(), "#####-###") : "");
					imp.pulaLinha(1, imp.normal());
					imp.say(1, (rs.getString("CIDCOB") != null ? rs.getString("CIDCOB").trim() : "") + (rs.getString("UFCOB") != null ? " - " + rs.getString("UFCOB").trim() : ""));
					imp.pulaLinha(1, imp.normal());
				} else {
					imp.say(1, (rs.getString("ENDENT") != null ? rs.getString("ENDENT").trim() + (rs.getString("NUMENT") != null ? " , " + rs.getString("NUMENT").trim() : "") : "")
							+ (rs.getString("COMPLENT") != null ? " - " + rs.getString("COMPLENT").trim() : ""));
					imp.pulaLinha(1, imp.normal());
					imp.say(1, rs.getString("BAIRENT") != null ? "BAIRRO: " + rs.getString("BAIRENT").trim() : "");
					imp.pulaLinha(1, imp.normal());
					imp.say(1, rs.getString("CEPENT") != null ? "CEP: " + Funcoes.setMascara(rs.getString("CEPENT").trim(), "#####-###") : "");
					imp.pulaLinha(1, imp.normal());
					imp.say(1, (rs.getString("CIDENT") != null ? rs.getString("CIDENT").trim() : "") + (rs.getString("UFENT") != null ? " - " + rs.getString("UFENT").trim() : ""));
					imp.pulaLinha(1, imp.normal());
				}

				// The page is closed and recording finished before preview or print, so the output
				// holds the complete label.
				imp.setPrc(0, 0);
				imp.incPags();
				imp.eject();

				imp.fechaGravacao();

				if (bVisualizar) {
					imp.preview2(this);
				} else {
					imp.print();
				}

			} else {
				Funcoes.mensagemInforma(this, sLegendaCliente + " não Encontrado!");
			}

			// When autocommit is off, the commit ends the transaction that the read opened.
			rs.close();
			ps.close();

			if (!con.getAutoCommit()) {
				con.commit();
			}

		} catch (Exception err) {
			// Any failure in building, querying or printing ends up here. The user is shown the
			// message along with the connection and the exception.
			Funcoes.mensagemErro(this, "Erro ao imprimir envelope texto!\n" + err.getMessage(), true, con, err);
			err.printStackTrace();
		}
	}

	/**
	 * Impressão em formato Gráfico usando Jasper
	 */
	private void imprimeGrafico(boolean bVisualizar) {
		
		PreparedStatement ps = null;
		ResultSet rs = null;
		StringBuffer sSQL = new StringBuffer();

		try {
			// Query única combinando remetente (filial) e destinatário (cliente)
	        sSQL.append("SELECT ");
	        
	        // Parâmetros do Remetente (Master)
	        sSQL.append("F.RAZFILIAL AS REM_NOME, F.CNPJFILIAL AS REM_CNPJ, ");
	        sSQL.append("F.ENDFILIAL AS REM_END, F.NUMFILIAL AS REM_NUM, F.COMPLFILIAL AS REM_COMPL, ");
	        sSQL.append("F.BAIRFILIAL AS REM_BAIRRO, F.CIDFILIAL AS REM_CIDADE, F.SIGLAUF AS REM_UF, F.CEPFILIAL AS REM_CEP, ");

	        // Parâmetros do Destinatário Genérico (Baseado na escolha do usuário)
	        // Se for Residencial (R), pega colunas normais. Se for Cobrança (C), pega COB. Se Entrega (E), pega ENT.
	        sSQL.append("C.NOMECLI AS DEST_NOME, C.RAZCLI AS DEST_RAZAO, C.CNPJCLI AS DEST_CNPJ, C.CPFCLI AS DEST_CPF, ");
	        
	        // O tipo de endereço é passado como parâmetro para selecionar as colunas no SQL, mantendo nomes fixos para o Jasper.
	        sSQL.append("CASE WHEN ? = 'R' THEN C.ENDCLI WHEN ? = 'C' THEN C.ENDCOB ELSE C.ENDENT END AS DEST_END, ");
	        sSQL.append("CASE WHEN ? = 'R' THEN C.NUMCLI WHEN ? = 'C' THEN C.NUMCOB ELSE C.NUMENT END AS DEST_NUM, ");
	        sSQL.append("CASE WHEN ? = 'R' THEN C.COMPLCLI WHEN ? = 'C' THEN C.COMPLCOB ELSE C.COMPLENT END AS DEST_COMPL, ");
	        sSQL.append("CASE WHEN ? = 'R' THEN C.BAIRCLI WHEN ? = 'C' THEN C.BAIRCOB ELSE C.BAIRENT END AS DEST_BAIRRO, ");
	        sSQL.append("CASE WHEN ? = 'R' THEN C.CIDCLI WHEN ? = 'C' THEN C.CIDCOB ELSE C.CIDENT END AS DEST_CIDADE, ");
	        sSQL.append("CASE WHEN ? = 'R' THEN C.UFCLI WHEN ? = 'C' THEN C.UFCOB ELSE C.UFENT END AS DEST_UF, ");
	        sSQL.append("CASE WHEN ? = 'R' THEN C.CEPCLI WHEN ? = 'C' THEN C.CEPCOB ELSE C.CEPENT END AS DEST_CEP ");

	        sSQL.append("FROM VDCLIENTE C ");
	        sSQL.append("INNER JOIN SGFILIAL F ON F.CODEMP = ? AND F.CODFILIAL = ? ");
	        sSQL.append("WHERE C.CODEMP = ? AND C.CODFILIAL = ? AND C.CODCLI = ? ");

	        ps = con.prepareStatement(sSQL.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

	        // Setar 14 vezes o tipo de endereço
	        int param = 1;
	        String tpEnd = rgTipoEnd.getVlrString();
	        for(int i=0; i<7; i++) {
	        	ps.setString(param++, tpEnd);
	        	ps.setString(param++, tpEnd);
	        }

	        // Setar filial do usuário (Remetente)
	        ps.setInt(param++, Aplicativo.iCodEmp);
	        ps.setInt(param++, Aplicativo.iCodFilial);
	        
	        // Setar Cliente
	        ps.setInt(param++, Aplicativo.iCodEmp);
	        ps.setInt(param++, ListaCampos.getMasterFilial("VDCLIENTE"));
	        ps.setInt(param++, txtCodCli.getVlrInteger());

	        rs = ps.executeQuery();

	        // next() only checks that a row exists. beforeFirst, which needs the
	        // scroll-insensitive result set requested above, rewinds so the report's data source
	        // starts at the row that next() consumed.
	        if (rs.next()) {
	        	rs.beforeFirst(); // Retorna ponteiro para Jasper ler
	        	
	        	HashMap<String,Object> hParam = new HashMap<String,Object>();

	            // Configuração dos Parâmetros de Layout
	            boolean exibirCnpjDest = "S".equals(cbCnpjDest.getVlrString());
	            boolean exibirCnpjRemet = "S".equals(cbCnpjRemet.getVlrString());
	            
	            // Passar como parâmetros booleanos
	            hParam.put("EXIBIR_CNPJ_DEST", exibirCnpjDest);
	            hParam.put("EXIBIR_CNPJ_REMET", exibirCnpjRemet);	
	            
	            String nomeRelatorio = "";
	            // "E" loads the envelope layout and anything else the A4 package layout, both from
	            // the same resource folder.
	            if ("E".equals(rgFormatoGraf.getVlrString())) {
	            	nomeRelatorio = "EnvioEnvelope.jasper";
	            } else { // Pacote
	            	nomeRelatorio = "EnvioPacoteA4.jasper";
	            }

	            EPrinterJob dlGr = new EPrinterJob("/erp/relatorios/cadastros/"+nomeRelatorio,
	                    "Impressão de Envio", null, rs, hParam, this);

	            // Preview opens the report dialog; otherwise the filled report goes straight to
	            // JasperPrintManager, which shows the print dialog first.
	            if (bVisualizar) {
	                dlGr.setVisible(true);
	            } else {
	                JasperPrintManager.printReport(dlGr.getRelatorio(), true);
	            }

	        } else {
	            Funcoes.mensagemInforma(this, sLegendaCliente + " não Encontrado!");
	        }

	        rs.close();
	        ps.close();

		} catch (Exception err) {
			Funcoes.mensagemErro(this, "Erro ao gerar Impresso Gráfico!\n" + err.getMessage(), true, con, err);
			err.printStackTrace();
		}
	}

	// Carrega o cliente informado na tela
	public void exec(int iCodCli) {
		txtCodCli.setVlrInteger(iCodCli);
		lcCli.carregaDados(false);
	}

	/**
	 * The lookup runs its own query, so it gets the same connection that the base class uses for
	 * printing.
	 */
	public void setConexao(Connection cn) {
		super.setConexao(cn);
		lcCli.setConexao(cn);
	}
}
