/*
 * Master-detail form. The header is a retained sample (PPCONTRAPROVA) tied to a production order,
 * and the details are the analyses run on it (PPANALISE). It uses four lookups. The order lookup
 * fills the product code, which in turn is the key of the product lookup that fills the
 * description. The detail rows use lookups for analysis type and method. setConexao passes the
 * connection to all four lookups.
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
 * Contra-provas: a amostra guardada de uma OP (PPCONTRAPROVA) e, nos itens (PPANALISE), as
 * análises feitas nela com a especificação e o resultado de cada uma.
 */
public class FContraProva extends EDetalhe {

	private static final long serialVersionUID = 1L;

	private JPanelPad pinCab = new JPanelPad();

	private JPanelPad pinDet = new JPanelPad();

	private JTextFieldPad txtCodCP = new JTextFieldPad( 4, 8, 0 );

	private JTextFieldPad txtCodOP = new JTextFieldPad( 4, 8, 0 );

	private JTextFieldFK txtCodProd = new JTextFieldFK( 4, 8, 0 );

	private JTextFieldFK txtDescProd = new JTextFieldFK( 0, 120, 0 );

	private JTextFieldPad txtDtCP = new JTextFieldPad( 1, 10, 0 );

	private JTextFieldPad txtQtdCP = new JTextFieldPad( 8, 15, Aplicativo.casasDec );

	private JTextFieldPad txtObsCP = new JTextFieldPad( 0, 200, 0 );

	private JTextFieldPad txtSeqAnalise = new JTextFieldPad( 4, 8, 0 );

	private JTextFieldPad txtCodTpAnalise = new JTextFieldPad( 4, 8, 0 );

	private JTextFieldFK txtDescTpAnalise = new JTextFieldFK( 0, 50, 0 );

	private JTextFieldPad txtCodMtAnalise = new JTextFieldPad( 4, 8, 0 );

	private JTextFieldFK txtDescMtAnalise = new JTextFieldFK( 0, 50, 0 );

	private JTextFieldPad txtEspecAnalise = new JTextFieldPad( 0, 50, 0 );

	private JTextFieldPad txtResultAnalise = new JTextFieldPad( 0, 50, 0 );

	private ListaCampos lcOP = new ListaCampos( this, "OP" );

	private ListaCampos lcProd = new ListaCampos( this );

	private ListaCampos lcTipoAnalise = new ListaCampos( this, "TA" );

	private ListaCampos lcMetodo = new ListaCampos( this, "MA" );

	public FContraProva() {

		super();
		setTitulo( "Contra-Provas" );
		setAltCab( 130 );
		setAtribos( 50, 50, 620, 480 );

		// A OP mostra o produto dela.
		montaFK( lcProd, txtCodProd, txtDescProd, "CodProd", "DescProd", "CodProd", "DescProd", "PRODUTO", "EQ" );
		// The order lookup's description field is txtCodProd, which is itself the key of lcProd.
		// So loading an order fills the product code, and the product lookup then fills the
		// description.
		montaFK( lcOP, txtCodOP, txtCodProd, "CodOP", "CodProd", "Nº OP", "Cód.prod.", "OP", "PP" );
		montaFK( lcTipoAnalise, txtCodTpAnalise, txtDescTpAnalise, "CodTpAnalise", "DescTpAnalise", "CodTpAnalise", "DescTpAnalise", "TIPOANALISE", "PP" );
		montaFK( lcMetodo, txtCodMtAnalise, txtDescMtAnalise, "CodMtAnalise", "DescMtAnalise", "CodMtAnalise", "DescMtAnalise", "METODOANALISE", "PP" );

		// The header fields go on the header panel. setListaCampos for CONTRAPROVA closes the
		// header after its fields are added.
		setPainel( pinCab, pnCliCab );
		adicCampo( txtCodCP, 7, 20, 80, 20, "CodCP", "Cód.c.p.", (byte) 1, true );
		adicCampo( txtCodOP, 90, 20, 80, 20, "CodOP", "Nº OP", (byte) 2, true );
		adicDescFK( txtCodProd, 173, 20, 80, 20, "CodProd", "Cód.prod." );
		adicDescFK( txtDescProd, 256, 20, 324, 20, "DescProd", "Descrição do produto" );
		adicCampo( txtDtCP, 7, 60, 80, 20, "DtCP", "Data", (byte) -3, true );
		adicCampo( txtQtdCP, 90, 60, 110, 20, "QtdCP", "Quantidade", (byte) -3, false );
		adicCampo( txtObsCP, 7, 100, 573, 20, "ObsCP", "Observações", (byte) -3, false );
		setListaCampos( true, "CONTRAPROVA", "PP" );

		// Switches the following adicCampo calls to the detail panel, the detail lookup lcDet and
		// the bottom navigator, so the analysis fields belong to the items.
		setAltDet( 100 );
		setPainel( pinDet, pnDet );
		setListaCampos( lcDet );
		setNavegador( navRod );
		// The item sequence is the detail key within each retained sample.
		adicCampo( txtSeqAnalise, 7, 20, 40, 20, "SeqAnalise", "Item", (byte) 1, true );
		adicCampo( txtCodTpAnalise, 50, 20, 60, 20, "CodTpAnalise", "Cód.tipo", (byte) 2, txtDescTpAnalise, true );
		adicDescFK( txtDescTpAnalise, 113, 20, 170, 20, "DescTpAnalise", "Tipo de análise" );
		adicCampo( txtCodMtAnalise, 286, 20, 60, 20, "CodMtAnalise", "Cód.mét.", (byte) 2, txtDescMtAnalise, false );
		adicDescFK( txtDescMtAnalise, 349, 20, 231, 20, "DescMtAnalise", "Método analítico" );
		adicCampo( txtEspecAnalise, 7, 60, 283, 20, "EspecAnalise", "Especificação", (byte) -3, false );
		adicCampo( txtResultAnalise, 293, 60, 287, 20, "ResultAnalise", "Resultado", (byte) -3, true );
		setListaCampos( true, "ANALISE", "PP" );
		// Builds the detail grid. The widths that follow address its columns by index, from 0 to
		// 4.
		montaTab();

		tab.setTamColuna( 40, 0 );
		tab.setTamColuna( 60, 1 );
		tab.setTamColuna( 60, 2 );
		tab.setTamColuna( 180, 3 );
		tab.setTamColuna( 180, 4 );

	}

	/**
	 * Each lookup queries on its own, so each needs the connection.
	 */
	public void setConexao( Connection cn ) {

		super.setConexao( cn );
		lcOP.setConexao( cn );
		lcProd.setConexao( cn );
		lcTipoAnalise.setConexao( cn );
		lcMetodo.setConexao( cn );

	}
}
