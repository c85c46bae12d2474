/*
 * Reads invoice XML files and an RSS feed through ReadXML and checks the extracted values.
 * readBodyXML counts the bodies in a file, and read fills a blank Invoice from the header plus the
 * body at a zero-based index. readFeed downloads a feed from an address. Fixture files are written
 * to disk first. The feed is served by a local HttpServer that must be stopped in a finally block
 * so the port is released even when an assertion fails.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import entities.Feed;
import entities.Invoice;
import utility.ReadXML;

class ReadXMLTest {

	/**
	 * Returns an Invoice with empty strings, the current date, zero, both flags false and an empty
	 * attachment list, so every value asserted later must come from read.
	 */
	static Invoice nuova () {
		return new Invoice ( "", "", "", "", "", new Date (), "", "", "", 0, false, false, "", "", new ArrayList<> () );
	}

	@Test
	void unLottoDiDueFatture () throws Exception {
		File lotto = Dati.scrivi ( Dati.cartella ( "lotto" ), "lotto.xml", Dati.fattura ( "Alfa Srl", "01234567890", "Mario", "RSSMRA80A01H501U",
				Dati.corpo ( "TD01", "2021-03-05", "A/1", "doc.pdf", "JVBERi0=" ), Dati.corpo ( "TD04", "2022-11-30", "A/2" ) ) );
		ReadXML reader = new ReadXML ();
		// A batch with two bodies yields 2. The same index range, 0 and 1, is then passed to read.
		assertEquals ( 2, reader.readBodyXML ( lotto.getPath () ) );
		Invoice prima = reader.read ( nuova (), lotto.getPath (), 0 );
		Invoice seconda = reader.read ( nuova (), lotto.getPath (), 1 );
		// The seller and buyer fields come from the shared header, so they are checked on the
		// first body only.
		assertEquals ( "01234567890", prima.getPivaCedentePrestatore () );
		assertEquals ( "Alfa Srl", prima.getCedentePrestatore () );
		assertEquals ( "RSSMRA80A01H501U", prima.getPivaCFCessionarioCommittente () );
		assertEquals ( "Mario Bianchi", prima.getCessionarioCommittente () );
		assertEquals ( "fatture@pec.example", prima.getPECDestinatario () );
		// The bare document code from the XML comes back with a description appended after a
		// space.
		assertEquals ( "TD01 fattura", prima.getTipoDocumento () );
		// The body's ISO date is compared through the dd/MM/yyyy format, so only the day, month
		// and year matter, not the time part of the Date.
		assertEquals ( "05/03/2021", new SimpleDateFormat ( "dd/MM/yyyy" ).format ( prima.getDataFattura () ) );
		assertEquals ( "A/1", prima.getNumero () );
		assertEquals ( "Servizi di marzo", prima.getCausale () );
		assertEquals ( 1, prima.getAttachments ().size () );
		assertEquals ( "doc.pdf", prima.getAttachments ().get ( 0 ).getNome () );
		// The bytes are compared as text with the exact string handed to the fixture, so the
		// stored attachment holds that text undecoded.
		assertEquals ( "JVBERi0=", new String ( prima.getAttachments ().get ( 0 ).getAttachment () ) );
		assertEquals ( "TD04 nota di credito", seconda.getTipoDocumento () );
		assertEquals ( "A/2", seconda.getNumero () );
		// The batch number on an invoice equals the body count of its file, here 2, not the index
		// that was read.
		assertEquals ( 2, seconda.getNumeroLotto () );
		assertTrue ( seconda.getAttachments ().isEmpty () );
		// A standard-schema file without a signature certificate leaves both flags false.
		assertFalse ( seconda.getIsFatturaSemplificata () || seconda.getIsX509Certificate () );
	}

	@Test
	void schemaSemplificatoFirmaXmlENotifica () throws Exception {
		File dir = Dati.cartella ( "semplificata" );
		// The simplified schema places the buyer's code under IdentificativiFiscali and the
		// buyer's name under AltriDatiIdentificativi. It also carries a ds:X509Certificate
		// element, and both of these set the flags checked below.
		File semplificata = Dati.scrivi ( dir, "s.xml", "<ns2:FatturaElettronicaSemplificata xmlns:ns2=\"urn:x\" xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\">"
				+ "<FatturaElettronicaHeader><CedentePrestatore><IdFiscaleIVA><IdCodice>09876543210</IdCodice></IdFiscaleIVA>"
				+ "<Denominazione>Beta Snc</Denominazione></CedentePrestatore><CessionarioCommittente><IdentificativiFiscali>"
				+ "<CodiceFiscale>VRDLGU</CodiceFiscale></IdentificativiFiscali><AltriDatiIdentificativi><Denominazione>Gamma</Denominazione>"
				+ "</AltriDatiIdentificativi></CessionarioCommittente></FatturaElettronicaHeader><FatturaElettronicaBody><DatiGenerali>"
				+ "<DatiGeneraliDocumento><TipoDocumento>TD07</TipoDocumento><Data>2020-01-02</Data><Numero>9</Numero></DatiGeneraliDocumento>"
				+ "</DatiGenerali></FatturaElettronicaBody><ds:Signature><ds:KeyInfo><ds:X509Data><ds:X509Certificate>AA==</ds:X509Certificate>"
				+ "</ds:X509Data></ds:KeyInfo></ds:Signature></ns2:FatturaElettronicaSemplificata>" );
		Invoice fattura = new ReadXML ().read ( nuova (), semplificata.getPath (), 0 );
		assertEquals ( "09876543210", fattura.getPivaCedentePrestatore () );
		assertEquals ( "Beta Snc", fattura.getCedentePrestatore () );
		assertEquals ( "VRDLGU", fattura.getPivaCFCessionarioCommittente () );
		assertEquals ( "Gamma", fattura.getCessionarioCommittente () );
		// The file has no recipient PEC element, so the field stays empty rather than null.
		assertEquals ( "", fattura.getPECDestinatario () );
		assertTrue ( fattura.getIsFatturaSemplificata () && fattura.getIsX509Certificate () );

		File notifica = Dati.scrivi ( dir, "IT01_RC_001.xml", "<ns3:RicevutaConsegna xmlns:ns3=\"urn:y\"><IdentificativoSdI>1</IdentificativoSdI></ns3:RicevutaConsegna>" );
		// A delivery receipt has no invoice body and counts as 0. An unclosed element makes
		// parsing throw.
		assertEquals ( 0, new ReadXML ().readBodyXML ( notifica.getPath () ) );
		assertThrows ( Exception.class, () -> new ReadXML ().readBodyXML ( Dati.scrivi ( dir, "rotto.xml", "<a>" ).getPath () ) );
	}

	@Test
	void ilFeedDaUnServerEUnIndirizzoCheNonRisponde () throws Exception {
		File dir = Dati.cartella ( "feed" );
		// Written without an extension because the server maps the request path /news straight to
		// this file.
		Dati.scrivi ( dir, "news", "<rss version=\"2.0\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><channel><title>N</title>"
				+ "<item><title>Nuove regole</title><link>http://127.0.0.1/1</link><author>Redazione</author><pubDate>Tue, 01 Dec 2026 10:30:00 +0100</pubDate></item>"
				+ "<item><title>Scadenze</title><link>http://127.0.0.1/2</link><dc:creator>Anna</dc:creator><pubDate>Wed, 02 Dec 2026 08:00:00 GMT</pubDate></item>"
				+ "<item><title>Senza autore</title><link>http://127.0.0.1/3</link></item></channel></rss>" );
		HttpServer server = Dati.server ( dir );
		try {
			List<Feed> feeds = new ReadXML ( Dati.indirizzo ( server ) + "/news" ).readFeed ();
			assertEquals ( 3, feeds.size () );
			assertEquals ( "Nuove regole", feeds.get ( 0 ).getTitle () );
			// The author is taken from author or dc:creator, and is empty when both are missing.
			assertEquals ( "Redazione", feeds.get ( 0 ).getAuthor () );
			// The parsed pubDate must equal this exact instant, so the zone offset in the feed
			// text has to be applied.
			assertEquals ( new Date ( 1796117400000L ), feeds.get ( 0 ).getPubDate () );
			assertEquals ( "Anna", feeds.get ( 1 ).getAuthor () );
			assertEquals ( "", feeds.get ( 2 ).getAuthor () );
			// An item without pubDate still gets a non-null date.
			assertNotNull ( feeds.get ( 2 ).getPubDate () );
			// A path with no file behind it on the server must raise an exception, not return an
			// empty list.
			assertThrows ( Exception.class, () -> new ReadXML ( Dati.indirizzo ( server ) + "/manca" ).readFeed () );
		} finally {
			server.stop ( 0 );
		}
	}
}
