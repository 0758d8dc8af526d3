/*
 * Builds a data-entry form over one EQPRODUTO row. The constructor sets up five lookups (unit,
 * group, brand, fiscal class and warehouse), each showing a description next to its typed code. It
 * also fills the product-type combo and the purchase/sale radio group, then binds every widget to
 * its column. After that, exec either loads the product for a given code or starts a new record.
 * setConexao hands the form's connection to the five lookups as well as to the form itself.
 */
package erp.base;

import erp.telas.Aplicativo;
import erp.telas.EDados;

import java.sql.Connection;
import java.util.Vector;

import org.freedom.componentes.JCheckBoxPad;
import org.freedom.componentes.JComboBoxPad;
import org.freedom.componentes.JRadioGroup;
import org.freedom.componentes.JTextFieldFK;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;

/**
 * Cadastro de produtos (EQPRODUTO): identificação, unidade, grupo, marca, classificação fiscal,
 * almoxarifado padrão, preço base e estoque mínimo.
 */
public class EProduto extends EDados {

	private static final long serialVersionUID = 1L;

	private JTextFieldPad txtCodProd = new JTextFieldPad( 4, 10, 0 );

	private JTextFieldPad txtDescProd = new JTextFieldPad( 0, 50, 0 );

	private JTextFieldPad txtRefProd = new JTextFieldPad( 0, 20, 0 );

	private JTextFieldPad txtCodBarProd = new JTextFieldPad( 0, 19, 0 );

	private JTextFieldPad txtCodUnid = new JTextFieldPad( 0, 14, 0 );

	private JTextFieldFK txtDescUnid = new JTextFieldFK( 0, 60, 0 );

	private JTextFieldPad txtCodGrup = new JTextFieldPad( 0, 14, 0 );

	private JTextFieldFK txtDescGrup = new JTextFieldFK( 0, 50, 0 );

	private JTextFieldPad txtCodMarca = new JTextFieldPad( 0, 8, 0 );

	private JTextFieldFK txtDescMarca = new JTextFieldFK( 0, 40, 0 );

	private JTextFieldPad txtCodFisc = new JTextFieldPad( 0, 13, 0 );

	private JTextFieldFK txtDescFisc = new JTextFieldFK( 0, 50, 0 );

	private JTextFieldPad txtCodAlmox = new JTextFieldPad( 4, 8, 0 );

	private JTextFieldFK txtDescAlmox = new JTextFieldFK( 0, 40, 0 );

	/**
	 * The number of decimals comes from application-wide settings: financial precision for the
	 * base price here, and quantity precision for the minimum stock below.
	 */
	private JTextFieldPad txtPrecoBaseProd = new JTextFieldPad( 8, 15, Aplicativo.casasDecFin );

	private JTextFieldPad txtQtdMinProd = new JTextFieldPad( 8, 15, Aplicativo.casasDec );

	/**
	 * Stays null until the constructor has built its parallel label and value lists.
	 */
	private JComboBoxPad cbTipoProd = null;

	/**
	 * Holds A, C or V. It is created in the constructor and preset to A for a new record.
	 */
	private JRadioGroup<String, String> rgCVProd = null;

	/**
	 * Stores S when checked and N when not, in AtivoProd. The reports in this package only list
	 * products with ATIVOPROD='S'.
	 */
	private JCheckBoxPad cbAtivoProd = new JCheckBoxPad( "Ativo", "S", "N" );

	/**
	 * There is one lookup list per foreign key. Each is filled by montaFK in the constructor and
	 * given its connection in setConexao.
	 */
	private ListaCampos lcUnid = new ListaCampos( this, "UD" );

	private ListaCampos lcGrup = new ListaCampos( this, "GP" );

	private ListaCampos lcMarca = new ListaCampos( this, "MC" );

	private ListaCampos lcFisc = new ListaCampos( this, "FC" );

	private ListaCampos lcAlmox = new ListaCampos( this, "AX" );

	public EProduto() {

		super();
		setTitulo( "Cadastro de Produtos" );
		setAtribos( 50, 50, 620, 340 );

		montaFK( lcUnid, txtCodUnid, txtDescUnid, "CodUnid", "DescUnid", "Código", "Descrição", "UNIDADE", "EQ" );
		lcUnid.setQueryCommit( false );
		montaFK( lcGrup, txtCodGrup, txtDescGrup, "CodGrup", "DescGrup", "Código", "Descrição", "GRUPO", "EQ" );
		lcGrup.setQueryCommit( false );
		montaFK( lcMarca, txtCodMarca, txtDescMarca, "CodMarca", "DescMarca", "Código", "Descrição", "MARCA", "EQ" );
		lcMarca.setQueryCommit( false );
		montaFK( lcFisc, txtCodFisc, txtDescFisc, "CodFisc", "DescFisc", "Código", "Descrição", "CLFISCAL", "LF" );
		lcFisc.setQueryCommit( false );
		montaFK( lcAlmox, txtCodAlmox, txtDescAlmox, "CodAlmox", "DescAlmox", "Código", "Descrição", "ALMOX", "EQ" );
		lcAlmox.setQueryCommit( false );

		// Mesmos códigos de tipo (natureza) do cadastro avançado.
		Vector<String> vLabs = new Vector<String>();
		Vector<String> vVals = new Vector<String>();
		// Each pair is {stored code, label}. The loop splits the pairs into two parallel vectors,
		// so the label at position i is shown for the value at position i, and this order is the
		// order in the combo. For example, picking Serviço stores S, the code the minimum-stock
		// report excludes.
		String[][] tipos = { { "P", "Comércio" }, { "S", "Serviço" }, { "T", "Terceiro" }, { "F", "Fabricação" }, { "M", "Mat.prima" },
				{ "N", "Mat.prima/Com." }, { "E", "Embalagem" }, { "O", "Patrimônio" }, { "C", "Consumo" }, { "V", "Manut.Veículo" },
				{ "Q", "Manut.Equipamentos" }, { "I", "Manut.Imóveis" }, { "L", "Mat.Escritório" }, { "D", "Desp.Diversas" },
				{ "B", "Bonif./Brinde" }, { "R", "Perda" } };
		for ( String[] tipo : tipos ) {
			vVals.addElement( tipo[ 0 ] );
			vLabs.addElement( tipo[ 1 ] );
		}
		cbTipoProd = new JComboBoxPad( vLabs, vVals, 0, 1, 0 );

		// Labels and values are added in the same order, so Ambos maps to A, Compra to C and Venda
		// to V.
		Vector<String> vLabsCV = new Vector<String>();
		Vector<String> vValsCV = new Vector<String>();
		vLabsCV.addElement( "Ambos" );
		vLabsCV.addElement( "Compra" );
		vLabsCV.addElement( "Venda" );
		vValsCV.addElement( "A" );
		vValsCV.addElement( "C" );
		vValsCV.addElement( "V" );
		rgCVProd = new JRadioGroup<String, String>( 1, 3, vLabsCV, vValsCV );
		// These are the defaults for a new record: usable for both purchase and sale, and active.
		rgCVProd.setVlrString( "A" );
		cbAtivoProd.setVlrString( "S" );

		adicCampo( txtCodProd, 7, 20, 80, 20, "CodProd", "Cód.prod.", (byte) 1, true );
		adicCampo( txtDescProd, 90, 20, 400, 20, "DescProd", "Descrição do produto", (byte) -3, true );
		adicDB( cbAtivoProd, 500, 20, 80, 20, "AtivoProd", "", true );
		adicCampo( txtRefProd, 7, 60, 150, 20, "RefProd", "Referência", (byte) -3, true );
		adicCampo( txtCodBarProd, 160, 60, 150, 20, "CodBarProd", "Código de barras", (byte) -3, false );
		adicDB( cbTipoProd, 313, 60, 177, 20, "TipoProd", "Tipo", true );
		// Each lookup code is added together with its description field, the same pair that was
		// passed to montaFK above.
		adicCampo( txtCodUnid, 7, 100, 80, 20, "CodUnid", "Unidade", (byte) 2, txtDescUnid, true );
		adicDescFK( txtDescUnid, 90, 100, 190, 20, "DescUnid", "Descrição da unidade" );
		adicCampo( txtCodGrup, 290, 100, 80, 20, "CodGrup", "Grupo", (byte) 2, txtDescGrup, true );
		adicDescFK( txtDescGrup, 373, 100, 207, 20, "DescGrup", "Descrição do grupo" );
		adicCampo( txtCodMarca, 7, 140, 80, 20, "CodMarca", "Marca", (byte) 2, txtDescMarca, false );
		adicDescFK( txtDescMarca, 90, 140, 190, 20, "DescMarca", "Descrição da marca" );
		adicCampo( txtCodAlmox, 290, 140, 80, 20, "CodAlmox", "Almox.", (byte) 2, txtDescAlmox, true );
		adicDescFK( txtDescAlmox, 373, 140, 207, 20, "DescAlmox", "Descrição do almoxarifado" );
		adicCampo( txtCodFisc, 7, 180, 110, 20, "CodFisc", "Cl.fiscal", (byte) 2, txtDescFisc, true );
		adicDescFK( txtDescFisc, 120, 180, 460, 20, "DescFisc", "Descrição da classificação fiscal" );
		adicCampo( txtPrecoBaseProd, 7, 220, 110, 20, "PrecoBaseProd", "Preço base", (byte) -3, true );
		adicCampo( txtQtdMinProd, 120, 220, 110, 20, "QtdMinProd", "Estoque mín.", (byte) -3, false );
		// Placed at y 210 with height 30, so it ends at 240, level with the price and
		// minimum-stock fields (220 + 20).
		adicDB( rgCVProd, 233, 210, 347, 30, "CVProd", "", true );
		setListaCampos( true, "PRODUTO", "EQ" );

	}

	/**
	 * Abre o produto do código dado; código 0 abre um registro novo.
	 */
	public void exec( int iCodProd ) {

		// A code above zero is put in the key field and its row is read. Zero or a negative code
		// starts a blank record instead. For example, exec(15) loads product 15 and exec(0) opens
		// an empty form.
		if ( iCodProd > 0 ) {
			txtCodProd.setVlrInteger( iCodProd );
			lcCampos.carregaDados();
		}
		else {
			lcCampos.insert( true );
		}

	}

	/**
	 * The five lookup lists get the same connection as the form, so their description queries run
	 * against the same database.
	 */
	public void setConexao( Connection cn ) {

		super.setConexao( cn );
		lcUnid.setConexao( cn );
		lcGrup.setConexao( cn );
		lcMarca.setConexao( cn );
		lcFisc.setConexao( cn );
		lcAlmox.setConexao( cn );

	}
}
