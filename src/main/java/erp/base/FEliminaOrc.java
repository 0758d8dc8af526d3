/*
 * Deletes the VDORCAMENTO rows whose DTORC falls in the period typed on the screen, together with
 * their rows in VDVENDAORC and VDITORCAMENTO. The deletion can be narrowed to one CodOrc and one
 * CodVend. The constructor builds the form, sets the period to the past month and sets up two
 * read-only lookups, lcOrc and lcVend, which get their connection in setConexao. Child rows are
 * removed for each matching code first, then the header rows with the same filter.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.EFilho;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingConstants;

import org.freedom.acao.CarregaEvent;
import org.freedom.acao.CarregaListener;
import org.freedom.bmps.Icone;
import org.freedom.componentes.GuardaCampo;
import org.freedom.componentes.JLabelPad;
import org.freedom.componentes.JPanelPad;
import org.freedom.componentes.JTextFieldFK;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;

public class FEliminaOrc extends EFilho implements ActionListener, CarregaListener {

	private static final long serialVersionUID = 1L;

	private JPanelPad pinCli = new JPanelPad( 350, 100 );

	private JPanelPad pnRod = new JPanelPad( JPanelPad.TP_JPANEL, new BorderLayout() );

	/**
	 * Static, like the filter fields below, so that the static executar can read them; all
	 * instances of the screen share these components and their values.
	 */
	private static JTextFieldPad txtDtIni = new JTextFieldPad( 1, 10, 0 );

	private static JTextFieldPad txtDtFim = new JTextFieldPad( 1, 10, 0 );

	private static JTextFieldPad txtCodOrc = new JTextFieldPad( 4, 10, 0 );
	
	private static JTextFieldPad txtCodVendOrc = new JTextFieldPad( 4, 8, 0 );
	
	private static JTextFieldPad txtCodVend = new JTextFieldPad( 4, 8, 0 );
	
	private static JTextFieldFK txtDescVend = new JTextFieldFK( 0, 50, 0 );
	
	private static JTextFieldPad txtCodOrcMobile = new JTextFieldPad( 4, 8, 0 );

	/**
	 * Registered only on lcOrc; executar never reads these fields.
	 */
	private JTextFieldPad txtDtOrc = new JTextFieldPad( 1, 10, 0 );

	private JTextFieldFK txtDtVal = new JTextFieldFK( 1, 10, 0 );
	
	private JTextFieldPad txtCodCli = new JTextFieldPad( 4, 8, 0 );

	private JTextFieldPad txtVlrLiqOrc = new JTextFieldPad( 7, 15, 2 );

	private JTextFieldPad txtStatusOrc = new JTextFieldPad( 0, 2, 0 );

	private JTextFieldPad txtSolicitaNFe = new JTextFieldPad( 0, 1, 0 );

	private JTextFieldPad txtOrigOrc = new JTextFieldPad( 0, 1, 0 );

	private JButton btExecutar = new JButton( "Executar", Icone.novo( "btExecuta.gif" ) );

	private JButton btSair = new JButton( "Sair", Icone.novo( "btSair.gif" ) );

	private ListaCampos lcOrc = new ListaCampos( this, "" );
	
	private ListaCampos lcVend = new ListaCampos( this );

	public FEliminaOrc() {

		super( false );

		setTitulo( "Eliminar Orçamentos" );

		setAtribos( 50, 50, 380, 330 );

		Calendar cal = Calendar.getInstance();
		txtDtFim.setVlrDate( cal.getTime() );

		// Calendar is lenient by default, so in January month 0 minus 1 rolls back to December of
		// the previous year, and a 31st in March becomes February 31, which rolls forward into
		// early March.
		cal.set( Calendar.MONTH, cal.get( Calendar.MONTH ) - 1 );
		txtDtIni.setVlrDate( cal.getTime() );

		// Both dates are required because executar compares them and binds them as the BETWEEN
		// bounds.
		txtDtIni.setRequerido( true );
		txtDtFim.setRequerido( true );

		Container c = getContentPane();
		c.setLayout( new BorderLayout() );

		btSair.setPreferredSize( new Dimension( 100, 30 ) );
		pnRod.setPreferredSize( new Dimension( 350, 30 ) );
		pnRod.add( btSair, BorderLayout.EAST );

		c.add( pnRod, BorderLayout.SOUTH );

		c.add( pinCli, BorderLayout.CENTER );

		lcOrc.add( new GuardaCampo( txtCodOrc, "CodOrc", "Cód.Orc.", (byte) 1, false ) );
		lcOrc.add( new GuardaCampo( txtCodCli, "CodCli", "Cód.Cliente", (byte) -3, false ) );
		lcOrc.add( new GuardaCampo( txtDtOrc, "DtOrc", "Dt.Orçamento", (byte) -3, false ) );
		lcOrc.add( new GuardaCampo( txtCodVendOrc, "CodVend", "Cód.Vend.", (byte) -3, false ) );
		lcOrc.add( new GuardaCampo( txtCodOrcMobile, "CodOrcMobile", "Cod.Orc.Mobile.", (byte) -3, false ) );
		lcOrc.add( new GuardaCampo( txtVlrLiqOrc, "VlrLiqOrc", "Vlr.Liq.Orç.", (byte) -3, false ) );
		lcOrc.add( new GuardaCampo( txtStatusOrc, "StatusOrc", "Status", (byte) -3, null, false ) );
		lcOrc.add( new GuardaCampo( txtDtVal, "DtVencOrc", "Validade", (byte) -3, null, false ) );
		lcOrc.add( new GuardaCampo( txtOrigOrc, "OrigOrc", "Orig.Orç.", (byte) -3, null, false ) );
		lcOrc.add( new GuardaCampo( txtSolicitaNFe, "SolicitaNFe", "Soli.NFe", (byte) -3, null, false ) );
		

		lcOrc.montaSql( false, "ORCAMENTO", "VD" );
		lcOrc.setQueryCommit( false );
		lcOrc.setReadOnly( true );
		txtCodOrc.setNomeCampo( "CodOrc" );
		txtCodOrc.setListaCampos( lcOrc );
		txtCodOrc.setTabelaExterna( lcOrc );
		txtCodOrc.setFK( true );
		
		lcVend.add( new GuardaCampo( txtCodVend, "CodVend", "Cód.comiss.", (byte) 1, false ) );
		lcVend.add( new GuardaCampo( txtDescVend, "NomeVend", "Nome do comissionado", (byte) -3, false ) );

		lcVend.montaSql( false, "VENDEDOR", "VD" );
		lcVend.setQueryCommit( false );
		lcVend.setReadOnly( true );
		txtCodVend.setNomeCampo( "CodVend" );
		txtCodVend.setFK( true );
		txtCodVend.setTabelaExterna( lcVend );
		
		btExecutar.setToolTipText( "Executar exclusão de Orçamentos." );

		JLabel periodo = new JLabel( "Periodo", SwingConstants.CENTER );
		periodo.setOpaque( true );
		// The opaque period label is added before the etched border and sits across the border's
		// top edge (y 5 against 15), so it paints over the line and the border looks titled.
		pinCli.adic( periodo, 25, 5, 60, 20 );

		JLabel borda = new JLabel();
		borda.setBorder( BorderFactory.createEtchedBorder() );
		pinCli.adic( borda, 10, 15, 290, 45 );

		pinCli.adic( txtDtIni, 25, 30, 110, 20 );
		pinCli.adic( new JLabel( "até", SwingConstants.CENTER ), 135, 30, 40, 20 );
		pinCli.adic( txtDtFim, 175, 30, 110, 20 );
		
		pinCli.adic( new JLabelPad( "Cód.Orc." ), 7, 70, 70, 20 );
		pinCli.adic( txtCodOrc, 7, 90, 70, 20 );
		
		pinCli.adic( new JLabelPad( "Cód.comiss." ), 7, 110, 70, 20 );
		pinCli.adic( txtCodVend, 7, 130, 70, 20 );
		
		pinCli.adic( new JLabelPad( "Nome do comissionado" ), 80, 110, 200, 20 );
		pinCli.adic( txtDescVend, 80, 130, 220, 20 );
		
		pinCli.adic( btExecutar, 7, 170, 120, 30 );		

		btSair.addActionListener( this );
		btExecutar.addActionListener( this );

	}

	/**
	 * Empty, so a load event delivered here has no effect.
	 */
	public void beforeCarrega( CarregaEvent ce ) {

	}

	public void afterCarrega( CarregaEvent ce ) {

		
	}

	/**
	 * Works only on the static fields, so it shows its messages with no parent window. It stops if
	 * the end date is before the start date or the user does not confirm. Otherwise it selects the
	 * matching codes, deletes the child rows of each code, and then deletes the headers.
	 */
	public static void executar(Connection con) {
		// Equal dates pass this check and select a single day.
		if (txtDtFim.getVlrDate().before(txtDtIni.getVlrDate())) {
			Funcoes.mensagemInforma(null, "Data final inferior a inicial!");
			return;
		}

		if (Funcoes.mensagemConfirma(null,
				"Confirma a exclusão do(s) Orçamento(s)?") != JOptionPane.OK_OPTION) {
			return;
		}
		// Each optional filter appends its clause here, and the binding code below adds parameters
		// in the same order, so the counter ind stays aligned with the placeholders. That gives 4
		// parameters with no filter, 5 with a code only, and 8 with both a code and a seller.
		StringBuffer sWhere = new StringBuffer();
		if ((txtCodOrc.getVlrString().trim().length() > 0) )
			sWhere.append("AND CODORC=? ");

		if (txtCodVend.getVlrString().trim().length() > 0)
			sWhere.append("AND CODVEND=? AND CODFILIALVD=? AND CODEMPVD=? ");
		String sSQLOrc = null;
		String sSQLVinc = null;
		String sSQLItOrc = null;
		PreparedStatement psVinc = null;
		PreparedStatement psOrc = null;
		PreparedStatement psItOrc = null;
		int iCodOrc = 0;
		ResultSet rs;
		int ind;

		try {

			sSQLOrc = "SELECT CODORC FROM VDORCAMENTO WHERE CODEMP=? AND CODFILIAL=? AND DTORC BETWEEN ? AND ? "
					+ sWhere.toString();
			sSQLVinc = "DELETE FROM VDVENDAORC WHERE CODEMP=? AND CODFILIAL=? AND CODORC=?";		
			sSQLItOrc = "DELETE FROM VDITORCAMENTO WHERE CODEMP=? AND CODFILIAL=? AND CODORC=?";

			
			psOrc = con.prepareStatement(sSQLOrc);
			ind = 1;
			psOrc.setInt(ind++, Aplicativo.iCodEmp);
			psOrc.setInt(ind++, ListaCampos.getMasterFilial("VDORCAMENTO"));
			psOrc.setDate(ind++, Funcoes.dateToSQLDate(txtDtIni.getVlrDate()));
			psOrc.setDate(ind++, Funcoes.dateToSQLDate(txtDtFim.getVlrDate()));
			if (txtCodOrc.getVlrString().trim().length() > 0)
				psOrc.setInt(ind++, txtCodOrc.getVlrInteger().intValue());
			if (txtCodVend.getText().trim().length() > 0) {
				psOrc.setInt(ind++, txtCodVend.getVlrInteger().intValue());
				psOrc.setInt(ind++, ListaCampos.getMasterFilial("VDVENDEDOR"));
				psOrc.setInt(ind++, Aplicativo.iCodEmp);
			}

			// For each matching CODORC, links in VDVENDAORC are deleted before items in
			// VDITORCAMENTO. Both statements are prepared on the first row and reused. Every child
			// delete uses the getMasterFilial value of VDORCAMENTO rather than a column of the
			// row.
			rs = psOrc.executeQuery();
			while (rs.next()) {
				
				// Deletar vinculos
				if (psVinc == null)
					psVinc = con.prepareStatement(sSQLVinc);
				psVinc.setInt(1, Aplicativo.iCodEmp);
				psVinc.setInt(2,
						ListaCampos.getMasterFilial("VDORCAMENTO"));
				psVinc.setInt(3, rs.getInt( 1 ));			
				psVinc.executeUpdate();
								
				// Deletar itens
				if (psItOrc == null)
					psItOrc = con.prepareStatement(sSQLItOrc);
				psItOrc.setInt(1, Aplicativo.iCodEmp);
				psItOrc.setInt(2,
						ListaCampos.getMasterFilial("VDORCAMENTO"));
				psItOrc.setInt(3, rs.getInt( 1 ));			
				psItOrc.executeUpdate();
			}
			
			// The header delete repeats the selection's WHERE clause and its bindings exactly, so
			// it removes the same rows whose children were just deleted; a change to one filter
			// must be mirrored in both places.
			sSQLOrc = "DELETE FROM VDORCAMENTO WHERE CODEMP=? AND CODFILIAL=? AND DTORC BETWEEN ? AND ? "
					+ sWhere.toString();
			
			// Closing the SELECT statement also closes rs under JDBC rules, which is why this
			// waits until the loop has finished.
			psOrc.close();
			psOrc = con.prepareStatement(sSQLOrc);
			ind = 1;
			psOrc.setInt(ind++, Aplicativo.iCodEmp);
			psOrc.setInt(ind++, ListaCampos.getMasterFilial("VDORCAMENTO"));
			psOrc.setDate(ind++, Funcoes.dateToSQLDate(txtDtIni.getVlrDate()));
			psOrc.setDate(ind++, Funcoes.dateToSQLDate(txtDtFim.getVlrDate()));
			if (txtCodOrc.getVlrString().trim().length() > 0)
				psOrc.setInt(ind++, txtCodOrc.getVlrInteger().intValue());
			if (txtCodVend.getText().trim().length() > 0) {
				psOrc.setInt(ind++, txtCodVend.getVlrInteger().intValue());
				psOrc.setInt(ind++, ListaCampos.getMasterFilial("VDVENDEDOR"));
				psOrc.setInt(ind++, Aplicativo.iCodEmp);
			}
			psOrc.executeUpdate();
			
			// Sem orçamentos no filtro os statements de itens e vínculos não chegam a ser criados
			if (psItOrc != null)
				psItOrc.close();
			if (psVinc != null)
				psVinc.close();
			psOrc.close();
			
			// A single commit covers every delete of the run. On SQLException this point is never
			// reached, and the error goes to mensagemErro along with the connection.
			if (!con.getAutoCommit())
				con.commit();

			Funcoes
					.mensagemInforma(null, "Exclusão concluida!");

		} catch (SQLException err) {
			Funcoes.mensagemErro(null, "Erro exclundo Orçamento!\n" + err.getMessage(), true,
					con, err);
			err.printStackTrace();
		} finally {			
			psItOrc = null;
			psVinc = null;
			psOrc = null;
		}
	}

	/**
	 * Chooses the action by event source; Executar passes the connection inherited from the parent
	 * screen to the static executar.
	 */
	public void actionPerformed( ActionEvent evt ) {


		if ( evt.getSource() == btSair ) {
			dispose();
		} else if ( evt.getSource() == btExecutar ) {
			executar(con);
		}
	}

	/**
	 * Both lookup lists receive the connection here; their SQL was already built in the
	 * constructor.
	 */
	public void setConexao( Connection cn ) {

		super.setConexao( cn );
		lcOrc.setConexao( cn );
		lcVend.setConexao( cn );

	}
}
