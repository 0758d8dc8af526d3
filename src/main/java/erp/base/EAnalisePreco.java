/*
 * Screen for reviewing prices and margins, with batch actions on them. A search loads the
 * company's active products, for the master branch, into a grid. Each row holds the last purchase
 * price, the current cost, the base sale price, the gross profit and a markup over cost,
 * colour-coded by range. Both batch actions read their inputs back from the grid's text rather
 * than from the database. The price adjustment raises prices over cost for rows that fit a margin
 * rule. The cost correction fills zero or null cost fields in three tables from the last purchase
 * price. Each batch runs in its own transaction and restores the previous auto-commit mode. The
 * widgets exist only after setConexao has run, because that is where montaTela is called.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.EFilho;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;

import org.freedom.bmps.Icone;
import org.freedom.componentes.GuardaCampo;
import org.freedom.componentes.JLabelPad;
import org.freedom.componentes.JPanelPad;
import org.freedom.componentes.JTextFieldFK;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;
import org.freedom.componentes.StringDireita;
import org.freedom.componentes.Tabela;

/**
 * The screen registers itself as key, focus and mouse listener on its own fields and grid in
 * montaTela, so all event handling lives in this class.
 */
public class EAnalisePreco extends EFilho implements KeyListener, FocusListener, MouseListener {

	private static final long serialVersionUID = 1L;

	private JPanelPad pinCab = new JPanelPad( 980, 85 );
	private Tabela tbPreco = new Tabela();
	private JScrollPane spPreco = new JScrollPane( tbPreco );
	/**
	 * Marked as primary key in montaTela; when not blank its integer value filters the search by
	 * CODPROD.
	 */
	private JTextFieldPad txtCodProd = new JTextFieldPad( 0, 13, 0 );
	private JTextFieldPad txtDescProd = new JTextFieldPad( 0, 50, 10 );
	/**
	 * Foreign key to lcGrup, which fills txtDescGrup; it filters the search only when its value is
	 * greater than zero.
	 */
	private JTextFieldPad txtCodGrup = new JTextFieldPad( 0, 14, 0 );
	private JTextFieldFK txtDescGrup = new JTextFieldFK( 0, 50, 0 );
	private JButton btPesquisar = new JButton("Analisar", Icone.novo("btExecuta.gif"));
	private JButton btAjustarPreco = new JButton("Ajustar Preços", Icone.novo("btGerar.gif") );
	private JButton btCorrigirCustos = new JButton("Corrigir Custos", Icone.novo("btGerar.gif") );
	private JButton btRollback = new JButton("Desfazer", Icone.novo("btCancelar.gif"));
	private JButton btExcel = new JButton("Excel", Icone.novo("btExcel1.png") );
	/**
	 * Read-only lookup list set up in montaTela; it gets its connection in setConexao.
	 */
	private ListaCampos lcGrup = new ListaCampos(this);

	// Colunas da Tabela
	private final int COL_CODPROD = 0;          // 00: Cód. Produto
	/**
	 * These indices must match the order of adicColuna in montaTela and of addElement in
	 * montaTabela, because the batch methods read cells by these positions.
	 */
	private final int COL_ULT_COMPRA = 3;		// 03: Última Compra (R$)
	private final int COL_CUSTO = 4;            // 04: Custo Atual (R$)
	private final int COL_VENDA = 5;            // 05: Preço de Venda (R$) (PRECOBASEPROD)
	/**
	 * Holds String.valueOf of the unformatted margin, so processarAjusteEmLote can use
	 * Double.parseDouble without stripping the HTML colour markup.
	 */
	private final int COL_MARGEM_RAW = 8;       // 08: Margem em Percentual sem formatação (Oculta)

	/**
	 * Sets only the title and bounds; components are built later in setConexao.
	 */
	public EAnalisePreco() {
		super( false );
		setTitulo( "Análise de Margem, Precificação e Correção de Custos" );
		setAtribos( 20, 5, 1050, 600 );
	}

	private void montaTela() {

		// Montando a lista de campos para o filtro por Grupo
		lcGrup.add( new GuardaCampo( txtCodGrup, "CodGrup", "Cód.Grupo", (byte) 1, false ) );
		lcGrup.add( new GuardaCampo( txtDescGrup, "DescGrup", "Descrição do Grupo", (byte) -3, false ) );
		lcGrup.montaSql( false, "GRUPO", "EQ" );
		lcGrup.setReadOnly( true );
		txtCodGrup.setTabelaExterna( lcGrup );
		txtCodGrup.setFK( true );
		txtCodGrup.setNomeCampo( "CodGrup" );

		// Configuração da estrutura da tabela
		tbPreco.adicColuna( "Cód.Prod." );                // 00
		tbPreco.adicColuna( "Descrição do Produto" );     // 01
		tbPreco.adicColuna( "Grupo" );                    // 02
		tbPreco.adicColuna( "Últ. Compra (R$)" );         // 03
		tbPreco.adicColuna( "Custo Atual (R$)" );         // 04
		tbPreco.adicColuna( "Preço Venda (R$)" );         // 05
		tbPreco.adicColuna( "Lucro Bruto (R$)" );         // 06
		tbPreco.adicColuna( "Margem (%)" );               // 07
		// Hidden raw margin; it has zero width and is made invisible below, but it is still part
		// of the row data read by getValor.
		tbPreco.adicColuna( "MargemRaw" );                // 08 - Coluna oculta

		// Ajuste de larguras das colunas
		tbPreco.setTamColuna( 80, 0 );                    // Código do Produto
		tbPreco.setTamColuna( 260, 1 );                   // Descrição
		tbPreco.setTamColuna( 130, 2 );                   // Grupo
		tbPreco.setTamColuna( 110, 3 );                   // Últ. Compra (R$)
		tbPreco.setTamColuna( 110, 4 );                   // Custo Atual
		tbPreco.setTamColuna( 110, 5 );                   // Preço Venda
		tbPreco.setTamColuna( 110, 6 );                   // Lucro Bruto
		tbPreco.setTamColuna( 110, 7 );                   // Margem (%)
		tbPreco.setTamColuna( 0, 8 );                     // Esconde coluna MargemRaw
		tbPreco.setColunaInvisivel( 8 );
		tbPreco.setFont( new Font( "Tahoma", Font.BOLD, 13 ) );
		tbPreco.addMouseListener( this );

		// Layout do painel de filtros superior
		int xCol = 10;
		// Each label is placed at yLin and its field 20 below, then yLin is wound back by 20;
		// starting at -5 puts labels at y=-5 and fields at y=15.
		int yLin = -5;

		pinCab.setBorder( BorderFactory.createTitledBorder( "Filtros de Análise" ) );

		pinCab.adic( new JLabelPad( "Código Produto:" ), xCol, yLin, 120, 20 );
		pinCab.adic( txtCodProd, xCol, yLin+=20, 120, 20 );

		yLin-=20;
		pinCab.adic( new JLabelPad( "Descrição do Produto:" ), xCol+=123, yLin, 200, 20 );
		pinCab.adic( txtDescProd, xCol, yLin+=20, 260, 20 );

		yLin-=20;
		pinCab.adic( new JLabelPad( "Cód.Grupo" ), xCol+=263, yLin, 80, 20 );
		pinCab.adic( txtCodGrup, xCol, yLin+=20, 80, 20 );

		yLin-=20;
		pinCab.adic( new JLabelPad( "Descrição do Grupo" ), xCol+=83, yLin, 200, 20 );
		pinCab.adic( txtDescGrup, xCol, yLin+=20, 150, 20 );

		// yLin-=10 moves the buttons from the field row (15) to y=5, and their height of 35 makes
		// them span both label and field rows; each later button moves right by its predecessor's
		// width plus 5.
		pinCab.adic( btPesquisar, xCol+=155, yLin-=10, 110, 35 );
		pinCab.adic( btAjustarPreco, xCol+=115, yLin, 140, 35 );
		pinCab.adic( btCorrigirCustos, xCol+=145, yLin, 140, 35 );
		pinCab.adic( btRollback, xCol+=145, yLin, 140, 35 );
		pinCab.adic( btExcel, xCol+=145, yLin, 120, 35 );

		// Placeholder panel for the SOUTH region.
		JPanelPad pnFerramentas = new JPanelPad(); // Vazio

		pnCliente.add( pinCab, BorderLayout.NORTH );
		pnCliente.add( spPreco, BorderLayout.CENTER );
		pnCliente.add( pnFerramentas, BorderLayout.SOUTH );

		// Listeners
		btPesquisar.addActionListener( this );
		btAjustarPreco.addActionListener( this );
		btCorrigirCustos.addActionListener( this );
		btRollback.addActionListener( this );
		btExcel.addActionListener( this );

		btAjustarPreco.setToolTipText( "Ajuste de Preços de Venda em Lote baseado na Margem." );
		btCorrigirCustos.setToolTipText("Preenche o Custo Médio e o PEPS que estão zerados ou nulos com o valor pago na última Compra (custos já preenchidos não são alterados).");
		btRollback.setToolTipText( "Desfazer Reajuste dos Preços de Venda(Rollback)." );

		// Adds btSair, which actionPerformed handles by disposing the screen.
		adicBotaoSair();

		tbPreco.addFocusListener( this );
		tbPreco.addKeyListener( this );
		txtDescProd.addKeyListener( this );
		txtCodProd.addKeyListener( this );
		txtCodProd.setPK( true );
		txtCodGrup.addFocusListener( this );
	}

	/**
	 * Rebuilds the grid from the database using the optional filters, computing profit and margin
	 * for each row in Java rather than in SQL.
	 */
	private void montaTabela() {

		ResultSet rs = null;
		PreparedStatement ps = null;

		// Constrói a Query obtendo o custo atual e o preço da Última Compra de cada produto
		StringBuffer sSQL = new StringBuffer();
		int iparam = 1;
		sSQL.append( "SELECT P.CODPROD, P.DESCPROD, P.PRECOBASEPROD, G.DESCGRUP, " );
		
		// 1. Custo Atual: custo do último movimento de estoque; se zerado ou nulo, o Custo Médio do produto
		sSQL.append( "  COALESCE( NULLIF( ");
		
		// 2. Custo da última movimentação no estoque para esse produto
		sSQL.append( "    (SELECT FIRST 1 M.CUSTOMPMMOVPROD FROM EQMOVPROD M ");
		sSQL.append( "     WHERE M.CODEMPPD = P.CODEMP AND M.CODFILIALPD = P.CODFILIAL AND M.CODPROD = P.CODPROD ");
		sSQL.append( "     ORDER BY M.DTMOVPROD DESC, M.CODMOVPROD DESC), 0 ");
		sSQL.append( "  ), P.CUSTOMPMPROD, 0 ) AS CUSTO_ATUAL, ");
		
		// 3. Obtém o valor originalmente pago na última nota da compra especificamente para esse produto
		sSQL.append( "  COALESCE( ");
		// The newest purchase is chosen by entry date, then purchase code, then item code; a
		// product never bought yields 0.
		sSQL.append( "    (SELECT FIRST 1 IT.PRECOITCOMPRA FROM CPCOMPRA C ");
		sSQL.append( "     INNER JOIN CPITCOMPRA IT ON C.CODEMP = IT.CODEMP AND C.CODFILIAL = IT.CODFILIAL AND C.CODCOMPRA = IT.CODCOMPRA ");
		sSQL.append( "     WHERE IT.CODEMPPD = P.CODEMP AND IT.CODFILIALPD = P.CODFILIAL AND IT.CODPROD = P.CODPROD ");
		sSQL.append( "     ORDER BY C.DTENTCOMPRA DESC, C.CODCOMPRA DESC, IT.CODITCOMPRA DESC), 0 ");
		sSQL.append( "  ) AS ULTIMA_COMPRA ");
		
		sSQL.append( "FROM EQPRODUTO P " );
		// LEFT JOIN keeps products without a group; their null DESCGRUP becomes an empty string
		// when the row is built.
		sSQL.append( "LEFT JOIN EQGRUPO G ON G.CODEMP=P.CODEMP AND G.CODFILIAL=P.CODFILIAL AND G.CODGRUP=P.CODGRUP " );
		sSQL.append( "WHERE P.CODEMP=? AND P.CODFILIAL=? AND P.ATIVOPROD='S' " );
		
		// Aplicação dos Filtros Opcionais preenchidos pelo usuário
		if ( ! txtCodProd.getVlrString().trim().isEmpty() ) {
			sSQL.append( "AND P.CODPROD = ? " );
		}
		if ( ! txtDescProd.getVlrString().trim().isEmpty() ) {
			sSQL.append( "AND P.DESCPROD LIKE ? " );
		}
		if ( txtCodGrup.getVlrInteger() > 0 ) {
			sSQL.append( "AND P.CODGRUP = ? " );
		}

		sSQL.append( "ORDER BY P.DESCPROD" );

		Vector<Object> vLinha = null;

		try {
			ps = con.prepareStatement( sSQL.toString() );
			ps.setInt( iparam++, Aplicativo.iCodEmp );
			ps.setInt( iparam++, ListaCampos.getMasterFilial( "EQPRODUTO" ) );

			if ( ! txtCodProd.getVlrString().trim().isEmpty() ) {
				ps.setInt( iparam++, txtCodProd.getVlrInteger() );
			}
			if ( ! txtDescProd.getVlrString().trim().isEmpty() ) {
				// The text is uppercased and wrapped in % on both sides, so it matches any
				// description that contains it in uppercase.
				ps.setString( iparam++, "%" + txtDescProd.getVlrString().trim().toUpperCase() + "%" );
			}
			if ( txtCodGrup.getVlrInteger() > 0 ) {
				ps.setString( iparam++, txtCodGrup.getVlrString() );
			}
			
			rs = ps.executeQuery();

			// The grid is cleared only after the query has run, so a failing query leaves the
			// previous results on screen.
			tbPreco.limpa();

			while ( rs.next() ) {

				vLinha = new Vector<Object>();

				double dUltCompra = rs.getDouble( "ULTIMA_COMPRA" );
				double dCusto = rs.getDouble( "CUSTO_ATUAL" );
				double dVenda = rs.getDouble( "PRECOBASEPROD" );

				// Cálculo de Lucro e Margem segundo a regra de markup percentual sobre o custo
				double dLucro = dVenda - dCusto;
				double dMargem = 0.0;
				if ( dCusto > 0 ) {
					dMargem = ( dLucro / dCusto ) * 100.0;
				}
				else if ( dVenda > 0 ) {
					dMargem = 100.0; // Margem pura de 100% por custo zerado
				}

				// Lógica de Cores Dinâmicas para a célula da Margem baseada em percentuais de saúde financeira
				String sCorMargem = "black";
				// Reading down: 40% falls in the orange band, 100% is blue, 15% is red, and any
				// row whose cost is not below the sale price is red whatever the margin.
				if ( dMargem <= 0 || dCusto >= dVenda ) {
					sCorMargem = "red"; // Preço Venda <= Custo Atual (Prejuízo Direto ou Margem Zero/Negativa)
				}
				else if ( dMargem < 30.0 ) {
					sCorMargem = "red"; // Margem Baixa (abaixo de 30% = Crítica vermelha)
				}
				else if ( dMargem >= 30.0 && dMargem < 99.99 ) {
					sCorMargem = "#D97700"; // Margem Boa (>= 30% e < 99.99% = Laranja escuro)
				}
				else {
					sCorMargem = "blue"; // Margem Excelente (>= 99.99% = azul)
				}

				// Only the display cells carry HTML; the batch rules use the raw value in the
				// hidden column.
				String sMargemFormatada = "<html><font color='" + sCorMargem + "'>" + Funcoes.strDecimalToStrCurrency( 10, 2, String.valueOf( dMargem ) ) + " %</font></html>";
				String sLucroFormatado = "<html><font color='" + sCorMargem + "'>" + Funcoes.strDecimalToStrCurrency( 15, 2, String.valueOf( dLucro ) ) + "</font></html>";

				// Alimenta linha da grid
				vLinha.addElement( new StringDireita( String.valueOf( rs.getInt( "CODPROD" ) ) ) );
				vLinha.addElement( rs.getString( "DESCPROD" ) );
				vLinha.addElement( rs.getString( "DESCGRUP" ) != null ? rs.getString( "DESCGRUP" ) : "" );
				vLinha.addElement( new StringDireita( Funcoes.strDecimalToStrCurrency( 15, 2, String.valueOf( dUltCompra ) ) ) );
				vLinha.addElement( new StringDireita( Funcoes.strDecimalToStrCurrency( 15, 2, String.valueOf( dCusto ) ) ) );
				vLinha.addElement( new StringDireita( Funcoes.strDecimalToStrCurrency( 15, 2, String.valueOf( dVenda ) ) ) );
				vLinha.addElement( new StringDireita( sLucroFormatado ) );
				vLinha.addElement( new StringDireita( sMargemFormatada ) );

				// Valor bruto oculto (Coluna 8) usado pelas regras de reajuste em lote
				vLinha.addElement( String.valueOf( dMargem ) );

				tbPreco.adicLinha( vLinha );
			}

			// Commit manual explícito quando não há auto-commit
			if ( ! con.getAutoCommit() ) {
				con.commit();
			}

			rs.close();
			ps.close();

			// The empty-result message is shown only when the query succeeded.
			if ( tbPreco.getNumLinhas() == 0 ) {
				Funcoes.mensagemInforma( this, "Nenhum Produto encontrado para a análise!" );
			}
		}
		catch ( SQLException err ) {
			Funcoes.mensagemErro( null, "Erro analisando preços e custos!\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
		}
		finally {
			rs = null;
			ps = null;
			sSQL = null;
			vLinha = null;
		}
	}

	/**
	 * Processa o reajuste massivo de preços sobre o custo (Custo + % informado).
	 */
	private void processarAjusteEmLote() {
		// The batch rules read margins and costs from the grid, so a search must have filled it
		// first.
		if ( tbPreco.getNumLinhas() == 0 ) {
			Funcoes.mensagemInforma( this, "Realize uma pesquisa primeiro antes de ajustar preços!" );
			return;
		}

		// The dialog's result is read as soon as setVisible returns; on cancel it is disposed
		// here, otherwise at the end of the method.
		DLAjustePrecoLote dl = new DLAjustePrecoLote( this );
		dl.setVisible( true );

		if ( ! dl.OK ) {
			dl.dispose();
			return;
		}

		// margemDe and margemAte are consulted only by rule 3.
		int regra = dl.getRegraSelecionada();
		BigDecimal percAcrescimo = dl.getPercAcrescimo();
		BigDecimal margemDe = dl.getMargemDe();
		BigDecimal margemAte = dl.getMargemAte();

		int ProdutosAtualizados = 0;
		boolean bOldAutoCommit = true;

		try {
			// The current mode is kept so the finally block can restore it whatever happens.
			bOldAutoCommit = con.getAutoCommit();
			con.setAutoCommit( false );

			String sqlUpdate = "UPDATE EQPRODUTO SET PRECOBASEPROD = ?, DTALT = 'now', IDUSUALT = USER, HALT = 'now' WHERE CODEMP = ? AND CODFILIAL = ? AND CODPROD = ?";
			PreparedStatement psUpdate = con.prepareStatement( sqlUpdate );

			// Percorre as linhas da grid em memória para segregar os produtos a serem alterados
			for ( int i = 0; i < tbPreco.getNumLinhas(); i++ ) {
				// The margin comes from the grid as of the last search, not from the current
				// database values.
				double margemRaw = Double.parseDouble( tbPreco.getValor( i, COL_MARGEM_RAW ).toString() );
				boolean aplicar = false;

				// Avaliação com base na regra selecionada (1=Negativa/Zero, 2=Baixa/<30%, 3=Faixa customizada)
				if ( regra == 1 && margemRaw <= 0 ) {
					aplicar = true;
				}
				else if ( regra == 2 && margemRaw < 30.0 ) {
					aplicar = true;
				}
				else if ( regra == 3 && margemRaw >= margemDe.doubleValue() && margemRaw <= margemAte.doubleValue() ) {
					aplicar = true;
				}

				if ( aplicar ) {
					int codProd = Integer.parseInt( tbPreco.getValor( i, COL_CODPROD ).toString().trim() );

					// Limpa as sobras de formatação de display para extrair o valor puro do Custo Atual
					String sCustoStr = tbPreco.getValor( i, COL_CUSTO ).toString().replaceAll( "[^0-9,]", "" ).replace( ",", "." );
					BigDecimal custoAtual = new BigDecimal( sCustoStr );

					// Rows whose displayed cost is zero are skipped, so the counter counts only
					// queued updates.
					if ( custoAtual.compareTo( BigDecimal.ZERO ) > 0 ) {
						// Calcula: Novo Preço = Custo * (1 + (%/100)) => Arredondamento financeiro padrão comercial
						BigDecimal acrescimo = custoAtual.multiply( percAcrescimo ).divide( new BigDecimal( 100 ), 5, RoundingMode.HALF_UP );
						BigDecimal novoPreco = custoAtual.add( acrescimo ).setScale( 2, RoundingMode.HALF_UP );

						psUpdate.setBigDecimal( 1, novoPreco );
						psUpdate.setInt( 2, Aplicativo.iCodEmp );
						psUpdate.setInt( 3, ListaCampos.getMasterFilial( "EQPRODUTO" ) );
						psUpdate.setInt( 4, codProd );
						psUpdate.addBatch();

						ProdutosAtualizados++;
					}
				}
			}

			// The batch runs and is committed only if something was queued; otherwise the empty
			// transaction is rolled back.
			if ( ProdutosAtualizados > 0 ) {
				psUpdate.executeBatch();
				con.commit();
				Funcoes.mensagemInforma( this, ProdutosAtualizados + " Produto(s) tiveram seus Preços de Venda reajustados com sucesso!\nA Grid será atualizada para exibir as novas margens." );
				// The refresh runs while auto-commit is still off, and montaTabela commits its own
				// read.
				montaTabela();
			}
			else {
				Funcoes.mensagemInforma( this, "Nenhum Produto da grid se encaixou na regra selecionada para reajuste." );
				con.rollback();
			}

			psUpdate.close();
		}
		catch ( Exception e ) {
			try {
				con.rollback();
			}
			catch ( SQLException ex ) {
				// Ignora
			}
			Funcoes.mensagemErro( this, "Erro ao aplicar reajuste em lote!\n" + e.getMessage() );
			e.printStackTrace();
		}
		finally {
			try {
				con.setAutoCommit( bOldAutoCommit );
			}
			catch ( SQLException e ) {
				// Ignora
			}
		}

		// Reached after success, after no match and after an error.
		dl.dispose();
	}

	/**
	 * Processa em lote a correção garantindo que Custo Médio (CUSTOMPMPROD) 
	 * e CUSTOPEPSPROD só sejam preenchidos quando estiverem zerados ou nulos, utilizando a última compra.
	 */
	private void processarCorrecaoCustoLote() {
		if ( tbPreco.getNumLinhas() == 0 ) {
			Funcoes.mensagemInforma( this, "Realize uma pesquisa primeiro antes de corrigir custos!" );
			return;
		}

		// The default answer is "N"; only an explicit NO_OPTION aborts.
		if ( Funcoes.mensagemConfirma( this, "Esta ação irá preencher o Custo Médio e o PEPS que estão ZERADOS ou NULOS nos " + tbPreco.getNumLinhas() + " produtos exibidos na grid atual, com o valor pago na respectiva ÚLTIMA COMPRA.\n\n" + "Custos que já têm valor NÃO serão alterados.\nConfirma a correção em lote?", "N" ) == JOptionPane.NO_OPTION ) {
			return;
		}

		int ProdutosAtualizados = 0;
		// Each product adds exactly one statement to each of the three batches, so index j here
		// matches index j in every update-count array.
		List<Integer> codsLote = new ArrayList<Integer>();
		boolean bOldAutoCommit = true;

		try {
			bOldAutoCommit = con.getAutoCommit();
			con.setAutoCommit( false );

			// Três atualizações por produto:
			// 1. Saldo do Estoque (EQSALDOPROD)
			// 2. Cadastro Geral (EQPRODUTO)
			// 3. Movimentos de estoque (EQMOVPROD)
			// Todas só alteram custos zerados ou nulos, preservando valores já preenchidos.
			
			String sqlUpdateSaldo = "UPDATE EQSALDOPROD SET CUSTOMPMPROD = ?, DTALT = 'now', IDUSUALT = USER WHERE CODEMPPD = ? AND CODFILIALPD = ? AND CODPROD = ? AND COALESCE(CUSTOMPMPROD,0) <= 0";
			// The CASE expressions keep any non-zero value already set, and the WHERE clause skips
			// products whose two costs are both filled, so those report 0 rows.
			String sqlUpdateProd = "UPDATE EQPRODUTO SET CUSTOMPMPROD = CASE WHEN COALESCE(CUSTOMPMPROD,0) <= 0 THEN ? ELSE CUSTOMPMPROD END, CUSTOPEPSPROD = CASE WHEN COALESCE(CUSTOPEPSPROD,0) <= 0 THEN ? ELSE CUSTOPEPSPROD END, DTALT = 'now', IDUSUALT = USER WHERE CODEMP = ? AND CODFILIAL = ? AND CODPROD = ? AND ( COALESCE(CUSTOMPMPROD,0) <= 0 OR COALESCE(CUSTOPEPSPROD,0) <= 0 )";
			// Both movement cost columns receive the purchase price, but the filter checks
			// CUSTOMPMMOVPROD only; every zero or null movement of the product is updated.
			String sqlUpdateMov = "UPDATE EQMOVPROD SET CUSTOMPMMOVPROD=?, CUSTOMPMMOVPRODAX=?, DTALT='now', IDUSUALT=USER WHERE CODEMPPD=? AND CODFILIALPD=? AND CODPROD=? AND (CUSTOMPMMOVPROD IS NULL OR CUSTOMPMMOVPROD <= 0)";

			PreparedStatement psSaldo = con.prepareStatement( sqlUpdateSaldo );
			PreparedStatement psProd = con.prepareStatement( sqlUpdateProd );
			PreparedStatement psMov = con.prepareStatement( sqlUpdateMov );

			for ( int i = 0; i < tbPreco.getNumLinhas(); i++ ) {
				// Limpa a sobra de formatação do campo Últ. Compra (R$) que está na Coluna 3
				String sUltCompraStr = tbPreco.getValor( i, COL_ULT_COMPRA ).toString().replaceAll( "[^0-9,]", "" ).replace( ",", "." );
				BigDecimal ultCompra = new BigDecimal( sUltCompraStr );

				// Products with no purchase (shown as 0) have no basis for correction and are left
				// out.
				if ( ultCompra.compareTo( BigDecimal.ZERO ) > 0 ) {
					int codProd = Integer.parseInt( tbPreco.getValor( i, COL_CODPROD ).toString().trim() );

					// 1. Atualiza o saldo do estoque
					psSaldo.setBigDecimal( 1, ultCompra );
					psSaldo.setInt( 2, Aplicativo.iCodEmp );
					psSaldo.setInt( 3, ListaCampos.getMasterFilial( "EQSALDOPROD" ) );
					psSaldo.setInt( 4, codProd );
					psSaldo.addBatch();

					// 2. Atualiza os campos fixos da tabela mestre de Produtos
					psProd.setBigDecimal( 1, ultCompra );
					psProd.setBigDecimal( 2, ultCompra );
					psProd.setInt( 3, Aplicativo.iCodEmp );
					psProd.setInt( 4, ListaCampos.getMasterFilial( "EQPRODUTO" ) );
					psProd.setInt( 5, codProd );
					psProd.addBatch();
					
					// 3. Atualiza a tabela de movimentos históricos
					psMov.setBigDecimal( 1, ultCompra );
					psMov.setBigDecimal( 2, ultCompra );
					psMov.setInt( 3, Aplicativo.iCodEmp );
					psMov.setInt( 4, ListaCampos.getMasterFilial( "EQPRODUTO" ) );
					psMov.setInt( 5, codProd );
					psMov.addBatch();

					ProdutosAtualizados++;
					codsLote.add( codProd );
				}
			}

			if ( ProdutosAtualizados > 0 ) {
				int[] cSaldo = psSaldo.executeBatch();
				int[] cProd = psProd.executeBatch();
				int[] cMov = psMov.executeBatch();

				int iCorrigidos = 0;
				// Conta quantos realmente tinham custo nulo ou <= 0 em qualquer uma das 3 tabelas
				for ( int j = 0; j < codsLote.size(); j++ ) {
					// A product counts as corrected when any table changed, e.g. balance 0 rows,
					// product 0 rows and 3 movements updated.
					if ( cSaldo[ j ] != 0 || cProd[ j ] != 0 || cMov[ j ] != 0 ) {
						iCorrigidos++;
					}
				}

				// Commits only when at least one row actually changed; otherwise the batch is
				// rolled back.
				if ( iCorrigidos > 0 ) {
					con.commit();
					// The second figure is the number of products with a valid purchase price
					// whose costs were all already filled.
					Funcoes.mensagemInforma( this, iCorrigidos + " Produto(s) tiveram o custo zerado ou nulo corrigido pela última compra!\n" + ( ProdutosAtualizados - iCorrigidos ) + " já tinham custo e foram mantidos.\nA Grid será atualizada para exibir o novo cenário." );
					montaTabela();
				}
				else {
					con.rollback();
					Funcoes.mensagemInforma( this, "Nenhum custo zerado ou nulo foi encontrado nos produtos da grid. Nada foi alterado." );
				}
			}
			else {
				Funcoes.mensagemInforma( this, "Nenhum produto da grid possui um valor de 'Última Compra' válido (> 0) para servir de base para correção." );
				con.rollback();
			}

			psSaldo.close();
			psProd.close();
			psMov.close();
		}
		catch ( Exception e ) {
			try {
				con.rollback();
			} catch ( SQLException ex ) {}
			Funcoes.mensagemErro( this, "Erro ao aplicar correção de custos!\n" + e.getMessage() );
			e.printStackTrace();
		}
		finally {
			try {
				con.setAutoCommit( bOldAutoCommit );
			} catch ( SQLException e ) {}
		}
	}
	// --- Sobrescrita de Métodos da Interface ---

	@Override
	public void setConexao( Connection cn ) {
		// The screen is built here, after the connection is set, because lcGrup needs the
		// connection for its lookup.
		super.setConexao( cn );
		lcGrup.setConexao( cn );
		montaTela();
	}

	@Override
	public void actionPerformed( ActionEvent evt ) {
		if ( evt.getSource() == btSair ) {
			dispose();
		}
		else if ( evt.getSource() == btPesquisar ) {
			montaTabela();
		}
		else if ( evt.getSource() == btExcel ) {
			// Exports the grid as it is currently displayed.
			Funcoes.geraTabToExcel( "AnalisePrecos.xls", tbPreco, "N" );
		}
		else if ( evt.getSource() == btAjustarPreco ) {
			processarAjusteEmLote();
		}
		else if ( evt.getSource() == btCorrigirCustos ) {
			processarCorrecaoCustoLote();
		}
		else if ( evt.getSource() == btRollback ) {
			
			// The undo dialog works on the same connection; the grid is reloaded only when it
			// reports OK.
			DLRollbackPrecos dl = new DLRollbackPrecos( this );
			dl.setConexao( con );
			dl.setVisible(true);
			
			if ( dl.OK ) {
				montaTabela();
			}	
			
		}
	}

	@Override
	public void keyTyped( KeyEvent e ) {}
	@Override
	public void keyReleased( KeyEvent e ) {}

	@Override
	public void keyPressed( KeyEvent e ) {
		// Although txtCodProd and tbPreco also register this listener, only Enter in the
		// description field starts a search.
		if ( e.getSource() == txtDescProd ) {
			if ( e.getKeyCode() == 10 ) { // KeyEvent.VK_ENTER
				montaTabela();
			}
		}
	}

	/**
	 * The focus handlers are registered in montaTela but do nothing.
	 */
	@Override
	public void focusGained( FocusEvent e ) {}
	@Override
	public void focusLost( FocusEvent e ) {}
	@Override
	public void mouseClicked( MouseEvent mevt ) {
		// A double-click on the grid opens the product record for that row.
		if ( ( mevt.getSource() == tbPreco ) && ( mevt.getClickCount() == 2 ) ) {
			
			int linhaSelecionada = tbPreco.getLinhaSel();
			// Row indices below zero are skipped.
			if ( linhaSelecionada >= 0 ) {
				try {
					// Pega o código do produto selecionado (Coluna 0 da grid)
					int codProd = Integer.parseInt( tbPreco.getValor( linhaSelecionada, COL_CODPROD ).toString().trim() );
					
					// Verifica se a tela de Produto já está aberta no Aplicativo ou cria uma nova
					EProduto telaProduto = null;
					
					// Checa a existência da tela no desktop usando a classe canônica
					if ( Aplicativo.telaPrincipal.temTela( erp.base.EProduto.class.getName() ) ) {
						telaProduto = (EProduto) Aplicativo.telaPrincipal.getTela( erp.base.EProduto.class.getName() );
						telaProduto.toFront();
					} 
					else {
						
						telaProduto = new EProduto();
						// A new product window is created with this screen's connection.
						Aplicativo.telaPrincipal.criatela("Produto", telaProduto, con );
					}
					
					// Posiciona a tela no registro correspondente ao CODPROD
					telaProduto.exec( codProd );
					
				} 
				catch (Exception e) {
					// A failure while opening is reported, and the analysis screen stays as it is.
					Funcoes.mensagemErro( this, "Erro ao tentar abrir o cadastro do Produto!\n" + e.getMessage() );
					e.printStackTrace();
				}
			}
		}
	}
	/**
	 * The remaining mouse events are not used.
	 */
	@Override
	public void mousePressed( MouseEvent e ) {}
	@Override
	public void mouseReleased( MouseEvent e ) {}
	@Override
	public void mouseEntered( MouseEvent e ) {}
	@Override
	public void mouseExited( MouseEvent e ) {}
}
