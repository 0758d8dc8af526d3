/*
 * Child window that deletes every EQINVPROD row matching the current company, the master branch of
 * that table and the date typed in the field. Pressing Deletar disables the button and hands two
 * tasks to ProcessoSec: one refreshes the status label, the other runs deletaInventario and then
 * writes a success message. Sair disposes the window. Errors are shown through
 * Funcoes.mensagemErro together with the connection.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.EFilho;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.swing.BorderFactory;
import javax.swing.JButton;

import org.freedom.acao.Processo;
import org.freedom.bmps.Icone;
import org.freedom.componentes.JLabelPad;
import org.freedom.componentes.JPanelPad;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;
import org.freedom.componentes.ProcessoSec;

public class EDelInventario extends EFilho implements ActionListener {

	private static final long serialVersionUID = 1L;

	private JPanelPad pinInventario = new JPanelPad( 200, 200 );

	private final JPanelPad panelRodape = new JPanelPad( JPanelPad.TP_JPANEL, new BorderLayout() ); 
	private final JPanelPad panelBotoes = new JPanelPad( JPanelPad.TP_JPANEL, new FlowLayout( FlowLayout.CENTER, 6, 4 ) );
	private final JPanelPad panelSair = new JPanelPad( JPanelPad.TP_JPANEL, new FlowLayout( FlowLayout.CENTER, 6, 4 ) );

	private JTextFieldPad txtDataInv = new JTextFieldPad( 1, 10, 0 ); 

	private final JButton btProcessar = new JButton( "Deletar" );
	private final JButton btSair = new JButton( "Sair", Icone.novo( "btSair.gif" ) );

	private JLabelPad lbStatus = new JLabelPad();
	
	public EDelInventario() { 
		
		super(false);

		setAtribos( 50, 50, 260, 180 );

		montaTela();

		btProcessar.addActionListener( this );
		btSair.addActionListener( this );

		btProcessar.setEnabled( true );
		btProcessar.setVisible( true );
	}

	private void montaTela() {
		
		Container c = getContentPane();
		c.setLayout( new BorderLayout() );
		
		c.add( pinInventario, BorderLayout.CENTER );

		pinInventario.adic( new JLabelPad( "Data do Inventário" ), 7, 0, 120, 25);		
		pinInventario.adic( txtDataInv, 7, 20, 120, 20 );
		
		lbStatus.setForeground(Color.BLUE);		
		pinInventario.adic( lbStatus, 7, 65, 220, 20 );
		
		btProcessar.setPreferredSize(new Dimension(150, 30));
		panelRodape.setPreferredSize(new Dimension(100, 44));
		panelRodape.setBorder(BorderFactory.createEtchedBorder());
		
		// Configurações do painel de botões.
		panelBotoes.add( btProcessar );
	    panelSair.add( btSair );
		
		// Configuração do rodape.
		panelRodape.add( panelBotoes, BorderLayout.WEST );
		panelRodape.add( panelSair, BorderLayout.EAST );
		getContentPane().add( panelRodape, BorderLayout.SOUTH );
		
		state("Aguardando...");
		
	}
	
	/**
	 * Runs a single parameterised DELETE; any exception, SQL or not, is caught and shown here, so
	 * the caller carries on normally after a failure.
	 */
	private void deletaInventario() {

		StringBuilder sql = new StringBuilder();
		PreparedStatement ps;
		
    	try {
    		
    	    sql.append("DELETE FROM EQINVPROD ");
    	    sql.append("WHERE CODEMP=? AND CODFILIAL=? AND DATAINVP=?");
    	    
    	    ps = con.prepareStatement(sql.toString());
    	    ps.setInt(1, Aplicativo.iCodEmp);
    	    // The branch comes from the master filial configured for EQINVPROD, not from
    	    // Aplicativo.iCodFilial.
    	    ps.setInt(2, ListaCampos.getMasterFilial("EQINVPROD"));
    	    ps.setDate(3, Funcoes.dateToSQLDate(txtDataInv.getVlrDate()));
    	    ps.executeUpdate();
    	    
    	    ps.close(); 	 
    	    
    	    // Commits only when auto-commit is off; with auto-commit on, the statement is already
    	    // committed.
    	    if (con.getAutoCommit() == false) con.commit();
    	    
    	}
    	catch ( SQLException e ) {
    		e.printStackTrace();
    		Funcoes.mensagemErro( this, "Erro ao deletar inventários!\n" + e.getMessage(), true, con, e );
    	} catch ( Exception e ) {
    		e.printStackTrace();
    		Funcoes.mensagemErro( this, "Erro ao deletar inventários!\n" + e.getMessage(), true, con, e );
		}
	}

	public void actionPerformed( ActionEvent e ) {

		if( e.getSource() == btSair ) {

			dispose();

		}
		else if( e.getSource() == btProcessar ) {

	    	// The first task only refreshes the status label; the second does the deletion.
	    	ProcessoSec pSec = new ProcessoSec( 100,
					    	                  	new Processo() {
			
														public void run() {
			
															lbStatus.updateUI();
														}
													},
					                        	new Processo() {
													
														public void run() {
	
															deletaInventario();
															
															// Runs once deletaInventario returns, which it also
															// does after a caught failure, so this message
															// appears in both cases.
															state("Inventário deletado com sucesso!");
										
														}				                        		
					                        }
					                                                                    
					);

			// Disabled before the tasks start so another click cannot launch a second delete while
			// this one runs.
			btProcessar.setEnabled( false );
			pSec.iniciar();
			
		}
	}

	public void setConexao( final Connection cn ) {
		super.setConexao( cn );
	}
	
	/**
	 * Sets the blue status label's text; it is called while the screen is built and from the
	 * deletion task.
	 */
	public void state( String sStatus ) {
		
		lbStatus.setText( sStatus );
		
	}
	
}
