/*
 * Marks service orders as blocked over a date range. The user fills in both dates and presses
 * Executar, and bloquear asks for confirmation. It then sets BLOQOS to 'S' on each VDORDSERVICO
 * row of the current company and master branch whose DTOS falls in the range, inclusive at both
 * ends. The layout is built in the constructor, so setConexao only passes the connection to the
 * superclass.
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
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.swing.JButton;
import javax.swing.JOptionPane;

import org.freedom.bmps.Icone;
import org.freedom.componentes.JLabelPad;
import org.freedom.componentes.JPanelPad;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;

public class EBloqOS extends EFilho implements ActionListener {

	private static final long serialVersionUID = 1L;

	private JPanelPad pinFor = new JPanelPad( 350, 100 );

	private JPanelPad pnRod = new JPanelPad( JPanelPad.TP_JPANEL, new BorderLayout() );

	private JTextFieldPad txtDataIni = new JTextFieldPad( 1, 10, 0 );

	private JTextFieldPad txtDataFin = new JTextFieldPad( 1, 10, 0 );

	private JButton btExec = new JButton( "Executar", Icone.novo( "btExecuta.gif" ) );

	/**
	 * This Sair button is placed at the right of the bottom panel, and actionPerformed compares
	 * events against this field.
	 */
	private JButton btSair = new JButton( "Sair", Icone.novo( "btSair.gif" ) );

	public EBloqOS() {

		super( false );
		setTitulo( "Bloqueio de OS" );
		setAtribos( 50, 50, 280, 170 );
		setResizable( false );
		Container c = getContentPane(); // Captura o container de fundo
		c.setLayout( new BorderLayout() ); // Seta o layouat do container para Border
		btSair.setPreferredSize( new Dimension( 100, 30 ) );
		pnRod.setPreferredSize( new Dimension( 350, 30 ) );
		pnRod.add( btSair, BorderLayout.EAST );
		c.add( pnRod, BorderLayout.SOUTH );
		c.add( pinFor, BorderLayout.CENTER );
		btExec.setToolTipText( "Bloqueia Compra" );
		pinFor.adic( new JLabelPad( "Data inicial" ), 7, 0, 120, 20 );
		pinFor.adic( txtDataIni, 7, 20, 120, 20 );
		pinFor.adic( new JLabelPad( "Data final" ), 130, 0, 120, 20 );
		pinFor.adic( txtDataFin, 130, 20, 120, 20 );
		pinFor.adic( btExec, 7, 50, 120, 30 );
		btSair.addActionListener( this );
		btExec.addActionListener( this );

	}

	/**
	 * When either date is blank, this only warns and moves focus back to the start date. A
	 * declined confirmation also leaves the data unchanged.
	 */
	public void bloquear() {

		String sSQL = null;
		PreparedStatement ps = null;

		if ( !txtDataIni.getVlrString().trim().equals( "" ) && !txtDataFin.getVlrString().trim().equals( "" ) ) {

			if ( Funcoes.mensagemConfirma( this, "Deseja realmente bloquear as OS deste período?" ) == JOptionPane.OK_OPTION ) {

				try {

					sSQL = "UPDATE VDORDSERVICO SET BLOQOS='S' ";
					// BETWEEN includes both ends, so equal dates block one day's orders, and a
					// start date after the end date matches no rows.
					sSQL += "WHERE CODEMP=? AND CODFILIAL=? AND DTOS BETWEEN ? AND ?";

					ps = con.prepareStatement( sSQL );

					ps.setInt( 1, Aplicativo.iCodEmp );
					ps.setInt( 2, ListaCampos.getMasterFilial( "VDORDSERVICO" ) );
					// The field values are converted to java.sql.Date to fill the DATE parameters.
					ps.setDate( 3, new Date( txtDataIni.getVlrDate().getTime() ) );
					ps.setDate( 4, new Date( txtDataFin.getVlrDate().getTime() ) );

					ps.executeUpdate();
					ps.close();
					// A commit is needed only when auto-commit is off; otherwise the update is
					// already final.
					if ( !con.getAutoCommit() ) {
						con.commit();
					}

				} catch ( SQLException err ) {

					Funcoes.mensagemErro( this, "Erro bloqueando ou desbloqueando compra!\n" + err.getMessage(), true, con, err );

				} finally {

					sSQL = null;
					ps = null;

				}
			}

		} else {

			Funcoes.mensagemInforma( this, "Digite o período!" );
			txtDataIni.requestFocus();
		}
	}

	public void actionPerformed( ActionEvent evt ) {

		if ( evt.getSource() == btSair ) {
			dispose();
		}

		else if ( evt.getSource() == btExec ) {
			bloquear();
		}
	}

	/**
	 * Only delegates to the superclass, since this screen has no lookups that need the connection.
	 */
	public void setConexao( Connection cn ) {

		super.setConexao( cn );

	}
}
