/*
 * Drives program start-up as a user would: the splash stage is started by hand, and the tests wait
 * until the main window shows. One test runs a first start into an emptied temporary folder, then
 * a second start that downloads an updated stylesheet from a local HTTP server. The other test
 * holds a download open and then returns a broken zip, and checks that the JavaFX thread stays
 * responsive and the main window still opens.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Group;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import utility.Functions;

/** L'avvio del programma come lo fa l'utente: ViewSplash, poi la finestra principale. */
class AvvioTest {

	/**
	 * The main window is told apart by its scene root being a Group, and it counts only while it
	 * is showing.
	 */
	static boolean finestraPrincipale () {
		for ( Window window : Window.getWindows () ) {
			if ( window instanceof Stage && window.isShowing () && window.getScene ().getRoot () instanceof Group ) {
				return true;
			}
		}
		return false;
	}

	static void avvia () throws Exception {
		apriSplash ();
		Programma.aspetta ( "la finestra principale", AvvioTest::finestraPrincipale );
	}

	static void apriSplash () throws Exception {
		Fx.fx ( () -> {
			// Hiding a window removes it from Window.getWindows, so the loop walks a copy; hiding
			// any earlier main window also means the later wait can only succeed on the new start.
			for ( Window window : new java.util.ArrayList<> ( Window.getWindows () ) ) {
				window.hide ();
			}
			ViewSplash splash = new ViewSplash ();
			// init and then start on a new Stage, the order in which the JavaFX application life
			// cycle calls them.
			splash.init ();
			splash.start ( new Stage () );
			return null;
		} );
		Programma.aspettaTesto ( "Avvio in corso" );
	}

	/** Aggiunge url_xsl_myinvoice alla copia di lavoro di myinvoice.properties. */
	static void urlXslMyInvoice ( File tmp, String url ) throws Exception {
		File properties = new File ( tmp, "myinvoice.properties" );
		// Reads and writes ISO-8859-1, the encoding of java.util.Properties files, and puts the
		// key on a line of its own at the end.
		Files.write ( properties.toPath (), ( new String ( Files.readAllBytes ( properties.toPath () ), StandardCharsets.ISO_8859_1 )
				+ "\nurl_xsl_myinvoice=" + url + "\n" ).getBytes ( StandardCharsets.ISO_8859_1 ) );
	}

	@Test
	void primoAvvioEAggiornamentoDelFoglioDiStileAllAvvio () throws Exception {
		Fx.avvia ();
		// Clearing the settings and emptying the temporary folder make this a first run, which
		// must copy the three files checked below.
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
		// Changing one colour makes the served stylesheet differ from the local copy, so equality
		// after the second start shows that the download replaced it.
		String aggiornato = new String ( Files.readAllBytes ( new File ( tmp, "fatturapa_myinvoice.xsl" ).toPath () ), StandardCharsets.UTF_8 )
				.replace ( "#0C84BA", "#654321" );
		Dati.scrivi ( server, "myinvoice_srv.xsl", aggiornato );
		HttpServer http = Dati.server ( server );
		try {
			urlXslMyInvoice ( tmp, Dati.indirizzo ( http ) + "/myinvoice_srv.xsl" );
			avvia ();
			assertEquals ( aggiornato, new String ( Files.readAllBytes ( new File ( tmp, "fatturapa_myinvoice.xsl" ).toPath () ), StandardCharsets.UTF_8 ) );
		} finally {
			http.stop ( 0 );
		}
	}

	/** Uno zip guasto dal server: il thread JavaFX resta libero durante il download e la finestra principale si apre. */
	@Test
	void unoZipGuastoDalServerNonFermaLAvvio () throws Exception {
		Fx.avvia ();
		Programma.SETTINGS.clear ();
		// Presetting tutorial, the properties copy and the version in use skips the first-run
		// steps, so start-up goes straight to the download.
		Programma.SETTINGS.put ( "tutorial", "1" );
		Functions functions = Fx.fx ( Functions::new );
		functions.CopiaFileResInLocaleSeNecessario ( "myinvoice.properties", true );
		functions.setVersioneInUso ( functions.getVersion () );
		// richiesta opens when the server receives the request; risposta holds the reply back, for
		// at most 60 s, until the test releases it.
		CountDownLatch richiesta = new CountDownLatch ( 1 ), risposta = new CountDownLatch ( 1 );
		HttpServer http = HttpServer.create ( new InetSocketAddress ( "127.0.0.1", 0 ), 0 );
		http.createContext ( "/", scambio -> {
			richiesta.countDown ();
			try {
				risposta.await ( 60, TimeUnit.SECONDS );
			} catch ( InterruptedException e ) {
				throw new java.io.IOException ( e );
			}
			byte[] dati = "non e' uno zip".getBytes ( StandardCharsets.UTF_8 );
			scambio.sendResponseHeaders ( 200, dati.length );
			scambio.getResponseBody ().write ( dati );
			scambio.close ();
		} );
		http.start ();
		try {
			urlXslMyInvoice ( new File ( functions.getPathTmp () ), Dati.indirizzo ( http ) + "/guasto_srv.zip" );
			apriSplash ();
			assertTrue ( richiesta.await ( 30, TimeUnit.SECONDS ), "il download e' partito" );
			CompletableFuture<Boolean> libero = new CompletableFuture<> ();
			Platform.runLater ( () -> libero.complete ( true ) );
			// A task posted to the JavaFX thread must run within 5 s while the reply is still held
			// back; if it does not, the future completes with false.
			boolean rispondeva = libero.completeOnTimeout ( false, 5, TimeUnit.SECONDS ).get ();
			// Released before the assertion so the server thread is not left waiting if the
			// assertion fails; the second countDown in finally has no further effect.
			risposta.countDown ();
			assertTrue ( rispondeva, "il thread JavaFX risponde durante il download" );
			Programma.aspetta ( "la finestra principale", AvvioTest::finestraPrincipale );
		} finally {
			risposta.countDown ();
			http.stop ( 0 );
		}
	}
}
