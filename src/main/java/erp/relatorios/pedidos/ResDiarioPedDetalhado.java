/*
 * A printable daily summary of orders and service orders. On the first page request it turns two
 * result sets passed in vParam into text lines and keeps them. Every page then prints the same
 * header and its own slice of those lines. In detailed mode there is one line per record, a
 * subtotal whenever the date changes, and a grand total. The report ends with the per-plan totals.
 */
package erp.relatorios.pedidos;

import erp.funcoes.Funcoes;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.PrinterException;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.freedom.layout.componentes.LeiauteGR;

/**
 * Resumo diário de pedidos/OS, modelo gráfico M2 (ERResDiarioPedOS o carrega pelo nome). Os
 * parâmetros, por posição: data inicial, data final, as linhas (detalhado: um pedido ou OS por
 * linha; resumido: data e valor), os totais por plano de pagamento e o texto dos filtros.
 */
public class ResDiarioPedDetalhado extends LeiauteGR {

	private static final int ALTLINHA = 10;

	private List<String> linhas = null;

	public int print( Graphics g, PageFormat pf, int pagina ) throws PrinterException {

		// monta reads both result sets to their end with next(), so the lines are built once and
		// reused for every later page.
		if ( linhas == null ) {
			try {
				linhas = monta();
			} catch ( SQLException err ) {
				// print may only throw PrinterException, so the SQL error is passed on as its
				// message.
				throw new PrinterException( err.getMessage() );
			}
		}
		// Lines per page, after 60 points for the header and the footer; with an imageable height
		// of 700, (700-60)/10 = 64.
		int porPagina = (int) ( pf.getImageableHeight() - 60 ) / ALTLINHA;
		if ( pagina > 0 && pagina * porPagina >= linhas.size() ) {
			return NO_SUCH_PAGE;
		}

		Graphics2D g2 = (Graphics2D) g;
		g2.translate( pf.getImageableX(), pf.getImageableY() );
		g2.setFont( new Font( Font.SANS_SERIF, Font.BOLD, 12 ) );
		g2.drawString( "Resumo Diário de Pedidos/OS", 0, 14 );
		g2.setFont( new Font( Font.MONOSPACED, Font.PLAIN, 7 ) );
		g2.drawString( "Período: " + vParam.get( 0 ) + " a " + vParam.get( 1 ) + "   " + vParam.get( 4 ), 0, 28 );
		g2.drawLine( 0, 32, (int) pf.getImageableWidth(), 32 );
		// Drawing starts at the rule at y 32, and each line moves down ALTLINHA, so the first
		// baseline is at 42.
		int y = 32;
		for ( int i = pagina * porPagina; i < linhas.size() && i < ( pagina + 1 ) * porPagina; i++ ) {
			y += ALTLINHA;
			g2.drawString( linhas.get( i ), 0, y );
		}
		g2.drawString( "Página " + ( pagina + 1 ), 0, (int) pf.getImageableHeight() - 4 );
		return PAGE_EXISTS;
	}

	/** The lines of the report: the records with the day's totals, then the totals per plan. */
	private List<String> monta() throws SQLException {

		List<String> l = new ArrayList<String>();
		ResultSet rs = (ResultSet) vParam.get( 2 );
		ResultSet rs1 = (ResultSet) vParam.get( 3 );
		// The summary result set has just two columns, date and value; any wider set is printed as
		// detailed.
		boolean bDetalhado = rs.getMetaData().getColumnCount() > 2;
		BigDecimal bdDia = BigDecimal.ZERO;
		BigDecimal bdTotal = BigDecimal.ZERO;
		String sDia = null;

		if ( bDetalhado ) {
			l.add( "Data       Tipo  Código  Cliente                            St.  Plano de pagto.       Vlr.prod.   Desc.  Adic.  Vlr.líquido" );
		}
		while ( rs.next() ) {
			String sData = Funcoes.sqlDateToStrDate( rs.getDate( 1 ) );
			BigDecimal bdValor = valor( rs.getBigDecimal( bDetalhado ? "VLRLIQ" : "VALOR" ) );
			if ( bDetalhado ) {
				// A day's subtotal is written when the date changes, so rows of one day must come
				// together or that day gets several subtotals.
				if ( sDia != null && !sDia.equals( sData ) ) {
					l.add( Funcoes.alinhaDir( "Total do dia " + sDia + ": " + moeda( bdDia ), 120 ) );
					bdDia = BigDecimal.ZERO;
				}
				l.add( sData + " " + Funcoes.copy( rs.getString( "TIPO" ), 5 ) + " " + Funcoes.alinhaDir( rs.getString( "CODORIGEM" ), 7 ) + " "
						+ Funcoes.copy( rs.getString( "CODCLI" ) + "-" + rs.getString( "RAZCLI" ), 34 ) + " " + Funcoes.copy( rs.getString( "STATUS" ), 4 ) + " "
						+ Funcoes.copy( rs.getString( "DESCPLANOPAG" ), 18 ) + moeda( valor( rs.getBigDecimal( "VLRPROD" ) ) )
						+ Funcoes.alinhaDir( moeda( valor( rs.getBigDecimal( "VLRDESCIT" ) ) ).trim(), 8 )
						+ Funcoes.alinhaDir( moeda( valor( rs.getBigDecimal( "VLRADICIT" ) ) ).trim(), 7 ) + moeda( bdValor ) );
			}
			else {
				l.add( sData + moeda( bdValor ) );
			}
			// sDia is updated only after the comparison above, so it still holds the previous
			// row's date there.
			sDia = sData;
			bdDia = bdDia.add( bdValor );
			bdTotal = bdTotal.add( bdValor );
		}
		// The last day has no later row to trigger its subtotal. Without any rows there is no day
		// to total.
		if ( bDetalhado && sDia != null ) {
			l.add( Funcoes.alinhaDir( "Total do dia " + sDia + ": " + moeda( bdDia ), 120 ) );
		}
		l.add( "Total geral: " + moeda( bdTotal ) );
		l.add( "" );
		l.add( "Totais por plano de pagamento" );
		while ( rs1.next() ) {
			l.add( Funcoes.copy( rs1.getString( 1 ), 40 ) + moeda( valor( rs1.getBigDecimal( 2 ) ) ) );
		}
		return l;
	}

	private static BigDecimal valor( BigDecimal bd ) {

		// Null amounts count as zero, so the sums never meet a null and moeda always gets a value.
		return bd == null ? BigDecimal.ZERO : bd;
	}

	private static String moeda( BigDecimal bd ) {

		return Funcoes.strDecimalToStrCurrency( 14, 2, bd.toPlainString() );
	}
}
