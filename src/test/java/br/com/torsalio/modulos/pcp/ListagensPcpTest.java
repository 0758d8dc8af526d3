/*
 * Seeds a product group, a finished product and a material, a structure, a finished OP with its
 * movements, a pending OP, an analysis type and a retained sample with one analysis. Each listing
 * in the table is then opened from its menu path, its fields are typed and it is previewed; the
 * preview text must hold the expected values. Last, the listing's validation is provoked, either
 * by typing a bad value or by clearing a field and previewing again.
 */
package br.com.torsalio.modulos.pcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import erp.Gui;
import erp.telas.ERelatorio;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** The production listings, each opened from its entry: a finished and a pending OP of January 5006 in the preview, and the filter they check. */
class ListagensPcpTest {

	@Test
	void cadaListagemMostraAProducaoDoPeriodoEConfereOFiltro() throws Exception {

		// Deletes run from movements and analyses through OPs and structures to products and the
		// group, so each row goes before the rows it refers to.
		Gui.sql( "DELETE FROM EQMOVPROD WHERE CODEMPPD=1 AND CODFILIALPD=1 AND CODPROD BETWEEN 5701 AND 5702" );
		Gui.sql( "DELETE FROM PPANALISE WHERE CODEMP=1 AND CODFILIAL=1 AND CODCP=5701" );
		Gui.sql( "DELETE FROM PPCONTRAPROVA WHERE CODEMP=1 AND CODFILIAL=1 AND CODCP=5701" );
		Gui.sql( "DELETE FROM PPTIPOANALISE WHERE CODEMP=1 AND CODFILIAL=1 AND CODTPANALISE=5701" );
		Gui.sql( "DELETE FROM PPITOP WHERE CODEMP=1 AND CODFILIAL=1 AND CODOP BETWEEN 5701 AND 5702" );
		Gui.sql( "DELETE FROM PPOP WHERE CODEMP=1 AND CODFILIAL=1 AND CODOP BETWEEN 5701 AND 5702" );
		Gui.sql( "DELETE FROM PPITESTRUTURA WHERE CODEMP=1 AND CODFILIAL=1 AND CODEST=5701" );
		Gui.sql( "DELETE FROM PPESTRUTURA WHERE CODEMP=1 AND CODFILIAL=1 AND CODEST=5701" );
		Gui.sql( "DELETE FROM EQPRODUTO WHERE CODEMP=1 AND CODFILIAL=1 AND CODPROD BETWEEN 5701 AND 5702" );
		Gui.sql( "DELETE FROM EQGRUPO WHERE CODEMP=1 AND CODFILIAL=1 AND CODGRUP='5701'" );
		Gui.sql( "INSERT INTO EQGRUPO (CODEMP, CODFILIAL, CODGRUP, DESCGRUP) VALUES (1, 1, '5701', 'Grupo 5701')" );
		for ( int p = 5701; p <= 5702; p++ ) {
			// Both products are in group 5701 and almox 5701, with unit 'UN', average cost 2.5 and
			// balance 1000; 5701 is named Acabado and 5702 Material.
			Gui.sql( "INSERT INTO EQPRODUTO (CODEMP, CODFILIAL, CODPROD, DESCPROD, CODUNID, CODEMPGP, CODFILIALGP, CODGRUP, CODEMPAX, CODFILIALAX, CODALMOX, "
					+ "CUSTOMPMPROD, SLDPROD, SLDLIQPROD) VALUES (1, 1, ?, ?, 'UN', 1, 1, '5701', 1, 1, 5701, 2.5, 1000, 1000)", p, ( p == 5701 ? "Acabado " : "Material " ) + p );
		}
		// The structure makes 10 of 5701 from 20 of 5702.
		Gui.sql( "INSERT INTO PPESTRUTURA (CODEMP, CODFILIAL, CODEST, DESCEST, CODEMPPD, CODFILIALPD, CODPROD, QTDEST) VALUES (1, 1, 5701, 'Estrutura 5701', 1, 1, 5701, 10)" );
		Gui.sql( "INSERT INTO PPITESTRUTURA (CODEMP, CODFILIAL, CODEST, SEQITEST, CODEMPPD, CODFILIALPD, CODPROD, QTDITEST) VALUES (1, 1, 5701, 1, 1, 1, 5702, 20)" );
		// OP 5701: 100 of 5701 from 200 of 5702, finished on 10/01/5006; OP 5702 pending.
		Gui.sql( "INSERT INTO PPOP (CODEMP, CODFILIAL, CODOP, CODEMPPD, CODFILIALPD, CODPROD, QTDPREVOP) VALUES (1, 1, 5701, 1, 1, 5701, 100)" );
		// The OP item asks for 200 of 5702 to make 100 of 5701, the structure's ratio of 20 per
		// 10.
		Gui.sql( "INSERT INTO PPITOP (CODEMP, CODFILIAL, CODOP, SEQITOP, CODEMPPD, CODFILIALPD, CODPROD, QTDITOP) VALUES (1, 1, 5701, 1, 1, 1, 5702, 200)" );
		// The procedure is called with company, branch and OP; the update that follows redates the
		// movements of that OP.
		Gui.sql( "EXECUTE PROCEDURE PPFINALIZAOPSP( 1, 1, 5701 )" );
		// Dates are set after finishing, so the OP and its movements fall inside the searched
		// period whatever dates the procedure stored.
		Gui.sql( "UPDATE PPOP SET DTEMITOP='5006-01-05', DTFABROP='5006-01-10' WHERE CODEMP=1 AND CODFILIAL=1 AND CODOP=5701" );
		Gui.sql( "UPDATE EQMOVPROD SET DTMOVPROD='5006-01-10' WHERE CODEMPOP=1 AND CODFILIALOP=1 AND CODOP=5701" );
		// OP 5702 is pending, for 50, with both of its dates inside the period.
		Gui.sql( "INSERT INTO PPOP (CODEMP, CODFILIAL, CODOP, CODEMPPD, CODFILIALPD, CODPROD, DTEMITOP, DTFABROP, QTDPREVOP) VALUES (1, 1, 5702, 1, 1, 5701, '5006-01-06', '5006-01-20', 50)" );
		Gui.sql( "INSERT INTO PPTIPOANALISE (CODEMP, CODFILIAL, CODTPANALISE, DESCTPANALISE) VALUES (1, 1, 5701, 'Gramatura 5701')" );
		Gui.sql( "INSERT INTO PPCONTRAPROVA (CODEMP, CODFILIAL, CODCP, CODEMPOP, CODFILIALOP, CODOP, DTCP, QTDCP, OBSCP) VALUES (1, 1, 5701, 1, 1, 5701, '5006-01-12', 2, 'Amostra 5701')" );
		Gui.sql( "INSERT INTO PPANALISE (CODEMP, CODFILIAL, CODCP, SEQANALISE, CODEMPTA, CODFILIALTA, CODTPANALISE, ESPECANALISE, RESULTANALISE) "
				+ "VALUES (1, 1, 5701, 1, 1, 1, 5701, '75 g/m2', '75,4 g/m2')" );

		// Field names alternate with their texts; the loop below types them in pairs.
		String[] periodo = { "txtDataini", "01/01/5006", "txtDatafim", "31/01/5006" };
		String[] lst = { "Produção", "Listagens" };
		// In the expected texts, 200,00 is the material the finished OP consumed, 500,00 equals
		// 200 × 2,5, the material's average cost, and 5,0000 equals 500 / 100 produced.
		String[] fsc = { "Produção", "Listagens", "Listagens FSC" };
		// class, menu path, entry, fields typed (name, text), texts the preview shows, the mistake (field, text, message)
		Object[][] listagens = {
				{ FRCertAnalise.class, lst, "Certificação de análise", new String[] { "txtCodOP", "5701" }, new String[] { "Acabado 5701", "Gramatura 5701", "75,4 g/m2" },
						new String[] { "txtCodOP", "", "Informe a OP!" } },
				{ FRAnalise.class, lst, "Análises", periodo, new String[] { "12/01/5006", "Acabado 5701", "Gramatura 5701", "75,4 g/m2" },
						new String[] { "txtDataini", "", "Informe o período!" } },
				{ FRContraProva.class, lst, "Contra-Provas", periodo, new String[] { "12/01/5006", "Acabado 5701", "Amostra 5701" },
						new String[] { "txtDatafim", "", "Informe o período!" } },
				{ FRProducao.class, lst, "Produção M1", periodo, new String[] { "10/01/5006", "Acabado 5701", "100,00" }, new String[] { "txtDataini", "", "Informe o período!" } },
				{ FRProducao01.class, lst, "Produção M2", periodo, new String[] { "Acabado 5701", "100,00" }, new String[] { "txtDataini", "", "Informe o período!" } },
				{ FREstruturaItem.class, lst, "Estruturas por item", new String[] { "txtCodProd", "5702" }, new String[] { "Material 5702", "Acabado 5701", "20,00" },
						new String[] { "txtCodProd", "5999", "Código não encontrado em EQPRODUTO!" } },
				{ FRConsumoMatFSC.class, fsc, "Consumo de matéria prima", periodo, new String[] { "Material 5702", "200,00", "500,00" },
						new String[] { "txtDataini", "", "Informe o período!" } },
				{ FRBalancoProdFSC.class, fsc, "Balanço de produção", periodo, new String[] { "Acabado 5701", "Material 5702", "100,00", "200,00" },
						new String[] { "txtDataini", "", "Informe o período!" } },
				{ FRBalancoProdGrupoFSC.class, fsc, "Balanço de produção por grupo", periodo, new String[] { "Grupo 5701", "100,00", "200,00" },
						new String[] { "txtDataini", "", "Informe o período!" } },
				{ FREncomendasProducaoFSC.class, fsc, "Ordens de produção", periodo, new String[] { "10/01/5006", "20/01/5006", "50,00", "100,00" },
						new String[] { "txtDataini", "", "Informe o período!" } },
				{ FRExtratoPorProdutoFSC.class, fsc, "Extrato por produto", new String[] { "txtDataini", "01/01/5006", "txtDatafim", "31/01/5006", "txtCodProd", "5702" },
						new String[] { "OP 5701", "200,00", "-200,00" }, new String[] { "txtCodProd", "", "Informe o período e o produto!" } },
				{ FRCustoProducao.class, new String[] { "Estoque", "Listagens" }, "Custo de Produção", periodo, new String[] { "Acabado 5701", "500,00", "5,0000" },
						new String[] { "txtDataini", "", "Informe o período!" } } };

		for ( Object[] l : listagens ) {
			String[] menu = (String[]) l[ 1 ];
			// The menu path is copied into an array one longer, and the entry text becomes its
			// last step.
			String[] caminho = Arrays.copyOf( menu, menu.length + 1 );
			caminho[ menu.length ] = (String) l[ 2 ];
			// Every listing is opened as an ERelatorio, whose btPrevimp the loop clicks.
			ERelatorio tela = (ERelatorio) Gui.abre( (Class< ? >) l[ 0 ], caminho );
			String[] campos = (String[]) l[ 3 ];
			for ( int i = 0; i < campos.length; i += 2 ) {
				Gui.digita( tela, campos[ i ], campos[ i + 1 ] );
			}
			// Gui.clica, then Gui.previa returns the text of the preview.
			Gui.clica( tela.btPrevimp );
			String texto = Gui.previa();
			for ( String s : (String[]) l[ 4 ] ) {
				// On failure the whole preview text is printed, so the missing value can be seen.
				assertTrue( texto.contains( s ), l[ 2 ] + " sem " + s + ":\n" + texto );
			}
			// erro holds field, text and expected message.
			String[] erro = (String[]) l[ 5 ];
			// A non-empty text is refused when the field is left, and Gui.digita returns that
			// message. An empty text is refused only when previewing, so the field is cleared and
			// the preview is asked for again.
			if ( erro[ 1 ].length() > 0 ) {
				assertEquals( erro[ 2 ], Gui.digita( tela, erro[ 0 ], erro[ 1 ], "OK" ) );
				// Closing the screen would leave the field again and repeat the message.
				Gui.digita( tela, erro[ 0 ], "" );
			}
			else {
				Gui.digita( tela, erro[ 0 ], erro[ 1 ] );
				Gui.clica( tela.btPrevimp );
				assertEquals( erro[ 2 ], Gui.responde( "OK" ) );
			}
			Gui.executa( tela::dispose );
		}
	}
}
