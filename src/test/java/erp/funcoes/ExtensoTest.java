package erp.funcoes;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The amount in words that EEmitBoletos prints on the slip, on the amounts where the Portuguese rules turn. */
class ExtensoTest {

	@Test
	void escreveOsValoresNasViradasDaLingua() {

		// The cases sit on the turns: cem against cento, "mil e", "milhão de" against "milhão e".
		String[][] casos = { { "0", "zero reais" }, { "0.01", "um centavo" }, { "0.3", "trinta centavos" }, { "1", "um real" },
				{ "1.01", "um real e um centavo" }, { "21", "vinte e um reais" }, { "100", "cem reais" }, { "101", "cento e um reais" },
				{ "1000", "mil reais" }, { "1001", "mil e um reais" }, { "1100", "mil e cem reais" }, { "1101", "mil cento e um reais" },
				{ "1999.99", "mil novecentos e noventa e nove reais e noventa e nove centavos" }, { "100000", "cem mil reais" },
				{ "1000000", "um milhão de reais" }, { "1000000.5", "um milhão de reais e cinquenta centavos" }, { "1000001", "um milhão e um reais" },
				{ "1100000", "um milhão e cem mil reais" }, { "2500000", "dois milhões e quinhentos mil reais" }, { "2000000000", "dois bilhões de reais" },
				{ "1234567.89", "um milhão duzentos e trinta e quatro mil quinhentos e sessenta e sete reais e oitenta e nove centavos" },
				// amounts read from the database as double: rounded to the cent
				{ "0.995", "um real" }, { String.valueOf( 0.1 + 0.2 ), "trinta centavos" } };
		for ( String[] c : casos ) {
			// The unit names go in as arguments, singular and plural.
			assertEquals( c[ 1 ], Extenso.extenso( Double.parseDouble( c[ 0 ] ), "real", "reais", "centavo", "centavos" ), c[ 0 ] );
		}
	}
}
