/*
 * Swing child window that loads a PEDIDO record by its code into read-only fields through lcPedido
 * and reopens it on Executar. actionPerformed hands the loaded values to the static reabrir, which
 * checks rights, order status and financial status, asks for confirmation and calls
 * FuncoesPedidos.abrirPedido. lcPedido is then reloaded. setConexao must give lcPedido its
 * connection before anything can load.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.funcoes.FuncoesPedidos;
import erp.telas.Aplicativo;
import erp.telas.EFilho;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.PreparedStatement;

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

public class EAbrePedido extends EFilho implements ActionListener, CarregaListener {

	private static final long serialVersionUID = 1L;

	private JPanelPad pinCli = new JPanelPad( 350, 100 );

	private JPanelPad pnRod = new JPanelPad( JPanelPad.TP_JPANEL, new BorderLayout() );

	private JTextFieldPad txtCodPed = new JTextFieldPad( 4, 10, 0 );

	private JTextFieldPad txtCodCli = new JTextFieldPad( 4, 8, 0 );

	private JTextFieldPad txtBloqPed = new JTextFieldPad( 0, 1, 0 );

	private JTextFieldPad txtVlrProdPed = new JTextFieldPad( 7, 15, 2 );

	private JTextFieldPad txtVlrLiqPed = new JTextFieldPad( 7, 15, 2 );

	private JTextFieldPad txtStatusPed = new JTextFieldPad( 0, 1, 0 );

	private JTextFieldPad txtStatusFin = new JTextFieldPad( 0, 1, 0 );

	private JButton btReabrir = new JButton( "Executar", Icone.novo( "btExecuta.gif" ) );

	private JButton btSair = new JButton( "Sair", Icone.novo( "btSair.gif" ) );

	/**
	 * Lookup over PEDIDO whose loaded values are the only source of the statuses reabrir checks.
	 */
	private ListaCampos lcPedido = new ListaCampos( this );

	public EAbrePedido() {

		super( false );
		setTitulo( "Reabrir o Pedido" );
		setAtribos( 50, 50, 380, 230 );

		Funcoes.setBordReq( txtCodPed );

		txtVlrLiqPed.setAtivo( false );
		txtStatusPed.setAtivo( false );
		txtBloqPed.setAtivo( false );

		lcPedido.add( new GuardaCampo( txtCodPed, "CodPed", "Cód.Venda", (byte) 1, true ) );
		lcPedido.add( new GuardaCampo( txtCodCli, "CodCli", "Cliente", (byte) -3, false ) );
		lcPedido.add( new GuardaCampo( txtBloqPed, "BloqPed", "Bloqueio", (byte) -3, false ) );
		lcPedido.add( new GuardaCampo( txtVlrProdPed, "VlrProdPed", "V. Prod.", (byte) -3, false ) );
		lcPedido.add( new GuardaCampo( txtVlrLiqPed, "VlrLiqPed", "V. Liq.", (byte) -3, false ) );
		lcPedido.add( new GuardaCampo( txtStatusPed, "StatusPed", "Status Ped.", (byte) -3, false ) );
		lcPedido.add( new GuardaCampo( txtStatusFin, "StatusFin", "Status Fin.", (byte) -3, false ) );
		lcPedido.montaSql( false, "PEDIDO", "VD" );
		lcPedido.setReadOnly( true );
		lcPedido.addCarregaListener( this );

		// Makes txtCodPed the key that drives lcPedido, so entering an order number loads the
		// other fields.
		txtCodPed.setTabelaExterna( lcPedido );
		txtCodPed.setFK( true );
		txtCodPed.setNomeCampo( "CodPed" );

		Container c = getContentPane();

		c.setLayout( new BorderLayout() );

		/********************
		 * ROIDAPÉ DA TELA. *
		 ********************/
		btSair.setPreferredSize( new Dimension( 100, 30 ) );
		pnRod.setPreferredSize( new Dimension( 350, 30 ) );
		pnRod.add( btSair, BorderLayout.EAST );

		/***********************
		 * MONTAGEM DA TELA    *
		 ***********************/

		c.add( pnRod, BorderLayout.SOUTH );
		c.add( pinCli, BorderLayout.CENTER );

		btReabrir.setToolTipText( "Executar abertura do Pedido." );

		pinCli.adic( new JLabelPad( "Cód.Pedido" ), 7, 0, 80, 20 );
		pinCli.adic( txtCodPed, 7, 20, 80, 20 );
		pinCli.adic( new JLabelPad( "Cód.Cliente" ), 90, 0, 67, 20 );
		pinCli.adic( txtCodCli, 90, 20, 67, 20 );
		pinCli.adic( new JLabelPad( "Vlr.Produtos" ), 160, 0, 100, 20 );
		pinCli.adic( txtVlrProdPed, 160, 20, 100, 20 );
		pinCli.adic( new JLabelPad( "Vlr.Liquido" ), 263, 0, 100, 20 );
		pinCli.adic( txtVlrLiqPed, 263, 20, 100, 20 );
		pinCli.adic( new JLabelPad( "STS Ped." ), 7, 40, 70, 20 );
		pinCli.adic( txtStatusPed, 7, 60, 70, 20 );
		pinCli.adic( new JLabelPad( "STS Fin." ), 80, 40, 70, 20 );
		pinCli.adic( txtStatusFin, 80, 60, 70, 20 );
		pinCli.adic( new JLabelPad( "Bloqueado" ), 153, 40, 70, 20 );
		pinCli.adic( txtBloqPed, 153, 60, 70, 20 );
		pinCli.adic( btReabrir, 7, 90, 120, 30 );

		/************
		 * EVENTOS. *
		 ************/

		btSair.addActionListener( this );
		btReabrir.addActionListener( this );

	}

	public void beforeCarrega( CarregaEvent ce ) {
		ce.getListaCampos();
	}

	public void afterCarrega( CarregaEvent ce ) {
		ce.getListaCampos();
	}

	/**
	 * Static, so it can be called with a connection and order values from outside this window. The
	 * checks run in order: rights, a nonzero code, a status that is not open, a financial status
	 * of exactly A, and a Yes in the dialog. The first failure shows its message and leaves the
	 * order unchanged.
	 */
	public static void reabrir( Connection con, int iCodPed, String sStatus, String sBloqPed, String sStatusFin ) {

		String sSQL = null;
		PreparedStatement ps = null;

		try {

			// The general manager flag or the reopen-order right is enough; with both false it
			// returns at once.
			if ( !Aplicativo.bPermicoesGeren && !Aplicativo.bPermiteReabrirPed ) {
				Funcoes.mensagemInforma( null, "Usuário não possue direitos para reabrir o Pedido!\nFavor solicitar a reabertura do Pedido para o usuário competente." );
				return;
			}

			// A code of 0 is treated as no order selected.
			if ( iCodPed != 0 ) {

				// A, an empty string and * all count as already open. For example, status A gives
				// the already-open message, while any other code goes on to the financial check. A
				// null status throws here and ends in the catch block.
				if ( !sStatus.equals( "A" ) && !sStatus.equals( "" ) && !sStatus.equals( "*" ) ) {
					// Unlike the OS check, which rejects only P and F, this needs the financial
					// status to be exactly A. For example, F asks the user to reopen financially
					// first, and A reaches the confirm dialog.
					if ( sStatusFin.equals( "A" ) ) {
						if ( Funcoes.mensagemConfirma( null, "Confirma a reabertura do Pedido?" ) == JOptionPane.YES_OPTION )
							FuncoesPedidos.abrirPedido( con, iCodPed );
					}
					else
						Funcoes.mensagemInforma( null, "Pedido já fechado financeiramente!\nÉ necessário abrir financeiramente primeiro!" );
				}
				else
					Funcoes.mensagemInforma( null, "Pedido já está aberto!" );
			}
			else
				Funcoes.mensagemInforma( null, "Nenhum Pedido foi selecionado!" );
		} catch ( Exception err ) {
			// Exceptions from the checks or from abrirPedido are shown to the user here instead of
			// reaching actionPerformed.
			Funcoes.mensagemErro( null, "Erro reabrindo Pedido!\n" + err.getMessage(), true, con, err );
		} finally {
			sBloqPed = null;
			sSQL = null;
			ps = null;
		}

	}

	public void actionPerformed( ActionEvent evt ) {
		if ( evt.getSource() == btSair )
			dispose();
		else if ( evt.getSource() == btReabrir ) {
			reabrir( con, txtCodPed.getVlrInteger(), txtStatusPed.getVlrString(), txtBloqPed.getVlrString(), txtStatusFin.getVlrString() );
			// Reloads after every attempt, refused or not, so STS Ped. and STS Fin. show the state
			// left by reabrir.
			lcPedido.carregaDados();
		}
	}

	/**
	 * Passes the connection to both the window and lcPedido; lookups through txtCodPed need the
	 * second one.
	 */
	public void setConexao( Connection cn ) {

		super.setConexao( cn );
		lcPedido.setConexao( cn );

	}

}
