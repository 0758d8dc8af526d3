/*
 * Exports product data to saldo.txt, a semicolon-separated text file in the working directory, and
 * then starts the external batch atug930.bat. A confirmed click runs the work through ProcessoSec.
 * processarExp builds a product query from the period, filter and active-only choices and formats
 * each row into fixed-pattern fields, asking getTratTrib once per product for its ICMS rate. It
 * then passes the lines to exportar, which writes the file. The batch is started only when that
 * export returns true, and state reports progress in the status label.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.EEDialogo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JOptionPane;

import org.freedom.acao.CarregaEvent;
import org.freedom.acao.CarregaListener;
import org.freedom.acao.Processo;
import org.freedom.bmps.Icone;
import org.freedom.componentes.JCheckBoxPad;
import org.freedom.componentes.JLabelPad;
import org.freedom.componentes.JPanelPad;
import org.freedom.componentes.JRadioGroup;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ProcessoSec;

public class EExpSerie900 extends EEDialogo implements ActionListener, CarregaListener {

	private static final long serialVersionUID = 1L;

	private JPanelPad pin = new JPanelPad();

	private JButton btProcessar = new JButton( "Executar agora!", Icone.novo( "btExecuta.gif" ) );

	private JTextFieldPad txtDataini = new JTextFieldPad( 1, 10, 0 );

	private JTextFieldPad txtDatafin = new JTextFieldPad( 1, 10, 0 );

	private JRadioGroup<String, String> rgFiltro = null;

	private JCheckBoxPad cbTudo = new JCheckBoxPad( "Processar todos os Produtos?", "S", "N" );

	private JCheckBoxPad cbAtivos = new JCheckBoxPad( "Produtos Ativos?", "S", "N" );

	private JLabelPad lbStatus = new JLabelPad();

	boolean bRunProcesso = false;

	public EExpSerie900() {
		setTitulo( "Exportar dados de produtos para o Série 900" );
		setAtribos( 100, 100, 330, 450 );

		Container c = getContentPane();
		c.setLayout( new BorderLayout() );
		c.add( pin, BorderLayout.CENTER );

		pin.adic( new JLabelPad( "Período:" ), 7, 20, 70, 20 );
		pin.adic( txtDataini, 80, 20, 107, 20 );
		pin.adic( txtDatafin, 190, 20, 107, 20 );

		// Both dates default to today, so the P and A filters initially cover only changes made
		// today.
		txtDataini.setVlrDate( new Date() );
		txtDatafin.setVlrDate( new Date() );

		pin.adic( cbAtivos, 7, 80, 250, 30 );

		// Checked by default, so only products with ATIVOPROD='S' are exported unless the user
		// clears it.
		cbAtivos.setVlrString( "S" );

		Vector<String> vLabs1 = new Vector<String>();
		Vector<String> vVals1 = new Vector<String>();

		vLabs1.addElement( "Preços Alterados" );
		vLabs1.addElement( "Alterados" );
		vLabs1.addElement( "Todos" );

		vVals1.addElement( "P" );
		vVals1.addElement( "A" );
		vVals1.addElement( "T" );

		rgFiltro = new JRadioGroup<String, String>( 3, 1, vLabs1, vVals1 );
		rgFiltro.setVlrString( "P" );
		pin.adic( rgFiltro, 7, 120, 160, 80 );

		pin.adic( btProcessar, 10, 310, 180, 30 );

		lbStatus.setForeground( Color.BLUE );
		pin.adic( lbStatus, 10, 350, 400, 20 );

		adicBotaoSair();

		btProcessar.addActionListener( this );
		state( "Aguardando..." );
	}

	/**
	 * Returns false after showing an error when the query or the formatting fails, otherwise
	 * whatever exportar returns; each product row becomes one line whose fields all end in a
	 * semicolon.
	 */
	private boolean processarExp() {

		Vector<String> vLinhas = new Vector<String>();
		boolean bReg = false;

		state( "Gerando lista de produtos..." );

		try {

			String filtros = "";

			// "P" filters by the price-change date, "A" by the general change date, and "T" adds
			// no date condition; the active-only condition is appended after the date one and has
			// no placeholder.
			if ( rgFiltro.getVlrString().equals( "P" ) ) {
				filtros = "AND P.DTALTPRCPROD BETWEEN ? AND ? ";
			}
			else if ( rgFiltro.getVlrString().equals( "A" ) ) {
				filtros = "AND P.DTALT BETWEEN ? AND ? ";
			}
			else if ( rgFiltro.getVlrString().equals( "T" ) ) {
				filtros = "";
			}

			if ( cbAtivos.getVlrString().equals( "S" ) ) {
				filtros += " AND P.ATIVOPROD='S' ";
			}

			StringBuilder sql = new StringBuilder();
			sql.append( "SELECT P.CODPROD, P.DESCPROD, P.PRECOBASEPROD, P.SLDLIQPROD, " );
			sql.append( "P.CUSTOMPMPROD, P.CODFISC, P.REFPROD, P.CODFABPROD, P.CODBARPROD, " );
			sql.append( "P.CODUNID, P.CODGRUP, P.DESCAUXPROD, P.DTALT, CL.CODTRATTRIB, CL.CODDEPTO " );
			sql.append( "FROM EQPRODUTO P, LFCLFISCAL CL " );
			// The join pulls each product's tax treatment and department from its fiscal
			// classification, so products without a matching LFCLFISCAL row are left out.
			sql.append( "WHERE P.CODEMP=? AND P.CODFILIAL=? AND " );
			sql.append( "CL.CODEMP=P.CODEMP AND CL.CODFILIAL=P.CODFILIAL AND CL.CODFISC=P.CODFISC " );
			sql.append( filtros );
			sql.append( "ORDER BY P.CODPROD" );

			PreparedStatement ps = con.prepareStatement( sql.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY );

			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, Aplicativo.iCodFilial );

			// Placeholders 3 and 4 exist only in the P and A filters, so the dates are bound just
			// in those cases; with T the statement has only two parameters.
			if ( rgFiltro.getVlrString().equals( "P" ) || rgFiltro.getVlrString().equals( "A" ) ) {
				ps.setDate( 3, Funcoes.dateToSQLDate( txtDataini.getVlrDate() ) );
				ps.setDate( 4, Funcoes.dateToSQLDate( txtDatafin.getVlrDate() ) );
			}

			ResultSet rs = ps.executeQuery();


			StringBuilder tmp = new StringBuilder();

			// The patterns fix each numeric field's width, e.g. code 123 becomes 00000123. The
			// replace calls below turn a comma decimal separator from the default locale into a
			// dot, so a price of 12.5 is written 00012.50.
			DecimalFormat df1 = new DecimalFormat( "00000000" );					// CODIGO
			DecimalFormat df2 = new DecimalFormat( "00000.00" );					// PRECO
			DecimalFormat df3 = new DecimalFormat( "000000000.000" );				// SALDO	
			DecimalFormat df4 = new DecimalFormat( "00000000.000" );				// SALDO NEGATIVO	
			DecimalFormat df5 = new DecimalFormat( "000000.00000" );				// CUSTO  	
			DecimalFormat df6 = new DecimalFormat( "00.00" );						// ALIQICMS

			BigDecimal custo = new BigDecimal( "0.00" );
			BigDecimal aliqicms = new BigDecimal( "0.00" );
			int iCodProd = 0;

			while ( rs.next() ) {

				// The builder is reused, so it is emptied before each product.
				tmp.delete( 0, tmp.length() );

				iCodProd = rs.getInt( "CODPROD" );

				System.out.println( " Lendo Produto: " + iCodProd + "-" + rs.getString( "DESCPROD" ) );

				// CODPROD
				tmp.append( df1.format( iCodProd ) + ";" );
				// PRECOBASEPROD
				tmp.append( df2.format( rs.getBigDecimal( "PRECOBASEPROD" ) ).replace( ',', '.' ) + ";" );

				// DESCPROD
				tmp.append( Funcoes.copy( rs.getString( "DESCPROD" ).trim(), 40 ) + ";" );

				// SLDLIQPROD
				if ( rs.getDouble( "SLDLIQPROD" ) < 0.00 ) {
					// getDouble gives 0 for a null saldo, so only real negatives come here. The
					// pattern is one digit shorter because DecimalFormat prefixes the minus sign:
					// -5 becomes -00000005.000, 13 characters like the positive form.
					tmp.append( df4.format( rs.getString( "SLDLIQPROD" ) != null ? rs.getBigDecimal( "SLDLIQPROD" ) : new BigDecimal( "0" ) ).replace( ',',
							'.' ) + ";" );
				}
				else {
					// A null or non-negative saldo lands here; null is written as zero, and 12.5
					// becomes 000000012.500.
					tmp.append( df3.format( rs.getString( "SLDLIQPROD" ) != null ? rs.getBigDecimal( "SLDLIQPROD" ) : new BigDecimal( "0" ) ).replace( ',',
							'.' ) + ";" );
				}

				// CUSTOMPM
				tmp.append( df5.format( rs.getString( "CUSTOMPMPROD" ) != null ? rs.getBigDecimal( "CUSTOMPMPROD" ) : custo ).replace( ',', '.' ) + ";" );

				// CODUNID
				tmp.append( Funcoes.copy( rs.getString( "CODUNID" ) != null ? rs.getString( "CODUNID" ).trim() : "", 8 ) + ";" );

				// REFPROD
				tmp.append( Funcoes.copy( rs.getString( "REFPROD" ).trim(), 16 ) + ";" );

				// CODFABPROD
				tmp.append( Funcoes.copy( rs.getString( "CODFABPROD" ) != null ? rs.getString( "CODFABPROD" ).trim() : "", 19 ) + ";" );

				// CODBARPROD
				tmp.append( Funcoes.copy( rs.getString( "CODBARPROD" ) != null ? rs.getString( "CODBARPROD" ).trim() : "", 19 ) + ";" );

				// CST
				tmp.append( Funcoes.copy( rs.getString( "CODTRATTRIB" ).trim(), 2 ) + ";" );

				// DESCAUXPROD
				tmp.append( Funcoes.copy( rs.getString( "DESCAUXPROD" ) != null ? rs.getString( "DESCAUXPROD" ).trim() : "", 40 ) + ";" );

				// CODGRUP
				tmp.append( Funcoes.copy( rs.getString( "CODGRUP" ) != null ? rs.getString( "CODGRUP" ).trim() : "", 14 ) + ";" );

				// DTALT
				tmp.append( Funcoes.dataDDMMAAAA( Funcoes.sqlDateToDate( rs.getDate( "DTALT" ) ) ) + ";" );

				// ALIQICMS
				aliqicms = getTratTrib( iCodProd, con );
				// getTratTrib runs one query per product and yields 0.00 when no fiscal row comes
				// back or the query fails, written here as 00.00; a rate of 18 is written 18.00.
				tmp.append( df6.format( aliqicms ).replace( ',', '.' ) + ";" );

				// CODDEPTO
				tmp.append( Funcoes.copy( rs.getString( "CODDEPTO" ) != null ? rs.getString( "CODDEPTO" ).trim() : "", 2 ) + ";" );

				// AGREGA LINHA
				vLinhas.add( tmp.toString() );
			}

			rs.close();
			ps.close();

			// With auto-commit off, committing ends the transaction this read opened.
			if ( !con.getAutoCommit() ) {
				con.commit();
			}

		} catch ( SQLException e ) {
			e.printStackTrace();
			Funcoes.mensagemErro( this, "Erro ao buscar produtos!\n" + e.getMessage() );
			return false;
		} catch ( Exception e ) {
			e.printStackTrace();
			Funcoes.mensagemErro( this, "Erro ao buscar produtos!\n" + e.getMessage() );
			return false;
		}

		// exportando...

		state( "Gerando arquivo texto com produtos..." );

		// A query failure has already returned, so no partial list is exported.
		return exportar( vLinhas );


	}

	/**
	 * Writes String.valueOf of each element on its own line, ended by a newline, to saldo.txt in
	 * the working directory. FileWriter is opened without append, so earlier content is replaced.
	 * An I/O error shows a message and returns false.
	 */
	public static boolean exportar( Vector vLinhas ) {

		// Empty or null list only shows a message and leaves any previous file untouched, so
		// nothing new is there for the update program.
		if ( vLinhas == null || ( vLinhas != null && vLinhas.size() == 0 ) ) {
			Funcoes.mensagemInforma( null, "Não ha produtos a exportar!" );
			return false;
		}

		try {

			File file = new File( "saldo.txt" );
			file.createNewFile();
			FileWriter fw = new FileWriter( file );
			BufferedWriter bw = new BufferedWriter( fw );

			String linha = "";

			for ( int i = 0; i < vLinhas.size(); i++ ) {

				linha = String.valueOf( vLinhas.get( i ) );
				bw.write( linha + "\n" );

			}

			bw.flush();
			bw.close();

		} catch ( IOException e ) {
			e.printStackTrace();
			Funcoes.mensagemErro( null, "Erro ao exportar saldos dos produtos!\n" + e.getMessage() );
			return false;
		}

		return true;

	}

	/**
	 * Looks up fiscal data for one product through the LFBUSCAFISCALSP procedure, passing the
	 * session company and branch, payment plan 1 and client 501 as given, and keeps only ALIQFISC
	 * from the first row. No row, a null ALIQFISC or an SQLException gives 0, and errors are only
	 * printed, so the export goes on.
	 */
	public static BigDecimal getTratTrib( int iCodProd, Connection Con0 ) {

		PreparedStatement ps3 = null;
		ResultSet rs3 = null;
		BigDecimal aliqicms = new BigDecimal( "0.00" );

		StringBuffer sSQL3 = new StringBuffer();

		sSQL3.append( "SELECT ORIGFISC, CODTRATTRIB, REDFISC, TIPOFISC, " );
		sSQL3.append( "CODMENS, ALIQFISC, ALIQIPIFISC, TPREDICMSFISC, TIPOST, MARGEMVLAGR, PERCDESC " );
		sSQL3.append( "FROM LFBUSCAFISCALSP(?,?,?,?,?,?,?,?,?,?) " );

		try {

			ps3 = Con0.prepareStatement( sSQL3.toString() );
			ps3.setInt( 1, Aplicativo.iCodFilial ); // CODFILIALPV	
			ps3.setInt( 2, Aplicativo.iCodEmp ); // CODEMPOP
			ps3.setInt( 3, Aplicativo.iCodFilial ); // CODFILIALOP
			ps3.setInt( 4, iCodProd ); // CODPROD
			ps3.setInt( 5, Aplicativo.iCodEmp ); // CODEMPPN	
			ps3.setInt( 6, Aplicativo.iCodFilial ); // CODFILIALPN
			ps3.setInt( 7, 1 ); // CODPLANOPAG
			ps3.setInt( 8, Aplicativo.iCodEmp ); // CODEMPUF
			ps3.setInt( 9, Aplicativo.iCodFilial ); // CODFILIALUF
			ps3.setInt( 10, 501 ); // CODCLI

			rs3 = ps3.executeQuery();

			if ( rs3.next() ) {

				// getString is checked first so that a null rate becomes 0 instead of a null that
				// the caller's DecimalFormat could not format.
				aliqicms = rs3.getString( "ALIQFISC" ) != null ? rs3.getBigDecimal( "ALIQFISC" ) : new BigDecimal( "0" );

			}

		} catch ( SQLException err ) {
			err.printStackTrace();
			System.out.println( "Erro ao buscar tratamento tributário!\n" + err.getMessage() );
		} finally {
			try {
				if ( rs3 != null ) {
					rs3.close();
				}
				if ( ps3 != null ) {
					ps3.close();
				}
			} catch ( SQLException err ) {
				err.printStackTrace();
			}
		}

		return aliqicms;
	}

	@Override
	public void actionPerformed( ActionEvent evt ) {

		if ( evt.getSource() == btProcessar ) {

			int autoriza = Funcoes.mensagemConfirma( null, 
					"ATENÇÂO!!!\nEsta operação executará a exportação dos dados de produtos para o Série 900.\n Deseja continuar?" );

			// Any answer other than OK_OPTION cancels the run before anything is queried.
			if ( autoriza != JOptionPane.OK_OPTION ) {
				return;
			}

			// ProcessoSec receives two tasks: the first only refreshes the status label, and the
			// second does the export and launches the batch.
			ProcessoSec pSec = new ProcessoSec( 100, new Processo() {

				@Override
				public void run() {

					lbStatus.updateUI();
				}
			}, new Processo() {

				@Override
				public void run() {

					// Without a new file the update program is not launched.
					if ( !processarExp() ) {
						state( "Aguardando..." );
						return;
					}

					// The success text is set before the batch starts; exec does not wait for the
					// batch, so its outcome is not reported here.
					state( "Atualização finalizada com sucesso!" );
					
					
					// Chama o programa externo de atualização.

					String sPrograma = "atug930.bat";
					
					try {

						// Starts the batch by name; an IOException when it cannot be started only
						// shows a message.
						Runtime.getRuntime().exec( sPrograma );

					} catch ( IOException e ) {
						Funcoes.mensagemInforma( null, "Não possível executar o programa!\nContacte a assistencia!" );
					}


				}
			} );

			bRunProcesso = true;
			// The button is disabled so that a second click cannot start another export while this
			// one runs.
			btProcessar.setEnabled( false );
			pSec.iniciar();
		}
	}

	@Override
	public void afterCarrega( CarregaEvent cevt ) {

	}

	@Override
	public void beforeCarrega( CarregaEvent cevt ) {

	}

	public void state( String sStatus ) {
		lbStatus.setText( sStatus );
	}

	@Override
	public void setConexao( Connection cn ) {

		super.setConexao( cn );

	}



}
