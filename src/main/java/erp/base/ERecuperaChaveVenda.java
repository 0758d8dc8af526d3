/*
 * Shows one sale, looked up by its code and limited to rows with TIPOVENDA='V', and lets the
 * operator overwrite its access key, receipt, protocol number, dates and status. It can also query
 * the tax authority web services about that sale and rebuild its distribution ("proc") XML from
 * files on disk. Each button reaches actionPerformed, which calls one action method. Every query
 * and XML action first calls geraNomesArquivos, which fills the static path fields and
 * Aplicativo.IDarqXml from the fields on screen. Each query writes the reply it gets to
 * arquivoXmlConsResEnvNFe. gerarNFeProc later merges that file with the signed envelope file, so
 * GerarXmlNormal uses whatever reply the last query or GerarXml left there.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.funcoes.FuncoesVendas;
import erp.nfe.EmissorNFeNFCe400;
import erp.nfe.FuncoesNFe400;
import erp.nfe.objetosV400.ConsultaRecibo;
import erp.nfe.objetosV400.ConsultaXmlNFe;
import erp.nfe.objetosV400.ConsultarResEnvNFe;
import erp.nfe.objetosV400.ConsultarSitNFe;
import erp.nfe.objetosV400.GerarNFeProc;
import erp.telas.Aplicativo;
import erp.telas.EFilho;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;

import javax.swing.JButton;
import javax.swing.JOptionPane;

import org.freedom.acao.CarregaEvent;
import org.freedom.acao.CarregaListener;
import org.freedom.bmps.Icone;
import org.freedom.componentes.GuardaCampo;
import org.freedom.componentes.JLabelPad;
import org.freedom.componentes.JPanelPad;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;

/**
 * Serves as the listener for its own buttons and for lcVenda loads, so one instance owns both the
 * screen state and the actions on it.
 */
public class ERecuperaChaveVenda extends EFilho implements ActionListener, CarregaListener {
	private static final long serialVersionUID = 1L;
	private JPanelPad pinCli = new JPanelPad( 350,100 );
	private JPanelPad pnRod = new JPanelPad( JPanelPad.TP_JPANEL, new BorderLayout() );
	private JTextFieldPad txtCodVenda = new JTextFieldPad( 4, 8, 0 );
	private JTextFieldPad txtDocVenda = new JTextFieldPad( 4, 8, 0 );
	private JTextFieldPad txtCodDocFisc = new JTextFieldPad( 0, 2, 0 );
	private JTextFieldPad txtSerie = new JTextFieldPad( 0, 6, 0 );
	private JTextFieldPad txtTipoVenda = new JTextFieldPad( 0, 1, 0 );
	private JTextFieldPad txtCodTipoMov = new JTextFieldPad( 4, 8, 0 );
	private JTextFieldPad txtDtEmitVenda = new JTextFieldPad( 1, 10, 0 );
	private JTextFieldPad txtHrEmitVenda = new JTextFieldPad( 2, 8, 0 );
	private JTextFieldPad txtDtSaidaVenda = new JTextFieldPad( 1, 10, 0 );
	private JTextFieldPad txtHrSaidaVenda = new JTextFieldPad( 2, 8, 0 );
	private JTextFieldPad txtBloqVenda = new JTextFieldPad( 0, 1, 0 );
	private JTextFieldPad txtVlrLiqVenda = new JTextFieldPad( 7, 15, 2 );
	private JTextFieldPad txtStatusVenda = new JTextFieldPad( 0, 2, 0 );
	private JTextFieldPad txtStatusNFe = new JTextFieldPad( 0, 1, 0 );
	private JTextFieldPad txtChaveNFeCTe = new JTextFieldPad( 0, 44, 0 );
	/**
	 * Holds the backup key column of the same row. btUsarChaveBK copies it into txtChaveNFeCTe on
	 * screen only; the database is not changed until RecuperarChave runs.
	 */
	private JTextFieldPad txtChaveNFeCTeBK = new JTextFieldPad( 0, 44, 0 );
	private JTextFieldPad txtReciboEnvNFe = new JTextFieldPad( 0, 30, 0 );
	private JTextFieldPad txtNProtNFe = new JTextFieldPad( 0, 30, 0 );
	private JButton btRecuperar = new JButton( "Executar correção", Icone.novo( "btExecuta.gif" ) );
	private JButton btConsultarNFe = new JButton( "Consultar NFe", Icone.novo( "btPesquisa.gif" ) );
	private JButton btConsultarNFe2 = new JButton( "Consultar NFe2", Icone.novo( "btPesquisa.gif" ) );
	private JButton btConsultarRecibo = new JButton( "Consultar Recibo", Icone.novo( "btPesquisa.gif" ) );
	private JButton btGerarXml = new JButton( "Gerar xml corrig.", Icone.novo( "btExecuta.gif" ) );
	private JButton btGerarXmlNormal = new JButton( "Gerar xml Normal", Icone.novo( "btExecuta.gif" ) );
	private JButton btUsarChaveBK = new JButton( "Usar chave BK", Icone.novo( "btExportar.gif" ) );
	private JButton btSair = new JButton( "Sair", Icone.novo( "btSair.gif" ) );
	/**
	 * Binds the text fields to columns of one VENDA row. It gets its connection in setConexao, so
	 * no lookup can load a row before that call.
	 */
	private ListaCampos lcVenda = new ListaCampos( this );
	/**
	 * Replaced by a new emitter each time processaNF runs; no other method reads it.
	 */
	private EmissorNFeNFCe400 emissorNFCe = null;
	/**
	 * These path fields are static, so every open instance of this window shares them. They stay
	 * empty until geraNomesArquivos (or geraNomesArquivosAnt) assigns them, and the query and proc
	 * methods read whatever values the last call left.
	 */
	private static String arquivoXmlEnvNFe = "";
	private static String arquivoXmlEnvNFeAssin = "";
	private static String arquivoXmlRetEnvNFe = "";
	private static String arquivoXmlConsResEnvNFe = "";
	private static String arquivoXmlConsNFe = "";
	private static String arquivoXmlNFeProc = "";
	private static String arquivoXmlNFeRepos = "";
	private static String arquivoErrosValid = "";
	private static String nomeArqXmlNFeProc = "";
	private static String nomeArqDANFe = "";
	/**
	 * Assigned only in geraNomesArquivosAnt. The query and proc methods put it into their messages
	 * and log lines.
	 */
	private static String EspNF = "";
	private static String tpNF = "";
	private static boolean bConsultaCad = false;
	private static boolean bGerada = false;
	private static boolean bAssinada = false;
	private static boolean bValidada = false;
	/**
	 * bAutorizada, bNaoAutorizada, bAutPrim and bEmProcessamento are copied from the array that
	 * FuncoesNFe400.analisarRetornoNFe returns. GerarXml and GerarXmlNormal also set bAutPrim
	 * directly before they build the proc file.
	 */
	private static boolean bAutorizada = false;
	private static boolean bAutPrim = false;
	private static boolean bNaoAutorizada = false;
	private static boolean bEmProcessamento = false;
	private static boolean bCadastrada = false;
	private static boolean bDANFEEmit = false;
	private static boolean bEnviada = false;
	private static boolean bProcessada = false;
	private static boolean bGeradaNFeProc = false;
	private static boolean bEmailEnviado = false;
	public ERecuperaChaveVenda() {
		super( false );
		setTitulo( "Recuperar Chave de Acesso da Vendas" );
		setAtribos( 50, 50, 440, 400 );
		// These fields only display values loaded from the row; the operator edits the key,
		// receipt, protocol, dates and times.
		txtDocVenda.setAtivo( false );
		txtSerie.setAtivo( false );
		txtVlrLiqVenda.setAtivo( false );
		txtStatusVenda.setAtivo( false );
		txtBloqVenda.setAtivo( false );
		// CodVenda is the lookup key. Every other GuardaCampo below is filled from the same row
		// when a code is loaded.
		lcVenda.add( new GuardaCampo( txtCodVenda, "CodVenda", "Cód.Venda", (byte) 1, false ) );
		lcVenda.add( new GuardaCampo( txtTipoVenda, "TipoVenda", "Tp.Venda", (byte) -3, false ) );
		lcVenda.add( new GuardaCampo( txtCodDocFisc, "CodDocFisc", "Cód.Doc.fisc.", (byte) -3, false ) );
		lcVenda.add( new GuardaCampo( txtSerie, "Serie", "Série", (byte) -3, false ) );
		lcVenda.add( new GuardaCampo( txtDocVenda, "DocVenda", "Documento", (byte) -3, false ) );
		lcVenda.add( new GuardaCampo( txtBloqVenda, "BloqVenda", "Bloqueio", (byte) -3, false ) );
		lcVenda.add( new GuardaCampo( txtVlrLiqVenda, "VlrLiqVenda", "Vlr.Liq.", (byte) -3, false ) );
		lcVenda.add( new GuardaCampo( txtStatusVenda, "StatusVenda", "Status", (byte) -3, false ) );
		lcVenda.add( new GuardaCampo( txtStatusNFe, "StatusNFe", "Status NFe", (byte) -3, false ) );
		lcVenda.add( new GuardaCampo( txtChaveNFeCTe, "ChaveNFeCTe", "Chave NFe/CTe", (byte) -3, false ) );
		lcVenda.add( new GuardaCampo( txtReciboEnvNFe, "ReciboEnvNFe", "Recibo Env.NFe/CTe", (byte) -3, false ) );
		lcVenda.add( new GuardaCampo( txtNProtNFe, "NProtNFe", "Nº Prot.NFe/CTe", (byte) -3, false ) );
		lcVenda.add( new GuardaCampo( txtCodTipoMov, "CodTipoMov", "Cód.Tipo Mov.", (byte) -3, false ) );
		lcVenda.add( new GuardaCampo( txtDtEmitVenda, "DtEmitVenda", "Dt.Emit.", (byte) -3, false ) );
		lcVenda.add( new GuardaCampo( txtHrEmitVenda, "HrEmitVenda", "Hr.Emit.", (byte) -3, false ) );
		lcVenda.add( new GuardaCampo( txtDtSaidaVenda, "DtSaidaVenda", "Dt.Saída", (byte) -3, false ) );
		lcVenda.add( new GuardaCampo( txtHrSaidaVenda, "HrSaidaVenda", "Hr.Saída", (byte) -3, false ) );
		lcVenda.add( new GuardaCampo( txtChaveNFeCTeBK, "ChaveNFeCTeBK", "Chave NFe/CTe(BK)", (byte) -3, false ) );
		// Restricts lookups to sales of type 'V', so a code that belongs to another type loads
		// nothing.
		lcVenda.setWhereAdic( "TIPOVENDA='V'" );
		lcVenda.montaSql( false, "VENDA", "VD" );
		// The screen never saves through lcVenda. Every database change goes through the
		// FuncoesVendas and FuncoesNFe400 calls in RecuperarChave and GerarXml.
		lcVenda.setReadOnly( true );
		lcVenda.addCarregaListener( this );
		// Makes txtCodVenda a lookup field, so entering a code loads the matching row into all the
		// bound fields.
		txtCodVenda.setTabelaExterna( lcVenda );
		txtCodVenda.setFK( true );
		txtCodVenda.setNomeCampo( "CodVenda" );
		txtChaveNFeCTe.setSize( 330, 20 );
		final Container c = getContentPane();
		c.setLayout( new BorderLayout() );
		btSair.setPreferredSize( new Dimension( 100, 30 ) );
		pnRod.setPreferredSize( new Dimension( 350, 30 ) );
		pnRod.add( btSair, BorderLayout.EAST );
		c.add( pnRod, BorderLayout.SOUTH );
		c.add( pinCli, BorderLayout.CENTER );
		btRecuperar.setToolTipText( "Recupera a Chave de Acesso da Venda" );
		btUsarChaveBK.setToolTipText( "Recupera a Chave de Acesso da Venda usando o Backup" );
		btGerarXml.setToolTipText( "Gerar xml proc de forma recuperada" );
		btGerarXmlNormal.setToolTipText( "Gerar xml proc de forma normal" );
		pinCli.adic( new JLabelPad( "Cód.Venda" ), 7, 0, 80, 20 );
		pinCli.adic( txtCodVenda, 7, 20, 80, 20 );
		pinCli.adic( new JLabelPad( "Cód.Doc.fisc." ), 90, 0, 73, 20 );
		pinCli.adic( txtCodDocFisc, 90, 20, 73, 20 );
		pinCli.adic( new JLabelPad( "Série" ), 166, 0, 67, 20 );
		pinCli.adic( txtSerie, 166, 20, 67, 20 );
		pinCli.adic( new JLabelPad( "NºDocto" ), 236, 0, 67, 20 );
		pinCli.adic( txtDocVenda, 236, 20, 67, 20 );
		pinCli.adic( new JLabelPad( "Valor Liquido" ), 306, 0, 100, 20 );
		pinCli.adic( txtVlrLiqVenda, 306, 20, 100, 20 );
		pinCli.adic( new JLabelPad( "Dt.Emit." ), 7, 40, 80, 20 );
		pinCli.adic( txtDtEmitVenda, 7, 60, 80, 20 );
		pinCli.adic( new JLabelPad( "Hr.Emit." ), 90, 40, 80, 20 );
		pinCli.adic( txtHrEmitVenda, 90, 60, 80, 20 );
		pinCli.adic( new JLabelPad( "Dt.Saída" ), 173, 40, 80, 20 );
		pinCli.adic( txtDtSaidaVenda, 173, 60, 80, 20 );
		pinCli.adic( new JLabelPad( "Hr.Saída" ), 256, 40, 80, 20 );
		pinCli.adic( txtHrSaidaVenda, 256, 60, 80, 20 );
		pinCli.adic( new JLabelPad( "Situação" ), 7, 80, 60, 20 );
		pinCli.adic( txtStatusVenda, 7, 100, 60, 20 );
		pinCli.adic( new JLabelPad( "Bloq." ), 70, 80, 40, 20 );
		pinCli.adic( txtBloqVenda, 70, 100, 40, 20 );
		pinCli.adic( new JLabelPad( "Recibo Env.NFe/CTe" ), 113, 80, 145, 20 );
		pinCli.adic( txtReciboEnvNFe, 113, 100, 145, 20 );
		pinCli.adic( new JLabelPad( "Nº Prot.NFe/CTe" ), 261, 80, 145, 20 );
		pinCli.adic( txtNProtNFe, 261, 100, 145, 20 );
		pinCli.adic( new JLabelPad( "Chave NFe/CTe" ), 7, 120, 350, 20 );
		pinCli.adic( txtChaveNFeCTe, 7, 140, 399, 20 );
		pinCli.adic( new JLabelPad( "Chave NFe/CTe(BK)" ), 7, 160, 350, 20 );
		pinCli.adic( txtChaveNFeCTeBK, 7, 180, 399, 20 );
		pinCli.adic( btRecuperar, 10, 210, 180, 30 );
		pinCli.adic( btConsultarNFe, 200, 210, 180, 30 );
		pinCli.adic( btGerarXml, 10, 240, 180, 30 );
		pinCli.adic( btConsultarNFe2, 200, 240, 180, 30 );
		pinCli.adic( btGerarXmlNormal, 10, 270, 180, 30 );
		pinCli.adic( btConsultarRecibo, 200, 270, 180, 30 );
		pinCli.adic( btUsarChaveBK, 10, 300, 180, 30 );
		// Every button reports to this same actionPerformed, which tells them apart by event
		// source.
		btSair.addActionListener( this );
		btRecuperar.addActionListener( this );
		btConsultarNFe.addActionListener( this );
		btConsultarNFe2.addActionListener( this );
		btConsultarRecibo.addActionListener( this );
		btGerarXml.addActionListener( this );
		btGerarXmlNormal.addActionListener( this );
		btUsarChaveBK.addActionListener( this );
	}
	@Override
	public void beforeCarrega(CarregaEvent ce) {
		ce.getListaCampos();
	}
	@Override
	public void afterCarrega(CarregaEvent ce) {
		ce.getListaCampos();
	}
	/**
	 * Writes the values now on screen back to the sale after up to three checks. The checks are: a
	 * sale is loaded, it is not cancelled, and the operator confirms; the operator confirms twice
	 * when the NFe status is N or D.
	 */
	public void RecuperarChave() {
		int iCodVenda = 0;
		String sTipoVenda = null;
		String sStatus = null;
		String sBloqVenda = null;
    try {
			sTipoVenda = txtTipoVenda.getVlrString();
			iCodVenda = txtCodVenda.getVlrInteger().intValue();
			sStatus = txtStatusVenda.getVlrString();
			sBloqVenda = txtBloqVenda.getVlrString();
			// A code of 0 is taken as no sale loaded, and the method stops before any database
			// call.
			if (iCodVenda == 0) {
				Funcoes.mensagemInforma( this, "Nenhuma Venda foi selecionada!" );
				txtCodVenda.requestFocus();
				return;
			}
			// Only the first character of the status is tested, so any status starting with C
			// blocks the change.
			if (sStatus.substring( 0, 1 ).equals( "C" )) {
				Funcoes.mensagemInforma( this, "Venda está cancelada!" );
				txtCodVenda.requestFocus();
				return;
			}
			boolean bExecutar = false;
			// For status N or D the operator gets a warning and must confirm twice, here and
			// below. For any other status, including an empty one, only the confirmation below is
			// asked.
			if (txtStatusNFe.getVlrString().trim().length() > 0 && (txtStatusNFe.getVlrString().trim().equals( "N" ) || txtStatusNFe.getVlrString().trim().equals( "D" ) )) {
				Funcoes.mensagemInforma( this, "Documento não pode ser editado, pois já foi Emitido e Autorizado pela SEFAZ!" );
				if (Funcoes.mensagemConfirma( this, "Deseja proceguir mesmo com a Venda já autorizada?", "N" ) == JOptionPane.OK_OPTION) {
					bExecutar = true;
				}
			}
			else {
				bExecutar = true;
			}
			// The sale is unlocked first and locked again last. If any update in between throws,
			// the catch below runs and the relocking step is skipped.
			if (bExecutar && (Funcoes.mensagemConfirma( this, "Deseja realmente alterar a Chave de Acesso, Recibo e o Nº de Protocolo da Venda?", "N" ) == JOptionPane.OK_OPTION)) {
				// desbloqueia
				FuncoesVendas.bloqueioVenda( con, "N", iCodVenda );
				// Altera Status NFe
				FuncoesNFe400.setStatusNFe( iCodVenda, "N", "1" );
				// Altera a Data e Hora do evento
				FuncoesVendas.setDataHora( con, iCodVenda, txtDtEmitVenda.getVlrString(), txtHrEmitVenda.getVlrString(), txtDtSaidaVenda.getVlrString(), txtHrSaidaVenda.getVlrString() );
				// Altera Chave de acesso.
				if (txtChaveNFeCTe.getVlrString() != null && txtChaveNFeCTe.getVlrString().trim().length() == 44) {
					// The key is written only when it is exactly 44 characters after trimming. For
					// example, a 43-character entry leaves the stored key as it was, while the
					// dates, receipt and protocol are still written. The value passed is the
					// untrimmed field text.
					FuncoesVendas.setChaveNFe( con, iCodVenda, txtChaveNFeCTe.getVlrString() );
				}
				// Altera Recibo de Envio NFe
				if (txtReciboEnvNFe.getVlrString() != null && !txtReciboEnvNFe.getVlrString().equals( "" )) {
					// An empty receipt or protocol field keeps the value already stored instead of
					// clearing it.
					FuncoesVendas.setReciboEnv( con, iCodVenda, txtReciboEnvNFe.getVlrString() );
				}
				// Altera Nº de Protocolo NFe
				if (txtNProtNFe.getVlrString() != null && !txtNProtNFe.getVlrString().equals( "" )) {
					FuncoesVendas.setNumProtNFe( con, iCodVenda, txtNProtNFe.getVlrString() );
				}
				// Altera a situação da Venda
				FuncoesVendas.setStatusVenda( con, iCodVenda, "V3" );
				// bloqueia
				FuncoesVendas.bloqueioVenda( con, "S", iCodVenda );
			}
		}
		catch ( Exception err ) {
			// Any failure in the lookups or updates ends up here, with the message and the
			// exception passed to the error dialog.
			Funcoes.mensagemErro( this, "Erro recuperando Chave de Acesso da Venda!\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
		}
		finally {
			iCodVenda = 0;
			sTipoVenda = null;
			sStatus = null;
			sBloqVenda = null;
		}
	}
	/**
	 * Queries the invoice situation by its access key. If that does not report success, it falls
	 * back to querying the result of the sending by its receipt. tpNF is set to "1" before the
	 * file names are built because the query methods pass it to analisarRetornoNFe. bAutorizada
	 * ends up holding the value the query method returns, which is element 4 of the analysis
	 * array, not the element 0 written inside the method.
	 */
	public void ConsultarNFe() {
		tpNF = "1";
		geraNomesArquivos();
		bAutorizada = consultarSitNFe();
		if (!bAutorizada) {
			consultarResEnvio();
		}
	}
	/**
	 * Runs the receipt-based result query and, if that returns false, runs it a second time. Each
	 * run overwrites the same reply file.
	 */
	public void ConsultarNFe2() {
		tpNF = "1";
		geraNomesArquivos();
		bAutorizada = consultarResEnvio();
		if (!bAutorizada) {
			consultarResEnvio();
		}
	}
	/**
	 * Queries by receipt through ConsultaRecibo. The raw reply is shown to the operator before it
	 * is parsed.
	 */
	public void ConsultarRecibo() {
		tpNF = "1";
		geraNomesArquivos();
		bAutorizada = consultarNFecomRecibo();
	}
	/**
	 * Rebuilds the proc XML without contacting the web service. It makes sure the signed envelope
	 * file matches the key on screen, writes a return XML built from the screen fields into the
	 * reply file, marks the NFe status, and then merges both files.
	 */
	public void GerarXml() {
		try {
			int iCodVenda = txtCodVenda.getVlrInteger().intValue();
			tpNF = "1";
			geraNomesArquivos();
			String xmlNFe = "";
			String codigoDoEstado= "";
			File fArq0 = new File( arquivoXmlEnvNFeAssin );
			// If the signed file is missing, processaNF regenerates it from the sale. If
			// processaNF writes nothing, lerXML throws when the file is opened and the catch below
			// reports it.
			if (! fArq0.exists()) {
				// Montando e assinando XML
				processaNF();
	  		// Lê o conteudo do EnvNFe
	  		xmlNFe = lerXML( arquivoXmlEnvNFeAssin );
			}
			else {
				// Lendo o conteudo do EnvNFe
	  		xmlNFe = lerXML( arquivoXmlEnvNFeAssin );
				// Pega a chave do arquivo
				FuncoesNFe400.obtemDadosNFe( xmlNFe );
				// The key inside an existing signed file is compared with the screen key. When
				// they differ, the file is regenerated so the proc file is not built from an
				// envelope that belongs to another key.
				String chave = FuncoesNFe400.getchNFe();
				if (! txtChaveNFeCTe.getVlrString().equals( chave )) {
					processaNF();
		  		xmlNFe = lerXML( arquivoXmlEnvNFeAssin );
				}
			}
			// The state code comes from the branch's UF through the global Aplicativo.con, not
			// this window's con.
			codigoDoEstado = Funcoes.getCodUFIBGE( Funcoes.getUFFilial( Aplicativo.con ) ) + "";
			// The receipt date inside the generated return is the sale's emission date combined
			// with its emission time field.
			String dataReceb = FuncoesNFe400.formatarDataNFe310( txtDtEmitVenda.getVlrDate(), txtHrEmitVenda.getVlrString() );
			xmlNFe = lerXML( arquivoXmlEnvNFeAssin );
			// The digest is read from the same signed file that gerarNFeProc merges, after any
			// regeneration above.
			String digestValue = FuncoesNFe400.getDigestValue( xmlNFe );
			// Receipt, protocol and key are taken from the screen fields, not from the database,
			// so values not yet saved by RecuperarChave still go into this return.
			String xml = FuncoesNFe400.GerarXmlRetorno( txtReciboEnvNFe.getVlrString(), codigoDoEstado, dataReceb, txtNProtNFe.getVlrString(), txtChaveNFeCTe.getVlrString(), digestValue );
			Funcoes.gravaArq( arquivoXmlConsResEnvNFe, xml );
			// Altera Status NFe
			FuncoesNFe400.setStatusNFe( iCodVenda, "N", "1" );
			bAutorizada = true;
			// Set to true before gerarNFeProc; the proc builder call is the same either way.
			bAutPrim = true;
			gerarNFeProc();
		}
		catch (Exception e) {
			Funcoes.mensagemErro( this, "Erro - Gerando xml!\n" + e.toString(), true, con, e );
			e.printStackTrace();
		}
	}
	/**
	 * File names are generated here from the sale on screen before the proc file is built.
	 */
	public void GerarXmlNormal() {
		// Unlike GerarXml, this writes no return XML. It merges the signed envelope with whatever
		// reply file a previous query or GerarXml left at that path.
		try {
			tpNF = "1";
			geraNomesArquivos();
			bAutorizada = true;
			bAutPrim = false;
			gerarNFeProc();
		}
		catch (Exception e) {
			Funcoes.mensagemErro( this, "Erro - Gerando xml!\n" + e.toString(), true, con, e );
			e.printStackTrace();
		}
	}
	/**
	 * Builds a new emitter for the sale's fiscal document code and generates the envelope XML into
	 * the path the emitter uses. DANFE printing is switched off in both branches.
	 */
	private void processaNF() {
		try {
			boolean bProcessouNFCe = false;
			if (txtCodDocFisc.getVlrString().equals( "55" )) {
				emissorNFCe = new EmissorNFeNFCe400( null, txtCodDocFisc.getVlrString(), "V", "VD" );
				emissorNFCe.setParametrosNFCe();
				emissorNFCe.setEmitirDANFe( false );
			}
			else {
				emissorNFCe = new EmissorNFeNFCe400( null, txtCodDocFisc.getVlrString(), "V", "VD" );
				emissorNFCe.setParametrosNFCe();
				emissorNFCe.setNivelMensagens( 1 );
				emissorNFCe.setEmitirDANFe( false );
			}
			// The XML is generated only when the emitter accepts the sale code. The message level
			// is set to 0 just before generation, so the level 1 set in the else branch does not
			// apply to it.
			if (emissorNFCe.setRsdaVenda( txtCodVenda.getVlrInteger() )) {
				emissorNFCe.setNivelMensagens( 0 );
				emissorNFCe.gerarXMLEnvNFe();
		  }
		}
		catch (Exception e) {
			// Errors are reported here and not rethrown, so GerarXml goes on to read the signed
			// file regardless.
			Funcoes.mensagemErro( this, "Erro - Processando NF!\n" + e.toString(), true, con, e );
			e.printStackTrace();
		}
	}
	/**
	 * Fills the static path fields and Aplicativo.IDarqXml from the sale on screen. All paths
	 * except the proc and repository ones go through Funcoes.arquivoMes with a month-year taken
	 * from the emission date.
	 */
	private void geraNomesArquivos() {
		try {
			String sMesAno = Funcoes.dataMMAAAA( txtDtEmitVenda.getVlrDate() );
			String serie = txtSerie.getVlrString().trim();
			String nNF = txtDocVenda.getVlrString().trim();
			String chaveNFe = txtChaveNFeCTe.getVlrString().trim();
			// A missing key only shows a message; the paths below are still built.
			if (chaveNFe == null || chaveNFe.equals( "" )) {
				Funcoes.mensagemErro( this, "Documento não possui Chave de acesso!" );
			}
			// Gerando pasta ID
			Aplicativo.IDarqXml = "E" + Funcoes.strZero( Aplicativo.iCodEmp + "", 3 ) + "F" + Funcoes.strZero( Aplicativo.iCodFilial + "", 3 ) + "S" + FuncoesNFe400.lpadTo( serie, 3, '0' ) + "D" + FuncoesNFe400.lpadTo( String.valueOf( nNF ), 9, '0' );
			// Gerando nomes dos xml
			if (txtCodDocFisc.getVlrString().equals( "55" )) {
				arquivoXmlEnvNFe = Funcoes.arquivoMes( Aplicativo.pastaXmlEnv, sMesAno, "xml_EnvNFe" + Aplicativo.IDarqXml + ".xml" );
				arquivoXmlEnvNFeAssin = Funcoes.arquivoMes( Aplicativo.pastaXmlEnv, sMesAno,"xml_EnvNFe" + Aplicativo.IDarqXml + "_Ass.xml" );
				arquivoXmlRetEnvNFe = Funcoes.arquivoMes( Aplicativo.pastaXmlEnv, sMesAno, "xml_RetEnvNFe" + Aplicativo.IDarqXml + ".xml" );
				arquivoXmlConsResEnvNFe = Funcoes.arquivoMes( Aplicativo.pastaXmlCons, sMesAno, "xml-ConsResEnvNFe" + Aplicativo.IDarqXml + "-nfe.xml" );
				arquivoXmlConsNFe = Funcoes.arquivoMes( Aplicativo.pastaXmlCons, sMesAno, "xml-ConsultaNFe" + Aplicativo.IDarqXml + "-nfe.xml" );
				// The proc and repository file names use the key read from the database through
				// getChaveVenda, not the key on screen. A key edited on screen but not saved by
				// RecuperarChave does not rename these files.
				arquivoXmlNFeProc = Aplicativo.pastaXmlProc + "/" + sMesAno + "/" + FuncoesVendas.getChaveVenda( con, txtCodVenda.getVlrInteger() ) + "-nfe.xml";
				arquivoXmlNFeRepos = Aplicativo.pastaXmlRepos + "/" + sMesAno + "/" + FuncoesVendas.getChaveVenda( con, txtCodVenda.getVlrInteger() ) + "-nfe.xml";
				arquivoErrosValid = Funcoes.arquivoMes( Aplicativo.pastaXmlEnv, sMesAno, "ArqErrosValid" + Aplicativo.IDarqXml + ".txt" );
				nomeArqXmlNFeProc = FuncoesVendas.getChaveVenda( con, txtCodVenda.getVlrInteger() ) + "-nfe.xml";
				String sTipoDoc = " VENDA ";
				if (txtCodTipoMov.getVlrString().equals( "603" )) {
					sTipoDoc = " DEVOLUÇÃO ";
				}
				else if (txtCodTipoMov.getVlrString().equals( "608" )) {
					sTipoDoc = " REMESSA ";
				}
				else if (txtCodTipoMov.getVlrString().equals( "613" )) {
					sTipoDoc = " SUBSTITUIÇÃO ";
				}
			}
			else if (txtCodDocFisc.getVlrString().equals( "65" )) {
				// The "65" branch mirrors the one above but uses the NFC-e folders and the
				// "-nfce.xml" suffix.
				arquivoXmlEnvNFe = Funcoes.arquivoMes( Aplicativo.pastaXmlEnvNFCe, sMesAno, "xml_EnvNFe" + Aplicativo.IDarqXml + ".xml" );
				arquivoXmlEnvNFeAssin = Funcoes.arquivoMes( Aplicativo.pastaXmlEnvNFCe, sMesAno,"xml_EnvNFe" + Aplicativo.IDarqXml + "_Ass.xml" );
				arquivoXmlRetEnvNFe = Funcoes.arquivoMes( Aplicativo.pastaXmlEnvNFCe, sMesAno, "xml_RetEnvNFe" + Aplicativo.IDarqXml + ".xml" );
				arquivoXmlConsResEnvNFe = Funcoes.arquivoMes( Aplicativo.pastaXmlConsNFCe, sMesAno, "xml-ConsResEnvNFe" + Aplicativo.IDarqXml + "-nfce.xml" );
				arquivoXmlConsNFe = Funcoes.arquivoMes( Aplicativo.pastaXmlConsNFCe, sMesAno, "xml-ConsultaNFe" + Aplicativo.IDarqXml + "-nfce.xml" );
				arquivoXmlNFeProc = Aplicativo.pastaXmlProcNFCe + "/" + sMesAno + "/" + FuncoesVendas.getChaveVenda( con, txtCodVenda.getVlrInteger() ) + "-nfce.xml";
				arquivoXmlNFeRepos = Aplicativo.pastaXmlReposNFCe + "/" + sMesAno + "/" + FuncoesVendas.getChaveVenda( con, txtCodVenda.getVlrInteger() ) + "-nfce.xml";
				arquivoErrosValid = Funcoes.arquivoMes( Aplicativo.pastaXmlEnvNFCe, sMesAno, "ArqErrosValid" + Aplicativo.IDarqXml + ".txt" );
				nomeArqXmlNFeProc = FuncoesVendas.getChaveVenda( con, txtCodVenda.getVlrInteger() ) + "-nfce.xml";
			}
			nomeArqDANFe = nomeArqDANFe.replace( "/", "" );
			nomeArqDANFe = nomeArqDANFe.replace( "\"", "" );
			nomeArqDANFe = nomeArqDANFe.replace( "&", "" );
		}
		catch (Exception e) {
			Funcoes.mensagemErro( this, "Erro - Gerando nomes dos arquivos!\n" + e.toString(), true, con, e );
			e.printStackTrace();
		}
	}
	/**
	 * Builds the same paths as geraNomesArquivos, with three differences. Month-year subfolders
	 * are left out because null is passed as the month. The proc and repository names use the key
	 * on screen. EspNF is set to "NFe" or "NFCe" and a log entry is written.
	 */
	public void geraNomesArquivosAnt() {
		try {
			String serie = txtSerie.getVlrString().trim();
			String nNF = txtDocVenda.getVlrString().trim();
			String chaveNFe = txtChaveNFeCTe.getVlrString().trim();
			if (chaveNFe == null || chaveNFe.equals( "" )) {
				Funcoes.mensagemErro( this, "Documento não possui Chave de acesso!" );
			}
			// Gerando pasta ID
			Aplicativo.IDarqXml = "E" + Funcoes.strZero( Aplicativo.iCodEmp + "", 3 ) + "F" + Funcoes.strZero( Aplicativo.iCodFilial + "", 3 ) + "S" + FuncoesNFe400.lpadTo( serie, 3, '0' ) + "D" + FuncoesNFe400.lpadTo( String.valueOf( nNF ), 9, '0' );
			// Gerando nomes dos xml
			if (txtCodDocFisc.getVlrString().equals( "55" )) {
				EspNF = "NFe";
				arquivoXmlEnvNFe = Funcoes.arquivoMes( Aplicativo.pastaXmlEnv, (String) null, "xml_EnvNFe" + Aplicativo.IDarqXml + ".xml" );
				arquivoXmlEnvNFeAssin = Funcoes.arquivoMes( Aplicativo.pastaXmlEnv, (String) null, "xml_EnvNFe" + Aplicativo.IDarqXml + "_Ass.xml" );
				arquivoXmlRetEnvNFe = Funcoes.arquivoMes( Aplicativo.pastaXmlEnv, (String) null, "xml_RetEnvNFe" + Aplicativo.IDarqXml + ".xml" );
				arquivoXmlConsResEnvNFe = Funcoes.arquivoMes( Aplicativo.pastaXmlCons, (String) null, "xml-ConsResEnvNFe" + Aplicativo.IDarqXml + "-nfe.xml" );
				arquivoXmlConsNFe = Funcoes.arquivoMes( Aplicativo.pastaXmlCons, (String) null, "xml-ConsultaNFe" + Aplicativo.IDarqXml + "-nfe.xml" );
				arquivoXmlNFeProc = Aplicativo.pastaXmlProc + "/" + chaveNFe + "-nfe.xml";
				arquivoXmlNFeRepos = Aplicativo.pastaXmlRepos + "/" + chaveNFe + "-nfe.xml";
				arquivoErrosValid = Funcoes.arquivoMes( Aplicativo.pastaXmlEnv, (String) null, "ArqErrosValid" + Aplicativo.IDarqXml + ".txt" );
				nomeArqXmlNFeProc = chaveNFe + "-nfe.xml";
				String sTipoDoc = " VENDA ";
				if (txtCodTipoMov.getVlrString().equals( "603" )) {
					sTipoDoc = " DEVOLUÇÃO ";
				}
				else if (txtCodTipoMov.getVlrString().equals( "608" )) {
					sTipoDoc = " REMESSA ";
				}
				else if (txtCodTipoMov.getVlrString().equals( "613" )) {
					sTipoDoc = " SUBSTITUIÇÃO ";
				}
			}
			else if (txtCodDocFisc.getVlrString().equals( "65" )) {
				EspNF = "NFCe";
				arquivoXmlEnvNFe = Funcoes.arquivoMes( Aplicativo.pastaXmlEnvNFCe, (String) null, "xml_EnvNFe" + Aplicativo.IDarqXml + ".xml" );
				arquivoXmlEnvNFeAssin = Funcoes.arquivoMes( Aplicativo.pastaXmlEnvNFCe, (String) null,"xml_EnvNFe" + Aplicativo.IDarqXml + "_Ass.xml" );
				arquivoXmlRetEnvNFe = Funcoes.arquivoMes( Aplicativo.pastaXmlEnvNFCe, (String) null, "xml_RetEnvNFe" + Aplicativo.IDarqXml + ".xml" );
				arquivoXmlConsResEnvNFe = Funcoes.arquivoMes( Aplicativo.pastaXmlConsNFCe, (String) null, "xml-ConsResEnvNFe" + Aplicativo.IDarqXml + "-nfce.xml" );
				arquivoXmlConsNFe = Funcoes.arquivoMes( Aplicativo.pastaXmlConsNFCe, (String) null, "xml-ConsultaNFe" + Aplicativo.IDarqXml + "-nfce.xml" );
				arquivoXmlNFeProc = Aplicativo.pastaXmlProcNFCe + "/" + chaveNFe + "-nfce.xml";
				arquivoXmlNFeRepos = Aplicativo.pastaXmlReposNFCe + "/" + chaveNFe + "-nfce.xml";
				arquivoErrosValid = Funcoes.arquivoMes( Aplicativo.pastaXmlEnvNFCe, (String) null, "ArqErrosValid" + Aplicativo.IDarqXml + ".txt" );
				nomeArqXmlNFeProc = chaveNFe + "-nfce.xml";
			}
			nomeArqDANFe = nomeArqDANFe.replace( "/", "" );
			nomeArqDANFe = nomeArqDANFe.replace( "\"", "" );
			nomeArqDANFe = nomeArqDANFe.replace( "&", "" );
			// The log line always names the NFe envelope folder, even in the "65" branch.
			Aplicativo.setOcorr( "Gerando a EnviNFe ID: " + Aplicativo.IDarqXml + " na pasta: " + Aplicativo.pastaXmlEnv );
		}
		catch (Exception e) {
			Funcoes.mensagemErro( this, "Erro - Gerando nomes dos arquivos!\n" + e.toString(), true, con, e );
			e.printStackTrace();
		}
	}
	/**
	 * Reads the file as UTF-8 and joins its lines with no separator, since readLine drops line
	 * terminators. For example, the lines "<a>" and "</a>" become "<a></a>". Any I/O error goes to
	 * the caller.
	 */
	public static String lerXML( String fileXML ) throws IOException {
		String linha = "";
		StringBuilder xml = new StringBuilder();
		BufferedReader in;
		in = new BufferedReader( new InputStreamReader( new FileInputStream( fileXML ), "UTF-8") );
  	while ((linha = in.readLine())!=null)
  		xml.append( linha );
  	in.close();
    return xml.toString();
	}
	/**
	 * Queries the result of the sending using the receipt stored in the database, not the one on
	 * screen, so an edited receipt must first be saved by RecuperarChave.
	 */
	private boolean consultarResEnvio() {
		boolean bRetorno = false;
    try {
    	Aplicativo.conexaointernet = Funcoes.verificaInternet();
    	if (Aplicativo.NivelMensagens > 0)
    		Funcoes.mensagemTemp( "Consultando o resultado do envio da " + EspNF + " - Aguarde...", "Emissor " + EspNF, 2 );
    	Aplicativo.setOcorr( "Consultando o resultado do envio da " + EspNF + " ID: " + Aplicativo.IDarqXml );
    	ConsultarResEnvNFe consultarResEnv = new ConsultarResEnvNFe();
    	String xmlRetorno = consultarResEnv.consultaResEnvNFe( FuncoesVendas.getReciboEnv( con, txtCodVenda.getVlrInteger() ), txtCodDocFisc.getVlrString() );
    	// A null or empty reply shows an error and returns false without touching the reply file
    	// or the status flags.
    	if (xmlRetorno == null || xmlRetorno.equals( "" )) {
    		Funcoes.mensagemErro( this, "Consulta do resultado do envio da " + EspNF + " não obteve retorno!" );
    		return false;
    	}
    	FuncoesNFe400.obtemRetorno( xmlRetorno );
    	String cStatConsResEnv = FuncoesNFe400.getcStat();
    	StringBuilder xml = new StringBuilder();
  		// The reply is stored with an XML declaration added in front, in the same file
  		// gerarNFeProc later merges.
  		xml.append( "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" );
  		xml.append( xmlRetorno );
  		Funcoes.gravaArq( arquivoXmlConsResEnvNFe, xml.toString() );
  		// Analisar o retorno da consulta
      boolean[] abRetorno = FuncoesNFe400.analisarRetornoNFe( xmlRetorno, EspNF, txtCodVenda.getVlrInteger(), tpNF, "2", Aplicativo.NivelMensagens );
  		bAutorizada = abRetorno[0];
  		bNaoAutorizada = abRetorno[1];
  		bAutPrim = abRetorno[2];
  		bEmProcessamento = abRetorno[3];
  		bRetorno = abRetorno[4];
    }
    catch ( Exception e ) {
  	  // On an exception the flags keep their earlier values and the method returns false.
  	  Funcoes.mensagemErro( null, "Erro - Consultando o resultado do envio da " + EspNF + ": " + arquivoXmlEnvNFeAssin + "!\n" + e.toString(), true, con, e );
  	  Aplicativo.setOcorr( "Erro - Consultando o resultado do envio da " + EspNF + " na SEFAZ ID: " + Aplicativo.IDarqXml );
  	  e.printStackTrace();
    }
    return bRetorno;
	}
	/**
	 * Queries the situation by the access key stored in the database, with a null state code. The
	 * reply goes to the same file consultarResEnvio writes, so in ConsultarNFe a fallback query
	 * overwrites this reply.
	 */
	private boolean consultarSitNFe() {
		boolean bRetorno = false;
    try {
    	Aplicativo.conexaointernet = Funcoes.verificaInternet();
    	if (Aplicativo.NivelMensagens > 0)
    		Funcoes.mensagemTemp( "Consultando a situação da " + EspNF + " - Aguarde...", "Emissor " + EspNF, 2 );
    	Aplicativo.setOcorr( "Consultando a situação da " + EspNF + " ID: " + Aplicativo.IDarqXml );
    	// Consultando a (NFe) pela chave
    	ConsultarSitNFe consultarSitNFe = new ConsultarSitNFe();
    	Integer iCodEstado = null;
    	String xmlRetorno = consultarSitNFe.consultaSitNFe( FuncoesVendas.getChaveVenda( con, txtCodVenda.getVlrInteger() ), txtCodDocFisc.getVlrString(), iCodEstado );
    	if (xmlRetorno == null || xmlRetorno.equals( "" )) {
    		Funcoes.mensagemErro( this, "Consulta da situação da " + EspNF  + " não obteve retorno!" );
    		return false;
    	}
    	FuncoesNFe400.obtemRetorno( xmlRetorno );
    	String cStatConsSituacao = FuncoesNFe400.getcStat();
    	StringBuilder xml = new StringBuilder();
  		xml.append( "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" );
  		xml.append( xmlRetorno );
  		Funcoes.gravaArq( arquivoXmlConsResEnvNFe, xml.toString() );
  		// Analisar o retorno da consulta
      boolean[] abRetorno = FuncoesNFe400.analisarRetornoNFe( xmlRetorno, EspNF, txtCodVenda.getVlrInteger(), tpNF, "2", Aplicativo.NivelMensagens );
  		bAutorizada = abRetorno[0];
  		bNaoAutorizada = abRetorno[1];
  		bAutPrim = abRetorno[2];
  		bEmProcessamento = abRetorno[3];
  		bRetorno = abRetorno[4];
    }
    catch ( Exception e ) {
  	  Funcoes.mensagemErro( null, "Erro - Consultando a situação da " + EspNF + ": " + arquivoXmlEnvNFeAssin + "!\n" + e.toString(), true, con, e );
  	  Aplicativo.setOcorr( "Erro - Consultando a situação da " + EspNF + " na SEFAZ ID: " + Aplicativo.IDarqXml );
  	  e.printStackTrace();
    }
    return bRetorno;
	}
	private boolean consultarSitNFe2() {
		boolean bRetorno = false;
    try {
    	Aplicativo.conexaointernet = Funcoes.verificaInternet();
    	if (Aplicativo.NivelMensagens > 0)
    		Funcoes.mensagemTemp( "Consultando a situação da " + EspNF + " - Aguarde...", "Emissor " + EspNF, 2 );
    	Aplicativo.setOcorr( "Consultando a situação da " + EspNF + " ID: " + Aplicativo.IDarqXml );
    	// Consultando a (NFe)
    	ConsultaXmlNFe consultarXmlNFe = new ConsultaXmlNFe();
    	String xmlRetorno = consultarXmlNFe.ConsultarXml( FuncoesVendas.getChaveVenda( con, txtCodVenda.getVlrInteger() ), txtCodDocFisc.getVlrString() );
    	if (xmlRetorno == null || xmlRetorno.equals( "" )) {
    		Funcoes.mensagemErro( this, "Consulta da situação da " + EspNF  + " não obteve retorno!" );
    		return false;
    	}
    	FuncoesNFe400.obtemRetorno( xmlRetorno );
    	String cStatConsSituacao = FuncoesNFe400.getcStat();
    	StringBuilder xml = new StringBuilder();
  		xml.append( "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" );
  		xml.append( xmlRetorno );
  		Funcoes.gravaArq( arquivoXmlConsResEnvNFe, xml.toString() );
  		// Analisar o retorno da consulta
      boolean[] abRetorno = FuncoesNFe400.analisarRetornoNFe( xmlRetorno, EspNF, txtCodVenda.getVlrInteger(), tpNF, "2", Aplicativo.NivelMensagens );
  		bAutorizada = abRetorno[0];
  		bNaoAutorizada = abRetorno[1];
  		bAutPrim = abRetorno[2];
  		bEmProcessamento = abRetorno[3];
  		bRetorno = abRetorno[4];
    }
    catch ( Exception e ) {
  	  Funcoes.mensagemErro( null, "Erro - Consultando a situação da " + EspNF + ": " + arquivoXmlEnvNFeAssin + "!\n" + e.toString(), true, con, e );
  	  Aplicativo.setOcorr( "Erro - Consultando a situação da " + EspNF + " na SEFAZ ID: " + Aplicativo.IDarqXml );
  	  e.printStackTrace();
    }
    return bRetorno;
	}
	/**
	 * Uses the receipt stored in the database, like consultarResEnvio. It pops the raw reply up
	 * with mostraTexto before parsing and storing it in the shared reply file.
	 */
	private boolean consultarNFecomRecibo() {
		boolean bRetorno = false;
    try {
    	Aplicativo.conexaointernet = Funcoes.verificaInternet();
    	if (Aplicativo.NivelMensagens > 0)
    		Funcoes.mensagemTemp( "Consultando a " + EspNF + " pelo Recibo - Aguarde...", "Emissor " + EspNF, 2 );
    	Aplicativo.setOcorr( "Consultando a situação da " + EspNF + " ID: " + Aplicativo.IDarqXml );
    	// Consulta a (NFe) pelo recibo do envio
    	ConsultaRecibo consultarRecibo = new ConsultaRecibo();
    	String xmlRetorno = consultarRecibo.reciboNFe( FuncoesVendas.getReciboEnv( con, txtCodVenda.getVlrInteger() ), txtCodDocFisc.getVlrString() );
    	if (xmlRetorno == null || xmlRetorno.equals( "" )) {
    		Funcoes.mensagemErro( this, "Consulta da " + EspNF + " pelo Recibo não obteve retorno!" );
    		return false;
    	}
    	Funcoes.mostraTexto( xmlRetorno, "xmlRetorno:" );
    	FuncoesNFe400.obtemRetorno( xmlRetorno );
    	String cStatRecibo = FuncoesNFe400.getcStat();
    	StringBuilder xml = new StringBuilder();
  		xml.append( "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" );
  		xml.append( xmlRetorno );
  		Funcoes.gravaArq( arquivoXmlConsResEnvNFe, xml.toString() );
  		// Analisar o retorno da consulta
      boolean[] abRetorno = FuncoesNFe400.analisarRetornoNFe( xmlRetorno, EspNF, txtCodVenda.getVlrInteger(), tpNF, "2", Aplicativo.NivelMensagens );
  		bAutorizada = abRetorno[0];
  		bNaoAutorizada = abRetorno[1];
  		bAutPrim = abRetorno[2];
  		bEmProcessamento = abRetorno[3];
  		bRetorno = abRetorno[4];
    }
    catch ( Exception e ) {
  	  Funcoes.mensagemErro( null, "Erro - Consultando a " + EspNF + " pelo Recibo: " + arquivoXmlEnvNFeAssin + "!\n" + e.toString(), true, con, e );
  	  Aplicativo.setOcorr( "Erro - Consultando a " + EspNF + " pelo Recibo na SEFAZ ID: " + Aplicativo.IDarqXml );
  	  e.printStackTrace();
    }
    return bRetorno;
	}
	/**
	 * Merges the signed envelope file with the reply file into the proc XML. It writes that XML to
	 * both the proc and the repository paths, so the two copies always carry the same content.
	 */
	private boolean gerarNFeProc() {
		boolean bRetorno = false;
    try {
    	if (Aplicativo.NivelMensagens > 0)
    		Funcoes.mensagemTemp( "Gerando a " + EspNF + " de distribuição - Aguarde...", "Emissor " + EspNF, 2 );
    	Aplicativo.setOcorr( "Gerando a " + EspNF + " de distribuição ID: " + Aplicativo.IDarqXml );
    	// Criar o arquivo XML da NFe juntando o protocolo de retorno.
    	GerarNFeProc gerarNFeProc = new GerarNFeProc();
    	String xmlNFeProc = "";
    	if (bAutPrim)
    		xmlNFeProc = gerarNFeProc.gerarXmlNFeProc( arquivoXmlEnvNFeAssin, arquivoXmlConsResEnvNFe, txtCodDocFisc.getVlrString() );
    	else
    		xmlNFeProc = gerarNFeProc.gerarXmlNFeProc( arquivoXmlEnvNFeAssin, arquivoXmlConsResEnvNFe, txtCodDocFisc.getVlrString() );
    	// An empty result returns false before either file is written, so existing proc files stay
    	// as they were.
    	if (xmlNFeProc.equals( "" ))
    		return false;
    	Funcoes.gravaArq( arquivoXmlNFeProc, xmlNFeProc );
    	Funcoes.gravaArq( arquivoXmlNFeRepos, xmlNFeProc );
    	if (Aplicativo.NivelMensagens > 1)
    		Funcoes.mensagemTemp( EspNF + " de distribuição gerada em:\n" + arquivoXmlNFeProc, "Emissor " + EspNF, 2 );
    	bRetorno = true;
    }
    catch ( Exception e ) {
  	  // Errors are reported and the method returns false; the callers in this class ignore the
  	  // returned value.
  	  Funcoes.mensagemErro( null, "Erro - Gerando NFeProc da " + EspNF + ": " + arquivoXmlEnvNFeAssin + "!\n" + e.toString(), true, con, e );
  	  Aplicativo.setOcorr( "Erro - Gerando a " + EspNF + " de distribuição ID: " + Aplicativo.IDarqXml );
  	  e.printStackTrace();
    }
    return bRetorno;
	}
	@Override
	public void actionPerformed(ActionEvent evt) {
		// Sair closes the window. Each other button calls one action method.
		if ( evt.getSource() == btSair ) {
			this.dispose();
		}
		else if ( evt.getSource() == btRecuperar) {
			RecuperarChave();
		}
		else if ( evt.getSource() == btConsultarNFe) {
			ConsultarNFe();
		}
		else if ( evt.getSource() == btConsultarNFe2) {
			ConsultarNFe2();
		}
		else if ( evt.getSource() == btConsultarRecibo) {
			ConsultarRecibo();
		}
		else if ( evt.getSource() == btGerarXml) {
			GerarXml();
		}
		else if ( evt.getSource() == btGerarXmlNormal) {
			GerarXmlNormal();
		}
		else if ( evt.getSource() == btUsarChaveBK && txtChaveNFeCTeBK.getVlrString()!= null && !txtChaveNFeCTeBK.getVlrString().equals( "" ) ) {
			txtChaveNFeCTe.setVlrString( txtChaveNFeCTeBK.getVlrString() );
		}
	}
	  @Override
		public void setConexao( Connection cn ) {
			// The lookup list must get the same connection; otherwise entering a sale code cannot
			// load the row.
			super.setConexao( cn );
			lcVenda.setConexao( cn );
		}
}
