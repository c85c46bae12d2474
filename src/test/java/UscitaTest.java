/*
 * Runs the real ViewMain.main on its own thread while a SecurityManager records the exit status
 * and blocks the exit. The test waits for the toolkit and the main window, then sends two close
 * requests. Cancelling keeps the window and a generated temp file. Confirming exits with status 0,
 * deletes the generated HTML and keeps the stylesheet and the properties file in the temp folder.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.security.Permission;

import javafx.event.Event;
import javafx.scene.control.ButtonType;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import org.junit.jupiter.api.Test;

/**
 * ViewMain.main e l'uscita dal programma; System.exit viene fermato e registrato, perche' la JVM
 * dei test deve restare in vita (in questa JVM il toolkit JavaFX poi e' chiuso).
 */
class UscitaTest {

	/**
	 * Written by the thread that calls exit and read by the test thread, hence volatile. -1 means
	 * no exit has been requested yet.
	 */
	static volatile int uscita = -1;

	@SuppressWarnings ( "removal" )
	@Test
	void mainEUscitaConConferma () throws Exception {
		// Starts from known settings rather than those left behind by other tests.
		Programma.SETTINGS.clear ();
		Programma.SETTINGS.put ( "tutorial", "1" );
		System.setSecurityManager ( new SecurityManager () {
			// Allows every permission, so that only exit is intercepted.
			@Override
			public void checkPermission ( Permission permission ) {
			}

			@Override
			public void checkExit ( int status ) {
				uscita = status;
				throw new SecurityException ( "uscita fermata dal test" );
			}
		} );
		try {
			new Thread ( () -> ViewMain.main ( new String[0] ) ).start ();
			// Retries every 100 ms until the call stops throwing IllegalStateException, that is,
			// until launch has started the toolkit.
			for ( boolean avviato = false; !avviato; Thread.sleep ( 100 ) ) {
				try {
					avviato = Fx.fx ( () -> true );
				} catch ( IllegalStateException toolkitNonAncoraAvviato ) {
					// launch sta ancora avviando il toolkit
				}
			}
			Programma.aspetta ( "la finestra principale", AvvioTest::finestraPrincipale );
			Stage stage = Fx.fx ( () -> (Stage) Window.getWindows ().stream ().filter ( w -> w.isShowing () ).findFirst ().get () );
			utility.Functions functions = Fx.fx ( utility.Functions::new );
			// A file placed in the temp folder so the test can see that exit deletes it.
			File generato = Dati.scrivi ( new File ( functions.getPathTmp () ), "generato.html", "x" );
			File foglio = new File ( functions.getPathTmp () + "fatturapa_v1.2.xsl" );

			javafx.application.Platform.runLater ( () -> Event.fireEvent ( stage, new WindowEvent ( stage, WindowEvent.WINDOW_CLOSE_REQUEST ) ) );
			// The returned text is the confirmation prompt. Cancelling must leave the window
			// showing and the file in place.
			assertEquals ( "Si desidera uscire?", Programma.rispondi ( ButtonType.CANCEL ) );
			assertTrue ( Fx.fx ( stage::isShowing ) && generato.exists () );

			javafx.application.Platform.runLater ( () -> Event.fireEvent ( stage, new WindowEvent ( stage, WindowEvent.WINDOW_CLOSE_REQUEST ) ) );
			Programma.rispondi ( ButtonType.OK );
			// Waits up to 30 seconds for the exit status to be recorded.
			long fine = System.currentTimeMillis () + 30000;
			while ( uscita != 0 && System.currentTimeMillis () < fine ) {
				Thread.sleep ( 100 );
			}
			assertEquals ( 0, uscita );
			assertFalse ( generato.exists () );
			assertTrue ( foglio.exists () && new File ( functions.getPathTmp () + "myinvoice.properties" ).exists () );
		} finally {
			// Removes the manager even on failure, so later exits in this JVM are not blocked.
			System.setSecurityManager ( null );
		}
	}
}
