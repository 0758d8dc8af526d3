/*
 * Provides a screen for bulk maintenance of CEST×NCM pairs stored in LFCESTNCM. The user fills
 * optional filters, and the load button calls carregaGridManut, which joins LFCESTNCM with LFCEST
 * and LFNCM and fills the grid with one row per pair. Rows are ticked in column 0 by clicks or by
 * select-all. atualizarDados copies the typed MVA percentage into the ticked rows in memory only,
 * and salvar then writes column 5 of every ticked row back and reloads the grid. New and edit open
 * the ECESTNCM screen, and delete removes the highlighted pair. All database work goes through the
 * inherited con, so setConexao must run before any button is used.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.telas.EFilho;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.freedom.acao.CarregaEvent;
import org.freedom.acao.CarregaListener;
import org.freedom.bmps.Icone;
import org.freedom.componentes.GuardaCampo;
import org.freedom.componentes.JCheckBoxPad;
import org.freedom.componentes.JLabelPad;
import org.freedom.componentes.JPanelPad;
import org.freedom.componentes.JTabbedPanePad;
import org.freedom.componentes.JTextFieldFK;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;
import org.freedom.componentes.Tabela;

/**
 * The frame is its own listener for every button, and three ListaCampos lookups fill description
 * fields from the codes typed in the filters.
 */
public class EEdtCESTNCM extends EFilho implements ActionListener, CarregaListener, ChangeListener {

	private static final long serialVersionUID = 1L;

	private JTabbedPanePad tpn = new JTabbedPanePad();

	private Tabela tabManut = new Tabela();

	private JScrollPane spnManut = new JScrollPane( tabManut );

	private JPanelPad pnTabManut = new JPanelPad( JPanelPad.TP_JPANEL, new BorderLayout() );

	private JPanelPad pinBotoesManut = new JPanelPad( 40,130 );

	private JPanelPad pinManut = new JPanelPad( 500,155 );

	private JPanelPad pnManut = new  JPanelPad(JPanelPad.TP_JPANEL, new BorderLayout());

	private JTextFieldPad txtDescCESTDig = new JTextFieldPad( 0, 200, 0 );

	private JTextFieldPad txtCESTPesq = new JTextFieldPad( 0,9,0 );

	private JTextFieldFK txtDescCESTPesq = new JTextFieldFK( 0,200,0 );
	
	private JTextFieldPad txtNCMsVinc = new JTextFieldPad( 0, 80, 0 );

	private JTextFieldPad txtDescNCMDig = new JTextFieldPad( 0, 60, 0 );
	
	private JTextFieldPad txtCodNCMPesq = new JTextFieldPad( 0,10,0 );

	private JTextFieldFK txtDescNCMPesq = new JTextFieldFK( 0,60,0 );
	
	/**
	 * Holds the MVA percentage that atualizarDados copies into column 5 of each ticked row; it is
	 * not written to the database by itself.
	 */
	private JTextFieldPad txtMargemVlAgr = new JTextFieldPad( 7,9,5 );
	
	private JCheckBoxPad cbAtivoCEST = new JCheckBoxPad( "Sim","S","N" );
	
	private JCheckBoxPad cbAtivo = new JCheckBoxPad( "Sim","S","N" );

	private JCheckBoxPad cbPadrao = new JCheckBoxPad( "Sim","S","N" );
	
	private JTextFieldPad txtCodSeg = new JTextFieldPad( 4, 2, 0 );
	
	private JTextFieldFK txtDescSeg = new JTextFieldFK( 0, 100, 0 );
	
	private ListaCampos lcNCMPesq = new ListaCampos( this,"LF" );
	
	private ListaCampos lcSegMerc = new ListaCampos( this );
	
	private ListaCampos lcCESTPesq = new ListaCampos( this );
	
	private JButton btEditManut = new JButton( Icone.novo( "btEditar.gif" ) );
	
	private JButton btSalvar = new JButton( Icone.novo( "btSalvar.gif" ) );
	
	private JButton btNovoManut = new JButton( Icone.novo( "btNovo.gif" ) );

	private JButton btExcluirManut = new JButton( Icone.novo( "btExcluir.gif" ) );

	private JButton btImprimir = new JButton( Icone.novo( "btImprimeOrc.gif" ) );

	private JButton btSair = new JButton( "Sair", Icone.novo( "btSair.gif" ) );
	
	private JButton btCarregaGridManut = new JButton( Icone.novo( "btExecuta.gif" ) );
	
	private JButton btSelTodos = new JButton( Icone.novo( "btTudo.gif" ) );
	
	private JButton btAtualizarDados = new JButton( Icone.novo( "btCQ.gif" ) );

	private JButton btExcel = new JButton( Icone.novo( "btExcel1.png" ) );
	
	/**
	 * These three filters return "S" when ticked; carregaGridManut adds a WHERE clause only for
	 * "S".
	 */
	private JCheckBoxPad cbSoItensSemMVA = new JCheckBoxPad( "Somente itens sem MVA", "S", "N" );
	
	private JCheckBoxPad cbSoItensAtivos = new JCheckBoxPad( "Somente itens ativos", "S", "N" );
	
	private JCheckBoxPad cbSoItensPadrao = new JCheckBoxPad( "Somente itens padrão", "S", "N" );
	
	private JLabelPad lbPesquisar= new JLabelPad();

	private JLabelPad lbAtualizar= new JLabelPad();

	/**
	 * This value is handed to every reload of the grid; the load button sets it to true before
	 * loading.
	 */
	private boolean bBuscaAtual = true;

	/**
	 * Set to true whenever rows get ticked, whether by click, select-all or the MVA update.
	 */
	private boolean bSelecionados = false;

	public EEdtCESTNCM() {

		super( false );

		setTitulo( "Manutenção da Tabela dos CESTxNCM" );

		setAtribos( 5, 5, 1080, 695 );

		// Each lookup is set up in the same order: the code field is marked as a foreign key of
		// its ListaCampos, the key and description GuardaCampo entries are registered, and
		// montaSql builds the lookup query over the named table with the "LF" prefix once the
		// fields are in place.
		lcNCMPesq.setUsaME( false );
		txtCodNCMPesq.setTabelaExterna( lcNCMPesq );
		txtCodNCMPesq.setFK( true );
		txtCodNCMPesq.setNomeCampo( "CodNCM" );
		lcNCMPesq.add( new GuardaCampo( txtCodNCMPesq, "CodNCM", "Cód.NCM", (byte) 1, true ) );
		lcNCMPesq.add( new GuardaCampo( txtDescNCMPesq, "DescNCM", "Descrição da NCM", (byte) -3, false ) );
		lcNCMPesq.montaSql( false, "NCM", "LF" );
	
		lcCESTPesq.setUsaME( false );
		txtCESTPesq.setTabelaExterna( lcCESTPesq );
		txtCESTPesq.setFK( true );
		txtCESTPesq.setNomeCampo( "CEST" );
		lcCESTPesq.add( new GuardaCampo( txtCESTPesq, "CEST", "Cód.CEST", (byte) 1, true ) );
		lcCESTPesq.add( new GuardaCampo( txtDescCESTPesq, "DescCEST", "Descrição da CEST", (byte) -3, false ) );
		lcCESTPesq.montaSql( false, "CEST", "LF" );
		
		lcSegMerc.setUsaME( false );
		txtCodSeg.setTabelaExterna( lcSegMerc );
		txtCodSeg.setFK( true );
		txtCodSeg.setNomeCampo( "CodSeg" );
		lcSegMerc.add( new GuardaCampo( txtCodSeg, "CodSeg", "Cód.Seg.", (byte) 1, true ) );
		lcSegMerc.add( new GuardaCampo( txtDescSeg, "DescSeg", "Descrição do Segmento de Mercadorias", (byte) -3, false ) );
		lcSegMerc.montaSql( false, "CESTSEGMERC", "LF" );
		
		btCarregaGridManut.setToolTipText( "Carregar CESTxNCM" );
		btSelTodos.setToolTipText( "Selecionar Todos" );
		btAtualizarDados.setToolTipText( "Atualizar itens selecionados com novos dados informados" );
		btSalvar.setToolTipText( "Salvar tabela" );
		btNovoManut.setToolTipText( "Novo" );
		btExcluirManut.setToolTipText( "Excluir" );
		btSair.setToolTipText( "Sair" );
		btExcel.setToolTipText( "Exporta para formato Excel" );

		Container c = getContentPane();
		c.setLayout( new BorderLayout() );
		c.add( pnRod, BorderLayout.SOUTH );
		c.add( tpn, BorderLayout.CENTER );

		btSair.setPreferredSize( new Dimension( 90, 40 ) );
		pnRod.setBorder( BorderFactory.createEtchedBorder() );
		pnRod.setPreferredSize( new Dimension( 500, 42 ) );
		pnRod.add( btSair, BorderLayout.EAST );
		
		btSair.addActionListener( this );

		tpn.addTab( "Manutenção da Tabela CESTxNCM", pnManut );
		pnManut.add( pinManut, BorderLayout.NORTH );
		
		pnTabManut.add( pinBotoesManut, BorderLayout.EAST );
		pnTabManut.add( spnManut, BorderLayout.CENTER );
		pnManut.add( pnTabManut, BorderLayout.CENTER );
		
		// The grid is read by column index elsewhere: 0 is the tick flag, 1 the CEST key, 3 the
		// NCM key and 5 the MVA. salvar, excluir and editar depend on this order, so inserting or
		// moving a column shifts their keys.
		tabManut.adicColuna( "Sel." );
		tabManut.adicColuna( "CEST" );
		tabManut.adicColuna( "Descrição do CEST" );
		tabManut.adicColuna( "NCM" );
		tabManut.adicColuna( "Descrição do NCM" );
		tabManut.adicColuna( "% MVA" );
		tabManut.adicColuna( "Ativo" );
		tabManut.adicColuna( "Padrão" );
		
		tabManut.setTamColuna( 35, 0 );
		tabManut.setTamColuna( 70, 1 );
		tabManut.setTamColuna( 420, 2 );
		tabManut.setTamColuna( 80, 3 );
		tabManut.setTamColuna( 500, 4 );
		tabManut.setTamColuna( 70, 5 );
		tabManut.setTamColuna( 50, 6 );
		tabManut.setTamColuna( 50, 7 );

		// The tick, MVA, active and default columns can be edited, but salvar sends only column 5
		// to the database.
		tabManut.setColunaEditavel( 0, true );
		tabManut.setColunaEditavel( 1, false );
		tabManut.setColunaEditavel( 2, false );
		tabManut.setColunaEditavel( 3, false );
		tabManut.setColunaEditavel( 4, false );
		tabManut.setColunaEditavel( 5, true );
		tabManut.setColunaEditavel( 6, true );
		tabManut.setColunaEditavel( 7, true );
	
		// The titled-border labels are placed under the fields to draw the "Pesquisar por" and
		// "Atualizar com" group frames. adic places each component at fixed x, y, width and
		// height.
		lbPesquisar.setBorder( BorderFactory.createTitledBorder( "Pesquisar por:" ) );
		pinManut.adic( lbPesquisar, 2, 1, 440, 150 );
		pinManut.adic( new JLabelPad( "Descrição do CEST" ), 12, 15, 420, 20 );
		pinManut.adic( txtDescCESTDig, 12, 35, 420, 20 );
		pinManut.adic( new JLabelPad( "CEST" ), 12, 55, 110, 20 );
		pinManut.adic( txtCESTPesq, 12, 75, 90, 20 );
		pinManut.adic( new JLabelPad( "Descrição do CEST" ), 105, 55, 180, 20 );
		pinManut.adic( txtDescCESTPesq, 105, 75, 327, 20 );
		// Not required, so a blank CEST or NCM simply adds no filter clause.
		txtCESTPesq.setRequerido( false );
		pinManut.adic( new JLabelPad( "NCM" ), 12, 95, 110, 20 );
		pinManut.adic( txtCodNCMPesq, 12, 115, 90, 20 );
		pinManut.adic( new JLabelPad( "Descrição da NCM" ), 105, 95, 180, 20 );
		pinManut.adic( txtDescNCMPesq, 105, 115, 327, 20 );
		txtCodNCMPesq.setRequerido( false );
		
		lbAtualizar.setBorder( BorderFactory.createTitledBorder( "Atualizar com:" ) );
		pinManut.adic( lbAtualizar, 450, 1, 320, 150 );
		pinManut.adic( new JLabelPad( "% Vlr.Agregado(MVA)" ), 460, 20, 130, 20 );
		pinManut.adic( txtMargemVlAgr, 460, 40, 130, 20 );
		pinManut.adic( cbSoItensSemMVA, 779, 60, 200, 20 );
		pinManut.adic( cbSoItensAtivos, 779, 80, 200, 20 );
		pinManut.adic( cbSoItensPadrao, 779, 100, 200, 20 );
		pinManut.adic( btCarregaGridManut, 779, 7, 40, 40 );
		pinManut.adic( btSelTodos, 824, 7, 40, 40 );
		pinManut.adic( btAtualizarDados, 869, 7, 40, 40 );
		pinManut.adic( btSalvar, 914, 7, 40, 40 );
		pinManut.adic( btExcel, 959, 7, 40, 40 );

		// These small buttons sit in a column to the right of the grid.
		pinBotoesManut.adic( btEditManut, 3,3, 30, 30 );
		pinBotoesManut.adic( btNovoManut, 3,33, 30, 30 );
		pinBotoesManut.adic( btExcluirManut, 3,63, 30, 30 );
		
		btCarregaGridManut.addActionListener( this );
		btSelTodos.addActionListener( this );
		btAtualizarDados.addActionListener( this );
		btSalvar.addActionListener( this );
		btEditManut.addActionListener( this );
		btNovoManut.addActionListener( this );
		btExcluirManut.addActionListener( this );
		btImprimir.addActionListener( this );
		btExcel.addActionListener( this );
		
		tpn.addChangeListener( this );

		tabManut.addMouseListener( new MouseAdapter() {
			public void mouseClicked( MouseEvent mevt ) {
				// A double click ticks the row under the cursor whatever column was hit. Ticks are
				// only ever set here, never cleared; a reload resets them all to false.
				if ( mevt.getSource() == tabManut && mevt.getClickCount() == 2) {
					tabManut.setValor( new Boolean( true ), tabManut.getLinhaSel(), 0 );
					bSelecionados = true;
				}
				else if ( mevt.getSource() == tabManut && mevt.getClickCount() == 1) {
					// A single click on the check box or the CEST column does not tick the row. A
					// click on any other column, or any double click, marks the row as selected.
					if ( tabManut.getSelectedColumn() != 0 && tabManut.getSelectedColumn() != 1) {
						tabManut.setValor( new Boolean( true ), tabManut.getLinhaSel(), 0 );
						bSelecionados = true;
					}
				}
			}
			public void mousePressed( MouseEvent mevt ) {	}
			public void mouseReleased( MouseEvent mevt ) {	}
			public void mouseEntered( MouseEvent mevt ) {	}
			public void mouseExited( MouseEvent mevt ) {	}
		} );

	}
	
	/**
	 * The WHERE tail is built first and the parameters are bound afterwards, so both passes must
	 * test the same fields in the same order for the placeholders to line up. For example, a CEST
	 * filter plus an NCM filter gives "AND CN.CEST=? AND CN.CODNCM=? " with ind taking 1 and then
	 * 2.
	 */
	private void carregaGridManut( boolean bAplicFiltros ) {

		PreparedStatement ps = null;
		ResultSet rs = null;
		StringBuffer sSQL = new StringBuffer();
		StringBuffer sWhereManut = new StringBuffer();
		StringBuffer sWhereStatus = new StringBuffer();

		int ind=1;

		// A blank field, including one holding only spaces, adds no clause because it is trimmed
		// before the comparison.
		if ( !txtDescCESTDig.getVlrString().trim().equals( "" ) ) {
			sWhereManut.append( "AND C.DESCCEST LIKE ? ");
		}
		
		if ( !txtDescNCMDig.getVlrString().trim().equals( "" ) ) {
			sWhereManut.append( "AND N.DESCNCM LIKE ? ");
		}
		if ( !txtCESTPesq.getVlrString().trim().equals( "" ) ) {
			sWhereManut.append( "AND CN.CEST=? " );
		}
		
		if ( !txtCodNCMPesq.getVlrString().trim().equals( "" ) ) {
			sWhereManut.append( "AND CN.CODNCM=? " );
		}
		
		// "Without MVA" covers both a NULL margin and an explicit zero.
		if ( "S".equals( cbSoItensSemMVA.getVlrString() ) ) {
			sWhereManut.append( "AND ( CN.MARGEMVLAGR IS NULL OR CN.MARGEMVLAGR=0 ) " );
		}
		
		if ( "S".equals( cbSoItensAtivos.getVlrString() ) ) {
			sWhereManut.append( "AND CN.ATIVO='S' " );
		}
		
		if ( "S".equals( cbSoItensPadrao.getVlrString() ) ) {
			sWhereManut.append( "AND CN.PADRAO='S' " );
	

		}
		
		try {

			// The grid is cleared before the query runs, so when the query fails the old rows are
			// gone and the grid holds only the rows read before the error.
			tabManut.limpa();

			sSQL.append( "SELECT CN.CEST, C.DESCCEST, CN.CODNCM, N.DESCNCM, CN.MARGEMVLAGR, CN.ATIVO, CN.PADRAO " );
			sSQL.append( "FROM LFCESTNCM CN, LFCEST C, LFNCM N " );
			sSQL.append( "WHERE C.CEST=CN.CEST AND N.CODNCM=CN.CODNCM " );
			sSQL.append( sWhereManut.toString() );
			sSQL.append( "ORDER BY CN.CEST, CN.CODNCM " );
			
			ps = con.prepareStatement( sSQL.toString() );

			// The description filter is a prefix match: typing "Peças" binds "Peças%".
			if ( !txtDescCESTDig.getVlrString().trim().equals( "" ) ) {
				ps.setString( ind++, txtDescCESTDig.getVlrString().trim() + "%" );
			}

			if ( !txtCESTPesq.getVlrString().trim().equals( "" ) ) {
				ps.setString( ind++, txtCESTPesq.getVlrString().trim() );
			}

			if ( !txtCodNCMPesq.getVlrString().trim().equals( "" ) ) {
				ps.setString( ind++, txtCodNCMPesq.getVlrString().trim() );
			}

			rs = ps.executeQuery();

			// i counts the rows already added, so it is always the index of the row that adicLinha
			// just created.
			for ( int i = 0; rs.next(); i++ ) {

				tabManut.adicLinha();

				// Every loaded row starts unticked, so a reload also drops any earlier selection.
				tabManut.setValor( new Boolean( false ), i, 0 );
				tabManut.setValor( rs.getString( "CEST" ).trim(), i, 1 );
				tabManut.setValor( rs.getString( "DESCCEST" ).trim(), i, 2 );
				tabManut.setValor( rs.getString( "CODNCM" ).trim(), i, 3 );
				tabManut.setValor( rs.getString( "DESCNCM" ).trim(), i, 4 );
				// A NULL margin is shown as 0, so column 5 always holds a BigDecimal after
				// loading. A ticked row whose margin was NULL is therefore saved as 0 by salvar.
				tabManut.setValor( ( rs.getString( "MARGEMVLAGR" ) != null ? rs.getBigDecimal( "MARGEMVLAGR" ) : new BigDecimal( "0" ) ), i, 5 );
				// Only the exact value "S" becomes true; NULL or any other value becomes false.
				// The same rule applies to PADRAO.
				tabManut.setValor( ( rs.getString( "ATIVO" ) != null ? ( rs.getString( "ATIVO" ).equals( "S" ) ? new Boolean( true ) : new Boolean( false ) ) : new Boolean( false ) ), i, 6 );
				tabManut.setValor( ( rs.getString( "PADRAO" ) != null ? ( rs.getString( "PADRAO" ).equals( "S" ) ? new Boolean( true ) : new Boolean( false ) ) : new Boolean( false ) ), i, 7 );
			}

			rs.close();
			ps.close();

			// The commit runs only when auto-commit is off and closes the read transaction opened
			// by the query.
			if ( !con.getAutoCommit() ) {
				con.commit();
			}

		} catch ( SQLException err ) {
			Funcoes.mensagemErro( this, "Erro ao montar a tabela dos CESTxNCM!\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
		} finally {
			ps = null;
			rs = null;
			sSQL = null;
			sWhereManut = null;
			sWhereStatus = null;
		}

	}

	/**
	 * One UPDATE statement is prepared once and re-executed for each ticked row, with all three
	 * parameters overwritten on each pass. Unticked rows are skipped, and a grid with no ticks
	 * runs no update.
	 */
	private void salvar() {
		PreparedStatement ps = null;
		StringBuffer sSQL = new StringBuffer(); 

		try {
			sSQL.append( "UPDATE LFCESTNCM SET ");
			sSQL.append( "MARGEMVLAGR=? "); 
			sSQL.append( "WHERE CEST=? AND CODNCM=? "); 
		
			
			ps = con.prepareStatement( sSQL.toString() );
												
			for ( int i = 0; i < tabManut.getNumLinhas(); i++ ) {
				if ( ( ( (Boolean) tabManut.getValor( i, 0 ) ).booleanValue() ) ) {
					// An empty string in the MVA cell is sent as SQL NULL; any other value is cast
					// to BigDecimal.
					if ( "".equals( tabManut.getValor( i, 5 ) ) )
						ps.setNull( 1, Types.NUMERIC );
					else
						ps.setBigDecimal( 1, ( (BigDecimal) tabManut.getValor( i, 5 ) ) );
					
					// The keys are the trimmed CEST and NCM strings that were put into columns 1
					// and 3 during the load.
					ps.setString( 2, (String) tabManut.getValor( i, 1 ) );
					ps.setString( 3, (String) tabManut.getValor( i, 3 ) );
					ps.executeUpdate();
				}
				
			}

			// Reloading shows the stored values and unticks every row.
			carregaGridManut( bBuscaAtual );

			ps = null;
			sSQL = null;
		} catch ( SQLException err ) {
			Funcoes.mensagemErro( this, "SQL Erro ao salvar registros na Tab. CESTxNCM !\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
			ps = null;
			sSQL = null;
		} catch ( Exception err ) {
			Funcoes.mensagemErro( this, "Erro ao salvar registros na Tab. CESTxNCM !\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
			ps = null;
			sSQL = null;
		} finally {
			ps = null;
			sSQL = null;
		}
	}

	/**
	 * Opens an empty ECESTNCM screen through the main window using the same connection.
	 */
	private void novo() {
		ECESTNCM tela =  new ECESTNCM();
		fPrim.criatela( "CESTxNCM", tela, con );
		tela.exec( "" );
	}
	
	/**
	 * Works on the highlighted row, not on the ticked ones, and passes only its CEST from column 1
	 * to the editing screen.
	 */
	private void editar() {

		if(tabManut.getLinhaSel()==-1) {
			Funcoes.mensagemInforma( this, "Nenhum item foi selecionado.");
			return;
		}
		
		ECESTNCM tela =  new ECESTNCM();
		fPrim.criatela( "CESTxNCM", tela, con );
		tela.exec((String) tabManut.getValor( tabManut.getLinhaSel(), 1 ) );

	}

	/**
	 * Deletes the single highlighted pair, keyed by CEST and NCM, only after the user confirms.
	 * The grid is reloaded only when the delete succeeds.
	 */
	private void excluir() {

		PreparedStatement ps = null;
		ImageIcon imgStatusAt = null;

		try {

			if ( tabManut.getLinhaSel() > -1 ) {
				if ( Funcoes.mensagemConfirma( this, "Deseja realmente excluir este registro?" ) == JOptionPane.OK_OPTION ) {
					try {
						ps = con.prepareStatement( "DELETE FROM LFCESTNCM WHERE CEST=? AND CODNCM=? ");
						ps.setString( 1, (String) tabManut.getValor( tabManut.getLinhaSel(), 1 ) );
						ps.setString( 2, (String) tabManut.getValor( tabManut.getLinhaSel(), 3 ) );
						ps.executeUpdate();

						if ( !con.getAutoCommit() ) {
							con.commit();
						}
						carregaGridManut( bBuscaAtual );

					} catch ( SQLException err ) {
						Funcoes.mensagemErro( this, "Erro ao excluir registro!\n" + err.getMessage(), true, con, err );
						err.printStackTrace();

					}
				}
			}
			else
				Funcoes.mensagemInforma( this, "Nenhum item foi selecionado." );
		} catch ( Exception e ) {
			// Failures outside the SQL block are reported without a parent component.
			Funcoes.mensagemErro( null, "Erro ao excluir registro.", true, con, e );
			e.printStackTrace();
		} finally {
			ps = null;
		}

	}
	
	/**
	 * Ticks every row currently in the grid, whether or not it matches any later filter change.
	 */
	private void selecionarTodos() {

		try {

			for ( int i = 0; i < tabManut.getNumLinhas(); i++  ) {
				tabManut.setValor( new Boolean( true ), i, 0 );
			}
			bSelecionados = true;
			Funcoes.mensagemInforma( this, "Todos"+" os "+"CESTxNCM"+" selecionados! " );
		} catch ( Exception err ) {
			Funcoes.mensagemErro( this, "Erro ao selecionar "+"CESTxNCM"+"!\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
		}

	}
	

	/**
	 * Changes the grid only. For example, typing 35.5 and ticking rows 2 and 4 sets column 5 of
	 * those rows to 35.5, and nothing reaches the database until salvar. A blank MVA field leaves
	 * every row unchanged, yet the confirmation message is still shown.
	 */
	private void atualizarDados() {

		try {

			for ( int i = 0; i < tabManut.getNumLinhas(); i++  ) {
				if ( ( (Boolean) tabManut.getValor( i, 0 ) ) && txtMargemVlAgr.getVlrString().trim().length()> 0 ) {
					tabManut.setValor( txtMargemVlAgr.getVlrBigDecimal(), i, 5 );
				}				
			}
			bSelecionados = true;
			Funcoes.mensagemInforma( this, "Todas"+" os "+"CESTxNCM"+" selecionados atualizados! " );
		} catch ( Exception err ) {
			Funcoes.mensagemErro( this, "Erro ao atualizar os "+"CESTxNCM"+" selecionados!\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
		}

	}
	
	/**
	 * Dispatches on the button that fired. Each branch calls one of the methods above.
	 */
	public void actionPerformed( ActionEvent evt ) {
		if ( evt.getSource() == btSair )
			dispose();
		else if ( evt.getSource() == btEditManut )
			editar();
		else if ( evt.getSource() == btSalvar )
			salvar();
		else if ( evt.getSource() == btNovoManut )
			novo();
		else if ( evt.getSource() == btExcluirManut )
			excluir();
		else if ( evt.getSource() == btImprimir ) {
			// impressão sem ação
		}
		else if ( evt.getSource() == btCarregaGridManut ) {
			// Loading from this button always passes true.
			bBuscaAtual = true;
			carregaGridManut( bBuscaAtual );
		}
		else if ( evt.getSource() == btSelTodos )
			selecionarTodos();
		else if ( evt.getSource() == btAtualizarDados )
			atualizarDados();
		else if ( evt.getSource() == btExcel ) {
			// Exports the current grid contents, ticks included, to a spreadsheet file named
			// CESTxNCM.xls.
			Funcoes.geraTabToExcel( "CESTxNCM.xls", tabManut, "N" );
		}
	}

	/**
	 * The load-event callbacks are empty, so lookups loading their data trigger no extra work
	 * here.
	 */
	public void beforeCarrega( CarregaEvent cevt ) {}

	public void afterCarrega( CarregaEvent cevt ) {}
	
	/**
	 * The tab pane notifies this method on tab changes, and it does nothing.
	 */
	public void stateChanged( ChangeEvent cevt ) {}

	/**
	 * Besides setting the inherited connection, this passes it to the three lookups so they can
	 * resolve typed codes into descriptions.
	 */
	public void setConexao( Connection cn ) {
		super.setConexao( cn );
		lcNCMPesq.setConexao( cn );
		lcSegMerc.setConexao( cn );
		lcCESTPesq.setConexao( cn );
	}

}
