/*
 * Keeps one CPPARAMCOLETA row per year and month through the base form and closes a month by
 * calling the stored procedure CPFECHACOLETASP. fechar needs the row saved and not yet closed,
 * asks for confirmation, runs the procedure and commits. It then reloads the row so the read-only
 * Fechado field shows what the database holds. The receiving screen refuses dates in a month whose
 * FECHADA is 'S', and the export accepts only such months.
 */
package erp.producao;

import erp.funcoes.Funcoes;
import erp.telas.Aplicativo;
import erp.telas.EDados;

import java.awt.event.ActionEvent;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.swing.JButton;
import javax.swing.JOptionPane;

import org.freedom.bmps.Icone;
import org.freedom.componentes.JTextFieldPad;
import org.freedom.componentes.ListaCampos;

/**
 * Parâmetros da coleta de leite de cada mês (CPPARAMCOLETA: preço do litro em cada quinzena e %
 * do Funrural) e o fechamento do mês, que valoriza a coleta de cada produtor (CPFECHACOLETASP).
 */
public class EParamColeta extends EDados {

	private static final long serialVersionUID = 1L;

	private JTextFieldPad txtAno = new JTextFieldPad( 4, 4, 0 );

	private JTextFieldPad txtMes = new JTextFieldPad( 4, 2, 0 );

	/**
	 * Prices keep four decimal places and the Funrural percentage two.
	 */
	private JTextFieldPad txtPrecoPrimQuin = new JTextFieldPad( 8, 15, 4 );

	private JTextFieldPad txtPrecoSeguQuin = new JTextFieldPad( 8, 15, 4 );

	private JTextFieldPad txtPercFunRural = new JTextFieldPad( 8, 6, 2 );

	private JTextFieldPad txtFechada = new JTextFieldPad( 0, 1, 0 );

	private JButton btFechar = new JButton( "Fechar mês", Icone.novo( "btExecuta.gif" ) );

	public EParamColeta() {

		super();
		setTitulo( "Parâmetros e Fechamento da Coleta de Leite" );
		setAtribos( 50, 50, 540, 170 );

		adicCampo( txtAno, 7, 20, 60, 20, "Ano", "Ano", (byte) 1, true );
		adicCampo( txtMes, 70, 20, 40, 20, "Mes", "Mês", (byte) 1, true );
		adicCampo( txtPrecoPrimQuin, 113, 20, 125, 20, "PrecoPrimQuin", "Preço 1ª quinz.", (byte) -3, true );
		adicCampo( txtPrecoSeguQuin, 241, 20, 125, 20, "PrecoSeguQuin", "Preço 2ª quinz.", (byte) -3, true );
		adicCampo( txtPercFunRural, 369, 20, 80, 20, "PercFunRural", "% Funrural", (byte) -3, true );
		adicCampo( txtFechada, 452, 20, 60, 20, "Fechada", "Fechado", (byte) -3, false );
		setListaCampos( false, "PARAMCOLETA", "CP" );
		txtFechada.setAtivo( false );

		adic( btFechar, 7, 50, 140, 30 );
		btFechar.addActionListener( this );

	}

	private void fechar() {

		// The month's parameters must exist in the database before the procedure runs for that
		// month.
		if ( lcCampos.getStatus() != ListaCampos.LCS_SELECT ) {
			Funcoes.mensagemInforma( this, "Informe e salve os parâmetros do mês antes de fechar!" );
			txtAno.requestFocus();
			return;
		}
		if ( "S".equals( txtFechada.getVlrString() ) ) {
			Funcoes.mensagemInforma( this, "A coleta de " + txtMes.getVlrString() + "/" + txtAno.getVlrString() + " já está fechada!" );
			return;
		}
		if ( Funcoes.mensagemConfirma( this, "Confirma o fechamento da coleta de " + txtMes.getVlrString() + "/" + txtAno.getVlrString()
				+ "?\nO mês não receberá mais coleta." ) != JOptionPane.YES_OPTION ) {
			return;
		}

		try {
			// The procedure receives the company, the branch of CPCOLETAPROD, the year and the
			// month.
			PreparedStatement ps = con.prepareStatement( "EXECUTE PROCEDURE CPFECHACOLETASP( ?, ?, ?, ? )" );
			ps.setInt( 1, Aplicativo.iCodEmp );
			ps.setInt( 2, ListaCampos.getMasterFilial( "CPCOLETAPROD" ) );
			ps.setInt( 3, txtAno.getVlrInteger() );
			ps.setInt( 4, txtMes.getVlrInteger() );
			ps.execute();
			ps.close();

			if ( !con.getAutoCommit() )
				con.commit();

			Funcoes.mensagemInforma( this, "Coleta do mês fechada!" );

		} catch ( SQLException err ) {
			// On failure no commit runs, and the row is still reloaded below.
			Funcoes.mensagemErro( this, "Erro ao fechar a coleta do mês!\n" + err.getMessage(), true, con, err );
		}

		// Reloading after both success and failure shows the current FECHADA value.
		lcCampos.carregaDados();

	}

	public void actionPerformed( ActionEvent evt ) {

		if ( evt.getSource() == btFechar )
			fechar();

		// The base class still gets every event, so its navigator buttons keep working.
		super.actionPerformed( evt );

	}
}
