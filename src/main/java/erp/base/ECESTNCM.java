/*
 * Shows one CEST as a read-only header and edits the NCM codes linked to it as detail rows. The
 * header is bound to CEST and the details to CESTNCM. Each detail row picks an NCM through a
 * lookup that also fills its description and read-only text, and records an MVA percentage and
 * active and default flags. exec sets the CEST code and loads it. Every header load copies the
 * first two code characters into a hidden segment key so the segment description is shown. Header
 * navigator buttons 0 to 2 are switched off in the constructor and again after each header load.
 */
package erp.base;

import erp.telas.EDetalhe;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;

import org.freedom.acao.CarregaEvent;
import org.freedom.acao.CarregaListener;
import org.freedom.componentes.GuardaCampo;
import org.freedom.componentes.JCheckBoxPad;
import org.freedom.componentes.JLabelPad;
import org.freedom.componentes.JPanelPad;
import org.freedom.componentes.JTextAreaPad;
import org.freedom.componentes.JTextFieldFK;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;

public class ECESTNCM extends EDetalhe implements ActionListener, CarregaListener {

	private static final long serialVersionUID = 1L;

	private JPanelPad pinCab = new JPanelPad();

	private JPanelPad pinDet = new JPanelPad();
	
	private JTextFieldPad txtCEST = new JTextFieldPad( 0, 9, 0 );
	
	private JTextFieldPad txtDescCEST = new JTextFieldPad( 0, 200, 0 );
	
	private JTextFieldPad txtNCMsVinc = new JTextFieldPad( 0, 80, 0 );
	
	/**
	 * Filled only by the NCM lookup's TextoNCM column and made non-editable in the constructor.
	 */
	private JTextAreaPad txaTextoNCM = new JTextAreaPad( 2000 );
	
	private JTextFieldPad txtCodNCM = new JTextFieldPad( 0, 10, 0 );

	private JTextFieldFK txtDescNCM = new JTextFieldFK( 0, 60, 0 );
	
	private JTextFieldFK txtTextoNCM = new JTextFieldFK( 0, 2000, 0 );
	
	private JTextFieldPad txtMargemVlAgr = new JTextFieldPad( 7, 9, 5 );

	private JCheckBoxPad cbAtivoCEST = new JCheckBoxPad("Sim", "S", "N"); 
	
	private JCheckBoxPad cbAtivo = new JCheckBoxPad("Sim", "S", "N"); 
	
	private JCheckBoxPad cbPadrao = new JCheckBoxPad("Sim", "S", "N"); 

	/**
	 * Segment lookup key; it is never placed on a panel and is set only in afterCarrega.
	 */
	private JTextFieldPad txtCodSeg = new JTextFieldPad( 4, 2, 0 );
	
	private JTextFieldFK txtDescSeg = new JTextFieldFK( 0, 100, 0 );

	private JTextFieldPad txtDtIns = new JTextFieldPad( 1, 10, 0);

	private JTextFieldPad txtHIns = new JTextFieldPad( 2, 8, 0 );
	
	private JTextFieldPad txtDtAlt = new JTextFieldPad( 1, 10, 0 );
	
	private JTextFieldPad txtHAlt = new JTextFieldPad( 2, 8, 0 );
	
	/**
	 * Lookup over the NCM table used by the detail's CodNCM field.
	 */
	private ListaCampos lcNCM = new ListaCampos( this, "LF" );
	
	private ListaCampos lcSegMerc = new ListaCampos(this);
	
	public ECESTNCM() {
		
		super();
		
		setTitulo( "Tabela CESTxNCM" );
		
		setAltCab( 125 );
		setAtribos( 50, 50, 640, 570 );

		txaTextoNCM.setEditable( false );
		
		pinCab = new JPanelPad();
		
		lcCampos.setUsaME( false );
		lcDet.setUsaME( false );

		// The lookups are built first because the CodNCM field added later already refers to lcNCM
		// as its external table.
		montaListaCampos();

		// Fields added from here until the detail switch belong to the header list and panel.
		setListaCampos( lcCampos );

		setPainel( pinCab,pnCliCab );

		adicCampo( txtCEST, 7, 20, 80, 20, "CEST", "Cód.CEST", (byte) 1, true );
		adicCampo( txtDescCEST, 90, 20, 750, 20, "DescCEST", "Descrição do CEST", (byte) -3, false );
		adicDB( cbAtivoCEST, 7, 60, 60, 20, "Ativo", "Ativo", true );
		adic( new JLabelPad("Segmentos de Mercadorias e Bens"), 90, 40, 300, 20 );
		adic( txtDescSeg, 90, 60, 407, 20 );
		adicCampo( txtNCMsVinc, 500, 60, 340, 20, "NCMsVinc", "NCMs vinculados", (byte) -3, false );
		
		cbAtivoCEST.setName( "Ativo" );
		
		// Description, linked NCMs and the active flag are display-only here; they are bound for
		// editing on the CEST register form.
		txtDescCEST.setAtivo( false );
		txtNCMsVinc.setAtivo( false );
		cbAtivoCEST.setEnabled( false );
		
		setListaCampos( true, "CEST", "LF" );
		lcCampos.setQueryInsert( false );
		// Disables header navigator buttons 0, 1 and 2, so the header is chosen by its code or
		// through exec.
		nav.setAtivo( 0, false );
		nav.setAtivo( 1, false );
		nav.setAtivo( 2, false );
		
		setAltDet( 130 );
		
		pinDet = new JPanelPad();
		
		setPainel( pinDet, pnDet );
		// From here on, fields go to the detail list and panel, with navRod as the detail
		// navigator.
		setListaCampos( lcDet );
		setNavegador( navRod );
		
		// The NCM code is a foreign key looked up through lcNCM, which fills txtDescNCM and the
		// NCM text area.
		adicCampo( txtCodNCM, 7, 20, 90, 20, "CodNCM", "Cód.NCM", (byte) 3, txtDescNCM, true );
		adicDescFK( txtDescNCM, 100, 20, 488, 20, "DescNCM", "Descrição da NCM" );
		
		adicCampo( txtMargemVlAgr, 591, 20, 120, 20, "MargemVlAgr", "% Vlr.Agregado(MVA)", (byte) -3, true );
		adicDB( cbAtivo, 714, 20, 60, 20, "Ativo", "Ativo", true );
		adicDB( cbPadrao, 777, 20, 60, 20, "Padrao", "Padrão", true );
		
		adic( txaTextoNCM, 7, 60, 828, 60, "Texto da NCM" );
		
		adicCampoInvisivel( txtDtIns, "DTINS", "Dt.Inclusão", (byte) -3, false );
		adicCampoInvisivel( txtHIns, "HINS", "Hr.Inclusão", (byte) -3, false);
		adicCampoInvisivel( txtDtAlt, "DTALT", "Dt.Alteração", (byte) -3, false );
		adicCampoInvisivel( txtHAlt, "HALT", "Hr.Alteração", (byte) -3, false );
		
		// Binds the detail to CESTNCM only after all detail fields have been added.
		setListaCampos( true, "CESTNCM", "LF" );
		lcDet.setQueryInsert( false );
				
		montaTab();

		lcCampos.addCarregaListener( this );

		btImp.addActionListener( this );
		btPrevimp.addActionListener( this );
		
		// Widths follow the order the detail fields were added: NCM code, description, MVA, Ativo
		// and Padrão.
		tab.setTamColuna( 100, 0 );
		tab.setTamColuna( 470, 1 );
		tab.setTamColuna( 130, 2 );
		tab.setTamColuna( 70, 3 );
		tab.setTamColuna( 70, 4 );

	}

	private void montaListaCampos() {

		lcNCM.setUsaME( false );
		txtCodNCM.setTabelaExterna( lcNCM );
		txtCodNCM.setFK( true );
		txtCodNCM.setNomeCampo( "CodNCM" );
		lcNCM.add( new GuardaCampo( txtCodNCM, "CodNCM", "Cód.NCM", (byte) 1, true ) );
		lcNCM.add( new GuardaCampo( txtDescNCM, "DescNCM", "Descrição da NCM", (byte) -3, false ) );
		lcNCM.add( new GuardaCampo( txaTextoNCM, "TextoNCM", "Texto da NCM", (byte) -3, false ) );
		lcNCM.montaSql( false, "NCM", "LF" );
		
		lcSegMerc.setUsaME(false);
		txtCodSeg.setTabelaExterna( lcSegMerc );
		txtCodSeg.setFK( true );
		txtCodSeg.setNomeCampo( "CodSeg" );
		lcSegMerc.add( new GuardaCampo( txtCodSeg, "CodSeg", "Cód.Seg.", (byte) 1, true ) );
		lcSegMerc.add( new GuardaCampo( txtDescSeg, "DescSeg", "Descrição do Segmento de Mercadorias", (byte) -3, false ) );
		lcSegMerc.montaSql( false, "CESTSEGMERC", "LF" );
		
	}

	public void exec( final String sCEST ) {

		// A null or empty code leaves whatever is already in txtCEST and still reloads the header.
		if ( sCEST != null && ! sCEST.equals( "" ) ) {
			txtCEST.setVlrString( sCEST );
		}
		
		lcCampos.carregaDados();

	}
	
	public void actionPerformed( final ActionEvent evt ) {
		
		super.actionPerformed( evt );

	}

	/**
	 * Both lookups get the form's connection so they can read the NCM and segment tables.
	 */
	public void setConexao( final Connection con ) {
		
		super.setConexao( con );
		
		lcNCM.setConexao( con );
		
		lcSegMerc.setConexao( con );
		
	}

	@Override
	public void beforeCarrega( CarregaEvent cevt ) {
		
	}

	@Override
	public void afterCarrega( CarregaEvent cevt ) {
		
		// Detail loads are ignored; only a header load updates the segment and turns the navigator
		// buttons off again.
		if (cevt.getListaCampos()==lcCampos) {			
			// Atualiza o segmento
			txtCodSeg.setVlrString( txtCEST.getVlrString().substring( 0, 2 ) );
			lcSegMerc.carregaDados( false );
			nav.setAtivo( 0, false );
			nav.setAtivo( 1, false );
			nav.setAtivo( 2, false );
		}
	}
	
}
