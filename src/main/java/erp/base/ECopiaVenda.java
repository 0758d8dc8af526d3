/*
 * A Swing child window copies an existing sale. The user enters a sale code, and lcVenda loads
 * that sale read-only; the lookup only finds rows whose TIPOVENDA is 'V'. Executar confirms and
 * calls FuncoesVendas.sincronizaVenda, which writes the new code into txtCodVendaDest. Every
 * following step reads the new code back from that field: it clears the maintenance flag on the
 * header and the items, recalculates taxes, and looks up the new document number to show. The
 * window can then open EVendaNFeNFCe on the new sale. setConexao must run first, because it also
 * gives lcVenda its connection.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.funcoes.FuncoesVendas;
import erp.telas.EFilho;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;

import javax.swing.JButton;
import javax.swing.JOptionPane;

import org.freedom.acao.CarregaEvent;
import org.freedom.acao.CarregaListener;
import org.freedom.bmps.Icone;
import org.freedom.componentes.GuardaCampo;
import org.freedom.componentes.JLabelPad;
import org.freedom.componentes.JPanelPad;
import org.freedom.componentes.JTextFieldFK;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;

public class ECopiaVenda extends EFilho implements ActionListener, CarregaListener {
	
	private static final long serialVersionUID = 1L;
	private JPanelPad pinDocto = new JPanelPad( 350, 100 );
	private JPanelPad pnRod = new JPanelPad( JPanelPad.TP_JPANEL, new BorderLayout() );
	private JTextFieldPad txtCodVenda = new JTextFieldPad( 4, 8, 0 );
	private JTextFieldPad txtCodVendaDest = new JTextFieldPad( 4, 8, 0 );
	/**
	 * Not placed on the panel, but still loaded by lcVenda; copiar passes its value to
	 * sincronizaVenda as the source sale type.
	 */
	private JTextFieldFK txtTipoVenda = new JTextFieldFK( 0, 1, 0 );
	private JTextFieldFK txtCodTipoMov = new JTextFieldFK( 4, 8, 0 );
	private JTextFieldFK txtDocVenda = new JTextFieldFK( 4, 8, 0 );
	private JTextFieldFK txtSerie = new JTextFieldFK( 0, 6, 0 );
	private JTextFieldFK txtCodDocFisc = new JTextFieldFK( 0, 2, 0 );
	private JTextFieldFK txtBloqVenda = new JTextFieldFK( 0, 1, 0 );
	private JTextFieldFK txtVlrLiqVenda = new JTextFieldFK( 7, 15, 2 );
	private JTextFieldFK txtStatusVenda = new JTextFieldFK( 0, 2, 0 );
	private JTextFieldFK txtDtEmitVenda = new JTextFieldFK( 1, 10, 0 );
	/**
	 * Loaded by the lookup but never added to the panel, so it is never shown.
	 */
	private JTextFieldFK txtDtSaidaVenda = new JTextFieldFK( 1, 10, 0 );
	private JButton btCopiar = new JButton( "Executar", Icone.novo("btExecuta.gif" ) );
	private JButton btSair = new JButton( "Sair", Icone.novo("btSair.gif" ) );
	/**
	 * Read-only lookup of the source sale, keyed by txtCodVenda.
	 */
	private ListaCampos lcVenda = new ListaCampos( this );

	public ECopiaVenda() {
		
		super( false );
		setTitulo( "Cópia de Venda" );
		setAtribos( 50, 50, 500, 210 );
		
		Funcoes.setBordReq( txtCodVenda );
		
		// Only these five display fields are disabled here; txtCodTipoMov, txtCodDocFisc,
		// txtDtEmitVenda and the two unshown fields are left as they are.
		txtDocVenda.setAtivo( false );
		txtSerie.setAtivo( false );
		txtVlrLiqVenda.setAtivo( false );
		txtStatusVenda.setAtivo( false );
		txtBloqVenda.setAtivo( false );

		lcVenda.add( new GuardaCampo( txtCodVenda, "CodVenda", "Cód.Venda", (byte) 1, false ) );
		lcVenda.add( new GuardaCampo( txtCodTipoMov, "CodTipoMov", "Cód.Tp.Mov.", (byte) -3, false ) );
		lcVenda.add( new GuardaCampo( txtCodDocFisc, "CodDocFisc", "Cód.Doc.Fisc.", (byte) -3, false ) );
		lcVenda.add( new GuardaCampo( txtSerie, "Serie", "Série", (byte) -3, false ) );
		lcVenda.add( new GuardaCampo( txtDocVenda, "DocVenda", "Documento", (byte) -3, false ) );
		lcVenda.add( new GuardaCampo( txtTipoVenda, "TipoVenda", "Tp.venda", (byte) -3, false ) );
		lcVenda.add( new GuardaCampo( txtDtEmitVenda, "DtEmitVenda", "Dt.Emissão", (byte) -3, false ) );
		lcVenda.add( new GuardaCampo( txtDtSaidaVenda, "DtSaidaVenda", "Dt.Saída", (byte) -3, false ) );
		lcVenda.add( new GuardaCampo( txtBloqVenda, "BloqVenda", "Bloqueio", (byte) -3, false ) );
		lcVenda.add( new GuardaCampo( txtVlrLiqVenda, "VlrLiqVenda", "V. Liq.", (byte) -3, false ) );
		lcVenda.add( new GuardaCampo( txtStatusVenda, "StatusVenda", "Status", (byte) -3, false ) );
		// Extra filter on the lookup, so a code that belongs to a row with any other TIPOVENDA
		// loads nothing.
		lcVenda.setWhereAdic( "TIPOVENDA='V' " );
		
		lcVenda.montaSql( false, "VENDA", "VD" );
		lcVenda.setReadOnly( true );
		lcVenda.addCarregaListener( this );
		
		txtCodVenda.setTabelaExterna( lcVenda );
		txtCodVenda.setFK( true );
		txtCodVenda.setNomeCampo( "CodVenda" );
		
		Container c = getContentPane();
		c.setLayout( new BorderLayout() );

		btSair.setPreferredSize( new Dimension( 100, 30 ) );
		
		pnRod.setPreferredSize( new Dimension( 350, 30 ) );
		pnRod.add( btSair, BorderLayout.EAST );
		
		c.add( pnRod, BorderLayout.SOUTH );
		c.add( pinDocto, BorderLayout.CENTER );
		
		btCopiar.setToolTipText( "Copiar Venda" );

		pinDocto.adic( new JLabelPad( "Cód.Venda" ), 7, 0, 100, 20 );
		pinDocto.adic( txtCodVenda, 7, 20, 100, 20 );
		
		pinDocto.adic( new JLabelPad( "Cód.Tp.Mov." ), 110, 0, 70, 20 );
		pinDocto.adic( txtCodTipoMov, 110, 20, 70, 20 );
		
		pinDocto.adic( new JLabelPad( "Cód.Doc.Fisc." ), 183, 0, 80, 20 );
		pinDocto.adic( txtCodDocFisc, 183, 20, 80, 20 );

		pinDocto.adic( new JLabelPad( "Série" ), 266, 0, 50, 20 );
		pinDocto.adic( txtSerie, 266, 20, 50, 20 );

		pinDocto.adic( new JLabelPad( "Nº Documento" ), 319, 0, 80, 20 );		
		pinDocto.adic( txtDocVenda, 319, 20, 80, 20 );
		
		pinDocto.adic( new JLabelPad( "Dt.Emissão" ), 402, 0, 80, 20 );
		pinDocto.adic( txtDtEmitVenda, 402, 20, 80, 20 );

		// Left editable, unlike the source display fields; copiar overwrites it with the code of
		// the new sale.
		pinDocto.adic( new JLabelPad( "Cód.Venda Dest." ), 7, 40, 100, 20 );
		pinDocto.adic( txtCodVendaDest, 7, 60, 100, 20 );
		
		pinDocto.adic( btCopiar, 7, 90, 120, 30 );
		
		btSair.addActionListener( this );
		btCopiar.addActionListener( this );

	}

	public void beforeCarrega( CarregaEvent ce ) {
		
		ce.getListaCampos();
		
	}

	public void afterCarrega( CarregaEvent ce ) {
		
		ce.getListaCampos();
		
	}

	// Método acionado pelo clique no botão Copiar
	public void copiar() {
		
		int iCodVenda = 0;
		// Fixed to 'V', matching the lookup filter, and used for the maintenance-flag calls on the
		// new sale.
		String sTipoVenda = "V";
		
		iCodVenda = txtCodVenda.getVlrInteger().intValue();
		
		// A zero code means no sale is chosen, so the user is told and focus returns to the field.
		if(iCodVenda==0) {
			Funcoes.mensagemInforma( this, "Nenhuma Venda foi selecionada!" );
			txtCodVenda.requestFocus();
			return;
		}
		
		
		// Closing the dialog counts as "No", so only "Sim" runs the copy.
		if(Funcoes.mensagemConfirma( this, "Deseja realmente copiar esta Venda?" )==JOptionPane.NO_OPTION)
			return;

		// The source type comes from the loaded record, not from sTipoVenda. The same connection
		// serves as source and destination, and the returned code is stored in the field that the
		// next four calls read.
		txtCodVendaDest.setVlrInteger( FuncoesVendas.sincronizaVenda( con, con, txtTipoVenda.getVlrString(), txtCodVenda.getVlrInteger().intValue(), false, true) );

		// First the maintenance flag is set to "N" on the new sale's header, then on its items,
		// and only then are taxes recalculated on it.
		FuncoesVendas.alteraEmManut(con, sTipoVenda, txtCodVendaDest.getVlrInteger(), "N");
		FuncoesVendas.alteraEmManutItens(con, sTipoVenda, txtCodVendaDest.getVlrInteger(), "N");
		FuncoesVendas.recalcularReformaTributaria(con, txtCodVendaDest.getVlrInteger());
		
		// The message shows the new document number, while the sale screen below is opened with
		// the internal sale code taken from txtCodVendaDest.
		int iDocVendaNova = FuncoesVendas.getDocVenda( con, txtCodVendaDest.getVlrInteger());
		
		if(Funcoes.mensagemConfirma( null, "Venda copiada com sucesso! Novo número: " + iDocVendaNova + "\nDeseja carregar na tela de Venda?" )==JOptionPane.YES_OPTION) {
			EVendaNFeNFCe tela = new EVendaNFeNFCe();
			fPrim.criatela( "Vendas", tela, con );
			tela.exec( txtCodVendaDest.getVlrInteger().intValue() );
		}
	
	}

	public void actionPerformed( ActionEvent evt ) {
	
		if(evt.getSource()==btSair) {
			dispose();
		}
		else if(evt.getSource()==btCopiar) {
			copiar();
		}
	
	}
	
	/**
	 * Passes the connection on to lcVenda as well, so the lookup and the copy share it.
	 */
	public void setConexao( Connection cn ) {
		
		super.setConexao( cn );
		lcVenda.setConexao( cn );
	
	}

}
