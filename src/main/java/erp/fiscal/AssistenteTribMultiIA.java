package erp.fiscal;

import erp.funcoes.Funcoes;
import ia.ProvedorIA;

/** Asks an AI provider how a product is taxed, from its description and the company's UF and CRT. */
public class AssistenteTribMultiIA {

	/**
	 * The provider's answer: a JSON object with ncm, cest, cfop, cst_csosn, aliquota_icms and
	 * justificativa. An empty provider name asks the default one.
	 */
	public static String consultarTributacao( String provedor, String lei, String descProd, String uf, String crt, String obs ) {
		StringBuilder pergunta = new StringBuilder( "Sugira a tributação do produto abaixo para a NF-e. Responda só com um objeto JSON com os campos "
			+ "ncm, cest, cfop, cst_csosn, aliquota_icms e justificativa.\n" );
		pergunta.append( "Produto: " ).append( descProd ).append( '\n' );
		pergunta.append( "UF: " ).append( uf ).append( '\n' );
		// An unknown CRT leaves the parentheses empty.
		pergunta.append( "CRT: " ).append( crt ).append( " (" ).append( Funcoes.getDescricaoCRT( crt ) ).append( ")\n" );
		// Legislation and the user's remark enter the question only when they are not empty.
		if ( lei != null && !lei.isEmpty() ) {
			pergunta.append( "Legislação: " ).append( lei ).append( '\n' );
		}
		if ( obs != null && !obs.isEmpty() ) {
			pergunta.append( "Observação do usuário: " ).append( obs ).append( '\n' );
		}
		// A null or empty provider asks "padrao". The answer comes back unchecked, so it may not
		// be valid JSON.
		return ProvedorIA.perguntar( provedor == null || provedor.isEmpty() ? "padrao" : provedor, pergunta.toString() );
	}
}
