package erp.funcoes;

import erp.base.DLEscolheClienteImp;
import erp.telas.Aplicativo;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.freedom.componentes.ListaCampos;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Importação de pedidos de um arquivo JSON: uma lista de pedidos, cada um com id, data (aaaa-mm-dd),
 * cliente { nome, documento (CNPJ ou CPF) } e itens [ { codprod, quantidade, preco } ], gravados como
 * pedidos abertos. O cliente é achado pelo CNPJ ou CPF; sem ele, o usuário decide em DLEscolheClienteImp.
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

	/** Importa os pedidos do arquivo e devolve os códigos dos pedidos gravados. */
	public static List<Integer> importar( Component tela, Connection con, File arquivo ) throws IOException, SQLException {

		List<Integer> gravados = new ArrayList<Integer>();
		// A escolha feita para um cliente vale para os outros pedidos dele no arquivo.
		Map<String, Decisao> escolhas = new HashMap<String, Decisao>();
		for ( JsonNode ped : new ObjectMapper().readTree( arquivo ) ) {
			String nome = ped.path( "cliente" ).path( "nome" ).asText().trim();
			// Only digits are kept, e.g. "123.456.789-01" becomes "12345678901". It then matches
			// only documents stored without punctuation.
			String doc = ped.path( "cliente" ).path( "documento" ).asText().replaceAll( "\\D", "" );
			List<Object[]> achados = FuncoesVendas.linhas( con, "SELECT CODCLI FROM VDCLIENTE WHERE CODEMP=? AND CODFILIAL=? AND CAST(? AS VARCHAR(14)) IN ( CNPJCLI, CPFCLI ) "
					+ "ORDER BY CODCLI", Aplicativo.iCodEmp, ListaCampos.getMasterFilial( "VDCLIENTE" ), doc );
			// A client found by CNPJ or CPF always wins, and the cached choice is read only when
			// none is found. When several clients share the document, ORDER BY makes the lowest
			// CODCLI the one used.
			Decisao d = achados.isEmpty() ? escolhas.get( doc + "|" + nome ) : new Decisao( 1, ( (Number) achados.get( 0 )[ 0 ] ).intValue() );
			if ( d == null ) {
				DLEscolheClienteImp dl = new DLEscolheClienteImp( tela, con, ped.path( "id" ).asText(), nome, doc,
						doc.isEmpty() ? "O arquivo não traz o CNPJ ou CPF do cliente." : "Nenhum cliente cadastrado tem este CNPJ ou CPF.", faltas( nome, doc ),
						sugestoes( con, nome ) );
				dl.setVisible( true );
				// Closing the dialog without OK counts as "do not import". That choice is cached
				// too, so later orders of the same client are skipped without asking again.
				d = dl.OK ? dl.getDecisao() : new Decisao( 3, 0 );
				dl.dispose();
				if ( d.acao == 2 ) {
					// Turning action 2 into action 1 with the new code makes later orders of this
					// client reuse the client just created instead of inserting it again.
					d = new Decisao( 1, cadastra( con, nome, doc ) );
				}
				// The key joins document and name, so the same document under another name asks
				// again.
				escolhas.put( doc + "|" + nome, d );
			}
			if ( d.acao != 3 ) {
				// Action 0 records the order under client code 1.
				int codPed = grava( con, ped, d.acao == 0 ? 1 : d.codCli );
				// grava returns 0 on failure. That order is left out of the list and the loop goes
				// on with the next one.
				if ( codPed > 0 ) {
					gravados.add( codPed );
				}
			}
		}
		return gravados;
	}

	/** O que falta no arquivo para cadastrar o cliente. */
	private static List<String> faltas( String nome, String doc ) {

		List<String> faltas = new ArrayList<String>();
		if ( nome.isEmpty() ) {
			faltas.add( "nome" );
		}
		// Only 11 digits (CPF) or 14 (CNPJ) count as a usable document.
		if ( doc.length() != 11 && doc.length() != 14 ) {
			faltas.add( "CNPJ ou CPF" );
		}
		return faltas;
	}

	/** Clientes ativos com a primeira palavra do nome do arquivo na razão social ou no nome. */
	private static List<ClienteSugerido> sugestoes( Connection con, String nome ) throws SQLException {

		List<ClienteSugerido> sugestoes = new ArrayList<ClienteSugerido>();
		if ( !nome.isEmpty() ) {
			// Only the first word is searched, e.g. "Maria Silva" gives "%MARIA%".
			String parte = "%" + nome.split( "\\s+" )[ 0 ].toUpperCase() + "%";
			for ( Object[] cli : FuncoesVendas.linhas( con, "SELECT CODCLI, RAZCLI FROM VDCLIENTE WHERE CODEMP=? AND CODFILIAL=? AND COALESCE(ATIVOCLI,'S')<>'N' "
					+ "AND ( UPPER(RAZCLI) LIKE ? OR UPPER(NOMECLI) LIKE ? ) ORDER BY RAZCLI", Aplicativo.iCodEmp, ListaCampos.getMasterFilial( "VDCLIENTE" ), parte, parte ) ) {
				ClienteSugerido cs = new ClienteSugerido();
				cs.codCli = ( (Number) cli[ 0 ] ).intValue();
				cs.descricao = cs.codCli + " - " + cli[ 1 ].toString().trim();
				sugestoes.add( cs );
			}
		}
		return sugestoes;
	}

	/** Cadastra o cliente do arquivo, ativo, pessoa física pelo CPF ou jurídica pelo CNPJ, e devolve o código. */
	private static int cadastra( Connection con, String nome, String doc ) throws SQLException {

		int codCli = FuncoesVendas.proximoCodigo( con, "VDCLIENTE", "CODCLI" );
		// Length 11 means an individual, and the number goes to CPFCLI. Any other length is taken
		// as a company and goes to CNPJCLI.
		boolean cpf = doc.length() == 11;
		executa( con, "INSERT INTO VDCLIENTE ( CODEMP, CODFILIAL, CODCLI, RAZCLI, NOMECLI, PESSOACLI, CNPJCLI, CPFCLI, ATIVOCLI, DATACLI ) "
				+ "VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, 'S', CURRENT_DATE )", Aplicativo.iCodEmp, ListaCampos.getMasterFilial( "VDCLIENTE" ), codCli,
				Funcoes.copy( nome, 100 ).trim(), Funcoes.copy( nome, 50 ).trim(), cpf ? "F" : "J", cpf ? null : doc, cpf ? doc : null );
		return codCli;
	}

	/** Grava o pedido do arquivo, com os itens e os totais, numa só transação; devolve o código, ou 0 se falhar. */
	private static int grava( Connection con, JsonNode ped, int codCli ) {

		return FuncoesVendas.copiaDocumento( con, "o pedido " + ped.path( "id" ).asText() + " do arquivo", () -> {
			int codPed = FuncoesVendas.proximoCodigo( con, "VDPEDIDO", "CODPED" );
			int filial = ListaCampos.getMasterFilial( "VDPEDIDO" );
			String data = ped.path( "data" ).asText();
			executa( con, "INSERT INTO VDPEDIDO ( CODEMP, CODFILIAL, CODPED, CODEMPCL, CODFILIALCL, CODCLI, DTEMITPED, STATUSPED, STATUSFIN, BLOQPED ) "
					+ "VALUES ( ?, ?, ?, ?, ?, ?, ?, '*', 'A', 'N' )", Aplicativo.iCodEmp, filial, codPed, Aplicativo.iCodEmp,
					ListaCampos.getMasterFilial( "VDCLIENTE" ), codCli, data.isEmpty() ? Funcoes.dateToSQLDate( new Date() ) : java.sql.Date.valueOf( data ) );
			int codItPed = 0;
			for ( JsonNode it : ped.path( "itens" ) ) {
				// Missing or non-numeric quantity or price read as zero.
				BigDecimal qtd = it.path( "quantidade" ).decimalValue();
				// Quantity times price, rounded half up to cents, e.g. 3 × 1.335 = 4.005 → 4.01.
				// With no discount, gross and net item values are the same.
				BigDecimal vlr = qtd.multiply( it.path( "preco" ).decimalValue() ).setScale( 2, RoundingMode.HALF_UP );
				executa( con, "INSERT INTO VDITPEDIDO ( CODEMP, CODFILIAL, CODPED, CODITPED, CODEMPPD, CODFILIALPD, CODPROD, QTDITPED, PRECOITPED, "
						+ "PERCDESCITPED, VLRDESCITPED, VLRPRODITPED, VLRLIQITPED ) VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ?, 0, 0, ?, ? )", Aplicativo.iCodEmp, filial,
						codPed, ++codItPed, Aplicativo.iCodEmp, ListaCampos.getMasterFilial( "EQPRODUTO" ), it.path( "codprod" ).asInt(), qtd,
						it.path( "preco" ).decimalValue(), vlr, vlr );
			}
			// Header totals are summed only after every item is inserted.
			FuncoesVendas.somaItens( con, "VDPEDIDO", "VDITPEDIDO", FuncoesVendas.chave( "VDPEDIDO", "CODPED", codPed ), "VLRPRODPED", "VLRPRODITPED",
					"VLRLIQPED", "VLRLIQITPED" );
			return codPed;
		} );
	}

	private static void executa( Connection con, String sql, Object... valores ) throws SQLException {

		try ( PreparedStatement ps = con.prepareStatement( sql ) ) {
			FuncoesVendas.parametros( ps, 1, valores );
			ps.executeUpdate();
		}
	}
}
