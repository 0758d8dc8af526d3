/*
 * A Swing child window that looks up one sale by code and deletes it together with the rows that
 * depend on it. The lookup lcVenda fills the read-only fields when a code is entered. The Executar
 * button runs Excluir, which checks the loaded status, block flag and invoice status, and may
 * first unblock the sale. It then marks the sale as in maintenance and runs the four receivable
 * helpers in sequence. Last, it deletes rows from payment, receivable, stock, freight, item, link
 * and cash tables before the sale header. setConexao must be called before use so that both the
 * window and the lookup share the connection.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.funcoes.FuncoesClientes;
import erp.funcoes.FuncoesVendas;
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
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JOptionPane;

import org.freedom.acao.CarregaEvent;
import org.freedom.acao.CarregaListener;
import org.freedom.bmps.Icone;
import org.freedom.componentes.GuardaCampo;
import org.freedom.componentes.JCheckBoxPad;
import org.freedom.componentes.JLabelPad;
import org.freedom.componentes.JPanelPad;
import org.freedom.componentes.JTextFieldFK;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;

/**
 * Listens to its own two buttons and to load events from the sale lookup.
 */
public class EExcVenda extends EFilho implements ActionListener, CarregaListener {

	private static final long serialVersionUID = 1L;

	private JPanelPad pinCli = new JPanelPad(350,100);
	
	private JPanelPad pnRod = new JPanelPad(JPanelPad.TP_JPANEL, new BorderLayout());

	/**
	 * Key field of the lookup: entering a code here makes lcVenda load the matching sale into the
	 * other bound fields.
	 */
	private JTextFieldPad txtCodVenda = new JTextFieldPad(4, 8, 0);

	private JTextFieldPad txtDocVenda = new JTextFieldPad(4, 8, 0);

	private JTextFieldFK txtCodTipoMov = new JTextFieldFK(4, 8, 0);

	private JTextFieldFK txtCodDocFisc = new JTextFieldFK(0, 2, 0);

	private JTextFieldPad txtSerie = new JTextFieldPad(0, 6, 0);

	/**
	 * Not placed on the panel, but bound to TipoVenda, so after a load it holds the type used as a
	 * key in every statement of the deletion.
	 */
	private JTextFieldPad txtTipoVenda = new JTextFieldPad(0, 1, 0);

	private JTextFieldPad txtBloqVenda = new JTextFieldPad(0, 1, 0);

	private JTextFieldPad txtCodCli = new JTextFieldPad(4, 8, 0);

	private JTextFieldFK txtDtEmitVenda = new JTextFieldFK(1, 10, 0);

	private JTextFieldFK txtDtSaidaVenda = new JTextFieldFK(1, 10, 0);

	private JTextFieldPad txtVlrLiqVenda = new JTextFieldPad(7, 15, 2);

	private JTextFieldPad txtStatusVenda = new JTextFieldPad(0, 2, 0);

	/**
	 * Bound to the lookup but not shown; Excluir reads it to decide whether the document may still
	 * be deleted.
	 */
	private JTextFieldPad txtStatusNFe = new JTextFieldPad(0, 1, 0);

	/**
	 * Holds "S" when checked and "N" when not; "S" lets a cancelled sale pass the status check and
	 * adds two direct EMMANUT updates.
	 */
	private JCheckBoxPad cbExcluirCanc = new JCheckBoxPad("Excluir Venda cancelada?", "S", "N");

	/**
	 * Branch codes of the sale's receivables, kept parallel to vReceberCod so that index i in both
	 * lists names one receivable.
	 */
	private Vector<Integer> vReceberFil = new Vector<Integer>();

	/**
	 * Receivable codes filled by getRecebimentos and read by the four helpers that reopen and
	 * delete receivables.
	 */
	private Vector<Integer> vReceberCod = new Vector<Integer>();

	private StringBuffer sCodigosReceber = new StringBuffer();

	private JButton btExcluir = new JButton("Executar", Icone.novo("btExecuta.gif"));
	
	private JButton btSair = new JButton("Sair", Icone.novo("btSair.gif"));
	
	private ListaCampos lcVenda = new ListaCampos(this);

	public EExcVenda() {
		
		super(false);		  
		setTitulo("Exclus\u00e3o de Vendas");	
		setAtribos(50,50,500,230);

		txtDocVenda.setAtivo(false);
		txtSerie.setAtivo(false);
		txtVlrLiqVenda.setAtivo(false);
		txtStatusVenda.setAtivo(false);
		txtBloqVenda.setAtivo(false);
		cbExcluirCanc.setVlrString("S");

		lcVenda.add(new GuardaCampo(txtCodVenda,"CodVenda","C\u00f3d.Venda",(byte) 1,false));
		lcVenda.add(new GuardaCampo(txtCodTipoMov,"CodTipoMov","C\u00f3d.Tp.Mov.",(byte) -3,false));
		lcVenda.add(new GuardaCampo(txtCodDocFisc,"CodDocFisc","C\u00f3d.Doc.Fisc.",(byte) -3,false));
		lcVenda.add(new GuardaCampo(txtDocVenda,"DocVenda","Documento",(byte) -3,false));
		lcVenda.add(new GuardaCampo(txtSerie,"Serie","S\u00e9rie",(byte) -3,false));
		lcVenda.add(new GuardaCampo(txtTipoVenda,"TipoVenda","Tp.Venda",(byte) -3,false));
		lcVenda.add(new GuardaCampo(txtBloqVenda,"BloqVenda","Bloqueio",(byte) -3,false));
		lcVenda.add(new GuardaCampo(txtCodCli,"CodCli","C\u00f3d.Cliente",(byte) -3,false));
		lcVenda.add(new GuardaCampo(txtVlrLiqVenda,"VlrLiqVenda","Vlr.Liquido",(byte) -3,false));
		lcVenda.add(new GuardaCampo(txtStatusVenda,"StatusVenda","Status",(byte) -3,false));
		lcVenda.add(new GuardaCampo(txtStatusNFe,"StatusNFe","Status NFe",(byte) -3,false));
		// Restricts the lookup to rows whose TIPOVENDA is 'V', so only those sales can be loaded
		// and deleted from this window.
		lcVenda.setWhereAdic("TIPOVENDA='V'");
		lcVenda.montaSql(false, "VENDA", "VD");
		// The lookup only reads; every change in this window goes through explicit SQL in Excluir
		// and its helpers.
		lcVenda.setReadOnly(true);
		lcVenda.addCarregaListener(this);
		// These three calls tie the code field to the lookup, so typing a code triggers the load
		// of the sale row.
		txtCodVenda.setTabelaExterna(lcVenda);
		txtCodVenda.setFK(true);
		txtCodVenda.setNomeCampo("CodVenda");

		Container c = getContentPane();
		c.setLayout(new BorderLayout());
		btSair.setPreferredSize(new Dimension(100,30)); 
		pnRod.setPreferredSize(new Dimension(350,30));
		// Only Sair sits in the footer; Executar is laid out inside the central panel below the
		// checkbox.
		pnRod.add(btSair,BorderLayout.EAST);
		c.add(pnRod, BorderLayout.SOUTH);
		c.add(pinCli,BorderLayout.CENTER);

		btExcluir.setToolTipText("Excluir Venda");
		pinCli.adic(new JLabelPad("C\u00f3d.Venda"),7,0,100,20);
		pinCli.adic(txtCodVenda,7,20,100,20);
		pinCli.adic(new JLabelPad("C\u00f3d.Tp.Mov."),110,0,70,20);
		pinCli.adic(txtCodTipoMov,110,20,70,20);
		pinCli.adic(new JLabelPad("C\u00f3d.Doc.Fisc."),183,0,80,20);
		pinCli.adic(txtCodDocFisc,183,20,80,20);
		pinCli.adic(new JLabelPad("S\u00e9rie"),266,0,50,20);
		pinCli.adic(txtSerie,266,20,50,20);
		pinCli.adic(new JLabelPad("N\u00ba Documento"),319,0,80,20);
		pinCli.adic(txtDocVenda,319,20,80,20);
		pinCli.adic(new JLabelPad("Dt.Emiss\u00e3o"),402,0,80,20);
		pinCli.adic(txtDtEmitVenda,402,20,80,20);
		pinCli.adic(new JLabelPad("Vlr.Liquido"),7,40,100,20);
		pinCli.adic(txtVlrLiqVenda,7,60,100,20);
		pinCli.adic(new JLabelPad("Situa\u00e7\u00e3o"),110,40,60,20);
		pinCli.adic(txtStatusVenda,110,60,60,20);
		pinCli.adic(new JLabelPad("Bloqueada"),173,40,70,20);
		pinCli.adic(txtBloqVenda,173,60,70,20);
		pinCli.adic(cbExcluirCanc,7,90,190,20);
		pinCli.adic(btExcluir,7,130,120,30);

		// Overrides the earlier "S", so the window opens with the box unchecked and cancelled
		// sales are refused by default.
		cbExcluirCanc.setVlrString("N");

		btSair.addActionListener(this);
		btExcluir.addActionListener(this);

    }

	/**
	 * Both load callbacks only call getListaCampos and discard the result, so loading a sale
	 * triggers nothing extra here.
	 */
	public void beforeCarrega(CarregaEvent cevt) { 	 
		cevt.getListaCampos();
	}
	
	public void afterCarrega(CarregaEvent cevt) {
		cevt.getListaCampos();  
    }

	/**
	 * Runs the whole deletion for the loaded sale, stopping with a message on any failed check or
	 * declined confirmation.
	 */
	public void Excluir() {
	
		int iCodVenda = 0;
		String sTipoVenda = null;
		String sStatus = null;
		String sBloqVenda = null;
		String sStatusNFe = null;
		String sSQL = null;
		String sSQL2 = null;
		PreparedStatement ps = null;
		PreparedStatement ps2 = null;	
		boolean bDesativarCli = false;
		
		try {
			
			// All values are read from the loaded fields before the empty-code check, so they
			// reflect whatever the last lookup filled in.
			sTipoVenda = txtTipoVenda.getVlrString();
			iCodVenda = txtCodVenda.getVlrInteger().intValue();
			sStatus = txtStatusVenda.getVlrString();
			sBloqVenda = txtBloqVenda.getVlrString();
			sStatusNFe = txtStatusNFe.getVlrString();
			
			if (txtCodVenda.getVlrString().length()==0) {
				Funcoes.mensagemInforma(this,"Nenhuma Venda foi selecionada!");
				txtCodVenda.requestFocus();
				return;
			}
			else if ((sStatus.substring(0,1).equals("C") && (!cbExcluirCanc.getVlrString().equals("S")))) {
				Funcoes.mensagemInforma(this,"Venda est\u00e1 cancelada!");
				txtCodVenda.requestFocus();
				return;
			}
			else if (sBloqVenda.equals("S")) {
				
				Funcoes.mensagemInforma(this,"Esta Venda encontra-se bloqueada!");
				txtCodVenda.requestFocus();
				
				if (Funcoes.mensagemConfirma(this, "Deseja desbloquear esta Venda?")!=JOptionPane.OK_OPTION) {
					return;						
				}
				
				FuncoesVendas.bloqueioVenda(con, "N", iCodVenda);
				
				// Reloads the lookup so the fields show the sale as it is after unblocking, before
				// the deletion goes on.
				lcVenda.carregaDados(false);
				
				sBloqVenda = "N";
					
				Funcoes.mensagemInforma(null,"Venda desbloqueada!");
				
			}
			// A separate if, not part of the chain above, so it also runs after an unblock. Any of
			// the codes N, C or D stops here, while a blank or any other code goes on to the
			// confirmation.
			if (sStatusNFe.trim().length()>0 && (sStatusNFe.trim().equals("N") || sStatusNFe.trim().equals("C") || sStatusNFe.trim().equals("D"))) {
				Funcoes.mensagemInforma(null,"Documento n\u00e3o pode ser editado, pois j\u00e1 foi Emitido e Autorizado pela SEFAZ!");				
				return;
			} else {			
				if (Funcoes.mensagemConfirma(this,"Deseja realmente excluir esta Venda?") == JOptionPane.OK_OPTION) {

					// Flags the sale header and its items as in maintenance before anything is
					// deleted.
					FuncoesVendas.alteraEmManut( con, sTipoVenda, iCodVenda, "S" );		
					FuncoesVendas.alteraEmManutItens( con, sTipoVenda, iCodVenda, "S" );

					// When the box is checked, the same EMMANUT flag is also set by direct
					// updates. Each update uses the branch code that ListaCampos gives for its own
					// table.
					if (cbExcluirCanc.getVlrString().equals("S")) {
						sSQL = "UPDATE VDITVENDA IT "+
							   "SET IT.EMMANUT='S' "+ 
							   "WHERE IT.CODEMP=? AND IT.CODFILIAL=? AND IT.CODVENDA=? AND IT.TIPOVENDA=? ";
						ps = con.prepareStatement(sSQL);
						ps.setInt(1,Aplicativo.iCodEmp);
						ps.setInt(2,ListaCampos.getMasterFilial("VDITVENDA"));
						ps.setInt(3,iCodVenda);
						ps.setString(4,sTipoVenda);
						ps.executeUpdate();
		
						sSQL = "UPDATE VDVENDA V "+
		                          "SET V.EMMANUT='S' "+
		                          "WHERE V.CODEMP=? AND V.CODFILIAL=? AND V.CODVENDA=? AND V.TIPOVENDA=? ";
						ps = con.prepareStatement(sSQL);
						ps.setInt(1,Aplicativo.iCodEmp);
						ps.setInt(2,ListaCampos.getMasterFilial("VDVENDA"));
						ps.setInt(3,iCodVenda);
						ps.setString(4,sTipoVenda);
						ps.executeUpdate();
					}	
					
					// Order matters here. The receivable keys are gathered first, then the items
					// and headers are reopened to 'R1', then the items are deleted before their
					// headers. Each of these helpers commits every row on its own when autocommit
					// is off, so rows already handled stay changed even if a later step fails. A
					// step that fails stops the deletion before the sale's own rows are touched.
					if (!getRecebimentos() || !abrirItensReceber() || !abrirReceber() || !excluirItensReceber() || !excluirReceber()) {
						return;
					}
					
					
					// An inactive client is activated for the duration of the deletes, and
					// bDesativarCli records that it must be deactivated again afterwards.
					if (!FuncoesClientes.ativoCli(con, txtCodCli.getVlrInteger())) {
						bDesativarCli = true;
						FuncoesClientes.ativacaoCli(con, txtCodCli.getVlrInteger(), "S");
					}
					
					
					// Child rows are deleted first and VDVENDA last, so the header disappears only
					// after everything keyed to it is gone.
					sSQL = "DELETE FROM PVMEIOSPAG "+
						"WHERE CODEMP=? AND CODFILIAL=? AND TIPOVENDA=? AND CODVENDA=? ";
					ps = con.prepareStatement(sSQL);
					ps.setInt(1,Aplicativo.iCodEmp);
					ps.setInt(2,ListaCampos.getMasterFilial("PVMEIOSPAG"));
					ps.setString(3,sTipoVenda);
					ps.setInt(4,iCodVenda);
					ps.execute();

					// Removes any receivable rows still keyed to the sale; the ones found by
					// getRecebimentos were already deleted by excluirReceber.
					sSQL = "DELETE FROM FNRECEBER "+
						"WHERE CODEMPVA=? AND CODFILIALVA=? AND TIPOVENDA=? AND CODVENDA=? ";
					ps = con.prepareStatement(sSQL);
					ps.setInt(1,Aplicativo.iCodEmp);
					ps.setInt(2,ListaCampos.getMasterFilial("FNRECEBER"));
					ps.setString(3,sTipoVenda);
					ps.setInt(4,iCodVenda);
					ps.execute();

					// Parameters follow the WHERE order, which from here on puts the sale code
					// before the type, unlike the two statements above.
					sSQL = "DELETE FROM EQMOVPROD "+
					 	"WHERE CODEMPVD=? AND CODFILIALVD=? AND CODVENDA=? AND TIPOVENDA=? ";
					ps = con.prepareStatement(sSQL);
					ps.setInt(1,Aplicativo.iCodEmp);
					ps.setInt(2,ListaCampos.getMasterFilial("EQMOVPROD"));
					ps.setInt(3,iCodVenda);
					ps.setString(4,sTipoVenda);
					ps.execute();

					sSQL = "DELETE FROM VDFRETEVD "
						+ "WHERE CODEMP=? AND CODFILIAL=? AND CODVENDA=? AND TIPOVENDA=? ";
					ps = con.prepareStatement(sSQL);
					ps.setInt(1,Aplicativo.iCodEmp);
					ps.setInt(2,ListaCampos.getMasterFilial("VDFRETEVD"));
					ps.setInt(3,iCodVenda);
					ps.setString(4,sTipoVenda);
					ps.execute();

					sSQL = "DELETE FROM VDITVENDA "
					 	+ "WHERE CODEMP=? AND CODFILIAL=? AND CODVENDA=? AND TIPOVENDA=? ";
					ps = con.prepareStatement(sSQL);
					ps.setInt(1,Aplicativo.iCodEmp);
					ps.setInt(2,ListaCampos.getMasterFilial("VDITVENDA"));
					ps.setInt(3,iCodVenda);
					ps.setString(4,sTipoVenda);
					ps.execute();

					sSQL = "DELETE FROM VDVENDAORC "
						+ "WHERE CODEMP=? AND CODFILIAL=? AND CODVENDA=? AND TIPOVENDA=? ";
					ps = con.prepareStatement(sSQL);
					ps.setInt(1,Aplicativo.iCodEmp);
					ps.setInt(2,ListaCampos.getMasterFilial("VDVENDAORC"));
					ps.setInt(3,iCodVenda);
					ps.setString(4,sTipoVenda);
				    ps.execute();

					sSQL = "DELETE FROM VDVENDAOS "+
						"WHERE CODEMP=? AND CODFILIAL=? AND CODVENDA=? AND TIPOVENDA=? ";
					ps = con.prepareStatement(sSQL);
					ps.setInt(1,Aplicativo.iCodEmp);
					ps.setInt(2,ListaCampos.getMasterFilial("VDVENDAOS"));
					ps.setInt(3,iCodVenda);
					ps.setString(4,sTipoVenda);
					ps.execute();

					sSQL = "DELETE FROM VDVENDAOF "
						+ "WHERE CODEMP=? AND CODFILIAL=? AND CODVENDA=? AND TIPOVENDA=? ";
					ps = con.prepareStatement(sSQL);
					ps.setInt(1,Aplicativo.iCodEmp);
					ps.setInt(2,ListaCampos.getMasterFilial("VDVENDAOF"));
					ps.setInt(3,iCodVenda);
					ps.setString(4,sTipoVenda);
					ps.execute();

					// Cash movements are matched through the CODEMPVE/CODFILIALVE columns, not
					// CODEMP/CODFILIAL.
					sSQL = "DELETE FROM PVMOVCAIXA "
						+ "WHERE CODEMPVE=? AND CODFILIALVE=? AND CODVENDA=? AND TIPOVENDA=? ";
					ps = con.prepareStatement(sSQL);
					ps.setInt(1, Aplicativo.iCodEmp);
					ps.setInt(2, ListaCampos.getMasterFilial("PVMOVCAIXA"));
					ps.setInt(3, iCodVenda);
					ps.setString(4, sTipoVenda);
					ps.execute();

					sSQL = "DELETE FROM VDVENDA "
						+ "WHERE CODEMP=? AND CODFILIAL=? AND CODVENDA=? AND TIPOVENDA=? ";
					ps = con.prepareStatement(sSQL);
					ps.setInt(1,Aplicativo.iCodEmp);
					ps.setInt(2,ListaCampos.getMasterFilial("VDVENDA"));
					ps.setInt(3,iCodVenda);
					ps.setString(4,sTipoVenda);
					ps.execute();
					ps.close();

					// Restores the client's inactive state only when this method activated it.
					if (bDesativarCli) {
						FuncoesClientes.ativacaoCli(con, txtCodCli.getVlrInteger(), "N");
					}
					
					// With autocommit on, each statement was already committed as it ran;
					// otherwise this commits every delete made above.
					if(!con.getAutoCommit())
						con.commit();
				}
			}
		}catch ( SQLException err ) {
			// sSQL still holds the last statement assigned, so the message shows which step
			// failed.
			Funcoes.mensagemErro(this,"Erro SQL excluindo Venda!\n"+sSQL+"\n"+err.getMessage(),true,con,err);
			err.printStackTrace();
			
			iCodVenda = 0;
			sTipoVenda = null;
			sStatus = null;
			sBloqVenda = null;			
			sSQL = null;
			sSQL2 = null;
			ps = null;			
		} catch ( Exception err ) {
			Funcoes.mensagemErro(this,"Erro excluindo Venda!\n"+err.getMessage(),true,con,err);
			err.printStackTrace();
			
			iCodVenda = 0;
			sTipoVenda = null;
			sStatus = null;
			sBloqVenda = null;			
			sSQL = null;
			sSQL2 = null;
			ps = null;
		} finally {
	
			iCodVenda = 0;
			sTipoVenda = null;
			sStatus = null;
			sBloqVenda = null;			
			sSQL = null;
			sSQL2 = null;
			ps = null;
		}

		// Reloads the lookup after every path that gets past the first checks and the receivable
		// steps, whether or not the deletion succeeded.
		lcVenda.carregaDados();
    }
	
	/**
	 * Collects the branch and code of every FNRECEBER row linked to the sale, ordered by code. For
	 * example, receivables 12 and 15 in branch 1 give vReceberFil [1, 1] and vReceberCod [12, 15].
	 * Returns false after showing a message on any exception, which stops Excluir.
	 */
	private boolean getRecebimentos() {
		
		StringBuffer sSql = new StringBuffer();
				
		try {
			
			sSql.append("SELECT R.CODFILIAL, R.CODREC ");
			sSql.append("FROM FNRECEBER R ");
			sSql.append("WHERE R.CODEMPVA=? AND R.CODFILIALVA=? AND R.TIPOVENDA=? AND R.CODVENDA=? ");
			sSql.append("ORDER BY R.CODREC ");
				
			PreparedStatement ps = con.prepareStatement(sSql.toString());
			
			ps.setInt(1, Aplicativo.iCodEmp);
			ps.setInt(2, ListaCampos.getMasterFilial("FNRECEBER"));
			ps.setString(3, txtTipoVenda.getVlrString());
			ps.setInt(4, txtCodVenda.getVlrInteger().intValue());
			
			ResultSet rs = ps.executeQuery();
			
			while (rs.next()) {
				
				vReceberFil.add(new Integer(rs.getInt("CODFILIAL")));
				vReceberCod.add(new Integer(rs.getInt("CODREC")));
			}
			
			rs.close();
			ps.close();
			// Commits after the read when autocommit is off, ending the read before the update
			// helpers start their own commits.
			if (!con.getAutoCommit()){
				con.commit();
			}
			
		} catch (SQLException e) {
			
			e.printStackTrace();
			Funcoes.mensagemErro(this, "Erro ao gerar vetor dos Recebimentos!\n" + e.getMessage(), true, con, e);	
			return false;
			
		} catch (Exception e) {
			
			e.printStackTrace();
			Funcoes.mensagemErro(this, "Erro ao gerar vetor dos Recebimentos!\n" + e.getMessage(), true, con, e);	
			return false;
		}
		return true;
	}
	
	/**
	 * Sets STATUSITREC to 'R1' on every item of each collected receivable. A failing pair is
	 * reported and the loop goes on with the next pair, but the method then returns false. With no
	 * receivables the loop is skipped and it returns true.
	 */
	private boolean abrirItensReceber() {

		 String sSQL = null;
		 PreparedStatement ps = null;
		 boolean bOk = true;

		sSQL = "UPDATE FNITRECEBER SET STATUSITREC='R1' WHERE CODEMP=? AND CODFILIAL=? AND CODREC=? ";
		
		for (int i=0; i<vReceberCod.size(); i++) {
			try {
				
				ps = con.prepareStatement(sSQL);
				ps.setInt(1, Aplicativo.iCodEmp);
				ps.setInt(2, ((Integer) vReceberFil.get(i)).intValue());
				ps.setInt(3, ((Integer) vReceberCod.get(i)).intValue());
				ps.executeUpdate();
				ps.close();
				
				// Each pair is committed on its own, so pairs before a failure stay reopened.
				if (!con.getAutoCommit()) {
					con.commit();
				}
				
				ps = null;
							 	
			} catch (SQLException err) {
				Funcoes.mensagemErro(this,"Erro SQL abrindo itens dos Recebimentos da Venda!\n"+sSQL+"\n"+err.getMessage(),true,con,err);
				err.printStackTrace();
				bOk = false;
				ps = null;
			} catch (Exception err) {
				Funcoes.mensagemErro(this,"Erro abrindo itens dos Recebimentos da Venda!\n"+err.getMessage(),true,con,err);
				err.printStackTrace();
				bOk = false;
				ps = null;
			} finally {
				ps = null;
			}
		}
		return bOk;
	}
	
	/**
	 * Deletes the items of each collected receivable. It runs after abrirReceber in the chain in
	 * Excluir, and before excluirReceber removes the receivable headers.
	 */
	private boolean excluirItensReceber() {

		String sSQL = null;
		PreparedStatement ps = null;
		boolean bOk = true;

		sSQL = "DELETE FROM FNITRECEBER WHERE CODEMP=? AND CODFILIAL=? AND CODREC=? ";
		
		for (int i=0; i<vReceberCod.size(); i++) {

			try {

				ps = con.prepareStatement(sSQL);
				ps.setInt(1, Aplicativo.iCodEmp);
				ps.setInt(2, ((Integer) vReceberFil.get(i)).intValue());
				ps.setInt(3, ((Integer) vReceberCod.get(i)).intValue());
				ps.execute();
				ps.close();

				// As in the other helpers, each receivable's items are committed separately when
				// autocommit is off.
				if (!con.getAutoCommit()) {
					con.commit();
				}
				
				ps = null;

			} catch (SQLException err) {
				Funcoes.mensagemErro(this,"Erro SQL excluindo itens dos Recebimentos da Venda!\n"+sSQL+"\n"+err.getMessage(),true,con,err);
				err.printStackTrace();
				bOk = false;
				ps = null;
			} catch (Exception err) {
				Funcoes.mensagemErro(this,"Erro excluindo itens dos Recebimentos da Venda!\n"+err.getMessage(),true,con,err);
				err.printStackTrace();
				bOk = false;
				ps = null;
			} finally {
				ps = null;
			}
		}
		return bOk;
	}
	
	/**
	 * Sets STATUSREC to 'R1' on each collected receivable header. It follows the same per-pair
	 * commit and continue-on-error pattern as abrirItensReceber.
	 */
	private boolean abrirReceber() {

		String sSQL = null;
		PreparedStatement ps = null;
		boolean bOk = true;

		sSQL = "UPDATE FNRECEBER SET STATUSREC='R1' WHERE CODEMP=? AND CODFILIAL=? AND CODREC=? ";
		
		for (int i=0; i<vReceberCod.size(); i++) {
			try {
				
				ps = con.prepareStatement(sSQL);
				ps.setInt(1, Aplicativo.iCodEmp);
				ps.setInt(2, ((Integer) vReceberFil.get(i)).intValue());
				ps.setInt(3, ((Integer) vReceberCod.get(i)).intValue());
				ps.execute();
				ps.close();
				
				if (!con.getAutoCommit()) {
					con.commit();
				}
				
				ps = null;
							 	
			} 
			catch (SQLException err) {
				Funcoes.mensagemErro(this,"Erro SQL abrindo Recebimentos da Venda!\n"+sSQL+"\n"+err.getMessage(),true,con,err);
				err.printStackTrace();
				bOk = false;
				ps = null;
			} 
			catch (Exception err) {
				Funcoes.mensagemErro(this,"Erro abrindo Recebimentos da Venda!\n"+err.getMessage(),true,con,err);
				err.printStackTrace();
				bOk = false;
				ps = null;
			} 
			finally {
				ps = null;
			}
		}
		return bOk;
	}
	
	/**
	 * Deletes each collected receivable header, the last helper in the chain. It runs only after
	 * all its items were removed by excluirItensReceber.
	 */
	private boolean excluirReceber() {

		String sSQL = null;
		PreparedStatement ps = null;
		boolean bOk = true;

		sSQL = "DELETE FROM FNRECEBER WHERE CODEMP=? AND CODFILIAL=? AND CODREC=? ";
		
		for (int i=0; i<vReceberCod.size(); i++) {
			try {
				
				ps = con.prepareStatement(sSQL);
				ps.setInt(1, Aplicativo.iCodEmp);
				ps.setInt(2, ((Integer) vReceberFil.get(i)).intValue());
				ps.setInt(3, ((Integer) vReceberCod.get(i)).intValue());				

				ps.execute();
				ps.close();
				
				// Commits each header deletion separately when autocommit is off, so earlier
				// deletions survive a later failure.
				if (!con.getAutoCommit()) {
					con.commit();
				}

				ps = null;
			} 
			catch (SQLException err) {
				Funcoes.mensagemErro(this,"Erro SQL excluindo Recebimentos da Venda!\n"+sSQL+"\n"+err.getMessage(),true,con,err);
				err.printStackTrace();
				bOk = false;
				ps = null;
			} 
			catch (Exception err) {
				Funcoes.mensagemErro(this,"Erro excluindo Recebimentos da Venda!\n"+err.getMessage(),true,con,err);
				err.printStackTrace();
				bOk = false;
				ps = null;
			} 
			finally {
				ps = null;
			}
		}
		return bOk;
	}

	/**
	 * Both buttons are handled here; Excluir runs on the event thread, so its dialogs block the
	 * window until answered.
	 */
	public void actionPerformed(ActionEvent evt) {

		if (evt.getSource() == btSair)
			dispose();
		else if (evt.getSource() == btExcluir)
			Excluir();
	}

	/**
	 * Passes the connection to the lookup as well, which it needs to load a sale when a code is
	 * typed.
	 */
	public void setConexao(Connection cn) {
		super.setConexao(cn);
		lcVenda.setConexao(cn);
	}
}
