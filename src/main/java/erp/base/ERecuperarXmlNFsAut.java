/*
 * Recovers the processed (authorized) XML files of electronic invoices (doc type 55) or consumer
 * invoices (doc type 65) issued in a chosen date range. Pressing the run button starts a
 * background process that loads preferences, builds an emitter for the chosen type, and queries
 * sales whose STATUSNFE is 'N'. For each sale, lcVenda loads its fields and the emitter derives
 * the file names. When the processed XML is missing, GerarXml rebuilds the signed XML and the
 * authorization return if needed, then assembles the processed file. Each step is logged in
 * sObsProc, which escreve saves to a text file and shows at the end.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.funcoes.FuncoesVendas;
import erp.nfe.EmissorNFeNFCe400;
import erp.nfe.FuncoesNFe400;
import erp.telas.Aplicativo;
import erp.telas.EDialogo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;

import org.freedom.acao.Processo;
import org.freedom.acao.RadioGroupEvent;
import org.freedom.acao.RadioGroupListener;
import org.freedom.bmps.Icone;
import org.freedom.componentes.GuardaCampo;
import org.freedom.componentes.JComboBoxPad;
import org.freedom.componentes.JLabelPad;
import org.freedom.componentes.JPanelPad;
import org.freedom.componentes.JRadioGroup;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;
import org.freedom.componentes.ProcessoSec;

public class ERecuperarXmlNFsAut extends EDialogo implements ActionListener, RadioGroupListener {

	private static final long serialVersionUID = 1L;

	private JPanelPad pinNF = new JPanelPad(430, 200);

	private JPanelPad pnRod = new JPanelPad(JPanelPad.TP_JPANEL,new BorderLayout());

	private final JPanelPad pinCab = new JPanelPad(0,60);

	private final JTextFieldPad txtDataInicio = new JTextFieldPad(1,10,0);

	private final JTextFieldPad txtDataFinal = new JTextFieldPad(1,10,0);

	private JTextFieldPad txtCodVenda = new JTextFieldPad(4, 8, 0);
	
	private JTextFieldPad txtDocVenda = new JTextFieldPad(4, 8, 0);
	
	private JTextFieldPad txtCodDocFisc = new JTextFieldPad(0, 2, 0);

	private JTextFieldPad txtSerie = new JTextFieldPad(0, 6, 0);
	
	private JTextFieldPad txtTipoVenda = new JTextFieldPad(0, 1, 0);
	
	private JTextFieldPad txtCodTipoMov = new JTextFieldPad(4, 8, 0);
	
	private JTextFieldPad txtDtEmitVenda = new JTextFieldPad(1, 10, 0);
	
	private JTextFieldPad txtHrEmitVenda = new JTextFieldPad(2, 8, 0);

	private JTextFieldPad txtDtSaidaVenda = new JTextFieldPad(1, 10, 0);
	
	private JTextFieldPad txtHrSaidaVenda = new JTextFieldPad(2, 8, 0);

	private JTextFieldPad txtBloqVenda = new JTextFieldPad(0, 1, 0);
	
	private JTextFieldPad txtVlrLiqVenda = new JTextFieldPad(7, 15, 2);
	
	private JTextFieldPad txtStatusVenda = new JTextFieldPad(0, 2, 0);

	private JTextFieldPad txtStatusNFe = new JTextFieldPad(0, 1, 0);
	
	private JTextFieldPad txtChaveNFeCTe = new JTextFieldPad(0, 44, 0);
	
	private JTextFieldPad txtChaveNFeCTeBK = new JTextFieldPad(0, 44, 0);
	
	private JTextFieldPad txtReciboEnvNFe = new JTextFieldPad(0, 30, 0);
	
	private JTextFieldPad txtNProtNFe = new JTextFieldPad(0, 30, 0);
	
	public JButton btSair = new JButton("Sair",Icone.novo("btSair.gif"));

	private JComboBoxPad cbSaida = null;

	private JComboBoxPad cbTipo = null;

	private final JButton btExec = new JButton("Processar",Icone.novo("btExecuta.gif"));
	
	private final JButton btGerarXmlProc = new JButton("Gerar Xml Proc.",Icone.novo("btExecuta.gif"));
	
	/**
	 * Read-only lookup on the VENDA table with prefix VD; carregaDados copies the columns of the
	 * sale whose code is in txtCodVenda into the text fields registered in montaTela.
	 */
	private ListaCampos lcVenda = new ListaCampos(this);

	/**
	 * Series lookup filtered by the document type currently held in txtCodDocFisc, so the series
	 * depends on that field being set first.
	 */
	private ListaCampos lcSerie = new ListaCampos(this);
	
	private JRadioGroup<?, ?> rgNota = null;
	
	private JLabelPad lbStatus = new JLabelPad();

	private EmissorNFeNFCe400 emissorNFCe = null;
	
	/**
	 * Filled by getPrefere from the first matching EQTIPOMOV row, together with icodfilialse,
	 * scoddocfisc and sserie; stays null when no row matches.
	 */
	private Integer icodempse = null;
	
	private Integer icodfilialse = null;
	
	/**
	 * Document type code ("55" or "65") used both to build the emitter and as the CODDOCFISC
	 * filter in buscaNotasParaProcessar.
	 */
	private String scoddocfisc = null;
	
	private String sserie = null;
	
	private static String EspNF = "";
	
	private static String tpNF = "";
	
	private static boolean bConsultaCad = false;
	
	private static boolean bGerada = false;
	
	private static boolean bAssinada = false;
	
	private static boolean bValidada = false;
	
	private static boolean bAutorizada = false;
	
	private static boolean bAutPrim = false;
	
	private static boolean bNaoAutorizada = false;
	
	private static boolean bCadastrada = false;
	
	private static boolean bDANFEEmit = false;
	
	private static boolean bEnviada = false;
	
	private static boolean bProcessada = false;
	
	private static boolean bGeradaNFeProc = false;
	
	private static boolean bEmailEnviado = false;
	
	private String CR = "\r\n";
	
	/**
	 * Report text for the whole run; it is never cleared, so a second run on the same dialog
	 * appends to the first run's lines after the single header written by the constructor.
	 */
	StringBuilder sObsProc = new StringBuilder();
	
	/**
	 * Builds the screen, wires all three buttons to actionPerformed, and writes the report header
	 * once.
	 */
	public ERecuperarXmlNFsAut() {
	
		setTitulo("Recuperar xmls NF´s Autorizadas");
		setAtribos(60, 60, 360, 300);
		montaTela();
		btExec.addActionListener(this);
		btGerarXmlProc.addActionListener(this);
		btSair.addActionListener(this);
		btExec.setVisible(true);
		setPrimeiroFoco(txtDataInicio);
		sObsProc.append("Relatorio de Recuperacao de xmls NF´s Autorizadas").append(CR).append(CR);
	}

	/**
	 * Registers every sale column that the loop and GerarXml read, from the keys and series
	 * through to the protocol fields, then lays out the date range, the type selector, the run
	 * button and the status label.
	 */
	private void montaTela() {
		lcVenda.add(new GuardaCampo(txtCodVenda, "CodVenda", "Cód.Venda", (byte) 1, false));
		lcVenda.add(new GuardaCampo(txtTipoVenda, "TipoVenda", "Tp.Venda", (byte) -3, false));
		lcVenda.add(new GuardaCampo(txtCodDocFisc, "CodDocFisc", "Cód.Doc.fisc.", (byte) -3, false));
		lcVenda.add(new GuardaCampo(txtSerie, "Serie", "Série", (byte) -3, false));
		lcVenda.add(new GuardaCampo(txtDocVenda, "DocVenda", "Documento", (byte) -3, false));
		lcVenda.add(new GuardaCampo(txtBloqVenda, "BloqVenda", "Bloqueio", (byte) -3, false));
		lcVenda.add(new GuardaCampo(txtVlrLiqVenda, "VlrLiqVenda", "Vlr.Liq.", (byte) -3, false));
		lcVenda.add(new GuardaCampo(txtStatusVenda, "StatusVenda", "Status", (byte) -3, false));
		lcVenda.add(new GuardaCampo(txtStatusNFe, "StatusNFe", "Status NFe", (byte) -3, false));
		lcVenda.add(new GuardaCampo(txtChaveNFeCTe, "ChaveNFeCTe", "Chave NFe/CTe", (byte) -3, false));
		lcVenda.add(new GuardaCampo(txtReciboEnvNFe, "ReciboEnvNFe", "Recibo Env.NFe/CTe", (byte) -3, false));
		lcVenda.add(new GuardaCampo(txtNProtNFe, "NProtNFe", "Nº Prot.NFe/CTe", (byte) -3, false));
		lcVenda.add(new GuardaCampo(txtCodTipoMov, "CodTipoMov", "Cód.Tipo Mov.", (byte) -3, false));
		lcVenda.add(new GuardaCampo(txtDtEmitVenda, "DtEmitVenda", "Dt.Emit.", (byte) -3, false));
		lcVenda.add(new GuardaCampo(txtHrEmitVenda, "HrEmitVenda", "Hr.Emit.", (byte) -3, false));
		lcVenda.add(new GuardaCampo(txtDtSaidaVenda, "DtSaidaVenda", "Dt.Saída", (byte) -3, false));
		lcVenda.add(new GuardaCampo(txtHrSaidaVenda, "HrSaidaVenda", "Hr.Saída", (byte) -3, false));
	
		lcVenda.add(new GuardaCampo(txtChaveNFeCTeBK, "ChaveNFeCTeBK", "Chave NFe/CTe(BK)", (byte) -3, false));

		// Limits the lookup to rows with TIPOVENDA 'V', which matches the 'V' bound in
		// buscaNotasParaProcessar.
		lcVenda.setWhereAdic("TIPOVENDA='V'");
		lcVenda.montaSql(false, "VENDA", "VD");
		lcVenda.setReadOnly(true);
		txtCodVenda.setTabelaExterna(lcVenda);
		txtCodVenda.setFK(true);
		txtCodVenda.setNomeCampo("CodVenda");

		lcSerie.add(new GuardaCampo(txtSerie, "Serie", "Série", (byte) 1, false));
		// #S is replaced with the current value of txtCodDocFisc on each lookup.
		lcSerie.setDinWhereAdic("CODDOCFISC = #S", txtCodDocFisc);
		txtSerie.setTabelaExterna(lcSerie);
		txtSerie.setNomeCampo("Serie");
		txtSerie.setFK(true);
		lcSerie.setReadOnly(true);
		lcSerie.montaSql(false, "SERIE", "LF");
		
		Container c = getContentPane();
		c.setLayout(new BorderLayout());

		btSair.setPreferredSize(new Dimension(100, 30));
		
		pnRod.setPreferredSize(new Dimension(350, 30));
		pnRod.add(btSair, BorderLayout.EAST);
		
		c.add(pnRod, BorderLayout.SOUTH);
		c.add(pinNF, BorderLayout.CENTER);

		pinNF.adic(new JLabelPad("Data de Inicio"), 7, 0, 100, 20);
		pinNF.adic(txtDataInicio, 7, 20, 100, 20);
		pinNF.adic(new JLabelPad("Data Final"), 110, 0, 100, 20);
		pinNF.adic(txtDataFinal, 110, 20, 100, 20);

		// Both dates default to today, so a run with no edits covers only the current day.
		txtDataInicio.setVlrDate(new Date());
		txtDataFinal.setVlrDate(new Date());

		Vector<String> vLabsNota = new Vector<String>();
		Vector<String> vValsNota = new Vector<String>();
		vLabsNota.addElement("Nota Fiscal Eletrônica (NFe)            ");
		vLabsNota.addElement("Nota Fiscal Consumidor Eletrônica (NFCe)");
		vValsNota.addElement("N");
		vValsNota.addElement("C");
		rgNota = new JRadioGroup<String, String>(2, 1, vLabsNota, vValsNota);
		// NFCe is preselected, which matches the "65" set in setConexao.
		rgNota.setVlrString("C");
		rgNota.setAtivo(true);

		pinNF.adic(new JLabelPad("Tipo"), 7, 40, 300, 20);
		pinNF.adic(rgNota, 7, 60, 300, 60);

		pinNF.adic(btExec, 7, 140, 300, 30);

		lbStatus.setForeground(Color.BLUE);
		state("Aguardando...");
		pinNF.adic(lbStatus, 7, 190, 330, 20);

	}

	/**
	 * Passes the connection to both lookups before any loading can happen.
	 */
	@Override
	public void setConexao(Connection cn) {

		super.setConexao(cn);
		lcVenda.setConexao(cn);
		lcSerie.setConexao(cn);
		txtCodDocFisc.setVlrString("65");

		// Creates the recovery folder at the filesystem root; mkdir makes only that one level and
		// its result is not checked.
		File fPasta = new File("/xml-recupera");
		if (!fPasta.exists()) {
			fPasta.mkdir();
		}
	}

	/**
	 * The run button confirms with the user, then hands the work to a ProcessoSec: the first
	 * Processo refreshes the status label, the second does the recovery loop.
	 */
	public void actionPerformed(ActionEvent evt) {
	
		if (evt.getSource() == btExec) {
		
			// Keeps txtCodDocFisc, and with it the series lookup, in step with the radio choice
			// before the worker starts.
			if (rgNota.getVlrString().equals("C"))
				txtCodDocFisc.setVlrString("65");
			else if (rgNota.getVlrString().equals("N"))
				txtCodDocFisc.setVlrString("55");
		
			// Any answer other than Yes, including closing the dialog, cancels before anything
			// runs.
			if (Funcoes.mensagemConfirma(null,"ATENÇÃO!!!\nEsta operação executará a recuperação de xmls não encontrados na pasta xml-proc.\n Deseja continuar?") != JOptionPane.YES_OPTION)
				return;
		
			ProcessoSec pSec = new ProcessoSec(100, new Processo() {

				public void run() {
				
					lbStatus.updateUI();
				}
			}, new Processo() {

				public void run() {
				
					state("Aguarde...");
					
					// Must run before the emitter and the query are built; it needs rgNota to pick
					// the preference table.
					getPrefere();

// DOCFISC(55) - Nota Fiscal Eletrônica (NFe)
					if (rgNota.getVlrString().equals("N")) {
						// Overrides whatever CODDOCFISC getPrefere read, so the query always
						// filters by the type chosen on the radio group.
						scoddocfisc = "55";
						emissorNFCe = new EmissorNFeNFCe400(null, scoddocfisc, "V", "VD");

						emissorNFCe.setParametrosNFCe();
						emissorNFCe.setNivelMensagens(1);
						emissorNFCe.setEmitirDANFe(false);
					}
// DOCFISC(65) - Nota Fiscal Consumidor Eletrônica (NFCe)
					else {
						scoddocfisc = "65";
						emissorNFCe = new EmissorNFeNFCe400(null, scoddocfisc, "V", "VD");

						emissorNFCe.setParametrosNFCe();
						emissorNFCe.setNivelMensagens(1);
						emissorNFCe.setEmitirDANFe(false);
					}

					// Returns null when the query fails; rs.next() then throws, and the catch
					// below reports it as an error fetching invoices.
					ResultSet rs = buscaNotasParaProcessar();
					
					try {

						while (rs.next()) {
						
							txtCodVenda.setVlrInteger(rs.getInt("CODVENDA"));
							txtDtEmitVenda.setVlrDate(rs.getDate("DTEMITVENDA"));
							
							sObsProc.append("Pesquisando Venda " + txtCodVenda.getVlrString() + "...").append(CR);
							// Loads every registered sale field (series, document number, key,
							// receipt, protocol, times) for the sale code just set. Later steps
							// read these fields.
							lcVenda.carregaDados();

							Aplicativo.IDarqXml = "E"
								+ Funcoes.strZero("" + Aplicativo.iCodEmp, 3)
								+ "F" + Funcoes.strZero("" + Aplicativo.iCodFilial, 3)
								+ "S" + Funcoes.strZero(txtSerie.getVlrString(), 3)
								+ "D" + Funcoes.strZero(txtDocVenda.getVlrString(), 9);

// Processando itens da venda
							boolean bNomesGerados = false;
							// A sale counts as having items only when its next item code exceeds
							// 1; otherwise setRsdaVenda is not tried and the sale is skipped
							// below.
							if (FuncoesVendas.getProxCodItem(con,txtCodVenda.getVlrInteger(),"V") > 1) {
// Se a consitencia de dados da venda ocorrer
								if (emissorNFCe.setRsdaVenda(txtCodVenda.getVlrInteger())) {
							
// Monta os parâmetros e os nomes dos arquivos da nota
									emissorNFCe.montaParamNFe(Aplicativo.IDarqXml,txtCodVenda.getVlrInteger());
									emissorNFCe.setCon(con);
									emissorNFCe.setTpNF("1");
									emissorNFCe.geraNomesArquivos();
									bNomesGerados = true;
								}
							}

							// Skips sales whose file names were not derived, because the file
							// paths checked next would still belong to an earlier sale.
							if (!bNomesGerados) {
								sObsProc.append("Venda " + txtCodVenda.getVlrString() + " sem itens ou com dados inconsistentes, ignorada.").append(CR);
								continue;
							}
					
							// geraNomesArquivos above has just set this path for this sale.
							File fArq1 = new File(EmissorNFeNFCe400.getArquivoXmlNFeProc());
							// Only a missing processed file triggers regeneration; an existing one
							// is just logged as OK, whatever its contents.
							if (!fArq1.exists()) {

								state("Gerando xml " + txtChaveNFeCTe.getVlrString() + "...");			
								sObsProc.append("Venda " + txtCodVenda.getVlrString() + " - XML: " +  txtChaveNFeCTe.getVlrString() + " não encontrado...").append(CR);
								sObsProc.append("Gerando XML da Venda " + txtCodVenda.getVlrString() + " - XML: " +  txtChaveNFeCTe.getVlrString() + " ...").append(CR);

								GerarXml();
							}
							else {
								sObsProc.append("Venda " + txtCodVenda.getVlrString() + " está OK - XML: " +  txtChaveNFeCTe.getVlrString() + " encontrado!!!").append(CR);
							}
						}
						
					} catch (Exception err) {
						Funcoes.mensagemErro(null, "Erro ao buscar notas!\n" + err.toString(), true, con, err);
						err.printStackTrace();
					}
					
					// Runs even after an exception in the loop, so the report is always written
					// and the button enabled again.
					state("Processamento finalizado.");

					sObsProc.append("Processamento finalizado.").append(CR);
					
					Aplicativo.setNivelMensagens(1);

					state("Processamento finalizado.");

					escreve(sObsProc.toString());

					// Re-enabled only here, at the end of the worker, so the loop cannot be
					// started twice at once.
					btExec.setEnabled(true);
				}
			});
		
			// Disabled before iniciar so a second click during the run has no effect.
			btExec.setEnabled(false);
			pSec.iniciar();
		}
		else if (evt.getSource() == btSair) {
			dispose();
		}
	}
	
	/**
	 * Focuses the component on every window activation, not only the first, because the listener
	 * stays registered.
	 */
	@Override
	public void setPrimeiroFoco(final JComponent comp) {
	
		this.addWindowListener(new java.awt.event.WindowAdapter() {

			public void windowActivated(WindowEvent wevt) {
				comp.requestFocusInWindow();
			}
		});
	}

	/**
	 * Returns the open result set to the caller; the statement is scrollable and read-only and
	 * stays open with it.
	 */
	private ResultSet buscaNotasParaProcessar() {
	
		StringBuilder sSQL = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		int ind = 1;
		
		try {
			
			state("Buscando notas Autorizadas...");
								
			sSQL = new StringBuilder();
			sSQL.delete(0, sSQL.length());
			sSQL.append("SELECT V.CODVENDA, V.DTEMITVENDA ");
			sSQL.append("FROM VDVENDA V ");
			sSQL.append("WHERE V.CODEMP=? AND V.CODFILIAL=? AND V.TIPOVENDA=? ");
			// BETWEEN includes both ends, so sales emitted on the start and end dates are
			// included; both dates go to the driver as java.sql.Date.
			sSQL.append("AND V.DTEMITVENDA BETWEEN ? AND ? ");
			sSQL.append("AND V.CODDOCFISC = ? ");
			sSQL.append("AND V.STATUSNFE = 'N' ");

			ind = 1;
			
			// Failures here and in the parameter binding are shown to the user, and null is
			// returned instead of throwing.
			ps = con.prepareStatement(sSQL.toString(),ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);
			
			ps.setInt(ind++, Aplicativo.iCodEmp);
			ps.setInt(ind++, ListaCampos.getMasterFilial("VDVENDA"));
			ps.setString(ind++, "V");
			ps.setDate(ind++, new java.sql.Date(txtDataInicio.getVlrDate().getTime()));
			ps.setDate(ind++, new java.sql.Date(txtDataFinal.getVlrDate().getTime()));
			ps.setString(ind++, scoddocfisc);
			
			rs = ps.executeQuery();

		} catch (Exception err) {
			Funcoes.mensagemErro(this, "Erro ao buscar notas Autorizadas!\n" + err.toString(), true, con, err);
			err.printStackTrace();
			rs = null;
		}
		
		return rs;
	}
	
	/**
	 * Reads the output series settings of the movement type set in the preferences; SGPREFERE1 is
	 * used for NFe and SGPREFERE4 for NFCe.
	 */
	private void getPrefere() {
	
		state("Buscando Preferências...");
		
		StringBuilder sSQL = new StringBuilder();
		PreparedStatement ps = null;
		ResultSet rs = null;

		try {
			
			sSQL.delete(0, sSQL.length());
			
			sSQL.append("SELECT TM.CODEMPSE, TM.CODFILIALSE, TM.CODDOCFISC, TM.SERIE ");
			sSQL.append("FROM EQTIPOMOV TM ");
			// The preference table name comes from the radio value, not from user text; only the
			// two literal names can appear in the SQL.
			sSQL.append("INNER JOIN ").append((rgNota.getVlrString().equals("N") ? "SGPREFERE1" : "SGPREFERE4"));
			sSQL.append(" P ON P.CODTIPOMOV=TM.CODTIPOMOV AND P.CODFILIALTM=TM.CODFILIAL AND P.CODEMPTM=TM.CODEMP ");
			sSQL.append("AND P.CODEMP=? AND P.CODFILIAL=? ");

			ps = con.prepareStatement(sSQL.toString());

			ps.setInt(1, Aplicativo.iCodEmp);
			ps.setInt(2, ListaCampos.getMasterFilial(rgNota.getVlrString().equals("N") ? "SGPREFERE1" : "SGPREFERE4"));

			rs = ps.executeQuery();

			// Uses only the first row; with no rows the four fields keep their earlier values.
			if (rs.next()) {
			
				icodempse = rs.getInt(1);
				icodfilialse = rs.getInt(2);
				scoddocfisc = rs.getString(3).trim();
				sserie = rs.getString(4).trim();
			}

			ps.close();

		} catch (SQLException err) {
			Funcoes.mensagemErro(this, "Erro ao buscar Preferências!\n" + err.toString(), true, con, err);
			err.printStackTrace();
		} catch (Exception err) {
			Funcoes.mensagemErro(this, "Erro ao buscar Preferências!\n" + err.toString(), true, con, err);
			err.printStackTrace();
		}
		
	}
	
	/**
	 * Works on the sale last loaded by lcVenda and on the file names the emitter derived for it,
	 * so it must follow geraNomesArquivos in the loop.
	 */
	public void GerarXml() {
	
		try {
			
			tpNF = "1";

			String xmlNFe = "";
			
// Arquivo XXXXXXXXXXX-nfe.xml assinado (gerado de novo se faltar ou se a chave divergir)
			
			File fArq0 = new File(EmissorNFeNFCe400.getArquivoXmlEnvNFeAssin());
			
			// The signed XML is regenerated when it is missing, or when its key differs from the
			// one stored on the sale. Either way xmlNFe ends up holding a signed file with the
			// sale's key; when none can be made, the sale is reported as an error.
			if (!fArq0.exists()) {
				processaNF();
				xmlNFe = lerXML(EmissorNFeNFCe400.getArquivoXmlEnvNFeAssin());
			}
			else {
				xmlNFe = lerXML(EmissorNFeNFCe400.getArquivoXmlEnvNFeAssin());
				FuncoesNFe400.obtemDadosNFe(xmlNFe);
				String chave = FuncoesNFe400.getchNFe();
				if (!txtChaveNFeCTe.getVlrString().equals(chave)){
					processaNF();
					xmlNFe = lerXML(EmissorNFeNFCe400.getArquivoXmlEnvNFeAssin());
					FuncoesNFe400.obtemDadosNFe(xmlNFe);
					if (!txtChaveNFeCTe.getVlrString().equals(FuncoesNFe400.getchNFe())) {
						throw new Exception("Chave do xml assinado diverge da chave da venda.");
					}
				}
			}

// Retorno de autorização XXXXXXXXXXX-res-env-nfe.xml
			
			File fArq1 = new File(EmissorNFeNFCe400.getArquivoXmlConsResEnvNFe());
			
			if(!fArq1.exists()) {
			
				// Rebuilds the return from data stored on the sale: receipt, IBGE state code of
				// the branch, emission date and time, protocol, key, and the digest taken from the
				// signed XML in xmlNFe.
				String codigoDoEstado = ""+ Funcoes.getCodUFIBGE(Funcoes.getUFFilial(Aplicativo.con));
				String dataReceb = FuncoesNFe400.formatarDataNFe310(txtDtEmitVenda.getVlrDate(),txtHrEmitVenda.getVlrString());
				String digestValue = FuncoesNFe400.getDigestValue(xmlNFe);

				String xml = FuncoesNFe400.GerarXmlRetorno(txtReciboEnvNFe.getVlrString(), codigoDoEstado, dataReceb, txtNProtNFe.getVlrString(), txtChaveNFeCTe.getVlrString(), digestValue);
				
				Funcoes.gravaArq(EmissorNFeNFCe400.getArquivoXmlConsResEnvNFe(), xml);
				
			}
			else {
				String xmlRetorno = lerXML(EmissorNFeNFCe400.getArquivoXmlConsResEnvNFe());
				FuncoesNFe400.obtemRetorno(xmlRetorno);

				String cStat = FuncoesNFe400.getcStat();
				
				// An existing return file is kept only when its cStat is "100"; any other status
				// causes it to be overwritten with a rebuilt one.
				if(!cStat.equals("100")) {
					String codigoDoEstado = ""+ Funcoes.getCodUFIBGE(Funcoes.getUFFilial(Aplicativo.con));
					String dataReceb = FuncoesNFe400.formatarDataNFe310(txtDtEmitVenda.getVlrDate(),txtHrEmitVenda.getVlrString());
					String digestValue = FuncoesNFe400.getDigestValue(xmlNFe);
	
					String xml = FuncoesNFe400.GerarXmlRetorno(txtReciboEnvNFe.getVlrString(), codigoDoEstado, dataReceb, txtNProtNFe.getVlrString(), txtChaveNFeCTe.getVlrString(), digestValue);
					
					Funcoes.gravaArq(EmissorNFeNFCe400.getArquivoXmlConsResEnvNFe(), xml);
				}
			}

			// Static flags shared by all instances; they are set just before the processed XML is
			// generated from the document number.
			bAutorizada = true;
			bAutPrim = true;
			emissorNFCe.gerarNFeProc(txtDocVenda.getVlrInteger());
			
		} catch (Exception e) {
			Funcoes.mensagemErro(this, "Erro - Gerando xml!\n" + e.toString(), true, con, e);
			sObsProc.append("Erro Gerando XML da Venda " + txtCodVenda.getVlrString() + "!!").append(CR);
			e.printStackTrace();
		}
	}

	/**
	 * Generates the processed XML directly from the current emitter, without the signed-file or
	 * return checks of GerarXml, and with bAutPrim false.
	 */
	public void GerarXmlNormal() {
		
		try {
		
			tpNF = "1";
	
			bAutorizada = true;
			bAutPrim = false;
			emissorNFCe.gerarNFeProc(txtDocVenda.getVlrInteger());
			
		} catch (Exception e) {
			Funcoes.mensagemErro(this, "Erro - Gerando xml!\n" + e.toString(), true, con, e);
			e.printStackTrace();
		}
	}

	/**
	 * Replaces emissorNFCe with a new emitter for the chosen type, loads the current sale into it,
	 * and writes the signed XML that GerarXml reads next.
	 */
	private void processaNF() {
	
		try {
		
			boolean bProcessouNFCe = false;
		
			if (rgNota.getVlrString().equals("N")) {
				scoddocfisc = "55";
				emissorNFCe = new EmissorNFeNFCe400(null, scoddocfisc, "V", "VD");
				emissorNFCe.setParametrosNFCe();
				emissorNFCe.setNivelMensagens(1);
				emissorNFCe.setEmitirDANFe(false);
			}
			else {
				scoddocfisc = "65";
				emissorNFCe = new EmissorNFeNFCe400(null, scoddocfisc, "V", "VD");
				emissorNFCe.setParametrosNFCe();
				emissorNFCe.setNivelMensagens(1);
				emissorNFCe.setEmitirDANFe(false);
			}
			
			// When the sale cannot be loaded, no signed file is written and the next lerXML in
			// GerarXml fails with an IOException, caught there.
			if (emissorNFCe.setRsdaVenda(txtCodVenda.getVlrInteger())) {
			
				emissorNFCe.setNivelMensagens(1);
				emissorNFCe.gerarXMLEnvNFe();
				
			}
			
		} catch (Exception e) {
			Funcoes.mensagemErro(this, "Erro - Processando NF!\n" + e.toString(), true, con, e);
			e.printStackTrace();
		}
	}

	/**
	 * Returns the file's text decoded as UTF-8 with line breaks removed, because readLine drops
	 * them and nothing is appended between lines.
	 */
	public static String lerXML(String fileXML) throws IOException {
	
		String linha = "";
		StringBuilder xml = new StringBuilder();
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(fileXML), "UTF-8"));
		while ((linha = in.readLine()) != null)
			xml.append(linha);

		in.close();
		
		return xml.toString();
	}

	public void state(String sStatus) {
	
		lbStatus.setText(sStatus);
	}

	/**
	 * Runs a recovery for today from code. "55" picks NFe and "65" picks NFCe; any other code
	 * leaves the radio as it was, and actionPerformed then resets txtCodDocFisc from the radio.
	 */
	public void exec(String sCodDocFisc) {

		txtDataInicio.setVlrDate(new Date());
		txtDataFinal.setVlrDate(new Date());
		txtCodDocFisc.setVlrString(sCodDocFisc);
		if (sCodDocFisc.equals("55"))
			rgNota.setVlrString("N");
		else if (sCodDocFisc.equals("65"))
			rgNota.setVlrString("C");
		// doClick goes through actionPerformed, so the confirmation dialog still appears.
		btExec.doClick();
	
	}
	

	/**
	 * No action on a radio change; the type is read directly when the run starts.
	 */
	public void valorAlterado(RadioGroupEvent evt) {
	
	}
	
	/**
	 * Writes the report into the system folder and opens it; exceptions are only printed, not
	 * shown to the user.
	 */
	public static void escreve(String cont)  {
	
		try {

			String arquivo = Aplicativo.pastaSistema + "/RecuperaçãoXMLNFsAut.txt";

			// The user is told of the path before the file is written, so the message also appears
			// when the write then fails.
			Funcoes.mensagemInforma(null, "O Relatório foi gravado no arquivo:\n" + arquivo + " e será visualizado a seguir.");
			Funcoes.gravaArq(arquivo, cont);
			Funcoes.mostraArq(arquivo, "Visualização das informações");
        } catch (Exception e) {
        	e.printStackTrace();
        }
	}

}
