/*
 * Drives the advanced product screen through the Gui helpers against the database, with each test
 * starting from DadosProdutos.base() and closing its windows at the end. The first test saves
 * products typed field by field, is refused a product with no reference, keeps the old base price
 * on edit and opens the fiscal classification screen. The second runs the tax assistant and checks
 * which classification it writes to the product. The last two add, print and edit product photos
 * through the gallery dialog and read the stored rows back from VDFOTOPROD.
 */
package erp.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import erp.Gui;
import erp.telas.Aplicativo;
import erp.telas.TObservacao;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JTextField;

import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.Navegador;
import org.freedom.componentes.Tabela;
import org.junit.jupiter.api.Test;

/** Manutenção › Tabelas › Produtos › Produto (avançado): the product register, its tax assistant and its photos. */
class EProdutoM01Test {

	@Test
	void cadastraDoisProdutosPedeAReferenciaEAbreAClassificacao() throws Exception {

		DadosProdutos.base();
		EProdutoM01 tela = Gui.abre( EProdutoM01.class, "Manutenção", "Tabelas", "Produtos", "Produto (avançado)" );
		// Both products get the same fields apart from the code-derived ones, and only the last
		// one, 14122, is read back below.
		for ( int cod = 14121; cod <= 14122; cod++ ) {
			Gui.digita( tela, "txtCodProd", String.valueOf( cod ) );
			String[][] campos = { { "txtDescProd", "Café moído " + cod }, { "txtRefProd", "R" + cod }, { "txtCodBarProd", "789" + cod },
					{ "txtCodFabProd", "F" + cod }, { "txtCodGrup", "14001" }, { "txtCodMarca", "14001" }, { "txtCodUnid", "14001" }, { "txtCodMoeda", "1401" },
					{ "txtCodAlmox", "14001" }, { "txtPrecoBaseProd", "12,5" }, { "txtCodFisc", "14001" } };
			for ( String[] c : campos ) {
				Gui.digita( tela, c[ 0 ], c[ 1 ] );
			}
			Gui.executa( Gui.nav( tela, Navegador.BT_SALVAR )::doClick );
		}
		// The last four values (14, P, V, S) are columns the test never typed, so they show what
		// the screen fills in by itself on a new product.
		assertEquals( "Café moído 14122 14001 1 14001 1401 14001 14 P V S", Gui.valor( "SELECT DESCPROD||' '||TRIM(CODGRUP)||' '||CODFILIALGP||' '||TRIM(CODMARCA)"
				+ "||' '||TRIM(CODMOEDA)||' '||CODALMOX||' '||CODGENPROD||' '||TIPOPROD||' '||CVPROD||' '||ATIVOPROD FROM EQPRODUTO WHERE CODPROD=14122" ) );

		Gui.digita( tela, "txtCodProd", "14123" );
		Gui.digita( tela, "txtDescProd", "Sem referência" );
		// The save is refused because the reference is empty. Cancelling afterwards must leave no
		// row for 14123, which the next assertion checks.
		Gui.clica( Gui.nav( tela, Navegador.BT_SALVAR ) );
		assertEquals( "O campo \"Referência\" é requerido!", Gui.responde( "OK" ) );
		Gui.executa( Gui.nav( tela, Navegador.BT_CANCELAR )::doClick );
		assertEquals( null, Gui.valor( "SELECT CODPROD FROM EQPRODUTO WHERE CODPROD=14123" ) );

		Gui.digita( tela, "txtCodProd", "14121" );
		Gui.executa( Gui.nav( tela, Navegador.BT_EDITAR )::doClick );
		Gui.digita( tela, "txtPrecoBaseProd", "13" );
		Gui.executa( Gui.nav( tela, Navegador.BT_SALVAR )::doClick );
		// Editing the base price from 12,5 to 13 leaves the earlier price in PRECOBASEPRODBK, so
		// both values appear: 13.00000 and 12.50000.
		assertEquals( "13.00000 12.50000", Gui.valor( "SELECT PRECOBASEPROD||' '||PRECOBASEPRODBK FROM EQPRODUTO WHERE CODPROD=14121" ) );

		Gui.executa( ( (JButton) Gui.campo( tela, "btClassFiscal" ) )::doClick );
		// The classification screen is looked up by class name through the main window, and it
		// must show classification 14001, the one typed on the product.
		ECLFiscal cl = (ECLFiscal) Aplicativo.telaPrincipal.getTela( ECLFiscal.class.getName() );
		assertEquals( "Classificação 14001", ( (JTextFieldPad) Gui.campo( cl, "txtDescFisc" ) ).getVlrString() );
		Gui.executa( cl::dispose );
		Gui.executa( tela::dispose );
	}

	@Test
	void aSugestaoDaAssistenteTributariaLevaAClassificacaoDoNcmAoProduto() throws Exception {

		DadosProdutos.base();
		// Earlier runs are cleared so that classification 21001, with NCM 0901.21.00, is the only
		// one the assistant can match for the coffee.
		Gui.sql( "DELETE FROM EQPRODUTO WHERE CODPROD IN (21001, 21002)" );
		Gui.sql( "DELETE FROM LFCLFISCAL WHERE CODFISC='21001'" );
		Gui.sql( "INSERT INTO LFCLFISCAL (CODEMP, CODFILIAL, CODFISC, DESCFISC, CODNCM, ORIGFISC, ATIVOFISC) VALUES (1, 1, '21001', 'Café 21001', '0901.21.00', '0', 'S')" );
		EProdutoM01 tela = Gui.abre( EProdutoM01.class, "Manutenção", "Tabelas", "Produtos", "Produto (avançado)" );
		Gui.clica( Gui.campo( tela, "btAnaliseTrib" ) );
		// With no product loaded, the assistant asks for a description instead of analysing
		// anything.
		assertEquals( "Por favor, preencha a Descrição do Produto primeiro.", Gui.responde( "OK" ) );

		// descrição, NCM sugerido, fim da sugestão, classificação gravada e sua descrição
		String[][] casos = { { "CAFE TORRADO E MOIDO 500G", "0901.21.00", "Classificação Fiscal do produto:", "21001", "Café 21001" },
				{ "PARAFUSO SEXTAVADO M8", "7318.15.00", "Nenhuma Classificação Fiscal cadastrada com o NCM 7318.15.00.", "14001", "Classificação 14001" } };
		// Each code picks its row of casos: 21001 is the coffee, which has a matching
		// classification, and 21002 is the screw, which has none.
		for ( int cod = 21001; cod <= 21002; cod++ ) {
			String[] c = casos[ cod - 21001 ];
			DadosProdutos.produto( cod, "P", 10, 4 );
			// The two cases differ only in the description, and the suggested NCM in the answer
			// changes with it.
			Gui.sql( "UPDATE EQPRODUTO SET DESCPROD=?, CODEMPMC=1, CODFILIALMC=1, CODMARCA='14001', CODEMPMA=1, CODFILIALMA=1, CODMOEDA='1401' WHERE CODPROD=?", c[ 0 ], cod );
			Gui.digita( tela, "txtCodProd", String.valueOf( cod ) );
			Gui.clica( Gui.campo( tela, "btAnaliseTrib" ) );
			assertTrue( Gui.responde( "OK" ).startsWith( "Se desejar, digite uma observação" ) );
			Gui.clica( Gui.janela( TObservacao.class ).btOK );
			assertEquals( "NCM: " + c[ 1 ] + "\nCEST: \nCFOP: 5102\nCST/CSOSN: 102\nAlíquota de ICMS: 0%\nJustificativa: Venda dentro de SP pelo Simples Nacional.\n\n" + c[ 2 ],
					Gui.responde( "OK" ) );
			// Only the coffee case gets the extra confirmation message. For the screw, CODFISC
			// stays 14001, the value the product already had.
			if ( cod == 21001 ) {
				assertEquals( "Produto atualizado com a Classificação Fiscal (NCM): 21001", Gui.responde( "OK" ) );
			}
			assertEquals( c[ 3 ], Gui.valor( "SELECT TRIM(CODFISC) FROM EQPRODUTO WHERE CODPROD=?", cod ) );
			assertEquals( c[ 4 ], ( (JTextFieldPad) Gui.campo( tela, "txtDescFisc" ) ).getVlrString() );
		}
		Gui.executa( tela::dispose );
	}

	@Test
	void guardaAsFotosDoProdutoPelaGaleriaEAsImprime() throws Exception {

		DadosProdutos.base();
		DadosProdutos.produto( 14141, "P", 10, 4 );
		File foto = new File( System.getProperty( "java.io.tmpdir" ), "foto14141.png" );
		// A small 40×30 PNG in the temp directory is the file chosen in the gallery. Its name,
		// without the extension, becomes the photo description.
		BufferedImage bi = new BufferedImage( 40, 30, BufferedImage.TYPE_INT_RGB );
		bi.getGraphics().setColor( Color.RED );
		bi.getGraphics().fillRect( 5, 5, 20, 10 );
		ImageIO.write( bi, "png", foto );
		EProdutoM01 tela = Gui.abre( EProdutoM01.class, "Manutenção", "Tabelas", "Produtos", "Produto (avançado)" );
		PainelFotos fotos = Gui.campo( tela, "painelFotos" );

		Gui.clica( Gui.campo( fotos, "btGaleria" ) );
		// The gallery refuses to open until a product is loaded.
		assertEquals( "Selecione/salve o documento antes de usar a galeria de fotos.", Gui.responde( "OK" ) );

		Gui.digita( tela, "txtCodProd", "14141" );
		Gui.clica( Gui.campo( fotos, "btGaleria" ) );
		DLGaleriaFotos dl = Gui.janela( DLGaleriaFotos.class );
		Gui.clica( botao( dl, "Adicionar fotos..." ) );
		Gui.escolhe( foto );
		Gui.espera();
		Gui.clica( botao( dl, "Fechar" ) );
		Gui.espera();
		// The first photo gets code 1, the file's base name as its description and type M.
		assertEquals( "1 foto14141 M", Gui.valor( "SELECT CODFOTOPROD||' '||DESCFOTOPROD||' '||TIPOFOTOPROD FROM VDFOTOPROD WHERE CODPROD=14141 AND FOTOPROD IS NOT NULL" ) );
		Tabela tab = Gui.campo( fotos, "tab" );
		assertEquals( 1, tab.getNumLinhas() );
		assertEquals( "foto14141", tab.getValor( 0, 1 ) );

		Gui.clica( Gui.campo( fotos, "btImprimir" ) );
		// The printed report must list the photo by its description.
		assertTrue( Gui.relatorio().contains( "foto14141" ) );
		Gui.executa( tela::dispose );
		foto.delete();
	}

	@Test
	void aGaleriaPassaPorFotoSemDescricaoEGuardaOQueSeEditouAoFecharPelaJanela() throws Exception {

		DadosProdutos.base();
		DadosProdutos.produto( 14143, "P", 10, 4 );
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write( new BufferedImage( 20, 10, BufferedImage.TYPE_INT_RGB ), "png", png );
		// Clearing the product's photos first keeps codes 1 and 2 free for the two inserts below.
		Gui.sql( "DELETE FROM VDFOTOPROD WHERE CODPROD=14143" );
		// Photo 1 has a NULL description, and the gallery must show it without failing or changing
		// it.
		Gui.sql( "INSERT INTO VDFOTOPROD (CODEMP, CODFILIAL, CODPROD, CODFOTOPROD, DESCFOTOPROD, TIPOFOTOPROD, FOTOPROD) VALUES (1, 1, 14143, 1, NULL, 'M', ?)",
				png.toByteArray() );
		Gui.sql( "INSERT INTO VDFOTOPROD (CODEMP, CODFILIAL, CODPROD, CODFOTOPROD, DESCFOTOPROD, TIPOFOTOPROD, FOTOPROD) VALUES (1, 1, 14143, 2, 'Segunda', 'M', ?)",
				png.toByteArray() );
		EProdutoM01 tela = Gui.abre( EProdutoM01.class, "Manutenção", "Tabelas", "Produtos", "Produto (avançado)" );
		Gui.digita( tela, "txtCodProd", "14143" );
		Gui.clica( Gui.campo( Gui.campo( tela, "painelFotos" ), "btGaleria" ) );
		DLGaleriaFotos dl = Gui.janela( DLGaleriaFotos.class );
		JList< ? > lista = Gui.campo( dl, "lista" );
		// Selecting index 1, the second photo, is what makes the text typed next apply to photo 2.
		Gui.executa( () -> lista.setSelectedIndex( 1 ) );
		JTextField txtDesc = Gui.campo( dl, "txtDesc" );
		Gui.executa( () -> txtDesc.setText( "Nova" ) );
		// Closing through WINDOW_CLOSING rather than the Fechar button must still save the edited
		// description.
		Gui.executa( () -> dl.dispatchEvent( new WindowEvent( dl, WindowEvent.WINDOW_CLOSING ) ) );
		Gui.espera();
		// The inner ordered SELECT puts LIST's output in photo-code order. COALESCE prints a NULL
		// description as <null>.
		assertEquals( "1 <null> M|2 Nova M", Gui.valor( "SELECT LIST(CODFOTOPROD||' '||COALESCE(DESCFOTOPROD,'<null>')||' '||TIPOFOTOPROD, '|') FROM "
				+ "(SELECT * FROM VDFOTOPROD WHERE CODPROD=14143 ORDER BY CODFOTOPROD)" ) );
		Gui.executa( tela::dispose );
	}

	/**
	 * Searches the component tree depth first for the first button whose text is exactly texto,
	 * descending into nested containers, and returns null if none matches.
	 */
	private static AbstractButton botao( Container c, String texto ) {

		for ( Component f : c.getComponents() ) {
			AbstractButton bt = f instanceof AbstractButton && texto.equals( ( (AbstractButton) f ).getText() ) ? (AbstractButton) f
					: f instanceof Container ? botao( (Container) f, texto ) : null;
			if ( bt != null ) {
				return bt;
			}
		}
		return null;
	}
}
