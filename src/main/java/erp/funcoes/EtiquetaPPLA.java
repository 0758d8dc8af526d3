package erp.funcoes;

/**
 * Comandos PPLA (linguagem das impressoras de etiqueta Argox) de uma etiqueta com textos.
 */
public class EtiquetaPPLA {

	private static final char STX = 2;

	private final StringBuilder campos = new StringBuilder();

	/**
	 * Texto na fonte interna 2, sem rotação nem ampliação; coluna e linha em pontos a partir do canto da etiqueta.
	 */
	public void appendString( int col, int lin, String texto ) {

		// Row comes before column, each zero-padded to 4 digits: lin 10, col 25 gives "00100025".
		campos.append( "1211000" ).append( String.format( "%04d%04d", lin, col ) ).append( texto ).append( '\r' );
	}

	/** Etiqueta completa: início da formatação, unidades em pontos, campos e impressão. */
	public String command() {

		// The fields go between the format start and the print command.
		return STX + "L\rD11\r" + campos + "E\r";
	}
}
