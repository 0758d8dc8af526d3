// Stands in for the outside org.freedom component library (org.freedom.acao), written from its callers.
package org.freedom.acao;

import java.util.EventObject;

import org.freedom.componentes.JCheckBoxPad;

public class CheckBoxEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	public CheckBoxEvent( JCheckBoxPad cb ) {

		super( cb );
	}

	public JCheckBoxPad getCheckBox() {

		return (JCheckBoxPad) getSource();
	}
}
