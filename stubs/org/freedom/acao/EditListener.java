// Stands in for the outside org.freedom component library (org.freedom.acao), written from its callers.
package org.freedom.acao;

import java.util.EventListener;

public interface EditListener extends EventListener {

	void beforeEdit( EditEvent eevt );

	void afterEdit( EditEvent eevt );

	void edit( EditEvent eevt );
}
