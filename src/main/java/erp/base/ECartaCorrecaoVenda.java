/*
 * A Swing screen looks up a sale of type 'V' by code, shows its series, document number, net value
 * and NFe status read-only, and takes the text of a correction letter (Carta de Correção).
 * Pressing Gerar passes the loaded code and NFe status to gerarCarta. When Aplicativo.ProcEmiNFE
 * is "0" and the fiscal document code is "55", gerarCarta builds, signs and sends a "110110" event
 * through EmissorNFeNFCe400, then reads the status codes that FuncoesNFe400 holds. The lookup
 * lcVenda fills the fields, so setConexao must run before exec or any lookup.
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
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;

import org.freedom.bmps.Icone;
import org.freedom.componentes.GuardaCampo;
import org.freedom.componentes.JLabelPad;
import org.freedom.componentes.JPanelPad;
import org.freedom.componentes.JTextAreaPad;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;

public class ECartaCorrecaoVenda extends EFilho {
	
 private static final long serialVersionUID = 1L;
	 
 private JPanelPad pinCli = new JPanelPad(350, 100);
 
 private JPanelPad pnRod = new JPanelPad( JPanelPad.TP_JPANEL, new BorderLayout() );
 
 /**
  * Sale code typed by the user, and the foreign key that drives lcVenda; every other sale field is
  * filled from the row it selects.
  */
 private JTextFieldPad txtCodVenda = new JTextFieldPad(4, 8, 0);
 
 private JTextFieldPad txtTipoVenda = new JTextFieldPad( 0, 1, 0 );
 
 private JTextFieldPad txtDocVenda = new JTextFieldPad(4, 8, 0);
 
 private JTextFieldPad txtCodDocFisc = new JTextFieldPad( 0, 2, 0 );
 
 private JTextFieldPad txtSerie = new JTextFieldPad( 0, 8, 0 );
 
 private JTextFieldPad txtVlrLiqVenda = new JTextFieldPad(7, 15, 2);
 
 /**
  * Its value becomes the status argument of gerarCarta, where only "N" leads to sending and "C"
  * only warns.
  */
 private JTextFieldPad txtStatusNFe = new JTextFieldPad( 0, 1, 0 );
 
 private JTextFieldPad txtBloqVenda = new JTextFieldPad( 0, 1, 0 );
 
 /**
  * The lot ID and event sequence number both start at 1 and are passed as strings to
  * gerarXmlEnvCCe.
  */
 private JTextFieldPad txtIDLote = new JTextFieldPad(4, 2, 0);
 
 private JTextFieldPad txtNumSeqEvento = new JTextFieldPad(4, 2, 0);
 
 private JTextAreaPad txaTxtCarta = new JTextAreaPad( 500 );
 
 private JButton btGerar = new JButton( "Gerar", Icone.novo("btExecuta.gif") );
 
 boolean Shift = false;
 boolean Ctrl = false;
 
 private ListaCampos lcVenda = new ListaCampos( this );
 
 public ECartaCorrecaoVenda() {
	  
  super( false );
  
  setTitulo( "Carta de Corre\u00e7\u00e3o" );
  
  setAtribos( 50, 50, 390, 340 );
 
  Funcoes.setBordReq(txtCodVenda);
  
  txtDocVenda.setAtivo( false );
  txtCodDocFisc.setAtivo( false );
  txtSerie.setAtivo( false );
  txtVlrLiqVenda.setAtivo( false );
  txtStatusNFe.setAtivo( false );
  
  lcVenda.add( new GuardaCampo( txtCodVenda, "CodVenda", "C\u00f3d.Venda", (byte) 1, null, false ) );
  lcVenda.add( new GuardaCampo( txtTipoVenda, "TipoVenda", "Tp.venda", (byte) -3, false ) );
  lcVenda.add( new GuardaCampo(txtCodDocFisc,"CodDocFisc","C\u00f3d.Doc.Fisc.",(byte) -3,null,false));
  lcVenda.add( new GuardaCampo(txtSerie,"Serie","S\u00e9rie",(byte) -3,null,false));
  lcVenda.add( new GuardaCampo( txtDocVenda, "DocVenda", "N\u00baDocto", (byte) -3, null, false ) );
  lcVenda.add( new GuardaCampo(txtBloqVenda,"BloqVenda","Bloqueio",(byte) -3,false));
  lcVenda.add( new GuardaCampo( txtVlrLiqVenda, "VlrLiqVenda", "V. Liq.", (byte) -3, null, false ) );    
  lcVenda.add( new GuardaCampo(txtStatusNFe,"StatusNFe","Status NFe",(byte) -3,null,false));
  // Restricts the lookup to rows with TIPOVENDA='V', so a code of another sale type loads nothing.
  lcVenda.setWhereAdic("TIPOVENDA='V'");
  lcVenda.montaSql( false, "VENDA", "VD" );
  lcVenda.setReadOnly( true );
  txtCodVenda.setTabelaExterna( lcVenda );
  txtCodVenda.setFK( true );
  txtCodVenda.setNomeCampo( "CodVenda" );
  
  Container c = getContentPane();
  c.setLayout( new BorderLayout() );
  
  btSair.setPreferredSize( new Dimension( 100, 30 ) );
  pnRod.setPreferredSize( new Dimension( 350, 30 ) );
  
  pnRod.add( btSair, BorderLayout.EAST );
  
  c.add( pnRod, BorderLayout.SOUTH );
  c.add( pinCli, BorderLayout.CENTER );
  
  btGerar.setToolTipText( "Gerar Carta de Corre\u00e7\u00e3o." );
    
  pinCli.adic( new JLabelPad( "N\u00ba Venda" ), 7, 0, 80, 20 );
  pinCli.adic( txtCodVenda, 7, 20, 80, 20 );
          
  pinCli.adic( new JLabelPad( "S\u00e9rie" ), 90, 0, 57, 20 );
  pinCli.adic( txtSerie, 90, 20, 57, 20 );
  
  pinCli.adic( new JLabelPad( "N\u00ba Docto" ), 150, 0, 67, 20 );
  pinCli.adic( txtDocVenda, 150, 20, 67, 20 );
  
  pinCli.adic( new JLabelPad( "Valor" ), 220, 0, 97, 20 );
  pinCli.adic( txtVlrLiqVenda, 220, 20, 97, 20 );
  
  pinCli.adic( new JLabelPad( "Status NFe" ), 320, 0, 50, 20 );
  pinCli.adic( txtStatusNFe, 320, 20, 50, 20 );
  
  /* Identificador de controle do lote de envio do evento. */
  
  pinCli.adic( new JLabelPad( "ID Lote" ), 7, 40, 80, 20 );
  pinCli.adic( txtIDLote, 7, 60, 80, 20 );
  txtIDLote.setVlrInteger( 1 );
  
  /* Número sequencial do evento para o mesmo tipo de evento. */
  
  pinCli.adic( new JLabelPad( "N\u00ba Seq.Evento" ), 90, 40, 80, 20 );
  pinCli.adic( txtNumSeqEvento, 90, 60, 80, 20 );
  txtNumSeqEvento.setVlrInteger( 1 );
  pinCli.adic( new JLabelPad( "Texto da Carta de Corre\u00e7\u00e3o" ), 7, 80, 280, 20 );
  pinCli.adic( new JScrollPane( txaTxtCarta ), 5, 100, 365, 133 );
  pinCli.adic( btGerar, 7, 240, 130, 30 );
  
  btSair.setToolTipText( "Fecha a Tela (Shift + F4)" );
  
  btSair.addKeyListener( this );
  btSair.addActionListener( this );
  btGerar.addActionListener( this );
  
 }
 
 /**
  * Runs the steps generate, sign, send and interpret, and each step runs only if the one before
  * succeeded. A failure at generate, sign or send shows no success message here.
  */
 public boolean gerarCarta( int iCodVenda, String sStatus ) {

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

   // Zero means no sale was typed or loaded, so nothing is attempted.
   if ( iCodVenda == 0 ) {
    Funcoes.mensagemInforma( null, "Nenhuma Venda foi selecionada!" );
    txtCodVenda.requestFocus();
    return false;

   }

   // A status other than "C" or "N", or declining the confirmation, ends the method with no
   // message.
   if ( sStatus.equals( "C" ) ) {
    Funcoes.mensagemInforma( null, "Venda est\u00e1 cancelada!!" );
   }
   else if ( sStatus.equals( "N" ) && Funcoes.mensagemConfirma( null, "Deseja realmente registrar Carta de Corre\u00e7\u00e3o para esta Venda?" ) == JOptionPane.OK_OPTION ) {
	   
	// Só envia o evento quando ProcEmiNFE é "0" e o documento fiscal é o modelo 55
    if ( (Aplicativo.ProcEmiNFE.equals( "0" )) && (txtCodDocFisc.getVlrString().equals( "55" )) ) {
    	    	
    	// The emitter uses the screen's own connection, set through setConexao.
    	EmissorNFeNFCe400 emissorNFe = new EmissorNFeNFCe400( con );
    	emissorNFe.setParametrosAplic();
    	emissorNFe.setCodDocFisc( txtCodDocFisc.getVlrString() );
		emissorNFe.setNivelMensagens( 1 );
				
	 	arqEnvEvento = emissorNFe.gerarXmlEnvCCe(iCodVenda, "110110", txaTxtCarta.getVlrString(),
	 			                                  "", "1", txtIDLote.getVlrString(), txtNumSeqEvento.getVlrString() );
	 	
	 	// A null path means XML generation failed, which blocks signing and sending.
	 	bGerarXmlEnv = arqEnvEvento == null ? false : true;
    	
	 	if (bGerarXmlEnv) {
			bAssinarXmlEnv = emissorNFe.assinarXMLEnvEvento( arqEnvEvento );
		} 	     	
	
    	if (bAssinarXmlEnv) {
			// Both names derive from the generated path, e.g. "/x/EnvEventoNFe/9.xml" gives
			// "/x/EnvEventoNFe/9_Ass.xml" to send and "/x/RetEnvEventoNFe/9.xml" for the return
			// file. String.replace changes every occurrence, not only the first.
			arqEnvEventoAss = arqEnvEvento.replace(".xml","_Ass.xml");
		    arqRetEnvEventoAss = arqEnvEvento.replace("/EnvEventoNFe","/RetEnvEventoNFe");
		    FuncoesNFe400.limpaRejeicao();
		    // Envia o arquivo assinado e grava o arquivo de retorno da SEFAZ
			bEnviarXmlEnv = emissorNFe.enviarXMLEnvEvento( arqEnvEventoAss, arqRetEnvEventoAss, "110110", "" );			
		}		

    	if (bEnviarXmlEnv) {
			// "128" is the status of the whole lot; the event's own result is in cStat2.
			if (FuncoesNFe400.getcStat().equals("128")) {
			  // The SEFAZ code and reason are shown only when cStat2 is not classed as a
			  // rejection.
			  if (!OrientacaoRejeicao.ehRejeicao( FuncoesNFe400.getcStat2() )) {
			    Funcoes.mensagemInforma(null, "Retorno SEFAZ:\n"+
                                "C\u00f3digo: " + FuncoesNFe400.getcStat2() + "\n" +
                                "Motivo: " + FuncoesNFe400.getMotivo2());
		      }			  					
				// Going by the messages shown, "135" means registered now and "573" means
				// registered before; both count as done.
				if (FuncoesNFe400.getcStat2().equals("135")) {
					Funcoes.mensagemTemp("Carta de Corre\u00e7\u00e3o registrada com sucesso!!", "Emissor CCe", 4);
					bCCeEfetivada = true;
				}
				if (FuncoesNFe400.getcStat2().equals("573")) {
					Funcoes.mensagemTemp("Carta de Corre\u00e7\u00e3o registrada anteriormente!!", "Emissor CCe", 4);
					bCCeEfetivada = true;
				}
				
				// Any other event status opens the rejection guidance dialog.
				if (!bCCeEfetivada) {
				  DLOrientacaoRejeicao.mostra(this, con, "a carta de corre\u00e7\u00e3o");
				}
			} else {

				// If the lot status is not "128", the guidance dialog is shown; when it returns
				// false, an error also points to the saved return file.
				if (!DLOrientacaoRejeicao.mostra(this, con, "a carta de corre\u00e7\u00e3o")) {
					Funcoes.mensagemErro( null,
							"Carta de Corre\u00e7\u00e3o n\u00e3o efetivada!\n" + "Arquivo de retorno gravado em:\n" + arqRetEnvEventoAss );
				}

				bCCeEfetivada = false;
			}
		}
		
    } else {
    	// Without NFe emission in this mode, or for a document other than model 55, nothing is
    	// sent and the letter counts as registered, so the success message still appears.
    	bCCeEfetivada = true;
    }
	
	if (bCCeEfetivada) {
	  Funcoes.mensagemInforma( null, "Carta de Corre\u00e7\u00e3o registrada com sucesso!" );
    }
   }
   
  }
  catch ( Exception e ) {
   // Any exception along the way, including a null status string, is reported through
   // Aplicativo.con rather than the screen's connection.
   Funcoes.mensagemErro( null, "Erro - Registrando Carta de Corre\u00e7\u00e3o da Venda!\n" + e.toString(), true, Aplicativo.con, e );
   e.printStackTrace();
  }
  return bRet;
 }
 
 /**
  * Lets a caller preload a sale: setting the code and calling carregaDados fills the lookup fields
  * before the user types the text.
  */
 public void exec( int iCodVenda ) {
  txtCodVenda.setVlrInteger( iCodVenda );
  lcVenda.carregaDados();
  txaTxtCarta.requestFocus();
  
 }
 
 @Override
 public void actionPerformed( ActionEvent evt ) {

  // Sair closes the screen; Gerar uses whatever code and NFe status are on screen at that moment.
  if ( evt.getSource() == btSair ) {
   dispose();
  }
  else if ( evt.getSource() == btGerar ) {
   gerarCarta( txtCodVenda.getVlrInteger(), txtStatusNFe.getVlrString() );
  }
 }
 
 /**
  * The lookup needs the same connection as the screen, or lcVenda cannot query VENDA.
  */
 @Override
 public void setConexao( Connection cn ) {

  super.setConexao( cn );
  lcVenda.setConexao( cn );
 }
}
