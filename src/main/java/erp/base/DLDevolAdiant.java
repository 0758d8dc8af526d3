/*
 * Dialog that records a supplier's return of money from an advance and hands the entered data to
 * FuncoesAdiantFor.devolver. The constructor shows the supplier and current balance, wires
 * read-only lookups for the account and the planning entry, and prefills today's date, the whole
 * balance and the planning code from the preferences. ok checks each field in turn and closes only
 * when devolver succeeds.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.funcoes.FuncoesAdiantFor;
import erp.telas.EEDialogo;

import java.awt.Component;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Locale;

import org.freedom.componentes.GuardaCampo;
import org.freedom.componentes.JLabelPad;
import org.freedom.componentes.JTextFieldFK;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;

/**
 * Registra a devolução, pelo fornecedor, de parte ou de todo o saldo de um adiantamento pago: a
 * data, a conta em que o valor entra, o planejamento e o documento.
 */
public class DLDevolAdiant extends EEDialogo {

	private static final long serialVersionUID = 1L;

	private final JTextFieldPad txtDtDev = new JTextFieldPad( 1, 10, 0 );

	private final JTextFieldPad txtVlrDev = new JTextFieldPad( 8, 15, 2 );

	private final JTextFieldPad txtDocDev = new JTextFieldPad( 0, 10, 0 );

	private final JTextFieldPad txtNumConta = new JTextFieldPad( 0, 10, 0 );

	private final JTextFieldFK txtDescConta = new JTextFieldFK( 0, 50, 0 );

	private final JTextFieldPad txtCodPlan = new JTextFieldPad( 0, 13, 0 );

	private final JTextFieldFK txtDescPlan = new JTextFieldFK( 0, 50, 0 );

	private final ListaCampos lcConta = new ListaCampos( this );

	private final ListaCampos lcPlan = new ListaCampos( this );

	/**
	 * Brazilian real formatting for the balance in the label and in the amount error message.
	 */
	private final NumberFormat moeda = NumberFormat.getCurrencyInstance( new Locale( "pt", "BR" ) );

	/**
	 * Advance being returned; its getSaldo bounds the amount, and its codFilial and codAdiant
	 * identify it to devolver.
	 */
	private final FuncoesAdiantFor.Adiant adiant;

	public DLDevolAdiant( Component cOrig, Connection cn, FuncoesAdiantFor.Adiant a ) {

		super( cOrig );
		setTitulo( "Devolução do saldo do adiantamento " + a.codAdiant );
		setAtribos( 520, 260 );
		adiant = a;

		lcConta.add( new GuardaCampo( txtNumConta, "NumConta", "Nº conta", (byte) 1, false ) );
		lcConta.add( new GuardaCampo( txtDescConta, "DescConta", "Descrição da conta", (byte) -3, false ) );
		lcConta.montaSql( false, "CONTA", "FN" );
		lcConta.setQueryCommit( false );
		lcConta.setReadOnly( true );
		txtNumConta.setTabelaExterna( lcConta );
		txtNumConta.setFK( true );
		txtNumConta.setNomeCampo( "NumConta" );

		lcPlan.add( new GuardaCampo( txtCodPlan, "CodPlan", "Cód.planej.", (byte) 1, false ) );
		lcPlan.add( new GuardaCampo( txtDescPlan, "DescPlan", "Descrição do planejamento", (byte) -3, false ) );
		// The lookup finds only planning entries with NIVELPLAN 6.
		lcPlan.setWhereAdic( "NIVELPLAN = 6" );
		lcPlan.montaSql( false, "PLANEJAMENTO", "FN" );
		lcPlan.setQueryCommit( false );
		lcPlan.setReadOnly( true );
		txtCodPlan.setTabelaExterna( lcPlan );
		txtCodPlan.setFK( true );
		txtCodPlan.setNomeCampo( "CodPlan" );

		adic( new JLabelPad( a.razFor + " - saldo: " + moeda.format( a.getSaldo() ) ), 7, 0, 490, 20 );
		adic( new JLabelPad( "Data" ), 7, 25, 100, 20 );
		adic( txtDtDev, 7, 45, 100, 20 );
		adic( new JLabelPad( "Valor (R$)" ), 110, 25, 120, 20 );
		adic( txtVlrDev, 110, 45, 120, 20 );
		adic( new JLabelPad( "Nº documento" ), 233, 25, 120, 20 );
		adic( txtDocDev, 233, 45, 120, 20 );
		adic( new JLabelPad( "Nº conta" ), 7, 70, 100, 20 );
		adic( txtNumConta, 7, 90, 100, 20 );
		adic( new JLabelPad( "Conta em que entra o valor devolvido" ), 110, 70, 380, 20 );
		adic( txtDescConta, 110, 90, 380, 20 );
		adic( new JLabelPad( "Cód.planej." ), 7, 115, 100, 20 );
		adic( txtCodPlan, 7, 135, 100, 20 );
		adic( new JLabelPad( "Descrição do planejamento" ), 110, 115, 380, 20 );
		adic( txtDescPlan, 110, 135, 380, 20 );

		// The connection is set before the lookups are used, since lcPlan.carregaDados below reads
		// with it.
		setConexao( cn );
		lcConta.setConexao( cn );
		lcPlan.setConexao( cn );

		txtDtDev.setVlrDate( new Date() );
		txtVlrDev.setVlrBigDecimal( a.getSaldo() );
		// O planejamento padrão é o do adiantamento nas preferências.
		txtCodPlan.setVlrString( FuncoesAdiantFor.getPrefs( cn ).codPlan );
		// Loads the description of the default planning code, so ok does not report it as not
		// found.
		lcPlan.carregaDados();

	}

	public void ok() {

		if ( txtDtDev.getVlrDate() == null ) {
			Funcoes.mensagemInforma( this, "Informe a data da devolução!" );
			txtDtDev.requestFocus();
			return;
		}
		// The amount must be positive and not above the balance: with a balance of 150.00, 150.00
		// passes, while 150.01 or 0 is rejected.
		if ( txtVlrDev.getVlrBigDecimal().signum() <= 0 || txtVlrDev.getVlrBigDecimal().compareTo( adiant.getSaldo() ) > 0 ) {
			Funcoes.mensagemInforma( this, "O valor deve ser maior que zero e no máximo o saldo (" + moeda.format( adiant.getSaldo() ) + ")!" );
			txtVlrDev.requestFocus();
			return;
		}
		// An empty account description means the typed number found no account in the lookup.
		if ( txtDescConta.getVlrString().trim().length() == 0 ) {
			Funcoes.mensagemInforma( this, "Informe a conta em que entra o valor devolvido!" );
			txtNumConta.requestFocus();
			return;
		}
		// Planning is optional: an empty code passes, but a code whose lookup found nothing is
		// rejected.
		if ( txtCodPlan.getVlrString().trim().length() > 0 && txtDescPlan.getVlrString().trim().length() == 0 ) {
			Funcoes.mensagemInforma( this, "Planejamento não encontrado!" );
			txtCodPlan.requestFocus();
			return;
		}
		try {
			// An empty document number is sent as null.
			String doc = txtDocDev.getVlrString().trim().length() > 0 ? txtDocDev.getVlrString().trim() : null;
			FuncoesAdiantFor.devolver( con, adiant.codFilial, adiant.codAdiant, txtDtDev.getVlrDate(), txtNumConta.getVlrString().trim(), txtCodPlan.getVlrString(), doc,
					txtVlrDev.getVlrBigDecimal() );
			Funcoes.mensagemInforma( this, "Devolução registrada!" );
			super.ok();
		} catch ( SQLException e ) {
			// On failure the dialog stays open, and FuncoesAdiantFor.mensagemErro builds the text
			// shown.
			Funcoes.mensagemErro( this, FuncoesAdiantFor.mensagemErro( e ), false, con, e );
		}

	}
}
