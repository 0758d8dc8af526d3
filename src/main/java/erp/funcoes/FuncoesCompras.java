package erp.funcoes;

import erp.telas.Aplicativo;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.freedom.componentes.ListaCampos;

/**
 * Funções sobre as compras (CPCOMPRA e CPITCOMPRA).
 */
public class FuncoesCompras {

	/**
	 * Every statement built by prepara ends with this key, so its parameters go: leading values,
	 * then company, branch and purchase, then any extras.
	 */
	private static final String WHERE_COMPRA = " WHERE CODEMP=? AND CODFILIAL=? AND CODCOMPRA=?";

	/** O valor tributável do item, sem IPI e sem ST: produtos - desconto + frete + adicional + outras (sem o ST). */
	private static final String BASE_ITEM = "(COALESCE(VLRPRODITCOMPRA,0)-COALESCE(VLRDESCITCOMPRA,0)+COALESCE(VLRFRETEITCOMPRA,0)+COALESCE(VLRADICITCOMPRA,0)"
			+ "+COALESCE(VLROUTRASITCOMPRA,0)-COALESCE(VLRICMSSTITCOMPRA,0))";

	/** O primeiro item da compra, que recebe as diferenças de arredondamento. */
	private static final String PRIMEIRO_ITEM = " AND CODITCOMPRA=(SELECT MIN(I.CODITCOMPRA) FROM CPITCOMPRA I "
			+ "WHERE I.CODEMP=CPITCOMPRA.CODEMP AND I.CODFILIAL=CPITCOMPRA.CODFILIAL AND I.CODCOMPRA=CPITCOMPRA.CODCOMPRA)";

	/** Abre sql + WHERE_COMPRA (+ resto), com os valores antes da chave e os extras depois. */
	private static PreparedStatement prepara( Connection con, String sql, String resto, int codCompra, Object[] valores, Object... extras ) throws SQLException {

		// Placeholders in resto come after the key and take the extras.
		PreparedStatement ps = con.prepareStatement( sql + WHERE_COMPRA + resto );
		int i = 1;
		for ( Object valor : valores ) {
			ps.setObject( i++, valor );
		}
		ps.setInt( i++, Aplicativo.iCodEmp );
		// The branch comes from the CPCOMPRA master even when the statement runs on CPITCOMPRA.
		ps.setInt( i++, ListaCampos.getMasterFilial( "CPCOMPRA" ) );
		ps.setInt( i++, codCompra );
		for ( Object extra : extras ) {
			ps.setObject( i++, extra );
		}
		return ps;
	}

	private static void atualiza( Connection con, String sql, int codCompra, Object... valores ) throws SQLException {

		try ( PreparedStatement ps = prepara( con, sql, "", codCompra, valores ) ) {
			ps.executeUpdate();
		}
	}

	private static void erro( Connection con, String msg, Exception e ) {

		Funcoes.mensagemErro( null, msg + "\n" + e.getMessage(), true, con, e );
	}

	public static void alteraEmManut( Connection con, int codCompra, String emManut ) {

		try {
			// Errors are shown and not thrown here; the single-item overload throws them instead.
			atualiza( con, "UPDATE CPCOMPRA SET EMMANUT=?", codCompra, emManut );
		} catch ( SQLException e ) {
			erro( con, "Erro ao alterar a manutenção da compra " + codCompra + "!", e );
		}
	}

	public static void alteraEmManutItens( Connection con, int codCompra, String emManut ) {

		try {
			atualiza( con, "UPDATE CPITCOMPRA SET EMMANUT=?", codCompra, emManut );
		} catch ( SQLException e ) {
			erro( con, "Erro ao alterar a manutenção dos itens da compra " + codCompra + "!", e );
		}
	}

	/** Só o item codItCompra. */
	public static void alteraEmManutItens( Connection con, int codCompra, int codItCompra, String emManut ) throws SQLException {

		try ( PreparedStatement ps = prepara( con, "UPDATE CPITCOMPRA SET EMMANUT=?", " AND CODITCOMPRA=?", codCompra, new Object[] { emManut }, codItCompra ) ) {
			ps.executeUpdate();
		}
	}

	/** Bloqueia ("S") ou desbloqueia ("N") a compra. */
	public static void bloqueioCompra( Connection con, String bloqueio, int codCompra ) throws SQLException {

		atualiza( con, "UPDATE CPCOMPRA SET BLOQCOMPRA=?", codCompra, bloqueio );
	}

	public static void excluirItens( Connection con, int codCompra ) throws SQLException {

		// Removes every item of the purchase; the header stays.
		atualiza( con, "DELETE FROM CPITCOMPRA", codCompra );
	}

	public static void setChaveNFe( Connection con, int codCompra, String chave ) throws SQLException {

		// A null chave fails in trim before the database is touched; the same holds for protocolo
		// in setNumProtNFe.
		atualiza( con, "UPDATE CPCOMPRA SET CHAVENFECTE=?", codCompra, chave.trim() );
	}

	public static void setNumProtNFe( Connection con, Integer codCompra, String protocolo ) throws SQLException {

		atualiza( con, "UPDATE CPCOMPRA SET NPROTNFE=?", codCompra, protocolo.trim() );
	}

	/** Grava os totais do cabeçalho da compra. */
	public static void setTotais( Connection con, int codCompra, BigDecimal vlrProd, BigDecimal vlrDesc, BigDecimal vlrLiq, BigDecimal vlrBaseICMS,
			BigDecimal vlrICMS, BigDecimal vlrICMSST, BigDecimal vlrOutras, BigDecimal vlrIPI, BigDecimal vlrFrete, BigDecimal vlrAdic ) throws SQLException {

		atualiza( con, "UPDATE CPCOMPRA SET VLRPRODCOMPRA=?, VLRDESCCOMPRA=?, VLRLIQCOMPRA=?, VLRBASEICMSCOMPRA=?, VLRICMSCOMPRA=?, "
				+ "VLRICMSSTCOMPRA=?, VLROUTRASCOMPRA=?, VLRIPICOMPRA=?, VLRFRETECOMPRA=?, VLRADICCOMPRA=?", codCompra, vlrProd, vlrDesc, vlrLiq,
				vlrBaseICMS, vlrICMS, vlrICMSST, vlrOutras, vlrIPI, vlrFrete, vlrAdic );
	}

	/**
	 * Grava os valores dos itens do produto na compra. O ICMS ST entra também nas outras despesas
	 * do item, como na comparação com o total da nota, e o valor líquido é o do item na nota:
	 * produtos - desconto + frete + adicional + outras (com o ST) + IPI.
	 */
	public static void setTotaisItens( Connection con, int codCompra, int codProd, BigDecimal vlrProd, BigDecimal vlrICMSST, BigDecimal vlrIPI,
			BigDecimal vlrFrete, BigDecimal vlrAdic, BigDecimal vlrOutras, BigDecimal vlrDesc ) throws SQLException {

		BigDecimal vlrOutrasST = vlrOutras.add( vlrICMSST );
		// Example: products 100, discount 10, freight 5, additional 2, other 3, ST 4, IPI 6 give
		// other 7 and net 100-10+5+2+7+6 = 110.
		BigDecimal vlrLiq = vlrProd.subtract( vlrDesc ).add( vlrFrete ).add( vlrAdic ).add( vlrOutrasST ).add( vlrIPI );
		// The match is on CODPROD, so every item of this product in the purchase receives these
		// same values.
		try ( PreparedStatement ps = prepara( con, "UPDATE CPITCOMPRA SET VLRPRODITCOMPRA=?, VLRICMSSTITCOMPRA=?, VLRIPIITCOMPRA=?, VLRFRETEITCOMPRA=?, "
				+ "VLRADICITCOMPRA=?, VLROUTRASITCOMPRA=?, VLRDESCITCOMPRA=?, VLRLIQITCOMPRA=?", " AND CODPROD=?", codCompra,
				new Object[] { vlrProd, vlrICMSST, vlrIPI, vlrFrete, vlrAdic, vlrOutrasST, vlrDesc, vlrLiq }, codProd ) ) {
			ps.executeUpdate();
		}
	}

	/** As somas dos itens: produtos, outras, líquido, frete, adicional e desconto, nesta ordem. */
	public static Object[] getVlrsItens( Connection con, int codCompra ) throws SQLException {

		try ( PreparedStatement ps = prepara( con, "SELECT COALESCE(SUM(VLRPRODITCOMPRA),0), COALESCE(SUM(VLROUTRASITCOMPRA),0), COALESCE(SUM(VLRLIQITCOMPRA),0), "
				+ "COALESCE(SUM(VLRFRETEITCOMPRA),0), COALESCE(SUM(VLRADICITCOMPRA),0), COALESCE(SUM(VLRDESCITCOMPRA),0) FROM CPITCOMPRA", "", codCompra,
				new Object[0] ); ResultSet rs = ps.executeQuery() ) {
			// An aggregate with no GROUP BY always returns one row, so next() is true even with no
			// items, and COALESCE makes each sum 0.
			rs.next();
			Object[] valores = new Object[6];
			for ( int i = 0; i < valores.length; i++ ) {
				valores[i] = rs.getBigDecimal( i + 1 );
			}
			return valores;
		}
	}

	/** Soma a diferença de arredondamento à coluna do primeiro item da compra. */
	private static void setDif( Connection con, int codCompra, String coluna, BigDecimal diferenca ) throws SQLException {

		// The column name is concatenated into the SQL, so only the fixed names from the setDif
		// methods reach it. A null column becomes the difference itself. With no items, nothing is
		// updated.
		try ( PreparedStatement ps = prepara( con, "UPDATE CPITCOMPRA SET " + coluna + "=COALESCE(" + coluna + ",0)+?", PRIMEIRO_ITEM, codCompra,
				new Object[] { diferenca } ) ) {
			ps.executeUpdate();
		}
	}

	public static void setDifVlrProdItens( Connection con, int codCompra, BigDecimal diferenca ) throws SQLException {

		setDif( con, codCompra, "VLRPRODITCOMPRA", diferenca );
	}

	public static void setDifVlrOutrasItens( Connection con, int codCompra, BigDecimal diferenca ) throws SQLException {

		setDif( con, codCompra, "VLROUTRASITCOMPRA", diferenca );
	}

	public static void setDifVlrLiqItens( Connection con, int codCompra, BigDecimal diferenca ) throws SQLException {

		setDif( con, codCompra, "VLRLIQITCOMPRA", diferenca );
	}

	public static void setDifVlrFreteItens( Connection con, int codCompra, BigDecimal diferenca ) throws SQLException {

		setDif( con, codCompra, "VLRFRETEITCOMPRA", diferenca );
	}

	public static void setDifVlrAdicItens( Connection con, int codCompra, BigDecimal diferenca ) throws SQLException {

		setDif( con, codCompra, "VLRADICITCOMPRA", diferenca );
	}

	/** Recalcula a base (BASE_ITEM) e o valor do ICMS dos itens pela alíquota gravada em cada um. */
	public static void ajustarICMS( Connection con, int codCompra ) throws SQLException {

		// BASE_ITEM subtracts ST, which setTotaisItens also adds to the other charges, so ST stays
		// out of the base. Example: base 99.99 at 18% gives 17.9982, stored as 18.00. A null rate
		// gives 0.
		atualiza( con, "UPDATE CPITCOMPRA SET VLRBASEICMSITCOMPRA=" + BASE_ITEM + ", VLRICMSITCOMPRA=ROUND(" + BASE_ITEM
				+ "*COALESCE(PERCICMSITCOMPRA,0)/100,2)", codCompra );
	}

	/**
	 * Recalcula ICMS e IPI dos itens pela classificação fiscal de cada produto (LFBUSCAFISCALSP),
	 * sobre o valor tributável do item, e os totais deles na compra.
	 */
	public static void recalcularTributos( Connection con, int codCompra ) throws SQLException {

		Map<String, Object> chave = FuncoesVendas.chave( "CPCOMPRA", "CODCOMPRA", codCompra );
		List<Object[]> compra = FuncoesVendas.linhas( con, "SELECT CODEMPFR, CODFILIALFR, CODFOR, CODEMPTM, CODFILIALTM, CODTIPOMOV FROM CPCOMPRA"
				+ FuncoesVendas.where( chave ), chave.values().toArray() );
		// An unknown purchase leaves everything unchanged.
		if ( compra.isEmpty() ) {
			return;
		}
		// Only the first row is used; the key selects a single purchase.
		Object[] forTM = compra.get( 0 );
		FuncoesVendas.recalculaItens( con, "CPITCOMPRA", chave, "CODITCOMPRA", BASE_ITEM, false, forTM, "PERCICMSITCOMPRA", "VLRBASEICMSITCOMPRA",
				"VLRICMSITCOMPRA", "PERCIPIITCOMPRA", "VLRBASEIPIITCOMPRA", "VLRIPIITCOMPRA" );
		FuncoesVendas.somaItens( con, "CPCOMPRA", "CPITCOMPRA", chave, "VLRBASEICMSCOMPRA", "VLRBASEICMSITCOMPRA", "VLRICMSCOMPRA", "VLRICMSITCOMPRA",
				"VLRIPICOMPRA", "VLRIPIITCOMPRA" );
	}

	/**
	 * Recalcula IBS, CBS e IS dos itens pelas alíquotas da classificação fiscal de cada produto,
	 * sobre o valor tributável do item, e os totais deles na compra.
	 */
	public static void recalcularReformaTributaria( Connection con, Integer codCompra ) {

		// Errors are shown and not thrown, unlike recalcularTributos.
		try {
			Map<String, Object> chave = FuncoesVendas.chave( "CPCOMPRA", "CODCOMPRA", codCompra );
			FuncoesVendas.recalculaItens( con, "CPITCOMPRA", chave, "CODITCOMPRA", BASE_ITEM, true, null, "PERCIBSITCOMPRA", "VLRIBSITCOMPRA",
					"PERCCBSITCOMPRA", "VLRCBSITCOMPRA", "PERCISITCOMPRA", "VLRISITCOMPRA" );
			FuncoesVendas.somaItens( con, "CPCOMPRA", "CPITCOMPRA", chave, "VLRIBSCOMPRA", "VLRIBSITCOMPRA", "VLRCBSCOMPRA", "VLRCBSITCOMPRA", "VLRISCOMPRA",
					"VLRISITCOMPRA" );
		} catch ( SQLException e ) {
			erro( con, "Erro ao recalcular IBS, CBS e IS da compra " + codCompra + "!", e );
		}
	}

	/**
	 * Liga a venda de devolução à compra devolvida em CPCOMPRAVENDAREF, a ligação entre compras e
	 * vendas, que guarda só o código da venda: as vendas ligadas a compras são do tipo "V", o
	 * tipoVenda que quem chama passa. Sem venda (código 0) não há o que ligar.
	 */
	public static void registrarVinculoCompraDevolucao( Connection con, String tipoVenda, int codVenda, Integer codCompra ) throws SQLException {

		// A code of zero or below, or a null purchase, writes nothing.
		if ( codVenda <= 0 || codCompra == null ) {
			return;
		}
		// UPDATE OR INSERT matching all four columns makes a repeated call leave one row instead
		// of a duplicate.
		try ( PreparedStatement ps = con.prepareStatement( "UPDATE OR INSERT INTO CPCOMPRAVENDAREF (CODEMP, CODFILIAL, CODCOMPRA, CODVENDAREF) "
				+ "VALUES (?, ?, ?, ?) MATCHING (CODEMP, CODFILIAL, CODCOMPRA, CODVENDAREF)" ) ) {
			FuncoesVendas.parametros( ps, 1, Aplicativo.iCodEmp, ListaCampos.getMasterFilial( "CPCOMPRA" ), codCompra, codVenda );
			ps.executeUpdate();
		}
	}

	/** A compra de emissão própria (INDEMITCOMPRA "0") com este modelo, série e número, ou null. */
	public static Integer getCodCompraEmissaoPropria( Connection con, String codDocFisc, String serie, Integer docCompra ) throws SQLException {

		// If several purchases share model, series and number, the highest code wins.
		try ( PreparedStatement ps = con.prepareStatement( "SELECT FIRST 1 CODCOMPRA FROM CPCOMPRA WHERE CODEMP=? AND CODFILIAL=? AND INDEMITCOMPRA=? "
				+ "AND CODDOCFISC=? AND SERIE=? AND DOCCOMPRA=? ORDER BY CODCOMPRA DESC" ) ) {
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "CPCOMPRA" ) );
			ps.setString( 3, "0" );
			ps.setString( 4, codDocFisc );
			ps.setString( 5, serie );
			// A null docCompra fails on unboxing before the query runs.
			ps.setInt( 6, docCompra );
			try ( ResultSet rs = ps.executeQuery() ) {
				return rs.next() ? Integer.valueOf( rs.getInt( 1 ) ) : null;
			}
		}
	}

	/** A quantidade do item da compra, ou 0. */
	public static BigDecimal getQtdItCompra( Connection con, int codCompra, int codItCompra ) {

		try ( PreparedStatement ps = prepara( con, "SELECT QTDITCOMPRA FROM CPITCOMPRA", " AND CODITCOMPRA=?", codCompra, new Object[0], codItCompra );
				ResultSet rs = ps.executeQuery() ) {
			// A missing item, a null quantity and an error (after its message) all give 0.
			return rs.next() && rs.getBigDecimal( 1 ) != null ? rs.getBigDecimal( 1 ) : BigDecimal.ZERO;
		} catch ( SQLException e ) {
			erro( con, "Erro ao buscar a quantidade do item " + codItCompra + " da compra " + codCompra + "!", e );
			return BigDecimal.ZERO;
		}
	}

	/**
	 * Copia a compra e seus itens de conOrig para conDest (que podem ser a mesma conexão), numa só
	 * transação de conDest, e devolve o código da compra no destino (0 se a cópia falhar).
	 * bMesmoCodigo: grava com o mesmo código e os mesmos dados, para levar a compra a outro banco;
	 * sem ele a cópia é uma compra nova: o próximo código, datas de hoje, status "P1", desbloqueada
	 * e sem os dados de NF-e da original.
	 * bEmManut: compra e itens entram com EMMANUT="S", para que o banco não recalcule os valores
	 * copiados; quem chama tira da manutenção depois.
	 */
	public static int sincronizaCompra( Connection conOrig, Connection conDest, int codCompra, boolean bMesmoCodigo, boolean bEmManut ) {

		return FuncoesVendas.copiaDocumento( conDest, "a compra " + codCompra, () -> {
			// Without bMesmoCodigo, the new code is taken from the destination connection.
			int codNovo = bMesmoCodigo ? codCompra : FuncoesVendas.proximoCodigo( conDest, "CPCOMPRA", "CODCOMPRA" );
			Map<String, Object> troca = new HashMap<String, Object>();
			troca.put( "CODCOMPRA", codNovo );
			if ( bEmManut ) {
				troca.put( "EMMANUT", "S" );
			}
			// This is a separate copy, so the date, status and NF-e overrides below reach only the
			// header, never the items.
			Map<String, Object> trocaCab = new HashMap<String, Object>( troca );
			if ( !bMesmoCodigo ) {
				java.sql.Date hoje = Funcoes.dateToSQLDate( new Date() );
				trocaCab.put( "DTENTCOMPRA", hoje );
				trocaCab.put( "DTEMITCOMPRA", hoje );
				trocaCab.put( "STATUSCOMPRA", "P1" );
				trocaCab.put( "BLOQCOMPRA", "N" );
				trocaCab.put( "STATUSNFE", "" );
				trocaCab.put( "CHAVENFECTE", null );
				trocaCab.put( "NPROTNFE", null );
			}
			// The key keeps the original code, to select the rows in conOrig; the replacement maps
			// write codNovo into the copies.
			Map<String, Object> chave = FuncoesVendas.chave( "CPCOMPRA", "CODCOMPRA", codCompra );
			FuncoesVendas.copiaLinhas( conOrig, conDest, "CPCOMPRA", chave, trocaCab );
			FuncoesVendas.copiaLinhas( conOrig, conDest, "CPITCOMPRA", chave, troca );
			return codNovo;
		} );
	}
}
