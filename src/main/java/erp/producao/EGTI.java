/*
 * The header (PPGTI) and its items (PPITGTI) are edited through the master-detail base form, while
 * efetivar carries out the transfer. A new guide starts dated today with situation PE. beforePost
 * listens on both header and items, and refuses any change to a guide in situation EF and any item
 * quantity not above zero. efetivar checks the guide, reads the transfer movement type, calls
 * FuncoesProdutos.transfereAlmox for each item in item order, marks the guide EF and commits. With
 * auto-commit off it rolls back on SQLException, and it reloads the form afterwards either way.
 */
package erp.producao;

import erp.funcoes.Funcoes;
import erp.funcoes.FuncoesProdutos;
import erp.telas.Aplicativo;
import erp.telas.EDetalhe;

import java.awt.event.ActionEvent;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JOptionPane;

import org.freedom.acao.InsertEvent;
import org.freedom.acao.InsertListener;
import org.freedom.acao.PostEvent;
import org.freedom.acao.PostListener;
import org.freedom.bmps.Icone;
import org.freedom.componentes.JPanelPad;
import org.freedom.componentes.JTextFieldFK;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;

/**
 * Guia de transferência interna (PPGTI/PPITGTI): os produtos da guia passam do almoxarifado de
 * origem para o de destino quando ela é efetivada. Como na troca de almoxarifado, cada item grava
 * em EQMOVPROD uma saída na origem seguida da entrada no destino, com o tipo de movimento de
 * transferência das preferências (SGPREFERE1.CODTIPOMOV10), e passa o saldo em EQSALDOPROD.
 */
public class EGTI extends EDetalhe implements InsertListener, PostListener {

	private static final long serialVersionUID = 1L;

	private JPanelPad pinCab = new JPanelPad();

	private JPanelPad pinDet = new JPanelPad();

	private JTextFieldPad txtCodGTI = new JTextFieldPad( 4, 8, 0 );

	private JTextFieldPad txtDtGTI = new JTextFieldPad( 1, 10, 0 );

	private JTextFieldPad txtCodAlmoxOrig = new JTextFieldPad( 4, 8, 0 );

	private JTextFieldFK txtDescAlmoxOrig = new JTextFieldFK( 0, 40, 0 );

	private JTextFieldPad txtCodAlmoxDest = new JTextFieldPad( 4, 8, 0 );

	private JTextFieldFK txtDescAlmoxDest = new JTextFieldFK( 0, 40, 0 );

	/**
	 * Situation of the guide: PE when created here and EF after efetivar; the field is read-only
	 * on screen.
	 */
	private JTextFieldPad txtSitGTI = new JTextFieldPad( 0, 2, 0 );

	private JTextFieldPad txtCodItGTI = new JTextFieldPad( 4, 8, 0 );

	private JTextFieldPad txtCodProd = new JTextFieldPad( 4, 10, 0 );

	private JTextFieldFK txtDescProd = new JTextFieldFK( 0, 50, 0 );

	private JTextFieldPad txtQtdItGTI = new JTextFieldPad( 8, 15, Aplicativo.casasDec );

	private JButton btEfetivar = new JButton( "Efetivar", Icone.novo( "btExecuta.gif" ) );

	private ListaCampos lcAlmoxOrig = new ListaCampos( this );

	private ListaCampos lcAlmoxDest = new ListaCampos( this );

	private ListaCampos lcProd = new ListaCampos( this, "PD" );

	public EGTI() {

		super();
		setTitulo( "Guia de Transferência Interna (GTI)" );
		setAltCab( 130 );
		setAtribos( 50, 50, 560, 450 );

		montaFK( lcAlmoxOrig, txtCodAlmoxOrig, txtDescAlmoxOrig, "CodAlmox", "DescAlmox", "Código", "Descrição", "ALMOX", "EQ" );
		montaFK( lcAlmoxDest, txtCodAlmoxDest, txtDescAlmoxDest, "CodAlmox", "DescAlmox", "Código", "Descrição", "ALMOX", "EQ" );
		montaFK( lcProd, txtCodProd, txtDescProd, "CodProd", "DescProd", "Código", "Descrição", "PRODUTO", "EQ" );

		// Header fields go to lcCampos, the master of the form.
		setListaCampos( lcCampos );
		setPainel( pinCab, pnCliCab );
		adicCampo( txtCodGTI, 7, 20, 80, 20, "CodGTI", "Nº GTI", (byte) 1, true );
		adicCampo( txtDtGTI, 90, 20, 100, 20, "DtGTI", "Data", (byte) -3, true );
		adicCampo( txtSitGTI, 193, 20, 40, 20, "SitGTI", "Sit.", (byte) -3, false );
		// Origin and destination use separate lookups on the same table, so each keeps its own
		// description.
		adicCampo( txtCodAlmoxOrig, 7, 60, 80, 20, "CodAlmoxOrig", "Origem", (byte) 2, txtDescAlmoxOrig, true );
		adicDescFK( txtDescAlmoxOrig, 90, 60, 300, 20, "DescAlmox", "Descrição do almoxarifado de origem" );
		adicCampo( txtCodAlmoxDest, 7, 100, 80, 20, "CodAlmoxDest", "Destino", (byte) 2, txtDescAlmoxDest, true );
		adicDescFK( txtDescAlmoxDest, 90, 100, 300, 20, "DescAlmox", "Descrição do almoxarifado de destino" );
		adic( btEfetivar, 400, 90, 120, 30 );
		setListaCampos( true, "GTI", "PP" );
		txtSitGTI.setAtivo( false );

		setAltDet( 60 );
		setPainel( pinDet, pnDet );
		// Item fields go to lcDet, whose rows belong to the guide loaded in the header.
		setListaCampos( lcDet );
		setNavegador( navRod );
		adicCampo( txtCodItGTI, 7, 20, 50, 20, "CodItGTI", "Item", (byte) 1, true );
		adicCampo( txtCodProd, 60, 20, 80, 20, "CodProd", "Cód.prod.", (byte) 2, txtDescProd, true );
		adicDescFK( txtDescProd, 143, 20, 260, 20, "DescProd", "Descrição do produto" );
		adicCampo( txtQtdItGTI, 406, 20, 110, 20, "QtdItGTI", "Quantidade", (byte) -3, true );
		setListaCampos( true, "ITGTI", "PP" );
		montaTab();

		tab.setTamColuna( 50, 0 );
		tab.setTamColuna( 80, 1 );
		tab.setTamColuna( 110, 2 );

		// Insert events come only from the header, while post events come from both header and
		// items, so beforePost guards both.
		lcCampos.addInsertListener( this );
		lcCampos.addPostListener( this );
		lcDet.addPostListener( this );
		btEfetivar.addActionListener( this );

	}

	private void efetivar() {

		// The guide must be saved and loaded, because its items are read from the database by its
		// number.
		if ( lcCampos.getStatus() != ListaCampos.LCS_SELECT ) {
			Funcoes.mensagemInforma( this, "Salve a guia antes de efetivá-la!" );
			return;
		}
		// Running a guide that is already effected would move the stock a second time.
		if ( "EF".equals( txtSitGTI.getVlrString() ) ) {
			Funcoes.mensagemInforma( this, "Esta guia já foi efetivada!" );
			return;
		}
		// Equal origin and destination would write an exit and an entry in the same warehouse.
		if ( txtCodAlmoxOrig.getVlrInteger().equals( txtCodAlmoxDest.getVlrInteger() ) ) {
			Funcoes.mensagemInforma( this, "O almoxarifado de destino deve ser diferente do de origem!" );
			return;
		}
		// An empty item grid means there is nothing to move.
		if ( tab.getNumLinhas() == 0 ) {
			Funcoes.mensagemInforma( this, "A guia não tem itens!" );
			return;
		}

		try {
			// Read before the confirmation, so the user is never asked to confirm a transfer that
			// cannot run.
			int iTipoMov = FuncoesProdutos.getCodTipoMovTransf( con );

			if ( iTipoMov == 0 ) {
				Funcoes.mensagemInforma( this, "Código do Tipo de movimento para transferência entre Almoxarifados é requerido!\n Informe em Preferências Gerais=>Estoque!" );
				return;
			}
			if ( Funcoes.mensagemConfirma( this, "Confirma a transferência dos itens da guia " + txtCodGTI.getVlrString() + "?" ) != JOptionPane.YES_OPTION ) {
				return;
			}

			// The join supplies each product's average cost, or 0 when it is null, which
			// transfereAlmox receives together with the quantity.
			PreparedStatement ps = con.prepareStatement( "SELECT I.CODPROD, I.QTDITGTI, COALESCE(P.CUSTOMPMPROD,0) FROM PPITGTI I "
					+ "JOIN EQPRODUTO P ON P.CODEMP=I.CODEMPPD AND P.CODFILIAL=I.CODFILIALPD AND P.CODPROD=I.CODPROD "
					+ "WHERE I.CODEMP=? AND I.CODFILIAL=? AND I.CODGTI=? ORDER BY I.CODITGTI" );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "PPITGTI" ) );
			ps.setInt( 3, txtCodGTI.getVlrInteger() );
			ResultSet rs = ps.executeQuery();
			// Each item is moved with the header's origin, destination and date. An SQLException
			// stops the loop before the guide is marked EF.
			while ( rs.next() ) {
				FuncoesProdutos.transfereAlmox( con, rs.getInt( 1 ), txtCodAlmoxOrig.getVlrInteger(), txtCodAlmoxDest.getVlrInteger(), iTipoMov,
						txtDtGTI.getVlrDate(), rs.getBigDecimal( 2 ), rs.getBigDecimal( 3 ) );
			}
			rs.close();
			ps.close();

			// Once EF is stored, the checks above and beforePost refuse a second run or any later
			// change.
			ps = con.prepareStatement( "UPDATE PPGTI SET SITGTI='EF' WHERE CODEMP=? AND CODFILIAL=? AND CODGTI=?" );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "PPGTI" ) );
			ps.setInt( 3, txtCodGTI.getVlrInteger() );
			ps.executeUpdate();
			ps.close();

			if ( !con.getAutoCommit() )
				con.commit();

			Funcoes.mensagemInforma( this, "Guia efetivada!" );

		} catch ( SQLException err ) {
			try {
				if ( !con.getAutoCommit() )
					con.rollback();
			} catch ( SQLException e ) {
				e.printStackTrace();
			}
			Funcoes.mensagemErro( this, "Erro ao efetivar a guia!\n" + err.getMessage(), true, con, err );
		}

		// Runs after both success and failure, so the header shows the situation held in the
		// database.
		lcCampos.carregaDados();

	}

	/**
	 * Required by InsertListener; nothing needs doing before an insert.
	 */
	public void beforeInsert( InsertEvent ievt ) {

	}

	public void afterInsert( InsertEvent ievt ) {

		// Default date and the pending situation for a new guide.
		txtDtGTI.setVlrDate( new Date() );
		txtSitGTI.setVlrString( "PE" );

	}

	public void beforePost( PostEvent pevt ) {

		// Guia efetivada já moveu o estoque: não muda mais.
		if ( "EF".equals( txtSitGTI.getVlrString() ) ) {
			Funcoes.mensagemInforma( this, "Guia efetivada não pode ser alterada!" );
			pevt.cancela();
		}
		else if ( pevt.getSource() == lcDet && txtQtdItGTI.getVlrBigDecimal().signum() <= 0 ) {
			// This branch answers only item posts, so the quantity rule never blocks saving the
			// header.
			Funcoes.mensagemInforma( this, "A quantidade deve ser maior que zero!" );
			pevt.cancela();
		}

	}

	public void actionPerformed( ActionEvent evt ) {

		if ( evt.getSource() == btEfetivar )
			efetivar();

		// Every event, the efetivar button included, is also passed to the base class so its own
		// buttons keep working.
		super.actionPerformed( evt );

	}

	/**
	 * Each lookup needs the same connection as the form to resolve its codes.
	 */
	public void setConexao( Connection cn ) {

		super.setConexao( cn );
		lcAlmoxOrig.setConexao( cn );
		lcAlmoxDest.setConexao( cn );
		lcProd.setConexao( cn );

	}
}
