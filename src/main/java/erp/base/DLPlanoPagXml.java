/*
 * Gathers the user's payment-plan choice for a purchase NF-e. The constructor lays out summary
 * labels, a table over the XML duplicates and the plan choices, and loads the existing purchase
 * plans into a combo. Closing the dialog through ok, cancel or the separate btUsar button sets
 * acao, and the caller reads acao, codPlano and the trimmed name afterwards. The planos list and
 * the combo are filled in the same order, so a combo index points straight at its plan row.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.funcoes.PlanoPagXml;
import erp.telas.EEDialogo;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

/**
 * Diálogo exibido quando não existe plano de pagamento de compra com as
 * parcelas das duplicatas do XML da NF-e.
 * 
 * <p>Mostra a tabela de duplicatas do XML (parcela, vencimento, dias,
 * valor no XML e valor pelo plano novo), junto de duas ações: cadastrar um
 * plano novo com o nome informado, ou usar um dos planos de compra já
 * cadastrados.</p>
 * 
 * <p>O diálogo apenas registra a escolha; o resultado fica disponível via
 * {@link #getNome()}, {@link #getCodPlano()} e {@link #getAcao()}.</p>
 */
public class DLPlanoPagXml extends EEDialogo {

	private static final long serialVersionUID = 1L;

	private final PlanoPagXml.Decisao d;
	private final JTextField txtNome = new JTextField( 40 );
	private final JComboBox<String> cbPlanos = new JComboBox<>();
	private final JButton btUsar = new JButton( "Usar o plano escolhido" );
	private final List<String[]> planos = new ArrayList<>();
	/**
	 * Currency and date formats are shared by the header labels and the table model.
	 */
	private final NumberFormat moeda = NumberFormat.getCurrencyInstance( new Locale( "pt", "BR" ) );
	private final SimpleDateFormat sdf = new SimpleDateFormat( "dd/MM/yyyy" );

	private int acao = 0;		// 0 = manter o padrão; 1 = usar plano existente; 2 = cadastrar plano novo
	private int codPlano = 0;	// código do plano escolhido quando acao = 1

	public DLPlanoPagXml( final Component cOrig, final Connection con, final PlanoPagXml.Decisao d ) {
		super( cOrig );
		this.d = d;

		setTitulo( "Plano de pagamento da NF-e " + d.nNF );
		setAtribos( 760, 470 );

		JLabel lb1 = new JLabel( "Não existe plano de pagamento de compra com estas parcelas do XML." );
		lb1.setFont( new Font( "Arial", Font.BOLD, 13 ) );
		// The supplier is appended only when its name is not empty.
		JLabel lb2 = new JLabel( "NF-e " + d.nNF + ( d.fornecedor.length() > 0 ? " - " + d.fornecedor : "" ) );
		JLabel lb3 = new JLabel( "Os vencimentos do contas a pagar partem da data de "
				+ ( d.baseEmissao ? "emissão" : "entrada" ) + " da compra: " + sdf.format( d.dtBase ) + "." );
		JPanel pnTopo = new JPanel( new GridLayout( 3, 1, 0, 2 ) );
		pnTopo.add( lb1 );
		pnTopo.add( lb2 );
		pnTopo.add( lb3 );

		BigDecimal soma = BigDecimal.ZERO;
		for ( PlanoPagXml.Dup p : d.dups )
			soma = soma.add( p.valor );
		String sTot = "  Total das duplicatas: " + moeda.format( soma )
				+ "     Valor da compra: " + moeda.format( d.vlrCompra );
		// Warns only when the purchase value is positive and the gap exceeds one cent: a total of
		// 100.00 against 100.01 shows nothing, but against 100.02 it shows the warning.
		if ( d.vlrCompra.signum() > 0 && soma.subtract( d.vlrCompra ).abs().compareTo( new BigDecimal( "0.01" ) ) > 0 )
			sTot += "   (a soma das duplicatas difere do valor da nota)";
		JLabel lbTot = new JLabel( sTot );
		lbTot.setFont( new Font( "Arial", Font.BOLD, 12 ) );

		JTable tab = new JTable( new ModeloDup() );
		tab.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
		tab.setRowHeight( 22 );
		// Widths follow the five table columns in order.
		int[] larg = { 60, 110, 70, 140, 160 };
		for ( int i = 0; i < larg.length; i++ )
			tab.getColumnModel().getColumn( i ).setPreferredWidth( larg[ i ] );
		JPanel pnTab = new JPanel( new BorderLayout() );
		pnTab.add( new JScrollPane( tab ), BorderLayout.CENTER );
		pnTab.add( lbTot, BorderLayout.SOUTH );

		JPanel pnNome = new JPanel( new FlowLayout( FlowLayout.LEFT, 6, 2 ) );
		pnNome.add( new JLabel( "Para cadastrar, nome do novo plano:" ) );
		txtNome.setText( d.nome );
		pnNome.add( txtNome );
		JPanel pnOutro = new JPanel( new FlowLayout( FlowLayout.LEFT, 6, 2 ) );
		pnOutro.add( new JLabel( "Ou, se já tem o plano, escolha:" ) );
		cbPlanos.setPreferredSize( new Dimension( 330, 24 ) );
		pnOutro.add( cbPlanos );
		pnOutro.add( btUsar );
		JPanel pnSul = new JPanel( new GridLayout( 2, 1, 0, 2 ) );
		pnSul.add( pnNome );
		pnSul.add( pnOutro );

		c.add( pnTopo, BorderLayout.NORTH );
		c.add( pnTab, BorderLayout.CENTER );
		JPanel pnBaixo = new JPanel( new BorderLayout() );
		pnBaixo.add( pnSul, BorderLayout.CENTER );
		pnBaixo.add( pnBordRodape, BorderLayout.SOUTH );
		c.add( pnBaixo, BorderLayout.SOUTH );

		btOK.setText( "Criar o plano e usar" );
		btOK.setPreferredSize( new Dimension( 170, 30 ) );
		btCancel.setText( "Manter o padrão" );
		btCancel.setPreferredSize( new Dimension( 170, 30 ) );

		btUsar.addActionListener( this );

		// If loading fails the error is printed and planos stays empty, which leaves the combo
		// empty and disables btUsar below.
		try {
			planos.addAll( PlanoPagXml.planosCompra( con ) );
		} catch ( SQLException err ) {
			err.printStackTrace();
		}
		// Each entry reads code, name and parcel count from the plan row, so {"5", "X", "3"} shows
		// as "5 - X (3 parc.)".
		for ( String[] p : planos )
			cbPlanos.addItem( p[ 0 ] + " - " + p[ 1 ] + " (" + p[ 2 ] + " parc.)" );
		btUsar.setEnabled( !planos.isEmpty() );
	}

	public int getAcao() {

		return acao;
	}

	public String getNome() {

		return txtNome.getText().trim();
	}

	public int getCodPlano() {

		return codPlano;
	}

	@Override
	public void ok() {

		// A blank or spaces-only name keeps the dialog open and returns focus to the field,
		// leaving acao unchanged.
		if ( txtNome.getText().trim().length() == 0 ) {
			Funcoes.mensagemInforma( this, "Informe o nome do novo plano de pagamento!" );
			txtNome.requestFocus();
			return;
		}
		acao = 2;
		super.ok();
	}

	@Override
	public void cancel() {

		// Reset to 0 so that cancelling always means keeping the default.
		acao = 0;
		super.cancel();
	}

	@Override
	public void actionPerformed( final ActionEvent evt ) {

		// Choosing an existing plan closes the dialog directly by setting OK and hiding it,
		// without going through ok(), so the name check does not apply and acao stays 1.
		if ( evt.getSource() == btUsar ) {
			int i = cbPlanos.getSelectedIndex();
			// An index of -1, meaning no selection, leaves the dialog open.
			if ( i >= 0 ) {
				// The code is parsed from the first column of the plan row at the same index as
				// the combo entry.
				codPlano = Integer.parseInt( planos.get( i )[ 0 ] );
				acao = 1;
				OK = true;
				setVisible( false );
			}
		}
		else {
			// Every other source goes to the superclass handler.
			super.actionPerformed( evt );
		}
	}

	/**
	 * Reads rows directly from d.dups, so the table always reflects that list; the first column
	 * numbers rows from 1 instead of reading a field.
	 */
	private class ModeloDup extends AbstractTableModel {

		private static final long serialVersionUID = 1L;
		private final String[] cols = { "Parc.", "Vencimento", "Dias", "Valor no XML", "Valor pelo plano novo" };

		public int getRowCount() {

			return d.dups.size();
		}

		public int getColumnCount() {

			return cols.length;
		}

		public String getColumnName( final int col ) {

			return cols[ col ];
		}

		public Object getValueAt( final int row, final int col ) {

			PlanoPagXml.Dup p = d.dups.get( row );
			switch ( col ) {
				case 0:
					return row + 1;
				case 1:
					return sdf.format( p.venc );
				case 2:
					return p.dias;
				case 3:
					return moeda.format( p.valor );
				default:
					// Any column past 3 shows the value computed for the new plan.
					return moeda.format( p.valorPlano );
			}
		}
	}
}
