/*
 * Collects the data needed to release a sale (bank code, payment date, payment condition and
 * amount) in a modal-style dialog, with the bank code backed by a read-only lookup list over the
 * BANCO table. The constructor sets the connection, builds the lookup and lays out four labelled
 * fields. When OK is pressed, actionPerformed checks the four fields in a fixed order and only
 * then marks the sale as released and hands the event to the superclass. The caller then reads
 * getLiberado and, if true, getValores.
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

public class DLLibVenda extends EEDialogo {

	private static final long serialVersionUID = 1L;

	private JTextFieldPad txtCodVenda = new JTextFieldPad( 4, 8, 0 );
	private JTextFieldPad txtTipoVenda = new JTextFieldPad( 0, 1, 0 );
	private JTextFieldPad txtCodLib = new JTextFieldPad( 4, 8, 0 );
	private JTextFieldPad txtCodBanco = new JTextFieldPad( 0, 3, 0 );
	private JTextFieldFK txtNomeBanco = new JTextFieldFK( 0, 50, 0 );
	private JTextFieldPad txtCondPagto = new JTextFieldPad( 0, 20, 0 );
	private JTextFieldPad txtDataPagto = new JTextFieldPad( 1, 10, 0 );
	private JTextFieldPad txtValorPagto = new JTextFieldPad( 8, 15, 2 );
	private JLabelPad lbCodBanco = new JLabelPad( "C\u00f3d.do Banco" );
	private JLabelPad lbDataPagto = new JLabelPad( "Data pagto" );
	private JLabelPad lbCondPagto = new JLabelPad( "Cond.pagto" );
	private JLabelPad lbValorPagto = new JLabelPad( "Valor pagto" );
	/**
	 * Read-only lookup over the bank table; montaListaCampos fills it and setConexao gives it the
	 * same connection as the dialog.
	 */
	private ListaCampos lcBanco = new ListaCampos( this, "BO" );

	/**
	 * Becomes true only on an accepted OK, so after Cancel or an unanswered validation message
	 * getLiberado still returns false.
	 */
	private boolean bLiberado = false;
	public DLLibVenda( Component cOrig, int iCodVenda, String sTipoVenda, Connection cn ) {
		super( cOrig );
		setConexao( cn );
		setTitulo( "Libera\u00E7\u00E3o da Venda" );
		setAtribos( 400, 240 );
		// Runs after setConexao, so lcBanco already holds the connection when its SQL is built.
		montaListaCampos();
		txtCodVenda.setEditable( false );
		txtCodBanco.setRequerido( true );
		txtDataPagto.setRequerido( true );
		txtCondPagto.setRequerido( true );
		txtValorPagto.setRequerido( true );
		adic( lbCodBanco, 7, 10, 90, 20 );
		adic( txtCodBanco, 100, 10, 47, 20 );
		adic( txtNomeBanco, 150, 10, 180, 20 );
		adic( lbDataPagto, 7, 40, 90, 20 );
		adic( txtDataPagto, 100, 40, 97, 20 );
		adic( lbCondPagto, 7, 70, 90, 20 );
		adic( txtCondPagto, 100, 70, 180, 20 );
		adic( lbValorPagto, 7, 100, 90, 20 );
		adic( txtValorPagto, 100, 100, 97, 20 );
		txtCodVenda.setVlrInteger( iCodVenda );
		txtTipoVenda.setVlrString( sTipoVenda );
		txtTipoVenda.setVlrString( "V" );
		txtCodBanco.requestFocus();
	}
	/**
	 * Binds code and name fields to lcBanco and makes txtCodBanco its foreign-key field, so the
	 * bank name shown comes from the same list as the typed code.
	 */
	private void montaListaCampos() {
		lcBanco.add( new GuardaCampo( txtCodBanco, "CodBanco", "C\u00F3d.banco", (byte) 1, true ) );
		lcBanco.add( new GuardaCampo( txtNomeBanco, "NomeBanco", "Nome do Banco", (byte) -3, false ) );
		lcBanco.montaSql( false, "BANCO", "FN" );
		lcBanco.setQueryCommit( false );
		lcBanco.setReadOnly( true );
		txtCodBanco.setNomeCampo( "CodBanco" );
		txtCodBanco.setTabelaExterna( lcBanco );
		txtCodBanco.setListaCampos( lcBanco );
		txtCodBanco.setFK( true );
		txtNomeBanco.setListaCampos( lcBanco );
	}

	public boolean getLiberado() {

		return bLiberado;
	}
	/**
	 * Returns a fixed four-slot array: index 0 bank code as text, 1 payment date, 2 condition
	 * text, 3 amount as BigDecimal; it reads the fields whether or not the release was accepted.
	 */
	public Object[] getValores() {

		Object[] oRetorno = new Object[4];
		oRetorno[0] = txtCodBanco.getVlrString();
		oRetorno[1] = txtDataPagto.getVlrDate();
		oRetorno[2] = txtCondPagto.getVlrString();
		oRetorno[3] = txtValorPagto.getVlrBigDecimal();
		return oRetorno;
	}

	/**
	 * Only OK and Cancel are handled; any other event source is ignored here.
	 */
	public void actionPerformed( ActionEvent evt ) {
		if ( evt.getSource() == btOK ) {
			// Checks stop at the first blank field, e.g. bank "001" with an empty date shows the
			// date message, moves focus to the date and never looks at condition or amount; the
			// superclass is not called, so the dialog stays open.
			if ( txtCodBanco.getText().trim().length() == 0 ) {
				Funcoes.mensagemInforma( this, "Campo C\u00F3digo do Banco \u00E9 requerido!" );
				txtCodBanco.requestFocus();
			}
			else if ( txtDataPagto.getText().trim().length() == 0 ) {
				Funcoes.mensagemInforma( this, "Campo Data do Pagto do lote \u00E9 requerido!" );
				txtDataPagto.requestFocus();
			}
			else if ( txtCondPagto.getText().trim().length() == 0 ) {
				Funcoes.mensagemInforma( this, "Campo Condi\u00E7\u00E3o de Pagto do lote \u00E9 requerido!" );
				txtCondPagto.requestFocus();
			}
			else if ( txtValorPagto.getText().trim().length() == 0 ) {
				Funcoes.mensagemInforma( this, "Campo Valor do Pagto do lote \u00E9 requerido!" );
				txtValorPagto.requestFocus();
			}
			else {
				// The flag is set before delegating so a caller reading getLiberado after the
				// dialog closes sees true.
				bLiberado = true;
				super.actionPerformed( evt );
			}
		}
		else if ( evt.getSource() == btCancel )
			super.actionPerformed( evt );
	}
	/**
	 * Keeps the superclass and the bank lookup on one connection.
	 */
	public void setConexao( Connection cn ) {

		super.setConexao( cn );
		lcBanco.setConexao( cn );
	}
}
