package erp.funcoes;

import erp.telas.Aplicativo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.freedom.componentes.ListaCampos;

/**
 * Funções sobre as vendas (VDVENDA e VDITVENDA). Os membros que só recebem o código tratam
 * vendas do tipo "V", as únicas que as telas que os chamam carregam. Os membros sem modificador
 * de acesso servem também às outras classes de funções de documentos (chaves, cópia de linhas,
 * impostos e totais dos itens).
 */
public class FuncoesVendas {

	/**
	 * Used by members that receive only the code.
	 */
	private static final String TIPOVENDA = "V";

	/**
	 * prepara binds the key after the other values, so an sql ending in this clause must put all
	 * its other placeholders before it.
	 */
	private static final String WHERE_VENDA = " WHERE CODEMP=? AND CODFILIAL=? AND TIPOVENDA=? AND CODVENDA=?";

	/**
	 * The caller closes the statement. The filial is always VDVENDA's, also for VDITVENDA, and the
	 * key fills the last four parameters.
	 */
	private static PreparedStatement prepara( Connection con, String sql, String tipoVenda, int codVenda, Object... valores ) throws SQLException {

		PreparedStatement ps = con.prepareStatement( sql );
		int i = 1;
		for ( Object valor : valores ) {
			ps.setObject( i++, valor );
		}
		ps.setInt( i++, Aplicativo.iCodEmp );
		ps.setInt( i++, ListaCampos.getMasterFilial( "VDVENDA" ) );
		ps.setString( i++, tipoVenda );
		ps.setInt( i, codVenda );
		return ps;
	}

	/** UPDATE tabela SET ... + WHERE_VENDA, com os valores antes da chave. */
	private static void atualiza( Connection con, String sql, String tipoVenda, int codVenda, Object... valores ) throws SQLException {

		try ( PreparedStatement ps = prepara( con, sql + WHERE_VENDA, tipoVenda, codVenda, valores ) ) {
			ps.executeUpdate();
		}
	}

	/**
	 * Returns null both when the venda does not exist and when the column is null.
	 */
	private static Object consulta( Connection con, String sql, String tipoVenda, int codVenda ) throws SQLException {

		try ( PreparedStatement ps = prepara( con, sql + WHERE_VENDA, tipoVenda, codVenda ); ResultSet rs = ps.executeQuery() ) {
			return rs.next() ? rs.getObject( 1 ) : null;
		}
	}

	private static void erro( Connection con, String msg, Exception e ) {

		Funcoes.mensagemErro( null, msg + "\n" + e.getMessage(), true, con, e );
	}

	public static void alteraEmManut( Connection con, String tipoVenda, int codVenda, String emManut ) {

		try {
			atualiza( con, "UPDATE VDVENDA SET EMMANUT=?", tipoVenda, codVenda, emManut );
		} catch ( SQLException e ) {
			erro( con, "Erro ao alterar a manutenção da venda " + codVenda + "!", e );
		}
	}

	public static void alteraEmManutItens( Connection con, String tipoVenda, int codVenda, String emManut ) {

		try {
			atualiza( con, "UPDATE VDITVENDA SET EMMANUT=?", tipoVenda, codVenda, emManut );
		} catch ( SQLException e ) {
			erro( con, "Erro ao alterar a manutenção dos itens da venda " + codVenda + "!", e );
		}
	}

	/** Bloqueia ("S") ou desbloqueia ("N") a venda. */
	public static void bloqueioVenda( Connection con, String bloqueio, int codVenda ) throws SQLException {

		atualiza( con, "UPDATE VDVENDA SET BLOQVENDA=?", TIPOVENDA, codVenda, bloqueio );
	}

	/**
	 * Marca a venda como cancelada: o status passa a "C" seguido da primeira letra do status que
	 * ela tinha (sStatus), "V2" dá "CV".
	 */
	public static void cancelarVenda( Connection con, String tipoVenda, int codVenda, String sStatus ) throws SQLException {

		// Null or blank sStatus gives just "C".
		String status = "C" + ( sStatus == null || sStatus.trim().equals( "" ) ? "" : sStatus.trim().substring( 0, 1 ) );
		atualiza( con, "UPDATE VDVENDA SET STATUSVENDA=?", tipoVenda, codVenda, status );
	}

	public static void setCodSitDoc( Connection con, int codVenda, String codSitDoc ) throws SQLException {

		atualiza( con, "UPDATE VDVENDA SET CODSITDOC=?", TIPOVENDA, codVenda, codSitDoc );
	}

	public static void setStatusVenda( Connection con, int codVenda, String status ) throws SQLException {

		atualiza( con, "UPDATE VDVENDA SET STATUSVENDA=?", TIPOVENDA, codVenda, status );
	}

	public static void setChaveNFe( Connection con, int codVenda, String chave ) throws SQLException {

		// A null chave throws NullPointerException before the update; protocolo and recibo below
		// behave the same.
		atualiza( con, "UPDATE VDVENDA SET CHAVENFECTE=?", TIPOVENDA, codVenda, chave.trim() );
	}

	public static void setNumProtNFe( Connection con, int codVenda, String protocolo ) throws SQLException {

		atualiza( con, "UPDATE VDVENDA SET NPROTNFE=?", TIPOVENDA, codVenda, protocolo.trim() );
	}

	public static void setReciboEnv( Connection con, int codVenda, String recibo ) throws SQLException {

		atualiza( con, "UPDATE VDVENDA SET RECIBOENVNFE=?", TIPOVENDA, codVenda, recibo.trim() );
	}

	/**
	 * Grava data e hora de emissão e de saída, vindas das telas como "dd/mm/aaaa" e "hh:mm" ou
	 * "hh:mm:ss"; um texto vazio grava nulo.
	 */
	public static void setDataHora( Connection con, int codVenda, String dtEmit, String hrEmit, String dtSaida, String hrSaida ) throws SQLException {

		atualiza( con, "UPDATE VDVENDA SET DTEMITVENDA=?, HREMITVENDA=?, DTSAIDAVENDA=?, HRSAIDAVENDA=?", TIPOVENDA, codVenda,
				data( dtEmit ), hora( hrEmit ), data( dtSaida ), hora( hrSaida ) );
	}

	private static java.sql.Date data( String data ) {

		return data == null || data.trim().equals( "" ) ? null : Funcoes.strDateToSqlDate( data );
	}

	private static Time hora( String hora ) {

		if ( hora == null || hora.trim().equals( "" ) ) {
			return null;
		}
		hora = hora.trim();
		// "14:30" becomes 14:30:00. Any text not in hh:mm:ss form after that makes Time.valueOf
		// throw IllegalArgumentException.
		return Time.valueOf( hora.length() == 5 ? hora + ":00" : hora );
	}

	public static String getChaveVenda( Connection con, Integer codVenda ) throws SQLException {

		return (String) consulta( con, "SELECT CHAVENFECTE FROM VDVENDA", TIPOVENDA, codVenda );
	}

	public static String getReciboEnv( Connection con, Integer codVenda ) throws SQLException {

		return (String) consulta( con, "SELECT RECIBOENVNFE FROM VDVENDA", TIPOVENDA, codVenda );
	}

	/** Número do documento fiscal da venda, ou 0. */
	public static int getDocVenda( Connection con, Integer codVenda ) {

		try {
			Object doc = consulta( con, "SELECT DOCVENDA FROM VDVENDA", TIPOVENDA, codVenda );
			return doc == null ? 0 : ( (Number) doc ).intValue();
		} catch ( SQLException e ) {
			erro( con, "Erro ao buscar o documento da venda " + codVenda + "!", e );
			return 0;
		}
	}

	/** Código da venda com este modelo, série e número de documento, ou null. */
	public static Integer getCodVenda( Connection con, String codDocFisc, String serie, Integer docVenda ) throws SQLException {

		try ( PreparedStatement ps = con.prepareStatement( "SELECT FIRST 1 CODVENDA FROM VDVENDA WHERE CODEMP=? AND CODFILIAL=? AND TIPOVENDA=? "
				+ "AND CODDOCFISC=? AND SERIE=? AND DOCVENDA=? ORDER BY CODVENDA DESC" ) ) {
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "VDVENDA" ) );
			ps.setString( 3, TIPOVENDA );
			ps.setString( 4, codDocFisc );
			ps.setString( 5, serie );
			ps.setInt( 6, docVenda );
			try ( ResultSet rs = ps.executeQuery() ) {
				return rs.next() ? Integer.valueOf( rs.getInt( 1 ) ) : null;
			}
		}
	}

	/** O maior código de venda da filial (0 sem vendas). */
	public static int getUltimoCodVenda( Connection con ) throws SQLException {

		// proximoCodigo is max+1, so with no vendas this gives 0.
		return proximoCodigo( con, "VDVENDA", "CODVENDA" ) - 1;
	}

	/** O próximo número de item da venda: 1 quando ela não tem itens. */
	public static int getProxCodItem( Connection con, Integer codVenda, String tipoVenda ) throws SQLException {

		// An aggregate always yields one row, so the cast never sees null.
		return ( (Number) consulta( con, "SELECT COALESCE(MAX(CODITVENDA),0)+1 FROM VDITVENDA", tipoVenda, codVenda ) ).intValue();
	}

	public static BigDecimal getQtdItVenda( Connection con, int codVenda, String tipoVenda, int codItVenda ) throws SQLException {

		try ( PreparedStatement ps = prepara( con, "SELECT QTDITVENDA FROM VDITVENDA" + WHERE_VENDA + " AND CODITVENDA=?", tipoVenda, codVenda ) ) {
			// The item placeholder follows the four of WHERE_VENDA, so it is parameter 5.
			ps.setInt( 5, codItVenda );
			try ( ResultSet rs = ps.executeQuery() ) {
				// A missing item or a null quantity gives ZERO.
				return rs.next() && rs.getBigDecimal( 1 ) != null ? rs.getBigDecimal( 1 ) : BigDecimal.ZERO;
			}
		}
	}

	/**
	 * Exclui a venda e seus itens. Antes, venda e itens recebem EMMANUT=emManut, como a exclusão
	 * de vendas faz com "S".
	 */
	public static void excluirVenda( Connection con, String tipoVenda, Integer codVenda, String emManut ) throws SQLException {

		// EMMANUT is written on both venda and items before any delete. The items are deleted
		// before the venda.
		atualiza( con, "UPDATE VDVENDA SET EMMANUT=?", tipoVenda, codVenda, emManut );
		atualiza( con, "UPDATE VDITVENDA SET EMMANUT=?", tipoVenda, codVenda, emManut );
		atualiza( con, "DELETE FROM VDITVENDA", tipoVenda, codVenda );
		atualiza( con, "DELETE FROM VDVENDA", tipoVenda, codVenda );
	}

	/**
	 * Copia para a venda codVenda (já gravada) os itens das vendas do filtro, um trecho de SQL
	 * sobre VDITVENDA IT como " AND IT.CODVENDA IN ( 10, 12 ) ". Os itens são renumerados a partir
	 * do próximo item da venda, na ordem de venda e item, e os totais da venda refeitos. Usa a
	 * conexão do aplicativo.
	 */
	public static void inserirItensVendas( String tipoVenda, int codVenda, String filtro ) throws SQLException {

		Connection con = Aplicativo.con;
		// filtro is appended verbatim and must start with " AND ". An empty filtro takes every
		// item of that tipo in the filial, including codVenda's own.
		List<Object[]> chaves = linhas( con, "SELECT IT.CODVENDA, IT.CODITVENDA FROM VDITVENDA IT WHERE IT.CODEMP=? AND IT.CODFILIAL=? AND IT.TIPOVENDA=? "
				+ filtro + " ORDER BY IT.CODVENDA, IT.CODITVENDA", Aplicativo.iCodEmp, ListaCampos.getMasterFilial( "VDITVENDA" ), tipoVenda );
		// The next item number is read once and then incremented locally, giving consecutive
		// numbers in the ORDER BY sequence.
		int codItVenda = getProxCodItem( con, codVenda, tipoVenda );
		for ( Object[] chave : chaves ) {
			Map<String, Object> troca = new HashMap<String, Object>();
			troca.put( "CODVENDA", codVenda );
			troca.put( "CODITVENDA", codItVenda++ );
			copiaLinhas( con, con, "VDITVENDA", chaveVenda( tipoVenda, (Integer) chave[0], (Integer) chave[1] ), troca );
		}
		// Totals are refreshed once, after all items are in.
		atualizaTotais( con, tipoVenda, codVenda );
	}

	/**
	 * Key in the order CODEMP, CODFILIAL, TIPOVENDA, CODVENDA, then CODITVENDA when given. The
	 * VDVENDA filial is used for the items as well.
	 */
	private static Map<String, Object> chaveVenda( String tipoVenda, int codVenda, Integer codItVenda ) {

		Map<String, Object> chave = chave( "VDVENDA", "TIPOVENDA", tipoVenda, "CODVENDA", codVenda );
		if ( codItVenda != null ) {
			chave.put( "CODITVENDA", codItVenda );
		}
		return chave;
	}

	/**
	 * Copia a venda e seus itens de conOrig para conDest (que podem ser a mesma conexão), numa só
	 * transação de conDest, e devolve o código da venda no destino (0 se a cópia falhar).
	 * bMesmoCodigo: grava com o mesmo código e os mesmos dados, para levar a venda a outro banco;
	 * sem ele a cópia é uma venda nova: o próximo código, o próximo número da série, datas de hoje,
	 * status "V1", desbloqueada e sem os dados de NF-e da original.
	 * bEmManut: venda e itens entram com EMMANUT="S", para que o banco não recalcule os valores
	 * copiados; quem chama tira da manutenção depois.
	 */
	public static int sincronizaVenda( Connection conOrig, Connection conDest, String tipoVenda, int codVenda, boolean bMesmoCodigo, boolean bEmManut ) {

		return copiaDocumento( conDest, "a venda " + codVenda, () -> {
			// With bMesmoCodigo, a code that already exists in conDest makes the insert fail; the
			// copy is undone and 0 is returned.
			int codNovo = bMesmoCodigo ? codVenda : getUltimoCodVenda( conDest ) + 1;
			Map<String, Object> troca = new HashMap<String, Object>();
			troca.put( "CODVENDA", codNovo );
			if ( bEmManut ) {
				troca.put( "EMMANUT", "S" );
			}
			// Items get only the code and EMMANUT. Numbering, dates, status and NF-e data go to
			// the header alone.
			Map<String, Object> trocaCab = new HashMap<String, Object>( troca );
			if ( !bMesmoCodigo ) {
				// Reads from conOrig but writes the série counter in conDest inside the copy's
				// transaction, so a failed copy also undoes the number.
				novoDocumento( conOrig, conDest, tipoVenda, codVenda, trocaCab );
			}
			copiaLinhas( conOrig, conDest, "VDVENDA", chaveVenda( tipoVenda, codVenda, null ), trocaCab );
			copiaLinhas( conOrig, conDest, "VDITVENDA", chaveVenda( tipoVenda, codVenda, null ), troca );
			return codNovo;
		} );
	}

	/** Os dados que a cópia de uma venda não leva: número (o próximo da série no destino), datas, status e NF-e. */
	private static void novoDocumento( Connection conOrig, Connection conDest, String tipoVenda, int codVenda, Map<String, Object> troca ) throws SQLException {

		String codDocFisc;
		String serie;
		try ( PreparedStatement ps = prepara( conOrig, "SELECT CODDOCFISC, SERIE FROM VDVENDA" + WHERE_VENDA, tipoVenda, codVenda ); ResultSet rs = ps.executeQuery() ) {
			rs.next();
			codDocFisc = rs.getString( 1 );
			serie = rs.getString( 2 );
		}
		// With no série, DOCVENDA keeps the original's number.
		if ( serie != null ) {
			int doc = Funcoes.getUltDoctoSerie( conDest, codDocFisc, serie ) + 1;
			Funcoes.gravaUltDoctoSerie( conDest, codDocFisc, serie, doc );
			troca.put( "DOCVENDA", doc );
		}
		Date agora = new Date();
		troca.put( "DTEMITVENDA", Funcoes.dateToSQLDate( agora ) );
		troca.put( "DTSAIDAVENDA", Funcoes.dateToSQLDate( agora ) );
		troca.put( "HREMITVENDA", Funcoes.dateToSQLTime( agora ) );
		troca.put( "HRSAIDAVENDA", Funcoes.dateToSQLTime( agora ) );
		troca.put( "STATUSVENDA", "V1" );
		troca.put( "BLOQVENDA", "N" );
		troca.put( "CODSITDOC", "00" );
		troca.put( "STATUSNFE", "" );
		troca.put( "CHAVENFECTE", null );
		troca.put( "CHAVENFECTEBK", null );
		troca.put( "NPROTNFE", null );
		troca.put( "RECIBOENVNFE", null );
	}

	/** Totais de produtos, descontos e líquido da venda, somados dos itens (VDATUTOTVENDASP). */
	public static void corrigirVlrTotVenda( Connection con, int codVenda ) throws SQLException {

		atualizaTotais( con, TIPOVENDA, codVenda );
	}

	private static void atualizaTotais( Connection con, String tipoVenda, int codVenda ) throws SQLException {

		try ( PreparedStatement ps = prepara( con, "EXECUTE PROCEDURE VDATUTOTVENDASP(?, ?, ?, ?)", tipoVenda, codVenda ) ) {
			ps.execute();
		}
	}

	/** Base e valor do ICMS da venda, somados dos itens. */
	public static void corrigirVlrTotICMSVenda( Connection con, int codVenda ) throws SQLException {

		somaItens( con, "VDVENDA", "VDITVENDA", chaveVenda( TIPOVENDA, codVenda, null ), "VLRBASEICMSVENDA", "VLRBASEICMSITVENDA", "VLRICMSVENDA",
				"VLRICMSITVENDA" );
	}

	/** PIS e COFINS da venda, somados dos itens. */
	public static void corrigirVlrTotPISCOFINSVenda( Connection con, int codVenda ) throws SQLException {

		somaItens( con, "VDVENDA", "VDITVENDA", chaveVenda( TIPOVENDA, codVenda, null ), "VLRPISVENDA", "VLRPISITVENDA", "VLRCOFINSVENDA", "VLRCOFINSITVENDA" );
	}

	/** IBS, CBS e IS da venda, somados dos itens. */
	public static void corrigirVlrTotIBSCBSIS( Connection con, int codVenda ) throws SQLException {

		somaItens( con, "VDVENDA", "VDITVENDA", chaveVenda( TIPOVENDA, codVenda, null ), "VLRIBSVENDA", "VLRIBSITVENDA", "VLRCBSVENDA", "VLRCBSITVENDA",
				"VLRISVENDA", "VLRISITVENDA" );
	}

	/**
	 * Recalcula ICMS e IPI dos itens pela classificação fiscal de cada produto (LFBUSCAFISCALSP),
	 * sobre o valor líquido do item, e depois os totais da venda.
	 */
	public static void recalcularTributos( Connection con, int codVenda ) throws SQLException {

		Map<String, Object> chave = chaveVenda( TIPOVENDA, codVenda, null );
		List<Object[]> venda = linhas( con, "SELECT CODEMPCL, CODFILIALCL, CODCLI, CODEMPTM, CODFILIALTM, CODTIPOMOV FROM VDVENDA" + where( chave ),
				chave.values().toArray() );
		if ( venda.isEmpty() ) {
			return;
		}
		Object[] cliForTM = venda.get( 0 );
		recalculaItens( con, "VDITVENDA", chave, "CODITVENDA", "COALESCE(VLRLIQITVENDA,0)", false, cliForTM, "PERCICMSITVENDA", "VLRBASEICMSITVENDA",
				"VLRICMSITVENDA", "PERCIPIITVENDA", "VLRBASEIPIITVENDA", "VLRIPIITVENDA" );
		somaItens( con, "VDVENDA", "VDITVENDA", chave, "VLRBASEICMSVENDA", "VLRBASEICMSITVENDA", "VLRICMSVENDA", "VLRICMSITVENDA", "VLRBASEIPIVENDA",
				"VLRBASEIPIITVENDA", "VLRIPIVENDA", "VLRIPIITVENDA" );
		corrigirVlrTotVenda( con, codVenda );
	}

	/**
	 * Recalcula IBS, CBS e IS dos itens pelas alíquotas da classificação fiscal de cada produto,
	 * sobre o valor líquido do item, e os totais deles na venda.
	 */
	public static void recalcularReformaTributaria( Connection con, int codVenda ) {

		try {
			Map<String, Object> chave = chaveVenda( TIPOVENDA, codVenda, null );
			recalculaItens( con, "VDITVENDA", chave, "CODITVENDA", "COALESCE(VLRLIQITVENDA,0)", true, null, "PERCIBSITVENDA", "VLRIBSITVENDA",
					"PERCCBSITVENDA", "VLRCBSITVENDA", "PERCISITVENDA", "VLRISITVENDA" );
			corrigirVlrTotIBSCBSIS( con, codVenda );
		} catch ( SQLException e ) {
			erro( con, "Erro ao recalcular IBS, CBS e IS da venda " + codVenda + "!", e );
		}
	}

	/**
	 * Recalcula os impostos dos itens de um documento pelas alíquotas da classificação fiscal de
	 * cada produto: ICMS, com a redução de base, e IPI (LFBUSCAFISCALSP, com cliente ou fornecedor
	 * e tipo de movimento em cliForTM), gravados nas colunas % ICMS, base ICMS, ICMS, % IPI, base
	 * IPI e IPI do item, ou, com bReforma, IBS, CBS e IS, nas colunas % IBS, IBS, % CBS, CBS, % IS e
	 * IS. base é a expressão SQL do valor tributável do item.
	 */
	static void recalculaItens( Connection con, String tabela, Map<String, Object> chave, String colItem, String base, boolean bReforma, Object[] cliForTM,
			String... colunas ) throws SQLException {

		String where = where( chave );
		List<Object[]> itens = linhas( con, "SELECT " + colItem + ", CODEMPPD, CODFILIALPD, CODPROD, " + base + " FROM " + tabela + where,
				chave.values().toArray() );
		// LFBUSCAFISCALSP receives the SGFILIAL filial, the product key and the six values of
		// cliForTM. The reform query uses only the product key, so cliForTM may be null.
		String aliquotas = !bReforma ? "SELECT FIRST 1 ALIQFISC, REDFISC, ALIQIPIFISC FROM LFBUSCAFISCALSP(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"
				: "SELECT F.ALIQIBSFISC, F.ALIQCBSFISC, F.ALIQISFISC FROM EQPRODUTO P JOIN LFCLFISCAL F ON F.CODEMP=P.CODEMP AND F.CODFILIAL=P.CODFILIAL "
						+ "AND F.CODFISC=P.CODFISC WHERE P.CODEMP=? AND P.CODFILIAL=? AND P.CODPROD=?";
		try ( PreparedStatement psItem = con.prepareStatement( "UPDATE " + tabela + " SET " + String.join( "=?, ", colunas ) + "=?" + where + " AND " + colItem
				+ "=?" ) ) {
			for ( Object[] item : itens ) {
				List<Object[]> aliq = bReforma ? linhas( con, aliquotas, item[1], item[2], item[3] )
						: linhas( con, aliquotas, ListaCampos.getMasterFilial( "SGFILIAL" ), item[1], item[2], item[3], cliForTM[0], cliForTM[1], cliForTM[2],
								cliForTM[3], cliForTM[4], cliForTM[5] );
				BigDecimal[] aliquota = new BigDecimal[3];
				for ( int i = 0; i < aliquota.length; i++ ) {
					// A product without classification, or a null rate, counts as 0.
					aliquota[i] = aliq.isEmpty() || aliq.get( 0 )[i] == null ? BigDecimal.ZERO : (BigDecimal) aliq.get( 0 )[i];
				}
				BigDecimal valor = (BigDecimal) item[4];
				Object[] valores;
				if ( !bReforma ) {
					// REDFISC is the percentage cut from the base: valor 200 with 20 of reduction
					// gives base 160, and ICMS at 18 gives 28.80. IPI is taken on the full valor.
					BigDecimal baseICMS = percentual( valor, BigDecimal.valueOf( 100 ).subtract( aliquota[1] ) );
					valores = new Object[] { aliquota[0], baseICMS, percentual( baseICMS, aliquota[0] ), aliquota[2], valor, percentual( valor, aliquota[2] ) };
				} else {
					valores = new Object[] { aliquota[0], percentual( valor, aliquota[0] ), aliquota[1], percentual( valor, aliquota[1] ), aliquota[2],
							percentual( valor, aliquota[2] ) };
				}
				// Parameter layout: the six column values, then the key, then the item code.
				parametros( psItem, 1, valores );
				parametros( psItem, valores.length + 1, chave.values().toArray() );
				psItem.setObject( valores.length + chave.size() + 1, item[0] );
				psItem.executeUpdate();
			}
		}
	}

	/** percentual % de valor, em centavos. */
	private static BigDecimal percentual( BigDecimal valor, BigDecimal percentual ) {

		// 123.45 at 18 gives 22.221, rounded half up to 22.22.
		return valor.multiply( percentual ).divide( BigDecimal.valueOf( 100 ), 2, RoundingMode.HALF_UP );
	}

	/**
	 * Grava em cada coluna do documento a soma da coluna do item que a segue em pares ("VLRICMSVENDA",
	 * "VLRICMSITVENDA", ...).
	 */
	static void somaItens( Connection con, String tabela, String tabelaItens, Map<String, Object> chave, String... pares ) throws SQLException {

		// liga correlates each item to the document on every key column, so those columns must
		// exist in both tables. A document with no items gets 0 through COALESCE.
		StringBuilder liga = new StringBuilder();
		for ( String coluna : chave.keySet() ) {
			liga.append( liga.length() == 0 ? " WHERE " : " AND " ).append( "I." ).append( coluna ).append( "=D." ).append( coluna );
		}
		StringBuilder sql = new StringBuilder( "UPDATE " + tabela + " D SET " );
		for ( int i = 0; i < pares.length; i += 2 ) {
			sql.append( i == 0 ? "" : ", " ).append( pares[i] ).append( "=(SELECT COALESCE(SUM(I." ).append( pares[i + 1] ).append( "),0) FROM " )
					.append( tabelaItens ).append( " I" ).append( liga ).append( ")" );
		}
		// Only the document's WHERE gets the "D." prefix; liga already carries its own aliases.
		try ( PreparedStatement ps = con.prepareStatement( sql + where( chave ).replace( " WHERE ", " WHERE D." ).replace( " AND ", " AND D." ) ) ) {
			parametros( ps, 1, chave.values().toArray() );
			ps.executeUpdate();
		}
	}

	/** " WHERE COL1=? AND COL2=? ..." das colunas da chave. */
	static String where( Map<String, Object> chave ) {

		StringBuilder where = new StringBuilder();
		for ( String coluna : chave.keySet() ) {
			where.append( where.length() == 0 ? " WHERE " : " AND " ).append( coluna ).append( "=?" );
		}
		return where.toString();
	}

	/** Liga os valores aos parâmetros a partir do índice inicio. */
	static void parametros( PreparedStatement ps, int inicio, Object... valores ) throws SQLException {

		for ( int i = 0; i < valores.length; i++ ) {
			ps.setObject( inicio + i, valores[i] );
		}
	}

	/** As linhas da consulta, cada uma com os valores das colunas. */
	static List<Object[]> linhas( Connection con, String sql, Object... valores ) throws SQLException {

		List<Object[]> linhas = new ArrayList<Object[]>();
		try ( PreparedStatement ps = con.prepareStatement( sql ) ) {
			parametros( ps, 1, valores );
			try ( ResultSet rs = ps.executeQuery() ) {
				int colunas = rs.getMetaData().getColumnCount();
				while ( rs.next() ) {
					Object[] linha = new Object[colunas];
					for ( int i = 0; i < colunas; i++ ) {
						linha[i] = rs.getObject( i + 1 );
					}
					linhas.add( linha );
				}
			}
		}
		return linhas;
	}

	/** A cópia de um documento: grava em conDest e devolve o código do documento novo. */
	interface Copia {

		int copia() throws SQLException;
	}

	/** Roda a cópia numa só transação de conDest; se ela falhar, desfaz, mostra o erro e devolve 0. */
	static int copiaDocumento( Connection conDest, String documento, Copia copia ) {

		// Starts true so finally still restores a value if getAutoCommit itself fails.
		boolean autoCommit = true;
		try {
			autoCommit = conDest.getAutoCommit();
			conDest.setAutoCommit( false );
			int codNovo = copia.copia();
			conDest.commit();
			return codNovo;
		} catch ( Exception e ) {
			try {
				// A rollback failure is ignored, so the message shows the error that stopped the
				// copy.
				conDest.rollback();
			} catch ( SQLException er ) {
			}
			erro( conDest, "Erro ao copiar " + documento + "!", e );
			return 0;
		} finally {
			try {
				conDest.setAutoCommit( autoCommit );
			} catch ( SQLException e ) {
			}
		}
	}

	/** O maior valor de coluna na tabela, na empresa e filial, mais um. */
	static int proximoCodigo( Connection con, String tabela, String coluna ) throws SQLException {

		// The filial is taken for tabela. An empty table gives 1; a maximum of 41 gives 42.
		try ( PreparedStatement ps = con.prepareStatement( "SELECT COALESCE(MAX(" + coluna + "),0)+1 FROM " + tabela + " WHERE CODEMP=? AND CODFILIAL=?" ) ) {
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( tabela ) );
			try ( ResultSet rs = ps.executeQuery() ) {
				rs.next();
				return rs.getInt( 1 );
			}
		}
	}

	/** CODEMP e CODFILIAL da tabela seguidos dos pares coluna, valor. */
	static Map<String, Object> chave( String tabela, Object... colunasValores ) {

		// LinkedHashMap keeps insertion order, so the placeholders from where() and
		// values().toArray() stay aligned.
		Map<String, Object> chave = new LinkedHashMap<String, Object>();
		chave.put( "CODEMP", Aplicativo.iCodEmp );
		chave.put( "CODFILIAL", ListaCampos.getMasterFilial( tabela ) );
		for ( int i = 0; i < colunasValores.length; i += 2 ) {
			chave.put( (String) colunasValores[i], colunasValores[i + 1] );
		}
		return chave;
	}

	/**
	 * Copia para conDest as linhas da tabela em conOrig cujas colunas valem o que chaves diz,
	 * trocando os valores das colunas de troca. As colunas calculadas ficam por conta do banco.
	 */
	static void copiaLinhas( Connection conOrig, Connection conDest, String tabela, Map<String, Object> chaves, Map<String, Object> troca ) throws SQLException {

		List<String> colunas = new ArrayList<String>();
		// Columns come from conDest's catalog in field order, without COMPUTED BY columns, which
		// cannot be inserted. tabela must match RDB$RELATION_NAME, upper case for unquoted names.
		// A column that the destination has but the origin lacks makes the SELECT below fail.
		try ( PreparedStatement ps = conDest.prepareStatement( "SELECT TRIM(RF.RDB$FIELD_NAME) FROM RDB$RELATION_FIELDS RF "
				+ "JOIN RDB$FIELDS F ON F.RDB$FIELD_NAME=RF.RDB$FIELD_SOURCE "
				+ "WHERE RF.RDB$RELATION_NAME=? AND F.RDB$COMPUTED_BLR IS NULL ORDER BY RF.RDB$FIELD_POSITION" ) ) {
			ps.setString( 1, tabela );
			try ( ResultSet rs = ps.executeQuery() ) {
				while ( rs.next() ) {
					colunas.add( rs.getString( 1 ) );
				}
			}
		}
		String lista = String.join( ", ", colunas );
		List<Object[]> linhas = new ArrayList<Object[]>();
		// All rows are read before any insert, so copying within one connection and table does not
		// pick up its own new rows.
		try ( PreparedStatement ps = conOrig.prepareStatement( "SELECT " + lista + " FROM " + tabela + where( chaves ) ) ) {
			parametros( ps, 1, chaves.values().toArray() );
			try ( ResultSet rs = ps.executeQuery() ) {
				while ( rs.next() ) {
					Object[] linha = new Object[colunas.size()];
					for ( int c = 0; c < linha.length; c++ ) {
						String coluna = colunas.get( c );
						// containsKey, not a null check, decides, so a null in troca writes NULL.
						linha[c] = troca.containsKey( coluna ) ? troca.get( coluna ) : rs.getObject( c + 1 );
					}
					linhas.add( linha );
				}
			}
		}
		// An unknown table leaves colunas empty, and repeat(-1) throws IllegalArgumentException.
		String marcas = "?" + ", ?".repeat( colunas.size() - 1 );
		try ( PreparedStatement ps = conDest.prepareStatement( "INSERT INTO " + tabela + " (" + lista + ") VALUES (" + marcas + ")" ) ) {
			// With no rows matching, nothing is inserted and no error is raised.
			for ( Object[] linha : linhas ) {
				parametros( ps, 1, linha );
				ps.executeUpdate();
			}
		}
	}
}
