/*
 * Lets the user pick the service order a warranty job comes from, looking up only orders of one
 * client whose status is OF or OC. The client code arrives in the constructor and sits in a hidden
 * field that the lookup's dynamic filter reads. OK accepts only a positive order code, stores it
 * and closes the dialog; the caller then reads it with getCodOSSelecionada after supplying a
 * connection through setConexao.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.telas.EEDialogo;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.sql.Connection;

import org.freedom.componentes.GuardaCampo;
import org.freedom.componentes.JLabelPad;
import org.freedom.componentes.JTextFieldFK;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;

/**
 * Dialog para vincula\u00e7\u00e3o de OS de origem (garantia).
 */
public class DLOSVinc extends EEDialogo {
	
	private static final long serialVersionUID = 1L;
	
	//Campos
	private JTextFieldPad txtCodOSOrigem = new JTextFieldPad( 4, 8, 0 );
	
	//Campos auxiliares
	private JTextFieldFK txtDtOS = new JTextFieldFK( 1, 10, 0 );
	private JTextFieldFK txtCodCli = new JTextFieldFK( 4, 8, 0 );
	private JTextFieldFK txtVlrLiqOS = new JTextFieldFK( 7, 15, 2 );

	/**
	 * Not placed on screen; it only carries the client code for the lookup filter.
	 */
	private JTextFieldFK txtCodCliPesq = new JTextFieldFK( 4, 8, 0 );
	
	/**
	 * Read-only list over ORDSERVICO; its rows fill the client, date and value fields for the
	 * chosen order.
	 */
	private ListaCampos lcOS = new ListaCampos( this );
	
	/**
	 * Stays 0 unless OK is accepted with a positive code.
	 */
	private int iRetornoCodOS = 0;
	
	public DLOSVinc( Component cOrig, Integer iCodCli ) {

		super( cOrig );		
		
		setTitulo( "Vincular OS de Origem (Garantia)" );	
		setAtribos( 380, 240 );
		
		txtCodCliPesq.setVlrInteger( iCodCli );
		
		lcOS.add( new GuardaCampo( txtCodOSOrigem, "CodOS", "C\u00f3d.OS", (byte) 1, true ) );
		lcOS.add( new GuardaCampo( txtCodCli, "CodCli", "C\u00f3d.Cliente", (byte) -3, false ) );
		lcOS.add( new GuardaCampo( txtDtOS, "DtOS", "Data OS", (byte) -3, false ) );
		lcOS.add( new GuardaCampo( txtVlrLiqOS, "VlrLiqOS", "Valor Total", (byte) -3, false ) );

		lcOS.setWhereAdic( "STATUSOS IN ('OF', 'OC')" );
		// The #S placeholder is filled from txtCodCliPesq, so combined with the fixed status
		// filter only that client's OF/OC orders match.
		lcOS.setDinWhereAdic( "CODCLI = #S", txtCodCliPesq );
		
		lcOS.montaSql( false, "ORDSERVICO", "VD" );
		lcOS.setReadOnly( true );
		
		txtCodOSOrigem.setTabelaExterna( lcOS );
		txtCodOSOrigem.setFK( true );
		txtCodOSOrigem.setNomeCampo( "CodOS" );
		
		//Layout
		int yLin = 10;
		
		adic( new JLabelPad( "C\u00f3d.OS de Origem:" ), 7, yLin, 150, 20 );
		// The += inside the call both places the field at y 30 and advances yLin; the next row of
		// labels then lands at 60 and the fields at 80.
		adic( txtCodOSOrigem, 7, yLin+=20, 100, 20 );
		
		yLin += 30;
		adic( new JLabelPad( "C\u00f3d.Cliente:" ), 7, yLin, 80, 20 );
		adic( new JLabelPad( "Data Abertura:" ), 110, yLin, 100, 20 );
		adic( new JLabelPad( "Valor Total (R$):" ), 230, yLin, 120, 20 );
		
		yLin += 20;
		adic( txtCodCli, 7, yLin, 80, 20 );
		adic( txtDtOS, 110, yLin, 100, 20 );
		adic( txtVlrLiqOS, 230, yLin, 120, 20 );
	}		
		
	public void actionPerformed( ActionEvent evt ) {
		
		if ( evt.getSource() == btOK ) {
			// Zero or a negative code shows a message, returns focus and exits without calling the
			// superclass, so the dialog stays open and the stored code stays 0.
			if ( txtCodOSOrigem.getVlrInteger() <= 0  ) {
				Funcoes.mensagemInforma( this, "Voc\u00ea precisa selecionar uma OS de Origem v\u00e1lida!" );
				txtCodOSOrigem.requestFocus();
				return;
			}
			
			// Stored before dispose so getCodOSSelecionada already returns it when the caller
			// resumes.
			iRetornoCodOS = txtCodOSOrigem.getVlrInteger();
			dispose();
		}
		
		// Reached for every event that is not an OK rejected by the check above, including Cancel,
		// which leaves the stored code at 0.
		super.actionPerformed( evt );
	}
	
	public void setConexao( Connection cn ) {
		lcOS.setConexao( cn );	
	}
	
	/**
	 * Returns 0 when nothing was confirmed, so callers can test for a value greater than 0.
	 */
	public int getCodOSSelecionada() {
		return iRetornoCodOS;
	}
}
