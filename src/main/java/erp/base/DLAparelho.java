/*
 * Edits APARELHO records through two fields, a code and a description. Both are bound to a
 * ListaCampos that builds the table's SQL and is driven by the navigator in the footer. The dialog
 * has no database access of its own: setConexao passes the connection only to lcCampos.
 */
package erp.base;

import erp.telas.EDialogo;

import java.awt.BorderLayout;
import java.sql.Connection;

import javax.swing.JLabel;

import org.freedom.componentes.GuardaCampo;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;
import org.freedom.componentes.Navegador;

public class DLAparelho extends EDialogo {

    private static final long serialVersionUID = 1L;

    private JTextFieldPad txtCodApar = new JTextFieldPad( 4, 5, 0 ), txtDescApar = new JTextFieldPad( 0, 40, 0 );
    public ListaCampos lcCampos = new ListaCampos( null );
    public Navegador nav = new Navegador( false );

    public DLAparelho() {
        setTitulo( "Aparelhos" ,getClass().getName() );
        setAtribos( 350, 140 );
        setToFrameLayout();

        pnRodape.add( nav, BorderLayout.WEST );
        // The navigator and lcCampos are linked in both directions, each holding a reference to
        // the other.
        nav.setListaCampos( lcCampos );
        lcCampos.setNavegador( nav );

        lcCampos.add( new GuardaCampo( txtCodApar, "CodApar", "Cód.Apar.", (byte) 1, true ) );
        lcCampos.add( new GuardaCampo( txtDescApar, "DescApar", "Descrição do Aparelho", (byte) -3, true ) );
        lcCampos.montaSql( true, "APARELHO", "EQ" );
        lcCampos.setReadOnly( false );
        txtCodApar.setTabelaExterna( lcCampos );
        txtCodApar.setFK( true );
        txtCodApar.setNomeCampo( "CodApar" );

        adic( new JLabel( "Cód.Apar." ), 7, 0, 70, 20 );
        adic( txtCodApar, 7, 20, 70, 20 );
        adic( new JLabel( "Descrição do Aparelho" ), 80, 0, 240, 20 );
        adic( txtDescApar, 80, 20, 240, 20 );

        lcCampos.setQueryInsert( false );

    }

    @Override
    public void setConexao( Connection con ) {

        lcCampos.setConexao( con );

    }

}
