/*
 * Swing child window that lets the user pick an OS by its code, shows its client, values, status,
 * financial status and block flag loaded from ORDSERVICO through lcOS, and reopens it on Executar.
 * actionPerformed passes the loaded field values to the static reabrir, which checks rights and
 * statuses, asks for confirmation and calls FuncoesOrdServicos.abrirOS. lcOS is then reloaded so
 * the screen shows the result. setConexao must give lcOS its connection before any OS can be
 * loaded.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.funcoes.FuncoesOrdServicos;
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

public class EAbreOS extends EFilho implements ActionListener, CarregaListener {

	private static final long serialVersionUID = 1L;

	private JPanelPad pinCli = new JPanelPad( 350, 100 );

	private JPanelPad pnRod = new JPanelPad( JPanelPad.TP_JPANEL, new BorderLayout() );

	private JTextFieldPad txtCodOS = new JTextFieldPad( 4, 10, 0 );

	private JTextFieldPad txtCodCli = new JTextFieldPad( 4, 8, 0 );

	private JTextFieldPad txtBloqOS = new JTextFieldPad( 0, 1, 0 );

	private JTextFieldPad txtVlrProdOS = new JTextFieldPad( 7, 15, 2 );

	private JTextFieldPad txtVlrLiqOS = new JTextFieldPad( 7, 15, 2 );

	private JTextFieldPad txtStatusOS = new JTextFieldPad( 0, 2, 0 );

	private JTextFieldPad txtStatusFin = new JTextFieldPad( 0, 1, 0 );

	private JButton btReabrir = new JButton( "Executar", Icone.novo( "btExecuta.gif" ) );

	private JButton btSair = new JButton( "Sair", Icone.novo( "btSair.gif" ) );

	/**
	 * Lookup over ORDSERVICO that fills the text fields from the OS chosen in txtCodOS; the
	 * statuses reabrir checks come from here, not from typing.
	 */
	private ListaCampos lcOS = new ListaCampos( this );

	public EAbreOS() {

		super( false );
		setTitulo( "Reabrir o OS" );
		setAtribos( 50, 50, 380, 230 );

		Funcoes.setBordReq( txtCodOS );

		txtVlrLiqOS.setAtivo( false );
		txtStatusOS.setAtivo( false );
		txtBloqOS.setAtivo( false );

		lcOS.add( new GuardaCampo( txtCodOS, "CodOS", "Cód.Venda", (byte) 1, true ) );
		lcOS.add( new GuardaCampo( txtCodCli, "CodCli", "Cliente", (byte) -3, false ) );
		lcOS.add( new GuardaCampo( txtBloqOS, "BloqOS", "Bloqueio", (byte) -3, false ) );
		lcOS.add( new GuardaCampo( txtVlrProdOS, "VlrProdOS", "V. Prod.", (byte) -3, false ) );
		lcOS.add( new GuardaCampo( txtVlrLiqOS, "VlrLiqOS", "V. Liq.", (byte) -3, false ) );
		lcOS.add( new GuardaCampo( txtStatusOS, "StatusOS", "Status OS.", (byte) -3, false ) );
		lcOS.add( new GuardaCampo( txtStatusFin, "StatusFin", "Status Fin.", (byte) -3, false ) );
		lcOS.montaSql( false, "ORDSERVICO", "VD" );
		lcOS.setReadOnly( true );
		lcOS.addCarregaListener( this );

		// Makes txtCodOS the key that drives lcOS, so entering an OS number is what loads the
		// read-only fields below.
		txtCodOS.setTabelaExterna( lcOS );
		txtCodOS.setFK( true );
		txtCodOS.setNomeCampo( "CodOS" );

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

		btReabrir.setToolTipText( "Executar abertura da OS." );

		pinCli.adic( new JLabelPad( "Cód.OS" ), 7, 0, 80, 20 );
		pinCli.adic( txtCodOS, 7, 20, 80, 20 );
		pinCli.adic( new JLabelPad( "Cód.Cliente" ), 90, 0, 67, 20 );
		pinCli.adic( txtCodCli, 90, 20, 67, 20 );
		pinCli.adic( new JLabelPad( "Vlr.Produtos" ), 160, 0, 100, 20 );
		pinCli.adic( txtVlrProdOS, 160, 20, 100, 20 );
		pinCli.adic( new JLabelPad( "Vlr.Liquido" ), 263, 0, 100, 20 );
		pinCli.adic( txtVlrLiqOS, 263, 20, 100, 20 );
		pinCli.adic( new JLabelPad( "STS OS." ), 7, 40, 70, 20 );
		pinCli.adic( txtStatusOS, 7, 60, 70, 20 );
		pinCli.adic( new JLabelPad( "STS Fin." ), 80, 40, 70, 20 );
		pinCli.adic( txtStatusFin, 80, 60, 70, 20 );
		pinCli.adic( new JLabelPad( "Bloqueado" ), 153, 40, 70, 20 );
		pinCli.adic( txtBloqOS, 153, 60, 70, 20 );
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
	 * Static, so any caller with a connection and the OS values can use it. The checks run in
	 * order: rights, a nonzero code, an OS status that is not open, a financial status other than
	 * P or F, and a Yes in the dialog. The first check that fails shows its message, and nothing
	 * is changed.
	 */
	public static void reabrir( Connection con, int iCodOS, String sStatus, String sBloqOS, String sStatusFin ) {

		String sSQL = null;
		PreparedStatement ps = null;

		try {

			// Either the general manager flag or the reopen-OS right is enough; with both false it
			// returns before looking at the OS.
			if ( !Aplicativo.bPermicoesGeren && !Aplicativo.bPermiteReabrirOS ) {
				Funcoes.mensagemInforma( null, "Usuário não possue direitos para reabrir a OS!\nFavor solicitar a reabertura da OS para o usuário competente." );
				return;
			}

			// A code of 0 is treated as no OS selected.
			if ( iCodOS != 0 ) {

				// OA, an empty string and * all count as already open, so status OA gives that
				// message and any other code goes on to the financial check. A null status throws
				// here and ends in the catch block.
				if ( !sStatus.equals( "OA" ) && !sStatus.equals( "" ) && !sStatus.equals( "*" ) ) {
					// P or F blocks reopening until the OS is reopened financially; any other
					// value, such as A, lets the confirm dialog appear.
					if ( !sStatusFin.equals( "P" ) && !sStatusFin.equals( "F" ) ) {
						if ( Funcoes.mensagemConfirma( null, "Confirma a reabertura da OS?" ) == JOptionPane.YES_OPTION )
							FuncoesOrdServicos.abrirOS( con, iCodOS );
					}
					else
						Funcoes.mensagemInforma( null, "OS já fechada financeiramente!\nÉ necessário abrir financeiramente primeiro!" );
				}
				else
					Funcoes.mensagemInforma( null, "OS já está aberta!" );
			}
			else
				Funcoes.mensagemInforma( null, "Nenhum OS foi selecionada!" );
		} catch ( Exception err ) {
			// Exceptions from the checks or from abrirOS are shown to the user here instead of
			// reaching actionPerformed.
			Funcoes.mensagemErro( null, "Erro reabrindo OS!\n" + err.getMessage(), true, con, err );
		} finally {
			sBloqOS = null;
			sSQL = null;
			ps = null;
		}

	}

	public void actionPerformed( ActionEvent evt ) {
		if ( evt.getSource() == btSair )
			dispose();
		else if ( evt.getSource() == btReabrir ) {
			reabrir( con, txtCodOS.getVlrInteger(), txtStatusOS.getVlrString(), txtBloqOS.getVlrString(), txtStatusFin.getVlrString() );
			// Reloads after every attempt, refused or not, so the status fields show the state
			// left by reabrir.
			lcOS.carregaDados();
		}
	}

	/**
	 * Without the second call, lcOS has no connection to load the OS through.
	 */
	public void setConexao( Connection cn ) {

		super.setConexao( cn );
		lcOS.setConexao( cn );

	}

}
