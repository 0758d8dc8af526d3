/*
 * Prints each producer's liters in the chosen date's column of CPCOLETAPROD, with the number of
 * producers and the day's sum as a closing total. imprimir turns the date into a column name plus
 * year and month. The callback passed to imprime runs the query, writes one line per row and
 * accumulates both figures.
 */
package erp.producao;

import erp.funcoes.Funcoes;
import erp.telas.ERelatorioGrade;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Calendar;
import java.util.Date;

import org.freedom.componentes.JLabelPad;
import org.freedom.componentes.JTextFieldPad;

/**
 * Conferência da coleta diária: os litros coletados de cada produtor no dia, o número de
 * produtores e o total do dia.
 */
public class EConfColeta extends ERelatorioGrade {

	private static final long serialVersionUID = 1L;

	private JTextFieldPad txtData = new JTextFieldPad( 1, 10, 0 );

	public EConfColeta() {

		super( 80, "|", "| " + Funcoes.copy( "Cód.for.", 8 ) + " | " + Funcoes.copy( "Produtor", 45 ) + " | " + Funcoes.alinhaDir( "Litros", 15 ) );
		setTitulo( "Conferência da Coleta Diária" );
		setAtribos( 80, 80, 320, 140 );

		adic( new JLabelPad( "Data da coleta" ), 7, 0, 120, 20 );
		adic( txtData, 7, 20, 100, 20 );

		txtData.setVlrDate( new Date() );

	}

	public void imprimir( boolean bVisualizar ) {

		if ( txtData.getVlrDate() == null ) {
			Funcoes.mensagemInforma( this, "Informe a data da coleta!" );
			txtData.requestFocus();
			return;
		}

		Calendar cal = Calendar.getInstance();
		cal.setTime( txtData.getVlrDate() );
		// Column of the day within the month's row: the 7th becomes DIA07.
		String sDia = "DIA" + Funcoes.strZero( String.valueOf( cal.get( Calendar.DAY_OF_MONTH ) ), 2 );

		imprime( bVisualizar, "Conferência da Coleta Diária", "Erro ao consultar a coleta do dia!", imp -> {
			imp.addSubTitulo( "Data: " + txtData.getVlrString() );
			BigDecimal bTotal = BigDecimal.ZERO;
			int iProdutores = 0;

			// Rows whose day column is null are left out, so a producer with no entry that day is
			// neither listed nor counted, while a recorded zero still is.
			PreparedStatement ps = consulta( "SELECT C.CODFOR, F.RAZFOR, C." + sDia + " LITROS FROM CPCOLETAPROD C "
					+ "JOIN CPFORNECED F ON F.CODEMP=C.CODEMPFR AND F.CODFILIAL=C.CODFILIALFR AND F.CODFOR=C.CODFOR "
					+ "WHERE C.CODEMP=? AND C.CODFILIAL=? AND C.ANO=? AND C.MES=? AND C." + sDia + " IS NOT NULL ORDER BY F.RAZFOR", "CPCOLETAPROD" );
			// Year and month of the date, with +1 because Calendar months start at 0; placeholders
			// 1 and 2 are not bound in this method.
			ps.setInt( 3, cal.get( Calendar.YEAR ) );
			ps.setInt( 4, cal.get( Calendar.MONTH ) + 1 );
			ResultSet rs = ps.executeQuery();

			while ( proxima( imp, rs ) ) {
				linha( imp, "| " + Funcoes.alinhaDir( rs.getInt( "CODFOR" ), 8 ) + " | " + Funcoes.copy( rs.getString( "RAZFOR" ), 45 )
						+ " | " + Funcoes.strDecimalToStrCurrency( 15, 2, rs.getString( "LITROS" ) ) );
				// The IS NOT NULL filter in the query keeps a null from reaching this addition.
				bTotal = bTotal.add( rs.getBigDecimal( "LITROS" ) );
				iProdutores++;
			}

			total( imp, colunas( new int[] { 0, 40 }, "| Produtores: " + iProdutores, "Total do dia" ), 61,
					Funcoes.strDecimalToStrCurrency( 15, 2, bTotal.toString() ) );
		} );

	}
}
