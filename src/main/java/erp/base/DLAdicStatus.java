/*
 * Dialog that writes one VDOSSTATUS row for a service order, either creating it or changing the
 * date, time and remarks of an existing one. The constructor builds the status lookup and, for a
 * new row, fills in the current date and time. setConexao then loads the status description and,
 * in edit mode, the stored values through carregaStatus. ok validates the fields and runs an
 * INSERT or an UPDATE whose parameters share one order, so one set of bindings serves both.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.EDialogo;
import erp.telas.EEDialogo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JScrollPane;

import org.freedom.componentes.GuardaCampo;
import org.freedom.componentes.JLabelPad;
import org.freedom.componentes.JTextAreaPad;
import org.freedom.componentes.JTextFieldFK;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;

/**
 * Inclui (modo 1) ou altera (modo 2) um status da ordem de serviço (VDOSSTATUS). Na alteração o
 * status é a chave e não muda; só data, hora e observação.
 */
public class DLAdicStatus extends EEDialogo {

	private static final long serialVersionUID = 1L;

	private JTextFieldPad txtCodStatus = new JTextFieldPad( 4, 8, 0 );

	private JTextFieldFK txtDescStatus = new JTextFieldFK( 0, 50, 0 );

	private JTextFieldPad txtDataStatus = new JTextFieldPad( 1, 10, 0 );

	private JTextFieldPad txtHoraStatus = new JTextFieldPad( 2, 8, 0 );

	private JTextAreaPad txaObsStatus = new JTextAreaPad( 1000 );

	/**
	 * Read-only lookup on STATUSOS under the VD prefix that fills txtDescStatus from the typed
	 * code; ok treats an empty description as no status found.
	 */
	private ListaCampos lcStatus = new ListaCampos( this );

	/**
	 * Service order the status belongs to; it is one of the columns that identify the row in every
	 * statement here.
	 */
	private final Integer iCodOS;

	/**
	 * 1 creates a row; ok treats any other value as an edit, while carregaStatus runs only for 2.
	 */
	private final int iModo;

	public DLAdicStatus( EDialogo cOrig, Integer iCodOS, Integer iCodStatus, int iModo ) {

		super( cOrig );
		setTitulo( iModo == 1 ? "Novo status da OS" : "Edita status da OS" );
		setAtribos( 450, 260 );

		this.iCodOS = iCodOS;
		this.iModo = iModo;

		lcStatus.add( new GuardaCampo( txtCodStatus, "CodStatus", "Cód.status", (byte) 1, false ) );
		lcStatus.add( new GuardaCampo( txtDescStatus, "DescStatus", "Descrição do status", (byte) -3, false ) );
		lcStatus.montaSql( false, "STATUSOS", "VD" );
		lcStatus.setReadOnly( true );
		lcStatus.setQueryCommit( false );
		txtCodStatus.setTabelaExterna( lcStatus );
		txtCodStatus.setFK( true );
		txtCodStatus.setNomeCampo( "CodStatus" );

		adic( new JLabelPad( "Cód.status" ), 7, 0, 80, 20 );
		adic( txtCodStatus, 7, 20, 80, 20 );
		adic( new JLabelPad( "Descrição do status" ), 90, 0, 330, 20 );
		adic( txtDescStatus, 90, 20, 330, 20 );
		adic( new JLabelPad( "Data" ), 7, 40, 100, 20 );
		adic( txtDataStatus, 7, 60, 100, 20 );
		adic( new JLabelPad( "Hora" ), 110, 40, 80, 20 );
		adic( txtHoraStatus, 110, 60, 80, 20 );
		adic( new JLabelPad( "Observações" ), 7, 80, 200, 20 );
		adic( new JScrollPane( txaObsStatus ), 7, 100, 413, 60 );

		// In edit mode this code selects the row to load and update, so it must be set before
		// setConexao triggers carregaStatus.
		if ( iCodStatus != null ) {
			txtCodStatus.setVlrInteger( iCodStatus );
		}
		if ( iModo == 1 ) {
			Date agora = new Date();
			txtDataStatus.setVlrDate( agora );
			// Formatted as HH:mm:ss, the pattern Time.valueOf in ok accepts, so the prefilled time
			// passes validation unchanged.
			txtHoraStatus.setVlrString( new SimpleDateFormat( "HH:mm:ss" ).format( agora ) );
		}
		else {
			// The status code is among the columns that pick the row to update, so it is locked;
			// changing it would point the UPDATE at a different row.
			txtCodStatus.setAtivo( false );
		}

	}

	public void setConexao( Connection cn ) {

		super.setConexao( cn );
		lcStatus.setConexao( cn );
		lcStatus.carregaDados();
		if ( iModo == 2 ) {
			carregaStatus();
		}

	}

	private void carregaStatus() {

		try {

			// The row is matched by company and branch of the order plus company and branch of the
			// status, each branch taken from getMasterFilial for its own table.
			PreparedStatement ps = con.prepareStatement( "SELECT DATASTATUS, HORASTATUS, OBSSTATUS FROM VDOSSTATUS "
					+ "WHERE CODEMP=? AND CODFILIAL=? AND CODOS=? AND CODEMPST=? AND CODFILIALST=? AND CODSTATUS=?" );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "VDORDSERVICO" ) );
			ps.setInt( 3, iCodOS );
			ps.setInt( 4, Aplicativo.iCodEmp );
			ps.setInt( 5, ListaCampos.getMasterFilial( "VDSTATUSOS" ) );
			ps.setInt( 6, txtCodStatus.getVlrInteger() );
			ResultSet rs = ps.executeQuery();

			// If no row matches, date and time stay empty, so ok will ask for the date.
			if ( rs.next() ) {
				txtDataStatus.setVlrDate( rs.getDate( "DATASTATUS" ) );
				txtHoraStatus.setVlrString( rs.getTime( "HORASTATUS" ) == null ? "" : new SimpleDateFormat( "HH:mm:ss" ).format( rs.getTime( "HORASTATUS" ) ) );
				txaObsStatus.setVlrString( rs.getString( "OBSSTATUS" ) );
			}

			rs.close();
			ps.close();
			if ( !con.getAutoCommit() )
				con.commit();

		} catch ( SQLException err ) {
			Funcoes.mensagemErro( this, "Erro ao carregar o status!\n" + err.getMessage(), true, con, err );
		}

	}

	public void ok() {

		if ( txtDescStatus.getVlrString().trim().length() == 0 ) {
			Funcoes.mensagemInforma( this, "Informe o status!" );
			txtCodStatus.requestFocus();
			return;
		}
		if ( txtDataStatus.getVlrDate() == null ) {
			Funcoes.mensagemInforma( this, "Informe a data!" );
			txtDataStatus.requestFocus();
			return;
		}

		// An empty time is stored as NULL; otherwise the text must be exactly hh:mm:ss, so "14:30"
		// throws IllegalArgumentException and keeps the dialog open.
		Time hora = null;
		try {
			if ( txtHoraStatus.getVlrString().trim().length() > 0 )
				hora = Time.valueOf( txtHoraStatus.getVlrString().trim() );
		} catch ( IllegalArgumentException e ) {
			Funcoes.mensagemInforma( this, "Hora inválida! Use hh:mm:ss." );
			txtHoraStatus.requestFocus();
			return;
		}

		try {

			PreparedStatement ps = null;

			if ( iModo == 1 ) {
				ps = con.prepareStatement( "INSERT INTO VDOSSTATUS (DATASTATUS, HORASTATUS, OBSSTATUS, IDUSUINS, "
						+ "CODEMP, CODFILIAL, CODOS, CODEMPST, CODFILIALST, CODSTATUS) VALUES (?,?,?,?,?,?,?,?,?,?)" );
			}
			else {
				ps = con.prepareStatement( "UPDATE VDOSSTATUS SET DATASTATUS=?, HORASTATUS=?, OBSSTATUS=?, IDUSUALT=? "
						+ "WHERE CODEMP=? AND CODFILIAL=? AND CODOS=? AND CODEMPST=? AND CODFILIALST=? AND CODSTATUS=?" );
			}
			// In both statements parameters 1 to 4 are the data columns and 5 to 10 the
			// identifying columns; the user name goes to IDUSUINS on insert and IDUSUALT on
			// update.
			ps.setDate( 1, Funcoes.dateToSQLDate( txtDataStatus.getVlrDate() ) );
			ps.setTime( 2, hora );
			ps.setString( 3, txaObsStatus.getVlrString() );
			ps.setString( 4, Aplicativo.strUsuario );
			ps.setInt( 5, Aplicativo.iCodEmp );
			ps.setInt( 6, ListaCampos.getMasterFilial( "VDORDSERVICO" ) );
			ps.setInt( 7, iCodOS );
			ps.setInt( 8, Aplicativo.iCodEmp );
			ps.setInt( 9, ListaCampos.getMasterFilial( "VDSTATUSOS" ) );
			ps.setInt( 10, txtCodStatus.getVlrInteger() );
			ps.executeUpdate();
			ps.close();

			if ( !con.getAutoCommit() )
				con.commit();

			// Reached only after the write and commit succeed; on SQLException the dialog stays
			// open with the error shown.
			super.ok();

		} catch ( SQLException err ) {
			Funcoes.mensagemErro( this, "Erro ao gravar o status!\n" + err.getMessage(), true, con, err );
		}

	}
}
