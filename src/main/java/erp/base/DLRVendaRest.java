/*
 * Asks for the options of a sales report: Grafico or Texto output, one of two layout models, a
 * sort order and a summary flag. getValor turns the one-letter sort code into the field name to
 * order by. For "C" it reads a preference through the connection set by setConexao, which must
 * therefore come first. Enter steps focus through the groups and finally clicks OK.
 */
package erp.base;

import erp.telas.Aplicativo;
import erp.telas.EEDialogo;

import java.awt.event.KeyEvent;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import javax.swing.JCheckBox;

import org.freedom.componentes.JLabelPad;
import org.freedom.componentes.JRadioGroup;
import org.freedom.componentes.ListaCampos;

public class DLRVendaRest extends EEDialogo {
	
	private static final long serialVersionUID = 1L;

	private JRadioGroup<?, ?> rgOrdem = null;

	private JRadioGroup<?, ?> rgModelos = null;

	private JLabelPad lbOrdem = new JLabelPad("Ordenar por:");

	private JLabelPad lbModelos = new JLabelPad("Modelo:");

	private JLabelPad lbTipo = new JLabelPad("Tipo:");

	private JCheckBox cbxResumido = new JCheckBox("Relatório Resumido");

	private Vector<String> vLabs = new Vector<String>();

	private Vector<String> vVals = new Vector<String>();

	private Vector<String> vMdLabs = new Vector<String>();

	private Vector<String> vMdVals = new Vector<String>();

	private JRadioGroup<?, ?> rgTipo = null;

	public DLRVendaRest( String OrdNota, boolean RelResumido ) {

		setTitulo( "Ordem do Relatório" );
		setAtribos( 390, 310 );

		vLabs.addElement( "Ítem" );
		vLabs.addElement( "Código" );
		vLabs.addElement( "Descrição" );
		vLabs.addElement( "Marca" );
		vVals.addElement( "I" );
		vVals.addElement( "C" );
		vVals.addElement( "D" );
		vVals.addElement( "M" );

		rgOrdem = new JRadioGroup<String, String>( 1, 2, vLabs, vVals );
		rgOrdem.setVlrString( OrdNota );
		
		// These locals shadow the fields, so the type group gets its own two-item lists while the
		// sort group keeps the four-item fields.
		Vector<String> vLabs = new Vector<String>();
		Vector<String> vVals = new Vector<String>();
		
		vLabs.addElement("Grafico");
		vLabs.addElement("Texto");
		vVals.addElement("G");
		vVals.addElement("T");
		rgTipo = new JRadioGroup<String, String>(1, 2, vLabs, vVals);
		rgTipo.setVlrString("G");
		
		
		// Only codes "1" and "2" exist here, and "1" is the default.
		vMdLabs.addElement( "Modelo Configurado (Venda)" );
		vMdLabs.addElement( "Modelo Pedido/Comanda/Ordem de Produção" );
		
		vMdVals.addElement( "1" );
		vMdVals.addElement( "2" );

		rgModelos = new JRadioGroup<String, String>( 2, 2, vMdLabs, vMdVals );
		rgModelos.setVlrString( "1" );

		// The label depends on the flag, but the type group below is always shown.
		if(RelResumido) {
			adic( lbTipo, 7, 0, 80, 15 );
		}
		adic( rgTipo, 7, 20, 360, 30 );
		
		adic( lbModelos, 7, 60, 100, 15 );
		adic( rgModelos, 7, 80, 360, 50 );

		adic( lbOrdem, 7, 140, 80, 15 );
		adic( rgOrdem, 7, 160, 360, 30 );

		adic( cbxResumido, 7, 195, 180, 15 );

		rgTipo.addFocusListener(null);
		rgOrdem.addFocusListener( null );
		cbxResumido.addFocusListener( null );

	}

	public void setTipo(String sTipo) {
		rgTipo.setVlrString( sTipo );
	}
	
	/**
	 * Every value other than "G" is reported as "T".
	 */
	public String getTipo() {
		
		String tipo = "";
		
		if("G".equals(rgTipo.getVlrString())) {
			tipo = "G";
		}
		else {
			tipo = "T";
		}
		
		return tipo;
	}
	
	public String getModelos() {
		return rgModelos.getVlrString();
	}

	public boolean ehResumido() {
		return cbxResumido.isSelected();
	}

	/**
	 * Gives an empty string for an unknown code. "C" queries the database on each call.
	 */
	public String getValor() {
		String sRetorno = "";

		if ( rgOrdem.getVlrString().equals( "C" ) )
			sRetorno = getComRef();

		else if ( rgOrdem.getVlrString().equals( "D" ) )
			sRetorno = "DESCPROD";

		else if ( rgOrdem.getVlrString().equals( "M" ) )
			sRetorno = "CODMARCA";
		else if ( rgOrdem.getVlrString().equals( "I" ) )
			sRetorno = "CODITVENDA";

		return sRetorno;

	}

	/**
	 * Answers REFPROD only when USAREFPROD for the current company and the master branch is "S". A
	 * missing row, a null value, any other value or any exception gives CODPROD.
	 */
	private String getComRef () {

		PreparedStatement ps = null;
		ResultSet rs = null;
		String sSQL = "";
		String retorno = "";

		try {
			
			sSQL = "SELECT USAREFPROD FROM SGPREFERE1 WHERE CODEMP=? AND CODFILIAL=?";
			ps = con.prepareStatement( sSQL );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "SGPREFERE1" ) );
			rs = ps.executeQuery();

			if ( rs.next() ) {
				// Trimmed so that padded column values compare equal to "S".
				retorno = rs.getString( 1 ).trim();
			}

			if ( !retorno.equals( "S" ) ) {
				if(!con.getAutoCommit())
					con.commit();
				ps = null;
				rs = null;
				sSQL = null;
				
				return "CODPROD";
				
			}

			
		}
		catch ( SQLException e ) {
			e.printStackTrace();
			ps = null;
			rs = null;
			sSQL = null;
			
			return "CODPROD";			

		}
		catch ( Exception e ) {
			e.printStackTrace();
			ps = null;
			rs = null;
			sSQL = null;
			
			return "CODPROD";
		
		}
		finally {
			ps = null;
			rs = null;
			sSQL = null;
		}	
		
		return "REFPROD";
		
	}

	@Override
	public void keyPressed( KeyEvent e ) {

		if ( e.getKeyCode() == KeyEvent.VK_ENTER ) {
			// Enter moves focus from type to order to the checkbox to OK; with focus elsewhere it
			// clicks OK.
			if ( rgTipo.hasFocus()) {
				rgOrdem.requestFocus();
				
			}
			else if ( rgOrdem.hasFocus() ) {
				cbxResumido.requestFocus();
			}
			else if ( cbxResumido.hasFocus() ) {
				btOK.requestFocus();
			}
			else {
				btOK.requestFocus();
				btOK.doClick();
			}
		}
		else
			super.keyPressed( e );
	}

	@Override
	public void setConexao(Connection con) {
		this.con = con;
	}
}
