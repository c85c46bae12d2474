import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javafx.scene.Group;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import utility.Functions;

/** L'avvio del programma come lo fa l'utente: ViewSplash, poi la finestra principale. */
class AvvioTest {

	static boolean finestraPrincipale () {
		for ( Window window : Window.getWindows () ) {
			if ( window instanceof Stage && window.isShowing () && window.getScene ().getRoot () instanceof Group ) {
				return true;
			}
		}
		return false;
	}

	static void avvia () throws Exception {
		Fx.fx ( () -> {
			for ( Window window : new java.util.ArrayList<> ( Window.getWindows () ) ) {
				window.hide ();
			}
			ViewSplash splash = new ViewSplash ();
			splash.init ();
			splash.start ( new Stage () );
			return null;
		} );
		Programma.aspettaTesto ( "Avvio in corso" );
		Programma.aspetta ( "la finestra principale", AvvioTest::finestraPrincipale );
	}

	@Test
	void primoAvvioEAggiornamentoDelFoglioDiStileAllAvvio () throws Exception {
		Fx.avvia ();
		Programma.SETTINGS.clear ();
		Functions functions = Fx.fx ( Functions::new );
		File tmp = new File ( functions.getPathTmp () );
		FileUtils.cleanDirectory ( tmp );

		avvia ();
		for ( String nome : new String[] { "myinvoice.properties", "fatturapa_myinvoice.xsl", "fatturapa_v1.2.xsl" } ) {
			assertTrue ( new File ( tmp, nome ).exists (), nome );
		}
		assertEquals ( functions.getVersion (), functions.getVersioneInUso () );
		assertEquals ( tmp + File.separator + "fatturapa_myinvoice.xsl", Programma.SETTINGS.get ( "styleSheetsDefaulPath", "" ) );
		Programma.aspettaTesto ( "Seleziona la cartella di lavoro contenente le fatture elettroniche da consultare" );
		assertEquals ( "1", Programma.SETTINGS.get ( "tutorial", "" ) );

		File server = Dati.cartella ( "avvio" );
		String aggiornato = new String ( Files.readAllBytes ( new File ( tmp, "fatturapa_myinvoice.xsl" ).toPath () ), StandardCharsets.UTF_8 )
				.replace ( "#0C84BA", "#654321" );
		Dati.scrivi ( server, "myinvoice_srv.xsl", aggiornato );
		HttpServer http = Dati.server ( server );
		try {
			Files.write ( new File ( tmp, "myinvoice.properties" ).toPath (), ( new String ( Files.readAllBytes ( new File ( tmp, "myinvoice.properties" )
					.toPath () ), StandardCharsets.ISO_8859_1 ) + "\nurl_xsl_myinvoice=" + Dati.indirizzo ( http ) + "/myinvoice_srv.xsl\n" )
					.getBytes ( StandardCharsets.ISO_8859_1 ) );
			avvia ();
			assertEquals ( aggiornato, new String ( Files.readAllBytes ( new File ( tmp, "fatturapa_myinvoice.xsl" ).toPath () ), StandardCharsets.UTF_8 ) );
		} finally {
			http.stop ( 0 );
		}
	}
}
