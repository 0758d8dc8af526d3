/*
 * A record screen for collectors' requests. Each field is placed on the panel and registered in
 * lcCampos, then setListaCampos ties that list to the SOLICCOLETA table with prefix CP. The
 * collector and producer codes have their own lookup lists, lcColetor and lcFor, which must
 * receive the connection alongside lcCampos. A new record gets today's date and the situation PE
 * from the insert listener.
 */
package erp.producao;

import erp.telas.EDados;

import java.sql.Connection;
import java.util.Date;

import org.freedom.acao.InsertEvent;
import org.freedom.acao.InsertListener;
import org.freedom.componentes.JCheckBoxPad;
import org.freedom.componentes.JTextFieldFK;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;

/**
 * Solicitações dos coletores da coleta de leite (CPSOLICCOLETA): o que o coletor pediu, para qual
 * produtor, e se já foi atendido.
 */
public class ESolicColeta extends EDados implements InsertListener {

	private static final long serialVersionUID = 1L;

	private JTextFieldPad txtCodSolic = new JTextFieldPad( 4, 8, 0 );

	private JTextFieldPad txtDtSolic = new JTextFieldPad( 1, 10, 0 );

	private JTextFieldPad txtCodColetor = new JTextFieldPad( 4, 8, 0 );

	private JTextFieldFK txtNomeColetor = new JTextFieldFK( 0, 50, 0 );

	private JTextFieldPad txtCodFor = new JTextFieldPad( 4, 8, 0 );

	private JTextFieldFK txtRazFor = new JTextFieldFK( 0, 80, 0 );

	private JTextFieldPad txtDescSolic = new JTextFieldPad( 0, 200, 0 );

	private JCheckBoxPad cbAtendida = new JCheckBoxPad( "Atendida", "AT", "PE" );

	private ListaCampos lcColetor = new ListaCampos( this, "CT" );

	private ListaCampos lcFor = new ListaCampos( this, "FR" );

	public ESolicColeta() {

		super();
		setTitulo( "Solicitações dos Coletores" );
		setAtribos( 50, 50, 520, 250 );

		montaFK( lcColetor, txtCodColetor, txtNomeColetor, "CodColetor", "NomeColetor", "Cód.coletor", "Nome do coletor", "COLETOR", "CP" );

		montaFK( lcFor, txtCodFor, txtRazFor, "CodFor", "RazFor", "Cód.for.", "Razão social do produtor", "FORNECED", "CP" );

		adicCampo( txtCodSolic, 7, 20, 80, 20, "CodSolic", "Cód.solic.", (byte) 1, true );
		adicCampo( txtDtSolic, 90, 20, 100, 20, "DtSolic", "Data", (byte) -3, true );
		adicDB( cbAtendida, 193, 20, 100, 20, "SitSolic", "Situação", true );
		adicCampo( txtCodColetor, 7, 60, 80, 20, "CodColetor", "Coletor", (byte) 2, txtNomeColetor, true );
		adicDescFK( txtNomeColetor, 90, 60, 390, 20, "NomeColetor", "Nome do coletor" );
		// Unlike the collector, the producer code is not required, so a request can be saved with
		// no producer.
		adicCampo( txtCodFor, 7, 100, 80, 20, "CodFor", "Cód.for.", (byte) 2, txtRazFor, false );
		adicDescFK( txtRazFor, 90, 100, 390, 20, "RazFor", "Razão social do produtor" );
		adicCampo( txtDescSolic, 7, 140, 473, 20, "DescSolic", "Solicitação", (byte) -3, true );
		setListaCampos( true, "SOLICCOLETA", "CP" );

		// Registering on lcCampos is what makes afterInsert run for each new record of this
		// screen.
		lcCampos.addInsertListener( this );

	}

	public void beforeInsert( InsertEvent ievt ) {

	}

	public void afterInsert( InsertEvent ievt ) {

		// Defaults for a new request: the current date, and PE, the second of the two values
		// cbAtendida was built with.
		txtDtSolic.setVlrDate( new Date() );
		cbAtendida.setVlrString( "PE" );

	}

	public void setConexao( Connection cn ) {

		// super.setConexao sets lcCampos, and both lookup lists need the connection as well.
		super.setConexao( cn );
		lcColetor.setConexao( cn );
		lcFor.setConexao( cn );

	}
}
