/*
 * gravar checks that a product and a warehouse are selected, a date is set and the quantity is
 * above zero. It then reads the production movement type, takes the next movement number, inserts
 * the EQMOVPROD row, adds the quantity to the product's balances in EQPRODUTO and in the
 * warehouse's EQSALDOPROD row, and commits. All steps share the connection con; with auto-commit
 * off they form one transaction that any SQLException rolls back. The two lookups fill the
 * descriptions and need the connection through setConexao before they can check codes.
 */
package erp.producao;

import erp.funcoes.Funcoes;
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

import org.freedom.bmps.Icone;
import org.freedom.componentes.JLabelPad;
import org.freedom.componentes.JPanelPad;
import org.freedom.componentes.JTextFieldFK;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;

/**
 * Entrada de produto acabado (EPA): grava em EQMOVPROD a entrada da quantidade produzida no
 * almoxarifado, com o tipo de movimento das preferências de produção (PPPREFERE) e o custo médio
 * do produto, e soma a quantidade aos saldos do produto (EQPRODUTO e EQSALDOPROD).
 */
public class EEPA extends EFilho {

	private static final long serialVersionUID = 1L;

	private JPanelPad pinCab = new JPanelPad( 450, 180 );

	private JTextFieldPad txtCodProd = new JTextFieldPad( 4, 10, 0 );

	private JTextFieldFK txtDescProd = new JTextFieldFK( 0, 50, 0 );

	private JTextFieldPad txtCodAlmox = new JTextFieldPad( 4, 8, 0 );

	private JTextFieldFK txtDescAlmox = new JTextFieldFK( 0, 40, 0 );

	private JTextFieldPad txtData = new JTextFieldPad( 1, 10, 0 );

	private JTextFieldPad txtQtd = new JTextFieldPad( 8, 15, Aplicativo.casasDec );

	private JButton btGravar = new JButton( "Gravar entrada", Icone.novo( "btExecuta.gif" ) );

	/**
	 * Lookup on the product table; gravar reads its status to know whether a valid code was
	 * chosen.
	 */
	private ListaCampos lcProd = new ListaCampos( this );

	private ListaCampos lcAlmox = new ListaCampos( this );

	public EEPA() {

		super( false );
		setTitulo( "Entrada de Produto Acabado (EPA)" );
		setAtribos( 50, 50, 470, 250 );

		// Wires each code field to its lookup so the matching description field is filled from the
		// EQ table named here.
		montaFK( lcProd, txtCodProd, txtDescProd, "CodProd", "DescProd", "Código", "Descrição", "PRODUTO", "EQ" );
		montaFK( lcAlmox, txtCodAlmox, txtDescAlmox, "CodAlmox", "DescAlmox", "Código", "Descrição", "ALMOX", "EQ" );

		pinCab.adic( new JLabelPad( "Cód.prod." ), 7, 0, 80, 20 );
		pinCab.adic( txtCodProd, 7, 20, 80, 20 );
		pinCab.adic( new JLabelPad( "Descrição do produto" ), 90, 0, 340, 20 );
		pinCab.adic( txtDescProd, 90, 20, 340, 20 );
		pinCab.adic( new JLabelPad( "Cód.almox." ), 7, 40, 80, 20 );
		pinCab.adic( txtCodAlmox, 7, 60, 80, 20 );
		pinCab.adic( new JLabelPad( "Descrição do almoxarifado" ), 90, 40, 340, 20 );
		pinCab.adic( txtDescAlmox, 90, 60, 340, 20 );
		pinCab.adic( new JLabelPad( "Data" ), 7, 80, 100, 20 );
		pinCab.adic( txtData, 7, 100, 100, 20 );
		pinCab.adic( new JLabelPad( "Quantidade" ), 110, 80, 120, 20 );
		pinCab.adic( txtQtd, 110, 100, 120, 20 );
		pinCab.adic( btGravar, 250, 95, 180, 30 );

		getContentPane().add( pinCab );
		adicBotaoSair();

		// The date defaults to today, while the quantity starts empty.
		txtData.setVlrDate( new Date() );
		btGravar.addActionListener( this );

	}

	private void gravar() {

		// LCS_SELECT means the lookup found a record, so a typed code that matches nothing is
		// refused here.
		if ( lcProd.getStatus() != ListaCampos.LCS_SELECT || lcAlmox.getStatus() != ListaCampos.LCS_SELECT || txtData.getVlrDate() == null ) {
			Funcoes.mensagemInforma( this, "Informe o produto, o almoxarifado e a data!" );
			return;
		}
		BigDecimal bQtd = txtQtd.getVlrBigDecimal();
		// Zero and negative quantities are refused, so this screen only ever adds stock.
		if ( bQtd.signum() <= 0 ) {
			Funcoes.mensagemInforma( this, "A quantidade deve ser maior que zero!" );
			txtQtd.requestFocus();
			return;
		}

		try {
			// 0 stays as the "not configured" value when PPPREFERE has no row for the company and
			// branch.
			int iTipoMov = 0;
			PreparedStatement ps = con.prepareStatement( "SELECT CODTIPOMOV FROM PPPREFERE WHERE CODEMP=? AND CODFILIAL=?" );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "PPPREFERE" ) );
			ResultSet rs = ps.executeQuery();
			if ( rs.next() )
				iTipoMov = rs.getInt( 1 );
			rs.close();
			ps.close();

			if ( iTipoMov == 0 ) {
				Funcoes.mensagemInforma( this, "Informe o tipo de movimento da produção em Preferências de Produção!" );
				return;
			}

			// The next movement number is the highest in the company and branch plus one, or 1
			// when there is none; it is read just before the insert that uses it.
			ps = con.prepareStatement( "SELECT COALESCE(MAX(CODMOVPROD),0)+1 FROM EQMOVPROD WHERE CODEMP=? AND CODFILIAL=?" );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "EQMOVPROD" ) );
			rs = ps.executeQuery();
			rs.next();
			int iCodMov = rs.getInt( 1 );
			rs.close();
			ps.close();

			// INSERT ... SELECT takes the product key from EQPRODUTO, so when no product row
			// matches, nothing is inserted and no error is raised. 'E' marks an entry, and both
			// price and average cost copy CUSTOMPMPROD, or 0 when it is null.
			ps = con.prepareStatement( "INSERT INTO EQMOVPROD ( CODEMP, CODFILIAL, CODMOVPROD, CODEMPPD, CODFILIALPD, CODPROD, CODEMPAX, CODFILIALAX, "
					+ "CODALMOX, CODEMPTM, CODFILIALTM, CODTIPOMOV, TIPOMOVPROD, DTMOVPROD, QTDMOVPROD, PRECOMOVPROD, CUSTOMPMMOVPROD, ESTOQMOVPROD ) "
					+ "SELECT ?, ?, ?, CODEMP, CODFILIAL, CODPROD, ?, ?, ?, ?, ?, ?, 'E', ?, ?, COALESCE(CUSTOMPMPROD,0), COALESCE(CUSTOMPMPROD,0), 'S' "
					+ "FROM EQPRODUTO WHERE CODEMP=? AND CODFILIAL=? AND CODPROD=?" );
			// Placeholders in order: 1–3 are the movement key, 4–6 the warehouse, 7–9 the movement
			// type, 10 the date, 11 the quantity and 12–14 the product filter of the WHERE.
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "EQMOVPROD" ) );
			ps.setInt( 3, iCodMov );
			ps.setInt( 4, Aplicativo.iCodEmp );
			ps.setInt( 5, ListaCampos.getMasterFilial( "EQALMOX" ) );
			ps.setInt( 6, txtCodAlmox.getVlrInteger() );
			ps.setInt( 7, Aplicativo.iCodEmp );
			ps.setInt( 8, ListaCampos.getMasterFilial( "EQTIPOMOV" ) );
			ps.setInt( 9, iTipoMov );
			ps.setDate( 10, Funcoes.dateToSQLDate( txtData.getVlrDate() ) );
			ps.setBigDecimal( 11, bQtd );
			ps.setInt( 12, Aplicativo.iCodEmp );
			ps.setInt( 13, ListaCampos.getMasterFilial( "EQPRODUTO" ) );
			ps.setInt( 14, txtCodProd.getVlrInteger() );
			ps.executeUpdate();
			ps.close();

			// The total and the net balance both grow by the same quantity. COALESCE makes a null
			// balance count as zero, so adding 5 gives 5 rather than null.
			ps = con.prepareStatement( "UPDATE EQPRODUTO SET SLDPROD=COALESCE(SLDPROD,0)+?, SLDLIQPROD=COALESCE(SLDLIQPROD,0)+? "
					+ "WHERE CODEMP=? AND CODFILIAL=? AND CODPROD=?" );
			ps.setBigDecimal( 1, bQtd );
			ps.setBigDecimal( 2, bQtd );
			ps.setInt( 3, Aplicativo.iCodEmp );
			ps.setInt( 4, ListaCampos.getMasterFilial( "EQPRODUTO" ) );
			ps.setInt( 5, txtCodProd.getVlrInteger() );
			ps.executeUpdate();
			ps.close();

			// Saldo no almoxarifado; sem saldo ali ainda, um novo com o custo médio do produto.
			ps = con.prepareStatement( "MERGE INTO EQSALDOPROD S USING ( SELECT CODEMP, CODFILIAL, CODPROD, CUSTOMPMPROD FROM EQPRODUTO "
					+ "WHERE CODEMP=? AND CODFILIAL=? AND CODPROD=? ) P ON S.CODEMP=? AND S.CODFILIAL=? AND S.CODEMPPD=P.CODEMP "
					+ "AND S.CODFILIALPD=P.CODFILIAL AND S.CODPROD=P.CODPROD AND S.CODEMPAX=? AND S.CODFILIALAX=? AND S.CODALMOX=? "
					+ "WHEN MATCHED THEN UPDATE SET S.SLDPROD=COALESCE(S.SLDPROD,0)+?, S.SLDLIQPROD=COALESCE(S.SLDLIQPROD,0)+? "
					+ "WHEN NOT MATCHED THEN INSERT ( CODEMP, CODFILIAL, CODEMPPD, CODFILIALPD, CODPROD, CODEMPAX, CODFILIALAX, CODALMOX, "
					+ "SLDPROD, SLDRESPROD, SLDCONSIGPROD, SLDLIQPROD, CUSTOMPMPROD ) VALUES ( ?, ?, P.CODEMP, P.CODFILIAL, P.CODPROD, ?, ?, ?, ?, 0, 0, ?, P.CUSTOMPMPROD )" );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "EQPRODUTO" ) );
			ps.setInt( 3, txtCodProd.getVlrInteger() );
			// A chave do saldo e a quantidade vão duas vezes: para achar e alterar (4 a 10) e para incluir (11 a 17).
			for ( int i = 3; i <= 10; i += 7 ) {
				// This body runs exactly twice, with i = 3 and then i = 10, because the next
				// value, 17, ends the loop.
				ps.setInt( i + 1, Aplicativo.iCodEmp );
				ps.setInt( i + 2, ListaCampos.getMasterFilial( "EQSALDOPROD" ) );
				ps.setInt( i + 3, Aplicativo.iCodEmp );
				ps.setInt( i + 4, ListaCampos.getMasterFilial( "EQALMOX" ) );
				ps.setInt( i + 5, txtCodAlmox.getVlrInteger() );
				ps.setBigDecimal( i + 6, bQtd );
				ps.setBigDecimal( i + 7, bQtd );
			}
			ps.executeUpdate();
			ps.close();

			// With auto-commit off, the movement and both balance changes become permanent
			// together only here.
			if ( !con.getAutoCommit() )
				con.commit();

			Funcoes.mensagemInforma( this, "Entrada do produto acabado gravada!" );
			// Only the quantity is cleared, so the product, warehouse and date stay for the next
			// entry.
			txtQtd.setVlrString( "" );

		} catch ( SQLException err ) {
			try {
				// Undoes the steps that ran before the failure, such as the movement insert when a
				// balance update fails.
				if ( !con.getAutoCommit() )
					con.rollback();
			} catch ( SQLException e ) {
				e.printStackTrace();
			}
			Funcoes.mensagemErro( this, "Erro ao gravar a entrada do produto acabado!\n" + err.getMessage(), true, con, err );
		}

	}

	public void actionPerformed( ActionEvent evt ) {

		// Only the save button is handled here.
		if ( evt.getSource() == btGravar )
			gravar();

	}

	/**
	 * Each lookup runs its own queries and so needs the same connection as the screen.
	 */
	public void setConexao( Connection cn ) {

		super.setConexao( cn );
		lcProd.setConexao( cn );
		lcAlmox.setConexao( cn );

	}
}
