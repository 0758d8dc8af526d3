/*
 * Edits a material requisition (RMA). The header fields are bound to lcCampos and the item fields
 * to lcDet. The constructor builds the OP, product and warehouse lookups first, then lays out and
 * closes the header field set, then the item field set and its grid. A new header gets today's
 * date, the logged user and situation PE in afterInsert. beforePost runs for both lists: it
 * refuses any save while the header situation is EF, and any item save whose quantity is not
 * positive. setConexao has to hand the connection to the three lookups as well as to the screen.
 */
package br.com.torsalio.modulos.gms;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.EDetalhe;

import java.sql.Connection;
import java.util.Date;

import org.freedom.acao.InsertEvent;
import org.freedom.acao.InsertListener;
import org.freedom.acao.PostEvent;
import org.freedom.acao.PostListener;
import org.freedom.componentes.JPanelPad;
import org.freedom.componentes.JTextFieldFK;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;

/**
 * Requisição de material ao almoxarifado (RMA): o cabeçalho (EQRMA: data, requisitante, OP e
 * motivo) e os materiais requisitados (EQITRMA), que a baixa de RMA tira depois do estoque.
 */
public class ERMA extends EDetalhe implements InsertListener, PostListener {

	private static final long serialVersionUID = 1L;

	private JPanelPad pinCab = new JPanelPad();

	private JPanelPad pinDet = new JPanelPad();

	private JTextFieldPad txtCodRMA = new JTextFieldPad( 4, 8, 0 );

	/**
	 * Request date; afterInsert fills it with today's date when a new RMA is started.
	 */
	private JTextFieldPad txtDtaReqRMA = new JTextFieldPad( 1, 10, 0 );

	private JTextFieldPad txtIdUsuReq = new JTextFieldPad( 0, 63, 0 );

	private JTextFieldPad txtCodOP = new JTextFieldPad( 4, 8, 0 );

	/**
	 * Shows the emission date of the OP chosen in txtCodOP, loaded by lcOP as that lookup's
	 * description column.
	 */
	private JTextFieldFK txtDtEmitOP = new JTextFieldFK( 1, 10, 0 );

	private JTextFieldPad txtMotivoRMA = new JTextFieldPad( 0, 200, 0 );

	/**
	 * Situation of the RMA: PE on a new header, and EF blocks every save in beforePost. It is
	 * displayed but setAtivo(false) keeps it from being typed into.
	 */
	private JTextFieldPad txtSitRMA = new JTextFieldPad( 0, 2, 0 );

	private JTextFieldPad txtCodItRMA = new JTextFieldPad( 4, 8, 0 );

	private JTextFieldPad txtCodProd = new JTextFieldPad( 4, 10, 0 );

	private JTextFieldFK txtDescProd = new JTextFieldFK( 0, 50, 0 );

	private JTextFieldPad txtCodAlmox = new JTextFieldPad( 4, 8, 0 );

	private JTextFieldFK txtDescAlmox = new JTextFieldFK( 0, 40, 0 );

	/**
	 * Item quantity with the application's decimal places; beforePost rejects zero and negative
	 * values on item saves.
	 */
	private JTextFieldPad txtQtdItRMA = new JTextFieldPad( 8, 15, Aplicativo.casasDec );

	private ListaCampos lcOP = new ListaCampos( this, "OP" );

	private ListaCampos lcProd = new ListaCampos( this, "PD" );

	private ListaCampos lcAlmox = new ListaCampos( this, "AX" );

	public ERMA() {

		super();
		setTitulo( "Requisição de Material ao Almoxarifado" );
		setAltCab( 90 );
		setAtribos( 50, 50, 620, 460 );

		// The lookups are built before the fields, because adicCampo below passes each description
		// field (txtDtEmitOP, txtDescProd, txtDescAlmox) to tie a code field to its lookup.
		montaFK( lcOP, txtCodOP, txtDtEmitOP, "CodOP", "DtEmitOP", "Código", "Descrição", "OP", "PP" );
		montaFK( lcProd, txtCodProd, txtDescProd, "CodProd", "DescProd", "Código", "Descrição", "PRODUTO", "EQ" );
		montaFK( lcAlmox, txtCodAlmox, txtDescAlmox, "CodAlmox", "DescAlmox", "Código", "Descrição", "ALMOX", "EQ" );

		setListaCampos( lcCampos );
		setPainel( pinCab, pnCliCab );
		adicCampo( txtCodRMA, 7, 20, 80, 20, "CodRMA", "Nº RMA", (byte) 1, true );
		adicCampo( txtDtaReqRMA, 90, 20, 100, 20, "DtaReqRMA", "Data", (byte) -3, true );
		adicCampo( txtIdUsuReq, 193, 20, 150, 20, "IdUsuReq", "Requisitante", (byte) -3, true );
		adicCampo( txtCodOP, 346, 20, 80, 20, "CodOP", "Nº OP", (byte) 2, txtDtEmitOP, false );
		adicDescFK( txtDtEmitOP, 429, 20, 100, 20, "DtEmitOP", "Emissão OP" );
		adicCampo( txtSitRMA, 532, 20, 40, 20, "SitRMA", "Sit.", (byte) -3, false );
		adicCampo( txtMotivoRMA, 7, 60, 565, 20, "MotivoRMA", "Motivo", (byte) -3, false );
		// Closes the header field set onto the RMA table of the EQ module; fields added after
		// setListaCampos(lcDet) belong to the items instead.
		setListaCampos( true, "RMA", "EQ" );
		txtSitRMA.setAtivo( false );

		setAltDet( 60 );
		setPainel( pinDet, pnDet );
		setListaCampos( lcDet );
		setNavegador( navRod );
		adicCampo( txtCodItRMA, 7, 20, 50, 20, "CodItRMA", "Item", (byte) 1, true );
		adicCampo( txtCodProd, 60, 20, 70, 20, "CodProd", "Cód.prod.", (byte) 2, txtDescProd, true );
		adicDescFK( txtDescProd, 133, 20, 180, 20, "DescProd", "Descrição do produto" );
		adicCampo( txtCodAlmox, 316, 20, 50, 20, "CodAlmox", "Almox.", (byte) 2, txtDescAlmox, false );
		adicDescFK( txtDescAlmox, 369, 20, 100, 20, "DescAlmox", "Almoxarifado" );
		adicCampo( txtQtdItRMA, 472, 20, 100, 20, "QtdItRMA", "Quantidade", (byte) -3, true );
		setListaCampos( true, "ITRMA", "EQ" );
		montaTab();

		// Widths of the first four grid columns only; the remaining columns keep their default
		// width.
		tab.setTamColuna( 50, 0 );
		tab.setTamColuna( 80, 1 );
		tab.setTamColuna( 70, 2 );
		tab.setTamColuna( 110, 3 );

		// Only header inserts get default values, while both the header list and the item list go
		// through beforePost.
		lcCampos.addInsertListener( this );
		lcCampos.addPostListener( this );
		lcDet.addPostListener( this );

	}

	/**
	 * Required by InsertListener; nothing has to happen before a new header is started.
	 */
	public void beforeInsert( InsertEvent ievt ) {

	}

	public void afterInsert( InsertEvent ievt ) {

		txtDtaReqRMA.setVlrDate( new Date() );
		txtIdUsuReq.setVlrString( Aplicativo.strUsuario );
		txtSitRMA.setVlrString( "PE" );

	}

	public void beforePost( PostEvent pevt ) {

		// RMA efetivada já saiu toda do estoque: não muda mais.
		if ( "EF".equals( txtSitRMA.getVlrString() ) ) {
			Funcoes.mensagemInforma( this, "RMA efetivada não pode ser alterada!" );
			pevt.cancela();
		}
		else if ( pevt.getSource() == lcDet && txtQtdItRMA.getVlrBigDecimal().signum() <= 0 ) {
			Funcoes.mensagemInforma( this, "A quantidade deve ser maior que zero!" );
			pevt.cancela();
		}

	}

	public void setConexao( Connection cn ) {

		// The screen gets the connection first, then each lookup, which cannot load descriptions
		// without one.
		super.setConexao( cn );
		lcOP.setConexao( cn );
		lcProd.setConexao( cn );
		lcAlmox.setConexao( cn );

	}
}
