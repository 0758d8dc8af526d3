/*
 * Shows a dialog that lists a client's orders and service orders and lets the user tick which of
 * them are linked to one FNRECEBER row, then writes only the changes to FNRECEBERPED and
 * FNRECEBEROS. The constructor builds the layout and, when carregaRecebimento finds the row, calls
 * carregaDocs, which fills the shared docs list that the table model ModeloDocs reads and edits.
 * Each checkbox edit refreshes the footer through atualizaTotais. Pressing OK compares the ticks
 * with the stored links, may ask for confirmation, and then calls grava. The load queries end with
 * fecha, which commits or rolls back when auto-commit is off.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.EEDialogo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

import org.freedom.componentes.ListaCampos;

public class DLVincDocRec extends EEDialogo {

	private static final long serialVersionUID = 1L;

	/**
	 * Connection given by the caller; every query, commit and rollback in this dialog runs on it.
	 */
	private final Connection con;

	/**
	 * Key of the FNRECEBER row being edited, used with the company code and the FNRECEBER master
	 * branch in every lookup and write.
	 */
	private final int codRec;

	/**
	 * These four fields are filled by carregaRecebimento and keep their defaults when the row is
	 * not found.
	 */
	private int codCli = 0;

	private BigDecimal vlrRec = BigDecimal.ZERO;

	private String docRec = "";

	/**
	 * True when the row's CODVENDA is not null; then an empty selection draws no warning and needs
	 * no confirmation on OK.
	 */
	private boolean ehVenda = false;

	/**
	 * One table row: an order ('P') or service order ('O'), with its stored link state and the
	 * user's current tick.
	 */
	private static class Doc {
		char tipo; 
		int codFilial;
		int cod;
		Date data;
		BigDecimal valor = BigDecimal.ZERO;
		String status = "";
		String statusFin = "";
		/**
		 * Code of another receipt already linked to the same document, or null when there is none.
		 */
		Integer outroRec; 
		/**
		 * Whether a link to this receipt is stored; grava compares it with selecionado to choose
		 * between insert and delete.
		 */
		boolean vinculadoAqui; 
		boolean selecionado; 
		/**
		 * True when the document code equals DOCREC read as a number, whatever the type or branch.
		 */
		boolean mesmoCodigo; 
	}

	/**
	 * Shared by carregaDocs, the table model, the totals and grava; table row indexes are indexes
	 * into this list.
	 */
	private final List<Doc> docs = new ArrayList<Doc>();

	private final JLabel lbCab = new JLabel(" ");

	private final JLabel lbTotais = new JLabel(" ");

	/**
	 * Ticking it reloads the list so that documents linked to other receipts are also returned.
	 */
	private final JCheckBox cbOutros = new JCheckBox("Mostrar também os documentos já ligados a outros recebimentos");

	private final ModeloDocs modelo = new ModeloDocs();

	private final JTable tab = new JTable(modelo);

	private final NumberFormat moeda = NumberFormat.getCurrencyInstance(new Locale("pt", "BR"));

	public DLVincDocRec(final Component cOrig, final Connection con, final int codRec) {

		super(cOrig);

		this.con = con;
		this.codRec = codRec;

		setTitulo("Vincular pedidos e ordens de serviço ao recebimento " + codRec);
		setAtribos(880, 560);

		final JPanel pnCab = new JPanel(new BorderLayout(0, 4));
		lbCab.setFont(new Font("Arial", Font.BOLD, 12));
		pnCab.add(lbCab, BorderLayout.NORTH);
		final JPanel pnFiltro = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		pnFiltro.add(cbOutros);
		pnCab.add(pnFiltro, BorderLayout.SOUTH);

		tab.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		tab.setRowHeight(22);

		// One preferred width per model column; the loop reads as many columns as there are
		// widths, so this array must not be longer than the column list in ModeloDocs.
		final int[] larg = { 60, 70, 80, 90, 110, 70, 70, 130, 150 };
		for (int i = 0; i < larg.length; i++) {
			tab.getColumnModel().getColumn(i).setPreferredWidth(larg[i]);
		}
		final JScrollPane spn = new JScrollPane(tab);

		final JPanel pnRod = new JPanel(new BorderLayout());
		lbTotais.setFont(new Font("Arial", Font.BOLD, 13));
		pnRod.add(lbTotais, BorderLayout.CENTER);
		pnRod.setPreferredSize(new Dimension(100, 28));

		c.add(pnCab, BorderLayout.NORTH);
		c.add(spn, BorderLayout.CENTER);
		c.add(pnRod, BorderLayout.SOUTH);

		// The reload keeps the current ticks because carregaDocs remembers them by key before
		// clearing the list.
		cbOutros.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				carregaDocs();
			}
		});

		// Documents are only loaded when the receipt row exists; otherwise the table stays empty.
		if (carregaRecebimento()) {
			carregaDocs();
		}
	}

	// ---------------------------------------------------------------------
	// Carrega o cabeçalho do recebimento (cliente, valor, documento)
	// ---------------------------------------------------------------------
	private boolean carregaRecebimento() {
		try {
			// The correlated subquery brings the client name as column 6.
			final PreparedStatement ps = con.prepareStatement(
					"SELECT R.CODCLI, R.VLRREC, R.DOCREC, R.CODVENDA, R.DATAREC, "
							+ "(SELECT C.RAZCLI FROM VDCLIENTE C WHERE C.CODEMP=R.CODEMPCL AND C.CODFILIAL=R.CODFILIALCL AND C.CODCLI=R.CODCLI) "
							+ "FROM FNRECEBER R WHERE R.CODEMP=? AND R.CODFILIAL=? AND R.CODREC=?");
			ps.setInt(1, Aplicativo.iCodEmp);
			ps.setInt(2, ListaCampos.getMasterFilial("FNRECEBER"));
			ps.setInt(3, codRec);
			final ResultSet rs = ps.executeQuery();
			boolean ok = false;
			if (rs.next()) {
				codCli = rs.getInt(1);
				// A null value becomes zero so later subtractions and formatting work.
				vlrRec = rs.getBigDecimal(2) == null ? BigDecimal.ZERO : rs.getBigDecimal(2);
				docRec = rs.getString(3) == null ? "" : rs.getString(3).trim();
				ehVenda = rs.getObject(4) != null;
				final String raz = rs.getString(6) == null ? "" : rs.getString(6).trim();
				lbCab.setText("Recebimento " + codRec + "  |  " + codCli + " - " + raz + "  |  Doc.: " + docRec
						+ "  |  Valor: " + moeda.format(vlrRec) + "  |  Emissão: "
						+ (rs.getDate(5) == null ? "-" : Funcoes.dateToStrDate(rs.getDate(5)))
						+ (ehVenda ? "  |  Recebimento de venda (o vínculo é opcional)" : ""));
				ok = true;
			}
			rs.close();
			ps.close();
			// Ends the transaction opened by the read when auto-commit is off.
			fecha(true);
			return ok;
		} catch (SQLException err) {
			fecha(false);
			Funcoes.mensagemErro(this, "Erro ao consultar o recebimento!\n" + err.getMessage(), true, con, err);
			return false;
		}
	}

	/**
	 * Commits or rolls back only in manual-commit mode; errors here are printed and swallowed so
	 * the caller's own result stands.
	 */
	private void fecha(final boolean ok) {
		try {
			if (!con.getAutoCommit()) {
				if (ok) {
					con.commit();
				} else {
					con.rollback();
				}
			}
		} catch (SQLException err) {
			err.printStackTrace();
		}
	}

	// ---------------------------------------------------------------------
	// Carrega pedidos e O.S. do cliente, marcando os já vinculados
	// ---------------------------------------------------------------------
	private void carregaDocs() {

		// Keys shaped like "P:1:350" (type, branch, code) let ticks survive the reload triggered
		// by the checkbox.
		final List<String> marcados = new ArrayList<String>();
		for (final Doc d : docs) {
			if (d.selecionado) {
				marcados.add(d.tipo + ":" + d.codFilial + ":" + d.cod);
			}
		}
		// An empty list means the ticks come from the stored links; this also holds when the
		// previous load returned no rows.
		final boolean primeira = docs.isEmpty();

		docs.clear();

		int codDocRec = -1;
		// DOCREC counts as a code only with one to nine digits, which keeps the parse within int
		// range; "00123" gives 123, while "NF-12" leaves -1.
		if (docRec.matches("[0-9]{1,9}")) {
			codDocRec = Integer.parseInt(docRec);
		}
		final String sOutros = cbOutros.isSelected() ? "S" : "N";

		try {
			// The same query shape runs twice, orders first and then service orders, appending to
			// one list.
			for (final char tipo : new char[] { 'P', 'O' }) {

				final boolean ped = tipo == 'P';

				// Columns: branch, code, date, net value, status, financial status (blank or null
				// becomes 'A'), count of links to this receipt, and the first other receipt
				// linked. Cancelled documents are filtered out; unless the flag parameter is 'S',
				// documents linked to another receipt are excluded. Each type is capped at 400
				// rows.
				String sql = "SELECT FIRST 400 D." + (ped
					? "CODFILIAL, D.CODPED, D.DTEMITPED, D.VLRLIQPED, COALESCE(D.STATUSPED,'A')"
					: "CODFILIAL, D.CODOS, D.DTOS, D.VLRLIQOS, COALESCE(D.STATUSOS,'*')")
					+ ", COALESCE(NULLIF(TRIM(D.STATUSFIN),''),'A'), "
					+ "(SELECT COUNT(*) FROM " + (ped ? "FNRECEBERPED" : "FNRECEBEROS") + " X WHERE X.CODEMP=? AND X.CODFILIAL=? AND X.CODREC=? AND "
					+ (ped ? "X.CODEMPPE=D.CODEMP AND X.CODFILIALPE=D.CODFILIAL AND X.CODPED=D.CODPED"
						: "X.CODEMPOS=D.CODEMP AND X.CODFILIALOS=D.CODFILIAL AND X.CODOS=D.CODOS")
					+ "), "
					+ "(SELECT FIRST 1 X.CODREC FROM " + (ped ? "FNRECEBERPED" : "FNRECEBEROS") + " X WHERE "
					+ (ped ? "X.CODEMPPE=D.CODEMP AND X.CODFILIALPE=D.CODFILIAL AND X.CODPED=D.CODPED"
						: "X.CODEMPOS=D.CODEMP AND X.CODFILIALOS=D.CODFILIAL AND X.CODOS=D.CODOS")
					+ " AND NOT (X.CODEMP=? AND X.CODFILIAL=? AND X.CODREC=?)) "
					+ "FROM " + (ped ? "VDPEDIDO" : "VDORDSERVICO") + " D "
					+ "WHERE D.CODEMP=? AND D.CODCLI=? AND "
					+ (ped ? "COALESCE(D.STATUSPED,'A') NOT IN ('C','N')" : "COALESCE(D.STATUSOS,'*')<>'CA'") + " "
					+ "AND ( ?='S' OR NOT EXISTS (SELECT 1 FROM " + (ped ? "FNRECEBERPED" : "FNRECEBEROS") + " Y WHERE "
					+ (ped ? "Y.CODEMPPE=D.CODEMP AND Y.CODFILIALPE=D.CODFILIAL AND Y.CODPED=D.CODPED"
						: "Y.CODEMPOS=D.CODEMP AND Y.CODFILIALOS=D.CODFILIAL AND Y.CODOS=D.CODOS")
					+ " AND NOT (Y.CODEMP=? AND Y.CODFILIAL=? AND Y.CODREC=?)) ) "
					+ "ORDER BY D." + (ped ? "DTEMITPED DESC, D.CODPED DESC" : "DTOS DESC, D.CODOS DESC");

				final PreparedStatement ps = con.prepareStatement(sql);
				// Twelve parameters bound in textual order: company, branch and receipt for the
				// count subquery, again for the other-receipt subquery, company and client for the
				// WHERE, the 'S'/'N' flag, then company, branch and receipt for NOT EXISTS.
				// Changing the SQL order requires changing these.
				int pos = 1;
				ps.setInt(pos++, Aplicativo.iCodEmp);
				ps.setInt(pos++, ListaCampos.getMasterFilial("FNRECEBER"));
				ps.setInt(pos++, codRec);
				ps.setInt(pos++, Aplicativo.iCodEmp);
				ps.setInt(pos++, ListaCampos.getMasterFilial("FNRECEBER"));
				ps.setInt(pos++, codRec);
				ps.setInt(pos++, Aplicativo.iCodEmp);
				ps.setInt(pos++, codCli);
				ps.setString(pos++, sOutros);
				ps.setInt(pos++, Aplicativo.iCodEmp);
				ps.setInt(pos++, ListaCampos.getMasterFilial("FNRECEBER"));
				ps.setInt(pos++, codRec);
				final ResultSet rs = ps.executeQuery();

				while (rs.next()) {
					final Doc d = new Doc();
					d.tipo = tipo;
					d.codFilial = rs.getInt(1);
					d.cod = rs.getInt(2);
					d.data = rs.getDate(3);
					d.valor = rs.getBigDecimal(4) == null ? BigDecimal.ZERO : rs.getBigDecimal(4);
					d.status = rs.getString(5) == null ? "" : rs.getString(5).trim();
					d.statusFin = rs.getString(6) == null ? "" : rs.getString(6).trim();
					d.vinculadoAqui = rs.getInt(7) > 0;
					d.outroRec = rs.getObject(8) == null ? null : rs.getInt(8);
					d.mesmoCodigo = d.cod == codDocRec;
					// First load uses the stored link; later loads restore the previous tick, so a
					// newly shown document starts unticked.
					d.selecionado = primeira ? d.vinculadoAqui
							: marcados.contains(d.tipo + ":" + d.codFilial + ":" + d.cod);
					docs.add(d);
				}
				rs.close();
				ps.close();
			}
			fecha(true);
		} catch (SQLException err) {
			fecha(false);
			Funcoes.mensagemErro(this, "Erro ao consultar os pedidos e as O.S. do cliente!\n" + err.getMessage(),
					true, con, err);
		}

		// vinculados primeiro, depois os do mesmo código, depois por data
		Collections.sort(docs, new Comparator<Doc>() {
			// Linked rows first, then rows matching DOCREC, then the newer date, then the higher
			// code; when either date is null the code order decides.
			public int compare(final Doc a, final Doc b) {
				if (a.vinculadoAqui != b.vinculadoAqui) {
					return a.vinculadoAqui ? -1 : 1;
				}
				if (a.mesmoCodigo != b.mesmoCodigo) {
					return a.mesmoCodigo ? -1 : 1;
				}
				if (a.data != null && b.data != null && !a.data.equals(b.data)) {
					return b.data.compareTo(a.data);
				}
				return b.cod - a.cod;
			}
		});

		modelo.fireTableDataChanged();
		atualizaTotais();
	}

	private BigDecimal somaSelecionados() {
		BigDecimal s = BigDecimal.ZERO;
		for (final Doc d : docs) {
			if (d.selecionado) {
				s = s.add(d.valor);
			}
		}
		return s;
	}

	private int qtdSelecionados() {
		int n = 0;
		for (final Doc d : docs) {
			if (d.selecionado) {
				n++;
			}
		}
		return n;
	}

	/**
	 * Zero selections show dark gray for a sale receipt and orange otherwise; a shortfall above
	 * 0.01 is orange with the missing amount; anything else is green. For example a receipt of
	 * 100.00 with 60.00 ticked reports 40.00 missing, while 120.00 ticked counts as covered
	 * because only a positive shortfall is flagged.
	 */
	private void atualizaTotais() {
		final BigDecimal soma = somaSelecionados();
		final BigDecimal falta = vlrRec.subtract(soma);
		String cobre;
		if (qtdSelecionados() == 0) {
			cobre = ehVenda ? "" : "   -   nenhum documento selecionado";
			lbTotais.setForeground(ehVenda ? Color.DARK_GRAY : new Color(180, 90, 0));
		} else if (falta.compareTo(new BigDecimal("0.01")) > 0) {
			cobre = "   -   falta vincular " + moeda.format(falta);
			lbTotais.setForeground(new Color(180, 90, 0));
		} else {
			cobre = "   -   cobre o recebimento";
			lbTotais.setForeground(new Color(0, 130, 60));
		}
		lbTotais.setText("Selecionados (" + qtdSelecionados() + "): " + moeda.format(soma)
				+ "   |   Recebimento: " + moeda.format(vlrRec) + cobre);
	}

	/**
	 * Maps one-letter financial status codes to labels; unknown codes, including an empty string,
	 * are shown as they are.
	 */
	private String nomeStatusFin(final String s) {
		final String[][] pares = { { "A", "Em aberto" }, { "P", "Pago" }, { "I", "Pago parcial" },
				{ "F", "Faturado" }, { "R", "Fat. parcial" }, { "B", "A faturar" }, { "C", "Em carteira" },
				{ "N", "Cancelada" }, { "G", "Garantia" }, { "E", "Prejuízo" }, { "D", "Arquivo" } };
		for (final String[] par : pares) {
			if (par[0].equals(s)) {
				return par[1];
			}
		}
		return s;
	}

	/**
	 * Orders use one-letter codes where 'A' or '*' means open and 'F' closed; service orders use
	 * two-letter codes or '*'. Any other code is returned unchanged.
	 */
	private String nomeSituacao(final char tipo, final String s) {
		if (tipo == 'P') {
			if ("A".equals(s) || "*".equals(s)) {
				return "Aberto";
			} else if ("F".equals(s)) {
				return "Fechado";
			}
			return s;
		}
		final String[][] pares = { { "OA", "Aberta" }, { "*", "Aberta" }, { "OC", "Completa" },
				{ "OL", "Liberada" }, { "OF", "Fechada" }, { "GA", "Garantia" }, { "NA", "Não autorizada" },
				{ "SS", "Sem solução" } };
		for (final String[] par : pares) {
			if (par[0].equals(s)) {
				return par[1];
			}
		}
		return s;
	}

	// ---------------------------------------------------------------------
	// Grava apenas as inclusões e exclusões (sem reescrever todo o vínculo)
	// ---------------------------------------------------------------------
	private boolean grava() {
		// Writes only the difference between ticks and stored links: ticked but unlinked rows are
		// inserted, unticked linked rows are deleted, others are left alone. All writes share one
		// transaction, committed at the end or rolled back through fecha on the first error when
		// auto-commit is off.
		try {
			final int emp = Aplicativo.iCodEmp;
			final int fil = ListaCampos.getMasterFilial("FNRECEBER");
			for (final Doc d : docs) {
				final boolean ped = d.tipo == 'P';
				if (d.selecionado && !d.vinculadoAqui) {
					// próximo CODITREC
					final PreparedStatement psM = con.prepareStatement(
							"SELECT COALESCE(MAX(CODITREC),0)+1 FROM " + (ped ? "FNRECEBERPED" : "FNRECEBEROS")
									+ " WHERE CODEMP=? AND CODFILIAL=? AND CODREC=?");
					psM.setInt(1, emp);
					psM.setInt(2, fil);
					psM.setInt(3, codRec);
					final ResultSet rsM = psM.executeQuery();
					rsM.next();
					final int item = rsM.getInt(1);
					rsM.close();
					psM.close();

					final PreparedStatement ps = con.prepareStatement(ped
							? "INSERT INTO FNRECEBERPED (CODEMP, CODFILIAL, CODREC, CODITREC, CODEMPPE, CODFILIALPE, CODPED) VALUES (?,?,?,?,?,?,?)"
							: "INSERT INTO FNRECEBEROS (CODEMP, CODFILIAL, CODREC, CODITREC, CODEMPOS, CODFILIALOS, CODOS) VALUES (?,?,?,?,?,?,?)");
					ps.setInt(1, emp);
					ps.setInt(2, fil);
					ps.setInt(3, codRec);
					ps.setInt(4, item);
					// The document's company is taken to be the same company as the receipt.
					ps.setInt(5, emp);
					ps.setInt(6, d.codFilial);
					ps.setInt(7, d.cod);
					ps.executeUpdate();
					ps.close();
				} else if (!d.selecionado && d.vinculadoAqui) {
					final PreparedStatement ps = con.prepareStatement(ped
							? "DELETE FROM FNRECEBERPED WHERE CODEMP=? AND CODFILIAL=? AND CODREC=? AND CODEMPPE=? AND CODFILIALPE=? AND CODPED=?"
							: "DELETE FROM FNRECEBEROS WHERE CODEMP=? AND CODFILIAL=? AND CODREC=? AND CODEMPOS=? AND CODFILIALOS=? AND CODOS=?");
					ps.setInt(1, emp);
					ps.setInt(2, fil);
					ps.setInt(3, codRec);
					ps.setInt(4, emp);
					ps.setInt(5, d.codFilial);
					ps.setInt(6, d.cod);
					ps.executeUpdate();
					ps.close();
				}
			}
			if (!con.getAutoCommit()) {
				con.commit();
			}
			return true;
		} catch (SQLException err) {
			fecha(false);
			Funcoes.mensagemErro(this, "Erro ao gravar os vínculos!\n" + err.getMessage(), true, con, err);
			return false;
		}
	}

	/**
	 * True as soon as any tick differs from its stored link.
	 */
	private boolean houveMudanca() {
		for (final Doc d : docs) {
			if (d.selecionado != d.vinculadoAqui) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void actionPerformed(final ActionEvent evt) {
		if (evt.getSource() == btOK) {
			if (!houveMudanca()) {
				// With nothing changed, OK is passed on as Cancel by giving the event btCancel as
				// source, so nothing is written.
				super.actionPerformed(btCancel == null ? evt : new ActionEvent(btCancel, evt.getID(), evt.getActionCommand()));
				return;
			}
			final BigDecimal falta = vlrRec.subtract(somaSelecionados());
			// A shortfall above 0.01 with at least one document ticked needs confirmation;
			// declining keeps the dialog open.
			if (qtdSelecionados() > 0 && falta.compareTo(new BigDecimal("0.01")) > 0) {
				if (Funcoes.mensagemConfirma(this, "Os documentos selecionados cobrem menos que o recebimento (falta "
						+ moeda.format(falta) + ").\nSalvar assim mesmo?") != JOptionPane.YES_OPTION) {
					return;
				}
			} else if (qtdSelecionados() == 0 && !ehVenda) {
				if (Funcoes.mensagemConfirma(this,
						"Nenhum documento ficará vinculado a este recebimento. Salvar assim mesmo?") != JOptionPane.YES_OPTION) {
					return;
				}
			}
			// When saving fails the dialog stays open, so the user can retry or cancel.
			if (!grava()) {
				return;
			}
		}
		// Reached for OK after a successful save and for any other event source, which the base
		// dialog handles.
		super.actionPerformed(evt);
	}

	// ---------------------------------------------------------------------
	// Tabela
	// ---------------------------------------------------------------------
	private class ModeloDocs extends AbstractTableModel {

		private static final long serialVersionUID = 1L;

		/**
		 * Nine columns; only column 0 is editable and shown as a Boolean checkbox.
		 */
		private final String[] nomes = { "Vincular", "Tipo", "Código", "Emissão", "Valor", "Situação", "Financeiro",
				"Outro recebimento", "Obs." };

		public int getRowCount() {
			return docs.size();
		}

		public int getColumnCount() {
			return nomes.length;
		}

		public String getColumnName(final int c) {
			return nomes[c];
		}

		public Class<?> getColumnClass(final int c) {
			return c == 0 ? Boolean.class : String.class;
		}

		public boolean isCellEditable(final int r, final int c) {
			return c == 0;
		}

		public Object getValueAt(final int r, final int c) {
			final Doc d = docs.get(r);
			switch (c) {
				case 0:
					return d.selecionado;
				case 1:
					return d.tipo == 'P' ? "Pedido" : "O.S.";
				case 2:
					return String.valueOf(d.cod);
				case 3:
					return d.data == null ? "" : Funcoes.dateToStrDate(d.data);
				case 4:
					return moeda.format(d.valor);
				case 5:
					return nomeSituacao(d.tipo, d.status);
				case 6:
					return nomeStatusFin(d.statusFin);
				case 7:
					return d.outroRec == null ? "" : String.valueOf(d.outroRec);
				default:
					// The last column only flags rows whose code matches DOCREC.
					return d.mesmoCodigo ? "código = doc. do recebimento" : "";
			}
		}

		/**
		 * Only the checkbox column is written; any value other than Boolean.TRUE clears the tick,
		 * and the totals are recomputed at once.
		 */
		public void setValueAt(final Object v, final int r, final int c) {
			if (c == 0) {
				docs.get(r).selecionado = Boolean.TRUE.equals(v);
				fireTableRowsUpdated(r, r);
				atualizaTotais();
			}
		}
	}
}
