/*
 * Builds a report dialog that lists stock transfers between warehouses within a date range,
 * optionally filtered by product, product reference, origin warehouse and destination warehouse.
 * The constructor wires three read-only lookups, one for products and one for each warehouse, to
 * their code fields and lays out the form. When printing, imprimir checks the period, reads the
 * transfer movement type from the preferences table through getTipoMov, builds the SQL with only
 * the filters that were filled in, and binds the parameters in that same order. It then hands the
 * result set to a Jasper report that is previewed or sent to the printer. setConexao has to supply
 * the connection before the lookups can resolve descriptions.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.EPrinterJob;
import erp.telas.ERelatorio;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;

import net.sf.jasperreports.engine.JasperPrintManager;

import org.freedom.componentes.GuardaCampo;
import org.freedom.componentes.JLabelPad;
import org.freedom.componentes.JTextFieldFK;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;

public class ERTransfEstoque extends ERelatorio {

	private static final long serialVersionUID = 1L;

	private JTextFieldPad txtDataIni = new JTextFieldPad( 1, 10, 0 );

	private JTextFieldPad txtDataFim = new JTextFieldPad( 1, 10, 0 );

	private JTextFieldPad txtCodProd = new JTextFieldPad( 4, 10, 0 );

	private JTextFieldFK txtDescProd = new JTextFieldFK( 0, 40, 0 );
	
	/**
	 * Plain text filter with no lookup behind it, matched as a substring of PR.REFPROD by the
	 * report query.
	 */
	private JTextFieldPad txtRefProd = new JTextFieldPad( 0, 30, 0 );

	private JTextFieldPad txtCodAlmoxOrig = new JTextFieldPad( 4, 8, 0 );

	private JTextFieldFK txtDescAlmoxOrig = new JTextFieldFK( 0, 40, 0 );

	private JTextFieldPad txtCodAlmoxDest = new JTextFieldPad( 4, 8, 0 );

	private JTextFieldFK txtDescAlmoxDest = new JTextFieldFK( 0, 40, 0 );

	private JLabelPad lbDataIni = new JLabelPad("Data Inicial");
	
	private JLabelPad lbDataFim = new JLabelPad("Data Final");

	private JLabelPad lbCodProd = new JLabelPad("Cód.Produto");

	private JLabelPad lbDescProd = new JLabelPad("Descrição do Produto");
	
	private JLabelPad lbRefProd = new JLabelPad("Referência");

	private JLabelPad lbCodAlmoxOrig = new JLabelPad("Cód.Alm.Origem");

	private JLabelPad lbDescAlmoxOrig = new JLabelPad("Descrição do Almoxarifado de origem");

	private JLabelPad lbCodAlmoxDest = new JLabelPad("Cód.Alm.Destino");

	private JLabelPad lbDescAlmoxDest = new JLabelPad("Descrição do Almoxarifado de destino");

	/**
	 * Lookup that fills txtDescProd from the product code typed in txtCodProd.
	 */
	private ListaCampos lcProduto = new ListaCampos( this );

	/**
	 * Origin and destination use separate lookups over the same table, so each code field resolves
	 * its own description.
	 */
	private ListaCampos lcAlmoxOrig = new ListaCampos( this );

	private ListaCampos lcAlmoxDest = new ListaCampos( this );
	

	public ERTransfEstoque() {
		super();
		
		setTitulo( "Relatório de Transferências entre Almoxarifados" );
		setAtribos( 2, 2, 480, 360 );
		
		lcProduto.add( new GuardaCampo( txtCodProd, "CodProd", "Cód.Produto", (byte) 1, false ) );
		lcProduto.add( new GuardaCampo( txtDescProd, "DescProd", "Descrição do Produto", (byte) -3, false ) );
		lcProduto.montaSql( false, "PRODUTO", "EQ" );
		// Only active products can be picked here, but the report query itself does not filter on
		// ATIVOPROD.
		lcProduto.setWhereAdic( "ATIVOPROD='S'" );
		lcProduto.setReadOnly( true );
		lcProduto.setQueryCommit( false );
		txtCodProd.setTabelaExterna( lcProduto );
		txtCodProd.setFK( true );
		txtCodProd.setNomeCampo( "CodProd" );
		
		lcAlmoxOrig.add( new GuardaCampo( txtCodAlmoxOrig, "CodAlmox", "Cód.Almox.", (byte) 1, false ) );
		lcAlmoxOrig.add( new GuardaCampo( txtDescAlmoxOrig, "DescAlmox", "Descrição do Almoxarifado", (byte) -3, false ) );
		lcAlmoxOrig.montaSql( false, "ALMOX", "EQ" );
		lcAlmoxOrig.setReadOnly( true );
		lcAlmoxOrig.setQueryCommit( false );
		txtCodAlmoxOrig.setTabelaExterna( lcAlmoxOrig );
		txtCodAlmoxOrig.setFK( true );
		txtCodAlmoxOrig.setNomeCampo( "CodAlmox" );
		
		lcAlmoxDest.add( new GuardaCampo( txtCodAlmoxDest, "CodAlmox", "Cód.Almox.", (byte) 1, false ) );
		lcAlmoxDest.add( new GuardaCampo( txtDescAlmoxDest, "DescAlmox", "Descrição do Almoxarifado", (byte) -3, false ) );
		lcAlmoxDest.montaSql( false, "ALMOX", "EQ" );
		lcAlmoxDest.setReadOnly( true );
		lcAlmoxDest.setQueryCommit( false );
		txtCodAlmoxDest.setTabelaExterna( lcAlmoxDest );
		txtCodAlmoxDest.setFK( true );
		txtCodAlmoxDest.setNomeCampo( "CodAlmox" );
				
		adic( lbDataIni, 7, 0, 90, 20 );
		adic( txtDataIni, 7, 20, 90, 20 );
		// Both dates default to today, so printing without edits covers only the current day.
		txtDataIni.setVlrDate( new Date() );
		
		adic( lbDataFim, 100, 0, 90, 20 );
		adic( txtDataFim, 100, 20, 90, 20 );
		txtDataFim.setVlrDate( new Date() );
		
		txtDataIni.setRequerido( true );
		txtDataFim.setRequerido( true );
		
		adic( lbCodProd, 7,50,90,20 );
		adic( txtCodProd, 7,70,90,20 );
		
		adic( lbDescProd, 100, 50, 340, 20 );
		adic( txtDescProd, 100,70,340,20 );
		
		adic( lbRefProd, 7,100,150,20 );
		adic( txtRefProd, 7,120,150,20 );
		
		adic( lbCodAlmoxOrig, 7, 150, 90, 20 );
		adic( txtCodAlmoxOrig, 7, 170, 90, 20 );
		
		adic( lbDescAlmoxOrig, 100, 150, 340, 20 );
		adic( txtDescAlmoxOrig, 100, 170, 340, 20 );
		
		adic( lbCodAlmoxDest, 7, 200, 90, 20 );
		adic( txtCodAlmoxDest, 7, 220, 90, 20 );
		
		adic( lbDescAlmoxDest, 100, 200, 340, 20 );
		adic( txtDescAlmoxDest, 100, 220, 340, 20 );
	}
	
	/**
	 * Returns the transfer movement type stored in CODTIPOMOV10 for the current company and the
	 * master branch of SGPREFERE1. It returns 0 when no preference row exists or when the query
	 * fails, and imprimir treats 0 as not configured.
	 */
	private int getTipoMov() {
		
		int iRetorno = 0;
		
		StringBuffer sSQL = new StringBuffer();

		PreparedStatement ps = null;
		ResultSet rs = null;

		try {

			sSQL.append("SELECT CODTIPOMOV10 ");
			sSQL.append("FROM SGPREFERE1 WHERE CODEMP=? AND CODFILIAL=?");

			ps = con.prepareStatement( sSQL.toString() );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "SGPREFERE1" ) );
			rs = ps.executeQuery();

			if ( rs.next() )
				iRetorno = rs.getInt( "CODTIPOMOV10" );

			rs.close();
			ps.close();

			// Commits only when auto-commit is off, to end the transaction this read opened.
			if ( !con.getAutoCommit() )
				con.commit();

		}
		catch ( SQLException err ) {
			err.printStackTrace();
			Funcoes.mensagemErro( this, "Erro ao carregar a tabela PREFERE1!\n" + err.getMessage(), true, con, err );
		}
		
		return iRetorno;
	}
	
	@Override
	public void imprimir( boolean bVisualizar ) {

		// The fields are required, but this still stops the report when either date is blank and
		// shows a message instead.
		if (("").equals(txtDataIni.getVlrString()) || ("").equals(txtDataFim.getVlrString())) {
			Funcoes.mensagemInforma( this, "Informe o período (Data Inicial e Data Final)!" );
			return;
		}
		
		int iTipoMov = getTipoMov();
		
		if (iTipoMov==0) {
			Funcoes.mensagemInforma( this, "Código do Tipo de movimento para transferência entre Almoxarifados é requerido!\n Informe em Preferências Gerais=>Estoque!" );
			return;
		}

		StringBuilder sql = new StringBuilder();
		StringBuilder filtros = new StringBuilder();
		
		// Each transfer is a saida (S) immediately followed by its entrada (E) with the next CODMOVPROD
		sql.append("SELECT S.DTMOVPROD, S.CODMOVPROD CODMOVPRODSAIDA, E.CODMOVPROD CODMOVPRODENTRADA, ");
		sql.append("S.CODPROD, PR.DESCPROD, PR.REFPROD, PR.CODUNID, ");
		sql.append("S.CODALMOX CODALMOXORIG, AO.DESCALMOX DESCALMOXORIG, ");
		sql.append("E.CODALMOX CODALMOXDEST, AD.DESCALMOX DESCALMOXDEST, ");
		sql.append("S.QTDMOVPROD, S.PRECOMOVPROD, S.CUSTOMPMMOVPROD ");
		sql.append("FROM EQMOVPROD S ");
		// Pairs an outflow only with the row whose code is exactly one higher and has the same
		// type, product, date and quantity. For example, saída 500 pairs with entrada 501, while
		// an entry numbered 502 is never matched, so that transfer is left out.
		sql.append("INNER JOIN EQMOVPROD E ON E.CODEMP=S.CODEMP AND E.CODFILIAL=S.CODFILIAL AND E.CODMOVPROD=S.CODMOVPROD+1 ");
		sql.append("AND E.TIPOMOVPROD='E' AND E.CODTIPOMOV=S.CODTIPOMOV AND E.CODPROD=S.CODPROD AND E.DTMOVPROD=S.DTMOVPROD AND E.QTDMOVPROD=S.QTDMOVPROD ");
		sql.append("INNER JOIN EQPRODUTO PR ON PR.CODEMP=S.CODEMPPD AND PR.CODFILIAL=S.CODFILIALPD AND PR.CODPROD=S.CODPROD ");
		sql.append("INNER JOIN EQALMOX AO ON AO.CODEMP=S.CODEMPAX AND AO.CODFILIAL=S.CODFILIALAX AND AO.CODALMOX=S.CODALMOX ");
		sql.append("INNER JOIN EQALMOX AD ON AD.CODEMP=E.CODEMPAX AND AD.CODFILIAL=E.CODFILIALAX AND AD.CODALMOX=E.CODALMOX ");
		// Filters on Aplicativo.iCodFilial, whereas getTipoMov reads preferences with the master
		// branch of SGPREFERE1.
		sql.append("WHERE S.CODEMP=? AND S.CODFILIAL=? AND S.TIPOMOVPROD='S' AND S.CODTIPOMOV=? ");
		sql.append("AND S.DTMOVPROD BETWEEN ? AND ? "); 

		// Builds the caption that the report prints as FILTROS, so it shows the period plus each
		// optional filter that was applied.
		filtros.append( "PERÍODO: "+txtDataIni.getVlrString().trim()+" a "+txtDataFim.getVlrString().trim()+"  " );
		
		// Each optional filter adds a placeholder here, and the matching bind below must be tested
		// in the same order. Reordering only one of the two blocks would shift the parameters onto
		// the wrong columns.
		if ( txtCodProd.getVlrInteger() > 0 ) {
			sql.append( "AND S.CODPROD=? " );
			filtros.append( "  PRODUTO: "+txtCodProd.getVlrString().trim()+" - "+txtDescProd.getVlrString().trim()+"  " );
		}
		
		if ( txtRefProd.getVlrString().trim().length() > 0 ) {
			sql.append( "AND PR.REFPROD LIKE ? " );
			filtros.append( "  REFERÊNCIA: "+txtRefProd.getVlrString().trim()+"  " );
		}

		if ( txtCodAlmoxOrig.getVlrInteger() > 0 ) {
			sql.append( "AND S.CODALMOX=? " );
			filtros.append( "  ALMOX.ORIGEM: "+txtCodAlmoxOrig.getVlrString().trim()+" - "+txtDescAlmoxOrig.getVlrString().trim()+"  " );
		}
		
		if ( txtCodAlmoxDest.getVlrInteger() > 0 ) {
			sql.append( "AND E.CODALMOX=? " );
			filtros.append( "  ALMOX.DESTINO: "+txtCodAlmoxDest.getVlrString().trim()+" - "+txtDescAlmoxDest.getVlrString().trim()+"  " );
		}
		
				
		sql.append( "ORDER BY S.DTMOVPROD, S.CODMOVPROD" );

		try {

			PreparedStatement ps = con.prepareStatement( sql.toString() );
			// The first five placeholders are always company, branch, movement type, start date
			// and end date. With a product and a destination warehouse filled in, the product
			// binds at 6 and the destination at 7.
			int iparam = 1;
			ps.setInt( iparam++, Aplicativo.iCodEmp );
			ps.setInt( iparam++, Aplicativo.iCodFilial );
			ps.setInt( iparam++, iTipoMov );
			// The dates come from the field values, not the trimmed strings used in the caption.
			ps.setDate( iparam++, Funcoes.dateToSQLDate( txtDataIni.getVlrDate() ) );
			ps.setDate( iparam++, Funcoes.dateToSQLDate( txtDataFim.getVlrDate() ) );
			
			if ( txtCodProd.getVlrInteger() > 0 ) {
				ps.setInt( iparam++, txtCodProd.getVlrInteger() );
			}
			
			if ( txtRefProd.getVlrString().trim().length() > 0 ) {
				// Wraps the reference in wildcards, so "AB" matches any reference containing AB.
				ps.setString( iparam++, "%" + txtRefProd.getVlrString().trim() + "%" );
			}

			if ( txtCodAlmoxOrig.getVlrInteger() > 0 ) {
				ps.setInt( iparam++, txtCodAlmoxOrig.getVlrInteger() );
			}
			if ( txtCodAlmoxDest.getVlrInteger() > 0 ) {
				ps.setInt( iparam++, txtCodAlmoxDest.getVlrInteger() );
			}

			ResultSet rs = ps.executeQuery();
			// The report receives company, branch and the subreport folder alongside the filter
			// caption, while its rows come from the result set.
			HashMap<String, Object> hParam = new HashMap<String, Object>();

			hParam.put( "CODEMP", Aplicativo.iCodEmp );
			hParam.put( "CODFILIAL", Aplicativo.iCodFilial );
			hParam.put("SUBREPORT_DIR", "erp/relatorios/estoque");
			hParam.put( "FILTROS", filtros.toString() );

			// The result set is passed straight to the print job, which builds the report from its
			// rows.
			EPrinterJob dlGr = new EPrinterJob( "/erp/relatorios/estoque/RTransfEstoqueM1.jasper", "Relatório de Transferências entre Almoxarifados", "", rs, hParam, this );

			// Preview opens the dialog; otherwise the filled report is printed with the print
			// dialog shown, since printReport's second argument requests that dialog.
			if ( bVisualizar ) {
				dlGr.setVisible( true );
			}
			else {
				JasperPrintManager.printReport( dlGr.getRelatorio(), true );
			}

		} catch ( Exception err ) {
			Funcoes.mensagemErro( this, "Erro gerando Relatório de Transferências entre Almoxarifados!\n" + err.getMessage(), true, con, err );
			err.printStackTrace();
		}
	}

	@Override
	public void setConexao( Connection cn ) {

		// Besides the inherited connection, each lookup needs its own so it can fetch descriptions
		// when a code is entered.
		super.setConexao( cn );
		lcProduto.setConexao( cn );
		lcAlmoxOrig.setConexao( cn );
		lcAlmoxDest.setConexao( cn );
	}
}
