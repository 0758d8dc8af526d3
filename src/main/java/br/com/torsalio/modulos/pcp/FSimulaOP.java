/*
 * Simulates a production order on screen. For a given product and quantity, it reads the product's
 * structure, scales each material's quantity to the requested amount, and shows the current stock
 * balance and what would remain. The Simular button reaches simular through actionPerformed.
 * simular validates the input, clears the table, runs one query and adds one row per structure
 * item. Only a read is done, and it is committed when auto-commit is off.
 */
package br.com.torsalio.modulos.pcp;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.EFilho;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.JButton;
import javax.swing.JScrollPane;

import org.freedom.bmps.Icone;
import org.freedom.componentes.JLabelPad;
import org.freedom.componentes.JPanelPad;
import org.freedom.componentes.JTextFieldFK;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;
import org.freedom.componentes.StringDireita;
import org.freedom.componentes.Tabela;

/**
 * Simulação de OP: os materiais que a estrutura do produto pede para a quantidade dada, com o
 * saldo de cada um antes e depois; nada é gravado.
 */
public class FSimulaOP extends EFilho {

	private static final long serialVersionUID = 1L;

	/**
	 * Header panel holding the inputs and the button; the table fills the rest of the window.
	 */
	private JPanelPad pinCab = new JPanelPad( 600, 50 );

	private JTextFieldPad txtCodProd = new JTextFieldPad( 4, 8, 0 );

	private JTextFieldFK txtDescProd = new JTextFieldFK( 0, 120, 0 );

	private JTextFieldPad txtQtd = new JTextFieldPad( 8, 15, Aplicativo.casasDec );

	private JButton btSimula = new JButton( "Simular", Icone.novo( "btExecuta.gif" ) );

	private Tabela tab = new Tabela();

	private ListaCampos lcProd = new ListaCampos( this );

	public FSimulaOP() {

		super( false );
		setTitulo( "Simulação de OP" );
		setAtribos( 50, 50, 620, 400 );

		montaFK( lcProd, txtCodProd, txtDescProd, "CodProd", "DescProd", "Cód.prod.", "Descrição do produto", "PRODUTO", "EQ" );

		Container c = getContentPane();
		c.add( pinCab, BorderLayout.NORTH );
		c.add( new JScrollPane( tab ), BorderLayout.CENTER );

		pinCab.adic( new JLabelPad( "Cód.prod." ), 7, 0, 80, 20 );
		pinCab.adic( txtCodProd, 7, 20, 80, 20 );
		pinCab.adic( new JLabelPad( "Descrição do produto" ), 90, 0, 260, 20 );
		pinCab.adic( txtDescProd, 90, 20, 260, 20 );
		pinCab.adic( new JLabelPad( "Quantidade" ), 353, 0, 100, 20 );
		pinCab.adic( txtQtd, 353, 20, 100, 20 );
		pinCab.adic( btSimula, 460, 15, 120, 30 );

		tab.adicColuna( "Item" );
		tab.adicColuna( "Cód.prod." );
		tab.adicColuna( "Descrição do material" );
		tab.adicColuna( "Necessário" );
		tab.adicColuna( "Saldo atual" );
		tab.adicColuna( "Saldo após" );
		// Widths are set by column index and match the six columns added above, in order.
		tab.setTamColuna( 40, 0 );
		tab.setTamColuna( 70, 1 );
		tab.setTamColuna( 200, 2 );
		tab.setTamColuna( 90, 3 );
		tab.setTamColuna( 90, 4 );
		tab.setTamColuna( 90, 5 );

		// The form itself handles the button, through actionPerformed.
		btSimula.addActionListener( this );
		adicBotaoSair();

	}

	private void simular() {

		// A blank code, or a quantity of zero or less, stops before the table is cleared, so
		// earlier results stay visible.
		if ( txtCodProd.getVlrString().trim().equals( "" ) || txtQtd.getVlrBigDecimal().signum() <= 0 ) {
			Funcoes.mensagemInforma( this, "Informe o produto e a quantidade!" );
			txtCodProd.requestFocus();
			return;
		}

		// Cleared before querying so rows never mix with a previous simulation; if the query then
		// fails, the table stays empty.
		tab.limpa();

		try {
			PreparedStatement ps = con.prepareStatement( "SELECT I.SEQITEST, I.CODPROD, P.DESCPROD, I.QTDITEST, E.QTDEST, COALESCE(P.SLDPROD,0) "
					+ "FROM PPESTRUTURA E JOIN PPITESTRUTURA I ON I.CODEMP=E.CODEMP AND I.CODFILIAL=E.CODFILIAL AND I.CODEST=E.CODEST "
					+ "LEFT JOIN EQPRODUTO P ON P.CODEMP=I.CODEMPPD AND P.CODFILIAL=I.CODFILIALPD AND P.CODPROD=I.CODPROD "
					+ "WHERE E.CODEMP=? AND E.CODFILIAL=? AND E.CODEMPPD=? AND E.CODFILIALPD=? AND E.CODPROD=? ORDER BY I.SEQITEST" );
			// The company comes from Aplicativo.iCodEmp for both tables, while the branch is
			// looked up per table with getMasterFilial, once for PPESTRUTURA and once for
			// EQPRODUTO.
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "PPESTRUTURA" ) );
			ps.setInt( 3, Aplicativo.iCodEmp );
			ps.setInt( 4, ListaCampos.getMasterFilial( "EQPRODUTO" ) );
			// The code is read straight from the field and lcProd's status is not checked, so an
			// unknown product gives no rows and the no-structure message.
			ps.setInt( 5, txtCodProd.getVlrInteger() );
			ResultSet rs = ps.executeQuery();

			while ( rs.next() ) {
				// Needed is item quantity times requested quantity divided by the quantity the
				// structure yields, at 5 decimals rounded half up; for example, 2 per structure
				// yielding 10, for a request of 25, gives 5.00000. A null or zero yield gives 0.
				BigDecimal bQtdEst = rs.getBigDecimal( 5 );
				// Proporcional à quantidade que a estrutura produz.
				BigDecimal bNecessario = bQtdEst == null || bQtdEst.signum() == 0 ? BigDecimal.ZERO
						: rs.getBigDecimal( 4 ).multiply( txtQtd.getVlrBigDecimal() ).divide( bQtdEst, 5, RoundingMode.HALF_UP );
				// The balance is COALESCEd to 0 in SQL. The last column is balance minus need, and
				// it goes negative when stock falls short; for example, 3 minus 5 gives -2.
				BigDecimal bSaldo = rs.getBigDecimal( 6 );
				tab.adicLinha( new Object[] { new StringDireita( rs.getString( 1 ) ), new StringDireita( rs.getString( 2 ) ), rs.getString( 3 ),
						new StringDireita( Funcoes.strDecimalToStrCurrency( Aplicativo.casasDec, bNecessario.toString() ) ),
						new StringDireita( Funcoes.strDecimalToStrCurrency( Aplicativo.casasDec, bSaldo.toString() ) ),
						new StringDireita( Funcoes.strDecimalToStrCurrency( Aplicativo.casasDec, bSaldo.subtract( bNecessario ).toString() ) ) } );
			}
			rs.close();
			ps.close();

			// With auto-commit off, the read leaves a transaction open, so it is committed here.
			if ( !con.getAutoCommit() )
				con.commit();

			// Zero rows after the query means the product has no structure items.
			if ( tab.getNumLinhas() == 0 )
				Funcoes.mensagemInforma( this, "O produto não tem estrutura cadastrada!" );

		} catch ( SQLException err ) {
			// The message carries the driver's text; the connection and the exception are passed
			// to the error routine as well.
			Funcoes.mensagemErro( this, "Erro ao simular a OP!\n" + err.getMessage(), true, con, err );
		}

	}

	public void actionPerformed( ActionEvent evt ) {

		// Only the Simular button is handled here.
		if ( evt.getSource() == btSimula )
			simular();

	}

	/**
	 * Forwards the connection to lcProd for the product lookup.
	 */
	public void setConexao( Connection cn ) {

		super.setConexao( cn );
		lcProd.setConexao( cn );

	}
}
