/*
 * Tests Email.getMessage on mail files built by Dati. An invoice XML attached to an .eml or a .msg
 * must come back as a path under the shared temporary folder, named after the attachment and
 * holding identical bytes. A mail without an attachment must give an empty string. A signed .p7m
 * attachment must be returned as it is, unless the second argument asks for extraction.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import utility.Email;
import utility.Functions;

class EmailTest {

	static {
		// Starts the JavaFX toolkit when the class loads; Fx.avvia tolerates a toolkit already
		// started by another test class in the same JVM.
		Fx.avvia ();
	}

	final Functions functions = new Functions ();
	final byte[] xml = Dati.fattura ( "Alfa Srl", "01234567890", "Mario", "RSSMRA", Dati.corpo ( "TD01", "2021-03-05", "7" ) )
			.getBytes ( StandardCharsets.UTF_8 );

	@Test
	void laFatturaDentroPecEMsgENessunaFattura () throws Exception {
		File dir = Dati.cartella ( "mail" );
		String pec = new Email ( functions ).getMessage ( Dati.scrivi ( dir, "pec.eml", Dati.pec ( "IT01234567890_EML.xml", xml ) ).getPath (), false );
		assertEquals ( functions.getPathTmp () + "IT01234567890_EML.xml", pec );
		assertArrayEquals ( xml, Files.readAllBytes ( new File ( pec ).toPath () ) );

		String msg = new Email ( functions ).getMessage ( Dati.scrivi ( dir, "fattura.msg", Dati.msg ( "IT01234567890_MSG.xml", xml ) ).getPath (), false );
		assertEquals ( functions.getPathTmp () + "IT01234567890_MSG.xml", msg );
		assertArrayEquals ( xml, Files.readAllBytes ( new File ( msg ).toPath () ) );

		assertEquals ( "", new Email ( functions ).getMessage ( Dati.scrivi ( dir, "vuota.eml", Dati.pec ( null, null ) ).getPath (), false ) );
	}

	@Test
	void unAllegatoFirmatoEstrattoSeRichiesto () throws Exception {
		File dir = Dati.cartella ( "mailfirmata" );
		File pec = Dati.scrivi ( dir, "pec.eml", Dati.pec ( "IT01234567890_P7M.xml.p7m", Dati.p7m ( xml ) ) );
		assertTrue ( new Email ( functions ).getMessage ( pec.getPath (), false ).endsWith ( "IT01234567890_P7M.xml.p7m" ) );
		String estratto = new Email ( functions ).getMessage ( pec.getPath (), true );
		assertArrayEquals ( xml, Files.readAllBytes ( new File ( estratto ).toPath () ) );
	}
}
