package erp.funcoes;

import static org.junit.jupiter.api.Assertions.assertEquals;

import erp.Gui;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The plans that the XML import of a purchase (ECompraNFe) matches the duplicatas against and that
 * DLPlanoPagXml and DLReparcelaPag offer: only the active ones for purchases, by description.
 */
class PlanoPagXmlTest {

	@Test
	void soOsPlanosAtivosDeCompra() throws Exception {

		Gui.sql( "DELETE FROM FNPLANOPAG WHERE CODEMP=1 AND CODFILIAL=1 AND CODPLANOPAG BETWEEN 17011 AND 17015" );
		// 17012 has trailing spaces and type A (both). 17013 is inactive, 17014 is for sales, and
		// 17015 has no active flag.
		Object[][] planos = { { 17011, "SINC2 Z COMPRA", "S", "C" }, { 17012, "SINC2 A AMBOS  ", "S", "A" }, { 17013, "SINC2 B INATIVO", "N", "C" },
				{ 17014, "SINC2 C VENDA", "S", "V" }, { 17015, "SINC2 D SEM ATIVO", null, "C" } };
		for ( Object[] p : planos ) {
			Gui.sql( "INSERT INTO FNPLANOPAG (CODEMP, CODFILIAL, CODPLANOPAG, DESCPLANOPAG, PARCPLANOPAG, ATIVOPLANOPAG, CVPLANOPAG) VALUES (1, 1, ?, ?, 2, ?, ?)", p );
		}

		List< String > meus = new ArrayList< String >();
		for ( String[] p : PlanoPagXml.planosCompra( Gui.login() ) ) {
			// Leaves out any other plans already in the database.
			if ( p[ 0 ].matches( "1701[1-5]" ) ) {
				meus.add( String.join( "|", p ) );
			}
		}
		// Ordered by description, so A before Z. The spaces are trimmed, and the third field is
		// the parcel count.
		assertEquals( "[17012|SINC2 A AMBOS|2, 17011|SINC2 Z COMPRA|2]", meus.toString() );
	}
}
