// Stands in for the outside org.freedom component library (org.freedom.componentes), written from its callers.
package org.freedom.componentes;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

import erp.telas.Aplicativo;

import org.freedom.acao.CarregaEvent;
import org.freedom.acao.CarregaListener;
import org.freedom.acao.DeleteEvent;
import org.freedom.acao.DeleteListener;
import org.freedom.acao.InsertEvent;
import org.freedom.acao.InsertListener;
import org.freedom.acao.PostEvent;
import org.freedom.acao.PostListener;

/**
 * The fields of one table, with the SQL built from them. montaSql( bAuto, "PRODUTO", "EQ" ) reads
 * table EQPRODUTO; a record is keyed by CODEMP, CODFILIAL (unless setUsaME( false )), the key
 * fields (DB_PK/DB_PF) and, for a detail list, the master's key fields. A foreign key field
 * (DB_FK/DB_PF) whose external list was built with a sigla (new ListaCampos( this, "GP" )) also
 * writes CODEMPGP and CODFILIALGP. Statuses: LCS_NONE nothing loaded, LCS_INSERT a new record,
 * LCS_EDIT a loaded record being changed, LCS_SELECT a loaded record.
 */
public class ListaCampos {

	public static final byte DB_PK = 1;

	public static final byte DB_FK = 2;

	public static final byte DB_PF = 3;

	public static final byte DB_SI = -3;

	public static final int LCS_NONE = 0;

	public static final int LCS_INSERT = 1;

	public static final int LCS_EDIT = 2;

	public static final int LCS_SELECT = 3;

	private final Container dono;

	private final String sigla;

	private final List<GuardaCampo> campos = new ArrayList<GuardaCampo>();

	private String tabela = null;

	private boolean auto = false;

	private Connection con = null;

	private boolean readOnly = false;

	private boolean queryCommit = true;

	private boolean queryInsert = true;

	private boolean usaME = true;

	private boolean podeExc = true;

	private boolean mensagemCarrega = true;

	private String whereAdic = null;

	private final List<String> dinWhere = new ArrayList<String>();

	private final List<JTextFieldPad> dinCampos = new ArrayList<JTextFieldPad>();

	private ListaCampos master = null;

	private final List<ListaCampos> detalhes = new ArrayList<ListaCampos>();

	private Tabela tab = null;

	private String ordem = null;

	private Navegador nav = null;

	private int status = LCS_NONE;

	private boolean carregando = false;

	private boolean naoAchou = false;

	/** The key values of the record carregaDados loaded; null once the fields are cleared. */
	private List<Object> chaveCarregada = null;

	private Rectangle boundsBusca = null;

	private final List<CarregaListener> carregaListeners = new ArrayList<CarregaListener>();

	private final List<InsertListener> insertListeners = new ArrayList<InsertListener>();

	private final List<PostListener> postListeners = new ArrayList<PostListener>();

	private final List<DeleteListener> deleteListeners = new ArrayList<DeleteListener>();

	/** dono: the screen the list belongs to (messages and the search window open over it). */
	public ListaCampos( Container dono ) {

		this( dono, "" );
	}

	/** sigla: suffix of the CODEMP/CODFILIAL columns that other tables use to point at this one. */
	public ListaCampos( Container dono, String sigla ) {

		this.dono = dono;
		this.sigla = sigla == null ? "" : sigla.trim().toUpperCase();
	}

	/** The branch whose records of tabela this session uses. */
	public static int getMasterFilial( String tabela ) {

		return Aplicativo.iCodFilial;
	}

	public int getCodEmp() {

		return Aplicativo.iCodEmp;
	}

	public int getCodFilial() {

		return getMasterFilial( tabela );
	}

	public void add( GuardaCampo gc ) {

		campos.add( gc );
		if ( gc.comp instanceof JTextFieldPad && ( (JTextFieldPad) gc.comp ).getListaCampos() == null ) {
			( (JTextFieldPad) gc.comp ).setListaCampos( this );
		}
		ouveAlteracao( gc.comp );
	}

	/** A change the user makes to a loaded record starts editing it. */
	private void ouveAlteracao( JComponent comp ) {

		// Typing a key picks another record instead: the list forgets the one it loaded, so leaving the key loads it, even the same.
		Runnable alterou = () -> {
			if ( !carregando && ehChave( comp ) ) {
				chaveCarregada = null;
			}
			else if ( !carregando && !readOnly && status == LCS_SELECT ) {
				edit();
			}
		};
		if ( comp instanceof JTextComponent ) {
			( (JTextComponent) comp ).getDocument().addDocumentListener( new DocumentListener() {

				public void insertUpdate( DocumentEvent e ) {

					if ( comp.isFocusOwner() ) {
						alterou.run();
					}
				}

				public void removeUpdate( DocumentEvent e ) {

					insertUpdate( e );
				}

				public void changedUpdate( DocumentEvent e ) {
				}
			} );
		}
		else if ( comp instanceof JCheckBoxPad ) {
			( (JCheckBoxPad) comp ).addItemListener( e -> alterou.run() );
		}
		else if ( comp instanceof JComboBoxPad ) {
			( (JComboBoxPad) comp ).addItemListener( e -> alterou.run() );
		}
		else if ( comp instanceof JRadioGroup ) {
			( (JRadioGroup<?, ?>) comp ).addRadioGroupListener( e -> alterou.run() );
		}
		else if ( comp instanceof PainelImagem ) {
			comp.addPropertyChangeListener( "imagem", e -> alterou.run() );
		}
	}

	/** bAuto: a new record gets the next free number in its single integer key. */
	public void montaSql( boolean bAuto, String tabela, String prefixo ) {

		this.auto = bAuto;
		this.tabela = ( prefixo == null ? "" : prefixo.trim() ) + tabela.trim();
		this.tabela = this.tabela.toUpperCase();
	}

	public void setConexao( Connection con ) {

		this.con = con;
	}

	public void setReadOnly( boolean readOnly ) {

		this.readOnly = readOnly;
	}

	boolean isReadOnly() {

		return readOnly;
	}

	/** Whether the list commits after it loads or saves (connections not in auto-commit). */
	public void setQueryCommit( boolean queryCommit ) {

		this.queryCommit = queryCommit;
	}

	/** Whether a key typed that is not in the table starts a new record with it. */
	public void setQueryInsert( boolean queryInsert ) {

		this.queryInsert = queryInsert;
	}

	/** false: the table has no CODEMP/CODFILIAL. */
	public void setUsaME( boolean usaME ) {

		this.usaME = usaME;
	}

	public void setPodeExc( boolean podeExc ) {

		this.podeExc = podeExc;
	}

	/** Whether a code the user types that is not found is reported. */
	public void setMensagemCarrega( boolean mensagemCarrega ) {

		this.mensagemCarrega = mensagemCarrega;
	}

	/** A condition every read of the list adds. */
	public void setWhereAdic( String where ) {

		whereAdic = where == null || where.trim().length() == 0 ? null : where;
	}

	/** A condition with #S standing for the value that campo has at the time of each read. */
	public void setDinWhereAdic( String where, JTextFieldPad campo ) {

		dinWhere.add( where );
		dinCampos.add( campo );
	}

	public void setMaster( ListaCampos master ) {

		this.master = master;
	}

	public void adicDetalhe( ListaCampos detalhe ) {

		if ( !detalhes.contains( detalhe ) ) {
			detalhes.add( detalhe );
		}
	}

	/** The grid that montaTab and carregaItens fill with the list's records. */
	public void setTabela( Tabela tab ) {

		this.tab = tab;
		tab.getSelectionModel().addListSelectionListener( e -> {
			if ( !e.getValueIsAdjusting() && !carregando ) {
				carregaLinha( tab.getLinhaSel() );
			}
		} );
	}

	/** ORDER BY of the grid and of navigation (column names). */
	public void setOrdem( String ordem ) {

		this.ordem = ordem;
	}

	public void setNavegador( Navegador nav ) {

		if ( this.nav != nav ) {
			this.nav = nav;
			nav.setListaCampos( this );
		}
	}

	public int getStatus() {

		return status;
	}

	private void setStatus( int status ) {

		this.status = status;
		if ( nav != null ) {
			nav.atualiza();
		}
	}

	boolean naoAchou() {

		return naoAchou;
	}

	/** Whether the list shows (LCS_SELECT) the record it loaded for the values in its key fields now. */
	boolean carregado() {

		return status == LCS_SELECT && chaveCarregada != null && chaveCarregada.equals( valoresChave() );
	}

	private List<Object> valoresChave() {

		List<Object> l = new ArrayList<Object>();
		for ( GuardaCampo gc : chaves() ) {
			l.add( gc.getValor() );
		}
		return l;
	}

	/** Bounds of the F2 search window. */
	public void setBounds( int x, int y, int largura, int altura ) {

		boundsBusca = new Rectangle( x, y, largura, altura );
	}

	public void setLocation( int x, int y ) {

		if ( boundsBusca == null ) {
			boundsBusca = new Rectangle( x, y, 500, 400 );
		}
		boundsBusca.setLocation( x, y );
	}

	public void addCarregaListener( CarregaListener l ) {

		carregaListeners.add( l );
	}

	public void addInsertListener( InsertListener l ) {

		insertListeners.add( l );
	}

	public void addPostListener( PostListener l ) {

		postListeners.add( l );
	}

	public void addDeleteListener( DeleteListener l ) {

		deleteListeners.add( l );
	}

	boolean ehChave( JComponent comp ) {

		for ( GuardaCampo gc : campos ) {
			if ( gc.comp == comp && gc.ehChave() ) {
				return true;
			}
		}
		return false;
	}

	private List<GuardaCampo> chaves() {

		List<GuardaCampo> l = new ArrayList<GuardaCampo>();
		for ( GuardaCampo gc : campos ) {
			if ( gc.ehChave() && gc.temColuna() ) {
				l.add( gc );
			}
		}
		return l;
	}

	private boolean temCampo( String nome ) {

		for ( GuardaCampo gc : campos ) {
			if ( gc.nome.equals( nome ) ) {
				return true;
			}
		}
		return false;
	}

	/** The master's key fields that this detail's rows carry. */
	private List<GuardaCampo> chavesMaster() {

		List<GuardaCampo> l = new ArrayList<GuardaCampo>();
		if ( master != null ) {
			for ( GuardaCampo gc : master.chaves() ) {
				if ( !temCampo( gc.nome ) ) {
					l.add( gc );
				}
			}
		}
		return l;
	}

	// ---- SQL ---------------------------------------------------------------------------------

	private interface Param {

		void set( PreparedStatement ps, int i ) throws SQLException;
	}

	/** Conditions every read uses: company and branch, master key, where clauses. */
	private void condBase( List<String> cond, List<Param> params ) {

		if ( usaME ) {
			cond.add( "CODEMP=?" );
			params.add( ( ps, i ) -> ps.setInt( i, getCodEmp() ) );
			cond.add( "CODFILIAL=?" );
			params.add( ( ps, i ) -> ps.setInt( i, getCodFilial() ) );
		}
		for ( GuardaCampo gc : chavesMaster() ) {
			cond.add( gc.nome + "=?" );
			params.add( gc::setParametro );
		}
		if ( whereAdic != null ) {
			cond.add( "(" + whereAdic + ")" );
		}
		for ( int d = 0; d < dinWhere.size(); d++ ) {
			String w = dinWhere.get( d );
			JTextFieldPad campo = dinCampos.get( d );
			if ( campo != null && w.contains( "#S" ) ) {
				GuardaCampo gc = new GuardaCampo( campo, "", "", DB_SI, false );
				w = w.replace( "#S", "?" );
				for ( int k = w.indexOf( '?' ); k >= 0; k = w.indexOf( '?', k + 1 ) ) {
					params.add( gc::setParametro );
				}
			}
			cond.add( "(" + w + ")" );
		}
	}

	private void condChave( List<String> cond, List<Param> params ) {

		for ( GuardaCampo gc : chaves() ) {
			cond.add( gc.nome + "=?" );
			params.add( gc::setParametro );
		}
	}

	private static String where( List<String> cond ) {

		return cond.isEmpty() ? "" : " WHERE " + String.join( " AND ", cond );
	}

	private PreparedStatement prepara( String sql, List<Param> params ) throws SQLException {

		PreparedStatement ps = con.prepareStatement( sql );
		for ( int i = 0; i < params.size(); i++ ) {
			params.get( i ).set( ps, i + 1 );
		}
		return ps;
	}

	private String ordemSql() {

		if ( ordem != null && ordem.trim().length() > 0 ) {
			return " ORDER BY " + ordem;
		}
		List<String> k = new ArrayList<String>();
		for ( GuardaCampo gc : chaves() ) {
			k.add( gc.nome );
		}
		return k.isEmpty() ? "" : " ORDER BY " + String.join( ", ", k );
	}

	private void commit() throws SQLException {

		if ( queryCommit && !con.getAutoCommit() ) {
			con.commit();
		}
	}

	private void rollback() {

		try {
			if ( queryCommit && !con.getAutoCommit() ) {
				con.rollback();
			}
		}
		catch ( SQLException e ) {
			// the error already reported is the one that matters
		}
	}

	private void erro( String msg, Exception e ) {

		JOptionPane.showMessageDialog( dono, msg + "\n" + e.getMessage(), "Erro", JOptionPane.ERROR_MESSAGE );
	}

	// ---- loading -----------------------------------------------------------------------------

	public void carregaDados() {

		carregaDados( false );
	}

	/**
	 * Loads the record whose key is in the key fields, fills the other fields, the descriptions of
	 * its foreign keys and its detail lists. bMensagem: report a key that is not found.
	 */
	public void carregaDados( boolean bMensagem ) {

		naoAchou = false;
		if ( con == null || tabela == null ) {
			return;
		}
		for ( GuardaCampo gc : chaves() ) {
			if ( gc.isVazio() ) {
				limpa( false );
				setStatus( LCS_NONE );
				limpaDetalhes();
				return;
			}
		}
		CarregaEvent cevt = new CarregaEvent( this );
		for ( CarregaListener l : new ArrayList<CarregaListener>( carregaListeners ) ) {
			l.beforeCarrega( cevt );
		}
		List<String> cols = new ArrayList<String>();
		for ( GuardaCampo gc : campos ) {
			if ( gc.temColuna() ) {
				cols.add( gc.nome );
			}
		}
		List<String> cond = new ArrayList<String>();
		List<Param> params = new ArrayList<Param>();
		condBase( cond, params );
		condChave( cond, params );
		boolean achou = false;
		boolean ant = carregando;
		carregando = true;
		try {
			try ( PreparedStatement ps = prepara( "SELECT " + String.join( ", ", cols ) + " FROM " + tabela + where( cond ), params );
					ResultSet rs = ps.executeQuery() ) {
				if ( rs.next() ) {
					achou = true;
					int c = 1;
					for ( GuardaCampo gc : campos ) {
						if ( gc.temColuna() ) {
							if ( !gc.ehChave() ) {
								gc.setValor( rs, c );
							}
							c++;
						}
					}
				}
			}
			commit();
		}
		catch ( SQLException e ) {
			// A typed key that the key column can't hold (a barcode in an integer code) is not found.
			if ( !"07006".equals( e.getSQLState() ) && ( e.getSQLState() == null || !e.getSQLState().startsWith( "22" ) ) ) {
				erro( "Erro ao carregar " + tabela + "!", e );
				return;
			}
		}
		finally {
			carregando = ant;
		}
		if ( achou ) {
			carregando = true;
			try {
				setStatus( LCS_SELECT );
				carregaExternas();
				limpaDetalhes();
				selecionaLinha();
				chaveCarregada = valoresChave();
				for ( CarregaListener l : new ArrayList<CarregaListener>( carregaListeners ) ) {
					l.afterCarrega( cevt );
				}
			}
			finally {
				carregando = ant;
			}
		}
		else {
			naoAchou = true;
			limpa( false );
			limpaDetalhes();
			if ( !readOnly && queryInsert ) {
				insert( false );
			}
			else {
				setStatus( LCS_NONE );
				if ( bMensagem && mensagemCarrega ) {
					JOptionPane.showMessageDialog( dono, "Código não encontrado em " + tabela + "!" );
				}
			}
		}
	}

	/**
	 * Loads the descriptions of the foreign keys this list holds; not a list that is loading now,
	 * whose listener asked for this load.
	 */
	private void carregaExternas() {

		for ( GuardaCampo gc : campos ) {
			if ( gc.comp instanceof JTextFieldPad ) {
				ListaCampos ext = ( (JTextFieldPad) gc.comp ).getTabelaExterna();
				if ( ext != null && ext != this && !ext.carregando ) {
					ext.carregaDados( false );
				}
			}
		}
	}

	/** Clears the fields (the keys too when bTudo) and the descriptions of its foreign keys. */
	private void limpa( boolean bTudo ) {

		chaveCarregada = null;
		boolean ant = carregando;
		carregando = true;
		try {
			for ( GuardaCampo gc : campos ) {
				if ( bTudo || !gc.ehChave() ) {
					gc.limpa();
				}
				if ( gc.comp instanceof JTextFieldPad ) {
					ListaCampos ext = ( (JTextFieldPad) gc.comp ).getTabelaExterna();
					if ( ext != null && ext != this && ( bTudo || !gc.ehChave() ) ) {
						ext.limpa( false );
					}
				}
			}
		}
		finally {
			carregando = ant;
		}
	}

	public void limpaCampos( boolean bTudo ) {

		limpa( bTudo );
		if ( bTudo ) {
			setStatus( LCS_NONE );
			limpaDetalhes();
		}
	}

	/** Empties the detail lists' fields and fills their grids for the master's record. */
	private void limpaDetalhes() {

		for ( ListaCampos det : detalhes ) {
			det.limpa( true );
			det.setStatus( LCS_NONE );
			det.carregaItens();
		}
	}

	// ---- grid --------------------------------------------------------------------------------

	/**
	 * Sets the grid's columns: one per field, titled by its label, in the order added; a foreign key
	 * shown with its description (txtDesc) has the description in the next column.
	 */
	public void montaTab() {

		if ( tab == null ) {
			return;
		}
		List<String> titulos = new ArrayList<String>();
		for ( GuardaCampo gc : campos ) {
			if ( gc.temColuna() ) {
				titulos.add( gc.rotulo );
				if ( descricao( gc ) != null ) {
					titulos.add( descricao( gc ).rotulo );
				}
			}
		}
		boolean ant = carregando;
		carregando = true;
		try {
			tab.setColunas( titulos.toArray( new String[ 0 ] ) );
		}
		finally {
			carregando = ant;
		}
	}

	/** Fills the grid with the list's records (a detail list: those of the master's record). */
	public void carregaItens() {

		if ( tab == null || con == null || tabela == null ) {
			return;
		}
		boolean ant = carregando;
		carregando = true;
		try {
			tab.limpa();
			for ( GuardaCampo gc : chavesMaster() ) {
				if ( gc.isVazio() ) {
					return;
				}
			}
			List<String> cols = new ArrayList<String>();
			List<Param> params = new ArrayList<Param>();
			for ( GuardaCampo gc : campos ) {
				if ( gc.temColuna() && !gc.ehImagem() ) {
					cols.add( gc.nome );
					GuardaCampo desc = descricao( gc );
					if ( desc != null ) {
						// The description of a foreign key comes from its table, in the column after the code.
						ListaCampos ext = ( (JTextFieldPad) gc.comp ).getTabelaExterna();
						String sub = "(SELECT FIRST 1 E." + desc.nome + " FROM " + ext.tabela + " E WHERE E." + ext.chaves().get( 0 ).nome + "=" + tabela + "." + gc.nome;
						if ( ext.usaME ) {
							sub += " AND E.CODEMP=? AND E.CODFILIAL=?";
							params.add( ( ps, i ) -> ps.setInt( i, ext.getCodEmp() ) );
							params.add( ( ps, i ) -> ps.setInt( i, ext.getCodFilial() ) );
						}
						cols.add( sub + ")" );
					}
				}
			}
			List<String> cond = new ArrayList<String>();
			condBase( cond, params );
			try ( PreparedStatement ps = prepara( "SELECT " + String.join( ", ", cols ) + " FROM " + tabela + where( cond ) + ordemSql(), params );
					ResultSet rs = ps.executeQuery() ) {
				while ( rs.next() ) {
					List<Object> linha = new ArrayList<Object>();
					int c = 1;
					for ( GuardaCampo gc : campos ) {
						if ( gc.temColuna() ) {
							linha.add( gc.ehImagem() ? "" : GuardaCampo.paraGrade( rs, c++, gc ) );
							if ( !gc.ehImagem() && descricao( gc ) != null ) {
								linha.add( GuardaCampo.paraGrade( rs, c++, descricao( gc ) ) );
							}
						}
					}
					tab.adicLinha( linha.toArray() );
				}
			}
			commit();
			selecionaLinha();
		}
		catch ( SQLException e ) {
			erro( "Erro ao carregar os itens de " + tabela + "!", e );
		}
		finally {
			carregando = ant;
		}
	}

	/** Column in the grid of each key field. */
	private int colunaGrade( GuardaCampo chave ) {

		int c = 0;
		for ( GuardaCampo gc : campos ) {
			if ( gc == chave ) {
				return c;
			}
			if ( gc.temColuna() ) {
				c += descricao( gc ) == null ? 1 : 2;
			}
		}
		return -1;
	}

	/** For a foreign key shown with its description (txtDesc): the field of its own list that fills it. */
	private static GuardaCampo descricao( GuardaCampo gc ) {

		ListaCampos ext = gc.txtDesc != null && gc.comp instanceof JTextFieldPad ? ( (JTextFieldPad) gc.comp ).getTabelaExterna() : null;
		if ( ext == null || ext.tabela == null || ext.chaves().isEmpty() ) {
			return null;
		}
		for ( GuardaCampo d : ext.campos ) {
			if ( d.comp == gc.txtDesc && d.temColuna() ) {
				return d;
			}
		}
		return null;
	}

	/** Selects the grid row of the record in the fields. */
	private void selecionaLinha() {

		if ( tab == null ) {
			return;
		}
		boolean ant = carregando;
		carregando = true;
		try {
			for ( int l = 0; l < tab.getNumLinhas(); l++ ) {
				boolean igual = !chaves().isEmpty();
				for ( GuardaCampo gc : chaves() ) {
					Object v = tab.getValor( l, colunaGrade( gc ) );
					Object f = gc.getValor();
					if ( f == null || v == null || !String.valueOf( v ).trim().equals( textoGrade( gc ) ) ) {
						igual = false;
					}
				}
				if ( igual ) {
					tab.setLinhaSel( l );
					return;
				}
			}
			tab.clearSelection();
		}
		finally {
			carregando = ant;
		}
	}

	private static String textoGrade( GuardaCampo gc ) {

		return gc.comp instanceof JTextFieldPad ? ( (JTextFieldPad) gc.comp ).getText().trim() : String.valueOf( gc.getValor() ).trim();
	}

	/** The user picked a grid row: load that record. */
	private void carregaLinha( int l ) {

		if ( l < 0 || status == LCS_INSERT || status == LCS_EDIT ) {
			return;
		}
		for ( GuardaCampo gc : chaves() ) {
			Object v = tab.getValor( l, colunaGrade( gc ) );
			gc.setTexto( v == null ? null : v.toString() );
		}
		carregaDados( false );
	}

	// ---- writing -----------------------------------------------------------------------------

	/** Starts a new record; bLimpa: clear the fields first (the keys too). */
	public void insert( boolean bLimpa ) {

		if ( readOnly ) {
			return;
		}
		InsertEvent ievt = new InsertEvent( this );
		for ( InsertListener l : new ArrayList<InsertListener>( insertListeners ) ) {
			l.beforeInsert( ievt );
		}
		if ( bLimpa ) {
			limpa( true );
			if ( tab != null ) {
				boolean ant = carregando;
				carregando = true;
				tab.clearSelection();
				carregando = ant;
			}
		}
		setStatus( LCS_INSERT );
		proximoCodigo();
		for ( InsertListener l : new ArrayList<InsertListener>( insertListeners ) ) {
			l.afterInsert( ievt );
		}
	}

	/** With bAuto and one empty integer key: the next number after the largest in the table. */
	private void proximoCodigo() {

		List<GuardaCampo> k = chaves();
		if ( !auto || con == null || k.size() != 1 || !( k.get( 0 ).comp instanceof JTextFieldPad ) ) {
			return;
		}
		JTextFieldPad txt = (JTextFieldPad) k.get( 0 ).comp;
		if ( txt.tipo != JTextFieldPad.TP_INTEGER || !txt.isVazio() ) {
			return;
		}
		for ( GuardaCampo gc : chavesMaster() ) {
			if ( gc.isVazio() ) {
				return;
			}
		}
		List<String> cond = new ArrayList<String>();
		List<Param> params = new ArrayList<Param>();
		condBase( cond, params );
		try ( PreparedStatement ps = prepara( "SELECT MAX(" + k.get( 0 ).nome + ") FROM " + tabela + where( cond ), params );
				ResultSet rs = ps.executeQuery() ) {
			int n = rs.next() ? rs.getInt( 1 ) : 0;
			boolean ant = carregando;
			carregando = true;
			txt.setVlrInteger( n + 1 );
			carregando = ant;
		}
		catch ( SQLException e ) {
			erro( "Erro ao buscar o próximo código de " + tabela + "!", e );
		}
	}

	/** Starts changing the loaded record. */
	public void edit() {

		if ( !readOnly && status == LCS_SELECT ) {
			setStatus( LCS_EDIT );
		}
	}

	/**
	 * Saves the new or changed record (INSERT or UPDATE); the required fields must be filled and
	 * no beforePost may cancel. True when saved.
	 */
	public boolean post() {

		if ( readOnly || con == null || ( status != LCS_INSERT && status != LCS_EDIT ) ) {
			return false;
		}
		// A detail row needs its master's record saved first.
		if ( master != null && ( master.status == LCS_INSERT || master.status == LCS_EDIT ) && !master.post() ) {
			return false;
		}
		for ( GuardaCampo gc : campos ) {
			boolean req = gc.requerido || ( gc.comp instanceof JTextFieldPad && ( (JTextFieldPad) gc.comp ).isRequerido() );
			if ( req && gc.temColuna() && gc.isVazio() ) {
				JOptionPane.showMessageDialog( dono, "O campo \"" + gc.rotulo + "\" é requerido!" );
				gc.comp.requestFocus();
				return false;
			}
		}
		PostEvent pevt = new PostEvent( this );
		for ( PostListener l : new ArrayList<PostListener>( postListeners ) ) {
			l.beforePost( pevt );
			if ( pevt.isCancelado() ) {
				return false;
			}
		}
		if ( status == LCS_INSERT ) {
			proximoCodigo();
		}
		List<String> cols = new ArrayList<String>();
		List<Param> vals = new ArrayList<Param>();
		for ( GuardaCampo gc : campos ) {
			// A new record leaves out empty fields, so the table's defaults apply.
			if ( gc.temColuna() && ( status == LCS_INSERT ? !gc.isVazio() : !gc.ehChave() ) ) {
				cols.add( gc.nome );
				vals.add( gc::setParametro );
			}
			if ( gc.ehEstrangeira() && gc.comp instanceof JTextFieldPad ) {
				ListaCampos ext = ( (JTextFieldPad) gc.comp ).getTabelaExterna();
				boolean nulo = gc.isVazio();
				if ( ext != null && ext != this && ext.usaME && ext.sigla.length() > 0 && !temCampo( "CODEMP" + ext.sigla )
						&& !( nulo && status == LCS_INSERT ) ) {
					cols.add( "CODEMP" + ext.sigla );
					vals.add( ( ps, i ) -> ps.setObject( i, nulo ? null : ext.getCodEmp(), java.sql.Types.INTEGER ) );
					cols.add( "CODFILIAL" + ext.sigla );
					vals.add( ( ps, i ) -> ps.setObject( i, nulo ? null : ext.getCodFilial(), java.sql.Types.INTEGER ) );
				}
			}
		}
		String sql;
		List<Param> params = new ArrayList<Param>();
		if ( status == LCS_INSERT ) {
			List<String> todas = new ArrayList<String>();
			if ( usaME ) {
				todas.add( "CODEMP" );
				params.add( ( ps, i ) -> ps.setInt( i, getCodEmp() ) );
				todas.add( "CODFILIAL" );
				params.add( ( ps, i ) -> ps.setInt( i, getCodFilial() ) );
			}
			for ( GuardaCampo gc : chavesMaster() ) {
				todas.add( gc.nome );
				params.add( gc::setParametro );
			}
			todas.addAll( cols );
			params.addAll( vals );
			sql = "INSERT INTO " + tabela + " (" + String.join( ", ", todas ) + ") VALUES (" + String.join( ", ", java.util.Collections.nCopies( todas.size(), "?" ) ) + ")";
		}
		else {
			if ( cols.isEmpty() ) {
				setStatus( LCS_SELECT );
				return true;
			}
			List<String> cond = new ArrayList<String>();
			List<Param> pcond = new ArrayList<Param>();
			condChaveGravacao( cond, pcond );
			params.addAll( vals );
			params.addAll( pcond );
			sql = "UPDATE " + tabela + " SET " + String.join( "=?, ", cols ) + "=?" + where( cond );
		}
		try ( PreparedStatement ps = prepara( sql, params ) ) {
			ps.executeUpdate();
			commit();
		}
		catch ( SQLException e ) {
			rollback();
			erro( "Erro ao gravar em " + tabela + "!", e );
			return false;
		}
		setStatus( LCS_SELECT );
		if ( tab != null ) {
			carregaItens();
		}
		return true;
	}

	/** The record's key for UPDATE and DELETE: company, branch, master key and own key. */
	private void condChaveGravacao( List<String> cond, List<Param> params ) {

		if ( usaME ) {
			cond.add( "CODEMP=?" );
			params.add( ( ps, i ) -> ps.setInt( i, getCodEmp() ) );
			cond.add( "CODFILIAL=?" );
			params.add( ( ps, i ) -> ps.setInt( i, getCodFilial() ) );
		}
		for ( GuardaCampo gc : chavesMaster() ) {
			cond.add( gc.nome + "=?" );
			params.add( gc::setParametro );
		}
		condChave( cond, params );
	}

	/** Deletes the loaded record. True when deleted. */
	public boolean delete() {

		if ( readOnly || con == null || status == LCS_NONE || status == LCS_INSERT ) {
			return false;
		}
		if ( !podeExc ) {
			JOptionPane.showMessageDialog( dono, "Não é permitido excluir este registro." );
			return false;
		}
		List<String> cond = new ArrayList<String>();
		List<Param> params = new ArrayList<Param>();
		condChaveGravacao( cond, params );
		try ( PreparedStatement ps = prepara( "DELETE FROM " + tabela + where( cond ), params ) ) {
			ps.executeUpdate();
			commit();
		}
		catch ( SQLException e ) {
			rollback();
			erro( "Erro ao excluir de " + tabela + "!", e );
			return false;
		}
		limpaCampos( true );
		if ( tab != null ) {
			carregaItens();
		}
		for ( DeleteListener l : new ArrayList<DeleteListener>( deleteListeners ) ) {
			l.afterDelete( new DeleteEvent( this ) );
		}
		return true;
	}

	/** Drops what is being typed: a new record is cleared, a changed one loaded again. */
	public void cancel() {

		if ( status == LCS_INSERT ) {
			limpaCampos( true );
		}
		else if ( status == LCS_EDIT ) {
			setStatus( LCS_SELECT );
			carregaDados( false );
		}
	}

	// ---- navigation --------------------------------------------------------------------------

	static final int PRIMEIRO = 0;

	static final int ANTERIOR = 1;

	static final int PROXIMO = 2;

	static final int ULTIMO = 3;

	/** Loads the first, previous, next or last record in the list's order. */
	void navega( int para ) {

		if ( con == null || tabela == null || status == LCS_INSERT || status == LCS_EDIT ) {
			return;
		}
		List<GuardaCampo> k = chaves();
		if ( k.isEmpty() ) {
			return;
		}
		List<String> cols = new ArrayList<String>();
		List<String> atual = new ArrayList<String>();
		for ( GuardaCampo gc : k ) {
			cols.add( gc.nome );
			atual.add( textoGrade( gc ) );
		}
		List<String> cond = new ArrayList<String>();
		List<Param> params = new ArrayList<Param>();
		condBase( cond, params );
		List<Object[]> linhas = new ArrayList<Object[]>();
		int pos = -1;
		try ( PreparedStatement ps = prepara( "SELECT " + String.join( ", ", cols ) + " FROM " + tabela + where( cond ) + ordemSql(), params );
				ResultSet rs = ps.executeQuery() ) {
			while ( rs.next() ) {
				Object[] l = new Object[ k.size() ];
				boolean igual = true;
				for ( int c = 0; c < k.size(); c++ ) {
					l[ c ] = GuardaCampo.paraGrade( rs, c + 1, k.get( c ) );
					igual = igual && String.valueOf( l[ c ] ).trim().equals( atual.get( c ) );
				}
				if ( igual ) {
					pos = linhas.size();
				}
				linhas.add( l );
			}
			commit();
		}
		catch ( SQLException e ) {
			erro( "Erro ao navegar em " + tabela + "!", e );
			return;
		}
		if ( linhas.isEmpty() ) {
			return;
		}
		int novo;
		switch ( para ) {
			case PRIMEIRO: novo = 0; break;
			case ANTERIOR: novo = pos < 0 ? 0 : Math.max( 0, pos - 1 ); break;
			case PROXIMO: novo = pos < 0 ? 0 : Math.min( linhas.size() - 1, pos + 1 ); break;
			default: novo = linhas.size() - 1; break;
		}
		for ( int c = 0; c < k.size(); c++ ) {
			k.get( c ).setTexto( String.valueOf( linhas.get( novo )[ c ] ) );
		}
		carregaDados( false );
	}

	// ---- F2 search ---------------------------------------------------------------------------

	/** Lists the table's codes and descriptions; the one picked goes into the key fields and is loaded. */
	void pesquisa( JTextFieldPad campo ) {

		if ( con == null || tabela == null || status == LCS_INSERT || status == LCS_EDIT ) {
			return;
		}
		List<GuardaCampo> mostrados = new ArrayList<GuardaCampo>( chaves() );
		for ( GuardaCampo gc : campos ) {
			if ( !gc.ehChave() && gc.temColuna() && !gc.ehImagem() ) {
				mostrados.add( gc );
				break;
			}
		}
		if ( mostrados.isEmpty() ) {
			return;
		}
		Tabela tb = new Tabela();
		List<String> cols = new ArrayList<String>();
		for ( GuardaCampo gc : mostrados ) {
			cols.add( gc.nome );
			tb.adicColuna( gc.rotulo );
		}
		List<String> cond = new ArrayList<String>();
		List<Param> params = new ArrayList<Param>();
		condBase( cond, params );
		String ord = " ORDER BY " + mostrados.get( mostrados.size() - 1 ).nome;
		try ( PreparedStatement ps = prepara( "SELECT " + String.join( ", ", cols ) + " FROM " + tabela + where( cond ) + ord, params );
				ResultSet rs = ps.executeQuery() ) {
			while ( rs.next() ) {
				Object[] l = new Object[ mostrados.size() ];
				for ( int c = 0; c < l.length; c++ ) {
					l[ c ] = GuardaCampo.paraGrade( rs, c + 1, mostrados.get( c ) );
				}
				tb.adicLinha( l );
			}
			commit();
		}
		catch ( SQLException e ) {
			erro( "Erro ao pesquisar " + tabela + "!", e );
			return;
		}
		for ( int c = 0; c < mostrados.size(); c++ ) {
			tb.setTamColuna( c == mostrados.size() - 1 ? 330 : 90, c );
		}
		Window janela = SwingUtilities.getWindowAncestor( campo );
		JDialog dl = new JDialog( janela, "Pesquisa", java.awt.Dialog.ModalityType.APPLICATION_MODAL );
		JTextField txtBusca = new JTextField();
		final int[] escolhida = { -1 };
		Runnable escolhe = () -> {
			escolhida[ 0 ] = tb.getLinhaSel();
			dl.dispose();
		};
		txtBusca.addKeyListener( new KeyAdapter() {

			public void keyReleased( KeyEvent kevt ) {

				if ( kevt.getKeyCode() == KeyEvent.VK_ENTER ) {
					escolhe.run();
				}
				else {
					tb.setLinhaSel( tb.pesqLinha( mostrados.size() - 1, txtBusca.getText() ) );
				}
			}
		} );
		tb.addMouseListener( new MouseAdapter() {

			public void mouseClicked( MouseEvent mevt ) {

				if ( mevt.getClickCount() == 2 ) {
					escolhe.run();
				}
			}
		} );
		tb.addKeyListener( new KeyAdapter() {

			public void keyPressed( KeyEvent kevt ) {

				if ( kevt.getKeyCode() == KeyEvent.VK_ENTER ) {
					kevt.consume();
					escolhe.run();
				}
			}
		} );
		dl.getContentPane().add( txtBusca, BorderLayout.NORTH );
		dl.getContentPane().add( new JScrollPane( tb ), BorderLayout.CENTER );
		if ( boundsBusca != null ) {
			dl.setBounds( boundsBusca );
		}
		else {
			dl.setSize( 500, 400 );
			dl.setLocationRelativeTo( (Component) janela );
		}
		if ( tb.getNumLinhas() > 0 ) {
			tb.setLinhaSel( 0 );
		}
		dl.setVisible( true );
		if ( escolhida[ 0 ] >= 0 ) {
			for ( int c = 0; c < mostrados.size(); c++ ) {
				if ( mostrados.get( c ).ehChave() ) {
					Object v = tb.getValor( escolhida[ 0 ], c );
					mostrados.get( c ).setTexto( v == null ? null : v.toString() );
				}
			}
			carregaDados( false );
		}
	}
}
