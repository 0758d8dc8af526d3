// Stands in for the outside org.freedom component library (org.freedom.componentes), written from its callers.
package org.freedom.componentes;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.freedom.acao.Processo;

/**
 * Runs a long task in a background thread while the screen keeps being refreshed: trabalho runs
 * in its own thread, and atualiza runs on the Swing thread every intervalo milliseconds until
 * trabalho ends, and once more after that.
 */
public class ProcessoSec {

	private final int intervalo;

	private final Processo atualiza;

	private final Processo trabalho;

	public ProcessoSec( int intervalo, Processo atualiza, Processo trabalho ) {

		this.intervalo = intervalo;
		this.atualiza = atualiza;
		this.trabalho = trabalho;
	}

	public void iniciar() {

		Timer timer = new Timer( intervalo, e -> atualiza.run() );
		timer.start();
		Thread th = new Thread( () -> {
			try {
				trabalho.run();
			}
			finally {
				SwingUtilities.invokeLater( () -> {
					timer.stop();
					atualiza.run();
				} );
			}
		}, "ProcessoSec" );
		th.setDaemon( true );
		th.start();
	}
}
