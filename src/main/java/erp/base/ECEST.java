/*
 * Maintains CEST records in a single-record form and prints a list of them. The form binds the
 * code, description, active flag, linked NCMs and complementary text, plus insert and change date
 * and time columns that have no visible control. A second ListaCampos looks up the goods segment:
 * after each record load, the first two characters of the CEST code go into a hidden segment key
 * and the segment description is reloaded. The print and preview buttons ask for an ordering
 * through DLRCEST and write a bordered report with CEST and description columns.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.telas.EDados;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.freedom.acao.CarregaEvent;
import org.freedom.acao.CarregaListener;
import org.freedom.acao.InsertEvent;
import org.freedom.acao.InsertListener;
import org.freedom.componentes.GuardaCampo;
import org.freedom.componentes.ImprimeOS;
import org.freedom.componentes.JCheckBoxPad;
import org.freedom.componentes.JLabelPad;
import org.freedom.componentes.JTextAreaPad;
import org.freedom.componentes.JTextFieldFK;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;

public class ECEST extends EDados implements ActionListener, InsertListener, CarregaListener {
	
	private static final long serialVersionUID = 1L;
	
	private JTextFieldPad txtCEST = new JTextFieldPad( 0, 9, 0 );

	private JTextFieldPad txtDescCEST = new JTextFieldPad( 0, 200, 0 );
	
	private JTextAreaPad txaTextoCEST = new JTextAreaPad( 1000 );

	/**
	 * Holds the segment key only for the lookup; it is never placed on the form, so its value is
	 * set only in afterCarrega.
	 */
	private JTextFieldPad txtCodSeg = new JTextFieldPad( 4, 2, 0 );
	
	private JTextFieldFK txtDescSeg = new JTextFieldFK( 0, 100, 0 );
	
	private JCheckBoxPad cbAtivo = new JCheckBoxPad("Sim", "S", "N"); 
	
	private JTextFieldPad txtNCMsVinc = new JTextFieldPad( 0, 80, 0 );
	
	private JTextFieldPad txtDtIns = new JTextFieldPad( 1, 10, 0);

	private JTextFieldPad txtHIns = new JTextFieldPad( 2, 8, 0 );
	
	private JTextFieldPad txtDtAlt = new JTextFieldPad( 1, 10, 0 );
	
	private JTextFieldPad txtHAlt = new JTextFieldPad( 2, 8, 0 );

	/**
	 * Lookup over CESTSEGMERC keyed by CodSeg; it gets its connection only through setConexao
	 * below.
	 */
	private ListaCampos lcSegMerc = new ListaCampos(this);

	public ECEST() {
		
		super();

		setTitulo( "Cadastro de CEST" );
		
		setAtribos( 50, 50, 640, 340 );
		
		lcSegMerc.setUsaME(false);
		txtCodSeg.setTabelaExterna( lcSegMerc );
		txtCodSeg.setFK( true );
		txtCodSeg.setNomeCampo( "CodSeg" );
		// CodSeg is the lookup key and DescSeg is fetched into the read-only txtDescSeg shown
		// under the segment label.
		lcSegMerc.add( new GuardaCampo( txtCodSeg, "CodSeg", "Cod.Seg.", (byte) 1, true ) );
		lcSegMerc.add( new GuardaCampo( txtDescSeg, "DescSeg", "Descricao do Segmento de Mercadorias", (byte) -3, false ) );
		lcSegMerc.montaSql( false, "CESTSEGMERC", "LF" );

		lcCampos.setUsaME( false );

		adicCampo(txtCEST, 7, 20, 80, 20, "CEST", "CEST", (byte) 1, true);
		adicCampo(txtDescCEST, 90, 20, 506, 20, "DESCCEST", "Descricao do CEST", (byte) -3, true);
		
		adicDB( cbAtivo, 7, 60, 60, 20, "ATIVO", "Ativo", true );
		adic( new JLabelPad("Segmentos de Mercadorias e Bens"), 90, 40, 300, 20 );
		adic(txtDescSeg, 90, 60, 506, 20);
		
		adicCampo( txtNCMsVinc, 7, 100, 590, 20, "NCMSVINC", "NCMs Vinculados", (byte) -3, false );
		adicDB( txaTextoCEST, 7, 140, 590, 80, "TEXTOCEST", "Texto complementar", false);
		
		// Insert and change date/time columns stay bound to the record without any visible
		// control.
		adicCampoInvisivel(txtDtIns, "DTINS", "Dt.Inclusão", (byte) -3, false);
		adicCampoInvisivel(txtHIns, "HINS", "Hr.Inclusão", (byte) -3, false);
		adicCampoInvisivel(txtDtAlt, "DTALT", "Dt.Alteração", (byte) -3, false);
		adicCampoInvisivel(txtHAlt, "HALT", "Hr.Alteração", (byte) -3, false);

		setListaCampos( false, "CEST", "LF" );
		
		btImp.addActionListener( this );
		btPrevimp.addActionListener( this );
		
		lcCampos.setQueryInsert( false );
		
		lcCampos.addInsertListener( this );
		lcCampos.addCarregaListener( this );
		
		setImprimir( true );

	}

	public void actionPerformed( final ActionEvent evt ) {

		// Preview and print are handled before the super call, so the base form still receives
		// every button event.
		if ( evt.getSource() == btPrevimp )
			imprimir( true );
		else if ( evt.getSource() == btImp )
			imprimir( false );

		super.actionPerformed( evt );
		
	}

	private void imprimir( final boolean bVisualizar ) {

		ImprimeOS imp = new ImprimeOS( "", con );
		// One line is held back from the page length so the closing border still fits before the
		// page is ejected.
		int linPag = imp.verifLinPag() - 1;
		
		DLRCEST dl = new DLRCEST();
		dl.setVisible( true );
		
		// Cancelling the ordering dialog returns here without running the query or producing any
		// output.
		if (!dl.OK) {
			dl.dispose();
			return;
		}
		
		String sSQL = "SELECT CEST, DESCCEST, NCMSVINC"
		  + " FROM LFCEST ORDER BY " + dl.getValor();
		
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try {
			
			ps = con.prepareStatement( sSQL );
			
			rs = ps.executeQuery();
			imp.limpaPags();
			imp.montaCab();
			imp.setTitulo( "Relatorio de CEST" );
			imp.addSubTitulo( "Relatorio de CEST" );

			while ( rs.next() ) {
				// Once the current row reaches linPag, the table is closed with a border line, the
				// page counter is advanced and the page is ejected.
				if ( imp.pRow() >= linPag ) {
					imp.say( imp.pRow() + 1, 0, "+" + Funcoes.replicate( "-", 133 ) + "+" );
					imp.incPags();
					imp.eject();
				}

				// Row 0 means a fresh page, so the page header and column titles are written
				// before the first record on it.
				if ( imp.pRow() == 0 ) {
					imp.impCab( 136, true );
					imp.say( imp.pRow() + 1, 0, "+" + Funcoes.replicate( "-", 133 ) + "+" );
					imp.say( imp.pRow() + 1, 0, "|" );
					imp.say( imp.pRow() + 0, 2, "CEST" );
					imp.say( imp.pRow() + 0, 12, "|" );
					imp.say( imp.pRow() + 0, 14, "Descricao do CEST" );
					imp.say( imp.pRow() + 0, 135, "|" );
					imp.say( imp.pRow() + 1, 0, "" + imp.normal() );
					imp.say( imp.pRow() + 0, 0, "|" + Funcoes.replicate( "-", 133 ) + "|" );
				}

				imp.say( imp.pRow() + 1, 0, "" + imp.comprimido() );
				imp.say( imp.pRow() + 0, 0, "|" );
				
				// The seven-position mask gives nine characters, which fit between column 2 and
				// the separator at column 12.
				imp.say( imp.pRow() + 0, 2, Funcoes.setMascara( rs.getString( "CEST" ), "##.###.##" ) );
				imp.say( imp.pRow() + 0, 12, "|" );
				String desc = rs.getString( "DESCCEST" );
				// Descriptions are cut to 121 characters so that, starting at column 14, they end
				// at column 134, just before the right border at 135; a null description is passed
				// through uncut.
				imp.say( imp.pRow() + 0, 14, desc != null && desc.length() > 121 ? desc.substring( 0, 121 ) : desc );
				
				imp.say( imp.pRow() + 0, 135, "|" );
			}

			imp.say( imp.pRow() + 1, 0, "+" + Funcoes.replicate( "-", 133 ) + "+" );
			imp.eject();

			imp.fechaGravacao();
			// With auto-commit off, the query ran inside a transaction, so it is committed here to
			// end it.
			if ( !con.getAutoCommit() )
				con.commit();

			dl.dispose();
			
		} catch ( SQLException err ) {
			
			Funcoes.mensagemErro( this, "Erro ao consultar a tabela de CESTs!\n" + err.getMessage(), true, con, err );
			
		}

		if ( bVisualizar )
			imp.preview( this );
		else
			imp.print();

	}

	public void afterInsert(InsertEvent ievt) {
		
	}

	public void beforeInsert(InsertEvent ievt) {
		
	}


	public void beforeCarrega(CarregaEvent cevt) {
		
	}


	public void afterCarrega(CarregaEvent cevt) {

		// Only loads of the main record are handled; the length test keeps substring(0, 2) from
		// failing on a code shorter than two characters.
		if (cevt.getListaCampos()==lcCampos && txtCEST.getVlrString()!=null && txtCEST.getVlrString().length()>=2) {			
			// Atualiza o segmento
			txtCodSeg.setVlrString( txtCEST.getVlrString().substring( 0, 2 ) );
			// Example: CEST 0100100 gives segment key 01, and this load then fills txtDescSeg for
			// that segment.
			lcSegMerc.carregaDados( false );
		}
		
	}

	/**
	 * Passes the connection on to the segment lookup as well, which afterCarrega needs for its
	 * loads.
	 */
	public void setConexao( Connection cn ) {
		
		super.setConexao( cn );
		
		lcSegMerc.setConexao( cn );
		
	}
	
}
