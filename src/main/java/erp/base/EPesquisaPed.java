/*
 * Runs an order search screen: the user sets a date range on either emission or closing date, an
 * optional value range, order and financial status checkboxes, and optional client, commission
 * agent, user, country, UF and municipality filters, and Buscar fills a grid from VDPEDIDO joined
 * to VDCLIENTE. The constructor wires read-only lookups and lays out the header panel, and
 * setConexao must run before any search because it hands the connection to every lookup.
 * carregaTabela builds the SQL and binds its parameters in the same order the placeholders were
 * appended, writing one grid row per order. The grid then feeds the printed report, opening an
 * order or client screen, and finding the sale linked to the selected row.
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
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

import org.freedom.bmps.Icone;
import org.freedom.componentes.GuardaCampo;
import org.freedom.componentes.ImprimeOS;
import org.freedom.componentes.JCheckBoxPad;
import org.freedom.componentes.JPanelPad;
import org.freedom.componentes.JRadioGroup;
import org.freedom.componentes.JTextFieldFK;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;
import org.freedom.componentes.Tabela;

/**
 * Acts as its own listener for every button and for Enter-key focus moves, so actionPerformed and
 * keyPressed tell events apart by comparing the source or the focused component.
 */
public class EPesquisaPed extends EFilho implements ActionListener, KeyListener {

    private static final long serialVersionUID = 1L;

    /**
     * Header panel holding every filter, positioned with absolute coordinates; its fixed height of
     * 240 keeps the lowest checkboxes, placed near y 210, inside it.
     */
    private JPanelPad pinCab = new JPanelPad( 0, 240 );
    private JPanelPad pnCli = new JPanelPad( JPanelPad.TP_JPANEL, new BorderLayout() );
    private JPanelPad pnRod = new JPanelPad( JPanelPad.TP_JPANEL, new BorderLayout() );
    /**
     * Result grid whose 24 columns are indexed by number in carregaTabela, imprimir, abrePed and
     * abreCadastroCliente, so inserting or reordering a column means changing all of those
     * together.
     */
    private Tabela tab = new Tabela();
    private JScrollPane spnTab = new JScrollPane( tab );
    private JTextFieldPad txtCodCli = new JTextFieldPad( 4, 8, 0 );
    private JTextFieldFK txtRazCli = new JTextFieldFK( 0, 50, 0 );
    private JTextFieldFK txtNomeCli = new JTextFieldFK( 0, 40, 0 );
    private JTextFieldPad txtCnpjCli = new JTextFieldPad( 0, 14, 0 );
    private JTextFieldPad txtInscCli = new JTextFieldPad( 0, 20, 0 );
    private JTextFieldPad txtCpfCli = new JTextFieldPad( 0, 11, 0 );
    private JTextFieldPad txtRgCli = new JTextFieldPad( 0, 10, 0 );
    private JTextFieldPad txtSSPCli = new JTextFieldPad( 0, 10, 0 );
    private JTextFieldPad txtEndCli = new JTextFieldPad( 0, 50, 0 );
    private JTextFieldPad txtNumCli = new JTextFieldPad( 4, 8, 0 );
    private JTextFieldPad txtComplCli = new JTextFieldPad( 0, 30, 0 );
    private JTextFieldPad txtBairCli = new JTextFieldPad( 0, 40, 0 );
    private JTextFieldPad txtCepCli = new JTextFieldPad( 0, 8, 0 );
    private JTextFieldPad txtDDDCli = new JTextFieldPad( 0, 4, 0 );
    private JTextFieldPad txtFoneCli = new JTextFieldPad( 0, 12, 0 );
    private JTextFieldPad txtRamalCli = new JTextFieldPad( 0, 6, 0 );
    private JTextFieldPad txtDDDFaxCli = new JTextFieldPad( 0, 4, 0 );
    private JTextFieldPad txtFaxCli = new JTextFieldPad( 0, 12, 0 );
    private JTextFieldPad txtEmailCli = new JTextFieldPad( 0, 50, 0 );
    private JTextFieldPad txtDDDCelCli = new JTextFieldPad( 0, 4, 0 );
    private JTextFieldPad txtCelCli = new JTextFieldPad( 0, 8, 0 );
    private JTextFieldPad txtCodComis = new JTextFieldPad( 4, 8, 0 );
    private JTextFieldFK txtNomeComis = new JTextFieldFK( 0, 50, 0 );
    private JTextFieldPad txtCodCaixa = new JTextFieldPad( 4, 8, 0 );
    private JTextFieldFK txtDescCaixa = new JTextFieldFK( 0, 50, 0 );
    private JTextFieldPad txtIdUsu = new JTextFieldPad( 0, 8, 0 );
    private JTextFieldFK txtNomeUsu = new JTextFieldFK( 0, 50, 0 );
    private JTextFieldPad txtCodStatus = new JTextFieldPad( 4, 10, 0 );
    private JTextFieldFK txtDescStatus = new JTextFieldFK( 0, 50, 0 );
    /**
     * Both value fields must be non-empty for carregaTabela to add the value range, so filling
     * only one of them filters nothing by value.
     */
    private JTextFieldPad txtValorMenor = new JTextFieldPad( 7, 9, 2 );
    private JTextFieldPad txtValorMaior = new JTextFieldPad( 7, 9, 2 );
    /**
     * Both dates are marked required and preset to today in the constructor, and actionPerformed
     * still refuses a search while either one has fewer than 10 characters.
     */
    private JTextFieldPad txtDtIni = new JTextFieldPad( 1, 10, 0 );
    private JTextFieldPad txtDtFim = new JTextFieldPad( 1, 10, 0 );
    private JTextFieldPad txtCodPais = new JTextFieldPad( 4, 8, 0 );
    private JTextFieldFK txtDescPais = new JTextFieldFK( 0, 50, 0 );
    private JTextFieldPad txtSiglaUF = new JTextFieldPad( 0, 2, 0 );
    private JTextFieldFK txtNomeUF = new JTextFieldFK( 0, 80, 0 );
    private JTextFieldPad txtCodMunic = new JTextFieldPad( 0, 8, 0 );
    private JTextFieldFK txtDescMunic = new JTextFieldFK( 0, 50, 0 );

    /**
     * Each checkbox yields "S" when ticked and "N" otherwise, and carregaTabela compares against
     * "S" to decide which status codes go into the IN lists.
     */
    private JCheckBoxPad cbStsPedAberto = new JCheckBoxPad( "Aberto", "S", "N" );
    private JCheckBoxPad cbStsPedFechado = new JCheckBoxPad( "Fechado", "S", "N" );
    private JCheckBoxPad cbStsPedCancelado = new JCheckBoxPad( "Cancelado", "S", "N" );

    /**
     * Financial status checkboxes map to status codes in carregaTabela: Em Aberto adds both the
     * empty string and 'A', Faturada 'F', Em Carteira 'C' and Paga 'P'.
     */
    private JCheckBoxPad cbStsFinFaturado = new JCheckBoxPad( "Faturada", "S", "N" );
    private JCheckBoxPad cbStsFinPaga = new JCheckBoxPad( "Paga", "S", "N" );
    private JCheckBoxPad cbStsFinEmAberto = new JCheckBoxPad( "Em Aberto", "S", "N" );
    private JCheckBoxPad cbStsFinCarteira = new JCheckBoxPad( "Em Carteira", "S", "N" );
    
    private JCheckBoxPad cbAgrupar = new JCheckBoxPad( "Agrupar ítens", "S", "N" );

    /**
     * Radio group returning "D" or "F"; carregaTabela filters on DATAFECHAM only for "F", and on
     * DTEMITPED for anything else.
     */
    private JRadioGroup<String, String> gbPesquisa;

    private JButton btBusca = new JButton( "Buscar", Icone.novo( "btPesquisa.gif" ) );

    private JButton btPrevimp = new JButton( "Prévia Impressão", Icone.novo( "btPrevimp.gif" ) );

    private JButton btImprimirPed = new JButton( "Imprimir", Icone.novo( "btPrevimp.gif" ) );

    private JButton btCadCli = new JButton( "Cliente", Icone.novo( "btCliente.gif" ) );

    private JButton btConsVenda = new JButton( Icone.novo( "btSaida.gif" ) );

    /**
     * Read-only lookup bound to the client code field; besides the name it fills many contact
     * fields that are registered but not placed on the panel.
     */
    private ListaCampos lcCli = new ListaCampos( this );

    private ListaCampos lcComis = new ListaCampos( this );

    private ListaCampos lcCaixa = new ListaCampos( this );

    private ListaCampos lcUsu = new ListaCampos( this );

    private ListaCampos lcStatusPed = new ListaCampos( this );

    /**
     * The UF and municipality lookups form a chain with the country lookup: each one restricts its
     * rows by the value in the field of the level above.
     */
    private ListaCampos lcUF = new ListaCampos( this );

    private ListaCampos lcMunic = new ListaCampos( this );

    private ListaCampos lcPais = new ListaCampos( this );


    /**
     * Calls the parent with false, sizes the window from the main screen, registers the lookups,
     * lays out the header, defines the grid and attaches listeners; no database access happens
     * here, since the connection only arrives in setConexao.
     */
    public EPesquisaPed() {

        super( false );
        setTitulo( "Pesquisa Pedidos" );

        // Window size follows the main screen: both sides lose 9, then the width loses 11 more and
        // the height 125 more, so a 1024 by 768 main screen gives a 1004 by 634 window at the
        // top-left corner.
        Dimension d = Aplicativo.telaPrincipal.getSize();

        d.height -= 9;
        d.width -= 9;

        setAtribos( 0, 0, d.width - 11, d.height - 125 );

        // The values vector and the labels vector line up by position, so "D" pairs with emission
        // date and "F" with closing date.
        Vector<String> vVals = new Vector<String>();
        vVals.addElement( "D" );
        vVals.addElement( "F" );

        Vector<String> vLabs = new Vector<String>();
        vLabs.addElement( "Data de Emissão" );
        vLabs.addElement( "Data de Fechamento" );

        gbPesquisa = new JRadioGroup<String, String>( 1, 2, vLabs, vVals );

        txtDtIni.setRequerido( true );
        txtDtFim.setRequerido( true );

        // Client code is the lookup key; the remaining fields are filled from CLIENTE when a code
        // is entered, and the lookup is read-only so the screen never writes client data.
        lcCli.add( new GuardaCampo( txtCodCli, "CodCli", "Cód.Cliente", (byte) 1, null, false ) );
        lcCli.add( new GuardaCampo( txtRazCli, "RazCli", "Razão Social do Cliente", (byte) -3, false ) );
        lcCli.add( new GuardaCampo( txtNomeCli, "NomeCli", "Nome do Cliente", (byte) -3, false ) );
        txtNomeCli.setSize( 197, 20 );
        lcCli.add( new GuardaCampo( txtCnpjCli, "CnpjCli", "CNPJ", (byte) -3, false ) );
        lcCli.add( new GuardaCampo( txtInscCli, "InscCli", "Insc.Estadual", (byte) -3, false ) );
        lcCli.add( new GuardaCampo( txtCpfCli, "CpfCli", "CPF", (byte) -3, false ) );
        lcCli.add( new GuardaCampo( txtRgCli, "RgCli", "RG", (byte) -3, false ) );
        lcCli.add( new GuardaCampo( txtEndCli, "EndCli", "Logradouro", (byte) -3, false ) );
        lcCli.add( new GuardaCampo( txtNumCli, "NumCli", "Núm.", (byte) -3, false ) );
        lcCli.add( new GuardaCampo( txtComplCli, "ComplCli", "Complemento", (byte) -3, false ) );
        lcCli.add( new GuardaCampo( txtBairCli, "BairCli", "Bairro", (byte) -3, false ) );
        lcCli.add( new GuardaCampo( txtCepCli, "CepCli", "CEP", (byte) -3, false ) );
        lcCli.add( new GuardaCampo( txtDDDCli, "DDDCli", "DDD Fone", (byte) -3, false ) );
        lcCli.add( new GuardaCampo( txtFoneCli, "FoneCli", "Fone", (byte) -3, false ) );
        lcCli.add( new GuardaCampo( txtRamalCli, "RamalCli", "Ramal", (byte) -3, false ) );
        lcCli.add( new GuardaCampo( txtDDDFaxCli, "DDDFaxCli", "DDD Fax", (byte) -3, false ) );
        lcCli.add( new GuardaCampo( txtFaxCli, "FaxCli", "Fax", (byte) -3, false ) );
        lcCli.add( new GuardaCampo( txtDDDCelCli, "DDDCelCli", "DDD Celular", (byte) -3, false ) );
        lcCli.add( new GuardaCampo( txtCelCli, "CelCli", "Celular", (byte) -3, false ) );
        lcCli.add( new GuardaCampo( txtEmailCli, "EmailCli", "E-mail", (byte) -3, false ) );
        // Links the code field to its lookup and marks it as a foreign key, which is how typing a
        // code fills the razão social beside it; the same four-step pattern repeats for the other
        // lookups.
        txtCodCli.setTabelaExterna( lcCli );
        txtCodCli.setNomeCampo( "CodCli" );
        txtCodCli.setFK( true );
        lcCli.setReadOnly( true );
        lcCli.montaSql( false, "CLIENTE", "VD" );

        // The commission agent lookup reads the VENDEDOR table, so its key column is CodVend even
        // though the field is named for the agent.
        lcComis.add( new GuardaCampo( txtCodComis, "CodVend", "Cód.Comis.", (byte) 1, null, false ) );
        lcComis.add( new GuardaCampo( txtNomeComis, "NomeVend", "Nome do Comissionado", (byte) -3, null, false ) );
        txtCodComis.setTabelaExterna( lcComis );
        txtCodComis.setNomeCampo( "CodVend" );
        txtCodComis.setFK( true );
        lcComis.setReadOnly( true );
        lcComis.montaSql( false, "VENDEDOR", "VD" );

        lcCaixa.add( new GuardaCampo( txtCodCaixa, "CodCaixa", "Nº Caixa", (byte) 1, null, false ) );
        lcCaixa.add( new GuardaCampo( txtDescCaixa, "DescCaixa", "Descrição do Caixa", (byte) -3, null, false ) );
        txtCodCaixa.setTabelaExterna( lcCaixa );
        txtCodCaixa.setNomeCampo( "CodCaixa" );
        txtCodCaixa.setFK( true );
        lcCaixa.setReadOnly( true );
        lcCaixa.montaSql( false, "CAIXA", "PV" );

        lcUsu.add( new GuardaCampo( txtIdUsu, "IDUsu", "id usu.", (byte) 1, null, false ) );
        lcUsu.add( new GuardaCampo( txtNomeUsu, "NomeUsu", "Nome do Usuário", (byte) -3, null, false ) );
        txtIdUsu.setTabelaExterna( lcUsu );
        txtIdUsu.setNomeCampo( "IDUsu" );
        txtIdUsu.setFK( true );
        lcUsu.setReadOnly( true );
        lcUsu.montaSql( false, "USUARIO", "SG" );

        // The country lookup is read-only and does not commit its queries; setReadOnly is called
        // twice here, which has the same effect as calling it once.
        lcPais.setUsaME( false );
        lcPais.add( new GuardaCampo( txtCodPais, "CodPais", "Cód.País", (byte) 1, false ) );
        lcPais.add( new GuardaCampo( txtDescPais, "NomePais", "Nome", (byte) -3, false ) );
        lcPais.montaSql( false, "PAIS", "SG" );
        lcPais.setReadOnly( true );
        lcPais.setQueryCommit( false );
        lcPais.setReadOnly( true );
        txtCodPais.setTabelaExterna( lcPais );
        txtCodPais.setFK( true );
        txtCodPais.setNomeCampo( "CodPais" );

        lcMunic.setUsaME( false );
        lcMunic.add( new GuardaCampo( txtCodMunic, "CodMunic", "Município", (byte) 1, false ) );
        lcMunic.add( new GuardaCampo( txtDescMunic, "NomeMunic", "Nome Município", (byte) -3, false ) );
        // Ties the municipality lookup's extra filter to the UF field, so municipalities are
        // looked up only within the state currently typed there.
        lcMunic.setDinWhereAdic( "SIGLAUF = #S", txtSiglaUF );
        lcMunic.montaSql( false, "MUNICIPIO", "SG" );
        lcMunic.setReadOnly( true );
        lcMunic.setQueryCommit( false );
        lcMunic.setReadOnly( true );
        txtCodMunic.setTabelaExterna( lcMunic );
        txtCodMunic.setFK( true );
        txtCodMunic.setNomeCampo( "CodMunic" );

        lcUF.setUsaME( false );
        lcUF.add( new GuardaCampo( txtSiglaUF, "SiglaUf", "Sigla", (byte) 1, false ) );
        lcUF.add( new GuardaCampo( txtNomeUF, "NomeUf", "Nome do Estado", (byte) -3, false ) );
        // Restricts the state lookup to the country in txtCodPais, which setConexao presets so the
        // state lookup has a country to filter by from the start.
        lcUF.setDinWhereAdic( "CODPAIS = #S", txtCodPais );
        lcUF.montaSql( false, "UF", "SG" );
        lcUF.setReadOnly( true );
        lcUF.setQueryCommit( false );
        lcUF.setReadOnly( true );
        txtSiglaUF.setTabelaExterna( lcUF );
        txtSiglaUF.setFK( true );
        txtSiglaUF.setNomeCampo( "SiglaUF" );

        // Filters sit on top of the client area with the grid filling the rest, and the bottom
        // panel receives the exit button added just below.
        Container c = getTela();
        c.add( pnRod, BorderLayout.SOUTH );
        c.add( pnCli, BorderLayout.CENTER );
        pnCli.add( pinCab, BorderLayout.NORTH );
        pnCli.add( spnTab, BorderLayout.CENTER );

        // Botoes

        adicBotaoSair();

        // montagem do Painel CAB
        JLabel periodo = new JLabel( "Período", SwingConstants.CENTER );
        // Opaque title labels are drawn over the top edge of an etched-border label placed 10
        // pixels lower, so each filter group looks like a titled frame.
        periodo.setOpaque( true );
        JLabel borda = new JLabel();
        borda.setBorder( BorderFactory.createEtchedBorder() );

        pinCab.adic( periodo, 20, 5, 60, 20 );
        pinCab.adic( borda, 7, 15, 266, 45 );
        pinCab.adic( txtDtIni, 20, 30, 100, 20 );
        pinCab.adic( new JLabel( "até", SwingConstants.CENTER ), 120, 30, 40, 20 );
        pinCab.adic( txtDtFim, 160, 30, 100, 20 );

        pinCab.adic( new JLabel( "Pesquisar por", SwingConstants.CENTER ), 17, 60, 100, 20 );
        pinCab.adic( gbPesquisa, 7, 80, 266, 30 );

        JLabel valores = new JLabel( "Valores entre", SwingConstants.CENTER );
        valores.setOpaque( true );
        JLabel borda1 = new JLabel();
        borda1.setBorder( BorderFactory.createEtchedBorder() );

        pinCab.adic( valores, 20, 110, 100, 20 );
        pinCab.adic( borda1, 7, 120, 266, 45 );
        pinCab.adic( txtValorMenor, 20, 135, 100, 20 );
        pinCab.adic( new JLabel( "até", SwingConstants.CENTER ), 120, 135, 40, 20 );
        pinCab.adic( txtValorMaior, 160, 135, 100, 20 );

        JLabel statusPed = new JLabel( "Status Pedido", SwingConstants.CENTER );
        statusPed.setOpaque( true );
        JLabel borda2 = new JLabel();
        borda2.setBorder( BorderFactory.createEtchedBorder() );

        pinCab.adic( statusPed, 15, 165, 100, 18 );
        pinCab.adic( borda2, 7, 175, 266, 50 );
        pinCab.adic( cbStsPedAberto, 25, 180, 100, 20 );
        pinCab.adic( cbStsPedCancelado, 140, 180, 100, 20 );
        pinCab.adic( cbStsPedFechado, 25, 200, 100, 20 );

        JLabel statusFin = new JLabel( "Status Financeiro", SwingConstants.CENTER );
        statusFin.setOpaque( true );
        JLabel borda3 = new JLabel();
        borda3.setBorder( BorderFactory.createEtchedBorder() );

        pinCab.adic( statusFin, 288, 175, 120, 18 );
        pinCab.adic( borda3, 280, 185, 300, 50 );

        pinCab.adic( cbStsFinEmAberto, 298, 190, 100, 20 );
        pinCab.adic( cbStsFinPaga, 413, 190, 100, 20 );
        pinCab.adic( cbStsFinFaturado, 298, 210, 100, 20 );
        pinCab.adic( cbStsFinCarteira, 413, 210, 100, 20 );

        // Lookup fields are laid out in two columns of pairs, code at the left and the description
        // the lookup fills at the right, with country, UF and municipality in the second column in
        // the same order as their filter chain.
        pinCab.adic( new JLabel( "Cód.Cliente" ), 280, 10, 77, 20 );
        pinCab.adic( txtCodCli, 280, 30, 77, 20 );
        pinCab.adic( new JLabel( "Razão Social do Cliente" ), 360, 10, 220, 20 );
        pinCab.adic( txtRazCli, 360, 30, 220, 20 );

        pinCab.adic( new JLabel( "Cód.Comis." ), 280, 50, 77, 20 );
        pinCab.adic( txtCodComis, 280, 70, 77, 20 );
        pinCab.adic( new JLabel( "Nome do Comissionado" ), 360, 50, 220, 20 );
        pinCab.adic( txtNomeComis, 360, 70, 220, 20 );

        pinCab.adic( new JLabel( "ID.Usuário" ), 280, 90, 77, 20 );
        pinCab.adic( txtIdUsu, 280, 110, 77, 20 );
        pinCab.adic( new JLabel( "Nome do Usuário" ), 360, 90, 220, 20 );
        pinCab.adic( txtNomeUsu, 360, 110, 220, 20 );

        pinCab.adic( new JLabel( "Cód.País" ), 590, 10, 77, 20 );
        pinCab.adic( txtCodPais, 590, 30, 77, 20 );
        pinCab.adic( new JLabel( "Nome do País" ), 670, 10, 220, 20 );
        pinCab.adic( txtDescPais, 670, 30, 220, 20 );

        pinCab.adic( new JLabel( "Sigla UF" ), 590, 50, 77, 20 );
        pinCab.adic( txtSiglaUF, 590, 70, 77, 20 );
        pinCab.adic( new JLabel( "Nome da UF" ), 670, 50, 220, 20 );
        pinCab.adic( txtNomeUF, 670, 70, 220, 20 );

        pinCab.adic( new JLabel( "Cód.Munic." ), 590, 90, 77, 20 );
        pinCab.adic( txtCodMunic, 590, 110, 77, 20 );
        pinCab.adic( new JLabel( "Nome do Município" ), 670, 90, 220, 20 );
        pinCab.adic( txtDescMunic, 670, 110, 220, 20 );

        pinCab.adic( btBusca, 590, 140, 145, 30 );
        pinCab.adic( btPrevimp, 747, 140, 145, 30 );

        pinCab.adic( btImprimirPed, 590, 180, 145, 30 );
        pinCab.adic( btCadCli, 747, 180, 145, 30 );
        pinCab.adic( btConsVenda, 900, 180, 30, 30 );

        // Starts with a one-day range of today, so Buscar works without typing dates.
        txtDtIni.setVlrDate( new Date() );
        txtDtFim.setVlrDate( new Date() );

        // Trailing numbers are the column indexes used throughout the class; columns 20 and 22
        // share the label "Usuário" but hold the inserting and the altering user.
        tab.adicColuna( "Ítem" ); // 0
        tab.adicColuna( "Cód.Ped." ); // 1
        tab.adicColuna( "Cód.Cliente" ); // 2
        tab.adicColuna( "Razão Social do Cliente" ); // 3
        tab.adicColuna( "Dt.Abertura" ); // 4
        tab.adicColuna( "Dt.Fechamento" ); // 5
        tab.adicColuna( "Vlr.It.Ped." ); // 6
        tab.adicColuna( "Status Ped." ); // 7
        tab.adicColuna( "Status Fin." ); // 8
        tab.adicColuna( "Endereço" ); // 9
        tab.adicColuna( "Número" ); // 10
        tab.adicColuna( "Bairro" ); // 11
        tab.adicColuna( "Complemento" ); // 12
        tab.adicColuna( "Ponto Ref." ); // 13
        tab.adicColuna( "Cidade" ); // 14
        tab.adicColuna( "Fone 1" ); // 15
        tab.adicColuna( "Fone 2" ); // 16
        tab.adicColuna( "Celular" ); // 17
        tab.adicColuna( "Observações do Cliente" ); // 18
        tab.adicColuna( "Observações da Ped." ); // 19
        tab.adicColuna( "Usuário" ); // 20
        tab.adicColuna( "Dt.Ins." ); // 21
        tab.adicColuna( "Usuário" ); // 22
        tab.adicColuna( "Dt.Alt." ); // 23

        // Widths are set by column index and must stay in step with the column list above.
        tab.setTamColuna( 40, 0 );
        tab.setTamColuna( 65, 1 );
        tab.setTamColuna( 75, 2 );
        tab.setTamColuna( 250, 3 );
        tab.setTamColuna( 80, 4 );
        tab.setTamColuna( 89, 5 );
        tab.setTamColuna( 80, 6 );
        tab.setTamColuna( 85, 7 );
        tab.setTamColuna( 85, 8 );
        tab.setTamColuna( 250, 9 );
        tab.setTamColuna( 60, 10 );
        tab.setTamColuna( 130, 11 );
        tab.setTamColuna( 160, 12 );
        tab.setTamColuna( 160, 13 );
        tab.setTamColuna( 150, 14 );
        tab.setTamColuna( 90, 15 );
        tab.setTamColuna( 90, 16 );
        tab.setTamColuna( 90, 17 );
        tab.setTamColuna( 300, 18 );
        tab.setTamColuna( 300, 19 );
        tab.setTamColuna( 80, 20 );
        tab.setTamColuna( 80, 21 );
        tab.setTamColuna( 80, 22 );
        tab.setTamColuna( 80, 23 );

        // A double click on the grid opens the order screen for the selected row; single clicks
        // only change the selection.
        tab.addMouseListener( new MouseAdapter() {

            public void mouseClicked( MouseEvent mevt ) {

                if ( ( mevt.getSource() == tab ) && ( mevt.getClickCount() == 2 ) ) {
                    abrePed();
                }
            }
        } );

        // All buttons share actionPerformed; btConsVenda has no text, so its tooltip is its only
        // label.
        btBusca.addActionListener( this );
        btPrevimp.addActionListener( this );
        btImprimirPed.addActionListener( this );
        btConsVenda.addActionListener( this );
        btCadCli.addActionListener( this );

        btConsVenda.setToolTipText( "Busca Venda." );

        // Only the listed fields join the Enter-key chain in keyPressed; the start date has no key
        // listener, so Enter there does not move focus.
        txtDtFim.addKeyListener( this );
        txtValorMaior.addKeyListener( this );
        txtValorMenor.addKeyListener( this );
        txtCodCli.addKeyListener( this );
        txtCodStatus.addKeyListener( this );
        txtCodComis.addKeyListener( this );
        txtIdUsu.addKeyListener( this );
        txtCodPais.addKeyListener( this );
        txtSiglaUF.addKeyListener( this );
        txtCodMunic.addKeyListener( this );
        btBusca.addKeyListener( this );
    }

    /**
     * Runs the search: builds the WHERE text from the filters, joins it into a single query, binds
     * parameters in placeholder order, then clears and refills the grid; on SQL failure it shows
     * the error and the grid keeps whatever state it reached.
     */
    private void carregaTabela(){
        StringBuilder sSQL = new StringBuilder();
        StringBuilder sWhere = new StringBuilder();
        StringBuilder statusPed = new StringBuilder();
        StringBuilder statusFin = new StringBuilder();
        String sStatusFin = "";
        boolean has_Or = false;
        boolean bUsaWhere = false;
        // Each flag decides both whether a condition is appended and whether its parameters are
        // bound, so the two blocks stay in step only while they test the same flags in the same
        // order.
        boolean clienteUsado = ( txtCodCli.getVlrInteger().intValue() > 0 );
        boolean comissUsado = ( txtCodComis.getVlrInteger().intValue() > 0 );
        boolean usuarioUsado = ( txtIdUsu.getVlrString().trim().length() > 0 );
        boolean statusUsado = ( txtCodStatus.getVlrString().trim().length() > 0 );
        boolean paisUsdo = ( txtCodPais.getVlrString().trim().length() > 0 );
        boolean UFUsado = ( txtSiglaUF.getVlrString().trim().length() > 0 );
        boolean municUsado = ( txtCodMunic.getVlrString().trim().length() > 0 );

        // The text begins with AND because it is appended after the client join condition in the
        // fixed WHERE clause; the two date placeholders are bound third and fourth.
        sWhere.append(" AND ");
        sWhere.append("F".equals(gbPesquisa.getVlrString()) ? "DATAFECHAM " : "DTEMITPED ");
        sWhere.append("BETWEEN ? AND ?");

        // The value range is written into the SQL text as literals rather than bound, so no
        // parameter index is consumed here.
        if ( !( txtValorMenor.getVlrString().equals( "" ) ) && !( txtValorMaior.getVlrString().equals( "" ) ) ) {
            sWhere.append(" AND P.VLRLIQPED >= " + txtValorMenor.getVlrBigDecimal());
            sWhere.append(" AND P.VLRLIQPED <= " + txtValorMaior.getVlrBigDecimal());
        }

        // Open orders match both '*' and 'A'; with Aberto and Fechado ticked the list becomes
        // '*','A','F' and the clause reads P.STATUSPED IN('*','A','F').
        if ( "S".equals(cbStsPedAberto.getVlrString()) ) {
            statusPed.append("'*','A'");
        }
        // A comma is added only when something is already in the list, so any combination of
        // ticked boxes yields a valid IN list; with none ticked no status condition is added and
        // every status matches.
        if ( "S".equals(cbStsPedCancelado.getVlrString()) ) {
            if ( statusPed.length() > 0 ) {
                statusPed.append(",");
            }
            statusPed.append("'C'");
        }
        if ( "S".equals(cbStsPedFechado.getVlrString()) ) {
            if ( statusPed.length() > 0 ) {
                statusPed.append(",");
            }
            statusPed.append("'F'");
        }

        // Em Aberto matches both an empty status and 'A'; ticking Em Aberto and Paga gives
        // IN('','A','P').
        if ( "S".equals(cbStsFinEmAberto.getVlrString()) ) {
            statusFin.append("'','A'");
        }
        if ( "S".equals(cbStsFinFaturado.getVlrString()) ) {
            if ( statusFin.length()>0 ) {
                statusFin.append(",");
            }
            statusFin.append("'F'");
        }
        if ( "S".equals(cbStsFinCarteira.getVlrString()) ) {
            if ( statusFin.length() > 0 ) {
                statusFin.append(",");
            }
            statusFin.append("'C'");
        }
        if ( "S".equals(cbStsFinPaga.getVlrString()) ) {
            if ( statusFin.length() > 0 ) {
                statusFin.append(",");
            }
            statusFin.append("'P'");
        }

        if ( statusPed.length() > 0 ) {
            sWhere.append(" AND P.STATUSPED IN(" + statusPed.toString() + ") ");
        }
        if ( statusFin.length() > 0 ) {
            sWhere.append(" AND P.STATUSFIN IN(" + statusFin.toString() + ") ");
        }

        // Client, commission agent and user conditions add 3, 3 and 1 placeholders, bound further
        // down in the same order right after the two dates.
        if ( clienteUsado ) {
            sWhere.append(" AND P.CODEMPCL=? AND P.CODFILIALCL=? AND P.CODCLI=? ");
        }

        if ( comissUsado ) {
            sWhere.append(" AND P.CODEMPVD=? AND P.CODFILIALVD=? AND P.CODVEND=? ");
        }

        if ( usuarioUsado ) {
            sWhere.append(" AND P.IDUSUINS=? ");
        }

        // Country, UF and municipality are compared on the client row, so these filter orders by
        // where the client is registered.
        if ( paisUsdo ) {
            sWhere.append( "AND CL.CODPAIS=? " );
        }
        if ( UFUsado ) {
            sWhere.append( "AND CL.SIGLAUF=? ");
        }
        if ( municUsado ) {
            sWhere.append( "AND CL.CODMUNIC=? ");
        }

        // STATUSPED and STATUSFIN are replaced by 'A' when null, so the status text methods always
        // receive a value and a null status shows as open; the DDD columns are replaced by '' so
        // the phone concatenation below can trim them.
        sSQL.append("SELECT COALESCE(P.STATUSPED,'A') STATUSPED, COALESCE(P.STATUSFIN,'A') STATUSFIN, P.CODPED, ");
        sSQL.append("P.DTEMITPED, P.DATAFECHAM, P.CODCLI, P.OBSPED, P.VLRLIQPED, P.IDUSUINS, P.DTINS, P.IDUSUALT, P.DTALT, ");
        sSQL.append("CL.CIDCLI, CL.NOMECLI, CL.FONECLI, CL.ENDCLI, CL.NUMCLI, CL.CELCLI, CL.BAIRCLI, ");
        sSQL.append("COALESCE(CL.DDDCLI,'') AS DDDCLI, COALESCE(CL.DDDFAXCLI,'') AS DDDFAXCLI, ");
        sSQL.append("CL.FAXCLI, COALESCE(CL.DDDCELCLI,'') AS DDDCELCLI, CL.CELCLI, CL.PONTOREF, CL.COMPLCLI, CL.OBSCLI ");
        sSQL.append("FROM VDPEDIDO P, VDCLIENTE CL ");
        sSQL.append("WHERE P.CODEMP=? AND P.CODFILIAL=? AND ");
        sSQL.append("CL.CODEMP=P.CODEMPCL AND CL.CODFILIAL=P.CODFILIALCL AND CL.CODCLI=P.CODCLI ");
        sSQL.append(sWhere);
        sSQL.append("ORDER BY P.CODPED");

        try {

            // A scrollable, read-only cursor is requested, although the rows are only read forward
            // once.
            PreparedStatement ps = con.prepareStatement( sSQL.toString(), ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY );

            int param = 1;

            // Company and branch of the order come first, matching the fixed WHERE clause,
            // followed by the start and end dates of the chosen date column.
            ps.setInt( param++, Aplicativo.iCodEmp );
            ps.setInt( param++, ListaCampos.getMasterFilial( "VDPEDIDO" ) );
            ps.setDate( param++, Funcoes.dateToSQLDate( txtDtIni.getVlrDate() ) );
            ps.setDate( param++, Funcoes.dateToSQLDate( txtDtFim.getVlrDate() ) );

            // Client filter binds company, the client lookup's branch and the client code, in the
            // order of CODEMPCL, CODFILIALCL and CODCLI in the appended condition.
            if ( clienteUsado ) {
                ps.setInt( param++, Aplicativo.iCodEmp );
                ps.setInt( param++, lcCli.getCodFilial() );
                ps.setInt( param++, txtCodCli.getVlrInteger() );
            }

            if ( comissUsado ) {
                ps.setInt( param++, Aplicativo.iCodEmp );
                ps.setInt( param++, lcComis.getCodFilial() );
                ps.setInt( param++, txtCodComis.getVlrInteger() );
            }

            if ( usuarioUsado ) {
                ps.setString( param++, txtIdUsu.getVlrString() );
            }

            // The country is bound as an integer, while UF and municipality are bound as the text
            // typed in their fields.
            if ( paisUsdo ) {
                ps.setInt( param++, txtCodPais.getVlrInteger());
            }

            if ( UFUsado ) {
                ps.setString( param++, txtSiglaUF.getVlrString() );
            }

            if ( municUsado ) {
                ps.setString( param++, txtCodMunic.getVlrString() );
            }

            ResultSet rs = ps.executeQuery();

            // linha indexes grid rows from zero while item numbers them from 1 for display; both
            // advance once per result row, so item is always linha plus one.
            int linha = 0;
            tab.limpa();
            linha = 0;
            int item = 1;
            while ( rs.next() ) {
                tab.adicLinha();
                // Status codes are turned into display text here; for example STATUSPED 'C' shows
                // as " CANCELADO" and STATUSFIN 'F' as " FATURADO".
                String sStatusPed = getStatusPed( rs.getString( "STATUSPED" ));
                sStatusFin = getStatusFin( rs.getString( "STATUSFIN" ));
                tab.setValor( "" + ( item++ ), linha, 0 );
                // Order and client codes are stored as Integer objects, which abrePed and
                // abreCadastroCliente rely on when they cast grid values back to Integer.
                tab.setValor( new Integer( rs.getInt( "CODPED" ) ), linha, 1 );
                tab.setValor( new Integer( rs.getInt( "CODCLI" ) ), linha, 2 );
                tab.setValor( ( rs.getString( "NOMECLI" ) != null ? rs.getString( "NOMECLI" ).trim() : "" ), linha, 3 );
                tab.setValor( Funcoes.sqlDateToStrDate( rs.getDate( "DTEMITPED" ) ), linha, 4 );
                tab.setValor( Funcoes.sqlDateToStrDate( rs.getDate( "DATAFECHAM" ) ), linha, 5 );
                // The net order value is formatted as currency with 2 decimals, and imprimir later
                // converts that text back to a number for its total.
                tab.setValor( Funcoes.strDecimalToStrCurrency( 2, ( rs.getString( "VLRLIQPED" ) != null ? rs.getString( "VLRLIQPED" ) : "" ) ), linha, 6 );
                tab.setValor( sStatusPed, linha, 7 );
                tab.setValor( sStatusFin , linha, 8 );
                tab.setValor( ( rs.getString( "ENDCLI" ) != null ? rs.getString( "ENDCLI" ).trim() : "" ), linha, 9 );
                tab.setValor( ( rs.getString( "NUMCLI" ) != null ? rs.getString( "NUMCLI" ).trim() : "" ), linha, 10 );
                tab.setValor( ( rs.getString( "BAIRCLI" ) != null ? rs.getString( "BAIRCLI" ).trim() : "" ), linha, 11 );
                tab.setValor( ( rs.getString( "COMPLCLI" ) != null ? rs.getString( "COMPLCLI" ).trim() : "" ), linha, 12 );
                tab.setValor( ( rs.getString( "PONTOREF" ) != null ? rs.getString( "PONTOREF" ).trim() : "" ), linha, 13 );
                tab.setValor( ( rs.getString( "CIDCLI" ) != null ? rs.getString( "CIDCLI" ).trim() : "" ), linha, 14 );
                // Each phone column is DDD plus number with no separator, and is left empty when
                // the number itself is null even if a DDD exists.
                tab.setValor( ( rs.getString( "FONECLI" ) != null ? rs.getString( "DDDCLI" ).trim() + rs.getString( "FONECLI" ).trim() : "" ), linha, 15 );
                tab.setValor( ( rs.getString( "FAXCLI" ) != null ? rs.getString( "DDDFAXCLI" ).trim() + rs.getString( "FAXCLI" ).trim() : "" ), linha, 16 );
                tab.setValor( ( rs.getString( "CELCLI" ) != null ? rs.getString( "DDDCELCLI" ).trim() + rs.getString( "CELCLI" ).trim() : "" ), linha, 17 );
                tab.setValor( ( rs.getString( "OBSCLI" ) != null ? rs.getString( "OBSCLI" ).trim() : "" ), linha, 18 );
                tab.setValor( ( rs.getString( "OBSPED" ) != null ? rs.getString( "OBSPED" ).trim() : "" ), linha, 19 );
                tab.setValor( ( rs.getString( "IDUSUINS" ) != null ? rs.getString( "IDUSUINS" ).trim() : "" ), linha, 20 );
                tab.setValor( Funcoes.sqlDateToStrDate( rs.getDate( "DTINS" ) ), linha, 21 );
                tab.setValor( ( rs.getString( "IDUSUALT" ) != null ? rs.getString( "IDUSUALT" ).trim() : "" ), linha, 22 );
                tab.setValor( Funcoes.sqlDateToStrDate( rs.getDate( "DTALT" ) ), linha, 23 );
                linha++;
            }
            // Commits after reading when auto-commit is off, so the read does not keep a
            // transaction open on the shared connection.
            if ( !con.getAutoCommit() ) {
                con.commit();
            }

        } catch ( SQLException err ) {
            Funcoes.mensagemErro( this, "Erro ao pesquisar Pedido!\n" + err.getMessage(), true, con, err );
            err.printStackTrace();
        }
    }

    /**
     * Prints the rows currently in the grid, not a fresh query, as a 136-column report with a
     * running total of the value column, then shows a preview when bVisualizar is true or sends it
     * to the printer otherwise.
     */
    private void imprimir( boolean bVisualizar ) {

        ImprimeOS imp = new ImprimeOS( "", con );
        BigDecimal bTotalLiq = new BigDecimal( "0" );
        try {

            // Leaves 4 lines at the bottom of each page; a row that brings the counter to that
            // limit triggers the page break at the end of the loop.
            int linPag = imp.verifLinPag() - 4;
            boolean bImpFat = false;
            imp.montaCab();
            imp.setTitulo( "Relatório de Pedido" );
            imp.limpaPags();

            for ( int iLin = 0; iLin < tab.getNumLinhas(); iLin++ ) {
                // The page header runs only when the row counter is zero, so it depends on the
                // printer's counter being at zero at the start of each page.
                if ( imp.pRow() == 0 ) {
                    imp.impCab( 136, false );
                    imp.say( imp.pRow() + 0, 0, "" + imp.comprimido() );
                    imp.say( imp.pRow() + 0, 1, "| Item " );
                    imp.say( imp.pRow() + 0, 8, "| Cod.Ped." );
                    imp.say( imp.pRow() + 0, 18, "| Dt.Abert. " );
                    imp.say( imp.pRow() + 0, 31, "| Dt.Fecham." );
                    imp.say( imp.pRow() + 0, 44, "| Nome do Cliente" );
                    imp.say( imp.pRow() + 0, 95, "|Vlr.Item" );
                    imp.say( imp.pRow() + 0, 112, "|Status Ped. " );
                    imp.say( imp.pRow() + 0, 124, "|Status Fin." );
                    imp.say( imp.pRow() + 0, 136, "|" );
                    imp.say( imp.pRow() + 1, 0, "" + imp.comprimido() );
                    if ( bImpFat ) {
                        imp.say( imp.pRow() + 0, 1, "| Nro. CF" );
                        imp.say( imp.pRow() + 0, 15, "| Nro. NF" );
                        imp.say( imp.pRow() + 0, 29, "| Data Fat." );
                        imp.say( imp.pRow() + 0, 41, "| " );
                        imp.say( imp.pRow() + 0, 56, "| " );
                        imp.say( imp.pRow() + 0, 87, "| Vlr. Item Fat." );
                        imp.say( imp.pRow() + 0, 105, "| " );
                        imp.say( imp.pRow() + 0, 124, "| " );
                        imp.say( imp.pRow() + 0, 136, "|" );
                        imp.say( imp.pRow() + 1, 0, "" + imp.comprimido() );
                    }
                    // The header ends with a line of 135 equals signs, matching the width between
                    // the first and last column borders.
                    imp.say( imp.pRow() + 0, 0, Funcoes.replicate( "=", 135 ) );
                }
                imp.say( imp.pRow() + 1, 0, "" + imp.comprimido() );
                // Columns are separated by "|" at 1, 8, 18, 31, 44, 95, 112, 124 and 135; the
                // client name starts at 44 after "| " and is cut to 47 characters, ending at 92
                // before the next border at 95.
                imp.say( imp.pRow() + 0, 1, "|" + Funcoes.alinhaDir( tab.getValor( iLin, 0 ) + "", 6 ) );
                imp.say( imp.pRow() + 0, 8, "|" + Funcoes.alinhaDir( tab.getValor( iLin, 1 ) + "", 8 ) );
                imp.say( imp.pRow() + 0, 18, "| " + Funcoes.alinhaDir( tab.getValor( iLin, 4 ) + "", 10 ) );
                imp.say( imp.pRow() + 0, 31, "| " + Funcoes.alinhaDir( tab.getValor( iLin, 5 ) + "", 10 ) );
                imp.say( imp.pRow() + 0, 44, "| " + Funcoes.copy( tab.getValor( iLin, 3 ) + "", 47 ) );
                // The value text is right-aligned in 11 characters so currency amounts line up,
                // and both status texts are cut to 11 so each fits before the next border.
                imp.say( imp.pRow() + 0, 95, "|" + Funcoes.alinhaDir( tab.getValor( iLin, 6 ) + "", 11 ) );
                imp.say( imp.pRow() + 0, 112, "|" + Funcoes.copy( tab.getValor( iLin, 7 ) + "", 11) );
                imp.say( imp.pRow() + 0, 124, "|" + Funcoes.copy( tab.getValor( iLin, 8 ) + "", 11) );
                imp.say( imp.pRow() + 0, 135, "|" );

                if ( bImpFat ) {

                    imp.say( imp.pRow() + 1, 0, "" + imp.comprimido() );
                    imp.say( imp.pRow() + 0, 2, "|" + Funcoes.alinhaDir( tab.getValor( iLin, 3 ) + "", 8 ) );
                    imp.say( imp.pRow() + 0, 15, "|" + Funcoes.alinhaDir( tab.getValor( iLin, 4 ) + "", 8 ) );
                    imp.say( imp.pRow() + 0, 29, "|" );
                    imp.say( imp.pRow() + 0, 41, "|" );
                    imp.say( imp.pRow() + 0, 56, "|" );
                    imp.say( imp.pRow() + 0, 87, "|" + Funcoes.alinhaDir( tab.getValor( iLin, 15 ) + "", 15 ) );
                    imp.say( imp.pRow() + 0, 105, "|" );
                    imp.say( imp.pRow() + 0, 124, "|" );
                    imp.say( imp.pRow() + 0, 135, "|" );
                }

                imp.say( imp.pRow() + 1, 0, "+" + Funcoes.replicate( "-", 133 ) );
                imp.say( imp.pRow() + 0, 135, "+" );
                // Adds the row's value to the total only when its financial status text is
                // non-empty; getStatusFin returns a non-empty text for every code, so rows from a
                // search all count.
                if ( ( tab.getValor( iLin, 8 ) != null ) && !( tab.getValor( iLin, 8 ).equals( "" ) ) ) {
                    // The value column holds formatted currency text, so it is turned back into a
                    // number first; a row showing 1.250,00 adds 1250.00 to the total.
                    bTotalLiq = bTotalLiq.add( new BigDecimal( Funcoes.strCurrencyToDouble( tab.getValor( iLin, 6 ) + "" ) ) );
                }

                // Checked after each row, so a page can end on any row and the next iteration
                // prints a fresh header.
                if ( imp.pRow() >= linPag ) {
                    imp.incPags();
                    imp.eject();
                }
            }
            imp.say( imp.pRow() + 1, 0, "" + imp.comprimido() );
            imp.say( imp.pRow() + 0, 0, "|" );
            // The total is printed once after all rows, right-aligned in 12 characters with 2
            // decimals, inside the closing border.
            imp.say( imp.pRow() + 0, 58, "   Valor total de itens:   " + Funcoes.strDecimalToStrCurrency( 12, 2, "     " + bTotalLiq ) );
            imp.say( imp.pRow() + 0, 135, "|" );
            imp.say( imp.pRow() + 1, 0, "" + imp.comprimido() );
            imp.say( imp.pRow() + 0, 0, Funcoes.replicate( "=", 135 ) );
            imp.eject();

            // Closes the report output before committing; the preview or print after the try runs
            // even when an SQL error was reported.
            imp.fechaGravacao();
            if ( !con.getAutoCommit() ) {
                con.commit();
            }

        } catch ( SQLException err ) {
            Funcoes.mensagemErro( this, "Erro na consulta à tabela de Pedidos!\n" + err.getMessage(), true, con, err );
            err.printStackTrace();
        } finally {
            bTotalLiq = null;
        }
        if ( bVisualizar ) {
            imp.preview( this );
        } else {
            imp.print();
        }

    }

    /**
     * Opens the simplified order screen through the main window and, when a grid row is selected,
     * loads that row's order code from column 1.
     */
    private void abrePed() {

        EPedidoSimpl tela = new EPedidoSimpl();
        fPrim.criatela( "Pedido", tela, con );

        if ( tab.getLinhaSel() != -1 ) {
            // The cast works because carregaTabela stores order codes as Integer; with no
            // selection the screen still opens, only without an order loaded.
            int iCodPed = (Integer) tab.getValor( tab.getLinhaSel(), 1 );
            tela.exec( iCodPed );
        }
    }

    /**
     * Opens the client registration screen and, when a row is selected, loads the client code from
     * column 2 of that row.
     */
    private void abreCadastroCliente(){
        ECliente tela = new ECliente();
        fPrim.criatela( "Cliente", tela, con );

        if ( tab.getLinhaSel() != -1 ) {
            int iCodCli= (Integer) tab.getValor( tab.getLinhaSel(), 2 );
            tela.exec( iCodCli );
        }
    }

    /**
     * Finds the sale created from the selected order through VDVENDAPED and shows it in the sale
     * inquiry dialog; with no row selected it does nothing.
     */
    private void consVenda() {

        PreparedStatement ps = null;
        ResultSet rs = null;
        String sSQL = null;
        // Defaults used when the order has no linked sale: type "V" and sale code 0 are passed to
        // the dialog unchanged.
        String sTipoVenda = "V";
        int iCodVenda = 0;
        int iLin = tab.getLinhaSel();

        if ( iLin >= 0 ) {
            try {

                // Buscando o número da Venda.

                sSQL = "SELECT CODVENDA, TIPOVENDA FROM VDVENDAPED WHERE CODPED=? AND CODEMPPE=? AND CODFILIALPE=?";
                ps = con.prepareStatement( sSQL );
                // The order code is read back through toString and parsed, so it works whether the
                // grid cell holds an Integer or its text.
                ps.setInt( 1, Integer.parseInt( tab.getValor( iLin, 1 ).toString() ) );
                ps.setInt( 2, Aplicativo.iCodEmp );
                ps.setInt( 3, ListaCampos.getMasterFilial( "VDPEDIDO" ) );
                rs = ps.executeQuery();

                // Only the first matching link is used, so an order linked to several sales shows
                // just one of them.
                if ( rs.next() ) {
                    iCodVenda = rs.getInt( "CodVenda" );
                    sTipoVenda = rs.getString( "TipoVenda" );
                }
                rs.close();
                ps.close();

                if ( !con.getAutoCommit() ) {
                    con.commit();
                }

            } catch ( SQLException err ) {
                // On failure the method returns before building the dialog, so no sale with
                // default values is shown after an error.
                Funcoes.mensagemErro( this, "Erro ao buscar a Venda!\n" + err.getMessage(), true, con, err );
                err.printStackTrace();
                return;
            }
            finally {
                ps = null;
                rs = null;
                sSQL = null;
            }
            // dispose runs as soon as setVisible returns, releasing the dialog's window resources.
            DLConsultaVenda dl = new DLConsultaVenda( this, con, iCodVenda, sTipoVenda );
            dl.setVisible( true );
            dl.dispose();

        }
    }

    private void imprimirPed( boolean bVisualizar ) {

        tab.getLinhaSel();
    }

    /**
     * Maps an order status code to fixed display text; '*' and 'A' both show as open, and null or
     * any unknown code falls through to the open text as well, since the comparisons are made on
     * the literals.
     */
    private String getStatusPed( String sStatusPed ) {

        String sRetorno = "";

        if ( "*".equals( sStatusPed ) || "A".equals( sStatusPed ) ) {
            sRetorno = " ABERTO    ";
        }
        else if ( "F".equals( sStatusPed ) ) {
            sRetorno = " FECHADO  ";
        }
        else if ( "C".equals( sStatusPed ) ) {
            sRetorno = " CANCELADO";
        }
        else {
            sRetorno = " ABERTO    ";
        }
        return sRetorno;
    }

    /**
     * Maps a financial status code to display text after trimming it, so "P " with trailing blanks
     * still shows as " PAGO"; any code not listed, including "A" and the empty string, shows as "
     * EM ABERTO".
     */
    public String getStatusFin( String sStatusFin ) {

        String sRetorno = "";

        if ( sStatusFin.trim().equals( "P" ) ) {
            sRetorno = " PAGO";
        }
        else if ( sStatusFin.trim().equals( "I" ) ) {
            sRetorno = " PAGO PARCIAL";
        }
        else if ( sStatusFin.trim().equals( "F" ) ) {
            sRetorno = " FATURADO";
        }
        else if ( sStatusFin.trim().equals( "R" ) ) {
            sRetorno = " FAT.PARCIAL";
        }
        else if ( sStatusFin.trim().equals( "B" ) ) {
            sRetorno = " A FATURAR";
        }
        else if ( sStatusFin.trim().equals( "C" ) ) {
            sRetorno = " EM CARTEIRA";
        }
        else if ( ( sStatusFin != null ) && !sStatusFin.trim().equals( "" ) && !sStatusFin.trim().equals( "A" ) ) {
            sRetorno = " EM ABERTO";
        }
        else {
            sRetorno = " EM ABERTO";
        }
        return sRetorno;

    }

    /**
     * Dispatches button clicks by source; only Buscar validates input, requiring both dates to be
     * fully typed before carregaTabela runs.
     */
    public void actionPerformed( ActionEvent evt ) {

        if ( evt.getSource() == btConsVenda ) {
            consVenda();
        } else if ( evt.getSource() == btBusca ) {
            // A complete date such as 01/02/2024 has 10 characters, so shorter text means the date
            // was left partly typed and the search is refused with a message.
            if ( ( txtDtIni.getVlrString() ).length() < 10 ) {
                Funcoes.mensagemInforma( this, "Digite a data inicial!" );
                return;
            }
            else if ( ( txtDtFim.getVlrString() ).length() < 10 ) {
                Funcoes.mensagemInforma( this, "Digite a data final!" );
                return;
            }
            else {
                carregaTabela();
            }
        }
        else if ( evt.getSource() == btPrevimp ) {
            imprimir( true );
        }
        else if ( evt.getSource() == btImprimirPed ) {
            imprimirPed( true );
        }
        else if (evt.getSource() == btCadCli) {
            abreCadastroCliente();
        }
    }

    /**
     * Stores the connection through the parent first, because the lookups below receive the
     * inherited con field rather than the parameter, and every lookup must have it before any code
     * is typed.
     */
    public void setConexao( Connection cn ) {

        super.setConexao( cn );
        lcCli.setConexao( con );
        lcComis.setConexao( con );
        lcCaixa.setConexao( con );
        lcUsu.setConexao( con );
        lcUF.setConexao( con );
        lcPais.setConexao( con );
        lcMunic.setConexao(con);
        // Presets country code 1 and loads its name, so the UF lookup, which filters on CODPAIS
        // from this field, already has a country.
        txtCodPais.setVlrInteger( 1 );
        lcPais.carregaDados();
    }

    /**
     * Enter moves focus along a fixed chain from the end date through value, client, status,
     * agent, user, country, UF and municipality fields to Buscar; the start value field and the
     * other keys are not handled here.
     */
    public void keyPressed( KeyEvent kevt ) {

        if ( kevt.getKeyCode() == KeyEvent.VK_ENTER ) {
            if ( txtDtFim.hasFocus() ) {
                txtValorMenor.requestFocus();
            } else if ( txtValorMaior.hasFocus() ) {
                txtCodCli.requestFocus();
            } else if ( txtCodCli.hasFocus() ) {
                txtCodStatus.requestFocus();
            } else if ( txtCodStatus.hasFocus() ) {
                txtCodComis.requestFocus();
            } else if ( txtCodComis.hasFocus() ) {
                txtIdUsu.requestFocus();
            } else if ( txtIdUsu.hasFocus() ) {
                txtCodPais.requestFocus();
            } else if ( txtCodPais.hasFocus() ) {
                txtSiglaUF.requestFocus();
            } else if ( txtSiglaUF.hasFocus() ) {
                txtCodMunic.requestFocus();
            }
            else if ( txtCodMunic.hasFocus() ) {
                btBusca.requestFocus();
            }
        }
    }
}
