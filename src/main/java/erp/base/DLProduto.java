/*
 * Small dialog that asks for one product code, with a read-only lookup that shows its description.
 * The caller must call setConexao, which also hands the connection to the lookup, and reads
 * getCodProd after OK.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.telas.EDialogo;

import java.awt.event.ActionEvent;
import java.sql.Connection;

import org.freedom.componentes.GuardaCampo;
import org.freedom.componentes.JLabelPad;
import org.freedom.componentes.JTextFieldFK;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;

/**
 * Pede um produto (EQPRODUTO); depois do OK, getCodProd() é o código escolhido.
 */
public class DLProduto extends EDialogo {

	private static final long serialVersionUID = 1L;

	private JTextFieldPad txtCodProd = new JTextFieldPad( 4, 10, 0 );

	private JTextFieldFK txtDescProd = new JTextFieldFK( 0, 50, 0 );

	/**
	 * Read-only lookup on PRODUTO under the EQ prefix, driven by txtCodProd.
	 */
	private ListaCampos lcProd = new ListaCampos( this );

	public DLProduto() {

		setTitulo( "Produto", getClass().getName() );
		setAtribos( 420, 130 );

		lcProd.add( new GuardaCampo( txtCodProd, "CodProd", "Cód.prod.", (byte) 1, false ) );
		lcProd.add( new GuardaCampo( txtDescProd, "DescProd", "Descrição do produto", (byte) -3, false ) );
		lcProd.montaSql( false, "PRODUTO", "EQ" );
		lcProd.setReadOnly( true );
		lcProd.setQueryCommit( false );
		txtCodProd.setTabelaExterna( lcProd );
		txtCodProd.setFK( true );
		txtCodProd.setNomeCampo( "CodProd" );

		adic( new JLabelPad( "Cód.prod." ), 7, 0, 80, 20 );
		adic( txtCodProd, 7, 20, 80, 20 );
		adic( new JLabelPad( "Descrição do produto" ), 90, 0, 300, 20 );
		adic( txtDescProd, 90, 20, 300, 20 );

		setPrimeiroFoco( txtCodProd );

	}

	public void actionPerformed( ActionEvent evt ) {

		// Só fecha com OK quando o código digitado achou um produto.
		if ( evt.getSource() == btOK && txtDescProd.getVlrString().trim().length() == 0 ) {
			Funcoes.mensagemInforma( this, "Informe o produto!" );
			txtCodProd.requestFocus();
			return;
		}
		super.actionPerformed( evt );

	}

	/**
	 * Returns the typed code; meaningful after OK, which requires the lookup to have found a
	 * product.
	 */
	public int getCodProd() {

		return txtCodProd.getVlrInteger();
	}

	public void setConexao( Connection cn ) {

		super.setConexao( cn );
		// The lookup needs the connection to fill the description that actionPerformed checks
		// before accepting OK.
		lcProd.setConexao( cn );

	}
}
