// Stands in for the outside org.freedom component library (org.freedom.acao), written from its callers.
package org.freedom.acao;

/** A piece of work handed to org.freedom.componentes.ProcessoSec. */
public interface Processo {

	void run();
}
