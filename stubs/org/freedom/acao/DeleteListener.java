// Stands in for the outside org.freedom component library (org.freedom.acao), written from its callers.
package org.freedom.acao;

import java.util.EventListener;

public interface DeleteListener extends EventListener {

	void afterDelete( DeleteEvent devt );
}
