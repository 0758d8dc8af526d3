package erp.base;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.EFilho;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.swing.JButton;

import org.freedom.bmps.Icone;
import org.freedom.componentes.GuardaCampo;
import org.freedom.componentes.JLabelPad;
import org.freedom.componentes.JPanelPad;
import org.freedom.componentes.JTextFieldFK;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;

public class EFAlteraPrecosTabela extends EFilho implements ActionListener {

  private static final long serialVersionUID = 1L;

  private JPanelPad pnProd = new JPanelPad( 410, 260 );

  private JPanelPad pnRod = new JPanelPad( JPanelPad.TP_JPANEL, new BorderLayout() );

  private JTextFieldPad txtCodProd = new JTextFieldPad( 4, 10, 0 );

  private JTextFieldFK txtCodBarras = new JTextFieldFK( 0, 19, 0 );

  private JTextFieldFK txtRefProd = new JTextFieldFK( 0, 13, 0 );

  private JTextFieldPad txtCLoteProd = new JTextFieldPad( 0, 1, 0 );

  private JTextFieldPad txtVerifProd = new JTextFieldPad( 0, 1, 0 );

  private JTextFieldPad txtCustoPEPSProd =  new JTextFieldPad( 8, 15, 5 );

  private JTextFieldPad txtCustoMPMProd =  new JTextFieldPad( 8, 15, 5 );

  private JTextFieldFK txtDescProd = new JTextFieldFK( 0, 50, 0 );

  private JTextFieldFK txtDescProdAux = new JTextFieldFK( 0, 50, 0 );

  private JTextFieldFK txtPrecoBaseProd = new JTextFieldFK( 8, 10, Aplicativo.casasDecFin );

  private JTextFieldFK txtPrecoAtacado = new JTextFieldFK( 8, 15, Aplicativo.casasDecFin );

  private JTextFieldFK txtSldLiqProd = new JTextFieldFK( 8, 15, Aplicativo.casasDecFin );
  
  private JTextFieldPad txtPrecoProd = new JTextFieldPad( 8, 10, Aplicativo.casasDecFin );

  private JButton btAltPrecos = new JButton( Icone.novo( "btGerar.gif" ) );

  private JButton btSair = new JButton( "Sair", Icone.novo( "btSair.gif" ) );

  private ListaCampos lcProd = new ListaCampos( this, "" );

  public EFAlteraPrecosTabela() {

    super( false );

    setTitulo( "Alteração de preços do Produto" );

    setAtribos( 50, 50, 410, 300 );

    btSair.addActionListener( this );
    btAltPrecos.addActionListener( this );

    montaTela();
  }

  public void montaListaCampos() {

      lcProd.add( new GuardaCampo( txtCodProd, "codprod", "Cód.prod.", (byte) 1, false ) );
      lcProd.add( new GuardaCampo( txtDescProd, "DescProd", "Descrição do produtos", (byte) -3, false ) );
      lcProd.add( new GuardaCampo( txtCodBarras, "CodBarProd", "Código de barras", (byte) -3, false ) );
      lcProd.add( new GuardaCampo( txtRefProd, "RefProd", "Ref.prod.", (byte) -3, false ) );
      lcProd.add( new GuardaCampo( txtPrecoBaseProd, "PrecoBaseProd", "Preço Base", (byte) -3, false ) );
      lcProd.add( new GuardaCampo( txtSldLiqProd, "SldLiqProd", "Saldo", (byte) -3, false ) );
      lcProd.add( new GuardaCampo( txtPrecoAtacado, "PrecoAtacado", "Preço Atacado", (byte) -3, false ) );
      lcProd.add( new GuardaCampo( txtCustoMPMProd, "CustoMPMProd", "Custo MPM", (byte) -3, false ) );
      lcProd.add( new GuardaCampo( txtCustoPEPSProd, "CustoPEPSProd", "Custo PEPS", (byte) -3, false ) );
      lcProd.add( new GuardaCampo( txtDescProdAux, "DescAuxProd", "Descrição auxiliar do produtos", (byte) -3, false ) );
      lcProd.add( new GuardaCampo( txtCLoteProd, "CLoteProd", "C/Lote", (byte) -3, false ) );
      lcProd.add( new GuardaCampo( txtVerifProd, "VerifProd", "Verif. custo", (byte) -3, false ) );
      lcProd.montaSql( false, "PRODUTO", "EQ" );
      lcProd.setQueryCommit( false );
      lcProd.setReadOnly( true );
      txtCodProd.setTabelaExterna( lcProd );
      txtCodProd.setFK( true );
      txtCodProd.setNomeCampo( "CodProd" );
      txtDescProd.setSize( 300, 20 );
      txtCodBarras.setSize( 100, 20 );
      txtRefProd.setSize( 100, 20 );

  }

  public void montaTela() {

    Container c = getContentPane();

    c.setLayout( new BorderLayout() );

    btSair.setPreferredSize( new Dimension( 100, 30 ) );

    pnRod.setPreferredSize( new Dimension( 350, 30 ) );

    pnRod.add( btSair, BorderLayout.EAST );

    txtCodProd.setRequerido( true );

    c.add( pnRod, BorderLayout.SOUTH );

    c.add( pnProd, BorderLayout.CENTER );

    btAltPrecos.setToolTipText( "Alterar" );

    pnProd.adic( new JLabelPad( "Cód.prod." ), 7, 0, 80, 20 );
    pnProd.adic( txtCodProd, 7, 20, 80, 20 );

    pnProd.adic( new JLabelPad( "Descrição do produtos" ), 90, 0, 280, 20 );
    pnProd.adic( txtDescProd, 90, 20, 280, 32 );

    pnProd.adic( new JLabelPad( "Código de barras" ), 7, 40, 100, 20 );
    pnProd.adic( txtCodBarras, 7, 60, 100, 20 );

    pnProd.adic( new JLabelPad( "Ref.prod." ), 117, 40, 100, 20 );
    pnProd.adic( txtRefProd, 117, 60, 100, 20 );


    pnProd.adic( new JLabelPad( "Preço Base" ), 7, 80, 100, 20 );
    pnProd.adic( txtPrecoBaseProd, 7, 120, 100, 20 );

    pnProd.adic( new JLabelPad( "Preço Atacado" ), 117, 80, 100, 20 );
    pnProd.adic( txtPrecoAtacado, 117, 120, 100, 20 );

    pnProd.adic( btAltPrecos, 7, 180, 30, 30 );

  }

  private void alteraCusto() {
  	
	  PreparedStatement ps = null;
      String sSQL_P = "UPDATE VDPRECOPROD SET CUSTOMPMPROD=?, CUSTOPEPSPROD=?, PRECOBASEPROD=?, PRECOATACADO=? WHERE CODPROD=? AND CODEMP=? AND CODFILIAL=?";
      String sSQL_M = "UPDATE EQMOVPROD SET CUSTOMPMMOVPROD=?, CUSTOMPMMOVPRODAX=?, CUSTOPEPSMOVPROD=?, CUSTOPEPSMOVPRODAX=? WHERE CODPROD=? AND CODEMP=? AND CODFILIAL=?";
  	
      try {
          ps = con.prepareStatement( sSQL_P );
          
          int iParam = 1;
          ps.setDouble( iParam++, txtCustoMPMProd.getVlrDouble() );
          ps.setDouble( iParam++, txtCustoPEPSProd.getVlrDouble() );
          ps.setDouble( iParam++, txtPrecoBaseProd.getVlrDouble() );
          ps.setDouble( iParam++, txtPrecoAtacado.getVlrDouble() );
          ps.setInt(iParam++, txtCodProd.getVlrInteger());
          ps.setInt(iParam++, Aplicativo.iCodEmp);
          ps.setInt(iParam++, ListaCampos.getMasterFilial( "EQPRODUTO" ));
          
          ps.executeUpdate();

          ps.close();

          if ( !con.getAutoCommit() ) {
              con.commit();
          }
      }
      catch ( SQLException err ) {

          Funcoes.mensagemErro( this, "Erro ao alterar preços do produto na tabela EQPRODUTO!\n" + err.getMessage(), true, con, err );

          err.printStackTrace();
      }
      
      try {
          ps = con.prepareStatement( sSQL_M );

          int iParam = 1;
          ps.setDouble( iParam++, txtCustoMPMProd.getVlrDouble() );
          ps.setDouble( iParam++, txtCustoMPMProd.getVlrDouble() );
          ps.setDouble( iParam++, txtCustoPEPSProd.getVlrDouble() );
          ps.setDouble( iParam++, txtCustoPEPSProd.getVlrDouble() );
          ps.setInt(iParam++, txtCodProd.getVlrInteger());
          ps.setInt(iParam++, Aplicativo.iCodEmp);
          ps.setInt(iParam++, ListaCampos.getMasterFilial( "EQMOVPROD" ));
          
          ps.executeUpdate();

          ps.close();

          if ( !con.getAutoCommit() ) {
              con.commit();
          }
      }
      catch ( SQLException err ) {

          Funcoes.mensagemErro( this, "Erro ao alterar preços do produto na tabela EQMOVPROD!\n" + err.getMessage(), true, con, err );

          err.printStackTrace();
      }
      
      
      Funcoes.mensagemInforma( this, "Preços do Produto alterados com Sucesso!" );
  	
  }
  
  @Override
  public void actionPerformed( ActionEvent evt ) {

      if ( evt.getSource() == btSair ) {
        dispose();
    	  
      }
      else if (evt.getSource() == btAltPrecos) {
      	alteraCusto();
      }
    
  }

  @Override
  public void setConexao( Connection cn ) {

    super.setConexao( cn );
    lcProd.setConexao( cn );
    montaListaCampos();
  }
}
