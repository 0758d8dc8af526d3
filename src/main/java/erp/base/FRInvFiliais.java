package erp.base;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.ERelatorio;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import org.freedom.componentes.ImprimeOS;
import org.freedom.componentes.JLabelPad;
import org.freedom.componentes.JTextFieldPad;

/**
 * Totais por filial do inventário gerado numa data (EQINVPROD): número de itens, quantidade e
 * valor (quantidade x preço de custo) de cada filial da empresa.
 */
public class FRInvFiliais extends ERelatorio {

	private static final long serialVersionUID = 1L;

	private JTextFieldPad txtDataInv = new JTextFieldPad( 1, 10, 0 );

	public FRInvFiliais() {

		setTitulo( "Totais do Inventário por Filial" );
		setAtribos( 50, 50, 250, 130 );

		adic( new JLabelPad( "Data do inventário" ), 7, 0, 120, 20 );
		adic( txtDataInv, 7, 20, 120, 20 );

		txtDataInv.setVlrDate( new Date() );

	}

	public void imprimir( boolean bVisualizar ) {

		if ( txtDataInv.getVlrString().trim().length() == 0 ) {
			Funcoes.mensagemInforma( this, "Informe a data do inventário!" );
			txtDataInv.requestFocus();
			return;
		}

		ImprimeOS imp = new ImprimeOS( "", con );
		String sLinha = Funcoes.replicate( "-", 134 );
		int iItens = 0;
		BigDecimal bQtd = BigDecimal.ZERO;
		BigDecimal bValor = BigDecimal.ZERO;

		try {

			PreparedStatement ps = con.prepareStatement( "SELECT I.CODFILIAL, COALESCE(F.NOMEFILIAL,'') NOMEFILIAL, COUNT(*) ITENS, SUM(COALESCE(I.QTDINVP,0)) QTD, "
					+ "SUM(COALESCE(I.QTDINVP,0)*COALESCE(I.PRECOINVP,0)) VALOR FROM EQINVPROD I "
					+ "LEFT JOIN SGFILIAL F ON F.CODEMP=I.CODEMP AND F.CODFILIAL=I.CODFILIAL "
					+ "WHERE I.CODEMP=? AND I.DATAINVP=? GROUP BY I.CODFILIAL, F.NOMEFILIAL ORDER BY I.CODFILIAL" );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setDate( 2, Funcoes.dateToSQLDate( txtDataInv.getVlrDate() ) );
			ResultSet rs = ps.executeQuery();

			imp.limpaPags();
			imp.montaCab();
			imp.setTitulo( "Totais do Inventário por Filial" );
			imp.addSubTitulo( "INVENTÁRIO EM " + txtDataInv.getVlrString() );
			imp.impCab( 136, true );
			imp.say( imp.pRow() + 1, 0, "+" + sLinha + "+" );
			imp.say( imp.pRow() + 1, 0, "| Filial" );
			imp.say( imp.pRow() + 0, 70, "   Itens" );
			imp.say( imp.pRow() + 0, 82, "      Quantidade" );
			imp.say( imp.pRow() + 0, 116, "           Valor" );
			imp.say( imp.pRow() + 0, 135, "|" );
			imp.say( imp.pRow() + 1, 0, "|" + sLinha + "|" );

			while ( rs.next() ) {
				iItens += rs.getInt( "ITENS" );
				bQtd = bQtd.add( rs.getBigDecimal( "QTD" ) );
				bValor = bValor.add( rs.getBigDecimal( "VALOR" ) );
				linha( imp, rs.getInt( "CODFILIAL" ) + " - " + rs.getString( "NOMEFILIAL" ), rs.getInt( "ITENS" ), rs.getBigDecimal( "QTD" ), rs.getBigDecimal( "VALOR" ) );
			}

			imp.say( imp.pRow() + 1, 0, "|" + sLinha + "|" );
			linha( imp, "Total", iItens, bQtd, bValor );
			imp.say( imp.pRow() + 1, 0, "+" + sLinha + "+" );
			imp.eject();
			imp.fechaGravacao();

			rs.close();
			ps.close();
			if ( !con.getAutoCommit() )
				con.commit();

		} catch ( SQLException err ) {
			Funcoes.mensagemErro( this, "Erro ao consultar o inventário!\n" + err.getMessage(), true, con, err );
		}

		if ( bVisualizar )
			imp.preview( this );
		else
			imp.print();

	}

	private void linha( ImprimeOS imp, String sFilial, int iItens, BigDecimal bQtd, BigDecimal bValor ) {

		imp.say( imp.pRow() + 1, 0, "| " + Funcoes.copy( sFilial, 60 ) );
		imp.say( imp.pRow() + 0, 70, Funcoes.alinhaDir( iItens, 8 ) );
		imp.say( imp.pRow() + 0, 82, Funcoes.strDecimalToStrCurrency( 16, Aplicativo.casasDec, bQtd.toPlainString() ) );
		imp.say( imp.pRow() + 0, 116, Funcoes.strDecimalToStrCurrency( 16, 2, bValor.toPlainString() ) );
		imp.say( imp.pRow() + 0, 135, "|" );

	}
}
