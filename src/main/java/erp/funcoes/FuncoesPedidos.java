package erp.funcoes;

import erp.telas.Aplicativo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.freedom.componentes.ListaCampos;

/**
 * Funções sobre os pedidos (VDPEDIDO e VDITPEDIDO).
 */
public class FuncoesPedidos {

	/** Volta o pedido fechado a aberto ("A"). */
	public static void abrirPedido( Connection con, int codPed ) throws SQLException {

		// Only STATUSPED changes; the other columns of the pedido keep their values.
		try ( PreparedStatement ps = con.prepareStatement( "UPDATE VDPEDIDO SET STATUSPED=? WHERE CODEMP=? AND CODFILIAL=? AND CODPED=?" ) ) {
			ps.setString( 1, "A" );
			ps.setInt( 2, Aplicativo.iCodEmp );
			ps.setInt( 3, ListaCampos.getMasterFilial( "VDPEDIDO" ) );
			ps.setInt( 4, codPed );
			ps.executeUpdate();
		}
	}

	/**
	 * condicao goes into the SQL verbatim. Unlike the devolução check, errors reach the caller as
	 * SQLException instead of a message and false.
	 */
	private static boolean existe( Connection con, String condicao, Integer codPed ) throws SQLException {

		try ( PreparedStatement ps = con.prepareStatement( "SELECT 1 FROM VDPEDIDO WHERE CODEMP=? AND CODFILIAL=? AND CODPED=? AND " + condicao ) ) {
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "VDPEDIDO" ) );
			ps.setInt( 3, codPed );
			try ( ResultSet rs = ps.executeQuery() ) {
				return rs.next();
			}
		}
	}

	/** O pedido está fechado (STATUSPED "F"). */
	public static boolean getPedidoFechado( Connection con, Integer codPed ) throws SQLException {

		return existe( con, "STATUSPED='F'", codPed );
	}

	/**
	 * O pedido já gerou financeiro: status financeiro diferente de em aberto (vazio ou "A") e de
	 * a faturar ("B").
	 */
	public static boolean getPedidoFechadoFin( Connection con, Integer codPed ) throws SQLException {

		// COALESCE and TRIM make NULL and blank STATUSFIN count as open, so they return false.
		return existe( con, "COALESCE(TRIM(STATUSFIN),'') NOT IN ('','A','B')", codPed );
	}

	/**
	 * Copia o pedido e seus itens de conOrig para conDest (que podem ser a mesma conexão) como um
	 * pedido novo: o próximo código, emitido hoje, aberto e desbloqueado. Devolve o código novo, ou
	 * 0 se a cópia falhar.
	 */
	public static int sincronizaPedido( Connection conOrig, Connection conDest, int codPed ) {

		return FuncoesVendas.copiaDocumento( conDest, "o pedido " + codPed, () -> {
			int codNovo = FuncoesVendas.proximoCodigo( conDest, "VDPEDIDO", "CODPED" );
			Map<String, Object> troca = new HashMap<String, Object>();
			troca.put( "CODPED", codNovo );
			// Items get only the new CODPED. The rest goes to the header alone.
			Map<String, Object> trocaCab = new HashMap<String, Object>( troca );
			trocaCab.put( "DTEMITPED", Funcoes.dateToSQLDate( new Date() ) );
			trocaCab.put( "STATUSPED", "*" );
			trocaCab.put( "STATUSFIN", "A" );
			trocaCab.put( "BLOQPED", "N" );
			// A null value in troca writes NULL, because copiaLinhas checks containsKey, so the
			// original dates are not carried over.
			trocaCab.put( "DATAFECHAM", null );
			trocaCab.put( "DATAPAGTOFAT", null );
			Map<String, Object> chave = FuncoesVendas.chave( "VDPEDIDO", "CODPED", codPed );
			FuncoesVendas.copiaLinhas( conOrig, conDest, "VDPEDIDO", chave, trocaCab );
			FuncoesVendas.copiaLinhas( conOrig, conDest, "VDITPEDIDO", chave, troca );
			return codNovo;
		} );
	}
}
