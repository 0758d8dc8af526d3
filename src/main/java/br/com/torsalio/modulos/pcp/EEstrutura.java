/*
 * Maintains product structures in a header and detail form. The header, bound to the ESTRUTURA
 * table of the PP group, holds the structure code and description, the product made and the
 * quantity the structure yields. Each detail row, bound to ITESTRUTURA, holds a material, the
 * quantity it uses and a phase. Three lookup lists turn the product, material and phase codes into
 * descriptions. The constructor adds the header fields and closes them with setListaCampos, then
 * switches the panel and list to the detail and does the same again, so the order of these calls
 * decides which table each field belongs to.
 */
package br.com.torsalio.modulos.pcp;

import erp.telas.Aplicativo;
import erp.telas.EDetalhe;

import java.sql.Connection;

import org.freedom.componentes.JPanelPad;
import org.freedom.componentes.JTextFieldFK;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;

/**
 * Estrutura de produto: o produto e a quantidade que a estrutura produz (PPESTRUTURA) e, nos itens
 * (PPITESTRUTURA), os materiais com as quantidades gastas e a fase em que entram.
 */
public class EEstrutura extends EDetalhe {

	private static final long serialVersionUID = 1L;

	private JPanelPad pinCab = new JPanelPad();

	private JPanelPad pinDet = new JPanelPad();

	private JTextFieldPad txtCodEst = new JTextFieldPad( 4, 8, 0 );

	private JTextFieldPad txtDescEst = new JTextFieldPad( 0, 100, 0 );

	private JTextFieldPad txtCodProd = new JTextFieldPad( 4, 8, 0 );

	private JTextFieldFK txtDescProd = new JTextFieldFK( 0, 120, 0 );

	private JTextFieldPad txtQtdEst = new JTextFieldPad( 8, 15, Aplicativo.casasDec );

	private JTextFieldPad txtSeqItEst = new JTextFieldPad( 4, 8, 0 );

	private JTextFieldPad txtCodProdIt = new JTextFieldPad( 4, 8, 0 );

	private JTextFieldFK txtDescProdIt = new JTextFieldFK( 0, 120, 0 );

	private JTextFieldPad txtQtdItEst = new JTextFieldPad( 8, 15, Aplicativo.casasDec );

	private JTextFieldPad txtCodFase = new JTextFieldPad( 4, 8, 0 );

	private JTextFieldFK txtDescFase = new JTextFieldFK( 0, 50, 0 );

	/**
	 * lcProd and lcProdIt both read PRODUTO but are kept apart, so the header product and the item
	 * material are looked up on their own.
	 */
	private ListaCampos lcProd = new ListaCampos( this, "PD" );

	private ListaCampos lcProdIt = new ListaCampos( this, "PD" );

	/**
	 * Phases come from FASE in the PP group, while both product lookups use the EQ group.
	 */
	private ListaCampos lcFase = new ListaCampos( this, "FS" );

	public EEstrutura() {

		super();
		setTitulo( "Estrutura de Produto" );
		setAltCab( 90 );
		setAtribos( 50, 50, 620, 450 );

		montaFK( lcProd, txtCodProd, txtDescProd, "CodProd", "DescProd", "CodProd", "DescProd", "PRODUTO", "EQ" );
		montaFK( lcProdIt, txtCodProdIt, txtDescProdIt, "CodProd", "DescProd", "CodProd", "DescProd", "PRODUTO", "EQ" );
		montaFK( lcFase, txtCodFase, txtDescFase, "CodFase", "DescFase", "CodFase", "DescFase", "FASE", "PP" );

		// Header fields must be added between this call and the setListaCampos for ESTRUTURA
		// below.
		setPainel( pinCab, pnCliCab );
		adicCampo( txtCodEst, 7, 20, 80, 20, "CodEst", "Cód.est.", (byte) 1, true );
		adicCampo( txtDescEst, 90, 20, 490, 20, "DescEst", "Descrição da estrutura", (byte) -3, true );
		adicCampo( txtCodProd, 7, 60, 80, 20, "CodProd", "Cód.prod.", (byte) 2, txtDescProd, true );
		adicDescFK( txtDescProd, 90, 60, 377, 20, "DescProd", "Descrição do produto" );
		// This is the yield that the order screen divides by when it scales item quantities to an
		// order's quantity.
		adicCampo( txtQtdEst, 470, 60, 110, 20, "QtdEst", "Quantidade", (byte) -3, true );
		setListaCampos( true, "ESTRUTURA", "PP" );

		// Every field added from here on belongs to the detail list lcDet, which is driven by the
		// footer navigator.
		setAltDet( 60 );
		setPainel( pinDet, pnDet );
		setListaCampos( lcDet );
		setNavegador( navRod );
		adicCampo( txtSeqItEst, 7, 20, 40, 20, "SeqItEst", "Item", (byte) 1, true );
		adicCampo( txtCodProdIt, 50, 20, 70, 20, "CodProd", "Cód.prod.", (byte) 2, txtDescProdIt, true );
		adicDescFK( txtDescProdIt, 123, 20, 170, 20, "DescProd", "Descrição do material" );
		adicCampo( txtQtdItEst, 296, 20, 90, 20, "QtdItEst", "Quantidade", (byte) -3, true );
		adicCampo( txtCodFase, 389, 20, 50, 20, "CodFase", "Fase", (byte) 2, txtDescFase, false );
		adicDescFK( txtDescFase, 442, 20, 138, 20, "DescFase", "Descrição da fase" );
		setListaCampos( true, "ITESTRUTURA", "PP" );
		montaTab();

		// Sets widths for the first four columns of the detail table only; any other columns keep
		// their default width.
		tab.setTamColuna( 40, 0 );
		tab.setTamColuna( 80, 1 );
		tab.setTamColuna( 100, 2 );
		tab.setTamColuna( 60, 3 );

	}

	/**
	 * Each lookup list needs the connection as well as the base form; a lookup list added later
	 * must also be wired here, or it has nothing to query.
	 */
	public void setConexao( Connection cn ) {

		super.setConexao( cn );
		lcProd.setConexao( cn );
		lcProdIt.setConexao( cn );
		lcFase.setConexao( cn );

	}
}
