/*
 * Lists active products with their latest stock-movement cost, base sale price, gross profit and
 * margin over cost, and can reprice a chosen subset in one transaction. setConexao builds the
 * layout and wires the listeners, so the screen is only usable after a connection is set. The
 * Analisar button, or Enter in the description field, runs montaTabela, which fills the grid. The
 * batch button opens DLAjustePrecoLote, and processarAjusteEmLote then reads cost and the hidden
 * raw margin back from the grid rows. An adjustment therefore acts on the last search result, and
 * the grid is reloaded afterwards.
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
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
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

public class EAnalisePreco_Ant extends EFilho implements KeyListener, FocusListener {

	private static final long serialVersionUID = 1L;

	private JPanelPad pinCab = new JPanelPad( 980, 85 );
	private Tabela tbPreco = new Tabela();
	private JScrollPane spPreco = new JScrollPane( tbPreco );

	private JTextFieldPad txtCodProd = new JTextFieldPad( 0, 13, 0 );
	private JTextFieldPad txtDescProd = new JTextFieldPad( 0, 50, 10 );
	private JTextFieldPad txtCodGrup = new JTextFieldPad( 0, 14, 0 );
	private JTextFieldFK txtDescGrup = new JTextFieldFK( 0, 50, 0 );

	private JButton btPesquisar = new JButton( "Analisar", Icone.novo( "btExecuta.gif" ) );
	private JButton btAjustarPreco = new JButton( "Ajustar Preços em Lote", Icone.novo( "btGerar.gif" ) );
	private JButton btExcel = new JButton( "Excel", Icone.novo( "btExcel1.png" ) );

	private ListaCampos lcGrup = new ListaCampos( this );

	// Variáveis de controle de colunas da tabela
	private final int COL_CODPROD = 0; // Código do Produto
	/**
	 * Column indices must match the order of the adicColuna calls in montaTela and the addElement
	 * calls in montaTabela, because the batch adjustment reads cells by these positions.
	 */
	private final int COL_CUSTO = 3; // Custo Atual (R$)
	private final int COL_VENDA = 4; // Preço de Venda (R$)
	/**
	 * Holds String.valueOf of the double margin, so processarAjusteEmLote can parse it without the
	 * HTML color markup that the visible margin column carries.
	 */
	private final int COL_MARGEM_RAW = 7; // Coluna escondida com o valor puro da margem em texto

	public EAnalisePreco_Ant() {

		super( false );
		setTitulo( "Análise de Margem e Precificação em Lote" );
		setAtribos( 20, 5, 1024, 600 );
	}

	/**
	 * Binds the group code field to lcGrup as a read-only lookup on GRUPO so its description fills
	 * in. It then defines the eight grid columns, lays out the filters and buttons, and registers
	 * the listeners. It is called once, from setConexao.
	 */
	private void montaTela() {

		lcGrup.add( new GuardaCampo( txtCodGrup, "CodGrup", "Cód.Grupo", (byte) 1, false ) );
		lcGrup.add( new GuardaCampo( txtDescGrup, "DescGrup", "Descrição do Grupo", (byte) -3, false ) );
		lcGrup.montaSql( false, "GRUPO", "EQ" );
		lcGrup.setReadOnly( true );
		txtCodGrup.setTabelaExterna( lcGrup );
		txtCodGrup.setFK( true );
		txtCodGrup.setNomeCampo( "CodGrup" );

		tbPreco.adicColuna( "Cód.Prod." );
		tbPreco.adicColuna( "Descrição do Produto" );
		tbPreco.adicColuna( "Grupo" );
		tbPreco.adicColuna( "Custo Atual (R$)" );
		tbPreco.adicColuna( "Preço Venda (R$)" );
		tbPreco.adicColuna( "Lucro Bruto (R$)" );
		tbPreco.adicColuna( "Margem (%)" );
		tbPreco.adicColuna( "MargemRaw" ); // Coluna 7 invisível

		tbPreco.setTamColuna( 80, COL_CODPROD );
		tbPreco.setTamColuna( 320, 1 );
		tbPreco.setTamColuna( 190, 2 );
		tbPreco.setTamColuna( 110, COL_CUSTO );
		tbPreco.setTamColuna( 110, COL_VENDA );
		tbPreco.setTamColuna( 110, 5 );
		tbPreco.setTamColuna( 110, 6 );
		// Width 0 together with setColunaInvisivel keeps the raw margin in the table model while
		// hiding it from the user.
		tbPreco.setTamColuna( 0, COL_MARGEM_RAW );

		tbPreco.setColunaInvisivel( COL_MARGEM_RAW ); // Esconde a coluna da margem pura

		tbPreco.setFont( new Font( "Tahoma", Font.BOLD, 13 ) );

		int xCol = 10;
		// Each label is placed at yLin and its field 20 below it, then yLin is stepped back so the
		// next label shares the same row: labels at -5, fields at 15.
		int yLin = -5;

		pinCab.setBorder( BorderFactory.createTitledBorder( "Filtros de Análise" ) );

		pinCab.adic( new JLabelPad( "Código Produto:" ), xCol, yLin, 120, 20 );
		pinCab.adic( txtCodProd, xCol, yLin += 20, 120, 20 );
		yLin -= 20;
		pinCab.adic( new JLabelPad( "Descrição do Produto:" ), xCol += 130, yLin, 200, 20 );
		pinCab.adic( txtDescProd, xCol, yLin += 20, 260, 20 );
		yLin -= 20;
		pinCab.adic( new JLabelPad( "Cód.Grupo" ), xCol += 270, yLin, 80, 20 );
		pinCab.adic( txtCodGrup, xCol, yLin += 20, 80, 20 );
		yLin -= 20;
		pinCab.adic( new JLabelPad( "Descrição do Grupo" ), xCol += 90, yLin, 200, 20 );
		pinCab.adic( txtDescGrup, xCol, yLin += 20, 200, 20 );

		// The buttons go at y 5 (15 minus 10) with height 35, so they span both the label row and
		// the field row.
		pinCab.adic( btPesquisar, xCol += 210, yLin -= 10, 110, 35 );
		pinCab.adic( btAjustarPreco, xCol += 120, yLin, 190, 35 );
		pinCab.adic( btExcel, xCol += 200, yLin, 100, 35 );

		pnCliente.add( pinCab, BorderLayout.NORTH );
		pnCliente.add( spPreco, BorderLayout.CENTER );

		btPesquisar.addActionListener( this );
		btAjustarPreco.addActionListener( this );
		btExcel.addActionListener( this );

		btAjustarPreco.setToolTipText( "Ajuste de preços em lote baseado no Custo e Margem." );

		adicBotaoSair();

		tbPreco.addFocusListener( this );
		tbPreco.addKeyListener( this );

		txtDescProd.addKeyListener( this );
		txtCodProd.addKeyListener( this );
		txtCodProd.setPK( true );
		txtCodGrup.addFocusListener( this );
	}

	/**
	 * Builds the query with optional filters, then turns each result row into display cells plus
	 * the raw margin. The old rows are cleared only after executeQuery returns, so a query that
	 * fails to run leaves the previous grid in place.
	 */
	private void montaTabela() {

		ResultSet rs = null;
		PreparedStatement ps = null;
		StringBuffer sSQL = new StringBuffer();
		int iparam = 1;

		sSQL.append( "SELECT P.CODPROD, P.DESCPROD, P.PRECOBASEPROD, G.DESCGRUP, " );

		// Puxa APENAS o Custo Atual (MediaPond) da última movimentação do histórico de
		// estoque lançado
		sSQL.append( "  COALESCE( " );
		// This correlated subquery takes the weighted-average cost of the newest movement, ordered
		// by newest date and then highest movement code within that date. COALESCE gives products
		// with no movements a cost of 0.
		sSQL.append( "    (SELECT FIRST 1 M.CUSTOMPMMOVPROD FROM EQMOVPROD M " );
		sSQL.append( "     WHERE M.CODEMPPD = P.CODEMP AND M.CODFILIALPD = P.CODFILIAL AND M.CODPROD = P.CODPROD " );
		sSQL.append( "     ORDER BY M.DTMOVPROD DESC, M.CODMOVPROD DESC), 0 " );
		sSQL.append( "  ) AS CUSTO_ATUAL " );

		sSQL.append( "FROM EQPRODUTO P " );
		sSQL.append( "LEFT JOIN EQGRUPO G ON G.CODEMP=P.CODEMP AND G.CODFILIAL=P.CODFILIAL AND G.CODGRUP=P.CODGRUP " );
		sSQL.append( "WHERE P.CODEMP=? AND P.CODFILIAL=? AND P.ATIVOPROD='S' " );

		// Each optional filter appended here needs a matching bind below in the same order,
		// because iparam numbers the placeholders by position.
		if ( !txtCodProd.getVlrString().trim().isEmpty() ) {
			sSQL.append( "AND P.CODPROD = ? " );
		}
		if ( !txtDescProd.getVlrString().trim().isEmpty() ) {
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

			if ( !txtCodProd.getVlrString().trim().isEmpty() ) {
				ps.setInt( iparam++, txtCodProd.getVlrInteger() );
			}
			if ( !txtDescProd.getVlrString().trim().isEmpty() ) {
				// The typed text is trimmed, uppercased and wrapped in % so it matches anywhere in
				// the description.
				ps.setString( iparam++, "%" + txtDescProd.getVlrString().trim().toUpperCase() + "%" );
			}
			if ( txtCodGrup.getVlrInteger() > 0 ) {
				ps.setString( iparam++, txtCodGrup.getVlrString() );
			}

			rs = ps.executeQuery();
			tbPreco.limpa();

			while ( rs.next() ) {

				vLinha = new Vector<Object>();

				double dCusto = rs.getDouble( "CUSTO_ATUAL" );
				double dVenda = rs.getDouble( "PRECOBASEPROD" );
				double dLucro = dVenda - dCusto;

				double dMargem = 0.0;
				// Margin is profit over cost, not over price: cost 10 and price 13 give profit 3
				// and a margin of 30 percent. With zero cost, a positive price counts as 100
				// percent and a zero price as 0.
				if ( dCusto > 0 ) {
					dMargem = ( dLucro / dCusto ) * 100.0;
				} else if ( dVenda > 0 ) {
					dMargem = 100.0;
				}

				// Cor do Texto de Margem e Lucro
				String sCorMargem = "black";
				// Zero or negative margins, cost not below price, and margins under 30 percent are
				// shown in red. Margins from 30 up to 99.99 are orange, and higher margins are
				// blue. So the 30 percent example lands in orange, and cost 0 with price 5 lands
				// in blue.
				if ( dMargem <= 0 || dCusto >= dVenda ) {
					sCorMargem = "red";
				} else if ( dMargem < 30.0 ) {
					sCorMargem = "red";
				} else if ( dMargem >= 30.0 && dMargem < 99.99 ) {
					sCorMargem = "#D97700";
				} else { // Margem a partir de 99,99% fica em azul
					sCorMargem = "blue";
				}

				String sMargemFormatada = "<html><font color='" + sCorMargem + "'>"
						+ Funcoes.strDecimalToStrCurrency( 10, 2, String.valueOf( dMargem ) ) + " %</font></html>";
				String sLucroFormatado = "<html><font color='" + sCorMargem + "'>"
						+ Funcoes.strDecimalToStrCurrency( 15, 2, String.valueOf( dLucro ) ) + "</font></html>";

				vLinha.addElement( new StringDireita( String.valueOf( rs.getInt( "CODPROD" ) ) ) );
				vLinha.addElement( rs.getString( "DESCPROD" ) );
				vLinha.addElement( rs.getString( "DESCGRUP" ) != null ? rs.getString( "DESCGRUP" ) : "" );
				// Cost is shown with five decimals and the other money columns with two.
				vLinha.addElement( new StringDireita( Funcoes.strDecimalToStrCurrency( 15, 5, String.valueOf( dCusto ) ) ) );
				vLinha.addElement( new StringDireita( Funcoes.strDecimalToStrCurrency( 15, 2, String.valueOf( dVenda ) ) ) );
				vLinha.addElement( new StringDireita( sLucroFormatado ) );
				vLinha.addElement( new StringDireita( sMargemFormatada ) );

				// Guarda a margem pura na coluna escondida, lida depois pelo ajuste em lote
				vLinha.addElement( String.valueOf( dMargem ) );

				tbPreco.adicLinha( vLinha );
			}

			// Ends the read transaction when the connection is not in auto-commit mode.
			if ( !con.getAutoCommit() ) {
				con.commit();
			}
			rs.close();
			ps.close();

			if ( tbPreco.getNumLinhas() == 0 ) {
				Funcoes.mensagemInforma( this, "Nenhum Produto encontrado para a análise!" );
			}

		} catch ( SQLException err ) {
			Funcoes.mensagemErro( null, "Erro analisando preços e custos!\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
		} finally {
			rs = null;
			ps = null;
			sSQL = null;
			vLinha = null;
		}
	}

	// Reajusta em lote o preço base dos produtos da grid que se encaixam na regra escolhida
	private void processarAjusteEmLote() {

		// The adjustment reads everything from the grid rows, so with an empty grid there is
		// nothing to act on.
		if ( tbPreco.getNumLinhas() == 0 ) {
			Funcoes.mensagemInforma( this, "Realize uma pesquisa primeiro antes de ajustar preços!" );
			return;
		}

		DLAjustePrecoLote dl = new DLAjustePrecoLote( this );
		dl.setVisible( true );

		// Read after setVisible returns. When OK is false, nothing is changed and the dialog is
		// simply disposed.
		if ( dl.OK ) {

			int regra = dl.getRegraSelecionada();
			BigDecimal percAcrescimo = dl.getPercAcrescimo();
			BigDecimal margemDe = dl.getMargemDe();
			BigDecimal margemAte = dl.getMargemAte();

			int ProdutosAtualizados = 0;
			boolean bOldAutoCommit = true;

			try {

				// The previous auto-commit mode is saved and then restored in finally. All updates
				// go into one transaction, which is committed only when at least one row
				// qualifies.
				bOldAutoCommit = con.getAutoCommit();
				con.setAutoCommit( false );

				String sqlUpdate = "UPDATE EQPRODUTO SET PRECOBASEPROD = ?, DTALT = 'now', IDUSUALT = USER, HALT = 'now' " + "WHERE CODEMP = ? AND CODFILIAL = ? AND CODPROD = ?";

				PreparedStatement psUpdate = con.prepareStatement( sqlUpdate );

				for ( int i = 0; i < tbPreco.getNumLinhas(); i++ ) {

					// Lê a margem pura, apenas numérica, da coluna escondida
					double margemRaw = Double.parseDouble( tbPreco.getValor( i, COL_MARGEM_RAW ).toString() );

					boolean aplicar = false;

					// Rule 1 picks zero or negative margins, rule 2 margins under 30 percent, and
					// rule 3 the inclusive range from margemDe to margemAte. Any other rule value
					// selects no rows.
					if ( regra == 1 ) {
						if ( margemRaw <= 0 )
							aplicar = true;
					} else if ( regra == 2 ) {
						if ( margemRaw < 30.0 )
							aplicar = true;
					} else if ( regra == 3 ) {
						if ( margemRaw >= margemDe.doubleValue() && margemRaw <= margemAte.doubleValue() ) {
							aplicar = true;
						}
					}

					if ( aplicar ) {
						int codProd = Integer.parseInt( tbPreco.getValor( i, COL_CODPROD ).toString().trim() );

						// Limpa os Textos das moedas contábeis para não causar NumberFormatException
						String sCustoStr = tbPreco.getValor( i, COL_CUSTO ).toString().replaceAll( "[^0-9,]", "" ).replace( ",", "." );
						BigDecimal custoAtual = new BigDecimal( sCustoStr );

						// Zero-cost rows are skipped and not counted, because the new price is
						// derived from cost alone.
						if ( custoAtual.compareTo( BigDecimal.ZERO ) > 0 ) {

							// The new price is cost plus percAcrescimo percent of cost, rounded to
							// cents, and it replaces the current price whatever that was. For
							// example, cost 10.00000 at 40 percent gives acrescimo 4.00000 and
							// novoPreco 14.00.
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

				if ( ProdutosAtualizados > 0 ) {
					// The batch runs and commits only when some row qualified. montaTabela then
					// reloads the grid so it shows the new margins.
					psUpdate.executeBatch();
					con.commit();
					Funcoes.mensagemInforma( this, ProdutosAtualizados + " Produto(s) tiveram seus preços reajustados com sucesso!\nA Grid será atualizada para exibir as novas margens." );
					montaTabela();
				} else {
					Funcoes.mensagemInforma( this, "Nenhum Produto da grid se encaixou na regra selecionada para reajuste." );
					con.rollback();
				}

				psUpdate.close();

			} catch ( Exception e ) {
				// Any failure, including a cell that does not parse, rolls back every queued
				// update. A failing rollback is ignored so that the error message still appears.
				try {
					con.rollback();
				} catch ( SQLException erroRollback ) {}
				Funcoes.mensagemErro( this, "Erro ao aplicar reajuste em lote!\n" + e.getMessage() );
				e.printStackTrace();
			} finally {
				try {
					con.setAutoCommit( bOldAutoCommit );
				} catch ( SQLException e ) {
				}
			}

		}

		dl.dispose();
	}

	/**
	 * Passes the connection to the group lookup before montaTela runs, because the layout and the
	 * lookup binding are built here rather than in the constructor.
	 */
	@Override
	public void setConexao( Connection cn ) {

		super.setConexao( cn );
		lcGrup.setConexao( cn );
		montaTela();
	}

	@Override
	public void actionPerformed( ActionEvent evt ) {

		if ( evt.getSource() == btSair ) {
			dispose();
		} else if ( evt.getSource() == btPesquisar ) {
			montaTabela();
		} else if ( evt.getSource() == btExcel ) {
			// Exports the grid, as currently shown, to the file name AnalisePrecos.xls.
			Funcoes.geraTabToExcel( "AnalisePrecos.xls", tbPreco, "N" );
		} else if ( evt.getSource() == btAjustarPreco ) {
			processarAjusteEmLote();
		}
	}

	@Override
	public void keyTyped( KeyEvent e ) {}

	@Override
	public void keyReleased( KeyEvent e ) {}

	@Override
	public void keyPressed( KeyEvent e ) {

		// Enter in the description field runs the search. Other keys and other sources are
		// ignored.
		if ( e.getSource() == txtDescProd && e.getKeyCode() == KeyEvent.VK_ENTER ) {
			montaTabela();
		}
	}

	@Override
	public void focusGained( FocusEvent e ) {}

	@Override
	public void focusLost( FocusEvent e ) {}
}
