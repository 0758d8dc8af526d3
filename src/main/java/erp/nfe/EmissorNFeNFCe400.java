/*
 * Turns a sale read from VDVENDA, VDITVENDA and SGFILIAL into an enviNFe XML document, writes it
 * to disk unsigned and then signed, and later joins it with the SEFAZ answer into the distribution
 * file. A sale is emitted in this order: setRsdaVenda loads the sale and its customer into the
 * venda map, gerarXMLEnvNFe calls geraNomesArquivos to fix the access key and file names, and then
 * montaNFe builds the document. Events take another path: lerDocto or a subclass supplies the key,
 * gerarEvento writes the envEvento file, and assinarXMLEnvEvento and enviarXMLEnvEvento sign and
 * send it. The file names live in static fields, so every instance shares those of the last sale
 * prepared.
 */
package erp.nfe;

import java.awt.Component;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.freedom.componentes.ListaCampos;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import erp.funcoes.Funcoes;
import erp.nfe.objetosV400.GerarNFeProc;
import erp.telas.Aplicativo;

/**
 * Builds and signs the XML of a sale's NF-e (model 55) or NFC-e (65), joins it with its protocol,
 * and builds, signs and sends the events (cancelamento, carta de correção) of a sale or purchase.
 */
public class EmissorNFeNFCe400 {

	/**
	 * Sent as xCondUso in every correction letter that gerarXmlEnvCCe builds; the MDF-e version in
	 * EmissorMDFe300 passes no such pair.
	 */
	private static final String COND_USO = "A Carta de Correcao e disciplinada pelo paragrafo 1o-A do art. 7o do Convenio S/N, "
		+ "de 15 de dezembro de 1970 e pode ser utilizada para regularizacao de erro ocorrido na emissao de documento fiscal, "
		+ "desde que o erro nao esteja relacionado com: I - as variaveis que determinam o valor do imposto tais como: base de "
		+ "calculo, aliquota, diferenca de preco, quantidade, valor da operacao ou da prestacao; II - a correcao de dados "
		+ "cadastrais que implique mudanca do remetente ou do destinatario; III - a data de emissao ou de saida.";

	// Os arquivos da última nota preparada, lidos pelas telas pelos getArquivoXml*.
	private static String arquivoXmlEnvNFe = "";

	/**
	 * Static, like the other file names: geraNomesArquivos on any instance overwrites them, and
	 * gerarNFeProc and the static getters read whatever was written last, or "" before the first
	 * call.
	 */
	private static String arquivoXmlEnvNFeAssin = "";

	private static String arquivoXmlConsResEnvNFe = "";

	private static String arquivoXmlNFeProc = "";

	private static String arquivoXmlNFeRepos = "";

	/**
	 * Replaced by the one-argument constructor and by setCon; the four-argument constructor keeps
	 * the application's connection.
	 */
	protected Connection con = Aplicativo.con;

	/**
	 * Parent component for every error message; it stays null when the connection-only constructor
	 * is used.
	 */
	protected Component tela = null;

	/**
	 * "65" selects the NFC-e folders, tpImp 4, indFinal 1, and drops dhSaiEnt and the customer
	 * address; any other value is treated as an NF-e.
	 */
	protected String codDocFisc = "55";

	/**
	 * Above 1, a temporary message reports each file written.
	 */
	protected int nivelMensagens = 1;

	/**
	 * Bound to TIPOVENDA in both the sale query and the item query, so both read the same sale.
	 */
	private String tipoVenda = "V";

	private String tpNF = "1";

	/**
	 * Must be set before geraNomesArquivos and montaNFe, which unbox it for the key's last eight
	 * digits, the idLote and the item query.
	 */
	private Integer codVenda = null;

	/**
	 * Part of the env, signed and ConsRes file names; set by setRsdaVenda or montaParamNFe.
	 */
	private String idArqXml = "";

	/** The sale read by setRsdaVenda, by column name. */
	private Map<String, Object> venda = null;

	/** Its access key, set by geraNomesArquivos. */
	private String chaveNFe = "";

	/**
	 * Used by EmissorMDFe300; tela stays null and codDocFisc stays "55".
	 */
	public EmissorNFeNFCe400( Connection con ) {
		this.con = con;
	}

	/** prefixo is the sales table prefix ("VD"), the only one the callers use. */
	public EmissorNFeNFCe400( Component tela, String codDocFisc, String tipoVenda, String prefixo ) {
		this.tela = tela;
		this.codDocFisc = codDocFisc;
		this.tipoVenda = tipoVenda;
	}

	public static String getArquivoXmlEnvNFeAssin() {
		return arquivoXmlEnvNFeAssin;
	}

	public static String getArquivoXmlConsResEnvNFe() {
		return arquivoXmlConsResEnvNFe;
	}

	public static String getArquivoXmlNFeProc() {
		return arquivoXmlNFeProc;
	}

	/** Takes the application's message level; the SEFAZ address and certificate come from erp.ini when used. */
	public void setParametrosAplic() {
		// The level is copied once, so a later change to Aplicativo.NivelMensagens is not seen
		// until this method runs again.
		nivelMensagens = Aplicativo.NivelMensagens;
	}

	/** The NFC-e needs nothing else: the model comes from codDocFisc. */
	public void setParametrosNFCe() {
		setParametrosAplic();
	}

	public void setNivelMensagens( int nivel ) {
		nivelMensagens = nivel;
	}

	/** Nothing here prints a DANFe; the callers switch it off. */
	public void setEmitirDANFe( boolean emitir ) {
	}

	public void setTpNF( String tpNF ) {
		this.tpNF = tpNF;
	}

	public void setCon( Connection con ) {
		this.con = con;
	}

	public void setCodDocFisc( String codDocFisc ) {
		// Also decides the folder used by gerarEvento.
		this.codDocFisc = codDocFisc;
	}

	/** Reads the sale with its customer; false when it is not there or has no document number. */
	public boolean setRsdaVenda( Integer codVenda ) {
		try {
			// The LEFT JOIN keeps a sale that has no customer row; its customer columns come back
			// null, and txt turns them into "".
			venda = linha( "SELECT V.SERIE, V.DOCVENDA, V.DTEMITVENDA, V.HREMITVENDA, V.DTSAIDAVENDA, V.HRSAIDAVENDA, V.CHAVENFECTE, "
				+ "C.RAZCLI, C.PESSOACLI, C.CNPJCLI, C.CPFCLI, C.INSCCLI, C.ENDCLI, C.NUMCLI, C.BAIRCLI, C.CIDCLI, C.UFCLI, C.CEPCLI, C.CODMUNIC "
				+ "FROM VDVENDA V LEFT JOIN VDCLIENTE C ON C.CODEMP=V.CODEMPCL AND C.CODFILIAL=V.CODFILIALCL AND C.CODCLI=V.CODCLI "
				+ "WHERE V.CODEMP=? AND V.CODFILIAL=? AND V.TIPOVENDA=? AND V.CODVENDA=?",
				Aplicativo.iCodEmp, ListaCampos.getMasterFilial( "VDVENDA" ), tipoVenda, codVenda );
			// When false is returned, venda may be null or hold a row without a number, and
			// codVenda and idArqXml keep their earlier values, so callers must stop there.
			if ( venda == null || txt( "DOCVENDA" ).isEmpty() ) {
				Funcoes.mensagemErro( tela, "Venda " + codVenda + " não encontrada ou sem número de documento!" );
				return false;
			}
			this.codVenda = codVenda;
			// Built from the company, branch, series and document number with the letters E, F, S
			// and D between them. It uses Aplicativo.iCodFilial rather than the master branch used
			// in the query.
			idArqXml = "E" + Funcoes.strZero( "" + Aplicativo.iCodEmp, 3 ) + "F" + Funcoes.strZero( "" + Aplicativo.iCodFilial, 3 )
				+ "S" + FuncoesNFe400.lpadTo( txt( "SERIE" ), 3, '0' ) + "D" + FuncoesNFe400.lpadTo( txt( "DOCVENDA" ), 9, '0' );
			return true;
		}
		catch ( SQLException e ) {
			Funcoes.mensagemErro( tela, "Erro ao ler a venda " + codVenda + "!\n" + e.getMessage(), true, con, e );
			return false;
		}
	}

	/**
	 * Sets only the id and the sale code; geraNomesArquivos still needs venda from an earlier
	 * setRsdaVenda.
	 */
	public void montaParamNFe( String idArqXml, Integer codVenda ) {
		this.idArqXml = idArqXml;
		this.codVenda = codVenda;
	}

	/** The file names of the sale read by setRsdaVenda, in the folders of its model and month. */
	public void geraNomesArquivos() {
		boolean nfce = "65".equals( codDocFisc );
		// The emission month picks the monthly subfolder, so venda must already be loaded or this
		// throws.
		String mesAno = Funcoes.dataMMAAAA( (Date) venda.get( "DTEMITVENDA" ) );
		String sufixo = nfce ? "-nfce.xml" : "-nfe.xml";
		String env = nfce ? Aplicativo.pastaXmlEnvNFCe : Aplicativo.pastaXmlEnv;
		// chaveNFe is set here because montaNFe reads it instead of recomputing it; gerarXMLEnvNFe
		// therefore calls this method first.
		chaveNFe = chave();
		arquivoXmlEnvNFe = Funcoes.arquivoMes( env, mesAno, "xml_EnvNFe" + idArqXml + ".xml" );
		arquivoXmlEnvNFeAssin = Funcoes.arquivoMes( env, mesAno, "xml_EnvNFe" + idArqXml + "_Ass.xml" );
		// The answer file is named by idArqXml, while the proc and repository files are named by
		// the access key.
		arquivoXmlConsResEnvNFe = Funcoes.arquivoMes( nfce ? Aplicativo.pastaXmlConsNFCe : Aplicativo.pastaXmlCons, mesAno, "xml-ConsResEnvNFe" + idArqXml + sufixo );
		arquivoXmlNFeProc = Funcoes.arquivoMes( nfce ? Aplicativo.pastaXmlProcNFCe : Aplicativo.pastaXmlProc, mesAno, chaveNFe + sufixo );
		arquivoXmlNFeRepos = Funcoes.arquivoMes( nfce ? Aplicativo.pastaXmlReposNFCe : Aplicativo.pastaXmlRepos, mesAno, chaveNFe + sufixo );
	}

	/** The sale's stored access key, or a new one made from its data when it has none. */
	private String chave() {
		// A stored key is reused only when it is exactly 44 characters; any other value, including
		// "", leads to a new key.
		if ( txt( "CHAVENFECTE" ).length() == 44 ) {
			return txt( "CHAVENFECTE" );
		}
		// The pieces are joined in this order: branch UF code, yyMM of emission, branch CNPJ,
		// model, series, number, "1", and the sale code modulo 100000000. montaNFe and gerarEvento
		// read them back by offset (0–2, 6–20, 22–25, 34, 35–43), so their widths must not change.
		String c = Funcoes.strZero( "" + Funcoes.getCodUFIBGE( Funcoes.getUFFilial( con ) ), 2 )
			+ new SimpleDateFormat( "yyMM" ).format( (Date) venda.get( "DTEMITVENDA" ) )
			+ Funcoes.strZero( Funcoes.getCNPJFilialSemForm( con ), 14 ) + codDocFisc + FuncoesNFe400.lpadTo( txt( "SERIE" ), 3, '0' )
			+ FuncoesNFe400.lpadTo( txt( "DOCVENDA" ), 9, '0' ) + "1" + Funcoes.strZero( "" + codVenda % 100000000, 8 );
		// The check digit is appended last and becomes character 43, which montaNFe reads as cDV.
		return c + FuncoesNFe400.dvChave( c );
	}

	/** Builds the sale's NF-e/NFC-e, writes it and writes it signed (getArquivoXmlEnvNFeAssin). */
	public void gerarXMLEnvNFe() {
		try {
			geraNomesArquivos();
			Document doc = montaNFe();
			// The unsigned text is written before signing. The same Document is serialized again
			// after ServicoSefaz.assinar, so the second file holds the signed version.
			Funcoes.gravaArq( arquivoXmlEnvNFe, ServicoSefaz.paraTexto( doc ) );
			ServicoSefaz.assinar( doc, "infNFe" );
			Funcoes.gravaArq( arquivoXmlEnvNFeAssin, ServicoSefaz.paraTexto( doc ) );
			if ( nivelMensagens > 1 ) {
				Funcoes.mensagemTemp( "XML assinado gravado em:\n" + arquivoXmlEnvNFeAssin, "Emissor NF-e", 2 );
			}
		}
		catch ( Exception e ) {
			// Every exception is caught, so the unsigned file may already exist without the signed
			// one.
			Funcoes.mensagemErro( tela, "Erro ao gerar o XML da venda " + codVenda + "!\n" + e, true, con, e );
		}
	}

	private Document montaNFe() throws Exception {
		// The branch row is read with Aplicativo.iCodFilial; if no row is found, f is null and
		// every texto( f, ... ) yields "".
		Map<String, Object> f = linha( "SELECT CNPJFILIAL, RAZFILIAL, NOMEFILIAL, INSCFILIAL, ENDFILIAL, NUMFILIAL, BAIRFILIAL, CIDFILIAL, "
			+ "UFFILIAL, CEPFILIAL, CODMUNIC FROM SGFILIAL WHERE CODEMP=? AND CODFILIAL=?", Aplicativo.iCodEmp, Aplicativo.iCodFilial );
		boolean nfce = "65".equals( codDocFisc );
		// Needs the 44-character key from geraNomesArquivos; a shorter one makes the substring
		// calls below throw.
		String chave = chaveNFe;
		String ufDest = txt( "UFCLI" );
		Element lote = ServicoSefaz.novaRaiz( ServicoSefaz.NS_NFE, "enviNFe", "4.00" );
		// The sale code doubles as the batch id.
		ServicoSefaz.add( lote, "idLote", codVenda );
		ServicoSefaz.add( lote, "indSinc", "1" );
		Element nfe = ServicoSefaz.add( lote, "NFe", null );
		Element inf = ServicoSefaz.add( nfe, "infNFe", null );
		inf.setAttribute( "versao", "4.00" );
		inf.setAttribute( "Id", "NFe" + chave );

		Element ide = ServicoSefaz.add( inf, "ide", null );
		ServicoSefaz.add( ide, "cUF", chave.substring( 0, 2 ) );
		ServicoSefaz.add( ide, "cNF", chave.substring( 35, 43 ) );
		ServicoSefaz.add( ide, "natOp", "VENDA" );
		ServicoSefaz.add( ide, "mod", codDocFisc );
		// parseInt drops the padding, so a series "001" in the key is written as 1.
		ServicoSefaz.add( ide, "serie", Integer.parseInt( chave.substring( 22, 25 ) ) );
		ServicoSefaz.add( ide, "nNF", txt( "DOCVENDA" ) );
		ServicoSefaz.add( ide, "dhEmi", FuncoesNFe400.formatarDataNFe310( (Date) venda.get( "DTEMITVENDA" ), txt( "HREMITVENDA" ) ) );
		// Only an NF-e with an exit date gets dhSaiEnt.
		if ( !nfce && venda.get( "DTSAIDAVENDA" ) != null ) {
			ServicoSefaz.add( ide, "dhSaiEnt", FuncoesNFe400.formatarDataNFe310( (Date) venda.get( "DTSAIDAVENDA" ), txt( "HRSAIDAVENDA" ) ) );
		}
		ServicoSefaz.add( ide, "tpNF", tpNF );
		// "1" when the customer has no UF or the same UF as the branch (SP and SP), and "2"
		// otherwise (RJ and SP).
		ServicoSefaz.add( ide, "idDest", ufDest.isEmpty() || ufDest.equals( texto( f, "UFFILIAL" ) ) ? "1" : "2" );
		ServicoSefaz.add( ide, "cMunFG", texto( f, "CODMUNIC" ) );
		ServicoSefaz.add( ide, "tpImp", nfce ? "4" : "1" );
		ServicoSefaz.add( ide, "tpEmis", chave.substring( 34, 35 ) );
		ServicoSefaz.add( ide, "cDV", chave.substring( 43 ) );
		ServicoSefaz.add( ide, "tpAmb", ServicoSefaz.TP_AMB );
		ServicoSefaz.add( ide, "finNFe", "1" );
		// "1" for every NFC-e and for a customer with PESSOACLI "F"; "0" otherwise, including an
		// empty value.
		ServicoSefaz.add( ide, "indFinal", nfce || "F".equals( txt( "PESSOACLI" ) ) ? "1" : "0" );
		ServicoSefaz.add( ide, "indPres", "1" );
		ServicoSefaz.add( ide, "procEmi", "0" );
		ServicoSefaz.add( ide, "verProc", "Datasystem" );

		Element emit = ServicoSefaz.add( inf, "emit", null );
		ServicoSefaz.add( emit, "CNPJ", chave.substring( 6, 20 ) );
		ServicoSefaz.add( emit, "xNome", texto( f, "RAZFILIAL" ) );
		ServicoSefaz.add( emit, "xFant", texto( f, "NOMEFILIAL" ) );
		endereco( ServicoSefaz.add( emit, "enderEmit", null ), texto( f, "ENDFILIAL" ), texto( f, "NUMFILIAL" ), texto( f, "BAIRFILIAL" ),
			texto( f, "CODMUNIC" ), texto( f, "CIDFILIAL" ), texto( f, "UFFILIAL" ), texto( f, "CEPFILIAL" ) );
		ServicoSefaz.add( emit, "IE", texto( f, "INSCFILIAL" ).replaceAll( "\\D", "" ) );
		// An empty CRT is written as "3"; the simples test below uses the same default.
		ServicoSefaz.add( emit, "CRT", Aplicativo.CRT.isEmpty() ? "3" : Aplicativo.CRT );

		boolean juridica = "J".equals( txt( "PESSOACLI" ) );
		// Any PESSOACLI other than "J" takes the CPF, and only the digits are kept.
		String doc = ( juridica ? txt( "CNPJCLI" ) : txt( "CPFCLI" ) ).replaceAll( "\\D", "" );
		// With no document digits, the whole dest group is omitted.
		if ( !doc.isEmpty() ) {
			Element dest = ServicoSefaz.add( inf, "dest", null );
			ServicoSefaz.add( dest, juridica ? "CNPJ" : "CPF", doc );
			ServicoSefaz.add( dest, "xNome", txt( "RAZCLI" ) );
			if ( !nfce ) {
				endereco( ServicoSefaz.add( dest, "enderDest", null ), txt( "ENDCLI" ), txt( "NUMCLI" ), txt( "BAIRCLI" ), txt( "CODMUNIC" ),
					txt( "CIDCLI" ), ufDest, txt( "CEPCLI" ) );
			}
			String ie = txt( "INSCCLI" ).replaceAll( "\\D", "" );
			// "1" and an IE tag only for a company with IE digits; everyone else gets "9" and no
			// IE.
			ServicoSefaz.add( dest, "indIEDest", juridica && !ie.isEmpty() ? "1" : "9" );
			if ( juridica && !ie.isEmpty() ) {
				ServicoSefaz.add( dest, "IE", ie );
			}
		}

		BigDecimal vProd = BigDecimal.ZERO, vDesc = BigDecimal.ZERO, vBC = BigDecimal.ZERO, vICMS = BigDecimal.ZERO;
		// A CRT of "1" or "4" (after the default) selects ICMSSN102 with CSOSN 102; any other
		// value selects ICMS00 with base and tax.
		boolean simples = "1 4".contains( Aplicativo.CRT.isEmpty() ? "3" : Aplicativo.CRT );
		try ( PreparedStatement ps = con.prepareStatement( "SELECT I.CODPROD, P.DESCPROD, P.CODFISC, P.CODUNID, I.CODNAT, I.QTDITVENDA, "
			+ "I.PRECOITVENDA, I.VLRDESCITVENDA, I.VLRBASEICMSITVENDA, I.PERCICMSITVENDA, I.VLRICMSITVENDA "
			+ "FROM VDITVENDA I JOIN EQPRODUTO P ON P.CODEMP=I.CODEMPPD AND P.CODFILIAL=I.CODFILIALPD AND P.CODPROD=I.CODPROD "
			+ "WHERE I.CODEMP=? AND I.CODFILIAL=? AND I.TIPOVENDA=? AND I.CODVENDA=? AND COALESCE(I.CANCITVENDA,'N')<>'S' ORDER BY I.CODITVENDA" ) ) {
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "VDITVENDA" ) );
			ps.setString( 3, tipoVenda );
			ps.setInt( 4, codVenda );
			try ( ResultSet rs = ps.executeQuery() ) {
				// Items are numbered from 1 in CODITVENDA order, and cancelled items are skipped,
				// so nItem has no gaps.
				for ( int n = 1; rs.next(); n++ ) {
					BigDecimal qtd = valor( rs.getBigDecimal( "QTDITVENDA" ) ), preco = valor( rs.getBigDecimal( "PRECOITVENDA" ) );
					// The item value is quantity times price rounded half-up to cents: 3 × 1.335 =
					// 4.005 becomes 4.01.
					BigDecimal vItem = qtd.multiply( preco ).setScale( 2, RoundingMode.HALF_UP ), desc = valor( rs.getBigDecimal( "VLRDESCITVENDA" ) );
					Element det = ServicoSefaz.add( inf, "det", null );
					det.setAttribute( "nItem", "" + n );
					Element prod = ServicoSefaz.add( det, "prod", null );
					ServicoSefaz.add( prod, "cProd", rs.getInt( "CODPROD" ) );
					ServicoSefaz.add( prod, "cEAN", "SEM GTIN" );
					ServicoSefaz.add( prod, "xProd", rs.getString( "DESCPROD" ).trim() );
					ServicoSefaz.add( prod, "NCM", texto( rs.getString( "CODFISC" ) ).replaceAll( "\\D", "" ) );
					ServicoSefaz.add( prod, "CFOP", texto( rs.getString( "CODNAT" ) ).replaceAll( "\\D", "" ) );
					ServicoSefaz.add( prod, "uCom", texto( rs.getString( "CODUNID" ) ) );
					ServicoSefaz.add( prod, "qCom", qtd.setScale( 4, RoundingMode.HALF_UP ) );
					ServicoSefaz.add( prod, "vUnCom", preco.setScale( 4, RoundingMode.HALF_UP ) );
					ServicoSefaz.add( prod, "vProd", vItem );
					ServicoSefaz.add( prod, "cEANTrib", "SEM GTIN" );
					ServicoSefaz.add( prod, "uTrib", texto( rs.getString( "CODUNID" ) ) );
					ServicoSefaz.add( prod, "qTrib", qtd.setScale( 4, RoundingMode.HALF_UP ) );
					ServicoSefaz.add( prod, "vUnTrib", preco.setScale( 4, RoundingMode.HALF_UP ) );
					// vDesc is written only when positive, but the total below adds the discount
					// either way.
					if ( desc.signum() > 0 ) {
						ServicoSefaz.add( prod, "vDesc", desc.setScale( 2, RoundingMode.HALF_UP ) );
					}
					ServicoSefaz.add( prod, "indTot", "1" );
					Element icms = ServicoSefaz.add( ServicoSefaz.add( ServicoSefaz.add( det, "imposto", null ), "ICMS", null ), simples ? "ICMSSN102" : "ICMS00", null );
					ServicoSefaz.add( icms, "orig", "0" );
					if ( simples ) {
						ServicoSefaz.add( icms, "CSOSN", "102" );
					}
					else {
						// Base and tax are added to the totals only under the normal regime, so
						// both totals stay zero under simples.
						BigDecimal bc = valor( rs.getBigDecimal( "VLRBASEICMSITVENDA" ) ), vi = valor( rs.getBigDecimal( "VLRICMSITVENDA" ) );
						ServicoSefaz.add( icms, "CST", "00" );
						ServicoSefaz.add( icms, "modBC", "3" );
						ServicoSefaz.add( icms, "vBC", bc.setScale( 2, RoundingMode.HALF_UP ) );
						ServicoSefaz.add( icms, "pICMS", valor( rs.getBigDecimal( "PERCICMSITVENDA" ) ).setScale( 2, RoundingMode.HALF_UP ) );
						ServicoSefaz.add( icms, "vICMS", vi.setScale( 2, RoundingMode.HALF_UP ) );
						// Totals add the unrounded values; rounding happens once, when the totals
						// are written.
						vBC = vBC.add( bc );
						vICMS = vICMS.add( vi );
					}
					vProd = vProd.add( vItem );
					vDesc = vDesc.add( desc );
				}
			}
		}
		// The note value is the products minus the discounts, e.g. 100.00 − 5.50 = 94.50; it is
		// also the single payment's vPag.
		BigDecimal vNF = vProd.subtract( vDesc ).setScale( 2, RoundingMode.HALF_UP );
		Element tot = ServicoSefaz.add( ServicoSefaz.add( inf, "total", null ), "ICMSTot", null );
		// valores and campos are parallel arrays with 19 entries each, and the tags are written in
		// this order, so an entry added to one needs its partner at the same index in the other.
		BigDecimal[] valores = { vBC, vICMS, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, vProd,
			BigDecimal.ZERO, BigDecimal.ZERO, vDesc, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, vNF };
		String[] campos = { "vBC", "vICMS", "vICMSDeson", "vFCP", "vBCST", "vST", "vFCPST", "vFCPSTRet", "vProd", "vFrete", "vSeg", "vDesc", "vII", "vIPI",
			"vIPIDevol", "vPIS", "vCOFINS", "vOutro", "vNF" };
		for ( int i = 0; i < campos.length; i++ ) {
			ServicoSefaz.add( tot, campos[ i ], valores[ i ].setScale( 2, RoundingMode.HALF_UP ) );
		}
		ServicoSefaz.add( ServicoSefaz.add( inf, "transp", null ), "modFrete", "9" );
		Element pag = ServicoSefaz.add( ServicoSefaz.add( inf, "pag", null ), "detPag", null );
		ServicoSefaz.add( pag, "tPag", "01" );
		ServicoSefaz.add( pag, "vPag", vNF );
		// The root was created in its own document by novaRaiz, so returning its owner returns the
		// whole enviNFe.
		return lote.getOwnerDocument();
	}

	private static void endereco( Element e, String lgr, String nro, String bairro, String cMun, String xMun, String uf, String cep ) {
		ServicoSefaz.add( e, "xLgr", lgr );
		// An empty number becomes "S/N", and only the digits of the CEP are kept; the country code
		// and name are fixed.
		ServicoSefaz.add( e, "nro", nro.isEmpty() ? "S/N" : nro );
		ServicoSefaz.add( e, "xBairro", bairro );
		ServicoSefaz.add( e, "cMun", cMun );
		ServicoSefaz.add( e, "xMun", xMun );
		ServicoSefaz.add( e, "UF", uf );
		ServicoSefaz.add( e, "CEP", cep.replaceAll( "\\D", "" ) );
		ServicoSefaz.add( e, "cPais", "1058" );
		ServicoSefaz.add( e, "xPais", "BRASIL" );
	}

	/** Joins the signed NF-e and its protocol into the nfeProc, in the proc and repository folders. */
	public void gerarNFeProc( Integer nNF ) {
		// Reads the signed and answer files named by the last geraNomesArquivos, so it must run
		// after that sale's names were set; nNF appears only in messages.
		String xml = new GerarNFeProc().gerarXmlNFeProc( arquivoXmlEnvNFeAssin, arquivoXmlConsResEnvNFe, codDocFisc );
		if ( xml.isEmpty() ) {
			Funcoes.mensagemErro( tela, "Não foi possível juntar a nota nº " + nNF + " ao seu protocolo de autorização!" );
			return;
		}
		// The same content goes to both the proc folder and the repository folder.
		Funcoes.gravaArq( arquivoXmlNFeProc, xml );
		Funcoes.gravaArq( arquivoXmlNFeRepos, xml );
		if ( nivelMensagens > 1 ) {
			Funcoes.mensagemTemp( "XML de distribuição da nota nº " + nNF + " gravado em:\n" + arquivoXmlNFeProc, "Emissor NF-e", 2 );
		}
	}

	/**
	 * The cancellation event (tpEvento 110111) of a sale (tipo "1") or purchase (tipo "0"), with
	 * the protocol stored on it; sChave, when given, replaces the stored key. Returns the file, or
	 * null when it could not be made.
	 */
	public String gerarXmlEnvEvento( int cod, String tpEvento, String xJust, String sChave, String tipo, String codDocFisc, boolean bMensagem ) {
		// The document model is stored on the instance, so it also drives later gerarEvento and
		// geraNomesArquivos calls.
		this.codDocFisc = codDocFisc;
		String[] docto = lerDocto( cod, tipo, sChave );
		// A cancellation always uses batch "1" and sequence "1", and its detEvento carries
		// descEvento, nProt and xJust in that order.
		return docto == null ? null
			: gerarEvento( ServicoSefaz.NS_NFE, "1.00", "chNFe", docto[ 0 ], tpEvento, "1", "1", "descEvento", "Cancelamento", "nProt", docto[ 1 ], "xJust", xJust );
	}

	/** The correction letter (tpEvento 110110) of a sale (tipo "1") or purchase (tipo "0"). */
	public String gerarXmlEnvCCe( int cod, String tpEvento, String xCorrecao, String sChave, String tipo, String idLote, String nSeqEvento ) {
		// Unlike cancellation, this keeps the instance's codDocFisc, which still chooses the
		// output folder.
		String[] docto = lerDocto( cod, tipo, sChave );
		return docto == null ? null
			: gerarEvento( ServicoSefaz.NS_NFE, "1.00", "chNFe", docto[ 0 ], tpEvento, idLote, nSeqEvento, "descEvento", "Carta de Correcao", "xCorrecao", xCorrecao,
				"xCondUso", COND_USO );
	}

	/** { key, protocol } of the document, or null (with a message) when it has no key. */
	private String[] lerDocto( int cod, String tipo, String sChave ) {
		try ( PreparedStatement ps = FuncoesNFe400.prepDocto( con, "SELECT CHAVENFECTE, NPROTNFE FROM #", tipo, cod ); ResultSet rs = ps.executeQuery() ) {
			if ( rs.next() ) {
				// A non-empty sChave is used untrimmed in place of the stored key; either way it
				// must be exactly 44 characters.
				String chave = sChave == null || sChave.isEmpty() ? texto( rs.getString( 1 ) ) : sChave;
				if ( chave.length() == 44 ) {
					return new String[] { chave, texto( rs.getString( 2 ) ) };
				}
			}
			// Reached both when no row exists and when the key has the wrong length.
			Funcoes.mensagemErro( tela, "O documento " + cod + " não tem chave de acesso!" );
		}
		catch ( SQLException e ) {
			Funcoes.mensagemErro( tela, "Erro ao ler o documento " + cod + "!\n" + e.getMessage(), true, con, e );
		}
		return null;
	}

	/**
	 * Writes an envEvento with one event for the key; detalhe holds the detEvento's name/value
	 * pairs. The file goes to .../EnvEventoNFe/, so the callers find the answer's file by
	 * replacing that with /RetEnvEventoNFe.
	 */
	protected String gerarEvento( String ns, String versao, String tagChave, String chave, String tpEvento, String idLote, String nSeq, String... detalhe ) {
		try {
			// The sequence is padded to two digits, so for tpEvento 110111 and sequence "1" the Id
			// is "ID110111", the 44-character key, then "01" (54 characters).
			String seq = Funcoes.strZero( nSeq.trim(), 2 );
			Element lote = ServicoSefaz.novaRaiz( ns, "envEvento", versao );
			ServicoSefaz.add( lote, "idLote", idLote.trim() );
			Element evento = ServicoSefaz.add( lote, "evento", null );
			evento.setAttribute( "versao", versao );
			Element inf = ServicoSefaz.add( evento, "infEvento", null );
			inf.setAttribute( "Id", "ID" + tpEvento + chave + seq );
			// cOrgao and CNPJ are cut from the key at the same offsets chave() uses.
			ServicoSefaz.add( inf, "cOrgao", chave.substring( 0, 2 ) );
			ServicoSefaz.add( inf, "tpAmb", ServicoSefaz.TP_AMB );
			ServicoSefaz.add( inf, "CNPJ", chave.substring( 6, 20 ) );
			ServicoSefaz.add( inf, tagChave, chave );
			ServicoSefaz.add( inf, "dhEvento", OffsetDateTime.now().format( ServicoSefaz.DATA_HORA ) );
			ServicoSefaz.add( inf, "tpEvento", tpEvento );
			// The padded "01" is parsed back, so nSeqEvento is written as 1.
			ServicoSefaz.add( inf, "nSeqEvento", Integer.parseInt( seq ) );
			ServicoSefaz.add( inf, "verEvento", versao );
			Element det = ServicoSefaz.add( inf, "detEvento", null );
			det.setAttribute( "versao", versao );
			// detalhe must hold name/value pairs; an odd count throws inside the loop and ends in
			// the catch below with null.
			for ( int i = 0; i < detalhe.length; i += 2 ) {
				ServicoSefaz.add( det, detalhe[ i ], detalhe[ i + 1 ] );
			}
			// The file name repeats the Id's parts (tpEvento, key and sequence) under EnvEventoNFe
			// in the NF-e or NFC-e folder.
			String arq = ( "65".equals( codDocFisc ) ? Aplicativo.pastaXmlEnvNFCe : Aplicativo.pastaXmlEnv ) + "/EnvEventoNFe/" + tpEvento + chave + seq + ".xml";
			Funcoes.gravaArq( arq, ServicoSefaz.paraTexto( lote.getOwnerDocument() ) );
			return arq;
		}
		catch ( Exception e ) {
			Funcoes.mensagemErro( tela, "Erro ao gerar o XML do evento " + tpEvento + "!\n" + e, true, con, e );
			return null;
		}
	}

	/** Signs the events of the file into a copy named as the callers expect (x.xml to x_Ass.xml). */
	public boolean assinarXMLEnvEvento( String arquivo ) {
		try {
			Document doc = ServicoSefaz.lerXml( Funcoes.getTextoArq( arquivo ) );
			ServicoSefaz.assinar( doc, "infEvento" );
			// The signed copy is written beside the original; the original file is left unchanged.
			Funcoes.gravaArq( arquivo.replace( ".xml", "_Ass.xml" ), ServicoSefaz.paraTexto( doc ) );
			return true;
		}
		catch ( Exception e ) {
			Funcoes.mensagemErro( tela, "Erro ao assinar o evento!\n" + e, true, con, e );
			return false;
		}
	}

	/**
	 * Sends the signed file, writes the SEFAZ answer to arqRetorno and reads it for
	 * FuncoesNFe400.getcStat()/getcStat2(). False when the SEFAZ could not be reached.
	 */
	public boolean enviarXMLEnvEvento( String arqAssinado, String arqRetorno, String tpEvento, String sObs ) {
		try {
			// The answer is written before it is parsed, so an exception from obtemRetorno also
			// ends in the catch below; then the answer file exists while false is returned.
			String retorno = ServicoSefaz.enviar( Funcoes.getTextoArq( arqAssinado ) );
			Funcoes.gravaArq( arqRetorno, retorno );
			FuncoesNFe400.obtemRetorno( retorno );
			return true;
		}
		catch ( Exception e ) {
			// FuncoesNFe400 is told of the failure before the message is shown.
			FuncoesNFe400.semResposta( e );
			Funcoes.mensagemErro( tela, "Erro ao enviar o evento " + tpEvento + " à SEFAZ!\n" + e, true, con, e );
			return false;
		}
	}

	/** The first row of the query as column name → value, or null when there is none. */
	private Map<String, Object> linha( String sql, Object... parametros ) throws SQLException {
		try ( PreparedStatement ps = con.prepareStatement( sql ) ) {
			for ( int i = 0; i < parametros.length; i++ ) {
				ps.setObject( i + 1, parametros[ i ] );
			}
			try ( ResultSet rs = ps.executeQuery() ) {
				// Only the first row is used; any further rows are ignored.
				if ( !rs.next() ) {
					return null;
				}
				ResultSetMetaData md = rs.getMetaData();
				Map<String, Object> m = new HashMap<String, Object>();
				for ( int i = 1; i <= md.getColumnCount(); i++ ) {
					// Keys are column labels without the table alias, so V.DOCVENDA is stored as
					// "DOCVENDA"; a repeated label would overwrite the earlier one.
					m.put( md.getColumnLabel( i ), rs.getObject( i ) );
				}
				return m;
			}
		}
	}

	/**
	 * Returns "" when venda is null, when the column is missing or when its value is null;
	 * otherwise the trimmed text.
	 */
	private String txt( String coluna ) {
		return texto( venda, coluna );
	}

	private static String texto( Map<String, Object> m, String coluna ) {
		return m == null ? "" : texto( m.get( coluna ) );
	}

	private static String texto( Object o ) {
		return o == null ? "" : o.toString().trim();
	}

	/**
	 * A null database value counts as zero, so quantities, prices, discounts and taxes never break
	 * the sums.
	 */
	private static BigDecimal valor( BigDecimal v ) {
		return v == null ? BigDecimal.ZERO : v;
	}
}
