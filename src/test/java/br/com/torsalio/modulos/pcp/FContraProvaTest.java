/*
 * Seeds a product, an OP of it, two analysis types and one method. It then fills the Contra Prova
 * header for that OP and saves it, and enters analyses in the lower panel, saving the ones that
 * have a result. An analysis without a result must be refused with the "Resultado" message and is
 * cancelled. Finally PPCONTRAPROVA and PPANALISE are read back, and the grid must hold only the
 * two saved analyses.
 */
package br.com.torsalio.modulos.pcp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import erp.Gui;

import javax.swing.JButton;
import javax.swing.text.JTextComponent;

import org.freedom.componentes.Navegador;
import org.junit.jupiter.api.Test;

/** Produção > Contra Prova: an OP's retained sample with the analyses made on it. */
class FContraProvaTest {

	@Test
	void cadastraAContraProvaDaOPComDuasAnalisesEPedeOResultado() throws Exception {

		// Deletes run from the analyses to the sample, the OP, the product and the lookup tables,
		// so each row goes before the rows it refers to.
		Gui.sql( "DELETE FROM PPANALISE WHERE CODEMP=1 AND CODFILIAL=1 AND CODCP=5501" );
		Gui.sql( "DELETE FROM PPCONTRAPROVA WHERE CODEMP=1 AND CODFILIAL=1 AND CODCP=5501" );
		Gui.sql( "DELETE FROM PPOP WHERE CODEMP=1 AND CODFILIAL=1 AND CODOP=5501" );
		Gui.sql( "DELETE FROM EQPRODUTO WHERE CODEMP=1 AND CODFILIAL=1 AND CODPROD=5501" );
		Gui.sql( "DELETE FROM PPTIPOANALISE WHERE CODEMP=1 AND CODFILIAL=1 AND CODTPANALISE BETWEEN 5501 AND 5502" );
		Gui.sql( "DELETE FROM PPMETODOANALISE WHERE CODEMP=1 AND CODFILIAL=1 AND CODMTANALISE=5501" );
		Gui.sql( "INSERT INTO EQPRODUTO (CODEMP, CODFILIAL, CODPROD, DESCPROD) VALUES (1, 1, 5501, 'Acabado 5501')" );
		Gui.sql( "INSERT INTO PPOP (CODEMP, CODFILIAL, CODOP, CODEMPPD, CODFILIALPD, CODPROD, DTFABROP, QTDPREVOP) VALUES (1, 1, 5501, 1, 1, 5501, '5001-01-10', 100)" );
		Gui.sql( "INSERT INTO PPTIPOANALISE (CODEMP, CODFILIAL, CODTPANALISE, DESCTPANALISE) VALUES (1, 1, 5501, 'Gramatura')" );
		Gui.sql( "INSERT INTO PPTIPOANALISE (CODEMP, CODFILIAL, CODTPANALISE, DESCTPANALISE) VALUES (1, 1, 5502, 'Umidade')" );
		Gui.sql( "INSERT INTO PPMETODOANALISE (CODEMP, CODFILIAL, CODMTANALISE, DESCMTANALISE) VALUES (1, 1, 5501, 'Balança')" );

		FContraProva tela = Gui.abre( FContraProva.class, "Produção", "Contra Prova" );
		Gui.digita( tela, "txtCodCP", "5501" );
		Gui.digita( tela, "txtCodOP", "5501" );
		// Typing the OP alone fills the product code and description.
		assertEquals( "5501 Acabado 5501", texto( tela, "txtCodProd" ) + " " + texto( tela, "txtDescProd" ) );
		Gui.digita( tela, "txtDtCP", "12/01/5001" );
		Gui.digita( tela, "txtQtdCP", "2" );
		Gui.digita( tela, "txtObsCP", "Amostra do lote" );
		// The header is saved through the navigator that Gui.nav gives, while the analyses below
		// are saved through tela.navRod.
		Gui.executa( Gui.nav( tela, Navegador.BT_SALVAR )::doClick );

		// Each row holds the sequence, type, method, specification and result; row 2 has no
		// method, and row 3 has only a sequence and a type.
		String[][] analises = { { "1", "5501", "5501", "75 g/m2", "75,4 g/m2" }, { "2", "5502", "", "até 6%", "5,1%" }, { "3", "5501", "", "", "" } };
		JButton btSalvar = (JButton) tela.navRod.getComponent( Navegador.BT_SALVAR );
		for ( String[] a : analises ) {
			Gui.digita( tela, "txtSeqAnalise", a[ 0 ] );
			Gui.digita( tela, "txtCodTpAnalise", a[ 1 ] );
			Gui.digita( tela, "txtCodMtAnalise", a[ 2 ] );
			Gui.digita( tela, "txtEspecAnalise", a[ 3 ] );
			Gui.digita( tela, "txtResultAnalise", a[ 4 ] );
			// Only rows with a result are saved here; row 3 stays typed for the save below, which
			// must fail.
			if ( a[ 4 ].length() > 0 ) {
				Gui.executa( btSalvar::doClick );
			}
		}
		// Gui.clica lets Gui.responde read and answer the required-field message.
		Gui.clica( btSalvar );
		assertEquals( "O campo \"Resultado\" é requerido!", Gui.responde( "OK" ) );
		// Cancelling discards the unsaved third analysis.
		Gui.executa( ( (JButton) tela.navRod.getComponent( Navegador.BT_CANCELAR ) )::doClick );

		// The header row keeps the typed date, the quantity 2 and the observation, joined here
		// into one string.
		assertEquals( "5501/5001-01-12/2.00000/Amostra do lote", Gui.valor( "SELECT CODOP || '/' || DTCP || '/' || QTDCP || '/' || OBSCP FROM PPCONTRAPROVA "
				+ "WHERE CODEMP=1 AND CODFILIAL=1 AND CODCP=5501 AND CODEMPOP=1 AND CODFILIALOP=1" ) );
		// COALESCE turns the missing method into 0, because a NULL operand would make the whole
		// concatenation NULL.
		String an = "SELECT CODTPANALISE || '/' || COALESCE(CODMTANALISE, 0) || '/' || ESPECANALISE || '/' || RESULTANALISE FROM PPANALISE "
				+ "WHERE CODEMP=1 AND CODFILIAL=1 AND CODCP=5501 AND SEQANALISE=?";
		assertEquals( "5501/5501/75 g/m2/75,4 g/m2", Gui.valor( an, 1 ) );
		assertEquals( "5502/0/até 6%/5,1%", Gui.valor( an, 2 ) );
		// No row was written for sequence 3, so the query yields null.
		assertEquals( null, Gui.valor( an, 3 ) );
		// The focus coming back after the message may reload the grid.
		Gui.espera();
		// The grid holds only the two analyses that were saved.
		assertEquals( 2, tela.tab.getNumLinhas() );
		Gui.executa( tela::dispose );
	}

	/**
	 * Reads a text field by name and trims it, so padding around the text does not affect
	 * comparisons.
	 */
	private static String texto( Object tela, String campo ) throws ReflectiveOperationException {

		return ( (JTextComponent) Gui.campo( tela, campo ) ).getText().trim();
	}
}
