/*
 * Drives file and folder choosers in the running program. Choosing a working directory loads both
 * plain and .p7m invoices and saves the choice in the settings. A custom stylesheet then changes
 * the preview. An invoice is exported as HTML and its attachments are exported to a folder. Each
 * test builds its own Programma and closes it afterwards.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javafx.scene.control.Button;
import javafx.scene.control.Label;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** I lavori che passano dalle finestre di scelta di file e cartelle. */
class SceltaTest {

	Programma programma;

	@AfterEach
	void chiudi () throws Exception {
		programma.chiudi ();
	}

	@Test
	void sceltaDellaCartellaDiLavoro () throws Exception {
		// Started without a directory, so the list only fills after the chooser answer.
		programma = new Programma ( null );
		File dir = Dati.cartella ( "scelta" );
		Dati.scrivi ( dir, "IT01.xml", CaricamentoTest.xml ( "Alfa Srl", "01111111111", "Mario", "2021-03-05", "A/1" ) );
		// The signed copy must be unwrapped and counted, which gives the two rows asserted below.
		Dati.scrivi ( dir, "IT02.xml.p7m", Dati.p7m ( CaricamentoTest.xml ( "Beta Srl", "02222222222", "Luca", "2022-01-10", "B/1" ) ) );
		programma.premi ( "btnSettings" );
		// Passes the chooser title to wait for, the path to answer with, and the button action
		// that opens the chooser.
		Programma.scegli ( "Seleziona la directory di lavoro", dir.getPath (), programma.<Button> campo ( "btnDirectory" )::fire );
		programma.aspettaCaricamento ();
		assertEquals ( 2, programma.righe ( "listViewFatture" ).size () );
		assertEquals ( dir.getPath (), Programma.SETTINGS.get ( "directoryDefault", "" ) );
		assertEquals ( dir.getPath (), Fx.fx ( programma.<Label> campo ( "labelNomeDirectory" )::getText ) );
	}

	@Test
	void foglioDiStileProprioEsportazioniDiFatturaEAllegati () throws Exception {
		File dir = CaricamentoTest.cartellaCompleta ();
		programma = new Programma ( dir );
		AnteprimaTest anteprima = new AnteprimaTest ();
		anteprima.programma = programma;
		anteprima.seleziona ( "A/1" );
		anteprima.aspettaAnteprima ( "Consulenza A/1" );

		// A copy of the bundled stylesheet with its heading replaced, so the preview text shows
		// which sheet was used.
		File proprio = Dati.scrivi ( Dati.cartella ( "proprio" ), "proprio.xsl", new String ( Files.readAllBytes (
				new File ( "src/main/resources/res/fatturapa_v1.2.xsl" ).toPath () ), StandardCharsets.UTF_8 ).replace ( "<h1>Fattura elettronica", "<h1>Vista propria" ) );
		programma.premi ( "btnSettings" );
		Programma.scegli ( "Seleziona il foglio di stile", proprio.getPath (), programma.<Button> campo ( "btnStyleSheets" )::fire );
		Programma.aspetta ( "il nome del foglio di stile", () -> "proprio.xsl".equals ( programma.<Label> campo ( "labelNomeStyleSheets" ).getText () ) );
		// Selecting another invoice and then returning forces the preview to be rebuilt with the
		// new stylesheet.
		anteprima.seleziona ( "A/2" );
		anteprima.seleziona ( "A/1" );
		anteprima.aspettaAnteprima ( "Vista propria" );

		File esportata = new File ( Dati.cartella ( "esportata" ), "fattura.html" );
		// "^$" is a pattern that matches only an empty chooser title.
		Programma.scegli ( "^$", esportata.getPath (), programma.<Button> campo ( "btnExportFile" )::fire );
		Programma.aspettaTesto ( "Esportazione avvenuta correttamente!" );
		assertTrue ( new String ( Files.readAllBytes ( esportata.toPath () ), StandardCharsets.UTF_8 ).contains ( "Vista propria" ) );

		File allegati = Dati.cartella ( "allegati" );
		Button esporta = Fx.fx ( () -> anteprima.bottoneRiga ( "A/1", "Esporta allegati..." ) );
		Programma.scegli ( "Seleziona cartella", allegati.getPath (), esporta::fire );
		Programma.aspettaTesto ( "1 allegato esportato correttamente!" );
		// The exported file must be byte-identical to the PDF the fixture embedded.
		assertArrayEquals ( Dati.pdf (), Files.readAllBytes ( new File ( allegati, "allegato.pdf" ).toPath () ) );
	}
}
