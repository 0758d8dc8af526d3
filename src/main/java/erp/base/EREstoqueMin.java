package erp.base;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.ERelatorio;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.freedom.componentes.GuardaCampo;
import org.freedom.componentes.ImprimeOS;
import org.freedom.componentes.JLabelPad;
import org.freedom.componentes.JTextFieldFK;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;

/**
 * Produtos ativos com saldo abaixo do estoque mínimo (QTDMINPROD), com a quantidade que falta.
 */
public class EREstoqueMin extends ERelatorio {

	private static final long serialVersionUID = 1L;

	private JTextFieldPad txtCodGrup = new JTextFieldPad( 0, 14, 0 );

	private JTextFieldFK txtDescGrup = new JTextFieldFK( 0, 50, 0 );

	private ListaCampos lcGrup = new ListaCampos( this );

	public EREstoqueMin() {

		setTitulo( "Estoque Mínimo" );
		setAtribos( 50, 50, 350, 130 );

		lcGrup.add( new GuardaCampo( txtCodGrup, "CodGrup", "Cód.grupo", (byte) 1, false ) );
		lcGrup.add( new GuardaCampo( txtDescGrup, "DescGrup", "Descrição do grupo", (byte) -3, false ) );
		lcGrup.montaSql( false, "GRUPO", "EQ" );
		lcGrup.setReadOnly( true );
		txtCodGrup.setTabelaExterna( lcGrup );
		txtCodGrup.setFK( true );
		txtCodGrup.setNomeCampo( "CodGrup" );

		adic( new JLabelPad( "Cód.grupo" ), 7, 0, 100, 20 );
		adic( txtCodGrup, 7, 20, 100, 20 );
		adic( new JLabelPad( "Descrição do grupo" ), 110, 0, 200, 20 );
		adic( txtDescGrup, 110, 20, 200, 20 );

	}

	public void imprimir( boolean bVisualizar ) {

		boolean bGrupo = txtCodGrup.getVlrString().trim().length() > 0;

		ImprimeOS imp = new ImprimeOS( "", con );
		int linPag = imp.verifLinPag() - 1;
		String sLinha = Funcoes.replicate( "-", 134 );

		try {

			PreparedStatement ps = con.prepareStatement( "SELECT CODPROD, DESCPROD, CODUNID, COALESCE(QTDMINPROD,0) QTDMINPROD, "
					+ "COALESCE(SLDPROD,0) SLDPROD FROM EQPRODUTO WHERE CODEMP=? AND CODFILIAL=? AND ATIVOPROD='S' AND TIPOPROD<>'S' "
					+ "AND COALESCE(SLDPROD,0)<COALESCE(QTDMINPROD,0) " + ( bGrupo ? "AND CODGRUP=? " : "" ) + "ORDER BY DESCPROD" );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "EQPRODUTO" ) );
			if ( bGrupo )
				ps.setString( 3, txtCodGrup.getVlrString().trim() );
			ResultSet rs = ps.executeQuery();

			imp.limpaPags();
			imp.montaCab();
			imp.setTitulo( "Estoque Mínimo" );
			if ( bGrupo )
				imp.addSubTitulo( "GRUPO: " + txtCodGrup.getVlrString().trim() + " - " + txtDescGrup.getVlrString().trim() );
			cabecalho( imp, sLinha );

			while ( rs.next() ) {

				if ( imp.pRow() >= linPag ) {
					imp.say( imp.pRow() + 1, 0, "+" + sLinha + "+" );
					imp.incPags();
					imp.eject();
					cabecalho( imp, sLinha );
				}

				BigDecimal bMin = rs.getBigDecimal( "QTDMINPROD" );
				BigDecimal bSaldo = rs.getBigDecimal( "SLDPROD" );
				imp.say( imp.pRow() + 1, 0, "| " + rs.getInt( "CODPROD" ) );
				imp.say( imp.pRow() + 0, 12, Funcoes.copy( rs.getString( "DESCPROD" ), 60 ) );
				imp.say( imp.pRow() + 0, 74, Funcoes.copy( rs.getString( "CODUNID" ), 6 ) );
				imp.say( imp.pRow() + 0, 82, qtd( bMin ) );
				imp.say( imp.pRow() + 0, 99, qtd( bSaldo ) );
				imp.say( imp.pRow() + 0, 116, qtd( bMin.subtract( bSaldo ) ) );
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
			Funcoes.mensagemErro( this, "Erro ao consultar os produtos!\n" + err.getMessage(), true, con, err );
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
		imp.say( imp.pRow() + 0, 74, "Unid." );
		imp.say( imp.pRow() + 0, 82, "  Estoque mínimo" );
		imp.say( imp.pRow() + 0, 99, "           Saldo" );
		imp.say( imp.pRow() + 0, 116, "           Falta" );
		imp.say( imp.pRow() + 0, 135, "|" );
		imp.say( imp.pRow() + 1, 0, "|" + sLinha + "|" );

	}

	private String qtd( BigDecimal bValor ) {

		return Funcoes.strDecimalToStrCurrency( 16, Aplicativo.casasDec, bValor.toPlainString() );

	}

	public void setConexao( Connection cn ) {

		super.setConexao( cn );
		lcGrup.setConexao( cn );

	}
}
