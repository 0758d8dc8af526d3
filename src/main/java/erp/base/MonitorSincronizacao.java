/*
 * Runs an internal window that, once given a connection, keeps turning budgets flagged for invoice
 * request into sales through stored procedures. setConexao stores the connection, turns isAtivo on
 * and starts a ProcessoSec with two Processo bodies. One paints the status label from isAtivo; the
 * other runs verifOrcSolicNFe("V") and then waits the Timeloop field's seconds, repeating while
 * isAtivo holds. Each pass creates a sale for a budget, copies its items and marks the budget 'I'
 * so later passes skip it. Sair, any failure in a pass and any failure while waiting all clear
 * isAtivo, which ends the loop.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.EFilho;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;

import javax.swing.JButton;
import javax.swing.SwingConstants;

import org.freedom.acao.Processo;
import org.freedom.bmps.Icone;
import org.freedom.componentes.JLabelPad;
import org.freedom.componentes.JPanelPad;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;
import org.freedom.componentes.ProcessoSec;

/**
 * Janela interna do monitor; o estado do serviço fica em isAtivo, que os métodos de conversão, a
 * espera em sleep e o rótulo de status consultam.
 */
public class MonitorSincronizacao extends EFilho implements ActionListener {

	private static final long serialVersionUID = 1L;

	private JPanelPad pinCli = new JPanelPad(430, 200);

	private JPanelPad pnRod = new JPanelPad(JPanelPad.TP_JPANEL, new BorderLayout());

	private final JPanelPad pinCab = new JPanelPad(0, 60);

	/**
	 * Seconds between conversion passes. montaTela fills in 30, which reaches sleep as 30 * 1000 =
	 * 30000 ms.
	 */
	private final JTextFieldPad txtTimeloop = new JTextFieldPad(4, 10, 0);

	private JButton btSair = new JButton("Sair", Icone.novo("btSair.gif"));

	private JPanelPad pinOpcoesGA = new JPanelPad();

	private JPanelPad pinOpcoesGS = new JPanelPad();

	private JLabelPad lbStatus = new JLabelPad();

	/**
	 * Polling loops read it, and the button handler and the error paths write it. Being volatile
	 * makes each write visible to those loops without locking.
	 */
	private volatile boolean isAtivo = false;

	public MonitorSincronizacao() {

		super(false);
		setTitulo("Monitor de Sincronização entre bancos de dados");
		setAtribos(5, 5, 420, 420);

		// Without a close button, Sair is the way to leave the window, and Sair also stops the
		// service.
		setClosable(false);
		setMaximizable(false);
		setResizable(false);
		montaTela();
		btSair.addActionListener(this);

	}

	private void montaTela() {

		Container c = getContentPane();
		c.setLayout(new BorderLayout());

		// Rodape
		btSair.setPreferredSize(new Dimension(100, 30));
		pnRod.setPreferredSize(new Dimension(350, 30));

		pnRod.add(btSair, BorderLayout.EAST);
		c.add(pnRod, BorderLayout.SOUTH);
		c.add(pinCli, BorderLayout.CENTER);

		String sDescricao = "Serviço de conversão automática";

		pinCli.adic(pinOpcoesGA, 5, 15, 390, 120);
		pinOpcoesGA.adic(new JLabelPad("Timeloop (s)"), 10, 10, 97, 20);
		pinOpcoesGA.adic(txtTimeloop, 10, 30, 97, 20);
		txtTimeloop.setVlrInteger(30);

		lbStatus.setForeground(Color.WHITE);
		lbStatus.setFont(new java.awt.Font("Arial", 1, 13));
		lbStatus.setHorizontalTextPosition(SwingConstants.CENTER);
		lbStatus.setOpaque(true);
		lbStatus.setVisible(true);

		// Starts red and DESLIGADO; the status Processo repaints it green once isAtivo is true.
		lbStatus.setText("   DESLIGADO");
		lbStatus.setBackground(Color.RED);

		pinOpcoesGA.adic(new JLabelPad("Status do Serviço"), 143, 10, 100, 20);
		pinOpcoesGA.adic(lbStatus, 143, 30, 100, 20);

		pinCli.adic(pinOpcoesGS, 5, 150, 390, 180);

	}

	public void actionPerformed(ActionEvent evt) {

		if (evt.getSource() == btSair) {
			// Cleared before dispose so the wait in sleep ends at once and the while loop in
			// verifOrcSolicNFe() stops after its current pass.
			isAtivo = false;
			dispose();
		}

	}

	public void setConexao(Connection cn) {

		// The connection is stored before the loop starts because every pass queries through con.
		super.setConexao(cn);
		// Must be true before the loop starts, or its while (isAtivo) test fails at once and no
		// pass runs.
		isAtivo = true;
		verifOrcSolicNFe();

	}

	/**
	 * One conversion pass, with sTipoVenda sent to both procedures as the sale type. Returns the
	 * last IRET value read, 0 when no budget matched, and 0 after any error.
	 */
	private Integer verifOrcSolicNFe(final String sTipoVenda) {

		StringBuilder sSql = new StringBuilder();

		PreparedStatement ps = null;
		ResultSet rs = null;

		PreparedStatement ps2 = null;
		ResultSet rs2 = null;

		PreparedStatement ps3 = null;

		int iCodVenda = 0;

		try {

			sSql.delete(0, sSql.length());
			// FIRST 4 caps a pass at four budgets. The rest are left for later passes, which reach
			// them because processed budgets leave the S/C filter.
			sSql.append("SELECT FIRST 4 CODEMP, CODFILIAL, CODORC ");
			sSql.append("FROM VDORCAMENTO ");
			sSql.append("WHERE CODEMP = ? AND CODFILIAL = ? ");
			sSql.append("AND SOLICITANFE IN ( 'S', 'C' ) ");

			ps = con.prepareStatement(sSql.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			ps.setInt(1, Aplicativo.iCodEmp);
			ps.setInt(2, ListaCampos.getMasterFilial("VDORCAMENTO"));
			rs = ps.executeQuery();

			while (rs.next()) {

				sSql.delete(0, sSql.length());

				// Creates the sale for the budget and returns its code in IRET; the fifth argument
				// is sent as SQL NULL.
				sSql.append("SELECT IRET FROM VDADICVENDAORCSP( ?, ?, ?, ?, ? )");

				ps2 = con.prepareStatement(sSql.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				ps2.setInt(1, rs.getInt("CODORC"));
				ps2.setInt(2, rs.getInt("CODFILIAL"));
				ps2.setInt(3, rs.getInt("CODEMP"));
				ps2.setString(4, sTipoVenda);
				ps2.setNull(5, Types.INTEGER);

				rs2 = ps2.executeQuery();

				if (rs2.next()) {
					iCodVenda = rs2.getInt(1);
				}

				ps2.close();

				// Items are copied only when the procedure returned a positive sale code.
				if (iCodVenda > 0) {

					sSql.delete(0, sSql.length());

					sSql.append("SELECT CODITORC, QTDITORC, VLRDESCITORC ");
					sSql.append("FROM VDITORCAMENTO ");
					sSql.append("WHERE CODORC = ? ");
					sSql.append("AND CODFILIAL = ? ");
					sSql.append("AND CODEMP = ? ");

					ps2 = con.prepareStatement(sSql.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
					ps2.setInt(1, rs.getInt("CODORC"));
					ps2.setInt(2, rs.getInt("CODFILIAL"));
					ps2.setInt(3, rs.getInt("CODEMP"));

					rs2 = ps2.executeQuery();

					while (rs2.next()) {

						sSql.delete(0, sSql.length());

						// Called once per budget item, adding it to sale iCodVenda with its
						// quantity and discount.
						sSql.append("EXECUTE PROCEDURE VDADICITVENDAORCSP ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )");

						ps3 = con.prepareStatement(sSql.toString());

						ps3.setInt(1, ListaCampos.getMasterFilial("VDVENDA"));
						ps3.setInt(2, iCodVenda);
						ps3.setInt(3, rs.getInt("CODORC"));
						ps3.setInt(4, rs2.getInt("CODITORC"));
						ps3.setInt(5, rs.getInt("CODFILIAL"));
						ps3.setInt(6, rs.getInt("CODEMP"));
						ps3.setString(7, sTipoVenda);
						ps3.setString(8, "");
						ps3.setBigDecimal(9, rs2.getBigDecimal("QTDITORC"));
						// A null discount is sent as 0.00 rather than NULL.
						ps3.setBigDecimal(10, rs2.getString("VLRDESCITORC") == null ? new BigDecimal("0.00") : rs2.getBigDecimal("VLRDESCITORC"));

						ps3.execute();
						ps3.close();

					}

					rs2.close();
					ps2.close();

				}

				// Runs whether or not a sale was created, so the budget leaves the SOLICITANFE IN
				// ('S','C') filter and is not taken again. With FIRST 4, this is what lets the
				// next pass reach further budgets.
				sSql.delete(0, sSql.length());
				sSql.append("UPDATE VDORCAMENTO SET ");
				sSql.append("SOLICITANFE='I' ");
				sSql.append("WHERE CODORC = ? ");
				sSql.append("AND CODFILIAL = ? ");
				sSql.append("AND CODEMP = ? ");

				ps2 = con.prepareStatement(sSql.toString());

				ps2.setInt(1, rs.getInt("CODORC"));
				ps2.setInt(2, rs.getInt("CODFILIAL"));
				ps2.setInt(3, rs.getInt("CODEMP"));

				ps2.execute();
				ps2.close();

			}

			// With auto-commit on, each statement is already committed. Otherwise the whole pass,
			// all budgets together, is committed here.
			if (con.getAutoCommit() == false) {
				con.commit();
			}

		} catch (Exception e) {
			Funcoes.mensagemErro(this, "Erro ao verificar Orçamentos! " + e.toString(), true, con, e);
			e.printStackTrace();
			iCodVenda = 0;
			// Any failure switches the service off, so the loop ends and the label turns red on
			// its next repaint.
			isAtivo = false;
		} finally {
			try {
				if (ps3 != null) {
					ps3.close();
				}
				if (ps2 != null) {
					ps2.close();
				}
				if (ps != null) {
					ps.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return new Integer(iCodVenda);

	}

	/**
	 * Same steps as the pass above, but for the one budget given by iCodOrc under the current
	 * company and branch; it also sets STATUSORC to 'OV'. Returns the IRET sale code, or 0 when
	 * the budget is not found or on error.
	 */
	private Integer gerarSelVendaNFe(String sTipoVenda, final int iCodOrc) {

		StringBuilder sSql = new StringBuilder();

		PreparedStatement ps = null;
		ResultSet rs = null;

		PreparedStatement ps2 = null;
		ResultSet rs2 = null;

		PreparedStatement ps3 = null;

		int iCodVenda = 0;

		try {

			sSql.delete(0, sSql.length());
			sSql.append("SELECT CODEMP, CODFILIAL, CODORC ");
			sSql.append("FROM VDORCAMENTO ");
			sSql.append("WHERE CODEMP = ? AND CODFILIAL = ? AND CODORC = ? ");

			ps = con.prepareStatement(sSql.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			ps.setInt(1, Aplicativo.iCodEmp);
			ps.setInt(2, ListaCampos.getMasterFilial("VDORCAMENTO"));
			ps.setInt(3, iCodOrc);
			rs = ps.executeQuery();

			while (rs.next()) {

				sSql.delete(0, sSql.length());

				sSql.append("SELECT IRET FROM VDADICVENDAORCSP( ?, ?, ?, ?, ? )");

				ps2 = con.prepareStatement(sSql.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
				ps2.setInt(1, rs.getInt("CODORC"));
				ps2.setInt(2, rs.getInt("CODFILIAL"));
				ps2.setInt(3, rs.getInt("CODEMP"));
				ps2.setString(4, sTipoVenda);
				ps2.setNull(5, Types.INTEGER);

				rs2 = ps2.executeQuery();

				if (rs2.next()) {
					iCodVenda = rs2.getInt(1);
				}

				ps2.close();

				if (iCodVenda > 0) {

					sSql.delete(0, sSql.length());

					sSql.append("SELECT CODITORC, QTDITORC, VLRDESCITORC ");
					sSql.append("FROM VDITORCAMENTO ");
					sSql.append("WHERE CODORC = ? AND CODFILIAL = ? AND CODEMP = ? ");

					ps2 = con.prepareStatement(sSql.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
					ps2.setInt(1, rs.getInt("CODORC"));
					ps2.setInt(2, rs.getInt("CODFILIAL"));
					ps2.setInt(3, rs.getInt("CODEMP"));

					rs2 = ps2.executeQuery();

					while (rs2.next()) {

						sSql.delete(0, sSql.length());

						sSql.append("EXECUTE PROCEDURE VDADICITVENDAORCSP ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )");

						ps3 = con.prepareStatement(sSql.toString());

						ps3.setInt(1, ListaCampos.getMasterFilial("VDVENDA"));
						ps3.setInt(2, iCodVenda);
						ps3.setInt(3, rs.getInt("CODORC"));
						ps3.setInt(4, rs2.getInt("CODITORC"));
						ps3.setInt(5, rs.getInt("CODFILIAL"));
						ps3.setInt(6, rs.getInt("CODEMP"));
						ps3.setString(7, sTipoVenda);
						ps3.setString(8, "");
						ps3.setBigDecimal(9, rs2.getBigDecimal("QTDITORC"));
						ps3.setBigDecimal(10, rs2.getString("VLRDESCITORC") == null ? new BigDecimal("0.00") : rs2.getBigDecimal("VLRDESCITORC"));

						ps3.execute();
						ps3.close();

					}

					rs2.close();
					ps2.close();

				}

				sSql.delete(0, sSql.length());
				sSql.append("UPDATE VDORCAMENTO SET ");
				sSql.append("SOLICITANFE='I', STATUSORC='OV' ");
				sSql.append("WHERE CODORC = ? AND CODFILIAL = ? AND CODEMP = ?");

				ps2 = con.prepareStatement(sSql.toString());

				ps2.setInt(1, rs.getInt("CODORC"));
				ps2.setInt(2, rs.getInt("CODFILIAL"));
				ps2.setInt(3, rs.getInt("CODEMP"));

				ps2.execute();
				ps2.close();

			}

			if (con.getAutoCommit() == false) {
				con.commit();
			}

		} catch (Exception e) {
			Funcoes.mensagemErro(this, "Erro na geração seletiva de Vendas a partir do Orçamento selecionado! " + e.toString(), true, con, e);
			e.printStackTrace();
			iCodVenda = 0;
			// As in the pass above, an error also switches the service off.
			isAtivo = false;
		}

		return new Integer(iCodVenda);

	}

	/**
	 * Builds and starts the ProcessoSec. Returns true when iniciar() returns without an exception,
	 * and false if building or starting throws.
	 */
	private boolean verifOrcSolicNFe() {

		try {

			ProcessoSec pSec = new ProcessoSec(10000, new Processo() {

				public void run() {
					lbStatus.setText(isAtivo ? "   LIGADO" : "   DESLIGADO");
					lbStatus.setBackground(isAtivo ? Color.GREEN : Color.RED);
				}
			}, new Processo() {

				public void run() {
					// Rechecked after each pass and each wait. Because sleep returns early when
					// isAtivo drops, Sair ends the loop without waiting out the full interval.
					while (isAtivo) {
						verifOrcSolicNFe("V");
						try {
							sleep(txtTimeloop.getVlrInteger().intValue() * 1000);
						} catch (Exception e) {
							// A failure while reading the interval or waiting also switches the
							// service off.
							isAtivo = false;
						}
					}

				}
			});

			pSec.iniciar();

			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;

	}

	// Espera ativa até passar o tempo pedido ou o serviço ser desligado.
	private void sleep(int iMillissegundos) throws Exception {

		// With the default Timeloop of 30 the argument is 30000, so this returns after about 30 s
		// of wall-clock time unless isAtivo is cleared first.
		long tempoInicial = System.currentTimeMillis();
		long tempoFinal;
		int iDiferenca;

		while (isAtivo) {
			tempoFinal = System.currentTimeMillis();
			iDiferenca = (int) (tempoFinal - tempoInicial);
			if (iDiferenca >= iMillissegundos) {
				break;
			}
		}

	}

}
