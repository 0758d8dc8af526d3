package erp.base;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.ERelatorio;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.freedom.componentes.ImprimeOS;
import org.freedom.componentes.JLabelPad;
import org.freedom.componentes.ListaCampos;

/**
 * Conferência de estoque: os produtos e almoxarifados cujo saldo gravado (EQSALDOPROD) difere do
 * saldo que as movimentações de estoque (EQMOVPROD) dão. O Reprocessa Estoque corrige as
 * diferenças.
 */
public class ERConfEstoq extends ERelatorio {

	private static final long serialVersionUID = 1L;

	public ERConfEstoq() {

		setTitulo( "Conferência de Estoque" );
		setAtribos( 50, 50, 350, 110 );

		adic( new JLabelPad( "Lista os saldos que diferem das movimentações." ), 7, 10, 320, 20 );

	}

	public void imprimir( boolean bVisualizar ) {

		ImprimeOS imp = new ImprimeOS( "", con );
		int linPag = imp.verifLinPag() - 1;
		String sLinha = Funcoes.replicate( "-", 134 );

		try {

			PreparedStatement ps = con.prepareStatement( "SELECT X.CODPROD, P.DESCPROD, X.CODALMOX, X.SLDGRAVADO, X.SLDMOV FROM ( "
					+ "SELECT CODEMPPD, CODFILIALPD, CODPROD, CODALMOX, SUM(SLDGRAVADO) SLDGRAVADO, SUM(SLDMOV) SLDMOV FROM ( "
					+ "SELECT S.CODEMPPD, S.CODFILIALPD, S.CODPROD, S.CODALMOX, COALESCE(S.SLDPROD,0) SLDGRAVADO, 0 SLDMOV "
					+ "FROM EQSALDOPROD S WHERE S.CODEMP=? AND S.CODFILIAL=? "
					+ "UNION ALL SELECT M.CODEMPPD, M.CODFILIALPD, M.CODPROD, M.CODALMOX, 0, "
					+ "CASE WHEN M.TIPOMOVPROD='E' THEN M.QTDMOVPROD ELSE -M.QTDMOVPROD END "
					+ "FROM EQMOVPROD M WHERE M.CODEMP=? AND M.CODFILIAL=? AND M.ESTOQMOVPROD='S' "
					+ ") GROUP BY CODEMPPD, CODFILIALPD, CODPROD, CODALMOX ) X "
					+ "INNER JOIN EQPRODUTO P ON P.CODEMP=X.CODEMPPD AND P.CODFILIAL=X.CODFILIALPD AND P.CODPROD=X.CODPROD "
					+ "WHERE X.SLDGRAVADO<>X.SLDMOV ORDER BY P.DESCPROD, X.CODALMOX" );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "EQSALDOPROD" ) );
			ps.setInt( 3, Aplicativo.iCodEmp );
			ps.setInt( 4, ListaCampos.getMasterFilial( "EQMOVPROD" ) );
			ResultSet rs = ps.executeQuery();

			imp.limpaPags();
			imp.montaCab();
			imp.setTitulo( "Conferência de Estoque" );
			cabecalho( imp, sLinha );

			while ( rs.next() ) {

				if ( imp.pRow() >= linPag ) {
					imp.say( imp.pRow() + 1, 0, "+" + sLinha + "+" );
					imp.incPags();
					imp.eject();
					cabecalho( imp, sLinha );
				}

				BigDecimal bGravado = rs.getBigDecimal( "SLDGRAVADO" );
				BigDecimal bMov = rs.getBigDecimal( "SLDMOV" );
				imp.say( imp.pRow() + 1, 0, "| " + rs.getInt( "CODPROD" ) );
				imp.say( imp.pRow() + 0, 12, Funcoes.copy( rs.getString( "DESCPROD" ), 60 ) );
				imp.say( imp.pRow() + 0, 74, Funcoes.alinhaDir( rs.getInt( "CODALMOX" ), 6 ) );
				imp.say( imp.pRow() + 0, 82, qtd( bGravado ) );
				imp.say( imp.pRow() + 0, 99, qtd( bMov ) );
				imp.say( imp.pRow() + 0, 116, qtd( bGravado.subtract( bMov ) ) );
				imp.say( imp.pRow() + 0, 135, "|" );

			}

			imp.say( imp.pRow() + 1, 0, "+" + sLinha + "+" );
			imp.eject();
			imp.fechaGravacao();

			rs.close();
			ps.close();
			if ( !con.getAutoCommit() )
				con.commit();

		} catch ( SQLException err ) {
			Funcoes.mensagemErro( this, "Erro ao conferir o estoque!\n" + err.getMessage(), true, con, err );
		}

		if ( bVisualizar )
			imp.preview( this );
		else
			imp.print();

	}

	private void cabecalho( ImprimeOS imp, String sLinha ) {

		imp.impCab( 136, true );
		imp.say( imp.pRow() + 1, 0, "+" + sLinha + "+" );
		imp.say( imp.pRow() + 1, 0, "| Código" );
		imp.say( imp.pRow() + 0, 12, "Descrição do produto" );
		imp.say( imp.pRow() + 0, 74, "Almox." );
		imp.say( imp.pRow() + 0, 82, "   Saldo gravado" );
		imp.say( imp.pRow() + 0, 99, "  Saldo p/movim." );
		imp.say( imp.pRow() + 0, 116, "       Diferença" );
		imp.say( imp.pRow() + 0, 135, "|" );
		imp.say( imp.pRow() + 1, 0, "|" + sLinha + "|" );

	}

	private String qtd( BigDecimal bValor ) {

		return Funcoes.strDecimalToStrCurrency( 16, Aplicativo.casasDec, bValor.toPlainString() );

	}
}
