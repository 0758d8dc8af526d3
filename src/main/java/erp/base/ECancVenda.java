/*
 * Screen for cancelling a sale. A sale code typed in the key field is looked up read-only through
 * lcVenda in table VENDA, limited to rows with TIPOVENDA='V'. The row's document and status fields
 * are copied into mostly disabled fields. Picking a reason fills the justification text. The
 * Cancelar button runs cancelar, which checks the input and, for documents 55 or 65 whose NFe
 * status is "N", generates, signs and sends a cancellation event XML and reads the return codes.
 * The sale is then updated through FuncoesVendas and reloaded. setConexao must run before exec or
 * any lookup, since lcVenda needs the connection.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.funcoes.FuncoesVendas;
import erp.nfe.EmissorNFeNFCe400;
import erp.nfe.FuncoesNFe400;
import erp.nfe.OrientacaoRejeicao;
import erp.telas.Aplicativo;
import erp.telas.EFilho;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.sql.Connection;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JScrollPane;

import org.freedom.bmps.Icone;
import org.freedom.componentes.GuardaCampo;
import org.freedom.componentes.JComboBoxPad;
import org.freedom.componentes.JLabelPad;
import org.freedom.componentes.JPanelPad;
import org.freedom.componentes.JTextAreaPad;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;

/**
 * Listens to its own buttons and to focus loss on the reason combo, which rewrites the
 * justification text.
 */
public class ECancVenda extends EFilho implements FocusListener {

  private static final long serialVersionUID = 1L;

  private JPanelPad pinCli = new JPanelPad( 350, 100 );

  private JPanelPad pnRod = new JPanelPad( JPanelPad.TP_JPANEL, new BorderLayout() );

  private JTextFieldPad txtCodVenda = new JTextFieldPad( 4, 8, 0 );

  private JTextFieldPad txtTipoVenda = new JTextFieldPad( 0, 1, 0 );
  
  private JTextFieldPad txtDocVenda = new JTextFieldPad( 4, 8, 0 );

  private JTextFieldPad txtCodDocFisc = new JTextFieldPad( 0, 2, 0 );

  private JTextFieldPad txtSerie = new JTextFieldPad( 0, 8, 0 );

  private JTextFieldPad txtVlrLiqVenda = new JTextFieldPad( 7, 15, 2 );

  private JTextFieldPad txtStatusVenda = new JTextFieldPad( 0, 2, 0 );
  
  /**
   * Never placed on the panel; filled by the lookup and read by cancelar to decide whether a
   * cancellation event is sent.
   */
  private JTextFieldPad txtStatusNFe = new JTextFieldPad( 0, 1, 0 );

  private JTextFieldPad txtBloqVenda = new JTextFieldPad( 0, 1, 0 );

  /**
   * cancelar refuses fewer than 15 characters here, and atribuirTexto overwrites whatever was
   * typed.
   */
  private JTextAreaPad txaTxtJustifica = new JTextAreaPad(500);

  /**
   * Built in the constructor, after its label and value vectors exist.
   */
  private JComboBoxPad cbTipoCancel = null;

  private JButton btCancelar = new JButton( "Cancelar", Icone.novo( "btCancelar.gif" ) );
  
  boolean Shift = false;

  boolean Ctrl = false;

  private ListaCampos lcVenda = new ListaCampos(this);

  public ECancVenda() {

    super(false);

    setTitulo("Cancelamento de Venda");

    setAtribos( 50, 50, 465, 350 );

    Funcoes.setBordReq(txtCodVenda);

    // These fields only display data loaded by lcVenda.
    txtDocVenda.setAtivo(false);
    txtCodDocFisc.setAtivo(false);
    txtSerie.setAtivo(false);
    txtVlrLiqVenda.setAtivo(false);
    txtStatusVenda.setAtivo(false);

    // CodVenda is the lookup key; the other entries copy columns of the found row into their
    // fields.
    lcVenda.add(new GuardaCampo(txtCodVenda,"CodVenda", "Cód.Venda", (byte) 1, null, false));
    lcVenda.add( new GuardaCampo( txtTipoVenda, "TipoVenda", "Tp.venda", (byte) -3, false ) );
    lcVenda.add(new GuardaCampo(txtCodDocFisc,"CodDocFisc", "Cód.Doc.fisc.", (byte) -3, null, false));
    lcVenda.add( new GuardaCampo( txtSerie, "Serie", "Série", (byte) -3, null, false ) );
    lcVenda.add( new GuardaCampo( txtDocVenda, "DocVenda", "NºDocto", (byte) -3, null, false ) );
    lcVenda.add(new GuardaCampo(txtBloqVenda,"BloqVenda", "Bloqueio", (byte) -3, false));    
    lcVenda.add( new GuardaCampo( txtVlrLiqVenda, "VlrLiqVenda", "Vlr.Liquido", (byte) -3, null, false ) );
    lcVenda.add( new GuardaCampo( txtStatusVenda, "StatusVenda", "Status", (byte) -3, null, false ) );
    lcVenda.add( new GuardaCampo( txtStatusNFe, "StatusNFe", "Status NFe", (byte) -3, null, false ) );
    // Codes of sales whose TIPOVENDA is not 'V' find no row.
    lcVenda.setWhereAdic( "TIPOVENDA='V'" );
    // Builds the query from the fields added above, so every add must come before this call.
    lcVenda.montaSql(false, "VENDA", "VD");
    // Nothing is written back through lcVenda; changes go through FuncoesVendas in cancelar.
    lcVenda.setReadOnly(true);
    // Binding the key field to lcVenda makes a typed code load its sale.
    txtCodVenda.setTabelaExterna(lcVenda);
    txtCodVenda.setFK(true);
    txtCodVenda.setNomeCampo("CodVenda");

    Container c = getContentPane();

    c.setLayout( new BorderLayout() );

    btSair.setPreferredSize( new Dimension( 100, 30 ) );

    pnRod.setPreferredSize(new Dimension(350, 30));

    pnRod.add(btSair,BorderLayout.EAST);

    c.add(pnRod,BorderLayout.SOUTH);

    c.add(pinCli,BorderLayout.CENTER);

    Vector<String> vLabsCtb3 = new Vector<String>();

    Vector<String> vValsCtb3 = new Vector<String>();

    // Label at index k pairs with value "k" in vValsCtb3, and atribuirTexto uses the same values,
    // so the three lists must stay aligned.
    vLabsCtb3.addElement("Erro de Digitação                  ");
    vLabsCtb3.addElement("Desistência de venda               ");
    vLabsCtb3.addElement("Troca ou Devolução de mercadorias  ");
    vLabsCtb3.addElement("Informações de impostos erradas    ");
    vLabsCtb3.addElement("Descrições de produtos incorretas  ");
    vLabsCtb3.addElement("Dados errados sobre o cliente      ");
    vLabsCtb3.addElement("Dados errados sobre o transportador");
    vLabsCtb3.addElement("Dados errados sobre o frete        ");
    vLabsCtb3.addElement("Dados errados sobre o peso         ");
    vLabsCtb3.addElement("Outro\u00a0motivo                       ");

    vValsCtb3.addElement( "0" );
    vValsCtb3.addElement( "1" );
    vValsCtb3.addElement( "2" );
    vValsCtb3.addElement( "3" );
    vValsCtb3.addElement( "4" );
    vValsCtb3.addElement( "5" );
    vValsCtb3.addElement( "6" );
    vValsCtb3.addElement( "7" );
    vValsCtb3.addElement( "8" );
    vValsCtb3.addElement( "9" );

    cbTipoCancel = new JComboBoxPad(vLabsCtb3, vValsCtb3, 0, 1, 0);

    btCancelar.setToolTipText( "Cancela Venda" );

    pinCli.adic( new JLabelPad( "Nº Venda" ), 7, 0, 80, 20 );
    pinCli.adic( txtCodVenda, 7, 20, 80, 20 );
    
    pinCli.adic( new JLabelPad( "Cód.Doc.fisc." ), 90, 0, 73, 20 );
    pinCli.adic( txtCodDocFisc, 90, 20, 73, 20 );
    
    pinCli.adic( new JLabelPad( "Série" ), 166, 0, 57, 20 );
    pinCli.adic( txtSerie, 166, 20, 57, 20 );
    
    pinCli.adic( new JLabelPad( "Nº Docto" ), 226, 0, 67, 20 );
    pinCli.adic( txtDocVenda, 226, 20, 67, 20 );
    
    pinCli.adic( new JLabelPad( "Vlr.Liquido" ), 296, 0, 97, 20 );
    pinCli.adic( txtVlrLiqVenda, 296, 20, 97, 20 );
    
    pinCli.adic( new JLabelPad( "Status" ), 396, 0, 50, 20 );
    pinCli.adic( txtStatusVenda, 396, 20, 50, 20 );

    pinCli.adic( new JLabelPad( "Motivos para cancelamento" ), 7, 40, 280, 20 );
    pinCli.adic( cbTipoCancel, 7, 60, 280, 20 );
    pinCli.adic( new JLabelPad( "Justificativa(Com mais de 15 caracteres)" ), 7, 80, 280, 20 );

    pinCli.adic(new JScrollPane(txaTxtJustifica), 5, 100, 441, 133);

    pinCli.adic( btCancelar, 7, 240, 130, 30 );
    
    btSair.setToolTipText( "Fecha a Tela (Shift + F4)" );    
    btSair.addKeyListener( this );

    cbTipoCancel.addFocusListener(this);
    btSair.addActionListener(this);
    btCancelar.addActionListener(this);

  }

  /**
   * Checks run in order and each failed check stops with a message; the fiscal chain below must
   * end with bNFeCancelada true before the database is touched.
   */
  public boolean cancelar(int iCodVenda, String sStatus)  {
	boolean bRet = false;
    boolean bGerarXmlEnv = false;
    boolean bAssinarXmlEnv = false;
    boolean bEnviarXmlEnv = false;
    boolean bNFeCancelada = false;
    String sSQL = "";
    String arqEnvEvento = "";
    String arqEnvEventoAss = "";
    String arqRetEnvEventoAss = "";
    try {
      // Example: reason 1 gives "Desistencia de venda", 20 characters, which passes; reason 9
      // leaves the text empty, so the user must type one.
      if (txaTxtJustifica.getVlrString().length() < 15) {
		Funcoes.mensagemInforma(null,"Justificativa precisa ter pelo menos 15 caracteres!");
		txaTxtJustifica.requestFocus();
		return false;
      }
      else if (iCodVenda == 0) {
        // A code of 0 means no sale is loaded.
        Funcoes.mensagemInforma(null,"Nenhuma Venda foi selecionada!");
        txtCodVenda.requestFocus();
		return false;
      }
      else if ((sStatus.substring(0,1).equals("C")) || (sStatus.substring(0,1).equals("X"))) {
        // substring(0,1) needs a non-empty status; an empty one throws and ends in the catch
        // block.
        Funcoes.mensagemInforma(null,"Venda já foi cancelada!!");
		return false;
      }
      else if ("VPD*".indexOf(sStatus.substring(0,1)) != -1) {
        // An answer of 0 is the confirmation.
        if (Funcoes.mensagemConfirma( null , "Deseja realmente cancelar esta Venda?" ) == 0) {
          // Code 65 always takes the electronic path, while code 55 takes it only when
          // Aplicativo.ProcEmiNFE is "0"; any other code is cancelled in the system only.
          if ( ( Aplicativo.ProcEmiNFE.equals("0") && txtCodDocFisc.getVlrString().equals("55")) 
              || txtCodDocFisc.getVlrString().equals("65")) {
            // With any other NFe status no event is sent and the user decides below.
            if (txtStatusNFe.getVlrString().equals("N")) {
	          EmissorNFeNFCe400 emissorNFe = new EmissorNFeNFCe400(this, txtCodDocFisc.getVlrString(), "V", "VD");
        	  emissorNFe.setParametrosAplic();
              // Event code 110111 with the justification; a null path means the XML was not
              // generated. Generate, sign and send each run only if the step before succeeded.
              arqEnvEvento =  emissorNFe.gerarXmlEnvEvento(iCodVenda, "110111", txaTxtJustifica.getVlrString(), "", "1", txtCodDocFisc.getVlrString(),true);
              if (arqEnvEvento==null) {
            	 bGerarXmlEnv = false;
              } else {
            	 bGerarXmlEnv = true;
              }
              if (bGerarXmlEnv) {
            	 bAssinarXmlEnv =  emissorNFe.assinarXMLEnvEvento(arqEnvEvento);
              }  
              if (bAssinarXmlEnv) {
            	 // Example: "dir/EnvEventoNFe/x.xml" becomes "dir/EnvEventoNFe/x_Ass.xml" for the
            	 // signed file and "dir/RetEnvEventoNFe/x.xml" for the return.
            	 arqEnvEventoAss = arqEnvEvento.replace(".xml", "_Ass.xml");
            	 arqRetEnvEventoAss = arqEnvEvento.replace("/EnvEventoNFe", "/RetEnvEventoNFe");
                 // Rejection data is cleared just before sending; the codes checked afterwards
                 // come from static FuncoesNFe400 getters, so this order matters.
                 FuncoesNFe400.limpaRejeicao();
                 bEnviarXmlEnv =  emissorNFe.enviarXMLEnvEvento(arqEnvEventoAss, arqRetEnvEventoAss, "110111", "");
              }
              if (bEnviarXmlEnv) {
            	// With outer code 128 the inner code cStat2 decides; any other outer code goes to
            	// the rejection handling in the else branch.
            	if (FuncoesNFe400.getcStat().equals("128")) {
		               	// Inner codes that OrientacaoRejeicao flags as rejections get no plain
		               	// message here.
		               	if (!OrientacaoRejeicao.ehRejeicao(FuncoesNFe400.getcStat2())) {
				          Funcoes.mensagemInforma(null,"Retorno SEFAZ:\n"+
				                        "Código: "+FuncoesNFe400.getcStat2()+"\n"+"Motivo: "+FuncoesNFe400.getMotivo2());
		               	}
		                // Codes 135 and 573 both count as cancelled and mark the NFe status "C".
		                if (FuncoesNFe400.getcStat2().equals("135")) {
		                   Funcoes.mensagemTemp("NF-e Cancelada com sucesso!!","Emissor NFe",4);
		                   FuncoesNFe400.setStatusNFe(txtCodVenda.getVlrInteger(),"C","1");
		    	           bNFeCancelada = true;
		                }
		                if (FuncoesNFe400.getcStat2().equals("573")) {
		                   Funcoes.mensagemTemp("NF-e Já Cancelada anteriormente!!","Emissor NFe",4);
		                   FuncoesNFe400.setStatusNFe(txtCodVenda.getVlrInteger(),"C","1");
		    	           bNFeCancelada = true;
		                }
		                // Any other inner code shows the rejection guidance and the sale is left
		                // unchanged.
		                if (!bNFeCancelada) {
		                  DLOrientacaoRejeicao.mostra(this, con, "o cancelamento");
		                }
            	}
          	    else {
                  //NFe não foi Cancelada, mostra o erro:
                  if (!DLOrientacaoRejeicao.mostra(this, con, "o cancelamento")) {
                    // Shown only when the guidance dialog returns false, pointing to the saved
                    // return file.
                    Funcoes.mensagemErro(null, "NFe não Cancelada!\nArquivo de retorno gravado em:\n"+arqRetEnvEventoAss);
                  }
                  bNFeCancelada = false;
          	    }
              }
    	     }
             else {
                // Here the sale can be cancelled in the system without any event being sent.
                if (Funcoes.mensagemConfirma( null , "NFe não foi Autorizada!!\nDeseja realmente cancelar esta Venda no sistema?" ) == 0) {
                      bNFeCancelada = true;
                }
            }
          }
          else {
            // Other document codes need no event.
            bNFeCancelada = true;
          }
          if (bNFeCancelada) {
        	// The sale is unblocked ("N") before the updates and blocked again ("S") at the end.
        	FuncoesVendas.bloqueioVenda(con,"N",iCodVenda);
        	FuncoesVendas.setCodSitDoc(con, iCodVenda, "02"); // Situação do documento
            FuncoesVendas.cancelarVenda(con,"V",iCodVenda,sStatus);
            FuncoesNFe400.setStatusNFe(iCodVenda,"C","1");
      	  //Bloqueio da Venda:
      	    FuncoesVendas.bloqueioVenda(con,"S",iCodVenda);
	        Funcoes.mensagemInforma( null , "Venda cancelada com sucesso!" );
            // Reloads so the screen shows the new status.
            lcVenda.carregaDados();
          }
        }
      }
    }
    catch (Exception e) {
      // Any exception from the lookup, the fiscal steps or the updates ends here, and the error is
      // reported with the application connection.
      Funcoes.mensagemErro( null , "Erro - Cancelando Venda!\n" + e.toString(), true, Aplicativo.con, e );
      e.printStackTrace();
    }
    return bRet;
  }

  /**
   * Maps the combo value to a fixed unaccented text; each fixed text has at least 17 characters,
   * so it passes the 15-character check in cancelar. Value 9 clears the area instead.
   */
  public void atribuirTexto() {
    if (cbTipoCancel.getVlrString().equals("0")) {
      txaTxtJustifica.setVlrString("Erro de Digitacao");
    }
    else if (cbTipoCancel.getVlrString().equals("1")) {
      txaTxtJustifica.setVlrString("Desistencia de venda");
    }
    else if (cbTipoCancel.getVlrString().equals("2")) {
      txaTxtJustifica.setVlrString("Troca ou Devolucao de mercadorias");
    }
    else if (cbTipoCancel.getVlrString().equals("3")) {
      txaTxtJustifica.setVlrString("Informacoes de impostos erradas");
    }
    else if (cbTipoCancel.getVlrString().equals("4")) {
      txaTxtJustifica.setVlrString("Descricoes de produtos incorretas");
    }
    else if (cbTipoCancel.getVlrString().equals("5")) {
      txaTxtJustifica.setVlrString("Dados errados sobre o cliente");
    }
    else if (cbTipoCancel.getVlrString().equals("6")) {
      txaTxtJustifica.setVlrString("Dados errados sobre o transportador");
    }
    else if (cbTipoCancel.getVlrString().equals("7")) {
      txaTxtJustifica.setVlrString("Dados errados sobre o frete");
    }
    else if (cbTipoCancel.getVlrString().equals("8")) {
      txaTxtJustifica.setVlrString("Dados errados sobre o peso");
    }
    else if (cbTipoCancel.getVlrString().equals("9")) {
      txaTxtJustifica.setVlrString("");
    }
  }

  /**
   * Preloads the given sale, as if its code had been typed.
   */
  public void exec( int iCodVenda ) {

    txtCodVenda.setVlrInteger( iCodVenda );

    lcVenda.carregaDados();

  }

  @Override
  public void setConexao(Connection cn) {
	  // lcVenda keeps its own connection, so it must receive the same one here.
	  super.setConexao(cn);
	  lcVenda.setConexao( cn );
  }

  @Override
  public void actionPerformed(ActionEvent evt) {
    if (evt.getSource()== btSair) {
      dispose();
    }
    else if (evt.getSource()== btCancelar) {
       // Passes the loaded code and status; the result of cancelar is not used here.
       cancelar(txtCodVenda.getVlrInteger(),txtStatusVenda.getVlrString());
    }
  }

  @Override
  public void focusGained(FocusEvent e) {
  }

  @Override
  public void focusLost(FocusEvent fevt) {
    // Only focus loss on the combo rewrites the justification, so a reason picked by mouse applies
    // once focus leaves it.
    if (fevt.getSource()==cbTipoCancel) {
      atribuirTexto();
    }
  }

}
