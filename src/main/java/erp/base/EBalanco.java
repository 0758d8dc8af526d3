/*
 * Edits balance counts in EQBALPROD, one record per count: product, storage location, date and
 * counted quantity. Product and storage location are foreign keys, and each has its own
 * ListaCampos lookup that fills the description next to its code. The form's own field list binds
 * every field to its column.
 */
package erp.base;

import erp.telas.Aplicativo;
import erp.telas.EDados;

import java.sql.Connection;

import org.freedom.componentes.JTextFieldFK;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;

/**
 * Manutenção das contagens de balanço (EQBALPROD): produto, almoxarifado, data e quantidade
 * contada. O processamento dos balanços transforma as contagens em itens de inventário.
 */
public class EBalanco extends EDados {

	private static final long serialVersionUID = 1L;

	private JTextFieldPad txtCodBalProd = new JTextFieldPad( 4, 10, 0 );

	private JTextFieldPad txtDataBalP = new JTextFieldPad( 1, 10, 0 );

	private JTextFieldPad txtCodProd = new JTextFieldPad( 4, 10, 0 );

	private JTextFieldFK txtDescProd = new JTextFieldFK( 0, 50, 0 );

	private JTextFieldPad txtCodAlmox = new JTextFieldPad( 4, 8, 0 );

	private JTextFieldFK txtDescAlmox = new JTextFieldFK( 0, 40, 0 );

	/**
	 * The counted quantity takes its number of decimal places from Aplicativo.casasDec rather than
	 * from a fixed scale.
	 */
	private JTextFieldPad txtQtdBalP = new JTextFieldPad( 8, 15, Aplicativo.casasDec );

	private ListaCampos lcProd = new ListaCampos( this, "PD" );

	private ListaCampos lcAlmox = new ListaCampos( this, "AX" );

	public EBalanco() {

		super();
		setTitulo( "Manutenção de Balanços" );
		setAtribos( 50, 50, 560, 220 );

		montaFK( lcProd, txtCodProd, txtDescProd, "CodProd", "DescProd", "Cód.prod.", "Descrição do produto", "PRODUTO", "EQ" );
		lcProd.setQueryCommit( false );

		montaFK( lcAlmox, txtCodAlmox, txtDescAlmox, "CodAlmox", "DescAlmox", "Cód.almox.", "Descrição do almoxarifado", "ALMOX", "EQ" );
		lcAlmox.setQueryCommit( false );

		adicCampo( txtCodBalProd, 7, 20, 80, 20, "CodBalProd", "Cód.bal.", (byte) 1, true );
		adicCampo( txtDataBalP, 90, 20, 100, 20, "DataBalP", "Data", (byte) -3, true );
		adicCampo( txtCodProd, 7, 60, 80, 20, "CodProd", "Cód.prod.", (byte) 2, txtDescProd, true );
		adicDescFK( txtDescProd, 90, 60, 430, 20, "DescProd", "Descrição do produto" );
		adicCampo( txtCodAlmox, 7, 100, 80, 20, "CodAlmox", "Cód.almox.", (byte) 2, txtDescAlmox, true );
		adicDescFK( txtDescAlmox, 90, 100, 270, 20, "DescAlmox", "Descrição do almoxarifado" );
		adicCampo( txtQtdBalP, 363, 100, 157, 20, "QtdBalP", "Qtd.contada", (byte) -3, true );
		setListaCampos( true, "BALPROD", "EQ" );

	}

	/**
	 * Both lookups get the same connection as the form, so product and storage-location
	 * descriptions come from the same database.
	 */
	public void setConexao( Connection cn ) {

		super.setConexao( cn );
		lcProd.setConexao( cn );
		lcAlmox.setConexao( cn );

	}
}
