/*
 * Edits a service order. The header holds client, seller, payment plan, equipment combos, a model
 * lookup, the totals and many hidden closing fields; the items use EDocVendaPad's item panel. Each
 * item save computes its gross, discount and net in beforePost and queues atualizaTotais, which
 * sums the stored items into product and service totals, recomputes the OS discount and net in
 * calcLiquido and posts the header. The action buttons first pass temOS, which saves pending edits
 * and requires a loaded OS. Closing also requires an open OS. The closing and situation paths end
 * in aplicaSituacao, which maps dialog situation codes onto the status fields, posts and reloads.
 */
package br.com.torsalio.modulos.pad;

import erp.base.DLAlterarSituacaoOS;
import erp.base.DLAparelho;
import erp.base.DLEditStatusOS;
import erp.base.DLFechaOS;
import erp.base.DLFechaOSFormaPag;
import erp.base.DLModelo;
import erp.base.DLOSVinc;
import erp.base.DLOculos;
import erp.base.DLRecebimentoOS;
import erp.base.EAbreOS;
import erp.base.EAparelho;
import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;

import java.awt.event.ActionEvent;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.freedom.acao.InsertEvent;
import org.freedom.acao.PostEvent;
import org.freedom.componentes.JComboBoxPad;
import org.freedom.componentes.JPanelPad;
import org.freedom.componentes.JTextFieldFK;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;

/**
 * Ordem de serviço: o cabeçalho (VDORDSERVICO), com o equipamento, e os itens (VDITORDSERVICO).
 * Fecha a OS (DLFechaOS, ou DLFechaOSFormaPag com as formas de pagamento), gera o recebimento,
 * muda a situação, edita os status e reabre a OS.
 */
public class EOrdServico extends EDocVendaPad {

	private static final long serialVersionUID = 1L;

	/** As situações de DLAlterarSituacaoOS que só trocam o status da OS, e as que só trocam o financeiro. */
	private static final Map< String, String > STATUSOS = Map.of( "1", "NA", "4", "CA" );

	/**
	 * Codes found in neither map, and the ones aplicaSituacao handles itself (0, 3, 5), are not
	 * looked up here.
	 */
	private static final Map< String, String > STATUSFIN = Map.of( "2", "P", "A", "I", "6", "B", "7", "F", "8", "E", "9", "D" );

	private JPanelPad pinCab = new JPanelPad();

	private JTextFieldPad txtCodOS = new JTextFieldPad( 4, 8, 0 );

	private JTextFieldPad txtDtOS = new JTextFieldPad( 1, 10, 0 );

	/**
	 * Blank, "*" and "OA" count as open in osAberta; aplicaSituacao writes "OF" on closing, "GA"
	 * for warranty, or a value from STATUSOS.
	 */
	private JTextFieldPad txtStatusOS = new JTextFieldPad( 0, 2, 0 );

	/**
	 * Financial status: "A" on a new OS, "P" after fechaOSFormaPag, otherwise a value from
	 * STATUSFIN.
	 */
	private JTextFieldPad txtStatusFin = new JTextFieldPad( 0, 2, 0 );

	/**
	 * Set only by situation 5, to the OS picked in DLOSVinc.
	 */
	private JTextFieldPad txtCodOSOrig = new JTextFieldPad( 4, 8, 0 );

	/**
	 * Created without items; setConexao and the "..." button fill it through recarregaCombo.
	 */
	private JComboBoxPad cbAparelho = new JComboBoxPad( null, null, 4, 8, 0 );

	private JTextFieldPad txtCodMod = new JTextFieldPad( 4, 8, 0 );

	private JTextFieldFK txtDescMod = new JTextFieldFK( 0, 80, 0 );

	private JComboBoxPad cbOculos = new JComboBoxPad( null, null, 4, 8, 0 );

	private JTextFieldPad txtVlrProdOS = new JTextFieldPad( 8, 15, 2 );

	private JTextFieldPad txtVlrTotMaoObrOS = new JTextFieldPad( 8, 15, 2 );

	private JTextFieldPad txtVlrDescOS = new JTextFieldPad( 8, 15, 2 );

	private JTextFieldPad txtVlrLiqOS = new JTextFieldPad( 8, 15, 2 );

	/**
	 * Additional value added to the net in calcLiquido; only DLFechaOS returns a new one.
	 */
	private JTextFieldPad txtVlrAdicOS = new JTextFieldPad( 8, 15, 2 );

	/**
	 * Hidden discount fields: atualizaTotais overwrites the product and service discount values
	 * from the items, and the closing dialogs may replace them again.
	 */
	private JTextFieldPad txtPercDescProd = new JTextFieldPad( 8, 9, 5 );

	private JTextFieldPad txtVlrDescProd = new JTextFieldPad( 8, 15, 2 );

	private JTextFieldPad txtPercDescServ = new JTextFieldPad( 8, 9, 5 );

	private JTextFieldPad txtVlrDescServ = new JTextFieldPad( 8, 15, 2 );

	/**
	 * À vista and a prazo split of products and services; a pair that adds to zero means no split
	 * was saved yet, and fechaOS then puts the whole net à vista.
	 */
	private JTextFieldPad txtVlrAVistaProd = new JTextFieldPad( 8, 15, 2 );

	private JTextFieldPad txtVlrAPrazoProd = new JTextFieldPad( 8, 15, 2 );

	private JTextFieldPad txtVlrAVistaServ = new JTextFieldPad( 8, 15, 2 );

	private JTextFieldPad txtVlrAPrazoServ = new JTextFieldPad( 8, 15, 2 );

	/**
	 * Collection type, bank and portfolio, written back only by DLFechaOS.
	 */
	private JTextFieldPad txtCodTipoCob = new JTextFieldPad( 4, 8, 0 );

	private JTextFieldPad txtCodBanco = new JTextFieldPad( 0, 8, 0 );

	private JTextFieldPad txtCodCartCob = new JTextFieldPad( 0, 2, 0 );

	private JTextFieldPad txtCpfCnpjNFCe = new JTextFieldPad( 0, 14, 0 );

	/**
	 * Closing date and time, stamped by situation 0.
	 */
	private JTextFieldPad txtDataFecham = new JTextFieldPad( 1, 10, 0 );

	private JTextFieldPad txtHoraFecham = new JTextFieldPad( 2, 8, 0 );

	/**
	 * Type of OS, "O" on a new one and passed to DLRecebimentoOS.
	 */
	private JTextFieldPad txtTipoOS = new JTextFieldPad( 0, 1, 0 );

	/**
	 * Blocked flag, "N" on a new OS and passed to EAbreOS.reabrir.
	 */
	private JTextFieldPad txtBloqOS = new JTextFieldPad( 0, 1, 0 );

	private JTextFieldPad txtCodItOS = new JTextFieldPad( 4, 8, 0 );

	private JTextFieldPad txtQtdItOS = new JTextFieldPad( 8, 15, 5 );

	private JTextFieldPad txtPrecoItOS = new JTextFieldPad( 8, 15, 5 );

	/**
	 * Item discount percentage; when above zero, beforePost recomputes the discount value from it.
	 */
	private JTextFieldPad txtPercDescItOS = new JTextFieldPad( 8, 9, 2 );

	private JTextFieldPad txtVlrDescItOS = new JTextFieldPad( 8, 15, 2 );

	/**
	 * Hidden item gross value (quantity × price), summed by atualizaTotais.
	 */
	private JTextFieldPad txtVlrProdItOS = new JTextFieldPad( 8, 15, 2 );

	private JTextFieldPad txtVlrLiqItOS = new JTextFieldPad( 8, 15, 2 );

	private JButton btFechar = new JButton( "Fechar OS" );

	private JButton btFecharPag = new JButton( "Pagamento" );

	private JButton btRecebimento = new JButton( "Recebimento" );

	private JButton btSituacao = new JButton( "Alterar situação" );

	private JButton btStatus = new JButton( "Status" );

	private JButton btReabrir = new JButton( "Reabrir" );

	private JButton btAparelho = new JButton( "..." );

	private JButton btModelo = new JButton( "..." );

	private JButton btOculos = new JButton( "..." );

	/**
	 * Model lookup; reloaded after the model dialog so a newly registered model gets its
	 * description.
	 */
	private ListaCampos lcModelo = new ListaCampos( this );

	public EOrdServico() {

		super();

		setTitulo( "Ordem de Serviço" );
		setAtribos( 30, 30, 780, 560 );

		// Built before the fields, because adicCampo passes txtDescMod to tie the model code to
		// its lookup.
		montaFK( lcModelo, txtCodMod, txtDescMod, "CodMod", "DescMod", "Cód.Mod.", "Descrição do modelo", "MODELO", "EQ" );

		pinCab = new JPanelPad( 760, 215 );
		setListaCampos( lcCampos );
		setPainel( pinCab, pnCliCab );

		adicCampo( txtCodOS, 7, 20, 80, 20, "CodOS", "Nº OS", (byte) 1, true );
		adicCampo( txtDtOS, 90, 20, 80, 20, "DtOS", "Data", (byte) -3, true );
		adicCampo( txtCodCli, 173, 20, 70, 20, "CodCli", "Cód.Cli.", (byte) 2, txtRazCli, true );
		adicDescFK( txtRazCli, 246, 20, 300, 20, "RazCli", "Razão social do cliente" );
		adicCampo( txtStatusOS, 549, 20, 60, 20, "StatusOS", "Status", (byte) -3, false );
		adicCampo( txtStatusFin, 612, 20, 60, 20, "StatusFin", "St.Fin.", (byte) -3, false );
		adicCampo( txtCodOSOrig, 675, 20, 70, 20, "CodOSOrig", "OS orig.", (byte) -3, false );

		adicCampo( txtCodVend, 7, 60, 80, 20, "CodVend", "Cód.Vend.", (byte) 2, txtNomeVend, false );
		adicDescFK( txtNomeVend, 90, 60, 250, 20, "NomeVend", "Nome do vendedor" );
		adicCampo( txtCodPlanoPag, 343, 60, 80, 20, "CodPlanoPag", "Cód.P.pag.", (byte) 2, txtDescPlanoPag, false );
		adicDescFK( txtDescPlanoPag, 426, 60, 319, 20, "DescPlanoPag", "Descrição do plano de pagamento" );

		// adicDB binds the combos to the CodApar and CodOcul columns; the "..." buttons beside
		// them are plain components placed with adic and not stored.
		adicDB( cbAparelho, 7, 100, 180, 20, "CodApar", "Aparelho", false );
		adic( btAparelho, 190, 100, 30, 20 );
		adicCampo( txtCodMod, 226, 100, 70, 20, "CodMod", "Cód.Mod.", (byte) 2, txtDescMod, false );
		adicDescFK( txtDescMod, 299, 100, 210, 20, "DescMod", "Descrição do modelo" );
		adic( btModelo, 512, 100, 30, 20 );
		adicDB( cbOculos, 548, 100, 164, 20, "CodOcul", "Óculos", false );
		adic( btOculos, 715, 100, 30, 20 );

		adicCampo( txtVlrProdOS, 7, 140, 100, 20, "VlrProdOS", "Vlr.produtos", (byte) -3, false );
		adicCampo( txtVlrTotMaoObrOS, 110, 140, 100, 20, "VlrTotMaoObrOS", "Vlr.serviços", (byte) -3, false );
		adicCampo( txtVlrDescOS, 213, 140, 100, 20, "VlrDescOS", "Vlr.desconto", (byte) -3, false );
		adicCampo( txtVlrLiqOS, 316, 140, 100, 20, "VlrLiqOS", "Vlr.líquido", (byte) -3, false );

		// Invisible fields are stored with the header but not shown; they carry the closing data
		// and the split discounts.
		adicCampoInvisivel( txtVlrAdicOS, "VlrAdicOS", "Vlr.adicional", (byte) -3, false );
		adicCampoInvisivel( txtPercDescProd, "PercDescProd", "% Desc.produtos", (byte) -3, false );
		adicCampoInvisivel( txtVlrDescProd, "VlrDescProd", "Vlr.desc.produtos", (byte) -3, false );
		adicCampoInvisivel( txtPercDescServ, "PercDescServ", "% Desc.serviços", (byte) -3, false );
		adicCampoInvisivel( txtVlrDescServ, "VlrDescServ", "Vlr.desc.serviços", (byte) -3, false );
		adicCampoInvisivel( txtVlrAVistaProd, "VlrAVistaProd", "Vlr.a vista produtos", (byte) -3, false );
		adicCampoInvisivel( txtVlrAPrazoProd, "VlrAPrazoProd", "Vlr.a prazo produtos", (byte) -3, false );
		adicCampoInvisivel( txtVlrAVistaServ, "VlrAVistaServ", "Vlr.a vista serviços", (byte) -3, false );
		adicCampoInvisivel( txtVlrAPrazoServ, "VlrAPrazoServ", "Vlr.a prazo serviços", (byte) -3, false );
		adicCampoInvisivel( txtCodTipoCob, "CodTipoCob", "Cód.Tp.cob.", (byte) -3, false );
		adicCampoInvisivel( txtCodBanco, "CodBanco", "Cód.Banco", (byte) -3, false );
		adicCampoInvisivel( txtCodCartCob, "CodCartCob", "Cód.Cart.cob.", (byte) -3, false );
		adicCampoInvisivel( txtCpfCnpjNFCe, "CpfCnpjNFCe", "CPF/CNPJ NFCe", (byte) -3, false );
		adicCampoInvisivel( txtDataFecham, "DataFecham", "Dt.fechamento", (byte) -3, false );
		adicCampoInvisivel( txtHoraFecham, "HoraFecham", "Hr.fechamento", (byte) -3, false );
		adicCampoInvisivel( txtTipoOS, "TipoOS", "Tipo", (byte) -3, false );
		adicCampoInvisivel( txtBloqOS, "BloqOS", "Bloqueada", (byte) -3, false );

		adic( btFechar, 7, 175, 120, 30 );
		adic( btFecharPag, 130, 175, 120, 30 );
		adic( btRecebimento, 253, 175, 130, 30 );
		adic( btSituacao, 386, 175, 150, 30 );
		adic( btStatus, 539, 175, 100, 30 );
		adic( btReabrir, 642, 175, 103, 30 );

		// Closes the header field set onto the ORDSERVICO table of the VD module.
		setListaCampos( true, "ORDSERVICO", "VD" );
		lcCampos.setQueryInsert( false );
		setAltCab( 215 );

		// Situação e totais só mudam pelos botões e pelos itens.
		txtStatusOS.setAtivo( false );
		txtStatusFin.setAtivo( false );
		txtCodOSOrig.setAtivo( false );
		txtVlrProdOS.setAtivo( false );
		txtVlrTotMaoObrOS.setAtivo( false );
		txtVlrDescOS.setAtivo( false );
		txtVlrLiqOS.setAtivo( false );

		// adicItem switches the layout to the item panel and lcDet, so it must come before the
		// item fields; it also makes txtPrecoItOS the field that receives the product's base
		// price.
		adicItem( 760, txtCodItOS, "OS", 210, txtPrecoItOS );
		adicCampo( txtQtdItOS, 356, 20, 75, 20, "QtdItOS", "Qtd.", (byte) -3, true );
		adicCampo( txtPrecoItOS, 434, 20, 85, 20, "PrecoItOS", "Preço", (byte) -3, true );
		adicCampo( txtPercDescItOS, 522, 20, 55, 20, "PercDescItOS", "% Desc.", (byte) -3, false );
		adicCampo( txtVlrDescItOS, 580, 20, 75, 20, "VlrDescItOS", "Vlr.desc.", (byte) -3, false );
		adicCampo( txtVlrLiqItOS, 658, 20, 87, 20, "VlrLiqItOS", "Vlr.líquido", (byte) -3, false );
		adicCampoInvisivel( txtVlrProdItOS, "VlrProdItOS", "Vlr.bruto", (byte) -3, false );

		// Both field sets are now closed, so the grid can be built from the item fields.
		setListaCampos( true, "ITORDSERVICO", "VD" );
		lcDet.setQueryInsert( false );
		setAltDet( 55 );
		txtVlrLiqItOS.setAtivo( false );

		montaTab();
		tab.setTamColuna( 50, 0 );
		tab.setColunaInvisivel( 7 );

		btAparelho.setToolTipText( "Cadastro de aparelhos" );
		btModelo.setToolTipText( "Cadastro de modelos" );
		btOculos.setToolTipText( "Cadastro de óculos" );
		btFecharPag.setToolTipText( "Fechar a OS com as formas de pagamento (TEF)" );

		// Insert defaults only for the header; posts for both lists, told apart in beforePost by
		// the event source.
		lcCampos.addInsertListener( this );
		lcCampos.addPostListener( this );
		lcDet.addPostListener( this );
		lcProd.addCarregaListener( this );

		// Every button, including the "..." ones, is dispatched by actionPerformed.
		btFechar.addActionListener( this );
		btFecharPag.addActionListener( this );
		btRecebimento.addActionListener( this );
		btSituacao.addActionListener( this );
		btStatus.addActionListener( this );
		btReabrir.addActionListener( this );
		btAparelho.addActionListener( this );
		btModelo.addActionListener( this );
		btOculos.addActionListener( this );
	}

	/**
	 * A code of 0 or less leaves the OS field as it is and reloads with what it already contains.
	 */
	public void exec( int iCodOS ) {

		// For example exec(7) puts 7 in the OS number and loads that OS.
		if ( iCodOS > 0 ) {
			txtCodOS.setVlrInteger( iCodOS );
		}
		lcCampos.carregaDados();
	}

	/** "*" e "OA" são a OS aberta, como em EAbreOS. */
	private boolean osAberta() {

		// Trimmed so a padded "* " still counts as open; "OF" or "GA" return false.
		String sStatus = txtStatusOS.getVlrString().trim();
		return sStatus.equals( "" ) || sStatus.equals( "*" ) || sStatus.equals( "OA" );
	}

	/** True with a saved OS on the screen; an OS being typed is saved first. */
	private boolean temOS() {

		// A header in insert or edit is posted first; if that post fails the method stops without
		// a message of its own.
		if ( ( lcCampos.getStatus() == ListaCampos.LCS_INSERT || lcCampos.getStatus() == ListaCampos.LCS_EDIT ) && !lcCampos.post() ) {
			return false;
		}
		// After that only a loaded, saved OS passes; any other state shows the message.
		if ( lcCampos.getStatus() != ListaCampos.LCS_SELECT ) {
			Funcoes.mensagemInforma( this, "Nenhuma OS foi selecionada!" );
			return false;
		}
		return true;
	}

	/**
	 * Soma os itens nos totais da OS aberta, separando os serviços (TIPOPROD 'S') dos produtos,
	 * como EEdtItensOS faz ao recalcular, e grava o cabeçalho.
	 */
	private void atualizaTotais() {

		// Skipped for a closed OS, so its stored totals are not recomputed from the items.
		if ( lcCampos.getStatus() != ListaCampos.LCS_SELECT || !osAberta() ) {
			return;
		}
		// The LEFT JOIN keeps items whose product is not found; their TIPOPROD is null, which is
		// not 'S', so they count as products. Example: a product item of 100.00 with 10.00
		// discount and a service item of 50.00 give sums of 100, 50, 10 and 0.
		String sSQL = "SELECT SUM(CASE WHEN P.TIPOPROD='S' THEN 0 ELSE IT.VLRPRODITOS END), "
				+ "SUM(CASE WHEN P.TIPOPROD='S' THEN IT.VLRPRODITOS ELSE 0 END), "
				+ "SUM(CASE WHEN P.TIPOPROD='S' THEN 0 ELSE IT.VLRDESCITOS END), "
				+ "SUM(CASE WHEN P.TIPOPROD='S' THEN IT.VLRDESCITOS ELSE 0 END) "
				+ "FROM VDITORDSERVICO IT LEFT JOIN EQPRODUTO P ON P.CODEMP=IT.CODEMPPD AND P.CODFILIAL=IT.CODFILIALPD AND P.CODPROD=IT.CODPROD "
				+ "WHERE IT.CODEMP=? AND IT.CODFILIAL=? AND IT.CODOS=?";
		try ( PreparedStatement ps = con.prepareStatement( sSQL ) ) {
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "VDITORDSERVICO" ) );
			ps.setInt( 3, txtCodOS.getVlrInteger() );
			// Each sum stays zero when the query returns null, as it does for an OS without items.
			BigDecimal[] bdSoma = { BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO };
			try ( ResultSet rs = ps.executeQuery() ) {
				if ( rs.next() ) {
					for ( int i = 0; i < bdSoma.length; i++ ) {
						if ( rs.getBigDecimal( i + 1 ) != null ) {
							bdSoma[ i ] = rs.getBigDecimal( i + 1 );
						}
					}
				}
			}
			// The header is put in edit mode before the totals are written; the item discount sums
			// replace any product and service discount saved earlier.
			lcCampos.edit();
			txtVlrProdOS.setVlrBigDecimal( bdSoma[ 0 ] );
			txtVlrTotMaoObrOS.setVlrBigDecimal( bdSoma[ 1 ] );
			txtVlrDescProd.setVlrBigDecimal( bdSoma[ 2 ] );
			txtVlrDescServ.setVlrBigDecimal( bdSoma[ 3 ] );
			calcLiquido();
			lcCampos.post();
		}
		catch ( SQLException err ) {
			Funcoes.mensagemErro( this, "Erro ao somar os itens da OS!\n" + err.getMessage(), true, con, err );
		}
	}

	/** Desconto e líquido da OS a partir dos valores e descontos de produtos e serviços. */
	private void calcLiquido() {

		// Example: products 100, services 50, additional 5, discounts 10 + 0 give a discount of 10
		// and a net of 100 + 50 + 5 − 10 = 145.
		txtVlrDescOS.setVlrBigDecimal( txtVlrDescProd.getVlrBigDecimal().add( txtVlrDescServ.getVlrBigDecimal() ) );
		txtVlrLiqOS.setVlrBigDecimal( txtVlrProdOS.getVlrBigDecimal().add( txtVlrTotMaoObrOS.getVlrBigDecimal() ).add( txtVlrAdicOS.getVlrBigDecimal() )
				.subtract( txtVlrDescOS.getVlrBigDecimal() ) );
	}

	/** The field's code, or null when it is empty. */
	private static Integer getCodigo( JTextFieldPad txt ) {

		// 0 or a negative value gives null, so the dialogs receive no code instead of 0.
		return txt.getVlrInteger() > 0 ? txt.getVlrInteger() : null;
	}

	private static void setCodigo( JTextFieldPad txt, Integer iCod ) {

		// Null, 0 or a negative code empties the field.
		txt.setVlrInteger( iCod != null && iCod > 0 ? iCod : null );
	}

	/** True with a saved and open OS on the screen, its totals summed again. */
	private boolean osParaFechar() {

		// temOS saves pending edits first; after that the OS must also be open.
		if ( !temOS() ) {
			return false;
		}
		if ( !osAberta() ) {
			Funcoes.mensagemInforma( this, "A OS não está aberta!" );
			return false;
		}
		// Totals are summed again so the dialogs see values matching the current items.
		atualizaTotais();
		return true;
	}

	/** Completa a OS com DLFechaOS e grava o que getValores devolve; a situação dela (posição 5) fecha a OS. */
	private void fechaOS() {

		if ( !osParaFechar() ) {
			return;
		}
		// Sem divisão gravada, o líquido vai todo a vista, para a soma que DLFechaOS confere bater.
		BigDecimal bdAVistaProd = txtVlrAVistaProd.getVlrBigDecimal();
		BigDecimal bdAVistaServ = txtVlrAVistaServ.getVlrBigDecimal();
		if ( bdAVistaProd.add( txtVlrAPrazoProd.getVlrBigDecimal() ).signum() == 0 ) {
			bdAVistaProd = txtVlrProdOS.getVlrBigDecimal().subtract( txtVlrDescProd.getVlrBigDecimal() );
		}
		if ( bdAVistaServ.add( txtVlrAPrazoServ.getVlrBigDecimal() ).signum() == 0 ) {
			bdAVistaServ = txtVlrTotMaoObrOS.getVlrBigDecimal().subtract( txtVlrDescServ.getVlrBigDecimal() );
		}
		// Os percentuais de desconto e adicional da OS inteira só aparecem no leiaute não detalhado,
		// que DLFechaOS não usa.
		DLFechaOS dl = new DLFechaOS( this, txtCodOS.getVlrInteger(), txtVlrDescOS.getVlrBigDecimal().signum() > 0, txtVlrProdOS.getVlrBigDecimal(),
				BigDecimal.ZERO, txtVlrDescOS.getVlrBigDecimal(), BigDecimal.ZERO, txtVlrAdicOS.getVlrBigDecimal(), getCodigo( txtCodPlanoPag ),
				getCodigo( txtCodTipoCob ), txtCodBanco.getVlrString(), txtCodCartCob.getVlrString(), "N", bdAVistaProd,
				txtVlrAPrazoProd.getVlrBigDecimal(), bdAVistaServ, txtVlrAPrazoServ.getVlrBigDecimal(),
				txtPercDescProd.getVlrBigDecimal(), txtVlrDescProd.getVlrBigDecimal(), txtPercDescServ.getVlrBigDecimal(),
				txtVlrDescServ.getVlrBigDecimal(), txtVlrTotMaoObrOS.getVlrBigDecimal(), txtCodCli.getVlrInteger() <= 1 );
		// The dialog needs the connection before it is shown; setVisible returns when it closes,
		// so OK and getValores are read afterwards.
		dl.setConexao( con );
		dl.setVisible( true );
		if ( dl.OK ) {
			Object[] oValores = dl.getValores();
			// The positions of getValores are copied into their header fields, then the net is
			// recomputed from the new additional value and discounts.
			lcCampos.edit();
			txtVlrAdicOS.setVlrBigDecimal( (BigDecimal) oValores[ 3 ] );
			setCodigo( txtCodPlanoPag, (Integer) oValores[ 4 ] );
			setCodigo( txtCodTipoCob, (Integer) oValores[ 8 ] );
			txtCodBanco.setVlrString( (String) oValores[ 9 ] );
			txtCodCartCob.setVlrString( (String) oValores[ 10 ] );
			txtVlrAVistaProd.setVlrBigDecimal( (BigDecimal) oValores[ 15 ] );
			txtVlrAPrazoProd.setVlrBigDecimal( (BigDecimal) oValores[ 16 ] );
			txtVlrAVistaServ.setVlrBigDecimal( (BigDecimal) oValores[ 17 ] );
			txtVlrAPrazoServ.setVlrBigDecimal( (BigDecimal) oValores[ 18 ] );
			txtPercDescProd.setVlrBigDecimal( (BigDecimal) oValores[ 19 ] );
			txtVlrDescProd.setVlrBigDecimal( (BigDecimal) oValores[ 20 ] );
			txtPercDescServ.setVlrBigDecimal( (BigDecimal) oValores[ 21 ] );
			txtVlrDescServ.setVlrBigDecimal( (BigDecimal) oValores[ 22 ] );
			calcLiquido();
			// aplicaSituacao posts these changes together with the situation and reloads.
			aplicaSituacao( (String) oValores[ 5 ] );
		}
		// The dialog is released whether or not it was confirmed.
		dl.dispose();
	}

	/**
	 * Fecha a OS com DLFechaOSFormaPag, que lança as formas de pagamento ela mesma e só dá OK com
	 * o valor todo pago: a OS fica fechada e paga.
	 */
	private void fechaOSFormaPag() {

		if ( !osParaFechar() ) {
			return;
		}
		// A missing payment plan is passed as 0.
		Integer iCodPlanoPag = getCodigo( txtCodPlanoPag );
		// The TEF option is on when the ini key tef.pasta has a non-empty value.
		DLFechaOSFormaPag dl = new DLFechaOSFormaPag( this, txtCodOS.getVlrInteger(), txtVlrLiqOS.getVlrBigDecimal(), txtCodCli.getVlrInteger(),
				Aplicativo.getIni( "tef.pasta" ).length() > 0, iCodPlanoPag == null ? 0 : iCodPlanoPag, txtVlrProdOS.getVlrBigDecimal(),
				txtVlrTotMaoObrOS.getVlrBigDecimal(), txtPercDescProd.getVlrBigDecimal(), txtVlrDescProd.getVlrBigDecimal(),
				txtPercDescServ.getVlrBigDecimal(), txtVlrDescServ.getVlrBigDecimal() );
		dl.setConexao( con );
		dl.setVisible( true );
		if ( dl.OK ) {
			lcCampos.edit();
			// The dialog's choices replace plan, discounts and the CPF/CNPJ for the NFCe before
			// the net is recomputed.
			setCodigo( txtCodPlanoPag, dl.getCodPlanoPagEscolhido() );
			txtPercDescProd.setVlrBigDecimal( dl.getPercDescProdEscolhido() );
			txtVlrDescProd.setVlrBigDecimal( dl.getVlrDescProdEscolhido() );
			txtPercDescServ.setVlrBigDecimal( dl.getPercDescServEscolhido() );
			txtVlrDescServ.setVlrBigDecimal( dl.getVlrDescServEscolhido() );
			txtCpfCnpjNFCe.setVlrString( dl.getCpfCnpjEscolhido() );
			calcLiquido();
			// O líquido é o que foi pago: com a base "Produtos" do diálogo os serviços ficam fora.
			txtVlrLiqOS.setVlrBigDecimal( valorPago() );
			// Financial status P, then situation 0 closes the OS with date and time and posts
			// everything in one save.
			txtStatusFin.setVlrString( "P" );
			aplicaSituacao( "0" );
		}
		dl.dispose();
	}

	/** A soma das formas de pagamento lançadas na OS (VDORDSERVFORMPAG). */
	private BigDecimal valorPago() {

		// An aggregate always returns one row, and COALESCE turns an OS without payments into 0.
		try ( PreparedStatement ps = con.prepareStatement( "SELECT COALESCE(SUM(VLRACUM), 0) FROM VDORDSERVFORMPAG WHERE CODEMP=? AND CODFILIAL=? AND CODOS=?" ) ) {
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "VDORDSERVFORMPAG" ) );
			ps.setInt( 3, txtCodOS.getVlrInteger() );
			try ( ResultSet rs = ps.executeQuery() ) {
				rs.next();
				return rs.getBigDecimal( 1 );
			}
		}
		catch ( SQLException err ) {
			Funcoes.mensagemErro( this, "Erro ao somar as formas de pagamento da OS!\n" + err.getMessage(), true, con, err );
			// On failure the net already on screen is kept.
			return txtVlrLiqOS.getVlrBigDecimal();
		}
	}

	/**
	 * Grava a situação escolhida (códigos de DLAlterarSituacaoOS): as da OS em STATUSOS, as do
	 * financeiro em STATUSFIN. Reabrir passa por EAbreOS.reabrir; Garantia pede a OS de origem.
	 */
	private void aplicaSituacao( String sSituacao ) {

		// Reopening does not edit the header; EAbreOS.reabrir gets the current status, block flag
		// and financial status, and the OS is then reloaded from the database.
		if ( "3".equals( sSituacao ) ) {
			EAbreOS.reabrir( con, txtCodOS.getVlrInteger(), txtStatusOS.getVlrString().trim(), txtBloqOS.getVlrString(), txtStatusFin.getVlrString().trim() );
			lcCampos.carregaDados();
			return;
		}
		// Every other code edits the header before changing fields.
		lcCampos.edit();
		switch ( sSituacao ) {
			case "0":
				// Situation 0 closes the OS, stamping the current date and a time such as
				// "14:05:09".
				txtStatusOS.setVlrString( "OF" );
				txtDataFecham.setVlrDate( new Date() );
				txtHoraFecham.setVlrString( new SimpleDateFormat( "HH:mm:ss" ).format( new Date() ) );
				break;
			case "5":
				// Warranty asks for an original OS of the same client.
				DLOSVinc dl = new DLOSVinc( this, txtCodCli.getVlrInteger() );
				dl.setConexao( con );
				dl.setVisible( true );
				int iCodOSOrig = dl.getCodOSSelecionada();
				dl.dispose();
				// Without a chosen OS the pending edit is cancelled, including any values a caller
				// set before this call.
				if ( iCodOSOrig <= 0 ) {
					lcCampos.cancel();
					return;
				}
				txtCodOSOrig.setVlrInteger( iCodOSOrig );
				txtStatusOS.setVlrString( "GA" );
				break;
			default:
				// A code found in neither map changes nothing, but the header is still posted.
				if ( STATUSOS.containsKey( sSituacao ) ) {
					txtStatusOS.setVlrString( STATUSOS.get( sSituacao ) );
				}
				else if ( STATUSFIN.containsKey( sSituacao ) ) {
					txtStatusFin.setVlrString( STATUSFIN.get( sSituacao ) );
				}
				break;
		}
		// The OS is reloaded only when the post succeeded.
		if ( lcCampos.post() ) {
			lcCampos.carregaDados();
		}
	}

	private void alteraSituacao() {

		if ( !temOS() ) {
			return;
		}
		// The chosen situation is applied only when the dialog is confirmed.
		DLAlterarSituacaoOS dl = new DLAlterarSituacaoOS( this );
		dl.setConexao( con );
		dl.setVisible( true );
		if ( dl.OK ) {
			aplicaSituacao( dl.getSituacaoEscolhida() );
		}
		dl.dispose();
	}

	private void recebimento() {

		if ( !temOS() ) {
			return;
		}
		// The OS is reloaded after the dialog closes, so the screen shows what is stored.
		DLRecebimentoOS dl = new DLRecebimentoOS( this, con, txtCodOS.getVlrInteger(), txtTipoOS.getVlrString().trim() );
		dl.setVisible( true );
		dl.dispose();
		lcCampos.carregaDados();
	}

	private void editaStatus() {

		if ( !temOS() ) {
			return;
		}
		// Unlike the other actions, the OS is not reloaded afterwards.
		DLEditStatusOS dl = new DLEditStatusOS( txtCodOS.getVlrInteger() );
		dl.setConexao( con );
		dl.setVisible( true );
		dl.dispose();
	}

	/** Troca os itens de cb pelos de cbNovo, recém-montado do banco, mantendo o escolhido. */
	private void recarregaCombo( JComboBoxPad cb, JComboBoxPad cbNovo ) {

		// Recorded before the items change, so only a loaded OS is restored at the end.
		boolean bCarregada = lcCampos.getStatus() == ListaCampos.LCS_SELECT;
		// With nothing selected the saved choice is null and the combo is left empty.
		Integer iEscolhido = cb.getSelectedIndex() < 0 ? null : cb.getVlrInteger();
		Vector<Object> vLabs = new Vector<Object>();
		Vector<Object> vVals = new Vector<Object>();
		// cbNovo is used only as a source: each item is read by selecting it in turn.
		for ( int i = 0; i < cbNovo.getItemCount(); i++ ) {
			cbNovo.setSelectedIndex( i );
			vLabs.addElement( cbNovo.getSelectedItem() );
			vVals.addElement( cbNovo.getVlrInteger() );
		}
		cb.setItens( vLabs, vVals );
		// Puts back the previous choice among the new items.
		cb.setVlrInteger( iEscolhido );
		// Trocar os itens não altera a OS carregada.
		if ( bCarregada ) {
			lcCampos.cancel();
		}
	}

	public void actionPerformed( ActionEvent evt ) {

		if ( evt.getSource() == btFechar ) {
			fechaOS();
		}
		else if ( evt.getSource() == btFecharPag ) {
			fechaOSFormaPag();
		}
		else if ( evt.getSource() == btRecebimento ) {
			recebimento();
		}
		else if ( evt.getSource() == btSituacao ) {
			alteraSituacao();
		}
		else if ( evt.getSource() == btStatus ) {
			editaStatus();
		}
		else if ( evt.getSource() == btReabrir ) {
			// Reopening needs only a saved OS; it does not check whether it is open.
			if ( temOS() ) {
				aplicaSituacao( "3" );
			}
		}
		else if ( evt.getSource() == btAparelho ) {
			DLAparelho dl = new DLAparelho();
			dl.setConexao( con );
			dl.setVisible( true );
			dl.dispose();
			// The combo is rebuilt so an equipment registered in the dialog can be chosen.
			recarregaCombo( cbAparelho, EAparelho.montaComboAparelho( con ) );
		}
		else if ( evt.getSource() == btModelo ) {
			DLModelo dl = new DLModelo();
			dl.setConexao( con );
			dl.setVisible( true );
			dl.dispose();
			lcModelo.carregaDados();
		}
		else if ( evt.getSource() == btOculos ) {
			DLOculos dl = new DLOculos();
			dl.setConexao( con );
			dl.setVisible( true );
			dl.dispose();
			recarregaCombo( cbOculos, DLOculos.montaComboOculos( con ) );
		}
		// Every event also reaches the inherited handler, so the base screen's own buttons keep
		// working.
		super.actionPerformed( evt );
	}

	/** A OS nova: de hoje, aberta, desbloqueada, sem financeiro e sem equipamento. */
	public void afterInsert( InsertEvent ievt ) {

		// Item inserts pass through; only a new header gets these defaults.
		if ( ievt.getListaCampos() == lcCampos ) {
			txtDtOS.setVlrDate( new Date() );
			txtStatusOS.setVlrString( "*" );
			txtStatusFin.setVlrString( "A" );
			txtBloqOS.setVlrString( "N" );
			txtTipoOS.setVlrString( "O" );
			// Index -1 leaves both combos with no selection.
			cbAparelho.setSelectedIndex( -1 );
			cbOculos.setSelectedIndex( -1 );
		}
	}

	/**
	 * O item leva valor bruto, desconto (o percentual, quando há, manda) e líquido, como em
	 * EEdtItensOS; depois de gravado, os totais da OS são somados de novo.
	 */
	public void beforePost( PostEvent pevt ) {

		if ( pevt.getSource() == lcDet ) {
			// Example, with casasDecFin of 2: 3 × 12.345 = 37.035 rounds to 37.04; at 10% the
			// discount is 37.04 × 10 / 100 = 3.704, or 3.70, and the net 33.34.
			BigDecimal bdVlrProd = txtQtdItOS.getVlrBigDecimal().multiply( txtPrecoItOS.getVlrBigDecimal() ).setScale( Aplicativo.casasDecFin, RoundingMode.HALF_UP );
			// With a percentage of zero the typed discount value is kept.
			if ( txtPercDescItOS.getVlrBigDecimal().signum() > 0 ) {
				txtVlrDescItOS.setVlrBigDecimal( bdVlrProd.multiply( txtPercDescItOS.getVlrBigDecimal() ).divide( new BigDecimal( 100 ), Aplicativo.casasDecFin,
						RoundingMode.HALF_UP ) );
			}
			txtVlrProdItOS.setVlrBigDecimal( bdVlrProd );
			txtVlrLiqItOS.setVlrBigDecimal( bdVlrProd.subtract( txtVlrDescItOS.getVlrBigDecimal() ) );
			// Runs once ListaCampos has written the item (there is no afterPost).
			SwingUtilities.invokeLater( this::atualizaTotais );
		}
		else if ( pevt.getSource() == lcCampos ) {
			// "<Selecione>" grava nulo.
			if ( cbAparelho.getVlrInteger() <= 0 ) {
				cbAparelho.setSelectedIndex( -1 );
			}
			if ( cbOculos.getVlrInteger() <= 0 ) {
				cbOculos.setSelectedIndex( -1 );
			}
		}
	}

	/** The lookups and the equipment combos need the connection before any load. */
	public void setConexao( Connection cn ) {

		// The screen and its inherited lookups get the connection first, then the model lookup,
		// then both combos are filled from the database.
		super.setConexao( cn );
		lcModelo.setConexao( cn );
		recarregaCombo( cbAparelho, EAparelho.montaComboAparelho( cn ) );
		recarregaCombo( cbOculos, DLOculos.montaComboOculos( cn ) );
	}
}
