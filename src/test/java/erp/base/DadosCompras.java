package erp.base;

import erp.Gui;
import erp.telas.Aplicativo;

import java.awt.Window;
import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Date;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JTextField;

import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JRPrintText;
import net.sf.jasperreports.engine.JasperPrint;

/**
 * Test data of the purchase tests (codes 12000-12999): suppliers, products, purchases and the
 * NF-e XML files of a supplier. What the jobs create with codes of their own (copies, imported
 * purchases and products, devolution sales, titles) is found by the supplier or client of the range.
 */
final class DadosCompras {

	/**
	 * A suffix appended after a column name: "CODFOR" + MEUS reads CODFOR BETWEEN 12000 AND 12999.
	 */
	static final String MEUS = " BETWEEN 12000 AND 12999";

	/** CNPJ of the branch (SGFILIAL), the recipient of the suppliers' notes. */
	static final String CNPJ_FILIAL = "11222333000181";

	private DadosCompras() {
	}

	/** Deletes every row of the range and what the jobs made from them. */
	static void limpa() throws Exception {

		// These subqueries run within each DELETE. The rows they read (purchases, sales, supplier
		// links, titles) are deleted only after every DELETE that uses them.
		String compras = "(SELECT CODCOMPRA FROM CPCOMPRA WHERE CODEMP=1 AND CODFOR" + MEUS + ")";
		String vendas = "(SELECT CODVENDA FROM VDVENDA WHERE CODEMP=1 AND CODCLI" + MEUS + ")";
		String prods = "(SELECT CODPROD FROM CPPRODFOR WHERE CODEMP=1 AND CODFOR" + MEUS + ")";
		String pags = "(SELECT CODPAG FROM FNPAGAR WHERE CODEMP=1 AND CODFOR" + MEUS + ")";
		Gui.sql( "DELETE FROM CPCOMPRAVENDAREF WHERE CODEMP=1 AND CODCOMPRA IN " + compras );
		Gui.sql( "DELETE FROM EQMOVPROD WHERE CODEMP=1 AND ( CODPROD" + MEUS + " OR CODPROD IN " + prods + " )" );
		Gui.sql( "DELETE FROM VDDEVOLUCAO WHERE CODEMP=1 AND CODDEV IN " + vendas );
		Gui.sql( "DELETE FROM VDITVENDA WHERE CODEMP=1 AND CODVENDA IN " + vendas );
		Gui.sql( "DELETE FROM VDVENDA WHERE CODEMP=1 AND CODCLI" + MEUS );
		Gui.sql( "DELETE FROM CPITCOMPRA WHERE CODEMP=1 AND ( CODCOMPRA" + MEUS + " OR CODCOMPRA IN " + compras + " )" );
		// Plans of the range, and those the XML import made (named "C2 ...") for the range's purchases.
		String planos = "(SELECT CODPLANOPAG FROM FNPLANOPAG WHERE CODEMP=1 AND ( CODPLANOPAG" + MEUS + " OR DESCPLANOPAG STARTING WITH 'C2 ' "
				+ "AND CODPLANOPAG IN ( SELECT CODPLANOPAG FROM CPCOMPRA WHERE CODEMP=1 AND CODFOR" + MEUS + " ) ))";
		Gui.sql( "DELETE FROM FNPARCPAG WHERE CODEMP=1 AND CODPLANOPAG IN " + planos );
		Gui.sql( "DELETE FROM FNPLANOPAG WHERE CODEMP=1 AND CODPLANOPAG IN " + planos );
		Gui.sql( "DELETE FROM CPCOMPRA WHERE CODEMP=1 AND ( CODCOMPRA" + MEUS + " OR CODFOR" + MEUS + " )" );
		// Compensations go before the advances they name, since their subquery reads FNADIANTFOR.
		Gui.sql( "DELETE FROM FNADIANTFORCOMP WHERE CODEMP=1 AND CODADIANT IN ( SELECT CODADIANT FROM FNADIANTFOR WHERE CODEMP=1 AND CODFOR" + MEUS + " )" );
		Gui.sql( "DELETE FROM FNADIANTFOR WHERE CODEMP=1 AND CODFOR" + MEUS );
		Gui.sql( "DELETE FROM FNITPAGAR WHERE CODEMP=1 AND CODPAG IN " + pags );
		Gui.sql( "DELETE FROM FNPAGAR WHERE CODEMP=1 AND CODFOR" + MEUS );
		Gui.sql( "DELETE FROM EQPRODUTO WHERE CODEMP=1 AND ( CODPROD" + MEUS + " OR CODPROD IN " + prods + " )" );
		Gui.sql( "DELETE FROM EQFATCONV WHERE CODEMP=1 AND ( CODPROD" + MEUS + " OR CODFOR" + MEUS + " )" );
		Gui.sql( "DELETE FROM CPPRODFOR WHERE CODEMP=1 AND CODFOR" + MEUS );
		Gui.sql( "DELETE FROM CPFORNECED WHERE CODEMP=1 AND CODFOR" + MEUS );
		// The links and parcels are deleted before FNRECEBER itself.
		for ( String t : new String[] { "FNRECEBERPED", "FNRECEBEROS", "FNITRECEBER", "FNRECEBER" } ) {
			Gui.sql( "DELETE FROM " + t + " WHERE CODEMP=1 AND CODREC" + MEUS );
		}
		Gui.sql( "DELETE FROM VDPEDIDO WHERE CODEMP=1 AND CODPED" + MEUS );
		Gui.sql( "DELETE FROM VDORDSERVICO WHERE CODEMP=1 AND CODOS" + MEUS );
		Gui.sql( "DELETE FROM VDCLIENTE WHERE CODEMP=1 AND CODCLI" + MEUS );
		Gui.sql( "DELETE FROM EQTIPOMOV WHERE CODEMP=1 AND CODTIPOMOV" + MEUS );
		// Series starting with C2 and natures starting with 12 are taken as this range's own.
		Gui.sql( "DELETE FROM LFSERIE WHERE CODEMP=1 AND SERIE STARTING WITH 'C2'" );
		Gui.sql( "DELETE FROM LFNATOPER WHERE CODEMP=1 AND CODNAT STARTING WITH '12'" );
	}

	static void fornecedor( int codFor, String cnpj ) throws Exception {

		Gui.sql( "INSERT INTO CPFORNECED (CODEMP, CODFILIAL, CODFOR, RAZFOR, NOMEFOR, CNPJFOR, ATIVOFOR, UFFOR, PESSOAFOR) VALUES (1, 1, ?, ?, ?, ?, 'S', 'SP', 'J')",
				codFor, "FORNECEDOR " + codFor, "FORN " + codFor, cnpj );
	}

	/** A product of unit UN, linked to the supplier's code refFor when codFor > 0. */
	static void produto( int codProd, int codFor, String refFor ) throws Exception {

		Gui.sql( "INSERT INTO EQPRODUTO (CODEMP, CODFILIAL, CODPROD, DESCPROD, REFPROD, CODEMPUD, CODFILIALUD, CODUNID, ATIVOPROD, TIPOPROD, CVPROD, "
				+ "PRECOBASEPROD) VALUES (1, 1, ?, ?, ?, 1, 1, 'UN', 'S', 'M', 'A', 10)", codProd, "PRODUTO " + codProd, "R" + codProd );
		// With codFor 0 the product has no supplier link, and refFor is unused.
		if ( codFor > 0 ) {
			Gui.sql( "INSERT INTO CPPRODFOR (CODEMP, CODFILIAL, CODFOR, CODPROD, REFPRODFOR) VALUES (1, 1, ?, ?, ?)", codFor, codProd, refFor );
		}
	}

	/** A purchase of the supplier: series C2, the document number, the NF-e key and its net value. */
	static void compra( int codCompra, int codFor, int doc, String chave, String vlrLiq, Date data ) throws Exception {

		// Status P1, document 55, and one date for emission, entry and insert. The value is both
		// the products value and the net value.
		Gui.sql( "INSERT INTO CPCOMPRA (CODEMP, CODFILIAL, CODCOMPRA, CODEMPFR, CODFILIALFR, CODFOR, SERIE, DOCCOMPRA, CHAVENFECTE, DTEMITCOMPRA, "
				+ "DTENTCOMPRA, DTINS, STATUSCOMPRA, BLOQCOMPRA, EMMANUT, CODDOCFISC, VLRPRODCOMPRA, VLRLIQCOMPRA) "
				+ "VALUES (1, 1, ?, 1, 1, ?, 'C2', ?, ?, ?, ?, ?, 'P1', 'S', 'N', '55', ?, ?)", codCompra, codFor, doc, chave, data, data, data,
				new BigDecimal( vlrLiq ), new BigDecimal( vlrLiq ) );
	}

	/** An item: quantity x price, with the product value and the net value equal. */
	static void item( int codCompra, int codIt, int codProd, String qtd, String preco, String cfop ) throws Exception {

		// For 10 × 10: value 100, ICMS base 100 and ICMS 18 at 18%.
		BigDecimal vlr = new BigDecimal( qtd ).multiply( new BigDecimal( preco ) );
		Gui.sql( "INSERT INTO CPITCOMPRA (CODEMP, CODFILIAL, CODCOMPRA, CODITCOMPRA, CODEMPPD, CODFILIALPD, CODPROD, CODEMPNT, CODFILIALNT, CODNAT, QTDITCOMPRA, "
				+ "PRECOITCOMPRA, VLRPRODITCOMPRA, VLRDESCITCOMPRA, VLRLIQITCOMPRA, PERCICMSITCOMPRA, VLRBASEICMSITCOMPRA, VLRICMSITCOMPRA, EMMANUT) "
				+ "VALUES (1, 1, ?, ?, 1, 1, ?, 1, 1, ?, ?, ?, ?, 0, ?, 18, ?, ?, 'N')", codCompra, codIt, codProd, cfop, new BigDecimal( qtd ),
				new BigDecimal( preco ), vlr, vlr, vlr, vlr.multiply( new BigDecimal( "0.18" ) ) );
	}

	/** The 44-digit NF-e key whose positions 28-33 hold the note number. */
	static String chave( String cnpjEmit, int nNF ) {

		// 6 + 14 + 5 + 9 + 10 = 44 digits only for a 14-digit CNPJ. nNF 791 is written as
		// 000000791.
		return "352602" + cnpjEmit + "55001" + String.format( "%09d", nNF ) + "1123456789";
	}

	/**
	 * A supplier's procNFe: emitter CNPJ, the branch as recipient, the number, the totals and one det
	 * per item { cProd, xProd, uCom, qCom, vUnCom, vProd, CFOP, NCM }; the duplicatas (dVenc, vDup) when given.
	 */
	static File xml( File pasta, String nome, String cnpjEmit, int nNF, String[][] itens, String[][] dups, String vFrete ) throws Exception {

		StringBuilder det = new StringBuilder();
		BigDecimal vProd = BigDecimal.ZERO;
		for ( int i = 0; i < itens.length; i++ ) {
			String[] it = itens[ i ];
			det.append( "<det nItem=\"" ).append( i + 1 ).append( "\"><prod><cProd>" ).append( it[ 0 ] ).append( "</cProd><cEAN>SEM GTIN</cEAN><xProd>" )
					.append( it[ 1 ] ).append( "</xProd><NCM>" ).append( it[ 7 ] ).append( "</NCM><CFOP>" ).append( it[ 6 ] ).append( "</CFOP><uCom>" )
					.append( it[ 2 ] ).append( "</uCom><qCom>" ).append( it[ 3 ] ).append( "</qCom><vUnCom>" ).append( it[ 4 ] ).append( "</vUnCom><vProd>" )
					.append( it[ 5 ] ).append( "</vProd><uTrib>" ).append( it[ 2 ] ).append( "</uTrib><qTrib>" ).append( it[ 3 ] )
					.append( "</qTrib></prod><imposto><ICMS><ICMS00><orig>0</orig><CST>00</CST><vBC>" ).append( it[ 5 ] )
					.append( "</vBC><pICMS>18.00</pICMS><vICMS>0.00</vICMS></ICMS00></ICMS></imposto></det>" );
			vProd = vProd.add( new BigDecimal( it[ 5 ] ) );
		}
		// The note's total is the items' sum plus freight: 100.00 + 0.00 = 100.00 for one item of
		// 100.00.
		BigDecimal vNF = vProd.add( new BigDecimal( vFrete ) );
		StringBuilder cobr = new StringBuilder();
		// With null dups no <cobr> is written, so the note has no duplicatas.
		if ( dups != null ) {
			cobr.append( "<cobr>" );
			for ( int i = 0; i < dups.length; i++ ) {
				// nDup is written as 001, 002 and so on, in the order of dups.
				cobr.append( "<dup><nDup>00" ).append( i + 1 ).append( "</nDup><dVenc>" ).append( dups[ i ][ 0 ] ).append( "</dVenc><vDup>" )
						.append( dups[ i ][ 1 ] ).append( "</vDup></dup>" );
			}
			cobr.append( "</cobr>" );
		}
		String chave = chave( cnpjEmit, nNF );
		String texto = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><nfeProc versao=\"4.00\" xmlns=\"http://www.portalfiscal.inf.br/nfe\"><NFe><infNFe Id=\"NFe"
				+ chave + "\" versao=\"4.00\"><ide><cUF>35</cUF><natOp>VENDA</natOp><mod>55</mod><serie>1</serie><nNF>" + nNF
				+ "</nNF><dhEmi>2026-02-10T10:00:00-03:00</dhEmi></ide><emit><CNPJ>" + cnpjEmit + "</CNPJ><xNome>FORNECEDOR XML</xNome>"
				+ "<enderEmit><UF>SP</UF></enderEmit></emit><dest><CNPJ>" + CNPJ_FILIAL + "</CNPJ><xNome>FILIAL</xNome></dest>" + det
				+ "<total><ICMSTot><vBC>" + vProd + "</vBC><vICMS>0.00</vICMS><vST>0.00</vST><vProd>" + vProd + "</vProd><vFrete>" + vFrete
				+ "</vFrete><vSeg>0.00</vSeg><vDesc>0.00</vDesc><vIPI>0.00</vIPI><vOutro>0.00</vOutro><vNF>" + vNF + "</vNF></ICMSTot></total>"
				+ cobr + "</infNFe></NFe><protNFe versao=\"4.00\"><infProt><chNFe>" + chave + "</chNFe><nProt>135260000000001</nProt>"
				+ "<cStat>100</cStat></infProt></protNFe></nfeProc>";
		File arq = new File( pasta, nome );
		// Written as UTF-8 to match the XML declaration, so accented texts are read back as
		// written.
		Files.write( arq.toPath(), texto.getBytes( StandardCharsets.UTF_8 ) );
		return arq;
	}

	/** The report's lines: the texts of each line of each page, left to right, joined by a space. */
	static List<String> linhas( JasperPrint relatorio ) {

		List<String> linhas = new ArrayList<String>();
		for ( JRPrintPage pagina : relatorio.getPages() ) {
			// Sorted maps keyed by Y and then X give rows from top to bottom and texts from left
			// to right. Only elements with exactly the same Y share a line.
			Map<Integer, Map<Integer, String>> porY = new TreeMap<Integer, Map<Integer, String>>();
			for ( JRPrintElement el : pagina.getElements() ) {
				// Text elements without text are skipped, so they add no empty pieces.
				if ( el instanceof JRPrintText && ( (JRPrintText) el ).getFullText() != null ) {
					porY.computeIfAbsent( el.getY(), y -> new TreeMap<Integer, String>() ).put( el.getX(), ( (JRPrintText) el ).getFullText() );
				}
			}
			for ( Map<Integer, String> linha : porY.values() ) {
				linhas.add( String.join( " ", linha.values() ) );
			}
		}
		return linhas;
	}

	/**
	 * The purchase screen as the program opens it: Compras > Cópia de compra copies the purchase
	 * and, answered Yes, loads the copy in ECompraNFe.
	 */
	static ECompraNFe telaCompra( int codCompra ) throws Exception {

		ECopiaCompra copia = Gui.abre( ECopiaCompra.class, "Compras", "Cópia de compra" );
		Gui.digita( copia, "txtCodCompra", String.valueOf( codCompra ) );
		Gui.clica( (JButton) Gui.campo( copia, "btCopiar" ) );
		// The first "Sim" confirms the copy and the second loads the copy in ECompraNFe.
		Gui.responde( "Sim" );
		Gui.responde( "Sim" );
		Gui.espera();
		Gui.executa( copia::dispose );
		// The copy's screen is found among the open screens by its class name.
		return (ECompraNFe) Aplicativo.telaPrincipal.getTela( ECompraNFe.class.getName() );
	}

	/** The purchase screen's header totals as shown: products, discount and net value. */
	static String totais( ECompraNFe tela ) throws Exception {

		return Gui.< JTextField >campo( tela, "txtVlrProdCompra" ).getText().trim() + " " + Gui.< JTextField >campo( tela, "txtVlrDescCompra" ).getText().trim()
				+ " " + Gui.< JTextField >campo( tela, "txtVlrLiqCompra" ).getText().trim();
	}

	/** Clicks "Importar XML" of the purchase screen and chooses the file in its file dialog. */
	static void importa( ECompraNFe tela, File xml ) throws Exception {

		Gui.clica( (JButton) Gui.campo( tela, "btImpXml" ) );
		// Polls every 50 ms for up to 15 s. If no file chooser shows, the test fails.
		long fim = System.currentTimeMillis() + 15000;
		while ( System.currentTimeMillis() < fim ) {
			for ( Window w : Window.getWindows() ) {
				// The dialog is recognized by a JFileChooser as its first content component.
				if ( w instanceof JDialog && w.isShowing() && ( (JDialog) w ).getContentPane().getComponentCount() > 0
						&& ( (JDialog) w ).getContentPane().getComponent( 0 ) instanceof JFileChooser ) {
					JFileChooser fc = (JFileChooser) ( (JDialog) w ).getContentPane().getComponent( 0 );
					// The file is chosen on the event thread, and the dialog closes as if
					// approved.
					Gui.executa( () -> {
						fc.setSelectedFile( xml );
						fc.approveSelection();
					} );
					return;
				}
			}
			Thread.sleep( 50 );
		}
		throw new AssertionError( "o diálogo de arquivo não abriu" );
	}
}
