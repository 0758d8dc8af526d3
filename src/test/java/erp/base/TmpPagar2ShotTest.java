package erp.base;

import erp.Gui;
import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;

class TmpPagar2ShotTest {
	@Test
	void shot() throws Exception {
		EPagamentoLote tela = Gui.abre( EPagamentoLote.class, "Financeiro", "Pagamentos em lote" );
		Gui.executa( () -> {
			BufferedImage img = new BufferedImage( tela.getWidth(), tela.getHeight(), BufferedImage.TYPE_INT_RGB );
			tela.paint( img.getGraphics() );
			try { ImageIO.write( img, "png", new File( "/tmp/pagar2-shot.png" ) ); } catch ( Exception e ) { throw new RuntimeException( e ); }
		} );
		Gui.executa( tela::dispose );
	}
}
