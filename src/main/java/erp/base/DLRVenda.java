/*
 * Collects the options of a sales report (output type, layout model, sort order and a summary
 * flag), each read back through its getter after the dialog closes. Sort choices are kept as
 * one-letter codes and turned by getValor into the field name to order by. For "C", getValor asks
 * the database whether product references replace product codes. That lookup uses the connection
 * given to setConexao, so the connection must be set before getValor runs with "C" selected.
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

public class DLRVenda extends EEDialogo {
	
	private static final long serialVersionUID = 1L;

	private JRadioGroup<?, ?> rgOrdem = null;

	private JRadioGroup<?, ?> rgModelos = null;

	private JLabelPad lbOrdem = new JLabelPad("Ordenar por:");

	private JLabelPad lbModelos = new JLabelPad("Modelo:");

	private JLabelPad lbTipo = new JLabelPad("Tipo:");

	private JCheckBox cbxResumido = new JCheckBox("Relatório Resumido");

	/**
	 * Labels of the sort group. vVals holds their codes at the same positions, so "Ítem" pairs
	 * with "I" and "Marca" with "M".
	 */
	private Vector<String> vLabs = new Vector<String>();

	private Vector<String> vVals = new Vector<String>();

	private Vector<String> vMdLabs = new Vector<String>();

	private Vector<String> vMdVals = new Vector<String>();

	private JRadioGroup<?, ?> rgTipo = null;

	/**
	 * sOrdem preselects a sort code. RelResumido only decides whether the "Tipo:" label is placed;
	 * the type group is always added, starting at "G", and the model group starts at "1".
	 */
	public DLRVenda( String sOrdem, boolean RelResumido ) {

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
		rgOrdem.setVlrString( sOrdem );
		
		Vector<String> vLabs = new Vector<String>();
		Vector<String> vVals = new Vector<String>();
		
		vLabs.addElement("Grafico");
		vLabs.addElement("Texto");
		vVals.addElement("G");
		vVals.addElement("T");
		rgTipo = new JRadioGroup<String, String>(1, 2, vLabs, vVals);
		rgTipo.setVlrString("G");
				
		vMdLabs.addElement( "Modelo Configurado" );
		vMdLabs.addElement( "Modelo 2(2 Vias)" );
		vMdLabs.addElement( "Modelo 3(Bobina)" );
		vMdLabs.addElement( "Modelo 4(Planilha)" );
		vMdVals.addElement( "1" );
		vMdVals.addElement( "2" );
		vMdVals.addElement( "3" );
		vMdVals.addElement( "4" );

		rgModelos = new JRadioGroup<String, String>( 2, 2, vMdLabs, vMdVals );
		rgModelos.setVlrString( "1" );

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
	 * Any selection other than "G", including none, comes back as "T", so callers only ever see
	 * these two codes.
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
	 * Returns an empty string when the selected code is none of I, C, D or M. "C" runs a database
	 * query on every call.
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
	 * Reads USAREFPROD for the current company and the master branch of SGPREFERE1, and answers
	 * REFPROD only when the value is "S". No row, any other value, a null column (its trim throws
	 * into the generic catch) or a database error all give CODPROD.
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
				// Trimmed so that a padded value such as "S " still matches.
				retorno = rs.getString( 1 ).trim();
			}

			if ( !retorno.equals( "S" ) ) {
				if(!con.getAutoCommit())
					con.commit();
				fechaConsulta( rs, ps );
				ps = null;
				rs = null;
				sSQL = null;
				
				return "CODPROD";
				
			}

			
		}
		catch ( SQLException e ) {
			e.printStackTrace();
			fechaConsulta( rs, ps );
			ps = null;
			rs = null;
			sSQL = null;
			
			return "CODPROD";			

		}
		catch ( Exception e ) {
			e.printStackTrace();
			fechaConsulta( rs, ps );
			ps = null;
			rs = null;
			sSQL = null;
			
			return "CODPROD";
		
		}
		finally {
			fechaConsulta( rs, ps );
			ps = null;
			rs = null;
			sSQL = null;
		}	
		
		return "REFPROD";
		
	}

	/**
	 * Each close has its own try, so a failure on the result set still lets the statement be
	 * closed. Null arguments are skipped.
	 */
	private void fechaConsulta( ResultSet rs, PreparedStatement ps ) {
		try {
			if ( rs != null )
				rs.close();
		}
		catch ( SQLException e ) {
			e.printStackTrace();
		}
		try {
			if ( ps != null )
				ps.close();
		}
		catch ( SQLException e ) {
			e.printStackTrace();
		}
	}

	/**
	 * Enter moves focus from type to sort order, then to the checkbox, then to OK; other keys go
	 * to the parent handler.
	 */
	@Override
	public void keyPressed( KeyEvent e ) {

		if ( e.getKeyCode() == KeyEvent.VK_ENTER ) {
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
				// With focus anywhere else, for example on the model group, Enter confirms the
				// dialog by clicking OK.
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
