/*
 * Shows the status history of one service order in a table and lets the user add, edit or delete
 * its entries. The table is filled by carregaTab only when setConexao supplies the connection, so
 * a caller must call setConexao after construction before any rows appear. Adding and editing both
 * open DLAdicStatus, in mode 1 with no status code or in mode 2 with the selected row's code, and
 * the table is reloaded only when that dialog ends with OK. Deleting asks for confirmation,
 * removes the row in the database and reloads. Every query keys on Aplicativo.iCodEmp, the master
 * branch of VDORDSERVICO and the order code held in iCodOS.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.EDialogo;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;

import org.freedom.bmps.Icone;
import org.freedom.componentes.JPanelPad;
import org.freedom.componentes.ListaCampos;
import org.freedom.componentes.Tabela;

public class DLEditStatusOS extends EDialogo implements ActionListener {
    
    private static final long serialVersionUID = 1L;
    
    private Tabela tab = new Tabela();
    private JScrollPane spnTab = new JScrollPane( tab );
    private JPanelPad pnRod = new JPanelPad( JPanelPad.TP_JPANEL, new BorderLayout() );
    private JPanelPad pnSubRod = new JPanelPad( JPanelPad.TP_JPANEL, new BorderLayout() );
    private JPanelPad pinRod = new JPanelPad( 480, 55 );
    private JPanelPad pinSair = new JPanelPad( 120, 45 );
    private JPanelPad pinBtSel = new JPanelPad( 40, 110 );
    private JPanelPad pnCli = new JPanelPad( JPanelPad.TP_JPANEL, new BorderLayout() );
    private JPanelPad pnTabOrc = new JPanelPad( JPanelPad.TP_JPANEL, new BorderLayout() );
    private JPanelPad pnCliTab = new JPanelPad( JPanelPad.TP_JPANEL, new BorderLayout() );
    
    private JButton btNovo = new JButton( Icone.novo( "btNovo.gif" ) );
    private JButton btEditar = new JButton( Icone.novo( "btEditar.gif" ) );
    private JButton btExcluir = new JButton( Icone.novo( "btExcluir.gif" ) );
    
    private JButton btSair = new JButton( "Sair", Icone.novo( "btSair.gif" ) );
    
    /**
     * Order whose statuses are listed; it is the key for the load and delete queries and is passed
     * to every DLAdicStatus opened here.
     */
    private final Integer iCodOS;

    public DLEditStatusOS( Integer iCodOS ) {
    	
        setTitulo( "Edita Status da Ordem de Serviço", getClass().getName() );
        setAtribos( 880, 210 );
        setResizable( false );
        
        c.setLayout( new BorderLayout() );
        c.add( pnRod, BorderLayout.SOUTH );
        c.add( pnCli, BorderLayout.CENTER );
        
        pnRod.setPreferredSize( new Dimension( 600, 50 ) );
        pnSubRod.setPreferredSize( new Dimension( 600, 50 ) );
                
        pnRod.add( pnSubRod, BorderLayout.SOUTH );
        pinSair.tiraBorda();
        pinSair.adic( btSair, 10, 10, 100, 30 );
        btSair.setPreferredSize( new Dimension( 120, 30 ) );
        pnSubRod.add( pinSair, BorderLayout.EAST );
        pnSubRod.add( pinRod, BorderLayout.CENTER );
        pinRod.tiraBorda();
        
        pnTabOrc.setPreferredSize( new Dimension( 600, 133 ) );
        pnTabOrc.add( spnTab, BorderLayout.CENTER );
        pnTabOrc.add( pinBtSel, BorderLayout.EAST );
        // The three action buttons are stacked in one column at y 3, 34 and 65, each 30 high,
        // leaving one pixel between them.
        pinBtSel.adic( btNovo, 3, 3, 30, 30 );
        pinBtSel.adic( btEditar, 3, 34, 30, 30 );
        pinBtSel.adic( btExcluir, 3, 65, 30, 30 );

        pnCli.add( pnTabOrc, BorderLayout.NORTH );
        pnCli.add( pnCliTab, BorderLayout.CENTER );
        
        btNovo.setToolTipText( "Novo status" );
        btEditar.setToolTipText( "Editar status" );
        btExcluir.setToolTipText( "Excluir status" );
    
        // Tabela de status da ordem de serviço
        tab.adicColuna( "Cod." );
        tab.adicColuna( "Descrição do Status" );
        tab.adicColuna( "Data" );
        tab.adicColuna( "Hora" );
        tab.adicColuna( "Observações" );
        tab.adicColuna( "Adicionado por" );
        tab.adicColuna( "Alterado por" );

        // Widths are set by column index in the order the columns were added; column 0 holds the
        // status code that editing and deleting read back.
        tab.setTamColuna( 40, 0 );
        tab.setTamColuna( 160, 1 );
        tab.setTamColuna( 80, 2 );
        tab.setTamColuna( 70, 3 );
        tab.setTamColuna( 280, 4 );
        tab.setTamColuna( 100, 5 );
        tab.setTamColuna( 90, 6 );        
        
        // A double click on the table opens the selected row for editing, the same dialog the
        // Editar button opens.
        tab.addMouseListener( new MouseAdapter() {
        	public void mouseClicked ( MouseEvent e ) {
        		if ( e.getClickCount() == 2 && e.getSource() == tab ) {
        			abreEditStatus();
        		}
        	}
        } );
        
        tab.addKeyListener( this );
        
        btSair.addActionListener( this );
        btNovo.addActionListener( this );
        btEditar.addActionListener( this );
        btExcluir.addActionListener( this );   
                
        addWindowListener( this );
        
        // Assigned last, but nothing in the constructor queries the database, so the value is in
        // place before carregaTab first runs from setConexao.
        this.iCodOS = iCodOS;
        
    }
    
    /**
     * Clears the table and rebuilds it from the database, so each call shows the current state
     * rather than adding to old rows.
     */
    private void carregaTab() {
    	
    	tab.limpa();
    	
    	try {
    		
    		StringBuilder sql = new StringBuilder();
    		
    		sql.append( "SELECT OS.CODSTATUS, SO.DESCSTATUS, OS.DATASTATUS, OS.HORASTATUS, OS.OBSSTATUS, " );
    		sql.append( "OS.IDUSUINS, OS.IDUSUALT " );
    		sql.append( "FROM VDOSSTATUS OS " );
    		// The join takes the status description from VDSTATUSOS through the company, branch
    		// and code stored in the order-status row's CODEMPST, CODFILIALST and CODSTATUS.
    		sql.append( "INNER JOIN VDSTATUSOS SO ON SO.CODEMP=OS.CODEMPST " );
    		sql.append( "AND SO.CODFILIAL=OS.CODFILIALST AND SO.CODSTATUS=OS.CODSTATUS " );
    		sql.append( "WHERE OS.CODEMP=? " );    				
    		sql.append( "AND OS.CODFILIAL=? " );
    		sql.append( "AND OS.CODOS=?" );

    		PreparedStatement ps = con.prepareStatement( sql.toString() );
    		
    		ps.setInt(1, Aplicativo.iCodEmp);
    		ps.setInt(2, ListaCampos.getMasterFilial( "VDORDSERVICO" ));
    		ps.setInt(3, iCodOS );
    		    		
    		ResultSet rs = ps.executeQuery();
    		
    		// row tracks the index of the line just added by adicLinha, so each setValor writes
    		// into that new line; the first result goes to row 0, the second to row 1.
    		int row = 0;
    		
    		while ( rs.next() ) {
    			
    			tab.adicLinha();
    			tab.setValor( rs.getInt( "CODSTATUS" ), row, 0 );
    			tab.setValor( rs.getString( "DESCSTATUS" ), row, 1 );
    			// The null test comes first so the date formatter is only given a non-null date; a
    			// missing date, time, note or user id shows as an empty cell.
    			tab.setValor( ( rs.getString( "DATASTATUS" ) == null ? "" : Funcoes.sqlDateToStrDate( rs.getDate( "DATASTATUS" ) ) ), row, 2 );
    			tab.setValor( ( rs.getString( "HORASTATUS" ) == null ? "" : rs.getString( "HORASTATUS" ) ), row, 3 );
    			tab.setValor( ( rs.getString( "OBSSTATUS" ) == null ? "" : rs.getString( "OBSSTATUS" ) ), row, 4 );
    			tab.setValor( ( rs.getString( "IDUSUINS" ) == null ? "" : rs.getString( "IDUSUINS" ) ), row, 5 );
    			tab.setValor( ( rs.getString( "IDUSUALT" ) == null ? "" : rs.getString( "IDUSUALT" ) ), row, 6 );
    			
    			row++;
    			
    		}
    		
    		rs.close();
    		ps.close();
    		
    		// With auto-commit off, the commit ends the read transaction opened by the query.
    		if ( ! con.getAutoCommit() ) {
    			con.commit();
    		}
    				
    	} catch ( SQLException err ) {
    		// Both catch blocks show the same message; the table keeps whatever rows were added
    		// before the failure.
    		Funcoes.mensagemErro( this, "Erro ao consultar status!\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
    	} catch ( Exception err ) {
    		Funcoes.mensagemErro( this, "Erro ao consultar status!\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
    	} 	
    	    	
    }
    
    /**
     * Reads the status code from column 0 of the selected row and opens it in DLAdicStatus mode 2;
     * the list is reloaded only if that dialog reports OK.
     */
    private void abreEditStatus() {
    	
    	int iLinhaSel = tab.getLinhaSel();
    	int iCodStatus = (Integer) tab.getValor( iLinhaSel, 0 );
    	
    	DLAdicStatus  d = new DLAdicStatus( this, iCodOS, iCodStatus, 2 );
    	d.setConexao( con );
    	d.setVisible( true );
    	
    	if ( d.OK ) {
    		carregaTab();
    	}
    	
    }

    public void actionPerformed( ActionEvent evt ) {
    	
        if ( evt.getSource() == btSair )
            dispose();
        else if ( evt.getSource() == btNovo ) {        	
        	// A new status has no code yet, so null is passed together with mode 1.
        	DLAdicStatus  d = new DLAdicStatus( this, iCodOS, null, 1 );
        	d.setConexao( con );
        	d.setVisible( true );
        	if ( d.OK ) {
        		carregaTab();
        	}
        } else if ( evt.getSource() == btEditar ) {
        	int iLinhaSel = tab.getLinhaSel();
        	// A negative selection index means no row is selected, and the user is told to pick
        	// one instead.
        	if ( iLinhaSel >= 0 ) {
        		int iCodStatus = (Integer) tab.getValor( iLinhaSel, 0 );
        		DLAdicStatus  d = new DLAdicStatus( this, iCodOS, iCodStatus, 2 );
        		d.setConexao( con );
        		d.setVisible( true );
        		if ( d.OK ) {
        			carregaTab();
        		}
        	}
        	else {
        		Funcoes.mensagemErro( this, "Selecione uma linha na tabela!" );
        	}
        } else if( evt.getSource() == btExcluir ) {
        	int iLinhaSel = tab.getLinhaSel();
        	if ( iLinhaSel >= 0 ) {
        		// The delete runs only when the confirmation returns OK_OPTION; the status code is
        		// read after confirming, from the row selected before the prompt.
        		if ( Funcoes.mensagemConfirma( null, "Tem certeza que deseja excluir o status selecionado?" ) == JOptionPane.OK_OPTION ) {
        			int iCodStatus = (Integer) tab.getValor( iLinhaSel, 0 );
        			excluiStatus( iCodOS, iCodStatus );
        			// The table is reloaded even if the delete failed, so it always shows what the
        			// database holds.
        			carregaTab();
        		}
            } else {
            	Funcoes.mensagemErro( this, "Selecione uma linha na tabela!" );        	
            }
        }
    	
    }
    
    /**
     * Deletes one status of one order. The status key's company and branch are bound to the same
     * values as the order's, so for company 1, order 10 and status 3 the bindings are 1, branch,
     * 10, 1, branch, 3.
     */
    private void excluiStatus( Integer iCodOS, Integer iCodStatus ) {
    	
    	try {
    		
    		StringBuilder sql = new StringBuilder();
    		
    		sql.append( "DELETE FROM VDOSSTATUS " ); 
    		sql.append( "WHERE CODEMP=? " );
    		sql.append( "AND CODFILIAL=? " );
    		sql.append( "AND CODOS=? " );
    		sql.append( "AND CODEMPST=? " );
    		sql.append( "AND CODFILIALST=? " );
    		sql.append( "AND CODSTATUS=? " );
    		
    		PreparedStatement ps = con.prepareStatement( sql.toString() );
    		
    		ps.setInt( 1,  Aplicativo.iCodEmp );
    		ps.setInt( 2, ListaCampos.getMasterFilial( "VDORDSERVICO" ) );
    		ps.setInt( 3, iCodOS );
    		ps.setInt( 4, Aplicativo.iCodEmp );
    		ps.setInt( 5, ListaCampos.getMasterFilial( "VDORDSERVICO" ) );
    		ps.setInt( 6,  iCodStatus );
    		
    		ps.execute();
    		ps.close();
    		
    	} catch ( SQLException e ) {    		
    		Funcoes.mensagemErro( this, "Erro ao excluir status!\n" + e.toString(), true, con, e );
			e.printStackTrace();
    	} catch ( Exception e ) {
    		Funcoes.mensagemErro( this, "Erro ao excluir observação!\n" + e.toString(), true, con, e );
			e.printStackTrace();
    	}
    	
    }

    public void setConexao( Connection cn ) {
    	
        // The parent stores the connection first, since carregaTab reads it through con.
        super.setConexao( cn );
        carregaTab();

    }
    
}
