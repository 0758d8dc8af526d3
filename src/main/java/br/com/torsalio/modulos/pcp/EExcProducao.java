/*
 * Deletes a finished or pending production order with one stored procedure call. The user types an
 * order number, and a read-only lookup shows its product, quantity, manufacture date and
 * situation. Executar asks for confirmation and then calls PPEXCLUIOPSP with the company, the
 * branch for PPOP and the order code. That procedure is expected to remove the order, its
 * materials and its stock movements. A commit follows when auto-commit is off, and then the fields
 * are cleared. setConexao must be called before any lookup or deletion, because both lists and the
 * deletion use that connection.
 */
package br.com.torsalio.modulos.pcp;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.EFilho;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.swing.JButton;
import javax.swing.JOptionPane;

import org.freedom.bmps.Icone;
import org.freedom.componentes.GuardaCampo;
import org.freedom.componentes.JLabelPad;
import org.freedom.componentes.JPanelPad;
import org.freedom.componentes.JTextFieldFK;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;

/**
 * Exclui uma produção: a OP, os materiais dela e as movimentações de estoque que a finalização
 * gravou, com os saldos dos produtos acertados (PPEXCLUIOPSP).
 */
public class EExcProducao extends EFilho {

	private static final long serialVersionUID = 1L;

	private JPanelPad pinCli = new JPanelPad( 500, 100 );

	private JTextFieldPad txtCodOP = new JTextFieldPad( 4, 8, 0 );

	private JTextFieldFK txtCodProd = new JTextFieldFK( 4, 8, 0 );

	private JTextFieldFK txtDescProd = new JTextFieldFK( 0, 120, 0 );

	private JTextFieldFK txtQtdPrevOP = new JTextFieldFK( 8, 15, Aplicativo.casasDec );

	private JTextFieldFK txtDtFabrOP = new JTextFieldFK( 1, 10, 0 );

	private JTextFieldFK txtSitOP = new JTextFieldFK( 0, 2, 0 );

	private JButton btExec = new JButton( "Executar", Icone.novo( "btExecuta.gif" ) );

	/**
	 * Both lists are read-only and only display data; the deletion runs in its own SQL and not
	 * through a list.
	 */
	private ListaCampos lcOP = new ListaCampos( this );

	private ListaCampos lcProd = new ListaCampos( this );

	public EExcProducao() {

		super( false );
		setTitulo( "Exclusão de Produção" );
		setAtribos( 50, 50, 500, 200 );

		// txtCodProd belongs to both lists: lcOP fills it from the order row, and lcProd is
		// attached to it as its external table to show the description.
		lcProd.add( new GuardaCampo( txtCodProd, "CodProd", "Cód.prod.", (byte) 1, false ) );
		lcProd.add( new GuardaCampo( txtDescProd, "DescProd", "Descrição do produto", (byte) -3, false ) );
		lcProd.montaSql( false, "PRODUTO", "EQ" );
		lcProd.setReadOnly( true );
		txtCodProd.setTabelaExterna( lcProd );

		// CodOP is the key of this lookup; the other order columns only fill display fields.
		lcOP.add( new GuardaCampo( txtCodOP, "CodOP", "Nº OP", (byte) 1, false ) );
		lcOP.add( new GuardaCampo( txtCodProd, "CodProd", "Cód.prod.", (byte) -3, false ) );
		lcOP.add( new GuardaCampo( txtQtdPrevOP, "QtdPrevOP", "Quantidade", (byte) -3, false ) );
		lcOP.add( new GuardaCampo( txtDtFabrOP, "DtFabrOP", "Fabricação", (byte) -3, false ) );
		lcOP.add( new GuardaCampo( txtSitOP, "SitOP", "Sit.", (byte) -3, false ) );
		lcOP.montaSql( false, "OP", "PP" );
		lcOP.setReadOnly( true );
		txtCodOP.setTabelaExterna( lcOP );
		// Turning the order field into a key field with the column name CodOP makes a typed number
		// select the matching order in lcOP.
		txtCodOP.setFK( true );
		txtCodOP.setNomeCampo( "CodOP" );

		Container c = getContentPane();
		c.add( pinCli, BorderLayout.CENTER );

		pinCli.adic( new JLabelPad( "Nº OP" ), 7, 0, 80, 20 );
		pinCli.adic( txtCodOP, 7, 20, 80, 20 );
		pinCli.adic( new JLabelPad( "Cód.prod." ), 90, 0, 80, 20 );
		pinCli.adic( txtCodProd, 90, 20, 80, 20 );
		pinCli.adic( new JLabelPad( "Descrição do produto" ), 173, 0, 300, 20 );
		pinCli.adic( txtDescProd, 173, 20, 300, 20 );
		pinCli.adic( new JLabelPad( "Quantidade" ), 7, 40, 110, 20 );
		pinCli.adic( txtQtdPrevOP, 7, 60, 110, 20 );
		pinCli.adic( new JLabelPad( "Fabricação" ), 120, 40, 80, 20 );
		pinCli.adic( txtDtFabrOP, 120, 60, 80, 20 );
		pinCli.adic( new JLabelPad( "Sit." ), 203, 40, 40, 20 );
		pinCli.adic( txtSitOP, 203, 60, 40, 20 );
		pinCli.adic( btExec, 353, 55, 120, 30 );

		btExec.setToolTipText( "Excluir produção" );
		// The form itself handles the button; actionPerformed sends only this source on to
		// excluir.
		btExec.addActionListener( this );
		adicBotaoSair();

	}

	/**
	 * Runs the deletion for the order on screen. It stops early if no order is selected or if the
	 * user does not answer yes.
	 */
	private void excluir() {

		// Any status other than selected means no order was loaded, so nothing is sent to the
		// database.
		if ( lcOP.getStatus() != ListaCampos.LCS_SELECT ) {
			Funcoes.mensagemInforma( this, "Informe a OP!" );
			txtCodOP.requestFocus();
			return;
		}
		// The message warns that stock movements go too, since the procedure undoes what
		// finalization recorded.
		if ( Funcoes.mensagemConfirma( this, "Deseja realmente excluir a OP " + txtCodOP.getVlrString()
				+ " com os materiais e as movimentações de estoque dela?" ) != JOptionPane.YES_OPTION )
			return;

		try {
			PreparedStatement ps = con.prepareStatement( "EXECUTE PROCEDURE PPEXCLUIOPSP( ?, ?, ? )" );
			ps.setInt( 1, Aplicativo.iCodEmp );
			// The branch is the one for the PPOP table, the same key that EOP uses when
			// finalizing, so both procedures reach the same order.
			ps.setInt( 2, ListaCampos.getMasterFilial( "PPOP" ) );
			ps.setInt( 3, txtCodOP.getVlrInteger() );
			ps.execute();
			ps.close();

			// With auto-commit on, the procedure's changes are already saved, so commit is called
			// only when it is off.
			if ( !con.getAutoCommit() )
				con.commit();

			// Clearing the fields leaves no deleted order on screen that could be run a second
			// time.
			lcOP.limpaCampos( true );
			Funcoes.mensagemInforma( this, "Produção excluída!" );

		} catch ( SQLException err ) {
			// The caught exception and the connection are handed to the shared error dialog
			// together with the message.
			Funcoes.mensagemErro( this, "Erro ao excluir a produção!\n" + err.getMessage(), true, con, err );
		}

	}

	public void actionPerformed( ActionEvent evt ) {

		if ( evt.getSource() == btExec )
			excluir();

	}

	/**
	 * Both lookup lists share the form's connection; the deletion in excluir uses the con field
	 * that the base class keeps.
	 */
	public void setConexao( Connection cn ) {

		super.setConexao( cn );
		lcOP.setConexao( cn );
		lcProd.setConexao( cn );

	}
}
