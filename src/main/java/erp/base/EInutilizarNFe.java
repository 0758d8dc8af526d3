/*
 * Voids a range of fiscal document numbers and then records each voided number as a placeholder
 * sale. The user picks a fiscal document type and a series through two read-only lookups and types
 * a first and last number. After the form is validated and the user confirms, a background process
 * calls Inutilizar.inutiliza. Only if that succeeds does gerar insert one zero-valued VDVENDA row
 * for each number in the range that existeDoc does not already find. setConexao hands the
 * connection to both lookups, and state writes progress to a label that both the form and the
 * background task update.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.funcoes.FuncoesVendas;
import erp.nfe.FuncoesNFe400;
import erp.nfe.objetosV400.Inutilizar;
import erp.telas.Aplicativo;
import erp.telas.EFilho;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Types;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.SwingConstants;

import org.freedom.acao.Processo;
import org.freedom.bmps.Icone;
import org.freedom.componentes.GuardaCampo;
import org.freedom.componentes.JLabelPad;
import org.freedom.componentes.JPanelPad;
import org.freedom.componentes.JTextFieldFK;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;
import org.freedom.componentes.ProcessoSec;

/**
 * Form window; it is its own ActionListener and tells the Executar and Sair buttons apart by
 * comparing the event source.
 */
public class EInutilizarNFe extends EFilho implements ActionListener {

	private static final long serialVersionUID = 1L;

	/**
	 * First number of the range, inclusive. It is required, must not exceed txtDocFim, and gerar
	 * parses its text with Integer.parseInt.
	 */
	private JTextFieldPad txtDocIni = new JTextFieldPad( 4, 8, 0 );

	/**
	 * Last number of the range, inclusive. It may equal txtDocIni, which voids a single number.
	 */
	private JTextFieldPad txtDocFim = new JTextFieldPad( 4, 8, 0 );

	/**
	 * Key of lcDocFisc. Its text also filters lcSerie and is passed as the fiscal code to
	 * inutiliza, gerar and existeDoc; in gerar the value "65" selects a different movement type
	 * than any other code.
	 */
	private JTextFieldPad txtCodDocFisc = new JTextFieldPad( 0, 2, 0 );

	/**
	 * Filled from the DescDocFisc column when lcDocFisc finds the typed code.
	 */
	private JTextFieldFK txtDescDocFisc = new JTextFieldFK( 0, 50, 0 );

	/**
	 * Filled from ModDocFisc by the same lcDocFisc lookup.
	 */
	private JTextFieldPad txtModDocFisc = new JTextFieldPad( 0, 6, 0 );

	/**
	 * Key of lcSerie. The series text goes to both the void request and the generated sales rows.
	 */
	private JTextFieldPad txtCodSerie = new JTextFieldPad( 0, 4, 0 );

	private JTextFieldPad txtTipoVenda = new JTextFieldPad( 0, 1, 0 );

	/**
	 * Shows DocSerie of the selected series, next to the range so the user can compare it with the
	 * numbers they enter.
	 */
	private JTextFieldFK txtDocVenda = new JTextFieldFK( 4, 8, 0 );

	private JPanelPad pinDoc = new JPanelPad( 350, 100 );

	private JPanelPad pnRod = new JPanelPad( JPanelPad.TP_JPANEL, new BorderLayout() );

	/**
	 * Disabled while the background task runs and enabled again when the task ends, whatever its
	 * outcome.
	 */
	private JButton btExec = new JButton( "Executar", Icone.novo( "btExecuta.gif" ) );

	private JButton btSair = new JButton( "Sair", Icone.novo( "btSair.gif" ) );

	/**
	 * Blue progress line written only through state.
	 */
	private JLabelPad lbStatus = new JLabelPad();

	/**
	 * Read-only lookup over TABDOCFISC, keyed by txtCodDocFisc.
	 */
	private ListaCampos lcDocFisc = new ListaCampos( this );

	/**
	 * Read-only lookup over SERIE; its query also carries a condition on the current fiscal
	 * document code.
	 */
	private ListaCampos lcSerie = new ListaCampos( this, "SE" );

	public EInutilizarNFe() {

		super( false );
		setTitulo( "Inutilização numérica de NFe" );
		setAtribos( 50, 50, 335, 275 );

		lcDocFisc.setUsaME( false );
		// CodDocFisc is the key column; the description and model columns only fill their display
		// fields.
		lcDocFisc.add( new GuardaCampo( txtCodDocFisc, "CodDocFisc", "Cód.Doc.", ( byte ) 1, true ) );
		lcDocFisc.add( new GuardaCampo( txtDescDocFisc, "DescDocFisc", "Descrição do documento fiscal", ( byte ) -3, false ) );
		lcDocFisc.add( new GuardaCampo( txtModDocFisc, "ModDocFisc", "Modelo", ( byte ) -3, false ) );
		// Builds the lookup query on TABDOCFISC; setReadOnly below stops this list from being used
		// for edits.
		lcDocFisc.montaSql( false, "TABDOCFISC", "SG" );
		lcDocFisc.setQueryCommit( false );
		lcDocFisc.setReadOnly( true );
		// Binds the code field to the lookup, so a code typed there is searched in TABDOCFISC and
		// fills txtDescDocFisc and txtModDocFisc.
		txtCodDocFisc.setTabelaExterna( lcDocFisc );
		txtDescDocFisc.setListaCampos( lcDocFisc );

		lcSerie.add( new GuardaCampo( txtCodSerie, "Serie", "Série", ( byte ) 1, false ) );
		lcSerie.add( new GuardaCampo( txtDocVenda, "DocSerie", "Doc. atual", ( byte ) -3, false ) );
		// The #S placeholder takes the value of txtCodDocFisc, so only the series of the chosen
		// fiscal document are offered; fill the fiscal code before the series.
		lcSerie.setDinWhereAdic( "CODDOCFISC = #S", txtCodDocFisc );
		lcSerie.montaSql( false, "SERIE", "LF" );
		lcSerie.setQueryCommit( false );
		lcSerie.setReadOnly( true );
		// Entering a series code looks it up in lcSerie and fills txtDocVenda with that series'
		// DocSerie.
		txtCodSerie.setTabelaExterna( lcSerie );

		Container c = getContentPane();
		c.setLayout( new BorderLayout() );

		btSair.setPreferredSize( new Dimension( 100, 30 ) );
		pnRod.setPreferredSize( new Dimension( 350, 30 ) );
		// Only Sair sits in the footer; Executar is placed inside the form panel further down.
		pnRod.add( btSair, BorderLayout.EAST );
		c.add( pnRod, BorderLayout.SOUTH );
		c.add( pinDoc, BorderLayout.CENTER );

		btExec.setToolTipText( "Inutilizar numeração de documentos não emitidos" );

		// adic places each component at absolute coordinates (x, y, width, height) inside pinDoc.
		pinDoc.adic( new JLabelPad( "Cód.Doc.Fisc." ), 7, 0, 80, 20 );
		pinDoc.adic( txtCodDocFisc, 7, 20, 80, 20 );
		pinDoc.adic( new JLabelPad( "Cód.Série" ), 90, 0, 70, 20 );
		pinDoc.adic( txtCodSerie, 90, 20, 70, 20 );
		pinDoc.adic( new JLabelPad( "Último docto emitido" ), 163, 0, 210, 20 );
		pinDoc.adic( txtDocVenda, 163, 20, 120, 20 );

		JLabelPad lbLinha = new JLabelPad();
		// This empty label only draws an etched frame around the range fields.
		lbLinha.setBorder( BorderFactory.createEtchedBorder() );

		JLabelPad lbSequencia = new JLabelPad( "Sequência de documentos:", SwingConstants.CENTER );
		// The title spans y 50 to 70 and the frame begins at y 60, so the title is opaque to paint
		// over the frame's top edge where they overlap.
		lbSequencia.setOpaque( true );
		pinDoc.adic( lbSequencia, 17, 50, 180, 20 );
		pinDoc.adic( lbLinha, 7, 60, 300, 50 );
		pinDoc.adic( new JLabelPad( "De:" ), 13, 75, 30, 20 );
		pinDoc.adic( txtDocIni, 40, 75, 97, 20 );
		pinDoc.adic( new JLabelPad( "Até:" ), 152, 75, 37, 20 );
		pinDoc.adic( txtDocFim, 190, 75, 100, 20 );

		// Fields are also marked required, but actionPerformed runs its own emptiness checks
		// before it starts any work.
		txtCodSerie.setRequerido( true );
		txtDocIni.setRequerido( true );
		txtDocFim.setRequerido( true );
		pinDoc.adic( btExec, 7, 130, 120, 30 );

		lbStatus.setForeground( Color.BLUE );

		pinDoc.adic( lbStatus, 7, 180, 310, 20 );

		btSair.addActionListener( this );
		btExec.addActionListener( this );
		// Sets the initial idle text before any run.
		state( "Aguardando..." );
	}

	/**
	 * Sair closes the window. Executar validates the inputs, asks for confirmation, then runs the
	 * void and the row generation on a ProcessoSec so the dialog is not blocked.
	 */
	public void actionPerformed( ActionEvent evt ) {

		if ( evt.getSource() == btSair ) {
			dispose();
		}
		else if ( evt.getSource() == btExec ) {
			// Checks run in order: fiscal code, series, first number, last number, range order.
			// The first one that fails shows its error and returns, and nothing is started.
			if ( txtCodDocFisc.getVlrString().equals( "" ) ) {
				Funcoes.mensagemErro( this, "O Campo 'Cód.Doc.Fisc.' deve ser preenchido!'" );
				return;
			}
			if ( txtCodSerie.getVlrString().equals( "" ) ) {
				Funcoes.mensagemErro( this, "O Campo 'Cód.Série' deve ser preenchido!'" );
				return;
			}
			if ( txtDocIni.getVlrString().equals( "" ) ) {
				Funcoes.mensagemErro( this, "O Campo de documento inicial deve ser preenchido!'" );
				return;
			}
			if ( txtDocFim.getVlrString().equals( "" ) ) {
				Funcoes.mensagemErro( this, "O Campo de documento final deve ser preenchido!'" );
				return;
			}
			// Only first > last is refused, so 120 to 120 passes and voids one number, while 121
			// to 120 stops here.
			if ( txtDocIni.getVlrInteger() > txtDocFim.getVlrInteger() ) {
				Funcoes.mensagemErro( this, "O Campo de documento final deve conter um valor maior que o de documento inicial!" );
				return;
			}

			// Any answer other than YES, including closing the dialog, aborts before anything is
			// sent or written.
			if ( Funcoes.mensagemConfirma( null, "ATENÇÃO!!!\nEsta operação executará a inutilização numérica de documentos não utilizados.\n Deseja continuar?" ) != JOptionPane.YES_OPTION ) {
				return;
			}

			// The first Processo only repaints the status label; the second does the work shown
			// below.
			ProcessoSec pSec = new ProcessoSec( 100, new Processo() {
				public void run() {
					lbStatus.updateUI();
				}
			}, new Processo() {

				public void run() {

					boolean bRetorno = false;

					state( "Inutilizando Série: " + txtCodSerie.getVlrString() + " - seq.Doctos: " + txtDocIni.getVlrString() + " a "
							+ txtDocFim.getVlrString() );
					// Passes true so that, on rejection, the guidance dialog explaining the
					// rejection is shown to this user.
					bRetorno = Inutilizar( txtCodDocFisc.getVlrString(), txtCodSerie.getVlrString(), txtDocIni.getVlrString(), txtDocFim.getVlrString(), true );

					// Rows are generated only after a successful void, from trimmed field values
					// and the window's inherited con connection.
					if ( bRetorno ) {
						gerar( con, txtCodDocFisc.getVlrString().trim(), txtCodSerie.getVlrString().trim(), txtDocIni.getVlrString().trim(), txtDocFim.getVlrString().trim() );
						state( "Inutilização realizada com sucesso!" );
					}
					else {
						state( "Inutilização finalizada com erros!" );
					}

					// Runs on both paths; gerar catches its own exceptions, so the button is
					// re-enabled even when generation fails.
					btExec.setEnabled( true );

				}
			} );

			// Disabled before the process starts, so a second click cannot launch another run over
			// the same range.
			btExec.setEnabled( false );
			pSec.iniciar();
		}
	}

	/**
	 * Same as the five-argument form with bOrientar false, so a failure never opens the guidance
	 * dialog.
	 */
	public static boolean Inutilizar( String sCodDocFisc, String sSerie, String sDocIni, String sDocFin ) {

		return Inutilizar( sCodDocFisc, sSerie, sDocIni, sDocFin, false );
	}

	/**
	 * Sends one void request with a fixed reason text and returns whether inutiliza reported
	 * success. On failure it shows an error only when Aplicativo.NivelMensagens is above 1, and it
	 * opens DLOrientacaoRejeicao only when bOrientar is true. Exceptions are printed and the
	 * result stays false if inutiliza itself threw.
	 */
	public static boolean Inutilizar( String sCodDocFisc, String sSerie, String sDocIni, String sDocFin, boolean bOrientar ) {

		boolean bRetorno = false;
		String sMotivo = "SEQUENCIA NUMERICA NAO UTILIZADA";

		try {
			Inutilizar inutilizar = new Inutilizar();

			// Clears the rejection data held by FuncoesNFe400 before the new request, so the
			// guidance dialog opened on failure works from this attempt.
			FuncoesNFe400.limpaRejeicao();

			// The last argument is passed as true on every call made from here.
			bRetorno = inutilizar.inutiliza( sCodDocFisc, sSerie, sDocIni, sDocFin, sMotivo, true );

			if ( bRetorno == false ) {
				if ( Aplicativo.NivelMensagens > 1 )
					Funcoes.mensagemErro( null, "Não foi possível Inutilizar NFes!" );

				// The guidance dialog uses the application's main window and global connection,
				// not a connection passed in.
				if ( ( bRetorno == false ) & ( bOrientar ) ) {
					DLOrientacaoRejeicao.mostra( Aplicativo.telaPrincipal, Aplicativo.con, "a inutilização" );
				}
			}

		} catch ( Exception err ) {
			// Errors here are only printed; the caller sees them as a false result.
			err.printStackTrace();
		}

		return bRetorno;
	}

	/**
	 * Walks the inclusive range from sDocIni to sDocFin. Each number that existeDoc does not find
	 * gets a new CODVENDA and a VDVENDA row with zero amounts and fixed codes, which is then
	 * marked with alteraEmManut and bloqueioVenda. Any exception ends the loop at that number and
	 * is reported with the connection. Numbers already handled keep their rows in the database.
	 */
	public static void gerar( Connection con, String sCodDocFisc, String sSerie, String sDocIni, String sDocFin ) {

		StringBuilder sSQL0 = new StringBuilder();
		boolean bUsaPedSeq = false;

		try {

			Integer icodemp = Aplicativo.iCodEmp;
			// Filial key is looked up per table through ListaCampos.getMasterFilial, so different
			// tables may use different filial codes.
			Integer icodfilial = ListaCampos.getMasterFilial( "VDVENDA" );
			String stipovenda = "V";
			// Movement type comes from the fiscal code: "65" gives 604; "55", or any other code,
			// keeps the default 601.
			Integer icodtipomov = 601; // Para NF-e modelo 55
			if ( sCodDocFisc.equals( "55" ) ) {
				icodtipomov = 601;
			}
			else if ( sCodDocFisc.equals( "65" ) ) {
				icodtipomov = 604;
			}

			// The bounds are re-parsed on each pass, and both ends are included, so 100 to 102
			// handles 100, 101 and 102. Non-numeric text throws NumberFormatException, which the
			// outer catch reports.
			for ( int iDoc = Integer.parseInt( sDocIni ); iDoc <= Integer.parseInt( sDocFin ); iDoc++ ) {

				// Skipping numbers that already exist makes a rerun over the same range safe,
				// because the rows this method inserts match the same VDVENDA query on the next
				// run.
				if ( !existeDoc( con, iDoc, sCodDocFisc, sSerie ) ) {

					Integer icodvenda;

					if ( bUsaPedSeq ) {
						// sSQL0 is reused for every statement, so it is emptied before each new
						// query is appended.
						if ( !sSQL0.toString().equals( "" ) )
							sSQL0.replace( 0, sSQL0.length(), "" );
						sSQL0.append( "SELECT ISEQ FROM SPGERANUM( ?, ?, ? )" );
						PreparedStatement ps = con.prepareStatement( sSQL0.toString() );
						ps.setInt( 1, icodemp );
						ps.setInt( 2, icodfilial );
						ps.setString( 3, "VD" );
						ResultSet rs = ps.executeQuery();
						// No row from the generator ends the whole method, and the remaining
						// numbers are not processed.
						if ( !rs.next() )
							return;
						icodvenda = rs.getInt( 1 );
						rs.close();

					}
					else {
						if ( !sSQL0.toString().equals( "" ) )
							sSQL0.replace( 0, sSQL0.length(), "" );
						// Takes the highest sale code of this company, filial and sale type 'V';
						// the new row uses the next value.
						sSQL0.append( "SELECT MAX(CODVENDA)" );
						sSQL0.append( "FROM VDVENDA " );
						sSQL0.append( "WHERE CODEMP = ? " );
						sSQL0.append( "AND CODFILIAL = ? " );
						sSQL0.append( "AND TIPOVENDA = ? " );

						PreparedStatement ps = con.prepareStatement( sSQL0.toString() );
						ps.setInt( 1, Aplicativo.iCodEmp );
						ps.setInt( 2, ListaCampos.getMasterFilial( "VDVENDA" ) );
						ps.setString( 3, stipovenda );
						ResultSet rs = ps.executeQuery();
						// An aggregate query always returns one row, so this exit does not fire
						// for an empty table; the null check below handles that case.
						if ( !rs.next() )
							return;
						// Sem vendas cadastradas, começa pelo código 1
						icodvenda = rs.getString( 1 ) == null ? 1 : rs.getInt( 1 ) + 1;
						rs.close();
					}

					Integer icodemptm = Aplicativo.iCodEmp;
					Integer icodfilialtm = ListaCampos.getMasterFilial( "EQTIPOMOV" );
					Integer icodempcx = Aplicativo.iCodEmp;
					Integer icodfilialcx = ListaCampos.getMasterFilial( "PVCAIXA" );
					// Cash register, salesperson, customer and payment plan are all fixed to code
					// 1 for every generated row.
					Integer icodcaixa = 1;
					Integer icodempse = Aplicativo.iCodEmp;
					Integer icodfilialse = ListaCampos.getMasterFilial( "LFSERIE" );
					String scoddocfisc = sCodDocFisc;
					String sserie = sSerie;
					// The sale's document number is the voided number itself; that is the value
					// existeDoc looks for on later runs.
					Integer idocvenda = iDoc;
					// Emission and exit dates are both today's date, taken from the system clock.
					Date ddtemitvenda = new Date( System.currentTimeMillis() );
					Date ddtsaidavenda = new Date( System.currentTimeMillis() );
					String scodsitdoc = "05";
					Integer icodempvd = Aplicativo.iCodEmp;
					Integer icodfilialvd = ListaCampos.getMasterFilial( "VDVENDEDOR" );
					Integer icodvend = 1;
					Integer icodempcl = Aplicativo.iCodEmp;
					Integer icodfilialcl = ListaCampos.getMasterFilial( "VDCLIENTE" );
					Integer icodcli = 1;
					Integer icodemppg = Aplicativo.iCodEmp;
					Integer icodfilialpg = ListaCampos.getMasterFilial( "FNPLANOPAG" );
					Integer icodplanopag = 1;
					// Each BigDecimal built from 0.00f is zero; every amount column of the
					// generated row is zero or NULL.
					BigDecimal bvlrprodvenda = new BigDecimal( 0.00f );
					BigDecimal bpercdescvenda = new BigDecimal( 0.00f );
					BigDecimal bvlrdescvenda = new BigDecimal( 0.00f );
					BigDecimal bvlrdescitvenda = new BigDecimal( 0.00f );
					BigDecimal bvlrvenda = new BigDecimal( 0.00f );
					BigDecimal bvlrbaseicmsvenda = new BigDecimal( 0.00f );
					BigDecimal bvlricmsvenda = new BigDecimal( 0.00f );
					String scalcicmsvenda = null;
					String simpicmsvenda = null;
					BigDecimal bvlrisentasvenda = new BigDecimal( 0.00f );
					BigDecimal bvlroutrasvenda = new BigDecimal( 0.00f );
					BigDecimal bvlrbaseipivenda = new BigDecimal( 0.00f );
					BigDecimal bvlrliqvenda = new BigDecimal( 0.00f );
					BigDecimal bperccomisvenda = new BigDecimal( 0.00f );
					BigDecimal bvlrcomisvenda = new BigDecimal( 0.00f );
					String sstatusvenda = "V1";
					// Variables left null are written as SQL NULL by the binding pattern below.
					BigDecimal bvlrfretevenda = null;
					BigDecimal bvlradicvenda = null;
					BigDecimal bvlripivenda = null;
					String scalcipivenda = null;
					String simpipivenda = null;
					String sobsvenda = null;
					Integer icodempbo = null;
					Integer icodfilialbo = null;
					String scodbanco = null;
					Integer icodemptc = null;
					Integer icodfilialtc = null;
					Integer icodtipocob = null;
					BigDecimal bvlrbaseissvenda = null;
					BigDecimal bvlrissvenda = null;
					String scalcissvenda = null;
					String simpiissvenda = null;
					String simpnotavenda = null;
					String sflag = null;
					String scodclascomis = null;
					BigDecimal bvlrpisvenda = null;
					String scalcpisvenda = null;
					String simppisvenda = null;
					BigDecimal bvlrcofinsvenda = null;
					String scalccofinsvenda = null;
					String simpcofinsvenda = null;
					BigDecimal bvlrirvenda = null;
					String scalcirvenda = null;
					String simpirvenda = null;
					BigDecimal bvlrcsocialvenda = null;
					String scalccsocialvenda = null;
					String simpcsocialvenda = null;
					BigDecimal bpercmcomisvenda = null;
					String spedclivenda = null;
					BigDecimal bvlricmsstvenda = null;
					BigDecimal bvlrbaseicmsstvenda = null;
					Date ddtins = null;
					Date ddtalt = null;
					String sidusuins = null;
					String sidusualt = null;
					Time thins = null;
					Time thalt = null;
					BigDecimal bvlricmssimples = null;
					BigDecimal bpercicmssimples = null;
					Integer icodempcm = null;
					Integer icodfilialcm = null;
					Integer icodclcomis = null;
					Integer icodempcb = null;
					Integer icodfilialcb = null;
					String scodcartcob = null;
					spedclivenda = null;
					String sclassifvenda = null;
					Integer icodcarga = null;
					BigDecimal bprcbasevenda = null;
					String senviopalm = null;
					// STATUSNFE, EMMANUT, CODSITDOC and STATUSVENDA take fixed values for every
					// generated row.
					String sstatusnfe = "L";
					String semmanut = "S";

					if ( !sSQL0.toString().equals( "" ) )
						sSQL0.replace( 0, sSQL0.length(), "" );

					// The column list names 96 columns. The placeholder lines below mirror the
					// column lines one to one (8, 11, 9, 8, 7, 9, 9, 9, 8, 9, 9), and the bindings
					// follow the same order, so a column added here needs a placeholder and a
					// binding at the same position.
					sSQL0.append( "INSERT INTO VDVENDA ( CODEMP, CODFILIAL, TIPOVENDA, CODVENDA, CODEMPVD, CODFILIALVD, CODVEND, CODEMPCL, " );
					sSQL0.append( "CODFILIALCL, CODCLI, CODEMPPG, CODFILIALPG, CODPLANOPAG, CODEMPSE, CODFILIALSE, CODDOCFISC, SERIE, CODEMPTM, CODFILIALTM, " );
					sSQL0.append( "CODTIPOMOV, CODEMPCX, CODFILIALCX, CODCAIXA, DOCVENDA, DTSAIDAVENDA, DTEMITVENDA, VLRPRODVENDA, PERCDESCVENDA, " );
					sSQL0.append( "VLRDESCVENDA, VLRDESCITVENDA, VLRVENDA, VLRBASEICMSVENDA, VLRICMSVENDA, CALCICMSVENDA, IMPICMSVENDA, VLRISENTASVENDA, " );
					sSQL0.append( "VLROUTRASVENDA, VLRBASEIPIVENDA, VLRLIQVENDA, PERCCOMISVENDA, VLRCOMISVENDA, STATUSVENDA, VLRFRETEVENDA, " );
					sSQL0.append( "VLRADICVENDA, VLRIPIVENDA, CALCIPIVENDA, IMPIPIVENDA, OBSVENDA, CODEMPBO, CODFILIALBO, CODBANCO, CODEMPTC, " );
					sSQL0.append( "CODFILIALTC, CODTIPOCOB, VLRBASEISSVENDA, VLRISSVENDA, CALCISSVENDA, IMPIISSVENDA, IMPNOTAVENDA, FLAG, CODCLASCOMIS," );
					sSQL0.append( "VLRPISVENDA, CALCPISVENDA, IMPPISVENDA, VLRCOFINSVENDA, CALCCOFINSVENDA, IMPCOFINSVENDA, VLRIRVENDA, CALCIRVENDA, IMPIRVENDA," );
					sSQL0.append( "VLRCSOCIALVENDA, CALCCSOCIALVENDA, IMPCSOCIALVENDA, PERCMCOMISVENDA, CODEMPCM, CODFILIALCM, CODCLCOMIS, CODEMPCB, " );
					sSQL0.append( "CODFILIALCB, CODCARTCOB, PEDCLIVENDA, VLRICMSSTVENDA, VLRBASEICMSSTVENDA, DTINS, IDUSUINS, DTALT, IDUSUALT, " );
					sSQL0.append( "EMMANUT, VLRICMSSIMPLES, PERCICMSSIMPLES, CLASSIFVENDA, CODCARGA, PRCBASEVENDA, ENVIOPALM, CODSITDOC, STATUSNFE ) " );
					sSQL0.append( "VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, " );
					sSQL0.append( "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, " );
					sSQL0.append( "?, ?, ?, ?, ?, ?, ?, ?, ?, " );
					sSQL0.append( "?, ?, ?, ?, ?, ?, ?, ?, " );
					sSQL0.append( "?, ?, ?, ?, ?, ?, ?, " );
					sSQL0.append( "?, ?, ?, ?, ?, ?, ?, ?, ?, " );
					sSQL0.append( "?, ?, ?, ?, ?, ?, ?, ?, ?, " );
					sSQL0.append( "?, ?, ?, ?, ?, ?, ?, ?, ?, " );
					sSQL0.append( "?, ?, ?, ?, ?, ?, ?, ?, " );
					sSQL0.append( "?, ?, ?, ?, ?, ?, ?, ?, ?, " );
					sSQL0.append( "?, ?, ?, ?, ?, ?, ?, ?, ? ) " );

					// A new statement is prepared for each generated row, since sSQL0 was rebuilt
					// for it.
					PreparedStatement psGravVen = con.prepareStatement( sSQL0.toString() );

					// ind is the 1-based JDBC parameter index. It advances after every binding, so
					// the nth binding fills the nth column listed above.
					int ind = 1;

					// Each value follows the same pattern: a typed setter when present, otherwise
					// setNull with a matching java.sql.Types code, so ind advances exactly once
					// per column either way.
					if ( icodemp != null ) {
						psGravVen.setInt( ind++, icodemp );
					}
					else {
						psGravVen.setNull( ind++, Types.INTEGER );
					}
					if ( icodfilial != null ) {
						psGravVen.setInt( ind++, icodfilial );
					}
					else {
						psGravVen.setNull( ind++, Types.INTEGER );
					}
					if ( stipovenda != null ) {
						psGravVen.setString( ind++, stipovenda );
					}
					else {
						psGravVen.setNull( ind++, Types.CHAR );
					}
					if ( icodvenda != null ) {
						psGravVen.setInt( ind++, icodvenda );
					}
					else {
						psGravVen.setNull( ind++, Types.INTEGER );
					}
					if ( icodempvd != null ) {
						psGravVen.setInt( ind++, icodempvd );
					}
					else {
						psGravVen.setNull( ind++, Types.INTEGER );
					}
					if ( icodfilialvd != null ) {
						psGravVen.setInt( ind++, icodfilialvd );
					}
					else {
						psGravVen.setNull( ind++, Types.INTEGER );
					}
					if ( icodvend != null ) {
						psGravVen.setInt( ind++, icodvend );
					}
					else {
						psGravVen.setNull( ind++, Types.INTEGER );
					}
					if ( icodempcl != null ) {
						psGravVen.setInt( ind++, icodempcl );
					}
					else {
						psGravVen.setNull( ind++, Types.INTEGER );
					}
					if ( icodfilialcl != null ) {
						psGravVen.setInt( ind++, icodfilialcl );
					}
					else {
						psGravVen.setNull( ind++, Types.INTEGER );
					}
					if ( icodcli != null ) {
						psGravVen.setInt( ind++, icodcli );
					}
					else {
						psGravVen.setNull( ind++, Types.INTEGER );
					}
					if ( icodemppg != null ) {
						psGravVen.setInt( ind++, icodemppg );
					}
					else {
						psGravVen.setNull( ind++, Types.INTEGER );
					}
					if ( icodfilialpg != null ) {
						psGravVen.setInt( ind++, icodfilialpg );
					}
					else {
						psGravVen.setNull( ind++, Types.INTEGER );
					}
					if ( icodplanopag != null ) {
						psGravVen.setInt( ind++, icodplanopag );
					}
					else {
						psGravVen.setNull( ind++, Types.INTEGER );
					}
					if ( icodempse != null ) {
						psGravVen.setInt( ind++, icodempse );
					}
					else {
						psGravVen.setNull( ind++, Types.INTEGER );
					}
					if ( icodfilialse != null ) {
						psGravVen.setInt( ind++, icodfilialse );
					}
					else {
						psGravVen.setNull( ind++, Types.INTEGER );
					}
					if ( scoddocfisc != null ) {
						psGravVen.setString( ind++, scoddocfisc );
					}
					else {
						psGravVen.setNull( ind++, Types.CHAR );
					}
					if ( sserie != null ) {
						psGravVen.setString( ind++, sserie );
					}
					else {
						psGravVen.setNull( ind++, Types.CHAR );
					}
					if ( icodemptm != null ) {
						psGravVen.setInt( ind++, icodemptm );
					}
					else {
						psGravVen.setNull( ind++, Types.INTEGER );
					}
					if ( icodfilialtm != null ) {
						psGravVen.setInt( ind++, icodfilialtm );
					}
					else {
						psGravVen.setNull( ind++, Types.INTEGER );
					}
					if ( icodtipomov != null ) {
						psGravVen.setInt( ind++, icodtipomov );
					}
					else {
						psGravVen.setNull( ind++, Types.INTEGER );
					}
					if ( icodempcx != null ) {
						psGravVen.setInt( ind++, icodempcx );
					}
					else {
						psGravVen.setNull( ind++, Types.INTEGER );
					}
					if ( icodfilialcx != null ) {
						psGravVen.setInt( ind++, icodfilialcx );
					}
					else {
						psGravVen.setNull( ind++, Types.INTEGER );
					}
					if ( icodcaixa != null ) {
						psGravVen.setInt( ind++, icodcaixa );
					}
					else {
						psGravVen.setNull( ind++, Types.INTEGER );
					}
					if ( idocvenda != null ) {
						psGravVen.setInt( ind++, idocvenda );
					}
					else {
						psGravVen.setNull( ind++, Types.INTEGER );
					}
					// The column list has DTSAIDAVENDA before DTEMITVENDA, so the exit date is
					// bound first.
					if ( ddtsaidavenda != null ) {
						psGravVen.setDate( ind++, ddtsaidavenda );
					}
					else {
						psGravVen.setNull( ind++, Types.DATE );
					}
					if ( ddtemitvenda != null ) {
						psGravVen.setDate( ind++, ddtemitvenda );
					}
					else {
						psGravVen.setNull( ind++, Types.DATE );
					}
					if ( bvlrprodvenda != null ) {
						psGravVen.setBigDecimal( ind++, bvlrprodvenda );
					}
					else {
						psGravVen.setNull( ind++, Types.DECIMAL );
					}
					if ( bpercdescvenda != null ) {
						psGravVen.setBigDecimal( ind++, bpercdescvenda );
					}
					else {
						psGravVen.setNull( ind++, Types.DECIMAL );
					}
					if ( bvlrdescvenda != null ) {
						psGravVen.setBigDecimal( ind++, bvlrdescvenda );
					}
					else {
						psGravVen.setNull( ind++, Types.DECIMAL );
					}
					if ( bvlrdescitvenda != null ) {
						psGravVen.setBigDecimal( ind++, bvlrdescitvenda );
					}
					else {
						psGravVen.setNull( ind++, Types.DECIMAL );
					}
					if ( bvlrvenda != null ) {
						psGravVen.setBigDecimal( ind++, bvlrvenda );
					}
					else {
						psGravVen.setNull( ind++, Types.DECIMAL );
					}
					if ( bvlrbaseicmsvenda != null ) {
						psGravVen.setBigDecimal( ind++, bvlrbaseicmsvenda );
					}
					else {
						psGravVen.setNull( ind++, Types.DECIMAL );
					}
					if ( bvlricmsvenda != null ) {
						psGravVen.setBigDecimal( ind++, bvlricmsvenda );
					}
					else {
						psGravVen.setNull( ind++, Types.DECIMAL );
					}
					if ( scalcicmsvenda != null ) {
						psGravVen.setString( ind++, scalcicmsvenda );
					}
					else {
						psGravVen.setNull( ind++, Types.CHAR );
					}
					if ( simpicmsvenda != null ) {
						psGravVen.setString( ind++, simpicmsvenda );
					}
					else {
						psGravVen.setNull( ind++, Types.CHAR );
					}
					if ( bvlrisentasvenda != null ) {
						psGravVen.setBigDecimal( ind++, bvlrisentasvenda );
					}
					else {
						psGravVen.setNull( ind++, Types.DECIMAL );
					}
					if ( bvlroutrasvenda != null ) {
						psGravVen.setBigDecimal( ind++, bvlroutrasvenda );
					}
					else {
						psGravVen.setNull( ind++, Types.DECIMAL );
					}
					if ( bvlrbaseipivenda != null ) {
						psGravVen.setBigDecimal( ind++, bvlrbaseipivenda );
					}
					else {
						psGravVen.setNull( ind++, Types.DECIMAL );
					}
					if ( bvlrliqvenda != null ) {
						psGravVen.setBigDecimal( ind++, bvlrliqvenda );
					}
					else {
						psGravVen.setNull( ind++, Types.DECIMAL );
					}
					if ( bperccomisvenda != null ) {
						psGravVen.setBigDecimal( ind++, bperccomisvenda );
					}
					else {
						psGravVen.setNull( ind++, Types.DECIMAL );
					}
					if ( bvlrcomisvenda != null ) {
						psGravVen.setBigDecimal( ind++, bvlrcomisvenda );
					}
					else {
						psGravVen.setNull( ind++, Types.DECIMAL );
					}
					if ( sstatusvenda != null ) {
						psGravVen.setString( ind++, sstatusvenda );
					}
					else {
						psGravVen.setNull( ind++, Types.CHAR );
					}
					if ( bvlrfretevenda != null ) {
						psGravVen.setBigDecimal( ind++, bvlrfretevenda );
					}
					else {
						psGravVen.setNull( ind++, Types.DECIMAL );
					}
					if ( bvlradicvenda != null ) {
						psGravVen.setBigDecimal( ind++, bvlradicvenda );
					}
					else {
						psGravVen.setNull( ind++, Types.DECIMAL );
					}
					if ( bvlripivenda != null ) {
						psGravVen.setBigDecimal( ind++, bvlripivenda );
					}
					else {
						psGravVen.setNull( ind++, Types.DECIMAL );
					}
					if ( scalcipivenda != null ) {
						psGravVen.setString( ind++, scalcipivenda );
					}
					else {
						psGravVen.setNull( ind++, Types.CHAR );
					}
					if ( simpipivenda != null ) {
						psGravVen.setString( ind++, simpipivenda );
					}
					else {
						psGravVen.setNull( ind++, Types.CHAR );
					}
					if ( sobsvenda != null ) {
						psGravVen.setString( ind++, sobsvenda );
					}
					else {
						psGravVen.setNull( ind++, Types.CHAR );
					}
					if ( icodempbo != null ) {
						psGravVen.setInt( ind++, icodempbo );
					}
					else {
						psGravVen.setNull( ind++, Types.INTEGER );
					}
					if ( icodfilialbo != null ) {
						psGravVen.setInt( ind++, icodfilialbo );
					}
					else {
						psGravVen.setNull( ind++, Types.INTEGER );
					}
					if ( scodbanco != null ) {
						psGravVen.setString( ind++, scodbanco );
					}
					else {
						psGravVen.setNull( ind++, Types.CHAR );
					}
					if ( icodemptc != null ) {
						psGravVen.setInt( ind++, icodemptc );
					}
					else {
						psGravVen.setNull( ind++, Types.INTEGER );
					}
					if ( icodfilialtc != null ) {
						psGravVen.setInt( ind++, icodfilialtc );
					}
					else {
						psGravVen.setNull( ind++, Types.INTEGER );
					}
					if ( icodtipocob != null ) {
						psGravVen.setInt( ind++, icodtipocob );
					}
					else {
						psGravVen.setNull( ind++, Types.INTEGER );
					}
					if ( bvlrbaseissvenda != null ) {
						psGravVen.setBigDecimal( ind++, bvlrbaseissvenda );
					}
					else {
						psGravVen.setNull( ind++, Types.DECIMAL );
					}
					if ( bvlrissvenda != null ) {
						psGravVen.setBigDecimal( ind++, bvlrissvenda );
					}
					else {
						psGravVen.setNull( ind++, Types.DECIMAL );
					}
					if ( scalcissvenda != null ) {
						psGravVen.setString( ind++, scalcissvenda );
					}
					else {
						psGravVen.setNull( ind++, Types.CHAR );
					}
					if ( simpiissvenda != null ) {
						psGravVen.setString( ind++, simpiissvenda );
					}
					else {
						psGravVen.setNull( ind++, Types.CHAR );
					}
					if ( simpnotavenda != null ) {
						psGravVen.setString( ind++, simpnotavenda );
					}
					else {
						psGravVen.setNull( ind++, Types.CHAR );
					}
					if ( sflag != null ) {
						psGravVen.setString( ind++, sflag );
					}
					else {
						psGravVen.setNull( ind++, Types.CHAR );
					}
					if ( scodclascomis != null ) {
						psGravVen.setString( ind++, scodclascomis );
					}
					else {
						psGravVen.setNull( ind++, Types.CHAR );
					}
					if ( bvlrpisvenda != null ) {
						psGravVen.setBigDecimal( ind++, bvlrpisvenda );
					}
					else {
						psGravVen.setNull( ind++, Types.DECIMAL );
					}
					if ( scalcpisvenda != null ) {
						psGravVen.setString( ind++, scalcpisvenda );
					}
					else {
						psGravVen.setNull( ind++, Types.CHAR );
					}
					if ( simppisvenda != null ) {
						psGravVen.setString( ind++, simppisvenda );
					}
					else {
						psGravVen.setNull( ind++, Types.CHAR );
					}
					if ( bvlrcofinsvenda != null ) {
						psGravVen.setBigDecimal( ind++, bvlrcofinsvenda );
					}
					else {
						psGravVen.setNull( ind++, Types.DECIMAL );
					}
					if ( scalccofinsvenda != null ) {
						psGravVen.setString( ind++, scalccofinsvenda );
					}
					else {
						psGravVen.setNull( ind++, Types.CHAR );
					}
					if ( simpcofinsvenda != null ) {
						psGravVen.setString( ind++, simpcofinsvenda );
					}
					else {
						psGravVen.setNull( ind++, Types.CHAR );
					}
					if ( bvlrirvenda != null ) {
						psGravVen.setBigDecimal( ind++, bvlrirvenda );
					}
					else {
						psGravVen.setNull( ind++, Types.DECIMAL );
					}
					if ( scalcirvenda != null ) {
						psGravVen.setString( ind++, scalcirvenda );
					}
					else {
						psGravVen.setNull( ind++, Types.CHAR );
					}
					if ( simpirvenda != null ) {
						psGravVen.setString( ind++, simpirvenda );
					}
					else {
						psGravVen.setNull( ind++, Types.CHAR );
					}
					if ( bvlrcsocialvenda != null ) {
						psGravVen.setBigDecimal( ind++, bvlrcsocialvenda );
					}
					else {
						psGravVen.setNull( ind++, Types.DECIMAL );
					}
					if ( scalccsocialvenda != null ) {
						psGravVen.setString( ind++, scalccsocialvenda );
					}
					else {
						psGravVen.setNull( ind++, Types.CHAR );
					}
					if ( simpcsocialvenda != null ) {
						psGravVen.setString( ind++, simpcsocialvenda );
					}
					else {
						psGravVen.setNull( ind++, Types.CHAR );
					}
					if ( bpercmcomisvenda != null ) {
						psGravVen.setBigDecimal( ind++, bpercmcomisvenda );
					}
					else {
						psGravVen.setNull( ind++, Types.DECIMAL );
					}
					if ( icodempcm != null ) {
						psGravVen.setInt( ind++, icodempcm );
					}
					else {
						psGravVen.setNull( ind++, Types.INTEGER );
					}
					if ( icodfilialcm != null ) {
						psGravVen.setInt( ind++, icodfilialcm );
					}
					else {
						psGravVen.setNull( ind++, Types.INTEGER );
					}
					if ( icodclcomis != null ) {
						psGravVen.setInt( ind++, icodclcomis );
					}
					else {
						psGravVen.setNull( ind++, Types.INTEGER );
					}
					if ( icodempcb != null ) {
						psGravVen.setInt( ind++, icodempcb );
					}
					else {
						psGravVen.setNull( ind++, Types.INTEGER );
					}
					if ( icodfilialcb != null ) {
						psGravVen.setInt( ind++, icodfilialcb );
					}
					else {
						psGravVen.setNull( ind++, Types.INTEGER );
					}
					if ( scodcartcob != null ) {
						psGravVen.setString( ind++, scodcartcob );
					}
					else {
						psGravVen.setNull( ind++, Types.CHAR );
					}
					if ( spedclivenda != null ) {
						psGravVen.setString( ind++, spedclivenda );
					}
					else {
						psGravVen.setNull( ind++, Types.CHAR );
					}
					if ( bvlricmsstvenda != null ) {
						psGravVen.setBigDecimal( ind++, bvlricmsstvenda );
					}
					else {
						psGravVen.setNull( ind++, Types.DECIMAL );
					}
					if ( bvlrbaseicmsstvenda != null ) {
						psGravVen.setBigDecimal( ind++, bvlrbaseicmsstvenda );
					}
					else {
						psGravVen.setNull( ind++, Types.DECIMAL );
					}
					if ( ddtins != null ) {
						psGravVen.setDate( ind++, ddtins );
					}
					else {
						psGravVen.setNull( ind++, Types.DATE );
					}
					if ( sidusuins != null ) {
						psGravVen.setString( ind++, sidusuins );
					}
					else {
						psGravVen.setNull( ind++, Types.CHAR );
					}
					if ( ddtalt != null ) {
						psGravVen.setDate( ind++, ddtalt );
					}
					else {
						psGravVen.setNull( ind++, Types.DATE );
					}
					if ( sidusualt != null ) {
						psGravVen.setString( ind++, sidusualt );
					}
					else {
						psGravVen.setNull( ind++, Types.CHAR );
					}
					// EMMANUT is inserted as "S" and switched to "N" by alteraEmManut right after
					// the insert.
					if ( semmanut != null ) {
						psGravVen.setString( ind++, semmanut );
					}
					else {
						psGravVen.setNull( ind++, Types.CHAR );
					}
					if ( bvlricmssimples != null ) {
						psGravVen.setBigDecimal( ind++, bvlricmssimples );
					}
					else {
						psGravVen.setNull( ind++, Types.DECIMAL );
					}
					if ( bpercicmssimples != null ) {
						psGravVen.setBigDecimal( ind++, bpercicmssimples );
					}
					else {
						psGravVen.setNull( ind++, Types.DECIMAL );
					}
					if ( sclassifvenda != null ) {
						psGravVen.setString( ind++, sclassifvenda );
					}
					else {
						psGravVen.setNull( ind++, Types.CHAR );
					}
					if ( icodcarga != null ) {
						psGravVen.setInt( ind++, icodcarga );
					}
					else {
						psGravVen.setNull( ind++, Types.INTEGER );
					}
					if ( bprcbasevenda != null ) {
						psGravVen.setBigDecimal( ind++, bprcbasevenda );
					}
					else {
						psGravVen.setNull( ind++, Types.DECIMAL );
					}
					if ( senviopalm != null ) {
						psGravVen.setString( ind++, senviopalm );
					}
					else {
						psGravVen.setNull( ind++, Types.CHAR );
					}
					if ( scodsitdoc != null ) {
						psGravVen.setString( ind++, scodsitdoc );
					}
					else {
						psGravVen.setNull( ind++, Types.CHAR );
					}
					// STATUSNFE is the last of the 96 parameters; ind reaches 97 after this
					// binding.
					if ( sstatusnfe != null ) {
						psGravVen.setString( ind++, sstatusnfe );
					}
					else {
						psGravVen.setNull( ind++, Types.CHAR );
					}

					// Inserts the placeholder row for this one number.
					psGravVen.execute();

					// Both calls take the newly assigned icodvenda, so they must follow the insert
					// that creates the row.
					FuncoesVendas.alteraEmManut( con, "V", icodvenda, "N" );

					FuncoesVendas.bloqueioVenda( con, "S", icodvenda );

				}

			}
		} catch ( SQLException err ) {
			// SQL errors are shown with the connection and the exception passed along to
			// mensagemErro; the loop does not resume.
			Funcoes.mensagemErro( null, "Erro ao gerar documentos não emitidos!\n" + err.toString(), true, con, err );
			err.printStackTrace();
		} catch ( Exception err ) {
			Funcoes.mensagemErro( null, "Erro ao gerar documentos não emitidos!\n" + err.toString(), true, con, err );
			err.printStackTrace();
		}
	}

	/**
	 * Returns true when the number is already used, either as a sale of type 'V' with the same
	 * fiscal code, series and number, or as a CPCOMPRA purchase with the same series and number
	 * and INDEMITCOMPRA = 0. The purchase query does not filter by fiscal code. On an error it
	 * reports it and returns false, so gerar treats the number as free.
	 */
	public static boolean existeDoc( Connection con, int iDoc, String sCodDocFisc, String sSerie ) {

		PreparedStatement ps = null;
		ResultSet rs = null;
		StringBuffer sSQL = new StringBuffer();
		int iparam = 1;
		boolean bRetorno = false;

		try {

			sSQL.delete( 0, sSQL.length() );
			// Filters on company, the VDVENDA filial, sale type 'V', fiscal code, series and
			// document number.
			sSQL.append( "SELECT V.DOCVENDA FROM VDVENDA V " );
			sSQL.append( "WHERE V.CODEMP=? AND V.CODFILIAL=? " );
			sSQL.append( "AND V.TIPOVENDA=? AND V.CODDOCFISC=? AND V.SERIE=? AND V.DOCVENDA=? " );

			ps = con.prepareStatement( sSQL.toString() );
			ps.setInt( iparam++, Aplicativo.iCodEmp );
			ps.setInt( iparam++, ListaCampos.getMasterFilial( "VDVENDA" ) );
			ps.setString( iparam++, "V" );
			ps.setString( iparam++, sCodDocFisc );
			ps.setString( iparam++, sSerie );
			ps.setInt( iparam++, iDoc );

			rs = ps.executeQuery();

			if ( rs.next() ) {
				bRetorno = true;
			}

			// The purchase table is queried only when no matching sale was found.
			if ( !bRetorno ) {
				sSQL.delete( 0, sSQL.length() );
				sSQL.append( "SELECT C.DOCCOMPRA " );
				sSQL.append( "FROM CPCOMPRA C " );
				sSQL.append( "WHERE C.CODEMP=? " );
				sSQL.append( "AND C.CODFILIAL=? " );
				sSQL.append( "AND C.SERIE=? " );
				sSQL.append( "AND C.DOCCOMPRA=? " );
				sSQL.append( "AND C.INDEMITCOMPRA=?" );

				// The index is reset because the second query binds its own five parameters
				// starting at 1.
				iparam = 1;
				ps = con.prepareStatement( sSQL.toString() );
				ps.setInt( iparam++, Aplicativo.iCodEmp );
				ps.setInt( iparam++, ListaCampos.getMasterFilial( "CPCOMPRA" ) );
				ps.setString( iparam++, sSerie );
				ps.setInt( iparam++, iDoc );
				// INDEMITCOMPRA is compared with 0, so only purchases with that flag value count
				// as using the number.
				ps.setInt( iparam++, 0 );

				rs = ps.executeQuery();

				if ( rs.next() ) {
					bRetorno = true;
				}
			}

			// When the connection is not in auto-commit mode, the read transaction is committed
			// before returning.
			if ( !con.getAutoCommit() ) {
				con.commit();
			}
		} catch ( SQLException err ) {
			Funcoes.mensagemErro( null, "Erro consulta tabela de Vendas/Compras!\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
		} catch ( Exception err ) {
			err.printStackTrace();
		} finally {
			// Only the local references are cleared, and the JVM is then asked to run garbage
			// collection.
			ps = null;
			rs = null;
			sSQL = null;
			System.gc();
		}
		return bRetorno;
	}

	/**
	 * Replaces the status text; it is called by the constructor and by the background Processo.
	 */
	public void state( String sStatus ) {

		lbStatus.setText( sStatus );
	}

	/**
	 * Passes the connection on to both lookups, so they can only query after this call.
	 */
	public void setConexao( Connection cn ) {

		super.setConexao( cn );
		lcDocFisc.setConexao( cn );
		lcSerie.setConexao( cn );
	}
}
