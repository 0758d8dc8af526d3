/*
 * A Swing child window copies an existing order. The user enters an order code in txtCodPed, and
 * lcPedido looks up that order into the read-only fields beside it. Executar confirms the copy and
 * passes the code to FuncoesPedidos.sincronizaPedido, using the window's connection for both
 * connection arguments. A positive result is written to the destination field, and the window
 * offers to open EPedidoSimpl on the new order. setConexao must run before any lookup or copy,
 * because it is what gives lcPedido its connection.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.funcoes.FuncoesPedidos;
import erp.telas.EFilho;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;

import javax.swing.JButton;
import javax.swing.JOptionPane;

import org.freedom.acao.CarregaEvent;
import org.freedom.acao.CarregaListener;
import org.freedom.bmps.Icone;
import org.freedom.componentes.GuardaCampo;
import org.freedom.componentes.JLabelPad;
import org.freedom.componentes.JPanelPad;
import org.freedom.componentes.JTextFieldFK;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;

public class ECopiaPedido extends EFilho implements ActionListener, CarregaListener {
	
	private static final long serialVersionUID = 1L;
	private JPanelPad pinDocto = new JPanelPad( 350, 100 );
	private JPanelPad pnRod = new JPanelPad( JPanelPad.TP_JPANEL , new BorderLayout() );
	private JTextFieldPad txtCodPed = new JTextFieldPad( 4, 8, 0 );
	/**
	 * Disabled field that only copiar fills, with the code returned for the new order.
	 */
	private JTextFieldPad txtCodPedDest = new JTextFieldPad( 4, 8, 0 );
	private JTextFieldFK txtCodCli = new JTextFieldFK( 4, 8, 0 );
	private JTextFieldFK txtBloqPed = new JTextFieldFK( 0, 1, 0 );
	private JTextFieldFK txtVlrLiqPed = new JTextFieldFK( 7, 15, 2 );
	private JTextFieldFK txtStatusPed = new JTextFieldFK( 0, 2, 0 );
	private JTextFieldFK txtDtEmitPed = new JTextFieldFK( 1, 10, 0 );
	private JButton btCopiar = new JButton( "Executar", Icone.novo("btExecuta.gif"));
	private JButton btSair = new JButton( "Sair", Icone.novo("btSair.gif"));
	/**
	 * Read-only lookup of the source order, bound to txtCodPed as its foreign-key table.
	 */
	private ListaCampos lcPedido = new ListaCampos( this );

	public ECopiaPedido() {
		
		super( false );
		setTitulo( "Cópia de Pedido" );
		setAtribos( 50, 50, 470, 210 );
		
		Funcoes.setBordReq( txtCodPed );
		
		txtVlrLiqPed.setAtivo( false );
		txtStatusPed.setAtivo( false );
		txtBloqPed.setAtivo( false );
		txtDtEmitPed.setAtivo( false );
		txtCodCli.setAtivo( false );

		lcPedido.add( new GuardaCampo( txtCodPed, "CodPed", "Cód.Pedido", (byte) 1, false ) );
		lcPedido.add( new GuardaCampo( txtDtEmitPed, "DtEmitPed", "Dt.Emissão", (byte) -3, false ) );
		lcPedido.add( new GuardaCampo( txtCodCli, "CodCli", "Cód.Cliente", (byte) -3, false ) );
		lcPedido.add( new GuardaCampo( txtBloqPed, "BloqPed", "Bloqueio", (byte) -3, false ) );
		lcPedido.add( new GuardaCampo( txtVlrLiqPed, "VlrLiqPed", "V. Liq.", (byte) -3, false ) );
		lcPedido.add( new GuardaCampo( txtStatusPed, "StatusPed", "Status", (byte) -3, false ) );
		// Called after all six fields are registered on lcPedido.
		lcPedido.montaSql( false, "PEDIDO", "VD" );
		lcPedido.setReadOnly( true );
		lcPedido.addCarregaListener( this );
		
		// Ties the code field to lcPedido, so the value typed there is the key the lookup loads.
		txtCodPed.setTabelaExterna( lcPedido );
		txtCodPed.setFK( true );
		txtCodPed.setNomeCampo( "CodPed" );
		
		Container c = getContentPane();
		c.setLayout( new BorderLayout() );

		btSair.setPreferredSize( new Dimension( 100, 30 ) );
		
		pnRod.setPreferredSize( new Dimension( 350, 30 ) );
		pnRod.add( btSair, BorderLayout.EAST );
		
		c.add( pnRod, BorderLayout.SOUTH );
		c.add( pinDocto, BorderLayout.CENTER );
		
		btCopiar.setToolTipText( "Copiar Pedido" );

		pinDocto.adic( new JLabelPad( "Cód.Pedido" ), 7, 0, 100, 20 );
		pinDocto.adic( txtCodPed, 7, 20, 100, 20 );
		
		pinDocto.adic( new JLabelPad( "Dt.Emissão" ), 110, 0, 80, 20 );
		pinDocto.adic( txtDtEmitPed, 110, 20, 80, 20 );
		
		pinDocto.adic( new JLabelPad( "Cód.Cliente" ), 193, 0, 80, 20 );
		pinDocto.adic( txtCodCli, 193, 20, 80, 20 );

		pinDocto.adic( new JLabelPad( "Status" ), 276, 0, 80, 20 );
		pinDocto.adic( txtStatusPed, 276, 20, 80, 20 );

		pinDocto.adic( new JLabelPad( "Vlr. Líquido" ), 359, 0, 100, 20 );		
		pinDocto.adic( txtVlrLiqPed, 359, 20, 100, 20 );
		
		pinDocto.adic( new JLabelPad( "Novo Pedido Dest." ), 7, 45, 120, 20 );
		pinDocto.adic( txtCodPedDest, 7, 65, 120, 20 );
		txtCodPedDest.setAtivo( false );
		
		pinDocto.adic( btCopiar, 7, 100, 120, 30 );
		
		btSair.addActionListener( this );
		btCopiar.addActionListener( this );

	}
	
	/**
	 * Lets a caller open the window on a given order. A code of zero or less leaves whatever is
	 * already in txtCodPed, but carregaDados still runs with it.
	 */
	public void exec( int iCodPed ) {

		if(iCodPed>0) {			
			txtCodPed.setVlrInteger( new Integer( iCodPed ) );
		}
		lcPedido.carregaDados();	

	}

	public void beforeCarrega( CarregaEvent cevt ) {
	}

	public void afterCarrega( CarregaEvent cevt ) {		
	}

	// Método acionado pelo clique no botão Copiar
	public void copiar() {
		
		int iCodPed = 0;
		// A zero code means no order is chosen: the user is told, focus returns to the field, and
		// nothing is copied.
		iCodPed = txtCodPed.getVlrInteger().intValue();
		
		if(iCodPed==0) {
			Funcoes.mensagemInforma( this, "Nenhum Pedido foi selecionado!" );
			txtCodPed.requestFocus();
			return;
		}
		
		if(Funcoes.mensagemConfirma( this, "Deseja realmente copiar este Pedido?" )==JOptionPane.NO_OPTION)
			return;

		// The same connection is passed as both arguments, so the copy is made within the one
		// database this window is connected to.
		int novoCod = FuncoesPedidos.sincronizaPedido( con, con, iCodPed );

		// A result of zero or less leaves the destination field empty and shows no message.
		if(novoCod>0) {
			txtCodPedDest.setVlrInteger( novoCod );
			if(Funcoes.mensagemConfirma( null, "Novo Pedido criado com sucesso! Cód: " + novoCod + "\nDeseja carregar a tela de Pedidos agora?" )==JOptionPane.YES_OPTION) {				
				EPedidoSimpl tela = new EPedidoSimpl();
				// The new screen is created through fPrim before exec loads the new order into it.
				fPrim.criatela( "Pedido", tela, con );
				tela.exec( novoCod );
			}
		}

	}

	/**
	 * Routes both buttons by comparing the event source: Sair closes the window and Executar runs
	 * copiar.
	 */
	public void actionPerformed( ActionEvent evt ) {
	
		if(evt.getSource()==btSair) {
			dispose();
		}
		else if(evt.getSource()==btCopiar) {
			copiar();
		}
	
	}
	
	/**
	 * Passes the connection on to lcPedido as well, so the lookup and the copy use the same
	 * database.
	 */
	public void setConexao( Connection cn ) {
		
		super.setConexao( cn );
		lcPedido.setConexao( cn );
	
	}

}
