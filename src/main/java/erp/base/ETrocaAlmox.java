/*
 * Moves stock of one product between two warehouses from a single form. The button's action event
 * reaches transferir, which checks the inputs, reads the source warehouse's balance and average
 * cost, settles the quantity, asks for confirmation and passes everything to
 * FuncoesProdutos.transfereAlmox. It then commits, or rolls back on error, on the shared
 * connection. The three lookups resolve descriptions and need setConexao before use.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.funcoes.FuncoesProdutos;
import erp.telas.Aplicativo;
import erp.telas.EFilho;

import java.awt.event.ActionEvent;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JOptionPane;

import org.freedom.bmps.Icone;
import org.freedom.componentes.JLabelPad;
import org.freedom.componentes.JPanelPad;
import org.freedom.componentes.JTextFieldFK;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;

/**
 * Troca de almoxarifado: passa uma quantidade de um produto (sem quantidade, todo o saldo) do
 * almoxarifado de origem para o de destino. Grava em EQMOVPROD uma saída na origem seguida da
 * entrada no destino, com o código seguinte e o tipo de movimento de transferência das
 * preferências (SGPREFERE1.CODTIPOMOV10), como as telas de transferência esperam, e passa o saldo
 * em EQSALDOPROD.
 */
public class ETrocaAlmox extends EFilho {

	private static final long serialVersionUID = 1L;

	private JPanelPad pinCab = new JPanelPad( 450, 220 );

	private JTextFieldPad txtCodProd = new JTextFieldPad( 4, 10, 0 );

	private JTextFieldFK txtDescProd = new JTextFieldFK( 0, 50, 0 );

	private JTextFieldPad txtCodAlmoxOrig = new JTextFieldPad( 4, 8, 0 );

	private JTextFieldFK txtDescAlmoxOrig = new JTextFieldFK( 0, 40, 0 );

	private JTextFieldPad txtCodAlmoxDest = new JTextFieldPad( 4, 8, 0 );

	private JTextFieldFK txtDescAlmoxDest = new JTextFieldFK( 0, 40, 0 );

	private JTextFieldPad txtData = new JTextFieldPad( 1, 10, 0 );

	private JTextFieldPad txtQtd = new JTextFieldPad( 8, 15, Aplicativo.casasDec );

	private JButton btExec = new JButton( "Transferir", Icone.novo( "btExecuta.gif" ) );

	private ListaCampos lcProd = new ListaCampos( this );

	private ListaCampos lcAlmoxOrig = new ListaCampos( this );

	private ListaCampos lcAlmoxDest = new ListaCampos( this );

	public ETrocaAlmox() {

		super( false );
		setTitulo( "Troca de Almoxarifado" );
		setAtribos( 50, 50, 470, 300 );

		montaFK( lcProd, txtCodProd, txtDescProd, "CodProd", "DescProd", "Código", "Descrição", "PRODUTO", "EQ" );
		lcProd.setQueryCommit( false );
		montaFK( lcAlmoxOrig, txtCodAlmoxOrig, txtDescAlmoxOrig, "CodAlmox", "DescAlmox", "Código", "Descrição", "ALMOX", "EQ" );
		lcAlmoxOrig.setQueryCommit( false );
		montaFK( lcAlmoxDest, txtCodAlmoxDest, txtDescAlmoxDest, "CodAlmox", "DescAlmox", "Código", "Descrição", "ALMOX", "EQ" );
		lcAlmoxDest.setQueryCommit( false );

		pinCab.adic( new JLabelPad( "Cód.prod." ), 7, 0, 80, 20 );
		pinCab.adic( txtCodProd, 7, 20, 80, 20 );
		pinCab.adic( new JLabelPad( "Descrição do produto" ), 90, 0, 340, 20 );
		pinCab.adic( txtDescProd, 90, 20, 340, 20 );
		pinCab.adic( new JLabelPad( "Origem" ), 7, 40, 80, 20 );
		pinCab.adic( txtCodAlmoxOrig, 7, 60, 80, 20 );
		pinCab.adic( new JLabelPad( "Descrição do almoxarifado de origem" ), 90, 40, 340, 20 );
		pinCab.adic( txtDescAlmoxOrig, 90, 60, 340, 20 );
		pinCab.adic( new JLabelPad( "Destino" ), 7, 80, 80, 20 );
		pinCab.adic( txtCodAlmoxDest, 7, 100, 80, 20 );
		pinCab.adic( new JLabelPad( "Descrição do almoxarifado de destino" ), 90, 80, 340, 20 );
		pinCab.adic( txtDescAlmoxDest, 90, 100, 340, 20 );
		pinCab.adic( new JLabelPad( "Data" ), 7, 120, 100, 20 );
		pinCab.adic( txtData, 7, 140, 100, 20 );
		pinCab.adic( new JLabelPad( "Qtd. (vazia: tudo)" ), 110, 120, 170, 20 );
		pinCab.adic( txtQtd, 110, 140, 120, 20 );
		pinCab.adic( btExec, 290, 135, 140, 30 );

		getContentPane().add( pinCab );
		adicBotaoSair();

		txtData.setVlrDate( new Date() );
		btExec.addActionListener( this );

	}

	/**
	 * Every early return below happens before this method writes anything, so rejected input
	 * leaves the database untouched.
	 */
	private void transferir() {

		int iCodProd = txtCodProd.getVlrInteger();
		int iOrig = txtCodAlmoxOrig.getVlrInteger();
		int iDest = txtCodAlmoxDest.getVlrInteger();

		if ( iCodProd <= 0 || iOrig <= 0 || iDest <= 0 || txtData.getVlrString().trim().length() == 0 ) {
			Funcoes.mensagemInforma( this, "Informe o produto, os almoxarifados e a data!" );
			return;
		}
		// The same code in both fields is refused; for example, moving from 3 to 3 stops here even
		// when there is a balance.
		if ( iOrig == iDest ) {
			Funcoes.mensagemInforma( this, "O almoxarifado de destino deve ser diferente do de origem!" );
			return;
		}

		try {

			int iTipoMov = FuncoesProdutos.getCodTipoMovTransf( con );

			// A zero code means no transfer movement type is configured in the preferences, and
			// the transfer cannot proceed without one.
			if ( iTipoMov == 0 ) {
				Funcoes.mensagemInforma( this, "Código do Tipo de movimento para transferência entre Almoxarifados é requerido!\n Informe em Preferências Gerais=>Estoque!" );
				return;
			}

			// Saldo e custo médio do produto no almoxarifado de origem (sem custo ali, o do produto).
			BigDecimal bSaldo = BigDecimal.ZERO;
			BigDecimal bCusto = BigDecimal.ZERO;
			// The query starts from EQPRODUTO with a LEFT JOIN, so a product with no balance row
			// in the source warehouse still returns one row, with balance 0 and the product's own
			// average cost. Placeholders 1 to 5 belong to the join and 6 to 8 to the product
			// filter.
			PreparedStatement ps = con.prepareStatement( "SELECT COALESCE(S.SLDPROD,0), COALESCE(S.CUSTOMPMPROD,P.CUSTOMPMPROD,0) FROM EQPRODUTO P "
					+ "LEFT JOIN EQSALDOPROD S ON S.CODEMP=? AND S.CODFILIAL=? AND S.CODEMPPD=P.CODEMP AND S.CODFILIALPD=P.CODFILIAL "
					+ "AND S.CODPROD=P.CODPROD AND S.CODEMPAX=? AND S.CODFILIALAX=? AND S.CODALMOX=? WHERE P.CODEMP=? AND P.CODFILIAL=? AND P.CODPROD=?" );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "EQSALDOPROD" ) );
			ps.setInt( 3, Aplicativo.iCodEmp );
			ps.setInt( 4, ListaCampos.getMasterFilial( "EQALMOX" ) );
			ps.setInt( 5, iOrig );
			ps.setInt( 6, Aplicativo.iCodEmp );
			ps.setInt( 7, ListaCampos.getMasterFilial( "EQPRODUTO" ) );
			ps.setInt( 8, iCodProd );
			ResultSet rs = ps.executeQuery();
			// No row comes back only when the product itself is not found; both values then stay
			// zero.
			if ( rs.next() ) {
				bSaldo = rs.getBigDecimal( 1 );
				bCusto = rs.getBigDecimal( 2 );
			}
			rs.close();
			ps.close();

			// An empty field takes the whole balance. With a balance of 12.5, an empty field gives
			// 12.5. With a balance of 0, it gives 0, which the next check rejects, as it does a
			// typed zero or negative amount.
			BigDecimal bQtd = txtQtd.getVlrString().trim().length() == 0 ? bSaldo : txtQtd.getVlrBigDecimal();
			if ( bQtd.signum() <= 0 ) {
				Funcoes.mensagemInforma( this, "Não há quantidade a transferir!" );
				return;
			}
			if ( Funcoes.mensagemConfirma( this, "Confirma a transferência de " + Funcoes.strDecimalToStrCurrency( Aplicativo.casasDec, bQtd.toPlainString() )
					+ " do almoxarifado " + iOrig + " para o " + iDest + "?" ) != JOptionPane.YES_OPTION ) {
				return;
			}

			// Nothing is written until the user confirms. The explicit commit is needed only when
			// auto-commit is off; with auto-commit on, each statement is already committed.
			FuncoesProdutos.transfereAlmox( con, iCodProd, iOrig, iDest, iTipoMov, txtData.getVlrDate(), bQtd, bCusto );

			if ( !con.getAutoCommit() )
				con.commit();

			Funcoes.mensagemInforma( this, "Transferência realizada com sucesso!" );
			// Clearing the quantity means a following click with the field still empty transfers
			// whatever balance remains.
			txtQtd.setVlrString( "" );

		} catch ( SQLException err ) {
			// The rollback is attempted only outside auto-commit; if it fails, its error is
			// printed and the error message is still shown.
			try {
				if ( !con.getAutoCommit() )
					con.rollback();
			} catch ( SQLException e ) {
				e.printStackTrace();
			}
			Funcoes.mensagemErro( this, "Erro ao transferir o produto!\n" + err.getMessage(), true, con, err );
		}

	}

	public void actionPerformed( ActionEvent evt ) {

		if ( evt.getSource() == btExec )
			transferir();

	}

	public void setConexao( Connection cn ) {

		super.setConexao( cn );
		lcProd.setConexao( cn );
		// Each lookup gets the form's connection.
		lcAlmoxOrig.setConexao( cn );
		lcAlmoxDest.setConexao( cn );

	}
}
