/*
 * Edits single inventory rows through the generic EDados form and prints the whole count for the
 * date of the row on screen. The constructor wires three lookups, places the fields, and registers
 * this class as post listener on the main list and as action listener on both print buttons.
 * Before each save, beforePost keeps the hidden typed balance equal to the counted quantity.
 * actionPerformed routes print and preview to imprimir, which reads every row for the date,
 * paginates through ImprimeOS with cabecalho repeating the header, and ends with a valued total.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.EDados;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.freedom.acao.PostEvent;
import org.freedom.acao.PostListener;
import org.freedom.componentes.ImprimeOS;
import org.freedom.componentes.JTextFieldFK;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;

/**
 * Manutenção dos itens de inventário (EQINVPROD) e emissão do inventário da data do item
 * mostrado.
 */
public class EInventario extends EDados implements ActionListener, PostListener {

	private static final long serialVersionUID = 1L;

	private JTextFieldPad txtCodInvProd = new JTextFieldPad( 4, 10, 0 );

	private JTextFieldPad txtDataInvP = new JTextFieldPad( 1, 10, 0 );

	private JTextFieldPad txtCodProd = new JTextFieldPad( 4, 10, 0 );

	private JTextFieldFK txtDescProd = new JTextFieldFK( 0, 50, 0 );

	private JTextFieldPad txtCodAlmox = new JTextFieldPad( 4, 8, 0 );

	private JTextFieldFK txtDescAlmox = new JTextFieldFK( 0, 40, 0 );

	private JTextFieldPad txtCodTipoMov = new JTextFieldPad( 4, 8, 0 );

	private JTextFieldFK txtDescTipoMov = new JTextFieldFK( 0, 40, 0 );

	private JTextFieldPad txtSldAtualInvP = new JTextFieldPad( 8, 15, Aplicativo.casasDec );

	private JTextFieldPad txtQtdInvP = new JTextFieldPad( 8, 15, Aplicativo.casasDec );

	private JTextFieldPad txtSldDigInvP = new JTextFieldPad( 8, 15, Aplicativo.casasDec );

	private JTextFieldPad txtPrecoInvP = new JTextFieldPad( 8, 15, Aplicativo.casasDecFin );

	/**
	 * The PD and AX suffixes match those of the product and warehouse key columns that EQINVPROD
	 * carries, such as CODEMPPD and CODEMPAX.
	 */
	private ListaCampos lcProd = new ListaCampos( this, "PD" );

	private ListaCampos lcAlmox = new ListaCampos( this, "AX" );

	private ListaCampos lcTipoMov = new ListaCampos( this, "TM" );

	public EInventario() {

		super();
		setTitulo( "Manutenção de Inventários" );
		setAtribos( 50, 50, 560, 300 );

		montaFK( lcProd, txtCodProd, txtDescProd, "CodProd", "DescProd", "Código", "Descrição", "PRODUTO", "EQ" );
		lcProd.setQueryCommit( false );
		montaFK( lcAlmox, txtCodAlmox, txtDescAlmox, "CodAlmox", "DescAlmox", "Código", "Descrição", "ALMOX", "EQ" );
		lcAlmox.setQueryCommit( false );
		montaFK( lcTipoMov, txtCodTipoMov, txtDescTipoMov, "CodTipoMov", "DescTipoMov", "Código", "Descrição", "TIPOMOV", "EQ" );
		lcTipoMov.setQueryCommit( false );

		adicCampo( txtCodInvProd, 7, 20, 80, 20, "CodInvProd", "Cód.inv.", (byte) 1, true );
		adicCampo( txtDataInvP, 90, 20, 100, 20, "DataInvP", "Data", (byte) -3, true );
		adicCampo( txtCodProd, 7, 60, 80, 20, "CodProd", "Cód.prod.", (byte) 2, txtDescProd, true );
		adicDescFK( txtDescProd, 90, 60, 430, 20, "DescProd", "Descrição do produto" );
		adicCampo( txtCodAlmox, 7, 100, 80, 20, "CodAlmox", "Cód.almox.", (byte) 2, txtDescAlmox, true );
		adicDescFK( txtDescAlmox, 90, 100, 430, 20, "DescAlmox", "Descrição do almoxarifado" );
		adicCampo( txtCodTipoMov, 7, 140, 80, 20, "CodTipoMov", "Tp.mov.", (byte) 2, txtDescTipoMov, false );
		adicDescFK( txtDescTipoMov, 90, 140, 430, 20, "DescTipoMov", "Descrição do tipo de movimento" );
		adicCampo( txtSldAtualInvP, 7, 180, 120, 20, "SldAtualInvP", "Saldo atual", (byte) -3, false );
		adicCampo( txtQtdInvP, 130, 180, 120, 20, "QtdInvP", "Qtd.inventariada", (byte) -3, true );
		adicCampo( txtPrecoInvP, 253, 180, 120, 20, "PrecoInvP", "Preço de custo", (byte) -3, false );
		// Kept off screen; its value comes only from beforePost.
		adicCampoInvisivel( txtSldDigInvP, "SldDigInvP", "Saldo digitado", (byte) -3, false );
		setListaCampos( true, "INVPROD", "EQ" );

		// Registering here is what makes beforePost run on each save.
		lcCampos.addPostListener( this );
		btImp.addActionListener( this );
		btPrevimp.addActionListener( this );
		setImprimir( true );

	}

	/**
	 * Abre a tela num item novo.
	 */
	public void exec() {

		lcCampos.insert( true );

	}

	public void beforePost( PostEvent pevt ) {

		// A quantidade inventariada é também o saldo digitado, como na edição de inventários.
		txtSldDigInvP.setVlrBigDecimal( txtQtdInvP.getVlrBigDecimal() );

	}

	public void actionPerformed( ActionEvent evt ) {

		if ( evt.getSource() == btPrevimp )
			imprimir( true );
		else if ( evt.getSource() == btImp )
			imprimir( false );

		// The base class still gets every event, so its own buttons keep working after the print
		// buttons are handled here.
		super.actionPerformed( evt );

	}

	/**
	 * Emite o inventário inteiro da data do item mostrado.
	 */
	private void imprimir( boolean bVisualizar ) {

		// The report is chosen by date alone, so without a date there is nothing to select.
		if ( txtDataInvP.getVlrString().trim().length() == 0 ) {
			Funcoes.mensagemInforma( this, "Informe a data do inventário!" );
			txtDataInvP.requestFocus();
			return;
		}

		ImprimeOS imp = new ImprimeOS( "", con );
		// One line below the page size is kept free so the closing border fits before the page is
		// ejected.
		int linPag = imp.verifLinPag() - 1;
		// 134 dashes with one framing character on each side give the 136 columns passed to
		// impCab.
		String sLinha = Funcoes.replicate( "-", 134 );
		BigDecimal bTotal = BigDecimal.ZERO;

		try {

			// Every row of the branch on that date is listed, whatever its warehouse, ordered by
			// product description. A missing quantity or price counts as 0, so the multiplication
			// below never meets null.
			PreparedStatement ps = con.prepareStatement( "SELECT I.CODPROD, P.DESCPROD, P.CODUNID, I.CODALMOX, COALESCE(I.QTDINVP,0) QTDINVP, "
					+ "COALESCE(I.PRECOINVP,0) PRECOINVP FROM EQINVPROD I, EQPRODUTO P "
					+ "WHERE I.CODEMP=? AND I.CODFILIAL=? AND I.DATAINVP=? "
					+ "AND P.CODEMP=I.CODEMPPD AND P.CODFILIAL=I.CODFILIALPD AND P.CODPROD=I.CODPROD ORDER BY P.DESCPROD" );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "EQINVPROD" ) );
			ps.setDate( 3, Funcoes.dateToSQLDate( txtDataInvP.getVlrDate() ) );
			ResultSet rs = ps.executeQuery();

			imp.limpaPags();
			imp.montaCab();
			imp.setTitulo( "Inventário" );
			imp.addSubTitulo( "INVENTÁRIO EM " + txtDataInvP.getVlrString() );
			cabecalho( imp, sLinha );

			while ( rs.next() ) {

				// At the limit, the open frame is closed, the page counter advanced and the header
				// reprinted before the next item is written.
				if ( imp.pRow() >= linPag ) {
					imp.say( imp.pRow() + 1, 0, "+" + sLinha + "+" );
					imp.incPags();
					imp.eject();
					cabecalho( imp, sLinha );
				}

				// Item value is quantity times price without rounding; for example, 2.5 times 4.00
				// gives 10.000. It is added to the total before being printed with 2 decimals.
				BigDecimal bItem = rs.getBigDecimal( "QTDINVP" ).multiply( rs.getBigDecimal( "PRECOINVP" ) );
				bTotal = bTotal.add( bItem );

				// Each column offset here matches the header written by cabecalho, and the bar at
				// 135 closes the 136-character line.
				imp.say( imp.pRow() + 1, 0, "| " + rs.getInt( "CODPROD" ) );
				imp.say( imp.pRow() + 0, 12, Funcoes.copy( rs.getString( "DESCPROD" ), 50 ) );
				imp.say( imp.pRow() + 0, 64, Funcoes.copy( rs.getString( "CODUNID" ), 6 ) );
				imp.say( imp.pRow() + 0, 72, String.valueOf( rs.getInt( "CODALMOX" ) ) );
				imp.say( imp.pRow() + 0, 80, Funcoes.strDecimalToStrCurrency( 16, Aplicativo.casasDec, rs.getString( "QTDINVP" ) ) );
				imp.say( imp.pRow() + 0, 98, Funcoes.strDecimalToStrCurrency( 16, Aplicativo.casasDecFin, rs.getString( "PRECOINVP" ) ) );
				imp.say( imp.pRow() + 0, 116, Funcoes.strDecimalToStrCurrency( 16, 2, bItem.toPlainString() ) );
				imp.say( imp.pRow() + 0, 135, "|" );

			}

			imp.say( imp.pRow() + 1, 0, "|" + sLinha + "|" );
			imp.say( imp.pRow() + 1, 0, "| Total do inventário" );
			imp.say( imp.pRow() + 0, 116, Funcoes.strDecimalToStrCurrency( 16, 2, bTotal.toPlainString() ) );
			imp.say( imp.pRow() + 0, 135, "|" );
			imp.say( imp.pRow() + 1, 0, "+" + sLinha + "+" );
			imp.eject();
			imp.fechaGravacao();

			rs.close();
			ps.close();
			// Ends the read transaction when auto-commit is off.
			if ( !con.getAutoCommit() )
				con.commit();

		} catch ( SQLException err ) {
			Funcoes.mensagemErro( this, "Erro ao consultar o inventário!\n" + err.getMessage(), true, con, err );
		}

		// Runs even after an SQL error, so preview or print shows whatever was assembled before
		// the error.
		if ( bVisualizar )
			imp.preview( this );
		else
			imp.print();

	}

	private void cabecalho( ImprimeOS imp, String sLinha ) {

		// Prints the common heading at width 136, then the boxed column titles at the same offsets
		// imprimir uses for item lines.
		imp.impCab( 136, true );
		imp.say( imp.pRow() + 1, 0, "+" + sLinha + "+" );
		imp.say( imp.pRow() + 1, 0, "| Código" );
		imp.say( imp.pRow() + 0, 12, "Descrição do produto" );
		imp.say( imp.pRow() + 0, 64, "Unid." );
		imp.say( imp.pRow() + 0, 72, "Almox." );
		imp.say( imp.pRow() + 0, 80, "      Quantidade" );
		imp.say( imp.pRow() + 0, 98, "     Preço custo" );
		imp.say( imp.pRow() + 0, 116, "           Total" );
		imp.say( imp.pRow() + 0, 135, "|" );
		imp.say( imp.pRow() + 1, 0, "|" + sLinha + "|" );

	}

	/**
	 * All three lookups need the connection as well, or their descriptions cannot be resolved.
	 */
	public void setConexao( Connection cn ) {

		super.setConexao( cn );
		lcProd.setConexao( cn );
		lcAlmox.setConexao( cn );
		lcTipoMov.setConexao( cn );

	}
}
