/*
 * Checks that Sign unwraps signed invoices and describes their signatures. It covers DER and
 * base64 .p7m envelopes, a .tsd timestamp around a .p7m, and an envelope nested inside another. It
 * also covers a signed file with its content altered, and plain XML under signed-file names. All
 * cases share one fixture XML, so the extracted bytes can be compared with it directly.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.stream.Collectors;

import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

import org.bouncycastle.cms.CMSException;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import utility.Functions;
import utility.Sign;

class SignTest {

	/**
	 * The signed content every extraction must reproduce byte for byte.
	 */
	static final byte[] XML = Dati.fattura ( "Alfa Srl", "01234567890", "Mario", "RSSMRA", Dati.corpo ( "TD01", "2021-03-05", "1" ) )
			.getBytes ( StandardCharsets.UTF_8 );
	final Functions functions = new Functions ();

	@BeforeAll
	static void toolkit () {
		// verify builds JavaFX labels, so the toolkit is started once for the whole class.
		Fx.avvia ();
	}

	static String testo ( VBox vbox ) {
		// Joins the label texts with newlines. Every child is cast to Label, so any other node
		// type throws ClassCastException.
		return vbox.getChildren ().stream ().map ( n -> ( (Label) n ).getText () ).collect ( Collectors.joining ( "\n" ) );
	}

	@Test
	void estraeP7mDerEBase64ETsdConDentroUnP7m () throws Exception {
		File dir = Dati.cartella ( "firme" );
		byte[] p7m = Dati.p7m ( XML );
		for ( File file : new File[] { Dati.scrivi ( dir, "IT01_A.xml.p7m", p7m ),
				Dati.scrivi ( dir, "IT01_B.xml.p7m", Dati.base64 ( p7m ) ),
				Dati.scrivi ( dir, "IT01_C.xml.p7m.tsd", Dati.tsd ( p7m ) ) } ) {
			String estratto = new Sign ().extractSignAndMark ( file, functions, true );
			// The output lands in the temp folder, with ".p7m" and everything after it removed
			// from the name, so IT01_C.xml.p7m.tsd becomes IT01_C.xml.
			assertEquals ( functions.getPathTmp () + file.getName ().replaceAll ( "\\.p7m.*", "" ), estratto );
			assertArrayEquals ( XML, Files.readAllBytes ( new File ( estratto ).toPath () ) );
		}
		// una busta dentro una busta
		File doppia = Dati.scrivi ( dir, "IT01_D.xml.p7m", Dati.p7m ( p7m ) );
		// Both layers are unwrapped, so the result is the XML and not the inner envelope.
		assertArrayEquals ( XML, Files.readAllBytes ( new File ( new Sign ().extractSignAndMark ( doppia, functions, false ) ).toPath () ) );
	}

	@Test
	void datiDiFirmaEFirmaAlterata () throws Exception {
		File dir = Dati.cartella ( "verifica" );
		byte[] p7m = Dati.p7m ( XML );
		String valida = Fx.fx ( () -> testo ( new Sign ().verify ( Dati.scrivi ( dir, "a.xml.p7m", p7m ).getPath () ) ) );
		assertTrue ( valida.contains ( "Firmatario: O=Prova,CN=Mario Rossi" ), valida );
		assertTrue ( valida.contains ( "Numero di serie: 1234" ), valida );
		assertTrue ( valida.contains ( "Data della firma:" ) && valida.contains ( "Firma valida: sì" ), valida );

		String marca = Fx.fx ( () -> testo ( new Sign ().verify ( Dati.scrivi ( dir, "b.xml.p7m.tsd", Dati.tsd ( p7m ) ).getPath () ) ) );
		assertTrue ( marca.startsWith ( "Marca temporale del " ) && marca.contains ( "CN=TSA di prova" ), marca );
		assertTrue ( marca.contains ( "Firmatario: O=Prova,CN=Mario Rossi" ), marca );

		// la fattura firmata con un byte cambiato
		String contenuto = new String ( p7m, StandardCharsets.ISO_8859_1 ).replace ( "Alfa Srl", "Alfa Spa" );
		File alterata = Dati.scrivi ( dir, "c.xml.p7m", contenuto.getBytes ( StandardCharsets.ISO_8859_1 ) );
		assertTrue ( Fx.fx ( () -> testo ( new Sign ().verify ( alterata.getPath () ) ) ).contains ( "Firma valida: no" ) );
		// With the third argument true, a broken signature yields null. With false, the content is
		// still extracted.
		assertNull ( new Sign ().extractSignAndMark ( alterata, functions, true ) );
		assertNotNull ( new Sign ().extractSignAndMark ( alterata, functions, false ) );
	}

	@Test
	void unFileCheNonECMS () throws Exception {
		File dir = Dati.cartella ( "noncms" );
		// Plain XML named .p7m fails with CMSException. Named .tsd, it fails with some exception.
		assertThrows ( CMSException.class, () -> new Sign ().extractSignAndMark ( Dati.scrivi ( dir, "x.xml.p7m", XML ), functions, false ) );
		assertThrows ( Exception.class, () -> new Sign ().extractSignAndMark ( Dati.scrivi ( dir, "x.xml.tsd", XML ), functions, false ) );
	}
}
