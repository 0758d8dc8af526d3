package erp.funcoes;

import erp.telas.Aplicativo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.freedom.componentes.ListaCampos;

/**
 * Funções sobre o cadastro de produtos (EQPRODUTO) e o que se liga a ele.
 */
public class FuncoesProdutos {

	/**
	 * The caller closes the statement; every caller here uses try-with-resources. Values are bound
	 * in order from parameter 1.
	 */
	private static PreparedStatement prepara( Connection con, String sql, Object... valores ) throws SQLException {

		PreparedStatement ps = con.prepareStatement( sql );
		for ( int i = 0; i < valores.length; i++ ) {
			ps.setObject( i + 1, valores[i] );
		}
		return ps;
	}

	/** A primeira coluna da primeira linha da consulta, ou null sem linhas. */
	private static Object consulta( Connection con, String sql, Object... valores ) throws SQLException {

		try ( PreparedStatement ps = prepara( con, sql, valores ); ResultSet rs = ps.executeQuery() ) {
			return rs.next() ? rs.getObject( 1 ) : null;
		}
	}

	private static int emp() {

		return Aplicativo.iCodEmp;
	}

	private static int filial( String tabela ) {

		return ListaCampos.getMasterFilial( tabela );
	}

	/**
	 * The filial is always EQPRODUTO's, so sql must be an UPDATE of EQPRODUTO with its one
	 * placeholder first.
	 */
	private static void atualiza( Connection con, String sql, Object valor, int codProd ) throws SQLException {

		try ( PreparedStatement ps = con.prepareStatement( sql + " WHERE CODEMP=? AND CODFILIAL=? AND CODPROD=?" ) ) {
			ps.setObject( 1, valor );
			ps.setInt( 2, Aplicativo.iCodEmp );
			ps.setInt( 3, ListaCampos.getMasterFilial( "EQPRODUTO" ) );
			ps.setInt( 4, codProd );
			ps.executeUpdate();
		}
	}

	private static void erro( Connection con, String msg, Exception e ) {

		Funcoes.mensagemErro( null, msg + "\n" + e.getMessage(), true, con, e );
	}

	/** O tipo de movimento das transferências entre almoxarifados (SGPREFERE1.CODTIPOMOV10), ou 0 sem ele. */
	public static int getCodTipoMovTransf( Connection con ) throws SQLException {

		// No preferences row, or a null CODTIPOMOV10, gives 0.
		Object codTipoMov = consulta( con, "SELECT CODTIPOMOV10 FROM SGPREFERE1 WHERE CODEMP=? AND CODFILIAL=?", emp(), filial( "SGPREFERE1" ) );
		return codTipoMov == null ? 0 : ( (Number) codTipoMov ).intValue();
	}

	/** Transfere a quantidade do produto entre almoxarifados: a saída e a entrada em EQMOVPROD, ao custo dado, e os saldos. */
	public static void transfereAlmox( Connection con, int codProd, int codAlmoxOrig, int codAlmoxDest, int codTipoMov, java.util.Date data,
			BigDecimal qtd, BigDecimal custo ) throws SQLException {

		// The maximum is read once. The saída gets max+1 and the entrada max+2: with max 500, 501
		// is "S" from the origin and 502 is "E" into the destination.
		int codMov = ( (Number) consulta( con, "SELECT COALESCE(MAX(CODMOVPROD),0) FROM EQMOVPROD WHERE CODEMP=? AND CODFILIAL=?", emp(),
				filial( "EQMOVPROD" ) ) ).intValue();
		int[] almox = { codAlmoxOrig, codAlmoxDest };
		// Nothing here commits or rolls back; the four writes belong to the caller's transaction.
		for ( int i = 0; i < 2; i++ ) {
			try ( PreparedStatement ps = prepara( con, "INSERT INTO EQMOVPROD ( CODEMP, CODFILIAL, CODMOVPROD, CODEMPPD, CODFILIALPD, CODPROD, "
					+ "CODEMPAX, CODFILIALAX, CODALMOX, CODEMPTM, CODFILIALTM, CODTIPOMOV, TIPOMOVPROD, DTMOVPROD, QTDMOVPROD, "
					+ "PRECOMOVPROD, CUSTOMPMMOVPROD, ESTOQMOVPROD ) VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 'S' )", emp(),
					filial( "EQMOVPROD" ), codMov + 1 + i, emp(), filial( "EQPRODUTO" ), codProd, emp(), filial( "EQALMOX" ), almox[i], emp(),
					filial( "EQTIPOMOV" ), codTipoMov, i == 0 ? "S" : "E", Funcoes.dateToSQLDate( data ), qtd, custo, custo ) ) {
				ps.executeUpdate();
			}
			// The origin's saldo gets -qtd and the destination's +qtd, both at the same custo.
			try ( PreparedStatement ps = prepara( con, "EXECUTE PROCEDURE EQSOMASALDOSP( ?, ?, ?, ?, ?, ?, ?, ? )", emp(), filial( "EQSALDOPROD" ),
					filial( "EQPRODUTO" ), codProd, filial( "EQALMOX" ), almox[i], i == 0 ? qtd.negate() : qtd, custo ) ) {
				ps.executeUpdate();
			}
		}
	}

	/** Faz a relação de reclassificação do produto destino igual à do produto origem. */
	public static void clonarRelacaoReclassificacao( Connection con, int codProdOrig, int codProdDest ) throws SQLException {

		// Deleting first leaves the destination with exactly the origin's rows, and with none if
		// the origin has none. It also keeps the insert from clashing with existing keys.
		try ( PreparedStatement ps = prepara( con, "DELETE FROM EQITRECLASPROD WHERE CODEMP=? AND CODFILIAL=? AND CODPROD=?", emp(), filial( "EQITRECLASPROD" ), codProdDest ) ) {
			ps.executeUpdate();
		}
		Map<String, Object> troca = new HashMap<String, Object>();
		troca.put( "CODPROD", codProdDest );
		FuncoesVendas.copiaLinhas( con, con, "EQITRECLASPROD", FuncoesVendas.chave( "EQITRECLASPROD", "CODPROD", codProdOrig ), troca );
	}

	/** Há fator de conversão do produto para a unidade e o fornecedor. */
	public static boolean consultaFatConvProd( Connection con, int codProd, String codUnid, Integer codFor ) throws SQLException {

		// With codFor null, CODFOR=NULL matches no row in SQL, so the result is false.
		return consulta( con, "SELECT 1 FROM EQFATCONV WHERE CODEMP=? AND CODFILIAL=? AND CODPROD=? AND CODUNID=? AND CODFOR=?", emp(), filial( "EQFATCONV" ),
				codProd, codUnid, codFor ) != null;
	}

	public static boolean existeCodFor( Connection con, Integer codFor ) {

		try {
			// A null codFor returns false without querying.
			return codFor != null && consulta( con, "SELECT 1 FROM CPFORNECED WHERE CODEMP=? AND CODFILIAL=? AND CODFOR=?", emp(), filial( "CPFORNECED" ), codFor ) != null;
		} catch ( SQLException e ) {
			erro( con, "Erro ao buscar o fornecedor " + codFor + "!", e );
			return false;
		}
	}

	public static boolean existeCodUnid( Connection con, String codUnid ) {

		try {
			return consulta( con, "SELECT 1 FROM EQUNIDADE WHERE CODEMP=? AND CODFILIAL=? AND CODUNID=?", emp(), filial( "EQUNIDADE" ), codUnid ) != null;
		} catch ( SQLException e ) {
			erro( con, "Erro ao buscar a unidade " + codUnid + "!", e );
			return false;
		}
	}

	/**
	 * Grava uma cópia do produto com o menor código livre e devolve esse código. Referência,
	 * código de barras e código do fabricante da cópia recebem o código novo, porque os da
	 * original ainda estão em uso; quem chama os passa à cópia depois de excluir a original.
	 * sModo: quem chama passa "I" (inclusão da cópia), o único modo.
	 */
	public static int exportarProd( Connection con, int codProd, String sModo ) throws SQLException {

		// The smallest free code. The RDB$DATABASE branch, a single row, offers 1 when 1 is free.
		// Otherwise the smallest code whose successor is missing, plus one. Codes 1, 2, 3, 5 give
		// 4; codes 2, 3 give 1; an empty table gives 1. The result is never null, because the
		// highest code always has a free successor.
		int codNovo = ( (Number) consulta( con, "SELECT MIN(C) FROM ("
				+ "SELECT 1 C FROM RDB$DATABASE WHERE NOT EXISTS (SELECT 1 FROM EQPRODUTO WHERE CODEMP=? AND CODFILIAL=? AND CODPROD=1) "
				+ "UNION SELECT P.CODPROD+1 FROM EQPRODUTO P WHERE P.CODEMP=? AND P.CODFILIAL=? AND NOT EXISTS (SELECT 1 FROM EQPRODUTO P2 "
				+ "WHERE P2.CODEMP=P.CODEMP AND P2.CODFILIAL=P.CODFILIAL AND P2.CODPROD=P.CODPROD+1))", emp(), filial( "EQPRODUTO" ), emp(),
				filial( "EQPRODUTO" ) ) ).intValue();
		Map<String, Object> troca = new HashMap<String, Object>();
		troca.put( "CODPROD", codNovo );
		troca.put( "REFPROD", String.valueOf( codNovo ) );
		troca.put( "CODBARPROD", String.valueOf( codNovo ) );
		troca.put( "CODFABPROD", String.valueOf( codNovo ) );
		FuncoesVendas.copiaLinhas( con, con, "EQPRODUTO", FuncoesVendas.chave( "EQPRODUTO", "CODPROD", codProd ), troca );
		return codNovo;
	}

	/**
	 * O NCM da classificação fiscal, no formato "9999.99.99" das tabelas de NCM, feito dos 8
	 * primeiros dígitos do código: "8471301201" dá "8471.30.12".
	 */
	public static String getCodNCM( String codFisc ) {

		// Non-digits are dropped first, so "8471.30.12" also gives "8471.30.12". A null codFisc
		// throws NullPointerException.
		String digitos = codFisc.replaceAll( "[^0-9]", "" );
		if ( digitos.length() > 8 ) {
			digitos = digitos.substring( 0, 8 );
		}
		StringBuilder ncm = new StringBuilder( digitos );
		// The dot at 6 goes in before the one at 4, so the first insert does not shift the second
		// position. Shorter codes get fewer dots: "84713" gives "8471.3", and 4 digits or fewer
		// get none.
		if ( ncm.length() > 6 ) {
			ncm.insert( 6, '.' );
		}
		if ( ncm.length() > 4 ) {
			ncm.insert( 4, '.' );
		}
		return ncm.toString();
	}

	/** O produto que o fornecedor chama pela referência refProdFor, ou 0. */
	public static int getCodProdRefFor( Connection con, Integer codFor, String refProdFor ) throws SQLException {

		// If several products share the reference, the lowest code wins.
		Object codProd = consulta( con, "SELECT FIRST 1 CODPROD FROM CPPRODFOR WHERE CODEMP=? AND CODFILIAL=? AND CODFOR=? AND REFPRODFOR=? ORDER BY CODPROD",
				emp(), filial( "CPPRODFOR" ), codFor, refProdFor );
		return codProd == null ? 0 : ( (Number) codProd ).intValue();
	}

	/** A unidade do produto, ou "" se ele não existe. */
	public static String getCodUnid( Connection con, int codProd ) {

		try {
			Object codUnid = consulta( con, "SELECT CODUNID FROM EQPRODUTO WHERE CODEMP=? AND CODFILIAL=? AND CODPROD=?", emp(), filial( "EQPRODUTO" ), codProd );
			return codUnid == null ? "" : codUnid.toString().trim();
		} catch ( SQLException e ) {
			erro( con, "Erro ao buscar a unidade do produto " + codProd + "!", e );
			return "";
		}
	}

	/** Os códigos dos fornecedores do produto separados por vírgula, como "3, 12". */
	public static String getCodsForProd( Connection con, int codProd ) throws SQLException {

		StringBuilder cods = new StringBuilder();
		try ( PreparedStatement ps = prepara( con, "SELECT DISTINCT CODFOR FROM CPPRODFOR WHERE CODEMP=? AND CODFILIAL=? AND CODPROD=? ORDER BY CODFOR",
				emp(), filial( "CPPRODFOR" ), codProd ); ResultSet rs = ps.executeQuery() ) {
			while ( rs.next() ) {
				// The separator goes only between codes; no suppliers gives "".
				cods.append( cods.length() == 0 ? "" : ", " ).append( rs.getInt( 1 ) );
			}
		}
		return cods.toString();
	}

	/** O custo médio (MPM) do produto no almoxarifado; sem saldo lá, o do cadastro; sem nenhum, 0. */
	public static BigDecimal getCustoProdMPM( Connection con, int codProd, int codAlmox ) throws SQLException {

		// COALESCE falls back from the saldo in the almoxarifado to the product's CUSTOMPMPROD,
		// then to 0. A product that does not exist gives no row, so the result is ZERO.
		Object custo = consulta( con, "SELECT COALESCE((SELECT FIRST 1 S.CUSTOMPMPROD FROM EQSALDOPROD S WHERE S.CODEMPPD=P.CODEMP "
				+ "AND S.CODFILIALPD=P.CODFILIAL AND S.CODPROD=P.CODPROD AND S.CODEMPAX=P.CODEMP AND S.CODFILIALAX=? AND S.CODALMOX=?), P.CUSTOMPMPROD, 0) "
				+ "FROM EQPRODUTO P WHERE P.CODEMP=? AND P.CODFILIAL=? AND P.CODPROD=?", filial( "EQALMOX" ), codAlmox, emp(), filial( "EQPRODUTO" ), codProd );
		return custo == null ? BigDecimal.ZERO : (BigDecimal) custo;
	}

	/**
	 * O valor unitário do produto na última compra não cancelada que o pôs no almoxarifado
	 * codAlmox, ou 0. sLiquido "S": o valor líquido do item dividido pela quantidade (com
	 * descontos, frete, IPI e outras despesas); senão o preço unitário da nota.
	 */
	public static BigDecimal getVlrUltimaCompra( Connection con, int codProd, int codAlmox, String sLiquido ) {

		// A status starting with "C" is excluded; NULL status counts as not cancelled. Ties on
		// entry date go to the higher compra, then to the higher item.
		try ( PreparedStatement ps = prepara( con, "SELECT FIRST 1 IT.PRECOITCOMPRA, IT.VLRLIQITCOMPRA, IT.QTDITCOMPRA FROM CPCOMPRA C "
				+ "JOIN CPITCOMPRA IT ON IT.CODEMP=C.CODEMP AND IT.CODFILIAL=C.CODFILIAL AND IT.CODCOMPRA=C.CODCOMPRA "
				+ "WHERE C.CODEMP=? AND C.CODFILIAL=? AND COALESCE(SUBSTRING(C.STATUSCOMPRA FROM 1 FOR 1),'')<>'C' "
				+ "AND IT.CODEMPPD=? AND IT.CODFILIALPD=? AND IT.CODPROD=? AND IT.CODALMOX=? "
				+ "ORDER BY C.DTENTCOMPRA DESC, C.CODCOMPRA DESC, IT.CODITCOMPRA DESC", emp(), filial( "CPCOMPRA" ), emp(), filial( "EQPRODUTO" ), codProd,
				codAlmox ); ResultSet rs = ps.executeQuery() ) {
			if ( !rs.next() ) {
				return BigDecimal.ZERO;
			}
			if ( !"S".equals( sLiquido ) ) {
				return rs.getBigDecimal( 1 ) == null ? BigDecimal.ZERO : rs.getBigDecimal( 1 );
			}
			BigDecimal qtd = rs.getBigDecimal( 3 );
			// A missing value or quantity, or a zero quantity, returns 0 instead of dividing.
			if ( rs.getBigDecimal( 2 ) == null || qtd == null || qtd.signum() == 0 ) {
				return BigDecimal.ZERO;
			}
			// Rounded half up to Aplicativo.casasDec places: 100 / 3 with 2 places gives 33.33.
			return rs.getBigDecimal( 2 ).divide( qtd, Aplicativo.casasDec, RoundingMode.HALF_UP );
		} catch ( SQLException e ) {
			erro( con, "Erro ao buscar a última compra do produto " + codProd + "!", e );
			return BigDecimal.ZERO;
		}
	}

	public static void setCodBarProd( Connection con, int codProd, String codBarProd ) throws SQLException {

		atualiza( con, "UPDATE EQPRODUTO SET CODBARPROD=?", codBarProd, codProd );
	}

	public static void setCodFabProd( Connection con, int codProd, String codFabProd ) throws SQLException {

		atualiza( con, "UPDATE EQPRODUTO SET CODFABPROD=?", codFabProd, codProd );
	}

	public static void setRefProd( Connection con, int codProd, String refProd ) throws SQLException {

		atualiza( con, "UPDATE EQPRODUTO SET REFPROD=?", refProd, codProd );
	}
}
