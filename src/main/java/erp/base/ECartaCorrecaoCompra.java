/*
 * Provides a window where the user picks a purchase by its code and registers a correction letter
 * event for its electronic invoice. The lcCompra lookup fills the read-only fields from the COMPRA
 * table once a code is entered. Pressing Gerar passes the loaded code and status to gerarCarta.
 * gerarCarta validates them, then builds, signs and sends the event XML through EmissorNFeNFCe400,
 * and reads the outcome from static values held by FuncoesNFe400. The connection given to
 * setConexao serves the lookup, and the inherited con is used by the emitter and the rejection
 * dialog.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.nfe.EmissorNFeNFCe400;
import erp.nfe.FuncoesNFe400;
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

public class ECartaCorrecaoCompra extends EFilho {

	// Variáveis Globais

	private static final long serialVersionUID = 1L;

	/**
	 * Main form panel; every label, input and the Gerar button is placed on it at fixed
	 * coordinates in the constructor.
	 */
	private JPanelPad pinCli = new JPanelPad( 350, 100 );

	private JPanelPad pnRod = new JPanelPad( JPanelPad.TP_JPANEL, new BorderLayout() );

	/**
	 * The only field the user types to choose a purchase; it drives the lcCompra lookup, and its
	 * integer value is what gerarCarta receives.
	 */
	private JTextFieldPad txtCodCompra = new JTextFieldPad( 4, 8, 0 );

	private JTextFieldPad txtDocCompra = new JTextFieldPad( 4, 8, 0 );

	private JTextFieldPad txtCodDocFisc = new JTextFieldPad( 0, 2, 0 );

	private JTextFieldPad txtSerie = new JTextFieldPad( 0, 8, 0 );

	/**
	 * Loaded by the lookup but not placed on the panel; gerarCarta reads it to refuse purchases
	 * whose indicator is "1".
	 */
	private JTextFieldPad txtIndEmitCompra = new JTextFieldPad( 0, 1, 0 );

	private JTextFieldPad txtVlrLiqCompra = new JTextFieldPad( 7, 15, 2 );

	/**
	 * Status handed to gerarCarta: "C" stops with a cancelled message, "N" lets the letter
	 * proceed, and any other value makes gerarCarta end without a message.
	 */
	private JTextFieldPad txtStatusNFe = new JTextFieldPad( 0, 1, 0 );

	private JTextFieldPad txtBloqCompra = new JTextFieldPad( 0, 1, 0 );

	/**
	 * Lot identifier and event sequence both start at 1 in the constructor and are passed as
	 * typed, as strings, to gerarXmlEnvCCe.
	 */
	private JTextFieldPad txtIDLote = new JTextFieldPad( 4, 2, 0 );

	private JTextFieldPad txtNumSeqEvento = new JTextFieldPad( 4, 2, 0 );

	private JTextAreaPad txaTxtCarta = new JTextAreaPad( 500 );

	private JButton btGerar = new JButton( "Gerar", Icone.novo( "btExecuta.gif" ) );

	boolean Shift = false;

	boolean Ctrl = false;

	// Outras Variáveis de Instância

	private ListaCampos lcCompra = new ListaCampos( this );

	public ECartaCorrecaoCompra() {

		super( false );

		setTitulo( "Carta de Correção" );
		setAtribos( 50, 50, 390, 340 );

		// Seta Bordas e Validação

		Funcoes.setBordReq( txtCodCompra );

		// Lookup-filled fields are made non-editable, so only the purchase code changes what is
		// shown.
		txtDocCompra.setAtivo( false );
		txtCodDocFisc.setAtivo( false );
		txtSerie.setAtivo( false );
		txtVlrLiqCompra.setAtivo( false );
		txtStatusNFe.setAtivo( false );

		// Campos referentes a compra

		lcCompra.add( new GuardaCampo( txtCodCompra, "CodCompra", "Cód.Compra", (byte) 1, null, false ) );
		lcCompra.add( new GuardaCampo( txtCodDocFisc, "CodDocFisc", "Cód.Doc.Fisc.", (byte) -3, null, false ) );
		lcCompra.add( new GuardaCampo( txtSerie, "Serie", "Série", (byte) -3, null, false ) );
		lcCompra.add( new GuardaCampo( txtDocCompra, "DocCompra", "NºDocto", (byte) -3, null, false ) );
		lcCompra.add( new GuardaCampo( txtBloqCompra, "BloqCompra", "Bloqueio", (byte) -3, false ) );
		lcCompra.add( new GuardaCampo( txtVlrLiqCompra, "VlrLiqCompra", "V. Liq.", (byte) -3, null, false ) );
		lcCompra.add( new GuardaCampo( txtStatusNFe, "StatusNFe", "Status NFe", (byte) -3, null, false ) );
		lcCompra.add( new GuardaCampo( txtIndEmitCompra, "IndEmitCompra", "Ind.Emit.", (byte) -3, null, false ) );
		// Builds the lookup query over COMPRA from the GuardaCampo entries added above, so every
		// field must be added before this call.
		lcCompra.montaSql( false, "COMPRA", "CP" );
		lcCompra.setReadOnly( true );
		// Ties the code field to lcCompra as a foreign key, so entering a code loads the purchase;
		// setReadOnly on the line above keeps the lookup from writing back.
		txtCodCompra.setTabelaExterna( lcCompra );
		txtCodCompra.setFK( true );
		txtCodCompra.setNomeCampo( "CodCompra" );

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

		pinCli.adic( new JLabelPad( "Nº Compra" ), 7, 0, 80, 20 );
		pinCli.adic( txtCodCompra, 7, 20, 80, 20 );

		pinCli.adic( new JLabelPad( "Série" ), 90, 0, 57, 20 );
		pinCli.adic( txtSerie, 90, 20, 57, 20 );

		pinCli.adic( new JLabelPad( "Nº Docto" ), 150, 0, 67, 20 );
		pinCli.adic( txtDocCompra, 150, 20, 67, 20 );

		pinCli.adic( new JLabelPad( "Valor" ), 220, 0, 97, 20 );
		pinCli.adic( txtVlrLiqCompra, 220, 20, 97, 20 );

		pinCli.adic( new JLabelPad( "Status NFe" ), 320, 0, 50, 20 );
		pinCli.adic( txtStatusNFe, 320, 20, 50, 20 );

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

		// Both buttons route to actionPerformed, which tells them apart by event source.
		btGerar.addActionListener( this );
	}

	/**
	 * Guard checks and a confirmation come first, then generation, signing and sending, each stage
	 * running only when the previous one succeeded. If generation or signing fails, this method
	 * shows no message of its own, and the flag stays false. Exceptions from any step end in the
	 * catch below.
	 */
	public boolean gerarCarta( int iCodCompra, String sStatus ) {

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
			// Refreshes the application-wide internet flag before any validation.
			Aplicativo.conexaointernet = Funcoes.verificaInternet(); // Verifica a conexão com a internet

			// Purchases whose issuer indicator is "1" are refused, and focus returns to the code
			// field so another can be chosen.
			if ( txtIndEmitCompra.getVlrString().equals( "1" ) ) {
				Funcoes.mensagemInforma( null, "Compra não é emissão própria!" );
				txtCodCompra.requestFocus();
				return false;
			}

			if ( iCodCompra == 0 ) {
				Funcoes.mensagemInforma( null, "Nenhuma Compra foi selecionada!" );
				txtCodCompra.requestFocus();
				return false;
			}

			if ( sStatus.equals( "C" ) ) {
				Funcoes.mensagemInforma( null, "Compra já foi cancelada!!" );
			}
			else if ( sStatus.equals( "N" ) ) {

				// Only a reply of 0 continues; any other answer ends the method without a message.
				if ( Funcoes.mensagemConfirma( null, "Deseja realmente registrar Carta de Correção para esta Compra?" ) == 0 ) {
					// The XML is built and sent only when ProcEmiNFE is "0" and the fiscal
					// document code is "55"; otherwise the else branch below marks the letter as
					// done, and the success box appears without any XML being produced.
					if ( Aplicativo.ProcEmiNFE.equals( "0" ) && txtCodDocFisc.getVlrString().equals( "55" ) ) {
						EmissorNFeNFCe400 emissorNFe = new EmissorNFeNFCe400( con );
						emissorNFe.setParametrosAplic();
						emissorNFe.setCodDocFisc( txtCodDocFisc.getVlrString() );
						// The returned value is the path of the generated event file, and null is
						// taken as a failed generation.
						arqEnvEvento = emissorNFe.gerarXmlEnvCCe( iCodCompra, "110110", txaTxtCarta.getVlrString(), "", "0", txtIDLote.getVlrString(), txtNumSeqEvento.getVlrString() );
						if ( arqEnvEvento == null ) {
							bGerarXmlEnv = false;
						}
						else {
							bGerarXmlEnv = true;
						}
						if ( bGerarXmlEnv ) {
							bAssinarXmlEnv = emissorNFe.assinarXMLEnvEvento( arqEnvEvento );
						}
						if ( bAssinarXmlEnv ) {
							// Both paths derive from the generated one: /x/EnvEventoNFe1.xml gives
							// the signed file /x/EnvEventoNFe1_Ass.xml and the reply file
							// /x/RetEnvEventoNFe1.xml, with replace changing every occurrence of
							// the text.
							arqEnvEventoAss = arqEnvEvento.replace( ".xml", "_Ass.xml" );
							arqRetEnvEventoAss = arqEnvEvento.replace( "/EnvEventoNFe", "/RetEnvEventoNFe" );
							// Runs before the send, so that what FuncoesNFe400 holds from an
							// earlier call is reset before getcStat and getcStat2 are read below.
							FuncoesNFe400.limpaRejeicao();
							bEnviarXmlEnv = emissorNFe.enviarXMLEnvEvento( arqEnvEventoAss, arqRetEnvEventoAss, "110110", "" );
						}
						if ( bEnviarXmlEnv ) { // Tratamento do XML de Retorno. Ou rejeitado pela SEFAZ ou retornou
												// número do protocolo.
							if ( FuncoesNFe400.getcStat().equals( "128" ) ) { // Houve retorno do lote
								// For a code that is not a rejection, the raw code and reason are
								// shown first; with 135 the user then also sees the temporary
								// message and the final success box.
								if ( !OrientacaoRejeicao.ehRejeicao( FuncoesNFe400.getcStat2() ) ) { // Se não é
																																			// rejeição
									Funcoes.mensagemInforma( null, "Retorno SEFAZ:" + "\n" + "Código: " + FuncoesNFe400.getcStat2() + "\nMotivo: " + FuncoesNFe400.getMotivo2() );
								}
	/*
	135: registra a carta de correção.
	573: registra a carta de correção com uma mensagem diferente.
	Demais: a carta não foi efetivada. Mostra rejeição na tela.
	*/
								if ( FuncoesNFe400.getcStat2().equals( "135" ) ) {
									Funcoes.mensagemTemp( "Carta de Correção registrada com sucesso!!", "Emissor CCe", 4 );
									bCCeEfetivada = true;
								}
								if ( FuncoesNFe400.getcStat2().equals( "573" ) ) {
									Funcoes.mensagemTemp( "Carta de Correção registrada anteriormente!!", "Emissor CCe", 4 );
									bCCeEfetivada = true;
								}
								// Any second-level code other than 135 or 573 leaves the flag
								// false and opens the rejection guidance dialog.
								if ( !bCCeEfetivada ) {
									DLOrientacaoRejeicao.mostra( this, con, "a carta de correção" );
								}
							}
							else { // Se não houve retorno do lote. Erro de comunicação ou do XML enviado
								// When mostra returns false, a plain error naming the reply file
								// path is shown instead.
								if ( !DLOrientacaoRejeicao.mostra( this, con, "a carta de correção" ) ) {
									Funcoes.mensagemErro( null, "Carta de Correção não efetivada!\n" + "Arquivo de retorno gravado em:\n" + arqRetEnvEventoAss );
								}
								bCCeEfetivada = false;
							}
						}
					}
					else {
						bCCeEfetivada = true;
					}
					// Reached both after a real send and after the skipped one from the else
					// branch, so the final success box appears in both cases.
					if ( bCCeEfetivada ) {
						Funcoes.mensagemInforma( null, "Carta de Correção registrada com sucesso!" );
					}
				}
			}
		} catch ( Exception e ) {
			// The exception text is shown, and the exception and Aplicativo.con are handed on to
			// mensagemErro as well.
			Funcoes.mensagemErro( null, "Erro - Registrando Carta de Correção da Compra!\n" + e.toString(), true, Aplicativo.con, e );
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
			// Values are read at click time, so the lookup must have loaded the purchase for the
			// status, indicator and document code checks to see it.
			gerarCarta( txtCodCompra.getVlrInteger(), txtStatusNFe.getVlrString() );
		}
	}

	/**
	 * super receives the connection first, then lcCompra, which has no other source for it, so
	 * code lookups work only after this call.
	 */
	public void setConexao( Connection cn ) {

		// Seta a conexão

		super.setConexao( cn );

		// setando Conexão para os ListaCampos

		lcCompra.setConexao( cn );

	}

}
