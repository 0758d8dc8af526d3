/*
 * Lets the user edit a product's two stored costs. The user types a product code, which the
 * read-only lookup list lcProd uses to fill the description and the MPM and PEPS cost fields. The
 * icon button writes the two costs back to EQPRODUTO and the MPM cost to the product's rows in
 * EQMOVPROD. The constructor builds only the layout; the lookup columns and query are set up in
 * montaListaCampos, which setConexao calls after giving lcProd the connection.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.EFilho;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.swing.JButton;

import org.freedom.bmps.Icone;
import org.freedom.componentes.GuardaCampo;
import org.freedom.componentes.JLabelPad;
import org.freedom.componentes.JPanelPad;
import org.freedom.componentes.JTextFieldFK;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;

public class FElimVincProd extends EFilho implements ActionListener {

	private static final long serialVersionUID = 1L;

	// Tela...

	private JPanelPad pnProd = new JPanelPad(410, 260);

	/**
	 * Footer panel; it holds only the exit button, docked at its right edge.
	 */
	private JPanelPad pnRod = new JPanelPad(JPanelPad.TP_JPANEL, new BorderLayout());

	private JTextFieldPad txtCodProd = new JTextFieldPad(4, 10, 0);

	private JTextFieldPad txtCodBarras = new JTextFieldPad(0, 13, 0);

	private JTextFieldPad txtRefProd = new JTextFieldPad(0, 13, 0);

	private JTextFieldPad txtCLoteProd = new JTextFieldPad(0, 1, 0);

	private JTextFieldPad txtVerifProd = new JTextFieldPad(0, 1, 0);

	private JTextFieldPad txtCustoPEPSProd = new JTextFieldPad(8, 15, 5);

	private JTextFieldPad txtCustoMPMProd = new JTextFieldPad(8, 15, 5);

	private JTextFieldFK txtDescProd = new JTextFieldFK(0, 50, 0);

	private JTextFieldFK txtDescProdAux = new JTextFieldFK(0, 50, 0);

	private JTextFieldPad txtPrecoBaseProd = new JTextFieldPad(8, 10, Aplicativo.casasDecFin);

	private JTextFieldPad txtPrecoAtacado = new JTextFieldPad(8, 15, Aplicativo.casasDecFin);

	private JTextFieldFK txtSldLiqProd = new JTextFieldFK(8, 15, Aplicativo.casasDecFin);

	/**
	 * Icon-only button that runs alteraCusto; its only text is the tooltip set in montaTela.
	 */
	private JButton btAltCusto = new JButton(Icone.novo("btGerar.gif"));

	private JButton btSair = new JButton("Sair", Icone.novo("btSair.gif"));

	// Lista de campos...

	private ListaCampos lcProd = new ListaCampos(this, "");

	public FElimVincProd() {

		super( false );

		setTitulo( "Alteração do Custos do Produto" );

		setAtribos( 50, 50, 410, 260 );

		// Inicialização da tela

		btSair.addActionListener( this );
		btAltCusto.addActionListener( this );

		// Only the visual layout is built here; lcProd gets its columns when setConexao calls
		// montaListaCampos.
		montaTela();

	}

	public void montaListaCampos() {

		lcProd.add( new GuardaCampo( txtCodProd, "codprod", "Cód.prod.", (byte) 1, false ) );
		lcProd.add( new GuardaCampo( txtDescProd, "DescProd", "Descrição do produtos", (byte) -3, false ) );
		lcProd.add( new GuardaCampo( txtCodBarras, "CodBarProd", "Código de barras", (byte) -3, false ) );
		lcProd.add( new GuardaCampo( txtRefProd, "RefProd", "Ref.prod.", (byte) -3, false ) );
		lcProd.add( new GuardaCampo( txtPrecoBaseProd, "PrecoBaseProd", "Preço Base", (byte) -3, false ) );
		lcProd.add( new GuardaCampo( txtSldLiqProd, "SldLiqProd", "Saldo", (byte) -3, false ) );
		lcProd.add( new GuardaCampo( txtPrecoAtacado, "PrecoAtacado", "Preço Atacado", (byte) -3, false ) );
		lcProd.add( new GuardaCampo( txtCustoMPMProd, "CustoMPMProd", "Custo MPM", (byte) -3, false ) );
		lcProd.add( new GuardaCampo( txtCustoPEPSProd, "CustoPEPSProd", "Custo PEPS", (byte) -3, false ) );
		lcProd.add( new GuardaCampo( txtDescProdAux, "DescAuxProd", "Descrição auxiliar do produtos", (byte) -3, false ) );
		lcProd.add( new GuardaCampo( txtCLoteProd, "CLoteProd", "C/Lote", (byte) -3, false ) );
		lcProd.add( new GuardaCampo( txtVerifProd, "VerifProd", "Verif. custo", (byte) -3, false ) );

		lcProd.montaSql( false, "PRODUTO", "EQ" );
		lcProd.setQueryCommit( false );
		lcProd.setReadOnly( true );
		// Links the code field to lcProd as its external table and flags it as a foreign key; the
		// field name must match the CodProd key column registered first.
		txtCodProd.setTabelaExterna( lcProd );
		txtCodProd.setFK( true );
		txtCodProd.setNomeCampo( "CodProd" );

		txtDescProd.setSize( 300, 20 );
		txtCodBarras.setSize( 100, 20 );
		txtRefProd.setSize( 100, 20 );

	}

	public void montaTela() {

		Container c = getContentPane();
		c.setLayout( new BorderLayout() );

		btSair.setPreferredSize( new Dimension( 100, 30 ) );
		pnRod.setPreferredSize( new Dimension( 350, 30 ) );
		pnRod.add( btSair, BorderLayout.EAST );

		// The code is required because alteraCusto reads it with getVlrInteger for the WHERE
		// clause of both updates.
		txtCodProd.setRequerido( true );

		c.add( pnRod, BorderLayout.SOUTH );

		c.add( pnProd, BorderLayout.CENTER );

		btAltCusto.setToolTipText( "Alterar" );

		pnProd.adic( new JLabelPad( "Cód.prod." ), 7, 0, 80, 20 );
		pnProd.adic( txtCodProd, 7, 20, 80, 20 );

		pnProd.adic( new JLabelPad( "Descrição do produtos" ), 90, 0, 280, 20 );
		pnProd.adic( txtDescProd, 90, 20, 280, 20 );

		pnProd.adic( new JLabelPad( "Custo MPM" ), 7, 40, 100, 20 );
		pnProd.adic( txtCustoMPMProd, 7, 60, 100, 20 );

		pnProd.adic( new JLabelPad( "Custo PEPS" ), 7, 80, 100, 20 );
		pnProd.adic( txtCustoPEPSProd, 7, 100, 100, 20 );

		pnProd.adic( btAltCusto, 7, 140, 30, 30 );

	}

	/**
	 * Writes the costs in two separate statements, and each is committed on its own when
	 * auto-commit is off. A failure in the EQMOVPROD step therefore leaves the EQPRODUTO change in
	 * place. The second update runs even if the first failed. Any SQLException is shown to the
	 * user and sets bErro, which suppresses the final success message.
	 */
	private void alteraCusto() {

		PreparedStatement ps = null;
		boolean bErro = false;

		String sSQL_P = "UPDATE EQPRODUTO SET CUSTOMPMPROD=?, CUSTOPEPSPROD=? WHERE CODPROD=? AND CODEMP=? AND CODFILIAL=?";
		// Movement rows receive only the MPM cost, written into both of their MPM columns; the
		// PEPS field is not used in this statement.
		String sSQL_M = "UPDATE EQMOVPROD SET CUSTOMPMMOVPROD=?, CUSTOMPMMOVPRODAX=? WHERE CODPROD=? AND CODEMP=? AND CODFILIAL=?";

		try {
			ps = con.prepareStatement( sSQL_P );
			ps.setDouble( 1, txtCustoMPMProd.getVlrDouble() );
			ps.setDouble( 2, txtCustoPEPSProd.getVlrDouble() );
			ps.setInt( 3, txtCodProd.getVlrInteger() );
			ps.setInt( 4, Aplicativo.iCodEmp );
			// The company comes from Aplicativo.iCodEmp, and the last key part comes from
			// ListaCampos.getMasterFilial for the table being updated.
			ps.setInt( 5, ListaCampos.getMasterFilial( "EQPRODUTO" ) );

			ps.executeUpdate();

			ps.close();

			if ( !con.getAutoCommit() ) {
				con.commit();
			}

		} catch ( SQLException err ) {
			bErro = true;
			Funcoes.mensagemErro( this, "Erro ao alterar custos do produto na tabela EQPRODUTO!\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
		}

		try {
			ps = con.prepareStatement( sSQL_M );
			ps.setDouble( 1, txtCustoMPMProd.getVlrDouble() );
			ps.setDouble( 2, txtCustoMPMProd.getVlrDouble() );
			ps.setInt( 3, txtCodProd.getVlrInteger() );
			ps.setInt( 4, Aplicativo.iCodEmp );
			// Every EQMOVPROD row with this product code for that company and getMasterFilial
			// value is updated, not a single movement.
			ps.setInt( 5, ListaCampos.getMasterFilial( "EQMOVPROD" ) );

			ps.executeUpdate();

			ps.close();

			if ( !con.getAutoCommit() ) {
				con.commit();
			}

		} catch ( SQLException err ) {
			bErro = true;
			Funcoes.mensagemErro( this, "Erro ao alterar custos do produto na tabela EQMOVPROD!\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
		}

		if ( !bErro ) {
			Funcoes.mensagemInforma( this, "Custos do Produto alterados com Sucesso!" );
		}

	}

	/**
	 * Chooses the action by event source: the exit button closes the window, and the icon button
	 * saves the costs.
	 */
	public void actionPerformed( ActionEvent evt ) {

		if ( evt.getSource() == btSair ) {
			dispose();
		}
		else if ( evt.getSource() == btAltCusto ) {
			alteraCusto();
		}
	}

	/**
	 * Passes the connection to the parent screen and to lcProd before montaListaCampos builds the
	 * lookup, so the list is configured with a live connection. Each call runs montaListaCampos
	 * again.
	 */
	public void setConexao( Connection cn ) {

		super.setConexao( cn );

		lcProd.setConexao( cn );

		montaListaCampos();
	}
}
