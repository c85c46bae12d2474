/*
 * Loads a working folder into Programma and checks the resulting invoice list: which sources are
 * read, how many files fail, filtering by year, month, seller, buyer, text and mark, deletion
 * after confirmation, and a reload that is interrupted and then repeated. cartellaCompleta and xml
 * build the folder from Dati output and are shared with AnteprimaTest. numeri reduces a list to
 * invoice numbers so that orders can be compared.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.ListView;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import entities.Invoice;

class CaricamentoTest {

	Programma programma;

	@AfterEach
	void chiudi () throws Exception {
		programma.chiudi ();
	}

	static byte[] xml ( String cedente, String piva, String cessionario, String data, String numero ) {
		// The buyer's tax code is derived from the name, so "Mario" gives "CFMario".
		return Dati.fattura ( cedente, piva, cessionario, "CF" + cessionario, Dati.corpo ( "TD01", data, numero ) ).getBytes ( StandardCharsets.UTF_8 );
	}

	/** Una cartella con ogni tipo di sorgente, una notifica, un file rotto e uno da ignorare. */
	static File cartellaCompleta () throws Exception {
		File dir = Dati.cartella ( "lavoro" );
		// One file with two bodies makes a batch, A/1 and A/2; the other sources are a signed .p7m
		// in a subfolder, a timestamped .p7m.tsd, a PEC mail and an Outlook .msg, each holding one
		// invoice.
		Dati.scrivi ( dir, "IT01_lotto.xml", Dati.fattura ( "Alfa Srl", "01111111111", "Mario", "CFMario",
				Dati.corpo ( "TD01", "2021-03-05", "A/1", "allegato.pdf", Dati.base64 ( Dati.pdf () ) ), Dati.corpo ( "TD04", "2022-11-30", "A/2" ) ) );
		Dati.scrivi ( new File ( dir, "firmate" ), "IT02_beta.xml.p7m", Dati.p7m ( xml ( "Beta Srl", "02222222222", "Luca", "2022-01-10", "B/1" ) ) );
		Dati.scrivi ( dir, "IT03_gamma.xml.p7m.tsd", Dati.tsd ( Dati.p7m ( xml ( "Gamma Spa", "03333333333", "Luca", "2022-06-15", "G/1" ) ) ) );
		Dati.scrivi ( dir, "pec.eml", Dati.pec ( "IT04_delta.xml", xml ( "Delta Snc", "04444444444", "Mario", "2022-02-01", "D/1" ) ) );
		Dati.scrivi ( dir, "outlook.msg", Dati.msg ( "IT05_eps.xml", xml ( "Epsilon Srl", "05555555555", "Mario", "2021-07-07", "E/1" ) ) );
		// A delivery receipt, a truncated invoice and a text file complete the folder; the test
		// below expects exactly one failed document.
		Dati.scrivi ( dir, "IT01_RC_001.xml", "<ns3:RicevutaConsegna xmlns:ns3=\"urn:y\"><IdentificativoSdI>1</IdentificativoSdI></ns3:RicevutaConsegna>" );
		Dati.scrivi ( dir, "rotto.xml", "<FatturaElettronica>" );
		Dati.scrivi ( dir, "leggimi.txt", "non e' una fattura" );
		return dir;
	}

	static List<String> numeri ( List<Invoice> fatture ) {
		return fatture.stream ().map ( Invoice::getNumero ).collect ( Collectors.toList () );
	}

	@Test
	void caricaOgniSorgenteEContaIFileInErrore () throws Exception {
		programma = new Programma ( cartellaCompleta () );
		List<Invoice> fatture = programma.righe ( "listViewFatture" );
		// The order follows the invoice dates, whatever file each came from: A/1 2021-03-05, E/1
		// 2021-07-07, B/1 2022-01-10, D/1 2022-02-01, G/1 2022-06-15, A/2 2022-11-30.
		assertEquals ( List.of ( "A/1", "E/1", "B/1", "D/1", "G/1", "A/2" ), numeri ( fatture ) );
		Programma.aspettaTesto ( "Un documento non è stato importato per errori durante l'elaborazione!" );
		// Indices follow that order: 3 is D/1 from pec.eml, 0 and 5 are the two batch bodies, and
		// 4 is G/1 from the .tsd file.
		Invoice pec = fatture.get ( 3 );
		assertTrue ( pec.getShowMail () && pec.getNomeFileSorgenteSuDisco ().endsWith ( "pec.eml" ) );
		assertTrue ( fatture.get ( 0 ).getShowLotto () && fatture.get ( 5 ).getShowLotto () );
		assertTrue ( fatture.get ( 4 ).getPathOriginale ().endsWith ( ".tsd" ) );
		assertEquals ( "6", programma.<utility.Badge> campo ( "_badgeNumFatture" ).getChildren ().stream ()
				.filter ( n -> n instanceof javafx.scene.control.Label ).map ( n -> ( (javafx.scene.control.Label) n ).getText () ).findFirst ().get () );
	}

	@Test
	void sfogliaPerAnnoMeseSoggettiRicercaEContrassegno () throws Exception {
		programma = new Programma ( cartellaCompleta () );
		TabPane anni = programma.campo ( "tabPaneYears" );
		// The year tabs are "0" followed by the years found, so index 1 is 2021, which leaves A/1
		// and E/1.
		assertEquals ( List.of ( "0", "2021", "2022" ), Fx.fx ( () -> anni.getTabs ().stream ().map ( t -> t.getId () ).collect ( Collectors.toList () ) ) );
		Fx.fx ( () -> {
			anni.getSelectionModel ().select ( 1 );
			return null;
		} );
		assertEquals ( List.of ( "A/1", "E/1" ), numeri ( programma.righe ( "listViewFatture" ) ) );
		TabPane mesi = programma.campo ( "tabPaneMonths" );
		Fx.fx ( () -> {
			// Month index 7 keeps only E/1, dated 2021-07-07.
			mesi.getSelectionModel ().select ( 7 );
			return null;
		} );
		assertEquals ( List.of ( "E/1" ), numeri ( programma.righe ( "listViewFatture" ) ) );
		Fx.fx ( () -> {
			// Both tab panes go back to index 0 so that the text filters below see every invoice
			// again.
			anni.getSelectionModel ().select ( 0 );
			mesi.getSelectionModel ().select ( 0 );
			return null;
		} );

		TextField cercaCedente = programma.campo ( "textFilterCedentePrestatore" );
		Fx.fx ( () -> {
			// Lower-case "beta" still matches "Beta Srl".
			cercaCedente.setText ( "beta" );
			return null;
		} );
		assertEquals ( List.of ( "Beta Srl" ), programma.<Invoice> righe ( "listViewCedentePrestatore" ).stream ()
				.map ( Invoice::getCedentePrestatore ).collect ( Collectors.toList () ) );
		assertEquals ( List.of ( "B/1" ), numeri ( programma.righe ( "listViewFatture" ) ) );
		Fx.fx ( () -> {
			cercaCedente.setText ( "" );
			programma.<ListView<Invoice>> campo ( "listViewCedentePrestatore" ).getSelectionModel ().select ( 0 );
			programma.<TextField> campo ( "textFilterCessionarioCommittente" ).setText ( "luca" );
			return null;
		} );
		// The buyer filter "luca" leaves B/1 and G/1, the two invoices made out to Luca.
		assertEquals ( List.of ( "B/1", "G/1" ), numeri ( programma.righe ( "listViewFatture" ) ) );
		Fx.fx ( () -> {
			programma.<TextField> campo ( "textFilterCessionarioCommittente" ).setText ( "" );
			programma.<ListView<Invoice>> campo ( "listViewCessionarioCommittente" ).getSelectionModel ().select ( 0 );
			// TD04 is the document type of A/2 only.
			programma.<TextField> campo ( "textFilterFatture" ).setText ( "TD04" );
			return null;
		} );
		assertEquals ( List.of ( "A/2" ), numeri ( programma.righe ( "listViewFatture" ) ) );

		// contrassegna la nota di credito con la sua casella
		Fx.fx ( () -> {
			( (CheckBox) programma.<ListView<Invoice>> campo ( "listViewFatture" ).lookup ( ".check-box" ) ).fire ();
			programma.<TextField> campo ( "textFilterFatture" ).setText ( "" );
			programma.<ComboBox<String>> campo ( "comboBoxContrassegnate" ).setValue ( "Solo contrassegnate" );
			return null;
		} );
		assertEquals ( List.of ( "A/2" ), numeri ( programma.righe ( "listViewFatture" ) ) );
		programma.chiudi ();

		// il contrassegno resta dopo un nuovo avvio
		programma = new Programma ( new File ( Programma.SETTINGS.get ( "directoryDefault", "" ) ) );
		Fx.fx ( () -> {
			programma.<ComboBox<String>> campo ( "comboBoxContrassegnate" ).setValue ( "Solo non contrassegnate" );
			return null;
		} );
		assertEquals ( List.of ( "A/1", "E/1", "B/1", "D/1", "G/1" ), numeri ( programma.righe ( "listViewFatture" ) ) );
	}

	@Test
	void eliminaLeFattureSelezionateDopoLaConferma () throws Exception {
		File dir = cartellaCompleta ();
		programma = new Programma ( dir );
		ListView<Invoice> lista = programma.campo ( "listViewFatture" );
		Fx.fx ( () -> {
			lista.getSelectionModel ().clearSelection ();
			// Indices 1 and 3 are E/1 from outlook.msg and D/1 from pec.eml.
			lista.getSelectionModel ().selectIndices ( 1, 3 );
			return null;
		} );
		programma.premiDopo ( "btnDeleteFiles" );
		// Cancelling returns the dialog text, which counts the selected invoices, and must leave
		// the files in place.
		assertEquals ( "Procedendo, i file delle 2 fatture selezionate verranno DEFINITIVAMENTE eliminati.", Programma.rispondi ( ButtonType.CANCEL ) );
		assertTrue ( new File ( dir, "outlook.msg" ).exists () );
		programma.premiDopo ( "btnDeleteFiles" );
		Programma.rispondi ( ButtonType.OK );
		programma.aspettaCaricamento ();
		// Confirming deletes the source files of both invoices and reloads, leaving the other four
		// in date order.
		assertFalse ( new File ( dir, "outlook.msg" ).exists () || new File ( dir, "pec.eml" ).exists () );
		assertEquals ( List.of ( "A/1", "B/1", "G/1", "A/2" ), numeri ( programma.righe ( "listViewFatture" ) ) );
	}

	@Test
	void aggiornaCartellaVuotaEInterruzione () throws Exception {
		File dir = Dati.cartella ( "molte" );
		// 400 files make the load long enough to be interrupted part-way.
		for ( int i = 0; i < 400; i++ ) {
			Dati.scrivi ( dir, "f" + i + ".xml", xml ( "Alfa Srl", "01111111111", "Mario", "2021-03-05", "N" + i ) );
		}
		// Starting on an empty folder checks the message shown when no invoice is found.
		programma = new Programma ( Dati.cartella ( "vuota" ) );
		Programma.aspettaTesto ( "Nessuna fattura elettronica trovata!" );

		// The refresh takes its folder from directoryDefault, so changing that setting switches
		// the folder.
		Programma.SETTINGS.put ( "directoryDefault", dir.getAbsolutePath () );
		programma.premi ( "btnDirectoryRefresh" );
		Stage loader = programma.campo ( "loaderStage" );
		Fx.fx ( () -> {
			( (Hyperlink) loader.getScene ().getRoot ().lookup ( ".hyperlink" ) ).fire ();
			return null;
		} );
		programma.aspettaCaricamento ();
		Programma.aspettaTesto ( "Il caricamento è stato interrotto dall'utente" );
		int caricate = programma.righe ( "listViewFatture" ).size ();
		// An interrupted load keeps what it has already read, so the count must be more than none
		// and fewer than all 400.
		assertTrue ( caricate > 0 && caricate < 400, "caricate " + caricate );

		programma.premi ( "btnDirectoryRefresh" );
		programma.aspettaCaricamento ();
		assertEquals ( 400, programma.righe ( "listViewFatture" ).size () );
	}
}
