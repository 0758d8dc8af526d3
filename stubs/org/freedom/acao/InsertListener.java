// Stands in for the outside org.freedom component library (org.freedom.acao), written from its callers.
package org.freedom.acao;

import java.util.EventListener;

public interface InsertListener extends EventListener {

	void beforeInsert( InsertEvent ievt );

	void afterInsert( InsertEvent ievt );
}
