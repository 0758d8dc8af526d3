// Stand-in for the TEF client (the card terminal's program) that erp.telas.TEFDial talks to through
// files: it answers each request written to <pasta>/req/IntPos.001 in <pasta>/resp/, approving every
// card sale. The real client and terminal can't be had.
package erp.tef;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

public class GerenciadorTEF {

	private GerenciadorTEF() {
	}

	/** Starts answering the requests of the folder pasta; stops when the thread is interrupted. */
	public static Thread inicia( String pasta ) {

		Thread th = new Thread( () -> {
			Path req = Path.of( pasta, "req", "IntPos.001" );
			Path resp = Path.of( pasta, "resp" );
			int nsu = 0;
			while ( !Thread.currentThread().isInterrupted() ) {
				try {
					if ( Files.exists( req ) ) {
						List<String> pedido = Files.readAllLines( req, StandardCharsets.ISO_8859_1 );
						Files.delete( req );
						String op = campo( pedido, "000-000" );
						String id = campo( pedido, "001-000" );
						Files.createDirectories( resp );
						responde( resp.resolve( "IntPos.Sts" ), List.of( "000-000 = " + op, "001-000 = " + id, "999-999 = 0" ) );
						if ( "CRT".equals( op ) ) {
							nsu++;
							List<String> r = new ArrayList<String>();
							r.add( "000-000 = CRT" );
							r.add( "001-000 = " + id );
							r.add( "002-000 = " + campo( pedido, "002-000" ) );
							r.add( "003-000 = " + campo( pedido, "003-000" ) );
							r.add( "009-000 = 0" );
							r.add( "010-000 = REDE TESTE" );
							r.add( "012-000 = " + nsu );
							r.add( "027-000 = " + id + nsu );
							r.add( "999-999 = 0" );
							responde( resp.resolve( "IntPos.001" ), r );
						}
					}
					Thread.sleep( 100 );
				}
				catch ( InterruptedException e ) {
					return;
				}
				catch ( IOException e ) {
					e.printStackTrace();
				}
			}
		} );
		th.setDaemon( true );
		th.start();
		return th;
	}

	private static String campo( List<String> linhas, String codigo ) {

		for ( String l : linhas ) {
			if ( l.startsWith( codigo ) ) {
				return l.substring( l.indexOf( '=' ) + 1 ).trim();
			}
		}
		return "";
	}

	private static void responde( Path arq, List<String> linhas ) throws IOException {

		Path tmp = arq.resolveSibling( arq.getFileName() + ".tmp" );
		Files.write( tmp, linhas, StandardCharsets.ISO_8859_1 );
		Files.move( tmp, arq, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE );
	}
}
