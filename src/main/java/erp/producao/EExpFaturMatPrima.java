/*
 * exportar checks the month, year and file name, and refuses a month whose CPPARAMCOLETA row is
 * not closed. It collects one line per producer with liters above zero into memory, and only after
 * the query ends does it write the whole text to disk. valor formats the number columns. When no
 * producer qualifies nothing is written, so an earlier file of the same name stays as it was.
 */
package erp.producao;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.EFilho;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;

import javax.swing.JButton;

import org.freedom.bmps.Icone;
import org.freedom.componentes.JLabelPad;
import org.freedom.componentes.JPanelPad;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;

/**
 * Exportação para faturamento de matéria-prima: grava num arquivo texto uma linha por produtor com
 * a coleta do mês já fechado (código;CNPJ ou CPF;razão social;litros;preço médio;valor;Funrural,
 * separados por ';', com ponto decimal).
 */
public class EExpFaturMatPrima extends EFilho {

	private static final long serialVersionUID = 1L;

	private JPanelPad pinCab = new JPanelPad( 420, 110 );

	private JTextFieldPad txtMes = new JTextFieldPad( 4, 2, 0 );

	private JTextFieldPad txtAno = new JTextFieldPad( 4, 4, 0 );

	private JTextFieldPad txtArquivo = new JTextFieldPad( 0, 200, 0 );

	private JButton btExportar = new JButton( "Exportar", Icone.novo( "btExecuta.gif" ) );

	public EExpFaturMatPrima() {

		super( false );
		setTitulo( "Exportação para Faturamento de Matéria-Prima" );
		setAtribos( 50, 50, 440, 180 );

		pinCab.adic( new JLabelPad( "Mês" ), 7, 0, 40, 20 );
		pinCab.adic( txtMes, 7, 20, 40, 20 );
		pinCab.adic( new JLabelPad( "Ano" ), 50, 0, 60, 20 );
		pinCab.adic( txtAno, 50, 20, 60, 20 );
		pinCab.adic( new JLabelPad( "Arquivo" ), 7, 40, 390, 20 );
		pinCab.adic( txtArquivo, 7, 60, 390, 20 );
		pinCab.adic( btExportar, 277, 10, 120, 30 );

		getContentPane().add( pinCab );
		adicBotaoSair();

		// Month and year default to the current ones, with +1 because Calendar months start at 0.
		Calendar cal = Calendar.getInstance();
		txtMes.setVlrInteger( cal.get( Calendar.MONTH ) + 1 );
		txtAno.setVlrInteger( cal.get( Calendar.YEAR ) );
		// A file name is suggested only when the system folder is set.
		if ( Aplicativo.pastaSistema.length() > 0 )
			txtArquivo.setVlrString( Aplicativo.pastaSistema + "/fatmatprima.txt" );

		btExportar.addActionListener( this );

	}

	private static String valor( BigDecimal valor ) {

		// toPlainString avoids exponent notation, so a value held as 1.5E+3 is written as 1500,
		// with a dot as the decimal mark; a null column is written as 0.
		return valor == null ? "0" : valor.toPlainString();
	}

	private void exportar() {

		// The month must lie in 1..12 and the year must be positive.
		if ( txtMes.getVlrInteger() < 1 || txtMes.getVlrInteger() > 12 || txtAno.getVlrInteger() <= 0 ) {
			Funcoes.mensagemInforma( this, "Informe o mês e o ano!" );
			txtMes.requestFocus();
			return;
		}
		if ( txtArquivo.getVlrString().trim().length() == 0 ) {
			Funcoes.mensagemInforma( this, "Informe o arquivo!" );
			txtArquivo.requestFocus();
			return;
		}

		StringBuilder sb = new StringBuilder();
		int iProdutores = 0;

		try {
			PreparedStatement ps = con.prepareStatement( "SELECT FECHADA FROM CPPARAMCOLETA WHERE CODEMP=? AND CODFILIAL=? AND ANO=? AND MES=?" );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "CPPARAMCOLETA" ) );
			ps.setInt( 3, txtAno.getVlrInteger() );
			ps.setInt( 4, txtMes.getVlrInteger() );
			ResultSet rs = ps.executeQuery();
			// A month with no parameters row counts as open, the same as one whose FECHADA is
			// anything but 'S'.
			boolean bFechada = rs.next() && "S".equals( rs.getString( 1 ) );
			rs.close();
			ps.close();
			if ( !bFechada ) {
				Funcoes.mensagemInforma( this, "Feche a coleta do mês antes de exportar!" );
				return;
			}

			// COALESCE takes the CNPJ and falls back to the CPF; only rows with liters above zero
			// are exported, ordered by producer code.
			ps = con.prepareStatement( "SELECT C.CODFOR, COALESCE(F.CNPJFOR,F.CPFFOR) DOC, F.RAZFOR, C.TOTALLITROS, C.PRECOUNITARIO, C.VLRTOTAL, C.VLRFUNRURAL "
					+ "FROM CPCOLETAPROD C JOIN CPFORNECED F ON F.CODEMP=C.CODEMPFR AND F.CODFILIAL=C.CODFILIALFR AND F.CODFOR=C.CODFOR "
					+ "WHERE C.CODEMP=? AND C.CODFILIAL=? AND C.ANO=? AND C.MES=? AND C.TOTALLITROS > 0 ORDER BY C.CODFOR" );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "CPCOLETAPROD" ) );
			ps.setInt( 3, txtAno.getVlrInteger() );
			ps.setInt( 4, txtMes.getVlrInteger() );
			rs = ps.executeQuery();
			while ( rs.next() ) {
				// Text columns are trimmed and a null one becomes an empty field. Each line ends
				// with CR LF; a producer with 1500 liters and no Funrural value ends its line with
				// ;1500 for the liters and ;0 for the Funrural.
				sb.append( rs.getInt( "CODFOR" ) ).append( ';' ).append( rs.getString( "DOC" ) == null ? "" : rs.getString( "DOC" ).trim() ).append( ';' )
						.append( rs.getString( "RAZFOR" ) == null ? "" : rs.getString( "RAZFOR" ).trim() ).append( ';' ).append( valor( rs.getBigDecimal( "TOTALLITROS" ) ) )
						.append( ';' ).append( valor( rs.getBigDecimal( "PRECOUNITARIO" ) ) ).append( ';' ).append( valor( rs.getBigDecimal( "VLRTOTAL" ) ) )
						.append( ';' ).append( valor( rs.getBigDecimal( "VLRFUNRURAL" ) ) ).append( "\r\n" );
				iProdutores++;
			}
			rs.close();
			ps.close();

			// With auto-commit off the reads ran inside a transaction, and committing ends it.
			if ( !con.getAutoCommit() )
				con.commit();

		} catch ( SQLException err ) {
			Funcoes.mensagemErro( this, "Erro ao consultar a coleta do mês!\n" + err.getMessage(), true, con, err );
			return;
		}

		if ( iProdutores == 0 ) {
			Funcoes.mensagemInforma( this, "Não há coleta no mês!" );
			return;
		}

		// Making the path absolute gives getParent a folder even for a bare file name, and
		// createDirectories then creates any missing folders.
		Path arq = Paths.get( txtArquivo.getVlrString().trim() ).toAbsolutePath();
		try {
			Files.createDirectories( arq.getParent() );
			// Files.write with no options creates the file or truncates an existing one, so each
			// export replaces the previous content.
			Files.write( arq, sb.toString().getBytes( StandardCharsets.UTF_8 ) );
		} catch ( IOException err ) {
			Funcoes.mensagemErro( this, "Erro ao gravar o arquivo!\n" + err.getMessage(), true, con, err );
			return;
		}

		Funcoes.mensagemInforma( this, iProdutores + " produtor(es) exportado(s) para " + txtArquivo.getVlrString().trim() + "." );

	}

	public void actionPerformed( ActionEvent evt ) {

		// Only the export button is handled.
		if ( evt.getSource() == btExportar )
			exportar();

	}
}
