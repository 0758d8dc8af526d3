/*
 * Drives six PCP registers from a table that gives each one's entry, table, columns and fields.
 * After codes 5000–5999 are cleared, codes 5001 and 5002 are typed with a description and their
 * other fields and saved. Code 5003 is then saved without a description, must give the
 * required-field message and is cancelled. The descriptions are read back by code, and last the
 * values written by the other fields are checked.
 */
package br.com.torsalio.modulos.pcp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import erp.Gui;
import erp.telas.EDados;

import javax.swing.AbstractButton;

import org.freedom.componentes.Navegador;
import org.junit.jupiter.api.Test;

/** The registers of Manutenção > Tabelas > PCP: each opened from its entry, two rows saved, a required field left empty. */
class TabelasPcpTest {

	@Test
	void cadastraDuasLinhasEmCadaTabelaEPedeOCampoRequerido() throws Exception {

		// entry, table, key column, description column, key field, description field, its label, other fields (name, text)
		Object[][] tabelas = {
				{ FTipoRec.class, "Tipos de recursos", "PPTIPOREC", "CODTPREC", "DESCTPREC", "txtCodTpRec", "txtDescTpRec", "Descrição do tipo de recurso", new String[ 0 ] },
				{ FRecursos.class, "Recursos de produção", "PPRECURSO", "CODREC", "DESCREC", "txtCodRec", "txtDescRec", "Descrição do recurso", new String[] { "txtCodTpRec", "5001" } },
				{ FFase.class, "Fases de produção", "PPFASE", "CODFASE", "DESCFASE", "txtCodFase", "txtDescFase", "Descrição da fase", new String[] { "txtCodTpRec", "5002" } },
				{ FModLote.class, "Modelos de Lote", "PPMODLOTE", "CODMODLOTE", "DESCMODLOTE", "txtCodModLote", "txtDescModLote", "Descrição do modelo de lote", new String[] { "txtTxtModLote", "LT-AAMM" } },
				{ FTipoAnalise.class, "Tipo de Analise", "PPTIPOANALISE", "CODTPANALISE", "DESCTPANALISE", "txtCodTpAnalise", "txtDescTpAnalise", "Descrição do tipo de análise", new String[ 0 ] },
				{ FMetodoAnalitico.class, "Método Analitico", "PPMETODOANALISE", "CODMTANALISE", "DESCMTANALISE", "txtCodMtAnalise", "txtDescMtAnalise", "Descrição do método analítico", new String[ 0 ] } };
		for ( Object[] t : tabelas ) {
			// The delete is built from each row's table and key column, so codes 5001–5003 are
			// free in every table before the screens run.
			Gui.sql( "DELETE FROM " + t[ 2 ] + " WHERE CODEMP=1 AND CODFILIAL=1 AND " + t[ 3 ] + " BETWEEN 5000 AND 5999" );
		}

		for ( Object[] t : tabelas ) {
			EDados tela = (EDados) Gui.abre( (Class< ? >) t[ 0 ], "Manutenção", "Tabelas", "PCP", (String) t[ 1 ] );
			String[] outros = (String[]) t[ 8 ];
			// Codes 5001 and 5002 are saved; 5003 is the one left without a description.
			for ( int cod = 5001; cod <= 5003; cod++ ) {
				Gui.digita( tela, (String) t[ 5 ], String.valueOf( cod ) );
				// Other fields are typed for every code, 5003 included, so its save fails only for
				// the missing description.
				for ( int i = 0; i < outros.length; i += 2 ) {
					Gui.digita( tela, outros[ i ], outros[ i + 1 ] );
				}
				AbstractButton btSalvar = Gui.nav( tela, Navegador.BT_SALVAR );
				if ( cod < 5003 ) {
					// The description is the entry text plus the code, for example "Recursos de
					// produção 5001", which the reads below expect.
					Gui.digita( tela, (String) t[ 6 ], t[ 1 ] + " " + cod );
					Gui.executa( btSalvar::doClick );
				}
				else {
					// Gui.clica lets Gui.responde read and answer the required-field message.
					Gui.clica( btSalvar );
					assertEquals( "O campo \"" + t[ 7 ] + "\" é requerido!", Gui.responde( "OK" ) );
					// Cancelar discards the unsaved 5003.
					Gui.executa( Gui.nav( tela, Navegador.BT_CANCELAR )::doClick );
				}
			}
			String sel = "SELECT " + t[ 4 ] + " FROM " + t[ 2 ] + " WHERE CODEMP=1 AND CODFILIAL=1 AND " + t[ 3 ] + "=?";
			assertEquals( t[ 1 ] + " 5001", Gui.valor( sel, 5001 ) );
			assertEquals( t[ 1 ] + " 5002", Gui.valor( sel, 5002 ) );
			// 5003 was never saved, so the query yields null.
			assertEquals( null, Gui.valor( sel, 5003 ) );
			Gui.executa( tela::dispose );
		}
		// Resource 5002 was saved with type 5001, a type that exists because FTipoRec's row is
		// handled earlier in the table.
		assertEquals( 5001, Gui.valor( "SELECT CODTPREC FROM PPRECURSO WHERE CODEMP=1 AND CODFILIAL=1 AND CODREC=5002 AND CODEMPTR=1 AND CODFILIALTR=1" ) );
		// Phase 5001 carries type 5002, as typed in the Fases row.
		assertEquals( 5002, Gui.valor( "SELECT CODTPREC FROM PPFASE WHERE CODEMP=1 AND CODFILIAL=1 AND CODFASE=5001" ) );
		// The lot model kept the text typed in txtTxtModLote.
		assertEquals( "LT-AAMM", Gui.valor( "SELECT TXTMODLOTE FROM PPMODLOTE WHERE CODEMP=1 AND CODFILIAL=1 AND CODMODLOTE=5002" ) );
	}
}
