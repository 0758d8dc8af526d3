package erp.producao;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.ERelatorio;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;

import org.freedom.componentes.ImprimeOS;
import org.freedom.componentes.JLabelPad;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;

/**
 * Conferência da coleta diária: os litros coletados de cada produtor no dia, o número de
 * produtores e o total do dia.
 */
public class EConfColeta extends ERelatorio {

	private static final long serialVersionUID = 1L;

	private JTextFieldPad txtData = new JTextFieldPad( 1, 10, 0 );

	public EConfColeta() {

		setTitulo( "Conferência da Coleta Diária" );
		setAtribos( 80, 80, 320, 140 );

		adic( new JLabelPad( "Data da coleta" ), 7, 0, 120, 20 );
		adic( txtData, 7, 20, 100, 20 );

		txtData.setVlrDate( new Date() );

	}

	public void imprimir( boolean bVisualizar ) {

		if ( txtData.getVlrDate() == null ) {
			Funcoes.mensagemInforma( this, "Informe a data da coleta!" );
			txtData.requestFocus();
			return;
		}

		Calendar cal = Calendar.getInstance();
		cal.setTime( txtData.getVlrDate() );
		String sDia = "DIA" + Funcoes.strZero( String.valueOf( cal.get( Calendar.DAY_OF_MONTH ) ), 2 );

		ImprimeOS imp = new ImprimeOS( "", con );
		int linPag = imp.verifLinPag() - 1;
		String sLinha = Funcoes.replicate( "-", 78 );
		BigDecimal bTotal = BigDecimal.ZERO;
		int iProdutores = 0;

		try {
			PreparedStatement ps = con.prepareStatement( "SELECT C.CODFOR, F.RAZFOR, C." + sDia + " LITROS FROM CPCOLETAPROD C "
					+ "JOIN CPFORNECED F ON F.CODEMP=C.CODEMPFR AND F.CODFILIAL=C.CODFILIALFR AND F.CODFOR=C.CODFOR "
					+ "WHERE C.CODEMP=? AND C.CODFILIAL=? AND C.ANO=? AND C.MES=? AND C." + sDia + " IS NOT NULL ORDER BY F.RAZFOR" );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "CPCOLETAPROD" ) );
			ps.setInt( 3, cal.get( Calendar.YEAR ) );
			ps.setInt( 4, cal.get( Calendar.MONTH ) + 1 );
			ResultSet rs = ps.executeQuery();

			imp.limpaPags();
			imp.montaCab();
			imp.setTitulo( "Conferência da Coleta Diária" );
			imp.addSubTitulo( "Data: " + txtData.getVlrString() );

			while ( rs.next() ) {
				if ( imp.pRow() >= linPag ) {
					imp.say( imp.pRow() + 1, 0, "+" + sLinha + "+" );
					imp.incPags();
					imp.eject();
				}
				if ( imp.pRow() == 0 )
					cabecalho( imp, sLinha );

				imp.say( imp.pRow() + 1, 0, "| " + Funcoes.alinhaDir( rs.getInt( "CODFOR" ), 8 ) + " | " + Funcoes.copy( rs.getString( "RAZFOR" ), 45 )
						+ " | " + Funcoes.strDecimalToStrCurrency( 15, 2, rs.getString( "LITROS" ) ) );
				imp.say( imp.pRow(), 79, "|" );
				bTotal = bTotal.add( rs.getBigDecimal( "LITROS" ) );
				iProdutores++;
			}
			rs.close();
			ps.close();

			if ( imp.pRow() == 0 )
				cabecalho( imp, sLinha );
			imp.say( imp.pRow() + 1, 0, "|" + sLinha + "|" );
			imp.say( imp.pRow() + 1, 0, "| Produtores: " + iProdutores );
			imp.say( imp.pRow(), 40, "Total do dia" );
			imp.say( imp.pRow(), 61, Funcoes.strDecimalToStrCurrency( 15, 2, bTotal.toString() ) );
			imp.say( imp.pRow(), 79, "|" );
			imp.say( imp.pRow() + 1, 0, "+" + sLinha + "+" );
			imp.eject();
			imp.fechaGravacao();

			if ( !con.getAutoCommit() )
				con.commit();

		} catch ( SQLException err ) {
			Funcoes.mensagemErro( this, "Erro ao consultar a coleta do dia!\n" + err.getMessage(), true, con, err );
		}

		if ( bVisualizar )
			imp.preview( this );
		else
			imp.print();

	}

	private void cabecalho( ImprimeOS imp, String sLinha ) {

		imp.impCab( 80, false );
		imp.say( imp.pRow() + 1, 0, "|" + sLinha + "|" );
		imp.say( imp.pRow() + 1, 0, "| " + Funcoes.copy( "Cód.for.", 8 ) + " | " + Funcoes.copy( "Produtor", 45 ) + " | " + Funcoes.alinhaDir( "Litros", 15 ) );
		imp.say( imp.pRow(), 79, "|" );
		imp.say( imp.pRow() + 1, 0, "|" + sLinha + "|" );

	}
}
