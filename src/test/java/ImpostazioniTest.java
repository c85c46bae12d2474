/*
 * Drives the settings area of the main window through Programma. It covers stylesheet updates from
 * a local HTTP server and through a proxy set in its pop-over, and the news feed with filter,
 * reload and link opening. It also covers the tutorial and information pop-overs, the terms-of-use
 * window and the reset from the context menu. Each test builds its own Programma and points the
 * local properties copy at local servers where needed. Tests wait for on-screen text instead of
 * fixed delays.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

import org.controlsfx.control.PopOver;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import entities.Feed;

class ImpostazioniTest {

	Programma programma;

	@AfterEach
	void chiudi () throws Exception {
		// Every test assigns programma first; hiding all windows stops one test's dialogs and
		// pop-overs from being found by the next.
		programma.chiudi ();
	}

	/** Scrive le chiavi nella copia locale di myinvoice.properties. */
	void proprieta ( String righe ) throws Exception {
		// Reading and writing as ISO-8859-1 keeps every existing byte unchanged, and the new lines
		// are appended after the existing text.
		File locale = new File ( programma.functions.getPathTmp () + "myinvoice.properties" );
		Files.write ( locale.toPath (), ( new String ( Files.readAllBytes ( locale.toPath () ), StandardCharsets.ISO_8859_1 )
				+ "\n" + righe + "\n" ).getBytes ( StandardCharsets.ISO_8859_1 ) );
	}

	void fire ( Node node ) throws Exception {
		// Fires the button on the JavaFX thread and waits until its handler returns; the node must
		// be a ButtonBase.
		Fx.fx ( () -> {
			( (javafx.scene.control.ButtonBase) node ).fire ();
			return null;
		} );
	}

	/**
	 * Builds a zip with a single entry in memory; the try-with-resources closes the stream, which
	 * finishes the archive before its bytes are taken.
	 */
	static byte[] zip ( String nome, byte[] dati ) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream ();
		try ( ZipOutputStream zip = new ZipOutputStream ( out ) ) {
			zip.putNextEntry ( new ZipEntry ( nome ) );
			zip.write ( dati );
		}
		return out.toByteArray ();
	}

	@Test
	void aggiornamentoDeiFogliDiStileDalServerEProxy () throws Exception {
		programma = new Programma ( null );
		File server = Dati.cartella ( "fogli" );
		String myinvoice = new String ( Files.readAllBytes ( new File ( "src/main/resources/res/fatturapa_myinvoice.xsl" ).toPath () ), StandardCharsets.UTF_8 );
		// The server copy differs from the bundled file in one colour only, so an update is
		// detected and its content can be checked. The second file is an identical copy of the
		// bundled fatturapa_v1.2.xsl, so it is reported as already up to date.
		Dati.scrivi ( server, "myinvoice_srv.zip", zip ( "myinvoice_srv.xsl", myinvoice.replace ( "#0C84BA", "#123456" ).getBytes ( StandardCharsets.UTF_8 ) ) );
		Files.copy ( new File ( "src/main/resources/res/fatturapa_v1.2.xsl" ).toPath (), new File ( server, "ministeriale_srv.xsl" ).toPath () );
		HttpServer http = Dati.server ( server );
		proprieta ( "url_xsl_myinvoice=" + Dati.indirizzo ( http ) + "/myinvoice_srv.zip\nurl_xsl_ministeriale=" + Dati.indirizzo ( http ) + "/ministeriale_srv.xsl" );
		programma.premi ( "btnSettings" );
		assertNotNull ( Fx.fx ( programma.<Button> campo ( "btnStyleSheetsDownload" )::getScene ), "il bottone di aggiornamento e' mostrato" );
		programma.premi ( "btnStyleSheetsDownload" );
		Programma.aspettaTesto ( "Il foglio di stile MyInvoice è stato aggiornato dal server." );
		Programma.aspettaTesto ( "Il foglio di stile ministeriale è già aggiornato." );
		assertTrue ( new String ( Files.readAllBytes ( new File ( programma.functions.getPathTmp () + "fatturapa_myinvoice.xsl" ).toPath () ),
				StandardCharsets.UTF_8 ).contains ( "#123456" ) );
		// A second download finds the local copy equal to the server's and reports that no update
		// is needed.
		programma.premi ( "btnStyleSheetsDownload" );
		Programma.aspettaTesto ( "Il foglio di stile MyInvoice è già aggiornato." );

		// proxy: annullare non cambia nulla, confermare fa passare i download dal proxy
		List<String> richieste = new ArrayList<> ();
		HttpServer proxy = HttpServer.create ( new InetSocketAddress ( "127.0.0.1", 0 ), 0 );
		proxy.createContext ( "/", scambio -> {
			richieste.add ( scambio.getRequestURI ().toString () );
			// Serves files from the same folder as the HTTP server by resolving the request path
			// against it, and records the full URI it received.
			byte[] dati = Files.readAllBytes ( new File ( server, scambio.getRequestURI ().getPath () ).toPath () );
			scambio.sendResponseHeaders ( 200, dati.length );
			try ( OutputStream out = scambio.getResponseBody () ) {
				out.write ( dati );
			}
		} );
		proxy.start ();
		try {
			// Annulla must leave the proxy disabled even though the fields are filled in, and
			// Conferma must enable it. The first two fields with the proxy style class are the
			// address and the port.
			for ( String bottone : new String[] { "Annulla", "Conferma" } ) {
				programma.premi ( "btnStyleSheetsConfig" );
				Node finestra = Fx.fx ( programma.<PopOver> campo ( "popOverConfigProxy" )::getContentNode );
				Fx.fx ( () -> {
					( (CheckBox) finestra.lookup ( ".check-box" ) ).setSelected ( true );
					List<Node> campi = new ArrayList<> ( finestra.lookupAll ( ".text-field-proxy" ) );
					( (TextField) campi.get ( 0 ) ).setText ( "127.0.0.1" );
					( (TextField) campi.get ( 1 ) ).setText ( String.valueOf ( proxy.getAddress ().getPort () ) );
					finestra.lookupAll ( ".buttonConferma" ).stream ().map ( b -> (Button) b )
							.filter ( b -> b.getText ().equals ( bottone ) ).findFirst ().get ().fire ();
					return null;
				} );
				// The pop-over closes asynchronously, so the proxy flag is checked only after it
				// is hidden.
				Programma.aspetta ( "la chiusura del proxy", () -> !programma.<PopOver> campo ( "popOverConfigProxy" ).isShowing () );
				assertEquals ( bottone.equals ( "Conferma" ), programma.functions.getProxyAbilitato () );
			}
			programma.premi ( "btnStyleSheetsDownload" );
			// One request per stylesheet is expected, and the first URI is absolute, which shows
			// it went through the proxy.
			Programma.aspetta ( "i download dal proxy", () -> richieste.size () == 2 );
			assertTrue ( richieste.get ( 0 ).startsWith ( "http://127.0.0.1:" ) && richieste.get ( 0 ).endsWith ( "/myinvoice_srv.zip" ) );
		} finally {
			// Turning the proxy off before stopping it makes the last download below try the
			// stopped server directly.
			programma.functions.setProxyAbilitato ( false );
			proxy.stop ( 0 );
		}

		http.stop ( 0 );
		programma.premi ( "btnStyleSheetsDownload" );
		Programma.aspettaTesto ( "Attenzione, non è possibile scaricare il foglio di stile MyInvoice dal server." );
	}

	@Test
	void notizieFiltroRicaricaELink () throws Exception {
		programma = new Programma ( null );
		File dir = Dati.cartella ( "notizie" );
		// An RSS 2.0 feed with two items, served from this folder; the two publication dates use
		// different time-zone notations.
		Dati.scrivi ( dir, "news", "<rss version=\"2.0\"><channel><title>N</title>"
				+ "<item><title>Nuove regole</title><link>http://127.0.0.1/nuove-regole</link><author>Redazione</author><pubDate>Tue, 01 Dec 2026 10:30:00 +0100</pubDate></item>"
				+ "<item><title>Scadenze di marzo</title><link>http://127.0.0.1/scadenze</link><author>Anna</author><pubDate>Wed, 02 Dec 2026 08:00:00 GMT</pubDate></item>"
				+ "</channel></rss>" );
		// Finds the reload button by its tooltip text among the nodes with the buttonCustom style
		// class.
		Node ricarica = Fx.fx ( () -> programma.stage.getScene ().getRoot ().lookupAll ( ".buttonCustom" ).stream ()
				.filter ( b -> ( (Button) b ).getTooltip () != null && ( (Button) b ).getTooltip ().getText ().equals ( "Ricarica..." ) ).findFirst ().get () );
		HttpServer http = Dati.server ( dir );
		try {
			proprieta ( "url_feed=" + Dati.indirizzo ( http ) + "/news" );
			fire ( ricarica );
			Programma.aspetta ( "le notizie", () -> programma.<ListView<Feed>> campo ( "listViewFeed" ).getItems ().size () == 2 );
			Programma.aspettaTesto ( "Scadenze di marzo" );
			Programma.aspettaTesto ( "(02/12/2026 " );
			Fx.fx ( () -> {
				// Only the second item's author contains these letters, in a different case, so
				// the filter matches the author and ignores case.
				programma.<TextField> campo ( "textFilterFeed" ).setText ( "anna" );
				return null;
			} );
			List<Feed> filtrate = programma.righe ( "listViewFeed" );
			assertEquals ( List.of ( "Scadenze di marzo" ), filtrate.stream ().map ( Feed::getTitle ).collect ( java.util.stream.Collectors.toList () ) );
			Fx.fx ( () -> {
				Node cella = programma.<ListView<?>> campo ( "listViewFeed" ).lookup ( ".list-cell" );
				// A synthesized primary double click, with click count 2, on the first cell, which
				// after filtering holds the one remaining item.
				Event.fireEvent ( cella, new MouseEvent ( MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 2,
						false, false, false, false, true, false, false, true, false, false, null ) );
				return null;
			} );
			// Programma.aperti reads the log that the test opener writes to the file named in
			// XDG_OPEN_LOG.
			Programma.aspetta ( "l'apertura del link", () -> Programma.aperti ().contains ( "http://127.0.0.1/scadenze" ) );
		} finally {
			http.stop ( 0 );
		}
		// With the server stopped, a reload must show the download failure text.
		fire ( ricarica );
		Programma.aspettaTesto ( "(Impossibile scaricare le notizie)" );
	}

	@Test
	void tutorialLegendaInformazioniEContatti () throws Exception {
		programma = new Programma ( CaricamentoTest.cartellaCompleta () );
		programma.premi ( "btnSettings" );
		programma.premi ( "btnTutorial" );
		// The year tabs stay disabled while the tutorial runs; closing it must enable them again
		// and hide its pop-over.
		assertTrue ( Fx.fx ( programma.<Node> campo ( "tabPaneYears" )::isDisable ) );
		Programma.aspettaTesto ( "Seleziona la cartella di lavoro contenente le fatture elettroniche da consultare" );
		Programma.aspettaTesto ( "Seleziona l'anno di interesse" );
		programma.premi ( "closeTutorial" );
		Programma.aspetta ( "la chiusura del tutorial", () -> !programma.<Node> campo ( "tabPaneYears" ).isDisable ()
				&& !programma.<PopOver> campo ( "popOverTabYears" ).isShowing () );

		programma.premi ( "btnGuide" );
		assertTrue ( Fx.fx ( programma.<PopOver> campo ( "popOverGuide" )::isShowing ) );
		Programma.aspettaTesto ( "La fattura proviene da una mail PEC" );

		programma.premi ( "btnAbout" );
		assertTrue ( Fx.fx ( programma.<PopOver> campo ( "popOverAbout" )::isShowing ) );
		Programma.aspettaTesto ( "MyInvoice 1.0" );
		// Fires the first hyperlink in the about pop-over; together with the contact button, it
		// must log the two mailto requests checked below.
		fire ( Fx.fx ( () -> programma.<PopOver> campo ( "popOverAbout" ).getContentNode ().lookup ( ".hyperlink" ) ) );
		programma.premi ( "btnContact" );
		Programma.aspetta ( "le mail", () -> Programma.aperti ().contains ( "mailto:info@vendor.example?subject=Richiesta%20informazioni" )
				&& Programma.aperti ().contains ( "mailto:info@invoice-desk.example" ) );
	}

	@Test
	void condizioniDUsoResetEMenuContestuale () throws Exception {
		programma = new Programma ( CaricamentoTest.cartellaCompleta () );
		// Approvo stores the accepted version and closes the window. Non approvo asks whether to
		// exit, and cancelling leaves an empty stored value, so the window is then closed by hand.
		for ( String bottone : new String[] { "Approvo", "Non approvo" } ) {
			programma.premi ( "btnSettings" );
			// The button is pressed without waiting because the terms window may block while
			// shown; the test then polls the WebView text until it contains the buttons.
			programma.premiDopo ( "btnCondizioniUso" );
			Programma.aspetta ( "le condizioni d'uso", () -> programma.<Stage> campo ( "popupCondizioniUso" ).isShowing ()
					&& String.valueOf ( ( (javafx.scene.web.WebView) programma.<Stage> campo ( "popupCondizioniUso" ).getScene ().getRoot ()
							.lookup ( ".web-view" ) ).getEngine ().executeScript ( "document.body.innerText" ) ).contains ( "Approvo" ) );
			Stage condizioni = programma.campo ( "popupCondizioniUso" );
			premiDopo ( condizioni, bottone );
			if ( bottone.equals ( "Approvo" ) ) {
				Programma.aspetta ( "la chiusura", () -> !condizioni.isShowing () );
				assertEquals ( "Versione1", Programma.SETTINGS.get ( "condizioniUso", null ) );
			} else {
				assertEquals ( "Si desidera uscire?", Programma.rispondi ( ButtonType.CANCEL ) );
				assertEquals ( "", Programma.SETTINGS.get ( "condizioniUso", null ) );
				Fx.fx ( () -> {
					condizioni.close ();
					return null;
				} );
			}
		}

		ContextMenu menu = programma.campo ( "contextMenuApp" );
		Fx.fx ( () -> {
			// A secondary-button click on the invoice list must show the application's context
			// menu.
			Event.fireEvent ( programma.campo ( "listViewFatture" ), new MouseEvent ( MouseEvent.MOUSE_CLICKED, 0, 0, 100, 100,
					MouseButton.SECONDARY, 1, false, false, false, false, false, false, true, false, false, false, null ) );
			return null;
		} );
		assertTrue ( Fx.fx ( menu::isShowing ) );
		MenuItem reset = Fx.fx ( () -> menu.getItems ().stream ().filter ( m -> "Resetta impostazioni di default".equals ( m.getText () ) ).findFirst ().get () );
		// Fired later so this thread can answer the confirmation dialog that the reset opens;
		// rispondi presses OK and returns the dialog's header.
		javafx.application.Platform.runLater ( reset::fire );
		assertEquals ( "Si desidera eliminare i settings di default?", Programma.rispondi ( ButtonType.OK ) );
		assertEquals ( "", Programma.SETTINGS.get ( "directoryDefault", "" ) );
		assertEquals ( "", Programma.SETTINGS.get ( "styleSheetsDefaulPath", "" ) );
	}

	/** Preme, senza attendere, il bottone con quel testo nella finestra. */
	static void premiDopo ( Stage stage, String testo ) throws Exception {
		// Finds the button by its text among nodes with the buttonConferma style class; if none
		// matches, get throws NoSuchElementException.
		Button button = Fx.fx ( () -> stage.getScene ().getRoot ().lookupAll ( ".buttonConferma" ).stream ().map ( b -> (Button) b )
				.filter ( b -> b.getText ().equals ( testo ) ).findFirst ().get () );
		javafx.application.Platform.runLater ( button::fire );
	}
}
