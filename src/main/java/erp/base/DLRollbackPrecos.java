/*
 * Lets the user put products' base sale price back to the value kept in a backup column of
 * EQPRODUTO. The user picks either one product or every product whose price changed within a date
 * range. The radio group drives atualizaCampos, which enables only the fields of the chosen
 * criterion. The OK button runs processarRollback, which validates, asks for confirmation and then
 * runs a single UPDATE inside a transaction that is committed only when at least one row changed.
 * setConexao must be called first; it also passes the connection to the product lookup.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.EDialogo;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Date;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JOptionPane;

import org.freedom.acao.RadioGroupEvent;
import org.freedom.acao.RadioGroupListener;
import org.freedom.componentes.GuardaCampo;
import org.freedom.componentes.JLabelPad;
import org.freedom.componentes.JRadioGroup;
import org.freedom.componentes.JTextFieldFK;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;

public class DLRollbackPrecos extends EDialogo implements RadioGroupListener {

	private static final long serialVersionUID = 1L;

	/**
	 * Parallel lists for the radio group: the label at index 0 maps to value "P" (by product) and
	 * index 1 to "D" (by date), so their order must stay aligned.
	 */
	private Vector<String> vFiltroLab = new Vector<String>();
	private Vector<String> vFiltroVal = new Vector<String>();

	private JRadioGroup<String,String> rgFiltro = null;
	
	private JTextFieldPad txtCodProd = new JTextFieldPad(4, 10, 0);
	private JTextFieldFK txtDescProd = new JTextFieldFK(0, 50, 0);

	private JTextFieldPad txtDataIni = new JTextFieldPad(1, 10, 0);
	private JTextFieldPad txtDataFim = new JTextFieldPad(1, 10, 0);

	/**
	 * Read-only lookup on PRODUTO with prefix "EQ", keyed on CODPROD; it only shows the
	 * description of the typed code.
	 */
	private ListaCampos lcProd = new ListaCampos(this, "");

	public DLRollbackPrecos(Component cOrig) {
		setTitulo("Desfazer Alterações de Preço (Rollback)");

		setAtribos(450, 320);

		vFiltroLab.addElement("1. Por Produto Específico");
		vFiltroLab.addElement("2. Por Data da Alteração (Reajuste em Lote)");

		vFiltroVal.addElement("P");
		vFiltroVal.addElement("D");

		rgFiltro = new JRadioGroup<String,String>(2, 1, vFiltroLab, vFiltroVal);

		rgFiltro.addRadioGroupListener(this);

		setBotaoOK("Desfazer Preços", "btVoltar.png");

		montaTela();

		setInitFirstFocus(true);

		setFirstFocus(rgFiltro);

	}

	private void montaTela() {

		lcProd.add(new GuardaCampo(txtCodProd, "CODPROD", "Cód.Prod.", (byte) 1, false));
		lcProd.add(new GuardaCampo(txtDescProd, "DESCPROD", "Descrição do Produto", (byte) -3, false));
		lcProd.montaSql(false, "PRODUTO", "EQ");
		lcProd.setReadOnly(true);
		txtCodProd.setTabelaExterna(lcProd);
		txtCodProd.setFK(true);
		txtCodProd.setNomeCampo("CODPROD");

		int xCol = 15;
		int yLin = 15;

		JLabelPad lbFiltro = new JLabelPad();
		lbFiltro.setBorder(javax.swing.BorderFactory.createTitledBorder("Critério de Restauração"));
		adic(lbFiltro, xCol, yLin, 405, 80);
		
		yLin += 20;
		adic(rgFiltro, xCol + 15, yLin, 370, 50);
		// Date range is the criterion selected when the dialog opens; the atualizaCampos call at
		// the end of this method then enables the dates and disables the product code.
		rgFiltro.setVlrString("D");

		yLin += 70;
		JLabelPad lbData = new JLabelPad();
		lbData.setBorder(javax.swing.BorderFactory.createTitledBorder("Restaurar preços alterados no período:"));
		adic(lbData, xCol, yLin, 405, 60);
		
		yLin += 20;
		adic(new JLabelPad("Data Inicial:"), xCol + 15, yLin, 90, 20);
		adic(txtDataIni, xCol + 105, yLin, 90, 20);
		adic(new JLabelPad("Data Final:"), xCol + 215, yLin, 80, 20);
		adic(txtDataFim, xCol + 295, yLin, 90, 20);

		// Both dates start as today, so the default range covers only price changes made on the
		// current day.
		txtDataIni.setVlrString(Funcoes.dateToStrDate(new Date()));
		txtDataFim.setVlrString(Funcoes.dateToStrDate(new Date()));

		yLin += 60;
		JLabelPad lbProduto = new JLabelPad();
		lbProduto.setBorder(javax.swing.BorderFactory.createTitledBorder("Restaurar apenas o produto:"));
		adic(lbProduto, xCol, yLin, 405, 60);
		
		yLin += 20;
		adic(new JLabelPad("Produto:"), xCol, yLin, 70, 20);
		adic(txtCodProd, xCol + 73, yLin, 70, 20);
		adic(txtDescProd, xCol + 146, yLin, 230, 20);

		atualizaCampos();

	}

	private void atualizaCampos() {

		boolean porProduto = rgFiltro.getVlrString().equals("P");
		
		txtCodProd.setAtivo(porProduto);
		
		txtDataIni.setAtivo(!porProduto);
		txtDataFim.setAtivo(!porProduto);

		if (porProduto) {
			txtCodProd.requestFocus();
		} else {
			txtDataIni.requestFocus();
		}

	}

	public void valorAlterado(RadioGroupEvent evt) {

		if (evt.getSource() == rgFiltro) {
			atualizaCampos();
		}

	}

	public void actionPerformed(ActionEvent evt) {

		// OK is handled here instead of by the base class, so the dialog stays open when
		// validation fails, the user declines, no row matches or the update fails; it closes only
		// after a commit.
		if (evt.getSource() == btOK) {
			processarRollback();
		} else {
			super.actionPerformed(evt);
		}

	}

	private void processarRollback() {

		boolean porProduto = rgFiltro.getVlrString().equals("P");
		
		// Each criterion checks only the fields it uses: the product code must be positive, and
		// both dates must be non-blank.
		if (porProduto && txtCodProd.getVlrInteger().intValue() <= 0) {
			Funcoes.mensagemInforma(this, "Informe o código do produto!");
			txtCodProd.requestFocus();
			return;
		} else if (!porProduto && (txtDataIni.getVlrString().trim().isEmpty() || txtDataFim.getVlrString().trim().isEmpty())) {
			Funcoes.mensagemInforma(this, "Informe o período de datas de alteração!");
			txtDataIni.requestFocus();
			return;
		}
		
		String confirmMsg = porProduto ? 
				new StringBuilder("Confirma o retorno do Preço de Venda do produto ")
					.append(txtCodProd.getVlrString())
					.append(" para o valor anterior?")
					.toString() 
				: 
				new StringBuilder("Confirma o retorno de TODOS os Preços de Venda alterados entre ")
				.append(txtDataIni.getVlrString())
				.append(" e ")
				.append(txtDataFim.getVlrString())
				.append(" para o valor anterior?")
				.toString();
		
		if (Funcoes.mensagemConfirma(this, 
				(new StringBuilder(confirmMsg))
				.append("\n\nAtenção: Esta ação não pode ser desfeita.")
				.toString(), "N") != JOptionPane.YES_OPTION) {
			return;
		}
		
		// Restaura o preço base a partir do backup e zera o backup
		StringBuilder sSQL = new StringBuilder();
		// Copies the backup price into PRECOBASEPROD and sets the backup to 0; because the filter
		// requires a backup above 0, a product already restored is skipped by a later run.
		sSQL.append("UPDATE EQPRODUTO SET PRECOBASEPROD = PRECOBASEPRODBK, ");
		sSQL.append("DTALT = 'now', IDUSUALT = USER, PRECOBASEPRODBK = 0 ");
		sSQL.append("WHERE CODEMP = ? AND CODFILIAL = ? ");
		sSQL.append("AND PRECOBASEPRODBK IS NOT NULL AND PRECOBASEPRODBK > 0 ");
		
		if (porProduto) {
			sSQL.append("AND CODPROD = ? ");
		} else {
			// Both bounds are inclusive.
			sSQL.append("AND DTALTPRCPROD >= ? AND DTALTPRCPROD <= ? ");
		}
		
		boolean bOldCommit = true;
		int registrosAfetados = 0;
		
		try {
			// Auto-commit is saved and turned off so the update can be undone when nothing matches
			// or an error occurs; the finally block restores the saved mode.
			bOldCommit = con.getAutoCommit();
			con.setAutoCommit(false);
			
			PreparedStatement ps = con.prepareStatement(sSQL.toString());
			
			// Placeholders are bound in the order they were appended: 1 company, 2 branch, then 3
			// the product code, or 3 and 4 the start and end dates.
			int param = 1;
			ps.setInt(param++, Aplicativo.iCodEmp);
			ps.setInt(param++, ListaCampos.getMasterFilial("EQPRODUTO"));
			
			if (porProduto) {
				ps.setInt(param++, txtCodProd.getVlrInteger());
			} else {
				ps.setDate(param++, Funcoes.strDateToSqlDate(txtDataIni.getVlrString()));
				ps.setDate(param++, Funcoes.strDateToSqlDate(txtDataFim.getVlrString()));
			}
			
			registrosAfetados = ps.executeUpdate();
			ps.close();
			
			// Example: if three products in the range have a backup above 0, executeUpdate returns
			// 3, the change is committed, the message reports 3 products and OK becomes true
			// before closing.
			if (registrosAfetados > 0) {
				con.commit();
				Funcoes.mensagemInforma(this, (new StringBuilder("Sucesso! ")
					.append(registrosAfetados)
					.append(" produto(s) tiveram seus Preços de Venda restaurados.").toString()));
				this.OK = true;
				dispose();
			} else {
				// With zero rows there is nothing to keep, so the transaction is rolled back and
				// the dialog stays open.
				con.rollback();
				Funcoes.mensagemInforma(this, "Nenhum produto foi restaurado. Verifique se o produto ou período escolhido possui um backup de preço válido.");
			}
			
		} catch (SQLException e) {
			// A failure of the rollback itself is ignored so the original SQL error still reaches
			// the user.
			try { con.rollback(); } catch (Exception err) { }
			Funcoes.mensagemErro(this, (new StringBuilder("Erro ao tentar desfazer os preços no banco de dados!\n").append(e.getMessage()).toString()));
			e.printStackTrace();
		} finally {
			try { con.setAutoCommit(bOldCommit); } catch (Exception e) { }
		}

	}

	/**
	 * The product lookup needs the connection too, to resolve the code typed in txtCodProd.
	 */
	public void setConexao(Connection cn) {
		
		super.setConexao(cn);

		lcProd.setConexao(cn);

	}

}
