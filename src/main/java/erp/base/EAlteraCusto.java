/*
 * A Swing form that looks up one product by code and shows its MPM and PEPS costs, its base and
 * wholesale prices, its balance and the value of its last purchase. It lets the user write those
 * costs and prices back, or repair zeroed costs for many products in one batch. Product fields are
 * filled through lcProd, which is read-only. After each load, afterCarrega adds the last-purchase
 * value. Both write paths use the inherited connection with auto-commit turned off and restore the
 * previous auto-commit flag in finally. setConexao must therefore run before any lookup or save.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.funcoes.FuncoesProdutos;
import erp.telas.Aplicativo;
import erp.telas.EFilho;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.BorderFactory;
import javax.swing.JButton;

import org.freedom.acao.CarregaEvent;
import org.freedom.acao.CarregaListener;
import org.freedom.bmps.Icone;
import org.freedom.componentes.GuardaCampo;
import org.freedom.componentes.JLabelPad;
import org.freedom.componentes.JPanelPad;
import org.freedom.componentes.JTextFieldFK;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;

/**
 * Listens to its own three buttons and to lcProd loads, so that every product lookup ends in
 * afterCarrega.
 */
public class EAlteraCusto extends EFilho implements ActionListener, CarregaListener {
	private static final long serialVersionUID = 1L;

	private JPanelPad pinGeral = new JPanelPad(650, 400);

	private JPanelPad pnRod = new JPanelPad(JPanelPad.TP_JPANEL, new BorderLayout());

	/**
	 * Key of the form: it drives the lcProd lookup and supplies CODPROD to every UPDATE in this
	 * class.
	 */
	private JTextFieldPad txtCodProd = new JTextFieldPad(4, 10, 0);

	private JTextFieldPad txtCodBarras = new JTextFieldPad(0, 13, 0);

	private JTextFieldPad txtRefProd = new JTextFieldPad(0, 13, 0);

	private JTextFieldPad txtCLoteProd = new JTextFieldPad(0, 1, 0);

	private JTextFieldPad txtVerifProd = new JTextFieldPad(0, 1, 0);

	/**
	 * Unlike the FK fields, the cost and price fields are editable, and alteraCusto writes back
	 * whatever they hold.
	 */
	private JTextFieldPad txtCustoPEPSProd = new JTextFieldPad(8, 15, 5);

	private JTextFieldPad txtCustoMPMProd = new JTextFieldPad(8, 15, 5);

	// Campos de Preço do Produto
	private JTextFieldPad txtPrecoBaseProd = new JTextFieldPad(8, 10, Aplicativo.casasDecFin);
	private JTextFieldPad txtPrecoAtacado = new JTextFieldPad(8, 15,
			Aplicativo.casasDecFin);

	private JTextFieldFK txtDescProd = new JTextFieldFK(0, 50, 0);

	private JTextFieldFK txtDescProdAux = new JTextFieldFK(0, 50, 0);

	/**
	 * Balance is display only; neither write path reads it.
	 */
	private JTextFieldFK txtSldLiqProd = new JTextFieldFK(8, 15, Aplicativo.casasDecFin);

	/**
	 * Not mapped in lcProd; only afterCarrega fills it, and montaTela disables it.
	 */
	private JTextFieldFK txtUltimaCompra = new JTextFieldFK(8, 15, Aplicativo.casasDecFin);

	private JButton btAltCusto = new JButton("Salvar Alteração", Icone.novo("btGerar.gif"));

	private JButton btCorrigirZero = new JButton("Corrigir Custos Zerados em Lote", Icone.novo("btGerar.gif"));

	private JButton btSair = new JButton("Sair", Icone.novo("btSair.gif"));

	/**
	 * Single lookup source for the product fields, bound to the connection in setConexao.
	 */
	private ListaCampos lcProd = new ListaCampos(this, "");

	public EAlteraCusto() {
		super(false);
		setTitulo("Auditoria e Alteração de Custos");
		setAtribos(50, 50, 680, 500);

		// Eventos
		btSair.addActionListener(this);
		btAltCusto.addActionListener(this);
		btCorrigirZero.addActionListener(this);
		lcProd.addCarregaListener(this);

		montaListaCampos();
		montaTela();
	}

	/**
	 * Maps each text field to a column of the product table so one lookup fills all of them. The
	 * key field is the only one added with flag 1 instead of -3.
	 */
	public void montaListaCampos() {
		// Mapeamento do ListaCampos do Produto
		lcProd.add(new GuardaCampo(txtCodProd, "codprod", "Cód.Prod.", (byte) 1, false));
		lcProd.add(new GuardaCampo(txtDescProd, "DescProd", "Descrição do Produto", (byte) -3, false));
		lcProd.add(new GuardaCampo(txtCodBarras, "CodBarProd", "Código de barras", (byte) -3, false));
		lcProd.add(new GuardaCampo(txtRefProd, "RefProd", "Referência", (byte) -3, false));
		lcProd.add(new GuardaCampo(txtPrecoBaseProd, "PrecoBaseProd", "Preço Base", (byte) -3, false));
		lcProd.add(new GuardaCampo(txtSldLiqProd, "SldLiqProd", "Saldo", (byte) -3, false));
		lcProd.add(new GuardaCampo(txtPrecoAtacado, "PrecoAtacado", "Preço Atacado", (byte) -3, false));
		lcProd.add(new GuardaCampo(txtCustoMPMProd, "CustoMPMProd", "Custo MPM", (byte) -3, false));
		lcProd.add(new GuardaCampo(txtCustoPEPSProd, "CustoPEPSProd", "Custo PEPS", (byte) -3, false));
		lcProd.add(new GuardaCampo(txtDescProdAux, "DescAuxProd", "Descrição auxiliar do Produto", (byte) -3,
				false));
		lcProd.add(new GuardaCampo(txtCLoteProd, "CLoteProd", "C/Lote", (byte) -3, false));
		lcProd.add(new GuardaCampo(txtVerifProd, "VerifProd", "Verif.custo", (byte) -3, false));

		// With read-only set and query commit off, lcProd never writes; saving goes through the
		// explicit UPDATEs in alteraCusto.
		lcProd.montaSql(false, "PRODUTO", "EQ");
		lcProd.setQueryCommit(false);
		lcProd.setReadOnly(true);

		// Linking the code field to lcProd makes entering a code trigger the load and then
		// afterCarrega.
		txtCodProd.setTabelaExterna(lcProd);
		txtCodProd.setFK(true);
		txtCodProd.setNomeCampo("CodProd");
	}

	public void montaTela() {
		Container c = getContentPane();
		c.setLayout(new BorderLayout());

		btSair.setPreferredSize(new Dimension(100, 30));
		pnRod.setPreferredSize(new Dimension(680, 40));
		pnRod.add(btSair, BorderLayout.EAST);
		c.add(pnRod, BorderLayout.SOUTH);
		c.add(pinGeral, BorderLayout.CENTER);

		// yLin is the baseline of the current row, and each caption sits 20 pixels above its
		// field. For example, the first row gets yLin 45, so its caption is at 25 and the code
		// field at 45.
		int xCol = 10;
		int yLin = 10;

		// --- BLOCO SUPERIOR: Identificação ---
		JLabelPad lbIdent = new JLabelPad();
		lbIdent.setBorder(BorderFactory.createTitledBorder("Identificação do Produto"));
		pinGeral.adic(lbIdent, 5, yLin, 640, 110);

		yLin += 35;
		pinGeral.adic(new JLabelPad("Cód. Produto"), xCol, yLin - 20, 100, 20);
		pinGeral.adic(txtCodProd, xCol, yLin, 100, 20);
		pinGeral.adic(new JLabelPad("Descrição do Produto"), xCol + 110, yLin - 20, 510, 20);
		pinGeral.adic(txtDescProd, xCol + 110, yLin, 510, 20);

		yLin += 40;
		pinGeral.adic(new JLabelPad("Cód. Barras"), xCol, yLin - 20, 150, 20);
		pinGeral.adic(txtCodBarras, xCol, yLin, 150, 20);
		pinGeral.adic(new JLabelPad("Referência"), xCol + 160, yLin - 20, 150, 20);
		pinGeral.adic(txtRefProd, xCol + 160, yLin, 150, 20);
		pinGeral.adic(new JLabelPad("Saldo Atual"), xCol + 320, yLin - 20, 100, 20);
		pinGeral.adic(txtSldLiqProd, xCol + 320, yLin, 100, 20);

		// --- BLOCO DO MEIO: Gerenciamento de Custos ---
		yLin += 70;
		JLabelPad lbCustos = new JLabelPad();
		lbCustos.setBorder(BorderFactory.createTitledBorder("Auditoria e Correção de Custos"));
		pinGeral.adic(lbCustos, 5, yLin - 20, 640, 120);

		yLin += 15;
		pinGeral.adic(new JLabelPad("Custo Médio (MPM)"), xCol, yLin - 20, 120, 20);
		pinGeral.adic(txtCustoMPMProd, xCol, yLin, 120, 20);
		pinGeral.adic(new JLabelPad("Custo PEPS"), xCol + 130, yLin - 20, 120, 20);
		pinGeral.adic(txtCustoPEPSProd, xCol + 130, yLin, 120, 20);
		pinGeral.adic(new JLabelPad("Última Compra (R$)"), xCol + 300, yLin - 20, 120, 20);
		pinGeral.adic(txtUltimaCompra, xCol + 300, yLin, 120, 20);

		// The value here comes only from afterCarrega, so the user cannot edit it.
		txtUltimaCompra.setAtivo(false);

		yLin += 45;
		pinGeral.adic(btAltCusto, xCol, yLin, 160, 30);

		// --- BLOCO: Gerenciamento de Preços ---
		yLin += 70;
		JLabelPad lbPrecos = new JLabelPad();
		lbPrecos.setBorder(BorderFactory.createTitledBorder("Preços de Venda"));
		pinGeral.adic(lbPrecos, 5, yLin - 20, 640, 80);

		yLin += 15;
		pinGeral.adic(new JLabelPad("Preço Base (Varejo)"), xCol, yLin - 20, 120, 20);
		pinGeral.adic(txtPrecoBaseProd, xCol, yLin, 120, 20);
		pinGeral.adic(new JLabelPad("Preço Atacado"), xCol + 130, yLin - 20, 120, 20);
		pinGeral.adic(txtPrecoAtacado, xCol + 130, yLin, 120, 20);

		// --- BLOCO INFERIOR: Correção Lote ---
		yLin += 70;
		JLabelPad lbLote = new JLabelPad();
		lbLote.setBorder(BorderFactory.createTitledBorder("Ferramenta de Reparo Massivo"));
		pinGeral.adic(lbLote, 5, yLin - 20, 640, 80);

		yLin += 10;
		pinGeral.adic(btCorrigirZero, xCol, yLin, 250, 30);
		yLin -= 5;
		pinGeral.adic(new JLabelPad("Localiza todos os custos zerados no estoque e substitui pelo"), xCol + 260, yLin, 370,
				30);
		yLin += 20;
		pinGeral.adic(new JLabelPad("valor da última compra."), xCol + 260, yLin, 370, 30);
	}

	@Override
	public void afterCarrega(CarregaEvent cevt) {
		// With no product loaded (code 0), the field is reset to zero instead of querying.
		if (txtCodProd.getVlrInteger() > 0) {
			BigDecimal ultCompra = FuncoesProdutos.getVlrUltimaCompra(con, txtCodProd.getVlrInteger(), 1, "S");
			txtUltimaCompra.setVlrBigDecimal(ultCompra);
		} else {
			txtUltimaCompra.setVlrBigDecimal(BigDecimal.ZERO);
		}
	}

	/**
	 * Refuses to run without a product, then saves the four form values to the product row and
	 * copies the MPM cost to its balance rows, all in one transaction.
	 */
	private void alteraCusto() {
		if (txtCodProd.getVlrInteger() <= 0) {
			Funcoes.mensagemInforma(this, "Selecione um Produto primeiro!");
			return;
		}

		// Query que salva Custos e Preços
		String sSQL_P = "UPDATE EQPRODUTO SET CUSTOMPMPROD=?, CUSTOPEPSPROD=?, PRECOBASEPROD=?, PRECOATACADO=?, DTALT='now', IDUSUALT=USER "
				+ "WHERE CODPROD=? AND CODEMP=? AND CODFILIAL=?";

		String sSQL_S = "UPDATE EQSALDOPROD SET CUSTOMPMPROD=?, DTALT='now', IDUSUALT=USER "
				+ "WHERE CODPROD=? AND CODEMPPD=? AND CODFILIALPD=?";

		// Defaults to true so that finally still has a value to restore if getAutoCommit itself
		// throws.
		boolean bOldCommit = true;

		try {
			bOldCommit = con.getAutoCommit();
			con.setAutoCommit(false);

			PreparedStatement ps = con.prepareStatement(sSQL_P);
			ps.setBigDecimal(1, txtCustoMPMProd.getVlrBigDecimal());
			ps.setBigDecimal(2, txtCustoPEPSProd.getVlrBigDecimal());
			ps.setBigDecimal(3, txtPrecoBaseProd.getVlrBigDecimal());
			ps.setBigDecimal(4, txtPrecoAtacado.getVlrBigDecimal());
			ps.setInt(5, txtCodProd.getVlrInteger());
			ps.setInt(6, Aplicativo.iCodEmp);
			// The branch comes from getMasterFilial for EQPRODUTO, and the balance update below
			// reuses it for CODFILIALPD.
			ps.setInt(7, ListaCampos.getMasterFilial("EQPRODUTO"));
			ps.executeUpdate();
			ps.close();

			// The PEPS cost and the prices are not copied to balance rows; only CUSTOMPMPROD is.
			// Every matching balance row is updated, whether there are none or many.
			PreparedStatement psSld = con.prepareStatement(sSQL_S);
			psSld.setBigDecimal(1, txtCustoMPMProd.getVlrBigDecimal());
			psSld.setInt(2, txtCodProd.getVlrInteger());
			psSld.setInt(3, Aplicativo.iCodEmp);
			psSld.setInt(4, ListaCampos.getMasterFilial("EQPRODUTO"));
			psSld.executeUpdate();
			psSld.close();

			// Committing only after both updates means a failure in the second rolls back the
			// first as well.
			con.commit();
			Funcoes.mensagemInforma(this, "Custos e Preços do Produto alterados com Sucesso!");
		} catch (SQLException err) {
			// Rollback errors are swallowed so the user still sees the original SQL error message.
			try {
				con.rollback();
			} catch (Exception e) {
			}
			Funcoes.mensagemErro(this, "Erro ao alterar valores do Produto!\n" + err.getMessage(), true, con, err);
			err.printStackTrace();
		} finally {
			try {
				con.setAutoCommit(bOldCommit);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Finds active products with a missing or non-positive cost and queues updates that set
	 * product, balance and movement costs to each product's last-purchase value. It then runs all
	 * the queued updates in one transaction.
	 */
	private void corrigirCustosZeradosLote() {
		int confirm = Funcoes.mensagemConfirma(this,
				"Atenção: O sistema vai rastrear todos os Produtos ativos com Custo zerado e tentar recuperar o valor na última Nota de Compra.\nIsso pode levar alguns minutos. Deseja prosseguir?",
				"S");

		// Any answer other than 0 cancels before touching the database.
		if (confirm != 0)
			return;

		// A product qualifies if either cost is null or not positive. For example, MPM 10 with
		// PEPS 0 qualifies, and both costs are then overwritten with the last purchase.
		String sSQLBusca = "SELECT CODPROD FROM EQPRODUTO WHERE CODEMP=? AND CODFILIAL=? AND ATIVOPROD='S' "
				+ "AND (CUSTOMPMPROD IS NULL OR CUSTOMPMPROD <= 0 OR CUSTOPEPSPROD IS NULL OR CUSTOPEPSPROD <= 0)";

		String sSQL_P = "UPDATE EQPRODUTO SET CUSTOMPMPROD=?, CUSTOPEPSPROD=?, DTALT='now', IDUSUALT=USER "
				+ "WHERE CODPROD=? AND CODEMP=? AND CODFILIAL=?";

		String sSQL_S = "UPDATE EQSALDOPROD SET CUSTOMPMPROD=?, DTALT='now', IDUSUALT=USER "
				+ "WHERE CODPROD=? AND CODEMPPD=? AND CODFILIALPD=?";

		// Atualiza também o custo auxiliar (CUSTOMPMMOVPRODAX) das movimentações com custo zerado
		String sSQL_M = "UPDATE EQMOVPROD SET CUSTOMPMMOVPROD=?, CUSTOMPMMOVPRODAX=?, DTALT='now', IDUSUALT=USER "
				+ "WHERE CODPROD=? AND CODEMPPD=? AND CODFILIALPD=? AND (CUSTOMPMMOVPROD IS NULL OR CUSTOMPMMOVPROD <= 0)";

		boolean bOldCommit = true;
		// Counts queued products, not rows changed; each product adds one entry to each of the
		// three batches.
		int iCorrigidos = 0;

		try {
			bOldCommit = con.getAutoCommit();
			con.setAutoCommit(false);

			PreparedStatement psBusca = con.prepareStatement(sSQLBusca);
			psBusca.setInt(1, Aplicativo.iCodEmp);
			psBusca.setInt(2, ListaCampos.getMasterFilial("EQPRODUTO"));
			ResultSet rs = psBusca.executeQuery();

			PreparedStatement psUpdProd = con.prepareStatement(sSQL_P);
			PreparedStatement psUpdSaldo = con.prepareStatement(sSQL_S);
			PreparedStatement psUpdMov = con.prepareStatement(sSQL_M);

			// The last purchase is queried per product on the same connection while this result
			// set is still open.
			while (rs.next()) {
				int codProd = rs.getInt("CODPROD");
				BigDecimal ultCompra = FuncoesProdutos.getVlrUltimaCompra(con, codProd, 1, "S");

				// Products whose last purchase is null or not positive are skipped and keep their
				// current costs.
				if (ultCompra != null && ultCompra.compareTo(BigDecimal.ZERO) > 0) {
					// 1. Atualiza Produto
					psUpdProd.setBigDecimal(1, ultCompra);
					psUpdProd.setBigDecimal(2, ultCompra);
					psUpdProd.setInt(3, codProd);
					psUpdProd.setInt(4, Aplicativo.iCodEmp);
					psUpdProd.setInt(5, ListaCampos.getMasterFilial("EQPRODUTO"));
					psUpdProd.addBatch();

					// 2. Atualiza Saldo
					psUpdSaldo.setBigDecimal(1, ultCompra);
					psUpdSaldo.setInt(2, codProd);
					psUpdSaldo.setInt(3, Aplicativo.iCodEmp);
					psUpdSaldo.setInt(4, ListaCampos.getMasterFilial("EQPRODUTO"));
					psUpdSaldo.addBatch();

					// 3. Atualiza as Movimentações com custo zerado (Kardex)
					psUpdMov.setBigDecimal(1, ultCompra);
					psUpdMov.setBigDecimal(2, ultCompra); // Custo Auxiliar
					psUpdMov.setInt(3, codProd);
					psUpdMov.setInt(4, Aplicativo.iCodEmp);
					psUpdMov.setInt(5, ListaCampos.getMasterFilial("EQPRODUTO"));
					psUpdMov.addBatch();

					iCorrigidos++;
				}
			}

			rs.close();
			psBusca.close();

			// Batches run only when something was queued, in the order product, balance,
			// movements, with a single commit after all three. When nothing is queued, no update
			// or commit is made.
			if (iCorrigidos > 0) {
				psUpdProd.executeBatch();
				psUpdSaldo.executeBatch();
				psUpdMov.executeBatch();
				con.commit();
				Funcoes.mensagemInforma(this, iCorrigidos + " produtos tiveram seus Custos Zero recuperados com sucesso!\n" +
						"O histórico de movimentações também foi corrigido.");
			} else {
				Funcoes.mensagemInforma(this,
						"Nenhum produto com custo zero possui uma nota de compra válida para recuperação.");
			}

			psUpdProd.close();
			psUpdSaldo.close();
			psUpdMov.close();

			// Reloads the product on screen so its fields show any corrected costs.
			if (txtCodProd.getVlrInteger() > 0) {
				lcProd.carregaDados();
			}

		} catch (SQLException err) {
			try {
				con.rollback();
			} catch (Exception e) {
			}
			Funcoes.mensagemErro(this, "Erro ao corrigir custos zerados!\n" + err.getMessage(), true, con, err);
			err.printStackTrace();
		} finally {
			try {
				con.setAutoCommit(bOldCommit);
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void actionPerformed(ActionEvent evt) {
		// Dispatches by event source; each button maps to one action.
		if (evt.getSource() == btSair) {
			dispose();
		} else if (evt.getSource() == btAltCusto) {
			alteraCusto();
		} else if (evt.getSource() == btCorrigirZero) {
			corrigirCustosZeradosLote();
		}
	}

	@Override
	public void setConexao(Connection cn) {
		// The connection is forwarded to lcProd too, because lookups run through it and not
		// through the inherited field.
		super.setConexao(cn);
		lcProd.setConexao(cn);
	}

	/**
	 * Required by CarregaListener; nothing needs to happen before a load.
	 */
	@Override
	public void beforeCarrega(CarregaEvent cevt) {
	}
}
