/*
 * Renumbers products whose code is at or above a typed starting value. For each such EQPRODUTO row
 * it gets a new code from FuncoesProdutos.exportarProd. It then moves every row that refers to the
 * old code in the related tables, either by updating CODPROD in place or by copying the rows under
 * the new code and later deleting the originals. Finally it deletes the old product and re-applies
 * its reference, barcode and factory code to the new one. The button asks for confirmation and
 * starts processarTudo through a ProcessoSec; progress goes to lbStatus via state, and a text log
 * gathered in sObsReimp is saved and shown by Escreve. Changes are committed once, after every
 * product, when the connection is not in auto-commit mode.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.funcoes.FuncoesProdutos;
import erp.telas.Aplicativo;
import erp.telas.EEDialogo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.JButton;
import javax.swing.JOptionPane;

import org.freedom.acao.CarregaEvent;
import org.freedom.acao.CarregaListener;
import org.freedom.acao.Processo;
import org.freedom.bmps.Icone;
import org.freedom.componentes.JLabelPad;
import org.freedom.componentes.JPanelPad;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;
import org.freedom.componentes.ProcessoSec;

/**
 * Dialog that holds the starting-code field, the run button and the status line, and implements
 * the whole renumbering in processarTudo.
 */
public class EAjustarCodProdutos extends EEDialogo implements ActionListener, CarregaListener {

	private static final long serialVersionUID = 1L;

	/**
	 * Panel in the centre of the content pane; every control is placed on it with explicit
	 * coordinates.
	 */
	private JPanelPad pin = new JPanelPad();

	/**
	 * Lower bound for the product codes to renumber; the query uses CODPROD >= this value, so the
	 * typed code itself is included.
	 */
	private JTextFieldPad txtCodProdIni = new JTextFieldPad( 4, 10, 0 );
	
	private JButton btProcessar = new JButton( "Executar agora!", Icone.novo( "btExecuta.gif" ) );
	
	/**
	 * Status line rewritten by state before each table is handled, so the last text shown names
	 * the step that was running.
	 */
	private JLabelPad lbStatus = new JLabelPad();

	/**
	 * Line separator for the log text, so the saved file gets CRLF line ends.
	 */
	private String CR = "\r\n";

	/**
	 * Log text that starts with a header line; processarTudo appends one line per selected
	 * product, and the whole text is handed to Escreve at the end.
	 */
	private String sObsReimp = new StringBuilder().append( "Relatorio do Processo" ).append( CR ).toString();
	
	boolean bRunProcesso = false;
	
	int iFilialMov = 0;
	
	int iUltProd = 0;
	
	/**
	 * Builds the layout, places the warning, the start field, the button and the status label, and
	 * wires the button to this dialog.
	 */
	public EAjustarCodProdutos() {

		setTitulo( "Ajustar codificação alta de Produtos" );
		
		setAtribos( 100, 100, 330, 300 );

		Container c = getContentPane();

		c.setLayout( new BorderLayout() );
		c.add( pin, BorderLayout.CENTER );

		JLabelPad lbAviso = new JLabelPad();
		lbAviso.setForeground( Color.RED );
		// The text is HTML so the label honours the BR line breaks; plain label text would show on
		// one line.
		lbAviso.setText( "<HTML> ATENÇÃO! <BR><BR>Assegure-se que apenas esta estação de trabalho<BR>esteja conectada ao sistema.</HTML>" );
		
		pin.adic( lbAviso, 10, 0, 460, 150 );
		pin.adic( new JLabelPad( "Cód.Prod.Inicial" ), 7, 110, 100, 20 );
		pin.adic( txtCodProdIni, 7, 130, 100, 20 );

		// Puts the cursor in the starting-code field so the user can type the value right away.
		txtCodProdIni.requestFocus();
		
		if ( !Aplicativo.strUsuario.toUpperCase().equals( "SYSDBA" ) ) {
			
		}
		
		pin.adic( btProcessar, 10, 160, 180, 30 );
		
		lbStatus.setForeground( Color.BLUE );
		
		pin.adic( lbStatus, 10, 200,400, 20 );

		adicBotaoSair();
		
		// Registers the dialog itself, so button presses arrive at actionPerformed.
		btProcessar.addActionListener( this );
		
		// Gives the status label its idle text before any run.
		state( "Aguardando..." );

	}

	/**
	 * Processes each product selected by the start code, one after another, on the inherited
	 * connection con. For every product it moves or copies the dependent rows to the new code,
	 * then deletes what still carries the old one. Each statement is built in the shared sSql
	 * builder, prepared as ps2, executed and closed before the next one. Any SQLException stops
	 * the whole loop and goes to the error message, and no commit is issued on that path.
	 */
	private void processarTudo() {

		// One builder is reused for every statement; after a failure it still holds the last SQL
		// built, which the error message shows.
		StringBuilder sSql = new StringBuilder();
		
		String sWhere = "";
		
		int iCodProd = 0;
		int iNovoProd = 0;
		String sRefProd = "";
		String sCodBarProd = "";
		String sCodFabProd = "";
		
		try {

			sSql.delete( 0, sSql.length() );
			sSql.append( "SELECT CODPROD, REFPROD, CODBARPROD, CODFABPROD ");
			sSql.append( "FROM EQPRODUTO ");
			sSql.append( "WHERE CODPROD >= ? AND CODFILIAL = ? AND CODEMP = ? ");
			
			PreparedStatement ps = con.prepareStatement( sSql.toString() );
			
			// Example: with 1000 typed and products 999, 1000 and 2500 on file, only 1000 and 2500
			// are selected.
			ps.setInt( 1, txtCodProdIni.getVlrInteger() );
			// The branch comes from ListaCampos.getMasterFilial for each table name, and the
			// company from Aplicativo.iCodEmp; every statement below follows this pattern.
			ps.setInt( 2, ListaCampos.getMasterFilial( "EQPRODUTO" ) );
			ps.setInt( 3, Aplicativo.iCodEmp );
			
			ResultSet rs = ps.executeQuery();
			
			while ( rs.next() ) {
				
				// The reference, barcode and factory code are kept in locals because the old
				// product row is deleted before they are written back to the new code.
				iCodProd = rs.getInt( "CODPROD" );
				sRefProd = rs.getString( "REFPROD" );
				sCodBarProd = rs.getString( "CODBARPROD" );
				sCodFabProd = rs.getString( "CODFABPROD" );
			
				// Records each selected product in the log, one line ending in CR.
				sObsReimp += "Produto selecionado: " + iCodProd + CR;
				
				// Exporta o produto e obtém o código que ele passa a ter
				
				iNovoProd = FuncoesProdutos.exportarProd( con, iCodProd, "I" ); 

				// Updates the status line before each step, so a failure leaves the text of the
				// step that was running.
				state( "Buscando e alterando Lotes de compra..." );

				sSql.delete( 0, sSql.length() );
				// The first group of statements moves rows in place: CODPROD changes from the old
				// code to the new one and nothing is copied.
				sSql.append( "UPDATE EQLOTE SET CODPROD = ? " );
				sSql.append( "WHERE CODPROD = ? AND CODFILIAL = ? AND CODEMP = ? " );
				
				PreparedStatement ps2 = con.prepareStatement( sSql.toString() );
				
				ps2.setInt( 1, iNovoProd );
				ps2.setInt( 2, iCodProd );
				ps2.setInt( 3, ListaCampos.getMasterFilial( "EQLOTE" ) );
				ps2.setInt( 4, Aplicativo.iCodEmp );
				
				// Each ps2 is closed before the variable is reassigned to the next statement, so
				// only one prepared update is open at a time beside the outer query.
				ps2.execute();

				ps2.close();
				state( "Buscando e alterando Saldos de Lotes de compra..." );

				sSql.delete( 0, sSql.length() );
				sSql.append( "UPDATE EQSALDOLOTE SET CODPROD = ? " );
				sSql.append( "WHERE CODPROD = ? AND CODFILIAL = ? AND CODEMP = ? " );
				
				ps2 = con.prepareStatement( sSql.toString() );
				
				ps2.setInt( 1, iNovoProd );
				ps2.setInt( 2, iCodProd );
				ps2.setInt( 3, ListaCampos.getMasterFilial( "EQSALDOLOTE" ) );
				ps2.setInt( 4, Aplicativo.iCodEmp );
				
				ps2.execute();

				ps2.close();
				state( "Buscando e alterando Compras..." );

				sSql.delete( 0, sSql.length() );
				// Item tables are matched through CODFILIALPD and CODEMPPD, the product's own
				// company and branch columns, not the item's own key columns.
				sSql.append( "UPDATE CPITCOMPRA SET EMMANUT='S', CODPROD = ? " );
				sSql.append( "WHERE CODPROD = ? AND CODFILIALPD = ? AND CODEMPPD = ? " );
				
				ps2 = con.prepareStatement( sSql.toString() );
				
				ps2.setInt( 1, iNovoProd );
				ps2.setInt( 2, iCodProd );
				ps2.setInt( 3, ListaCampos.getMasterFilial( "CPITCOMPRA" ) );
				ps2.setInt( 4, Aplicativo.iCodEmp );
				
				ps2.execute();

				ps2.close();
				sSql.delete( 0, sSql.length() );
				// Clears the EMMANUT flag on every row of the table that still holds 'S', not only
				// on the rows just changed. This leaves no CPITCOMPRA row flagged after the step.
				// The same set-then-clear pair is repeated for the other item tables that carry
				// this flag.
				sSql.append( "UPDATE CPITCOMPRA SET EMMANUT='N' " );
				sSql.append( "WHERE EMMANUT='S' " );
				
				ps2 = con.prepareStatement( sSql.toString() );
				
				ps2.execute();

				ps2.close();
				state( "Buscando e alterando Orçamentos de Compra..." );

				sSql.delete( 0, sSql.length() );
				// Quote items get the same treatment: they are flagged and re-pointed in one
				// statement, then the flag is cleared on the next.
				sSql.append( "UPDATE CPITORCAMENTO SET EMMANUT='S', CODPROD = ? " );
				sSql.append( "WHERE CODPROD = ? AND CODFILIALPD = ? AND CODEMPPD = ? " );
				
				ps2 = con.prepareStatement( sSql.toString() );
				
				ps2.setInt( 1, iNovoProd );
				ps2.setInt( 2, iCodProd );
				ps2.setInt( 3, ListaCampos.getMasterFilial( "CPITORCAMENTO" ) );
				ps2.setInt( 4, Aplicativo.iCodEmp );
				
				ps2.execute();

				ps2.close();
				sSql.delete( 0, sSql.length() );
				sSql.append( "UPDATE CPITORCAMENTO SET EMMANUT='N' " );
				sSql.append( "WHERE EMMANUT='S' " );
				
				ps2 = con.prepareStatement( sSql.toString() );
				
				ps2.execute();

				ps2.close();
				state( "Buscando e alterando Solicitações de compra..." );

				sSql.delete( 0, sSql.length() );
				// Solicitation items are matched by their own CODFILIAL and CODEMP columns, unlike
				// the other item tables that use the PD columns.
				sSql.append( "UPDATE CPITSOLICITACAO SET CODPROD = ? " );
				sSql.append( "WHERE CODPROD = ? AND CODFILIAL = ? AND CODEMP = ? " );
				
				ps2 = con.prepareStatement( sSql.toString() );
				
				ps2.setInt( 1, iNovoProd );
				ps2.setInt( 2, iCodProd );
				ps2.setInt( 3, ListaCampos.getMasterFilial( "CPITSOLICITACAO" ) );
				ps2.setInt( 4, Aplicativo.iCodEmp );
				
				ps2.execute();

				ps2.close();
				state( "Buscando e alterando Sumário de solicitação de compra..." );

				sSql.delete( 0, sSql.length() );
				sSql.append( "UPDATE CPSUMSOL SET CODPROD = ? " );
				sSql.append( "WHERE CODPROD = ? AND CODFILIALPD = ? AND CODEMPPD = ? " );
				
				ps2 = con.prepareStatement( sSql.toString() );
				
				ps2.setInt( 1, iNovoProd );
				ps2.setInt( 2, iCodProd );
				ps2.setInt( 3, ListaCampos.getMasterFilial( "CPSUMSOL" ) );
				ps2.setInt( 4, Aplicativo.iCodEmp );
				
				ps2.execute();

				ps2.close();
				state( "Buscando e alterando Ordens de Serviço..." );

				sSql.delete( 0, sSql.length() );
				sSql.append( "UPDATE VDITORDSERVICO SET CODPROD = ? " );
				sSql.append( "WHERE CODPROD = ? AND CODFILIALPD = ? AND CODEMPPD = ? " );
				
				ps2 = con.prepareStatement( sSql.toString() );
				
				ps2.setInt( 1, iNovoProd );
				ps2.setInt( 2, iCodProd );
				ps2.setInt( 3, ListaCampos.getMasterFilial( "VDITORDSERVICO" ) );
				ps2.setInt( 4, Aplicativo.iCodEmp );
				
				ps2.execute();

				ps2.close();
				state( "Buscando e alterando Reservas..." );

				sSql.delete( 0, sSql.length() );
				sSql.append( "UPDATE VDRESERVA SET CODPROD = ? " );
				sSql.append( "WHERE CODPROD = ? AND CODFILIALPD = ? AND CODEMPPD = ? " );
				
				ps2 = con.prepareStatement( sSql.toString() );

				ps2.setInt( 1, iNovoProd );
				ps2.setInt( 2, iCodProd );
				ps2.setInt( 3, ListaCampos.getMasterFilial( "VDRESERVA" ) );
				ps2.setInt( 4, Aplicativo.iCodEmp );
				
				ps2.execute();

				ps2.close();
				state( "Buscando e alterando Orçamentos de Venda..." );

				sSql.delete( 0, sSql.length() );
				// Sales quote items: flagged and re-pointed together, then unflagged table-wide by
				// the next statement.
				sSql.append( "UPDATE VDITORCAMENTO SET EMMANUT='S', CODPROD = ? " );
				sSql.append( "WHERE CODPROD = ? AND CODFILIALPD = ? AND CODEMPPD = ? " );
				
				ps2 = con.prepareStatement( sSql.toString() );
				
				ps2.setInt( 1, iNovoProd );
				ps2.setInt( 2, iCodProd );
				ps2.setInt( 3, ListaCampos.getMasterFilial( "VDITORCAMENTO" ) );
				ps2.setInt( 4, Aplicativo.iCodEmp );
				
				ps2.execute();

				ps2.close();
				sSql.delete( 0, sSql.length() );
				sSql.append( "UPDATE VDITORCAMENTO SET EMMANUT='N' " );
				sSql.append( "WHERE EMMANUT='S' " );
				
				ps2 = con.prepareStatement( sSql.toString() );
				
				ps2.execute();

				ps2.close();
				state( "Buscando e alterando Pedido..." );

				sSql.delete( 0, sSql.length() );
				// Order items: flagged and re-pointed together, then unflagged table-wide by the
				// next statement.
				sSql.append( "UPDATE VDITPEDIDO SET EMMANUT='S', CODPROD = ? " );
				sSql.append( "WHERE CODPROD = ? AND CODFILIALPD = ? AND CODEMPPD = ? " );
				
				ps2 = con.prepareStatement( sSql.toString() );
				
				ps2.setInt( 1, iNovoProd );
				ps2.setInt( 2, iCodProd );
				ps2.setInt( 3, ListaCampos.getMasterFilial( "VDITPEDIDO" ) );
				ps2.setInt( 4, Aplicativo.iCodEmp );
				
				ps2.execute();

				ps2.close();
				sSql.delete( 0, sSql.length() );
				sSql.append( "UPDATE VDITPEDIDO SET EMMANUT='N' " );
				sSql.append( "WHERE EMMANUT='S' " );
				
				ps2 = con.prepareStatement( sSql.toString() );
				
				ps2.execute();

				ps2.close();
				state( "Buscando e alterando Vendas..." );

				sSql.delete( 0, sSql.length() );
				// Sale items: flagged and re-pointed together, then unflagged table-wide by the
				// next statement.
				sSql.append( "UPDATE VDITVENDA SET EMMANUT='S', CODPROD = ? " );
				sSql.append( "WHERE CODPROD = ? AND CODFILIALPD = ? AND CODEMPPD = ? " );
				
				ps2 = con.prepareStatement( sSql.toString() );
				
				ps2.setInt( 1, iNovoProd );
				ps2.setInt( 2, iCodProd );
				ps2.setInt( 3, ListaCampos.getMasterFilial( "VDITVENDA" ) );
				ps2.setInt( 4, Aplicativo.iCodEmp );
				
				ps2.execute();

				ps2.close();
				sSql.delete( 0, sSql.length() );
				sSql.append( "UPDATE VDITVENDA SET EMMANUT='N' " );
				sSql.append( "WHERE EMMANUT='S' " );
				
				ps2 = con.prepareStatement( sSql.toString() );
				
				ps2.execute();

				ps2.close();
				state( "Buscando e alterando Estruturas..." );

				sSql.delete( 0, sSql.length() );
				sSql.append( "UPDATE PPITESTRUTURA SET CODPROD = ? " );
				sSql.append( "WHERE CODPROD = ? AND CODFILIALPD = ? AND CODEMPPD = ? " );
				sSql.append( sWhere );
		
				ps2 = con.prepareStatement( sSql.toString() );

				ps2.setInt( 1, iNovoProd );
				ps2.setInt( 2, iCodProd );
				ps2.setInt( 3, ListaCampos.getMasterFilial( "PPITESTRUTURA" ) );
				ps2.setInt( 4, Aplicativo.iCodEmp );
				
				ps2.execute();

				ps2.close();
				state( "Buscando e alterando Ordens de Produção..." );

				sSql.delete( 0, sSql.length() );
				// Production order items move to the new code the same way as the structure items
				// just before.
				sSql.append( "UPDATE PPITOP SET CODPROD = ? " );
				sSql.append( "WHERE CODPROD = ? AND CODFILIALPD = ? AND CODEMPPD = ? " );
				
				ps2 = con.prepareStatement( sSql.toString() );

				ps2.setInt( 1, iNovoProd );
				ps2.setInt( 2, iCodProd );
				ps2.setInt( 3, ListaCampos.getMasterFilial( "PPITOP" ) );
				ps2.setInt( 4, Aplicativo.iCodEmp );
				
				ps2.execute();

				ps2.close();
				state( "Buscando e alterando Balanços..." );

				sSql.delete( 0, sSql.length() );
				// Stock balance records move to the new code.
				sSql.append( "UPDATE EQBALPROD SET CODPROD = ? " );
				sSql.append( "WHERE CODPROD = ? AND CODFILIALPD = ? AND CODEMPPD = ? " );

				ps2 = con.prepareStatement( sSql.toString() );

				ps2.setInt( 1, iNovoProd );
				ps2.setInt( 2, iCodProd );
				ps2.setInt( 3, ListaCampos.getMasterFilial( "EQBALPROD" ) );
				ps2.setInt( 4, Aplicativo.iCodEmp );
				
				ps2.execute();

				ps2.close();
				state( "Buscando e alterando Ligação com Fornecedores..." );

				sSql.delete( 0, sSql.length() );
				// From here some tables are copied rather than updated. INSERT ... SELECT
				// duplicates every row of the old code with the new code in CODPROD and keeps all
				// other columns, including the DTINS/IDUSUINS/DTALT/IDUSUALT/HINS/HALT audit
				// columns. The old rows are deleted further down, after the product's other copies
				// are made.
				sSql.append( "INSERT INTO CPPRODFOR (CODEMP, CODFILIAL, CODPROD, CODFOR, REFPRODFOR, DTINS, IDUSUINS, DTALT, IDUSUALT, HINS, HALT) " );
				sSql.append( "SELECT CODEMP, CODFILIAL, ?, CODFOR, REFPRODFOR, DTINS, IDUSUINS, DTALT, IDUSUALT, HINS, HALT " );
				sSql.append( "FROM CPPRODFOR " );
				sSql.append( "WHERE CODPROD = ? AND CODFILIAL = ? AND CODEMP = ? " );				

				ps2 = con.prepareStatement( sSql.toString() );

				// Parameter 1 is the new code placed in the SELECT list; parameters 2 to 4 pick
				// the source rows by old code, branch and company.
				ps2.setInt( 1, iNovoProd );
				ps2.setInt( 2, iCodProd );
				ps2.setInt( 3, ListaCampos.getMasterFilial( "CPPRODFOR" ) );
				ps2.setInt( 4, Aplicativo.iCodEmp );
				
				ps2.execute();

				ps2.close();
				state( "Buscando e alterando Fornecedores..." );

				sSql.delete( 0, sSql.length() );
				// Supplier price table rows are updated in place, unlike the supplier links copied
				// just before.
				sSql.append( "UPDATE CPTABFOR SET CODPROD = ? " );
				sSql.append( "WHERE CODPROD = ? AND CODFILIALPD = ? AND CODEMPPD = ? " );
				
				ps2 = con.prepareStatement( sSql.toString() );

				ps2.setInt( 1, iNovoProd );
				ps2.setInt( 2, iCodProd );
				ps2.setInt( 3, ListaCampos.getMasterFilial( "CPTABFOR" ) );
				ps2.setInt( 4, Aplicativo.iCodEmp );
				
				ps2.execute();

				ps2.close();
				state( "Buscando e alterando Fatores de conversão..." );

				sSql.delete( 0, sSql.length() );
				// Conversion factors are copied to the new code; the old rows are removed in the
				// delete phase.
				sSql.append( "INSERT INTO EQFATCONV (CODEMP, CODFILIAL, CODPROD, CODUNID, FATCONV, CPFATCONV, CODBARPROD, DTINS, IDUSUINS, DTALT, IDUSUALT, HINS, HALT) " );
				sSql.append( "SELECT CODEMP, CODFILIAL, ?, CODUNID, FATCONV, CPFATCONV, CODBARPROD, DTINS, IDUSUINS, DTALT, IDUSUALT, HINS, HALT " );
				sSql.append( "FROM EQFATCONV " );
				sSql.append( "WHERE CODPROD = ? AND CODFILIAL = ? AND CODEMP = ? " );				

				ps2 = con.prepareStatement( sSql.toString() );

				ps2.setInt( 1, iNovoProd );
				ps2.setInt( 2, iCodProd );
				ps2.setInt( 3, ListaCampos.getMasterFilial( "EQFATCONV" ) );
				ps2.setInt( 4, Aplicativo.iCodEmp );
				
				ps2.execute();

				ps2.close();
				state( "Buscando e alterando Formação de preços..." );

				sSql.delete( 0, sSql.length() );
				// Copies the price formation history row for row under the new code; the originals
				// are deleted later.
				sSql.append( "INSERT INTO EQFORMPRCVPROD (CODEMP, CODFILIAL, CODPROD, CODITCALC, DATAHORACALC, CODEMPCP, CODFILIALCP, CODCOMPRA, " );
				sSql.append( "PRECOCOMPRA, ALIQIPI, ALIQICMS, ALIQICMSANTPARC, PERCFRETE, PERCSEGURO, VLRDESPACESS, VLRCUSTOAQUISICAO, " );
				sSql.append( "PERCCUSTOFIXO, PERCCUSTOVARIAVEL, PERCCUSTOCOMERC, PERCCUSTOTRIBUT, PERCLUCROATACADO, PERCLUCROVAREJO, " );
				sSql.append( "PRECOATACADO, PRECOVAREJO, DTINS, IDUSUINS, DTALT, IDUSUALT, HINS, HALT) " );
				sSql.append( "SELECT CODEMP, CODFILIAL, ?, CODITCALC, DATAHORACALC, CODEMPCP, CODFILIALCP, CODCOMPRA, PRECOCOMPRA, ALIQIPI, " );
				sSql.append( "ALIQICMS, ALIQICMSANTPARC, PERCFRETE, PERCSEGURO, VLRDESPACESS, VLRCUSTOAQUISICAO, PERCCUSTOFIXO, PERCCUSTOVARIAVEL, " );
				sSql.append( "PERCCUSTOCOMERC, PERCCUSTOTRIBUT, PERCLUCROATACADO, PERCLUCROVAREJO, PRECOATACADO, PRECOVAREJO, DTINS, IDUSUINS, " );
				sSql.append( "DTALT, IDUSUALT, HINS, HALT " );
				sSql.append( "FROM EQFORMPRCVPROD " );
				sSql.append( "WHERE CODPROD = ? AND CODFILIAL = ? AND CODEMP = ? " );				
	
				ps2 = con.prepareStatement( sSql.toString() );

				ps2.setInt( 1, iNovoProd );
				ps2.setInt( 2, iCodProd );
				ps2.setInt( 3, ListaCampos.getMasterFilial( "EQFORMPRCVPROD" ) );
				ps2.setInt( 4, Aplicativo.iCodEmp );
				
				ps2.execute();

				ps2.close();
				state( "Buscando e alterando Movimentação..." );

				sSql.delete( 0, sSql.length() );
				// Stock movements are re-pointed in place, keeping their history under the new
				// code.
				sSql.append( "UPDATE EQMOVPROD SET CODPROD = ? " );
				sSql.append( "WHERE CODPROD = ? AND CODFILIALPD = ? AND CODEMPPD = ? " );
				
				ps2 = con.prepareStatement( sSql.toString() );

				ps2.setInt( 1, iNovoProd );
				ps2.setInt( 2, iCodProd );
				ps2.setInt( 3, ListaCampos.getMasterFilial( "EQMOVPROD" ) );
				ps2.setInt( 4, Aplicativo.iCodEmp );
				
				ps2.execute();

				ps2.close();
				state( "Buscando e alterando Inventários..." );

				sSql.delete( 0, sSql.length() );
				sSql.append( "UPDATE EQINVPROD SET CODPROD = ? " );
				sSql.append( "WHERE CODPROD = ? AND CODFILIALPD = ? AND CODEMPPD = ? " );
				
				ps2 = con.prepareStatement( sSql.toString() );

				ps2.setInt( 1, iNovoProd );
				ps2.setInt( 2, iCodProd );
				ps2.setInt( 3, ListaCampos.getMasterFilial( "EQINVPROD" ) );
				ps2.setInt( 4, Aplicativo.iCodEmp );
				
				ps2.execute();

				ps2.close();
				state( "Buscando e alterando Alterações de preços..." );

				sSql.delete( 0, sSql.length() );
				// Price change history is copied under the new code; the old rows are deleted in
				// the delete phase.
				sSql.append( "INSERT INTO EQPRODALTPRECO (CODEMP, CODFILIAL, CODPROD, CODITPROD, DTALTERACAO, HRALTERACAO, USUARIO, NOMEPRECO, " );
				sSql.append( "PRECOANTERIOR, PRECOALTERADO, DTINS, IDUSUINS, DTALT, IDUSUALT, HINS, HALT) " );
				sSql.append( "SELECT CODEMP, CODFILIAL, ?, CODITPROD, DTALTERACAO, HRALTERACAO, USUARIO, NOMEPRECO, PRECOANTERIOR, PRECOALTERADO, " );
				sSql.append( "DTINS, IDUSUINS, DTALT, IDUSUALT, HINS, HALT " );
				sSql.append( "FROM EQPRODALTPRECO " );
				sSql.append( "WHERE CODPROD = ? AND CODFILIAL = ? AND CODEMP = ? " );				

				ps2 = con.prepareStatement( sSql.toString() );

				ps2.setInt( 1, iNovoProd );
				ps2.setInt( 2, iCodProd );
				ps2.setInt( 3, ListaCampos.getMasterFilial( "EQPRODALTPRECO" ) );
				ps2.setInt( 4, Aplicativo.iCodEmp );
				
				ps2.execute();

				ps2.close();
				state( "Excluindo Saldos do novo Produto..." );

				sSql.delete( 0, sSql.length() );
				// Removes any balance rows already held under the new code before copying. After
				// the next insert, the only balance rows for the new code are the copies of the
				// old product's rows.
				sSql.append( "DELETE FROM EQSALDOPROD " );
				sSql.append( "WHERE CODPROD = ? AND CODFILIAL = ? AND CODEMP = ? " );				

				ps2 = con.prepareStatement( sSql.toString() );

				// This delete takes only three parameters, because it matches the new code alone
				// and not a pair of codes.
				ps2.setInt( 1, iNovoProd );
				ps2.setInt( 2, ListaCampos.getMasterFilial( "EQSALDOPROD" ) );
				ps2.setInt( 3, Aplicativo.iCodEmp );
	
				ps2.execute();
				
				ps2.close();
				state( "Buscando e alterando Saldos..." );

				sSql.delete( 0, sSql.length() );
				// Copies the balance rows, keeping the company, branch and warehouse columns, with
				// the new code in CODPROD.
				sSql.append( "INSERT INTO EQSALDOPROD (CODEMP, CODFILIAL, CODEMPPD, CODFILIALPD, CODPROD, CODEMPAX, CODFILIALAX, CODALMOX, " );
				sSql.append( "QTDENCOMPROD, SLDPROD, SLDRESPROD, SLDCONSIGPROD, SLDLIQPROD, DTINS, IDUSUINS, DTALT, IDUSUALT, HINS, HALT) " );
				sSql.append( "SELECT CODEMP, CODFILIAL, CODEMPPD, CODFILIALPD, ?, CODEMPAX, CODFILIALAX, CODALMOX, QTDENCOMPROD, SLDPROD, " );
				sSql.append( "SLDRESPROD, SLDCONSIGPROD, SLDLIQPROD, DTINS, IDUSUINS, DTALT, IDUSUALT, HINS, HALT " );
				sSql.append( "FROM EQSALDOPROD " );
				sSql.append( "WHERE CODPROD = ? AND CODFILIAL = ? AND CODEMP = ? " );				

				ps2 = con.prepareStatement( sSql.toString() );

				ps2.setInt( 1, iNovoProd );
				ps2.setInt( 2, iCodProd );
				ps2.setInt( 3, ListaCampos.getMasterFilial( "EQSALDOPROD" ) );
				ps2.setInt( 4, Aplicativo.iCodEmp );
				
				ps2.execute();

				ps2.close();
				state( "Buscando e alterando Fotos..." );

				sSql.delete( 0, sSql.length() );
				// Photos are copied with their image column under the new code; the originals are
				// removed in the delete phase.
				sSql.append( "INSERT INTO VDFOTOPROD (CODEMP, CODFILIAL, CODPROD, CODFOTOPROD, DESCFOTOPROD, TIPOFOTOPROD, LARGFOTOPROD, " );
				sSql.append( "ALTFOTOPROD, FOTOPROD, DTINS, IDUSUINS, DTALT, IDUSUALT, HINS, HALT) " );
				sSql.append( "SELECT CODEMP, CODFILIAL, ?, CODFOTOPROD, DESCFOTOPROD, TIPOFOTOPROD, LARGFOTOPROD, ALTFOTOPROD, FOTOPROD, " );
				sSql.append( "DTINS, IDUSUINS, DTALT, IDUSUALT, HINS, HALT " );
				sSql.append( "FROM VDFOTOPROD " );
				sSql.append( "WHERE CODPROD = ? AND CODFILIAL = ? AND CODEMP = ? " );				

				ps2 = con.prepareStatement( sSql.toString() );

				ps2.setInt( 1, iNovoProd );
				ps2.setInt( 2, iCodProd );
				ps2.setInt( 3, ListaCampos.getMasterFilial( "VDFOTOPROD" ) );
				ps2.setInt( 4, Aplicativo.iCodEmp );
				
				ps2.execute();
				
				ps2.close();
				state( "Buscando e alterando Preços..." );

				sSql.delete( 0, sSql.length() );
				// Price list rows are copied with all their table, customer class, payment plan
				// and movement type keys, only CODPROD changing.
				sSql.append( "INSERT INTO VDPRECOPROD (CODEMP, CODFILIAL, CODPROD, CODPRECOPROD, CODEMPTB, CODFILIALTB, CODTAB, CODEMPCC, " );
				sSql.append( "CODFILIALCC, CODCLASCLI, CODEMPPG, CODFILIALPG, CODPLANOPAG, CODEMPTM, CODFILIALTM, CODTIPOMOV, QTDMINPROD, " );
				sSql.append( "PRECOPROD, EAD, DTINS, IDUSUINS, DTALT, IDUSUALT, HINS, HALT) " );
				sSql.append( "SELECT CODEMP, CODFILIAL, ?, CODPRECOPROD, CODEMPTB, CODFILIALTB, CODTAB, CODEMPCC, CODFILIALCC, CODCLASCLI, " );
				sSql.append( "CODEMPPG, CODFILIALPG, CODPLANOPAG, CODEMPTM, CODFILIALTM, CODTIPOMOV, QTDMINPROD, PRECOPROD, EAD, " );
				sSql.append( "DTINS, IDUSUINS, DTALT, IDUSUALT, HINS, HALT " );
				sSql.append( "FROM VDPRECOPROD " );
				sSql.append( "WHERE CODPROD = ? AND CODFILIAL = ? AND CODEMP = ? " );				

				ps2 = con.prepareStatement( sSql.toString() );

				ps2.setInt( 1, iNovoProd );
				ps2.setInt( 2, iCodProd );
				ps2.setInt( 3, ListaCampos.getMasterFilial( "VDPRECOPROD" ) );
				ps2.setInt( 4, Aplicativo.iCodEmp );
				
				ps2.execute();
				
				ps2.close();
				state( "Buscando e alterando Reserva..." );

				sSql.delete( 0, sSql.length() );
				sSql.append( "UPDATE VDRESERVA SET CODPROD = ? " );
				sSql.append( "WHERE CODPROD = ? AND CODFILIALPD = ? AND CODEMPPD = ? " );

				ps2 = con.prepareStatement( sSql.toString() );

				ps2.setInt( 1, iNovoProd );
				ps2.setInt( 2, iCodProd );
				ps2.setInt( 3, ListaCampos.getMasterFilial( "VDRESERVA" ) );
				ps2.setInt( 4, Aplicativo.iCodEmp );
				
				ps2.execute();

				ps2.close();
				state( "Excluindo Saldos..." );

				sSql.delete( 0, sSql.length() );
				// The delete phase starts here. It removes the old-code rows of each table that
				// was copied above, so each table keeps one set of rows, under the new code. These
				// deletes run only after all the inserts for this product have run.
				sSql.append( "DELETE FROM EQSALDOPROD " );
				sSql.append( "WHERE CODPROD = ? AND CODFILIAL = ? AND CODEMP = ? " );

				ps2 = con.prepareStatement( sSql.toString() );

				// Deletes by the old code iCodProd, unlike the earlier balance delete that
				// targeted the new code.
				ps2.setInt( 1, iCodProd );
				ps2.setInt( 2, ListaCampos.getMasterFilial( "EQSALDOPROD" ) );
				ps2.setInt( 3, Aplicativo.iCodEmp );
				
				ps2.execute();
				
				ps2.close();
				state( "Excluindo Preços..." );

				sSql.delete( 0, sSql.length() );
				sSql.append( "DELETE FROM VDPRECOPROD " );
				sSql.append( "WHERE CODPROD = ? AND CODFILIAL = ? AND CODEMP = ? " );

				ps2 = con.prepareStatement( sSql.toString() );

				ps2.setInt( 1, iCodProd );
				ps2.setInt( 2, ListaCampos.getMasterFilial( "VDPRECOPROD" ) );
				ps2.setInt( 3, Aplicativo.iCodEmp );

				ps2.execute();
				
				ps2.close();
				state( "Excluindo Fotos..." );

				sSql.delete( 0, sSql.length() );
				sSql.append( "DELETE FROM VDFOTOPROD " );
				sSql.append( "WHERE CODPROD = ? AND CODFILIAL = ? AND CODEMP = ? " );

				ps2 = con.prepareStatement( sSql.toString() );

				ps2.setInt( 1, iCodProd );
				ps2.setInt( 2, ListaCampos.getMasterFilial( "VDFOTOPROD" ) );
				ps2.setInt( 3, Aplicativo.iCodEmp );
				
				ps2.execute();

				ps2.close();
				state( "Excluindo Alterações de preços..." );

				sSql.delete( 0, sSql.length() );
				sSql.append( "DELETE FROM EQPRODALTPRECO " );
				sSql.append( "WHERE CODPROD = ? AND CODFILIAL = ? AND CODEMP = ? " );

				ps2 = con.prepareStatement( sSql.toString() );

				ps2.setInt( 1, iCodProd );
				ps2.setInt( 2, ListaCampos.getMasterFilial( "EQPRODALTPRECO" ) );
				ps2.setInt( 3, Aplicativo.iCodEmp );
				
				ps2.execute();

				ps2.close();
				state( "Excluindo Formação de preços..." );

				sSql.delete( 0, sSql.length() );
				sSql.append( "DELETE FROM EQFORMPRCVPROD " );
				sSql.append( "WHERE CODPROD = ? AND CODFILIAL = ? AND CODEMP = ? " );

				ps2 = con.prepareStatement( sSql.toString() );

				ps2.setInt( 1, iCodProd );
				ps2.setInt( 2, ListaCampos.getMasterFilial( "EQFORMPRCVPROD" ) );
				ps2.setInt( 3, Aplicativo.iCodEmp );
				
				ps2.execute();

				ps2.close();
				state( "Excluindo Fatores de conversão..." );

				sSql.delete( 0, sSql.length() );
				sSql.append( "DELETE FROM EQFATCONV " );
				sSql.append( "WHERE CODPROD = ? AND CODFILIAL = ? AND CODEMP = ? " );

				ps2 = con.prepareStatement( sSql.toString() );

				ps2.setInt( 1, iCodProd );
				ps2.setInt( 2, ListaCampos.getMasterFilial( "EQFATCONV" ) );
				ps2.setInt( 3, Aplicativo.iCodEmp );
				
				ps2.execute();

				ps2.close();
				state( "Excluindo Ligação com Fornecedores..." );

				sSql.delete( 0, sSql.length() );
				sSql.append( "DELETE FROM CPPRODFOR " );
				sSql.append( "WHERE CODPROD = ? AND CODFILIAL = ? AND CODEMP = ? " );

				ps2 = con.prepareStatement( sSql.toString() );

				ps2.setInt( 1, iCodProd );
				ps2.setInt( 2, ListaCampos.getMasterFilial( "CPPRODFOR" ) );
				ps2.setInt( 3, Aplicativo.iCodEmp );
				
				ps2.execute();
				
				ps2.close();
				state( "Excluindo Logs..." );
				
				sSql.delete( 0, sSql.length() );
				// Log rows for the old code are deleted without first being copied, so they do not
				// carry over to the new code.
				sSql.append( "DELETE FROM VDITLOGDAV " );
				sSql.append( "WHERE CODPROD = ? AND CODFILIAL = ? AND CODEMP = ? " );

				ps2 = con.prepareStatement( sSql.toString() );

				ps2.setInt( 1, iCodProd );
				ps2.setInt( 2, ListaCampos.getMasterFilial( "VDITLOGDAV" ) );
				ps2.setInt( 3, Aplicativo.iCodEmp );
				
				ps2.execute();
				
				ps2.close();
				state( "Excluindo Produto..." );
				
				sSql.delete( 0, sSql.length() );
				// The product row itself is deleted last, after all the tables handled above have
				// moved, copied or removed their rows for the old code.
				sSql.append( "DELETE FROM EQPRODUTO " );
				sSql.append( "WHERE CODPROD = ? AND CODFILIAL = ? AND CODEMP = ? " );

				ps2 = con.prepareStatement( sSql.toString() );

				ps2.setInt( 1, iCodProd );
				ps2.setInt( 2, ListaCampos.getMasterFilial( "EQPRODUTO" ) );
				ps2.setInt( 3, Aplicativo.iCodEmp );
				
				ps2.execute();
				
				ps2.close();
				// Passes the reference, barcode and factory code read from the old row to
				// FuncoesProdutos for the new code, after the old row is gone.
				FuncoesProdutos.setRefProd( con, iNovoProd, sRefProd );
				FuncoesProdutos.setCodBarProd( con, iNovoProd, sCodBarProd );
				FuncoesProdutos.setCodFabProd( con, iNovoProd, sCodFabProd );
				
			}

			// The outer query is closed only after the loop has handled every selected product.
			ps.close();
			
			// In auto-commit mode every statement has already been committed on its own. Otherwise
			// all changes for all products are committed together here, and any failure before
			// this point skips the commit.
			if ( !con.getAutoCommit() ) {
				con.commit();
			}
			
			state( "Processo concluido com sucesso!" );
			
			if ( !sObsReimp.equals( "" ) ) {
				// Saves the log to a file and opens it for viewing.
				Escreve( sObsReimp );
			}

		} catch ( SQLException err ) {
			state( "Processo concluido com erro!" );
			// The message carries the SQL still in sSql, the last statement built before the
			// failure, plus the driver's message. The connection and exception are also passed to
			// Funcoes.mensagemErro.
			Funcoes.mensagemErro( null, "Erro ao relizar procedimento!\n" + sSql.toString() + "\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
		}
	}

	/**
	 * Handles the run button: asks for confirmation, then starts the renumbering through a
	 * ProcessoSec.
	 */
	public void actionPerformed( ActionEvent evt ) {

		if ( evt.getSource() == btProcessar ) {
			
			// Any answer other than YES returns at once, and nothing in the database is touched.
			if ( Funcoes.mensagemConfirma( null, "ATENÇÂO!!!\nEsta operação pode exigir um longo tempo e muitos recursos do banco de dados,\n" +
					"assegure-se que NINGUÉM esteja conectado ao banco de dados em outra \nesta" +
					"ção de trabalho. Deseja continuar?" ) != JOptionPane.YES_OPTION ) {
				
				return;
				
			}

			// The ProcessoSec gets the value 100 and two Processo objects. The first refreshes
			// lbStatus with updateUI, and the second runs processarTudo.
			ProcessoSec pSec = new ProcessoSec( 100, new Processo() {

				public void run() {

					lbStatus.updateUI();

				}
			}, new Processo() {

				public void run() {

					processarTudo();

				}
			} );

			bRunProcesso = true;

			// The button is disabled before the process starts so it cannot be started again from
			// this dialog; nothing shown here enables it again.
			btProcessar.setEnabled( false );
			
			pSec.iniciar();			
			
		}
	}

	/**
	 * Replaces the status label text; processarTudo calls this before each table it handles.
	 */
	public void state( String sStatus ) {
		
		lbStatus.setText( sStatus );
		
	}
	
	/**
	 * Builds the log path from Aplicativo.pastaSistema and tells the user where the log goes. It
	 * then writes the text there with Funcoes.gravaArq and opens the file with Funcoes.mostraArq.
	 * Any exception is only printed, so a failure to write or show the log does not undo the
	 * commit that came before it.
	 */
	public static void Escreve( String cont ) {
		  try {
		    String arquivo = Aplicativo.pastaSistema+"/ajustarCodProdutos.txt";
		    Funcoes.mensagemInforma( null, "O Processo fez algumas observações importantes e gravou no arquivo:\n"+arquivo+" e será visualizado a seguir." );
		    Funcoes.gravaArq( arquivo, cont );
		    Funcoes.mostraArq( arquivo,
		      "Visualização das observações");
		  } catch ( Exception e ) {
		    e.printStackTrace();
		  }
	}

	/**
	 * Checks the manager permission flag before taking the connection. Without it, the user sees a
	 * message and System.exit ends the whole JVM, not just this dialog.
	 */
	public void setConexao( Connection cn ) {
		
		if ( !Aplicativo.bPermicoesGeren ) {
			Funcoes.mensagemInforma( this, "Usuário não tem permissão para execurar este procedimento!" );
			System.exit( 0 );
		}
		
		// The superclass stores the connection, which processarTudo later uses as con.
		super.setConexao( cn );
		
	}
	
	/**
	 * Required by CarregaListener; this dialog does nothing before a load.
	 */
	public void beforeCarrega( CarregaEvent cevt ) {
		
	}

	/**
	 * Required by CarregaListener; this dialog does nothing after a load.
	 */
	public void afterCarrega( CarregaEvent cevt ) {
		
	}

}
