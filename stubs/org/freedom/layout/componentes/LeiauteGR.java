// Stands in for the outside org.freedom component library (org.freedom.layout.componentes), written from its callers.
package org.freedom.layout.componentes;

import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.sql.Connection;
import java.util.Vector;

import javax.swing.JOptionPane;

/**
 * A graphic report layout loaded by name: a subclass draws its pages (Printable.print) from the
 * connection and the parameters its screen gives, read by position.
 */
public abstract class LeiauteGR implements java.awt.print.Printable {

	protected Connection con = null;

	protected Vector<Object> vParam = new Vector<Object>();

	public void setConexao( Connection con ) {

		this.con = con;
	}

	public void setParam( Vector<Object> vParam ) {

		this.vParam = vParam;
	}

	/** Prints the pages; bDialogo: let the user choose the printer first. */
	public void imprimir( boolean bDialogo ) {

		PrinterJob job = PrinterJob.getPrinterJob();
		job.setPrintable( this );
		try {
			if ( !bDialogo || job.printDialog() ) {
				job.print();
			}
		}
		catch ( PrinterException e ) {
			JOptionPane.showMessageDialog( null, "Erro ao imprimir!\n" + e.getMessage() );
		}
	}
}
