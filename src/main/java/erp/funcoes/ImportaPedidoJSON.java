package erp.funcoes;

/**
 * Importação de pedidos de um arquivo JSON: tipos trocados com o diálogo de cliente não identificado.
 */
public class ImportaPedidoJSON {

	/** Cliente cadastrado parecido com o do arquivo. */
	public static class ClienteSugerido {

		public int codCli;

		public String descricao;
	}

	/** acao: 0 Cliente Consumidor, 1 cliente codCli já cadastrado, 2 cadastrar o do arquivo, 3 não importar. */
	public static class Decisao {

		public final int acao;

		public final int codCli;

		public Decisao( int acao, int codCli ) {

			this.acao = acao;
			this.codCli = codCli;
		}
	}
}
