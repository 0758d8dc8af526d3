/*
 * Builds a report listing every producer with a collection row in the month of the chosen date.
 * For each one it shows the liters on that day, the month total, the number of days with liters
 * above zero, the mean per such day, and the day's percentage difference from that mean. imprimir
 * checks the date and derives the day column and the day-count expression from it. It then hands
 * imprime a callback that runs one query over CPCOLETAPROD joined to CPFORNECED and formats one
 * line per row.
 */
package erp.producao;

import erp.funcoes.Funcoes;
import erp.telas.ERelatorioGrade;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Calendar;
import java.util.Date;

import org.freedom.componentes.JLabelPad;
import org.freedom.componentes.JTextFieldPad;

/**
 * Comparativo diário x mensal da coleta: para cada produtor com coleta no mês, os litros do dia
 * informado ao lado do total do mês, da média por dia de coleta e da diferença do dia para essa
 * média, em %.
 */
public class ECompColeta extends ERelatorioGrade {

	private static final long serialVersionUID = 1L;

	private JTextFieldPad txtData = new JTextFieldPad( 1, 10, 0 );

	public ECompColeta() {

		super( "| " + Funcoes.copy( "Cód.for.", 8 ) + " | " + Funcoes.copy( "Produtor", 50 ) + " | " + Funcoes.alinhaDir( "Litros dia", 12 ) + " | "
				+ Funcoes.alinhaDir( "Total do mês", 13 ) + " | " + Funcoes.alinhaDir( "Dias", 4 ) + " | " + Funcoes.alinhaDir( "Média/dia", 12 ) + " | "
				+ Funcoes.alinhaDir( "Dif.%", 8 ) );
		setTitulo( "Comparativo Diário x Mensal da Coleta" );
		setAtribos( 80, 80, 320, 140 );

		adic( new JLabelPad( "Dia" ), 7, 0, 120, 20 );
		adic( txtData, 7, 20, 100, 20 );

		// The date starts as today, so printing straight away compares today against its own
		// month.
		txtData.setVlrDate( new Date() );

	}

	public void imprimir( boolean bVisualizar ) {

		if ( txtData.getVlrDate() == null ) {
			Funcoes.mensagemInforma( this, "Informe o dia!" );
			txtData.requestFocus();
			return;
		}

		// One calendar supplies the day column, the year and the month, so all three always refer
		// to the same date.
		Calendar cal = Calendar.getInstance();
		cal.setTime( txtData.getVlrDate() );
		StringBuilder sDias = new StringBuilder();
		// Each of the 31 terms adds 1 when that day's amount is above zero and 0 otherwise, so
		// null and zero days are not counted; days holding 10, null, 0 and 12 give 2.
		for ( int i = 1; i <= 31; i++ )
			sDias.append( i > 1 ? "+" : "" ).append( "IIF(COALESCE(C.DIA" ).append( Funcoes.strZero( String.valueOf( i ), 2 ) ).append( ",0)>0,1,0)" );

		imprime( bVisualizar, "Comparativo Diário x Mensal da Coleta", "Erro ao consultar a coleta do mês!", imp -> {
			imp.addSubTitulo( "Dia: " + txtData.getVlrString() );

			PreparedStatement ps = consulta( "SELECT C.CODFOR, F.RAZFOR, COALESCE(C.DIA"
					+ Funcoes.strZero( String.valueOf( cal.get( Calendar.DAY_OF_MONTH ) ), 2 ) + ",0) LITROSDIA, COALESCE(C.TOTALLITROS,0) TOTALLITROS, "
					+ sDias + " DIAS FROM CPCOLETAPROD C "
					+ "JOIN CPFORNECED F ON F.CODEMP=C.CODEMPFR AND F.CODFILIAL=C.CODFILIALFR AND F.CODFOR=C.CODFOR "
					+ "WHERE C.CODEMP=? AND C.CODFILIAL=? AND C.ANO=? AND C.MES=? ORDER BY F.RAZFOR", "CPCOLETAPROD" );
			// Only the year and month placeholders are bound in this method; placeholders 1 and 2
			// are not set here. Calendar months start at 0, hence the +1.
			ps.setInt( 3, cal.get( Calendar.YEAR ) );
			ps.setInt( 4, cal.get( Calendar.MONTH ) + 1 );
			ResultSet rs = ps.executeQuery();

			while ( proxima( imp, rs ) ) {
				BigDecimal bDia = rs.getBigDecimal( "LITROSDIA" );
				int iDias = rs.getInt( "DIAS" );
				// Mean per counted day, rounded half-up to two places: a total of 300 over 10 days
				// gives 30.00. With no counted day the mean is zero instead of a division by zero.
				BigDecimal bMedia = iDias > 0 ? rs.getBigDecimal( "TOTALLITROS" ).divide( new BigDecimal( iDias ), 2, RoundingMode.HALF_UP ) : BigDecimal.ZERO;
				// Percentage by which the day is above or below the mean: a day of 36 against
				// 30.00 gives (36 − 30) × 100 / 30 = 20.00. When the mean is not positive the
				// column gets an empty string.
				String sDif = bMedia.signum() > 0 ? bDia.subtract( bMedia ).multiply( new BigDecimal( 100 ) ).divide( bMedia, 2, RoundingMode.HALF_UP ).toString() : "";

				linha( imp, "| " + Funcoes.alinhaDir( rs.getInt( "CODFOR" ), 8 ) + " | " + Funcoes.copy( rs.getString( "RAZFOR" ), 50 )
						+ " | " + Funcoes.strDecimalToStrCurrency( 12, 2, bDia.toString() ) + " | "
						+ Funcoes.strDecimalToStrCurrency( 13, 2, rs.getString( "TOTALLITROS" ) ) + " | " + Funcoes.alinhaDir( iDias, 4 ) + " | "
						+ Funcoes.strDecimalToStrCurrency( 12, 2, bMedia.toString() ) + " | " + Funcoes.strDecimalToStrCurrency( 8, 2, sDif ) );
			}
		} );

	}
}
