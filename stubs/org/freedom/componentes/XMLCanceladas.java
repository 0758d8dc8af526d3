// Stands in for the outside org.freedom component library (org.freedom.componentes), written from its callers.
package org.freedom.componentes;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import erp.funcoes.Funcoes;
import erp.funcoes.FuncoesVendas;
import erp.telas.Aplicativo;

/**
 * Captures the access keys of cancelled NF-e: every registered cancellation event (procEvento
 * XML, tpEvento 110111, cStat 135 or 155) of this branch in the NF-e XML folder (SGPREFERE1.DIRXMLNFE,
 * else /xmlenv) gives its key to the sale of the same series and number.
 */
public class XMLCanceladas {

	public XMLCanceladas( Connection con ) {

		try {
			File[] arqs = pasta( con ).listFiles();
			if ( arqs == null ) {
				return;
			}
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature( "http://apache.org/xml/features/disallow-doctype-decl", true );
			DocumentBuilder builder = factory.newDocumentBuilder();
			String cnpjFilial = Funcoes.getCNPJFilialSemForm( con );
			for ( File arq : arqs ) {
				if ( !arq.getName().toLowerCase().endsWith( ".xml" ) || !arq.getName().contains( "procEvento" ) ) {
					continue;
				}
				Document doc = builder.parse( arq );
				NodeList ret = doc.getElementsByTagName( "retEvento" );
				String chave = texto( doc.getDocumentElement(), "chNFe" );
				String cStat = ret.getLength() == 0 ? "" : texto( (Element) ret.item( 0 ), "cStat" );
				if ( !"110111".equals( texto( doc.getDocumentElement(), "tpEvento" ) ) || !( "135".equals( cStat ) || "155".equals( cStat ) )
						|| chave.length() != 44 || !chave.substring( 6, 20 ).equals( cnpjFilial ) ) {
					continue;
				}
				String serie = String.valueOf( Integer.parseInt( chave.substring( 22, 25 ) ) );
				// Series 0 is kept as series 1 in the sales, as the key capture of authorised notes does.
				if ( serie.equals( "0" ) ) {
					serie = "1";
				}
				int doc55 = Integer.parseInt( chave.substring( 25, 34 ) );
				try ( PreparedStatement ps = con.prepareStatement( "SELECT CODVENDA FROM VDVENDA WHERE CODEMP=? AND CODFILIAL=? AND TIPOVENDA='V' "
						+ "AND CODDOCFISC='55' AND SERIE=? AND DOCVENDA=?" ) ) {
					ps.setInt( 1, Aplicativo.iCodEmp );
					ps.setInt( 2, ListaCampos.getMasterFilial( "VDVENDA" ) );
					ps.setString( 3, serie );
					ps.setInt( 4, doc55 );
					try ( ResultSet rs = ps.executeQuery() ) {
						if ( rs.next() ) {
							FuncoesVendas.setChaveNFe( con, rs.getInt( 1 ), chave );
						}
					}
				}
			}
			if ( !con.getAutoCommit() ) {
				con.commit();
			}
		}
		catch ( Exception e ) {
			JOptionPane.showMessageDialog( null, "Erro ao capturar as chaves das notas canceladas!\n" + e.getMessage() );
		}
	}

	private static File pasta( Connection con ) throws SQLException {

		try ( PreparedStatement ps = con.prepareStatement( "SELECT DIRXMLNFE FROM SGPREFERE1 WHERE CODEMP=? AND CODFILIAL=?" ) ) {
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "SGPREFERE1" ) );
			try ( ResultSet rs = ps.executeQuery() ) {
				if ( rs.next() && rs.getString( 1 ) != null && rs.getString( 1 ).trim().length() > 0 ) {
					return new File( rs.getString( 1 ).trim() );
				}
			}
		}
		return new File( "/xmlenv" );
	}

	private static String texto( Element el, String tag ) {

		NodeList l = el.getElementsByTagName( tag );
		return l.getLength() == 0 ? "" : l.item( 0 ).getTextContent().trim();
	}
}
