/*
 * Tests Functions against real files and local HTTP servers: updating a stylesheet by comparing
 * files, downloading directly and through an authenticating proxy, turning invoices into cached
 * HTML pages, and keeping the marked list on disk across instances. The proxy test turns the proxy
 * flag off in finally so that later downloads go direct again.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import utility.Functions;

class FunctionsTest {

	static {
		Fx.avvia ();
	}

	final Functions functions = new Functions ();

	/**
	 * Reads the whole file as UTF-8, so that file contents can be compared as strings.
	 */
	static String leggi ( String file ) throws Exception {
		return new String ( Files.readAllBytes ( new File ( file ).toPath () ), StandardCharsets.UTF_8 );
	}

	@Test
	void aggiornamentoDelFoglioDiStile () throws Exception {
		File dir = Dati.cartella ( "aggiornamento" );
		String xsl = leggi ( "src/main/resources/res/fatturapa_v1.2.xsl" );
		Dati.scrivi ( dir, "lavoro.xsl", xsl );
		Dati.scrivi ( dir, "uguale.xsl", xsl );
		Dati.scrivi ( dir, "nuovo.xsl", xsl.replace ( "Fattura elettronica", "Fattura" ) );
		Dati.scrivi ( dir, "rotto.xsl", "<xsl:stylesheet" );
		String d = dir.getPath () + File.separator;
		// Equal content returns 0, and a different valid stylesheet returns a positive value and
		// replaces the work file. A malformed or missing candidate returns a negative value and
		// leaves the work file as the previous update left it.
		assertEquals ( 0, functions.VerificaAggiornamentoFoglioDiStile ( d, "uguale.xsl", "lavoro.xsl" ) );
		assertTrue ( functions.VerificaAggiornamentoFoglioDiStile ( d, "nuovo.xsl", "lavoro.xsl" ) > 0 );
		assertEquals ( leggi ( d + "nuovo.xsl" ), leggi ( d + "lavoro.xsl" ) );
		assertTrue ( functions.VerificaAggiornamentoFoglioDiStile ( d, "rotto.xsl", "lavoro.xsl" ) < 0 );
		assertTrue ( functions.VerificaAggiornamentoFoglioDiStile ( d, "manca.xsl", "lavoro.xsl" ) < 0 );
		assertEquals ( leggi ( d + "nuovo.xsl" ), leggi ( d + "lavoro.xsl" ) );
	}

	@Test
	void scaricamentoDirettoTramiteProxyEFallito () throws Exception {
		File sorgente = Dati.cartella ( "server" );
		Dati.scrivi ( sorgente, "foglio.xsl", "<x/>" );
		File destinazione = Dati.cartella ( "scaricati" );
		HttpServer server = Dati.server ( sorgente );
		List<String> richieste = new ArrayList<> ();
		// Port 0 lets the system choose a free port. This proxy answers every path with a fixed
		// body and records the requested URI together with its Proxy-Authorization header.
		HttpServer proxy = HttpServer.create ( new InetSocketAddress ( "127.0.0.1", 0 ), 0 );
		proxy.createContext ( "/", scambio -> {
			richieste.add ( scambio.getRequestURI () + " " + scambio.getRequestHeaders ().getFirst ( "Proxy-Authorization" ) );
			scambio.sendResponseHeaders ( 200, 6 );
			try ( OutputStream out = scambio.getResponseBody () ) {
				out.write ( "<via/>".getBytes () );
			}
		} );
		proxy.start ();
		try {
			assertTrue ( functions.downloadFile ( Dati.indirizzo ( server ) + "/foglio.xsl", destinazione.getPath () ) );
			assertEquals ( "<x/>", leggi ( destinazione + "/foglio.xsl" ) );
			// A missing file must return false and leave no partial file in the destination; a
			// null URL must also return false instead of throwing.
			assertFalse ( functions.downloadFile ( Dati.indirizzo ( server ) + "/manca.xsl", destinazione.getPath () ) );
			assertFalse ( new File ( destinazione, "manca.xsl" ).exists () );
			assertFalse ( functions.downloadFile ( null, destinazione.getPath () ) );

			functions.setProxyAbilitato ( true );
			functions.setProxyIndirizzoIP ( "127.0.0.1" );
			functions.setProxyPorta ( String.valueOf ( proxy.getAddress ().getPort () ) );
			functions.setProxyUsername ( "utente" );
			functions.setProxyPassword ( "segreta" );
			// With the proxy enabled, this host is reached only through the local proxy, which
			// receives the absolute URL as its URI. The recorded line checks both that URL and the
			// Basic credentials built from the username and password set above.
			assertTrue ( functions.downloadFile ( "http://fogli.example/proxy.xsl", destinazione.getPath () ) );
			assertEquals ( "<via/>", leggi ( destinazione + "/proxy.xsl" ) );
			assertEquals ( List.of ( "http://fogli.example/proxy.xsl Basic dXRlbnRlOnNlZ3JldGE=" ), richieste );
		} finally {
			functions.setProxyAbilitato ( false );
			server.stop ( 0 );
			proxy.stop ( 0 );
		}
	}

	@Test
	void ilFoglioDiStileApplicatoERiusato () throws Exception {
		File dir = Dati.cartella ( "stile" );
		File xml = Dati.scrivi ( dir, "f.xml", Dati.fattura ( "Alfa Srl", "01234567890", "Mario", "RSSMRA", Dati.corpo ( "TD01", "2021-03-05", "12" ) ) );
		File altra = Dati.scrivi ( new File ( dir, "altra" ), "f.xml", Dati.fattura ( "Beta Srl", "1", "Mario", "RSSMRA", Dati.corpo ( "TD01", "2021-03-05", "13" ) ) );
		// Without a configured stylesheet, the transform returns the input's absolute path.
		assertEquals ( xml.getAbsolutePath (), functions.applyStyleSheetsXml ( xml ) );

		functions.CopiaFileResInLocaleSeNecessario ( "fatturapa_v1.2.xsl", true );
		functions.setStyleSheetsFatt ( functions.getPathTmp () + "fatturapa_v1.2.xsl" );
		String html = functions.applyStyleSheetsXml ( xml );
		assertTrue ( html.startsWith ( functions.getPathTmp () ) && html.endsWith ( ".html" ) );
		String pagina = leggi ( html );
		assertTrue ( pagina.contains ( "Alfa Srl" ) && pagina.contains ( "Consulenza 12" ) && pagina.contains ( "122.00" ), pagina );
		assertTrue ( leggi ( functions.applyStyleSheetsXml ( altra ) ).contains ( "Beta Srl" ) );

		// Overwriting the cached page shows that a second call for the same XML returns the
		// existing HTML without transforming again; only deleteHtmlTmp forces a fresh page.
		Files.write ( new File ( html ).toPath (), "riusato".getBytes () );
		assertEquals ( html, functions.applyStyleSheetsXml ( xml ) );
		assertEquals ( "riusato", leggi ( html ) );
		functions.deleteHtmlTmp ( new File ( functions.getPathTmp () ) );
		assertTrue ( leggi ( functions.applyStyleSheetsXml ( xml ) ).contains ( "Alfa Srl" ) );

		File rotto = Dati.scrivi ( dir, "rotto.xml", "<a>" );
		// Malformed XML falls back to returning the input path instead of an HTML file.
		assertEquals ( rotto.getAbsolutePath (), functions.applyStyleSheetsXml ( rotto ) );
	}

	@Test
	void leContrassegnateSopravvivonoAUnNuovoFunctions () {
		List<String> lista = functions.CaricaListaContrassegnateDaDisco ();
		// A new Functions reading from disk proves the entry was saved; removing it afterwards
		// puts the file on disk back as it was before the test.
		lista.add ( "f.xml|1|1" );
		functions.SalvaListaContrassegnateSuDisco ( lista );
		assertTrue ( new Functions ().CaricaListaContrassegnateDaDisco ().contains ( "f.xml|1|1" ) );
		lista.remove ( "f.xml|1|1" );
		functions.SalvaListaContrassegnateSuDisco ( lista );
		assertFalse ( new Functions ().CaricaListaContrassegnateDaDisco ().contains ( "f.xml|1|1" ) );
	}
}
