package erp.nfe;

/**
 * What a SEFAZ rejection means for the user: what happened, how to fix it and who does it, with
 * the SEFAZ's own text. An empty code means the SEFAZ did not answer at all.
 */
public class OrientacaoRejeicao {

	// código, título, o que aconteceu, como corrigir, quem resolve
	private static final String[][] TABELA = {
		{ "", "Sem resposta da SEFAZ", "O pedido não chegou à SEFAZ ou a resposta não voltou.",
			"Confira a conexão e o endereço do serviço (nfe.sefaz.url no erp.ini) e tente de novo.", "Suporte do sistema" },
		{ "225", "Falha no leiaute do XML", "O XML enviado não segue o leiaute da SEFAZ: falta um grupo obrigatório (como a assinatura digital) ou um campo está fora do formato.",
			"Confira os dados do documento e o certificado digital configurado e envie de novo.", "Suporte do sistema" },
		{ "236", "Chave de acesso inválida", "O dígito verificador da chave de acesso não confere com os outros 43 dígitos.",
			"Recupere a chave de acesso correta do documento e envie de novo.", "Usuário, com o suporte se a chave não for encontrada" },
		{ "256", "Faixa já inutilizada", "Parte dos números pedidos já foi inutilizada antes na SEFAZ.",
			"Confira a faixa e inutilize só os números que ainda faltam.", "Usuário" },
		{ "297", "Assinatura digital não confere", "A assinatura digital não corresponde ao conteúdo enviado.",
			"Gere e assine o arquivo de novo, sem alterá-lo depois de assinado, e confira o certificado digital A1.", "Suporte do sistema" },
		{ "573", "Evento já registrado", "Este evento já tinha sido registrado antes para o documento.",
			"Se o evento anterior vale, não há o que fazer; para uma nova carta de correção, aumente o Nº Seq.Evento.", "Usuário" },
	};

	private final String codigo;

	private final String motivoSefaz;

	private final boolean mdfe;

	private final String[] linha;

	private String evento = null;

	public OrientacaoRejeicao( String codigo, String motivoSefaz, boolean mdfe ) {
		// A null code becomes "", which matches the "Sem resposta" row.
		this.codigo = codigo == null ? "" : codigo.trim();
		this.motivoSefaz = motivoSefaz == null ? "" : motivoSefaz.trim();
		this.mdfe = mdfe;
		// Codes missing from TABELA get this generic text, with the code in the title.
		String[] l = { this.codigo, "Rejeição " + this.codigo, "A SEFAZ recusou o pedido pelo motivo que ela informa abaixo.",
			"Corrija no documento o que o texto da SEFAZ aponta e envie de novo.", "Usuário; se persistir, o suporte do sistema" };
		// There is no break, so a code listed twice would take its last row.
		for ( String[] t : TABELA ) {
			if ( t[ 0 ].equals( this.codigo ) ) {
				l = t;
			}
		}
		linha = l;
	}

	/** Any code from 200 on, and 110 (uso denegado), is a rejection; so is an empty or unknown one. */
	public static boolean ehRejeicao( String cStat ) {
		try {
			// "100" and "150" are not rejections, but "110" and "225" are. Null, "" or "abc" fail
			// here and land in the catch as rejections.
			int c = Integer.parseInt( cStat.trim() );
			return c >= 200 || c == 110;
		}
		catch ( RuntimeException e ) {
			return true;
		}
	}

	/** Points the text at an event (cancelamento, carta de correção, inutilização) instead of the note. */
	public void paraEvento( String evento ) {
		this.evento = evento;
	}

	public String getCodigo() {
		return codigo;
	}

	public String getTitulo() {
		return linha[ 1 ];
	}

	public String getOQueAconteceu() {
		return linha[ 2 ];
	}

	public String getComoCorrigir() {
		return linha[ 3 ];
	}

	public String getQuemResolve() {
		return linha[ 4 ];
	}

	public String getMotivoSefaz() {
		return motivoSefaz;
	}

	public boolean isMdfe() {
		return mdfe;
	}

	public String getTexto() {
		// The "code - " prefix is left out when there is no code, as for a missing answer.
		return getTitulo().toUpperCase() + "\n\n"
			+ ( evento == null ? "" : "Pedido: " + evento + "\n\n" )
			+ "O que aconteceu: " + getOQueAconteceu() + "\n\n"
			+ "Como corrigir: " + getComoCorrigir() + "\n\n"
			+ "Quem resolve: " + getQuemResolve() + "\n\n"
			+ "Texto da SEFAZ: " + ( codigo.isEmpty() ? "" : codigo + " - " ) + motivoSefaz;
	}
}
