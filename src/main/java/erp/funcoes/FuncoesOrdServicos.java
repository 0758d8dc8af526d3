package erp.funcoes;

import erp.telas.Aplicativo;
import erp.telas.TEFDial;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.freedom.componentes.ListaCampos;

/**
 * Funções sobre as ordens de serviço (VDORDSERVICO, VDITORDSERVICO) e as formas de pagamento
 * lançadas no fechamento delas (VDORDSERVFORMPAG).
 */
public class FuncoesOrdServicos {

	/** Executa sql, que termina em "CODEMP=? AND CODFILIAL=? AND CODOS=?", com os valores antes da chave. */
	private static void executa( Connection con, String tabela, String sql, int codOS, Object... valores ) throws SQLException {

		try ( PreparedStatement ps = con.prepareStatement( sql ) ) {
			int i = 1;
			for ( Object valor : valores ) {
				ps.setObject( i++, valor );
			}
			ps.setInt( i++, Aplicativo.iCodEmp );
			ps.setInt( i++, ListaCampos.getMasterFilial( tabela ) );
			ps.setInt( i, codOS );
			ps.executeUpdate();
		}
	}

	/** Volta a OS fechada a aberta ("OA"). */
	public static void abrirOS( Connection con, int codOS ) throws SQLException {

		executa( con, "VDORDSERVICO", "UPDATE VDORDSERVICO SET STATUSOS=? WHERE CODEMP=? AND CODFILIAL=? AND CODOS=?", codOS, "OA" );
	}

	public static void setStatusFinanc( Connection con, int codOS, String statusFin ) throws SQLException {

		executa( con, "VDORDSERVICO", "UPDATE VDORDSERVICO SET STATUSFIN=? WHERE CODEMP=? AND CODFILIAL=? AND CODOS=?", codOS, statusFin );
	}

	/** O próximo número de lançamento de forma de pagamento da OS. */
	public static int novoCodItFormPagOS( Connection con, int codOS ) throws SQLException {

		try ( PreparedStatement ps = con.prepareStatement( "SELECT COALESCE(MAX(CODITFORMPAG),0)+1 FROM VDORDSERVFORMPAG WHERE CODEMP=? AND CODFILIAL=? AND CODOS=?" ) ) {
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "VDORDSERVFORMPAG" ) );
			ps.setInt( 3, codOS );
			try ( ResultSet rs = ps.executeQuery() ) {
				rs.next();
				return rs.getInt( 1 );
			}
		}
	}

	public static void lancaMeioPagOS( Connection con, int codOS, int codFormaPag, int codItFormPag, BigDecimal valor ) throws SQLException {

		lanca( con, codOS, codFormaPag, codItFormPag, valor, null );
	}

	private static void lanca( Connection con, int codOS, int codFormaPag, int codItFormPag, BigDecimal valor, Integer numSolicTef ) throws SQLException {

		try ( PreparedStatement ps = con.prepareStatement( "INSERT INTO VDORDSERVFORMPAG (CODEMP, CODFILIAL, CODOS, CODITFORMPAG, "
				+ "CODEMPFP, CODFILIALFP, CODFORMAPAG, VLRACUM, NUMSOLICTEF) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)" ) ) {
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "VDORDSERVFORMPAG" ) );
			ps.setInt( 3, codOS );
			ps.setInt( 4, codItFormPag );
			ps.setInt( 5, Aplicativo.iCodEmp );
			ps.setInt( 6, ListaCampos.getMasterFilial( "FNFORMAPAG" ) );
			ps.setInt( 7, codFormaPag );
			ps.setBigDecimal( 8, valor );
			if ( numSolicTef == null ) {
				ps.setNull( 9, Types.INTEGER );
			} else {
				ps.setInt( 9, numSolicTef );
			}
			ps.executeUpdate();
		}
	}

	/**
	 * Lança a forma de pagamento com o valor (003-000, em centavos) e o número da solicitação
	 * (001-000) da resposta do TEF no arquivo arqResp. Só lança, e devolve true, se a transação foi
	 * aprovada (009-000 igual a 0). iTef é o TEF que quem chama também passa ao TEFDial.
	 */
	public static boolean lancaMeioPagTEFOS( int iTef, int codOS, int codFormaPag, int codItFormPag, String arqResp, Connection con, TEFDial tef ) throws SQLException {

		if ( !tef.getInfoCampo( arqResp, "009-000" ).equals( "0" ) ) {
			return false;
		}
		BigDecimal valor = new BigDecimal( tef.getInfoCampo( arqResp, "003-000" ) ).movePointLeft( 2 );
		lanca( con, codOS, codFormaPag, codItFormPag, valor, Integer.valueOf( tef.getInfoCampo( arqResp, "001-000" ) ) );
		return true;
	}

	public static void excluiMeioPagOS( Connection con, int codOS, int codFormaPag, int codItFormPag ) throws SQLException {

		executa( con, "VDORDSERVFORMPAG", "DELETE FROM VDORDSERVFORMPAG WHERE CODITFORMPAG=? AND CODFORMAPAG=? AND CODEMP=? AND CODFILIAL=? AND CODOS=?", codOS,
				codItFormPag, codFormaPag );
	}

	public static void excluiTodosMeiosPagOS( Connection con, int codOS ) throws SQLException {

		executa( con, "VDORDSERVFORMPAG", "DELETE FROM VDORDSERVFORMPAG WHERE CODEMP=? AND CODFILIAL=? AND CODOS=?", codOS );
	}

	/**
	 * Copia a OS e seus itens de conOrig para conDest (que podem ser a mesma conexão) como uma OS
	 * nova: o próximo código, de hoje, aberta, desbloqueada e sem financeiro. Devolve o código novo,
	 * ou 0 se a cópia falhar.
	 */
	public static int sincronizaOS( Connection conOrig, Connection conDest, int codOS ) {

		return FuncoesVendas.copiaDocumento( conDest, "a OS " + codOS, () -> {
			int codNovo = FuncoesVendas.proximoCodigo( conDest, "VDORDSERVICO", "CODOS" );
			Map<String, Object> troca = new HashMap<String, Object>();
			troca.put( "CODOS", codNovo );
			Map<String, Object> trocaCab = new HashMap<String, Object>( troca );
			trocaCab.put( "DTOS", Funcoes.dateToSQLDate( new Date() ) );
			trocaCab.put( "STATUSOS", "*" );
			trocaCab.put( "STATUSFIN", "A" );
			trocaCab.put( "BLOQOS", "N" );
			trocaCab.put( "DATAFECHAM", null );
			trocaCab.put( "DATAPAGTOFAT", null );
			Map<String, Object> chave = FuncoesVendas.chave( "VDORDSERVICO", "CODOS", codOS );
			FuncoesVendas.copiaLinhas( conOrig, conDest, "VDORDSERVICO", chave, trocaCab );
			FuncoesVendas.copiaLinhas( conOrig, conDest, "VDITORDSERVICO", chave, troca );
			return codNovo;
		} );
	}

	/**
	 * Gera uma venda (NFC-e: o tipo de movimento das preferências SGPREFERE4, com a série e o
	 * modelo dele) para cada OS do período e da faixa de códigos (0 ou nulo: faixa aberta) de
	 * cliente pessoa física que ainda não virou venda, só com os itens de produto (não serviço) e,
	 * com somenteNCM "S", de NCM válido; somenteFechada "S" pega só as OS fechadas ("OF") e
	 * somenteFechadaFin "S" só as fechadas financeiramente ("P"). Os itens entram por VDADICITEMSP
	 * (com a saída de estoque) e se ligam aos da OS em VDVENDAOS. Tudo numa só transação: um erro
	 * desfaz a migração inteira.
	 */
	public static void migrarOrdensServicoParaVendas( Connection con, Date dtIni, Date dtFim, Integer osIni, Integer osFim, String somenteNCM,
			String somenteFechada, String somenteFechadaFin ) throws SQLException {

		boolean autoCommit = con.getAutoCommit();
		con.setAutoCommit( false );
		try {
			migra( con, dtIni, dtFim, osIni == null ? 0 : osIni, osFim == null ? 0 : osFim, "S".equals( somenteNCM ), "S".equals( somenteFechada ),
					"S".equals( somenteFechadaFin ) );
			con.commit();
		} catch ( SQLException | RuntimeException e ) {
			con.rollback();
			throw e;
		} finally {
			con.setAutoCommit( autoCommit );
		}
	}

	private static void migra( Connection con, Date dtIni, Date dtFim, int osIni, int osFim, boolean bNCM, boolean bFechada, boolean bFechadaFin ) throws SQLException {

		int filialOS = ListaCampos.getMasterFilial( "VDORDSERVICO" );
		int filialVenda = ListaCampos.getMasterFilial( "VDVENDA" );
		List<Object[]> tms = FuncoesVendas.linhas( con, "SELECT P.CODEMPTM, P.CODFILIALTM, P.CODTIPOMOV, T.CODEMPSE, T.CODFILIALSE, T.SERIE, T.CODDOCFISC "
				+ "FROM SGPREFERE4 P JOIN EQTIPOMOV T ON T.CODEMP=P.CODEMPTM AND T.CODFILIAL=P.CODFILIALTM AND T.CODTIPOMOV=P.CODTIPOMOV "
				+ "WHERE P.CODEMP=? AND P.CODFILIAL=?", Aplicativo.iCodEmp, ListaCampos.getMasterFilial( "SGPREFERE4" ) );
		if ( tms.isEmpty() ) {
			throw new IllegalStateException( "O tipo de movimento da NFC-e não está nas preferências!" );
		}
		Object[] tm = tms.get( 0 );
		String serie = (String) tm[5];
		String codDocFisc = (String) tm[6];
		String produtos = "FROM VDITORDSERVICO IT JOIN EQPRODUTO P ON P.CODEMP=IT.CODEMPPD AND P.CODFILIAL=IT.CODFILIALPD AND P.CODPROD=IT.CODPROD "
				+ "AND P.TIPOPROD<>'S'" + ( bNCM ? " AND CHAR_LENGTH(TRIM(P.CODFISC))=8 AND TRIM(P.CODFISC) NOT IN ('00000000','99999999')" : "" );
		List<Object[]> ordens = FuncoesVendas.linhas( con, "SELECT OS.CODOS, OS.CODEMPCL, OS.CODFILIALCL, OS.CODCLI, OS.CODEMPVD, OS.CODFILIALVD, "
				+ "OS.CODVEND, OS.CODEMPPG, OS.CODFILIALPG, OS.CODPLANOPAG FROM VDORDSERVICO OS "
				+ "JOIN VDCLIENTE CLI ON CLI.CODEMP=OS.CODEMPCL AND CLI.CODFILIAL=OS.CODFILIALCL AND CLI.CODCLI=OS.CODCLI "
				+ "WHERE OS.CODEMP=? AND OS.CODFILIAL=? AND OS.DTOS BETWEEN ? AND ? AND OS.CODOS BETWEEN ? AND ? AND CLI.PESSOACLI='F' "
				+ ( bFechada ? "AND OS.STATUSOS='OF' " : "" ) + ( bFechadaFin ? "AND OS.STATUSFIN='P' " : "" )
				+ "AND NOT EXISTS (SELECT 1 FROM VDVENDAOS VO WHERE VO.CODEMPOS=OS.CODEMP AND VO.CODFILIALOS=OS.CODFILIAL AND VO.CODOS=OS.CODOS) "
				+ "AND EXISTS (SELECT 1 " + produtos + " WHERE IT.CODEMP=OS.CODEMP AND IT.CODFILIAL=OS.CODFILIAL AND IT.CODOS=OS.CODOS) ORDER BY OS.CODOS",
				Aplicativo.iCodEmp, filialOS, Funcoes.dateToSQLDate( dtIni ), Funcoes.dateToSQLDate( dtFim ), osIni > 0 ? osIni : Integer.MIN_VALUE,
				osFim > 0 ? osFim : Integer.MAX_VALUE );
		try ( PreparedStatement psVenda = con.prepareStatement( "INSERT INTO VDVENDA (CODEMP, CODFILIAL, TIPOVENDA, CODVENDA, CODEMPCL, CODFILIALCL, CODCLI, "
				+ "CODEMPVD, CODFILIALVD, CODVEND, CODEMPPG, CODFILIALPG, CODPLANOPAG, CODEMPTM, CODFILIALTM, CODTIPOMOV, CODEMPSE, CODFILIALSE, SERIE, "
				+ "CODDOCFISC, DOCVENDA, DTEMITVENDA, HREMITVENDA, DTSAIDAVENDA, HRSAIDAVENDA, STATUSVENDA, BLOQVENDA, CODSITDOC, EMMANUT, VLRPRODVENDA, "
				+ "VLRDESCITVENDA, VLRDESCVENDA, VLRVENDA, VLRLIQVENDA) VALUES (?, ?, 'V', ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, "
				+ "CURRENT_DATE, CURRENT_TIME, CURRENT_DATE, CURRENT_TIME, 'V1', 'N', '00', 'N', 0, 0, 0, 0, 0)" );
				PreparedStatement psItem = con.prepareStatement( "SELECT CODITVENDA FROM VDADICITEMSP(?, ?, 'V', ?, ?, ?, ?, ?, ?, NULL)" );
				PreparedStatement psLiga = con.prepareStatement( "INSERT INTO VDVENDAOS (CODEMP, CODFILIAL, TIPOVENDA, CODVENDA, CODITVENDA, CODEMPOS, "
						+ "CODFILIALOS, CODOS, CODITOS) VALUES (?, ?, 'V', ?, ?, ?, ?, ?, ?)" ) ) {
			for ( Object[] os : ordens ) {
				int codVenda = FuncoesVendas.getUltimoCodVenda( con ) + 1;
				int doc = Funcoes.getUltDoctoSerie( con, codDocFisc, serie ) + 1;
				Funcoes.gravaUltDoctoSerie( con, codDocFisc, serie, doc );
				FuncoesVendas.parametros( psVenda, 1, Aplicativo.iCodEmp, filialVenda, codVenda );
				FuncoesVendas.parametros( psVenda, 4, Arrays.copyOfRange( os, 1, os.length ) );
				FuncoesVendas.parametros( psVenda, 13, tm );
				psVenda.setInt( 20, doc );
				psVenda.executeUpdate();
				for ( Object[] item : FuncoesVendas.linhas( con, "SELECT IT.CODITOS, IT.CODFILIALPD, IT.CODPROD, IT.QTDITOS, IT.PRECOITOS, IT.VLRDESCITOS "
						+ produtos + " WHERE IT.CODEMP=? AND IT.CODFILIAL=? AND IT.CODOS=? ORDER BY IT.CODITOS", Aplicativo.iCodEmp, filialOS, os[0] ) ) {
					FuncoesVendas.parametros( psItem, 1, Aplicativo.iCodEmp, filialVenda, codVenda, item[1], item[2], item[3], item[4], item[5] );
					int codItVenda;
					try ( ResultSet rs = psItem.executeQuery() ) {
						rs.next();
						codItVenda = rs.getInt( 1 );
					}
					FuncoesVendas.parametros( psLiga, 1, Aplicativo.iCodEmp, filialVenda, codVenda, codItVenda, Aplicativo.iCodEmp, filialOS, os[0], item[0] );
					psLiga.executeUpdate();
				}
			}
		}
	}
}
