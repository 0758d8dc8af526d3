/*
 * Lists supplier advance payments, filtered by advance date range, supplier and situation, as
 * either a Jasper report or a fixed-width text report. `imprimir` first checks that the module's
 * tables exist and that a typed supplier code resolved to a name. It then runs a count through
 * `monta` and stops if nothing matches; otherwise it dispatches on the print type. `monta` builds
 * the SQL for both the count and the detail query, so both apply the same filters. The text path
 * loads every row into `Linha` objects and prints them grouped by supplier, with supplier
 * subtotals, a grand total and an overdue-balance summary.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.funcoes.FuncoesAdiantFor;
import erp.telas.Aplicativo;
import erp.telas.EPrinterJob;
import erp.telas.ERelatorio;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import javax.swing.JComboBox;

import net.sf.jasperreports.engine.JasperPrintManager;

import org.freedom.componentes.GuardaCampo;
import org.freedom.componentes.ImprimeOS;
import org.freedom.componentes.JLabelPad;
import org.freedom.componentes.JRadioGroup;
import org.freedom.componentes.JTextFieldFK;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;

/**
 * Controle de Adiantamentos a Fornecedores. Lista os adiantamentos com filtro por período,
 * fornecedor e situação, em texto ou gráfico (Jasper RAdiantFor.jasper). Só funciona com o
 * script 01_script_banco_adiantamento.sql aplicado.
 */
public class ERAdiantFor extends ERelatorio {

  private static final long serialVersionUID = 1L;

  /**
   * The combo index doubles as the `sit` argument of `monta`. Index 0 hits the default branch and
   * excludes only cancelled rows (`AC`). Indexes 1–4 select `A1`–`A4`, 5 selects `AC`, and 6
   * selects `A2` rows past their limit date.
   */
  public static final String[] DESC_SITUACAO = { "Todos (exceto cancelados)", "Aguardando pagamento",
      "Pago com saldo a compensar", "Compensado", "Devolvido", "Cancelado", "Vencidos sem nota" };

  /**
   * An empty date field means no bound on that side, via `getIni`/`getFim`.
   */
  private final JTextFieldPad txtDataIni = new JTextFieldPad( 1, 10, 0 );

  private final JTextFieldPad txtDataFim = new JTextFieldPad( 1, 10, 0 );

  /**
   * A foreign-key field: typing a code makes `lcFor` look up the supplier and fill `txtRazFor`.
   */
  private final JTextFieldPad txtCodFor = new JTextFieldPad( 4, 8, 0 );

  private final JTextFieldFK txtRazFor = new JTextFieldFK( 0, 50, 0 );

  /**
   * Read-only lookup over the supplier table; it needs a connection from `setConexao` before it
   * can resolve anything.
   */
  private final ListaCampos lcFor = new ListaCampos( this );

  private final JComboBox<String> cbSituacao = new JComboBox<String>( DESC_SITUACAO );

  /**
   * Holds `T` for text or `G` for the Jasper report; `imprimir` treats any value other than `G` as
   * text.
   */
  private JRadioGroup<?, ?> rgTipo = null;

  // colunas (início) do relatório texto
  private static final int[] COL = { 0, 8, 20, 32, 41, 55, 69, 83, 97, 118, 130 };

  /**
   * One row of the detail query, filled by `carrega`, with fields matching the selected columns.
   * `saldo` is non-zero only for `A2` rows, and `dias` is positive only for `A2` rows past their
   * limit.
   */
  private static class Linha {
    int codAdiant;
    int codFor;
    int codCompra;
    int dias;
    String razFor;
    String status;
    java.sql.Date data;
    java.sql.Date dtPago;
    java.sql.Date dtLimite;
    BigDecimal valor;
    BigDecimal comp;
    BigDecimal dev;
    BigDecimal saldo;
  }

  public ERAdiantFor() {

    super();

    setTitulo( "Controle de Adiantamentos a Fornecedores" );
    setAtribos( 80, 80, 330, 290 );

    lcFor.add( new GuardaCampo( txtCodFor, "CodFor", "Cód.for.", (byte) 1, false ) );
    lcFor.add( new GuardaCampo( txtRazFor, "RazFor", "Razão social do fornecedor", (byte) -3, false ) );
    lcFor.montaSql( false, "FORNECED", "CP" );
    lcFor.setReadOnly( true );
    txtCodFor.setTabelaExterna( lcFor );
    txtCodFor.setFK( true );
    txtCodFor.setNomeCampo( "CodFor" );

    final Vector<String> vLabsTipo = new Vector<String>();
    final Vector<String> vValsTipo = new Vector<String>();
    vLabsTipo.addElement( "Texto" );
    vLabsTipo.addElement( "Gráfico" );
    vValsTipo.addElement( "T" );
    vValsTipo.addElement( "G" );
    // Pre-selects the print type returned by `Funcoes.getTipoImpressao()`, so the screen opens on
    // the user's usual format.
    rgTipo = new JRadioGroup<String, String>( 1, 2, vLabsTipo, vValsTipo );
    rgTipo.setVlrString( Funcoes.getTipoImpressao() );

    adic( new JLabelPad( "Período do adiantamento (vazio = todos):" ), 7, 0, 300, 20 );
    adic( new JLabelPad( "De: " ), 7, 20, 40, 20 );
    adic( txtDataIni, 50, 20, 97, 20 );
    adic( new JLabelPad( " até: " ), 150, 20, 37, 20 );
    adic( txtDataFim, 190, 20, 100, 20 );

    adic( new JLabelPad( "Cód.Fornec." ), 7, 45, 80, 20 );
    adic( txtCodFor, 7, 65, 80, 20 );
    adic( new JLabelPad( "Fornecedor (vazio = todos)" ), 90, 45, 200, 20 );
    adic( txtRazFor, 90, 65, 200, 20 );

    adic( new JLabelPad( "Situação:" ), 7, 90, 250, 20 );
    adic( cbSituacao, 7, 110, 283, 22 );

    adic( new JLabelPad( "Tipo de impressão:" ), 7, 140, 250, 20 );
    adic( rgTipo, 7, 160, 283, 30 );
  }

  @ Override
  public void setConexao( Connection cn ) {

    // The supplier lookup keeps its own connection reference; without this line, typing a supplier
    // code would never fill the name.
    super.setConexao( cn );
    lcFor.setConexao( cn );
  }

  /** Consulta de adiantamentos - usada pelo impresso gráfico e pelo relatório texto. */
  public static PreparedStatement preparaConsulta( Connection con, Date dtIni, Date dtFim, int codFor, int sit ) throws SQLException {

    // Returns an unexecuted statement; the caller must execute it and close both the result set
    // and the statement.
    return monta( con, dtIni, dtFim, codFor, sit, false );
  }

  /** Conta os adiantamentos de acordo com os filtros. */
  public static int contaConsulta( Connection con, Date dtIni, Date dtFim, int codFor, int sit ) throws SQLException {

    // Stays 0 if the query returns no row, so callers can treat 0 as "nothing to print".
    int ret = 0;
    final PreparedStatement ps = monta( con, dtIni, dtFim, codFor, sit, true );
    final ResultSet rs = ps.executeQuery();
    if ( rs.next() ) {
      ret = rs.getInt( 1 );
    }
    rs.close();
    ps.close();
    return ret;
  }

  /**
   * Builds the SQL with `?` placeholders added in a fixed order: company, start date, end date,
   * supplier. The binding block below repeats the same conditions in the same order; changing one
   * without the other shifts parameter indexes. A `codFor` of 0 or less means all suppliers. The
   * situation filter is written as literals, so it adds no parameter.
   */
  private static PreparedStatement monta( Connection con, Date dtIni, Date dtFim, int codFor, int sit, boolean contar ) throws SQLException {

    final StringBuilder sql = new StringBuilder();
    if ( contar ) {
      sql.append( "SELECT COUNT(*) " );
    } else {
      sql.append( "SELECT A.CODADIANT, A.DTADIANT, I.DTPAGOITPAG DTPAGO, A.CODFOR, F.RAZFOR, A.CODCOMPRA, " );
      sql.append( "A.VLRADIANT, A.VLRCOMPADIANT, A.VLRDEVOLADIANT, " );
      // Open balance is value minus compensated minus returned, but only for `A2`. Example: 1000 −
      // 600 − 100 gives 300; every other status yields 0.
      sql.append( "CASE WHEN A.STATUSADIANT='A2' THEN A.VLRADIANT-A.VLRCOMPADIANT-A.VLRDEVOLADIANT ELSE 0 END SALDO, " );
      sql.append( "A.STATUSADIANT, A.DTLIMCOMPADIANT, " );
      // Days overdue counts only `A2` rows whose limit is before today. Example: a limit 10 days
      // ago gives 10; a future limit, or any other status, gives 0.
      sql.append( "CAST(CASE WHEN A.STATUSADIANT='A2' AND A.DTLIMCOMPADIANT < CURRENT_DATE THEN CURRENT_DATE - A.DTLIMCOMPADIANT ELSE 0 END AS INTEGER) DIASATRASO " );
    }
    sql.append( "FROM FNADIANTFOR A " );
    sql.append( "JOIN CPFORNECED F ON F.CODEMP=A.CODEMPFR AND F.CODFILIAL=A.CODFILIALFR AND F.CODFOR=A.CODFOR " );
    // Joins only installment 1 of the payable. The left join keeps the advance even when no such
    // installment exists, leaving `DTPAGO` null.
    sql.append( "LEFT JOIN FNITPAGAR I ON I.CODEMP=A.CODEMPPG AND I.CODFILIAL=A.CODFILIALPG AND I.CODPAG=A.CODPAG AND I.NPARCPAG=1 " );
    sql.append( "WHERE A.CODEMP=? " );
    if ( dtIni != null ) {
      sql.append( "AND A.DTADIANT>=? " );
    }
    if ( dtFim != null ) {
      sql.append( "AND A.DTADIANT<=? " );
    }
    if ( codFor > 0 ) {
      sql.append( "AND A.CODFOR=? " );
    }
    switch ( sit ) {
      case 1 :
        sql.append( "AND A.STATUSADIANT='A1' " );
        break;
      case 2 :
        sql.append( "AND A.STATUSADIANT='A2' " );
        break;
      case 3 :
        sql.append( "AND A.STATUSADIANT='A3' " );
        break;
      case 4 :
        sql.append( "AND A.STATUSADIANT='A4' " );
        break;
      case 5 :
        sql.append( "AND A.STATUSADIANT='AC' " );
        break;
      case 6 :
        sql.append( "AND A.STATUSADIANT='A2' AND A.DTLIMCOMPADIANT < CURRENT_DATE " );
        break;
      default :
        sql.append( "AND A.STATUSADIANT<>'AC' " );
        break;
    }
    // The ordering by supplier name and then code is what lets `imprimirTexto` detect supplier
    // breaks by comparing consecutive codes.
    if ( !contar ) {
      sql.append( "ORDER BY F.RAZFOR, A.CODFOR, A.DTADIANT, A.CODADIANT" );
    }

    final PreparedStatement ps = con.prepareStatement( sql.toString() );

    int i = 1;
    // Binding follows the same null and positive checks used when appending the SQL; the
    // `java.util.Date` values are converted to `java.sql.Date`.
    ps.setInt( i++, Aplicativo.iCodEmp );
    if ( dtIni != null ) {
      ps.setDate( i++, new java.sql.Date( dtIni.getTime() ) );
    }
    if ( dtFim != null ) {
      ps.setDate( i++, new java.sql.Date( dtFim.getTime() ) );
    }
    if ( codFor > 0 ) {
      ps.setInt( i++, codFor );
    }

    return ps;
  }

  private Date getIni() {

    // A blank field yields null, so `monta` omits that date bound entirely instead of failing on
    // an empty date.
    return txtDataIni.getText().trim().length() == 0 ? null : txtDataIni.getVlrDate();
  }

  private Date getFim() {

    return txtDataFim.getText().trim().length() == 0 ? null : txtDataFim.getVlrDate();
  }

  private int getCodFor() {

    // An empty code field becomes 0, which `monta` reads as "all suppliers".
    return txtCodFor.getVlrInteger() == null ? 0 : txtCodFor.getVlrInteger();
  }

  /**
   * Builds the subtitle shown on both report types. Example: situation 1 with only a start date
   * gives `SITUAÇÃO: AGUARDANDO PAGAMENTO / PERÍODO DE <start> ATÉ ...`.
   */
  private String getFiltros() {

    String f = "SITUAÇÃO: " + DESC_SITUACAO[ cbSituacao.getSelectedIndex() ].toUpperCase();
    if ( ( getIni() != null ) || ( getFim() != null ) ) {
      f += " / PERÍODO DE " + ( getIni() == null ? "..." : txtDataIni.getVlrString() ) + " ATÉ "
          + ( getFim() == null ? "..." : txtDataFim.getVlrString() );
    }
    if ( getCodFor() > 0 ) {
      f += " / FORNECEDOR: " + txtRazFor.getVlrString().trim();
    }
    return f;
  }

  @ Override
  public void imprimir( boolean bVisualizar ) {

    if ( !FuncoesAdiantFor.existeEstrutura( con ) ) {
      Funcoes.mensagemInforma( this, "O módulo de adiantamento a fornecedor ainda não foi instalado neste banco de dados!\nAplique o script 01_script_banco_adiantamento.sql." );
      return;
    }

    // A positive code with an empty name means the lookup found no supplier, so the report is
    // refused rather than run for a non-existent code.
    if ( ( getCodFor() > 0 ) && ( txtRazFor.getVlrString().trim().length() == 0 ) ) {
      Funcoes.mensagemInforma( this, "Fornecedor não encontrado!" );
      txtCodFor.requestFocus();
      return;
    }

    try {
      // Counts first so an empty filter result shows a message instead of an empty report; SQL
      // errors are reported and stop the print.
      if ( contaConsulta( con, getIni(), getFim(), getCodFor(), cbSituacao.getSelectedIndex() ) == 0 ) {
        Funcoes.mensagemInforma( this, "Nenhum adiantamento encontrado com os filtros informados!" );
        return;
      }
    } catch ( SQLException err ) {
      Funcoes.mensagemErro( this, "Erro ao consultar os adiantamentos!\n" + err.getMessage(), true, con, err );
      return;
    }

    if ( "G".equals( rgTipo.getVlrString() ) ) {
      imprimirGrafico( bVisualizar );
    } else {
      imprimirTexto( bVisualizar );
    }
  }

  // ===================================================================
  // Gráfico (Jasper)
  // ===================================================================

  private void imprimirGrafico( boolean bVisualizar ) {

    // The open result set is handed to `EPrinterJob` and closed only after preview or print. The
    // commit afterwards ends the read transaction when auto-commit is off.
    try {

      final PreparedStatement ps = preparaConsulta( con, getIni(), getFim(), getCodFor(), cbSituacao.getSelectedIndex() );

      final ResultSet rs = ps.executeQuery();

      final HashMap<String, Object> hParam = new HashMap<String, Object>();
      hParam.put( "CODEMP", Aplicativo.iCodEmp );
      // The branch parameter comes from the master branch registered for `FNPAGAR`.
      hParam.put( "CODFILIAL", ListaCampos.getMasterFilial( "FNPAGAR" ) );

      final EPrinterJob dlGr = new EPrinterJob( "/erp/relatorios/pagar/RAdiantFor.jasper", "Controle de Adiantamentos a Fornecedores", getFiltros(), rs, hParam, this );

      if ( bVisualizar ) {
        dlGr.setVisible( true );
      } else {
        JasperPrintManager.printReport( dlGr.getRelatorio(), true );
      }

      rs.close();
      ps.close();

      if ( !con.getAutoCommit() ) {
        con.commit();
      }

    } catch ( Exception err ) {
      Funcoes.mensagemErro( this, "Erro gerando o relatório de adiantamentos - Modelo Gráfico!\n" + err.getMessage(), true, con, err );
      err.printStackTrace();
    }
  }

  // ===================================================================
  // Texto - usa ImprimeOS
  // ===================================================================

  private List<Linha> carrega() throws SQLException {

    // Loads all rows into memory before printing, so the result set and statement are closed and
    // committed before any printing starts. Null strings become empty. `getInt` and `getDate` give
    // 0 or null for null columns, which the printing code shows as blanks.
    final List<Linha> l = new ArrayList<Linha>();
    final PreparedStatement ps = preparaConsulta( con, getIni(), getFim(), getCodFor(), cbSituacao.getSelectedIndex() );
    final ResultSet rs = ps.executeQuery();
    while ( rs.next() ) {
      final Linha x = new Linha();
      x.codAdiant = rs.getInt( "CODADIANT" );
      x.data = rs.getDate( "DTADIANT" );
      x.dtPago = rs.getDate( "DTPAGO" );
      x.codFor = rs.getInt( "CODFOR" );
      x.razFor = rs.getString( "RAZFOR" ) == null ? "" : rs.getString( "RAZFOR" ).trim();
      x.codCompra = rs.getInt( "CODCOMPRA" );
      x.valor = rs.getBigDecimal( "VLRADIANT" );
      x.comp = rs.getBigDecimal( "VLRCOMPADIANT" );
      x.dev = rs.getBigDecimal( "VLRDEVOLADIANT" );
      x.saldo = rs.getBigDecimal( "SALDO" );
      x.status = rs.getString( "STATUSADIANT" ) == null ? "" : rs.getString( "STATUSADIANT" ).trim();
      x.dtLimite = rs.getDate( "DTLIMCOMPADIANT" );
      x.dias = rs.getInt( "DIASATRASO" );
      l.add( x );
    }
    rs.close();
    ps.close();
    if ( !con.getAutoCommit() ) {
      con.commit();
    }
    return l;
  }

  private static String data( java.sql.Date d ) {

    // A null date prints as ten spaces, so the following column stays aligned.
    return d == null ? "          " : Funcoes.sqlDateToStrDate( d );
  }

  private static String moeda( BigDecimal v ) {

    // A null amount prints as zero in a 12-wide field with two decimals.
    return Funcoes.strDecimalToStrCurrency( 12, 2, ( v == null ? BigDecimal.ZERO : v ).toString() );
  }

  /**
   * Prints the page header for a 136-column compressed page with borders at columns 0 and 135. The
   * filter text is centred on column 67; for example, a 40-character text starts at column 47.
   */
  private void cabecalhoTexto( ImprimeOS imp, String filtros ) {

    imp.impCab( 136, true );
    imp.say( imp.pRow(), 0, imp.comprimido() );
    imp.say( imp.pRow(), 0, "|" );
    imp.say( imp.pRow(), 67 - ( filtros.length() / 2 ), filtros );
    imp.say( imp.pRow(), 135, "|" );
    imp.say( imp.pRow() + 1, 0, imp.comprimido() );
    imp.say( imp.pRow(), 0, "|" + Funcoes.replicate( "-", 133 ) + "|" );
    imp.say( imp.pRow() + 1, 0, imp.comprimido() );
    final String[] tit = { "| Adiant", "| Data", "| Pago em", "| Compra", "| Valor", "| Compensado", "| Devolvido", "| Saldo a comp.", "| Situação", "| Limite nota", "| Atr" };
    for ( int i = 0; i < tit.length; i++ ) {
      imp.say( imp.pRow(), COL[ i ], tit[ i ] );
    }
    imp.say( imp.pRow(), 135, "|" );
    imp.say( imp.pRow() + 1, 0, imp.comprimido() );
    imp.say( imp.pRow(), 0, "|" + Funcoes.replicate( "-", 133 ) + "|" );
  }

  /**
   * Prints a totals row whose amounts line up under the value, compensated, returned and balance
   * columns (`COL` indexes 4–7).
   */
  private void linhaTotais( ImprimeOS imp, String rotulo, BigDecimal v, BigDecimal c, BigDecimal d, BigDecimal s ) {

    imp.say( imp.pRow() + 1, 0, imp.comprimido() );
    imp.say( imp.pRow(), 0, "| " + rotulo );
    imp.say( imp.pRow(), COL[ 4 ], "| " + moeda( v ) );
    imp.say( imp.pRow(), COL[ 5 ], "| " + moeda( c ) );
    imp.say( imp.pRow(), COL[ 6 ], "| " + moeda( d ) );
    imp.say( imp.pRow(), COL[ 7 ], "| " + moeda( s ) );
    imp.say( imp.pRow(), 135, "|" );
  }

  /**
   * Once the current row reaches `linPag`, draws the bottom border, counts the page and ejects.
   * The main loop then reprints the header when `pRow()` reports row 0.
   */
  private boolean fimPagina( ImprimeOS imp, int linPag ) {

    if ( imp.pRow() >= linPag ) {
      imp.say( imp.pRow() + 1, 0, imp.comprimido() );
      imp.say( imp.pRow(), 0, "+" + Funcoes.replicate( "-", 133 ) + "+" );
      imp.incPags();
      imp.eject();
      return true;
    }
    return false;
  }

  private void imprimirTexto( boolean bVisualizar ) {

    List<Linha> lin;
    try {
      lin = carrega();
    } catch ( SQLException err ) {
      Funcoes.mensagemErro( this, "Erro ao consultar os adiantamentos!\n" + err.getMessage(), true, con, err );
      return;
    }

    final String filtros = getFiltros();

    final ImprimeOS imp = new ImprimeOS( "", con );
    // One line is reserved below the usable page length, leaving room for the bottom border drawn
    // by `fimPagina`.
    final int linPag = imp.verifLinPag() - 1;
    imp.montaCab();
    imp.setTitulo( "Controle de Adiantamentos a Fornecedores" );
    imp.limpaPags();

    // -1 marks "no supplier yet", so the first row triggers a supplier heading but no subtotal.
    int codForAtu = -1;
    boolean novaPag = false;
    BigDecimal fv = BigDecimal.ZERO, fc = BigDecimal.ZERO, fd = BigDecimal.ZERO, fs = BigDecimal.ZERO;
    BigDecimal tv = BigDecimal.ZERO, tc = BigDecimal.ZERO, td = BigDecimal.ZERO, ts = BigDecimal.ZERO;
    BigDecimal venc = BigDecimal.ZERO;
    int qtdVenc = 0;

    for ( Linha l : lin ) {

      // Row 0 means a fresh page: the header is printed and `novaPag` makes the supplier line
      // repeat on this page.
      if ( imp.pRow() == 0 ) {
        cabecalhoTexto( imp, filtros );
        novaPag = true;
      }

      // A change of supplier code closes the previous supplier's subtotal and resets its
      // accumulators. This works only because the query sorts rows by supplier.
      final boolean mudou = l.codFor != codForAtu;
      if ( mudou && codForAtu != -1 ) {
        linhaTotais( imp, "Subtotal do fornecedor", fv, fc, fd, fs );
        imp.say( imp.pRow() + 1, 0, imp.comprimido() );
        imp.say( imp.pRow(), 0, "|" + Funcoes.replicate( "-", 133 ) + "|" );
        fv = BigDecimal.ZERO;
        fc = BigDecimal.ZERO;
        fd = BigDecimal.ZERO;
        fs = BigDecimal.ZERO;
      }
      // The supplier heading is printed on a supplier change or at the top of a new page. Example:
      // supplier 7 spilling onto a second page gets `Fornecedor: 7 - <name> (continuação)` there.
      if ( mudou || novaPag ) {
        imp.say( imp.pRow() + 1, 0, imp.comprimido() );
        imp.say( imp.pRow(), 0, "| Fornecedor: " + l.codFor + " - " + l.razFor + ( mudou ? "" : " (continuação)" ) );
        imp.say( imp.pRow(), 135, "|" );
      }
      novaPag = false;
      codForAtu = l.codFor;

      imp.say( imp.pRow() + 1, 0, imp.comprimido() );
      imp.say( imp.pRow(), COL[ 0 ], "| " + Funcoes.alinhaDir( l.codAdiant, 5 ) );
      imp.say( imp.pRow(), COL[ 1 ], "| " + data( l.data ) );
      imp.say( imp.pRow(), COL[ 2 ], "| " + data( l.dtPago ) );
      imp.say( imp.pRow(), COL[ 3 ], "| " + ( l.codCompra > 0 ? Funcoes.alinhaDir( l.codCompra, 6 ) : "" ) );
      imp.say( imp.pRow(), COL[ 4 ], "| " + moeda( l.valor ) );
      imp.say( imp.pRow(), COL[ 5 ], "| " + moeda( l.comp ) );
      imp.say( imp.pRow(), COL[ 6 ], "| " + moeda( l.dev ) );
      imp.say( imp.pRow(), COL[ 7 ], "| " + moeda( l.saldo ) );
      // The status text is shortened so "Aguardando pagamento" fits the 12 columns between
      // `COL[8]` and `COL[9]`.
      imp.say( imp.pRow(), COL[ 8 ], "| " + FuncoesAdiantFor.descStatus( l.status ).replace( "Aguardando pagamento", "Aguard. pagamento" ) );
      imp.say( imp.pRow(), COL[ 9 ], "| " + data( l.dtLimite ) );
      imp.say( imp.pRow(), COL[ 10 ], "| " + ( l.dias > 0 ? Funcoes.alinhaDir( l.dias, 3 ) : "" ) );
      imp.say( imp.pRow(), 135, "|" );

      // Cancelled advances are printed but never summed. Overdue rows add their balance to `venc`;
      // example: an `A2` row 3 days late with balance 100 adds 100 to `venc` and 1 to `qtdVenc`.
      if ( !"AC".equals( l.status ) ) {
        fv = fv.add( l.valor );
        fc = fc.add( l.comp );
        fd = fd.add( l.dev );
        fs = fs.add( l.saldo );
        tv = tv.add( l.valor );
        tc = tc.add( l.comp );
        td = td.add( l.dev );
        ts = ts.add( l.saldo );
        if ( l.dias > 0 ) {
          venc = venc.add( l.saldo );
          qtdVenc++;
        }
      }

      if ( fimPagina( imp, linPag ) ) {
        novaPag = false;
      }
    }

    // If the last row ended exactly on a page break, the header is reprinted before the closing
    // totals so they are not left on a headerless page.
    if ( imp.pRow() == 0 ) {
      cabecalhoTexto( imp, filtros );
    }
    // The loop emits a subtotal only on a supplier change, so the last supplier's subtotal is
    // printed here.
    linhaTotais( imp, "Subtotal do fornecedor", fv, fc, fd, fs );
    imp.say( imp.pRow() + 1, 0, imp.comprimido() );
    imp.say( imp.pRow(), 0, "|" + Funcoes.replicate( "-", 133 ) + "|" );
    linhaTotais( imp, "TOTAL GERAL (cancelados não entram)", tv, tc, td, ts );
    imp.say( imp.pRow() + 1, 0, imp.comprimido() );
    // Reports the summed balance and count of `A2` advances whose limit date has passed.
    imp.say( imp.pRow(), 0, "| Saldo vencido sem nota (limite ultrapassado): R$ " + Funcoes.strDecimalToStrCurrency( 12, 2, venc.toString() ).trim() + "   em " + qtdVenc + " adiantamento(s)" );
    imp.say( imp.pRow(), 135, "|" );
    imp.say( imp.pRow() + 1, 0, imp.comprimido() );
    imp.say( imp.pRow(), 0, "+" + Funcoes.replicate( "-", 133 ) + "+" );

    // Ejects the final page and closes the output before preview or print uses it.
    imp.eject();
    imp.fechaGravacao();

    if ( bVisualizar ) {
      imp.preview( this );
    } else {
      imp.print();
    }
  }
}
