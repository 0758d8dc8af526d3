/*
 * Provides a screen where a manager picks a sales order by its code, sees its customer, issue
 * date, net value, status and block flag read-only, and permanently deletes the order together
 * with its related rows. Typing a code in txtCodPed loads the other fields through lcPedido.
 * excluir then checks those loaded values, asks for confirmation and runs four DELETEs on the
 * inherited connection. setConexao must run before use: it closes the screen for users without
 * manager permission, and only otherwise gives the connection to the lookup.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.EFilho;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.swing.JButton;

import org.freedom.acao.CarregaEvent;
import org.freedom.acao.CarregaListener;
import org.freedom.bmps.Icone;
import org.freedom.componentes.GuardaCampo;
import org.freedom.componentes.JLabelPad;
import org.freedom.componentes.JPanelPad;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;

public class EExcPedido extends EFilho implements ActionListener, CarregaListener {

	// ------------------------------------------------------------------------------//
	// Variaveis bll sistema
	// ------------------------------------------------------------------------------//	
	
	private static final long serialVersionUID = 1L;

	/**
	 * Main panel with absolute positions for the fields and the delete button; pnRod holds only
	 * the exit button.
	 */
	private JPanelPad pinPed = new JPanelPad( 350,100 );
    private JPanelPad pnRod = new JPanelPad(JPanelPad.TP_JPANEL, new BorderLayout());

	private JTextFieldPad txtCodPed = new JTextFieldPad( 4, 8, 0 );
	private JTextFieldPad txtCodCli = new JTextFieldPad( 4, 8, 0 );
	private JTextFieldPad txtDtEmitPed = new JTextFieldPad( 1, 10, 0 );
	private JTextFieldPad txtBloqPed = new JTextFieldPad( 0, 1, 0 );
	private JTextFieldPad txtVlrLiqPed = new JTextFieldPad( 7, 15, 2 );
	/**
	 * Status read by excluir: any value whose first letter is C, or exactly "F", blocks deletion.
	 */
	private JTextFieldPad txtStatusPed = new JTextFieldPad( 0, 2, 0 );
	
	private JButton btExcluir = new JButton( "Executar", Icone.novo( "btExcluir.gif" ) );
	private JButton btSair = new JButton( "Sair", Icone.novo( "btSair.gif" ) );

	/**
	 * Read-only lookup whose loaded values feed the checks in excluir.
	 */
	private ListaCampos lcPedido = new ListaCampos( this );

	// ------------------------------------------------------------------------------//
	// Construtor geral
	// ------------------------------------------------------------------------------//	
	
	public EExcPedido() {
		super( false );
		setTitulo( "Exclusão de Pedidos" );
		setAtribos( 50, 50, 380, 230 );

		Funcoes.setBordReq( txtCodPed );

		txtCodCli.setAtivo( false );
		txtDtEmitPed.setAtivo( false );
		txtVlrLiqPed.setAtivo( false );
		txtStatusPed.setAtivo( false );
		txtBloqPed.setAtivo( false );

		// CodPed is registered with a different flag from the five fields below, which are only
		// displayed after a load.
		lcPedido.add( new GuardaCampo( txtCodPed, "CodPed", "Cód.Pedido", (byte) 1, false ) );
		lcPedido.add( new GuardaCampo( txtCodCli, "CodCli", "Cód.Cliente", (byte) -3, false ) );
		lcPedido.add( new GuardaCampo( txtDtEmitPed, "DtEmitPed", "Dt.Emissão", (byte) -3, false ) );
		lcPedido.add( new GuardaCampo( txtBloqPed, "BloqPed", "Bloqueio", (byte) -3, false ) );
		lcPedido.add( new GuardaCampo( txtVlrLiqPed, "VlrLiqPed", "Vlr.Liq.", (byte) -3, false ) );
		lcPedido.add( new GuardaCampo( txtStatusPed, "StatusPed", "Status", (byte) -3, false ) );
		lcPedido.montaSql( false, "PEDIDO", "VD" );
		// Read-only, so the lookup never writes; the only changes to the database come from the
		// SQL in excluir.
		lcPedido.setReadOnly( true );
		lcPedido.addCarregaListener( this );
		// Tying the code field to lcPedido as a foreign key makes entering a code load the rest of
		// the order.
		txtCodPed.setTabelaExterna( lcPedido); 
		txtCodPed.setFK(true); 
		txtCodPed.setNomeCampo( "CodPed" );

		Container c = getContentPane();
		c.setLayout( new BorderLayout() );

		btSair.setPreferredSize( new Dimension( 100,30 ) );
		
		pnRod.setPreferredSize( new Dimension( 350, 30 ) );
		pnRod.add(btSair,BorderLayout.EAST);

		c.add(pnRod,BorderLayout.SOUTH);
		c.add(pinPed,BorderLayout.CENTER);

		btExcluir.setToolTipText( "Excluir Pedido Permanentemente" );
				
		// ------------------------------------------------------------------------------//
		// Painel do pedido.
		// ------------------------------------------------------------------------------//

		pinPed.adic( new JLabelPad( "Cód.Pedido" ), 7, 0, 80, 20 );
		pinPed.adic( txtCodPed, 7, 20, 80, 20 );

		pinPed.adic( new JLabelPad( "Cód.Cliente" ), 90, 0, 80, 20 );
		pinPed.adic( txtCodCli, 90, 20, 80, 20 );

		pinPed.adic( new JLabelPad( "Dt.Emissão" ), 173, 0, 80, 20 );
		pinPed.adic( txtDtEmitPed, 173, 20, 80, 20 );

		pinPed.adic( new JLabelPad( "Vlr.Líquido" ), 256, 0, 100, 20 );
		pinPed.adic( txtVlrLiqPed, 256, 20, 100, 20 );

		pinPed.adic( new JLabelPad( "Situação" ), 7, 40, 70, 20 );
		pinPed.adic( txtStatusPed, 7, 60, 70, 20 );

		pinPed.adic( new JLabelPad( "Bloqueado" ), 80, 40, 70, 20 );
		pinPed.adic( txtBloqPed, 80, 60, 70, 20 );

		pinPed.adic( btExcluir, 7, 90, 120, 30 );

		// ------------------------------------------------------------------------------//
		// Defina aqui os "listeners" (ouvintes dos eventos das telas) do painel:
		// ------------------------------------------------------------------------------//

		btSair.addActionListener( this );
		btExcluir.addActionListener( this );

	}

	// ------------------------------------------------------------------------------//
	// Métodos específicos do sistema
	// ------------------------------------------------------------------------------//	
	public void beforeCarrega( CarregaEvent ce ) {
		
	}

	/**
	 * Empty: the listener is registered, but loading needs no extra step here.
	 */
	public void afterCarrega( CarregaEvent ce ) {
		
	}
	
	public void excluir() {
		
		int iCodPed = 0;
		String sStatus = null;
		String sBloqPed = null;
		
		PreparedStatement ps = null;
		
		try {
			
			// Uses whatever lcPedido last loaded into the fields; nothing is reread from the
			// database before the checks.
			iCodPed = txtCodPed.getVlrInteger();
			sStatus = txtStatusPed.getVlrString();
			sBloqPed = txtBloqPed.getVlrString();
			
			// Zero means no order code was entered or loaded.
			if (iCodPed == 0) {
				Funcoes.mensagemInforma( this, "Nenhum Pedido foi selecionado!" );
				txtCodPed.requestFocus();
				return;
			}
			else if (sStatus.startsWith("C")) {
				Funcoes.mensagemInforma( this, "Este Pedido já está cancelado!" );
				txtCodPed.requestFocus();
				return;
			}
			else if (sStatus.equals("F")) {
				Funcoes.mensagemInforma( this, "Este Pedido já foi faturado (Nota Fiscal Emitida)!\n" +
							   					       "Não é possível excluir um pedido faturado." );
				txtCodPed.requestFocus();
				return;
			}
			else if ("S".equals( sBloqPed )) {
				Funcoes.mensagemInforma( this, "Este Pedido encontra-se bloqueado!" );
				txtCodPed.requestFocus();
				return;
				
			}
			else if (Funcoes.mensagemConfirma( this, "Deseja realmente EXCLUIR DEFINITIVAMENTE o Pedido "+iCodPed+"?" ) == 0) {
				
				String sSQL = null;
				int codemp = Aplicativo.iCodEmp;
				// One filial value is used for all four deletes, so every table is cleared for the
				// same company, branch and order.
				int codfilial = ListaCampos.getMasterFilial("VDPEDIDO");
				
			    // Tables that refer to the order are cleared first and VDPEDIDO last, so linked
			    // rows are gone before the order itself; this table matches the branch on
			    // CODFILIALPE rather than CODFILIAL.
			    sSQL = "DELETE FROM VDVENDAPED WHERE CODEMP=? AND CODFILIALPE=? AND CODPED=?";
			    ps = con.prepareStatement( sSQL ); 
			    ps.setInt(1, codemp);
			    ps.setInt(2, codfilial);
			    ps.setInt(3, iCodPed);
			    ps.execute();
				ps.close();
				
			    sSQL = "DELETE FROM VDPEDIDOOCUL WHERE CODEMP=? AND CODFILIAL=? AND CODPED=?";
			    ps = con.prepareStatement( sSQL ); 
			    ps.setInt(1, codemp);
			    ps.setInt(2, codfilial);
			    ps.setInt(3, iCodPed);
			    ps.execute();
				ps.close();
				
			    sSQL = "DELETE FROM VDITPEDIDO WHERE CODEMP=? AND CODFILIAL=? AND CODPED=?";
			    ps = con.prepareStatement( sSQL ); 
			    ps.setInt(1, codemp);
			    ps.setInt(2, codfilial);
			    ps.setInt(3, iCodPed);
			    ps.execute();
				ps.close();
				
			    sSQL = "DELETE FROM VDPEDIDO WHERE CODEMP=? AND CODFILIAL=? AND CODPED=?";
			    ps = con.prepareStatement( sSQL ); 
			    ps.setInt(1, codemp);
			    ps.setInt(2, codfilial);
			    ps.setInt(3, iCodPed);
			    ps.execute();
				ps.close();
				
				// Commits only when auto-commit is off; with auto-commit on, each DELETE is
				// already final when it runs.
				if (con.getAutoCommit()==false)	con.commit();
				
				Funcoes.mensagemInforma( this, "Pedido "+iCodPed+" excluído com sucesso!" );
				// Clears the form so the deleted order's values are no longer shown.
				lcPedido.limpaCampos(true);
				return;
			}
			
		}
		catch ( SQLException err ) {
			
			// With auto-commit off, this undoes every DELETE run so far in this call; errors from
			// the rollback are ignored so the original SQL error is still reported.
			try {
				if (con.getAutoCommit()==false)
					con.rollback();
			} catch (Exception e) {}
			
			Funcoes.mensagemErro( this, "Erro SQL excluindo Pedido!\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
			
		}
		catch ( Exception err ) {
			
			// Catches any other failure, for example from reading the field values, without a
			// rollback.
			Funcoes.mensagemErro( this, "Erro excluindo Pedido!\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
			
		} finally {
			
			// Closes a statement left open when an exception skipped its close; closing an already
			// closed statement has no effect under JDBC.
			if (ps != null) {
				try { ps.close(); } catch (Exception e) {} 
			}
			
		}
		
	}
	
	/**
	 * Sends the exit button to dispose and the delete button to excluir; any other source is
	 * ignored.
	 */
	public void actionPerformed( ActionEvent evt ) {
		
		if(evt.getSource() == btSair)
			this.dispose();
		else if (evt.getSource() == btExcluir) {
			excluir();
		}
		
	}
	 
	public void setConexao( Connection cn ) {
		
		super.setConexao( cn );
		
		if ( ! Aplicativo.bPermicoesGeren ) { //Verifica se o usuário possui acesso “irrestrito” (usuário superior).
			Funcoes.mensagemErro( this, "Acesso Negado!\nTela permitida somente para Gerentes e Administradores." );
			dispose();
			return;
		}
		
		// Reached only after the permission check passes, so a denied user's lookup never receives
		// the connection.
		lcPedido.setConexao( cn );
		
	}
    
}
