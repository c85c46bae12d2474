/*
 * Reads Italian electronic invoices and an RSS feed with a namespace-aware DOM parser, matching
 * elements by local name so that any namespace prefix works. Invoice reading has two steps:
 * readBodyXML counts the bodies in a file, then read fills an Invoice for one body index, parsing
 * the file again on each call. The helpers figli (direct children) and trova (first descendant,
 * depth-first) accept a null parent, and testo turns a missing element into "", so absent optional
 * fields do not throw. readFeed uses the URL given to the constructor.
 */
package utility;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import entities.Attachments;
import entities.Feed;
import entities.Invoice;

/**
 * Legge le fatture elettroniche (schema ordinario e semplificato, con qualunque prefisso) e il
 * feed RSS delle notizie.
 */
public class ReadXML {

	/**
	 * Used only by readFeed, and null when the no-argument constructor was used.
	 */
	private String url;

	public ReadXML () {
	}

	public ReadXML ( String url ) {
		this.url = url;
	}

	private static Document parse ( InputStream in ) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance ();
		// Namespace awareness makes getLocalName return the name without its prefix, which nome
		// relies on.
		factory.setNamespaceAware ( true );
		return factory.newDocumentBuilder ().parse ( in );
	}

	private static Document parse ( String file ) throws Exception {
		try ( InputStream in = new FileInputStream ( file ) ) {
			return parse ( in );
		}
	}

	private static String nome ( Node node ) {
		// getLocalName is null for nodes built without namespace support, so the qualified name is
		// used then.
		return node.getLocalName () != null ? node.getLocalName () : node.getNodeName ();
	}

	private static List<Element> figli ( Element padre, String nome ) {
		List<Element> figli = new ArrayList<> ();
		// Scans direct element children only, in document order; a null parent yields an empty
		// list.
		for ( Node n = padre == null ? null : padre.getFirstChild (); n != null; n = n.getNextSibling () ) {
			if ( n.getNodeType () == Node.ELEMENT_NODE && nome.equals ( nome ( n ) ) ) {
				figli.add ( (Element) n );
			}
		}
		return figli;
	}

	// Primo discendente con quel nome locale, senza entrare nei dati del rappresentante fiscale
	private static Element trova ( Element padre, String nome ) {
		for ( Node n = padre == null ? null : padre.getFirstChild (); n != null; n = n.getNextSibling () ) {
			// Pre-order depth-first: each child is tested before its own descendants, and its
			// whole subtree before the next sibling, so the first match in document order wins.
			if ( n.getNodeType () != Node.ELEMENT_NODE || nome ( n ).equals ( "RappresentanteFiscale" ) ) {
				continue;
			}
			if ( nome.equals ( nome ( n ) ) ) {
				return (Element) n;
			}
			Element trovato = trova ( (Element) n, nome );
			if ( trovato != null ) {
				return trovato;
			}
		}
		return null;
	}

	private static String testo ( Element padre, String nome ) {
		Element e = trova ( padre, nome );
		// A missing element reads as "", and surrounding whitespace is removed.
		return e == null ? "" : e.getTextContent ().trim ();
	}

	private static boolean isFattura ( Element radice ) {
		return nome ( radice ).equals ( "FatturaElettronica" ) || nome ( radice ).equals ( "FatturaElettronicaSemplificata" );
	}

	/**
	 * Numero di corpi fattura contenuti nel file; 0 se l'XML non e' una fattura elettronica.
	 */
	public int readBodyXML ( String file ) throws Exception {
		Element radice = parse ( file ).getDocumentElement ();
		// Counts only bodies directly under the root, e.g. a batch file with two
		// FatturaElettronicaBody elements gives 2, while any other root gives 0.
		return isFattura ( radice ) ? figli ( radice, "FatturaElettronicaBody" ).size () : 0;
	}

	private static String partitaIva ( Element soggetto ) {
		// The VAT number is IdCodice inside IdFiscaleIVA; when it is absent, trova gives null,
		// testo gives "", and CodiceFiscale is used instead.
		String piva = testo ( trova ( soggetto, "IdFiscaleIVA" ), "IdCodice" );
		return piva.isEmpty () ? testo ( soggetto, "CodiceFiscale" ) : piva;
	}

	private static String denominazione ( Element soggetto ) {
		String denominazione = testo ( soggetto, "Denominazione" );
		// A person without Denominazione gets "Nome Cognome"; trim removes the space when one of
		// the two parts is missing.
		return denominazione.isEmpty () ? ( testo ( soggetto, "Nome" ) + " " + testo ( soggetto, "Cognome" ) ).trim ()
				: denominazione;
	}

	/**
	 * Valorizza la fattura con i dati della testata e del corpo i; null se non e' possibile.
	 */
	public Invoice read ( Invoice fattura, String file, int i ) {
		try {
			Element radice = parse ( file ).getDocumentElement ();
			List<Element> corpi = figli ( radice, "FatturaElettronicaBody" );
			// i is zero-based; an index past the last body, or a root that is not an invoice,
			// returns null.
			if ( !isFattura ( radice ) || i >= corpi.size () ) {
				return null;
			}
			// A missing header throws IndexOutOfBoundsException, which the catch below turns into
			// null.
			Element testata = figli ( radice, "FatturaElettronicaHeader" ).get ( 0 );
			Element cedente = trova ( testata, "CedentePrestatore" );
			Element cessionario = trova ( testata, "CessionarioCommittente" );

			fattura.setPivaCedentePrestatore ( partitaIva ( cedente ) );
			fattura.setCedentePrestatore ( denominazione ( cedente ) );
			fattura.setPivaCFCessionarioCommittente ( partitaIva ( cessionario ) );
			fattura.setCessionarioCommittente ( denominazione ( cessionario ) );
			fattura.setPECDestinatario ( testo ( trova ( testata, "DatiTrasmissione" ), "PECDestinatario" ) );

			Element corpo = corpi.get ( i );
			Element documento = trova ( trova ( corpo, "DatiGenerali" ), "DatiGeneraliDocumento" );
			fattura.setTipoDocumento ( testo ( documento, "TipoDocumento" ) );
			// Data must be yyyy-MM-dd; an empty or malformed date makes parse throw, and the whole
			// read returns null.
			fattura.setDataFattura ( new SimpleDateFormat ( "yyyy-MM-dd" ).parse ( testo ( documento, "Data" ) ) );
			fattura.setNumero ( testo ( documento, "Numero" ) );
			List<String> causali = new ArrayList<> ();
			// Several Causale elements are joined with single spaces.
			for ( Element causale : figli ( documento, "Causale" ) ) {
				causali.add ( causale.getTextContent ().trim () );
			}
			fattura.setCausale ( String.join ( " ", causali ) );
			// Stored one-based, so body 0 becomes lot 1.
			fattura.setNumeroLotto ( i + 1 );
			fattura.setPathXML ( file );

			List<Attachments> allegati = new ArrayList<> ();
			for ( Element allegato : figli ( corpo, "Allegati" ) ) {
				Attachments attachment = new Attachments ( testo ( allegato, "NomeAttachment" ),
						testo ( allegato, "FormatoAttachment" ), testo ( allegato, "Attachment" ).getBytes () );
				attachment.setAlgoritmoCompressione ( testo ( allegato, "AlgoritmoCompressione" ) );
				allegati.add ( attachment );
			}
			fattura.setAttachments ( allegati );

			fattura.setIsFatturaSemplificata ( nome ( radice ).equals ( "FatturaElettronicaSemplificata" ) );
			// True if an X509Certificate element appears anywhere outside RappresentanteFiscale
			// elements.
			fattura.setIsX509Certificate ( trova ( radice, "X509Certificate" ) != null );
			return fattura;
		} catch ( Exception e ) {
			// Any parse or data error yields null, the same result as an unsuitable file.
			return null;
		}
	}

	/**
	 * Legge le notizie del feed RSS all'indirizzo dato al costruttore.
	 */
	public List<Feed> readFeed () throws Exception {
		URLConnection connessione = new URL ( url ).openConnection ();
		connessione.setConnectTimeout ( 10000 );
		connessione.setReadTimeout ( 30000 );
		Document documento;
		try ( InputStream in = connessione.getInputStream () ) {
			documento = parse ( in );
		}
		List<Feed> feeds = new ArrayList<> ();
		// Items are taken from each channel directly under the root element, as in RSS 2.0.
		for ( Element canale : figli ( documento.getDocumentElement (), "channel" ) ) {
			for ( Element item : figli ( canale, "item" ) ) {
				String autore = testo ( item, "author" );
				if ( autore.isEmpty () ) {
					// Falls back to creator, matched by local name whatever its prefix.
					autore = testo ( item, "creator" );
				}
				Date data;
				try {
					// pubDate is parsed as RFC 1123; a missing or differently formatted date
					// becomes the epoch through new Date(0), so the feed still loads.
					data = Date.from ( ZonedDateTime.parse ( testo ( item, "pubDate" ), DateTimeFormatter.RFC_1123_DATE_TIME ).toInstant () );
				} catch ( Exception e ) {
					data = new Date ( 0 );
				}
				feeds.add ( new Feed ( testo ( item, "title" ), testo ( item, "link" ), autore, data ) );
			}
		}
		return feeds;
	}
}
