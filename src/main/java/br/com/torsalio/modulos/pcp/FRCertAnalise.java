/*
 * Prints the analysis certificate of one production order. The user picks an OP, and the lookups
 * fill in its product, planned quantity and manufacturing date. imprimir then lists every analysis
 * recorded on that OP's counter-samples. lcOP loads the OP and writes the product code into
 * txtCodProd, which in turn is the key of lcProd for the description. Both lookups get their
 * database connection only through setConexao, so it has to be called before the OP field is used.
 */
package br.com.torsalio.modulos.pcp;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.ERelatorioGrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.freedom.componentes.GuardaCampo;
import org.freedom.componentes.JLabelPad;
import org.freedom.componentes.JTextFieldFK;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;

/**
 * Certificado de análise de uma OP: o produto, a quantidade e a data de fabricação, e as análises
 * feitas nas contra-provas dela com a especificação e o resultado de cada uma.
 */
public class FRCertAnalise extends ERelatorioGrade {

	private static final long serialVersionUID = 1L;

	private JTextFieldPad txtCodOP = new JTextFieldPad( 4, 8, 0 );

	private JTextFieldFK txtCodProd = new JTextFieldFK( 4, 8, 0 );

	private JTextFieldFK txtDescProd = new JTextFieldFK( 0, 120, 0 );

	/**
	 * Like txtCodProd and txtDtFabrOP, this field is filled by lcOP but never added to the screen,
	 * so its value reaches the report only through the subtitles.
	 */
	private JTextFieldFK txtQtdPrevOP = new JTextFieldFK( 8, 15, Aplicativo.casasDec );

	private JTextFieldFK txtDtFabrOP = new JTextFieldFK( 1, 10, 0 );

	private ListaCampos lcOP = new ListaCampos( this );

	private ListaCampos lcProd = new ListaCampos( this );

	public FRCertAnalise() {

		super( "| " + Funcoes.copy( "Data", 10 ) + " | " + Funcoes.copy( "Tipo de análise", 30 ) + " | " + Funcoes.copy( "Método analítico", 30 )
				+ " | " + Funcoes.copy( "Especificação", 25 ) + " | " + Funcoes.copy( "Resultado", 25 ) );
		setTitulo( "Certificado de Análise" );
		setAtribos( 80, 80, 380, 150 );

		// txtCodProd is tied to lcProd as its external table; that is how the description of the
		// loaded OP's product reaches txtDescProd.
		lcProd.add( new GuardaCampo( txtCodProd, "CodProd", "Cód.prod.", (byte) 1, false ) );
		lcProd.add( new GuardaCampo( txtDescProd, "DescProd", "Descrição do produto", (byte) -3, false ) );
		lcProd.montaSql( false, "PRODUTO", "EQ" );
		lcProd.setReadOnly( true );
		txtCodProd.setTabelaExterna( lcProd );

		// lcOP registers the OP number as its key field, and the product code, planned quantity
		// and manufacturing date as the values it brings back.
		lcOP.add( new GuardaCampo( txtCodOP, "CodOP", "Nº OP", (byte) 1, false ) );
		lcOP.add( new GuardaCampo( txtCodProd, "CodProd", "Cód.prod.", (byte) -3, false ) );
		lcOP.add( new GuardaCampo( txtQtdPrevOP, "QtdPrevOP", "Quantidade", (byte) -3, false ) );
		lcOP.add( new GuardaCampo( txtDtFabrOP, "DtFabrOP", "Fabricação", (byte) -3, false ) );
		lcOP.montaSql( false, "OP", "PP" );
		lcOP.setReadOnly( true );
		txtCodOP.setTabelaExterna( lcOP );
		txtCodOP.setFK( true );
		txtCodOP.setNomeCampo( "CodOP" );

		adic( new JLabelPad( "Nº OP" ), 7, 0, 80, 20 );
		adic( txtCodOP, 7, 20, 80, 20 );
		adic( new JLabelPad( "Descrição do produto" ), 90, 0, 250, 20 );
		adic( txtDescProd, 90, 20, 250, 20 );

	}

	public void imprimir( boolean bVisualizar ) {

		// Printing needs an OP actually loaded by the lookup, not just a typed number; otherwise
		// the user is told and focus returns to the OP field.
		if ( lcOP.getStatus() != ListaCampos.LCS_SELECT ) {
			Funcoes.mensagemInforma( this, "Informe a OP!" );
			txtCodOP.requestFocus();
			return;
		}

		imprime( bVisualizar, "Certificado de Análise", "Erro ao consultar as análises da OP!", imp -> {
			imp.addSubTitulo( "OP: " + txtCodOP.getVlrString() + " - Produto: " + txtCodProd.getVlrString() + " " + txtDescProd.getVlrString().trim() );
			imp.addSubTitulo( "Quantidade: " + txtQtdPrevOP.getVlrString() + " - Fabricação: " + txtDtFabrOP.getVlrString() );

			// Parameters 1 and 2 are left to consulta; 3 to 5 tie the counter-samples to the
			// selected OP, using lcOP's company and branch. The inner join to PPANALISE drops
			// counter-samples with no analysis. Ordering by date, counter-sample and sequence
			// keeps each sample's analyses together, in sequence order.
			PreparedStatement ps = consulta( "SELECT C.DTCP, T.DESCTPANALISE, M.DESCMTANALISE, A.ESPECANALISE, A.RESULTANALISE "
					+ "FROM PPCONTRAPROVA C JOIN PPANALISE A ON A.CODEMP=C.CODEMP AND A.CODFILIAL=C.CODFILIAL AND A.CODCP=C.CODCP "
					+ "LEFT JOIN PPTIPOANALISE T ON T.CODEMP=A.CODEMPTA AND T.CODFILIAL=A.CODFILIALTA AND T.CODTPANALISE=A.CODTPANALISE "
					+ "LEFT JOIN PPMETODOANALISE M ON M.CODEMP=A.CODEMPMA AND M.CODFILIAL=A.CODFILIALMA AND M.CODMTANALISE=A.CODMTANALISE "
					+ "WHERE C.CODEMP=? AND C.CODFILIAL=? AND C.CODEMPOP=? AND C.CODFILIALOP=? AND C.CODOP=? ORDER BY C.DTCP, C.CODCP, A.SEQANALISE", "PPCONTRAPROVA" );
			ps.setInt( 3, lcOP.getCodEmp() );
			ps.setInt( 4, lcOP.getCodFilial() );
			ps.setInt( 5, txtCodOP.getVlrInteger() );
			ResultSet rs = ps.executeQuery();

			while ( proxima( imp, rs ) ) {
				linha( imp, "| " + Funcoes.sqlDateToStrDate( rs.getDate( "DTCP" ) ) + " | " + Funcoes.copy( rs.getString( "DESCTPANALISE" ), 30 )
						+ " | " + Funcoes.copy( rs.getString( "DESCMTANALISE" ), 30 ) + " | " + Funcoes.copy( rs.getString( "ESPECANALISE" ), 25 ) + " | "
						+ Funcoes.copy( rs.getString( "RESULTANALISE" ), 25 ) );
			}
		} );

	}

	/**
	 * Forwards the connection to both lookups; without it, neither can query the OP or product
	 * tables.
	 */
	public void setConexao( Connection cn ) {

		super.setConexao( cn );
		lcOP.setConexao( cn );
		lcProd.setConexao( cn );

	}
}
