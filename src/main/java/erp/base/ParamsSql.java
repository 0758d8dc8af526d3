package erp.base;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Time;
import java.util.ArrayList;
import java.util.List;

/**
 * Coletor ordenado de valores para parâmetros '?' de um SQL com filtro opcional.
 *
 * O filtro é montado com cláusulas "=?" e os valores vão sendo anexados
 * na ordem em que os '?' aparecem. Dois usos:
 *
 * 1) Na consulta: um PreparedStatement, ligado com {@link #liga} (tipos
 * Integer/Date/Time; o resto como String).
 *
 * 2) No relatório: o SQL precisa ficar literal, então {@link #comValores}
 * substitui cada '?' *fora de aspas* pelo próprio valor, mantendo a ordem.
 * Inteiros vão sem aspas; os demais valores vão entre aspas simples, com as
 * aspas simples internas dobradas ('').
 */
public class ParamsSql {

	/**
	 * A ordem de inclusão deve ser a mesma dos '?' no SQL; liga e comValores seguem essa ordem.
	 */
	private final List<Object> valores = new ArrayList<>();

	public ParamsSql add( Object valor ) {
		valores.add( valor );
		return this;
	}

	public int tamanho() {
		return valores.size();
	}

	/** Liga os valores ao PreparedStatement a partir de 'indice'. Retorna o próximo índice livre. */
	public int liga( PreparedStatement ps, int indice ) throws SQLException {
		for ( Object v : valores ) {
			if ( v instanceof Integer ) {
				ps.setInt( indice++, (Integer) v );
			} else if ( v instanceof java.sql.Date ) {
				ps.setDate( indice++, (java.sql.Date) v );
			} else if ( v instanceof java.sql.Time ) {
				ps.setTime( indice++, (java.sql.Time) v );
			} else {
				// Outros tipos, inclusive null, viram texto por String.valueOf; null vira a
				// palavra "null", não NULL do SQL.
				ps.setString( indice++, String.valueOf( v ) );
			}
		}
		return indice;
	}

	/**
	 * Devolve o SQL da cláusula (com '?') com cada '?' fora de aspas substituído
	 * pelo valor literal, na mesma ordem dos valores adicionados.
	 */
	public String comValores( String sql ) {
		StringBuilder sb = new StringBuilder( sql.length() + 64 );
		boolean entreAspas = false;
		int k = 0;
		for ( int i = 0; i < sql.length(); i++ ) {
			char c = sql.charAt( i );
			// Cada aspa simples alterna o estado; uma aspa dobrada dentro de literal sai e volta,
			// e o '?' seguinte continua entre aspas.
			if ( c == '\'' ) {
				entreAspas = !entreAspas;
				sb.append( c );
			} else if ( c == '?' && !entreAspas ) {
				if ( k >= valores.size() ) {
					throw new IllegalStateException( "Ha mais \"?\" do que valores no filtro do relatorio." );
				}
				sb.append( literal( valores.get( k++ ) ) );
			} else {
				sb.append( c );
			}
		}
		// Sobra de valores também é erro; por exemplo, dois valores e um '?' lança exceção.
		if ( k != valores.size() ) {
			throw new IllegalStateException( "Ha mais valores do que \"?\" no filtro do relatorio." );
		}
		return sb.toString();
	}

	private static String literal( Object v ) {
		if ( v instanceof Integer ) {
			return v.toString();
		}
		// Exemplo: O'Neil vira 'O''Neil'. Datas e horas saem no formato de toString, entre aspas.
		return "'" + String.valueOf( v ).replace( "'", "''" ) + "'";
	}
}
