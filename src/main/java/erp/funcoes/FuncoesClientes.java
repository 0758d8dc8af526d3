package erp.funcoes;

import erp.telas.Aplicativo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.freedom.componentes.ListaCampos;

/**
 * Funções sobre o cadastro de clientes (VDCLIENTE).
 */
public class FuncoesClientes {

	/**
	 * Ativa ("S") ou desativa ("N") o cliente.
	 */
	public static void ativacaoCli( Connection con, Integer codCli, String ativo ) throws SQLException {

		// The flag is written as given; ativoCli treats any value other than "N" as active. A null
		// codCli fails on unboxing before anything is updated.
		PreparedStatement ps = con.prepareStatement( "UPDATE VDCLIENTE SET ATIVOCLI=? WHERE CODEMP=? AND CODFILIAL=? AND CODCLI=?" );
		ps.setString( 1, ativo );
		ps.setInt( 2, Aplicativo.iCodEmp );
		ps.setInt( 3, ListaCampos.getMasterFilial( "VDCLIENTE" ) );
		ps.setInt( 4, codCli );
		ps.executeUpdate();
		ps.close();
	}

	/**
	 * Um ATIVOCLI nulo conta como ativo; só "N" desativa.
	 */
	public static boolean ativoCli( Connection con, Integer codCli ) throws SQLException {

		PreparedStatement ps = con.prepareStatement( "SELECT 1 FROM VDCLIENTE WHERE CODEMP=? AND CODFILIAL=? AND CODCLI=? AND COALESCE(ATIVOCLI,'S')<>'N'" );
		ps.setInt( 1, Aplicativo.iCodEmp );
		ps.setInt( 2, ListaCampos.getMasterFilial( "VDCLIENTE" ) );
		ps.setInt( 3, codCli );
		ResultSet rs = ps.executeQuery();
		// An unknown client code also gives false, the same answer as an inactive client.
		boolean ativo = rs.next();
		rs.close();
		ps.close();
		return ativo;
	}

	/**
	 * Código do cliente com este CNPJ (o de menor código se houver mais de um), ou null se não houver:
	 * o campo do cliente fica vazio.
	 */
	public static Integer getCodCliCNPJ( Connection con, String cnpj ) {

		Integer codCli = null;
		// A null or blank CNPJ returns null without querying.
		if ( cnpj == null || cnpj.trim().equals( "" ) ) {
			return codCli;
		}
		try {
			PreparedStatement ps = con.prepareStatement( "SELECT FIRST 1 CODCLI FROM VDCLIENTE WHERE CODEMP=? AND CODFILIAL=? AND CNPJCLI=? ORDER BY CODCLI" );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "VDCLIENTE" ) );
			// The trimmed text must equal the stored CNPJCLI exactly; no other formatting is
			// removed.
			ps.setString( 3, cnpj.trim() );
			ResultSet rs = ps.executeQuery();
			if ( rs.next() ) {
				codCli = rs.getInt( 1 );
			}
			rs.close();
			ps.close();
		} catch ( Exception e ) {
			// Errors are shown and not thrown, so the caller gets null, as if no client had this
			// CNPJ.
			Funcoes.mensagemErro( null, "Erro ao buscar o cliente pelo CNPJ!\n" + e.getMessage(), true, con, e );
		}
		return codCli;
	}
}
