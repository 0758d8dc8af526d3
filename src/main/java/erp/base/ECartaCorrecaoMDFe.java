/*
 * Provides a window where the user picks an MDF-e by its code and registers a correction letter
 * event for it. The lcMDFe lookup loads series, number, key, status and fiscal document code from
 * the MDFE table. Pressing Gerar passes the loaded code and status to gerarCarta. gerarCarta
 * checks the status letter, asks for confirmation, then builds, signs and sends the event through
 * EmissorMDFe300, and reads the result from static values in FuncoesMDFe300. The connection set
 * through setConexao serves the lookup, and the inherited con serves the emitter and the rejection
 * dialog.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.mdfe.EmissorMDFe300;
import erp.mdfe.FuncoesMDFe300;
import erp.nfe.OrientacaoRejeicao;
import erp.telas.Aplicativo;
import erp.telas.EFilho;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.sql.Connection;

import javax.swing.JButton;
import javax.swing.JScrollPane;

import org.freedom.bmps.Icone;
import org.freedom.componentes.GuardaCampo;
import org.freedom.componentes.JLabelPad;
import org.freedom.componentes.JPanelPad;
import org.freedom.componentes.JTextAreaPad;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;

public class ECartaCorrecaoMDFe extends EFilho {

	private static final long serialVersionUID = 1L;

	private JPanelPad pinCli = new JPanelPad( 350, 100 );

	private JPanelPad pnRod = new JPanelPad( JPanelPad.TP_JPANEL, new BorderLayout() );

	/**
	 * The only field typed by the user; it drives the lcMDFe lookup, and its integer value is
	 * passed to gerarCarta.
	 */
	private JTextFieldPad txtCodMDFe = new JTextFieldPad( 4, 8, 0 );

	private JTextFieldPad txtNumero = new JTextFieldPad( 4, 8, 0 );

	private JTextFieldPad txtCodDocFisc = new JTextFieldPad( 0, 2, 0 );

	private JTextFieldPad txtSerie = new JTextFieldPad( 0, 8, 0 );

	/**
	 * Key and block fields are loaded by the lookup but not placed on the panel.
	 */
	private JTextFieldPad txtChaveMDFe = new JTextFieldPad( 0, 44, 0 );

	/**
	 * Only its first character is examined by gerarCarta, against "C", "X" and the letters in
	 * "VPD".
	 */
	private JTextFieldPad txtStatusMDFe = new JTextFieldPad( 0, 1, 0 );

	private JTextFieldPad txtBloqMDFe = new JTextFieldPad( 0, 1, 0 );

	/**
	 * Lot and sequence start at 1 in the constructor and are sent as typed to gerarXmlEnvCCe.
	 */
	private JTextFieldPad txtIDLote = new JTextFieldPad( 4, 2, 0 );

	private JTextFieldPad txtNumSeqEvento = new JTextFieldPad( 4, 2, 0 );

	private JTextAreaPad txaTxtCarta = new JTextAreaPad( 500 );

	private JButton btGerar = new JButton( "Gerar", Icone.novo( "btExecuta.gif" ) );

	boolean Shift = false;

	boolean Ctrl = false;

	// Outras Variáveis de Instância

	private ListaCampos lcMDFe = new ListaCampos( this );

	public ECartaCorrecaoMDFe() {

		super( false );

		setTitulo( "Carta de Correção" );
		setAtribos( 50, 50, 390, 340 );

		// Seta Bordas e Validação

		Funcoes.setBordReq( txtCodMDFe );

		// Lookup-filled fields are made non-editable, so only the MDF-e code changes what is
		// shown.
		txtNumero.setAtivo( false );
		txtCodDocFisc.setAtivo( false );
		txtSerie.setAtivo( false );
		txtStatusMDFe.setAtivo( false );

		// Campos referentes ao MDF-e

		lcMDFe.add( new GuardaCampo( txtCodMDFe, "CodMDFe", "Cód.MDF-e", (byte) 1, null, false ) );
		lcMDFe.add( new GuardaCampo( txtCodDocFisc, "CodDocFisc", "Cód.Doc.fisc.", (byte) -3, null, false ) );
		lcMDFe.add( new GuardaCampo( txtSerie, "Serie", "Série", (byte) -3, null, false ) );
		lcMDFe.add( new GuardaCampo( txtNumero, "Numero", "Número", (byte) -3, null, false ) );
		lcMDFe.add( new GuardaCampo( txtChaveMDFe, "ChaveMDFe", "Chave", (byte) -3, false ) );
		lcMDFe.add( new GuardaCampo( txtBloqMDFe, "BloqMDFe", "Bloqueio", (byte) -3, false ) );
		lcMDFe.add( new GuardaCampo( txtStatusMDFe, "StatusMDFe", "Status MDFe", (byte) -3, null, false ) );
		// Builds the lookup query over MDFE from the entries added above, so they must all be
		// added before this call.
		lcMDFe.montaSql( false, "MDFE", "SP" );
		lcMDFe.setReadOnly( true );
		// The code field becomes a foreign key into lcMDFe, so entering a code loads the record;
		// the lookup itself was set read-only on the line above.
		txtCodMDFe.setTabelaExterna( lcMDFe );
		txtCodMDFe.setFK( true );
		txtCodMDFe.setNomeCampo( "CodMDFe" );

		Container c = getContentPane();
		c.setLayout( new BorderLayout() );

		// Configuração do rodpé

		btSair.setPreferredSize( new Dimension( 100, 30 ) );
		pnRod.setPreferredSize( new Dimension( 350, 30 ) );
		pnRod.add( btSair, BorderLayout.EAST );

		c.add( pnRod, BorderLayout.SOUTH );
		c.add( pinCli, BorderLayout.CENTER );

		btGerar.setToolTipText( "Gerar Carta de Correção." );

		// Método Montanco Lista Tela

		pinCli.adic( new JLabelPad( "Cód.MDF-e" ), 7, 0, 80, 20 );
		pinCli.adic( txtCodMDFe, 7, 20, 80, 20 );

		pinCli.adic( new JLabelPad( "Cód.Doc.fisc." ), 90, 0, 73, 20 );
		pinCli.adic( txtCodDocFisc, 90, 20, 73, 20 );

		pinCli.adic( new JLabelPad( "Série" ), 166, 0, 57, 20 );
		pinCli.adic( txtSerie, 166, 20, 57, 20 );

		pinCli.adic( new JLabelPad( "Nº Docto" ), 226, 0, 67, 20 );
		pinCli.adic( txtNumero, 226, 20, 67, 20 );

		pinCli.adic( new JLabelPad( "Status" ), 396, 0, 50, 20 );
		pinCli.adic( txtStatusMDFe, 396, 20, 50, 20 );

		pinCli.adic( new JLabelPad( "ID Lote" ), 7, 40, 80, 20 );
		pinCli.adic( txtIDLote, 7, 60, 80, 20 );
		txtIDLote.setVlrInteger( 1 );

		pinCli.adic( new JLabelPad( "Nº Seq.Evento" ), 90, 40, 80, 20 );
		pinCli.adic( txtNumSeqEvento, 90, 60, 80, 20 );
		txtNumSeqEvento.setVlrInteger( 1 );

		pinCli.adic( new JLabelPad( "Texto da Carta de Correção" ), 7, 80, 280, 20 );
		pinCli.adic( new JScrollPane( txaTxtCarta ), 5, 100, 365, 133 );

		pinCli.adic( btGerar, 7, 240, 130, 30 );

		// Seta Listeners

		btSair.setToolTipText( "Fecha a Tela (Shift + F4)" );
		btSair.addKeyListener( this );
		btSair.addActionListener( this );

		// Both buttons reach actionPerformed, which dispatches by event source.
		btGerar.addActionListener( this );

	}

	/**
	 * A zero code is rejected first, then the status letter decides between the cancelled message,
	 * the letter flow, or nothing. Each stage of generate, sign and send runs only when the
	 * previous one succeeded, and a failed generation or signing shows no message here. Exceptions
	 * from any step are reported by the catch.
	 */
	public boolean gerarCarta( int iCodMDFe, String sStatus ) {

		boolean bRet = false;

		boolean bGerarXmlEnv = false;
		boolean bAssinarXmlEnv = false;
		boolean bEnviarXmlEnv = false;
		boolean bCCeEfetivada = false;

		String sSQL = "";
		String arqEnvEvento = "";
		String arqEnvEventoAss = "";
		String arqRetEnvEventoAss = "";

		try {

			if ( iCodMDFe == 0 ) {
				Funcoes.mensagemInforma( null, "Nenhum MDFe foi selecionado!" );
				txtCodMDFe.requestFocus();
				return false;
			}

			// An empty status makes substring throw, which lands in the catch. "C" or "X" goes to
			// the cancelled message in the else branch.
			if ( ( !sStatus.substring( 0, 1 ).equals( "C" ) ) && ( !sStatus.substring( 0, 1 ).equals( "X" ) ) 	) { 
				// A first letter outside V, P and D, or any answer other than 0 to the
				// confirmation, ends the method without a message; "V" with answer 0 continues.
				if ( "VPD".indexOf( sStatus.substring( 0, 1 ) ) != -1 && Funcoes.mensagemConfirma( null, "Deseja realmente registrar Carta de Correção para esta Venda?" ) == 0 ) {
					// The send runs only when ProcEmiNFE is "0" and the document code is "58" (MDF-e).
					// Otherwise the flow jumps to the success message without sending anything.
					if ( Aplicativo.ProcEmiNFE.equals( "0" ) && txtCodDocFisc.getVlrString().equals( "58" ) ) {
					EmissorMDFe300 emissorMDFe = new EmissorMDFe300( con );
						emissorMDFe.setParametrosAplic();
						emissorMDFe.setCodDocFisc( txtCodDocFisc.getVlrString() );
						// Message level 1 is set on the emitter before generation so that it
						// applies to every later call on it.
						emissorMDFe.setNivelMensagens( 1 );
						// Unlike the purchase window, this overload takes no extra "0" argument;
						// null is taken as a failed generation.
						arqEnvEvento = emissorMDFe.gerarXmlEnvCCe( iCodMDFe, "110110", txaTxtCarta.getVlrString(), "", txtIDLote.getVlrString(), txtNumSeqEvento.getVlrString() );
						if ( arqEnvEvento == null ) {
							bGerarXmlEnv = false;
						}
						else {
							bGerarXmlEnv = true;
						}
						if ( bGerarXmlEnv ) {
							bAssinarXmlEnv = emissorMDFe.assinarXMLEnvEvento( arqEnvEvento );
						}
						if ( bAssinarXmlEnv ) {
							// With /x/EnvEventoNFe1.xml, the signed file is
							// /x/EnvEventoNFe1_Ass.xml and the reply file is
							// /x/RetEnvEventoNFe1.xml; replace changes every occurrence of the
							// text.
							arqEnvEventoAss = arqEnvEvento.replace( ".xml", "_Ass.xml" );
							arqRetEnvEventoAss = arqEnvEvento.replace( "/EnvEventoNFe", "/RetEnvEventoNFe" );
							// Runs before the send so that values from an earlier call are reset
							// before getcStat and getcStat2 are read.
							FuncoesMDFe300.limpaRejeicao();
							bEnviarXmlEnv = emissorMDFe.enviarXMLEnvEvento( arqEnvEventoAss, arqRetEnvEventoAss, "110110", "" );
						}
						if ( bEnviarXmlEnv ) { // Tratamento do XML de Retorno. Ou rejeitado pela SEFAZ ou retornou
												// número do protocolo.
							if ( FuncoesMDFe300.getcStat().equals( "128" ) ) { // Houve retorno do lote
								// For a code that is not a rejection, the raw code and reason are
								// shown before the 135 and 573 checks.
								if ( !OrientacaoRejeicao.ehRejeicao( FuncoesMDFe300.getcStat2() ) ) { // Se não é
																			// rejeição
									Funcoes.mensagemInforma( null, "Retorno SEFAZ:" + "\n" + "Código: " + FuncoesMDFe300.getcStat2() + "\nMotivo: " + FuncoesMDFe300.getMotivo2() );
								}
	/*
	135: registra a carta de correção.
	573: registra a carta de correção com uma mensagem diferente.
	Demais: a carta não foi efetivada. Mostra rejeição na tela.
	*/
								if ( FuncoesMDFe300.getcStat2().equals( "135" ) ) {
									Funcoes.mensagemTemp( "Carta de Correção registrada com sucesso!!", "Emissor CCe", 4 );
									bCCeEfetivada = true;
								}
								if ( FuncoesMDFe300.getcStat2().equals( "573" ) ) {
									Funcoes.mensagemTemp( "Carta de Correção registrada anteriormente!!", "Emissor CCe", 4 );
									bCCeEfetivada = true;
								}
								if ( !bCCeEfetivada ) { // Mostra mensagem de orientação do erro
									// The dialog receives the guidance text held by FuncoesMDFe300
									// after the send.
									DLOrientacaoRejeicao.mostra( this, con, "o evento", FuncoesMDFe300.getOrientacaoRejeicao() );
								}
							}
							else { // Se não houve retorno do lote. Erro de comunicação ou do XML enviado
								// When mostra returns false, a plain error naming the reply file
								// path is shown instead.
								if ( !DLOrientacaoRejeicao.mostra( this, con, "o evento", FuncoesMDFe300.getOrientacaoRejeicao() ) ) {
									Funcoes.mensagemErro( null, "Carta de Correção não efetivada!\n" + "Arquivo de retorno gravado em:\n" + arqRetEnvEventoAss );
								}
								bCCeEfetivada = false;
							}
						}
					}
					else {
						// Reached when ProcEmiNFE is not "0" or the code is not "58", so success
						// is reported without any XML.
						bCCeEfetivada = true;
					}
					if ( bCCeEfetivada ) {
						Funcoes.mensagemInforma( null, "Carta de Correção registrada com sucesso!" );
					}
				}
			}
			else {
				Funcoes.mensagemInforma( null, "MDFe está cancelado!!" );
			}
		} catch ( Exception e ) {
			// The exception text is shown, and the exception and Aplicativo.con go to mensagemErro
			// as well.
			Funcoes.mensagemErro( null, "Erro - Registrando Carta de Correção do Manifesto!\n" + e.toString(), true, Aplicativo.con, e );
			e.printStackTrace();
		}

		return bRet;
	}

	public void actionPerformed( ActionEvent evt ) {
		// Método ActionPerformed

		if ( evt.getSource() == btSair ) {
			dispose();
		}
		else if ( evt.getSource() == btGerar ) {
			// Values are read at click time, so the lookup must already have loaded the MDF-e for
			// the status and document code checks.
			gerarCarta( txtCodMDFe.getVlrInteger(), txtStatusMDFe.getVlrString() );
		}
	}

	/**
	 * super receives the connection before lcMDFe, which gets it only here, so lookups work only
	 * after this call.
	 */
	public void setConexao( Connection cn ) {

		// Seta a conexão

		super.setConexao( cn );

		// setando Conexão para os ListaCampos

		lcMDFe.setConexao( cn );
	}
}
