/*
 * Shows a read-only panel for one sale, chosen by its code, with a line-item number the user can
 * edit. The constructor stores the sale code and then binds the fields to a `ListaCampos` over
 * table `VENDA`. The record loads only after `setConexao` supplies a connection. Callers then read
 * the code, item, document number and NFe key through the getters.
 */
package erp.base;

import erp.telas.Aplicativo;
import erp.telas.EEDialogo;

import java.awt.Component;
import java.sql.Connection;

import org.freedom.componentes.GuardaCampo;
import org.freedom.componentes.JLabelPad;
import org.freedom.componentes.JTextFieldFK;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;

public class DLSelecVendaM1 extends EEDialogo {

	private static final long serialVersionUID = 1L;

	/**
	 * Key field. The constructor fills it before the lookup is built, so the first load in
	 * `setConexao` fetches this sale.
	 */
	private JTextFieldPad txtCodVenda = new JTextFieldPad( 4, 8, 0 );

	private JTextFieldFK txtDtEmitVenda = new JTextFieldFK( 1, 10, 0 );
	
	private JTextFieldPad txtCodTipoMov = new JTextFieldPad( 4, 8, 0 );
	
	private JTextFieldFK txtStatusVenda = new JTextFieldFK( 0, 2, 0 );
	
	private JTextFieldPad txtCodDocFisc = new JTextFieldPad( 0, 2, 0 );
	
	private JTextFieldPad txtSerie = new JTextFieldPad( 0, 8, 0 );
	
	private JTextFieldPad txtDocVenda = new JTextFieldPad( 4, 8, 0 );

	/**
	 * Uses the application-wide `Aplicativo.casasDec` for its decimal places.
	 */
	private JTextFieldPad txtVlrLiqVenda = new JTextFieldPad( 8, 15, Aplicativo.casasDec );
	
	private JTextFieldPad txtBloqVenda = new JTextFieldPad( 0, 1, 0 );
	
	private JTextFieldPad txtStatusNFe = new JTextFieldPad( 0, 1, 0 );
	
	private JTextFieldPad txtChaveNFeCTe = new JTextFieldPad( 0, 44, 0 );
	
	/**
	 * Not registered in `lcVenda`, so loading a sale never overwrites it. It starts at 1 in
	 * `montaTela` and keeps whatever the user types.
	 */
	private JTextFieldPad txtCodItVenda= new JTextFieldPad( 4, 5, 0 );

	/**
	 * Owns every bound field below and runs the `VENDA` lookup that fills them.
	 */
	private ListaCampos lcVenda = new ListaCampos( this );


	/**
	 * `iCodVenda` is placed in the key field before `montaListaCampos`, so the lookup built there
	 * starts on that sale.
	 */
	public DLSelecVendaM1( Component cOrig, int iCodVenda ) {

		super( cOrig );
		
		setTitulo( "Selecionar Venda" );
		
		setAtribos( 500, 200 );

		txtCodVenda.setVlrInteger( iCodVenda );
		
		montaListaCampos();

		montaTela();	

	}

	/**
	 * Registers each column with its field and builds the `VENDA` query with alias `VD`. It then
	 * makes `txtCodVenda` the foreign key that drives the lookup. `txtCodTipoMov`, `txtBloqVenda`
	 * and `txtStatusNFe` are loaded here but `montaTela` never places them on screen.
	 */
	private void montaListaCampos() {

		lcVenda.add( new GuardaCampo( txtCodVenda, "CodVenda", "Cód.Venda", (byte) 1, false ) );
		lcVenda.add( new GuardaCampo( txtDtEmitVenda, "DtEmitVenda", "Dt.emissão", (byte) -3, false ) );
		lcVenda.add( new GuardaCampo( txtCodTipoMov, "CodTipoMov", "Tp.Mov.", (byte) -3, null, false ) );
		lcVenda.add( new GuardaCampo( txtCodDocFisc, "CodDocFisc", "Cód.Doc.fisc.", (byte) -3, null, false ) );
		lcVenda.add( new GuardaCampo( txtSerie, "Serie", "Série", (byte) -3, null, false ) );
		lcVenda.add( new GuardaCampo( txtDocVenda, "DocVenda", "NºDocto", (byte) -3, null, false ) );
		lcVenda.add( new GuardaCampo( txtStatusVenda, "StatusVenda", "Status", (byte) -3, false ) );
		lcVenda.add( new GuardaCampo( txtVlrLiqVenda, "VlrLiqVenda", "Vlr.Liquido", (byte) -3, null, false ) );
		lcVenda.add( new GuardaCampo( txtBloqVenda, "BloqVenda", "Bloq.", (byte) -3, false ) );
		lcVenda.add( new GuardaCampo( txtStatusVenda, "StatusVenda", "Status", (byte) -3, false ) );
		lcVenda.add( new GuardaCampo( txtStatusNFe, "StatusNFe", "Sts NFe", (byte) -3, false ) );
		lcVenda.add( new GuardaCampo( txtChaveNFeCTe, "ChaveNFeCTe", "Chave de Acesso da NFe", (byte) -3, false ) );
		
		lcVenda.montaSql( false, "VENDA", "VD" );
		// Read-only, so the dialog only fetches sale data and cannot edit it through this list.
		lcVenda.setReadOnly( true );
		
		txtCodVenda.setFK( true );
		txtCodVenda.setNomeCampo( "CodVenda" );
		txtCodVenda.setTabelaExterna( lcVenda );

		txtDtEmitVenda.setListaCampos( lcVenda );

		txtVlrLiqVenda.setListaCampos( lcVenda );

		txtStatusVenda.setListaCampos( lcVenda );
		
	}
	
	/**
	 * The layout is absolute (x, y, width, height), with labels at y 0 or 40 and their fields 20
	 * pixels below.
	 */
	private void montaTela () {
		
		adic( new JLabelPad("Nº Venda"), 7,  0, 80, 20 );
		adic( txtCodVenda,				 7, 20, 80, 20 );
		
		adic( new JLabelPad("Cód.Doc.fisc."), 90,  0, 73, 20 );
		adic( txtCodDocFisc,				   90, 20, 73, 20 );
		
		adic( new JLabelPad("Série"), 166,  0, 57, 20 );
		adic( txtSerie,				  166, 20, 57, 20 );
		
		adic( new JLabelPad("Nº Docto"), 226,  0, 67, 20 );
		adic( txtDocVenda,				 226, 20, 67, 20 );
		
		adic( new JLabelPad("Vlr.liq.Venda"), 296,  0, 97, 20 );
		adic( txtVlrLiqVenda,				  296, 20, 97, 20 );
		
		adic( new JLabelPad("Status"), 396,  0, 45, 20 );
		adic( txtStatusVenda,				 396, 20, 45, 20 );

		adic( new JLabelPad("Chave NFe"), 7,  40, 350, 20 );
		adic( txtChaveNFeCTe,				  7, 60, 388, 20 );
		
		adic( new JLabelPad("Item"), 396,  40, 45, 20 );
		adic( txtCodItVenda,		 396, 60, 45, 20 );
		
		txtCodItVenda.setVlrInteger( 1 );
		
	}
	
	/**
	 * Each getter returns the field's current value, so results reflect the last load or user
	 * edit.
	 */
	public Integer getCodVenda() {
		
		return txtCodVenda.getVlrInteger();
	
	}
	
	public Integer getCodItVenda() {
		
		return txtCodItVenda.getVlrInteger();
	
	}
	
	public Integer getDocVenda() {
		
		return txtDocVenda.getVlrInteger();
		
	}
	
	public String getChaveNFe() {
		
		return txtChaveNFeCTe.getVlrString();
		
	}
	
	@Override
	public void setConexao( Connection cn ) {

		lcVenda.setConexao( cn );
		lcVenda.carregaDados( false );
	
	}


}
