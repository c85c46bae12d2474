/*
 * Prints invoices to the CUPS PDF printer, which writes files into ~/PDF. Success is counted as
 * growth in that folder's file count. Each test opens the print popover, waits until a printer is
 * selected and sets the copy count. The tests cover printing one invoice with OK, a failed print
 * that keeps the popover open with an error message, and printing two selected invoices with
 * Enter.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.List;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.print.Printer;

import org.controlsfx.control.PopOver;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import entities.Invoice;

/** Stampa sulla stampante virtuale "PDF" di CUPS (cups-pdf), che scrive i PDF in ~/PDF. */
class StampaTest {

	/**
	 * Falls back to /root when HOME is not set.
	 */
	static final File PDF = new File ( System.getenv ().getOrDefault ( "HOME", "/root" ), "PDF" );
	Programma programma;

	@AfterEach
	void chiudi () throws Exception {
		programma.chiudi ();
	}

	static int stampati () {
		String[] files = PDF.list ();
		// list returns null when the folder does not exist yet, which counts as zero printed
		// files.
		return files == null ? 0 : files.length;
	}

	/** Attende la finestra di stampa con la stampante PDF scelta e imposta le copie. */
	Node finestraDiStampa ( String copie ) throws Exception {
		PopOver popOver = programma.campo ( "popOverPrint" );
		// The popover content and the printer combo are filled in asynchronously, so the test
		// waits until a printer value exists.
		Programma.aspetta ( "la finestra di stampa", () -> popOver.isShowing () && popOver.getContentNode () != null
				&& ( (ComboBox<?>) popOver.getContentNode ().lookup ( ".combo-box" ) ).getValue () != null );
		return Fx.fx ( () -> {
			Node finestra = popOver.getContentNode ();
			assertEquals ( "PDF", ( (Printer) ( (ComboBox<?>) finestra.lookup ( ".combo-box" ) ).getValue () ).getName () );
			TextField textCopies = (TextField) finestra.lookup ( ".text-field-print" );
			// Setting "0" must snap back to "1", because the copies field rejects zero.
			textCopies.setText ( "0" );
			assertEquals ( "1", textCopies.getText (), "0 copie rifiutate" );
			textCopies.setText ( copie );
			return finestra;
		} );
	}

	void aspettaStampati ( int attesi ) throws Exception {
		// Uses >= because the count is taken before printing and only has to reach the expected
		// total. The popover must then close on success.
		Programma.aspetta ( attesi + " PDF in " + PDF, () -> stampati () >= attesi );
		Programma.aspetta ( "la chiusura della finestra di stampa", () -> !programma.<PopOver> campo ( "popOverPrint" ).isShowing () );
	}

	@Test
	void stampaUnaFatturaConOk () throws Exception {
		programma = new Programma ( CaricamentoTest.cartellaCompleta () );
		int prima = stampati ();
		programma.premi ( "btnPrintFile" );
		Node finestra = finestraDiStampa ( "1" );
		Fx.fx ( () -> {
			( (Button) finestra.lookup ( ".buttonActionsPrint" ) ).fire ();
			return null;
		} );
		aspettaStampati ( prima + 1 );
	}

	@Test
	void unaStampaNonRiuscitaLoDiceELasciaApertaLaFinestra () throws Exception {
		programma = new Programma ( CaricamentoTest.cartellaCompleta () );
		programma.premi ( "btnPrintFile" );
		Node finestra = finestraDiStampa ( "1" );
		// il file HTML da stampare non c'e' piu'
		programma.functions.deleteHtmlTmp ( new File ( programma.functions.getPathTmp () ) );
		Fx.fx ( () -> {
			( (Button) finestra.lookup ( ".buttonActionsPrint" ) ).fire ();
			return null;
		} );
		Programma.aspettaTesto ( "Stampa non riuscita, verificare la stampante!" );
		assertTrue ( Fx.fx ( programma.<PopOver> campo ( "popOverPrint" )::isShowing ) );
	}

	@Test
	void stampaPiuFattureSelezionateConInvio () throws Exception {
		programma = new Programma ( CaricamentoTest.cartellaCompleta () );
		ListView<Invoice> lista = programma.campo ( "listViewFatture" );
		Fx.fx ( () -> {
			// Selects rows 0 and 2, so two invoices are printed and two new PDFs are expected.
			lista.getSelectionModel ().selectIndices ( 0, 2 );
			return null;
		} );
		assertEquals ( 2, Fx.fx ( () -> List.copyOf ( lista.getSelectionModel ().getSelectedItems () ) ).size () );
		int prima = stampati ();
		programma.premi ( "btnPrint" );
		Node finestra = finestraDiStampa ( "1" );
		Fx.fx ( () -> {
			Node textCopies = finestra.lookup ( ".text-field-print" );
			// Enter in the copies field must start printing just as the print button does.
			Event.fireEvent ( textCopies, new KeyEvent ( KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false ) );
			return null;
		} );
		aspettaStampati ( prima + 2 );
	}
}
