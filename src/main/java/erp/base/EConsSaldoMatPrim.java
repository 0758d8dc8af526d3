/*
 * Shows a production balance screen: for each product of the master branch and current company
 * that passes the query's flag filters, it lists the opening balance, entries, exits, current
 * balance, average cost and total cost at a chosen base date, and keeps a running sum of total
 * cost. setConexao drives setup in order: it sets the base date to today, derives the previous
 * day, builds the screen (which runs the first query) and attaches the product lookup. Focus
 * changes on the base-date field recompute the previous day and rerun the query. Typing in the
 * description field selects a matching row, and focusing the table selects the row whose code
 * equals the code field.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.EFilho;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JScrollPane;

import org.freedom.bmps.Icone;
import org.freedom.componentes.JLabelPad;
import org.freedom.componentes.JPanelPad;
import org.freedom.componentes.JTextFieldFK;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;
import org.freedom.componentes.StringDireita;
import org.freedom.componentes.Tabela;

/**
 * Registers itself as key, focus and action listener on its own widgets; nothing is laid out or
 * queried until setConexao runs.
 */
public class EConsSaldoMatPrim extends EFilho implements KeyListener, FocusListener {

	private static final long serialVersionUID = 1L;
	
	private JPanelPad pinCab = new JPanelPad( 800, 55);
	private Tabela tbPreco = new Tabela();
	private JScrollPane spPreco = new JScrollPane( tbPreco );
	private JTextFieldPad txtCodProd = new JTextFieldPad( 0, 13, 0);
	private JTextFieldPad txtDescProd = new JTextFieldPad( 0, 50, 10);
	private JTextFieldPad txtDataBase = new JTextFieldPad( 1, 10, 0);
	/**
	 * Sum of the last column over all loaded rows, reset to zero at the start of every reload.
	 */
	private JTextFieldFK txtCustoTotal = new JTextFieldFK( 8, 15, 2 );	
	/**
	 * Not placed on the header panel; holds the day before the base date and feeds the
	 * opening-balance parameter of the query.
	 */
	private JTextFieldPad txtDataAnter = new JTextFieldPad( 1, 10, 0);
	
	private JButton btExcel = new JButton( Icone.novo( "btExcel1.png" ) );
	
	public EConsSaldoMatPrim() {
		super(false);
		setTitulo("Consulta de Saldos da Produção");
		setAtribos(20,5,1190, 600);
	}
	
	/**
	 * Must run after the connection is set, because montaTabela inside it queries con.
	 */
	private void montaTela() {
		
		tbPreco.adicColuna("Cód.Prod.");	
		tbPreco.adicColuna("Referência");	
		tbPreco.adicColuna("Descrição do Produto");
		tbPreco.adicColuna("Saldo inicial");
		tbPreco.adicColuna("Entradas");
		tbPreco.adicColuna("Saídas");
		tbPreco.adicColuna("Saldo atual");
		tbPreco.adicColuna("Preço Custo");
		tbPreco.adicColuna("Custo total");
		// Widths are set by column index 0 to 8, matching the order of the nine columns added
		// above.
		tbPreco.setTamColuna(100, 0);
		tbPreco.setTamColuna(100, 1);
		tbPreco.setTamColuna(350, 2);	
		tbPreco.setTamColuna(100, 3);
		tbPreco.setTamColuna(100, 4);
    	tbPreco.setTamColuna(100, 5);
		tbPreco.setTamColuna(100, 6);
		tbPreco.setTamColuna(100, 7);
		tbPreco.setTamColuna(100, 8);
				
		tbPreco.setFont(new Font("Tomoha",Font.PLAIN, 14));
		
		

		// The first load happens here, so txtDataBase and txtDataAnter must already hold dates.
		montaTabela();
		
		pinCab.adic(new JLabelPad("Código do Produto:"), 7, 2, 120, 20);
		pinCab.adic(txtCodProd, 7, 25, 120, 20);
		pinCab.adic(new JLabelPad("Pesquisa Produto pela Descrição:"), 130, 2, 200, 20);
		pinCab.adic(txtDescProd, 130, 25, 300, 20);
		pinCab.adic(new JLabelPad("Data base:"), 440, 2, 97, 20);
		pinCab.adic(txtDataBase, 440, 25, 97, 20);
		pinCab.adic(new JLabelPad("Custo total:"), 540, 2, 97, 20);
		pinCab.adic(txtCustoTotal, 540, 25, 97, 20);
		pinCab.adic(btExcel, 650, 18, 30, 30);
		
		pnCliente.add(pinCab, BorderLayout.NORTH );
		pnCliente.add(spPreco, BorderLayout.CENTER);
		
		btExcel.setToolTipText("Exporta para formato Excel");
		btExcel.addActionListener( this );
		
		adicBotaoSair();
		
		tbPreco.addFocusListener( this );
		tbPreco.addKeyListener( this );
		
		txtDescProd.addKeyListener(this);
		txtCodProd.addKeyListener( this );
		txtCodProd.setPK(true);

		// Focus on this field, gained or lost, reruns definirDataAnterior and the query.
		txtDataBase.addFocusListener( this );
	}
	
	/**
	 * Delegates to pesqLinha on column 2, the description, and selects and scrolls to the returned
	 * row; -1 leaves the selection as it was, and exceptions are only printed.
	 */
	private void pesqDescProd(String sDescProd) {

		int iPesq = -1;

		try {

			iPesq = tbPreco.pesqLinha(2, sDescProd.trim());
			if(iPesq!=-1) {
				tbPreco.changeSelection(iPesq, 0, true, true);
				tbPreco.setLinhaSel( iPesq );
			}

		}
		catch (Exception e) { 
			e.printStackTrace();
			iPesq = 0;
		}
		
		iPesq = 0;
	}

	/**
	 * Linear scan comparing the trimmed column 0 text with the given code; the first equal row
	 * wins and later duplicates are ignored.
	 */
	private void pesqCodProd(String sCodProd) {

		Vector<?> vtemp = null;
		int iPesq = -1;

		try {

			for( int i=0; i<tbPreco.getNumLinhas(); i++ ) {

				vtemp = tbPreco.getLinha( i );
				
				// The cast holds because montaTabela stores every code as a StringDireita.
				if ( sCodProd.equals( ( (StringDireita ) vtemp.elementAt( 0 ) ).toString().trim() ) ) {
					
					iPesq = i;						
					break;
				}
			}
			
			if(iPesq!=-1) {
				tbPreco.changeSelection(iPesq, 0, true, true);
				tbPreco.setLinhaSel( iPesq );
			}

		}
		catch (Exception e) { 
			e.printStackTrace();
			vtemp = null;
			iPesq = 0;
		}
		
		finally {
			vtemp = null;
			iPesq = 0;
		}
		
	}
	
	/**
	 * Rebuilds the whole table from one query and recomputes the total cost; rows are ordered by
	 * description.
	 */
	private void montaTabela() {

		ResultSet rs = null;
		PreparedStatement ps = null;
		StringBuffer sSQL = new StringBuffer();
		Vector<Object> vLinha = null;	
		double dCustoTotal = 0;
		
		// Without this reset, each reload would add to the previous total.
		txtCustoTotal.setVlrBigDecimal( new BigDecimal( 0 ) );
		
		sSQL.append("SELECT P.CODPROD, P.REFPROD, P.DESCPROD, P.SLDLIQPROD, ");
		// Placeholders are bound in order: the first gets the previous day for the opening
		// balance, and the next four get the base date for entries, exits, current balance and
		// current cost.
		sSQL.append( "( SELECT NSALDO FROM EQMOVPRODSLDSP(NULL, NULL, NULL, P.CODEMP, P.CODFILIAL, P.CODPROD, ?, 0, 0, P.CODEMPAX, P.CODFILIALAX, P.CODALMOX, 'N' ) ) AS SALDOANTER, ");	
		// Entries count only movements on exactly the base date that carry a purchase code; exits
		// below count those that carry a CODRMA.
		sSQL.append( "( SELECT SUM(COALESCE(MP.QTDMOVPROD,0)) FROM EQMOVPROD MP WHERE MP.DTMOVPROD=? AND (MP.CODCOMPRA IS NOT NULL) AND MP.CODPROD=P.CODPROD AND MP.CODFILIALPD=P.CODFILIAL AND MP.CODEMPPD=P.CODEMP AND MP.ESTOQMOVPROD='S' ) AS QTDENTRADA, ");
		sSQL.append( "( SELECT SUM(COALESCE(MP.QTDMOVPROD,0)) FROM EQMOVPROD MP WHERE MP.DTMOVPROD=? AND (MP.CODRMA IS NOT NULL) AND MP.CODPROD=P.CODPROD AND MP.CODFILIALPD=P.CODFILIAL AND MP.CODEMPPD=P.CODEMP AND MP.ESTOQMOVPROD='S' ) AS QTDSAIDA, ");
		sSQL.append( "( SELECT NSALDO FROM EQMOVPRODSLDSP(NULL, NULL, NULL, P.CODEMP, P.CODFILIAL, P.CODPROD, ?, 0, 0, P.CODEMPAX, P.CODFILIALAX, P.CODALMOX, 'N' ) ) AS SALDOATUAL, ");	
		sSQL.append( "( SELECT NCUSTOMPM FROM EQMOVPRODSLDSP(NULL, NULL, NULL, P.CODEMP, P.CODFILIAL, P.CODPROD, ?, 0, 0, P.CODEMPAX, P.CODFILIALAX, P.CODALMOX, 'N' ) ) AS CUSTOATUAL ");
		sSQL.append("FROM EQPRODUTO P ");
		sSQL.append("WHERE P.ATIVOPROD='S' AND TIPOPROD IN ('M','N','E') AND CVPROD IN ('C','A') ");
		sSQL.append("AND P.CODFILIAL=");
		sSQL.append(ListaCampos.getMasterFilial( "EQPRODUTO" ));
		sSQL.append("AND P.CODEMP=");
		sSQL.append(Aplicativo.iCodEmp);
		sSQL.append(" ORDER BY P.DESCPROD");
		
		try {
		
			ps = con.prepareStatement(sSQL.toString());

			int ind = 1;
			
			ps.setDate(ind++, Funcoes.dateToSQLDate( txtDataAnter.getVlrDate() ) );
			ps.setDate(ind++, Funcoes.dateToSQLDate( txtDataBase.getVlrDate() ) );						
			ps.setDate(ind++, Funcoes.dateToSQLDate( txtDataBase.getVlrDate() ) );
			
			ps.setDate(ind++, Funcoes.dateToSQLDate( txtDataBase.getVlrDate() ) );
			ps.setDate(ind++, Funcoes.dateToSQLDate( txtDataBase.getVlrDate() ) );
			
			rs = ps.executeQuery();
						
			// The table is cleared only after the query has executed, so a failing query leaves
			// the old rows visible.
			tbPreco.limpa();
			
			while ( rs.next() ) {
				
				vLinha = new Vector<Object>();
				
				vLinha.addElement( new StringDireita(String.valueOf(rs.getInt("CODPROD"))));
				vLinha.addElement( new StringDireita(rs.getString("REFPROD")));
				vLinha.addElement(rs.getString("DESCPROD"));
				// getDouble returns 0 for SQL NULL, so a product with no movement on the day shows
				// zero entries or exits instead of blank.
				vLinha.addElement( new StringDireita( Funcoes.strDecimalToStrCurrency(15, 3, String.valueOf(rs.getDouble("SALDOANTER")) ) ) );
				vLinha.addElement( new StringDireita( Funcoes.strDecimalToStrCurrency(15, 3, String.valueOf(rs.getDouble("QTDENTRADA")) ) ) );
				vLinha.addElement( new StringDireita( Funcoes.strDecimalToStrCurrency(15, 3, String.valueOf(rs.getDouble("QTDSAIDA")) ) ) );
				vLinha.addElement( new StringDireita( Funcoes.strDecimalToStrCurrency(15, 3, String.valueOf(rs.getDouble("SALDOATUAL")) ) ) );
				vLinha.addElement( new StringDireita( Funcoes.strDecimalToStrCurrency(15, 2, String.valueOf(rs.getDouble("CUSTOATUAL")) ) ) );	
				
				// For example, a current balance of 12.5 at a cost of 4.00 gives 50.00 in the last
				// column and adds 50 to the header total.
				dCustoTotal = rs.getDouble("SALDOATUAL") * rs.getDouble("CUSTOATUAL");
				vLinha.addElement( new StringDireita( Funcoes.strDecimalToStrCurrency(15, 2, String.valueOf(dCustoTotal) ) ) );
	
				txtCustoTotal.setVlrBigDecimal( txtCustoTotal.getVlrBigDecimal().add( new BigDecimal( dCustoTotal ) ) );
				
				tbPreco.adicLinha(vLinha);
			}
			
			// Commits only under manual commit, ending the transaction opened by the read.
			if( !con.getAutoCommit() ) {
				con.commit();
			}
	
			rs.close();
			ps.close();
		
		} catch(SQLException err) {
			Funcoes.mensagemErro(null,"Erro consultando Produtos!\n"+err.getMessage(),true,con,err);
			err.printStackTrace();
		}
		
		finally {
			rs = null;
			ps = null;
			sSQL = null;
			vLinha = null;
		}
	}

	/**
	 * Subtracting one from the day field lets Calendar roll over, so a base date on the 1st gives
	 * the last day of the previous month.
	 */
	public void definirDataAnterior() {
		
		Calendar cPeriodo = Calendar.getInstance();
		cPeriodo.setTime( txtDataBase.getVlrDate() );
		cPeriodo.set( Calendar.DATE, cPeriodo.get( Calendar.DATE ) - 1 );
		
		txtDataAnter.setVlrDate( cPeriodo.getTime() );
		
	}
	
	/**
	 * The order matters: dates first, then montaTela, whose query uses them, then the lookup,
	 * which needs the table.
	 */
	@Override
	public void setConexao(Connection cn) {
		
		super.setConexao(cn);
		
		txtDataBase.setVlrDate(new Date());

		definirDataAnterior();
		
		montaTela();
		
		// Binds the code field's search to a lookup dialog working on the same connection and
		// table.
		txtCodProd.setBuscaGenProd( new DLCodProd( con, tbPreco));

	}
	
	@Override
	public void actionPerformed(ActionEvent evt) {

		if(evt.getSource()==btSair)
			dispose();
		else if(evt.getSource() == btExcel)
			Funcoes.geraTabToExcel("SaldosMateriaPrima.xls", tbPreco, "N");		
	}

	@Override
	public void keyTyped(KeyEvent e) {}
	
	@Override
	public void keyPressed(KeyEvent e) {

		if((e.getSource() == txtDescProd)) 
	    	pesqDescProd(((JTextFieldPad)e.getSource()).getText().trim());		    
	}
	
	@Override
	public void keyReleased(KeyEvent e) {

		if(e.getSource() == tbPreco && e.getKeyCode()==KeyEvent.VK_F2)  
			txtDescProd.requestFocus();
	}

	@Override
	public void focusGained(FocusEvent e) {

		if ( e.getSource() == tbPreco ) 
			pesqCodProd(txtCodProd.getVlrString().trim());
		else if ( e.getSource() == txtDataBase ) {
			definirDataAnterior();
			montaTabela();
		}
	}	
	
	@Override
	public void focusLost(FocusEvent e) {
		if ( e.getSource() == txtDataBase ) {
			definirDataAnterior();
			montaTabela();
		}
	}
}
