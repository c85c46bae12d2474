/*
 * Collects services shared by the user interface: user settings kept in java.util.prefs under the
 * "settings" node, configuration keys read from a properties file, a temporary work folder and a
 * persistent data folder in the user's home, logging, XSL rendering of invoices, HTTP downloads
 * with an optional proxy, notifications, dialogs and printing. The preferences node and the data
 * folder are static, so every instance sees the same values. The chosen style sheet path belongs
 * to the instance and must be set with setStyleSheetsFatt before applyStyleSheetsXml can transform
 * anything. Many failures are written to the log and turned into a fallback return value instead
 * of an exception.
 */
package utility;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.prefs.Preferences;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.concurrent.Worker;
import javafx.print.PageOrientation;
import javafx.print.Paper;
import javafx.print.Printer;
import javafx.print.PrinterJob;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.web.WebEngine;
import javafx.util.Duration;

import org.controlsfx.control.Notifications;
import org.controlsfx.control.PopOver;

/**
 * Servizi condivisi dell'applicazione: impostazioni, cartella temporanea, log, fogli di stile,
 * download, notifiche, finestre di dialogo e stampa.
 */
public class Functions {

	/**
	 * Each Functions instance loads its own copy of the logo image from the classpath when it is
	 * constructed.
	 */
	public ImageView imageViewLogo = new ImageView ( new Image ( Functions.class.getResource ( "/res/loghi/logo.png" ).toString () ) );

	/**
	 * Static, so all instances read and write the same user preference node, and its values
	 * persist between runs.
	 */
	private static Preferences settings = Preferences.userRoot ().node ( "settings" );

	// Cartella dei dati del programma (log e fatture contrassegnate): l'uscita svuota solo la cartella temporanea
	private static final File dirDati = new File ( System.getProperty ( "user.home" ), ".myinvoice" );

	/**
	 * Path of the XSL file applied by applyStyleSheetsXml; it stays null until setStyleSheetsFatt
	 * is called, and while null the raw XML path is returned instead of HTML.
	 */
	private String styleSheetsFatt;

	public Functions () {
	}

	// Scrive una riga con data e ora nel file di log
	public void Logga ( String testo ) {
		// The folder is created on every call so the very first log line can be written; the
		// writer opens the file in append mode.
		dirDati.mkdirs ();
		try ( FileWriter log = new FileWriter ( new File ( dirDati, "myinvoice.log" ), StandardCharsets.UTF_8, true ) ) {
			// Each line starts with a local timestamp down to milliseconds, followed by a space
			// and the text.
			log.write ( new SimpleDateFormat ( "yyyy-MM-dd HH:mm:ss.SSS" ).format ( new Date () ) + " " + testo + System.lineSeparator () );
		} catch ( IOException e ) {
			// If the log cannot be written, the error goes only to standard error, so Logga never
			// passes an IOException on to its callers.
			e.printStackTrace ();
		}
	}

	// Cartella temporanea del programma, sempre terminata dal separatore
	public String getPathTmp () {
		// Lives under the JVM temporary directory and is created on demand; the trailing separator
		// lets callers append a file name directly.
		File tmp = new File ( System.getProperty ( "java.io.tmpdir" ), "MyInvoice" );
		tmp.mkdirs ();
		return tmp.getAbsolutePath () + File.separator;
	}

	private Properties getEmbeddedProperties () {
		Properties properties = new Properties ();
		// A missing resource or read error is caught and logged, leaving empty Properties, so
		// every lookup then returns null.
		try ( InputStream in = Functions.class.getResourceAsStream ( "/res/myinvoice.properties" ) ) {
			properties.load ( in );
		} catch ( Exception e ) {
			Logga ( "Impossibile leggere myinvoice.properties: " + e.getMessage () );
		}
		return properties;
	}

	// Legge la chiave dalla copia locale di myinvoice.properties, altrimenti da quella incorporata
	private String getProperty ( String chiave ) {
		// A copy in the temporary folder overrides the bundled file key by key: a key absent from
		// the copy still falls back to the bundled value.
		File locale = new File ( getPathTmp () + "myinvoice.properties" );
		if ( locale.exists () ) {
			Properties properties = new Properties ();
			try ( InputStream in = new FileInputStream ( locale ) ) {
				properties.load ( in );
				if ( properties.getProperty ( chiave ) != null ) {
					// Values are trimmed on both paths, so trailing spaces in the file do not
					// reach URLs, paths or booleans.
					return properties.getProperty ( chiave ).trim ();
				}
			} catch ( IOException e ) {
				Logga ( "Impossibile leggere " + locale + ": " + e.getMessage () );
			}
		}
		String valore = getEmbeddedProperties ().getProperty ( chiave );
		return valore == null ? null : valore.trim ();
	}

	private String getPropertyOrNull ( String chiave ) {
		String valore = getProperty ( chiave );
		// Turns both a missing key and an empty value into null, so callers need only one check.
		return valore == null || valore.isEmpty () ? null : valore;
	}

	public String getVersion () {
		// Reads only the bundled file, ignoring any local copy, and returns "" when the key is
		// absent.
		return getEmbeddedProperties ().getProperty ( "version", "" );
	}

	public String getVersioneInUso () {
		return settings.get ( "versioneInUso", "" );
	}

	public void setVersioneInUso ( String versione ) {
		settings.put ( "versioneInUso", versione );
	}

	/**
	 * Copies /res/<nome> from the classpath to the temporary folder. Without sovrascrivi an
	 * existing copy is kept, preserving local edits; a missing resource raises IOException instead
	 * of producing an empty file.
	 */
	public void CopiaFileResInLocaleSeNecessario ( String nome, boolean sovrascrivi ) throws IOException {
		File locale = new File ( getPathTmp () + nome );
		if ( locale.exists () && !sovrascrivi ) {
			return;
		}
		try ( InputStream in = Functions.class.getResourceAsStream ( "/res/" + nome ) ) {
			if ( in == null ) {
				throw new IOException ( "Risorsa res/" + nome + " inesistente" );
			}
			Files.copy ( in, locale.toPath (), StandardCopyOption.REPLACE_EXISTING );
		}
	}

	public String getSourceFolderFromSetup ( String predefinito ) {
		String valore = getPropertyOrNull ( "source_folder" );
		return valore == null ? predefinito : valore;
	}

	public boolean getEnableSettingsFromSetup ( boolean predefinito ) {
		String valore = getPropertyOrNull ( "enable_settings" );
		// Any text other than "true", ignoring case, reads as false: "yes" gives false rather than
		// the default.
		return valore == null ? predefinito : Boolean.parseBoolean ( valore );
	}

	public String getUrlXslMyInvoice () {
		return getPropertyOrNull ( "url_xsl_myinvoice" );
	}

	public String getUrlXslMinisteriale () {
		return getPropertyOrNull ( "url_xsl_ministeriale" );
	}

	public String getUrlFeed () {
		return getPropertyOrNull ( "url_feed" );
	}

	public String getXslMyInvoiceWork () {
		// Unlike the URL getters, these can return "" when the key is present but empty.
		return getProperty ( "xsl_myinvoice_work" );
	}

	public String getXslMinisterialeWork () {
		return getProperty ( "xsl_ministeriale_work" );
	}

	public String getXslInUso () {
		// Until the user chooses, the default is the MyInvoice working style sheet name taken from
		// the properties.
		return settings.get ( "xslInUso", getXslMyInvoiceWork () );
	}

	public void setXslInUso ( String xsl ) {
		settings.put ( "xslInUso", xsl );
	}

	public String getVisualizzazioneInUso () {
		return settings.get ( "visualizzazioneInUso", "MyInvoice" );
	}

	public void setVisualizzazioneInUso ( String visualizzazione ) {
		settings.put ( "visualizzazioneInUso", visualizzazione );
	}

	public void setStyleSheetsFatt ( String path ) {
		styleSheetsFatt = path;
	}

	public String getStyleSheetsFatt () {
		return styleSheetsFatt;
	}

	/**
	 * Applica il foglio di stile in uso all'XML e restituisce il file HTML prodotto nella cartella
	 * temporanea, riusandolo se esiste gia' per lo stesso XML e foglio di stile; se non e'
	 * possibile restituisce il percorso dell'XML stesso.
	 */
	public String applyStyleSheetsXml ( File xml ) {
		// The HTML name joins a hex hash of the XML path plus the style sheet path with the XML
		// name, so fattura.xml rendered with two style sheets gets two files. The cache is keyed
		// only on paths, so an edited XML or XSL at the same path reuses the old HTML until
		// deleteHtmlTmp removes it.
		File html = new File ( getPathTmp () + Integer.toHexString ( ( xml.getAbsolutePath () + "|" + styleSheetsFatt ).hashCode () )
				+ "_" + xml.getName () + ".html" );
		if ( html.exists () ) {
			return html.getAbsolutePath ();
		}
		// Checked after the cache lookup; without a style sheet the XML is shown as it is.
		if ( styleSheetsFatt == null ) {
			return xml.getAbsolutePath ();
		}
		try {
			TransformerFactory.newInstance ().newTransformer ( new StreamSource ( new File ( styleSheetsFatt ) ) )
				.transform ( new StreamSource ( xml ), new StreamResult ( html ) );
			return html.getAbsolutePath ();
		} catch ( Exception e ) {
			Logga ( "applyStyleSheetsXml " + xml + ": " + e.getMessage () );
			// A partly written HTML is deleted so that the cache check above does not serve it
			// later.
			html.delete ();
			return xml.getAbsolutePath ();
		}
	}

	public void deleteHtmlTmp ( File dir ) {
		// listFiles returns null when dir is not a readable directory, and that case is treated as
		// an empty folder.
		File[] files = dir.listFiles ( ( d, nome ) -> nome.toLowerCase ().endsWith ( ".html" ) );
		for ( File file : files == null ? new File[0] : files ) {
			file.delete ();
		}
	}

	// Elimina i file generati nella cartella, lasciando le copie di lavoro (.properties, .xsl)
	public void deleteAllTmp ( File dir ) {
		File[] files = dir.listFiles ();
		for ( File file : files == null ? new File[0] : files ) {
			String nome = file.getName ().toLowerCase ();
			// Subfolders are emptied recursively and then removed, but they also keep their
			// .properties and .xsl files, and delete fails on a folder that is not empty, so such
			// a subfolder remains.
			if ( file.isDirectory () ) {
				deleteAllTmp ( file );
				file.delete ();
			} else if ( !nome.endsWith ( ".properties" ) && !nome.endsWith ( ".xsl" ) ) {
				file.delete ();
			}
		}
	}

	public boolean downloadFile ( String url, String dir ) {
		if ( url == null || url.isEmpty () ) {
			return false;
		}
		try {
			URL indirizzo = new URL ( url );
			HttpURLConnection connessione;
			// With the proxy enabled, the port setting must be numeric; otherwise parseInt throws
			// and the catch below logs it as a failed download.
			if ( getProxyAbilitato () ) {
				Proxy proxy = new Proxy ( Proxy.Type.HTTP,
						new InetSocketAddress ( getProxyIndirizzoIP (), Integer.parseInt ( getProxyPorta ().trim () ) ) );
				connessione = (HttpURLConnection) indirizzo.openConnection ( proxy );
				// Basic credentials are sent only when a user name is set, as Base64 of
				// user:password in UTF-8.
				if ( !getProxyUsername ().isEmpty () ) {
					connessione.setRequestProperty ( "Proxy-Authorization", "Basic " + Base64.getEncoder ().encodeToString (
							( getProxyUsername () + ":" + getProxyPassword () ).getBytes ( StandardCharsets.UTF_8 ) ) );
				}
			} else {
				connessione = (HttpURLConnection) indirizzo.openConnection ();
			}
			// 10 s to connect and 30 s per read, so a stalled server cannot block the caller
			// indefinitely.
			connessione.setConnectTimeout ( 10000 );
			connessione.setReadTimeout ( 30000 );
			try {
				// Integer division accepts any 2xx status: 200/100 = 2 passes, while 304/100 = 3
				// fails.
				if ( connessione.getResponseCode () / 100 != 2 ) {
					Logga ( "downloadFile " + url + ": HTTP " + connessione.getResponseCode () );
					return false;
				}
				// The file is named after the last URL path segment, e.g. .../xsl/foglio.xsl is
				// saved as dir/foglio.xsl; the query string is ignored and an existing file is
				// replaced.
				File destinazione = new File ( dir, new File ( indirizzo.getPath () ).getName () );
				try ( InputStream in = connessione.getInputStream () ) {
					Files.copy ( in, destinazione.toPath (), StandardCopyOption.REPLACE_EXISTING );
				}
				return true;
			} finally {
				// Runs on every exit from the try block, including the early return on a bad
				// status.
				connessione.disconnect ();
			}
		} catch ( Exception e ) {
			Logga ( "downloadFile " + url + ": " + e );
			return false;
		}
	}

	/**
	 * Confronta il foglio di stile scaricato con quello di lavoro: negativo se manca o non e' un
	 * XSL utilizzabile, 0 se e' uguale, positivo se sostituisce quello di lavoro.
	 */
	public int VerificaAggiornamentoFoglioDiStile ( String dir, String nomeScaricato, String nomeLavoro ) {
		File scaricato = new File ( dir, nomeScaricato );
		File lavoro = new File ( dir, nomeLavoro );
		try {
			byte[] nuovo = Files.readAllBytes ( scaricato.toPath () );
			// Compiling the bytes into Templates proves the download is a usable XSL before it may
			// replace the working copy; the system id lets relative imports resolve against the
			// downloaded file.
			TransformerFactory.newInstance ().newTemplates ( new StreamSource ( new ByteArrayInputStream ( nuovo ), scaricato.toURI ().toString () ) );
			// Equal bytes return 0 without touching the working file; otherwise it is overwritten
			// and 1 is returned. A read or compile error returns -1 before any write.
			if ( lavoro.exists () && Arrays.equals ( nuovo, Files.readAllBytes ( lavoro.toPath () ) ) ) {
				return 0;
			}
			Files.write ( lavoro.toPath (), nuovo );
			return 1;
		} catch ( Exception e ) {
			Logga ( "VerificaAggiornamentoFoglioDiStile " + scaricato + ": " + e.getMessage () );
			return -1;
		}
	}

	public boolean getProxyAbilitato () {
		return settings.getBoolean ( "proxyAbilitato", false );
	}

	public void setProxyAbilitato ( boolean abilitato ) {
		settings.putBoolean ( "proxyAbilitato", abilitato );
	}

	public String getProxyIndirizzoIP () {
		return settings.get ( "proxyIndirizzoIP", "" );
	}

	public void setProxyIndirizzoIP ( String indirizzo ) {
		settings.put ( "proxyIndirizzoIP", indirizzo );
	}

	public String getProxyPorta () {
		return settings.get ( "proxyPorta", "" );
	}

	public void setProxyPorta ( String porta ) {
		settings.put ( "proxyPorta", porta );
	}

	public String getProxyUsername () {
		return settings.get ( "proxyUsername", "" );
	}

	public void setProxyUsername ( String username ) {
		settings.put ( "proxyUsername", username );
	}

	public String getProxyPassword () {
		return settings.get ( "proxyPassword", "" );
	}

	public void setProxyPassword ( String password ) {
		settings.put ( "proxyPassword", password );
	}

	public void setCondizioniUso ( String condizioni ) {
		settings.put ( "condizioniUso", condizioni );
	}

	public List<String> CaricaListaContrassegnateDaDisco () {
		File file = new File ( dirDati, "contrassegnate.txt" );
		try {
			if ( file.exists () ) {
				// One entry per line of contrassegnate.txt, copied into a mutable ArrayList so
				// callers can add and remove entries.
				return new ArrayList<> ( Files.readAllLines ( file.toPath (), StandardCharsets.UTF_8 ) );
			}
		} catch ( IOException e ) {
			Logga ( "CaricaListaContrassegnateDaDisco: " + e.getMessage () );
		}
		// A missing or unreadable file yields an empty list.
		return new ArrayList<> ();
	}

	public void SalvaListaContrassegnateSuDisco ( List<String> lista ) {
		dirDati.mkdirs ();
		try {
			// The whole file is rewritten from the list on each save, one entry per line.
			Files.write ( new File ( dirDati, "contrassegnate.txt" ).toPath (), lista, StandardCharsets.UTF_8 );
		} catch ( IOException e ) {
			Logga ( "SalvaListaContrassegnateSuDisco: " + e.getMessage () );
		}
	}

	// Sostituisce i caratteri non ammessi nei nomi di file
	public String NormalizzaNomeFile ( String nome ) {
		// Backslash, slash, colon, asterisk, question mark, double quote, angle brackets, pipe and
		// control characters each become an underscore, e.g. a:b/c.xml becomes a_b_c.xml.
		return nome.replaceAll ( "[\\\\/:*?\"<>|\\p{Cntrl}]", "_" );
	}

	// Nasconde la directory di lavoro all'inizio del percorso
	public String NascondiDirDefault ( String path ) {
		String directoryDefault = settings.get ( "directoryDefault", "" );
		if ( path != null && !directoryDefault.isEmpty () && path.startsWith ( directoryDefault ) ) {
			return "..." + path.substring ( directoryDefault.length () );
		}
		return path;
	}

	public int getCalendarFromDate ( Date data, int campo ) {
		// campo is a Calendar field constant such as Calendar.YEAR, read in the default time zone.
		Calendar calendar = Calendar.getInstance ();
		calendar.setTime ( data );
		return calendar.get ( campo );
	}

	public void notifier ( String titolo, String testo, Alert.AlertType tipo, double millis ) {
		// Calls from other threads are posted again to the JavaFX thread, where notifications must
		// be created; the caller returns at once without waiting.
		if ( !Platform.isFxApplicationThread () ) {
			Platform.runLater ( () -> notifier ( titolo, testo, tipo, millis ) );
			return;
		}
		Logga ( "notifier: " + titolo + " - " + testo );
		try {
			Notifications notifica = Notifications.create ().title ( titolo ).text ( testo )
					.hideAfter ( Duration.millis ( millis ) );
			// Any other type, such as CONFIRMATION or NONE, gets a plain notification.
			switch ( tipo ) {
				case WARNING:
					notifica.showWarning ();
					break;
				case INFORMATION:
					notifica.showInformation ();
					break;
				case ERROR:
					notifica.showError ();
					break;
				default:
					notifica.show ();
			}
		} catch ( Exception e ) {
			// A notification failure is only logged, so background callers are never interrupted.
			Logga ( "notifier: " + e );
		}
	}

	public Optional<ButtonType> alert ( String titolo, String header, String contenuto, ImageView grafica,
			Alert.AlertType tipo, boolean attendi ) {
		Alert alert = new Alert ( tipo );
		alert.setTitle ( titolo );
		alert.setHeaderText ( header );
		alert.setContentText ( contenuto );
		alert.setGraphic ( grafica );
		// With attendi the call blocks until the dialog closes and returns the button pressed;
		// otherwise an empty Optional comes back immediately, so the choice cannot be learned.
		if ( attendi ) {
			return alert.showAndWait ();
		}
		alert.show ();
		return Optional.empty ();
	}

	/**
	 * Lays the nodes out in a row with 5 px spacing inside a PopOver that cannot be detached,
	 * shows it pointing at owner, and returns it so the caller can hide it later.
	 */
	public static PopOver popover ( Node owner, PopOver.ArrowLocation freccia, ObservableList<Node> contenuto,
			boolean autoHide, boolean hideOnEscape ) {
		HBox hbox = new HBox ( 5 );
		hbox.setStyle ( "-fx-padding: 10;" );
		hbox.getChildren ().addAll ( contenuto );
		PopOver popOver = new PopOver ( hbox );
		popOver.setArrowLocation ( freccia );
		popOver.setAutoHide ( autoHide );
		popOver.setHideOnEscape ( hideOnEscape );
		popOver.setDetachable ( false );
		popOver.show ( owner );
		return popOver;
	}

	/**
	 * Stampa i file HTML dall'indice da in poi; ogni file e' caricato in un WebEngine sul thread
	 * JavaFX e il metodo attende la fine di ogni stampa.
	 */
	public void printFile ( List<String> files, int da, Printer printer, int copie, PageOrientation orientamento )
			throws Exception {
		// Files are printed one at a time, in list order from index da; the first failure stops
		// the loop, so later files are not printed.
		for ( int i = da; i < files.size (); i++ ) {
			String file = files.get ( i );
			// The latch and the one-element array carry completion and any error from the JavaFX
			// thread back to this thread.
			CountDownLatch fine = new CountDownLatch ( 1 );
			Exception[] errore = new Exception[1];
			Platform.runLater ( () -> {
				WebEngine engine = new WebEngine ();
				engine.getLoadWorker ().stateProperty ().addListener ( ( o, vecchio, stato ) -> {
					// Printing starts only once the page has fully loaded, on a fresh job for each
					// file with the copy count and an A4 layout.
					if ( stato == Worker.State.SUCCEEDED ) {
						try {
							PrinterJob job = PrinterJob.createPrinterJob ( printer );
							job.getJobSettings ().setCopies ( copie );
							job.getJobSettings ().setPageLayout ( printer.createPageLayout ( Paper.A4, orientamento,
									Printer.MarginType.DEFAULT ) );
							engine.print ( job );
							job.endJob ();
						} catch ( Exception e ) {
							errore[0] = e;
						}
						// Counted down whether printing succeeded or threw, so the waiting thread
						// is released in both cases.
						fine.countDown ();
					} else if ( stato == Worker.State.FAILED || stato == Worker.State.CANCELLED ) {
						errore[0] = new IOException ( "Impossibile caricare " + file );
						fine.countDown ();
					}
				} );
				engine.load ( new File ( file ).toURI ().toString () );
			} );
			// Waits for the JavaFX listener, so printFile must not run on the JavaFX thread: the
			// posted task would never start and the wait would never end.
			fine.await ();
			if ( errore[0] != null ) {
				Logga ( "printFile " + file + ": " + errore[0] );
				throw errore[0];
			}
		}
	}
}
