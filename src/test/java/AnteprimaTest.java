/*
 * Checks the invoice preview of a running Programma: the invoice page with its zoom and stylesheet
 * choice, the attachment popover, opening the invoice and its folder, and signature verification.
 * Each test gets a fresh CaricamentoTest.cartellaCompleta folder plus one invoice carrying an
 * image and a text attachment, and closes the program afterwards. Tests pick an invoice with
 * seleziona and then wait on a web engine before checking, because WebEngine pages load
 * asynchronously.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.Slider;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;
import javafx.scene.web.WebEngine;

import org.controlsfx.control.PopOver;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import entities.Invoice;

class AnteprimaTest {

	Programma programma;
	File dir;

	@BeforeEach
	void apri () throws Exception {
		dir = CaricamentoTest.cartellaCompleta ();
		// Z/1 carries two attachments, foto.png read from the application icon and note.txt; the
		// icon path is relative, so the tests must run from the project root.
		Dati.scrivi ( dir, "IT06_allegati.xml", Dati.fattura ( "Zeta Srl", "06666666666", "Mario", "CFMario", Dati.corpo ( "TD01",
				"2023-01-01", "Z/1", "foto.png", Dati.base64 ( Files.readAllBytes ( new File ( "src/main/resources/res/icon.png" ).toPath () ) ),
				"note.txt", Dati.base64 ( "note".getBytes () ) ) ) );
		// The program is built only after the extra file is written, so its first load already
		// includes Z/1.
		programma = new Programma ( dir );
	}

	@AfterEach
	void chiudi () throws Exception {
		programma.chiudi ();
	}

	void seleziona ( String numero ) throws Exception {
		ListView<Invoice> lista = programma.campo ( "listViewFatture" );
		Fx.fx ( () -> {
			// Clearing first stops an earlier selection from staying alongside the new one;
			// scrolling to the row creates its cell, which bottoneRiga needs.
			lista.getSelectionModel ().clearSelection ();
			lista.getItems ().stream ().filter ( f -> f.getNumero ().equals ( numero ) ).forEach ( lista.getSelectionModel ()::select );
			lista.scrollTo ( lista.getSelectionModel ().getSelectedIndex () );
			return null;
		} );
	}

	void aspettaAnteprima ( String testo ) throws Exception {
		Programma.aspetta ( "l'anteprima con «" + testo + "»", () -> {
			WebEngine engine = programma.campo ( "engine" );
			// Both conditions are required, because the text check alone could match before
			// loading has finished.
			return engine.getLoadWorker ().getState () == javafx.concurrent.Worker.State.SUCCEEDED
					&& ( (String) engine.executeScript ( "document.documentElement.outerHTML" ) ).contains ( testo );
		} );
	}

	/** Il bottone della riga della fattura con quel suggerimento. */
	Button bottoneRiga ( String numero, String suggerimento ) throws Exception {
		ListView<Invoice> lista = programma.campo ( "listViewFatture" );
		// Forces a layout pass so the cells show the current items before they are searched; only
		// cells in view exist, so the row must have been scrolled to.
		lista.layout ();
			for ( Node cella : lista.lookupAll ( ".list-cell" ) ) {
				Invoice fattura = ( (javafx.scene.control.ListCell<Invoice>) cella ).getItem ();
				if ( fattura != null && fattura.getNumero ().equals ( numero ) ) {
					for ( Node nodo : cella.lookupAll ( ".button" ) ) {
						Button button = (Button) nodo;
						if ( button.getTooltip () != null && button.getTooltip ().getText ().equals ( suggerimento ) ) {
							return button;
						}
					}
				}
			}
			throw new AssertionError ( "bottone " + suggerimento + " della fattura " + numero );
	}

	@Test
	void anteprimaZoomEVistaDelFoglioDiStile () throws Exception {
		seleziona ( "B/1" );
		aspettaAnteprima ( "Consulenza B/1" );
		// B/1 is the signed .p7m in the firmate subfolder; its seller line joins the name, the VAT
		// number and the PEC address that Dati.fattura writes into every invoice.
		assertTrue ( programma.anteprima ().contains ( "#2EAFEB" ), "vista MyInvoice" );
		assertEquals ( "Beta Srl (02222222222 - fatture@pec.example)", Fx.fx ( programma.<Label> campo ( "lblTitleCedentePrestatore" )::getText ) );
		assertEquals ( ".../firmate/IT02_beta.xml.p7m", Fx.fx ( programma.<Label> campo ( "lblNomeFileSuDisco" )::getText ) );

		// The zoom label is found by position, the fourth child of vboxPreview, so reordering that
		// box breaks this lookup.
		Label zoom = Fx.fx ( () -> (Label) programma.<VBox> campo ( "vboxPreview" ).getChildren ().get ( 3 ) );
		Fx.fx ( () -> {
			programma.<Slider> campo ( "slider" ).setValue ( 1.5 );
			return null;
		} );
		// A slider value of 1.5 must read as 150%, and the button with the "Dimensioni
		// originali..." tooltip must bring it back to 100%.
		assertEquals ( "Zoom: 150%", Fx.fx ( zoom::getText ) );
		Fx.fx ( () -> {
			( (Button) programma.<VBox> campo ( "vboxPreview" ).lookupAll ( ".buttonCustom" ).stream ()
					.filter ( b -> "Dimensioni originali...".equals ( ( (Button) b ).getTooltip ().getText () ) ).findFirst ().get () ).fire ();
			return null;
		} );
		assertEquals ( "Zoom: 100%", Fx.fx ( zoom::getText ) );

		Fx.fx ( () -> {
			programma.<ComboBox<String>> campo ( "comboBoxStileFattura" ).setValue ( "Ministeriale" );
			return null;
		} );
		// Waits for a text from the Ministeriale page rather than the invoice text, which both
		// views contain.
		aspettaAnteprima ( "1px solid #000" );
		assertTrue ( programma.anteprima ().contains ( "Consulenza B/1" ) );
		assertEquals ( "Ministeriale", programma.functions.getVisualizzazioneInUso () );
	}

	@Test
	void anteprimaDegliAllegati () throws Exception {
		seleziona ( "A/1" );
		Fx.fx ( () -> {
			bottoneRiga ( "A/1", "Anteprima allegati..." ).fire ();
			return null;
		} );
		assertTrue ( Fx.fx ( programma.<PopOver> campo ( "popOverAnteprimaAllegato" )::isShowing ) );
		// allegato.pdf from Dati.pdf has a single page, so exactly one canvas is expected.
		Programma.aspetta ( "le pagine del PDF", () -> ( (Number) programma.<WebEngine> campo ( "webEngineAnteprima" )
				.executeScript ( "document.getElementsByTagName('canvas').length" ) ).intValue () == 1 );

		seleziona ( "Z/1" );
		Fx.fx ( () -> {
			bottoneRiga ( "Z/1", "Anteprima allegati..." ).fire ();
			return null;
		} );
		Programma.aspetta ( "l'immagine", () -> programma.<WebEngine> campo ( "webEngineAnteprima" ).getLocation ().endsWith ( "foto.png" ) );
		// Index 1 of the attachment combo box is note.txt, the second attachment of Z/1.
		Fx.fx ( () -> {
			( (ComboBox<?>) programma.<PopOver> campo ( "popOverAnteprimaAllegato" ).getContentNode ().lookup ( ".combo-box" ) )
					.getSelectionModel ().select ( 1 );
			return null;
		} );
		Programma.aspetta ( "il formato non supportato", () -> String.valueOf ( programma.<WebEngine> campo ( "webEngineAnteprima" )
				.executeScript ( "document.body.innerText" ) ).contains ( "Formato del file txt non supportato." ) );
	}

	@Test
	void apreLaFatturaELaCartellaEMostraIDatiDiFirma () throws Exception {
		seleziona ( "D/1" );
		aspettaAnteprima ( "Consulenza D/1" );
		// D/1 comes from pec.eml and has no signature, so the verify button is disabled.
		assertTrue ( Fx.fx ( programma.<Button> campo ( "btnVerifySign" )::isDisable ), "una fattura non firmata" );
		Fx.fx ( () -> {
			Node cella = programma.<ListView<?>> campo ( "listViewFatture" ).lookupAll ( ".list-cell" ).stream ()
					.filter ( c -> ( (javafx.scene.control.ListCell<?>) c ).isSelected () ).findFirst ().get ();
			// A synthetic primary-button event with click count 2 stands in for a double click on
			// the selected cell.
			Event.fireEvent ( cella, new MouseEvent ( MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 2,
					false, false, false, false, true, false, false, true, false, false, null ) );
			return null;
		} );
		programma.premi ( "btnOpenFolder" );
		Programma.aspetta ( "le due aperture", () -> Programma.aperti ().contains ( dir.toPath ().toUri ().toString () ) );
		// The HTML copy is named after the XML carried inside the PEC, with ".html" appended.
		String html = Programma.aperti ().lines ().filter ( l -> l.endsWith ( "IT04_delta.xml.html" ) ).findFirst ().get ();
		assertTrue ( new String ( Files.readAllBytes ( new File ( html ).toPath () ), StandardCharsets.UTF_8 ).contains ( "Delta Snc" ) );
		// The copy must not be writable by its owner; reading POSIX permissions needs a POSIX file
		// system.
		assertFalse ( Files.getPosixFilePermissions ( new File ( html ).toPath () ).contains ( java.nio.file.attribute.PosixFilePermission.OWNER_WRITE ) );

		seleziona ( "B/1" );
		programma.premi ( "btnVerifySign" );
		assertTrue ( Fx.fx ( programma.<PopOver> campo ( "popOverVerifySign" )::isShowing ) );
		Programma.aspettaTesto ( "Firma valida: sì" );
		// The signer's attributes appear in the reverse order of the "CN=Mario Rossi,O=Prova" name
		// that Dati.p7m puts in the certificate.
		Programma.aspettaTesto ( "Firmatario: O=Prova,CN=Mario Rossi" );
	}
}
