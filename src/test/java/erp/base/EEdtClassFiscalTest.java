/*
 * Checks the fiscal-classification maintenance grid. The shared seeding creates two
 * classifications with their NCMs, rules and tax treatments. The tests cover bulk updates of
 * ticked rows, numbers typed into cells, and opening the classification, exception and NCM
 * screens. They also cover NCM and description correction, spreadsheet export, and deletion. Each
 * test reseeds first, so no test depends on another's changes.
 */
package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import erp.Gui;
import erp.telas.Aplicativo;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.swing.JButton;

import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.Navegador;
import org.freedom.componentes.Tabela;
import org.junit.jupiter.api.Test;

/** Manutenção › Tabelas › Produtos › Manutenção de classificações fiscais: the grid of LFCLFISCAL. */
class EEdtClassFiscalTest {

	/** Two classifications 14001001 and 14002002 with their rule, tax treatment and NCM. */
	static void classificacoes() throws Exception {

		// Exceptions are cleared before classifications, and classifications before the rules,
		// treatments and NCMs they reference.
		Gui.sql( "DELETE FROM LFITCLFISCAL WHERE CODFISC LIKE '1400%'" );
		Gui.sql( "DELETE FROM LFCLFISCAL WHERE CODFISC LIKE '1400%'" );
		Gui.sql( "DELETE FROM LFREGRAFISCAL WHERE CODREGRA IN ('1400', '1401')" );
		Gui.sql( "DELETE FROM LFTRATTRIB WHERE CODTRATTRIB IN ('14', '15')" );
		Gui.sql( "DELETE FROM LFNCM WHERE CODNCM LIKE '1400%'" );
		// The parent NCM's description supplies the first half of the corrected description
		// checked later.
		Gui.sql( "INSERT INTO LFNCM (CODNCM, DESCNCM) VALUES ('1400', '-- Vegetais 1400')" );
		// Pass 0 creates treatment 14, rule 1400, NCM 1400.10.01 and classification 14001001 with
		// that NCM. Pass 1 creates 15, 1401, 1400.20.02 and 14002002 with no NCM. Both
		// classifications start with rule 1400, treatment 14 and rate 18.
		for ( int i = 0; i <= 1; i++ ) {
			Gui.sql( "INSERT INTO LFTRATTRIB (CODEMP, CODFILIAL, CODTRATTRIB, DESCTRATTRIB, TIPOFISC) VALUES (1, 1, ?, ?, 'TT')", "1" + ( 4 + i ),
					"Tributação " + ( 14 + i ) );
			Gui.sql( "INSERT INTO LFREGRAFISCAL (CODEMP, CODFILIAL, CODREGRA, DESCREGRA, TIPOFISC) VALUES (1, 1, ?, ?, 'TT')", "140" + i, "Regra 140" + i );
			Gui.sql( "INSERT INTO LFNCM (CODNCM, DESCNCM) VALUES (?, ?)", "1400." + ( i + 1 ) + "0.0" + ( i + 1 ), "- Produtos 140" + i );
			Gui.sql( "INSERT INTO LFCLFISCAL (CODEMP, CODFILIAL, CODFISC, DESCFISC, CODNCM, CODREGRA, ATIVOFISC, ORIGFISC, CODTRATTRIB, ALIQFISC, "
					+ "REDFISC, ALIQIPIFISC, PERCDESC, TPREDICMSFISC, TIPOFISC, SITPISFISC, SITCOFINSFISC, TIPOST, CSTPISSAI, CSTCOFINSSAI) "
					+ "VALUES (1, 1, ?, ?, ?, '1400', 'S', '0', '14', 18, 0, 5, 0, 'B', 'TT', 'T', 'T', 'SU', '01', '01')",
					i == 0 ? "14001001" : "14002002", "Classificação 140" + i, i == 0 ? "1400.10.01" : null );
		}
	}

	@Test
	void atualizaAsSelecionadasESalva() throws Exception {

		classificacoes();
		EEdtClassFiscal tela = Gui.abre( EEdtClassFiscal.class, "Manutenção", "Tabelas", "Produtos", "Manutenção de classificações fiscais" );
		Tabela tab = Gui.campo( tela, "tabManut" );

		// Editing with no row selected is rejected.
		Gui.clica( Gui.campo( tela, "btEditManut" ) );
		assertEquals( "Nenhum item foi selecionado.", Gui.responde( "OK" ) );

		// The search loads both seeded classifications.
		Gui.digita( tela, "txtCodDescFiscPesq", "1400" );
		assertEquals( 2, tab.getNumLinhas() );
		assertEquals( "Tributação 14", tab.getValor( 0, 9 ) );
		Gui.executa( () -> {
			tab.setValor( Boolean.TRUE, 0, 0 );
			tab.setValor( Boolean.TRUE, 1, 0 );
		} );
		// The new rule, treatment and ICMS rate apply to both ticked rows. btAtualizarDados
		// changes the grid, and btSalvar writes it.
		Gui.digita( tela, "txtCodRegraAtual", "1401" );
		Gui.digita( tela, "txtCodTratTribAtual", "15" );
		Gui.digita( tela, "txtAliqICMSAtual", "12" );
		Gui.clica( Gui.campo( tela, "btAtualizarDados" ) );
		assertEquals( "Todas as Classificações fiscais selecionadas atualizadas! ", Gui.responde( "OK" ) );
		Gui.executa( ( (JButton) Gui.campo( tela, "btSalvar" ) )::doClick );

		for ( String cod : new String[] { "14001001", "14002002" } ) {
			assertEquals( "1401", Gui.valor( "SELECT CODREGRA FROM LFCLFISCAL WHERE CODFISC=?", cod ) );
			assertEquals( "15", Gui.valor( "SELECT CODTRATTRIB FROM LFCLFISCAL WHERE CODFISC=?", cod ) );
			assertEquals( 0, new BigDecimal( "12" ).compareTo( (BigDecimal) Gui.valor( "SELECT ALIQFISC FROM LFCLFISCAL WHERE CODFISC=?", cod ) ) );
		}
		// After saving, the grid shows the new treatment's description.
		assertEquals( "Tributação 15", tab.getValor( 1, 9 ) );
		Gui.executa( tela::dispose );
	}

	@Test
	void salvaOsNumerosDigitadosNaGrade() throws Exception {

		classificacoes();
		EEdtClassFiscal tela = Gui.abre( EEdtClassFiscal.class, "Manutenção", "Tabelas", "Produtos", "Manutenção de classificações fiscais" );
		Tabela tab = Gui.campo( tela, "tabManut" );
		Gui.digita( tela, "txtCodDescFiscPesq", "1400" );
		Gui.executa( () -> {
			// Cells reject non-numeric text. Column 10 is the IPI rate, 8 the treatment, 11 the
			// ICMS rate and 13 the discount, and an empty cell saves NULL.
			assertFalse( Gui.edita( tab, 0, 10, "cinco" ) );
			Gui.edita( tab, 0, 10, "5" );
			Gui.edita( tab, 0, 8, "" );
			Gui.edita( tab, 1, 11, "12,5" );
			Gui.edita( tab, 1, 13, "" );
			tab.setValor( Boolean.TRUE, 0, 0 );
			tab.setValor( Boolean.TRUE, 1, 0 );
		} );
		Gui.executa( ( (JButton) Gui.campo( tela, "btSalvar" ) )::doClick );

		assertEquals( 0, new BigDecimal( "5" ).compareTo( (BigDecimal) Gui.valor( "SELECT ALIQIPIFISC FROM LFCLFISCAL WHERE CODFISC='14001001'" ) ) );
		assertEquals( 0, new BigDecimal( "12.5" ).compareTo( (BigDecimal) Gui.valor( "SELECT ALIQFISC FROM LFCLFISCAL WHERE CODFISC='14002002'" ) ) );
		assertEquals( null, Gui.valor( "SELECT PERCDESC FROM LFCLFISCAL WHERE CODFISC='14002002'" ) );
		assertEquals( null, Gui.valor( "SELECT CODTRATTRIB FROM LFCLFISCAL WHERE CODFISC='14001001'" ) );
		// Saving keeps both rows in the grid.
		assertEquals( 2, tab.getNumLinhas() );
		Gui.executa( tela::dispose );
	}

	@Test
	void abreAClassificacaoSuasExcecoesESuaNCM() throws Exception {

		classificacoes();
		EEdtClassFiscal tela = Gui.abre( EEdtClassFiscal.class, "Manutenção", "Tabelas", "Produtos", "Manutenção de classificações fiscais" );
		Tabela tab = Gui.campo( tela, "tabManut" );
		Gui.digita( tela, "txtCodDescFiscPesq", "1400" );
		// Row 0 is 14001001, the classification the edit, exception and NCM buttons act on.
		Gui.executa( () -> tab.setLinhaSel( 0 ) );

		Gui.executa( ( (JButton) Gui.campo( tela, "btEditManut" ) )::doClick );
		ECLFiscal cl = (ECLFiscal) Aplicativo.telaPrincipal.getTela( ECLFiscal.class.getName() );
		assertEquals( "Classificação 1400", ( (JTextFieldPad) Gui.campo( cl, "txtDescFisc" ) ).getVlrString() );
		Gui.executa( botao( cl.nav, Navegador.BT_EDITAR )::doClick );
		Gui.digita( cl, "txtDescFisc", "Classificação 1400 revista" );
		Gui.executa( botao( cl.nav, Navegador.BT_SALVAR )::doClick );
		assertEquals( "Classificação 1400 revista", Gui.valor( "SELECT DESCFISC FROM LFCLFISCAL WHERE CODFISC='14001001'" ) );
		Gui.executa( cl::dispose );

		Gui.executa( ( (JButton) Gui.campo( tela, "btEditExcecManut" ) )::doClick );
		FCLFiscal2 exc = (FCLFiscal2) Aplicativo.telaPrincipal.getTela( FCLFiscal2.class.getName() );
		// The first exception typed with the cursor left in Cód.cl.fisc.: leaving it does not load the classification again.
		Gui.foca( exc, "txtCodFisc", null );
		Gui.executa( botao( exc.navRod, Navegador.BT_NOVO )::doClick );
		Gui.foca( exc, "txtSiglaUF", "MG" );
		Gui.foca( exc, "txtCodTratTrib", "15" );
		// Leaving the state field looks up its name.
		assertEquals( "Minas Gerais", ( (JTextFieldPad) Gui.campo( exc, "txtNomeUF" ) ).getVlrString() );
		Gui.foca( exc, "txtAliqFisc", "12" );
		Gui.executa( botao( exc.navRod, Navegador.BT_SALVAR )::doClick );
		Gui.executa( botao( exc.navRod, Navegador.BT_NOVO )::doClick );
		// An unknown state is rejected by the lookup, and the record is cancelled.
		assertEquals( "Código não encontrado em SGUF!", Gui.digita( exc, "txtSiglaUF", "XX", "OK" ) );
		Gui.executa( botao( exc.navRod, Navegador.BT_CANCELAR )::doClick );
		for ( String uf : new String[] { "SP", "RJ" } ) {
			Gui.executa( botao( exc.navRod, Navegador.BT_NOVO )::doClick );
			Gui.digita( exc, "txtSiglaUF", uf );
			Gui.digita( exc, "txtCodTratTrib", "15" );
			Gui.digita( exc, "txtAliqFisc", "7" );
			Gui.executa( botao( exc.navRod, Navegador.BT_SALVAR )::doClick );
		}
		// The ordered subquery makes LIST follow entry order. Items 1 to 3 are MG, SP and RJ, with
		// rates shown to two decimals.
		assertEquals( "1 MG 12.00|2 SP 7.00|3 RJ 7.00", Gui.valor( "SELECT LIST(CODITFISC||' '||SIGLAUF||' '||ALIQFISC, '|') FROM (SELECT * FROM LFITCLFISCAL "
				+ "WHERE CODFISC='14001001' AND CODTRATTRIB='15' ORDER BY CODITFISC)" ) );
		// Switching to 14002002 loads its description and an empty exception grid, since it was
		// seeded without exceptions.
		Gui.digita( exc, "txtCodFisc", "14002002" );
		assertEquals( "Classificação 1401 0", ( (JTextFieldPad) Gui.campo( exc, "txtDescFisc" ) ).getVlrString() + " "
				+ ( (Tabela) Gui.campo( exc, "tab" ) ).getNumLinhas() );
		Gui.executa( exc::dispose );

		// This opens the NCM of the selected row, 1400.10.01.
		Gui.executa( ( (JButton) Gui.campo( tela, "btEditarNCM" ) )::doClick );
		ENCM ncm = (ENCM) Aplicativo.telaPrincipal.getTela( ENCM.class.getName() );
		Gui.executa( botao( ncm.nav, Navegador.BT_EDITAR )::doClick );
		Gui.digita( ncm, "txtDescNCM", "- Produtos 1400 revistos" );
		Gui.executa( botao( ncm.nav, Navegador.BT_SALVAR )::doClick );
		assertEquals( "- Produtos 1400 revistos", Gui.valor( "SELECT DESCNCM FROM LFNCM WHERE CODNCM='1400.10.01'" ) );
		Gui.executa( ncm::dispose );

		// Novo opens an empty classification, which cannot be saved without a description.
		Gui.executa( ( (JButton) Gui.campo( tela, "btNovoManut" ) )::doClick );
		cl = (ECLFiscal) Aplicativo.telaPrincipal.getTela( ECLFiscal.class.getName() );
		Gui.digita( cl, "txtCodFisc", "14003003" );
		Gui.clica( botao( cl.nav, Navegador.BT_SALVAR ) );
		assertEquals( "O campo \"Descrição da classificação fiscal\" é requerido!", Gui.responde( "OK" ) );
		Gui.digita( cl, "txtDescFisc", "Classificação 1403" );
		Gui.digita( cl, "txtCodNCM", "1400.20.02" );
		Gui.executa( botao( cl.nav, Navegador.BT_SALVAR )::doClick );
		assertEquals( "1400.20.02", Gui.valor( "SELECT CODNCM FROM LFCLFISCAL WHERE CODFISC='14003003'" ) );
		Gui.executa( cl::dispose );
		Gui.executa( tela::dispose );
	}

	@Test
	void corrigeNCMEDescricaoExportaEExcluiAsSelecionadas() throws Exception {

		classificacoes();
		EEdtClassFiscal tela = Gui.abre( EEdtClassFiscal.class, "Manutenção", "Tabelas", "Produtos", "Manutenção de classificações fiscais" );
		Tabela tab = Gui.campo( tela, "tabManut" );
		Gui.digita( tela, "txtCodDescFiscPesq", "1400" );

		Gui.executa( () -> {
			// Row 1 (14002002, with no NCM) is both ticked and selected.
			tab.setValor( Boolean.TRUE, 1, 0 );
			tab.setLinhaSel( 1 );
		} );
		Gui.clica( Gui.campo( tela, "btCorrigirNCM" ) );
		assertEquals( "Todas as Classificações fiscais selecionadas corrigidas! ", Gui.responde( "OK" ) );
		Gui.executa( ( (JButton) Gui.campo( tela, "btCorrigirDescFisc" ) )::doClick );
		// The parent "-- Vegetais 1400" and the own NCM "- Produtos 1401" lose their dashes and
		// are joined as "Vegetais 1400 - Produtos 1401".
		assertEquals( "Vegetais 1400 - Produtos 1401", tab.getValor( 1, 2 ) );
		Gui.executa( ( (JButton) Gui.campo( tela, "btSalvar" ) )::doClick );
		assertEquals( "1400.20.02", Gui.valor( "SELECT CODNCM FROM LFCLFISCAL WHERE CODFISC='14002002'" ) );
		assertEquals( "Vegetais 1400 - Produtos 1401", Gui.valor( "SELECT DESCFISC FROM LFCLFISCAL WHERE CODFISC='14002002'" ) );

		Gui.clica( Gui.campo( tela, "btExcel" ) );
		String msg = Gui.responde( "OK" );
		assertTrue( msg.startsWith( "Planilha gravada em:" ), msg );
		// The message's second line is the file path. The file is read as UTF-8 HTML.
		String planilha = new String( Files.readAllBytes( Paths.get( msg.substring( msg.indexOf( '\n' ) + 1 ) ) ), StandardCharsets.UTF_8 );
		assertTrue( planilha.contains( "<td>14001001</td>" ) && planilha.contains( "<td>1400.20.02</td>" ), planilha );

		// Only row 1 is ticked, so 14002002 is deleted and 14001001 stays.
		Gui.executa( () -> tab.setValor( Boolean.TRUE, 1, 0 ) );
		Gui.clica( Gui.campo( tela, "btExcluir" ) );
		assertEquals( "Todas as Classificações fiscais selecionadas excluidas! ", Gui.responde( "OK" ) );
		assertEquals( null, Gui.valor( "SELECT CODFISC FROM LFCLFISCAL WHERE CODFISC='14002002'" ) );
		assertEquals( "14001001", Gui.valor( "SELECT CODFISC FROM LFCLFISCAL WHERE CODFISC='14001001'" ) );
		assertEquals( 1, tab.getNumLinhas() );
		Gui.executa( tela::dispose );
	}

	/**
	 * Navegador's child components are indexed by its BT_ constants. The cast needs a button at
	 * that index.
	 */
	static JButton botao( Navegador nav, int bt ) {

		return (JButton) nav.getComponent( bt );
	}
}
