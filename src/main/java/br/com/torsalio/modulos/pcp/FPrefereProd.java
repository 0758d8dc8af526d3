package br.com.torsalio.modulos.pcp;

import erp.telas.EDados;

import java.sql.Connection;

import org.freedom.componentes.JTextFieldFK;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;

/**
 * Preferências de produção da filial (PPPREFERE, uma linha só): o tipo de movimento que as
 * movimentações de estoque das OPs e das baixas de RMA levam.
 */
public class FPrefereProd extends EDados {

	private static final long serialVersionUID = 1L;

	private JTextFieldPad txtCodTipoMov = new JTextFieldPad( 4, 8, 0 );

	private JTextFieldFK txtDescTipoMov = new JTextFieldFK( 0, 50, 0 );

	private ListaCampos lcTipoMov = new ListaCampos( this, "TM" );

	public FPrefereProd() {

		super();
		setTitulo( "Preferências de Produção" );
		setAtribos( 50, 50, 400, 130 );

		montaFK( lcTipoMov, txtCodTipoMov, txtDescTipoMov, "CodTipoMov", "DescTipoMov", "Cód.tp.mov.", "Descrição do tipo de movimento", "TIPOMOV", "EQ" );

		// The movement type may be left empty.
		adicCampo( txtCodTipoMov, 7, 20, 80, 20, "CodTipoMov", "Cód.tp.mov.", (byte) 2, txtDescTipoMov, false );
		adicDescFK( txtDescTipoMov, 90, 20, 280, 20, "DescTipoMov", "Tipo de movimento da produção" );
		setListaCampos( false, "PREFERE", "PP" );

		// A linha da filial é uma só: não se inclui outra nem se exclui.
		nav.setInserir( false );
		nav.setExcluir( false );

	}

	public void setConexao( Connection cn ) {

		super.setConexao( cn );
		lcTipoMov.setConexao( cn );
		// No code is keyed here, so the branch's row is loaded as soon as the connection is set.
		lcCampos.carregaDados();

	}
}
