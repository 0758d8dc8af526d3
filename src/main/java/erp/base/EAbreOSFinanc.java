/*
 * Swing child window for reopening an OS financially: the OS picked by code is loaded from
 * ORDSERVICO into read-only fields through lcOS. On Executar, actionPerformed passes those loaded
 * values to the static reabrir. That method checks rights and the financial status, asks for
 * confirmation and calls FuncoesOrdServicos.setStatusFinanc with A. lcOS is then reloaded.
 * setConexao must give lcOS its connection first.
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

public class EAbreOSFinanc extends EFilho implements ActionListener, CarregaListener {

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
	 * Lookup over ORDSERVICO whose loaded values, not user input, are what reabrir decides on.
	 */
	private ListaCampos lcOS = new ListaCampos( this );

	public EAbreOSFinanc() {

		super( false );
		setTitulo( "Reabrir financeiramente a OS" );
		setAtribos( 50, 50, 380, 230 );

		Funcoes.setBordReq( txtCodOS );

		txtVlrLiqOS.setAtivo( false );
		txtStatusOS.setAtivo( false );
		txtBloqOS.setAtivo( false );

		lcOS.add( new GuardaCampo( txtCodOS, "CodOS", "Cód.OS", (byte) 1, true ) );
		lcOS.add( new GuardaCampo( txtCodCli, "CodCli", "Cliente", (byte) -3, false ) );
		lcOS.add( new GuardaCampo( txtBloqOS, "BloqOS", "Bloqueio", (byte) -3, false ) );
		lcOS.add( new GuardaCampo( txtVlrProdOS, "VlrProdOS", "V. Prod.", (byte) -3, false ) );
		lcOS.add( new GuardaCampo( txtVlrLiqOS, "VlrLiqOS", "V. Liq.", (byte) -3, false ) );
		lcOS.add( new GuardaCampo( txtStatusOS, "StatusOS", "Status OS.", (byte) -3, false ) );
		lcOS.add( new GuardaCampo( txtStatusFin, "StatusFin", "Status Fin.", (byte) -3, false ) );
		lcOS.montaSql( false, "ORDSERVICO", "VD" );
		lcOS.setReadOnly( true );
		lcOS.addCarregaListener( this );

		// Makes txtCodOS the key of lcOS, so entering an OS number is what fills the other fields.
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

		btReabrir.setToolTipText( "Executar abertura financeira do OS." );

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
	 * Only sStatusFin decides the outcome; the OS status and block flag are accepted but not
	 * checked. Steps run as rights, nonzero code, financial status not A, then a Yes in the
	 * dialog, and the first failing step shows its message with nothing changed.
	 */
	public static void reabrir( Connection con, int iCodOS, String sStatus, String sBloqOS, String sStatusFin ) {

		String sSQL = null;
		PreparedStatement ps = null;

		try {

			// Needs the general manager flag or the financial reopen right; with both false it
			// returns before any other check.
			if ( !Aplicativo.bPermicoesGeren && !Aplicativo.bPermiteReabrirFinOS ) {
				Funcoes.mensagemInforma( null, "Usuário não possue direitos para reabrir a OS!\nFavor solicitar a reabertura do OS para o usuário gerente." );
				return;
			}

			// A code of 0 is treated as no OS selected.
			if ( iCodOS != 0 ) {

				// A already counts as financially open. For example, F or P leads to the confirm
				// dialog and then a status set to A, while A only shows the already-open message.
				// A null value throws here and ends in the catch block.
				if ( !sStatusFin.equals( "A" ) ) {

					if ( Funcoes.mensagemConfirma( null, "Confirma a reabertura financeira da OS?" ) == JOptionPane.YES_OPTION )

						FuncoesOrdServicos.setStatusFinanc( con, iCodOS, "A" );
				}
				else
					Funcoes.mensagemInforma( null, "OS já está aberto!" );
			}
			else
				Funcoes.mensagemInforma( null, "Nenhum OS foi selecionada!" );
		} catch ( Exception err ) {
			// The error is shown to the user and its stack trace is printed, so it does not reach
			// actionPerformed.
			Funcoes.mensagemErro( null, "Erro reabrindo OS financeiramente!\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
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
			// con is the connection inherited from EFilho; the strings are whatever lcOS last
			// loaded into the fields.
			reabrir( con, txtCodOS.getVlrInteger(), txtStatusOS.getVlrString(), txtBloqOS.getVlrString(), txtStatusFin.getVlrString() );
			// Reloads after every attempt, including refused or cancelled ones, so STS Fin. shows
			// the current value.
			lcOS.carregaDados();
		}
	}

	public void setConexao( Connection cn ) {

		super.setConexao( cn );
		// Without this call, lcOS cannot load the OS chosen in txtCodOS.
		lcOS.setConexao( cn );

	}

}
