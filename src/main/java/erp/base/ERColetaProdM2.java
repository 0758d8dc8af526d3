/*
 * Builds and prints a report of raw-material collection records from CPCOLETAPROD, joined to the
 * supplier and an optional bank, for one year. The user can limit it to chosen months and
 * optionally to one active supplier. imprimir assembles the SQL and binds its parameters in
 * placeholder order, then passes the open result set to imprimeTexto for a character-printer
 * layout or to imprimeGrafico for a Jasper report, depending on rgTipo. valorAlterado ties the
 * twelve month boxes to the whole-year box, and the focus handlers default and range-check the
 * year. setConexao must run before a supplier lookup, because lcFor gets its connection there.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.EPrinterJob;
import erp.telas.ERelatorio;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import net.sf.jasperreports.engine.JasperPrintManager;

import org.freedom.acao.CheckBoxEvent;
import org.freedom.acao.CheckBoxListener;
import org.freedom.componentes.GuardaCampo;
import org.freedom.componentes.ImprimeOS;
import org.freedom.componentes.JCheckBoxPad;
import org.freedom.componentes.JLabelPad;
import org.freedom.componentes.JRadioGroup;
import org.freedom.componentes.JTextFieldFK;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;

/**
 * Report dialog that listens to focus on the year field and to changes of the whole-year checkbox.
 */
public class ERColetaProdM2 extends ERelatorio implements FocusListener, CheckBoxListener {

	private static final long serialVersionUID = 1L;

	/**
	 * Year typed by the user with four digits. It is prefilled with the current year and must stay
	 * within the range that focusLost checks.
	 */
	private JTextFieldPad txtAno = new JTextFieldPad( 0, 4, 0 );
	
	private JCheckBoxPad cbJaneiro = new JCheckBoxPad( "Janeiro","S","N" );

	private JCheckBoxPad cbFevereiro = new JCheckBoxPad( "Fevereiro","S","N" );
	
	private JCheckBoxPad cbMarco = new JCheckBoxPad( "Março","S","N" );

	private JCheckBoxPad cbAbril = new JCheckBoxPad( "Abril","S","N" );

	private JCheckBoxPad cbMaio = new JCheckBoxPad( "Maio","S","N" );

	private JCheckBoxPad cbJunho = new JCheckBoxPad( "Junho","S","N" );

	private JCheckBoxPad cbJulho = new JCheckBoxPad( "Julho","S","N" );

	private JCheckBoxPad cbAgosto = new JCheckBoxPad( "Agosto","S","N" );

	private JCheckBoxPad cbSetembro = new JCheckBoxPad( "Setembro","S","N" );

	private JCheckBoxPad cbOutubro = new JCheckBoxPad( "Outubro","S","N" );

	private JCheckBoxPad cbNovembro = new JCheckBoxPad( "Novembro","S","N" );

	private JCheckBoxPad cbDezembro = new JCheckBoxPad( "Dezembro","S","N" );
	
	private JCheckBoxPad cbAnoTodo = new JCheckBoxPad( "O Ano todo","S","N" );
	
	/**
	 * Supplier code used as a lookup key. Leaving it at zero or empty removes the supplier filter
	 * in imprimir.
	 */
	private JTextFieldPad txtCodFor = new JTextFieldPad( 4, 10, 0 );
	
	/**
	 * Filled by the lcFor lookup. imprimir appends it to the report header when a supplier code is
	 * set.
	 */
	private JTextFieldFK txtRazFor = new JTextFieldFK( 0, 40, 0 );
	
	private JTextFieldFK txtNomeFor = new JTextFieldFK( 0, 50, 0 );

	private JTextFieldPad txtPessoaFor = new JTextFieldPad( 0, 1, 0 );

	private JTextFieldFK txtCidFor = new JTextFieldFK( 0, 30, 0 );

	private JTextFieldFK txtEstFor = new JTextFieldFK( 0, 2, 0 );

	private JTextFieldFK txtEmailFor = new JTextFieldFK( 0, 80, 0 );

	private JTextFieldFK txtCnpjFor = new JTextFieldFK( 0, 14, 0 );

	private JTextFieldFK txtInscFor = new JTextFieldFK( 0, 20, 0 );

	private JTextFieldFK txtCpfFor = new JTextFieldFK( 0, 11, 0 );

	private JTextFieldFK txtRgFor = new JTextFieldFK( 0, 10, 0 );

	/**
	 * Read-only lookup over the supplier table that fills the supplier text fields once a code is
	 * entered.
	 */
	private ListaCampos lcFor = new ListaCampos( this );
	
    private Vector<String> vLabs1 = new Vector<String>(); //Labels que aparecem no RadioGroup.
    private Vector<String> vVals1 = new Vector<String>(); //Valores que aparecem no RadioGroup.
    private JRadioGroup<?, ?> rgTipo = null; // Objeto para montar o RadioGroup de Opções de relatório.
    private String sCodProd = "CODPROD";
    
    /**
     * Lays out the month grid, the year, the supplier lookup and the layout choice, then wires the
     * listeners. The year gets the current year as its default.
     */
    public ERColetaProdM2() {
		super();
		setTitulo( "Relatório de Coleta de Matéria-Prima" );
		setAtribos( 50, 50, 350, 400 );
		
		// CodFor is registered with a different flag from the other fields. The other fields are
		// filled from the same supplier row when the code resolves.
		lcFor.add( new GuardaCampo( txtCodFor, "CodFor", "Cód.Fornec.", (byte) 1, false ) );
		lcFor.add( new GuardaCampo( txtRazFor, "RazFor", "Razão Social do Fornecedor", (byte) -3, false ) );
		lcFor.add( new GuardaCampo( txtNomeFor, "NomeFor", "Nome do Fornecedor", (byte) -3, false ) );
		lcFor.add( new GuardaCampo( txtCidFor, "CidFor", "Cidade", (byte) -3, false ) );
		lcFor.add( new GuardaCampo( txtEstFor, "UFFor", "UF", (byte) -3, false ) );
		lcFor.add( new GuardaCampo( txtCnpjFor, "CnpjFor", "CNPJ", (byte) -3, false ) );
		lcFor.add( new GuardaCampo( txtInscFor, "InscFor", "IE", (byte) -3, false ) );
		lcFor.add( new GuardaCampo( txtCpfFor, "CpfFor", "CPF", (byte) -3, false ) );
		lcFor.add( new GuardaCampo( txtRgFor, "RgFor", "RG", (byte) -3, false ) );
		lcFor.add( new GuardaCampo( txtPessoaFor, "PessoaFor", "Pessoa", (byte) -3, false ) );
		lcFor.add( new GuardaCampo( txtEmailFor, "EmailFor", "Email", (byte) -3, false ) );
		
		// Binding txtCodFor to lcFor as a foreign key makes typing a code run the lookup and fill
		// the fields registered above.
		txtCodFor.setTabelaExterna( lcFor );
		txtCodFor.setNomeCampo( "CodFor" );
		txtCodFor.setFK( true );
		lcFor.setReadOnly( true );
		lcFor.montaSql( false, "FORNECED", "CP" );
		// Limits the lookup to suppliers flagged active, so an inactive supplier code does not
		// resolve.
		lcFor.setWhereAdic( "ATIVOFOR='S'" );
        
        vLabs1.addElement( "Texto" );
        vLabs1.addElement( "Gráfico" );
        vVals1.addElement( "T" );
        vVals1.addElement( "G" );
        
        // One row with two options. Labels and values pair by index, so "Texto" maps to "T" and
        // "Gráfico" maps to "G".
        rgTipo = new JRadioGroup<>( 1, 2, vLabs1, vVals1 );
        rgTipo.setVlrString( "G" );
		
		JLabel status = new JLabel( "Escolha os Meses",SwingConstants.CENTER );
		status.setOpaque( true );
		JLabel borda2 = new JLabel();
		borda2.setBorder( BorderFactory.createEtchedBorder() );

		adic( status, 5, 5, 120, 18 );
		adic( borda2, 5, 15, 300, 150 );

		adic( cbAnoTodo,15,20,130,20 );
		adic( cbJaneiro, 150, 20, 130, 20 );
		adic( cbFevereiro,15, 40, 130, 20 );
		adic( cbMarco, 150, 40, 130, 20 );
		adic( cbAbril,15, 60, 135, 20 );
		adic( cbMaio, 150,60,130,20 );
		adic( cbJunho, 15,80,130,20 );
		adic( cbJulho, 150,80,130,20 );
		adic( cbAgosto, 15,100,130,20 );
		adic( cbSetembro, 150,100,130,20 );
		adic( cbOutubro, 15,120,130,20 );
		adic( cbNovembro, 150, 120,130, 20 );
		adic( cbDezembro, 15, 140,130, 20 );
		// Starts unchecked, so the month boxes stay enabled until the user ticks the whole-year
		// box.
		cbAnoTodo.setVlrString( "N" );
		
		JLabelPad lbLinha = new JLabelPad();
		lbLinha.setBorder( BorderFactory.createEtchedBorder() );
		JLabelPad lbAno = new JLabelPad( "Ano:", SwingConstants.CENTER );
		lbAno.setOpaque( true );
		adic( lbAno, 7, 160, 80, 20 );
		adic( lbLinha, 5, 170, 300, 35 );
		adic( new JLabelPad( "Ano:" ), 10, 180, 37, 20 );
		adic( txtAno, 50, 180, 70, 20 );
		
		adic( new JLabelPad( "Cód.Fornec." ), 7, 210, 280, 20 );
		adic( txtCodFor, 7, 230, 70, 20 );
		adic( new JLabelPad( "Razão Social do Fornecedor" ), 80, 210, 280, 20 );
		adic( txtRazFor, 80, 230, 225, 20 );
		
		adic( rgTipo, 7, 260, 300, 30 );
		rgTipo.setVlrString( "G" );
		// The group is set to "G" and disabled, so the user cannot switch to the text layout from
		// this screen.
		rgTipo.setAtivo( false );
		
		txtAno.addFocusListener( this );
		
		// java.sql.Date.toString yields yyyy-mm-dd, so the first piece after splitting on "-" is
		// the four-digit year.
		String[] sDataAtual = new Date( System.currentTimeMillis() ).toString().split( "-" );
		txtAno.setVlrString( sDataAtual[ 0 ] );
		
		cbAnoTodo.addCheckBoxListener( this );
		
	}
	
	/**
	 * Validates the year, builds the month and supplier filters together with the header text,
	 * runs the query, and sends the rows to the chosen layout.
	 */
	public void imprimir( boolean bVisualizar ) {
				
		// focusLost blanks a year that is out of range, so this check also stops a report after a
		// rejected year.
		if( txtAno.getVlrString().length()==0 ) {
			Funcoes.mensagemInforma( this, "Informe o ano de referência." );
			txtAno.requestFocus();
			return;
		}
		
		StringBuilder sSQL = new StringBuilder();
		StringBuilder sWhere = new StringBuilder();
		StringBuilder sCab = new StringBuilder();

		StringBuilder defMeses = new StringBuilder();
		JCheckBoxPad[] meses = { 
				cbJaneiro, cbFevereiro, cbMarco, cbAbril, cbMaio, cbJunho,
                cbJulho, cbAgosto, cbSetembro, cbOutubro, cbNovembro, cbDezembro };
		// The whole-year box wins over any month boxes. It lists all twelve codes and uses a fixed
		// header text.
		if ("S".equals( cbAnoTodo.getVlrString() ) ) {
			defMeses.append( "'01','02','03','04','05','06','07','08','09','10','11','12'" );
			sCab.append( "Referência: Janeiro a Dezembro / "+txtAno.getVlrString() );
		} else {
			// Index i maps to month i+1, zero-padded. With January and March ticked, i=0 and i=2
			// give "'01','03'".
			for ( int i = 0; i < meses.length; i++ ) {
				if ( meses[ i ].isSelected() ) {
					if ( defMeses.length() > 0 ) {
						defMeses.append( "," );
					}
					defMeses.append( "'" + Funcoes.strZero( String.valueOf( i + 1 ), 2 ) + "'" );
				}
			}
			
			sCab.append( "Meses selecionados / Ano: "+txtAno.getVlrString() );
		}
		
		// If no month is ticked and the whole-year box is off, no month clause is added, so every
		// month of the year is returned.
		if ( defMeses.length() > 0 ) {
			// Padding C.MES to two characters lets a stored 3 match the literal '03' built above.
			sWhere.append( " AND LPAD(C.MES, 2, '0') IN (" + defMeses.toString() + ") " );
		}
		
		// Adds three placeholders. The identical test before binding must stay in step, or the
		// parameter count will not match.
		if(txtCodFor.getVlrInteger()>0) {
			sWhere.append( " AND C.CODEMPFR=? AND C.CODFILIALFR=? AND C.CODFOR=? " );
			sCab.append( " / Fornecedor: "+txtRazFor.getVlrString() );
		}
		
		sSQL.append( "SELECT F.RAZFOR, F.CODFOR, F.PESSOAFOR, F.CNPJFOR, F.CPFFOR, " );
		sSQL.append( "F.CODBANCO, F.AGENCIABANCO, F.CONTABANCO, F.TITULARCONTA, F.OBSFOR, B.NOMEBANCO, " );
		sSQL.append( "C.CODCOLETA, C.ANO, LPAD(C.MES, 2, '0') AS MES_REF, C.MES, " );
		sSQL.append( "C.PRECOUNITARIO, C.PRECOPRIMQUIN, C.PRECOSEGUQUIN, " );
		sSQL.append( "C.TOTALLITROS, C.TOTALPRIMQUIN, C.TOTALSEGUQUIN, C.INSFUNRURAL, " );
		sSQL.append( "COALESCE(C.VLRADIANTAMENTO,0) VLRADIANTAMENTO, " );
		sSQL.append( "COALESCE(C.VLRCOMPRAS,0) VLRCOMPRAS, " );			
		sSQL.append( "COALESCE(C.VLRTOTAL,0) VLRTOTAL, " );			
		sSQL.append( "COALESCE(C.VLRFUNRURAL,0) VLRFUNRURAL, " );
		sSQL.append( "COALESCE(C.DIA01,0) DIA01, COALESCE(C.DIA02,0) DIA02, COALESCE(C.DIA03,0) DIA03, " );
		sSQL.append( "COALESCE(C.DIA04,0) DIA04, COALESCE(C.DIA05,0) DIA05, COALESCE(C.DIA06,0) DIA06, " );
		sSQL.append( "COALESCE(C.DIA07,0) DIA07, COALESCE(C.DIA08,0) DIA08, COALESCE(C.DIA09,0) DIA09, " );
		sSQL.append( "COALESCE(C.DIA10,0) DIA10, COALESCE(C.DIA11,0) DIA11, COALESCE(C.DIA12,0) DIA12, " );
		sSQL.append( "COALESCE(C.DIA13,0) DIA13, COALESCE(C.DIA14,0) DIA14, COALESCE(C.DIA15,0) DIA15, " );
		sSQL.append( "COALESCE(C.DIA16,0) DIA16, COALESCE(C.DIA17,0) DIA17, COALESCE(C.DIA18,0) DIA18, " );
		sSQL.append( "COALESCE(C.DIA19,0) DIA19, COALESCE(C.DIA20,0) DIA20, COALESCE(C.DIA21,0) DIA21, " );
		sSQL.append( "COALESCE(C.DIA22,0) DIA22, COALESCE(C.DIA23,0) DIA23, COALESCE(C.DIA24,0) DIA24, " );
		sSQL.append( "COALESCE(C.DIA25,0) DIA25, COALESCE(C.DIA26,0) DIA26, COALESCE(C.DIA27,0) DIA27, " );
		sSQL.append( "COALESCE(C.DIA28,0) DIA28, COALESCE(C.DIA29,0) DIA29, COALESCE(C.DIA30,0) DIA30, " );
		sSQL.append( "COALESCE(C.DIA31,0) DIA31 " );
		sSQL.append( "FROM CPCOLETAPROD C " );
		sSQL.append( "INNER JOIN CPFORNECED F ON F.CODEMP=C.CODEMPFR AND F.CODFILIAL=C.CODFILIALFR AND F.CODFOR=C.CODFOR " );
		sSQL.append( "LEFT JOIN FNBANCO B ON B.CODEMP=F.CODEMPBO AND B.CODFILIAL=F.CODFILIALBO AND B.CODBANCO=F.CODBANCO " );
		// These three placeholders are always bound first, before any supplier placeholders.
		sSQL.append( "WHERE C.CODEMP=? AND C.CODFILIAL=? AND C.ANO=? " );
		sSQL.append( sWhere.toString() );
		// Rows come grouped by month and then by supplier name, which is the order both layouts
		// print them.
		sSQL.append( "ORDER BY C.MES, F.RAZFOR " );
		
		try {
			
			// The statement uses a scroll-insensitive, read-only result set, and that result set
			// is handed on unclosed to the print methods.
			PreparedStatement ps = con.prepareStatement( sSQL.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY );
		
			// The counter advances once per bind. The order is company, branch and year, then
			// company, branch and code when a supplier is set, matching the placeholder order in
			// the SQL.
			int iparam = 1;
			
			ps.setInt( iparam++, Aplicativo.iCodEmp );
			ps.setInt( iparam++, ListaCampos.getMasterFilial( "CPCOLETAPROD" ) );
			ps.setInt( iparam++, txtAno.getVlrInteger() );
			
			if ( txtCodFor.getVlrInteger() > 0 ) {
				ps.setInt( iparam++, Aplicativo.iCodEmp );
				ps.setInt( iparam++, ListaCampos.getMasterFilial( "CPFORNECED" ) );
				ps.setInt( iparam++, txtCodFor.getVlrInteger() );
			}
			
			// The chosen layout consumes the same open cursor.
			ResultSet rs = ps.executeQuery();		
			
			if ( "T".equals( rgTipo.getVlrString() ) ) {
				imprimeTexto( rs, bVisualizar, sCab.toString() );
			} else {
				imprimeGrafico( rs, bVisualizar, sCab.toString() );
			}
			
		} catch ( SQLException e ) {
			Funcoes.mensagemErro( this, "Erro ao processar coleta em massa!\n" + e.getMessage() );
		}
	}
	
	/**
	 * Prints one line per collection record through ImprimeOS, keeping running totals, and ends
	 * with a grand-total line.
	 */
	public void imprimeTexto( ResultSet rs, boolean bVisualizar, String sCab ) {		
		
		ImprimeOS imp = new ImprimeOS( "", con );
		// One line is reserved below the page limit so the closing border fits before a page
		// eject.
		int linPag = imp.verifLinPag() - 1;
        // 135 dashes between two corner characters make a frame spanning columns 0 to 136,
        // matching the 136 passed to impCab.
        String sLinhaFina = Funcoes.replicate("-", 135);
		BigDecimal bTotLitros = BigDecimal.ZERO;
		BigDecimal bTotVlrBruto = BigDecimal.ZERO;
		BigDecimal bTotAdiant = BigDecimal.ZERO;
		BigDecimal bTotCompras = BigDecimal.ZERO; 
		BigDecimal bTotFunrural = BigDecimal.ZERO;
		BigDecimal bTotVlrLiq = BigDecimal.ZERO;
		
		try {
			
            imp.montaCab();
            imp.setTitulo( "Coleta de Matéria-Prima - Resumo em Massa" );
            imp.addSubTitulo( sCab );
            imp.limpaPags();
			
            while ( rs.next() ) {
            	
                // A header is printed on the first row, when pRow is 0, and whenever the page is
                // full. A full page is first closed with a border, ejected and counted.
                if ( ( imp.pRow() >= linPag ) || ( imp.pRow() == 0 ) ) {
                    if ( imp.pRow() >= linPag ) {
                        imp.pulaLinha( 1, imp.comprimido() );
                        imp.say( 0, "+" + sLinhaFina + "+" );
                        imp.eject();
                        imp.incPags();
                    }
                    imp.impCab( 136, true );
                    imp.say( 0, imp.comprimido() );
                    imp.say( 0, "+" + sLinhaFina + "+" );
                    imp.pulaLinha( 1, imp.comprimido() );
                    imp.say( 0, "| Mês | Fornecedor" );
                    imp.say( 42, "Pr.Unit" );
                    imp.say( 50, "     Qtd.Litros" );
                    imp.say( 66, "     Vlr.Bruto" );
                    imp.say( 81, "     Adiantam." );
                    imp.say( 96, "       Compras" );
                    imp.say( 111, "      Funrural" );
                    imp.say( 125, "      Vlr.Liq" );
                    imp.say( 135, "|" );
                    imp.pulaLinha( 1, imp.comprimido() );
                    imp.say( 0, "|" + sLinhaFina + "|" );
                }

                // These money columns are wrapped in COALESCE in the SQL, so they arrive as zero
                // rather than null.
                BigDecimal vlrBruto = rs.getBigDecimal( "VLRTOTAL" );
                BigDecimal vlrAdiant = rs.getBigDecimal( "VLRADIANTAMENTO" );
                BigDecimal vlrCompr = rs.getBigDecimal( "VLRCOMPRAS" );
				BigDecimal vlrFunr = rs.getBigDecimal( "VLRFUNRURAL" );
				BigDecimal qtdLitros = rs.getBigDecimal( "TOTALLITROS" );
				// Net value is gross minus advance, purchases and Funrural. For example, 1000.00 −
				// 200.00 − 50.00 − 15.00 gives 735.00.
				BigDecimal vlrLiq = vlrBruto.subtract(vlrAdiant).subtract(vlrCompr).subtract(vlrFunr);
				
				imp.pulaLinha( 1, imp.comprimido() );
                // The supplier name is cut to 34 characters so it ends before the unit price
                // printed at column 42.
                imp.say( 0, "| " + rs.getString("MES_REF") + " | " + Funcoes.truncate(rs.getString( "RAZFOR" ).trim(), 34));
				imp.say( 42, Funcoes.strDecimalToStrCurrency( 7, 2, rs.getString( "PRECOUNITARIO" ) ) );
				imp.say( 50, Funcoes.strDecimalToStrCurrency( 15, 3, qtdLitros.toString() ) );
				imp.say( 66, Funcoes.strDecimalToStrCurrency( 14, 2, vlrBruto.toString() ) );
				imp.say( 81, Funcoes.strDecimalToStrCurrency( 14, 2, (vlrAdiant).toString() ) );
				imp.say( 96, Funcoes.strDecimalToStrCurrency( 14, 2, (vlrCompr).toString() ) );
				imp.say( 111, Funcoes.strDecimalToStrCurrency( 13, 2, vlrFunr.toString() ) );
				imp.say( 125, Funcoes.strDecimalToStrCurrency( 12, 2, (vlrLiq).toString() ) );
				imp.say( 135, "|" );
								
				// The totals add the same values that were printed, so the footer matches the sum
				// of the lines.
				bTotLitros = bTotLitros.add(qtdLitros);
				bTotVlrBruto = bTotVlrBruto.add(vlrBruto);
				bTotAdiant = bTotAdiant.add(vlrAdiant);
				bTotCompras = bTotCompras.add(vlrCompr);
				bTotFunrural = bTotFunrural.add(vlrFunr);
				bTotVlrLiq = bTotVlrLiq.add(vlrLiq);
			}
			
			// When the query returns no rows, the loop never prints a header, and this footer
			// shows zero totals.
			imp.pulaLinha( 1, imp.comprimido() );
            imp.say( 0, "|" + sLinhaFina + "|" );
            imp.pulaLinha( 1, imp.comprimido() );
            imp.say( 0, "| T O T A I S   G E R A I S (Filtro selecionado)" );
			imp.say( 50, Funcoes.strDecimalToStrCurrency( 15, 3, bTotLitros.toString() ) );
			imp.say( 66, Funcoes.strDecimalToStrCurrency( 14, 2, bTotVlrBruto.toString() ) );
			imp.say( 81, Funcoes.strDecimalToStrCurrency( 14, 2, bTotAdiant.toString() ) );
			imp.say( 96, Funcoes.strDecimalToStrCurrency( 14, 2, bTotCompras.toString() ) );
			imp.say( 111, Funcoes.strDecimalToStrCurrency( 13, 2, bTotFunrural.toString() ) );
			imp.say( 125, Funcoes.strDecimalToStrCurrency( 12, 2, bTotVlrLiq.toString() ) );
			imp.say( 135, "|" );
			
			imp.pulaLinha( 1, imp.comprimido() );
            imp.say( 0, "+" + sLinhaFina + "+" );
            imp.eject();
            
            // The print spool is closed before any commit, and a commit runs only when the
            // connection is not in auto-commit mode.
            imp.fechaGravacao();
            if ( !con.getAutoCommit() ) {
                con.commit();
            }
		} catch (Exception err) {
            Funcoes.mensagemErro( this, "Erro nos totais gerais do relatório!" );
            err.printStackTrace();
        }
		
		// This sits outside the try block, so preview or print is reached whether or not the try
		// block completed.
		if ( bVisualizar ) {
            imp.preview( this );
        } else {
            imp.print();
        }
	}
	
	/**
	 * Passes company, branch, company name and filter text as report parameters, along with the
	 * open result set, to the compiled Jasper report.
	 */
	private void imprimeGrafico( ResultSet rs, boolean bVisualizar, String sCab ) {
		
		EPrinterJob dlGr = null;
		HashMap<String, Object> hParam = new HashMap<String, Object>();
		
		hParam.put( "CODEMP", Aplicativo.iCodEmp );
		hParam.put( "CODFILIAL", ListaCampos.getMasterFilial( "CPCOLETAPROD" ) );
		hParam.put( "RAZAOEMP", Aplicativo.sEmpSis );
		hParam.put( "FILTROS", sCab);
		
		dlGr = new EPrinterJob( "/erp/relatorios/producao/RecMatPrima.jasper", "Recebimento de Matéria-Prima M2", sCab, rs, hParam, this );
		
		// Preview shows the job dialog. Otherwise JasperPrintManager prints directly, and the true
		// argument opens the system print dialog first.
		if(bVisualizar) {
			dlGr.setVisible( true );			
		} else {
			try {
				JasperPrintManager.printReport( dlGr.getRelatorio(), true );
			} catch ( Exception err ) {
				Funcoes.mensagemErro( this, "Erro na impressão do relatório!" + err.getMessage(), true, con, err );
				err.printStackTrace();
			}		
		}
	}

	/**
	 * The lookup needs its own connection, or typing a supplier code cannot resolve.
	 */
	public void setConexao( Connection cn ) {
		
		super.setConexao( cn );
		lcFor.setConexao( cn );
	}

	/**
	 * Refills an empty year with the current year when the field gains focus, using the same split
	 * as the constructor.
	 */
	public void focusGained( FocusEvent fevt ) {

		if( fevt.getSource()== txtAno ) {
			if(txtAno.getVlrString().length()==0) {
				String[] sDataAtual = new Date( System.currentTimeMillis() ).toString().split( "-" );
				txtAno.setVlrString( sDataAtual[ 0 ] );
			}
		}
	}

	/**
	 * Accepts years from 2015 to 2030 inclusive. For example, 2014 is rejected: the field is
	 * cleared and focus returns to it.
	 */
	public void focusLost( FocusEvent fevt ) {

		if( fevt.getSource()== txtAno ) {
			if(txtAno.getVlrString().length()>0) {
				if( txtAno.getVlrInteger() < 2015 || txtAno.getVlrInteger() > 2030) {
					Funcoes.mensagemErro( this, "Informação do ano inválida! Digite o valor correspondente ao ano com quatro dígitos.");
					txtAno.setVlrString( "" );	
					txtAno.requestFocus();
				}
			}
		}
	}

	/**
	 * Ticking the whole-year box clears and disables all twelve months, so individual months and
	 * the whole-year box are never both selected. Unticking only re-enables the boxes and leaves
	 * them cleared.
	 */
	public void valorAlterado( CheckBoxEvent cevt ) {
		if (cbAnoTodo.getVlrString().equals( "S" )) {
			cbJaneiro.setVlrString( "N" );
			cbFevereiro.setVlrString( "N" );
			cbMarco.setVlrString( "N" );
			cbAbril.setVlrString( "N" );
			cbMaio.setVlrString( "N" );
			cbJunho.setVlrString( "N" );
			cbJulho.setVlrString( "N" );
			cbAgosto.setVlrString( "N" );
			cbSetembro.setVlrString( "N" );
			cbOutubro.setVlrString( "N" );
			cbNovembro.setVlrString( "N" );
			cbDezembro.setVlrString( "N" );

			cbJaneiro.setEnabled( false );
			cbFevereiro.setEnabled( false );
			cbMarco.setEnabled( false );
			cbAbril.setEnabled( false );
			cbMaio.setEnabled( false );
			cbJunho.setEnabled( false );
			cbJulho.setEnabled( false );
			cbAgosto.setEnabled( false );
			cbSetembro.setEnabled( false );
			cbOutubro.setEnabled( false );
			cbNovembro.setEnabled( false );
			cbDezembro.setEnabled( false );
		} else {
			cbJaneiro.setEnabled( true );
			cbFevereiro.setEnabled( true );
			cbMarco.setEnabled( true );
			cbAbril.setEnabled( true );
			cbMaio.setEnabled( true );
			cbJunho.setEnabled( true );
			cbJulho.setEnabled( true );
			cbAgosto.setEnabled( true );
			cbSetembro.setEnabled( true );
			cbOutubro.setEnabled( true );
			cbNovembro.setEnabled( true );
			cbDezembro.setEnabled( true );
		}
		
	}
}
