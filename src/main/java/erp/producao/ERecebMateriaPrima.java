/*
 * The date, a producer from the active-supplier lookup and the liters are saved by gravar into
 * that producer's CPCOLETAPROD row for the date's year and month. The grid lists what is already
 * recorded for the date. gravar checks that the month is not closed, finds or creates the month
 * row, overwrites the day column and recomputes the fortnight and month totals from the stored
 * days, in one transaction when auto-commit is off. carregaDia refills the grid when the date
 * loses focus, after each save and when the connection is set.
 */
package erp.producao;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.EFilho;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JScrollPane;

import org.freedom.bmps.Icone;
import org.freedom.componentes.GuardaCampo;
import org.freedom.componentes.JLabelPad;
import org.freedom.componentes.JPanelPad;
import org.freedom.componentes.JTextFieldFK;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;
import org.freedom.componentes.StringDireita;
import org.freedom.componentes.Tabela;

/**
 * Recebimento de matéria-prima: os litros de leite coletados de cada produtor no dia vão para a
 * coluna do dia (DIA01 a DIA31) da coleta do mês dele (CPCOLETAPROD, criada na primeira coleta do
 * mês), e os totais das quinzenas e do mês são refeitos. Mês fechado não recebe coleta.
 */
public class ERecebMateriaPrima extends EFilho implements FocusListener {

	private static final long serialVersionUID = 1L;

	private JPanelPad pinCab = new JPanelPad( 560, 70 );

	private JTextFieldPad txtData = new JTextFieldPad( 1, 10, 0 );

	private JTextFieldPad txtCodFor = new JTextFieldPad( 4, 8, 0 );

	private JTextFieldFK txtRazFor = new JTextFieldFK( 0, 80, 0 );

	/**
	 * Two decimal places, as shown in the grid.
	 */
	private JTextFieldPad txtLitros = new JTextFieldPad( 8, 15, 2 );

	private JButton btGravar = new JButton( "Gravar", Icone.novo( "btOk.gif" ) );

	/**
	 * Shows code, producer and liters of the entries already recorded for the date.
	 */
	private Tabela tab = new Tabela();

	/**
	 * Supplier lookup built by hand over the CP supplier table, read-only.
	 */
	private ListaCampos lcFor = new ListaCampos( this );

	public ERecebMateriaPrima() {

		super( false );
		setTitulo( "Recebimento de Matéria-Prima" );
		setAtribos( 50, 50, 580, 400 );

		lcFor.add( new GuardaCampo( txtCodFor, "CodFor", "Cód.for.", (byte) 1, false ) );
		lcFor.add( new GuardaCampo( txtRazFor, "RazFor", "Razão social do produtor", (byte) -3, false ) );
		lcFor.montaSql( false, "FORNECED", "CP" );
		// Only suppliers with ATIVOFOR = 'S' can be chosen, so the code of an inactive supplier is
		// not found.
		lcFor.setWhereAdic( "ATIVOFOR='S'" );
		lcFor.setReadOnly( true );
		txtCodFor.setTabelaExterna( lcFor );
		txtCodFor.setFK( true );
		txtCodFor.setNomeCampo( "CodFor" );

		pinCab.adic( new JLabelPad( "Data" ), 7, 0, 90, 20 );
		pinCab.adic( txtData, 7, 20, 90, 20 );
		pinCab.adic( new JLabelPad( "Cód.for." ), 100, 0, 70, 20 );
		pinCab.adic( txtCodFor, 100, 20, 70, 20 );
		pinCab.adic( new JLabelPad( "Produtor" ), 173, 0, 180, 20 );
		pinCab.adic( txtRazFor, 173, 20, 180, 20 );
		pinCab.adic( new JLabelPad( "Litros" ), 356, 0, 80, 20 );
		pinCab.adic( txtLitros, 356, 20, 80, 20 );
		pinCab.adic( btGravar, 439, 15, 120, 30 );

		getContentPane().add( pinCab, BorderLayout.NORTH );
		getContentPane().add( new JScrollPane( tab ), BorderLayout.CENTER );
		adicBotaoSair();

		tab.adicColuna( "Cód.for." );
		tab.adicColuna( "Razão social do produtor" );
		tab.adicColuna( "Litros" );
		tab.setTamColuna( 70, 0 );
		tab.setTamColuna( 330, 1 );
		tab.setTamColuna( 100, 2 );

		txtData.setVlrDate( new Date() );
		txtData.addFocusListener( this );
		btGravar.addActionListener( this );

	}

	private static String coluna( int iDia ) {

		// Day 5 gives DIA05 and day 31 gives DIA31; callers pass the day of a real date or a range
		// inside 1..31, so only DIA01 to DIA31 arise.
		return "DIA" + Funcoes.strZero( String.valueOf( iDia ), 2 );
	}

	/** COALESCE(DIAxx,0) somados, do dia iIni ao iFim. */
	private static String soma( int iIni, int iFim ) {

		StringBuilder sb = new StringBuilder();
		// soma(1, 3) gives COALESCE(DIA01,0)+COALESCE(DIA02,0)+COALESCE(DIA03,0); the + is left
		// out before the first term.
		for ( int i = iIni; i <= iFim; i++ )
			sb.append( i > iIni ? "+" : "" ).append( "COALESCE(" ).append( coluna( i ) ).append( ",0)" );
		return sb.toString();
	}

	/** Lista a coleta de cada produtor no dia informado. */
	private void carregaDia() {

		// The grid is cleared first, so a missing date or connection leaves it empty instead of
		// showing another day.
		tab.limpa();
		Date data = txtData.getVlrDate();
		// con is still null while the constructor runs; setConexao calls this method again once
		// the connection is set.
		if ( data == null || con == null )
			return;

		Calendar cal = Calendar.getInstance();
		cal.setTime( data );
		String sDia = coluna( cal.get( Calendar.DAY_OF_MONTH ) );

		try {
			// The day column is part of the SQL text because a placeholder cannot name a column.
			// Rows with a null day are left out, so only producers with an entry that day appear,
			// a recorded zero included.
			PreparedStatement ps = con.prepareStatement( "SELECT C.CODFOR, F.RAZFOR, C." + sDia + " FROM CPCOLETAPROD C "
					+ "JOIN CPFORNECED F ON F.CODEMP=C.CODEMPFR AND F.CODFILIAL=C.CODFILIALFR AND F.CODFOR=C.CODFOR "
					+ "WHERE C.CODEMP=? AND C.CODFILIAL=? AND C.ANO=? AND C.MES=? AND C." + sDia + " IS NOT NULL ORDER BY F.RAZFOR" );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "CPCOLETAPROD" ) );
			ps.setInt( 3, cal.get( Calendar.YEAR ) );
			ps.setInt( 4, cal.get( Calendar.MONTH ) + 1 );
			ResultSet rs = ps.executeQuery();
			while ( rs.next() ) {
				tab.adicLinha( new Object[] { new StringDireita( rs.getString( 1 ) ), rs.getString( 2 ),
						new StringDireita( Funcoes.strDecimalToStrCurrency( 2, rs.getString( 3 ) ) ) } );
			}
			rs.close();
			ps.close();

			// With auto-commit off, committing ends the read transaction.
			if ( !con.getAutoCommit() )
				con.commit();

		} catch ( SQLException err ) {
			Funcoes.mensagemErro( this, "Erro ao carregar a coleta do dia!\n" + err.getMessage(), true, con, err );
		}

	}

	private void gravar() {

		Date data = txtData.getVlrDate();
		if ( data == null ) {
			Funcoes.mensagemInforma( this, "Informe a data da coleta!" );
			txtData.requestFocus();
			return;
		}
		if ( lcFor.getStatus() != ListaCampos.LCS_SELECT ) {
			Funcoes.mensagemInforma( this, "Informe o produtor!" );
			txtCodFor.requestFocus();
			return;
		}
		// Zero is accepted and stored as 0. The day then appears in the grid and in the conference
		// report, while the day count of the comparison report ignores it.
		if ( txtLitros.getVlrString().trim().length() == 0 || txtLitros.getVlrBigDecimal().signum() < 0 ) {
			Funcoes.mensagemInforma( this, "Informe os litros coletados!" );
			txtLitros.requestFocus();
			return;
		}

		Calendar cal = Calendar.getInstance();
		cal.setTime( data );
		int iAno = cal.get( Calendar.YEAR );
		int iMes = cal.get( Calendar.MONTH ) + 1;
		int iFilial = ListaCampos.getMasterFilial( "CPCOLETAPROD" );

		try {
			PreparedStatement ps = con.prepareStatement( "SELECT FECHADA FROM CPPARAMCOLETA WHERE CODEMP=? AND CODFILIAL=? AND ANO=? AND MES=?" );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "CPPARAMCOLETA" ) );
			ps.setInt( 3, iAno );
			ps.setInt( 4, iMes );
			ResultSet rs = ps.executeQuery();
			// A month with no parameters row is treated as open.
			boolean bFechada = rs.next() && "S".equals( rs.getString( 1 ) );
			rs.close();
			ps.close();
			if ( bFechada ) {
				Funcoes.mensagemInforma( this, "A coleta de " + Funcoes.strZero( String.valueOf( iMes ), 2 ) + "/" + iAno + " já foi fechada!" );
				return;
			}

			// A coleta do mês do produtor; na primeira coleta do mês ela é criada.
			ps = con.prepareStatement( "SELECT CODCOLETA FROM CPCOLETAPROD WHERE CODEMP=? AND CODFILIAL=? AND ANO=? AND MES=? "
					+ "AND CODEMPFR=? AND CODFILIALFR=? AND CODFOR=?" );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, iFilial );
			ps.setInt( 3, iAno );
			ps.setInt( 4, iMes );
			ps.setInt( 5, lcFor.getCodEmp() );
			ps.setInt( 6, lcFor.getCodFilial() );
			ps.setInt( 7, txtCodFor.getVlrInteger() );
			rs = ps.executeQuery();
			// 0 means the producer has no row for this month yet.
			int iCodColeta = rs.next() ? rs.getInt( 1 ) : 0;
			rs.close();
			ps.close();

			if ( iCodColeta == 0 ) {
				// The new code is the highest for the company and branch plus one, or 1 when none
				// exist; it is inserted right after being read.
				ps = con.prepareStatement( "SELECT COALESCE(MAX(CODCOLETA),0)+1 FROM CPCOLETAPROD WHERE CODEMP=? AND CODFILIAL=?" );
				ps.setInt( 1, Aplicativo.iCodEmp );
				ps.setInt( 2, iFilial );
				rs = ps.executeQuery();
				rs.next();
				iCodColeta = rs.getInt( 1 );
				rs.close();
				ps.close();

				// The new row carries only the key and the producer; the day and total columns are
				// filled by the updates below.
				ps = con.prepareStatement( "INSERT INTO CPCOLETAPROD ( CODEMP, CODFILIAL, CODCOLETA, ANO, MES, CODEMPFR, CODFILIALFR, CODFOR ) "
						+ "VALUES ( ?, ?, ?, ?, ?, ?, ?, ? )" );
				ps.setInt( 1, Aplicativo.iCodEmp );
				ps.setInt( 2, iFilial );
				ps.setInt( 3, iCodColeta );
				ps.setInt( 4, iAno );
				ps.setInt( 5, iMes );
				ps.setInt( 6, lcFor.getCodEmp() );
				ps.setInt( 7, lcFor.getCodFilial() );
				ps.setInt( 8, txtCodFor.getVlrInteger() );
				ps.executeUpdate();
				ps.close();
			}

			// Sets rather than adds, so saving the same producer and day again replaces the
			// earlier liters.
			ps = con.prepareStatement( "UPDATE CPCOLETAPROD SET " + coluna( cal.get( Calendar.DAY_OF_MONTH ) ) + "=? WHERE CODEMP=? AND CODFILIAL=? AND CODCOLETA=?" );
			ps.setBigDecimal( 1, txtLitros.getVlrBigDecimal() );
			ps.setInt( 2, Aplicativo.iCodEmp );
			ps.setInt( 3, iFilial );
			ps.setInt( 4, iCodColeta );
			ps.executeUpdate();
			ps.close();

			// Os totais vêm do que já está gravado nos dias, por isso num segundo UPDATE.
			ps = con.prepareStatement( "UPDATE CPCOLETAPROD SET TOTALPRIMQUIN=" + soma( 1, 15 ) + ", TOTALSEGUQUIN=" + soma( 16, 31 )
					+ ", TOTALLITROS=" + soma( 1, 31 ) + " WHERE CODEMP=? AND CODFILIAL=? AND CODCOLETA=?" );
			// Days 1–15 form the first fortnight and 16–31 the second, with null days counting as
			// 0: 10 liters on day 3 and 20 on day 20 give 10, 20 and 30.
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, iFilial );
			ps.setInt( 3, iCodColeta );
			ps.executeUpdate();
			ps.close();

			// The row creation, the day value and the totals become permanent together here.
			if ( !con.getAutoCommit() )
				con.commit();

		} catch ( SQLException err ) {
			try {
				if ( !con.getAutoCommit() )
					con.rollback();
			} catch ( SQLException e ) {
				e.printStackTrace();
			}
			Funcoes.mensagemErro( this, "Erro ao gravar a coleta!\n" + err.getMessage(), true, con, err );
			// Returning here keeps the producer and liters on screen so the entry can be retried.
			return;
		}

		// The grid is refreshed to show the new value, then the producer and liters are cleared
		// for the next entry while the date stays.
		carregaDia();
		txtCodFor.setVlrString( "" );
		lcFor.carregaDados();
		txtLitros.setVlrString( "" );
		txtCodFor.requestFocus();

	}

	public void actionPerformed( ActionEvent evt ) {

		if ( evt.getSource() == btGravar )
			gravar();

	}

	public void focusGained( FocusEvent fevt ) {

	}

	public void focusLost( FocusEvent fevt ) {

		// Leaving the date field lists that day's entries at once.
		if ( fevt.getSource() == txtData )
			carregaDia();

	}

	public void setConexao( Connection cn ) {

		super.setConexao( cn );
		lcFor.setConexao( cn );
		// Now that a connection exists, the grid is loaded for the default date.
		carregaDia();

	}
}
