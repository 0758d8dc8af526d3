// Stand-in for the AI providers' chat APIs that erp.fiscal.AssistenteTribMultiIA asks (no network
// here): it reads the product, UF and CRT lines of the question and answers from a fixed table.
package ia;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProvedorIA {

	// palavra da descrição, NCM
	private static final String[][] NCM = { { "CAFE", "0901.21.00" }, { "ARROZ", "1006.30.21" }, { "PARAFUSO", "7318.15.00" }, { "CAMISETA", "6109.10.00" } };

	public static String perguntar( String provedor, String pergunta ) {
		String produto = linha( pergunta, "Produto" ).toUpperCase().replace( 'É', 'E' );
		String uf = linha( pergunta, "UF" ), crt = linha( pergunta, "CRT" );
		String ncm = "";
		for ( String[] n : NCM ) {
			if ( produto.contains( n[ 0 ] ) ) {
				ncm = n[ 1 ];
			}
		}
		boolean simples = crt.startsWith( "1" ) || crt.startsWith( "2" ) || crt.startsWith( "4" );
		return "{\"provedor\": \"" + provedor + "\", \"ncm\": \"" + ncm + "\", \"cest\": \"\", \"cfop\": \"5102\", \"cst_csosn\": \""
			+ ( simples ? "102" : "00" ) + "\", \"aliquota_icms\": " + ( simples ? "0" : "18" ) + ", \"justificativa\": \""
			+ ( ncm.isEmpty() ? "Produto não identificado; informe o NCM." : "Venda dentro de " + uf + ( simples ? " pelo Simples Nacional." : " no regime normal." ) )
			+ "\"}";
	}

	private static String linha( String texto, String nome ) {
		Matcher m = Pattern.compile( "^" + nome + ": (.*)$", Pattern.MULTILINE ).matcher( texto );
		return m.find() ? m.group( 1 ).trim() : "";
	}
}
