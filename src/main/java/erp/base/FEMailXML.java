/*
 * Scans a directory of NF-e XML files and matches each issued note to a sale in VDVENDA by note
 * number and recipient CNPJ or CPF. It stores the access key on that sale and, when enabled,
 * emails the XML to the customer. The Processar button runs executaSendMail, which reads the
 * directory from SGPREFERE1, parses each file with DOM and keeps per-file values in static fields
 * that every later step reads. For each matched sale it sets EMMANUT to 'S', writes CHAVENFECTE,
 * rewrites three text reports and optionally sends mail, then sets EMMANUT back to 'N' unless an
 * earlier continue ends that iteration. The Desbloquear button sets ENVXMLNFE to 'N' for one note
 * number, so a later run treats that note as not yet sent.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.nfe.FuncoesNFe400;
import erp.telas.Aplicativo;
import erp.telas.EDialogo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.freedom.bmps.Icone;
import org.freedom.componentes.JCheckBoxPad;
import org.freedom.componentes.JComboBoxPad;
import org.freedom.componentes.JLabelPad;
import org.freedom.componentes.JPanelPad;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;
import org.freedom.componentes.SendMail;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Dialog that is its own listener for both buttons; the connection must be set through setConexao
 * before either button queries con.
 */
public class FEMailXML extends EDialogo implements ActionListener {

	private static final long serialVersionUID = 1L;
 
	private JPanelPad pinMail = new JPanelPad(700,490);

	/**
	 * Note number typed for Desbloquear; it is parsed as an int and matched against DOCVENDA.
	 */
	private JTextFieldPad txtNumDoc = new JTextFieldPad (4, 10, 0);

	private JButton btProcessar = new JButton("Processar", Icone.novo("btProcessar.gif"));

	private JButton btDesbloquear = new JButton("Desbloquear!", Icone.novo("btProcessar.gif"));

	private JCheckBoxPad cbEnviarEmail = new JCheckBoxPad( "Enviar Email", "S", "N" );
	
	private JComboBoxPad cbTipoArq = null;

	private JLabelPad lbAnd = new JLabelPad();

	private JLabelPad lbDocVenda = new JLabelPad();

	/**
	 * Start as the application's company and branch, then are overwritten with CODEMP and
	 * CODFILIAL of each sale found, so later updates for that sale use the row's own keys.
	 */
	private int iCodEmp = Aplicativo.iCodEmp;

	private int iCodFilial = Aplicativo.iCodFilial;
	
	/**
	 * The static fields below hold values of the file being processed and each file overwrites
	 * them; only chavenfe is explicitly cleared before a file is read.
	 */
	public static Document doc = null;
	
	public static String nomecli = "";
	
	public static String chavenfe = "";
	
	public static String numdoc = "";
	
	public static String serie = "";
	
	public static String nomexml = "";
	
	public static String assunto = "";
	
	public static String texto = "";

	public static String sCNPJ = "";

	public static String sCNPJCLI = "";

	public static String sCPFCLI = "";

	public static String sEmail = "";
	
	/**
	 * 0 means the XML should still be mailed and 1 means mailing is skipped for this sale; it is
	 * set from ENVXMLNFE and then from the customer e-mail lookup.
	 */
	public static int envio = 0;
	
	public static int codvenda = 0;

	private int iCodContab = 1;

	public static File dir = null;

	/**
	 * Directory path as text, passed to sendMail together with nomexml.
	 */
	public static String diretorio = null;

	/**
	 * Listing of dir taken once per run; entries are handled in the order listFiles returns them.
	 */
	public static File[] file = null;

	private int iTotErros = 0;
	
	/**
	 * Lays out the number field, both buttons and the e-mail checkbox on pinMail at absolute
	 * positions; the checkbox starts as "S", so mailing is on by default, and lbAnd shows
	 * progress.
	 */
	public  FEMailXML() {
		setTitulo("Capturar chaves e Enviar XML para os Clientes");
		setAtribos(50, 50, 480, 200);

		btProcessar.setToolTipText( "Processar Captura das chaves e enviar Arquivos XML" );
		
		Container c = getContentPane();
		c.setLayout( new BorderLayout() );
		adicBotaoSair();
		
		c.add( pinMail, BorderLayout.CENTER );

		pinMail.adic( lbDocVenda, 7, 22, 35, 27 );
		pinMail.adic( txtNumDoc, 47, 22, 55, 25 );
		txtNumDoc.setRequerido(true);
		pinMail.adic( btDesbloquear, 110, 20, 160, 30 );
		pinMail.adic( btProcessar, 275, 20, 160, 30 );
		pinMail.adic( cbEnviarEmail, 7, 52, 200, 20 );
		cbEnviarEmail.setVlrString( "S" );
	
		lbDocVenda.setForeground( Color.BLUE );
		lbDocVenda.setText( "Nº NF" );

		pinMail.adic( lbAnd, 7, 100, 680, 20 );
		lbAnd.setForeground( Color.BLUE );
		lbAnd.setText( "Aguardando..." );

		btProcessar.addActionListener(this);
		btDesbloquear.addActionListener(this);

	}

	/**
	 * Both buttons route here; Processar always shows the completion message after executaSendMail
	 * returns, even when that method reported an error and stopped early.
	 */
	public void actionPerformed( ActionEvent evt ) {
		if ( evt.getSource() == btProcessar ) {
			
			executaSendMail();
			Funcoes.mensagemInforma(this,"Processo de envio de e-mail concluido!!");
		}
		
		if ( evt.getSource() == btDesbloquear ) {

			try {
				
				PreparedStatement ps0 = null;
				StringBuffer sSql0 = new StringBuffer();
				// An empty or non-numeric field makes parseInt throw NumberFormatException, which
				// the catch below shows as an update error, and nothing is changed.
				int numdoc = Integer.parseInt(txtNumDoc.getText()); 
				sSql0.append( "UPDATE VDVENDA SET ENVXMLNFE = ? " );
				// Every sale of type 'V' with this DOCVENDA in the company and master branch is
				// reset, so several matching rows are all unlocked.
				sSql0.append( "WHERE CODEMP=? AND CODFILIAL=?  AND TIPOVENDA='V' AND DOCVENDA=? "  );
				ps0 = con.prepareStatement( sSql0.toString() );
				ps0.setString( 1, "N" );
				ps0.setInt(2, Aplicativo.iCodEmp );
				ps0.setInt( 3, ListaCampos.getMasterFilial( "VDVENDA" ) );
				ps0.setInt( 4, numdoc);
				ps0.execute();

			} catch ( Exception e ) {
				Funcoes.mensagemErro( this, "Erro ao atualizar!\n" + e.getMessage(), true, con, e );
				e.printStackTrace();
			}
			
		}
		
	}

	public void executaSendMail() {
		// Lists for one run: clientes collects customer codes without e-mail, vendas the note
		// numbers of matched sales, chaveS a key suffix paired by index with vendas, vendan
		// unmatched note numbers and chaveN keys that could not be stored.
		List clientes = new ArrayList();
		List vendas = new ArrayList();
		List vendan = new ArrayList();
		List chaveN = new ArrayList();
		List chaveS = new ArrayList();
		
		try {

			PreparedStatement ps0 = null;
			ResultSet rs0 = null;
			StringBuffer sSql0 = new StringBuffer();
			sSql0.append( "SELECT DIRXMLNFE " );
			sSql0.append( "FROM SGPREFERE1 " );
			sSql0.append( "WHERE CODEMP=? AND CODFILIAL=? " );

			ps0 = con.prepareStatement( sSql0.toString() );
			ps0.setInt( 1, Aplicativo.iCodEmp );
			ps0.setInt( 2, ListaCampos.getMasterFilial( "SGPREFERE1" ) );
			rs0 = ps0.executeQuery();
			// A missing preference row and a null DIRXMLNFE both fall back to /xmlenv; a
			// configured value is trimmed before use.
			if ( rs0.next() ) {
				if ( rs0.getString( "DIRXMLNFE" ) == null ) {
					Funcoes.mensagemInforma( this, "O repositório de XML's não foi definido pelo usuário, um diretório padrão será usado: C:/xmlenv" );
					dir = new File( "/xmlenv" );
					diretorio = "/xmlenv";
				} else {
					dir = new File( rs0.getString( "DIRXMLNFE" ).trim() );
					diretorio = rs0.getString( "DIRXMLNFE" ).trim();
				}
			}
			else {
				Funcoes.mensagemInforma( this, "O repositório de XML's não foi definido pelo usuário, um diretório padrão será usado: C:/xmlenv" );
				dir = new File( "/xmlenv" );
				diretorio = "/xmlenv";
			}


			// listFiles returns null when the path is not an existing directory; the loop then
			// throws and the outer catch ends the run with an error message.
			file = dir.listFiles();
		
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// XMLs de NF-e não usam DOCTYPE; bloqueia entidades externas
			factory.setFeature( "http://apache.org/xml/features/disallow-doctype-decl", true );
			// One builder is reused for every file in the loop.
			DocumentBuilder builder = factory.newDocumentBuilder();
		
			for ( int f = 0; f < file.length; f++ ) {

				nomexml = file[ f ].getName();

				lbAnd.setText( "XML: " + nomexml );

				// The extension test is case-insensitive, so nota.XML is processed; a file with
				// procEvento anywhere in its name is skipped without a message.
				if ( !getFileExtension( nomexml ).equals( "xml" ) ) {
					Funcoes.mensagemInforma( this, "Extensão não suportada: ." + getFileExtension( nomexml ) + "\nArquivo será ignorado!!" );
				} else if ( nomexml.indexOf("procEvento") > -1){
					// XMLs de eventos são ignorados
				}
				else {
							
					doc = builder.parse(file[f]);

					// The branch CNPJ is reduced to digits so it compares with the XML's
					// unformatted value, e.g. 12.345.678/0001-90 becomes 12345678000190.
					String sCNPJFilial = Funcoes.getCNPJFilial( con );
					sCNPJFilial = sCNPJFilial.replace( "-", "" );
					sCNPJFilial = sCNPJFilial.replace( "/", "" );
					sCNPJFilial = sCNPJFilial.replace( ".", "" );
					
					NodeList nodes = doc.getElementsByTagName("emit");
					// If several emit elements exist the last one wins; an emit without CNPJ
					// yields "", which then fails the branch check.
					for(int i = 0; i < nodes.getLength(); i++){
						Element elemento = (Element) nodes.item(i);
						NodeList cnpjemit = elemento.getElementsByTagName("CNPJ");
						Element linha = (Element) cnpjemit.item(0);
						sCNPJ = linha == null ? "" : linha.getTextContent();
						
					}

					// Cleared first so a file with no infProt leaves the key empty instead of
					// reusing the previous file's key; an infProt without chNFe makes
					// getTextContent throw and ends the run via the outer catch.
					chavenfe = "";
					nodes = doc.getElementsByTagName("infProt");
					for(int i = 0; i < nodes.getLength(); i++){
						Element elemento = (Element) nodes.item(i);
						NodeList node = elemento.getElementsByTagName("chNFe");
						Element linha = (Element) node.item(0);
						chavenfe = linha.getTextContent();
						
					}
									
					
					// Only notes issued by this branch go on; any other note is reported and
					// skipped.
					if ( !sCNPJFilial.equals( sCNPJ ) ) {
						Funcoes.mensagemInforma( this, "O XML Selecionado não pode ser importado pois não corresponde \n à uma Nota de Compra destinada a esta filial.  \n"
															+ " CNPJ do XML: " + sCNPJ + " CNPJ da Filial: " + sCNPJFilial );                         // não importar nota de compra através do repositório de xml
					} else {
						// nNF and serie are read from the same ide node list; a missing nNF or
						// serie element throws and ends the run.
						nodes = doc.getElementsByTagName("ide");
						for(int i = 0; i < nodes.getLength(); i++){
							Element elemento = (Element) nodes.item(i);
							NodeList nNF = elemento.getElementsByTagName("nNF");
							Element linha = (Element) nNF.item(0);
							numdoc = linha.getTextContent();
						}
						
						if ( numdoc.equals( "" ) ) {
							Funcoes.mensagemInforma( this, "Não foi possivel obter o número do documento no xml!\nArquivo será ignorado!!" );
							continue;
						}
						
						for(int i = 0; i < nodes.getLength(); i++){
							Element elemento = (Element) nodes.item(i);
							NodeList nSerie = elemento.getElementsByTagName("serie");
							Element linha = (Element) nSerie.item(0);
							serie = linha.getTextContent();
						}
						
						// The recipient is identified by CNPJ when present; CPF is looked for only
						// when that is null, and with neither the file is reported and skipped.
						nodes = doc.getElementsByTagName("dest");
						for(int i = 0; i < nodes.getLength(); i++){
							Element elemento = (Element) nodes.item(i);
							NodeList temp = elemento.getElementsByTagName("CNPJ");
							Element linha = (Element) temp.item(0);
							sCNPJCLI = linha != null ? linha.getTextContent() : null;
						}

						if (sCNPJCLI == null) {
							for(int i = 0; i < nodes.getLength(); i++){
								Element elemento = (Element) nodes.item(i);
								NodeList temp = elemento.getElementsByTagName("CPF");
								Element linha = (Element) temp.item(0);
								sCPFCLI = linha != null ? linha.getTextContent() : null;
							}
						}
						
						if (sCNPJCLI == null && sCPFCLI == null) {
							Funcoes.mensagemInforma(this, "Documento: " + numdoc + " com CNPJ e CPF do destinatário nulo!\nArquivo: " + nomexml );
							continue;
						}
						
						PreparedStatement psCod = null;					
						ResultSet rsCod = null;					
						StringBuffer sSqlCod = new StringBuffer();
						
						// ind numbers the parameters in the order they appear in either query:
						// note number 1, CNPJ or CPF 2, branch 3, company 4.
						int ind = 1;
						sSqlCod.append( "SELECT V.CODEMP, V.CODFILIAL, V.CODVENDA " );
						sSqlCod.append( "FROM VDVENDA V, VDCLIENTE C " );
						sSqlCod.append( "WHERE C.CODCLI=V.CODCLI AND C.CODFILIAL=V.CODFILIALCL AND C.CODEMP=V.CODEMPCL AND " );
						if ( sCNPJCLI == null ) {
							sSqlCod.append( "V.DOCVENDA=? AND C.CPFCLI=? AND TIPOVENDA='V' AND V.CODFILIAL=? AND V.CODEMP=? " );
							psCod = con.prepareStatement( sSqlCod.toString() );
							// parseInt needs the nNF text to be all digits; otherwise the
							// exception ends the run.
							psCod.setInt( ind++, Integer.parseInt( numdoc ) );
							psCod.setString( ind++, sCPFCLI );
						} else {
							sSqlCod.append( "V.DOCVENDA=? AND C.CNPJCLI=? AND TIPOVENDA='V' AND V.CODFILIAL=? AND V.CODEMP=? " );
							psCod = con.prepareStatement( sSqlCod.toString() );
							psCod.setInt( ind++, Integer.parseInt( numdoc ) );
							psCod.setString( ind++, sCNPJCLI );									
						}
						psCod.setInt( ind++, Aplicativo.iCodFilial );
						psCod.setInt( ind++, Aplicativo.iCodEmp );
						rsCod = psCod.executeQuery();
						// Only the first matching row is used; with no match the note number goes
						// to vendan instead.
						if ( rsCod.next() ) {
							codvenda = rsCod.getInt( "CODVENDA" );
							iCodEmp = rsCod.getInt( "CODEMP" );
							iCodFilial = rsCod.getInt( "CODFILIAL" );

							// Added before the key update so the chaveS padding below can compare
							// sizes with it.
							vendas.add(numdoc + "");

							PreparedStatement ps1 = null;

							ResultSet rs1 = null;
							StringBuffer sSql1 = new StringBuffer();					
					
							// EMMANUT is set to 'S' before the key and send status are changed and
							// set back to 'N' at the end of this block; a failure here is
							// reported, but processing of this sale continues.
							try {

								PreparedStatement psChave = null;
								StringBuffer sSqlChave = new StringBuffer();
								
								sSqlChave.append("UPDATE VDVENDA ");
								sSqlChave.append("SET EMMANUT = 'S' ");
								sSqlChave.append("WHERE CODVENDA=? AND CODEMP = ? AND CODFILIAL = ? AND TIPOVENDA='V' ");
						
								psChave = con.prepareStatement(sSqlChave.toString());
								psChave.setInt(1, codvenda);
								psChave.setInt(2, iCodEmp);
								psChave.setInt(3, iCodFilial);
								psChave.executeUpdate();
								psChave.close();
			
							} catch ( Exception e ) {
								Funcoes.mensagemErro( this, "Erro - Não foi possível colocar venda em modo EMMANUT!\n" + e.getMessage(), true, con, e );
								e.printStackTrace();
								
							}
						
							try {
								
								PreparedStatement psChave = null;
								StringBuffer sSqlChave = new StringBuffer();
								
								sSqlChave.append("UPDATE VDVENDA ");
								sSqlChave.append("SET CHAVENFECTE = ? ");
								sSqlChave.append("WHERE CODVENDA = ? AND CODEMP = ? AND CODFILIAL = ? AND TIPOVENDA='V' ");
						
								psChave = con.prepareStatement(sSqlChave.toString());
								
								psChave.setString(1, chavenfe);
								psChave.setInt(2, codvenda);
								psChave.setInt(3, iCodEmp);
								psChave.setInt(4, iCodFilial);

								// Exactly one updated row counts as the key being stored. A file
								// without a key, zero rows, or an exception, puts the key in the
								// not-found list, and the sale's stored key is left as it is.
								if (!chavenfe.equals("") && psChave.executeUpdate() == 1) {
									// The leading separator makes the report line for note 123 and
									// key K read "123   /   K".
									chaveS.add("   /   " + chavenfe);
								} else {
									chaveN.add(chavenfe + "");
									// chaveS must stay as long as vendas because the report reads
									// chaveS.get(i) for each vendas entry; e.g. with vendas of
									// size 2 and chaveS of size 1, a blank is added.
									if (chaveS.size() < vendas.size()) chaveS.add("");
								}

							
								psChave.close();
							
							} catch ( Exception e ) {
								Funcoes.mensagemErro( this, "Erro - Não foi possível atualizar a Chave da Venda " + codvenda + " !\n" + e.getMessage(), true, con, e );
								e.printStackTrace();
								chaveN.add(chavenfe + "");
								if (chaveS.size() < vendas.size()) chaveS.add("");
							
							}										 										
						
					
							// Here sCNPJ is compared with getCNPJFilial as returned, without
							// removing punctuation; when equal, the sale goes to setEnvXmlToDest
							// and continue moves to the next file, so the reports, mail and
							// EMMANUT reset below are not reached for it.
							if ( sCNPJ.equals(Funcoes.getCNPJFilial(con)) ) {
								
								FuncoesNFe400.setEnvXmlToDest( codvenda, "S","1" );
								continue;
						
							}


							// The reports are rebuilt from the full lists for every matched sale,
							// so each pass rewrites the files with everything found so far in this
							// run.
							String relacaocli = "Relação de Clientes sem cadastro\r\n";
							String relacaovd = "Relação de Vendas Encontradas\r\n";
							String relacaovdn = "Relação de Vendas não Encontradas\r\n";
							String relacaoch = "Relação de Chaves não encontradas\r\n";
							
							
							if( !clientes.isEmpty()){
								for (int i=0; i<clientes.size(); i++) {
									relacaocli = relacaocli + clientes.get(i) + "\r\n";
								}									
							}
							
							
							
							if( !vendas.isEmpty()){
								for (int i=0; i<vendas.size(); i++) {
									relacaovd = relacaovd + vendas.get(i) + chaveS.get(i) +"\r\n";
								}									
							}
							
							if( !vendan.isEmpty()){
								for (int i=0; i<vendan.size(); i++) {
									relacaovdn = relacaovdn + vendan.get(i) + "\r\n";
								}									
							}
							
							if( !chaveN.isEmpty()){
								for (int i=0; i<chaveN.size(); i++) {
									relacaoch = relacaoch + chaveN.get(i) + "\r\n";
								}									
							}

							
							
							// Each call overwrites its report file with the current totals.
							Escreve(relacaovd, "Vendas encontradas");
							Escreve(relacaovdn, "Vendas não encontradas");
							Escreve(relacaoch, "Chaves não encontradas");

							
							
							// Mailing needs both the checkbox at "S" and Aplicativo.configEmail;
							// otherwise the sale goes straight to the EMMANUT reset.
							if( cbEnviarEmail.getVlrString().equals( "S" ) && Aplicativo.configEmail) {
								
								sSql1.append( "SELECT ENVXMLNFE " );
								sSql1.append( "FROM VDVENDA " );
								sSql1.append( "WHERE CODVENDA=? AND CODEMP=? AND CODFILIAL=? AND TIPOVENDA='V' " );

								ps1 = con.prepareStatement( sSql1.toString() );
								ps1.setInt( 1, codvenda );
								ps1.setInt( 2, iCodEmp );
								ps1.setInt( 3, iCodFilial );

								rs1 = ps1.executeQuery();

								// A null or 'N' ENVXMLNFE gives envio 0 and any other value gives
								// 1; if no row is found, envio keeps its value from the previous
								// sale.
								if ( rs1.next() ) {

									if ( rs1.getString( "ENVXMLNFE" ) == null ) {

										envio = 0;

									}
									else {
										if ( rs1.getString( "ENVXMLNFE" ).equals( "N" ) ) {

											envio = 0;

										}
										else {

											envio = 1;

										}
									}
								}
								if ( envio == 1 ){

									// segue para a liberação do EMMANUT abaixo
								}
								
								else {
									
									// The last dest xNome becomes the greeting name; a dest
									// without xNome throws and ends the run.
									nodes = doc.getElementsByTagName("dest");
				
									for(int i = 0; i < nodes.getLength(); i++){
										Element elemento = (Element) nodes.item(i);
										NodeList uf = elemento.getElementsByTagName("xNome");
										Element linha = (Element) uf.item(0);
										nomecli = linha.getTextContent();
									}	
		
									PreparedStatement ps2 = null;
									ResultSet rs2 = null;
									StringBuffer sSql2 = new StringBuffer();


									sSql2.append( "SELECT C.EMAILCLI, C.CODCLI, C.RAZCLI " );
									sSql2.append( "FROM VDCLIENTE C, VDVENDA V " );
									// This looks the sale up again by the code of the sale
									// found above.
									sSql2.append( "WHERE C.CODCLI= V.CODCLI AND V.CODEMPCL = C.CODEMP AND V.CODFILIALCL = C.CODFILIAL AND V.CODVENDA=? AND TIPOVENDA='V' " );
									sSql2.append( "AND V.CODEMP=? AND V.CODFILIAL=?  " );

									ps2 = con.prepareStatement( sSql2.toString() );
									ps2.setInt(1, codvenda );
									ps2.setInt(2, iCodEmp );
									ps2.setInt(3, iCodFilial );

									rs2 = ps2.executeQuery();

									// A customer with no e-mail is recorded in clientes and
									// skipped, as is a sale whose customer row is not found;
									// otherwise the trimmed address is used.
									if ( rs2.next() ) {

										if ( rs2.getString( "EMAILCLI" ) == null ) {

											envio = 1;
											
											clientes.add(rs2.getString( "CODCLI" ));

										}
										else {

											sEmail = rs2.getString( "EMAILCLI" ).trim();

											envio = 0;

										}
									}
									else {
										
										envio = 1;
										
									}

									
									if ( envio == 1 ){
										
										// segue para a liberação do EMMANUT abaixo
									}
									else {

										// Subject and body use the note number and recipient name
										// read from the current XML.
										assunto =  "NF-e Nº:"+ numdoc;

										texto = "Sr.(ª): " + nomecli + " Segue em anexo o XML da sua compra";
										
										SendMail sm = new SendMail( Aplicativo.smtpEMail, Aplicativo.portaEmail, Aplicativo.smtpAutMail, Aplicativo.smtpSSLMail, con  );
										// diretorio holds the configured DIRXMLNFE or the default
										// directory.
										boolean bEmailEnv = sm.sendMail( Aplicativo.usuarioEMail, sEmail, assunto , texto, nomexml, Aplicativo.senhaEmail, diretorio ) ;

										// Only a successful send passes the sale to
										// setEnvXmlToDest; after a failed send ENVXMLNFE is left
										// as it was, so a later run tries again.
										if(bEmailEnv){
											FuncoesNFe400.setEnvXmlToDest( codvenda, "S","1" );										
										}									
									}								
								}								
							}


							// This reset uses the application's company and the master branch of
							// VDVENDA rather than the keys read from the sale row; errors are only
							// printed.
							try {
								
								PreparedStatement psChave = null;
								StringBuffer sSqlChave = new StringBuffer();
								
								sSqlChave.append("UPDATE VDVENDA ");
								sSqlChave.append("SET EMMANUT = 'N' ");
								sSqlChave.append("WHERE CODVENDA=? AND CODEMP = ? AND CODFILIAL = ? AND TIPOVENDA='V' ");
						
								psChave = con.prepareStatement(sSqlChave.toString());
								psChave.setInt(1, codvenda);
								psChave.setInt(2, Aplicativo.iCodEmp);
								psChave.setInt(3, ListaCampos.getMasterFilial( "VDVENDA" ));
								psChave.executeUpdate();
								psChave.close();
			
							} catch ( Exception e ) {
								
								System.out.println("Erro na leitura : " + e.getMessage());
								e.printStackTrace();
								
							}

						}	
						else {
							
							// Note number of a file whose recipient and number match no sale of
							// this branch.
							vendan.add(numdoc + "");

						}	
					}
				}
			}
			// Shown once after all files when e-mail settings are absent.
			if(!Aplicativo.configEmail){										
				Funcoes.mensagemInforma( this, "Configurações de Email não encontradas!" );																
			}
		}
		catch ( Exception e ) {
			// Any exception not caught inside the loop stops the whole run, and files after it are
			// not processed.
			Funcoes.mensagemErro( this, "Erro - Tentando ler arquivos XML - " + e.getMessage(), true, con, e );
			e.printStackTrace();
		}
	}
					
	/**
	 * Returns the lowercased text after the last dot, or "" when there is no dot or the dot is
	 * first or last: nota.XML gives xml, .xml gives "" and arq. gives "".
	 */
	public static String getFileExtension( String nome ) {
		String ext = "";
		int i = nome.lastIndexOf( '.' );

		if ( ( i > 0 ) && ( i < nome.length() - 1 ) ) {
			ext = nome.substring( i + 1 ).toLowerCase();
		}
		return ext;
	}
	
	/**
	 * Overwrites c:\<titulo>.txt with conteudo followed by the platform line separator; I/O
	 * failures are printed and not passed on, so a report that cannot be written does not stop
	 * processing.
	 */
	public static void Escreve(String conteudo, String titulo) {

		try {


		  @SuppressWarnings("unused")
		String home = System.getProperty("user.home");

		  //Cria um FileWriter com o caminho para o arquivo que será escrito.
		  FileWriter escritor = new FileWriter(new File("c:\\" + titulo + ".txt"));
		  //Escreve no arquivo o texto recebido no parâmetro conteudo.
		  escritor.write(conteudo);
		  //Escreve no arquivo uma quebra de linha. O FileWriter irá utilizar a quebra de linha correta para o sistema operacional utilizado.
		  escritor.write(System.getProperty("line.separator"));
		  //Fecha a conexão com os arquivos para terminar a escrita no arquivo.
		  escritor.close();

		   } catch ( IOException e ) {
		  	e.printStackTrace();
		   }
		    catch ( Exception e ) {
			  		e.printStackTrace();
			   }
		}

	/**
	 * Passes the connection on to EDialogo unchanged.
	 */
	public void setConexao( Connection cn ) {

		super.setConexao( cn );

	}

}
