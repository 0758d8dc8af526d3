/*
 * Swing child window that duplicates a purchase. The user types a source purchase code, and
 * lcCompra fills the read-only header fields from COMPRA; the Executar button then runs copiar.
 * copiar asks for confirmation, takes the new code returned by FuncoesCompras.sincronizaCompra and
 * writes it into txtCodCompraDest. That field is then re-read as the key for three more
 * FuncoesCompras calls, after which copiar offers to open the copy in ECompraNFe. setConexao hands
 * the connection both to the parent and to lcCompra, which needs it for its query.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.funcoes.FuncoesCompras;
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

public class ECopiaCompra extends EFilho implements ActionListener, CarregaListener {

	private static final long serialVersionUID = 1L;

	private JPanelPad pinDocto = new JPanelPad( 350, 100 );

	private JPanelPad pnRod = new JPanelPad( JPanelPad.TP_JPANEL, new BorderLayout() );

	/**
	 * Source purchase code. It alone gets the required-field border, and it is bound to lcCompra
	 * as its external table, so it drives the lookup.
	 */
	private JTextFieldPad txtCodCompra = new JTextFieldPad( 4, 8, 0 );
	
	/**
	 * Receives the code returned by the copy, and is then read back as the key for every follow-up
	 * call in copiar.
	 */
	private JTextFieldPad txtCodCompraDest = new JTextFieldPad( 4, 8, 0 );
	
	private JTextFieldFK txtCodTipoMov = new JTextFieldFK( 4, 8, 0 );
	
	private JTextFieldFK txtDocCompra = new JTextFieldFK( 4, 8, 0 );

	private JTextFieldFK txtSerie = new JTextFieldFK( 0, 6, 0 );
	
	private JTextFieldFK txtCodDocFisc = new JTextFieldFK( 0, 2, 0 );
	
	private JTextFieldFK txtBloqCompra = new JTextFieldFK( 0, 1, 0 );

	private JTextFieldFK txtVlrLiqCompra = new JTextFieldFK( 7, 15, 2 ); 

	private JTextFieldFK txtStatusCompra = new JTextFieldFK( 0, 2, 0 );
	
	private JTextFieldFK txtDtEmitCompra = new JTextFieldFK( 1, 10, 0 );
	
	private JTextFieldFK txtDtEntCompra = new JTextFieldFK( 1, 10, 0 );

	private JButton btCopiar = new JButton( "Executar", Icone.novo( "btExecuta.gif" ) );

	private JButton btSair = new JButton( "Sair", Icone.novo( "btSair.gif" ) );

	/**
	 * Read-only lookup over COMPRA that fills the JTextFieldFK fields below from the code in
	 * txtCodCompra.
	 */
	private ListaCampos lcCompra = new ListaCampos( this );

	public ECopiaCompra() {
		
		super(false);
		
		setTitulo("Cópia de Compra");
		setAtribos(50, 50, 500, 210);

		Funcoes.setBordReq( txtCodCompra );

		txtDocCompra.setAtivo( false );
		txtSerie.setAtivo( false );
		txtVlrLiqCompra.setAtivo( false );
		txtStatusCompra.setAtivo( false );
		txtBloqCompra.setAtivo( false );

		// Each entry maps a text field to a COMPRA column. txtCodCompra is registered with (byte)
		// 1 and every other field with (byte) -3.
		lcCompra.add( new GuardaCampo( txtCodCompra, "CodCompra", "Cód.Compra", (byte) 1, false ) );
		lcCompra.add( new GuardaCampo( txtCodTipoMov, "CodTipoMov", "Cód.Tp.Mov.", (byte) -3, false) );
		lcCompra.add( new GuardaCampo( txtCodDocFisc, "CodDocFisc", "Cód.Doc.Fisc.", (byte) -3, false) );
		lcCompra.add( new GuardaCampo( txtSerie, "Serie", "Série", (byte) -3, false) );
		lcCompra.add( new GuardaCampo( txtDocCompra, "DocCompra", "Documento", (byte) -3, false) );
		lcCompra.add( new GuardaCampo( txtDtEmitCompra, "DtEmitCompra", "Dt.Emissão", (byte) -3, false) );
		lcCompra.add( new GuardaCampo( txtDtEntCompra, "DtEntCompra", "Dt.Entrada", (byte) -3, false) );
		lcCompra.add( new GuardaCampo( txtBloqCompra, "BloqCompra", "Bloqueio", (byte) -3, false) );
		lcCompra.add( new GuardaCampo( txtVlrLiqCompra, "VlrLiqCompra", "V. Liq.", (byte) -3, false) );
		lcCompra.add( new GuardaCampo( txtStatusCompra, "StatusCompra", "Status", (byte) -3, false) );

		// The query is built only after all fields have been added, then marked read-only because
		// the lookup is used just for reading the source purchase.
		lcCompra.montaSql( false, "COMPRA", "CP" );
		lcCompra.setReadOnly( true );

		// This window receives the beforeCarrega/afterCarrega calls, and the code field is tied to
		// lcCompra under column CodCompra.
		lcCompra.addCarregaListener( this );
		txtCodCompra.setTabelaExterna( lcCompra );
		txtCodCompra.setFK( true );
		txtCodCompra.setNomeCampo( "CodCompra" );

		Container c = getContentPane();
		c.setLayout( new BorderLayout() );

		btSair.setPreferredSize( new Dimension( 100, 30 ) );
		pnRod.setPreferredSize( new Dimension( 350, 30 ) );
		pnRod.add( btSair, BorderLayout.EAST );
		c.add( pnRod, BorderLayout.SOUTH );

		c.add( pinDocto, BorderLayout.CENTER );

		btCopiar.setToolTipText("Copiar Compra");

		// Positions are x, y, width, height. The header row sits at y 20, the destination at y 60
		// and the button at y 90; the rightmost field ends at 402 + 80 = 482, inside the 500-wide
		// window set above.
		pinDocto.adic( new JLabelPad( "Cód.Compra" ), 7, 0, 100, 20 );
		pinDocto.adic( txtCodCompra, 7, 20, 100, 20 );
		pinDocto.adic( new JLabelPad( "Cód.Tp.Mov." ), 110, 0, 70, 20 );
		pinDocto.adic( txtCodTipoMov, 110, 20, 70, 20 );
		pinDocto.adic( new JLabelPad( "Cód.Doc.Fisc." ), 183, 0, 80, 20 );
		pinDocto.adic( txtCodDocFisc, 183, 20, 80, 20 );
		pinDocto.adic( new JLabelPad( "Série" ), 266, 0, 50, 20 );
		pinDocto.adic( txtSerie, 266, 20, 50, 20 );
		pinDocto.adic( new JLabelPad( "Nº Documento" ), 319, 0, 80, 20 );
		pinDocto.adic( txtDocCompra, 319, 20, 80, 20 );
		pinDocto.adic( new JLabelPad( "Dt.Emissão" ), 402, 0, 80, 20 );
		pinDocto.adic( txtDtEmitCompra, 402, 20, 80, 20 );
		pinDocto.adic( new JLabelPad("Cód.Compra Dest."), 7, 40, 100, 20 );
		pinDocto.adic( txtCodCompraDest, 7, 60, 100, 20 );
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

	public void copiar() {
		
		int iCodCompra = 0;
        
        // A code of 0 means nothing was chosen: the user is told, focus returns to the field and
        // no database call is made.
        iCodCompra = txtCodCompra.getVlrInteger();
		
		if ( iCodCompra == 0 ) {
			Funcoes.mensagemInforma( this, "Nenhuma Compra foi selecionada!" );
			txtCodCompra.requestFocus();
			return;
		}

		// Only NO_OPTION aborts; any other answer goes on to the copy.
		if ( Funcoes.mensagemConfirma( this, "Deseja realmente copiar esta Compra?" ) == JOptionPane.NO_OPTION ) {
			return;
		}
		
		// sincronizaCompra gets the same connection twice and the flags false and true; its return
		// value becomes the destination code.
		txtCodCompraDest.setVlrInteger( FuncoesCompras.sincronizaCompra( con, con, txtCodCompra.getVlrInteger().intValue(), false, true ) );
		
		// The three calls below take the destination code from the field set just above, so that
		// assignment must come first. They run with "N" on the new purchase's header and then its
		// items, and the tax recalculation comes last.
		FuncoesCompras.alteraEmManut( con, txtCodCompraDest.getVlrInteger(), "N" );
		FuncoesCompras.alteraEmManutItens( con, txtCodCompraDest.getVlrInteger().intValue(), "N" );
		FuncoesCompras.recalcularReformaTributaria( con, txtCodCompraDest.getVlrInteger() );
        
		// Opening the copy is optional. The new screen is registered through fPrim.criatela with
		// con before exec is asked to load the destination code.
		if (Funcoes.mensagemConfirma( null, "Nova Compra criada! Cód: " + txtCodCompraDest.getVlrInteger().intValue() + "\nDeseja carregar na tela de Compra?")==JOptionPane.YES_OPTION) {
			ECompraNFe tela = new ECompraNFe();
			fPrim.criatela("Compras", tela, con);
			tela.exec(txtCodCompraDest.getVlrInteger());
		}
	}

	/**
	 * Dispatches on the source button: Sair disposes the window, Executar runs copiar.
	 */
	public void actionPerformed( ActionEvent evt ) {
		if ( evt.getSource() == btSair ) {
			dispose();
		}
		else if ( evt.getSource() == btCopiar ) {
			copiar();
		}

	}

	/**
	 * The parent receives the connection first, then lcCompra gets the same one for its lookup
	 * query.
	 */
	public void setConexao( Connection cn ) {
		super.setConexao( cn );
		lcCompra.setConexao( cn );
	}



}
