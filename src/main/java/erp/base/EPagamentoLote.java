/*
 * Lists unpaid payable instalments (status P1 or PL, amount to pay above zero) whose due date
 * falls in a chosen range, optionally narrowed by supplier, planning, bank, collection type, cost
 * centre and account, and lets the user pay the marked ones in a single batch. listar fills the
 * table and the list `linhas` together, so table row i and linhas.get(i) always describe the same
 * instalment, and every other method relies on that alignment. baixaMarcadas works out an account
 * and a planning code for each marked row, then sets all of them to PP in one transaction and
 * lists again. Side buttons open dialogs for supplier advances and compensation, and reparcelar
 * replaces a title's instalments through gravaParcelas in a transaction of its own.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.funcoes.ReparcelaPagar;
import erp.telas.Aplicativo;
import erp.telas.EFilho;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JScrollPane;

import org.freedom.bmps.Icone;
import org.freedom.componentes.GuardaCampo;
import org.freedom.componentes.JLabelPad;
import org.freedom.componentes.JPanelPad;
import org.freedom.componentes.JTextFieldFK;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;
import org.freedom.componentes.Tabela;

/**
 * Handles all nine buttons in actionPerformed, comparing the event source with each button field.
 */
public class EPagamentoLote extends EFilho implements ActionListener {
	private static final long serialVersionUID = 1L;

	/**
	 * Start of the observation written when neither the screen nor the instalment supplies one. It
	 * is followed by the document number, or by the payment code when there is no document, and
	 * the result is cut to 80 characters.
	 */
	private static final String HISTORICO_PADRAO = "PAG.REF.AO DOCTO: ";

	// Filtros de seleção
	private final JTextFieldPad txtDataIni = new JTextFieldPad( 1, 10, 0 );
	private final JTextFieldPad txtDataFim = new JTextFieldPad( 1, 10, 0 );
	private final JTextFieldPad txtCodFor = new JTextFieldPad( 4, 8, 0 );
	private final JTextFieldFK txtRazFor = new JTextFieldFK( 0, 40, 0 );
	/**
	 * The filter lookups only narrow what listar selects. The fields under "Dados da baixa" below
	 * are defaults that baixaMarcadas uses when writing.
	 */
	private final JTextFieldPad txtCodPlanFiltro = new JTextFieldPad( 0, 13, 0 );
	private final JTextFieldFK txtDescPlanFiltro = new JTextFieldFK( 0, 50, 0 );
	private final JTextFieldPad txtCodBanco = new JTextFieldPad( 0, 3, 0 );
	private final JTextFieldFK txtDescBanco = new JTextFieldFK( 0, 40, 0 );
	private final JTextFieldPad txtCodTipoCob = new JTextFieldPad( 4, 8, 0 );
	private final JTextFieldFK txtDescTipoCob = new JTextFieldFK( 0, 40, 0 );
	private final JTextFieldPad txtCodCC = new JTextFieldPad( 0, 19, 0 );
	/**
	 * txtAnoCC and txtSiglaCC are filled through lcCC and are not added to any panel.
	 */
	private final JTextFieldPad txtAnoCC = new JTextFieldPad( 4, 4, 0 );
	private final JTextFieldFK txtSiglaCC = new JTextFieldFK( 0, 10, 0 );
	private final JTextFieldFK txtDescCC = new JTextFieldFK( 0, 50, 0 );
	private final JTextFieldPad txtCodContaFiltro = new JTextFieldPad( 0, 10, 0 );
	private final JTextFieldFK txtDescContaFiltro = new JTextFieldFK( 0, 50, 0 );

	// Dados da baixa (rodapé)
	private final JTextFieldPad txtDtPagto = new JTextFieldPad( 1, 10, 0 );
	/**
	 * Fallback planning code and account, used only for a marked row when neither the instalment
	 * nor its purchase's payment plan provides one.
	 */
	private final JTextFieldPad txtCodPlanBaixa = new JTextFieldPad( 0, 13, 0 );
	private final JTextFieldFK txtDescPlanBaixa = new JTextFieldFK( 0, 50, 0 );
	private final JTextFieldPad txtCodContaBaixa = new JTextFieldPad( 0, 10, 0 );
	private final JTextFieldFK txtDescContaBaixa = new JTextFieldFK( 0, 50, 0 );
	/**
	 * When filled, replaces the observation of every instalment paid in the batch. When blank,
	 * each instalment keeps its own observation.
	 */
	private final JTextFieldPad txtObs = new JTextFieldPad( 0, 80, 0 );

	// Listas de campos para consultas nas FKs
	private final ListaCampos lcFor = new ListaCampos( this );
	private final ListaCampos lcPlanFiltro = new ListaCampos( this );
	private final ListaCampos lcBanco = new ListaCampos( this );
	private final ListaCampos lcTipoCob = new ListaCampos( this, "TC" );
	private final ListaCampos lcCC = new ListaCampos( this );
	private final ListaCampos lcContaFiltro = new ListaCampos( this );
	private final ListaCampos lcPlanBaixa = new ListaCampos( this );
	private final ListaCampos lcContaBaixa = new ListaCampos( this );

	private final JButton btListar = new JButton( "Listar", Icone.novo( "btExecuta.gif" ) );
	private final JButton btSelTodos = new JButton( Icone.novo( "btTudo.gif" ) );
	private final JButton btDesmTodos = new JButton( Icone.novo( "btCancelar.gif" ) );
	private final JButton btBaixar = new JButton( "Baixar as selecionadas", Icone.novo( "btOk.gif" ) );
	private final JButton btSair = new JButton( "Sair", Icone.novo( "btSair.gif" ) );
	/**
	 * Set by atualizaTotais with the count and sum of all listed rows and of the marked rows.
	 */
	private final JLabelPad lbTotais = new JLabelPad( " " );
	// Adiantamentos do fornecedor, reparcelamento e auditoria da parcela selecionada
	private final JButton btAdiant = new JButton( "Adiantamentos" );
	private final JButton btCompensar = new JButton( "Compensar" );
	private final JButton btCfgAdiant = new JButton( "Configurar adiantamento" );
	private final JButton btReparcelar = new JButton( "Reparcelar" );
	/**
	 * Filled by mostraAuditoria each time the table selection changes.
	 */
	private final JLabelPad lbAuditoria = new JLabelPad( " " );

	private final Tabela tab = new Tabela();
	private final JScrollPane spn = new JScrollPane( tab );

	// Colunas da tabela
	private static final int COL_SEL = 0;
	/**
	 * These indices must match the order of the adicColuna calls in the constructor and the
	 * positions in the larg width array.
	 */
	private static final int COL_VENC = 1;
	private static final int COL_STATUS = 2;
	private static final int COL_CODFOR = 3;
	private static final int COL_RAZFOR = 4;
	private static final int COL_CODPAG = 5;
	private static final int COL_NPARC = 6;
	private static final int COL_DOCPAG = 7;
	private static final int COL_VLR = 8;
	private static final int COL_CONTA = 9;
	private static final int COL_PLAN = 10;
	private static final int COL_CC = 11;
	private static final int COL_TIPOCOB = 12;

	/**
	 * Snapshot of one listed instalment, built from one result row in listar. The pp* fields come
	 * from the purchase's payment plan through LEFT JOINs, so they are empty when the title has no
	 * purchase or no plan. String fields are trimmed and never null. anoCC is null when the column
	 * is null.
	 */
	private static class Linha {
		int codPag;
		int nParc;
		BigDecimal valor = BigDecimal.ZERO;
		String numConta = "";
		String codPlan = "";
		String codCC = "";
		Integer anoCC;
		String obs = "";
		String docLanca = "";
		String docPag = "";
		String ppNumConta = "";
		String ppCodPlan = "";
		String ppCodCC = "";
		String fornecedor = "";
	}

	/**
	 * Kept in the same order as the table rows. It is cleared and refilled only inside listar.
	 */
	private final List<Linha> linhas = new ArrayList<Linha>();

	public EPagamentoLote() {

		super( false );
		setTitulo( "Pagamentos em lote (baixa)" );
		setAtribos( 30, 20, 1000, 640 );

		montaListaCampos();

		JPanelPad pinFiltros = new JPanelPad( 960, 150 );
		pinFiltros.adic( new JLabelPad( "Dt.vencto inicial" ), 7, 0, 95, 20 );
		pinFiltros.adic( txtDataIni, 7, 20, 95, 20 );
		pinFiltros.adic( new JLabelPad( "Dt.vencto final" ), 105, 0, 95, 20 );
		pinFiltros.adic( txtDataFim, 105, 20, 95, 20 );
		pinFiltros.adic( new JLabelPad( "Cód.Fornec." ), 210, 0, 80, 20 );
		pinFiltros.adic( txtCodFor, 210, 20, 80, 20 );
		pinFiltros.adic( new JLabelPad( "Razão Social do Fornecedor" ), 293, 0, 280, 20 );
		pinFiltros.adic( txtRazFor, 293, 20, 280, 20 );
		pinFiltros.adic( new JLabelPad( "Cód.Tp.cob." ), 583, 0, 80, 20 );
		pinFiltros.adic( txtCodTipoCob, 583, 20, 80, 20 );
		pinFiltros.adic( new JLabelPad( "Descrição do Tipo de cobrança" ), 666, 0, 280, 20 );
		pinFiltros.adic( txtDescTipoCob, 666, 20, 280, 20 );
		pinFiltros.adic( new JLabelPad( "Planejamento" ), 7, 45, 115, 20 );
		pinFiltros.adic( txtCodPlanFiltro, 7, 65, 115, 20 );
		pinFiltros.adic( new JLabelPad( "Descrição do Planejamento" ), 125, 45, 250, 20 );
		pinFiltros.adic( txtDescPlanFiltro, 125, 65, 250, 20 );
		pinFiltros.adic( new JLabelPad( "Cód.Banco" ), 385, 45, 70, 20 );
		pinFiltros.adic( txtCodBanco, 385, 65, 70, 20 );
		pinFiltros.adic( new JLabelPad( "Nome do Banco" ), 458, 45, 215, 20 );
		pinFiltros.adic( txtDescBanco, 458, 65, 215, 20 );
		pinFiltros.adic( new JLabelPad( "Nº Conta" ), 683, 45, 100, 20 );
		pinFiltros.adic( txtCodContaFiltro, 683, 65, 100, 20 );
		pinFiltros.adic( new JLabelPad( "Descrição da Conta" ), 786, 45, 160, 20 );
		pinFiltros.adic( txtDescContaFiltro, 786, 65, 160, 20 );
		pinFiltros.adic( new JLabelPad( "Centro de custo" ), 7, 90, 115, 20 );
		pinFiltros.adic( txtCodCC, 7, 110, 115, 20 );
		pinFiltros.adic( new JLabelPad( "Descrição do Centro de custo" ), 125, 90, 250, 20 );
		pinFiltros.adic( txtDescCC, 125, 110, 250, 20 );
		pinFiltros.adic( btListar, 385, 105, 120, 30 );

		JPanelPad pinBaixa = new JPanelPad( 960, 152 );
		pinBaixa.adic( new JLabelPad( "Data do pagamento" ), 7, 0, 115, 20 );
		pinBaixa.adic( txtDtPagto, 7, 20, 115, 20 );
		pinBaixa.adic( new JLabelPad( "Planejamento" ), 130, 0, 115, 20 );
		pinBaixa.adic( txtCodPlanBaixa, 130, 20, 115, 20 );
		pinBaixa.adic( new JLabelPad( "Descrição do Planejamento" ), 248, 0, 250, 20 );
		pinBaixa.adic( txtDescPlanBaixa, 248, 20, 250, 20 );
		pinBaixa.adic( new JLabelPad( "Nº Conta" ), 508, 0, 100, 20 );
		pinBaixa.adic( txtCodContaBaixa, 508, 20, 100, 20 );
		pinBaixa.adic( new JLabelPad( "Descrição da Conta" ), 611, 0, 200, 20 );
		pinBaixa.adic( txtDescContaBaixa, 611, 20, 250, 20 );
		pinBaixa.adic( new JLabelPad( "Observação (vale para todas; em branco mantém a de cada parcela)" ), 7, 45, 500, 20 );
		pinBaixa.adic( txtObs, 7, 65, 854, 20 );
		pinBaixa.adic( new JLabelPad( "O Planejamento e a Conta acima valem só para as parcelas que ainda não têm (ou não têm no plano de pagamento da compra)." ), 7, 88, 854, 20 );
		pinBaixa.adic( lbTotais, 7, 112, 500, 20 );
		pinBaixa.adic( btSelTodos, 520, 108, 30, 30 );
		pinBaixa.adic( btDesmTodos, 553, 108, 30, 30 );
		pinBaixa.adic( btBaixar, 600, 108, 200, 30 );
		pinBaixa.adic( btSair, 810, 108, 100, 30 );

		// Monta a tabela das parcelas
		tab.adicColuna( "Sel." );
		tab.adicColuna( "Vencimento" );
		tab.adicColuna( "Sit.");
		tab.adicColuna( "Cód.Fornec." );
		tab.adicColuna( "Razão Social do Fornecedor" );
		tab.adicColuna( "Cód.Pag." );
		tab.adicColuna( "Nº parc." );
		tab.adicColuna( "Doc./NF" );
		tab.adicColuna( "Valor a pagar" );
		tab.adicColuna( "Conta" );
		tab.adicColuna( "Planejamento" );
		tab.adicColuna( "Centro de custo" );
		tab.adicColuna( "Tp.Cob.");
		// One width per column, 13 in all, applied in column order.
		int[] larg = { 40, 85, 35, 75, 260, 70, 60, 90, 100, 90, 120, 120, 60 };
		for ( int i = 0; i < larg.length; i++ ) {
			tab.setTamColuna( larg[ i ], i );
		}

		getContentPane().add( pinFiltros, BorderLayout.NORTH );
		getContentPane().add( spn, BorderLayout.CENTER );
		getContentPane().add( pinBaixa, BorderLayout.SOUTH );
		JPanelPad pinAdiant = new JPanelPad( 215, 300 );
		pinAdiant.adic( btAdiant, 5, 5, 205, 30 );
		pinAdiant.adic( btCompensar, 5, 40, 205, 30 );
		pinAdiant.adic( btCfgAdiant, 5, 75, 205, 30 );
		btCfgAdiant.setMargin( new java.awt.Insets( 2, 2, 2, 2 ) );
		pinAdiant.adic( btReparcelar, 5, 115, 205, 30 );
		pinAdiant.adic( lbAuditoria, 5, 155, 205, 100 );
		getContentPane().add( pinAdiant, BorderLayout.EAST );

		btSelTodos.setToolTipText( "Marcar todas" );
		btDesmTodos.setToolTipText( "Desmarcar todas" );

		btListar.addActionListener( this );
		btSelTodos.addActionListener( this );
		btDesmTodos.addActionListener( this );
		btBaixar.addActionListener( this );
		btSair.addActionListener( this );
		btAdiant.addActionListener( this );
		btCompensar.addActionListener( this );
		btCfgAdiant.addActionListener( this );
		btReparcelar.addActionListener( this );
		// Each selection change runs an audit query against the database to refresh lbAuditoria.
		tab.getSelectionModel().addListSelectionListener( e -> mostraAuditoria() );

		// Marca/desmarca a parcela clicando direto na coluna "Sel."
		tab.addMouseListener( new MouseAdapter() {
			@Override
			public void mouseClicked( MouseEvent mevt ) {
				// Every click passes this test, so a single click on the "Sel." cell toggles it.
				if ( mevt.getClickCount() >= 1 ) {
					if ( tab.getSelectedColumn() == COL_SEL ) {
						int lin = tab.getLinhaSel();
						if ( lin > -1 ) {
							Boolean atual = (Boolean) tab.getValor( lin, COL_SEL );
							// A null cell counts as unmarked, so the first click on it marks the
							// row.
							tab.setValor( ( atual == null || !atual ), lin, COL_SEL );
							// Recalculated after every toggle so the selected count and sum stay
							// current.
							atualizaTotais();
						}
					}
				}
			}
		} );

		// Datas iniciais: intervalo de vencimento = dia atual
		txtDataIni.setVlrDate( new Date() );
		txtDataFim.setVlrDate( new Date() );
		txtDtPagto.setVlrDate( new Date() );

		Funcoes.setBordReq( txtDataIni );
		Funcoes.setBordReq( txtDataFim );
		Funcoes.setBordReq( txtDtPagto );

	}

	/**
	 * Binds each code field to a read-only ListaCampos on its table, so typing a code fills the
	 * matching description field. Every lookup uses the same pattern: add the key and description
	 * columns, build the SQL, switch off query commit, and set the field as foreign key.
	 */
	private void montaListaCampos() {

		// Fornecedor
		lcFor.add( new GuardaCampo( txtCodFor, "CodFor", "Cód.Fornec.", ( byte ) 1, false ) );
		lcFor.add( new GuardaCampo( txtRazFor, "RazFor", "Razão Social do Fornecedor", ( byte ) -3, false ) );
		lcFor.montaSql( false, "FORNECED", "CP" );
		lcFor.setQueryCommit( false );
		lcFor.setReadOnly( true );
		txtCodFor.setTabelaExterna( lcFor );
		txtCodFor.setFK( true );
		txtCodFor.setNomeCampo( "CodFor" );

		// Planejamento (filtro)
		lcPlanFiltro.add( new GuardaCampo( txtCodPlanFiltro, "CodPlan", "Planejamento", ( byte ) 1, false ) );
		lcPlanFiltro.add( new GuardaCampo( txtDescPlanFiltro, "DescPlan", "Descrição do Planejamento", ( byte ) -3, false ) );
		// Only planning entries of type 'D' at level 6 can be chosen in the filter. The same
		// restriction applies to the payment planning lookup below.
		lcPlanFiltro.setWhereAdic( "TIPOPLAN = 'D' AND NIVELPLAN = 6" );
		lcPlanFiltro.montaSql( false, "PLANEJAMENTO", "FN" );
		lcPlanFiltro.setQueryCommit( false );
		lcPlanFiltro.setReadOnly( true );
		txtCodPlanFiltro.setTabelaExterna( lcPlanFiltro );
		txtCodPlanFiltro.setFK( true );
		txtCodPlanFiltro.setNomeCampo( "CodPlan" );

		// Banco (filtro)
		lcBanco.add( new GuardaCampo( txtCodBanco, "CodBanco", "Cód.Banco", ( byte ) 1, false ) );
		lcBanco.add( new GuardaCampo( txtDescBanco, "NomeBanco", "Nome do Banco", ( byte ) -3, false ) );
		lcBanco.montaSql( false, "BANCO", "FN" );
		lcBanco.setQueryCommit( false );
		lcBanco.setReadOnly( true );
		txtCodBanco.setTabelaExterna( lcBanco );
		txtCodBanco.setFK( true );
		txtCodBanco.setNomeCampo( "CodBanco" );

		// Tipo de cobrança (filtro)
		txtCodTipoCob.setNomeCampo( "CodTipoCob" );
		lcTipoCob.add( new GuardaCampo( txtCodTipoCob, "CodTipoCob", "Cód.Tp.cob.", ( byte ) 1, false ) );
		lcTipoCob.add( new GuardaCampo( txtDescTipoCob, "DescTipoCob", "Descrição do Tipo de cobrança", ( byte ) -3, false ) );
		lcTipoCob.montaSql( false, "TIPOCOB", "FN" );
		lcTipoCob.setQueryCommit( false );
		lcTipoCob.setReadOnly( true );
		txtCodTipoCob.setTabelaExterna( lcTipoCob );
		// Unlike the other lookups, collection type also attaches the list to both of its fields
		// directly.
		txtCodTipoCob.setListaCampos( lcTipoCob );
		txtDescTipoCob.setListaCampos( lcTipoCob );
		txtCodTipoCob.setFK( true );

		// Centro de custo (filtro)
		lcCC.add( new GuardaCampo( txtCodCC, "CodCC", "Centro de custo", ( byte ) 1, false ) );
		lcCC.add( new GuardaCampo( txtSiglaCC, "SiglaCC", "Sigla", ( byte ) -3, false ) );
		lcCC.add( new GuardaCampo( txtDescCC, "DescCC", "Descrição do Centro de custo", ( byte ) -3, false ) );
		lcCC.add( new GuardaCampo( txtAnoCC, "AnoCC", "Ano-Base", ( byte ) 1, false ) );
		lcCC.setReadOnly( true );
		lcCC.setQueryCommit( false );
		// Only cost centres at level 10 can be chosen.
		lcCC.setWhereAdic( "NIVELCC=10" );
		lcCC.montaSql( false, "CC", "FN" );
		txtCodCC.setTabelaExterna( lcCC );
		txtCodCC.setFK( true );
		txtCodCC.setNomeCampo( "CodCC" );
		txtAnoCC.setTabelaExterna( lcCC );
		txtAnoCC.setFK( true );
		txtAnoCC.setNomeCampo( "AnoCC" );

		// Conta (filtro)
		lcContaFiltro.add( new GuardaCampo( txtCodContaFiltro, "NumConta", "Nº Conta", ( byte ) 1, false ) );
		lcContaFiltro.add( new GuardaCampo( txtDescContaFiltro, "DescConta", "Descrição da Conta", ( byte ) -3, false ) );
		lcContaFiltro.montaSql( false, "CONTA", "FN" );
		lcContaFiltro.setQueryCommit( false );
		lcContaFiltro.setReadOnly( true );
		txtCodContaFiltro.setTabelaExterna( lcContaFiltro );
		txtCodContaFiltro.setFK( true );
		txtCodContaFiltro.setNomeCampo( "NumConta" );

		// Planejamento (rodapé - baixa)
		lcPlanBaixa.add( new GuardaCampo( txtCodPlanBaixa, "CodPlan", "Planejamento", ( byte ) 1, false ) );
		lcPlanBaixa.add( new GuardaCampo( txtDescPlanBaixa, "DescPlan", "Descrição do Planejamento", ( byte ) -3, false ) );
		lcPlanBaixa.setWhereAdic( "TIPOPLAN = 'D' AND NIVELPLAN = 6" );
		lcPlanBaixa.montaSql( false, "PLANEJAMENTO", "FN" );
		lcPlanBaixa.setQueryCommit( false );
		lcPlanBaixa.setReadOnly( true );
		txtCodPlanBaixa.setTabelaExterna( lcPlanBaixa );
		txtCodPlanBaixa.setFK( true );
		txtCodPlanBaixa.setNomeCampo( "CodPlan" );

		// Conta (rodapé - baixa)
		lcContaBaixa.add( new GuardaCampo( txtCodContaBaixa, "NumConta", "Nº Conta", ( byte ) 1, false ) );
		lcContaBaixa.add( new GuardaCampo( txtDescContaBaixa, "DescConta", "Descrição da Conta", ( byte ) -3, false ) );
		lcContaBaixa.montaSql( false, "CONTA", "FN" );
		lcContaBaixa.setQueryCommit( false );
		lcContaBaixa.setReadOnly( true );
		txtCodContaBaixa.setTabelaExterna( lcContaBaixa );
		txtCodContaBaixa.setFK( true );
		txtCodContaBaixa.setNomeCampo( "NumConta" );

	}

	/**
	 * Turns null into "" and trims anything else, so emptiness can be tested with length() alone.
	 * For example, null gives "" and " 12 " gives "12".
	 */
	private static String nullToEmpty( String s ) {
		return ( s == null ? "" : s.trim() );
	}

	/**
	 * Requires both dates, with the end not before the start. It then clears the table and linhas,
	 * builds the query with one optional condition per filled filter, binds the parameters and
	 * rebuilds both the table and the list row by row.
	 */
	void listar() {

		if ( txtDataIni.getVlrDate() == null || txtDataFim.getVlrDate() == null ) {
			Funcoes.mensagemInforma( this, "Informe a data inicial e a data final do período!" );
			return;
		}
		if ( txtDataFim.getVlrDate().before( txtDataIni.getVlrDate() ) ) {
			Funcoes.mensagemInforma( this, "A data final não pode ser menor que a data inicial!" );
			return;
		}

		// Both are cleared before the query runs, so a failed query leaves the screen empty rather
		// than showing stale rows.
		tab.limpa();
		linhas.clear();

		StringBuilder sql = new StringBuilder();
		sql.append( "SELECT I.CODPAG, I.NPARCPAG, I.DTVENCITPAG, I.STATUSITPAG, I.VLRAPAGITPAG, I.NUMCONTA, I.CODPLAN, I.CODCC, I.ANOCC, I.CODTIPOCOB, I.OBSITPAG, I.DOCLANCAITPAG, " );
		sql.append( "P.CODFOR, F.RAZFOR, P.DOCPAG, PP.CODPLAN, PP.NUMCONTA, PP.CODCC " );
		sql.append( "FROM FNITPAGAR I " );
		sql.append( "INNER JOIN FNPAGAR P ON P.CODEMP=I.CODEMP AND P.CODFILIAL=I.CODFILIAL AND P.CODPAG=I.CODPAG " );
		sql.append( "LEFT JOIN CPFORNECED F ON F.CODEMP=P.CODEMPFR AND F.CODFILIAL=P.CODFILIALFR AND F.CODFOR=P.CODFOR " );
		sql.append( "LEFT JOIN CPCOMPRA C ON C.CODEMP=P.CODEMPCP AND C.CODFILIAL=P.CODFILIALCP AND C.CODCOMPRA=P.CODCOMPRA " );
		sql.append( "LEFT JOIN FNPLANOPAG PP ON PP.CODEMP=C.CODEMPPG AND PP.CODFILIAL=C.CODFILIALPG AND PP.CODPLANOPAG=C.CODPLANOPAG " );
		// Only instalments with status P1 or PL and a positive amount to pay are listed.
		// Instalments set to PP by a batch payment therefore drop out at the next listing.
		sql.append( "WHERE I.CODEMP=? AND I.CODFILIAL=? AND I.DTVENCITPAG BETWEEN ? AND ? AND I.STATUSITPAG IN ('P1','PL') AND I.VLRAPAGITPAG>0 " );
		// The filter tests here must appear in the same order as the binding tests below, so each
		// placeholder receives the matching value.
		if ( txtCodFor.getVlrString().trim().length() > 0 ) {
			sql.append( "AND P.CODFOR=? " );
		}
		if ( txtCodPlanFiltro.getVlrString().trim().length() > 0 ) {
			sql.append( "AND I.CODPLAN=? " );
		}
		if ( txtCodBanco.getVlrString().trim().length() > 0 ) {
			sql.append( "AND P.CODBANCO=? " );
		}
		if ( txtCodTipoCob.getVlrString().trim().length() > 0 ) {
			sql.append( "AND I.CODTIPOCOB=? " );
		}
		if ( txtCodCC.getVlrString().trim().length() > 0 ) {
			sql.append( "AND I.CODCC=? " );
		}
		if ( txtCodContaFiltro.getVlrString().trim().length() > 0 ) {
			sql.append( "AND I.NUMCONTA=? " );
		}
		sql.append( "ORDER BY I.DTVENCITPAG, P.CODFOR, I.CODPAG, I.NPARCPAG" );

		try {
			PreparedStatement ps = con.prepareStatement( sql.toString() );
			// Running parameter index. The four fixed parameters take 1 to 4, and each filled
			// filter takes the next number.
			int i = 1;
			ps.setInt( i++, Aplicativo.iCodEmp );
			// The branch code for FNPAGAR also filters FNITPAGAR through the join on the same
			// company and branch.
			ps.setInt( i++, ListaCampos.getMasterFilial( "FNPAGAR" ) );
			ps.setDate( i++, Funcoes.dateToSQLDate( txtDataIni.getVlrDate() ) );
			ps.setDate( i++, Funcoes.dateToSQLDate( txtDataFim.getVlrDate() ) );
			if ( txtCodFor.getVlrString().trim().length() > 0 ) {
				ps.setInt( i++, txtCodFor.getVlrInteger() );
			}
			if ( txtCodPlanFiltro.getVlrString().trim().length() > 0 ) {
				ps.setString( i++, txtCodPlanFiltro.getVlrString().trim() );
			}
			if ( txtCodBanco.getVlrString().trim().length() > 0 ) {
				ps.setString( i++, txtCodBanco.getVlrString().trim() );
			}
			if ( txtCodTipoCob.getVlrString().trim().length() > 0 ) {
				ps.setInt( i++, txtCodTipoCob.getVlrInteger() );
			}
			if ( txtCodCC.getVlrString().trim().length() > 0 ) {
				ps.setString( i++, txtCodCC.getVlrString().trim() );
			}
			if ( txtCodContaFiltro.getVlrString().trim().length() > 0 ) {
				ps.setString( i++, txtCodContaFiltro.getVlrString().trim() );
			}

			ResultSet rs = ps.executeQuery();
			while ( rs.next() ) {
				Linha l = new Linha();
				l.codPag = rs.getInt( 1 );
				l.nParc = rs.getInt( 2 );
				// A null amount becomes zero, so totals and the payment update never receive null.
				l.valor = ( rs.getBigDecimal( 5 ) == null ? BigDecimal.ZERO : rs.getBigDecimal( 5 ) );
				l.numConta = nullToEmpty( rs.getString( 6 ) );
				l.codPlan = nullToEmpty( rs.getString( 7 ) );
				l.codCC = nullToEmpty( rs.getString( 8 ) );
				int ano = rs.getInt( 9 );
				// getInt returns 0 for SQL NULL, so wasNull is what tells a missing year apart
				// from year 0.
				l.anoCC = ( rs.wasNull() ? null : ano );
				l.obs = nullToEmpty( rs.getString( 11 ) );
				l.docLanca = nullToEmpty( rs.getString( 12 ) );
				l.fornecedor = nullToEmpty( rs.getString( 14 ) );
				l.docPag = nullToEmpty( rs.getString( 15 ) );
				l.ppCodPlan = nullToEmpty( rs.getString( 16 ) );
				l.ppNumConta = nullToEmpty( rs.getString( 17 ) );
				l.ppCodCC = nullToEmpty( rs.getString( 18 ) );
				linhas.add( l );

				tab.adicLinha();
				int lin = tab.getNumLinhas() - 1;
				// Every listed instalment starts out marked for payment.
				tab.setValor( Boolean.TRUE, lin, COL_SEL );
				tab.setValor( Funcoes.dateToStrDate( rs.getDate( 3 ) ), lin, COL_VENC );
				tab.setValor( nullToEmpty( rs.getString( 4 ) ), lin, COL_STATUS );
				// The supplier code is stored as text. btAdiant and compensar parse it back with
				// Integer.parseInt. A null CODFOR reads as 0 and shows "0".
				tab.setValor( String.valueOf( rs.getInt( 13 ) ), lin, COL_CODFOR );
				tab.setValor( l.fornecedor, lin, COL_RAZFOR );
				tab.setValor( String.valueOf( l.codPag ), lin, COL_CODPAG );
				tab.setValor( String.valueOf( l.nParc ), lin, COL_NPARC );
				tab.setValor( l.docPag, lin, COL_DOCPAG );
				tab.setValor( Funcoes.bdToStr( l.valor ), lin, COL_VLR );
				tab.setValor( l.numConta, lin, COL_CONTA );
				tab.setValor( l.codPlan, lin, COL_PLAN );
				tab.setValor( l.codCC, lin, COL_CC );
				tab.setValor( rs.getString( 10 ) == null ? "" : rs.getString( 10 ).trim(), lin, COL_TIPOCOB );
			}
			rs.close();
			ps.close();
			// Ends the read transaction when the connection is not in autocommit mode.
			if ( !con.getAutoCommit() ) {
				con.commit();
			}
		} catch ( SQLException err ) {
			// On error the method returns before atualizaTotais, so lbTotais keeps its previous
			// text while the table is empty.
			Funcoes.mensagemErro( this, "Erro ao listar as parcelas!\n" + err.getMessage(), true, con, err );
			return;
		}

		atualizaTotais();
		if ( linhas.isEmpty() ) {
			Funcoes.mensagemInforma( this, "Nenhuma parcela em aberto encontrada para o período e os filtros informados." );
		}

	}

	/**
	 * Only a Boolean true counts as marked. Null or any other value counts as unmarked.
	 */
	private boolean marcada( int lin ) {

		Object o = tab.getValor( lin, COL_SEL );
		if ( ( o instanceof Boolean ) && ( (Boolean) o ).booleanValue() ) {
			return true;
		}
		return false;

	}

	/**
	 * Sums the amounts of all listed rows and of the marked rows only. For example, rows of 100,
	 * 50 and 25 with the first two marked give "Listadas: 3" with 175 and "Selecionadas: 2" with
	 * 150.
	 */
	private void atualizaTotais() {

		BigDecimal total = BigDecimal.ZERO;
		BigDecimal sel = BigDecimal.ZERO;
		int qSel = 0;
		for ( int i = 0; i < linhas.size(); i++ ) {
			total = total.add( linhas.get( i ).valor );
			if ( marcada( i ) ) {
				sel = sel.add( linhas.get( i ).valor );
				qSel++;
			}
		}
		lbTotais.setText( "Listadas: " + linhas.size() + " (" + Funcoes.bdToStr( total ) + ")" + "    Selecionadas: " + qSel + " (" + Funcoes.bdToStr( sel ) + ")" );

	}

	/**
	 * Writes the same flag into every row's "Sel." cell, then refreshes the totals.
	 */
	private void marcaTodas( boolean marca ) {

		for ( int i = 0; i < linhas.size(); i++ ) {
			tab.setValor( marca, i, COL_SEL );
		}
		atualizaTotais();

	}

	/**
	 * Reads the cost-centre year from the preferences table. Returns null when there is no row,
	 * when the column is null, or when the query fails, in which case the error is only printed.
	 */
	private Integer anoCentroCusto() {

		Integer ano = null;
		try {
			PreparedStatement ps = con.prepareStatement( "SELECT ANOCENTROCUSTO FROM SGPREFERE1 WHERE CODEMP=? AND CODFILIAL=?" );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "SGPREFERE1" ) );
			ResultSet rs = ps.executeQuery();
			if ( rs.next() ) {
				int valorAno = rs.getInt( 1 );
				ano = ( rs.wasNull() ? null : valorAno );
			}
			rs.close();
			ps.close();
			if ( !con.getAutoCommit() ) {
				con.commit();
			}
		} catch ( SQLException err ) {
			err.printStackTrace();
		}
		return ano;

	}

	private void baixar() {

		// The on-screen path always asks for the advance warning and the confirmation.
		baixaMarcadas( true );

	}

	/**
	 * With confirma false, the advance warning and the confirmation dialog are skipped. Everything
	 * else, including the missing-data check, still runs.
	 */
	void baixaMarcadas( boolean confirma ) {

		if ( linhas.isEmpty() ) {
			Funcoes.mensagemInforma( this, "Liste as parcelas primeiro!" );
			return;
		}
		Date dtPagto = txtDtPagto.getVlrDate();
		if ( dtPagto == null ) {
			Funcoes.mensagemInforma( this, "Informe a data do pagamento!" );
			txtDtPagto.requestFocus();
			return;
		}

		// Fallback account and planning from the footer fields, applied per row below.
		String contaPadrao = txtCodContaBaixa.getVlrString().trim();
		String planPadrao = txtCodPlanBaixa.getVlrString().trim();
		List<Integer> escolhidas = new ArrayList<Integer>();
		List<String> faltas = new ArrayList<String>();
		BigDecimal total = BigDecimal.ZERO;
		for ( int i = 0; i < linhas.size(); i++ ) {
			if ( marcada( i ) ) {
				Linha l = linhas.get( i );
				escolhidas.add( i );
				total = total.add( l.valor );
				// Each value is resolved in order: the instalment's own, then the purchase payment
				// plan's, then the footer default. For example, an empty numConta and empty
				// ppNumConta with "123" in the footer give "123".
				String conta = l.numConta.length() > 0 ? l.numConta : ( l.ppNumConta.length() > 0 ? l.ppNumConta : contaPadrao );
				String plan = l.codPlan.length() > 0 ? l.codPlan : ( l.ppCodPlan.length() > 0 ? l.ppCodPlan : planPadrao );
				// A planning code shorter than 12 characters is treated as missing, the same as an
				// absent account. Any such row blocks the whole batch.
				if ( conta.length() == 0 || plan.length() < 12 ) {
					faltas.add( "pagamento " + l.codPag + " parcela " + l.nParc + ( conta.length() == 0 ? " (sem conta)" : "" ) + ( plan.length() < 12 ? " (sem planejamento)" : "" ) );
				}
			}
		}
		if ( escolhidas.isEmpty() ) {
			Funcoes.mensagemInforma( this, "Marque ao menos uma parcela!" );
			return;
		}
		if ( !faltas.isEmpty() ) {
			StringBuilder sb = new StringBuilder();
			sb.append( "Há parcelas sem conta e/ou planejamento. Informe a Conta e o Planejamento no rodapé da tela e tente de novo:\n" );
			// At most 12 problem rows are listed. With 15, the message shows 12 lines and then
			// "... e mais 3".
			for ( int k = 0; k < faltas.size() && k < 12; k++ ) {
				sb.append( "  - " ).append( faltas.get( k ) ).append( "\n" );
			}
			if ( faltas.size() > 12 ) {
				sb.append( "  ... e mais " ).append( faltas.size() - 12 ).append( "\n" );
			}
			Funcoes.mensagemInforma( this, sb.toString() );
			return;
		}

		if ( confirma ) {
			List<Integer> pagsMarcados = new ArrayList<Integer>();
			for ( int idx : escolhidas ) {
				pagsMarcados.add( linhas.get( idx ).codPag );
			}
			// pagsMarcados holds one entry per marked instalment, so a title may appear more than
			// once. A false result from the advance warning cancels the batch.
			if ( !DLCompAdiant.avisaNoLote( this, con, pagsMarcados ) ) {
				return;
			}
		}

		// Any answer other than 0 from the confirmation dialog cancels the batch.
		if ( confirma && Funcoes.mensagemConfirma( this, "Dar baixa em " + escolhidas.size() + " parcela(s), total de " + Funcoes.bdToStr( total ) + ", com data de pagamento " + Funcoes.dateToStrDate( dtPagto ) + "?" ) != 0 ) {
			return;
		}

		String obsTela = txtObs.getVlrString() == null ? "" : txtObs.getVlrString().trim();
		// Looked up once, before the transaction, and used for every row that has a cost centre
		// but no year.
		Integer anoPref = anoCentroCusto();
		int anoAtual = Calendar.getInstance().get( Calendar.YEAR );
		boolean auto = true;
		Linha atual = null;

		try {

			// The caller's autocommit setting is saved here and restored in finally, because the
			// batch must run as one transaction.
			auto = con.getAutoCommit();
			con.setAutoCommit( false );

			// One statement is reused for every row. VLRPAGOITPAG is increased rather than
			// replaced, and the status becomes PP.
			PreparedStatement ps = con.prepareStatement(
					"UPDATE FNITPAGAR SET NUMCONTA=?, CODEMPCA=?, CODFILIALCA=?, " +
					"CODPLAN=?, CODEMPPN=?, CODFILIALPN=?, DOCLANCAITPAG=?, " +
					"DTPAGOITPAG=?, VLRPAGOITPAG=COALESCE(VLRPAGOITPAG,0)+?, ANOCC=?, CODCC=?, CODEMPCC=?, " +
					"CODFILIALCC=?, OBSITPAG=?, STATUSITPAG='PP' " +
					"WHERE CODPAG=? AND NPARCPAG=? AND CODEMP=? AND CODFILIAL=?" );
			for ( int idx : escolhidas ) {
				Linha l = linhas.get( idx );
				// Tracks the row being written so the error message can name the instalment that
				// failed.
				atual = l;
				String conta = l.numConta.length() > 0 ? l.numConta : ( l.ppNumConta.length() > 0 ? l.ppNumConta : contaPadrao );
				String plan = l.codPlan.length() > 0 ? l.codPlan : ( l.ppCodPlan.length() > 0 ? l.ppCodPlan : planPadrao );
				// The cost centre falls back only to the payment plan's. There is no footer
				// default for it.
				String cc = l.codCC.length() > 0 ? l.codCC : l.ppCodCC;
				// Document is chosen as the launch document, then the title's document, then the
				// payment code, and cut to 10 characters. For example, "NF1234567890" becomes
				// "NF12345678".
				String doc = l.docLanca.length() > 0 ? l.docLanca : ( l.docPag.length() > 0 ? l.docPag : String.valueOf( l.codPag ) );
				if ( doc.length() > 10 ) {
					doc = doc.substring( 0, 10 );
				}
				// The screen observation wins, then the instalment's own, then HISTORICO_PADRAO
				// plus the document or payment code. The result is cut to 80 characters.
				String obs = obsTela.length() > 0 ? obsTela : ( l.obs.length() > 0 ? l.obs : HISTORICO_PADRAO + ( l.docPag.length() > 0 ? l.docPag : String.valueOf( l.codPag ) ) );
				if ( obs.length() > 80 ) {
					obs = obs.substring( 0, 80 );
				}

				ps.setString( 1, conta );
				ps.setInt( 2, Aplicativo.iCodEmp );
				// Each referenced table gets its own branch from getMasterFilial, while the
				// company is always Aplicativo.iCodEmp.
				ps.setInt( 3, ListaCampos.getMasterFilial( "FNCONTA" ) );
				ps.setString( 4, plan );
				ps.setInt( 5, Aplicativo.iCodEmp );
				ps.setInt( 6, ListaCampos.getMasterFilial( "FNPLANEJAMENTO" ) );
				ps.setString( 7, doc );
				ps.setDate( 8, Funcoes.dateToSQLDate( dtPagto ) );
				// The full open amount of the parcel is added to any amount already paid. Partial
				// payment isn't possible here.
				ps.setBigDecimal( 9, l.valor );
				// With no cost centre, all four cost-centre columns are set to NULL together.
				if ( cc.length() == 0 ) {
					ps.setNull( 10, Types.INTEGER );
					ps.setNull( 11, Types.CHAR );
					ps.setNull( 12, Types.INTEGER );
					ps.setNull( 13, Types.INTEGER );
				}
				else {
					// The year comes from the instalment, then from the preference, then from the
					// current calendar year.
					ps.setInt( 10, l.anoCC != null ? l.anoCC.intValue() : ( anoPref != null ? anoPref.intValue() : anoAtual ) );
					ps.setString( 11, cc );
					ps.setInt( 12, Aplicativo.iCodEmp );
					ps.setInt( 13, ListaCampos.getMasterFilial( "FNCC" ) );
				}
				ps.setString( 14, obs );
				ps.setInt( 15, l.codPag );
				ps.setInt( 16, l.nParc );
				ps.setInt( 17, Aplicativo.iCodEmp );
				ps.setInt( 18, ListaCampos.getMasterFilial( "FNPAGAR" ) );
				ps.executeUpdate();
			}
			ps.close();
			// A single commit after all rows, so either every marked instalment is paid or none
			// is.
			con.commit();
			// Cleared after the commit so that no instalment is blamed once the batch has been
			// saved.
			atual = null;
			Funcoes.mensagemInforma( this, escolhidas.size() + " parcela(s) baixada(s) com sucesso!" );

			// Lista de novo, para refletir o novo status
			listar();

		} catch ( SQLException err ) {
			try {
				// Undoes every update made in this batch. A failed rollback is only printed.
				con.rollback();
			} catch ( SQLException erroRollback ) {
				erroRollback.printStackTrace();
			}
			Funcoes.mensagemErro( this, "A baixa em lote foi desfeita (nenhuma parcela foi baixada).\n"
					+ ( atual != null ? "Parcela com problema: pagamento " + atual.codPag + ", parcela " + atual.nParc + "\n" : "" )
					+ err.getMessage(), true, con, err );
			return;
		} finally {
			try {
				// Runs on success and on failure, restoring the autocommit mode saved before the
				// transaction.
				con.setAutoCommit( auto );
			} catch ( SQLException erroAuto ) {
				erroAuto.printStackTrace();
			}
		}

	}

	@Override
	public void actionPerformed( ActionEvent evt ) {

		if ( evt.getSource() == btListar ) {
			listar();
		}
		else if ( evt.getSource() == btSelTodos ) {
			marcaTodas( true );
		}
		else if ( evt.getSource() == btDesmTodos ) {
			marcaTodas( false );
		}
		else if ( evt.getSource() == btBaixar ) {
			baixar();
		}
		else if ( evt.getSource() == btSair ) {
			dispose();
		}
		else if ( evt.getSource() == btAdiant ) {
			int lin = tab.getLinhaSel();
			// Uses the supplier of the selected row. With no selection, it uses the filter's
			// supplier code instead.
			DLConsAdiantFor dl = new DLConsAdiantFor( this, con, lin > -1 ? Integer.parseInt( (String) tab.getValor( lin, COL_CODFOR ) ) : txtCodFor.getVlrInteger() );
			dl.setVisible( true );
			dl.dispose();
			// The dialog may have changed data, so the list is rebuilt when it has rows.
			relista();
		}
		else if ( evt.getSource() == btCompensar ) {
			compensar();
		}
		else if ( evt.getSource() == btCfgAdiant ) {
			DLCfgAdiantFor dl = new DLCfgAdiantFor( this );
			dl.setConexao( con );
			dl.setVisible( true );
			dl.dispose();
		}
		else if ( evt.getSource() == btReparcelar ) {
			reparcelar();
		}

	}

	/** Lista de novo quando há parcelas na tela, que um diálogo pode ter alterado. */
	private void relista() {

		// With nothing listed, nothing is queried, so the date checks in listar do not show their
		// messages.
		if ( !linhas.isEmpty() ) {
			listar();
		}

	}

	/** A linha selecionada; -1, com o aviso, quando não há. */
	private int linhaSel() {

		// Checks against linhas as well as the table, because every caller then indexes linhas
		// with the result.
		int lin = tab.getLinhaSel();
		if ( lin < 0 || lin >= linhas.size() ) {
			Funcoes.mensagemInforma( this, "Selecione uma parcela da lista!" );
			return -1;
		}
		return lin;

	}

	/** Quem incluiu e quem alterou por último a parcela selecionada, e quando. */
	private void mostraAuditoria() {

		// Outside the listed rows the label is blanked instead of querying.
		int lin = tab.getLinhaSel();
		if ( lin < 0 || lin >= linhas.size() ) {
			lbAuditoria.setText( " " );
			return;
		}
		// From the array, indices 0 to 2 are used for the inclusion and indices 3 to 5 for the
		// last change. The change part is shown only when a[4] is not empty.
		String[] a = AuditoriaParcela.busca( con, true, linhas.get( lin ).codPag, linhas.get( lin ).nParc );
		lbAuditoria.setText( "<html>Incluída por " + a[ 0 ] + "<br>em " + a[ 1 ] + " " + a[ 2 ]
				+ ( a[ 4 ].length() > 0 ? "<br><br>Alterada por " + a[ 3 ] + "<br>em " + a[ 4 ] + " " + a[ 5 ] : "" ) + "</html>" );

	}

	/** Compensa, na parcela selecionada, saldo de adiantamento do fornecedor. */
	private void compensar() {

		int lin = linhaSel();
		if ( lin < 0 ) {
			return;
		}
		Linha l = linhas.get( lin );
		DLCompAdiant dl = new DLCompAdiant( this, con, Integer.parseInt( (String) tab.getValor( lin, COL_CODFOR ) ), l.fornecedor, l.codPag, l.nParc, l.docPag, l.valor );
		dl.setVisible( true );
		dl.dispose();
		// The list is rebuilt only when the dialog reports a compensation.
		if ( dl.compensou() ) {
			listar();
		}

	}

	/**
	 * Troca as parcelas do título selecionado pelas de outro plano de pagamento. Só título sem parcela paga,
	 * sem compensação de adiantamento e que não é o de um adiantamento.
	 */
	private void reparcelar() {

		int lin = linhaSel();
		if ( lin < 0 ) {
			return;
		}
		int codPag = linhas.get( lin ).codPag;
		// The same branch is used for the title, its instalments and the deletion in
		// gravaParcelas.
		int filial = ListaCampos.getMasterFilial( "FNPAGAR" );
		ReparcelaPagar.Titulo t = new ReparcelaPagar.Titulo();
		t.codPag = codPag;
		t.atuais = new java.util.Vector<ReparcelaPagar.Parcela>();
		t.totLiquido = BigDecimal.ZERO;
		try {
			// The last column adds three counts: instalments paid or partly paid (PP, PL or
			// VLRPAGOITPAG above 0), active compensations (STATUSCOMP 'A'), and advances linked to
			// this title. Any total above zero blocks reparcelling.
			PreparedStatement ps = con.prepareStatement( "SELECT P.DOCPAG, P.CODCOMPRA, P.CODFOR, F.RAZFOR, PL.DESCPLANOPAG, C.DTEMITCOMPRA, "
					+ "(SELECT COUNT(*) FROM FNITPAGAR I WHERE I.CODEMP=P.CODEMP AND I.CODFILIAL=P.CODFILIAL AND I.CODPAG=P.CODPAG AND (I.STATUSITPAG IN ('PP','PL') OR I.VLRPAGOITPAG>0)) "
					+ "+ (SELECT COUNT(*) FROM FNADIANTFORCOMP X WHERE X.CODEMPPG=P.CODEMP AND X.CODFILIALPG=P.CODFILIAL AND X.CODPAG=P.CODPAG AND X.STATUSCOMP='A') "
					+ "+ (SELECT COUNT(*) FROM FNADIANTFOR A WHERE A.CODEMPPG=P.CODEMP AND A.CODFILIALPG=P.CODFILIAL AND A.CODPAG=P.CODPAG) "
					+ "FROM FNPAGAR P LEFT JOIN CPFORNECED F ON F.CODEMP=P.CODEMPFR AND F.CODFILIAL=P.CODFILIALFR AND F.CODFOR=P.CODFOR "
					+ "LEFT JOIN FNPLANOPAG PL ON PL.CODEMP=P.CODEMPPG AND PL.CODFILIAL=P.CODFILIALPG AND PL.CODPLANOPAG=P.CODPLANOPAG "
					+ "LEFT JOIN CPCOMPRA C ON C.CODEMP=P.CODEMPCP AND C.CODFILIAL=P.CODFILIALCP AND C.CODCOMPRA=P.CODCOMPRA "
					+ "WHERE P.CODEMP=? AND P.CODFILIAL=? AND P.CODPAG=?" );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, filial );
			ps.setInt( 3, codPag );
			ResultSet rs = ps.executeQuery();
			rs.next();
			t.docPag = nullToEmpty( rs.getString( 1 ) );
			// Read with getObject so that a title without a purchase keeps codCompra null instead
			// of 0.
			t.codCompra = (Integer) rs.getObject( 2 );
			t.codFor = rs.getInt( 3 );
			t.razFor = nullToEmpty( rs.getString( 4 ) );
			t.descPlano = nullToEmpty( rs.getString( 5 ) );
			// The base date passed to reparcelling is the purchase's emission date, which is null
			// when there is no purchase.
			t.dataPag = rs.getDate( 6 );
			boolean bloqueado = rs.getInt( 7 ) > 0;
			rs.close();
			ps.close();
			if ( bloqueado ) {
				Funcoes.mensagemInforma( this, "O título " + codPag + " tem parcela paga, compensação de adiantamento ou é de um adiantamento:\nnão pode ser reparcelado." );
				return;
			}
			// Loads every instalment of the title, not just the listed ones. totLiquido is their
			// sum; for example, 100, 100 and 100.01 give 300.01.
			ps = con.prepareStatement( "SELECT NPARCPAG, DTVENCITPAG, VLRAPAGITPAG FROM FNITPAGAR WHERE CODEMP=? AND CODFILIAL=? AND CODPAG=? ORDER BY NPARCPAG" );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, filial );
			ps.setInt( 3, codPag );
			rs = ps.executeQuery();
			while ( rs.next() ) {
				ReparcelaPagar.Parcela p = new ReparcelaPagar.Parcela();
				p.nparc = rs.getInt( 1 );
				p.venc = rs.getDate( 2 );
				p.valor = rs.getBigDecimal( 3 );
				t.atuais.add( p );
				t.totLiquido = t.totLiquido.add( p.valor );
			}
			rs.close();
			ps.close();
			// Ends the read transaction before the dialog opens.
			if ( !con.getAutoCommit() ) {
				con.commit();
			}

			DLReparcelaPag dl = new DLReparcelaPag( this, con, t );
			dl.setVisible( true );
			dl.dispose();
			// Nothing is written unless the dialog was closed with OK.
			if ( dl.OK ) {
				gravaParcelas( t, dl.getCodPlano(), dl.getVencimentos() );
				Funcoes.mensagemInforma( this, "Título " + codPag + " reparcelado em " + dl.getVencimentos().size() + " parcela(s)!" );
				listar();
			}
		} catch ( SQLException err ) {
			Funcoes.mensagemErro( this, "Erro ao reparcelar o título " + codPag + "!\n" + err.getMessage(), true, con, err );
		}

	}

	/** Grava as parcelas do plano com os vencimentos escolhidos no lugar das atuais, e o plano no título. */
	private void gravaParcelas( ReparcelaPagar.Titulo t, int codPlano, List<Date> vencs ) throws SQLException {

		List<ReparcelaPagar.Parcela> novas = ReparcelaPagar.simula( con, t, codPlano );
		// O centavo de arredondamento que o diálogo aceita vai para a última parcela: as parcelas somam o título.
		BigDecimal soma = BigDecimal.ZERO;
		for ( ReparcelaPagar.Parcela p : novas ) {
			soma = soma.add( p.valor );
		}
		// novas must hold at least one instalment. Example: a title of 100.00 simulated as three
		// instalments of 33.33 sums to 99.99, so the last becomes 33.34.
		novas.get( novas.size() - 1 ).valor = novas.get( novas.size() - 1 ).valor.add( t.totLiquido.subtract( soma ) );
		int filial = ListaCampos.getMasterFilial( "FNPAGAR" );
		boolean auto = con.getAutoCommit();
		// Updates, deletion and the plan change are committed or rolled back together.
		con.setAutoCommit( false );
		try {
			// As parcelas que continuam guardam conta, planejamento e observação.
			PreparedStatement ps = con.prepareStatement( "UPDATE OR INSERT INTO FNITPAGAR (CODEMP, CODFILIAL, CODPAG, NPARCPAG, DTVENCITPAG, VLRAPAGITPAG, "
					+ "VLRPAGOITPAG, STATUSITPAG) VALUES (?,?,?,?,?,?,0,'P1') MATCHING (CODEMP, CODFILIAL, CODPAG, NPARCPAG)" );
			// Instalments are renumbered 1 to n. Existing numbers are updated in place, keeping
			// their other columns, and new numbers are inserted. Each gets paid 0 and status P1.
			for ( int i = 0; i < novas.size(); i++ ) {
				ps.setInt( 1, Aplicativo.iCodEmp );
				ps.setInt( 2, filial );
				ps.setInt( 3, t.codPag );
				ps.setInt( 4, i + 1 );
				ps.setDate( 5, Funcoes.dateToSQLDate( vencs.get( i ) ) );
				ps.setBigDecimal( 6, novas.get( i ).valor );
				ps.executeUpdate();
			}
			ps.close();
			// Removes old instalments beyond the new count. For example, 5 old and 3 new deletes
			// numbers 4 and 5.
			ps = con.prepareStatement( "DELETE FROM FNITPAGAR WHERE CODEMP=? AND CODFILIAL=? AND CODPAG=? AND NPARCPAG>?" );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, filial );
			ps.setInt( 3, t.codPag );
			ps.setInt( 4, novas.size() );
			ps.executeUpdate();
			ps.close();
			// Records the chosen payment plan on the title itself.
			ps = con.prepareStatement( "UPDATE FNPAGAR SET CODEMPPG=?, CODFILIALPG=?, CODPLANOPAG=? WHERE CODEMP=? AND CODFILIAL=? AND CODPAG=?" );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "FNPLANOPAG" ) );
			ps.setInt( 3, codPlano );
			ps.setInt( 4, Aplicativo.iCodEmp );
			ps.setInt( 5, filial );
			ps.setInt( 6, t.codPag );
			ps.executeUpdate();
			ps.close();
			con.commit();
		} catch ( SQLException err ) {
			con.rollback();
			throw err;
		} finally {
			con.setAutoCommit( auto );
		}

	}

	/**
	 * Gives the connection to the base screen and to all eight lookup lists, so their lookups run
	 * on the same connection the screen's queries use.
	 */
	@Override
	public void setConexao( Connection cn ) {

		super.setConexao( cn );
		lcFor.setConexao( cn );
		lcPlanFiltro.setConexao( cn );
		lcBanco.setConexao( cn );
		lcTipoCob.setConexao( cn );
		lcCC.setConexao( cn );
		lcContaFiltro.setConexao( cn );
		lcPlanBaixa.setConexao( cn );
		lcContaBaixa.setConexao( cn );

	}

}
