package br.com.torsalio.modulos.pcp;

import erp.telas.EDados;

import java.sql.Connection;

import org.freedom.componentes.JTextFieldFK;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;

/**
 * Cadastro de produção ligado a um tipo de recurso (PPTIPOREC): o código e a descrição do tipo,
 * abaixo dos do cadastro.
 */
abstract class FComTipoRec extends EDados {

	private static final long serialVersionUID = 1L;

	private JTextFieldPad txtCodTpRec = new JTextFieldPad( 4, 8, 0 );

	private JTextFieldFK txtDescTpRec = new JTextFieldFK( 0, 50, 0 );

	private ListaCampos lcTipoRec = new ListaCampos( this, "TR" );

	/**
	 * Subclasses call this after their own fields and before setListaCampos, so CodTpRec joins
	 * their table as a required foreign key on the row below their first.
	 */
	protected void adicTipoRec() {

		montaFK( lcTipoRec, txtCodTpRec, txtDescTpRec, "CodTpRec", "DescTpRec", "Cód.tp.rec.", "Descrição do tipo de recurso", "TIPOREC", "PP" );

		adicCampo( txtCodTpRec, 7, 60, 80, 20, "CodTpRec", "Cód.tp.rec.", (byte) 2, txtDescTpRec, true );
		adicDescFK( txtDescTpRec, 90, 60, 280, 20, "DescTpRec", "Descrição do tipo de recurso" );
	}

	/**
	 * The type lookup needs the connection as well.
	 */
	public void setConexao( Connection cn ) {

		super.setConexao( cn );
		lcTipoRec.setConexao( cn );
	}
}
