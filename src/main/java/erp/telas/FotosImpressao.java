package erp.telas;

import erp.funcoes.Funcoes;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.data.JRMapCollectionDataSource;

import org.freedom.componentes.ListaCampos;

/** The photos of a document, for the report that prints the document. */
public class FotosImpressao {

	private FotosImpressao() {
	}

	/**
	 * When the preference prefColuna of the preference table prefTabela is "S", puts in hParam, as
	 * FOTOS, the photos of the document whose key is chave: rows of CODFOTO, DESCFOTO, TIPOFOTO
	 * and FOTO read from tabela, whose columns end with sufixo.
	 */
	public static void prepara( HashMap<String, Object> hParam, Connection con, String prefTabela, String prefColuna, String tabela,
			String sufixo, LinkedHashMap<String, Object> chave ) {

		// Table and column names come from the calling code, never from the user.
		try ( PreparedStatement ps = con.prepareStatement( "SELECT " + prefColuna + " FROM " + prefTabela + " WHERE CODEMP=? AND CODFILIAL=?" ) ) {
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( prefTabela ) );
			try ( ResultSet rs = ps.executeQuery() ) {
				// With no preference row, or a value other than "S" (null included), FOTOS is left
				// unset.
				if ( !rs.next() || !"S".equals( rs.getString( 1 ) ) ) {
					return;
				}
			}
			// The aliases drop the suffix, so the report always reads CODFOTO, DESCFOTO, TIPOFOTO
			// and FOTO. With sufixo "X", CODFOTOX is read as CODFOTO.
			StringBuilder sql = new StringBuilder( "SELECT CODFOTO" + sufixo + " CODFOTO, DESCFOTO" + sufixo + " DESCFOTO, TIPOFOTO" + sufixo
					+ " TIPOFOTO, FOTO" + sufixo + " FOTO FROM " + tabela + " WHERE 1=1" );
			for ( String coluna : chave.keySet() ) {
				sql.append( " AND " ).append( coluna ).append( "=?" );
			}
			sql.append( " ORDER BY CODFOTO" + sufixo );
			List<Map<String, ?>> fotos = new ArrayList<Map<String, ?>>();
			try ( PreparedStatement psFotos = con.prepareStatement( sql.toString() ) ) {
				int i = 1;
				// A LinkedHashMap gives its keys and values in the same order, so each value meets
				// its own placeholder.
				for ( Object valor : chave.values() ) {
					psFotos.setObject( i++, valor );
				}
				try ( ResultSet rs = psFotos.executeQuery() ) {
					while ( rs.next() ) {
						Map<String, Object> foto = new HashMap<String, Object>();
						foto.put( "CODFOTO", rs.getInt( "CODFOTO" ) );
						foto.put( "DESCFOTO", rs.getString( "DESCFOTO" ) );
						foto.put( "TIPOFOTO", rs.getString( "TIPOFOTO" ) );
						// Each photo is read whole into memory.
						foto.put( "FOTO", rs.getBytes( "FOTO" ) );
						fotos.add( foto );
					}
				}
			}
			// Set only when both queries succeed. On SQLException an error is shown and FOTOS
			// stays unset.
			hParam.put( "FOTOS", new JRMapCollectionDataSource( fotos ) );
		}
		catch ( SQLException err ) {
			Funcoes.mensagemErro( null, "Erro ao buscar as fotos do documento!\n" + err.getMessage(), true, con, err );
		}
	}
}
