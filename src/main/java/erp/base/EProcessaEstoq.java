/*
 * Rebuilds stock balances from the stock-affecting movements in one transaction, started from a
 * button after confirmation. processar first creates any missing per-warehouse balance row. It
 * then recomputes each row's quantity and its net of reserves, then each product's totals, and
 * commits once at the end. When auto-commit is off, any SQL error rolls back all steps. The status
 * label shows each step as it starts.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.EFilho;

import java.awt.event.ActionEvent;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.swing.JButton;
import javax.swing.JOptionPane;

import org.freedom.acao.Processo;
import org.freedom.bmps.Icone;
import org.freedom.componentes.JLabelPad;
import org.freedom.componentes.JPanelPad;
import org.freedom.componentes.ListaCampos;
import org.freedom.componentes.ProcessoSec;

/**
 * Reprocessa o estoque: refaz os saldos de EQSALDOPROD (por produto e almoxarifado) a partir das
 * movimentações que mexem no estoque (EQMOVPROD com ESTOQMOVPROD 'S': entrada soma, as demais
 * subtraem, como em EQMOVPRODSLDSP) e os de cada produto em EQPRODUTO.
 */
public class EProcessaEstoq extends EFilho {

	private static final long serialVersionUID = 1L;

	// Quantidade com sinal de uma movimentação M.
	private static final String QTD = "CASE WHEN M.TIPOMOVPROD='E' THEN M.QTDMOVPROD ELSE -M.QTDMOVPROD END";

	// Movimentações de estoque do produto e almoxarifado do saldo S.
	private static final String MOV_DO_SALDO = "FROM EQMOVPROD M WHERE M.CODEMP=S.CODEMP AND M.CODFILIAL=S.CODFILIAL AND M.CODEMPPD=S.CODEMPPD "
			+ "AND M.CODFILIALPD=S.CODFILIALPD AND M.CODPROD=S.CODPROD AND M.CODEMPAX=S.CODEMPAX AND M.CODFILIALAX=S.CODFILIALAX "
			+ "AND M.CODALMOX=S.CODALMOX AND M.ESTOQMOVPROD='S'";

	private JPanelPad pinCab = new JPanelPad( 350, 90 );

	private JButton btProcessar = new JButton( "Processar", Icone.novo( "btExecuta.gif" ) );

	private JLabelPad lbStatus = new JLabelPad( "Aguardando..." );

	public EProcessaEstoq() {

		super( false );
		setTitulo( "Reprocessa Estoque" );
		setAtribos( 50, 50, 360, 160 );

		pinCab.adic( btProcessar, 7, 10, 150, 30 );
		pinCab.adic( lbStatus, 7, 50, 320, 20 );

		getContentPane().add( pinCab );
		adicBotaoSair();

		btProcessar.addActionListener( this );

	}

	private void processar() {

		// Balance rows use the branch of EQSALDOPROD, while the product updates further down use
		// the branch of EQPRODUTO.
		int iFilial = ListaCampos.getMasterFilial( "EQSALDOPROD" );

		try {

			state( "Criando saldos que faltam..." );
			// DISTINCT and NOT EXISTS add one zeroed row for each product and warehouse that has
			// movements but no balance row, so running again adds nothing. Movements without a
			// warehouse get no row.
			PreparedStatement ps = con.prepareStatement( "INSERT INTO EQSALDOPROD ( CODEMP, CODFILIAL, CODEMPPD, CODFILIALPD, CODPROD, "
					+ "CODEMPAX, CODFILIALAX, CODALMOX, SLDPROD, SLDRESPROD, SLDCONSIGPROD, SLDLIQPROD ) "
					+ "SELECT DISTINCT M.CODEMP, M.CODFILIAL, M.CODEMPPD, M.CODFILIALPD, M.CODPROD, M.CODEMPAX, M.CODFILIALAX, M.CODALMOX, 0, 0, 0, 0 "
					+ "FROM EQMOVPROD M WHERE M.CODEMP=? AND M.CODFILIAL=? AND M.ESTOQMOVPROD='S' AND M.CODALMOX IS NOT NULL AND NOT EXISTS ( SELECT 1 FROM EQSALDOPROD S "
					+ "WHERE S.CODEMP=M.CODEMP AND S.CODFILIAL=M.CODFILIAL AND S.CODEMPPD=M.CODEMPPD AND S.CODFILIALPD=M.CODFILIALPD "
					+ "AND S.CODPROD=M.CODPROD AND S.CODEMPAX=M.CODEMPAX AND S.CODFILIALAX=M.CODFILIALAX AND S.CODALMOX=M.CODALMOX )" );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, iFilial );
			ps.executeUpdate();
			ps.close();

			state( "Recalculando saldos por almoxarifado..." );
			// Rows without any matching movement get 0 through COALESCE rather than null. Example:
			// entries of 10 and an exit of 4 give 6.
			ps = con.prepareStatement( "UPDATE EQSALDOPROD S SET S.SLDPROD=COALESCE( ( SELECT SUM(" + QTD + ") " + MOV_DO_SALDO + " ), 0 ) "
					+ "WHERE S.CODEMP=? AND S.CODFILIAL=?" );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, iFilial );
			ps.executeUpdate();
			ps.close();

			// Runs after the quantity update so it uses the new value. With 6 in stock and 2
			// reserved the net is 4, and a null reserve counts as zero.
			ps = con.prepareStatement( "UPDATE EQSALDOPROD S SET S.SLDLIQPROD=S.SLDPROD-COALESCE(S.SLDRESPROD,0) WHERE S.CODEMP=? AND S.CODFILIAL=?" );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, iFilial );
			ps.executeUpdate();
			ps.close();

			// O saldo do produto soma todas as suas movimentações, também as sem almoxarifado.
			state( "Recalculando saldos dos produtos..." );
			// The product's reserve is the sum of its warehouse rows, whose reserves the steps
			// above leave unchanged.
			ps = con.prepareStatement( "UPDATE EQPRODUTO P SET "
					+ "P.SLDPROD=COALESCE( ( SELECT SUM(" + QTD + ") FROM EQMOVPROD M WHERE M.CODEMPPD=P.CODEMP AND M.CODFILIALPD=P.CODFILIAL "
					+ "AND M.CODPROD=P.CODPROD AND M.ESTOQMOVPROD='S' ), 0 ), "
					+ "P.SLDRESPROD=COALESCE( ( SELECT SUM(S.SLDRESPROD) FROM EQSALDOPROD S WHERE S.CODEMPPD=P.CODEMP AND S.CODFILIALPD=P.CODFILIAL "
					+ "AND S.CODPROD=P.CODPROD ), 0 ) WHERE P.CODEMP=? AND P.CODFILIAL=?" );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "EQPRODUTO" ) );
			ps.executeUpdate();
			ps.close();

			// Comes last because it reads both values just written.
			ps = con.prepareStatement( "UPDATE EQPRODUTO SET SLDLIQPROD=SLDPROD-SLDRESPROD WHERE CODEMP=? AND CODFILIAL=?" );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "EQPRODUTO" ) );
			ps.executeUpdate();
			ps.close();

			// Single commit: when auto-commit is off, the steps before it take effect together.
			if ( !con.getAutoCommit() )
				con.commit();

			state( "Estoque reprocessado com sucesso!" );

		} catch ( SQLException err ) {
			try {
				// A failure in the rollback itself is only printed, so the user still gets the
				// error message below.
				if ( !con.getAutoCommit() )
					con.rollback();
			} catch ( SQLException e ) {
				e.printStackTrace();
			}
			state( "Erro no reprocessamento." );
			Funcoes.mensagemErro( this, "Erro ao reprocessar o estoque!\n" + err.getMessage(), true, con, err );
		}

	}

	private void state( String sStatus ) {

		lbStatus.setText( sStatus );

	}

	public void actionPerformed( ActionEvent evt ) {

		// Nothing runs unless the user confirms.
		if ( evt.getSource() == btProcessar
				&& Funcoes.mensagemConfirma( this, "Confirma o reprocessamento dos saldos de estoque?" ) == JOptionPane.YES_OPTION ) {

			// Disabled so a second click cannot start another run. The button is enabled again
			// after processar returns, also after an error, because processar catches
			// SQLException.
			btProcessar.setEnabled( false );
			new ProcessoSec( 100, new Processo() {

				public void run() {

					// The first task refreshes the status label so the step messages show up.
					lbStatus.updateUI();
				}
			}, new Processo() {

				public void run() {

					processar();
					btProcessar.setEnabled( true );
				}
			} ).iniciar();

		}

	}
}
