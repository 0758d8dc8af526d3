package erp.mdfe;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.freedom.componentes.ListaCampos;

import erp.funcoes.Funcoes;
import erp.nfe.EmissorNFeNFCe400;
import erp.telas.Aplicativo;

/**
 * Events of an MDF-e (SPMDFE); signing and sending are those of the NF-e events, the answer is
 * read by FuncoesMDFe300.
 */
public class EmissorMDFe300 extends EmissorNFeNFCe400 {

	private static final String NS_MDFE = "http://www.portalfiscal.inf.br/mdfe";

	public EmissorMDFe300( Connection con ) {
		super( con );
	}

	/** The correction letter of the MDF-e; sChave, when given, replaces its stored key. */
	public String gerarXmlEnvCCe( int codMDFe, String tpEvento, String xCorrecao, String sChave, String idLote, String nSeqEvento ) {
		// This overloads rather than overrides the NF-e correction letter: it has no tipo and
		// reads SPMDFE.
		String chave = sChave == null ? "" : sChave.trim();
		try ( PreparedStatement ps = con.prepareStatement( "SELECT CHAVEMDFE FROM SPMDFE WHERE CODEMP=? AND CODFILIAL=? AND CODMDFE=?" ) ) {
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "SPMDFE" ) );
			ps.setInt( 3, codMDFe );
			try ( ResultSet rs = ps.executeQuery() ) {
				// The stored key is read only when none was given; a missing row leaves the key
				// empty.
				if ( chave.isEmpty() && rs.next() && rs.getString( 1 ) != null ) {
					chave = rs.getString( 1 ).trim();
				}
			}
		}
		catch ( SQLException e ) {
			Funcoes.mensagemErro( tela, "Erro ao ler o MDF-e " + codMDFe + "!\n" + e.getMessage(), true, con, e );
			return null;
		}
		// Any length but 44, empty included, stops here with a message and null.
		if ( chave.length() != 44 ) {
			Funcoes.mensagemErro( tela, "O MDF-e " + codMDFe + " não tem chave de acesso!" );
			return null;
		}
		// The event uses version 3.00 and the chMDFe tag, and unlike the NF-e letter no xCondUso
		// is sent.
		return gerarEvento( NS_MDFE, "3.00", "chMDFe", chave, tpEvento, idLote, nSeqEvento, "descEvento", "Carta de Correcao", "xCorrecao", xCorrecao );
	}
}
