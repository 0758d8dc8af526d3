/*
 * Lists, for every material or only the one chosen, the structures that use it, with each
 * structure's product and the material quantity in it. No period is asked for. Whether a material
 * code was typed decides if three more filter parameters are added to the query.
 */
package br.com.torsalio.modulos.pcp;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.ERelatorioGrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.freedom.componentes.JLabelPad;
import org.freedom.componentes.JTextFieldFK;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;

/**
 * Estruturas por item: para cada material (ou só o escolhido), as estruturas que o usam, com o
 * produto de cada uma e a quantidade do material.
 */
public class FREstruturaItem extends ERelatorioGrade {

	private static final long serialVersionUID = 1L;

	/**
	 * Left blank, it means all materials.
	 */
	private JTextFieldPad txtCodProd = new JTextFieldPad( 4, 8, 0 );

	private JTextFieldFK txtDescProd = new JTextFieldFK( 0, 120, 0 );

	private ListaCampos lcProd = new ListaCampos( this );

	public FREstruturaItem() {

		super( "| " + Funcoes.copy( "Cód.item", 9 ) + " | " + Funcoes.copy( "Descrição do item", 37 ) + " | " + Funcoes.copy( "Est.", 6 )
				+ " | " + Funcoes.copy( "Cód.prod.", 9 ) + " | " + Funcoes.copy( "Produto da estrutura", 41 ) + " | " + Funcoes.alinhaDir( "Quantidade", 15 ) );
		setTitulo( "Estruturas por Item" );
		setAtribos( 80, 80, 380, 150 );

		// lcProd is the lookup behind txtCodProd and txtDescProd; its company and branch are used
		// later to filter by the chosen material.
		montaFK( lcProd, txtCodProd, txtDescProd, "CodProd", "DescProd", "Cód.prod.", "Descrição do produto", "PRODUTO", "EQ" );

		adic( new JLabelPad( "Cód.item" ), 7, 0, 80, 20 );
		adic( txtCodProd, 7, 20, 80, 20 );
		adic( new JLabelPad( "Descrição do item (vazio: todos)" ), 90, 0, 250, 20 );
		adic( txtDescProd, 90, 20, 250, 20 );

	}

	public void imprimir( boolean bVisualizar ) {

		// Only whether a code was typed is checked, not whether lcProd found it; an unknown code
		// simply returns no rows.
		boolean bItem = txtCodProd.getVlrString().trim().length() > 0;

		imprime( bVisualizar, "Relatório de Estruturas por Item", "Erro ao consultar as estruturas!", imp -> {
			if ( bItem )
				imp.addSubTitulo( "Item: " + txtCodProd.getVlrString() + " " + txtDescProd.getVlrString().trim() );

			// The inner join keeps only items whose structure exists, while the left joins on
			// EQPRODUTO keep rows even when a product row is missing. Ordering by material
			// description, then code, then structure groups each material's structures together.
			PreparedStatement ps = consulta( "SELECT I.CODPROD, PI.DESCPROD AS DESCMAT, E.CODEST, E.CODPROD AS CODPRODEST, PE.DESCPROD AS DESCPRODEST, "
					+ "I.QTDITEST FROM PPITESTRUTURA I JOIN PPESTRUTURA E ON E.CODEMP=I.CODEMP AND E.CODFILIAL=I.CODFILIAL AND E.CODEST=I.CODEST "
					+ "LEFT JOIN EQPRODUTO PI ON PI.CODEMP=I.CODEMPPD AND PI.CODFILIAL=I.CODFILIALPD AND PI.CODPROD=I.CODPROD "
					+ "LEFT JOIN EQPRODUTO PE ON PE.CODEMP=E.CODEMPPD AND PE.CODFILIAL=E.CODFILIALPD AND PE.CODPROD=E.CODPROD "
					+ "WHERE I.CODEMP=? AND I.CODFILIAL=? " + ( bItem ? "AND I.CODEMPPD=? AND I.CODFILIALPD=? AND I.CODPROD=? " : "" )
					+ "ORDER BY PI.DESCPROD, I.CODPROD, E.CODEST", "PPITESTRUTURA" );
			// Bound as parameters 3 to 5 only when the filter text was appended, so the binds
			// always match the placeholders.
			if ( bItem ) {
				ps.setInt( 3, lcProd.getCodEmp() );
				ps.setInt( 4, lcProd.getCodFilial() );
				ps.setInt( 5, txtCodProd.getVlrInteger() );
			}
			ResultSet rs = ps.executeQuery();

			while ( proxima( imp, rs ) ) {
				linha( imp, "| " + Funcoes.alinhaDir( rs.getInt( "CODPROD" ), 9 ) + " | " + Funcoes.copy( rs.getString( "DESCMAT" ), 37 ) + " | "
						+ Funcoes.alinhaDir( rs.getInt( "CODEST" ), 6 ) + " | " + Funcoes.alinhaDir( rs.getInt( "CODPRODEST" ), 9 ) + " | "
						+ Funcoes.copy( rs.getString( "DESCPRODEST" ), 41 ) + " | " + Funcoes.strDecimalToStrCurrency( 15, Aplicativo.casasDec, rs.getString( "QTDITEST" ) ) );
			}
		} );

	}

	/**
	 * Passes the connection to lcProd, which otherwise could not look up the material.
	 */
	public void setConexao( Connection cn ) {

		super.setConexao( cn );
		lcProd.setConexao( cn );

	}
}
