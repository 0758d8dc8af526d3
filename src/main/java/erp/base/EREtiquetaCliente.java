/*
 * Collects clients and label counts in a grid and prints address labels for them through a
 * JasperReports layout. A client code is looked up through lcCli and, with a quantity, added to or
 * merged into tabGrid by the execute button or by Enter in the quantity field. imprimir then
 * clears this connection's rows from VDETIQCLI, picks the layout and its divisor, inserts one row
 * per label unit, and queries VDETIQCLI joined to VDCLIENTE with the chosen address kind for
 * EPrinterJob. Every VDETIQCLI delete, insert and select is keyed by the database connection
 * number, so each step touches only rows written through the same connection.
 */
package erp.base;

import erp.funcoes.EtiquetaPPLA;
import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.EPrinterJob;
import erp.telas.ERelatorio;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JScrollPane;

import net.sf.jasperreports.engine.JasperPrintManager;

import org.freedom.acao.CarregaEvent;
import org.freedom.acao.CarregaListener;
import org.freedom.bmps.Icone;
import org.freedom.componentes.GuardaCampo;
import org.freedom.componentes.ImprimeOS;
import org.freedom.componentes.JComboBoxPad;
import org.freedom.componentes.JLabelPad;
import org.freedom.componentes.JPanelPad;
import org.freedom.componentes.JRadioGroup;
import org.freedom.componentes.JTextFieldFK;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;
import org.freedom.componentes.Tabela;

/**
 * Acts as its own listener: lcCli load events reset the quantity field, button clicks edit the
 * grid, and Enter in the quantity field triggers the add.
 */
public class EREtiquetaCliente extends ERelatorio implements ActionListener, CarregaListener, KeyListener {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Column order of tabGrid; the ordinals are used directly as column indexes, so this order
	 * must match the adicColuna calls in montaTela.
	 */
	private enum ECliente {
		CODCLI,
		NOMECLI,
		QTDETIQ
	}
	
	/**
	 * Label layouts whose ordinals double as the integer values of cbEtiquetas. tipo chooses the
	 * JasperReports path (JASPER) or the text printer path in imprimir, and local is the .jasper
	 * report path handed to EPrinterJob; all four constants use tipo 0, the JASPER value.
	 */
	private enum EEtiqueta {
		
		NONE(0, ""),
		ETIQUETA_M1(0, "/erp/relatorios/etiquetas/clientes/EtiqMod1.jasper"),
		ETIQUETA_M2(0, "/erp/relatorios/etiquetas/clientes/EtiqMod2.jasper"),
		ETIQUETA_M3(0, "/erp/relatorios/etiquetas/clientes/EtiqMod3.jasper");
		
		static final int JASPER = 0;
		static final int ETIQUETA = 1;
		
		int tipo;
		String local;
		
		EEtiqueta(int tipo, String local) {
			this.tipo = tipo;
			this.local = local;
		}
		
	}
	
	private final JPanelPad pnCampos = new JPanelPad( 600, 130 );
	private final JPanelPad pnBotoesGrid = new JPanelPad( 35, 200 );
	private final JPanelPad pnGrid = new JPanelPad( 600, 200 );

	private JTextFieldPad txtCodCli = new JTextFieldPad( 4, 8, 0 );

	private JTextFieldFK txtRazCli = new JTextFieldFK( 0, 40, 0 );
	private JTextFieldPad txtNomeCli = new JTextFieldPad( 0, 50, 0 );
	private JTextFieldFK txtAtivoCli = new JTextFieldFK( 0, 1, 0 );
	private JTextFieldFK txtPessoaCli = new JTextFieldFK( 0, 1, 0 );
	private JTextFieldPad txtCpfCli = new JTextFieldPad( 0, 11, 0 );
	private JTextFieldPad txtCnpjCli = new JTextFieldPad( 0, 14, 0 );
	private JTextFieldPad txtRgCli = new JTextFieldPad( 0, 10, 0 );
	private JTextFieldPad txtInscCli = new JTextFieldPad( 0, 20, 0 );
	private JTextFieldPad txtEndCli = new JTextFieldPad( 0, 50, 0 );
	private JTextFieldPad txtNumCli = new JTextFieldPad( 0, 8, 0 );
	private JTextFieldPad txtDDDCli = new JTextFieldPad( 0, 4, 0 );
	private JTextFieldPad txtFoneCli = new JTextFieldPad( 0, 12, 0 );
	private JTextFieldPad txtRamalCli = new JTextFieldPad( 0, 6, 0 );
	private JTextFieldPad txtDDDFaxCli = new JTextFieldPad( 0, 4, 0 );
	private JTextFieldPad txtFaxCli = new JTextFieldPad( 0, 8, 0 );
	private JTextFieldPad txtDDDCelCli = new JTextFieldPad( 0, 4, 0 );
	private JTextFieldPad txtCelCli = new JTextFieldPad( 0, 8, 0 );
	private JTextFieldPad txtContCli = new JTextFieldPad( 0, 40, 0 );
	private JTextFieldPad txtCidCli = new JTextFieldPad( 0, 30, 0 );
	private JTextFieldPad txtEstCli = new JTextFieldPad( 0, 2, 0 );
	private JTextFieldPad txtCepCli = new JTextFieldPad( 4, 8, 0 );
	private JTextFieldPad txtTpInscCli = new JTextFieldPad( 0, 2, 0 );

	private final JTextFieldPad txtQtdPod = new JTextFieldPad( 0, 2, 0 );
	private JComboBox cbSel = null;
	private JRadioGroup<String, String> rgTipoEnd = null;
	private JComboBoxPad cbEtiquetas = null;
	
	private final JButton btExecuta = new JButton( Icone.novo( "btExecuta.gif" ) );
	private final JButton btExcluir = new JButton( Icone.novo( "btCancelar.gif" ) );
	private final JButton btExcluirTudo = new JButton( Icone.novo( "btNada.gif" ) );

	private final Tabela tabGrid = new Tabela();
	private final JScrollPane spnGrid = new JScrollPane( tabGrid );
			
	private final ListaCampos lcCli = new ListaCampos( this );

	private String sLegendaCliente = "Cliente";
	private String sLegRedCliente = "Cliente";
	
	/**
	 * Divisor applied to each grid quantity in persistEtiquetas; getTpEtiquetas sets it to 1, 3 or
	 * 5 for layouts M1, M2 and M3, and it keeps its previous value when no layout is selected.
	 */
	public int qtdEtiq = 1;
	
		
	public EREtiquetaCliente() {
		super( true );

		// When iCodSis is 2 and iCodModu is 25, every caption built from these two strings reads
		// "Associado" or "Assoc." instead of "Cliente".
		if ( Aplicativo.iCodSis == 2 && Aplicativo.iCodModu == 25 ) {
			sLegendaCliente = "Associado";
			sLegRedCliente = "Assoc.";
		}

		setTitulo( "Etiquetas de " + sLegendaCliente );
		setAtribos( 80, 30, 520, 380 );

		// montaTela runs first so the combo, radio group and grid exist before montaListaCampos
		// binds the lookup fields.
		montaTela();
		montaListaCampos();

	}

	private void montaListaCampos() {

		// Only CodCli is registered as the key (type 1); the remaining fields are filled from the
		// same row when a client loads.
		lcCli.add( new GuardaCampo( txtCodCli, "CodCli", "Cód." + sLegRedCliente, (byte) 1, false ) );
		lcCli.add( new GuardaCampo( txtRazCli, "RazCli", "Razão Social do " + sLegendaCliente, (byte) -3, false ) );
		lcCli.add( new GuardaCampo( txtNomeCli, "NomeCli", "Nome do " + sLegendaCliente, (byte) -3, false ) );
		lcCli.add( new GuardaCampo( txtCnpjCli, "CnpjCli", "CNPJ", (byte) -3, false ) );
		lcCli.add( new GuardaCampo( txtCpfCli, "CpfCli", "CPF", (byte) -3, false ) );
		lcCli.add( new GuardaCampo( txtInscCli, "InscCli", "Insc.", (byte) -3, false ) );
		lcCli.add( new GuardaCampo( txtRgCli, "RgCli", "RG", (byte) -3, false ) );
		lcCli.add( new GuardaCampo( txtEndCli, "EndCli", "Endereço", (byte) -3, false ) );
		lcCli.add( new GuardaCampo( txtNumCli, "NumCli", "Número", (byte) -3, false ) );
		lcCli.add( new GuardaCampo( txtDDDCli, "DDDCli", "DDD", (byte) -3, false ) );
		lcCli.add( new GuardaCampo( txtFoneCli, "FoneCli", "Telefone", (byte) -3, false ) );
		lcCli.add( new GuardaCampo( txtDDDFaxCli, "DDDFaxCli", "DDD", (byte) -3, false ) );
		lcCli.add( new GuardaCampo( txtFaxCli, "FaxCli", "Fax", (byte) -3, false ) );
		lcCli.add( new GuardaCampo( txtDDDCelCli, "DDDCelCli", "DDD", (byte) -3, false ) );
		lcCli.add( new GuardaCampo( txtCelCli, "CelCli", "Celular", (byte) -3, false ) );
		lcCli.add( new GuardaCampo( txtCidCli, "CidCli", "Cidade", (byte) -3, false ) );
		lcCli.add( new GuardaCampo( txtCepCli, "CepCli", "CEP", (byte) -3, false ) );
		lcCli.add( new GuardaCampo( txtContCli, "ContCli", "Contato", (byte) -3, false ) );
		lcCli.add( new GuardaCampo( txtEstCli, "UfCli", "UF", (byte) -3, false ) );
		lcCli.add( new GuardaCampo( txtAtivoCli, "AtivoCli", "Ativo?", (byte) -3, false ) );
		lcCli.add( new GuardaCampo( txtTpInscCli, "TpInscCli", "Tp.Insc.", (byte) -3, false ) );
		lcCli.add( new GuardaCampo( txtPessoaCli, "PessoaCli", "Pessoa", (byte) -3, false ) );
		lcCli.montaSql( false, "CLIENTE", "VD" );
		// Restricts the lookup to rows with ATIVOCLI = 'S', so a code for any other row does not
		// load a name.
		lcCli.setWhereAdic( "ATIVOCLI='S'" );		
		// The lookup is read-only and does not commit its query, since this screen only reads
		// clients.
		lcCli.setQueryCommit( false );
		lcCli.setReadOnly( true );

		// Makes txtCodCli a foreign key into lcCli, so entering a code loads the client and fires
		// afterCarrega.
		txtCodCli.setTabelaExterna( lcCli );
		txtCodCli.setFK( true );
		txtCodCli.setNomeCampo( "CodCli" );
		

	}

	private void montaTela() {

		Container c = getContentPane();

		c.add( pnCampos, BorderLayout.NORTH );
		c.add( pnGrid, BorderLayout.CENTER );
		c.add( pnBotoesGrid, BorderLayout.EAST );
		c.add( spnGrid );

		// Labels and values are added in the same order, and each value is an EEtiqueta ordinal
		// that getTpEtiquetas compares against.
		Vector<String> vLabsCtb = new Vector<String>();
		Vector<Integer> vValsCtb = new Vector<Integer>();

		vLabsCtb.addElement( "<--Selecione-->" );
		vLabsCtb.addElement( "Etiqueta M1 Envelope" );	    
		vLabsCtb.addElement( "Etiqueta M2 3 colunas(gráfico)" );
		vLabsCtb.addElement( "Etiqueta M3 3 colunas(gráfico)" );

		vValsCtb.addElement( EEtiqueta.NONE.ordinal() );
		vValsCtb.addElement( EEtiqueta.ETIQUETA_M1.ordinal() );
		vValsCtb.addElement( EEtiqueta.ETIQUETA_M2.ordinal() );
		vValsCtb.addElement( EEtiqueta.ETIQUETA_M3.ordinal() );
		
		cbEtiquetas = new JComboBoxPad( vLabsCtb, vValsCtb, 0, 3, 0 );

		pnCampos.adic( new JLabelPad( "Cód." + sLegRedCliente ), 7, 0, 100, 20 );
		pnCampos.adic( txtCodCli, 7, 20, 80, 20 );
		pnCampos.adic( new JLabelPad( "Nome do " + sLegendaCliente ), 93, 0, 200, 20 );
		pnCampos.adic( txtNomeCli, 93, 20, 280, 20 );
		pnCampos.adic( new JLabelPad( "qtd." ), 375, 0, 60, 20 );
		pnCampos.adic( txtQtdPod, 375, 20, 60, 20 );
		pnCampos.adic( cbEtiquetas , 7, 50, 400, 20 );
		
		// M1 is preselected, so printing works without touching the combo.
		cbEtiquetas.setVlrInteger( EEtiqueta.ETIQUETA_M1.ordinal() );
		
		Vector<String> vVals = new Vector<String>();
		Vector<String> vLabs = new Vector<String>();
		vVals.addElement( "R" );
		vVals.addElement( "C" );
		vVals.addElement( "E" );
		vLabs.addElement( "Residencial" );
		vLabs.addElement( "Cobrança" );
		vLabs.addElement( "Entrega" );
		
		// The values R, C and E are read by getEtiquetas to choose residential, billing or
		// delivery address columns; R is the default.
		rgTipoEnd = new JRadioGroup<String, String>( 1, 3, vLabs, vVals );
		rgTipoEnd.setVlrString( "R" );
		
		pnCampos.adic( new JLabelPad("Endereço:"), 7, 70, 200, 20 );
		pnCampos.adic( rgTipoEnd, 7, 90, 400, 30 );
		
		pnCampos.adic( btExecuta, 445, 20, 50, 30 );
		
		pnBotoesGrid.adic( btExcluir, 0, 0, 30, 30 );
		pnBotoesGrid.adic( btExcluirTudo, 0, 30, 30, 30 );

		tabGrid.adicColuna( "Cód." + sLegRedCliente );
		tabGrid.adicColuna( "Nome do " + sLegendaCliente );
		tabGrid.adicColuna( "Qtd." );

		// Column widths are set by ECliente ordinal, so 0, 1 and 2 map to code, name and quantity.
		tabGrid.setTamColuna( 80, ECliente.CODCLI.ordinal() );
		tabGrid.setTamColuna( 330, ECliente.NOMECLI.ordinal() );
		tabGrid.setTamColuna( 60, ECliente.QTDETIQ.ordinal() );

		lcCli.addCarregaListener( this );
		btExecuta.addActionListener( this );
		btExcluir.addActionListener( this );
		btExcluirTudo.addActionListener( this );
		txtQtdPod.addKeyListener( this );

		btExecuta.setToolTipText( "Executar" );
		btExcluir.setToolTipText( "Ecluir" );
		btExcluirTudo.setToolTipText( "Excluir tudo" );

	}

	/**
	 * Adds a grid row or merges into an existing one. The loop scans for the same client code and
	 * adds the new quantity to the stored one, so client 12 with 3 labels plus 2 more becomes a
	 * single row showing 5. The code, name and summed quantity are then written to the found or
	 * newly appended row.
	 */
	private void adicLinha( BigDecimal qtd, int codcli, String nomecli ) {

		int pos = -1;

		// A code of 0 is rejected before the grid is touched, and focus returns to the code field.
		if ( codcli == 0 ) {
			Funcoes.mensagemInforma( this, sLegendaCliente + " não encontrado!" );
			txtCodCli.requestFocus();
			return;
		}

		for ( int i = 0; i < tabGrid.getNumLinhas(); i++ ) {
			if ( codcli == (Integer) tabGrid.getValor( i, ECliente.CODCLI.ordinal() ) ) {
				pos = i;
				// The summed quantity is written back below, replacing the old value rather than
				// adding a second row.
				qtd = qtd.add( (BigDecimal) tabGrid.getValor( i, ECliente.QTDETIQ.ordinal() ) ); 
				break;
			}
		}

		// No matching code was found, so a blank row is appended and its index is the last one.
		if ( pos == -1 ) {
			tabGrid.adicLinha();
			pos = tabGrid.getNumLinhas() - 1;
		}

		tabGrid.setValor( codcli, pos, ECliente.CODCLI.ordinal() );
		tabGrid.setValor( nomecli, pos, ECliente.NOMECLI.ordinal() );
		tabGrid.setValor( qtd, pos, ECliente.QTDETIQ.ordinal() );

	}

	/**
	 * Removes only the selected row; with no selection it shows a message and leaves the grid
	 * unchanged.
	 */
	private void excluiLinha() {

		if ( tabGrid.getLinhaSel() != -1 ) {
			tabGrid.delLinha( tabGrid.getLinhaSel() );
		}
		else {
			Funcoes.mensagemInforma( this, "Selecione uma linha na lista!" );
		}

	}

	private void excluiTudo() {
		tabGrid.limpa();
	}
	
	/**
	 * Reads CURRENT_CONNECTION through a one-row query on SGEMPRESA filtered by the current
	 * company, giving the number that keys VDETIQCLI rows. It returns -1 when no row comes back or
	 * a SQLException occurs, and each caller runs this query again.
	 */
	private int getNrConexao() {
		
		int conexao = -1;
		
		try {
			
			PreparedStatement ps = con.prepareStatement( 
					"SELECT CURRENT_CONNECTION FROM SGEMPRESA E WHERE E.CODEMP=? "  );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ResultSet rs = ps.executeQuery();
			
			if (rs.next() )  {
				conexao = rs.getInt( "CURRENT_CONNECTION" );
			}
			
			rs.close();
			ps.close();
			
			// Commits the read when auto-commit is off, so the query does not leave a transaction
			// open.
			if (!con.getAutoCommit())  {
				con.commit();
			}

		} catch ( SQLException e ) {
			e.printStackTrace();
			Funcoes.mensagemErro( this, "Erro ao buscar número da conexão!\n" + e.getMessage(), true, con, e );
		}
		
		return conexao;
		
	}
	
	/***
	 * Limpa as etiquetas da conexão atual na tabela temporaria de etiquetas.
	 * @return true se limpou, false, caso contrario.
	 */
	private boolean removeEtiquetas() {

		boolean retorno = false;

		try {

			PreparedStatement ps = con.prepareStatement( 
					"DELETE FROM VDETIQCLI E WHERE E.NRCONEXAO=? " );
			// The connection number is fetched here, so only rows inserted through this same
			// connection are deleted.
			ps.setInt( 1, getNrConexao() );
			
			int exec = ps.executeUpdate();
			ps.close();

			if (!con.getAutoCommit())  {
				con.commit();
			}

			// executeUpdate returns the deleted row count, 0 or more, so this is true even when
			// nothing was deleted; false comes only from a SQLException.
			if ( exec > -1 ) {
				retorno = true;
			}

		} catch (SQLException e) {
			e.printStackTrace();
			Funcoes.mensagemErro( this, "Erro ao limpar tabela temporaria de etiquetas!\n" + e.getMessage(), true, con, e );
		}

		return retorno;
	}
	
	/**
	 * Turns each grid row into repeated inserts of the client code into VDETIQCLI, all with one
	 * connection number read once up front. It returns false at the first failed insert; rows
	 * already inserted stay committed, and imprimir then prints nothing.
	 */
	private boolean persistEtiquetas() {
		
		boolean retorno = false;
		
		int conexao = getNrConexao();
		
		StringBuilder sSql = new StringBuilder();
		sSql.append( "INSERT INTO VDETIQCLI " );
		sSql.append( "( NRCONEXAO, CODEMP, CODFILIAL, CODCLI ) " );
		sSql.append( "VALUES " );
		sSql.append( "( ?, ?, ?, ? )" );
		
		String sql = sSql.toString();
		
		int codcli = 0;
		int quantidade = 0;
		
		for ( int i=0; i < tabGrid.getNumLinhas(); i++ ) {
			
			codcli = (Integer) tabGrid.getValor( i, ECliente.CODCLI.ordinal() );
			quantidade = ((BigDecimal) tabGrid.getValor( i, ECliente.QTDETIQ.ordinal() )).intValue();
			
			// Integer division by the layout divisor; for example, 7 labels with M2 (divisor 3)
			// give 7 / 3 = 2 inserts, and 2 labels with M3 (divisor 5) give 0 inserts.
			quantidade /= this.qtdEtiq;
			
			// Each insert becomes one row in the later query, so the report receives one record
			// per inserted unit.
			for ( int j = 0; j < quantidade; j++ )  {
				if (!insertEtiqueta( conexao, codcli, sql ))  {
					return retorno;
				}
			}
		}
		
		retorno = true;
		
		return retorno;
		
	}
	
	/**
	 * Inserts one VDETIQCLI row for the given connection and client with the current company and
	 * the master branch for VDETIQCLI. It returns false and shows the error when the statement
	 * fails.
	 */
	private boolean insertEtiqueta(final int conexao, final int codcli, final String sql) {
		
		boolean retorno = true;
		
		try {
			
			PreparedStatement ps = con.prepareStatement( sql.toString() );
			
			ps.setInt( 1, conexao );
			ps.setInt( 2, Aplicativo.iCodEmp );
			ps.setInt( 3, ListaCampos.getMasterFilial( "VDETIQCLI" ) );
			ps.setInt( 4, codcli );
			
			ps.execute();
			ps.close();
			
			// Commits each row on its own when auto-commit is off, so the rows are visible to the
			// report query that follows.
			if (!con.getAutoCommit())  {
				con.commit();
			}
			
		} catch (SQLException e) {
			retorno = false;
			e.printStackTrace();
			Funcoes.mensagemErro( this, "Erro ao relacionar etiquetas!\n" + e.getMessage(), true, con, e );
		}
		
		return retorno;
		
	}
	
	private ResultSet getEtiquetas() {
		ResultSet rs = null;

		try {

			StringBuffer sSQL = new StringBuffer();

			// The contact columns are always selected; only the address columns below change with
			// the chosen address kind.
			sSQL.append( "SELECT C.CODCLI, C.RAZCLI, C.NOMECLI, C.DDDCLI, C.FONECLI, C.RAMALCLI, C.DDDFAXCLI, C.FAXCLI, C.DDDCELCLI, C.CELCLI, " );
			
			if (rgTipoEnd.getVlrString().equals( "R" )) {
				sSQL.append( "C.ENDCLI, C.NUMCLI, C.BAIRCLI, C.COMPLCLI, " );
				sSQL.append( "C.UFCLI, C.CIDCLI, C.CEPCLI " );
			}
			else if (rgTipoEnd.getVlrString().equals( "C" )) {
				// Billing columns are aliased to the residential names (ENDCLI, NUMCLI and so on),
				// so the report reads the same column names whichever kind is chosen.
				sSQL.append( "C.ENDCOB ENDCLI, C.NUMCOB NUMCLI, C.BAIRCOB BAIRCLI, C.COMPLCOB COMPLCLI, " );
				sSQL.append( "C.UFCOB UFCLI, C.CIDCOB CIDCLI, C.CEPCOB CEPCLI " );
			}
			else {
				sSQL.append( "C.ENDENT ENDCLI, C.NUMENT NUMCLI, C.BAIRENT BAIRCLI, C.COMPLENT COMPLCLI, " );
				sSQL.append( "C.UFENT UFCLI, C.CIDENT CIDCLI, C.CEPENT CEPCLI " );
			}
			
			// The join uses the company, branch and client code stored in each VDETIQCLI row, so a
			// client inserted three times yields three result rows.
			sSQL.append( "FROM VDETIQCLI E, VDCLIENTE C " );
			sSQL.append( "WHERE E.NRCONEXAO=? AND " );
			sSQL.append( "C.CODEMP=E.CODEMP AND C.CODFILIAL=E.CODFILIAL AND C.CODCLI=E.CODCLI " );
			
			PreparedStatement ps = con.prepareStatement( sSQL.toString() );
			
			ps.setInt( 1, getNrConexao() );
			
			rs = ps.executeQuery();
			
		} catch (SQLException e) {
			// On a SQLException only the stack trace is printed, and the method returns null.
			e.printStackTrace();
		}

		return rs;
	}
	
	private Object[] montaEtiquetas() {
		
		Object[] buffer = new Object[3];

		StringBuilder bufferImprimir = new StringBuilder();
		ImprimeOS imp = new ImprimeOS( "", con );
		
		try {
			
			buffer[0] = imp;
			buffer[1] = bufferImprimir;
			
			ResultSet rs = getEtiquetas();
			
			EtiquetaPPLA etiqueta = null;
			while ( rs.next() ) {
				
			    etiqueta = new EtiquetaPPLA();
			    
			    etiqueta.appendString( 100, 50, rs.getString( "NOMECLI" ) );
			    
				bufferImprimir.append( etiqueta.command() );
				
			}
			
		} catch ( Exception e ) {
			e.printStackTrace();
			buffer = null;
		}

		
		return buffer;
		
	}
	
	/**
	 * Maps the combo value to a layout and sets qtdEtiq as a side effect, so it must run before
	 * persistEtiquetas. With the "Selecione" entry it shows a message and returns NONE.
	 */
	private EEtiqueta getTpEtiquetas() {
		EEtiqueta etiqueta = EEtiqueta.NONE;
		
		if (EEtiqueta.NONE.ordinal() == cbEtiquetas.getVlrInteger() ) {
			Funcoes.mensagemInforma( this, "Selecione um modelo de etiqueta!" );
		}
		else if (EEtiqueta.ETIQUETA_M1.ordinal() == cbEtiquetas.getVlrInteger() ) {
			etiqueta = EEtiqueta.ETIQUETA_M1;
			this.qtdEtiq = 1;
		}
		else if (EEtiqueta.ETIQUETA_M2.ordinal() == cbEtiquetas.getVlrInteger() ) {
			etiqueta = EEtiqueta.ETIQUETA_M2;
			this.qtdEtiq = 3;
		}
		else if (EEtiqueta.ETIQUETA_M3.ordinal() == cbEtiquetas.getVlrInteger() ) {
			etiqueta = EEtiqueta.ETIQUETA_M3;
			this.qtdEtiq = 5;
		}
		
		return etiqueta;
		
	}
	
	/**
	 * Runs the steps in a fixed order: clear this connection's rows, read the layout (which sets
	 * the divisor), insert the new rows, then preview or print. A false result from either
	 * database step stops everything after it.
	 */
	@Override
	public void imprimir( boolean bVisualizar ) {
		
		HashMap<String,Object> hParam = new HashMap<String, Object>();
		
		// Limpando as etiquetas desta conexão na tabela temporária.
		if (this.removeEtiquetas())  {
			
			// Called before persistEtiquetas because the divisor it sets is used by the inserts.
			EEtiqueta etiqueta = this.getTpEtiquetas();
			// Inserindo as etiquetas desta conexão na tabela temporária.
			if (this.persistEtiquetas())  {
				
				if ( bVisualizar ) {
					
					if (etiqueta.tipo == EEtiqueta.JASPER)  {
						EPrinterJob dlGr = null;
						// With NONE selected, preview opens no dialog, although the rows have
						// already been inserted.
						if ( etiqueta != EEtiqueta.NONE ) {
							dlGr = new EPrinterJob( etiqueta.local, "Etiquetas", null, this.getEtiquetas(), hParam, this );
							dlGr.setVisible( true );
						}
					}
					else {
						this.imprimirTexto01( true );
					}
					
				}
				else {
					
					if (etiqueta.tipo == EEtiqueta.JASPER)  {
						try {
							EPrinterJob dlGr = null;
							dlGr = new EPrinterJob( etiqueta.local, "Etiquetas", null, this.getEtiquetas(), hParam, this );
							
							// The second argument of printReport asks JasperReports to show the
							// print dialog before sending the report built by EPrinterJob.
							JasperPrintManager.printReport( dlGr.getRelatorio(), true );
							
						} catch (Exception err) {
							Funcoes.mensagemErro( this, "Erro na impressão de Etiquetas!" + err.getMessage(), true, con, err );
							err.printStackTrace();
						}
					}
					else {
						this.imprimirTexto01( true );
					}
				}
			}
		}
	}
	
	private void imprimirTexto01(boolean bVisualizar) {
		
		ImprimeOS imp = new ImprimeOS( "", con );
		
		int iLinha = 1;
		int iCol = 0;
	    
		try {
			
			ResultSet rs = this.getEtiquetas();
			
 			imp.limpaPags();
 			
 			while ( rs.next() ) {
 				imp.pulaLinha( 0, imp.normal() );
				imp.say( 0, rs.getString( "REFPROD" ).trim() );
				imp.say( 13, rs.getString( "REFPROD" ).trim() );
				imp.say( 25, rs.getString( "REFPROD" ).trim() );
				imp.say( 37, rs.getString( "REFPROD" ).trim() );
				imp.say( 49, rs.getString( "REFPROD" ).trim() );
				imp.pulaLinha( 0, imp.normal() );
				// Names longer than 10 characters keep only their first 10; a 14-character name
				// prints its first 10 characters in each of the five columns.
				imp.say( 0, ( rs.getString( "NOMECLI" ).length() > 10 ? rs.getString( "NOMECLI" ).substring( 0, 10 ) : rs.getString( "NOMECLI" ) ) );
				imp.say( 13, ( rs.getString( "NOMECLI" ).length() > 10 ? rs.getString( "NOMECLI" ).substring( 0, 10 ) : rs.getString( "NOMECLI" ) ) );
				imp.say( 25, ( rs.getString( "NOMECLI" ).length() > 10 ? rs.getString( "NOMECLI" ).substring( 0, 10 ) : rs.getString( "NOMECLI" ) ) );
				imp.say( 37, ( rs.getString( "NOMECLI" ).length() > 10 ? rs.getString( "NOMECLI" ).substring( 0, 10 ) : rs.getString( "NOMECLI" ) ) );
				imp.say( 49, ( rs.getString( "NOMECLI" ).length() > 10 ? rs.getString( "NOMECLI" ).substring( 0, 10 ) : rs.getString( "NOMECLI" ) ) );
				imp.pulaLinha( 0, imp.normal() );
				imp.say( 0, ( rs.getString( "LOCALPROD" ) != null ? rs.getString( "LOCALPROD" ).trim() : "" ) );
				imp.say( 13, ( rs.getString( "LOCALPROD" ) != null ? rs.getString( "LOCALPROD" ).trim() : "" ) );
				imp.say( 25, ( rs.getString( "LOCALPROD" ) != null ? rs.getString( "LOCALPROD" ).trim() : "" ) );
				imp.say( 37, ( rs.getString( "LOCALPROD" ) != null ? rs.getString( "LOCALPROD" ).trim() : "" ) );
				imp.say( 49, ( rs.getString( "LOCALPROD" ) != null ? rs.getString( "LOCALPROD" ).trim() : "" ) );
				imp.pulaLinha( 1, imp.normal() );
				imp.say( 1, " " );
 			}
 			
 			
			imp.fechaGravacao();
			
			if ( bVisualizar ) {
				imp.preview( this );
			}
			else {
				imp.print();
			}

		} catch ( Exception e ) {
			e.printStackTrace();
			Funcoes.mensagemErro( this, "Erro ao montar a impressão!\n" + e.getMessage(), true, con, e );
		}
		
	}
	
	/**
	 * Hands the same connection to lcCli, so client lookups and the VDETIQCLI statements run on
	 * one connection.
	 */
	@Override
	public void setConexao(Connection cn) {
		super.setConexao(cn);
		
		lcCli.setConexao(cn);
	}

	@Override
	public void beforeCarrega( CarregaEvent cevt ) {}

	@Override
	public void afterCarrega( CarregaEvent cevt ) {
		// Each time a client loads through lcCli, the quantity resets to 1, so the next add
		// defaults to one label.
		if ( cevt.getListaCampos() == lcCli ) {
			txtQtdPod.setVlrString( "1" );
		}
	}
	
	@Override
	public void keyPressed(KeyEvent kevt) {
		super.keyPressed(kevt);
		// Enter in the quantity field clicks the execute button, adding the loaded client without
		// using the mouse.
		if (kevt.getSource() == txtQtdPod && kevt.getKeyCode() == KeyEvent.VK_ENTER )  {
			btExecuta.doClick();
		}
	}

	@Override
	public void actionPerformed( ActionEvent evt ) {
		super.actionPerformed( evt );
		if ( evt.getSource() == btExecuta ) {
			// The quantity text goes directly into new BigDecimal, so txtQtdPod must hold a
			// number; afterCarrega fills in 1 when a client loads. Focus then returns to the code
			// field for the next client.
			adicLinha( new BigDecimal(txtQtdPod.getVlrString()), txtCodCli.getVlrInteger(), txtNomeCli.getVlrString() );
			txtCodCli.requestFocus();
		}
		else if ( evt.getSource() == btExcluir ) {
			excluiLinha();
		}
		else if ( evt.getSource() == btExcluirTudo ) {
			// Clears every grid row with no confirmation, then returns focus to the code field.
			excluiTudo();
			txtCodCli.requestFocus();
		}
	}	
	
}
