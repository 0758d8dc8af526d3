/*
 * Starts the application and clicks each named toolbar button on the main window, checking that a
 * screen of the expected class is open afterwards. It then opens four Produção menu entries, two
 * pairs of which share a code, and checks that each entry gives its own screen. Every screen is
 * disposed before the next check, so a lookup by class name can only find the screen just opened.
 */
package br.com.torsalio.modulos.pcp;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import br.com.torsalio.modulos.gms.ERMA;

import erp.Gui;
import erp.producao.EEPA;
import erp.producao.EGTI;
import erp.telas.Aplicativo;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JToolBar;

import org.junit.jupiter.api.Test;

/** ERP_PCP's toolbar buttons and the Produção entries that share a code each open their own screen. */
class ERP_PCPTest {

	@Test
	void aBarraEAsEntradasDeCodigoRepetidoAbremCadaUmaASuaTela() throws Exception {

		Gui.programa();
		// Each row pairs a button's text with the screen class that clicking it must leave open in
		// the main window.
		Object[][] botoes = { { "Estrutura de produto", EEstrutura.class }, { "Ordens de Produção", EOP.class }, { "Requisição de material", ERMA.class },
				{ "Agendamento de produção", FAgendProd.class } };
		for ( Object[] b : botoes ) {
			JButton bt = botao( Aplicativo.telaPrincipal.getContentPane(), (String) b[ 0 ] );
			Gui.executa( bt::doClick );
			// The screen is looked up by the class's fully qualified name, so a button that opens
			// another class yields null and fails the assertion below.
			JInternalFrame tela = Aplicativo.telaPrincipal.getTela( ( (Class< ? >) b[ 1 ] ).getName() );
			assertNotNull( tela, b[ 0 ] + " não abriu " + b[ 1 ] );
			Gui.executa( tela::dispose );
		}
		// 200400000 and 200500000 are each the code of two entries.
		JInternalFrame[] telas = { Gui.abre( EEPA.class, "Produção", "Entrada de Produto Acabado (EPA)" ), Gui.abre( FContraProva.class, "Produção", "Contra Prova" ),
				Gui.abre( EGTI.class, "Produção", "Guia de Transferência Interna (GTI)" ), Gui.abre( ERMA.class, "Produção", "Requisição de material" ) };
		for ( JInternalFrame tela : telas ) {
			assertNotNull( tela );
			Gui.executa( tela::dispose );
		}
	}

	/**
	 * Only toolbars that are direct children of the container are searched, one level deep, so a
	 * button nested anywhere else is not found.
	 */
	private static JButton botao( Container c, String texto ) {

		for ( Component f : c.getComponents() ) {
			if ( f instanceof JToolBar ) {
				for ( Component b : ( (JToolBar) f ).getComponents() ) {
					if ( b instanceof JButton && texto.equals( ( (JButton) b ).getText() ) ) {
						return (JButton) b;
					}
				}
			}
		}
		// Throwing AssertionError instead of returning null makes a missing button fail the test
		// with its text in the message.
		throw new AssertionError( "sem o botão " + texto );
	}
}
