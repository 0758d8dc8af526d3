/*
 * Shows one purchase from table COMPRA, looked up by the code given to the constructor, so the
 * user can confirm it and set an item number. lcCompra binds each field to a column and fills them
 * read-only. The data is loaded only when setConexao is called, so that call must come after
 * construction. The getters then return the purchase code, item number, document number and NFe
 * access key as currently shown.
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

public class DLSelecCompraM1 extends EEDialogo {

	private static final long serialVersionUID = 1L;

	private JTextFieldPad txtCodCompra = new JTextFieldPad( 4, 8, 0);
	
	private JTextFieldFK txtDtEmitCompra = new JTextFieldFK( 1, 10, 0);
	
	private JTextFieldPad txtCodTipoMov = new JTextFieldPad( 4, 8, 0);
	
	private JTextFieldFK txtStatusCompra = new JTextFieldFK( 0, 2, 0);
	
	private JTextFieldPad txtCodDocFisc = new JTextFieldPad( 0, 2, 0);
	
	private JTextFieldPad txtSerie = new JTextFieldPad( 0, 8, 0);
	
	private JTextFieldPad txtDocCompra = new JTextFieldPad( 4, 8, 0);
	
	private JTextFieldPad txtVlrLiqCompra = new JTextFieldPad( 8, 15, Aplicativo.casasDec );
	
	private JTextFieldPad txtBloqCompra = new JTextFieldPad( 0, 1, 0);
	
	private JTextFieldPad txtStatusNFe = new JTextFieldPad( 0, 1, 0);
	
	private JTextFieldPad txtChaveNFeCTe = new JTextFieldPad( 0, 44, 0);
	
	/**
	 * Item number is not bound to lcCompra, so it is never filled from the database; it starts at
	 * 1 in montaTela and otherwise holds whatever the user types.
	 */
	private JTextFieldPad txtCodItCompra = new JTextFieldPad( 4, 5, 0);
	
	private ListaCampos lcCompra = new ListaCampos( this );
	
	public DLSelecCompraM1(Component cOrig, int iCodCompra) {
		
		super(cOrig);
		
		setTitulo("Selecionar Compra");
		setAtribos( 500, 200 );
		// The code is stored before the lookup is built, so it is already in place when setConexao
		// loads the data.
		txtCodCompra.setVlrInteger(iCodCompra);
		montaListaCampos();
		montaTela();

	}
	
	private void montaListaCampos(){
		
		lcCompra.add(new GuardaCampo(txtCodCompra,"CodCompra","Cód.Compra",(byte) 1,false));
		lcCompra.add(new GuardaCampo(txtDtEmitCompra,"DtEmitCompra","Dt.emissão",(byte) -3,false));
		lcCompra.add(new GuardaCampo(txtCodTipoMov,"CodTipoMov","Tp.Mov.",(byte) -3,null,false));
		lcCompra.add(new GuardaCampo(txtCodDocFisc,"CodDocFisc","Cód.Doc.fisc.",(byte) -3,null,false));
		lcCompra.add(new GuardaCampo(txtSerie,"Serie","Série",(byte) -3,null,false));
		lcCompra.add(new GuardaCampo(txtDocCompra,"DocCompra","NºDocto",(byte) -3,null,false));
		lcCompra.add(new GuardaCampo(txtStatusCompra,"StatusCompra","Status",(byte) -3,false));
		lcCompra.add(new GuardaCampo(txtVlrLiqCompra,"VlrLiqCompra","Vlr.Liquido",(byte) -3,null,false));
		lcCompra.add(new GuardaCampo(txtBloqCompra,"BloqCompra","Bloq.",(byte) -3,false));
		lcCompra.add(new GuardaCampo(txtStatusCompra,"StatusCompra","Status",(byte) -3,false));
		lcCompra.add(new GuardaCampo(txtStatusNFe,"StatusNFe","Sts NFe",(byte) -3,false));
		lcCompra.add(new GuardaCampo(txtChaveNFeCTe,"ChaveNFeCTe","Chave de Acesso da NFe",(byte) -3,false));
		
		lcCompra.montaSql( false, "COMPRA", "CP" );
		lcCompra.setReadOnly( true );
		// Marking the code field as a foreign key tied to lcCompra makes it the search key, so
		// loading a code fills the other bound fields.
		txtCodCompra.setFK( true );
		txtCodCompra.setNomeCampo( "CodCompra" );
		txtCodCompra.setTabelaExterna( lcCompra );
		txtDtEmitCompra.setListaCampos( lcCompra );
		txtVlrLiqCompra.setListaCampos( lcCompra );
		txtStatusCompra.setListaCampos( lcCompra );
	}
	
	private void montaTela(){
		
		adic(new JLabelPad("Nº Compra"),7,0,80,20);
		adic(txtCodCompra,7,20,80,20);
		adic(new JLabelPad("Cód.Doc.fisc."),90,0,73,20);
		adic(txtCodDocFisc,90,20,73,20);
		adic(new JLabelPad("Série"),166,0,57,20);
		adic(txtSerie,166,20,57,20);
		adic(new JLabelPad("Nº Docto"),226,0,67,20);
		adic(txtDocCompra,226,20,67,20);
		adic(new JLabelPad("Vlr.liq.Compra"),296,0,97,20);
		adic(txtVlrLiqCompra,296,20,97,20);
		adic(new JLabelPad("Status"),396,0,45,20);
		adic(txtStatusCompra,396,20,45,20);
		
		adic(new JLabelPad("Chave NFe"),7,40,350,20);
		adic(txtChaveNFeCTe,7,60,388,20);	
		adic(new JLabelPad("Item"),396,40,45,20);
		adic(txtCodItCompra,396,60,45,20);
		
		txtCodItCompra.setVlrInteger(1);
	}
	
	/**
	 * Each getter reads its field at call time, so the result reflects any edit made before the
	 * dialog closed.
	 */
	public Integer getCodCompra(){
		
		return txtCodCompra.getVlrInteger();
		
	}
	
	public Integer getCodItCompra(){
		
		return txtCodItCompra.getVlrInteger();
		
	}
	
	public Integer getDocCompra() {
		
		return txtDocCompra.getVlrInteger();
		
	}
	
	public String getChaveNFe(){
		
		return txtChaveNFeCTe.getVlrString();
		
	}

	public void setConexao(Connection cn) {
		
		// Only the lookup receives the connection; it must be set before carregaDados, which fills
		// the fields for the code given in the constructor.
		lcCompra.setConexao( cn );
		lcCompra.carregaDados(false);
		
	}
}
