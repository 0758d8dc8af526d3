/*
 * Writes off RMA items by barcode. The user loads an RMA through the read-only lcRMA lookup, and
 * each load fires afterCarrega, which refills the item table. Each barcode read (Enter in the
 * field) or press of the button calls baixar. It finds the lowest-numbered item of that RMA whose
 * product has the barcode and still has a pending quantity, checks the typed quantity against that
 * pending amount, and runs EQBAIXAITRMASP. It then reloads the RMA so the header and items show
 * the new amounts, and clears the barcode field for the next read. setConexao must hand the same
 * connection to lcRMA.
 */
package br.com.torsalio.modulos.pcp;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.EFilho;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.JButton;
import javax.swing.JScrollPane;

import org.freedom.acao.CarregaEvent;
import org.freedom.acao.CarregaListener;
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
 * Baixa de RMA por código de barras: cada produto lido (Enter no código de barras) baixa a
 * quantidade dada do item pendente da RMA com aquele produto (EQBAIXAITRMASP: saída do estoque e
 * quantidade baixada do item).
 */
public class FBaixaRMACodBar extends EFilho implements CarregaListener {

	private static final long serialVersionUID = 1L;

	private JPanelPad pinCab = new JPanelPad( 600, 90 );

	private JTextFieldPad txtCodRMA = new JTextFieldPad( 4, 8, 0 );

	private JTextFieldFK txtDtaReqRMA = new JTextFieldFK( 1, 10, 0 );

	private JTextFieldFK txtCodOP = new JTextFieldFK( 4, 8, 0 );

	private JTextFieldFK txtSitRMA = new JTextFieldFK( 0, 2, 0 );

	private JTextFieldPad txtCodBar = new JTextFieldPad( 0, 19, 0 );

	private JTextFieldPad txtQtd = new JTextFieldPad( 8, 15, Aplicativo.casasDec );

	private JButton btBaixa = new JButton( "Baixar", Icone.novo( "btExecuta.gif" ) );

	private Tabela tab = new Tabela();

	/**
	 * Read-only lookup for the RMA header. Its load events drive the item table through this
	 * form's CarregaListener methods.
	 */
	private ListaCampos lcRMA = new ListaCampos( this );

	public FBaixaRMACodBar() {

		super( false );
		setTitulo( "Baixa de RMA por Código de Barras" );
		setAtribos( 50, 50, 620, 400 );

		lcRMA.add( new GuardaCampo( txtCodRMA, "CodRMA", "Cód.RMA", (byte) 1, false ) );
		lcRMA.add( new GuardaCampo( txtDtaReqRMA, "DtaReqRMA", "Data", (byte) -3, false ) );
		lcRMA.add( new GuardaCampo( txtCodOP, "CodOP", "Nº OP", (byte) -3, false ) );
		lcRMA.add( new GuardaCampo( txtSitRMA, "SitRMA", "Sit.", (byte) -3, false ) );
		lcRMA.montaSql( false, "RMA", "EQ" );
		lcRMA.setReadOnly( true );
		// Makes the code field the key of lcRMA, so typing an RMA code loads its date, order and
		// situation.
		txtCodRMA.setTabelaExterna( lcRMA );
		txtCodRMA.setFK( true );
		txtCodRMA.setNomeCampo( "CodRMA" );
		lcRMA.addCarregaListener( this );

		Container c = getContentPane();
		c.add( pinCab, BorderLayout.NORTH );
		c.add( new JScrollPane( tab ), BorderLayout.CENTER );

		pinCab.adic( new JLabelPad( "Cód.RMA" ), 7, 0, 80, 20 );
		pinCab.adic( txtCodRMA, 7, 20, 80, 20 );
		pinCab.adic( new JLabelPad( "Data" ), 90, 0, 80, 20 );
		pinCab.adic( txtDtaReqRMA, 90, 20, 80, 20 );
		pinCab.adic( new JLabelPad( "Nº OP" ), 173, 0, 80, 20 );
		pinCab.adic( txtCodOP, 173, 20, 80, 20 );
		pinCab.adic( new JLabelPad( "Sit." ), 256, 0, 40, 20 );
		pinCab.adic( txtSitRMA, 256, 20, 40, 20 );
		pinCab.adic( new JLabelPad( "Código de barras" ), 7, 40, 200, 20 );
		pinCab.adic( txtCodBar, 7, 60, 200, 20 );
		pinCab.adic( new JLabelPad( "Quantidade" ), 210, 40, 100, 20 );
		pinCab.adic( txtQtd, 210, 60, 100, 20 );
		pinCab.adic( btBaixa, 313, 55, 120, 30 );

		tab.adicColuna( "Item" );
		tab.adicColuna( "Cód.prod." );
		tab.adicColuna( "Descrição do produto" );
		tab.adicColuna( "Requisitado" );
		tab.adicColuna( "Baixado" );
		tab.adicColuna( "Sit." );
		tab.setTamColuna( 40, 0 );
		tab.setTamColuna( 70, 1 );
		tab.setTamColuna( 250, 2 );
		tab.setTamColuna( 90, 3 );
		tab.setTamColuna( 90, 4 );
		tab.setTamColuna( 40, 5 );

		// Defaults to 1 so that each scan writes off one unit unless the user types another
		// amount. The value is kept between reads.
		txtQtd.setVlrBigDecimal( BigDecimal.ONE );

		// Enter no código de barras (o leitor manda um no fim) baixa como o botão.
		txtCodBar.addActionListener( this );
		btBaixa.addActionListener( this );
		adicBotaoSair();

	}

	/**
	 * Refills the item table for the loaded RMA. When lcRMA is not in LCS_SELECT (no RMA loaded),
	 * the table is left empty.
	 */
	private void carregaItens() {

		tab.limpa();

		if ( lcRMA.getStatus() != ListaCampos.LCS_SELECT )
			return;

		try {
			// COALESCE shows a never-written-off item as 0 in the "Baixado" column instead of
			// null.
			PreparedStatement ps = con.prepareStatement( "SELECT I.CODITRMA, I.CODPROD, P.DESCPROD, I.QTDITRMA, COALESCE(I.QTDEXPITRMA,0), I.SITITRMA FROM EQITRMA I "
					+ "LEFT JOIN EQPRODUTO P ON P.CODEMP=I.CODEMPPD AND P.CODFILIAL=I.CODFILIALPD AND P.CODPROD=I.CODPROD "
					+ "WHERE I.CODEMP=? AND I.CODFILIAL=? AND I.CODRMA=? ORDER BY I.CODITRMA" );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "EQITRMA" ) );
			ps.setInt( 3, txtCodRMA.getVlrInteger() );
			ResultSet rs = ps.executeQuery();

			while ( rs.next() ) {
				tab.adicLinha( new Object[] { new StringDireita( rs.getString( 1 ) ), new StringDireita( rs.getString( 2 ) ), rs.getString( 3 ),
						new StringDireita( Funcoes.strDecimalToStrCurrency( Aplicativo.casasDec, rs.getString( 4 ) ) ),
						new StringDireita( Funcoes.strDecimalToStrCurrency( Aplicativo.casasDec, rs.getString( 5 ) ) ), rs.getString( 6 ) } );
			}
			rs.close();
			ps.close();

			if ( !con.getAutoCommit() )
				con.commit();

		} catch ( SQLException err ) {
			Funcoes.mensagemErro( this, "Erro ao carregar os itens da RMA!\n" + err.getMessage(), true, con, err );
		}

	}

	private void baixar() {

		// Without a loaded RMA there is no code to search items by, so the user is sent back to
		// the RMA field.
		if ( lcRMA.getStatus() != ListaCampos.LCS_SELECT ) {
			Funcoes.mensagemInforma( this, "Informe a RMA!" );
			txtCodRMA.requestFocus();
			return;
		}
		// An Enter on an empty barcode field does nothing and shows no message.
		if ( txtCodBar.getVlrString().trim().equals( "" ) )
			return;

		BigDecimal bQtd = txtQtd.getVlrBigDecimal();

		try {
			// O primeiro item ainda pendente com o produto desse código de barras.
			PreparedStatement ps = con.prepareStatement( "SELECT FIRST 1 I.CODITRMA, I.QTDITRMA - COALESCE(I.QTDEXPITRMA,0) FROM EQITRMA I "
					+ "JOIN EQPRODUTO P ON P.CODEMP=I.CODEMPPD AND P.CODFILIAL=I.CODFILIALPD AND P.CODPROD=I.CODPROD "
					+ "WHERE I.CODEMP=? AND I.CODFILIAL=? AND I.CODRMA=? AND P.CODBARPROD=? AND I.QTDITRMA > COALESCE(I.QTDEXPITRMA,0) "
					+ "ORDER BY I.CODITRMA" );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "EQITRMA" ) );
			ps.setInt( 3, txtCodRMA.getVlrInteger() );
			ps.setString( 4, txtCodBar.getVlrString().trim() );
			ResultSet rs = ps.executeQuery();
			// A value of 0 stands for "no row found". It is what is left when the query returns
			// nothing.
			int iCodItRMA = 0;
			BigDecimal bPendente = BigDecimal.ZERO;
			// The query keeps only items whose requested quantity exceeds the written-off quantity
			// and takes the lowest item number. Example: with item 2 at 10 requested and 10
			// written off, and item 3 at 5 requested and 2 written off for the same barcode, item
			// 3 is chosen with 3 pending.
			if ( rs.next() ) {
				iCodItRMA = rs.getInt( 1 );
				bPendente = rs.getBigDecimal( 2 );
			}
			rs.close();
			ps.close();

			if ( iCodItRMA == 0 ) {
				Funcoes.mensagemInforma( this, "Não há item pendente na RMA com o código de barras " + txtCodBar.getVlrString().trim() + "!" );
			}
			else if ( bQtd.signum() <= 0 || bQtd.compareTo( bPendente ) > 0 ) {
				Funcoes.mensagemInforma( this, "A quantidade deve ser maior que zero e no máximo "
						+ Funcoes.strDecimalToStrCurrency( Aplicativo.casasDec, bPendente.toString() ) + ", a pendente do item!" );
			}
			else {
				ps = con.prepareStatement( "EXECUTE PROCEDURE EQBAIXAITRMASP( ?, ?, ?, ?, ? )" );
				ps.setInt( 1, Aplicativo.iCodEmp );
				ps.setInt( 2, ListaCampos.getMasterFilial( "EQITRMA" ) );
				ps.setInt( 3, txtCodRMA.getVlrInteger() );
				ps.setInt( 4, iCodItRMA );
				ps.setBigDecimal( 5, bQtd );
				ps.execute();
				ps.close();
			}

			// Runs in all three branches, closing the transaction opened by the lookup query even
			// when nothing was written off.
			if ( !con.getAutoCommit() )
				con.commit();

		} catch ( SQLException err ) {
			Funcoes.mensagemErro( this, "Erro ao baixar o item da RMA!\n" + err.getMessage(), true, con, err );
		}

		// Reloading the RMA refreshes its situation and, through afterCarrega, the item amounts.
		// It also runs after an error or a rejected read.
		lcRMA.carregaDados();
		txtCodBar.setVlrString( "" );
		// Returns focus to the barcode field so that the next scan lands there.
		txtCodBar.requestFocus();

	}

	/**
	 * Enter in the barcode field and the button both write off.
	 */
	public void actionPerformed( ActionEvent evt ) {

		if ( evt.getSource() == btBaixa || evt.getSource() == txtCodBar )
			baixar();

	}

	/**
	 * Clears the rows before a load so that a failed or empty load does not leave the previous
	 * RMA's items showing.
	 */
	public void beforeCarrega( CarregaEvent cevt ) {

		tab.limpa();

	}

	public void afterCarrega( CarregaEvent cevt ) {

		carregaItens();

	}

	/**
	 * lcRMA runs its own queries, so it needs the form's connection as well.
	 */
	public void setConexao( Connection cn ) {

		super.setConexao( cn );
		lcRMA.setConexao( cn );

	}
}
