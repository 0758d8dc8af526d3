package erp.funcoes;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Valor monetário por extenso, em português: 123,45 dá "cento e vinte e três reais e quarenta e cinco centavos".
 */
public class Extenso {

	private static final String[] UNIDADES = { "", "um", "dois", "três", "quatro", "cinco", "seis", "sete", "oito", "nove", "dez", "onze", "doze", "treze",
			"quatorze", "quinze", "dezesseis", "dezessete", "dezoito", "dezenove" };

	private static final String[] DEZENAS = { "", "", "vinte", "trinta", "quarenta", "cinquenta", "sessenta", "setenta", "oitenta", "noventa" };

	private static final String[] CENTENAS = { "", "cento", "duzentos", "trezentos", "quatrocentos", "quinhentos", "seiscentos", "setecentos", "oitocentos",
			"novecentos" };

	// grupos de três dígitos a partir dos milhares: singular e plural
	private static final String[][] GRUPOS = { { "mil", "mil" }, { "milhão", "milhões" }, { "bilhão", "bilhões" }, { "trilhão", "trilhões" } };

	/**
	 * valor is rounded half up to cents and its sign is dropped, so -0,005 gives "um centavo". The
	 * integer part must stay below 10^15, because trilhões is the largest group.
	 */
	public static String extenso( double valor, String moedaSing, String moedaPlur, String centSing, String centPlur ) {

		BigDecimal v = BigDecimal.valueOf( valor ).abs().setScale( 2, RoundingMode.HALF_UP );
		long inteiro = v.longValue();
		// 123,45 leaves 0,45, which moved two places gives 45.
		int centavos = v.remainder( BigDecimal.ONE ).movePointRight( 2 ).intValue();

		StringBuilder sb = new StringBuilder();
		// The whole part is left out only when it is zero and there are cents: 0,50 gives
		// "cinquenta centavos", and 0,00 gives "zero reais".
		if ( inteiro > 0 || centavos == 0 ) {
			sb.append( inteiro == 0 ? "zero" : inteiro( inteiro ) );
			// "um milhão de reais", mas "um milhão e cem reais"
			if ( inteiro >= 1000000 && inteiro % 1000000 == 0 ) {
				sb.append( " de" );
			}
			sb.append( ' ' ).append( inteiro == 1 ? moedaSing : moedaPlur );
		}
		if ( centavos > 0 ) {
			if ( sb.length() > 0 ) {
				sb.append( " e " );
			}
			sb.append( centena( centavos ) ).append( ' ' ).append( centavos == 1 ? centSing : centPlur );
		}
		return sb.toString();
	}

	/**
	 * n must be greater than zero; with zero, the search for the lowest non-zero group runs past
	 * the array.
	 */
	private static String inteiro( long n ) {

		// grupos de três dígitos, do menor para o maior
		int[] g = new int[ GRUPOS.length + 1 ];
		for ( int i = 0; n > 0 && i < g.length; i++, n /= 1000 ) {
			g[ i ] = (int) ( n % 1000 );
		}
		int menor = 0;
		while ( g[ menor ] == 0 ) {
			menor++;
		}
		StringBuilder sb = new StringBuilder();
		for ( int i = g.length - 1; i >= menor; i-- ) {
			if ( g[ i ] == 0 ) {
				continue;
			}
			if ( sb.length() > 0 ) {
				// o "e" só entra antes do último grupo, quando ele é menor que cem ou uma centena redonda
				sb.append( i == menor && ( g[ i ] < 100 || g[ i ] % 100 == 0 ) ? " e " : " " );
			}
			if ( i == 0 ) {
				sb.append( centena( g[ i ] ) );
			}
			else {
				// "mil", não "um mil"
				if ( i > 1 || g[ i ] > 1 ) {
					sb.append( centena( g[ i ] ) ).append( ' ' );
				}
				// The singular applies only to exactly one: "um milhão", but "dois milhões".
				sb.append( GRUPOS[ i - 1 ][ g[ i ] == 1 ? 0 : 1 ] );
			}
		}
		return sb.toString();
	}

	private static String centena( int n ) {

		// 100 alone is "cem", but 101 is "cento e um".
		if ( n == 100 ) {
			return "cem";
		}
		StringBuilder sb = new StringBuilder( CENTENAS[ n / 100 ] );
		int resto = n % 100;
		if ( resto > 0 ) {
			if ( sb.length() > 0 ) {
				sb.append( " e " );
			}
			// Values below 20 come whole from UNIDADES: onze, doze, and so on.
			if ( resto < 20 ) {
				sb.append( UNIDADES[ resto ] );
			}
			else {
				sb.append( DEZENAS[ resto / 10 ] );
				if ( resto % 10 > 0 ) {
					sb.append( " e " ).append( UNIDADES[ resto % 10 ] );
				}
			}
		}
		return sb.toString();
	}
}
