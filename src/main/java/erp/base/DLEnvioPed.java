/*
 * Asks whether an order was delivered or is on its way, with the date, who carried it and an
 * optional tracking code. The caller can prefill it with setValores and reads the answers back
 * through getSituacao, getData, getEnviadoPor and getRastreio. OK goes through only when a full
 * date is typed and, for a delivery, that date is not earlier than the stored shipping date. The
 * radio value E or V decides the text of the date label.
 */
package erp.base;

import erp.funcoes.Funcoes;
import erp.telas.EEDialogo;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.Date;
import java.util.Vector;

import org.freedom.acao.RadioGroupEvent;
import org.freedom.acao.RadioGroupListener;
import org.freedom.componentes.JLabelPad;
import org.freedom.componentes.JRadioGroup;
import org.freedom.componentes.JTextFieldPad;

public class DLEnvioPed extends EEDialogo implements RadioGroupListener {

	private static final long serialVersionUID = 1L;

	/**
	 * Holds "E" for delivered and "V" for shipped; it starts at "E".
	 */
	private JRadioGroup<String, String> rgSituacao = null;

	private final JLabelPad lbData = new JLabelPad( "Data da entrega" );

	private final JTextFieldPad txtData = new JTextFieldPad( 1, 10, 0 );

	private final JTextFieldPad txtEnviadoPor = new JTextFieldPad( 0, 60, 0 );

	private final JTextFieldPad txtRastreio = new JTextFieldPad( 0, 40, 0 );

	private final JLabelPad lbInfo = new JLabelPad( " " );

	/**
	 * Shipping date given to setValores; while it is null the delivery date has no lower limit.
	 */
	private Date dtEnvioGravada = null;

	/**
	 * <p>Dialogo de envio e entrega do pedido.</p>
	 * @param cOrig Componente de origem da janela.
	 * @param aoFechar Se o dialogo esta sendo usado ao fechar o pedido.
	 */
	public DLEnvioPed( final Component cOrig, final boolean aoFechar ) {
		super( cOrig );
		setTitulo( aoFechar ? "Pedido fechado: entrega ou envio" : "Envio e entrega do pedido" );
		setAtribos( 420, 290 );

		final Vector<String> vLabs = new Vector<String>();
		final Vector<String> vVals = new Vector<String>();
		vLabs.addElement( aoFechar ? "Entregue agora" : "Entregue" );
		vLabs.addElement( aoFechar ? "Enviar (a caminho)" : "Enviado (a caminho)" );
		vVals.addElement( "E" );
		vVals.addElement( "V" );
		rgSituacao = new JRadioGroup<String, String>( 1, 2, vLabs, vVals );
		rgSituacao.setVlrString( "E" );
		rgSituacao.addRadioGroupListener( this );
		txtData.setVlrDate( new Date() );

		adic( new JLabelPad( "Situação do pedido" ), 7, 0, 250, 20 );
		adic( rgSituacao, 7, 20, 385, 30 );
		adic( lbData, 7, 55, 150, 20 );
		adic( txtData, 7, 75, 100, 20 );
		adic( new JLabelPad( "Quem levou (motoboy, motorista ou transportadora)" ), 7, 100, 385, 20 );
		adic( txtEnviadoPor, 7, 120, 385, 20 );
		adic( new JLabelPad( "Código de rastreio (opcional)" ), 7, 145, 250, 20 );
		adic( txtRastreio, 7, 165, 250, 20 );
		adic( lbInfo, 7, 190, 385, 20 );
	}

	/**
	 * <p>Preenche o dialogo com os valores atuais do pedido.</p>
	 * @param status Situação atual (V=Enviado, E=Entregue).
	 * @param dtEnvio Data do envio.
	 * @param enviadoPor Quem levou o pedido.
	 * @param rastreio Código de rastreio.
	 */
	public void setValores( final String status, final Date dtEnvio, final String enviadoPor, final String rastreio ) {
		dtEnvioGravada = dtEnvio;
		txtEnviadoPor.setVlrString( enviadoPor == null ? "" : enviadoPor.trim() );
		txtRastreio.setVlrString( rastreio == null ? "" : rastreio.trim() );
		// An order already shipped is preset to delivered, the next step, and the info line shows
		// when it was sent ("-" if no date is known).
		if ( "V".equals( status ) ) {
			rgSituacao.setVlrString( "E" );
			lbInfo.setText( "Enviado em " + ( dtEnvio == null ? "-" : Funcoes.dateToStrDate( dtEnvio ) ) + ". Informe a data em que foi entregue ao cliente." );
		}
		else if ( "E".equals( status ) ) {
			lbInfo.setText( "Este pedido já consta como entregue. Gravar altera a data e os dados." );
		}
		// Keeps the date label in step with the radio value that setValores may have just changed.
		atualizaRotulo();
	}

	private void atualizaRotulo() {
		// "E" labels the field as the delivery date; any other value labels it as the shipping
		// date.
		lbData.setText( "E".equals( rgSituacao.getVlrString() ) ? "Data da entrega" : "Data do envio" );
	}

	public void valorAlterado( final RadioGroupEvent evt ) {
		atualizaRotulo();
	}

	/**
	 * <p>Retorna a situação escolhida.</p>
	 * @return "E" = Entregue; "V" = Enviado.
	 */
	public String getSituacao() {
		return rgSituacao.getVlrString();
	}

	public Date getData() {
		return txtData.getVlrDate();
	}

	public String getEnviadoPor() {
		// A null field value comes back as an empty string; otherwise the text is trimmed.
		return txtEnviadoPor.getVlrString() == null ? "" : txtEnviadoPor.getVlrString().trim();
	}

	public String getRastreio() {
		return txtRastreio.getVlrString() == null ? "" : txtRastreio.getVlrString().trim();
	}

	public void actionPerformed( final ActionEvent evt ) {
		if ( evt.getSource() == btOK ) {
			// Fewer than 10 characters is treated as no complete date; a partly typed date of 8
			// characters is rejected.
			if ( txtData.getVlrString().trim().length() < 10 ) {
				Funcoes.mensagemInforma( this, "Informe a data!" );
				return;
			}
			// Checked only for a delivery with a known shipping date; before is strict, so
			// delivery on the same day as shipping is accepted.
			if ( "E".equals( rgSituacao.getVlrString() ) && dtEnvioGravada != null && txtData.getVlrDate().before( dtEnvioGravada ) ) {
				Funcoes.mensagemInforma( this, "A data da entrega não pode ser anterior à data do envio (" + Funcoes.dateToStrDate( dtEnvioGravada ) + ")!" );
				return;
			}
		}
		// Other buttons, and an OK that passed the checks, go on to the parent's handling.
		super.actionPerformed( evt );
	}
}
