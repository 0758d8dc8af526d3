/*
 * Dialog that lets a user review and complete a product record pre-filled from an electronic
 * invoice (NFe) XML before it is registered. The caller fills the fields through the set* methods,
 * which also reload the matching lookup lists for unit, fiscal class, brand, group and stock
 * location. The caller then shows the dialog and, after it closes, reads the public OK flag and
 * the get* methods. While the user edits, focusLost keeps dependent fields in step: it derives the
 * auxiliary description, recomputes sale prices and margins, and fills the conversion unit when
 * the chosen unit differs from the XML one.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.EDialogo;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JLabel;

import org.freedom.componentes.GuardaCampo;
import org.freedom.componentes.JComboBoxPad;
import org.freedom.componentes.JLabelPad;
import org.freedom.componentes.JPanelPad;
import org.freedom.componentes.JTextFieldFK;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;

public class DLCadasProdXML extends EDialogo implements FocusListener {

	private static final long serialVersionUID = 1L;

	/**
	 * Quantity and price scales are copied from the application settings when the dialog is built,
	 * so later changes to those settings do not reach an open dialog.
	 */
	private int casasDec = Aplicativo.casasDec;

	private int casasDecFin = Aplicativo.casasDecFin;

	/**
	 * Fixed scale of five decimals, used for the purchase price and profit fields and for the
	 * divisions in recalcularPrecosVenda.
	 */
	private int casasDecCusto = 5;

	/**
	 * Set to true only by a successful OK click that passes validation, and to false on Cancel.
	 * The caller reads it after the dialog is disposed to decide whether to use the getters.
	 */
	public boolean OK = false;

	private JPanelPad pin = new JPanelPad( 680, 510 );

	private JTextFieldPad txtDescProd = new JTextFieldPad( 0, 100, 0 );

	private JTextFieldPad txtDescAuxProd = new JTextFieldPad( 0, 40, 0 );

	private JTextFieldPad txtRefProd = new JTextFieldPad( 0, 16, 0 );

	private JTextFieldPad txtCodBarProd = new JTextFieldPad( 0, 19, 0 );

	private JTextFieldPad txtCodFabProd = new JTextFieldPad( 0, 19, 0 );

	/**
	 * Read-only copy of the fiscal code as received, kept apart from txtCodFisc so the original
	 * stays visible after the user picks another class.
	 */
	private JTextFieldPad txtNCMXML = new JTextFieldPad( 0, 8, 0 );

	private JTextFieldPad txtCodFisc = new JTextFieldPad( 0, 8, 0 ); // Classificação fiscal do
																		// Produto

	private JTextFieldFK txtDescFisc = new JTextFieldFK( 0, 50, 0 );

	/**
	 * Read-only unit from the XML, compared with txtCodUnid in focusLost to decide whether a
	 * conversion factor is needed.
	 */
	private JTextFieldPad txtUnidXML = new JTextFieldPad( 0, 14, 0 );

	private JTextFieldPad txtCodUnid = new JTextFieldPad( 0, 14, 0 );

	private JTextFieldFK txtDescUnid = new JTextFieldFK( 0, 60, 0 );

	private JTextFieldPad txtCodMarca = new JTextFieldPad( 0, 8, 0 );

	private JTextFieldFK txtDescMarca = new JTextFieldFK( 0, 40, 0 );

	private JTextFieldPad txtPrecoBaseProd = new JTextFieldPad( 8, 15, Aplicativo.casasDecFin );

	private JTextFieldPad txtPrecoAtacProd = new JTextFieldPad( 8, 15, casasDecFin );

	private JComboBoxPad cbTipoProd = null;

	private JTextFieldPad txtCodGrup = new JTextFieldPad( 0, 14, 0 );

	private JTextFieldFK txtDescGrup = new JTextFieldFK( 0, 50, 0 );

	private JTextFieldPad txtCodAlmox = new JTextFieldPad( 4, 8, 0 );

	private JTextFieldFK txtDescAlmox = new JTextFieldFK( 0, 40, 0 );

	private JTextFieldPad txtUnidFat = new JTextFieldPad( 0, 14, 0 );

	private JTextFieldFK txtDescUnidFat = new JTextFieldFK( 0, 60, 0 );

	private JTextFieldPad txtFatConv = new JTextFieldPad( 8, 15, casasDec ); // Fator Conversao.
																			// Qtd.fisc * Fator
																			// = Qtd.Estoque

	private JTextFieldPad txtCodBarProdFatConv = new JTextFieldPad( 0, 14, 0 );

	private JTextFieldPad txtQtdMinProd = new JTextFieldPad( 8, 15, casasDec );

	private JTextFieldPad txtQtdMaxProd = new JTextFieldPad( 8, 15, casasDec );

	private JTextFieldPad txtLocalProd = new JTextFieldPad( 0, 15, 0 );

	private JTextFieldPad txtPercLucroVare = new JTextFieldPad( 8, 8, 4 );

	private JTextFieldPad txtPercLucroAtac = new JTextFieldPad( 8, 8, 4 );

	/**
	 * Read-only, so it only changes through setPrecoCompra. Both price recalculations use it as
	 * their base and do nothing while it is zero or negative.
	 */
	private JTextFieldPad txtPrecoCompra = new JTextFieldPad( 8, 18, casasDecCusto );

	private JTextFieldPad txtVlrLucro = new JTextFieldPad( 8, 18, casasDecCusto );

	private ListaCampos lcUnid = new ListaCampos( this, "UD" ); // Configuracoes do CAMPO código da unidade

	private ListaCampos lcFisc = new ListaCampos( this, "FC" ); // Configuracoes do CAMPO classificcao fiscal

	private ListaCampos lcMarca = new ListaCampos( this, "MC" );

	private ListaCampos lcGrup = new ListaCampos( this, "GP" ); // Configuracoes do CAMPO código do Grupo

	private ListaCampos lcAlmox = new ListaCampos( this, "AX" ); // Configuracoes do CAMPO código do Almox

	/**
	 * Built without a prefix and with setUsaME(false) in the constructor, unlike the other five
	 * lookup lists.
	 */
	private ListaCampos lcUnidFat = new ListaCampos( this ); // Configuracoes do CAMPO código da Unidade do fator de
																// conversao

	public DLCadasProdXML() {

		setTitulo( "Cadastro de Produto via XML", this.getClass().getName() );

		setAtribos( 700, 530 );

		// The two vectors are parallel: the label at index i is shown in the combo and the code at
		// the same index is what getTipoProd returns. Adding a type means appending to both in the
		// same position.
		Vector<String> vTipoLab = new Vector<String>();
		Vector<String> vTipoVal = new Vector<String>();

		vTipoVal.addElement( "P" );
		vTipoLab.addElement( "Comercio" );
		vTipoVal.addElement( "S" );
		vTipoLab.addElement( "Servico" );
		vTipoVal.addElement( "T" );
		vTipoLab.addElement( "Terceiro" );
		vTipoVal.addElement( "F" );
		vTipoLab.addElement( "Fabricacao" );
		vTipoVal.addElement( "M" );
		vTipoLab.addElement( "Mat.prima" );
		vTipoVal.addElement( "N" );
		vTipoLab.addElement( "Mat.prima/Com." );
		vTipoVal.addElement( "E" );
		vTipoLab.addElement( "Embalagem" );
		vTipoVal.addElement( "O" );
		vTipoLab.addElement( "Patrimonio" );
		vTipoVal.addElement( "C" );
		vTipoLab.addElement( "Consumo" );
		vTipoVal.addElement( "V" );
		vTipoLab.addElement( "Manut.Veículo" );
		vTipoVal.addElement( "Q" );
		vTipoLab.addElement( "Manut.Equipamentos" );
		vTipoVal.addElement( "I" );
		vTipoLab.addElement( "Manut.Imóveis" );
		vTipoVal.addElement( "L" );
		vTipoLab.addElement( "Mat.Escritório" );
		vTipoVal.addElement( "D" );
		vTipoLab.addElement( "Desp.Diversas" );
		vTipoVal.addElement( "B" );
		vTipoLab.addElement( "Bonif./Brinde" );
		vTipoVal.addElement( "R" );
		vTipoLab.addElement( "Perda" );

		cbTipoProd = new JComboBoxPad( vTipoLab, vTipoVal, 0, 1, 0 );
		// Defaults the type to "P" so getTipoProd has a value even when the caller never calls
		// setTipoProd.
		cbTipoProd.setVlrString( "P" );

		// Each lookup list pairs a key field with a description field, then is made read-only and
		// bound to its key field as a foreign key. The same pattern repeats below for the
		// conversion unit, brand, fiscal class, group and stock location.
		lcUnid.add( new GuardaCampo( txtCodUnid, "CodUnid", "Cód.Unid.", (byte) 1, true ) );
		lcUnid.add( new GuardaCampo( txtDescUnid, "DescUnid", "Descrição da Unidade", (byte) -3, false ) );
		lcUnid.montaSql( false, "UNIDADE", "EQ" );
		lcUnid.setReadOnly( true );
		lcUnid.setQueryCommit( false );
		txtCodUnid.setTabelaExterna( lcUnid );
		txtCodUnid.setFK( true );

		// Unidade de conversão entre a Unidade da NFe e a unidade mínima vendável na empresa (fator de conversão)
		lcUnidFat.setUsaME( false );
		lcUnidFat.add( new GuardaCampo( txtUnidFat, "CodUnid", "Cód.Unid.", (byte) 1, false ) );
		lcUnidFat.add( new GuardaCampo( txtDescUnidFat, "DescUnid", "Descrição da Unidade", (byte) -3, false ) );
		lcUnidFat.montaSql( false, "UNIDADE", "EQ" );
		lcUnidFat.setReadOnly( true );
		lcUnidFat.setQueryCommit( false );
		// Only this description field is also bound directly to its list with setListaCampos.
		txtDescUnidFat.setListaCampos( lcUnidFat );
		txtUnidFat.setTabelaExterna( lcUnidFat );
		txtUnidFat.setFK( true );

		// marca

		lcMarca.add( new GuardaCampo( txtCodMarca, "CodMarca", "Cód.Marca", (byte) 1, true ) );
		lcMarca.add( new GuardaCampo( txtDescMarca, "DescMarca", "Descrição da Marca", (byte) -3, false ) );
		lcMarca.montaSql( false, "MARCA", "EQ" );
		lcMarca.setReadOnly( true );
		lcMarca.setQueryCommit( false );
		txtCodMarca.setTabelaExterna( lcMarca );
		txtCodMarca.setFK( true );

		lcFisc.add( new GuardaCampo( txtCodFisc, "CodFisc", "Cód.C.fisc.", (byte) 1, true ) );
		lcFisc.add( new GuardaCampo( txtDescFisc, "DescFisc", "Descrição da Classificação fiscal", (byte) -3, false ) );
		// Limits the fiscal class lookup to rows whose ATIVOFISC column is 'S'.
		lcFisc.setWhereAdic( "ATIVOFISC = 'S' " );
		lcFisc.montaSql( false, "CLFISCAL", "LF" );
		lcFisc.setReadOnly( true );
		lcFisc.setQueryCommit( false );
		txtCodFisc.setTabelaExterna( lcFisc );
		txtCodFisc.setFK( true );

		lcGrup.add( new GuardaCampo( txtCodGrup, "CodGrup", "Cód.Grupo", (byte) 1, true ) );
		lcGrup.add( new GuardaCampo( txtDescGrup, "DescGrup", "Descrição do Grupo", (byte) -3, false ) );
		lcGrup.montaSql( false, "GRUPO", "EQ" );
		lcGrup.setReadOnly( true );
		lcGrup.setQueryCommit( false );
		txtCodGrup.setTabelaExterna( lcGrup );
		txtCodGrup.setFK( true );

		lcAlmox.add( new GuardaCampo( txtCodAlmox, "CodAlmox", "Cód.Almox.", (byte) 1, true ) );
		lcAlmox.add( new GuardaCampo( txtDescAlmox, "DescAlmox", "Descrição do Almoxarifado", (byte) -3, false ) );
		lcAlmox.montaSql( false, "ALMOX", "EQ" );
		lcAlmox.setReadOnly( true );
		lcAlmox.setQueryCommit( false );
		txtCodAlmox.setTabelaExterna( lcAlmox );
		txtCodAlmox.setFK( true );

		// The XML unit, the XML NCM and the purchase price are locked because they show values
		// that came from the invoice.
		txtUnidXML.setSoLeitura( true );
		txtNCMXML.setSoLeitura( true );
		txtPrecoCompra.setSoLeitura( true );

		// These five fields drive the derived values handled in focusLost. The listeners are
		// registered before montaTela, which only places components.
		txtCodUnid.addFocusListener( this );
		txtDescProd.addFocusListener( this );
		txtPrecoBaseProd.addFocusListener( this );
		txtPercLucroVare.addFocusListener( this );
		txtPercLucroAtac.addFocusListener( this );

		montaTela();

	}

	/**
	 * Lays out three titled groups on a fixed 680x510 panel using absolute coordinates:
	 * identification, prices and conversion factor. It also wires the OK and Cancel buttons to
	 * actionPerformed.
	 */
	private void montaTela() {

		c.add( pin );

		JLabel lbIdent = new JLabel();
		lbIdent.setBorder( BorderFactory.createTitledBorder( "Identificacao do Produto" ) );
		pin.adic( lbIdent, 7, 0, 663, 245 );

		pin.adic( new JLabelPad( "Descricao do Produto" ), 17, 20, 636, 20 );
		pin.adic( txtDescProd, 17, 40, 636, 20 );
		pin.adic( new JLabelPad( "Descricao Auxiliar" ), 17, 60, 350, 20 );
		pin.adic( txtDescAuxProd, 17, 80, 350, 20 );
		pin.adic( new JLabelPad( "Tipo de Produto" ), 370, 60, 150, 20 );
		pin.adic( cbTipoProd, 370, 80, 150, 20 );
		pin.adic( new JLabelPad( "Referencia" ), 523, 60, 130, 20 );
		pin.adic( txtRefProd, 523, 80, 130, 20 );
		pin.adic( new JLabelPad( "Cod.Barras" ), 17, 100, 170, 20 );
		pin.adic( txtCodBarProd, 17, 120, 170, 20 );
		pin.adic( new JLabelPad( "Cod.Fabricante" ), 190, 100, 170, 20 );
		pin.adic( txtCodFabProd, 190, 120, 170, 20 );
		pin.adic( new JLabelPad( "Unid.XML" ), 363, 100, 130, 20 );
		pin.adic( txtUnidXML, 363, 120, 130, 20 );
		pin.adic( new JLabelPad( "NCM XML" ), 496, 100, 157, 20 );
		pin.adic( txtNCMXML, 496, 120, 157, 20 );

		pin.adic( new JLabelPad( "Cód.Unid." ), 17, 140, 80, 20 );
		pin.adic( txtCodUnid, 17, 160, 80, 20 );
		pin.adic( new JLabelPad( "Descrição da Unidade" ), 100, 140, 230, 20 );
		pin.adic( txtDescUnid, 100, 160, 230, 20 );

		pin.adic( new JLabelPad( "Cód.Marca" ), 333, 140, 80, 20 );
		pin.adic( txtCodMarca, 333, 160, 80, 20 );
		pin.adic( new JLabelPad( "Descrição da Marca" ), 416, 140, 237, 20 );
		pin.adic( txtDescMarca, 416, 160, 237, 20 );

		pin.adic( new JLabelPad( "Cód.Grupo" ), 17, 180, 80, 20 );
		pin.adic( txtCodGrup, 17, 200, 80, 20 );
		pin.adic( new JLabelPad( "Descrição do Grupo" ), 100, 180, 230, 20 );
		pin.adic( txtDescGrup, 100, 200, 230, 20 );
		pin.adic( new JLabelPad( "Cód.Almox." ), 333, 180, 80, 20 );
		pin.adic( txtCodAlmox, 333, 200, 80, 20 );
		pin.adic( new JLabelPad( "Descrição do Almoxarifado" ), 416, 180, 237, 20 );
		pin.adic( txtDescAlmox, 416, 200, 237, 20 );

		JLabel lbGrup = new JLabel();
		lbGrup.setBorder( BorderFactory.createTitledBorder( "Preços" ) );
		pin.adic( lbGrup, 7, 250, 663, 80 );

		pin.adic( new JLabelPad( "Preço Compra" ), 17, 270, 100, 20 );
		pin.adic( txtPrecoCompra, 17, 290, 100, 20 );
		pin.adic( new JLabelPad( "% Lucro Varejo" ), 120, 270, 100, 20 );
		pin.adic( txtPercLucroVare, 120, 290, 100, 20 );
		pin.adic( new JLabelPad( "% Lucro Atacado" ), 223, 270, 100, 20 );
		pin.adic( txtPercLucroAtac, 223, 290, 100, 20 );
		pin.adic( new JLabelPad( "Preço Base" ), 326, 270, 100, 20 );
		pin.adic( txtPrecoBaseProd, 326, 290, 100, 20 );
		pin.adic( new JLabelPad( "Preço Atacado" ), 429, 270, 100, 20 );
		pin.adic( txtPrecoAtacProd, 429, 290, 100, 20 );
		pin.adic( new JLabelPad( "Valor Lucro" ), 532, 270, 100, 20 );
		pin.adic( txtVlrLucro, 532, 290, 100, 20 );

		JLabel lbAlmox = new JLabel();
		lbAlmox.setBorder( BorderFactory.createTitledBorder( "Fator de Conversão" ) );
		pin.adic( lbAlmox, 7, 340, 663, 100 );
		pin.adic( new JLabelPad( "Cód.Unid.XML" ), 17, 360, 100, 20 );
		pin.adic( txtUnidFat, 17, 380, 100, 20 );
		pin.adic( new JLabelPad( "Descrição da Unidade" ), 120, 360, 180, 20 );
		pin.adic( txtDescUnidFat, 120, 380, 180, 20 );
		pin.adic( new JLabelPad( "Fator de conv." ), 303, 360, 100, 20 );
		pin.adic( txtFatConv, 303, 380, 100, 20 );

		pin.adic( new JLabelPad( "Obs: X unidades do XML(NFe) correspondem a Y unidades mínimas vendidas na empresa." ), 17, 400, 636, 20 );

		btOK.addActionListener( this );
		btCancel.addActionListener( this );

		// Pale yellow marks the description, unit and base price fields. actionPerformed checks
		// only the description and unit on OK.
		txtDescProd.setBackground( new Color( 255, 255, 200 ) );
		txtCodUnid.setBackground( new Color( 255, 255, 200 ) );
		txtPrecoBaseProd.setBackground( new Color( 255, 255, 200 ) );


	}

	public void setDescProd( String v ) {

		txtDescProd.setVlrString( v );
	}

	public void setDescAuxProd( String v ) {

		txtDescAuxProd.setVlrString( v );
	}

	public void setRefProd( String v ) {

		txtRefProd.setVlrString( v );
	}

	public void setCodBarProd( String v ) {

		txtCodBarProd.setVlrString( v );
	}

	public void setCodFabProd( String v ) {

		txtCodFabProd.setVlrString( v );
	}

	public void setTipoProd( String v ) {

		cbTipoProd.setVlrString( v );
	}

	/**
	 * Sets the base for both recalculations. It does not recompute the other prices by itself;
	 * that happens when the user leaves a margin or base price field.
	 */
	public void setPrecoCompra( BigDecimal v ) {
		txtPrecoCompra.setVlrBigDecimal( v );
	}

	/**
	 * Writes the base price without updating the margin or profit fields. Those are recomputed
	 * only when the field loses focus.
	 */
	public void setPrecoProd( BigDecimal v ) {

		txtPrecoBaseProd.setVlrBigDecimal( v );
	}

	public void setPercLucroVare( BigDecimal v ) {
		txtPercLucroVare.setVlrBigDecimal( v );
	}

	public void setPercLucroAtac( BigDecimal v ) {
		txtPercLucroAtac.setVlrBigDecimal( v );
	}

	/**
	 * Fills both the editable fiscal code and its read-only XML copy with the same value, then
	 * reloads the fiscal class lookup for it.
	 */
	public void setCodFisc( final String cod ) {

		txtCodFisc.setVlrString( cod );
		txtNCMXML.setVlrString( cod );
		lcFisc.carregaDados( false );
	}

	/**
	 * Fills both the chosen unit and the XML unit with the same code, so they start equal and no
	 * conversion unit is filled until the user changes txtCodUnid.
	 */
	public void setCodUnid( String codunid ) {

		txtCodUnid.setVlrString( codunid );
		txtUnidXML.setVlrString( codunid );
		lcUnid.carregaDados( false );
	}

	public void setCodMarca( String codmarca ) {

		txtCodMarca.setVlrString( codmarca );
		lcMarca.carregaDados( false );
	}

	public void setCodGrup( String codGrup ) {

		txtCodGrup.setVlrString( codGrup );
		lcGrup.carregaDados( false );
	}

	/**
	 * Takes an int, so the stock location code is set with setVlrInteger rather than as a string,
	 * then reloaded like the other lookups.
	 */
	public void setCodAlmox( int codAlmox ) {

		txtCodAlmox.setVlrInteger( codAlmox );
		lcAlmox.carregaDados( false );
	}

	/**
	 * String getters trim the field value. The fiscal getters below also remove dots.
	 */
	public String getDescProd() {

		return txtDescProd.getVlrString().trim();
	}

	public String getDescAuxProd() {

		return txtDescAuxProd.getVlrString().trim();
	}

	public String getRefProd() {

		return txtRefProd.getVlrString().trim();
	}

	public String getCodBarProd() {

		return txtCodBarProd.getVlrString().trim();
	}

	public String getCodFabProd() {
		return txtCodFabProd.getVlrString().trim();
	}

	public String getCodFisc() {

		// Removes every dot after trimming, so a formatted code such as "1234.56.78" is returned
		// as "12345678".
		return txtCodFisc.getVlrString().trim().replace( ".", "" );
	}

	public String getNCMXML() {

		return txtNCMXML.getVlrString().trim().replace( ".", "" );
	}

	public String getCodUnid() {

		return txtCodUnid.getVlrString().trim();
	}

	public String getTipoProd() {

		// Returns the code from the parallel value vector, for example "S" when "Servico" is
		// selected, not the label.
		return cbTipoProd.getVlrString();
	}

	public String getCodGrup() {

		return txtCodGrup.getVlrString().trim();
	}

	public String getCodMarca() {

		return txtCodMarca.getVlrString().trim();
	}

	public int getCodAlmox() {

		return txtCodAlmox.getVlrInteger();
	}

	public BigDecimal getPrecoProd() {

		return txtPrecoBaseProd.getVlrBigDecimal();
	}

	public String getUnidFat() {

		return txtUnidFat.getVlrString().trim();
	}

	public BigDecimal getFatConv() {

		return txtFatConv.getVlrBigDecimal();
	}

	/**
	 * Derives both sale prices from the purchase price and the two margin percentages, each
	 * rounded HALF_UP to five decimals. Example: purchase 10.00 and retail margin 30 give 10.00 *
	 * 30 / 100 = 3.00000, so the base price is 13.00000 and the profit is 3.00000. The same
	 * formula with the wholesale margin gives the wholesale price. With a zero or negative
	 * purchase price nothing is changed.
	 */
	private void recalcularPrecosVenda() {

		BigDecimal bdCompra = txtPrecoCompra.getVlrBigDecimal();
		BigDecimal bdPercVare = txtPercLucroVare.getVlrBigDecimal();
		BigDecimal bdPercAtac = txtPercLucroAtac.getVlrBigDecimal();
		BigDecimal bdCem = new BigDecimal( "100" );

		if ( bdCompra.compareTo( BigDecimal.ZERO ) > 0 ) { // Se preço de compra for positivo

			// Recalcula o preço base
			BigDecimal bdVlrAcrescVare = bdCompra.multiply( bdPercVare ).divide( bdCem, casasDecCusto, RoundingMode.HALF_UP );
			BigDecimal bdNovoPrecoBase = bdCompra.add( bdVlrAcrescVare );
			txtPrecoBaseProd.setVlrBigDecimal( bdNovoPrecoBase );

			// Recalcula o preço atacado
			BigDecimal bdVlrAcrescAtac = bdCompra.multiply( bdPercAtac ).divide( bdCem, casasDecCusto, RoundingMode.HALF_UP );
			BigDecimal bdNovoPrecoAtac = bdCompra.add( bdVlrAcrescAtac );
			txtPrecoAtacProd.setVlrBigDecimal( bdNovoPrecoAtac );

			// Recalcula o valor do lucro
			txtVlrLucro.setVlrBigDecimal( bdNovoPrecoBase.subtract( bdCompra ) );
		}
	}

	/**
	 * Inverse of recalcularPrecosVenda for the retail side: it takes a base price the user typed
	 * and derives the profit and retail margin. Example: purchase 10.00 and base 12.50 give profit
	 * 2.50 and margin 2.50 * 100 / 10.00 = 25.0000. Both values must be positive. Otherwise the
	 * fields are left as they were, which also keeps the division away from a zero purchase price.
	 */
	private void recalcularPercentualVarejo() {

		BigDecimal bdCompra = txtPrecoCompra.getVlrBigDecimal();
		BigDecimal bdPrecoBase = txtPrecoBaseProd.getVlrBigDecimal();

		if ( bdCompra.compareTo( BigDecimal.ZERO ) > 0 && bdPrecoBase.compareTo( BigDecimal.ZERO ) > 0 ) {

			BigDecimal bdLucro = bdPrecoBase.subtract( bdCompra );
			txtVlrLucro.setVlrBigDecimal( bdLucro );
			// The margin is rounded to four decimals, matching the scale of txtPercLucroVare. A
			// base price below the purchase price produces a negative profit and margin.
			BigDecimal bdNovoPerc = bdLucro.multiply( new BigDecimal( "100" ) ).divide( bdCompra, 4, RoundingMode.HALF_UP );
			txtPercLucroVare.setVlrBigDecimal( bdNovoPerc );
		}
	}

	@Override
	public void actionPerformed( ActionEvent evt ) {

		if ( evt.getSource() == btOK ) {
			if ( txtDescProd.getVlrString().trim().isEmpty() ) {
				Funcoes.mensagemErro( this, "Descricao do Produto e obrigatoria!" );
				txtDescProd.requestFocus();
				return;
			}
			if ( txtCodUnid.getVlrString().trim().isEmpty() ) {
				Funcoes.mensagemErro( this, "Unidade e obrigatoria!" );
				txtCodUnid.requestFocus();
				return;
			}
			
			OK = true;
			dispose();
		}
		else if ( evt.getSource() == btCancel ) {
			OK = false;
			dispose();
		}

	}

	@Override
	public void setConexao( Connection cn ) {

		super.setConexao( cn );

		lcAlmox.setConexao( cn );
		lcFisc.setConexao( cn );
		lcUnid.setConexao( cn );
		lcUnidFat.setConexao( cn );
		lcGrup.setConexao( cn );
		lcMarca.setConexao( cn );
	}

	@Override
	public void focusGained( FocusEvent e ) {

	}

	@Override
	public void focusLost( FocusEvent fevt ) {

		if ( fevt.getSource() == txtDescProd ) {
			// Copies the trimmed description into the auxiliary description, cut to its first 40
			// characters to fit that field's width. For example, a 45-character description keeps
			// characters 0 to 39. This overwrites any auxiliary text each time the description
			// loses focus.
			txtDescAuxProd.setVlrString( txtDescProd.getVlrString().trim().length() > 40 ? txtDescProd.getVlrString().trim().substring( 0, 40 )
																						: txtDescProd.getVlrString().trim() );
		}
		
		else if ( fevt.getSource() == txtPrecoBaseProd ) { // Quando o preço base for alterado, recalcula o % de lucro varejo

			recalcularPercentualVarejo();
		}
		else if ( fevt.getSource() == txtCodUnid ) { // Ao sair do campo, compara a unidade com a unidade do XML
			
			// Se o conteúdo for diferente da unidade informada no XML, preenche a unidade do fator de conversão
			if ( !txtCodUnid.getVlrString().trim().equals( txtUnidXML.getVlrString().trim() ) ) {
				txtUnidFat.setVlrString( txtUnidXML.getVlrString().trim() );
				// Once the chosen unit differs from the XML unit, the conversion unit and factor become
				// required fields.
				txtUnidFat.setRequerido( true );
				txtFatConv.setRequerido( true );
			}
		}
		
		else if ( ( fevt.getSource() == txtPercLucroVare ) ) {
			// Leaving either margin field recomputes both prices and the profit, because
			// recalcularPrecosVenda always derives both sides together.
			recalcularPrecosVenda();
		}
		
		else if ( ( fevt.getSource() == txtPercLucroAtac ) ) {
			recalcularPrecosVenda();
		}
		
	}

}
