/*
 * Generates a stock-count snapshot for a chosen date. actionPerformed checks the date, disables
 * the Gerar button and hands gerar to a ProcessoSec, together with a step that refreshes the
 * status label. gerar refuses to run if rows already exist for that date. Otherwise it reads the
 * stock balances and inserts one inventory row per balance, numbering the rows on from the current
 * maximum code. It commits at the end or rolls back on an SQL error.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.EFilho;

import java.awt.event.ActionEvent;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import javax.swing.JButton;

import org.freedom.acao.Processo;
import org.freedom.bmps.Icone;
import org.freedom.componentes.JLabelPad;
import org.freedom.componentes.JPanelPad;
import org.freedom.componentes.JTextFieldFK;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;
import org.freedom.componentes.ProcessoSec;

/**
 * Geração de inventário: grava em EQINVPROD, para a data informada, um item por saldo de estoque
 * (EQSALDOPROD) dos produtos que não são serviço, com o saldo como quantidade inventariada e o
 * custo médio como preço. Sem almoxarifado, gera para todos.
 */
public class EGeraInventario extends EFilho {

	private static final long serialVersionUID = 1L;

	private JPanelPad pinCab = new JPanelPad( 400, 130 );

	private JTextFieldPad txtDataInv = new JTextFieldPad( 1, 10, 0 );

	private JTextFieldPad txtCodAlmox = new JTextFieldPad( 4, 8, 0 );

	private JTextFieldFK txtDescAlmox = new JTextFieldFK( 0, 40, 0 );

	private JButton btGerar = new JButton( "Gerar", Icone.novo( "btExecuta.gif" ) );

	private JLabelPad lbStatus = new JLabelPad( "Aguardando..." );

	private ListaCampos lcAlmox = new ListaCampos( this );

	public EGeraInventario() {

		super( false );
		setTitulo( "Geração de Inventários" );
		setAtribos( 50, 50, 410, 200 );

		montaFK( lcAlmox, txtCodAlmox, txtDescAlmox, "CodAlmox", "DescAlmox", "Cód.almox.", "Descrição do almoxarifado", "ALMOX", "EQ" );

		pinCab.adic( new JLabelPad( "Data do inventário" ), 7, 0, 150, 20 );
		pinCab.adic( txtDataInv, 7, 20, 120, 20 );
		pinCab.adic( btGerar, 250, 10, 120, 30 );
		pinCab.adic( new JLabelPad( "Cód.almox." ), 7, 40, 80, 20 );
		pinCab.adic( txtCodAlmox, 7, 60, 80, 20 );
		pinCab.adic( new JLabelPad( "Descrição do almoxarifado" ), 90, 40, 280, 20 );
		pinCab.adic( txtDescAlmox, 90, 60, 280, 20 );
		pinCab.adic( lbStatus, 7, 90, 360, 20 );

		getContentPane().add( pinCab );
		adicBotaoSair();

		txtDataInv.setVlrDate( new Date() );
		btGerar.addActionListener( this );

	}

	private void gerar() {

		// A warehouse code above zero narrows both the duplicate check and the balance query to
		// that warehouse; otherwise all warehouses are used.
		boolean bAlmox = txtCodAlmox.getVlrInteger() > 0;
		// Branch used for the inserted rows and for the duplicate and maximum-code queries; the
		// balance query asks for the EQSALDOPROD branch separately.
		int iFilial = ListaCampos.getMasterFilial( "EQINVPROD" );
		int iItens = 0;

		try {

			PreparedStatement ps = con.prepareStatement( "SELECT COUNT(*) FROM EQINVPROD WHERE CODEMP=? AND CODFILIAL=? AND DATAINVP=?"
					+ ( bAlmox ? " AND CODALMOX=?" : "" ) );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, iFilial );
			ps.setDate( 3, Funcoes.dateToSQLDate( txtDataInv.getVlrDate() ) );
			if ( bAlmox )
				ps.setInt( 4, txtCodAlmox.getVlrInteger() );
			ResultSet rs = ps.executeQuery();
			rs.next();
			int iExistentes = rs.getInt( 1 );
			rs.close();
			ps.close();

			// Any existing row blocks the whole run. Without a warehouse, any row on that date
			// counts; with one, only rows for that warehouse count. Nothing is written in this
			// case.
			if ( iExistentes > 0 ) {
				state( "Nada gerado." );
				Funcoes.mensagemInforma( this, "Já existe inventário nesta data!\nUse a Deleção de Inventários antes de gerar de novo." );
				return;
			}

			// COALESCE makes the start 0 when the branch has no rows yet. Each insert
			// pre-increments, so with a maximum of 120 and three balances the new codes are 121,
			// 122 and 123.
			ps = con.prepareStatement( "SELECT COALESCE(MAX(CODINVPROD),0) FROM EQINVPROD WHERE CODEMP=? AND CODFILIAL=?" );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, iFilial );
			rs = ps.executeQuery();
			rs.next();
			int iCodInv = rs.getInt( 1 );
			rs.close();
			ps.close();

			// Products with TIPOPROD 'S' are left out. A missing balance becomes 0, and the cost
			// falls back from the balance's own average cost to the product's, then to 0.
			ps = con.prepareStatement( "SELECT S.CODEMPPD, S.CODFILIALPD, S.CODPROD, S.CODEMPAX, S.CODFILIALAX, S.CODALMOX, "
					+ "COALESCE(S.SLDPROD,0) SLDPROD, COALESCE(S.CUSTOMPMPROD,P.CUSTOMPMPROD,0) CUSTOMPMPROD, P.REFPROD, P.CODBARPROD "
					+ "FROM EQSALDOPROD S INNER JOIN EQPRODUTO P ON P.CODEMP=S.CODEMPPD AND P.CODFILIAL=S.CODFILIALPD AND P.CODPROD=S.CODPROD "
					+ "WHERE S.CODEMP=? AND S.CODFILIAL=? AND P.TIPOPROD<>'S' " + ( bAlmox ? "AND S.CODALMOX=? " : "" )
					+ "ORDER BY S.CODPROD, S.CODALMOX" );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "EQSALDOPROD" ) );
			if ( bAlmox )
				ps.setInt( 3, txtCodAlmox.getVlrInteger() );
			rs = ps.executeQuery();

			PreparedStatement psIns = con.prepareStatement( "INSERT INTO EQINVPROD ( CODEMP, CODFILIAL, CODINVPROD, CODEMPPD, CODFILIALPD, CODPROD, "
					+ "CODEMPAX, CODFILIALAX, CODALMOX, DATAINVP, SLDATUALINVP, SLDDIGINVP, QTDINVP, PRECOINVP, REFPROD, CODBARPROD, EMMANUT ) "
					+ "VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 'N' )" );

			while ( rs.next() ) {
				state( "Gerando produto " + rs.getInt( "CODPROD" ) );
				psIns.setInt( 1, Aplicativo.iCodEmp );
				psIns.setInt( 2, iFilial );
				psIns.setInt( 3, ++iCodInv );
				psIns.setInt( 4, rs.getInt( "CODEMPPD" ) );
				psIns.setInt( 5, rs.getInt( "CODFILIALPD" ) );
				psIns.setInt( 6, rs.getInt( "CODPROD" ) );
				psIns.setInt( 7, rs.getInt( "CODEMPAX" ) );
				psIns.setInt( 8, rs.getInt( "CODFILIALAX" ) );
				psIns.setInt( 9, rs.getInt( "CODALMOX" ) );
				psIns.setDate( 10, Funcoes.dateToSQLDate( txtDataInv.getVlrDate() ) );
				// The balance goes into the current balance, the typed balance and the counted
				// quantity alike, so the snapshot starts out matching the book stock.
				psIns.setBigDecimal( 11, rs.getBigDecimal( "SLDPROD" ) );
				psIns.setBigDecimal( 12, rs.getBigDecimal( "SLDPROD" ) );
				psIns.setBigDecimal( 13, rs.getBigDecimal( "SLDPROD" ) );
				psIns.setBigDecimal( 14, rs.getBigDecimal( "CUSTOMPMPROD" ) );
				psIns.setString( 15, rs.getString( "REFPROD" ) );
				psIns.setString( 16, rs.getString( "CODBARPROD" ) );
				psIns.executeUpdate();
				iItens++;
			}

			rs.close();
			ps.close();
			psIns.close();
			// Commits only when auto-commit is off; with auto-commit on, each insert was already
			// saved as it ran.
			if ( !con.getAutoCommit() )
				con.commit();

			state( iItens + " itens gerados." );

		} catch ( SQLException err ) {
			// When auto-commit is off, the rollback discards the inserts made so far in this run;
			// with auto-commit on, rows inserted before the error stay.
			try {
				if ( !con.getAutoCommit() )
					con.rollback();
			} catch ( SQLException e ) {
				e.printStackTrace();
			}
			state( "Erro na geração." );
			Funcoes.mensagemErro( this, "Erro ao gerar o inventário!\n" + err.getMessage(), true, con, err );
		}

	}

	private void state( String sStatus ) {

		lbStatus.setText( sStatus );

	}

	public void actionPerformed( ActionEvent evt ) {

		if ( evt.getSource() == btGerar ) {

			// An empty date stops before anything starts and leaves the button enabled.
			if ( txtDataInv.getVlrString().trim().length() == 0 ) {
				Funcoes.mensagemInforma( this, "Informe a data do inventário!" );
				txtDataInv.requestFocus();
				return;
			}

			// The button stays disabled until gerar returns, because the second Processo
			// re-enables it only after that call. gerar handles SQL errors itself, so those paths
			// also reach the re-enable.
			btGerar.setEnabled( false );
			new ProcessoSec( 100, new Processo() {

				public void run() {

					lbStatus.updateUI();
				}
			}, new Processo() {

				public void run() {

					gerar();
					btGerar.setEnabled( true );
				}
			} ).iniciar();

		}

	}

	public void setConexao( Connection cn ) {

		super.setConexao( cn );
		lcAlmox.setConexao( cn );

	}
}
